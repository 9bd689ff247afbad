/*
 * Holds this user's RSA key pair and a map of friends' RSA public keys, stores them encrypted
 * through RsaKeychainDao, and converts keys between Java key objects, X.509 or PKCS#8 bytes, and
 * PKCS#1 bytes or Base64 text. Own keys live in the rows "mypubkey" and "myprikey", encrypted with
 * LocalCryptoFacade. Each friend key lives in a row named by the friend's uid as decimal text,
 * encrypted with LocalCrypto under the current user id as version. initKeyStore or reload must run
 * first: they fill the in-memory fields from the database, and initKeyStore also generates and
 * saves a 2048-bit pair when either half is missing. Getters that find a key missing call reload
 * themselves, using the AppDataManager context.
 */
package ws.cysano.im.model.crypto2;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERInteger;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.pkcs.RSAPublicKey;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;

import ws.cysano.im.database3.RsaKeychainDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto.LocalCryptoFacade;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.util.Logger;

public class KeyManager {
    /**
     * Friend public keys keyed by uid as decimal text, so uid 42 is stored under "42".
     * loadKeysFromDb replaces the contents. An entry can hold null when the stored bytes decrypt
     * but do not parse as an X.509 key.
     */
    public Map<String, PublicKey> friendKeys = null;
    /**
     * Own key pair; each field stays null until reload or generateKeyPair sets it. The public
     * key's getEncoded form is X.509 SubjectPublicKeyInfo and the private key's is PKCS#8; those
     * are the bytes the save methods store.
     */
    public PublicKey publicKey;
    public PrivateKey privateKey;

    public KeyManager() {
        friendKeys = new HashMap<String, PublicKey>();
    }

    public void reload(Context context) {
        loadKeysFromDb(context);
    }

    /**
     * Only empties memory; the database rows stay, so a later reload brings the keys back.
     */
    public void clear() {
        friendKeys.clear();
        publicKey = null;
        privateKey = null;
    }

    /**
     * Replaces the in-memory pair only: context is unused and nothing is saved, so callers persist
     * the pair with saveMyPublicKey and saveMyPrivateKey, as initKeyStore does. Returns false only
     * when the platform has no RSA generator.
     */
    public boolean generateKeyPair(int keySize, Context context) {
        KeyPairGenerator keyGen;
        try {
            keyGen = KeyPairGenerator.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }
        keyGen.initialize(keySize);
        KeyPair pair = keyGen.genKeyPair();

        publicKey = pair.getPublic();
        privateKey = pair.getPrivate();

        return true;
    }

    /**
     * Inverse of getMyPublicKeyBase64 and getFriendPublicKeyBase64: the text is Base64 of PKCS#1
     * RSAPublicKey DER, not of X.509.
     */
    public PublicKey publicKeyFromBase64(String pubkey) {
        byte[] pkcsData = Base64.decode(pubkey, Base64.NO_WRAP);

        return pkcs1ToPublicKey(pkcsData);
    }

    /**
     * Reads the PKCS#1 RSAPublicKey sequence and rebuilds the key from its modulus and public
     * exponent. Any parse or factory error is printed and null is returned.
     */
    public synchronized PublicKey pkcs1ToPublicKey(byte[] pkcs1Data) {
        PublicKey pubk = null;
        try {
            RSAPublicKey rsaKey = RSAPublicKey.getInstance(pkcs1Data);
            final BigInteger modulus = rsaKey.getModulus();
            final BigInteger exponent = rsaKey.getPublicExponent();

            RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
            KeyFactory factory = KeyFactory.getInstance("RSA");

            pubk = factory.generatePublic(spec);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pubk;
    }

    /**
     * Accepts PKCS#1 RSAPrivateKey DER, the form getMyPrivateKeyBytes produces. Malformed input,
     * an element of the wrong type, or a version other than 0 or 1 is caught and yields null.
     */
    public synchronized PrivateKey pkcs1ToPrivateKey(byte[] pkcs1Data) {
        PrivateKey prik = null;
        try {
            Enumeration<?> e = ((ASN1Sequence) ASN1Sequence.fromByteArray(pkcs1Data)).getObjects();
            BigInteger v = ((DERInteger) e.nextElement()).getValue();
            int version = v.intValue();
            if (version != 0 && version != 1) {
                throw new IllegalArgumentException("wrong version for RSA private key");
            }
            /**
             * <pre>
             * RSAPrivateKey ::= SEQUENCE {
             *   version Version,
             *   modulus INTEGER, -- n
             *   publicExponent INTEGER, -- e
             *   privateExponent INTEGER, -- d
             *   prime1 INTEGER, -- p
             *   prime2 INTEGER, -- q
             *   exponent1 INTEGER, -- d mod (p-1)
             *   exponent2 INTEGER, -- d mod (q-1)
             *   coefficient INTEGER, -- (inverse of q) mod p
             *   otherPrimeInfos OtherPrimeInfos OPTIONAL
             * }
             * -----------------------------------------------------
             * 1.2.840.113549.1.1.1 ==> rsaEncryption
             * </pre>
             */
            BigInteger modulus = ((DERInteger) e.nextElement()).getValue();
            // Elements are consumed strictly in the order of the structure above; any
            // otherPrimeInfos after the coefficient are left unread.
            BigInteger publicExponent = ((DERInteger) e.nextElement()).getValue();
            BigInteger privateExponent = ((DERInteger) e.nextElement()).getValue();
            BigInteger prime1 = ((DERInteger) e.nextElement()).getValue();
            BigInteger prime2 = ((DERInteger) e.nextElement()).getValue();
            BigInteger exponent1 = ((DERInteger) e.nextElement()).getValue();
            BigInteger exponent2 = ((DERInteger) e.nextElement()).getValue();
            BigInteger coefficient = ((DERInteger) e.nextElement()).getValue();

            // All eight numbers go into the CRT spec, so the rebuilt key carries the primes and
            // CRT exponents as well as n and d.
            RSAPrivateCrtKeySpec spec = new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent,
                    prime1, prime2, exponent1, exponent2, coefficient);
            KeyFactory factory = KeyFactory.getInstance("RSA");

            prik = factory.generatePrivate(spec);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return prik;
    }

    /**
     * Returns own public key as PKCS#1 DER. Returns null if the key is still missing after one
     * reload, or if it cannot be unwrapped.
     */
    public byte[] getMyPublicKeyBytes() {
        byte[] pkcs1Data = null;

        if (publicKey == null) {
            Logger.warn("getMyPubKeyServerString", "myPublicKey == null, reInitKeyManager");
            reload(AppDataManager.peekInstance().getContext());
        }

        byte[] x509Data = null;

        if (publicKey != null)
            x509Data = publicKey.getEncoded();
        else
            return null;

        // The X.509 SubjectPublicKeyInfo wraps an algorithm identifier around the PKCS#1 key.
        // parsePublicKey unwraps that inner RSAPublicKey sequence, as the layouts below compare.
        SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(ASN1Sequence.getInstance(x509Data));

        /**
         * pkcs1 data: BEGIN RSA PUBLIC KEY 30 8100 ..... 0203 010001 0000 END
         * RSA PUBLIC KEY x590 data: BEGIN PUBLIC KEY 30 8189 3081 8100 ......
         * 0203 010001 0203 0100 01 END PUBLIC KEY
         */
        try {
            pkcs1Data = info.parsePublicKey().getEncoded();
        } catch (IOException e) {
            e.printStackTrace();
            pkcs1Data = null;
        }
        return pkcs1Data;
    }

    /**
     * Returns own private key as PKCS#1 DER, or null; the result is the input format that
     * pkcs1ToPrivateKey reads.
     */
    public byte[] getMyPrivateKeyBytes() {
        byte[] pkcs1Data = null;

        if (privateKey == null) {
            Logger.warn("getMyPubKeyServerString", "myPublicKey == null, reInitKeyManager");
            reload(AppDataManager.peekInstance().getContext());
        }

        byte[] x509Data = null;

        if (privateKey != null)
            x509Data = privateKey.getEncoded();
        else
            return null;

        /***
         * BEGIN PRIVATE KEY 30 8204bd 0201 00 30 0d 0609 2a864886f70d0101010500
         * 0482 04a7 3082 04a3 0201 00 0282 0101 008369db9ce5... 01 81 9a00 30 81
         * 9602 8191 011b 6e82d145af94a6 e99607 286da1... 02 8170 3a3d18 09e95b
         * 4c55ae7a... 03 8180 a8e15d2121fe... 04 8180 bd4cd83b0a2de1... 05
         * 8180 181170... 06 8180 ccf71b213d976bf... 07 8180 8f0c9d16c33666...
         * 02 8201 0100 7831a0 46f2af .... 219140 8203 0101 0204 8201 0102 8201
         * 0001 0205 00c1c10205 00c1c101 0206 008201 0102 0201 0001 0000 09
         * 623b14 2927042d8667cb... 0000 END PRIVATE KEY
         */
        PrivateKeyInfo pki = new PrivateKeyInfo(ASN1Sequence.getInstance(x509Data));
        // The PKCS#8 PrivateKeyInfo contains the RSAPrivateKey structure. parsePrivateKey extracts
        // it, and it is re-encoded as the PKCS#1 result.
        PrivateKeyInfo info = PrivateKeyInfo.getInstance(x509Data);
        try {
            pkcs1Data = info.parsePrivateKey().toASN1Primitive().getEncoded();
        } catch (IOException e) {
            e.printStackTrace();
            pkcs1Data = null;
        }
        return pkcs1Data;
    }

    /**
     * The friend-map methods are synchronized on this instance, as is loadKeysFromDb, which clears
     * and refills the same map. None of these methods touch the database.
     */
    public synchronized void putFriendKey(long uid, PublicKey key) {
        friendKeys.put(String.valueOf(uid), key);
    }

    public synchronized void removeFriendKey(long uid) {
        friendKeys.remove(String.valueOf(uid));
    }

    public synchronized boolean hasFriendKey(long uid) {
        return friendKeys.containsKey(String.valueOf(uid));
    }

    /**
     * Encrypts before touching the database, so when LocalCrypto returns null the method returns
     * and any existing row for this uid is kept. The current user id becomes the row's version,
     * and loadKeysFromDb later passes it back to LocalCrypto.decrypt.
     */
    public void saveFriendKeyToDb(long uid, PublicKey key, Context context) {
        byte[] keyData = key.getEncoded();

        AppDataManager dataManager = AppDataManager.peekInstance();
        int version = dataManager.getCurrentUserId();

        byte[] encKeyData = new LocalCrypto().encrypt(keyData, version);
        if (encKeyData == null) {
            return;
        }

        // Deleting before saving keeps at most one row per uid on this path.
        String uidKey = String.valueOf(uid);
        long keyCount = RsaKeychainDao.countKeys(uidKey, context);
        if (keyCount > 0) {
            RsaKeychainDao.deleteKey(String.valueOf(uid), context);
        }

        StoredKey keyValue = new StoredKey();
        keyValue.version = version;
        keyValue.data = encKeyData;

        RsaKeychainDao.saveKey(uidKey, keyValue, context);
    }

    /**
     * Same steps as saveFriendKeyToDb, except that the final write goes through
     * saveRecommendedKey.
     */
    public void updateFriendKeyInDb(long uid, PublicKey key, Context context) {
        byte[] keyData = key.getEncoded();

        AppDataManager dataManager = AppDataManager.peekInstance();
        int version = dataManager.getCurrentUserId();

        byte[] encKeyData = new LocalCrypto().encrypt(keyData, version);
        if (encKeyData == null) {
            return;
        }

        String uidKey = String.valueOf(uid);
        long keyCount = RsaKeychainDao.countKeys(uidKey, context);
        if (keyCount > 0) {
            RsaKeychainDao.deleteKey(String.valueOf(uid), context);
        }

        StoredKey keyValue = new StoredKey();
        keyValue.version = version;
        keyValue.data = encKeyData;

        RsaKeychainDao.saveRecommendedKey(uidKey, keyValue, context);
    }

    /**
     * Requires publicKey to be non-null. Stores the X.509 bytes encrypted with LocalCryptoFacade
     * under version 0. Returns false when encryption fails or when both insert attempts fail; in
     * the second case the previous row has already been deleted.
     */
    public boolean saveMyPublicKey(Context context) {
        boolean ret = false;

        byte[] plainData = publicKey.getEncoded();

        LocalCryptoFacade facade = new LocalCryptoFacade();

        byte[] encDataAES = facade.encryptBytes(plainData);
        if (encDataAES == null) {
            return ret;
        }

        long keyCount = RsaKeychainDao.countKeys("mypubkey", context);
        if (keyCount > 0) {
            RsaKeychainDao.deleteKey("mypubkey", context);
        }

        StoredKey keyValue = new StoredKey();
        keyValue.version = 0;
        keyValue.data = encDataAES;

        ret = RsaKeychainDao.saveKey("mypubkey", keyValue, context);

        if (!ret) {
            Logger.error("addMyPubKeyToDB", "add failed!");
            // retry the insert once
            ret = RsaKeychainDao.saveKey("mypubkey", keyValue, context);
            Logger.info("addMyPubKeyToDB", "try add again, ret:" + ret);
        }
        return ret;
    }

    /**
     * Mirrors saveMyPublicKey for the PKCS#8 private key under "myprikey"; privateKey must be
     * non-null.
     */
    public boolean saveMyPrivateKey(Context context) {
        boolean ret = false;

        byte[] plainData = privateKey.getEncoded();

        LocalCryptoFacade facade = new LocalCryptoFacade();
        byte[] encDataAES = facade.encryptBytes(plainData);

        if (encDataAES == null) {
            return ret;
        }

        long keyCount = RsaKeychainDao.countKeys("myprikey", context);
        if (keyCount > 0) {
            RsaKeychainDao.deleteKey("myprikey", context);
        }

        StoredKey keyValue = new StoredKey();
        keyValue.version = 0;
        keyValue.data = encDataAES;

        ret = RsaKeychainDao.saveKey("myprikey", keyValue, context);

        if (!ret) {
            Logger.error("addMyPriKeyToDB", "add failed!");
            // retry the insert once
            ret = RsaKeychainDao.saveKey("myprikey", keyValue, context);
            Logger.info("addMyPriKeyToDB", "try add again, ret:" + ret);
        }

        return ret;
    }

    /**
     * Loads this user's key pair; when none is stored yet a new pair is made and saved.
     */
    public void initKeyStore(Context context) {
        reload(context);
        // If either half is missing, both are regenerated. Saving deletes the old rows first, so a
        // stored half that failed to load is replaced rather than paired with the new key.
        if (publicKey == null || privateKey == null) {
            if (generateKeyPair(2048, context)) {
                saveMyPublicKey(context);
                saveMyPrivateKey(context);
            }
        }
    }

    /**
     * Leaves the in-memory fields set. loadKeysFromDb only assigns them when it finds a row, so a
     * reload afterwards does not null them either.
     */
    public void deleteMyKeys(Context context) {
        RsaKeychainDao.deleteKey("mypubkey", context);
        RsaKeychainDao.deleteKey("myprikey", context);
    }

    public void deleteFriendKey(long uid, Context context) {
        RsaKeychainDao.deleteKey(String.valueOf(uid), context);
    }

    /**
     * Rebuilds friendKeys from scratch, and sets publicKey or privateKey only for rows that
     * decrypt. Own rows that fail are logged and skipped, leaving the previous field value in
     * place. Friend rows are decrypted with LocalCrypto using each row's stored version; own rows
     * use LocalCryptoFacade.
     */
    private synchronized void loadKeysFromDb(Context context) {
        Map<String, StoredKey> keysMap = RsaKeychainDao.loadAllKeys(context);
        Iterator iterator = keysMap.entrySet().iterator();

        byte[] keyBytes = null;
        byte[] decData = null;

        LocalCryptoFacade facade = new LocalCryptoFacade();
        LocalCrypto localCrypto = new LocalCrypto();

        friendKeys.clear();

        while (iterator.hasNext()) {
            Map.Entry pairs = (Map.Entry) iterator.next();
            String uid = (String) pairs.getKey();
            StoredKey sk = (StoredKey) pairs.getValue();

            keyBytes = sk.data;
            if (uid.equals("mypubkey")) {

                decData = facade.decryptBytes(keyBytes);
                if (decData == null) {
                    Logger.error("readAllKeysFromDB", "decoded mypubkey key bytes is null!");
                    if (keyBytes == null || keyBytes.length == 0) {
                        Logger.error("readAllKeysFromDB", "the enced mypubkey key bytes read from db is null!");
                        continue;
                    }

                    // Decryption of non-empty data that failed is tried once more before the row
                    // is skipped.
                    decData = facade.decryptBytes(keyBytes);

                    if (decData == null) {
                        Logger.error("readAllKeysFromDB", "decoded mypubkey key bytes again, but still get null!");
                        continue;
                    }
                }

                publicKey = x509ToPublicKey(decData);
            } else if (uid.equals("myprikey")) {
                decData = facade.decryptBytes(keyBytes);
                if (decData == null) {
                    Logger.error("readAllKeysFromDB", "decoded myprikey key bytes is null!");
                    if (keyBytes == null || keyBytes.length == 0) {
                        Logger.error("readAllKeysFromDB", "the enced myprikey key bytes read from db is null!");
                        continue;
                    }

                    decData = facade.decryptBytes(keyBytes);

                    if (decData == null) {
                        Logger.error("readAllKeysFromDB", "decoded myprikey key bytes again, but still get null!");
                        continue;
                    }
                }

                privateKey = pkcs8ToPrivateKey(decData);
            } else {
                // Friend rows that fail to decrypt are skipped without logging.
                decData = localCrypto.decrypt(keyBytes, sk.version);
                if (decData != null) {
                    friendKeys.put(uid, x509ToPublicKey(decData));
                }
            }
        }

    }

    /**
     * On a miss, the whole store is reloaded once and the lookup repeated. A uid with no stored
     * row therefore costs a full database reload on every call.
     */
    public PublicKey getFriendPublicKey(long uid) {
        if (friendKeys == null) {
            Logger.warn("getFriendsPubKeyDBString", "keyChain == null, reInitKeyManager");
            reload(AppDataManager.peekInstance().getContext());
        }

        PublicKey x509PubKey = friendKeys.get(String.valueOf(uid));
        if (x509PubKey == null) {
            Logger.warn("getFriendsPubKeyDBString", "x509PubKey from keyChain == null, reInitKeyManager");
            reload(AppDataManager.peekInstance().getContext());
            x509PubKey = friendKeys.get(String.valueOf(uid));
        }

        return x509PubKey;
    }

    /**
     * Returns Base64 of the friend key's PKCS#1 DER. Returns an empty string when the key is
     * missing or cannot be unwrapped.
     */
    public String getFriendPublicKeyBase64(long uid) {
        String str = "";

        PublicKey x509PubKey = getFriendPublicKey(uid);
        if (x509PubKey != null) {

            byte[] x509Data = x509PubKey.getEncoded();

            SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(ASN1Sequence.getInstance(x509Data));

            /**
             * pkcs1 data: BEGIN RSA PUBLIC KEY 30 8100 ..... 0203 010001 0000
             * END RSA PUBLIC KEY x590 data: BEGIN PUBLIC KEY 30 8189 3081 8100
             * ...... 0203 010001 0203 0100 01 END PUBLIC KEY
             */
            try {
                byte[] pkcs1Data = info.parsePublicKey().getEncoded();
                str = Base64.encodeToString(pkcs1Data, Base64.NO_WRAP);
            } catch (IOException e) {
                Logger.error("getFriendsPubKeyServerString", "error: " + e.getMessage());
                str = "";
            }
        } // End: null == getFriendPublicKey(uid)的时候，返回空字符串

        return str;
    }

    /**
     * Returns an empty string rather than null when own key is unavailable.
     */
    public String getMyPublicKeyBase64() {
        byte[] pkcs1Data = getMyPublicKeyBytes();

        if (pkcs1Data != null) {
            return Base64.encodeToString(pkcs1Data, Base64.NO_WRAP);
        } else {
            return "";
        }
    }

    /**
     * Parses X.509 SubjectPublicKeyInfo bytes, the format stored in the database for public keys;
     * any failure yields null.
     */
    public PublicKey x509ToPublicKey(byte[] x509Data) {
        PublicKey pubKey = null;
        try {
            KeySpec keySpec = new X509EncodedKeySpec(x509Data);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            pubKey = factory.generatePublic(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pubKey;
    }

    /**
     * Parses the PKCS#8 bytes stored for own private key; any failure yields null.
     */
    public PrivateKey pkcs8ToPrivateKey(byte[] pkcs8Data) {
        PrivateKey priKey = null;
        try {
            KeySpec keySpec = new PKCS8EncodedKeySpec(pkcs8Data);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            priKey = factory.generatePrivate(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return priKey;
    }

}
