/*
 * Lets the user pick people to add to an existing circle, named by the "circleId" intent extra,
 * and pick phone contacts to invite by message. At creation it builds one flat item list: friends
 * who have a crypto key and are not yet members, then group contacts that have phone numbers, then
 * local phone contacts. It hands that list to ContactSelectAdapter together with the start and
 * size of the middle block. The search box refilters the list, using a background task for
 * non-empty keywords. Pressing done adds the selected friends through GroupManager; if other
 * selections remain, a worker thread fetches a device id and posts it to messageHandler, which
 * sends the invite and closes the screen.
 */
package ws.cysano.im.ui.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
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
import ws.cysano.im.JucoreAdp.Jucore;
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
import ws.cysano.im.model.notify.GroupManager;
import ws.cysano.im.model.notify.GroupProfile;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.contacts.SelectPhoneActivity;
import ws.cysano.im.ui.group.adapter.ContactSelectAdapter;
import ws.cysano.im.ui.group.adapter.ContactSelectAdapter.ContactItem;
import ws.cysano.im.ui.group.adapter.ContactSelectAdapter.HiddenSelectionListener;
import ws.cysano.im.ui.group.helper.GroupHelper;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class GroupAddRecommendActivity extends BaseActivity implements OnClickListener, HiddenSelectionListener {
    private static final String TAG = "gam";
    private Button backButton;
    private Button doneButton;

    /**
     * Circle this screen adds to, read from the "circleId" extra with 0 when absent; delete
     * broadcasts are compared against it.
     */
    private long circleId;
    private ContactSelectAdapter adapter;
    private Jucore jucore;
    private MyClientInstCallback instCallback;
    private ListView listView;
    /**
     * Rebuilt on each done press from the selected user ids that match a friend; its size decides
     * whether members are added.
     */
    Vector<GroupContact> selectedContacts;

    private AppDataManager contactModel;
    private FriendListCache phoneContactManager;
    private FriendList friendList;
    /**
     * Working set of friends eligible for adding; loadFriendItems fills it and then removes
     * current members from it.
     */
    private FriendList recommendFriends;
    private Circle circle;
    private RelativeLayout noFriendLayout;
    private LoadingDialog progressDialog;

    /**
     * recommendStart is the list position where the group-contact block begins and recommendCount
     * is its size; both go to the adapter with the full list and are restored when the search is
     * cleared.
     */
    private int recommendCount;
    private int recommendStart;
    private QuickAlphabeticBar alphabeticBar;
    private View headerView;

    private LinearLayout searchHintLayout;
    private ImageView searchIcon;
    private EditText searchEdit;
    private ImageView searchCancelBtn;
    private ImageView unselectBtn;
    private RelativeLayout selectTipLayout;

    final int typeFriend = 2;
    final int typeGroup = 3;

    /**
     * User ids of selected friend items, cleared and refilled by collectSelectedIds before each
     * use.
     */
    private List<Long> selectedUserIds = null;

    private ArrayList<ContactItem> contactItems = new ArrayList<ContactItem>();
    /**
     * Item id given to the first friend item; ids then rise by one across all three blocks.
     */
    private final int defaultValue = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.group_add_member);
        // Views come first because initData hands alphabeticBar and the list to the adapter and
        // may hide the done button and index bar.
        initViews();
        initData();
        registerCircleReceiver();

    }

    private void initViews() {
        backButton = (Button) findViewById(R.id.group_add_member_back_button);
        backButton.setOnClickListener(this);

        doneButton = (Button) findViewById(R.id.group_add_member_done_btn);
        doneButton.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.group_add_member_listView);

        noFriendLayout = (RelativeLayout) findViewById(R.id.group_add_member_no_friend);

        progressDialog = new LoadingDialog(this);
        alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);

        // head view
        LayoutInflater inflater = getLayoutInflater();
        headerView = inflater.inflate(R.layout.dial_contact_friend_head_search, null);
        searchEdit = (EditText) headerView.findViewById(R.id.contacts_search_edittext);
        searchCancelBtn = (ImageView) headerView.findViewById(R.id.contacts_search_cancel_btn);
        searchCancelBtn.setOnClickListener(this);
        listView.addHeaderView(headerView);

        searchHintLayout = (LinearLayout) headerView.findViewById(R.id.search_middle_hint_ll);
        searchIcon = (ImageView) headerView.findViewById(R.id.messages_search_imageview);
        searchEdit.setHint("");
        // The hint text is only set once the field gains focus; the centred hint layout hides on
        // focus and returns on focus loss, while the search icon stays visible once shown.
        searchEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchEdit.setHint(getResources().getString(R.string.friends_search_hint));
                    searchHintLayout.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.VISIBLE);
                } else {
                    searchHintLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        selectTipLayout = (RelativeLayout) findViewById(R.id.select_contact_tip);
        unselectBtn = (ImageView) findViewById(R.id.unselect_contact_imgview);
        unselectBtn.setOnClickListener(this);
    }

    private void initData() {
        contactModel = AppDataManager.getInstance(this);
        friendList = contactModel.getFriends();
        this.phoneContactManager = contactModel.getFriendIndex();

        selectedUserIds = new ArrayList<Long>();
        jucore = Jucore.getInstance();

        instCallback = new MyClientInstCallback(this);

        recommendFriends = new FriendList();

        circleId = getIntent().getLongExtra("circleId", 0);

        String from = getIntent().getStringExtra("from");
        if (from != null && from.equals("FriendActivity")) {
        }

        circle = findCircle(circleId);
        // Each loader returns the next free item id, so ids stay unique across blocks. With 5
        // eligible friends and 3 group contacts with numbers, friends get ids 0 to 4,
        // recommendStart is 5, recommendCount is 3, and local contacts start at id 8.
        int index = loadFriendItems(defaultValue);

        recommendStart = contactItems.size();
        index = loadCandidateItems(index);
        recommendCount = contactItems.size() - recommendStart;

        loadLocalContactItems(index);

        adapter = new ContactSelectAdapter(getApplicationContext(), contactItems, recommendStart, recommendCount, alphabeticBar);
        adapter.setSelectionListener(this);
        listView.setAdapter(adapter);

        // With no items at all, the empty-state layout replaces the done button and the index bar.
        if (contactItems.isEmpty()) {
            noFriendLayout.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.GONE);
            alphabeticBar.setVisibility(View.GONE);
        }
    }

    private BroadcastReceiver circleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only a deletion of the circle shown here closes the screen; a broadcast without
            // extras is ignored.
            if (BroadcastActions.actionDeleteCircle.equals(action)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    long cid = bundle.getLong("circleId");
                    if (circleId == cid) {
                        GroupAddRecommendActivity.this.finish();
                    }
                }
            }
        }
    };
    private void registerCircleReceiver() {
        final IntentFilter filter = new IntentFilter(BroadcastActions.actionDeleteCircle);
        registerReceiver(circleReceiver, filter);
    }
    
    /**
     * load friends not in the group
     * 
     * @param index first hidden id to assign
     */
    private int loadFriendItems(int index) {
        int k = index;
        CryptoKeyManager keyManager = new CryptoKeyManager();
        /** 加载好友 */
        if (friendList != null) {
            for (Friend friend : friendList) {
                // Only friends for whom the key manager holds a key are eligible; null entries are
                // skipped.
                if (friend != null && keyManager.hasKey(friend.userId)) {
                    recommendFriends.addIfAbsent(friend);
                }
            }
        }

        // Drops every eligible friend whose userId matches a stored member of this circle; removal
        // goes through the iterator so the set can shrink while it is walked.
        List<GroupProfile> profiles = CircleMemberDao.getMembersByCId(circleId, this);
        for (GroupProfile profile : profiles) {
            Iterator<Friend> it = recommendFriends.iterator();
            while (it.hasNext()) {
                Friend f = it.next();
                if (f.userId == profile.userId) {
                    it.remove();
                }
            }
        }
        for (Friend friend : recommendFriends) {
            if (friend != null) {
                ContactItem item = new ContactItem();
                item.itemId = k++;
                item.friend = friend;
                // Type 1 marks friend items; group contacts use 2 and local phone contacts use 3.
                item.itemType = 1;
                contactItems.add(item);
            }
        }
        return k;
    }

    /**
     *
     * <p>Function:load contact items of local </p>
     */
    private int loadLocalContactItems(int index) {
        int k = index;
        // Local contacts are sorted by their natural order and all added, taking the ids after the
        // group-contact block; a null or empty result adds nothing.
        ArrayList<Contact> contactData = SystemContactsAccess.getPhoneInviteDataGroupedByContact(getApplicationContext());
        if (contactData != null && !contactData.isEmpty()) {
            Collections.sort(contactData);
            for (Contact contact : contactData) {
                ContactItem item = new ContactItem();
                item.itemId = k++;
                item.contact = contact;
                item.itemType = 3;
                contactItems.add(item);
            }
        }

        return k;
    }

    private int loadCandidateItems(int index) {
        int k = index;
        // Group contacts are sorted and kept only when they have at least one number; a null or
        // empty list returns the index unchanged, which makes recommendCount 0.
        ContactList contactData = contactModel.getGroups();
        if (contactData == null || contactData.isEmpty()) {
            return k;
        }
        Collections.sort(contactData);
        for (Contact contact : contactData) {
            if (contact != null && contact.numbers != null && !contact.numbers.isEmpty()) {
                ContactItem item = new ContactItem();
                item.itemId = k++;
                item.contact = contact;
                item.itemType = 2;
                contactItems.add(item);
            }
        }
        return k;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The index bar is rebound to this activity and the list on every resume.
        alphabeticBar.bindActivity(this);
        alphabeticBar.setListView(listView);

        alphabeticBar.setHight(alphabeticBar.getHeight());

        // Watcher, callback handler and image loading are attached here and detached in onPause,
        // so search and server callbacks only act while the screen is in front.
        searchEdit.addTextChangedListener(searchWatcher);

        instCallback.registHandler(messageHandler);
        jucore.registInstCallback(instCallback);

        adapter.resumeImageLoading();
    }

    @Override
    protected void onPause() {
        super.onPause();

        jucore.unRegistInstCallback();

        searchEdit.removeTextChangedListener(searchWatcher);

        adapter.pauseImageLoading();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        adapter.stopImageLoading();

        hideDialog(progressDialog);

        // The receiver registered in onCreate is released here, after any showing dialog is
        // dismissed.
        if (circleReceiver != null) {
            unregisterReceiver(circleReceiver);
        }
    }

    private void hideDialog(LoadingDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * find the circle according to circleId from circleList
     * 
     * @param circleId
     * @return
     */
    private Circle findCircle(long circleId) {
        // Scans the whole circle list and keeps the last entry whose circleId matches; returns
        // null when none does, which makes the done button skip adding members.
        Circle circle = null;
        for (int i = 0; i < phoneContactManager.size(); i++) {
            circle = circleId == phoneContactManager.get(i).circleId ? phoneContactManager.get(i) : circle;
        }
        return circle;
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.group_add_member_back_button: {
            this.finish();
            break;
        }

        case R.id.group_add_member_done_btn: {
            // Selected ids are gathered first because fillGroupContacts builds group contacts only
            // from them.
            collectSelectedIds();
            selectedContacts = new Vector<GroupContact>();
            long[] contactIds = new long[0];
            fillGroupContacts(selectedContacts, contactIds);
            // Members are added only when at least one selected id still matches a friend and the
            // circle was found; the current member count is passed with the ids.
            if (selectedContacts.size() > 0 && circle != null) {
                GroupManager.addMembers(selectedUserIds, circle.memberCount, circle.circleId, this);
                ChatActionSender.sendSignalType20(circle.memberCount);
            }

            // Selections not turned into group contacts count as invitations: with 4 selected
            // items of which 1 became a group contact, inviteCount is 3, so the loading dialog
            // shows and the invite thread starts; with 0 the screen closes at once.
            int hiddenCount = adapter.getSelectedCount();
            int inviteCount = hiddenCount - selectedContacts.size();
            if (inviteCount > 0) {
                progressDialog.show();
                startInviteThread();
            } else {
                finish();
            }
            break;
        }

        case R.id.contacts_search_cancel_btn:
            searchEdit.setText("");
            break;

        case R.id.unselect_contact_imgview:
            // Same layout reset as onLastHiddenDeselected, applied after clearing every hidden
            // selection at once.
            adapter.clearHiddenSelection();
            selectTipLayout.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) listView.getLayoutParams();
            params.bottomMargin = 0;
            listView.setLayoutParams(params);
            break;
        default:
            break;
        }
    }

    public void fillGroupContacts(Vector<GroupContact> groupContacts, long[] contactIds) {
        if (selectedUserIds == null || selectedUserIds.size() <= 0) {
            return;
        }

        // Ids without a matching friend are skipped, so the vector can end up shorter than the id
        // list.
        for (int i = 0; i < selectedUserIds.size(); i++) {
            long userId = selectedUserIds.get(i);
            Friend friend = friendList.findByUserId(userId);
            if (friend != null) {
                GroupContact groupContact = new GroupContact();
                groupContact.displayName = friend.nickName;
                groupContact.publicUserId = friend.kID;
                groupContact.userID = friend.userId;
                groupContacts.add(groupContact);
            }
        }

    }

    /**
     * get selected items' id
     */
    private void collectSelectedIds() {
        // Cleared first so a second done press does not repeat earlier ids; null items are
        // skipped.
        selectedUserIds.clear();
        ArrayList<ContactItem> selectedContactItems = adapter.getSelectedItems();
        if (selectedContactItems == null || selectedContactItems.isEmpty()) {
            return;
        }
        for (ContactItem item : selectedContactItems) {
            if (item != null)
            	selectedUserIds.add(item.friend.userId);
        }
    }

    private TextWatcher searchWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            // The keyword is trimmed, so whitespace alone counts as empty and restores the full
            // list.
            String keyword = s.toString().trim();
            if (StringUtil.isEmpty(keyword)) {
                searchCancelBtn.setVisibility(View.GONE);
            } else {
                searchCancelBtn.setVisibility(View.VISIBLE);
            }
            filterContacts(keyword);
            // The index bar is hidden during a search and shown again only when the full list has
            // items.
            if (!StringUtil.isEmpty(keyword)) {
                alphabeticBar.setVisibility(View.GONE);
            } else if (contactItems != null && !contactItems.isEmpty()) {
                alphabeticBar.setVisibility(View.VISIBLE);
            } else {
                alphabeticBar.setVisibility(View.GONE);
            }
        }
    };

    private void filterContacts(String keyword) {
        if (StringUtil.isEmpty(keyword)) {
            // An empty keyword restores the full list on the UI thread; any other keyword is
            // searched on a background task.
            adapter.updateData(contactItems, recommendStart, recommendCount, alphabeticBar);
        } else {
            new ContactSearchTask().execute(new String[]{keyword});
        }
    }

    private class ContactSearchTask extends AsyncTask {
        /**
         * Block start and size for the result list, set in doInBackground and read in
         * onPostExecute on the UI thread.
         */
        private int[] counts;

        protected Object doInBackground(Object[] params) {
            return search((String[]) params);
        }

        protected void onPostExecute(Object result) {
            showResults((ArrayList<ContactItem>) result);
        }

        protected ArrayList<ContactItem> search(String... params) {
            ArrayList<ContactItem> items = new ArrayList<ContactItem>();
            if (params[0] != null && !params[0].equals("")) {
                // GroupHelper fills items with matches from the full list and returns the start
                // and size of their group-contact block, in the order updateData takes them.
                counts = GroupHelper.filterContacts(items, params[0], contactItems);
            } else {
                items.addAll(contactItems);
                counts = new int[2];
                counts[0] = recommendStart;
                counts[1] = recommendCount;
            }
            return items;
        }

        protected void showResults(ArrayList<ContactItem> items) {
            adapter.updateData(items, counts[0], counts[1], alphabeticBar);
        }
    };

    private Runnable inviteRunnable = new Runnable() {
        @Override
        public void run() {
            // The device id is fetched on a worker thread and travels as the "deviceID" string of
            // a what-0 message, so sending and finishing happen on messageHandler's thread.
            String deviceId = SelectPhoneActivity.fetchDeviceId(circleId, GroupAddRecommendActivity.this);
            Message deviceIdMessage = messageHandler.obtainMessage();
            deviceIdMessage.what = 0;
            Bundle bundle = new Bundle();
            bundle.putString("deviceID", deviceId);
            deviceIdMessage.setData(bundle);
            messageHandler.sendMessage(deviceIdMessage);
        }
    };

    private void startInviteThread() {
        new Thread(inviteRunnable).start();
    }

    private void sendInviteMessage(String deviceId) {
        // Only hidden-selected items are invited; every non-null number of each item's contact is
        // collected, so a contact with two numbers is messaged on both.
        final ArrayList<ContactItem> selectedInvitee = adapter.getHiddenSelectedItems();
        if (selectedInvitee == null || selectedInvitee.isEmpty()) {
            return;
        }
        List<String> allNumbers = new ArrayList<String>();
        for (ContactItem item : selectedInvitee) {
            if (item == null) {
                continue;
            }
            List<ContactField> numbers = item.contact.numbers;
            if (numbers == null || numbers.isEmpty()) {
                continue;
            }
            for (ContactField number : numbers) {
                if (number == null) {
                    continue;
                }

                allNumbers.add(number.value);
            }
        }
        // The device id fills the format slot of the invite text resource, and one text goes to
        // all collected numbers.
        String msg = String.format(getResources().getString(R.string.invite_message_content), deviceId);
        PhoneUtil.sendMessageToNumbers(allNumbers, msg, getApplicationContext());
    }

    Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Logger.info(TAG, "invite contact");
                    // The dialog is dismissed in every case, but the invite is sent and the screen
                    // closed only when a non-empty device id came back; otherwise the screen stays
                    // open.
                    hideDialog(progressDialog);
                    String deviceId = msg.getData().getString("deviceID");
                    if (!StringUtil.isEmpty(deviceId)) {
                        sendInviteMessage(deviceId);
                        finish();
                    }
                    break;
                default:
                    break;
            }
        }
    };

	/**
	 * Shows the tip and raises the list's bottom margin by space_73 to leave room for it.
	 */
	@Override
	public void onFirstHiddenSelected() {
		selectTipLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) listView.getLayoutParams();
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.space_73);
        listView.setLayoutParams(params);
	}

	/**
	 * Reverses onFirstHiddenSelected once no hidden item remains selected.
	 */
	@Override
	public void onLastHiddenDeselected() {
		selectTipLayout.setVisibility(View.GONE);
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
        params.bottomMargin = 0;
        listView.setLayoutParams(params);
	}
}
