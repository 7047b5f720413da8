/*
 * Raises a real uncaught exception on a fresh thread and checks the whole path: the stored error
 * row and its text, the agent's error callback, the app's own default handler, and the upload on a
 * later flush.
 */
package com.yy.sdk.report;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.yy.sdk.report.collector.InfocImpl;
import com.yy.sdk.report.database.EventTable;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stats.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest extends ReportTestBase {

    @Test
    public void uncaughtExceptionIsStoredWithDeviceReportCalledBackAndUploadedOnFlush() throws Exception {
        AtomicReference<Throwable> calledBack = new AtomicReference<>();
        YYReportAgent.setOnErrorCallBack(calledBack::set);
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
        InfocImpl.release();
        // A startup report is opened and flushed first, and then the server is stopped, so the
        // error row stays in the table until it is read.
        YYReportAgent.onStartReport(ctx);
        awaitSaved("startup");
        flushAndWait();
        server.stop();

        RuntimeException crash = new IllegalStateException("boom", new ArithmeticException("root cause"));
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        thread.join();

        EventTable.EventInfo row = awaitRow("error");
        // The row's only extra is errorContent, which begins with the device info.
        assertTrue(row.mOther, row.mOther.startsWith("errorContent=# "));
        assertTrue(row.mOther.matches("(?s).*DeviceId: [0-9a-f]{32}\n.*"));
        assertTrue(row.mOther.contains("IllegalStateException: boom"));
        assertTrue(row.mOther.contains("root cause"));
        assertSame(crash, calledBack.get());
        assertSame("the app's own handler is chained", crash, handedOn.get());

        // A new server receives the next flush, which must now carry the stored error.
        server = new StatsServer();
        flushAndWait();
        assertTrue(awaitUpload("error").get("errorContent").contains("boom"));
        YYReportAgent.setOnErrorCallBack(null);
    }
}
