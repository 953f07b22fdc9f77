package com.fenredor.core.utils;

import android.util.Log;

/**
 * 控制打印日志输出总开关
 */
public class Logger {

	//是否开放日志开关
	private static boolean debugEnabled = false;
	//日志是否初始化
	private static boolean initialized = false;

	/**
	 * 初始化日志打印语句<br>
	 * 
	 * @param openLog 是否开放日志打印语句
	 */
	public static void init(boolean openLog) {
		// Until this runs, print writes nothing and logs an error on every call.
		debugEnabled = openLog;
		initialized= true;
	}

	/**
	 * 打印日志信息<br>
	 * 
	 * @param obj 需要打印此信息的对象实例
	 * @param message 日志打印信息
	 */
	public static void log(Object obj, String message) {
		print(ClassUtils.getClassName(obj), message);
	}

	/**
	 * 打印日志信息<br>
	 * 
	 * @param tag 日志打印对象名或名称
	 * @param message 日志打印信息
	 */
	public static void print(String tag, String message) {
		if (isInitialized()) {
			if (debugEnabled) {
				// Written with System.out, so the tag appears inside the message text rather than
				// as the log tag.
				System.out.println(tag + "---------->" + message);
			}
		}
	}
	
	/**
	 * 日志是否已经初始化<br>
	 * @return 日志已经初始化，返回ture；否则返回false
	 */
	private static boolean isInitialized(){
		if(!initialized){
			Log.e(ClassUtils.getClassName(Logger.class), "LogUtil is not init, you shoud init at first.");
			return false;
		}else{
			return true;
		}
	}
}
