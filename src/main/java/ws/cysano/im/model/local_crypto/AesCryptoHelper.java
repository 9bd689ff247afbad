/*
 * Wraps native AES routines with input checks and key lookup by id. Requests pass through
 * encryptBlock or decryptBlock, which ask LocalKeyManager for key parts: a key-only result uses
 * the plain native encrypt or decrypt, and a key-plus-iv result uses the native CBC split calls. A
 * chunked stream is sent as flag 1, then any number of flag 2 calls, then flag 3, with the last 16
 * ciphertext bytes carried between calls in chainIv. Chunks of one stream must therefore go
 * through the same instance in order, and encrypt and decrypt chains must not interleave on it.
 * Failures are logged and give null.
 */
package ws.cysano.im.model.local_crypto;

import ws.cysano.im.model.FileLogger;
import ws.cysano.im.util.Logger;

public class AesCryptoHelper {

    private NativeAESCrypto nativeCrypto;
    // last cipher block of the previous chunk, used as iv for the next one
    private byte[] chainIv = new byte[16];

    public AesCryptoHelper() {
        nativeCrypto = new NativeAESCrypto();
    }

    /**
     * Flag 4 takes the single-block path: with key plus iv, the iv comes from the key manager,
     * padding is added, and chainIv is left unchanged.
     */
    public byte[] encrypt(byte[] src, String keyId) {
        return this.encryptBlock(src, keyId, 4);
    }

    /*
     * flag 1: first chunk, 2: middle chunk, 3: last chunk, any other value: single block
     */
    public byte[] encryptBlock(byte[] src, String keyId, int flag)
    {
        byte [] result = null;
        // A null keyId is not caught: the equalsIgnoreCase call below sits outside the try block.
        if (src == null || src.length == 0) {
            Logger.error("encrypt", "src empty!");
            FileLogger.logStackTrace();
            return result;
        }
        // The match ignores case, so "tempkey" also selects the default-key path.
        if (keyId.equalsIgnoreCase("TempKey")) {
            result = encryptWithDefaultKey(src);
        } else {
            try {
                byte[] key = new byte[16];
                byte[] iv = new byte[16];
                // A new manager is made on every call, and it fills key and iv in place.
                LocalKeyManager km = new LocalKeyManager();
                // -1: failure, 1: key only, 2: key and iv
                int ret = km.extractKeyPartsNoHash(key, iv, keyId);
                if (ret != -1) {
                    if (ret == 1) {
                        result = this.nativeCrypto.encrypt(src, src.length, key, key.length);
                    }
                    else if (ret == 2) {
                        // Flag 1 uses the manager's iv with no padding, flag 2 uses chainIv with
                        // no padding, flag 3 uses chainIv with padding, and any other value uses
                        // the manager's iv with padding.
                        boolean needPadding = false;
                        if (flag == 2){
                            // iv now refers to the chainIv array itself, which is overwritten only
                            // after the native call returns.
                            iv = chainIv;
                        }
                        else if (flag == 3){
                            iv = chainIv;
                            needPadding = true;
                        }
                        else if (flag != 1){
                            needPadding = true;
                        }

                        result = this.nativeCrypto.CBCSplitEncrypt(src, src.length, iv, key, 16, needPadding);

                        if (flag == 1 || flag == 2) {
                            // If the first chunk gives a 48-byte result, bytes 32 to 47 become the
                            // iv for the next chunk. A null result throws here, and the catch
                            // below turns that into a null return.
                            System.arraycopy(result, result.length - chainIv.length,
                                    chainIv, 0, chainIv.length);
                        }
                    }
                }
            } catch (Exception e) {
                // A ret other than 1 or 2 also ends here with result still null.
                e.printStackTrace();
                Logger.error("AES_CRYPTO", "encrypt failed!");
            }
        }
        return result;
    }

    public byte[] decrypt(byte[] src, String keyId) {
        return this.decryptBlock(src, keyId, 4);
    }


    /*
     * flag 1: first chunk, 2: middle chunk, 3: last chunk, any other value: single block
     */
    public byte[] decryptBlock(byte[] src, String keyId, int flag)
    {
        byte [] result = null;
        if (src == null ||  src.length == 0) {
            Logger.error("decrypt", "encrypted data empty!");
            FileLogger.logStackTrace();
            return result;
        }

        if (keyId.equalsIgnoreCase("TempKey")) {   // temporary key: use the default key
            result = decryptWithDefaultKey(src);
        } else {
            try {
                byte[] key = new byte[16];
                byte[] iv = new byte[16];
                LocalKeyManager km = new LocalKeyManager();
                // -1: failure, 1: key only, 2: key and iv
                int ret = km.extractKeyPartsNoHash(key, iv, keyId);
                if (ret != -1) {
                    if (ret == 1) {
                        result = this.nativeCrypto.decrypt(src, src.length, key, key.length);
                    }
                    else if (ret == 2) {
                        boolean needRemovePadding = false;
                        if (flag == 2){
                            iv = chainIv;
                        }
                        else if (flag == 3){
                            iv = chainIv;
                            needRemovePadding = true;
                        }
                        else if (flag != 1){
                            needRemovePadding = true;
                        }
                        // Flags select the iv and padding removal the same way as in encryptBlock.
                        result = this.nativeCrypto.CBCSplitDecrypt(src, src.length, iv, key, 16, needRemovePadding);

                        if (flag == 1 || flag == 2) {
                            // The chain is taken from the ciphertext input, not the decrypted
                            // output, because CBC chains on the previous cipher block. For
                            // example, a 64-byte src gives bytes 48 to 63.
                            System.arraycopy(src, src.length - chainIv.length,
                                    chainIv, 0, chainIv.length);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error ("AES_CRYPTO","decrypt failed!");
            }
        }
        return result;
    }


    /**
     * The key comes from LocalKeyManager.generateRandomKey for this call only and is passed to
     * encryptWithKey. It is neither kept nor returned.
     */
    public byte[] encryptWithDefaultKey(byte[] src) {
        byte[] key = LocalKeyManager.generateRandomKey();
        return encryptWithKey(src, key);
    }

    /**
     * Gets its key from generateRandomKey in the same way and hands it to decryptWithKey.
     */
    public byte[] decryptWithDefaultKey(byte[] endata) {
        byte[] key = LocalKeyManager.generateRandomKey();
        return decryptWithKey(endata, key);
    }

    /**
     * The key length is passed through as given, whereas encryptBlock always passes 16. An
     * exception is only printed and gives null.
     */
    public byte[] encryptWithKey(byte[] src, byte[] key) {
        byte [] result = null;
        if (src == null || src.length == 0) {
            Logger.error("encrypt", "src empty!");
            FileLogger.logStackTrace();
            return result;
        }
        // An empty key array passes this check and reaches the native call.
        if (key == null) {
            Logger.error("encrypt", "key empty!");
            FileLogger.logStackTrace();
            return null;
        }
        try {
            result = nativeCrypto.encrypt(src, src.length, key, key.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public byte[] decryptWithKey(byte[] endata, byte[] key) {
        byte [] result = null;
        if (endata == null ||  endata.length == 0) {
            Logger.error("decrypt", "encrypted data empty!");
            FileLogger.logStackTrace();
            return result;
        }
        if (key == null) {
            Logger.error("decrypt", "key empty!");
            FileLogger.logStackTrace();
            return null;
        }
        try {
            result = nativeCrypto.decrypt(endata, endata.length, key, key.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The caller supplies the iv and chooses padding, and chainIv is not touched. iv is not
     * null-checked before the native call.
     */
    public byte[] encryptCbcSplit(byte[] src, byte[] iv, byte[] key, boolean addPadding) {
        byte [] result = null;
        if (src == null || src.length == 0) {
            Logger.error("encrypt", "src empty!");
            FileLogger.logStackTrace();
            return result;
        }
        if (key == null) {
            Logger.error("encrypt", "key empty!");
            FileLogger.logStackTrace();
            return null;
        }
        try {
            result = nativeCrypto.CBCSplitEncrypt(src, src.length, iv, key, key.length, addPadding);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * This is the counterpart of encryptCbcSplit. The caller keeps track of the iv and of whether
     * the final chunk's padding is removed.
     */
    public byte[] decryptCbcSplit(byte[] endata, byte[] iv, byte[] key, boolean removePadding) {
        byte [] result = null;
        if (endata == null ||  endata.length == 0) {
            Logger.error("decrypt", "encrypted data empty!");
            FileLogger.logStackTrace();
            return result;
        }
        if (key == null) {
            Logger.error("decrypt", "key empty!");
            FileLogger.logStackTrace();
            return null;
        }
        try {
            result = nativeCrypto.CBCSplitDecrypt(endata, endata.length, iv, key, key.length, removePadding);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
};
