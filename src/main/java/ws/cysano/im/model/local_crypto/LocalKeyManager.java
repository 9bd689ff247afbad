/*
 * Keeps a process-wide key chain that maps owner-id strings to raw key bytes, built from
 * LocalAesKeyDao rows that are stored encrypted under the static salt1, and writes new rows when
 * users are added. salt1 and salt2 are set by encryptSaltedPassword, or restored by
 * verifyAndLoadSalt from a password-protected blob. They must be in place before loadKeyChain,
 * addFirstUserKey or addNewUserKey run, since all three pass salt1 to LocalCrypto. lookupKey and
 * the extractKeyParts methods read from the chain and reload it for the current user when a key is
 * absent. Chain keys come in two layouts: a bare 16-byte key, or 33 bytes made of a leading 2, a
 * 16-byte key and 16 more bytes.
 */
package ws.cysano.im.model.local_crypto;

import android.content.Context;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import ws.cysano.im.database3.LocalAesKeyDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.FileLogger;
import ws.cysano.im.model.local_crypto.cipher.KeyBundle;
import ws.cysano.im.model.local_crypto.cipher.VersionedCodec;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class LocalKeyManager {
    /**
     * Static, so every instance shares it; holds the 16 bytes passed as the key to LocalCrypto for
     * every stored chain row, and is zeroed in place by clearSalts.
     */
    public static byte[] salt1 = new byte[16];
    public static byte[] salt2 = new byte[16];
    /**
     * Null until the first load; keys are owner ids as decimal strings, with "0" for the owner key
     * written by addFirstUserKey.
     */
    public static Map<String, byte[]> localKeyChain = null;
    public static ArrayList<EncryptedPayload> keyBundles = null;
    private String pbeAlgorithm = "PBEWithSHA256And128BitAES-CBC-BC";
    private String cipherTransformation = "AES/CBC/PKCS5Padding";
    private int iterationCount = 100;
    private int keySizeBits = 128;
    /**
     * Every PBE method in this class derives its AES key with this salt, pbeAlgorithm,
     * iterationCount and keySizeBits, and uses cipherIv as the CBC IV, so blobs written by one
     * method can only be read by another while all of these stay the same.
     */
    private byte[] pbeSalt = "salt is used to generate key".getBytes();
    private byte[] cipherIv = "0123456789ABCDEF".getBytes();
    /**
     * ownerKey is set by generateOwnerKey and ownerIv by randomizeOwnerIv; addFirstUserKey stores
     * both as the shared "0" entry.
     */
    private byte[] ownerKey = new byte[16];
    private byte[] ownerIv = new byte[16];
    /**
     * Filled by encryptWithRandomSalt and consumed by addUserKey, so those two calls must be made
     * in that order on the same instance.
     */
    private byte[] tempSalt = new byte[16];
    private byte[] tempIv = new byte[16];

    public void reloadKeys(int localAesOwner) {
        loadKeyChain(localAesOwner);
    }

    /**
     * Replaces the chain with the rows whose second owner is localAesOwner, each decrypted with
     * salt1; if two rows share an ownerId, the later one wins. The old map is cleared before it is
     * replaced, so any reference still held to it sees an empty map.
     */
    public void loadKeyChain(int localAesOwner) {

        LocalCrypto cipher = new LocalCrypto();
        ArrayList<LocalAesKey> keys = LocalAesKeyDao.loadLocalAesKeysBySecondOwner(String.valueOf(localAesOwner), null);

        if (localKeyChain != null)
            localKeyChain.clear();
        localKeyChain = new HashMap<String, byte[]>();

        for (int i = 0, size = keys.size(); i < size; ++i) {
            LocalAesKey localAesKey = keys.get(i);
            localKeyChain.put(localAesKey.ownerId, cipher.decrypt(localAesKey.keyBytes, salt1));
        }
    }

    /**
     * Never overwrites an existing entry; when no chain exists it loads one from the store first.
     * The added key is kept in memory only and is not saved.
     */
    public void putKeyIfAbsent(int requester, byte[] key) {
        if (localKeyChain == null) {
            reloadKeys(requester);
        }

        if (localKeyChain != null) {
            String authority = String.valueOf(requester);
            if (!localKeyChain.containsKey(authority)) {
                localKeyChain.put(authority, key);
            }
        }
    }

    public boolean isKeyMissing(int requester) {
        if (localKeyChain == null) {
            reloadKeys(requester);
        }

        return localKeyChain == null || !localKeyChain.containsKey(String.valueOf(requester));
    }

    /**
     * Leaves the map non-null but empty, so the next lookupKey takes its reload-on-miss branch.
     */
    public void clearKeyChain() {
        if (localKeyChain != null) {
            localKeyChain.clear();
        }
    }

    /**
     * Bootstraps a new user's chain, replacing any existing one. Entry userId holds
     * [2|salt1|salt2] and entry "0" holds [2|ownerKey|ownerIv]; both are encrypted under salt1 and
     * saved as rows whose second owner is userId. Ids below 1 are ignored.
     */
    public void addFirstUserKey(int userId) {
        if (userId < 1) {
            return;
        }

        // 1 + 16 + 16 = 33 bytes; the leading 2 marks the two-part layout that extractKeyParts and
        // encryptKeyBlob recognise.
        byte[] userIdPrefixedSaltedKey = new byte[salt1.length + salt2.length + 1];
        userIdPrefixedSaltedKey[0] = 2;
        System.arraycopy(salt1, 0, userIdPrefixedSaltedKey, 1, salt1.length);
        System.arraycopy(salt2, 0, userIdPrefixedSaltedKey, salt1.length + 1, salt2.length);

        localKeyChain = new HashMap<>();
        LocalCrypto cipher = new LocalCrypto();
        ArrayList<LocalAesKey> keys = new ArrayList<>();
        LocalAesKey firstKey = new LocalAesKey();
        byte[] key = cipher.encrypt(userIdPrefixedSaltedKey, salt1);

        firstKey.ownerId = String.valueOf(userId); // first authority_id is "userId"
        firstKey.secondOwnerId = String.valueOf(userId); // first second_owner_id is "userId"
        firstKey.keyBytes = key;
        keys.add(firstKey);
        localKeyChain.put(firstKey.ownerId, userIdPrefixedSaltedKey);

        // A fresh ownerIv is drawn on every call, while ownerKey keeps whatever generateOwnerKey
        // last produced.
        randomizeOwnerIv();

        // place owner key as a shared key
        byte[] prefixedOwnerkey = new byte[salt1.length + salt2.length + 1];
        prefixedOwnerkey[0] = 2;
        System.arraycopy(ownerKey, 0, prefixedOwnerkey, 1, ownerKey.length);
        System.arraycopy(ownerIv, 0, prefixedOwnerkey, ownerKey.length + 1, ownerIv.length);

        LocalAesKey ownerAesKey = new LocalAesKey();
        byte[] ownerKeyEnc = cipher.encrypt(prefixedOwnerkey, salt1);
        ownerAesKey.ownerId = "0";
        ownerAesKey.secondOwnerId = String.valueOf(userId);
        ownerAesKey.keyBytes = ownerKeyEnc;
        keys.add(ownerAesKey);
        localKeyChain.put(ownerAesKey.ownerId, prefixedOwnerkey);

        FileLogger.log("addFirstUserKey -- authorityId: %d", userId);

        LocalAesKeyDao.saveLocalAesKeys(keys, null);
    }

    /**
     * Relies on tempSalt and tempIv from the last encryptWithRandomSalt on this instance, which
     * are the same salt and iv embedded in that blob.
     */
    public void addUserKey(int authorityId) {
        addNewUserKey(tempSalt, tempIv, authorityId);
    }

    // should reload keychain before call this method
    public void addNewUserKey(byte[] salt, byte[] iv, int newAuthorityId) {

        ArrayList<LocalAesKey> keys = new ArrayList<>();

        byte[] saltedKey = new byte[salt.length + iv.length + 1];
        saltedKey[0] = 2;
        System.arraycopy(salt, 0, saltedKey, 1, salt.length);
        System.arraycopy(iv, 0, saltedKey, salt.length + 1, iv.length);
        LocalCrypto cipher = new LocalCrypto();
        // iter all user key with an additional auth key appended
        for (Map.Entry<String, byte[]> entry : localKeyChain.entrySet()) {
            String secondOwner = entry.getKey();
            byte[] uk = entry.getValue();
            byte[] key = cipher.encrypt(uk, salt);
            LocalAesKey lak = new LocalAesKey();
            lak.ownerId = secondOwner;
            lak.secondOwnerId = String.valueOf(newAuthorityId);
            lak.keyBytes = key;
            keys.add(lak);

            // DO NOT generate sharing key for owner.
            if (secondOwner.equals("0")) {
                continue;
            }

            // A bare 16-byte key is used as it is, and the tagged 33-byte form is reduced to bytes
            // 1..16, matching the salt1 half that addFirstUserKey and this method place there.
            if (uk.length != 16) {
                if (uk.length != 33 || uk[0] != 2) {
                    uk = null;
                } else {
                    byte[] uk2 = new byte[16];
                    System.arraycopy(uk, 1, uk2, 0, uk2.length);
                    uk = uk2;
                }
            }

            byte[] newKey = cipher.encrypt(saltedKey, uk);
            LocalAesKey newLak = new LocalAesKey();
            newLak.ownerId = String.valueOf(newAuthorityId);
            newLak.secondOwnerId = secondOwner;
            newLak.keyBytes = newKey;
            keys.add(newLak);
        }
        // add secondOwnerId=newAuthorityId key
        cipher = new LocalCrypto();
        byte[] key = cipher.encrypt(saltedKey, salt);
        LocalAesKey lak = new LocalAesKey();
        lak.ownerId = String.valueOf(newAuthorityId);
        lak.secondOwnerId = String.valueOf(newAuthorityId);
        lak.keyBytes = key;
        keys.add(lak);
        // The chain is updated only after the loop, because putting into a HashMap while iterating
        // its entrySet would throw ConcurrentModificationException.
        localKeyChain.put(String.valueOf(newAuthorityId), saltedKey);

        FileLogger.log("addNewUserKey -- newAuthorityId: %d", newAuthorityId);

        LocalAesKeyDao.saveLocalAesKeys(keys, null);
    }

    /**
     * Deletes the stored rows only; the in-memory chain keeps its entries until the next reload.
     */
    public void removeKeys(int authorityId) {
        LocalAesKeyDao.deleteLocalAesKeys(String.valueOf(authorityId), null);
    }

    public int getStoredKeyCount(Context context) {
        return LocalAesKeyDao.countLocalAesKeys(context);
    }

    // derives a fixed 16-byte key by picking characters of the source string at positions given by its own encryption
    public static byte[] generateRandomKey() {
        String rawKey = "@4weuopw(p0 this Oo9043-kop9 string *()u84G0-*J;TY is FRU80iKpi90y0- for UI(0si90eriw7 fetching ge899090(#(ay2~ random 9i-0Jop9 sub qu[0jvjOJdu9JFE3QPK string j8oikdpkwghp";
        if (StringUtil.isEmpty(rawKey)) {
            return null;
        }

        int len = rawKey.length();
        // Doubling guarantees the 16 characters that substring(0, 16) needs.
        if (len < 16) {
            while (len < 16) {
                rawKey += rawKey;
                len = rawKey.length();
            }
        }
        String keySource = rawKey.substring(0, 16);

        byte[] index = null;
        LocalCrypto cipherX = new LocalCrypto();
        index = cipherX.encrypt(keySource.getBytes(), keySource.getBytes());
        if (index == null) {
            return null;
        } else {
            byte[] key = new byte[16];
            byte[] source = rawKey.getBytes();
            int i = 0;
            while (i < 16) {
                // Masking with 0xff turns a signed byte such as -16 into 240 before the modulo, so
                // the index is never negative.
                key[i] = source[(index[i] & 0xff) % len];
                ++i;
            }
            return key;
        }
    }

    /**
     * Zeroes both static arrays in place, which affects every instance; stored rows cannot be
     * decrypted again until salt1 is restored.
     */
    public void clearSalts() {
        for (int i = 0; i < 16; ++i) {
            salt1[i] = 0;
            salt2[i] = 0;
        }
    }

    public void randomizeOwnerIv() {
        SecureRandom random = new SecureRandom();
        random.nextBytes(ownerIv);
    }

    /**
     * Seeds SHA1PRNG with 16 fresh random bytes and generates a 128-bit AES key from it; on
     * failure ownerKey keeps its previous value.
     */
    public void generateOwnerKey() {
        byte[] okb = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(okb); //把生成的随机数放到这个数组里面
        try {
            ownerKey = generateAesKey(okb, 128);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws new salt1 and salt2, then AES-CBC encrypts [salt1|salt2|password bytes] under a key
     * derived from the password, which is the layout the Version:00 branch of verifyAndLoadSalt
     * decrypts. Returns null on any failure, but by then both salts have already been replaced.
     */
    public byte[] encryptSaltedPassword(String password) {
        byte[] result = null;
        try {
            // random salts
            SecureRandom random = new SecureRandom();
            random.nextBytes(salt1); //把生成的随机数放到这个数组里面
            random = new SecureRandom();
            random.nextBytes(salt2);

            // to aes 128
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray(), pbeSalt, iterationCount, keySizeBits);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(pbeAlgorithm);
            SecretKey key = secretKeyFactory.generateSecret(pbeKeySpec);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getEncoded(), "AES");

            IvParameterSpec ivspec = new IvParameterSpec(cipherIv);
            byte[] password_src = password.getBytes();
            byte[] password_salt = new byte[32 + password_src.length];
            System.arraycopy(salt1, 0, password_salt, 0, 16);
            System.arraycopy(salt2, 0, password_salt, 16, 16);
            System.arraycopy(password.getBytes(), 0, password_salt, 32, password.getBytes().length);

            Cipher cipher = Cipher.getInstance(cipherTransformation);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivspec);
            result = cipher.doFinal(password_salt);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns keySizeBits/4 lowercase hex characters, for example 32 for 128 bits, or null if
     * derivation fails.
     */
    public String pbkdf2ToHex(String password, byte[] salt, int iterationCount, int keySizeBits) {
        String pbkdf2Key = null;
        try {
            System.out.println("start pbk");
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, iterationCount, keySizeBits);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] pbkdf2KeyBytes = factory.generateSecret(keySpec).getEncoded();
            pbkdf2Key = toHex(pbkdf2KeyBytes);
            System.out.println("end pbk");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pbkdf2Key;
    }

    public byte[] deriveKey(String password, byte[] salt, int iterationCount, int keySizeBits) {
        return pbkdf2Bytes(password, salt, iterationCount, keySizeBits);
    }

    public byte[] pbkdf2Bytes(String password, byte[] salt, int iterationCount, int keySizeBits) {
        byte[] pbkdf2KeyBytes = null;
        try {
            System.out.println("start pbk");
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, iterationCount, keySizeBits);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            pbkdf2KeyBytes = factory.generateSecret(keySpec).getEncoded();
            System.out.println("end pbk");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pbkdf2KeyBytes;
    }

    /**
     * The random salt and iv are kept in fields so that a later addUserKey writes rows wrapped
     * under the same salt that this blob carries.
     */
    public byte[] encryptWithRandomSalt(String hashedNameRaw) {
        // create random salt
        SecureRandom random = new SecureRandom();
        random.nextBytes(tempSalt); //把生成的随机数放到这个数组里面

        // create random iv
        random = new SecureRandom();
        random.nextBytes(tempIv);

        return encryptWithSalts(hashedNameRaw, tempSalt, tempIv);
    }

    /**
     * Produces the same layout as encryptSaltedPassword, but with the caller's salt and iv as the
     * first 32 plaintext bytes. The iv argument is data only, while the CBC IV is always cipherIv.
     * Both arrays need at least 16 bytes.
     */
    public byte[] encryptWithSalts(String hashedNameRaw, byte[] salt, byte[] iv) {
        byte[] result = null;
        try {
            // to aes 128
            PBEKeySpec pbeKeySpec = new PBEKeySpec(hashedNameRaw.toCharArray(), pbeSalt, iterationCount, keySizeBits);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(pbeAlgorithm);
            SecretKey key = secretKeyFactory.generateSecret(pbeKeySpec);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getEncoded(), "AES");
            IvParameterSpec ivspec = new IvParameterSpec(cipherIv);

            // encrypt
            byte[] raw = hashedNameRaw.getBytes();
            byte[] encryptInput = new byte[32 + raw.length];
            System.arraycopy(salt, 0, encryptInput, 0, 16);
            System.arraycopy(iv, 0, encryptInput, 16, 16);
            System.arraycopy(hashedNameRaw.getBytes(), 0, encryptInput, 32, hashedNameRaw.getBytes().length);
            Cipher cipher = Cipher.getInstance(cipherTransformation);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivspec);
            result = cipher.doFinal(encryptInput);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * For Version:00 it decrypts with the identity-derived key and accepts only if the bytes after
     * the first 32 equal hashedNameRaw, then copies the first 16 bytes into salt1 and leaves salt2
     * unchanged. For Version:01 it strips the header, resolves the stored identity through
     * CryptoIdentifier.resolveString, and lets VersionedCodec check the bundle. A 16-byte result,
     * or a tagged 33-byte result, supplies salt1. Any other non-null result returns true with
     * salt1 unchanged.
     */
    public boolean verifyAndLoadSalt(String hashedNameRaw, byte[] data) {
        if (data != null) {
            VersionedCodec vercodec = new VersionedCodec();
            String version = vercodec.readVersion(data);
            if (version.equals("Version:00")) {
                byte[] result;
                byte[] decrypted2;
                try {
                    // to aes 128
                    PBEKeySpec pbeKeySpec = new PBEKeySpec(hashedNameRaw.toCharArray(), pbeSalt, iterationCount, keySizeBits);
                    SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(pbeAlgorithm);
                    SecretKey key = secretKeyFactory.generateSecret(pbeKeySpec);
                    SecretKeySpec secretKeySpec = new SecretKeySpec(key.getEncoded(), "AES");
                    IvParameterSpec ivspec = new IvParameterSpec(cipherIv);

                    // decrypt
                    Cipher cipher = Cipher.getInstance(cipherTransformation);
                    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivspec);

                    result = cipher.doFinal(data);
                    // Plaintext shorter than 32 bytes makes this size negative; the exception is
                    // caught and the method returns false.
                    decrypted2 = new byte[result.length - 32];
                    System.arraycopy(result, 32, decrypted2, 0, result.length - 32);
                } catch (Exception e) {
                    return false;
                }
                if (hashedNameRaw.equals(new String(decrypted2))) {
                    System.arraycopy(result, 0, salt1, 0, 16);
                    return true;
                }
                return false;
            } else if (version.equals("Version:01")) {
                data = new VersionedCodec().stripVersionHeader(data);
                String usernameSha1Hex = new CryptoIdentifier().resolveString(hashedNameRaw);
                data = new VersionedCodec().checkKeyBundle(usernameSha1Hex, data, "com.example.im", 16);
                if (data != null) {
                    if (data.length == 16) {
                        System.arraycopy(data, 0, salt1, 0, 16);
                    } else if (data.length == 33 && data[0] == 2) {
                        System.arraycopy(data, 1, salt1, 0, 16);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Wraps a chain key in the Version:00 layout for hashedNameRaw. A tagged 33-byte key supplies
     * all 32 leading bytes. A bare 16-byte key supplies the first 16, and the MD5 of the fixed
     * application string fills the next 16, the same value extractKeyParts returns as idp for bare
     * keys. Returns null on failure.
     */
    public byte[] encryptKeyBlob(byte[] plainBlob, String hashedNameRaw) {
        byte[] result = null;
        try {
            // to aes 128
            PBEKeySpec pbeKeySpec = new PBEKeySpec(hashedNameRaw.toCharArray(), pbeSalt, iterationCount, keySizeBits);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(pbeAlgorithm);
            SecretKey key = secretKeyFactory.generateSecret(pbeKeySpec);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getEncoded(), "AES");
            IvParameterSpec ivspec = new IvParameterSpec(cipherIv);
            byte[] password_src = hashedNameRaw.getBytes();
            byte[] password_salt = new byte[32 + password_src.length];

            if (plainBlob.length == 33 && plainBlob[0] == 2) {
                System.arraycopy(plainBlob, 1, password_salt, 0, 32);
            } else if (plainBlob.length == 16) {

                System.arraycopy(plainBlob, 0, password_salt, 0, 16);

                try {
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    md.update("com.example.im".getBytes());
                    System.arraycopy(md.digest(), 0, password_salt, 16, 16);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }

            System.arraycopy(hashedNameRaw.getBytes(), 0, password_salt, 32, hashedNameRaw.getBytes().length);
            Cipher cipher = Cipher.getInstance(cipherTransformation);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivspec);
            result = cipher.doFinal(password_salt);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * For Version:00 it decrypts with the current identity, returns null unless the trailing bytes
     * equal that identity, and then re-encrypts the same 32 leading bytes with the new identity
     * under the same CBC IV. For Version:01 it ignores the old blob and builds a fresh bundle for
     * newAccountId and newUsernameSha1Hex with a version header. Any other version returns null.
     */
    public byte[] reencryptKey(String currentIdentityRaw, String newIdentityRaw, byte[] keyBlob, String newUsernameSha1Hex, int newAccountId) {
        byte[] result = null;
        VersionedCodec vercodec = new VersionedCodec();
        String version = vercodec.readVersion(keyBlob);
        if (version.equals("Version:00")) {
            try {
                // to aes 128
                PBEKeySpec pbeKeySpec = new PBEKeySpec(currentIdentityRaw.toCharArray(), pbeSalt, iterationCount, keySizeBits);
                SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(pbeAlgorithm);
                SecretKey key = secretKeyFactory.generateSecret(pbeKeySpec);
                SecretKeySpec secretKeySpec = new SecretKeySpec(key.getEncoded(), "AES");
                IvParameterSpec ivspec = new IvParameterSpec(cipherIv);

                // decrypt
                Cipher cipher = Cipher.getInstance(cipherTransformation);
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivspec);
                byte[] localkeydata = cipher.doFinal(keyBlob);
                byte[] ownerTempSalt = new byte[localkeydata.length - 32];
                System.arraycopy(localkeydata, 32, ownerTempSalt, 0, localkeydata.length - 32);
                String validityCheck = new String(ownerTempSalt);
                if (!currentIdentityRaw.equals(validityCheck)) {
                    return null;
                }

                // encrypt
                byte[] password_src = newIdentityRaw.getBytes();
                byte[] cache = new byte[32 + password_src.length];
                System.arraycopy(localkeydata, 0, cache, 0, 32);
                System.arraycopy(newIdentityRaw.getBytes(), 0, cache, 32, newIdentityRaw.getBytes().length);

                // to aes 128
                PBEKeySpec new_pbeKeySpec = new PBEKeySpec(newIdentityRaw.toCharArray(), this.pbeSalt, iterationCount, keySizeBits);
                SecretKeyFactory new_secretKeyFactory = SecretKeyFactory.getInstance(pbeAlgorithm);
                SecretKey new_key = new_secretKeyFactory.generateSecret(new_pbeKeySpec);
                SecretKeySpec new_secretKeySpec = new SecretKeySpec(new_key.getEncoded(), "AES");
                Cipher new_cipher = Cipher.getInstance(cipherTransformation);
                new_cipher.init(Cipher.ENCRYPT_MODE, new_secretKeySpec, ivspec);
                result = new_cipher.doFinal(cache);
            } catch (Exception e) {
                return null;
            }
        } else if (version.equals("Version:01")) {
            VersionedCodec vcodec = new VersionedCodec();
            KeyBundle holder = vcodec.createKeyBundle("" + newAccountId, newUsernameSha1Hex, "com.example.im", 16);
            result = vcodec.addVersionHeader(holder.getEncryptedData());
        }
        return result;
    }

    /**
     * length is in bits, so 128 yields a 16-byte encoded key.
     */
    public byte[] generateAesKey(byte[] raw, int length) throws NoSuchAlgorithmException {
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");//获取安全随机数，种子
        sr.setSeed(raw);
        kg.init(length, sr);
        SecretKey secretKey = kg.generateKey();
        return secretKey.getEncoded();
    }

    // convert to from bytes to hex (string)
    public static String toHex(byte[] hx) {
        StringBuilder sb = new StringBuilder("");
        if (hx != null && hx.length > 0) {
            int temp = 0;
            for (int i = 0; i < hx.length; i++) {
                temp = hx[i] & 0XFF;
                if (Integer.toHexString(temp).length() < 2) {
                    sb.append(0);
                }
                sb.append(Integer.toHexString(temp));
            }

        } else {
            return null;
        }

        return sb.toString();
    }

    /**
     * Returns 1 for a bare 16-byte key, with k set to the key and idp set to the MD5 of the fixed
     * application string. Returns 2 for a tagged 33-byte key, with k set to bytes 1..16 and idp to
     * bytes 17..32. Returns -1 when the key is missing, has another layout, or MD5 is unavailable.
     * The outputs are filled only when both k and idp are non-null, and each must hold 16 bytes;
     * passing nulls just reports the layout.
     */
    public int extractKeyParts(byte[] k, byte[] idp, String uid) {
        byte[] exeKey = lookupKey(uid);
        if (exeKey != null) {
            if (exeKey.length == 16) {
                if (k != null && idp != null) {
                    System.arraycopy(exeKey, 0, k, 0, 16);
                    try {
                        MessageDigest md = MessageDigest.getInstance("MD5");
                        md.update("com.example.im".getBytes());
                        System.arraycopy(md.digest(), 0, idp, 0, 16);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                        return -1;
                    }
                }
                return 1;
            } else if (exeKey.length == 33 && exeKey[0] == 2) {
                if (k != null && idp != null) {
                    System.arraycopy(exeKey, 1, k, 0, 16);
                    System.arraycopy(exeKey, 17, idp, 0, 16);
                }
                return 2;
            }
        }
        return -1;
    }

    /**
     * Returns the same codes as extractKeyParts, but for a bare key idp is left untouched instead
     * of receiving the MD5 value.
     */
    public int extractKeyPartsNoHash(byte[] k, byte[] idp, String uid) {
        byte[] exeKey = lookupKey(uid);
        if (exeKey != null) {
            if (exeKey.length == 16) {
                if (k != null && idp != null) {
                    System.arraycopy(exeKey, 0, k, 0, 16);
                }
                return 1;
            } else if (exeKey.length == 33 && exeKey[0] == 2) {
                if (k != null && idp != null) {
                    System.arraycopy(exeKey, 1, k, 0, 16);
                    System.arraycopy(exeKey, 17, idp, 0, 16);
                }
                return 2;
            }
        }
        return -1;
    }

    public byte[] getKeyBytes(int secondOwner) {
        return lookupKey(String.valueOf(secondOwner));
    }

    /**
     * On a missing chain or a missing entry, reloads once for AppDataManager's current user and
     * retries, returning null if the key is still absent. The reload replaces the whole chain, so
     * entries that exist only in memory through putKeyIfAbsent are dropped.
     */
    public byte[] lookupKey(String keyField) {

        byte[] result = null;

        if (localKeyChain == null) {

            Logger.warn("getAES128Key", "localKeyChain == null, reInitLocalKeys");

            // re init local key
            int userId = AppDataManager.peekInstance().getCurrentUserId();
            reloadKeys(userId);

            // re check key
            if (localKeyChain == null) {
                Logger.error("getAES128Key", "localKeyChain == null after reinit, failed");
                return null;
            } else {
                result = localKeyChain.get(keyField);
                if (result == null) {
                    Logger.error("getAES128Key", "key == null after reinit, failed");
                    return null;
                }
                return result;
            }

        } else {
            // get key from keychain
            result = localKeyChain.get(keyField);
            if (result == null) {
                Logger.warn("getAES128Key ", "get key return null, reInitLocalKeys");

                // reinit local key
                int userId = AppDataManager.peekInstance().getCurrentUserId();
                reloadKeys(userId);

                if (localKeyChain == null) {
                    Logger.error("getAES128Key", "localKeyChain == null after reinit, failed");
                    return null;
                } else {
                    result = localKeyChain.get(keyField);
                    if (result == null) {
                        Logger.error("getAES128Key", "key == null after reinit, failed");
                        return null;
                    }
                }
            }
            return result;
        }
    }

}
