/*
 * Holds the shared constants of the report SDK: the short parameter keys used when building report
 * data, the reserved event ids, the data-type codes in string and int form, the network-type
 * labels, and the report limits, endpoint and timing values. Nearly everything is a static final
 * constant; SELF_VERSION and SESSION_REPORT_INTERVAL are plain statics, so code can reassign them
 * at runtime.
 */
package com.yy.sdk.report.utils;

public class Const {
    /**
     * Not final, so it can be changed at runtime; GlobalUtils.getCurrentInfo reads it for its "SDK
     * Version" line.
     */
    public static String SELF_VERSION = "1.1.18";

    // building params
    public static final String ACTION = "act";
    public static final String DATA_TYPE = "dty";
    public static final String EVENTID = "eid";
    public static final String SESSIONID = "session_id";
    public static final String PASS_PORT = "pas";
    public static final String YYUID = "yyuid";
    public static final String ATI = "ati";
    public static final String MID = "mid";
    public static final String RESOLUTION = "sre";
    public static final String OS = "os";
    public static final String MACHINE = "machine";
    public static final String PRODUCT = "pro";
    public static final String CHANNEL = "cha";
    public static final String RSO = "rso";
    public static final String RSO_DESC = "rso_desc";
    public static final String IVE = "ive";
    public static final String DUR = "dur";
    public static final String COUNTRY = "country";
    public static final String GAM = "gam";
    public static final String GSE = "gse";

    public static final String SESSION_TYPE = "session_type";
    public static final String CONTENT = "content";
    public static final String SDK_VER = "sdk_ver";
    public static final String EID_DESC = "eid_desc";
    public static final String REPORT_STRATEGY = "strategy";

    // eventid reserved for special use
    public static final String EVENTID_STARTUP = "startup";
    public static final String EVENTID_ENDUP = "endup";
    public static final String EVENTID_HEARTBEAT = "heartbeat";
    public static final String EVENTID_ERROR = "error";
    public static final String SESSION_DATA = "/session_data";
    public static final String ERROR_CODE = "errorCode";
    public static final String ERROR_CONTENT = "errorContent";

    public static final String LOGIN_FAILD = "login_faild_udb";
    public static final String LOGIN_SUCCESS = "login_success";

    // Data_type
    public static final String DATA_TYPE_PAS = "pas";
    public static final String DATA_TYPE_GAS = "gas";
    /**
     * Integer codes that sit beside the string forms DATA_TYPE_PAS and DATA_TYPE_GAS above.
     */
    public static final int TYPE_PAS = 1;
    public static final int TYPE_GAS = 2;

    public static final String NET_TYPE = "net_type";
    public static final String NET_WIFI = "wifi";
    public static final String NET_MOBILE = "mobile";

    // report config
    public static final int REPORT_EVENT_COUNT = 200;
    public static final int REPORT_ERROR_COUNT = 50;
    public static final int MAX_REPORTCOUNT = 20;
    public static final int MIN_REPORTCOUNT = 10;
    public static final String REPORT_URL = "http://stat.report.example/data.do";
    /**
     * 30 * 1000 = 30,000, which is thirty seconds when read as milliseconds, the unit
     * GlobalUtils.httpPostRequest hands to setConnectionTimeout.
     */
    public static final int REPORT_TIMEOUT = 30 * 1000;
    /**
     * 4 * 60 * 60 * 1000 = 14,400,000, four hours in milliseconds; it is not final, so it can be
     * retuned at runtime.
     */
    public static int SESSION_REPORT_INTERVAL = 4 * 60 * 60 * 1000;

    /**
     * GlobalUtils.getCurrentInfo uses this as its line separator, and a doubled LF leaves a blank
     * line between sections.
     */
    public static final String LF = "\n";
}
