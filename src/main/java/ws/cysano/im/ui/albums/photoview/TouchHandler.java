/*
 * Turns raw touch events into pan, pinch-scale and fling callbacks on a TransformListener, with
 * the platform level choosing the implementation. The create factory builds one of three nested
 * handlers, and each extends the one before it. The first tracks drag slop and fling velocity for
 * a single pointer. The second follows one active pointer across finger lifts. The third also
 * feeds every event to a ScaleGestureDetector. Callers pass each MotionEvent to onTouchEvent and
 * can poll isInProgress to learn whether a pinch is underway.
 */
package ws.cysano.im.ui.albums.photoview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public abstract class TouchHandler {
	public interface TransformListener {
		void onPan(float dx, float dy);
		void onScale2(float scaleFactor, float x, float y);
		void onFling(float x, float y, float velocityX, float velocityY);
	}
	
	/**
	 * Assigned by create right after construction; the nested handlers read it on every pan, fling
	 * or scale callback.
	 */
	TransformListener listener;
	
	public abstract boolean onTouchEvent(MotionEvent event);
	public abstract boolean isInProgress();
	
	/**
	 * Below ECLAIR the platform offers only single-pointer events, and below FROYO
	 * ScaleGestureDetector is unavailable, so the level picks the richest handler the platform
	 * supports.
	 */
	public static TouchHandler create(Context context, TransformListener listener) {
		TouchHandler handler;
		final int sdkVersion = Build.VERSION.SDK_INT;
		// see if we should enable the new multi-touch compatible handler
      if (sdkVersion < Build.VERSION_CODES.ECLAIR) {
    	  handler = new SingleTouchHandler(context);
      } else if (sdkVersion < Build.VERSION_CODES.FROYO) {
    	  handler = new MultiPointerTouchHandler(context);
      } else {
      	handler = new ScaleTouchHandler(context);
      }
      handler.listener = listener;
      return handler;
	}
	
	private static class SingleTouchHandler extends TouchHandler {
		private VelocityTracker velocityTracker;		
		/**
		 * Distance in pixels a finger must move from the last recorded position before panning
		 * starts.
		 */
		final float touchSlop;
		/**
		 * Minimum speed in pixels per second, on either axis, for a release to count as a fling.
		 */
		final float minFlingVelocity;
		
		private boolean isDragging;
		/**
		 * Position of the tracked pointer at the down event or the last pan; pan deltas are
		 * measured from here.
		 */
		float lastX, lastY;
		
		public SingleTouchHandler(Context context) {
			final ViewConfiguration configuration = ViewConfiguration.get(context);
			minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
			touchSlop = configuration.getScaledTouchSlop();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Start tracking the velocity
					velocityTracker = VelocityTracker.obtain();
					velocityTracker.addMovement(event);
	
					// Initialise last touch locations
					lastX = getX(event);
					lastY = getY(event);
	
					isDragging = false;
					break;
	
				case MotionEvent.ACTION_MOVE:
				{
					final float x = getX(event);
					final float y = getY(event);
					final float dx = x - lastX;
					final float dy = y - lastY;
					
					// With a touchSlop of 8, a move of (5,6) gives sqrt(61), about 7.8, so no drag
					// starts; a move of (6,6) gives about 8.49, so dragging starts and onPan(6,6)
					// fires.
					if (!isDragging) {
						// Use Pythagoras to see if drag length is larger than
						// touch slop					
						isDragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
					}
	
					if (isDragging) {
						listener.onPan(dx, dy);
	
						// Track the lastX and lastY
						lastX = x;
						lastY = y;
	
						// Add the movement to the velocity tracker
						if (velocityTracker != null) {
							velocityTracker.addMovement(event);
						}
					}
				}
				break;
	
				case MotionEvent.ACTION_CANCEL:
					// Recycle Velocity Tracker
					if (velocityTracker != null) {
						velocityTracker.recycle();
						velocityTracker = null;
					}
					break;
	
				case MotionEvent.ACTION_UP:
					if (isDragging) {
						if (velocityTracker != null) {
							// Track the lastX and lastY
							lastX = getX(event);
							lastY = getY(event);
	
							// Add the movement to the velocity tracker
							velocityTracker.addMovement(event);
							// 1000 yields velocities in pixels per second, the same unit as
							// minFlingVelocity.
							velocityTracker.computeCurrentVelocity(1000);
							final float vX = velocityTracker.getXVelocity();
							final float vY = velocityTracker.getYVelocity();
	
							// With vX = -300 and vY = 900, the larger magnitude is 900, so any
							// minimum up to 900 fires a fling.
							if ( Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity ) {
								// The velocities are negated, so the listener receives the
								// direction opposite to the finger's travel.
								listener.onFling(lastX, lastY,-vX ,-vY);
							}
						}
					}
	
					// Recycle Velocity Tracker
					if (velocityTracker != null) {
						velocityTracker.recycle();
						velocityTracker = null;
					}
					break;
			}
			// Every event is consumed, so the view keeps receiving the rest of the gesture.
			return true;
		}
		
		@Override
		public boolean isInProgress() {
			// This handler has no scale detector, so a pinch is never reported as in progress.
			return false;
		}
		
		/**
		 * The multi-pointer handler overrides this to read the active pointer instead of the first
		 * one.
		 */
		float getX(MotionEvent ev) {
			return ev.getX();
		}
		
		float getY(MotionEvent ev) {
			return ev.getY();
		}
	}
	
	@TargetApi(5)
	private static class MultiPointerTouchHandler extends SingleTouchHandler {
		private int pointerIndex = 0;
		private int activePointerId = MotionEvent.INVALID_POINTER_ID;
		
   	public MultiPointerTouchHandler(Context context) {
			super(context);
		}

		@Override
   	public boolean onTouchEvent(MotionEvent event) {
   		// Masking strips the pointer-index bits, so secondary pointer actions such as
   		// ACTION_POINTER_UP are recognised.
   		switch (event.getAction() & MotionEvent.ACTION_MASK) {
   			case MotionEvent.ACTION_DOWN:
   				this.activePointerId = event.getPointerId(0);
   				break;
   			case MotionEvent.ACTION_CANCEL:
   			case MotionEvent.ACTION_UP:
   				activePointerId = MotionEvent.INVALID_POINTER_ID;
   				break;
   			case MotionEvent.ACTION_POINTER_UP:
   				// The index of the lifting pointer is carried in the action's upper bits.
   				final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> 
   				MotionEvent.ACTION_POINTER_INDEX_SHIFT;
   				final int pointerId = event.getPointerId(pointerIndex);
   				if (pointerId == activePointerId) {
   					// This was our active pointer going up. Choose a new active pointer and adjust accordingly.
   					final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
   					activePointerId = event.getPointerId(newPointerIndex);
   					// Moving the last position to the new pointer stops the next pan from jumping
   					// by the distance between the two fingers.
   					lastX = event.getX(newPointerIndex);
   					lastY = event.getY(newPointerIndex);
   				}
   				break;
   		}
   		// set the pointer index for the active pointer id, or for pointer id 0
			// if no pointer is active
			pointerIndex = event.findPointerIndex(activePointerId != MotionEvent.INVALID_POINTER_ID ? 
					activePointerId : 0);
   		
   		return super.onTouchEvent(event);
   	}

		@Override
   	float getX(MotionEvent ev) {
			// An invalid index makes the indexed getter throw, and in that case the first
			// pointer's coordinate is used.
			try {
				return ev.getX(pointerIndex);
			} catch (Exception e) {
				return ev.getX();
			}
   	}
   	
   	@Override
   	float getY(MotionEvent ev) {
			try {
    return ev.getY(pointerIndex);
			} catch (Exception e) {
				return ev.getY();
			}
   	}
   }
	
	/**
	 * Adds pinch zoom on top of multi-pointer panning; both the zoom and the pan logic run on
	 * every event.
	 */
	@TargetApi(8)
	private static class ScaleTouchHandler extends MultiPointerTouchHandler {
		
		private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
			
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The scale factor is the ratio of the current pinch span to the previous one,
				// taken around the focal point.
				listener.onScale2(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
			
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// Returning true accepts every pinch, so the detector goes on to call onScale.
				return true;
			}
			
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
			}
		};
		
		private final ScaleGestureDetector detector;
		
		public ScaleTouchHandler(Context context) {
			super(context);
			detector = new ScaleGestureDetector(context, scaleListener);
		}
		
		@Override
		public boolean isInProgress() {
			return detector.isInProgress();
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The detector sees the event first, then the base pan and fling logic runs on the
			// same event, so a two-finger move can both scale and pan.
			detector.onTouchEvent(event);
			return super.onTouchEvent(event);
		}
	}
	
}
