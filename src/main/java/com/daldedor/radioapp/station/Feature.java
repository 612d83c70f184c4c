/*
 * Describes one station feature as five strings (title, type, URL, RSS and image URL) and copies
 * them through a Parcel. The write and read methods must list the fields in the same order, since
 * a Parcel holds no field names.
 */
package com.daldedor.radioapp.station;

import android.os.Parcel;
import android.os.Parcelable;

public class Feature implements Parcelable {

    /**
     * Type labels for strType; nothing in this class checks that strType holds one of them.
     */
    public static final String TYPE_VIDEO_URL = "Video URL";

    public static final String TYPE_SINGLE_WEB_PAGE = "Single Web Page";

    public static final String TYPE_RSS_FEED = "RSS Feed";

    public String strTitle;

    public String strType;

    public String strURL;

    public String strRSS;

    /**
     * FeaturesAdapter reads this field: when it is not null, the URL is loaded as the feature's
     * button image.
     */
    public String strImageURL;

    public Feature() {}

    public Feature(Parcel objFeatureIn) {
        readFromParcel(objFeatureIn);
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel objDest, int intFlags) {

        objDest.writeString(strTitle);
        objDest.writeString(strType);
        objDest.writeString(strURL);
        objDest.writeString(strRSS);
        objDest.writeString(strImageURL);
    }

    private void readFromParcel(Parcel objParcelIn) {

        strTitle = objParcelIn.readString();
        strType = objParcelIn.readString();
        strURL = objParcelIn.readString();
        strRSS = objParcelIn.readString();
        strImageURL = objParcelIn.readString();
    }

    public static final Parcelable.Creator<Feature> CREATOR = new Parcelable.Creator<Feature>() {

        @Override
        public Feature createFromParcel(Parcel objParcelIn) {

            return new Feature(objParcelIn);
        }

        @Override
        public Feature[] newArray(int intSize) {

            return new Feature[intSize];
        }
    };
}
