/*
 * Converts between calendars, epoch milliseconds and message time strings, and measures the gap
 * between two message times in whole minutes by parsing both through str2Calendar.
 */
package com.solneren.android.athena.mina.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期与字符串的转换，消息时间格式为 "yyyy-MM-dd HH:mm:ss SSS"
 */
public class DateUtil {
	private static final String MSG_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss SSS";

	public static String date2Str(Calendar calendar, String pattern) {
		if (calendar == null) {
			return null;
		}
		// A new SimpleDateFormat is made per call because that class keeps mutable state and is
		// not thread-safe.
		return new SimpleDateFormat(pattern).format(calendar.getTime());
	}

	/**
	 * 消息时间转为 Calendar，格式不对时返回 null
	 */
	public static Calendar str2Calendar(String time) {
		if (time == null) {
			return null;
		}
		try {
			Date date = new SimpleDateFormat(MSG_TIME_PATTERN).parse(time);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			return calendar;
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 毫秒数转为消息时间
	 */
	public static String getSMillon(long millis) {
		return new SimpleDateFormat(MSG_TIME_PATTERN).format(new Date(millis));
	}

	/**
	 * 两个消息时间相差的分钟数（time1 - time2）。
	 * 任一时间为空或无法解析（如第一条消息没有上一条）时返回 Long.MAX_VALUE，即相隔很远
	 */
	public static long calendarDiff(String time1, String time2) {
		Calendar c1 = str2Calendar(time1);
		Calendar c2 = str2Calendar(time2);
		if (c1 == null || c2 == null) {
			return Long.MAX_VALUE;
		}
		// Integer division truncates toward zero, so times 179 seconds apart give 2 and -179
		// seconds gives -2.
		return (c1.getTimeInMillis() - c2.getTimeInMillis()) / (60 * 1000);
	}
}
