package com.dorvinor.newspaper.util;

import android.util.Log;

/**
 * Logging front for the app: the message is built with String.format from the format and its
 * arguments, then handed to android.util.Log. Without arguments the format is logged as it is, so
 * a message that was formatted beforehand may hold a '%'.
 */
public class LOG {

	public static void d(String tag, String format, Object... args) {
		Log.d(tag, format(format, args));
	}

	public static void e(String tag, String format, Object... args) {
		Log.e(tag, format(format, args));
	}

	private static String format(String format, Object... args) {
		if (args.length == 0) {
			return format;
		}
		return String.format(format, args);
	}
}
