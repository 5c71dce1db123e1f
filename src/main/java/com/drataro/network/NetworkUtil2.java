/*
 * Sends one form-encoded HTTP POST to a set URL and reports the outcome as Handler messages whose
 * what codes are the public NETWORK_ constants. Callers fill url and params through the setters
 * and adjust the boolean flags. sendRunnable then appends the shared session from MainActivity,
 * attaches its cookie and runs the request. It maps the status, Content-Length and JSON body to a
 * message. A request that throws leaves response null, and the resulting NullPointerException is
 * reported as NETWORK_ERROR_NOTLINK.
 */
package com.drataro.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.drataro.activities.MainActivity;
import com.drataro.components.MyLog;
import com.drataro.result.Result;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class NetworkUtil2 {

	public static final int NETWORK_SUCCESS = 1;

	private final String NETWORKUTILERROR = "networkutil_error";
	private final String NETWORKUTILINFO = "networkutil_info";

	public static final int NETWORK_ERROR_NOTLINK = -1;
	public static final int NETWORK_ERROR_500 = -2;

	public static final int NETWORK_CONTENTEMPTY = -3;

	public static final int NETWORK_SESSIONFAILED = -4;

	public static final int NETWORK_FILEDOWNLOAD = 2;
	public static final int NETWORK_FILEUPLOAD = 3;

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that creates this
	 * object, so instances must be built on a thread with a Looper. Every result of sendRunnable
	 * is posted here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	private boolean addId = true;
	private boolean addCookie = true;
	private boolean getCookie = false;
	private boolean addSession = true;
	private boolean showToast = true;
	/**
	 * When true, a response whose Content-Length is below 1 ends the run after
	 * NETWORK_CONTENTEMPTY is sent. When false, the body is still read and reported.
	 */
	private boolean breakWhenEmpty = true;
	/**
	 * When true, a parsed body with code -5 is reported as NETWORK_SESSIONFAILED instead of
	 * NETWORK_SUCCESS.
	 */
	private boolean getNewSession = true;

	private Object tag;
	private String url;
	private List<NameValuePair> params;
	/**
	 * Holds the first received cookie as name=value; for reuse in a Cookie header, e.g. name a and
	 * value b give "a=b;".
	 */
	private String COOKIE;
	private int type;
	private Cookie cookie;

	private Gson gson = new Gson();
	public static final int NETWORK_RCV_SESSION = 4;

	private Context context;

	private Runnable sendRunnable = new Runnable() {

		@Override
		public void run() {
			// A null or empty url only logs an error, and no message is sent.
			if (url != null && !url.equals("")) {
				if (MainActivity.session != null && addSession) {
					// params must already be a mutable list, because the session is appended to it
					// in place. Running again with the same list appends a second session entry.
					params.add(new BasicNameValuePair("session",
							MainActivity.session));
					MyLog.i(NETWORKUTILINFO, "add session");
				}
				HttpResponse response = null;
				HttpPost httpPost = new HttpPost(url);// 接口地址
				HttpClient httpclient = new DefaultHttpClient();
				String s = null;
				try {
					if (addCookie)
						httpPost.addHeader("Cookie", MainActivity.cookie);// 将cookie数据放到http请求头中
					httpPost.setEntity(new UrlEncodedFormEntity(params));// 参数设置
					// If any exception below is caught, response stays null. Control then falls
					// into the next try, where reading the status throws the NullPointerException
					// handled as NETWORK_ERROR_NOTLINK.
					response = httpclient.execute(httpPost);
				} catch (UnsupportedEncodingException e) {
					MyLog.e(NETWORKUTILERROR, "UnsupportedEncodingException");
				} catch (ClientProtocolException e) {
					MyLog.e(NETWORKUTILERROR, "ClientProtocolException");
				} catch (IOException e) {
					MyLog.e(NETWORKUTILERROR, "IOException");
				}
				try {
					int code = response.getStatusLine().getStatusCode();
					MyLog.i(NETWORKUTILINFO, "response code=" + code);
					if (code == 200) {// 如果服务器对请求做出了应答
						try {
							MyLog.w(NETWORKUTILINFO, "type = " + type
									+ " content length = "
									+ response.getFirstHeader("Content-Length")
											.getValue());
							// For a header value of "0", content_length is 0, so
							// NETWORK_CONTENTEMPTY is sent with 0 in arg1 and arg2. A missing
							// header makes getFirstHeader return null; the inner catch logs it and
							// the body is read anyway.
							int content_length = Integer.valueOf(response
									.getFirstHeader("Content-Length")
									.getValue());
							if (content_length < 1) {
								handler.sendMessage(handler.obtainMessage(
										NETWORK_CONTENTEMPTY, content_length,
										content_length));
								if (breakWhenEmpty)
									return;
							}
						} catch (NullPointerException e) {
							MyLog.e(NETWORKUTILERROR,
									"NullPointerException when get Content-length");
						}
						s = EntityUtils.toString(response.getEntity()); // 将服务器返回数据转换为字符串
						MyLog.w(NETWORKUTILINFO, s);

						if (getCookie) {
							MyLog.i(NETWORKUTILINFO, "getcookie");
							// With an empty cookie store, get(0) throws IndexOutOfBoundsException.
							// The outer catch still delivers the body already read as
							// NETWORK_SUCCESS, and COOKIE is left unchanged.
							cookie = ((AbstractHttpClient) httpclient)
									.getCookieStore().getCookies().get(0);
							COOKIE = "" + cookie.getName() + "="
									+ cookie.getValue() + ";";
							MyLog.i(NETWORKUTILINFO, "cookie is gotten");
						}
						try {
							// The body is parsed only to check its code; the message carries the
							// raw string s, and malformed JSON is delivered the same way.
							Result res = gson.fromJson(s, Result.class);
							if (res.getCode() == -5 && getNewSession)
								handler.sendEmptyMessage(NETWORK_SESSIONFAILED);
							else
								handler.sendMessage(handler.obtainMessage(
										NETWORK_SUCCESS, s));

						} catch (JsonSyntaxException e) {
							MyLog.e(NETWORKUTILERROR, "JsonSyntaxException");
							handler.sendMessage(handler.obtainMessage(
									NETWORK_SUCCESS, s));
						}
					} else {
						MyLog.e(NETWORKUTILERROR,
								EntityUtils.toString(response.getEntity()));
						// Every status other than 200 ends here, with the status in both arg1 and
						// arg2; e.g. 404 gives what NETWORK_ERROR_500 with arg1 404.
						handler.sendMessage(handler.obtainMessage(
								NETWORK_ERROR_500, code, code));
					}
				} catch (ParseException e) {
					// ParseException here and IOException below are only logged, so no message
					// reaches the handler for them.
					MyLog.e(NETWORKUTILERROR, "ParseException");
				} catch (IndexOutOfBoundsException e) {
					MyLog.e(NETWORKUTILERROR, "IndexOutOfBoundsException");
					handler.sendMessage(handler.obtainMessage(NETWORK_SUCCESS,
							s));
				} catch (NullPointerException e) {
					// 没有得到响应时视为未连接
					MyLog.e(NETWORKUTILERROR, "NullPointerException");
					handler.sendMessage(handler.obtainMessage(NETWORK_ERROR_NOTLINK));
				} catch (IOException e) {
					MyLog.e(NETWORKUTILERROR, "IOException");
				}
			} else {
				MyLog.e(NETWORKUTILERROR, "url is null");
			}
		}
	};
	private NetworkResultListener networkResultListener;
	private FileDownloadListener fileDownloadListener;

	public interface NetworkResultListener {
		public void onNetworkResult(int type, Object res, NetworkUtil2 us);
	}

	public interface FileDownloadListener {
		public void onFileDownload(int result, byte[] res, NetworkUtil2 us);
	}

	public NetworkUtil2() {
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<NameValuePair> getParams() {
		return params;
	}

	public void setParams(List<NameValuePair> params) {
		this.params = params;
	}

	public String getCOOKIE() {
		return COOKIE;
	}

	public void setCOOKIE(String cookie) {
		COOKIE = cookie;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isAddId() {
		return addId;
	}

	public void setAddId(boolean addId) {
		this.addId = addId;
	}

	public boolean isAddCookie() {
		return addCookie;
	}

	public void setAddCookie(boolean addCookie) {
		this.addCookie = addCookie;
	}

	public boolean isGetCookie() {
		return getCookie;
	}

	public void setGetCookie(boolean getCookie) {
		this.getCookie = getCookie;
	}

	public boolean isAddSession() {
		return addSession;
	}

	public void setAddSession(boolean addSession) {
		this.addSession = addSession;
	}

	public boolean isBreakWhenEmpty() {
		return breakWhenEmpty;
	}

	public void setBreakWhenEmpty(boolean breakWhenEmpty) {
		this.breakWhenEmpty = breakWhenEmpty;
	}

	public boolean isGetNewSession() {
		return getNewSession;
	}

	public void setGetNewSession(boolean getNewSession) {
		this.getNewSession = getNewSession;
	}

}
