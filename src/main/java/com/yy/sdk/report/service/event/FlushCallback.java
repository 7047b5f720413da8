/*
 * A flush caller may pass a method reference, as the tests pass latch::countDown.
 */
package com.yy.sdk.report.service.event;

/**
 * Called once a flush has stopped reporting batches.
 */
public interface FlushCallback {

	public void onFlushEnd();
}
