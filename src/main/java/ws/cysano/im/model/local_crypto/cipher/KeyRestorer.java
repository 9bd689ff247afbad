/*
 * Adds one authority's key to the shared in-memory map LocalKeyManager.localKeyChain and writes
 * cross-wrapped copies of it to KeyChainTable. For a new authority N, it stores every existing key
 * encrypted under N's raw key, N's record encrypted under each existing non-zero key, and N's
 * record encrypted under its own key.
 */
package ws.cysano.im.model.local_crypto.cipher;

import java.util.ArrayList;
import java.util.Map;

import ws.cysano.im.database2.KeyChainTable;
import ws.cysano.im.model.FileLogger;
import ws.cysano.im.model.local_crypto.LocalAesKey;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.local_crypto.LocalKeyManager;

public class KeyRestorer {

    public void restoreUserKey(byte[] keyData,
                               int authorityId, String nameKey) {
        String currentAuthorityId = String.valueOf(authorityId);
        Map<String, byte[]> keyChain = LocalKeyManager.localKeyChain;

        // An authority that is already in the map is skipped entirely, so repeating a restore
        // writes no duplicate rows.
        if (keyChain.containsKey(currentAuthorityId))
            return;

        byte[] currentEncryptKey = new byte[16];
        // keyData must hold at least 17 bytes, and bytes 1 to 16 are taken as the raw key. This
        // matches the 33-byte records tagged 2 that VersionedCodec.checkKeyBundle builds.
        System.arraycopy(keyData, 1, currentEncryptKey, 0, 16);
        // Authority "0" is only added to the map, and no rows are written for it.
        if (currentAuthorityId.equals("0")) {
            keyChain.put(currentAuthorityId, keyData);
            return;
        }

        // iterate through the keys
        ArrayList<LocalAesKey> localKeys = new ArrayList<LocalAesKey>();
        LocalCrypto localCrypto = new LocalCrypto();
        for (Map.Entry<String, byte[]> entry : keyChain.entrySet()) {
            String oldAuthorityId = entry.getKey();
            byte[] oldKey = entry.getValue();
            // prepare old keychain
            byte[] encryptedOldKey = localCrypto.encryptWithRawKey(oldKey, currentEncryptKey);
            LocalAesKey localAesKey = new LocalAesKey();
            localAesKey.ownerId = oldAuthorityId;
            localAesKey.secondOwnerId = currentAuthorityId;
            localAesKey.keyBytes = encryptedOldKey;
            localKeys.add(localAesKey);
            if (oldAuthorityId.equals("0"))
                continue;

            // a stored key is either the raw 16 bytes or a 33-byte record tagged with 2
            byte[] keyDecryptedBytes = oldKey;
            if (oldKey.length != 16) {
                if (oldKey.length == 33 && oldKey[0] == 2) {
                    keyDecryptedBytes = new byte[16];
                    System.arraycopy(oldKey, 1, keyDecryptedBytes, 0, keyDecryptedBytes.length);
                } else {
                    keyDecryptedBytes = null;
                }
            }

            // For example, with existing entries 0, 5 and 7 and a new authority 9, the loop adds
            // the rows (0,9), (5,9), (9,5), (7,9) and (9,7), and the self row adds (9,9), six rows
            // in all.
            byte[] encryptOldKey = localCrypto.encryptWithRawKey(keyData,
                    keyDecryptedBytes);
            LocalAesKey reversedAesKey = new LocalAesKey();
            reversedAesKey.ownerId = currentAuthorityId;
            reversedAesKey.secondOwnerId = oldAuthorityId;
            reversedAesKey.keyBytes = encryptOldKey;
            localKeys.add(reversedAesKey);
        }

        LocalCrypto localCrypto2 = new LocalCrypto();
        byte[] encryptedBytes = localCrypto2.encryptWithRawKey(keyData, currentEncryptKey);
        LocalAesKey selfAesKey = new LocalAesKey();
        selfAesKey.ownerId = currentAuthorityId;
        selfAesKey.secondOwnerId = currentAuthorityId;
        selfAesKey.keyBytes = encryptedBytes;
        localKeys.add(selfAesKey);

        // The map is updated only after the loop, so the loop never iterates over a map being
        // modified and never pairs the new key with itself.
        keyChain.put(currentAuthorityId, keyData);
        FileLogger.log("restore one user key -- newAuthorityId: %d",
                Integer.valueOf(authorityId));
        KeyChainTable.insertLocalAesKeys(localKeys, null, nameKey);
    }
}
