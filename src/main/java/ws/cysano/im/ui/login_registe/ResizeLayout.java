/*
 * A RelativeLayout that passes each size change to one optional listener after the framework has
 * stored the new size. setOnResizeListener replaces any earlier listener, and null stops the
 * reports.
 */
package ws.cysano.im.ui.login_registe;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 尺寸变化时通知监听器的布局
 */
public class ResizeLayout extends RelativeLayout {

    private OnResizeListener onResizeListener;

    public ResizeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnResizeListener(OnResizeListener listener) {
        onResizeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // super runs first, so the view already holds the new size when the listener is called
        // with the new and old dimensions.
        super.onSizeChanged(w, h, oldw, oldh);

        if (onResizeListener != null) {
            onResizeListener.OnResize(w, h, oldw, oldh);
        }
    }

    public interface OnResizeListener {
        void OnResize(int w, int h, int oldw, int oldh);
    }

}
