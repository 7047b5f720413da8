/*
 * Stand-in for the outside com.duowan.system library, which no registry serves: only the member
 * that this project calls, doing its work through Android's ConnectivityManager.
 */
package com.duowan.system.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Wifi {

	/** True when the Wi-Fi network is connected. */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}
}
