/*
 * Sends one batch of stored events per reportEvent call, and a static lock keeps calls from all
 * instances from overlapping. A call checks connectivity, then reads up to Const.MAX_REPORTCOUNT
 * rows from EventTable. It builds records like the sender thread's, adding dur and eid_desc,
 * compresses them and POSTs them. Rows are deleted only on HTTP 200. In debug mode each stop
 * reason and each send attempt is also persisted as a "report-debug" event.
 */
package com.yy.sdk.report.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.yy.sdk.common.EventPersistManager;
import com.yy.sdk.common.YmsdkLog;
import com.yy.sdk.report.YYReportAgent;
import com.yy.sdk.report.database.CommonInfo;
import com.yy.sdk.report.database.EventTable;
import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.sender.SessionManager;
import com.yy.sdk.report.service.strategy.StrategyEnum;
import com.yy.sdk.report.utils.Const;
import com.yy.sdk.report.utils.GlobalUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.http.message.BasicNameValuePair;

public class EventReportManager {

    private Context mContext;
    /**
     * Static, so two instances can never read and post the same rows at the same time.
     */
    private static final Object REPORT_LOCK = new Object();
    private StrategyEnum mStrategy;
    private static final char RECORD_SPLIT = 1;
    private static final String PARAM_HEADER = "__yafm=gzip&param=";

    public EventReportManager(Context context, StrategyEnum strategy) {
        mContext = context;
        mStrategy = strategy;
    }

    /**
     * Returns true only when a batch was posted and its rows deleted, and false when offline, when
     * nothing is stored, or when sending fails.
     */
    public boolean reportEvent() {
        synchronized (REPORT_LOCK) {
            if (!GlobalUtils.isConnect(mContext)) {
                YmsdkLog.d("network not conncted,stop to report event data.");
                if (EventPersistManager.debugMode) {
                    EventPersistManager.persistEvent("report-debug", "network not conncted,stop to report event data.",
                            EventPersistManager.Status.DEBUG, YYReportAgent.getDefaultStrategy());
                }
                return false;
            }
            ArrayList<EventTable.EventInfo> infos = EventTable.queryCount(mContext, Const.MAX_REPORTCOUNT);
            if (infos == null || infos.size() == 0) {
                YmsdkLog.d("event data reported over,no any more datas left.");
                if (EventPersistManager.debugMode) {
                    EventPersistManager.persistEvent("report-debug", "no any more datas left",
                            EventPersistManager.Status.DEBUG, YYReportAgent.getDefaultStrategy());
                }
                return false;
            }
            return doReport(infos);
        }

    }

    private boolean doReport(ArrayList<EventTable.EventInfo> eventInfos) {
        boolean result = false;
        int size = eventInfos.size();

        // Starts from the cached session entity, so SessionManager.createSession must already have
        // run.
        String body = SessionManager.getSessionEntity() + RECORD_SPLIT;
        // Stays 0 unless the server answers 200, so the debug record shows how many rows were
        // actually removed.
        int deletedCount = 0;
        // Declared outside the try so the finally block can log them; they are still null if an
        // exception hits before they are set.
        String content = null;
        String param = null;
        try {
            for (int i = 0; i < size; i++) {
                EventTable.EventInfo eventInfo = eventInfos.get(i);
                List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
                parameters.add(new BasicNameValuePair("act", "/event"));
                parameters.add(new BasicNameValuePair("eid", eventInfo.mEventId));
                parameters.add(new BasicNameValuePair("session_id", eventInfo.mSessionId));
                parameters.add(new BasicNameValuePair("dty", eventInfo.mDty));
                parameters.add(new BasicNameValuePair("ati", eventInfo.mAti));
                parameters.add(new BasicNameValuePair("pro", CommonInfo.product));
                // The duration goes out as its decimal text.
                parameters.add(new BasicNameValuePair("dur", String.valueOf(eventInfo.mDur)));
                parameters.add(new BasicNameValuePair("eid_desc", eventInfo.mDesc));

                // gam and gse are sent only for "gas" events, and each only when it is non-null.
                if (eventInfo.mDty.equals("gas")) {
                    String gam = CommonInfo.mGam;
                    if (gam != null) {
                        parameters.add(new BasicNameValuePair("gam", gam));
                    }
                    String gse = CommonInfo.mGse;
                    if (gse != null) {
                        parameters.add(new BasicNameValuePair("gse", gse));
                    }
                }
                body += GlobalUtils.encodeUrl(parameters);
                // mOther is appended as is after "&", not encoded.
                if (!TextUtils.isEmpty(eventInfo.mOther)) {
                    body += "&" + eventInfo.mOther;
                }
                // Separators go only between records, never after the last one.
                if (i < size - 1) {
                    body += RECORD_SPLIT;
                }
            }

            YmsdkLog.d("Report event before compress : %s", body);
            content = body;
            param = compressInfo(content);
            // An empty result means compression or encoding failed. Returning here still runs the
            // finally block, which logs a DEBUG record.
            if (TextUtils.isEmpty(param)) {
                return false;
            }

            int httpStatusCode = GlobalUtils.httpPostRequest(
                    "http://stats.example/data.do",
                    param,
                    Const.REPORT_TIMEOUT);

            // Any status other than 200 keeps every row, so the whole batch is retried on a later
            // call.
            if (httpStatusCode == 200) {
                result = true;
                for (EventTable.EventInfo eventInfo : eventInfos) {
                    // 删除，释放db空间
                    EventTable.delete(mContext, eventInfo.mId);
                    deletedCount++;
                }
                YmsdkLog.d("Batch event report success, compressed: %s", param);
            } else {
                YmsdkLog.d("Batch event report  failed. size: %d", size);
            }
        } finally {
            // The finally block runs on every exit, including the early return and exceptions. The
            // status is SUCCESS only when result was set after a 200.
            if (EventPersistManager.debugMode) {
                ExtraInfo count = new ExtraInfo("Count", String.valueOf(deletedCount));
                ExtraInfo beforeCompress = new ExtraInfo("BeforeCompress", content == null ? "no content" : content);
                ExtraInfo afterCompress = new ExtraInfo("AfterCompress", param == null ? "no content" : param);
                EventPersistManager.persistEvent(
                        "report-debug",
                        "batch compressed report",
                        result ? EventPersistManager.Status.SUCCESS : EventPersistManager.Status.DEBUG,
                        YYReportAgent.getDefaultStrategy(), count, beforeCompress, afterCompress);
            }
        }
        return result;
    }

    /**
     * Public so other code can build the same parameter: gzip of the UTF-8 bytes, then Base64,
     * then the header, then URL encoding. Returns "" if gzip fails, and also if URL encoding
     * throws.
     */
    public static String compressInfo(String content) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gos = null;
        try {
            gos = new GZIPOutputStream(baos);
            gos.write(content.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            // Closing finishes the gzip stream, which must happen before baos.toByteArray is read.
            if (gos != null) {
                try {
                    gos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return "";
                }
            }
        }
        // Base64.DEFAULT wraps lines, and the URL encoding step below escapes those line breaks.
        String data = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT); // 将数据用Base64编码下
        data = PARAM_HEADER + data;

        String result = "";
        try {
            // The header is encoded too, so "__yafm=gzip&param=" is sent as
            // "__yafm%3Dgzip%26param%3D".
            result = URLEncoder.encode(data, "UTF-8"); // 将数据URLEncode下
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } finally {
            if (baos != null)
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return result;
    }

}
