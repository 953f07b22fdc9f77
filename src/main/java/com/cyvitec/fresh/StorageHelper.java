/*
 * Resolves the app's storage root and the fixed folder tree under it. The root is a folder on
 * external storage when an SD card is available, and the internal files directory otherwise.
 * createDirectories and getImageCacheDir both build their paths from that root, so the image cache
 * always points at the folder made at startup.
 */
package com.cyvitec.fresh;

import android.content.Context;
import android.os.Environment;

import com.fenredor.core.utils.DeviceUtil;

import java.io.File;

public class StorageHelper {
	public static boolean externalStorageEnabled = false;

	/**
	 * 获取存储根目录(有SDCard时使用SDCard, 否则使用应用内部目录)
	 */
	public static final String getStoragePath(Context context) {
		String result = null;

		if (DeviceUtil.isSdCardAvailable()) {
			result = Environment.getExternalStorageDirectory().getAbsolutePath() + "/greengrocer";
		} else {
			File filesDir = context.getFilesDir();
			result = filesDir.getAbsolutePath();
		}

		return result;
	}

	/**
	 * 创建目录
	 */
	public static final void createDirectories(Context context) {
		// mkdirs creates any missing parent folders, and it is harmless when a folder already
		// exists.
		new File(getStoragePath(context)).mkdirs();
		new File(getStoragePath(context) + "/fresh").mkdirs();
		new File(getStoragePath(context) + "/fresh/image").mkdirs();
		new File(getStoragePath(context) + "/fresh/crash").mkdirs();
	}

	/**
	 * 获取图片缓存目录
	 */
	public static File getImageCacheDir(Context context) {
		return new File(getStoragePath(context) + "/fresh/image");
	}
}
