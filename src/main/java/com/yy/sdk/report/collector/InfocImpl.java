/*
 * Collects analytics events. Events that already carry a duration go straight to EventTable. Timed
 * events store a start time in mDurations when onEventBegin is called, keyed by eventId or by
 * eventId plus flag. A later onEventEnd call with the same key inserts the elapsed time. The
 * get*Content methods build HTTP name/value lists through addParams instead of inserting a row,
 * using CommonInfo globals for the shared fields. onError installs a CrashReport as the default
 * uncaught exception handler, and release drops all of this static state.
 */
package com.yy.sdk.report.collector;

import android.content.Context;
import android.text.TextUtils;

import com.yy.sdk.common.YmsdkLog;
import com.yy.sdk.report.crash.CrashReport;
import com.yy.sdk.report.database.CommonInfo;
import com.yy.sdk.report.database.EventTable;
import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.service.strategy.StrategyEnum;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.message.BasicNameValuePair;

public class InfocImpl {
	
	public static boolean sIsInited = false;
	
	/**
	 * Holds one pending begin. mTime is the start timestamp in milliseconds, and mFlag is set only
	 * by the flagged onEventBegin.
	 */
	private static class DurationInfo{
		public String mEventId;
		public String mFlag;
		public long mTime;
		
		public String toString(){
			return mEventId + "," + mFlag + "," + mTime;
		}
	}
	
	/**
	 * Keyed by eventId for simple events and by eventId followed by the flag for flagged ones. For
	 * example, "play" with flag "1" is stored under "play1".
	 */
	private static ConcurrentHashMap<String,DurationInfo> mDurations = new ConcurrentHashMap<String, InfocImpl.DurationInfo>();
	
    public InfocImpl() {
    }
    //带有时长的事件
    public static void onEvent(Context ctx, String eventId, String eid_desc,
            long duration, List<ExtraInfo> list) {
        YmsdkLog.d("caculate dur: %d", duration);
        EventTable.insert(ctx, eventId, eid_desc, duration, list);
    }
    
    public static List<BasicNameValuePair> getEventContent(String eventId, String eid_desc, long dur, ExtraInfo... info){
        List<BasicNameValuePair> retList = new ArrayList<BasicNameValuePair>();
        // A null varargs array becomes a null list. An empty array becomes an empty list.
        // addParams adds no extras in either case.
        addParams(retList, eventId, eid_desc, dur, info == null ? null : Arrays.asList(info));
        return retList;
    }
    
    public static void onEventBegin(Context ctx, String eventId) {
        DurationInfo dinfo = new DurationInfo();
        dinfo.mEventId = eventId;
        dinfo.mTime = System.currentTimeMillis();
        Lock lock = new ReentrantLock();
        lock.lock();
        try{
            // A second begin for the same eventId replaces the first, so timing restarts from the
            // later call.
            mDurations.put(eventId, dinfo);
            YmsdkLog.d("(simple)onEventBegain() put %s", eventId);
        }finally{
            lock.unlock();
        }
    }
    
    //有标记的事件
    public static void onEventBegin(Context ctx, String eventId, String eFlag) {
        DurationInfo dinfo = new DurationInfo();
        dinfo.mEventId = eventId;
        dinfo.mFlag = eFlag;
        dinfo.mTime = System.currentTimeMillis();
        Lock lock = new ReentrantLock();
        lock.lock();
        try{
            // String concatenation turns a null flag into the text "null". The end call must
            // therefore pass the same flag, null included, to find this entry.
            mDurations.put(eventId + eFlag, dinfo);
            YmsdkLog.d("(complext)onEventBegain() put %s", eventId);
        }finally{
            lock.unlock();
        }
    }

    public static void onEventEnd(Context ctx, String eventId, String eid_desc, List<ExtraInfo> list) {
        // The entry is not removed, so repeated end calls all measure from the same begin. For
        // example, begin at 1000 and end at 4000 gives 3000. A second end at 6000 gives 5000.
        DurationInfo dinfo = mDurations.get(eventId);
        // If no begin was recorded, nothing is inserted and only a log line is written.
        if(dinfo != null){
            long stime = dinfo.mTime;
            long etime = System.currentTimeMillis();
            EventTable.insert(ctx, eventId, eid_desc, etime - stime, list);
            YmsdkLog.d("(simple)onEventBegain() insert %s", eventId);
        }else{
            YmsdkLog.d("not find the envent: %s", eventId);
        }
        
    }
    
    //有标记的事件
    public static void onEventEnd(Context ctx, String eventId, String eid_desc, String eFlag, List<ExtraInfo> list) {
        DurationInfo dinfo = mDurations.get(eventId + eFlag);
        if(dinfo != null){
            long stime = dinfo.mTime;
            long etime = System.currentTimeMillis();
            EventTable.insert(ctx, eventId, eid_desc, etime - stime, list);
        }else{
            YmsdkLog.d("not find the complex envent: %s", eventId);
        }
        
    }
    
    public static List<BasicNameValuePair> getSimpleEventEndContent(String eventId, String eid_desc, StrategyEnum strategy, ExtraInfo... info){
        List<BasicNameValuePair> retList = new ArrayList<BasicNameValuePair>();
        // If no begin was recorded, the result is an empty list, not null.
        DurationInfo dinfo = mDurations.get(eventId);
        if(dinfo != null){
            long stime = dinfo.mTime;
            long etime = System.currentTimeMillis();
            addParams(retList, eventId, eid_desc, etime - stime, info == null ? null : Arrays.asList(info));
            YmsdkLog.d("getSimpleEventEndContent() get %s", eventId);
        }else{
            YmsdkLog.d("not find the simple envent: %s", eventId);
        }
        return retList;
    }
    
    public static List<BasicNameValuePair> getComplexEventEndContent(String eventId, String eid_desc, String eFlag, StrategyEnum strategy, ExtraInfo... info){
        // An empty eventId returns null here, while the simple variant always returns a list. An
        // unknown key returns an empty list without logging.
        if (TextUtils.isEmpty(eventId)) {
            return null;
        }
        List<BasicNameValuePair> retList = new ArrayList<BasicNameValuePair>();
        DurationInfo dinfo = mDurations.get(eventId + eFlag);
        if(dinfo != null){
            long stime = dinfo.mTime;
            long etime = System.currentTimeMillis();
            addParams(retList, eventId, eid_desc, etime - stime, info == null ? null : Arrays.asList(info));
            YmsdkLog.d("getComplexEventEndContent() get %s", eventId);
        }

        return retList;
    }
    
    //Crash
    private static Thread.UncaughtExceptionHandler exceptionHandler;
    private static CrashReport mCrashReport;
    public static void onError(Context ctx) {
        onError(ctx, null);
    }
    
    /**
     * Every call reinstalls the same CrashReport. ctx and crashPackageName only take effect on the
     * first call after construction or release.
     */
    public static void onError(Context ctx, String crashPackageName) {
        // The previous default handler is captured only once, before the CrashReport that hands on
        // to it is built. Later calls therefore never store mCrashReport as the handler it replaced.
        if (null == exceptionHandler) {
            exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        
        if(mCrashReport == null){
            // The CrashReport receives whichever handler was captured above.
            mCrashReport = new CrashReport(ctx, exceptionHandler, crashPackageName);
        }
        
        Thread.setDefaultUncaughtExceptionHandler(mCrashReport);
    }
    
    /**
     * Appends the fields in a fixed order: act, dty, pro, eid, session_id, ati, the optional
     * eid_desc, dur, and then each extra. The list does not check for duplicates, so an extra with
     * key "dur" appears alongside the built-in one.
     */
    private static void addParams(List<BasicNameValuePair> retList, String eventId, String eid_desc, long duration, List<ExtraInfo> list){
        retList.add(new BasicNameValuePair("act", "/event"));

        retList.add(new BasicNameValuePair("dty", CommonInfo.mDty));

        retList.add(new BasicNameValuePair("pro", CommonInfo.product));

        retList.add(new BasicNameValuePair("eid", eventId));

        retList.add(new BasicNameValuePair("session_id", CommonInfo.sessionId));

        // ati is the current local time at one-second resolution. For example, 14:05:09 yields a
        // string ending in "140509". A new formatter is created on each call.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date(System.currentTimeMillis());
        String timestr = formatter.format(curDate);
        retList.add(new BasicNameValuePair("ati", timestr));

        if (null != eid_desc) {
            retList.add(new BasicNameValuePair("eid_desc", eid_desc));
        }

        YmsdkLog.d("caculate dur : %s  duration: %d", eventId, duration);
        retList.add(new BasicNameValuePair("dur", String.valueOf(duration)));
        
        if(list != null && list.size() != 0){
            for(ExtraInfo info : list){
                retList.add(new BasicNameValuePair(info.getKey(), info.getValue()));
            }
        }

        YmsdkLog.d("add event params.");
    }
    
    /**
     * Clears all pending begins, so later end calls find nothing. Nulling both handler fields
     * makes the next onError read the default handler again and build a new CrashReport.
     */
    public static void release(){
        mDurations.clear();
        exceptionHandler = null;
        mCrashReport = null;
    }
}
