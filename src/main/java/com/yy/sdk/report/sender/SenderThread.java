/*
 * A background thread that loops forever. Each round it sends batches of stored events while the
 * device is connected, then sleeps for an interval derived from HeartBeatEvent.reportFrequency. A
 * batch starts with the cached SessionManager entity, followed by one URL-encoded record per
 * event, with char 1 between parts. The batch is gzip-compressed, Base64-encoded, prefixed with
 * PARAM_HEADER, URL-encoded and POSTed. Rows leave EventTable only after an HTTP 200.
 * SessionManager.createSession must run first, or the body begins with the text "null".
 */
package com.yy.sdk.report.sender;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.yy.sdk.report.database.CommonInfo;
import com.yy.sdk.report.database.EventTable;
import com.yy.sdk.report.service.event.HeartBeatEvent;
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

public class SenderThread extends Thread {
    private Context mContext;

    public SenderThread(Context context) {
        mContext = context;
    }

    /**
     * Char value 1 separates the session entity from the first record and each record from the
     * next.
     */
    private static final char RECORD_SPLIT = 1;

    private static final String TAG = "YYReport_SenderThread";

    /**
     * Prepended to the Base64 payload before the whole string is URL-encoded, so the header's '='
     * and '&' end up percent-escaped too.
     */
    private static final String PARAM_HEADER = "__yafm=gzip&param=";

    @Override
    public void run() {
        // Thread.run does nothing here, because no Runnable was passed to the constructor.
        super.run();
        while (true) {
            reportEvent();
            // The sleep length is reportFrequency multiplied by the minute unit constant, so
            // raising reportFrequency lengthens the gap between rounds.
            long wait = HeartBeatEvent.reportFrequency * HeartBeatEvent.UNIT_OF_TIME_MINUTE;
            GlobalUtils.sleepToWait(wait);
        }
    }

    private void reportEvent() {
        // 发送批量
        int limit = Const.MAX_REPORTCOUNT;
        // The loop keeps sending while connected, pausing between batches. It stops after a failed
        // send, or once fewer than half a batch remains. With a limit of 50, 24 rows left ends the
        // loop and 25 sends another batch; the leftover rows wait for the next round.
        while (GlobalUtils.isConnect(mContext)) {
            ArrayList<EventTable.EventInfo> infos = EventTable.queryCount(mContext, limit);
            boolean isSuccess = doReport(infos);
            GlobalUtils.sleepToWait(10000);
            ArrayList<EventTable.EventInfo> infosLeft = EventTable.queryCount(mContext, limit);
            if (infosLeft == null || infosLeft.size() < limit / 2 || !isSuccess) {
                break;
            }
        }

    }

    private boolean doReport(ArrayList<EventTable.EventInfo> eventInfos) {
        // An empty or null batch counts as failure, which also ends the loop in reportEvent.
        if (eventInfos == null || eventInfos.size() == 0) {
            return false;
        }
        int size = eventInfos.size();

        String body = SessionManager.getSessionEntity() + RECORD_SPLIT;
        for (int i = 0; i < size; i++) {

            EventTable.EventInfo eventInfo = eventInfos.get(i);
            List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
            parameters.add(new BasicNameValuePair("act", "/event"));
            parameters.add(new BasicNameValuePair("eid", eventInfo.mEventId));
            parameters.add(new BasicNameValuePair("session_id", eventInfo.mSessionId));
            parameters.add(new BasicNameValuePair("dty", eventInfo.mDty));
            parameters.add(new BasicNameValuePair("ati", eventInfo.mAti));
            parameters.add(new BasicNameValuePair("pro", CommonInfo.product));
            // gam and gse are sent only for "gas" events, and each only when it is non-null.
            if (eventInfo.mDty.equals("gas")) {
                if (CommonInfo.mGam != null) {
                    parameters.add(new BasicNameValuePair("gam", CommonInfo.mGam));
                }
                if (CommonInfo.mGse != null) {
                    parameters.add(new BasicNameValuePair("gse", CommonInfo.mGse));
                }
            }
            body += GlobalUtils.encodeUrl(parameters);
            // mOther is appended as is after "&", without passing through encodeUrl.
            if (!TextUtils.isEmpty(eventInfo.mOther)) {
                body += "&" + eventInfo.mOther;
            }
            // Separators go only between records, so 3 events give session, SEP, r1, SEP, r2, SEP,
            // r3, with nothing after r3.
            if (i < size - 1) {
                body += RECORD_SPLIT;
            }
        }
        Log.i(TAG, "Report evetn content: " + body);
        String param = compressInfo(body);
        // An empty result means compression or encoding failed; nothing is posted and the rows
        // stay for a later try.
        if (TextUtils.isEmpty(param)) {
            return false;
        }

        int httpStatusCode = GlobalUtils.httpPostRequest("http://stats.example/data.do",
                param,
                Const.REPORT_TIMEOUT);
        // Any status other than 200 leaves every row in the table, so the same batch is sent again
        // later.
        if (httpStatusCode == 200) {
            // 删除，释放db空间
            for (EventTable.EventInfo eventInfo : eventInfos) {
                EventTable.delete(mContext, eventInfo.mId);
            }
            return true;
        }
        return false;
    }

    /**
     * Turns the body into the POST parameter: gzip of its UTF-8 bytes, then Base64 (DEFAULT mode
     * inserts line breaks), then the header, then URL encoding. Returns "" when compression fails.
     */
    private String compressInfo(String content) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gos = null;
        try {
            gos = new GZIPOutputStream(baos);
            gos.write(content.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (gos != null) {
                try {
                    // Closing writes the gzip trailer, which must happen before baos.toByteArray
                    // is read, or the data would be cut short.
                    gos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return "";
                }
            }
        }
        String data = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT); // 将数据用Base64编码下
        data = PARAM_HEADER + data;

        String result = "";
        try {
            result = URLEncoder.encode(data, "UTF-8"); // 将数据URLEncode下
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
