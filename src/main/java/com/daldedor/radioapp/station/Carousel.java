/*
 * Holds carousel settings (a source URL, a slide cap and a flag about slides without a link URL)
 * and flattens them to and from an Android Parcel. writeToParcel and readFromParcel must keep the
 * same field order, because a Parcel stores no field names.
 */
package com.daldedor.radioapp.station;

import android.os.Parcel;
import android.os.Parcelable;

public class Carousel implements Parcelable {

    public String strXMLURL;

    public int intMaxSlidesToDisplay;

    public boolean blnHideSlidesWithNoLinkURL;

    public Carousel() {
        // These defaults apply only to this constructor; the Parcel constructor overwrites every
        // field from the parcel.
        intMaxSlidesToDisplay = -1;
        blnHideSlidesWithNoLinkURL = false;
    }

    public Carousel(Parcel objCarouselIn) {
        readFromParcel(objCarouselIn);
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel objDest, int intFlags) {

        objDest.writeString(strXMLURL);
        objDest.writeInt(intMaxSlidesToDisplay);
        // The flag is written as 1 or 0, and readFromParcel turns it back with == 1.
        objDest.writeInt(blnHideSlidesWithNoLinkURL ? 1 : 0);
    }

    private void readFromParcel(Parcel objParcelIn) {

        strXMLURL = objParcelIn.readString();
        intMaxSlidesToDisplay = objParcelIn.readInt();
        blnHideSlidesWithNoLinkURL = objParcelIn.readInt() == 1;
    }

    public static final Parcelable.Creator<Carousel> CREATOR = new Parcelable.Creator<Carousel>() {

        @Override
        public Carousel createFromParcel(Parcel objParcelIn) {

            return new Carousel(objParcelIn);
        }

        @Override
        public Carousel[] newArray(int intSize) {

            return new Carousel[intSize];
        }
    };
}
