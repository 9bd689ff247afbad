/*
 * Edits the start and end times of the time window held by NotificationSettings. Two text views
 * hold a label, a space and an HH:mm time, and one of them is marked as selected. Tapping a view
 * selects it and loads its time into the 24-hour TimePicker. Each picker change rewrites the last
 * five characters of the selected view. finish() takes the last five characters of both views and
 * saves them with setWuraoTime. This means every view text must keep ending in exactly five HH:mm
 * characters.
 */
package ws.cysano.im.ui.notification_set;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import ws.cysano.im.model.gesture.NotificationSettings;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class DisturbDurationActivity extends BaseActivity implements
		OnClickListener {
	private TimePicker timePicker;
	private TextView fromView, toView, selectedView;
	private NotificationSettings prefs;
	private final String tag = "DisturbDurationActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wurao_duration);
		initViews();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On each touch-down while a window has focus, this takes focus off the picker and hides
		// the keyboard. The event is then dispatched as usual.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (this.getCurrentFocus() != null) {
				if (this.getCurrentFocus().getWindowToken() != null) {
					timePicker.clearFocus();
					KeyboardUtil.hideKeyboard(this);
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private void initViews() {
		fromView = (TextView) findViewById(R.id.wurao_duration_from_textview);
		fromView.setOnClickListener(this);
		toView = (TextView) findViewById(R.id.wurao_duration_to_textview);
		toView.setOnClickListener(this);
		// The start view begins as selected, which matches initData loading the start time into
		// the picker.
		selectedView = fromView;

		timePicker = (TimePicker) findViewById(R.id.wurao_duration_timeset);
		// The 24-hour mode keeps picker hours within 0–23, so they match the two-digit hour that
		// the listener writes.
		timePicker.setIs24HourView(true);
		TimeChangeListener timeChangeListener = new TimeChangeListener();
		timePicker.setOnTimeChangedListener(timeChangeListener);
	}

	private void initData() {
		prefs = new NotificationSettings(this);
		String fromTime = prefs.getWuraoStartTime();
		fromView.setText(getString(R.string.notification_from) + " " + fromTime);
		String toTime = prefs.getWuraoEndTime();
		toView.setText(getString(R.string.notification_to) + " " + toTime);
		setTimePickerTime(fromTime);
	}

	/**
	 * Expects "hour:minute"; only the first two parts after splitting on ':' are used. For
	 * example, "22:30" sets hour 22 and minute 30. A string without ':' throws, and so does a
	 * non-numeric part. The picker may report these sets to TimeChangeListener, which writes into
	 * selectedView, so callers must point selectedView at the right view first.
	 */
	private void setTimePickerTime(String time) {
		String hourString = time.split(":")[0];
		String minString = time.split(":")[1];
		int hour = Integer.parseInt(hourString);
		int min = Integer.parseInt(minString);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(min);
	}

	@Override
	public void finish() {
		String from = fromView.getText().toString();
		String to = toView.getText().toString();

		// A text of "<label> 22:30" yields "22:30". This runs on every path that calls finish, so
		// the times are saved whether the user leaves by the back button or otherwise.
		String fromTime = from.substring(from.length() - 5);
		String toTime = to.substring(to.length() - 5);

		prefs.setWuraoTime(fromTime, toTime);
		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wurao_duration_from_textview:
			fromView.setBackgroundColor(getResources().getColor(
					R.color.bg_blue));
			toView.setBackgroundColor(getResources().getColor(
					R.color.chat_item_listview_pressed_no));
			// Set before setTimePickerTime so that any change callback the picker fires writes
			// back into this same view.
			selectedView = fromView;

			// show the selected time (last 5 chars, HH:mm) in the picker
			String from = fromView.getText().toString();
			String fromTime = from.substring(from.length() - 5);
			setTimePickerTime(fromTime);
			break;
		case R.id.wurao_duration_to_textview:
			toView.setBackgroundColor(getResources()
					.getColor(R.color.bg_blue));
			fromView.setBackgroundColor(getResources().getColor(
					R.color.chat_item_listview_pressed_no));
			selectedView = toView;

			// show the selected time (last 5 chars, HH:mm) in the picker
			String to = toView.getText().toString();
			String toTime = to.substring(to.length() - 5);
			setTimePickerTime(toTime);
			break;
		case R.id.wurao_duration_back_btn:
			finish();
			break;
		}
	}

	class TimeChangeListener implements OnTimeChangedListener {
		@Override
		public void onTimeChanged(TimePicker view, int hour, int minute) {
			Logger.debug(tag, "h:" + hour + " m:" + minute);
			// Zero-pads both parts, so hour 7 and minute 5 become "07:05".
			String min = minute < 10 ? "0" + minute : String.valueOf(minute);
			String h = hour < 10 ? "0" + hour : String.valueOf(hour);
			String time = h + ":" + min;
			String selectTime = selectedView.getText().toString();
			// Swaps only the trailing time and keeps the label prefix. For example, "From 22:30"
			// becomes "From 07:05". A text of five characters or fewer is replaced entirely.
			if (selectTime.length() > 5) {
				selectTime = selectTime.substring(0, selectTime.length() - 5)
						+ time;
			} else {
				selectTime = time;
			}
			selectedView.setText(selectTime);
		}
	}
}
