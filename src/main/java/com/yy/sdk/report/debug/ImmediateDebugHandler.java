/*
 * Queues a debug record on the report engine, but only while EventPersistManager.debugMode is set;
 * otherwise the call does nothing. The queued event runs later on an engine worker thread, where
 * it logs the message and persists the event with the content attached under the key
 * "content/report".
 */
package com.yy.sdk.report.debug;

import com.yy.sdk.common.EventPersistManager;
import com.yy.sdk.common.YmsdkLog;
import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.service.YYReportEngine;
import com.yy.sdk.report.service.event.ReportEvent;
import com.yy.sdk.report.service.strategy.StrategyEnum;

public class ImmediateDebugHandler implements IDebugHandler {

    @Override
    public void debug(YYReportEngine mYYReportEngine, final String eventId, final String eventDesc,
            final String content, final EventPersistManager.Status status, final String log,
            final StrategyEnum strategy) {

        if (EventPersistManager.debugMode) {
            // The parameters are final so the anonymous event can still read them when a worker
            // runs it.
            mYYReportEngine.report(new ReportEvent("debug log:") {

                @Override
                public void report() {
                    YmsdkLog.d(log);
                    ExtraInfo info = new ExtraInfo("content/report", content);
                    EventPersistManager.persistEvent(eventId, eventDesc, status, strategy,
                            info);
                }
            });
        }
    }

}
