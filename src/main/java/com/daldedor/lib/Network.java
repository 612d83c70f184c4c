/*
 * Tracks whether the device is on WiFi, mobile data or offline, and notifies one listener when
 * that changes. Setting a listener registers a broadcast receiver for two WiFi actions. Each
 * broadcast recomputes the type into the static intLastConnectionType, and
 * delayedSendNetworkChange reports changes through the Handler, so only the last change within a
 * second reaches the listener. A drop to no connection is checked again a second later before it
 * counts. Calling unsetOnConnectionTypeChangeListener unregisters the receiver.
 */
package com.daldedor.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

public class Network {
	
	public static final String TAG_NAME = "com.daldedor.lib.Network";

	public static final int CONNECTION_TYPE_MOBILE = 1;
	public static final int CONNECTION_TYPE_WIFI = 2;
	public static final int CONNECTION_TYPE_NO_CONNECTION = 0;
	public static final int CONNECTION_TYPE_NOT_YET_DETECTED = -1;

	/**
	 * Static, so all instances share one last-known type. It starts as NOT_YET_DETECTED, so the
	 * first broadcast that finds a connection counts as a change.
	 */
	private static int intLastConnectionType = CONNECTION_TYPE_NOT_YET_DETECTED;
	
	public interface OnConnectionTypeChangeListener {
		public void onConnectionTypeChange(int intNewConnectionType);
	}
	
	Context objContext;
	/**
	 * The Handler binds to the Looper of the thread that constructs this object, so construction
	 * must happen on a Looper thread, and the delayed Runnables run there.
	 */
	private Handler objHandler = new Handler();
	private StartSendNetworkChangeThread objStartSendNetworkChangeThread;
	
	private OnConnectionTypeChangeListener objOnConnectionTypeChangeListener = null;
	private BroadcastReceiver objBroadcastReceiver;
	
	public Network (Context objContext) {
		this.objContext = objContext;
	}
	
	public void setOnConnectionTypeChangeListener(OnConnectionTypeChangeListener objListener) {
		// A listener set again replaces the previous one and its receiver
		unsetOnConnectionTypeChangeListener();
		objOnConnectionTypeChangeListener = objListener;
		// One receiver instance is registered for both actions below, so a single unregister call
		// removes it from both.
		objBroadcastReceiver = new BroadcastReceiver() {
			public void onReceive(Context objContext, Intent objIntent) {
				boolean blnWiFiConnected = false;
				
				// Supplicant broadcasts carry a connected flag and network-state broadcasts carry
				// a NetworkInfo; any other action leaves blnWiFiConnected false.
				if (objIntent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
					blnWiFiConnected = objIntent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
				} else if (objIntent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					NetworkInfo netInfo = objIntent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					blnWiFiConnected = netInfo.isConnected();
				}
				
				int intCurrentConnectionType = intLastConnectionType;
				
				if (blnWiFiConnected) {
					intLastConnectionType = CONNECTION_TYPE_WIFI;
				} else {
					// When the broadcast shows no WiFi, the ConnectivityManager decides between
					// mobile and none.
					intLastConnectionType = getConnectionType();
				}
				
				if (intLastConnectionType == CONNECTION_TYPE_NO_CONNECTION) {
					// Wait a second and check again, without holding up the main thread. Until
					// then the type stays as it was.
					intLastConnectionType = intCurrentConnectionType;
					// Reports only if the type changed during the wait: WiFi to none after one
					// second sends 0, while WiFi that comes back sends nothing.
					objHandler.postDelayed(new Runnable() {
						public void run() {
							int intTypeBeforeCheck = intLastConnectionType;
							intLastConnectionType = getConnectionType();
							if (intTypeBeforeCheck != intLastConnectionType) {
								delayedSendNetworkChange();
							}
						}
					}, 1000);
				} else if (intCurrentConnectionType != intLastConnectionType) {
					delayedSendNetworkChange();
					Log.d(Network.TAG_NAME, "BroadcastReceiver, onReceive() - New connection type: " + intLastConnectionType);
				} else {
					Log.d(Network.TAG_NAME, "BroadcastReceiver, onReceive() - No change to connection type: " + intLastConnectionType);
				}
			}
		};
		objContext.registerReceiver(objBroadcastReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		objContext.registerReceiver(objBroadcastReceiver, new IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION));
	}
	
	/**
	 * Calling it twice is harmless. It leaves the listener field set, so a send already posted on
	 * the Handler can still reach the listener.
	 */
	public void unsetOnConnectionTypeChangeListener() {
		if (objBroadcastReceiver != null) {
			objContext.unregisterReceiver(objBroadcastReceiver);
			objBroadcastReceiver = null;
		}
	}
	
	/**
	 * Each call cancels any pending send and reposts the single reusable Runnable. Three changes
	 * within one second therefore give one callback, carrying whatever intLastConnectionType holds
	 * when it fires.
	 */
	private void delayedSendNetworkChange () {
		if (objStartSendNetworkChangeThread != null) {
			objHandler.removeCallbacks(objStartSendNetworkChangeThread);
		} else {
			objStartSendNetworkChangeThread = new StartSendNetworkChangeThread();
		}
		objHandler.postDelayed(objStartSendNetworkChangeThread, 1000);
	}
	
	/**
	 * Runs on the Handler's thread and reads the static type when it runs, not when the change
	 * happened.
	 */
	private class StartSendNetworkChangeThread implements Runnable {
		public void run () {
			if (objOnConnectionTypeChangeListener != null) {
				objOnConnectionTypeChangeListener.onConnectionTypeChange(intLastConnectionType);
			}
		}
	}
	
	/**
	 * Defaults to mobile, so any active network that is not a connected WiFi one counts as mobile,
	 * including WiFi that is still connecting. No active network, or one that is neither
	 * connecting nor available, gives NO_CONNECTION.
	 */
	public int getConnectionType () {
		int intConnectionType = Network.CONNECTION_TYPE_MOBILE;
		
		ConnectivityManager objCM = (ConnectivityManager)objContext.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo objNetInfo = objCM.getActiveNetworkInfo();
		if (objNetInfo == null || (!objNetInfo.isConnectedOrConnecting() && !objNetInfo.isAvailable())) {
			intConnectionType = Network.CONNECTION_TYPE_NO_CONNECTION;
		} else {
			// Either mobile or WiFi.  Check which:
			if (objNetInfo.getType() == ConnectivityManager.TYPE_WIFI && objNetInfo.isConnected()) {
				// WiFi:
				intConnectionType = Network.CONNECTION_TYPE_WIFI;
			}
		}

		return intConnectionType;
	}
}
