/*
 * Thin wrappers over android.util.Log. The first group logs under a tag the caller gives, and
 * printStackTrace logs an exception's full trace at error level. ui, ue and uw log under the fixed
 * library tag for the app's developer.
 */
package com.apptracker.android.util;

import android.util.Log;

public class AppLog {
	// the tag of the library's messages to the app's developer
	private static final String TAG = "AppModule";

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void w(String tag, String message) {
		Log.w(tag, message);
	}

	public static void v(String tag, String message) {
		Log.v(tag, message);
	}

	/**
	 * getStackTraceString turns the whole trace, causes included, into one message.
	 */
	public static void printStackTrace(String tag, Exception e) {
		Log.e(tag, Log.getStackTraceString(e));
	}

	public static void ui(String message) {
		Log.i(TAG, message);
	}

	public static void ue(String message) {
		Log.e(TAG, message);
	}

	public static void uw(String message) {
		Log.w(TAG, message);
	}
}
