/*
 * Normalizes dates to day boundaries, steps by one day and formats as yyyy-MM-dd, all in the JVM
 * default time zone.
 */
package kd.scmc.im.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtils {

	private static final String DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * 去掉时分秒，只保留日期
	 */
	public static Date getDate(Date date) {
		// Gives the same result as getDayStartTime, including null for null.
		return getDayStartTime(date);
	}

	/**
	 * 当天的开始时间 00:00:00.000
	 */
	public static Date getDayStartTime(Date date) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * 当天的结束时间 23:59:59.999
	 */
	public static Date getDayEndTime(Date date) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(getDayStartTime(date));
		// Takes the next day's start minus one millisecond, giving 23:59:59.999 of the same day by
		// wall clock.
		cal.add(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.MILLISECOND, -1);
		return cal.getTime();
	}

	/**
	 * 加一天
	 */
	public static Date addOneDay(Date date) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return cal.getTime();
	}

	/**
	 * 日期所在月的第一天（当天开始时间）
	 */
	public static Date getFirstDayOfMonthByDate(Date date) {
		Calendar cal = Calendar.getInstance();
		// Has no null check, so a null date reaches Calendar.setTime and throws
		// NullPointerException.
		cal.setTime(getDayStartTime(date));
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return cal.getTime();
	}

	/**
	 * 日期格式化为 yyyy-MM-dd
	 */
	public static String getDateString(Date date) {
		// Creates the formatter per call, so no SimpleDateFormat, which is not thread-safe, is
		// shared. Null gives an empty string.
		return date == null ? "" : new SimpleDateFormat(DATE_FORMAT).format(date);
	}
}
