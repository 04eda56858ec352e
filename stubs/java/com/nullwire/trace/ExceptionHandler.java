/*
 * Stand-in for the nullwire crash-report library (not on Maven Central): it writes each uncaught
 * exception's stack trace into the app's files folder and hands on to the previous handler. The
 * report server is not rebuilt, so nothing is sent.
 */
package com.nullwire.trace;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public final class ExceptionHandler {

	public static boolean register(Context context, final String url) {
		final File folder = context.getApplicationContext().getFilesDir();
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (previous != null && previous.getClass().getName().startsWith(ExceptionHandler.class.getName()))
			return true;
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				try {
					PrintWriter out = new PrintWriter(new FileWriter(new File(folder, System.currentTimeMillis() + ".stacktrace")));
					out.println(url);
					ex.printStackTrace(out);
					out.close();
				} catch (Exception ignored) {
				}
				if (previous != null)
					previous.uncaughtException(thread, ex);
			}
		});
		// This always returns true, whereas the library returns whether it found trace files from
		// earlier runs to send.
		return true;
	}
}
