package com.daldedor.lib;

/**
 * Thin wrapper over android.util.Log, so every class logs through one place.
 */
public class Log {
	public static void d(String strTag, String strMessage) {
		android.util.Log.d(strTag, strMessage);
	}

	public static void e(String strTag, String strMessage) {
		android.util.Log.e(strTag, strMessage);
	}

	public static void w(String strTag, String strMessage) {
		android.util.Log.w(strTag, strMessage);
	}
}
