/*
 * Lets the user pick phone numbers to invite, then asks the invite service for an invite code and
 * hands the code and numbers to SMS sending. One tab lists app contacts from AppDataManager in
 * memory (expanded to one row per number), and the other shows a cursor over system contacts. Both
 * tabs share one ListView and one search header, and a TextWatcher filters whichever tab is
 * active. Selections go into parallel phone and name lists per tab. The done button runs
 * fetchDeviceId on a worker thread and posts the result to messageHandler, which opens the SMS
 * composer or SendSmsActivity.
 */
package ws.cysano.im.ui.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

import ws.cysano.im.database3.AutoAddFriendDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.contact.SystemContactsAccess;
import ws.cysano.im.model.friends.FriendRecord;
import ws.cysano.im.model.friends.HttpPostClient;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.ui.adapter.SelectContactsAdapter;
import ws.cysano.im.ui.contacts.adapter.ContactCursorAdapter2;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AvatarLoader;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class SelectPhoneActivity extends BaseActivity implements View.OnClickListener {
    private List<Contact> allContacts;
    /**
     * Filled and emptied only together by row clicks on the in-memory tab, so entry k of
     * hiddenPhones pairs with entry k of hiddenNames.
     */
    private List<String> hiddenPhones; // 选择的隐藏号码
    private List<String> hiddenNames;
    /**
     * Same pairing rule for the cursor tab: visiblePhones and visibleNames are added to and
     * removed from together in itemClickListener.
     */
    private List<String> visiblePhones; // 选择的显示号码
    private List<String> visibleNames;
    /**
     * Adapter over allContacts for the in-memory tab; its selectedItems map is keyed by list row
     * index after the header is subtracted.
     */
    private SelectContactsAdapter hiddenAdapter;
    /**
     * Cursor adapter over system contacts; its selectedItems map is keyed by the contact id stored
     * as the tag of the name view. When the tab is re-entered it is replaced, and its selections
     * are carried over.
     */
    private ContactCursorAdapter2 visibleAdapter;
    /**
     * Chooses which adapter, selection lists and search path the click and text handlers use: true
     * for the cursor tab, false for the in-memory tab.
     */
    private boolean visibleMode = true; // 可见模式
    private ListView contactsListView;
    private AvatarLoader imageLoader;
    private Button visibleTab;
    private Button hiddenTab;
    private AutoCompleteTextView searchEditText;
    private Button backButton;
    private QuickAlphabeticBar alphabeticBar; // 右边的快捷条
    private Button doneButton;
    private ImageView searchHintIcon;
    private ImageView searchCancelButton;
    private LinearLayout searchHintLayout; // 搜索框提示语
    private AppDataManager dataManager;
    private LoadingDialog progressDialog;
    private long shareCircleId; // 群组id
    /**
     * Set from getSelectedCount when done is pressed and read later by messageHandler to size the
     * phone and name arrays, so selections must not change while the request runs.
     */
    private int selectedCount;
    private View searchHeaderView;
    SearchHeaderHolder searchHeader;
    private LinearLayout titleLayout;
    private TextView titleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_contacts);
        // initViews must run first, because loadData writes to the title views, the alphabet bar
        // and the list view that it looks up.
        initViews();
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        imageLoader.resume();
        alphabeticBar.bindActivity(this);
        alphabeticBar.setListView(contactsListView);
        if (searchCancelButton.getVisibility() != View.VISIBLE) {
            alphabeticBar.setVisibility(View.VISIBLE);
        } else {
            alphabeticBar.setVisibility(View.GONE);
        }
        alphabeticBar.setHight(alphabeticBar.getHeight());
        alphabeticBar.setVisibility(View.VISIBLE);
        // The watcher is removed in onPause, so each resume registers it on searchEditText exactly
        // once instead of stacking duplicates.
        searchEditText.addTextChangedListener(searchTextWatcher);
    }

    @Override
    protected void onPause() {
        super.onPause();
        searchEditText.removeTextChangedListener(searchTextWatcher);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        imageLoader.release();
        // Closes the cursor held by the current cursor adapter when the screen goes away; any
        // error from an already-invalid cursor is swallowed so destroy completes.
        if (null != visibleAdapter) {
            Cursor cursor = visibleAdapter.getCursor();
            if (cursor != null) {
                try {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                } catch (Throwable t) {
                    // ignore
                }
            }
        }
    }

    /**
     * true highlights the cursor-tab button and dims the in-memory one; false does the reverse.
     */
    private void setTabStyle(boolean flag) {
        int blueTextColor = getResources().getColor(R.color.title_blue);
        int whiteTextColor = getResources().getColor(R.color.text_white);
        if (flag) {
            hiddenTab.setBackgroundResource(R.drawable.friend_top_tab2);
            hiddenTab.setTextColor(whiteTextColor);
            visibleTab.setBackgroundResource(R.drawable.friend_top_tab1_on);
            visibleTab.setTextColor(blueTextColor);
        } else {
            hiddenTab.setBackgroundResource(R.drawable.friend_top_tab2_on);
            hiddenTab.setTextColor(blueTextColor);
            visibleTab.setBackgroundResource(R.drawable.friend_top_tab1);
            visibleTab.setTextColor(whiteTextColor);
        }

    }

    private void initViews() {
        titleLayout = (LinearLayout) findViewById(R.id.select_contact_title_rl);
        titleTextView = (TextView) findViewById(R.id.select_contacts_title_textview);
        visibleTab = (Button) findViewById(R.id.contacts_visible);
        visibleTab.setOnClickListener(this);
        hiddenTab = (Button) findViewById(R.id.contacts_hidden);
        hiddenTab.setOnClickListener(this);
        searchEditText = (AutoCompleteTextView) findViewById(R.id.contacts_search_edittext);
        doneButton = (Button) findViewById(R.id.select_contacts_done_button);
        doneButton.setOnClickListener(this);
        searchCancelButton = (ImageView) findViewById(R.id.contacts_search_cancel_btn);
        searchCancelButton.setVisibility(View.GONE);
        searchCancelButton.setOnClickListener(this);
        // The search header is inflated separately and added as a list header before loadData sets
        // an adapter, which older platform versions require for header views.
        searchHeaderView = getLayoutInflater().inflate(
                R.layout.dial_contact_friend_head_search, null);
        searchHintLayout = (LinearLayout) searchHeaderView
                .findViewById(R.id.search_middle_hint_ll);
        searchHintIcon = (ImageView) searchHeaderView
                .findViewById(R.id.messages_search_imageview);

        contactsListView = (ListView) findViewById(R.id.contcats_listview);
        contactsListView.addHeaderView(searchHeaderView);
        contactsListView.setOnItemClickListener(itemClickListener);
        searchHeader = new SearchHeaderHolder(searchHeaderView);
        // The header's edit text keeps this watcher for the activity's whole life, unlike
        // searchEditText, which gets it only between onResume and onPause.
        searchHeader.editText.addTextChangedListener(searchTextWatcher);
        searchHeader.editText.setHint("");
        // Any focus change, gained or lost, swaps the centered hint layout for the inline hint
        // text and the search icon.
        searchHeader.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                searchHeader.editText.setHint(getResources().getString(R.string.friends_search_hint));
                searchHintLayout.setVisibility(View.GONE);
                searchHintIcon.setVisibility(View.VISIBLE);
            }
        });
        backButton = (Button) findViewById(R.id.top_back_button);
        backButton.setOnClickListener(this);
        // 显示右边的字母索引
        alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);
    }

    private void loadData() {
        // 0 when the extra is absent; it is later sent as the circle id in the invite request.
        shareCircleId = getIntent().getLongExtra("share_circle", 0L);

        dataManager = AppDataManager.getInstance(this);
        allContacts = new ArrayList<Contact>();
        hiddenPhones = new ArrayList<String>();
        hiddenNames = new ArrayList<String>();
        visiblePhones = new ArrayList<String>();
        visibleNames = new ArrayList<String>();
        String fromClass = getIntent().getStringExtra("from");
        // Only when launched with "from" set to "ContactsActivity" is the plain title text shown
        // instead of the title layout.
        if (null != fromClass && fromClass.equals("ContactsActivity")) {
            titleTextView.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.GONE);
        }

        ContactList contactList = dataManager.getGroups();
        // Contacts are expanded to one entry per number first and then sorted, so the in-memory
        // tab shows one selectable row per phone number in sort order.
        allContacts.addAll(splitMultiPhoneContacts(contactList));
        Collections.sort(allContacts);

        imageLoader = new AvatarLoader(this, R.drawable.contact_friend_bg);

        hiddenAdapter = new SelectContactsAdapter(this, allContacts,
                alphabeticBar);
        // An empty constraint queries all system contacts; visibleAdapter is still null here, so
        // runQuery only returns the cursor and does not try to swap it into an adapter.
        Cursor allContactsCursor = searchQueryProvider.runQuery("");
        visibleAdapter = new ContactCursorAdapter2(this, allContactsCursor, imageLoader,
                alphabeticBar);
        contactsListView.setAdapter(visibleAdapter);
        progressDialog = new LoadingDialog(this);
    }

    /**
     * Keeps only contacts with createdTime 0 and at least one number. A contact with n > 1 numbers
     * becomes n new contacts that share isLocal, displayName and sortKey, each with one number;
     * for example, a contact with 3 numbers gives 3 rows. Single-number contacts are added as the
     * same object.
     */
    private List<Contact> splitMultiPhoneContacts(List<Contact> source) {
        List<Contact> layeredContacts = new ArrayList<Contact>();
        if (null != source && !source.isEmpty()) {
            for (Contact contact : source) {
                if (null != contact && contact.createdTime == 0) {
                    if (null != contact.numbers && contact.numbers.size() > 0) {
                        int count = contact.numbers.size();
                        if (count > 1) {
                            for (int i = 0; i < count; i++) {
                                Contact c = new Contact();
                                c.isLocal = contact.isLocal;
                                c.displayName = contact.displayName;
                                c.sortKey = contact.sortKey;
                                c.numbers.add(contact.numbers.get(i));
                                layeredContacts.add(c);
                            }
                        } else {
                            layeredContacts.add(contact);
                        }
                    }
                }
            }
        }
        return layeredContacts;
    }

    /**
     * ListView的选中结果接口
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // 刨去headerview
            int i = position - contactsListView.getHeaderViewsCount();
            // A negative index means the tapped row is the search header, which is not selectable.
            if (i < 0) {
                return;
            }
            switch (parent.getId()) {
                case R.id.contcats_listview:
                    ImageView selectImageView = (ImageView) view
                            .findViewById(R.id.select_contacts_item_select_checkbox);
                    TextView InviteTextView = (TextView) view
                            .findViewById(R.id.select_contacts_item_email_textView);
                    TextView nameTextView = (TextView) view
                            .findViewById(R.id.select_contacts_item_name_textView);

                    String phone = InviteTextView.getText().toString().trim();
                    String name = nameTextView.getText().toString().trim();
                    // The row's phone and name are read from its text views, and the contact id
                    // comes from the name view's tag, so the adapter must have set these when
                    // binding the row.
                    Long contactsId = (Long) nameTextView.getTag();

                    // Selection state lives in the checkbox view's Boolean tag; a click flips the
                    // tag and its image and updates the lists and selectedItems map of the active
                    // tab.
                    boolean select = (Boolean) selectImageView.getTag();
                    if (select) {
                        selectImageView.setTag(false);
                        selectImageView
                                .setBackgroundResource(R.drawable.circle_check);

                        if (visibleMode) {
                            visiblePhones.remove(phone);
                            visibleNames.remove(name);
                            visibleAdapter.selectedItems.remove(contactsId);
                        } else {
                            hiddenPhones.remove(phone);
                            hiddenNames.remove(name);
                            hiddenAdapter.selectedItems.remove(i);
                        }

                    } else {
                        selectImageView.setTag(true);
                        selectImageView
                                .setBackgroundResource(R.drawable.circle_check_on);
                        if (visibleMode) {
                            visiblePhones.add(phone);
                            visibleNames.add(name);
                            visibleAdapter.selectedItems.put(contactsId,
                                    phone);
                        } else {
                            hiddenPhones.add(phone);
                            hiddenNames.add(name);
                            hiddenAdapter.selectedItems.put(i, phone);
                        }

                    }
                    break;

                default:
                    break;
            }

        }
    };

    @Override
    public void onClick(View v) {
        // 避免按钮点击连续点击多次
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.contacts_visible:
                // Only acts when switching from the other tab; tapping the already active tab does
                // nothing.
                if (!visibleMode) {
                    String key = searchEditText.getText().toString().trim();
                    contactsListView.setAdapter(visibleAdapter);
                    setTabStyle(true);
                    visibleMode = true;

                    // A fresh unfiltered cursor is queried, and a new adapter built on it takes
                    // over the old adapter's selections, so checks made earlier on this tab are
                    // still shown.
                    Cursor allContactsCursor = searchQueryProvider.runQuery("");
                    ContactCursorAdapter2 previousAdapter = visibleAdapter;
                    visibleAdapter = new ContactCursorAdapter2(this, allContactsCursor, imageLoader, alphabeticBar);
                    visibleAdapter.selectedItems.putAll(previousAdapter.selectedItems);
                    contactsListView.setAdapter(visibleAdapter);
                    visibleAdapter.setFilterQueryProvider(searchQueryProvider);
                    // Re-applies the current search text so the list matches the search box after
                    // the switch.
                    visibleAdapter.getFilter().filter(key);

                    if (StringUtil.isEmpty(key)) {
                        alphabeticBar.setVisibility(View.VISIBLE);
                    } else {
                        alphabeticBar.setVisibility(View.GONE);
                    }
                }

                break;
            case R.id.contacts_hidden:
                // Switching to the in-memory tab reuses hiddenAdapter and its selections and
                // re-runs the current search on allContacts.
                if (visibleMode) {
                    setTabStyle(false);
                    visibleMode = false;
                    String key = searchEditText.getText().toString().trim();
                    contactsListView.setAdapter(hiddenAdapter);
                    applySearch(key);
                    if (StringUtil.isEmpty(key)) {
                        if (null != allContacts && !allContacts.isEmpty()) {
                            alphabeticBar.setVisibility(View.VISIBLE);
                        } else {
                            alphabeticBar.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case R.id.top_back_button:// 返回按钮
                finish();
                break;
            case R.id.select_contacts_done_button:
                // Zero selections across both tabs shows a warning dialog; otherwise the invite
                // code request starts on a new thread while a loading dialog blocks the screen.
                selectedCount = getSelectedCount();
                if (selectedCount == 0) {
                    MessageDialog dialog = new MessageDialog(this);
                    dialog.setTitle(R.string.warning);
                    dialog.setMessage(R.string.choose_contact_tip);
                    dialog.setSinglePositiveButton(R.string.ok, null);
                    dialog.show();
                } else {
                    AnalyticsReporter.trackOnce(this, "sMSInvite_ga","Invitation", "invite_via_sms", null);
                    progressDialog.show();
                    // fetchDeviceId makes a network call, which is not allowed on the main thread,
                    // so it runs here and reports back through messageHandler.
                    new Thread(fetchDeviceIdTask).start();
                }
                break;
            case R.id.contacts_search_cancel_btn:// 搜索框的取消
                searchEditText.setText("");
                break;
            default:
                break;
        }

    }
    private FilterQueryProvider searchQueryProvider = new FilterQueryProvider() {
        @Override
        public Cursor runQuery(CharSequence constraint) {
            // A blank or whitespace-only constraint leaves keywords null, so all rows are queried.
            // Otherwise single quotes are doubled: O'Neil becomes display_name like '%O''Neil%'.
            String keywords = null;
            if (!StringUtil.isEmpty(constraint.toString().trim())) {
                // 转义单引号，避免破坏查询语句
                keywords = "display_name like '%" + constraint.toString().replace("'", "''")
                        + "%'";
            }
            Cursor allContactsCursor = SystemContactsAccess.getPhoneInviteDataCursor(
                    SelectPhoneActivity.this, keywords);
            // Besides returning the cursor to the filter, it is swapped into the current cursor
            // adapter when one exists.
            if (null != visibleAdapter) {
                visibleAdapter.updateCursor(allContactsCursor);
            }
            return allContactsCursor;
        }
    };
    /**
     * Total selections across both tabs; either list missing counts as zero.
     */
    private int getSelectedCount() {
        int count = 0;
        if (null != hiddenPhones) {
            count = count + hiddenPhones.size();
        }
        if (null != visiblePhones) {
            count = count + visiblePhones.size();
        }
        return count;
    }

    /**
     * Fills the array with phones from the in-memory tab first, then the cursor tab; count must
     * equal the combined list sizes or the array is over- or under-filled.
     */
    private String[] getSelectedPhones(int count) {
        String[] selectedPhones = new String[count];
        int i = 0;
        if (null != hiddenPhones && !hiddenPhones.isEmpty()) {

            for (String s : hiddenPhones) {
                selectedPhones[i] = s;
                i++;
            }
        }
        if (null != visiblePhones && !visiblePhones.isEmpty()) {
            for (String s : visiblePhones) {
                selectedPhones[i] = s;
                i++;
            }
        }

        return selectedPhones;

    }

    /**
     * Uses the same order as getSelectedPhones, so names[k] belongs to phones[k].
     */
    private String[] getSelectedNames(int count) {
        String[] selectedNames = new String[count];
        int i = 0;
        if (null != hiddenNames && !hiddenNames.isEmpty()) {

            for (String s : hiddenNames) {
                selectedNames[i] = s;
                i++;
            }
        }
        if (null != visibleNames && !visibleNames.isEmpty()) {
            for (String s : visibleNames) {
                selectedNames[i] = s;
                i++;
            }
        }

        return selectedNames;

    }

    /**
     * 应用搜索关键字
     */
    private void applySearch(String key) {
        // An empty key restores the full list right away on the UI thread; a non-empty key is
        // filtered by a background task, which updates the adapter when it finishes.
        if (StringUtil.isEmpty(key)) {
            hiddenAdapter.updateContacts(allContacts,alphabeticBar);
            hiddenAdapter.notifyDataSetChanged();
        } else {
            new ContactSearchTask().execute(key);
        }
    }

    /**
     * 搜索任务，放在子线程
     */
    class ContactSearchTask extends
            AsyncTask<String, Integer, List<Contact>> {

        @Override
        protected List<Contact> doInBackground(String... constraint) {
            // Filtering runs on the AsyncTask worker thread; onPostExecute then pushes the result
            // into hiddenAdapter on the UI thread.
            return filterContactsInBackground(constraint);
        }

        @Override
        protected void onPostExecute(List<Contact> result) {
            applyResults(result);
        }

        protected List<Contact> filterContactsInBackground(String... key) {
            List<Contact> result = new LinkedList<Contact>();
            // A null or empty key returns a copy of every contact without running the matcher.
            if (null == key[0] || key[0].equals("")) {
                result.addAll(allContacts);
                return result;
            }
            filterContacts(result, key[0], allContacts);
            return result;

        }

        protected void applyResults(List<Contact> resultedGroups) {
            hiddenAdapter.updateContacts(resultedGroups,alphabeticBar);
            hiddenAdapter.notifyDataSetChanged();
        }

    }

    /**
     * 进行联系人的筛选
     */
    public static void filterContacts(List<Contact> contacts, String key,
                                      List<Contact> source) {
        // Appends matches to contacts and returns early for a null source or key. Each contact's
        // sortKey and displayName must be non-null. For sortKey "zhang san", the initials are "ZS"
        // and the joined form is "ZHANGSAN", so the keys "zs", "hangs" or a substring of the
        // display name all match. An empty key matches every contact.
        if (null == source || null == key) {
            return;
        }
        String upperCaseKey = key.toUpperCase();
        for (Contact contact : source) {
            // Get sort key.
            String sortKey = "";
            String sortKeyDest = "";
            String upperCaseSortKey = contact.sortKey.toUpperCase();
            String[] array = upperCaseSortKey.split(" ");

            for (int i = 0; i < array.length; i++) {
                if (!StringUtil.isEmpty(array[i])) {
                    sortKey += array[i].charAt(0);
                    sortKeyDest += array[i];
                }
            }
            // 判断联系人的排序key和链接名称是否匹配搜索项
            if (sortKey.contains(upperCaseKey)) {
                contacts.add(contact);
            } else if (contact.displayName.contains(key)
                    || contact.sortKey.contains(upperCaseKey)
                    || sortKeyDest.contains(upperCaseKey)
                    || PinyinHelper.matchesPinyin(contact, key)) {
                contacts.add(contact);
            }
        }
    }

    /**
     * 记录邀请好友的id号，并向服务器获取deviceId。
     */
    public static String fetchDeviceId(long circleId, Context context) {
        // A blocking call that must run off the main thread. It returns the code the service puts
        // between the begin and end markers, or "" when the request fails or the markers are
        // missing.
        String deviceID = "";
        SecureRandom r = new SecureRandom();
        long photoID = Math.abs(r.nextLong());
        UserProfile loggedUser = AppDataManager.peekInstance()
                .getCurrentUser();
        int countID = AppDataManager.peekInstance()
                .getCurrentUserId();
        boolean hasID = AutoAddFriendDao.hasInvite(photoID, countID,
                context);
        // New random ids are drawn until AutoAddFriendDao reports no existing invite with that id
        // for the current user id.
        while (hasID) {
            photoID = Math.abs(r.nextLong());
            hasID = AutoAddFriendDao.hasInvite(photoID,
                     countID, context);

        }

        Map<String, String> params = new HashMap<String, String>();
        // The single "r" form parameter carries the current user's fields, the chosen invite id,
        // the circle id and the current user id, separated by slashes.
        String r_parameter = String.format(
                "kexinId:%s/userId:%s/inviteId:%s/circleId:%s/pwId:%s",
                "" + loggedUser.kexinId, "" + loggedUser.userId,
                "" + photoID, "" + circleId, ""
                        + countID);

        // Holds the same values sent in the request; it is stored only after the service answers
        // with a code.
        FriendRecord userinfo = new FriendRecord();
        userinfo.userId = loggedUser.kexinId;
        userinfo.contactId = loggedUser.userId;
        userinfo.photoId = photoID;
        userinfo.groupId = circleId;
        userinfo.count = countID;

        params.put("r", r_parameter);
        try {
            // On a protocol or I/O failure the stack trace is printed and deviceID stays "", so
            // the caller sees the same result as a missing code.
            deviceID = HttpPostClient
                    .postForm("http://invite.example/i/a/s", params);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Takes the text between the end of the first begin marker and the first end marker: a
        // response of "x<begin>ABC<end>y" gives "ABC".
        if (deviceID != null && deviceID.contains("cysano_begin")
                && deviceID.contains("cysano_end")) {
            int start = deviceID.indexOf("cysano_begin");
            int end = deviceID.indexOf("cysano_end");
            deviceID = deviceID.substring(start + "cysano_begin".length(),
                    end);
            AutoAddFriendDao.insertAutoAddFriend(userinfo,context);
        } else {
            deviceID = "";
        }
        return deviceID;
    }

    /**
     * Runs fetchDeviceId for shareCircleId and posts the code to messageHandler as message 0 under
     * the "deviceID" key.
     */
    Runnable fetchDeviceIdTask = new Runnable() {
        @Override
        public void run() {
            String device = fetchDeviceId(shareCircleId, SelectPhoneActivity.this);
            Message msg = messageHandler.obtainMessage();
            msg.what = 0;
            Bundle b = new Bundle();
            b.putString("deviceID", device);
            msg.setData(b);
            messageHandler.sendMessage(msg);
        }
    };

    /**
     * Created on the main thread with the no-argument Handler constructor, so it handles the
     * worker's result on that thread, where views and activities may be touched.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    String deviceID = msg.getData().getString("deviceID");
                    // An empty code only closes the loading dialog and leaves the screen and
                    // selections as they were.
                    if (StringUtil.isEmpty(deviceID)) {
                        return;
                    }
                    // Exactly one selection that comes from the in-memory tab opens a single chat
                    // or SMS composer, depending on PhoneUtil.simSelectionEnabled. Any other
                    // selection goes to SendSmsActivity.
                    if (selectedCount == 1 && hiddenPhones.size() == 1) {
                        String message = String.format(getResources()
                                .getString(R.string.invite_message_content), deviceID);
                        if (PhoneUtil.simSelectionEnabled) {
                            PhoneUtil.openInviteChat(SelectPhoneActivity.this,
                                    hiddenPhones.get(0), message);
                        } else {
                            PhoneUtil.openSmsCompose(hiddenPhones.get(0), message,
                                    SelectPhoneActivity.this);
                        }
                        finish();
                    } else {
                        // Open send sms activity.
                        if (deviceID.length() > 16) {
                            AnalyticsReporter.sendEvent(SelectPhoneActivity.this, "error", "auto_add_friend_id_null", null, 0L);
                        }
                        // The code and the index-aligned phone and name arrays are passed to
                        // SendSmsActivity, and this screen closes.
                        final Intent intent = new Intent(SelectPhoneActivity.this, SendSmsActivity.class);
                        String[] phones = getSelectedPhones(selectedCount);
                        String[] names = getSelectedNames(selectedCount);
                        intent.putExtra("deviceID", deviceID);
                        intent.putExtra("phones", phones);
                        intent.putExtra("names", names);
                        startActivity(intent);
                        finish();
                        break;
                    }
            }
        }
    };
    /**
     * Clearing the header's text fires searchTextWatcher, which resets the filter and hides the
     * cancel button.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.contacts_search_cancel_btn:
                    searchHeader.editText.setText("");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Holds the header's edit text and cancel button, looked up inside the header view rather than
     * in the activity layout.
     */
    private class SearchHeaderHolder {
        EditText editText;
        ImageView cancelButton;

        SearchHeaderHolder(View itemView) {
            editText = (EditText) itemView
                    .findViewById(R.id.contacts_search_edittext);
            cancelButton = (ImageView) itemView
                    .findViewById(R.id.contacts_search_cancel_btn);
            cancelButton.setOnClickListener(onClickListener);
        }
    }

    /***
     * 搜索的监听
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {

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
            // Trimmed text drives everything: the cancel button shows only for a non-empty key,
            // and the alphabet bar shows only for an empty key (on the in-memory tab, only when it
            // has contacts).
            String key = s.toString().trim();

            if (StringUtil.isEmpty(key)) {
                searchHeader.cancelButton.setVisibility(View.GONE);
            } else {
                searchHeader.cancelButton.setVisibility(View.VISIBLE);
            }
            if (visibleMode) {
                // The cursor tab filters through searchQueryProvider, which the adapter's filter
                // runs to build a new cursor; the in-memory tab goes through applySearch.
                visibleAdapter.setFilterQueryProvider(searchQueryProvider);
                visibleAdapter.getFilter().filter(key);
            } else {
                applySearch(key);
            }
            if (StringUtil.isEmpty(key)) {
                if (visibleMode) {
                    alphabeticBar.setVisibility(View.VISIBLE);
                } else {
                    if (null != allContacts && !allContacts.isEmpty()) {
                        alphabeticBar.setVisibility(View.VISIBLE);
                    } else {
                        alphabeticBar.setVisibility(View.GONE);
                    }
                }
            } else {
                alphabeticBar.setVisibility(View.GONE);
            }

        }
    };
}
