package ws.cysano.im.ui.chat.meta_model;

import android.content.Context;
import android.util.Base64;

import org.json.JSONArray;

import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.util.Logger;

/**
 * The meta of a chat key message (subtype 34, ChatKeySender.sendKeyMessage):
 * [version, first id, second id, Base64 of the AES key encrypted with our public key]. The
 * version gives the chat type as in MetaMessage: "3_0_2" one-to-one, "3_0_3" authority,
 * "3_0_0" circle, "3_0_1" mixed group.
 */
public class EncryptedMsgMeta {
    private static final String TAG = "EncryptedMsgMeta";

    public String version;
    public long firstId;
    public long secondId;
    public String encryptedKey;
    public int groupType;

    public EncryptedMsgMeta(byte[] meta) {
        JSONArray array = MsgMeta.toJsonArray(meta);
        if (array == null) {
            return;
        }
        if (array.length() >= 4) {
            version = array.optString(0);
            firstId = array.optLong(1);
            secondId = array.optLong(2);
            encryptedKey = array.optString(3);
        } else {
            encryptedKey = array.optString(array.length() - 1);
        }
        if ("3_0_3".equals(version)) {
            groupType = 1;
        } else if ("3_0_0".equals(version)) {
            groupType = 3;
        } else if ("3_0_1".equals(version)) {
            groupType = 2;
        } else {
            groupType = 0;
        }
    }

    /**
     * Decrypts the key with our private key and keeps it for the chat it belongs to: a
     * one-to-one key as the sender's key (0, sender), apart from our own key for the sender
     * (sender, 0), as the downloads look it up; a group key under the ids the meta names.
     */
    public void process(long fromUserId, Context context, int currentUserId) {
        if (encryptedKey == null || encryptedKey.length() == 0) {
            Logger.log(TAG, "no key in meta from " + fromUserId);
            return;
        }
        CryptoKeyManager cryptoKeyManager = new CryptoKeyManager();
        byte[] aesKey = cryptoKeyManager.decryptWithPrivateKey(Base64.decode(encryptedKey, Base64.NO_WRAP));
        if (aesKey == null) {
            Logger.log(TAG, "key from " + fromUserId + " could not be decrypted");
            return;
        }
        long peerId = (0 == groupType) ? 0L : firstId;
        long keyOwnerId = (0 == groupType) ? fromUserId : secondId;
        cryptoKeyManager.addAesKeyFromBase64(peerId, keyOwnerId, groupType, new String(aesKey),
                currentUserId, context);
    }
}
