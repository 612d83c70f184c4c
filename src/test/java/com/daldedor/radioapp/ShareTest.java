/*
 * Drives the home activity's favourites, share and buy controls under Robolectric and checks what
 * leaves the app: list rows, started intents, posts on the Facebook class's in-memory wall and the
 * URL loaded into the features web view. Each activity test builds its home through playingHome
 * and presses buttons through click, which opens the music panel first and hands back the share
 * dialog's view when one is showing. The favourites-matching test needs no activity and feeds
 * NowPlayingItem objects built from one JSON template straight into addToFavourites.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daldedor.lib.Amazon;
import com.daldedor.radioapp.station.transmitter.NowPlayingItem;
import com.facebook.android.Facebook;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Favourites, share and buy, on the track the stand-in is playing.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * Runs once before JUnit creates any test instance, so startStandIn has already run when a
	 * test's Host field is built and before any home activity starts.
	 */
	@BeforeClass
	public static void startStandIn() throws Exception {
		Host.startStandIn();
	}

	/**
	 * JUnit makes a new ShareTest for each test method, so each test gets its own Host, and
	 * playingHome, click and the tests all run that one.
	 */
	private final Host objHost = new Host();

	/**
	 * Every test that reads the playing track starts here: HomeTest.startHome with true, then two
	 * seconds on the host before any view is read.
	 */
	private UKRDRadioAppHome playingHome() {
		UKRDRadioAppHome objHome = HomeTest.startHome(objHost, true).get();
		objHost.run(Duration.ofSeconds(2));
		return objHome;
	}

	/**
	 * Throws ClassCastException if the id names a view that is not a TextView, and
	 * NullPointerException if no view under objParent has that id, either of which fails the
	 * calling test.
	 */
	private static String text(View objParent, int intID) {
		return ((TextView) objParent.findViewById(intID)).getText().toString();
	}

	/**
	 * Looks only under the view with id home, so a view with the same id elsewhere in the activity
	 * is not read.
	 */
	private static String text(UKRDRadioAppHome objHome, int intID) {
		return text(objHome.findViewById(R.id.home), intID);
	}

	/**
	 * The music panel is shown on every call before the button is pressed, and the host runs one
	 * second before the fragment manager is asked for the dialog; the result is null when no
	 * fragment has the tag fragment_share_dialog, and the favourites and buy tests ignore it.
	 */
	private View click(UKRDRadioAppHome objHome, int intButton) {
		objHome.findViewById(R.id.cmdShowMusicPanel).performClick();
		objHome.findViewById(intButton).performClick();
		objHost.run(Duration.ofSeconds(1));
		DialogFragment objDialog = (DialogFragment) objHome.getSupportFragmentManager().findFragmentByTag("fragment_share_dialog");
		return objDialog == null ? null : objDialog.getView();
	}

	/**
	 * A list with no adapter yet counts as 0 rows, so the count can be asked before anything was
	 * ever tagged.
	 */
	private static int favourites(UKRDRadioAppHome objHome) {
		ListView objList = (ListView) objHome.findViewById(R.id.favouritesListView);
		return objList.getAdapter() == null ? 0 : objList.getAdapter().getCount();
	}

	/**
	 * Tags the playing track once, then starts a second home with false on the same Host and
	 * expects it to list the same single favourite; clicking its first row opens the share dialog
	 * with the title read from the first home, and removing it there leaves 0 rows and makes the
	 * favourites header visible again, which was GONE while one favourite existed.
	 */
	@Test
	public void taggedTrackIsKeptAndCanBeRemoved() {
		UKRDRadioAppHome objHome = playingHome();
		click(objHome, R.id.cmdTag);
		assertEquals(1, favourites(objHome));
		ListView objTagged = (ListView) objHome.findViewById(R.id.favouritesListView);
		// The row is built by the adapter itself with no view to reuse, so the title comes from a
		// freshly bound row.
		String strTitle = text(objTagged.getAdapter().getView(0, null, objTagged), R.id.favouriteRowTrackTitle);
		assertEquals(View.GONE, objHome.findViewById(R.id.favouritesHeader).getVisibility());

		UKRDRadioAppHome objNextHome = HomeTest.startHome(objHost, false).get();
		objHost.run(Duration.ofSeconds(1));
		assertEquals(1, favourites(objNextHome));
		objNextHome.findViewById(R.id.cmdShowFavourites).performClick();
		ListView objList = (ListView) objNextHome.findViewById(R.id.favouritesListView);
		objList.performItemClick(objList.getAdapter().getView(0, null, objList), 0, 0);
		objHost.run(Duration.ofSeconds(1));
		// Calling getView on the result throws if the row click opened no fragment with that tag,
		// so the test fails here rather than later.
		View objDialog = ((DialogFragment) objNextHome.getSupportFragmentManager().findFragmentByTag("fragment_share_dialog")).getView();
		assertEquals(strTitle, text(objDialog, R.id.shareDialogTrackTitle));
		objDialog.findViewById(R.id.cmdFavouriteRemove).performClick();
		objHost.run(Duration.ofSeconds(1));
		assertEquals(0, favourites(objNextHome));
		assertEquals(View.VISIBLE, objNextHome.findViewById(R.id.favouritesHeader).getVisibility());
	}

	/**
	 * The template fills the track id (%d) and title (%s) and fixes the artist. Worked through:
	 * 5001 Loopback Love twice gives 1 entry, since equal ids match; 5002 with the same title
	 * gives 2, since a different known id is not matched by title; id -1 with LOOPBACK LOVE and
	 * the same artist must match an existing entry by title and artist regardless of letter case,
	 * so the size stays 2.
	 */
	@Test
	public void favouritesMatchByTrackIdOrElseByTitleAndArtist() throws Exception {
		ArrayList<NowPlayingItem> arrFavourites = new ArrayList<NowPlayingItem>();
		String strTrack = "{\"type\":\"nowplaying\",\"track\":{\"id\":%d,\"title\":\"%s\",\"artist\":{\"name\":\"The Examples\"}}}";
		new NowPlayingItem(new JSONObject(String.format(strTrack, 5001, "Loopback Love"))).addToFavourites(arrFavourites);
		new NowPlayingItem(new JSONObject(String.format(strTrack, 5001, "Loopback Love"))).addToFavourites(arrFavourites);
		assertEquals(1, arrFavourites.size());
		new NowPlayingItem(new JSONObject(String.format(strTrack, 5002, "Loopback Love"))).addToFavourites(arrFavourites);
		assertEquals(2, arrFavourites.size());
		NowPlayingItem objUnknownID = new NowPlayingItem(new JSONObject(String.format(strTrack, 0, "LOOPBACK LOVE")));
		// The item is parsed with id 0 and then set to -1 on its track, the value this test uses
		// for a track whose id is unknown.
		objUnknownID.objTrack.intID = -1;
		objUnknownID.addToFavourites(arrFavourites);
		assertEquals(2, arrFavourites.size());
	}

	/**
	 * Each of the three shares opens a fresh dialog through click and reads title and artist from
	 * that dialog, so each check compares with what that dialog showed.
	 */
	@Test
	public void shareByEmailTweetAndFacebookCarryTheTrack() {
		UKRDRadioAppHome objHome = playingHome();
		// Registers one activity in the shadow package manager for ACTION_SEND with type
		// text/html, so a query for that intent finds one app; the names only need to be
		// consistent.
		ResolveInfo objEmailApp = new ResolveInfo();
		objEmailApp.activityInfo = new android.content.pm.ActivityInfo();
		objEmailApp.activityInfo.packageName = "example.email";
		objEmailApp.activityInfo.name = "example.email.Compose";
		Intent objSend = new Intent(Intent.ACTION_SEND).setType("text/html");
		shadowOf(objHome.getPackageManager()).addResolveInfoForIntent(objSend, objEmailApp);

		View objDialog = click(objHome, R.id.cmdShare);
		String strTitle = text(objDialog, R.id.shareDialogTrackTitle);
		String strArtist = text(objDialog, R.id.shareDialogTrackArtist);
		objDialog.findViewById(R.id.cmdShareDialogEmail).performClick();
		// getNextStartedActivity removes the intent it returns, so the later calls see only
		// activities started after this one.
		Intent objEmail = shadowOf(objHome).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, objEmail.getAction());
		String strBody = objEmail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(strBody, strBody.contains(strTitle) && strBody.contains(strArtist) && strBody.contains("Mix 96"));

		objDialog = click(objHome, R.id.cmdShare);
		strTitle = text(objDialog, R.id.shareDialogTrackTitle);
		strArtist = text(objDialog, R.id.shareDialogTrackArtist);
		objDialog.findViewById(R.id.cmdShareDialogTwitter).performClick();
		objHost.run(Duration.ofSeconds(2));
		Intent objTweet = shadowOf(objHome).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, objTweet.getAction());
		// The chooser carries the real intent under EXTRA_INTENT, and the tweet text travels in
		// that intent's data URI as the status query parameter, which must start with the
		// listening sentence and end with the hashtag.
		String strStatus = ((Intent) objTweet.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getQueryParameter("status");
		assertTrue(strStatus, strStatus.startsWith("Listening to " + strTitle + " by " + strArtist + " on Mix 96") && strStatus.endsWith("#mix96"));

		objDialog = click(objHome, R.id.cmdShare);
		strTitle = text(objDialog, R.id.shareDialogTrackTitle);
		strArtist = text(objDialog, R.id.shareDialogTrackArtist);
		objDialog.findViewById(R.id.cmdShareDialogFacebook).performClick();
		objHost.run(Duration.ofSeconds(2));
		// getWall returns a copy in posting order, so its last entry is the post this press made.
		String strPost = Facebook.getWall().get(Facebook.getWall().size() - 1);
		assertTrue(strPost, strPost.startsWith("Listening to " + strTitle + " by " + strArtist + " on Mix 96"));
	}

	@Test
	public void buyOpensTheTracksAmazonSearchInTheWebView() {
		UKRDRadioAppHome objHome = playingHome();
		String strTitle = text(objHome, R.id.txtPlayerTitle);
		String strArtist = text(objHome, R.id.txtPlayerArtist);
		click(objHome, R.id.cmdBuy);
		// Title and artist come from the player views and are read before the press; the web
		// view's last URL must equal exactly what the Amazon helper builds from them with the
		// affiliate tag mix96test-21, and the flipper above the buttons must then show its child
		// at index 5.
		assertEquals(Amazon.generateMP3TrackSearchAffiliateLinkURL("mix96test-21", strTitle, strArtist),
				shadowOf((android.webkit.WebView) objHome.findViewById(R.id.featuresWebView)).getLastLoadedUrl());
		assertEquals(5, ((com.daldedor.lib.FixedViewFlipper) objHome.findViewById(R.id.mainViewFlipperAboveButtons)).getDisplayedChild());
	}
}
