/*
 * Deletes chat messages listed in JSON arrays: each message is marked in the group-message table
 * and then removed through the delete helper.
 */
package ws.cysano.im.ui.chat.meta_model;

import android.content.Context;

import org.json.JSONArray;

import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.ui.chat.date.MessageDeleteHelper;
import ws.cysano.im.util.Logger;

public class MetaMessageRemover {
    public void deleteMessages(JSONArray ja, Context context) {
        int size = ja.length();
        // The array holds pairs of message id and language string, and the loop runs size/2 times,
        // so an odd trailing element is ignored; 5 elements give ids at indexes 0 and 2 only.
        for (int i = 0; i < size / 2; ++i) {
            long msgId = ja.optLong(i * 2);
            String current_language = ja.optString(i * 2 + 1);
            ChatGroupMessageTableOperation.updateLockAndDelete(context, msgId, current_language, 1);
            Logger.log("Deleted at DT", "msgId = " + msgId);
            MessageDeleteHelper.deleteMessage(msgId, false);
        }
    }

    public void deleteMessagesWithFiles(JSONArray jsonarray, String from, Context context) {
        if (jsonarray != null && jsonarray.length() > 0) {
            // The whole batch is marked in one table call before the ids are deleted one by one; a
            // null or empty array skips both steps.
            ChatGroupMessageTableOperation.updateBatchLockBeginTimeAndIsDelete(context, jsonarray, from, 1);
        }
        if (jsonarray != null) {
            for (int i = 0; i < jsonarray.length(); i++) {
                MessageDeleteHelper.deleteMessage(jsonarray.optLong(i), false);
            }
        }
    }
}
