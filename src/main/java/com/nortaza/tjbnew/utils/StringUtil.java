/*
 * Gathers static helpers for the screens: a blank check and regex tests for digits, e-mail and
 * mainland mobile numbers, the current time and next-day arithmetic in SimpleDateFormat patterns,
 * alarm code to text lookup, and the app's version from the PackageManager. The format tests
 * reject null and whitespace-only text through isEmpty first.
 */
package com.nortaza.tjbnew.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.nortaza.tjbnew.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * String, time and version helpers shared by the screens.
 */
public class StringUtil {

	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	// 报警值对应的文字，下标即报警码
	private static final int[] ALARM_STRINGS = { R.string.Poweroffalarm, R.string.Parkingalarm,
			R.string.Illegal_into, R.string.Displacement_alarm, R.string.Burglar_alarm,
			R.string.Prohibition_entering_the_fence, R.string.No_exit_fence_alarm,
			R.string.Emergency_alarm, R.string.Overspeedalarm, R.string.Vibration_alarm,
			R.string.Into_line_alarm, R.string.Alarm_circuit, R.string.Alarm_remove };

	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNumber(String str) {
		return !isEmpty(str) && Pattern.matches("[0-9]+", str);
	}

	public static boolean isEmail(String str) {
		return !isEmpty(str) && Pattern.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+", str);
	}

	/** 中国大陆手机号 */
	public static boolean isPhoneNumberValid(String str) {
		// Eleven digits, a leading 1 and then 3 to 9; Pattern.matches needs the whole string to
		// match, so spaces or a country code prefix fail.
		return !isEmpty(str) && Pattern.matches("1[3-9][0-9]{9}", str);
	}

	public static String getCurrTime() {
		return getCurrTime(TIME_FORMAT);
	}

	public static String getCurrTime(String format) {
		// A new formatter per call, in the default locale and time zone, so concurrent callers
		// share no formatter.
		return new SimpleDateFormat(format).format(new Date());
	}

	/** Milliseconds from start to end, both "yyyy-MM-dd HH:mm:ss"; 0 when either can't be read. */
	public static long getTime(String start, String end) {
		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
		try {
			// A negative result means end is earlier, e.g. start 10:00:05 and end 10:00:00 on the
			// same day give -5000.
			return sdf.parse(end).getTime() - sdf.parse(start).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/** The day after date, in the same format. */
	public static String getNextDate(String date, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(sdf.parse(date));
		} catch (ParseException e) {
			// An unreadable date comes back unchanged rather than moved on.
			return date;
		}
		// Calendar carries into the next month or year, so the last day of a month gives the first
		// of the next.
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		return sdf.format(calendar.getTime());
	}

	/** The text of an alarm code, "" for an unknown code. */
	public static String getAlarmString(int id, Context context) {
		// Codes index ALARM_STRINGS from 0, e.g. 8 gives Overspeedalarm's text; negative codes and
		// codes from 13 up give the empty string.
		if (id < 0 || id >= ALARM_STRINGS.length) {
			return "";
		}
		return context.getString(ALARM_STRINGS[id]);
	}

	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		// 0 here, and the empty string in getVersionName, are returned when the package info
		// cannot be read.
		return info == null ? 0 : info.versionCode;
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? "" : info.versionName;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}
}
