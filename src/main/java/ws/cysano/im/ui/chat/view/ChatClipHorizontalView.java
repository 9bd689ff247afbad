/*
 * A HorizontalScrollView whose first child can be pulled past either end of the scroll range and
 * snaps back when the finger lifts. Touch moves update lastTouchX, which is shared with
 * interception. When the scroll position sits at an edge, the child is shifted by the finger
 * delta, and its resting bounds are saved once in normalBounds. On ACTION_UP the child is laid out
 * at those bounds again and the bounds are cleared. The same edge check also shows or hides the
 * two arrow views, so setImageView must be called before the first drag.
 */
package ws.cysano.im.ui.chat.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import ws.cysano.im.util.Logger;

public class ChatClipHorizontalView extends HorizontalScrollView{
	
	public static String TAG = "ChatClipHorizontalView";
	ImageView leftArrowView;
	ImageView rightArrowView;
	
	public ChatClipHorizontalView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChatClipHorizontalView(Context context) {
		super(context);
	}



	@Override
	protected void onFinishInflate() {
		// The first child is the view that gets dragged at the edges. It is captured only once,
		// here, so a child added later is not tracked.
		if(getChildCount()>0) {
			content = getChildAt(0);
		}
		super.onFinishInflate();
	}

	private View content;

    /**
     * Resting bounds of the child, recorded on the first edge drag of a gesture. When empty, there
     * is no displacement to undo.
     */
    private Rect normalBounds = new Rect();
    
    /**
     * X of the previous event. It is set on ACTION_DOWN by both interception and touch handling,
     * and it moves forward on each ACTION_MOVE.
     */
    private float lastTouchX;
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		if (ev == null) {
			Logger.debug(TAG, "onTouchEvent ev null");
			return super.onTouchEvent(ev);
		}
		Logger.debug(TAG, "onTouchEvent ev =" + ev.getAction());
		dispatchTouchAction(ev);
		return super.onTouchEvent(ev);
	}
	
	/**
	 * The left arrow starts hidden because content begins at scroll position 0.
	 */
	public void setImageView(ImageView left,ImageView right) {
		leftArrowView = left;
		rightArrowView = right;
		leftArrowView.setVisibility(GONE);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) { 
		// A touch that starts on a child reaches this view only through interception, so the start
		// x is recorded here as well.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			lastTouchX = ev.getX();
			Log.i(TAG, "onInterceptTouchEvent ACTION_DOWN x=" + lastTouchX);
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	private void dispatchTouchAction(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchX = ev.getX();
			Log.i(TAG, "ACTION_DOWN x=" + lastTouchX);
			break;
		case MotionEvent.ACTION_MOVE:
			float preX = lastTouchX;
			float nowX = ev.getX();
			// The delta is previous X minus current X. A finger moving left 30 px gives 30, so at
			// an edge the child is dragged 30 px left; the superclass does the scrolling.
			int distanceX = (int) (preX - nowX);
			Log.i(TAG, "ACTION_MOVE distanceX = " + distanceX + " preX=" + preX + " nowX=" + nowX);
			lastTouchX = nowX;
			
			// Only at an edge is the child moved by hand; in mid-range, the superclass's normal
			// scrolling handles the move.
			if (isNeedMove()) {
				// Bounds are saved once, before the first shift, so the snap-back target is the
				// untouched position and not a dragged one.
				if (normalBounds.isEmpty()) {
					Log.i(TAG, "ACTION_MOVE normal is empty ,set left=" + content.getLeft() + " top="
							+ content.getTop() + " right=" + content.getRight() + " bottom=" + content
									.getBottom() + " distanceX=" + distanceX);
					normalBounds.set(content.getLeft(), content.getTop(), content.getRight(), content
							.getBottom());
				}
				Log.i(TAG, "ACTION_MOVE linearLayout assign layout left = " + content.getLeft()
						+ " top=" + content.getTop() + " right=" + content.getRight() + " bottom="
						+ content.getBottom() + " distanceX=" + distanceX);
				
				payTypesAnim(distanceX);
			}
			break;
		case MotionEvent.ACTION_UP:
			Log.i(TAG, "ACTION_UP");
			if (isNeedAnimation()) {
				animation();
			}
			break;
		}
	}
	
	private void payTypesAnim(int deltaX) {
			// Lays out the child shifted by deltaX without changing scrollX. For example, left 0
			// with delta 30 becomes left -30.
			content.layout(content.getLeft() - deltaX, content.getTop(), content.getRight() - deltaX, content.getBottom());
	}
	
	private void animation() {
		TranslateAnimation anim = new TranslateAnimation(content.getLeft(), 0, normalBounds.left, 0);
		Log.i(TAG, "animation left=" + content.getLeft() + " normal left=" + normalBounds.left);
		anim.setDuration(50);
		content.setAnimation(anim);
		// The child is laid out back at its saved bounds over a 50 ms animation. The bounds are
		// then cleared so the next edge drag records them again.
		content.layout(normalBounds.left, normalBounds.top, normalBounds.right, normalBounds.bottom);
		normalBounds.setEmpty();
	}
	
	private boolean isNeedAnimation() {
		Log.i(TAG, "isNeedAnimation = " + !normalBounds.isEmpty());
		return !normalBounds.isEmpty();
	}
	
	
	private boolean isNeedMove() {

		// Offset is the maximum scrollX. If the child is 1000 px wide and this view is 400 px,
		// offset is 600: scrollX 0 means the left edge (left arrow hidden), and 600 means the
		// right edge (right arrow hidden).
		int offset = (content.getMeasuredWidth() - getWidth());
		int scrollX = getScrollX();
		if (scrollX == 0 || offset == scrollX) {
			Log.i(TAG, "isNeedMove return true offset=" + offset + " scrollx = " + scrollX);
			if(scrollX==0) {
				leftArrowView.setVisibility(GONE);
				rightArrowView.setVisibility(VISIBLE);
			} else if(offset == scrollX) {
				leftArrowView.setVisibility(VISIBLE);
				rightArrowView.setVisibility(GONE);
			}
			return true;
		}
		Log.i(TAG, "isNeedMove return false offset=" + offset + " scrollx = " + scrollX);
		// Between the edges, both arrows show and no manual drag happens.
		leftArrowView.setVisibility(VISIBLE);
		rightArrowView.setVisibility(VISIBLE);
		return false;
	}

}
