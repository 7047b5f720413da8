/*
 * Turns an uncaught exception into an error row whose one extra is the current device info
 * followed by the full printed trace. It also passes the exception to EventPersistManager with
 * SAVE status and to the agent's error callback if one is set. Insert, persist and callback all
 * finish before the exception reaches the next handler, and a null next handler simply ends the
 * chain.
 */
package com.yy.sdk.report.crash;

import android.content.Context;

import com.yy.sdk.common.EventPersistManager;
import com.yy.sdk.report.YYReportAgent;
import com.yy.sdk.report.database.EventTable;
import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.utils.Const;
import com.yy.sdk.report.utils.GlobalUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;

/**
 * Stores an uncaught exception as an error event at once, on the crashing thread, then hands it on
 * to the handler it was given.
 */
public class CrashReport implements Thread.UncaughtExceptionHandler {

	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private String mCrashPackageName;

	public CrashReport(Context ctx, Thread.UncaughtExceptionHandler handler, String crashPackageName) {
		mContext = ctx;
		mDefaultHandler = handler;
		mCrashPackageName = crashPackageName;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace, true));
		// The trace holds the causes too.
		if (mCrashPackageName == null || trace.toString().contains(mCrashPackageName)) {
			ExtraInfo info = new ExtraInfo(Const.ERROR_CONTENT,
					GlobalUtils.getCurrentInfo(mContext) + trace);
			EventTable.insert(mContext, Const.EVENTID_ERROR, null, 0, Collections.singletonList(info));
			EventPersistManager.persistEvent(Const.EVENTID_ERROR, null, EventPersistManager.Status.SAVE,
					YYReportAgent.getDefaultStrategy(), ex, info);
			if (YYReportAgent.mOnErrorCallBack != null) {
				YYReportAgent.mOnErrorCallBack.onError(ex);
			}
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
