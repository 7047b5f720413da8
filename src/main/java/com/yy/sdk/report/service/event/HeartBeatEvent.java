package com.yy.sdk.report.service.event;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.yy.sdk.common.EventPersistManager;
import com.yy.sdk.common.YmsdkLog;
import com.yy.sdk.report.YYReportAgent;
import com.yy.sdk.report.collector.InfocImpl;
import com.yy.sdk.report.database.EventTable;
import com.yy.sdk.report.sender.SessionManager;
import com.yy.sdk.report.service.EventReportManager;
import com.yy.sdk.report.service.listener.ImmediateReportListener;
import com.yy.sdk.report.service.strategy.AbstractReportStrategy;
import com.yy.sdk.report.utils.GlobalUtils;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * description: Heartbeat report event
 */
public class HeartBeatEvent extends ReportEvent {
	private EventReportManager mEventReportManager;
	private long startTime;
	private AbstractReportStrategy mReporter;
	private Context mContext;

	/**
	 * first check data. after that to start heart beat event.
	 */
	private final static int ACTION_HEART_BEAT = 1;
	private final static int ACTION_CHECK_REPORT = 2;
	private final static int ACTION_OF_QUIT = 3;
	private boolean mCheckEnable;
	private boolean mQuit;

	private HeartbeatHandler mHandler;

	public static int heartbeatFrequency = 2;// report frequency .unit of time
												// is minute
	public static int reportFrequency = 5;// check report frequency .unit of
											// time is minute

	public static int UNIT_OF_TIME_MINUTE = 1000 * 60;

	public HeartBeatEvent(Context context, AbstractReportStrategy reporter,
			boolean checkDB) {
		mCheckEnable = checkDB;
		mContext = context;
		mReporter = reporter;
		startTime = System.currentTimeMillis();
		mEventReportManager = new EventReportManager(context,
				mReporter.getStrategy());
	}

	@Override
	public void report() {
		HandlerThread ht = new HandlerThread("HeartBeatEvent");
		ht.start();
		mHandler = new HeartbeatHandler(ht.getLooper());
		if (mCheckEnable)
			mHandler.sendEmptyMessage(ACTION_CHECK_REPORT);
		mHandler.sendEmptyMessageDelayed(ACTION_HEART_BEAT, heartbeatFrequency
				* UNIT_OF_TIME_MINUTE);
	}

	/**
	 * heart beat
	 */
	private void heartbeat() {
		YmsdkLog.d("heart beat envet produced.");
		final long dur = System.currentTimeMillis() - startTime;
		List<BasicNameValuePair> content = InfocImpl.getEventContent(
				"heartbeat", "heartbeat", dur);
		mReporter.reportImmediately("heartbeat()", false, new ImmediateReportListener() {
			@Override
			public void onReportFailed() {
				EventTable.insert(mContext, "heartbeat",
						null, dur, null);
			}
		}, content);
		mHandler.removeMessages(ACTION_HEART_BEAT);
		mHandler.sendEmptyMessageDelayed(ACTION_HEART_BEAT, heartbeatFrequency
				* UNIT_OF_TIME_MINUTE);
		if (EventPersistManager.debugMode) {
			String session = GlobalUtils.encodeUrl(SessionManager
					.getNamedValueParams());
			String data = GlobalUtils.encodeUrl(content);
			EventPersistManager.persistEvent("heartbeat",
					session + "\u0001" + data,
					EventPersistManager.Status.DEBUG, YYReportAgent.getDefaultStrategy());
		}
	}

	@Override
	public void quit() {
		if (mHandler != null)
			mHandler.sendEmptyMessage(ACTION_OF_QUIT);
	}

	/**
	 * check whether the application's task is no longer on top
	 */
	public static boolean isApplicationBroughtToBackground(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}

		return false;
	}

	private class HeartbeatHandler extends Handler {

		public HeartbeatHandler(Looper l) {
			super(l);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Heartbeats and checks wait while in the background; a quit is always handled.
			if (msg.what != ACTION_OF_QUIT && isApplicationBroughtToBackground(mContext)) {
				YmsdkLog.d("app is brought to background,not to produce beatheart envent.");
				mHandler.sendEmptyMessageDelayed(msg.what, (msg.what == ACTION_HEART_BEAT
						? heartbeatFrequency : reportFrequency) * UNIT_OF_TIME_MINUTE);
				return;
			}

			if (mQuit || mHandler == null) {
				YmsdkLog.d("HeartBeatEvent quit in HeartbeatHandler.");
				return;
			}

			switch (msg.what) {
			case ACTION_HEART_BEAT:
				heartbeat();
				break;
			case ACTION_CHECK_REPORT:
				if (!mCheckEnable)
					return;

				if (mEventReportManager.reportEvent()) {
					mHandler.sendEmptyMessageDelayed(ACTION_CHECK_REPORT,
							10000);
				} else {
					mHandler.sendEmptyMessageDelayed(ACTION_CHECK_REPORT,
							reportFrequency * UNIT_OF_TIME_MINUTE);
				}
				YmsdkLog.d("heartbeat frequence: %d and reportFrequency: %d ",
						heartbeatFrequency, reportFrequency);
				break;
			case ACTION_OF_QUIT:
				mQuit = true;
				mHandler.removeMessages(ACTION_HEART_BEAT);
				mHandler.removeMessages(ACTION_CHECK_REPORT);
				mEventReportManager = null;
				getLooper().quit();
				mHandler = null;
				break;
			default:
				break;
			}
		}
	}

}
