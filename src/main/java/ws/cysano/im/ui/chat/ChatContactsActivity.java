/*
 * Lets the user pick one contact and hands it back to the caller as the activity result, with a
 * vCard file path when export succeeds. Two list modes share one ListView. With searching false it
 * shows the sorted friend list through ContactsAdapter, filtered by a background
 * ContactSearchTask. With searching true it shows system contacts through a cursor-backed
 * ContactsCursorAdapter, filtered by queryProvider's display-name LIKE query. The two tab buttons
 * switch modes, and the text watcher refilters whichever mode is active. The flags searching and
 * hasSearchResults tell onItemClick which source a clicked position indexes, and the alphabet side
 * bar is hidden while search text is present or the shown list is empty.
 */
package ws.cysano.im.ui.chat;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.contact.SystemContactsAccess;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.ui.TempMainUI;
import ws.cysano.im.ui.adapter.ContactsAdapter;
import ws.cysano.im.ui.chat.date.VCardCodec;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.contacts.adapter.ContactsCursorAdapter;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.AvatarLoader;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class ChatContactsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView contactsListView;
    private Button visibleTabButton, hiddenTabButton, addButton, backButton;
    private EditText searchEdit;
    private ImageView searchCancelButton;
    private AppDataManager contactManager;
    /**
     * Friends from AppDataManager.getGroups, sorted once in onCreate; the unfiltered source for
     * friend mode and for every ContactSearchTask.
     */
    private ContactList friendList;
    private ContactsAdapter adapter;
    private RelativeLayout addContactsLayout;
    /**
     * Working copy of friendList handed to ContactsAdapter; it is refilled from friendList each
     * time it is used rather than kept in step with it.
     */
    private LinkedList<Contact> filteredContacts = new LinkedList<Contact>();
    private QuickAlphabeticBar alphabeticBar;
    private AvatarLoader avatarLoader;
    private ProfileDetail accountInfo;

    final int stateNone = 0, stateVisible = 1, stateHidden = 2, stateSearch = 3, stateAdd = 4, stateBack = 5; // states
    private Intent launchIntent = null;

    /**
     * Created on the first switch to the system-contacts tab and reused after that; its cursor is
     * closed in onDestroy.
     */
    private ContactsCursorAdapter searchAdapter;
    /**
     * True while the system-contacts cursor list is shown, false for the friend list; it picks the
     * adapter used by the text watcher and by onItemClick.
     */
    private boolean searching = false;
    /**
     * True once a ContactSearchTask result is on screen in friend mode, so onItemClick indexes
     * searchResults instead of the full friend list; cleared when the search text empties or is
     * cancelled.
     */
    private boolean hasSearchResults = false;
    private List<Contact> searchResults = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        contactManager = AppDataManager.getInstance(this);
        accountInfo = contactManager.getCurrentAccount();

        // The manager and the friend list are read before super.onCreate; Collections.sort
        // reorders the list returned by getGroups in place by Contact's natural order, so adapter
        // positions follow that order.
        friendList = contactManager.getGroups();
        Collections.sort(friendList);
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contacts);//

        // found view
        initViews();
        searchEdit.addTextChangedListener(searchWatcher);
        avatarLoader = new AvatarLoader(this, R.drawable.contact_friend_bg);
        adapter = new ContactsAdapter(this, friendList, alphabeticBar, emptyClickListener);

        // initViews made the bar visible, so an empty friend list has to hide it again here.
        if (friendList.isEmpty()) {
            alphabeticBar.setVisibility(View.GONE);
        }

        contactsListView.setAdapter(adapter);
        // The adapter also acts as the scroll listener; every place that swaps the list's adapter
        // swaps the scroll listener with it.
        contactsListView.setOnScrollListener(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        avatarLoader.release();
        // Only the search adapter's cursor needs closing, and only if the tab was ever opened and
        // the cursor is still open.
        if (searchAdapter != null) {
            Cursor cursor = searchAdapter.getCursor();
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the side-bar rule on return to the screen: in cursor mode it depends only on
        // whether search text is present, in friend mode it also needs a non-empty friend list.
        if (searching) {
            if (searchCancelButton.getVisibility() == View.VISIBLE) {
                alphabeticBar.setVisibility(View.GONE);
            } else {
                alphabeticBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (searchCancelButton.getVisibility() != View.VISIBLE && !friendList.isEmpty()) {
                alphabeticBar.setVisibility(View.VISIBLE);
            } else {
                alphabeticBar.setVisibility(View.GONE);
            }
        }
        avatarLoader.resume();
        // The bar is rebound to the activity and list on each resume, and setHight is given its
        // current measured height.
        alphabeticBar.bindActivity(this);
        alphabeticBar.setListView(contactsListView);
        alphabeticBar.setHight(alphabeticBar.getHeight());
    }

    public void initViews() {
        visibleTabButton = (Button) findViewById(R.id.contacts_visible);
        visibleTabButton.setOnClickListener(this);

        hiddenTabButton = (Button) findViewById(R.id.contacts_hidden);
        hiddenTabButton.setOnClickListener(this);

        addButton = (Button) findViewById(R.id.contcats_add_btn);
        addButton.setOnClickListener(this);

        contactsListView = (ListView) findViewById(R.id.contcats_listview);
        contactsListView.setOnItemClickListener(this);
        addContactsLayout = (RelativeLayout) findViewById(R.id.contacts_add_contacts_relativilayout);
        addContactsLayout.setVisibility(View.GONE);

        findViewById(R.id.contcats_add_btn).setVisibility(View.GONE);

        // top back button
        backButton = (Button) findViewById(R.id.contacts_top_back_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);

        // right alphabet sidebarView
        alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);
        alphabeticBar.setVisibility(View.VISIBLE);
        searchEdit = (EditText) findViewById(R.id.contacts_search_edittext);

        // search cancel button
        searchCancelButton = (ImageView) findViewById(R.id.contacts_search_cancel_btn);
        searchCancelButton.setVisibility(View.GONE);
        searchCancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps that come too soon after the previous one are dropped, so a double tap cannot
        // switch tabs twice or finish twice.
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.contacts_top_back_button:
                finish();
                break;

            case R.id.contacts_hidden:// Display buddy list
                // Does nothing if friend mode is already showing.
                if (!searching) {
                    break;
                }

                updateTabColors(false);
                searching = false;
                String searchText = searchEdit.getText().toString().trim();
                // Leaving cursor mode re-runs the friend search with the current text, so the
                // friend list matches the search box; for example, text "an" starts a
                // ContactSearchTask whose result later sets hasSearchResults. With empty text
                // every friend is restored at once.
                if (!StringUtil.isEmpty(searchText)) {
                    new ContactSearchTask(contactsListView).execute(searchText);
                } else {
                    filteredContacts.clear();
                    filteredContacts.addAll(friendList);
                    adapter.refreshContacts(filteredContacts, searching);
                    hasSearchResults = false;
                }

                // The friend adapter and its scroll listener replace the cursor adapter.
                contactsListView.setAdapter(adapter);
                contactsListView.setOnScrollListener(adapter);
                if (searching) {
                    if (searchCancelButton.getVisibility() == View.VISIBLE) {
                        alphabeticBar.setVisibility(View.GONE);
                    } else {
                        alphabeticBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    // searching is false here, so the bar shows only with an empty search box and
                    // at least one friend.
                    if (searchCancelButton.getVisibility() != View.VISIBLE && !friendList.isEmpty()) {
                        alphabeticBar.setVisibility(View.VISIBLE);
                    } else {
                        alphabeticBar.setVisibility(View.GONE);
                    }
                }
                break;

            case R.id.contacts_visible:
                // Does nothing if cursor mode is already showing.
                if (searching) {
                    break;
                }

                String hint = searchEdit.getText().toString().trim();
                boolean isNewQuery = false;
                // On the first switch the cursor is built from the current text at once, and
                // queryProvider skips updateCursor because searchAdapter is still null during that
                // call. isNewQuery ends true in both branches, so the filter call below is skipped
                // for this fresh cursor.
                if (searchAdapter == null) {
                    Cursor cursor = queryProvider.runQuery(hint);
                    searchAdapter = new ContactsCursorAdapter(this, cursor, avatarLoader, alphabeticBar);
                    if (searchAdapter.isEmpty()) {
                        alphabeticBar.setVisibility(View.GONE);
                        isNewQuery = true;
                    } else {
                        if (alphabeticBar.getVisibility() != View.VISIBLE) {
                            alphabeticBar.setVisibility(View.VISIBLE);
                        }
                        isNewQuery = true;
                    }
                }

                contactsListView.setAdapter(searchAdapter);
                contactsListView.setOnScrollListener(searchAdapter);

                updateTabColors(true);
                searching = true;

                // On later switches the existing adapter is refiltered with the current text
                // through queryProvider, so it reflects edits made while friend mode was shown.
                if (!isNewQuery) {
                    searchAdapter.setFilterQueryProvider(queryProvider);
                    searchAdapter.getFilter().filter(hint);
                }

                if (searching) {
                    // searching is true here, so the bar shows only while the search box is empty.
                    if (searchCancelButton.getVisibility() == View.VISIBLE) {
                        alphabeticBar.setVisibility(View.GONE);
                    } else {
                        alphabeticBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (searchCancelButton.getVisibility() != View.VISIBLE && !friendList.isEmpty()) {
                        alphabeticBar.setVisibility(View.VISIBLE);
                    } else {
                        alphabeticBar.setVisibility(View.GONE);
                    }
                }
                break;

            case R.id.contacts_search_cancel_btn:
                // Clearing the text fires searchWatcher, which restores the full list of whichever
                // mode is active.
                searchEdit.setText("");
                hasSearchResults = false; // cleared search result
                break;

            default:
                break;
        }
    }

    /**
     * The selected tab gets its _on drawable and title_blue text, the other its plain drawable and
     * text_white; true selects the visible (cursor) tab.
     */
    private void updateTabColors(boolean switchingToVisible) {
        int blackColor = getResources().getColor(R.color.title_blue);
        int whiteColor = getResources().getColor(R.color.text_white);

        if (switchingToVisible) {
            hiddenTabButton.setBackgroundResource(R.drawable.friend_top_tab1);
            hiddenTabButton.setTextColor(whiteColor);

            visibleTabButton.setBackgroundResource(R.drawable.friend_top_tab2_on);
            visibleTabButton.setTextColor(blackColor);
        } else {
            hiddenTabButton.setBackgroundResource(R.drawable.friend_top_tab1_on);
            hiddenTabButton.setTextColor(blackColor);

            visibleTabButton.setBackgroundResource(R.drawable.friend_top_tab2);
            visibleTabButton.setTextColor(whiteColor);
        }
    }

    // filters the shown list as the search text changes
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            String searchText = s.toString().trim();
            if (StringUtil.isEmpty(searchText)) {
                searchCancelButton.setVisibility(View.GONE);
            } else {
                searchCancelButton.setVisibility(View.VISIBLE);
            }

            // In cursor mode the filter runs queryProvider with the new text, and the bar is shown
            // only when that text is empty.
            if (searching) {
                searchAdapter.setFilterQueryProvider(queryProvider);
                searchAdapter.getFilter().filter(searchText);
                if (StringUtil.isEmpty(searchText)) {
                    if (alphabeticBar.getVisibility() != View.VISIBLE) {
                        alphabeticBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (alphabeticBar.getVisibility() == View.VISIBLE) {
                        alphabeticBar.setVisibility(View.GONE);
                    }
                }
            } // not search cursor
            else {
                // In friend mode, empty text restores every friend and clears hasSearchResults
                // through resetFilter; the bar stays hidden if there are no friends.
                if (StringUtil.isEmpty(searchText)) {
                    resetFilter(); // Return original list
                    if (filteredContacts.isEmpty()) {
                        alphabeticBar.setVisibility(View.GONE);
                    } else {
                        if (alphabeticBar.getVisibility() != View.VISIBLE) {
                            alphabeticBar.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Non-empty text hides the bar before the background search starts. Each
                    // change starts its own task, and searchResults ends up holding whichever
                    // result is posted last.
                    if (alphabeticBar.getVisibility() == View.VISIBLE) {
                        alphabeticBar.setVisibility(View.GONE);
                    }
                    // carry out search
                    new ContactSearchTask(contactsListView).execute(searchText);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    // no-op click listener
    private View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            return;
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }

        switch (parent.getId()) {
            case R.id.contcats_listview:// the user click the item
                Contact contact = null;
                launchIntent = new Intent(this, TempMainUI.class);

                // The clicked position is resolved against the source now on screen: the cursor
                // row in cursor mode, the last search result in friend mode after a search,
                // otherwise the full friend list.
                if (searching) {
                    contact = new Contact();
                    // A Contact is rebuilt from the cursor row, using the adapter's item id as
                    // contactId and the display_name column as its name; contacts_from is false
                    // for these rows.
                    contact.contactId = searchAdapter.getItemId(position);
                    contact.isLocal = false;
                    Cursor cursor = (Cursor) searchAdapter.getItem(position);
                    contact.displayName = cursor.getString(cursor.getColumnIndex("display_name"));
                    launchIntent.putExtra("contacts_id", contact.contactId);
                    launchIntent.putExtra("contacts_from", false);
                } else if (hasSearchResults) {
                    // Example: with friends Ann, Bob and Cid and a search result of [Bob],
                    // position 0 gives Bob, not Ann.
                    contact = searchResults.get(position);
                    launchIntent.putExtra("contacts_id", contact.contactId);
                    launchIntent.putExtra("contacts_from", contact.isLocal);
                } else {
                    // filteredContacts is refilled from friendList first, so position indexes the
                    // sorted friend list directly.
                    filteredContacts.clear();
                    filteredContacts.addAll(friendList);
                    contact = filteredContacts.get(position);
                    launchIntent.putExtra("contacts_id", contact.contactId);
                    launchIntent.putExtra("contacts_from", contact.isLocal);
                }
                launchIntent.putExtra("contacts_name", contact.displayName);
                launchIntent.putExtra("contact", contact);
                // A failed vCard export is only logged; the result is still returned, just without
                // the vcardFilePath extra.
                try {
                    VCardCodec vCardCodec = new VCardCodec();
                    String vcardFilePath = vCardCodec.exportVCard(contact, this, accountInfo.groupId);
                    launchIntent.putExtra("vcardFilePath", vcardFilePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The chosen contact goes back to the caller with RESULT_OK and the picker closes.
                setResult(RESULT_OK, launchIntent);
                finish();
                break;

            default:
                break;
        }
    }

    private FilterQueryProvider queryProvider = new FilterQueryProvider() {
        @Override
        public Cursor runQuery(CharSequence constraint) {
            // Blank or whitespace-only text leaves the selection null. Otherwise the untrimmed
            // text is wrapped in % wildcards and quoted by sqlEscapeString, which doubles single
            // quotes: "O'Neil" gives display_name like '%O''Neil%'.
            String filter = null;
            if (!StringUtil.isEmpty(constraint.toString().trim())) {
                filter = "display_name like " + DatabaseUtils.sqlEscapeString("%" + constraint.toString() + "%");
            }

            Cursor cursor = SystemContactsAccess.getContactDisplayDataCursor(ChatContactsActivity.this, filter);
            // When the adapter already exists it is also handed the new cursor through
            // updateCursor; during the first creation in onClick it is still null, so this step is
            // skipped.
            if (searchAdapter != null) {
                searchAdapter.updateCursor(cursor);
            }
            return cursor;
        }
    };

    /**
     * Returns friend mode to the full friend list and has the adapter redraw it with the current
     * bar and mode.
     */
    private void resetFilter() {
        hasSearchResults = false; // cleared filter
        copyFriendList();

        adapter.updateContacts(filteredContacts, alphabeticBar, searching);
    }

    private void copyFriendList() {
        filteredContacts.clear();
        filteredContacts.addAll(friendList);
    }

    /**
     * Runs friend-mode matching off the UI thread over friendList and applies the result back on
     * the UI thread.
     */
    class ContactSearchTask extends AsyncTask<String, Integer, List<Contact>> {
        private ListView listView;

        public ContactSearchTask(ListView listView) {
            this.listView = listView;
        }

        @Override
        protected List<Contact> doInBackground(String... params) {
            return searchContacts(params);
        }

        @Override
        protected void onPostExecute(List<Contact> result) {
            showResults(result);
        }

        protected List<Contact> searchContacts(String... filter) {
            List<Contact> foundContacts = new LinkedList<Contact>();

            // A null or empty query returns a copy of the whole friend list; otherwise
            // PinyinHelper.filterContacts appends the matches for the query to foundContacts.
            if (filter[0] == null || filter[0].equals("")) {
                foundContacts.addAll(friendList);
                return foundContacts;
            }

            PinyinHelper.filterContacts(foundContacts, filter[0], friendList);
            return foundContacts;
        }

        protected void showResults(List<Contact> result) {
            // Shows the matches and records them so later clicks index into this list;
            // hasSearchResults stays true until the text is cleared.
            adapter.refreshContacts(result, true);
            adapter.notifyDataSetChanged();
            hasSearchResults = true;
            searchResults = result;
        }
    }
}
