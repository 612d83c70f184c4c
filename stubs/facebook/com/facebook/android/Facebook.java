package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * STAND-IN for the Facebook SDK class that FacebookConnector drives. Facebook is a sign-in
 * service and is not rebuilt: this signs in locally, with no dialog and no server, and keeps
 * what is posted on a wall in memory (getWall()). Only the members the app calls are here.
 */
public class Facebook {

	private static final List<String> arrWall = new ArrayList<String>();

	private final String strAppID;
	private String strAccessToken;

	public Facebook(String strAppID) {
		this.strAppID = strAppID;
	}

	public boolean isSessionValid() {
		return strAccessToken != null;
	}

	public String getAccessToken() {
		return strAccessToken;
	}

	public void setAccessToken(String strAccessToken) {
		this.strAccessToken = strAccessToken;
	}

	/**
	 * Signs in at once, with a new local token for this app.
	 */
	public void authorize(Activity objActivity, String[] arrPermissions, DialogListener objListener) {
		strAccessToken = strAppID + "|" + UUID.randomUUID();
		Bundle objValues = new Bundle();
		objValues.putString("access_token", strAccessToken);
		objListener.onComplete(objValues);
	}

	/**
	 * Login results come back through authorize here, never through an activity result.
	 */
	public void authorizeCallback(int intRequestCode, int intResultCode, Intent objData) {
	}

	public void logout(Context objContext) {
		strAccessToken = null;
	}

	/**
	 * Only a POST of a message to me/feed is understood: it goes on the wall.
	 */
	public String request(String strGraphPath, Bundle objParameters, String strMethod) {
		if (!isSessionValid()) return "{\"error\":\"not signed in\"}";
		if (!"me/feed".equals(strGraphPath) || !"POST".equals(strMethod)) return "{\"error\":\"unsupported\"}";
		synchronized (arrWall) {
			arrWall.add(objParameters.getString("message"));
			return "{\"id\":\"" + arrWall.size() + "\"}";
		}
	}

	public static List<String> getWall() {
		synchronized (arrWall) {
			return new ArrayList<String>(arrWall);
		}
	}

	public static interface DialogListener {
		public void onComplete(Bundle objValues);
		public void onError(String strError);
	}
}
