/*
 * Lets the user pick a phone number from private and phone contacts and returns it to the caller
 * as the "phoneNumber" extra with RESULT_OK. initData builds one row per number, private rows
 * (type 2) before phone rows (type 3), and gives them to a DialContactAdapter with no alphabet
 * bar. The adapter's contact click listener cleans the chosen number with formatPhoneNumber and
 * finishes the activity. searchWatcher is attached in onResume and detached in onPause; it
 * restores the full list for an empty query or runs a DialContactSearchTask in the background.
 */
package ws.cysano.im.ui.contacts.private_number;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.contact.SystemContactsAccess;
import ws.cysano.im.ui.contacts.private_number.adapter.DialContactAdapter;
import ws.cysano.im.ui.friends.adapter.SmsInviteFriendAdapter.ListItem;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * choose a contact's phone number and return it to the caller
 *
 */
public class DialToContact extends BaseActivity implements View.OnClickListener {
	private TextView backButton;
	private StretchListView listView;
	private DialContactAdapter adapter;

	private AutoCompleteTextView searchEditText;
	private ImageView cancelButton;

	/**
	 * Full row list built once in initData and reused whenever the query is cleared.
	 */
	private ArrayList<ListItem> items = new ArrayList<ListItem>();
	/**
	 * Number of private rows, one per number, at the head of items.
	 */
	private int privateCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.private_number_dial_to_contact);
		initViews();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The adapter is created in onCreate, so it is set before the first onResume.
		adapter.onActivityResume();
		searchEditText.addTextChangedListener(searchWatcher);
	}

	@Override
	protected void onPause() {
		super.onPause();
		adapter.onActivityPause();
		// Paired with the registration in onResume, so the watcher is attached exactly once while
		// the activity is visible.
		searchEditText.removeTextChangedListener(searchWatcher);
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter.release();
	}

	private void initViews() {

		backButton = (TextView) findViewById(R.id.dial_to_contact_back_btn);
		backButton.setOnClickListener(this);

		listView = (StretchListView) findViewById(R.id.dial_to_contact_contacts_listView);

		cancelButton = (ImageView) findViewById(R.id.contacts_search_cancel_btn);
		// Hidden until the search box holds text.
		cancelButton.setVisibility(View.GONE);
		cancelButton.setOnClickListener(this);
		searchEditText = (AutoCompleteTextView) findViewById(R.id.contacts_search_edittext);
	}

	private void initData() {
		// load contacts
		privateCount = loadPrivateContacts(0, items);
		loadPhoneContacts(privateCount, items);
		// null is passed for the alphabet bar here and in every refresh, since this screen has
		// none.
		adapter = new DialContactAdapter(DialToContact.this,
				items, privateCount, null);
		listView.setAdapter(adapter);

		adapter.setOnContactClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the row's ListItem. Contacts without numbers are never loaded and
				// split rows carry exactly one number, so get(0) is the chosen number.
				ListItem listItem = (ListItem) v.getTag();
				int type = listItem.type;
				String phoneNumber = listItem.contact.numbers.get(0).value;
				phoneNumber = formatPhoneNumber(phoneNumber);
				Intent intent = new Intent();
				intent.putExtra("phoneNumber", phoneNumber);
				DialToContact.this.setResult(RESULT_OK, intent);
				DialToContact.this.finish();
			}
		});
	}

	/**
	 * delete redundant character
	 *
	 * @param oldNumber
	 * @return newNumber
	 */
	private String formatPhoneNumber(String oldNumber) {
		// Keeps only digits, '*', '#' and '+'. Example: "+1 234-567 8900" becomes "+12345678900".
		Pattern p = Pattern.compile("[^0-9*#+]");
		Matcher m = p.matcher(oldNumber);
		String newNumber = m.replaceAll("");
		return newNumber.trim();
	}

	/**
	 * load privatecontacts
	 *
	 * @param privateItems
	 */
	private int loadPrivateContacts(int count, ArrayList<ListItem> privateItems) {
		// Builds type-2 rows from the sorted groups list, skipping null contacts and those with no
		// numbers. A contact with several numbers becomes one copy per number with the same id,
		// name and sort key, so each row maps to one number. item.contactId holds the running row
		// index. Example: count 0 with a two-number contact yields rows 0 and 1 and returns 2.
		ContactList groupsList = AppDataManager.peekInstance().getGroups();
		if (null != groupsList && !groupsList.isEmpty()) {
			// order by name asc
			Collections.sort(groupsList);
			for (Contact contact : groupsList) {
				if (null != contact) {
					if (contact.numbers != null && contact.numbers.size() > 0) {
						int numbersSize = contact.numbers.size();
						if (numbersSize > 1) {
							// a contact with several numbers gets one item per number
							for (int numbersIndex = 0; numbersIndex < numbersSize; numbersIndex++) {
								Contact splitContact = new Contact();
								splitContact.contactId = contact.contactId;
								splitContact.isLocal = contact.isLocal;
								splitContact.displayName = contact.displayName;
								splitContact.sortKey = contact.sortKey;
								splitContact.numbers
										.add(contact.numbers
												.get(numbersIndex));
								ListItem item = new ListItem();
								item.contactId = count;
								item.contact = splitContact;
								item.type = 2;
								privateItems.add(item);
								count++;
							}
						} else {
							ListItem item = new ListItem();
							item.contactId = count;
							item.contact = contact;
							item.type = 2;
							privateItems.add(item);
							count++;
						}
					}
				}
			}
		}
		return count;
	}

	private int loadPhoneContacts(int count, ArrayList<ListItem> phoneItems) {
		// Same row rules for system contacts as type 3, also copying the nickname; counting
		// continues from privateCount.
		ArrayList<Contact> phoneContacts = SystemContactsAccess
				.getAllInviteData(getApplicationContext());
		if (null != phoneContacts && !phoneContacts.isEmpty()) {
			Collections.sort(phoneContacts);
			for (Contact contact : phoneContacts) {
				if (null != contact) {
					if (contact.numbers != null && contact.numbers.size() > 0) {
						int numbersSize = contact.numbers.size();
						if (numbersSize > 1) {
							// a contact with several numbers gets one item per number
							for (int numbersIndex = 0; numbersIndex < numbersSize; numbersIndex++) {
								Contact splitContact = new Contact();
								splitContact.contactId = contact.contactId;
								splitContact.nickname = contact.nickname;
								splitContact.isLocal = contact.isLocal;
								splitContact.displayName = contact.displayName;
								splitContact.sortKey = contact.sortKey;
								splitContact.numbers
										.add(contact.numbers
												.get(numbersIndex));
								ListItem item = new ListItem();
								item.contactId = count;
								item.contact = splitContact;
								item.type = 3;
								phoneItems.add(item);
								count++;
							}
						} else {
							ListItem item = new ListItem();
							item.contactId = count;
							item.contact = contact;
							item.type = 3;
							phoneItems.add(item);
							count++;
						}
					}
				}
			}
		}
		return count;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dial_to_contact_back_btn: {
			finish();
			break;
		}
		case R.id.contacts_search_cancel_btn: {
			// Clearing the text fires the watcher, which hides this button and shows the full list
			// again.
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
		// An empty query refreshes synchronously with the full list; otherwise a background task
		// searches and then refreshes the adapter.
		if (StringUtil.isEmpty(searchName)) {
			// show all contacts
			adapter.refresh(items, privateCount, null);
		} else {
			// search
			DialContactSearchTask contactSearchTask = new DialContactSearchTask();
			contactSearchTask.execute(searchName);
		}
	}

	class DialContactSearchTask extends
			AsyncTask<String, Integer, ArrayList<ListItem>> {
		/**
		 * Written by searchContacts during the background step and read by showResults on the main
		 * thread.
		 */
		private int resultCount = 0;

		@Override
		protected ArrayList<ListItem> doInBackground(String... params) {
			return searchContacts(params);
		}

		@Override
		protected void onPostExecute(ArrayList<ListItem> result)  {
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
				// searchFriends fills result with matches from items, and its return value is
				// passed to the adapter as the count.
				resultCount = ws.cysano.im.ui.friends.search.FriendSearch.searchFriends(result, params[0], items);
			} else {
				// An empty query falls back to the whole list with the private count.
				result.addAll(items);
				resultCount = privateCount;
			}
			return result;
		}

		protected void showResults(ArrayList<ListItem> result) {
			adapter.refresh(result, resultCount, null);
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

			// Trimmed, so a query of only spaces counts as empty; unlike the other pickers, this
			// screen has no alphabet bar to toggle.
			String searchName = s.toString().trim();
			if (StringUtil.isEmpty(searchName)) {
				cancelButton.setVisibility(View.GONE);
			} else {
				cancelButton.setVisibility(View.VISIBLE);
			}
			filterContacts(searchName);
		}
	};
}
