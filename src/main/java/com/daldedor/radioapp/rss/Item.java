/*
 * Holds one parsed feed entry and writes it to and reads it from a Parcel so it can be passed with
 * its Feed. The thumbnail drawable is sent as JPEG bytes after a presence flag, and read back as a
 * BitmapDrawable. writeToParcel and readFromParcel must keep the same field order.
 */
package com.daldedor.radioapp.rss;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class Item implements Parcelable
{
    public String strTitle;
    public String strDescription;
    public String strLink;
    public String strPubDate;
    public String strGUID;
    public String strAuthor;
    public String strCategory;
    public String strDuration;
    public String strThumbnail;
    /**
     * The enclosure length in bytes, or 0 when none was parsed.
     */
    public int intSize;

    /**
     * Set only from a downloaded YouTube thumbnail or from a parcel, and shown by the list adapter
     * when not null.
     */
    public Drawable objThumbnailDrawable; 
    
    public Item()
    {
    }
    
    public Item(Parcel objParcel)
    {
    	readFromParcel(objParcel);
    }
    
    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel objDest, int intFlags)
    {
    	objDest.writeString(strTitle);
    	objDest.writeString(strAuthor);
    	objDest.writeString(strLink);
    	objDest.writeString(strGUID);
    	objDest.writeString(strPubDate);
    	objDest.writeString(strCategory);
    	objDest.writeString(strDescription);
    	objDest.writeString(strDuration);
    	objDest.writeInt(intSize);
    	objDest.writeString(strThumbnail);
    	
    	// A flag of 1 or 0 tells the reader whether image bytes follow.
    	if(objThumbnailDrawable != null)
    	{
        	objDest.writeInt(1);
        	
        	// The drawable must be a BitmapDrawable, or this cast throws.
        	Bitmap objBitmap = ((BitmapDrawable) objThumbnailDrawable).getBitmap();
        	
        	ByteArrayOutputStream objStream = new ByteArrayOutputStream();
        	// Quality 100 means the least lossy JPEG, at the cost of a larger parcel.
        	objBitmap.compress(Bitmap.CompressFormat.JPEG, 100, objStream);

        	objDest.writeByteArray(objStream.toByteArray());
    	}
    	else
    	{
    		objDest.writeInt(0);
    	}
    }

    public void readFromParcel(Parcel objParcel)
    {
    	strTitle = objParcel.readString();
    	strAuthor = objParcel.readString();
    	strLink = objParcel.readString();
    	strGUID = objParcel.readString();
    	strPubDate = objParcel.readString();
    	strCategory = objParcel.readString();
    	strDescription = objParcel.readString();
    	strDuration = objParcel.readString();
    	intSize = objParcel.readInt();
    	strThumbnail = objParcel.readString();
    	
    	int intImageExists = objParcel.readInt();
    	// The bytes are read only when the flag is 1; with 0 the drawable keeps its default of
    	// null.
    	if(intImageExists == 1)
    	{
        	ByteArrayInputStream objStream = new ByteArrayInputStream(objParcel.createByteArray());
        	objThumbnailDrawable = new BitmapDrawable(objStream);
    	}
    }
    
    public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() 
    {
        public Item createFromParcel(Parcel objParcelIn) 
        {
            return new Item(objParcelIn);
        }

        public Item[] newArray(int intSize) 
        {
            return new Item[intSize];
        }
    };
}
