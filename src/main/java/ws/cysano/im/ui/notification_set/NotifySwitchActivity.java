/*
 * Lets the user pick one of three notification modes (the wurao, always and never options) for one
 * entry and saves that choice when the screen finishes. initData reads the entry's id, starting
 * selection, entry type and phone number from the Intent and marks the matching option. Taps move
 * the single visible check mark, and finish() turns the marked option into a code of 0, 1 or 2. It
 * stores that code either as a private-number item keyed by phone number or through setMsgOn,
 * depending on the entry type.
 */
package ws.cysano.im.ui.notification_set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.im.model.gesture.NotificationSettings;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class NotifySwitchActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * One check-mark image per option; at most one is visible, and it is the one held in
	 * selectedImageView.
	 */
	private ImageView wuraoImageView, alwaysImageView, neverImageView;
	/**
	 * finish() reads the current choice by comparing this reference with each of the three image
	 * fields.
	 */
	private ImageView selectedImageView;
	/**
	 * Read from the "ID" extra, with 0 when it is missing; it is passed to setMsgOn as a string.
	 */
	private long notifyId;
	private NotificationSettings settingsManager;
	/**
	 * Entry types 8 and 7 save into private-number items; 8, 3 and 7 also change the title text.
	 */
	private int enterType;
	/**
	 * Only read when enterType is 7 or 8.
	 */
	private String phoneNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notification_switch);
		findViews();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 保存设置
	 */
	@Override
	public void finish() {
		// Anything other than the wurao or always image becomes 2, including a null selection when
		// no Intent was present.
		int setType = 0;
		if (selectedImageView == wuraoImageView) { // 勿扰
			setType = 0;
		} else if (selectedImageView == alwaysImageView) { // 总是提醒
			setType = 1;
		} else { // 从不提醒
			setType = 2;
		}
		// The code is stored as text, so choosing the always option saves "1" under the key for
		// this entry type.
		if (enterType == 8) {
			settingsManager.savePrivateNumberItem(phoneNumber, "cm:private_phone", String.valueOf(setType));
		} else if (enterType == 7) {
			settingsManager.savePrivateNumberItem(phoneNumber, "cm:private_sms", String.valueOf(setType));
		} else {
			// setFriendNotify runs only on this branch, after the setting has been written.
			settingsManager.setMsgOn(String.valueOf(notifyId), enterType, setType);
			SecretaryNotifier.setFriendNotify(this);
		}
		// The save runs before super.finish(), so it happens whether the screen closes through the
		// back button or any other call to finish().
		super.finish();
	}

	private void findViews() {
		wuraoImageView = (ImageView) findViewById(R.id.notification_switch_wurao_imageview);
		alwaysImageView = (ImageView) findViewById(R.id.notification_switch_always_imageview);
		neverImageView = (ImageView) findViewById(R.id.notification_switch_never_imageview);
	}

	private void initData() {
		// Created outside the Intent check so that finish() always has a settings object to save
		// through.
		settingsManager = new NotificationSettings(this);
		Intent intent = getIntent();
		if (intent != null) {
			notifyId = intent.getLongExtra("ID", 0);
			// The "selection" extra defaults to 0 (wurao); 1 means always, and any other value
			// such as 2 or 5 falls to never.
			int type = intent.getIntExtra("selection", 0);
			enterType = intent.getIntExtra("enterType", 0);
			phoneNumber = intent.getStringExtra("phone_number");
			if (type == 0) {
				wuraoImageView.setVisibility(View.VISIBLE);
				selectedImageView = wuraoImageView;
			} else if (type == 1) {
				alwaysImageView.setVisibility(View.VISIBLE);
				selectedImageView = alwaysImageView;
			} else {
				neverImageView.setVisibility(View.VISIBLE);
				selectedImageView = neverImageView;
			}

			TextView titleTextView = (TextView) findViewById(R.id.notifications_switch_title_textview);
			// Other entry types keep the title text from the layout.
			if (enterType == 8 || enterType == 3) {
				titleTextView.setText(R.string.notification_turn_on_call);
			} else if (enterType == 7) {
				titleTextView.setText(R.string.private_turn_on_msg);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// This Intent is used only by the last case.
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.notifications_switch_back_btn:
				finish();
				break;
			case R.id.notification_switch_wurao_relativelayout:
				// The old mark is hidden before the reference moves, which keeps exactly one mark
				// visible.
				selectedImageView.setVisibility(View.GONE);
				selectedImageView = wuraoImageView;
				selectedImageView.setVisibility(View.VISIBLE);
				break;
			case R.id.notification_switch_always_relativelayout:
				selectedImageView.setVisibility(View.GONE);
				selectedImageView = alwaysImageView;
				selectedImageView.setVisibility(View.VISIBLE);
				break;
			case R.id.notification_switch_never_relativelayout:
				selectedImageView.setVisibility(View.GONE);
				selectedImageView = neverImageView;
				selectedImageView.setVisibility(View.VISIBLE);
				break;
			case R.id.notification_switch_setwurao_relativelayout:
				intent.putExtra("fromMore", false);
				intent.setClass(this, NotificationsActivity.class);
				startActivity(intent);
				break;
			default:
				break;
		}
	}
}
