/*
 * Wraps one platform RemoteControlClient, built from the media-button PendingIntent, and passes
 * playback state, transport flags and metadata edits straight to it. The constants copy the
 * platform's own values, so callers can hand them through unchanged. RemoteControlHelper registers
 * the wrapped client by way of getActualRemoteControlClient.
 */
package com.daldedor.lib;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * The lock-screen controls: hands each call on to the platform's RemoteControlClient.
 */
public class RemoteControlClientCompat {

	public static final int PLAYSTATE_STOPPED = RemoteControlClient.PLAYSTATE_STOPPED;
	public static final int PLAYSTATE_PAUSED = RemoteControlClient.PLAYSTATE_PAUSED;
	public static final int PLAYSTATE_PLAYING = RemoteControlClient.PLAYSTATE_PLAYING;
	public static final int PLAYSTATE_BUFFERING = RemoteControlClient.PLAYSTATE_BUFFERING;

	public static final int FLAG_KEY_MEDIA_PLAY = RemoteControlClient.FLAG_KEY_MEDIA_PLAY;
	public static final int FLAG_KEY_MEDIA_STOP = RemoteControlClient.FLAG_KEY_MEDIA_STOP;

	/**
	 * Final and set once in the constructor, so every call on this wrapper reaches the same client
	 * that was registered with the audio manager.
	 */
	private final RemoteControlClient objRemoteControlClient;

	public RemoteControlClientCompat(PendingIntent objMediaButtonIntent) {
		objRemoteControlClient = new RemoteControlClient(objMediaButtonIntent);
	}

	public RemoteControlClient getActualRemoteControlClient() {
		return objRemoteControlClient;
	}

	public void setPlaybackState(int intState) {
		objRemoteControlClient.setPlaybackState(intState);
	}

	public void setTransportControlFlags(int intFlags) {
		objRemoteControlClient.setTransportControlFlags(intFlags);
	}

	/**
	 * Returns the platform's editor as it is; with blnStartEmpty true the metadata set earlier is
	 * not carried over.
	 */
	public RemoteControlClient.MetadataEditor editMetadata(boolean blnStartEmpty) {
		return objRemoteControlClient.editMetadata(blnStartEmpty);
	}
}
