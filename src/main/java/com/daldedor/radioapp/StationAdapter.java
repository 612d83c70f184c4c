/*
 * Binds a list of stations to list rows, each showing the station's icon and name. A row is
 * inflated from station_row only when there is no convertView to recycle. A ViewHolder stored in
 * the row's tag keeps its icon and name views, so recycled rows skip findViewById. getItem returns
 * null and getItemId returns 0 for every position, so callers must index the station list
 * themselves.
 */
package com.daldedor.radioapp;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class StationAdapter extends BaseAdapter {

	private Activity objContext;
	/**
	 * The constructor keeps the caller's list rather than a copy, so getCount and getView follow
	 * later changes to it.
	 */
	private ArrayList<Station> arrStations;

	
	// View holder for getView
	static class ViewHolder {
		public ImageView objStationIcon;
		public TextView objName;
	}	

	
	public StationAdapter(Activity objContext, ArrayList<Station> arrStations) {
		this.objContext = objContext;
		this.arrStations = arrStations;
	}
	
	
	@Override
	public int getCount() {
		return arrStations.size();
	}
	
	
	
	@Override
	public Object getItem(int intPosition) {
		return null;
	}



	@Override
	public long getItemId(int intPosition) {
		return 0;
	}



	@Override
	public View getView(int intPosition, View objConvertView, ViewGroup objParent) {
		LinearLayout objRowView;
		
		// Make sure we've got the basic layout 
		if (objConvertView == null) {

			// Create some base bits
			LayoutInflater objInflator = objContext.getLayoutInflater();
			// With a null root, attachToRoot has no effect, and the inflated LinearLayout itself
			// is returned.
			objRowView = (LinearLayout)objInflator.inflate(R.layout.station_row, null, true);
			
			// Store the view holder 
			ViewHolder objHolder = new ViewHolder();
			objHolder.objStationIcon = (ImageView)objRowView.findViewById(R.id.stationRowImage);
			objHolder.objName = (TextView)objRowView.findViewById(R.id.stationRowName);
			// The white text colour is set only when the row is created, and recycled rows keep
			// it.
			objHolder.objName.setTextColor(Color.WHITE);
			objRowView.setTag(objHolder);
			
		}
		else {

			// Retrieve the view holder
			objRowView = (LinearLayout)objConvertView;
		}
		
		// Populate the various bits and pieces
		ViewHolder objHolder = (ViewHolder)objRowView.getTag();
		// intPosition must lie within the station list, since get throws otherwise.
		Station objStation = arrStations.get(intPosition);
		objStation.setIconImage(objContext, objHolder.objStationIcon);
		objHolder.objName.setText(objStation.strName);

		// Return the populated row
		return objRowView;
	}	
	
}
