/*
 * Holds a transmitter's name, two stream URLs and its nested now-playing data, and flattens them
 * to a Parcel in a fixed order that readFromParcel repeats.
 */
package com.daldedor.radioapp.station;

import android.os.Parcel;
import android.os.Parcelable;

import com.daldedor.radioapp.station.transmitter.NowPlaying;

public class Transmitter implements Parcelable {

    public String strName;

    public String strStream;

    public String strStreamLow;

    public NowPlaying objNowPlaying;

    public Transmitter() {}

    public Transmitter(Parcel objFeatureIn) {
        readFromParcel(objFeatureIn);
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel objDest, int intFlags) {

        objDest.writeString(strName);
        objDest.writeString(strStream);
        objDest.writeString(strStreamLow);
        // writeParcelable records the nested object's class and also accepts null, which reads
        // back as null.
        objDest.writeParcelable(objNowPlaying, intFlags);
    }

    private void readFromParcel(Parcel objParcelIn) {

        strName = objParcelIn.readString();
        strStream = objParcelIn.readString();
        strStreamLow = objParcelIn.readString();
        // NowPlaying's class loader lets the parcel find that class when it rebuilds the nested
        // object.
        objNowPlaying = objParcelIn.readParcelable(NowPlaying.class.getClassLoader());
    }

    public static final Parcelable.Creator<Transmitter> CREATOR = new Parcelable.Creator<Transmitter>() {

        @Override
        public Transmitter createFromParcel(Parcel objParcelIn) {

            return new Transmitter(objParcelIn);
        }

        @Override
        public Transmitter[] newArray(int intSize) {

            return new Transmitter[intSize];
        }
    };
}
