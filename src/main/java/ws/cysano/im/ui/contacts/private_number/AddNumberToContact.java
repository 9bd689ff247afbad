/*
 * Lists the app's private contacts followed by the device's phone contacts, so the user can pick
 * the contact that should receive the phone number passed in the launching intent's "number"
 * extra. initData builds one ListItem per contact, private ones (type 2) first and then system
 * ones (type 3), and hands that list and the private count to PrivateContactAdapter. Typing in the
 * search box runs afterTextChanged, which either restores the full list or starts an
 * AddContactSearchTask whose result replaces the adapter content. Tapping a row opens
 * ContactsDetailsEditActivity1 for that contact and closes this screen. The search watcher is
 * attached in onResume and detached in onPause, so text changes while paused start no search.
 */
package ws.cysano.im.ui.contacts.private_number;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.contact.SystemContactsAccess;
import ws.cysano.im.ui.contacts.ContactsDetailsEditActivity1;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.contacts.private_number.adapter.PrivateContactAdapter;
import ws.cysano.im.ui.contacts.private_number.adapter.PrivateContactAdapter.ContactViewHolder;
import ws.cysano.im.ui.friends.adapter.SmsInviteFriendAdapter.ListItem;
import ws.cysano.im.ui.friends.search.FriendSearch;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * we can choose the contact to whom we want to add this number
 */

public class AddNumberToContact extends BaseActivity implements
		View.OnClickListener {
	private Button backButton;
	private StretchListView listView;
	private PrivateContactAdapter adapter;
	private QuickAlphabeticBar alphabeticBar;
	private AutoCompleteTextView searchEditText;
	private ImageView cancelButton;

	/**
	 * Number of private items at the head of items. Private contacts are loaded first, so indexes
	 * 0 to privateCount-1 are type 2 and the rest are type 3; the adapter receives this value with
	 * every full-list refresh.
	 */
	private int privateCount = 0;
	/**
	 * Full, unfiltered list built once in initData. Searches build new lists, so this one stays
	 * intact and is used to restore the view when the query is cleared.
	 */
	private ArrayList<ListItem> items = new ArrayList<ListItem>();
	/**
	 * Phone number read from the intent; forwarded unchanged to the edit screen, and null if the
	 * extra is absent.
	 */
	private String number;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.private_number_add_number_to_contact);
		initViews();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The adapter is created in initData during onCreate, which runs before onResume, so it is
		// non-null here.
		adapter.onActivityResume();

		showAlphabeticBar();
		// Paired with the removal in onPause, so each resume registers the watcher exactly once.
		searchEditText.addTextChangedListener(searchWatcher);
	}

	@Override
	protected void onPause() {
		super.onPause();
		adapter.onActivityPause();
		searchEditText.removeTextChangedListener(searchWatcher);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter.release();
	}

	private void showAlphabeticBar() {
		// show the letter sort bar
		alphabeticBar.setListView(listView);
		alphabeticBar.setHight(alphabeticBar.getHeight());
		alphabeticBar.setVisibility(View.VISIBLE);
	}

	private void initViews() {

		backButton = (Button) findViewById(R.id.add_number_to_contact_back_btn);
		backButton.setOnClickListener(this);

		listView = (StretchListView) findViewById(R.id.add_number_to_contact_contacts_listView);
		alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);
		cancelButton = (ImageView) findViewById(R.id.contacts_search_cancel_btn);
		cancelButton.setVisibility(View.GONE);
		cancelButton.setOnClickListener(this);
		searchEditText = (AutoCompleteTextView) findViewById(R.id.contacts_search_edittext);
	}

	private void initData() {
		number = getIntent().getStringExtra("number");
		// load contacts
		privateCount = loadPrivateContacts(0, items);
		loadPhoneContacts(privateCount, items);
		adapter = new PrivateContactAdapter(AddNumberToContact.this,
				items, privateCount, alphabeticBar);
		listView.setAdapter(adapter);
		// add to exist contact
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(AddNumberToContact.this,
						ContactsDetailsEditActivity1.class);
				// The row's tag holds a ContactViewHolder whose contentView tag carries the
				// ListItem; a row without a holder is ignored and the screen stays open.
				ContactViewHolder holder = (ContactViewHolder) view.getTag();
				if (holder != null) {
					ListItem item = (ListItem) holder.contentView.getTag();
					int type = item.type;
					intent.putExtra("contacts_id", item.contact.contactId);
					intent.putExtra("number", number);
					// contacts_from tells the edit screen which store the id belongs to: true for
					// a private contact, false for a system contact; any other type leaves the
					// extra unset.
					if (2 == type) { // private contact
						intent.putExtra("contacts_from", true);
					} else if (3 == type) { // system contact
						intent.putExtra("contacts_from", false);
					}
					startActivity(intent);
					// Closing the picker means that going back from the edit screen does not
					// return here.
					finish();
				}
			}
		});
	}

	/**
	 * Appends one type-2 item per non-null contact from the groups list, sorted in place by
	 * Contact's natural order, and returns count plus the number added. Example: count 0 with
	 * three contacts and one null entry returns 3. A null or empty list adds nothing and returns
	 * count unchanged.
	 */
	private int loadPrivateContacts(int count, ArrayList<ListItem> items) {
		ContactList groupsList = AppDataManager.peekInstance().getGroups();
		if (null != groupsList && !groupsList.isEmpty()) {
			// order by name asc
			Collections.sort(groupsList);
			for (Contact contact : groupsList) {
				if (null != contact) {
					ListItem item = new ListItem();
					count++;
					item.contact = contact;
					item.type = 2;
					items.add(item);
				}
			}
		}
		return count;
	}

	/**
	 * Appends one type-3 item per entry of the sorted system contact list and returns the running
	 * count; its return value is not stored by initData.
	 */
	private int loadPhoneContacts(int count, ArrayList<ListItem> items) {
		ArrayList<Contact> phoneContacts = SystemContactsAccess
				.getAllInviteData(getApplicationContext());
		if (null != phoneContacts && !phoneContacts.isEmpty()) {
			Collections.sort(phoneContacts);
			for (Contact contact : phoneContacts) {
				ListItem item = new ListItem();
				count++;
				item.contact = contact;
				item.type = 3;
				items.add(item);
			}
		}
		return count;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_number_to_contact_back_btn: {
			finish();
			break;
		}
		case R.id.contacts_search_cancel_btn: {
			// Clearing the text fires the watcher, which hides this button and restores the full
			// list.
			searchEditText.setText("");
			break;
		}

		default:
			break;
		}
	}

	/**
	 * search
	 *
	 * @param searchName
	 *            string
	 */
	private void filterContacts(String searchName) {
		// An empty query refreshes synchronously with the full list and privateCount; otherwise
		// the search runs off the main thread and the adapter is updated in onPostExecute.
		if (StringUtil.isEmpty(searchName)) {
			// show all contacts
			adapter.refresh(items, privateCount, alphabeticBar);
		} else {
			// search
			AddContactSearchTask searchTask = new AddContactSearchTask();
			searchTask.execute(searchName);
		}
	}

	/**
	 * doInBackground runs the search off the main thread and onPostExecute applies the result on
	 * it. resultCount is written by searchContacts and read by showResults, so each task instance
	 * carries its own count.
	 */
	class AddContactSearchTask extends
			AsyncTask<String, Integer, ArrayList<ListItem>> {
		private int resultCount = 0;

		@Override
		protected ArrayList<ListItem> doInBackground(String... params) {
			return searchContacts(params);
		}

		@Override
		protected void onPostExecute(ArrayList<ListItem> result) {
			showResults(result);
		}

		/**
		 * search contacts by name
		 *
		 * @param params
		 * @return matches contact list
		 */
		protected ArrayList<ListItem> searchContacts(String... params) {
			ArrayList<ListItem> result = new ArrayList<ListItem>();
			if (null != params[0] && !params[0].equals("")) {
				// searchFriends fills result with matches taken from items; its return value is
				// handed to the adapter as the count in place of privateCount.
				resultCount = FriendSearch.searchFriends(result, params[0],
						items);
			} else {
				// An empty query falls back to the whole list with the private count.
				result.addAll(items);
				resultCount = privateCount;
			}
			return result;
		}

		protected void showResults(ArrayList<ListItem> result) {
			adapter.refresh(result, resultCount, alphabeticBar);
		}
	}

	private TextWatcher searchWatcher = new TextWatcher() {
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
			// Trimmed, so a query of only spaces counts as empty and shows the full list.
			String searchName = s.toString().trim();
			if (StringUtil.isEmpty(searchName)) {
				cancelButton.setVisibility(View.GONE);
			} else {
				cancelButton.setVisibility(View.VISIBLE);
			}
			filterContacts(searchName);

			// The alphabet bar is shown only for an empty query with at least one private contact,
			// and is always hidden while searching.
			if (StringUtil.isEmpty(searchName)) {
				if (privateCount == 0) {
					alphabeticBar.setVisibility(View.GONE);
				} else {
					alphabeticBar.setVisibility(View.VISIBLE);
				}
			} else {
				alphabeticBar.setVisibility(View.GONE);
			}
		}
	};

}
