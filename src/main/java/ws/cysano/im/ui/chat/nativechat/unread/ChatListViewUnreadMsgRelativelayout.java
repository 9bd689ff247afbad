/*
 * Chat list container that redraws its background whenever its height changes, for example when
 * the on-screen keyboard shrinks it. The first non-zero size stores crop offsets and reference
 * sizes in ChatBackgroundBitmaps' static fields. A later height that differs from the reference
 * gets a bitmap fitted to that height, while the reference height gets the configured
 * backgroundPath. Resource backgrounds are always decoded into BitmapDrawables, so that detaching
 * from the window can recycle the bitmap.
 */
package ws.cysano.im.ui.chat.nativechat.unread;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import ws.cysano.im.ui.chat.date.ChatBackgroundBitmaps;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class ChatListViewUnreadMsgRelativelayout extends RelativeLayout {
    private Context context;

    private ChatListViewActivityUnreadMsg chatListViewActivity;

    public void setChatListViewActivity(ChatListViewActivityUnreadMsg chatListViewActivity) {
        this.chatListViewActivity = chatListViewActivity;
    }

    private RelativeLayout topBarLayout;

    public void setTopBarRelativeLayout(RelativeLayout topBarLayout) {
        this.topBarLayout = topBarLayout;
    }

    public ChatListViewUnreadMsgRelativelayout(Context context) {
        super(context);
        this.context = context;
    }

    public ChatListViewUnreadMsgRelativelayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ChatListViewUnreadMsgRelativelayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    private void updateBackgroundOffsets() {

        // Portrait example: screenLongSide 1920 and a view height of 1700 give cropOffsetX 220.
        // With screenShortSide 1080, referenceWidth becomes 1080 - 220 = 860 and referenceHeight
        // 1920 - 220 = 1700, so the reference equals the height measured on this first pass.
        if (ChatBackgroundBitmaps.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // landscape
            ChatBackgroundBitmaps.cropOffsetX = ChatListViewActivityUnreadMsg.screenShortSide - this.getHeight();
        } else {
            ChatBackgroundBitmaps.cropOffsetX = ChatListViewActivityUnreadMsg.screenLongSide - this.getHeight();
        }
        ChatBackgroundBitmaps.referenceWidth = ChatListViewActivityUnreadMsg.screenShortSide - ChatBackgroundBitmaps.cropOffsetX;
        ChatBackgroundBitmaps.referenceHeight = ChatListViewActivityUnreadMsg.screenLongSide - ChatBackgroundBitmaps.cropOffsetX;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.i("MyRelativeLayout", w + " " + h + " " + oldw + " " + oldh);
        // A zero height would compute offsets from an empty view, so the method returns without
        // changing anything.
        if (h == 0) {
            return;
        }
        // The offsets are static and shared by all instances, so they are computed once. If the
        // computed offset is itself 0, it is computed again on the next size change.
        if (ChatBackgroundBitmaps.cropOffsetX == 0) {
            updateBackgroundOffsets();
        }
        if (ChatBackgroundBitmaps.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            /* Landscape */
            if ((h != ChatBackgroundBitmaps.referenceWidth) && (h > 0)) {
                if (chatListViewActivity != null) {
                }
                Bitmap bitmap = ChatBackgroundBitmaps.getLandscapeBackground(context, h, this);
                if (bitmap != null) {
                    setBackgroundDrawable(new BitmapDrawable(bitmap));
                } else {
                    setBackgroundResource(R.drawable.chat_background_01_land);
                }
            } else {
                if (chatListViewActivity != null) {
                }
                // A null or empty backgroundPath leaves the current background as it is.
                if ((ChatBackgroundBitmaps.backgroundPath != null) && !"".equals(ChatBackgroundBitmaps.backgroundPath)) {
                    if (ChatBackgroundBitmaps.backgroundPath.equalsIgnoreCase("R.drawable.chat_background_01")) {
                        setBackgroundResource(R.drawable.chat_background_01_land);
                    } else if (ChatBackgroundBitmaps.backgroundPath.equalsIgnoreCase("R.drawable.chat_background_07")) {
                        setBackgroundResource(R.drawable.chat_background_07_land);
                    } else {
                        // i + 1 runs from 2 to 6, so chat_background_02 through _06 match here.
                        // For example, "R.drawable.chat_background_03" loads
                        // "R.drawable.chat_background_03_land" through BitmapUtils, with _01_land
                        // as fallback, and then the method returns.
                        for (int i = 1; i < 6; i++) {
                            if (ChatBackgroundBitmaps.backgroundPath.equalsIgnoreCase("R.drawable.chat_background_0" + (i + 1))) {
                                BitmapUtils.setViewBackground(
                                        this,
                                        ChatBackgroundBitmaps.backgroundPath + "_land",
                                        R.drawable.chat_background_01_land);
                                return;
                            }
                        }
                        // Any other value is treated as a file path and decoded with a landscape
                        // crop.
                        Bitmap bitmap = ChatBackgroundBitmaps.decodeCroppedLandscape(this, ChatBackgroundBitmaps.backgroundPath);
                        if (bitmap != null) {
                            setBackgroundDrawable(new BitmapDrawable(bitmap));
                        } else {
                            setBackgroundResource(R.drawable.chat_background_01_land);
                        }
                    }
                }
            }
        } else {
            /* Portrait */

            if ((h != ChatBackgroundBitmaps.referenceHeight) && (h > 0)) {
                if (chatListViewActivity != null) {
                }

                Bitmap bitmap = ChatBackgroundBitmaps.getPortraitBackground(context, h, this);
                if (bitmap != null) {
                    setBackgroundDrawable(new BitmapDrawable(bitmap));
                } else {
                    setBackgroundResource(R.drawable.chat_background_01);
                }
            } else {
                if (chatListViewActivity != null) {
                }
                if ((ChatBackgroundBitmaps.backgroundPath != null) && !"".equals(ChatBackgroundBitmaps.backgroundPath)) {
                    if (ChatBackgroundBitmaps.backgroundPath.equalsIgnoreCase("R.drawable.chat_background_01")) {
                        setBackgroundResource(R.drawable.chat_background_01);
                    } else if (ChatBackgroundBitmaps.backgroundPath.equalsIgnoreCase("R.drawable.chat_background_07")) {
                        setBackgroundResource(R.drawable.chat_background_07);
                    } else {
                        for (int i = 1; i < 6; i++) {
                            if (ChatBackgroundBitmaps.backgroundPath.equalsIgnoreCase("R.drawable.chat_background_0" + (i + 1))) {
                                // Portrait passes the name unchanged, with no _land suffix; any
                                // other value is decoded as a scaled file below.
                                BitmapUtils.setViewBackground(this, ChatBackgroundBitmaps.backgroundPath,
                                        R.drawable.chat_background_01);
                                return;
                            }
                        }

                        Bitmap bitmap = ChatBackgroundBitmaps.decodeScaledBitmap(this, ChatBackgroundBitmaps.backgroundPath);
                        if (bitmap != null) {
                            setBackgroundDrawable(new BitmapDrawable(bitmap));
                        } else {
                            setBackgroundResource(R.drawable.chat_background_01);
                        }

                    }
                }

            }
        }
    }// end of onSizeChanged

    @Override
    public void setBackgroundResource(int resid) {
        // Id 0 clears the background through the framework method.
        if (resid == 0) {
            super.setBackgroundResource(resid);
        } else {
            try {
                // Decoding into a BitmapDrawable keeps the background castable in
                // onDetachedFromWindow. Any Throwable, including OutOfMemoryError, is logged and
                // the previous background stays.
                setBackgroundDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), resid)));
            } catch (Throwable e) {
                Logger.error(e);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The cast expects the background to be a BitmapDrawable or null; a background of another
        // Drawable type throws here.
        BitmapDrawable d = (BitmapDrawable) this.getBackground();
        // The background is dropped before its bitmap is recycled, so the view never draws a
        // recycled bitmap. Clearing the callback stops the drawable from referring back to this
        // view.
        setBackgroundResource(0);
        if (d != null) {

            d.setCallback(null);
            Bitmap b = d.getBitmap();
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
    }

}
