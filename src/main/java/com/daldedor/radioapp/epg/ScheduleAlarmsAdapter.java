/*
 * Supplies list rows for scheduled alarms read through the database adapter, each showing the
 * alarm's day, time and title. The alarm list is loaded once in the constructor and reloaded by
 * update, which wraps the read in open and close before telling the list to redraw. getView
 * recycles row views through a ViewHolder kept in each view's tag, so the child views are looked
 * up only when a row is first inflated.
 */
package com.daldedor.radioapp.epg;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldedor.lib.StringFunctions;
import com.daldedor.radioapp.Alarm;
import com.daldedor.radioapp.DbAdapter;
import com.daldedor.radioapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ScheduleAlarmsAdapter extends BaseAdapter 
{
    public Activity objContext;
    private DbAdapter objDB;
    private ArrayList<Alarm> arrAlarms;
    private SimpleDateFormat objStartTimeDateFormat;
    private SimpleDateFormat objStartTimeTimeFormat;
    
    public ScheduleAlarmsAdapter(Activity localContext, DbAdapter objDbAdapter)
    {
    	objContext = localContext;
    	objDB = objDbAdapter;
    	
    	// Unlike update, this first fetch is not wrapped in open and close calls.
    	fetchAlarmsFromDatabase();
    	
        // The quoted "#," is literal text that serves as a placeholder: for Tuesday the 3rd this
        // formats as "Tuesday 3#,", and getView swaps the "#" for the day's ordinal text.
        objStartTimeDateFormat = new SimpleDateFormat("EEEE d'#,'");
        
        // Uses a 12-hour clock with an AM/PM marker, so 14:05 formats as "2:05 PM" in an English
        // locale.
        objStartTimeTimeFormat = new SimpleDateFormat("h:mm a");
    }
    
    private void fetchAlarmsFromDatabase()
    {
        arrAlarms = objDB.getScheduleAlarms();
    }
    
    public int getCount()
    {
        return arrAlarms.size();
    }

    public Object getItem(int intPosition)
    {
        return arrAlarms.get(intPosition);
    }

    public long getItemId(int position)
    {
        return 0;
    }

    static class ViewHolder
    {
    	public TextView objDate;
        public TextView objTime;
        public TextView objTitle;
    }
    
    /**
     * Call this after alarms change, because arrAlarms is replaced with a fresh list; without
     * notifyDataSetChanged the list would keep drawing rows built from the old list.
     */
    public void update()
    {
    	objDB.open();
    	fetchAlarmsFromDatabase();
    	objDB.close();
    	
    	notifyDataSetChanged();
    }
    
    public View getView(int intPosition, View objConvertView, ViewGroup objParent) 
    {
        RelativeLayout objRowView;
        ViewHolder objHolder;
    	
        // A null convertView means no row is available for reuse, so a new one is inflated and its
        // ViewHolder is stored in the tag for later reuse.
        if (objConvertView== null) 
        {
        	LayoutInflater objInflator = objContext.getLayoutInflater();
        	objRowView = (RelativeLayout) objInflator.inflate(R.layout.schedule_alarm_row, null, true);
        	
        	objHolder = new ViewHolder();
        	objHolder.objDate = (TextView) objRowView.findViewById(R.id.scheduleAlarmRowDate);
        	objHolder.objTime = (TextView) objRowView.findViewById(R.id.scheduleAlarmRowTime);
        	objHolder.objTitle = (TextView) objRowView.findViewById(R.id.scheduleAlarmRowTitle);
        	
        	objRowView.setTag(objHolder);
        } 
        else
        {
        	objRowView = (RelativeLayout) objConvertView;
        	objHolder = (ViewHolder) objRowView.getTag();
        }
        
        Alarm objAlarm = arrAlarms.get(intPosition);
        
        String strDate = objStartTimeDateFormat.format(objAlarm.dtAbsolute);
        // getDate returns the day of the month, so the ordinal matches the number printed just
        // before the "#".
        strDate = strDate.replace("#", StringFunctions.getOrdinalForInt(objAlarm.dtAbsolute.getDate()));
        objHolder.objDate.setText(strDate);
        objHolder.objTime.setText(objStartTimeTimeFormat.format(objAlarm.dtAbsolute));
        objHolder.objTitle.setText(objAlarm.strTitle);
        
        // The row's view id carries the alarm's intID, narrowed to an int.
        objRowView.setId((int) objAlarm.intID);
        
        return objRowView;
    }
}
