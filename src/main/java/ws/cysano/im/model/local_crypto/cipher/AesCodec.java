/*
 * Wraps the native AES-CBC routines. Key and IV material either comes from a key string through
 * LocalKeyManager or is passed in directly by the iOS variants. The mode argument sets the boolean
 * flag for the native call and decides whether the IV comes from the key or from chainedIv, which
 * is the instance's only mutable state. Modes 1 and 2 refresh chainedIv after each call, so a
 * chained run of calls must be decrypted on a separate instance in the same order it was
 * encrypted. Empty input, the key "TempKey" and any exception all give null.
 */
package ws.cysano.im.model.local_crypto.cipher;

import ws.cysano.im.model.FileLogger;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.local_crypto.NativeAESCrypto;
import ws.cysano.im.util.Logger;

public class AesCodec {

    private NativeAESCrypto nativeAes;
    /**
     * Holds the last 16 ciphertext bytes of the latest mode 1 or 2 call, and modes 2 and 3 use it
     * as their IV. Encryption copies these bytes from its output and decryption copies them from
     * its input, so both sides hold the same block after each step.
     */
    private byte[] chainedIv = new byte[16];

    public AesCodec() {
        nativeAes = new NativeAESCrypto();
    }

    public byte[] encryptBytes(byte[] buffer, String key) {
        return encryptBytesMode(buffer, key, 4);
    }

    public byte[] encryptBytesMode(byte[] buffer, String key, int mode) {
        if (buffer == null || buffer.length == 0) {
            Logger.error("encrypt", "src empty!");
            FileLogger.logStackTrace();
            return null;
        }

        byte[] result = null;

        // The key must not be null, because equalsIgnoreCase runs outside the try and a null key
        // throws instead of returning null.
        if (key.equalsIgnoreCase("TempKey")) {
            result = encryptUnsupported(buffer);
        } else {
            try {
                byte[] encryptKey = new byte[16];
                byte[] iv = new byte[16];
                LocalKeyManager localKeyManager = new LocalKeyManager();
                localKeyManager.extractKeyParts(encryptKey, iv, key);
                boolean moduleMode = false;
                // Mode 1 uses the key's IV with flag false, mode 2 uses chainedIv with flag false,
                // and mode 3 uses chainedIv with flag true. Mode 4 and any other value use the
                // key's IV with flag true, so mode 7, for example, behaves like mode 4.
                switch (mode) {
                    case 1:
                        moduleMode = false;
                        break;
                    case 2:
                        moduleMode = false;
                        // This assigns the field's array itself, so the native call reads whatever
                        // chained block is current at that moment.
                        iv = chainedIv;
                        break;
                    case 3:
                        moduleMode = true;
                        iv = chainedIv;
                        break;
                    case 4:
                    default:
                        moduleMode = true;
                        break;
                }
                result = nativeAes.CBCSplitEncrypt(buffer, buffer.length, iv,
                        encryptKey, 16, moduleMode);
                // Only modes 1 and 2 advance the chain. Mode 3 reads chainedIv but leaves it
                // unchanged, so repeated mode 3 calls reuse one IV.
                if (mode == 1 || mode == 2) {
                    System.arraycopy(result, result.length - chainedIv.length, chainedIv, 0,
                            chainedIv.length);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("AES_CRYPTO", "encrypt failed!");
            }
        }
        return result;
    }

    public byte[] decryptBytes(byte[] buffer, String key) {
        return decryptBytesMode(buffer, key, 4);
    }

    public byte[] decryptBytesMode(byte[] buffer, String key, int mode) {
        if (buffer == null || buffer.length == 0) {
            Logger.error("decrypt", "encrypted data empty!");
            FileLogger.logStackTrace();
            return null;
        }

        byte[] result = null;

        if (key.equalsIgnoreCase("TempKey")) {
            result = decryptUnsupported(buffer);
        } else {
            try {
                byte[] encryptKey = new byte[16];
                byte[] iv = new byte[16];
                LocalKeyManager localKeyManager = new LocalKeyManager();
                localKeyManager.extractKeyParts(encryptKey, iv, key);
                boolean module = false;
                switch (mode) {
                    case 1:
                        module = false;
                        break;
                    case 2:
                        module = false;
                        iv = chainedIv;
                        break;
                    case 3:
                        module = true;
                        iv = chainedIv;
                        break;
                    case 4:
                    default:
                        module = true;
                        break;
                }
                result = nativeAes.CBCSplitDecrypt(buffer, buffer.length, iv,
                        encryptKey, 16, module);
                // The chain advances from the input ciphertext, which matches what encryption
                // stored from its output.
                if (mode == 1 || mode == 2) {
                    System.arraycopy(buffer, buffer.length - chainedIv.length,
                            chainedIv, 0, chainedIv.length);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("AES_CRYPTO", "decrypt failed!");
            }
        }
        return result;
    }

    public byte[] encryptUnsupported(byte[] buffer) {
        return null;
    }

    public byte[] decryptUnsupported(byte[] buffer) {
        return null;
    }

    /**
     * Unlike encryptBytesMode, this takes the key length from the caller's array and always passes
     * flag true. The caller's IV is used exactly as given, and chainedIv is never read or changed.
     */
    public byte[] encryptIos(byte[] buffer, byte[] encryptKey, byte[] iv) {
        byte[] result = null;
        if (buffer == null || buffer.length == 0) {
            Logger.error("iosencrypt", "src empty!");
            FileLogger.logStackTrace();
            return result;
        }

        if (encryptKey == null || iv == null) {
            Logger.error("iosencrypt", "key or iv empty!");
            FileLogger.logStackTrace();
            return result;
        }

        try {
            result = nativeAes.CBCSplitEncrypt(buffer, buffer.length, iv, encryptKey,
                    encryptKey.length, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public byte[] decryptIos(byte[] buffer, byte[] encryptKey, byte[] iv) {
        byte[] result = null;

        if (buffer == null || buffer.length == 0) {
            Logger.error("iosdecrypt", "encrypted data empty!");
            FileLogger.logStackTrace();
            return result;
        }

        if (encryptKey == null || iv == null) {
            Logger.error("iosdecrypt", "key or iv empty!");
            FileLogger.logStackTrace();
            return result;
        }

        try {
            result = nativeAes.CBCSplitDecrypt(buffer, buffer.length, iv, encryptKey,
                    encryptKey.length, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
