package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.daldedor.radioapp.rss.Feed;
import com.daldedor.radioapp.station.transmitter.NowPlayingItem;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's own network code against the stand-in for the station's servers.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInTest {

	private final Context objContext = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startStandIn() throws Exception {
		Host.startStandIn();
	}

	/**
	 * Called anew in each test rather than kept in a field, so the station-list test reads the
	 * list only after its update.
	 */
	private Station mix96() {
		return Station.getStationForPackage(objContext, Station.loadStations(objContext, false));
	}

	@Test
	public void stationListUpdateIsStoredAndReadNextTime() throws Exception {
		Station.updateStationXMLCacheFile(objContext, false);
		File objCache = new File(objContext.getFilesDir(), "stations.xml");
		// The cached file must hold the updated text before mix96 reads it back as the station's
		// info.
		assertTrue(new String(Files.readAllBytes(objCache.toPath()), "UTF-8").contains("all day and all night"));
		assertEquals("Mix 96 - the best mix of music, local news and travel, all day and all night.", mix96().strInfo);
	}

	@Test
	public void scheduleHasTheWholeDayForTodayAndSixDaysAhead() {
		// Offsets 0 and 6 cover today and the last of the six days ahead; each builds the feed for
		// that date from the station's EPG URL.
		for (int intDay : new int[] {0, 6}) {
			Calendar objDate = Calendar.getInstance();
			objDate.add(Calendar.DATE, intDay);
			com.daldedor.radioapp.epg.Feed objEPG = new com.daldedor.radioapp.epg.Feed(mix96().strEPGURL, objDate.getTime());
			objEPG.update();
			assertEquals("Mix Overnight", objEPG.arrProgrammes.get(0).strName);
			// Date.getDate and getHours read local time, the same zone as Calendar.getInstance
			// here.
			assertEquals(objDate.get(Calendar.DAY_OF_MONTH), objEPG.arrProgrammes.get(0).dtStart.getDate());
			// Back to back through to midnight
			for (int intProgramme = 1; intProgramme < objEPG.arrProgrammes.size(); intProgramme++) {
				assertEquals(objEPG.arrProgrammes.get(intProgramme - 1).dtEnd, objEPG.arrProgrammes.get(intProgramme).dtStart);
			}
			// The last programme must end at hour 0, the next midnight, so with the back-to-back
			// check the day runs unbroken from its first programme to midnight.
			assertEquals(0, objEPG.arrProgrammes.get(objEPG.arrProgrammes.size() - 1).dtEnd.getHours());
		}
	}

	@Test
	public void newsFeedHasItsItems() {
		Feed objFeed = new Feed(mix96().arrFeatures.get(0).strURL);
		objFeed.update();
		assertEquals(2, objFeed.arrItems.size());
		assertEquals("Council approves new park & ride", objFeed.arrItems.get(1).strTitle);
		// News links are numbered from 1 per station, so the item at index 1 links to page 2.
		assertEquals("http://127.0.0.1:18096/web/mix96/news/2.html", objFeed.arrItems.get(1).strLink);
		assertEquals("http://127.0.0.1:18096/img/mix96-logo.png", objFeed.strImage);
	}

	@Test
	public void carouselKeepsLinkedSlidesUpToItsLimit() {
		Adverts objAdverts = new Adverts(mix96());
		assertEquals(3, objAdverts.arrCarouselAdverts.size());
		assertEquals("103", objAdverts.arrCarouselAdverts.get(1).strID);
	}

	@Test
	public void coverArtComesFromTheFeedsAsinOrFromMusicBrainz() throws Exception {
		// Three cases: with an asin in the feed the cover URL is built from it; with only a
		// MusicBrainz id the asin is looked up and the URL carries the one found; with an id that
		// maps to nothing the URL is the empty string.
		NowPlayingItem objWithAsin = new NowPlayingItem(new JSONObject("{\"type\":\"nowplaying\",\"track\":{\"id\":1,\"release\":{\"musicbrainzID\":\"00000000-0000-4000-8000-000000007001\",\"asin\":\"B00TEST001\"}}}"));
		assertEquals("http://ecx.images-amazon.com/images/P/B00TEST001._SL500_SS100_.jpg", objWithAsin.getCoverArtURL());
		NowPlayingItem objLookedUp = new NowPlayingItem(new JSONObject("{\"type\":\"nowplaying\",\"track\":{\"id\":2,\"release\":{\"musicbrainzID\":\"00000000-0000-4000-8000-000000007002\"}}}"));
		assertEquals("http://ecx.images-amazon.com/images/P/B00TEST002._SL500_SS100_.jpg", objLookedUp.getCoverArtURL());
		NowPlayingItem objUnknown = new NowPlayingItem(new JSONObject("{\"type\":\"nowplaying\",\"track\":{\"id\":3,\"release\":{\"musicbrainzID\":\"00000000-0000-4000-8000-000000007003\"}}}"));
		assertEquals("", objUnknown.getCoverArtURL());
	}
}
