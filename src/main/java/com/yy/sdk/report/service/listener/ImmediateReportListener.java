package com.yy.sdk.report.service.listener;

/**
 * 
 * description: internal class for tell caller if the data is reported success.
 */
public abstract class ImmediateReportListener implements IReportListener {

	/**
	 * Success is ignored by default, so subclasses only have to handle failure.
	 */
	@Override
	public void onReportSuccess() {
	}
	
	@Override
	public abstract void onReportFailed();

}
