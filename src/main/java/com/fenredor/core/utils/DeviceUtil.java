/*
 * Reads device facts: network and SD card state, whether the system download provider is enabled,
 * this app's version code and name, and the model and Android release. Each call asks the platform
 * afresh, and every failure becomes a fixed fallback value (false, 0 or "").
 */
package com.fenredor.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

/**
 * 设备信息工具类
 */
public class DeviceUtil {

	/** 系统下载管理程序的包名 */
	private static final String DOWNLOAD_PROVIDER = "com.android.providers.downloads";

	/**
	 * 网络是否可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a connectivity service the network counts as unavailable.
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * SD卡是否可用(已挂载)
	 */
	public static boolean isSdCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 系统下载管理程序是否可用<br>
	 * 
	 * @return 未被停用返回true；被停用或不存在返回false
	 */
	public static boolean isDownloadManagerEnabled(Context context) {
		int state;
		try {
			// An uninstalled package makes this throw instead of returning a state.
			state = context.getPackageManager().getApplicationEnabledSetting(DOWNLOAD_PROVIDER);
		} catch (IllegalArgumentException e) {
			// Thrown when the package is not installed.
			return false;
		}
		// ENABLED and DEFAULT both count as enabled; only the three disabled states give false.
		return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
				&& state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
				&& state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
	}

	/**
	 * 获取本应用的版本号(versionCode)，读取失败返回0
	 */
	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		// 0 means the version could not be read.
		return info == null ? 0 : info.versionCode;
	}

	/**
	 * 获取本应用的版本名称(versionName)，读取失败返回空字符串
	 */
	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			// Flag 0 asks for the basic package details only, which hold both version fields.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * 获取手机型号
	 */
	public static String getModel() {
		return Build.MODEL;
	}

	/**
	 * 获取系统版本，如 5.1
	 */
	public static String getRelease() {
		return Build.VERSION.RELEASE;
	}
}
