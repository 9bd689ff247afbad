/*
 * Lets the user pick friends, and in one mode address-book entries, then acts on the choice: it
 * opens a one-to-one chat, reuses or creates a group with exactly those members, hands a share
 * target back to the caller, or re-sends a list of chat messages to the picked chats. The mode is
 * fixed once in initData. Friend mode fills the typed listItems and shows them through
 * FriendAdapter with an alphabet bar. The other mode shows the filtered friendList through
 * AddMemberAdapter. Both modes share friendList, excludedUserIds and the search watcher, and
 * initViews must run before initData because initData writes to the list view and header views.
 */
package ws.cysano.im.ui.friends;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PSTNPhoneNumber;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.CircleDao;
import ws.cysano.im.database3.CircleMemberDao;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.contact.SystemContactsAccess;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendGroupCreator;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.cleanup.MessageFileCleaner;
import ws.cysano.im.model.virtual_number.VirtualNumberHelper;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.albums.ShareActivity;
import ws.cysano.im.ui.chat.media.FileUtil;
import ws.cysano.im.ui.chat.message.MessageSender;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.ui.chat.nativechat.ChatKeySender;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.nativechat.UploadTaskCreator;
import ws.cysano.im.ui.chat.numbers.ChatMessageHelper;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.friends.adapter.FriendAdapter;
import ws.cysano.im.ui.friends.adapter.SmsInviteFriendAdapter;
import ws.cysano.im.ui.friends.search.FriendSearch;
import ws.cysano.im.ui.group.GroupSelectActivity;
import ws.cysano.im.ui.group.adapter.AddMemberAdapter;
import ws.cysano.im.ui.note.NewNoteActivity;
import ws.cysano.im.ui.private_document.PrivateDocShareActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberSelectToUseForRestActivity;
import ws.cysano.im.ui.privatenumber.PrivateSelectPhoneNumberActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PathUtil;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringConvertUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Handles its own clicks and touches: onClick dispatches on view id for the back, done and clear
 * buttons and two more ids, and onTouch never consumes an event.
 */
public class ChooseFriendActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    private Button backButton;
    /**
     * Shown from the start and later hidden or shown by updateDoneButton and
     * GroupSelectionListener.
     */
    public Button doneButton;
    private ImageView clearButton;
    private EditText searchEditText, headerSearchEditText;
    private ListView friendListView;
    private RelativeLayout chooseFriendLayout, headerSearchLayout, groupHeadLayout;
    private View headerView;

    private RelativeLayout topSearchLayout;
    private QuickAlphabeticBar quickAlphabeticBar;

    /**
     * Cached in initData and later used for the profile, friend list and circle list.
     */
    private AppDataManager appInstance;
    // 联系人集合
    private FriendList allFriends, friendList, searchResults;
    /**
     * Set only when not in friend mode; in friend mode it stays null and friendAdapter is used
     * instead.
     */
    private AddMemberAdapter groupAdapter; // 适配器
    /**
     * phoneNumber holds the own number returned by the number picker for request 2;
     * searchPhoneNumber holds the digits typed into the header search before that picker is
     * opened.
     */
    public String phoneNumber, searchPhoneNumber;
    /**
     * Last non-empty query handed to a search task, read again when the results are shown, to set
     * the adapter's highlight keyword.
     */
    private String lastSearchText;

    private FriendAdapter friendAdapter;
    /**
     * Filled by collectSelectedIds with the checked ids followed by every excluded id, so a
     * caller's existing chat members count as chosen in the no-source flow.
     */
    private List<Long> chooseIds;
    /**
     * Filled by collectSelectedIds with only the ids checked in the list, without the excluded
     * ones.
     */
    private ArrayList<Long> selectedFriendIds;

    // 点击 确定按钮之前界面跳转的界面名字
    private String fromActivity;

    // 取得相册页面传过来的集合
    private ArrayList<AlbumData> albumDatas;

    /**
     * Chooses between the two adapters, the search box location and the alphabet bar; it is
     * assigned only in initFriendMode.
     */
    private boolean isFriendMode = false;
    /**
     * Id of the current user, used as the owner key for every number, chat group and message
     * lookup below.
     */
    public int authorityId;
    /**
     * Own phone numbers of the current user, queried in initFriendMode; only their count is used
     * afterwards.
     */
    private ArrayList<PhoneBean> phoneBeans;

    /**
     * Read from the "groupType" extra; -1 when the extra is absent.
     */
    private int groupType;
    /**
     * When true, friend mode also lists group contacts and address-book contacts after the
     * friends.
     */
    private boolean isNeedContactsInForwardView;
    private boolean senderPart;// 是否是发送聊天, 默认为false
    /**
     * The single chat partner id when the sender flow starts from a one-to-one chat (groupType 0).
     */
    private long singleUserId;
    /**
     * Messages to forward, read only when a "from" extra is present; otherwise this stays null.
     */
    private ArrayList<ChatGroupMessage> messages;
    /**
     * Number of own phone numbers; 0 makes handlePhoneNumberSearch show the buy dialog instead of
     * the number picker.
     */
    private int phoneNumberCount;
    /**
     * When equal to "fromMessageSetting" this turns off friend mode, the list header and, for an
     * empty list, the search bar and done button.
     */
    private String fromMessageSetting;

    /**
     * Members of the chat the sender flow came from; copied into excludedUserIds.
     */
    private Set<Long> userIdSet = new HashSet<Long>();
    /**
     * Ids left out of the selectable list and out of search results; collectSelectedIds adds them
     * back to chooseIds.
     */
    private Set<Long> excludedUserIds = new HashSet<Long>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature must be requested before setContentView, or the platform throws.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.choose_friend);
        // Views are looked up first because initData attaches the header and adapter to them.
        initViews();
        initData();
        // Both calls depend on isFriendMode and friendList, which initData has just set.
        updateSearchLayout();
        updateDoneButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // friendAdapter exists only in friend mode, so the refresh and the alphabet bar binding
        // run only then; the bar is hidden in the other mode.
        if (isFriendMode) {
            friendAdapter.refresh();
            quickAlphabeticBar.bindActivity(this);
            quickAlphabeticBar.setListView(friendListView);
            // Hands the bar its own current height, read at this point in the lifecycle.
            quickAlphabeticBar.setHight(quickAlphabeticBar.getHeight());
            quickAlphabeticBar.setVisibility(View.VISIBLE);
        } else {
            quickAlphabeticBar.setVisibility(View.GONE);
        }

    }

    /**
     * In friend mode searching happens in the list header; otherwise it happens in the top bar.
     * Both fields share one text watcher.
     */
    private void updateSearchLayout() {
        if (isFriendMode) {
            headerSearchLayout.setVisibility(View.VISIBLE);
            topSearchLayout.setVisibility(View.GONE);
        } else {
            headerSearchLayout.setVisibility(View.GONE);
            topSearchLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Friend mode needs an active own number. Given that, it turns on when groupType is 10, when
     * there is no "from" extra, or when "from" is ChatListViewActivity, and the message-setting
     * flag then always turns it back off. Example: from ShareActivity with groupType 0 leaves it
     * false. The method reads intent-derived fields, so it must run after initData has read the
     * extras.
     */
    private void initFriendMode() {
        // The number list is queried even when friend mode stays off; only its size is used later.
        phoneBeans = PrivateNumberTableOperation
                .queryPhoneNumbers(authorityId + "", "query_text");
        boolean canUseKexin = PrivateNumberTableOperation.hasActivePhoneNumber(authorityId + "");
        if (canUseKexin) {
            if (10 == groupType || fromActivity == null
                    || "ChatListViewActivity".equals(fromActivity)) {
                isFriendMode = true;
            }
            if ("fromMessageSetting".equals(fromMessageSetting)) {
                isFriendMode = false;
            }
        }
    }

    /**
     * Acts only in the message-setting flow. An empty candidate list hides both the top search bar
     * and the done button, and a non-empty list shows them. The null checks let it be called
     * before the views or list exist.
     */
    private void updateDoneButton() {
        if (("fromMessageSetting".equals(fromMessageSetting)) && (friendList != null) && (topSearchLayout != null)
                && (doneButton != null)) {
            if (friendList.size() == 0) {
                topSearchLayout.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
            } else {
                topSearchLayout.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads the extras, builds the set of excluded ids, filters the friend list, chooses the mode,
     * then builds the matching adapter. The steps depend on each other in this order.
     */
    private void initData() {
        appInstance = AppDataManager.getInstance(this);
        authorityId = appInstance.getCurrentUserId();
        allFriends = appInstance.getFriends();

        Intent intent = getIntent();

        // Album items passed on to ChatListViewActivity when the source is ChatActivity.
        albumDatas = intent.getParcelableArrayListExtra("datas");
        fromActivity = intent.getStringExtra("from");
        fromMessageSetting = intent.getStringExtra("fromMessageSetting");
        groupType = intent.getIntExtra("groupType", -1);
        isNeedContactsInForwardView = intent.getBooleanExtra("isNeedContactsInForwardView", false); // 默认不需要
        senderPart = intent.getBooleanExtra("senderPart", false); // 默认不是发送聊天
        if (fromActivity != null) {
            // Without a "from" extra, messages stays null, so the forward paths that loop over it
            // must only be reached with a source set.
            messages = (ArrayList<ChatGroupMessage>) intent.getSerializableExtra("msgList");
        }

        // In the sender flow, "id" is a decimal string. In the other flow it is a serialized array
        // of Long values.
        if (intent != null) {
            if (senderPart) {
                // Case 0 excludes the one chat partner, case 2 excludes every member of the
                // circle, and any other group type excludes nobody. Long.parseLong needs a decimal
                // string here.
                switch (groupType) {
                case 0:
                    singleUserId = Long.parseLong(intent.getStringExtra("id"));
                    userIdSet.add(singleUserId);
                    break;
                case 2:
                    long groupId = Long.parseLong(intent.getStringExtra("id"));
                    List<Long> circleMemberIdL = CircleMemberDao.getData1List(groupId, this);
                    if (circleMemberIdL != null) {
                        userIdSet.addAll(circleMemberIdL);
                    }
                    break;
                default:
                    break;
                }

                // 在选择列表中排除已选择id
                if (userIdSet != null) {
                    excludedUserIds.addAll(userIdSet);
                }
            } else { // 不是发送聊天类型
                // Each element is cast to Long, so the array must hold Long objects; a missing
                // extra leaves nothing excluded.
                Object[] arrs = (Object[]) intent.getSerializableExtra("id");
                ArrayList<Long> arrayList = null;
                if (arrs != null) {
                    arrayList = new ArrayList<Long>();
                    for (int n = 0; n < arrs.length; n++) {
                        arrayList.add((Long) arrs[n]);
                    }
                }
                // 在选择列表中排除已选择id
                if (arrayList != null) {
                    excludedUserIds.addAll(arrayList);
                }
            }
        }

        // A friend is kept only when removeFriendPubKey returns true for its user id; addIfAbsent
        // also drops duplicate entries.
        CryptoKeyManager cryptoKeyManager = new CryptoKeyManager();
        friendList = new FriendList();
        if (allFriends != null) {
            for (Friend friend : allFriends) {
                // 只保留通过密钥检查的好友
                if (friend != null && cryptoKeyManager.removeFriendPubKey(friend.userId)) {
                    friendList.addIfAbsent(friend);
                }
            }
        }

        // 移除已选择的id
        Iterator<Friend> iterator = friendList.iterator();
        while (iterator.hasNext()) {
            Friend f = iterator.next();
            if (excludedUserIds.contains(f.userId)) {
                iterator.remove();
            }
        }

        // Must run after the extras above are read, since it tests fromActivity, groupType and
        // fromMessageSetting.
        initFriendMode();

        // The header carries the group entry and, in friend mode, the search box. It is added
        // before setAdapter below, as older ListView versions require.
        if ((fromMessageSetting == null) || (!"fromMessageSetting".equals(fromMessageSetting))) {
            friendListView.addHeaderView(headerView); // listview添加headerview
            updateHeaderVisibility();
        }

        if (isFriendMode) {
            // Stays 0 when the query returned null, which later sends a phone-number search to the
            // buy dialog.
            if (phoneBeans != null) {
                phoneNumberCount = phoneBeans.size();
            }

            // listItems and the two counts must be filled before the adapter is built, because the
            // adapter receives them in its constructor.
            computeListItems();
            friendAdapter = new FriendAdapter(ChooseFriendActivity.this, listItems, friendCount, groupItemCount, friendList,
                    quickAlphabeticBar);
            friendListView.setAdapter(friendAdapter);

            // Only the forward view that also lists contacts passes the own-number count on to the
            // adapter.
            if (isNeedContactsInForwardView) {
                friendAdapter.setPhoneNumberCount(phoneNumberCount);
            }
        } else {
            // The listener toggles the done button as checks change.
            groupAdapter = new AddMemberAdapter(ChooseFriendActivity.this, friendList, new GroupSelectionListener()); // 注意把头布局文件键在前面
            friendListView.setAdapter(groupAdapter);
        }

        // Opens group selection. For the listed sources it asks for a result under request code 1,
        // so onActivityResult can return or open the chosen group; for any other source it just
        // starts the screen. A second click within 1000 ms is ignored.
        groupHeadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!DoubleClickGuard.isFastClickWithin(1000L)) {

                    Intent intent = new Intent();
                    intent.putExtra("from", fromActivity);
                    intent.setClass(ChooseFriendActivity.this, GroupSelectActivity.class);

                    if ((fromActivity != null)
                            && (fromActivity.equals("ShareActivity") || fromActivity.equals("AlbumCameraActivity")
                                    || fromActivity.equals("ChatListViewActivity") || fromActivity.equals("NewNoteActivity")
                                    || fromActivity.equals("PasswordDetalisActivity") || fromActivity.equals("PrivateDocShareActivity") || fromActivity
                                        .equals("ChatActivity"))) {
                        startActivityForResult(intent, 1);
                    } else {
                        startActivity(intent);
                    }
                }
            }
        });

        // Created here, after the adapters; they are filled only when the done button is pressed.
        chooseIds = new ArrayList<Long>();
        selectedFriendIds = new ArrayList<Long>();
    }

    /**
     * Shows the group entry only when at least one active circle has a non-empty name. If the
     * circle query returns null, the current visibility is left as is.
     */
    private void updateHeaderVisibility() {
        ArrayList<Circle> circleList = CircleDao.getActiveCircles(this);
        if (circleList != null) {
            int groupCount = 0;
            for (Circle circle : circleList) {
                if ((circle != null) && (!StringUtil.isEmpty(circle.circleName))) {
                    groupCount++;
                }
            }
            if (groupCount > 0) {
                groupHeadLayout.setVisibility(View.VISIBLE);
            } else {
                groupHeadLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Number of friend items at the front of listItems.
     */
    private int friendCount = 0;
    /**
     * Number of group-contact items that follow the friends in listItems.
     */
    private int groupItemCount = 0;
    /**
     * Flat list in friend mode: friends first, then group contacts, then address-book contacts.
     * Example: 3 friends and one group contact with 2 numbers give friendCount 3 and
     * groupItemCount 2, with address-book items from index 5.
     */
    private ArrayList<SmsInviteFriendAdapter.ListItem> listItems = new ArrayList<SmsInviteFriendAdapter.ListItem>();

    /**
     * Appends to listItems without clearing it, so it must run once per fresh list. The contact
     * sections are added only for the forward view that needs contacts.
     */
    private void computeListItems() {
        int count = 0;

        count = addFriendItems(count, listItems);

        friendCount = count;

        if (isNeedContactsInForwardView) {
            count = addGroupItems(count, listItems);
            // The group section size is the running count minus the friends before it, e.g. 7 - 3
            // = 4.
            groupItemCount = count - friendCount;

            count = addChatGroupItems(count, listItems);
        }
    }

    /**
     * Null friends are skipped, so the returned count can be lower than friendList.size().
     */
    private int addFriendItems(int count, ArrayList<SmsInviteFriendAdapter.ListItem> list) {

        for (Friend friend : friendList) {
            if (friend != null) {

                SmsInviteFriendAdapter.ListItem item = new SmsInviteFriendAdapter.ListItem();

                item.friend = friend;
                item.type = SmsInviteFriendAdapter.ListItem.TYPE_FRIEND;
                list.add(item);
                count++;
            }
        }

        return count;
    }

    /**
     * Sorts the shared group list in place. A contact with several numbers becomes one item per
     * number, each on a copy holding that single number, so a choice identifies one number.
     * Contacts with no numbers are skipped. Returns the running count.
     */
    private int addGroupItems(int count, ArrayList<SmsInviteFriendAdapter.ListItem> list) {
        AppDataManager appManager = AppDataManager.peekInstance();
        ContactList groups = appManager.getGroups();
        if (groups != null && !groups.isEmpty()) {
            Collections.sort(groups);
            for (Contact contact : groups) {

                if ((contact != null) && (contact.numbers != null) && (contact.numbers.size() > 0)) {
                    int numberCount = contact.numbers.size();

                    // Example: a contact with numbers A and B yields two items, each copy carrying
                    // the same id, name and sortKey and just one of the numbers.
                    if (numberCount > 1) { // 若有多个号码，每个号码单独成一项
                        for (int i = 0; i < numberCount; i++) {
                            Contact tempContact = new Contact();

                            tempContact.contactId = contact.contactId;
                            tempContact.isLocal = contact.isLocal;
                            tempContact.displayName = contact.displayName;
                            tempContact.sortKey = contact.sortKey;

                            tempContact.numbers.add(contact.numbers.get(i));

                            SmsInviteFriendAdapter.ListItem item = new SmsInviteFriendAdapter.ListItem();

                            item.contact = tempContact;
                            item.type = SmsInviteFriendAdapter.ListItem.TYPE_HIDDEN_CONTACT;
                            list.add(item);
                            count++;
                        }
                    } else {
                        SmsInviteFriendAdapter.ListItem item = new SmsInviteFriendAdapter.ListItem();

                        item.contact = contact;
                        item.type = SmsInviteFriendAdapter.ListItem.TYPE_HIDDEN_CONTACT;
                        list.add(item);
                        count++;
                    }
                }
            }
        }

        return count;
    }

    /**
     * Same expansion as addGroupItems, but over the address-book invite data, with photoId also
     * copied and items typed TYPE_CONTACT.
     */
    private int addChatGroupItems(int count, ArrayList<SmsInviteFriendAdapter.ListItem> list) {
        ArrayList<Contact> contacts = SystemContactsAccess.getAllInviteData(getApplicationContext());
        if (contacts != null && !contacts.isEmpty()) {
            // The sort is in place, so ties keep the order of the returned list.
            Collections.sort(contacts); // 排序(升序)
            for (Contact contact : contacts) {
                if ((contact != null) && (contact.numbers != null) && (contact.numbers.size() > 0)) {
                    int numberCount = contact.numbers.size();

                    if (numberCount > 1) { // 若有多个号码，每个号码单独成一项
                        for (int i = 0; i < numberCount; i++) {
                            Contact tempContact = new Contact();

                            tempContact.contactId = contact.contactId;
                            tempContact.photoId = contact.photoId;
                            tempContact.isLocal = contact.isLocal;
                            tempContact.displayName = contact.displayName;
                            tempContact.sortKey = contact.sortKey;

                            tempContact.numbers.add(contact.numbers.get(i));

                            SmsInviteFriendAdapter.ListItem item = new SmsInviteFriendAdapter.ListItem();

                            item.contact = tempContact;
                            item.type = SmsInviteFriendAdapter.ListItem.TYPE_CONTACT;
                            list.add(item);
                            count++;
                        }
                    } else {
                        SmsInviteFriendAdapter.ListItem item = new SmsInviteFriendAdapter.ListItem();

                        item.contact = contact;
                        item.type = SmsInviteFriendAdapter.ListItem.TYPE_CONTACT;
                        list.add(item);
                        count++;
                    }
                }
            }
        }

        return count;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

        case 1:
            if (resultCode == RESULT_OK) {
                // "to" names the screen that started the selection; it decides whether a result is
                // returned or a chat is opened.
                String from = data.getStringExtra("to");
                String groupId = data.getStringExtra("groupId");
                String groupName = data.getStringExtra("groupName");
                // Each share source gets a result with groupType 3 and the picked group's id and
                // name.
                if ((from != null)
                        && (from.equals("ShareActivity") || from.equals("AlbumCameraActivity")
                                || from.equals("PasswordDetalisActivity") || from.equals("ChatActivity"))) {
                    Intent intent = new Intent(ChooseFriendActivity.this, ShareActivity.class);
                    intent.putExtra("groupType", 3);
                    intent.putExtra("groupId", groupId);
                    intent.putExtra("groupName", groupName);
                    setResult(RESULT_OK, intent);
                } else if ((from != null) && from.equals("NewNoteActivity")) {
                    Intent intent = new Intent(ChooseFriendActivity.this, NewNoteActivity.class);
                    intent.putExtra("groupType", 3);
                    intent.putExtra("groupId", groupId);
                    intent.putExtra("groupName", groupName);
                    setResult(RESULT_OK, intent);
                } else if ((from != null) && fromActivity.equals("ChatListViewActivity")) {

                    // Forwards the held messages into the picked group; groupId must be a decimal
                    // string.
                    openGroupChat(Long.parseLong(groupId));
                } else if ((from != null) && from.equals("PrivateDocShareActivity")) {
                    Intent intent = new Intent(ChooseFriendActivity.this, PrivateDocShareActivity.class);
                    intent.putExtra("groupType", 3);
                    intent.putExtra("groupId", groupId);
                    intent.putExtra("groupName", groupName);
                    setResult(RESULT_OK, intent);
                }
                // Reached for any RESULT_OK on request 1, even when no branch above matched.
                finish();
            }
            break;
        case 2:
            if (RESULT_OK == resultCode) {
                // The own number the user picked to send from.
                phoneNumber = data.getStringExtra("phone_number");
                // A contact chosen in the list takes precedence over a number typed in the search
                // box.
                Contact contact = friendAdapter.getSelectedContact();
                // In the forward flow, messages are re-sent through openVirtualNumberChat with
                // friend type 10.
                if ("ChatListViewActivity".equals(fromActivity)) {
                    // 核对电话号码
                    if ((contact != null) && (!StringUtil.isEmpty(phoneNumber))) {
                        // Only the contact's first number is used.
                        String contactNumber = contact.numbers.get(0).value;
                        if (!PhoneNumberUtils.isPossibleChinaNumber(contactNumber)) {
                            showPhoneNumberError();
                            return;
                        }
                        // A number that still does not parse as a long closes the screen without
                        // sending.
                        String chineseNumberInput = PhoneNumberUtils.normalizeNumber(contactNumber);
                        long nativeNumberInput;
                        try {
                            nativeNumberInput = Long.parseLong(chineseNumberInput);
                        } catch (NumberFormatException e) {
                            finish();
                            return;
                        }

                        String pstnRemainNumber = phoneNumber;
                        // The picked own number is parsed as a long here as well.
                        openVirtualNumberChat(nativeNumberInput, 10,
                                Long.parseLong(pstnRemainNumber));
                    }
                    else if (!StringUtil.isEmpty(searchPhoneNumber) && !StringUtil.isEmpty(phoneNumber)) {
                        String chineseNumberInput = PhoneNumberUtils.withCountryPrefix(searchPhoneNumber);
                        long nativeNumberInput;
                        try {
                            nativeNumberInput = Long.parseLong(chineseNumberInput);
                        } catch (NumberFormatException e) {
                            finish();
                            return;
                        }

                        String pstnRemainNumber = phoneNumber;
                        openVirtualNumberChat(nativeNumberInput, 10,
                                Long.parseLong(pstnRemainNumber));
                    }
                } else {
                    // Outside the forward flow, an empty own number opens a plain SMS chat with
                    // the contact, and a picked number opens a virtual chat from that number.
                    if (contact != null) {
                        String name = contact.getDisplayName(this);
                        if ((phoneNumber == null) || "".equals(phoneNumber)) {
                            PhoneUtil.openSmsChat(ChooseFriendActivity.this, contact.numbers.get(0).value + "");
                        } else {
                            String contactNumber = contact.numbers.get(0).value;
                            if (!PhoneNumberUtils.isPossibleChinaNumber(contactNumber)) {
                                showPhoneNumberError();
                                return;
                            }
                            String number = contact.numbers.get(0).value;
                            PhoneUtil.openVirtualChat(this, number, phoneNumber, name);
                        }
                    }
                    else if (!StringUtil.isEmpty(searchPhoneNumber) && !StringUtil.isEmpty(phoneNumber)) {
                        // A typed number is used as both the target and the display name.
                        PhoneUtil.openVirtualChatByGroup(this, searchPhoneNumber, phoneNumber, searchPhoneNumber);
                    }
                }

                // Reached after every handled RESULT_OK; the error-dialog paths return before it
                // and keep the screen open.
                finish();
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Informational dialog for a contact number that fails the isPossibleChinaNumber check; the OK
     * button has no action.
     */
    public void showPhoneNumberError() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.info);
        dialog.setMessage(getResources().getString(R.string.contact_phone_number_error));
        dialog.setSinglePositiveButton(R.string.ok, null);
        dialog.show();
    }

    /**
     * Looks up and wires the views. The header is inflated without a parent because it is added to
     * the list later, in initData.
     */
    private void initViews() {
        topSearchLayout = (RelativeLayout) findViewById(R.id.messages_choose_search_relativelayout);
        backButton = (Button) findViewById(R.id.messages_choose_back_btn);
        backButton.setOnClickListener(this);
        doneButton = (Button) findViewById(R.id.messages_choose_done_btn);
        doneButton.setOnClickListener(this);
        doneButton.setVisibility(View.VISIBLE);

        clearButton = (ImageView) findViewById(R.id.messages_choose_clear_btn);
        clearButton.setOnClickListener(this);
        searchEditText = (EditText) findViewById(R.id.messages_choose_search_edittext);
        // Both search fields share one watcher, so either one filters the list.
        searchEditText.addTextChangedListener(searchTextWatcher);

        friendListView = (ListView) findViewById(R.id.messages_choose_friends_listview);

        headerView = getLayoutInflater().inflate(R.layout.group_line, null);

        headerSearchLayout = (RelativeLayout) headerView.findViewById(R.id.search_relativelayout);
        headerSearchEditText = (EditText) headerView.findViewById(R.id.search_edittext);
        headerSearchEditText.addTextChangedListener(searchTextWatcher);

        groupHeadLayout = (RelativeLayout) headerView.findViewById(R.id.group_listview_head_out_relativelayout);

        chooseFriendLayout = (RelativeLayout) findViewById(R.id.choose_friend_relativelayout);
        chooseFriendLayout.setOnTouchListener(this);
        friendListView.setOnTouchListener(this);
        // When the user starts dragging the list, focus is taken from whichever view holds it.
        friendListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    View currentFocus = getCurrentFocus();
                    if (currentFocus != null) {
                        currentFocus.clearFocus();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        quickAlphabeticBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);
    }

    /**
     * Offline, a network error dialog is shown. Online, the number manager opens unless
     * shouldBlockRefill returns true.
     */
    private void checkVirtualNumber() {
        AppDataManager appManager = AppDataManager.peekInstance();
        boolean netStatus = appManager.hasNetwork;
        if (netStatus) {
            boolean noNumber = PrivateNumberUtils.shouldBlockRefill(this);
            if (!noNumber) {
                Intent intent = new Intent(ChooseFriendActivity.this, PrivatePhoneNumberManagerActivity.class);
                startActivity(intent);
            }
        } else {
            MessageDialog netDialog = new MessageDialog(this);
            netDialog.setTitle(R.string.net_error_title);
            netDialog.setMessage(R.string.net_error2);
            netDialog.setSinglePositiveButton(R.string.ok, null);
            netDialog.show();
        }
    }

    /**
     * Runs when Done is pressed with nothing checked but text in the header search box. The text
     * is reduced to digits. If it passes isPossibleChinaNumber, the user either picks an own
     * number to send from (request 2) or, with no own numbers, sees the buy dialog. Any other
     * input gets an error dialog.
     */
    private void handlePhoneNumberSearch() {
        String phoneNumber = headerSearchEditText.getText().toString();
        if (StringUtil.isEmpty(phoneNumber)) {
            return;
        }

        phoneNumber = PhoneNumberUtils.digitsOnly(phoneNumber);

        if (PhoneNumberUtils.isPossibleChinaNumber(phoneNumber)) {

            if (phoneNumberCount == 0) {
                showBuyNumberDialog();
            } else {
                searchPhoneNumber = phoneNumber;
                Intent intent = new Intent(this, PrivatePhoneNumberSelectToUseForRestActivity.class);
                intent.putExtra("from", "ChooseFriendActivity");
                intent.putExtra("is_show_sim", false);
                intent.putExtra("title", "query_text");
                // The number list is queried again here rather than reusing phoneBeans.
                intent.putParcelableArrayListExtra("phone_list", PrivateNumberTableOperation.queryPhoneNumbers(
                        authorityId + "", "query_text"));
                startActivityForResult(intent, 2);
            }
        } else {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.info);
            dialog.setMessage(getResources().getString(R.string.toast_phonenumber_error));
            dialog.setSinglePositiveButton(R.string.ok, null);
            dialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.messages_choose_back_btn:
            finish();
            break;
        case R.id.messages_choose_done_btn: {
            if (!DoubleClickGuard.isFastClickWithin(1000L)) {
                Intent intent1 = new Intent(ChooseFriendActivity.this, ChatListViewActivity.class);
                // Must run before resolveFriends so chooseIds reflects the current checks.
                // Example: in the sender flow from a one-to-one chat with user 42, checking friend
                // 7 gives chooseIds [7, 42] and so leads to the group path.
                collectSelectedIds();
                List<Friend> chooseFriends = resolveFriends(chooseIds);
                if (fromActivity == null) {
                    // With no source screen, one friend opens a one-to-one chat (groupType 0) and
                    // clears activities above it.
                    if (chooseFriends.size() == 1) {// 跳转到聊天详细界面
                        Friend friend = chooseFriends.get(0);
                        // 为了区分增加聊天类型 groupType(0 为单人聊天)
                        intent1.putExtra("groupType", 0);
                        intent1.putExtra("groupId", friend.userId + "");

                        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent1);
                        finish();

                    } else if (chooseFriends.size() > 1) {// 创建群
                        // Reuses a circle only when its member set equals the chosen friends;
                        // otherwise a new group is created.
                        final Circle circle = findMatchingGroup(CircleDao.getCircles(this), chooseFriends);
                        if (circle == null) {// 没有的情况下创建一个圈子
                            final FriendGroupCreator creator = new FriendGroupCreator(this);
                            // The chat opens from onGroupUserAdded with groupType 2.
                            // onGroupCreated shows the timeout dialog, and onGroupNameReady does
                            // nothing in this flow.
                            creator.createGroup(chooseFriends, new FriendGroupCreator.GroupCreateCallback() {
                                @Override
                                public void onGroupUserAdded(long circleId) {
                                    Intent intent = new Intent(ChooseFriendActivity.this, ChatListViewActivity.class);
                                    intent.putExtra("groupType", 2);
                                    intent.putExtra("groupId", circleId + "");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                }

                                @Override
                                public void onGroupNameReady(String groupName) {

                                }

                                @Override
                                public void onGroupCreated() {
                                    MessageDialog dialog = new MessageDialog(ChooseFriendActivity.this);
                                    dialog.setTitle(R.string.timeout_title);
                                    dialog.setMessage(R.string.timeout_content);
                                    dialog.setSinglePositiveButton(R.string.ok, null);
                                    dialog.show();
                                }
                            });
                        } else {// 已存在的情况
                            // A circle present in the in-memory circle list opens as groupType 3
                            // with its name and the user as owner; otherwise it opens as groupType
                            // 2.
                            if (appInstance.getCircleList() != null
                                    && appInstance.getCircleList().findById(circle.circleId) != null) {
                                Intent intent = new Intent(ChooseFriendActivity.this, ChatListViewActivity.class);
                                intent.putExtra("from", false);
                                intent.putExtra("groupType", 3);
                                intent.putExtra("groupId", circle.circleId + "");
                                intent.putExtra("groupName", circle.circleName);
                                intent.putExtra("groupOwnerId", appInstance.getMyProfile().kexinId);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(ChooseFriendActivity.this, ChatListViewActivity.class);
                                intent.putExtra("groupType", 2);
                                intent.putExtra("groupId", circle.circleId + "");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                            finish();

                        }
                    } else {

                        // With nothing checked, text in the header search is treated as a phone
                        // number to message; otherwise the user is told to choose a friend.
                        if (!StringUtil.isEmpty(headerSearchEditText.getText().toString())) {
                            handlePhoneNumberSearch();
                        } else {
                            MessageDialog dialog = new MessageDialog(this);
                            dialog.setTitle(R.string.warning);
                            dialog.setMessage(R.string.choose_friend_tip);
                            dialog.setSinglePositiveButton(R.string.ok, null);
                            dialog.show();
                        }

                    }

                } else {// 从相册、安全笔记、私密文件界面-> 聊天界面、朋友详细页面-> 聊天详细
                    // Share sources get the chosen target back as a result, except ChatActivity,
                    // which opens the chat directly and passes the album items with albumType "5".
                    if (("ShareActivity").equals(fromActivity) || ("AlbumCameraActivity").equals(fromActivity)
                            || ("PasswordDetalisActivity").equals(fromActivity)
                            || ("NewNoteActivity").equals(fromActivity)
                            || ("PrivateDocShareActivity").equals(fromActivity) || "ChatActivity".equals(fromActivity)) {// 属于共享From
                                                                                                                // ShareActivity

                        final Intent shareIntent = new Intent(ChooseFriendActivity.this, ShareActivity.class);
                        if (chooseFriends.size() == 1) {
                            Friend friend = chooseFriends.get(0);
                            shareIntent.putExtra("groupType", 0);
                            shareIntent.putExtra("groupId", friend.userId + "");
                            if ("ChatActivity".equals(fromActivity)) {
                                shareIntent.setClass(ChooseFriendActivity.this, ChatListViewActivity.class);
                                shareIntent.putExtra("albumType", "5");
                                shareIntent.putParcelableArrayListExtra("datas", albumDatas);
                                startActivity(shareIntent);
                                finish();
                            } else {
                                setResult(RESULT_OK, shareIntent);
                                finish();
                            }
                        } else if (chooseFriends.size() > 1) { // 创建群
                            final FriendGroupCreator creator = new FriendGroupCreator(this);
                            // shareIntent is shared by the callbacks and sent only from
                            // onGroupNameReady, so it carries groupType 2 and the id only if
                            // onGroupUserAdded ran before that.
                            creator.createGroup(chooseFriends, new FriendGroupCreator.GroupCreateCallback() {
                                @Override
                                public void onGroupUserAdded(long circleId) {
                                    shareIntent.putExtra("groupType", 2);
                                    shareIntent.putExtra("groupId", circleId + "");
                                }

                                @Override
                                public void onGroupNameReady(String groupName) {
                                    shareIntent.putExtra("groupName", groupName);
                                    if ("ChatActivity".equals(fromActivity)) {
                                        shareIntent.setClass(ChooseFriendActivity.this, ChatListViewActivity.class);
                                        shareIntent.putExtra("albumType", "5");
                                        shareIntent.putParcelableArrayListExtra("datas", albumDatas);
                                        startActivity(shareIntent);
                                        finish();
                                    } else {
                                        setResult(RESULT_OK, shareIntent);
                                        finish();
                                    }
                                }

                                @Override
                                public void onGroupCreated() {
                                    // The dialog is skipped once the screen is finishing, as after
                                    // a result has already been sent.
                                    if (!isFinishing()) {
                                        MessageDialog dialog = new MessageDialog(ChooseFriendActivity.this);
                                        dialog.setTitle(R.string.timeout_title);
                                        dialog.setMessage(R.string.timeout_content);
                                        dialog.setSinglePositiveButton(R.string.ok, null);
                                        dialog.show();
                                    }
                                }
                            } // callback
                                    );
                        } else {
                            MessageDialog dialog = new MessageDialog(this);
                            dialog.setTitle(R.string.warning);
                            dialog.setMessage(R.string.choose_friend_tip);
                            dialog.setSinglePositiveButton(R.string.ok, null);
                            dialog.show();
                        }
                    } else if (("ChatListViewActivity").equals(fromActivity)) {// 在好友详细页面点击聊天属于ChatListViewActivity->->
                        // 聊天详细
                        List<Friend> list = resolveFriends(selectedFriendIds);
                        if (list.size() > 0) {
                            openChatWithFriends(list);
                            finish();
                        } else {
                            if (!StringUtil.isEmpty(headerSearchEditText.getText().toString())) {
                                handlePhoneNumberSearch();
                            } else {
                                MessageDialog dialog = new MessageDialog(this);
                                dialog.setTitle(R.string.warning);
                                dialog.setMessage(R.string.choose_friend_tip);
                                dialog.setSinglePositiveButton(R.string.ok, null);
                                dialog.show();
                            }
                        }

                    }
                }

            }
        }
            break;
        // 清空搜索框
        case R.id.messages_choose_clear_btn:
            // Clears only the top search field; its watcher then resets the list.
            searchEditText.setText("");
            break;

        // Opens the number manager after the network and refill checks.
        case R.id.virtual_number_sms_btn:
            checkVirtualNumber();
            break;

        // Opens the friend search screen on top of this one.
        case R.id.invite_friend_button:// 添加好友
            Intent intent = new Intent();
            intent.setClass(this, SearchFriendActivity.class);
            startActivity(intent);
            break;

        default:
            break;
        }

    }

    /**
     * Groups picked through group selection are opened as groupType 3.
     */
    private void openGroupChat(long circleId) {
        openChatWithGroup(circleId, 3);
    }

    /**
     * Calls openChatWithGroup once per friend. Each call rewrites the fields of the same
     * ChatGroupMessage objects before inserting and sending them, so the friends are handled one
     * after another.
     */
    private void openChatWithFriends(List<Friend> friends) {

        for (int i = 0; i < friends.size(); i++) {
            Friend friend = friends.get(i);
            if (friend != null) {
                openChatWithGroup(friend.userId, 0);
            }
        }
    }

    /**
     * Forwards every held message into one chat. It first sends the chat key, then finds or
     * creates the chat group record on the first message, stamps each message as a new outgoing
     * one, stores it, and dispatches it by message type. For groupType 3, the sends and uploads
     * happen only when the circle is found in the circle list. An empty message list creates no
     * chat group.
     */
    private void openChatWithGroup(long groupId, int groupType) {
        // The chat key is sent only for groupType 0; see notifyChatSelection.
        notifyChatSelection(groupType, groupId);
        String groupName = "";
        Circle circle = null;
        if (groupType == 0) {// 单方聊天
            Friend friend = appInstance.getFriends().findByUserId(groupId);
            groupName = friend.getName();
        } else {// 群组聊天
            circle = appInstance.getCircleList().findById(groupId);
            if (circle != null) {
                groupName = circle.circleName;
            }
        }

        // The existing record supplies the chat id, the lock settings and the group owner used
        // below.
        ChatGroup chatGroup = ChatGroupDao.getChatGroupByGroupIdTypeAuthority(this, groupId, groupType, authorityId);

        int chatGroupId = 0;
        for (int i = 0; i < messages.size(); i++) {
            ChatGroupMessage chatGroupMessage = messages.get(i);

            if (i == 0) {

                if (chatGroup != null) {
                    chatGroupId = chatGroup.id;
                }

                // The record is created once, on the first message, with lock level 1 and lock
                // time 5. The later messages reuse the id returned by the insert.
                if (chatGroupId == 0) {
                    // 创建聊天信息表记录
                    ChatGroup cgi = new ChatGroup();
                    cgi.authorityId = authorityId;
                    cgi.groupName = groupName;
                    cgi.groupType = groupType;
                    cgi.groupId = groupId + "";
                    cgi.groupOwnerId = appInstance.getMyProfile().kexinId + "";
                    cgi.lastLockLevel = 1;
                    cgi.lastLockTime = 5;
                    chatGroupId = ChatGroupDao.insertChatGroup(cgi, this);
                }
            }

            // Types 100, 102 and 103 become 0, 2 and 3 before dispatch. Example: a message that
            // arrives as 102 is handled as type 2, so its image files are copied before upload.
            if (100 == chatGroupMessage.messageType) {
                chatGroupMessage.messageType = 0;
            } else if (102 == chatGroupMessage.messageType) {
                chatGroupMessage.messageType = 2;
            } else if (103 == chatGroupMessage.messageType) {
                chatGroupMessage.messageType = 3;
            }

            chatGroupMessage.chatGroupId = chatGroupId;
            chatGroupMessage.kexinId = groupId + "";
            chatGroupMessage.chatterName = groupName;

            // Every forwarded message here is stored as self-sent with read flag 10.
            chatGroupMessage.isReadedFlag = 10;

            chatGroupMessage.time = DateUtil.getCurrentDateTime();
            // A fresh message id is allocated for each forwarded copy. The database updates, the
            // file cleaner and the upload tasks are keyed by it.
            chatGroupMessage.jucoreMsgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
            chatGroupMessage.isSelf = 1;
            // Lock settings come from the existing chat record, or the same defaults used for a
            // new record (1 and "5").
            if (chatGroup != null) {
                chatGroupMessage.lockLevel = chatGroup.lastLockLevel;
                chatGroupMessage.lockTime = chatGroup.lastLockTime + "";
            } else {
                chatGroupMessage.lockLevel = 1;
                chatGroupMessage.lockTime = "5";
            }

            chatGroupMessage.readedCount = 0;
            chatGroupMessage.deleteCount = 0;
            // Stored before dispatch, so the upload tasks can use the message's id.
            ChatGroupMessageTableOperation.insertMessageSimple(chatGroupMessage, this, authorityId);// 对于数据库的操作

            UploadTaskCreator quc = new UploadTaskCreator();
            // Types 0 and 17 go through MessageSender; the 100 check matches nothing at this point
            // because 100 was remapped above.
            if ((0 == chatGroupMessage.messageType)
                    || (17 == chatGroupMessage.messageType)
                    || (100 == chatGroupMessage.messageType)) {
                MessageSender messageSender = new MessageSender();
                if (groupType == 0) {
                    messageSender.sendToUser(chatGroupMessage, groupId, appInstance.getMyProfile().kexinId,
                            groupType);
                } else {
                    if ((3 == groupType) && (null != circle)) {// 圈消息
                        long groupOwnerId = 0;
                        if (null != chatGroup) {
                            // An owner id that fails to parse stays 0, and the group send below is
                            // then skipped.
                            try {
                                groupOwnerId = Long.parseLong(chatGroup.groupOwnerId);
                            } catch (Exception e) {
                            }
                        } else {
                            groupOwnerId = appInstance.getMyProfile().kexinId;
                        }

                        if (0 != groupOwnerId) {
                            messageSender.sendToGroup(chatGroupMessage, groupId, groupOwnerId,
                                    groupType);
                        }

                    }

                }
                // After the send, every type except 17 has its files removed by
                // MessageFileCleaner, keyed by the new message id.
                if (17 != chatGroupMessage.messageType) {
                    MessageFileCleaner mfc = new MessageFileCleaner(chatGroupMessage.jucoreMsgId, this);
                    mfc.clean();
                }
            } else if (18 == chatGroupMessage.messageType) {
                // For one-to-one chats the upload receives the user's own id in the argument where
                // circle chats pass the circle's member count.
                if (groupType == 0) {
                    quc.addFileUploadTask(chatGroupMessage, (int) appInstance.getMyProfile().userId, groupId, groupType,
                            appInstance.getMyProfile().kexinId, authorityId);
                } else if ((3 == groupType) && (null != circle)) {
                    quc.addFileUploadTask(chatGroupMessage, (int) appInstance.getMyProfile().userId, groupId, groupType,
                            circle.memberCount, authorityId);
                }
            } else if ((5 == chatGroupMessage.messageType)) {
                // The media files are copied to new paths, and the stored row is repointed, before
                // the upload task is queued.
                copyMessageFiles(chatGroupMessage, groupId, groupType, chatGroup);
                if (groupType == 0) {
                    quc.addMediaUploadTask(chatGroupMessage, (int) appInstance.getMyProfile().userId, groupId, groupType,
                            appInstance.getMyProfile().kexinId, authorityId);
                } else if ((3 == groupType) && (null != circle)) {
                    quc.addMediaUploadTask(chatGroupMessage, (int) appInstance.getMyProfile().userId, groupId, groupType,
                            circle.memberCount, authorityId);
                }
            } else if (3 == chatGroupMessage.messageType) {
                if (groupType == 0) {
                    // lockTime was set above to a decimal string, so Integer.parseInt succeeds on
                    // it.
                    quc.addUploadTaskWithSource(chatGroupMessage.message, (int) appInstance.getMyProfile().userId, groupId,
                            chatGroupMessage.lockLevel, groupType, 3, chatGroupMessage.id, appInstance.getMyProfile().kexinId,
                            chatGroupMessage.jucoreMsgId, authorityId, chatGroupMessage.subPath,
                            Integer.parseInt(chatGroupMessage.lockTime));
                } else if ((3 == groupType) && (null != circle)) {
                    quc.addUploadTaskWithSource(chatGroupMessage.message, (int) appInstance.getMyProfile().userId, groupId,
                            chatGroupMessage.lockLevel, groupType, 3, chatGroupMessage.id, circle.memberCount,
                            chatGroupMessage.jucoreMsgId, authorityId, chatGroupMessage.subPath,
                            Integer.parseInt(chatGroupMessage.lockTime));
                }
            } else if (61 == chatGroupMessage.messageType) {
                if (groupType == 0) {
                    quc.addDocumentUploadTaskByPath(chatGroupMessage.message, (int) appInstance.getMyProfile().userId, groupId,
                            chatGroupMessage.lockLevel, groupType, chatGroupMessage.messageType, chatGroupMessage.id,
                            appInstance.getMyProfile().kexinId, chatGroupMessage.jucoreMsgId, authorityId,
                            Integer.parseInt(chatGroupMessage.lockTime), chatGroupMessage.subPath);
                } else if ((3 == groupType) && (null != circle)) {
                    quc.addDocumentUploadTaskByPath(chatGroupMessage.message, (int) appInstance.getMyProfile().userId, groupId,
                            chatGroupMessage.lockLevel, groupType, chatGroupMessage.messageType, chatGroupMessage.id,
                            circle.memberCount, chatGroupMessage.jucoreMsgId, authorityId,
                            Integer.parseInt(chatGroupMessage.lockTime), chatGroupMessage.subPath);
                }
            } else {
                // Only type 2 copies image files first; every other type goes straight to the
                // generic upload.
                if ((2 == chatGroupMessage.messageType)) {
                    copyImageMessage(chatGroupMessage, groupId, groupType, chatGroup);
                }
                if (groupType == 0) {
                    quc.addUploadTask(chatGroupMessage.message, (int) appInstance.getMyProfile().userId, groupId, chatGroupMessage.lockLevel,
                            groupType, chatGroupMessage.messageType, chatGroupMessage.id, appInstance.getMyProfile().kexinId,
                            chatGroupMessage.jucoreMsgId, authorityId, Integer.parseInt(chatGroupMessage.lockTime));
                } else if ((3 == groupType) && (null != circle)) {
                    quc.addUploadTask(chatGroupMessage.message, (int) appInstance.getMyProfile().userId, groupId, chatGroupMessage.lockLevel,
                            groupType, chatGroupMessage.messageType, chatGroupMessage.id, circle.memberCount,
                            chatGroupMessage.jucoreMsgId, authorityId, Integer.parseInt(chatGroupMessage.lockTime));
                }
            }

        }
    }

    /**
     * Copies the message's main file and its sub file into fresh folders from initMixedPaths. Only
     * when both copies succeed does it repoint the stored row's "message" and "subMessage" fields
     * and record an album entry of kind 3 with the clip duration.
     */
    private void copyMessageFiles(ChatGroupMessage chatGroupMessage, long groupId, int groupType, ChatGroup chatGroup) {
        MsgFilePaths mfp = new MsgFilePaths();
        mfp.initMixedPaths();
        String srcPath = chatGroupMessage.message;
        String subPath = chatGroupMessage.subPath;
        if (!StringUtil.isEmpty(srcPath) && !StringUtil.isEmpty(subPath)) {
            boolean r1 = FileUtil.copyFile(srcPath, mfp.ownerDirPath);
            boolean r2 = FileUtil.copyFile(subPath, mfp.ownerTempDirPath);
            if (r1 && r2) {
                Logger.info("ChooseFriendActivity", "copy success . id = " + chatGroupMessage.jucoreMsgId);
                ChatGroupMessageTableOperation.updateEncryptedFieldBySelf(this, chatGroupMessage.jucoreMsgId,
                        PathUtil.toExternalPath(mfp.ownerDirPath), "message", authorityId);
                ChatGroupMessageTableOperation.updateEncryptedFieldBySelf(this, chatGroupMessage.jucoreMsgId,
                        PathUtil.toExternalPath(mfp.ownerTempDirPath), "subMessage", authorityId);
                // Same owner lookup as in openChatWithGroup; an owner that fails to parse stays 0
                // and skips the album entry.
                long groupOwnerId = 0;
                if (null != chatGroup) {
                    try {
                        groupOwnerId = Long.parseLong(chatGroup.groupOwnerId);
                    } catch (Exception e) {
                    }
                } else {
                    groupOwnerId = appInstance.getMyProfile().kexinId;
                }

                if (0 != groupOwnerId) {
                    // chatGroupMessage.kexinId was set to the group id string before this call, so
                    // it parses as a long.
                    AlbumDataDao.saveCallAlbum(groupId, groupType, mfp.ownerTempDirPath, chatGroupMessage.jucoreMsgId, this,
                            groupOwnerId, Long.parseLong(chatGroupMessage.kexinId), 3,
                            (int) chatGroupMessage.fileTimeDuration);
                }
            }
        }
    }

    /**
     * Derives two sibling paths by replacing the first "scompress" in the source path. For example
     * "x/scompress/a" becomes "x/fcompress/a" and "x/original/encrypttmp/a". The three files are
     * copied, and only when all three copies succeed is the row's "message" field repointed and an
     * album entry saved.
     */
    private void copyImageMessage(ChatGroupMessage chatGroupMessage, long groupId, int groupType, ChatGroup chatGroup) {
        MsgFilePaths mfp = new MsgFilePaths();
        mfp.initImagePaths();
        String srcPath = chatGroupMessage.message;
        if (!StringUtil.isEmpty(srcPath)) {
            String fSrcPath = srcPath.replaceFirst("scompress", "fcompress");
            boolean r1 = FileUtil.copyFile(srcPath.replaceFirst("scompress", "original/encrypttmp"), mfp.thumbDirPath);
            boolean r2 = FileUtil.copyFile(srcPath, mfp.videoDirPath);
            boolean r3 = FileUtil.copyFile(fSrcPath, mfp.voiceDirPath);
            if (r1 && r2 && r3) {
                ChatGroupMessageTableOperation.updateEncryptedFieldBySelf(this, chatGroupMessage.jucoreMsgId,
                        PathUtil.toExternalPath(mfp.videoDirPath), "message", authorityId);
                long groupOwnerId = 0;
                if (null != chatGroup) {
                    try {
                        groupOwnerId = Long.parseLong(chatGroup.groupOwnerId);
                    } catch (Exception e) {
                    }
                } else {
                    groupOwnerId = appInstance.getMyProfile().kexinId;
                }

                if (0 != groupOwnerId) {
                    AlbumDataDao.saveCallAlbum(groupId, groupType, mfp.voiceDirPath, chatGroupMessage.jucoreMsgId, this,
                            groupOwnerId, Long.parseLong(chatGroupMessage.kexinId),
                            0, 0);
                }
            }
        }
    }

    /**
     * The same three-file copy as copyImageMessage, but it only repoints the stored path and saves
     * no album entry.
     */
    private void copyCompressedMessage(ChatGroupMessage chatGroupMessage) {
        MsgFilePaths mfp = new MsgFilePaths();
        mfp.initImagePaths();
        String srcPath = chatGroupMessage.message;
        if (!StringUtil.isEmpty(srcPath)) {
            String fSrcPath = srcPath.replaceFirst("scompress", "fcompress");
            boolean r1 = FileUtil.copyFile(srcPath.replaceFirst("scompress", "original/encrypttmp"), mfp.thumbDirPath);
            boolean r2 = FileUtil.copyFile(srcPath, mfp.videoDirPath);
            boolean r3 = FileUtil.copyFile(fSrcPath, mfp.voiceDirPath);
            if (r1 && r2 && r3) {
                ChatGroupMessageTableOperation.updateEncryptedFieldBySelf(this, chatGroupMessage.jucoreMsgId,
                        PathUtil.toExternalPath(mfp.videoDirPath), "message", authorityId);
            }
        }
    }

    /**
     * Forwards the messages over a virtual-number chat keyed by the target number, the own number
     * and the friend type. A missing record is created with lock level 3 and lock time 0. Messages
     * are stored even when no routing string can be built, but they are sent only when one exists.
     */
    private void openVirtualNumberChat(long nativeNumber, int friendType, long remainingPstnNumber) {
        ChatGroup chatGroup = ChatGroupDao.getChatGroupByAllKeys(this, nativeNumber, remainingPstnNumber, friendType,
                authorityId);

        int chatGroupId;
        if (chatGroup == null) {
            chatGroup = new ChatGroup();
            chatGroup.authorityId = authorityId;
            chatGroup.groupType = friendType;
            chatGroup.groupId = nativeNumber + "";
            chatGroup.groupOwnerId = remainingPstnNumber + "";
            chatGroup.lastLockLevel = 3;
            chatGroup.lastLockTime = 0;
            chatGroupId = ChatGroupDao.insertChatGroup(chatGroup, this);
        } else {
            chatGroupId = chatGroup.id;
        }

        // Routing string: "1|" plus the number for short codes; otherwise "countryCode|remainNum"
        // from toPstnNumber. It stays empty when that conversion returns null.
        String temp = "";
        if (PhoneNumberUtils.isShortCode(nativeNumber + "")) {
            temp = "1|" + nativeNumber;
        } else {
            VirtualNumberHelper helper = new VirtualNumberHelper();
            PSTNPhoneNumber pstn = helper.toPstnNumber(nativeNumber + "", PhoneNumberUtils.detectRegion(nativeNumber + ""));
            if (pstn != null) {
                temp = pstn.countryCode + "|" + pstn.remainNum;
            }
        }

        for (int i = 0; i < messages.size(); i++) {

            ChatGroupMessage chatGroupMessage = messages.get(i);

            chatGroupMessage.chatGroupId = chatGroupId;
            chatGroupMessage.kexinId = nativeNumber + "";
            chatGroupMessage.chatterName = nativeNumber + "";

            // A type 102 message whose read flag is already 10 or 11 is skipped entirely, neither
            // stored nor sent; other 102 messages get flag 12, and all remaining types get flag
            // 10.
            if (102 == chatGroupMessage.messageType) {
                if ((11 == chatGroupMessage.isReadedFlag)
                        || (10 == chatGroupMessage.isReadedFlag)) {
                    continue;
                }
                chatGroupMessage.isReadedFlag = 12;
            } else {
                chatGroupMessage.isReadedFlag = 10;
            }

            chatGroupMessage.time = DateUtil.getCurrentDateTime();
            chatGroupMessage.jucoreMsgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
            chatGroupMessage.isSelf = 1;

            ChatGroupMessageTableOperation.insertMessageSimple(chatGroupMessage, this, authorityId);

            // Compressed image files are copied only after the insert, because the copy updates
            // the row found by the new message id.
            if (102 == chatGroupMessage.messageType) {
                copyCompressedMessage(chatGroupMessage);
            }

            if (!StringUtil.isEmpty(temp)) {
                // For a newly created record, groupOwnerId holds the picked own number as set
                // above.
                ChatMessageHelper.sendMessage(temp, chatGroup.groupOwnerId, this, chatGroupMessage);
            }
        }

    }

    /**
     * Only one-to-one chats (groupType 0) trigger the chat key send; group chats skip it.
     */
    private void notifyChatSelection(int groupType, long groupId) {
        if (groupType == 0) {
            nativeChatHelper.sendChatKey(groupId, 0L, groupType, this, authorityId);
        }
    }

    /**
     * Reused for every chat key sent from this screen.
     */
    private ChatKeySender nativeChatHelper = new ChatKeySender();

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Both branches are empty and the method returns false, so touches fall through to the
        // views' normal click and scroll handling.
        if (view == chooseFriendLayout) {
        } else if (view == friendListView) {
        }

        return false;
    }

    /**
     * Looks ids up in allFriends, not in the filtered friendList, so excluded members also
     * resolve. Ids with no matching friend are skipped, and the order of ids is kept.
     */
    private List<Friend> resolveFriends(List<Long> ids) {
        List<Friend> results = new ArrayList<Friend>();

        for (long id : ids) {
            Friend f = allFriends.findByUserId(id);
            if (f != null) {
                results.add(f);
            }
        }

        return results;
    }

    /**
     * Rebuilds both id lists from the active adapter's check map, keyed by user id. A null or
     * false entry counts as unchecked. Only friends in friendList are scanned, so a check on an
     * excluded id is ignored. Example: checks {7: true, 9: false} with excluded {42} give
     * selectedFriendIds [7] and chooseIds [7, 42].
     */
    private void collectSelectedIds() {
        chooseIds.clear();
        selectedFriendIds.clear();
        HashMap<Long, Boolean> mCheckedStates;
        if (isFriendMode) {
            mCheckedStates = friendAdapter.getCheckStates();
        } else {
            mCheckedStates = groupAdapter.getCheckedStates();
        }

        for (int i = 0; i < friendList.size(); i++) {
            Friend friend = friendList.get(i);

            long friendId = friend.userId;
            Boolean checked = mCheckedStates.get(friendId);

            if ((checked != null) && checked) {
                chooseIds.add(friendId);
                selectedFriendIds.add(friendId);
            }
        }

        if (!excludedUserIds.isEmpty()) {
            chooseIds.addAll(excludedUserIds);
        }

    }

    /**
     * Shows Done while at least one friend is checked in the non-friend mode and hides it
     * otherwise.
     */
    class GroupSelectionListener implements AddMemberAdapter.OnCheckChangedListener {
        @Override
        public void onCheckedChanged(boolean isAnyChecked) {
            if (isAnyChecked) {
                doneButton.setVisibility(View.VISIBLE);
            } else {
                doneButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Matches when the circle's member list has the same size and contains every chosen friend.
     * Example: members [5, 9] match friends [9, 5], while [5, 9, 12] fail on size.
     */
    private boolean isSameMemberGroup(Circle g, List<Friend> friends) {
        // A circle whose member query returns null never matches.
        List<Long> ids = CircleMemberDao.getData1List(g.circleId, this);
        if (ids == null || ids.size() != friends.size()) {
            return false;
        }

        for (Friend f : friends) {
            if (!ids.contains(f.userId)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the first circle whose members match; a null circle list or no match gives null,
     * which leads to creating a new group.
     */
    private Circle findMatchingGroup(ArrayList<Circle> allGroups, List<Friend> friends) {
        if (allGroups != null) {
            for (Circle g : allGroups) {
                if (isSameMemberGroup(g, friends)) {
                    return g;
                }
            }
        }

        return null;
    }

    /**
     * An empty query restores the full data and turns off highlighting. Any other query starts a
     * background task. lastSearchText is assigned after execute, but it is still set before the
     * results are shown, because onPostExecute runs on the main thread after this handler returns.
     */
    private void searchFriends(String query) {
        if (isFriendMode) {

            if (StringUtil.isEmpty(query)) {

                friendAdapter.updateData(listItems, friendCount, groupItemCount, quickAlphabeticBar);
                friendAdapter.setFilterEnabled(false);
            } else {
                new FriendFilterTask().execute(query);

                lastSearchText = query;
            }

        } else {
            if (StringUtil.isEmpty(query)) {
                groupAdapter.setFriends(friendList);
                groupAdapter.setFilterEnabled(false);
                groupAdapter.notifyDataSetChanged();
            } else {
                new FriendSearchTask().execute(query);
                lastSearchText = query;
            }
        }
    }

    /**
     * Search for the non-friend mode. It runs over allFriends and then drops excluded ids, and it
     * stores its result in the shared searchResults field.
     */
    class FriendSearchTask extends AsyncTask<String, Void, FriendList> {

        @Override
        protected FriendList doInBackground(String... params) {
            return searchFriendsInBackground(params);
        }

        @Override
        protected void onPostExecute(FriendList result) {
            showSearchResults(result);
        }

        protected FriendList searchFriendsInBackground(String... params) {
            searchResults = new FriendList();
            // Only the keyword is upper-cased, so the initials check below compares it against
            // sortKey characters exactly as they are stored.
            String keyword = params[0].toUpperCase();

            if (keyword != null && !keyword.equals("")) {
                FriendList unmatchedFriends = new FriendList();
                for (Friend friend : allFriends) {
                    if (friend != null) {
                        // A missing sortKey is computed from the name and written back onto the
                        // shared Friend object.
                        if (StringUtil.isEmpty(friend.sortKey)) {
                            friend.sortKey = StringConvertUtil.getConvertedText(friend.getName());
                        }
                        // First pass: a case-insensitive substring match on sortKey or name.
                        if (friend.sortKey.toUpperCase().contains(keyword) || friend.getName().toUpperCase().contains(keyword)) {
                            searchResults.addIfAbsent(friend);
                        } else {
                            unmatchedFriends.addIfAbsent(friend);
                        }
                    }
                }

                // Second pass: the keyword matches the leading letters of the space-separated
                // sortKey parts. Example: sortKey "ANNA BELL" splits into two parts and matches
                // "AB", while "anna bell" does not, because this comparison is case-sensitive.
                for (Friend unmatched : unmatchedFriends) {
                    String[] sortKeys = unmatched.sortKey.split(" ");
                    // At least as many parts as keyword letters are needed, so each letter has a
                    // part to compare with.
                    if (sortKeys.length >= keyword.length()) { // 保证长度
                        boolean match = true;
                        for (int i = 0; i < keyword.length(); i++) {
                            if (keyword.charAt(i) != sortKeys[i].charAt(0)) {
                                match = false;
                                break;
                            }
                        }
                        if (match) {
                            searchResults.addIfAbsent(unmatched);
                        }
                    }
                }
            } else {
                if (searchResults == null) {
                    return null;
                }
                // With an empty keyword every friend is taken, before the exclusion step.
                searchResults.addAll(allFriends);

            }

            // Removal goes through the iterator so the list can be changed during the loop.
            for (Iterator<Friend> it = searchResults.iterator(); it.hasNext();) {
                Friend f = it.next();
                if (excludedUserIds.contains(f.userId)) {
                    it.remove();
                }
            }

            return searchResults;
        }

        /**
         * Runs on the main thread; it swaps the adapter data and highlights the last query.
         */
        protected void showSearchResults(FriendList result) {
            groupAdapter.setFriends(result);
            groupAdapter.setFilterEnabled(true);
            groupAdapter.setKeyword(lastSearchText);
            groupAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Search for friend mode over listItems. The two counters are written in the background and
     * read in onPostExecute, which tells the adapter where each section ends.
     */
    class FriendFilterTask extends AsyncTask<String, Void, ArrayList<SmsInviteFriendAdapter.ListItem>> {
        private int groupMatchCount = 0;
        private int friendMatchCount = 0;

        @Override
        protected ArrayList<SmsInviteFriendAdapter.ListItem> doInBackground(String... params) {

            return filterFriendsInBackground(params);
        }

        @Override
        protected void onPostExecute(ArrayList<SmsInviteFriendAdapter.ListItem> result) {
            showFilterResults(result);
        }

        protected ArrayList<SmsInviteFriendAdapter.ListItem> filterFriendsInBackground(String... params) {
            ArrayList<SmsInviteFriendAdapter.ListItem> results = new ArrayList<SmsInviteFriendAdapter.ListItem>();

            String keyword = params[0];

            if (keyword != null && !keyword.equals("")) {
                // Friend matches are appended first, then FriendSearch.searchFriends appends its
                // matches from listItems; its return value becomes the group section count.
                friendMatchCount = filterFriends(results, params[0]);
                groupMatchCount = FriendSearch.searchFriends(results, params[0], listItems);

            } else {

                // An empty keyword restores the whole list with its original section counts.
                results.addAll(listItems);

                groupMatchCount = groupItemCount;
                friendMatchCount = friendCount;

            }
            return results;
        }

        /**
         * Runs on the main thread: enables highlighting with the last query and hands the filtered
         * items and counts to the adapter.
         */
        protected void showFilterResults(ArrayList<SmsInviteFriendAdapter.ListItem> result) {

            friendAdapter.setFilterEnabled(true);
            friendAdapter.setKeyword(lastSearchText);
            friendAdapter.updateData(result, friendMatchCount, groupMatchCount, quickAlphabeticBar);

        }
    }

    /**
     * Only friend items (type 1) are considered here. A friend matches if the query appears in
     * sortKey or in the name, ignoring case, or if the query matches the initials of sortKey, as in
     * FriendSearchTask. Returns the number of friend items appended.
     */
    private int filterFriends(ArrayList<SmsInviteFriendAdapter.ListItem> results, String query) {
        int count = 0;

        FriendList matchedFriends = new FriendList();
        // Upper-cased once, so the substring checks and the initials check all compare against the
        // same keyword.
        String keyword = query.toUpperCase();

        if (keyword != null && !keyword.equals("")) {
            FriendList unmatchedFriends = new FriendList();

            // Scans the friend items already built into listItems, so excluded friends are never
            // considered.
            for (SmsInviteFriendAdapter.ListItem listItem : listItems) {

                if ((listItem != null) && (1 == listItem.type)) {
                    Friend friend = listItem.friend;
                    if (friend != null) {

                        if (StringUtil.isEmpty(friend.sortKey)) {
                            friend.sortKey = StringConvertUtil.getConvertedText(friend.getName());
                        }
                        if (friend.sortKey.toUpperCase().contains(keyword) || friend.getName().toUpperCase().contains(keyword)) {
                            matchedFriends.addIfAbsent(friend);
                        } else {
                            unmatchedFriends.addIfAbsent(friend);
                        }
                    }
                }
            }

            // The initials pass runs only over friends the substring pass missed, so no friend is
            // added twice.
            for (Friend unmatched : unmatchedFriends) {
                String[] sortKeys = unmatched.sortKey.split(" ");
                if (sortKeys.length >= keyword.length()) { // 保证长度
                    boolean match = true;
                    for (int i = 0; i < keyword.length(); i++) {
                        if (keyword.charAt(i) != sortKeys[i].charAt(0)) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        matchedFriends.addIfAbsent(unmatched);
                    }
                }
            }
        }

        // Substring matches come first, then initials matches, each in its listItems order; the
        // count returned becomes the friend section size.
        for (Friend friend : matchedFriends) {

            if (friend != null) {

                SmsInviteFriendAdapter.ListItem item = new SmsInviteFriendAdapter.ListItem();

                item.friend = friend;
                item.type = SmsInviteFriendAdapter.ListItem.TYPE_FRIEND;
                results.add(item);
                count++;
            }
        }

        return count;

    }

    /**
     * Shared by the top and header search fields.
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String keyword = s.toString();
            // An empty query brings the group entry back under the usual circle check; while text
            // is present that entry is hidden.
            if (StringUtil.isEmpty(keyword)) {
                updateHeaderVisibility();
            } else {
                groupHeadLayout.setVisibility(View.GONE);
            }

            searchFriends(keyword);
        }
    };

    /**
     * Reached when no own numbers were found. If the account still has an active number, OK opens
     * the number manager. Otherwise Cancel just closes the dialog and the learn-more button opens
     * number selection.
     */
    public void showBuyNumberDialog() {

        if (PrivateNumberTableOperation.hasActivePhoneNumber(authorityId + "")) {

            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.choose_friend_tip_no_buy_dialog_title);
            dialog.setMessage(R.string.choose_friend_tip_buy_dialog_content);
            dialog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ChooseFriendActivity.this, PrivatePhoneNumberManagerActivity.class);
                    startActivity(intent);
                }
            });
            dialog.show();
        } else {

            MessageDialog dialog = new MessageDialog(ChooseFriendActivity.this);
            dialog.setTitle(R.string.choose_friend_tip_no_buy_dialog_title);
            dialog.setMessage(R.string.choose_friend_tip_no_buy_dialog_content);
            dialog.setPositiveButton(R.string.cancel, null);
            dialog.setNegativeButton(R.string.choose_friend_learn_more, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ChooseFriendActivity.this, PrivateSelectPhoneNumberActivity.class);
                    startActivity(intent);
                }
            });
            dialog.show();

        }
    }

}
