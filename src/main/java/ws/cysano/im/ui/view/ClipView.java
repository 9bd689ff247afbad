/*
 * Dims everything outside a square as wide as the view and outlines that square in opaque yellow.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ClipView extends View {
	private Paint paint = new Paint();
	private Rect visibleFrame = new Rect();

	public ClipView(Context context) {
		super(context);
	}

	public ClipView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		this.getWindowVisibleDisplayFrame(visibleFrame);
		// The sum is halved in integer math before becoming a float; for example visible top 50,
		// height 1000 and width 600 give (50 + 400) / 2 = 225, so the square spans 225 to 825.
		float top = (visibleFrame.top + (height - width)) / 2;

		float right = width;
		float bottom = top + width;
		float left = 0;

		// Semi-transparent black, alpha 0xaa, for the strips around the square.
		paint.setColor(0xaa000000);
		canvas.drawRect(0, 0, width, top, paint);
		// left is 0 and right is the full width, so these two side strips have zero width.
		canvas.drawRect(0, top, left, bottom, paint);
		canvas.drawRect(right, top, width, bottom, paint);
		canvas.drawRect(0, bottom, width, height, paint);

		paint.setColor(0xffffff00);
		canvas.drawLine(left - 0.5f, top - 0.5f, right + 0.5f, top - 0.5f, paint);
		canvas.drawLine(left + 0.5f, top - 0.5f, left + 0.5f, bottom + 0.5f, paint);
		canvas.drawLine(right - 0.5f, top - 0.5f, right - 0.5f, bottom + 0.5f, paint);
		canvas.drawLine(left - 0.5f, bottom + 0.5f, right + 0.5f, bottom + 0.5f, paint);

		paint.setColor(0xaa000000);
	}

}
