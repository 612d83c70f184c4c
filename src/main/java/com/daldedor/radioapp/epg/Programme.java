/*
 * Holds one EPG programme's names, contact details, descriptions and times as filled by the feed
 * parser, and travels inside a Feed's Parcel. writeToParcel and readFromParcel share one fixed
 * field order. getUniqueID builds the key the schedule adapter uses to look up alarms.
 */
package com.daldedor.radioapp.epg;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Programme implements Parcelable {
	public String strID;
	public String strShortID;
	public String strName;
	public String strLongName;
	public String strDescription;
	public String strShortDescription;
	public String strEmailAddress;
	public String strSMS;
	public String strSMSPrefix;
	public Date dtStart;
	public Date dtEnd;
	public String strPhone;
	
	public Programme() {
	}
	
    public Programme(Parcel objFeedIn) {
    	readFromParcel(objFeedIn);
    }

    @Override
    public int describeContents() {
    	return 0;
    }

    /**
     * Both times are written as epoch milliseconds; this order, with the email and text fields
     * before the descriptions, must match readFromParcel exactly.
     */
    @Override
    public void writeToParcel(Parcel objDest, int intFlags) {
    	objDest.writeString(strID);
    	objDest.writeString(strShortID);
    	objDest.writeString(strName);
    	objDest.writeString(strLongName);
    	objDest.writeString(strEmailAddress);
    	objDest.writeString(strSMS);
    	objDest.writeString(strSMSPrefix);
    	objDest.writeString(strDescription);
    	objDest.writeString(strShortDescription);
    	objDest.writeLong(dtStart.getTime());
    	objDest.writeLong(dtEnd.getTime());
    	objDest.writeString(strPhone);
    }
    
    private void readFromParcel(Parcel objParcelIn) {
    	strID = objParcelIn.readString();
    	strShortID = objParcelIn.readString();
    	strName = objParcelIn.readString();
    	strLongName = objParcelIn.readString();
    	strEmailAddress = objParcelIn.readString();
    	strSMS = objParcelIn.readString();
    	strSMSPrefix = objParcelIn.readString();
    	strDescription = objParcelIn.readString();
    	strShortDescription = objParcelIn.readString();
    	dtStart = new Date(objParcelIn.readLong());
    	dtEnd = new Date(objParcelIn.readLong());
    	strPhone = objParcelIn.readString();
    }
    
    public static final Parcelable.Creator<Programme> CREATOR = new Parcelable.Creator<Programme>() {
        public Programme createFromParcel(Parcel objParcelIn) {
            return new Programme(objParcelIn);
        }

        public Programme[] newArray(int intSize) {
            return new Programme[intSize];
        }
    };
    
    /**
     * Combines the start time, to the minute, with the short ID, falling back to the long ID only
     * when the short ID is the empty string. A programme starting at 18:30 with short ID "abc"
     * yields a twelve-digit stamp ending in 1830, followed by "_abc".
     */
    public String getUniqueID() {
		SimpleDateFormat objSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
		return objSimpleDateFormat.format(dtStart) + "_" + (!"".equals(strShortID) ? strShortID : strID);
    }
}
