package com.drataro.cache;

import android.content.Context;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.drataro.components.MyLog;
import com.drataro.result.ResultNotify;
import com.drataro.utils.MD5;
import com.drataro.utils.StreamTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.LinkedList;

/**
 * 我的发布的新消息通知缓存，文件中保存的是ResultNotify集合的json串
 *  */
public class NewsNotifyCacheHandler {

	/**
	 * Writes the JSON string as UTF-8 to the fixed cache file, replacing its contents; I/O errors
	 * are only printed. An empty string empties the cache.
	 */
	public static void setNotifyCache(Context context, String newsNotify) {
		File notifyFile = getNotifyFile(context);
		try {
			FileOutputStream fos = new FileOutputStream(notifyFile);
			fos.write(newsNotify.getBytes("utf-8"));
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null or empty list truncates the file to zero bytes instead of writing JSON.
	 */
	public static void setNotifyCache(Context context, LinkedList<ResultNotify> notifyList) {
		if (notifyList != null && notifyList.size() > 0) {
			Gson gson = new Gson();
			setNotifyCache(context, gson.toJson(notifyList));
		} else {
			setNotifyCache(context, "");
		}
	}

	/**
	 * 本地没有文件、文件为空或内容有误时返回空集合，不返回null
	 *   */
	public static LinkedList<ResultNotify> getNotifyCache(Context context) {
		LinkedList<ResultNotify> notifyList = null;
		try {
			FileInputStream fis = new FileInputStream(getNotifyFile(context));
			byte[] b = StreamTool.read(fis);
			String notify = new String(b, 0, b.length, "utf-8");

			MyLog.e("NewsNotifyCacheHandler", notify);
			//反序列化集合时要自行定义Type
			Gson gson = new Gson();
			Type type = new TypeToken<LinkedList<ResultNotify>>() {}.getType();
			notifyList = gson.fromJson(notify, type);
		} catch (FileNotFoundException fne) {
			MyLog.e("NewsNotifyCacheHandler", "FileNotFoundException");
		} catch (JsonSyntaxException jse) {
			MyLog.e("NewsNotifyCacheHandler", "JsonSyntaxException");
		} catch (IOException e) {
			MyLog.e("NewsNotifyCacheHandler", "IOException");
		}
		// an empty file parses to null
		if (notifyList == null) {
			notifyList = new LinkedList<ResultNotify>();
		}
		return notifyList;
	}

	/**
	 * The cache file, named by the MD5 of "newsnotify", in the same directory as the comment
	 * notify cache. The directory is created if missing.
	 */
	private static File getNotifyFile(Context context) {
		//使用固定名字
		File cacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
				+ context.getPackageName() + "/cache" + "/preference");
		//确保缓存目录存在
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		} else if (cacheDir.isFile()) {
			cacheDir.delete();
			cacheDir.mkdirs();
		}
		return new File(cacheDir, MD5.getMD5("newsnotify"));
	}
}
