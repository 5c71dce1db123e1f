/*
 * Downloads images into a local cache directory and returns them as file Uris. getImage checks the
 * cache and calls the private download helper only when no cached file exists. download sends an
 * HTTP POST that carries the session cookie from MainActivity and returns the body bytes only for
 * status 200, otherwise null. getContactMessage opens a GET connection to a message endpoint with
 * a 5 second connect timeout.
 */
package com.drataro.service;

import android.net.Uri;

import com.drataro.activities.MainActivity;
import com.drataro.components.MyLog;
import com.drataro.domain.SystemMessage;
import com.drataro.utils.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 
 * 获取联系人聊天记录的业务方法
 */
public class ContactMessageService {
	
	/**
	 * 
	 * 获取联系人聊天记录的方法
	 * 
	 * @throws Exception
	 */
	public static List<SystemMessage> getContactMessage() throws Exception {
		String path = "http://192.168.4.148:8080/myweb/MessageServlet?format=json";
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);

		if (conn.getResponseCode() == 200) {
			MyLog.i("getContactMessage", "instream");
			conn.getInputStream();
		}

		return null;
	}

	/**
	 * 获取图片的uri，图片以路径的MD5为名缓存在cacheDir中
	 * 
	 * @throws Exception
	 */
	public static Uri getImage(String path, File cacheDir) throws Exception {
		MyLog.i("getContactMessage", "get into getImage + path=" + path);
		// The cache file name is the MD5 of the whole path string, so the same URL always maps to
		// the same file in cacheDir, and URLs that differ only in their query string get different
		// files.
		File localfFile = new File(cacheDir, MD5.getMD5(path));

		// A hit returns at once with no network traffic; the file merely existing counts as a hit.
		if (localfFile.exists()) {
			Uri localUri = Uri.fromFile(localfFile);
			MyLog.i("getContactMessage", localUri.toString());
			return localUri;
		} else {
			// From this point the file exists, so every branch that fails to fill it must remove
			// it, or the existence check above would serve an empty file on the next call.
			localfFile.createNewFile();
			MyLog.i("getContactMessage", "get into getImage2");
			byte[] buffer = download(path);
			if (buffer != null) {
				MyLog.i("getContactMessage", "buffer size=" + buffer.length);
				FileOutputStream outStream = new FileOutputStream(localfFile);
				outStream.write(buffer);
				outStream.close();

				Uri localUri = Uri.fromFile(localfFile);
				MyLog.i("getContactMessage",
						"file path=" + localfFile.getAbsolutePath());
				return localUri;
			} else {
				MyLog.i("getContactMessage", "buffer is null");
				// 下载失败时不留下空的缓存文件，下次重新下载
				localfFile.delete();
			}
		}

		return null;
	}

	private static byte[] download(String url) {
		HttpPost httppost = new HttpPost(url);
		// Sends the login session cookie kept in MainActivity.cookie with the request.
		httppost.addHeader("Cookie", MainActivity.cookie);
		HttpResponse response = null;
		try {
			// Transport failures are only printed and leave response null. The status check below
			// then throws NullPointerException, which is caught, so the method returns null.
			response = new DefaultHttpClient().execute(httppost);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (response.getStatusLine().getStatusCode() == 200) {
				MyLog.i("ContactMessageService", "download 200");
				// The whole body is read into one in-memory byte array before anything is written
				// to disk.
				return EntityUtils.toByteArray(response.getEntity());
			} else {
				MyLog.i("ContactMessageService", "download not 200");
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			// 请求失败时response为null
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
