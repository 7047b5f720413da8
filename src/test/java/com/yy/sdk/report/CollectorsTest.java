/*
 * Reaches events only through the table and the server. The bridge test calls the script interface
 * by reflection and checks which rows appear. The thread test starts real daemon threads with
 * shortened intervals and polls for their effects.
 */
package com.yy.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.yy.sdk.report.collector.HeartBeatThread;
import com.yy.sdk.report.collector.InfocJSAgent;
import com.yy.sdk.report.database.EventTable;
import com.yy.sdk.report.sender.SenderThread;
import com.yy.sdk.report.service.event.HeartBeatEvent;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The collectors an app may add: the WebView bridge and the background threads. */
@RunWith(RobolectricTestRunner.class)
public class CollectorsTest extends ReportTestBase {

    /**
     * Finds a public method taking one String per argument and invokes it, the way page script
     * calls the bridge.
     */
    private static void call(Object bridge, String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method method = bridge.getClass().getMethod(name, types);
        method.setAccessible(true);
        method.invoke(bridge, (Object[]) args);
    }

    @Test
    public void pageScriptReportsThroughTheBridgeWithJsonExtras() throws Exception {
        WebView webView = new WebView(ctx);
        new InfocJSAgent(ctx, webView);
        // Fetches the object the agent registered under that interface name, which exists only if
        // the InfocJSAgent constructor added it.
        Object bridge = shadowOf(webView).getJavascriptInterface("duowanreport");
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        call(bridge, "onEvent", "js_click", "button", "{\"pos\":\"top\"}");
        // An event id of "undefined" is expected to store nothing, which the final count of three
        // rows checks.
        call(bridge, "onEvent", "undefined", "button", "{\"pos\":\"top\"}");
        // Malformed JSON still stores the event, only without extras.
        call(bridge, "onEvent", "js_plain", "button", "{oops");
        call(bridge, "onEventBegin", "js_read");
        call(bridge, "onEventEnd", "js_read", "page", "{\"p\":2}");

        assertEquals("pos=top", awaitRow("js_click").mOther);
        assertEquals("", awaitRow("js_plain").mOther);
        assertEquals("p=2", awaitRow("js_read").mOther);
        Thread.sleep(300);
        assertEquals(3, rows().size());
    }

    @Test
    public void backgroundThreadsStoreHeartbeatsAndUploadStoredRows() throws Exception {
        // A large reportFrequency keeps the sender from starting a second upload round during the
        // test.
        HeartBeatEvent.reportFrequency = 10000;
        EventTable.insert(ctx, "queued", null, 5, null);
        SenderThread sender = new SenderThread(ctx);
        sender.setDaemon(true);
        sender.start();
        awaitUpload("queued");

        // A short interval makes the heartbeat thread write a row almost at once.
        HeartBeatThread.HEART_BEAT_INTERVAL = 100;
        HeartBeatThread beat = new HeartBeatThread(ctx);
        beat.setDaemon(true);
        beat.start();
        EventTable.EventInfo heartbeat = awaitRow("heartbeat");
        assertEquals("heartbeat", heartbeat.mDesc);
        HeartBeatThread.HEART_BEAT_INTERVAL = Integer.MAX_VALUE;
        // The sender pauses 10 s between batches and then sleeps reportFrequency minutes.
        Thread.sleep(11000);
        // By now the uploaded row must be gone from the table.
        assertFalse(isStored("queued"));
    }
}
