/*
 * Holds one day's EPG schedule fetched from an XML feed, and can be passed between components as a
 * Parcelable. update fills the date into the URL template, downloads and parses the document, then
 * walks the single schedule element. It sends scope nodes to handleScope and programme nodes to
 * handleProgramme, which uses handleLocation and handleMediaDescription to fill each Programme.
 * requiresUpdate reports true once dtLastUpdated, set by update after a pass without exceptions,
 * is missing or more than an hour old. getCurrentProgramme scans the parsed list for the programme
 * airing now.
 */
package com.daldedor.radioapp.epg;

import android.os.Parcel;
import android.os.Parcelable;

import com.daldedor.lib.Log;
import com.daldedor.lib.StackTraceLogger;
import com.daldedor.lib.XMLFunctions;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Feed implements Parcelable {

	public final static String TAG_NAME = "com.daldedor.radioapp.epg";
	
	/**
	 * Holds a template with #YYYY#, #MM# and #DD# placeholders until update runs; update then
	 * stores the substituted URL here.
	 */
	public String strURL;
	/**
	 * The day the schedule is for; update reads it to fill the URL placeholders.
	 */
	public Date dtDate;
	/**
	 * The start and stop of the schedule's scope as read from the feed, or null when a value could
	 * not be parsed.
	 */
	public Date dtFrom;
	public Date dtTo;
	public Date dtLastUpdated;
	/**
	 * Stays null until a fetch finds exactly one schedule element, and is replaced by a fresh list
	 * on each such fetch.
	 */
	public ArrayList<Programme> arrProgrammes;
	
	public Feed(String strURL, Date dtDate) {
		this.strURL = strURL;
		this.dtDate = dtDate;
	}
	
    public Feed(Parcel objFeedIn) {
    	readFromParcel(objFeedIn);
    }

    @Override
    public int describeContents() {
    	return 0;
    }

    @Override
    public void writeToParcel(Parcel objDest, int intFlags) {
    	// Write properties to the Parcel
    	long lngUnset = -1;
    	
    	objDest.writeString(strURL);
    	// A null date is written as -1; readFromParcel turns any value not above zero back into
    	// null, so a date at or before the epoch also comes back as null.
    	objDest.writeLong(dtDate != null ? dtDate.getTime() : lngUnset);
    	objDest.writeLong(dtFrom != null ? dtFrom.getTime() : lngUnset);
    	objDest.writeLong(dtTo != null ? dtTo.getTime() : lngUnset);
    	// -1 marks a null list and 0 an empty one, so the two stay distinct after a round trip.
    	objDest.writeInt(arrProgrammes != null ? arrProgrammes.size() : -1);
    	
    	if (arrProgrammes != null) {
	    	for (int i = 0; i < arrProgrammes.size(); i++) {
	    		objDest.writeParcelable(arrProgrammes.get(i), intFlags);
	    	}
    	}
    	
    	objDest.writeLong(dtLastUpdated != null ? dtLastUpdated.getTime() : lngUnset);
    }
    
    /**
     * Reads fields in exactly the order writeToParcel wrote them; a change to one must be mirrored
     * in the other.
     */
    private void readFromParcel(Parcel objParcelIn) {
    	// Read properties from the Parcel    	
    	strURL = objParcelIn.readString();
    	long intTempDate = objParcelIn.readLong();
    	if (intTempDate > 0) dtDate = new Date(intTempDate);
    	intTempDate = objParcelIn.readLong();
    	if (intTempDate > 0) dtFrom = new Date(intTempDate);
    	intTempDate = objParcelIn.readLong();
    	if (intTempDate > 0) dtTo = new Date(intTempDate);
    	    	
    	int intProgrammes = objParcelIn.readInt();
    	
    	if (intProgrammes > -1) {
    		arrProgrammes = new ArrayList<Programme>();
    		
        	for (int i = 0; i < intProgrammes; i++) {
        		// Each programme was written with writeParcelable, so it is read back through
        		// Programme's class loader and its CREATOR.
        		arrProgrammes.add(objParcelIn.readParcelable(Programme.class.getClassLoader()));
        	}
    	}
    	
    	intTempDate = objParcelIn.readLong();
    	if (intTempDate > 0) {
    		dtLastUpdated = new Date(intTempDate);
    	}
    }
    
    public static final Parcelable.Creator<Feed> CREATOR = new Parcelable.Creator<Feed>() {
        public Feed createFromParcel(Parcel objParcelIn) {
            return new Feed(objParcelIn);
        }

        public Feed[] newArray(int intSize) {
            return new Feed[intSize];
        }
    };
	
	public boolean requiresUpdate() {
		Date dtNow = new Date();
		// 3600000 ms is one hour: a last update 61 minutes ago gives true, 59 minutes ago gives
		// false, and a feed never updated gives true.
		return (dtLastUpdated == null || dtNow.getTime() - dtLastUpdated.getTime() > 3600000);
	}
	
	public void update() {
		try {
			// Insert the date into the EPG url
			Calendar objCalendar = Calendar.getInstance();
			objCalendar.setTime(dtDate);
			// Calendar.MONTH counts from zero, hence the +1: March (2) becomes "03", and day 5
			// becomes "05". The result replaces the template held in strURL.
			strURL = strURL.replace("#YYYY#", "" + objCalendar.get(Calendar.YEAR)).replace("#MM#", String.format("%02d", objCalendar.get(Calendar.MONTH) + 1)).replace("#DD#", String.format("%02d", objCalendar.get(Calendar.DAY_OF_MONTH)));
			
			// Open a connection to the feed URL
			URL objURL = new URL(strURL);
			HttpURLConnection objHUC = (HttpURLConnection)objURL.openConnection();
			// Waits at most 5 seconds to connect and 10 seconds per read; a timeout throws into
			// the catch below without touching dtLastUpdated.
			objHUC.setConnectTimeout(5000);
			objHUC.setReadTimeout(10000);
			objHUC.connect();

			InputStream objIn = objHUC.getInputStream();
			
			// Parse the XML into a DOM Document
			DocumentBuilderFactory objBuilderFactory = DocumentBuilderFactory.newInstance();
			// Entity references are not expanded into their replacement text, and external
			// entities and DTDs are never fetched.
			objBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder objBuilder = objBuilderFactory.newDocumentBuilder();
			objBuilder.setEntityResolver(XMLFunctions.NO_EXTERNAL_ENTITIES);
			org.w3c.dom.Document objRSSXML;
			// The finally closes the stream and disconnects even when parsing throws.
			try {
				objRSSXML = objBuilder.parse(objIn);
			} finally {
				objIn.close();
				objHUC.disconnect();
			}
			
			NodeList arrScheduleNodes = objRSSXML.getElementsByTagName("schedule");
			
			// With zero or several schedule elements the previous programme list is kept as it
			// was, yet dtLastUpdated is still set below.
			if (arrScheduleNodes.getLength() == 1) {
				arrProgrammes =  new ArrayList<Programme>();
				
				Node objScheduleNode = arrScheduleNodes.item(0);
										
				NodeList arrChildNodes = objScheduleNode.getChildNodes();
				
				int intChildNodes = arrChildNodes.getLength();
				
				for (int j = 0; j < intChildNodes; j++) {
					Node objNode = arrChildNodes.item(j);
					
					// The default factory is not namespace-aware, so node names keep any prefix;
					// whitespace text nodes are named "#text" and match neither branch.
					if (objNode.getNodeName() != null) {
						String strName = objNode.getNodeName();
						
						if (strName.equalsIgnoreCase("scope")) {
							handleScope(objNode);
						}
						else if (strName.equalsIgnoreCase("programme")) {
							handleProgramme(objNode);
						}
					}
				}
			}
			
			// Reached only when nothing above threw, so a failed fetch leaves the previous update
			// time in place.
			dtLastUpdated = new Date();
		}
		catch (Exception e) {			
			Log.e(TAG_NAME, "Error updating EPG feed");
			
			StackTraceLogger.logExceptionStackTrace(e, TAG_NAME);
		}
	}

	private void handleScope(Node objScopeNode) {
		// Each call overwrites both bounds; a value that fails to parse becomes null.
		dtFrom = convertStringToDate(XMLFunctions.getAttributeValue(objScopeNode, "startTime"));
		dtTo = convertStringToDate(XMLFunctions.getAttributeValue(objScopeNode, "stopTime"));
	}
	
	private Date convertStringToDate(String strIn) {
		// The pattern has no zone, so the text is read in the device's default time zone, and
		// parse stops after the seconds, leaving any trailing text such as an offset unread.
		SimpleDateFormat objFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Date date;

		try {
			date = objFormat.parse(strIn);
		} catch (ParseException e) {
			Log.e(TAG_NAME, "Unable to convert string to date: " + strIn);
			// A ParseException yields null, which callers store as an unknown date.
			date = null;
		}

		return date;
	}
	
	private void handleProgramme(Node objProgrammeNode) {
		Programme objProgramme = new Programme();
		// Starting from an empty name lets the length test below pick the longest of the short,
		// medium and long names.
		objProgramme.strName = "";
		objProgramme.strID = XMLFunctions.getAttributeValue(objProgrammeNode, "id");
		objProgramme.strShortID = XMLFunctions.getAttributeValue(objProgrammeNode, "shortId");
		
		NodeList arrChildNodes = objProgrammeNode.getChildNodes();
				
		for (int i = 0; i < arrChildNodes.getLength(); i++) {
			Node objNode = arrChildNodes.item(i);
			
			if (objNode.getNodeName() != null) {
				String strName = objNode.getNodeName();
				String strValue = "";
				
				NodeList arrSubChildNodes = objNode.getChildNodes();
				
				for (int x = 0; x < arrSubChildNodes.getLength(); x++) {
					// Joins the node values of all direct children, so text split over several
					// text or CDATA nodes becomes one string.
					strValue += arrSubChildNodes.item(x).getNodeValue();
				}
				
				if (strName.equalsIgnoreCase("shortName") || strName.equalsIgnoreCase("epg:shortName") || strName.equalsIgnoreCase("mediumName") || strName.equalsIgnoreCase("epg:mediumName") || strName.equalsIgnoreCase("longName") || strName.equalsIgnoreCase("epg:longName")) {
					// Example: shortName "News" followed by longName "Evening News" leaves
					// "Evening News"; with equal lengths the earlier name stays.
					if (strValue.length() > objProgramme.strName.length()) {
						objProgramme.strName = strValue;
					}
					// strLongName is only ever taken from a longName element.
					if (strName.equalsIgnoreCase("longName") || strName.equalsIgnoreCase("epg:longName")) {
						objProgramme.strLongName = strValue;
					}
				}
				else if (strName.equalsIgnoreCase("location") || strName.equalsIgnoreCase("epg:location")) {
					handleLocation(objNode, objProgramme);
				}
				else if (strName.equalsIgnoreCase("emailAddress") || strName.equalsIgnoreCase("epg:emailAddress")) {
					objProgramme.strEmailAddress = strValue;
				}
				else if (strName.equalsIgnoreCase("textNumber") || strName.equalsIgnoreCase("epg:textNumber")) {
					objProgramme.strSMS = strValue;
				}
				else if (strName.equalsIgnoreCase("textPrefix") || strName.equalsIgnoreCase("epg:textPrefix")) {
					objProgramme.strSMSPrefix = strValue;
				}
				else if (strName.equalsIgnoreCase("mediaDescription") || strName.equalsIgnoreCase("epg:mediaDescription")) {
					handleMediaDescription(objNode, objProgramme);
				}
				else if (strName.equalsIgnoreCase("phoneNumber") || strName.equalsIgnoreCase("epg:phoneNumber")) {
					objProgramme.strPhone = strValue;
				}
			}
		}
		
		// Each programme element becomes one entry, in document order, even when none of its
		// children were recognised.
		arrProgrammes.add(objProgramme);
	}
	
	private void handleLocation(Node objLocationNode, Programme objProgramme) {
		NodeList arrChildNodes = objLocationNode.getChildNodes();
				
		for (int i = 0; i < arrChildNodes.getLength(); i++) {
			Node objNode = arrChildNodes.item(i);
			
			if (objNode.getNodeName() != null) {
				String strName = objNode.getNodeName();

				if (strName.equalsIgnoreCase("time") || strName.equalsIgnoreCase("epg:time")) {
					// If a location holds several time elements, the last one sets the start and
					// end.
					objProgramme.dtStart = convertStringToDate(XMLFunctions.getAttributeValue(objNode, "time"));
					
					String strDuration = XMLFunctions.getAttributeValue(objNode, "duration");
					
					if (strDuration != null) {
						try {
							// "PT1H30M" gives groups "1" and "30", so the end is the start plus 90
							// minutes; "PT45M" leaves the hour group null and adds 45 minutes.
							// Seconds are not read, so "PT30S" matches just "PT" and the end
							// equals the start. A value without "PT", such as "P1D", finds no
							// match and leaves dtEnd null.
							Pattern objRegexPattern = Pattern.compile("PT(([0-9]*)H)?(([0-9]*)M)?", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
							Matcher objRegexMatcher = objRegexPattern.matcher(strDuration);
							
							if (objRegexMatcher.find()) {
								Calendar dtEnd = Calendar.getInstance();
								dtEnd.setTime(objProgramme.dtStart);
								
								if (objRegexMatcher.group(2) != null) {
									dtEnd.add(Calendar.HOUR, Integer.parseInt(objRegexMatcher.group(2)));
								}
								
								if (objRegexMatcher.group(4) != null) {
									dtEnd.add(Calendar.MINUTE, Integer.parseInt(objRegexMatcher.group(4)));
								}
								
								objProgramme.dtEnd = dtEnd.getTime();
							}
						}
						catch(PatternSyntaxException e) {
							Log.e(TAG_NAME, "Error in programme duration regex");
							
							StackTraceLogger.logExceptionStackTrace(e, TAG_NAME);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Copies shortDescription into strShortDescription and longDescription into strDescription; a
	 * later duplicate element overwrites an earlier one.
	 */
	private void handleMediaDescription(Node objMediaDescriptionNode, Programme objProgramme) {
		NodeList arrChildNodes = objMediaDescriptionNode.getChildNodes();
				
		for (int i = 0; i < arrChildNodes.getLength(); i++) {
			Node objNode = arrChildNodes.item(i);
			
			if (objNode.getNodeName() != null) {
				String strName = objNode.getNodeName();
				String strValue = "";
				
				NodeList arrSubChildNodes = objNode.getChildNodes();
				
				for (int x = 0; x < arrSubChildNodes.getLength(); x++) {
					strValue += arrSubChildNodes.item(x).getNodeValue();
				}
				
				if (strName.equalsIgnoreCase("shortDescription") || strName.equalsIgnoreCase("epg:shortDescription")) {
					objProgramme.strShortDescription = strValue;
				}
				else if (strName.equalsIgnoreCase("longDescription") || strName.equalsIgnoreCase("epg:longDescription")) {
					objProgramme.strDescription = strValue;
				}
			}
		}
	}
	
	/**
	 * Returns the first programme in feed order that is airing now, or null when none is or there
	 * is no list.
	 */
	public Programme getCurrentProgramme() {
		if (arrProgrammes != null) {
			Date dtNow = new Date();
			
			for (Programme objProgramme : arrProgrammes) {
				// Both bounds are exclusive: a programme starting exactly now is not yet current. One
				// without a duration has no end and is never current.
				if (objProgramme.dtEnd != null && objProgramme.dtStart.before(dtNow) && objProgramme.dtEnd.after(dtNow)) {
					return objProgramme;
				}
			}
		}
		
		return null;
	}
	
}
