/*
 * Receives broadcasts for scheduled alarms and for device boot. On boot, each alarm returned by
 * the database is passed back to Alarm.updateAlarm to be registered again. Any other broadcast is
 * treated as an alarm firing: the alarm is looked up by its id extra, then either a five-minute
 * notification is posted, or the player service is told to stop (for "!sleep") or start (any other
 * name) when the alarm applies to today. One-off and disabled alarms are then disabled, passed to
 * updateAlarm and saved.
 */
package com.daldedor.radioapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daldedor.lib.Log;
import com.daldedor.lib.StackTraceLogger;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * This class handles all broadcasting alarms.
 */
public class AlarmHandler extends BroadcastReceiver {
	
	private static String TAG_NAME = "AlarmHandler";
	
	@Override
	public void onReceive(Context objContext, Intent objIntent) {		
		// The null check sends an intent with no action to handleAlarm; only ACTION_BOOT_COMPLETED
		// is treated as a reboot.
		if (objIntent.getAction() != null && objIntent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			handleReboot(objContext, objIntent);
		}
		else {		
			handleAlarm(objContext, objIntent);
		}
	}
	
	private void handleReboot(Context objContext, Intent objIntent) {
		Log.d(TAG_NAME, "Re-registering alarms after reboot...");
		
		DbAdapter objDbAdapter = new DbAdapter(objContext);
    	objDbAdapter.open();
    	
    	// On boot, each alarm returned is passed through updateAlarm again, a programme alarm at its
    	// own start (dtAbsolute). The result string is ignored here.
    	ArrayList<Alarm> arrAlarms = objDbAdapter.getAlarms(true);
    	for(int i=0;i<arrAlarms.size();i++) {
    		Alarm.updateAlarm(arrAlarms.get(i), objContext, arrAlarms.get(i).dtAbsolute);
    	}
		
		objDbAdapter.close();
	}
	
	/**
	 * Occurs when an alarm fires
	 * @param objContext
	 * @param objIntent
	 */
	private void handleAlarm(Context objContext, Intent objIntent) {
		
		Log.d(TAG_NAME, "handleAlarm()");		
		
		DbAdapter objDbAdapter = null;
		try {
			objDbAdapter = new DbAdapter(objContext);
	    	objDbAdapter.open();
			
			// Both values come from extras with fully qualified keys; a missing extras bundle, or
			// getAlarm returning null, throws on first use and ends in the catch below.
			Alarm objAlarm = objDbAdapter.getAlarm(objIntent.getExtras().getLong("com.daldedor.radioapp.Alarm.alarm_id"));
			boolean blnIsFiveMinuteWarning = objIntent.getExtras().getBoolean("com.daldedor.radioapp.Alarm.5_minute_warning");
			if (blnIsFiveMinuteWarning == true) {
				Log.d(TAG_NAME, "Five minute warning for alarm received");			
			}
			else {
				if (objAlarm.strName.equalsIgnoreCase("!alarm")) {
					Log.d(TAG_NAME, "Alarm Received");
				}
				else if (objAlarm.strName.equalsIgnoreCase("!sleep")) {
					Log.d(TAG_NAME, "Sleep Received");
				}
				else {
					Log.d(TAG_NAME, "Schedule Alarm Received [" + objAlarm.strName + "]");
				}
			}
					
			boolean blnUnsetAlarm = false;
			// A five-minute warning never sets blnUnsetAlarm, so a one-off alarm stays enabled
			// after its warning and is unset only when its main broadcast arrives.
			if (objAlarm.blnEnabled) {
				if (blnIsFiveMinuteWarning) {
					// If this is the five minute warning, show a notification
					ArrayList<Station> arrStations = Station.loadStations(objContext, false);
					// The current station's name titles the notification, and tapping it opens the
					// home activity.
					Station objCurrentStation = Station.getStationForPackage(objContext, arrStations);
					
					String strNotification = objAlarm.strTitle + " " + objContext.getResources().getString(R.string.alarm_will_be_starting_in_five_minutes);
					NotificationManager objNotificationManager = (NotificationManager) objContext.getSystemService(Context.NOTIFICATION_SERVICE);
					Notification objNotification = new Notification(R.drawable.notification_icon, strNotification, System.currentTimeMillis());
		
					Intent objStartIntent = new Intent(objContext.getApplicationContext(), UKRDRadioAppHome.class);
					PendingIntent objNotificationIntent = PendingIntent.getActivity(objContext, 0, objStartIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					objNotification.setLatestEventInfo(objContext.getApplicationContext(), objCurrentStation.strName, strNotification, objNotificationIntent);
					
					// A fixed notification id means a new warning replaces any earlier one still
					// shown.
					objNotificationManager.notify(R.id.notification, objNotification);
				}
				else {
					boolean blnActionAlarm = false;
					if (!objAlarm.blnRepeats) {
						// This is a one-off alarm, so always action it and then
						// set flag to unset
						blnActionAlarm = true;
						blnUnsetAlarm = true;
					}
					else {
						// Repeating schedule, check if should trigger at current
						// day of the week
						Calendar objToday = Calendar.getInstance();
						// Uses the device's current day; e.g. an alarm set only for Monday and
						// Friday that fires on a Wednesday does nothing and stays enabled.
						switch(objToday.get(Calendar.DAY_OF_WEEK)) {
						case Calendar.MONDAY:
							blnActionAlarm = objAlarm.blnMonday;
							break;
						case Calendar.TUESDAY:
							blnActionAlarm = objAlarm.blnTuesday;
							break;
						case Calendar.WEDNESDAY:
							blnActionAlarm = objAlarm.blnWednesday;
							break;
						case Calendar.THURSDAY:
							blnActionAlarm = objAlarm.blnThursday;
							break;
						case Calendar.FRIDAY:
							blnActionAlarm = objAlarm.blnFriday;
							break;
						case Calendar.SATURDAY:
							blnActionAlarm = objAlarm.blnSaturday;
							break;						
						case Calendar.SUNDAY:
							blnActionAlarm = objAlarm.blnSunday;
							break;
						}
					}
					if (blnActionAlarm) {
						Log.d(TAG_NAME, "Actioning alarm...");
						// Only "!sleep" stops playback; every other name, including schedule
						// alarms, starts playback.
						if (objAlarm.strName.equalsIgnoreCase("!sleep")) {
							Log.d(TAG_NAME, "...stop...");
							Intent objPlayerServiceIntent = new Intent(objContext, UKRDRadioPlayerService.class);
			                objPlayerServiceIntent.setAction("com.daldedor.radioapp.UKRDRadioPlayerService.Stop");
			                objContext.startService(objPlayerServiceIntent);
						}
						else {
							// Alarm, start
							Log.d(TAG_NAME, "...start...");
							ArrayList<Station> arrStations = Station.loadStations(objContext, false);
							Station objCurrentStation = Station.getStationForPackage(objContext, arrStations);
							// The transmitter stored for this station in the database is sent to
							// the service together with the station.
							int intTransmitterToListenTo = objDbAdapter.getStationTransmitter(objCurrentStation);
							Intent objPlayerServiceIntent = new Intent(objContext, UKRDRadioPlayerService.class);
			                objPlayerServiceIntent.setAction("com.daldedor.radioapp.UKRDRadioPlayerService.Start");
			                objPlayerServiceIntent.putExtra("com.daldedor.radioapp.UKRDRadioPlayerService.current_station", objCurrentStation);
			                objPlayerServiceIntent.putExtra("com.daldedor.radioapp.UKRDRadioPlayerService.current_transmitter", intTransmitterToListenTo);
			                objContext.startService(objPlayerServiceIntent);
						}
					}
				}
			}
			else {
				// Not enabled, just unset this alarm
				Log.d(TAG_NAME, "Alarm not enabled, flag to unset");
				blnUnsetAlarm = true;
			}
			
			if (blnUnsetAlarm) {
				// For a one off alarm or a not enabled alarm
				// disable it so it cant fire again
				Log.d(TAG_NAME, "Unsetting alarm");
				// Disabled first so updateAlarm sees the alarm as off, then saved so the stored
				// record matches.
				objAlarm.blnEnabled = false;
				Alarm.updateAlarm(objAlarm, objContext);
				objDbAdapter.saveAlarm(objAlarm);
			}
		}
		catch(Exception e) {
			// Any exception in the block is logged with its stack trace and not rethrown; the
			// finally closes the adapter only if it was created.
			Log.e(TAG_NAME, e.toString());
			StackTraceLogger.logExceptionStackTrace(e, TAG_NAME);
		}
		finally {
			if (objDbAdapter != null) objDbAdapter.close();
		}
		
		Log.d(TAG_NAME, "END handleAlarm()");
	}
	
}
