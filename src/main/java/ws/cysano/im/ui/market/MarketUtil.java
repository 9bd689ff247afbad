/*
 * Records in preferences whether the market screen has been shown, and tests whether the current
 * time falls inside a fixed market window.
 */
package ws.cysano.im.ui.market;

import android.content.Context;

import java.util.Date;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.AppDataManager;

public class MarketUtil {
    private static String MARKET_TIMES = "marketTimes";
    private static String MARKET_KID = "marketKID";

    /**
     * Zeroes the shown counter, which makes hasShownMarket return false, and clears the stored id.
     */
    public static void resetMarketTimes(Context context) {
        PreferenceKeys.putInt2(MARKET_TIMES, 0, context);
        PreferenceKeys.putString2(MARKET_KID, "", context);
    }

    public static boolean isMarketPeriod() {
        // Returns false until AppDataManager holds a context.
        if (AppDataManager.peekInstance().getContext() == null) return false;
        // The deprecated Date constructor takes the year minus 1900 and a zero-based month, in the
        // device's local time zone; hour 24 rolls over to midnight of the following day. Both
        // bounds are compared strictly.
        Date marketStart = new Date(2014 - 1900, 3 - 1, 12, 0, 0, 0);
        Date marketEnd = new Date(2014 - 1900, 3 - 1, 20, 24, 0, 0);
        long now = System.currentTimeMillis();
        return now > marketStart.getTime() && now < marketEnd.getTime();
    }

    public static boolean hasShownMarket(Context context) {
        return PreferenceKeys.getInt2(MARKET_TIMES, context) > 0;
    }
}
