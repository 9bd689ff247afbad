/*
 * Screen that waits on a progress bar for gift-trial broadcasts. An error closes it, with or
 * without a toast, and the call-plan success shows the chosen number with highlighted styling and
 * enables both buttons. A close-button broadcast reveals the close image. The back key is
 * swallowed, so the screen is left only through these paths. Both buttons go to MainActivity only
 * when GiftPhoneNumberManager's state is 0; otherwise they show configText.
 */
package ws.cysano.im.ui.privatenumber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.guide.GuideKeys;
import ws.cysano.im.model.virtual_number.gift.GiftPhoneNumberManager;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class GiftPhoneNumberAlertActivity extends BaseActivity implements
		View.OnClickListener {
	ImageView delImage, successImage;
	ProgressBar prepareProgress;
	TextView tipText, configText;
	LinearLayout buttonLayout;
	Button leftButton, rightButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.phone_number_gift_alert_activity);

		bindViews();
		// Registered after bindViews because the receiver's handlers touch the bound views.
		registerResultReceiver();

	}

	private void bindViews() {
		delImage = (ImageView) findViewById(R.id.phone_number_gift_del_img);
		prepareProgress = (ProgressBar) findViewById(R.id.phone_number_gift_prepare_pb);
		successImage = (ImageView) findViewById(R.id.phone_number_gift_success_img);

		tipText = (TextView) findViewById(R.id.phone_number_gift_tip_textview);
		configText = (TextView) findViewById(R.id.phone_number_gift_configue_textview);

		buttonLayout = (LinearLayout) findViewById(R.id.phone_number_gift_btn_linearlayout);
		leftButton = (Button) findViewById(R.id.phone_number_gift_left_btn);
		rightButton = (Button) findViewById(R.id.phone_number_gift_right_btn);
	}

	private void registerResultReceiver() {
		IntentFilter filter = new IntentFilter(
				"ws.cysano.im.model.constant.GIFT_TRIAL_ERROR");
		filter.addAction("ws.cysano.im.model.constant.GIFT_TRIAL_ERROR_NO_TIP");
		filter.addAction("ws.cysano.im.model.constant.GIFT_TRIAL_TRIAL_CALLPLAN_SUCCESS");
		filter.addAction("ws.cysano.im.model.constant.GIFT_TRIAL_SHOW_CLOSE_BTN");
		registerReceiver(resultReceiver, filter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.phone_number_gift_del_img:
			AnalyticsReporter.sendEvent(GiftPhoneNumberAlertActivity.this, "Private Number Trial Gift",
					"TrialNumberSuccessView_close", null, 0l);
			finish();
			break;
		case R.id.phone_number_gift_left_btn:
			// Any nonzero state keeps the user here and only reveals configText; state 0 logs the
			// event and opens main at the friend picker.
			if (GiftPhoneNumberManager.getInstance().state != 0) {
				configText.setVisibility(View.VISIBLE);
			} else {
				AnalyticsReporter.sendEvent(GiftPhoneNumberAlertActivity.this, "Private Number Trial Gift",
						"TrialNumberSuccessView_sendText", null, 0l);
				goToMain();
			}
			break;
		case R.id.phone_number_gift_right_btn:
			if (GiftPhoneNumberManager.getInstance().state != 0) {
				configText.setVisibility(View.VISIBLE);
			} else {
				AnalyticsReporter.sendEvent(GiftPhoneNumberAlertActivity.this, "Private Number Trial Gift",
						"TrialNumberSuccessView_makeACall", null, 0l);
				goToMainWithNumber();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returning true consumes the back key, so it never closes this screen; every other key gets
	 * the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate, so the receiver stays live for the activity's
		// whole life, including while it is stopped.
		unregisterReceiver(resultReceiver);
	}

	private void showSuccess() {
		prepareProgress.setVisibility(View.GONE);
		successImage.setVisibility(View.VISIBLE);
		// Expects selectedCode to be set when the success broadcast arrives; the raw number is
		// formatted for display before styling.
		String numberStr = GiftPhoneNumberManager.getInstance().selectedCode.phoneNumber;
		numberStr = PhoneNumberUtils.formatDisplay(numberStr);
		SpannableStringBuilder builder = new SpannableStringBuilder();
		// The message lines come first and the styled number is appended after them, so the spans
		// cover only the number.
		builder.append(getString(R.string.Key_6518_congratulation) + "\n"
				+ getString(R.string.Key_7012));
		builder.append(highlightPhoneNumber(numberStr));
		tipText.setText(builder);

		buttonLayout.setBackgroundResource(R.drawable.phone_number_pop_window_btn);
		// The buttons get their click listener only here, so they do not respond before the
		// success broadcast.
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
	}

	private SpannableString highlightPhoneNumber(String numberStr) {
		SpannableString spannableString = new SpannableString(numberStr);
		// Both spans run over the whole string, from 0 to its length; INCLUSIVE_INCLUSIVE also
		// extends them over text later inserted at either end.
		spannableString.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.phone_number_color)), 0, numberStr.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		spannableString.setSpan(
				new AbsoluteSizeSpan(getResources().getDimensionPixelSize(
						R.dimen.text_size_15)), 0, numberStr.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		return spannableString;
	}

	private void goToMainWithNumber() {
		Intent intent = new Intent(GiftPhoneNumberAlertActivity.this,
				MainActivity.class);
		// The keypad jump value travels with the raw, unformatted number as a second extra.
		intent.putExtra(GuideKeys.buyNumberJump,
				GuideKeys.buyNumberJumpToKeypad);
		intent.putExtra(GuideKeys.buyNumberJumpKeypadPhoneNumber,
				GiftPhoneNumberManager.getInstance().selectedCode.phoneNumber);
		// CLEAR_TOP removes any activities above an existing MainActivity instance in the task, so
		// the user lands directly on it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void goToMain() {
		Intent intent = new Intent(GiftPhoneNumberAlertActivity.this,
				MainActivity.class);
		intent.putExtra(GuideKeys.buyNumberJump,
				GuideKeys.buyNumberJumpToChatChooseFriend);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	BroadcastReceiver resultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// GIFT_TRIAL_ERROR shows a two-line toast and closes; the NO_TIP variant closes
			// silently.
			if ("ws.cysano.im.model.constant.GIFT_TRIAL_ERROR".equals(action)) {
				Toast.makeText(
						GiftPhoneNumberAlertActivity.this,
						getString(R.string.Key_7014) + "\n"
								+ getString(R.string.Key_7015), Toast.LENGTH_SHORT)
						.show();
				finish();
			} else if ("ws.cysano.im.model.constant.GIFT_TRIAL_ERROR_NO_TIP".equals(action)) {
				finish();
			} else if ("ws.cysano.im.model.constant.GIFT_TRIAL_TRIAL_CALLPLAN_SUCCESS"
					.equals(action)) {
				showSuccess();
			} else if ("ws.cysano.im.model.constant.GIFT_TRIAL_SHOW_CLOSE_BTN".equals(action)) {
				delImage.setVisibility(View.VISIBLE);
				// INVISIBLE rather than GONE keeps configText's layout space, so the dialog does
				// not shift.
				configText.setVisibility(View.INVISIBLE);
			}
		}
	};

}
