/*
 * Logs an exception's description and then each of its stack frames as separate error lines under
 * one tag.
 */
package com.daldedor.lib;

public class StackTraceLogger {
	public static void logExceptionStackTrace(Exception e, String strTag) {
		Log.e(strTag, e.toString());
		for (StackTraceElement objStackTraceElement : e.getStackTrace()) {
			Log.e(strTag, objStackTraceElement.toString());
		}
	}
}
