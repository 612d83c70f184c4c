/*
 * Describes a release with its artist, title, ids, date and ASIN, filled from JSON or restored
 * from a Parcel or a serialization stream. The JSON constructor hands the nested "artist" object
 * to the artist class's JSON constructor and parses the "date" string with the formatter held on
 * NowPlayingItem. The Parcel form and the stream form each write seven values in one fixed order,
 * which the matching reader must follow. The artist is nested as a Parcelable or serialized
 * object, and the date is written as a Serializable that may be null.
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

public class NowPlayingItemRelease implements Parcelable, Serializable
{
	private static final long	serialVersionUID		= 1L;

	public static final Creator<NowPlayingItemRelease>	CREATOR					= new Creator<NowPlayingItemRelease>()
	{
		public NowPlayingItemRelease createFromParcel(Parcel objParcelIn)
		{
			return new NowPlayingItemRelease(objParcelIn);
		}

		public NowPlayingItemRelease[] newArray(int intSize)
		{
			return new NowPlayingItemRelease[intSize];
		}
	};

	/**
	 * Starts as an empty artist rather than null.
	 */
	public NowPlayingItemArtist												objArtist						= new NowPlayingItemArtist();
	public String														strTitle						= "";
	public int															intID							= 0;
	public String														strMusicBrainzID				= "";
	public String														strITunesID						= "";
	/**
	 * Has no initializer, so it stays null until a date is parsed or restored.
	 */
	public Date															dtDate;
	public String														strASIN							= "";

	public NowPlayingItemRelease()
	{

	}

	public NowPlayingItemRelease(Parcel objParcelIn)
	{
		readFromParcel(objParcelIn);
	}

	public NowPlayingItemRelease(JSONObject objJSON)
	{
		if ( objJSON != null )
		{
			// optJSONObject yields null when "artist" is absent or not an object, and the artist
			// constructor then keeps its empty defaults.
			objArtist = new NowPlayingItemArtist(objJSON.optJSONObject("artist"));
			strTitle = objJSON.optString("title");
			intID = objJSON.optInt("id");
			strMusicBrainzID = objJSON.optString("musicbrainzID");
			strITunesID = objJSON.optString("iTunesID");

			// If the date string cannot be parsed, the exception is dropped and dtDate stays null,
			// while the remaining fields are still read.
			try
			{
				dtDate = NowPlayingItem.objDF.parse(objJSON.optString("date"));
			}
			catch (ParseException e)
			{
			}

			strASIN = objJSON.optString("asin");
		}
	}

	public int describeContents()
	{
		return 0;
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeObject(this.objArtist);
		out.writeObject(this.strTitle);
		out.writeInt(this.intID);
		out.writeObject(this.strMusicBrainzID);
		out.writeObject(this.strITunesID);
		out.writeObject(this.dtDate);
		out.writeObject(this.strASIN);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		this.objArtist = (NowPlayingItemArtist)in.readObject();
		this.strTitle = (String)in.readObject();
		this.intID = in.readInt();
		this.strMusicBrainzID = (String)in.readObject();
		this.strITunesID = (String)in.readObject();
		this.dtDate = (Date)in.readObject();
		this.strASIN = (String)in.readObject();
	}

	public void writeToParcel(Parcel objDest, int intFlags)
	{
		objDest.writeParcelable(this.objArtist, intFlags);
		objDest.writeString(this.strTitle);
		objDest.writeInt(this.intID);
		objDest.writeString(this.strMusicBrainzID);
		objDest.writeString(this.strITunesID);
		objDest.writeSerializable(this.dtDate);
		objDest.writeString(this.strASIN);
	}

	private void readFromParcel(Parcel objParcelIn)
	{
		// The artist class's loader is passed so the Parcel can locate that class when it rebuilds
		// the nested object.
		objArtist = objParcelIn.readParcelable(NowPlayingItemArtist.class.getClassLoader());
		strTitle = objParcelIn.readString();
		intID = objParcelIn.readInt();
		strMusicBrainzID = objParcelIn.readString();
		strITunesID = objParcelIn.readString();
		dtDate = (Date)objParcelIn.readSerializable();
		strASIN = objParcelIn.readString();
	}
}
