package ws.cysano.im.ui.chat.meta_model;

import org.json.JSONArray;
import org.json.JSONException;

import ws.cysano.im.util.Logger;

/**
 * The meta of a text message chunk, a JSON array in the order MessageSender writes it:
 * [version, kexinId, targetId,] lockCode, splitCount, splitIndex, mainMsgID, pushKey, subPath,
 * giftType, yellowTime. The first three are present only for text, gift and sub-path messages;
 * without them every later field sits three places earlier and version stays null (an old
 * client's message).
 */
public class MsgMeta {
    public String version;
    public int kexinId;
    public long targetId;
    /** The lock code of the iPhone clients, see ChatGroupMessage.convertIphoneLockLevel. */
    public int lockLevel;
    public int splitCount = 1;
    public int splitIndex = 1;
    public long mainMsgID;
    public String pushKey;
    public String subPath = "";
    public int giftType;
    public int yellowTime;

    public MsgMeta(byte[] meta) {
        JSONArray array = toJsonArray(meta);
        if (array == null) {
            return;
        }
        int i = 0;
        if (array.opt(0) instanceof String) {
            version = array.optString(0);
            kexinId = array.optInt(1);
            targetId = array.optLong(2);
            i = 3;
        }
        lockLevel = array.optInt(i, 0);
        splitCount = array.optInt(i + 1, 1);
        splitIndex = array.optInt(i + 2, 1);
        mainMsgID = array.optLong(i + 3);
        pushKey = array.optString(i + 4, "");
        subPath = array.optString(i + 5, "");
        giftType = array.optInt(i + 6, 0);
        yellowTime = array.optInt(i + 7, 0);
    }

    /**
     * Parses the meta bytes: JSON text, usually followed by a NUL terminator. Returns null for
     * missing or malformed meta.
     */
    public static JSONArray toJsonArray(byte[] meta) {
        if (meta == null) {
            return null;
        }
        String text = new String(meta);
        int end = text.indexOf('\0');
        if (end >= 0) {
            text = text.substring(0, end);
        }
        try {
            return new JSONArray(text.trim());
        } catch (JSONException e) {
            Logger.log("MsgMeta", "bad meta: " + text);
            return null;
        }
    }
}
