/*
 * Loads radio station definitions from an XML config file, keeps a downloaded copy of that file in
 * app-private storage that is refreshed at most once per cache period, and carries each station
 * between Android components as a Parcelable. updateStationXMLCacheFile downloads into a temporary
 * file and replaces the cached copy only when the new file parses and holds at least one station
 * element. loadStations then parses the cached copy, or the bundled raw resource of the same base
 * name when no cached copy exists, and builds one Station per station element, with the handle*
 * helpers filling the nested sections. Both methods take the filename from getXMLFilename, so they
 * always work on the same file. A loaded station then fills image views, answers colour lookups
 * and expands template placeholders, while writeToParcel and readFromParcel must keep one shared
 * field order.
 */
package com.daldedor.radioapp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Display;
import android.widget.ImageView;

import com.daldedor.lib.ImageFunctions;
import com.daldedor.lib.Log;
import com.daldedor.lib.StackTraceLogger;
import com.daldedor.lib.XMLFunctions;
import com.daldedor.radioapp.epg.Feed;
import com.daldedor.radioapp.epg.Programme;
import com.daldedor.radioapp.station.Carousel;
import com.daldedor.radioapp.station.Colour;
import com.daldedor.radioapp.station.Feature;
import com.daldedor.radioapp.station.Transmitter;
import com.daldedor.radioapp.station.transmitter.NowPlaying;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Station implements Parcelable {

	private static String TAG_NAME = "Station";
	
	private static String UPDATE_STATIONS_XML_URL_ROOT = "http://www.radio-group.example/resources/";
	/**
	 * The cache period is 24 * 60 * 60 * 1000 = 86400000 ms. A cached file modified at time T is
	 * downloaded again by the first call made at or after T + 86400000.
	 */
	private static long UPDATE_CACHE_TIME = 86400000;  // 1 day in ms
	
	public String strID;
	public String strAssets;
	public String strName;
	/**
	 * Holds a drawable resource name, not a URL. setLogoImage resolves it with getIdentifier, so
	 * it must be non-null before either setLogoImage overload is called.
	 */
	public String strLogo;
	public String strLogoUrl;
	public String strSplash;
	public String strSplashPortraitUrl;
	public String strSplashLandscapeUrl;
	/**
	 * Holds a drawable resource name that setIconImage resolves the same way as strLogo, so it
	 * must be set before that call.
	 */
	public String strIcon;
	public String strIconUrl;
	public String strURL;
	public String strListenOnlineUrl;
	public String strAndroidAppDownloadUrl;
	public String strPhone;
	public String strSMS;
	public String strSMSPrefix;
	public String strEmail;
	public String strEPGURL;

	public String strAmazonAffiliateID;
	public String strTwitterHashTag;
	public String strFacebookName;
	public String strFacebookAppID;
	
	/**
	 * Uses a boxed Boolean that the no-argument constructor does not set. loadStations sets it to
	 * true for each parsed station, and only a send_crash_reports value of "false" turns it off.
	 */
	public Boolean blnSendCrashReports;
	
	/**
	 * Defaults to true in the no-argument constructor, and only a displayCarouselOnSplash value of
	 * "false" clears it.
	 */
	public Boolean blnDisplayCarouselOnSplash;
	
	/**
	 * Set to true when an ask-for-choice element appears anywhere among the transmitters children.
	 * The element's content does not matter.
	 */
	public Boolean blnAskForTransmitterChoice;

	/**
	 * Holds only transmitters that have a name element. handleTransmitters drops the others.
	 */
	public ArrayList<Transmitter> arrTransmitters = new ArrayList<Transmitter>();

	/**
	 * Holds name/value pairs taken from the colours section, in document order. getColour returns
	 * the first pair whose name matches.
	 */
	public ArrayList<Colour> arrColours = new ArrayList<Colour>();
	public ArrayList<Feature> arrFeatures = new ArrayList<Feature>();

	/**
	 * Filled from both carouselUrl and carousels elements. Each occurrence appends, so a station
	 * can end up with several carousels.
	 */
	public ArrayList<Carousel> arrCarousels = new ArrayList<Carousel>();
	
	public String strInfo;

    /**
     * The XML loading in this class never fills this list. It only travels through the parcel, and
     * getCurrentProgramme reads its first entry as today's feed.
     */
    public ArrayList<Feed> arrSchedulePerDay = new ArrayList<Feed>();
    public boolean blnAlarmWakeupSleepEnabled = true;


    /**
     * Chooses the config filename from the app's own package name. The default is "stations.xml",
     * and a few listed package names map to their own file. Any lookup failure keeps the default.
     */
    private static String getXMLFilename(Context objContext) {
        String strXMLFilename = "stations.xml";
        try {
            // getPackageInfo is asked about the app's own package, so packageName is the same
            // string as getPackageName().
            String strAppName = objContext.getPackageManager().getPackageInfo(objContext.getPackageName(), 0).packageName;
            if (strAppName.equalsIgnoreCase("com.daldedor.manxradio.fm") || strAppName.equalsIgnoreCase("com.daldedor.manxradio.am")) {
                strXMLFilename = "stations_manx.xml";
            } else if (strAppName.equalsIgnoreCase("com.daldedor.manxradio.tt")) {
                strXMLFilename = "stations_manx_tt.xml";
            } else if (strAppName.equalsIgnoreCase("com.daldedor.rhemamedia")) {
                strXMLFilename = "stations_rhema.xml";
            }
        } catch (Exception ignored) {
        }
        return strXMLFilename;
    }

    /**
     * Builds the download URL by appending the filename to the root URL. One pair of package names
     * instead gets a fixed, complete URL, whatever filename is passed in.
     */
    private static String getXMLUrl(Context objContext, String strXMLFilename) {
        String strXMLURL = UPDATE_STATIONS_XML_URL_ROOT+strXMLFilename;
        try {
            String strAppName = objContext.getPackageManager().getPackageInfo(objContext.getPackageName(), 0).packageName;
            if (strAppName.equalsIgnoreCase("com.daldedor.manxradio.fm") || strAppName.equalsIgnoreCase("com.daldedor.manxradio.am")) {
                strXMLURL = "http://www.island-station.example/android/stations_manx.xml";
            }
        } catch (Exception ignored) {
        }
        return strXMLURL;
    }


    /**
     * Runs the download and validation and swallows every failure with a warning. Because the
     * download is written to a separate ".tmp" file, a failed or invalid download leaves the
     * existing cached copy and its timestamp untouched. An untouched timestamp also means the next
     * call tries to download again instead of waiting a full cache period. blnOnSplash only
     * selects the shorter timeouts.
     */
    public static void updateStationXMLCacheFile(Context objContext, boolean blnOnSplash) {

        String strXMLFilename = getXMLFilename(objContext);

        try {

            File objDir = objContext.getFilesDir();

            // Points at the same path that openFileInput/openFileOutput use for this name, because
            // both resolve names inside getFilesDir().
            File objExisting = new File(objDir, strXMLFilename);
            Date objNow = new Date();

            // Only download when there is no cached file or it is older than the cache time
            if (!objExisting.exists() || (objExisting.lastModified() + UPDATE_CACHE_TIME) <= objNow.getTime()) {

	            URL objURL = new URL(getXMLUrl(objContext, strXMLFilename));
	            HttpURLConnection objHUC = (HttpURLConnection) objURL.openConnection();
	            
	            // On the splash screen the limits are 1 s to connect and 3 s to read, so startup
	            // is not held up for long. Elsewhere they are 5 s and 10 s. A timeout throws and
	            // ends in the outer catch.
	            if (blnOnSplash) { 
	            	objHUC.setConnectTimeout(1000);
	            	objHUC.setReadTimeout(3000);
	            } else {
	            	objHUC.setConnectTimeout(5000);
	            	objHUC.setReadTimeout(10000);
	            }
	            
	            objHUC.connect();
	            InputStream objIn = objHUC.getInputStream();
	            BufferedReader objReader = new BufferedReader(new InputStreamReader(objIn));
	        	// MODE_PRIVATE replaces any leftover ".tmp" file from an earlier rejected or
	        	// interrupted download.
	        	FileOutputStream objOut = objContext.openFileOutput(strXMLFilename + ".tmp", Context.MODE_PRIVATE);
	            BufferedWriter objWriter = new BufferedWriter(new OutputStreamWriter(objOut));
	    
	            try {
		            // Copies line by line, so each line ending is rewritten as the platform line
		            // separator. Both reader and writer use the default charset.
		            while (true) {
		                String strLine = objReader.readLine();
		                if (strLine == null) break;
		                objWriter.write(strLine);
		                objWriter.newLine();
		            }
	            } finally {
		            objReader.close();
		            objIn.close();
		            objWriter.close();
		            objOut.close();
		            objHUC.disconnect();
	            }
	
	        	DocumentBuilderFactory objBuilderFactory = DocumentBuilderFactory.newInstance();
	        	
	        	DocumentBuilder objBuilder = objBuilderFactory.newDocumentBuilder();
	        	objBuilder.setEntityResolver(XMLFunctions.NO_EXTERNAL_ENTITIES);
	        	Document objStationXML;

                // The flag starts at true, but every path below sets it before it is read.
                boolean blnOK = true;

                try {
                    // Re-reads the file just written rather than the network stream, so what is
                    // validated is exactly what will be renamed into place.
                    FileInputStream objCachedXMLFile = objContext.openFileInput(strXMLFilename + ".tmp");
                    try {
                        objStationXML = objBuilder.parse(objCachedXMLFile);
                    } finally {
                        objCachedXMLFile.close();
                    }
                    objStationXML.normalize();

                    NodeList arrStationNodes = objStationXML.getElementsByTagName("station");

                    // Any element named station counts, at any depth. A well-formed document with
                    // zero such elements is rejected just like a parse error.
                    if (arrStationNodes.getLength() >= 1) {
                        // XML is valid if we have at least one station
                        blnOK = true;
                    } else {
                        blnOK = false;
                    }

                } catch (Exception ex) {
                    Log.e(TAG_NAME, "Exception reading station config file: " + ex.toString());
                    StackTraceLogger.logExceptionStackTrace(ex, TAG_NAME);
                    blnOK = false;
                }

                // Swaps the validated file in under the real name. The renamed file keeps the
                // ".tmp" file's modification time, which starts a new cache period.
                if (blnOK) {
                    File objOld = new File(objDir, strXMLFilename);
                    if (objOld.exists()) objOld.delete();
                    new File(objDir, strXMLFilename + ".tmp").renameTo(objOld);
                } else {
                    Log.e(TAG_NAME, "Downloaded station config file is invalid, will not be used.");
                }

        	}

        } catch (Exception ex) {
        	Log.w(TAG_NAME, "Warning, unable to download online stations config file");
        }

    }


    /**
     * objContext must be an Activity, because it is cast to reach the window manager; any other
     * Context throws ClassCastException. The portrait URL is used only in portrait orientation.
     * Landscape and undefined orientations both use the landscape URL.
     */
    public void setSplashImage(Context objContext, ImageView objSplashImage) {

    	String strAltImageUrl;
    	
    	// Pick the splash image URL matching the current orientation
    	if (objContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    		strAltImageUrl = strSplashPortraitUrl;
    	} else {
    		strAltImageUrl = strSplashLandscapeUrl;
    	}
    	
    	// The display width and height are the target size for both the remote bitmap and the
    	// bundled fallback bitmap.
    	Display objDisplay = ((Activity)objContext).getWindowManager().getDefaultDisplay();
    	
        // This bundled drawable is the image shown when no splash URL is configured, and it is
        // also passed as the default for the remote load.
        int intDefaultImageResource = R.drawable.ukrd_splashlogo;

        // A URL means the remote image is loaded, with the bundled drawable passed as the default.
        // Without a URL, the bundled drawable is decoded locally at display size.
        if (strAltImageUrl != null && strAltImageUrl != "") {
        	// Fetch remote image
            ImageFunctions.setViewImageBitmapForRemoteImage(objContext, objSplashImage, strAltImageUrl, true, objDisplay.getWidth(), objDisplay.getHeight(), intDefaultImageResource);
        } else {
        	// Fetch local image
            objSplashImage.setImageBitmap(ImageFunctions.fetchResizedBitmapFromResources(objContext.getResources(), intDefaultImageResource, objDisplay.getWidth(), objDisplay.getHeight(), true));
        }
    }

    /**
     * Uses the "ipad" variant of the logo resource by default.
     */
    public void setLogoImage(Context objContext, ImageView objLogoImage) {
        setLogoImage(objContext, objLogoImage, true);
    }

	/**
	 * Resolves a bundled drawable by name to use as the fallback. A remote logo URL is preferred
	 * when one is set. getIdentifier returns 0 when no drawable has that name.
	 */
	public void setLogoImage(Context objContext, ImageView objLogoImage, boolean blnUseIpad) {

        int intDefaultImageResource;

        if (blnUseIpad) {
            // The regex inserts "ipad_" after the first underscore. For example, "logo_abc"
            // becomes "logo_ipad_abc", because the lazy group captures "logo" up to the first "_".
            // A name with no underscore does not match and stays unchanged.
            intDefaultImageResource = objContext.getResources().getIdentifier(strLogo.replaceAll("(?imx)^([^_]*?)_", "$1_ipad_"), "drawable", objContext.getPackageName());
        } else {
		    intDefaultImageResource = objContext.getResources().getIdentifier(strLogo, "drawable", objContext.getPackageName());
        }

        // With a URL, the remote image is loaded and the named drawable is the default. Otherwise
        // the named drawable is set directly.
        if (strLogoUrl != null && strLogoUrl != "") {
            ImageFunctions.setViewImageBitmapForRemoteImage(objContext, objLogoImage, strLogoUrl, true, intDefaultImageResource);
        } else {
            objLogoImage.setImageResource(intDefaultImageResource);
        }
		
	}
	
	/**
	 * Follows the same pattern as setLogoImage, but with no "ipad" variant.
	 */
	public void setIconImage(Context objContext, ImageView objIconImage) {
		
		int intDefaultImageResource = objContext.getResources().getIdentifier(strIcon, "drawable", objContext.getPackageName());

        if (strIconUrl != null && strIconUrl != "") {
            ImageFunctions.setViewImageBitmapForRemoteImage(objContext, objIconImage, strIconUrl, true, intDefaultImageResource);
        } else {
            objIconImage.setImageResource(intDefaultImageResource);
        }

    }

    /**
     * Returns the stations in document order. Any exception is logged and whatever stations were
     * already added are returned, so the list may be partial or empty and is never null.
     * blnOnSplash does not affect parsing here.
     */
    public static ArrayList<Station> loadStations(Context objActivity, boolean blnOnSplash) {

        ArrayList<Station> arrStations = new ArrayList<Station>();

        String strXMLFilename = getXMLFilename(objActivity);

        try {

        	DocumentBuilderFactory objBuilderFactory = DocumentBuilderFactory.newInstance();

        	DocumentBuilder objBuilder = objBuilderFactory.newDocumentBuilder();
        	objBuilder.setEntityResolver(XMLFunctions.NO_EXTERNAL_ENTITIES);
        	Document objStationXML;
        	InputStream objStationsIn = null;

            try {

                // FileNotFoundException means no download has ever been validated, so the bundled
                // copy is used instead.
                objStationsIn = objActivity.openFileInput(strXMLFilename);
                objStationXML = objBuilder.parse(objStationsIn);

            } catch (FileNotFoundException ex) {
                // Fall back on the bundled raw xml resource
                int intStationsResource = objActivity.getResources().getIdentifier(strXMLFilename.substring(0, strXMLFilename.lastIndexOf('.')), "raw", objActivity.getPackageName());
                objStationsIn = objActivity.getResources().openRawResource(intStationsResource);
                objStationXML = objBuilder.parse(objStationsIn);
            } finally {
                // Closes whichever stream was opened, the cached file or the raw resource.
                if (objStationsIn != null) objStationsIn.close();
            }

            NodeList arrStationNodes = objStationXML.getElementsByTagName("station");
            for (int intIndex=0; intIndex < arrStationNodes.getLength(); intIndex++) {

                // Only direct children of each station element are read. Deeper sections are
                // handed to the handle* helpers with their node.
                NodeList arrChildNodes = arrStationNodes.item(intIndex).getChildNodes();

                // The constructor sets blnDisplayCarouselOnSplash to true and
                // blnAskForTransmitterChoice to false.
                Station objStation = new Station();
                
                // set defaults
                objStation.blnSendCrashReports = true;

                for (int intChildNode=0; intChildNode<arrChildNodes.getLength(); intChildNode++) {

                    Node objNode = arrChildNodes.item(intChildNode);

                    // Skips children with a null name. Text and element nodes always have a name,
                    // so in practice the filter is the null-child check below.
                    if (objNode.getNodeName() == null) continue;

                    Node objFirstChild = objNode.getFirstChild();
                    // Childless nodes are skipped. These include whitespace text between elements
                    // and empty elements such as <phone/>, so an empty element leaves its field
                    // null rather than "".
                    if (objFirstChild == null) continue;

                    String strName = objNode.getNodeName();
                    // Only the first child's value is used. If that first child is an element, its
                    // value is null and the field becomes "".
                    String strValue = objFirstChild.getNodeValue(); 
                    if (strValue == null) strValue = "";

                    // Names match case-insensitively, and unknown names are ignored. A repeated
                    // element overwrites the earlier value, except carouselUrl and carousels,
                    // which append.
                    if (strName.equalsIgnoreCase("id")) {
                        objStation.strID = strValue;
                    } else if (strName.equalsIgnoreCase("assets")) {
                        objStation.strAssets = strValue;
                    } else if (strName.equalsIgnoreCase("name")) {
                        objStation.strName = strValue;
                    } else if (strName.equalsIgnoreCase("logo")) {
                        objStation.strLogo = strValue;
                    } else if (strName.equalsIgnoreCase("logo_url")) {
                        objStation.strLogoUrl = strValue;
                    } else if (strName.equalsIgnoreCase("splash")) {
                        objStation.strSplash = strValue;
                    } else if (strName.equalsIgnoreCase("splash_android_portrait_url")) {
                        objStation.strSplashPortraitUrl = strValue;
                    } else if (strName.equalsIgnoreCase("splash_android_landscape_url")) {
                        objStation.strSplashLandscapeUrl = strValue;
                    } else if (strName.equalsIgnoreCase("icon")) {
                        objStation.strIcon = strValue;
                    } else if (strName.equalsIgnoreCase("icon_url")) {
                        objStation.strIconUrl = strValue;
                    } else if (strName.equalsIgnoreCase("url")) {
                        objStation.strURL = strValue;
                    } else if (strName.equalsIgnoreCase("listen_online_url")) {
                        objStation.strListenOnlineUrl = strValue;
                    } else if (strName.equalsIgnoreCase("android_app_download_url")) {
                        objStation.strAndroidAppDownloadUrl = strValue;
                    } else if (strName.equalsIgnoreCase("phone")) {
                        objStation.strPhone = strValue;
                    } else if (strName.equalsIgnoreCase("sms")) {
                        objStation.strSMS = strValue;
                    } else if (strName.equalsIgnoreCase("sms_prefix")) {
                        objStation.strSMSPrefix = strValue;
                    } else if (strName.equalsIgnoreCase("email")) {
                        objStation.strEmail = strValue;
                    } else if (strName.equalsIgnoreCase("transmitters")) {
                        // The transmitters, features, colours and carousels sections ignore
                        // strValue. Their handlers walk the node itself.
                        handleTransmitters(objStation, objNode);
                    } else if (strName.equalsIgnoreCase("epg")) {
                    	objStation.strEPGURL = strValue;
                    } else if (strName.equalsIgnoreCase("features")) {
                        handleFeatures(objStation, objNode);
                    } else if (strName.equalsIgnoreCase("colours")) {
                        handleColours(objStation, objNode);
                    } else if (strName.equalsIgnoreCase("carouselUrl")) {
                    	// Single carousel given by its URL only
                        Carousel objCarousel = new Carousel();
                        objCarousel.strXMLURL = strValue;
                        objStation.arrCarousels.add(objCarousel);
                    } else if (strName.equalsIgnoreCase("carousels")) {
                    	handleCarousels(objStation, objNode);
                    } else if (strName.equalsIgnoreCase("info")) {
                        objStation.strInfo = strValue;
                    } else if (strName.equalsIgnoreCase("amazon_affiliate_id")) {
                        objStation.strAmazonAffiliateID = strValue;
                    } else if (strName.equalsIgnoreCase("twitter_hash_tag")) {
                        objStation.strTwitterHashTag = strValue;
                    } else if (strName.equalsIgnoreCase("facebook_name")) {
                        objStation.strFacebookName = strValue;
                    } else if (strName.equalsIgnoreCase("facebook_app_id")) {
                        objStation.strFacebookAppID = strValue;
                    } else if (strName.equalsIgnoreCase("send_crash_reports")) {
                    	// Only the exact text "false", in any case, changes the default. Values
                    	// such as "0" or "no" leave crash reports on.
                    	if (strValue.equalsIgnoreCase("false")) objStation.blnSendCrashReports = false;
                    } else if (strName.equalsIgnoreCase("displayCarouselOnSplash")) {
                    	if (strValue.equalsIgnoreCase("false")) objStation.blnDisplayCarouselOnSplash = false;
                    }

                }

                // Every station element becomes a Station, even one with no id element. Such a
                // station has a null strID.
                arrStations.add(objStation);

            }
        } catch (Exception ex) {
            Log.e(TAG_NAME, "Error loading stations.xml");
            StackTraceLogger.logExceptionStackTrace(ex, TAG_NAME);
        }

        return arrStations;

    }

    
    
	/**
	 * Each child of carousels that has children becomes one Carousel. Whitespace text nodes have
	 * no children and are skipped. An element with only empty children still adds a carousel with
	 * default settings.
	 */
	private static void handleCarousels(Station objStation, Node objCarouselsNode) {

        NodeList arrCarouselNodes = objCarouselsNode.getChildNodes();

        for (int intIndex=0; intIndex < arrCarouselNodes.getLength(); intIndex++) {

            NodeList arrChildNodes = arrCarouselNodes.item(intIndex).getChildNodes();

            if (arrChildNodes.getLength() > 0) {

                Carousel objCarousel = new Carousel();

                for (int intChildNode=0; intChildNode<arrChildNodes.getLength(); intChildNode++) {

                    Node objNode = arrChildNodes.item(intChildNode);

                    if (objNode.getNodeName() == null) continue;

                    Node objFirstChild = objNode.getFirstChild();
                    if (objFirstChild == null) continue;

                    String strName = objNode.getNodeName();
                    String strValue = objFirstChild.getNodeValue(); 
                    if (strValue == null) strValue = "";

                    if (strName.equalsIgnoreCase("url")) {
                    	objCarousel.strXMLURL = strValue;
                    } else if (strName.equalsIgnoreCase("hideSlidesWithNoLinkURL")) {
                    	// Only "true", in any case, enables this. Every other value sets it to
                    	// false.
                    	objCarousel.blnHideSlidesWithNoLinkURL = strValue.equalsIgnoreCase("true");
                    } else if (strName.equalsIgnoreCase("maxSlidesToDisplay")) {
                    	// Non-numeric text throws NumberFormatException. It is not caught here, so
                    	// it ends loadStations for this and every later station.
                    	objCarousel.intMaxSlidesToDisplay = Integer.parseInt(strValue);
                    }

                }
                
                objStation.arrCarousels.add(objCarousel);

            }

        }

	}

	

	/**
	 * Each child element with text becomes a Colour, keyed by the element name in document order.
	 * Whitespace text nodes have no first child and are skipped.
	 */
	private static void handleColours(Station objStation, Node objColoursNode) {

        NodeList arrChildNodes = objColoursNode.getChildNodes();

        for (int intChildNode=0; intChildNode<arrChildNodes.getLength(); intChildNode++) {

            Node objNode = arrChildNodes.item(intChildNode);

            if (objNode.getNodeName() == null) continue;

            Node objFirstChild = objNode.getFirstChild();
            if (objFirstChild == null) continue;

            String strName = objNode.getNodeName();
            String strValue = objFirstChild.getNodeValue(); 

            if (strValue != null) {
                objStation.arrColours.add(new Colour(strName, strValue));
            } 

        }

	}

	/**
	 * Each child of features becomes a candidate Feature, but only one with a title element is
	 * kept. Whitespace text between feature elements gives an empty Feature that is dropped for
	 * that reason.
	 */
	private static void handleFeatures(Station objStation, Node objFeaturesNode) {

        NodeList arrFeatureNodes = objFeaturesNode.getChildNodes();

        for (int intIndex=0; intIndex<arrFeatureNodes.getLength(); intIndex++) {

            NodeList arrChildNodes = arrFeatureNodes.item(intIndex).getChildNodes();

            // A fresh Feature is made for every child, including text nodes, and is discarded
            // below when it has no title.
            Feature objFeature = new Feature();

            for (int intChildNode=0; intChildNode<arrChildNodes.getLength(); intChildNode++) {

                Node objNode = arrChildNodes.item(intChildNode);

                if (objNode.getNodeName() == null) continue;

                Node objFirstChild = objNode.getFirstChild();
                if (objFirstChild == null) continue;

                String strName = objNode.getNodeName();
                String strValue = objFirstChild.getNodeValue(); 
                if (strValue == null) strValue = "";

                if (strName.equalsIgnoreCase("title")) {
                    objFeature.strTitle = strValue;
                } else if (strName.equalsIgnoreCase("type")) {
                    objFeature.strType = strValue;
                } else if (strName.equalsIgnoreCase("url")) {
                    objFeature.strURL = strValue;
                } else if (strName.equalsIgnoreCase("rss")) {
                    objFeature.strRSS = strValue;
                } else if (strName.equalsIgnoreCase("image")) {
                    objFeature.strImageURL = strValue;
                }

            }

            if (objFeature.strTitle != null) {
                objStation.arrFeatures.add(objFeature);
            }

        }

	}

	/**
	 * Scans the children of transmitters. ask-for-choice sets the station-wide flag, transmitter
	 * builds a Transmitter, and any other child is ignored.
	 */
	private static void handleTransmitters(Station objStation, Node objTransmittersNode) {
        NodeList arrTransmitterNodes = objTransmittersNode.getChildNodes();

        for (int intIndex=0; intIndex<arrTransmitterNodes.getLength(); intIndex++) {

            Node objNode = arrTransmitterNodes.item(intIndex);

            if (objNode.getNodeName() == null) continue;

            if (objNode.getNodeName().equalsIgnoreCase("ask-for-choice")) {

                objStation.blnAskForTransmitterChoice = true;

            } else if (objNode.getNodeName().equalsIgnoreCase("transmitter")) {

                // This is the same node as objNode. Its children hold name, stream, streamLow and
                // nowplaying.
                NodeList arrChildNodes = arrTransmitterNodes.item(intIndex).getChildNodes();

                Transmitter objTransmitter = new Transmitter();

                for (int intChildNode=0; intChildNode<arrChildNodes.getLength(); intChildNode++) {

                    Node objTransmitterNode = arrChildNodes.item(intChildNode);

                    if (objTransmitterNode.getNodeName() == null) continue;

                    Node objFirstTransmitterChild = objTransmitterNode.getFirstChild();
                    if (objFirstTransmitterChild == null) continue;

                    String strName = objTransmitterNode.getNodeName();
                    String strValue = objFirstTransmitterChild.getNodeValue(); 
                    if (strValue == null) strValue = "";

                    if (strName.equalsIgnoreCase("name")) {
                        objTransmitter.strName = strValue;
                    } else if (strName.equalsIgnoreCase("stream")) {
                        objTransmitter.strStream = strValue;
                    } else if (strName.equalsIgnoreCase("streamLow")) {
                        objTransmitter.strStreamLow = strValue;
                    } else if (strName.equalsIgnoreCase("nowplaying")) {


                        // The nowplaying node is passed as a whole, so its own children are parsed
                        // into the transmitter's NowPlaying.
                        handleNowPlaying(objTransmitter, objTransmitterNode);

                    }

                }

                // A transmitter without a non-empty name element is dropped, together with any
                // stream or now-playing data it had.
                if (objTransmitter.strName != null) {
                    objStation.arrTransmitters.add(objTransmitter);
                }

            }

        }

    }

    /**
     * Builds a NowPlaying from the nowplaying children and attaches it only when a type element
     * was present. Otherwise the transmitter's objNowPlaying is left as it was.
     */
    private static void handleNowPlaying(Transmitter objTransmitter, Node objNowPlayingNode) {

        NodeList arrChildNodes = objNowPlayingNode.getChildNodes();

        NowPlaying objNowPlaying = new NowPlaying();

        for (int intChildNode=0; intChildNode<arrChildNodes.getLength(); intChildNode++) {

            Node objNode = arrChildNodes.item(intChildNode);

            if (objNode.getNodeName() == null) continue;

            Node objFirstChild = objNode.getFirstChild();
            if (objFirstChild == null) continue;

            String strName = objNode.getNodeName();
            String strValue = objFirstChild.getNodeValue(); 
            if (strValue == null) strValue = "";

            if (strName.equalsIgnoreCase("type")) {
                objNowPlaying.strType = strValue;
            } else if (strName.equalsIgnoreCase("host")) {
                objNowPlaying.strHost = strValue;
            } else if (strName.equalsIgnoreCase("port")) {
                // port and update must be integers. A parse failure propagates out through
                // handleTransmitters to loadStations' catch.
                objNowPlaying.intPort = Integer.parseInt(strValue);
            } else if (strName.equalsIgnoreCase("socketserver_feed_name")) {
                objNowPlaying.strSocketServerFeedName = strValue;
            } else if (strName.equalsIgnoreCase("url")) {
                objNowPlaying.strURL = strValue;
            } else if (strName.equalsIgnoreCase("update")) {
                objNowPlaying.intUpdate = Integer.parseInt(strValue);
            }

        }

        if (objNowPlaying.strType != null) {
            objTransmitter.objNowPlaying = objNowPlaying;
        }

	}



	/**
	 * Runs a linear search that compares IDs case-insensitively and returns the first match. A
	 * null strStationID never matches, so the result is then null.
	 */
	public static Station getStationByID(ArrayList<Station> arrStations, String strStationID) {

		for (int intStation=0; intStation < arrStations.size(); intStation++) {

			if (arrStations.get(intStation).strID.equalsIgnoreCase(strStationID)) return arrStations.get(intStation) ;

		}

		return null;

	}

	/**
	 * Returns 0 because no file descriptors are written into the parcel.
	 */
	@Override
	public int describeContents() { return 0; }
	
	/**
	 * The write order here is the read order in readFromParcel. Adding, removing or moving a field
	 * in one method without the other shifts every later value. Each list is written as its size
	 * followed by that many parcelables.
	 */
	@Override
	public void writeToParcel(Parcel objDest, int intFlags) {

		objDest.writeString(strID);
		objDest.writeString(strAssets);
		objDest.writeString(strName);
		objDest.writeString(strLogo);
		objDest.writeString(strSplash);
		objDest.writeString(strIcon);
		objDest.writeString(strURL);
		objDest.writeString(strListenOnlineUrl);
		objDest.writeString(strAndroidAppDownloadUrl);
		objDest.writeString(strPhone);
		objDest.writeString(strSMS);
		objDest.writeString(strSMSPrefix);
		objDest.writeString(strEmail);
		objDest.writeInt(arrColours.size());
		for (int intIndex=0; intIndex<arrColours.size(); intIndex++) {
			objDest.writeParcelable(arrColours.get(intIndex), intFlags);
		}
		objDest.writeString(strInfo);
		objDest.writeInt(arrFeatures.size());
		for (int intIndex=0; intIndex<arrFeatures.size(); intIndex++) {
			objDest.writeParcelable(arrFeatures.get(intIndex), intFlags);
		}
		objDest.writeInt(arrTransmitters.size());
		for (int intIndex=0; intIndex < arrTransmitters.size(); intIndex++) {
			objDest.writeParcelable(arrTransmitters.get(intIndex), intFlags);
		}
		objDest.writeString(strAmazonAffiliateID);
		objDest.writeString(strTwitterHashTag);
		objDest.writeString(strFacebookName);
		objDest.writeString(strFacebookAppID);
		// Written as the text "true"/"false" rather than an int, and readFromParcel reads it back
		// with readString.
		objDest.writeString(this.blnSendCrashReports ? "true" : "false");
		objDest.writeInt(this.blnDisplayCarouselOnSplash ? 1 : 0);
		objDest.writeInt(arrCarousels.size());
		for (int intIndex=0; intIndex < arrCarousels.size(); intIndex++) {
			objDest.writeParcelable(arrCarousels.get(intIndex), intFlags);
		}
		objDest.writeString(strEPGURL);
		objDest.writeInt(this.blnAskForTransmitterChoice ? 1 : 0);
		objDest.writeString(strLogoUrl);
		objDest.writeString(strIconUrl);
		objDest.writeString(strSplashPortraitUrl);
		objDest.writeString(strSplashLandscapeUrl);
		// writeTypedList records the element count itself, so no separate size is written for the
		// schedule.
		objDest.writeTypedList(arrSchedulePerDay);
	}
	
    /**
     * Android uses CREATOR to rebuild a Station from a parcel, and newArray to size typed arrays.
     */
    public static final Parcelable.Creator<Station> CREATOR =
            new Parcelable.Creator<Station>() {
                @Override
                public Station createFromParcel(Parcel objParcelIn) {
                    return new Station(objParcelIn);
                }
     
                @Override
                public Station[] newArray(int size) {
                    return new Station[size];
                }
            };

            
    /**
     * Does not call the no-argument constructor. Every value, including the flags, comes from the
     * parcel.
     */
    public Station(Parcel objStationIn) {
    	readFromParcel(objStationIn);
    }
    
    public Station() {
    	this.blnDisplayCarouselOnSplash = true;
    	this.blnAskForTransmitterChoice = false;
    }

    /**
     * Reads fields back in exactly writeToParcel's order. The list fields are already empty from
     * their initialisers, so the loops fill them in parcel order. arrColours is additionally
     * replaced with a new list.
     */
    private void readFromParcel(Parcel objParcelIn) {
            
    	strID = objParcelIn.readString();
		strAssets = objParcelIn.readString();
    	strName = objParcelIn.readString();
    	strLogo = objParcelIn.readString();
    	strSplash = objParcelIn.readString();
    	strIcon = objParcelIn.readString();
    	strURL = objParcelIn.readString();
    	strListenOnlineUrl = objParcelIn.readString();
    	strAndroidAppDownloadUrl = objParcelIn.readString();
    	strPhone = objParcelIn.readString();
    	strSMS = objParcelIn.readString();
    	strSMSPrefix = objParcelIn.readString();
    	strEmail = objParcelIn.readString();
    	int intColours = objParcelIn.readInt();
    	arrColours = new ArrayList<Colour>();
    	for (int intIndex=0; intIndex<intColours; intIndex++) {
    		arrColours.add(objParcelIn.readParcelable(Colour.class.getClassLoader()));
        }
    	strInfo = objParcelIn.readString();
    	int intFeatures = objParcelIn.readInt();
    	for (int intIndex=0; intIndex<intFeatures; intIndex++) {
    		arrFeatures.add(objParcelIn.readParcelable(Feature.class.getClassLoader()));
        }
    	int intTransmitters = objParcelIn.readInt();
    	for (int intIndex=0; intIndex<intTransmitters; intIndex++) {
    		arrTransmitters.add(objParcelIn.readParcelable(Transmitter.class.getClassLoader()));
        }
    	strAmazonAffiliateID = objParcelIn.readString();
    	strTwitterHashTag = objParcelIn.readString();
    	strFacebookName = objParcelIn.readString();
    	strFacebookAppID = objParcelIn.readString();
    	// Reads back the "true"/"false" text written for crash reports. Any other text would give
    	// false.
    	blnSendCrashReports = objParcelIn.readString().equalsIgnoreCase("true");
    	blnDisplayCarouselOnSplash = objParcelIn.readInt() == 1;
    	int intCarousels = objParcelIn.readInt();
    	for (int intIndex=0; intIndex<intCarousels; intIndex++) {
    		arrCarousels.add(objParcelIn.readParcelable(Carousel.class.getClassLoader()));
        }
    	strEPGURL = objParcelIn.readString();
    	blnAskForTransmitterChoice = objParcelIn.readInt() == 1;
    	strLogoUrl = objParcelIn.readString();
    	strIconUrl = objParcelIn.readString();
    	strSplashPortraitUrl = objParcelIn.readString();
    	strSplashLandscapeUrl = objParcelIn.readString();
    	// Fills the existing empty schedule list using Feed's own CREATOR.
    	objParcelIn.readTypedList(arrSchedulePerDay, Feed.CREATOR);
    }

    
    

	/**
	 * Compares names case-insensitively and stops at the first match. For example, with colours
	 * [("background", A), ("Background", B)], asking for "BACKGROUND" returns A, and a name not
	 * present returns intDefault.
	 */
	public int getColour(String strName, int intDefault) {
		int intColour = intDefault;
		for (int intIndex=0; intIndex<this.arrColours.size(); intIndex++) {
			Colour objColour = this.arrColours.get(intIndex);
			if (objColour.strName.equalsIgnoreCase(strName)) {
				intColour = objColour.intColour;
				break;
			}
		}
		return intColour;
	}



	/**
	 * TextUtils.replace swaps each source for the destination at the same index, so both arrays
	 * must stay aligned, with 17 entries in each.
	 */
	public CharSequence replaceTemplatePlaceholders(CharSequence strIn) {
    	String[] arrSources = {
    			"#station_name#",
    			"#station_email#",
    			"#station_phone#",
    			"#station_sms#",
    			"#station_sms_prefix#",
    			"#station_link_start#",
    			"#station_link_end#",
    			"#station_android_app_link_start#",
    			"#station_android_app_link_end#",
                "#station_listen_online_link_start#",
                "#station_listen_online_link_end#",
    			"#station_twitter_hash_tag#",
    			"#station_facebook_link_start#",
    			"#station_facebook_link_end#",
    			"#station_facebook_name#",
                "#station_facebook_name_link#",
                "#station_listen_online_url#"
       	};
    	CharSequence[] arrDestinations = {
    			strName,
    			strEmail,
    			strPhone,
    			strSMS + (strSMSPrefix != null && strSMSPrefix != "" ? ", starting your message with \""+strSMSPrefix+"\"" : ""),
    			strSMSPrefix,
    			"<a href=\""+strURL+"\" title=\"Go to the "+strName+" homepage\">",
    			"</a>",
    			(strAndroidAppDownloadUrl != null) ? "<a href=\""+strAndroidAppDownloadUrl+"\" title=\"Download the "+strName+" Android App\">" : "",
    			(strAndroidAppDownloadUrl != null) ? "</a>" : "",
                (strListenOnlineUrl != null) ? "<a href=\""+strListenOnlineUrl+"\" title=\"Listen to "+strName+" online\">" : "",
                (strListenOnlineUrl != null) ? "</a>" : "",
    			strTwitterHashTag != null ? strTwitterHashTag : "",
    			getFacebookLinkIfExists(),
    			"</a>",
    			strFacebookName != null ? strFacebookName : "",
                (strFacebookName != null) ? "(http://facebook.com/"+strFacebookName+")" : "",
                strListenOnlineUrl
    	};
		return TextUtils.replace(strIn, arrSources, arrDestinations);
	}



	/**
	 * Builds the opening anchor for the Facebook link. With no Facebook name, it uses the homepage
	 * link, unless a feature titled "facebook" in any case exists, in which case the first such
	 * feature's URL is used. With a name, the link is built from that name.
	 */
	private CharSequence getFacebookLinkIfExists() {

        CharSequence strFacebookLink;
        if (strFacebookName == null) {
            // Default to the homepage link, or a "facebook" feature's URL if one exists
            strFacebookLink = "<a href=\""+strURL+"\" title=\"Go to the "+strName+" homepage\">";
            for (int intIndex=0; intIndex < arrFeatures.size(); intIndex++) {
                if (arrFeatures.get(intIndex).strTitle.equalsIgnoreCase("facebook")) {
                    strFacebookLink = "<a href=\""+arrFeatures.get(intIndex).strURL+"\" title=\"Go to the "+strName+" facebook page\">";
                    break;
                }
            }
        } else {
            // Otherwise build the facebook URL from the configured name
            strFacebookLink = "<a href=\"http://www.facebook.com/"+strFacebookName+"\" title=\"Go to the "+strName+" homepage\">";
        }
		return strFacebookLink;
	}


    /**
     * Derives a station ID from the app's package name and looks it up with getStationByID. The ID
     * is the package name with its first 13 characters removed, and a handful of suffixes are
     * mapped to different station IDs before the lookup.
     */
    public static Station getStationForPackage(Context objContext, ArrayList<Station> arrStations) {
		
		String strStation = "";
		
		try {
	        strStation = objContext.getPackageManager().getPackageInfo(objContext.getPackageName(), 0).packageName.substring(13);
	        
	        Log.d(TAG_NAME, "Station: " + strStation);
	        
	        if (strStation.equalsIgnoreCase("twobr"))  strStation = "2br";
	        else if (strStation.equalsIgnoreCase("starradio"))  strStation = "thisisstar";
	        else if (strStation.equalsIgnoreCase("manxradio.tt")) strStation = "radiott";
	        else if (strStation.equalsIgnoreCase("rhemamedia")) strStation = "rhema";
	        else if (strStation.equalsIgnoreCase("eagle3")) strStation = "eaglethree";
	    } catch (PackageManager.NameNotFoundException ex) { }
		
        return getStationByID(arrStations, strStation); 
	}



    /**
     * Treats the first schedule entry as the current day's feed and asks it for the programme now
     * on air. It returns null when no schedule is loaded or that entry is null.
     */
    public Programme getCurrentProgramme() {
        if (arrSchedulePerDay != null && arrSchedulePerDay.size() > 0 && arrSchedulePerDay.get(0) != null) {
            return arrSchedulePerDay.get(0).getCurrentProgramme();
        }
        return null;
    }
}
