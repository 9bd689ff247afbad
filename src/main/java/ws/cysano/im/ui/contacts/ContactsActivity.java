/*
 * Shows a two-tab contacts screen: the visible tab lists system contacts through a cursor from
 * SystemContactsAccess wrapped in ContactsCursorAdapter, and the hidden tab lists the in-memory
 * ContactList from AppDataManager through ContactsAdapter. The showingVisibleTab flag decides
 * which adapter the ListView holds, and every click, long-click and result handler branches on it.
 * During a search, isSearchMode and searchResults replace contactList as the list that row
 * positions index. A long-click stores longClickPosition, and the chosen menu action starts a
 * hide, convert or delete worker thread. Each thread does its database work off the main thread
 * and reports through uiHandler messages, which clear the loading flag, dismiss the shared
 * progress dialog and refresh the list.
 */
package ws.cysano.im.ui.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.database3.CallLogDb;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.HiddenContactDao2;
import ws.cysano.im.database3.MatchedFriendDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.calllog.CallRecord;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactDetails;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.contact.SystemContactsAccess;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.adapter.ContactsAdapter;
import ws.cysano.im.ui.call.CallLogActivity;
import ws.cysano.im.ui.call.CallLogUtil;
import ws.cysano.im.ui.chat.sms.SmsUtil;
import ws.cysano.im.ui.contacts.adapter.ContactsCursorAdapter;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AvatarLoader;
import ws.cysano.im.util.ContactSaver;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Serves as its own click, item-click and long-click listener; each callback dispatches on the id
 * of the view or list that raised it.
 */
public class ContactsActivity extends BaseActivity implements OnClickListener,
		OnItemClickListener, OnItemLongClickListener {
	private EditText searchEditText;
	private ContactsCursorAdapter contactsCursorAdapter;
	private QuickAlphabeticBar quickAlphabeticBar;
	/**
	 * Row index saved by onItemLongClick and read later by the menu dialog and the worker threads.
	 * On the visible tab it indexes the cursor adapter; on the hidden tab it indexes searchResults
	 * in search mode and contactList otherwise, so that list must still be in the same order when
	 * a thread reads it.
	 */
	private int longClickPosition;
	private AvatarLoader avatarLoader;
	/**
	 * Read once in initData; when true, onStart and onStop leave GenericService.contactsManager
	 * untouched.
	 */
	private boolean skipServiceSync;
	private AppDataManager userManager;
	private ContactList contactList;
	private ContactsAdapter contactsListAdapter;
	private ListView contactsListView;
	private Button visibleTabButton;
	private Button hiddenTabButton;
	private Button addContactButton;
	private ImageView searchCancelButton;
	private RelativeLayout contactListLayout;
	private RelativeLayout addContactsLayout;
	private RelativeLayout topLayout;

	private final int modeNone = 0;
	@SuppressWarnings("unused")
	private final int modeSelect = 1;
	@SuppressWarnings("unused")
	private final int modeAdd = 3;

	/**
	 * Rows handed to contactsListAdapter on the hidden tab. Every rebuild clears this same
	 * LinkedList and refills it from contactList or from a worker thread's copy; the field is
	 * never replaced with a new list.
	 */
	private LinkedList<Contact> displayContacts = new LinkedList<Contact>();

	/**
	 * uiHandler message codes: MSG_UPDATE_CONTACTS broadcasts a matched-friend refresh,
	 * MSG_SAVE_DONE ends a hide (arg1 0) or a convert (arg1 1), and MSG_DELETE_DONE ends a delete.
	 */
	private final int MSG_UPDATE_CONTACTS = 0x333;
	private final int MSG_SAVE_DONE = 0x444;
	private final int MSG_DELETE_DONE = 0x555;

	/**
	 * Request codes for child activities. onActivityResult also uses the literals 5 for the
	 * details screen, 7 for the call number chooser and 8 for the SMS number chooser.
	 */
	final int REQUEST_ADD_CONTACT = 0;
	final int REQUEST_IMPORT_CONTACT = 1;
	final int REQUEST_ADD_EXTRA = 2;
	final int REQUEST_PULL_IN = 3;
	final int REQUEST_CALL_PICK = 4;
	final int REQUEST_MESSAGE_PICK = 6;

	final int TYPE_ADD = 2;
	final int TYPE_IMPORT_SIM = 3;
	final int TYPE_IMPORT_FILE = 4;
	final int TYPE_IMPORT_OTHER = 5;

	private TextView hiddenContactsTip = null;
	/**
	 * Starts false, so the screen opens on the hidden tab with contactsListAdapter attached. It
	 * changes on tab clicks and on result code 4 from the add and import screens.
	 */
	private boolean showingVisibleTab = false;
	/**
	 * Set true only in showFilterResult, after the async search has finished, and set false by
	 * clearSearch, resetSearch and the cancel button. While true, hidden-tab row positions index
	 * searchResults rather than contactList.
	 */
	private boolean isSearchMode = false;
	private List<Contact> searchResults = null;
	/**
	 * Footer row added in initViews. It is removed on the visible tab and while a hidden-tab
	 * search is active, and added back otherwise; the footer-count checks keep it from being added
	 * twice.
	 */
	private RelativeLayout inviteFooterView = null;

	private final int DIALOG_CONVERT_TIP1 = 0x20000001;
	private final int DIALOG_CONVERT_TIP2 = 0x20000002;

	/**
	 * Two-step confirmation for turning a hidden contact back into a phone contact. On TIP1, "yes"
	 * converts and keeps the phone contact, and "no" opens TIP2, which offers save (keep) or
	 * delete (do not keep). Each button sets keepPhoneContact before convertHiddenContact because
	 * SaveContactThread reads the flag when it runs. The contactsActivity argument is only passed
	 * along to the TIP2 call.
	 */
	private void showConvertDialog(int dialog, ContactsActivity contactsActivity) {
		switch (dialog) {
		case DIALOG_CONVERT_TIP1:
			MessageDialog messageDialog = new MessageDialog(this);
			messageDialog.setTitle(R.string.info);
			messageDialog.setMessage(R.string.pull_in_convert_tip1);
			messageDialog.setPositiveButton(R.string.pull_in_convert_yes,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							keepPhoneContact = true;
							convertHiddenContact();
						}
					});
			messageDialog.setNegativeButton(R.string.pull_in_convert_no,
					new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							showConvertDialog(DIALOG_CONVERT_TIP2, contactsActivity);
						}
					});
			messageDialog.show();
			break;
		case DIALOG_CONVERT_TIP2:
			MessageDialog messageDialog1 = new MessageDialog(this);
			messageDialog1.setTitle(R.string.info);
			messageDialog1.setMessage(R.string.pull_in_convert_tip2);
			messageDialog1.setPositiveButton(R.string.pull_in_convert_save,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							keepPhoneContact = true;
							convertHiddenContact();

						}
					});
			messageDialog1.setNegativeButton(R.string.pull_in_convert_delete,
					new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							keepPhoneContact = false;
							convertHiddenContact();
						}
					});
			messageDialog1.show();
			break;
		}
	};

	/**
	 * Read by SaveContactThread: true restores the contact's SMS for each number, false deletes
	 * them; the value is also passed to exportCallLogs.
	 */
	private boolean keepPhoneContact = true;
	/**
	 * Set true by SaveContactThread, and by DeleteContactThread on the hidden tab; cleared when
	 * the matching done message arrives. While true, updateReceiver still swaps in new data but
	 * skips redrawing the list.
	 */
	private boolean loading = false;

	/**
	 * Built with the no-argument Handler constructor during field initialisation, so it runs on
	 * the thread that creates the activity. The worker threads send messages and post runnables
	 * here so that views and adapters are touched only on that thread.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_CONTACTS:
				BroadcastActions.sendBroadcast(
						BroadcastActions.actionUpdateMatchfriendData,
						ContactsActivity.this);
				break;
			case MSG_SAVE_DONE:
				loading = false;

				// arg1 1 comes from SaveContactThread with the old contact id boxed in obj; arg1 0
				// comes from HideContactThread with no obj, so the Long cast happens only in the
				// first branch.
				if (msg.arg1 == 1) {
					long contactId = ((Long) msg.obj).longValue();
					ContactsActivity.this.notifyContactCallInfo(contactId);
				} else if (msg.arg1 == 0) {
					ContactsActivity.this.onVisibleContactHidden();
				}
				// One progressDialog is shared by the hide, convert and delete flows; whichever
				// finishes dismisses it here.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (showingVisibleTab == false) {
					contactsListAdapter.notifyDataSetChanged();
				}
				break;
			case MSG_DELETE_DONE:
				loading = false;
				ContactsActivity.this.onContactDeleted();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;

			}
		};
	};
	/**
	 * Passed to ContactsAdapter for the message and call buttons in each row. The button's tag is
	 * cast to int and used as the row position.
	 */
	private View.OnClickListener itemButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// A second tap arriving too soon after the first is ignored, so one tap opens a single
			// screen.
			if (DoubleClickGuard.isFastDoubleClick()) {
				return;
			}
			switch (v.getId()) {
			case R.id.contacts_item_message_imageView:
				onMessageClick(v);
				break;
			case R.id.contacts_item_call_imageView:
				onCallClick(v);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Registered in onCreate for two actions. The first only redraws the list. The second reloads
	 * unread counts and call records from the databases on the main thread before redrawing.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("action_update_contactslist_from_message"
					.equals(intent.getAction())) {
				contactsListAdapter.notifyDataSetChanged();
			} else if (BroadcastActions.actionUpdateBottomCount
					.equals(intent.getAction())) {
				contactsListAdapter.messageList = getMessageContacts();
				contactsListAdapter.callRecordsByContact = ContactsActivity.this
						.getCallRecordsByContact();
				// Redraws only when no worker thread is rebuilding the rows and the hidden tab's
				// adapter is the one attached.
				if (!loading && !showingVisibleTab) {
					contactsListAdapter.notifyDataSetChanged();
				}
			}
		};
	};

	/**
	 * Acts only on hidden-tab rows and returns at once on the visible tab. A contact with one
	 * number gets an SMS intent when PhoneUtil.simSelectionEnabled is set, or a toast otherwise. A
	 * contact with several numbers opens the chooser with request code 8, and onActivityResult
	 * then sends the SMS to the picked number. A contact with no numbers does nothing.
	 */
	private void onMessageClick(View v) {
		if (showingVisibleTab) {
			return;
		}
		int position = (int) v.getTag();
		Contact contact = null;

		if (showingVisibleTab) {
			long contactId = contactsCursorAdapter.getItemId(position);
			contact = SystemContactsAccess.getSimpleContactByContactId(ContactsActivity.this, contactId);
			if (contact != null) {
				contact.loadNumbers(this);
			}
		} else {
			if (isSearchMode) {
				// Ignores a position past the last search result; for example, with 3 results a
				// position of 3 returns here.
				if (searchResults != null
						&& position > (searchResults.size() - 1)) {
					return;
				}
				contact = searchResults.get(position);
			} else {
				contact = contactList.get(position);
			}
		}
		if (contact == null) {
			return;
		}
		if (contact.numbers == null || contact.numbers.isEmpty()) {
			return;
		}
		if (contact.numbers.size() == 1) {
			if (PhoneUtil.simSelectionEnabled) {
				PhoneUtil.sendSmsIntent(this,contact.numbers.get(0).value);
			} else {
				Toast.makeText(ContactsActivity.this,
						R.string.contactsdetailshow_activity_unuse_SIM,
						Toast.LENGTH_SHORT).show();
			}

		} else {
			Intent it = new Intent(this, ChoosePhoneNumberToCallActivity.class);
			it.putExtra("contactId", contact.contactId);
			it.putExtra("isHidden", contact.isLocal);
			startActivityForResult(it, 8);
			applyZoomTransition();
		}
	}

	/**
	 * Same row lookup as onMessageClick, but a contact with any entry in the adapter's
	 * callRecordsByContact opens CallLogActivity with its id, name, hidden flag and photo id
	 * instead of dialing. Otherwise, one number is dialed directly, and several numbers open the
	 * chooser with request code 7.
	 */
	private void onCallClick(View v) {
		if (showingVisibleTab) {
			return;
		}
		int position = (int) v.getTag();
		Contact contact = null;
		if (showingVisibleTab) {
			long contactId = contactsCursorAdapter.getItemId(position);
			contact = SystemContactsAccess.getSimpleContactByContactId(ContactsActivity.this, contactId);
			if (contact != null) {
				contact.loadNumbers(this);
			}
		} else {
			if (isSearchMode) {
				if (searchResults != null
						&& position > (searchResults.size() - 1)) {
					return;
				}
				contact = searchResults.get(position);
			} else {
				contact = contactList.get(position);
			}
		}
		HashMap<Long, List<CallRecord>> callRecordsByContact = this.contactsListAdapter.callRecordsByContact;
		// Contacts with call history open the call log instead of dialing
		if (callRecordsByContact != null
				&& callRecordsByContact.containsKey(contact.contactId)) {
			Intent intent = new Intent();
			intent.setClass(ContactsActivity.this, CallLogActivity.class);
			intent.putExtra("contactId", contact.contactId);
			intent.putExtra("contactName", contact.displayName);
			intent.putExtra("isHidden", contact.isLocal);
			intent.putExtra("photoId", contact.photoId);
			startActivity(intent);
		} else {
			if (contact == null || contact.numbers == null
					|| contact.numbers.isEmpty()) {
				return;
			}
			if (contact.numbers.size() == 1) {
				if (PhoneUtil.simSelectionEnabled) {
					PhoneUtil.callNumber(this,contact.numbers.get(0).value);
				} else {
					Toast.makeText(ContactsActivity.this,
							R.string.contactsdetailshow_activity_unuse_SIM,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Intent it = new Intent(this,
						ChoosePhoneNumberToCallActivity.class);
				it.putExtra("contactId", contact.contactId);
				it.putExtra("isHidden", contact.isLocal);
				startActivityForResult(it, 7);
				applyZoomTransition();
			}
		}
	}

	/**
	 * initViews must run before initData, because initData uses the search field, the alphabetic
	 * bar and the list view that initViews finds.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Logger.debug(
				"",
				"\u5c4f\u5e55\u5206\u8fa8\u7387\u4e3a:" + dm.widthPixels + " * " + dm.heightPixels
						+ " density: " + dm.density);
		initViews();
		initData();
		// The same receiver is registered under two separate filters; the single
		// unregisterReceiver call in onDestroy removes both registrations.
		IntentFilter updatefilter = new IntentFilter(
				"action_update_contactslist_from_message");
		registerReceiver(updateReceiver, updatefilter);
		IntentFilter updatefilter1 = new IntentFilter(
				BroadcastActions.actionUpdateBottomCount);
		registerReceiver(updateReceiver, updatefilter1);
		if (FileUtil.shouldShowContactNavigation(this)) {
			postShowNavigation();
		}
	}

	/**
	 * Posting the start to uiHandler defers it until onCreate has returned, so the navigation
	 * screen opens on top of this activity once it is set up.
	 */
	private void postShowNavigation() {
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				final Intent intent = new Intent(ContactsActivity.this,
						ContactNavigationActivity.class);
				ContactsActivity.this.startActivity(intent);
				ContactsActivity.this.applyZoomTransition();
			}
		});
	}

	private void showNavigation() {
		Intent intent = new Intent(this, ContactNavigationActivity.class);
		startActivity(intent);
		applyZoomTransition();
	}

	/**
	 * Sorts the loaded contacts, or falls back to an empty ContactList when none are returned, so
	 * later code can call isEmpty and get without null checks. The adapter is also set as the
	 * scroll listener and receives the alphabetic bar and the row button listener.
	 */
	private void initData() {
		userManager = AppDataManager.getInstance(this);
		contactList = userManager.getGroups();
		if (contactList != null) {
			Collections.sort(contactList);
		} else {
			contactList = new ContactList();
		}
		searchEditText.addTextChangedListener(searchTextWatcher);
		avatarLoader = new AvatarLoader(this, R.drawable.friend);
		contactsListAdapter = new ContactsAdapter(this, contactList,
				quickAlphabeticBar, itemButtonListener);
		contactsListAdapter.messageList = getMessageContacts();
		contactsListAdapter.callRecordsByContact = this.getCallRecordsByContact();
		contactsListView.setAdapter(contactsListAdapter);
		contactsListView.setOnScrollListener(contactsListAdapter);
		skipServiceSync = AppStateUtil.shouldSkipServiceSync();
	}

	/**
	 * Resumes the shared contacts manager while the screen is started; onStop pauses it, and both
	 * are skipped when skipServiceSync is set.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (!skipServiceSync) {
			GenericService.contactsManager.resume();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!skipServiceSync) {
			GenericService.contactsManager.pause();
		}
	}

	/**
	 * Releases the avatar loader and drops both receiver registrations made in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		avatarLoader.release();
		unregisterReceiver(updateReceiver);
	}

	/**
	 * Rebinds the alphabetic bar on every resume and hides it while the search cancel button is
	 * visible, that is, while search text is present. It then reloads contacts, unread counts and
	 * call records, and lets refreshContactsLayout rebuild the rows or show the add-contacts
	 * panel.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Logger.debug("ContactsActivity", "contacts activity onresume.");
		avatarLoader.resume();
		quickAlphabeticBar.bindActivity(ContactsActivity.this);
		quickAlphabeticBar.setListView(contactsListView);
		quickAlphabeticBar.setHight(quickAlphabeticBar.getHeight());
		quickAlphabeticBar.setVisibility(View.VISIBLE);

		if (searchCancelButton.getVisibility() == View.VISIBLE) {
			quickAlphabeticBar.setVisibility(View.GONE);
		} else {
			quickAlphabeticBar.setVisibility(View.VISIBLE);
		}

		contactList = userManager.getGroups();
		contactsListAdapter.messageList = getMessageContacts();
		contactsListAdapter.callRecordsByContact = this.getCallRecordsByContact();
		refreshContactsLayout();
	}

	public void initViews() {
		Button helpButton = (Button) findViewById(R.id.contacts_top_help_button);
		helpButton.setVisibility(View.VISIBLE);
		helpButton.setOnClickListener(this);

		visibleTabButton = (Button) findViewById(R.id.contacts_visible);
		visibleTabButton.setOnClickListener(this);

		hiddenTabButton = (Button) findViewById(R.id.contacts_hidden);
		hiddenTabButton.setOnClickListener(this);

		addContactButton = (Button) findViewById(R.id.contcats_add_btn);
		addContactButton.setOnClickListener(this);

		contactsListView = (ListView) findViewById(R.id.contcats_listview);
		contactsListView.setOnItemClickListener(this);
		contactsListView.setOnItemLongClickListener(this);
		contactsListView.setDivider(null);

		quickAlphabeticBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);

		searchEditText = (EditText) findViewById(R.id.contacts_search_edittext);

		searchCancelButton = (ImageView) findViewById(R.id.contacts_search_cancel_btn);
		searchCancelButton.setVisibility(View.GONE);
		searchCancelButton.setOnClickListener(this);

		contactListLayout = (RelativeLayout) findViewById(R.id.contacts_list_relativilayout);
		addContactsLayout = (RelativeLayout) findViewById(R.id.contacts_add_contacts_relativilayout);

		// The clickable span opens PullInContactsActivity, as the add button does.
		// LinkMovementMethod is what lets the span receive taps.
		TextView tipTv1 = (TextView) addContactsLayout
				.findViewById(R.id.navigation_content_tip1);

        ClickableSpan span = new ClickableSpan(){
            @Override
            public void onClick(View widget) {
                if (DoubleClickGuard.isFastDoubleClick()) {
                    return;
                } else {
                    Intent intent = new Intent(ContactsActivity.this, PullInContactsActivity.class);
                    intent.putExtra("isVisible", showingVisibleTab);
                    startActivityForResult(intent, REQUEST_PULL_IN);
                }
            }
        };
        tipTv1.setText(PinyinHelper.buildTipWithLink(tipTv1.getText().toString(),R.drawable.navigation_tip1,R.drawable.navigation_add,span,ContactsActivity.this,tipTv1));
        tipTv1.setMovementMethod(LinkMovementMethod.getInstance());
        tipTv1.setFocusable(false);
        tipTv1.setClickable(false);
        tipTv1.setLongClickable(false);

		TextView tipTv2 = (TextView) addContactsLayout
				.findViewById(R.id.navigation_content_tip2);
		tipTv2.setText(PinyinHelper.buildTipText(tipTv2.getText().toString(),R.drawable.navigation_tip2,ContactsActivity.this,tipTv2));

		topLayout = (RelativeLayout) findViewById(R.id.contcats_top_relativelayout);
		topLayout.setOnClickListener(this);

		// Inflated without a parent and attached as a list footer. Taps on its tip text reach
		// onClick under contacts_invite_hidden_contacts_textview_c.
		inviteFooterView = (RelativeLayout) this.getLayoutInflater().inflate(
				R.layout.contacts_invite_textview, null);
		hiddenContactsTip = (TextView) inviteFooterView
				.findViewById(R.id.contacts_invite_hidden_contacts_textview_c);
		hiddenContactsTip.setOnClickListener(this);
		contactsListView.addFooterView(inviteFooterView);
	}

	/**
	 * Applies the zoom enter and exit animations only when the SDK level is above DONUT. Callers
	 * invoke it right after starting an activity, which is when overridePendingTransition takes
	 * effect. Because this is always passed in, the else branch is not taken from here.
	 */
	private void applyZoomTransition() {
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.DONUT) {
			new Object() {
				public void overrideTransition(Activity activity, int enterAnim, int exitAnim) {
					if (activity != null) {
						activity.overridePendingTransition(enterAnim, exitAnim);
					} else {
						ContactsActivity.this.overridePendingTransition(enterAnim, exitAnim);
					}
				}
			}.overrideTransition(this, R.anim.zoomin, R.anim.zoomout);
		}
	}

	/**
	 * All taps pass through the double-click guard before dispatching on the view id.
	 */
	@Override
	public void onClick(View v) {
		if (DoubleClickGuard.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.contacts_top_help_button:
			showNavigation();
			break;
		// On the first switch, the cursor adapter is created from a query already filtered by the
		// current search text, and the alphabetic bar is hidden if the cursor is empty. On later
		// switches, the existing adapter is refiltered through its Filter instead.
		// updateTabButtons also removes the footer on this tab.
		case R.id.contacts_visible:
			if (!showingVisibleTab) {
				String searchConditionValue = searchEditText.getText()
						.toString().trim();
				boolean needCreatCursorAdapter = false;
				if (contactsCursorAdapter == null) {
					Cursor cursor = searchQueryProvider
							.runQuery(searchConditionValue);
					contactsCursorAdapter = new ContactsCursorAdapter(
							ContactsActivity.this, cursor, avatarLoader,
							quickAlphabeticBar);
					needCreatCursorAdapter = true;
					if (contactsCursorAdapter.isEmpty()) {
						quickAlphabeticBar.setVisibility(View.GONE);
					} else {
						if (quickAlphabeticBar.getVisibility() != View.VISIBLE) {
							quickAlphabeticBar.setVisibility(View.VISIBLE);
						}
					}
				}
				contactsListView.setAdapter(contactsCursorAdapter);
				contactsListView.setOnScrollListener(contactsCursorAdapter);
				showAddContactsLayout(false);
				showingVisibleTab = true;
				updateTabButtons(showingVisibleTab);
				if (!needCreatCursorAdapter) {
					contactsCursorAdapter
							.setFilterQueryProvider(searchQueryProvider);
					contactsCursorAdapter.getFilter()
							.filter(searchConditionValue);
				}
			}
			break;
		// Reloads contactList and reattaches the hidden-tab adapter. If search text is present,
		// the async search is rerun. If not, the rows are rebuilt, and an empty list hides the
		// keyboard and shows the add-contacts panel.
		case R.id.contacts_hidden:
			if (showingVisibleTab) {
				contactList = userManager.getGroups();
				updateTabButtons(false);
				showingVisibleTab = false;
				String search = searchEditText.getText().toString().trim();
				if (!StringUtil.isEmpty(search)) {
					searchContacts(search);
				} else {
					displayContacts.clear();
					addContacts(contactList);
					if (displayContacts.isEmpty()) {
						hideSoftInput(this, searchEditText);
						showAddContactsLayout(true);
					}
					contactsListAdapter.updateContacts(displayContacts,
							quickAlphabeticBar, showingVisibleTab);
				}
				contactsListView.setAdapter(contactsListAdapter);
				contactsListView.setOnScrollListener(contactsListAdapter);
			}

			break;
		// PullInContactsActivity reports a type in its result, and the REQUEST_PULL_IN branch of
		// onActivityResult uses it to choose the next screen.
		case R.id.contcats_add_btn:
			Intent importIntent = new Intent(this, PullInContactsActivity.class);
			importIntent.putExtra("isVisible", showingVisibleTab);
			startActivityForResult(importIntent, REQUEST_PULL_IN);
			break;
		// Tapping the top bar scrolls the list back to its first row.
		case R.id.contcats_top_relativelayout:
			contactsListView.setSelection(0);
			break;
		// Opens SelectPhoneActivity only when at least one contact in contactList has a number;
		// the scan stops at the first such contact.
		case R.id.contacts_invite_hidden_contacts_textview_c:
			if (contactList != null && !contactList.isEmpty()) {
				boolean hasPhoneNumber = false;
				for (Iterator<Contact> iterator = contactList.iterator(); iterator
						.hasNext();) {
					Contact contact = iterator.next();
					if (contact.numbers == null || contact.numbers.isEmpty()) {
						continue;
					} else {
						hasPhoneNumber = true;
						break;
					}
				}

				if (hasPhoneNumber) {
					Intent intent2 = new Intent(this, SelectPhoneActivity.class);
					intent2.putExtra("from", "ContactsActivity");
					startActivity(intent2);
				}
			}
			break;
		// Clearing the text triggers searchTextWatcher, which refilters the cursor or resets the
		// hidden-tab search.
		case R.id.contacts_search_cancel_btn:
			searchEditText.setText("");
			isSearchMode = false;
			break;
		}
	}

	/**
	 * A null list adds nothing. Callers clear displayContacts first, so repeated calls do not
	 * duplicate rows.
	 */
	private void addContacts(ContactList groups) {
		if (groups != null) {
			displayContacts.addAll(groups);
		}
	}

	/**
	 * "input_method" is the input method service name. The keyboard is hidden only when the
	 * manager is active and a field is given.
	 */
	public static void hideSoftInput(Activity context, EditText editText) {
		InputMethodManager imm = ((InputMethodManager) context
				.getSystemService("input_method"));
		if (imm.isActive() && editText != null) {
			imm.hideSoftInputFromWindow(editText.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Uses INVISIBLE rather than GONE. Several callers test addContactsLayout.getVisibility() ==
	 * View.INVISIBLE, so changing this to GONE would make those checks fail.
	 */
	private void showAddContactsLayout(boolean show) {
		if (show) {
			contactListLayout.setVisibility(View.INVISIBLE);
			addContactsLayout.setVisibility(View.VISIBLE);
		} else {
			contactListLayout.setVisibility(View.VISIBLE);
			addContactsLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Swaps the tab button backgrounds and manages the footer. The footer is removed on the
	 * visible tab and added back on the hidden tab only when no footer is present, so it is never
	 * attached twice.
	 */
	private void updateTabButtons(boolean isVisible) {

		if (isVisible) {
			hiddenTabButton
					.setBackgroundResource(R.drawable.bt_table_bar_normal_left);
			visibleTabButton
					.setBackgroundResource(R.drawable.bt_table_bar_on_right);
			if (contactsListView.getFooterViewsCount() > 0) {
				contactsListView.removeFooterView(inviteFooterView);
			}
		} else {
			hiddenTabButton
					.setBackgroundResource(R.drawable.bt_table_bar_on_left);
			visibleTabButton
					.setBackgroundResource(R.drawable.bt_table_bar_normal_right);
			if (contactsListView.getFooterViewsCount() == 0) {
				contactsListView.addFooterView(inviteFooterView);
			}
		}

	}

	/**
	 * Opens ContactsDetailsShowActivity1 with request code 5. A tap while the row's top text view
	 * is pressed is left to that view. On the visible tab, the id comes from the cursor adapter
	 * and contacts_from is false. On the hidden tab, the contact comes from searchResults or a
	 * freshly loaded contactList. A position past the end, such as the footer at index 4 with 4
	 * contacts, returns without opening anything.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (DoubleClickGuard.isFastDoubleClick()) {
			return;
		}
		switch (parent.getId()) {
		case R.id.contcats_listview:
			Intent intent = new Intent(ContactsActivity.this,
					ContactsDetailsShowActivity1.class);
			if (view != null) {
				View button = view.findViewById(R.id.contacts_item_top_textView);
				if (button != null) {
					button.setClickable(true);
					if (button.isPressed()) {
						return;
					}
				}
			}

			if (showingVisibleTab) {
				long conatactId = contactsCursorAdapter.getItemId(position);
				intent.putExtra("contacts_id", conatactId);
				intent.putExtra("contacts_from", false);
			} else {

				if (isSearchMode) {
					if (searchResults != null
							&& position > (searchResults.size() - 1)) {
						return;
					}
					Contact contact = searchResults.get(position);
					intent.putExtra("contacts_id", contact.contactId);
					intent.putExtra("contacts_from", contact.isLocal);
				} else {

					displayContacts.clear();
					contactList = userManager.getGroups();
					if (contactList != null && !contactList.isEmpty()) {
						addContacts(contactList);
						if (position > displayContacts.size() - 1) {
							return;
						}
						Contact contact = displayContacts.get(position);
						intent.putExtra("contacts_id", contact.contactId);
						intent.putExtra("contacts_from", contact.isLocal);
					} else {
						return;
					}

				}
			}

			startActivityForResult(intent, 5);
			break;
		}
	}

	/**
	 * contactList is reloaded before any request is handled. Branches that return skip the final
	 * redraw; only REQUEST_ADD_EXTRA and request 5 reach it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		contactList = userManager.getGroups();
		switch (requestCode) {
		case REQUEST_ADD_CONTACT:
			switch (resultCode) {
			// Result 3 from the add screen is passed up to this activity's own caller.
			case 3:
				setResult(3);
				return;
			// Result 4 switches to the tab matching the saved contact, rebuilds the rows and
			// scrolls to the contact. The position is the number of rows before the match: for ids
			// [10, 20, 30] and contactId 20 it is 1, and with no match it equals the row count.
			case 4:
				clearSearch();
				long contactId = data.getExtras().getLong("contactId");
				showingVisibleTab = !data.getExtras().getBoolean("isHidden");
				updateTabButtons(showingVisibleTab);
				refreshContactsLayout();
				if (displayContacts != null && displayContacts.size() > 0) {
					int position = 0;
					for (Contact c : displayContacts) {
						if (contactId == c.contactId) {
							break;
						}
						position++;
					}
					contactsListView.setSelection(position);
				} else {
					showAddContactsLayout(true);
				}
				return;
			default:
				return;
			}
		// Result 3 rebuilds the hidden-tab rows from the reloaded list; result 4 switches to the
		// contact's tab and refreshes the layout.
		case REQUEST_IMPORT_CONTACT:
			switch (resultCode) {
			case 3:
				if (!showingVisibleTab) {
					displayContacts.clear();
					addContacts(contactList);
					contactsListAdapter.updateContacts(displayContacts,
							quickAlphabeticBar, showingVisibleTab);
				}
				return;
			case 4:
				data.getExtras().getLong("contactId");
				showingVisibleTab = !data.getExtras().getBoolean("isHidden");
				updateTabButtons(showingVisibleTab);
				refreshContactsLayout();
				return;
			default:
				return;
			}
		case REQUEST_ADD_EXTRA:
			break;
		// The type extra selects the next screen: 3 opens AddContactsActivity as
		// REQUEST_ADD_CONTACT, 2 opens AddContactsActivity as REQUEST_IMPORT_CONTACT, 1 opens
		// ImportContactsActivity as REQUEST_CALL_PICK, and 4 opens ImportContactsActivity as
		// REQUEST_MESSAGE_PICK. A missing extra reads as -1 and shows the toast, and a null intent
		// does nothing.
		case REQUEST_PULL_IN:
			if (data != null) {
				int type = data.getIntExtra("type", -1);
				if (type == 3) {
					Intent addintent = new Intent(this,
							AddContactsActivity.class);
					addintent.putExtra("Contacts", showingVisibleTab);
					startActivityForResult(addintent, REQUEST_ADD_CONTACT);
				} else if (type == 2) {
					Intent addintent = new Intent(this,
							AddContactsActivity.class);
					addintent.putExtra("Contacts", showingVisibleTab);
					startActivityForResult(addintent, REQUEST_IMPORT_CONTACT);
				} else if (type == 1) {
					Intent importintent = new Intent(this,
							ImportContactsActivity.class);
					importintent.putExtra("Contacts", showingVisibleTab);
					startActivityForResult(importintent, REQUEST_CALL_PICK);
				} else if (type == 4) {
					Intent importintent = new Intent(this,
							ImportContactsActivity.class);
					importintent.putExtra("Contacts", showingVisibleTab);
					startActivityForResult(importintent, REQUEST_MESSAGE_PICK);
				} else {
					Toast.makeText(this, "type is not find", Toast.LENGTH_LONG)
							.show();
				}
			}
			return;
		// After an import that returns 3, the add-contacts panel is shown or hidden to match
		// whether contactList is empty; each check first compares the current visibility, so it
		// toggles only when needed. The hidden tab then clears the search and rebuilds its rows.
		// The visible tab clears the search text, which refilters its cursor.
		case REQUEST_CALL_PICK:
		case REQUEST_MESSAGE_PICK:
			if (resultCode == 3) {
				if (!showingVisibleTab && contactList.isEmpty()
						&& addContactsLayout.getVisibility() == View.INVISIBLE) {
					showAddContactsLayout(true);
				}
				if (!showingVisibleTab && !contactList.isEmpty()
						&& addContactsLayout.getVisibility() == View.VISIBLE) {
					showAddContactsLayout(false);
				}
				if (!showingVisibleTab) {
					clearSearch();
					displayContacts.clear();
					addContacts(contactList);
					contactsListAdapter.updateContacts(displayContacts,
							quickAlphabeticBar, showingVisibleTab);
					return;
				}
				searchEditText.setText("");
			}
			return;
		// On RESULT_OK from the details screen, the hidden tab clears an active search or rebuilds
		// its rows. The avatar cache is cleared on either tab, so any changed photos are loaded
		// again.
		case 5:
			switch (resultCode) {
			case Activity.RESULT_OK:
				if (!showingVisibleTab) {
					if (isSearchMode){
						updateTabButtons(showingVisibleTab);
						clearSearch();
					} else {
						contactList = userManager.getGroups();
						displayContacts.clear();
						addContacts(contactList);
						contactsListAdapter.updateContacts(displayContacts,
								quickAlphabeticBar, showingVisibleTab);
					}
				}
				avatarLoader.clearCache();
				contactsListAdapter.refreshAvatarLoader(avatarLoader);
				break;
			default:
				break;
			}
			break;
		// 7 and 8 return the number picked in ChoosePhoneNumberToCallActivity, to dial or to
		// message; both need PhoneUtil.simSelectionEnabled.
		case 7:
			if (resultCode == RESULT_OK) {
				String phoneNumber = data.getStringExtra("phoneNumber");
				if (PhoneUtil.simSelectionEnabled) {
					PhoneUtil.callNumber(this,phoneNumber);
				} else {
					Toast.makeText(ContactsActivity.this,
							R.string.contactsdetailshow_activity_unuse_SIM,
							Toast.LENGTH_SHORT).show();
				}
			}
			return;
		case 8:
			if (resultCode == RESULT_OK) {
				String phoneNumber = data.getStringExtra("phoneNumber");
				if (PhoneUtil.simSelectionEnabled) {
					PhoneUtil.sendSmsIntent(this,phoneNumber);
				} else {
					Toast.makeText(ContactsActivity.this,
							R.string.contactsdetailshow_activity_unuse_SIM,
							Toast.LENGTH_SHORT).show();
				}
			}
			return;
		default:
			return;
		}
		if (showingVisibleTab == false) {
			contactsListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Saves the position and opens the item menu. It returns true to consume the long press, so no
	 * item click follows; a guarded fast repeat returns false.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (DoubleClickGuard.isFastDoubleClick()) {
			return false;
		}
		switch (parent.getId()) {
		case R.id.contcats_listview:
			longClickPosition = position;
			showContactDialog(1);
			break;
		}
		return true;
	}

	/**
	 * On the hidden tab, the rows are rebuilt from contactList and the add-contacts panel replaces
	 * the list when no rows remain. The visible tab always shows the list.
	 */
	private void refreshContactsLayout() {
		if (showingVisibleTab) {
			showAddContactsLayout(false);
		} else {
			reloadDisplayContacts();
			if (displayContacts.size() > 0) {
				showAddContactsLayout(false);
			} else {
				showAddContactsLayout(true);
			}
		}
	}

	private void onVisibleContactHidden() {
	}

	/**
	 * Created lazily on first use, made non-cancelable, and reused by every hide, convert and
	 * delete.
	 */
	private LoadingDialog progressDialog = null;

	private void hideVisibleContact() {
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(this);
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
		new HideContactThread().start();
	}

	/**
	 * On the visible tab, the name is read from the DISPLAY_NAME column of the cursor row; on the
	 * hidden tab, from the contact at the same index. A null name becomes "".
	 */
	private String getLongClickContactName() {
		String contactName = "";
		if (showingVisibleTab) {

			Cursor cursor = (Cursor) contactsCursorAdapter
					.getItem(longClickPosition);
			contactName = cursor.getString(cursor
					.getColumnIndex(Phone.DISPLAY_NAME));
		} else {
			if (isSearchMode) {
				Contact contact = searchResults.get(longClickPosition);
				contactName = contact.displayName;
			} else {
				Contact contact = contactList.get(longClickPosition);
				contactName = contact.displayName;
			}
		}
		return contactName == null ? "" : contactName;
	}

	/**
	 * On the hidden tab, the list is redrawn, and outside a search the add-contacts panel appears
	 * once contactList is empty.
	 */
	private void onContactDeleted() {
		if (showingVisibleTab == false) {
			contactsListAdapter.notifyDataSetChanged();
			if (!isSearchMode) {
				if (contactList.isEmpty()
						&& addContactsLayout.getVisibility() == View.INVISIBLE) {
					showAddContactsLayout(true);
				}
			}
		}
	}

	private void deleteContact() {
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(this);
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
		new DeleteContactThread().start();
	}

	/**
	 * Dialog ids: 0 deletes, without confirmation on the visible tab and after a confirmation
	 * naming the contact on the hidden tab. 1 is the long-click menu. 3, 6, 7 and 8 are network
	 * error dialogs, and only 3 offers a reconnect.
	 */
	protected void showContactDialog(int dialogId) {
		MessageDialog alertDialog = new MessageDialog(this);
		switch (dialogId) {
		case 0:
			if (showingVisibleTab) {
				deleteContact();
				return;
			} else {
				final MessageDialog dialog = new MessageDialog(this);
				dialog.setMessage(String.format(getResources().getString(
						R.string.contacts_delete_context), getLongClickContactName()));
				dialog.setPositiveButton(R.string.ok, new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (DoubleClickGuard.isFastDoubleClick()) {
							return;
						}
						// The guard and the disabled button together let one confirmation start
						// only one DeleteContactThread.
						v.setEnabled(false);
						deleteContact();
						dialog.dismiss();
					}
				});
				dialog.setNegativeButton(R.string.cancel, null);
				dialog.show();

			}
			break;
		case 1:

			// The menu items come from a per-tab array. Item 0 deletes. Item 1 hides the contact
			// on the visible tab, or starts the convert dialogs on the hidden tab.
			int resId2 = showingVisibleTab ? R.array.contact_visible_item_array
					: R.array.contact_hidden_item_array;
			String contactName = "";

			if (isSearchMode && !showingVisibleTab) {
				contactName = searchResults.get(longClickPosition).displayName;
			} else if (showingVisibleTab) {
				Cursor cursor = (Cursor) contactsCursorAdapter
						.getItem(longClickPosition);
				contactName = cursor.getString(cursor
						.getColumnIndex(Phone.DISPLAY_NAME));
			} else {
				contactName = contactList.get(longClickPosition).displayName;
			}
			if (StringUtil.isEmpty(contactName)) {
				contactName = getResources().getString(R.string.no_name);
			}
			new AlertDialog.Builder(this)
					.setTitle(contactName)
					.setItems(resId2, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								Bundle b = new Bundle();
								b.putInt("index", longClickPosition);
								showContactDialog(0);
								break;
							case 1:
								if (showingVisibleTab) {
									AnalyticsReporter.trackFirstRun(
											ContactsActivity.this, "Validate");
									// When contactList is still empty, a warning is shown first
									// and the hide runs after OK; otherwise the hide starts at
									// once.
									if (contactList.isEmpty()) {
										MessageDialog messageDialog = new MessageDialog(
												ContactsActivity.this);
										messageDialog
												.setTitle(R.string.warning);
										messageDialog
												.setMessage(R.string.pull_in_add_contact_firsttime);
										messageDialog.setSingleButtonMode();
										messageDialog.setSinglePositiveButton(R.string.ok,
												new OnClickListener() {
													@Override
													public void onClick(View arg0) {
														hideVisibleContact();
													}
												});
										messageDialog.show();
									} else {
										hideVisibleContact();
									}
								} else {
									ContactsActivity.this
											.showConvertDialog(
													DIALOG_CONVERT_TIP1,
													ContactsActivity.this);
								}
								break;
							}
						}
					}).setNegativeButton(R.string.cancel, null).show();
			break;
		// OK on this dialog runs reconnect from the click handler.
		case 3:
			alertDialog.setTitle(R.string.net_error_title);
			alertDialog.setMessage(R.string.net_error2);
			alertDialog.setSinglePositiveButton(R.string.ok, new OnClickListener() {
				@Override
				public void onClick(View v) {
					reconnect();
				}
			});
			alertDialog.show();
			break;
		case 6:
			MessageDialog dialog = new MessageDialog(ContactsActivity.this);
			dialog.setTitle(R.string.net_error_title);
			dialog.setMessage(R.string.net_error);
			dialog.setSinglePositiveButton(R.string.ok, null);
			dialog.show();
			break;
		case 7:
			MessageDialog dialog1 = new MessageDialog(ContactsActivity.this);
			dialog1.setTitle(R.string.net_error_title2);
			dialog1.setMessage(R.string.net_error2);
			dialog1.setSinglePositiveButton(R.string.ok, null);
			dialog1.show();
			break;
		case 8:
			MessageDialog dialog2 = new MessageDialog(ContactsActivity.this);
			dialog2.setTitle(R.string.net_error_title2);
			dialog2.setMessage(R.string.net_error3);
			dialog2.setNegativeButton(R.string.ok, null);
			dialog2.setPositiveButton(R.string.report, null);
			dialog2.show();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the shared progress dialog, then converts on a worker thread, which reports through
	 * MSG_SAVE_DONE with arg1 1.
	 */
	private void convertHiddenContact() {
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(this);
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
		new SaveContactThread().start();

	}

	// Moves the long-clicked phone contact into the hidden contacts
	private class HideContactThread extends Thread {
		/**
		 * Reads the cursor row id at longClickPosition and loads the full contact details.
		 * ContactSaver.saveContact is called with true, and a result id above 0 counts as saved.
		 * On success, a matched friend is relinked to the new id and its SMS and call logs are
		 * migrated. MSG_SAVE_DONE with arg1 0 is sent only when the details were found.
		 */
		@Override
		public void run() {
			ArrayList<Friend> matchedList = MatchedFriendDao.getByAuthorityId(AppDataManager
					.peekInstance().getCurrentUserId(), ContactsActivity.this);
			SmsUtil savingSmsUtil = new SmsUtil();
			CallLogUtil savingCallLogUtil = new CallLogUtil();
			long contactId = contactsCursorAdapter.getItemId(longClickPosition);
			ContactDetails details = SystemContactsAccess.getContactDataByContactId(
					ContactsActivity.this, contactId);
			if (details != null) {
				Friend matchedFriend = findFriend(matchedList, details.contactId);
				long resultId = ContactSaver.saveContact(details, true,
						ContactsActivity.this);
				// friends info refresh
				if (matchedFriend != null && resultId > 0) {
					MatchedFriendDao.updateFriend(matchedFriend.id, resultId,true,
							ContactsActivity.this);
					Message msg = uiHandler.obtainMessage();
					msg.what = MSG_UPDATE_CONTACTS;
					uiHandler.sendMessage(msg);
				}
				if (resultId > 0) {
					savingSmsUtil.migrateContact(ContactsActivity.this, details,
							userManager.getCurrentUserId(), resultId);
					savingCallLogUtil.importCallLogs(ContactsActivity.this, details);
				}
				Message msg = uiHandler.obtainMessage();
				msg.what = MSG_SAVE_DONE;
				msg.arg1 = 0;
				uiHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Broadcasts the old contact id under "contact_id" so other screens can refresh their call
	 * info, then shows the add-contacts panel if no hidden contacts remain.
	 */
	private void notifyContactCallInfo(long contactId) {
		Bundle bundle = new Bundle();
		bundle.putLong("contact_id", contactId);
		BroadcastActions.sendBroadcastWithBundle(
				BroadcastActions.actionUpdateFriendsContactsCallinfo,
				ContactsActivity.this, bundle);
		if (contactList.isEmpty()
				&& addContactsLayout.getVisibility() == View.INVISIBLE) {
			showAddContactsLayout(true);
		}
	}

	// Converts the long-clicked hidden contact back into a phone contact
	private class SaveContactThread extends Thread {
		/**
		 * Copies whichever list the rows came from, searchResults or contactList, so
		 * longClickPosition indexes the list the user saw. The contact is saved with false. On
		 * success, the old id is removed from the contact cache and a matched friend is relinked.
		 * Each non-empty number's SMS are restored or deleted according to keepPhoneContact. The
		 * row is then dropped from the copy by identity.
		 */
		@Override
		public void run() {
			loading = true;
			ArrayList<Friend> matchedList = MatchedFriendDao.getByAuthorityId(AppDataManager
					.peekInstance().getCurrentUserId(), ContactsActivity.this);
			SmsUtil savingSmsUtil = new SmsUtil();
			CallLogUtil savingCallLogUtil = new CallLogUtil();
			final LinkedList<Contact> rows = new LinkedList<Contact>();
			if (isSearchMode) {
				if (searchResults != null) {
					rows.addAll(searchResults);
				}
			} else if (contactList != null) {
				rows.addAll(contactList);
			}
			final Contact contact = rows.get(longClickPosition);
			ContactDetails details = new ContactDetails(contact,
					ContactsActivity.this, true);
			Friend matchedFriend = findFriend(matchedList, details.contactId);
			long contactsPersonId_old = details.contactId;
			long resultId = ContactSaver.saveContact(details, false,
					ContactsActivity.this);

            if (resultId > 0 && AppDataManager.peekInstance().getContactCache() != null) {
                AppDataManager.peekInstance().getContactCache().removeFromIndex(contactsPersonId_old);
            }
			// friends info refresh
			if (matchedFriend != null && resultId > 0) {
				MatchedFriendDao.updateFriend(matchedFriend.id, resultId, true, ContactsActivity.this);
				Message msg = uiHandler.obtainMessage();
				msg.what = MSG_UPDATE_CONTACTS;
				uiHandler.sendMessage(msg);
			}
			if (details.numbers != null) {
				for (int i = 0; i < details.numbers.size(); i++) {
					String pf = details.numbers.get(i).value;
					if (!StringUtil.isEmpty(pf)) {
						if (keepPhoneContact) {
							savingSmsUtil.restoreSmsForNumber(ContactsActivity.this, pf,
									userManager.getCurrentUserId(), contactsPersonId_old);
						} else {
							savingSmsUtil.deleteSmsForNumber(ContactsActivity.this, pf,
									userManager.getCurrentUserId(), contactsPersonId_old);
						}
					}
				}
			}
			// The contact gets the new id before exportCallLogs, which receives the old id
			// separately. The same object is then removed from the lists by identity.
			contact.contactId = resultId;
			savingCallLogUtil.exportCallLogs(ContactsActivity.this, contact,
					contactsPersonId_old, keepPhoneContact);
			rows.remove(contact);
			// The UI rebuild is posted before MSG_SAVE_DONE is sent, so uiHandler updates the rows
			// first and then handles the done message, which broadcasts with the old id.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					displayContacts.clear();
					displayContacts.addAll(rows);
					if (isSearchMode) {
						searchResults.remove(contact);
					}
					contactsListAdapter.setContactsSilently(displayContacts,
							quickAlphabeticBar);
				}
			});
			Message msg = uiHandler.obtainMessage();
			msg.what = MSG_SAVE_DONE;
			msg.obj = Long.valueOf(contactsPersonId_old);
			msg.arg1 = 1;
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Deletes the long-clicked contact. On the visible tab, it deletes the system raw contacts for
	 * the cursor row's id. On the hidden tab, it removes the contact from contactList, deletes the
	 * SMS for each non-empty number, and exports call logs with keep set to false. In both cases,
	 * a matched friend record for that id is deleted, and MSG_DELETE_DONE is sent last.
	 */
	private class DeleteContactThread extends Thread {
		@Override
		public void run() {
			if (!showingVisibleTab) {
				loading = true;
			}
			long contactId = 0;
			Contact contact = null;
			final LinkedList<Contact> rows = new LinkedList<Contact>();
			SmsUtil deleteMsgFromDbUtil = new SmsUtil();
			CallLogUtil deleteCallLogFromDbUtil = new CallLogUtil();
			ArrayList<Friend> mFriendsList = MatchedFriendDao.getByAuthorityId(
					AppDataManager.peekInstance().getCurrentUserId(),
					ContactsActivity.this);

			if (showingVisibleTab) {
				contactId = contactsCursorAdapter.getItemId(longClickPosition);
				SystemContactsAccess.deleteRawContactsByContactId(ContactsActivity.this, contactId);
			} else {
				if (isSearchMode) {
					if (searchResults != null) {
						rows.addAll(searchResults);
					}
				} else if (contactList != null) {
					rows.addAll(contactList);
				}
				contact = rows.get(longClickPosition);

				contactList.removeContact(contact, ContactsActivity.this);
				if (contact.numbers != null) {
					for (int i = 0; i < contact.numbers.size(); i++) {
						String pf = contact.numbers.get(i).value;
						if (!StringUtil.isEmpty(pf)) {
							deleteMsgFromDbUtil.deleteSmsForNumber(ContactsActivity.this, pf,
									userManager.getCurrentUserId(), contact.contactId);
						}
					}
				}
				deleteCallLogFromDbUtil.exportCallLogs(ContactsActivity.this, contact,
						contact.contactId, false);
			}
			// friends info refresh
			Friend mFriend = !showingVisibleTab ? findFriend(mFriendsList,
					contact.contactId) : findFriend(mFriendsList, contactId);
			if (!showingVisibleTab) {
				// Removed by index here, while searchResults drops the same contact by identity,
				// so each list loses exactly one entry.
				final Contact removed = contact;
				rows.remove(longClickPosition);
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (isSearchMode) {
							searchResults.remove(removed);
						}
						displayContacts.clear();
						displayContacts.addAll(rows);
						contactsListAdapter.setContactsSilently(displayContacts,
								quickAlphabeticBar);
					}
				});
			}

			if (mFriend != null) {
				MatchedFriendDao.deleteByLocalId(
						contact != null ? contact.contactId : contactId,
						ContactsActivity.this);
				Message msg = uiHandler.obtainMessage();
				msg.what = MSG_UPDATE_CONTACTS;
				uiHandler.sendMessage(msg);
			}

			Message msg = uiHandler.obtainMessage();
			msg.what = MSG_DELETE_DONE;
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Linear scan returning the first friend whose contactsId equals l, or null. For example, with
	 * friends having contactsId 4 and 9, l = 9 returns the second one and l = 5 returns null.
	 */
	private Friend findFriend(ArrayList<Friend> matchedList, long l) {
		for (Friend friend : matchedList) {
			if (friend.contactsId == l) {
				return friend;
			}
		}
		return null;
	}

	/**
	 * connectState is 3 while pinging, 1 once a ping succeeds and Connect is called with the best
	 * server and port, and 0 after a failure that shows a dialog. Error -1 shows dialog 8. Error
	 * -2 retries once if the network is available and shows dialog 6 if not. Any other code leaves
	 * the state at 3.
	 */
	private void reconnect() {
		AppDataManager.peekInstance().connectState = 3;
		final IClientInstance clientInstance = Jucore.getInstance()
				.getClientInstance();
		PingRespond pingRespond = clientInstance.Ping(12000);
		if (pingRespond.errorCode == 0) {
			AppDataManager.peekInstance().connectState = 1;
			clientInstance.Connect(pingRespond.bestServerPing,
					pingRespond.nPort);
		} else if (pingRespond.errorCode == -1) {
			AppDataManager.peekInstance().connectState = 0;
			showContactDialog(8);
		} else if (pingRespond.errorCode == -2) {
			if (FileUtil.isNetworkAvailable(this)) {
				retryConnect();
			} else {
				AppDataManager.peekInstance().connectState = 0;
				showContactDialog(6);
			}
		}
	}

	/**
	 * A single retry with a 10000 timeout. Here -2 shows dialog 7 instead of retrying again, so
	 * reconnect pings at most twice.
	 */
	private void retryConnect() {

		final IClientInstance clientInstance = Jucore.getInstance()
				.getClientInstance();
		AppDataManager.peekInstance().connectState = 3;
		PingRespond pingRespond = clientInstance.Ping(10000);
		if (pingRespond.errorCode == 0) {
			AppDataManager.peekInstance().connectState = 1;
			clientInstance.Connect(pingRespond.bestServerPing,
					pingRespond.nPort);
		} else if (pingRespond.errorCode == -1) {
			AppDataManager.peekInstance().connectState = 0;
			showContactDialog(8);
		} else if (pingRespond.errorCode == -2) {
			AppDataManager.peekInstance().connectState = 0;
			showContactDialog(7);
		}
	}

	/**
	 * Leaves search mode and hands the full rebuilt row list back to the adapter.
	 */
	private void resetSearch() {
		isSearchMode = false;
		reloadDisplayContacts();
		contactsListAdapter.updateContacts(displayContacts, quickAlphabeticBar,
				showingVisibleTab);
	}

	private void reloadDisplayContacts() {
		displayContacts.clear();
		addContacts(contactList);
	}

	/**
	 * Each call starts a new ContactSearchTask; the results replace the adapter's rows only in
	 * onPostExecute.
	 */
	private void searchContacts(String condition) {
		new ContactSearchTask(contactsListView).execute(new String[] { condition });
	}

	/**
	 * An empty or blank condition passes a null where clause, which returns every row. Otherwise,
	 * single quotes are doubled: O'Neil becomes display_name like '%O''Neil%'. The new cursor is
	 * also pushed into the existing adapter. onClick calls this directly for the first query;
	 * later queries arrive through the adapter's filter.
	 */
	private FilterQueryProvider searchQueryProvider = new FilterQueryProvider() {
		public Cursor runQuery(CharSequence searchCondition) {
			StringBuffer whereClause = null;
			if (!StringUtil.isEmpty(searchCondition.toString().trim())) {
				if (whereClause == null) {
					whereClause = new StringBuffer();
				}
				whereClause.append("display_name like '%"+ searchCondition.toString().replace("'", "''") + "%'");
			}
			String whereClauseQuerySting = null;
			if (whereClause != null) {
				whereClauseQuerySting = whereClause.toString();
			}
			Cursor cursor = SystemContactsAccess.getContactDisplayDataCursor(ContactsActivity.this,
					whereClauseQuerySting);
			if (contactsCursorAdapter != null) {
				contactsCursorAdapter.updateCursor(cursor);
			}
			return cursor;
		};
	};

	/**
	 * Only afterTextChanged does work. The cancel button shows while text is present. The visible
	 * tab refilters its cursor. The hidden tab searches asynchronously, or resets to the full list
	 * when the text is cleared. The alphabetic bar and the footer are hidden while a filter is
	 * active and restored afterwards.
	 */
	private TextWatcher searchTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			String condition = editable.toString().trim();
			if (StringUtil.isEmpty(condition)) {
				searchCancelButton.setVisibility(View.GONE);
			} else {
				searchCancelButton.setVisibility(View.VISIBLE);
			}
			if (showingVisibleTab) {
				contactsCursorAdapter
						.setFilterQueryProvider(searchQueryProvider);
				contactsCursorAdapter.getFilter().filter(condition);
				if (StringUtil.isEmpty(condition)) {
					if (quickAlphabeticBar.getVisibility() != View.VISIBLE) {
						quickAlphabeticBar.setVisibility(View.VISIBLE);
					}
				} else {
					if (quickAlphabeticBar.getVisibility() == View.VISIBLE) {
						quickAlphabeticBar.setVisibility(View.GONE);
					}
				}
			} else {
				if (!StringUtil.isEmpty(condition)) {
					searchContacts(condition);

					if (quickAlphabeticBar.getVisibility() == View.VISIBLE) {
						quickAlphabeticBar.setVisibility(View.GONE);
					}
					if (contactsListView.getFooterViewsCount() > 0) {
						contactsListView.removeFooterView(inviteFooterView);
					}

				} else {
					if (quickAlphabeticBar.getVisibility() != View.VISIBLE) {
						quickAlphabeticBar.setVisibility(View.VISIBLE);
					}
					resetSearch();

					if (contactsListView.getFooterViewsCount() == 0) {
						contactsListView.addFooterView(inviteFooterView);
					}
				}
			}

		}
	};

	/**
	 * Builds one contact per id that has unread messages, storing the count in status. Ids that
	 * HiddenContactDao2 cannot find are skipped, and the result follows HashMap key order.
	 */
	public List<Contact> getMessageContacts() {
		List<Contact> result = new ArrayList<Contact>();
		HashMap<Long, Integer> map = ChatGroupMessageTableOperation
				.getUnreadCountByGroupId(ContactsActivity.this);
		for (long contactId : map.keySet()) {
			Contact contact = HiddenContactDao2.getContactById(
					contactId, ContactsActivity.this);
			if (contact != null) {
				contact.status = map.get(contactId);
				result.add(contact);
			}
		}
		return result;
	}

	/**
	 * Groups the current user's call records by contactId, keeping the order CallLogDb returns
	 * them in. For example, records r1 (id 5), r2 (id 7) and r3 (id 5) give {5: [r1, r3], 7:
	 * [r2]}.
	 */
	public HashMap<Long, List<CallRecord>> getCallRecordsByContact() {
		HashMap<Long, List<CallRecord>> map = new HashMap<Long, List<CallRecord>>();
		List<CallRecord> recordList = CallLogDb.getCallRecords(ContactsActivity.this,
				userManager.getCurrentUserId());
		for (CallRecord item : recordList) {
			if (!map.containsKey(item.contactId)) {
				List<CallRecord> tempList = new ArrayList<CallRecord>();
				tempList.add(item);
				map.put(item.contactId, tempList);
			} else {
				map.get(item.contactId).add(item);
			}
		}
		return map;
	}

	/**
	 * Raw AsyncTask: filtering runs in doInBackground, and the results are applied in
	 * onPostExecute on the main thread, which is also where isSearchMode becomes true.
	 */
	class ContactSearchTask extends AsyncTask {

		private ListView listView;

		public ContactSearchTask(ListView listView) {
			this.listView = listView;
		}

		@Override
		protected void onPostExecute(Object result) {
			showFilterResult((List<Contact>) result);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return filterContacts((String[]) params);
		}

		@SuppressWarnings("unchecked")
		protected List<Contact> filterContacts(String... queryStrs) {
			// filter according to condition
			List<Contact> filterContacts = new LinkedList<Contact>();
			// An empty query copies all of contactList; any other query lets
			// PinyinHelper.filterContacts fill the result from contactList.
			if (queryStrs[0] == null || queryStrs[0].equals("")) {
				if (contactList != null) {
					filterContacts.addAll(contactList);
				}
			} else {
				PinyinHelper.filterContacts(filterContacts, queryStrs[0],
						contactList);
			}
			return filterContacts;
		}

		/**
		 * searchResults is set here, so the positions used later by clicks and worker threads
		 * match the rows the adapter is showing.
		 */
		protected void showFilterResult(List<Contact> filterContacts) {
			contactsListAdapter.refreshContacts(filterContacts, true);
			isSearchMode = true;
			searchResults = filterContacts;
		}
	};

	/**
	 * setText("") triggers the watcher before isSearchMode is cleared here.
	 */
	private void clearSearch() {
		searchEditText.setText("");
		isSearchMode = false;
	}

	/**
	 * Back is reported as unhandled and never reaches super.onKeyDown, so Activity's default back
	 * handling does not start from this method; all other keys go to the default.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
