package com.daldedor.radioapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.daldedor.lib.ImageFunctions;
import com.daldedor.lib.Log;
import com.daldedor.lib.XMLFunctions;

import org.w3c.dom.NamedNodeMap;

/**
 * @name Advert
 * @purpose Represents an advert and holds associated data
 */
public class Advert implements Parcelable {

	// -- DATA ATTRIBUTES --
	public String strID;
	public String strName;
	public String strLinkURL;
	public String strImageURL;
	public Bitmap objBitmap;	// TODO: May need to rethink holding the Bitmap here. While convenient, may be untenable for memory
	
	// -- CLASS ATTRIBUTES --
	private static final String TAG_NAME = "Advert";
	
	// -- CONSTRUCTOR METHODS --
	public Advert () {
	}
	public Advert (NamedNodeMap arrAdvertAttributes) {
		this.strID = XMLFunctions.getNamedItemValueFromNodeMap(arrAdvertAttributes, "id");
		this.strName = XMLFunctions.getNamedItemValueFromNodeMap(arrAdvertAttributes, "advertName");
		this.strLinkURL = XMLFunctions.getNamedItemValueFromNodeMap(arrAdvertAttributes, "linkUrl");
		this.strImageURL = XMLFunctions.getNamedItemValueFromNodeMap(arrAdvertAttributes, "imageUrl");
	}
	
	// -- OTHER METHODS --
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Download bitmap for advert of relevant size
	 */
	public void downloadBitmap(int intMaximumWidth, int intMaximumHeight) {
		Log.d(TAG_NAME, "downloadBitmap(" + intMaximumWidth + ", " + intMaximumHeight + ")");
		if (this.strImageURL != null && this.objBitmap == null && intMaximumWidth > 0 && intMaximumHeight > 0) {
			this.objBitmap = ImageFunctions.downloadImage(this.strImageURL, intMaximumWidth, intMaximumHeight, true);
		}
	}
	
	/**
	 * Recycle bitmap of this advert to free up memory
	 */
	public void recycleBitmap() {
		if (this.objBitmap != null) {
			this.objBitmap.recycle();
			this.objBitmap = null;
		}
	}
	
	/*
	 * Parcelable methods
	 */
	// Write fields to parcel
	@Override
	public void writeToParcel(Parcel objDest, int intFlags) {
		objDest.writeString(strID);
		objDest.writeString(strName);
		objDest.writeString(strLinkURL);
		objDest.writeString(strImageURL);
	}
	// Constructor to allow Parcelable instantiation
	public Advert (Parcel objParcelIn) {
		readFromParcel(objParcelIn);
	}
	// Read fields from parcel
	private void readFromParcel(Parcel objParcelIn) {
		strID = objParcelIn.readString();
		strName = objParcelIn.readString();
		strLinkURL = objParcelIn.readString();
		strImageURL = objParcelIn.readString();
	}
	// Create the object from the Parcelable data
	public static final Parcelable.Creator<Advert> CREATOR = new Parcelable.Creator<Advert>() {
		public Advert createFromParcel(Parcel objParcelIn) {
			return new Advert(objParcelIn);
		}
		public Advert[] newArray(int intSize) {
			return new Advert[intSize];
		}
	};
	
	/**
	 * Display advert on an image button
	 * @param objImageButton
	 */
	public void displayOnImageButton(final ImageButton objImageButton, final Context objContext) {
		if (this.objBitmap != null) {
			objImageButton.setImageBitmap(this.objBitmap);
			objImageButton.setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View v) {
					// An advert without a link opens nothing
					if (strLinkURL != null && !strLinkURL.equals("")) {
						Intent objBrowser = new Intent(Intent.ACTION_VIEW,Uri.parse(strLinkURL));
						objContext.startActivity(objBrowser);
					}
				}
			});
		}
	}
	/**
	 * Display advert on an image view
	 * @param objImageView
	 */
	public void displayOnImageButton(final ImageView objImageView, final Context objContext) {
		if (this.objBitmap != null) {
			objImageView.setImageBitmap(this.objBitmap);
		}
	}
	
}
