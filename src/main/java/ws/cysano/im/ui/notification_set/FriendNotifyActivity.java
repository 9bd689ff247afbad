/*
 * Shows one friend's notification settings: message and call notify choices, incoming ringtone,
 * message tone and the send-read-alert checkbox. The friend's id comes from the "KID" extra. Each
 * onResume reloads the Friend from FriendDao, which picks up edits made by the editor activities
 * this screen starts. If no Friend is found, the screen closes before any refresh. Rows start
 * editors with the friend's "ID" and an enterType (2 for messages, 3 for incoming calls, 5 for
 * missed calls). The checkbox is toggled and saved in place. Every editable action is gated on the
 * premium check.
 */
package ws.cysano.im.ui.notification_set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ws.cysano.im.database3.FriendDao;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.gesture.NotificationSettings;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;
import ws.cysano.privatecall.R;

public class FriendNotifyActivity extends BaseActivity implements
		OnClickListener {
	private NotificationSettings prefs;
	/**
	 * Set from the "KID" extra in initData and 0 if that extra is absent. It is the key used both
	 * for the DAO lookup and for saving the read-alert setting.
	 */
	private long kid;
	private RelativeLayout msgLayout;
	private RelativeLayout callLayout;
	private RelativeLayout missCallLayout;
	private CMCheckBox sendReadAlertCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notification_friend);
		findViews();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If the lookup finds nothing, the early return stops the refresh methods, which all
		// dereference friend.
		friend = FriendDao.getFriendByKId(kid, FriendNotifyActivity.this);
		if (friend == null) {
			finish();
			return;
		}
		refreshCallSettings();
		refreshMsgSettings();
		refreshReadAlertSetting();
	}

	private void refreshReadAlertSetting() {
		// Any nonzero value counts as checked.
		if(friend.sendReadAlert==0){
			sendReadAlertCheckBox.setChecked(false);	
		}else {
			sendReadAlertCheckBox.setChecked(true);
		}
	}

	private void findViews() {
		sendReadAlertCheckBox=(CMCheckBox)findViewById(R.id.notifications_friend_send_read_alert_checkbox);
		msgLayout = (RelativeLayout) findViewById(R.id.notifications_friend_msgcontent_relativelayout);
		callLayout = (RelativeLayout) findViewById(R.id.notifications_friend_callcontent_relativelayout);
		missCallLayout = (RelativeLayout) findViewById(R.id.notifications_friend_misscall_relativelayout);
		
		sendReadAlertCheckBox.setOnClickListener(this);
	}


	/**
	 * Null until the first onResume. The refresh methods and onClick all read it, so they depend
	 * on onResume having loaded it.
	 */
	private Friend friend;

	private void initData() {
		prefs = new NotificationSettings(this);
		Intent intent = getIntent();
		if (intent != null) {
			kid = intent.getLongExtra("KID", 0);
		}
	}

	/**
	 * Maps a stored ringtone name, ignoring case, to a fixed position in
	 * notification_rington_items. For example, "off" maps to position 0, "Chords" to 3 and "les
	 * premiers" to 11. An unrecognised name leaves the text view unchanged. The name must not be
	 * null, so refreshCallSettings substitutes "default" before calling.
	 */
	private void setRingtoneByName(TextView tv, String ringtoneName) {
		String[] ringStandard = getResources().getStringArray(
				R.array.notification_rington_items);
		if (ringtoneName.equalsIgnoreCase("off")) {
			tv.setText(ringStandard[0]);
		} else if (ringtoneName.equalsIgnoreCase("default")) {
			tv.setText(ringStandard[1]);
		} else if (ringtoneName.equalsIgnoreCase("ring")) {
			tv.setText(ringStandard[2]);
		} else if (ringtoneName.equalsIgnoreCase("chords")) {
			tv.setText(ringStandard[3]);
		} else if (ringtoneName.equalsIgnoreCase("brisk")) {
			tv.setText(ringStandard[4]);
		} else if (ringtoneName.equalsIgnoreCase("rhythm")) {
			tv.setText(ringStandard[5]);
		} else if (ringtoneName.equalsIgnoreCase("taiko")) {
			tv.setText(ringStandard[6]);
		} else if (ringtoneName.equalsIgnoreCase("relax")) {
			tv.setText(ringStandard[7]);
		} else if (ringtoneName.equalsIgnoreCase("beach")) {
			tv.setText(ringStandard[8]);
		} else if (ringtoneName.equalsIgnoreCase("humor")) {
			tv.setText(ringStandard[9]);
		} else if (ringtoneName.equalsIgnoreCase("lady dy")) {
			tv.setText(ringStandard[10]);
		} else if (ringtoneName.equalsIgnoreCase("les premiers")) {
			tv.setText(ringStandard[11]);
		}
	}

	private void setObserveText(TextView msgTextView, int choice) {
		if (choice == 0) {
			msgTextView.setText(getString(R.string.notification_set_observe_wurao));
		} else if (choice == 1) {
			msgTextView.setText(getString(R.string.notification_set_throughout));
		} else {
			msgTextView.setText(getString(R.string.notification_set_never));
		}
	}

	private void refreshCallSettings() {
		TextView msgTextView = (TextView) findViewById(R.id.notifications_friend_call_set_textview);
		setObserveText(msgTextView, friend.incomeCallOn);

		TextView incomeRingTextView = (TextView) findViewById(R.id.notifications_friend_incomering_set_textview);
		// Only the in-memory Friend gets "default" here, which makes the label show the default
		// entry.
		if (friend.incomeRing == null) {
			friend.incomeRing = "default";
		}
		setRingtoneByName(incomeRingTextView, friend.incomeRing);
	}

	private void refreshMsgSettings() {
		TextView msgTextView = (TextView) findViewById(R.id.notifications_friend_msg_set_textview);
		setObserveText(msgTextView, friend.msgOn);

		TextView tv = (TextView) findViewById(R.id.notifications_friend_msgsound_set_textview);
		// msgRingOn is a position in msg_rington_array. It is the same value
		// MsgNotificationsRingtonActivity saves for enterType 2.
		setRingtoneName(tv, friend.msgRingOn);
	}

	private void setRingtoneName(TextView tv, int circleToneId) {
		String[] ringStandard = getResources()
				.getStringArray(R.array.msg_rington_array);
		tv.setText(ringStandard[circleToneId]);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.putExtra("ID", friend.kID);
		switch (v.getId()) {
		case R.id.notifications_friend_message_relativelayout: {
			if (!PremiumFeatures.isPremiumPurchased()) {
				GuideManager.startPremiumGuide("B1", this);
				break;
			}
			intent.putExtra("selection", friend.msgOn);
			// MsgNotificationsRingtonActivity treats enterType 2 as a friend's message tone. The
			// same value is sent to the other message editors here.
			intent.putExtra("enterType", 2);
			intent.setClass(FriendNotifyActivity.this,
					NotifySwitchActivity.class);
			startActivity(intent);

			break;
		}
		
		case R.id.notifications_friend_msgcontent_relativelayout: {
			if (!PremiumFeatures.isPremiumPurchased()) {
				GuideManager.startPremiumGuide("B1", this);
				break;
			}
			intent.putExtra("content", friend.msgAlert);
			intent.putExtra("choice", friend.msgChoice);
			intent.putExtra("enterType", 2);
			intent.setClass(FriendNotifyActivity.this,
					NotifyContentSetActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.notifications_friend_callcontent_relativelayout: {
			if (!PremiumFeatures.isPremiumPurchased()) {
				GuideManager.startPremiumGuide("B1", this);
				break;
			}
			intent.putExtra("content", friend.incomeCall);
			intent.putExtra("choice", friend.incomeChoice);
			// enterType 3 marks the incoming-call editors, and enterType 5 below marks missed
			// calls.
			intent.putExtra("enterType", 3);
			intent.setClass(FriendNotifyActivity.this,
					NotifyContentSetActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.notifications_friend_back_btn: {
			finish();
			break;
		}
		case R.id.notifications_friend_call_relativelayout: {
			if (!PremiumFeatures.isPremiumPurchased()) {
				GuideManager.startPremiumGuide("B1", this);
				break;
			}
			intent.putExtra("selection", friend.incomeCallOn);
			intent.putExtra("enterType", 3);
			intent.setClass(FriendNotifyActivity.this,
					NotifySwitchActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.notifications_friend_incomering_relativelayout: {
			if (!PremiumFeatures.isPremiumPurchased()) {
				GuideManager.startPremiumGuide("B1", this);
				break;
			}
			intent.setClass(this, NotificationsRingtonActivity.class);
			intent.putExtra("Kid", friend.kID);
			intent.putExtra("enterType", 3);
			startActivity(intent);
			break;
		}
		case R.id.notifications_friend_misscall_relativelayout: {
			if (!PremiumFeatures.isPremiumPurchased()) {
				GuideManager.startPremiumGuide("B1", this);
				break;
			}
			intent.putExtra("content", friend.missedCall);
			intent.putExtra("choice", friend.missedChoice);
			intent.putExtra("enterType", 5);
			intent.setClass(FriendNotifyActivity.this,
					NotifyContentSetActivity.class);
			startActivity(intent);
			break;
		}
		
		case R.id.notifications_friend_msgsound_relativelayout: {
			if (!PremiumFeatures.isPremiumPurchased()) {
				GuideManager.startPremiumGuide("B1", this);
				break;
			}
			intent.setClass(FriendNotifyActivity.this,
					MsgNotificationsRingtonActivity.class);
			// MsgNotificationsRingtonActivity reads the friend id from the "Kid" key, not from
			// "ID".
			intent.putExtra("Kid", friend.kID);
			intent.putExtra("enterType", 2);
			startActivity(intent);
			break;
		}
		case R.id.notifications_friend_send_read_alert_checkbox:
			if (!PremiumFeatures.isPremiumPurchased()) {
				GuideManager.startPremiumGuide("B1", this);
				break;
			}
			// The click is routed here, so the checkbox is toggled explicitly. Its new state is
			// then saved as 1 or 0. If the premium check fails, the break skips this, so the box
			// stays unchanged. The next onResume sets the box again from the reloaded Friend.
			sendReadAlertCheckBox.toggle();
			prefs.setSendReadAlert(String.valueOf(kid), 2,sendReadAlertCheckBox.isChecked()?1:0);
			break;
		default:
			break;
		}
	}
}
