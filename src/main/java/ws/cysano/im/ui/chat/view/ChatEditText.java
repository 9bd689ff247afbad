/*
 * An EditText for chat input with three extra behaviours. After every edit, it pushes a synthetic
 * key event into the hosting Activity. Paste is handled by converting clipboard text with
 * EmojiSpanHelper before inserting it. A tap on the right compound drawable is reported through
 * DrawableClickListener instead of reaching the text field. The drawable is remembered in
 * setCompoundDrawables, and onTouchEvent tests each ACTION_DOWN against its bounds.
 */
package ws.cysano.im.ui.chat.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import ws.cysano.im.ui.chat.date.EmojiSpanHelper;

public class ChatEditText extends EditText {
	private Context context;



	private int downX;
	private int downY;
	/**
	 * Tolerance in pixels used by the right-drawable hit test.
	 */
	private int upperLimitValue = 13;

	private Drawable rightDrawable;
	private DrawableClickListener drawableClickListener;

	/**
	 * Only afterTextChanged acts. It runs for every edit, including programmatic ones, and only
	 * when the context is an Activity.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				if (activity != null) {
					// KeyEvent(0, 0) is an ACTION_DOWN with KEYCODE_UNKNOWN, sent so the
					// Activity's key handling runs after each edit.
					KeyEvent keyEvent = new KeyEvent(0, 0);
					activity.dispatchKeyEvent(keyEvent);
				}
			}
		}
	};

	public ChatEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		addTextChangedListener(textWatcher);
	}

	public ChatEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		addTextChangedListener(textWatcher);
	}

	public ChatEditText(Context context) {
		super(context);
		this.context = context;
		addTextChangedListener(textWatcher);
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		boolean ret;

		switch (id) {
		case android.R.id.paste: {
			int min = 0;
			int max = 0;

			// Paste replaces the selection when focused, and the whole text otherwise. For
			// example, an unfocused field with 10 characters gets range 0..10.
			if (this.isFocused()) {
				final int selStart = this.getSelectionStart();
				final int selEnd = this.getSelectionEnd();

				min = Math.min(selStart, selEnd);
				max = Math.max(selStart, selEnd);
			} else {
				final int selStart = 0;
				final int selEnd = this.length();

				min = Math.min(selStart, selEnd);
				max = Math.max(selStart, selEnd);
			}

			// getSelectionStart and getSelectionEnd return -1 when there is no selection, so both
			// ends are clamped to keep replace in range.
			if (min < 0) {
				min = 0;
			}

			if (max < 0) {
				max = 0;
			}

			final ClipboardManager clipboard = (ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			final CharSequence paste = clipboard.getText();

			Editable text = this.getText();
			if (paste != null) {
				// The cursor is moved to the range end before the replace. If the clipboard holds
				// no text, nothing changes, yet the menu item still counts as handled.
				SpannableString ss = EmojiSpanHelper.buildEmojiSpans(context, paste.toString());

				Selection.setSelection((Spannable) text, max);
				text.replace(min, max, ss);
			}
			ret = true;
			break;
		}
		default:
			ret = super.onTextContextMenuItem(id);
			break;
		}

		return ret;
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		// Only a non-null right drawable is remembered. Passing null later keeps the earlier one,
		// and hit tests still use it.
		if (right != null) {
			rightDrawable = right;
		}

		super.setCompoundDrawables(left, top, right, bottom);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = (int) event.getX();
			downY = (int) event.getY();

			if (rightDrawable != null) {

				Rect rect;
				int rightDrawableRightMargin;
				int rightDrawableTopMargin;

				// Maps the touch into the drawable's coordinates, measured from the right edge,
				// minus the tolerance. With width 400 and x 380, the margin is 400-(380+13)=7.
				// With x 395, it is -8, which is not above 0, so 13 is added back, giving 5.
				rightDrawableRightMargin = this.getWidth() - (downX + upperLimitValue);
				rightDrawableTopMargin = downY - upperLimitValue;

				rect = rightDrawable.getBounds();

				// touch point mapped into the right drawable's bounds, with a tolerance near the edges
				boolean isInner = rect.contains(
						rightDrawableRightMargin <= 0 ? rightDrawableRightMargin + upperLimitValue : rightDrawableRightMargin,
						rightDrawableTopMargin <= 0 ? downY : rightDrawableTopMargin);

				// On a hit, the event is turned into a cancel and false is returned, so the
				// EditText does not move the cursor and gets no further events for this gesture.
				if (isInner && drawableClickListener != null) {
					drawableClickListener.onClick(DrawableClickListener.DrawablePosition.RIGHT);

					event.setAction(MotionEvent.ACTION_CANCEL);
					return false;
				} else {
					return super.onTouchEvent(event);
				}
			}
			break;
		default:
			break;
		}

		return super.onTouchEvent(event);
	}

	@Override
	protected void finalize() throws Throwable {
		rightDrawable = null;
		super.finalize();
	}

	/**
	 * Until a listener is set, drawable hits fall through to normal text handling.
	 */
	public void setDrawableClickListener(DrawableClickListener listener) {
		drawableClickListener = listener;
	}
}
