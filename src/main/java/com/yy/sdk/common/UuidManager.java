/*
 * Returns one id per app install: the first call makes it and commits it to private preferences,
 * and later calls read it back.
 */
package com.yy.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.yy.sdk.report.utils.GlobalUtils;

/**
 * This device's id: made once, then kept in the app's preferences.
 */
public class UuidManager {

	private static final String PREFS_NAME = "yy_report_sdk";
	private static final String KEY_UUID = "uuid";

	/**
	 * Synchronized so two first calls cannot each make and store a different id.
	 */
	public static synchronized String fetchUUid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String uuid = prefs.getString(KEY_UUID, null);
		if (uuid == null) {
			uuid = GlobalUtils.getUUID();
			prefs.edit().putString(KEY_UUID, uuid).commit();
		}
		return uuid;
	}
}
