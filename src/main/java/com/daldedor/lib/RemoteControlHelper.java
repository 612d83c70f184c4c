package com.daldedor.lib;

import android.media.AudioManager;

/**
 * Registers the lock-screen controls with the platform's audio manager.
 */
public class RemoteControlHelper {
	public static void registerRemoteControlClient(AudioManager objAudioManager, RemoteControlClientCompat objRemoteControlClient) {
		if (objAudioManager != null) {
			objAudioManager.registerRemoteControlClient(objRemoteControlClient.getActualRemoteControlClient());
		}
	}
}
