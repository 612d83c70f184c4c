package com.daldedor.radioapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.daldedor.lib.Log;
import com.daldedor.lib.MediaButtonHelper;
import com.daldedor.lib.Network;
import com.daldedor.lib.RemoteControlClientCompat;
import com.daldedor.lib.RemoteControlHelper;
import com.daldedor.lib.StackTraceLogger;
import com.daldedor.radioapp.station.transmitter.NowPlayingItem;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public class UKRDRadioPlayerService extends Service {

	private static final String TAG_NAME = "UKRDRadioPlayerService";
	private static UKRDRadioPlayerService objThis;
	// static methods to get the context of this
	// very useful for general messages etc.
	public static UKRDRadioPlayerService getContext() { return objThis; }

	// Handler for incoming messages from clients.
	private Messenger objServiceMessenger = new Messenger(new IncomingHandler(this));
	// The messenger to the client
	private Messenger objClientMessenger;
	// the assocated network object
	private Network objNetwork;
	private MediaPlayer objMediaPlayerHigh;
	private MediaPlayer objMediaPlayerLow;
	private WifiManager.WifiLock objWifiLock;
	private NotificationManager objNotificationManager;
	private NowPlayingItem objNowPlayingItem;
	private AudioManager objAudioManager;
	private RemoteControlClientCompat objRemoteControlClientCompat;
	private ComponentName objMediaButtonReceiverComponent;
	private Station objCurrentStation;
	private Thread objThread;
	/**
	 * -1 until setupPlayer provides an index.
	 */
	private int intTransmitterToListenTo = -1;
	/**
	 * Holds the last setupPlayer request. It is read both by the setup thread and by onPrepared.
	 */
	private boolean blnStartPlayingWhenSetup = true;
	private boolean blnUserStoppedPlayer = false;
	private boolean blnPlayingWhenAudioFocusLost = false;
	private boolean blnResumePlayingAfterRestarting = false;
	private boolean blnFadeInOnStart = false;
	private int intCurrentConnectionType = Network.CONNECTION_TYPE_NOT_YET_DETECTED;
	private TelephonyManager objTelManager;
	private CallListener objPhoneStateListener;
	private boolean blnTidy = false;

	private boolean blnNowPlayingServiceBound = false;
	private ServiceConnection objNowPlayingServiceConnection;
	private Messenger objRemoteNowPlayingMessenger = null;
	private Messenger objLocalNowPlayingMessenger = new Messenger(new IncomingNowPlayingHandler(this));
	private String strLastNowPlayingNotification = "";

	// whether the high and low quality media players have been set up
	private boolean blnSetupHigh = false;
	private boolean blnSetupLow = false;

	/**
	 * Handle incoming messages
	 */
	private static class IncomingHandler extends Handler {

		/**
		 * A weak reference, so queued messages never keep the service alive. Messages arriving
		 * after it is gone are dropped.
		 */
		private final WeakReference<UKRDRadioPlayerService> objParent;

		IncomingHandler(UKRDRadioPlayerService objService) {
			objParent = new WeakReference<UKRDRadioPlayerService>(objService);
		}

		@Override
		public void handleMessage(Message objMessageIn) {

			UKRDRadioPlayerService objUKRDRadioPlayerService = objParent.get();
			if(objUKRDRadioPlayerService != null) {

				MediaPlayer objMediaPlayer;
				// Player and setup are read before the switch. They reflect the state before this
				// message acts, for the current connection type.
				objMediaPlayer = objUKRDRadioPlayerService.getCurrentMediaPlayer();
				boolean blnSetup = objUKRDRadioPlayerService.getCurrentSetup();

				switch(objMessageIn.what) {
					case MESSAGE_IN_REGISTER_CLIENT:
						objUKRDRadioPlayerService.objClientMessenger = objMessageIn.replyTo;
						objUKRDRadioPlayerService.blnUserStoppedPlayer = false;

						objUKRDRadioPlayerService.sendMessageToClient(MESSAGE_OUT_CLIENT_REGISTERED);

						if(!blnSetup) {
							// this player has not been setup
							objUKRDRadioPlayerService.sendMessageToClient(MESSAGE_OUT_REQUEST_CURRENT_STATION_AND_TRANSMITTER);
						} else {
							// let client know we are playing
							objUKRDRadioPlayerService.sendMessageToClient((objMediaPlayer.isPlaying() ? MESSAGE_OUT_PLAYING : MESSAGE_OUT_STOPPED));
						}

						break;

					case MESSAGE_IN_UNREGISTER_CLIENT:
						objUKRDRadioPlayerService.objClientMessenger = null;
						break;

					case MESSAGE_IN_CURRENT_STATION_AND_TRANSMITTER:
						objUKRDRadioPlayerService.blnUserStoppedPlayer = false;
						// arg1 is the transmitter index. An arg2 of 1 means start playing once set
						// up.
						objUKRDRadioPlayerService.setupPlayer(
								(Station) objMessageIn.obj,
								objMessageIn.arg1,
								(objMessageIn.arg2 == 1)
						);
						break;

					case MESSAGE_IN_REQUEST_PLAYING_STATUS:
						if(objMediaPlayer != null && objMediaPlayer.isPlaying()) {
							objUKRDRadioPlayerService.sendMessageToClient(MESSAGE_OUT_PLAYING);
						} else {
							objUKRDRadioPlayerService.sendMessageToClient(MESSAGE_OUT_STOPPED);
						}
						break;

					case MESSAGE_IN_PLAY:
						objUKRDRadioPlayerService.blnUserStoppedPlayer = false;
						objUKRDRadioPlayerService.startPlayer();
						break;

					case MESSAGE_IN_STOP:
						objUKRDRadioPlayerService.blnUserStoppedPlayer = true;
						objUKRDRadioPlayerService.stopPlayer();
						break;

					case MESSAGE_IN_EXIT:
						objUKRDRadioPlayerService.blnUserStoppedPlayer = true;
						objUKRDRadioPlayerService.tidy();
						objUKRDRadioPlayerService.stopSelf();
						break;

					case MESSAGE_IN_REQUEST_NOW_PLAYING:
						if(objUKRDRadioPlayerService.objNowPlayingItem != null) {
							// Reuses the now playing service's update code, so the client handles
							// both the same way.
							Message objMessage = Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_OUT_NOWPLAYING_CHANGED, objUKRDRadioPlayerService.objNowPlayingItem);
							try {
								objUKRDRadioPlayerService.objClientMessenger.send(objMessage);
							} catch(RemoteException e) {
								Log.e(TAG_NAME, "Error: Unable to send NowPlayingItem to client");
								StackTraceLogger.logExceptionStackTrace(e,TAG_NAME);
							}
						}
						break;

					default:
						super.handleMessage(objMessageIn);
				}

			}

		}

	}


	private static class IncomingNowPlayingHandler extends Handler {

		private final WeakReference<UKRDRadioPlayerService> objParent;

		IncomingNowPlayingHandler(UKRDRadioPlayerService objService) {
			objParent = new WeakReference<UKRDRadioPlayerService>(objService);
		}

		@Override
		public void handleMessage(Message objMessage) {

			UKRDRadioPlayerService objUKRDRadioPlayerService = objParent.get();
			if(objUKRDRadioPlayerService == null) { return; }

			MediaPlayer objMediaPlayer;
			objMediaPlayer = objUKRDRadioPlayerService.getCurrentMediaPlayer();

			// Switch on the type of incoming message...
			switch(objMessage.what) {

				// the now playing service wants the transmitter details
				case UKRDRadioNowPlayingService.MESSAGE_OUT_REQUEST_NOWPLAYING_OBJECT:
					// Returning here keeps this request from being forwarded to the client. The
					// update and any other code fall through and are copied to the client.
					objUKRDRadioPlayerService.sendTransmitterDetailsToNowPlayingService();
					return;

				// the now playing item was updated
				case UKRDRadioNowPlayingService.MESSAGE_OUT_NOWPLAYING_CHANGED:
					// There is a new item, therefore update it,
					// and notify the user about the update.
					objUKRDRadioPlayerService.objNowPlayingItem = (NowPlayingItem)objMessage.obj;

					// The now playing notification is refreshed only while audio is playing.
					if(objMediaPlayer != null && objMediaPlayer.isPlaying()) {
						objUKRDRadioPlayerService.showNowPlayingNotification();
					}

					if(objUKRDRadioPlayerService.objRemoteControlClientCompat != null) {
						// When showPlayOptions rejects the item, only the waiting text is shown as
						// the title.
						if(UKRDRadioAppHome.showPlayOptions(objUKRDRadioPlayerService.objNowPlayingItem)) {
							objUKRDRadioPlayerService.objRemoteControlClientCompat
								.editMetadata(true)
								.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, objUKRDRadioPlayerService.objNowPlayingItem.objTrack.objArtist.strName)
								.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, objUKRDRadioPlayerService.objNowPlayingItem.objTrack.objRelease.strTitle)
								.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, objUKRDRadioPlayerService.objNowPlayingItem.objTrack.strTitle)
								.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, objUKRDRadioPlayerService.objNowPlayingItem.objTrack.intDuration)
								.apply();
						} else {
							objUKRDRadioPlayerService.objRemoteControlClientCompat
								.editMetadata(true)
								.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, objUKRDRadioPlayerService.getResources().getString(R.string.player_waiting_for_next_track))
								.apply();
						}

					}

					break;

			}

			// Send a copy of this message to the client
			if(objUKRDRadioPlayerService.objClientMessenger != null) {
				try {
					Message objRepeatedMessage = new Message();
					// The incoming Message is still in use while it is dispatched, so a copy is
					// forwarded instead of the original.
					objRepeatedMessage.copyFrom(objMessage);
					objUKRDRadioPlayerService.objClientMessenger.send(objRepeatedMessage);
				} catch(RemoteException e) {
					Log.e(TAG_NAME, "Error: Unable to raise NowPlaying message to client");
					StackTraceLogger.logExceptionStackTrace(e,TAG_NAME);
				}
			}

		}

	}
	
	// This is where we set up the AudioFocusChangeListener.
	private static class UKRDRadioPlayerServiceAudioFocusChangeListener {

		private static final int UNKNOWN = -1;
		private static UKRDRadioPlayerService UKRD_RADIO_PLAYER_SERVICE;
		private static AudioManager.OnAudioFocusChangeListener AUDIO_FOCUS_CHANGE_LISTENER;
		private static int intLastKnownAudioFocusState = UNKNOWN;

		public static AudioManager.OnAudioFocusChangeListener setupAudioFocusChangeListener(UKRDRadioPlayerService objRadioPlayerService) {
			AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = null;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

				// The listener is static and created once per process. Its service reference follows
				// the latest service passed, so a service created again gets the focus changes.
				// Below SDK 8 this returns null.
				UKRD_RADIO_PLAYER_SERVICE = objRadioPlayerService;
				if(AUDIO_FOCUS_CHANGE_LISTENER == null) {
					AUDIO_FOCUS_CHANGE_LISTENER = new AudioManager.OnAudioFocusChangeListener() {
						@Override
						public void onAudioFocusChange(int intFocusChange) {
							MediaPlayer objMediaPlayer;
							objMediaPlayer = UKRD_RADIO_PLAYER_SERVICE.getCurrentMediaPlayer();

							// get the current media playing status
							// (if we have the option to get it)
							boolean blnCurrentMediaPlayerPlaying = false;
							if(objMediaPlayer != null) {
								try {
									blnCurrentMediaPlayerPlaying = objMediaPlayer.isPlaying();
								} catch(Exception e) {}
							}

							switch(intFocusChange) {
								case AudioManager.AUDIOFOCUS_GAIN:
									Log.d(TAG_NAME, "We've just gained audio focus...");

									// We had previously lost audio focus
									// and have just regained it.

									// So, figure out how we lost audio
									// focus to determine how we should
									// gain audio focus back.
									switch(intLastKnownAudioFocusState) {
										// intLastKnownAudioFocusState starts as UNKNOWN, so a gain
										// with no earlier loss matches no case and does nothing.
										case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
											// This audios focus lost because we were ducking the audio
											// (i.e. the user got a text message for example). Ask the
											// media plater to restore it's volume to 100%.
											objMediaPlayer.setVolume(1.0f, 1.0f);
											break;
										case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
										case AudioManager.AUDIOFOCUS_LOSS:
											// Resume play...
											if(UKRD_RADIO_PLAYER_SERVICE.blnPlayingWhenAudioFocusLost) {
												Log.d(TAG_NAME, "Start playing...");
												UKRD_RADIO_PLAYER_SERVICE.startPlayer();
											}
											break;
									}
									break;

								case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
									Log.d(TAG_NAME, "We've just lost audio focus for a short period, but OK to duck...");

									// Lost focus for a short time, but is ok
									// if we keep playing at an attenuated
									// level. So we just turn the audio down.
									float dblVolume = (float)(1 - (Math.log(100 - 20) / Math.log(100)));
									// About 0.048 of full volume: log(80)/log(100) is about 0.952,
									// and 1 minus that is about 0.048. The AUDIOFOCUS_GAIN case
									// restores it to 1.0.
									objMediaPlayer.setVolume(dblVolume, dblVolume);

									break;

								case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
									Log.d(TAG_NAME, "We've just lost audio focus for a short period, so pause...");

									// Lost focus for a short time, but we
									// have to stop playing. So we pause
									// playing.
									if(blnCurrentMediaPlayerPlaying) {
										Log.d(TAG_NAME, "Pause playing...");
										UKRD_RADIO_PLAYER_SERVICE.blnPlayingWhenAudioFocusLost = true;
										// Pause keeps the prepared stream, so on regain
										// startPlayer finds it set up and simply starts it again.
										objMediaPlayer.pause();
									}

									break;

								case AudioManager.AUDIOFOCUS_LOSS:
									Log.d(TAG_NAME, "We've just lost audio focus...");

									// There's a good chance we aren't
									// going to get this audio focus back
									// anytime soon (if ever!). So, if we
									// were playing then we just shut
									// things down.
									if(blnCurrentMediaPlayerPlaying) {
										Log.d(TAG_NAME, "Stop playing...");
										UKRD_RADIO_PLAYER_SERVICE.blnPlayingWhenAudioFocusLost = true;
										// stopPlayer clears setup, so on regain startPlayer asks
										// the client for the station instead of resuming directly.
										UKRD_RADIO_PLAYER_SERVICE.stopPlayer();
									}

									break;

								default:
									break;
							}

							// store the last known audio focus state...
							intLastKnownAudioFocusState = intFocusChange;

						}
					};
				}

				audioFocusChangeListener = AUDIO_FOCUS_CHANGE_LISTENER;

			}
			return audioFocusChangeListener;
		}


		public static void aquireAudioFocus(AudioManager objAudioManager) {

			// Request audio focus for playback
			int intResult = objAudioManager.requestAudioFocus(
					AUDIO_FOCUS_CHANGE_LISTENER,
					// Use the music stream.
					AudioManager.STREAM_MUSIC,
					// Request permanent focus.
					AudioManager.AUDIOFOCUS_GAIN
			);

			Log.d(TAG_NAME, "Aquire audio focus result: " + intResult);

		}


		public static void releaseAudioFocus(AudioManager objAudioManager) {
			objAudioManager.abandonAudioFocus(AUDIO_FOCUS_CHANGE_LISTENER);
		}

	}


	private class CallListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// A stop during an off-hook call is undone when the line goes idle. Because stopPlayer
			// reset the player, the whole setup thread runs again with resume forced on. The
			// ringing state is ignored.
			if(state == TelephonyManager.CALL_STATE_IDLE) {
				if(blnPausedForPhoneCall) {
					blnPausedForPhoneCall = false;
					blnUserStoppedPlayer = false;
					blnResumePlayingAfterRestarting = true;
					objThread = new Thread(new SetupThread());
					objThread.start();
				}
			} else if(state == TelephonyManager.CALL_STATE_OFFHOOK) {
				try {
					MediaPlayer objMediaPlayer = getCurrentMediaPlayer();
					if((objMediaPlayer != null) && objMediaPlayer.isPlaying()) {
						if(objRemoteControlClientCompat != null) {
							objRemoteControlClientCompat.setPlaybackState(RemoteControlClientCompat.PLAYSTATE_PAUSED);
						}
						stopPlayer();
						// This is set only when a call interrupted actual playback. Otherwise idle
						// does not restart anything.
						blnPausedForPhoneCall = true;
					} else {
						blnPausedForPhoneCall = false;
					}
				} catch(Exception e) {
					Log.e(TAG_NAME, "Error getting media player status, or stopping media player");
					StackTraceLogger.logExceptionStackTrace(e,TAG_NAME);
					blnPausedForPhoneCall = false;
				}
			}
		}
	}


	/**
	 * This is a service field read and written by CallListener.
	 */
	private boolean blnPausedForPhoneCall = false;
	
	
	
	public class UKRDRadioPlayerServiceBinder extends Binder {
		/**
		 * Return this service instance so clients can call public
		 * methods
		 */
		UKRDRadioPlayerService getService() {
			return UKRDRadioPlayerService.getContext();
		}
	}

	public static final int STATUS_OK = 1;
	public static final int STATUS_ERROR_NO_CONNECTION = -1;
	public static final int STATUS_ERROR_UNABLE_TO_START = -2;

	// Messages we send to the activity
	public static final int MESSAGE_OUT_CLIENT_REGISTERED = 101;
	/**
	 * Outgoing and incoming codes overlap (1, 100, 101, 200, 201). A code is meaningful only in
	 * its direction.
	 */
	public static final int MESSAGE_OUT_REQUEST_CURRENT_STATION_AND_TRANSMITTER = 100;
	public static final int MESSAGE_OUT_PLAYER_READY = 1;
	public static final int MESSAGE_OUT_NEW_PLAYER_WAS_CREATED = 2;
	public static final int MESSAGE_OUT_PLAYING = 200;
	public static final int MESSAGE_OUT_STOPPED = 201;
	public static final int MESSAGE_OUT_RECONNECTING = 202;
	public static final int MESSAGE_OUT_WAS_TOLD_TO_STOP = 203;
	public static final int MESSAGE_OUT_HIGH_QUALITY = 300;
	public static final int MESSAGE_OUT_LOW_QUALITY = 301;
	public static final int MESSAGE_OUT_ERROR_NO_CONNECTION = 1000;
	public static final int MESSAGE_OUT_ERROR_UNABLE_TO_PLAY = 1001;

	// Messages the activity sends to us
	public static final int MESSAGE_IN_REGISTER_CLIENT = 1;
	public static final int MESSAGE_IN_UNREGISTER_CLIENT = 2;
	public static final int MESSAGE_IN_PLAY = 200;
	public static final int MESSAGE_IN_STOP = 201;
	public static final int MESSAGE_IN_EXIT = 202;
	public static final int MESSAGE_IN_CURRENT_STATION_AND_TRANSMITTER = 100;
	public static final int MESSAGE_IN_REQUEST_NOW_PLAYING = 101;
	public static final int MESSAGE_IN_REQUEST_PLAYING_STATUS = 102;

	// Intents this service expects
	public static final String ACTION_START = "com.daldedor.radioapp.UKRDRadioPlayerService.Start";
	public static final String ACTION_STOP = "com.daldedor.radioapp.UKRDRadioPlayerService.Stop";

	// Data taken from the intent we expect in in onStart()
	public static final String BUNDLE_CURRENT_STATION = "com.daldedor.radioapp.UKRDRadioPlayerService.current_station";
	public static final String BUNDLE_CURRENT_TRANSMITTER = "com.daldedor.radioapp.UKRDRadioPlayerService.current_transmitter";


	/**
	 * Constructor
	 */
	public UKRDRadioPlayerService() {
		// Static access returns the most recently constructed instance.
		UKRDRadioPlayerService.objThis = this;
	}


	/**
	 * onStart()
	 * 
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@Override
	public void onStart(Intent objIntent, int intStartID) {
		// This is the older start callback. onStartCommand is overridden without calling super, so
		// on platforms that use it handleCommand runs once per start.
		this.handleCommand(objIntent);
	}


	/**
	 * onStartCommand()
	 * 
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int,
	 *      int)
	 */
	@Override
	public int onStartCommand(Intent objIntent, int intFlags, int intStartID) {
		this.handleCommand(objIntent);
		// If the process is killed, the system may restart the service with a null intent.
		// handleCommand ignores such an intent, so playback does not resume by itself.
		return START_STICKY;
	}


	/**
	 * handleCommand()
	 * 
	 * Handle and intent sent to this service.
	 * 
	 * @param objIntent
	 */
	private void handleCommand(Intent objIntent) {
		// A null intent or a missing action is a no-op.
		if(objIntent == null || objIntent.getAction() == null) {
			return;
		}

		if(objIntent.getAction().equalsIgnoreCase(ACTION_STOP)) {

			this.stopPlayer();
			this.sendMessageToClient(MESSAGE_OUT_WAS_TOLD_TO_STOP);

		} else if(objIntent.getAction().equalsIgnoreCase(ACTION_START)) {

			MediaPlayer objCurrentMediaPlayer = this.getCurrentMediaPlayer();
			// Starting is skipped when the current player is already playing. Otherwise the
			// service resumes and fades in once setup completes. ACTION_START must carry the
			// station extra. A missing transmitter extra reads as 0.
			if(objCurrentMediaPlayer == null || !this.getCurrentMediaPlayer().isPlaying()) {
				// store that we want to be playing when we finish setting up...
				this.blnResumePlayingAfterRestarting = true;
				this.blnFadeInOnStart = true;

				// setup the player...
				this.setupPlayer(
						objIntent.getExtras().getParcelable(BUNDLE_CURRENT_STATION),
						objIntent.getExtras().getInt(BUNDLE_CURRENT_TRANSMITTER),
						true
				);
			}

		}

	}


	/**
	 * onCreate()
	 * 
	 * Create anything that is needed before onStart() is called by
	 * the system.
	 * 
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {

		// Create the notification manager
		this.objNotificationManager =
		(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// create the assocated network object
		this.objNetwork = new Network(this);

		// Get and setup the wifi lock
		WifiManager objWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		// Kept as a field so start, stop and tidy all use the same lock.
		this.objWifiLock = objWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "lock");
		// prevent multiple calls from acquiring multiple locks.
		this.objWifiLock.setReferenceCounted(false);

		// Set up a telephony manager so that the user can pause playing a
		// stream while they take or make a phone call...
		this.objPhoneStateListener = new CallListener();
		this.objTelManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Call state changes arrive at CallListener for the life of this service.
		this.objTelManager.listen(this.objPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// on 2.2 and later devices, initialise the audio manager
			// and get an instance of the audio focus change listener.
			this.objAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			UKRDRadioPlayerServiceAudioFocusChangeListener.setupAudioFocusChangeListener(this);
		}

	}


	/**
	 * onDestroy()
	 *
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// tidy sends the exit first; the unregister follows before unbinding.
		this.tidy();

		// unbind the now playing service
		if(this.blnNowPlayingServiceBound) {
			if(objRemoteNowPlayingMessenger != null) {
				try {
					// unregister from the now playing service
					objRemoteNowPlayingMessenger.send(Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_IN_UNREGISTER_CLIENT));
				} catch(RemoteException e) {}
			}
			unbindService(objNowPlayingServiceConnection);
			this.blnNowPlayingServiceBound = false;
		}

		// get rid of any open notifications
		this.objNotificationManager.cancelAll();

		// remove network listener
		this.objNetwork.unsetOnConnectionTypeChangeListener();

		// and the call listener
		this.objTelManager.listen(this.objPhoneStateListener, PhoneStateListener.LISTEN_NONE);
	}


	private void tidy() {
		// Guarded so it runs once. setupNowPlayingService clears the flag, re-arming it for the
		// next session.
		if(!this.blnTidy) {

			if(this.objRemoteControlClientCompat != null) {
				this.objRemoteControlClientCompat.setPlaybackState(RemoteControlClientCompat.PLAYSTATE_STOPPED);
			}

			// release the media player...
			try {
				if(this.objMediaPlayerHigh != null) {
					if(this.objMediaPlayerHigh.isPlaying()) {
						this.objMediaPlayerHigh.stop();
					}
					// Released for a paused player too. The lock is not reference counted, so one
					// release undoes any number of acquires.
					this.releaseAudioFocus();
					this.objWifiLock.release();
					this.objMediaPlayerHigh.release();
					this.objMediaPlayerHigh = null;
				}
				if(this.objMediaPlayerLow != null) {
					if(this.objMediaPlayerLow.isPlaying()) {
						this.objMediaPlayerLow.stop();
					}
					this.releaseAudioFocus();
					this.objWifiLock.release();
					this.objMediaPlayerLow.release();
					this.objMediaPlayerLow = null;
				}
			} catch(Exception e) {
				Log.e(TAG_NAME, "Error releasing media player while tidying");
			}

			// tidy the now playing service
			if(this.objRemoteNowPlayingMessenger != null) {
				try {
					// tell the now playing service to exit
					this.objRemoteNowPlayingMessenger.send(Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_IN_EXIT));
				} catch(Exception e) {
					Log.e(TAG_NAME, "Error sending exit message to the now playing service");
				}
			}

			// get rid of any open notifications
			this.objNotificationManager.cancelAll();

			this.blnTidy = true;
		}
	}


	/**
	 * onBind()
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Clients talk to the service only through Messages.
		return this.objServiceMessenger.getBinder();
	}


	/**
	 * onUnbind()
	 * 
	 * @see android.app.Service#onUnbind(android.content.Intent)
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true has onRebind called when clients bind again.
		return true;
	}


	// This package of methods is designed to abstract away the fact that
	// we have two media players (one for High Quality streams and one for
	// low quality streams). It allows us to call the same method from the
	// service's thread and not worry about which media player we are using
	// out where.

	private MediaPlayer getCurrentMediaPlayer() {
		// Only WiFi selects the high quality player. Mobile, not yet detected and no connection
		// all use the low quality player and its setup flag.
		return (this.intCurrentConnectionType == Network.CONNECTION_TYPE_WIFI)
			? this.objMediaPlayerHigh
			: this.objMediaPlayerLow;
	}

	private void setCurrentMediaPlayer(MediaPlayer objMediaPlayer) {
		if(this.intCurrentConnectionType == Network.CONNECTION_TYPE_WIFI) {
			this.objMediaPlayerHigh = objMediaPlayer;
		} else {
			this.objMediaPlayerLow = objMediaPlayer;
		}
	}

	private boolean getCurrentSetup() {
		return (this.intCurrentConnectionType == Network.CONNECTION_TYPE_WIFI)
			? this.blnSetupHigh
			: this.blnSetupLow;
	}

	private void setCurrentSetup(boolean blnSetup) {
		if(this.intCurrentConnectionType == Network.CONNECTION_TYPE_WIFI) {
			this.blnSetupHigh = blnSetup;
		} else {
			this.blnSetupLow = blnSetup;
		}
	}

	// End methods to abstract away multiple media players


	private void showNowPlayingNotification() {
		String strNotification;

		// if we do not have any now playing information,
		// show a default notification.
		if(this.objNowPlayingItem == null
		   || (
			   this.objNowPlayingItem.objTrack.objArtist.intID <= 0
			   && "".equals(this.objNowPlayingItem.objTrack.objArtist.strName)
		   )
		) {
			strNotification = this.objCurrentStation.strName
							  + " ("
							  + this.getResources().getText(R.string.player_waiting_for_next_track)
							  + ")";

			// otherwise display live info
		} else {
			strNotification = this.objNowPlayingItem.objTrack.strTitle + " - " + this.objNowPlayingItem.objTrack.objArtist.strName;
		}

		// The same text, ignoring case, is not posted again. This string is updated only here.
		if(!strNotification.equalsIgnoreCase(this.strLastNowPlayingNotification)) {
			this.strLastNowPlayingNotification = strNotification;
			showNotification(strNotification, true);
		}
	}


	private void showNotification(CharSequence strNotification) {
		this.showNotification(strNotification, false);
	}


	/**
	 * showNotification()
	 * 
	 * @param strNotification
	 */
	private void showNotification(CharSequence strNotification, boolean blnOngoing) {

		// redraw the notification bar
		Notification objNotification =
		new Notification(R.drawable.notification_icon, strNotification,
		System.currentTimeMillis());
		// Ongoing is set only for now playing text. The flags are assigned, not combined.
		if(blnOngoing) { objNotification.flags = Notification.FLAG_ONGOING_EVENT; }

		// The PendingIntent to launch our activity if the user selects this
		// notification
		Intent objIntent = new Intent(this.getApplicationContext(),
		UKRDRadioAppHome.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and updates its
		// extras.
		PendingIntent objNotificationIntent =
		PendingIntent.getActivity(this, 0, objIntent,
		PendingIntent.FLAG_UPDATE_CURRENT);

		objNotification.setLatestEventInfo(this.getApplicationContext(),
		this.objCurrentStation.strName, strNotification, objNotificationIntent);

		// Every notification uses the same id, so each one replaces the previous.
		this.objNotificationManager.notify(R.id.notification, objNotification);
	}


	private void setupNowPlayingService() {
		Log.d(TAG_NAME, "setupNowPlayingService()");

		// If we haven't started the now playing service (i.e.
		// binded to it yet, then let's do so now...
		blnTidy = false;
		// The bound flag is set right after bindService, before onServiceConnected. So the remote
		// messenger can still be null when the else branch runs. Its catch covers that.
		if(!this.blnNowPlayingServiceBound) {
			this.objNowPlayingServiceConnection = new ServiceConnection() {

				public void onServiceConnected(ComponentName objName, IBinder objService) {

					// remember who he is
					objRemoteNowPlayingMessenger = new Messenger(objService);

					// Register with the now playing service...
					try {
						Message objMessage = Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_IN_REGISTER_CLIENT);
						// Replies from the now playing service go to IncomingNowPlayingHandler.
						objMessage.replyTo = objLocalNowPlayingMessenger;
						objRemoteNowPlayingMessenger.send(objMessage);
					} catch(RemoteException e) {
						Log.e(TAG_NAME, "Error registering the client the now playing service");
					}

				}

				public void onServiceDisconnected(ComponentName name) {
					// This is called when the connection with the service has been
					// unexpectedly disconnected -- that is, its process crashed.
					objRemoteNowPlayingMessenger = null;
					blnNowPlayingServiceBound = false;
					Log.w(TAG_NAME, "Warning: Connection to now playing service lost!");
					// With the flag cleared, this call binds again.
					setupNowPlayingService();
				}

			};

			this.bindService(new Intent(UKRDRadioPlayerService.getContext(), UKRDRadioNowPlayingService.class), this.objNowPlayingServiceConnection, Context.BIND_AUTO_CREATE);
			this.blnNowPlayingServiceBound = true;

		} else {
			// This is the second time (or more) we've had to set up
			// the now playing service. Probably because we've just
			// switched media streams or some such like.

			// Need to remove any existing info (the service is told to exit)
			try {
				Message objMessage = Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_IN_EXIT);
				objMessage.replyTo = objLocalNowPlayingMessenger;
				objRemoteNowPlayingMessenger.send(objMessage);
			} catch(Exception e) {
				Log.e(TAG_NAME, "Error resetting the now playing service");
			}

			// unbind the service
			if(this.objNowPlayingServiceConnection != null) {
				try {
					unbindService(this.objNowPlayingServiceConnection);
				} catch(Exception e) {
					Log.e(TAG_NAME, "Error unbinding now playing service: "
									+ e.toString());
					StackTraceLogger.logExceptionStackTrace(e,TAG_NAME);
				}
			}

			// Clearing the flag makes the recursive call below take the bind branch, so recursion
			// goes at most one level deep.
			objRemoteNowPlayingMessenger = null;
			blnNowPlayingServiceBound = false;

			// Now let's clear out what we were playing, and get rid
			// of the activities very last NowPlayingItem, then let's
			// start the now playing service again…
			this.objNowPlayingItem = new NowPlayingItem();
			// A blank item replaces the client's last track before the service is bound again.
			Message objMessage = Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_OUT_NOWPLAYING_CHANGED, this.objNowPlayingItem);
			try {
				this.objClientMessenger.send(objMessage);
			} catch(Exception e) {
				Log.e(TAG_NAME, "Error: Unable to send new NowPlayingItem to client");
			}

			this.setupNowPlayingService();
		}

	}


	private void startPlayer() {

		boolean blnSetup = this.getCurrentSetup();
		MediaPlayer objMediaPlayer = this.getCurrentMediaPlayer();

		// Playing needs both a prepared stream and a player for the current type. Otherwise the
		// client is asked for the station, which leads back through setupPlayer.
		if(blnSetup && objMediaPlayer != null) {
			// Audio focus, the WiFi lock and the starting volume are set before start. That way a
			// fade begins from silence.
			if(!objMediaPlayer.isPlaying()) {

				// aquire audio focus
				aquireAudioFocus();

				// aquire wifi
				this.objWifiLock.acquire();

				// if blnFadeInOnStart is true, start player with
				// volume set to 0 and call "fade" after starts playing
				if(this.blnFadeInOnStart) { objMediaPlayer.setVolume(0, 0); }
				else { objMediaPlayer.setVolume(1, 1); }

				// If we don't have a RemoteControlClientCompat yet, create one
				// and register it with the audio manager
				if(this.objRemoteControlClientCompat == null) {

					// create a media button event receiver
					this.objMediaButtonReceiverComponent = new ComponentName(this, MusicIntentReceiver.class.getName());
					MediaButtonHelper.registerMediaButtonEventReceiverCompat(this.objAudioManager, this.objMediaButtonReceiverComponent);

					// use the media button event receiver to build a media
					// button pending intent
					Intent objIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
					objIntent.setComponent(this.objMediaButtonReceiverComponent);
					this.objRemoteControlClientCompat = new RemoteControlClientCompat(
							PendingIntent.getBroadcast(this,
									0,
									objIntent,
									0
							)
					);

					// register RemoteControlClientWrapper
					RemoteControlHelper.registerRemoteControlClient(this.objAudioManager, this.objRemoteControlClientCompat);

					// specify the flags accepted by buttons that the UK Radio app can handle?
					this.objRemoteControlClientCompat.setTransportControlFlags(RemoteControlClientCompat.FLAG_KEY_MEDIA_PLAY
																		| RemoteControlClientCompat.FLAG_KEY_MEDIA_STOP
					);

				}

				// Indicate that we are playing.
				if(this.objRemoteControlClientCompat != null) {
					// The remote control client is created and registered once, then reused for
					// every later start.
					this.objRemoteControlClientCompat.setPlaybackState(RemoteControlClientCompat.PLAYSTATE_PLAYING);
				}

				// start playback of the media player...
				objMediaPlayer.start();

				// fade the volume in if required
				if(this.blnFadeInOnStart) {

					this.blnFadeInOnStart = false;

					// A Handler binds to the calling thread's Looper, so startPlayer must run on a
					// thread that has one.
					final Handler objHandler = new Handler();
					final Runnable objIncreaseVol = new Runnable() {
						private float dblVolume = 0;
						@Override public void run() {
							MediaPlayer objMediaPlayer = UKRDRadioPlayerService.this.getCurrentMediaPlayer();
							// The players are gone (exit or release): nothing is left to fade in
							if(objMediaPlayer == null) { return; }
							objMediaPlayer.setVolume(this.dblVolume, this.dblVolume);
							if(this.dblVolume < 1) {
								// Steps of 0.05 every 500 ms take about 20 steps, roughly ten
								// seconds, to go from silence to full volume. Each tick fetches
								// the current player again, so the fade follows a player swap.
								this.dblVolume += 0.05;
								objHandler.postDelayed(this, 500);
							}
						}
					};
					objHandler.post(objIncreaseVol);
				}

				// show the now playing notification
				this.showNowPlayingNotification();
			}
			// The client is told it is playing even when the player was already playing.
			this.sendMessageToClient(MESSAGE_OUT_PLAYING);
		} else {
			this.sendMessageToClient(MESSAGE_OUT_REQUEST_CURRENT_STATION_AND_TRANSMITTER);
		}
	}


	private void aquireAudioFocus() {
		if(this.objAudioManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// audio focus is only available on 2.2 and later devices
			UKRDRadioPlayerServiceAudioFocusChangeListener.aquireAudioFocus(this.objAudioManager);
		}
	}


	private void releaseAudioFocus() {
		if(this.objAudioManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// audio focus is only available on 2.2 and later devices
			UKRDRadioPlayerServiceAudioFocusChangeListener.releaseAudioFocus(this.objAudioManager);
		}
	}


	private void stopPlayer() {
		MediaPlayer objMediaPlayer = this.getCurrentMediaPlayer();
		if(objMediaPlayer != null && objMediaPlayer.isPlaying()) {

			// Indicate that we have stopped playing.
			if(this.objRemoteControlClientCompat != null) {
				this.objRemoteControlClientCompat.setPlaybackState(RemoteControlClientCompat.PLAYSTATE_STOPPED);
			}

			// Only a playing player is acted on. A paused one reports not playing and is left as
			// it is. After reset the stream must be prepared again, so setup is cleared.
			objMediaPlayer.stop();
			objMediaPlayer.reset();
			this.objWifiLock.release();
			this.releaseAudioFocus();

			// now that we are no longer playing, the
			// current stream is no longer "set up"
			this.setCurrentSetup(false);

			this.showNotification(this.getText(R.string.player_stopped) + " " + this.objCurrentStation.strName);

			this.sendMessageToClient(MESSAGE_OUT_STOPPED);
		}
	}


	/**
	 * setupPlayer()
	 * 
	 * @param intTransmitterToListenToIn
	 */
	public void setupPlayer(Station objCurrentStationIn, int intTransmitterToListenToIn, boolean blnStartPlayingWhenSetupIn) {

		// Get the station and the transmitter that the user wants
		// to connect to.
		this.objCurrentStation = objCurrentStationIn;
		this.intTransmitterToListenTo = intTransmitterToListenToIn;
		this.blnStartPlayingWhenSetup = blnStartPlayingWhenSetupIn;

		// start up the setup thread
		this.objThread = new Thread(new SetupThread());
		// The setup thread starts before the listener below is registered. The quality preference
		// is read once here and captured, so a change takes effect at the next setupPlayer call.
		this.objThread.start();

		// Does the user always want high quality streams for some reason?
		final boolean blnAlwaysHighQuality = this.getSharedPreferences(
		"UKRDRadioAppPreferences",
		Context.MODE_PRIVATE).getBoolean("alwaysUseHighQualityStreams", false);

		// Set up an observer that will fire off when the connection
		// type changes...
		this.objNetwork.setOnConnectionTypeChangeListener(new Network.OnConnectionTypeChangeListener() {
			@Override
			public void onConnectionTypeChange(int intNewConnectionType) {
				// This will be called when the network type changes. This
				// should not be called on launch. But we might get called
				// if we have to throw the app into the background and it
				// runs in to problems.
				if(intNewConnectionType != intCurrentConnectionType) {
					// Only a real change of type is handled. Repeated reports of the same type do
					// nothing.
					String strStream = "";

					// are we currently playing
					boolean blnCurrentlyPlaying = false;
					MediaPlayer objCurrentMediaPlayer = getCurrentMediaPlayer();
					if((objCurrentMediaPlayer != null) && objCurrentMediaPlayer.isPlaying()) {
						blnCurrentlyPlaying = true;
					}

					switch(intNewConnectionType) {
						case Network.CONNECTION_TYPE_MOBILE:
							Log.d(TAG_NAME, "Change to connection type. Now Mobile");

							if(blnAlwaysHighQuality) {
								strStream = objCurrentStation.arrTransmitters.get(
								intTransmitterToListenTo).strStream;
								sendMessageToClient(MESSAGE_OUT_HIGH_QUALITY);
								if(blnCurrentlyPlaying) {
									showNotification(getText(R.string.stream_always_high_quality));
								}
							} else {
								strStream = objCurrentStation.arrTransmitters.get(
								intTransmitterToListenTo).strStreamLow;
								sendMessageToClient(MESSAGE_OUT_LOW_QUALITY);
								if(blnCurrentlyPlaying) {
									showNotification(getText(R.string.stream_change_to_low_quality));
								}
							}
							break;
						case Network.CONNECTION_TYPE_WIFI:
							Log.d(TAG_NAME, "Change to connection type. Now WiFi");
							strStream = objCurrentStation.arrTransmitters.get(
							intTransmitterToListenTo).strStream;
							sendMessageToClient(MESSAGE_OUT_HIGH_QUALITY);
							if(blnCurrentlyPlaying) {
								if(blnAlwaysHighQuality) {
									showNotification(getText(R.string.stream_always_high_quality));
								} else {
									showNotification(getText(R.string.stream_change_to_high_quality));
								}
							}
							break;
					}

					// if the media player is running, stop it
					MediaPlayer objMediaPlayer = getCurrentMediaPlayer();
					// This still reads the old connection type, so it stops the player of the type
					// being left. The type is switched below, so the setup thread then picks the
					// other player.
					if(objMediaPlayer != null) {
						try {
							if(objMediaPlayer.isPlaying()) {
								blnUserStoppedPlayer = false;
								blnResumePlayingAfterRestarting = true;
								// Indicate that we are buffering.
								if(objRemoteControlClientCompat != null) {
									objRemoteControlClientCompat.setPlaybackState(
									RemoteControlClientCompat.PLAYSTATE_BUFFERING);
								}
								objMediaPlayer.stop();
								objMediaPlayer.reset();
								// A reset player must be prepared again before it can start
								setCurrentSetup(false);
							}
						} catch(Exception e) {}
					}

					// Everything after this line, including the setup thread's player choice, uses
					// the new type.
					intCurrentConnectionType = intNewConnectionType;

					// if we've got a new stream to use...
					if(strStream != "") {
						// Only a mobile or WiFi change assigns a stream. For any other
						// type the old player has already been stopped, but no new setup starts.
						Log.d(TAG_NAME, " -> Changing stream to " + strStream);

						// restart the player
						setCurrentSetup(false);
						// When the user had stopped playback, nothing is prepared. The client is
						// only told the player is ready.
						if(!blnUserStoppedPlayer) {
							objThread = new Thread(new SetupThread());
							objThread.start();
						} else {
							sendMessageToClient(MESSAGE_OUT_PLAYER_READY);
						}

					}
				}
			}
		});
	}


	private void sendTransmitterDetailsToNowPlayingService() {

		// send the transmitter details to the now playing service
		// so that it can go off and try to get info about what
		// we should be playing now.
		Message objMessage = Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_IN_NOW_PLAYING_OBJECT, this.objCurrentStation.arrTransmitters.get(this.intTransmitterToListenTo).objNowPlaying);
		// The transmitter lookup is outside the try, so the index must be valid in
		// arrTransmitters. Only send failures are caught.
		try {
			objRemoteNowPlayingMessenger.send(objMessage);
		} catch(Exception e) {
			Log.e(TAG_NAME, "Error: Unable to send NowPlaying item to the NowPlaying service");
			StackTraceLogger.logExceptionStackTrace(e,TAG_NAME);
		}
	}


	/**
	 * sendMessageToClient()
	 * 
	 * General method to send a message to the client.
	 * 
	 * @param intMessageID
	 */
	private void sendMessageToClient(int intMessageID) {

		// Catch exeptions, clients might be dead/expired etc....
		try {
			// With no registered client, messages are dropped.
			if(objClientMessenger != null) {
				objClientMessenger.send(Message.obtain(null, intMessageID));
			}
		} catch(Exception e) {
			Log.e(TAG_NAME, "Error: Unable to send message to client");
			StackTraceLogger.logExceptionStackTrace(e,TAG_NAME);
		}

	}


	/**
	 * The thread that sets up the player. This is an inner class of the main
	 * service class, meaning we can access local variables and show
	 * notifications etc without any unnecessary messing about.
	 */
	private class SetupThread implements Runnable {

		/**
		 * run() Whats in here is the bit we can run in a separate thread when
		 * setting up the service.
		 */
		public void run() {
			// One setup at a time: two threads would each find no player and create one, and
			// the flags they share would race.
			synchronized(UKRDRadioPlayerService.this) {

				// the first thing we need to do is start the now playing service
				setupNowPlayingService();

				// Before we start, are we OK for creating a player, if we're
				// not playing, we needn't bother...
				if(!blnStartPlayingWhenSetup && !blnResumePlayingAfterRestarting) {
					// Without a play request no player is prepared. The client is told it is ready and
					// the stopped notification is shown.
					showNotification(getText(R.string.player_stopped) + " " + objCurrentStation.strName);
					sendMessageToClient(MESSAGE_OUT_PLAYER_READY);

					// otherwise, we'd better do something
				} else {

					// We need to know the connection type if at this point
					// we don't know it...
					if((intCurrentConnectionType == Network.CONNECTION_TYPE_NOT_YET_DETECTED) || (intCurrentConnectionType == Network.CONNECTION_TYPE_NO_CONNECTION)) {
						// A type not yet detected, or no connection, is re-read from Network. Any other known
						// type is kept until the change listener updates it.
						intCurrentConnectionType = objNetwork.getConnectionType();
					}

					Log.d(TAG_NAME, " -> Connection: " + intCurrentConnectionType);

					// Does the user always want high quality streams for some reason?
					boolean blnAlwaysHighQuality = getSharedPreferences(
					"UKRDRadioAppPreferences", Context.MODE_PRIVATE).getBoolean(
					"alwaysUseHighQualityStreams", false);

					String strStream;
					switch(intCurrentConnectionType) {
						case Network.CONNECTION_TYPE_MOBILE:
							if(blnAlwaysHighQuality) {
								strStream = objCurrentStation.arrTransmitters.get(
								intTransmitterToListenTo).strStream;
								sendMessageToClient(MESSAGE_OUT_HIGH_QUALITY);
								showNotification(getText(R.string.stream_always_high_quality));
							} else {
								strStream = objCurrentStation.arrTransmitters.get(
								intTransmitterToListenTo).strStreamLow;
								sendMessageToClient(MESSAGE_OUT_LOW_QUALITY);
								showNotification(getText(R.string.stream_using_low_quality));
							}

							break;
						case Network.CONNECTION_TYPE_WIFI:
							strStream = objCurrentStation.arrTransmitters.get(
							intTransmitterToListenTo).strStream;
							sendMessageToClient(MESSAGE_OUT_HIGH_QUALITY);
							if(blnAlwaysHighQuality) {
								showNotification(getText(R.string.stream_always_high_quality));
							} else {
								showNotification(getText(R.string.stream_using_high_quality));
							}
							break;
						// For any type other than mobile or WiFi the thread ends before touching a player.
						// Setup stays false, so a later play request asks the client for the station
						// again.
						default:
							sendMessageToClient(MESSAGE_OUT_ERROR_NO_CONNECTION);
							UKRDRadioPlayerService.this.showNotification(UKRDRadioPlayerService.this.getText(R.string.stream_err_no_connection_short));
							return;
					}

					// if the stream comes from the stream host, add the app
					// version and name for stat reporting...
					if(strStream.indexOf("stats.radio.example") > 0) {
						try {
							// The match needs the host text after index 0, which any URL with a scheme
							// satisfies. The parameters are appended with "?", which assumes the
							// stream URL has no query yet. On failure the stream is used unchanged.
							strStream += "?aa="
							+ URLEncoder.encode(getPackageManager().getPackageInfo(getPackageName(), 0).versionName, "UTF-8")
							+ "&an="
							+ URLEncoder.encode(getString(R.string.app_name), "UTF-8");
						} catch(Exception e) {
							Log.e(TAG_NAME, "Error: " + e.toString());
						}
					}

					try {

						MediaPlayer objMediaPlayer = getCurrentMediaPlayer();

						// Start things up
						if(objMediaPlayer == null) {
							// Listeners are attached only when a player is first created. A reused
							// player keeps them and is only stopped and reset below.
							objMediaPlayer = new MediaPlayer();

							// bind helper methods to run on different MediaPlayer events
							objMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								@Override
								public void onPrepared(MediaPlayer objMediaPlayer) {

									// A connection change can swap the current type while this player
									// was still preparing. Only the player matching the current type
									// may mark the stream as set up and start it. A stale player only
									// prompts the client to resend the station.
									if((intCurrentConnectionType == Network.CONNECTION_TYPE_WIFI && objMediaPlayer.equals(objMediaPlayerHigh))
																															|| (intCurrentConnectionType != Network.CONNECTION_TYPE_WIFI && objMediaPlayer.equals(objMediaPlayerLow))) {
										// Only mark that the current stream is ready IF the
										// media player we've just tried to prepare is for the
										// current media stream type.
										setCurrentSetup(true);
										if(!blnStartPlayingWhenSetup && !blnResumePlayingAfterRestarting) {
											// All we came here for really was to show high quality and low quality alerts...
											sendMessageToClient(MESSAGE_OUT_PLAYER_READY);
											if(objRemoteControlClientCompat != null) {
												objRemoteControlClientCompat.setPlaybackState(
												RemoteControlClientCompat.PLAYSTATE_STOPPED);
											}
										} else {
											blnResumePlayingAfterRestarting = false;
											startPlayer();
										}
									} else if(!blnUserStoppedPlayer) {

										MediaPlayer objOtherMediaPlayer = getCurrentMediaPlayer();
										try{
											if(objOtherMediaPlayer==null || !objOtherMediaPlayer.isPlaying()) {
												sendMessageToClient(MESSAGE_OUT_REQUEST_CURRENT_STATION_AND_TRANSMITTER);
											}
										}catch(Exception e) {}
									}
								}
							});
					
							objMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
								@Override
								public boolean onError(MediaPlayer objMediaPlayer, int intWhat, int intExtra) {
									if((intWhat == MediaPlayer.MEDIA_ERROR_UNKNOWN)
										&& (intExtra == MediaPlayer.MEDIA_ERROR_IO)
									) {
										// we lost connection, try and reconnect...
										Handler objDelay = new Handler();
										// Only the unknown/IO error pair counts as a lost connection.
										// After one second the client is asked to resend the station,
										// which restarts setup. Returning true marks the error
										// handled, so no completion callback follows. Other errors
										// return false.
										objDelay.postDelayed(new Runnable() { public void run() {
											sendMessageToClient(MESSAGE_OUT_REQUEST_CURRENT_STATION_AND_TRANSMITTER);
										}}, 1000);
										return true;
									}
									return false;
								}
							});

						} else {
							// Send message to the client
							if(objMediaPlayer.isPlaying()) {
								if(objRemoteControlClientCompat != null) {
									objRemoteControlClientCompat.setPlaybackState(
									RemoteControlClientCompat.PLAYSTATE_BUFFERING);
								}
								sendMessageToClient(MESSAGE_OUT_RECONNECTING);
								objMediaPlayer.stop();
								// After a reconnect the now playing service is sent the transmitter
								// details again.
								sendTransmitterDetailsToNowPlayingService();
							}
							// Reset returns the player to idle, which setDataSource requires, whether
							// or not it was playing.
							objMediaPlayer.reset();
						}

						// Set the data source
						objMediaPlayer.setDataSource(strStream);

						// Setup the player (notification bar and player)
						String strBuffering = (String) getText(R.string.player_service_connecting)
											  + " " + objCurrentStation.strName + "...";

						showNotification(strBuffering);
						// The player must be stored as current before prepareAsync. Otherwise the
						// identity check in onPrepared would treat it as stale.
						setCurrentMediaPlayer(objMediaPlayer);
						// Preparation finishes asynchronously in onPrepared. Until then setup stays
						// false, so play requests ask the client for the station.
						objMediaPlayer.prepareAsync();
					} catch(Exception e) {
						Log.e(TAG_NAME, "Error: Unable to start player");
						StackTraceLogger.logExceptionStackTrace(e,TAG_NAME);
						sendMessageToClient(MESSAGE_OUT_ERROR_UNABLE_TO_PLAY);
					}
				}
			}
		}
	}

}
