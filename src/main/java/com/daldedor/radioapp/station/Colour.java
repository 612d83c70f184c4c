/*
 * Pairs a colour name with a packed ARGB int, built from a hex string or restored from a Parcel in
 * the same order it was written.
 */
package com.daldedor.radioapp.station;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

public class Colour implements Parcelable{

    public String strName;

    public int intColour;

    public Colour() {}

    public Colour(String strNameIn, String strColourIn) {

        // Prepends the hash that Color.parseColor needs, so "FF0000" becomes "#FF0000" and parses
        // to 0xFFFF0000. A null string throws here, and text that parseColor rejects throws
        // IllegalArgumentException.
        if (strColourIn.startsWith("#") == false) {
            strColourIn = "#" + strColourIn;
        }

        strName = strNameIn;
        intColour = Color.parseColor(strColourIn);
    }

    public Colour(Parcel objColourIn) {
        readFromParcel(objColourIn);
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel objDest, int intFlags) {

        objDest.writeString(strName);
        objDest.writeInt(intColour);
    }

    private void readFromParcel(Parcel objParcelIn) {

        strName = objParcelIn.readString();
        intColour = objParcelIn.readInt();
    }

    public static final Parcelable.Creator<Colour> CREATOR = new Parcelable.Creator<Colour>() {

        @Override
        public Colour createFromParcel(Parcel objParcelIn) {

            return new Colour(objParcelIn);
        }

        @Override
        public Colour[] newArray(int intSize) {

            return new Colour[intSize];
        }
    };
}
