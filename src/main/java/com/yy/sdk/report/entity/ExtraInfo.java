/*
 * A key/value pair set only in the constructor; EventTable and the strategies turn a list of them
 * into name-value pairs in the same order.
 */
package com.yy.sdk.report.entity;

/**
 * One key/value pair carried with an event for analysis.
 */
public class ExtraInfo {

	private String mKey;
	private String mValue;

	public ExtraInfo(String key, String value) {
		mKey = key;
		mValue = value;
	}

	public String getKey() {
		return mKey;
	}

	public String getValue() {
		return mValue;
	}
}
