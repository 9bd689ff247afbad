package ws.cysano.im.ui.cmn.rss2;

import android.content.Context;
import android.content.Intent;

import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.ui.cmn.RssNewsListActivity;
import ws.cysano.im.util.AppPackageUtil;

/**
 * Opens {@link RssNewsListActivity} when it is available.
 */

public class RssLauncher {
    /**
     * Returns an intent that opens {@link RssNewsListActivity} in a new task,
     * or null when the list is not available.
     */
    public static Intent getRssIntent(Context context) {
        // Both methods need isCmnApp and at least one stored account. Otherwise this returns null,
        // so callers must check for it.
        int count = AccountStore.getUserCount(context);
        Intent rtn = null;
        if (AppPackageUtil.isCmnApp(context) && count > 0) {
            rtn = new Intent(context, RssNewsListActivity.class);
            // NEW_TASK lets a non-activity context start this intent.
            rtn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return rtn;
    }

    /**
     * Same check as getRssIntent, but no NEW_TASK flag is added here.
     */
    public static void openRssList(Context context) {
        int count = AccountStore.getUserCount(context);
        if (AppPackageUtil.isCmnApp(context) && count > 0) {
            Intent intent = new Intent(context, RssNewsListActivity.class);
            context.startActivity(intent);
        }
    }
}
