package ws.cysano.im.shadows;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ws.cysano.im.model.local_crypto.NativeAESCrypto;

/**
 * Stands in for the native library "Native-aes" behind model.local_crypto.NativeAESCrypto, which
 * cannot be had: real AES through javax.crypto.
 *
 * Modes as the Java callers (AesCryptoHelper, AesCodec, CryptoKeyManager) use them:
 * - CBCSplitEncrypt / CBCSplitDecrypt: AES-CBC with the given iv over one chunk of a longer
 *   stream. The callers chain chunks by passing the last cipher block as the next iv, and ask for
 *   PKCS#5 padding only on the last (or only) chunk, so middle chunks are block-aligned and run
 *   without padding.
 * - encrypt / decrypt: the "key only" form (a 16-byte key with no iv of its own). It is AES-CBC
 *   with PKCS#5 padding and the iv that LocalKeyManager.extractKeyParts derives for such keys
 *   (MD5 of "com.example.im"), so data written by AesCodec with that key and iv reads back here.
 * The key is the first keyLen bytes of key: 16, 24 or 32 bytes give AES-128/192/256; any other
 * length is cut or zero-filled to 16 bytes. Lengths past the array are cut to it. A failure
 * (bad padding, wrong length) returns null, as the callers test for.
 */
@Implements(value = NativeAESCrypto.class, isInAndroidSdk = false)
public class ShadowNativeAESCrypto {

    private static final String KEY_ONLY_IV_SEED = "com.example.im";

    /** The library is not loaded: nothing to do when the class initialises. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected byte[] encrypt(byte[] src, int srcLen, byte[] key, int keyLen) {
        return run(Cipher.ENCRYPT_MODE, src, srcLen, keyOnlyIv(), key, keyLen, true);
    }

    @Implementation
    protected byte[] decrypt(byte[] src, int srcLen, byte[] key, int keyLen) {
        return run(Cipher.DECRYPT_MODE, src, srcLen, keyOnlyIv(), key, keyLen, true);
    }

    @Implementation
    protected byte[] CBCSplitEncrypt(byte[] src, int srcLen, byte[] iv, byte[] key, int keyLen, boolean addPadding) {
        return run(Cipher.ENCRYPT_MODE, src, srcLen, iv, key, keyLen, addPadding);
    }

    @Implementation
    protected byte[] CBCSplitDecrypt(byte[] src, int srcLen, byte[] iv, byte[] key, int keyLen, boolean removePadding) {
        return run(Cipher.DECRYPT_MODE, src, srcLen, iv, key, keyLen, removePadding);
    }

    private static byte[] run(int mode, byte[] src, int srcLen, byte[] iv, byte[] key, int keyLen, boolean padding) {
        if (src == null || key == null || iv == null || iv.length < 16) {
            return null;
        }
        int len = Math.max(0, Math.min(srcLen, src.length));
        try {
            Cipher cipher = Cipher.getInstance(padding ? "AES/CBC/PKCS5Padding" : "AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(aesKey(key, keyLen), "AES"), new IvParameterSpec(iv, 0, 16));
            return cipher.doFinal(src, 0, len);
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] aesKey(byte[] key, int keyLen) {
        int len = Math.max(0, Math.min(keyLen, key.length));
        int size = (len == 16 || len == 24 || len == 32) ? len : 16;
        byte[] k = new byte[size];
        System.arraycopy(key, 0, k, 0, Math.min(len, size));
        return k;
    }

    private static byte[] keyOnlyIv() {
        try {
            return MessageDigest.getInstance("MD5").digest(KEY_ONLY_IV_SEED.getBytes("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }
}
