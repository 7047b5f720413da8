/*
 * Sends one prepared body to the report endpoint by HTTP POST and tells the attached listener
 * whether it succeeded. The caller sets the body with a setContent overload, then report checks
 * the network and posts, retrying through report after each non-200 result until the count passes
 * MAX_RETRY.
 */
package com.yy.sdk.report.service.event;

import android.content.Context;

import com.yy.sdk.common.NetworkTools;
import com.yy.sdk.common.YmsdkLog;
import com.yy.sdk.report.service.EventReportManager;

import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 
 * description: report data in time
 */
public class NetworkReportEvent extends ReportEvent {
	private HttpEntity mHttpEntity;
	private String url = "http://report.example/data.do";
	private Context mContext;
	/**
	 * With count starting at 0, failures raise it to 1, 2 and 3 and retry; the fourth failure
	 * makes it 4, above 3, so one body gets at most four POST attempts.
	 */
	private final int MAX_RETRY = 3;
	private int count;

	public NetworkReportEvent(Context context) {
		mContext = context;
	}

	@Override
	public void report() {
		if (!NetworkTools.isNetworkEnable(mContext)) {
			if (mReportListener != null)
				mReportListener.onReportFailed();
			YmsdkLog.d("network not connected, immediate report failed. ");
			return;
		}
		request();
	}

	private void request() {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 15 * 1000);

		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(mHttpEntity);
		HttpResponse response = null;
		// Stays 0 when execute throws, so a connection error counts as a failed attempt just like
		// a non-200 status.
		int resultCode = 0;
		try {
			response = httpClient.execute(httpPost);
			resultCode = response.getStatusLine().getStatusCode();
		} catch (Exception e) {
			e.printStackTrace();
			YmsdkLog.e(e, "report failed IOException");
		}
		if (resultCode == HttpStatus.SC_OK) {
			if (mReportListener != null)
				mReportListener.onReportSuccess();
		} else {
			count++;
			if (count > MAX_RETRY) {
				if (mReportListener != null)
					mReportListener.onReportFailed();
				YmsdkLog.d(
						"report immeditely failed,retry end. retry times: %d",
						count);
			} else {
				YmsdkLog.d("report immeditely failed,retry times: %d. ", count);
				// Going back through report rechecks the network, so a retry after the connection
				// drops ends in onReportFailed without another count.
				report();
			}
		}
	}

	public void buildRequest() {
		// Resets the attempt counter so the same event can be sent again with a full set of
		// retries.
		count = 0;
	}

	public void setContent(List<BasicNameValuePair> content) {
		try {
			mHttpEntity = new UrlEncodedFormEntity(content, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void setContent(String content) {
		try {
			// A string body is compressed before it is wrapped, while a list body is sent as a
			// UTF-8 form entity without compression; on an encoding exception mHttpEntity keeps
			// its previous value.
			content = EventReportManager.compressInfo(content);
			YmsdkLog.d("immediately report compressed content:%s", content);
			mHttpEntity = new StringEntity(content, "utf-8");
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
		}
	}

}
