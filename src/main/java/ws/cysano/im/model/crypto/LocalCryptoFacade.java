/*
 * Offers one entry point to LocalCrypto's routines for files, bitmaps, strings and byte arrays.
 * Each call creates a new LocalCrypto and always passes the same "0" argument.
 */
package ws.cysano.im.model.crypto;

import android.graphics.Bitmap;

import ws.cysano.im.model.local_crypto.LocalCrypto;

public class LocalCryptoFacade {

    /**
     * Writes the bytes to path through encryptBytesToFile and returns that call's boolean; it
     * compares nothing itself.
     */
    public boolean verify(byte[] bytes, String path) {
        LocalCrypto localCrypto = new LocalCrypto();
        return localCrypto.encryptBytesToFile(bytes, path, "0");
    }

    /**
     * byteSize and type go to decryptPicByStreamSize unchanged.
     */
    public Bitmap decryptBitmap(String path, int byteSize, int type) {
        LocalCrypto localCrypto = new LocalCrypto();
        return localCrypto.decryptPicByStreamSize(path, byteSize, type,
                "0");
    }

    public String encryptString(String str) {
        LocalCrypto localCrypto = new LocalCrypto();
        return localCrypto.encryptText(str, "0");
    }

    public String decryptString(String str) {
        LocalCrypto localCrypto = new LocalCrypto();
        return localCrypto.decryptText(str, "0");
    }

    public byte[] encryptBytes(byte[] src) {
        LocalCrypto lc = new LocalCrypto();
        return lc.encrypt(src, "0");
    }

    public byte[] decryptBytes(byte[] src) {
        LocalCrypto lc = new LocalCrypto();
        return lc.decrypt(src, "0");
    }

}
