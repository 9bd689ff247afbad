/*
 * Lets the user pick contacts and send them an invitation or a share through the system send
 * chooser. The list has two tabs: the visible tab shows a cursor from SystemContactsAccess
 * filtered by SQL, and the hidden tab shows an in-memory list built from local contacts and
 * filtered on a background task. One text watcher drives both filters and the alphabet bar. Each
 * tab keeps its own selection lists, and the done button merges them, checks that the device has
 * an account, fetches a device id on a worker thread and passes it to a main-thread handler. The
 * handler builds the recipient array and calls sendInvite, which attaches album covers, decrypted
 * private docs or a decrypted record, depending on the enterType extra read in initData.
 */
package ws.cysano.im.ui.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactDetails;
import ws.cysano.im.model.contact.ContactField;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.contact.SystemContactsAccess;
import ws.cysano.im.model.crypto2.PrivateDocCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.ui.contacts.adapter.ContactCursorAdapter;
import ws.cysano.im.ui.contacts.adapter.ContactListAdapter2;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AvatarLoader;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/*
 * select contacts to send invitation
 */
public class SelectContactActivity extends BaseActivity implements OnClickListener {

    private View searchHeader;
    private Button backButton;
    private Button doneButton;
    private AutoCompleteTextView searchEditText;
    private ImageView searchCancelButton;
    private ListView contactListView;

    /**
     * True while the visible tab and its cursor adapter are shown; it decides which selection
     * lists an item click updates and whether typed text filters by SQL or by the in-memory
     * search.
     */
    private boolean isVisibleMode = true;
    private LinearLayout searchHintLayout; // msg friend search,若没有输入时显示此内容
    private ImageView searchIcon;
    private Button visibleTabButton;
    private Button hiddenTabButton;

    private ContactCursorAdapter cursorAdapter;
    private ContactListAdapter2 listAdapter;
    // data
    private AppDataManager modelManager;
    /**
     * Maps a contact id to its fields as loaded by ContactList.loadNumbersMap; buildContactItems
     * looks each contact up here, so a contact without an entry produces no list item.
     */
    private Map<Long, List<ContactField>> contactGroups;
    /**
     * Sorted, unfiltered backing data for the hidden tab; search results go into a new list rather
     * than replacing this one.
     */
    private List<ContactDetails> contactItems;
    private long shareCircleId; // 分享到的圈子id

    /**
     * The two selected lists belong to the hidden tab and the two checked lists to the visible
     * tab; countSelected and collectSelected merge the email lists, so an address picked in both
     * tabs appears twice among the recipients.
     */
    private List<String> selectedEmails; // contains selected emails
    private List<String> selectedNames; // selected names
    private List<String> checkedEmails; // contains selected emails in visible
                                        // list
    private List<String> checkedNames; // selected names in visible list

    private AvatarLoader imageWorker;
    private QuickAlphabeticBar alphabeticBar;
    private String enterType;
    private LoadingDialog loadingDialog;
    /**
     * Total selection captured when done is pressed; the handler later sizes the recipient array
     * with it, so it must still equal the combined sizes of selectedEmails and checkedEmails at
     * that point.
     */
    private int selectedCount;

    // contain a album info
    private ArrayList<AlbumData> albums;
    /**
     * albums is filled for enterType 1, 3 and 4, privateDocs for 6 and recordData for 7; the
     * others stay null.
     */
    private ArrayList<PrivateDocData> privateDocs;
    private RecordData recordData;

    /**
     * Builds the visible tab's cursor: blank or whitespace-only text passes a null selection,
     * other text matches display_name anywhere, e.g. typing "  ab" becomes display_name like '%
     * ab%' because only the emptiness test trims.
     */
    private FilterQueryProvider filterProvider = new FilterQueryProvider() {
        @Override
        public Cursor runQuery(CharSequence constraint) {
            String query = null;
            if (!StringUtil.isEmpty(constraint.toString().trim())) {
                // quotes are doubled so the typed text stays inside the SQL literal
                query = "display_name like " + "'%" + constraint.toString().replace("'", "''") + "%'";
            }
            // Besides returning the cursor to the filter machinery, the provider hands it to the
            // adapter directly; the null check covers the first call from initData, made before
            // cursorAdapter exists.
            Cursor cursor = SystemContactsAccess.getEmailInviteDataCursor(SelectContactActivity.this, query);
            if (cursorAdapter != null)
                cursorAdapter.updateCursor(cursor);
            return cursor;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_contacts);

        // initViews must run first: initData attaches adapters to contactListView and hands
        // alphabeticBar to them, and both are looked up in initViews.
        initViews();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The avatar loader is built in initData, which onCreate always runs before the first
        // onResume.
        imageWorker.resume();

        // Re-binds the alphabet bar to this activity and the list view each time the activity
        // returns to the front, then reapplies the bar's own measured height.
        alphabeticBar.bindActivity(this);
        alphabeticBar.setListView(contactListView);

        if (searchCancelButton.getVisibility() == View.VISIBLE) {
            alphabeticBar.setVisibility(View.GONE);
        } else {
            alphabeticBar.setVisibility(View.VISIBLE);
        }
        alphabeticBar.setHight(alphabeticBar.getHeight());
        alphabeticBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Releases the avatar loader and closes the cursor held by the current cursor adapter if
        // it is still open.
        super.onDestroy();
        imageWorker.release();
        if (cursorAdapter != null) {
            Cursor cursor = cursorAdapter.getCursor();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Highlights one tab: the chosen tab gets the "on" background and blue text, the other the
     * plain background and white text.
     */
    private void updateTabs(boolean isVisible) {
        Resources res = getResources();
        int selectedColor = res.getColor(R.color.title_blue);
        int unselectedColor = res.getColor(R.color.text_white);

        if (isVisible) {
            hiddenTabButton.setBackgroundResource(R.drawable.friend_top_tab2);
            hiddenTabButton.setTextColor(unselectedColor);
            visibleTabButton.setBackgroundResource(R.drawable.friend_top_tab1_on);
            visibleTabButton.setTextColor(selectedColor);
        } else {
            hiddenTabButton.setBackgroundResource(R.drawable.friend_top_tab2_on);
            hiddenTabButton.setTextColor(selectedColor);
            visibleTabButton.setBackgroundResource(R.drawable.friend_top_tab1);
            visibleTabButton.setTextColor(unselectedColor);
        }
    }

    /**
     * A second search field lives in the list header and shares textWatcher with the top field, so
     * typing in either one refilters the same way.
     */
    private void initViews() {
        visibleTabButton = (Button) findViewById(R.id.contacts_visible);
        visibleTabButton.setOnClickListener(this);

        hiddenTabButton = (Button) findViewById(R.id.contacts_hidden);
        hiddenTabButton.setOnClickListener(this);

        searchEditText = (AutoCompleteTextView) findViewById(R.id.contacts_search_edittext);
        searchEditText.addTextChangedListener(textWatcher);

        doneButton = (Button) findViewById(R.id.select_contacts_done_button);
        doneButton.setOnClickListener(this);

        searchCancelButton = (ImageView) findViewById(R.id.contacts_search_cancel_btn);
        // The top cancel button starts hidden; the header's own clear button is the one
        // textWatcher shows and hides.
        searchCancelButton.setVisibility(View.GONE);
        searchCancelButton.setOnClickListener(this);

        searchHeader = getLayoutInflater().inflate(R.layout.dial_contact_friend_head_search, null);
        searchHintLayout = (LinearLayout) searchHeader.findViewById(R.id.search_middle_hint_ll);
        searchIcon = (ImageView) searchHeader.findViewById(R.id.messages_search_imageview);

        contactListView = (ListView) findViewById(R.id.contcats_listview);
        contactListView.setOnItemClickListener(itemClickListener);

        // The header is added before any adapter is set, which ListView on older platform releases
        // requires; it also shifts every item position by one, which itemClickListener accounts
        // for.
        contactListView.addHeaderView(searchHeader);
        contactListView.setOnItemClickListener(itemClickListener);
        contactListView.setDivider(null);

        searchHolder = new SearchHolder(searchHeader);
        searchHolder.searchEditText.addTextChangedListener(textWatcher);
        searchHolder.searchEditText.setHint("");
        // Whatever the focus change, the header swaps its centred hint layout for the small search
        // icon and puts the search hint text in the field.
        searchHolder.searchEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                searchHolder.searchEditText.setHint(getResources().getString(R.string.friends_search_hint));
                searchHintLayout.setVisibility(View.GONE);
                searchIcon.setVisibility(View.VISIBLE);
            }
        });

        backButton = (Button) findViewById(R.id.top_back_button);
        backButton.setOnClickListener(this);

        alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);
    }

    /**
     * Reads the launch extras, builds both tabs' data and adapters, and starts the list on the
     * visible tab's cursor adapter.
     */
    private void initData() {
        Intent intent = getIntent();
        // Falls back to 0 when the caller sets no share_circle extra; the id is later passed to
        // SelectPhoneActivity.fetchDeviceId.
        shareCircleId = getIntent().getLongExtra("share_circle", 0);
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                enterType = bundle.getString("enterType");

                // get album item from activity
                if (enterType != null) {
                    // enterType picks which extra holds the payload for sendInvite: album lists
                    // under "datas" for 1, 3 and 4, private docs under "datas" for 6, and a
                    // serialized RecordData under "data" for 7; any other value, or none, loads
                    // nothing.
                    if (enterType.equals("1") || enterType.equals("3") || enterType.equals("4")) {
                        albums = bundle.getParcelableArrayList("datas");
                    } else if (enterType.equals("6")) { // from private doc
                        privateDocs = bundle.getParcelableArrayList("datas");
                    } else if (enterType.equals("7")) {
                        recordData = (RecordData) bundle.getSerializable("data");
                    }
                }
            }
        }

        modelManager = AppDataManager.getInstance(this);
        contactItems = new ArrayList<ContactDetails>();
        selectedEmails = new ArrayList<String>();
        selectedNames = new ArrayList<String>();
        checkedEmails = new ArrayList<String>();
        checkedNames = new ArrayList<String>();

        // add system contacts
        ContactList contactList = modelManager.getGroups();
        // Without a contact list from the data manager, contactGroups stays null and the hidden
        // tab starts empty.
        if (contactList != null) {
            contactGroups = ContactList.loadNumbersMap(this);
            contactItems.addAll(buildContactItems(contactList, contactGroups));
            // Sorted by ContactDetails' own ordering, which both the hidden tab's list and its
            // alphabet bar then follow.
            Collections.sort(contactItems);
        }

        imageWorker = new AvatarLoader(this, R.drawable.contact_friend_bg);
        listAdapter = new ContactListAdapter2(this, contactItems, alphabeticBar);
        // An empty constraint makes the first cursor unfiltered; cursorAdapter is still null here,
        // so only the return value is used.
        Cursor cursor = filterProvider.runQuery("");
        cursorAdapter = new ContactCursorAdapter(this, cursor, imageWorker, alphabeticBar);
        contactListView.setAdapter(cursorAdapter);
        // The cursor adapter also receives the list's scroll events.
        contactListView.setOnScrollListener(cursorAdapter);
        loadingDialog = new LoadingDialog(this);
    }

    /**
     * Turns local contacts into list items, one per field: a contact with three entries in the map
     * yields three items, each wrapping a one-element list; one with a single entry yields one
     * item using the map's own list; null or non-local contacts and those with no or empty entries
     * are skipped.
     */
    private List<ContactDetails> buildContactItems(List<Contact> contacts, Map<Long, List<ContactField>> numbers) {
        List<ContactDetails> items = new ArrayList<ContactDetails>();
        if (contacts != null) {
            for (Contact contact : contacts) {
                if (contact != null && (numbers.equals(contactGroups) && contact.isLocal)) {
                    List<ContactField> contactNumbers = numbers.get(contact.contactId);
                    if (contactNumbers != null && contactNumbers.size() > 0) {
                        if (contactNumbers.size() > 1) {
                            int size = contactNumbers.size();
                            for (int i = 0; i < size; i++) {
                                ContactField contactNumber = contactNumbers.get(i);
                                List<ContactField> numberList = new ArrayList<ContactField>();
                                numberList.add(contactNumber);
                                ContactDetails item = new ContactDetails(contact, numberList, 1);
                                items.add(item);
                            }
                        } else {
                            ContactDetails item = new ContactDetails(contact, contactNumbers, 1);
                            items.add(item);
                        }
                    }
                }
            }
        }
        return items;
    }

    /**
     * Ignores taps that DoubleClickGuard reports as fast repeats, then dispatches by view id.
     */
    @Override
    public void onClick(View v) {
        if (!DoubleClickGuard.isFastDoubleClick()) {
            switch (v.getId()) {
            case R.id.select_contacts_done_button:
                // With nothing picked in either tab, only a warning dialog shows and nothing is
                // sent.
                selectedCount = countSelected();
                if (selectedCount == 0) {
                    MessageDialog dialog = new MessageDialog(SelectContactActivity.this);
                    dialog.setTitle(R.string.warning);
                    dialog.setMessage(R.string.choose_contact_tip);
                    dialog.setSinglePositiveButton(R.string.ok, null);
                    dialog.show();
                } else {
                    // check email account
                    boolean isAccountSet = true;
                    // Any account on the device counts as set; with none, the dialog's OK button
                    // opens the system add-account settings and the invitation is not sent.
                    AccountManager accm = AccountManager.get(this);
                    Account[] accounts = accm.getAccounts();
                    if (accounts == null || accounts.length == 0) {
                        isAccountSet = false;
                    }

                    if (!isAccountSet) {
                        MessageDialog dialog = new MessageDialog(SelectContactActivity.this);
                        dialog.setTitle(R.string.no_email_account);
                        dialog.setMessage(R.string.set_email_account);
                        dialog.setPositiveButton(R.string.activation_dialog_ok, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent =
                                        new Intent("android.settings.ADD_ACCOUNT_SETTINGS");
                                SelectContactActivity.this.startActivity(intent);
                            }
                        });
                        dialog.setNegativeButton(R.string.activation_dialog_cancel, null);
                        dialog.show();
                    } else {
                        AnalyticsReporter.trackOnce(this, "emailInvite_ga", "Invitation", "invite_via_email", null);
                        // The loading dialog stays up until the handler receives the device id
                        // from deviceIdTask, which runs on a new thread.
                        loadingDialog.show();
                        new Thread(deviceIdTask).start();
                    }

                }
                break;
            case R.id.contacts_visible:
                if (!isVisibleMode) {
                    // The filter is read from the top search field only.
                    String filter = searchEditText.getText().toString().trim();

                    contactListView.setAdapter(cursorAdapter);
                    contactListView.setOnScrollListener(cursorAdapter);

                    updateTabs(true);
                    isVisibleMode = true;

                    // A fresh adapter is built over an unfiltered cursor and inherits the previous
                    // adapter's checkedIds, so rows ticked before leaving the tab still show as
                    // ticked; the current filter is then reapplied through filterProvider.
                    Cursor cursor = filterProvider.runQuery("");
                    ContactCursorAdapter previousAdapter = cursorAdapter;
                    cursorAdapter = new ContactCursorAdapter(this, cursor, imageWorker, alphabeticBar);
                    cursorAdapter.checkedIds.putAll(previousAdapter.checkedIds);
                    contactListView.setAdapter(cursorAdapter);
                    cursorAdapter.setFilterQueryProvider(filterProvider);
                    cursorAdapter.getFilter().filter(filter);

                    if (StringUtil.isEmpty(filter)) {
                        alphabeticBar.setVisibility(View.VISIBLE);
                    }else {
                        alphabeticBar.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.contacts_hidden:
                if (isVisibleMode) {
                    updateTabs(false);
                    isVisibleMode = false;

                    String filter = searchEditText.getText().toString().trim();

                    // The hidden tab reuses listAdapter and its checkedPositions; search either
                    // restores the full list or starts a background filter.
                    contactListView.setAdapter(listAdapter);
                    search(filter);

                    if (StringUtil.isEmpty(filter)) {
                        if (contactItems != null && !contactItems.isEmpty()) {
                            alphabeticBar.setVisibility(View.VISIBLE);
                        } else {
                            alphabeticBar.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case R.id.top_back_button:
                finish();
                break;
            case R.id.contacts_search_cancel_btn:
                // Clearing the text fires textWatcher, which refilters and restores the alphabet
                // bar.
                searchEditText.setText("");
                break;
            default:
                break;
            }
        }
    }

    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps on the search header have positions below the header count and are ignored, so
            // item positions here start at 1.
            if (position < contactListView.getHeaderViewsCount()) {
                return;
            }
            switch (parent.getId()) {
            case R.id.contcats_listview:
                ImageView selectImageView = (ImageView) view.findViewById(R.id.select_contacts_item_select_checkbox);
                TextView emailTextView = (TextView) view.findViewById(R.id.select_contacts_item_email_textView);
                TextView nameTextView = (TextView) view.findViewById(R.id.select_contacts_item_name_textView);
                // Row state is read from the tapped view: the row adapters must tag the name view
                // with a Long id and the checkbox with a Boolean, or the cast or the unboxing
                // fails.
                String email = emailTextView.getText().toString().trim();
                String name = nameTextView.getText().toString().trim();
                Long internalId = (Long) nameTextView.getTag();
                Boolean isSelected = (Boolean) selectImageView.getTag();
                // Toggles the tick: the checkbox tag and background flip, and the email, name and
                // adapter key are added to or removed from the current tab's lists; removing from
                // a list drops the first equal string.
                if (isSelected) {
                    selectImageView.setTag(false);
                    selectImageView.setBackgroundResource(R.drawable.circle_check);
                    // Visible-mode ticks are keyed by contact id in cursorAdapter.checkedIds,
                    // which lets them be carried to a new cursor adapter; hidden-mode ticks are
                    // keyed by list position in checkedPositions.
                    if (isVisibleMode) {
                        checkedEmails.remove(email);
                        checkedNames.remove(name);
                        cursorAdapter.checkedIds.remove(internalId);
                    } else {
                        selectedEmails.remove(email);
                        selectedNames.remove(name);
                        listAdapter.checkedPositions.remove(position);
                    }
                } else {
                    selectImageView.setTag(true);
                    selectImageView.setBackgroundResource(R.drawable.circle_check_on);
                    if (isVisibleMode) {
                        checkedEmails.add(email);
                        checkedNames.add(name);
                        cursorAdapter.checkedIds.put(internalId, email);
                    } else {
                        selectedEmails.add(email);
                        selectedNames.add(name);
                        listAdapter.checkedPositions.put(position, email);
                    }
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Sums the two tabs' email lists; e.g. 2 hidden-tab picks and 1 visible-tab pick give 3.
     */
    private int countSelected() {
        int count = 0;
        if (selectedEmails != null) {
            count += selectedEmails.size();
        }
        if (checkedEmails != null) {
            count += checkedEmails.size();
        }
        return count;
    }

    /**
     * Copies hidden-tab emails first, then visible-tab ones, into an array of exactly count slots;
     * with the example above the result is [hidden1, hidden2, visible1]. count must equal
     * countSelected's result, or the array is too short or ends in nulls.
     */
    private String[] collectSelected(int count) {
        String[] emails = new String[count];
        int i = 0;
        if (selectedEmails != null && !selectedEmails.isEmpty()) {
            for (String email : selectedEmails) {
                emails[i++] = email;
            }
        }
        if (checkedEmails != null && !checkedEmails.isEmpty()) {
            for (String email : checkedEmails) {
                emails[i++] = email;
            }
        }
        return emails;
    }

    // should open loading Dialog before run this task
    Runnable deviceIdTask = new Runnable() {
        // Runs on the thread started by the done button: fetches the device id for shareCircleId
        // and posts it as message 1 under the key deviceID, leaving all UI work to handler.
        @Override
        public void run() {
            String devid = SelectPhoneActivity.fetchDeviceId(shareCircleId, SelectContactActivity.this);

            Message msg = handler.obtainMessage();
            msg.what = 1;
            Bundle bundle = new Bundle();
            bundle.putString("deviceID", devid);
            msg.setData(bundle);

            handler.sendMessage(msg);
        }
    };

    /**
     * Created during construction on the main thread, so handleMessage runs there and may dismiss
     * dialogs and start activities.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 1:
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // The device id reaches recipients only through the default content; sendInvite
                // replaces the body when enterType is set.
                String deviceID = msg.getData().getString("deviceID");

                // selectedCount was fixed when done was pressed.
                String[] emails = collectSelected(selectedCount);
                String subject = getResources().getString(R.string.invite_email_title);
                String content = String.format(getResources().getString(R.string.invite_email_content), deviceID);
                sendInvite(emails, subject, content);
                break;
            default:
                break;
            }
        };
    };

    /**
     * Builds a send intent and launches a chooser for it: with no enterType it sends plain text
     * carrying the device-id content; otherwise it replaces the body with the sign string and a
     * link, and attaches files for the payload type.
     */
    private boolean sendInvite(String[] emails, String subject, String content) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        String attachedUri = null;
        Intent intent = null;
        String body = content;

        if (enterType != null && !enterType.equals("")) {

            String send_sign = getString(R.string.invite_email_sign);
            body = send_sign + "\nhttp://www.messenger.example";

            // Each album's cover file is attached only if it exists; missing ones are logged and
            // skipped, and the subject changes only when the list is non-empty.
            if (enterType.equals("1") || enterType.equals("3")) {
                if (albums != null && albums.size() > 0) {
                    for (int i = 0; i < albums.size(); i++) {
                        if (albums.get(i).coverPath != null && new File(albums.get(i).coverPath).exists()) {
                            attachedUri = albums.get(i).coverPath;
                            uris.add(Uri.fromFile(new File(attachedUri)));
                        } else {
                            Logger.warn("SelectContactActivity", "decrypt received video or photo fail!");
                        }
                    }
                    subject = getString(R.string.email_share_photos);
                }
            } else if (enterType.equals("6")) { // share private docs
                for (int i = 0; i < privateDocs.size(); i++) {
                    String encKey = privateDocs.get(i).aesKey;

                    // Each doc is decrypted into a per-user temp folder, e.g. user 42 and name
                    // a.pdf give docDir + "42/temp/a.pdf"; a file already there is reused, so
                    // decryption runs only when that path is absent.
                    int userId = AppDataManager.peekInstance().getCurrentUserId();
                    privateDocs.get(i).tempPath =
                            StoragePaths.docDir + String.valueOf(userId) + "/temp/" + privateDocs.get(i).name;

                    File file = new File(privateDocs.get(i).tempPath);
                    if (!file.exists()) {
                        // The crypto object is keyed from the doc's Base64-decoded content field,
                        // and decryptFile is given aesKey plus the temp path, as the fields stand.
                        byte[] bKey = Base64.decode(privateDocs.get(i).content, Base64.NO_WRAP);
                        PrivateDocCrypto crypto = new PrivateDocCrypto(bKey);
                        crypto.decryptFile(encKey, privateDocs.get(i).tempPath);
                    }
                    uris.add(Uri.fromFile(new File(privateDocs.get(i).tempPath)));
                }
                subject = getString(R.string.email_share_docs);
            } else if (enterType.equals("4")) { // send video
                // Same cover-file rule as the photo case, but missing files are skipped without
                // logging.
                if (albums != null && albums.size() > 0) {
                    for (int i = 0; i < albums.size(); i++) {
                        if (albums.get(i).coverPath != null && new File(albums.get(i).coverPath).exists()) {
                            attachedUri = albums.get(i).coverPath;
                            uris.add(Uri.fromFile(new File(attachedUri)));
                        }
                    }
                    subject = getString(R.string.email_share_a_video);
                }
            } else if (enterType.equals("7")) {
                // The record goes to the record dir's per-user temp folder and, when that temp
                // file is absent, is decrypted from filePath with the Base64-decoded aesKey.
                int userId = AppDataManager.peekInstance().getCurrentUserId();
                recordData.tempPath =
                        StoragePaths.recordDir + String.valueOf(userId) + "/temp/" + recordData.name;

                File file = new File(recordData.tempPath);
                if (recordData != null && !file.exists()) {
                    byte[] bKey = Base64.decode(recordData.aesKey, Base64.NO_WRAP);
                    PrivateDocCrypto crypto = new PrivateDocCrypto(bKey);
                    crypto.decryptFile(recordData.filePath, recordData.tempPath);
                }
                uris.add(Uri.fromFile(new File(recordData.tempPath)));
            }

            // Two or more files use ACTION_SEND_MULTIPLE with a stream list, exactly one uses
            // ACTION_SEND with a single stream, and with none the intent gets no type and no
            // stream.
            boolean useMultiple = uris.size() > 1;
            intent =
                    new Intent(useMultiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
            if (useMultiple) {
                intent.setType("application/octet-stream");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            } else if (uris.size() > 0) {
                intent.setType("application/octet-stream");
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            }
        }

        // Only reached when enterType is null or empty.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text");
        }
        // Recipients, subject and body are set on every path; the chooser lets the user pick the
        // sending app.
        intent.putExtra(Intent.EXTRA_EMAIL, emails);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        startActivity(Intent
                .createChooser(intent, getResources().getString(R.string.send)));
        return false;
    }

    /**
     * Holds the header's search field and clear button; the clear button empties only the header
     * field, which in turn fires textWatcher.
     */
    private class SearchHolder {
        EditText searchEditText;
        ImageView clearButton;

        SearchHolder(View headerView) {
            searchEditText = (EditText) headerView.findViewById(R.id.contacts_search_edittext);
            clearButton = (ImageView) headerView.findViewById(R.id.contacts_search_cancel_btn);
            clearButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchEditText.setText("");
                }
            });
        }
    }

    SearchHolder searchHolder;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Runs after any change in either search field: shows the header clear button only for
        // non-blank text, filters the current tab, and hides the alphabet bar while a query is
        // present.
        @Override
        public void afterTextChanged(Editable s) {
            String queryText = s.toString().trim();

            if (StringUtil.isEmpty(queryText)) {
                searchHolder.clearButton.setVisibility(View.GONE);
            } else {
                searchHolder.clearButton.setVisibility(View.VISIBLE);
            }

            if (isVisibleMode) {
                // The provider is set again on every change before filtering; the adapter's Filter
                // then calls runQuery on a worker thread and publishes the result on the main
                // thread.
                cursorAdapter.setFilterQueryProvider(filterProvider);
                cursorAdapter.getFilter().filter(queryText);
            } else {
                search(queryText);
            }

            if (!StringUtil.isEmpty(queryText)) {
                alphabeticBar.setVisibility(View.GONE);
            } else {
                // With an empty query, the visible tab always shows the bar and the hidden tab
                // shows it only when it has items.
                if(isVisibleMode){
                    alphabeticBar.setVisibility(View.VISIBLE);
                } else {
                    if (contactItems != null && !contactItems.isEmpty()) {
                        alphabeticBar.setVisibility(View.VISIBLE);
                    } else {
                        alphabeticBar.setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    /**
     * A blank query restores the full sorted list at once; any other query is filtered on an
     * AsyncTask so the pinyin matching stays off the main thread.
     */
    private void search(String query) {
        if (StringUtil.isEmpty(query)) {
            listAdapter.setData(contactItems, alphabeticBar);
            listAdapter.notifyDataSetChanged();
        } else {
            SearchTask task = new SearchTask();
            task.execute(query);
        }
    }

    class SearchTask extends AsyncTask<String, Void, List<ContactDetails>> {

        @Override
        protected List<ContactDetails> doInBackground(String... keywords) {
            // run background thread!
            return doSearch(keywords);
        }

        /**
         * Fills a new LinkedList: an empty keyword copies every item, otherwise
         * PinyinHelper.filterContacts adds matches from contactItems.
         */
        protected List<ContactDetails> doSearch(String... params) {
            List<ContactDetails> result = new LinkedList<ContactDetails>();

            if (params[0] == null || params[0].equals("")) {
                result.addAll(contactItems);
            } else {
                PinyinHelper.filterContacts(result, params[0], contactItems);
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<ContactDetails> result) {
            // onPostExecute runs on the main thread, so the adapter can be updated here.
            showResults(result);
        }

        // after doSearch
        protected void showResults(List<ContactDetails> result) {
            listAdapter.setData(result, alphabeticBar);
            listAdapter.notifyDataSetChanged();
        }
    }

}
