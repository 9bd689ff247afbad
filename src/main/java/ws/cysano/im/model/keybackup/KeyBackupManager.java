/*
 * Moves stored AES keys into and out of a backup list. collectEntries reads every key from
 * AesKeyChainTable, decrypts it with LocalCrypto, encrypts it again under CryptoKeyManager's
 * public key and Base64-encodes it into a KeyBackupEntry. restoreEntries reverses this with the
 * private key and hands each raw key to CryptoKeyManager.addAesKey. The key-id string is split
 * into owner, key id and type on the way out, so restore works from the numbers alone.
 */
package ws.cysano.im.model.keybackup;

import android.content.Context;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import ws.cysano.im.database3.AesKeyChainTable;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.crypto2.Span;
import ws.cysano.im.model.crypto2.StoredKey;
import ws.cysano.im.model.local_crypto.LocalCrypto;

public class KeyBackupManager {

    public ArrayList<KeyBackupEntry> collectEntries(Context context) {
        ArrayList<KeyBackupEntry> entries = new ArrayList<KeyBackupEntry>();
        Map<String, StoredKey> smap = AesKeyChainTable.loadAllKeys(context);
        Iterator<Map.Entry<String, StoredKey>> icur = smap.entrySet().iterator();
        LocalCrypto crypto = new LocalCrypto();
        CryptoKeyManager keyman = new CryptoKeyManager();
        while (icur.hasNext()) {
            Map.Entry<String, StoredKey> next = icur.next();
            String keyId = next.getKey();
            StoredKey skey = next.getValue();
            // A key whose local decryption returns null is skipped, so it is absent from the
            // backup.
            byte[] dec = crypto.decrypt(skey.data, skey.version);
            if (null == dec) {
                continue;
            }
            try {
                KeyBackupEntry e = new KeyBackupEntry();
                // The parsed Span's start, end and count become the entry's owner, key id and
                // type.
                Span id = keyman.parseKeyId(keyId);
                e.ownerId = id.start;
                e.keyId = id.end;
                e.keyType = id.count;
                e.storageFlag = skey.version;
                e.encodedData = Base64.encodeToString(
                        keyman.encryptWithPublicKey(keyman.getPublicKey(), dec),
                        Base64.NO_WRAP);
                entries.add(e);
            } catch (Exception ignore) {
            }
        }
        return entries;
    }

    public void restoreEntries(ArrayList<KeyBackupEntry> entries, Context context) {
        CryptoKeyManager keyman = new CryptoKeyManager();
        for (KeyBackupEntry e : entries) {
            byte[] rawKey = keyman.decryptWithPrivateKey(Base64.decode(e.encodedData,
                    Base64.NO_WRAP));
            // An entry whose private-key decryption returns null is skipped without any report.
            if (null != rawKey) {
                keyman.addAesKey(e.ownerId, e.keyId, e.keyType, rawKey, e.storageFlag, context);
            }
        }
    }
}
