/*
 * Has two methods, so callers need an anonymous class rather than a lambda.
 */
package com.yy.sdk.report.service.listener;

/**
 * Tells the caller whether an immediate report reached the server.
 */
public interface IReportListener {

	public void onReportSuccess();

	public void onReportFailed();
}
