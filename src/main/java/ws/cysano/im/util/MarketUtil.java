package ws.cysano.im.util;

import android.content.Context;

import ws.cysano.im.database3.PreferenceKeys;

/**
 * The market channel the app was first installed from. The first start records the channel of
 * the build; later starts (also after an update from another market) report that first one.
 */
public class MarketUtil {
    private static final String FIRST_MARKET_KEY = "firstMarketId";

    public static String getFirstMarketId(Context context) {
        String first = PreferenceKeys.getString2(FIRST_MARKET_KEY, context);
        if (StringUtil.isEmpty(first)) {
            first = FileUtil.getChannel(context);
            if (!StringUtil.isEmpty(first)) {
                PreferenceKeys.putString2(FIRST_MARKET_KEY, first, context);
            }
        }
        return first;
    }
}
