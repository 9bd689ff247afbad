package ws.cysano.im.ui.chat.meta_model;

import org.json.JSONArray;

/**
 * The meta of the last part of a voice message (MsgSendUtil.sendVoiceLastTransfer):
 * [msgId of the first part, total length, duration].
 */
public class ChatMsgMeta {
    public long msgId;
    /** The total length of the voice object. */
    public int chatType;
    /** The duration of the voice, stored as the message's data3. */
    public long fileType;

    public ChatMsgMeta(byte[] meta) {
        JSONArray array = MsgMeta.toJsonArray(meta);
        if (array == null) {
            return;
        }
        msgId = array.optLong(0);
        chatType = array.optInt(1);
        fileType = array.optLong(2);
    }
}
