/*
 * Turns two kinds of broadcast into player-service intents. Audio becoming noisy becomes a stop. A
 * media-button key press becomes a stop or a start, depending on the key. A start intent carries
 * the station for this package and the transmitter stored for it in the database, so the service
 * plays the user's last choice.
 */
package com.daldedor.radioapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.daldedor.lib.Log;

import java.util.ArrayList;

/**
 * Receives the media buttons (headset, lock screen) and headphones being unplugged, and turns
 * them into the player service's own start and stop intents.
 */
public class MusicIntentReceiver extends BroadcastReceiver {

	private static String TAG_NAME = "MusicIntentReceiver";

	@Override
	public void onReceive(Context objContext, Intent objIntent) {
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(objIntent.getAction())) {
			// Headphones unplugged: don't blast out of the speaker
			sendStop(objContext);
		} else if (Intent.ACTION_MEDIA_BUTTON.equals(objIntent.getAction())) {
			KeyEvent objKeyEvent = objIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// Only the key-down half of a press is acted on; without this check each press would
			// send its command twice, once for down and once for up.
			if (objKeyEvent == null || objKeyEvent.getAction() != KeyEvent.ACTION_DOWN) return;
			Log.d(TAG_NAME, "Media button: " + objKeyEvent.getKeyCode());
			switch (objKeyEvent.getKeyCode()) {
			case KeyEvent.KEYCODE_MEDIA_STOP:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				sendStop(objContext);
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				sendStart(objContext);
				break;
			// The toggle keys decide by whether any music is active on the device, so a press
			// while sound is playing stops and a press while silent starts.
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_HEADSETHOOK:
				if (((AudioManager) objContext.getSystemService(Context.AUDIO_SERVICE)).isMusicActive()) {
					sendStop(objContext);
				} else {
					sendStart(objContext);
				}
				break;
			}
		}
	}

	private void sendStop(Context objContext) {
		Intent objPlayerServiceIntent = new Intent(objContext, UKRDRadioPlayerService.class);
		objPlayerServiceIntent.setAction(UKRDRadioPlayerService.ACTION_STOP);
		objContext.startService(objPlayerServiceIntent);
	}

	private void sendStart(Context objContext) {
		// Picks the station for this package and reads its stored transmitter; the database is
		// opened only for that read and is closed before the intent is sent.
		ArrayList<Station> arrStations = Station.loadStations(objContext, false);
		Station objCurrentStation = Station.getStationForPackage(objContext, arrStations);
		DbAdapter objDbAdapter = new DbAdapter(objContext);
		objDbAdapter.open();
		int intTransmitterToListenTo = objDbAdapter.getStationTransmitter(objCurrentStation);
		objDbAdapter.close();
		Intent objPlayerServiceIntent = new Intent(objContext, UKRDRadioPlayerService.class);
		objPlayerServiceIntent.setAction(UKRDRadioPlayerService.ACTION_START);
		objPlayerServiceIntent.putExtra(UKRDRadioPlayerService.BUNDLE_CURRENT_STATION, objCurrentStation);
		objPlayerServiceIntent.putExtra(UKRDRadioPlayerService.BUNDLE_CURRENT_TRANSMITTER, intTransmitterToListenTo);
		objContext.startService(objPlayerServiceIntent);
	}
}
