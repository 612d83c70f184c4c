/*
 * Turns a Feed's items into list rows, each with a title, an optional thumbnail and a description
 * with duration and size details added. Rows are recycled through a ViewHolder stored in each
 * view's tag. The adapter reads the feed's item list directly on every call rather than keeping
 * its own copy, so once the list is redrawn it reflects whatever list the feed currently holds.
 */
package com.daldedor.radioapp.rss;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldedor.lib.StringFunctions;
import com.daldedor.radioapp.R;

public class Adapter extends BaseAdapter 
{
    private Activity objContext;
    private Feed objRSSFeed;
    
    public Adapter(Activity localContext, Feed xmlRSSFeed)
    {
		objContext = localContext;
		objRSSFeed = xmlRSSFeed;
    }
    
    public int getCount()
    {
    	// arrItems stays null until the feed has parsed a channel or been read from a parcel, so
    	// an empty list is reported instead of throwing.
    	if(objRSSFeed.arrItems != null)
    	{
    		return objRSSFeed.arrItems.size();
    	}
    	else
    	{
    		return 0;
    	}
    }

    public Item getItem(int intPosition)
    {
        // Unlike getCount, this does not check for a null item list, so it must only be called for
        // positions below getCount.
        return objRSSFeed.arrItems.get(intPosition);
    }

    public long getItemId(int intPosition)
    {
        return 0;
    }

    static class ViewHolder
    {
        public TextView objTitle;
        public TextView objDescription;
        public ImageView objImage;
    }

    public View getView(int intPosition, View objConvertView, ViewGroup objParent) 
    {
        LinearLayout objRowView;
        ViewHolder objHolder;
    	
        if (objConvertView== null) 
        {
        	LayoutInflater objInflator = objContext.getLayoutInflater();
        	objRowView = (LinearLayout) objInflator.inflate(R.layout.rss_row, null, true);
        	
        	objHolder = new ViewHolder();
        	objHolder.objTitle = (TextView) objRowView.findViewById(R.id.rssRowTitle);
        	// The text colour is set only when a row is inflated; recycled rows keep the colour
        	// they already have.
        	objHolder.objTitle.setTextColor(Color.WHITE);
        	objHolder.objDescription = (TextView) objRowView.findViewById(R.id.rssRowDescription);
        	objHolder.objDescription.setTextColor(Color.WHITE);
        	objHolder.objImage = (ImageView) objRowView.findViewById(R.id.rssRowImage);

        	objRowView.setTag(objHolder);
        } 
        else
        {
        	objRowView = (LinearLayout) objConvertView;
        	objHolder = (ViewHolder) objRowView.getTag();
        }
        
        Item objRSSItem = objRSSFeed.arrItems.get(intPosition);
        objHolder.objTitle.setText(objRSSItem.strTitle);
        
        if(objRSSItem.objThumbnailDrawable != null)
        {
        	objHolder.objImage.setImageDrawable(objRSSItem.objThumbnailDrawable);
        }
        else
        {
            // Clearing the image is needed because a recycled row would otherwise keep showing the
            // previous item's thumbnail.
            objHolder.objImage.setImageDrawable(null);
        }
        
        {
        	String strDescription = objRSSItem.strDescription;
        	// The first extra detail starts on a new line and a second one follows after ", ". For
        	// example, description "News", duration "30:00" and size 2048 give "News\nDuration:
        	// 30:00, Size: " followed by the humanReadableByteCount text.
        	boolean blnLineBreakAdded = false;
        	
        	if(objRSSItem.strDuration != null)
        	{
        		strDescription += blnLineBreakAdded ? ", " : "\n";
        		strDescription += "Duration: " + objRSSItem.strDuration;
        		blnLineBreakAdded = true;
        	}
        	
        	// A size of 0 is the default when no enclosure length was parsed, and in that case
        	// nothing is added.
        	if(objRSSItem.intSize > 0)
        	{
        		strDescription += blnLineBreakAdded ? ", " : "\n";
        		strDescription += "Size: " + StringFunctions.humanReadableByteCount(objRSSItem.intSize);
        	}
        	
        	objHolder.objDescription.setText(strDescription);
        }
        
        return objRowView;
    }
}
