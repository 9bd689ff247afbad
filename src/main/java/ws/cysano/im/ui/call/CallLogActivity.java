/*
 * Shows the call history of one contact, chosen by intent extras, next to a merged list of every
 * call record. Each resume runs loadData, which reads the extras, fills the header and starts two
 * background threads: one loads the device call log into a CallLogReader, the other loads secure
 * records into a CallRecordList. Each thread posts a completion message tagged with the loadRound
 * it started in. The handler builds the lists only once both loads have arrived for the current
 * round, and refreshList then posts MSG_BIND_LIVE to bind the adapters. onPause advances
 * loadRound, so messages from a load started before the pause are dropped.
 */
package ws.cysano.im.ui.call;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ws.cysano.im.database3.CallLogDb;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.calllog.CallLogReader;
import ws.cysano.im.model.calllog.CallRecord;
import ws.cysano.im.model.calllog.CallRecordList;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.contact.SystemContactsAccess;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.adapter.CallHistoryAdapter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AvatarImageLoader;
import ws.cysano.im.util.AvatarLoader;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneNumbers;
import ws.cysano.privatecall.R;

public class CallLogActivity extends BaseActivity implements View.OnClickListener {
	private ContactList contactStore;
	/**
	 * Records of the shown contact, displayed in currentListView; created once and then cleared
	 * and refilled on each load.
	 */
	private List<CallRecord> currentRecords;
	/**
	 * Every record from both sources, displayed in allListView; reused in the same way as
	 * currentRecords.
	 */
	private List<CallRecord> allRecords;
	private Friend friend;
	/**
	 * Taken from the "kexinId" extra; a value above zero selects the friend branch in loadData,
	 * filterRecords and the clear dialog, and zero selects the contact or hidden-contact branch.
	 */
	private long kexinId;
	private ListView currentListView;
	private ListView allListView;
	private long contactId;
	private String contactName;
	private String nickName;
	private boolean isHidden;
	private long photoId;
	private AvatarLoader photoLoader = null;
	private AvatarImageLoader hiddenPhotoLoader = null;
	private ImageView headerIconView;
	private TextView headerNameView;
	private TextView headerExplainView;
	private ImageView lockIcon;
	private LoadingDialog loadingDialog;
	private AppDataManager friendManager;
	private View headerView;
	private Button allTabButton;
	private Button cocoTabButton;
	private Button backButton;
	private TextView clearButton;

	private RelativeLayout searchLayout;

	private CallHistoryAdapter currentAdapter;
	private CallHistoryAdapter allAdapter;

	/**
	 * localLoaded and secureLoaded record which background load has finished in the current round,
	 * and listsBuilt stops the second arrival from building the lists again; all three are reset
	 * in onPause.
	 */
	private boolean localLoaded = false;
	private boolean secureLoaded = false;
	private boolean listsBuilt = false;
	/**
	 * Generation counter for loads; a completion message whose arg1 differs from it belongs to an
	 * earlier round and is ignored.
	 */
	private int loadRound = 0;
	/**
	 * True while the "all" tab is shown; decides which list the clear button and a long-press
	 * delete act on.
	 */
	private boolean showingAll = false;
	private CallLogReader callRecordDao = null;
	private CallRecordList secureCallRecordDao = null;

	/**
	 * Position reported by the last long press; in currentListView this includes the header row at
	 * position 0.
	 */
	private int selectedPosition = -1;

	/**
	 * These codes are also reused as dialog options in showClearDialog: MSG_LOCAL_OK clears
	 * everything, MSG_BIND_LIVE clears this contact's records, and MSG_BIND_LIVE + 1 deletes one
	 * record.
	 */
	private final static int MSG_LOCAL_OK = 1;
	private final static int MSG_SECURE_OK = 2;
	private final static int MSG_BIND_LIVE = 3;

	/**
	 * Built while the activity is created, so its messages run on the main thread, where all list
	 * and adapter updates happen.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_LOCAL_OK:
					// Example: a load starts in round 0 and the user leaves the screen, so onPause
					// makes loadRound 1; when that thread posts arg1 0, the message is skipped.
					if (msg.arg1 != loadRound) {
						break;
					}
					localLoaded = true;
					// Whichever of the two loads finishes second triggers the one build for this
					// round.
					if (secureLoaded && !listsBuilt) {
						listsBuilt = true;
						refreshList();
					}
					break;
				case MSG_SECURE_OK:
					if (msg.arg1 != loadRound) {
						break;
					}
					secureLoaded = true;
					if (localLoaded && !listsBuilt) {
						listsBuilt = true;
						refreshList();
					}
					break;
				case MSG_BIND_LIVE:
					// Dismisses the loading dialog shown in loadData, now that the lists are
					// ready.
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}

					// The first bind creates the adapters; later binds hand them the current list
					// references and notify them.
					if (allAdapter == null) {
						allAdapter = new CallHistoryAdapter(allRecords, true, photoLoader, CallLogActivity.this);
						allListView.setAdapter(allAdapter);
					} else {
						allAdapter.items = allRecords;
						allAdapter.notifyDataSetChanged();
					}

					if (currentAdapter == null) {
						currentAdapter = new CallHistoryAdapter(currentRecords, false, photoLoader, CallLogActivity.this);
						currentListView.setAdapter(currentAdapter);
					} else {
						currentAdapter.items = currentRecords;
						currentAdapter.notifyDataSetChanged();
					}
					// The clear button is hidden when the list of the visible tab is empty.
					if (showingAll && allRecords.isEmpty()) {
						clearButton.setVisibility(View.INVISIBLE);
					} else if (!showingAll && currentRecords.isEmpty()) {
						clearButton.setVisibility(View.INVISIBLE);
					} else {
						clearButton.setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.call_history);
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Closes a dialog that is still showing so its window does not outlive the activity.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Together with the round increment, this makes the next onResume wait for both of its own
		// loads before building.
		listsBuilt = false;
		localLoaded = false;
		secureLoaded = false;
		loadRound++;
	}

	private void initViews() {
		cocoTabButton = (Button) findViewById(R.id.call_history_title_coco_btn);
		cocoTabButton.setOnClickListener(this);
		allTabButton = (Button) findViewById(R.id.call_history_title_all_btn);
		allTabButton.setOnClickListener(this);
		backButton = (Button) findViewById(R.id.call_history_back_btn);
		backButton.setOnClickListener(this);
		clearButton = (TextView) findViewById(R.id.call_history_clear_btn);
		clearButton.setOnClickListener(this);

		currentListView = (ListView) findViewById(R.id.call_history_current_listView);
		currentListView.setOnItemLongClickListener(itemLongClickListener);
		allListView = (ListView) findViewById(R.id.call_history_listView);
		allListView.setOnItemLongClickListener(itemLongClickListener);

		searchLayout = (RelativeLayout) findViewById(R.id.call_history_search_relativelayout);
		searchLayout.setVisibility(View.GONE);

		// The header is added to currentListView only, so positions in that list are shifted by
		// one compared with currentRecords.
		headerView = getLayoutInflater().inflate(R.layout.call_history_detail_head_item, null);
		headerIconView = (ImageView) headerView.findViewById(R.id.call_history_detail_head_item_icon_imageview);
		headerNameView = (TextView) headerView.findViewById(R.id.call_history_detail_head_item_name_textview);
		headerExplainView = (TextView) headerView.findViewById(R.id.call_history_detail_head_item_explain_textview);
		currentListView.addHeaderView(headerView);

		lockIcon = (ImageView) findViewById(R.id.contacts_lock_imageView);
		currentListView.setVisibility(View.VISIBLE);
		allListView.setVisibility(View.GONE);

		// Not cancelable, so it stays up until MSG_BIND_LIVE dismisses it.
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.setCancelable(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading runs on every resume, so the lists are rebuilt whenever the screen comes back.
		loadData();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void loadData() {
		friendManager = AppDataManager.getInstance(this);
		contactStore = friendManager.getFilteredGroups();

		Intent intent = getIntent();
		if (intent != null) {
			photoLoader = new AvatarLoader(this, R.drawable.friend);
			kexinId = intent.getLongExtra("kexinId", 0);
			if (kexinId == 0) {
				// The call record does not belong to Kexin user
				contactId = intent.getLongExtra("contactId", 0);
				contactName = intent.getStringExtra("contactName");
				headerNameView.setText(contactName);
				isHidden = intent.getBooleanExtra("isHidden", false);
				photoId = intent.getLongExtra("photoId", 0);
				if (isHidden) {
					// The call record comes from hidden contacts
					lockIcon.setVisibility(View.VISIBLE);
					hiddenPhotoLoader = new AvatarImageLoader(this, R.drawable.friend);
					hiddenPhotoLoader.loadAvatar(headerIconView, contactId);
					headerExplainView.setText(R.string.call_history_type_security);

					// For a hidden contact, the cached Contact has removeLocal called on it and is
					// dropped from the index when both its syncState and status are 0; RESULT_OK
					// is then returned to the caller.
					if (contactStore != null) {
						Contact contact = contactStore.getById(contactId);
						if (contact != null) {
							contact.removeLocal(this);
							if (contact.syncState == 0 && contact.status == 0) {
								contactStore.removeFromIndex(contactId);
							}
						}
					}
					setResult(RESULT_OK);
				} else {
					lockIcon.setVisibility(View.GONE);
					//set icon photo
					photoLoader.loadPhoto(headerIconView, photoId);
				}
			} else {
				// The call record comes from Kexin contact
				nickName = intent.getStringExtra("nickName");
				if (nickName != null && !nickName.equals("")) {
					headerNameView.setText(nickName);
					headerExplainView.setText(R.string.call_history_type_security);
				}
				// The friend is looked up in the cached friend list by the id from the intent.
				friend = friendManager.getFriends().getFriendById(Long.valueOf(kexinId));
				// Unchecked calls are marked read in the database, the in-memory counter is reset
				// to match, and RESULT_OK tells the caller.
				if (friend.unConCall > 0) { // Have unchecked call records
					CallLogDb.markMissedCallsReadByKId(this, friend.kID);
					friend.unConCall = 0;
					setResult(RESULT_OK);
				}

				loadFriendPhoto(friend);
			}
		}

		// Existing lists are cleared rather than replaced, so references already held by the
		// adapters stay valid.
		if (allRecords == null) {
			allRecords = new ArrayList<CallRecord>();
		} else {
			allRecords.clear();
		}
		
		if (currentRecords == null) {
			currentRecords = new ArrayList<CallRecord>();
		} else {
			currentRecords.clear();
		}

		loadingDialog.show();
		// Fresh reader objects are made for each load; the threads capture these instances.
		callRecordDao = new CallLogReader(this);
		startLoadLocalRecords();
		secureCallRecordDao = new CallRecordList();
		startLoadSecureRecords();
	}

	private void loadFriendPhoto(Friend friend) {
		// Decodes the stored photo bytes on the calling thread and posts the bitmap to the header
		// view; with no bytes the header keeps its current image.
		final byte[] rawPhoto = friend.getPhoto(this);
		if (rawPhoto != null) {
			final Bitmap mphoto = BitmapFactory.decodeByteArray(rawPhoto, 0, rawPhoto.length);
			headerIconView.post(new Runnable() {
				@Override
				public void run() {
					headerIconView.setImageBitmap(mphoto);
				}
			});
		}
	}

	private void startLoadLocalRecords() {
		// The round and the reader are copied into finals, so the thread reports the round it
		// started in even if a later load replaces the fields.
		final int round = loadRound;
		final CallLogReader dao = callRecordDao;
		new Thread(new Runnable() {
			@Override
			public void run() {
				dao.loadFromCallLog(CallLogActivity.this);
				handler.obtainMessage(MSG_LOCAL_OK, round, 0).sendToTarget();
			}
		}).start();
	}

	private void startLoadSecureRecords() {
		final int round = loadRound;
		final CallRecordList dao = secureCallRecordDao;
		new Thread(new Runnable() {
			@Override
			public void run() {
				dao.loadFiltered(CallLogActivity.this,true);
				handler.obtainMessage(MSG_SECURE_OK, round, 0).sendToTarget();
			}
		}).start();
	}
	
	/**
	 * Merges both sources into allRecords and sorts them by CallRecord's natural order. The raw
	 * words "Declined", "Unanswered" and "missed" in durationText are replaced with localized
	 * strings. This changes the shared record objects, so the same records in currentRecords show
	 * the localized text too. Any exception is logged, and the list keeps whatever was added
	 * before it.
	 */
	private void collectAllRecords() {
		try {
			allRecords.clear();
			for (CallRecord cr : callRecordDao) {
				if (cr.durationText.equals("Declined")) {
					cr.durationText = getString(R.string.declined);
				} else if (cr.durationText.equals("Unanswered")) {
					cr.durationText = getString(R.string.unanswer);
				} else if (cr.durationText.equals("missed")) {
					cr.durationText = getString(R.string.missed);
				}
				allRecords.add(cr);
			}
			
			for (CallRecord cr : secureCallRecordDao) {
				if (cr.durationText.equals("Declined")) {
					cr.durationText = getString(R.string.declined);
				} else if (cr.durationText.equals("Unanswered")) {
					cr.durationText = getString(R.string.unanswer);
				} else if (cr.durationText.equals("missed")) {
					cr.durationText = getString(R.string.missed);
				}
				allRecords.add(cr);
			}
			
			Collections.sort(allRecords);
		} catch (Exception e) {
			Logger.log("CallLogActivity", "getAll(all)-exception:" + e.toString());
		}
	}

	/**
	 * Runs on the main thread, from the handler or a dialog button. It filters first and merges
	 * second, then queues the adapter binding as a message.
	 */
	private void refreshList() {
		filterRecords();
		collectAllRecords();
		handler.sendEmptyMessage(MSG_BIND_LIVE);
	}

	/**
	 * Collects the call records that belong to the shown contact and sorts them.
	 */
	private void filterRecords() {
		CallRecord cr;
		currentRecords.clear();
		// The three branches match the three kinds of header that loadData sets up: friend, hidden
		// contact and system contact.
		if (kexinId > 0) {
			for (CallRecord aSecureCallRecordDao : secureCallRecordDao) {
				cr = aSecureCallRecordDao;
				// A friend's record must match the friend id, have status 1 and belong to the
				// signed-in user.
				if (cr.friendId == kexinId && cr.status == 1 && cr.userId == friendManager.getCurrentUserId()) {
					currentRecords.add(cr);
				}
			}
		} else if (isHidden) {
			for (CallRecord aSecureCallRecordDao : secureCallRecordDao) {
				cr = aSecureCallRecordDao;
				// A hidden contact's secure records match by session id or by exact contact name.
				if (cr.sessionId == contactId || contactName.equals(cr.contactName)) {
					currentRecords.add(cr);
				}
			}
		} else {
			// Both the contact's numbers and each record's number go through
			// PhoneNumbers.digitsOnly, so they are compared in the same form.
			ArrayList<String> numbers = SystemContactsAccess.getPhoneNumbersByContactId(this, contactId);

			// Stays null when the contact has no phone numbers; containsNumber then returns false,
			// so only the id and name matches remain.
			String[] allNumbers = null;
			if (numbers != null && !numbers.isEmpty()) {
				final int n = numbers.size();
				final String[] nn = new String[n];
				for (int i = 0; i < n; i++) {
					nn[i] = PhoneNumbers.digitsOnly(numbers.get(i));
				}
				allNumbers = nn;
			}

			for (CallRecord aCallRecordDao : callRecordDao) {
				cr = aCallRecordDao;
				// A device call-log record matches by session id, by exact name, or by any of the
				// contact's normalized numbers.
				if (cr.sessionId == contactId || contactName.equals(cr.contactName) || containsNumber(allNumbers, cr.number)) {
					currentRecords.add(cr);
				}
			}

		}

		Collections.sort(currentRecords);
	}

	/**
	 * Normalizes the record's number with digitsOnly and looks for an exact string match in the
	 * prepared array; a null array or a null number gives false.
	 */
	private boolean containsNumber(String[] allNumbers, String nUmber) {
		if (allNumbers != null && nUmber != null) {
			String myNumber = PhoneNumbers.digitsOnly(nUmber);
			for (int i = 0; i < allNumbers.length; i++) {
				if (myNumber.equals(allNumbers[i])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Restyles both tab buttons so the selected one uses the "_on" background and blue text, and
	 * the other uses white text.
	 */
	private void setTabSelected(boolean all) {
		int blueColor = getResources().getColor(R.color.title_blue);
		int whiteColor = getResources().getColor(R.color.text_white);
		if (all) {
			cocoTabButton.setBackgroundResource(R.drawable.friend_top_tab1);
			cocoTabButton.setTextColor(whiteColor);
			allTabButton.setBackgroundResource(R.drawable.friend_top_tab2_on);
			allTabButton.setTextColor(blueColor);
		} else {
			cocoTabButton.setBackgroundResource(R.drawable.friend_top_tab1_on);
			cocoTabButton.setTextColor(blueColor);
			allTabButton.setBackgroundResource(R.drawable.friend_top_tab2);
			allTabButton.setTextColor(whiteColor);
		}
	}

	@Override
	public void onClick(View v) {

		// A second tap that DoubleClickGuard reports as too fast is ignored.
		if (DoubleClickGuard.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
			case R.id.call_history_back_btn:
				finish();
				break;
			case R.id.call_history_clear_btn:
				// On the contact tab the clear button clears this contact's history; on the all
				// tab it clears every record from both stores.
				if (showingAll == false) // coco
				{
					showClearDialog(MSG_BIND_LIVE);
				} else {
					showClearDialog(MSG_LOCAL_OK);
				}
				break;
			case R.id.call_history_title_coco_btn:
				setTabSelected(false);
				currentListView.setVisibility(View.VISIBLE);
				allListView.setVisibility(View.GONE);
				showingAll = false;
				if (currentRecords.isEmpty()) {
					clearButton.setVisibility(View.INVISIBLE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.call_history_title_all_btn:
				setTabSelected(true);
				currentListView.setVisibility(View.GONE);
				allListView.setVisibility(View.VISIBLE);
				showingAll = true;
				if (allRecords.isEmpty()) {
					clearButton.setVisibility(View.INVISIBLE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}
				break;
		}
	}

	/**
	 * A long press on either list remembers the position and opens the single-record delete
	 * dialog.
	 */
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			selectedPosition = position;
			showClearDialog(MSG_BIND_LIVE + 1);
			return true;
		}
	};

	/**
	 * Builds one of three confirmation dialogs, chosen by the reused message codes; each confirm
	 * button deletes through the reader objects of the latest load and then calls refreshList.
	 */
	private void showClearDialog(final int option) {
		switch (option) {
			case MSG_LOCAL_OK: {
				MessageDialog messageDialog = new MessageDialog(this);
				messageDialog.setTitle(R.string.clear_call_history_title);
				messageDialog.setMessage(R.string.clear_call_history_message);
				messageDialog.setPositiveButton(R.string.loginfailedlist_activity_dialog_clean_ok, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both stores are cleared before the lists are rebuilt from the same
						// reader objects.
						secureCallRecordDao.deleteAllCalls(CallLogActivity.this);
						callRecordDao.deleteAll(CallLogActivity.this);
						refreshList();
					}
				});
				messageDialog.setNegativeButton(R.string.loginfailedlist_activity_dialog_clean_cancel, null);
				messageDialog.show();
				break;
			}
			case MSG_BIND_LIVE: {
				MessageDialog messageDialog = new MessageDialog(this);
				messageDialog.setTitle(R.string.clear_call_history_title);
				messageDialog.setMessage(R.string.are_you_sure_you_want_to_clear_call_history_with_this_person);
				messageDialog.setPositiveButton(R.string.loginfailedlist_activity_dialog_clean_ok, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The deletion follows the same branch order as filterRecords, so it
						// targets the records this screen shows.
						if (kexinId > 0) {
							secureCallRecordDao.removeByFriendId(kexinId, CallLogActivity.this);
						} else if (isHidden) {
							secureCallRecordDao.removeBySessionId(contactId, CallLogActivity.this);
						} else {
							callRecordDao.deleteByName(contactName, CallLogActivity.this);
						}
						refreshList();
					}
				});
				messageDialog.setNegativeButton(R.string.loginfailedlist_activity_dialog_clean_cancel, null);
				messageDialog.show();
				break;
			}
			case MSG_BIND_LIVE + 1: {
				MessageDialog messageDialog = new MessageDialog(this);
				messageDialog.setTitle(R.string.clear_call_history_title);
				messageDialog.setMessage(R.string.loginfailedlist_activity_dialog_clean_one);
				messageDialog.setPositiveButton(R.string.loginfailedlist_activity_dialog_clean_ok, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CallRecord call = null;
						if (showingAll) {
							// The all list has no header, so the position indexes allRecords
							// directly.
							if (selectedPosition < 0 || selectedPosition >= allRecords.size()) {
								return;
							} else {
								call = allRecords.get(selectedPosition);
							}
						} else {
							// The current list has a header view at position 0
							if (selectedPosition - 1 < 0 || selectedPosition - 1 >= allRecords.size()) {
								return;
							} else {
								// Example: a long press on the first record row reports position
								// 1, which maps to index 0.
								call = currentRecords.get(selectedPosition - 1);
							}
						}

						// Records with status 1 or a nonzero syncState are deleted from the secure
						// store, and all others from the device call log, in both cases by callId.
						if (call.status == 1 || call.syncState != 0) {
							secureCallRecordDao.removeByCallId(call.callId, CallLogActivity.this);
						} else {
							callRecordDao.deleteById(call.callId, CallLogActivity.this);
						}
						refreshList();
					}
				});
				messageDialog.setNegativeButton(R.string.loginfailedlist_activity_dialog_clean_cancel, null);
				messageDialog.show();
				break;
			}

			default:
				break;
		}
	}
}
