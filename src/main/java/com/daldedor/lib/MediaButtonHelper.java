package com.daldedor.lib;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Registers the receiver that gets the media buttons (headset, lock screen) with the platform.
 */
public class MediaButtonHelper {
	public static void registerMediaButtonEventReceiverCompat(AudioManager objAudioManager, ComponentName objReceiver) {
		if (objAudioManager != null) {
			objAudioManager.registerMediaButtonEventReceiver(objReceiver);
		}
	}
}
