/*
 * Drives the alarm screens as a user would, then checks what the shadow alarm manager holds and
 * what the player does when an alarm fires. save fills in AlarmEdit for half past seven on today's
 * weekday. nextHalfPastSeven works out the trigger time to expect. fire hands the scheduled
 * alarm's own intent to AlarmHandler and lets the host run. The boot test cancels every scheduled
 * alarm to act as a restart, then checks that both a clock alarm and a programme alarm are set
 * again.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.daldedor.radioapp.epg.Programme;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The wake-up alarm and the sleep timer, set in AlarmSetup and AlarmEdit and fired by
 * AlarmHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0 and Saturday (7) to
	 * index 6; the order must follow Calendar's.
	 */
	private static final int[] DAY_BUTTONS = {R.id.alarmSunday, R.id.alarmMonday, R.id.alarmTuesday, R.id.alarmWednesday, R.id.alarmThursday, R.id.alarmFriday, R.id.alarmSaturday};

	private final Host objHost = new Host();
	private final Context objContext = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager objAlarms = shadowOf((AlarmManager) objContext.getSystemService(Context.ALARM_SERVICE));

	/** Saves the alarm (or sleep) row in AlarmEdit, as opened from AlarmSetup, for today's weekday. */
	private ActivityController<AlarmSetup> save(int intRow, boolean blnRepeats) {
		Intent objOpen = new Intent(objContext, AlarmSetup.class);
		objOpen.putExtra("currentStation", Station.getStationForPackage(objContext, Station.loadStations(objContext, false)));
		ActivityController<AlarmSetup> objSetup = Robolectric.buildActivity(AlarmSetup.class, objOpen).setup();
		objSetup.get().findViewById(intRow).performClick();
		AlarmEdit objEdit = Robolectric.buildActivity(AlarmEdit.class, shadowOf(objSetup.get()).getNextStartedActivity()).setup().get();
		((CheckBox) objEdit.findViewById(R.id.alarmEnabled)).setChecked(true);
		((TimePicker) objEdit.findViewById(R.id.alarmTime)).setCurrentHour(7);
		((TimePicker) objEdit.findViewById(R.id.alarmTime)).setCurrentMinute(30);
		((Spinner) objEdit.findViewById(R.id.alarmRepeats)).setSelection(blnRepeats ? 1 : 0);
		objEdit.findViewById(DAY_BUTTONS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]).performClick();
		objEdit.findViewById(R.id.alarmDialogSave).performClick();
		// Pausing and resuming AlarmSetup acts as the return from AlarmEdit, so the details text
		// read afterwards reflects the save.
		objSetup.pause().resume();
		return objSetup;
	}

	private static long nextHalfPastSeven() {
		Calendar objAt = Calendar.getInstance();
		objAt.set(Calendar.HOUR_OF_DAY, 7);
		objAt.set(Calendar.MINUTE, 30);
		objAt.set(Calendar.SECOND, 0);
		// If half past seven has already passed today, the alarm is due tomorrow: at 08:00 the
		// expected time moves on one day, while at 06:00 it stays today. Whole seconds are
		// returned, so the milliseconds left over from getInstance do not affect the comparison.
		if (objAt.before(Calendar.getInstance())) objAt.add(Calendar.DATE, 1);
		return objAt.getTimeInMillis() / 1000;
	}

	private void fire(ShadowAlarmManager.ScheduledAlarm objAlarm) {
		// Delivers the exact intent saved in the alarm's PendingIntent, as the alarm manager
		// would, then runs the host for two seconds so the player service has time to start.
		new AlarmHandler().onReceive(objContext, shadowOf(objAlarm.operation).getSavedIntent());
		objHost.run(Duration.ofSeconds(2));
	}

	@Test
	public void wakeUpAlarmRepeatsDailyAtItsTimeAndStartsThePlayer() throws Exception {
		ActivityController<AlarmSetup> objSetup = save(R.id.alarmRow, true);
		ShadowAlarmManager.ScheduledAlarm objAlarm = objAlarms.getNextScheduledAlarm();
		assertEquals(nextHalfPastSeven(), objAlarm.getTriggerAtMs() / 1000);
		// A daily interval confirms that choosing the repeating option (spinner position 1) set up
		// a repeat.
		assertEquals(AlarmManager.INTERVAL_DAY, objAlarm.interval);
		assertTrue(((TextView) objSetup.get().findViewById(R.id.alarmDetails)).getText().toString().startsWith("Repeating Alarm set for 7:30AM on "));

		fire(objAlarm);
		assertTrue(HomeTest.player(objHost).isPlaying());
		// Exit while it fades in: the fade stops with the player
		new Messenger(objHost.objPlayer.get().onBind(null)).send(Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_EXIT));
		// The extra second lets the exit message be handled before the test ends.
		objHost.run(Duration.ofSeconds(1));
	}

	@Test
	public void sleepTimerStopsThePlayer() throws Exception {
		HomeTest.startHome(objHost, true);
		assertTrue(HomeTest.player(objHost).isPlaying());
		save(R.id.sleepRow, false);
		fire(objAlarms.getNextScheduledAlarm());
		assertFalse(HomeTest.player(objHost).isPlaying());
	}

	@Test
	public void bootSetsEachAlarmAgainAtItsOwnTime() {
		save(R.id.alarmRow, true);
		Programme objProgramme = new Programme();
		objProgramme.strID = "crid://mix96/drive";
		objProgramme.strShortID = "1005";
		objProgramme.strName = "Drivetime";
		// One day ahead in milliseconds (86400000), so the programme alarm is still in the future
		// both when it is set and after the restart.
		objProgramme.dtStart = new Date(System.currentTimeMillis() + 86400000);
		DbAdapter objDbAdapter = new DbAdapter(objContext).open();
		Alarm.handleProgrammeAlarm(objContext, objProgramme, objDbAdapter);
		// A reboot clears every alarm
		AlarmManager objAlarmManager = (AlarmManager) objContext.getSystemService(Context.ALARM_SERVICE);
		// Walks a copy of the list, because cancel changes the scheduled alarms while they are
		// being read.
		for (ShadowAlarmManager.ScheduledAlarm objAlarm : new ArrayList<ShadowAlarmManager.ScheduledAlarm>(objAlarms.getScheduledAlarms())) {
			objAlarmManager.cancel(objAlarm.operation);
		}

		new AlarmHandler().onReceive(objContext, new Intent(Intent.ACTION_BOOT_COMPLETED));
		List<Long> arrTimes = new ArrayList<Long>();
		for (ShadowAlarmManager.ScheduledAlarm objAlarm : objAlarms.getScheduledAlarms()) {
			arrTimes.add(objAlarm.getTriggerAtMs() / 1000);
		}
		// The list of times is the failure message, so a miss shows every time that was scheduled.
		assertTrue(arrTimes.toString(), arrTimes.contains(nextHalfPastSeven()));
		assertTrue(arrTimes.toString(), arrTimes.contains(objProgramme.dtStart.getTime() / 1000));
	}
}
