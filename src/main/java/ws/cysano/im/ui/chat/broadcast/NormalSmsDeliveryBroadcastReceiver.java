/*
 * Handles the result of a normal SMS delivery. RESULT_OK does nothing. Any other result code sets
 * isReadedFlag to 10 on the message row named by the "id" extra, then broadcasts
 * NORMAL_SMS_DELIVERED_ACTION so ChatListViewActivityBroadcastReceiver refreshes with message 11.
 */
package ws.cysano.im.ui.chat.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.service.BroadcastActions;

public class NormalSmsDeliveryBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        switch (getResultCode()) {
            case Activity.RESULT_OK:
                break;
            default:
                // A missing "id" extra yields -1, and that case skips both the update and the
                // broadcast.
                long id = intent.getLongExtra("id", -1);
                if (-1 != id) {
                    ChatGroupMessageTableOperation.updateFieldById(
                            null, id, 10,"isReadedFlag");
                    BroadcastActions.sendBroadcast(
                            "NORMAL_SMS_DELIVERED_ACTION",
                            context);
                }
                break;
        }
    }
}
