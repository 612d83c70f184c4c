/*
 * Covers the schedule panel on Home: seven day pages in a ViewFlipper with a dated header, moving
 * between days by dot and by swipe, programme alarms being set, listed, fired and deleted,
 * programmes with missing fields, and the schedule after Home is rebuilt from saved state.
 * showSchedule opens the panel and runs the Host until the day pages exist, since the schedule
 * loads off the main thread. day, programme and readField then read the programmes from each
 * page's adapter through its private objEPGFeed field.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.daldedor.radioapp.epg.Programme;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		Host.startStandIn();
	}

	/**
	 * JUnit makes a new instance of the class for each test, so each test gets its own Host and
	 * player service.
	 */
	private final Host objHost = new Host();

	private UKRDRadioAppHome showSchedule(UKRDRadioAppHome objHome) {
		objHome.findViewById(R.id.cmdShowSchedule).performClick();
		ViewFlipper objDays = (ViewFlipper) objHome.findViewById(R.id.scheduleViewFlipper);
		// Waits at most 40 runs of 500 ms, about 20 seconds, and returns even if no day has
		// loaded, leaving the failure to the caller's assertions.
		for (int intWait = 0; intWait < 40 && objDays.getChildCount() == 0; intWait++) {
			objHost.run(Duration.ofMillis(500));
		}
		return objHome;
	}

	private static ListView day(UKRDRadioAppHome objHome, int intDay) {
		// Child 0 is today and each later child is one day on, as headerShows assumes.
		return (ListView) ((ViewFlipper) objHome.findViewById(R.id.scheduleViewFlipper)).getChildAt(intDay);
	}

	private static String header(UKRDRadioAppHome objHome) {
		return ((TextView) ((TextSwitcher) objHome.findViewById(R.id.scheduleHeader)).getCurrentView()).getText().toString();
	}

	private static boolean headerShows(UKRDRadioAppHome objHome, int intDay) {
		Calendar objDate = Calendar.getInstance();
		// Today plus intDay days, formatted as the full weekday name and the day of the month in
		// the UK locale, matched anywhere in the header's current text.
		objDate.add(Calendar.DATE, intDay);
		return header(objHome).contains(new SimpleDateFormat("EEEE d", Locale.UK).format(objDate.getTime()));
	}

	private static Programme programme(ListView objDay, int intRow) {
		// Reads the row's Programme from the adapter's feed, not from the row view, so the check
		// does not depend on how rows are drawn.
		return ((com.daldedor.radioapp.epg.Feed) readField(objDay.getAdapter(), "objEPGFeed")).arrProgrammes.get(intRow);
	}

	private static Object readField(Object objFrom, String strName) {
		try {
			// getDeclaredField looks only at the object's own class, so a field declared in a
			// superclass is not found.
			java.lang.reflect.Field objField = objFrom.getClass().getDeclaredField(strName);
			objField.setAccessible(true);
			return objField.get(objFrom);
		} catch (ReflectiveOperationException e) {
			// Thrown as AssertionError so a missing field counts as a test failure.
			throw new AssertionError(e);
		}
	}

	@Test
	public void scheduleShowsEachDayByDotAndSwipe() {
		UKRDRadioAppHome objHome = showSchedule(HomeTest.startHome(objHost, false).get());
		ViewFlipper objDays = (ViewFlipper) objHome.findViewById(R.id.scheduleViewFlipper);
		assertEquals(7, objDays.getChildCount());
		assertEquals(0, objDays.getDisplayedChild());
		assertEquals(6, day(objHome, 0).getAdapter().getCount());
		// On these assertions the first day holds six programmes and starts with "Mix Overnight".
		assertEquals("Mix Overnight", programme(day(objHome, 0), 0).strName);
		assertTrue(header(objHome), headerShows(objHome, 0));

		((LinearLayout) objHome.findViewById(R.id.scheduleDayDotsLayout)).getChildAt(1).performClick();
		assertEquals(1, objDays.getDisplayedChild());
		assertTrue(header(objHome), headerShows(objHome, 1));

		long lngNow = android.os.SystemClock.uptimeMillis();
		// A leftward drag: down at x 300, through 200, up at 20 on the same row within 100 ms; the
		// flipper must move from day 1 to day 2.
		objDays.dispatchTouchEvent(android.view.MotionEvent.obtain(lngNow, lngNow, android.view.MotionEvent.ACTION_DOWN, 300, 200, 0));
		objDays.dispatchTouchEvent(android.view.MotionEvent.obtain(lngNow, lngNow + 50, android.view.MotionEvent.ACTION_MOVE, 200, 200, 0));
		objDays.dispatchTouchEvent(android.view.MotionEvent.obtain(lngNow, lngNow + 100, android.view.MotionEvent.ACTION_UP, 20, 200, 0));
		assertEquals(2, objDays.getDisplayedChild());
	}

	@Test
	public void programmeAlarmIsSetListedFiredAndDeleted() throws Exception {
		UKRDRadioAppHome objHome = showSchedule(HomeTest.startHome(objHost, false).get());
		((LinearLayout) objHome.findViewById(R.id.scheduleDayDotsLayout)).getChildAt(1).performClick();
		ListView objTomorrow = day(objHome, 1);
		// The row is made by the adapter itself and passed to performItemClick, so the alarm icon
		// is checked on the very view the click handler received.
		View objRow = objTomorrow.getAdapter().getView(3, null, objTomorrow);
		objTomorrow.performItemClick(objRow, 3, 0);
		Programme objProgramme = programme(objTomorrow, 3);
		assertEquals(View.VISIBLE, objRow.findViewById(R.id.scheduleRowAlarm).getVisibility());

		// A second tap removes the alarm and its warning; a third sets both again
		ShadowAlarmManager objAlarms = shadowOf((AlarmManager) objHome.getSystemService(Context.ALARM_SERVICE));
		// The first tap set the alarm and the second removes it, leaving no alarm scheduled with
		// AlarmManager.
		objTomorrow.performItemClick(objRow, 3, 0);
		assertEquals(0, objAlarms.getScheduledAlarms().size());
		objTomorrow.performItemClick(objRow, 3, 0);
		ShadowAlarmManager.ScheduledAlarm objStart = null;
		for (ShadowAlarmManager.ScheduledAlarm objAlarm : objAlarms.getScheduledAlarms()) {
			// Picks the alarm due exactly at the programme's start; the other of the two is its
			// warning.
			if (objAlarm.getTriggerAtMs() == objProgramme.dtStart.getTime()) objStart = objAlarm;
		}
		assertNotNull(objStart);
		assertEquals(2, objAlarms.getScheduledAlarms().size());

		// Listed among the programme alarms, and deleted from there
		ActivityController<ScheduleAlarmsList> objList = Robolectric.buildActivity(ScheduleAlarmsList.class).setup();
		ListView objAlarmList = (ListView) objList.get().findViewById(R.id.scheduleAlarmsListView);
		assertEquals(1, objAlarmList.getAdapter().getCount());
		assertEquals(objProgramme.strName, ((Alarm) objAlarmList.getAdapter().getItem(0)).strTitle);

		// When it fires, the player starts on the station
		Intent objFired = shadowOf(objStart.operation).getSavedIntent();
		new AlarmHandler().onReceive(objHome, objFired);
		objHost.run(Duration.ofSeconds(2));
		assertTrue(HomeTest.player(objHost).isPlaying());

		objAlarmList.performItemClick(objAlarmList.getAdapter().getView(0, null, objAlarmList), 0, 0);
		// Lets the dialog fragment's transaction commit; before this findFragmentByTag would
		// return null.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		DialogFragment objDelete = (DialogFragment) objList.get().getSupportFragmentManager().findFragmentByTag("delete_alarm_dialog");
		((AlertDialog) objDelete.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Deleting the only alarm leaves the list empty, so its "none found" view shows.
		assertEquals(View.VISIBLE, objList.get().findViewById(R.id.scheduleAlarmsNoneFound).getVisibility());
	}

	@Test
	public void programmesMissingAShortIdAnEndOrAStartStillWork() {
		UKRDRadioAppHome objHome = HomeTest.startHome(objHost, false).get();
		// The URL only names the feed; its programme list is replaced by hand below.
		com.daldedor.radioapp.epg.Feed objDay = new com.daldedor.radioapp.epg.Feed("http://127.0.0.1:18096/epg/mix96/today.xml", new Date());
		objDay.arrProgrammes = new ArrayList<Programme>();
		Programme objNoEnd = new Programme();
		objNoEnd.strID = "crid://mix96/late";
		// A new String("") is a separate object from the "" literal, so only an equals or length
		// check treats it as empty.
		objNoEnd.strShortID = new String("");
		objNoEnd.dtStart = new Date(System.currentTimeMillis() - 60000);
		objDay.arrProgrammes.add(objNoEnd);
		// A Programme with every field left at its default, shown as row 1 below.
		objDay.arrProgrammes.add(new Programme());
		// With no duration it is never on air; with an empty short id its alarm key takes the long id
		assertNull(objDay.getCurrentProgramme());
		assertTrue(objNoEnd.getUniqueID().endsWith("_crid://mix96/late"));
		// With no start its row shows no time
		View objRow = new com.daldedor.radioapp.epg.Adapter(objHome, objDay, new DbAdapter(objHome).open()).getView(1, null, null);
		assertEquals("", ((TextView) objRow.findViewById(R.id.scheduleRowTime)).getText().toString());
	}

	@Test
	public void scheduleIsStillThereWhenHomeIsRebuiltFromItsSavedState() {
		ActivityController<UKRDRadioAppHome> objController = HomeTest.startHome(objHost, false);
		showSchedule(objController.get());
		Bundle objSaved = new Bundle();
		// The same order Android uses when leaving: pause, save state, then stop.
		objController.pause().saveInstanceState(objSaved).stop();
		// The saved state goes through a parcel, as it does when Android rebuilds the activity
		Parcel objParcel = Parcel.obtain();
		objSaved.writeToParcel(objParcel, 0);
		// Rewinds the parcel so reading starts where writing began.
		objParcel.setDataPosition(0);
		Bundle objRestored = Bundle.CREATOR.createFromParcel(objParcel);
		// Lets the restored bundle find the app's own Parcelable classes when its values are
		// unpacked.
		objRestored.setClassLoader(UKRDRadioAppHome.class.getClassLoader());
		// A new activity built from the first one's intent and the restored bundle, as when
		// Android recreates Home.
		UKRDRadioAppHome objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, objController.getIntent()).setup(objRestored).get();
		objHost.run(Duration.ofSeconds(1));
		showSchedule(objHome);
		assertEquals(7, ((ViewFlipper) objHome.findViewById(R.id.scheduleViewFlipper)).getChildCount());
		assertEquals("Mix Overnight", programme(day(objHome, 0), 0).strName);
	}
}
