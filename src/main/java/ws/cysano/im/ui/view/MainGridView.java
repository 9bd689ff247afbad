/*
 * GridView whose dispatchTouchEvent reports every move event as handled without passing it on, so
 * dragging neither scrolls the grid nor reaches its items; other touch actions go through
 * normally.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class MainGridView extends GridView {
    public MainGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public MainGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainGridView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_MOVE) {

            return true;

        }

        return super.dispatchTouchEvent(event);

    }
}
