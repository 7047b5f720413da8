/*
 * The helpers wait by polling: awaitRow and awaitSaved check every 50 ms up to 200 times, about 10
 * seconds, while awaitUpload leaves the waiting to the server. rows reads up to 1000 rows through
 * queryCount and is the basis for isStored and the table cleanup.
 */
package com.yy.sdk.report;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.yy.sdk.report.database.EventTable;
import com.yy.sdk.report.service.strategy.StrategyEnum;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stats.StatsServer;

/** The stats-server stand-in running, an empty event table, and the agent's switches restored after. */
public abstract class ReportTestBase {

    protected Context ctx;
    protected StatsServer server;

    @Before
    public void setUpServerAndTable() throws IOException {
        ctx = RuntimeEnvironment.getApplication();
        server = new StatsServer();
        // Rows left by an earlier test are deleted one by one so each test counts from an empty
        // table; more than 1000 leftovers would survive a single pass.
        for (EventTable.EventInfo row : rows()) {
            EventTable.delete(ctx, row.mId);
        }
    }

    @After
    public void restoreAgent() {
        server.stop();
        // Tests may turn these off or change them, and resetting them here keeps one test's
        // switches from reaching the next.
        YYReportAgent.setReportEnable(true);
        YYReportAgent.setDebugMode(false);
        YYReportAgent.setDefaultStrategy(StrategyEnum.STRATEGY_OF_STARTUP);
    }

    protected List<EventTable.EventInfo> rows() {
        return EventTable.queryCount(ctx, 1000);
    }

    protected boolean isStored(String eventId) {
        return rows().stream().anyMatch(row -> row.mEventId.equals(eventId));
    }

    /** Waits for a stored row with this event id. */
    protected EventTable.EventInfo awaitRow(String eventId) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (EventTable.EventInfo row : rows()) {
                if (row.mEventId.equals(eventId)) {
                    return row;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no stored row " + eventId);
    }

    protected void flushAndWait() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        YYReportAgent.flush(ctx, done::countDown);
        // A flush that does not end within 30 seconds fails the test instead of hanging it.
        assertTrue("flush ended", done.await(30, TimeUnit.SECONDS));
    }

    /**
     * Waits until an event saved on the engine is stored or already uploaded: the engine's workers
     * may run a save and the flush queued after it in either order.
     */
    protected void awaitSaved(String eventId) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            // The server is asked with a zero wait, which leaves the waiting to the 50 ms sleep
            // below.
            if (server.await("eid", eventId, 0) != null || isStored(eventId)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not saved " + eventId);
    }

    /** Waits for the server to receive a record with this event id. */
    protected Map<String, String> awaitUpload(String eventId) throws InterruptedException {
        // Waits up to 20 seconds, longer than the roughly 10 seconds the polling helpers allow.
        Map<String, String> record = server.await("eid", eventId, 20000);
        assertNotNull("uploaded " + eventId, record);
        return record;
    }
}
