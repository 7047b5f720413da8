/*
 * A worker loop that takes events from the shared priority queue, blocks while the queue is empty,
 * and runs each event's report on its own thread. It leaves the loop only when interrupted after
 * quit has set mQuit; an interrupt without quit is logged and the loop goes on.
 */
package com.yy.sdk.report.service;

import com.yy.sdk.common.YmsdkLog;
import com.yy.sdk.report.service.event.ReportEvent;

import java.util.concurrent.PriorityBlockingQueue;

public class ReportEngineExcutor implements Runnable {

    private boolean mQuit;
    private PriorityBlockingQueue<ReportEvent> mReportQueue;

    public ReportEngineExcutor(PriorityBlockingQueue<ReportEvent> reportQueue) {
        mReportQueue = reportQueue;
    }

    @Override
    public void run() {
        while (true) {
            try {
                ReportEvent event = mReportQueue.take();
                YmsdkLog.d("Task Name:%s  Task Order:%d", event.getEventName(), event.getOrder());

                // Any exception other than InterruptedException thrown by report leaves the loop
                // and ends this worker.
                event.report();
            } catch (InterruptedException e) {
                e.printStackTrace();
                if (mQuit) {
                    YmsdkLog.d("app exit,quit thread pooll.");
                    break;
                }
            }
        }
    }

    public void quit() {
        mQuit = true;
    }

}
