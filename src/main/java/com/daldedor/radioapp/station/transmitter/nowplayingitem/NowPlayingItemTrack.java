/*
 * Describes one track with its artist, release, title, ids, duration and start time, built from
 * JSON or restored from a Parcel or a serialization stream. The JSON constructor hands the nested
 * "artist" and "release" objects to those classes' JSON constructors, so an absent nested object
 * yields an empty one. It also parses "startTime" with the formatter held on NowPlayingItem. Both
 * binary forms write eight values in one order: artist, release, title, id, MusicBrainz id, iTunes
 * id, start time, duration. Each reader must follow that order.
 */
package com.daldedor.radioapp.station.transmitter.nowplayingitem;

import android.os.Parcel;
import android.os.Parcelable;

import com.daldedor.radioapp.station.transmitter.NowPlayingItem;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

/**
 * Class describing a track within {@link NowPlayingItem}
 */
public class NowPlayingItemTrack implements Parcelable, Serializable
{
	private static final long	serialVersionUID		= 1L;

	public static final Creator<NowPlayingItemTrack>	CREATOR					= new Creator<NowPlayingItemTrack>()
	{
		public NowPlayingItemTrack createFromParcel(Parcel objParcelIn)
		{
			return new NowPlayingItemTrack(objParcelIn);
		}

		public NowPlayingItemTrack[] newArray(int intSize)
		{
			return new NowPlayingItemTrack[intSize];
		}
	};

	/* Properties */
	public NowPlayingItemArtist objArtist = new NowPlayingItemArtist();
	public NowPlayingItemRelease objRelease = new NowPlayingItemRelease();
	public String strTitle = "";
	public int intID = 0;
	public String strMusicBrainzID = "";
	public String strITunesID = "";
	public int intDuration = 0;
	/**
	 * Null until a start time is parsed or restored.
	 */
	public Date dtStartTime;

	/**
	 * Constructor
	 */
	public NowPlayingItemTrack()
	{

	}

	/**
	 * Constructor
	 */
	public NowPlayingItemTrack(Parcel objParcelIn)
	{
		readFromParcel(objParcelIn);
	}

	/**
	 * Constructor
	 * 
	 * @param objJSON The JSON data to fill the properties with
	 */
	public NowPlayingItemTrack(JSONObject objJSON)
	{
		if ( objJSON != null )
		{
			objArtist = new NowPlayingItemArtist(objJSON.optJSONObject("artist"));
			objRelease = new NowPlayingItemRelease(objJSON.optJSONObject("release"));
			strTitle = objJSON.optString("title");
			intID = objJSON.optInt("id");
			strMusicBrainzID = objJSON.optString("musicbrainzID");
			strITunesID = objJSON.optString("iTunesID");

			// A start time that fails to parse is ignored, leaving dtStartTime null, and the
			// duration is still read afterwards.
			try
			{
				dtStartTime = NowPlayingItem.objDF.parse(objJSON.optString("startTime"));
			}
			catch (ParseException e)
			{ }

			// optInt returns 0 when "duration" is missing or not a number, so a zero duration can
			// also mean the key was absent.
			intDuration = objJSON.optInt("duration");
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Writes start time before duration, unlike the field declarations; readObject and both Parcel
	 * methods use this same order, so all four must be kept in step.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeObject(this.objArtist);
		out.writeObject(this.objRelease);
		out.writeObject(this.strTitle);
		out.writeInt(this.intID);
		out.writeObject(this.strMusicBrainzID);
		out.writeObject(this.strITunesID);
		out.writeObject(this.dtStartTime);
		out.writeInt(this.intDuration);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		this.objArtist = (NowPlayingItemArtist)in.readObject();
		this.objRelease = (NowPlayingItemRelease)in.readObject();
		this.strTitle = (String)in.readObject();
		this.intID = in.readInt();
		this.strMusicBrainzID = (String)in.readObject();
		this.strITunesID = (String)in.readObject();
		this.dtStartTime = (Date)in.readObject();
		this.intDuration = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel objDest, int intFlags)
	{
		objDest.writeParcelable(this.objArtist, intFlags);
		objDest.writeParcelable(this.objRelease, intFlags);
		objDest.writeString(this.strTitle);
		objDest.writeInt(this.intID);
		objDest.writeString(this.strMusicBrainzID);
		objDest.writeString(this.strITunesID);
		objDest.writeSerializable(this.dtStartTime);
		objDest.writeInt(this.intDuration);
	}

	/**
	 * Nested objects are read with their own class loaders, and a null start time written by
	 * writeSerializable comes back as null.
	 */
	private void readFromParcel(Parcel objParcelIn)
	{
		objArtist = objParcelIn.readParcelable(NowPlayingItemArtist.class.getClassLoader());
		objRelease = objParcelIn.readParcelable(NowPlayingItemRelease.class.getClassLoader());
		strTitle = objParcelIn.readString();
		intID = objParcelIn.readInt();
		strMusicBrainzID = objParcelIn.readString();
		strITunesID = objParcelIn.readString();
		dtStartTime = (Date)objParcelIn.readSerializable();
		intDuration = objParcelIn.readInt();
	}
}
