/*
 * Lists every friend and lets the user either call a friend or open the friend's details. The
 * adapter gets the friends from the existing AppDataManager instance. A tap on a row's dial
 * control reads the Friend from that view's tag and starts a call through PhoneUtil. A tap on the
 * row itself passes the friend's userId to FriendDetailsActivity.
 */
package ws.cysano.im.ui.call;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.call.history.FriendListAdapter;
import ws.cysano.im.ui.friends.FriendDetailsActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.privatecall.R;

/**
 * 选择呼叫某个好友
 */
public class ChooseVoipDialFriendActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private StretchListView friendListView;
	private FriendListAdapter friendAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_choose_dial_friend);
		initViews();
		initAdapter();
		setListeners();
	}

	private void initViews() {
		friendListView = (StretchListView) findViewById(R.id.friend_listView);
	}

	private void initAdapter() {
		// The adapter receives itemClickListener for the dial control inside each row, separate
		// from the row click that setListeners registers.
		friendAdapter = new FriendListAdapter(this,itemClickListener);

		friendListView.setAdapter(friendAdapter);
		friendListView.setDivider(null); // 去处Listview项之间的间隔颜色
		// Find all friends
		friendAdapter.setFriends(AppDataManager.peekInstance().getFriends());
	}

	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.friends_child_dial_relativelayout:
				// The clicked dial view carries its Friend as the tag, and the friend's name is
				// passed along to the call screen.
				Friend fr = (Friend) v.getTag();
				PhoneUtil.startCallActivity(ChooseVoipDialFriendActivity.this, fr, fr.getName());
				break;
			default:
				break;
			}
		}
	};

	private void setListeners() {
		friendListView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Either top-left control closes the screen.
		case R.id.top_layout_left:
		case R.id.choose_dial_friend_left_tv:
			this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		openFriendDetails((Friend) parent.getItemAtPosition(position));
	}

	private void openFriendDetails(Friend friend) {
		Intent intent = new Intent(this, FriendDetailsActivity.class);
		// With a null friend no activity is started.
		if (friend != null) {
			intent.putExtra("friendUserId", friend.userId);
			startActivity(intent);
		}
	}
}
