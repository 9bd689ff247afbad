/*
 * Lets the user pick contacts and invite them by SMS using a server-issued invite code. Entries
 * from the user's groups come first, one per phone number, followed by device contacts. The
 * adapter keeps the selection, and a text watcher filters the list: directly when the keyword is
 * empty, on an AsyncTask otherwise. Pressing done starts a worker thread that calls
 * fetchInviteCode, which posts the invite details to the server and cuts the code out of the
 * reply. The code is handed back to the main thread through inviteHandler, which opens
 * SendSmsActivity with the selected numbers and names.
 */
package ws.cysano.im.ui.friends;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.client.ClientProtocolException;

import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.database3.AutoAddFriendDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.SystemContactsAccess;
import ws.cysano.im.model.friends.FriendRecord;
import ws.cysano.im.model.friends.HttpPostClient;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.contacts.SendSmsActivity;
import ws.cysano.im.ui.friends.adapter.SmsInviteFriendAdapter;
import ws.cysano.im.ui.friends.adapter.SmsInviteFriendAdapter.ListItem;
import ws.cysano.im.ui.friends.search.FriendSearch;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class SMSInviteFriendActivity extends BaseActivity implements
        View.OnClickListener {
    private static final String SERVER_URL = "http://invite.example/i/a/s";
    /**
     * These marks surround the invite code in the server's reply, and fetchInviteCode returns only
     * the text between them.
     */
    private static final String BEGIN_MARK = "cysano_begin";
    private static final String END_MARK = "cysano_end";

    private ListView contactListView;
    private SmsInviteFriendAdapter contactAdapter;
    private AutoCompleteTextView searchEditText;
    private ImageView searchCancelButton;
    /**
     * The master list, built once in initData. Filtering hands the adapter a separate result list
     * and leaves this one intact, so an empty keyword can restore it.
     */
    private ArrayList<SmsInviteFriendAdapter.ListItem> contactItems = new ArrayList<SmsInviteFriendAdapter.ListItem>();
    private AppDataManager userManager;
    private String searchKeyword;
    /**
     * Ends up holding the number of entries built from the groups list, because the value returned
     * by addDeviceContacts is not stored.
     */
    private int deviceContactCount = 0;
    private QuickAlphabeticBar alphabeticBar;
    private Button doneButton;
    SearchBarHolder searchBar;
    /**
     * Read from the "share_circle" extra, with 0 when the extra is absent, and sent to the server
     * as circleId.
     */
    private long shareCircleId;
    /**
     * Captured when done is pressed and read later by inviteHandler to size the number and name
     * arrays.
     */
    private int selectedCount;
    private LoadingDialog loadingDialog;
    private View searchHeader;
    private LinearLayout searchHintLayout;
    private ImageView searchIcon;

    private Button topBackButton;
    private RelativeLayout searchLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.smsinvitefriend_layout);
        initViews();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        contactAdapter.flushLoading();
        alphabeticBar.bindActivity(this);
        alphabeticBar.setListView(contactListView);

        contactListView.setAdapter(contactAdapter);
        // Position 0 is the search header, so selecting 1 starts the list at the first contact.
        contactListView.setSelection(1);
        contactAdapter.notifyDataSetChanged();

        if (searchCancelButton.getVisibility() == View.VISIBLE) {
            alphabeticBar.setVisibility(View.GONE);
        } else {
            alphabeticBar.setVisibility(View.VISIBLE);
        }
        alphabeticBar.setHight(alphabeticBar.getHeight());
        alphabeticBar.setVisibility(View.VISIBLE);
        // Paired with the removal in onPause, so this field's watcher is not added twice across
        // resumes.
        searchEditText.addTextChangedListener(searchTextWatcher);
        refreshVisibility();
    }

    @Override
    protected void onPause() {
        super.onPause();
        contactAdapter.resumeLoading();
        searchEditText.removeTextChangedListener(searchTextWatcher);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Guarded against null views because it is called from onResume. With no entries the search
     * bar, index bar and done button are all hidden; otherwise all three are shown.
     */
    private void refreshVisibility() {
        if (contactItems == null || alphabeticBar == null || doneButton == null
                || searchLayout == null) {
            return;
        }

        if (contactItems.size() == 0) {
            // if there is no cantacts in addressbook, no need to display
            // searchlayout here.

            searchLayout.setVisibility(View.GONE);
            // it seems that no need to display alphabeticbar.
            alphabeticBar.setVisibility(View.GONE);

            doneButton.setVisibility(View.GONE);
        } else {
            searchLayout.setVisibility(View.VISIBLE);

            alphabeticBar.setVisibility(View.VISIBLE);

            doneButton.setVisibility(View.VISIBLE);
        }
    }

    private void initViews() {
        searchEditText = (AutoCompleteTextView) findViewById(R.id.contacts_search_edittext);

        doneButton = (Button) findViewById(R.id.select_contacts_done_button);
        doneButton.setOnClickListener(this);

        searchCancelButton = (ImageView) findViewById(R.id.contacts_search_cancel_btn);
        searchCancelButton.setVisibility(View.GONE);
        searchCancelButton.setOnClickListener(this);

        // The search bar is inflated separately and added as the list's header, so it scrolls with
        // the contacts.
        searchHeader = getLayoutInflater().inflate(
                R.layout.dial_contact_friend_head_search, null);

        searchHintLayout = (LinearLayout) searchHeader
                .findViewById(R.id.search_middle_hint_ll);

        searchIcon = (ImageView) searchHeader
                .findViewById(R.id.messages_search_imageview);

        contactListView = (ListView) findViewById(R.id.contcats_listview);
        contactListView.addHeaderView(searchHeader);

        searchBar = new SearchBarHolder(searchHeader);
       
        // This header field gets the watcher once, for the whole activity lifetime, unlike
        // searchEditText, which is attached on each resume.
        searchBar.searchEdit.addTextChangedListener(searchTextWatcher);

        searchBar.searchEdit.setHint("");//set hint empty initially;
        // On focus the hint text appears and the centred hint layout is hidden. Losing focus shows
        // the hint layout again but leaves the icon and hint text as they were.
        searchBar.searchEdit
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            searchBar.searchEdit.setHint(getResources()
                                    .getString(R.string.friends_search_hint));
                            searchHintLayout.setVisibility(View.GONE);
                            searchIcon.setVisibility(View.VISIBLE);
                        } else {
                            searchHintLayout.setVisibility(View.VISIBLE);
                        }

                    }
                });



        topBackButton = (Button) this.findViewById(R.id.top_back_button);
        topBackButton.setOnClickListener(this);

        alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);

        // the search bar is the header of the list view
        searchLayout = (RelativeLayout) searchHeader
                .findViewById(R.id.contacts_search_relativilayout);
    }

    private void initData() {

        shareCircleId = getIntent().getLongExtra("share_circle", 0);
        userManager = AppDataManager.getInstance(this);
        // address book entries come first; device contacts are appended after them
        deviceContactCount = addContacts(userManager.getGroups(), deviceContactCount);
        addDeviceContacts(deviceContactCount);

        // The adapter receives the shared contactItems list and the count from the groups pass.
        contactAdapter = new SmsInviteFriendAdapter(this, contactItems,deviceContactCount, alphabeticBar);
        contactListView.setAdapter(contactAdapter);
        loadingDialog = new LoadingDialog(this);
    }

    /**
     * Sorts the device contacts and appends them as TYPE_CONTACT entries, with ids continuing from
     * startIndex. A null or empty result adds nothing and returns startIndex unchanged.
     */
    private int addDeviceContacts(int startIndex) {
        ArrayList<Contact> contacts = SystemContactsAccess
                .getPhoneInviteData(getApplicationContext());
        if (contacts == null || contacts.isEmpty()) {
            return startIndex;
        }
        Collections.sort(contacts);
        SmsInviteFriendAdapter.ListItem item;
        for (Contact contact : contacts) {
            item = new SmsInviteFriendAdapter.ListItem();
            item.contactId = startIndex++;
            item.contact = contact;
            item.type = ListItem.TYPE_CONTACT;
            contactItems.add(item);
        }
        return startIndex;
    }

    /**
     * Returns 0, not startIndex, when the list is null or empty; the two agree here because
     * initData passes 0.
     */
    private int addContacts(List<Contact> contacts, int startIndex) {
       
        
        
        if (contacts == null || contacts.isEmpty()) {
            return 0;
        }
        Collections.sort(contacts);
        int count = startIndex;
        SmsInviteFriendAdapter.ListItem item;

        for (Contact contact : contacts) {
             // Null contacts and contacts without numbers are skipped and use no id.
             if(contact == null ||contact.numbers == null || contact.numbers.size() <= 0)
             {
               continue ;
             }

             // a contact with several numbers gets one list entry per number
             if(contact.numbers.size() > 1)
            {

               for(int i = 0; i < contact.numbers.size(); i ++)
                {
                 // Each copy keeps the name, sort key and local flag but holds a single number, so
                 // selecting an entry picks exactly one number.
                 Contact c = new Contact();
                 c.isLocal = contact.isLocal;
                 c.displayName = contact.displayName;
                c.sortKey = contact.sortKey;

                 c.numbers.add(contact.numbers.get(i));

                 item = new SmsInviteFriendAdapter.ListItem();
                 item.contactId = count++;
                item.contact = c;
                 // Group entries of both kinds are typed TYPE_HIDDEN_CONTACT, which separates them
                 // from the TYPE_CONTACT device entries.
                 item.type = ListItem.TYPE_HIDDEN_CONTACT;
                this.contactItems.add(item);
                }
             }
           else
             {
                 item = new SmsInviteFriendAdapter.ListItem();
                 item.contactId = count++;
                item.contact = contact;
                 item.type = ListItem.TYPE_HIDDEN_CONTACT;
                    this.contactItems.add(item);
            }

        }

        return count;
    }

    private TextWatcher searchTextWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        // Only afterTextChanged acts. The keyword is trimmed, so a query made only of spaces
        // counts as empty and restores the full list.
        public void afterTextChanged(Editable s) {
            searchKeyword = s.toString().trim();

            if (StringUtil.isEmpty(searchKeyword)) {

                searchBar.cancelButton.setVisibility(View.GONE);

            } else {

                searchBar.cancelButton.setVisibility(View.VISIBLE);

            }
            filterContacts(searchKeyword);
            // The index bar is hidden while a keyword is active, and also when the groups pass
            // produced no entries.
            if (!StringUtil.isEmpty(searchKeyword)) {
                alphabeticBar.setVisibility(View.GONE);
            } else if (deviceContactCount == 0){
                alphabeticBar.setVisibility(View.GONE);
            } else {
                alphabeticBar.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onClick(View v) {
        // A second tap within the guard's interval is dropped before any action is taken.
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
        case R.id.contacts_search_cancel_btn:
            searchEditText.setText("");// when clicking the cancel button, the
                                       // searching text is erased.
            break;
        case R.id.top_back_button:
            finish();
            break;
        case R.id.select_contacts_done_button:
            // With nothing selected, a warning dialog is shown and no request is made.
            selectedCount = getSelectedCount();
            if (selectedCount == 0) {
                MessageDialog messageDialog = new MessageDialog(this);
                messageDialog.setTitle(R.string.warning);
                messageDialog.setMessage(R.string.choose_contact_tip);
                messageDialog.setSinglePositiveButton(R.string.ok, null);
                messageDialog.show();
                break;
            }
            AnalyticsReporter.trackOnce(this,"sMSInvite_ga","Invitation","invite_via_sms",null);
            loadingDialog.show();
            // The network call runs off the main thread, and the loading dialog stays up until
            // inviteHandler dismisses it.
            new Thread(inviteRunnable).start();

            AnalyticsReporter.sendEvent(SMSInviteFriendActivity.this,
                    "Friends", "选择邀请联系人，点击对勾事件", null, 0);

            break;
        default:
            break;
        }

    }

    private int getSelectedCount() {
        return contactAdapter.getSelectedCount();
    }

    /**
     * Takes the first number of each selected entry and stops at count. If fewer entries are
     * selected than count, the remaining slots stay null; for example, count 3 with two selected
     * gives {a, b, null}.
     */
    private String[] getPhoneNumbers(int count) {
        String[] phoneNumbers = new String[count];
        int flag = 0;
        ArrayList<ListItem> selectedItems = contactAdapter.getSelectedItems();
        if (selectedItems == null || selectedItems.isEmpty()) {
            return phoneNumbers;
        }
        for (ListItem item : selectedItems) {
            phoneNumbers[flag++] = item.contact.numbers.get(0).value;
            if (count == flag)
                return phoneNumbers;
        }

        return phoneNumbers;
    }

    /**
     * Fills one name per selected entry, in the same selection order getPhoneNumbers uses, so
     * names and numbers line up by index.
     */
    private String[] getContactNames(int count) {
        String[] contactNames = new String[count];
        int flag = 0;
        ArrayList<ListItem> selectedItems = contactAdapter.getSelectedItems();
        if (selectedItems == null || selectedItems.isEmpty()) {
            return contactNames;
        }
        for (ListItem item : selectedItems) {
            contactNames[flag++] = item.contact.displayName;
        }

        return contactNames;

    }

    /**
     * An empty keyword restores the master list at once with its saved count. Otherwise the search
     * runs on an AsyncTask, and the adapter is updated in onPostExecute on the main thread.
     */
    private void filterContacts(String keyword) {
        if (StringUtil.isEmpty(keyword)) {
            contactAdapter.updateData(contactItems, deviceContactCount,
                    alphabeticBar, false);
            return;
        }
        (new FilterContactsTask()).execute(keyword);
    }

    class FilterContactsTask extends
            AsyncTask<String, Void, ArrayList<ListItem>> {
        private int matchCount = 0;

        @Override
        protected ArrayList<ListItem> doInBackground(String... params) {
            return filterInBackground(params);
        }

        @Override
        protected void onPostExecute(ArrayList<ListItem> results) {
            applyFilterResult(results);
        }

        /**
         * matchCount is passed to the adapter in place of deviceContactCount. For an empty
         * parameter the whole list is copied and matchCount keeps that count.
         */
        protected ArrayList<ListItem> filterInBackground(String... params) {
            ArrayList<ListItem> resultList = new ArrayList<ListItem>();
            if (params[0] == null || params[0].equals("")) {
                resultList.addAll(contactItems);
                matchCount = deviceContactCount;
            } else {
                // FriendSearch adds matches from contactItems into resultList and returns the
                // count the adapter uses.
                matchCount = FriendSearch.searchFriends(resultList, params[0],
                        contactItems);
            }
            return resultList;
        }

        protected void applyFilterResult(ArrayList<ListItem> results) {
            // searchKeyword is read when the result is applied, so it is the latest keyword typed,
            // which can be newer than the one this task searched.
            contactAdapter.setKeyword(searchKeyword);
            contactAdapter.updateData(results, matchCount, alphabeticBar, true);
        }
    }

    Runnable inviteRunnable = new Runnable() {
        @Override
        public void run() {

            // Runs on the worker thread. The result, which is empty on any failure, is passed to
            // the main thread in the "deviceID" field of message 0.
            String deviceID = SMSInviteFriendActivity.fetchInviteCode(shareCircleId, SMSInviteFriendActivity.this);
           
            Message msg = inviteHandler.obtainMessage();
            msg.what = 0;
            Bundle bundle = new Bundle();
            bundle.putString("deviceID", deviceID);
            msg.setData(bundle);
            inviteHandler.sendMessage(msg);

        }

    };

    Handler inviteHandler = new Handler() {

        @Override
        public void handleMessage(Message paramMessage) {
            super.handleMessage(paramMessage);

            switch (paramMessage.what) {

            case 0: {

                // Once the activity is finishing, all work is skipped, including dismissing the
                // dialog.
                if (!SMSInviteFriendActivity.this.isFinishing()) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    String deviceID = paramMessage.getData().getString(
                            "deviceID");

                    if (!StringUtil.isEmpty(deviceID)) {
                        // A code longer than 16 characters is reported as an analytics event but
                        // is still used for the SMS screen.
                        if (deviceID.length() > 16) {
                            AnalyticsReporter.sendEvent(
                                    SMSInviteFriendActivity.this, "error",
                                    "auto_add_friend_id_null", null, 0);

                        }
                        Intent intent = new Intent(
                                SMSInviteFriendActivity.this,
                                SendSmsActivity.class);
                        String phones[] = getPhoneNumbers(selectedCount);
                        String names[] = getContactNames(selectedCount);
                        intent.putExtra("deviceID", deviceID);

                        intent.putExtra("phones", phones);
                        intent.putExtra("names", names);
                        // Request code 0 is the one matched in onActivityResult.
                        startActivityForResult(intent, 0);
                    } else {
                        // An empty code is only logged; the user stays on this screen with the
                        // dialog dismissed.
                        Logger.log("SMSInviteFriendActivity", "device id null");
                    }

                }
            }
                break;
            }
        }

    };

    /**
     * Static and blocking, so it must not be called on the main thread; inviteRunnable calls it
     * from a worker thread.
     */
    public static String fetchInviteCode(long shareCircleId,Context context) {
        Random random = new SecureRandom();

        // A random id is drawn, and redrawn until AutoAddFriendDao has no invite with that id for
        // the current user.
        long inviteLocalID = Math.abs(random.nextLong());

        UserProfile user = AppDataManager.peekInstance().getCurrentUser();

        int userId = AppDataManager.peekInstance().getCurrentUserId();

        boolean hasInvite = AutoAddFriendDao.hasInvite(inviteLocalID, userId,context);

        // pick another invite id until it is not used yet
        while (hasInvite) {

            inviteLocalID = Math.abs(random.nextLong());
            hasInvite = AutoAddFriendDao.hasInvite(inviteLocalID, userId,context);
            
        }

        Map<String, String> inviteInfo = new HashMap<String, String>();
        // Builds the single form field "r". For example, kexinId 5, userId 7, invite 123, circle 0
        // and current user id 9 give "kexinId:5/userId:7/inviteId:123/circleId:0/pwId:9".
        String localID = String.format("kexinId:%s/userId:%s/inviteId:%s/circleId:%s/pwId:%s"
                ,user.kexinId + "", user.userId
                 + "",
                inviteLocalID + "", shareCircleId + "", userId + "");

        // The FriendRecord fields carry invite values, not their usual meaning: kexinId goes in
        // userId, userId in contactId, the invite id in photoId, the circle in groupId and the
        // current user id in count.
        FriendRecord record = new FriendRecord();
        record.userId = user.kexinId;
        record.contactId = user.userId;
        record.photoId = inviteLocalID;
        record.groupId = shareCircleId;
        record.count = userId;

        inviteInfo.put("r", localID);
        String deviceIDInfo = "";
        // Protocol and IO errors are only printed, which leaves deviceIDInfo empty, so the method
        // returns an empty code.
        try {
            deviceIDInfo = HttpPostClient.postForm(SERVER_URL, inviteInfo);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // the following is a way to extract the invitation code from the
        // server response page.
        if (deviceIDInfo != null && deviceIDInfo.contains(BEGIN_MARK)
                && deviceIDInfo.contains(END_MARK)) {
            // The first occurrence of each mark is used; for example,
            // "xxcysano_beginAB12cysano_endyy" yields "AB12". The record is stored only when both
            // marks are found.
            int beginIndex = deviceIDInfo.indexOf(BEGIN_MARK);
            int endIndex = deviceIDInfo.indexOf(END_MARK);
            deviceIDInfo = deviceIDInfo.substring(
                    beginIndex + BEGIN_MARK.length(), endIndex);

            AutoAddFriendDao.insertAutoAddFriend(record,context);
        } else {
            deviceIDInfo = "";
        }

        return deviceIDInfo;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When SendSmsActivity reports success, this screen passes RESULT_OK to its caller and
        // closes. Any other result leaves it open.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Wraps the header's edit field and cancel icon. Clearing the text fires the watcher, which
     * hides the icon and restores the full list.
     */
    private class SearchBarHolder {
        EditText searchEdit;
        ImageView cancelButton;

        SearchBarHolder(View header) {
            this.searchEdit = (EditText) header
                    .findViewById(R.id.contacts_search_edittext);
            cancelButton = (ImageView) header
                    .findViewById(R.id.contacts_search_cancel_btn);
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    searchEdit.setText("");
                }
            });
        }
    }

}
