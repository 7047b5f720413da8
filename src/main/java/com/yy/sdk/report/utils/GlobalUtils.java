/*
 * Stateless static helpers for the report SDK: device identity, time stamps, memory and storage
 * sizes, HTTP posting, query-string building, screen resolution and connectivity checks.
 * getCurrentInfo ties most of them together: it gathers Build fields, CommonInfo values and the
 * byte counts from getAppMemoryPssSize, getAvailableMemory, getTotalMemory and StorageInfo,
 * renders each count with formatSize, and joins everything with Const.LF into one text report. No
 * method keeps state between calls, so they can be called in any order.
 */
package com.yy.sdk.report.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.duowan.system.hardware.DeviceScreen;
import com.duowan.system.hardware.StorageInfo;
import com.yy.sdk.common.EventPersistManager;
import com.yy.sdk.common.UuidManager;
import com.yy.sdk.common.YmsdkLog;
import com.yy.sdk.report.database.CommonInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GlobalUtils {
    public final static String TAG = "YYReport_GlobalUtils";

    /**
     * Returns TelephonyManager.getDeviceId as-is; on Android that call needs the phone-state
     * permission.
     */
    public static String getPhoneImei(Context mContext) {
        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();

    }

    public static String getCurrentTime() {
        // A single S sets only a minimum width, so a millisecond value of 7 prints as ".7" and 123
        // as ".123".
        String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.S";
        Calendar c = Calendar.getInstance();
        // A new SimpleDateFormat is built on each call because the class is not thread-safe to
        // share.
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
        return df.format(c.getTime());
    }

    public static String getCurrentTimeStatic() {
        // Produces 14 digits with no separators, suited to file names or compact keys.
        String DATE_FORMAT = "yyyyMMddHHmmss";
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
        return df.format(c.getTime());
    }

    public static String formatTime(long ts) {
        String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.S";
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
        // DateFormat.format(Object) accepts a Number and treats it as epoch milliseconds, so the
        // long is formatted without building a Date.
        return df.format(ts);
    }

	/*
     * format size
	 * 
	 * example: formatSize(123456789,  2); should return : 117.74 MB
	 *  
	 * @param size The number to format
	 * @param decimalDigits The decimal digit you want
	 */
    public static String formatSize(long size, int decimalDigits){
        // A negative digit count would make an invalid format pattern, so an empty string is
        // returned instead.
        if(decimalDigits < 0){
            return "";
        }
        String ret = "";
        String format = "%." + decimalDigits + "f";
        
        // Negative sizes also land here, so -5 with 0 digits gives "-5 Bytes".
        if(size < 1024){
            format += " Bytes";
            ret = String.format(format, (float)size);
        }
        else if(size < 1024*1024){
            float kb = (float)size/1024;
            format += " KB";
            ret = String.format(format, kb);
        }
        else if(size < 1024*1024*1024){
            // Whole megabytes plus the fractional remainder: for 123456789, mb = 117 (122683392
            // bytes), the remaining 773397 bytes are 0.7376 MB, and the sum prints as "117.74 MB".
            long mb = size/(1024*1024);
            float kb = (float)(size - mb*1024*1024)/(1024*1024);
            format += " MB";
            ret = String.format(format, mb+kb);
        }
        else{
            long gb = size/(1024*1024*1024);
            float mb = (float)(size - gb*1024*1024*1024)/(1024*1024*1024);
            format += " GB";
            ret = String.format(format, gb+mb);
        }
        return ret;
    }
    
    /*
     * get total memory
     */
    public static long getTotalMemory() {
        long totalMemory = 0;
        try {
            // The first line of /proc/meminfo is expected to read like "MemTotal: 2048 kB", so
            // field 1 holds the total in kB.
            BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
            String[] fields = reader.readLine().split("\\s+");// read only one line
            // The 1024L makes the multiplication long, so totals above 2 GB do not overflow int;
            // "2048 kB" gives 2,097,152 bytes.
            totalMemory = Integer.parseInt(fields[1]) * 1024L;// get unit Byte
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return totalMemory;
    }
    
    /*
     * get free (available) memory
     */
    public static long getAvailableMemory(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(mi);
        // Byte count the system reports as available across the whole device, not just this
        // process.
        return mi.availMem;
    }
    
    /*
     * get app's memory size which can be freed if the process is killed,e.g. OOM
     * unit: byte
     */
    public static long getAppMemoryPssSize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Queries only the current process id, so the result array has one entry.
        Debug.MemoryInfo[] memoryInfo = am.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
        int pss = memoryInfo[0].dalvikPss + memoryInfo[0].nativePss + memoryInfo[0].otherPss;
        // The PSS fields are in kB; multiplying by 1024 converts to bytes, so 5000 kB becomes
        // 5,120,000.
        return pss * 1024;
    }

    public static String getUUID() {
        String uidOrg = UUID.randomUUID().toString();
        // Cuts out the four hyphens at indexes 8, 13, 18 and 23 of the 36-character UUID, leaving
        // 32 hex characters.
        return uidOrg.substring(0, 8) + uidOrg.substring(9, 13) + uidOrg.substring(14, 18) + uidOrg.substring(19, 23) + uidOrg.substring(24);
    }

    public static void sleepToWait(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the HTTP status code, or -1 when the body can't be built or the request throws, so
     * callers can tell a network failure from a server reply.
     */
    public static int httpPostRequest(String url, String content, int timeOut) {
        if (EventPersistManager.debugMode) {
            YmsdkLog.d("httpPostRequest content is: %s", content);
        }
        HttpParams httpParameters = new BasicHttpParams();
        // The timeout, in milliseconds, covers only establishing the connection.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut); //@ Set connect time out here. 
        // A fresh client is created for every request, so no connection state is shared between
        // calls.
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpPost httpPost = new HttpPost(url);
        HttpResponse httpResponse;
        try {
            httpPost.setEntity(new StringEntity(content, "UTF-8"));
        } catch (UnsupportedCharsetException e1) {
            e1.printStackTrace();
            return -1;
        }

        try {
            httpResponse = httpClient.execute(httpPost);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return httpResponse.getStatusLine().getStatusCode();
    }
    
    public static String getCurrentInfo(Context ctx) {
        // The raw millisecond stamp is followed by its readable form, e.g. "# <millis>(<formatted
        // time>)".
        String cTime = "# " + System.currentTimeMillis() + "(" + getCurrentTime() + ")";
        String sysInfo = "SystemInfo:";
        String ver = "Android Version: "+ Build.VERSION.RELEASE +"(R" + Build.VERSION.SDK_INT + ")";
        String dis = "Display: "+Build.DISPLAY;
        String fp = "FingerPrint: "+Build.FINGERPRINT;
        String type = "Type: "+Build.TYPE;
        String boot = "BuildTime: "+Build.TIME + "("+ formatTime(Build.TIME) +")";

        String machineInfo = "MachineInfo: ";
        String machine = "Model: "+Build.MODEL;
        String man = "Manufacturer: "+Build.MANUFACTURER;
        String device = "DeviceId: " + UuidManager.fetchUUid(ctx);
        String board = "Board: " + Build.BOARD;
        String de = "Device: " + Build.DEVICE;
        String abi = "CPU ABI: " + Build.CPU_ABI;
        
        String hardware ="Hardware: " + Build.HARDWARE;
        String product ="Product: " + Build.PRODUCT;
        String resolution = "Resolution: " + CommonInfo.resolution;
        
        String appInfo = "AppInfo: ";
        String packageName = "PackageName: " + ctx.getPackageName();
        String appVer = "App Version: " + CommonInfo.iver;
        String appChannel = "App Channel: " + CommonInfo.channel;
        String sdkVer = "SDK Version: " + Const.SELF_VERSION;
        String appProduct = "App Product: " + CommonInfo.product;

        String sysStatus = "StatusInfo: ";

        // The heap limit is later shown with 0 decimals and the other sizes with 2; for example
        // 268435456 bytes renders as "256 MB".
        long heapsize = Runtime.getRuntime().maxMemory();
        long appMemory = getAppMemoryPssSize(ctx);
        long sysmem = getAvailableMemory(ctx);
        long sys_total = getTotalMemory();
        long storage = StorageInfo.getInnerPartitionAvailableSize(ctx);
        long storagetotal = StorageInfo.getInnerPartitionTotalSize(ctx);
        long ext_storage = StorageInfo.getExternalPartitionAvailableSize(ctx);
        long ext_totalstorage = StorageInfo.getExternalPartitionTotalSize(ctx);

        String appHeapSize = "HeapSize: " + heapsize + " Bytes(" + formatSize(heapsize, 0) + ")";
        String appPssSize = "AppMemory: " + appMemory + " Bytes(" + formatSize(appMemory, 2) + ")";
        String sysAvailMem = "SystemAvailMemory: " + sysmem + " Bytes(" + formatSize(sysmem, 2) + ")";
        String sysTotalMem = "SystemTotalMemory: " + sys_total + " Bytes(" + formatSize(sys_total, 2) + ")";
        String storageAvail = "InnerPartitionAvail: " + storage + " Bytes(" + formatSize(storage, 2) + ")";
        String storageTotal = "InnerPartitionTotal: " + storagetotal + " Bytes(" + formatSize(storagetotal, 2) + ")";
        String extStorageAvail = "ExternalPartitionAvail: " + ext_storage + " Bytes(" + formatSize(ext_storage, 2) + ")";
        String extStorageTotal = "ExternalPartitionTotal: " + ext_totalstorage + " Bytes(" + formatSize(ext_totalstorage, 2) + ")";

        String LF = Const.LF;
        // Sections are separated by a doubled LF, so each heading after the first follows a blank
        // line.
        return  (cTime+LF+
                    sysInfo  + LF + ver + LF + dis + LF + fp + LF + type + LF + boot + LF  + LF +
                    machineInfo + LF + machine + LF + man + LF + device + LF + board + LF + de + LF + abi + LF + hardware + LF + product + LF+ resolution +LF + LF +
                    appInfo+ LF + packageName + LF + appVer + LF + appChannel + LF + sdkVer + LF+ appProduct + LF + LF +
                    sysStatus + LF + appHeapSize + LF + appPssSize + LF + sysAvailMem + LF + sysTotalMem + LF 
                    + storageAvail + LF + storageTotal + LF + extStorageAvail + LF  + extStorageTotal  + LF + LF);
                    
    }
    
    public static String encodeUrl(List<BasicNameValuePair> params){
        if (params == null || params.size() == 0) {
            return "";
        }
        StringBuffer res = new StringBuffer();
        BasicNameValuePair bnv;
        String name, value;
        for (int i = 0; i < params.size(); i++) {
            bnv = params.get(i);
            name = bnv.getName();
            value = bnv.getValue();
            // Pairs with a null value are dropped, and names and values are appended without
            // percent-encoding; [(a,1),(b,null),(c,2)] gives "a=1&c=2".
            if (value != null) {
                res.append("&");
                res.append(name + "=" + value);
            }
        }
        // Every kept pair is prefixed with "&", so this removes the leading one, if any.
        if (res.length() > 0) {
            res.deleteCharAt(0);
        }
        return res.toString();
    }
    
    public static String getScreenResolution(Context context){
        int width = DeviceScreen.getWidthPixels(context);
        int height = DeviceScreen.getHeightPixels(context);
        // The larger side always comes first whatever the orientation, so a 720x1280 portrait
        // screen reports "1280*720".
        if (width >= height) {
            return width + "*" + height;
        }
        return height + "*" + width;
    }
    
    public static boolean isConnect(Context context) { 
        try { 
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
            if (connectivity == null) { 
               return false;
            } else { 
                NetworkInfo info = connectivity.getActiveNetworkInfo(); 
                if (info != null) { 
                   // Requires both isConnected and the CONNECTED state; a null manager, no active
                   // network or any thrown exception all yield false.
                   if (info.isConnected() && info.getState() == NetworkInfo.State.CONNECTED) { 
                       return true; 
                   } 
                   return false;
                } 
            } 
        } catch (Exception e) { 
            Log.v("error", e.toString()); 
        }
        return false;
    }
}
