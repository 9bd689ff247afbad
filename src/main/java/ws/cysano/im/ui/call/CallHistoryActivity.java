/*
 * Lists the device call log: onLayout connects four header buttons to this activity and binds a
 * cursor over every call log row to CallLogCursorAdapter. The click handler has an empty case for
 * each of those buttons.
 */
package ws.cysano.im.ui.call;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import ws.cysano.im.ui.adapter.CallLogCursorAdapter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class CallHistoryActivity extends BaseActivity implements View.OnClickListener {

	private Button cocoButton;
	private Button allButton;
	private Button backButton;
	private TextView clearButton;

	private ListView historyListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.call_history);

		onLayout();
	}

	private void onLayout() {
		cocoButton = (Button) findViewById(R.id.call_history_title_coco_btn);
		cocoButton.setOnClickListener(this);

		allButton = (Button) findViewById(R.id.call_history_title_all_btn);
		allButton.setOnClickListener(this);

		backButton = (Button) findViewById(R.id.call_history_back_btn);
		backButton.setOnClickListener(this);

		clearButton = (TextView) findViewById(R.id.call_history_clear_btn);
		clearButton.setOnClickListener(this);

		historyListView = (ListView) findViewById(R.id.call_history_listView);

		// Queries all columns of every call, in the provider's default sort order; reading the
		// call log requires the call-log read permission.
		Cursor cursor = getContentResolver().query(
				android.provider.CallLog.Calls.CONTENT_URI, null, null, null,
				CallLog.Calls.DEFAULT_SORT_ORDER);
		// Ties the cursor to the activity lifecycle, so it is deactivated, requeried and closed
		// along with the activity and is never closed by hand here.
		startManagingCursor(cursor);

		// Columns and view ids pair up by position: number to phone, cached name to name, date to
		// time, type to the call-back text, and duration to talk time. Both arrays must keep the
		// same length and order.
		CallLogCursorAdapter adapter = new CallLogCursorAdapter(this,
				R.layout.call_history_item, cursor, new String[] {
						CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE,
						CallLog.Calls.TYPE, CallLog.Calls.DURATION }, new int[] {
						R.id.call_history_item_phone_textview,
						R.id.call_history_item_name_textview,
						R.id.call_history_item_time_textview,
						R.id.call_history_item_call_back_textView,
						R.id.call_history_item_talk_time_textview });

		historyListView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.call_history_title_coco_btn:
			break;
		case R.id.call_history_title_all_btn:
			break;
		case R.id.call_history_back_btn:
			break;
		case R.id.call_history_clear_btn:
			break;
		}
	}
}
