/*
 * The three event calls build content through InfocImpl, and reportOrSave encodes it and hands it
 * to reportImmediately. The listener either logs success through the debug handler or, on failure,
 * writes the event to EventTable with the dur taken from the content.
 */
package com.yy.sdk.report.service.strategy.realize;

import android.content.Context;

import com.yy.sdk.common.EventPersistManager;
import com.yy.sdk.report.collector.InfocImpl;
import com.yy.sdk.report.database.EventTable;
import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.service.listener.ImmediateReportListener;
import com.yy.sdk.report.service.strategy.StrategyEnum;
import com.yy.sdk.report.utils.Const;
import com.yy.sdk.report.utils.GlobalUtils;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Report immediately: events are sent at once, and stored when the send fails.
 */
public class ImmediateReportStrategy extends StartupReportStrategy {

	public ImmediateReportStrategy(Context context) {
		super(context, StrategyEnum.STRATEGY_OF_IMMEDITALY);
	}

	@Override
	public void onEvent(Context context, String eventId, String desc, ExtraInfo... extra) {
		// dur is the time in milliseconds since mBeginTime, read at the moment of the call.
		long dur = System.currentTimeMillis() - mBeginTime;
		reportOrSave(context, eventId, desc, InfocImpl.getEventContent(eventId, desc, dur, extra), extra);
	}

	@Override
	public void onEventEnd(Context context, String eventId, String desc, ExtraInfo... extra) {
		reportOrSave(context, eventId, desc,
				InfocImpl.getSimpleEventEndContent(eventId, desc, mStrategy, extra), extra);
	}

	@Override
	public void onEventEnd(Context context, String eventId, String desc, String eFlag,
			ExtraInfo... extra) {
		reportOrSave(context, eventId, desc,
				InfocImpl.getComplexEventEndContent(eventId, desc, eFlag, mStrategy, extra), extra);
	}

	@Override
	public void reportSession() {
		resetSession(true);
	}

	/**
	 * Sends the content at once; when that fails the event is stored with the content's dur. An
	 * empty content (an end with no begin) sends nothing.
	 */
	private void reportOrSave(final Context context, final String eventId, final String desc,
			final List<BasicNameValuePair> content, final ExtraInfo... extra) {
		if (content == null || content.isEmpty()) {
			return;
		}
		// Encoded once, before the send, so both callbacks log the same text.
		final String data = GlobalUtils.encodeUrl(content);
		reportImmediately(eventId, false, new ImmediateReportListener() {

			@Override
			public void onReportSuccess() {
				mDebugHandler.debug(mYYReportEngine, eventId, desc, data,
						EventPersistManager.Status.SUCCESS, "event report success.", mStrategy);
			}

			@Override
			public void onReportFailed() {
				// The stored dur comes from the first pair named Const.DUR and stays 0 when there
				// is none; for example, content holding dur=1250 stores 1250.
				long dur = 0;
				for (BasicNameValuePair pair : content) {
					if (Const.DUR.equals(pair.getName())) {
						dur = Long.parseLong(pair.getValue());
						break;
					}
				}
				// The row is built from the original extras rather than the sent content, so
				// content pairs other than dur are not kept; the failed-send test expects only
				// sku=7.
				EventTable.insert(context, eventId, desc, dur, transfer(extra));
				mDebugHandler.debug(mYYReportEngine, eventId, desc, data,
						EventPersistManager.Status.SAVE, "event report failed, saved.", mStrategy);
			}
		}, content);
	}
}
