/*
 * Receives the very ReportEvent that was refused, so the listener can act on that one task.
 */
package com.yy.sdk.report.service.listener;

import com.yy.sdk.report.service.event.ReportEvent;

/**
 * Called when the engine cannot queue a task.
 */
public interface OnEngineExcutListener {

	public void onEngineExcuteFailed(ReportEvent task);
}
