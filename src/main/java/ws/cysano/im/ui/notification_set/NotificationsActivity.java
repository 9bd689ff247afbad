/*
 * Shows the notification settings screen, where checkboxes mirror stored boolean preferences, a
 * text view shows the do-not-disturb time window, and a row leads to per-contact settings.
 * onResume reads every checkbox state back from preferences, so changes made on child screens
 * appear on return. Each click toggles its box and writes the new value back, through
 * PreferenceKeys directly or, for the two wurao options, through NotificationSettings. onCreate
 * must fill the view fields before onResume uses them.
 */
package ws.cysano.im.ui.notification_set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.gesture.NotificationSettings;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;
import ws.cysano.privatecall.R;

public class NotificationsActivity extends BaseActivity implements
		OnClickListener {
	private CMCheckBox manualWuraoCheckBox;
	private CMCheckBox timerWuraoCheckBox;
	/**
	 * Created in initData, which onCreate runs before onResume, so it is set by the time
	 * refreshDuration and the wurao clicks use it.
	 */
	private NotificationSettings disturbSettings;
    private CMCheckBox vibrateCheckBox;
    private CMCheckBox oneToOneSoundCheckBox;
    private CMCheckBox groupSoundCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.notifications_main);
		findViews();
		initData();
	}

	@Override
	protected void onResume() {
		refreshWuraoCheckboxes();
        // Vibrate and one-to-one sound count as on when nothing is stored yet, while group sound
        // counts as off; the keys must match the ones written in onClick.
        boolean vibrate = PreferenceKeys.getBooleanDefaultTrue("notification_settings_vibrate", this);
        vibrateCheckBox.setChecked(vibrate);
		// Re-read on every resume so a window changed on DisturbDurationActivity shows up on
		// return.
		refreshDuration();
        boolean oneToOneSound = PreferenceKeys.getBooleanDefaultTrue("notification_settings_in_app_onetoone_sound", this);
        oneToOneSoundCheckBox.setChecked(oneToOneSound);
        boolean groupSound = PreferenceKeys.getBooleanDefaultFalse("notification_settings_in_app_group_sound", this);
        groupSoundCheckBox.setChecked(groupSound);
		super.onResume();
	}

	private void findViews() {
        timerWuraoCheckBox = (CMCheckBox) findViewById(R.id.notifications_timer_wurao_checkbox);
        timerWuraoCheckBox.setOnClickListener(this);
        manualWuraoCheckBox = (CMCheckBox) findViewById(R.id.notifications_manual_wurao_checkbox);
        manualWuraoCheckBox.setOnClickListener(this);
        vibrateCheckBox = (CMCheckBox) findViewById(R.id.notifications_vibrator_checkbox);
        vibrateCheckBox.setOnClickListener(this);
        oneToOneSoundCheckBox = (CMCheckBox) findViewById(R.id.notifications_inapp_onetoone_checkbox);
        oneToOneSoundCheckBox.setOnClickListener(this);
        groupSoundCheckBox = (CMCheckBox) findViewById(R.id.notifications_inapp_circle_checkbox);
        groupSoundCheckBox.setOnClickListener(this);
    }
	
	/**
	 * Both wurao boxes are set from what is stored rather than from their own state, so after
	 * setWuraoNotification both boxes show whatever that call saved for either flag.
	 */
	private void refreshWuraoCheckboxes() {
        boolean manualWurao = PreferenceKeys.getBooleanDefaultFalse("notification_settings_manualwurao_notification", this);
        manualWuraoCheckBox.setChecked(manualWurao);
        boolean timerWurao = PreferenceKeys.getBooleanDefaultFalse("notification_settings_timerwurao_notification", this);
        timerWuraoCheckBox.setChecked(timerWurao);
		
	}

	private void initData() {
		disturbSettings = new NotificationSettings(this);
		Intent intent = getIntent();
		if (intent != null) {
			// The extra defaults to true, so a caller that leaves out "fromMore" still gets the
			// personalize row shown.
			setPersonalizeVisible(intent.getBooleanExtra("fromMore", true));
		}
	}

	private void refreshDuration() {
		String startTime = disturbSettings.getWuraoStartTime();
		String endTime = disturbSettings.getWuraoEndTime();
		TextView durationTextView = (TextView) findViewById(R.id.notifications_duration_wurao_textview);
		durationTextView.setText(startTime + " - " + endTime);
	}

	private void setPersonalizeVisible(boolean visible) {

		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.notifications_personlize_relativelayout);
		TextView noticeTextView = (TextView) findViewById(R.id.notifications_personlize_notice_textView);

		// The listener is attached in both cases, but a GONE view receives no clicks, so only the
		// visible case can lead to NotifyPersonalizeActivity.
		relativeLayout.setOnClickListener(this);

		if (visible) {
			relativeLayout.setVisibility(View.VISIBLE);
			noticeTextView.setVisibility(View.VISIBLE);
		} else {
			relativeLayout.setVisibility(View.GONE);
			noticeTextView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		// Only the two navigation cases use this intent; each of them sets its target class before
		// starting it.
		Intent intent = new Intent();

		switch (view.getId()) {
		case R.id.notifications_main_back_btn: // 1.back button
			finish();
			break;
		case R.id.notifications_manual_wurao_checkbox: // 2.手动勿扰
            // The box is toggled here and its new state is passed on, so the stored value is the
            // one now displayed.
            manualWuraoCheckBox.toggle();
			// The first argument selects the option: 0 here for manual, 1 below for timer.
			disturbSettings.setWuraoNotification(0, manualWuraoCheckBox.isChecked());
            refreshWuraoCheckboxes();
			break;

		case R.id.notifications_timer_wurao_checkbox: // 2.时间段勿扰
            timerWuraoCheckBox.toggle();
			disturbSettings.setWuraoNotification(1, timerWuraoCheckBox.isChecked());
            refreshWuraoCheckboxes();
			break;

		case R.id.notifications_personlize_relativelayout: // 4.个性化设置
			intent.setClass(NotificationsActivity.this,
					NotifyPersonalizeActivity.class);
			startActivity(intent);
			break;

		case R.id.notifications_duration_wurao_relativelayout: // 3.勿扰时间
			intent.setClass(NotificationsActivity.this,
					DisturbDurationActivity.class);
			startActivity(intent);
			break;
		case R.id.notifications_inapp_onetoone_checkbox:
            oneToOneSoundCheckBox.toggle();
            // The three sound and vibrate boxes skip NotificationSettings and write straight to
            // the same preference keys that onResume reads.
            PreferenceKeys.putBoolean2("notification_settings_in_app_onetoone_sound", oneToOneSoundCheckBox.isChecked(), this);
            break;
        case R.id.notifications_inapp_circle_checkbox:
            groupSoundCheckBox.toggle();
            PreferenceKeys.putBoolean2("notification_settings_in_app_group_sound", groupSoundCheckBox.isChecked(), this);
            break;
        case R.id.notifications_vibrator_checkbox:
            vibrateCheckBox.toggle();
            PreferenceKeys.putBoolean2("notification_settings_vibrate", vibrateCheckBox.isChecked(), this);
            break;
		}
	}

}
