/*
 * Downloads the cover image of a now-playing item on a background thread and reports the outcome
 * to a Handler as a Bundle message. The "action" key holds "update" together with the decoded
 * Bitmap under "cover", or holds "clear" when no bitmap was delivered. The constants are the
 * shared keys that FetchCoverArtThreadCompleteHandler reads on the Handler's thread, which applies
 * the result to an ImageView. Start the thread with start() after construction; it keeps no state
 * beyond the two fields.
 */
package com.daldedor.radioapp.coverart;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.daldedor.lib.Log;
import com.daldedor.lib.StackTraceLogger;
import com.daldedor.radioapp.station.transmitter.NowPlayingItem;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class FetchCoverArtThread extends Thread
{
	/**
	 * Bundle keys and action values shared with the receiving handler, which switches on the
	 * action value.
	 */
	public static final String COVERART_ACTION = "action";
	public static final String COVERART_ACTION_UPDATE = "update";
	public static final String COVERART_ACTION_CLEAR = "clear";
	public static final String COVERART_COVER = "cover";
	private static final String TAG_NAME = "com.daldedor.radioapp.coverart.Fetch";
	
	/**
	 * Receiver of the single result message; its code runs on the thread whose Looper the handler
	 * was created on, not on this thread.
	 */
	Handler objHandler;
	NowPlayingItem objNowPlayingItem;

	public FetchCoverArtThread(Handler objHandlerIn, NowPlayingItem objNowPlayingItemIn)
	{
		this.objHandler = objHandlerIn;
		this.objNowPlayingItem = objNowPlayingItemIn;
	}
	
	@Override
	public void run()
	{
		// Becomes true only after an update message has been sent. A failed URL check, a download
		// or decode error, or non-image content all leave it false and end in a clear message.
		boolean blnCoverArtFound = false;
		
		// The outer catch covers failures outside the download, such as reading the URL from the
		// item, so they still fall through to the clear message below.
		try
		{
    		String strCoverArtURL = this.objNowPlayingItem.getCoverArtURL();
    		if (strCoverArtURL != "")
    		{
	    		// The inner catch logs malformed URLs and I/O errors and leaves the flag false
	    		// rather than ending the thread.
	    		try 
	    		{
					URL objCoverArtURL = new URL(strCoverArtURL);
	
					URLConnection objURLConnection = objCoverArtURL.openConnection();
					objURLConnection.setDoInput(true);
					objURLConnection.connect();
					InputStream objIn = objURLConnection.getInputStream();
					BufferedInputStream objBufferedIn = new BufferedInputStream(objIn);
					Bitmap objCover = BitmapFactory.decodeStream(objBufferedIn);
					objBufferedIn.close();
					objIn.close();
					
					// The message is bound to this handler, so sendMessage delivers it on the
					// handler's own thread, not on this background thread. Content that is no
					// image counts as no cover.
					if (objCover != null)
					{
						Message objMessage = this.objHandler.obtainMessage();
			    		Bundle objBundle = new Bundle();
						objBundle.putString(FetchCoverArtThread.COVERART_ACTION, FetchCoverArtThread.COVERART_ACTION_UPDATE);
						objBundle.putParcelable(FetchCoverArtThread.COVERART_COVER, objCover);
						objMessage.setData(objBundle);
						this.objHandler.sendMessage(objMessage);
						blnCoverArtFound = true;
					}
				} 
	    		catch (Exception e) 
	    		{
					Log.e(FetchCoverArtThread.TAG_NAME, "Error fetching cover art.");
					StackTraceLogger.logExceptionStackTrace(e, FetchCoverArtThread.TAG_NAME);
				}
    		}	    		    		
		}
		catch (Exception e) 
		{
			Log.e(FetchCoverArtThread.TAG_NAME, "Error updating cover art");
			StackTraceLogger.logExceptionStackTrace(e, FetchCoverArtThread.TAG_NAME);
		}
		
		// Sending clear on every unsuccessful path lets the view drop an earlier cover instead of
		// keeping it.
		if (blnCoverArtFound == false)
		{
			Message objMessage = this.objHandler.obtainMessage();
    		Bundle objBundle = new Bundle();
			objBundle.putString(FetchCoverArtThread.COVERART_ACTION, FetchCoverArtThread.COVERART_ACTION_CLEAR);
			objMessage.setData(objBundle);
			this.objHandler.sendMessage(objMessage);
		}
	}
}
