/*
 * A RelativeLayout that passes each size change to one optional listener, after the superclass has
 * handled it.
 */
package ws.cysano.im.ui.note;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ResizeRelativeLayout extends RelativeLayout {

  /**
   * Only one listener is held, and a later setOnResizeListener call replaces it.
   */
  private OnResizeListener resizeListener;
  public interface OnResizeListener {
    void OnResize(int w, int h, int oldw, int oldh);
  }

  public ResizeRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ResizeRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ResizeRelativeLayout(Context context) {
    super(context);
  }

  public void setOnResizeListener(OnResizeListener l) {
    this.resizeListener = l;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // With no listener set, size changes are handled only by RelativeLayout itself.
    if (resizeListener != null) {
      resizeListener.OnResize(w, h, oldw, oldh);
    }
  }
}
