/*
 * CrashReport calls it on the crashing thread, before passing the exception to the next handler.
 */
package com.yy.sdk.report.service.listener;

/**
 * Called with an uncaught exception once it has been stored as an error event.
 */
public interface OnErrorCallBack {

	public void onError(Throwable ex);
}
