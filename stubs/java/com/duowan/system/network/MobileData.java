/*
 * Stand-in for the outside com.duowan.system library, which no registry serves: only the member
 * that this project calls, doing its work through Android's ConnectivityManager.
 */
package com.duowan.system.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MobileData {

	/** True when the mobile network is connected. */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return info != null && info.isConnected();
	}
}
