/*
 * A RelativeLayout that chooses the chat background whenever its size changes. The choice uses
 * shared static state in ChatBackgroundBitmaps (orientation, crop offset, reference sizes,
 * background path) and the image dimensions from ChatListViewActivity. On the first non-zero
 * height, the reference sizes are computed. Later heights are compared against them: a mismatch
 * loads a background sized for the new height, while a match picks the background named by
 * backgroundPath. The activity, when set and not auto-scrolling, is told 1 or 0 through
 * sendArgMessage. Backgrounds are installed as BitmapDrawables, and onDetachedFromWindow recycles
 * their bitmap.
 */
package ws.cysano.im.ui.chat.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import ws.cysano.im.ui.chat.date.ChatBackgroundBitmaps;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class ChatListViewRelativelayout extends RelativeLayout {
	private RelativeLayout topBarLayout;
	/**
	 * Optional; when null, no messages are sent on resize.
	 */
	private ChatListViewActivity chatListViewActivity;
	private Context context;

	public ChatListViewRelativelayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public ChatListViewRelativelayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ChatListViewRelativelayout(Context context) {
		super(context);
		this.context = context;
	}

	public void setTopBarRelativeLayout(RelativeLayout topBarLayout) {
		this.topBarLayout = topBarLayout;
	}

	public void setChatListViewActivity(ChatListViewActivity chatListViewActivity) {
		this.chatListViewActivity = chatListViewActivity;
	}

	/**
	 * Crops the image dimension down to the current height. In portrait, with imageHeight 1280 and
	 * height 1100, cropOffsetX is 180 and referenceHeight is 1280-180=1100. So the reference size
	 * for the current orientation always equals this height.
	 */
	private void updateLayoutMetrics() {
		// 2 means landscape
		if (ChatBackgroundBitmaps.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			ChatBackgroundBitmaps.cropOffsetX = ChatListViewActivity.imageWidth - this.getHeight();
		} else {
			ChatBackgroundBitmaps.cropOffsetX = ChatListViewActivity.imageHeight - this.getHeight();
		}

		ChatBackgroundBitmaps.referenceWidth = ChatListViewActivity.imageWidth - ChatBackgroundBitmaps.cropOffsetX;
		ChatBackgroundBitmaps.referenceHeight = ChatListViewActivity.imageHeight - ChatBackgroundBitmaps.cropOffsetX;
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		Log.i("MyRelativeLayout", w + " " + h + " " + ow + " " + oh);

		// Zero heights, seen before layout, are ignored.
		if (h != 0) {
			// Metrics are computed while cropOffsetX is 0 and then stay fixed across instances,
			// because they are static. If the image dimension equals the height, the offset stays
			// 0 and is recomputed next time.
			if (ChatBackgroundBitmaps.cropOffsetX == 0) {
				updateLayoutMetrics();
			}


			// 2 means landscape
			if (ChatBackgroundBitmaps.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				// In landscape, a height other than the reference sends message 1 and loads a
				// background sized for h, falling back to the default landscape resource.
				if (h != ChatBackgroundBitmaps.referenceWidth && h > 0) {
					if (chatListViewActivity != null && !chatListViewActivity.autoScroll2)
						chatListViewActivity.sendArgMessage(1);
					Bitmap bm = ChatBackgroundBitmaps.getLandscapeBackground(context, h, this);
					if (bm != null) {
						setBackgroundDrawable(new BitmapDrawable(bm));
					} else {
						setBackgroundResource(R.drawable.chat_background_01_land);
					}
				} else {
					if (chatListViewActivity != null && !chatListViewActivity.autoScroll2)
						chatListViewActivity.sendArgMessage(0);

					// A null or empty path leaves the current background in place.
					if (ChatBackgroundBitmaps.backgroundPath != null &&
							!"".equals(ChatBackgroundBitmaps.backgroundPath)) {
						if (ChatBackgroundBitmaps.backgroundPath.equalsIgnoreCase("R.drawable.chat_background_01")) {
							setBackgroundResource(R.drawable.chat_background_01_land);
						} else if (ChatBackgroundBitmaps.backgroundPath
								.equalsIgnoreCase("R.drawable.chat_background_07")) {
							setBackgroundResource(R.drawable.chat_background_07_land);
						} else {
							int i;
							// Matches the names chat_background_02 through _06. For example,
							// "R.drawable.chat_background_03" matches at i=2 and breaks with i=2.
							// Only when nothing matches does i end at 6, which marks the path as a
							// file to decode.
							for (i = 1; i < 6; i++) {
								if (ChatBackgroundBitmaps.backgroundPath.equalsIgnoreCase("R.drawable.chat_background_0" +
										(i + 1))) {
									BitmapUtils.setViewBackground(ChatListViewRelativelayout.this,
											ChatBackgroundBitmaps.backgroundPath + "_land", R.drawable.chat_background_01_land);
									break;
								}
							}

							if (i == 6) {
								Bitmap bitmap = ChatBackgroundBitmaps
										.decodeCroppedLandscape(ChatListViewRelativelayout.this,
												ChatBackgroundBitmaps.backgroundPath);

								if (bitmap != null) {
									setBackgroundDrawable(new BitmapDrawable(bitmap));
								} else {
									setBackgroundResource(R.drawable.chat_background_01_land);
								}
							}
						}
					}
				}
			} else {
				// In portrait, message 0 is sent whatever the height; in landscape, message 1 is
				// sent on a mismatch.
				if (chatListViewActivity != null && !chatListViewActivity.autoScroll2)
					chatListViewActivity.sendArgMessage(0);

				if (h != ChatBackgroundBitmaps.referenceHeight && h > 0) {
					Bitmap bm = ChatBackgroundBitmaps.getPortraitBackground(context, h, this);
					if (bm != null) {
						setBackgroundDrawable(new BitmapDrawable(bm));
					} else {
						setBackgroundResource(R.drawable.chat_background_01);
					}
				} else {
					if (ChatBackgroundBitmaps.backgroundPath != null &&
							!"".equals(ChatBackgroundBitmaps.backgroundPath)) {
						if (ChatBackgroundBitmaps.backgroundPath.equalsIgnoreCase("R.drawable.chat_background_01")) {
							setBackgroundResource(R.drawable.chat_background_01);
						} else if (ChatBackgroundBitmaps.backgroundPath
								.equalsIgnoreCase("R.drawable.chat_background_07")) {
							setBackgroundResource(R.drawable.chat_background_07);
						} else {
							int i;
							for (i = 1; i < 6; i++) {
								if (ChatBackgroundBitmaps.backgroundPath.equalsIgnoreCase("R.drawable.chat_background_0" +
										(i + 1))) {
									BitmapUtils.setViewBackground(ChatListViewRelativelayout.this,
											ChatBackgroundBitmaps.backgroundPath, R.drawable.chat_background_01);
									break;
								}
							}

							// The loop finished without a match, so backgroundPath is decoded as a
							// scaled bitmap, with the portrait default as fallback.
							if (i == 6) {
								Bitmap bitmap = ChatBackgroundBitmaps.decodeScaledBitmap(ChatListViewRelativelayout.this,
										ChatBackgroundBitmaps.backgroundPath);

								if (bitmap != null) {
									setBackgroundDrawable(new BitmapDrawable(bitmap));
								} else {
									setBackgroundResource(R.drawable.chat_background_01);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Non-zero ids are decoded into a Bitmap so the background is a BitmapDrawable that can be
	 * recycled on detach. Any decode failure, OutOfMemoryError included, is logged and leaves the
	 * background unchanged. An id of 0 clears it through the superclass.
	 */
	@Override
	public void setBackgroundResource(int resid) {
		if (0 == resid) {
			super.setBackgroundResource(resid);
		} else {
			try {
				setBackgroundDrawable(new BitmapDrawable(getResources(), BitmapFactory
						.decodeResource(getResources(), resid)));
			} catch (Throwable e) {
				Logger.error(e);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The cast needs a BitmapDrawable or null background, which is what this class's own
		// setters install.
		final BitmapDrawable bitmapDrawable = (BitmapDrawable) getBackground();
		// The background is cleared and its callback detached before the bitmap is recycled, so
		// the view no longer draws the freed bitmap.
		setBackgroundResource(0);
		if (bitmapDrawable != null) {
			bitmapDrawable.setCallback(null);
			Bitmap bitmap = bitmapDrawable.getBitmap();
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}
}
