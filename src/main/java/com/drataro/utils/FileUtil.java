package com.drataro.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 缓存文件位置，都在 外部存储/包名/cache 下
 */
public class FileUtil {

	/**
	 * The app's cache root, as used by the notify caches.
	 */
	private static File getCacheRoot(Context context) {
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/" + context.getPackageName() + "/cache");
	}

	/**
	 * 图片缓存目录。The directory is not created here.
	 */
	public static File getImgCacheDir(Context context) {
		return new File(getCacheRoot(context), "image");
	}

	/**
	 * 以url的MD5为名的图片缓存文件。The image directory is created if missing; the file itself
	 * is not.
	 */
	public static File getImgCacheFileByMD5(Context context, String url) {
		File dir = getImgCacheDir(context);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, MD5.getMD5(url));
	}

	/**
	 * 录音缓存目录，录音先写到其中的"temp"文件。The directory is not created here.
	 */
	public static File getCacheFile(Context context) {
		return new File(getCacheRoot(context), "voice");
	}

	/**
	 * 语音缓存文件，在 getCacheFile 目录中。The directory is created if missing; the file
	 * itself is not.
	 */
	public static File getVoiceCacheFile(Context context) {
		File dir = getCacheFile(context);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, "voice.amr");
	}
}
