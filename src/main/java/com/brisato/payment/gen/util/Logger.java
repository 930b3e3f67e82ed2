/*
 * Forwards each call straight to android.util.Log. d and debug both log at debug level, and e and
 * error both log at error level.
 */
package com.brisato.payment.gen.util;

import android.util.Log;

/**
 * 日志工具类
 *  Writes the SDK's messages to android.util.Log under the given tag.
 */
public final class Logger {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void verbose(String tag, String msg) {
		Log.v(tag, msg);
	}
}
