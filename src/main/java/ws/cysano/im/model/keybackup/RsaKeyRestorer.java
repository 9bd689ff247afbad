/*
 * Restores the user's RSA key pair into the local keychain. When both backup arrays are given, the
 * private part is decrypted with VersionedCodec, both parts are parsed from PKCS#1 bytes by
 * KeyManager, and the pair is saved. If either array is missing, a new 2048-bit pair is generated
 * and saved instead. Saving encrypts each key's encoded form with LocalCryptoFacade, deletes the
 * user's existing rows under the fixed names, inserts a new row, and retries through
 * RsaKeychainDao when the insert fails.
 */
package ws.cysano.im.model.keybackup;

import android.content.Context;

import java.security.PrivateKey;
import java.security.PublicKey;

import ws.cysano.im.database.security.RsaKeychainTable;
import ws.cysano.im.database3.RsaKeychainDao;
import ws.cysano.im.model.crypto.LocalCryptoFacade;
import ws.cysano.im.model.crypto2.KeyManager;
import ws.cysano.im.model.crypto2.StoredKey;
import ws.cysano.im.model.local_crypto.cipher.VersionedCodec;
import ws.cysano.im.util.Logger;

public class RsaKeyRestorer {

    public void restoreKeys(byte[] pub, byte[] pri, Context context, String userId) {
        // If either array is null, the whole pair is replaced by a newly generated one.
        if ((pub == null) || (pri == null)) {
            regenerateKeys(context, userId);
        } else {
            VersionedCodec codec = new VersionedCodec();
            // Only the private key bytes are decrypted; the public key bytes are parsed as given.
            byte[] priData = codec.decryptWithDerivedKey(pri,
                    "KEY_SECRET_PLACEHOLDER", 16);
            KeyManager keyman = new KeyManager();
            PublicKey pubKey = keyman.pkcs1ToPublicKey(pub);
            PrivateKey priKey = keyman.pkcs1ToPrivateKey(priData);
            saveKeyPair(pubKey, priKey, context, userId);
        }
    }

    private void saveKeyPair(PublicKey pubKey, PrivateKey priKey, Context context, String userId) {
        // getEncoded gives the standard encoded form (X.509 for a public key, PKCS#8 for a private
        // one), and that form is what gets encrypted and stored.
        byte[] rawPub = pubKey.getEncoded();
        byte[] encPub = new LocalCryptoFacade().encryptBytes(rawPub);
        // When local encryption returns null, the public key is not stored at all, but the private
        // key is still handled below.
        if (encPub != null) {
            Logger.debug("RsaKeyRestore", "public rsa key not null!");
            StoredKey skey = new StoredKey();
            skey.version = 0;
            skey.data = encPub;
            // Older rows under this name are deleted first, so the new insert does not sit beside
            // an earlier key for this user.
            int count = RsaKeychainTable.countKeys("mypubkey", context,
                    userId);
            if (count > 0) {
                Logger.debug("RsaKeyRestore", "delete exist RSAPublicKey!");
                RsaKeychainTable.deleteKeys("mypubkey", context,
                        userId);
            }
            boolean result = RsaKeychainTable.insertKey("mypubkey",
                    skey, context, userId);
            if (!result) {
                Logger.debug("RsaKeyRestore", "add public failed!");
                // The fallback save through RsaKeychainDao takes no user id, and its result is
                // only logged.
                result = RsaKeychainDao.saveKey("mypubkey", skey, context);
                Logger.info("RsaKeyRestore", "try add again, ret:" + result);
            }
        }

        byte[] rawPri = priKey.getEncoded();
        byte[] encPri = new LocalCryptoFacade().encryptBytes(rawPri);
        // Same steps as for the public key, under the name myprikey; each half is stored on its
        // own, so one can succeed while the other fails.
        if (encPri != null) {
            Logger.debug("RsaKeyRestore", "private key not null!");
            StoredKey skey = new StoredKey();
            skey.version = 0;
            skey.data = encPri;
            int count = RsaKeychainTable.countKeys("myprikey", context,
                    userId);
            if (count > 0) {
                Logger.debug("RsaKeyRestore", "delete exist RSAPrivateKey!");
                RsaKeychainTable.deleteKeys("myprikey", context,
                        userId);
            }
            boolean result = RsaKeychainTable.insertKey("myprikey",
                    skey, context, userId);
            if (!result) {
                Logger.debug("RsaKeyRestore", "add private failed!");
                result = RsaKeychainDao.saveKey("myprikey", skey, context);
                Logger.info("RsaKeyRestore", "try add again, ret:" + result);

            }
        }
    }

    private void regenerateKeys(Context context, String userId) {
        Logger.info("RsaKeyRestore", "rsa exception deal");
        // The new pair is 2048 bits and is read back from the key manager's fields after
        // generation.
        int bit = 2048;
        KeyManager keyman = new KeyManager();
        keyman.generateKeyPair(bit, context);
        PublicKey pubKey = keyman.publicKey;
        PrivateKey priKey = keyman.privateKey;
        saveKeyPair(pubKey, priKey, context, userId);
    }
}
