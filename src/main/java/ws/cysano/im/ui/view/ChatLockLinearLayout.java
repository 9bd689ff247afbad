/*
 * Linear layout that turns a finished touch anywhere on it into a click on the attached image
 * view.
 */
package ws.cysano.im.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

@SuppressLint("NewApi")
public class ChatLockLinearLayout extends LinearLayout {

	public ChatLockLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ChatLockLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChatLockLinearLayout(Context context) {
		super(context);
	}

	/**
	 * Null until setImageView; until then touches are consumed with no effect.
	 */
	ImageView imageView; 
	

	public ImageView getImageView() {
		return imageView;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}



	/**
	 * Returning true for every event keeps the whole gesture here; on ACTION_UP the image view is
	 * clicked only if set and clickable.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (MotionEvent.ACTION_UP == event.getAction()){
			if (imageView!=null&&imageView.isClickable()){
				imageView.performClick();
			}
		}
		return true;
	}

}
