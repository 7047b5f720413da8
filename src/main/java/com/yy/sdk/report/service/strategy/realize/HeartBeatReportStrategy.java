/*
 * Adds a heartbeat to the startup strategy: opening a report also queues one HeartBeatEvent on the
 * engine.
 */
package com.yy.sdk.report.service.strategy.realize;

import android.content.Context;

import com.yy.sdk.report.service.event.HeartBeatEvent;
import com.yy.sdk.report.service.strategy.StrategyEnum;

/**
 * Report when heartbeat event report: onStartReport also starts the heartbeat, which sends
 * heartbeats at once and uploads stored events every reportFrequency minutes.
 */
public class HeartBeatReportStrategy extends StartupReportStrategy {

	public HeartBeatReportStrategy(Context context) {
		super(context, StrategyEnum.STRATEGY_OF_HEATBEAT);
	}

	@Override
	public void onStartReport(Context context) {
		super.onStartReport(context);
		// The null check keeps a second onStartReport from queuing a second heartbeat while the
		// first is still held.
		if (mHeartBeatEvent == null) {
			mHeartBeatEvent = new HeartBeatEvent(context, this, true);
			mYYReportEngine.report(mHeartBeatEvent);
		}
	}
}
