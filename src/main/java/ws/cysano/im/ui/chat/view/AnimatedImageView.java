/*
 * Runs a frame-by-frame background animation only while the view is visible and its window has
 * focus. Both the visibility callback and the focus callback go through one check, which starts or
 * stops the background when it is an AnimationDrawable.
 */
package ws.cysano.im.ui.chat.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class AnimatedImageView extends ImageView {

	public AnimatedImageView(Context context) {
		super(context);
	}

	public AnimatedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AnimatedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void updateAnimationState() {
		final boolean visible = getVisibility() == View.VISIBLE && hasWindowFocus();
		controlAnimation(getBackground(), visible);
	}

	private void controlAnimation(Drawable drawable, final boolean start) {
		// Any other background type, or no background, is left alone, so plain images can use this
		// view too.
		if (!(drawable instanceof AnimationDrawable))
			return;

		final AnimationDrawable animation = (AnimationDrawable) drawable;
		if (start) {
			animation.start();
		} else {
			animation.stop();
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		updateAnimationState();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		updateAnimationState();
	}
}
