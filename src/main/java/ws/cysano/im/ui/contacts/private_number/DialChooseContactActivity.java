/*
 * Shows private and phone contacts as one row per phone number and returns the chosen number to
 * the caller through setResult. initData optionally reads a "country_code" extra, builds the list
 * with private rows first, and sets a DialContactAdapter on a list whose search header was added
 * in initViews, so list positions are shifted by one. Row taps reach either onItemClick, which
 * checks the number against the country code before returning it, or the adapter's contact click
 * listener, which returns the number without that check. Typing in the header's search box either
 * refreshes the full list or starts a DialChooseSearchTask. Results carry "phoneNumber", and from
 * onItemClick also "countryCode".
 */
package ws.cysano.im.ui.contacts.private_number;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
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
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.contacts.private_number.adapter.DialContactAdapter;
import ws.cysano.im.ui.friends.adapter.SmsInviteFriendAdapter.ListItem;
import ws.cysano.im.ui.friends.search.FriendSearch;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

/**
 * choose a contact's phone number and return it to the caller
 */
public class DialChooseContactActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private DialContactAdapter adapter;
	private StretchListView listView;
	private QuickAlphabeticBar alphabeticBar;
	private Button backButton;
	/**
	 * Search box and its cancel button, both found inside the list header view rather than in the
	 * activity layout.
	 */
	SearchHolder searchHolder;
	private View headView;
	private ImageView searchIcon;
	private LinearLayout searchHintLayout;

	/**
	 * Last trimmed query from the watcher. showResults reads it when a search task finishes, so
	 * the adapter receives the text that is current at that moment.
	 */
	private String searchText;

	private ArrayList<ListItem> items = new ArrayList<ListItem>();
	/**
	 * Count of private rows, one per number, which is also the index where phone rows begin.
	 */
	private int privateCount = 0;
	private int pendingCount = 0;
	/**
	 * Stays empty unless the intent supplies a non-empty "country_code"; while empty, onItemClick
	 * skips both region checks.
	 */
	private String countryCode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dial_to_choose_contact);
		// initViews adds the list header before initData calls setAdapter. Older Android
		// versions require headers to be added before the adapter is set.
		initViews();
		initData();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		alphabeticBar.bindActivity(this);
		alphabeticBar.setListView(listView);
		if (searchHolder.cancelButton.getVisibility() == View.VISIBLE)
		{
			alphabeticBar.setVisibility(View.GONE);
		}
		else
		{
			alphabeticBar.setVisibility(View.VISIBLE);
		}
		alphabeticBar.setHight(alphabeticBar.getHeight());
		alphabeticBar.setVisibility(View.VISIBLE);
		if (null != adapter)
		{
			adapter.onActivityResume();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (null != adapter)
		{
			adapter.onActivityPause();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (null != adapter)
		{
			adapter.release();
		}
	}

	private void initViews()
	{
		backButton = (Button) findViewById(R.id.top_back_btn);
		backButton.setOnClickListener(this);

		listView = (StretchListView) findViewById(R.id.dial_to_contact_contacts_listView);
		// Inflated without a parent and then added as a list header, which makes it list position
		// 0.
		headView = getLayoutInflater().inflate(R.layout.dial_contact_friend_head_search, null);
		searchHintLayout = (LinearLayout) headView.findViewById(R.id.search_middle_hint_ll);
		searchIcon = (ImageView) headView.findViewById(R.id.messages_search_imageview);
		listView.addHeaderView(headView);
		listView.setOnItemClickListener(this);

		alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);

		searchHolder = new SearchHolder(headView);
		// Registered once at creation and not removed in onPause.
		searchHolder.searchEditText.addTextChangedListener(searchWatcher);
		// The hint stays blank until the box first gains focus.
		searchHolder.searchEditText.setHint("");
		searchHolder.searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// On focus the box shows the search hint and the icon, and the centered hint
				// layout is hidden; losing focus does not restore them.
				if (hasFocus)
				{
					searchHolder.searchEditText.setHint(getResources().getString(R.string.friends_search_hint));
					searchHintLayout.setVisibility(View.GONE);
					searchIcon.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void initData()
	{
		if (getIntent() != null
				&& !StringUtil.isEmpty(getIntent().getStringExtra("country_code")))
		{
			// Kept as text and parsed as a short in onItemClick, so a supplied code must be
			// numeric and within short range.
			countryCode = getIntent().getStringExtra("country_code");
		}
		// load contacts
		privateCount = loadPrivateContacts(0, items);
		loadPhoneContacts(privateCount, items);
		adapter = new DialContactAdapter(DialChooseContactActivity.this,
				items, privateCount, alphabeticBar);
		listView.setAdapter(adapter);

		adapter.setOnContactClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The clicked view's tag is the row's ListItem; its first number is the only one
				// for a split contact, and contacts without numbers were never loaded, so get(0)
				// exists.
				ListItem listItem = (ListItem) v.getTag();
				int type = listItem.type;
				String phoneNumber = listItem.contact.numbers.get(0).value;
				phoneNumber = formatPhoneNumber(phoneNumber);
				Intent intent = new Intent();
				intent.putExtra("phoneNumber", phoneNumber);
				DialChooseContactActivity.this.setResult(RESULT_OK, intent);
				DialChooseContactActivity.this.finish();
			}
		});
	}

	/**
	 * load privateContacts
	 *
	 * @param count
	 * @param privateItems
	 */
	private int loadPrivateContacts(int count, ArrayList<ListItem> privateItems)
	{
		// Builds type-2 rows from the sorted groups list, skipping null contacts and contacts
		// without numbers. A contact with one number is added as is; a contact with n numbers
		// becomes n copies, each holding one number with the same id, name and sort key.
		// item.contactId is the running row index, not the contact's id. Example: count 0 with X
		// (one number) and Y (two numbers) gives rows 0:X, 1:Y first number, 2:Y second number,
		// and returns 3.
		ContactList groupsList = AppDataManager.peekInstance().getGroups();
		if (null != groupsList && !groupsList.isEmpty())
		{
			// order by name asc
			Collections.sort(groupsList);
			for (Contact contact : groupsList)
			{
				if (null != contact)
				{
					if (contact.numbers != null && contact.numbers.size() > 0)
					{
						int numbersSize = contact.numbers.size();
						if (numbersSize > 1)
						{
							// a contact with several numbers gets one item per number
							for (int numbersIndex = 0; numbersIndex < numbersSize; numbersIndex++)
							{
								// A fresh Contact keeps the original's number list unchanged; its
								// numbers list is used right after construction, so Contact must
								// create it.
								Contact splitContact = new Contact();
								splitContact.contactId = contact.contactId;
								splitContact.isLocal = contact.isLocal;
								splitContact.displayName = contact.displayName;
								splitContact.sortKey = contact.sortKey;
								splitContact.numbers.add(contact.numbers.get(numbersIndex));
								ListItem item = new ListItem();
								item.contactId = count;
								item.contact = splitContact;
								item.type = 2;
								privateItems.add(item);
								count++;
							}
						}
						else
						{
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

	private int loadPhoneContacts(int count, ArrayList<ListItem> phoneItems)
	{
		// Same row rules as loadPrivateContacts, with type 3 and the nickname copied too; count
		// starts at privateCount, so the row indexes continue after the private rows.
		ArrayList<Contact> phoneContacts = SystemContactsAccess.getAllInviteData(getApplicationContext());
		if (null != phoneContacts && !phoneContacts.isEmpty())
		{
			Collections.sort(phoneContacts);
			for (Contact contact : phoneContacts)
			{
				if (null != contact)
				{
					if (contact.numbers != null && contact.numbers.size() > 0)
					{
						int numbersSize = contact.numbers.size();
						if (numbersSize > 1)
						{
							// a contact with several numbers gets one item per number
							for (int numbersIndex = 0; numbersIndex < numbersSize; numbersIndex++)
							{
								Contact splitContact = new Contact();
								splitContact.contactId = contact.contactId;
								splitContact.nickname = contact.nickname;
								splitContact.isLocal = contact.isLocal;
								splitContact.displayName = contact.displayName;
								splitContact.sortKey = contact.sortKey;
								splitContact.numbers.add(contact.numbers.get(numbersIndex));
								ListItem item = new ListItem();
								item.contactId = count;
								item.contact = splitContact;
								item.type = 3;
								phoneItems.add(item);
								count++;
							}
						}
						else
						{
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

	private String formatPhoneNumber(String oldNumber)
	{
		// Removes every character that is not a digit, '*', '#' or '+'. Example: "(123) 456-7890"
		// becomes "1234567890".
		Pattern p = Pattern.compile("[^0-9*#+]");
		Matcher m = p.matcher(oldNumber);
		String newNumber = m.replaceAll("");
		return newNumber.trim();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.top_back_btn:
			{
				finish();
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
	private void filterContacts(String searchName)
	{
		// An empty query refreshes synchronously with the full list; any other query is searched
		// off the main thread.
		if (StringUtil.isEmpty(searchName))
		{
			// show all contacts
			adapter.refresh(items, privateCount, alphabeticBar);
		}
		else
		{
			// search
			DialChooseSearchTask searchTask = new DialChooseSearchTask();
			searchTask.execute(searchName);
		}
	}

	/**
	 * Runs the search in doInBackground and applies it on the main thread in onPostExecute;
	 * resultCount carries the match count between the two.
	 */
	class DialChooseSearchTask extends
			AsyncTask<String, Integer, ArrayList<ListItem>>
	{
		private int resultCount = 0;

		@Override
		protected ArrayList<ListItem> doInBackground(String... params)
		{
			return searchContacts(params);
		}

		@Override
		protected void onPostExecute(ArrayList<ListItem> result)
		{
			showResults(result);
		}

		/**
		 * search contacts by name
		 *
		 * @param params
		 * @return matches contact list
		 */
		protected ArrayList<ListItem> searchContacts(String... params)
		{
			ArrayList<ListItem> result = new ArrayList<ListItem>();
			if (null != params[0] && !params[0].equals(""))
			{
				// searchFriends fills result with matches from items and returns the count that
				// replaces privateCount in the adapter refresh.
				resultCount = FriendSearch.searchFriends(result, params[0],
						items);
			}
			else
			{
				result.addAll(items);
				resultCount = privateCount;
			}
			return result;
		}

		protected void showResults(ArrayList<ListItem> result)
		{
			// Hands the current query to the adapter before the refresh.
			adapter.setSearchText(searchText.trim());
			adapter.refresh(result, resultCount, alphabeticBar);
		}
	}

	private TextWatcher searchWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// Stored in the field so showResults can pass it to the adapter later.
			searchText = s.toString().trim();
			if (StringUtil.isEmpty(searchText))
			{
				searchHolder.cancelButton.setVisibility(View.GONE);
			}
			else
			{
				searchHolder.cancelButton.setVisibility(View.VISIBLE);
			}
			filterContacts(searchText);

			// The alphabet bar is shown only for an empty query with at least one private row, and
			// is hidden while searching.
			if (StringUtil.isEmpty(searchText))
			{
				if (privateCount == 0)
				{
					alphabeticBar.setVisibility(View.GONE); // no visibility
				}
				else
				{
					alphabeticBar.setVisibility(View.VISIBLE); // visibility
				}
			}
			else
			{
				alphabeticBar.setVisibility(View.GONE); // set gone mode
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// the search header has no list item
		if (position < 1)
		{
			return;
		}
		// Subtracting one turns the list position into an adapter index, since the header takes
		// position 0; getItems is the list currently shown, full or filtered.
		ListItem listItem = (ListItem) adapter.getItems().get(position - 1);
		int type = listItem.type;
		String phoneNumber = listItem.contact.numbers.get(0).value;
		phoneNumber = formatPhoneNumber(phoneNumber);
		// First rejection: the caller's code is a special region and the number does not match
		// that region.
		if (!StringUtil.isEmpty(countryCode)
				&& PhoneNumberUtils.isSpecialRegion(Short.valueOf(countryCode).shortValue())
				&& !PhoneNumberUtils.matchesRegion(phoneNumber, Short.valueOf(countryCode).shortValue()))
		{
			ToastUtil.show(DialChooseContactActivity.this, R.string.contact_phone_number_error);
		}
		else if (!StringUtil.isEmpty(countryCode)
				&& !PhoneNumberUtils.isSpecialRegion(Short.valueOf(countryCode).shortValue())
				&& PhoneNumberUtils.isSpecialRegion(Integer.valueOf(PhoneNumberUtils.detectRegion(phoneNumber)).intValue()))
		{
			// Second rejection: the caller's code is not special but the region detected from the
			// number is. The number is therefore returned only when no code was given, when a
			// special code matches it, or when neither the code nor the number's region is
			// special.
			ToastUtil.show(DialChooseContactActivity.this, R.string.contact_phone_number_error);
		}
		else
		{
			Intent intent = new Intent();
			intent.putExtra("phoneNumber", phoneNumber);
			// The region detected from the cleaned number is returned alongside it, even when the
			// caller passed no code.
			intent.putExtra("countryCode", PhoneNumberUtils.detectRegion(phoneNumber));
			DialChooseContactActivity.this.setResult(RESULT_OK, intent);
			DialChooseContactActivity.this.finish();
		}
	}

	private class SearchHolder
	{
		EditText searchEditText;
		ImageView cancelButton;

		SearchHolder(View searchView)
		{
			searchEditText = (EditText) searchView.findViewById(R.id.contacts_search_edittext);
			cancelButton = (ImageView) searchView.findViewById(R.id.contacts_search_cancel_btn);
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Setting empty text fires the watcher, which hides this button and restores
					// the full list.
					searchEditText.setText("");
				}
			});
		}
	}
}
