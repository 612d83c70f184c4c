/*
 * Holds the settings for one now-playing feed (its type, host and port, socket-server feed name,
 * URL and update value) so they can be passed between Android components as a Parcelable.
 * writeToParcel and readFromParcel move the six fields in one fixed order, and CREATOR relies on
 * that order to rebuild an equal object.
 */
package com.daldedor.radioapp.station.transmitter;

import android.os.Parcel;
import android.os.Parcelable;

public class NowPlaying
    implements Parcelable
{
    /**
     * Values expected in strType; nothing in this class checks them, so any string can be stored.
     */
    final static public String TYPE_UNIQUE = "unique";
    final static public String TYPE_SOCKETSERVER = "socketserver";
    final static public String TYPE_MANX_XML = "manx_xml";

    public String strType;
    public String strHost;
    public int intPort;
    public String strSocketServerFeedName;
    public String strURL;
    /**
     * Defaults to 30 for objects built with the no-argument constructor; the parcel constructor
     * overwrites it with the value that was written.
     */
    public int intUpdate = 30;


    /**
    * constructor
    */
    public NowPlaying()
    {
    }


    /**
    * constructor
    */
    public NowPlaying(Parcel objFeatureIn)
    {
        readFromParcel(objFeatureIn);
    }


    /**
    * describe the kinds of special objects contained in this Parcelable's marshaled representation
    */
    public int describeContents()
    {
        return 0;
    }


    /**
    * public static final Parcelable.Creator 
    */
    public static final Parcelable.Creator<NowPlaying> CREATOR = new Parcelable.Creator<NowPlaying>() 
    {
        public NowPlaying createFromParcel(Parcel objParcelIn)
        {
            return new NowPlaying(objParcelIn);
        }

        public NowPlaying[] newArray(int intSize)
        {
            return new NowPlaying[intSize];
        }
    };


    /**
    * writeToParcel
    */
    public void writeToParcel(Parcel objDest, int intFlags)
    {
        // Keep this order and these types in step with readFromParcel, because a parcel carries no
        // field names and a mismatch shifts every later value.
        objDest.writeString(strType);
        objDest.writeString(strHost);
        objDest.writeInt(intPort);
        objDest.writeString(strSocketServerFeedName);
        objDest.writeString(strURL);
        objDest.writeInt(intUpdate);
    }


    /**
    * method to allow object reconstruction from a parcel
    */
    private void readFromParcel(Parcel objParcelIn)
    {
        strType = objParcelIn.readString();
        strHost = objParcelIn.readString();
        intPort = objParcelIn.readInt();
        strSocketServerFeedName = objParcelIn.readString();
        strURL = objParcelIn.readString();
        intUpdate = objParcelIn.readInt();
    }
}
