package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.daldedor.lib.FixedViewFlipper;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		Host.startStandIn();
	}

	private final Host objHost = new Host();

	private static void tap(AdapterView<?> objList, int intPosition) {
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
		objHost.run(Duration.ofSeconds(2));
		assertEquals("News", ((TextView) objHome.findViewById(R.id.featuresRSSTitle)).getText().toString());
		ListView objItems = (ListView) objHome.findViewById(R.id.featuresRSSListView);
		assertEquals(2, objItems.getAdapter().getCount());
		View objRow = objItems.getAdapter().getView(1, null, objItems);
		assertEquals("Council approves new park & ride", ((TextView) objRow.findViewById(R.id.rssRowTitle)).getText().toString());
		tap(objItems, 1);
		assertEquals("http://127.0.0.1:18096/web/mix96/news/2.html", loaded(objHome));
		objHome.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertEquals(4, ((FixedViewFlipper) objHome.findViewById(R.id.mainViewFlipperAboveButtons)).getDisplayedChild());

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
		objHost.run(Duration.ofSeconds(2));
		FixedViewFlipper objAdverts = (FixedViewFlipper) objHome.findViewById(R.id.advert_flipper);
		assertEquals(3, objAdverts.getChildCount());

		int[] arrAt = new int[2];
		objAdverts.getChildAt(objAdverts.getDisplayedChild()).getLocationInWindow(arrAt);
		long lngNow = SystemClock.uptimeMillis();
		objAdverts.dispatchTouchEvent(MotionEvent.obtain(lngNow, lngNow, MotionEvent.ACTION_DOWN, arrAt[0] + 5, arrAt[1] + 5, 0));
		objAdverts.dispatchTouchEvent(MotionEvent.obtain(lngNow, lngNow + 20, MotionEvent.ACTION_UP, arrAt[0] + 5, arrAt[1] + 5, 0));
		int intShown = objAdverts.getDisplayedChild();
		objHost.run(Duration.ofMillis(500));
		Intent objLink = shadowOf(objHome).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, objLink.getAction());
		String[] arrLinks = {"roadshow", "competitions", "gigs"};
		assertEquals("http://127.0.0.1:18096/web/mix96/" + arrLinks[intShown] + ".html", objLink.getDataString());
	}

	@Test
	public void anotherStationIsPickedFromTheStationsPage() {
		UKRDRadioAppHome objHome = HomeTest.startHome(objHost, false).get();
		assertEquals(View.VISIBLE, objHome.findViewById(R.id.cmdShowStations).getVisibility());
		objHome.findViewById(R.id.cmdShowStations).performClick();
		ListView objStations = (ListView) objHome.findViewById(R.id.stationsListView);
		assertEquals(2, objStations.getAdapter().getCount());
		View objRow = objStations.getAdapter().getView(1, null, objStations);
		assertEquals("Sun FM", ((TextView) objRow.findViewById(R.id.stationRowName)).getText().toString());
		tap(objStations, 1);
		Intent objNext = shadowOf(objHome).getNextStartedActivity();
		assertEquals(UKRDRadioAppHome.class.getName(), objNext.getComponent().getClassName());
		assertEquals("sunfm", objNext.getStringExtra("currentStationID"));
		assertEquals(true, objHome.isFinishing());
		UKRDRadioAppHome objSunFM = org.robolectric.Robolectric.buildActivity(UKRDRadioAppHome.class, objNext).setup().get();
		assertEquals("Sun FM - sunshine on the radio.", ((TextView) objSunFM.findViewById(R.id.txtStationTagline)).getText().toString());
		// Sun FM names no panel colour, so the app's own is used
		assertEquals(0xFF222222, ((android.graphics.drawable.ColorDrawable) objSunFM.findViewById(R.id.features).getBackground()).getColor());
	}
}
