/*
 * Parses a JSON array of four strings (version tag, two timestamps and key text) into public
 * fields and maps the version tag to a small integer code. deliver then stores the text as the
 * friend's public key and passes the timestamps and code to a key sender for that friend.
 */
package ws.cysano.im.ui.chat.meta_model;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.ui.chat.nativechat.ChatKeySender;
import ws.cysano.im.util.StringUtil;

public class MetaMessage {
    public String version;
    public long createdAt;
    public long updatedAt;
    public String text;
    public int versionCode;

    public MetaMessage(byte[] bytes) {
        try {
            JSONArray js = new JSONArray(new String(bytes));
            version = js.getString(0);
            createdAt = Long.parseLong(js.getString(1));
            updatedAt = Long.parseLong(js.getString(2));
            text = js.getString(3);
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }

        // A missing or unrecognised version leaves versionCode at 0, the same code as "3_0_2".
        if ("3_0_2".equals(version)) {
            versionCode = 0;
        } else if ("3_0_3".equals(version)) {
            versionCode = 1;
        } else if ("3_0_0".equals(version)) {
            versionCode = 3;
        } else if ("3_0_1".equals(version)) {
            versionCode = 2;
        }
    }

    public void deliver(long friendId, Context context) {
        if (!StringUtil.isEmpty(text)) {
            CryptoKeyManager cg = new CryptoKeyManager();
            // The key is saved only when removeFriendPubKey returns false.
            if (!cg.removeFriendPubKey(friendId)) {
                cg.saveFriendPubKey(friendId, text, context);
            }
        }

        // The key send happens even when text is empty and nothing was stored.
        ChatKeySender sender = new ChatKeySender();
        sender.sendChatKeyToUser(createdAt, updatedAt, versionCode, context, friendId);
    }
}
