/*
 * Declares what the SDK calls on a report strategy: session start and end, single and paired
 * begin/end events with optional extras, error reports, session resets, flushing and shutdown.
 */
package com.yy.sdk.report.service.strategy;

import android.content.Context;

import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.service.event.FlushCallback;

public interface IReportStrategy {

	public void onStartReport(Context context);

	public void onEndReport(Context context, FlushCallback flushCallback);

	public void onEventBegin(Context context, String eventId);

	public void onEventBegin(Context context, String eventId, String eFlag);

	public void onEvent(Context context, String eventId, String desc,
			ExtraInfo... extra);

	public void onEventEnd(Context context, String eventId, String eveDesc,
			ExtraInfo... extra);
	
	public void onEventEnd(Context context, String eventId, String eveDesc, String eFlag,
			ExtraInfo... extra);

	public void onError(Context context);

	public void onError(Context context, String packageName);

	/**
	 * reset session ID
	 * 
	 * @param immediately
	 *            if need to report session data
	 */
	public void resetSession(boolean immediately);

	/**
	 * report session data
	 */

	public void reportSession();

	/**
	 * In AbstractReportStrategy this stops the engine and heartbeat, after which flushes only log.
	 */
	public void quit();

	public void flush();

	/**
	 * The callback's onFlushEnd runs once batch reporting returns false; a null callback skips
	 * notification.
	 */
	public void flush(FlushCallback flushCallback);
}
