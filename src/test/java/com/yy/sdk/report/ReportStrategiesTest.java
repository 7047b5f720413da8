/*
 * Runs the immediate strategy through a successful send, a failed send and begin/end pairing, and
 * runs the heartbeat strategy through its timed cycle, driving time with ShadowSystemClock and
 * foreground state with ShadowActivityManager.
 */
package com.yy.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;

import com.yy.sdk.report.database.EventTable;
import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.service.event.HeartBeatEvent;
import com.yy.sdk.report.service.strategy.AbstractReportStrategy;
import com.yy.sdk.report.service.strategy.StrategyEnum;
import com.yy.sdk.report.service.strategy.realize.StrategyFactory;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowSystemClock;

import stats.StatsServer;

/** What the immediate and heartbeat strategies do beyond storing and uploading. */
@RunWith(RobolectricTestRunner.class)
public class ReportStrategiesTest extends ReportTestBase {

    private static final StrategyEnum IMMEDIATE = StrategyEnum.STRATEGY_OF_IMMEDITALY;

    @Test
    public void immediateEventIsSentAtOnceAfterTheSessionRecord() throws Exception {
        // The startup record is awaited first so the session is open before the immediate event
        // goes out.
        YYReportAgent.onStartReport(ctx, IMMEDIATE);
        awaitSaved("startup");
        YYReportAgent.onEvent(ctx, "buy", "now", IMMEDIATE, new ExtraInfo("sku", "7"));

        Map<String, String> buy = awaitUpload("buy");
        assertEquals("7", buy.get("sku"));
        assertEquals("now", buy.get("eid_desc"));
        List<Map<String, String>> records = server.records();
        // The record just before the event must be the session record, so an immediate send
        // follows its session.
        assertEquals("/session_data", records.get(records.indexOf(buy) - 1).get("act"));
        // A successful send leaves no row behind.
        assertFalse(isStored("buy"));
    }

    @Test
    public void failedImmediateSendIsStored() throws Exception {
        // With the server down the send fails, and the event falls back to a stored row carrying
        // only its extras and description.
        server.stop();
        YYReportAgent.onEvent(ctx, "buy", "now", IMMEDIATE, new ExtraInfo("sku", "7"));

        EventTable.EventInfo row = awaitRow("buy");
        assertEquals("sku=7", row.mOther);
        assertEquals("now", row.mDesc);
    }

    @Test
    public void immediateEventEndIsSentOnlyAfterItsBegin() throws Exception {
        // An end with no begin builds no content, so it is neither sent nor stored.
        YYReportAgent.onEventEnd(ctx, "nobegin", null, IMMEDIATE);
        YYReportAgent.onEventBegin(ctx, "watch", "ep1");
        YYReportAgent.onEventBegin(ctx, "read");
        // This end matches its begin by event id and the flag ep1.
        YYReportAgent.onEventEnd(ctx, "watch", "show", "ep1", IMMEDIATE, new ExtraInfo("q", "hd"));
        YYReportAgent.onEventEnd(ctx, "read", "book", IMMEDIATE);

        assertEquals("hd", awaitUpload("watch").get("q"));
        assertEquals("book", awaitUpload("read").get("eid_desc"));
        // Waits 300 ms for a nobegin record that must never arrive.
        assertNull(server.await("eid", "nobegin", 300));
        assertFalse(isStored("nobegin") || isStored("watch") || isStored("read"));
    }

    @Test
    public void heartbeatStrategySendsHeartbeatsAndUploadsStoredEventsPeriodically() throws Exception {
        // Both intervals are set to 1, matching the one-minute clock advances below.
        YYReportAgent.setHeartBeatInterval(1);
        YYReportAgent.setReportInterval(1);
        YYReportAgent.setDefaultStrategy(StrategyEnum.STRATEGY_OF_HEATBEAT);
        YYReportAgent.onStartReport(ctx);
        awaitSaved("startup");
        // No heartbeat reaches the server within 300 ms of starting; the first follows the clock
        // advance.
        assertNull(server.await("eid", "heartbeat", 300));

        // A row stored by hand shows that the same cycle also uploads stored events.
        EventTable.insert(ctx, "stored", null, 1, null);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        assertEquals("heartbeat", awaitUpload("heartbeat").get("eid_desc"));
        awaitUpload("stored");

        // With the server down, the next heartbeat is kept as a row instead.
        server.stop();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        awaitRow("heartbeat");

        // In the background no heartbeat is made, and they go on once the app is back on top.
        server = new StatsServer();
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("other.app", "other.app.Main");
        ShadowActivityManager tasks = shadowOf(ctx.getSystemService(ActivityManager.class));
        // Another app's task on top makes this app count as in the background.
        tasks.setTasks(List.of(other));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        assertNull(server.await("eid", "heartbeat", 300));
        // An empty task list counts as this app being back in the foreground.
        tasks.setTasks(List.of());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        awaitUpload("heartbeat");

        // A heartbeat event that never ran can still be quit.
        AbstractReportStrategy heartbeats =
                (AbstractReportStrategy) StrategyFactory.build(ctx, StrategyEnum.STRATEGY_OF_HEATBEAT);
        new HeartBeatEvent(ctx, heartbeats, true).quit();
    }
}
