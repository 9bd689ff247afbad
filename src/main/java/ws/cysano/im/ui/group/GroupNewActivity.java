/*
 * Collects a name for a new circle, checks it, and hands it on to the member-picking screen. The
 * text watcher keeps the OK button enabled only while the trimmed text is 1 to 42 characters.
 * Pressing OK re-checks the raw text's length and rejects any name already used by a circle in the
 * friend index, showing a warning dialog in either case. A valid name goes with the preset type to
 * GroupAddMemberWhenCreateActivity as a result request. A successful result closes this screen and
 * opens the new circle's detail screen.
 */
package ws.cysano.im.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.FriendListCache;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class GroupNewActivity extends BaseActivity implements
        View.OnClickListener {
	EditText nameEditText;
	Button okButton;
	Button backButton;
	String groupName;
	/**
	 * Request code for the member-picking screen. The parameter of the same name in
	 * onActivityResult shadows it, so the check there must use this.requestCode.
	 */
	private final int requestCode = 1;
	private FriendListCache friendList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_new);
		initViews();
		initData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == this.requestCode) {
			if (resultCode == RESULT_OK) {
				// start group detail activity
				finish();
				// Without result data this screen still closes but nothing else opens; the circle
				// id falls back to 0 if the extra is missing.
				if (data != null) {
					final long circleID = data.getLongExtra("NewCircleID", 0);
					Intent intent = new Intent(GroupNewActivity.this,
							GroupDetailActivity.class);
					intent.putExtra("circleId", circleID);
					startActivity(intent);
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initViews() {
		backButton = (Button) findViewById(R.id.group_new_back_btn);
		okButton = (Button) findViewById(R.id.group_new_ok_btn);

		backButton.setOnClickListener(this);
		okButton.setOnClickListener(this);

		nameEditText = (EditText) findViewById(R.id.group_new_edittext);
		nameEditText.addTextChangedListener(nameWatcher);

		// OK starts disabled and nameWatcher decides from then on; a default name set in initData
		// runs the watcher straight away.
		okButton.setEnabled(false);
		okButton.setClickable(false);
	}

	private void initData() {
		String defaultName = getIntent().getStringExtra("DefaultName");
		if (!StringUtil.isEmpty(defaultName)) {
			// setText fires nameWatcher, so a default name of valid length enables OK at once; the
			// cursor is then placed after its last character.
			nameEditText.setText(defaultName);
			nameEditText.setSelection(defaultName.length());
		}

		AppDataManager appDataManager = AppDataManager.peekInstance();
		// Circles whose names checkName compares against.
		friendList = appDataManager.getFriendIndex();
	}

	@Override
	public void onClick(View v) {
		// Returns early when DoubleClickGuard reports a fast repeat click.
		if (DoubleClickGuard.isFastDoubleClick()) {
			return;
		}

		switch (v.getId()) {
		case R.id.group_new_back_btn:
			this.finish();
			break;
		case R.id.group_new_ok_btn:
			groupName = nameEditText.getText().toString();
			checkName(groupName);
			AnalyticsReporter.sendEvent(this, "Friends", "新建圈子-下一步", null, 0L);
			break;

		default:
			break;
		}
	}

	private void checkName(String circleName) {
		// The length is measured on the untrimmed text, unlike nameWatcher, so leading and
		// trailing spaces count here.
		if (circleName.length() < 1 || circleName.length() > 42) {
			MessageDialog dlg = new MessageDialog(this);
			dlg.setTitle(R.string.warning);
			dlg.alignMessageLeft();
			dlg.setMessage(R.string.circle_namelength);
			dlg.setSinglePositiveButton(R.string.ok, null);
			dlg.show();
			return;
		}

		// Exact, case-sensitive match against every circle's name; the first match shows the
		// warning and stops.
		for (Circle circle : friendList) {
			if (circle.circleName.equals(circleName)) {
				MessageDialog dlg = new MessageDialog(this);
				dlg.setTitle(R.string.warning);
				dlg.setMessage(R.string.circle_nameequals);
				dlg.alignMessageLeft();
				dlg.setSinglePositiveButton(R.string.ok, null);
				dlg.show();
				return;
			}
		}

		Intent intent = new Intent(GroupNewActivity.this,
				GroupAddMemberWhenCreateActivity.class);
		intent.putExtra("NewGroupName", groupName);
		// Passes on the preset type received from the caller, or 0 when none was given.
		intent.putExtra("GroupPresetType", getIntent().getIntExtra(
				"GroupPresetType", 0));
		startActivityForResult(intent, requestCode);
	}

	private TextWatcher nameWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String text = s.toString().trim();
			if (text.length() < 1 || text.length() > 42) {
				okButton.setEnabled(false);
				okButton.setClickable(false);
			} else {
				okButton.setEnabled(true);
				okButton.setClickable(true);
			}
		}
	};
}
