package com.jallania.reader.util.logs;

import android.util.Log;

/**
 * The app's log: debug and error lines go to Android's log under the given tag.
 */
public class PubliLog {

	public static void d(String tag, String message) {
		Log.d(tag, "" + message);
	}

	public static void d(String tag, String message, Throwable throwable) {
		Log.d(tag, "" + message, throwable);
	}

	public static void e(String tag, String message) {
		Log.e(tag, "" + message);
	}

	public static void e(String tag, String message, Throwable throwable) {
		Log.e(tag, "" + message, throwable);
	}

	public static void e(String tag, String message, Throwable throwable, boolean report) {
		e(tag, message, throwable);
	}
}
