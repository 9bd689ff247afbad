/*
 * Shows a modal dialog built from server_push_dialog, with a message view, a confirm button and a
 * cancel button, sized from the display in resizeWindow. Taps on the message view and on the
 * confirm button go to the listener given through setClickListener. The cancel button and the back
 * key report cancellation to the owning ServerSecretaryActivity instead. Set the listener and the
 * message after construction and before the dialog is shown, because clicks that arrive while no
 * listener is set are ignored.
 */
package ws.cysano.im.ui.chat.secretary;

import android.app.Dialog;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import ws.cysano.privatecall.R;

public class SecretaryDialog extends Dialog implements android.view.View.OnClickListener{
	
	/**
	 * Receives onDialogCancelled from both the cancel button and the back key.
	 */
	private ServerSecretaryActivity activity;
	private int themeId;
	private View mView;
	private TextView tv_message;
	private TextView tv_button;
	private TextView tv_button_cancel;
	private android.view.View.OnClickListener clickListener;
	
	public SecretaryDialog(ServerSecretaryActivity context) {
		super(context, R.style.MyDialog);
		this.activity = context;
		themeId = R.style.MyDialog;
		LayoutInflater inflater = LayoutInflater.from(context);
		mView = inflater.inflate(R.layout.server_push_dialog, null);
		getWindow().setContentView(mView);
		bindViews();
		resizeWindow();
	}
	
	/**
	 * The shorter display side sets the width, so the dialog is the same width in either
	 * orientation. For example, a 1080x1920 display gives a width of 1080 * 0.8 = 864 pixels, and
	 * the height follows the content.
	 */
	private void resizeWindow() {
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		int size = 0;
		if (display.getWidth() > display.getHeight()) {
			size = display.getHeight();
		} else {
			size = display.getWidth();
		}
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.width = (int) (size * 0.8);
		lp.dimAmount = 0.5f;
		lp.gravity = Gravity.LEFT | Gravity.CENTER;
		getWindow().setAttributes(lp);
		// This call replaces the LEFT|CENTER gravity stored just above, so the window ends up
		// centered.
		getWindow().setGravity(Gravity.CENTER);
	}
	
	private void bindViews() {
		tv_message = (TextView) mView.findViewById(R.id.server_push_textview);
		tv_button = (TextView) mView.findViewById(R.id.server_push_btn);
		tv_button_cancel = (TextView) mView.findViewById(R.id.server_push_btn_cancel);
		tv_button.setOnClickListener(this);
		tv_message.setOnClickListener(this);
		tv_button_cancel.setOnClickListener(this);
	}
	
	public void setClickListener(android.view.View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	/**
	 * The movement method is installed after the text is set, so link spans in the message respond
	 * to taps. A false flag only clears the view's clickable state and never sets it to true.
	 */
	public void setRichMessage(boolean isClickable, SpannableStringBuilder message) {
		tv_message.setText(message);
		if (!isClickable) {
			tv_message.setClickable(false);
		}
		tv_message.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Plain-text variant with no movement method, so link spans here do not react to taps.
	 */
	public void setMessage(boolean isClickable, String message) {
		tv_message.setText(message);
		if (!isClickable) {
			tv_message.setClickable(false);
		}
	}
	
	/**
	 * The message view and the confirm button share one listener, which can tell them apart by the
	 * view's id. Taps on the cancel button never reach that listener.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.server_push_btn:
			if (clickListener != null) {
				clickListener.onClick(v);
			}
			break;
		case R.id.server_push_btn_cancel:
			if (activity != null) {
				activity.onDialogCancelled();
			}
			break;
		case R.id.server_push_textview:
			if (clickListener != null) {
				clickListener.onClick(v);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * The activity is told of the cancellation before the base class handles the back key.
	 */
	@Override
	public void onBackPressed() {
		if (activity != null) {
			activity.onDialogCancelled();
		}
		super.onBackPressed();
	}
}
