/*
 * Converts between Date objects, epoch milliseconds and the "yyyy-MM-dd" and "yyyy-MM-dd HH:mm:ss"
 * text forms, and does small duration sums in seconds, minutes and days. Most methods build a
 * fresh SimpleDateFormat on each call. The two static formatters are used only by the
 * relative-date methods, which swap today's or yesterday's date text for a localized word.
 * Failures are mostly absorbed, so callers get null, an empty string, 0 or the input millis
 * instead of an exception.
 */
package ws.cysano.im.util;

import android.content.Context;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * These two render the date and the full timestamp that formatRelativeTime and
     * formatRelativeDateString search and replace, in the default locale.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Unlike the other formatters in this class, this one pins the English locale instead of using
     * the device default.
     */
    public static String getCurrentDateTime() {
        Date date = new Date();
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(date);
    }

    public static String getCurrentDate() {
        Date date = new Date();
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static String formatDateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * The ParsePosition overload returns null for unparsable text instead of throwing
     * ParseException, and it ignores anything after a valid date.
     */
    public static Date parseDate(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        ParsePosition pos = new ParsePosition(0);
        Date strtodate = dateFormat.parse(date, pos);
        return strtodate;
    }

    /**
     * Gives whole days as start minus end, truncated toward zero: a start ten days after the end
     * gives "10", and the reverse gives "-10". A parse failure returns the empty string.
     */
    public static String daysBetween(String startDate, String endDate) {
        long day = 0;
        long oneDayMilliseconds = 24 * 60 * 60 * 1000;
        String days = "";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date start = null;
        Date end = null;
        try {
            start = formatter.parse(startDate);
            end = formatter.parse(endDate);
            day = (start.getTime() - end.getTime()) / oneDayMilliseconds;
            days = day + "";
        } catch (Exception e) {
            return days;
        }
        return days;
    }

    /**
     * For example, 1000.0 and "5" give 301000.0. Minutes that are not numeric throw
     * NumberFormatException.
     */
    public static double addMinutesToMillis(double originalMillisecond,
                                            String minutes) {
        return originalMillisecond + Integer.parseInt(minutes) * 60 * 1000;
    }

    /*
     * Formats a duration in seconds as HH:mm:ss
     */
    public static String formatDuration(long second) {
        String durationStr = "";
        long s = second;
        long m = 0;
        long h = 0;
        // Under 59 seconds only the seconds are filled, so 7 gives "00:00:07". Otherwise 125 gives
        // "00:02:05", and from 59 minutes the hours are split off too, so 3725 gives "1:02:05"
        // with the hour unpadded.
        if (s < 59) {
            durationStr = "00:00:" + (s < 10 ? "0" + s : s);
        } else {
            m = s / 60;
            s = s % 60;
            if (m < 59) {
                durationStr = "00:" + (m < 10 ? "0" + m : m) + ":" + (s < 10 ? "0" + s : s);
            } else {
                h = m / 60;
                m = m % 60;
                durationStr = h + ":" + (m < 10 ? "0" + m : m) + ":" + (s < 10 ? "0" + s : s);
            }
        }
        return durationStr;
    }

    /**
     * For example, "01:02:03" gives 3723. A null string, missing fields or non-numeric parts are
     * logged and give 0.
     */
    public static Long parseDurationToSeconds(String duration) {
        long second = 0l;
        try {
            String[] s = duration.split(":");
            second = (Long.parseLong(s[0]) * 60 * 60) + (Long.parseLong(s[1]) * 60)
                    + Long.parseLong(s[2]);
        } catch(Throwable e){
            Logger.error("DateUtil", "getLongTime error--> duration=" + duration);
        }
        return second;
    }

    /**
     * parse "yyyy-MM-dd HH:mm:ss" to milliseconds
     *
     */
    public static long parseDateTimeMillis(String date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long milSecond = 0;
        try {
            // On a parse failure the stack trace is printed and 0 is returned.
            milSecond = formatter.parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return milSecond;
    }

    /**
     * Convert a duration in milliseconds to a total days (rounded up)
     */
    public final static int millisToDays(long millis) {
        // Partial days round up: 1 ms gives 1, 90,000,000 ms gives 2, and 0 gives 0.
        return (int)Math.ceil(millis/(1000*60*60*24f));
    }

    /** The same for a time kept as a double, as PhoneBean.expireTime. */
    public final static int millisToDays(double millis) {
        // The cast drops fractional milliseconds before rounding.
        return millisToDays((long) millis);
    }

    /**
     * Converts milliseconds into 3 elements: [hours, minutes, seconds]
     */
    public static final int[] splitDuration(long millis) {
        int[] durationSplit = new int[3];
        // Hours are truncated, minutes come from the remainder, and the leftover seconds round up,
        // so 3,723,500 ms gives [1, 2, 4].
        durationSplit[0] = (int) (millis/(1000*60*60f));
        durationSplit[1] = (int)((millis-durationSplit[0]*(1000*60*60f))/(1000*60f));
        durationSplit[2] = (int)Math.ceil((millis-durationSplit[0]*(1000*60*60f)-durationSplit[1]*(1000*60f))/1000f);
        return durationSplit;
    }

    /**
     * format the date to include relative dates, such as "Yesterday" or "Today"
     */
    public static final String formatRelativeTime(Context context, long date){
        // The timestamp is formatted in full and today's date text is replaced. A time from today
        // at 09:30:00 comes back as "Today 09:30:00", or with the Chinese word when FileUtil
        // reports Chinese.
        String todayDate = dateFormat.format(new Date());
        String dateTime= "";

        if (FileUtil.isChineseLanguage(context)) {
            dateTime = dateTimeFormat.format(new Date(date)).replace(todayDate, "今天");
        }else{
            dateTime = dateTimeFormat.format(new Date(date)).replace(todayDate, "Today");
        }

        // Yesterday is taken as exactly 24 hours before now. Its date only matches when the string
        // was not already rewritten as today.
        String yesterdayDate = dateFormat.format(new Date(System.currentTimeMillis() - 24*60*60*1000));
        if (FileUtil.isChineseLanguage(context)) {
            dateTime = dateTime.replace(yesterdayDate, "昨天").trim();
        }else{
            dateTime = dateTime.replace(yesterdayDate, "Yesterday").trim();
        }

        return dateTime;
    }

    public static final String formatRelativeDateString(Context context, String date){
        // Applies the same substitution to the caller's string, which stays unchanged unless it
        // contains a date in "yyyy-MM-dd" form.
        String todayDate = dateFormat.format(new Date());
        String dateTime= "";

        if (FileUtil.isChineseLanguage(context)) {
            dateTime = date.replace(todayDate, "今天");
        }else{
            dateTime = date.replace(todayDate, "Today");
        }

        String yesterdayDate = dateFormat.format(new Date(System.currentTimeMillis() - 24*60*60*1000));
        if (FileUtil.isChineseLanguage(context)) {
            dateTime = dateTime.replace(yesterdayDate, "昨天").trim();
        }else{
            dateTime = dateTime.replace(yesterdayDate, "Yesterday").trim();
        }

        return dateTime;
    }

    public static long currentTimeMillis() {
        return new Date().getTime();
    }

    /**
     * The time cut to what the pattern shows: millis formatted with pattern and read back, so
     * with "yyyy-MM-dd HH:mm:ss" the milliseconds drop out. Unparsable output gives millis.
     */
    public static double formatTimestampAsDouble(long millis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        try {
            return format.parse(format.format(new Date(millis))).getTime();
        } catch (java.text.ParseException e) {
            return millis;
        }
    }
}
