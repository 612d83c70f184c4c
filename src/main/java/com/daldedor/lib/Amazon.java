/*
 * Builds store search links for digital music that carry a tracking tag, and turns four fixed
 * template placeholders into HTML anchors around those links. Both URL builders start from the
 * same root and search path, add URL-encoded artist (and title) fields, then add the tag as given.
 * replaceTemplatePlaceholders builds both links and hands the four placeholder/anchor pairs to
 * TextUtils.replace.
 */
package com.daldedor.lib;

import android.text.TextUtils;

import java.net.URLEncoder;

public class Amazon {
	private final static String ROOT_URL = "http://www.amazon.co.uk/";
	private final static String PARAM_TAG = "tag";
	private final static String PARAM_TITLE = "field-title";
	private final static String PARAM_ARTIST = "field-author";
	
	private final static String MP3_ADVANCED_SEARCH_URL = "gp/search/?search-alias=digital-music";
	
	/**
	 * The search path already holds a query string, so every field is joined with &. Title and
	 * artist are URL-encoded, so "A B" becomes "A+B", but the tracking ID is appended unencoded.
	 */
	public static String generateMP3TrackSearchAffiliateLinkURL (String strTrackingID, String strTitle, String strArtist) {

		String strURL = ROOT_URL + MP3_ADVANCED_SEARCH_URL;
		
		strURL += "&" + PARAM_TITLE + "=" + URLEncoder.encode(strTitle);
		strURL += "&" + PARAM_ARTIST + "=" + URLEncoder.encode(strArtist);
		
		strURL += "&" + PARAM_TAG + "=" + strTrackingID;
		
		return strURL;
	}
	
	public static String generateMP3ArtistSearchAffiliateLinkURL (String strTrackingID, String strArtist) {
		String strURL = ROOT_URL + MP3_ADVANCED_SEARCH_URL;

		// Artist (spaces are encoded as +):
		strURL += "&" + PARAM_ARTIST + "=" + URLEncoder.encode(strArtist);

		strURL += "&" + PARAM_TAG + "=" + strTrackingID;

		return strURL;
	}
	
	/**
	 * Start and end markers are separate, so whatever text sits between a start/end pair becomes
	 * the link text. The track link also wraps that text in &quot; entities, while the artist link
	 * leaves it plain.
	 */
	public static CharSequence replaceTemplatePlaceholders(CharSequence strIn, String strTrackingID, String strTitle, String strArtist) {
		String[] arrSources = {
				"#amazon_mp3_track_search_affiliate_link_start#",
				"#amazon_mp3_track_search_affiliate_link_end#",
				"#amazon_mp3_artist_search_affiliate_link_start#",
				"#amazon_mp3_artist_search_affiliate_link_end#"
		};
		
		// strArtist must be non-null. Its double quotes become &quot; so they cannot end the title
		// attribute early.
		CharSequence[] arrDestinations = {
				"<a href=\"" + generateMP3TrackSearchAffiliateLinkURL(strTrackingID, strTitle, strArtist) + "\" title=\"Buy this track at Amazon\">&quot;",
				"&quot;</a>",
				"<a href=\"" + generateMP3ArtistSearchAffiliateLinkURL(strTrackingID, strArtist) + "\" title=\"View all tracks by " + strArtist.replace("\"", "&quot;") + " at Amazon\">",
				"</a>"
		};
		
		return TextUtils.replace(strIn, arrSources, arrDestinations);
	}
}
