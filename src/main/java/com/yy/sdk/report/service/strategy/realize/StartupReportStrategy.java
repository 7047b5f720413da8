/*
 * Sets the strategy value, an EventReportManager bound to it and an ImmediateDebugHandler; the
 * immediate and heartbeat strategies extend this class and keep all three.
 */
package com.yy.sdk.report.service.strategy.realize;

import android.content.Context;

import com.yy.sdk.report.debug.ImmediateDebugHandler;
import com.yy.sdk.report.service.EventReportManager;
import com.yy.sdk.report.service.strategy.AbstractReportStrategy;
import com.yy.sdk.report.service.strategy.StrategyEnum;

/**
 * Report in startup: events are stored, and onStartReport, onEndReport and flush upload them.
 */
public class StartupReportStrategy extends AbstractReportStrategy {

	public StartupReportStrategy(Context context, StrategyEnum strategy) {
		super(context);
		mStrategy = strategy;
		// The manager is built after mStrategy is set, because it receives that value.
		mEventReportManager = new EventReportManager(context, mStrategy);
		mDebugHandler = new ImmediateDebugHandler();
	}
}
