/*
 * Downloads an RSS or Atom document, parses it with DOM, and stores the channel's metadata plus a
 * fresh list of Item objects. update drives the work. It picks the single channel or feed element,
 * reports the child count and then per-child progress to registered listeners, and hands each item
 * or entry element to handleItem or handleEntry; YouTube media groups add a player link and a
 * downloaded thumbnail. requiresUpdate uses the time of the last update to throttle refetching.
 * The whole state, items included, can cross process boundaries as a Parcelable.
 */
package com.daldedor.radioapp.rss;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.daldedor.lib.Log;
import com.daldedor.lib.StackTraceLogger;
import com.daldedor.lib.XMLFunctions;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Feed implements Parcelable
{
    public static final String TAG_NAME = "com.daldedor.radioapp.rss";

    public String strTitle;
    public String strDescription;
    public String strLink;
    public String strLanguage;
    public String strPubDate;
    public String strCopyright;
    public String strGenerator;
    public String strImage;
    /**
     * Parsed from the channel's ttl element but not read anywhere in this class.
     */
    public int intTTL;
    /**
     * Set at the end of each update that completes without an exception, and consulted by
     * requiresUpdate.
     */
    public Date dtLastUpdated;

    /**
     * Listeners are only ever added, never removed, and each one is called on the thread that runs
     * update.
     */
    ArrayList<FeedUpdateTotalItemsToProcessChangedListener> arrFeedUpdateTotalItemsToProcessChangedListeners = new ArrayList<FeedUpdateTotalItemsToProcessChangedListener>();
    ArrayList<FeedUpdateProgressChangedListener> arrFeedUpdateProgressListeners = new ArrayList<FeedUpdateProgressChangedListener>();
    
    /**
     * Stays null until update finds exactly one channel or feed element; handleItem and
     * handleEntry add to it, so they rely on it being created first.
     */
    public ArrayList<Item> arrItems;
    public String strURL;

    public Feed(Parcel objParcel)
    {
    	readFromParcel(objParcel);
    }
    
    public Feed(String strRSSURL)
    {
    	strURL = strRSSURL;
    }

    /**
     * Despite the "set" name, each call appends another listener rather than replacing the
     * existing one.
     */
    public void setOnFeedUpdateTotalItemsToProcessChangedListener(FeedUpdateTotalItemsToProcessChangedListener objListener)
    {
    	arrFeedUpdateTotalItemsToProcessChangedListeners.add(objListener);
    }
    
    public void setOnFeedUpdateProgressChangedListener(FeedUpdateProgressChangedListener objListener)
    {
    	arrFeedUpdateProgressListeners.add(objListener);
    }
    
    public boolean requiresUpdate()
    {
    	// 10 * 60 * 1000 = 600000 ms. A feed updated 9 minutes ago is not due; one updated 11
    	// minutes ago, or never, is.
    	long intMillisecondsIn10Minutes = 10 * 60 * 1000;
    	Date dtNow = new Date();
    	
    	return dtLastUpdated == null || ((dtNow.getTime() - dtLastUpdated.getTime()) > intMillisecondsIn10Minutes);
    }
    
    public void update()
    {
        Document objRSSXML;

        try
        {
        	if(Pattern.compile("(?imx)gdata.youtube.com/feeds/api/").matcher(strURL).find() && !Pattern.compile("(?imx)gdata.youtube.com/feeds/api/.*?max-results=").matcher(strURL).find())
        	{
        		strURL += (strURL.contains("?") ? "&" : "?") + "max-results=10";
        	}
        	
        	HttpURLConnection objHUC = (HttpURLConnection) (new URL(strURL)).openConnection();
			// Waits at most 5 s to connect and 10 s between reads; a timeout throws and is handled
			// by the outer catch.
			objHUC.setConnectTimeout(5000);
			objHUC.setReadTimeout(10000);
			objHUC.connect();
			
			InputStream objIn = objHUC.getInputStream();
			
			DocumentBuilderFactory objBuilderFactory = DocumentBuilderFactory.newInstance();
			// Entity references are left unexpanded while parsing, and external entities and DTDs
			// are never fetched.
			objBuilderFactory.setExpandEntityReferences(false);

            DocumentBuilder objBuilder = objBuilderFactory.newDocumentBuilder();
            objBuilder.setEntityResolver(XMLFunctions.NO_EXTERNAL_ENTITIES);
            // The finally block closes the stream and drops the connection even when parsing
            // throws.
            try
            {
                objRSSXML = objBuilder.parse(objIn);
            }
            finally
            {
                objIn.close();
                objHUC.disconnect();
            }

            NodeList arrChannelNodes = objRSSXML.getElementsByTagName("channel");
            
            if(arrChannelNodes.getLength() == 0)
            {
            	// Atom feeds have a feed element instead of a channel element
            	
                arrChannelNodes = objRSSXML.getElementsByTagName("feed");
            }
            
            // When zero or several channel elements are found, nothing is parsed and arrItems
            // keeps its previous value, but dtLastUpdated is still set below.
            if(arrChannelNodes.getLength() == 1)   // If there is no channel node, we have failed in our mission!
            {
            	// A new list on each successful parse, so items from an earlier update are dropped
            	// rather than duplicated.
            	arrItems = new ArrayList<Item>();

                NodeList arrChildNodes = arrChannelNodes.item(0).getChildNodes();
                
                // This counts every child node, including whitespace text nodes, so the total can
                // be larger than the number of items.
                int intChildNodes = arrChildNodes.getLength();
                for(FeedUpdateTotalItemsToProcessChangedListener objListener: arrFeedUpdateTotalItemsToProcessChangedListeners)
                {
                	objListener.onFeedUpdateTotalItemsToProcessChanged(intChildNodes);
                }
                
                Iterator<FeedUpdateProgressChangedListener> objIterator = arrFeedUpdateProgressListeners.iterator();
                while(objIterator.hasNext())
                {
                	FeedUpdateProgressChangedListener objListener = objIterator.next();
                	// Progress is reset to 0 before the loop; inside the loop it then reports the
                	// child index j, so the last value reported is one less than the total.
                	objListener.onFeedUpdateProgressChanged(0);
                }
                
                for(int j = 0; j < intChildNodes; j++)
                {
                    Node objNode = arrChildNodes.item(j);

                    if(objNode.getNodeName() != null)
                    {
	                    String strName = objNode.getNodeName();

	                    String strValue = "";
	                    
	                    NodeList arrSubChildNodes = objNode.getChildNodes();
	                    
	                    // Only the direct children's values are joined. Nested elements are not
	                    // descended into (the image's URL is read from its url child below).
	                    for(int x = 0; x < arrSubChildNodes.getLength(); x++)
	                    {
	                    	strValue += arrSubChildNodes.item(x).getNodeValue();
	                    }
	                    
	                    if(strName.equalsIgnoreCase("title"))
	                    {
	                        strTitle = tidy(strValue);
	                    }
	                    else if(strName.equalsIgnoreCase("link"))
	                    {
	                        strLink = strValue;
	                    }
	                    else if(strName.equalsIgnoreCase("description"))
	                    {
	                        strDescription = tidy(strValue);
	                    }
	                    else if(strName.equalsIgnoreCase("language"))
	                    {
	                        strLanguage = strValue;
	                    }
	                    else if(strName.equalsIgnoreCase("pubDate"))
	                    {
	                        strPubDate = strValue;
	                    }
	                    else if(strName.equalsIgnoreCase("copyright"))
	                    {
	                        strCopyright = strValue;
	                    }
	                    else if(strName.equalsIgnoreCase("generator"))
	                    {
	                        strGenerator = strValue;
	                    }
	                    else if(strName.equalsIgnoreCase("ttl"))
	                    {
	                        // A ttl value that is not a number throws here, ending the whole
	                        // update in the catch below.
	                        intTTL = Integer.parseInt(strValue);
	                    }
	                    else if(strName.equalsIgnoreCase("item"))
	                    {
	                        handleItem(objNode);
	                    }
	                    else if(strName.equalsIgnoreCase("entry"))
	                    {
	                        handleEntry(objNode);
	                    }
	                    else if(strName.equalsIgnoreCase("image"))
	                    {
	                        for(int x = 0; x < arrSubChildNodes.getLength(); x++)
	                        {
	                            if(arrSubChildNodes.item(x).getNodeName().equalsIgnoreCase("url"))
	                            {
	                                // Only the url child of the image element is used, and if
	                                // there are several, the last one wins.
	                                strImage = arrSubChildNodes.item(x).getTextContent();
	                            }
	                        }
	                    }
                    }
                    
                    objIterator = arrFeedUpdateProgressListeners.iterator();
                    while(objIterator.hasNext())
                    {
                    	FeedUpdateProgressChangedListener objListener = objIterator.next();
                    	objListener.onFeedUpdateProgressChanged(j);
                    }
                }
            }
            
            // Not reached if anything above throws, so a failed update leaves dtLastUpdated and
            // requiresUpdate unchanged.
            dtLastUpdated = new Date();
        }
        catch(Exception err)
        {
            // Any network, parse or number-format failure is logged rather than thrown, so callers
            // cannot tell from the return that the update failed.
            Log.e(Feed.TAG_NAME, "Error updating RSS feed");
            
            StackTraceLogger.logExceptionStackTrace(err, Feed.TAG_NAME);
        }
    }

    /**
     * Builds one Item from an RSS item element and appends it to arrItems. Child elements are
     * matched by name without regard to case, and names it does not recognise are ignored.
     */
    private void handleItem(Node objItemNode)
    {
        Item objItem = new Item();

        NodeList arrChildNodes = objItemNode.getChildNodes();
        
        for(int i = 0; i < arrChildNodes.getLength(); i++)
        {
            Node objNode = arrChildNodes.item(i);

            if(objNode.getNodeName() != null)
            {
                String strName = objNode.getNodeName();
                
                String strValue = "";
                
                NodeList arrSubChildNodes = objNode.getChildNodes();
                
                for(int x = 0; x < arrSubChildNodes.getLength(); x++)
                {
                	strValue += arrSubChildNodes.item(x).getNodeValue();
                }
            
	            if(strName.equalsIgnoreCase("title"))
	            {
	                objItem.strTitle = tidy(strValue);
	            }
	            else if(strName.equalsIgnoreCase("link"))
	            {
	                objItem.strLink = strValue;
	            }
	            else if(strName.equalsIgnoreCase("guid"))
	            {
	                objItem.strGUID = strValue;
	            }
	            else if(strName.equalsIgnoreCase("description"))
	            {
	                objItem.strDescription = tidy(strValue);
	            }
	            else if(strName.equalsIgnoreCase("pubDate"))
	            {
	                objItem.strPubDate = strValue;
	            }
	            else if(strName.equalsIgnoreCase("author"))
	            {
	                objItem.strAuthor = strValue;
	            }
	            else if(strName.equalsIgnoreCase("category"))
	            {
	                objItem.strCategory = strValue;
	            }
	            else if(strName.equalsIgnoreCase("itunes:duration"))
	            {
	                objItem.strDuration = strValue;
	            }
	            else if(strName.equalsIgnoreCase("enclosure"))
	            {
	            	NamedNodeMap arrAttributes = objNode.getAttributes();
	            	
        			// Both link and enclosure write strLink, so whichever comes later in the item
        			// wins. An enclosure missing a url or length attribute throws, which aborts
        			// the whole update.
        			objItem.strLink = arrAttributes.getNamedItem("url").getNodeValue();
        			objItem.intSize = Integer.parseInt(arrAttributes.getNamedItem("length").getNodeValue());
	            }
            }
        }
        
        arrItems.add(objItem);
    }

    /**
     * Builds one Item from an Atom entry element, reading its title, id, content, publication time
     * and any YouTube media group, then appends it to arrItems.
     */
    private void handleEntry(Node objItemNode)
    {
        Item objItem = new Item();

        NodeList arrChildNodes = objItemNode.getChildNodes();
        
        for(int i = 0; i < arrChildNodes.getLength(); i++)
        {
            Node objNode = arrChildNodes.item(i);

            if(objNode.getNodeName() != null)
            {
                String strName = objNode.getNodeName();
                
                String strValue = "";
                
                NodeList arrSubChildNodes = objNode.getChildNodes();
                
                for(int x = 0; x < arrSubChildNodes.getLength(); x++)
                {
                	strValue += arrSubChildNodes.item(x).getNodeValue();
                }
            
	            if(strName.equalsIgnoreCase("title"))
	            {
	                objItem.strTitle = tidy(strValue);
	            }
	            else if(strName.equalsIgnoreCase("media:group"))   // YouTube media group holds the player link and thumbnails
	            {
	            	handleYoutubeMediaGroup(objNode, objItem);
	            }
	            else if(strName.equalsIgnoreCase("id"))
	            {
	                objItem.strGUID = strValue;
	            }
	            else if(strName.equalsIgnoreCase("content"))
	            {
	                objItem.strDescription = tidy(strValue);
	            }
	            else if(strName.equalsIgnoreCase("published"))
	            {
	                objItem.strPubDate = strValue;
	            }
            }
        }
        
        arrItems.add(objItem);
    }

    /**
     * Fills the item's link from the player element's url. The first 120-pixel-wide thumbnail is
     * also downloaded at once on the calling thread.
     */
    private void handleYoutubeMediaGroup(Node objItemNode, Item objItem)
    {
        NodeList arrChildNodes = objItemNode.getChildNodes();
        
        for(int i = 0; i < arrChildNodes.getLength(); i++)
        {
            Node objNode = arrChildNodes.item(i);

            if(objNode.getNodeName() != null)
            {
                String strName = objNode.getNodeName();
                
                if(strName.equalsIgnoreCase("media:player"))
                {
                    objItem.strLink = XMLFunctions.getAttributeValue(objNode, "url");
                }
            	else if(strName.equalsIgnoreCase("media:thumbnail"))
            	{
            		if(XMLFunctions.getAttributeValue(objNode, "width").equalsIgnoreCase("120")) // Only the first 120 pixel wide thumbnail is used
            		{
	            		// The null check keeps the first matching thumbnail, so later 120-wide
	            		// ones are skipped.
	            		if(objItem.strThumbnail == null)
	            		{
		            		objItem.strThumbnail = XMLFunctions.getAttributeValue(objNode, "url");
		            		
		                	// A failed download is ignored: strThumbnail stays set but
		                	// objThumbnailDrawable stays null, and the row then shows no image.
		                	try
		                	{
		                	    URL objImageURL = new URL(objItem.strThumbnail);
		                	    InputStream objThumbnailIn = (InputStream) objImageURL.getContent();
		                	    objItem.objThumbnailDrawable = Drawable.createFromStream(objThumbnailIn, "src");
		                	    objThumbnailIn.close();
		                	}
    	    				catch(Exception err)
    	    				{
    	    				}
	            		}
            		}
            	}
            }
        }
    }
    
    /**
     * Both plain and double-escaped apostrophes are replaced before HTML decoding. For example,
     * "It&amp;#39;s" becomes "It's" rather than "It&#39;s". A null input throws.
     */
    private static String tidy(String strToTidy)
    {
        // Html.fromHtml decodes entities and drops markup, and trim removes surrounding
        // whitespace.
        return Html.fromHtml(strToTidy.replaceAll("&amp;#39;", "'").replaceAll("&#39;", "'")).toString().trim();
    }
    
    public int describeContents()
    {
        return 0;
    }

    /**
     * The fields are written in a fixed order that readFromParcel must read in exactly the same
     * order; adding a field means changing both methods together.
     */
    public void writeToParcel(Parcel objDest, int intFlags)
    {
        objDest.writeString(strURL);
        
        objDest.writeString(strTitle);
        objDest.writeString(strDescription);
        objDest.writeString(strLink);
        objDest.writeString(strLanguage);
        objDest.writeString(strPubDate);
        objDest.writeString(strCopyright);
        objDest.writeString(strGenerator);
        objDest.writeString(strImage);
        objDest.writeInt(intTTL);
        
        if(arrItems != null)
        {
	        objDest.writeInt(arrItems.size());
	        
	        for(int i = 0; i < arrItems.size(); i++)
	        {
	        	objDest.writeParcelable(arrItems.get(i), intFlags);
	        }
        }
        else
        {
	        // -1 marks a null item list. On read it makes the loop run zero times, so the reader
	        // gets an empty list.
	        objDest.writeInt(-1);
        }

        // -1 stands in for a missing update time.
        objDest.writeLong(dtLastUpdated != null ? dtLastUpdated.getTime() : -1);
    }

    public void readFromParcel(Parcel objParcel)
    {
        strURL = objParcel.readString();

    	strTitle = objParcel.readString();
    	strDescription = objParcel.readString();
        strLink = objParcel.readString();
        strLanguage = objParcel.readString();
        strPubDate = objParcel.readString();
        strCopyright = objParcel.readString();
        strGenerator = objParcel.readString();
        strImage = objParcel.readString();
        intTTL = objParcel.readInt();

        int intItems = objParcel.readInt();
        
        arrItems = new ArrayList<Item>();
        
        for(int i = 0; i < intItems; i++)
        {
        	// Each item is read back through Item's CREATOR, using Item's class loader.
        	arrItems.add(objParcel.readParcelable(Item.class.getClassLoader()));
        }
        
        dtLastUpdated = new Date(objParcel.readLong());
    }

    public static final Parcelable.Creator<Feed> CREATOR = new Parcelable.Creator<Feed>() 
    {
        public Feed createFromParcel(Parcel objParcelIn) 
        {
            return new Feed(objParcelIn);
        }

        public Feed[] newArray(int intSize) 
        {
            return new Feed[intSize];
        }
    };
    
    /**
     * Called once per successful parse with the number of child nodes of the channel.
     */
    public interface FeedUpdateTotalItemsToProcessChangedListener
    {
    	void onFeedUpdateTotalItemsToProcessChanged(int intTotalItems);
    }

    /**
     * Called with 0, then with the index of each channel child as it is processed.
     */
    public interface FeedUpdateProgressChangedListener
    {
    	void onFeedUpdateProgressChanged(int intProgress);
    }
}
