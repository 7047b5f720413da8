/*
 * Stand-in for the outside com.duowan.system library, which no registry serves: only the members
 * that this project calls, read from the display metrics.
 */
package com.duowan.system.hardware;

import android.content.Context;

public class DeviceScreen {

	public static int getWidthPixels(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getHeightPixels(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
