/*
 * Edits the notification text for one target, either the default text or a custom message, and
 * saves it when the screen closes. initData fills the editor and marks an option from intent
 * extras; onClick moves the mark between the two options; finish works out the choice flag and
 * stores the text and the flag. enterType picks where they go: 7, 8 and 9 go to per-phone-number
 * items, and any other value goes through setMsgAlert keyed by the "ID" extra. A TextWatcher keeps
 * the text within 80 units, counting 1 for a code point below 256 and 2 for any other.
 */
package ws.cysano.im.ui.notification_set;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.im.model.gesture.NotificationSettings;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class NotifyContentSetActivity extends BaseActivity implements
		OnClickListener {
	private ImageView defaultImageView;
	private ImageView customImageView;
	private EditText customEditText;
	/**
	 * Points at whichever mark is shown; finish compares it by identity with customImageView to
	 * tell which option is chosen.
	 */
	private ImageView selectedImageView;
	private long id;
	private String phoneNumber;
	private NotificationSettings settings;
	private int enterType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notification_content);
		findViews();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * All saving happens here, so every path that closes the screen through finish stores the
	 * current state.
	 */
	@Override
	public void finish() {
		int msgChoice = 0;

		String editContent = customEditText.getText().toString();
		// msgChoice becomes 1 only when custom is marked and the text is not empty; custom with
		// empty text falls back to 0. With default marked, any typed text is still saved alongside
		// choice 0.
		if (selectedImageView == customImageView) {
			if (editContent.length() != 0) {
				msgChoice = 1;
			} else {
				editContent = "";
			}
		}

		// Each private-number branch writes the text and a separate "0"/"1" choice item, each
		// under its own key.
		if (enterType == 8) {
			settings.savePrivateNumberItem(phoneNumber,
					"cm:private_phone_call", editContent);
			Logger.log("NotifyContentSetActivity", "enterType:" + enterType
					+ ", phoneNumber:" + phoneNumber + ", msgChoice:"
					+ msgChoice + ", result:" + editContent);

			if (msgChoice == 0) {
				settings.savePrivateNumberItem(phoneNumber,
						"cm:private_phone_call_choice", "0");// OFF
			} else {
				settings.savePrivateNumberItem(phoneNumber,
						"cm:private_phone_call_choice", "1");// ON
			}
		} else if (enterType == 9) {
			settings.savePrivateNumberItem(phoneNumber,
					"private_phone_missed_call", editContent);
			Logger.log("NotifyContentSetActivity", "enterType:" + enterType
					+ ", phoneNumber:" + phoneNumber + ", msgChoice:"
					+ msgChoice + ", result:" + editContent);

			if (msgChoice == 0) {
				settings.savePrivateNumberItem(phoneNumber,
						"cm:private_phone_missed_call_choice", "0");// OFF
			} else {
				settings.savePrivateNumberItem(phoneNumber,
						"cm:private_phone_missed_call_choice", "1");// ON
			}
		} else if (enterType == 7) {
			settings.savePrivateNumberItem(phoneNumber,
					"cm:private_sms_content", editContent);
			Logger.log("NotifyContentSetActivity", "enterType:" + enterType
					+ ", phoneNumber:" + phoneNumber + ", msgChoice:"
					+ msgChoice + ", result:" + editContent);

			if (msgChoice == 0) {
				settings.savePrivateNumberItem(phoneNumber,
						"cm:private_phone_sms_choice", "0");// OFF
			} else {
				settings.savePrivateNumberItem(phoneNumber,
						"cm:private_phone_sms_choice", "1");// ON
			}
		} else {
			// Here the text and the choice go in one call, with enterType passed through.
			settings.setMsgAlert(String.valueOf(id), editContent, msgChoice,
					enterType);
			Logger.log("NotifyContentSetActivity", "enterType:" + enterType
					+ ", id:" + id + ", msgChoice:" + msgChoice + ", result:"
					+ editContent);
		}
		// The notifier is refreshed after every save branch, before the activity actually closes.
		SecretaryNotifier.setFriendNotify(this);
		super.finish();
	}

	private void findViews() {
		defaultImageView = (ImageView) findViewById(R.id.notification_content_default_imageview);
		customImageView = (ImageView) findViewById(R.id.notification_content_custom_imageview);
		customEditText = (EditText) findViewById(R.id.notification_content_custom_edittext);
	}

	private void initData() {
		settings = new NotificationSettings(this);
		// limits the content length
		customEditText.addTextChangedListener(contentWatcher);

		Intent intent = getIntent();
		if (intent != null) {
			id = intent.getLongExtra("ID", 0);
			String content = intent.getStringExtra("content");
			int choice = intent.getIntExtra("choice", 0);
			phoneNumber = intent.getStringExtra("phone_number");
			enterType = intent.getIntExtra("enterType", 0);

			customEditText.setText(content);
			// Puts the cursor at the end of the preloaded text; skipped when content is null or
			// empty, since length() would fail on null.
			if (StringUtil.isEmpty(content) == false) {
				customEditText.setSelection(content.length());
			}
			// Only the chosen option's mark is made visible here, and the editor is shown only for
			// custom.
			if (choice == 0) {// 选择默认
				defaultImageView.setVisibility(View.VISIBLE);
				selectedImageView = defaultImageView;
			} else {// 自定义
				customImageView.setVisibility(View.VISIBLE);
				customEditText.setVisibility(View.VISIBLE);
				selectedImageView = customImageView;
			}

			// Notification Content
			TextView titleTextView = (TextView) findViewById(R.id.notifications_content_title_textview);
			// The title follows enterType: 3 or 8 for incoming call, 5 or 9 for missed call, and 7
			// for message. Any other value keeps the layout's own title.
			if ((enterType == 3)
					|| (enterType == 8)) {
				titleTextView.setText(R.string.notification_incomecall_content);
			} else if ((enterType == 5)
					|| (enterType == 9)) {
				titleTextView.setText(R.string.notification_misscall_content);
			} else if (enterType == 7) {
				titleTextView.setText(R.string.private_msg_content);
			}
		}
	}

	private TextWatcher contentWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Works on a copy of the text. Once the running total exceeds 80, the loop deletes the
		// character before the cursor from the copy. Example: 40 ASCII letters plus 21 CJK
		// characters give 40 + 42 = 82, so deletion starts at the 21st CJK character.
		public void afterTextChanged(Editable s) {
			int len = 0;
			boolean changed = false;

			StringBuilder sb = new StringBuilder(s.toString());
			// Any exception, such as a bad index from deleteCharAt, is printed; if something was
			// already deleted, the shortened copy is still applied below.
			try {
				for (int i = 0; i < sb.length(); i++) {
					if (sb.codePointAt(i) < 256) {
						len++;
					} else {
						len += 2;
					}
					if (len > 80) {
						sb.deleteCharAt(customEditText.getSelectionEnd() - 1);
						changed = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (changed) {
				// setText fires afterTextChanged again; that second pass rewrites the text only if
				// it is still over 80 units.
				customEditText.setText(sb.toString());
				customEditText.setSelection(sb.length());
			}
		}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.notifications_content_back_btn:
			finish();
			break;
		case R.id.notification_content_default_relativelayout:// 默认
			// The old mark is hidden before the field is reassigned, or it would stay visible next
			// to the new one.
			selectedImageView.setVisibility(View.GONE);
			selectedImageView = defaultImageView;
			selectedImageView.setVisibility(View.VISIBLE);
			customEditText.setVisibility(View.GONE);
			break;
		case R.id.notification_content_custom_relativelayout:// 自定义
			selectedImageView.setVisibility(View.GONE);
			selectedImageView = customImageView;
			// Switching to custom shows the editor again with its text kept; the default case only
			// hides it.
			customEditText.setVisibility(View.VISIBLE);
			selectedImageView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
}
