/*
 * Lets the user pick up to five system contacts from a searchable, letter-indexed list and copies
 * them into the app's own contact store on a background thread. A main-thread Handler ties the
 * flow together: message 1 builds or refreshes the cursor-backed adapter, message 2 ends an
 * import, and message 3 ends it with a failure toast. Tapping a row toggles its id in selectedIds
 * and the adapter's selectedNames. The done button then runs confirmImport,
 * showDeleteSysContactsDialog and startImport in that order, and startImport shows a loading
 * dialog before the worker thread calls importContacts. The activity finishes with RESULT_OK and
 * an Intent that may carry an "InvitePhones" list collected during the import.
 */
package ws.cysano.im.ui.contacts;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.database3.MatchedFriendDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.ContactDetails;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.contact.SystemContactsAccess;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.call.CallLogUtil;
import ws.cysano.im.ui.chat.sms.SmsUtil;
import ws.cysano.im.ui.contacts.adapter.ContactsAdapter2;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AvatarLoader;
import ws.cysano.im.util.ContactSaver;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * 导入通讯录页面
 */
public class ImportContactsActivity extends BaseActivity implements View.OnClickListener {

	private AppDataManager appModel;
	private ContactsAdapter2 adapter;
	private AutoCompleteTextView searchEdit;
	private ListView contactsListView;

	private ImageView cancelButton;
	private TextView backButton;
	private Button doneButton;
	private QuickAlphabeticBar alphabeticBar;
	private TextView hintTextView;
	private View headerView;
	private ImportContactsActivity.SearchHolder searchHolder;
	private LinearLayout searchHintLayout;
	private ImageView searchImage;

	private AvatarLoader avatarLoader;
	/**
	 * Adapter item ids of the checked rows, capped at five by the item click listener and passed
	 * unchanged to confirmImport when the done button is pressed.
	 */
	private List<Long> selectedIds = new ArrayList<Long>();
	private LoadingDialog loadingDialog = null;

	/**
	 * Filled on the worker thread in importContacts and read in handler case 2, which runs only
	 * after the worker has posted message 2.
	 */
	private ArrayList<String> invitePhones = new ArrayList<String>();	//需要发送短信邀请的手机列表
	
	/**
	 * Created in a field initializer on the main thread, so every message is handled on the main
	 * thread even when sent from the import worker.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
				case 1:
					if (adapter == null) {
						// A null selection loads every importable contact; the adapter owns this
						// cursor and onDestroy closes it.
						Cursor cursor = SystemContactsAccess.getContactsForImportCursor(ImportContactsActivity.this, null);
						adapter = new ContactsAdapter2(ImportContactsActivity.this, cursor, avatarLoader, alphabeticBar);
						contactsListView.setAdapter(adapter);
						// The adapter also acts as the list's scroll listener.
						contactsListView.setOnScrollListener(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
					break;

				case 2:
					dismissDialog(loadingDialog);

					// arg2 carries the delete choice from importContacts, where 1 means deletion
					// from system contacts was chosen.
					if (msg.arg2 == 1) {
						Toast.makeText(ImportContactsActivity.this, R.string.albums_original_deleted, Toast.LENGTH_SHORT).show();
					}

					// arg1 is the number of matched friends updated, not the number of contacts
					// saved.
					if (msg.arg1 > 0) {
						// 返回时需要执行通讯录刷新
						BroadcastActions.sendBroadcast(BroadcastActions.actionRefreshContacts, ImportContactsActivity.this);
					}

					// Phones go back only when the list is non-empty and both
					// PinyinHelper.isPinyinAvailable and PhoneUtil.simSelectionEnabled hold; in
					// every other case the result carries no phones.
					if (invitePhones == null || invitePhones.isEmpty()) {
						returnInvitePhones((ArrayList<String>)null);
					} else {
						if (PinyinHelper.isPinyinAvailable(ImportContactsActivity.this) && PhoneUtil.simSelectionEnabled) {
							returnInvitePhones(invitePhones);
						} else {
							returnInvitePhones((ArrayList<String>)null);
						}
					}
					break;
				case 3:
					// Closes the loading dialog, shows the failure toast and returns a result with
					// no phones.
					dismissDialog(loadingDialog);
					Toast.makeText(ImportContactsActivity.this, "Convert failed!", Toast.LENGTH_SHORT).show();
					returnInvitePhones((ArrayList<String>)null);
					break;

				default:
					break;
			}
		}
	};

	private TextWatcher searchWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		// Each change installs a fresh query provider and then filters, so the adapter's cursor is
		// always queried again from the system contacts.
		public void afterTextChanged(Editable s) {

			final String filterStr = s.toString();

			if (StringUtil.isEmpty(filterStr)) {
				searchHolder.cancelButton.setVisibility(View.GONE);
			} else {
				searchHolder.cancelButton.setVisibility(View.VISIBLE);
			}
			adapter.setFilterQueryProvider(new FilterQueryProvider() {

				@Override
				public Cursor runQuery(CharSequence constraint) {

					String selection = null;

					// A blank or whitespace-only constraint leaves the selection null, which lists
					// all contacts again; for example, typing "O'Neil" gives display_name like
					// '%O''Neil%'.
					if (!StringUtil.isEmpty(constraint.toString().trim())) {
						// 转义单引号，避免破坏查询语句
						selection = "display_name like '%" + constraint.toString().replace("'", "''") + "%'";
					}

					Cursor cursor = SystemContactsAccess.getContactsForImportCursor(ImportContactsActivity.this, selection);

					// The new cursor is pushed into the adapter here and is also returned to the
					// filter.
					if (adapter != null) {
						adapter.updateCursor(cursor);
					}
					return cursor;
				}
			});

			adapter.getFilter().filter(filterStr);

			// The letter bar is hidden while any search text is present and shown again once the
			// text is cleared.
			if (!StringUtil.isEmpty(filterStr)) {
				if (alphabeticBar.getVisibility() == View.VISIBLE) {
					alphabeticBar.setVisibility(View.GONE);
				}
			} else {
				if (alphabeticBar.getVisibility() != View.VISIBLE) {
					alphabeticBar.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must come after requestWindowFeature, which throws if it is called once content has been
		// set.
		setContentView(R.layout.import_contacts);

		appModel = AppDataManager.getInstance(ImportContactsActivity.this);

		// Views must exist before initData, because handler message 1 uses contactsListView and
		// alphabeticBar.
		initViews();

		// initData only queues message 1; the message is handled after onCreate returns, so
		// avatarLoader already exists when the adapter is built.
		initData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Detached while paused so that text changes made in the background do not start contact
		// queries; onResume attaches the watcher again.
		searchEdit.removeTextChangedListener(searchWatcher);
	}

	@Override
	protected void onResume() {
		super.onResume();
		avatarLoader.resume();

		if (cancelButton.getVisibility() == View.VISIBLE) {
			alphabeticBar.setVisibility(View.GONE);
		} else {
			alphabeticBar.setVisibility(View.VISIBLE);
		}
		// The bar is given the activity's position TextView and Handler, and then the list it
		// scrolls; its onTouchEvent needs both.
		alphabeticBar.bindActivity(this);
		alphabeticBar.setListView(contactsListView);
		alphabeticBar.setHight(alphabeticBar.getHeight());
		alphabeticBar.setVisibility(View.VISIBLE);

		searchEdit.addTextChangedListener(searchWatcher);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		avatarLoader.release();
		// Closes the cursor currently held by the adapter, which may be the last one produced by a
		// search.
		if (adapter != null) {
			Cursor cursor = adapter.getCursor();

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		dismissDialog(loadingDialog);
	}

	private void initViews() {
		backButton = (TextView) findViewById(R.id.messages_choose_back_btn);
		backButton.setOnClickListener(this);

		doneButton = (Button) findViewById(R.id.messages_choose_done_btn);
		doneButton.setOnClickListener(this);

		//整个搜索栏
		headerView = getLayoutInflater().inflate(R.layout.dial_contact_friend_head_search, null);

		// SearchHolder, created below, sets its own click listener on this same view, which
		// replaces this one.
		cancelButton = (ImageView) headerView.findViewById(R.id.contacts_search_cancel_btn);
		cancelButton.setOnClickListener(this);

		searchHintLayout = (LinearLayout) headerView.findViewById(R.id.search_middle_hint_ll);
		searchImage = (ImageView) headerView.findViewById(R.id.messages_search_imageview);

		hintTextView = (TextView) findViewById(R.id.import_contacts_textview);
		hintTextView.setText(R.string.pull_in_contacts_visible);

		searchEdit = (AutoCompleteTextView) findViewById(R.id.contacts_search_edittext);
		searchEdit.addTextChangedListener(searchWatcher);

		searchHolder = new ImportContactsActivity.SearchHolder(headerView);
		// The same watcher is also attached to the header's search box.
		searchHolder.searchEdit.addTextChangedListener(searchWatcher);

		searchHolder.searchEdit.setHint("");
		// The listener ignores hasFocus, so the hint and icon swap also happens when focus leaves
		// the box.
		searchHolder.searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			// 搜索栏获得焦点时显示提示文字和搜索图标
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				searchHolder.searchEdit.setHint(getResources().getString(R.string.friends_search_hint));
				searchHintLayout.setVisibility(View.GONE);
				searchImage.setVisibility(View.VISIBLE);
			}
		});

		//展现联系人信息
		contactsListView = (ListView) findViewById(R.id.contcats_listview);
		// The header is added before the adapter is set by handler message 1, and it shifts row
		// positions by one.
		contactsListView.addHeaderView(headerView);
		contactsListView.setOnItemClickListener(itemClickListener);//相应单击事件
		contactsListView.setDivider(null);

		//取得并使用QuickAlphabeticBar类
		alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);
	}

	/**
	 * 获取通讯录，添加到适配器中
	 */
	private void initData() {

		handler.sendEmptyMessage(1);

		avatarLoader = new AvatarLoader(this, R.drawable.contact_friend_bg);
	}

	@Override
	public void onClick(View v) {

		// A click is dropped when DoubleClickGuard reports another click within the last 1000 ms.
		if (DoubleClickGuard.isFastClickWithin(1000L)) {
			return;
		}

		switch (v.getId()) {

			case R.id.messages_choose_back_btn:
				finish();
				break;

			case R.id.messages_choose_done_btn:
				// Passes the live selection list, so changes made while the dialogs are open are
				// seen by the import.
				confirmImport(selectedIds);
				break;

			case R.id.contacts_search_cancel_btn:
				searchEdit.setText("");
				break;

			default:
				break;
		}
	}

	/*listview*/
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Removes the header offset; a tap on the search header gives a negative position and
			// is ignored.
			position -= contactsListView.getHeaderViewsCount();
			if (position < 0) {
				return;
			}

			switch (parent.getId()) {
				case R.id.contcats_listview:
					ImageView state = (ImageView) view.findViewById(R.id.select_contacts_item_select_checkbox);
					TextView name = (TextView) view.findViewById(R.id.select_contacts_item_email_textView);
					String nameString = name.getText().toString().trim();

					// The checkbox view's tag holds the row's checked state as a Boolean.
					if ((Boolean) state.getTag()) {
						state.setTag(false);
						state.setBackgroundResource(R.drawable.circle_check);
						// Long.valueOf makes this call List.remove(Object) rather than remove(int
						// index); the same id is also removed from the adapter's name map.
						selectedIds.remove(Long.valueOf(adapter.getItemId(position)));
						adapter.selectedNames.remove(Long.valueOf(adapter.getItemId(position)));
					} else {
						// With five rows already checked, a sixth tap only shows the limit
						// warning, and break leaves the row unchecked.
						if (selectedIds.size() == 5) {
							MessageDialog messageDialog = new MessageDialog(ImportContactsActivity.this);
							messageDialog.setTitle(R.string.warning);
							messageDialog.setMessage(R.string.contacts_import_contacts_count_limit);
							messageDialog.setSinglePositiveButton(R.string.ok, null);
							messageDialog.show();
							break;
						}

						state.setTag(true);
						state.setBackgroundResource(R.drawable.circle_check_on);
						selectedIds.add(Long.valueOf(adapter.getItemId(position)));
						adapter.selectedNames.put(adapter.getItemId(position), nameString);
					}
					break;
			}
		}
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void dismissDialog(LoadingDialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * The result is always RESULT_OK and the activity always finishes; the extra is set only for a
	 * non-empty list.
	 */
	private void returnInvitePhones(ArrayList<String> phones){
		Intent it = new Intent(this, FriendActivity.class);
		if (phones != null && !phones.isEmpty()) {
			it.putStringArrayListExtra("InvitePhones", phones);
		}
		setResult(RESULT_OK, it);

		finish();
	}
	
	private void confirmImport(final List<Long> selectedIds2) {
		// A null list returns silently, while an empty list shows a tip asking the user to choose
		// a contact.
		if (selectedIds2 == null) {
			return;
		}

		if (selectedIds2.isEmpty()) {
			MessageDialog messageDialog = new MessageDialog(this);
			messageDialog.setTitle(R.string.info);
			messageDialog.setMessage(R.string.choose_contact_tip);
			messageDialog.setSinglePositiveButton(R.string.ok, null);
			messageDialog.show();
		} else {
			// A null group list does nothing; an empty one first shows a warning whose OK button
			// leads to the delete dialog; otherwise the analytics event is sent and the delete
			// dialog opens directly.
			ContactList cl = appModel.getGroups();
			if (cl == null) {
			} else if (cl.isEmpty()) {
				MessageDialog messageDialog = new MessageDialog(this);
				messageDialog.setTitle(R.string.warning);
				messageDialog.setMessage(R.string.pull_in_add_contact_firsttime);
				messageDialog.disableCancelOnTouchOutside();
				messageDialog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDeleteSysContactsDialog(selectedIds2);
					}
				});
				messageDialog.show();
			} else {
				AnalyticsReporter.trackFirstRun(this, "Validate");
				showDeleteSysContactsDialog(selectedIds2);
			}
		}
	}

	private void showDeleteSysContactsDialog(final List<Long> selectedIds2) {
		MessageDialog messageDialog = new MessageDialog(ImportContactsActivity.this);
		// Dialog text differs below KitKat; in both versions either button starts the import, and
		// the answer becomes deleteSysConatcs.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			messageDialog.setTitle(R.string.pull_in_delete_from_syscontacts_title);
			messageDialog.setMessage(R.string.pull_in_delete_from_syscontacts_tip);
		} else {
			messageDialog.setTitle(R.string.pull_in_kitkat_delete_from_syscontacts_title);
			messageDialog.setMessage(R.string.pull_in_kitkat_delete_from_syscontacts_tip);
		}
		messageDialog.disableCancelOnTouchOutside();
		messageDialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startImport(selectedIds2, true);
			}
		});
		messageDialog.setNegativeButton(R.string.no, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startImport(selectedIds2, false);
			}
		});
		messageDialog.show();
	}

	/**
	 * 导入过程中加等待界面
	 * @param selectedIds2
	 * @param deleteSysConatcs
	 */
	private void startImport(final List<Long> selectedIds2, final boolean deleteSysConatcs) {

		// Stored in the field so that handler case 2 or 3 can dismiss it; it is not cancelable, so
		// the user cannot leave during the import.
		loadingDialog = new LoadingDialog(ImportContactsActivity.this);
		loadingDialog.setIndeterminate(true);
		loadingDialog.setCancelable(false);
		loadingDialog.show();

		new Thread() {
			@Override
			public void run() {
				importContacts(selectedIds2, deleteSysConatcs);
			}
		}.start();
	}

	private void importContacts(List<Long> contactIds, boolean deleteSysConatcs) {
		// Runs on the worker thread and loads the current user's matched friends once, so each
		// contact can be matched by contactsId.
		ArrayList<Friend> myFriends = MatchedFriendDao.getByAuthorityId(AppDataManager.peekInstance().getCurrentUserId(), this);
		int addednum = 0;
		for (Long contactId : contactIds) {
			Friend friend = findFriendByContactId(myFriends, contactId);

			ContactDetails cdetails = new ContactDetails(contactId, false, this);

			long iKeeperId = 0l;
			// A returned id greater than 0 means the contact was saved; later steps run only in
			// that case.
			iKeeperId = ContactSaver.saveContact(cdetails, getApplicationContext(), deleteSysConatcs);

			// 保存添加的好友，将friend表iskeeperuser字段置1
			if (friend != null && iKeeperId > 0) {
				MatchedFriendDao.updateFriend(friend.id, iKeeperId, true, this);
				// Counts only saved contacts that matched a friend; for example, three saved
				// contacts with one match give arg1 = 1.
				++addednum;
			}

			// 拉入通讯录短信处理
			if (iKeeperId > 0) {
				//设置邀请短信
				if (cdetails.numbers != null && !cdetails.numbers.isEmpty()) {
					// Only the first number of each contact is added to the invite list, and blank
					// numbers are skipped.
					String number = cdetails.numbers.get(0).value;
					if(!StringUtil.isEmpty(number))
						invitePhones.add(number);
				}

				// 通知导入了联系人
				SmsUtil smsUtil = new SmsUtil();
				smsUtil.migrateContact(ImportContactsActivity.this, cdetails, appModel.getCurrentUserId(), iKeeperId);

				// 拉入通讯录通话记录处理
				CallLogUtil cll = new CallLogUtil();
				cll.importCallLogs(this, cdetails);
			}
		}

		// Hands the results back to the main thread; arg1 is the matched count and arg2 is 1 when
		// system contacts were to be deleted.
		Message msg = handler.obtainMessage();
		msg.what = 2;
		msg.arg1 = addednum;
		msg.arg2 = deleteSysConatcs ? 1 : 0;
		handler.sendMessage(msg);
	}

	/**
	 * A linear scan that returns the first friend with a matching contactsId, or null when none
	 * matches.
	 */
	private Friend findFriendByContactId(ArrayList<Friend> myFriends, long contactId) {
		for (Friend friend : myFriends) {
			if (friend.contactsId == contactId) {
				return friend;
			}
		}
		return null;
	}

	/**
	 * Holds the header's search box and clear button; clearing the text fires the watcher, which
	 * hides the clear button and shows the letter bar again.
	 */
	private class SearchHolder {
		EditText searchEdit;
		ImageView cancelButton;

		SearchHolder(View v) {
			searchEdit = (EditText) v.findViewById(R.id.contacts_search_edittext);
			cancelButton = (ImageView) v.findViewById(R.id.contacts_search_cancel_btn);

			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchEdit.setText("");
				}
			});
		}
	}
}
