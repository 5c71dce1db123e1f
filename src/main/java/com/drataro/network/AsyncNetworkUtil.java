/*
 * Sends form-encoded HTTP POST requests on background threads and hands each outcome to a Handler,
 * which calls a result listener or a download listener or shows a toast. A request type code picks
 * the endpoint through setUrlByType and decides whether the shared session parameter and Cookie
 * header from MainActivity are attached. If a JSON reply carries code -5 on any request but
 * logout, the handler starts a renewal thread that posts the stored credentials, stores the new
 * session, drops the old session parameter and resends the same request, at most three times per
 * instance. Multipart upload and byte download run on their own threads but report through the
 * same handler. The AsyncTask methods do no work; requests start from sendMessage, uploadFile or
 * downLoadFile.
 */
package com.drataro.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.drataro.activities.MainActivity;
import com.drataro.components.MyLog;
import com.drataro.result.Result;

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

/**
 * One instance holds one request's url, params and type; every worker thread reads these fields
 * when it runs, not when the send method is called.
 */
@SuppressLint("HandlerLeak")
public final class AsyncNetworkUtil  extends AsyncTask<List<NameValuePair>, String, String>{
	
	private Context context;
	private int type;
	private String url;
	private List<NameValuePair> params;
	private NetworkResultListener networkResultListener;
	private FileDownloadListener fileDownloadListener;
	private Gson gson;
	private final String NETWORKUTILERROR = "networkutil_error";
	private final String NETWORKUTILINFO = "networkutil_info";
	private String  COOKIE;
	private Cookie cookie;
	/**
	 * Counts session renewals started by this instance and is never reset, so a fourth -5 reply is
	 * dropped without any callback.
	 */
	private int network_sessionfailed_counter = 0;
	
	/**
	 * Negative values are Handler message codes for failures; NETWORK_ERROR_500 is also passed to
	 * the result listener in place of the request type.
	 */
	public static final int NETWORK_ERROR_NOTLINK = -1;
	public static final int NETWORK_ERROR_500 = -2;
	public static final int  NETWORK_CONTENTEMPTY = -3;
	public static final int  NETWORK_SESSIONFAILED = -4;
	
	/**
	 * NETWORK_SUCCESS and NETWORK_FILEDOWNLOAD double as the status given to FileDownloadListener:
	 * 1 with the bytes on success, 2 with null when the connection failed.
	 */
	public static final int NETWORK_SUCCESS = 1;
	public static final int NETWORK_FILEDOWNLOAD = 2;
	public static final int NETWORK_FILEUPLOAD = 3;
	public static final int NETWORK_RCV_SESSION = 4;
	
	/**
	 * Request type codes; LOGIN, SIGNUP_STEP1 and SIGNUP_STEP2 are the only types sent without the
	 * session parameter and Cookie header.
	 */
	public static final int LOGIN = 0;
	public static final int SIGNUP_STEP1 = 1;
	public static final int SIGNUP_STEP2 = 2;
	public static final int VERIFYACCOUNT = 4;
	
	public static final int MYHUANIAN_PUBLISHED = 6;
	public static final int FORGETPASSWD =3;
	public static final int CHANGEPASSWD = 16;
	public static final int MYHUANIAN_PARTAKE =25;
	
	public static final int MYPROFILE_READ = 7;
	public static final int MYPROFILE_WRITE = 8;
	public static final int MYPROFILE_AUDIOUPLOAD = 9;
	public static final int MYPROFILE_AUDIODOWNLOAD = 10;
	
	public static final int NEWS_READNEW = 11;
	public static final int NEWS_READOLD = 12;
	public static final int NEWS_WRITE = 13;
	public static final int NEWS_COMMENT = 14;
	public static final int NEWS_LIKE = 15;
	
	public static final int REQUESTCHECKCODE = 17;
	public static final int VERIFYEMAIL = 18;
	public static final int REQUEST_COMMENT =19;
	public static final int REQUEST_SM=20;
	public static final int REQUEST_MATCH=21;
	public static final int REQUEST_MATCH_RESULT=22;
	public static final int LIKE_TA=23;
	public static final int PASS_TA=24;
	public static final int LOGOUT = 26;
	
	public static final int TAPROFILE_READ = 27;
	public static final int TAPROFILE_AUDIOREAD = 28;


	
	/**
	 * The list is stored as given, so the session parameter that sendRunnable appends, and that
	 * renewal removes, changes the caller's own list.
	 */
	public AsyncNetworkUtil(Context context, String url,
			List<NameValuePair> params, int type)
	{
		this.context = context;
		this.url = url;
		setParams(params);
		this.type = type;
		gson = new Gson();
	}
	
	/**
	 * The URL comes from the type; a type with no case in setUrlByType leaves url null, and
	 * sending then only logs an error.
	 */
	public AsyncNetworkUtil(Context context, int type)
	{
		this.context = context;
		this.type  = type;
		setUrlByType();
		params = new ArrayList<NameValuePair>();
		gson = new Gson();
	}

	public AsyncNetworkUtil(Context context,String url,int type)
	{
		this.context = context;
		this.url = url;
		this.type = type;
		params = new ArrayList<NameValuePair>();
		gson = new Gson();
	}
	
	/**
	 * Type -1 matches no case, so setUrl or sendMessage(String) must supply the URL before
	 * sending.
	 */
	public AsyncNetworkUtil(Context context)
	{
		this.context = context;
		type = -1;
		setUrlByType();
		params = new ArrayList<NameValuePair>();
		gson = new Gson();
	}
	
	private void requestNewSession()
	{
		new Thread(req_Session_Runnable).start();
	}
	
	/**
	 * Renewal posts id, email and passwd with the current cookie; on reply code 1 the info field
	 * becomes MainActivity.session and NETWORK_RCV_SESSION makes the handler resend, which appends
	 * the new session. Any other outcome ends in NETWORK_ERROR_NOTLINK.
	 */
	private Runnable req_Session_Runnable = new Runnable() {
		
		@Override
		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("id", ""+MainActivity.id));
			params.add(new BasicNameValuePair("email", MainActivity.email));
			params.add(new BasicNameValuePair("passwd", MainActivity.passwd));
			MyLog.i("request new session", "id="+MainActivity.id);
			MyLog.i("request new session", "email="+MainActivity.email);
			HttpPost httppost = new HttpPost("http://service.example:8080/app/newsess");
			HttpResponse httpResponse = null;
			//创建默认的httpclient实例.
			HttpClient httpclient = new DefaultHttpClient();
			// Send failures are only printed; httpResponse stays null, so reading the status below
			// throws NullPointerException, which is caught and falls through to the not-linked
			// message.
			try {
				//设置参数
				httppost.setEntity(new UrlEncodedFormEntity(params));
				httppost.addHeader("Cookie", MainActivity.cookie);
				//发送Post,并返回一个HttpResponse对象
				httpResponse = httpclient.execute(httppost);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				// 如果状态码为200,就是正常返回
				int code = httpResponse.getStatusLine().getStatusCode();
				MyLog.i("request new session", "sys "+code);
				if (code == 200) {
					String result = EntityUtils.toString(httpResponse.getEntity());
					MyLog.i("request new session", result);
					Result res = gson.fromJson(result, Result.class);
					if(res.getCode()==1)
					{
						MainActivity.session = res.getInfo();
						// 去掉旧的session参数，重发时会加上新的
						for(int i=0;i<AsyncNetworkUtil.this.params.size();i++)
						{
							NameValuePair np = AsyncNetworkUtil.this.params.get(i);
							if(np.getName().equals("session"))
							{
								AsyncNetworkUtil.this.params.remove(i);
								break;
							}
						}
						// Resending happens from the handler, which calls sendMessage and so
						// starts a fresh sendRunnable thread.
						handler.sendEmptyMessage(NETWORK_RCV_SESSION);
						return;
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IndexOutOfBoundsException e)
			{
				
			}catch (NullPointerException e)
			{
				
			}catch (IOException e) {
				e.printStackTrace();
			}
			// 续期失败：原请求无法重发，按未连接处理
			handler.sendMessage(handler.obtainMessage(NETWORK_ERROR_NOTLINK));
		}
	};
	
	private Runnable sendRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (url == null || url.equals("")) {
				MyLog.e(NETWORKUTILERROR, "url is null");
				return;
			}
			String result = null;
			// The session is appended on every send, so a resend without the removal in the
			// renewal step would carry two session entries.
			if(MainActivity.session!=null && type!=LOGIN && type!=SIGNUP_STEP1 && type!=SIGNUP_STEP2)
			{
				params.add(new BasicNameValuePair("session", MainActivity.session));
				MyLog.i(NETWORKUTILINFO, "add session");
			}
			MyLog.i(NETWORKUTILINFO, "start post");
			HttpPost httppost = new HttpPost(url);
			HttpResponse httpResponse = null;
			//创建默认的httpclient实例.
			HttpClient httpclient = new DefaultHttpClient();
			try {
				//设置参数
				if(type!=LOGIN && type!=SIGNUP_STEP1 && type!=SIGNUP_STEP2)
					httppost.addHeader("Cookie", MainActivity.cookie);
				httppost.setEntity(new UrlEncodedFormEntity(params));
				//发送Post,并返回一个HttpResponse对象
				httpResponse = httpclient.execute(httppost);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A null response from a failed execute throws NullPointerException here, which the
			// catch further down turns into NETWORK_ERROR_NOTLINK.
			try {
				// 如果状态码为200,就是正常返回
				int code = httpResponse.getStatusLine().getStatusCode();
				MyLog.i(NETWORKUTILINFO, "sys "+code);
				if (code == 200) {
					try
					{
						// A length below 1 posts NETWORK_CONTENTEMPTY but does not stop the
						// request: the body is still read and a success or session message
						// follows.
						int content_length = Integer.parseInt(httpResponse.getFirstHeader("Content-Length").getValue());
						if(content_length<1)
							handler.sendMessage(handler.obtainMessage(NETWORK_CONTENTEMPTY, content_length, content_length));
						MyLog.i(NETWORKUTILINFO,""+ "content length = "+httpResponse.getFirstHeader("Content-Length").getValue());
					}catch(NullPointerException e)
					{
						// 分块传输的响应没有Content-Length
					}
					result = EntityUtils.toString(httpResponse.getEntity());
					MyLog.i(NETWORKUTILINFO, result);
					// Only a login on an instance whose cookie field is still null stores the
					// first cookie from this client's store into COOKIE, formatted as
					// "name=value;". An empty store throws IndexOutOfBoundsException, which the
					// outer catch reports as success with the body already read.
					if(type==LOGIN && (cookie==null || cookie.equals("")))
					{
						MyLog.i(NETWORKUTILINFO, "getcookie");
						cookie = ((AbstractHttpClient) httpclient).getCookieStore().getCookies().get(0);
						setCOOKIE(cookie.getName()+"="+cookie.getValue()+";");
						MyLog.i(NETWORKUTILINFO, "cookie is gotten");
					}
					
					//注意，此处若网络异常可能得不到正常的json数据，而是一段html代码
					try
					{
						// Example: a reply with code -5 on type NEWS_WRITE posts
						// NETWORK_SESSIONFAILED and the listener hears nothing until the resend.
						// If the parse yields null, getCode throws NullPointerException and the
						// outer catch posts NETWORK_ERROR_NOTLINK.
						Result res = gson.fromJson(result, Result.class);
						//判断session是否过期,类型不是登出的请求才进行这个判断
						if((res.getCode()== -5) && (type !=LOGOUT))
						{
							handler.sendEmptyMessage(NETWORK_SESSIONFAILED);
						}
						else
						{
							handler.sendMessage(handler.obtainMessage(NETWORK_SUCCESS, result));
						}
					}catch(JsonSyntaxException e)
					{
						e.printStackTrace();
						// Text that is not JSON, such as an HTML page, still goes to the listener
						// as a success with the raw string.
						handler.sendMessage(handler.obtainMessage(NETWORK_SUCCESS, result));
					}
				} else {
					// Every status other than 200, for example 404, takes this branch and carries
					// the status in arg1.
					handler.sendMessage(handler.obtainMessage(NETWORK_ERROR_500, code, code));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IndexOutOfBoundsException e)
			{
				handler.sendMessage(handler.obtainMessage(NETWORK_SUCCESS, result));
			}catch (NullPointerException e)
			{
				handler.sendMessage(handler.obtainMessage(NETWORK_ERROR_NOTLINK));
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
	};
	
	
	/**
	 * The Handler binds to the Looper of the thread that creates the instance, so that thread must
	 * have a Looper for the toasts and listener calls.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NETWORK_ERROR_NOTLINK:
				// Only MYPROFILE_AUDIODOWNLOAD with a download listener set gets the failure
				// status; every other type, TAPROFILE_AUDIOREAD included, just shows a toast.
				if (type == MYPROFILE_AUDIODOWNLOAD && fileDownloadListener != null)
					fileDownloadListener.onFileDownload(NETWORK_FILEDOWNLOAD, null);
				else
					Toast.makeText(context, "请检查网络连接", Toast.LENGTH_SHORT).show();
				break;
			case NETWORK_ERROR_500:
				MyLog.e(NETWORKUTILERROR, "responce status code=" + msg.arg1);
				Toast.makeText(context, "网路错误", Toast.LENGTH_SHORT).show();
				if (networkResultListener != null)
					networkResultListener.onNetworkResult(NETWORK_ERROR_500, null);
				break;
			// On success the listener receives the request type, not NETWORK_SUCCESS, together
			// with the raw response string.
			case NETWORK_SUCCESS:
				if (networkResultListener != null)
					networkResultListener.onNetworkResult(type, (String)msg.obj);
				break;
			case NETWORK_FILEDOWNLOAD:
				if (fileDownloadListener != null)
					fileDownloadListener.onFileDownload(NETWORK_SUCCESS, (byte[]) msg.obj);
				break;
			case NETWORK_FILEUPLOAD:
				Toast.makeText(context, "上传失败，HTTP响应错误", Toast.LENGTH_SHORT).show();
				break;
			case NETWORK_CONTENTEMPTY:
				Toast.makeText(context, "content_length="+msg.arg1, Toast.LENGTH_SHORT).show();
				break;
			case NETWORK_RCV_SESSION:
				AsyncNetworkUtil.this.sendMessage();
				break;
			// Each -5 reply starts a separate renewal thread until the counter reaches 3.
			case NETWORK_SESSIONFAILED:
				if(network_sessionfailed_counter<3)
				{
					requestNewSession();
					network_sessionfailed_counter++;
				}
				break;
			default:
				break;
			}
		}

	};
	
	/**
	 * Several types share one endpoint (for example all five NEWS types use PUBLICMESSAGEURL).
	 * FORGETPASSWD, CHANGEPASSWD and unknown codes have no case and keep the current url.
	 */
	private void setUrlByType() 
	{
		switch (this.type) {
		case SIGNUP_STEP1:
			url = DrataRoUrls.REGISTEURL;
			break;
		case SIGNUP_STEP2:
			url = DrataRoUrls.REGISTEURL;
			break;
		case VERIFYACCOUNT:
			url = DrataRoUrls.VERIFYACCOUNT;
			break;
		case MYHUANIAN_PUBLISHED:
			url = DrataRoUrls.MYNEWS;
			break;
		case MYHUANIAN_PARTAKE:
			url = DrataRoUrls.MYNEWS;
			break;
		case MYPROFILE_READ:
			url = DrataRoUrls.MYPROFILEURL;
			break;
		case MYPROFILE_WRITE:
			url = DrataRoUrls.MYPROFILEURL;
			break;
		case MYPROFILE_AUDIOUPLOAD:
			url = DrataRoUrls.UPLOADVOCIEFILE;
			break;
		case MYPROFILE_AUDIODOWNLOAD:
			url = DrataRoUrls.DOWNLOADVOICEFILE;
			break;
		case TAPROFILE_READ:
			url = DrataRoUrls.TAPROFILEURL;
			break;
		case TAPROFILE_AUDIOREAD:
			url = DrataRoUrls.DOWNLOADVOICEFILE;
			break;
		case NEWS_READNEW:
			url = DrataRoUrls.PUBLICMESSAGEURL;
			break;
		case NEWS_READOLD:
			url = DrataRoUrls.PUBLICMESSAGEURL;
			break;
		case NEWS_WRITE:
			url = DrataRoUrls.PUBLICMESSAGEURL;
			break;
		case NEWS_COMMENT:
			url = DrataRoUrls.PUBLICMESSAGEURL;
			break;
		case NEWS_LIKE:
			url = DrataRoUrls.PUBLICMESSAGEURL;
			break;
		case LOGIN:
			url = DrataRoUrls.LOGINURL;
			break;
		case REQUESTCHECKCODE:
			url = DrataRoUrls.REQUESTCHECKCODE;
			break;
		case VERIFYEMAIL:
			url = DrataRoUrls.VERIFYEMAIL;
			break;
		case REQUEST_COMMENT:
			url = DrataRoUrls.REQUESTCOMMENT;
			break;
		case REQUEST_SM:
			url = DrataRoUrls.REQUESTSM;
			break;
		case REQUEST_MATCH:
			url=DrataRoUrls.REQUESTMATCH;
			break;
		case REQUEST_MATCH_RESULT:
			url=DrataRoUrls.REQUESTMATCH;
			break;
		case PASS_TA:
			url=DrataRoUrls.REQUESTMATCH;
			break;
		case LIKE_TA:
			url=DrataRoUrls.REQUESTMATCH;
			break;
		case LOGOUT:
			url=DrataRoUrls.LOGOUT;
			break;
		default:
			break;
		}
	}

	/**
	 * The single-argument URLEncoder.encode uses the platform default charset, and
	 * UrlEncodedFormEntity encodes again when sending. So "a b" becomes "a+b" here and "a%2Bb" on
	 * the wire.
	 */
	public void addParamsItemEncoded(String name,String item)
	{
		params.add(new BasicNameValuePair(name, URLEncoder.encode(item)));
	}

	public void addParamsItem(String name,String item)
	{
		params.add(new BasicNameValuePair(name,item));
	}
	/**
	 * Each sendMessage overload first stores its arguments in the fields, because sendRunnable
	 * reads url and params from the fields.
	 */
	public void sendMessage()
	{
		send(url,params);
	}

	public void sendMessage(String url)
	{
		this.url = url;
		send(url,params);
	}
	public void sendMessage(List<NameValuePair> params)
	{
		this.params = params;
		send(url,params);
	}
	
	public void sendMessage(List<NameValuePair> params,String url)
	{
		this.params = params;
		this.url = url;
		send(url,params);
	}
	
	/**
	 * Sends the file as one multipart part named after the file, with the cookie header but no
	 * session parameter. Connecting times out after 5000 ms.
	 */
	public void uploadFile(final File file)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(url==null || url.equals(""))
				{
					MyLog.e(NETWORKUTILERROR, "url is null");
					return;
				}
	        	PostMethod filePost = new PostMethod(url);  

	        	try {  
	            // 通过以下方法可以模拟页面参数提交  
	            Part[] parts = {  
	                    new FilePart(file.getName(), file)  
	                    };  
	                filePost.addRequestHeader("Cookie", MainActivity.cookie);
	                filePost.setRequestEntity(new MultipartRequestEntity(parts,  
	                        filePost.getParams()));  
	                org.apache.commons.httpclient.HttpClient client = new org.apache.commons.httpclient.HttpClient();  
	                client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);  
	                // A 200 reply goes to the result listener as a success with the body; any
	                // other status only shows the upload toast. Exceptions, timeouts included,
	                // post NETWORK_ERROR_NOTLINK.
	                int status = client.executeMethod(filePost);  
	                if (status == 200) {  
	                    System.out.println("上传成功 " + filePost.getResponseBodyAsString());  
	                    handler.sendMessage(handler.obtainMessage(NETWORK_SUCCESS, filePost.getResponseBodyAsString()));
	                } else {  
	                    System.out.println("上传失败 " + filePost.getResponseBodyAsString());  
	                    handler.sendMessage(handler.obtainMessage(NETWORK_FILEUPLOAD));
	                } 
	        	} catch (Exception ex) {  
	        		ex.printStackTrace();
	        		handler.sendMessage(handler.obtainMessage(NETWORK_ERROR_NOTLINK));
	        	} finally {  
	        		// The connection is released on every path, including after exceptions.
	        		filePost.releaseConnection();  
	        	}  
	        	
			}
		}).start();
	}
	
	/**
	 * The path is the full request URL, and the post has no body parameters.
	 */
	public void downLoadFile(final String path)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(path==null || path.equals(""))
				{
					MyLog.e(NETWORKUTILERROR, "url is null");
					return;
				}
				HttpPost httppost = new HttpPost(path);
				httppost.addHeader("Cookie", MainActivity.cookie);
				HttpResponse httpResponse = null;
				// 创建默认的httpclient实例.
				HttpClient httpclient = new DefaultHttpClient();
				try {
					// 发送Post,并返回一个HttpResponse对象
					httpResponse = httpclient.execute(httppost);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					// 如果状态码为200,就是正常返回
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						byte[] bb = EntityUtils.toByteArray(httpResponse.getEntity());
						handler.sendMessage(handler.obtainMessage(NETWORK_FILEDOWNLOAD, bb));
					} else {
						return;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (NullPointerException e)
				{
					handler.sendMessage(handler.obtainMessage(NETWORK_ERROR_NOTLINK));
				}catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Starts the shared sendRunnable; the thread uses the field values, not these arguments.
	 */
	private void send(String url, List<NameValuePair> params)
	{
		new Thread(sendRunnable).start();
	}
	public List<NameValuePair> getParams() {
		return params;
	}
	public void setParams(List<NameValuePair> params) {
		this.params = params;
	}
	
	/**
	 * Clears the stored list itself, which may be a list the caller passed in.
	 */
	public void clearParams()
	{
		this.params.clear();
	}
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * Parses one JSON object per newline-separated line and drops lines that parse to null. A
	 * malformed line throws JsonSyntaxException out of the method.
	 */
	public Result[] getResults(String result)
	{
		String[] results = result.split("\n");
		LinkedList<Result> res = new LinkedList<Result>();
		Result r;
		for(int i=0;i<results.length;i++)
		{
			r = gson.fromJson(results[i], Result.class);
			if(r!=null)
				res.add(r);
		}
		Result[] rs = new Result[res.size()];
		rs = res.toArray(rs);
		return rs;
	}
	
	public void setNetworkResultListener(NetworkResultListener networkResultListener)
	{
		this.networkResultListener = networkResultListener;
	}
	
	public void setFileDownLoadListener(FileDownloadListener fileDownloadListener)
	{
		this.fileDownloadListener = fileDownloadListener;
	}
	
	public interface NetworkResultListener
	{
		public void onNetworkResult(int type,Object result);
	}
	
	public interface FileDownloadListener
	{
		public void onFileDownload(int status,byte[] data);
	}
	
	/**
	 * Static helper with its own Gson, usable without an instance.
	 */
	public static <T> T parseByGson(String json,Class<T> classOfT) 
	{      
        Gson gson = new Gson();      
        return gson.fromJson(json, classOfT);      
    }
	
	public int getType() {
		return type;
	}
	/**
	 * Switching type recomputes the URL, which is kept when the new type has no case, and empties
	 * params, including any session entry left from an earlier send.
	 */
	public void setType(int type) {
		this.type = type;
		setUrlByType();
		params.clear();
	}

	public String getCOOKIE() {
		return COOKIE;
	}
	public void setCOOKIE(String cOOKIE) {
		COOKIE = cOOKIE;
	}
	/**
	 * Returns null with no work done; requests run on the plain threads above.
	 */
	@Override
	protected String doInBackground(List<NameValuePair>... arg0) {
		return null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}
}
