/*
 * Turns date and time strings into display pieces: a weekday name, the month, the day, and a
 * Chinese period-of-day word for an hour.
 */
package com.calvavex.aajizhang.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 日期时间的显示工具
 */
public class TimeUtil {
	private static final String[] WEEK = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	/** "yyyy-MM-dd" (也接受 "2013-3-5") 对应的星期名 */
	public static String getWeekOfDate(String date) throws ParseException {
		// Strict parsing throws ParseException for impossible dates such as month 13 or day 30 of
		// February; a single-digit month or day still parses.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		format.setLenient(false);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(format.parse(date.trim()));
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the minus one to index WEEK.
		return WEEK[calendar.get(Calendar.DAY_OF_WEEK) - 1];
	}

	/** "yyyy-MM-dd" 的月份，不带前导零 */
	public static int getIntMonth(String date) {
		return part(date, 1);
	}

	/** "yyyy-MM-dd" 的日 */
	public static int getDay(String date) {
		return part(date, 2);
	}

	/** "HH:mm" 所在的时段，如 "下午" */
	public static String getTimeFlagOfDate(String time) {
		int hour;
		try {
			hour = Integer.parseInt(time.trim().split(":")[0]);
		} catch (Exception e) {
			return "";
		}
		// Hour bands: 0–5, 6–8, 9–11, 12, 13–17, and 18 upward; e.g. "14:30" gives 下午.
		if (hour < 6)
			return "凌晨";
		if (hour < 9)
			return "早上";
		if (hour < 12)
			return "上午";
		if (hour < 13)
			return "中午";
		if (hour < 18)
			return "下午";
		return "晚上";
	}

	private static int part(String date, int index) {
		try {
			// Splitting on dash or space also accepts a trailing time: "2013-03-05 08:00" gives
			// month 3. Unparseable input gives 0.
			return Integer.parseInt(date.trim().split("[- ]")[index]);
		} catch (Exception e) {
			return 0;
		}
	}
}
