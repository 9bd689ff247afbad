/*
 * Renames one group. initData loads the circle from the friend index cache and pre-fills the field
 * with its current name. Pressing done shows a loading dialog, trims the text and calls
 * updateGroupName. That method finishes at once if the name is unchanged, warns if the length is
 * out of range or another circle already uses the name, and otherwise sends UpdateGroupName. The
 * handler, attached between onResume and onPause, receives the reply, updates the cached circle
 * and notifies listeners. It then returns RESULT_OK, which GroupManagerActivity uses to re-read
 * the name.
 */
package ws.cysano.im.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.FriendListCache;
import ws.cysano.im.model.notify.GroupManager;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class GroupNameEditActivity extends BaseActivity implements
		TextWatcher, View.OnClickListener {

	TextView backButton;
	TextView doneButton;
	EditText nameEditText;
	ImageView clearButton;
	Circle circle;
	/**
	 * The trimmed name is kept from the click until the reply, when the handler copies it into the
	 * circle.
	 */
	String newName;
	private LoadingDialog loadingDialog;
	private Jucore jucore;
	private MyClientInstCallback callback;
	private IClientInstanceBase clientInstance;
	/**
	 * A shared cache of circles. It is used for the lookup, the duplicate-name scan and the local
	 * update.
	 */
	private FriendListCache circleManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_name_edit);
		bindViews();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		jucore.registInstCallback(callback);
		callback.registHandler(handler);
	}

	@Override
	protected void onPause() {
		super.onPause();
		jucore.unRegistInstCallback();
	}

	private void bindViews() {
		backButton = (TextView) findViewById(R.id.group_name_edit_back_btn);
		doneButton = (TextView) findViewById(R.id.group_name_edit_done_btn);
		backButton.setOnClickListener(this);
		doneButton.setOnClickListener(this);

		nameEditText = (EditText) findViewById(R.id.group_name_edit_edittext);
		nameEditText.addTextChangedListener(this);
		clearButton = (ImageView) findViewById(R.id.group_name_edit_cancel_img);
		clearButton.setOnClickListener(this);

	}

	private void initData() {
		long circleId = getIntent().getLongExtra("circleId", -1);
		jucore = Jucore.getInstance();
		callback = new MyClientInstCallback(this);
		clientInstance = Jucore.getInstance().getClientInstance();
		loadingDialog = new LoadingDialog(this);
		circleManager = AppDataManager.peekInstance().getFriendIndex();
		circle = circleManager.findById(circleId);
		// The circle must exist in the cache, because its name is read here without a null check.
		nameEditText.setText(circle.circleName);
		nameEditText.setSelection(circle.circleName.length());// 光标到最后
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.group_name_edit_back_btn:
			finish();
			break;
		case R.id.group_name_edit_done_btn:
			// The dialog is shown before validation, so every early exit in updateGroupName has to
			// dismiss it.
			loadingDialog.show();
			newName = nameEditText.getText().toString().trim();
			updateGroupName(circle, newName);
			break;
		case R.id.group_name_edit_cancel_img:
			nameEditText.setText(null);
			clearButton.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

	/*
	 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence,
	 * int, int, int)
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	/*
	 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int,
	 * int, int)
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/*
	 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// The clear button is hidden when the text is empty or only whitespace.
		if (StringUtil.isEmpty(s.toString().trim())) {
			clearButton.setVisibility(View.GONE);
		} else {
			clearButton.setVisibility(View.VISIBLE);
		}
	}

	private void updateGroupName(Circle circle, String name) {
		// The trimmed new name is compared with the current name. If they are equal, nothing is
		// sent and the screen closes without a result.
		if (circle.circleName.equals(name)) {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			finish();
			return;
		}
		// Names of 1 to 41 characters are accepted. An all-space entry trims to length 0 and is
		// rejected, as is any name of 42 or more characters.
		if (name.length() < 1 || name.length() >= 42) { // Group name length
														// 1~41
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			MessageDialog md = new MessageDialog(GroupNameEditActivity.this);
			md.setTitle(R.string.warning);
			md.setMessage(R.string.circle_namelength);
			md.setSinglePositiveButton(R.string.ok, null);
			md.show();
		} else {
			// Scans every cached circle except this one, matched by rowId, so keeping your own
			// name is not reported as a duplicate.
			for (Circle tmp : circleManager) {
				if ((tmp.rowId != circle.rowId) && tmp.circleName.equals(name)) {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					MessageDialog md = new MessageDialog(
							GroupNameEditActivity.this);
					md.setTitle(R.string.warning);
					md.setMessage(R.string.circle_nameequals);
					md.setSinglePositiveButton(R.string.ok, null);
					md.show();
					return;
				}
			}
			// update circle name in server
			Logger.info("GroupNameEditActivity", "clientInstance.UpdateGroupName");
			// Sent with cookie and tag 0. The dialog stays up until handler case 11 or 16.
			clientInstance.UpdateGroupName(0, 0, circle.circleId, name);
		}

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11: // group name updated
				Logger.info("GroupNameEditActivity",
						"WHAT_OnUpdateGroupNameResponse");
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				Bundle bundle = msg.getData();
				long circleId = bundle.getLong("circleId");
				// A reply carrying circleId 0 is also applied to this circle.
				if (circleId == 0 || circleId == circle.circleId) {
					circle.circleName = newName;
					circle.sortType = AppDataManager.peekInstance()
							.getCurrentUserId();
					// update circle name in local
					circleManager.detachFriend(circle);
					// update name and send broadcast message
					GroupManager.notifyCircleNameChanged(circleId);
				}
				// finish
				Intent intent = new Intent();
				// RESULT_OK is returned even when the reply was for another circle.
				setResult(RESULT_OK, intent);
				finish();
				break;
			case 16: // response timeout
				Logger.info("GroupNameEditActivity", "WHAT_Response_Timeout");
				// On a timeout the screen stays open with the typed name, so the user can press
				// done again.
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				MessageDialog md = new MessageDialog(GroupNameEditActivity.this);
				md.setTitle(R.string.timeout_title);
				md.setMessage(R.string.timeout_content);
				md.setSinglePositiveButton(R.string.ok, null);
				md.show();
				break;
			default:
				break;
			}
		}
	};
}
