/*
 * Wraps android.util.Log so every message goes out under the tag "Evvavan", with overloads for a
 * message, a throwable or both.
 */
package com.evvavan.util;

import android.util.Log;

/**
 * Writes the app's log lines to android.util.Log under one tag.
 */
public class LogManager {
	public static final String TAG = "Evvavan";

	public static void Debug(String message) { Log.d(TAG, message); }
	public static void Debug(Throwable t) { Log.d(TAG, String.valueOf(t), t); }
	public static void Debug(String message, Throwable t) { Log.d(TAG, message, t); }

	public static void Info(Object message) {
		// A Throwable passed as the message is logged with its toString as text plus its stack
		// trace; anything else goes through String.valueOf, so null prints "null".
		if (message instanceof Throwable) Log.i(TAG, String.valueOf(message), (Throwable) message);
		else Log.i(TAG, String.valueOf(message));
	}
	public static void Info(String message, Throwable t) { Log.i(TAG, message, t); }

	public static void Warning(String message) { Log.w(TAG, message); }
	/**
	 * Uses Log.w's throwable-only overload, which logs no separate message text.
	 */
	public static void Warning(Throwable t) { Log.w(TAG, t); }
	public static void Warning(String message, Throwable t) { Log.w(TAG, message, t); }

	public static void Error(Object message) {
		if (message instanceof Throwable) Log.e(TAG, String.valueOf(message), (Throwable) message);
		else Log.e(TAG, String.valueOf(message));
	}
	public static void Error(String message, Throwable t) { Log.e(TAG, message, t); }
}
