package ws.cysano.im.ui.chat.meta_model;

import org.json.JSONArray;

/**
 * The meta of the first part of a file transfer, in the order MsgSendUtil writes it:
 * groupId, sender kexinId, targetId, lockCode, objectId, objectLength, thumbnail length, createdTime,
 * [version,] msgId, pushKey, two flags, file name, yellowTime. The version ("4_0_6" one-to-one,
 * "4_0_7" authority, "4_0_4" circle, "4_0_5" mixed group) gives chatType; an old client sends
 * none, which leaves version null and chatType 0.
 */
public class FileMsgMeta {
    public long groupId;
    public int publidUsrID;
    public long targetID;
    /** The lock code of the iPhone clients, see ChatGroupMessage.convertIphoneLockLevel. */
    public int lockLevel;
    public long objectID;
    public int totalLength;
    public int thumbnailLength;
    public long createdTime;
    public String version;
    public int chatType;
    public long msgId;
    public String pushKey;
    public int compressFlag;
    public int docFlag;
    public String fileName = "";
    public int yellowTime;

    public FileMsgMeta(byte[] meta) {
        JSONArray array = MsgMeta.toJsonArray(meta);
        if (array == null) {
            return;
        }
        groupId = array.optLong(0);
        publidUsrID = array.optInt(1);
        targetID = array.optLong(2);
        lockLevel = array.optInt(3);
        objectID = array.optLong(4);
        totalLength = array.optInt(5);
        thumbnailLength = array.optInt(6);
        createdTime = array.optLong(7);
        int i = 8;
        if (array.opt(8) instanceof String) {
            version = array.optString(8);
            i = 9;
        }
        if ("4_0_7".equals(version)) {
            chatType = 1;
        } else if ("4_0_4".equals(version)) {
            chatType = 3;
        } else if ("4_0_5".equals(version)) {
            chatType = 2;
        } else {
            chatType = 0;
        }
        msgId = array.optLong(i);
        pushKey = array.optString(i + 1, "");
        compressFlag = array.optInt(i + 2);
        docFlag = array.optInt(i + 3);
        fileName = array.optString(i + 4, "");
        yellowTime = array.optInt(i + 5);
    }
}
