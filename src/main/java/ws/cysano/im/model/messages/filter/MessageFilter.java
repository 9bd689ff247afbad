package ws.cysano.im.model.messages.filter;

import android.content.Context;
import android.os.Handler;

import java.util.Timer;

import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.ui.chat.nativechat.UploadTaskCreator;
import ws.cysano.im.ui.chat.virtualnumber.state.VirtualNumberGateway;
import ws.cysano.im.ui.chat.virtualnumber.timeout.SmsTimeoutTask;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

/**
 * Sends the picture of a picture SMS (message type 102) of a private-number chat: the full
 * picture (the fcompress copy) is queued for upload to the number's SMS gateway, which delivers
 * it to dest. The message waits in SmsTimeoutTask.pendingMsgIds until the gateway's status
 * report settles it or the timeout marks it failed; the chat redraws through message 11.
 */
public class MessageFilter {
    private static final String TAG = "MessageFilter";
    static final int MESSAGE_TYPE_PICTURE_SMS = 102;
    static final int GROUP_TYPE_PRIVATE_NUMBER = 10;
    static final long TIMEOUT_MS = 3 * 60 * 1000L;
    private static Timer timer;

    private final Handler uiHandler;
    private final String dest;
    private final String myNumber;
    private final Context context;

    public MessageFilter(Handler uiHandler, String dest, String myNumber, Context context) {
        this.uiHandler = uiHandler;
        this.dest = dest;
        this.myNumber = myNumber;
        this.context = context;
    }

    public void send(MsgFilePaths meta, int authorityId, long jucoreMsgId) {
        String picture = StringUtil.isEmpty(meta.voiceDirPath) ? meta.videoDirPath : meta.voiceDirPath;
        if (StringUtil.isEmpty(picture)) {
            Logger.log(TAG, "no picture to send for " + jucoreMsgId);
            return;
        }
        VirtualNumberGateway gateway = new VirtualNumberGateway();
        gateway.requestGateway(String.valueOf(authorityId), myNumber);
        long owner = 0;
        try {
            owner = Long.parseLong(myNumber);
        } catch (NumberFormatException e) {
            Logger.log(TAG, "bad private number " + myNumber);
        }
        Logger.log(TAG, "picture sms " + jucoreMsgId + " to " + dest + " through gateway " + gateway.gatewayId);
        new UploadTaskCreator().addUploadTaskWithExtra(picture, 0, gateway.gatewayId, 3,
                GROUP_TYPE_PRIVATE_NUMBER, MESSAGE_TYPE_PICTURE_SMS, jucoreMsgId, owner, jucoreMsgId,
                authorityId, 0, 0);
        SmsTimeoutTask.pendingMsgIds.add(jucoreMsgId);
        synchronized (MessageFilter.class) {
            if (timer == null) {
                timer = new Timer(TAG, true);
            }
            timer.schedule(new SmsTimeoutTask(jucoreMsgId, context), TIMEOUT_MS);
        }
        if (uiHandler != null) {
            uiHandler.sendEmptyMessage(11);
        }
    }
}
