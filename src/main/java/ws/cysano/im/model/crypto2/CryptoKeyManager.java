/*
 * Wraps two shared key managers to give the app RSA and AES operations. The static KeyManager
 * holds this device's RSA key pair and friends' public keys, and the static AesKeyManager holds
 * per-conversation AES keys indexed by ids that makeKeyId builds. Callers call prepare to open the
 * RSA key store, then restore to load RSA and AES keys, and then the encrypt and decrypt methods
 * find keys by friend id or by (myPhoneId, peerKeyId, type). Both managers are static, so every
 * instance shares the same keys, while the chained IVs that encryptBlock and decryptBlock use
 * belong to each instance. Failures are logged and come back as null or false rather than as
 * exceptions.
 */
package ws.cysano.im.model.crypto2;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.Logger;

public class CryptoKeyManager {
    /**
     * Static, so every CryptoKeyManager instance reads and changes the same RSA keys and AES key
     * table.
     */
    private static KeyManager  keyManager    = new KeyManager();
    private static AesKeyManager aesKeyManager = new AesKeyManager();

    /**
     * rsaKeyLock guards the friend public key table. rsaDecryptLock serializes private-key
     * decryption and friendRsaLock serializes friend-key encryption. aesKeyLock keeps each
     * store-then-cache AES change from interleaving with another.
     */
    private static final Object rsaKeyLock      = new byte[0];
    private static final Object friendRsaLock             = new byte[0];
    private static final Object sessionLock= new byte[0];
    private static final Object configLock         = new byte[0];
    private static final Object rsaDecryptLock = new byte[0];

    private static final Object aesKeyLock     = new byte[0];
    private static final Object cacheLock          = new byte[0];
    private static final Object fileLock       = new byte[0];

    /**
     * Running CBC IVs for encryptBlock and decryptBlock, null until the first chunk. Each chunk's
     * last 16 ciphertext bytes become the next chunk's IV, so one instance must see one stream's
     * chunks in order. Nothing in this class resets them for a new stream.
     */
    private byte[] encryptIv=null;
    private byte[] decryptIv=null;


    public CryptoKeyManager()
    {
    }



    /**
     * Clear all keys from memory.
     */
    public void clearKeys() {
        // Clears the static managers, so the keys vanish for every instance; the per-instance CBC
        // IVs are left as they are.
        aesKeyManager.clear();
        keyManager.clear();
    }


    /**
     * Ensure the RSA key pair exists.
     */
    public boolean ensureRsaKeyPair(int bits, Context context) {
        return keyManager.generateKeyPair(bits, context);
    }

    /**
     *  Actually load the RSA keys...
     */
    public void initRsaKeys(Context context)
    {
        // 加载自己的密钥
        keyManager.reload(context);
        // 存储公钥
        keyManager.saveMyPublicKey(context);
        // Runs after reload, so the saves write out the keys that reload has just set.
        keyManager.saveMyPrivateKey(context);
    }

    public PublicKey getPublicKey()
    {
        // Read straight from the shared keyManager without taking any lock.
        return keyManager.publicKey;
    }

    public String getPublicKeyBase64()
    {
        return keyManager.getMyPublicKeyBase64();
    }

    public void initRsaKeyStore( Context context)
    {
        keyManager.initKeyStore(context);
    }

    // 查看keyId是否已经存在
    public boolean removeFriendPubKey(long keyId) {
        // Only checks whether a public key for keyId is held and removes nothing; hasKey and
        // hasPublicKey both route here.
        synchronized (rsaKeyLock) {
            return keyManager.hasFriendKey(keyId);
        }
    }

    public boolean hasKey(long keyId) {
        return removeFriendPubKey(keyId);
    }

    public boolean hasPublicKey(long keyId) {
        return removeFriendPubKey(keyId);
    }

    public boolean savePublicKey(long friendId, String nkeystr, Context context) {
        return saveFriendPubKey(friendId, nkeystr, context);
    }

    public void deletePublicKey(long keyId, Context context) {
        deleteFriendKeys(keyId, context);
    }

    public String getMyPublicKey() {
        return getPublicKeyBase64();
    }

    public byte[] decrypt(byte[] decText) {
        return decryptWithPrivateKey(decText);
    }

    public byte[] encrypt(long keyId, byte[] encText) {
        return encryptWithFriendKey(keyId, encText);
    }

    public byte[] generateAesKey() {
        return getAesKeyBytes();
    }

    /**
     * Before switching to another account: opens that account's RSA key store.
     */
    public void prepare(Context context) {
        initRsaKeyStore(context);
    }

    /**
     * Loads the RSA keys and the chat AES keys of the account now logged in.
     */
    public void restore(Context context) {
        // RSA keys load before AES keys; this expects prepare to have opened this account's RSA
        // key store first.
        initRsaKeys(context);
        initAesKeys(context);
    }

    // 用于存储新建好友的pub
    public boolean saveFriendPubKey(long friendId, String nkeystr, Context context) {
        boolean isSuccess = true;
        synchronized (rsaKeyLock) {
            // A string that does not parse gives null, and the method returns false without
            // touching the database or the cache.
            PublicKey nkey = keyManager.publicKeyFromBase64(nkeystr);
            if (nkey==null)
            {
                isSuccess = false;
            }else{
                // Written to the database first and then cached, both under rsaKeyLock, so another
                // caller holding that lock never sees one step without the other.
                keyManager.saveFriendKeyToDb(friendId, nkey, context);
                keyManager.putFriendKey(friendId, nkey);
            }
        }

        return isSuccess;
    }

    // 用于更新匹配好的好友的pub
    public boolean updateFriendPubKey(long keyId, String nkeystr, Context context) {
        boolean isSuccess = true;
        synchronized (rsaKeyLock) {
            PublicKey nkey = keyManager.publicKeyFromBase64(nkeystr);
            if (nkey==null)
            {
                isSuccess = false;
            }else{
                // Same flow as saveFriendPubKey, except the existing database row is updated
                // instead of a new one being saved.
                keyManager.updateFriendKeyInDb(keyId, nkey, context);
                keyManager.putFriendKey(keyId, nkey);
            }
        }

        return isSuccess;
    }

    public void deleteFriendKeys(long keyId, Context context) {
        synchronized (rsaKeyLock) {
            // The database row goes first and the in-memory entry second, both under the same
            // lock.
            keyManager.deleteFriendKey(keyId, context);
            keyManager.removeFriendKey(keyId);
        }
    }

    public String getFriendPubKeyBase64( long keyId)
    {
        synchronized (rsaKeyLock) {
            return keyManager.getFriendPublicKeyBase64( keyId);
        }
    }

    private PublicKey getFriendPublicKey( long keyId) {
        synchronized (rsaKeyLock) {
            return keyManager.getFriendPublicKey( keyId);
        }
    }

    public byte[]  decryptWithPrivateKey( byte[] decText) {
        byte[] output=null;
        // Null or empty input is logged and gives null. Any cipher failure, such as bad padding,
        // is also logged and gives null, so callers must check the result.
        if( null == decText || 0 == decText.length) {
            Logger.error("RSADecryptWithMyPriKey", "decSrc empty!");
        } else {
            synchronized (rsaDecryptLock) {
                try {
                    // PKCS#1 v1.5 padding: the ciphertext must be exactly one modulus long, e.g.
                    // 256 bytes for a 2048-bit key, and it decrypts to at most 245 bytes.
                    Cipher cipher = Cipher.getInstance("RSA/NONE/Pkcs1Padding");
                    cipher.init(Cipher.DECRYPT_MODE, keyManager.privateKey);
                    output = cipher.doFinal(decText);
                } catch (Exception e) {
                    // Exceptions without a message only get a stack trace and no log line.
                    e.printStackTrace();
                    String msg = e.getMessage();
                    if (msg != null)
                        Logger.error("RSADecryptWithMyPriKey exception", msg);
                }
            }
        }

        return output;
    }

    /* Encrypt byte[] using the friend's public key */
    public byte[] encryptWithFriendKey( long keyId, byte[] encText) {
        byte[] output=null;
        if( null == encText || 0 == encText.length) {
            Logger.error("RSAEncryptWithFriendPubKey exception", "encSrc empty!");
        } else {
            // Looked up under rsaKeyLock, which is released before encryption starts; an unknown
            // keyId is logged and gives null.
            PublicKey keyFriend = getFriendPublicKey( keyId);

            if( null != keyFriend) {
                synchronized (friendRsaLock) {
                    try {
                        // PKCS#1 v1.5 caps the plaintext at the modulus length minus 11 bytes,
                        // e.g. 245 bytes for a 2048-bit friend key. Longer input throws, is
                        // caught, and gives null.
                        Cipher cipher = Cipher.getInstance("RSA/NONE/Pkcs1Padding");
                        cipher.init(Cipher.ENCRYPT_MODE, keyFriend);
                        output = cipher.doFinal(encText);
                    } catch (Exception e) {
                        e.printStackTrace();
                        String msg = e.getMessage();
                        if (msg != null)
                            Logger.error("RSAEncryptWithFriendPubKey exception", msg);
                    }
                }
            } else
                Logger.error("RSAEncryptWithFriendPubKey exception", "friendPubkey empty!");
        }

        return output;
    }

    /* Encrypt byte[] using a given public key */
    public byte[] encryptWithPublicKey( PublicKey pk, byte[] encText) {
        // Same steps as encryptWithFriendKey, but with a key the caller supplies and no lock. Any
        // failure, including an unusable pk, is caught and logged and gives null.
        byte[] output=null;
        if( null == encText || 0 == encText.length) {
            Logger.error("RSAEncryptWithFriendPubKey exception", "encSrc empty!");
        } else {
            try {
                Cipher cipher = Cipher.getInstance("RSA/NONE/Pkcs1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, pk);
                output = cipher.doFinal(encText);
            } catch (Exception e) {
                e.printStackTrace();
                String msg = e.getMessage();
                if (msg != null)
                    Logger.error("RSAEncryptWithFriendPubKey exception", msg);
            }
        }

        return output;
    }

    /*
     *  Methods related to AES keys...
     */
    public void initAesKeys(Context context)
    {
        aesKeyManager.loadAllKeys(context);
    }

    public String getAesKeyBase64( long myId, long friendId, int type, Context context)
    {
        // 直接返回base64编码
        return	Base64.encodeToString(aesKeyManager.generateAes128Key(), Base64.NO_WRAP);
    }

    public byte[] getAesKeyBytes()
    {
        // This class does not store the returned bytes; a caller keeps them by passing them to
        // addAesKey.
        return	aesKeyManager.generateAes128Key();

    }

    public void addAesKeyFromBase64( long myPhoneId, long peerId, int aesKeyType, String aesKeyBase64, int token, Context context)
    {
        byte[] aesKeyData;
        try {
            // Malformed Base64 raises IllegalArgumentException, which is logged as a warning and
            // leaves the key table unchanged.
            aesKeyData = Base64.decode( aesKeyBase64, Base64.NO_WRAP);
        } catch ( IllegalArgumentException e) {
            Logger.warn( "addAESKey - local crypto decryptText", e.getMessage());
            return;
        }

        addAesKey( myPhoneId, peerId, aesKeyType, aesKeyData, token, context);
    }

    public void addAesKey( long myPhoneId,long peerId, int aesKeyType, byte[] aesKeyData, int token, Context context)
    {
        synchronized( aesKeyLock)
        {
            // 构造 keyID
            String keyId=makeKeyId( myPhoneId, peerId, aesKeyType);

            // An existing stored copy is dropped first, so saveKey writes the new bytes and token
            // fresh. checkAesKeyExists logs an error whenever the key is new, which is expected
            // here.
            if (checkAesKeyExists(keyId)) {
                aesKeyManager.removeFromStore(keyId, context);
            }

            // Written to the store before the in-memory table, both under aesKeyLock.
            aesKeyManager.saveKey( keyId, aesKeyData, token, context);
            aesKeyManager.putKey( keyId, aesKeyData);
        }
    }

    public void removeAesKey( long myPhoneId, long peerId, int aesKeyType, Context context)
    {
        // Built outside the lock because the id depends only on the arguments.
        String keyId=makeKeyId( myPhoneId, peerId, aesKeyType);

        synchronized( aesKeyLock) {
            aesKeyManager.removeFromStore( keyId, context);
            aesKeyManager.removeKey( keyId);
        }
    }

    public void removeAesKeysByType( int aesKeyType, Context context) {
        synchronized( aesKeyLock) {
            // Deletes stored keys of this type, then empties the whole in-memory table, keys of
            // every other type included. Those keys stay missing from memory until they are loaded
            // again, e.g. by initAesKeys.
            aesKeyManager.removeFromStoreById( aesKeyType, context);
            aesKeyManager.clear();
        }
    }

    public void removeAesKeyPair( long myPhoneId, long peerId, int aesKeyType, Context context)
    {
        // Both ids use 0 in place of a peer, one with this account as owner and one with it as
        // peer; peerId enters neither id. E.g. myPhoneId 255 and type 1 give "ff_0_1" and
        // "0_ff_1".
        String keyId1 = makeKeyId( myPhoneId, 0, aesKeyType);
        String keyId2 = makeKeyId( 0, myPhoneId, aesKeyType);
        synchronized( aesKeyLock) {
            aesKeyManager.removeFromStore( keyId1, context);
            aesKeyManager.removeKey( keyId1);

            aesKeyManager.removeFromStore( keyId2, context);
            aesKeyManager.removeKey( keyId2);
        }
    }

    public void replaceAesKey( long myPhoneId, long peerKeyId, int aesKeyType, int token, Context context)
    {
        try
        {
            // Reads the stored Base64 key (falling back to the self key), removes the entry, then
            // adds the same bytes back with the new token. Exceptions are printed and swallowed,
            // and removal comes before re-adding, so a failure in between leaves the key removed.
            String aesKeyBase64 = findAesKeyString( myPhoneId, peerKeyId, aesKeyType, context);
            removeAesKey( myPhoneId, peerKeyId, aesKeyType, context);
            addAesKeyFromBase64( myPhoneId, peerKeyId, aesKeyType, aesKeyBase64, token, context);
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 根据对应的ID 获取AES 对称密钥的base64 字符串
     */
    public static String findAesKeyString( long myPhoneId, long peerKeyId, int aesKeyType, Context context) {
        // Tries (myPhoneId, peerKeyId, type) first, then falls back to (myPhoneId, myPhoneId,
        // type). The error log names the first id even when both miss, and the result is null when
        // neither is stored.
        String keyId = makeKeyId( myPhoneId, peerKeyId, aesKeyType);
        String keyString = aesKeyManager.loadKeyAsBase64( keyId, context);

        if ( null == keyString) {
            keyId = makeKeyId( myPhoneId, myPhoneId, aesKeyType);
            keyString = aesKeyManager.loadKeyAsBase64( keyId, context);
        }

        if ( null == keyString) {
            Logger.error("getAESKey", "not find key for ID :"+( makeKeyId( myPhoneId, peerKeyId, aesKeyType)));
        }

        return keyString;
    }

    public SecretKeySpec getAesKeySpec( long myPhoneId, long peerKeyId, int aesKeyType) {
        String keyId = makeKeyId( myPhoneId, peerKeyId, aesKeyType);
        // Same two-step fallback as findAesKeyString, but against the in-memory table rather than
        // through the store.
        SecretKeySpec skSpec = aesKeyManager.getKey( keyId);

        if ( null == skSpec) {
            keyId = makeKeyId( myPhoneId, myPhoneId, aesKeyType);
            skSpec = aesKeyManager.getKey( keyId);
        }

        if ( null == skSpec)
        {
            Logger.error("getAESKeySpec", "not find key for ID :"+( makeKeyId( myPhoneId, peerKeyId, aesKeyType)));
        }

        return skSpec;
    }

    public static byte[] getAesKeyData( long myPhoneId, long peerKeyId, int aesKeyType) {
        String keyId = makeKeyId( myPhoneId, peerKeyId, aesKeyType);
        // Static counterpart of getAesKeySpec that returns the raw key bytes via getEncoded, or
        // null when both ids miss.
        SecretKeySpec skSpec = aesKeyManager.getKey( keyId);

        if ( null == skSpec) {
            keyId = makeKeyId( myPhoneId, myPhoneId, aesKeyType);
            skSpec = aesKeyManager.getKey( keyId);

            if ( null == skSpec)
            {
                Logger.error("getAESKeyByte", "not find key for ID :"+( makeKeyId( myPhoneId, peerKeyId, aesKeyType)));
                return null;
            }
        }

        return skSpec.getEncoded();
    }

    public static boolean hasAesKey( long myPhoneId, long peerKeyId, int aesKeyType) {
        String keyId = makeKeyId( myPhoneId, peerKeyId, aesKeyType);
        // Delegates to checkAesKeyExists, so a miss here is also logged as an error.
        return checkAesKeyExists(keyId);
    }

    public static boolean checkAesKeyExists(String keyId) {
        boolean bRet = aesKeyManager.hasKey(keyId);
        if (!bRet)
        {
            Logger.error("checkAESKeyExsitence", "not find key for ID :"+keyId);
        }

        return	bRet;
    }

    /*
        分段对数据进行加密
     */
    public byte[] encryptBlock( byte[] encSrc,
                                  long myPhoneId,
                                  long peerKeyId,
                                  int aesKeyType, boolean isFile) {
        byte[] output=null;
        if( null == encSrc || 0 == encSrc.length) {
            Logger.error("AESEncrypt", "data empty!");
        } else {
            byte[] kd;
            // The fixed aesKeyType -20131226 selects PrivateDocCrypto.key instead of any table
            // entry, so the ids are ignored for it.
            if( aesKeyType == -20131226)
                kd= PrivateDocCrypto.key;
            else {
                kd = getAesKeyData( myPhoneId, peerKeyId, aesKeyType);
                if (kd == null) {
                    Logger.error("SplitAESEncrypt", "not find key");
                    return null;
                }
            }

            // First chunk only: the IV is the 16-byte MD5 digest of a fixed string, computed once
            // per instance. Later chunks use encryptIv as updated by encryptChunk.
            if(encryptIv == null)
            {
                try {
                    MessageDigest msgDigest = MessageDigest.getInstance("MD5");
                    msgDigest.update("com.example.im".getBytes());
                    encryptIv = msgDigest.digest();
                }catch (NoSuchAlgorithmException e)
                {
                    e.printStackTrace();
                    return null;
                }

            }

            output= encryptChunk(encSrc, encryptIv,kd, isFile);
        }

        return output;
    }

    private byte[] encryptChunk(byte[] encSrc,byte[] iv, byte[] kd,  boolean isFile)
    {
        LocalCrypto lc = new LocalCrypto();
        byte[] output= lc.encryptCbcSplit(encSrc, iv, kd, isFile);
        // An output shorter than 16 bytes cannot supply a block, so encryptIv stays unchanged for
        // the next call.
        if (output == null || output.length < 16) {
            return output;
        }
        // 使用CBC加密方式时候 使用前一段的最后16个字节作为下一段数据的iv
        System.arraycopy(output, output.length - 16, encryptIv, 0, 16);
        return output;
    }

    /*
        分段对数据进行解密
     */
    public byte[] decryptBlock( byte[] decSrc,
                                  long myPhoneId,
                                  long peerKeyId,
                                  int aesKeyType,
                                  boolean isFile) {
        byte[] output=null;
        if( null == decSrc || 0 == decSrc.length) {
            Logger.error("AESEncrypt", "data empty!");
        } else {
            byte[] kd;
            if( aesKeyType == -20131226)
                kd= PrivateDocCrypto.key;
            else {
                kd = getAesKeyData( myPhoneId, peerKeyId, aesKeyType);
                if (kd == null) {
                    Logger.error("SplitAESDecrypt", "not find key");
                    return null;
                }
            }

            // Starts from the same digest as encryptBlock, so chunks line up only when decryption
            // begins on an instance that has not yet decrypted anything.
            if(decryptIv == null)
            {
                try {
                    MessageDigest msgDigest = MessageDigest.getInstance("MD5");
                    msgDigest.update("com.example.im".getBytes());
                    decryptIv = msgDigest.digest();
                }catch (NoSuchAlgorithmException e)
                {
                    e.printStackTrace();
                    return null;
                }

            }
            output= decryptChunk(decSrc, decryptIv,kd,isFile);
        }

        return output;
    }

    private byte[] decryptChunk(byte[] decSrc, byte[] iv, byte[] kd, boolean isFile)
    {
        LocalCrypto lc = new LocalCrypto();
        // The next IV comes from the input ciphertext, not the output, matching encryptChunk, and
        // it advances even when decryption returns null. decSrc must hold at least 16 bytes or the
        // copy below throws. Each call must get exactly one encryptBlock output.
        byte[] output= lc.decryptCbcSplit(decSrc, iv, kd, isFile);
        // 使用CBC解密方式时候 使用前一段的最后16个字节作为下一段数据的iv
        System.arraycopy(decSrc, decSrc.length - 16, decryptIv, 0, 16);
        return output;
    }

    public byte[] encrypt(byte[] encSrc, long myPhoneId, long peerKeyId, int aesKeyType) {
        // Overload that passes straight to encryptAes.
        return encryptAes(encSrc, myPhoneId, peerKeyId, aesKeyType);
    }

    public byte[] encryptAes( byte[] encSrc,
                                long myPhoneId,
                                long peerKeyId,
                                int aesKeyType) {
        byte[] output=null;
        if( null == encSrc || 0 == encSrc.length) {
            Logger.error("AESEncrypt", "data empty!");
        } else {
            try {
                // The key is found through getAesKeySpec's fallback; a miss is logged and gives
                // null.
                SecretKeySpec skSpec = getAesKeySpec( myPhoneId, peerKeyId, aesKeyType);
                if ( null != skSpec) {
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    // aesKeyManager.iv is shared by every AES call here and set once, on first
                    // use. decryptAes reads the same value, so it must not change between
                    // encrypting and decrypting.
                    if ( null == aesKeyManager.iv)
                        aesKeyManager.initIv();
                    cipher.init(Cipher.ENCRYPT_MODE, skSpec, aesKeyManager.iv);
                    // PKCS7 always adds 1 to 16 bytes, e.g. 20 input bytes become 32 and 32 become
                    // 48.
                    output = cipher.doFinal(encSrc);
                }
                else
                {
                    Logger.error("AESEncrypt", "not find key");
                }
            } catch (Exception e) {
                e.printStackTrace();
                String msg = e.getMessage();
                if (msg != null)
                    Logger.error("AESEncrypt exception", msg);
            }
        }

        return output;
    }

    public byte[] encryptAesWithKey( byte[] encSrc,
                            byte[] keyData) {
        byte[] output=null;
        if( null == encSrc || 0 == encSrc.length) {
            Logger.error("AESEncrypt", "data empty!");
        } else if( null == keyData || 0 == keyData.length) {
            Logger.error("AESEncrypt", "keyByte empty!");
        } else {
            try {
                // The length of keyData picks AES-128, 192 or 256. Any length other than 16, 24 or
                // 32 bytes fails at init, which is caught and gives null.
                SecretKeySpec skSpec = new SecretKeySpec(keyData, "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                if ( null == aesKeyManager.iv)
                    aesKeyManager.initIv();
                cipher.init(Cipher.ENCRYPT_MODE,skSpec, aesKeyManager.iv);
                output = cipher.doFinal(encSrc);
            } catch (Exception e) {
                e.printStackTrace();
                String msg = e.getMessage();
                if (msg != null)
                    Logger.error("AESEncrypt exception", msg);
            }
        }

        return output;
    }

    public byte[] decryptAes( byte[] decSrc,
                                long myPhoneId,
                                long peerKeyId,
                                int aesKeyType) {
        byte[] output=null;
        if( null == decSrc || 0 == decSrc.length) {
            Logger.error("AESDecrypt", "data empty!");
        } else {
            try {
                SecretKeySpec skSpec = getAesKeySpec( myPhoneId, peerKeyId, aesKeyType);
                if ( null != skSpec) {
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    if ( null == aesKeyManager.iv)
                        aesKeyManager.initIv();
                    cipher.init(Cipher.DECRYPT_MODE, skSpec, aesKeyManager.iv);
                    // A wrong key or corrupt padding throws here; the exception is caught and
                    // logged, giving null.
                    output = cipher.doFinal(decSrc);
                } else
                {
                    Logger.error("AESDecrypt", "not find key");
                }
            } catch (Exception e) {
                e.printStackTrace();
                String msg = e.getMessage();
                if (msg != null)
                    Logger.error("AESDecrypt exception", msg);
            }
        }

        return output;
    }

    public byte[] decryptAesWithKey( byte[] decSrc,
                                byte[] keyData) {
        byte[] output=null;
        if( null == decSrc || 0 == decSrc.length) {
            Logger.error("AESDecrypt", "data empty!");
        } else if( null == keyData || 0 == keyData.length) {
            Logger.error("AESEncrypt", "keyByte empty!");
        } else {
            try {
                SecretKeySpec skSpec = new SecretKeySpec(keyData, "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                if ( null == aesKeyManager.iv)
                    aesKeyManager.initIv();
                cipher.init(Cipher.DECRYPT_MODE, skSpec, aesKeyManager.iv);
                output = cipher.doFinal(decSrc);
            } catch (Exception e) {
                e.printStackTrace();
                String msg = e.getMessage();
                if (msg != null)
                    Logger.error("AESDecrypt exception", msg);
            }
        }

        return output;
    }

    /*
     *  Static methods for manipulating the key IDs...
     */
    public static String makeKeyId( long myPhoneId, long peerKeyId, int aesKeyType)
    {
        // Lowercase hex without padding, joined by underscores: (255, 16, 1) gives "ff_10_1".
        // Negative values print as two's complement, so type -1 gives "ffffffff".
        return String.format(  "%x_", myPhoneId) +
               String.format( "%x_", peerKeyId) +
               String.format( "%x", aesKeyType);
    }

    public Span parseKeyId( String keyId)
    {
        Span obj = new Span();
        try
        {
            // Reverses makeKeyId: the owner goes to start, the peer to end and the type to count.
            // Any failure, such as a null keyId or fewer than three parts, is swallowed, and unset
            // fields keep whatever Span's constructor gave them.
            String[] parts = keyId.split("_");
            obj.start= StringUtil.parseHexLong( parts[0]);
            obj.end  = StringUtil.parseHexLong( parts[1]);
            obj.count= (int)StringUtil.parseHexLong( parts[2]);
        }
        catch( Exception e)
        {
        }

        return obj;
    }

}
