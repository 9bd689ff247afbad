/*
 * Builds one selectable list of everyone the user can start a chat with, in a fixed order:
 * friends, then suggestions from the friend index, then groups from the app data, then local
 * system contacts. onCreate sets up the views, and initData fills the static items list through
 * loadItems, which also records how many entries each of the first three sections holds. The
 * adapter gets those counts so it can tell the sections apart by position. The search screen reads
 * the same static list through getItems. When a group is picked, onActivityResult with request
 * code 2 opens a chat with that group's first number.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.contact.SystemContactsAccess;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.friends.FriendListCache;
import ws.cysano.im.ui.chat.adapter.ChooseFriendAdapter;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.privatecall.R;

public class ChooseAllContactsActivity extends BaseActivity implements View.OnClickListener {
    private Button topLeftButton;

    private ListView listView;
    private RelativeLayout searchLayout;
    private View headerView;

    /**
     * Id of the current user, used for the private number count lookup and passed on to the
     * adapter.
     */
    public int accountId;
    private boolean hasPrivateNumber;
    private int privateNumberCount;
    private AppDataManager appSession;

    /**
     * Set in initData to the same FriendList object as friends, and walked by addFriendItems.
     */
    private FriendList friendList;
    private FriendList friends;
    private FriendListCache friendRequests;

    private ChooseFriendAdapter adapter;

    private QuickAlphabeticBar alphabeticBar;

    /**
     * Sizes of the friend, suggestion and group sections, set by loadItems; contact entries start
     * at index friendCount + suggestionCount + groupCount.
     */
    private int friendCount = 0;
    private int suggestionCount = 0;
    private int groupCount = 0;

    /**
     * One row of the list; itemType tells which field is filled, and contact rows (type 3) keep
     * their Contact in the group field just like group rows.
     */
    public static class ContactItem implements Serializable {
        public Friend friend;
        public Contact group;
        public Circle suggestion;
        public int itemType; // 1 friend, 4 suggestion, 2 group, 3 contact
    }

    // 按照 friend, suggestion, group, contact 的顺序放置
    private static ArrayList<ContactItem> items = new ArrayList<ContactItem>();

    /**
     * Hands out the shared static list itself, so callers see whatever the most recent initData
     * put there.
     */
    public static ArrayList<ContactItem> getItems() {
        return items;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 2 is handled; the result's "phone_number" extra decides between a
        // virtual chat to that number and an SMS chat. Any RESULT_OK finishes this screen, even
        // when no group is selected.
        switch (requestCode) {
            case 2:
                if (Activity.RESULT_OK==resultCode) {
                    phoneNumber = data.getStringExtra("phone_number");
                    Contact selectedGroup = adapter.getSelectedGroup();
                    if (selectedGroup != null) {
                        String name = selectedGroup.getDisplayName(ChooseAllContactsActivity.this);

                        if (phoneNumber != null && !"".equals(phoneNumber)) {
                            // Only the first number is used; entries built by addGroupItems hold
                            // exactly one number, because groups with several numbers are split
                            // into one entry per number.
                            String istNumber = selectedGroup.numbers.get(0).value;
                            // When the first number fails isPossibleChinaNumber, no chat is
                            // opened, but the screen still finishes below.
                            if(PhoneNumberUtils.isPossibleChinaNumber(istNumber)) {
                                PhoneUtil.openVirtualChat(this, istNumber, phoneNumber,name);
                            }

                        } else {
                            // An empty or missing phone_number falls back to an SMS chat with the
                            // group's first number, turned into a String by the concatenation.
                            PhoneUtil.openSmsChat(this, "" + selectedGroup.numbers.get(0).value);
                        }
                    }
                    finish();
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 不显示程序的标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature above has to come before setContentView, because Android rejects
        // window features once content is set.
        setContentView(R.layout.chat_choose_all_contacts);

        // Views must exist first, since initData hands alphabeticBar to the adapter and sets the
        // adapter on listView.
        initViews();
        initData();

    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.resumeImageLoading();
        // True only when contact entries follow the first three sections; for example 3 friends, 2
        // suggestions and 4 group entries put contacts from index 9, so 12 items leave 3 contacts
        // and the bar is shown.
        if (items.size() > friendCount + suggestionCount + groupCount) {
            alphabeticBar.bindActivity(ChooseAllContactsActivity.this);
            alphabeticBar.setListView(listView);
            alphabeticBar.setHight(alphabeticBar.getHeight());
            alphabeticBar.setVisibility(View.VISIBLE);
        } else {
            alphabeticBar.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        topLeftButton = (Button) findViewById(R.id.choose_all_contacts_top_left_btn);
        topLeftButton.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.choose_all_contacts_listview);
        alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);
        headerView = getLayoutInflater().inflate(R.layout.chat_choose_all_contacts_headview, null);
        searchLayout = (RelativeLayout) headerView.findViewById(R.id.messages_search_relativelayout);
        searchLayout.setOnClickListener(this);
        // The header takes ListView position 0, so list positions run one ahead of indexes into
        // items.
        listView.addHeaderView(headerView);
    }

    private void initData() {
        appSession = AppDataManager.getInstance(this);
        accountId = appSession.getCurrentUserId();
        friends = appSession.getFriends();
        friendRequests = appSession.getFriendIndex();

        hasPrivateNumber = PhoneUtil.isUsOrChinaCountryCode(this);
        // Count of private numbers stored for this account, looked up by the id as a string and
        // passed to the adapter.
        privateNumberCount = PrivateNumberTableOperation.getPrivateNumberCount(accountId + "");

        friendList = friends;

        // items is static and outlives this activity, so it is emptied first; without this,
        // reopening the screen would append a second copy of every entry.
        items.clear();

        loadItems();

        adapter = new ChooseFriendAdapter(this, items, friendCount, groupCount, suggestionCount, alphabeticBar, accountId,
                privateNumberCount);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.messages_search_relativelayout:
                Intent intent = new Intent(this, ChooseAllContactsActivitySearchActivity.class);
                startActivity(intent);
                break;
            case R.id.choose_all_contacts_top_left_btn:
                finish();
                break;
            default:
                break;
        }
    }

    public String phoneNumber;

    private void loadItems() {

        // Each add method takes the running total and returns it plus what it appended, so each
        // section size is a difference: with 3 friends, added1 = 5 gives suggestionCount 2, and
        // added2 = 9 gives groupCount 9 - 3 - 2 = 4.
        friendCount = addFriendItems(0, items);
        int added1 = addSuggestionItems(friendCount, items);
        suggestionCount = added1 - friendCount;
        int added2 = addGroupItems(added1, items);
        groupCount = added2 - friendCount - suggestionCount;
        // The contact section's size is not stored; onResume derives it from the list size.
        addContactItems(added2, items);

    }

    private int addFriendItems(int count, ArrayList<ContactItem> items) {

        // The list is walked as plain Objects and cast to Friend; null entries are skipped and not
        // counted.
        for (Object o : friendList) {
            Friend f = (Friend) o;
            if (f == null) {
                continue;
            }
            ContactItem friendItem = new ContactItem();
            friendItem.friend = f;
            friendItem.itemType = 1;
            items.add(friendItem);
            count++;
        }
        return count;
    }

    private int addSuggestionItems(int count, ArrayList<ContactItem> items) {
        // Each non-null Circle from the friend index becomes one type 4 entry.
        for (Circle c : friendRequests) {
            if (c == null) {
                continue;
            }
            ContactItem suggestionItem = new ContactItem();
            suggestionItem.suggestion = c;
            suggestionItem.itemType = 4;
            items.add(suggestionItem);
            count++;
        }
        return count;
    }

    private int addGroupItems(int count, ArrayList<ContactItem> items) {
        // 可能有多个号码
        ContactList groups = AppDataManager.peekInstance().getGroups();
        if (groups == null || groups.isEmpty()) {
            return count;
        }
        // Sorts the list returned by getGroups in place, using Contact's natural order.
        Collections.sort(groups);

        for (Contact group : groups) {
            // Groups without any number are left out entirely, since a chat needs a number.
            if (group == null || group.numbers == null || group.numbers.size() <= 0) {
                continue;
            }
            int phoneNumbers = group.numbers.size();
            // A group with n numbers becomes n entries, each a new Contact copying the display
            // fields and holding one number; for example 3 numbers add 3 rows and raise count by
            // 3. A single-number group is added as is.
            if (phoneNumbers > 1) {
                for (int i = 0; i < phoneNumbers; i++) {
                    Contact item = new Contact();
                    item.displayName = group.displayName;
                    item.sortKey = group.sortKey;
                    item.contactId = group.contactId;
                    item.photoId = group.photoId;
                    item.numbers.add(group.numbers.get(i));
                    ContactItem groupItem = new ContactItem();
                    groupItem.group = item;
                    groupItem.itemType = 2;
                    items.add(groupItem);
                    count++;
                }

            } else {
                ContactItem groupItem = new ContactItem();
                groupItem.group = group;
                groupItem.itemType = 2;
                items.add(groupItem);
                count++;
            }
        }

        return count;
    }

    private int addContactItems(int count, ArrayList<ContactItem> items) {
        // 本地联系人
        ArrayList<Contact> list = SystemContactsAccess.getAllInviteData(getApplicationContext());

        if (list == null || list.isEmpty()) {
            return count;
        }
        Collections.sort(list);

        for (Contact item : list) {
            if (item == null || item.numbers == null || item.numbers.size() <= 0) {
                continue;
            }

            int phoneNumbers = item.numbers.size();
            if (phoneNumbers > 1) {
                for (int i = 0; i < phoneNumbers; i++) {
                    Contact item2 = new Contact();
                    item2.displayName = item.displayName;
                    item2.lookupKey = item.lookupKey;
                    item2.sortKey = item.sortKey;
                    item2.contactId = item.contactId;
                    item2.photoId = item.photoId;
                    item2.numbers.add(item.numbers.get(i));
                    ContactItem contactItem2 = new ContactItem();
                    contactItem2.group = item2;
                    contactItem2.itemType = 3;

                    items.add(contactItem2);
                    count++;
                }

            } else {
                ContactItem contactItem = new ContactItem();
                contactItem.group = item;
                contactItem.itemType = 3;

                items.add(contactItem);
                count++;
            }
        }

        return count;
    }

}
