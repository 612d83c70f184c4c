/*
 * Runs the home screen of a station radio app. It resolves the station list, the current station
 * and its transmitter, then talks to a player service through a pair of Messengers;
 * IncomingPlayerHandler turns the service's status messages into play-button, scrolling-text and
 * now-playing updates. Around that it builds a seven-day schedule, a features grid with RSS lists
 * and an embedded WebView, serialised favourites, an advert carousel, and contact and share
 * actions run through fragment dialogs. Lifecycle order matters: onStart creates the
 * ServiceConnection in setupForState before onResume binds with it, and onPause unbinds it again.
 * Many fields are shared between the UI thread and the AsyncTasks.
 */
package com.daldedor.radioapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.telephony.SmsManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.daldedor.lib.Amazon;
import com.daldedor.lib.FixedViewFlipper;
import com.daldedor.lib.Google;
import com.daldedor.lib.Log;
import com.daldedor.lib.MarqueeView;
import com.daldedor.lib.StackTraceLogger;
import com.daldedor.lib.StringFunctions;
import com.daldedor.lib.WrappedWebSettings;
import com.daldedor.lib.facebook.FacebookConnector;
import com.daldedor.lib.facebook.SessionEvents;
import com.daldedor.radioapp.coverart.FetchCoverArtThread;
import com.daldedor.radioapp.coverart.FetchCoverArtThreadCompleteHandler;
import com.daldedor.radioapp.dialog.PhoneDialog;
import com.daldedor.radioapp.dialog.SMSDialog;
import com.daldedor.radioapp.dialog.ShareDialog;
import com.daldedor.radioapp.dialog.TransmitterDialog;
import com.daldedor.radioapp.dialog.UpdatingDialog;
import com.daldedor.radioapp.dialog.WarningDialog;
import com.daldedor.radioapp.epg.Programme;
import com.daldedor.radioapp.rss.Adapter;
import com.daldedor.radioapp.rss.Feed;
import com.daldedor.radioapp.rss.Item;
import com.daldedor.radioapp.station.Feature;
import com.daldedor.radioapp.station.FeaturesAdapter;
import com.daldedor.radioapp.station.transmitter.NowPlayingItem;
import com.daldedor.radioapp.station.transmitter.NowPlayingItemAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The activity implements each dialog's listener interface, so the fragment dialogs call back into
 * it for saves, cancels, sends and shares. A static reference to the newest instance, set in the
 * constructor, serves as the Context for most calls.
 */
@SuppressWarnings("deprecation")
public class UKRDRadioAppHome extends FragmentActivity implements
		UpdatingDialog.UpdatingDialogListener, PhoneDialog.PhoneDialogListener, SMSDialog.SMSDialogListener,
		ShareDialog.ShareDialogListener, TransmitterDialog.TransmitterDialogListener {

	/*
	 * CONSTANTS
	 */
	public static final String EXTRA_FORCE_START_PLAYING = "com.daldedor.radioapp.UKRDRadioAppHome.force_start_playing";

	// DEBUG data
	public static final String TEST_SMS = null;
	/**
	 * When any TEST_ value is non-null, it replaces the station or programme contact detail used
	 * by the SMS, email or phone actions. TEST_SMS also clears the SMS prefix. While they stay
	 * null, the real details are used.
	 */
	public static final String TEST_EMAIL = null;
	public static final String TEST_PHONE = null;

	// Stop & Start modes
	private static final int PLAYER_TOGGLE = 0;
	/**
	 * Modes for stopStartPlayer. With PLAYER_TOGGLE, the player stops if blnPlaying is true and
	 * starts otherwise. PLAYER_STOP and PLAYER_START only act in their own direction.
	 */
	private static final int PLAYER_STOP = 1;
	private static final int PLAYER_START = 2;

	// Fragment dialogs
	private static final String FRAGMENT_PHONE_DIALOG = "fragment_phone_dialog";
	/**
	 * These tags are passed both to show() and to findFragmentByTag. That lets
	 * dismissFragmentDialog and showUpdatingDialog find the dialog that is already on screen.
	 */
	private static final String FRAGMENT_SMS_DIALOG = "fragment_sms_dialog";
	private static final String FRAGMENT_SHARE_DIALOG = "fragment_share_dialog";
	private static final String FRAGMENT_WARNING_DIALOG = "fragment_warning_dialog";
	private static final String FRAGMENT_UPDATING_DIALOG = "fragment_updating_dialog";
	private static final String FRAGMENT_TRANSMITTER_DIALOG = "fragment_transmitter_dialog";

	// Main views
	private static final int VIEW_LISTEN = 0;
	/**
	 * On the standard layout these values are the child indexes of mainViewFlipperAboveButtons.
	 * The xlarge layout has no listen child, so showMainView subtracts one: VIEW_SCHEDULE (2)
	 * shows child 1. Their numeric order also sets the slide direction.
	 */
	private static final int VIEW_FAVOURITES = 1;
	private static final int VIEW_SCHEDULE = 2;
	private static final int VIEW_FEATURES = 3;
	private static final int VIEW_FEATURES_RSS = 4;
	private static final int VIEW_FEATURES_WEBVIEW = 5;
	private static final int VIEW_STATIONS = 6;

	// Lists and Grids
	private static final String KEY_FAVOURITES_LIST = "favouritesList";
	/**
	 * Prefixes for saved list and grid positions. Each is joined to the POST_ suffixes, so the
	 * favourites list position is stored under "favouritesList_listPosition".
	 */
	private static final String KEY_FEATURES_GRID = "featuresGrid";
	private static final String KEY_FEATURES_RSS_LIST = "featuresRSSList";
	private static final String KEY_STATIONS_LIST = "stationsList";

	// View type
	private static final int VIEW_TYPE_STANDARD = 1;
	/**
	 * getViewType picks XLARGE when the inflated layout has no cmdShowListen button, and STANDARD
	 * otherwise.
	 */
	private static final int VIEW_TYPE_XLARGE = 2;

	// Results and Requests
	protected static final int REQUEST_SETTINGS = 1;

	/**
	 * This is a boolean extra on the settings result. When it is true, handleSettingsResult calls
	 * handleExit and the activity finishes.
	 */
	protected static final String RESULT_PERFORM_EXIT = "performExit";

	// Broadcasting and receiving
	protected static final String KEY_CURRENT_STATION_ID = "currentStationID";
	/**
	 * These keys are shared by intent extras (when the home screen is relaunched for another
	 * station) and by the saved-instance-state bundle.
	 */
	protected static final String KEY_CURRENT_NOW_PLAYING_ITEM = "currentNowPlayingItem";
	protected static final String KEY_ADVERTS = "adverts";
	protected static final String KEY_STATIONS = "stations";
	protected static final String KEY_CURRENT_STATION = "currentStation";
	protected static final String KEY_TRANSMITTER = "transmitter";
	protected static final String KEY_ALWAYS_USE_HIGH_QUALITY_STREAMS = "alwaysUseHighQualityStreams";

	// Preferences
	protected static final String PREFERENCES_NAME = "UKRDRadioAppPreferences";
	/**
	 * onCreate sets this preference to true when the station does not send crash reports. Nothing
	 * in this class sets it back to false.
	 */
	protected static final String PREFERENCE_DISABLE_CRASH_REPORT = "acra.disable";
	protected static final String PREFERENCE_ALWAYS_USE_HIGH_QUALITY_STREAMS = KEY_ALWAYS_USE_HIGH_QUALITY_STREAMS;
	/**
	 * The station ID is appended to this prefix. Each station therefore gets its own flag, and the
	 * first-run transmitter dialog appears once per station.
	 */
	protected static final String PREFERENCE_HAS_BEEN_SHOWN_TRANSMITTER_DIALOG_FOR_STATION = "hasBeenShownTransmitterDialogForStation_";

	// To support changing between landscape and portrait via non-user updated
	// activities.
	protected static final String KEY_MAIN_VIEW_CURRENTLY_DISPLAYED = "mainViewCurrentlyDisplayed";
	/**
	 * Saved open or closed state of the three sliding panels. redrawSliders reopens them without
	 * animation in onResume.
	 */
	private static final String KEY_SHOW_CONTACT_SLIDER = "showContactSlider";
	private static final String KEY_SHOW_NOW_PLAYING_SLIDER = "showNowPlayingSlider";
	private static final String KEY_SHOW_SETTINGS_SLIDER = "showSettingsSlider";

	// Storing of favourites
	private static final String FAVOURITES_FILENAME = "favourites";

	// State restore
	private static final String KEY_SCHEDULE_CACHED = "scheduleCached";
	/**
	 * POST_LIST_STATE, POST_LIST_POSITION and POST_ITEM_POSITION are appended to a list prefix.
	 * They store the list's parcel, its first visible row and that row's pixel offset.
	 */
	private static final String KEY_SCHEDULE_LIST = "scheduleList";
	private static final String KEY_SCHEDULE_DISPLAYED_DAY = "scheduleDisplayedDay";
	private static final String KEY_SCHEDULE_UPDATING_DIALOG_DISPLAYED = "scheduleUpdatingDialogDisplayed";
	private static final String POST_LIST_STATE = "_listState";
	private static final String POST_LIST_POSITION = "_listPosition";
	private static final String POST_ITEM_POSITION = "_itemPosition";
	protected static final String STATE_FILENAME = "state";

	/**
	 * onSaveInstanceState sets these flags when it cancels a running schedule task.
	 * onRestoreInstanceState then starts a new task of the same kind.
	 */
	private static final String KEY_SCHEDULE_UPDATE_DISPLAY_ASYNC = "scheduleUpdateDisplayAsync";
	private static final String KEY_SCHEDULE_UPDATE_EPG_ASYNC = "scheduleUpdateEPGAsync";

	// Handling WebView
	private static final String KEY_RSS_FEEDS = "rssFeeds";
	/**
	 * The last RSS feature, its grid position and the per-feature feed cache survive a restart.
	 * onResume can then redisplay the RSS list without fetching it again.
	 */
	private static final String KEY_RSS_FEATURE = "rssFeature";
	private static final String KEY_RSS_POSITION = "rssPosition";
	/**
	 * setupFeaturesWebView assigns this view. The back key, the buy action, the feature pages and
	 * the RSS links all load into it.
	 */
	private WebView objWebView;
	/**
	 * This is the view the back key shows when leaving the web page. Each caller sets it before
	 * loading a page: features, RSS list, favourites or listen.
	 */
	private int intWebViewReturnToView = VIEW_LISTEN;

	// Station list updates
	public static final boolean UPDATE_STATIONS_XML_FROM_INTERNET_ENABLED = true;

	/*
	 * FACEBOOK CONSTANTS
	 */
	protected static final int FACEBOOK_ACTION_SHARE_TRACK = 1;
	/**
	 * These permissions are passed to FacebookConnector in onCreate. The connector is only created
	 * when the station has a Facebook app ID.
	 */
	protected static final String[] FACEBOOK_PERMISSIONS = new String[] {"publish_stream"};



	/*
	 * PROPERTIES (and Their Supporting Methods)
	 */
	// Advertising & image recycling
	private FixedViewFlipper objAdvertViewFlipper;
	/**
	 * A guard so that only one homeGetAdverts task downloads at a time. It is set in
	 * doInBackground and cleared in onPostExecute only when that task displayed the adverts.
	 */
	private boolean blnUpdatingAds = false;
	/**
	 * Comes from the intent extras or the saved state when they carry it. Otherwise setupAdverts
	 * builds it for the current station, and also rebuilds it when it has no carousel adverts.
	 */
	private Adverts objAdverts;

	// Tracking state
	private boolean blnInstanceStateRestored = false;

	// Reference to the current instance
	private static UKRDRadioAppHome objThis;

	/**
	 * Returns the most recently constructed instance. The handler, the dialogs, the toasts and the
	 * intents use it as their Context.
	 */
	public static UKRDRadioAppHome getContext() {
		return objThis;
	}

	// Device dependent view type
	private int intViewType;

	// Tracking show title and database
	private boolean blnUpdateShow = false;
	/**
	 * Opened in onCreate before the transmitter lookup, and closed in onDestroy. It holds the
	 * chosen transmitter per station and is handed to the schedule adapters and the alarm
	 * handling.
	 */
	private DbAdapter objDbAdapter;

	// Player service connections
	private boolean blnPlayerServiceBound = false;
	/**
	 * Mirrors the service's last PLAYING or STOPPED report. It decides whether the toggle sends
	 * STOP or PLAY, and whether a station or transmitter change must force playback again.
	 */
	private  boolean blnPlaying = false;
	/**
	 * Null until onServiceConnected wraps the binder, and null again after a disconnect. Senders
	 * either check it or catch the exception.
	 */
	private  Messenger objRemotePlayerMessenger = null;
	/**
	 * Passed as replyTo in the register message, so the service's replies arrive in
	 * IncomingPlayerHandler on the main thread.
	 */
	private Messenger objLocalPlayerMessenger = new Messenger(new IncomingPlayerHandler(
			this));

	// Handles messages sent back from the player service
	static class IncomingPlayerHandler extends Handler {
		/**
		 * Holding the activity weakly lets a destroyed activity be collected. Messages that arrive
		 * after that fail the null check and are dropped.
		 */
		private final WeakReference<UKRDRadioAppHome> objParent;

		IncomingPlayerHandler(UKRDRadioAppHome objUKRDRadioAppHome) {
			objParent = new WeakReference<UKRDRadioAppHome>(objUKRDRadioAppHome);
		}

		/**
		 * Decodes player and now-playing messages into UI changes and flag updates. When the
		 * button or the scrolling text is missing from the layout, the updates go to detached
		 * throwaway views, so no case needs its own null check.
		 */
		@Override
		public void handleMessage(Message objMessage) {
			UKRDRadioAppHome objUKRDRadioAppHome = objParent.get();
			if(objUKRDRadioAppHome!=null){
				ImageButton objStopStartButton = (ImageButton) objUKRDRadioAppHome
						.findViewById(R.id.cmdPlayerStopStart);
				if (objStopStartButton == null) {
					objStopStartButton = new ImageButton(UKRDRadioAppHome.getContext());
				}
				TextView objScrollingText = (TextView) objUKRDRadioAppHome.findViewById(R.id.txtScrollingText);
				if (objScrollingText == null) {
					objScrollingText = new TextView(UKRDRadioAppHome.getContext());
				}
				int intStop = R.drawable.ubc_button_stop;
				int intPlay = R.drawable.ubc_button_play;
				int intBlank = R.drawable.ubc_button_blank;
				// The xlarge layout uses larger drawables for the same three button states.
				if (objUKRDRadioAppHome.intViewType == VIEW_TYPE_XLARGE) {
					intStop = R.drawable.ubc_button_stop_xlarge;
					intPlay = R.drawable.ubc_button_play_xlarge;
					intBlank = R.drawable.ubc_button_blank_xlarge;
				}

				switch (objMessage.what) {
				case UKRDRadioPlayerService.MESSAGE_OUT_PLAYER_READY:
					// The force flag is cleared before PLAY is sent, so a second ready message
					// does not restart playback. Without the flag, the handler asks for the
					// playing status and lets the show title into the scrolling text.
					if (objUKRDRadioAppHome.blnForcePlayForAlarmOrFirstStart) {
						// Start playing automatically (e.g. first run or alarm)
						objUKRDRadioAppHome.blnForcePlayForAlarmOrFirstStart = false;
						try {
							objUKRDRadioAppHome.objRemotePlayerMessenger.send(Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_PLAY));
						} catch (Exception e) {
							Log.e("UKRDRadioAppHome", "Error: Unable to start playing automatically");
							StackTraceLogger.logExceptionStackTrace(e,"UKRDRadioAppHome");
						}
					} else {
						try {
							objUKRDRadioAppHome.objRemotePlayerMessenger.send(Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_REQUEST_PLAYING_STATUS));
						} catch (Exception e) {
							Log.e("UKRDRadioAppHome",
									"Error: Unable to request playing status from the player service");
							StackTraceLogger.logExceptionStackTrace(e,"UKRDRadioAppHome");
						}

						objUKRDRadioAppHome.blnUpdateShow = true;
						objUKRDRadioAppHome.updateNowPlayingShow();
					}
					break;
				case UKRDRadioPlayerService.MESSAGE_OUT_REQUEST_CURRENT_STATION_AND_TRANSMITTER:
					objUKRDRadioAppHome.sendCurrentStationAndTransmitterToPlayerService();
					break;
				case UKRDRadioPlayerService.MESSAGE_OUT_CLIENT_REGISTERED:
				case UKRDRadioPlayerService.MESSAGE_OUT_WAS_TOLD_TO_STOP:
					// Deliberately NO ACTION
					break;
				// A playing report makes the button a stop button. The empty tag re-enables taps,
				// and blnUpdateShow lets the show title replace the connecting text.
				case UKRDRadioPlayerService.MESSAGE_OUT_PLAYING:
					objStopStartButton.setImageResource(intStop);
					objStopStartButton.setTag(R.id.is_blank, "");
					objStopStartButton.setContentDescription(objUKRDRadioAppHome.getString(R.string.acc_stop));
					objUKRDRadioAppHome.blnPlaying = true;
					objUKRDRadioAppHome.blnUpdateShow = true;
					objUKRDRadioAppHome.updateNowPlayingShow();
					break;
				// A stopped report restores the play button and also drops any pending forced
				// start, so a later ready message will not restart playback.
				case UKRDRadioPlayerService.MESSAGE_OUT_STOPPED:
					objStopStartButton.setImageResource(intPlay);
					objStopStartButton.setTag(R.id.is_blank, "");
					objStopStartButton.setContentDescription(objUKRDRadioAppHome.getString(R.string.acc_play));
					objUKRDRadioAppHome.blnForcePlayForAlarmOrFirstStart = false;
					objUKRDRadioAppHome.blnPlaying = false;
					break;
				// All three cases blank the button and mark it blank, so taps are ignored until a
				// status message re-enables it. Only the quality changes also refresh the adverts.
				case UKRDRadioPlayerService.MESSAGE_OUT_RECONNECTING:
				case UKRDRadioPlayerService.MESSAGE_OUT_HIGH_QUALITY:
				case UKRDRadioPlayerService.MESSAGE_OUT_LOW_QUALITY:
					objStopStartButton.setImageResource(intBlank);
					objStopStartButton.setTag(R.id.is_blank, "true");
					objStopStartButton.setContentDescription(null);
					// Clearing blnUpdateShow keeps updateNowPlayingShow from overwriting the
					// connecting message until a PLAYING report sets it again.
					objUKRDRadioAppHome.blnUpdateShow = false;
					objScrollingText.setText(objUKRDRadioAppHome.objCurrentStation.
							replaceTemplatePlaceholders(objUKRDRadioAppHome.getString(R.string.player_connecting)));

					// Refresh advertising
					if (objMessage.what != UKRDRadioPlayerService.MESSAGE_OUT_RECONNECTING) {
						// The advert refresh runs on quality changes. If an earlier refresh is
						// still running, the new task finds blnUpdatingAds set and does nothing.
						homeGetAdverts objGetAdvertsAsync = objUKRDRadioAppHome.new homeGetAdverts();
						objGetAdvertsAsync.execute();
					}
					break;
				// A lost connection resets to the play state and shows a lost-connection message.
				// blnUpdateShow stays false, so the message is not replaced by the show title.
				case UKRDRadioPlayerService.MESSAGE_OUT_ERROR_NO_CONNECTION:
					objStopStartButton.setImageResource(intPlay);
					objStopStartButton.setTag(R.id.is_blank, "");
					objStopStartButton.setContentDescription(objUKRDRadioAppHome.getResources().getString(
							R.string.acc_play));
					objUKRDRadioAppHome.blnPlaying = false;
					objUKRDRadioAppHome.blnUpdateShow = false;
					objScrollingText.setText(R.string.player_connection_lost);
					break;
				// Shows an alert built on the static context. If the dialog cannot be created, for
				// example because no window is attached, the failure is only logged.
				case UKRDRadioPlayerService.MESSAGE_OUT_ERROR_UNABLE_TO_PLAY:
					objStopStartButton.setImageResource(intPlay);
					objStopStartButton.setTag(R.id.is_blank, "");
					objStopStartButton.setContentDescription(objUKRDRadioAppHome.getResources().getString(
							R.string.acc_play));
					try {
						AlertDialog.Builder objDialog = new AlertDialog.Builder(UKRDRadioAppHome.getContext());
						objDialog.setTitle(R.string.player_dialog_title)
								.setMessage(R.string.player_dialog_media_player_error)
								.setPositiveButton("OK", null).setCancelable(true)
								.create().show();
					} catch (Exception e) {
						Log.e("UKRDRadioAppHome","Unable to create dialog to display media player error");
					}
					break;
				// For this message, obj carries the new NowPlayingItem.
				case UKRDRadioNowPlayingService.MESSAGE_OUT_NOWPLAYING_CHANGED:
					objUKRDRadioAppHome.updateNowPlaying((NowPlayingItem) objMessage.obj);
					break;
				// Each now-playing error is handled the same way: a freshly constructed
				// NowPlayingItem is passed on, so the display resets to whatever an empty item
				// shows.
				case UKRDRadioNowPlayingService.MESSAGE_OUT_ERROR_UNABLE_TO_RESOLVE_NOWPLAYING_HOST_ADDRESS:
				case UKRDRadioNowPlayingService.MESSAGE_OUT_ERROR_SOCKET_IO_ERROR:
				case UKRDRadioNowPlayingService.MESSAGE_OUT_ERROR_UNABLE_TO_DECODE_INPUT:
				case UKRDRadioNowPlayingService.MESSAGE_OUT_ERROR_RESPONSE_REQUIRED_PROPERTY_MISSING:
				case UKRDRadioNowPlayingService.MESSAGE_OUT_ERROR_UNABLE_TO_RESOLVE_XML_URL:
				case UKRDRadioNowPlayingService.MESSAGE_OUT_ERROR_UNABLE_TO_FETCH_XML:
				case UKRDRadioNowPlayingService.MESSAGE_OUT_ERROR_UNABLE_TO_PARSE_XML:
					NowPlayingItem objNowPlayingItem = new NowPlayingItem();
					objUKRDRadioAppHome.updateNowPlaying(objNowPlayingItem);
					break;
				// Unknown codes are logged and handed to the base Handler.
				default:
					Log.w("UKRDRadioAppHome","Warning: IncomingPlayerHandler: Unknown message: "
									+ objMessage.what);
					super.handleMessage(objMessage);
					break;
				}
			}
		}
	}

	// Phone calls
	private Intent objCallIntent;

	// Panel visibility
	private boolean blnShowSettingsSlider = false;
	/**
	 * These slider flags are set only by the show and hide buttons and by the menu key on xlarge
	 * screens. They are saved with the instance state and replayed by redrawSliders.
	 */
	private boolean blnShowContactSlider = false;
	private boolean blnShowNowPlayingSlider = false;
	/**
	 * Set from the launch extra, onNewIntent, a station change, a transmitter change while
	 * playing, or a play press. It is sent to the service as arg2 (1 or 0) and consumed by the
	 * ready message.
	 */
	private boolean blnForcePlayForAlarmOrFirstStart = false;

	// Main view to show on setup; negative for none
	private int intMainViewToDisplay = -1;

	/**
	 * showMainView compares against this field to skip redundant switches and to pick the slide
	 * direction. The back key branches on it too.
	 */
	private int intMainViewCurrentlyDisplayed = VIEW_LISTEN;

	// For handling main view screen animations & manipulate orientation
	private boolean blnDisableViewAnimation = false;

	// Handling list views
	private Bundle objViewStates = new Bundle();

	// Handling stations
	private ArrayList<Station> arrStations;
	/**
	 * The parcelled copy is restored from the saved state. Otherwise the station is looked up by
	 * ID in arrStations, and the last fallback is the station matching the package.
	 */
	private Station objCurrentStation;
	/**
	 * The transmitter index sent to the player service as arg1. It is reloaded from objDbAdapter
	 * whenever settings return.
	 */
	private int intTransmitterToListenTo;

	// Handling favourites
	private ArrayList<NowPlayingItem> arrFavouriteNowPlayingItems;

	// Handling schedule
	private boolean blnScheduleCached = false; // see save & restore instance state
	/**
	 * Set after DisplayScheduleAsync finishes. showSchedule clears it again when the flipper has
	 * no children, which forces a rebuild.
	 */
	private boolean blnScheduleGenerated = false;

	// Handling schedule's tasks
	private DisplayScheduleAsync objDisplayScheduleAsync;

	/**
	 * True from DisplayScheduleAsync.onPreExecute until it finishes or is cancelled. It stops
	 * showSchedule from starting a second build.
	 */
	private boolean blnScheduleAsyncTaskRunning = false;

	// Handling schedule's update dialog
	private boolean blnScheduleUpdatingDialogDisplayed = false;
	
	// Handling EPG's tasks
	private UpdateEPGAsync objUpdateEPGForCurrentStationAsync;

	// Handling RSS
	private String strLastRSSURL = "";
	
	// Handling RSS's update dialog
	private boolean blnRSSUpdatingDialogDisplayed = false;

	// Handling current playing item
	private NowPlayingItem objLastNowPlayingItem; // for favourites
	/**
	 * The item shown now. objLastNowPlayingItem above only changes when an item has artist
	 * details, so tagging still works while the display shows "waiting for next track".
	 */
	private NowPlayingItem objCurrentNowPlayingItem;

	// Handling RSS feeds
	private ArrayList<Feed> arrRSSFeeds;
	/**
	 * Restored from the saved state, so onResume can reopen the RSS list when that view was
	 * showing.
	 */
	private Feature objLastRSSFeature = null;
	private int intLastRSSPosition;

	// Facebook sharing
	private FacebookConnector objFacebookConnector;

	// To support restoring panels in correct state
	private int intScheduleDisplayedDay = 0;

	/**
	 * Set before a new page is requested. onPageFinished then clears the history once more,
	 * because clearHistory before loadUrl still keeps the page that was current at that moment.
	 */
	private boolean blnClearWebViewHistory;

	// Advert display retries
	private int intShowAdvertAttempts = 0;

	/**
	 * Refreshes the station XML cache file off the UI thread. Nothing is done with the result in
	 * this class.
	 */
	class UpdateStationXMLCache extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void ... unused){
			Station.updateStationXMLCacheFile(
					getApplicationContext(),
					false);
			return null;
		}
	};

	/**
	 * Fetches one EPG feed for each of the next seven days into the station's arrSchedulePerDay.
	 * When the argument is true, or no list exists yet, it starts from an empty list and marks the
	 * schedule uncached. Otherwise it resumes after the days already present.
	 */
	class UpdateEPGAsync extends AsyncTask<Boolean, Void, Void> {
		@Override
		protected Void doInBackground(Boolean... arrParams) {
			Log.d("UKRDRadioAppHome", "UpdateEPGAsync.doInBackground()");
			if (objCurrentStation.strEPGURL != null
					&& objCurrentStation.strEPGURL != "") {
				// The argument is read without a length check, so every caller passes exactly one
				// Boolean.
				if (objCurrentStation.arrSchedulePerDay == null || arrParams[0]) {
					objCurrentStation.arrSchedulePerDay = new ArrayList<com.daldedor.radioapp.epg.Feed>();
					blnScheduleCached = false;
				}
				// The loop starts at the current size, so an interrupted fetch resumes. With days
				// 0 to 2 present, it fetches days 3 to 6, each dated that many days from today.
				for (int intDay = objCurrentStation.arrSchedulePerDay.size(); intDay < 7
						&& !isCancelled(); intDay++) {
					Log.d("UKRDRadioAppHome", "UpdateEPGAsync.doInBackground() - Day " + intDay);
					Calendar dtScheduleDate = Calendar.getInstance();
					dtScheduleDate.add(Calendar.DATE, intDay);
					com.daldedor.radioapp.epg.Feed objEPG = new com.daldedor.radioapp.epg.Feed(
							objCurrentStation.strEPGURL, dtScheduleDate.getTime());
					objEPG.update();
					// A day is added only if it is next in order and the task was not cancelled. A
					// cancelled fetch therefore leaves no partial day behind.
					if (intDay == objCurrentStation.arrSchedulePerDay.size()
							&& !isCancelled()) {
						objCurrentStation.arrSchedulePerDay.add(intDay, objEPG);
					}
				}
				// The schedule counts as cached only when the loop ran to the end.
				// onSaveInstanceState saves this flag so a restart does not fetch again.
				if (!isCancelled()) {
					blnScheduleCached = true;
				}
			}
			return null;
		}
	}

	/*
	 * LIFECYCLE
	 */

	public UKRDRadioAppHome(){
		// Records the newest instance for the static getContext().
		super();
		objThis = this;
	}
	/**
	 * Chooses the layout, opens the database, and resolves the stations, current station and
	 * adverts from the saved state or the launch extras, with fallbacks for each. It then sets up
	 * Facebook and the crash-report preference and calls setup(). A layout is picked before
	 * getViewType because that method inspects the inflated views.
	 */
	@Override
	public void onCreate(Bundle objSavedInstanceState) {
		Log.d("UKRDRadioAppHome", "onCreate()");
		super.onCreate(objSavedInstanceState);

		// Set the appropriate content view and setup
		if (getApplicationContext().getPackageName().contains("manx")) {
			// A package name containing "manx" selects a different home layout.
			// updateNowPlayingShow uses the same test.
			setContentView(R.layout.home_manx);
		} else {
			setContentView(R.layout.home);
		}

		// Setup database
		objDbAdapter = new DbAdapter(
				UKRDRadioAppHome.getContext());
		// The database must be open before getStationTransmitter is called below.
		objDbAdapter.open();

		// Get view type
		intViewType = getViewType();

		// Has android stopped & restarted the application?
		if (objSavedInstanceState != null) {
			// Called directly so the stations and current station exist before setup(). Its guard
			// makes the framework's later call do nothing.
			onRestoreInstanceState(objSavedInstanceState);
		} else {
			Bundle objBundle = getIntent().getExtras();
			if (objBundle != null) {
				// A launch without a station list in the extras loads the list again.
				arrStations = objBundle.getParcelableArrayList(KEY_STATIONS);
				if(arrStations==null){
					arrStations = Station.loadStations(UKRDRadioAppHome.getContext(), false);
				}
				String strCurrentStationID = objBundle
						.getString(KEY_CURRENT_STATION_ID);
				if (strCurrentStationID != null) {
					objCurrentStation = Station.getStationByID(arrStations,
							strCurrentStationID);
				}
				objAdverts = objBundle
						.getParcelable(KEY_ADVERTS);
				// Both a station switch and an alarm launch can ask for playback to start as soon
				// as the service is ready.
				blnForcePlayForAlarmOrFirstStart = objBundle
						.getBoolean(EXTRA_FORCE_START_PLAYING, false);
			}

			// Tablet shouldn't show listen panel on load
			if (intViewType == VIEW_TYPE_XLARGE) {
				// Tablets open on the features view instead of the listen view.
				intMainViewToDisplay = VIEW_FEATURES;
			}
		}

		// This covers launches with no extras at all.
		if(arrStations==null){
			arrStations = Station.loadStations(UKRDRadioAppHome.getContext(), false);
		}

		// Requires current station from saved instance state or extras to work
		if(objCurrentStation == null){
			// Falls back to the station that matches this package when neither the saved state nor
			// the extras named one.
			objCurrentStation = Station.getStationForPackage(UKRDRadioAppHome.getContext(), arrStations);
		}
		// Every path above leaves objCurrentStation set, so this lookup and the lines below assume
		// it is not null.
		intTransmitterToListenTo = objDbAdapter.getStationTransmitter(objCurrentStation);

		// Setup Facebook connector with link to correct fields
		if(objCurrentStation.strFacebookAppID!= null && objCurrentStation.strFacebookAppID != ""){
			objFacebookConnector = new FacebookConnector(objCurrentStation.strFacebookAppID,
					UKRDRadioAppHome.getContext(),
					getApplicationContext(),
					FACEBOOK_PERMISSIONS);
		}

		// Disable crash reports if the station doesn't want them
		SharedPreferences objSharedPreferences = getSharedPreferences(UKRDRadioAppHome.PREFERENCES_NAME, Context.MODE_PRIVATE);
		// If the station wants crash reports, or reports are already disabled, nothing is written.
		// Otherwise the disable flag is stored.
		if (objCurrentStation.blnSendCrashReports || objSharedPreferences.getBoolean(PREFERENCE_DISABLE_CRASH_REPORT,
				false)) {
			// Nothing to change
		} else {
			SharedPreferences.Editor objEditor = objSharedPreferences.edit();
			objEditor.putBoolean(PREFERENCE_DISABLE_CRASH_REPORT, true);
			objEditor.commit();
		}

		// setup() needs objCurrentStation and arrStations, which is why it runs last.
		setup();
	}

	@Override
	protected void onNewIntent(Intent objIntent) {
		Log.d("UKRDRadioAppHome", "onNewIntent()");
		// Only the force-start extra is read from a new intent. Its station and list extras are
		// ignored by this method.
		blnForcePlayForAlarmOrFirstStart = objIntent.getBooleanExtra(EXTRA_FORCE_START_PLAYING, false);
		super.onNewIntent(objIntent);
	}

	@Override
	protected void onStart() {
		Log.d("UKRDRadioAppHome", "onStart()");
		super.onStart();
		// Redone on every start: colours, logo, tagline, the ServiceConnection, the schedule and
		// the features.
		setupForState();
	}

	@Override
	protected void onSaveInstanceState(Bundle objOutStateBundle) {
		Log.d("UKRDRadioAppHome", "onSaveInstanceState()");
		// Records the current view, the stations, the adverts, now playing, the sliders and the
		// schedule day, along with list positions, RSS caches and the WebView history. Running
		// schedule tasks are cancelled and flagged so the restore can restart them.
		super.onSaveInstanceState(objOutStateBundle);

		// Cancel running schedule tasks and restart them on restore
		if (objDisplayScheduleAsync != null
				&& objDisplayScheduleAsync.getStatus() == AsyncTask.Status.RUNNING) {
			// Cancelling here keeps a task from touching the old activity's views after the
			// configuration change.
			objOutStateBundle.putBoolean(KEY_SCHEDULE_UPDATE_DISPLAY_ASYNC,
					true);
			objDisplayScheduleAsync.cancel(true);
		}
		if (objUpdateEPGForCurrentStationAsync != null
				&& objUpdateEPGForCurrentStationAsync.getStatus() == AsyncTask.Status.RUNNING) {
			objOutStateBundle.putBoolean(KEY_SCHEDULE_UPDATE_EPG_ASYNC, true);
			objUpdateEPGForCurrentStationAsync.cancel(true);
		}

		objOutStateBundle.putInt(KEY_MAIN_VIEW_CURRENTLY_DISPLAYED, intMainViewCurrentlyDisplayed);
		objOutStateBundle.putParcelableArrayList(KEY_STATIONS, arrStations);
		objOutStateBundle.putParcelable(KEY_ADVERTS, objAdverts);
		objOutStateBundle.putParcelable(KEY_CURRENT_NOW_PLAYING_ITEM, objCurrentNowPlayingItem);
		objOutStateBundle.putString(KEY_CURRENT_STATION_ID, objCurrentStation.strID);
		objOutStateBundle.putParcelable(KEY_CURRENT_STATION, objCurrentStation);
		objOutStateBundle.putBoolean(EXTRA_FORCE_START_PLAYING, blnForcePlayForAlarmOrFirstStart);
		objOutStateBundle.putBoolean(KEY_SHOW_SETTINGS_SLIDER, blnShowSettingsSlider);
		objOutStateBundle.putBoolean(KEY_SHOW_CONTACT_SLIDER, blnShowContactSlider);
		objOutStateBundle.putBoolean(KEY_SHOW_NOW_PLAYING_SLIDER, blnShowNowPlayingSlider);
		objOutStateBundle.putInt(KEY_SCHEDULE_DISPLAYED_DAY, intScheduleDisplayedDay);

		try {
			// Save state of schedule
			ViewFlipper objScheduleViewFlipper = (ViewFlipper) findViewById(R.id.scheduleViewFlipper);
			// Only the list for the displayed day is saved. If the flipper is missing or empty,
			// the exception is swallowed and no schedule position is stored.
			ListView objScheduleListView = (ListView) objScheduleViewFlipper.getChildAt(objScheduleViewFlipper.getDisplayedChild());
			addViewToSaveInstanceState(objOutStateBundle, objScheduleListView, KEY_SCHEDULE_LIST);
		} catch (Exception e) {
			// Deliberate no action
		}
		// Saving the cached flag lets the restored activity skip the EPG fetch in setup().
		objOutStateBundle.putBoolean(KEY_SCHEDULE_CACHED, blnScheduleCached);
		objOutStateBundle.putBoolean(KEY_SCHEDULE_UPDATING_DIALOG_DISPLAYED, blnScheduleUpdatingDialogDisplayed);

		// Save state of lists
		ListView objFavouritesListView = (ListView) findViewById(R.id.favouritesListView);
		// Each list is saved only when its view exists in the current layout.
		if (objFavouritesListView != null) {
			addViewToSaveInstanceState(objOutStateBundle, objFavouritesListView, KEY_FAVOURITES_LIST);
		}
		GridView objFeaturesGridView = (GridView) findViewById(R.id.featuresGrid);
		if (objFeaturesGridView != null) {
			addViewToSaveInstanceState(objOutStateBundle, objFeaturesGridView, KEY_FEATURES_GRID);
		}
		ListView objFeaturesRSSListView = (ListView) findViewById(R.id.featuresRSSListView);
		if (objFeaturesRSSListView != null) {
			addViewToSaveInstanceState(objOutStateBundle, objFeaturesRSSListView, KEY_FEATURES_RSS_LIST);
		}
		ListView objStationsListView = (ListView) findViewById(R.id.stationsListView);
		if (objStationsListView != null) {
			addViewToSaveInstanceState(objOutStateBundle, objStationsListView, KEY_STATIONS_LIST);
		}
		// The feature, its position and the feed cache let onResume rebuild the RSS view.
		objOutStateBundle.putParcelable(KEY_RSS_FEATURE, objLastRSSFeature);
		objOutStateBundle.putInt(KEY_RSS_POSITION, intLastRSSPosition);
		objOutStateBundle.putParcelableArrayList(KEY_RSS_FEEDS, arrRSSFeeds);

		// Saves the back and forward history into the same bundle. onRestoreInstanceState reads it
		// back into featuresWebView.
		objWebView.saveState(objOutStateBundle);
	}

	/**
	 * Saves the list parcel, the first visible position and the top pixel of the first child. With
	 * position 12 and top -30, the restore calls setSelectionFromTop(12, -30), so the partly
	 * scrolled row lines up exactly.
	 */
	private void addViewToSaveInstanceState(Bundle objOutStateBundle, ListView objListView, String strPrefix) {
		objOutStateBundle.putParcelable(strPrefix + POST_LIST_STATE, objListView.onSaveInstanceState());
		objOutStateBundle.putInt(strPrefix + POST_LIST_POSITION, objListView.getFirstVisiblePosition());

		// An empty list has no child, so the offset is stored as 0.
		View objItem = objListView.getChildAt(0);
		objOutStateBundle.putInt(strPrefix + POST_ITEM_POSITION, (objItem == null) ? 0 : objItem.getTop());
	}

	/**
	 * The grid version saves only the first visible position. Grids are restored with setSelection
	 * and no offset.
	 */
	private void addViewToSaveInstanceState(Bundle objOutStateBundle, GridView objGridView, String strPrefix) {
		objOutStateBundle.putParcelable(strPrefix + POST_LIST_STATE, objGridView.onSaveInstanceState());
		objOutStateBundle.putInt(strPrefix + POST_LIST_POSITION, objGridView.getFirstVisiblePosition());
	}

	/**
	 * onCreate calls this directly and the framework calls it again after onStart. The guard flag
	 * makes only the first call do any work. List positions are copied into objViewStates because
	 * the lists are not populated yet; each is applied once its adapter is set.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle objSavedInstanceState) {
		Log.d("UKRDRadioAppHome", "onRestoreInstanceState()");
		if (!blnInstanceStateRestored) {

			super.onRestoreInstanceState(objSavedInstanceState);

			blnInstanceStateRestored = true;
			objViewStates = new Bundle();
			// setup() and the saved-state check treat a value above 0 as a view to reopen.
			// VIEW_LISTEN is 0, so it simply stays the default view.
			intMainViewToDisplay = objSavedInstanceState.getInt(KEY_MAIN_VIEW_CURRENTLY_DISPLAYED);

			// Handling station
			arrStations = objSavedInstanceState.getParcelableArrayList(KEY_STATIONS);
			objAdverts = objSavedInstanceState.getParcelable(KEY_ADVERTS);
			objCurrentNowPlayingItem = objSavedInstanceState.getParcelable(KEY_CURRENT_NOW_PLAYING_ITEM);
			// The full parcelled station replaces the ID lookup used on fresh launches, so
			// in-memory details such as the cached schedule come back with it.
			objCurrentStation = objSavedInstanceState.getParcelable(KEY_CURRENT_STATION);
			blnForcePlayForAlarmOrFirstStart = objSavedInstanceState.getBoolean(EXTRA_FORCE_START_PLAYING, false);
			blnShowSettingsSlider = objSavedInstanceState.getBoolean(KEY_SHOW_SETTINGS_SLIDER);
			blnShowContactSlider = objSavedInstanceState.getBoolean(KEY_SHOW_CONTACT_SLIDER);
			blnShowNowPlayingSlider = objSavedInstanceState.getBoolean(KEY_SHOW_NOW_PLAYING_SLIDER);
			intScheduleDisplayedDay = objSavedInstanceState.getInt(KEY_SCHEDULE_DISPLAYED_DAY);

			// Restore state of schedule
			blnScheduleCached = objSavedInstanceState.getBoolean(KEY_SCHEDULE_CACHED, false);
			blnScheduleUpdatingDialogDisplayed = objSavedInstanceState.getBoolean(KEY_SCHEDULE_UPDATING_DIALOG_DISPLAYED, false);

			// Restore state of lists & grids
			copyViewStateFromSavedStateToViewBundle(objSavedInstanceState, KEY_SCHEDULE_LIST);
			// Only the prefixes present in the saved bundle are copied, so lists that were never
			// shown keep their default position.
			copyViewStateFromSavedStateToViewBundle(objSavedInstanceState, KEY_FAVOURITES_LIST);
			copyViewStateFromSavedStateToViewBundle(objSavedInstanceState, KEY_FEATURES_GRID);
			copyViewStateFromSavedStateToViewBundle(objSavedInstanceState, KEY_FEATURES_RSS_LIST);
			copyViewStateFromSavedStateToViewBundle(objSavedInstanceState, KEY_STATIONS_LIST);
			objLastRSSFeature = objSavedInstanceState.getParcelable(KEY_RSS_FEATURE);
			intLastRSSPosition = objSavedInstanceState.getInt(KEY_RSS_POSITION);
			arrRSSFeeds = objSavedInstanceState.getParcelableArrayList(KEY_RSS_FEEDS);

			// A restore after a configuration change finds featuresWebView in the content view set
			// earlier in onCreate.
			WebView objWV = (WebView) findViewById(R.id.featuresWebView);
			if (objWV != null) {
				objWV.restoreState(objSavedInstanceState);
			}

			// Redraws the saved track and the show title straight away, before the service sends a
			// fresh item.
			updateNowPlaying(objCurrentNowPlayingItem);

			// Restart schedule tasks cancelled on save
			if (objSavedInstanceState.getBoolean(KEY_SCHEDULE_UPDATE_EPG_ASYNC, false)) {
				// Restarted with false, so the days fetched before the save are kept and only the
				// missing ones are fetched.
				objUpdateEPGForCurrentStationAsync = new UpdateEPGAsync();
				objUpdateEPGForCurrentStationAsync.execute(false);
			}
			if (objSavedInstanceState.getBoolean(KEY_SCHEDULE_UPDATE_DISPLAY_ASYNC, false)) {
				objDisplayScheduleAsync = new DisplayScheduleAsync();
				objDisplayScheduleAsync.execute();
			}

			// Use main view to display as trigger for disabling animation
			if (intMainViewToDisplay > 0) {
				// The first showMainView after the restore jumps straight to the saved view with
				// no slide.
				blnDisableViewAnimation = true;
			}
		}
	}

	/**
	 * @param objSavedInstanceState Saved instance state holding the view state
	 * @param strPrefix Key prefix of the view
	 */
	private void copyViewStateFromSavedStateToViewBundle(Bundle objSavedInstanceState, String strPrefix) {
		// The item offset is optional because the grid saves none. Missing keys leave that prefix
		// out of objViewStates.
		if (objSavedInstanceState.containsKey(strPrefix + POST_LIST_STATE)) {
			objViewStates.putParcelable(strPrefix + POST_LIST_STATE, objSavedInstanceState.getParcelable(strPrefix + POST_LIST_STATE));
			objViewStates.putInt(strPrefix + POST_LIST_POSITION, objSavedInstanceState.getInt(strPrefix + POST_LIST_POSITION));
			if (objSavedInstanceState.containsKey(strPrefix + POST_ITEM_POSITION)) {
				objViewStates.putInt(strPrefix + POST_ITEM_POSITION, objSavedInstanceState.getInt(strPrefix + POST_ITEM_POSITION));
			}
		}
	}

	/**
	 * Applies a stored position once. The keys are then removed, so a later adapter reset does not
	 * jump back. A missing item offset reads as 0.
	 */
	private void restoreViewStateFromBundle(ListView objListView, String strPrefix) {
		if (objViewStates.containsKey(strPrefix + POST_LIST_STATE)) {
			// Reset the previous position of the list
			objListView.onRestoreInstanceState(objViewStates.getParcelable(strPrefix + POST_LIST_STATE));

			// A grid prefix given to this list method would leave the item offset at getInt's
			// default of 0.
			int intList = objViewStates.getInt(strPrefix + POST_LIST_POSITION);
			int intItem = objViewStates.getInt(strPrefix + POST_ITEM_POSITION);
			objListView.setSelectionFromTop(intList, intItem);

			objViewStates.remove(strPrefix + POST_LIST_STATE);
			objViewStates.remove(strPrefix + POST_LIST_POSITION);
			objViewStates.remove(strPrefix + POST_ITEM_POSITION);
		}
	}

	/**
	 * Same one-shot rule as the list version, but with setSelection and no pixel offset.
	 */
	private void restoreViewStateFromBundle(GridView objGridView, String strPrefix) {
		if (objViewStates.containsKey(strPrefix + POST_LIST_STATE)) {

			// Reset the previous position of the grid
			objGridView.onRestoreInstanceState(objViewStates.getParcelable(strPrefix + POST_LIST_STATE));
			int intSelection = objViewStates.getInt(strPrefix + POST_LIST_POSITION);
			objGridView.setSelection(intSelection);

			objViewStates.remove(strPrefix + POST_LIST_STATE);
			objViewStates.remove(strPrefix + POST_LIST_POSITION);
		}
	}

	/**
	 * Reads straight from the given bundle and removes nothing, so calling it twice applies the
	 * same position twice.
	 */
	private void restoreViewStateFromSavedInstanceState(Bundle objSavedInstanceState,
			ListView objListView, String strPrefix) {

		// Reset the previous position of the list
		if (objSavedInstanceState.containsKey(strPrefix + POST_LIST_STATE)) {
			objListView.onRestoreInstanceState(objSavedInstanceState.getParcelable(strPrefix + POST_LIST_STATE));
			int intList = objSavedInstanceState.getInt(strPrefix + POST_LIST_POSITION);
			int intItem = objSavedInstanceState.getInt(strPrefix + POST_ITEM_POSITION);
			objListView.setSelectionFromTop(intList, intItem);
		}
	}

	/**
	 * Dismisses the updating dialog while paused. The displayed flags stay set, so onResume shows
	 * the schedule dialog again. The service is unbound here and bound again in onResume.
	 */
	@Override
	protected void onPause() {
		Log.d("UKRDRadioAppHome", "onPause()");
		super.onPause();

		// The RSS and schedule updates share one dialog tag, so a single dismissal covers both.
		if (blnScheduleUpdatingDialogDisplayed || blnRSSUpdatingDialogDisplayed) {
			dismissFragmentDialog(FRAGMENT_UPDATING_DIALOG);
		}

		// Unbind player service
		unbindPlayerService();
	}

	/**
	 * Reshows the updating dialog if the schedule is still loading, binds the player service,
	 * reopens the saved sliders without animation, and reopens the RSS list if that was the
	 * current view.
	 */
	@Override
	protected void onResume() {
		Log.d("UKRDRadioAppHome", "onResume()");
		super.onResume();
		if (blnScheduleUpdatingDialogDisplayed) {
			showUpdatingDialog();
		}
		// bindPlayerService uses the ServiceConnection that setupForState created in onStart.
		bindPlayerService();
		redrawSliders();

		// Handling features RSS
		if (intMainViewCurrentlyDisplayed == VIEW_FEATURES_RSS
				&& objLastRSSFeature != null) {
			displayFeatureRSSFeed(objLastRSSFeature, intLastRSSPosition);
		}
	}

	/**
	 * Detaches drawables and child views to release the view tree, and closes the database opened
	 * in onCreate.
	 */
	@Override
	protected void onDestroy() {
		Log.d("UKRDRadioAppHome", "onDestroy()");
		super.onDestroy();
		unbindDrawables(findViewById(R.id.home));
		objDbAdapter.close();
		System.gc();
	}

	/**
	 * Every result is forwarded to Facebook's callback first. The switch then handles only the
	 * settings request.
	 */
	@Override
	public void onActivityResult(int intRequestCode, int intResultCode,
			Intent objResultIntent) {
		super.onActivityResult(intRequestCode, intResultCode, objResultIntent);
		if (objFacebookConnector != null) {
			objFacebookConnector.getFacebook().authorizeCallback(intRequestCode,
					intResultCode, objResultIntent);
		}
		switch (intRequestCode) {
		case REQUEST_SETTINGS:
			handleSettingsResult(intResultCode, objResultIntent);
			break;
		}
	}

	/**
	 * The transmitter is re-read from the database even when settings were cancelled, because the
	 * settings screen may store a new choice. If it changed while playing, the force flag makes
	 * the service start the new transmitter.
	 */
	private void handleSettingsResult(int intResultCode, Intent objResultIntent) {
		if (intResultCode == RESULT_OK) {
			if (objResultIntent.getBooleanExtra(RESULT_PERFORM_EXIT, false)) {
				handleExit();
			}
		}
		int intSelectedTransmitter = objDbAdapter.getStationTransmitter(objCurrentStation);
		if (intSelectedTransmitter != intTransmitterToListenTo) {
			intTransmitterToListenTo = intSelectedTransmitter;
			if (blnPlaying) {
				// Ensure that starts playing from new transmitter.
				blnForcePlayForAlarmOrFirstStart = true;
			}
			sendCurrentStationAndTransmitterToPlayerService();
		}
	}

	/*
	 * PLAYER FOREGROUND SERVICE
	 */
	private ServiceConnection objPlayerServiceConnection;

	/**
	 * startService comes before bindService, so the service keeps running after unbind in onPause.
	 * The bound flag is set at once, whether or not the connection has arrived yet.
	 */
	private void bindPlayerService() {
		Log.d("UKRDRadioAppHome", "bindPlayerService()");
		startService(new Intent(UKRDRadioAppHome.getContext(),
				UKRDRadioPlayerService.class));
		bindService(new Intent(UKRDRadioAppHome.getContext(),
				UKRDRadioPlayerService.class), objPlayerServiceConnection,
				Context.BIND_AUTO_CREATE);
		blnPlayerServiceBound = true;
		Log.d("UKRDRadioAppHome", "END bindPlayerService()");
	}

	/**
	 * Tells the service to drop this client before unbinding, which stops replies to a paused
	 * activity. An unbind of a service that is not bound is swallowed.
	 */
	private void unbindPlayerService() {
		if (blnPlayerServiceBound) {
			if (objRemotePlayerMessenger != null) {
				try {
					objRemotePlayerMessenger.send(Message
							.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_UNREGISTER_CLIENT));
				} catch (RemoteException e) {
					// Ignore
				}
			}
			try {
				unbindService(objPlayerServiceConnection);
			} catch (Exception exception) {
				// Service may already be unbound
			}
			blnPlayerServiceBound = false;
		}
	}

	/*
	 * CLEAN UP
	 */
	private void unbindDrawables(View objRootView) {
		// Walks the view tree depth first. It clears each background's callback and empties every
		// group except AdapterView subclasses, whose removeAllViews throws
		// UnsupportedOperationException.
		if (objRootView != null) {
			if (objRootView.getBackground() != null) {
				objRootView.getBackground().setCallback(null);
			}
			if (objRootView instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) objRootView).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) objRootView).getChildAt(i));
				}
				if (!(objRootView instanceof AdapterView<?>)) {
					try {
						((ViewGroup) objRootView).removeAllViews();
					} catch (Exception exception) {
						// Ignore
					}
				}
			}
		}
	}

	/*
	 * MENUS
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu objMenu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater objMenuInflator = getMenuInflater();
		// The menu resource holds the tag, share, buy, info, settings and exit items handled
		// below.
		objMenuInflator.inflate(R.menu.home, objMenu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem objMenuItem) {
		// Each known item is consumed. Any other item goes to the superclass, whose return value
		// is passed on.
		boolean blnConsumed = true;
		if (objMenuItem.getItemId() == R.id.menuTag) {
			handleTag();
		} else if (objMenuItem.getItemId() == R.id.menuShare) {
			handleShare();
		} else if (objMenuItem.getItemId() == R.id.menuBuy) {
			handleBuy(objCurrentNowPlayingItem, objCurrentStation);
		} else if (objMenuItem.getItemId() == R.id.menuInfo) {
			showInfo();
		} else if (objMenuItem.getItemId() == R.id.menuSettings) {
			showSettings();
		} else if (objMenuItem.getItemId() == R.id.menuExit) {
			handleExit();
		} else {
			blnConsumed = super.onOptionsItemSelected(objMenuItem);
		}
		return blnConsumed;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu objMenu) {
		// The track-related group is visible only when the current item has artist details, as
		// judged by showPlayOptions.
		objMenu.setGroupVisible(R.id.menuPlayingGroup,
				showPlayOptions(objCurrentNowPlayingItem));
		return true;
	}

	/**
	 * overridePendingTransition is looked up by reflection once per class load. On platforms
	 * without it the field is null and the helper does nothing.
	 */
	private static Method overridePendingTransition;

	static {
		try {
			overridePendingTransition = Activity.class
					.getMethod("overridePendingTransition", int.class,
							int.class);
		} catch (NoSuchMethodException e) {
			overridePendingTransition = null;
		}
	}

	/**
	 * Applies enter and exit animations after startActivity when the platform supports them.
	 * Invocation errors are ignored.
	 */
	public static void overridePendingTransition(Activity activity,
			int animEnter, int animExit) {
		if (overridePendingTransition != null) {
			try {
				overridePendingTransition.invoke(activity, animEnter, animExit);
			} catch (Exception e) {
				// Ignore
			}
		}
	}

	/**
	 * The info screen receives the current station as a parcel.
	 */
	private void showInfo() {
		Intent objInfoIntent = new Intent(UKRDRadioAppHome.getContext(), Info.class);
		objInfoIntent.putExtra(KEY_CURRENT_STATION, objCurrentStation);
		startActivity(objInfoIntent);
		overridePendingTransition(getContext(),
				R.anim.slide_left_in_no_fade, R.anim.slide_left_out_no_fade);
	}

	/**
	 * Opens settings with the station, the current transmitter and the high-quality preference.
	 * handleSettingsResult processes the result because of REQUEST_SETTINGS.
	 */
	private void showSettings() {
		Intent objSettingsIntent = new Intent(UKRDRadioAppHome.getContext(), Settings.class);
		objSettingsIntent.putExtra(KEY_CURRENT_STATION, objCurrentStation);
		objSettingsIntent.putExtra(KEY_TRANSMITTER, intTransmitterToListenTo);
		SharedPreferences objSharedPreferences = getSharedPreferences(
				UKRDRadioAppHome.PREFERENCES_NAME, Context.MODE_PRIVATE);
		objSettingsIntent
				.putExtra(
						KEY_ALWAYS_USE_HIGH_QUALITY_STREAMS,
						objSharedPreferences.getBoolean(
								KEY_ALWAYS_USE_HIGH_QUALITY_STREAMS, false));
		startActivityForResult(objSettingsIntent, REQUEST_SETTINGS);
		overridePendingTransition(getContext(),
				R.anim.slide_left_in_no_fade, R.anim.slide_left_out_no_fade);
	}

	/**
	 * Alarm setup needs only the current station.
	 */
	private void showAlarm() {
		Intent objAlarmSetupIntent = new Intent(UKRDRadioAppHome.getContext(), AlarmSetup.class);
		objAlarmSetupIntent.putExtra(KEY_CURRENT_STATION, objCurrentStation);
		startActivity(objAlarmSetupIntent);
		overridePendingTransition(getContext(),
				R.anim.slide_left_in_no_fade, R.anim.slide_left_out_no_fade);
	}

	/*
	 * MAIN CODE (that isn't left on separate classes)
	 */
	private void setup() {
		// Starts the favourites load and, unless the schedule is cached or already loading, the
		// EPG fetch. It then wires the listeners, starts the adverts and station-cache tasks,
		// fills the station list, and shows any view chosen by onCreate or the restore.
		Log.d("UKRDRadioAppHome", "setup()");
		homeGetFavourites objGetFavouritesAsync = new homeGetFavourites();
		objGetFavouritesAsync.execute();
		// The running check keeps a second EPG task from competing with one restarted by
		// onRestoreInstanceState.
		if (!blnScheduleCached
				&& ((objUpdateEPGForCurrentStationAsync == null) || (objUpdateEPGForCurrentStationAsync
						.getStatus() != AsyncTask.Status.RUNNING))) {
			objUpdateEPGForCurrentStationAsync = new UpdateEPGAsync();
			objUpdateEPGForCurrentStationAsync.execute(false);
		}
		addListeners();
		homeGetAdverts objGetAdvertsAsync = new homeGetAdverts();
		objGetAdvertsAsync.execute();
		UpdateStationXMLCache objUpdateStationXMLCache = new UpdateStationXMLCache();
		objUpdateStationXMLCache.execute();
		setupStations();
		// Values above 0 only. VIEW_LISTEN is already showing, and -1 means nothing was chosen.
		if (intMainViewToDisplay > 0) {
			showMainView(intMainViewToDisplay);
		}
	}

	/**
	 * Reapplies the station's colours, logo and tagline. It shows the transmitter dialog on a
	 * station's first start, creates the ServiceConnection, and resets the schedule and features.
	 */
	private void setupForState() {
		Log.d("UKRDRadioAppHome", "setupForState()");
		setupColours();
		ImageView objIcon = (ImageView) findViewById(R.id.homeIcon);
		if (objIcon != null) {
			objCurrentStation.setLogoImage(UKRDRadioAppHome.getContext(), objIcon, false);
		}
		final MarqueeView objStationTagText = (MarqueeView) findViewById(R.id.txtStationTagline);
		if (objStationTagText != null) {
			objStationTagText.setMarqueeText(objCurrentStation.strInfo);

			// The marquee scrolls one way instead of bouncing. Its start waits 500 ms.
			objStationTagText.blnBounce = false;
			Handler objHandler = new Handler();
			final Runnable objStartMarquee = new Runnable() {
				@Override
				public void run() {
					objStationTagText.startMarquee();
				}
			};
			objHandler.postDelayed(objStartMarquee, 500);
		}

		// Show transmitter options upon first start up for this station.
		SharedPreferences objSharedPreferences = getSharedPreferences(
				UKRDRadioAppHome.PREFERENCES_NAME, Context.MODE_PRIVATE);
		// The flag is written before the dialog is shown, so a dismissed or interrupted dialog is
		// not offered again for this station.
		boolean blnHasPreviouslySelectedStation = objSharedPreferences
				.getBoolean(
						PREFERENCE_HAS_BEEN_SHOWN_TRANSMITTER_DIALOG_FOR_STATION
								+ objCurrentStation.strID, false);
		if (!blnHasPreviouslySelectedStation
				&& objCurrentStation.blnAskForTransmitterChoice) {
			SharedPreferences.Editor objEditor = objSharedPreferences.edit();
			objEditor.putBoolean(
					PREFERENCE_HAS_BEEN_SHOWN_TRANSMITTER_DIALOG_FOR_STATION
							+ objCurrentStation.strID, true);
			objEditor.commit();
			showTransmitterDialog();
		}

		// This must run before onResume, which binds using the connection created here.
		setupPlayerService();
		setupSchedule();
		setupFeatures();

		Log.d("UKRDRadioAppHome", "END setupForState()");
	}

	/**
	 * The dialog's save callback is onTransmitterDialogSave.
	 */
	private void showTransmitterDialog() {
		FragmentManager objFragmentManager = getSupportFragmentManager();
		TransmitterDialog.newInstance(objCurrentStation, getPackageName()).show(
				objFragmentManager, FRAGMENT_TRANSMITTER_DIALOG);
	}

	/**
	 * Stores a changed choice in the database and resends the station with the new transmitter. If
	 * it was playing, the force flag restarts playback there. An unchanged choice does nothing.
	 */
	@Override
	public void onTransmitterDialogSave(Station objStation, int intSelectedTransmitter) {
		if (intSelectedTransmitter != intTransmitterToListenTo) {
			intTransmitterToListenTo = intSelectedTransmitter;
			objDbAdapter.setStationTransmitter(objCurrentStation.strID, intSelectedTransmitter);
			if (blnPlaying) {
				// Ensure that starts playing from new transmitter.
				blnForcePlayForAlarmOrFirstStart = true;
			}
			sendCurrentStationAndTransmitterToPlayerService();
		}
	}

	/**
	 * The layout type is judged by which views were inflated, not by the screen configuration.
	 */
	private int getViewType() {
		LinearLayout cmdListen = (LinearLayout) findViewById(R.id.cmdShowListen);
		if (cmdListen == null) {
			return VIEW_TYPE_XLARGE;
		} else {
			return VIEW_TYPE_STANDARD;
		}
	}

	/**
	 * Paints the bars and panels from station colour keys. Each falls back to a resource colour
	 * when the station has none. Only views present in the layout are painted, and each layout
	 * type paints its own extra panels.
	 */
	private void setupColours() {
		RelativeLayout objHome = (RelativeLayout) findViewById(R.id.home);
		if (objHome != null) {
			objHome.setBackgroundColor(objCurrentStation.getColour("app_background",
							getResources().getColor(R.color.background)));
		}
		FixedViewFlipper objLogoSlider = (FixedViewFlipper) findViewById(R.id.settingsFlipper);
		if (objLogoSlider != null) {
			objLogoSlider.setBackgroundColor(objCurrentStation.getColour("bar_background",
							getResources().getColor(R.color.panel_background)));
		}
		FixedViewFlipper objOnAirFlipper = (FixedViewFlipper) findViewById(R.id.onAirFlipper);
		if (objOnAirFlipper != null) {
			objOnAirFlipper.setBackgroundColor(objCurrentStation.getColour("bar_background",
							getResources().getColor(R.color.panel_background)));
		}
		// Only the xlarge branch assigns objAdvertViewFlipper here. On standard layouts
		// displayAdverts looks it up itself.
		switch (intViewType) {
		case VIEW_TYPE_STANDARD:
			RelativeLayout objContactButtons = (RelativeLayout) findViewById(R.id.contactButtonsPanel);
			if (objContactButtons != null) {
				objContactButtons.setBackgroundColor(objCurrentStation.getColour("bar_background",
								getResources().getColor(R.color.panel_background)));
			}
			RelativeLayout objScrollingText = 
					(RelativeLayout) findViewById(R.id.scrollingTextPanel);
			if (objScrollingText != null) {
				objScrollingText.setBackgroundColor(objCurrentStation.getColour("bar_background",
								getResources().getColor(R.color.panel_background)));
			}
			FixedViewFlipper objPlayerSlider = (FixedViewFlipper) findViewById(R.id.playerFlipper);
			if (objPlayerSlider != null) {
				objPlayerSlider.setBackgroundColor(objCurrentStation.getColour("bar_background",
								getResources().getColor(R.color.panel_background)));
			}
			break;
		case VIEW_TYPE_XLARGE:
			RelativeLayout objPlayerAd = (RelativeLayout) findViewById(R.id.playerAdArea);
			if (objPlayerAd != null) {
				objPlayerAd.setBackgroundColor(objCurrentStation.getColour("panel_background",
								getResources().getColor(R.color.panel_background)));
			}
			// displayAdverts and the advert swipe handler reuse this field.
			objAdvertViewFlipper = (FixedViewFlipper) findViewById(R.id.advert_flipper);
			if (objAdvertViewFlipper != null) {
				objAdvertViewFlipper.setBackgroundColor(objCurrentStation.getColour("panel_background",
								getResources().getColor(R.color.panel_background)));
			}
			break;
		}
		RelativeLayout objSchedulePage = (RelativeLayout) findViewById(R.id.schedule);
		if (objSchedulePage != null) {
			objSchedulePage
					.setBackgroundColor(objCurrentStation.getColour("panel_background",
									getResources().getColor(R.color.panel_background)));
		}
		RelativeLayout objFeaturesPage = (RelativeLayout) findViewById(R.id.features);
		if (objFeaturesPage != null) {
			objFeaturesPage
					.setBackgroundColor(objCurrentStation.getColour("panel_background",
									getResources().getColor(R.color.panel_background)));
		}
		RelativeLayout objFeaturesRSSPage = (RelativeLayout) findViewById(R.id.features_rss);
		if (objFeaturesRSSPage != null) {
			objFeaturesRSSPage.setBackgroundColor(objCurrentStation.getColour("panel_background",
							getResources().getColor(R.color.panel_background)));
		}
		ListView objFeaturesRSSListView = (ListView) findViewById(R.id.featuresRSSListView);
		if (objFeaturesRSSListView != null) {
			objFeaturesRSSListView.setBackgroundColor(objCurrentStation.getColour("panel_background",
							getResources().getColor(R.color.panel_background)));
			objFeaturesRSSListView.setCacheColorHint(objCurrentStation.getColour("panel_background",
							getResources().getColor(R.color.panel_background)));
		}
		RelativeLayout objStationsPage = (RelativeLayout) findViewById(R.id.stations);
		if (objStationsPage != null) {
			objStationsPage
					.setBackgroundColor(objCurrentStation.getColour("panel_background",
									getResources().getColor(R.color.panel_background)));
		}
		RelativeLayout objFavouritesPage = (RelativeLayout) findViewById(R.id.favourites);
		if (objFavouritesPage != null) {
			objFavouritesPage
					.setBackgroundColor(objCurrentStation.getColour("panel_background",
									getResources().getColor(R.color.panel_background)));
		}
		ImageView objMainAreaBackground = (ImageView) findViewById(R.id.mainAreaBackground);
		if (objMainAreaBackground != null) {
			// The main area background is a fixed dark grey whatever the station colours are.
			objMainAreaBackground.setBackgroundColor(Color.parseColor("#333333"));
		}
	}

	/**
	 * Sends EXIT to the service and unbinds, then finishes. If sending fails, including when the
	 * messenger is null, the unbind is skipped but finish still runs.
	 */
	private void handleExit() {
		try {
			objRemotePlayerMessenger.send(Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_EXIT));
			if (objPlayerServiceConnection != null) {
				unbindService(objPlayerServiceConnection);
			}
		} catch (Exception e) {
			Log.e("UKRDRadioAppHome", "Error sending exit message to services");
		}

		finish();
	}

	/**
	 * Back first steps through the WebView's own history. Then it leaves the RSS list for
	 * features, leaves the web view for its return view, and otherwise goes to the home view
	 * (listen on standard, features on xlarge) before letting the system handle it. On xlarge
	 * screens from Ice Cream Sandwich on, the menu key toggles the settings panel.
	 */
	@Override
	public boolean onKeyDown(int intKeyCode, KeyEvent objEvent) {
		boolean blnConsumed = true;
		if (intKeyCode == KeyEvent.KEYCODE_BACK) {
			// This check runs whatever view is showing, so pages left in the WebView history take
			// back presses first.
			if (objWebView.canGoBack()) {
				objWebView.goBack();
			} else {
				switch (intMainViewCurrentlyDisplayed) {
				case VIEW_FEATURES_RSS:
					showMainView(VIEW_FEATURES);
					break;
				case VIEW_FEATURES_WEBVIEW:
					showMainView(intWebViewReturnToView);
					break;
				default:
					if (intViewType == VIEW_TYPE_STANDARD) {
						if (intMainViewCurrentlyDisplayed != VIEW_LISTEN) {
							showMainView(VIEW_LISTEN);
						} else {
							blnConsumed = super.onKeyDown(intKeyCode, objEvent);
						}
					} else if (intViewType == VIEW_TYPE_XLARGE) {
						if (intMainViewCurrentlyDisplayed != VIEW_FEATURES) {
							showMainView(VIEW_FEATURES);
						} else {
							blnConsumed = super.onKeyDown(intKeyCode, objEvent);
						}
					} else {
						blnConsumed = super.onKeyDown(intKeyCode, objEvent);
					}
					break;
				}
			}
		} else if (intKeyCode == KeyEvent.KEYCODE_MENU) {
			// The screen size class is read from the configuration here, separately from
			// intViewType.
			boolean blnUsingXLargeLayout = ((getResources()
					.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && blnUsingXLargeLayout) {
				// Then we want to replace with small screen menu option.
				if (!blnShowSettingsSlider) {
					showPanel(R.id.settingsFlipper, R.id.stub_settingsPanel);
					blnShowSettingsSlider = true;
				} else {
					hidePanel(R.id.settingsFlipper);
					blnShowSettingsSlider = false;
				}
			} else {
				blnConsumed = super.onKeyDown(intKeyCode, objEvent);
			}
		} else {
			blnConsumed = super.onKeyDown(intKeyCode, objEvent);
		}
		return blnConsumed;
	}

	/*
	 * SCHEDULE FUNCTIONS
	 */
	private void setupSchedule() {
		// With an EPG URL, the schedule views are emptied unless the schedule is showing. The next
		// showSchedule then sees no children and rebuilds. Without a URL, the schedule button is
		// hidden.
		LinearLayout objScheduleButton = (LinearLayout) findViewById(R.id.cmdShowSchedule);
		if (objCurrentStation.strEPGURL != null) {
			if (intMainViewCurrentlyDisplayed != VIEW_SCHEDULE) {
				ViewFlipper objScheduleViewFlipper = (ViewFlipper) findViewById(R.id.scheduleViewFlipper);
				objScheduleViewFlipper.removeAllViews();
				LinearLayout objDayDotLayout = (LinearLayout) findViewById(R.id.scheduleDayDotsLayout);
				objDayDotLayout.removeAllViews();
			}
		} else {
			objScheduleButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the schedule when it was never built or has been emptied, unless a build is already
	 * running. If one is running, it only re-shows the updating dialog.
	 */
	private void showSchedule() {
		Log.d("UKRDRadioAppHome", "showSchedule()");
		ViewFlipper objScheduleViewFlipper = (ViewFlipper) findViewById(R.id.scheduleViewFlipper);
		if (objScheduleViewFlipper != null) {
			if (objScheduleViewFlipper.getChildCount() == 0) {
				blnScheduleGenerated = false;
			}
			if (!blnScheduleGenerated && !blnScheduleAsyncTaskRunning) {
				objDisplayScheduleAsync = new DisplayScheduleAsync();
				objDisplayScheduleAsync.execute();
			} else if (blnScheduleAsyncTaskRunning
					&& blnScheduleUpdatingDialogDisplayed) {
				showUpdatingDialog();
			}
		}
	}

	/**
	 * Looks for the dialog by tag first, so repeated calls do not stack dialogs.
	 */
	private void showUpdatingDialog() {
		FragmentManager objFragmentManager = getSupportFragmentManager();
		UpdatingDialog objUpdatingDialog = (UpdatingDialog)
				objFragmentManager.findFragmentByTag(FRAGMENT_UPDATING_DIALOG);
		if (objUpdatingDialog == null) {
			objUpdatingDialog = new UpdatingDialog();
			objUpdatingDialog.show(objFragmentManager, FRAGMENT_UPDATING_DIALOG);
		}
	}

	/**
	 * Cancelling the updating dialog also leaves the current view for listen.
	 */
	@Override
	public void onUpdatingDialogCancelled() {
		dismissFragmentDialog(FRAGMENT_UPDATING_DIALOG);
		showMainView(VIEW_LISTEN);
	}

	/**
	 * Moves the schedule to a day index 0 to 6. The target wraps with (day + 7) % 7, so -1 becomes
	 * 6 and 7 becomes 0. This covers the callers' range of -1 to 7. The day dots fade, the scroll
	 * position carries across, the header updates and the flipper slides.
	 */
	private void scheduleChangeDisplayedDay(int intChangeToDay) {
		int intCurrentDay = scheduleGetCurrentDisplayedDay();
		int intAbsChangeToDay = (intChangeToDay + 7) % 7;
		if (intCurrentDay != intAbsChangeToDay) {

			intScheduleDisplayedDay = intAbsChangeToDay;

			// Update fade indicators
			LinearLayout objDayDots = (LinearLayout) findViewById(R.id.scheduleDayDotsLayout);

			// The dots are the children of scheduleDayDotsLayout in day order, so the day index
			// picks the dot.
			TextView objPreviousDayDot = (TextView) objDayDots
					.getChildAt(intCurrentDay);
			Animation objPartFadeOutAnimation = AnimationUtils.loadAnimation(
					UKRDRadioAppHome.getContext(), R.anim.part_fade_out);
			objPartFadeOutAnimation.setFillAfter(true);
			objPreviousDayDot.startAnimation(objPartFadeOutAnimation);

			TextView objCurrentDayDot = (TextView) objDayDots
					.getChildAt(intAbsChangeToDay);
			Animation objPartFadeInAnimation = AnimationUtils.loadAnimation(
					UKRDRadioAppHome.getContext(), R.anim.part_fade_in);
			objPartFadeInAnimation.setFillAfter(true);
			objCurrentDayDot.startAnimation(objPartFadeInAnimation);

			// Change views and keep scroll in sync
			ViewFlipper objScheduleViewFlipper = (ViewFlipper) findViewById(R.id.scheduleViewFlipper);
			// The new day's list opens at the same row and offset as the old one, so paging days
			// keeps the same time slot in view.
			ListView objListViewFrom = (ListView) objScheduleViewFlipper.getChildAt(intCurrentDay);
			ListView objListViewTo = (ListView) objScheduleViewFlipper.getChildAt(intAbsChangeToDay);
			try {
				View objItem = objListViewFrom.getChildAt(0);
				objListViewTo.setSelectionFromTop(objListViewFrom.getFirstVisiblePosition(), (objItem == null) ? 0 : objItem.getTop());
			} catch (Exception e) {
				// Ignore
			}

			// Change header
			scheduleSetHeaderForDay(intAbsChangeToDay);

			// Animation
			if (intChangeToDay > intCurrentDay) {
				// The direction uses the unwrapped value. Swiping from day 6 to 7 wraps to 0 but
				// still slides left.
				objScheduleViewFlipper.setInAnimation(AnimationUtils
						.loadAnimation(UKRDRadioAppHome.getContext(), R.anim.slide_left_in_no_fade));
				objScheduleViewFlipper.setOutAnimation(AnimationUtils
						.loadAnimation(UKRDRadioAppHome.getContext(), R.anim.slide_left_out_no_fade));
			} else {
				objScheduleViewFlipper.setInAnimation(AnimationUtils
						.loadAnimation(UKRDRadioAppHome.getContext(), R.anim.slide_right_in_no_fade));
				objScheduleViewFlipper.setOutAnimation(AnimationUtils
						.loadAnimation(UKRDRadioAppHome.getContext(), R.anim.slide_right_out_no_fade));
			}
			// Changes the displayed child with whichever animations were set just above.
			objScheduleViewFlipper.setDisplayedChild(intAbsChangeToDay);
		}
	}

	/**
	 * Builds the header from today plus the offset: the full weekday, the day of month, a space,
	 * and StringFunctions' ordinal for that day, formatted in the UK locale.
	 */
	private void scheduleSetHeaderForDay(int intDay) {
		Calendar dtScheduleDate = Calendar.getInstance();
		dtScheduleDate.add(Calendar.DATE, intDay); // Displays based on today
		String strOrdinal = StringFunctions.getOrdinalForInt(dtScheduleDate
				.get(Calendar.DAY_OF_MONTH));
		TextSwitcher objSchedulePageTitle = (TextSwitcher) findViewById(R.id.scheduleHeader);
		objSchedulePageTitle.setText(new SimpleDateFormat("EEEE d",
				Locale.UK).format(dtScheduleDate.getTime())
				+ " " + strOrdinal);
	}

	/**
	 * The flipper's displayed child is the day offset from today.
	 */
	private int scheduleGetCurrentDisplayedDay() {
		ViewFlipper objScheduleViewFlipper = (ViewFlipper) findViewById(R.id.scheduleViewFlipper);
		return objScheduleViewFlipper.getDisplayedChild();
	}

	/**
	 * Waits for any running EPG fetch, then builds seven ListViews off the UI thread, one per day,
	 * each with an EPG adapter and a click handler. onPostExecute attaches them to the flipper and
	 * builds the matching day dots.
	 */
	class DisplayScheduleAsync extends AsyncTask<Integer, Void, Void> {

		private ArrayList<ListView> arrScheduleListViews;

		@Override
		protected void onPreExecute() {
			Log.d("UKRDRadioAppHome", "DisplayScheduleAsync.onPreExecute()");

			// The shared updating dialog is shown only while an EPG fetch is running, since
			// otherwise the build uses data already in memory.
			blnScheduleAsyncTaskRunning = true;
			if (!blnScheduleUpdatingDialogDisplayed
					&& (objUpdateEPGForCurrentStationAsync != null)
					&& (objUpdateEPGForCurrentStationAsync.getStatus() == AsyncTask.Status.RUNNING)) {
				// Updating is same dialog as for RSS
				showUpdatingDialog();
				blnScheduleUpdatingDialogDisplayed = true;
			}
		}

		/**
		 * The array argument is ignored; the task reads the station's cached schedule directly.
		 */
		@Override
		protected Void doInBackground(Integer... arrDays) {
			Log.d("UKRDRadioAppHome", "DisplayScheduleAsync.doInBackground()");
			try {
				Looper.prepare();
			} catch (Exception e) {
				// Looper may already be prepared on this thread
			}
			// Polls every 500 ms until the EPG task is done, so the lists are built from complete
			// days.
			while (objUpdateEPGForCurrentStationAsync != null
					&& objUpdateEPGForCurrentStationAsync.getStatus() == AsyncTask.Status.RUNNING
					&& !isCancelled()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
			arrScheduleListViews = new ArrayList<ListView>();
			// Days with no fetched feed still get a list, with a null feed given to the adapter.
			for (int intDay = 0; intDay < 7 && !isCancelled(); intDay++) {
				ListView objScheduleForDay = new ListView(getApplicationContext());
				objScheduleForDay.setCacheColorHint(objCurrentStation.getColour("panel_background",
								getResources().getColor(R.color.panel_background)));
				com.daldedor.radioapp.epg.Feed objFeed = null;
				if (objCurrentStation.arrSchedulePerDay != null
						&& objCurrentStation.arrSchedulePerDay.size() > intDay) {
					objFeed = objCurrentStation.arrSchedulePerDay.get(intDay);
				}
				com.daldedor.radioapp.epg.Adapter objScheduleAdapter =
						new com.daldedor.radioapp.epg.Adapter(
								UKRDRadioAppHome.getContext(),
								objFeed, objDbAdapter);
				objScheduleForDay.setAdapter(objScheduleAdapter);
				// A tap on a future programme toggles an alarm for it through
				// Alarm.handleProgrammeAlarm. If the schedule data for the displayed day is
				// missing or empty, or the lookup throws, the tap triggers a full EPG refresh and
				// rebuild instead.
				objScheduleForDay.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> objListView,
											View objRow, int intPosition, long intID) {
						Log.d("UKRDRadioAppHome",
								"objScheduleForDay.onItemClick()");
						try {
							ViewFlipper objScheduleViewFlipper = (ViewFlipper) findViewById(R.id.scheduleViewFlipper);
							if (objCurrentStation.arrSchedulePerDay == null
									|| objCurrentStation.arrSchedulePerDay.size() == 0
									|| objScheduleViewFlipper.getDisplayedChild() > objCurrentStation.arrSchedulePerDay.size()
									|| objCurrentStation.arrSchedulePerDay.get(
											objScheduleViewFlipper.getDisplayedChild()).arrProgrammes == null
									|| objCurrentStation.arrSchedulePerDay.get(
											objScheduleViewFlipper.getDisplayedChild())
											.arrProgrammes.size() == 0) {

								// Something is wrong; do a total refresh.
								objUpdateEPGForCurrentStationAsync = new UpdateEPGAsync();
								objUpdateEPGForCurrentStationAsync.execute(true);
								objDisplayScheduleAsync = new DisplayScheduleAsync();
								objDisplayScheduleAsync.execute();
							} else {
								Programme objProgramme = objCurrentStation.arrSchedulePerDay.get(
										objScheduleViewFlipper.getDisplayedChild()).arrProgrammes.get(
												intPosition);
								// Programmes that have already started are ignored. For a future
								// one, the returned flag picks the toast text and shows or hides
								// the row's alarm icon.
								if (objProgramme.dtStart.after(new Date())) {
									boolean blnAlarmSetForProgramme = Alarm
											.handleProgrammeAlarm(
													UKRDRadioAppHome.getContext(),
													objProgramme, objDbAdapter);
									displayTopToast(getResources().getString(
											blnAlarmSetForProgramme ? R.string.schedule_wakeup_set_for
													: R.string.schedule_wakeup_removed_for)
											+ " "
											+ objProgramme.strName);
									ImageView objAlarmImage = (ImageView) objRow
											.findViewById(R.id.scheduleRowAlarm);
									objAlarmImage.setVisibility(blnAlarmSetForProgramme ? View.VISIBLE
											: View.GONE);
								}
							}
						} catch (Exception e) {
							// Any failure in the tap handling leads to the same forced refresh as
							// invalid data.
							Log.e("UKRDRadioAppHome",
									"Error handling click on schedule item, will refresh schedule to try and resolve the problem");
							objUpdateEPGForCurrentStationAsync = new UpdateEPGAsync();
							objUpdateEPGForCurrentStationAsync.execute(true);
							objDisplayScheduleAsync = new DisplayScheduleAsync();
							objDisplayScheduleAsync.execute();
						}
						Log.d("UKRDRadioAppHome", "END objScheduleForDay.onItemClick()");
					}
				});
				// The lists are stored by day index, so index 0 is today.
				arrScheduleListViews.add(intDay, objScheduleForDay);
			}
			return null;
		}

		/**
		 * Runs only when the task finishes uncancelled; a cancelled task calls onCancelled
		 * instead. It clears the flipper and dots, checks all seven lists, attaches them with
		 * swipe and dot handlers, restores the displayed day and its scroll, and dismisses the
		 * dialog.
		 */
		@Override
		protected void onPostExecute(Void result) {
			Log.d("UKRDRadioAppHome", "DisplayScheduleAsync.onPostExecute()");

			// Define listeners that require access to the UI thread
			class ScheduleGestureDetector extends GestureDetector.SimpleOnGestureListener {
				/**
				 * A fling changes day only when it drifts no more than 250 px vertically, covers
				 * more than 120 px horizontally, and moves faster than 200 px/s. A 150 px
				 * right-to-left fling at 300 px/s moves forward one day.
				 */
				private static final int SWIPE_MIN_DISTANCE = 120;
				private static final int SWIPE_MAX_OFF_PATH = 250;
				private static final int SWIPE_THRESHOLD_VELOCITY = 200;

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					boolean blnConsumed = false;
					// Mostly vertical flings are left to the list for scrolling.
					if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
						return false;
					} else {
						// Animation set up in scheduleChangeDisplayedDay
						int intDisplayDay = scheduleGetCurrentDisplayedDay();
						boolean blnSwipe = false;
						if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
							// right to left swipe
							intDisplayDay++;
							blnSwipe = true;
						} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE &&
								Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
							// left to right swipe
							intDisplayDay--;
							blnSwipe = true;
						}
						// Called even without a swipe. With the day unchanged,
						// scheduleChangeDisplayedDay does nothing.
						scheduleChangeDisplayedDay(intDisplayDay);
						blnConsumed = (blnSwipe) ? true : super.onFling(e1, e2, velocityX, velocityY);
					}
					return blnConsumed;
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent objEvent) {
					return super.onSingleTapConfirmed(objEvent);
				}

				/**
				 * Returning true from onDown makes the detector receive the rest of the gesture,
				 * so onFling can fire.
				 */
				@Override
				public boolean onDown(MotionEvent objEvent) {
					return true;
				}
			}
			// The same detector serves each day's list and the flipper.
			final GestureDetector objScheduleGestureDetector = new GestureDetector(new ScheduleGestureDetector());
			View.OnTouchListener objScheduleOnTouchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return objScheduleGestureDetector.onTouchEvent(event);
				}
			};

			// Each dot's tag is its day index, so a tap jumps straight to that day.
			View.OnClickListener objDayDotOnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View objPressedDot) {
					scheduleChangeDisplayedDay(Integer.parseInt(objPressedDot.getTag().toString()));
				}
			};

			// Prepare day dots
			Animation objPartFadeOutAnimation = AnimationUtils.loadAnimation(
					UKRDRadioAppHome.getContext(), R.anim.part_fade_out);
			objPartFadeOutAnimation.setFillAfter(true);
			ViewFlipper objScheduleViewFlipper = (ViewFlipper) findViewById(R.id.scheduleViewFlipper);
			LinearLayout objDayDotsLayout = (LinearLayout) findViewById(R.id.scheduleDayDotsLayout);
			// Dots are 24 dp square with 4 dp side margins, converted to pixels for this display.
			int intSize = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 24,
					getResources().getDisplayMetrics());
			int intSpacing = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 4,
					getResources().getDisplayMetrics());
			LinearLayout.LayoutParams objDotLayoutParams = new LinearLayout.LayoutParams(
					intSize, intSize);
			objDotLayoutParams.setMargins(intSpacing, 0, intSpacing, 0);
			SimpleDateFormat objDotLetterDateFormat = new SimpleDateFormat("E",
					Locale.UK);

			// Tidy up in case not already done
			if (objScheduleViewFlipper != null) {
				// Clears any views left from an earlier build, so the day indexes stay 0 to 6.
				objScheduleViewFlipper.removeAllViews();
			}
			if (objDayDotsLayout != null) {
				objDayDotsLayout.removeAllViews();
			}

			// Check that all days of the schedule were generated
			boolean blnScheduleUpdatedCorrectly = true;
			// If any of the seven lists is missing, nothing is attached, but the flags below are
			// still reset.
			if (objScheduleViewFlipper == null) {
				blnScheduleUpdatedCorrectly = false;
			}
			if (arrScheduleListViews == null) {
				blnScheduleUpdatedCorrectly = false;
			} else {
				for (int intDay = 0; intDay < 7; intDay++) {
					if (!blnScheduleUpdatedCorrectly
							|| arrScheduleListViews.get(intDay) == null) {
						blnScheduleUpdatedCorrectly = false;
					}
				}
			}

			if (blnScheduleUpdatedCorrectly) {
				for (int intDay = 0; intDay < 7; intDay++) {

					// Add the schedule in to the viewflipper
					objScheduleViewFlipper.addView(arrScheduleListViews.get(intDay), intDay);
					arrScheduleListViews.get(intDay).setOnTouchListener(objScheduleOnTouchListener);

					// Set up the day dots
					Calendar dtScheduleDate = Calendar.getInstance();
					dtScheduleDate.add(Calendar.DATE, intDay);
					TextView objDayDot = new TextView(UKRDRadioAppHome.getContext());
					// Each dot shows the first character of the UK short weekday name for that
					// day.
					objDayDot.setText(objDotLetterDateFormat.format(dtScheduleDate.getTime())
							.substring(0, 1));
					objDayDot.setBackgroundResource(R.drawable.day_dot);
					objDayDot.setTextColor(Color.BLACK);
					// Every dot except today's starts faded. scheduleChangeDisplayedDay fades dots
					// in and out as the day changes.
					if (intDay != 0) {
						objDayDot.startAnimation(objPartFadeOutAnimation);
					}
					objDayDot.setLayoutParams(objDotLayoutParams);
					objDayDot.setGravity(Gravity.CENTER);
					objDayDot.setTag(intDay);
					objDayDot.setOnClickListener(objDayDotOnClickListener);
					objDayDotsLayout.addView(objDayDot, intDay);
				}
				// Set to today first. The saved day, if any, is applied next through
				// scheduleChangeDisplayedDay.
				scheduleSetHeaderForDay(0); // first page is always for today

				TextSwitcher objSchedulePageTitle = (TextSwitcher) findViewById(R.id.scheduleHeader);
				objSchedulePageTitle.setInAnimation(AnimationUtils
						.loadAnimation(UKRDRadioAppHome.getContext(), android.R.anim.fade_in));
				objSchedulePageTitle.setOutAnimation(AnimationUtils
						.loadAnimation(UKRDRadioAppHome.getContext(), android.R.anim.fade_out));
				objScheduleViewFlipper.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return objScheduleGestureDetector.onTouchEvent(event);
					}
				});

				// A saved day above 0 moves the flipper there, with the usual animation.
				if (intScheduleDisplayedDay > 0) {
					// Animation set up in scheduleChangeDisplayedDay
					scheduleChangeDisplayedDay(intScheduleDisplayedDay);
				}

				// Applies the saved scroll once to the displayed day's list.
				restoreViewStateFromBundle((ListView) objScheduleViewFlipper
						.getChildAt(intScheduleDisplayedDay), KEY_SCHEDULE_LIST);
			}

			// Dismisses the dialog and clears the flags whether or not the build succeeded. A
			// failed build left the flipper empty, so showSchedule rebuilds next time.
			if (blnScheduleUpdatingDialogDisplayed) {
				dismissFragmentDialog(FRAGMENT_UPDATING_DIALOG);
				blnScheduleUpdatingDialogDisplayed = false;
			}
			blnScheduleGenerated = true;
			blnScheduleAsyncTaskRunning = false;
		}

		/**
		 * Only the running flag is cleared, so showSchedule can start a new build.
		 */
		@Override
		protected void onCancelled() {
			blnScheduleAsyncTaskRunning = false;
		}
	}

	/*
	 * FEATURE FUNCTIONS
	 */
	private void setupFeatures() {
		// Configures the WebView and routes grid taps by feature. "RSS Feed" features, and any
		// feature with strRSS set, open the RSS list; "Video URL" opens an external video player;
		// everything else opens in the WebView. It also gives arrRSSFeeds one empty slot per
		// feature unless a restored cache exists.
		try {
			GridView objFeatures = (GridView) findViewById(R.id.featuresGrid);
			setupFeaturesWebView();
			objFeatures
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> objParent,
								View objView, int intPosition, long intID) {
							// The grid position indexes arrFeatures directly, because
							// FeaturesAdapter is built from the same station.
							Feature objFeature = objCurrentStation.arrFeatures.get(intPosition);
							if (objFeature.strType.equalsIgnoreCase("RSS Feed")) {
								displayFeatureRSSFeed(objFeature, intPosition);
							} else if(objFeature.strRSS != null) {
								displayFeatureRSSFeed(objFeature, intPosition);
							} else if(objFeature.strType.equalsIgnoreCase("Video URL")) {
								Intent objIntent = new Intent(Intent.ACTION_VIEW);
								objIntent.setDataAndType(Uri.parse(objFeature.strURL), "video/*");
								startActivity(objIntent);
							} else {
								displayFeatureWebPage(objFeature);
							}
						}
					});
			objFeatures.setAdapter(new FeaturesAdapter(UKRDRadioAppHome.getContext(), objCurrentStation));
			restoreViewStateFromBundle(objFeatures, KEY_FEATURES_GRID);
			// One null slot per feature, filled lazily by displayFeatureRSSFeed at the same index.
			if(arrRSSFeeds == null){
				arrRSSFeeds=new ArrayList<Feed>();
				for(int i=0;i<objCurrentStation.arrFeatures.size();i++){
					arrRSSFeeds.add(null);
				}
			}
		} catch (Exception e) {
			Log.e("UKRDRadioAppHome", "Error setting up features");
			StackTraceLogger.logExceptionStackTrace(e,"UKRDRadioAppHome");
		}
	}

	/**
	 * Loads a feature page in the WebView, with history to be cleared once it loads, and sets back
	 * to return to features.
	 */
	private void displayFeatureWebPage(Feature objFeature) {
		blnClearWebViewHistory = true;
		objWebView.clearHistory();
		objWebView.loadUrl(objFeature.strURL);
		intWebViewReturnToView = VIEW_FEATURES;
		showMainView(VIEW_FEATURES_WEBVIEW);
	}

	/**
	 * Records the feature for restore, shows the RSS view, and takes the feed from the
	 * per-position cache or creates it from strURL ("RSS Feed" type) or strRSS. When the feed
	 * differs from the last one shown, a stale feed is fetched in the background and a fresh one
	 * is shown straight away with its saved scroll.
	 */
	private void displayFeatureRSSFeed(Feature objFeature, int intFeaturePosition) {

		// Save feature position for caching if opens in webview
		objLastRSSFeature = objFeature;
		intLastRSSPosition = intFeaturePosition;

		// The title is set before the view switch, so it shows during the slide.
		TextView objRSSTitle = (TextView) findViewById(R.id.featuresRSSTitle);
		objRSSTitle.setText(objFeature.strTitle);

		// Animation set up in showMainView.
		showMainView(VIEW_FEATURES_RSS);

		ListView objListView = (ListView) findViewById(R.id.featuresRSSListView);
		setupFeaturesRSS();

		// The cache slot for this position is filled the first time the feature is opened and
		// reused after that.
		Feed objRSSFeed;
		// NB: arrRSSFeeds has same structure as objCurrentStation.arrFeatures
		if (arrRSSFeeds.get(intFeaturePosition) != null) {
			objRSSFeed = arrRSSFeeds.get(intFeaturePosition);
		} else {
			String strRSSURL;
			if (objFeature.strType.equalsIgnoreCase("RSS Feed")) {
				strRSSURL = objFeature.strURL;
			} else { // Expecting strRSS set
				strRSSURL = objFeature.strRSS;
			}
			objRSSFeed = new Feed(strRSSURL);
			arrRSSFeeds.set(intFeaturePosition, objRSSFeed);
		}

		// NB: This line is entered whenever the RSS feed changes.
		if (objRSSFeed.strURL != strLastRSSURL) {

			// Clearing the adapter first keeps the previous feed's rows from showing while the new
			// feed downloads.
			if (objRSSFeed.requiresUpdate()) {

				objListView.setAdapter(null);
				new displayFeatureRSSFeedAsync().execute(objRSSFeed);
			} else {
				objListView.setAdapter(new Adapter(UKRDRadioAppHome.getContext(),
						objRSSFeed));
				restoreViewStateFromBundle(objListView, KEY_FEATURES_RSS_LIST);
			}
			// Recording the URL means reopening the same feed skips both the fetch and the adapter
			// reset, which keeps the current scroll.
			strLastRSSURL = objRSSFeed.strURL;
		}
	}

	/**
	 * Shows the shared updating dialog, updates the feed and builds its adapter off the UI thread,
	 * then attaches it and restores the saved scroll.
	 */
	class displayFeatureRSSFeedAsync extends AsyncTask<Feed, Void, Void> {

		private Adapter objAdapter;
		private ListView objListView;

		/**
		 * The dialog flag stops a second concurrent fetch from showing a second dialog.
		 */
		@Override
		protected void onPreExecute() {
			if (!blnRSSUpdatingDialogDisplayed) {
				showUpdatingDialog();
				blnRSSUpdatingDialogDisplayed = true;
			}
		}

		@Override
		protected Void doInBackground(Feed... arrFeeds) {
			try {
				Looper.prepare();
			} catch (Exception exception) {
				// Looper may already be prepared on this thread
			}
			// The list is looked up here and used only in onPostExecute, on the UI thread.
			objListView = (ListView) findViewById(R.id.featuresRSSListView);
			Feed objRSSFeed = arrFeeds[0];
			objRSSFeed.update();
			objAdapter = new Adapter(UKRDRadioAppHome.getContext(),
					objRSSFeed);
			return null;
		}

		/**
		 * Dismissal and attachment are guarded separately, so a failure to dismiss still lets the
		 * list be filled.
		 */
		@Override
		protected void onPostExecute(Void result) {
			try {
				blnRSSUpdatingDialogDisplayed = false;
				dismissFragmentDialog(FRAGMENT_UPDATING_DIALOG);
			} catch (Exception e) {
				Log.e("UKRDRadioAppHome",
						"Error dismissing DIALOG_UPDATING: " + e.toString());
			}
			try {
				objListView.setAdapter(objAdapter);
				restoreViewStateFromBundle(objListView, KEY_FEATURES_RSS_LIST);
			} catch (Exception exception) {
				Log.e("UKRDRadioAppHome",
						"Error updating RSS feature: " + exception.toString());
			}
		}
	}

	private void setupFeaturesRSS() {
		ListView objFeatureRSSListView = (ListView) findViewById(R.id.featuresRSSListView);
		if (objFeatureRSSListView != null) {
			objFeatureRSSListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> objParent,
								View objView, int intPosition, long intID) {
							Item objRSSItem = (Item) objParent.getItemAtPosition(intPosition);
							if (objRSSItem.strLink.endsWith(".mp3")) {
								Intent objMP3Intent = new Intent(Intent.ACTION_VIEW);
								objMP3Intent.setDataAndType(Uri
										.parse(objRSSItem.strLink), "audio/*");
								UKRDRadioAppHome.getContext().startActivity(objMP3Intent);
							} else if (objRSSItem.strLink
									.contains("www.youtube.com")) {
								Intent objYoutubeIntent = new Intent(
										Intent.ACTION_VIEW, Uri
												.parse(objRSSItem.strLink));
								UKRDRadioAppHome.getContext().startActivity(objYoutubeIntent);
							} else {
								blnClearWebViewHistory = true;
								objWebView.clearHistory();
								objWebView.loadUrl(objRSSItem.strLink);
								intWebViewReturnToView = VIEW_FEATURES_RSS;
								showMainView(VIEW_FEATURES_WEBVIEW);
							}
						}
					});
		}
	}

	/*
	 * STATION FUNCTIONS
	 */
	private void setupStations() {
		// The station list appears only when there is more than one station; otherwise its button
		// is hidden. A tap stops playback if needed, then relaunches this activity for the chosen
		// station with the list and the previous playing state as the force-start flag.
		Log.d("UKRDRadioAppHome", "setupStations()");
		if (arrStations != null && arrStations.size() > 1) {

			try {
				ListView objStationsListView = (ListView) findViewById(R.id.stationsListView);

				StationAdapter objAdapter = new StationAdapter(
						UKRDRadioAppHome.getContext(), arrStations);

				// Rows hold no focusable children, so taps reach the list's item click handler.
				objStationsListView.setItemsCanFocus(false);
				objStationsListView.setAdapter(objAdapter);
				objStationsListView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> objParentView,
									View objRowView, int intPosition,
									long intID) {

								// Stop playback, return home, & force start
								// playback from new player service.
								if (blnPlaying) {
									// Stops the current stream before the relaunch. A failed send
									// is logged and the switch goes ahead anyway.
									Message objMessage = Message
											.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_STOP);
									try {
										objRemotePlayerMessenger
												.send(objMessage);
									} catch (RemoteException e) {
										Log.e("UKRDRadioAppHome",
												"Error: Unable to send message.");
										StackTraceLogger.logExceptionStackTrace(e,"UKRDRadioAppHome");
									}
								}
								objCurrentStation = arrStations.get(intPosition);
								Intent objHomePageIntent = new Intent(UKRDRadioAppHome.getContext(),
										UKRDRadioAppHome.class);
								objHomePageIntent.putExtra(KEY_STATIONS,arrStations);
								objHomePageIntent.putExtra(
										KEY_CURRENT_STATION_ID,objCurrentStation.strID);
								objHomePageIntent.putExtra(
										EXTRA_FORCE_START_PLAYING,
										blnPlaying);
								// CLEAR_TOP with NEW_TASK replaces this instance instead of
								// stacking a second home screen.
								objHomePageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								objHomePageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								// Advert bitmaps are recycled once this activity is finishing,
								// because the new instance loads its own.
								finish();
								if (objAdverts != null) {
									objAdverts.recycleBitmaps();
								}
								startActivity(objHomePageIntent);			
								}
						});
				restoreViewStateFromBundle(objStationsListView, KEY_STATIONS_LIST);
			} catch (Exception e) {
				Log.e("UKRDRadioAppHome", "Error setting up stations");
				StackTraceLogger.logExceptionStackTrace(e,"UKRDRadioAppHome");
			}
		} else {
			// Shown only with a single station, where there is nothing to switch to.
			LinearLayout cmdStationButton = (LinearLayout) findViewById(R.id.cmdShowStations);
			cmdStationButton.setVisibility(View.GONE);
		}
	}

	/*
	 * FAVOURITE FUNCTIONS
	 */
	class homeGetFavourites extends AsyncTask<Void, Void, Void> {
		/**
		 * Loads favourites in the background, then fills the list on the UI thread.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// A Looper lets loadFavourites create its error toast on this worker thread.
				Looper.prepare();
			} catch (Exception e) {
				// Looper may already be prepared on this thread
			}
			loadFavourites();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			updateFavouritesListView();
		}
	}

	/**
	 * Rebuilds the favourites adapter and its click handler. The empty-list header shows only when
	 * there are no favourites.
	 */
	private void updateFavouritesListView() {
		Log.d("UKRDRadioAppHome", "updateFavouritesListView()");
		try {
			NowPlayingItemAdapter objAdapter = new NowPlayingItemAdapter(
					UKRDRadioAppHome.getContext(), arrFavouriteNowPlayingItems, arrStations);
			TextView objHeader = (TextView) findViewById(R.id.favouritesHeader);
			objHeader.setVisibility((objAdapter.getCount() > 0) ? View.GONE : View.VISIBLE);
			ListView objFavouritesListView = (ListView) findViewById(R.id.favouritesListView);
			objFavouritesListView.setItemsCanFocus(false);
			objFavouritesListView.setAdapter(objAdapter);
			objFavouritesListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> objParentView,
								View objRowView, int intPosition, long intID) {
							// The tapped item's station ID looks up its station, so favourites
							// from other stations share with their own details.
							NowPlayingItem objItem = arrFavouriteNowPlayingItems
									.get(intPosition);
							showFavouriteDialog(Station.getStationByID(arrStations,
									objItem.strStationID), objItem,
									intPosition);
						}
					});
			restoreViewStateFromBundle(objFavouritesListView, KEY_FAVOURITES_LIST);
		} catch (Exception e) {
			Log.e("UKRDRadioAppHome", "Error updating favourites listview");
			StackTraceLogger.logExceptionStackTrace(e,"UKRDRadioAppHome");
		}
	}
	
	/**
	 * Works only when some item with artist details has been seen, since objLastNowPlayingItem is
	 * set only then. The non-cancellable progress dialog blocks repeat taps until the save
	 * finishes and the list refreshes.
	 */
	private void handleTag() {
		if (objLastNowPlayingItem != null) {
			class AddFavouriteAsync extends AsyncTask<Void, Void, Void> {
				public ProgressDialog objPleaseWaitDialog;
	
				@Override
				protected Void doInBackground(Void... params) {
					// addToFavourites returns the list to store, which then replaces the field.
					arrFavouriteNowPlayingItems = objLastNowPlayingItem
							.addToFavourites(arrFavouriteNowPlayingItems);
					saveFavourites();
					return null;
				}
	
				@Override
				protected void onPostExecute(Void result) {
					updateFavouritesListView();
					objPleaseWaitDialog.dismiss();
					displayTopToast(R.string.tag_added_to_favourites); 
				}
			}
			final AddFavouriteAsync objAddTask = new AddFavouriteAsync();
			objAddTask.objPleaseWaitDialog = ProgressDialog.show(UKRDRadioAppHome.getContext(),
					"", getText(R.string.favourite_updating), true); // Must be not cancellable
			objAddTask.execute();
		}
	}

	/**
	 * Toasts are placed at the top centre, 10 px down, for both the resource and the string form.
	 */
	private void displayTopToast(int intMessageResource){
		Toast objTaggedToast = Toast.makeText(UKRDRadioAppHome.getContext(),
				intMessageResource, Toast.LENGTH_SHORT);
		objTaggedToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 10);
		objTaggedToast.show();
	}

	private void displayTopToast(String strMessage){
		Toast objTaggedToast = Toast.makeText(UKRDRadioAppHome.getContext(),
				strMessage, Toast.LENGTH_SHORT);
		objTaggedToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 10);
		objTaggedToast.show();
	}


	/**
	 * The position is passed along, so a remove request from the dialog deletes the right entry.
	 */
	private void showFavouriteDialog(Station objStation,
			NowPlayingItem objNowPlayingItem, int intFavouriteItemPosition) {
		FragmentManager objFragmentManager = getSupportFragmentManager();
		ShareDialog
				.newInstanceForFavourite(objStation, objNowPlayingItem,
						getPackageName(),
						intFavouriteItemPosition).show(objFragmentManager,
						FRAGMENT_SHARE_DIALOG);
	}

	/**
	 * After a buy from a favourite, back returns to the favourites view.
	 */
	@Override
	public void onShareDialogBuy(Station objStation,
			NowPlayingItem objNowPlayingItem) {
		dismissFragmentDialog(FRAGMENT_SHARE_DIALOG);
		intWebViewReturnToView = VIEW_FAVOURITES;
		handleBuy(objNowPlayingItem, objStation);
	}

	/**
	 * Removes the entry by its list index and rewrites the file in the background, then refreshes
	 * the list and closes the dialog. A failed removal is only logged, and the list is still
	 * redrawn.
	 */
	@Override
	public void onShareDialogRemoveFromFavourites(int intSelectedFavouriteItem) {
		
		// Need to make sure final reference.
		final int intSelectedFavouriteItemToRemove = intSelectedFavouriteItem;
		class RemoveFavouriteAsync extends AsyncTask<Void, Void, Void> {
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					arrFavouriteNowPlayingItems.remove(intSelectedFavouriteItemToRemove);
					saveFavourites();
				} catch (Exception e) {
					Log.e("UKRDRadioAppHome", "Error removing favourite");
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				updateFavouritesListView();
				dismissFragmentDialog(FRAGMENT_SHARE_DIALOG);
			}
		}
		RemoveFavouriteAsync objRemoveTask = new RemoveFavouriteAsync();
		objRemoveTask.execute();
	}

	/**
	 * Reads the favourites file as one serialised ArrayList. On success it returns early with the
	 * loaded list. Any read or class failure shows a toast and closes the stream, and a missing
	 * file is silent; both cases end with an empty list.
	 */
	private void loadFavourites() {
		try {
			// Stays false unless the read completes, and the finally block uses it to report
			// failure.
			Boolean blnLoaded = false;
			@SuppressWarnings("resource")
			FileInputStream objFileInput = openFileInput(FAVOURITES_FILENAME);
			try {
				ObjectInputStream objObjectInput = new ObjectInputStream(
						new BufferedInputStream(objFileInput));
				@SuppressWarnings("unchecked")
				ArrayList<NowPlayingItem> arrLoadedFavouriteNowPlayingItems = (ArrayList<NowPlayingItem>)
						objObjectInput.readObject();
				arrFavouriteNowPlayingItems = arrLoadedFavouriteNowPlayingItems;
				objObjectInput.close();
				blnLoaded = true;
				return;
			} catch (StreamCorruptedException e) {
				Log.e("UKRDRadioAppHome", "Favourites file stream corrupted");
				StackTraceLogger.logExceptionStackTrace(e,"UKRDRadioAppHome");
			} catch (IOException e) {
				Log.e("UKRDRadioAppHome", "Problem reading Favourites file");
				StackTraceLogger.logExceptionStackTrace(e, "UKRDRadioAppHome");
			} catch (ClassNotFoundException e) {
				Log.e("UKRDRadioAppHome", "Unable to convert Favourites file into local array");
				StackTraceLogger.logExceptionStackTrace(e,"UKRDRadioAppHome");
			} catch (Exception e) {
				Log.e("UKRDRadioAppHome", "Other error loading Favourites ");
				StackTraceLogger.logExceptionStackTrace(e,"UKRDRadioAppHome");
			} finally {
				if (!blnLoaded) {
					Toast.makeText(UKRDRadioAppHome.getContext(),
							R.string.favourites_unable_to_load,
							Toast.LENGTH_SHORT).show();
					try {
						objFileInput.close();
					} catch (IOException e) {
						// Nothing left to release
					}
				}
			}
		} catch (FileNotFoundException e) {
			// No favourites saved yet
		}
		// Reached on any failure or a missing file. It resets favourites to empty, so the list and
		// the tag action still work.
		arrFavouriteNowPlayingItems = new ArrayList<NowPlayingItem>();
	}

	/**
	 * Overwrites the file in private mode with the whole current list. Errors are logged and the
	 * in-memory list is kept.
	 */
	private void saveFavourites() {
		try {
			FileOutputStream objFileOutput = openFileOutput(FAVOURITES_FILENAME,
					MODE_PRIVATE);
			ObjectOutputStream objObjectOutput = new ObjectOutputStream(
					new BufferedOutputStream(objFileOutput));
			objObjectOutput.writeObject(arrFavouriteNowPlayingItems);
			objObjectOutput.close();
		} catch (Exception e) {
			Log.e("UKRDRadioAppHome", "Error saving favourites to local file");
			StackTraceLogger.logExceptionStackTrace(e,"UKRDRadioAppHome");
		}
	}

	/*
	 * PLAYER FUNCTIONS
	 */
	private void setupPlayerService() {
		// Creates the ServiceConnection used by bindPlayerService. On connect it wraps the binder,
		// registers this activity's messenger as the reply target, and asks for the now-playing
		// item. On disconnect it only clears the remote messenger.
		Log.d("UKRDRadioAppHome", "setupPlayerService()");
		objPlayerServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				objRemotePlayerMessenger = new Messenger(service);
				try {
					// Tell the player service where to message back to,
					// then request its status.
					Message objIntroductionMsg = Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_REGISTER_CLIENT);
					// replyTo must be set before sending, or the service could not answer this
					// client.
					objIntroductionMsg.replyTo = objLocalPlayerMessenger;
					objRemotePlayerMessenger.send(objIntroductionMsg);
					objRemotePlayerMessenger.send(Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_REQUEST_NOW_PLAYING));
				} catch (RemoteException e) {
					// Ignore
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				objRemotePlayerMessenger = null;
				Log.w("UKRDRadioAppHome", "Warning: Connection to player service lost!");
			}
		};
	}

	/**
	 * Blanks the play button so taps are ignored while the service switches. It shows the
	 * connecting text only when playback will be forced, then sends the station with the
	 * transmitter index as arg1 and the force flag as arg2 (1 or 0).
	 */
	private void sendCurrentStationAndTransmitterToPlayerService() {
		try {
			// Keeps the old show title from reappearing until the service reports playing again.
			blnUpdateShow = false;

			int intBlank = R.drawable.ubc_button_blank;
			if (intViewType == VIEW_TYPE_XLARGE) {
				intBlank = R.drawable.ubc_button_blank_xlarge;
			}
			ImageButton objStopStartButton = (ImageButton) findViewById(R.id.cmdPlayerStopStart);
			if (objStopStartButton != null) {
				objStopStartButton.setImageResource(intBlank);
				objStopStartButton.setTag(R.id.is_blank, "true"); // Prevent stopstartplayer
			}
			TextView objScrollingText = (TextView) findViewById(R.id.txtScrollingText);
			if (objScrollingText != null) {
				if (blnForcePlayForAlarmOrFirstStart) {
					objScrollingText.setText(objCurrentStation.replaceTemplatePlaceholders(
							getString(R.string.player_connecting)));
				} else {
					objScrollingText.setText("");
				}
			}
		} catch (Exception e) {
			Log.e("UKRDRadioAppHome","Error updating display in sendCurrentStationAndTransmitterToPlayerService()");
			StackTraceLogger.logExceptionStackTrace(e,"UKRDRadioAppHome");
		}
		try {
			objRemotePlayerMessenger.send(Message.obtain(null,
					UKRDRadioPlayerService.MESSAGE_IN_CURRENT_STATION_AND_TRANSMITTER, intTransmitterToListenTo,
					(blnForcePlayForAlarmOrFirstStart) ? 1 : 0, objCurrentStation));
		} catch (Exception e) {
			Log.e("UKRDRadioAppHome",
					"Error: Problem sending current station and transmitter to player service");
			StackTraceLogger.logExceptionStackTrace(e,"UKRDRadioAppHome");
		}
	}

	/**
	 * Stamps the item with the current station's ID and stores it. With artist details it shows
	 * the title, artist and cover art, and reveals the music panel or its button; without them it
	 * shows the waiting text and hides the panel. Either way it then refreshes the show line.
	 */
	private void updateNowPlaying(NowPlayingItem objNowPlayingItem) {
		if (objNowPlayingItem != null && objCurrentStation != null) {
			objNowPlayingItem.strStationID = objCurrentStation.strID;
			objCurrentNowPlayingItem = objNowPlayingItem;
			TextView objTitle = (TextView) findViewById(R.id.txtPlayerTitle);
			TextView objArtist = (TextView) findViewById(R.id.txtPlayerArtist);
			ImageButton cmdShowMusicPanel = (ImageButton) findViewById(R.id.cmdShowMusicPanel);
			RelativeLayout objMusicPanel = (RelativeLayout) findViewById(R.id.musicPanel);
			ImageView objCoverArt = (ImageView) findViewById(R.id.coverArt);
			try {
				if (showPlayOptions(objNowPlayingItem)) {
					// Only items with artist details become the tag target, so tagging skips
					// jingles and gaps.
					objLastNowPlayingItem = objNowPlayingItem;
					objTitle.setText(objNowPlayingItem.objTrack.strTitle);
					objArtist.setText(objNowPlayingItem.objTrack.objArtist.strName);
					// Cover art is fetched on its own thread, and only when the view is taller
					// than 128 px.
					if ((objCoverArt != null) && (objCoverArt.getHeight() > 128)) {
						FetchCoverArtThreadCompleteHandler objFetchCoverArtThreadCompleteHandler = 
								new FetchCoverArtThreadCompleteHandler(
										(ImageView) findViewById(R.id.coverArt));
						FetchCoverArtThread objFetchCoverArt = new FetchCoverArtThread(
								objFetchCoverArtThreadCompleteHandler,
								objCurrentNowPlayingItem);
						objFetchCoverArt.start();
					}

					switch (intViewType) {
					case VIEW_TYPE_STANDARD:
						// An INVISIBLE button slides out and back in as it becomes visible. A GONE
						// button only plays the slide-in animation and stays GONE.
						if (cmdShowMusicPanel.getVisibility() == View.INVISIBLE) {
							cmdShowMusicPanel.startAnimation(AnimationUtils.loadAnimation(
									UKRDRadioAppHome.getContext(), R.anim.slide_right_out_no_fade));
							cmdShowMusicPanel.setVisibility(View.VISIBLE);
							cmdShowMusicPanel.startAnimation(AnimationUtils.loadAnimation(
									UKRDRadioAppHome.getContext(), R.anim.slide_left_in_no_fade));
						} else if (cmdShowMusicPanel.getVisibility() == View.GONE) {
							cmdShowMusicPanel.startAnimation(AnimationUtils.loadAnimation(
									UKRDRadioAppHome.getContext(), R.anim.slide_left_in_no_fade));
						}
						break;
					case VIEW_TYPE_XLARGE:
						objMusicPanel.startAnimation(AnimationUtils.loadAnimation(
								UKRDRadioAppHome.getContext(), android.R.anim.fade_in));
						objMusicPanel.setVisibility(View.VISIBLE);
						break;
					}
				} else {
					// The blank button drawable is reused as the empty cover art.
					objTitle.setText(R.string.player_waiting_for_next_track);
					objArtist.setText("");
					if (objCoverArt != null) {
						objCoverArt.setImageResource(R.drawable.ubc_button_blank);
					}

					switch (intViewType) {
					case VIEW_TYPE_STANDARD:
						if (cmdShowMusicPanel.getVisibility() == View.VISIBLE) {
							cmdShowMusicPanel.startAnimation(AnimationUtils.loadAnimation(
									UKRDRadioAppHome.getContext(), R.anim.slide_right_out_no_fade));
							cmdShowMusicPanel.setVisibility(View.INVISIBLE);
						}
						break;
					case VIEW_TYPE_XLARGE:
						if (objMusicPanel.getVisibility() == View.VISIBLE) {
							objMusicPanel.startAnimation(AnimationUtils.loadAnimation(
									UKRDRadioAppHome.getContext(), android.R.anim.fade_out));
							objMusicPanel.setVisibility(View.INVISIBLE);
						}
						break;
					}
				}
				updateNowPlayingShow();
			} catch (Exception e) {
				Log.e("UKRDRadioAppHome","Error updating display in updateNowPlaying()");
				StackTraceLogger.logExceptionStackTrace(e,"UKRDRadioAppHome");
			}
		}
	}

	/**
	 * An item counts as a track when its artist ID is above 0 or its artist name is not "". ID 0
	 * with name "" gives false; ID 0 with name "Adele" gives true.
	 */
	public static boolean showPlayOptions(NowPlayingItem objNowPlayingItem) {
		return (objNowPlayingItem != null)
				&& ((objNowPlayingItem.objTrack.objArtist.intID > 0) || (!"".equals(objNowPlayingItem.objTrack.objArtist.strName)));
	}

	/**
	 * Writes the show title to the scrolling text, with an "On air" prefix except under the
	 * package-name test. It writes only while blnUpdateShow is set, and clears the text when there
	 * is no current item.
	 */
	private void updateNowPlayingShow() {
		TextView objScrollingText = (TextView) findViewById(R.id.txtScrollingText);
		if (objScrollingText != null) {
			if (objCurrentNowPlayingItem != null) {
				if (blnUpdateShow) {
					boolean blnManxVisible =  getApplicationContext().getPackageName().contains("manx");
					objScrollingText.setText(((blnManxVisible) ? "" : 
						getResources().getText(R.string.player_on_air) + " ")
							+ objCurrentNowPlayingItem.objShow.strTitle);

				}
			} else {
				objScrollingText.setText("");
			}
		}
	}

	/**
	 * Only acts when the service is connected and the button's tag holds the "" string set by the
	 * handler, not "true". The button is blanked and marked at once, so the service's next status
	 * message re-enables it.
	 */
	private void stopStartPlayer(View objView, int intPlayAction) {
		ImageButton objPlayButton = (ImageButton) objView;
		if ((objRemotePlayerMessenger != null)
				&& (objPlayButton.getTag(R.id.is_blank) == "")) {
			// Turn off temporarily until receive message back from player
			objPlayButton.setImageResource((intViewType == VIEW_TYPE_XLARGE)?
					R.drawable.ubc_button_blank_xlarge : R.drawable.ubc_button_blank);
			objPlayButton.setTag(R.id.is_blank, "true");
			Message objMessage = null;
			// Stop is sent only if playing; otherwise toggle and start send play.
			if (blnPlaying
					&& ((intPlayAction == PLAYER_STOP) || (intPlayAction == PLAYER_TOGGLE))) {
				objMessage = Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_STOP);
			} else if ((intPlayAction == PLAYER_START)
					|| (intPlayAction == PLAYER_TOGGLE)) {
				// Setting the force flag means a ready message arriving before this PLAY is
				// handled will also start playback.
				blnForcePlayForAlarmOrFirstStart = true;
				objMessage = Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_PLAY);
			}
			if (objMessage != null) {
				try {
					objRemotePlayerMessenger.send(objMessage);
				} catch (RemoteException e) {
					Log.e("UKRDRadioAppHome",
							"Error: Unable to send message.");
					StackTraceLogger.logExceptionStackTrace(e,"UKRDRadioAppHome");
				}
			}
		}
	}

	/*
	 * BUTTONS An Attempt to Keep the Main Clean
	 */
	private void addListeners() {
		// Wires the main view buttons, the play button, the panel show and hide buttons, and the
		// contact and music actions. Buttons inside uninflated panel stubs are missing now;
		// inflateStubIfRequired wires them later.
		addMainViewFlipperListeners();

		// Player
		ImageButton objPlayerStopStart = (ImageButton) findViewById(R.id.cmdPlayerStopStart);
		if (objPlayerStopStart != null) {
			objPlayerStopStart.setOnClickListener(new PlayerButtonListener());
		}

		// Panels
		addShowHideListeners();

		// Contact
		addPhoneListener();
		addEmailListener();
		addSMSListener();

		// Music options
		addTagListener();
		addShareListener();
		addBuyListener();
	}

	/**
	 * Each music action closes the music panel before running.
	 */
	private void addTagListener() {
		ImageButton cmdTag = (ImageButton) findViewById(R.id.cmdTag);
		if (cmdTag != null) {
			cmdTag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View objView) {
					hidePanel(R.id.playerFlipper);
					handleTag();
				}
			});
		}
	}

	private void addShareListener() {
		ImageButton objShare = (ImageButton) findViewById(R.id.cmdShare);
		if (objShare != null) {
			objShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View objView) {
					hidePanel(R.id.playerFlipper);
					handleShare();
				}
			});
		}
	}

	/**
	 * Any failure while showing the share dialog is logged instead of thrown.
	 */
	private void handleShare() {
		try {
			showShareDialog();
		} catch (Exception e) {
			Log.e("UKRDRadioAppHome", "Error handling share action");
			StackTraceLogger.logExceptionStackTrace(e,"UKRDRadioAppHome");
		}
	}

	/**
	 * The share dialog works on the current item and station, and calls back with the chosen
	 * channel.
	 */
	private void showShareDialog() {
		FragmentManager objFragmentManager = getSupportFragmentManager();
		ShareDialog.newInstance(objCurrentStation, objCurrentNowPlayingItem,
				getPackageName()).show(objFragmentManager, FRAGMENT_SHARE_DIALOG);
	}

	/**
	 * Each share callback closes the share dialog before acting. The dialog passes the station and
	 * item it was shown with.
	 */
	@Override
	public void onShareDialogShareEmail(Station objCurrentStation,
			NowPlayingItem objNowPlayingItem) {
		dismissFragmentDialog(FRAGMENT_SHARE_DIALOG);
		sendShareEmail(objNowPlayingItem, objCurrentStation);
	}

	@Override
	public void onShareDialogShareTweet(Station objCurrentStation,
			NowPlayingItem objNowPlayingItem) {
		dismissFragmentDialog(FRAGMENT_SHARE_DIALOG);
		sendShareTweet(objNowPlayingItem, objCurrentStation);
	}

	@Override
	public void onShareDialogShareFacebook(Station objCurrentStation,
			NowPlayingItem objNowPlayingItem) {
		dismissFragmentDialog(FRAGMENT_SHARE_DIALOG);
		sendShareFacebookMessage(objNowPlayingItem, objCurrentStation);
	}

	/**
	 * Builds a share email. The subject comes from a station template; the body fills station,
	 * track and Amazon placeholders into an HTML or plain template. It tries an HTML send first,
	 * then plain text, and shows a warning if no app takes either.
	 */
	private void sendShareEmail(NowPlayingItem objTrack, Station objStation) {
		Resources objResources = getResources();
		Intent objEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
		objEmailIntent.setType("text/html");
		objEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				objStation.replaceTemplatePlaceholders(objResources.getText(R.string.share_email_subject)).toString());
		CharSequence strBody;
		// HTML body templates are used from Android 2.1 on, and a plain template before that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			// For display capabilities
			strBody = objStation.replaceTemplatePlaceholders(objResources.getText(R.string.share_email_body_html));
		} else {
			// No hyper text supported
			strBody = objStation.replaceTemplatePlaceholders(objResources.getText(R.string.share_email_body_plain));
		}
		strBody = objTrack.replaceTemplatePlaceholders(strBody);
		strBody = Amazon.replaceTemplatePlaceholders(strBody,
				objStation.strAmazonAffiliateID, objTrack.objTrack.strTitle,
				objTrack.objTrack.objArtist.strName);
		// The HTML body goes in as a Spanned only when some app accepts the intent.
		if (checkDeviceSupport(objEmailIntent)) {
			Spanned objBodyHtml = Html.fromHtml(strBody.toString());
			objEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					objBodyHtml);
			try {
				startActivity(objEmailIntent);
			} catch (Exception e) {
				showWarningDialog(R.string.no_email_dialog_title,
						R.string.no_email_dialog_message);
			}
		} else {
			// The fallback resends the same body as plain text.
			objEmailIntent.setType("text/plain");
			objEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					strBody.toString());
			if (checkDeviceSupport(objEmailIntent)) {
				try {
					startActivity(objEmailIntent);
				} catch (Exception e) {
					showWarningDialog(R.string.no_email_dialog_title,
							R.string.no_email_dialog_message);
				}
			} else {
				showWarningDialog(R.string.no_email_dialog_title,
						R.string.no_email_dialog_message);
			}
		}
	}

	// Build as inner class to enable pass in of track & station.
	private class buildTweetThread implements Runnable {
		/**
		 * Shared by the UI thread, which fills these through setup before starting the thread, and
		 * the worker thread that reads them in run.
		 */
		public NowPlayingItem objTrack;
		public Station objStation;
		public ProgressDialog objPleaseWaitDialog;

		public void setup(NowPlayingItem objTrackIn, Station objStationIn,
				final ProgressDialog objPleaseWaitDialogIn) {
			objTrack = objTrackIn;
			objStation = objStationIn;
			objPleaseWaitDialog = objPleaseWaitDialogIn;
		}

		/**
		 * Builds the tweet off the UI thread. It shortens the Amazon search link with
		 * Google.shortenURL and fills the station and track placeholders. Then it picks a target
		 * in order: an activity ending in ".SendTweet", then the Twitter app's post activity, then
		 * the mobile Twitter site in a browser chooser.
		 */
		@Override
		public void run() {
			String strAmazonLong = Amazon.generateMP3TrackSearchAffiliateLinkURL(
					objStation.strAmazonAffiliateID, objTrack.objTrack.strTitle,
					objTrack.objTrack.objArtist.strName);
			String strAmazonShort = Google.shortenURL(strAmazonLong);
			CharSequence strTweet = objStation.replaceTemplatePlaceholders(
					getResources().getText(R.string.share_tweet));
			strTweet = objTrack.replaceTemplatePlaceholders(strTweet);

			// Check size required (with short link)
			CharSequence strTweetBeforeLinkReplaced = strTweet;
			// The placeholder is first removed, to measure the text without the link.
			strTweet = TextUtils.replace(strTweet,
					new String[] { "#short_track_link#" },
					new CharSequence[] { "" });
			// The link is kept only if the result fits in 140 characters, with 3 extra for " ("
			// and ")". A 110-character text with a 22-character link gives 135 and keeps it; at
			// 120 characters the total is 145, so the placeholder stays blank.
			if (strTweet.toString().length() + strAmazonShort.length() + 3 <= 140) { // 3 = space and brackets
				strTweet = TextUtils.replace(strTweetBeforeLinkReplaced,
						new String[] { "#short_track_link#" },
						new CharSequence[] { " (" + strAmazonShort + ")" });
			}

			Intent objTweetIntent = new Intent(Intent.ACTION_SEND);

			objTweetIntent.putExtra(Intent.EXTRA_TEXT, strTweet.toString());
			// This custom MIME type matches only apps that declare it.
			objTweetIntent.setType("application/twitter");
			List<ResolveInfo> arrActivities = getPackageManager()
					.queryIntentActivities(objTweetIntent,
							PackageManager.MATCH_DEFAULT_ONLY);
			boolean blnResolved = false;
			for (ResolveInfo objResolveInfo : arrActivities) {
				if (objResolveInfo.activityInfo.name.endsWith(".SendTweet")) {
					objTweetIntent.setClassName(
							objResolveInfo.activityInfo.packageName,
							objResolveInfo.activityInfo.name);
					blnResolved = true;
					break;
				}
			}

			// Fall back to the Twitter app's post activity
			if (!blnResolved) {
				objTweetIntent = new Intent(Intent.ACTION_SEND);
				objTweetIntent.putExtra(Intent.EXTRA_TEXT, strTweet.toString());
				objTweetIntent.setType("text/plain");
				arrActivities = getPackageManager().queryIntentActivities(objTweetIntent,
						PackageManager.MATCH_DEFAULT_ONLY);
				for (ResolveInfo objResolveInfo : arrActivities) {
					// This is the second choice, for text/plain senders.
					if (objResolveInfo.activityInfo.name.equalsIgnoreCase("com.twitter.android.PostActivity")) {
						objTweetIntent.setClassName(objResolveInfo.activityInfo.packageName,
								objResolveInfo.activityInfo.name);
						objTweetIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						blnResolved = true;
						break;
					}
				}
			}

			// Otherwise fall back to the mobile website
			if (!blnResolved) {
				// The last resort puts the URL-encoded text in the status query of a browser view
				// intent.
				objTweetIntent = new Intent(Intent.ACTION_VIEW);
				objTweetIntent.setData(Uri.parse("http://mobile.twitter.com/?status=" +
						Uri.encode(strTweet.toString())));
			}

			// Dismissed and started from this worker thread. Resolved intents launch directly, and
			// the browser fallback goes through a chooser.
			objPleaseWaitDialog.dismiss();
			startActivity(
					(blnResolved) ? objTweetIntent : Intent.createChooser(objTweetIntent, "How to Twitter"));
		}
	}

	/**
	 * Created with the activity on the main thread, so posting to it lets the worker show its
	 * toast on the UI thread.
	 */
	private final Handler objFacebookHandler = new Handler();
	final Runnable objFacebookPostToast = new Runnable() {
		@Override
		public void run() {
			displayTopToast(R.string.share_facebook_posted);
		}
	};

	// Build as inner class to enable pass in of track & station.
	private class buildFacebookThread implements Runnable {
		/**
		 * Set through setup on the UI thread before the worker thread starts.
		 */
		public NowPlayingItem objTrack;
		public Station objStation;
		public AlertDialog objFacebookAlertDialog;

		public void setup(NowPlayingItem objTrackIn,
				Station objStationIn,
				final AlertDialog objFacebookAlertDialogIn) {
			objTrack = objTrackIn;
			objStation = objStationIn;
			objFacebookAlertDialog = objFacebookAlertDialogIn;
		}

		/**
		 * Runs on a new thread with its own Looper. With a valid session it posts at once.
		 * Otherwise it registers an auth listener and starts login; the listener closes the
		 * waiting dialog and posts on success, or logs on failure.
		 */
		@Override
		public void run() {
			Looper.prepare();
			if (objFacebookConnector.getFacebook().isSessionValid()) {
				objFacebookAlertDialog.cancel();
				postFacebookMessage();
			} else {
				SessionEvents.AuthListener objListener = new SessionEvents.AuthListener() {
					@Override
					public void onAuthSucceed() {
						objFacebookAlertDialog.cancel();
						postFacebookMessage();
					}

					@Override
					public void onAuthFail(String error) {
						objFacebookAlertDialog.cancel();
						Log.e("UKRDRadioAppHome", "FB: onAuthFail(): " + error);
					}
				};
				SessionEvents.addAuthListener(objListener);
				objFacebookConnector.login();
			}
		}

		/**
		 * Fills the station, track and Amazon placeholders, then replaces the short-link
		 * placeholder with the shortened link. Unlike the tweet, there is no length check. It
		 * posts to the wall and queues the success toast on the main thread.
		 */
		public void postFacebookMessage() {
			String strAmazonLong = Amazon.generateMP3TrackSearchAffiliateLinkURL(
					objStation.strAmazonAffiliateID, objTrack.objTrack.strTitle,
					objTrack.objTrack.objArtist.strName);
			String strAmazonShort = Google.shortenURL(strAmazonLong);
			CharSequence strMessage = objStation.replaceTemplatePlaceholders(
                    getResources().getText(R.string.share_facebook));
			strMessage = objTrack.replaceTemplatePlaceholders(strMessage);
            strMessage = Amazon.replaceTemplatePlaceholders(strMessage, objStation.strAmazonAffiliateID,
                    objTrack.objTrack.strTitle, objTrack.objTrack.objArtist.strName);
			strMessage = TextUtils.replace(strMessage,
					new String[] { "#short_track_link#" },
					new CharSequence[] { strAmazonShort });
			objFacebookConnector.postMessageOnWall(strMessage.toString());
			objFacebookHandler.post(objFacebookPostToast);
		}

	}

	/**
	 * The progress dialog is shown on the UI thread; the worker thread dismisses it.
	 */
	private void sendShareTweet(NowPlayingItem objTrack, Station objStation) {
		ProgressDialog objPleaseWaitDialog = ProgressDialog.show(UKRDRadioAppHome.getContext(),
				"", getText(R.string.share_tweet_please_wait), true);
		buildTweetThread objBuildTweetThread = new buildTweetThread();
		objBuildTweetThread.setup(objTrack, objStation, objPleaseWaitDialog);
		Thread objThread = new Thread(objBuildTweetThread);
		objThread.start();
	}

	/**
	 * The waiting dialog stays up until the worker's session check or the auth listener cancels
	 * it. Its Close button only dismisses it.
	 */
	private void sendShareFacebookMessage(NowPlayingItem objTrack, Station objStation) {
		AlertDialog objFacebookAlertDialog = new AlertDialog.Builder(UKRDRadioAppHome.getContext())
				.create();
		objFacebookAlertDialog.setTitle("Waiting for Facebook...");
		objFacebookAlertDialog
				.setMessage("If this dialog doesn't automatically disapear, you may need to install the Facebook Android App and try again.");
		objFacebookAlertDialog.setButton("Close",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface objDialog, int intWhich) {
						// Nothing to do here
					}
				});
		objFacebookAlertDialog.show();
		buildFacebookThread objBuildFacebookThread = new buildFacebookThread();
		objBuildFacebookThread.setup(objTrack, objStation, objFacebookAlertDialog);
		Thread objThread = new Thread(objBuildFacebookThread);
		objThread.start();
	}

	/**
	 * Buying from the music panel returns to the listen view on back.
	 */
	private void addBuyListener() {
		ImageButton objBuy = (ImageButton) findViewById(R.id.cmdBuy);
		if (objBuy != null) {
			objBuy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View objView) {
					intWebViewReturnToView = VIEW_LISTEN;
					hidePanel(R.id.playerFlipper);
					handleBuy(objCurrentNowPlayingItem, objCurrentStation);
				}
			});
		}
	}

	/**
	 * Does nothing without a track. Otherwise it opens an Amazon MP3 search for the title and
	 * artist in the WebView. Back then goes to whichever return view the caller last set.
	 */
	private void handleBuy(NowPlayingItem objTrack, Station objStation) {
		if (objTrack != null) {
			String strAmazonLong = Amazon.generateMP3TrackSearchAffiliateLinkURL(
					objStation.strAmazonAffiliateID, objTrack.objTrack.strTitle,
					objTrack.objTrack.objArtist.strName);
			objWebView.loadUrl(strAmazonLong);
			showMainView(VIEW_FEATURES_WEBVIEW);
		}
	}

	/**
	 * Reopens the saved panels without animation, since they were already open before the pause or
	 * restart.
	 */
	private void redrawSliders() {
		if (blnShowSettingsSlider) {
			showPanel(R.id.settingsFlipper, R.id.stub_settingsPanel, false);
		}
		if (blnShowContactSlider) {
			showPanel(R.id.onAirFlipper, R.id.stub_contactPanel, false);
		}
		if (blnShowNowPlayingSlider) {
			showPanel(R.id.playerFlipper, R.id.stub_musicPanel, false);
		}
	}

	/**
	 * Inflates a panel stub the first time it is needed. After inflation findViewById no longer
	 * finds the stub, so this runs once per panel. The panel's new buttons get their listeners,
	 * and the settings panel hides the alarm button when the station has neither wakeup alarms nor
	 * an EPG URL.
	 */
	private void inflateStubIfRequired(int intStubID) {
		Log.d("UKRDRadioAppHome", "inflateStubIfRequired()");
		ViewStub objViewStub = (ViewStub) findViewById(intStubID);
		if (objViewStub != null) {
			objViewStub.inflate();
			addShowHideListeners();
			if (intStubID == R.id.stub_contactPanel) {
				addPhoneListener();
				addEmailListener();
				addSMSListener();
			}
			else if (intStubID == R.id.stub_musicPanel) {
				addTagListener();
				addShareListener();
				addBuyListener();
			}
			else if (intStubID == R.id.stub_settingsPanel
					&& !objCurrentStation.blnAlarmWakeupSleepEnabled
					&& !(objCurrentStation.strEPGURL != null)) {
				// Hide the Alarm button only if wakeup or epg urls not set
				ImageButton objAlarmButton = (ImageButton) findViewById(R.id.cmdShowAlarm);
				if (objAlarmButton != null) {
					objAlarmButton.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Opening a panel from a button slides it in; redrawSliders passes false instead.
	 */
	private void showPanel(int intFlipperID, int intStubID) {
		showPanel(intFlipperID, intStubID, true);
	}

	/**
	 * Child 1 of each panel flipper is the open panel and child 0 is the closed bar, so this shows
	 * child 1.
	 */
	private void showPanel(int intFlipperID, int intStubID, boolean blnAnimate) {
		Log.d("UKRDRadioAppHome", "showPanel()");
		inflateStubIfRequired(intStubID);
		FixedViewFlipper objFlipper = (FixedViewFlipper) findViewById(intFlipperID);
		if (objFlipper != null) {
			if (blnAnimate) {
				objFlipper.setInAnimation(AnimationUtils.loadAnimation(
						UKRDRadioAppHome.getContext(), R.anim.slide_left_in_no_fade));
				objFlipper.setOutAnimation(AnimationUtils.loadAnimation(
						UKRDRadioAppHome.getContext(), R.anim.slide_left_out_no_fade));
			} else {
				objFlipper.setInAnimation(null);
				objFlipper.setOutAnimation(null);
			}
			objFlipper.setDisplayedChild(1);
		}
	}

	/**
	 * Returns the flipper to child 0 with right-sliding animations. The slider flag is left to the
	 * caller.
	 */
	private void hidePanel(int intFlipper) {
		FixedViewFlipper objFlipper = (FixedViewFlipper) findViewById(intFlipper);
		if (objFlipper != null) {
			objFlipper.setInAnimation(AnimationUtils.loadAnimation(
					UKRDRadioAppHome.getContext(), R.anim.slide_right_in_no_fade));
			objFlipper.setOutAnimation(AnimationUtils.loadAnimation(
					UKRDRadioAppHome.getContext(), R.anim.slide_right_out_no_fade));
			objFlipper.setDisplayedChild(0);
		}
	}

	/**
	 * Attaches a new ShowHideButtonListener to every panel, info, alarm, settings and exit button
	 * present. The music panel buttons exist only on standard layouts. Running it again after a
	 * stub inflates adds the new buttons.
	 */
	private void addShowHideListeners() {
		try {
			ImageButton cmdShowSettingsPanel = (ImageButton) findViewById(R.id.cmdShowSettingsPanel);
			if (cmdShowSettingsPanel != null) {
				cmdShowSettingsPanel
						.setOnClickListener(new ShowHideButtonListener());
			}

			ImageButton cmdHideSettingsPanel = (ImageButton) findViewById(R.id.cmdHideSettingsPanel);
			if (cmdHideSettingsPanel != null) {
				cmdHideSettingsPanel
						.setOnClickListener(new ShowHideButtonListener());
			}

			ImageButton cmdShowContactPanel = (ImageButton) findViewById(R.id.cmdShowContactPanel);
			if (cmdShowContactPanel != null) {
				cmdShowContactPanel
						.setOnClickListener(new ShowHideButtonListener());
			}

			ImageButton cmdHideContactPanel = (ImageButton) findViewById(R.id.cmdHideContactPanel);
			if (cmdHideContactPanel != null) {
				cmdHideContactPanel
						.setOnClickListener(new ShowHideButtonListener());
			}

			if (intViewType == VIEW_TYPE_STANDARD) {
				ImageButton cmdShowMusicPanel = (ImageButton) findViewById(R.id.cmdShowMusicPanel);
				if (cmdShowMusicPanel != null) {
					cmdShowMusicPanel
							.setOnClickListener(new ShowHideButtonListener());
				}

				ImageButton cmdHideMusicPanel = (ImageButton) findViewById(R.id.cmdHideMusicPanel);
				if (cmdHideMusicPanel != null) {
					cmdHideMusicPanel
							.setOnClickListener(new ShowHideButtonListener());
				}
			}
			ImageButton cmdShowInfo = (ImageButton) findViewById(R.id.cmdShowInfo);
			if (cmdShowInfo != null) {
				cmdShowInfo.setOnClickListener(new ShowHideButtonListener());
			}

			ImageButton cmdShowAlarm = (ImageButton) findViewById(R.id.cmdShowAlarm);
			if (cmdShowAlarm != null) {
				cmdShowAlarm.setOnClickListener(new ShowHideButtonListener());
			}

			ImageButton cmdShowSettings = (ImageButton) findViewById(R.id.cmdShowSettings);
			if (cmdShowSettings != null) {
				cmdShowSettings.setOnClickListener(new ShowHideButtonListener());
			}

			ImageButton cmdExit = (ImageButton) findViewById(R.id.cmdExit);
			if (cmdExit != null) {
				cmdExit.setOnClickListener(new ShowHideButtonListener());
			}
		} catch (Exception e) {
			Log.e("UKRDRadioAppHome", "Error adding show/hide listeners");
			StackTraceLogger.logExceptionStackTrace(e,"UKRDRadioAppHome");
		}
	}

	/**
	 * Wires the main view buttons to MainViewButtonListener. Listen exists only on standard
	 * layouts and schedule may be absent. A missing favourites, features or stations button
	 * throws, and the exception is logged.
	 */
	private void addMainViewFlipperListeners() {
		try {
			if (intViewType == VIEW_TYPE_STANDARD) {
				LinearLayout cmdListen = (LinearLayout) findViewById(R.id.cmdShowListen);
				cmdListen.setOnClickListener(new MainViewButtonListener());
			}
			LinearLayout cmdFavourites = (LinearLayout) findViewById(R.id.cmdShowFavourites);
			LinearLayout cmdSchedule = (LinearLayout) findViewById(R.id.cmdShowSchedule);
			LinearLayout cmdFeatures = (LinearLayout) findViewById(R.id.cmdShowFeatures);
			LinearLayout cmdStations = (LinearLayout) findViewById(R.id.cmdShowStations);

			cmdFavourites.setOnClickListener(new MainViewButtonListener());
			if (cmdSchedule != null) {
				cmdSchedule.setOnClickListener(new MainViewButtonListener());
			}
			cmdFeatures.setOnClickListener(new MainViewButtonListener());
			cmdStations.setOnClickListener(new MainViewButtonListener());
		} catch (Exception e) {
			Log.e("UKRDRadioAppHome", "Error adding main view flipper listeners");
			StackTraceLogger.logExceptionStackTrace(e, "UKRDRadioAppHome");
		}
	}

	/**
	 * Switches the main flipper to the given view. It resets every nav button to black and
	 * highlights the target, with RSS counting as features and the web view highlighting none. The
	 * slide direction follows the view index order, and schedule builds on first view. Asking for
	 * the current view does nothing.
	 */
	private void showMainView(int intViewToShow) {
		Log.d("UKRDRadioAppHome", "showMainView(" + intViewToShow + ")");
		try {
			// The xlarge layout has no listen child, so each index shifts down one: VIEW_FEATURES
			// (3) shows child 2.
			int intLayoutOffset = 0;
			if (intViewType == VIEW_TYPE_XLARGE) {
				intLayoutOffset = -1;
			}
			if (intViewToShow != intMainViewCurrentlyDisplayed) {
				LinearLayout cmdListen = (LinearLayout) findViewById(R.id.cmdShowListen);
				LinearLayout cmdFavourites = (LinearLayout) findViewById(R.id.cmdShowFavourites);
				LinearLayout cmdSchedule = (LinearLayout) findViewById(R.id.cmdShowSchedule);
				LinearLayout cmdFeatures = (LinearLayout) findViewById(R.id.cmdShowFeatures);
				LinearLayout cmdStations = (LinearLayout) findViewById(R.id.cmdShowStations);
				if (intViewType == VIEW_TYPE_STANDARD) {
					cmdListen.setBackgroundResource(R.drawable.btn_black);
				}
				cmdFavourites.setBackgroundResource(R.drawable.btn_black);
				if (cmdSchedule != null) {
					cmdSchedule.setBackgroundResource(R.drawable.btn_black);
				}
				cmdFeatures.setBackgroundResource(R.drawable.btn_black);
				cmdStations.setBackgroundResource(R.drawable.btn_black);
				switch (intViewToShow) {
				case VIEW_LISTEN:
					if (intViewType == VIEW_TYPE_STANDARD) {
						cmdListen.setBackgroundResource(R.drawable.btn_grey);
					}
					break;
				case VIEW_FAVOURITES:
					cmdFavourites.setBackgroundResource(R.drawable.btn_grey);
					break;
				case VIEW_SCHEDULE:
					cmdSchedule.setBackgroundResource(R.drawable.btn_grey);
					break;
				case VIEW_FEATURES:
				case VIEW_FEATURES_RSS:
					cmdFeatures.setBackgroundResource(R.drawable.btn_grey);
					break;
				case VIEW_STATIONS:
					cmdStations.setBackgroundResource(R.drawable.btn_grey);
					break;
				}
				FixedViewFlipper objFlipper = (FixedViewFlipper) findViewById(R.id.mainViewFlipperAboveButtons);
				if (blnDisableViewAnimation) {
					blnDisableViewAnimation = false;
					objFlipper.setInAnimation(null);
					objFlipper.setOutAnimation(null);
				} else {
					// A lower index slides in from the left, a higher one from the right. Going
					// from schedule (2) back to favourites (1) slides right.
					if (intViewToShow < intMainViewCurrentlyDisplayed) {
						objFlipper.setInAnimation(AnimationUtils.loadAnimation(UKRDRadioAppHome.getContext(),
										R.anim.slide_right_in_no_fade));
						objFlipper.setOutAnimation(AnimationUtils.loadAnimation(UKRDRadioAppHome.getContext(),
										R.anim.slide_right_out_no_fade));
					} else {
						objFlipper.setInAnimation(AnimationUtils.loadAnimation(UKRDRadioAppHome.getContext(),
										R.anim.slide_left_in_no_fade));
						objFlipper.setOutAnimation(AnimationUtils.loadAnimation(UKRDRadioAppHome.getContext(),
										R.anim.slide_left_out_no_fade));
					}
				}
				// Every VIEW_ constant in this class is below 100, so each of them passes this
				// check.
				if (intViewToShow < 100) {
					// Only values below 100 map to flipper children
					objFlipper.setDisplayedChild(intViewToShow + intLayoutOffset);
				}
				switch (intViewToShow) {
				case VIEW_SCHEDULE:
					showSchedule();
					break;
				}
				// Updated only after the switch succeeds. If an earlier step throws, the recorded
				// view stays unchanged.
				intMainViewCurrentlyDisplayed = intViewToShow;
			}
		} catch (Exception e) {
			Log.e("UKRDRadioAppHome", "Error showing main view");
			StackTraceLogger.logExceptionStackTrace(e, "UKRDRadioAppHome");
		}
	}

	/**
	 * Shows the call confirmation dialog only when some app can handle a call intent for the
	 * station's number. Otherwise it shows a warning filled with station placeholders.
	 */
	private void addPhoneListener() {
		try {
			ImageButton cmdPhone = (ImageButton) findViewById(R.id.cmdPhone);
			if (cmdPhone != null) {
				cmdPhone.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View objView) {
						if (checkDeviceSupport(Intent.ACTION_CALL,
								Uri.parse("tel:" + objCurrentStation.strPhone))) {
							showPhoneDialog();
						} else {
							showWarningDialog(getString(R.string.no_phone_dialog_title),
									objCurrentStation.replaceTemplatePlaceholders(
											getString(R.string.no_phone_dialog_message)).toString());
						}
					}
				});
			}
		} catch (Exception e) {
			Log.e("UKRDRadioAppHome", "Error adding phone listener");
			StackTraceLogger.logExceptionStackTrace(e,"UKRDRadioAppHome");
		}
	}

	private void showPhoneDialog() {
		FragmentManager objFragmentManager = getSupportFragmentManager();
		PhoneDialog.newInstance(getString(R.string.confirm_call_station_dialog_title),
				objCurrentStation.replaceTemplatePlaceholders(
						getString(R.string.confirm_call_station_dialog_message)).toString())
						.show(objFragmentManager, FRAGMENT_PHONE_DIALOG);
	}

	/**
	 * Uses the current programme's phone number when it has one, else the station's; TEST_PHONE
	 * overrides both. Any failure to start the call is logged and shown as a warning.
	 */
	@Override
	public void onPhoneDialogMakePhoneCall() {
		try {
			String strPhone = objCurrentStation.strPhone;
			Programme objCurrentProgramme = objCurrentStation.getCurrentProgramme();
			if ((objCurrentProgramme != null) && (objCurrentProgramme.strPhone != null)
					&& (objCurrentProgramme.strPhone != "")) {
				strPhone = objCurrentProgramme.strPhone;
			}
			if (TEST_PHONE != null) {
				strPhone = TEST_PHONE;
			}
			objCallIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + strPhone));
			startActivity(objCallIntent);
		} catch (Exception e) {
			Log.e("UKRDRadioAppHome", "Error starting phone call to station");
			StackTraceLogger.logExceptionStackTrace(e,"UKRDRadioAppHome");
			showWarningDialog(R.string.no_phone_dialog_title,
					R.string.no_phone_dialog_message);
		}
	}

	/**
	 * An action with a URI is checked the same way as a full intent.
	 */
	private boolean checkDeviceSupport(String strIntent, Uri objUri) {
		Intent objIntent = new Intent(strIntent, objUri);
		return checkDeviceSupport(objIntent);
	}

	/**
	 * True when at least one activity accepts the intent under MATCH_DEFAULT_ONLY, which is how
	 * launchers resolve implicit intents.
	 */
	private boolean checkDeviceSupport(Intent objIntent) {
		List<ResolveInfo> arrResolveInfo = this.getPackageManager()
				.queryIntentActivities(objIntent,
						PackageManager.MATCH_DEFAULT_ONLY);
		return (arrResolveInfo.size() > 0);
	}

	/**
	 * Builds a plain-text send intent to the programme's email address if one is set, else the
	 * station's, with TEST_EMAIL overriding both. A warning is shown if no app handles it or the
	 * launch fails.
	 */
	private void addEmailListener() {
		try {
			ImageButton objEmailButton = (ImageButton) findViewById(R.id.cmdEmail);
			if (objEmailButton != null) {
				objEmailButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View objView) {
						String strEmail = objCurrentStation.strEmail;
						Programme objCurrentProgramme = objCurrentStation.getCurrentProgramme();
						if ((objCurrentProgramme != null)
								&& (objCurrentProgramme.strEmailAddress != null)
								&& (objCurrentProgramme.strEmailAddress != "")) {
							strEmail = objCurrentProgramme.strEmailAddress;
						}
						if (TEST_EMAIL != null) {
							strEmail = TEST_EMAIL;
						}
						Intent objEmailIntent = new Intent(Intent.ACTION_SEND);
						objEmailIntent.setType("text/plain");
						objEmailIntent.putExtra(Intent.EXTRA_EMAIL,
								new String[] { strEmail });
						if (checkDeviceSupport(objEmailIntent)) {
							try {
								startActivity(objEmailIntent);
							} catch (Exception e) {
								showWarningDialog(R.string.no_email_dialog_title,
												R.string.no_email_dialog_message);
							}
						} else {
							showWarningDialog(R.string.no_email_dialog_title,
									R.string.no_email_dialog_message);
						}
					}
				});
			}
		} catch (Exception e) {
			Log.e("UKRDRadioAppHome", "Error adding email listener");
			StackTraceLogger.logExceptionStackTrace(e,"UKRDRadioAppHome");
		}
	}

	/**
	 * Picks the SMS number and prefix. A programme with its own number also brings its own prefix
	 * or none, and never mixes in the station's prefix. TEST_SMS uses no prefix. The compose
	 * dialog opens only if some app accepts an smsto intent.
	 */
	private void addSMSListener() {
		try {
			ImageButton objSMSButton = (ImageButton) findViewById(R.id.cmdSMS);
			if (objSMSButton != null) {
				objSMSButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View objView) {
						String strSMS = objCurrentStation.strSMS;
						String strSMSPrefix = objCurrentStation.strSMSPrefix;
						Programme objCurrentProgramme = objCurrentStation.getCurrentProgramme();
						if ((objCurrentProgramme != null)
								&& (objCurrentProgramme.strSMS != null)
								&& (!objCurrentProgramme.strSMS.equals(""))) {
							strSMS = objCurrentProgramme.strSMS;
							if ((objCurrentProgramme.strSMSPrefix != null)
									&& (!objCurrentProgramme.strSMSPrefix.equals(""))) {
								strSMSPrefix = objCurrentProgramme.strSMSPrefix;
							} else {
								strSMSPrefix = "";
							}
						}
						if (TEST_SMS != null) {
							strSMS = TEST_SMS;
							strSMSPrefix = "";
						}
						Intent objSMSIntent = new Intent(Intent.ACTION_SENDTO, Uri
								.parse("smsto:" + strSMS));
						if (checkDeviceSupport(objSMSIntent)) {
							showSMSDialog(strSMS, strSMSPrefix);
						} else {
							showWarningDialog(R.string.no_sms_dialog_title,
									R.string.no_sms_dialog_message);
						}
					}
				});
			}
		} catch (Exception e) {
			Log.e("UKRDRadioAppHome", "Error adding SMS listener");
			StackTraceLogger.logExceptionStackTrace(e,"UKRDRadioAppHome");
		}
	}

	/**
	 * The dialog title is filled from station placeholders, and the number and prefix travel with
	 * the dialog to onSMSDialogSend.
	 */
	private void showSMSDialog(String strSMS, String strSMSPrefix) {
		FragmentManager objFragmentManager = getSupportFragmentManager();
		SMSDialog.newInstance(
				objCurrentStation.replaceTemplatePlaceholders(
						getString(R.string.sms_dialog_title)).toString(), strSMS, strSMSPrefix)
				.show(objFragmentManager, FRAGMENT_SMS_DIALOG);
	}

	/**
	 * Joins the prefix to the message with a space: prefix "ABC" and message "hi" send "ABC hi".
	 * It registers one-shot receivers for the sent and delivered broadcasts, then sends through
	 * SmsManager with matching pending intents.
	 */
	@Override
	public void onSMSDialogSend(String strSMS, String strSMSPrefix, String strMessage) {
		if (strSMSPrefix != null) {
			strMessage = strSMSPrefix + " " + strMessage;
		}
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";
		// Both pending intents use request code 0 and a fixed action, so every send shares the
		// same broadcast.
		PendingIntent objSentPendingIntent = PendingIntent.getBroadcast(
				UKRDRadioAppHome.getContext(), 0, new Intent(SENT), 0);
		PendingIntent objDeliveredPendingIntent = PendingIntent
				.getBroadcast(UKRDRadioAppHome.getContext(), 0, new Intent(DELIVERED), 0);
		// Receivers are registered on each send and show the send and delivery results as toasts,
		// each once: a receiver unregisters itself when its result arrives.
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context objContext, Intent objIntent) {
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					displayTopToast(objCurrentStation.replaceTemplatePlaceholders(
							getString(R.string.sms_text_sent)).toString());
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					displayTopToast(objCurrentStation.replaceTemplatePlaceholders(
							getString(R.string.sms_error)).toString()
							+ " Generic failure");
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					displayTopToast(objCurrentStation.replaceTemplatePlaceholders(
							getString(R.string.sms_error)).toString()
							+ " No service");
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					displayTopToast(objCurrentStation.replaceTemplatePlaceholders(
							getString(R.string.sms_error)).toString()
							+ " Null PDU");
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					displayTopToast(objCurrentStation.replaceTemplatePlaceholders(
							getString(R.string.sms_error)).toString()
							+ " Radio off");
					break;
				}
				unregisterReceiver(this);
			}
		}, new IntentFilter(SENT));
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context objContext, Intent objIntent) {
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					displayTopToast(objCurrentStation.replaceTemplatePlaceholders(
							getString(R.string.sms_delivered)).toString());
					break;
				}
				unregisterReceiver(this);
			}
		}, new IntentFilter(DELIVERED));
		// The compose dialog closes only after a successful send. sendTextMessage throws
		// IllegalArgumentException for an empty number or text, which gets its own warning.
		try {
			SmsManager objSMSManager = SmsManager.getDefault();
			objSMSManager.sendTextMessage(strSMS, null, strMessage, objSentPendingIntent,
					objDeliveredPendingIntent);
			dismissFragmentDialog(FRAGMENT_SMS_DIALOG);
		} catch (IllegalArgumentException e) {
			showWarningDialog(R.string.sms_warning_title,
					R.string.sms_warning_text_error);
		} catch (Exception e) {
			showWarningDialog(R.string.sms_warning_title,
					R.string.sms_warning_other_error);
		}
	}

	/**
	 * Removes the tagged dialog fragment if present; an absent tag does nothing.
	 */
	private void dismissFragmentDialog(String strFragmentTag) {
		FragmentManager objFragmentManager = getSupportFragmentManager();
		Fragment objFragment = objFragmentManager
				.findFragmentByTag(strFragmentTag);
		if (objFragment != null) {
			objFragmentManager.beginTransaction().remove(objFragment).commit();
		}
	}

	private void showWarningDialog(String strTitle, String strMessage) {
		FragmentManager objFragmentManager = getSupportFragmentManager();
		WarningDialog.newInstance(strTitle, strMessage).show(objFragmentManager, FRAGMENT_WARNING_DIALOG);
	}

	/**
	 * Resolves both resource IDs and shows the same tagged warning dialog.
	 */
	private void showWarningDialog(int intTitle, int intMessage) {
		showWarningDialog(getString(intTitle), getString(intMessage));
	}

	/*
	 * INNER CLASSES
	 */
	private class PlayerButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View objView) {
			// The main play button always toggles.
			stopStartPlayer(objView, PLAYER_TOGGLE);
		}
	}

	/**
	 * Maps the tapped nav button's ID to a view constant. An unrecognised ID falls back to
	 * VIEW_LISTEN.
	 */
	private class MainViewButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View objView) {
			int intViewToShow = VIEW_LISTEN;
			if (objView.getId() == R.id.cmdShowListen) {
				intViewToShow = VIEW_LISTEN;
			} else if (objView.getId() == R.id.cmdShowFavourites) {
				intViewToShow = VIEW_FAVOURITES;
			} else if (objView.getId() == R.id.cmdShowSchedule) {
				intViewToShow = VIEW_SCHEDULE;
			} else if (objView.getId() == R.id.cmdShowFeatures) {
				intViewToShow = VIEW_FEATURES;
			} else if (objView.getId() == R.id.cmdShowStations) {
				intViewToShow = VIEW_STATIONS;
			}
			showMainView(intViewToShow);
		}
	}

	/**
	 * Dispatches the panel, info, alarm, settings and exit buttons by view ID. Each panel open or
	 * close also updates its slider flag, so the state survives a restart and redrawSliders can
	 * replay it.
	 */
	private class ShowHideButtonListener implements View.OnClickListener {
		@Override
		@SuppressLint("NewApi")
		public void onClick(View objView) {
			try {
				int intViewID = objView.getId();
				if (intViewID == R.id.cmdShowSettingsPanel) {
					showPanel(R.id.settingsFlipper, R.id.stub_settingsPanel);
					blnShowSettingsSlider = true;
				} else if (intViewID == R.id.cmdHideSettingsPanel) {
					hidePanel(R.id.settingsFlipper);
					blnShowSettingsSlider = false;
				} else if (intViewID == R.id.cmdShowMusicPanel) {
					showPanel(R.id.playerFlipper, R.id.stub_musicPanel);
					blnShowNowPlayingSlider = true;
				} else if (intViewID == R.id.cmdHideMusicPanel) {
					hidePanel(R.id.playerFlipper);
					blnShowNowPlayingSlider = false;
				} else if (intViewID == R.id.cmdShowInfo) {
					showInfo();
				} else if (intViewID == R.id.cmdShowAlarm) {
					showAlarm();
				} else if (intViewID == R.id.cmdShowSettings) {
					showSettings();
				} else if (intViewID == R.id.cmdExit) {
					handleExit();
				} else if (intViewID == R.id.cmdShowContactPanel) {
					showPanel(R.id.onAirFlipper, R.id.stub_contactPanel);
					blnShowContactSlider = true;
				} else if (intViewID == R.id.cmdHideContactPanel) {
					hidePanel(R.id.onAirFlipper);
					blnShowContactSlider = false;
				}
			} catch (Exception e) {
				Log.e("UKRDRadioAppHome", "Error handling button onclick event");
				StackTraceLogger.logExceptionStackTrace(e,"UKRDRadioAppHome");
			}
		}
	}

	/*
	 * MISC functions
	 */
	class homeGetAdverts extends AsyncTask<Void, Void, Void> {

		/**
		 * Set only by the task that got past the blnUpdatingAds guard, so only that task displays
		 * adverts and releases the guard.
		 */
		private boolean blnDisplayAdverts = false;

		/**
		 * Claims the guard, waits for the advert area to get a size, then downloads the advert
		 * bitmaps. A second task that finds the guard set returns straight away.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			if (!blnUpdatingAds) {
				blnUpdatingAds = true;
				View objMainBackground = findViewById(R.id.mainAreaBackground);
				// Waits, polling every second, until the advert area is laid out with a non-zero
				// size. A layout without that area, or a closing page, has nothing to wait for.
				while (objMainBackground != null && !isFinishing()
						&& (objMainBackground.getWidth() == 0 && objMainBackground
								.getHeight() == 0)) {
					Log.d("UKRDRadioAppHome",
							"homeGetAdverts->doInBackground(): Waiting for advert area to appear on device");
					objMainBackground = findViewById(R.id.mainAreaBackground);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// Do nothing
					}
				}
				// setupAdverts downloads bitmaps only when mainAreaBackground exists.
				setupAdverts();
				blnDisplayAdverts = true;
			}
			return null;
		}

		/**
		 * Rebuilds the flipper only when it is missing or its child count differs from the advert
		 * count. Equal counts leave the current carousel running.
		 */
		@Override
		protected void onPostExecute(Void result) {
			Log.d("UKRDRadioAppHome", "homeGetAdverts->onPostExecute():");
			Log.d("UKRDRadioAppHome", "  blnDisplayAdverts: "
					+ ((blnDisplayAdverts) ? "True" : "False"));
			if (blnDisplayAdverts) {
				FixedViewFlipper objAdvertViewFlipper = (FixedViewFlipper) findViewById(R.id.advert_flipper);
				Log.d("UKRDRadioAppHome", "  objAdvertViewFlipper == null? "
						+ ((objAdvertViewFlipper == null) ? "Yes" : "No"));
				if (objAdvertViewFlipper != null) {
					Log.d("UKRDRadioAppHome", "  objAdvertViewFlipper.getChildCount(): "
							+ objAdvertViewFlipper.getChildCount());
					Log.d("UKRDRadioAppHome", "  objAdverts.arrCarouselAdverts.size(): "
							+ objAdverts.arrCarouselAdverts.size());
				}
				if (objAdvertViewFlipper == null
						|| objAdvertViewFlipper.getChildCount() != objAdverts.arrCarouselAdverts.size()) {
					// Only update if required (e.g. size changed)
					displayAdverts();
				}
				// Releasing the guard here lets the next quality change start a new refresh.
				blnUpdatingAds = false;
			}
		}
	}

	/**
	 * Builds adverts for the current station unless a non-empty set already exists, then downloads
	 * bitmaps at 640 by 480. Failures are logged and leave objAdverts as it was.
	 */
	private void setupAdverts() {
		Log.d("UKRDRadioAppHome", "setupAdverts()");
		try {
			if (objAdverts == null || objAdverts.arrCarouselAdverts.size() == 0) {
				objAdverts = new Adverts(objCurrentStation);
			}
			View objAdvertViewFlipper = findViewById(R.id.mainAreaBackground);
			if (objAdvertViewFlipper != null) {
				objAdverts.downloadBitmaps(640, 480);
			}
		} catch (Exception exception) {
			Log.e("UKRDRadioAppHome", "Error setting up adverts");
		}
		Log.d("UKRDRadioAppHome", "END setupAdverts()");
	}

	/**
	 * Fills the advert flipper with one centred ImageView per carousel advert and auto-flips when
	 * there are two or more. Swipes page manually and a tap on the shown advert opens its link.
	 * When the flipper is missing it schedules another homeGetAdverts run.
	 */
	private void displayAdverts() {
		Log.d("UKRDRadioAppHome", "displayAdverts()");
		if (objAdvertViewFlipper == null) {
			objAdvertViewFlipper = (FixedViewFlipper) findViewById(R.id.advert_flipper);
		}
		if (objAdvertViewFlipper != null) {
			// Old images are removed first, so a refresh does not append a second set.
			objAdvertViewFlipper.removeAllViews();
			if (objAdverts != null) {
				objAdvertViewFlipper.setInAnimation(AnimationUtils.loadAnimation(
						UKRDRadioAppHome.getContext(), R.anim.slide_right_in_no_fade));
				objAdvertViewFlipper.getInAnimation().setInterpolator(UKRDRadioAppHome.getContext(),
								android.R.anim.accelerate_decelerate_interpolator);
				objAdvertViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
						UKRDRadioAppHome.getContext(), R.anim.slide_right_out_no_fade));
				objAdvertViewFlipper.getOutAnimation().setInterpolator(UKRDRadioAppHome.getContext(),
						android.R.anim.accelerate_decelerate_interpolator);
				for (int i = 0; i < objAdverts.arrCarouselAdverts.size(); i++) {
					ImageView objAdvertImage = new ImageView(UKRDRadioAppHome.getContext());
					objAdvertImage.setAdjustViewBounds(true);
					objAdvertImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
					objAdvertImage.setLayoutParams(new FrameLayout.LayoutParams(
							TableRow.LayoutParams.FILL_PARENT,
							TableRow.LayoutParams.FILL_PARENT,
							Gravity.CENTER));
					objAdverts.arrCarouselAdverts.get(i)
							.displayOnImageButton(objAdvertImage, UKRDRadioAppHome.getContext());
					objAdvertViewFlipper.addView(objAdvertImage);
				}
				if (objAdverts.arrCarouselAdverts.size() > 1) {
					objAdvertViewFlipper.startFlipping();
				}
			}

			// Uses the same fling thresholds as the schedule: within 250 px vertically, more than
			// 120 px horizontally, over 200 px/s. Right-to-left shows the previous advert with
			// left slides, and left-to-right shows the next one.
			class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
				private static final int SWIPE_MIN_DISTANCE = 120;
				private static final int SWIPE_MAX_OFF_PATH = 250;
				private static final int SWIPE_THRESHOLD_VELOCITY = 200;

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					boolean blnConsumed = false;
					if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
						blnConsumed = false;
					} else {
						if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE &&
								Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
							// right to left swipe
							objAdvertViewFlipper.setInAnimation(AnimationUtils.loadAnimation(
									UKRDRadioAppHome.getContext(), R.anim.slide_left_in_no_fade));
							objAdvertViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
									UKRDRadioAppHome.getContext(), R.anim.slide_left_out_no_fade));
							objAdvertViewFlipper.showPrevious();
						} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE &&
								Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
							// left to right swipe
							objAdvertViewFlipper.setInAnimation(AnimationUtils.loadAnimation(
									UKRDRadioAppHome.getContext(), R.anim.slide_right_in_no_fade));
							objAdvertViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
									UKRDRadioAppHome.getContext(), R.anim.slide_right_out_no_fade));
							objAdvertViewFlipper.showNext();
						}
						// The return value comes from the base listener, whether or not the
						// flipper moved.
						blnConsumed = super.onFling(e1, e2, velocityX, velocityY);
					}
					return blnConsumed;
				}

				/**
				 * Compares the tap's raw coordinates with the shown image's window position and
				 * size. A hit opens that advert's strLinkURL in a browser, and adverts with no
				 * link do nothing. The tap is consumed either way.
				 */
				@Override
				public boolean onSingleTapConfirmed(MotionEvent objEvent) {
					float intEventX = objEvent.getRawX();
					float intEventY = objEvent.getRawY();
					int[] intImageLocation = new int[2];
					View objAdvertImage = objAdvertViewFlipper.getChildAt(objAdvertViewFlipper
							.getDisplayedChild());
					if (objAdvertImage != null) {
						objAdvertImage.getLocationInWindow(intImageLocation);
						int intAdvertX = intImageLocation[0];
						int intAdvertY = intImageLocation[1];
						if (intEventX >= intAdvertX
								&& intEventY >= intAdvertY
								&& intEventX <= intAdvertX + objAdvertImage.getWidth()
								&& intEventY <= intAdvertY + objAdvertImage.getHeight()) {
							// Tap was on the displayed advert, so open its link
							try {
								String strLinkURL = objAdverts.arrCarouselAdverts.get(
										objAdvertViewFlipper.getDisplayedChild()).strLinkURL;
								if (strLinkURL != null) {
									Intent objBrowser = new Intent(Intent.ACTION_VIEW,
											Uri.parse(strLinkURL));
									UKRDRadioAppHome.getContext().startActivity(objBrowser);
								}
							} catch (Exception exception) {
								Log.e("UKRDRadioAppHome", "Error getting advert to link through to");
							}
						}
					}
					return true;
				}

				@Override
				public boolean onDown(MotionEvent objEvent) {
					// Required for the other gestures to be detected
					return true;
				}
			}

			// The detector is kept final so the touch listener below can use it.
			final GestureDetector objGestureDetector = new GestureDetector(UKRDRadioAppHome.getContext(),
					new MyGestureDetector());

			objAdvertViewFlipper.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return objGestureDetector.onTouchEvent(event);
				}
			});
		} else {
			// The attempt counter is checked here.
			intShowAdvertAttempts++;
			// Allows up to four more tries, a second apart, when the flipper is not in the layout.
			// intShowAdvertAttempts is never reset, so the limit covers the whole life of the
			// activity. The wait is posted, so the main thread never sleeps.
			if (intShowAdvertAttempts < 5) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						homeGetAdverts objGetAdvertsAsync = new homeGetAdverts();
						objGetAdvertsAsync.execute();
					}
				}, 1000);
			}
		}
		Log.d("UKRDRadioAppHome", "END displayAdverts()");
	}

	/**
	 * Turns on zoom controls, overview mode and a wide viewport, a progress bar that hides at 100,
	 * the media-aware client, DOM storage and JavaScript. Settings wrapped by WrappedWebSettings
	 * apply only from Android 2.1 on.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setupFeaturesWebView() {
		try {
			objWebView = (WebView) findViewById(R.id.featuresWebView);
			objWebView.getSettings().setBuiltInZoomControls(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
				WrappedWebSettings.setLoadWithOverviewMode(objWebView, true);
			}
			objWebView.getSettings().setSupportZoom(true);
			objWebView.getSettings().setUseWideViewPort(true);
			objWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView objWebView, int intProgress) {
					super.onProgressChanged(objWebView, intProgress);
					// The bar is looked up on every progress update and shows only while a page is
					// loading.
					ProgressBar objProgressBar = (ProgressBar) findViewById(R.id.featuresWebViewProgressBar);
					if (objProgressBar != null) {
						objProgressBar.setProgress(intProgress);
						if (intProgress == 100) {
							objProgressBar.setVisibility(View.GONE);
						} else {
							objProgressBar.setVisibility(View.VISIBLE);
						}
					}
				}
			});
			objWebView.setWebViewClient(new UKRDRadioAppWebViewClient());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
				WrappedWebSettings.setDomStorageEnabled(objWebView, true);
			}
			objWebView.getSettings().setJavaScriptEnabled(true);
		} catch (Exception e) {
			Log.e("UKRDRadioAppHome", "Error setting up features webview");
			StackTraceLogger.logExceptionStackTrace(e,"UKRDRadioAppHome");
		}
	}

	/*
	 * Opens media links in external players and keeps other pages in the webview
	 */
	private class UKRDRadioAppWebViewClient extends WebViewClient {
		/**
		 * ".mp3" links open an audio player, and ".mp4" or ".3gp" links open a video player. Every
		 * other URL loads in the same WebView. It always returns true, so the WebView itself never
		 * loads the URL directly.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView objWebView, String strUrl) {
			if (strUrl.endsWith(".mp3")) {
				Intent objIntent = new Intent(Intent.ACTION_VIEW);
				objIntent.setDataAndType(Uri.parse(strUrl), "audio/*");
				objWebView.getContext().startActivity(objIntent);
			} else if (strUrl.endsWith(".mp4") || strUrl.endsWith(".3gp")) {
				Intent objIntent = new Intent(Intent.ACTION_VIEW);
				objIntent.setDataAndType(Uri.parse(strUrl), "video/*");
				objWebView.getContext().startActivity(objIntent);
			} else {
				objWebView.loadUrl(strUrl);
			}
			return true;
		}

		/**
		 * Finishes the history reset begun by the callers. After the requested page loads, the
		 * earlier pages are cleared once, so back leaves the web view instead of returning to the
		 * previous feature. This uses the activity's field, not the parameter.
		 */
		@Override
		public void onPageFinished(WebView objWebViewForEvent, String strUrl) {
			if (blnClearWebViewHistory) {
				objWebView.clearHistory();
				blnClearWebViewHistory = false;
			}
		}
	}
}
