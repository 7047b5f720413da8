/*
 * Shared base for report strategies: most calls wrap their work in an anonymous ReportEvent and
 * hand it to the YYReportEngine built in the constructor, so recording, persisting and sending
 * happen when the engine runs it. Durations are measured from the static mBeginTime. Start and end
 * record a startup or endup event and then queue a flush that drains batched data through
 * mEventReportManager, while reportImmediately sends a one-off NetworkReportEvent. After quit the
 * engine is null, so later flushes only log and immediate reports are dropped.
 */
package com.yy.sdk.report.service.strategy;

import android.content.Context;

import com.yy.sdk.common.EventPersistManager;
import com.yy.sdk.common.YmsdkLog;
import com.yy.sdk.report.collector.InfocImpl;
import com.yy.sdk.report.database.CommonInfo;
import com.yy.sdk.report.debug.IDebugHandler;
import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.sender.SessionManager;
import com.yy.sdk.report.service.EventReportManager;
import com.yy.sdk.report.service.YYReportEngine;
import com.yy.sdk.report.service.event.FlushCallback;
import com.yy.sdk.report.service.event.HeartBeatEvent;
import com.yy.sdk.report.service.event.NetworkReportEvent;
import com.yy.sdk.report.service.event.ReportEvent;
import com.yy.sdk.report.service.listener.ImmediateReportListener;
import com.yy.sdk.report.service.listener.OnEngineExcutListener;
import com.yy.sdk.report.service.strategy.realize.StrategyFactory;
import com.yy.sdk.report.utils.GlobalUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public abstract class AbstractReportStrategy implements IReportStrategy,
		OnEngineExcutListener {

	protected Context mContext;
	protected YYReportEngine mYYReportEngine;
	protected HeartBeatEvent mHeartBeatEvent;
	/**
	 * Static, so constructing another strategy or calling resetTime restarts the duration clock
	 * for every instance.
	 */
	protected static long mBeginTime;
	protected StrategyEnum mStrategy;
	/**
	 * Separates the encoded session from the encoded pairs in an immediate report body;
	 * HeartBeatEvent uses the same character when persisting debug heartbeats.
	 */
	protected static final char RECORD_SPLIT = '\1';
	protected IDebugHandler mDebugHandler;
	protected EventReportManager mEventReportManager;
	protected boolean start;

	public AbstractReportStrategy(Context context) {
		mContext = context;
		mYYReportEngine = YYReportEngine.buildEngine(this);
		mBeginTime = System.currentTimeMillis();
		CommonInfo.loadConfiguration(mContext);
	}

	@Override
	public void onStartReport(final Context context) {
		// A new session is created but not sent, since immediately is false, before the startup
		// event is queued.
		resetSession(false);
		start = true;
		mYYReportEngine.report(new ReportEvent("onStartReport()") {

			@Override
			public void report() {
				saveStartUpEvent(context);
				YmsdkLog.d("on saved end startup event.");
			}
		});
		// Queues a batch flush right after submitting the startup event, with no completion
		// callback.
		flush();
	}

	@Override
	public void onEndReport(final Context context,
			final FlushCallback flushCallback) {
		start = false;
		mYYReportEngine.report(new ReportEvent("onEndReport()") {

			@Override
			public void report() {
				saveEndEvent(context);
			}

		});
		// The caller's callback is passed on, so it hears when the flush submitted after the end
		// event has drained the batch.
		flush(flushCallback);
	}

	@Override
	public void onEventBegin(Context context, String eventId) {
		InfocImpl.onEventBegin(context, eventId);
	}

	@Override
	public void onEventBegin(Context context, String eventId, String eFlag) {
		InfocImpl.onEventBegin(context, eventId, eFlag);
	}

	@Override
	public void onEvent(final Context context, final String eventId,
			final String eveDesc, final ExtraInfo... extra) {
		mYYReportEngine.report(new ReportEvent("onEvent()") {
			@Override
			public void report() {
				// Duration is the time since mBeginTime; the event goes both to InfocImpl and to
				// the persisted store with Status.SAVE under this strategy.
				InfocImpl.onEvent(context, eventId, eveDesc,
						System.currentTimeMillis() - mBeginTime,
						transfer(extra));
				EventPersistManager.persistEvent(eventId, eveDesc,
						EventPersistManager.Status.SAVE, mStrategy, extra);
			}
		});
	}

	@Override
	public void onEventEnd(final Context context, final String eventId,
			final String eveDesc, final ExtraInfo... extra) {
		mYYReportEngine.report(new ReportEvent("onEventEnd(simple)") {

			@Override
			public void report() {
				InfocImpl.onEventEnd(context, eventId, eveDesc,
						transfer(extra));
				EventPersistManager.persistEvent(eventId, eveDesc,
						EventPersistManager.Status.SAVE, mStrategy, extra);
			}
		});
	}

	@Override
	public void onEventEnd(final Context context, final String eventId,
			final String eveDesc, final String eFlag,
			final ExtraInfo... extra) {
		mYYReportEngine.report(new ReportEvent("onEventEnd(complex)") {

			@Override
			public void report() {
				InfocImpl.onEventEnd(context, eventId, eveDesc, eFlag,transfer(extra));
				EventPersistManager.persistEvent(eventId, eveDesc,
						EventPersistManager.Status.SAVE, mStrategy, extra);
			}
		});

	}

	@Override
	public void onError(Context context) {
		InfocImpl.onError(context);
	}

	@Override
	public void onError(Context context, String packageName) {
		InfocImpl.onError(context, packageName);
	}

	/**
	 * save user startup behavior to database ,waite for report
	 * 
	 * @param context
	 *            the applition context
	 */
	protected void saveStartUpEvent(Context context) {
		InfocImpl.onEvent(context, "startup",
				null, (System.currentTimeMillis() - mBeginTime),
				null);
		EventPersistManager.persistEvent("startup",
				null, EventPersistManager.Status.SAVE, mStrategy);

	}

	/**
	 * save user end behavior to database ,waite for report
	 * 
	 * @param context
	 *            the applition context
	 */
	protected void saveEndEvent(Context context) {
		long dur = System.currentTimeMillis() - mBeginTime;
		// The elapsed time is also carried as a dur extra, both to InfocImpl and to the persisted
		// record.
		ExtraInfo info = new ExtraInfo("dur", String.valueOf(dur));
		List<ExtraInfo> content = transfer(info);
		InfocImpl.onEvent(context, "endup",
				null, (System.currentTimeMillis() - mBeginTime),
				content);
		EventPersistManager.persistEvent("endup",
				null, EventPersistManager.Status.SAVE, mStrategy, info);
	}

	/**
	 * Turns varargs into a list, treating a null array as empty: transfer() and
	 * transfer((ExtraInfo[]) null) give an empty list, transfer(a, b) gives [a, b].
	 */
	protected List<ExtraInfo> transfer(ExtraInfo... extra) {
		List<ExtraInfo> exs = new ArrayList<ExtraInfo>();
		if (extra != null)
			exs.addAll(Arrays.asList(extra));
		return exs;
	}

	@Override
	public void quit() {
		YmsdkLog.d("quit engine on parent.");
		// The engine is stopped before the heartbeat is told to quit; clearing the references
		// afterwards is what makes later flush and reportImmediately calls do nothing.
		if (mYYReportEngine != null) {
			mYYReportEngine.stop();
		}

		if (mHeartBeatEvent != null) {
			mHeartBeatEvent.quit();
		}

		mHeartBeatEvent = null;
		mYYReportEngine = null;
		InfocImpl.release();
		StrategyFactory.release();
	}

	@Override
	public void flush() {
		flush(null);
	}

	@Override
	public void flush(final FlushCallback flushCallback) {
		if (mYYReportEngine != null) {
			mYYReportEngine.report(new ReportEvent("flush()") {

				@Override
				public void report() {
					// Keeps calling reportEvent while it returns true; the first false ends the
					// loop and fires the callback. With a null manager the loop never runs and the
					// callback is not called.
					while (mEventReportManager != null) {
						boolean canReport = mEventReportManager.reportEvent();
						YmsdkLog.d("batch report result: %s", canReport);
						if (canReport)
							continue;
						else {
							if (flushCallback != null)
								flushCallback.onFlushEnd();
							break;
						}
					}
				}
			});
		} else {
			YmsdkLog.d("sdk has been released,not to report data.");
		}

	}

	/**
	 * The body is the encoded session, then RECORD_SPLIT, then the encoded pairs. With null pairs,
	 * the body is the session alone.
	 */
	public void reportImmediately(String name, boolean reportSession,
			ImmediateReportListener l, List<BasicNameValuePair> par) {
		// A new event per call starts its retry count at 0, so each immediate report gets its own
		// four attempts.
		NetworkReportEvent networkReportEvent = new NetworkReportEvent(
				mContext);
		networkReportEvent.setEventName(name);
		// The session is encoded at call time, so the body carries the session current when the
		// call is made, not when the engine sends it.
		String session = GlobalUtils.encodeUrl(SessionManager
				.getNamedValueParams());
		if (par != null) {
			String value = session + RECORD_SPLIT + GlobalUtils.encodeUrl(par);
			networkReportEvent.setContent(value);
			YmsdkLog.d("set report immediately content: %s ", value);
		} else {
			networkReportEvent.setContent(session);
			YmsdkLog.d("set report immediately content: %s ", session);
		}
		networkReportEvent.setReportListener(l);

		// Without an engine the event is dropped and the listener hears neither success nor
		// failure.
		if (mYYReportEngine != null) {
			mYYReportEngine.report(networkReportEvent);
		}
	}

	public StrategyEnum getStrategy() {
		return mStrategy;
	}

	@Override
	public void resetSession(final boolean immediately) {
		SessionManager.createSession(mContext);
		// With immediately true, the new session params are sent alone, and both outcomes go to
		// mDebugHandler under the immediate strategy with the encoded params.
		if (immediately) {
			final List<BasicNameValuePair> content = SessionManager
					.getNamedValueParams();
			reportImmediately("reportSessionData()", true,
					new ImmediateReportListener() {

						@Override
						public void onReportFailed() {
							mDebugHandler.debug(mYYReportEngine,
									"/session_data", "session report",
									GlobalUtils.encodeUrl(content),
									EventPersistManager.Status.DEBUG,
									"session datas report failed.",
									StrategyEnum.STRATEGY_OF_IMMEDITALY);
						}

						@Override
						public void onReportSuccess() {
							mDebugHandler.debug(mYYReportEngine,
									"/session_data", "session report",
									GlobalUtils.encodeUrl(content),
									EventPersistManager.Status.SUCCESS,
									"session datas report success.",
									StrategyEnum.STRATEGY_OF_IMMEDITALY);
						}
					}, null);
		}
	}

	@Override
	public void reportSession() {
	}

	@Override
	public void onEngineExcuteFailed(final ReportEvent task) {
		// run the task on its own thread when the engine cannot execute it
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Running the task on a fresh thread means an event the engine rejects still runs,
				// but outside the engine's ordering and possibly alongside it.
				task.report();
			}
		}).start();
	}

	public static void resetTime() {
		// Restarts the shared clock, so later durations count from this call for all instances.
		mBeginTime = System.currentTimeMillis();
	}

}
