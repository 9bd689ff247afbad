/*
 * Turns a feed publication date into "month-day hour:minute" text by splitting it into tokens and
 * picking them by position.
 */
package ws.cysano.im.ui.cmn.misc;

/**
 * format pubdate string to "MM-dd HH:mm"
 */
public class PubDateFormatter {

    public static String formatPubDate(String pubDate) {
        String rtn = "";
        String[] segArray = pubDate.split("\\s+|:|-");

        // A first token ending in a comma marks the weekday form, with day, month name, year, hour
        // and minute in tokens 1 to 5. Otherwise tokens 1 to 4 are month, day, hour and minute.
        if (segArray[0].endsWith(",")) {
            rtn = toMonthNumber(segArray[2]) + "-" + segArray[1] + " "
                    + segArray[4] + ":" + segArray[5];
        } else {
            rtn = segArray[1] + "-" + segArray[2] + " " + segArray[3] + ":"
                    + segArray[4];
        }
        return rtn;
    }

    private static String toMonthNumber(String monthName) {
        String rtn = "0";
        String[] monthList = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
                "Aug", "Sep", "Oct", "Nov", "Dec" };
        for (int i = 0; i < monthList.length; i++) {
            if (monthList[i].equalsIgnoreCase(monthName)) {
                // "Mar" at index 2 becomes 3 and then "03"; "Nov" at index 10 becomes "11"; an
                // unknown name leaves "0".
                rtn = ++i < 10 ? ("0" + i) : String.valueOf(i);
                break;
            }
        }
        return rtn;
    }

}
