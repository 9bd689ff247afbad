/*
 * Shows one circle's message notification settings and opens the screens that edit them. The
 * circle id comes from the launching intent's "CID" extra in onCreate. Each onResume then reloads
 * the Circle from CircleDao, so values saved by an editor screen show up on return. A tapped row
 * first passes a premium check, then starts an editor with the circle's "ID" and enterType 4. If
 * premium is not purchased, the premium guide starts instead.
 */
package ws.cysano.im.ui.notification_set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ws.cysano.im.database3.CircleDao;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.gesture.NotificationSettings;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class CircleNotifyActivity extends BaseActivity implements OnClickListener {
	private long circleId;
	private NotificationSettings prefs;
	private Circle circle;
	private RelativeLayout contentLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notification_circle);
		findViews();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here rather than in onCreate picks up changes the editor activities saved
		// while this screen was paused.
		circle = CircleDao.getCircle(circleId, CircleNotifyActivity.this);
		refreshSettings();
	}

	private void findViews() {
		contentLayout = (RelativeLayout) findViewById(R.id.notifications_circle_msgcontent_relativelayout);
	}

	private void initData() {
		prefs = new NotificationSettings(CircleNotifyActivity.this);
		Intent intent = getIntent();
		if (intent != null) {
			// Stays 0 if the extra is absent.
			circleId = intent.getLongExtra("CID", 0);
		}
	}

	/**
	 * Choice 0 maps to the observe text and 1 to the throughout text. Every other value, including
	 * negatives, falls through to the never text.
	 */
	private void setObserveText(TextView msgTextView, int choice) {
		if (choice == 0) {
			msgTextView.setText(getString(R.string.notification_set_observe_wurao));
		} else if (choice == 1) {
			msgTextView.setText(getString(R.string.notification_set_throughout));
		} else {
			msgTextView.setText(getString(R.string.notification_set_never));
		}
	}

	private void refreshSettings() {
		TextView msgTextView = (TextView) findViewById(R.id.notifications_circle_msg_set_textview);
		setObserveText(msgTextView, circle.msgNotifyOn);

		TextView tv = (TextView) findViewById(R.id.notifications_circle_msgsound_set_textview);
		setRingtoneName(tv, circle.groupMsgTone);
	}

	private void setRingtoneName(TextView tv, int circleToneId) {
		String[] ringStandard = getResources()
				.getStringArray(R.array.msg_rington_array);
		// The tone id is a position in msg_rington_array, the same array
		// MsgNotificationsRingtonActivity lists and whose tapped position it saves for enterType
		// 4. For example, groupMsgTone 3 shows the fourth entry. The id must lie within the
		// array's bounds.
		tv.setText(ringStandard[circleToneId]);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// Put before the switch so that every branch sends the circle id.
		intent.putExtra("ID", circle.circleId);
		switch (v.getId()) {
		case R.id.notifications_circle_message_relativelayout: {
			// The break here leaves the switch without starting the editor, so the row only shows
			// the premium guide.
			if (!PremiumFeatures.isPremiumPurchased()) {
				GuideManager.startPremiumGuide("B1",CircleNotifyActivity.this);
				break;
			}
			intent.putExtra("selection", circle.msgNotifyOn);
			// MsgNotificationsRingtonActivity reads enterType 4 as a circle.
			intent.putExtra("enterType", 4);
			intent.setClass(CircleNotifyActivity.this,
					NotifySwitchActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.notifications_circle_msgcontent_relativelayout: {
			if (!PremiumFeatures.isPremiumPurchased()) {
				GuideManager.startPremiumGuide("B1",CircleNotifyActivity.this);
				break;
			}
			intent.putExtra("content", circle.alertGroupMessage);
			intent.putExtra("choice", circle.groupMsgChoice);
			intent.putExtra("enterType", 4);
			intent.setClass(CircleNotifyActivity.this,
					NotifyContentSetActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.notifications_circle_back_btn: {
			finish();
			break;
		}
		case R.id.notifications_circle_msgsound_relativelayout: {
			if (!PremiumFeatures.isPremiumPurchased()) {
				GuideManager.startPremiumGuide("B1",CircleNotifyActivity.this);
				break;
			}
			intent.setClass(CircleNotifyActivity.this, MsgNotificationsRingtonActivity.class);
			// The ringtone screen reads the circle id from "cid", not from "ID".
			intent.putExtra("cid", circleId);
			intent.putExtra("enterType", 4);
			startActivity(intent);
			break;
		}
		default:
			break;
		}
	}

}
