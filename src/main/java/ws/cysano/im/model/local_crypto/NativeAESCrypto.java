/*
 * Declares JNI entry points for AES, backed by the Native-aes library, which is loaded once when
 * the class initializes.
 */
package ws.cysano.im.model.local_crypto;

public class NativeAESCrypto {
    static {
        try {
            System.loadLibrary("Native-aes");
        } catch (UnsatisfiedLinkError err) {
            System.err.println("WARNING: Could not load library Native-aes!");
        }
    }

    public native byte[] encrypt(byte[] src, int srcLen, byte[] key, int keyLen);

    public native byte[] decrypt(byte[] src, int srcLen, byte[] key, int keyLen);

    public native byte[] CBCSplitEncrypt(byte[] src, int srcLen, byte[] iv, byte[] key, int keyLen, boolean addPadding);

    public native byte[] CBCSplitDecrypt(byte[] src, int srcLen, byte[] iv, byte[] key, int keyLen, boolean removePadding);

};
