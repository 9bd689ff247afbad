/*
 * ScrollView that leaves touches unhandled while its content fits, so they go to the parent, and
 * scrolls normally otherwise.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class NavigationTextScrollView extends ScrollView {


    public NavigationTextScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationTextScrollView(Context context) {
        super(context);
    }

    public NavigationTextScrollView(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(contentFitsView()){
            return false;   // content fits, so this view does not handle the touch event
        }
        else{
            return super.onTouchEvent(ev);
        }
    }


    /**
     * Sums the current heights of all children and compares the total with this view's height;
     * equal counts as fitting. So 800 px of content in an 800 px view returns true, as does any
     * view before its first layout, when every height is 0.
     */
    private boolean contentFitsView() {
        int ScrollViewMeasuredHeight = getHeight();

        int scrollViewChildrenCount = getChildCount();
        int scrollViewChildMeasuredHeight = 0;
        for (int i = 0; i < scrollViewChildrenCount; i++) {
            final View child = getChildAt(i);

            scrollViewChildMeasuredHeight += child.getHeight();
        }

        if (scrollViewChildMeasuredHeight <= ScrollViewMeasuredHeight) {
            return true;
        } else {
            return false;
        }
    }
}
