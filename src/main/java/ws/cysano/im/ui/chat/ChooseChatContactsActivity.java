/*
 * Lets the user pick a contact or a phone number and returns it as the activity result.
 * loadEntries builds one flat list of ListItem rows: friends first with type 2, then phone
 * contacts with type 3, where a phone contact with several numbers becomes one row per number.
 * friendEntryCount marks where the friend rows end. DialContactAdapter shows the rows under a
 * search header, so list positions are offset by one, and typed text runs FriendSearchTask in the
 * background while an empty box restores the full list. Tapping a row's contact control returns
 * its first number stripped to dialable characters, and tapping the row itself returns the contact
 * and a vCard path.
 */
package ws.cysano.im.ui.chat;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.contact.SystemContactsAccess;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.ui.chat.date.VCardCodec;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.contacts.private_number.adapter.DialContactAdapter;
import ws.cysano.im.ui.friends.adapter.SmsInviteFriendAdapter.ListItem;
import ws.cysano.im.ui.friends.search.FriendSearch;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class ChooseChatContactsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private Button backButton;

    // contact listView view
    private StretchListView contactListView;
    private View headerView;// search edit view
    /**
     * All rows in display order; each ListItem.index equals the row's position in this list.
     */
    private ArrayList<ListItem> entries = new ArrayList<ListItem>();
    /**
     * Number of friend rows at the head of entries, and so also the index where phone contact rows
     * start.
     */
    private int friendEntryCount = 0;
    private int groupEntryCount = 0;
    private DialContactAdapter numberAdapter;
    private QuickAlphabeticBar alphabeticBar;
    private ProfileDetail profileInfo;

    /**
     * Latest trimmed search text; it is read again when a search result is shown.
     */
    private String searchText;

    // search friend
    SearchHolder searchView;
    private LinearLayout searchHintLayout;
    private ImageView searchIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dial_to_choose_contact);

        // The current account's groupId is used later for the vCard export in onItemClick.
        profileInfo = AppDataManager.peekInstance().getCurrentAccount();
        initViews();
        loadEntries();
    }

    @Override
    protected void onResume() {
        super.onResume();
        alphabeticBar.bindActivity(this);
        alphabeticBar.setListView(contactListView);
        if (searchView.cancelButton.getVisibility() == View.VISIBLE) {
            alphabeticBar.setVisibility(View.GONE);
        } else {
            alphabeticBar.setVisibility(View.VISIBLE);
        }
        alphabeticBar.setHight(alphabeticBar.getHeight());
        alphabeticBar.setVisibility(View.VISIBLE);

        // The adapter is told of resume, pause and stop in step with the activity.
        if (numberAdapter != null) {
            numberAdapter.onActivityResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (numberAdapter != null) {
            numberAdapter.onActivityPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (numberAdapter != null) {
            numberAdapter.release();
        }
    }

    private void initViews() {
        backButton = (Button) findViewById(R.id.top_back_btn);
        backButton.setOnClickListener(this);

        contactListView = (StretchListView) findViewById(R.id.dial_to_contact_contacts_listView);

        // The search box is a list header rather than part of the layout, so it scrolls with the
        // rows and takes position 0.
        headerView = getLayoutInflater().inflate(R.layout.dial_contact_friend_head_search, null);
        searchHintLayout = (LinearLayout) headerView.findViewById(R.id.search_middle_hint_ll);
        searchIcon = (ImageView) headerView.findViewById(R.id.messages_search_imageview);
        contactListView.addHeaderView(headerView);

        contactListView.setOnItemClickListener(this);
        // right alphabet viewbar init
        alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);

        // search edit text
        searchView = new SearchHolder(headerView);
        searchView.searchEdit.addTextChangedListener(searchTextWatcher);
        searchView.searchEdit.setHint("");
        // The hint text appears only once the field gains focus, swapping the middle hint layout
        // for the search icon; losing focus changes nothing.
        searchView.searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    searchView.searchEdit.setHint(getResources().getString(R.string.friends_search_hint));
                    searchHintLayout.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void loadEntries() {
        // Friends are numbered from 0 and phone contacts continue from the friend count. Example:
        // 3 friends give indexes 0 to 2 and friendEntryCount 3, so phone contacts start at 3.
        friendEntryCount = addFriends(0, entries);
        addPhoneContacts(friendEntryCount, entries);

        numberAdapter = new DialContactAdapter(this, entries, friendEntryCount, alphabeticBar);
        contactListView.setAdapter(numberAdapter);

        // This listener returns a dialable number rather than the contact; it expects the clicked
        // view's tag to be the row's ListItem.
        numberAdapter.setOnContactClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListItem entry = (ListItem) v.getTag();
                int type = entry.type;

                // A contact without numbers is ignored and the picker stays open; otherwise only
                // the first number is returned.
                if (entry.contact.numbers == null || entry.contact.numbers.isEmpty()) {
                    return;
                }
                String phoneNumbe = stripNumber(entry.contact.numbers.get(0).value);
                Intent intent = new Intent();
                intent.putExtra("phoneNumber", phoneNumbe);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private int addFriends(int viewIndex, ArrayList<ListItem> list) {
        // A null or empty friend list adds nothing and returns viewIndex unchanged; otherwise
        // friends are sorted in place and null entries skipped.
        ContactList friends = AppDataManager.peekInstance().getGroups();

        if (friends == null) {
            return viewIndex;
        }
        if (friends.isEmpty()) {
            return viewIndex;
        }

        Collections.sort(friends);
        for (Contact friend : friends) {
            if (friend == null) {
                continue;
            }

            int numberCount = friend.numbers.size();
            ListItem entry = new ListItem();
            entry.index = viewIndex;
            entry.contact = friend;
            entry.type = 2; // friend entry
            list.add(entry);
            viewIndex++;
        }

        return viewIndex;
    }

    private int addPhoneContacts(int viewIndex, ArrayList<ListItem> list) {
        ArrayList<Contact> contacts = SystemContactsAccess.getAllInviteData(getApplicationContext());

        if (contacts == null) {
            return viewIndex;
        }
        if (contacts.isEmpty()) {
            return viewIndex;
        }

        Collections.sort(contacts);
        for (Contact contact : contacts) {
            if (contact == null) {
                continue;
            }
            // Phone contacts with no numbers are skipped, so they never appear as rows.
            if (contact.numbers == null) {
                continue;
            }
            if (contact.numbers.size() <= 0) {
                continue;
            }

            int numberCount = contact.numbers.size();

            // This means that a contact should be split with multiple entries
            if (numberCount > 1) {
                // Example: a contact with two numbers at viewIndex 5 becomes rows 5 and 6, each a
                // fresh Contact copying id, photo, isLocal, name and sort key with one of the
                // numbers, and the returned index moves on by 2.
                for (int i = 0; i < numberCount; i++) {
                    Contact contactNumber = new Contact();
                    contactNumber.contactId = contact.contactId;
                    contactNumber.photoId = contact.photoId;
                    contactNumber.isLocal = contact.isLocal;
                    contactNumber.displayName = contact.displayName;
                    contactNumber.sortKey = contact.sortKey;
                    contactNumber.numbers.add(contact.numbers.get(i));

                    ListItem entry = new ListItem();
                    entry.index = viewIndex;
                    entry.contact = contactNumber;
                    entry.type = 3; // phone contact entry
                    list.add(entry);
                    viewIndex++;
                }
            } else {
                // A single-number contact is added as it is, without a copy.
                ListItem entry = new ListItem();
                entry.index = viewIndex;
                entry.contact = contact;
                entry.type = 3; // phone contact entry
                list.add(entry);
                viewIndex++;
            }
        }

        return viewIndex;
    }

    private String stripNumber(String number) {
        String strippedNumber = "";
        // Removes every character that is not a digit, *, # or +: "+1 (555) 010-9999" becomes
        // "+15550109999".
        Pattern numberPattern = Pattern.compile("[^0-9*#+]");
        Matcher matcher = numberPattern.matcher(number);
        strippedNumber = matcher.replaceAll("");
        return strippedNumber.trim();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back_btn:
                finish();
                break;

            default:
                break;
        }
    }

    private TextWatcher searchTextWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            searchText = s.toString().trim();
            if (StringUtil.isEmpty(searchText)) {
                searchView.cancelButton.setVisibility(View.GONE);
            } else {
                searchView.cancelButton.setVisibility(View.VISIBLE);
            }

            // Filtering runs first, then the bar is hidden during a search; with empty text it is
            // shown only if there are friend rows.
            filterEntries(searchText);

            if (!StringUtil.isEmpty(searchText)) {
                alphabeticBar.setVisibility(View.GONE);
            } else {
                if (friendEntryCount == 0) {
                    alphabeticBar.setVisibility(View.GONE);
                } else {
                    alphabeticBar.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    private class SearchHolder {
        EditText searchEdit;
        ImageView cancelButton;

        SearchHolder(View view) {
            searchEdit = (EditText) view.findViewById(R.id.contacts_search_edittext);
            cancelButton = (ImageView) view.findViewById(R.id.contacts_search_cancel_btn);
            // Clearing the text fires searchTextWatcher, which restores the full list.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchEdit.setText("");
                }
            });
        }
    }

    private void filterEntries(String text) {
        if (StringUtil.isEmpty(text)) {
            // Empty text refreshes the adapter with every row and the friend count directly,
            // without starting a task.
            numberAdapter.refresh(entries, friendEntryCount, alphabeticBar);
        } else {
            new FriendSearchTask().execute(text);
        }
    }

    class FriendSearchTask extends AsyncTask<String, Integer, ArrayList<ListItem>> {
        /**
         * Set in the background and read in onPostExecute, then passed to refresh in the place
         * where friendEntryCount goes for the full list.
         */
        private int matchCount = 0;

        @Override
        protected ArrayList<ListItem> doInBackground(String... params) {
            return searchEntries(params);
        }

        @Override
        protected void onPostExecute(ArrayList<ListItem> result) {
            showSearchResults(result);
        }

        protected ArrayList<ListItem> searchEntries(String... filter) {
            ArrayList<ListItem> list = new ArrayList<ListItem>();

            if (filter[0] == null || filter[0].equals("")) {
                list.addAll(entries);
                matchCount = friendEntryCount;
            } else {
                // FriendSearch.searchFriends appends the matching rows from entries to list and
                // returns the count kept as matchCount.
                matchCount = FriendSearch.searchFriends(list, filter[0], entries);
            }

            return list;
        }

        protected void showSearchResults(ArrayList<ListItem> list) {
            // Uses the searchText field as it stands when the result arrives, which may be newer
            // than the query this task searched.
            numberAdapter.setSearchText(searchText.trim());
            numberAdapter.refresh(list, matchCount, alphabeticBar);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Position 0 is the search header, so rows are shifted by one: position 1 reads item 0 of
        // the adapter's current list.
        if (position < 1) {
            return;
        }
        Intent launchIntent = new Intent();
        ListItem listItem = numberAdapter.getItems().get(position - 1);

        launchIntent.putExtra("contacts_id", listItem.contact.contactId);
        launchIntent.putExtra("contacts_from", listItem.contact.isLocal);
        launchIntent.putExtra("contacts_name", listItem.contact.displayName);
        launchIntent.putExtra("contact", listItem.contact);
        // A failed export is only logged; the result is still returned, without the vcardFilePath
        // extra.
        try {
            VCardCodec vCardCodec = new VCardCodec();
            String vcardFilePath = vCardCodec.exportVCard(listItem.contact, this, profileInfo.groupId);
            launchIntent.putExtra("vcardFilePath", vcardFilePath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setResult(RESULT_OK, launchIntent);
        finish();
    }
}
