/*
 * Static checks on the device's connectivity; each method asks ConnectivityManager for a
 * NetworkInfo and treats a null result as false.
 */
package com.yy.sdk.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态判断工具类
 */
public class NetworkTools {

	/**
	 * @param context
	 * @return true为wifi网络；false为非wifi网络
	 */
	public static boolean isWifiNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nif = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Wi-Fi counts only when connected, while the mobile and active checks below accept
		// isAvailable, which can be true before a connection exists.
		if (nif != null && nif.isConnected())
			return true;
		return false;
	}

	/**
	 * 根据现有网络状况，判断是否能用移动网络
	 * @param context
	 * @return true即可开启移动网络
	 */
	public static boolean isMobileNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nif = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (nif != null && nif.isAvailable())
			return true;
		return false;
	}
	/**
	 * 网络是否可用
	 * @param context
	 * @return true可用
	 */
	public static boolean isNetworkEnable(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Looks only at the current default network; null when there is none.
		NetworkInfo nif = cm.getActiveNetworkInfo();
		if(nif != null && nif.isAvailable()){
			return true;
		}
		return false;
	}
}
