/*
 * Builds and caches the session header that senders put at the start of every batch. createSession
 * clears a shared static parameter list and refills it from CommonInfo values, the current network
 * type and the current local time. It then URL-encodes the list once into sessionEntity, which
 * getSessionEntity returns. Before the first createSession call, getSessionEntity returns null.
 */
package com.yy.sdk.report.sender;

import android.content.Context;
import android.text.TextUtils;

import com.duowan.system.network.MobileData;
import com.duowan.system.network.Wifi;
import com.yy.sdk.report.database.CommonInfo;
import com.yy.sdk.report.utils.Const;
import com.yy.sdk.report.utils.GlobalUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class SessionManager {
    /**
     * One list is reused for every session. getNamedValueParams returns this same object, so a
     * holder sees it change when createSession runs again.
     */
    private static final List<BasicNameValuePair> namedValueParams = new ArrayList<BasicNameValuePair>();
    private static String sessionEntity;

    /**
     * 创建session
     */
    public static void createSession(Context context) {
        // Clearing first stops repeated calls from piling up duplicate parameters.
        namedValueParams.clear();
        namedValueParams.add(new BasicNameValuePair("act", "/session_data"));

        namedValueParams.add(new BasicNameValuePair("session_id", CommonInfo.sessionId));
        namedValueParams.add(new BasicNameValuePair("mid", CommonInfo.mid));
        namedValueParams.add(new BasicNameValuePair("ive", CommonInfo.iver));
        namedValueParams.add(new BasicNameValuePair("machine", CommonInfo.machine));
        namedValueParams.add(new BasicNameValuePair("sre", CommonInfo.resolution));

        // Mobile is checked before Wi-Fi, so "mobile" wins when both report connected. With
        // neither connected, net_type is still sent, as an empty string.
        String nt = getNetType(context);
        namedValueParams.add(new BasicNameValuePair("net_type", nt));
        namedValueParams.add(new BasicNameValuePair("os", CommonInfo.os));

        String pas = CommonInfo.mPas;
        if (pas != null) {
            namedValueParams.add(new BasicNameValuePair("pas", pas));
        }

        String yyuid = CommonInfo.mYYUid;
        if (yyuid != null) {
            namedValueParams.add(new BasicNameValuePair("yyuid", yyuid));
        }

        namedValueParams.add(new BasicNameValuePair("pro", CommonInfo.product));

        // Fourteen digits, from year down to second, in the device's default time zone; it is
        // taken fresh on each createSession call.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        String ati = df.format(new Date());
        namedValueParams.add(new BasicNameValuePair("ati", ati));
        String cha = CommonInfo.channel;
        if (cha != null) {
            namedValueParams.add(new BasicNameValuePair("cha", cha));
        }
        String rso = CommonInfo.mRso;
        // rso and rso_desc are skipped when null or empty. pas, yyuid, cha and dty are skipped
        // only when null, so an empty string for those is still sent.
        if (!TextUtils.isEmpty(rso)) {
            namedValueParams.add(new BasicNameValuePair("rso", rso));
        }
        if (!TextUtils.isEmpty(CommonInfo.mRsoDesc)) {
            namedValueParams.add(new BasicNameValuePair("rso_desc", CommonInfo.mRsoDesc));
        }

        String type = CommonInfo.mDty;
        if (type != null) {
            namedValueParams.add(new BasicNameValuePair("dty", type));
        }
        // 如果是第三方就不需要去发后面的参数了，只发送sdk版本
        if ("pas".equals(type)) {
            namedValueParams.add(new BasicNameValuePair("sdk_ver", Const.SELF_VERSION));
        } else {
            namedValueParams.add(new BasicNameValuePair("session_type", CommonInfo.mSessionType));
            String gam = CommonInfo.mGam;
            if (gam != null) {
                namedValueParams.add(new BasicNameValuePair("gam", gam));
            }

            String gse = CommonInfo.mGse;
            if (gse != null) {
                namedValueParams.add(new BasicNameValuePair("gse", gse));
            }
        }
        // Encoded once here, so later changes to CommonInfo show up only after createSession runs
        // again.
        sessionEntity = GlobalUtils.encodeUrl(namedValueParams);
    }

    public static String getSessionEntity() {
        return sessionEntity;
    }

    public static List<BasicNameValuePair> getNamedValueParams() {
        return namedValueParams;
    }

    /**
     * Returns "mobile", "wifi" or "" for no connection.
     */
    private static String getNetType(Context mContext) {
        if (MobileData.isConnected(mContext)) {
            return "mobile";
        } else if (Wifi.isWifiConnected(mContext)) {
            return "wifi";
        }
        return "";
    }
}
