package ws.cysano.im.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

/**
 * ScrollView whose single child can be pulled past the top or bottom by half the finger travel,
 * then animates back on release.
 */
public class ReboundScrollView extends ScrollView {

    private float startY;  // define the y coordinate value of the touch

    private Rect originalRect = new Rect();//define the position when it doesn't move

    private boolean atTop = false;    //whether the content view of the ReboundScrollView move the top

    private boolean atBottom = false;  //whether the content view of the ReboundScrollView move the bottom

    private boolean reboundNeeded = false;   //whether the content view should rebound

    private View contentView; // the content view of the ReboundScrollView,the defined ReboundScrollView only can have one child(as the content view)

    public ReboundScrollView(Context context) {
        super(context);
    }

    /**
     * 构造方法
     *
     * @param context
     * @param attrs
     */
    public ReboundScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 根据 XML 生成视图工作完成.该函数在生成视图的最后调用，在所有子视图添加完之后.
     * 即使子类覆盖了 onFinishInflate 方法，也应该调用父类的方法，使该方法得以执行.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (getChildCount() > 0) {
            contentView = getChildAt(0);
        }//the content view
    }

    /**
     * 用于确定子视图的位置
     *
     * @param changed 改变
     * @param left    视图距左边的距离，相对于父视图
     * @param top     视图距顶边的距离，相对于父视图
     * @param right   视图距右边的距离，相对于父视图
     * @param bottom  视图距底边的距离，相对于父视图
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (contentView != null) {
            // Resting bounds are refreshed on every layout; drags are offset from them.
            originalRect.set(contentView.getLeft(), contentView.getTop(), contentView.getRight(), contentView.getBottom());
        }//get the default position of the content view

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (contentView == null) {
            return super.dispatchTouchEvent(ev);
        }//there is no content view

        else {

            switch (ev.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    atTop = isAtTop();
                    atBottom = isAtBottom();
                    startY = ev.getY();
                    break;

                case MotionEvent.ACTION_UP:
                    if (reboundNeeded)  // when the content view of ReboundScrollView should rebound
                    {
                        // The child is placed back at its resting bounds immediately; the 500 ms
                        // animation only covers the visual return.
                        TranslateAnimation tranAnim = new TranslateAnimation(0, 0, contentView.getTop(), originalRect.top);

                        tranAnim.setDuration(500); // the default rebounding time

                        contentView.startAnimation(tranAnim);
                        contentView.layout(originalRect.left, originalRect.top, originalRect.right, originalRect.bottom);
                        atTop = false;
                        atBottom = false;
                        reboundNeeded = false;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (atTop || atBottom) {
                        int distanceY = (int) (ev.getY() - startY); //the distance of moving ==>>> current y - the start Y

                        // When the content is shorter than the view, both flags are true, so a
                        // pull in either direction stretches.
                        final boolean condition = (atTop && (distanceY > 0)) || (atBottom && (distanceY < 0)) || (atTop && atBottom);

                        if (condition) {
                            // For example, a 200-pixel drag moves the child 100 pixels.
                            int realDistanceY = (int) (distanceY * 0.5f);//no matter the distanceY <0 or > 0,reserve 0.5 times
                            contentView.layout(originalRect.left, originalRect.top + realDistanceY, originalRect.right, originalRect.bottom + realDistanceY);
                            //the ReboundScrollView should rebound
                            reboundNeeded = true;
                        }
                    } else {
                        // Until a drag reaches an edge, the start point follows the finger, so the
                        // pull is measured from where the edge was reached.
                        startY = ev.getY();
                        atTop = isAtTop();
                        atBottom = isAtBottom();
                    }
                    break;
            }

            // Events always continue to the ScrollView, so normal scrolling still runs.
            return super.dispatchTouchEvent(ev);
        }
    }


    private boolean isAtTop() {
        // Content shorter than the view also counts as being at the top.
        return getScrollY() == 0 || contentView.getHeight() < getScrollY() + getHeight();
    }

    private boolean isAtBottom() {
        return contentView.getHeight() <= getScrollY() + getHeight();
    }
}
