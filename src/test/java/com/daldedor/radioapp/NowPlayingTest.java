package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

	private static final List<String> TITLES = Arrays.asList("Loopback Love", "One Two Seven", "Silent Packet");

	@BeforeClass
	public static void startStandIn() throws Exception {
		Host.startStandIn();
	}

	private static String text(UKRDRadioAppHome objHome, int intID) {
		return ((TextView) objHome.findViewById(intID)).getText().toString();
	}

	@Test
	public void homeNotificationAndCoverArtFollowTheFeed() throws Exception {
		Host objHost = new Host();
		UKRDRadioAppHome objHome = HomeTest.startHome(objHost, true).get();
		objHost.run(Duration.ofSeconds(3));

		String strTitle = text(objHome, R.id.txtPlayerTitle);
		assertTrue(strTitle, TITLES.contains(strTitle));
		assertTrue(text(objHome, R.id.txtScrollingText).startsWith("On air: Afternoons"));
		assertEquals(0, objHome.findViewById(R.id.cmdShowMusicPanel).getVisibility());
		NotificationManager objNotifications = (NotificationManager) objHome.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification objNotification = shadowOf(objNotifications).getNotification(R.id.notification);
		assertEquals(strTitle + " - " + text(objHome, R.id.txtPlayerArtist), shadowOf(objNotification).getContentText());

		// The stand-in knows the cover of every track's release but the last one's
		ImageView objCoverArt = (ImageView) objHome.findViewById(R.id.coverArt);
		assertEquals(strTitle.equals("Silent Packet"), shadowOf(objCoverArt.getDrawable()).getCreatedFromResId() == R.drawable.ubc_button_blank);

		// The playlist moves on, within the longest track
		for (int intWait = 0; intWait < 27 && strTitle.equals(text(objHome, R.id.txtPlayerTitle)); intWait++) {
			objHost.run(Duration.ofSeconds(1));
		}
		assertNotEquals(strTitle, text(objHome, R.id.txtPlayerTitle));
	}
}
