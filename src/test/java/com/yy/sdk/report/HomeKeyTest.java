/*
 * Checks home-key handling. A close-system-dialogs broadcast with reason homekey, followed by no
 * resume within the continue time, must end the report and exit with status 0. Other reasons, or a
 * resume in time, must not.
 */
package com.yy.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeKeyTest extends ReportTestBase {

    /**
     * Sends the broadcast and runs the main looper so receivers see it, then moves the looper
     * clock forward by the given seconds so delayed work comes due.
     */
    private void pressHomeAndWait(int seconds) {
        ctx.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void homeKeyWithoutResumeInTimeEndsReportThenExits() throws Exception {
        AtomicInteger status = new AtomicInteger(-1);
        CountDownLatch exited = new CountDownLatch(1);
        SecurityManager previous = System.getSecurityManager();
        // The process exit is only recorded, and the exiting thread parks, so that this JVM goes on.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status.set(code);
                exited.countDown();
                while (true) {
                    try {
                        Thread.sleep(Long.MAX_VALUE);
                    } catch (InterruptedException e) {
                        // keeps parked
                    }
                }
            }
        });
        try {
            YYReportAgent.onStartReport(ctx);
            // Five seconds of continue time: the first home press is followed by a resume after 1
            // second, the second by no resume for 5 seconds.
            YYReportAgent.setSessionContinueSeconds(5);
            YYReportAgent.onResume(ctx);
            // A broadcast with a reason other than homekey must start nothing.
            ctx.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
            shadowOf(Looper.getMainLooper()).idle();
            YYReportAgent.onPause(ctx);
            YYReportAgent.onResume(ctx);
            pressHomeAndWait(1);
            YYReportAgent.onPause(ctx);
            YYReportAgent.onResume(ctx);
            // Five more seconds pass after the resume, and the asserts below show no end report
            // was sent, stored or followed by an exit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertNull(server.await("eid", "endup", 500));
            assertFalse(isStored("endup"));
            assertEquals(1, exited.getCount());

            // This time nothing resumes, so the end report is saved and exit(0) is called.
            pressHomeAndWait(5);
            assertTrue(exited.await(30, TimeUnit.SECONDS));
            assertEquals(0, status.get());
            awaitSaved("endup");
        } finally {
            System.setSecurityManager(previous);
            YYReportAgent.onPause(ctx);
        }
    }
}
