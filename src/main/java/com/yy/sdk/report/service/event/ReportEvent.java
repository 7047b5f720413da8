package com.yy.sdk.report.service.event;

import com.yy.sdk.report.service.listener.IReportListener;

/**
 * 
 * description: abstract report event. if you want to custom your report
 *              strategy,you need to define a new class is extend to
 *              {@link ReportEvent}
 */
public abstract class ReportEvent implements Comparable<ReportEvent> {

	/**
	 * Sort key only; compareTo orders by it ascending.
	 */
	private int mOrder;
	protected IReportListener mReportListener;
	protected String eventName = "";

	public ReportEvent() {
	}

	/**
	 * The name is used only for identification; report() behaviour does not depend on it.
	 */
	public ReportEvent(String s) {
		eventName = s;
	}

	public abstract void report();

	/**
	 * A no-op by default; subclasses that own threads or timers override it.
	 */
	public void quit() {

	}

	public void setReportListener(IReportListener l) {
		mReportListener = l;
	}

	@Override
	public int compareTo(ReportEvent reporter) {
		// The smaller order sorts first. For example, 2 against 5 gives -3.
		return this.mOrder - reporter.mOrder;
	}

	public void setOrder(int order) {
		this.mOrder = order;
	}

	public int getOrder() {
		return mOrder;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

}
