/*
 * Static text helpers for input validation, hex conversion, random strings and chat timestamp
 * display. formatMessageTime is the only helper that needs a Context, for the 24-hour setting and
 * the localized today, yesterday, am and pm strings.
 */
package ws.cysano.im.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import ws.cysano.privatecall.R;

public class StringUtil {

    /**
     * True when the text has exactly one comma, starts with "(" and ends with ")". For example,
     * "(1,5)" splits into "(1" and "5)" and passes, while "(1,2,3)" gives three parts and fails.
     */
    public static boolean isRangeText(String text) {
        boolean result = false;
        if (!isEmpty(text)) {
            String[] texts = text.split(",");
            if (texts.length == 2) {
                if (texts[0].startsWith("(") && texts[1].endsWith(")")) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Null or empty text gives null, but whitespace-only text is trimmed to an empty string, not
     * null.
     */
    public static String trimToNull(String text) {
        return isEmpty(text) ? null : text.trim();
    }

    public static boolean isEmpty(String text) {
        return text == null || "".equals(text);
    }

    /**
     * Only ASCII digits count, so null or empty text is false and other Unicode digits fail.
     */
    public static boolean isDigitsOnly(String text) {
        boolean result = false;
        if (!isEmpty(text)) {
            result = true;
            char[] chars = text.toCharArray();

            for (char c : chars) {
                if (!"0123456789".contains(new Character(c).toString())) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Accepts 4 to 16 characters inclusive; null text throws.
     */
    public static boolean isLengthInRange(String text) {
        boolean result = false;
        int length = text.length();
        if (length >= 4 && length <= 16) {
            result = true;
        }
        return result;
    }

    /**
     * @param time timeStr format is "yyyy-mm-dd hh:mm:ss"
     * @return messageTimeStr
     */
    public static String formatMessageTime(String time, Context context, boolean isNeedShortTime) {
        // Hour and minute are read by fixed position, so the input needs at least sixteen
        // characters in "yyyy-MM-dd HH:mm" layout.
        int hour = Integer.valueOf(time.substring(11, 13));
        int minute = Integer.valueOf(time.substring(14, 16));

        boolean is24HourFormat = DateFormat.is24HourFormat(context);
        boolean isAM = false;
        // In 12-hour mode the hour is folded into 1 to 12 and remembered as am or pm: 0 becomes 12
        // am, 12 stays 12 pm, and 14 becomes 2 pm.
        if (!is24HourFormat) {
            if (hour == 0) {
                isAM = true;
                hour = 12;
            } else if (hour == 12) {
                isAM = false;
            } else if (hour > 0 && hour < 12) {
                isAM = true;
            } else if (hour > 12 && hour < 24) {
                hour = hour - 12;
                isAM = false;
            }
        }

        Date date = DateUtil.parseDate(time);

        if (date != null) {
            String yesterdayStr = null;
            String todayStr = null;
            // The folded hour is written back into the date, so the HH:mm pattern prints 02:05 for
            // 14:05 in 12-hour mode.
            date.setHours(hour);
            date.setMinutes(minute);

            // yesterdayStr receives the day label, today or yesterday, and todayStr the clock
            // text. Older dates get no label and a full date-time instead.
            if (DateUtils.isToday(date.getTime())) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                yesterdayStr = context.getResources().getString(R.string.today);
                todayStr = sdf.format(date);
            } else if (isYesterday(date)) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                yesterdayStr = context.getResources().getString(R.string.yesterday);
                todayStr = sdf.format(date);
            } else {
                SimpleDateFormat sdf;
                if (isNeedShortTime) {
                    sdf = new SimpleDateFormat("MM-dd HH:mm");
                } else {
                    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                }
                todayStr = sdf.format(date) + " ";
            }

            time = todayStr;
            // Example for 14:05 today in 12-hour mode, with an am string that contains "am": the
            // result is the today label, a space, "02:05" and then the pm string.
            if (!is24HourFormat) {
                String am = context.getResources().getString(R.string.friends_am);
                String pm = context.getResources().getString(R.string.friends_pm);

                // Localized am string contains "am": put the am/pm string right after the time
                if (am.contains("am")) {
                    if (yesterdayStr != null) {
                        time = yesterdayStr + " " + todayStr + (isAM ? am : pm);
                    } else {
                        time = todayStr + (isAM ? am : pm);
                    }
                } else {
                    //am pm is on the start of the time string
                    if (yesterdayStr != null) {
                        // 2:15am turn to:   am 2:15
                        time = yesterdayStr + " " + (isAM ? am : pm) + todayStr;
                    } else {
                        // 2:15am turn to:   am 2:15
                        time = (isAM ? am : pm) + todayStr;
                    }
                }
            } else {
                if (yesterdayStr != null) {
                    time = yesterdayStr + " " + todayStr;
                }
            }
        }

        return time;
    }

    /**
     * Compares calendar fields only: the same year and month, and a day of the month exactly one
     * lower than now.
     */
    public static boolean isYesterday(Date date) {
        boolean result = false;

        Date now = new Date();
        if (date.getYear() == now.getYear() && date.getMonth() == now.getMonth()) {
            if (now.getDate() - date.getDate() == 1) {
                result = true;
            }
        }

        return result;
    }

    // Chinese characters count as two
    public static int getDisplayLength(String src) {
        // Example: "ab中" counts 1 + 1 + 2 = 4, since only characters from U+4E00 to U+9FA5 count
        // double.
        int flag = 0;
        int len = 0;

        while (flag < src.length()) {
            String str = src.substring(flag, flag + 1);
            if (str.matches("[\u4E00-\u9FA5]")) {
                len = len + 2;
            } else {
                len++;
            }
            flag++;
        }
        return len;
    }

    public static boolean isChinese(char c) {
        return c >= 0x4e00 && c <= 0x29fa5;
    }

    public static boolean isValidLength(String input) {
        return isLengthInRange(input);
    }

    public static long parseHexLong(String text) {
        // Null or non-hex text yields -1, the same result as parsing "-1", so callers cannot tell
        // them apart; "ff" gives 255.
        long result = -1;
        try {
            result = Long.valueOf(text, 16);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Each byte becomes two lowercase hex digits, with a leading zero where needed, so {0x0A,
     * 0xFF} gives "0aff". Null or empty input gives null, not an empty string.
     */
    public static String bytesToHex(byte[] content) {
        StringBuilder sb = new StringBuilder("");
        String result = null;
        if (content != null && content.length > 0) {
            for (int i = 0; i < content.length; i++) {
                String hex = Integer.toHexString(content[i] & 0xFF);
                if (hex.length() < 2) {
                    sb.append(0);
                }
                sb.append(hex);
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Each character is a digit with probability one half, otherwise a letter whose case is also a
     * coin flip. A length of zero or less returns an empty string.
     */
    public static String randomString(int lenth) {
        Random rand = new Random();
        String randomString = "";
        for (int i = 0; i < lenth; i++) {
            boolean isChar = (rand.nextBoolean());
            if (isChar) { // output letterA-Z or a-z
                int choice = rand.nextBoolean() ? 65 : 97; // upper or lower case
                randomString += (char) (choice + rand.nextInt(26));
            } else { // output Number 0-9
                randomString += String.valueOf(rand.nextInt(10));
            }
        }
        return randomString;
    }
}
