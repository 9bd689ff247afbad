/*
 * GridView that, like MainGridView, drops move events and measures to the full height of its rows.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class NumberGridView extends GridView {

    public NumberGridView(Context context) {
        super(context);
    }

    public NumberGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A very large AT_MOST limit replaces the parent's height limit, so the grid measures
        // every row and reports their total height; the width spec is passed on unchanged.
        super.onMeasure( widthMeasureSpec, MeasureSpec.makeMeasureSpec( Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST )  );
    }
}
