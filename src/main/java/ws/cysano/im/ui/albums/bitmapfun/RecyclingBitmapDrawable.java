package ws.cysano.im.ui.albums.bitmapfun;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A {@link BitmapDrawable} that counts the views showing it and recycles its bitmap once the last
 * one lets it go (see RecyclingImageView).
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

    private int displayRefCount = 0;
    private boolean hasBeenDisplayed;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /**
     * @param isDisplayed true when a view starts showing this drawable, false when it stops
     */
    public void setRecycled(boolean isDisplayed) {
        synchronized (this) {
            if (isDisplayed) {
                displayRefCount++;
                hasBeenDisplayed = true;
            } else {
                displayRefCount--;
            }
        }
        checkState();
    }

    private synchronized void checkState() {
        // Recycled only after it was shown at least once and no view shows it any more.
        if (displayRefCount <= 0 && hasBeenDisplayed && hasValidBitmap()) {
            getBitmap().recycle();
        }
    }

    private synchronized boolean hasValidBitmap() {
        Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }
}
