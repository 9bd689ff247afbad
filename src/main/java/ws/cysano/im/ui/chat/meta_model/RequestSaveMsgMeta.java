package ws.cysano.im.ui.chat.meta_model;

import org.json.JSONArray;

/**
 * The meta of a request-to-save and of its agreement (MsgSendUtil.buildSaveMeta):
 * [message id, message owner, message type].
 */
public class RequestSaveMsgMeta {
    public long objectId;
    public long ownerId;
    public int messageType;

    public RequestSaveMsgMeta(byte[] meta) {
        JSONArray array = MsgMeta.toJsonArray(meta);
        if (array == null) {
            return;
        }
        objectId = array.optLong(0);
        ownerId = array.optLong(1);
        messageType = array.optInt(2);
    }
}
