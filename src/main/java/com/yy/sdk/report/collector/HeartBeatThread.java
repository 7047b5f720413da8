/*
 * Records a "heartbeat" event every five minutes for as long as the thread runs, but only when
 * this app's process is in the foreground. The duration stored with each event is the time elapsed
 * since run() started, not since the previous beat. The loop never exits, so the thread runs until
 * the process ends. For example, on the third pass, after two sleeps, the stored duration is about
 * 600000 ms.
 */
package com.yy.sdk.report.collector;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import com.yy.sdk.report.database.EventTable;
import com.yy.sdk.report.utils.GlobalUtils;

import java.util.List;

public class HeartBeatThread extends Thread {
    
    private Context mContext;
    
    public HeartBeatThread(Context context){
        mContext = context;
    }
    
    /**
     * The interval is 300000 ms. The field is public and not final, so a new value takes effect at
     * the next sleep.
     */
    public static int HEART_BEAT_INTERVAL = 5 * 60 * 1000;
    
    public void run(){
        
        long startTime = System.currentTimeMillis();
        while (true) {
            if(isAppForeGround()){
                // 上报自线程启动以来的累计时长
                EventTable.insert(mContext, "heartbeat", "heartbeat",
                        System.currentTimeMillis() - startTime, null);
            }
            GlobalUtils.sleepToWait(HEART_BEAT_INTERVAL);
        }
        
    }
    
    /* 判断此app的进程在前台还是后台,是后台返回false，是前台返回true */
    private boolean isAppForeGround() {  
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        
        // A null process list is treated as background, so no beat is written for that pass.
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();  
        // 枚举进程    
        if(appProcesses == null){
            return false;
        }
        for (RunningAppProcessInfo appProcess : appProcesses) {  
            // The process must match this pid and be exactly IMPORTANCE_FOREGROUND. Visible or
            // service importance counts as background.
            if (appProcess.pid == android.os.Process.myPid()
                    && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {  
                return true;
            }  
        }
        
        return false;
    } 
}
