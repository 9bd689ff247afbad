/*
 * Converts chat timestamps between "yyyy-MM-dd HH:mm:ss" strings, Unix seconds and milliseconds,
 * and the short labels shown in chat lists. The parse helpers feed the day, minute and hour
 * difference helpers. formatChatTime combines those differences with isSameWeek, getWeekdayName
 * and the 12/24-hour formatters to pick one label. Every method is static and builds its own
 * SimpleDateFormat on each call, in the device's default time zone, so no formatter object is
 * shared. Many parse failures are caught and turn into an empty string, zero or null, so callers
 * must check for those values.
 */
package ws.cysano.im.ui.chat.date;

import android.content.Context;
import android.provider.Settings;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class DateTimeUtil {
	
	/**
	 * 从字符串里得到时间
	 * @param dateStr - String类型的时间 格式为yyyy-MM-dd HH:mm:ss
	 */
	public static Date parseDateTime(String dateStr) {
		// The ParsePosition form of parse returns null instead of throwing when the text does not
		// match, and it ignores any text after the seconds.
		SimpleDateFormat formaterDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		ParsePosition pos = new ParsePosition(0);
		return formaterDate.parse(dateStr, pos);
	}
		
	/**
	 * @param compareDate - 要作比较的时间
	 * @param consDate - 作为比较的时间
	 * @return 比较两天的时间比较后的时间差
	 */
	public static String daysBetween(String compareDate,String consDate){
		// DateFormat.parse(String) reads from the start of the string and ignores what follows, so
		// full "yyyy-MM-dd HH:mm:ss" strings also work here and become midnight of their date.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		String betweenDays = "";
		try {
			Date compare = df.parse(compareDate);
			Date cons = df.parse(consDate);
			// Both dates are local midnights, so the gap divided by 86,400,000 ms gives whole
			// days, for example "2012-11-13" against "2012-11-11" is 172,800,000 / 86,400,000 = 2.
			// A 23-hour daylight-saving day truncates to 0.
			long between = (compare.getTime() - cons.getTime()) / (1000 * 3600 * 24);
			// The value is absolute, so the order of the arguments does not matter. A parse
			// failure leaves the empty string.
			betweenDays = "" + Math.abs(between);
		} catch (Exception e) {
		}
		return betweenDays;
	}
	
	/**
	 * 由字符串(yyyy-MM-dd,如2009-04-14) 得到此日期的天是星期几
	 * 
	 * @param dateStr - 要查询星期的日期
	 * @return 星期的天
	*/
	public static String getWeekDay(String dateStr) {
		// parseDate returns null when the text does not start with a yyyy-MM-dd date, and setTime
		// cannot take a null Date.
		Date date = parseDate(dateStr);
		Calendar c = Calendar.getInstance(Locale.ENGLISH);
		c.setTime(date);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so "2009-04-14", a Tuesday, yields
		// "3".
		return c.get(Calendar.DAY_OF_WEEK) + "";
	}
    
	
	/**
	 * 格式为：yyyy-MM-dd
	 * 
	 * @param dateStr - 字符型日期
	 */
	public static Date parseDate(String dateStr) {
		SimpleDateFormat formaterDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		ParsePosition pos = new ParsePosition(0);
		return formaterDate.parse(dateStr, pos);
	}
	
	/**
	 * 获取日期对应的星期的名字
	 * 
	 * @param date - 日期
	 * @return 对应的星期的名字
	 */
	public static String getWeekdayName(String date, Context context) {
		// Each digit from getWeekDay maps to a localized string resource. A value outside "1" to
		// "7" would be returned unchanged.
		String dayName = getWeekDay(date);
		if ("1".equals(dayName)) {
			dayName = context.getString(R.string.chat_week_Sunday);
		} else if ("2".equals(dayName)) {
			dayName = context.getString(R.string.chat_week_Monday);
		} else if ("3".equals(dayName)) {
			dayName = context.getString(R.string.chat_week_Tuesday);
		} else if ("4".equals(dayName)) {
			dayName = context.getString(R.string.chat_week_Wednesday);
		} else if ("5".equals(dayName)) {
			dayName = context.getString(R.string.chat_week_Thursday);
		} else if ("6".equals(dayName)) {
			dayName = context.getString(R.string.chat_week_Friday);
		} else if ("7".equals(dayName)) {
			dayName = context.getString(R.string.chat_week_Saturday);
		}
		return dayName;
	}
	
	/**
	 * 获取系统固定格式的时间
	 * 
	 * @return String类型时间
	 * yyyy-MM-dd HH:mm:ss
	 */
	public static String getCurrentDateTime() {
		Date date = new Date();
		// The text uses the same default time zone as the parse methods, so it compares directly
		// with stored times.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		return sdf.format(date);
	}
	
	/**
	 * 判断两个日期是否在同一周
	 */
    public static boolean isSameWeek(Date date1, Date date2) {
    	Calendar cal1 = Calendar.getInstance(Locale.ENGLISH);
    	Calendar cal2 = Calendar.getInstance(Locale.ENGLISH);
        cal1.setTime(date1);
        cal2.setTime(date2);
        // A positive subYear means date1 is in the later year.
        int subYear = cal1.get(Calendar.YEAR) - cal2.get(Calendar.YEAR);
        // 如果年份相同, 比较周数
        if (0 == subYear) {
            // Same year: equal week numbers mean the same week.
            if (cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR)) {
            	return true;
            }
        } else if (1 == subYear && 11 == cal2.get(Calendar.MONTH)) {
            // 如果年份相差一年, 但周数相等, 也有可能在同一周, 如2011-12-31与2012-01-01
            if (cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR)) {
            	// Days at the end of December can carry week 1 of the next year, so this branch
            	// checks week numbers only when the earlier date, cal2, falls in December (MONTH
            	// 11, counted from zero).
            	return true;
            }
        } else if (-1 == subYear && 11 == cal1.get(Calendar.MONTH)) {
            // Mirror case: date1 is the December date in the earlier year.
            if (cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR)) {
            	return true;
            }
        }
        
        // Dates more than one year apart, or a cross-year pair whose earlier date is not in
        // December, are never in the same week.
        return false;
    }
    
    /**
     * 取得两个时间的间隔时间(分钟)
     * 
     * @param dateEnd 指定格式的结束时间
     * @param dateBegin 指定格式的开始时间
     */
	public static long minutesBetween(String dateEnd, String dateBegin) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		long minutesBetween = 0;
		try {
			Date end = sdf.parse(dateEnd);
			Date begin = sdf.parse(dateBegin);
			// Dividing by 60,000 truncates before the absolute value is taken, so a 90-second gap
			// gives 1. A parse failure leaves 0.
			minutesBetween = (end.getTime() - begin.getTime()) / (1000 * 60);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return Math.abs(minutesBetween);
	}
	
	/**
	 * 取得两个时间的间隔小时
	 * @param d1 指定格式的结束时间
	 * @param d2 指定格式的开始时间
	 */
	public static long hoursBetween(String d1, String d2) {
		long minutes = 0;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		try {
			Date date1 = df.parse(d1);
			Date date2 = df.parse(d2);
			// Unlike minutesBetween, the sign is kept: the result is positive when d1 is later.
			// The variable holds whole hours, for example 14:00:00 to 15:59:00 is 119 minutes,
			// which gives 1.
			minutes = (date1.getTime() - date2.getTime()) / (1000 * 60 * 60);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return minutes;
	}
	
	/**
	 * 用来得到两个时间的时间差 单位为分钟 源中的时间(类型为String,单位为毫秒)
	 * @param d1 - 一个时间
	 * @param d2 - 另一个时间
	 * @return long型，两个时间的时间差，分钟为单位
	 */
	public static long minutesSinceTimestamp(long d1, String d2) {
		long minutes = 0;
		long date2;
		try {
			// d2 must be a decimal millisecond count. Any text Long.parseLong rejects gives 0.
			date2 = Long.parseLong(d2);
		} catch (Exception e) {
			return minutes;
		}
		// Truncated to whole minutes first, then made non-negative.
		minutes = Math.abs((d1 - date2) / (1000 * 60));
		return minutes;
	}
	
	/**
	 * 获得两个时间相差时间,返回剩余时间
	 * 
	 * @param date1 yyyy-MM-dd HH:mm:ss
	 * @param date2 yyyy-MM-dd HH:mm:ss
	 */
	public static long remainingHoursOfDay(String date1, String date2) {
		long remainTime = 24;
		// The result is positive only when date2 is at least a full hour after date1. Otherwise,
		// and also on a parse failure, 24 is returned.
		long hoursExceeded = hoursBetween(date2, date1);
		if (hoursExceeded > 0) {
			// Example: 10:00 to 15:30 on the same day is 5 hours, so 19 remain. A gap of 30 hours
			// gives -6, which the floor below raises to 1.
			remainTime = 24 - hoursExceeded;

			if (remainTime > 24) {
				remainTime = 24;
			}
			if (remainTime <= 0) {
				remainTime = 1;
			}
		}
		return remainTime;
	}	
	
	/**
	 * @param dateTime  传入的时间
	 * @return 与系统当前时间相差是否小于5分钟
	 */
	public static boolean isRecent(String dateTime) {
		//计算传入时间与系统当前时间相差的时间
		long regTime = minutesBetween(getCurrentDateTime(), dateTime);
		// The gap is absolute and truncated, so any time less than 5 whole minutes before or after
		// now counts. An unparsable string gives 0 and also counts.
		if (regTime < 5) {
			return true;
		}
		return false;
	}
	
    /**
     * 返回serverTime与当前时间相差的分钟数减去deltaTime
     */
    public static int minutesDiffAdjusted(String serverTime, String deltaTime) {
        int delta = 0;
        // The absolute minutes between serverTime and now are narrowed to int, then deltaTime is
        // subtracted. For example, 10 minutes apart with "3" gives 7. A non-numeric deltaTime
        // throws NumberFormatException.
        delta = (int)DateTimeUtil.minutesBetween(serverTime, DateTimeUtil.getCurrentDateTime());
        return delta - Integer.parseInt(deltaTime);
    }
	
	/**
	 * 格式化时间 - 只显示为星期或者日期或者上午/下午
	 * 
	 * @param time - 输入时间 如 “2012-11-11 12:12:12”
	 * @return String - 返回格式化后的时间
	 */
	public static String formatChatTime(String time, Context context) {

		// 如果传入的时间为空，返回空字符串
		if (StringUtil.isEmpty(time)) {
			// Empty input gives an empty label before any parsing happens.
			return "";
		}
		
		// Only calendar dates are compared, and the gap is absolute, so a future date also counts
		// as some days away.
		String currentDateTime = getCurrentDateTime();
		// 获取传入时间与当前时间相差的天数
		int diffDay = Integer.valueOf(daysBetween(time, currentDateTime));
		/**
		 *   今天     昨天      本周     其他
		 *   4:30PM  Yesterday  星期数   5/11/11
		 */
		
		if (0 == diffDay) {
			// Same calendar date: only the time of day is shown.
			return formatTimeOfDay(context, time);
		} else if (1 == diffDay) {
			// One calendar day apart: the localized "yesterday" string is shown.
			return context.getString(R.string.chat_yesterday);
		} else if (1 < diffDay && diffDay < 7) {
			// 获取这个日期是星期几
			Date currentDate = DateTimeUtil.parseDateTime(currentDateTime);
			Date targetDate = DateTimeUtil.parseDateTime(time);
			// For gaps of 2 to 6 days the weekday name is used only inside the current week. A
			// date 3 days back that falls in the previous week gets MM/dd/yy instead.
			if (isSameWeek(currentDate, targetDate)) {
				return getWeekdayName(time, context);
			} else {
				// 比如 5/11/11
				return formatShortDate(time);
			}
		} else {
			// 比如 5/11/11 ;
			return formatShortDate(time);
		}
	}
	
	/**
	 * 将unix时间戳---->yyyy-MM-dd HH:mm:ss
	 */
	public static String formatUnixTime(String timeUnix1) {
		// The input is in seconds and may carry a fraction. It is scaled to milliseconds, and
		// DecimalFormat "#" rounds it to an integer string with no grouping, so "1.5" becomes
		// "1500". Non-numeric text throws NumberFormatException.
		double unixTimeMillis = Double.parseDouble(timeUnix1);
		unixTimeMillis *= 1000;
		DecimalFormat df = new DecimalFormat("#");
		String unixTime = df.format(unixTimeMillis);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		Date date = new Date(Long.parseLong(unixTime));
		return sdf.format(date);
	}
	
	/**
	 * unix时间戳------>yyyy-MM-dd HH:mm:ss
	 */
	public static String formatUnixTimeFull(String unixTime) {
		// Same conversion as formatUnixTime.
		double unixTimeMillis = Double.parseDouble(unixTime);
		unixTimeMillis *= 1000;
		DecimalFormat df = new DecimalFormat("#");
		String unixTimeRet = df.format(unixTimeMillis);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		Date date = new Date(Long.parseLong(unixTimeRet));
		return sdf.format(date);
	}
	
	/**
	 * unix时间戳------> yyyy-MM-dd HH:mm
	 */
	public static String formatUnixMinutes(String unixTime) {
		double unixTimeMillis = Double.parseDouble(unixTime);
		unixTimeMillis *= 1000;
		DecimalFormat df = new DecimalFormat("#");
		String unixTimeRet = df.format(unixTimeMillis);
		// Same conversion, but the pattern drops the seconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
		Date date = new Date(Long.parseLong(unixTimeRet));
		return sdf.format(date);
	}
	/**
	 * 将当前时间转换为unix时间戳
	 */
	/**
	 * A message timestamp of the core as milliseconds: timestamps given in seconds are scaled,
	 * millisecond values are kept.
	 */
	public static long toLocalTime(long timestamp) {
		// Positive values below 100,000,000,000 are taken as seconds, for example 1352610732
		// becomes 1352610732000, while 1352610732000 passes through. Zero and negatives are
		// returned as they are.
		return (timestamp > 0 && timestamp < 100000000000L) ? timestamp * 1000L : timestamp;
	}

	public static String currentUnixSeconds() {
		Date d = new Date();
		long time = (d.getTime());
		// The double division keeps the milliseconds as a fraction. String concatenation uses
		// Double.toString, which writes values of this size in E notation such as
		// "1.352610732123E9". Double.parseDouble in formatUnixTime accepts that form.
		return ((double) time / 1000) + "";
	}
	
	/**
	 * 将时间yyyy-MM-dd HH:mm:ss转换为unix时间戳
	 */
	public static String toUnixSeconds(String time) {
		String timeUnix = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		Date date;
		try {
			date = sdf.parse(time);
			// Same seconds-as-double text as currentUnixSeconds. A parse failure leaves the empty
			// string.
			timeUnix = ((double) date.getTime() / 1000) + "";
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return timeUnix;
	}
	
	/**
	 * 返回还有多长时间删除
	 */
	public static String formatDeleteCountdown(int minutes, Context context) {
		StringBuffer tipsString = new StringBuffer();

		// 小于60分钟按分钟显示
		if (minutes < 60) {
			// Anything under 60 minutes is shown in minutes, including 0 and negative values.
			tipsString.append(context.getString(R.string.Key_6056_delete_in_min, minutes));
		} else if (minutes >= 60 && minutes < 24 * 60) {
			// 统一升为小时
			int hour = minutes / 60;
			// Integer division truncates, so 119 minutes is shown as 1 hour.
			tipsString.append(context.getString(R.string.Key_6057_delete_in_h, hour));
		} else {
			int day = minutes / (60 * 24);
			// From 1440 minutes up, whole days are shown, truncated, so 2879 minutes is 1 day.
			tipsString.append(context.getString(R.string.Key_6058_delete_in_d, day));
		}

		return tipsString.toString();
	}
	
	/**
	 * @param s - unix时间戳--->yyyy-MM-dd HH:mm:ss
	 */
	public static String formatTimestampSeconds(long s) {
		Date date = new Date(s * 1000);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		return sdf.format(date);
	}
	
	/**
	 * @param s - 毫秒时间戳--->yyyy-MM-dd HH:mm:ss
	 */
	public static String formatTimestampMillis(long s) {
		Date date = new Date(s);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		return sdf.format(date);
	}
	
	/**
	 * 显示持续时间
	 * @param duration 毫秒为单位
	 * @return 持续时间, 格式为：00:00
	 */
	public static String formatDuration(int duration) {
		StringBuffer durationStr = new StringBuffer();
		// 秒
		int second = duration / 1000;

		// The milliseconds are truncated to whole seconds first, so 9,999 ms shows as "00:09".
		if (second < 60) {
			durationStr.append("00:");
			if (second < 10) {
				durationStr.append("0").append(second);
			} else {
				durationStr.append(second);
			}
		} else {
			// 分钟
			int minute = second / 60;
			// Minutes are never rolled into hours, so 3,725,000 ms, which is 3725 s, gives
			// "62:05", and 100 minutes or more give three digits.
			if (minute < 10) {
				durationStr.append("0");
			}
			durationStr.append(minute).append(":");
			int s2 = second % 60;
			if (s2 < 10) {
				durationStr.append("0").append(s2);
			} else {
				durationStr.append(s2);
			}
		}
		
		return durationStr.toString();
	}
	
	/**
	 * 格式化时间，只显示时间，没有日期
	 * 输入：yyyy-MM-dd HH:mm:ss    
	 * 输出：HH:mm
	 * @param s - 被格式化的时间
	 * @return 格式化后的时间,如 5:30 PM
	 */
	public static String formatTimeOfDay(Context context, String s) {
		// Both branches expect "yyyy-MM-dd HH:mm:ss". The 24-hour branch keeps the text between
		// the space and the last colon ("2012-11-11 12:12:12" gives "12:12"). The 12-hour branch
		// reads fixed character offsets.
		int h = 0;
		int m = 0;
		boolean amSymbol = true; // 是否是AM
		
		if (StringUtil.isEmpty(s)) {
			return "";
		}
		
		// 判断系统是24小时还是12小时
		if (is24HourFormat(context)) {
			// 24时间制
			String timeArray[] = s.split(" ");
			// 取到小时 和分钟的地址
			int hIndex = timeArray[1].lastIndexOf(":");
			// 取到小时和分钟
			s = timeArray[1].substring(0, hIndex);
		} else {
			// 12时间制
			h = Integer.valueOf(s.substring(11, 13));
			// Offsets 11–13 and 14–16 are the HH and mm of the fixed pattern. A shorter string
			// throws StringIndexOutOfBoundsException.
			m = Integer.valueOf(s.substring(14, 16));
			/**
			 * 时间格式yyyy-MM-dd HH:mm:ss
			 */
			if (0 == h) {
				// Hour 0 becomes 12 AM, 12 stays 12 PM, and 13–23 drop by 12, so 16:30 is 4 PM.
				h = 12;
				amSymbol = true; // am
			} else if (12 == h) {
				amSymbol = false; // pm
			} else if (0 < h && h < 12) {
				amSymbol = true; // am
			} else if (12 < h && h < 24) {
				h = h - 12;
				amSymbol = false; // pm
			} else {
				amSymbol = false;
			}

			// parseDate reads only the date part. The converted hour is then set and printed with
			// "hh", so 16:05 becomes "2012-11-11 04:05", then "4:05", then "4:05 PM". If parseDate
			// returns null, s is returned unchanged.
			Date date = parseDate(s);
			if (date != null) {
				// 设置date里面的时间
				date.setHours(h);
				// 设置date里面的分钟
				date.setMinutes(m);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.ENGLISH);
				s = sdf.format(date);
				if (amSymbol) {
					s = extractTimePart(s) + " AM";
				} else {
					s = extractTimePart(s) + " PM";
				}
			}
		}

		return s;
	}

	/**
	 * 格式化为时间： 
	 * 输入：yyyy-MM-dd HH:mm:ss 
	 * 输出：MM/dd/yy HH:mm aa
	 * @param date 被格式化的时间
	 * @return 格式化后的时间,如5/11/11 5:30 PM
	 */
	public static String formatDateTimeAmPm(String date, Context context) {
		boolean amSymbol = true; // 默认是 AM
		// 判断系统是24小时还是12小时
		if (is24HourFormat(context)) {
			// 24时间制
			date = formatShortDateTime(date);
		} else {
			// 12时间制
			int h = Integer.valueOf(date.substring(11, 13));
			// Same fixed offsets and the same hour mapping as formatTimeOfDay.
			int m = Integer.valueOf(date.substring(14, 16));
			/**
			 * 时间格式yyyy-MM-dd HH:mm:ss
			 */
			if (0 == h) {
				h = 12;
				amSymbol = true;
			} else if (12 == h) {
				amSymbol = false; // pm
			} else if (0 < h && h < 12) {
				amSymbol = true;
			} else if (12 < h && h < 24) {
				h = h - 12;
				amSymbol = false; // pm
			} else {
				amSymbol = false;
			}

			Date resultDate = parseDate(date);
			if (resultDate != null) {
				// 设置date里面的时间
				resultDate.setHours(h);
				// 设置date里面的分钟
				resultDate.setMinutes(m);
				// "HH" is applied to an hour already reduced to 1–12, and the leading zero is
				// kept. So "2012-11-11 16:30:00" gives "11/11/12 04:30 PM".
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm", Locale.ENGLISH);
				date = sdf.format(resultDate);
				if (amSymbol) {
					date = date + " AM";
				} else {
					date = date + " PM";
				}
			}
		}

		return date;
	}
	
	/**
	 *  取出时间部分并去掉开头的0
	 *  输入时间格式    yyyy-MM-dd hh:mm
	 *  输出时间：  如 1:54
	 * @param destDate
	 */
	private static String extractTimePart(String destDate) {
		// The input must contain a space, and only the text after the first space is kept.
		String[] ary = destDate.split(" ");
		String part = ary[1].trim();
		//获取第一个字符，判断是不是0
		String ch = part.substring(0,1);
		// Only one leading zero is removed, so "01:08" becomes "1:08" and "12:05" is unchanged.
		if("0".equals(ch)) {
			//只取后面的值   变换01:08-----------》变为1:08
			part = part.substring(1, part.length());
		}
		return part;
	}
	
	/**
	 * 判断系统为12时制还是24时制
	 */
	public static boolean is24HourFormat(Context cxt) {
		String timePatternSys = Settings.System.getString(cxt.getContentResolver(), Settings.System.TIME_12_24);
		// An unset value (null) or anything other than exactly "24" means 12-hour mode.
		if ((null != timePatternSys) && timePatternSys.equals("24")) {
			return true;
		}
		return false;
	}
	
	/**
	 * 格式化时间为： 
	 * 输入：yyyy-MM-dd HH:mm:ss 
	 * 输出：MM/dd/yy HH:mm 
	 */
	public static String formatShortDateTime(String dateStr) {
		SimpleDateFormat oldFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		SimpleDateFormat formatDate = new SimpleDateFormat("MM/dd/yy HH:mm", Locale.ENGLISH);
		String formatter = "";
		try {
			// A ParseException leaves the empty string.
			formatter = formatDate.format(oldFormat.parse(dateStr));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return formatter;
	}
	
	/**
	 * 格式化时间，输出： 
	 * 输入：yyyy-MM-dd HH:mm:ss 
	 * 输出：MM/dd/yy    05/10/13，2013年5月10日
	 */
	public static String formatShortDate(String date) {
		SimpleDateFormat oldFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		SimpleDateFormat formatDate = new SimpleDateFormat("MM/dd/yy", Locale.ENGLISH);
		String formatter = "";
		try {
			// "2013-05-10 08:00:00" gives "05/10/13". A ParseException gives the empty string.
			formatter = formatDate.format(oldFormat.parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return formatter;
	}
	
	public static String parseToUnixSeconds(String dateString) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
		Date date = null;
		try {
			// The pattern with seconds is tried first. A "yyyy-MM-dd HH:mm" string fails it and is
			// then read by the shorter pattern.
			date = sdf.parse(dateString);
		} catch (ParseException e) {
			try {
				date = sdf2.parse(dateString);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		}
		if (null != date) {
			// Seconds are returned as Double.toString text, and "" is returned if both patterns
			// fail.
			return (((double) date.getTime()) / 1000) + "";
		}
		return "";
	}
	
	public static String normalizeDateTime(String dateString) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
		Date date = null;
		try {
			// Input that already parses with seconds is returned as it was given, including any
			// trailing text.
			date = sdf.parse(dateString);
		} catch (ParseException e) {
			try {
				date = sdf2.parse(dateString);
			} catch (ParseException e1) {
				e1.printStackTrace();
				return "";
			}
			// Minute-only input gets zero seconds, so "2012-11-25 15:20" becomes "2012-11-25
			// 15:20:00".
			dateString += ":00"; // 补齐秒
			return dateString;
		}

		return dateString;
	}
	
	/**
	 * 格式化为时间到分钟,只到到分钟  如 2012年11月25日 15:20
	 * 输入：yyyy-MM-dd HH:mm:ss
	 * 输出：yyyy-MM-dd HH:mm
	 * @param date 被格式化时间
	 * @return 格式化后的时间
	 */
	public static String formatDateMinutes(String date) {
		SimpleDateFormat oldFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
		String formatter = "";
		try {
			// Seconds are dropped, not rounded, so 15:20:59 gives 15:20. A ParseException gives
			// the empty string.
			formatter = formatDate.format(oldFormat.parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return formatter;
	}
}
