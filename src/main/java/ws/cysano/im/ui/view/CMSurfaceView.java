/*
 * Plays a 64-frame animation on a transparent surface from a background thread. surfaceCreated
 * starts AnimationThread, which draws frameIds[frameIndex] through drawFrame about every 33 ms,
 * pauses while the view is GONE, and after the last frame rewinds and waits until startAnimation
 * wakes it. frameIndex is shared between that thread and drawFrame. surfaceDestroyed calls
 * shutdown to end the loop.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.lang.ref.WeakReference;

import ws.cysano.im.model.gesture.NotificationSettings;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.privatecall.R;

public class CMSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder holder;
	private AnimationThread drawThread;
	private int frameIndex;

	/**
	 * 64 frames; at 33 ms each, one pass lasts about 2.1 s plus decode time.
	 */
	int frameIds[] = { R.drawable.gz_0001, R.drawable.gz_0002, R.drawable.gz_0003, R.drawable.gz_0004,
						R.drawable.gz_0005, R.drawable.gz_0006, R.drawable.gz_0007, R.drawable.gz_0008,
						R.drawable.gz_0009, R.drawable.gz_0010, R.drawable.gz_0011, R.drawable.gz_0012,
						R.drawable.gz_0013, R.drawable.gz_0014, R.drawable.gz_0015, R.drawable.gz_0016,
						R.drawable.gz_0017, R.drawable.gz_0018, R.drawable.gz_0019, R.drawable.gz_0020,
						R.drawable.gz_0021, R.drawable.gz_0022, R.drawable.gz_0023, R.drawable.gz_0024,
						R.drawable.gz_0025, R.drawable.gz_0026, R.drawable.gz_0027, R.drawable.gz_0028,
						R.drawable.gz_0029, R.drawable.gz_0030, R.drawable.gz_0031, R.drawable.gz_0032,
						R.drawable.gz_0033, R.drawable.gz_0034, R.drawable.gz_0035, R.drawable.gz_0036,
						R.drawable.gz_0037, R.drawable.gz_0038, R.drawable.gz_0039, R.drawable.gz_0040,
						R.drawable.gz_0041, R.drawable.gz_0042, R.drawable.gz_0043, R.drawable.gz_0044,
						R.drawable.gz_0045, R.drawable.gz_0046, R.drawable.gz_0047, R.drawable.gz_0048,
						R.drawable.gz_0049, R.drawable.gz_0050, R.drawable.gz_0051, R.drawable.gz_0052,
						R.drawable.gz_0053, R.drawable.gz_0054, R.drawable.gz_0055, R.drawable.gz_0056,
						R.drawable.gz_0057, R.drawable.gz_0058, R.drawable.gz_0059, R.drawable.gz_0060,
						R.drawable.gz_0061, R.drawable.gz_0062, R.drawable.gz_0063, R.drawable.gz_0064 };

	public CMSurfaceView(Context context) {
		super(context);
		init();
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		drawThread = new AnimationThread();
		drawThread.start();
	}

	private void init()
	{
		// Drawn above the window in a translucent format, so the cleared areas of each frame show
		// what lies beneath.
		setZOrderOnTop(true);
		holder = getHolder();
		holder.setFormat(PixelFormat.TRANSLUCENT);
		holder.addCallback(this);
	}

	final class AnimationThread extends Thread {
		public boolean running = true;

		/**
		 * Set by wake and shutdown before notifying, so a wake that arrives before the thread
		 * reaches its end-of-pass wait is not lost.
		 */
		private boolean notified;

		@Override
		public void run() {
			new NotificationSettings();
			while (running) {
				if (frameIndex < frameIds.length) {
					// Only a notify from wake or shutdown releases this wait.
					if (getVisibility() == View.GONE) {
						synchronized (this) {
							if (running) {
								try {
									wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}

					notified = false;
					drawFrame();
					try {
						Thread.sleep(33);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					frameIndex++;

				} else {
					// Rewinding before waiting makes each wake start a pass from frame 0.
					frameIndex = 0;
					synchronized (this) {

						if (!notified) {
							try {
								wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						notified = false;
					}
				}
			}
			frameIndex = 0;
		}

		private void wake() {
			notified = true;
			synchronized (this) {
				this.notify();
			}
		}

		/**
		 * Clears running, interrupts any sleep or wait, and notifies, so the loop exits and resets
		 * frameIndex to 0.
		 */
		private void shutdown() {
			drawThread.running = false;
			notified = true;
			try {
				drawThread.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
			synchronized (this) {
				drawThread.notify();
			}
		}
	}

	public void drawFrame() {
		try {
			// lockCanvas can return null when the surface is not ready; that frame is then
			// skipped.
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				// Each frame is decoded fresh, drawn over a canvas cleared to transparent, then
				// recycled at once, so only one bitmap is held.
				Bitmap b = BitmapFactory.decodeResource(getContext().getResources(), frameIds[frameIndex]);
				if (b != null) {
					WeakReference<Bitmap> bmpref = new WeakReference<Bitmap>(b);
					canvas.drawColor(0, PorterDuff.Mode.CLEAR);
					canvas.drawBitmap(bmpref.get(), 0, 0, null);
					BitmapUtils.recycleBitmap(b);
				}
				holder.unlockCanvasAndPost(canvas);
			}
		} catch (Exception e) {
			// drawing errors are ignored
		}
	}

	/**
	 * Before surfaceCreated there is no thread, so only the visibility changes.
	 */
	public void startAnimation() {
		setVisibility(View.VISIBLE);
		if (drawThread != null) {
			drawThread.wake();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		drawThread.shutdown();
	}
}
