/*
 * Encrypts and decrypts byte arrays with AES in CBC mode, and returns null instead of throwing
 * whenever the input is empty or the cipher call fails. Each public method creates a new Cipher
 * for every call. All methods share one IV spec held on the instance, which initIv builds on first
 * use. encryptKey, wrapKey and encryptFile only delegate to encrypt. decryptWithPadFallback
 * retries with PKCS5 padding when the unpadded attempt reports bad padding. Failures are printed
 * and logged through Logger and never reach the caller.
 */
package ws.cysano.im.model.crypto;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ws.cysano.im.util.Logger;

public class AesCipher {

    /**
     * IV bytes and their spec stay null until the first cipher call; after that, every later
     * encrypt or decrypt on this instance reuses them.
     */
    byte[] iv = null;
    IvParameterSpec ivSpec = null;

    private void initIv() {
        iv = new byte[16];
        for (int i = 0; i < iv.length; i++) {
            iv[i] = 0;
        }

        ivSpec = new IvParameterSpec(iv);
    }

    /**
     * Returns the ciphertext, or null when data or key is null or empty, or when any JCE step
     * throws. For example, init rejects a key whose length is not 16, 24 or 32 bytes. Padding
     * makes the output a whole number of 16-byte blocks, so 20 input bytes give 32.
     */
    public byte[] encrypt(byte[] data, byte[] keyByte) {
        byte[] result = null;
        if (data == null || data.length == 0) {
            Logger.log("AESEncrypt", "data empty!");
            return result;
        }

        if (keyByte == null || keyByte.length == 0) {
            Logger.log("AESEncrypt", "keyByte empty!");
            return result;
        }

        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyByte, "AES");
            // "PKCS7Padding" must be offered by an installed provider; if none offers it,
            // getInstance throws and the method returns null.
            Cipher ci = Cipher.getInstance("AES/CBC/PKCS7Padding");

            // The IV is created lazily and then shared by encrypt and decrypt, so decrypt can
            // reverse output that encrypt produced.
            if (ivSpec == null) {
                initIv();
            }

            ci.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
            result = ci.doFinal(data);
            return result;

        } catch (Exception e) {
            e.printStackTrace();
            String msg = e.getMessage();
            if (msg != null) {
                Logger.log("AESEncrypt exception", msg);
            }
            return result;
        }
    }

    /**
     * Key material (a key, a key file) is wrapped the same way as other data.
     */
    public byte[] encryptKey(byte[] data, byte[] keyByte) {
        return encrypt(data, keyByte);
    }

    public byte[] wrapKey(byte[] data, byte[] keyByte) {
        return encrypt(data, keyByte);
    }

    public byte[] encryptFile(byte[] data, byte[] keyByte) {
        return encrypt(data, keyByte);
    }

    /**
     * Uses the same transformation and IV as encrypt, so decrypt(encrypt(d, k), k) returns d. Two
     * cases end in the catch and return null: input whose length is not a multiple of 16, and a
     * wrong key that leaves invalid padding.
     */
    public byte[] decrypt(byte[] data, byte[] keyByte) {
        byte[] result = null;
        if (data == null || data.length == 0) {
            Logger.log("AESDecrypt", "data empty!");
            return result;
        }

        if (keyByte == null || keyByte.length == 0) {
            Logger.log("AESEncrypt", "keyByte empty!");
            return result;
        }
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyByte, "AES");
            Cipher ci = Cipher.getInstance("AES/CBC/PKCS7Padding");

            if (ivSpec == null) {
                initIv();
            }

            ci.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
            result = ci.doFinal(data);
            return result;

        } catch (Exception e) {
            e.printStackTrace();
            String msg = e.getMessage();
            if (msg != null) {
                Logger.log("AESDecrypt exception", msg);
            }
            return result;
        }
    }

    /**
     * encrypt data with aes key
     */
    public byte[] encryptNoIv(byte[] data, byte[] keyByte) {
        byte[] result = null;
        if (data == null || data.length == 0) {
            Logger.log("AESEncrypt", "data empty!");
            return result;
        }

        if (keyByte == null || keyByte.length == 0) {
            Logger.log("AESEncrypt", "keyByte empty!");
            return result;
        }
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyByte, "AES");
            Cipher ci = Cipher.getInstance("AES/CBC/PKCS7Padding");

            if (ivSpec == null) {
                initIv();
            }

            ci.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
            result = ci.doFinal(data);
            return result;

        } catch (Exception e) {
            e.printStackTrace();
            String msg = e.getMessage();
            if (msg != null) {
                Logger.log("AESEncrypt exception", msg);
            }
            return result;
        }
    }

    /**
     * decrypt with nopadding,
     * for pad exception, use pad5 to decrypt
     */
    public byte[] decryptWithPadFallback(byte[] data, byte[] keyByte) {
        byte[] result = null;
        if (data == null || data.length == 0) {
            Logger.log("AESDecrypt", "data empty!");
            return result;
        }

        if (keyByte == null || keyByte.length == 0) {
            Logger.log("AESEncrypt", "keyByte empty!");
            return result;
        }
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyByte, "AES");
            Cipher ci = Cipher.getInstance("AES/CBC/NoPadding");

            if (ivSpec == null) {
                initIv();
            }

            ci.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
            result = ci.doFinal(data);
            return result;

        } catch (BadPaddingException e) {
            try {
                SecretKeySpec secretKeySpec = new SecretKeySpec(keyByte, "AES");
                Cipher ci = Cipher.getInstance("AES/CBC/PKCS5Padding");

                if (ivSpec == null) {
                    initIv();
                }

                ci.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
                result = ci.doFinal(data);
                return result;
            } catch (Exception e2) {
                String msg = e.getMessage();
                if (msg != null) {
                    Logger.log("AESDecrypt exception", msg);
                }
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            String msg = e.getMessage();
            if (msg != null) {
                Logger.log("AESDecrypt exception", msg);
            }
            return result;
        }
    }
}
