/*
 * Builds and checks password-protected key bundles, and adds or reads a plain version tag at the
 * front of byte data. createKeyBundle derives a key from a password and salt with
 * LocalKeyManager.pbkdf2Bytes, stores that derived key with the account key and IV, and encrypts
 * the result under the derived key. checkKeyBundle repeats the derivation and accepts the bundle
 * only when the stored copy matches. encryptWithDerivedKey and decryptWithDerivedKey use a second
 * derivation with a fixed IV pattern, and all encryption goes through LocalFileCrypto for 16-byte
 * keys only.
 */
package ws.cysano.im.model.local_crypto.cipher;

import java.util.Arrays;

import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.local_crypto.Md5Hasher;
import ws.cysano.im.util.StringUtil;

public class VersionedCodec {

    public KeyBundle createKeyBundle(String encryptedText, String plainText, String saltValue,
                                     int keyByteLength) {
        KeyBundle keyBundle = null;
        // Empty text or salt, or a key length below 16, returns null. Lengths above 16 still get a
        // bundle, but its encryptedData is null.
        if (StringUtil.isEmpty(encryptedText) || StringUtil.isEmpty(plainText)
                || StringUtil.isEmpty(saltValue) || keyByteLength < 16)
            return keyBundle;
        keyBundle = new KeyBundle();
        keyBundle.key = new byte[keyByteLength];
        keyBundle.iv = new byte[16];

        LocalKeyManager localKeyManager = new LocalKeyManager();
        localKeyManager.extractKeyParts(keyBundle.key, keyBundle.iv, encryptedText);
        Md5Hasher md5 = new Md5Hasher();
        // The md5WithSalt value of the salt string is used both as the derivation salt and as the
        // AES IV, and checkKeyBundle must compute it the same way.
        byte[] saltIvBytes = md5.md5WithSalt(saltValue.getBytes(), saltValue);

        byte[] pbkdKey = localKeyManager.pbkdf2Bytes(plainText, saltIvBytes,
                9876, keyByteLength * 8);
        // append the key and the iv after the derived key
        byte[] extraKey = new byte[pbkdKey.length + keyBundle.key.length + keyBundle.iv.length];

        System.arraycopy(pbkdKey, 0, extraKey, 0, pbkdKey.length);
        System.arraycopy(keyBundle.key, 0, extraKey, pbkdKey.length, keyBundle.key.length);
        System.arraycopy(keyBundle.iv, 0, extraKey, pbkdKey.length + keyBundle.key.length,
                keyBundle.iv.length);

        if (keyByteLength == 16) {
            LocalFileCrypto localFileCrypto = new LocalFileCrypto();
            keyBundle.encryptedData = localFileCrypto.encryptBytesWithIv(extraKey, pbkdKey,
                    saltIvBytes);
        } else
            keyBundle.encryptedData = null;
        return keyBundle;
    }

    public byte[] checkKeyBundle(String plainText, byte[] encryptedData, String saltValue,
                                 int keyByteLength) {
        byte[] result = null;
        if (encryptedData == null || encryptedData.length == 0 || StringUtil.isEmpty(plainText)
                || StringUtil.isEmpty(saltValue) || keyByteLength < 16)
            return result;

        Md5Hasher md5 = new Md5Hasher();
        byte[] saltIvBytes = md5.md5WithSalt(saltValue.getBytes(), saltValue);

        LocalKeyManager localKeyManager = new LocalKeyManager();
        byte[] pbkdKey = localKeyManager.pbkdf2Bytes(plainText, saltIvBytes, 9876,
                keyByteLength * 8);

        byte[] plain = null;
        if (keyByteLength == 16) {
            LocalFileCrypto localFileCrypto = new LocalFileCrypto();
            plain = localFileCrypto.decryptBytesWithIv(encryptedData, pbkdKey, saltIvBytes);
        }
        // keyData is the tag byte 2 followed by the key and IV. For a 16-byte key that is 1 + 16 +
        // 16 = 33 bytes, the format KeyRestorer accepts.
        byte[] keyData = new byte[keyByteLength + 16 + 1];
        byte[] pbkdSelf = new byte[keyByteLength];
        // For key lengths above 16, plain stays null, so only 16-byte bundles can pass.
        if (plain == null || plain.length < keyByteLength * 2 + 16)
            return result;

        System.arraycopy(plain, 0, pbkdSelf, 0, keyByteLength);
        System.arraycopy(plain, keyByteLength, keyData, 1, keyByteLength + 16);
        keyData[0] = 2;
        // The leading copy of the derived key acts as the password check: a wrong plainText
        // derives a different key, and the result stays null.
        if (Arrays.equals(pbkdSelf, pbkdKey)) {
            result = keyData;
        }

        return result;
    }

    public byte[] addVersionHeader(byte[] srcByte) {
        return prependPrefix(srcByte, "Version:01");
    }

    /**
     * Drops the first 10 bytes without checking what they are. Input shorter than 10 bytes makes
     * the array size negative and throws.
     */
    public byte[] stripVersionHeader(byte[] dataBytes) {
        int versionLength = "Version:01".getBytes().length;
        byte[] versionBytes = new byte[dataBytes.length - versionLength];
        System.arraycopy(dataBytes, versionLength, versionBytes, 0,
                versionBytes.length);
        return versionBytes;
    }

    /**
     * Input shorter than the 10-byte tag makes arraycopy throw. Anything not tagged 01 or 02,
     * including untagged data, is reported as "Version:00".
     */
    public String readVersion(byte[] fileBytes) {
        String version = null;
        int versionLength = "Version:01".getBytes().length;
        byte[] plainTextPrefix = new byte[versionLength];
        System.arraycopy(fileBytes, 0, plainTextPrefix, 0, plainTextPrefix.length);
        if (Arrays.equals(plainTextPrefix, "Version:01".getBytes())) {
            version = "Version:01";
        } else if (Arrays.equals(plainTextPrefix, "Version:02".getBytes())) {
            version = "Version:02";
        } else {
            version = "Version:00";
        }

        return version;
    }

    public byte[] encryptWithDerivedKey(byte[] dataBytes, String plainText, int keyByteLength) {
        byte[] result = null;
        Md5Hasher md5 = new Md5Hasher();
        byte[] saltIvBytes = md5.md5WithSalt(plainText.getBytes(), plainText);
        LocalKeyManager keyManager = new LocalKeyManager();
        // This derivation differs from the bundle one in the appended suffix and in using 9878
        // instead of 9876. Both directions must use identical values.
        String saltedText = plainText + ".AzByCxDwEvFu.987";
        byte[] pbkdfKey = keyManager.pbkdf2Bytes(saltedText, saltIvBytes, 9878, keyByteLength * 8);

        // The IV is fixed rather than random. It starts at 1, and each later byte is the square of
        // the previous byte plus one, taken mod 120, giving 1, 2, 5, 26, 77, 50, 101, 2, 5 and so
        // on.
        byte[] derivedIv = new byte[keyByteLength];
        derivedIv[0] = 1;
        for (int i = 1; i < keyByteLength; i++)
            derivedIv[i] = (byte) ((derivedIv[i - 1] * derivedIv[i - 1] + 1) % 120);
        if (keyByteLength == 16) {
            LocalFileCrypto localFileCrypto = new LocalFileCrypto();
            result = localFileCrypto.encryptBytesWithIv(dataBytes, pbkdfKey, derivedIv);
        } else
            result = null;

        return result;
    }

    public byte[] decryptWithDerivedKey(byte[] dataBytes, String plainText, int keyByteLength) {
        byte[] result = null;
        Md5Hasher md5 = new Md5Hasher();
        byte[] saltIvBytes = md5.md5WithSalt(plainText.getBytes(), plainText);
        LocalKeyManager keyManager = new LocalKeyManager();
        String saltedText = plainText + ".AzByCxDwEvFu.987";
        byte[] pbkdfKey = keyManager.pbkdf2Bytes(saltedText, saltIvBytes, 9878, keyByteLength * 8);

        // This must rebuild exactly the IV that encryptWithDerivedKey uses, or decryption fails.
        byte[] derivedIv = new byte[keyByteLength];
        derivedIv[0] = 1;
        for (int i = 1; i < keyByteLength; i++)
            derivedIv[i] = (byte) ((derivedIv[i - 1] * derivedIv[i - 1] + 1) % 120);
        if (keyByteLength == 16) {
            LocalFileCrypto localFileCrypto = new LocalFileCrypto();
            result = localFileCrypto.decryptBytesWithIv(dataBytes, pbkdfKey, derivedIv);
        } else
            result = null;

        return result;
    }

    /**
     * The prefix bytes come from the platform default charset. The result is the prefix followed
     * directly by the data, with no length field.
     */
    public byte[] prependPrefix(byte[] dataBytes, String plainText) {
        byte[] prependedBytes = new byte[plainText.getBytes().length + dataBytes.length];
        System.arraycopy(plainText.getBytes(), 0, prependedBytes, 0, plainText.getBytes().length);
        System.arraycopy(dataBytes, 0, prependedBytes, plainText.getBytes().length,
                dataBytes.length);
        return prependedBytes;
    }

}
