package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Gallery;

/**
 * This class is a custom extension of the gallery widget that moves only
 * a single item per fling.
 */
public class SingleFlingGallery extends Gallery {
    private float downX;
    private float downY;
    private int touchState = 0;
    private int touchSlop;  

    public SingleFlingGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * This method determines whether the gallery fling was to the right or
     * not. If it was to the right, simulate the left arrow key being
     * pressed. Otherwise, simulate the right arrow key being pressed.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {

        int keyCode;

        // If the fling was to the right, simulate the left arrow key
        // being pressed. Otherwise, simulate the right arrow.
        if (isScrollingRight(e1, e2)) {
            // A fling to the right shows the previous item, like the left key. One key press moves
            // exactly one item, whatever the velocity.
            keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
        } else {
            keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
        }

        // Simulate the key press.
        onKeyDown(keyCode, null);

        // Returning true skips Gallery's own velocity-based fling.
        return true;
    }

    /**
     * @return Returns true if the gesture was scrolling to the right.
     */
    private boolean isScrollingRight(MotionEvent e1, MotionEvent e2) {
        return e2.getX() > e1.getX();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
        return super.onTouchEvent(event);
    }   
    
    /**
     * Takes over the gesture once the finger moves horizontally past the touch slop, so children
     * receive only taps.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {  
        int action = ev.getAction();   
        // Once intercepted, later moves go straight to onTouchEvent.
        if ((action == MotionEvent.ACTION_MOVE) && (touchState != 0)) {   
           //we know intercept, so let onTouchEvent do it's thing   
           return true;   
        }   

        float x = ev.getX();   
        float y = ev.getY();   

        int deltaX;   

        switch (action) {   

            case MotionEvent.ACTION_DOWN:   
                this.downX = x;   
                this.downY = y;   
                touchState = 0;
                break;   

            case MotionEvent.ACTION_MOVE:   
                deltaX = (int) Math.abs(this.downX - x);   
                // Horizontal travel beyond the touch slop starts interception.
                if (deltaX > touchSlop)   
                {   
                  touchState = 1;   
                }   
                break;   
            case MotionEvent.ACTION_CANCEL:   
            case MotionEvent.ACTION_UP:   
                touchState = 0;   
                break;  
        }   
        return touchState != 0;   
   }
}
