/*
 * Stand-in for the outside com.duowan.system library, which no registry serves: only the members
 * that this project calls, in bytes, read with StatFs from the data and external storage folders.
 */
package com.duowan.system.hardware;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

public class StorageInfo {

	public static long getInnerPartitionAvailableSize(Context context) {
		return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
	}

	public static long getInnerPartitionTotalSize(Context context) {
		return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
	}

	public static long getExternalPartitionAvailableSize(Context context) {
		return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
	}

	public static long getExternalPartitionTotalSize(Context context) {
		return new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes();
	}
}
