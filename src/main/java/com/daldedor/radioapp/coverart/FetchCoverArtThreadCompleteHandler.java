/*
 * Runs on the UI side as the receiver of FetchCoverArtThread results. Each message either shows
 * the delivered bitmap or resets the image to a blank drawable. It does nothing once the target
 * view has been collected, and any error while applying the image is logged and swallowed.
 */
package com.daldedor.radioapp.coverart;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.daldedor.lib.Log;
import com.daldedor.lib.StackTraceLogger;
import com.daldedor.radioapp.R;

import java.lang.ref.WeakReference;

public class FetchCoverArtThreadCompleteHandler extends Handler
{
	private static final String TAG_NAME = "com.daldedor.radioapp.coverart.FetchCompleteHandler";
	
    /**
     * Weak reference, so a message still queued after the dialog closes does not keep the view
     * reachable; get() then returns null and the message is ignored.
     */
    private WeakReference<ImageView> objCoverArtImageView;

    public FetchCoverArtThreadCompleteHandler(ImageView objDestinationImageView)
    {
        this.objCoverArtImageView = new WeakReference<ImageView>(objDestinationImageView);
    }

    @Override
    public void handleMessage(Message objMessage)
    {
        ImageView objImageView = objCoverArtImageView.get();
        if (objImageView != null)
        {
        	try
        	{
            	Bundle objBundle = objMessage.getData();
            	// The update branch reads the bitmap stored under the cover key. Clear messages
            	// and any other action fall to the blank drawable.
            	if (objBundle.getString(FetchCoverArtThread.COVERART_ACTION) == FetchCoverArtThread.COVERART_ACTION_UPDATE)
            	{
            		Bitmap objCover = objBundle.getParcelable(FetchCoverArtThread.COVERART_COVER);
                	objImageView.setImageBitmap(objCover);
            	}
            	else
            	{
            		objImageView.setImageResource(R.drawable.ubc_button_blank);
            	}        		
        	}
    		catch (Exception e)
    		{
    			Log.e(FetchCoverArtThreadCompleteHandler.TAG_NAME, "Error displaying cover art");
    			StackTraceLogger.logExceptionStackTrace(e, FetchCoverArtThreadCompleteHandler.TAG_NAME);
    		}        	
        }
    }
}
