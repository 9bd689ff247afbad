/*
 * Lets the user change an existing chat message's text and pick one of four lock levels, then
 * writes the edit to the local message table and, depending on group and message type, sends it
 * on. onCreate looks up the views first and then fills them from the intent extras.
 * selectedLockLevels holds the chosen level; the lock layouts change it and the send button reads
 * it in submitEdit. buildEditedMessage stores the row, and then updateLockRecord and sendIfNotSent
 * act on the result.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.cleanup.MessageFileCleaner;
import ws.cysano.im.ui.chat.date.EmojiSpanHelper;
import ws.cysano.im.ui.chat.date.NetworkChecker;
import ws.cysano.im.ui.chat.message.MessageSender;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class ChatEditMsgActivity extends BaseActivity implements OnClickListener {

	FrameLayout greenLockLayout;
	FrameLayout blueLockLayout;
	FrameLayout yellowLockLayout;
	FrameLayout redLockLayout;
	ImageView greenCheckbox;
	ImageView blueCheckbox;
	ImageView yellowCheckbox;
	ImageView redCheckbox;
	TextView cancelButton;
	TextView sendButton;
	EditText contentEditText;

	/**
	 * Holds the currently selected lock level as its only element; selectLockLevel replaces it and
	 * submitEdit reads index 0, so readIntentExtras must fill it before any send.
	 */
	ArrayList<Integer> selectedLockLevels = new ArrayList<Integer>(1);
	ChatGroupMessage groupMessage;
	ChatGroup chatGroup;
	/**
	 * Lock level passed by the caller, 1 when the extra is absent; submitEdit compares it with the
	 * chosen level to derive the lock time.
	 */
	int initialLockLevel;
	String lockTimeChoose;
	int authorityId;
	int groupType;
	long userId;
	long groupOwnerId;
	long groupId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.chat_edit_msg);

		// Order matters: readIntentExtras writes into the checkboxes and the edit text, so the
		// views must already be looked up.
		initViews();
		readIntentExtras();
	}

	private void initViews() {
		greenLockLayout = (FrameLayout) findViewById(R.id.chat_edit_msg_lock_green_framelayout);
		blueLockLayout = (FrameLayout) findViewById(R.id.chat_edit_msg_lock_blue_framelayout);
		yellowLockLayout = (FrameLayout) findViewById(R.id.chat_edit_msg_lock_yellow_framelayout);
		redLockLayout = (FrameLayout) findViewById(R.id.chat_edit_msg_lock_red_framelayout);
		greenLockLayout.setOnClickListener(this);
		blueLockLayout.setOnClickListener(this);
		yellowLockLayout.setOnClickListener(this);
		redLockLayout.setOnClickListener(this);

		greenCheckbox = (ImageView) findViewById(R.id.chat_edit_msg_lock_green_checkbox);
		blueCheckbox = (ImageView) findViewById(R.id.chat_edit_msg_lock_blue_checkbox);
		yellowCheckbox = (ImageView) findViewById(R.id.chat_edit_msg_lock_yellow_checkbox);
		redCheckbox = (ImageView) findViewById(R.id.chat_edit_msg_lock_red_checkbox);
		cancelButton = (TextView) findViewById(R.id.chat_edit_msg_btn_cancel);
		sendButton = (TextView) findViewById(R.id.chat_edit_msg_btn);
		cancelButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);

		contentEditText = (EditText) findViewById(R.id.chat_edit_msg_content);
	}

	private void readIntentExtras() {
		Intent intent = getIntent();

		groupMessage = (ChatGroupMessage) intent
				.getSerializableExtra("cgm");
		chatGroup = (ChatGroup) intent
				.getSerializableExtra("cg");
		initialLockLevel = intent.getIntExtra("lockLevel", 1);
		lockTimeChoose = intent.getStringExtra("lockTimeChoose");
		authorityId = intent.getIntExtra("authorityId", 0);
		groupId = intent.getLongExtra("groupId", 0);
		groupOwnerId = intent.getLongExtra("groupOwnerId", 0);
		userId = intent.getLongExtra("userId", 0);
		// The "cg" extra must be present, since groupType is read from it here and later drives
		// updateLockRecord.
		groupType = chatGroup.groupType;

		// display current msg lock
		selectLockLevel(groupMessage.lockLevel);

		// use EmojiSpanHelper to convert String
		SpannableString newContent = EmojiSpanHelper.buildEmojiSpans(this,
				groupMessage.message);
		contentEditText.setText(newContent);
		// Puts the cursor after the last character of the original message text.
		contentEditText.setSelection(groupMessage.message.length());
	}

	@Override
	public void onClick(View v) {
		// Layout ids map to lock levels as green 3, blue 0, yellow 1, red 2; updateLockViews and
		// submitEdit use these same numbers.
		switch (v.getId()) {
		case R.id.chat_edit_msg_lock_green_framelayout:
			selectLockLevel(3);
			break;
		case R.id.chat_edit_msg_lock_blue_framelayout:
			selectLockLevel(0);
			break;
		case R.id.chat_edit_msg_lock_yellow_framelayout:
			selectLockLevel(1);
			break;
		case R.id.chat_edit_msg_lock_red_framelayout:
			selectLockLevel(2);
			break;
		case R.id.chat_edit_msg_btn_cancel:
			finish();
			break;
		case R.id.chat_edit_msg_btn:
			// The activity closes right after submitEdit, whether the edit was saved, skipped as
			// unchanged or aborted.
			submitEdit();
			finish();
			break;
		default:
			break;
		}
	}

	private void selectLockLevel(int level) {
		// Picking the level that is already selected does nothing, so the checkboxes are only
		// redrawn when the choice changes.
		if (!selectedLockLevels.contains(level)) {
			selectedLockLevels.clear();
			selectedLockLevels.add(level);
			updateLockViews(level, true);
		}
	}

	private void updateLockViews(int lockLevel, boolean animate) {

		// Shows exactly one of the four checkboxes as chosen; a level outside 0 to 3 leaves all
		// backgrounds as they were.
		switch (lockLevel) {
		case 0:
			greenCheckbox
					.setBackgroundResource(R.drawable.chat_edit_msg_no_choose);
			blueCheckbox.setBackgroundResource(R.drawable.chat_edit_msg_choose);
			yellowCheckbox
					.setBackgroundResource(R.drawable.chat_edit_msg_no_choose);
			redCheckbox
					.setBackgroundResource(R.drawable.chat_edit_msg_no_choose);
			break;
		case 1:
			greenCheckbox
					.setBackgroundResource(R.drawable.chat_edit_msg_no_choose);
			blueCheckbox
					.setBackgroundResource(R.drawable.chat_edit_msg_no_choose);
			yellowCheckbox
					.setBackgroundResource(R.drawable.chat_edit_msg_choose);
			redCheckbox
					.setBackgroundResource(R.drawable.chat_edit_msg_no_choose);
			break;
		case 2:
			greenCheckbox
					.setBackgroundResource(R.drawable.chat_edit_msg_no_choose);
			blueCheckbox
					.setBackgroundResource(R.drawable.chat_edit_msg_no_choose);
			yellowCheckbox
					.setBackgroundResource(R.drawable.chat_edit_msg_no_choose);
			redCheckbox.setBackgroundResource(R.drawable.chat_edit_msg_choose);
			break;
		case 3:
			greenCheckbox.setBackgroundResource(R.drawable.chat_edit_msg_choose);
			blueCheckbox
					.setBackgroundResource(R.drawable.chat_edit_msg_no_choose);
			yellowCheckbox
					.setBackgroundResource(R.drawable.chat_edit_msg_no_choose);
			redCheckbox
					.setBackgroundResource(R.drawable.chat_edit_msg_no_choose);
			break;
		default:
			break;
		}
	}

	private void submitEdit() {

		// Without a network the edit is dropped and only logged, and onClick still finishes the
		// activity.
		if (!NetworkChecker.checkNetwork(this)) {
			Logger.log("ChatEditMsgActivity",
					"press edit msg button, abort with network failure!");
			return;
		}

		String content = contentEditText.getText().toString();
		if (content == null) {
			return;
		} else if ("".equals(content)) {
			// an empty text is sent as a single space
			content = " ";
		}

		int lockLevel = selectedLockLevels.get(0);
		String lockTime = "0";
		// If neither the text nor the lock level changed, nothing is written or sent.
		if (groupMessage != null && content.equals(groupMessage.message)
				&& lockLevel == groupMessage.lockLevel) {
			return;
		}

		// The split result is read at keys 1 and 2 and passed on as the left and right parts of
		// the new message.
		HashMap<Integer, String> map = EmojiSpanHelper
				.splitEmojiText(content);
		String chat_split_left_content = map.get(1);
		String chat_split_right_content = map.get(2);

		// the lock time depends on the initial and the chosen lock level
		if (1 == initialLockLevel) {
			// Lock time trace: initial 1 and chosen 1 gives lockTimeChoose; initial 2 and chosen 1
			// gives "5"; any chosen level other than 1 keeps "0".
			if (1 == lockLevel) {
				lockTime = lockTimeChoose;
			}
		} else {
			if (1 == lockLevel) {
				lockTime = "5";
			}
		}

		// Reloads the stored row by id so the update works on current database values; if the row
		// is gone, the edit stops here.
		ChatGroupMessage tmpCgm = ChatGroupMessageTableOperation.findById(
				this, groupMessage.id);
		if (tmpCgm == null) {
			return;
		}

		// buildEditedMessage already writes the update to the table, so the row changes even when
		// the branch below only logs.
		ChatGroupMessage newCgm = buildEditedMessage(content, 0,
				chat_split_left_content, chat_split_right_content, 0, lockLevel,
				lockTime, tmpCgm);

		// Only messages whose isDeleteFromRemote is 0 are passed on for sending and cleanup; any
		// other status is just logged.
		if (tmpCgm.isDeleteFromRemote == 0) {
			updateLockRecord(newCgm, lockLevel);

			sendIfNotSent(newCgm);

			Logger.log("ChatEditMsgActivity",
					"jucoreMsgId = " + tmpCgm.jucoreMsgId
							+ " oldLockLevel = " + tmpCgm.lockLevel
							+ " newLockLevel = " + newCgm.lockLevel);
		} else {
			Logger.log("ChatEditMsgActivity", tmpCgm.jucoreMsgId + " . status = "
					+ tmpCgm.isDeleteFromRemote);
		}
	}

	private ChatGroupMessage buildEditedMessage(String content, int body_type,
			String leftStr, String rightStr, int displayStatus, int lockLevel, String lockTime,
			ChatGroupMessage groupMessage) {

		int isReaded = groupMessage.isReadedFlag;
		// For group type 9 the new message gets uuid 0; otherwise it reuses the jucoreMsgId of the
		// message from the intent, this.groupMessage, not the parameter that shadows it.
		long uuid = chatGroup.groupType != 9 ? this.groupMessage.jucoreMsgId : 0;
		ChatGroupMessage newCgm = ChatGroupMessage.getInstance(content, body_type, 1,
				chatGroup.groupId, isReaded, lockLevel, chatGroup.id, null, leftStr,
				displayStatus, rightStr, lockTime, uuid);
		// The update receives both the newly built message and the stored row it replaces.
		ChatGroupMessageTableOperation.updateMessage(newCgm, this, authorityId, groupMessage);

		return newCgm;
	}

	private void sendIfNotSent(ChatGroupMessage tmpCgm) {
		// Only messageType 0 runs a MessageFileCleaner for the message's jucoreMsgId; every other
		// type does nothing.
		int messageType = tmpCgm.messageType;
		switch (messageType) {
		case 0:
			(new MessageFileCleaner(tmpCgm.jucoreMsgId, this)).clean();
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the edited text message to the peer; only done for group type 0.
	 */
	public void updateLockRecord(ChatGroupMessage cgm, int lockLevel) {
		int messageType = cgm.messageType;
		MessageSender sender = new MessageSender();
		// Only group type 0 with message type 0 or 17 reaches sendToUserSecret; group types 1, 2,
		// 3 and any others send nothing from this method.
		switch (groupType) {
		case 0:
			switch (messageType) {
			case 0:
			case 17:
				sender.sendToUserSecret(cgm, groupId, groupOwnerId, groupType);
				break;
			}
			break;
		case 1:
			switch (messageType) {
			case 0:
			case 17:
				if (userId == groupOwnerId) {
					// nothing is sent here
				}
				break;
			}
			break;
		case 2:
		case 3:
			break;
		}
	}
}
