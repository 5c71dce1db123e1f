/*
 * Runs form-encoded HTTP POST requests, multipart uploads and byte downloads on background
 * threads, and reports each outcome through a Handler to a NetworkResultListener or
 * FileDownloadListener. A request type, set in a constructor or with setType, picks the URL in
 * setUrlByType. Callers add parameters and then call a sendMessage overload, which starts
 * sendRunnable. sendRunnable attaches the session and cookie kept in MainActivity's static fields,
 * posts the form, and turns the response into a Handler message. A server code of -5 makes the
 * Handler renew the session with req_Session_Runnable, up to three times, which on success resends
 * the same url and params.
 */
package com.drataro.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.drataro.activities.MainActivity;
import com.drataro.components.MyLog;
import com.drataro.result.Result;
import com.drataro.service.PreferencesService;
import com.drataro.utils.MD5;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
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

@SuppressLint("HandlerLeak")
public class NetworkUtil {
	private final String NETWORKUTILERROR = "networkutil_error";
	private final String NETWORKUTILINFO = "networkutil_info";
	private Context context;
	private String url;
	private List<NameValuePair> params;
	/**
	 * These are Handler message codes. The error codes are also passed to NetworkResultListener as
	 * resultCode, while a successful request passes its request type instead of NETWORK_SUCCESS.
	 */
	public final static int NETWORK_ERROR_NOTLINK = -1;// 不能连接网络
	public final static int NETWORK_ERROR_500 = -2;// 服务器返回错误状态码
	public final static int NETWORK_CONTENTEMPTY = -3;
	public final static int NETWORK_SUCCESS = 1;// 网络请求成功
	public final static int NETWORK_FILEDOWNLOAD = 2;// 文件下载回调
	public final static int NETWORK_FILEUPLOAD = 3;// 文件上传回调
	public final static int NETWORK_RCV_SESSION = 4;// 收到session
	private NetworkResultListener networkResultListener;
	private FileDownloadListener fileDownloadListener;

	/**
	 * Request types: setUrlByType maps them to URLs, and sendRunnable uses them to decide whether
	 * to add the session and cookie.
	 */
	public final static int LOGIN = 0;// 登陆
	public final static int SIGNUP_STEP1 = 1;// 注册第一步
	public final static int SIGNUP_STEP2 = 2;// 注册第二步
	public final static int FORGETPASSWD = 3;// 忘记密码
	public final static int VERIFYACCOUNT = 4;
	public final static int MYHUANIAN_PUBLISHED = 6;
	public final static int MYPROFILE_READ = 7;
	public final static int MYPROFILE_WRITE = 8;
	public final static int MYPROFILE_AUDIOUPLOAD = 9;//上传录音文件
	public final static int MYPROFILE_AUDIODOWNLOAD = 10;//下载录音文件
	public final static int NEWS_READNEW = 11;
	public final static int NEWS_READOLD = 12;
	public final static int NEWS_WRITE = 13;
	public final static int NEWS_COMMENT = 14;
	public final static int NEWS_LIKE = 15;
	public final static int CHANGEPASSWD = 16; //修改密码
	public final static int REQUESTCHECKCODE = 17; //请求验证码
	public final static int VERIFYEMAIL = 18; //验证验证码
	public final static int REQUEST_COMMENT = 19; //请求评论
	public final static int REQUEST_SM = 20;
	public final static int REQUEST_MATCH = 21; //获取配对条件
	public final static int REQUEST_MATCH_RESULT = 22; //获取配对结果
	public final static int LIKE_TA = 23; //点赞
	public final static int PASS_TA = 24;
	public final static int MYHUANIAN_PARTAKE= 25;
	public final static int LOGOUT = 26;  //注销账号
	public final static int TAPROFILE_READ = 27; //访问TA
	public final static int TAPROFILE_AUDIOREAD = 28; //播放TA歌曲
	public final static int DOWNLOAD = 29;
	public final static int FEEDBACK = 30; //意见反馈
	public final static int NEWVISION = 31; //检查新版本
	public final static int REPORT = 32; //举报
	public final static int NEWSNOTIFY = 33; //获取通知
	public final static int COMNOTIFY = 34; //获取评论通知
	
	// gson
	private Gson gson;

	/**
	 * The one-argument constructor sets -1, which matches no case in setUrlByType, so url stays
	 * null and sendRunnable logs and returns until a URL is supplied.
	 */
	private int type;
	/**
	 * Holds a "name=value;" string built from the first cookie in the client's cookie store.
	 */
	private String COOKIE;

	/**
	 * For LOGIN the cookie is only fetched while this is null, so a reused instance keeps the
	 * cookie from its first login.
	 */
	private Cookie cookie;

	/**
	 * Counts session renewals; it is reset only on a fourth consecutive failure, never after a
	 * successful renewal.
	 */
	private int network_sessionfailed_counter = 0;
	
	/**
	 * An opaque caller value that nothing in this class reads.
	 */
	private Object tag;
	
	/**
	 * Turns off the toasts only; listener callbacks still fire.
	 */
	private boolean showToast = true;
	/**
	 * If true, a response with Content-Length below 1 stops after NETWORK_CONTENTEMPTY instead of
	 * going on to parse the body.
	 */
	private boolean breakWhenEmpty = false;

	public NetworkUtil(Context _context) {// 默认 构造函数
		this.context = _context;
		type = -1;
		setUrlByType();
		params = new ArrayList<NameValuePair>();
		gson = new Gson();
	}

	public NetworkUtil(Context _context, int type) {// 指定消息类型构造函数
		this.context = _context;
		this.type = type;
		setUrlByType();
		params = new ArrayList<NameValuePair>();
		gson = new Gson();
	}

	
	/**
	 * setUrlByType is not called here, so type only controls session and cookie handling and the
	 * code the listener receives.
	 */
	public NetworkUtil(Context _context, String url, int type) {// 显式指定url构造函数
		this.context = _context;
		this.url = url;
		this.type = type;
		params = new ArrayList<NameValuePair>();
		gson = new Gson();
	}
	/**
	 * The list is kept by reference, so sendRunnable appends its session pair to the caller's
	 * list.
	 */
	public NetworkUtil(Context _context, String url, List<NameValuePair> params, int type) {// 显式指定url and params构造函数
		this.context = _context;
		this.url = url;
		this.setParams(params);
		this.type = type;
		gson = new Gson();
	}
	private void requestNewSession(){
		new Thread(this.req_Session_Runnable).start();
	}
	/**
	 * Logs in again with the stored email, the MD5 of the stored password, MainActivity.id and the
	 * current cookie. Code 1 stores the new session globally, drops the old session pair from this
	 * instance's params, copies the new cookie into COOKIE and MainActivity.cookie, then posts
	 * NETWORK_RCV_SESSION so the Handler resends. Any other outcome posts NETWORK_ERROR_NOTLINK.
	 */
	private Runnable req_Session_Runnable = new Runnable() {
		
		@Override
		public void run() {
			PreferencesService preferencesService = new PreferencesService(context);
			
			String loginEmail = preferencesService.getLoginEmail();
			String loginPasswd = preferencesService.getLoginPasswd();
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("id", MainActivity.id+""));
			params.add(new BasicNameValuePair("email", loginEmail));
			params.add(new BasicNameValuePair("passwd", MD5.getMD5(loginPasswd)));

			MyLog.i("request new session", "id="+MainActivity.id);
			MyLog.i("request new session", "email="+MainActivity.email);
			MyLog.i("request new session", "passwd=***");

			String url = "http://app.example:8080/app11/newsess1";

			HttpPost httpPost = new HttpPost(url);

			HttpResponse httpResponse = null;
			HttpClient httpclient = new DefaultHttpClient();

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(params));
				httpPost.addHeader("Cookie", MainActivity.cookie);
				httpResponse = httpclient.execute(httpPost);
			} catch (UnsupportedEncodingException e) {
			} catch (ClientProtocolException e) {
			} catch (IOException e1) {
			}
			

			// If execute threw, httpResponse is still null; getStatusLine then throws
			// NullPointerException, which is caught and leads to NETWORK_ERROR_NOTLINK.
			try {
				int responsecode = httpResponse.getStatusLine().getStatusCode();
				MyLog.i("request new session", "sys " + responsecode);
				if (responsecode == 200) {
					String result = EntityUtils.toString(httpResponse.getEntity());
					MyLog.i("request new session", result);

					Result res = gson.fromJson(result, Result.class);
					if (res.getCode() == 1) {
						MainActivity.session = res.getInfo();
						// Only the first "session" pair is removed, and the loop breaks right away
						// so the shifted indexes are never read. The resend then appends the fresh
						// session.
						for (int i = 0; i < NetworkUtil.this.params.size(); i++) {
							NameValuePair np = NetworkUtil.this.params.get(i);
							if(np.getName().equals("session")){//替换原来的session
								NetworkUtil.this.params.remove(i);
								break;
							}
						}
						
						// An empty cookie store throws IndexOutOfBoundsException here, which ends
						// in NETWORK_ERROR_NOTLINK.
						cookie = ((AbstractHttpClient) httpclient).getCookieStore()
								.getCookies().get(0);
						setCOOKIE(cookie.getName() + "=" + cookie.getValue() + ";");
						MainActivity.cookie = getCOOKIE();
						handler.sendEmptyMessage(NETWORK_RCV_SESSION);
						return;
					}
				}
			} catch (ParseException e) {
			} catch (IndexOutOfBoundsException e){
			} catch (NullPointerException e){
			} catch (IOException e) {
			}
			// 续期失败：原请求无法重发，按未连接通知监听者
			handler.sendMessage(handler.obtainMessage(NETWORK_ERROR_NOTLINK));
		}
	};
	private Runnable sendRunnable = new Runnable() {
		@Override
		public void run() {

			// Returns without posting any message, so the listener is never called.
			if (url == null || url.equals("")) {
				MyLog.e(NETWORKUTILERROR, "url is null");
				return;
			}
			String result = null;
			// LOGIN, both signup steps and FORGETPASSWD go without the session. This appends to
			// the shared params list on every run.
			if(MainActivity.session != null 
					&& type != LOGIN 
					&& type != SIGNUP_STEP1 
					&& type != SIGNUP_STEP2 
					&& type != FORGETPASSWD){
				params.add(new BasicNameValuePair("session", MainActivity.session));// AddSession
				MyLog.i(NETWORKUTILINFO, "add session");
			}
			
			for(int i=0;i < params.size();i++){
				MyLog.w(NETWORKUTILINFO, "params "+ params.get(i).getName());
			}
			MyLog.i(NETWORKUTILINFO, "start post");

			HttpPost httpPost = new HttpPost(url);

			HttpResponse httpResponse = null;
			HttpClient httpclient = new DefaultHttpClient();

			try {
				// The cookie is left out only for LOGIN and the signup steps, so FORGETPASSWD
				// sends the cookie but no session.
				if (type != LOGIN
						&& type != SIGNUP_STEP1
						&& type != SIGNUP_STEP2) {
					httpPost.addHeader("Cookie", MainActivity.cookie);
				}
				httpPost.setEntity(new UrlEncodedFormEntity(params));
				httpResponse = httpclient.execute(httpPost);
			} catch (UnsupportedEncodingException e3) {

			} catch (ClientProtocolException e3) {

			} catch (IOException e3) {

			}
			
			try {
				int responsecode = httpResponse.getStatusLine().getStatusCode();
				MyLog.i(NETWORKUTILINFO, "response code="+responsecode);
				if (responsecode == 200) {
					try{
						MyLog.w(NETWORKUTILINFO, "type = " + type + " content length = " +httpResponse.getFirstHeader("Content-Length").getValue());
						// A missing header makes getFirstHeader return null, and the inner catch
						// goes on to read the body. Example: Content-Length 0 posts
						// NETWORK_CONTENTEMPTY with arg1 0. With breakWhenEmpty false the empty
						// body then parses to a null Result, res.getCode() throws
						// NullPointerException, and the listener also receives
						// NETWORK_ERROR_NOTLINK.
						int content_length = Integer.valueOf(httpResponse.getFirstHeader("Content-Length").getValue());
						//NullPointerException
						if(content_length < 1){
							handler.sendMessage(handler.obtainMessage(NETWORK_CONTENTEMPTY, content_length, content_length));
							if(breakWhenEmpty){
								return;
							}
						}
					}catch(NullPointerException ne){}

					result = EntityUtils.toString(httpResponse.getEntity());
					MyLog.w(NETWORKUTILINFO, result);

					// The session cookie is captured from the login response so later requests can
					// send it.
					if (type == LOGIN) {
						if (cookie == null
								|| cookie.equals("")) {
							MyLog.i(NETWORKUTILINFO,"getcookie");
							cookie = ((AbstractHttpClient) httpclient)
									.getCookieStore().getCookies().get(0);
							setCOOKIE(cookie.getName() + "=" + cookie.getValue() + ";");
							MyLog.i(NETWORKUTILINFO,"cookie is gotten");
						}
					}
					
					try {
						Result res = gson.fromJson(result, Result.class);
						// -5 means the session has expired and triggers renewal. For LOGOUT it is
						// reported as success instead, so logout still completes.
						if (res.getCode() == -5) {
							if(type != LOGOUT)
							{
								handler.sendEmptyMessage(NETWORK_SESSIONFAILED);
								return;
							}
						}
						handler.sendMessage(handler
								.obtainMessage(NETWORK_SUCCESS, result));
						return;

					} catch (JsonSyntaxException e) {
						// 非JSON响应同样按成功返回
						handler.sendMessage(handler.obtainMessage(
								NETWORK_SUCCESS, result));
						return;
					}

				} else {
					MyLog.e(NETWORKUTILERROR, EntityUtils.toString(httpResponse.getEntity()));
					handler.sendMessage(handler.obtainMessage(NETWORK_ERROR_500, responsecode, responsecode));
					return;
				}
			} catch (ParseException e) {
				return;
			} catch (IndexOutOfBoundsException e) {
				handler.sendMessage(handler.obtainMessage(NETWORK_SUCCESS, result));
				return;
			} catch (NullPointerException e) {
			} catch (IOException e) {
				return;
			}
			handler.sendMessage(handler.obtainMessage(NETWORK_ERROR_NOTLINK));// 服务器无响应
		}
	};
	/**
	 * Handled inside the Handler and never forwarded to a listener.
	 */
	public static final int NETWORK_SESSIONFAILED = -4;

	/**
	 * Bound to the Looper of the thread that constructs this object, so toasts and all listener
	 * callbacks run on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NETWORK_ERROR_NOTLINK:
				// For the audio-download type with a download listener, a failure is reported as
				// onFileDownload(NETWORK_FILEDOWNLOAD, null), not through the result listener.
				if(type == MYPROFILE_AUDIODOWNLOAD && fileDownloadListener != null){
					fileDownloadListener.onFileDownload(NETWORK_FILEDOWNLOAD, null);
				}else{
					if(showToast){
						Toast.makeText(context, "请检查网络连接", Toast.LENGTH_SHORT).show();
					}
					if(networkResultListener != null){
						networkResultListener.onNetworkResult(NETWORK_ERROR_NOTLINK, null);
					}
				}
				break;
			case NETWORK_ERROR_500:
				MyLog.e(NETWORKUTILERROR, "responce status code=" + msg.arg1);
				if(showToast){
					Toast.makeText(context, "网路错误", Toast.LENGTH_SHORT).show();
				}
				if(networkResultListener != null){
					networkResultListener.onNetworkResult(NETWORK_ERROR_500, null);
				}
				break;
			case NETWORK_CONTENTEMPTY:
				if(networkResultListener != null){
					networkResultListener.onNetworkResult(NETWORK_CONTENTEMPTY, null);
				}
				break;
			case NETWORK_SUCCESS:
				if(networkResultListener != null){
					// Passes the request type with the raw body. Example: a NEWS_LIKE request
					// yields onNetworkResult(15, body).
					networkResultListener.onNetworkResult(type, (String) msg.obj);
				}
				break;

			case NETWORK_FILEDOWNLOAD:
				if(fileDownloadListener != null){
					fileDownloadListener.onFileDownload(NETWORK_SUCCESS, (byte[]) msg.obj);
				}
				break;
			// A failed upload only shows a toast; no listener is called.
			case NETWORK_FILEUPLOAD:
				if(showToast){
					Toast.makeText(context, "上传失败，HTTP响应错误", Toast.LENGTH_SHORT).show();
				}
				break;
			case NETWORK_RCV_SESSION:
				// Resends using the current url and params fields, which renewal has just updated.
				NetworkUtil.this.sendMessage();
				break;
			case NETWORK_SESSIONFAILED:
				// Counter values 0, 1 and 2 each start a renewal. A fourth -5 in a row resets the
				// counter to 0 and stops silently.
				if(network_sessionfailed_counter < 3){
					
					requestNewSession();
					network_sessionfailed_counter++;
					
				}else{
					network_sessionfailed_counter = 0;
					
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * A type with no case (-1, 5, DOWNLOAD) leaves url unchanged.
	 */
	private void setUrlByType( ) {
		switch (type) {
// INFO
		case MYPROFILE_READ:
		case MYPROFILE_WRITE:
			url = DrataRoUrls.MYPROFILEURL; break;
		case MYPROFILE_AUDIOUPLOAD:
			url = DrataRoUrls.UPLOADVOCIEFILE; break;
		case MYPROFILE_AUDIODOWNLOAD:
			url = DrataRoUrls.DOWNLOADVOICEFILE; break;
		case TAPROFILE_READ:
			url = DrataRoUrls.TAPROFILEURL; break;
		case TAPROFILE_AUDIOREAD:
			url = DrataRoUrls.DOWNLOADVOICEFILE; break;
		case MYHUANIAN_PUBLISHED:
		case MYHUANIAN_PARTAKE:
			url = DrataRoUrls.MYNEWS; break;
// SOCIAL
		case REQUEST_SM:
			url = DrataRoUrls.REQUESTSM; break;
		case REQUEST_MATCH:
		case REQUEST_MATCH_RESULT:
		case LIKE_TA:
		case PASS_TA: 
			url = DrataRoUrls.REQUESTMATCH; break;
		case NEWS_READNEW:
		case NEWS_READOLD: 
			url = DrataRoUrls.PUBLICMESSAGEURL; break;
		case NEWS_COMMENT:
			url = DrataRoUrls.PUBLICMESSAGEURL; break;
		case NEWS_WRITE: 
		case NEWS_LIKE:
			url = DrataRoUrls.PUBLICMESSAGEURL; break;
// ACCOUNT
		case LOGOUT:
			url = DrataRoUrls.LOGOUT; break;
		case LOGIN:
			url = DrataRoUrls.LOGINURL; break;
		case SIGNUP_STEP1: 
			url = DrataRoUrls.REGISTEURL; break;
		case SIGNUP_STEP2: 
			url = DrataRoUrls.REGISTEURL; break;
		case FORGETPASSWD:
			url = DrataRoUrls.FINDPASSWD; break;
		case VERIFYACCOUNT:
			url = DrataRoUrls.VERIFYACCOUNT; break;
		case CHANGEPASSWD:
			url = DrataRoUrls.CHANGEDPASSWD; break;
		case REQUESTCHECKCODE:
			url = DrataRoUrls.REQUESTCHECKCODE; break;
		case VERIFYEMAIL:
			url = DrataRoUrls.VERIFYEMAIL; break;
		case REQUEST_COMMENT:
			url = DrataRoUrls.REQUESTCOMMENT; break;
// MISC
		case DOWNLOAD:
			break;
		case FEEDBACK:
			url = DrataRoUrls.FEEDBACK; break;
		case NEWVISION:
			url = DrataRoUrls.NEWVERSION; break;
		case REPORT:
			url = DrataRoUrls.REPORT; break;
		case NEWSNOTIFY:
			url = DrataRoUrls.NEWSNOTIFY; break;
		case COMNOTIFY:
			url = DrataRoUrls.COMNOTIFY; break;
		}
	}

	public void addParamsItemEncoded(String _key, String _value) {
		// The single-argument URLEncoder.encode uses the platform default charset, and
		// UrlEncodedFormEntity encodes again on send. Example: a space becomes "+" here and "%2B"
		// on the wire.
		this.params.add(new BasicNameValuePair(_key, URLEncoder.encode(_value)));
	}
	
	public void addParamsItem(String _key, String _value) {
		this.params.add(new BasicNameValuePair(_key, _value));
	}

	/**
	 * Each overload stores its arguments in the fields first, because send ignores its own
	 * arguments and sendRunnable reads the fields.
	 */
	public void sendMessage() {
		send(url, params);
	}

	public void sendMessage(String _url) {
		this.url = _url;
		send(_url, params);
	}

	/**
	 * Adopts the caller's list by reference; sessions are later appended to it.
	 */
	public void sendMessage(List<NameValuePair> _params) {
		this.params = _params;
		send(url, _params);
	}

	public void sendMessage(List<NameValuePair> _params, String _url) {
		this.params = _params;
		this.url = _url;
		send(_url, _params);
	}

	/**
	 * Posts a single multipart part named after the file, with the cookie but no session pair and
	 * a 5-second connect timeout. A 200 reaches the listener as success under the current type,
	 * another status only toasts, and any exception becomes NETWORK_ERROR_NOTLINK. The finally
	 * block always releases the connection.
	 */
	public void uploadFile(final File file) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (url == null || url.equals("")) {
					MyLog.e(NETWORKUTILERROR, "url is null");
					return;
				}
				PostMethod filePost = new PostMethod(url);
				try {
					// POST上传文件到服务器
					Part[] parts = { new FilePart(file.getName(), file) };
					filePost.addRequestHeader("Cookie", MainActivity.cookie);
					filePost.setRequestEntity(new MultipartRequestEntity(parts,
							filePost.getParams()));
					org.apache.commons.httpclient.HttpClient client = new org.apache.commons.httpclient.HttpClient();
					client.getHttpConnectionManager().getParams()
							.setConnectionTimeout(5000);
					int responsecode = client.executeMethod(filePost);
					if (responsecode == 200) {
						System.out.println("上传成功 "+filePost.getResponseBodyAsString());
						handler.sendMessage(handler.obtainMessage(NETWORK_SUCCESS,
								filePost.getResponseBodyAsString()));
					} else {
						System.out.println("上传失败 "+filePost.getResponseBodyAsString());
						handler.sendMessage(handler.obtainMessage(NETWORK_FILEUPLOAD));
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(NETWORK_ERROR_NOTLINK));
				} finally {
					filePost.releaseConnection();
				}
			}
		}).start();
	}

	/**
	 * Uses _url, not the url field, and sends only the cookie. A 200 delivers the bytes through
	 * NETWORK_FILEDOWNLOAD; another status posts nothing. A failed execute leaves httpResponse
	 * null, and the resulting NullPointerException posts NETWORK_ERROR_NOTLINK.
	 */
	public void downLoadFile(final String _url) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (_url == null || _url.equals("")) {
					MyLog.e(NETWORKUTILERROR, "url is null");
					return;
				}
				HttpPost httpPost = new HttpPost(_url);
				httpPost.addHeader("Cookie", MainActivity.cookie);
				HttpResponse httpResponse = null;

				try {
					httpResponse = new DefaultHttpClient().execute(httpPost);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e3) {
					e3.printStackTrace();
				}

				try {
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						byte[] data;
						data = EntityUtils.toByteArray(httpResponse
								.getEntity());
						handler.sendMessage(handler.obtainMessage(
								NETWORK_FILEDOWNLOAD, data));
					}
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (NullPointerException e1) {
					handler.sendMessage(handler.obtainMessage(NETWORK_ERROR_NOTLINK));// 服务器无响应
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * Both arguments are unused. Each call starts a new thread running the shared sendRunnable, so
	 * concurrent sends share one url and params list.
	 */
	private void send(final String _url, final List<NameValuePair> _params) {
		new Thread(sendRunnable).start();
	}


	// 用Gson解析 T：实体类类名，s: 返回结果
	public static <T> T parseByGson(String s, Class<T> t) {
		Gson gson = new Gson();
		return gson.fromJson(s, t);
	}

	/*
	 * getters & setter
	 */
	public List<NameValuePair> getParams() {
		return params;
	}

	public void setParams(List<NameValuePair> params) {
		this.params = params;
	}

	/**
	 * Clears the list in place, which also empties a list the caller passed to setParams or a
	 * constructor.
	 */
	public void clearParams() {
		this.params.clear();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Result[] getResults(String s) {
		// Expects one JSON object per line. Lines that Gson turns into null, such as blank lines,
		// are skipped, so "a\n\nb" gives two results. A malformed line throws JsonSyntaxException
		// to the caller.
		String[] sp = s.split("\n");
		LinkedList<Result> res = new LinkedList<Result>();
		for (int i = 0; i < sp.length; i++) {
			Result r = gson.fromJson(sp[i], Result.class);
			if (r != null)
				res.add(r);
		}
		Result[] rs = new Result[res.size()];
		return res.toArray(rs);
	}

	public void setNetworkResultListener(
			NetworkResultListener networkResultListener) {
		this.networkResultListener = networkResultListener;
	}

	public void setFileDownLoadListener(
			FileDownloadListener fileDownloadListener) {
		this.fileDownloadListener = fileDownloadListener;
	}

	/**
	 * resultCode is the request type on success, or a negative NETWORK_ code on failure.
	 */
	public interface NetworkResultListener {
		void onNetworkResult(int resultCode, Object result);
	}

	public interface FileDownloadListener {
		/**
		 * resultCode is NETWORK_SUCCESS with the bytes, or NETWORK_FILEDOWNLOAD with null when the
		 * audio download fails to connect.
		 */
		void onFileDownload(int resultCode, byte[] bytes);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		// Also clears params, so call it before adding parameters, not after.
		this.type = type;
		setUrlByType();
		this.params.clear();
	}

	public String getCOOKIE() {
		return COOKIE;
	}

	public void setCOOKIE(String cOOKIE) {
		COOKIE = cOOKIE;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public boolean isShowToast() {
		return showToast;
	}

	public void setShowToast(boolean showToast) {
		this.showToast = showToast;
	}

	public boolean isBreakWhenEmpty() {
		return breakWhenEmpty;
	}

	public void setBreakWhenEmpty(boolean breakWhenEmpty) {
		this.breakWhenEmpty = breakWhenEmpty;
	}	

}
