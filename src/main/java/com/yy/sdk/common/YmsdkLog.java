/*
 * Gates all SDK logging on one static switch and tags every line alike; d and e write at the debug
 * and error levels, and the second e also passes the throwable.
 */
package com.yy.sdk.common;

import android.util.Log;

/**
 * SDK log. Writes through android.util.Log only while enabled. A message is formatted only when
 * arguments are given, so a finished message may hold a '%'.
 */
public class YmsdkLog {

	private static final String TAG = "YYReport";

	/**
	 * Off by default, so nothing is logged until setLogEnable(true) is called.
	 */
	private static boolean mLogEnable = false;

	public static void setLogEnable(boolean enable) {
		mLogEnable = enable;
	}

	public static void d(String format, Object... args) {
		if (mLogEnable) {
			Log.d(TAG, format(format, args));
		}
	}

	public static void e(String format, Object... args) {
		if (mLogEnable) {
			Log.e(TAG, format(format, args));
		}
	}

	public static void e(Throwable tr, String format, Object... args) {
		if (mLogEnable) {
			Log.e(TAG, format(format, args), tr);
		}
	}

	private static String format(String format, Object... args) {
		return args == null || args.length == 0 ? format : String.format(format, args);
	}
}
