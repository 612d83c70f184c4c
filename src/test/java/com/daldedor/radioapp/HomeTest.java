package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.widget.ImageButton;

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
		return (MediaPlayer) objField.get(objHost.objPlayer.get());
	}

	@Test
	public void stopStartButtonPlaysAndStopsTheStation() throws Exception {
		Host objHost = new Host();
		UKRDRadioAppHome objHome = startHome(objHost, false).get();
		ImageButton objButton = (ImageButton) objHome.findViewById(R.id.cmdPlayerStopStart);
		assertEquals(0xFF101020, ((ColorDrawable) objHome.findViewById(R.id.home).getBackground()).getColor());

		objButton.performClick();
		objHost.run(Duration.ofSeconds(2));
		MediaPlayer objMediaPlayer = player(objHost);
		assertTrue(objMediaPlayer.isPlaying());
		assertEquals(DataSource.toDataSource("http://127.0.0.1:18096/stream/mix96-south-48.mp3"), shadowOf(objMediaPlayer).getDataSource());
		assertEquals(R.drawable.ubc_button_stop, shadowOf(objButton.getDrawable()).getCreatedFromResId());
		NotificationManager objNotifications = (NotificationManager) objHome.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(objNotifications).getNotification(R.id.notification));

		objButton.performClick();
		objHost.run(Duration.ofSeconds(1));
		assertEquals(R.drawable.ubc_button_play, shadowOf(objButton.getDrawable()).getCreatedFromResId());
		assertTrue(!objMediaPlayer.isPlaying());
	}
}
