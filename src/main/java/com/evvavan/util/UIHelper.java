/*
 * Ends the app by killing its own process.
 */
package com.evvavan.util;

/**
 * Ends the app.
 */
public class UIHelper {
	/**
	 * Ends this app's process; killSafely only logs first.
	 */
	public static void killApp(boolean killSafely) {
		// Both paths kill the process; the flag only adds a log line first.
		if (killSafely)
			LogManager.Info("killApp");
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
