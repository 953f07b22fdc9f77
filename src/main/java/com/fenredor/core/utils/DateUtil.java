/*
 * Converts between dates, millisecond times and text in three fixed patterns, and answers whether
 * now falls inside a time window. The parse and format calls go through a new SimpleDateFormat
 * each time, and isInTimeRange cuts the current time down to the same pattern before comparing, so
 * only the fields that the pattern shows are compared.
 */
package com.fenredor.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类
 */
public class DateUtil {

	/**
	 * 日期格式
	 */
	public enum DateStyle {

		YYYY_MM_DD("yyyy-MM-dd"),
		YYYY_MM_DD_HH_MM_SS("yyyy-MM-dd HH:mm:ss"),
		HH_MM("HH:mm");

		private final String value;

		DateStyle(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	private static SimpleDateFormat getFormat(DateStyle style) {
		// A new format each call: SimpleDateFormat is not thread safe.
		return new SimpleDateFormat(style.getValue(), Locale.US);
	}

	/**
	 * 将毫秒时间格式化为字符串
	 */
	public static String format(long time, DateStyle style) {
		return dateToString(new Date(time), style);
	}

	/**
	 * 将日期格式化为字符串
	 */
	public static String dateToString(Date date, DateStyle style) {
		return getFormat(style).format(date);
	}

	/**
	 * 将字符串解析为日期<br>
	 * Only the leading part that the style covers is read, so "2016-05-01 10:20:30" with
	 * YYYY_MM_DD gives the start of 2016-05-01.
	 * 
	 * @return 日期，无法解析时返回null
	 */
	public static Date stringToDate(String date, DateStyle style) {
		if (date == null) {
			return null;
		}
		try {
			// SimpleDateFormat is lenient by default, so "2016-13-01" rolls over to January 2017
			// rather than failing.
			return getFormat(style).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 将日期字符串从一种格式转为另一种格式
	 * 
	 * @return 转换后的字符串，无法解析时返回null
	 */
	public static String formatDate(String date, DateStyle fromStyle, DateStyle toStyle) {
		Date d = stringToDate(date, fromStyle);
		// Null comes through for unparseable or null input rather than an exception.
		return d == null ? null : dateToString(d, toStyle);
	}

	/**
	 * 增加天数(负数为减少)
	 */
	public static Date addDay(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Month and year roll over: January 31 plus 1 gives February 1, and -1 from March 1 gives
		// the last day of February.
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}

	/**
	 * 获取当天零点的毫秒时间
	 */
	public static long getDayStartTime(Date date) {
		// Uses the device's default time zone, so "start of day" is local midnight.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * 当前时间是否在时间段内(含两端)<br>
	 * The current time is cut to the style too, so with HH_MM only hours and minutes count. A
	 * range whose end is before its begin, such as 22:00 to 06:00, runs over midnight.
	 * 
	 * @param begin 开始时间
	 * @param end 结束时间
	 * @param style 开始、结束时间的格式
	 * @return 在时间段内返回true；开始或结束时间无法解析时返回false
	 */
	public static boolean isInTimeRange(String begin, String end, DateStyle style) {
		Date beginDate = stringToDate(begin, style);
		Date endDate = stringToDate(end, style);
		if (beginDate == null || endDate == null) {
			return false;
		}
		// Format then parse drops the fields not in the style: at 14:37:52 with HH_MM this gives
		// 14:37 on the same base day as the parsed begin and end, so the three values compare as
		// times of day.
		long now = stringToDate(format(System.currentTimeMillis(), style), style).getTime();
		long b = beginDate.getTime();
		long e = endDate.getTime();
		// Equal begin and end match only that exact minute under HH_MM.
		if (b <= e) {
			return now >= b && now <= e;
		}
		// Over midnight with 22:00 to 06:00: 23:10 passes the first test, 05:59 the second, and
		// 12:00 fails both.
		return now >= b || now <= e;
	}
}
