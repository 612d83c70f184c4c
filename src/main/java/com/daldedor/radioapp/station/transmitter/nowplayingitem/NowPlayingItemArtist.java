/*
 * Holds an artist's name, numeric id and two external id strings, filled from a JSON object or
 * rebuilt from a Parcel or a Java serialization stream. Both binary forms write the four fields in
 * one fixed order (name, id, MusicBrainz id, iTunes id), and the matching reader must consume them
 * in that same order.
 */
package com.daldedor.radioapp.station.transmitter.nowplayingitem;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;

public class NowPlayingItemArtist implements Parcelable, Serializable
{
	private static final long	serialVersionUID		= 1L;

	public static final Creator<NowPlayingItemArtist>	CREATOR					= new Creator<NowPlayingItemArtist>()
	{
		public NowPlayingItemArtist createFromParcel(Parcel objParcelIn)
		{
			return new NowPlayingItemArtist(objParcelIn);
		}

		public NowPlayingItemArtist[] newArray(int intSize)
		{
			return new NowPlayingItemArtist[intSize];
		}
	};

	public String														strName							= "";
	public int															intID							= 0;
	public String														strMusicBrainzID				= "";
	public String														strITunesID						= "";

	public NowPlayingItemArtist()
	{

	}

	public NowPlayingItemArtist(Parcel objParcelIn)
	{
		readFromParcel(objParcelIn);
	}

	/**
	 * A null object leaves every field at its default, and missing keys give "" for the strings
	 * and 0 for the id, since optString and optInt fall back to those.
	 */
	public NowPlayingItemArtist(JSONObject objJSON)
	{
		if ( objJSON != null )
		{
			strName = objJSON.optString("name");
			intID = objJSON.optInt("id");
			strMusicBrainzID = objJSON.optString("musicbrainzID");
			strITunesID = objJSON.optString("iTunesID");
		}
	}

	public int describeContents()
	{
		return 0;
	}

	/**
	 * Writes the fields by hand instead of using default serialization, and readObject depends on
	 * this exact order, so reordering or adding a field breaks streams written earlier under
	 * serialVersionUID 1.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeObject(this.strName);
		out.writeInt(this.intID);
		out.writeObject(this.strMusicBrainzID);
		out.writeObject(this.strITunesID);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		this.strName = (String)in.readObject();
		this.intID = in.readInt();
		this.strMusicBrainzID = (String)in.readObject();
		this.strITunesID = (String)in.readObject();
	}

	public void writeToParcel(Parcel objDest, int intFlags)
	{
		objDest.writeString(this.strName);
		objDest.writeInt(this.intID);
		objDest.writeString(this.strMusicBrainzID);
		objDest.writeString(this.strITunesID);
	}

	/**
	 * Must mirror writeToParcel field for field, because a Parcel stores values without names.
	 */
	private void readFromParcel(Parcel objParcelIn)
	{
		strName = objParcelIn.readString();
		intID = objParcelIn.readInt();
		strMusicBrainzID = objParcelIn.readString();
		strITunesID = objParcelIn.readString();
	}
}
