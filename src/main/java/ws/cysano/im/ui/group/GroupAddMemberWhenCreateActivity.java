/*
 * Screen for picking the members of a new circle from three sources: friends, group contacts that
 * have phone numbers, and device contacts. When Done is tapped it asks the server to create the
 * group and then follows callback messages that reach `handler` while the activity is resumed. The
 * create response records the circle locally and sends an update for the selected friends. The
 * member-update response stores those members, notifies them and sends chat keys. Any remaining
 * selections are invited by SMS: a background thread fetches a device id and hands it back to
 * `handler`.
 */
package ws.cysano.im.ui.group;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.database3.CircleMemberDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactField;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.contact.SystemContactsAccess;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.friends.FriendListCache;
import ws.cysano.im.model.notify.ChatActionSender;
import ws.cysano.im.model.notify.GroupManager;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.ui.chat.message.IncomingMessageHandler;
import ws.cysano.im.ui.chat.nativechat.ChatKeySender;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.contacts.SelectPhoneActivity;
import ws.cysano.im.ui.group.adapter.ContactSelectAdapter;
import ws.cysano.im.ui.group.adapter.ContactSelectAdapter.ContactItem;
import ws.cysano.im.ui.group.adapter.ContactSelectAdapter.HiddenSelectionListener;
import ws.cysano.im.ui.group.helper.GroupHelper;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class GroupAddMemberWhenCreateActivity extends BaseActivity implements
		View.OnClickListener, HiddenSelectionListener {
	private LinearLayout searchHintLayout;
	private ImageView searchIcon;
	/**
	 * Supplies `addCircle`, `getById`, `detachFriend` and `addMembers` for the circle built once
	 * the create response arrives.
	 */
	private FriendListCache circleManager;

	/**
	 * Stays null until message 12 arrives; case 9 and `updateGroupMembers` read its `circleId`, so
	 * they depend on message 12 coming first.
	 */
	private Circle circle;

	private Button backButton;

	private Button doneButton;

	private ListView listView;

	private RelativeLayout noFriendLayout;

	private View headerView;

	private EditText searchEditText;

	private ImageView searchCancelButton;

	private QuickAlphabeticBar alphabeticBar;

	private ContactSelectAdapter adapter;

	/**
	 * Holds every row in one ordered list: friends first, then group contacts, then device
	 * contacts. `itemId` runs consecutively across all three sections.
	 */
	private ArrayList<ContactSelectAdapter.ContactItem> items = new ArrayList<ContactItem>();
	/**
	 * selected friendlist
	 */
	private FriendList selectedFriends;

	private AppDataManager friendsDataManager;

	private FriendList friendList;

	private LoadingDialog progressDialog;

	private MyClientInstCallback clientCallback;

	private Jucore jucore;

	private IClientInstanceBase clientInstance;

	/**
	 * Refilled from the adapter's selection on each `updateGroupMembers` call, and read again in
	 * case 9 to add the members locally.
	 */
	private List<Long> selectedFriendIds = null;

	private String groupName;

	/**
	 * Selected friends to add to the new circle.
	 */
	Vector<GroupContact> selectedContacts;
	private final int defaultFlag = 0;
	/**
	 * Number of leading friend rows in `items`; passed to the adapter with `localItemCount` as
	 * section sizes, and reused to restore the unfiltered list.
	 */
	private int friendItemCount;
	/**
	 * Number of group-contact rows following the friends. For example, 3 friends and 2 group
	 * contacts with numbers give 3 and 2, and device contacts then take ids 5 onward.
	 */
	private int localItemCount;

	// at the bottom
	private RelativeLayout selectTipLayout;
	private ImageView unselectImageView;
	private long[] memberIds;
	private long[] userIds;
	/**
	 * Server id of the created circle, set by message 12 and returned to the caller in the
	 * "NewCircleID" extra.
	 */
	private long newCircleId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_add_member);
		initViews();
		initData();
	}

	private void initViews() {
		backButton = (Button) findViewById(R.id.group_add_member_back_button);
		backButton.setOnClickListener(this);

		doneButton = (Button) findViewById(R.id.group_add_member_done_btn);
		doneButton.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.group_add_member_listView);
		noFriendLayout = (RelativeLayout) findViewById(R.id.group_add_member_no_friend);

		progressDialog = new LoadingDialog(this);
		// Non-cancelable, so the dialog stays up until a server message or the invite thread
		// dismisses it.
		progressDialog.setCancelable(false);

		alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);
		headerView = getLayoutInflater().inflate(
				R.layout.dial_contact_friend_head_search, null);

		searchEditText = (EditText) headerView
				.findViewById(R.id.contacts_search_edittext);
		searchCancelButton = (ImageView) headerView
				.findViewById(R.id.contacts_search_cancel_btn);
		searchCancelButton.setOnClickListener(this);
		listView.addHeaderView(headerView);
		searchHintLayout = (LinearLayout) headerView
				.findViewById(R.id.search_middle_hint_ll);
		searchIcon = (ImageView) headerView
				.findViewById(R.id.messages_search_imageview);
		searchEditText.setHint("");
		// The field starts with no hint; on focus the real hint and icon replace the centered hint
		// layout, and losing focus brings that layout back.
		searchEditText
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							searchEditText
									.setHint(getResources()
											.getString(
													R.string.friends_search_hint));
							searchHintLayout.setVisibility(View.GONE);
							searchIcon.setVisibility(View.VISIBLE);
						} else {
							searchHintLayout.setVisibility(View.VISIBLE);
						}
					}
				});

		selectTipLayout = (RelativeLayout) this
				.findViewById(R.id.select_contact_tip);
		unselectImageView = (ImageView) this
				.findViewById(R.id.unselect_contact_imgview);
		unselectImageView.setOnClickListener(this);

	}

	private void initData() {

		friendsDataManager = AppDataManager.getInstance(this);
		friendList = friendsDataManager.getFriends();
		circleManager = friendsDataManager.getFriendIndex();
		selectedFriendIds = new ArrayList<Long>();

		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();
		clientCallback = new MyClientInstCallback(this);

		// Each loader takes the next free `itemId` and returns the one after its last row, so the
		// three sections number on without gaps.
		int length = loadFriends(0);
		friendItemCount = items.size();
		length = loadGroupContacts(length);
		localItemCount = items.size() - friendItemCount;
		loadDeviceContacts(length);

		adapter = new ContactSelectAdapter(getApplicationContext(), items,
				friendItemCount, localItemCount, alphabeticBar);
		adapter.setSelectionListener(this);
		listView.setAdapter(adapter);
		// With no rows at all, the empty-state layout replaces the list and the letter bar is
		// hidden.
		if (items.isEmpty()) {
			noFriendLayout.setVisibility(View.VISIBLE);
			alphabeticBar.setVisibility(View.GONE);
		}

		// Done only acts if this extra is non-empty.
		groupName = getIntent().getStringExtra("NewGroupName");
		 
	}

	private int loadFriends(int length) {
		// Rebuilt on every call, so it holds only the friends kept by the filter below.
		selectedFriends = new FriendList();

		CryptoKeyManager manager = new CryptoKeyManager();
		if (null != friendList) {
			for (Friend item : friendList) {
				if (null != item) {
					// Only friends for which `removeFriendPubKey` returns true are offered;
					// `addIfAbsent` drops duplicates.
					if (manager.removeFriendPubKey(item.userId)) {
						selectedFriends.addIfAbsent(item);
					}
				}
			}
		}

		// These rows get itemType 1 and consecutive ids starting at the passed `length`.
		for (Friend friend : selectedFriends) {
			if (null != friend) {
				ContactItem item = new ContactSelectAdapter.ContactItem();
				item.itemId = length;
				item.friend = friend;
				item.itemType = 1;// FRIEND

				items.add(item);
				length++;
			}
		}
		return length;
	}

	private int loadDeviceContacts(int length) {
		ArrayList<Contact> devices = SystemContactsAccess
				.getPhoneInviteDataGroupedByContact(getApplicationContext());
		if (null != devices && !devices.isEmpty()) {
			// Sorting by the `Contact` natural order fixes the row order that the letter bar
			// relies on.
			Collections.sort(devices);
			for (Contact item : devices) {
				ContactItem citem = new ContactSelectAdapter.ContactItem();
				citem.itemId = length;
				citem.contact = item;
				citem.itemType = 3;// SYSTEM_CONTACT

				items.add(citem);
				length++;
			}
		}
		return length;
	}

	private int loadGroupContacts(int length) {
		ContactList groups = friendsDataManager.getGroups();
		if (null != groups && !groups.isEmpty()) {
			Collections.sort(groups);
			for (Contact item : groups) {
				if (null != item) {
					// Null contacts and contacts without any number are skipped; the rest get
					// itemType 2.
					if (null == item.numbers || item.numbers.isEmpty()) {
						continue;
					}
				} else {
					continue;
				}

				ContactItem gitem = new ContactSelectAdapter.ContactItem();
				gitem.itemId = length;
				gitem.contact = item;
				gitem.itemType = 2;// GROUP_CONTACT

				items.add(gitem);
				length++;
			}
		}
		return length;
	}

	@Override
	protected void onResume() {
		super.onResume();
		alphabeticBar.bindActivity(this);
		alphabeticBar.setListView(listView);
		alphabeticBar.setHight(alphabeticBar.getHeight());
		searchEditText.addTextChangedListener(searchWatcher);
		// Callbacks reach `handler` only between this registration and the unregistration in
		// `onPause`, so a response that arrives while paused is not handled here.
		clientCallback.registHandler(handler);
		jucore.registInstCallback(clientCallback);
		adapter.resumeImageLoading();
	}

	@Override
	protected void onPause() {
		super.onPause();
		jucore.unRegistInstCallback();
		searchEditText.removeTextChangedListener(searchWatcher);
		adapter.pauseImageLoading();
	}

	@Override
	protected void onDestroy() {
		// Dismissing a dialog still showing keeps its window from outliving the destroyed
		// activity.
		adapter.stopImageLoading();
		dismissProgress(progressDialog);
		super.onDestroy();
	}

	private void dismissProgress(LoadingDialog progressDialog) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contacts_search_cancel_btn:
			searchEditText.setText("");
			break;
		case R.id.group_add_member_back_button:
			finish();
			break;
		case R.id.group_add_member_done_btn:
			if (!StringUtil.isEmpty(groupName)) {

				// The showing dialog works as a guard, so a second tap cannot send a second
				// `createGroup` while the first is pending.
				if (!progressDialog.isShowing()) {
					progressDialog.show();
					GroupHelper.createGroup(groupName);
					AnalyticsReporter.sendEvent(this, "Friends", "新建圈子-添加完成", null,
							0L);
				}
			}
			break;
		case R.id.unselect_contact_imgview:
			// Mirrors onLastHiddenDeselected: hides the tip and gives the list its full height
			// back.
			adapter.clearHiddenSelection();
			selectTipLayout.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
			params.bottomMargin = 0;
			listView.setLayoutParams(params);
			break;
		}
	}

	private void updateGroupMembers() {
		collectSelectedFriendIds();
		selectedContacts = new Vector<GroupContact>();
		// Always empty: a new group removes nobody, and its length 0 is sent with it.
		long[] removedIds = new long[0];

		collectSelectedContacts(selectedContacts, removedIds);
		// Only friends found in `friendList` become `GroupContact`s, so a selection of device or
		// group contacts alone skips the server update.
		if (selectedContacts.size() > 0) {
			clientInstance.UpdateGroupUsers(CmdCookieAndTag.getIncCmdCookie(),
					CmdCookieAndTag.getIncCmdTag(), circle.circleId,
					selectedContacts, removedIds, removedIds.length);
			Logger.log("presetcircle", "updateGroupUser 000");
		} else {
			// remaining selections are invited by SMS
			if ((adapter.getSelectedCount() - selectedContacts.size()) > 0) {
				// In this branch `selectedContacts` is empty, so any selection at all starts the
				// SMS invite.
				Logger.log("presetcircle", "updateGroupUser 111");
				startInviteThread();
			} else {
				// Nothing is selected, so the activity finishes at once with the new circle id.
				Logger.log("presetcircle", "updateGroupUser 222");
				setResult(RESULT_OK, getIntent().putExtra("NewCircleID",
						newCircleId));
				finish();
			}
		}
	}

	public void collectSelectedContacts(Vector<GroupContact> groupContactList,
			long[] removedIds) {
		// A selected id with no matching friend is skipped, so the vector can be shorter than
		// `selectedFriendIds`.
		if (null != selectedFriendIds && selectedFriendIds.size() > 0) {
			for (int i = 0; i < selectedFriendIds.size(); i++) {
				long userId = selectedFriendIds.get(i);
				Friend friend = friendList.findByUserId(userId);
				if (null != friend) {
					GroupContact groupContact = new GroupContact();
					groupContact.displayName = friend.nickName;
					groupContact.publicUserId = friend.kID;
					groupContact.userID = friend.userId;

					groupContactList.add(groupContact);
				}
			}
		}
	}

	private void collectSelectedFriendIds() {
		// Cleared first, so ids from an earlier call do not add up.
		selectedFriendIds.clear();
		ArrayList<ContactSelectAdapter.ContactItem> selected = adapter
				.getSelectedItems();
		if (null != selected && !selected.isEmpty()) {
			for (ContactItem ite : selected) {
				if (null != ite) {
					// Reads `friend.userId` from every non-null selected item, so this expects
					// `getSelectedItems` to return friend rows.
					selectedFriendIds.add(ite.friend.userId);
				}
			}
		}
	}

	/**
	 * Built on the activity's thread, so the callback results and the invite thread's result are
	 * all handled there in arrival order.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Create response: builds the local circle with the server's group id, then goes on to
			// the member update.
			case 12: {
				Logger.log("presetcircle", "WHAT_OnAddGroupResponse");
				long groupUserID = msg.getData().getLong("groupUserID");

				// for circle stats
				AnalyticsReporter.trackOnce(
						GroupAddMemberWhenCreateActivity.this, "firstNewCircle_ga",
						"Circle", "create_a_circle", null);

				// `addCircle` returns an index that `getById` turns back into the `Circle` object,
				// which is then given the server id.
				long friendIndex = circleManager.addCircle(groupName);
				circle = circleManager.getById(friendIndex);
				circle.circleId = groupUserID;
				newCircleId = groupUserID;

				UserProfile currentUser = AppDataManager.peekInstance()
						.getCurrentUser();
				// memberCount and sortType are loaded with the current user's user id and account id
				// here. obtainChatGroup receives those two fields next.
				circle.memberCount = currentUser.userId;
				circle.sortType = AppDataManager.peekInstance()
						.getCurrentUserId();
				circleManager.detachFriend(circle);

				IncomingMessageHandler.obtainChatGroup(
						GroupAddMemberWhenCreateActivity.this, circle.circleId,
						3, circle.sortType,
						circle.memberCount);

				// save the preset-group-flag if need
				int groupPresetType = getIntent().getIntExtra(
						"GroupPresetType", 0);
				// Only preset types 1 to 3 are saved; the default 0 and anything else are ignored.
				if (groupPresetType > 0
						&& groupPresetType < 4) {
					PresetGroupHelper.savePresetFlag(
							GroupAddMemberWhenCreateActivity.this,
							groupPresetType);
				}

				// 添加完成以后
				updateGroupMembers();

				break;

			}

			// Member-update response for the circle created in case 12.
			case 9: {
				Logger.log("presetcircle", "add group member");

				long updateCircleId = msg.getData().getLong("circleId");
				// A response for any other circle ends the screen with RESULT_OK but without the
				// "NewCircleID" extra.
				if (updateCircleId == circle.circleId) {
					circleManager.addMembers(circle, selectedFriendIds);

					memberIds = CircleMemberDao.getData1Array(circle.circleId,
							GroupAddMemberWhenCreateActivity.this);
					// `userIds` holds only the friends just added, in `selectedContacts` order,
					// while `memberIds` is the circle's whole stored member list.
					userIds = new long[selectedContacts.size()];
					for (int i = 0; i < selectedContacts.size(); i++) {
						GroupContact contact = selectedContacts.get(i);
						userIds[i] = contact.userID;
					}
					GroupManager.updateGroupMembers(updateCircleId, memberIds,
							null, userIds);

					// Every stored member id, not just the new ones, gets the signal.
					for (long friendId : memberIds) {
						ChatActionSender.sendSignalType29(friendId);
					}

					// make key for new group
					ChatKeySender s = new ChatKeySender();
					long groupCU_ID = AppDataManager.peekInstance()
							.getCurrentUser().userId;
					int null_userId = AppDataManager.peekInstance()
							.getCurrentUserId();

					s.sendChatKeyToUsers(newCircleId, groupCU_ID, 3,
							GroupAddMemberWhenCreateActivity.this, null_userId,
							userIds);

					// remaining selections are invited by SMS
					if (adapter.getSelectedCount() - selectedContacts.size() > 0) {
						// For example, 5 selected rows with 3 found friends leave 2 to invite by
						// SMS.
						Logger.log("presetcircle", "add group member -->inviteContact");
						startInviteThread();
					} else {
						dismissProgress(progressDialog);
						setResult(RESULT_OK, getIntent().putExtra(
								"NewCircleID", newCircleId));
						finish();
					}

				} else {
					Logger.log("presetcircle", "updateCircleId != mCircle.circleId");
					dismissProgress(progressDialog);
					setResult(RESULT_OK);
					finish();
				}
				break;
			}

			// Result of `inviteRunnable`: the dialog closes in either case, but SMS goes out only
			// when a device id came back.
			case 0: {
				Logger.log("presetcircle", "invite contact");
				dismissProgress(progressDialog);

				String deviceID = msg.getData().getString("deviceID");
				if (!StringUtil.isEmpty(deviceID)) {
					sendInviteSms(deviceID);
					setResult(RESULT_OK, getIntent().putExtra("NewCircleID",
							newCircleId));
					finish();
				} else {
					// Finishing without `setResult` leaves the default RESULT_CANCELED.
					finish();
				}
				break;
			}

			// The screen stays open behind the timeout dialog until OK is tapped, which then
			// finishes with RESULT_OK.
			case 16: {
				dismissProgress(progressDialog);

				MessageDialog dialog = new MessageDialog(
						GroupAddMemberWhenCreateActivity.this);
				dialog.setTitle(R.string.timeout_title);
				dialog.setMessage(R.string.timeout_content);
				dialog.setSinglePositiveButton(R.string.ok,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								setResult(RESULT_OK);
								finish();
							}
						});
				dialog.show();

				break;
			}

			default:
				break;
			}
		}
	};

	/**
	 * Runs on its own thread and only passes the device id back through `handler`, so the SMS,
	 * dialog and `finish` calls happen on the handler's thread.
	 */
	private Runnable inviteRunnable = new Runnable() {
		@Override
		public void run() {
			Logger.log("presetcircle", "enter run()");

			String deviceId = SelectPhoneActivity.fetchDeviceId(newCircleId,
					GroupAddMemberWhenCreateActivity.this);
			// Message 0 carries the id under "deviceID", which case 0 reads back.
			Message msg = handler.obtainMessage();
			msg.what = 0;
			Bundle data = new Bundle();
			data.putString("deviceID", deviceId);
			msg.setData(data);
			handler.sendMessage(msg);

			Logger.log("presetcircle", "leave run()");
		}
	};

	private void startInviteThread() {
		// A new thread per call; each call ends with one message 0.
		Thread thread = new Thread(inviteRunnable);
		thread.start();
	}

	private void sendInviteSms(String deviceId) {
		ArrayList<ContactSelectAdapter.ContactItem> selected = adapter
				.getHiddenSelectedItems();
		// Only the hidden selections are invited; with none, no SMS is sent and nothing is
		// tracked.
		if (null == selected || selected.isEmpty()) {
			return;
		}

		// Gathers every non-null number of each contact, so a contact with 2 numbers gets two
		// messages.
		List<String> phoneNumbers = new ArrayList<String>();
		for (ContactItem ite : selected) {
			if (null != ite) {
				List<ContactField> numbers = ite.contact.numbers;
				if (null == numbers || numbers.isEmpty()) {
					continue;
				}

				for (ContactField one : numbers) {
					if (null != one) {
						phoneNumbers.add(one.value);
					}

				}
			}
		}

		// The device id is put into the invite text through the string resource's format
		// placeholder.
		String messageContent = String.format(getResources().getString(
				R.string.invite_message_content), deviceId);
		PhoneUtil.sendMessageToNumbers(phoneNumbers, messageContent,
				getApplicationContext());

		// for stats number who is invited
		AnalyticsReporter.trackOnce(this, "firstSendCircleInviteSMS_ga",
				"Circle", "send_first_invite_sms_in_circle", null);
		// The event value counts contacts, not numbers: 2 contacts holding 3 numbers report 2.
		AnalyticsReporter.sendEvent(this, "Circle", "send_invite_sms_in_circle",
				null, selected.size());
	}

	private TextWatcher searchWatcher = new TextWatcher() {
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
			// Trimmed, so a query of only spaces counts as empty and restores the full list.
			String key = s.toString().trim();

			if (StringUtil.isEmpty(key)) {
				searchCancelButton.setVisibility(View.GONE);
			} else {
				searchCancelButton.setVisibility(View.VISIBLE);
			}

			// The letter bar shows only for the unfiltered list, and then only when there are
			// rows.
			filterContacts(key);
			if (!StringUtil.isEmpty(key)) {
				alphabeticBar.setVisibility(View.GONE);
			} else {
				if (null == items || items.isEmpty()) {
					alphabeticBar.setVisibility(View.GONE);
				} else {
					alphabeticBar.setVisibility(View.VISIBLE);
				}
			}

		}
	};

	private void filterContacts(String key) {
		// An empty key restores the full list with the original section sizes and starts no task.
		if (StringUtil.isEmpty(key)) {
			adapter.updateData(items, friendItemCount, localItemCount,
					alphabeticBar);
		} else {
			// Each non-empty key starts a new task that filters in the background.
			new SearchContactsTask().execute(key);
		}
	}

	private class SearchContactsTask
			extends
			AsyncTask<String, Void, ArrayList<ContactSelectAdapter.ContactItem>> {

		/**
		 * Written in `doInBackground` and read in `onPostExecute`; AsyncTask makes the background
		 * write visible there.
		 */
		private int[] offsets;

		@Override
		protected ArrayList<ContactSelectAdapter.ContactItem> doInBackground(
				String... params) {
			return searchContacts(params);

		}

		@Override
		protected void onPostExecute(
				ArrayList<ContactSelectAdapter.ContactItem> result) {
			applySearchResult(result);
		}

		protected ArrayList<ContactSelectAdapter.ContactItem> searchContacts(
				String... key) {
			ArrayList<ContactSelectAdapter.ContactItem> result = new ArrayList<ContactItem>();

			if (key[0] == null || key[0].equals("")) {
				result.addAll(items);
				offsets = new int[] { friendItemCount, localItemCount };
			} else {
				// `GroupHelper.filterContacts` fills `result` and returns the two section sizes of
				// the filtered rows.
				offsets = GroupHelper.filterContacts(result, key[0], items);
			}

			return result;
		}

		protected void applySearchResult(
				ArrayList<ContactSelectAdapter.ContactItem> result) {
			// `offsets[0]` and `offsets[1]` are the friend and group-contact counts within
			// `result`.
			adapter.updateData(result, offsets[0], offsets[1], alphabeticBar);
		}
	}

	@Override
	public void onFirstHiddenSelected() {
		selectTipLayout.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
		// The bottom margin keeps the tip bar at the bottom from covering the list's last rows.
		params.bottomMargin = getResources().getDimensionPixelSize(
				R.dimen.space_73);
		listView.setLayoutParams(params);
	}

	@Override
	public void onLastHiddenDeselected() {
		// Undoes `onFirstHiddenSelected` once no hidden selection is left.
		selectTipLayout.setVisibility(View.GONE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
		params.bottomMargin = 0;
		listView.setLayoutParams(params);
	}
}
