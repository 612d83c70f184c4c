/*
 * Turns an EPG programme list into schedule rows for a list view. getView recycles inflated rows
 * through a ViewHolder kept in each row's tag and formats each programme's start time. It also
 * asks the database for an alarm keyed by Programme.getUniqueID to decide whether the alarm icon
 * shows. When the feed or its programme list is null, getCount reports one row and getView draws a
 * single "no data" row with a refresh icon in place of the arrow.
 */
package com.daldedor.radioapp.epg;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldedor.radioapp.Alarm;
import com.daldedor.radioapp.DbAdapter;
import com.daldedor.radioapp.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Adapter extends BaseAdapter {
	public Activity objContext;
	
	private Feed objEPGFeed;
	
	private DbAdapter objDB;
	
	/**
	 * Reused for every row; "h:mm a" turns 14:05 into "2:05" plus the locale's PM marker.
	 */
	private SimpleDateFormat objStartTimeDateFormat;
	
	public Adapter(Activity objContext, Feed objEPGFeed, DbAdapter objDB) {
		this.objContext = objContext;
		this.objEPGFeed = objEPGFeed;
		this.objDB = objDB;
		objStartTimeDateFormat = new SimpleDateFormat("h:mm a");
	}
	
	/**
	 * An empty list gives zero rows, so the single placeholder row appears only for a null feed or
	 * null list.
	 */
	public int getCount() {
		return objEPGFeed != null && objEPGFeed.arrProgrammes != null ? objEPGFeed.arrProgrammes.size() : 1;
	}

	/**
	 * Returns null for the placeholder row.
	 */
	public Programme getItem(int intPosition) {
		return objEPGFeed != null && objEPGFeed.arrProgrammes != null ? objEPGFeed.arrProgrammes.get(intPosition) : null;
	}

	/**
	 * Every row reports id 0, so ids cannot tell rows apart.
	 */
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Holds the row's child views so that a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		public TextView objTime;
		public TextView objTitle;
		public TextView objDescription;
		public ImageView objArrow;
		public ImageView objAlarm;
	}

	public View getView(int intPosition, View objConvertView, ViewGroup objParent) {
		ViewHolder objHolder;
		
		RelativeLayout objRowView;

		if(objConvertView == null) {
			LayoutInflater objInflator = objContext.getLayoutInflater();
			// With no parent given, inflate returns the inflated RelativeLayout itself, which
			// becomes the row.
			objRowView = (RelativeLayout)objInflator.inflate(R.layout.schedule_row, null, true);

			objHolder = new ViewHolder();
			objHolder.objTime = (TextView)objRowView.findViewById(R.id.scheduleRowTime);
			objHolder.objTitle = (TextView)objRowView.findViewById(R.id.scheduleRowTitle);
			objHolder.objDescription = (TextView)objRowView.findViewById(R.id.scheduleRowDescription);
			objHolder.objArrow = (ImageView)objRowView.findViewById(R.id.scheduleRowArrow);
			objHolder.objAlarm = (ImageView)objRowView.findViewById(R.id.scheduleRowAlarm);
			objRowView.setTag(objHolder);
		}
		else {
			objRowView = (RelativeLayout)objConvertView;
			objHolder = (ViewHolder)objRowView.getTag();
		}

		if (objEPGFeed != null && objEPGFeed.arrProgrammes != null && objEPGFeed.arrProgrammes.size() > 0) {
			Programme objProgramme = objEPGFeed.arrProgrammes.get(intPosition);
	
			// A programme whose start could not be read shows no time, and can have no alarm
			objHolder.objTime.setText(objProgramme.dtStart != null ? objStartTimeDateFormat.format(objProgramme.dtStart) : "");
			objHolder.objTitle.setText(objProgramme.strName);
			objHolder.objDescription.setText(objProgramme.strShortDescription);
			
			Alarm objAlarm = objProgramme.dtStart != null ? objDB.getAlarm(objProgramme.getUniqueID()) : null;
			
			// The alarm icon appears only for an enabled alarm whose programme starts after the
			// current moment.
			if (objAlarm != null && objAlarm.blnEnabled && objProgramme.dtStart.after(new Date())) {
				objHolder.objAlarm.setVisibility(View.VISIBLE);
			}
			else {
				objHolder.objAlarm.setVisibility(View.GONE);
			}
			
			// Programmes that have already started, or whose start is unknown, get no arrow.
			objHolder.objArrow.setVisibility((objProgramme.dtStart == null || objProgramme.dtStart.before(new Date())) ? View.GONE : View.VISIBLE);
		}
		else {
			objHolder.objTime.setText("");
			objHolder.objTitle.setText(R.string.schedule_no_data_title);
			objHolder.objTitle.setPadding(4, 4, 4, 4);
			objHolder.objDescription.setText(R.string.schedule_no_data_description);
			objHolder.objAlarm.setVisibility(View.GONE);

			// The placeholder reuses the arrow view to show the refresh icon.
			objHolder.objArrow.setImageResource(R.drawable.refresh);
			objHolder.objArrow.setPadding(4, 4, 4, 4);
		}

		return objRowView;
	}

}
