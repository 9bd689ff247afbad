/*
 * Draws a red square outline centred in the view with a red rounded label tab straddling its top
 * edge holding the fence title in white. The square's half-side is distance, so in a 400 by 300
 * view with distance 75 the square runs from (125,75) to (275,225). The tab spans 140 to 260
 * across and 45 to 105 down, with the text baseline at 85.
 */
package ws.cysano.im.ui.my_account.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import ws.cysano.privatecall.R;

@SuppressLint("NewApi")
public class MapRectView extends View {

	private float zoom=15;
	private int distance=75;
	private final int cornerRadius = 15;
	private final int strokeInset = 5;
	public static boolean drawEnabled=false;
	
	public MapRectView(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle);
	}

	public MapRectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MapRectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapRectView(Context context) {
		super(context);
	}

	public void setZoom(float zoom)
	{
		this.zoom=zoom;
	}
	
	/**
	 * Only stores the value; the new size appears on the next redraw, which the caller must
	 * trigger.
	 */
	public void setDistance(int distance)
	{
		this.distance=distance;
	}
	
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.TRANSPARENT);

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(4);

		// Everything is positioned from the view's centre, so the square stays centred whatever
		// the view's size.
		int h=getHeight();
		int w=getWidth();
				
		int degree_w = w / 2;
		int degree_h = h / 2;
		
		float left = degree_w - distance;
		float right = degree_w + distance;
		float top = degree_h - distance;
		float bottom = degree_h + distance;
		canvas.drawRect(left, top, right, bottom, paint);

		// draw fence name.
		Paint fillPaint = new Paint();
		fillPaint.setColor(Color.RED);

		RectF labelRect = new RectF();
		labelRect.left = degree_w - 60;
		labelRect.right = degree_w + 60;
		labelRect.top = top - 30;
		labelRect.bottom = top + 30;

		canvas.drawRoundRect(labelRect, 10, 10, fillPaint);

		Paint textPaint = new Paint();
		textPaint.setTextSize(35);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setStrokeWidth(3.0f);

		canvas.drawText(getResources().getString(R.string.Key_5511_fence), degree_w, top + 10, textPaint);
	}

}
