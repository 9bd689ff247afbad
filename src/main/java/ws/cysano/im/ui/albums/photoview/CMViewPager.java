package ws.cysano.im.ui.albums.photoview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The pager of the photo viewers. A pinch that ends with one finger can leave the pager a pointer
 * id it no longer has; such an event is dropped instead of ending the activity.
 */
public class CMViewPager extends ViewPager {

    public CMViewPager(Context context) {
        super(context);
    }

    public CMViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // "pointerIndex out of range" from a lost pointer
            return false;
        }
    }
}
