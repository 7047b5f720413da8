/*
 * Drives the agent the way an app would, inside one Robolectric test: it sets channel, product and
 * passport, opens a report, records one plain event with two extras and one timed event, then ends
 * the report and flushes before stopping the server.
 */
package com.yy.sdk.report.example;

import android.content.Context;

import com.yy.sdk.report.YYReportAgent;
import com.yy.sdk.report.entity.ExtraInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stats.StatsServer;

/**
 * An app's part, on Robolectric (the Android host here), against the stats-server stand-in, which
 * prints each record it decodes: the session record before each upload's events. Run: mvn -B test -Dtest=ReportExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReportExample {

    @Test
    public void reportLikeAnApp() throws Exception {
        StatsServer server = new StatsServer();
        Context context = RuntimeEnvironment.getApplication();

        YYReportAgent.setChannel("demo_store");
        YYReportAgent.setProduct("demo");
        YYReportAgent.setPassport("player1");
        YYReportAgent.onStartReport(context);

        YYReportAgent.onEvent(context, "shop/buy", "buy button", new ExtraInfo("item", "sword"),
                new ExtraInfo("price", "30"));
        // The 300 ms sleep puts a measurable gap between the begin and the end of the timed event.
        YYReportAgent.onEventBegin(context, "video/play");
        Thread.sleep(300);
        YYReportAgent.onEventEnd(context, "video/play", "trailer");

        CountDownLatch ended = new CountDownLatch(1);
        // onEndReport signals through the callback, and the wait is capped at 30 seconds; its
        // result is not checked, so a timeout simply moves on.
        YYReportAgent.onEndReport(context, ended::countDown);
        ended.await(30, TimeUnit.SECONDS);
        // The end's save and its flush run on different workers: flush once more for what it missed.
        CountDownLatch flushed = new CountDownLatch(1);
        YYReportAgent.flush(context, flushed::countDown);
        flushed.await(30, TimeUnit.SECONDS);
        server.stop();
    }
}
