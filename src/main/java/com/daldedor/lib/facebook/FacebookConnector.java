/*
 * Keeps a Facebook session between runs by storing its access token in private shared preferences.
 * The constructor restores the token, a completed login writes it, and logout removes it. Login
 * results are passed on through SessionEvents. A wall post is sent only while the session is
 * valid, and a failed request is logged rather than thrown to the caller.
 */
package com.daldedor.lib.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.daldedor.lib.Log;
import com.facebook.android.Facebook;

/**
 * Connects the app to Facebook: keeps the session between runs, logs in and out, and posts to
 * the listener's wall.
 */
public class FacebookConnector {

	private static final String TAG_NAME = "FacebookConnector";
	/**
	 * Name of the preferences file that the constructor, login and logout all read or write;
	 * changing it would drop every saved session.
	 */
	private static final String PREFERENCES_NAME = "facebook-session";
	private static final String KEY_ACCESS_TOKEN = "access_token";

	private Facebook objFacebook;
	private Activity objActivity;
	private Context objContext;
	private String[] arrPermissions;

	public FacebookConnector(String strAppID, Activity objActivity, Context objContext, String[] arrPermissions) {
		this.objFacebook = new Facebook(strAppID);
		this.objActivity = objActivity;
		this.objContext = objContext;
		this.arrPermissions = arrPermissions;
		// Restore the session saved by an earlier login
		objFacebook.setAccessToken(getPreferences().getString(KEY_ACCESS_TOKEN, null));
	}

	public Facebook getFacebook() {
		return objFacebook;
	}

	public void login() {
		// The outcome arrives through this listener rather than as a return value, so callers
		// learn of a login from SessionEvents, not by checking the session right after this call.
		objFacebook.authorize(objActivity, arrPermissions, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle objValues) {
				getPreferences().edit().putString(KEY_ACCESS_TOKEN, objFacebook.getAccessToken()).commit();
				SessionEvents.onLoginSuccess();
			}

			@Override
			public void onError(String strError) {
				SessionEvents.onLoginError(strError);
			}
		});
	}

	public void logout() {
		objFacebook.logout(objContext);
		getPreferences().edit().remove(KEY_ACCESS_TOKEN).commit();
	}

	public void postMessageOnWall(String strMessage) {
		// Without a valid session nothing is sent and nothing is logged, so a call made before
		// login has no effect.
		if (objFacebook.isSessionValid()) {
			Bundle objParameters = new Bundle();
			objParameters.putString("message", strMessage);
			try {
				objFacebook.request("me/feed", objParameters, "POST");
			} catch (Exception e) {
				Log.e(TAG_NAME, "Error posting to the wall: " + e.toString());
			}
		}
	}

	private SharedPreferences getPreferences() {
		return objContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
