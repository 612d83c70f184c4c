/*
 * Applies two WebView settings only from ECLAIR_MR1 on; on older platform versions each call does
 * nothing, so callers need no version check of their own.
 */
package com.daldedor.lib;

import android.os.Build;
import android.webkit.WebView;

public class WrappedWebSettings {
	public static void setLoadWithOverviewMode(WebView objWebView, boolean blnLoadWithOverviewMode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			objWebView.getSettings().setLoadWithOverviewMode(blnLoadWithOverviewMode);
		}
	}
	
	public static void setDomStorageEnabled(WebView objWebView, boolean blnDomStorageEnabled) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			objWebView.getSettings().setDomStorageEnabled(blnDomStorageEnabled);
		}
	}
}
