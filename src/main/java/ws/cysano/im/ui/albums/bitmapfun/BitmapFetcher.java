package ws.cysano.im.ui.albums.bitmapfun;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.util.Logger;

/**
 * Decodes a hidden (encrypted) picture of the current account, for when it has no thumbnail.
 */
public class BitmapFetcher {
    private static BitmapFetcher instance;

    public static synchronized BitmapFetcher getInstance() {
        if (instance == null) {
            instance = new BitmapFetcher();
        }
        return instance;
    }

    /**
     * @param path       the encrypted file
     * @param sampleSize BitmapFactory inSampleSize, 1 for full size
     * @return the picture, or null when it cannot be decrypted or decoded
     */
    public Bitmap getBitmap(String path, int sampleSize) {
        String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
        byte[] bytes = new LocalCrypto().decryptPicToByte(path, userId);
        if (bytes == null || bytes.length == 0) {
            Logger.error("BitmapFetcher", "decrypt failed: " + path);
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(sampleSize, 1);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }
}
