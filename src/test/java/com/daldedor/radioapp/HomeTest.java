/*
 * Starts Home through startHome and works its buttons, menu and broadcasts, then reads the player
 * service's state. player reads the service's private objMediaPlayerLow field by reflection, so
 * these checks depend on that field name. Each test builds its own Host, so services and host time
 * do not carry over from one test to the next. Timing is driven by Host.run, and the durations are
 * the host time each step is given to settle.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.widget.ImageButton;

import com.daldedor.lib.FixedViewFlipper;
import android.widget.Spinner;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Also used by other test classes. Builds Home with every station from loadStations(true) and
	 * the force-start flag, then runs the host for two seconds so startup loading, and playback
	 * when forced, settle before the caller checks anything.
	 */
	static ActivityController<UKRDRadioAppHome> startHome(Host objHost, boolean blnForceStart) {
		Context objContext = RuntimeEnvironment.getApplication();
		ArrayList<Station> arrStations = Station.loadStations(objContext, true);
		Intent objIntent = new Intent(objContext, UKRDRadioAppHome.class);
		objIntent.putExtra("stations", arrStations);
		objIntent.putExtra(UKRDRadioAppHome.EXTRA_FORCE_START_PLAYING, blnForceStart);
		ActivityController<UKRDRadioAppHome> objController = Robolectric.buildActivity(UKRDRadioAppHome.class, objIntent).setup();
		objHost.run(Duration.ofSeconds(2));
		return objController;
	}

	static MediaPlayer player(Host objHost) throws Exception {
		java.lang.reflect.Field objField = UKRDRadioPlayerService.class.getDeclaredField("objMediaPlayerLow");
		objField.setAccessible(true);
		// Reads the field from the service the host currently holds, so it must be called after
		// that service exists.
		return (MediaPlayer) objField.get(objHost.objPlayer.get());
	}

	@Test
	public void stopStartButtonPlaysAndStopsTheStation() throws Exception {
		Host objHost = new Host();
		UKRDRadioAppHome objHome = startHome(objHost, false).get();
		ImageButton objButton = (ImageButton) objHome.findViewById(R.id.cmdPlayerStopStart);
		assertEquals(0xFF101020, ((ColorDrawable) objHome.findViewById(R.id.home).getBackground()).getColor());

		objButton.performClick();
		// Two seconds let the service prepare the stream and begin playing before isPlaying is
		// read.
		objHost.run(Duration.ofSeconds(2));
		MediaPlayer objMediaPlayer = player(objHost);
		assertTrue(objMediaPlayer.isPlaying());
		// The data source shows which transmitter's stream is played when no transmitter has been
		// chosen yet.
		assertEquals(DataSource.toDataSource("http://127.0.0.1:18096/stream/mix96-south-48.mp3"), shadowOf(objMediaPlayer).getDataSource());
		assertEquals(R.drawable.ubc_button_stop, shadowOf(objButton.getDrawable()).getCreatedFromResId());
		NotificationManager objNotifications = (NotificationManager) objHome.getSystemService(Context.NOTIFICATION_SERVICE);
		// Playing posts a notification under R.id.notification.
		assertNotNull(shadowOf(objNotifications).getNotification(R.id.notification));

		objButton.performClick();
		objHost.run(Duration.ofSeconds(1));
		assertEquals(R.drawable.ubc_button_play, shadowOf(objButton.getDrawable()).getCreatedFromResId());
		assertTrue(!objMediaPlayer.isPlaying());
	}

	@Test
	public void stopMediaButtonStopsThePlayer() throws Exception {
		Host objHost = new Host();
		UKRDRadioAppHome objHome = startHome(objHost, true).get();
		assertTrue(player(objHost).isPlaying());
		Intent objButton = new Intent(Intent.ACTION_MEDIA_BUTTON);
		objButton.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
		// Sent as a broadcast, so the stop reaches the service through the media-button receiver
		// rather than through Home.
		objHome.sendBroadcast(objButton);
		objHost.run(Duration.ofSeconds(1));
		assertFalse(player(objHost).isPlaying());
		ImageButton objStopStart = (ImageButton) objHome.findViewById(R.id.cmdPlayerStopStart);
		// The button turns back to play even though Home sent no stop itself, which shows Home
		// follows the service's state.
		assertEquals(R.drawable.ubc_button_play, shadowOf(objStopStart.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void transmitterIsAskedForOnceAndTheChoiceIsPlayed() throws Exception {
		Host objHost = new Host();
		UKRDRadioAppHome objHome = startHome(objHost, false).get();
		DialogFragment objDialog = (DialogFragment) objHome.getSupportFragmentManager().findFragmentByTag("fragment_transmitter_dialog");
		Spinner objTransmitters = (Spinner) objDialog.getView().findViewById(R.id.transmitterDialogTransmittersList);
		// Index 1 of the transmitter list is North; saving with it selected stores that index for
		// this station.
		assertEquals("North", objTransmitters.getItemAtPosition(1));
		objTransmitters.setSelection(1);
		objDialog.getView().findViewById(R.id.transmitterDialogSave).performClick();
		objHost.run(Duration.ofSeconds(1));

		objHome.findViewById(R.id.cmdPlayerStopStart).performClick();
		objHost.run(Duration.ofSeconds(2));
		assertEquals(DataSource.toDataSource("http://127.0.0.1:18096/stream/mix96-north-48.mp3"), shadowOf(player(objHost)).getDataSource());

		// A new Home for the same station plays the stored choice and does not ask again
		UKRDRadioAppHome objNextHome = startHome(objHost, false).get();
		assertNull(objNextHome.getSupportFragmentManager().findFragmentByTag("fragment_transmitter_dialog"));
		DbAdapter objDbAdapter = new DbAdapter(objNextHome).open();
		// The stored value is the list index, 1 for North, read back for the station of this
		// package.
		assertEquals(1, objDbAdapter.getStationTransmitter(Station.getStationForPackage(objNextHome, Station.loadStations(objNextHome, false))));
	}

	@Test
	public void exitStopsThePlayerAndClosesHome() throws Exception {
		// A player service that came and went before this one
		Robolectric.buildService(UKRDRadioPlayerService.class).create().destroy();
		Host objHost = new Host();
		UKRDRadioAppHome objHome = startHome(objHost, true).get();
		assertTrue(player(objHost).isPlaying());
		// A passing loss of audio focus pauses this service's player
		AudioManager objAudio = (AudioManager) objHome.getSystemService(Context.AUDIO_SERVICE);
		// The listener from the last focus request belongs to the service, so calling it directly
		// acts as the system taking focus away.
		AudioManager.OnAudioFocusChangeListener objFocus = shadowOf(objAudio).getLastAudioFocusRequest().listener;
		objFocus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(player(objHost).isPlaying());
		assertTrue(shadowOf(objHome).clickMenuItem(R.id.menuExit));
		objHost.run(Duration.ofSeconds(1));
		assertTrue(objHome.isFinishing());
		// isStoppedBySelf shows the service ended itself on exit rather than being stopped from
		// outside.
		assertTrue(shadowOf(objHost.objPlayer.get()).isStoppedBySelf());
		// Paused or not, the player lets go of the audio focus and the WiFi lock
		assertEquals(objFocus, shadowOf(objAudio).getLastAbandonedAudioFocusListener());
		// objWifiLock is private and read by reflection, so renaming that field breaks this test.
		java.lang.reflect.Field objField = UKRDRadioPlayerService.class.getDeclaredField("objWifiLock");
		objField.setAccessible(true);
		assertFalse(((WifiManager.WifiLock) objField.get(objHost.objPlayer.get())).isHeld());
	}

	@Test
	public void tabsSwitchPagesAndPanelsOpenAndClose() {
		UKRDRadioAppHome objHome = startHome(new Host(), false).get();
		FixedViewFlipper objPages = (FixedViewFlipper) objHome.findViewById(R.id.mainViewFlipperAboveButtons);
		int[] arrTabs = {R.id.cmdShowFavourites, R.id.cmdShowSchedule, R.id.cmdShowFeatures, R.id.cmdShowStations, R.id.cmdShowListen};
		// Expected flipper child for each tab, in arrTabs order: favourites 1, schedule 2,
		// features 3, stations 6, listen 0.
		int[] arrPages = {1, 2, 3, 6, 0};
		for (int intTab = 0; intTab < arrTabs.length; intTab++) {
			objHome.findViewById(arrTabs[intTab]).performClick();
			assertEquals(arrPages[intTab], objPages.getDisplayedChild());
		}
		// Each row holds a panel flipper and its show and hide buttons; showing puts child 1 up,
		// and hiding returns to child 0.
		int[][] arrPanels = {{R.id.settingsFlipper, R.id.cmdShowSettingsPanel, R.id.cmdHideSettingsPanel},
				{R.id.onAirFlipper, R.id.cmdShowContactPanel, R.id.cmdHideContactPanel},
				{R.id.playerFlipper, R.id.cmdShowMusicPanel, R.id.cmdHideMusicPanel}};
		for (int[] arrPanel : arrPanels) {
			FixedViewFlipper objPanel = (FixedViewFlipper) objHome.findViewById(arrPanel[0]);
			objHome.findViewById(arrPanel[1]).performClick();
			assertEquals(1, objPanel.getDisplayedChild());
			objHome.findViewById(arrPanel[2]).performClick();
			assertEquals(0, objPanel.getDisplayedChild());
		}
		// A panel closed over Features leaves Listen a tap away
		objHome.findViewById(R.id.cmdShowFeatures).performClick();
		objHome.findViewById(R.id.cmdShowMusicPanel).performClick();
		objHome.findViewById(R.id.cmdHideMusicPanel).performClick();
		objHome.findViewById(R.id.cmdShowListen).performClick();
		assertEquals(0, objPages.getDisplayedChild());
	}

	@Test
	public void lostConnectionLeavesTheScreenFreeAndStopsThePlayer() throws Exception {
		Host objHost = new Host();
		UKRDRadioAppHome objHome = startHome(objHost, true).get();
		assertTrue(player(objHost).isPlaying());
		// A null active network means no connection; the broadcast that follows makes Home check
		// for one.
		shadowOf((ConnectivityManager) objHome.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		long lngStart = System.nanoTime();
		objHome.sendBroadcast(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// Handling the broadcast on the main looper must take under half a second (500000000 ns),
		// so the connection check cannot hold up the screen.
		assertTrue(System.nanoTime() - lngStart < 500000000L);
		// Three seconds of host time leave room for the later check and the stop it causes.
		objHost.run(Duration.ofSeconds(3));
		// Checked again a second later, the player stops
		assertFalse(player(objHost).isPlaying());
	}
}
