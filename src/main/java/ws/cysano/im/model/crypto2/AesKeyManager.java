/*
 * Keeps per-chat AES keys in an in-memory map backed by the AesKeyChainTable store, where each key
 * is held encrypted by LocalCrypto together with the version used to encrypt it. saveKey writes to
 * the store. getKey and hasKey read the map first and, on a miss, call loadKey, which decrypts the
 * stored entry and caches it. reload or loadAllKeys rebuilds the whole map from the store. One IV,
 * computed from the MD5 of a fixed string, is shared through the public iv field, and the
 * generator methods produce 16- or 32-byte key material.
 */
package ws.cysano.im.model.crypto2;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ws.cysano.im.database3.AesKeyChainTable;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.util.Logger;

public class AesKeyManager {
    private static final String CLOUD_SECRET_KEY = "cloudSecretKey";
    /**
     * Maps chat ID to a ready-to-use key. It is filled one entry at a time by putKey and loadKey,
     * rebuilt in full by loadAllKeys, and emptied by clear.
     */
    public Map<String, SecretKeySpec> keyCache = null;
    /**
     * The shared IV. It is null after clear until initIv or reload runs again.
     */
    public IvParameterSpec iv = null;

    public AesKeyManager() {
        // The IV is ready at once, but the key map starts empty; keys arrive through putKey,
        // loadKey or reload.
        initIv();
        keyCache = new HashMap<String, SecretKeySpec>();
    }

    public void reload(Context context) {
        // Keys are rebuilt first and then the IV is recomputed, so a manager emptied by clear is
        // usable again afterward.
        loadAllKeys(context);
        initIv();
    }

    public synchronized void clear() {
        keyCache.clear();
        iv = null;
    }

    /**
     * 使用固定字符串的 MD5 值作为 IV
     */
    public void initIv() {
        try {
            // MD5 gives 16 bytes, the AES block length an IV needs. If the algorithm is missing,
            // iv keeps its old value, which is null after clear.
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update("com.example.im".getBytes());
            byte[] bytes = digest.digest();
            IvParameterSpec ivspec = new IvParameterSpec(bytes);
            iv = ivspec;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    public synchronized void putKey(String chatId, byte[] keyData) {
        // keyData must be non-null and non-empty, or SecretKeySpec throws
        // IllegalArgumentException.
        SecretKeySpec key = new SecretKeySpec(keyData, "AES");
        keyCache.put(chatId, key);
    }

    public synchronized void removeKey(String chatId) {
        keyCache.remove(chatId);
    }

    public synchronized SecretKeySpec getKey(String chatId) {
        SecretKeySpec aesKey = keyCache.get(chatId);
        if (aesKey == null) {
            Logger.info("AESKeyManager getFromKeyChain", "aesKey == null, check in db");
            // On a cache miss the store is queried with the app-wide context. loadKey caches the
            // key only when it decrypts, so the second map lookup finds it; otherwise null is
            // returned.
            if (loadKey(chatId, AppDataManager.peekInstance().getContext())) {
                aesKey = keyCache.get(chatId);
            }
        }

        return aesKey;
    }

    public synchronized boolean hasKey(String chatId) {
        boolean exist = keyCache.containsKey(chatId);
        if (!exist) {
            Logger.info("AESKeyManager checkExistence", "exist == false, check in db");
            // Existence here means a stored key that decrypts, not just a stored row, and a
            // successful check also caches that key.
            exist = loadKey(chatId, AppDataManager.peekInstance().getContext());
        }

        return exist;
    }

    /**
     * 保存密钥到数据库
     * 
     * @param chatId
     *            资源 ID
     * @param keyData
     *            明文密钥
     * @param version
     *            表示加密数据的版本
     * @param context
     *            上下文句柄
     */
    public void saveKey(String chatId, byte[] keyData, int version, Context context) {
        // 使用本地密钥加密后再入库
        LocalCrypto localCrypto = new LocalCrypto();
        // The version selects the local encryption scheme and is stored beside the ciphertext, so
        // loadKey can decrypt with the same version. If encryption returns null, nothing is
        // stored.
        byte[] encKeyData = localCrypto.encrypt(keyData, version);
        if (encKeyData != null) {
            StoredKey storedKey = new StoredKey();
            storedKey.version = version;
            storedKey.data = encKeyData;

            // The in-memory map is not updated; callers that need the key before the next load
            // must also call putKey.
            AesKeyChainTable.insertKey(chatId, storedKey, context);
        }
    }

    /**
     * 从数据库中删除密钥
     * 
     * @param chatId
     *            资源 ID，即相应 Chat 表条目的 Key
     * @param context
     *            上下文句柄
     */
    public void removeFromStore(String chatId, Context context) {
        AesKeyChainTable.deleteByChatId(chatId, context);
    }

    /**
     * 按授权 ID 从数据库中删除密钥
     */
    public void removeFromStoreById(int authId, Context context) {
        // The authority ID is passed to the table as its decimal string.
        AesKeyChainTable.deleteByAuthorityId(String.valueOf(authId), context);
    }

    /**
     * 从数据库加载指定密钥
     * 
     * @param chatId
     *            资源 id，即相应 Chat 表条目的 Key
     * @param context
     *            上下文句柄
     * @return 是否加载成功
     */
    public boolean loadKey(String chatId, Context context) {
        StoredKey storedKey = AesKeyChainTable.loadKey(chatId, context);
        if (storedKey != null) {
            LocalCrypto localCrypto = new LocalCrypto();
            // If decryption returns null, the method returns false and leaves any cached entry for
            // this chat unchanged.
            byte[] decKeyData = localCrypto.decrypt(storedKey.data, storedKey.version);
            if (decKeyData != null) {
                keyCache.put(chatId, new SecretKeySpec(decKeyData, "AES"));
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * 从数据库加载指定密钥
     * 
     * @param chatId
     *            资源 id，即相应 Chat 表条目的 Key
     * @param context
     *            上下文句柄
     * @return Base64 编码的密钥
     */
    public String loadKeyAsBase64(String chatId, Context context) {
        StoredKey storedKey = AesKeyChainTable.loadKey(chatId, context);
        if (storedKey != null) {
            LocalCrypto localCrypto = new LocalCrypto();
            byte[] decKeyData = localCrypto.decrypt(storedKey.data, storedKey.version);
            if (decKeyData != null) {
                // The plaintext key is returned as Base64 without line breaks and is not cached.
                return Base64.encodeToString(decKeyData, Base64.NO_WRAP);
            } else {
                return null;
            }
        }

        return null;
    }

    /**
     * 加载所有密钥到内存
     * 
     * @param context
     */
    public synchronized void loadAllKeys(Context context) {
        Map<String, StoredKey> keyList = AesKeyChainTable.loadAllKeys(context);
        Iterator<Map.Entry<String, StoredKey>> iter = keyList.entrySet().iterator();
        LocalCrypto localCrypto = new LocalCrypto();
        // The map is cleared only after the store has been read, so a throw from the table read
        // leaves the old keys in place. Entries that fail to decrypt are dropped, so the map holds
        // only usable keys.
        keyCache.clear();
        while (iter.hasNext()) {
            Map.Entry<String, StoredKey> item = iter.next();
            String chatId = item.getKey();
            StoredKey storedKey = item.getValue();
            byte[] rawKeyData = localCrypto.decrypt(storedKey.data, storedKey.version);
            if (rawKeyData != null) {
                try {
                    SecretKeySpec kspec = new SecretKeySpec(rawKeyData, "AES");
                    keyCache.put(chatId, kspec);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 产生128位AES密钥，返回结果为16字节数据
     * 
     */
    public byte[] generateAes128Key() {
        byte[] bytes = new byte[16];
        SecureRandom r = new SecureRandom();
        r.nextBytes(bytes);

        try {
            // The random bytes only seed deriveAesKey. If derivation throws, the 16 raw random
            // bytes are returned instead.
            bytes = deriveAesKey(bytes, 128);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bytes;
    }

    /**
     * 产生256位AES密钥，返回结果为32字节数据
     * 
     */
    public byte[] generateAes256Key() {
        byte[] bytes = new byte[16];
        SecureRandom r = new SecureRandom();
        r.nextBytes(bytes);

        byte[] keyBytes = null;
        try {
            // A 16-byte seed drives a 256-bit derivation, so the result is 32 bytes. On failure,
            // null is returned.
            keyBytes = deriveAesKey(bytes, 256);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return keyBytes;
    }

    /**
     * Fresh random 256-bit keys for the cloud key set: the random key of a cookie, the
     * encryption key and the HMAC key of a secure cookie.
     */
    public byte[] generateKey() {
        return generateAes256Key();
    }

    public byte[] getRandomKey() {
        return generateAes256Key();
    }

    public byte[] getCryptKey() {
        return generateAes256Key();
    }

    public byte[] getHmacKey() {
        return generateAes256Key();
    }

    /**
     * The account's cloud secret key, the key of the uploaded key file. It is made once and kept
     * in the settings as Base64 text, so every later upload carries the same key.
     */
    public byte[] getSecretKey() {
        AppDataManager appData = AppDataManager.peekInstance();
        // Without an app instance or context the key cannot be stored, so each such call returns a
        // different new key.
        Context context = appData == null ? null : appData.getContext();
        if (context == null) {
            return generateAes256Key();
        }
        String stored = SettingDao.getSetting(CLOUD_SECRET_KEY, context);
        // A missing or empty setting counts as no key. The first call with a context stores a new
        // key, so later calls decode the same 32 bytes.
        if (stored != null && stored.length() > 0) {
            return Base64.decode(stored, Base64.NO_WRAP);
        }
        byte[] key = generateAes256Key();
        SettingDao.saveSetting(CLOUD_SECRET_KEY, Base64.encodeToString(key, Base64.NO_WRAP), context);
        return key;
    }

    public byte[] generateKeyFile() {
        // Returns the stored key from getSecretKey, not a new one.
        return getSecretKey();
    }

    public byte[] deriveAesKey(byte[] seed, int keySize) throws NoSuchAlgorithmException {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        // The seed is given to a SHA1PRNG instance, which KeyGenerator uses as its source of
        // randomness for keySize bits. The encoded key is keySize/8 bytes, so 128 gives 16 and 256
        // gives 32.
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        sr.setSeed(seed);

        kgen.init(keySize, sr);
        SecretKey skey = kgen.generateKey();
        return skey.getEncoded();
    }

}
