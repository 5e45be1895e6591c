package com.lantemex.util;

import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

public final class AppLogger {
	private static volatile boolean disabled = false;

	public static void debug(String message, Object... args) {
		log(Log.DEBUG, null, message, args);
	}

	public static void info(String message, Object... args) {
		log(Log.INFO, null, message, args);
	}

	public static void warn(String message, Object... args) {
		log(Log.WARN, null, message, args);
	}

	public static void logException(Throwable e) {
		log(Log.ERROR, e, null);
	}

	public static void logError(String message, Object... args) {
		log(Log.ERROR, null, message, args);
	}

	private static void log(int priority, Throwable ex, String message, Object... args) {
		if (disabled)
			return;

		// Formats only when args are given, so a message containing % is printed literally when no
		// args are passed.
		if (args.length > 0) {
			message = String.format(message, args);
		}

		if (ex != null) {
			if (message == null) {
				message = ex.getMessage();
			}
			// With a null message and a message-less exception, "null" is printed above the stack
			// trace.
			message = String.format("%1$s\n%2$s", message, Log.getStackTraceString(ex));
		}

		Log.println(priority, ImageLoader.TAG, message);
	}

}
