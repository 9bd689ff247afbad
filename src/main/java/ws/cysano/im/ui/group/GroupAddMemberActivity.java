/*
 * Lets the user pick people to add to one existing group, and sends SMS invites to chosen phone
 * contacts. At creation it builds a single list of selectable items: friends not yet in the group,
 * then entries from the session's groups, then address-book contacts. Tapping done sends the
 * selected friends to the client instance as a group update, or starts the invite thread when only
 * non-friends are picked. Results return as messages to uiHandler, which updates local membership,
 * pushes chat keys and may then chain into the invite. The contacts vector and selectedFriendIds
 * are filled in onClick and read later in the handler, so they carry state from the request to its
 * reply.
 */
package ws.cysano.im.ui.group;

import android.content.res.Resources;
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
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.database3.CircleMemberDao;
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
import ws.cysano.im.model.notify.GroupProfile;
import ws.cysano.im.model.notify.GroupManager;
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

public class GroupAddMemberActivity extends BaseActivity implements View.OnClickListener,
		HiddenSelectionListener {
	private Button backButton;
	private Button doneButton;
	private ListView memberListView;
	private ContactSelectAdapter memberAdapter;
	private ArrayList<ContactSelectAdapter.ContactItem> items = new ArrayList<ContactItem>();
	private MyClientInstCallback instCallback;
	private Jucore jucore;
	private IClientInstanceBase clientInstance;
	private AppDataManager session;
	private FriendList friendList;
	/**
	 * Friends that pass the key check in addFriendItems and are not already members of the group.
	 */
	private FriendList candidateFriends;
	private FriendListCache circleManager;
	private Circle circle;
	/**
	 * Rebuilt from the adapter's selection on every done tap, then read again when the
	 * member-update reply arrives.
	 */
	private List<Long> selectedFriendIds = null;
	private RelativeLayout noFriendLayout;
	private LoadingDialog loadingDialog;
	private final int initialValue = 0;
	
	private View searchHeaderView;
	private EditText searchEdit;
	private ImageView searchCancelButton;
	/**
	 * Number of leading friend items (type 1) in items, passed to the adapter so it can split the
	 * list into sections.
	 */
	private int friendCount;
	/**
	 * Number of type-2 items that follow the friends in items; address-book items come after them
	 * and are not counted here.
	 */
	private int contactCount;
	private LinearLayout searchHintLayout;
	private ImageView searchIcon;
	private QuickAlphabeticBar alphabeticBar;
	
	private RelativeLayout selectTipLayout;
	private ImageView unselectButton;
	
    private long circleId;
    
    /**
     * Assigned on each done tap and read in case 9 of uiHandler, so it must still hold the
     * request's members when the reply arrives.
     */
    Vector<GroupContact> contacts;  
    private long[] circleMemberIds;
    /**
     * Ids of the users sent in the last update, in the same order as contacts.
     */
    private long[] selectedUserIds;
	
	/**
	 * Dismisses only a dialog that is non-null and showing, so it is harmless to call after
	 * onDestroy has cleared loadingDialog.
	 */
	private void dismissLoading(LoadingDialog d) {
		if (d != null && d.isShowing()) {
			d.dismiss();
		}
	}
	
	/**
	 * Sends one SMS text to every number of every hidden-selected contact, with the fetched device
	 * id placed into the invite_message_content format string.
	 */
	private void sendInviteMessage(String did) {
		ArrayList<ContactSelectAdapter.ContactItem> contactItems = memberAdapter.getHiddenSelectedItems();
		if (contactItems == null || contactItems.isEmpty()) {
			return;
		}
		List<String> numberList = new ArrayList<String>();
		for (ContactItem contactItem : contactItems) {
			if (contactItem == null) {
				continue;
			}
			Contact c = contactItem.contact;
			List<ContactField> numbers = c.numbers;
			if (numbers == null || numbers.isEmpty()) {
				continue;
			}
			// A contact with three numbers adds three entries, so that person gets the text on
			// each number.
			for (ContactField cf : numbers) {
				if (cf != null) {
					numberList.add(cf.value);
				}
			}
		}
		
		Resources rs = getResources();
		String msgContent = String.format(rs.getString(R.string.invite_message_content), did);
		PhoneUtil.sendMessageToNumbers(numberList, msgContent, getApplicationContext());
	}

	/**
	 * Handles messages with what 16 and 9, which come through instCallback once onResume registers
	 * this handler, and what 0, which comes from inviteTask.
	 */
	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle data = null;
			switch (msg.what) {
			// Request timed out: the loading dialog is dismissed and the activity stays open, so
			// the user can tap done again.
			case 16:
				dismissLoading(loadingDialog);
				MessageDialog md = new MessageDialog(GroupAddMemberActivity.this);
				md.setTitle(R.string.timeout_title);
				md.setMessage(R.string.timeout_content);
				md.setSinglePositiveButton(R.string.ok, null);
				md.show();
				break;
			case 9:
			    Logger.info("gam", "add group member");
                data = msg.getData();
                long circleId = data.getLong("circleId");
                // A reply for a different group only closes the activity and changes no local
                // state.
                if (circleId == circle.circleId) {
                    circleManager.addMembers(circle, selectedFriendIds);
                    // Member ids are read back from the database after addMembers, so the list
                    // reflects what was stored.
                    circleMemberIds = CircleMemberDao.getData1Array(circle.circleId, GroupAddMemberActivity.this);
                    
                    // collect the ids of the users added to the group
                    selectedUserIds = new long[contacts.size()];
                    for (int i=0; i<contacts.size(); i++) {
                        GroupContact contact = contacts.get(i);
                        selectedUserIds[i] = contact.userID;
                        
                    }
                    
                    // The null argument is passed in the slot between the full member list and the
                    // added users.
                    GroupManager.updateGroupMembers(circleId, circleMemberIds, null, selectedUserIds);
                    
                    // Sends signal 29 to every member id returned by the DAO.
                    for (long user:circleMemberIds) {
                        ChatActionSender.sendSignalType29(user);
                    }
                    
                    
                    // resend chat key
                    ChatKeySender keySender = new ChatKeySender();
                    // myKIDIndex is the settings user id and myKID is the current user id; both go
                    // to the key sender with mode 3 and the added user ids.
                    long myKIDIndex = AppDataManager.current().getOrCreateUserSettings().userId;
                    int myKID = AppDataManager.current().getCurrentUserId();
                    // If a chat key already exists for this group it is resent, otherwise a new
                    // key is sent to the added users.
                    if (keySender.hasChatKey(GroupAddMemberActivity.this.circleId, myKIDIndex, 3)) {
                        keySender.resendChatKey(GroupAddMemberActivity.this.circleId,
                                myKIDIndex, 3, GroupAddMemberActivity.this,
                                myKID, selectedUserIds);
                    } else {
                        keySender.sendChatKeyToUsers(GroupAddMemberActivity.this.circleId,
                                myKIDIndex, 3, GroupAddMemberActivity.this,
                                myKID, selectedUserIds);
                    }
                    
                    setResult(RESULT_OK);
                    
                    // More selected items than friends sent means some non-friend contacts were
                    // picked. For example, 5 selected with 3 friend contacts leaves 2, so the
                    // invite thread runs and keeps the loading dialog up until case 0.
                    if (memberAdapter.getSelectedCount() - contacts.size() > 0) {
                        startInviteTask();
                    } else {
                        dismissLoading(loadingDialog);
                        finish();
                    }
                } else {
                    dismissLoading(loadingDialog);
                    finish();
                }			    
			    break;
				
			// Invite result: the SMS is sent only when a non-empty device id was fetched, and the
			// activity finishes either way.
			case 0:
			    Logger.info("gam", "invite contact");
				dismissLoading(loadingDialog);
				data = msg.getData();
				String deviceID = data.getString("deviceID");
				if (!StringUtil.isEmpty(deviceID)) {
				    sendInviteMessage(deviceID);
					finish();
				} else {
					finish();
				}
				break;
			
			default:
				break;
			}
		}
	};
	
	/**
	 * Runs on a worker thread because fetching the device id may block; the result goes back to
	 * uiHandler as what 0 with a deviceID extra.
	 */
	private Runnable inviteTask = new Runnable() {

		@Override
		public void run() {
			String deviceID = SelectPhoneActivity.fetchDeviceId(circleId, GroupAddMemberActivity.this);
			Message msg = uiHandler.obtainMessage();
			msg.what = 0;
			Bundle bundle = new Bundle();
			bundle.putString("deviceID", deviceID);
			msg.setData(bundle);
			uiHandler.sendMessage(msg);
		}
	};
	
	private void startInviteTask() {
		Thread t = new Thread(inviteTask);
		t.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested after
        // content is set.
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

		memberListView = (ListView) findViewById(R.id.group_add_member_listView);
		noFriendLayout = (RelativeLayout) findViewById(R.id.group_add_member_no_friend);

		loadingDialog = new LoadingDialog(this);
		loadingDialog.setCancelable(false);
		
		alphabeticBar = (QuickAlphabeticBar)findViewById(R.id.quickAlphabeticBar1);
		
		// add search contacts
        searchHeaderView = getLayoutInflater().inflate(R.layout.dial_contact_friend_head_search, null);
        searchEdit = (EditText) searchHeaderView.findViewById(R.id.contacts_search_edittext);
        searchCancelButton = (ImageView) searchHeaderView.findViewById(R.id.contacts_search_cancel_btn);
        searchCancelButton.setOnClickListener(this);
        
        // add head search
        memberListView.addHeaderView(searchHeaderView);
        
        // add hint
        searchHintLayout = (LinearLayout) searchHeaderView.findViewById(R.id.search_middle_hint_ll);
        searchIcon = (ImageView) searchHeaderView.findViewById(R.id.messages_search_imageview);
        
        // The edit field starts with no hint while the layout's centered hint is shown; focus
        // swaps the centered hint for the real one.
        searchEdit.setHint("");
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    String searchHint = GroupAddMemberActivity.this.getResources()
                            .getString(R.string.friends_search_hint);
                    searchEdit.setHint(searchHint);
                    searchHintLayout.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.VISIBLE);
                } else {
                    // Losing focus brings the centered hint back but leaves the search icon
                    // visible.
                    searchHintLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        
        selectTipLayout = (RelativeLayout) findViewById(R.id.select_contact_tip);
        unselectButton = (ImageView) findViewById(R.id.unselect_contact_imgview);
        unselectButton.setOnClickListener(this);
	}

	/**
	 * Must run after initViews, because it reads alphabeticBar, memberListView, noFriendLayout and
	 * doneButton.
	 */
	private void initData() {
		session = AppDataManager.getInstance(this);
		friendList = session.getFriends();
		circleManager = session.getFriendIndex();
		selectedFriendIds = new ArrayList<Long>();

		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();
		instCallback = new MyClientInstCallback(this);

		// result is a running item id passed through the three builders. For example, 4 friends
		// get ids 0 to 3, 2 group entries get 4 and 5, and address-book contacts start at 6.
		int result = initialValue;
		result = addFriendItems(result);
		friendCount = items.size();
		result = addCircleMemberItems(result);
		contactCount = items.size() - friendCount;
		result = addGroupItems(result);

		memberAdapter = new ContactSelectAdapter(getApplicationContext(), items, friendCount, contactCount, alphabeticBar);
		memberAdapter.setSelectionListener(this);
		memberListView.setAdapter(memberAdapter);
		// With nothing to select, the done button and the alphabet bar are hidden and a
		// placeholder is shown.
		if (items.isEmpty()) {
			noFriendLayout.setVisibility(View.VISIBLE);
			doneButton.setVisibility(View.GONE);
			alphabeticBar.setVisibility(View.GONE);
		}
	}

	/**
	 * add friends who does NOT pre-exist in current group to items.
	 */
	private int addFriendItems(int result) {
		// Must run first among the builders, because it sets circleId and circle, which later code
		// reads.
		candidateFriends = new FriendList();
		
	    // A missing extra gives 0, and findCircle then returns null unless some circle has id 0.
	    circleId = getIntent().getLongExtra("circleId", 0);

		this.circle = findCircle(circleId);

		
		CryptoKeyManager cryptoManager = new CryptoKeyManager();
		if (friendList != null) {
			Iterator<Friend> iterator = friendList.iterator();
			while (iterator.hasNext()) {
				Friend f = iterator.next();
				// A friend is kept only when removeFriendPubKey returns true for its user id;
				// addIfAbsent drops duplicates.
				if (f != null && cryptoManager.removeFriendPubKey(f.userId)) {
					candidateFriends.addIfAbsent(f);
				}
			}
		}

		// remove those in group already
		ArrayList<GroupProfile> cm = CircleMemberDao.getMembersByCId(circleId, this);
		for (GroupProfile f : cm) {
			for (Iterator<Friend> iteroa = candidateFriends.iterator(); iteroa.hasNext();) {
				Friend o = iteroa.next();
				if (o.userId == f.userId) {
					iteroa.remove();
				}
			}
		}

		for (Iterator<Friend> iter = candidateFriends.iterator(); iter.hasNext();) {
			Friend friend = iter.next();
			if (friend != null) {
				ContactItem item = new ContactItem();
				// Type 1 marks a friend item; collectSelectedFriendIds reads item.friend from the
				// adapter's selected items.
				item.itemId = result++;
				item.friend = friend;
				item.itemType = 1;
				items.add(item);
			}
		}
		return result;
	}
	
	/**
	 * add addressbook contacts to items.
	 */
	private int addGroupItems(int oldResult) {
		int result = oldResult;
		// Address-book contacts become type-3 items after all others, sorted by Contact's natural
		// order.
		ArrayList<Contact> contactList = SystemContactsAccess
				.getPhoneInviteDataGroupedByContact(getApplicationContext());
		if (contactList == null || contactList.isEmpty()) {
			return result;
		}
		// sort
		Collections.sort(contactList);
		for (Contact c : contactList) {
			ContactItem item = new ContactItem();
			item.itemId = result++;
			item.contact = c;
			item.itemType = 3;
			items.add(item);
		}
		return result;
	}
	
	private int addCircleMemberItems(int oldResult) {
		int result = oldResult;
		// Entries from the session's groups become type-2 items; entries with no phone numbers are
		// skipped because they cannot be invited.
		ContactList contactList = session.getGroups();
		
		if (contactList == null || contactList.isEmpty()) {
			return result;
		}
		// sort
		Collections.sort(contactList);
		for (Contact c : contactList) {
			if (c == null || c.numbers == null || c.numbers.isEmpty()) {
				continue;
			}
			ContactItem item = new ContactItem();
			item.itemId = result++;
			item.contact = c;
			item.itemType = 2;
			items.add(item);
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The bar's height is read here rather than in onCreate, since in onCreate it may not have
		// been laid out yet.
		alphabeticBar.bindActivity(this);
		alphabeticBar.setListView(memberListView);
		alphabeticBar.setHight(alphabeticBar.getHeight());
		searchEdit.addTextChangedListener(searchWatcher);
		// The handler and callback registration here is mirrored in onPause, and image loading is
		// resumed and paused in the same pair.
		instCallback.registHandler(uiHandler);
		jucore.registInstCallback(instCallback);
		memberAdapter.resumeImageLoading();
	}

	@Override
	protected void onPause() {
		super.onPause();
		jucore.unRegistInstCallback();
		searchEdit.removeTextChangedListener(searchWatcher);
		memberAdapter.pauseImageLoading();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		memberAdapter.stopImageLoading();
		// The reference is cleared after dismissing, so later dismissLoading calls see null and do
		// nothing.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * Scans every circle and keeps the last one whose id matches; returns null when none matches.
	 */
	private Circle findCircle(long circleId) {
		Circle result = null;

		for (int i = 0; i < circleManager.size(); i++) {
			result = (circleId == circleManager.get(i).circleId) ? circleManager.get(i) : result;
		}

		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contacts_search_cancel_btn:
		    searchEdit.setText("");
            break;
		case R.id.group_add_member_back_button:
			finish();
			break;
		case R.id.group_add_member_done_btn:
			// add selected Friend to users.

			collectSelectedFriendIds();
			contacts = new Vector<GroupContact>();
			// No guests are ever sent; the array has length 0 and that length is passed as the
			// count.
			long[] guestMembers = new long[0];
			collectGroupContacts(contacts, guestMembers);
			// The update is sent only when at least one friend resolved and the circle was found;
			// the reply then drives case 9 of uiHandler.
			if (contacts.size() > 0 && circle != null) {
				loadingDialog.show();
		        this.clientInstance.UpdateGroupUsers(CmdCookieAndTag
		        		.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(),
		        		circle.circleId, contacts, guestMembers,
		        		guestMembers.length);
		        
			} else if (memberAdapter.getSelectedCount() - contacts.size() > 0) {
				// start inviting when no friend contacts are selected
			    loadingDialog.show();
				// Only non-friend contacts were selected, so there is no membership update and the
				// device id fetch starts at once.
				startInviteTask();
			} else {
				finish();
			}
			
			break;
		case R.id.unselect_contact_imgview:
			// Clears the hidden selection and resets the list's bottom margin in the same way as
			// onLastHiddenDeselected.
			memberAdapter.clearHiddenSelection();
			selectTipLayout.setVisibility(View.GONE);
			RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) memberListView.getLayoutParams();
			lp.bottomMargin = 0;
			memberListView.setLayoutParams(lp);
			break;
		default:
			break;
		}
	}

	public void collectGroupContacts(Vector<GroupContact> contacts,
			long[] guestMembers) {

		// Ids whose friend is no longer in friendList are skipped, so contacts can end up shorter
		// than selectedFriendIds.
		if (selectedFriendIds != null && selectedFriendIds.size() > 0) {
			for (int i = 0; i < selectedFriendIds.size(); i++) {
				long lUserId = selectedFriendIds.get(i).longValue();
				
				Friend f = friendList.findByUserId(lUserId);
				if (f == null) {
					continue;
				}
				GroupContact contact = new GroupContact();
				contact.displayName = f.nickName;
				contact.publicUserId = f.kID;
				contact.userID = f.userId;
				contacts.add(contact);
			}
		}
	}

	/**
	 * collect the user ids of the selected friends.
	 */
	private void collectSelectedFriendIds() {
		// Cleared first so a second tap on done does not add the ids twice.
		selectedFriendIds.clear();
		ArrayList<ContactSelectAdapter.ContactItem> fItems = memberAdapter.getSelectedItems();
		if (fItems == null || fItems.isEmpty()) {
			return;
		}
		for (ContactItem item : fItems) {
			if (item == null) {
				continue;
			}
			// Reads item.friend directly, so every non-null item returned by getSelectedItems must
			// carry a friend.
			selectedFriendIds.add(item.friend.userId);
		}
	}

	/** 
	 * When user unselect the last hidden contact, hide the unselect tip.
	 */
	@Override
	public void onLastHiddenDeselected() {
		selectTipLayout.setVisibility(View.GONE);
		RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) memberListView.getLayoutParams();
		lp.bottomMargin = 0;
		memberListView.setLayoutParams(lp);
	}
	
	/** 
	 * show the tip when the first hidden contact is selected.
	 */
    @Override
    public void onFirstHiddenSelected() {
        selectTipLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) memberListView.getLayoutParams();
        // The list's bottom margin is raised by the space_73 dimension while the tip is showing;
        // both unselect paths set it back to 0.
        lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.space_73);
        memberListView.setLayoutParams(lp);
    }
    
    /**
     * Searches contacts in the background.
     */
    private class SearchTask extends AsyncTask<String, Integer, ArrayList<ContactItem>> {
        /**
         * Holds the friend and contact counts of the last search; set in doInBackground and read
         * in onPostExecute, so it is not shared between tasks.
         */
        private int[] matchCounts;
        
        @Override
        protected ArrayList<ContactItem> doInBackground(String... params) {
            return searchContacts(params);
        }

        @Override
        protected void onPostExecute(ArrayList<ContactItem> result) {
            applyResults(result);
        }

        protected ArrayList<ContactItem> searchContacts(String... params) {
            ArrayList<ContactItem> mConstactItems = new ArrayList<ContactItem>();
            // A null or empty keyword returns every item with the full section counts; otherwise
            // GroupHelper fills the list and returns the two counts.
            if (params[0] == null || params[0].equals("")) {
                mConstactItems.addAll(items);
                matchCounts = new int[2];
                matchCounts[0] = friendCount;
                matchCounts[1] = contactCount;
            } else {
                matchCounts = GroupHelper.filterContacts(mConstactItems, params[0], items);
            }
            return mConstactItems;
        }

        protected void applyResults(ArrayList<ContactItem> result) {
            // Runs on the UI thread and swaps the adapter data using the counts found in the
            // background.
            memberAdapter.updateData(result, matchCounts[0], matchCounts[1], alphabeticBar);
        }
    } 
    
    private void filterContacts(String keyword) {
        // An empty keyword restores the full list right away with no task; any other keyword
        // starts a new background search.
        if (StringUtil.isEmpty(keyword)) {
            memberAdapter.updateData(items, friendCount, contactCount, alphabeticBar);
        } else {
            /** Search the friends matching my search terms */
            new SearchTask().execute(keyword);
        }
    } 
    
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

        @Override
        public void beforeTextChanged(CharSequence arg0,
                int arg1, int arg2, int arg3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The text is trimmed, so input of only spaces counts as empty, hides the cancel
            // button and restores the full list.
            String keyword = editable.toString().trim();
            // for remove icon
            if (StringUtil.isEmpty(keyword)) {
                searchCancelButton.setVisibility(View.GONE);
            } else {
                searchCancelButton.setVisibility(View.VISIBLE);
            }
           
            // for search
            filterContacts(keyword);

            // show alphabeticBar
            if (!StringUtil.isEmpty(keyword)) {
                // The alphabet bar is shown only while no keyword is entered and there is at least
                // one item.
                alphabeticBar.setVisibility(View.GONE);
            } else if(items == null || items.isEmpty()) {
                alphabeticBar.setVisibility(View.GONE);
            } else {
            	alphabeticBar.setVisibility(View.VISIBLE);
            }
        }
    };
}
