package ws.cysano.im.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remembers the last incoming messages by sender and message id, so a message the server
 * delivers again is not handled twice.
 */
public class MessageDuplicateChecker {
    private static final int CAPACITY = 500;

    private static final Map<String, Boolean> recent = new LinkedHashMap<String, Boolean>(CAPACITY, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            return size() > CAPACITY;
        }
    };

    /** True when this message of this sender was seen before; otherwise it is remembered. */
    public static synchronized boolean isDuplicated(long msgId, long fromUserId) {
        String key = fromUserId + ":" + msgId;
        if (recent.containsKey(key)) {
            return true;
        }
        recent.put(key, Boolean.TRUE);
        return false;
    }
}
