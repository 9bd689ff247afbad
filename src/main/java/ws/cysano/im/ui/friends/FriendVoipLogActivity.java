/*
 * Lists the VoIP call history with one friend or one local contact, with swipe-to-delete rows and
 * a clear-all button. A nonzero "kexinId" extra selects friend mode; otherwise contactId,
 * contactName, isHidden and photoId describe a contact. History is loaded on a background thread
 * into a fresh CallRecordList and handed to the main-thread handler as message 2. The handler
 * filters it into callList and queues message 3, which pushes the list to the adapter and hides
 * the loading dialog. A history-update broadcast repeats the load, and deletions change the stored
 * records, callList and the adapter together so that row positions stay aligned.
 */
package ws.cysano.im.ui.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ws.cysano.im.database3.CallLogDb;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.calllog.CallRecord;
import ws.cysano.im.model.calllog.CallRecordList;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.contacts.ContactsDetailsShowActivity1;
import ws.cysano.im.ui.friends.adapter.VoipLogAdapter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.ui.view.swipeListView.SwipeMenu;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuCreator;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuItem;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuListView;
import ws.cysano.im.util.AvatarImageLoader;
import ws.cysano.im.util.AvatarLoader;
import ws.cysano.im.util.FriendPhotoLoader;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.privatecall.R;

public class FriendVoipLogActivity extends BaseActivity implements OnClickListener,OnItemClickListener,SwipeMenuListView.OnMenuItemClickListener{
	private ImageView backView;
	private SwipeMenuListView callListView;
	private Button clearButton;
	private ImageView photoView;

	private TextView nameView;
	private TextView idView;

	private RelativeLayout dialLayout;
	private RelativeLayout smsLayout;

	private AvatarImageLoader avatarLoader;
	private AvatarLoader photoLoader;
	private VoipLogAdapter adapter;

	private LoadingDialog loadingDialog;

	private Friend friend;
	/**
	 * Filtered, sorted subset of callHistoryManager shown by the adapter. deleteCall relies on its
	 * indices matching adapter positions.
	 */
	private List<CallRecord> callList;// call log list
	/**
	 * 0 means contact mode. Any other value selects friend mode.
	 */
	private long kexinId; // friend's kexinid
	private String friendName;// friend's name
	private long contactId;//person id
	private long photoId;//photo id
	private boolean isHidden;//is hidden contact
	private String contactName;//person name
	
	private final int typeDial = 1;
	private final int typeSms = 2;
	/**
	 * Only typeCall is passed to showConfirmDialog here, which selects its clear-all branch.
	 */
	private final int typeCall = 3;

	private final int modeAll = 1;
	private final int modeContact = 2;
	private final int modeFriend = 3;

	/**
	 * Replaced by the list from each background load when message 2 is handled.
	 */
	private CallRecordList callHistoryManager = null;
	private AppDataManager modelManager;
	private ContactList contactsManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friend_voip_call_history);
		// Views must exist before initData fills them and before initListeners attaches to them.
		initViews();
		initData();
		initListeners();
	}

	private void initViews() {
		backView = (ImageView) findViewById(R.id.call_history_back_btn);
		clearButton = (Button) findViewById(R.id.call_history_clear_btn);
		callListView = (SwipeMenuListView) findViewById(R.id.call_history_current_listView);

		photoView = (ImageView) findViewById(R.id.friend_info_add_photo_img);
		nameView = (TextView) findViewById(R.id.friend_info_fullname_textview);
		idView = (TextView) findViewById(R.id.friend_info_kexin_id_text);

		dialLayout = (RelativeLayout) findViewById(R.id.friends_child_dial_rl);
		smsLayout = (RelativeLayout) findViewById(R.id.friends_child_sms_rl);

		loadingDialog = new LoadingDialog(this);
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.setCancelable(false);

	}

	private void initData() {
		modelManager = AppDataManager.getInstance(FriendVoipLogActivity.this);
		contactsManager = modelManager.getGroups();
		callList = new ArrayList<CallRecord>();
		callHistoryManager = new CallRecordList();
		adapter = new VoipLogAdapter(this);
		callListView.setAdapter(adapter);
		callListView.setDivider(null);

		Intent intent = getIntent();
		if (intent != null) {
			photoLoader = new AvatarLoader(this,R.drawable.contact_friend_bg);

			kexinId = intent.getLongExtra("kexinId", 0);
			// Contact mode: the name and photo come from the intent extras instead of a friend
			// lookup.
			if(kexinId == 0){
				// contact log
				contactId = intent.getLongExtra("contactId", 0);
				contactName = intent.getStringExtra("contactName");
				nameView.setText(contactName);
				isHidden = intent.getBooleanExtra("isHidden", false);
				photoId = intent.getLongExtra("photoId", 0);
				
				// For a hidden contact, the avatar loads by contactId. The local contact record is
				// removed, and it is dropped from the index only when syncState and status are
				// both 0. RESULT_OK tells the caller that something changed.
				if(isHidden){
					avatarLoader = new AvatarImageLoader(this, R.drawable.contact_friend_bg);
					avatarLoader.loadAvatar(photoView, contactId);
					//set the show information
					idView.setText(R.string.call_history_type_security);
					
					// remove local contact
					Contact contact = contactsManager
							.getById(contactId);
					if (contact != null) {
						contact.removeLocal(this);
						if (contact.syncState == 0
								&& contact.status == 0) {
							contactsManager.removeFromIndex(contactId);
						}
					}
					
					setResult(RESULT_OK);
				} else {
					photoLoader.loadPhoto(photoView, photoId);
				}
			}else{
				// friend log
				friend = modelManager.getFriends().getFriendById(kexinId);
				// An unknown kexinId closes the screen. The return skips loading the history and
				// building the swipe menu.
				if(friend == null){
					// friend not exist.
					finish();
					return;
				}
				friendName = friend.getName();
				// The name and security label are set only for a non-empty name.
				if(friendName != null && !friendName.equals("")){
					nameView.setText(friendName);
					idView.setText(R.string.call_history_type_security);
				}
				
				// Unread missed calls are marked read in the database, the in-memory counter is
				// zeroed, and a broadcast asks the bottom bar to recount.
				if(friend.unConCall > 0) {
					CallLogDb.markMissedCallsReadByKId(this, friend.kID);
					friend.unConCall = 0;
					sendUpdateBroadcast();
					
					setResult(RESULT_OK);
				}
				
				loadFriendPhoto(friend);
			}
		}
		// The loading dialog stays up until message 3 is handled.
		showLoading();
		// show current call log
		reloadHistory();
		initSwipeMenu();
	}

	private void initListeners() {
		backView.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		dialLayout.setOnClickListener(this);
		smsLayout.setOnClickListener(this);
		photoView.setOnClickListener(this);
		
		callListView.setOnMenuItemClickListener(this);
		callListView.setOnItemClickListener(this);
		
		IntentFilter filter = new IntentFilter(
				"ws.cysano.im.model.constant.ACTION_UPDATE_VOIP_CALL_HISTORY");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(updateReceiver, filter);
		}
	}

	private void updateClearButton(List<CallRecord> list) {
		// INVISIBLE keeps the button's space, so the header layout does not shift when the list
		// empties.
		if (list.isEmpty()) {
			clearButton.setVisibility(View.INVISIBLE);
		} else {
			clearButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Converts density-independent pixels to pixels. For example, 90dp at density 2.0 gives 180px,
	 * and the cast truncates any fraction.
	 */
	private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
	/**
	 * Each row gets a single delete item, which onMenuItemClick receives as index 0.
	 */
	private void initSwipeMenu() {
		
		// create menu
		SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(dpToPx(90));
                // set item title
                deleteItem.setTitle(getString(R.string.array_delete));
                // set item title fontsize
                deleteItem.setTitleSize(15);
                deleteItem.setBold(true);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        callListView.setMenuCreator(creator);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (updateReceiver != null) {
			unregisterReceiver(updateReceiver);
		}

		try {
			// Drops any queued list-loaded or list-ready messages so they do not update views
			// after destroy.
			handler.removeMessages(2);
			handler.removeMessages(3);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void loadFriendPhoto(final Friend f) {
		FriendPhotoLoader loader = new FriendPhotoLoader(this, R.drawable.contact_friend_bg);
		loader.displayPhoto(photoView, f.phoId);
	}

	/**
	 * The database read runs off the main thread. Each load builds a new CallRecordList, so the
	 * handler swaps the whole reference instead of mutating a shared list.
	 */
	private void reloadHistory() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				CallRecordList loaded = new CallRecordList();
				loaded.load(FriendVoipLogActivity.this);
				handler.obtainMessage(2, loaded).sendToTarget();
			}
		}).start();
	}

	/**
	 * Runs on the main thread from message 2. Filtering finishes before message 3 hands callList
	 * to the adapter.
	 */
	private void refreshList() {
		filterCalls();
		handler.sendEmptyMessage(3);
	}
	

	/**
	 * Friend mode keeps calls with this friendId and status 1. Contact mode keeps the status-0
	 * calls whose sessionId (the calllog's contactId column) is this contactId. Both keep only the
	 * current user's calls, and the result is ordered by CallRecord's natural order.
	 */
	private void filterCalls() {
		callList.clear();
		if (kexinId > 0) {
			for (CallRecord c : callHistoryManager) {
				// Example: with kexinId 42, a record with friendId 42 and status 1 that belongs to
				// the current user is kept; status 0 or another user's record is skipped.
				if (c != null && c.friendId == (kexinId)
						&& c.status == 1
						&& c.userId == modelManager.getCurrentUserId()) {
					callList.add(c);
				}
			}
		} else {
			for (CallRecord c : callHistoryManager) {
				if (c != null && c.status == 0 && c.sessionId == contactId
						&& c.userId == modelManager.getCurrentUserId()) {
					callList.add(c);
				}
			}
		}

		Collections.sort(callList);
	}

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter admits only this action, so the check guards against nothing else
			// arriving.
			if (intent.getAction().equals(
					"ws.cysano.im.model.constant.ACTION_UPDATE_VOIP_CALL_HISTORY")) {
				reloadHistory();
				
			}
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				// msg.obj is the list built by reloadHistory.
				callHistoryManager = (CallRecordList) msg.obj;
				refreshList();
				break;
			case 3:
				adapter.setCalls(callList);
				dismissLoading();
				updateClearButton(callList);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Ignores taps that follow too quickly, so a double tap does not open two screens or two
		// calls.
		if (DoubleClickGuard.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.call_history_back_btn:
			finish();
			break;
		case R.id.call_history_clear_btn:
			showConfirmDialog(typeCall, 0);
			break;
		case R.id.friend_info_add_photo_img:
		case R.id.friend_info_id_layout:
			// Friend mode looks the friend up again and opens its details. Contact mode opens
			// contact details with the hidden flag.
			if (kexinId > 0) {
				// Friend
				FriendList friendList = modelManager.getFriends();
				Friend profile = friendList
						.getFriendById((kexinId));
				openFriendDetails(profile);
			} else {
				// Contacts
				openContactDetails(contactId, isHidden);
			}
			break;
		case R.id.friends_child_dial_rl:
			// dial
			dialFriend(friend);
			break;
		case R.id.friends_child_sms_rl:
			// send message
			messageFriend(friend);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Any row dials the friend. In contact mode dialFriend does nothing, because kexinId is 0.
		dialFriend(friend);
	}

	private void dismissLoading() {
		// Skips dismissing while the activity is finishing or when the dialog is not showing.
		if (loadingDialog != null && loadingDialog.isShowing()
				&& !FriendVoipLogActivity.this.isFinishing()) {
			loadingDialog.dismiss();
		}
	}

	private void showLoading() {
		if (loadingDialog != null && !loadingDialog.isShowing()
				&& !FriendVoipLogActivity.this.isFinishing()) {
			loadingDialog.show();
		}
	}

	@Override
	public void onMenuItemClick(int position, SwipeMenu menu, int index) {
		switch (index) {
        case 0:
            // delete
        	deleteCall(position);
            break;
        default:
            break;
        }
	}
	
	private void deleteCall(int position) {
		// Deletes a row without asking. The record is removed from storage, callList and the
		// adapter at the same position, and the screen closes with RESULT_OK once no rows remain.
		if (!adapter.isEmpty()) {
			CallRecord call = adapter.getCall(position);

			if (call != null) {
				callHistoryManager.removeByCallId(call.callId, this);
				callList.remove(position);

				adapter.removeItem(position);

				updateClearButton(callList);

				if (adapter.getCount() == 0) {
					setResult(RESULT_OK);
					finish();
				}
			}
		}
	}

	/**
	 * Type 2 deletes the row at position. Type 3 clears everything: it deletes the friend's stored
	 * calls in friend mode and the contact's ordinary calls in contact mode, then closes.
	 */
	private void showConfirmDialog(int type, final int position) {
		MessageDialog dialog;
		switch (type) {
		case 2:
			dialog = new MessageDialog(this);
			dialog.setTitle(R.string.clear_call_history_title);
			dialog.setMessage(R.string.loginfailedlist_activity_dialog_clean_one);
			dialog.setPositiveButton(
					R.string.loginfailedlist_activity_dialog_clean_ok,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							deleteCall(position);
						}
					});

			dialog.setNegativeButton(
					R.string.loginfailedlist_activity_dialog_clean_cancel, null);

			dialog.show();
			break;
		case 3:
			dialog = new MessageDialog(this);
			dialog.setTitle(R.string.clear_call_history_title);
			dialog.setMessage(R.string.are_you_sure_you_want_to_clear_call_history_with_this_person);
			dialog.setPositiveButton(
					R.string.loginfailedlist_activity_dialog_clean_ok,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Friend mode clears by friend id. Contact mode clears by session id,
							// the same field filterCalls matches against contactId.
							if (kexinId > 0) {
								callHistoryManager
										.removeByFriendId(kexinId,
												FriendVoipLogActivity.this);
							} else {
								callHistoryManager
										.removeBySessionId(contactId,
												FriendVoipLogActivity.this);
							}
							callList.clear();
							adapter.clearItems();
							updateClearButton(callList);
							
							// RESULT_OK lets the caller refresh its own list after the clear.
							setResult(RESULT_OK);
							
							finish();
						}
					});
			dialog.setNegativeButton(
					R.string.loginfailedlist_activity_dialog_clean_cancel, null);
			dialog.show();
			break;
		default:
			break;
		}
	}

	private void openFriendDetails(Friend friend) {
		Intent intent = new Intent(this, FriendDetailsActivity.class);
		// A null friend starts nothing. Otherwise FriendDetailsActivity receives the friend's
		// userId.
		if (friend != null) {
			intent.putExtra("friendUserId", friend.userId);
			startActivity(intent);
		}
	}

	private void openContactDetails(long contactId, boolean isHidden) {
		Intent intent = new Intent(this, ContactsDetailsShowActivity1.class);
		// contacts_from carries the hidden flag to the contact details screen.
		intent.putExtra("from_friend_activity", false);
		intent.putExtra("contacts_id", contactId);
		intent.putExtra("contacts_from", isHidden);
		startActivity(intent);
	}

	private void dialFriend(Friend friend) {
		// Dialing and messaging act only in friend mode with a loaded friend.
		if (kexinId > 0 && friend != null) {
			PhoneUtil.startCallActivity(this, friend, friendName);
		}
	}

	private void messageFriend(Friend friend) {
		if (kexinId > 0 && friend != null) {
			PhoneUtil.openGroupChat(this, friend.userId);
		}
	}

	private void sendUpdateBroadcast() {
		Intent intent = new Intent(BroadcastActions.actionUpdateBottomCount);
		// setPackage limits delivery of this broadcast to receivers in this app.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
