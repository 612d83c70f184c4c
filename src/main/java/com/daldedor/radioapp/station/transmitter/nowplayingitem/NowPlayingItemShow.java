/*
 * Holds a show's title and numeric id, read from JSON with "" and 0 as fallbacks, and copied
 * through a Parcel or a Java serialization stream in the order title then id.
 */
package com.daldedor.radioapp.station.transmitter.nowplayingitem;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;

public class NowPlayingItemShow implements Parcelable, Serializable
{
	private static final long	serialVersionUID		= 1L;

	public static final Creator<NowPlayingItemShow>	CREATOR					= new Creator<NowPlayingItemShow>()
	{
		public NowPlayingItemShow createFromParcel(Parcel objParcelIn)
		{
			return new NowPlayingItemShow(objParcelIn);
		}

		public NowPlayingItemShow[] newArray(int intSize)
		{
			return new NowPlayingItemShow[intSize];
		}
	};

	public String														strTitle						= "";
	public int															intID							= 0;

	public NowPlayingItemShow()
	{

	}

	public NowPlayingItemShow(Parcel objParcelIn)
	{
		readFromParcel(objParcelIn);
	}

	public NowPlayingItemShow(JSONObject objJSON)
	{
		// A null argument leaves the empty title and zero id in place.
		if ( objJSON != null )
		{
			strTitle = objJSON.optString("title");
			intID = objJSON.optInt("id");
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Replaces default serialization, and readObject must read the title before the id to match
	 * this order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeObject(strTitle);
		out.writeInt(intID);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		strTitle = (String)in.readObject();
		intID = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel objDest, int intFlags)
	{
		objDest.writeString(strTitle);
		objDest.writeInt(intID);
	}

	/**
	 * Reads back in the order writeToParcel wrote, since Parcel values carry no names.
	 */
	private void readFromParcel(Parcel objParcelIn)
	{
		strTitle = objParcelIn.readString();
		intID = objParcelIn.readInt();
	}
}
