/*
 * Tests the Info and Settings screens reached from Home's settings panel. open shows the panel,
 * taps a button and returns the intent Home started, which each test then hands to
 * Robolectric.buildActivity, because Robolectric records started activities without launching
 * them. The transmitter test moves both activities through their lifecycles by hand in the order
 * Android would, so the player's stream is checked only after Home has received Settings' result
 * and resumed.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.daldedor.lib.facebook.FacebookConnector;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

/**
 * Info and Settings, opened from Home's settings panel.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Host objHost = new Host();

	private Intent open(UKRDRadioAppHome objHome, int intButton) {
		// The panel is shown first, because its buttons are tapped only after it opens.
		objHome.findViewById(R.id.cmdShowSettingsPanel).performClick();
		objHome.findViewById(intButton).performClick();
		// Returns null when Home started no activity.
		return shadowOf(objHome).getNextStartedActivity();
	}

	@Test
	public void infoShowsTheStationsText() {
		UKRDRadioAppHome objHome = HomeTest.startHome(objHost, false).get();
		Info objInfo = Robolectric.buildActivity(Info.class, open(objHome, R.id.cmdShowInfo)).setup().get();
		assertTrue(((TextView) objInfo.findViewById(R.id.txtInfoForStation)).getText().toString().startsWith("Mix 96 - the best mix of music"));
		assertTrue(((TextView) objInfo.findViewById(R.id.txtInfoCopyright)).getText().toString().contains("Version: 1.0"));
		objInfo.findViewById(R.id.cmdHideInfo).performClick();
		assertTrue(objInfo.isFinishing());
	}

	@Test
	public void chosenTransmitterIsPlayedAndQualityChoiceIsKept() throws Exception {
		ActivityController<UKRDRadioAppHome> objHomeController = HomeTest.startHome(objHost, true);
		UKRDRadioAppHome objHome = objHomeController.get();
		Intent objOpen = open(objHome, R.id.cmdShowSettings);
		// Settings covers Home, which Android pauses and stops (the pause unbinds the player)
		objHomeController.pause().stop();
		ActivityController<Settings> objController = Robolectric.buildActivity(Settings.class, objOpen).setup();
		objHost.run(Duration.ofMillis(500));
		Settings objSettings = objController.get();
		Spinner objTransmitters = (Spinner) objSettings.findViewById(R.id.ddlSettingsTransmitter);
		// Position 1 is the North transmitter.
		assertEquals("North", objTransmitters.getItemAtPosition(1));
		objTransmitters.setSelection(1);
		CheckBox objQuality = (CheckBox) objSettings.findViewById(R.id.chkSettingsAlwaysUseHighBitRate);
		objQuality.setChecked(true);
		// Pausing and resuming Settings must keep both choices.
		objController.pause().resume();
		objHost.run(Duration.ofMillis(500));
		assertTrue(objQuality.isChecked());
		assertEquals(1, objTransmitters.getSelectedItemPosition());
		objSettings.findViewById(R.id.cmdHideSettings).performClick();
		assertTrue(objSettings.isFinishing());

		// Back on Home: it restarts, gets Settings' result, then resumes
		objHomeController.restart();
		shadowOf(objHome).receiveResult(objOpen, shadowOf(objSettings).getResultCode(), shadowOf(objSettings).getResultIntent());
		objHomeController.resume();
		objHost.run(Duration.ofSeconds(2));
		// The player must have been switched to the North transmitter's stream URL chosen in
		// Settings.
		assertEquals(DataSource.toDataSource("http://127.0.0.1:18096/stream/mix96-north-128.mp3"), shadowOf(HomeTest.player(objHost)).getDataSource());
	}

	@Test
	public void facebookLineShowsTheSessionAndLogsOut() {
		UKRDRadioAppHome objHome = HomeTest.startHome(objHost, false).get();
		Intent objOpen = open(objHome, R.id.cmdShowSettings);
		// Logs in before Settings is built, so Settings finds a session when it first fills its
		// Facebook line.
		new FacebookConnector("123456789012345", objHome, objHome.getApplicationContext(), UKRDRadioAppHome.FACEBOOK_PERMISSIONS).login();
		Settings objSettings = Robolectric.buildActivity(Settings.class, objOpen).setup().get();
		TextView objFacebook = (TextView) objSettings.findViewById(R.id.txtSettingsFacebookInfo);
		assertEquals(objSettings.getString(R.string.settings_facebook_auth), objFacebook.getText().toString());
		objSettings.findViewById(R.id.cmdFacebookLougout).performClick();
		assertEquals(objSettings.getString(R.string.settings_facebook_no_auth), objFacebook.getText().toString());
		// A new connector made after the logout still finds no valid session, so the logout
		// cleared the stored session and not just the one Settings held.
		assertEquals(false, new FacebookConnector("123456789012345", objHome, objHome.getApplicationContext(), UKRDRadioAppHome.FACEBOOK_PERMISSIONS).getFacebook().isSessionValid());
	}
}
