/*
 * Shows a three-button dialog for the circle named by the circleId Intent extra: start a broadcast
 * chat, start a group chat, or cancel. onCreate wires the buttons, then loadCircle looks the
 * circle up through AppDataManager's circle list. Both chat buttons open ChatListViewActivity with
 * the same extras, apart from groupType, and then close the dialog.
 */
package ws.cysano.im.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

/**
 * 圈子消息对话框
 */
public class TranslucentCircleMessageActivity extends BaseActivity implements View.OnClickListener {
	// ui
	private Button broadcastButton;
	private Button groupButton;
	private Button cancelButton;

	// data
	private AppDataManager coreManager;

	// circle
	private long circleId;
	/**
	 * onClick reads this for its id and name, so loadCircle must have found a circle before either
	 * chat button is pressed.
	 */
	Circle circle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.circle_message);

		initViews();

		loadCircle();
	}

	private void initViews() {
		broadcastButton = (Button) findViewById(R.id.circle_message_broadcast_button);
		broadcastButton.setOnClickListener(this);
		groupButton = (Button) findViewById(R.id.circle_message_group_button);
		groupButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.circle_message_cancel_button);
		cancelButton.setOnClickListener(this);
	}

	private void loadCircle() {
		// A missing extra gives 0, which is passed to findById unchanged.
		circleId = getIntent().getLongExtra("circleId", 0L);
		coreManager = AppDataManager.getInstance(this);
		circle = coreManager.getCircles().findById(circleId);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.circle_message_broadcast_button:
			// groupId is sent as a string built from the numeric circleId, and groupOwnerId is the
			// current user's id.
			Intent broadcastIntent = new Intent(this, ChatListViewActivity.class);
			broadcastIntent.putExtra("from", false);
			broadcastIntent.putExtra("groupType", 1);// 广播
			broadcastIntent.putExtra("groupId", "" + circle.circleId);
			broadcastIntent.putExtra("groupName", circle.circleName);
			broadcastIntent.putExtra("groupOwnerId", coreManager.getCurrentUser().userId);
			startActivity(broadcastIntent);
			// finish closes the dialog once the chat screen starts, so pressing back from the chat
			// skips this dialog.
			finish();
			break;
		// Differs from the broadcast branch only in groupType, which is 3 here instead of 1.
		case R.id.circle_message_group_button:
			Intent groupChatIntent = new Intent(this, ChatListViewActivity.class);
			groupChatIntent.putExtra("from", false);
			groupChatIntent.putExtra("groupType", 3);// 群聊
			groupChatIntent.putExtra("groupId", "" + circle.circleId);
			groupChatIntent.putExtra("groupName", circle.circleName);
			groupChatIntent.putExtra("groupOwnerId", coreManager.getCurrentUser().userId);
			startActivity(groupChatIntent);
			finish();
			break;
		case R.id.circle_message_cancel_button:
			finish();
			break;
		default:
			break;
		}
	}

}
