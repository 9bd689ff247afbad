/*
 * Scales the drawable uniformly so it fits inside the space offered by the parent. It does this
 * through the image matrix, and then sizes the view to the scaled drawable instead of to the full
 * offered space.
 */
package ws.cysano.im.ui.albums;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import ws.cysano.im.ui.albums.bitmapfun.RecyclingImageView;

/**
 * An ImageView that stretches the image to fill the view as much as possible.
 *
 */
public class StretchedImageView extends RecyclingImageView {

	public StretchedImageView(Context context) {
		this(context, null, 0);
	}

	public StretchedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StretchedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// MATRIX scale type makes the view draw through the image matrix, so the scale that
		// onMeasure sets on this matrix is what appears on screen.
		setImageMatrix(new Matrix());
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		if (d != null) {
			int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
			int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
			int intrinsicWidth = d.getIntrinsicWidth();
			int intrinsicHeight = d.getIntrinsicHeight();

			// Example: offered 400x300 for a 200x100 image gives scaleX 2 and scaleY 3; the
			// smaller value, 2, is used, so the view measures 400x200.
			float scale = calculateScale(measuredWidth, intrinsicWidth, measuredHeight, intrinsicHeight);
			getImageMatrix().setScale(scale, scale);
			setMeasuredDimension((int) (intrinsicWidth * scale), (int) (intrinsicHeight * scale));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	protected float calculateScale(int measuredWidth, int intrinsicWidth, int measuredHeight, int intrinsicHeight) {
		float scaleX = measuredWidth / (float) intrinsicWidth;
		float scaleY = measuredHeight / (float) intrinsicHeight;

		float scale;
		// A zero size on one axis means only the other axis limits the scale; a negative intrinsic
		// size (an unsized drawable reports -1) fails every branch and yields 0.
		if (scaleX > 0 && scaleY > 0) {
			scale = Math.min(scaleX, scaleY);
		} else if (scaleX > 0 && scaleY == 0) {
			scale = scaleX;
		} else if (scaleX == 0 && scaleY > 0) {
			scale = scaleY;
		} else {
			scale = 0;
		}

		return scale;
	}
}
