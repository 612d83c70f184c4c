/*
 * Shows a list of favourite now-playing items as rows, each with the icon of the item's station,
 * the track title and the artist name. getCount follows the favourites list it was given, and
 * getView looks each item's station up in the stations list by ID. Rows are recycled through a
 * ViewHolder stored in each view's tag.
 */
package com.daldedor.radioapp.station.transmitter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldedor.radioapp.R;
import com.daldedor.radioapp.Station;

import java.util.ArrayList;

public class NowPlayingItemAdapter
    extends BaseAdapter
{
    private Activity objContext;
    /**
     * The adapter holds these lists by reference, so changes made to them elsewhere appear once
     * the view refreshes.
     */
    private ArrayList<NowPlayingItem> arrFavouriteNowPlayingItems;
    private ArrayList<Station> arrStations;


    /**
    * constructor
    */
    public NowPlayingItemAdapter(Activity objContextIn, ArrayList<NowPlayingItem> arrFavouriteNowPlayingItemsIn, ArrayList<Station> arrStationsIn)
    {
        super();
        objContext = objContextIn;
        arrFavouriteNowPlayingItems = arrFavouriteNowPlayingItemsIn;
        arrStations = arrStationsIn;
    }


    /**
    * getCount
    */
    public int getCount()
    {
        return arrFavouriteNowPlayingItems.size(); 
    }


    /**
    * getItem
    */
    public Object getItem(int position)
    { 
        return null;
    }


    /**
    * getItemId
    */
    public long getItemId(int position) 
    {
        return 0;
    }


    /**
    * getView
    */
    public View getView(int intPosition, View objConvertView, ViewGroup objParent) 
    {
        LinearLayout objRowView;
        ViewHolder objHolder;

        // reuse views
        if (objConvertView == null)
        {
          // inflate a new view and setup the view holder for future use
          LayoutInflater objInflator = objContext.getLayoutInflater();
          // Inflating without a parent means the layout's root layout parameters are not applied
          // from the list.
          objRowView = (LinearLayout)objInflator.inflate(R.layout.favourite_row, null, true);

          objHolder = new ViewHolder();
          objHolder.objStationIcon = (ImageView)objRowView.findViewById(R.id.favouriteRowImage);
          objHolder.objTitle = (TextView)objRowView.findViewById(R.id.favouriteRowTrackTitle);
          // The text colour is set only on a new row; recycled rows keep the colour they were
          // given.
          objHolder.objTitle.setTextColor(Color.WHITE);
          objHolder.objArtist = (TextView)objRowView.findViewById(R.id.favouriteRowTrackArtist);
          objHolder.objArtist.setTextColor(Color.WHITE);
          objHolder.objAction = (ImageView)objRowView.findViewById(R.id.favouriteRowAction);
          // The holder is stored in the tag so a recycled row can skip the findViewById lookups.
          objRowView.setTag(objHolder);
        }
        else
        {
          // get holder back... 
          objRowView = (LinearLayout)objConvertView;
          objHolder = (ViewHolder)objRowView.getTag();
        }

        /* setup view */
        NowPlayingItem objItem = arrFavouriteNowPlayingItems.get(intPosition);
        // The station is found by the item's station ID in the stations list, and its icon is
        // loaded into the row's image view.
        Station objItemStation = Station.getStationByID(arrStations, objItem.strStationID);
        objItemStation.setIconImage(objContext, objHolder.objStationIcon);
        objHolder.objTitle.setText(objItem.objTrack.strTitle);
        objHolder.objArtist.setText(objItem.objTrack.objArtist.strName);

        return objRowView;
    }

     
    /**
    * ViewHolder
    */
    static class ViewHolder 
    {
      /**
       * The action image is looked up for each new row, but getView never changes it.
       */
      public ImageView objStationIcon;
      public TextView objTitle;
      public TextView objArtist;
      public ImageView objAction;
    }
}
