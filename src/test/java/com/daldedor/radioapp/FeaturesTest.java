/*
 * Covers Home's features page, the advert flipper and moving between stations. The tests fetch
 * feeds, pages and streams from the local server that Host starts once for the class. The features
 * grid opens an RSS feed, a web page and a video. Tapping an advert opens its slide's link. A Home
 * destroyed early must not hold up the main looper. After a station is picked, a new Home plays
 * that station's stream and shows its feed. pick replays the order of lifecycle calls that Android
 * uses, so both Homes are live at once.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.daldedor.lib.FixedViewFlipper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Started once for the whole class; each test still builds its own Host.
		Host.startStandIn();
	}

	private final Host objHost = new Host();

	private static void tap(AdapterView<?> objList, int intPosition) {
		// Builds the row through the adapter's getView and clicks it with id 0, so any position
		// can be tapped whether or not the list has created that row.
		objList.performItemClick(objList.getAdapter().getView(intPosition, null, objList), intPosition, 0);
	}

	private static String loaded(UKRDRadioAppHome objHome) {
		return shadowOf((WebView) objHome.findViewById(R.id.featuresWebView)).getLastLoadedUrl();
	}

	@Test
	public void featuresOpenAsFeedWebPageOrVideo() {
		UKRDRadioAppHome objHome = HomeTest.startHome(objHost, false).get();
		objHome.findViewById(R.id.cmdShowFeatures).performClick();
		AdapterView<?> objGrid = (AdapterView<?>) objHome.findViewById(R.id.featuresGrid);
		assertEquals(3, objGrid.getAdapter().getCount());

		tap(objGrid, 0);
		// Two seconds of host time let the feed download and parse before its title and items are
		// read.
		objHost.run(Duration.ofSeconds(2));
		assertEquals("News", ((TextView) objHome.findViewById(R.id.featuresRSSTitle)).getText().toString());
		ListView objItems = (ListView) objHome.findViewById(R.id.featuresRSSListView);
		assertEquals(2, objItems.getAdapter().getCount());
		View objRow = objItems.getAdapter().getView(1, null, objItems);
		assertEquals("Council approves new park & ride", ((TextView) objRow.findViewById(R.id.rssRowTitle)).getText().toString());
		// A row showing a thumbnail, reused for an item without one, shows none
		((com.daldedor.radioapp.rss.Item) objItems.getAdapter().getItem(0)).objThumbnailDrawable = new android.graphics.drawable.ColorDrawable(0xFF00FF00);
		// Row 0's view, which now carries a thumbnail, is passed as the view to reuse for row 1,
		// so the adapter has to clear the image when it rebinds it.
		View objRecycled = objItems.getAdapter().getView(1, objItems.getAdapter().getView(0, null, objItems), objItems);
		assertEquals(null, ((android.widget.ImageView) objRecycled.findViewById(R.id.rssRowImage)).getDrawable());
		tap(objItems, 1);
		assertEquals("http://127.0.0.1:18096/web/mix96/news/2.html", loaded(objHome));
		objHome.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertEquals(4, ((FixedViewFlipper) objHome.findViewById(R.id.mainViewFlipperAboveButtons)).getDisplayedChild());

		// The features tab is shown again so the grid can be tapped after going back.
		objHome.findViewById(R.id.cmdShowFeatures).performClick();
		tap(objGrid, 1);
		assertEquals("http://127.0.0.1:18096/web/mix96/whatson.html", loaded(objHome));

		tap(objGrid, 2);
		Intent objVideo = shadowOf(objHome).getNextStartedActivity();
		assertEquals("video/*", objVideo.getType());
		assertEquals("http://127.0.0.1:18096/video/mix96/studio.mp4", objVideo.getDataString());
	}

	@Test
	public void advertSlidesShowAndATapOpensTheSlidesLink() {
		UKRDRadioAppHome objHome = HomeTest.startHome(objHost, false).get();
		// Waits for the advert slides to download before they are counted.
		objHost.run(Duration.ofSeconds(2));
		FixedViewFlipper objAdverts = (FixedViewFlipper) objHome.findViewById(R.id.advert_flipper);
		assertEquals(3, objAdverts.getChildCount());

		int[] arrAt = new int[2];
		objAdverts.getChildAt(objAdverts.getDisplayedChild()).getLocationInWindow(arrAt);
		long lngNow = SystemClock.uptimeMillis();
		// A down and an up 20 ms apart, five pixels inside the slide on show, make a tap; the
		// window location is used so the touch lands on that child.
		objAdverts.dispatchTouchEvent(MotionEvent.obtain(lngNow, lngNow, MotionEvent.ACTION_DOWN, arrAt[0] + 5, arrAt[1] + 5, 0));
		objAdverts.dispatchTouchEvent(MotionEvent.obtain(lngNow, lngNow + 20, MotionEvent.ACTION_UP, arrAt[0] + 5, arrAt[1] + 5, 0));
		// Read before the host runs on, because the flipper may move to another slide during the
		// next 500 ms.
		int intShown = objAdverts.getDisplayedChild();
		objHost.run(Duration.ofMillis(500));
		Intent objLink = shadowOf(objHome).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, objLink.getAction());
		// Link names in slide order, so the index of the shown slide gives the page expected for
		// the tap.
		String[] arrLinks = {"roadshow", "competitions", "gigs"};
		assertEquals("http://127.0.0.1:18096/web/mix96/" + arrLinks[intShown] + ".html", objLink.getDataString());
	}

	@Test
	public void homeClosedBeforeItsAdvertsArriveKeepsTheMainThreadFree() throws Exception {
		Intent objIntent = new Intent(objHost.objApplication, UKRDRadioAppHome.class);
		objIntent.putExtra("stations", Station.loadStations(objHost.objApplication, true));
		Robolectric.buildActivity(UKRDRadioAppHome.class, objIntent).create().start().resume().pause().stop().destroy();
		// Closed before it was drawn: the adverts arrive with no advert area to show them in, and
		// are fetched again a second later, while the main thread goes on
		for (int intStep = 0; intStep < 30; intStep++) {
			long lngStart = System.nanoTime();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Each 100 ms of looper time must take under half a second of real time. Thirty steps
			// cover three seconds of looper time, enough for several fetches a second apart. The
			// 50 ms sleeps give background threads real time to deliver their results.
			assertTrue(System.nanoTime() - lngStart < 500000000L);
			Thread.sleep(50);
		}
	}

	/**
	 * Picks a station on the stations page, and goes to the new Home as Android does: the old one
	 * pauses, the new one starts and resumes, then the old one stops and is destroyed.
	 */
	private ActivityController<UKRDRadioAppHome> pick(ActivityController<UKRDRadioAppHome> objFrom, int intStation, String strID) {
		UKRDRadioAppHome objHome = objFrom.get();
		objHome.findViewById(R.id.cmdShowStations).performClick();
		tap((ListView) objHome.findViewById(R.id.stationsListView), intStation);
		Intent objNext = shadowOf(objHome).getNextStartedActivity();
		// The stations page starts a new Home for the chosen station and finishes the current one,
		// rather than switching stations in place.
		assertEquals(UKRDRadioAppHome.class.getName(), objNext.getComponent().getClassName());
		assertEquals(strID, objNext.getStringExtra("currentStationID"));
		assertEquals(true, objHome.isFinishing());
		objFrom.pause();
		ActivityController<UKRDRadioAppHome> objTo = Robolectric.buildActivity(UKRDRadioAppHome.class, objNext).setup();
		objFrom.stop().destroy();
		return objTo;
	}

	/**
	 * Waits, within a track's length, for Home to show a track of the feed, and its show.
	 */
	private void assertShowsFeed(UKRDRadioAppHome objHome, List<String> arrTitles, String strShow) {
		// Up to 25 one-second steps, ending early once the title is one of the feed's tracks.
		for (int intWait = 0; intWait < 25 && !arrTitles.contains(NowPlayingTest.text(objHome, R.id.txtPlayerTitle)); intWait++) {
			objHost.run(Duration.ofSeconds(1));
		}
		// The title on show is the failure message, so a mismatch reports what Home displayed.
		assertTrue(NowPlayingTest.text(objHome, R.id.txtPlayerTitle), arrTitles.contains(NowPlayingTest.text(objHome, R.id.txtPlayerTitle)));
		assertTrue(NowPlayingTest.text(objHome, R.id.txtScrollingText), NowPlayingTest.text(objHome, R.id.txtScrollingText).startsWith("On air: " + strShow));
	}

	@Test
	public void anotherStationIsPickedFromTheStationsPage() throws Exception {
		ActivityController<UKRDRadioAppHome> objMix96 = HomeTest.startHome(objHost, true);
		assertEquals(View.VISIBLE, objMix96.get().findViewById(R.id.cmdShowStations).getVisibility());
		ListView objStations = (ListView) objMix96.get().findViewById(R.id.stationsListView);
		assertEquals(2, objStations.getAdapter().getCount());
		View objRow = objStations.getAdapter().getView(1, null, objStations);
		assertEquals("Sun FM", ((TextView) objRow.findViewById(R.id.stationRowName)).getText().toString());

		ActivityController<UKRDRadioAppHome> objSunFMController = pick(objMix96, 1, "sunfm");
		UKRDRadioAppHome objSunFM = objSunFMController.get();
		assertEquals("Sun FM - sunshine on the radio.", ((TextView) objSunFM.findViewById(R.id.txtStationTagline)).getText().toString());
		// Sun FM names no panel colour, so the app's own is used
		assertEquals(0xFF222222, ((android.graphics.drawable.ColorDrawable) objSunFM.findViewById(R.id.features).getBackground()).getColor());
		// Two seconds let the new Home start its player on the new station's stream.
		objHost.run(Duration.ofSeconds(2));
		assertEquals(DataSource.toDataSource("http://127.0.0.1:18096/stream/sunfm-48.mp3"), shadowOf(HomeTest.player(objHost)).getDataSource());
		// Now playing follows the new station's feed
		assertShowsFeed(objSunFM, Arrays.asList("Bright Morning", "Noon Glow"), "Sunrise");

		// Picking position 0 goes back to the first station, so the switch is checked in both
		// directions.
		UKRDRadioAppHome objBack = pick(objSunFMController, 0, "mix96").get();
		assertShowsFeed(objBack, NowPlayingTest.TITLES, "Afternoons");
	}
}
