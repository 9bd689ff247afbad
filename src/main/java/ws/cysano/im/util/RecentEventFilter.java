/*
 * Drops duplicate events: isRecentlySeen returns true for a sender and timestamp key among the
 * last 100 recorded, and otherwise records the key.
 */
package ws.cysano.im.util;

import java.util.LinkedList;

/**
 * A filter for recent events.
 * Remembers the last 100 sender/timestamp keys.
 *
 */

public class RecentEventFilter {

    private static LinkedList<String> recentKeys = new LinkedList<String>();

    public static boolean isRecentlySeen(long sender, long timestamp) {

        String key = sender + "_" + timestamp;

        if (recentKeys == null) {
            recentKeys = new LinkedList<String>();
        }

        if (recentKeys.contains(key)) {
            return true;
        }
        else {
            // New keys go to the front, so the oldest falls off the end.
            recentKeys.addFirst(key);
            if (recentKeys.size() > 100) {
                recentKeys.removeLast();
            }
            return false;
        }

    }

}
