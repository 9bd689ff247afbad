/*
 * A dialog with a fixed layout holding a title, a message and three buttons. The constructor
 * inflates the layout, binds the views and sizes the window. A single internal listener routes
 * each button click by view id to the listener the caller supplied, then dismisses the dialog. It
 * also forwards a synthetic touch to the owning activity on every touch event.
 */
package ws.cysano.im.ui.others;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ws.cysano.im.model.FileLogger;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class ThreeButtonDialog extends Dialog {
	private View contentView;
	private TextView titleText;
	private TextView messageText;
	private Button firstButton;
	private Button secondButton;
	private Button thirdButton;
	private RelativeLayout titleLayout;
	private RelativeLayout messageLayout;
	private LinearLayout pnLayout;
	private Context context;
	private View.OnClickListener firstListener;
	private View.OnClickListener secondListener;
	private View.OnClickListener thirdListener;

	/**
	 * Runs the caller's listener if one was set, then always dismisses, so a button with a null
	 * listener still closes the dialog.
	 */
	private android.view.View.OnClickListener buttonListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnOne:
				if (firstListener != null) {
					firstListener.onClick(v);
				}
				dismiss();
				break;
			case R.id.btnTwo:
				if (secondListener != null) {
					secondListener.onClick(v);
				}
				dismiss();
				break;
			case R.id.btnThree:
				if (thirdListener != null) {
					thirdListener.onClick(v);
				}
				dismiss();
			default:
				break;
			}
		}
	};

	public ThreeButtonDialog(Context context) {
		super(context, R.style.MyDialog);
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		contentView = inflater
				.inflate(R.layout.remindcomment_dialog, null);
		// This must come before bindViews, which finds titleLayout through the dialog's own
		// findViewById and so needs the content already in the window.
		this.getWindow().setContentView(contentView);
		bindViews();
		configureWindow();
	}

	/**
	 * Width is 80% of the display width, so a 1080-pixel-wide display gives 864. Height wraps the
	 * content, and the background behind the dialog is dimmed to half.
	 */
	private void configureWindow() {
		WindowManager windowManager = getWindow().getWindowManager();
		Display dispaly = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.width = (int) (dispaly.getWidth() * 0.8);
		layoutParams.dimAmount = (float) 0.5;
		layoutParams.gravity = 19;
		this.getWindow().setAttributes(layoutParams);
		// Window.setGravity rewrites the gravity stored in the window attributes, so this replaces
		// the gravity value set in layoutParams just above.
		this.getWindow().setGravity(Gravity.CENTER);
	}

	private void bindViews() {
		messageLayout = (RelativeLayout) contentView
				.findViewById(R.id.kexin_dialog_message_relativelayout);
		pnLayout = (LinearLayout) contentView
				.findViewById(R.id.kexin_dialog_pn_linearlayout);
		titleLayout = (RelativeLayout) this
				.findViewById(R.id.kexin_dialog_title_relativelayout);
		titleText = (TextView) contentView.findViewById(R.id.kexin_dialog_title);
		messageText = (TextView) contentView
				.findViewById(R.id.kexin_dialog_message_text);

		firstButton = (Button) contentView.findViewById(R.id.btnOne);
		firstButton.setOnClickListener(buttonListener);
		secondButton = (Button) contentView.findViewById(R.id.btnTwo);
		secondButton.setOnClickListener(buttonListener);
		thirdButton = (Button) contentView.findViewById(R.id.btnThree);
		thirdButton.setOnClickListener(buttonListener);
	}

	/**
	 * A null or empty string keeps the layout's default label, but the listener is replaced either
	 * way; null is accepted and means the button only dismisses. The same rules apply to the
	 * second and third buttons.
	 */
	public void setFirstButton(int textId, View.OnClickListener listener) {
		String buttonText = context.getString(textId);
		if (buttonText != null && !"".equals(buttonText))
			firstButton.setText(buttonText);
		this.firstListener = listener;
	}

	public void setSecondButton(int textId, View.OnClickListener listener) {
		String buttonText = context.getString(textId);
		if (buttonText != null && !"".equals(buttonText))
			secondButton.setText(buttonText);
		this.secondListener = listener;
	}

	public void setThirdButton(int textId, View.OnClickListener listener) {
		String buttonText = context.getString(textId);
		if (buttonText != null && !"".equals(buttonText))
			thirdButton.setText(buttonText);
		this.thirdListener = listener;
	}

	/**
	 * The title and message sections are made visible only when set, so a dialog that never sets
	 * them keeps the layout's own visibility for them.
	 */
	public void setTitleText(String title) {
		titleLayout.setVisibility(View.VISIBLE);
		titleText.setText(title);
	}

	@Override
	public void setTitle(int titleId) {
		titleLayout.setVisibility(View.VISIBLE);
		titleText.setText(context.getText(titleId));
	}

	public void setMessage(String message) {
		// message must not be null, since equals is called on it. The timeout text is logged as an
		// error and the file log is flushed before it is displayed.
		if (message.equals(context.getString(R.string.timeout_content))) {
			Logger.logError("MyDialog timeout", "WHAT_Response_Timeout");
			FileLogger.flush();
		}
		messageLayout.setVisibility(View.VISIBLE);
		messageText.setText(message);
	}

	public void setMessageResource(int messageId) {
		// Same timeout logging as setMessage, matched by resource id instead of text.
		if (messageId == R.string.timeout_content) {
			Logger.logError("MyDialog timeout", "WHAT_Response_Timeout");
			FileLogger.flush();
		}
		messageLayout.setVisibility(View.VISIBLE);
		messageText.setText(context.getText(messageId));
	}

	/**
	 * Forwards a copy of each touch to the owning activity as a down event at the origin.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// context must be an Activity; the cast throws otherwise.
		Activity activity = (Activity) context;
		if(activity!=null) {
			// The event is copied so that changing the action and location affects only the
			// forwarded event, not the one passed to super.
			MotionEvent newEvent=MotionEvent.obtain(event);
			newEvent.setAction(MotionEvent.ACTION_DOWN);
			newEvent.setEdgeFlags(0);
			newEvent.setLocation((float)0,(float)0);
			activity.dispatchTouchEvent(newEvent);
		}
		return super.dispatchTouchEvent(event);
	}
}
