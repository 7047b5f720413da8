/*
 * Process-wide static session fields: EventTable stamps sessionId and mDty onto every row, and
 * loadConfiguration fills the device and app fields.
 */
package com.yy.sdk.report.database;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.yy.sdk.common.UuidManager;
import com.yy.sdk.common.YmsdkLog;
import com.yy.sdk.report.utils.GlobalUtils;

/**
 * The session data shared by the whole process: what the device and app give, and what the
 * YYReportAgent setters set.
 */
public class CommonInfo {

	public static String sessionId;
	public static String channel;
	public static String mPas;
	public static String product;
	public static String mRso;
	public static String mRsoDesc;
	/** gas or pas, as setDataType accepts. */
	public static String mDty = "gas";
	public static String mGam;
	public static String mGse;
	/** game or global, as setSessionType accepts. */
	public static String mSessionType = "global";
	public static String mYYUid;
	public static String mid;
	public static String iver;
	public static String machine;
	public static String resolution;
	public static String os;

	/**
	 * Reloads mid, iver, machine, resolution and os on every call but keeps an existing sessionId,
	 * so repeated calls stay in one session until sessionId is cleared.
	 */
	public static void loadConfiguration(Context context) {
		mid = UuidManager.fetchUUid(context);
		try {
			iver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			YmsdkLog.e(e, "loadConfiguration(): no package info.");
		}
		machine = Build.MODEL;
		resolution = GlobalUtils.getScreenResolution(context);
		os = Build.VERSION.RELEASE;
		if (sessionId == null) {
			sessionId = GlobalUtils.getUUID();
		}
	}
}
