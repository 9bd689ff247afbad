/*
 * A SeekBar that ignores every touch, because onTouchEvent returns false, so it moves only when
 * code sets it. The two-argument constructor applies the platform seekBarStyle.
 */
package ws.cysano.im.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class ChatTalkSeekBar extends SeekBar {


	public ChatTalkSeekBar(Context context) {
		super(context);
	}

	public ChatTalkSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.seekBarStyle);
	}

	public ChatTalkSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

}
