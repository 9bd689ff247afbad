/*
 * Closes its activity when the message it shows disappears. registerReceivers listens for
 * file-deletion and friend-data broadcasts. onReceive finishes the activity when a deleted id
 * equals msgId, or when the stored message came from another user whose kexinId matches the
 * broadcast. The two-argument constructor leaves message null, so in that case only the
 * file-deletion path can close the activity.
 */
package ws.cysano.im.ui.chat.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.BroadcastActions;

public class MsgDeleteBroadcastReceiver extends BroadcastReceiver {
    private Activity activity;
    /**
     * Compared against every id carried by an actionDeleteFile broadcast.
     */
    private long msgId;
    /**
     * Null when the two-argument constructor was used.
     */
    public ChatGroupMessage message;

    public MsgDeleteBroadcastReceiver(Activity activity, long msgId, ChatGroupMessage cgm) {
        this.activity = activity;
        this.msgId = msgId;
        this.message = cgm;
    }

    public MsgDeleteBroadcastReceiver(Activity activity, long msgId) {
        this.activity = activity;
        this.msgId = msgId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (BroadcastActions.actionDeleteFile.equals(intent
                .getAction())) {
            // Ids arrive as a serialized String array, and each is parsed with Long.parseLong. A
            // non-numeric entry makes parseLong throw NumberFormatException. The loop stops at the
            // first match.
            String[] jucoreMsgIdStringArray = (String[]) bundle.getSerializable("jucoreMsgIdStringArray");
            for (String idString : jucoreMsgIdStringArray) {
                long id = Long.parseLong(idString);
                if (id == msgId) {
                    activity.finish();
                    break;
                }
            }
        } else if (BroadcastActions.actionUpdateFriendsData.equals(
                intent.getAction())) {
            if (bundle != null) {

                boolean isDelete = bundle.getBoolean("isDelete");
                long kexinId = bundle.getLong("kexinId");
                long kuserId = bundle.getLong("kId");
                // Closes only for a message from someone else (isSelf 0) whose string kexinId
                // parses to the kexinId in the broadcast.
                if (message != null && message.isSelf == 0 && Long.parseLong(message.kexinId) == kexinId) {
                    activity.finish();
                }
            }
        }
    }


    public void registerReceivers() {
        IntentFilter deleteFileFilter = new IntentFilter(BroadcastActions.actionDeleteFile);
        IntentFilter actionUpdateFriendsData = new IntentFilter(BroadcastActions.actionUpdateFriendsData);

        activity.registerReceiver(this, deleteFileFilter);
        activity.registerReceiver(this, actionUpdateFriendsData);
    }
}
