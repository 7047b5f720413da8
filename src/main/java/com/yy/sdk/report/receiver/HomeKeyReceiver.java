/*
 * Handles the close-system-dialogs broadcast whose reason extra is "homekey" and ignores every
 * other broadcast. It clears the shared mActivate flag and schedules a check after durSeconds. If
 * the flag is still false at that point, it ends reporting and exits the process once the flush
 * has finished.
 */
package com.yy.sdk.report.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.yy.sdk.common.YmsdkLog;
import com.yy.sdk.report.YYReportAgent;
import com.yy.sdk.report.service.event.FlushCallback;

/**
 * 按下HOME键后，若在等待时间内未重新激活，则结束上报并退出进程。
 */
public class HomeKeyReceiver extends BroadcastReceiver {

    public static int durSeconds = 30;// 等待关闭的倒计时时间（秒）
    /**
     * Static flag read by the delayed check; if any code sets it true during the wait, the exit is
     * skipped.
     */
    public static boolean mActivate;

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        final String reason = intent.getStringExtra("reason");

        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action) && "homekey".equals(reason)) {
            mActivate = false;
            // The no-argument Handler posts to the looper of the thread calling onReceive; with
            // the default of 30 seconds the delay is 30 * 1000 = 30000 ms.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!mActivate) {
                        YYReportAgent.onEndReport(context, new FlushCallback() {

                            @Override
                            public void onFlushEnd() {
                                YmsdkLog.d("Homekey envet and flush end");
                                // The exit sits inside onFlushEnd, so it comes only after the
                                // flush has finished.
                                System.exit(0);
                            }
                        });
                    }
                }
            }, durSeconds * 1000);
            YmsdkLog.d("report a event of homekey pressed : %s", reason);
        }
    }

}
