/*
 * Formats Date and Calendar values with StringUtil's DATETIME_FORMAT, the Calendar variant going
 * through getTime.
 */
package com.eltevel.utils.lang;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间工具
 */
public class DateTimeUtils {

	public static String date2StrDateTime(Date date) {
		return StringUtil.dateToString(date, StringUtil.DATETIME_FORMAT);
	}

	public static String calendar2StrDateTime(Calendar cal) {
		return date2StrDateTime(cal.getTime());
	}

	public static Calendar now2Calendar() {
		return Calendar.getInstance();
	}
}
