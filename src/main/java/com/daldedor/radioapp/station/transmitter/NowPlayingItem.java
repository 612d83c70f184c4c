/*
 * Represents one current or upcoming track with its show, start and update times, station ID and
 * favourite time. It can be built from three feed formats: a JSON object, the attributes of an XML
 * element, or the child elements of an XML now-playing node. Items move between components as
 * Parcelables and are stored through custom Java serialization, and both paths write and read the
 * same fields in a fixed order. addToFavourites merges an item into a favourites list, and
 * getCoverArtURL builds a cover image URL from the release's ASIN, first looking the ASIN up on
 * the MusicBrainz web service when it is missing.
 */
package com.daldedor.radioapp.station.transmitter;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.daldedor.lib.Log;
import com.daldedor.lib.StackTraceLogger;
import com.daldedor.radioapp.station.transmitter.nowplayingitem.NowPlayingItemShow;
import com.daldedor.radioapp.station.transmitter.nowplayingitem.NowPlayingItemTrack;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class NowPlayingItem
    implements Parcelable,Serializable
{
    private static final long serialVersionUID = 1l;
    private static final String TAG_NAME = "NowPlayingItem";

    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_NOW_PLAYING = 1;
    public static final int TYPE_NEXT_PLAYING = 2;
    private static final int TRACK_ID_UNKNOWN = -1;
    /**
     * One shared instance parses the lastUpdated and startTime strings for every JSON-built item.
     */
    public static SimpleDateFormat objDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);

    /**
     * The JSON constructor derives this from strType; the NamedNodeMap constructor always sets
     * TYPE_NOW_PLAYING, and the NodeList constructor does so only when a nowsong child is present.
     */
    public int intType = TYPE_UNKNOWN;
    public String strType = "";
    public Date dtLastUpdated;
    public Date dtStartTime;
    public String strStationID = "";
    /**
     * Track and show start as empty objects so the XML constructors can assign nested fields such
     * as objTrack.objArtist.strName directly.
     */
    public NowPlayingItemTrack objTrack = new NowPlayingItemTrack();
    public NowPlayingItemShow objShow = new NowPlayingItemShow();
    /**
     * Set by addToFavourites at the moment the item is added to or matched in a favourites list.
     */
    public Date dtFavourited;


    /**
    * constructor
    */
    public NowPlayingItem()
    {
    }


    /**
    * constructor
    */
    public NowPlayingItem(Parcel objParcelIn)
    {
        readFromParcel(objParcelIn);
    }


    /**
    * constructor
    */
    public NowPlayingItem(JSONObject objJSON)
    {
        // strings
        strType = objJSON.optString("type");
        // The match ignores case. Any other type returns at once, which leaves both dates null and
        // keeps the default empty track and show.
        if (strType.equalsIgnoreCase("nowplaying")){ intType = TYPE_NOW_PLAYING; }
        else if (strType.equalsIgnoreCase("nextplaying")){ intType = TYPE_NEXT_PLAYING; }
        else { intType = TYPE_UNKNOWN; return; }

        // dates
        try { dtLastUpdated = objDF.parse(objJSON.optString("lastUpdated")); }
        catch (ParseException e){}
        // optString returns an empty string for a missing key, and that fails to parse; the
        // ParseException is swallowed, so the date simply stays null.
        try { dtStartTime = objDF.parse(objJSON.optString("startTime")); }
        catch (ParseException e){}

        // objects
        objTrack = new NowPlayingItemTrack(objJSON.optJSONObject("track"));
        // optJSONObject returns null when the key is missing, and that null is passed straight to
        // the track and show constructors.
        objShow = new NowPlayingItemShow(objJSON.optJSONObject("show"));
    }


    /**
    * constructor
    */
    public NowPlayingItem(NamedNodeMap arrAttributes)
    {
        // set type
        strType = "nowplaying";
        intType = TYPE_NOW_PLAYING;

        Node objNode;

        // get start time
        objNode = arrAttributes.getNamedItem("time");
        if (objNode != null)
        {
            // The Z pattern expects a numeric zone offset after the seconds; a malformed value or
            // any other exception leaves dtStartTime null.
            SimpleDateFormat objUDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK);
            try { dtStartTime = objUDF.parse(objNode.getNodeValue()); }
            catch (Exception e){}
        }

        // get duration
        objNode = arrAttributes.getNamedItem("duration");
        if (objNode != null)
        {
            String[] arrParts = objNode.getNodeValue().split(":");
            // Reads hours, minutes and seconds and stores the total in seconds, so "01:02:03"
            // gives 3600 + 120 + 3 = 3723. A value with fewer than three parts, or with a
            // non-number, throws out of the constructor.
            objTrack.intDuration = (Integer.parseInt(arrParts[0])*3600)+(Integer.parseInt(arrParts[1])*60)+Integer.parseInt(arrParts[2]);
        }

        // get song title
        objNode = arrAttributes.getNamedItem("title");
        if (objNode != null){ objTrack.strTitle = objNode.getNodeValue(); }

        // get artist name
        objNode = arrAttributes.getNamedItem("artist");
        if (objNode != null)
        {
            objTrack.objArtist.strName = objNode.getNodeValue();
            // The same artist name goes into both the track artist and the release artist so that
            // either one can be read later.
            objTrack.objRelease.objArtist.strName = objNode.getNodeValue();
        }

        // get album name
        objNode = arrAttributes.getNamedItem("album");
        if (objNode != null){ objTrack.objRelease.strTitle = objNode.getNodeValue(); }
    }


    /**
    * constructor
    */
    public NowPlayingItem(NodeList arrNowPlayingNodes)
    {
        objTrack = new NowPlayingItemTrack();
        objShow = new NowPlayingItemShow();

        // get now playing node children and then child node for programme node if there is one
        NodeList arrChildNodes = arrNowPlayingNodes.item(0).getChildNodes();

        // loop children...
        for (int j=0; j<arrChildNodes.getLength(); j++)
        {
            Node objNode = arrChildNodes.item(j);
            if (objNode.getNodeName() != null)
            {
                Node objFirstChild = objNode.getFirstChild();
                // Only child elements that have a first child, usually their text node, are used;
                // that child's value becomes the field value, and a null value becomes "".
                if (objFirstChild != null)
                {
                    // process key-value pair
                    String strName = objNode.getNodeName();
                    String strValue = objFirstChild.getNodeValue();
                    if (strValue == null){ strValue = ""; }

                    // show details
                    if (strName.equalsIgnoreCase("programme")){ objShow.strTitle = strValue; }
                    else if (strName.equalsIgnoreCase("presenter")){ }

                    // track details
                    else if (strName.equalsIgnoreCase("nowartist"))
                    {
                        objTrack.objArtist.strName = strValue;
                        objTrack.objRelease.objArtist.strName = strValue;
                        objTrack.objArtist.intID = 1;
                    }
                    else if (strName.equalsIgnoreCase("nowsong"))
                    {
                        objTrack.strTitle = strValue;
                        // An unknown track ID makes addToFavourites match this item by title and
                        // artist instead of by ID.
                        objTrack.intID = TRACK_ID_UNKNOWN;
                        intType = TYPE_NOW_PLAYING;
                    }
                    else if (strName.equalsIgnoreCase("nextartist")){ }
                    else if (strName.equalsIgnoreCase("nextsong")){ }
                }
            }
        }
    }


    /**
    * describe contents
    */
    public int describeContents()
    {
        return 0;
    }


    /**
    * writeObject
    */
    private void writeObject(ObjectOutputStream objOut) throws IOException
    {
        // The field order here must match readObject exactly; the nested track and show objects
        // are written with standard Java serialization.
        objOut.writeInt(intType);
        objOut.writeObject(strType);
        objOut.writeObject(dtLastUpdated);
        objOut.writeObject(dtStartTime);
        objOut.writeObject(strStationID);
        objOut.writeObject(objTrack);
        objOut.writeObject(objShow);
        objOut.writeObject(dtFavourited);
    }


    /**
    * readObject
    */
    private void readObject(ObjectInputStream objIn) throws IOException, ClassNotFoundException
    {
        // Reads the fields back in the order writeObject wrote them; the casts throw
        // ClassCastException if the stream holds different types.
        intType = objIn.readInt();
        strType = (String)objIn.readObject();
        dtLastUpdated = (Date)objIn.readObject();
        dtStartTime = (Date)objIn.readObject();
        strStationID = (String)objIn.readObject();
        objTrack = (NowPlayingItemTrack)objIn.readObject();
        objShow = (NowPlayingItemShow)objIn.readObject();
        dtFavourited = (Date)objIn.readObject();
    }


    /**
    * public static final Parcelable.Creator 
    */
    public static final Parcelable.Creator<NowPlayingItem> CREATOR = new Parcelable.Creator<NowPlayingItem>() 
    {
        public NowPlayingItem createFromParcel(Parcel objParcelIn)
        {
            return new NowPlayingItem(objParcelIn);
        }

        public NowPlayingItem[] newArray(int intSize)
        {
            return new NowPlayingItem[intSize];
        }
    };


    /**
    * writeToParcel
    */
    public void writeToParcel(Parcel objDest, int intFlags)
    {
        objDest.writeInt(intType);
        objDest.writeString(strType);
        // The dates are written as Serializable objects; readFromParcel must read them back at the
        // same positions.
        objDest.writeSerializable(dtLastUpdated);
        objDest.writeSerializable(dtStartTime);
        objDest.writeString(strStationID);
        objDest.writeParcelable(objTrack, intFlags);
        objDest.writeParcelable(objShow, intFlags);
        objDest.writeSerializable(dtFavourited);
    }


    /**
    * method to allow object reconstruction from a parcel
    */
    private void readFromParcel(Parcel objParcelIn)
    {
        intType = objParcelIn.readInt();
        strType = objParcelIn.readString();
        dtLastUpdated = (Date)objParcelIn.readSerializable();
        dtStartTime = (Date)objParcelIn.readSerializable();
        strStationID = objParcelIn.readString();
        // The track class's own class loader is passed so the Parcel can find and build the nested
        // Parcelable type.
        objTrack = objParcelIn.readParcelable(NowPlayingItemTrack.class.getClassLoader());
        objShow = objParcelIn.readParcelable(NowPlayingItemShow.class.getClassLoader());
        dtFavourited = (Date)objParcelIn.readSerializable();
    }


    /**
    * add an item to the favourites passed in
    */
    public ArrayList<NowPlayingItem> addToFavourites(ArrayList<NowPlayingItem> arrExistingFavourites)
    {
        boolean blnFound = false;

        // The loop does not stop at the first match, so every matching entry has its favourite
        // time refreshed.
        for (int i=0; i<arrExistingFavourites.size(); i++)
        {
            NowPlayingItem objExistingNowPlayingItem = arrExistingFavourites.get(i);
            // An item with a known track ID is matched by ID alone; otherwise it is matched by
            // title and artist.
            if (objTrack.intID != TRACK_ID_UNKNOWN)
            {
                if (objExistingNowPlayingItem.objTrack.intID == objTrack.intID)
                {
                    objExistingNowPlayingItem.dtFavourited = new Date();
                    blnFound = true;
                }
            }
            else
            {
                // Both comparisons ignore case, so an existing "Song"/"Band" entry matches an
                // incoming "song"/"BAND". The existing entry's title and artist name must be
                // non-null.
                if 
                (
                    objExistingNowPlayingItem.objTrack.strTitle.equalsIgnoreCase(objTrack.strTitle) &&
                    objExistingNowPlayingItem.objTrack.objArtist.strName.equalsIgnoreCase(objTrack.objArtist.strName)
                )
                {
                    objExistingNowPlayingItem.dtFavourited = new Date();
                    blnFound = true;
                }
            }
        }

        // Only when nothing matched is this same object (not a copy) stamped with the current time
        // and appended to the list.
        if (!blnFound)
        {
            dtFavourited = new Date();
            arrExistingFavourites.add(this);
        }

        // The list passed in is changed in place, and that same instance is returned.
        return arrExistingFavourites;
    }


    /**
    * replaceTemplatePlaceholders
    */
    public CharSequence replaceTemplatePlaceholders(CharSequence strIn)
    {
        // Each placeholder is replaced with its matching value, so "#track_title# by
        // #artist_name#" with title "A" and artist "B" becomes "A by B".
        String[] arrSources      = new String[]{ "#track_title#", "#artist_name#" };
        CharSequence[] arrDestinations = new CharSequence[]{ objTrack.strTitle, objTrack.objArtist.strName };
        return TextUtils.replace(strIn, arrSources, arrDestinations);
    }


    /**
    * getCoverArtURL
    */
    private static final String MUSICBRAINZ_XML_SERVICE_URL = "http://musicbrainz.org/ws/2/release/";
    private static final String AMAZON_COVER_ART_URL_PREFIX = "http://ecx.images-amazon.com/images/P/";
    private static final String AMAZON_COVER_ART_URL_POSTFIX = "._SL500_SS100_.jpg";

    public String getCoverArtURL()
    {
        String strCoverArtURL = "";
        // With no MusicBrainz release ID the method does no network work and returns "".
        if (!"".equals(objTrack.objRelease.strMusicBrainzID))
        {
            try
            {
                String strASIN = objTrack.objRelease.strASIN;
                // A stored ASIN skips the lookup; the HTTP request is made only when the ASIN is
                // empty.
                if ("".equals(strASIN))
                {
                    /* get xml response */
                    URL objUrl = new URL(MUSICBRAINZ_XML_SERVICE_URL+objTrack.objRelease.strMusicBrainzID);
                    // This is a blocking network request on the calling thread, limited to 5
                    // seconds to connect and 10 seconds to read.
                    HttpURLConnection objHUC = (HttpURLConnection)objUrl.openConnection();
                    objHUC.setConnectTimeout(5000);
                    objHUC.setReadTimeout(10000);

                    objHUC.connect();
                    InputStream objIn = objHUC.getInputStream();

                    DocumentBuilderFactory objBuilderFactory = DocumentBuilderFactory.newInstance();
                    // Together with the resolver below, this keeps entity references in the
                    // response from being expanded into content.
                    objBuilderFactory.setExpandEntityReferences(false);
                    DocumentBuilder objBuilder = objBuilderFactory.newDocumentBuilder();

                    /* never resolve external entities from the remote document */
                    objBuilder.setEntityResolver(new EntityResolver()
                    {
                        public InputSource resolveEntity(String strPublicId, String strSystemId)
                        {
                            // Every external entity resolves to empty input, so parsing never
                            // fetches another resource.
                            return new InputSource(new StringReader(""));
                        }
                    });

                    Document objMBXML;
                    try
                    {
                        objMBXML = objBuilder.parse(objIn);
                    }
                    finally
                    {
                        objIn.close();
                        objHUC.disconnect();
                    }

                    /* get all release elements */
                    NodeList arrReleaseNodes = objMBXML.getElementsByTagName("release");

                    /* loop releases */
                    for (int i=0; i<arrReleaseNodes.getLength(); i++)
                    {
                        NodeList arrChildNodes = arrReleaseNodes.item(i).getChildNodes();

                        /* loop children... */
                        for (int j=0; j<arrChildNodes.getLength(); j++)
                        {
                            Node objNode = arrChildNodes.item(j);
                            if (objNode.getNodeName() != null)
                            {
                                Node objFirstChild = objNode.getFirstChild();
                                if (objFirstChild != null)
                                {
                                    /* process key-value pair */
                                    String strName = objNode.getNodeName();
                                    String strValue = objFirstChild.getNodeValue();
                                    if (strValue == null){ strValue = ""; }

                                    /* details */
                                    if (strName.equalsIgnoreCase("asin")){ strASIN = strValue; }
                                }
                            }
                        }
                    }
                }

                // The URL is the fixed prefix, then the ASIN, then the fixed size suffix; when no
                // ASIN is found, the result stays "".
                if (!"".equals(strASIN)){ strCoverArtURL = AMAZON_COVER_ART_URL_PREFIX+strASIN+AMAZON_COVER_ART_URL_POSTFIX; }
            }
            catch (Exception e)
            {
                // Any failure, whether network, parsing or a malformed URL, is logged, and the
                // method returns "".
                Log.e(TAG_NAME,"Error getting musicbrainz xml");
                StackTraceLogger.logExceptionStackTrace(e, TAG_NAME);
            }
        }

        return strCoverArtURL;
    }
}
