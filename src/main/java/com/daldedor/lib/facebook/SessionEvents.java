package com.daldedor.lib.facebook;

import java.util.ArrayList;

/**
 * Tells the listeners that asked to hear of it when a Facebook login succeeds or fails.
 */
public class SessionEvents {

	private static final ArrayList<AuthListener> arrAuthListeners = new ArrayList<AuthListener>();

	public static synchronized void addAuthListener(AuthListener objListener) {
		arrAuthListeners.add(objListener);
	}

	public static void onLoginSuccess() {
		for (AuthListener objListener : takeAuthListeners()) {
			objListener.onAuthSucceed();
		}
	}

	public static void onLoginError(String strError) {
		for (AuthListener objListener : takeAuthListeners()) {
			objListener.onAuthFail(strError);
		}
	}

	/**
	 * Each listener waits for one login, so it is told once and then dropped.
	 */
	private static synchronized ArrayList<AuthListener> takeAuthListeners() {
		ArrayList<AuthListener> arrListeners = new ArrayList<AuthListener>(arrAuthListeners);
		arrAuthListeners.clear();
		return arrListeners;
	}

	public static interface AuthListener {
		public void onAuthSucceed();
		public void onAuthFail(String strError);
	}
}
