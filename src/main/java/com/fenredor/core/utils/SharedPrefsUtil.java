/*
 * Static helpers that read and write single values in one preferences file named "share_data",
 * opened again on every call. Each write opens an editor, changes one key and commits at once.
 * putValue picks the typed writer from the value's runtime class.
 */
package com.fenredor.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 数据存储工具类
 */
public class SharedPrefsUtil {

	/**
	 * 以string 类型存储数据
	 */
	public static void putString(Context context, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences(
				"share_data", Context.MODE_APPEND);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		// commit writes synchronously on the calling thread, so the value is saved by the time the
		// method returns.
		editor.commit();
	}

	/**
	 * 获取string 类型数据
	 */
	public static String getString(Context context, String key,
			String defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(
				"share_data", Context.MODE_APPEND);
		// Returns defaultValue when the key is absent; if the key holds a value that is not a
		// string, SharedPreferences throws ClassCastException.
		return sp.getString(key, defaultValue);
	}

	/**
	 * 以boolean类型 储存数据
	 */
	public static void putBoolean(Context context, String key, boolean value) {
		SharedPreferences sp = context.getSharedPreferences(
				"share_data", Context.MODE_APPEND);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * 以整型 储存数据
	 */
	public static void putInt(Context context, String key, int value) {
		SharedPreferences sp = context.getSharedPreferences(
				"share_data", Context.MODE_APPEND);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * 以浮点型 储存数据
	 */
	public static void putFloat(Context context, String key, float value) {
		SharedPreferences sp = context.getSharedPreferences(
				"share_data", Context.MODE_APPEND);
		SharedPreferences.Editor editor = sp.edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	/**
	 * 以长整型 储存数据
	 */
	public static void putLong(Context context, String key, long value) {
		SharedPreferences sp = context.getSharedPreferences(
				"share_data", Context.MODE_APPEND);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * 以对象方式 储存数据
	 */
	public static void putValue(Context context, String key, Object value) {
		// Dispatches on the boxed runtime type: putValue(ctx, "count", 5) autoboxes to Integer and
		// goes to putInt. Null, Double and any other type match no branch, and nothing is stored.
		if (value instanceof String) {
			putString(context, key, (String) value);
		} else if (value instanceof Integer) {
			putInt(context, key, ((Integer) value).intValue());
		} else if (value instanceof Boolean) {
			putBoolean(context, key, ((Boolean) value).booleanValue());
		} else if (value instanceof Float) {
			putFloat(context, key, ((Float) value).floatValue());
		} else if (value instanceof Long) {
			putLong(context, key, ((Long) value).longValue());
		}
	}
	
	/**
	 * 移除某个键值对<br>
	 * @param context 上下文
	 * @param key 键名
	 */
	public static void remove(Context context,String key){
		SharedPreferences sp = context.getSharedPreferences(
				"share_data", Context.MODE_APPEND);
		SharedPreferences.Editor editor = sp.edit();
		// Removing a key that is not present still commits, without changing anything.
		editor.remove(key);
		editor.commit();
	}
	
	/**
	 * 判断存储的键值对中是否包含该键名<br>
	 * 
	 * @param context 上下文
	 * @param key 键名称
	 * @return 如果存在该键名返回true;否则返回false;
	 */
	public static boolean contains(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(
				"share_data", Context.MODE_APPEND);
		// True for a key of any stored type.
		return sp.contains(key);
	}
}
