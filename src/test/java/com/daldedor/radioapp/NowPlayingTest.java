/*
 * Checks that the now-playing feed reaches Home's track line, the notification, the cover art and
 * the lock screen's metadata, and how feed items and feed connections are handled. Each test makes
 * its own Host, opens Home through HomeTest.startHome or through an intent carrying a station
 * list, then calls Host.run so the main looper, worker threads and the player service's start
 * intents make progress before anything is read. The feed-connection tests point mix96's first
 * transmitter at a port the test chooses, so they need only the class-wide StationServer that
 * @BeforeClass starts.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldedor.radioapp.station.transmitter.NowPlayingItem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

	/**
	 * The titles the first test accepts as the one on screen; it fails on a title outside this
	 * list.
	 */
	static final List<String> TITLES = Arrays.asList("Loopback Love", "One Two Seven", "Silent Packet");

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Host.startStandIn does nothing after its first call in the JVM, so every test class that
		// calls it shares one server and one proxy setting.
		Host.startStandIn();
	}

	/**
	 * Casts without a check, so an ID that is not a TextView throws ClassCastException rather than
	 * failing an assertion.
	 */
	static String text(UKRDRadioAppHome objHome, int intID) {
		return ((TextView) objHome.findViewById(intID)).getText().toString();
	}

	@Test
	public void homeNotificationAndCoverArtFollowTheFeed() throws Exception {
		Host objHost = new Host();
		UKRDRadioAppHome objHome = HomeTest.startHome(objHost, true).get();
		String strTitle;
		// Repeats until the title is unchanged across a two-second run, so the track read below
		// was not caught mid-change and its cover art has had time to load.
		do {
			// Read a track that has been showing for a second, with its cover art fetched
			strTitle = text(objHome, R.id.txtPlayerTitle);
			objHost.run(Duration.ofSeconds(2));
		} while (!strTitle.equals(text(objHome, R.id.txtPlayerTitle)));
		assertTrue(strTitle, TITLES.contains(strTitle));
		assertTrue(text(objHome, R.id.txtScrollingText).startsWith("On air: Afternoons"));
		// 0 is View.VISIBLE: the music panel's button shows once a track is known.
		assertEquals(0, objHome.findViewById(R.id.cmdShowMusicPanel).getVisibility());
		NotificationManager objNotifications = (NotificationManager) objHome.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification objNotification = shadowOf(objNotifications).getNotification(R.id.notification);
		// The notification's text is the title and the artist joined by " - ", both read from
		// Home's own views.
		assertEquals(strTitle + " - " + text(objHome, R.id.txtPlayerArtist), shadowOf(objNotification).getContentText());

		// The stand-in knows the cover of every track's release but the last one's
		ImageView objCoverArt = (ImageView) objHome.findViewById(R.id.coverArt);
		// Both sides are booleans, so this holds either way: the blank drawable is expected
		// exactly when the track is the one with no cover, and any other track must show a fetched
		// image.
		assertEquals(strTitle.equals("Silent Packet"), shadowOf(objCoverArt.getDrawable()).getCreatedFromResId() == R.drawable.ubc_button_blank);

		// The playlist moves on, within the longest track
		for (int intWait = 0; intWait < 27 && strTitle.equals(text(objHome, R.id.txtPlayerTitle)); intWait++) {
			// At most 27 one-second runs; with the server's playlist clock at ten times wall speed
			// that covers about 270 seconds of playlist, and the loop stops early as soon as the
			// title changes.
			objHost.run(Duration.ofSeconds(1));
		}
		assertNotEquals(strTitle, text(objHome, R.id.txtPlayerTitle));

		// The lock screen's controls, which exist once playing, get each track after that
		java.lang.reflect.Field objField = UKRDRadioPlayerService.class.getDeclaredField("objRemoteControlClientCompat");
		// The service keeps the lock-screen client in a private field, so a rename of
		// objRemoteControlClientCompat or of the platform's mMetadata makes getDeclaredField throw
		// NoSuchFieldException.
		objField.setAccessible(true);
		android.media.RemoteControlClient objLockScreen = ((com.daldedor.lib.RemoteControlClientCompat) objField.get(objHost.objPlayer.get())).getActualRemoteControlClient();
		objField = android.media.RemoteControlClient.class.getDeclaredField("mMetadata");
		objField.setAccessible(true);
		android.os.Bundle objMetadata = (android.os.Bundle) objField.get(objLockScreen);
		// The platform's metadata bundle is keyed by the string form of the MediaMetadataRetriever
		// key numbers, hence String.valueOf.
		assertEquals(text(objHome, R.id.txtPlayerTitle), objMetadata.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_TITLE)));
		assertEquals(text(objHome, R.id.txtPlayerArtist), objMetadata.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_ARTIST)));
	}

	@Test
	public void feedItemsKeepNoonAndOfferNothingForAnEmptyArtist() throws Exception {
		NowPlayingItem objItem = new NowPlayingItem(new JSONObject("{\"type\":\"nowplaying\",\"startTime\":\"2024-05-01 12:30:00\",\"track\":{\"title\":\"\",\"artist\":{\"name\":\"\"}}}"));
		// Expecting hour 12 for a 12:30 start catches any parse that reads twelve o'clock as hour
		// 0.
		assertEquals(12, objItem.dtStartTime.getHours());
		// An item whose title and artist name are empty must not offer play options.
		assertFalse(UKRDRadioAppHome.showPlayOptions(objItem));
	}

	/**
	 * A feed of this test's own, on a free port: it sends two tracks in one write, then resets
	 * the connection, and counts the connections the app makes.
	 */
	@Test
	public void linesThatArriveTogetherAreAllShownAndAResetConnectionIsMadeAgain() throws Exception {
		String strFirst = "{\"type\":\"nowplaying\",\"show\":{\"id\":1004,\"title\":\"Afternoons\"},\"track\":{\"id\":5001,\"title\":\"Loopback Love\",\"artist\":{\"id\":301,\"name\":\"The Examples\"}}}";
		// Differs from the first line only in track ID and title, so the title shown tells which
		// line was processed last.
		String strSecond = strFirst.replace("5001", "5002").replace("Loopback Love", "One Two Seven");
		// Port 0 lets the system choose a free port, and binding to loopback keeps the feed local;
		// the try block closes it when the test ends.
		try (ServerSocket objFeed = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Thread objServer = new Thread(() -> {
				try (Socket objClient = objFeed.accept()) {
					// Waits for the app's first request line before answering, so the reply cannot
					// arrive before the app is reading.
					new BufferedReader(new InputStreamReader(objClient.getInputStream())).readLine();
					objClient.getOutputStream().write((strFirst + "\n" + strSecond + "\n").getBytes("UTF-8"));
					Thread.sleep(3000);
					// A linger time of 0 makes the close that ends the try block send a reset
					// instead of a normal end of stream.
					objClient.setSoLinger(true, 0);
				} catch (Exception e) {
					// The test fails on what the app shows
				}
			});
			objServer.start();
			Host objHost = new Host();
			ArrayList<Station> arrStations = Station.loadStations(objHost.objApplication, false);
			// Only this list's copy of the station is changed, and it reaches Home through the
			// "stations" extra below.
			Station.getStationByID(arrStations, "mix96").arrTransmitters.get(0).objNowPlaying.intPort = objFeed.getLocalPort();
			Intent objIntent = new Intent(objHost.objApplication, UKRDRadioAppHome.class);
			objIntent.putExtra("stations", arrStations);
			objIntent.putExtra(UKRDRadioAppHome.EXTRA_FORCE_START_PLAYING, true);
			UKRDRadioAppHome objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, objIntent).setup().get();
			objHost.run(Duration.ofSeconds(2));
			// Both tracks came in one write; seeing the second title means the app went on past
			// the first line in its buffer.
			assertEquals("One Two Seven", text(objHome, R.id.txtPlayerTitle));
			// The server thread ends about three seconds after its write, once it has reset the
			// connection.
			objServer.join();
			objFeed.setSoTimeout(8000);
			// The app must connect again within 8 seconds of the reset, or accept throws
			// SocketTimeoutException and the test fails.
			objFeed.accept().close();
		}
	}

	@Test
	public void feedErrorShowsWaitingForTheNextTrack() {
		Host objHost = new Host();
		Context objContext = objHost.objApplication;
		ArrayList<Station> arrStations = Station.loadStations(objContext, false);
		// Nothing listens on this port
		Station.getStationByID(arrStations, "mix96").arrTransmitters.get(0).objNowPlaying.intPort = 18099;
		Intent objIntent = new Intent(objContext, UKRDRadioAppHome.class);
		objIntent.putExtra("stations", arrStations);
		objIntent.putExtra(UKRDRadioAppHome.EXTRA_FORCE_START_PLAYING, true);
		UKRDRadioAppHome objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, objIntent).setup().get();
		objHost.run(Duration.ofSeconds(3));
		assertEquals(objHome.getString(R.string.player_waiting_for_next_track), text(objHome, R.id.txtPlayerTitle));
		// With no track known, the music panel's button is hidden rather than gone.
		assertEquals(View.INVISIBLE, objHome.findViewById(R.id.cmdShowMusicPanel).getVisibility());
	}
}
