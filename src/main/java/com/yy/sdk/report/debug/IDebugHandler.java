/*
 * Receives one call per report outcome, with the engine, the event, its encoded content, the
 * persist status, a log line and the strategy that produced it.
 */
package com.yy.sdk.report.debug;

import com.yy.sdk.common.EventPersistManager;
import com.yy.sdk.report.service.YYReportEngine;
import com.yy.sdk.report.service.strategy.StrategyEnum;

/**
 * Records the outcome of a report while debug mode is on.
 */
public interface IDebugHandler {

	public void debug(YYReportEngine mYYReportEngine, String eventId, String eventDesc,
			String content, EventPersistManager.Status status, String log,
			StrategyEnum strategy);
}
