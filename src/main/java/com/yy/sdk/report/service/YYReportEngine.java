/*
 * Runs report events asynchronously on four pooled workers that all take from one shared
 * PriorityBlockingQueue. buildEngine creates a single shared instance on first use. report stamps
 * each event with a rising order number and queues it. stop shuts down the pool, flags the workers
 * to quit and drains the queue, calling quit on each event. With no comparator given, the queue
 * orders events by ReportEvent's natural ordering.
 */
package com.yy.sdk.report.service;

import com.yy.sdk.common.YmsdkLog;
import com.yy.sdk.report.service.event.NetworkReportEvent;
import com.yy.sdk.report.service.event.ReportEvent;
import com.yy.sdk.report.service.listener.OnEngineExcutListener;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.message.BasicNameValuePair;

public class YYReportEngine {
    private PriorityBlockingQueue<ReportEvent> mReportQueue;
    private ExecutorService mExecutorPool;
    private static YYReportEngine mYYReportEngine;

    /**
     * The listener matters only on the first call; later calls return the existing engine whatever
     * is passed.
     */
    public static YYReportEngine buildEngine(OnEngineExcutListener listener) {
        if (mYYReportEngine == null) {
            mYYReportEngine = new YYReportEngine(listener);
        }
        return mYYReportEngine;
    }

    private final int mThreadPoolSize = 4;
    /**
     * Holds the worker loops so stop can flag each one. The array matches the pool size, so every
     * pool thread runs exactly one loop for its whole life.
     */
    private ReportEngineExcutor[] mReportEngineExcutor = new ReportEngineExcutor[mThreadPoolSize];
    private NetworkReportEvent mImmediateReportEvent;
    /**
     * Starts at 0, so the first event gets order 1 and each later call a larger number.
     */
    private AtomicInteger orderCounter = new AtomicInteger();
    private OnEngineExcutListener mOnEngineExcutListener;

    public YYReportEngine(OnEngineExcutListener mOnEngineExcutListener) {
        this.mOnEngineExcutListener = mOnEngineExcutListener;
        try {
            mReportQueue = new PriorityBlockingQueue<ReportEvent>();
            mExecutorPool = Executors.newFixedThreadPool(mThreadPoolSize);
            for (int i = 0; i < mThreadPoolSize; i++) {
                mReportEngineExcutor[i] = new ReportEngineExcutor(mReportQueue);
                mExecutorPool.execute(mReportEngineExcutor[i]);
            }
        } catch (NoClassDefFoundError ex) {
            ex.printStackTrace();
        }

    }

    /**
     * boolean PriorityBlockingQueue.add(E object)
     * Add the specified Object to this PriorityQueue.
     * Internally the elements on the queue are structures to maintain the order
     * specified by the Comparator provided at construction time, or according to the natural order
     * of the elements if no Comparator is specified.
     * Parameters:
     * object the Object to add.
     * Returns:
     * true if the object is added correctly to this queue.
     */
    public boolean report(ReportEvent reportEvent) {
        try {
            // The order is set before add, so the queue sees it when placing the event.
            reportEvent.setOrder(orderCounter.incrementAndGet());
            return mReportQueue.add(reportEvent);

        } catch (NoClassDefFoundError ex) {
            // If a needed class cannot be loaded, the listener gets the event back and the caller
            // gets false.
            mOnEngineExcutListener.onEngineExcuteFailed(reportEvent);
            return false;
        }
    }

    public void stop() {
        YmsdkLog.d("engine is stoped.");
        try {
            if (mExecutorPool != null && !mExecutorPool.isShutdown()) {
                // shutdown stops new tasks and does not interrupt running threads, so a worker's
                // loop ends only when an interrupt reaches it after quit.
                mExecutorPool.shutdown();
                mExecutorPool = null;
            }
            if (mReportEngineExcutor != null) {
                for (ReportEngineExcutor ree : mReportEngineExcutor) {
                    ree.quit();
                }
                mReportEngineExcutor = null;
            }
            if (mReportQueue != null) {
                // The PriorityBlockingQueue iterator walks a snapshot, so removing during the loop
                // does not throw. Each pass calls quit on one event and removes the current head
                // of the queue.
                for (ReportEvent re : mReportQueue) {
                    re.quit();
                    mReportQueue.remove();
                }
            }
        } catch (NoClassDefFoundError ex) {
            ex.printStackTrace();
        }
    }

    public void setContent(List<BasicNameValuePair> params) {
        mImmediateReportEvent.setContent(params);
    }

    public void setContent(String params) {
        mImmediateReportEvent.setContent(params);
    }
}
