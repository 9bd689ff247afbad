/*
 * Lets the user pick people from one list that joins the app's private contacts with the phone's
 * address book, and returns the picks to the caller. initData builds the full list once, private
 * contacts first and then phone contacts, and gives it to ContactSelectAdapter. Typing in the
 * search box filters that list on a background AsyncTask, and an empty box restores it. Done
 * returns the adapter's selected contacts under the "contacts" extra with RESULT_OK.
 */
package ws.cysano.im.ui.privatenumber;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.contact.SystemContactsAccess;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.friends.adapter.SmsInviteFriendAdapter.ListItem;
import ws.cysano.im.ui.friends.search.FriendSearch;
import ws.cysano.im.ui.privatenumber.adapter.ContactSelectAdapter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class PrivateSelectContactsActivity extends BaseActivity implements
	OnClickListener {
    private Button backButton;
    private Button doneButton;
    private EditText searchEdit;
    private ImageView clearButton;
    private ListView listView;
    private ContactSelectAdapter contactAdapter;
    /**
     * Number of private-contact rows; phone rows take ids numbered after it.
     */
    private int contactCount = 0;
    private QuickAlphabeticBar alphabeticBar;
    /**
     * The full, unfiltered list; searches copy from it and never change it.
     */
    private ArrayList<ListItem> items = new ArrayList<ListItem>();
    private AppDataManager userModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.private_select_contacts);
	initViews();
	initData();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Runs on every resume, so the alphabet bar is bound to the list again each time the
    	// screen returns.
    	contactAdapter.resumeImageLoading();
    	
    	alphabeticBar.bindActivity(PrivateSelectContactsActivity.this);
    	alphabeticBar.setListView(listView);
    	alphabeticBar.setHight(alphabeticBar.getHeight());
    	alphabeticBar.setVisibility(View.VISIBLE);
    }

    private void initData() {
	userModel = AppDataManager.getInstance(this);
	
	Intent intent = getIntent();
	if (intent != null) {
	}
	
	// Must run before the adapter is built, because the adapter receives items and contactCount as
	// they stand at that point.
	loadContactsList();
	contactAdapter = new ContactSelectAdapter(this, items, contactCount, alphabeticBar);
	listView.setAdapter(contactAdapter);
    }
    
    private void loadContactsList() {
    	
		//show private contacts
		contactCount = addPrivateContacts(0, items);
		
		//show phone contacts
		addPhoneContacts(contactCount, items);
	}
    
	/**
	 * Sorts the private contacts in place by their natural order and adds one row of type 2 per
	 * number. Contacts that are null or have no numbers are skipped. Split copies keep id, local
	 * flag, name and sort key, but not photoId.
	 */
	private int addPrivateContacts(int id, ArrayList<ListItem> items) {
		int contactId = id;
		ContactList privateContacts = AppDataManager.peekInstance().getGroups();
		if (privateContacts != null && !privateContacts.isEmpty()) {
			
			Collections.sort(privateContacts);
			for (Contact contact : privateContacts) {
				if (contact != null && contact.numbers != null && contact.numbers.size() > 0) {
					int numberSize=contact.numbers.size();
					if(numberSize>1){//为一个contact中有多个号码的情况 将该contact拆成多个
						for(int k=0;k<numberSize;k++){
							Contact c=new Contact();
							c.contactId = contact.contactId;
							c.isLocal=contact.isLocal;
							c.displayName=contact.displayName;
							c.sortKey=contact.sortKey;
							c.numbers.add(contact.numbers.get(k));
							
							ListItem item = new ListItem();
							item.contact = c;
							item.type = 2;
							// Pre-increment makes the first row id+1.
							item.contactId=++contactId;
							items.add(item);
						}
					}else{
						ListItem item = new ListItem();
						item.contact = contact;
						item.contactId=++contactId;
						item.type = 2;
						items.add(item);
					}
				}
			}
		}
		return contactId;
	}
	
	/**
	 * Works like addPrivateContacts but uses rows of type 3 and also copies photoId into each
	 * split row.
	 */
	private int addPhoneContacts(int id, ArrayList<ListItem> items) {
		ArrayList<Contact> phoneContacts = SystemContactsAccess.getAllInviteData(getApplicationContext());
		int contactId = id;
		if (phoneContacts != null && !phoneContacts.isEmpty()) {
			Collections.sort(phoneContacts);
			for (Contact contact : phoneContacts) {
				if (contact != null && contact.numbers != null && contact.numbers.size() > 0) {
					int numberSize=contact.numbers.size();
					if(numberSize>1){//一个联系人有多个电话号码 则拆成多个联系人
						for(int k=0;k<numberSize;k++){
							Contact c=new Contact();
							c.contactId = contact.contactId;
							c.photoId = contact.photoId;
							c.isLocal=contact.isLocal;
							c.displayName=contact.displayName;
							c.sortKey=contact.sortKey;
							c.numbers.add(contact.numbers.get(k));
							
							ListItem item = new ListItem();
							item.contact = c;
							item.contactId=++contactId;
							item.type = 3;
							items.add(item);
						}
					}else{
						ListItem item = new ListItem();
						item.contact = contact;
						item.contactId=++contactId;
						item.type = 3;
						items.add(item);
					}
				}
			}
		}
		return contactId;
	}

    private TextWatcher searchWatcher = new TextWatcher() {
	@Override
	public void onTextChanged(CharSequence s, int start, int before,
		int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int before,
		int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	    String search = s.toString();
	    if (StringUtil.isEmpty(search)) {
	    }
	    filterContacts(search);
	}
    };

    private void initViews() {
	backButton = (Button) findViewById(R.id.private_select_back_btn);
	backButton.setOnClickListener(this);
	doneButton = (Button) findViewById(R.id.private_select_done_btn);
	doneButton.setOnClickListener(this);
	clearButton = (ImageView) findViewById(R.id.private_select_clear_btn);
	clearButton.setOnClickListener(this);
	searchEdit = (EditText) findViewById(R.id.private_select_search_edittext);
	searchEdit.addTextChangedListener(searchWatcher);
	listView = (ListView) findViewById(R.id.private_select_listview);
	alphabeticBar=(QuickAlphabeticBar)findViewById(R.id.private_select_quickAlphabeticBar);
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.private_select_back_btn:
	    finish();
	    break;
	case R.id.private_select_done_btn:
		// A second tap within 1000 ms of the last one is ignored, so the result is only set once.
		if(DoubleClickGuard.isFastClickWithin(1000))return;
	    ArrayList<Contact> contactList = contactAdapter.getSelectedContacts();
	    Intent intent = new Intent();
	    intent.putExtra("contacts", contactList);
	    setResult(RESULT_OK, intent);
	    finish();
	    break;
	case R.id.private_select_clear_btn:
	    searchEdit.setText("");
	    break;
	default:
	    break;
	}
    }

    private void filterContacts(String search) {
	// An empty search restores the full list at once; any other text starts a new SearchTask, one
	// per change.
	if (StringUtil.isEmpty(search)) {
	    contactAdapter.updateContacts(items, contactCount, alphabeticBar);
	} else {
	    new SearchTask()
		    .execute(new String[] { search });
	}
    }

    /**
     * A raw AsyncTask: matchCount is written in doInBackground and read in onPostExecute on the UI
     * thread, where the adapter is updated.
     */
    class SearchTask extends AsyncTask {
	private int matchCount = 0;
	@Override
	protected Object doInBackground(Object[] params) {
	    return searchContacts((String[])params);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onPostExecute(Object result) {
	    showSearchResults((ArrayList<ListItem>)result);
	}
	
	protected ArrayList<ListItem> searchContacts(String... keyword) {
	    ArrayList<ListItem> results = new ArrayList<ListItem>();
	    if (keyword[0] == null || keyword[0].equals("")) {
		results.addAll(items);
		matchCount = contactCount;
	    } else {
		// FriendSearch fills results with the rows that match the keyword and returns how many it
		// found.
		matchCount = FriendSearch.searchFriends(results, keyword[0],
			items);
	    }
	    return results;
	}
	
	protected void showSearchResults(ArrayList<ListItem> result) {
	    contactAdapter.updateContacts(result, matchCount, alphabeticBar);
	}
    }
}
