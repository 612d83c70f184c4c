package com.daldedor.radioapp;

import android.os.Parcel;
import android.os.Parcelable;

import com.daldedor.lib.Log;
import com.daldedor.lib.XMLFunctions;
import com.daldedor.radioapp.station.Carousel;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * @name Adverts
 * @purpose: Provides access to a station's adverts when connected to the server
 */
public class Adverts implements Parcelable {

	// -- DATA ATTRIBUTES --
	public Advert objSplashAdvert = new Advert();
	public Advert objBannerAdvert = new Advert();
	public ArrayList<Advert> arrCarouselAdverts = new ArrayList<Advert>();
	
	// -- CLASS ATTRIBUTES --
	private static final String TAG_NAME = "Adverts";
	
	// -- CONSTRUCTOR METHODS --
	public Adverts() {
		// Empty constructor used just to create empty Adverts object
	}
	// Constructor to allow Parcelable instantiation
	public Adverts (Parcel objParcelIn) {
		readFromParcel(objParcelIn);
	}
	
	public Adverts(Station objStation) {
		// Constructor to load adverts from more than one location (e.g. to load remaining slides for carousels in other xml files)
		if (objStation != null && objStation.arrCarousels != null) {
			// Load any extra carousel slides from other XML files
			for (int i = 0; i < objStation.arrCarousels.size(); i++) {
				this.loadAdditionalCarousel(objStation.arrCarousels.get(i));
			}
		}
	}
	public Adverts(String strAdvertXMLURL) {
		// Main constructor
		if (strAdvertXMLURL != null && !strAdvertXMLURL.equals("")) {
			HttpURLConnection objHUC = null;
			try {
				URL objUrl = new URL(strAdvertXMLURL);
				objHUC = (HttpURLConnection)objUrl.openConnection();
				objHUC.setConnectTimeout(5000);
				objHUC.connect(); 
				DocumentBuilderFactory objBuilderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder objBuilder = objBuilderFactory.newDocumentBuilder(); 
				objBuilder.setEntityResolver(XMLFunctions.NO_EXTERNAL_ENTITIES);
				InputSource objInputSource = new InputSource(objHUC.getInputStream());
				Document objAdvertXML = objBuilder.parse(objInputSource);
				NodeList arrAdvertNodes;
				// Retrieve the splash advert details
				arrAdvertNodes = objAdvertXML.getElementsByTagName("splashAdvert");
				for (int i = 0; i < arrAdvertNodes.getLength(); i++) {
					this.objSplashAdvert = new Advert(arrAdvertNodes.item(i).getAttributes());
				}
				// Retrieve banner advert details
				arrAdvertNodes = objAdvertXML.getElementsByTagName("bannerAdvert");
				for (int i = 0; i < arrAdvertNodes.getLength(); i++) {
					this.objBannerAdvert = new Advert(arrAdvertNodes.item(i).getAttributes());
				}
				// Retrieve carousel details
				this.arrCarouselAdverts = new ArrayList<Advert>();
				NodeList arrCarouselNodes = objAdvertXML.getElementsByTagName("carousel");
				Advert objAdvert;
				for (int i = 0; i < arrCarouselNodes.getLength(); i++) {
					arrAdvertNodes = arrCarouselNodes.item(i).getChildNodes();
					for (int j = 0; j < arrAdvertNodes.getLength(); j++) {
						Node objNode = arrAdvertNodes.item(j);
						if (objNode.getNodeName().equalsIgnoreCase("slide")) {
							objAdvert = new Advert(objNode.getAttributes());
							this.arrCarouselAdverts.add(objAdvert);
						}
					}
				}
			} catch (DOMException e) {				
				Log.e("Adverts()", "DOM exception loading advert XML: " + e.code);
				e.printStackTrace();
			} catch (Exception e) {				
				Log.e("Adverts()", "Unknown exception loading advert XML");
				e.printStackTrace();
			} finally {
				if (objHUC != null) objHUC.disconnect();
			}
		}		
	}
	
	/**
	 * Downloads all relevant bitmaps
	 */
	public void downloadBitmaps(int intMaximumWidth, int intMaximumHeight) {
		Log.d(TAG_NAME, "downloadBitmaps(" + intMaximumWidth + ", " + intMaximumHeight + ")");
		// TODO: Also download the splash screen, and any other images on other than the home screen
		for (int i = 0; i < this.arrCarouselAdverts.size(); i++) {
			this.arrCarouselAdverts.get(i).downloadBitmap(intMaximumWidth, intMaximumHeight);
		}
	}
	
	/**
	 * Recycles all bitmaps registered
	 */
	public void recycleBitmaps() {
		for (int i = 0; i < this.arrCarouselAdverts.size(); i++) {
			this.arrCarouselAdverts.get(i).recycleBitmap();
		}
	}
	
	/**
	 * Loads the advert slides from more than one location
	 */
	public void loadAdditionalCarousel(Carousel objCarousel) {
		InputStream objIn = null;
		try {
			URL objUrl = new URL(objCarousel.strXMLURL);
			DocumentBuilderFactory objBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder objBuilder = objBuilderFactory.newDocumentBuilder(); 
			objBuilder.setEntityResolver(XMLFunctions.NO_EXTERNAL_ENTITIES);
			objIn = objUrl.openStream();
			Document objAdvertXML = objBuilder.parse(new InputSource(objIn));
			Advert objAdvert;
			int intSlidesAddedFromCurrentCarousel = 0;
			// Retrieve carousel details
			NodeList arrSlideNodes = objAdvertXML.getElementsByTagName("slide");
			for (int i = 0; i < arrSlideNodes.getLength(); i++) {
				Node objNode = arrSlideNodes.item(i);
				if (objNode.getNodeName().equalsIgnoreCase("slide")) {
					objAdvert = new Advert(objNode.getAttributes());
					// Ensure link URL is set if not set to display anyway
					if ((objAdvert.strLinkURL != null && !objAdvert.strLinkURL.equals("")) || !objCarousel.blnHideSlidesWithNoLinkURL) {
						this.arrCarouselAdverts.add(objAdvert);
						intSlidesAddedFromCurrentCarousel++;
					}
				}
				// Break out of the loop if we have reached the limit for max slides
				if (objCarousel.intMaxSlidesToDisplay > 0 && intSlidesAddedFromCurrentCarousel >= objCarousel.intMaxSlidesToDisplay) break;
			}
		} catch (DOMException e) {				
			Log.e("Adverts()", "DOM exception loading carousel XML: " + e.code);
			e.printStackTrace();
		} catch (Exception e) {				
			Log.e("Adverts()", "Unknown exception loading carousel XML");
			e.printStackTrace();
		} finally {
			try {
				if (objIn != null) objIn.close();
			} catch (IOException e) {
				// Nothing left to release
			}
		}		
	}
	
	/*
	 * Parcelable methods
	 */
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel objDest, int intFlags) {
		objDest.writeParcelable(objSplashAdvert, intFlags);
		objDest.writeParcelable(objBannerAdvert, intFlags);
		objDest.writeInt(arrCarouselAdverts.size());
		for (int i = 0; i < arrCarouselAdverts.size(); i++) {
			objDest.writeParcelable(arrCarouselAdverts.get(i), intFlags);
		}		
	}
	// Read fields from parcel
	private void readFromParcel(Parcel objParcelIn) {
		objSplashAdvert = objParcelIn.readParcelable(Advert.class.getClassLoader());
		objBannerAdvert = objParcelIn.readParcelable(Advert.class.getClassLoader());
		int intCarouselAdverts = objParcelIn.readInt();
		arrCarouselAdverts = new ArrayList<Advert>();
		for (int i = 0; i < intCarouselAdverts; i++) {
			arrCarouselAdverts.add(objParcelIn.readParcelable(Advert.class.getClassLoader()));
		}		
	}
	// Create the object from the Parcelable data
	public static final Parcelable.Creator<Adverts> CREATOR = new Parcelable.Creator<Adverts>() {
		public Adverts createFromParcel(Parcel objParcelIn) {
			return new Adverts(objParcelIn);
		}
		public Adverts[] newArray(int intSize) {
			return new Adverts[intSize];
		}
	};

}
