/*
 * Lets JavaScript in a WebView report events through YYReportAgent. The constructor enables
 * JavaScript and registers a JsMethod object under the name in JS_INTERFACE. Each bridge method
 * drops calls that have no usable eventId. When the extras argument is missing or a placeholder,
 * it reports the event without extras. Otherwise it parses a flat JSON object into an ExtraInfo
 * array, and it falls back to the plain call when parsing yields no entries.
 */
package com.yy.sdk.report.collector;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.yy.sdk.report.YYReportAgent;
import com.yy.sdk.report.entity.ExtraInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InfocJSAgent {
	/**
	 * Page scripts reach the bridge through this global name, for example
	 * duowanreport.onEventBegin("id").
	 */
	private static final String JS_INTERFACE = "duowanreport";

	private static final String UNDEFINED = "undefined";

	/**
	 * A two-character string made of two double quotes. isParamLegal treats it as an empty value.
	 */
	private static final String EMPTY = "\"\"";
	private Context mContext;

	public InfocJSAgent(Context ctx, WebView webView) {
		mContext = ctx;
		webView.getSettings().setJavaScriptEnabled(true);
		mJsMethod = new JsMethod();
		// On newer Android versions, only methods annotated with @JavascriptInterface are callable
		// from the page.
		webView.addJavascriptInterface(mJsMethod, JS_INTERFACE);
	}

	class JsMethod {
		@JavascriptInterface
		public void onEvent(String eventId, String eveDesc, String mapString) {
			if (!isParamLegal(eventId)) {
				return;
			}

			if (!isParamLegal(mapString)) {
				YYReportAgent.onEvent(mContext, eventId, eveDesc);
				return;
			}

			// Malformed JSON yields an empty map, so the else branch reports the event without
			// extras.
			HashMap<String, String> map = convertJsonStringToHashMap(mapString);
			if (map.size() > 0) {
				ExtraInfo[] extras = new ExtraInfo[map.size()];
				int i = 0;
				// Extras follow HashMap iteration order, not the key order in the JSON text.
				for (Map.Entry<String, String> en : map.entrySet()) {
					extras[i++] = new ExtraInfo(en.getKey(), en.getValue());
				}
				YYReportAgent.onEvent(mContext, eventId, eveDesc, extras);
			} else {
				YYReportAgent.onEvent(mContext, eventId, eveDesc);
			}
		}

		@JavascriptInterface
		public void onEventBegin(String eventId) {
			if (!isParamLegal(eventId)) {
				return;
			}
			YYReportAgent.onEventBegin(mContext, eventId);
		}

		@JavascriptInterface
		public void onEventEnd(String eventId, String eveDesc, String jsonString) {
			if (!isParamLegal(eventId)) {
				return;
			}

			if (!isParamLegal(jsonString)) {
				YYReportAgent.onEventEnd(mContext, eventId, eveDesc);
				return;
			}

			HashMap<String, String> map = convertJsonStringToHashMap(jsonString);
			if (map.size() > 0) {
				ExtraInfo[] extras = new ExtraInfo[map.size()];
				int i = 0;
				for (Map.Entry<String, String> en : map.entrySet()) {
					extras[i++] = new ExtraInfo(en.getKey(), en.getValue());
				}
				YYReportAgent.onEventEnd(mContext, eventId, eveDesc, extras);
			} else {
				YYReportAgent.onEventEnd(mContext, eventId, eveDesc);
			}
		}

		/**
		 * Rejects null, "", the quoted empty string, and the literal "undefined". The last two are
		 * strings the page may send for missing arguments.
		 */
		private boolean isParamLegal(String val) {
			if (TextUtils.isEmpty(val)) {
				return false;
			}

			if (EMPTY.equals(val)) {
				return false;
			}

			if (UNDEFINED.equals(val)) {
				return false;
			}

			return true;
		}

		private HashMap<String, String> convertJsonStringToHashMap(String jsonString) {
			HashMap<String, String> retMap = new HashMap<String, String>();
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				Iterator<String> iterator = jsonObject.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					// getString coerces non-string values, so {"n":1} maps "n" to "1", and a
					// nested object becomes its JSON text.
					retMap.put(key, jsonObject.getString(key));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return retMap;
		}

		private String convertStringToLong(String valString) {
			long retCode = -1;
			try {
				retCode = Long.valueOf(valString);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return String.valueOf(retCode);
		}
	}

	/**
	 * Holds the instance registered with the WebView in the constructor.
	 */
	private JsMethod mJsMethod;
}
