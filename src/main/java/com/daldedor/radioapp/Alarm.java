/*
 * Holds one alarm's settings and schedules it with the system AlarmManager, broadcasting to
 * AlarmHandler when it fires. updateAlarm reads the fields, works out the fire time through
 * getCalendar or a given absolute date, and sets or cancels the pending broadcasts.
 * handleProgrammeAlarm toggles an alarm for a schedule programme, keeping the DbAdapter row and
 * the AlarmManager entry in step. getTimeAsString builds the user-facing summary, and the
 * Parcelable methods carry every field except the schedule itself between components.
 */
package com.daldedor.radioapp;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.daldedor.lib.Log;
import com.daldedor.lib.StringFunctions;
import com.daldedor.radioapp.epg.Programme;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * @name Alarm
 * @purpose Holds data for an alarm, and assists handling alarm functions
 */
public class Alarm implements Parcelable {

	// -- DATA ATTRIBUTES --
	public long intID;
	/**
	 * Either ALARM_ID, SLEEP_ID or a programme's unique ID; the label used in every summary string
	 * is chosen from this value.
	 */
	public String strName;
	public String strTitle;
	public String strDescription;
	public boolean blnEnabled;
	/**
	 * Hour of day from 0 to 23, as given to Calendar.HOUR_OF_DAY.
	 */
	public int intHour;
	public int intMinute;
	/**
	 * Set only for programme alarms; when present it overrides intHour and intMinute in
	 * getTimeAsString.
	 */
	public Date dtAbsolute;
	public boolean blnRepeats;
	public boolean blnMonday;
	public boolean blnTuesday;
	public boolean blnWednesday;
	public boolean blnThursday;
	public boolean blnFriday;
	public boolean blnSaturday;
	public boolean blnSunday;
	
	// -- CLASS ATTRIBUTES --
	public static final String ALARM_ID = "!alarm";
	/**
	 * ALARM_ID and SLEEP_ID are reserved values of strName that mark the user's alarm and sleep
	 * timer apart from programme alarms.
	 */
	public static final String SLEEP_ID = "!sleep";
	public static final String INTENT_ALARM_ID = "com.daldedor.radioapp.Alarm.alarm_id";
	public static final String INTENT_ALARM_5_MINUTE_WARNING = "com.daldedor.radioapp.Alarm.5_minute_warning";
	public static final int ALARM_REPEAT_TYPE_ONE_OFF = 0;
	public static final int ALARM_REPEAT_TYPE_REPEATS = 1;
	private static final String TAG_NAME = "Alarm";
	
	// -- CONSTRUCTOR METHODS --
	public Alarm() {
	}
	// Constructor to allow Parcelable instantiation
	public Alarm (Parcel objParcelIn) {
		readFromParcel(objParcelIn);
	}
	
	// -- OTHER METHODS --
	/**
	 * Return a Calendar with the time at which this alarm is next due to be fired
	 * @return
	 */
	public Calendar getCalendar() {
		// Builds today's date at intHour:intMinute:00; a time already passed moves to tomorrow,
		// e.g. at 07:30 an alarm for 07:00 gives 07:00 the next day.
		Calendar objCalendar = Calendar.getInstance();
		Calendar objNow = Calendar.getInstance();
		objCalendar.set(Calendar.HOUR_OF_DAY, intHour);
		objCalendar.set(Calendar.MINUTE, intMinute);
		objCalendar.set(Calendar.SECOND, 0);
		// Set alarm for next day if specified time is earlier than current time
		if (objCalendar.before(objNow)) objCalendar.add(Calendar.DAY_OF_WEEK, 1);
		return objCalendar;
	}
	
	/**
	 * Update an alarm or create a new alarm
	 * @param objAlarm - Alarm to configure
	 * @param objContext
	 * @param dtToFire - Absolute time to fire the alarm (assumes one-off)
	 * @return - A string describing the alarm
	 */
	@SuppressLint("SimpleDateFormat")
	public static String updateAlarm(Alarm objAlarm,Context objContext,Date dtToFire) {
		// Set up the alarm
		Intent objAlarmIntent = new Intent(objContext, AlarmHandler.class);
		objAlarmIntent.putExtra(Alarm.INTENT_ALARM_ID, objAlarm.intID);
		// The request code is the alarm ID cast to int, so each alarm owns one pending broadcast
		// and FLAG_CANCEL_CURRENT replaces any earlier one for the same ID.
		PendingIntent objSender = PendingIntent.getBroadcast(objContext, (int)objAlarm.intID, objAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager objAlarmManagerService = (AlarmManager)objContext.getSystemService(Context.ALARM_SERVICE);
		String strResult = "";
		if (objAlarm.blnEnabled) {
			Calendar objCalendar = Calendar.getInstance();
			// Without an absolute date the time comes from intHour and intMinute; with one, the
			// alarm is forced to one-off and remembers that date.
			if (dtToFire == null) {
				objCalendar = objAlarm.getCalendar();
			} else {
				objCalendar.setTime(dtToFire);
				objAlarm.blnRepeats = false;
				objAlarm.dtAbsolute = dtToFire;
				// Set alarm for notifying that the programme is about to start
				Intent objAlarmWarningIntent = new Intent(objContext, AlarmHandler.class);
				objAlarmWarningIntent.putExtra(Alarm.INTENT_ALARM_ID, objAlarm.intID);
				objAlarmWarningIntent.putExtra(Alarm.INTENT_ALARM_5_MINUTE_WARNING, true);
				// Offsetting the request code by 100000 keeps the warning broadcast apart from the
				// main one, which shares the same ID extra.
				PendingIntent objWarningPendingIntent = PendingIntent.getBroadcast(objContext, (int)objAlarm.intID + 100000, objAlarmWarningIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				Calendar objFiveMinuteWarningTime = Calendar.getInstance();
				objFiveMinuteWarningTime.setTime(dtToFire);
				// The warning fires five minutes before the given time, e.g. a programme starting
				// at 20:00 triggers a warning at 19:55.
				objFiveMinuteWarningTime.add(Calendar.MINUTE, -5);
				objAlarmManagerService.set(AlarmManager.RTC_WAKEUP, objFiveMinuteWarningTime.getTimeInMillis(), objWarningPendingIntent);		
			}
			// Set the alarm			
			String strName;
			// Any name other than the two reserved IDs is treated as a programme alarm.
			if (objAlarm.strName.equalsIgnoreCase(Alarm.ALARM_ID)) {
				strName = "Alarm";
			} else if (objAlarm.strName.equalsIgnoreCase(Alarm.SLEEP_ID)) {
				strName = "Sleep";
			} else {
				strName = "Schedule Alarm";
			}
			SimpleDateFormat objDFTime = new SimpleDateFormat("h:mma");
			if (objAlarm.blnRepeats) {
				// A repeating alarm with no day ticked schedules nothing and leaves the result
				// empty.
				if (objAlarm.blnMonday || objAlarm.blnTuesday || objAlarm.blnWednesday || objAlarm.blnThursday || objAlarm.blnFriday || objAlarm.blnSaturday || objAlarm.blnSunday) {
					// The system broadcast repeats every day from the computed time; the day flags
					// only decide whether it is set at all and are listed in the message.
					objAlarmManagerService.setRepeating(AlarmManager.RTC_WAKEUP, objCalendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, objSender);
					strResult = "Repeating " + strName + " set for " + objDFTime.format(objCalendar.getTime()) + " on ";
					String strDays = "";
					// Only the first day added has no leading separator, so Mon, Wed and Fri join
					// as "Mon, Wed, Fri" before replaceLast is applied.
					if (objAlarm.blnMonday) strDays += (strDays == "" ? "" : ", ") + "Mon";
					if (objAlarm.blnTuesday) strDays += (strDays == "" ? "" : ", ") + "Tues";
					if (objAlarm.blnWednesday) strDays += (strDays == "" ? "" : ", ") + "Wed";
					if (objAlarm.blnThursday) strDays += (strDays == "" ? "" : ", ") + "Thurs";
					if (objAlarm.blnFriday) strDays += (strDays == "" ? "" : ", ") + "Fri";
					if (objAlarm.blnSaturday) strDays += (strDays == "" ? "" : ", ") + "Sat";
					if (objAlarm.blnSunday) strDays += (strDays == "" ? "" : ", ") + "Sun";
					strDays = StringFunctions.replaceLast(strDays, ",", " and");
					strResult += strDays + ".";
				}
			} else {
				// A one-off alarm fires once at the computed time.
				objAlarmManagerService.set(AlarmManager.RTC_WAKEUP, objCalendar.getTimeInMillis(), objSender);
				strResult = "One-off " + strName + " set for " + objDFTime.format(objCalendar.getTime());
			}
		} else {
			// Cancel the alarm, and the five-minute warning that a programme alarm has
			objAlarmManagerService.cancel(objSender);
			// Cancelling matches on the same offset request code, so the five-minute warning for
			// that ID is also removed; a disabled alarm returns an empty string.
			objAlarmManagerService.cancel(PendingIntent.getBroadcast(objContext, (int)objAlarm.intID + 100000, new Intent(objContext, AlarmHandler.class), PendingIntent.FLAG_CANCEL_CURRENT));
		}
		return strResult;
		// TODO: Use Toast to tell the user that the alarm has been set
	}
	/**
	 * Scheduling without an absolute date, so the time comes from intHour and intMinute.
	 */
	public static String updateAlarm(Alarm objAlarm,Context objContext) {
		return updateAlarm(objAlarm, objContext, null);
	}
	
	/**
	 * Handle an alarm being set via a programme on the schedule screen
	 * @param objProgramme
	 * @param objDB
	 * @return
	 */
	public static boolean handleProgrammeAlarm(Context objContext, Programme objProgramme, DbAdapter objDB) {
		// Toggles the alarm: an existing alarm for the programme is removed, otherwise a new
		// one-off alarm at the programme's start is created.
		Log.d("Alarm", "handleProgrammeAlarm()");
		boolean blnAlarmSetForProgramme = false;
		// The programme's unique ID is the lookup key, the same value stored in strName when the
		// alarm is created.
		Alarm objAlarm = objDB.getAlarm(objProgramme.getUniqueID());
		if (objAlarm != null) {
			// Delete the alarm
			objAlarm.blnEnabled = false;
			// Disabling before scheduling makes updateAlarm cancel both the main and warning
			// broadcasts before the row is deleted.
			Alarm.updateAlarm(objAlarm, objContext);
			objDB.deleteAlarm(objAlarm);
		} else {
			// Create the alarm
			objAlarm = new Alarm();
			objAlarm.strName = objProgramme.getUniqueID();
			objAlarm.blnEnabled = true;
			objAlarm.blnRepeats = false;
			objAlarm.strTitle = objProgramme.strName;
			objAlarm.strDescription = objProgramme.strDescription;
			// Saved once before scheduling and again afterwards, so the stored row also holds the
			// one-off flag and the absolute date that updateAlarm sets.
			objDB.saveAlarm(objAlarm);
			Alarm.updateAlarm(objAlarm, objContext, objProgramme.dtStart);
			objDB.saveAlarm(objAlarm);
			blnAlarmSetForProgramme = true;
		}
		// True only when a new alarm was created; false means an existing one was removed.
		return blnAlarmSetForProgramme;
	}
	
	/**
	 * Return the time as a string
	 * @param objContext
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public String getTimeAsString(Context objContext) {
		String strResult;
		String strName;
		if (this.strName.equalsIgnoreCase(Alarm.ALARM_ID)) {
			strName = "Alarm";
		} else if (this.strName.equalsIgnoreCase(Alarm.SLEEP_ID)) {
			strName = "Sleep";
		} else {
			strName = "Schedule Alarm";
		}
		if (this.blnEnabled) {
			Calendar objCalendar = Calendar.getInstance();
			objCalendar.set(Calendar.HOUR_OF_DAY, this.intHour);
			objCalendar.set(Calendar.MINUTE, this.intMinute);
			objCalendar.set(Calendar.SECOND, 0);
			// An alarm set for a programme fires at the programme's own start
			if (this.dtAbsolute != null) {
				objCalendar.setTime(this.dtAbsolute);
			}
			SimpleDateFormat objDFTime = new SimpleDateFormat("h:mma");
			if (this.blnRepeats) {
				Resources objResources = objContext.getResources();
				// A repeating alarm with no days selected reports the alarm_not_set string rather
				// than a time.
				if (!this.blnMonday && !this.blnTuesday && !this.blnWednesday && !this.blnThursday && !this.blnFriday && !this.blnSaturday && !this.blnSunday) {
					strResult = objResources.getString(R.string.alarm_not_set);
				} else {
					strResult = "Repeating " + strName + " set for " + objDFTime.format(objCalendar.getTime()) + " on ";
					String strDays = "";
					// Day names come from string resources, unlike updateAlarm which uses fixed
					// English abbreviations.
					if (this.blnMonday) strDays += (strDays == "" ? "" : ", ") + objResources.getString(R.string.alarm_dialog_monday_medium);
					if (this.blnTuesday) strDays += (strDays == "" ? "" : ", ") + objResources.getString(R.string.alarm_dialog_tuesday_medium);
					if (this.blnWednesday) strDays += (strDays == "" ? "" : ", ") + objResources.getString(R.string.alarm_dialog_wednesday_medium);
					if (this.blnThursday) strDays += (strDays == "" ? "" : ", ") + objResources.getString(R.string.alarm_dialog_thursday_medium);
					if (this.blnFriday) strDays += (strDays == "" ? "" : ", ") + objResources.getString(R.string.alarm_dialog_friday_medium);
					if (this.blnSaturday) strDays += (strDays == "" ? "" : ", ") + objResources.getString(R.string.alarm_dialog_saturday_medium);
					if (this.blnSunday) strDays += (strDays == "" ? "" : ", ") + objResources.getString(R.string.alarm_dialog_sunday_medium);
					strDays = StringFunctions.replaceLast(strDays, ",", " and");
					strResult += strDays + ".";
				}
			} else {
				strResult = "One-off " + strName + " set for " + objDFTime.format(objCalendar.getTime());
			}
		} else {
			// Disabled alarms give "No Alarm set", "No Sleep set" or "No Schedule Alarm set".
			strResult = "No " + strName + " set";
		}
		return strResult;
	}
	
	/*
	 * Parcelable methods
	 */
	public int describeContents() {
		return 0;
	}
	// Write fields to parcel
	@Override
	public void writeToParcel(Parcel objDest, int intFlags) {
		// The write order here must match readFromParcel field for field.
		objDest.writeLong(intID);
		objDest.writeString(strName);
		objDest.writeString(strTitle);
		objDest.writeString(strDescription);
		objDest.writeInt(intHour);
		objDest.writeInt(intMinute);
		// The absolute date travels as epoch milliseconds and is rebuilt as a Date on read.
		objDest.writeLong(dtAbsolute.getTime());
		// All nine flags go as one array in a fixed order, which readFromParcel unpacks by index.
		boolean[] arrBooleanValues = {
			blnEnabled,
			blnRepeats,
			blnMonday,
			blnTuesday,
			blnWednesday,
			blnThursday,
			blnFriday,
			blnSaturday,
			blnSunday
		};
		objDest.writeBooleanArray(arrBooleanValues);
	}
	// Read fields from parcel
	private void readFromParcel(Parcel objParcelIn) {
		intID = objParcelIn.readLong();
		strName = objParcelIn.readString();
		strTitle = objParcelIn.readString();
		strDescription = objParcelIn.readString();
		intHour = objParcelIn.readInt();
		intMinute = objParcelIn.readInt();
		dtAbsolute = new Date(objParcelIn.readLong());
		// The array length must equal the nine flags written, in the same order as writeToParcel.
		boolean[] arrBooleanValues = new boolean[9];
		objParcelIn.readBooleanArray(arrBooleanValues);
		blnEnabled = arrBooleanValues[0];
		blnRepeats = arrBooleanValues[1];
		blnMonday = arrBooleanValues[2];
		blnTuesday = arrBooleanValues[3];
		blnWednesday = arrBooleanValues[4];
		blnThursday = arrBooleanValues[5];
		blnFriday = arrBooleanValues[6];
		blnSaturday = arrBooleanValues[7];
		blnSunday = arrBooleanValues[8];
	}
	// Create the object from the Parcelable data
	public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
		public Alarm createFromParcel(Parcel objParcelIn) {
			return new Alarm(objParcelIn);
		}
		public Alarm[] newArray(int intSize) {
			return new Alarm[intSize];
		}
	};
	
}
