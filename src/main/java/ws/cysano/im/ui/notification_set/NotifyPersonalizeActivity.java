/*
 * Lists everything that can have its own notification settings, namely private phone numbers,
 * friends and circles, in one scroll view, and opens the matching settings screen for a tapped
 * row. onResume rebuilds the lists so changes made on child screens show on return; each adapter
 * is created once and later given new data. fixListHeight stretches each list to its full content,
 * so the outer ScrollView does the scrolling. Sections with no entries are hidden, and an empty
 * notice replaces the scroll view when all three are empty.
 */
package ws.cysano.im.ui.notification_set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.friends.FriendListCache;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.friends.adapter.FriendSelectAdapter;
import ws.cysano.im.ui.group.adapter.GroupSelectAdapter;
import ws.cysano.im.ui.notification_set.adapter.PhoneNumberNotifyAdapter;
import ws.cysano.im.ui.privatenumber.PrivateNotificationActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.privatecall.R;

public class NotifyPersonalizeActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener {
	private ScrollView scrollView;
	private ListView friendListView;
	private ListView circleListView;
	private TextView friendTextView;
	private TextView circleTextView;
	private FriendSelectAdapter friendAdapter;
	private GroupSelectAdapter circleAdapter;
	/**
	 * Set again in each loadData; onItemClick reads friends and circles from it.
	 */
	private AppDataManager currentUser;
	private TextView emptyNoticeTextView;

	// private phonenumber
	private ListView phoneNumberListView;
	private TextView phoneNumberTextView;
	private PhoneNumberNotifyAdapter phoneNumberAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notify_personalize);
		// No data is loaded here, because onResume always follows onCreate and calls loadData.
		findViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadData();
	}

	private void findViews() {
		scrollView = (ScrollView) findViewById(R.id.notify_personalize_mid_scrollview);

		friendListView = (ListView) findViewById(R.id.notify_personalize_friend_listView);
		friendListView.setOnItemClickListener(this);
		circleListView = (ListView) findViewById(R.id.notify_personalize_circle_listView);
		circleListView.setOnItemClickListener(this);

		friendTextView = (TextView) findViewById(R.id.notify_personalize_friend_textview);
		circleTextView = (TextView) findViewById(R.id.notify_personalize_circle_textview);

		phoneNumberListView = (ListView) findViewById(R.id.notify_personalize_phonenumber_listView);
		phoneNumberListView.setOnItemClickListener(this);
		phoneNumberTextView = (TextView) findViewById(R.id.notify_personalize_phonenumber_textview);

		emptyNoticeTextView = (TextView) findViewById(R.id.notify_personalize_all_null_notice_textview);

	}

	private void loadData() {
		currentUser = AppDataManager.peekInstance();
		refreshLists();
	}

	/**
	 * Measures every row with an unspecified size, sums the heights, and adds one divider between
	 * each pair of rows. Example: 3 rows of 60 px with a 1 px divider give 180 + 2 = 182. It must
	 * run after the adapter has its data. The cast needs the list's layout params to support
	 * margins, and it sets 10 px above and below.
	 */
	private void fixListHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter != null) {
			int totalHeight = 0;
			for (int i = 0; i < adapter.getCount(); i++) {
				View listItem = adapter.getView(i, null, listView);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
			ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
			layoutParams.height = totalHeight
					+ (listView.getDividerHeight() * (adapter.getCount() - 1));
			((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, 10, 0, 10);
			listView.setLayoutParams(layoutParams);
		}
	}

	/*
	 * refresh the lists
	 */

	private void refreshLists() {
		
		// Phones are looked up by the current user's id as a string; null or empty both hide the
		// section.
		List<PhoneBean> phones = PrivateNumberTableOperation
				.getAvailablePhones(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()));
		if (phones != null && phones.size() > 0) {
			// An existing adapter is reused with the new phones, and the list is measured again
			// because the row count may have changed.
			if (phoneNumberAdapter != null) {
				phoneNumberAdapter.setPhones(phones);
				fixListHeight(phoneNumberListView);
			} else {
				phoneNumberAdapter = new PhoneNumberNotifyAdapter(this);
				phoneNumberAdapter.setPhones(phones);
				phoneNumberListView.setAdapter(phoneNumberAdapter);
				fixListHeight(phoneNumberListView);
			}

			phoneNumberListView.setVisibility(View.VISIBLE);
			phoneNumberTextView.setVisibility(View.VISIBLE);
			// Posted so the reset to the top runs after the new list heights are laid out.
			phoneNumberListView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, 0);
				}
			});
		} else {
			phoneNumberListView.setVisibility(View.GONE);
			phoneNumberTextView.setVisibility(View.GONE);
		}

		// refresh friend lists.
		FriendList friends = currentUser.getFriends();
		if (friendAdapter != null) {
			friendAdapter.setFriends(friends);
			fixListHeight(friendListView);
		} else {
			friendAdapter = new FriendSelectAdapter(getApplicationContext(),
					friends);
			friendListView.setAdapter(friendAdapter);
			fixListHeight(friendListView);
		}
		// An empty friend list hides both the list and its header.
		if (friends.size() == 0) {
			friendListView.setVisibility(View.GONE);
			friendTextView.setVisibility(View.GONE);
		} else {
			friendListView.setVisibility(View.VISIBLE);
			friendTextView.setVisibility(View.VISIBLE);
			friendListView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, 0);
				}
			});
		}

		// refresh circle lists
		FriendListCache circles = currentUser.getFriendIndex();
		if (circleAdapter != null) {
			circleAdapter.setFriends(circles);
			fixListHeight(circleListView);
		} else {
			circleAdapter = new GroupSelectAdapter(getApplicationContext(),
					circles);
			circleListView.setAdapter(circleAdapter);
			fixListHeight(circleListView);
		}
		if (circles.size() == 0) {
			circleTextView.setVisibility(View.GONE);
			circleListView.setVisibility(View.GONE);
		} else {
			circleTextView.setVisibility(View.VISIBLE);
			circleListView.setVisibility(View.VISIBLE);
			circleListView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, 0);
				}
			});
		}

		// The empty notice appears only when all three sources are empty, and a null phone list
		// counts as empty.
		if (circles.size() == 0 && friends.size() == 0 && (phones == null || phones.size() == 0)) {
			scrollView.setVisibility(View.GONE);
			emptyNoticeTextView.setVisibility(View.VISIBLE);
		} else {
			scrollView.setVisibility(View.VISIBLE);
			emptyNoticeTextView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.notify_personalize_top_back_btn: // back button
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		// One listener serves all three lists, so the tapped list's id picks the branch.
		switch (parent.getId()) {
		case R.id.notify_personalize_friend_listView:
			// The friend is looked up again from getFriends rather than from the adapter, so this
			// relies on that list still being in the order the adapter shows.
			Friend tempFriend = currentUser.getFriends()
					.get(position);
			// The friend screen receives the id under "KID"; the circle screen below receives it
			// under "CID".
			intent.putExtra("KID", tempFriend.kID);
			intent.setClass(NotifyPersonalizeActivity.this,
					FriendNotifyActivity.class);
			startActivity(intent);
			break;
		case R.id.notify_personalize_circle_listView:
			FriendListCache friendClist = currentUser
					.getFriendIndex();
			Circle tempCircle = friendClist.get(position);

			intent.putExtra("CID", tempCircle.circleId);
			intent.setClass(NotifyPersonalizeActivity.this,
					CircleNotifyActivity.class);
			startActivity(intent);
			break;
		case R.id.notify_personalize_phonenumber_listView:
			// Private-number settings open only while hasNetwork is set; otherwise a dialog with a
			// single OK button is shown. Any changes made there show up through the onResume
			// refresh.
			if (AppDataManager.peekInstance().hasNetwork) {
				PhoneBean tempPhone = phoneNumberAdapter.getPhone(position);
				intent.setClass(this, PrivateNotificationActivity.class);
				intent.putExtra("phone_number", tempPhone.phoneNumber);
				startActivityForResult(intent, 0);
			} else {
				MessageDialog dialog = new MessageDialog(this);
				dialog.setTitle(R.string.net_error_title);
				dialog.setMessage(R.string.net_error2);
				dialog.setPositiveButton(R.string.ok, null);
				dialog.show();
			}
			break;
		}
	}
}
