/*
 * Tracks chat items by a vertical offset and marks each one read once scrolling uses up its
 * offset. itemOffsets maps item id to offset. For each entry, onListScrolled either shifts the
 * offset by the scroll distance or, when the offset is used up, calls markMessageRead on activity
 * and drops the entry. activity must be set before any scroll while the map holds entries. All of
 * this state is static, so every caller of getInstance shares it.
 */
package ws.cysano.im.ui.chat.fileprogress;

import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

public class ChatPositionTracker {
    public ChatListViewActivity activity;
    private static ChatPositionTracker instance;
    /**
     * Thread-safe map whose key is the id of an item and whose value is that
     * item's offset.
     */
    public static ConcurrentHashMap<Long, Integer> itemOffsets = new ConcurrentHashMap<Long, Integer>();
    /**
     * Bounds how far an item with a positive offset may move on a negative scroll.
     */
    public static int viewportHeight;

    public static synchronized ChatPositionTracker getInstance() {
        if (instance == null) {
            instance = new ChatPositionTracker();
        }
        return instance;
    }

    /**
     * Offsets of exactly 0 are never changed, and a distance of 0 ends the loop at the first
     * entry, leaving the map as it is. The int cast truncates, so a distance of 12.7 moves offsets
     * by 12. Removing entries during the walk is allowed because ConcurrentHashMap iterators are
     * weakly consistent.
     */
    public void onListScrolled(float measureDistance) {
        Log.i("ChatItemPositionInScreen", "map size = " + itemOffsets.size());
        // items whose offset is covered by the scroll distance are reported to the activity and dropped
        Iterator<Map.Entry<Long, Integer>> entries = itemOffsets.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<Long, Integer> entry = entries.next();
            Long key = entry.getKey();
            Integer item_top = entry.getValue();

            if (measureDistance < 0) {
                if (item_top < 0) {
                    // Example: offset -30 with distance -50 is used up (30 ≤ 50), so the item is
                    // marked read; offset -80 becomes -30 instead.
                    if (Math.abs(item_top) <= Math.abs(measureDistance)) {
                        Log.i("ChatItemPositionInScreen", "up ---> down =  moveDistance = " + measureDistance + " , itemHeight =" + item_top);
                        activity.markMessageRead(key);
                        removeItem(key);
                    } else {
                        itemOffsets.put(key, item_top + (int) Math.abs(measureDistance));
                    }
                } else if (item_top > 0) {
                    Integer fullItemHeight;
                    fullItemHeight = viewportHeight - item_top;
                    // With viewportHeight 1000 and offset 900 the room left is 100, so a distance
                    // of -150 leaves the offset unchanged while -60 raises it to 960.
                    if (Math.abs(measureDistance) > fullItemHeight) {
                    } else {
                        itemOffsets.put(key, item_top + (int) Math.abs(measureDistance));
                    }
                }

            } else if (measureDistance > 0) {
                if (item_top > 0) {

                    // Example: with distance 50, offset 40 is marked read and removed, while
                    // offset 90 becomes 40; continue skips the put that would re-add the removed
                    // key.
                    if (item_top <= measureDistance) {
                        Log.i("ChatItemPositionInScreen", "down ---> up =  moveDistance = " + measureDistance + " , itemHeight =" + item_top);
                        activity.markMessageRead(key);
                        removeItem(key);
                        continue;
                    }
                    itemOffsets.put(key, item_top - (int) Math.abs(measureDistance));
                } else if (item_top < 0) {
                    // Negative offsets move further from zero on this scroll direction and are
                    // never used up here.
                    itemOffsets.put(key, item_top - (int) Math.abs(measureDistance));
                }
            } else {
                break;
            }
        }
    }

    private void removeItem(long itemId) {
        itemOffsets.remove(itemId);
    }
}
