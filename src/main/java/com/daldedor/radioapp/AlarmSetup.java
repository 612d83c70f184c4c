/*
 * Menu screen for the alarm, sleep and schedule entries of the station passed in the launch
 * intent. Rows are hidden according to the station's flags, and the alarm and sleep rows show the
 * stored time text or a not-set message. Clicking a row opens AlarmEdit with the matching type, or
 * the schedule list. Because populateView runs in onResume, returning from AlarmEdit shows the
 * saved values.
 */
package com.daldedor.radioapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AlarmSetup extends SlideInActivity {
	
	private static AlarmSetup objThis;
	/**
	 * Read once in setup from the "currentStation" parcelable; with no extras a default Station is
	 * used.
	 */
	Station objCurrentStation;
	
	public AlarmSetup() {
		objThis = this;
	}
	
	public static AlarmSetup getContext() {
		return objThis;
	}
		
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle objSavedInstanceState) {	
		super.onCreate(objSavedInstanceState);
		setContentView(R.layout.alarm_setup);    			        
		setup();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, opening and closing its own database adapter each time.
		populateView();		
	}
	
	private void setup() {
		
		Bundle objBundle = getIntent().getExtras();
		if (objBundle != null) {
			objCurrentStation = objBundle.getParcelable("currentStation");
		}
		else {
			objCurrentStation = new Station();
		}
		addListeners();
	}
	
	private void populateView() {
		
		DbAdapter objDbAdapter = new DbAdapter(this);
    	objDbAdapter.open();
		    	
    	// Only alarm/sleep if station has the option
    	if (objCurrentStation.blnAlarmWakeupSleepEnabled) {
	    	Alarm objAlarm = objDbAdapter.getAlarm("!alarm");
	    	TextView objAlarmDescription = (TextView) findViewById(R.id.alarmDetails);
	    	if (objAlarm != null) {	    		
	    		objAlarmDescription.setText(objAlarm.getTimeAsString(this));
	    	}
	    	else {	    		
	    		objAlarmDescription.setText(R.string.alarm_not_set);
	    	}
	    	
	    	Alarm objSleep = objDbAdapter.getAlarm("!sleep");
	    	TextView objSleepDescription = (TextView) findViewById(R.id.sleepDetails);
	    	if (objSleep != null) {
	    		objSleepDescription.setText(objSleep.getTimeAsString(this));
	    	}
	    	else {	    		
	    		objSleepDescription.setText(R.string.sleep_not_set);
	    	}
    	}
    	else {
    		// Remove the views if not enabled
    		findViewById(R.id.alarmRow).setVisibility(View.GONE);
    		findViewById(R.id.sleepRow).setVisibility(View.GONE);
    	}
    	
    	// Only schedule if station has an epg
    	if (objCurrentStation.strEPGURL == null) {
    		// Only a null EPG URL hides the schedule row.
    		findViewById(R.id.scheduleRow).setVisibility(View.GONE);
    	}
    	
    	objDbAdapter.close();		
	}
	
	private void addListeners() {
		ImageButton objBackButton = (ImageButton) findViewById(R.id.cmdHideAlarm);
		objBackButton.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View objView) {
				doFinish();
			}
		});
		
		View.OnClickListener objListener = new View.OnClickListener() {
			public void onClick(View objView) {				
				String strAlarmId;
				// Only the alarm and sleep rows get this listener, so the alarm row opens
				// AlarmEdit with "!alarm" and any other view, the sleep row, with "!sleep".
				if (objView.getId() == R.id.alarmEditIcon || objView.getId() == R.id.alarmRow)
				{
					strAlarmId = "!alarm";
				}
				else {
					strAlarmId = "!sleep";
				}				
				Intent objIntent = new Intent(AlarmSetup.getContext(), AlarmEdit.class);
				objIntent.putExtra(AlarmEdit.ALARM_TYPE, strAlarmId);
				startActivity(objIntent);
				overridePendingTransition(AlarmSetup.getContext(), R.anim.slide_left_in_no_fade, R.anim.slide_left_out_no_fade);
			}
		};
		
		RelativeLayout objAlarmRow = (RelativeLayout) findViewById(R.id.alarmRow);		
		objAlarmRow.setOnClickListener(objListener);
		RelativeLayout objSleepRow = (RelativeLayout) findViewById(R.id.sleepRow);		
		objSleepRow.setOnClickListener(objListener);
		
		RelativeLayout objScheduleRow = (RelativeLayout) findViewById(R.id.scheduleRow);
		objScheduleRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			
				Intent objIntent = new Intent(AlarmSetup.getContext(), ScheduleAlarmsList.class);
				startActivity(objIntent);
				overridePendingTransition(AlarmSetup.getContext(), R.anim.slide_left_in_no_fade, R.anim.slide_left_out_no_fade);
			}
		});
	}
	
}
