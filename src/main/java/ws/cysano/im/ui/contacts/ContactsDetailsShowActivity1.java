/*
 * Shows one contact's details and lets the user call, message, invite, edit, delete, or move the
 * contact between the store used when isHidden is true and the system contacts. onCreate runs
 * bindViews, then initData (which calls loadContact), then setupFields, and then searchUsers,
 * which sends hashed numbers to the client instance. Saving and deleting run on SaveContactThread
 * and DeleteContactThread. Those threads post to uiHandler, which dismisses the loading dialog and
 * then finishes the screen or opens the editor. Most methods share contactDetails, isHidden, the
 * per-group item lists, loadingDialog, keepPhoneContact and pendingNumber.
 */
package ws.cysano.im.ui.contacts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.MatchedFriendDao;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.calllog.CallRecord;
import ws.cysano.im.model.calllog.CallRecordList;
import ws.cysano.im.model.chat.BidirectionalMap;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactDetails;
import ws.cysano.im.model.contact.ContactField;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.contact.SystemContactsAccess;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendInviteSender;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.call.CallLogActivity;
import ws.cysano.im.ui.call.CallLogUtil;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.chat.sms.SmsUtil;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.privatenumber.PrivateCallActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.ContactLabelMaps;
import ws.cysano.im.util.ContactSaver;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneNumbers;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * One onClick dispatches by view id for every top-level button and layout bound in bindViews; item
 * rows and dialogs use their own listeners.
 */
public class ContactsDetailsShowActivity1 extends BaseActivity implements OnClickListener {
	/**
	 * Also passed as the tag argument to PrivateNumberUtils.selectPhoneForQuery from the phone-row
	 * listener.
	 */
	public static String TAG = "ContactsDetailsShowActivity";

	/**
	 * jucore, clientInstance and instCallback are set in initData; instCallback is registered in
	 * initData and again in every onResume, and unregistered in onPause.
	 */
	private Jucore jucore = null;
	private IClientInstanceBase clientInstance = null;
	private MyClientInstCallback instCallback = null;
	private AppDataManager appData = null;
	private int myUserId;
	/**
	 * Read from the "group_id" extra (default 0) and only echoed back in the result intents built
	 * when the screen closes.
	 */
	private int groupId;

	private ContactList contactList = null;
	private FriendList friendList = null;

	/**
	 * Filled only from a message 6 bundle, and only while still null, so the first reported friend
	 * wins; cleared before searchUsers runs again after an edit.
	 */
	private Friend friend = null;
	/**
	 * Friend whose id equals contactDetails.createdTime; when non-null it enables the voip and
	 * messaging actions and the lock icon on a matching phone row.
	 */
	private Friend contactFriend = null;
	private Button inviteButton;
	private RelativeLayout voipLayout;
	private RelativeLayout kexinSmsLayout;
	private LinearLayout middleFmLayout;
	private List<ContactField> contactFields;

	private LinearLayout phoneContainer;
	private LinearLayout emailContainer;
	private LinearLayout addressContainer;
	private LinearLayout imContainer;
	private LinearLayout dayContainer;
	private LinearLayout otherContainer;

	private ContactDetails contactDetails;
	private RelativeLayout nicknameLayout;
	private TextView nicknameValue;
	private RelativeLayout recentCallsLayout;
	private TextView nicknameView;
	private ImageView headImage;
	private ImageView lockImage;
	private TextView recentPhoneView;
	private TextView recentTimeView;
	private TextView recentDurationView;
	private TextView callSmsTip;
	private TextView callSmsTip1;

	/**
	 * fromTypeBack and fromTypeEdit are both case labels in the -2 handler, so they must stay
	 * distinct; SaveContactThread carries the chosen one back in its result bundle.
	 */
	private final int fromTypeBack = 2;
	private final int typeFour = 3;
	private final int fromTypeEdit = 3;
	private CMCheckBox encryptedCheckBox;
	/**
	 * Each list mirrors one container below and holds its rows in display order, so
	 * updateTabBackgrounds can restyle the last row of each group.
	 */
	private List<ContactItem> phoneItems = null;
	private List<ContactItem> emailItems = null;
	private List<ContactItem> addressItems = null;
	private List<ContactItem> imItems = null;
	private List<ContactItem> dayItems = null;
	private List<ContactItem> otherItems = null;
	/**
	 * Keyed by item type; each map turns a label index into a display name for bindItem (type 4
	 * never looks here).
	 */
	private Map<Integer, BidirectionalMap> labelMaps = null;
	private CallRecord callRecord;
	final int defaultFromType = 5;
	/**
	 * -1 when the "contacts_id" extra is missing; replaced by the id returned from the editor in
	 * onActivityResult.
	 */
	private long contactId = 0;
	private LoadingDialog loadingDialog;
	/**
	 * Defaults to true when the "contacts_from" extra is absent; it chooses the loader, the
	 * initial checkbox state, and whether the call-log receiver is registered.
	 */
	private boolean isHidden = false;

	/**
	 * Only set from the editor's "contacts_update" result, then passed back to the caller in each
	 * result intent.
	 */
	private boolean contactsUpdated = false;
	private Button moveButton;
	private Button deleteButton;
	/**
	 * Number of the last tapped phone row; onActivityResult cases 10 and 11 read it later, so it
	 * must be set before those results arrive.
	 */
	private String pendingNumber;
	private TextView editButton = null;
	private RelativeLayout encryptedLayout = null;
	/**
	 * What DeleteContactThread posts when it finishes; the handler then returns RESULT_OK and
	 * closes the screen.
	 */
	private final int msgRefreshAll = 1365;

	/**
	 * The dialog is dismissed first so no dialog window outlives the activity. The receiver is
	 * unregistered only for isHidden contacts, matching onCreate, and unregisterCallLogReceiver
	 * also tolerates a receiver that was never created.
	 */
	@Override
	protected void onDestroy() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}

		super.onDestroy();

		if (isHidden) {
			unregisterCallLogReceiver();
		}
	}

	/**
	 * Null until registerCallLogReceiver runs.
	 */
	private BroadcastReceiver callLogReceiver = null;

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there; the
	 * background threads post their results here instead of touching views themselves.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = null;
			switch (msg.what) {
			// Dismisses the loading dialog and opens the editor for the current contact with
			// request code 1, like the edit button does.
			case -1: {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				Intent intent = new Intent(ContactsDetailsShowActivity1.this, ContactsDetailsEditActivity1.class);
				intent.putExtra("contacts_id", contactDetails.contactId);
				intent.putExtra("contacts_from", contactDetails.isLocal);
				startActivityForResult(intent, 1);
				break;
			}
			// Result of SaveContactThread. hasMove is true when the saver returned an id above 0.
			// With fromTypeBack the screen always finishes, but a RESULT_OK intent is set only
			// after a successful move. With fromTypeEdit the editor is opened instead.
			case -2: {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				bundle = msg.getData();
				if (bundle != null) {
					int fromType = bundle.getInt("fromType", 0);
					boolean hasMove = bundle.getBoolean("hasMove", false);
					switch (fromType) {
					case fromTypeBack:
						if (hasMove) {
							contactId = contactDetails.contactId;
							Intent intent = new Intent(ContactsDetailsShowActivity1.this, FriendActivity.class);
							intent.putExtra("group_id", groupId);
							intent.putExtra("contacts_update", contactsUpdated);
							setResult(RESULT_OK, intent);
						}
						finish();
						break;
					case fromTypeEdit: {
						Intent intent = new Intent(ContactsDetailsShowActivity1.this, ContactsDetailsEditActivity1.class);
						intent.putExtra("contacts_id", contactDetails.contactId);
						intent.putExtra("contacts_from", contactDetails.isLocal);
						startActivityForResult(intent, 1);
					}
					break;

					default:
						break;
					}
				}
				break;
			}
			// Posted by both worker threads whenever a matched-friend record was updated or
			// deleted.
			case 819: // broadcast that matched friend data changed
				BroadcastActions.send(BroadcastActions.actionUpdateMatchfriendData, ContactsDetailsShowActivity1.this);
				break;
			case 6:
				bundle = msg.getData();
				// The bundle is read without a null check, so senders of message 6 must attach
				// data.
				if (bundle.getSerializable("friend") != null && friend == null) {
					friend = (Friend) bundle.getSerializable("friend");
				}
				break;
			// Posted after deletion; the result carries isFromHidden, group_id and contacts_update
			// so the caller can refresh the right list.
			case msgRefreshAll:
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				Intent intent = new Intent(ContactsDetailsShowActivity1.this, FriendActivity.class);
				intent.putExtra("isFromHidden", isHidden);
				intent.putExtra("group_id", groupId);
				intent.putExtra("contacts_update", contactsUpdated);
				setResult(RESULT_OK, intent);
				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * If app startup has not completed, the screen finishes before any view is inflated; finishing
	 * inside onCreate sends the framework straight to onDestroy, so onResume never touches the
	 * unbound views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final KexinApp app = (KexinApp) this.getApplication();
		boolean init = KexinApp.isStartupDone;
		if (!init) {
			Logger.info("MainActivity", "app not initialized, skip");
			finish();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.contacts_detail_show);

			// Order matters: loadContact (inside initData) and the visibility changes in initData
			// need the views from bindViews, and setupFields needs labelMaps, the item lists and
			// contactDetails from initData.
			bindViews();
			initData();
			setupFields();

			searchUsers();

			// Only isHidden contacts get live call-log updates through the broadcast; otherwise
			// the row is refreshed on each onResume.
			if (isHidden) {
				registerCallLogReceiver();
			}
		}
	}

	/**
	 * Runs only when the contact has numbers and the user's own profile has a mobile. Each
	 * non-null number is expanded to a full number by PhoneNumbers.buildWholeNumber, and numbers
	 * that expand to an empty string are skipped. The rest are hashed with MD5 and sent through
	 * clientInstance.SearchUser. Results arrive asynchronously and nothing here waits for them.
	 */
	private void searchUsers() {
		if (contactDetails.numbers != null && contactDetails.numbers.size() > 0 && appData.getMyProfile().mobile != null) {
			for (ContactField cf : contactDetails.numbers) {
				if (cf != null) {
					String fullPhoneNumber = PhoneNumbers.buildWholeNumber(cf.value, jucore, this);
					if (!StringUtil.isEmpty(fullPhoneNumber)) {
						String hashValue = jucore.getCrypto().MD5String(fullPhoneNumber);
						clientInstance.SearchUser(114L, 0, 2, hashValue);
					}
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// The recent-calls row is disabled when tapped and re-enabled here on return.
		super.onResume();
		recentCallsLayout.setClickable(true);
		// Closes the screen when the contact no longer exists in the store it came from, for
		// example after deletion elsewhere; finish() does not end this method, so the refresh and
		// registration below still run.
		if (isHidden) {
			if (contactList.getById(contactDetails.contactId) == null) {
				finish();
			}
		} else {
			if (!SystemContactsAccess.contactExist(this, contactDetails.contactId)) {
				finish();
			}
		}
		refreshCallInfo();
		// Re-registers because onPause unregisters; this must pair with that call or callbacks
		// would keep arriving while paused.
		jucore.registInstCallback(instCallback);
	}

	@Override
	protected void onPause() {
		super.onPause();

		jucore.unRegistInstCallback();
	}

	/**
	 * Load head image.
	 */
	private void loadHeadImage() {
		// Decodes on the calling thread, then posts the corner rounding (radius 20) to headImage's
		// queue. If decoding returns null or rounding throws, which is logged as an out-of-memory
		// case, the image stays as it was. An empty or missing photo shows the default drawable.
		byte[] data = contactDetails.loadPhoto(this);
		if (data != null && data.length > 0) {
			try {
				final Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, null);
				headImage.post(new Runnable() {
					@Override
					public void run() {
						Bitmap rounded = null;
						try {
							if (decoded != null) {
								rounded = BitmapUtil.toRoundedBitmap(decoded, 20);
							}
						} catch (Throwable e) {
							Logger.warn(ContactsDetailsShowActivity1.class.getSimpleName(), "BitmapUtil.toRoundCorner OOM");
						}
						if (rounded != null) {
							headImage.setImageBitmap(rounded);
						}
					}
				});
			} catch (Throwable e) {
				Logger.error(e);
			}
		} else {
			headImage.setImageResource(R.drawable.new_head_bg);
		}
	}

	/**
	 * Bind views.
	 */
	private void bindViews() {
		// Every listener set here is this activity's onClick, except the encrypted checkbox, which
		// uses checkedListener and only toggles the lock icon.
		moveButton = (Button) findViewById(R.id.move_button);
		moveButton.setOnClickListener(this);

		deleteButton = (Button) findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(this);

		Button backButton = (Button) findViewById(R.id.contacts_details_show_top_back_button);
		backButton.setOnClickListener(this);
		editButton = (TextView) findViewById(R.id.contacts_details_show_top_edit_button);
		editButton.setOnClickListener(this);
		inviteButton = (Button) findViewById(R.id.contacts_details_show_middle_invite_button);
		inviteButton.setOnClickListener(this);
		voipLayout = (RelativeLayout) findViewById(R.id.contacts_details_show_voip_imageview);
		voipLayout.setOnClickListener(this);
		kexinSmsLayout = (RelativeLayout) findViewById(R.id.contacts_details_show_kexin_sms_imageview);
		kexinSmsLayout.setOnClickListener(this);
		middleFmLayout = (LinearLayout) findViewById(R.id.contacts_details_show_middle_fm_linearlayout);

		nicknameView = (TextView) findViewById(R.id.contacts_details_show_nickname_textview);
		encryptedCheckBox = (CMCheckBox) findViewById(R.id.contacts_details_show_moveto_encrypted_checkbox);
		encryptedCheckBox.setOnCheckedChangeListener(checkedListener);
		nicknameLayout = (RelativeLayout) findViewById(R.id.contacts_details_show_nickname_linearlayout);
		nicknameValue = (TextView) findViewById(R.id.contacts_details_show_nickname_textvalue);

		phoneContainer = (LinearLayout) findViewById(R.id.contacts_details_show_phone_linearlayout);
		emailContainer = (LinearLayout) findViewById(R.id.contacts_details_show_email_linearlayout);
		addressContainer = (LinearLayout) findViewById(R.id.contacts_details_show_address_linearlayout);
		imContainer = (LinearLayout) findViewById(R.id.contacts_details_show_im_linearlayout);
		dayContainer = (LinearLayout) findViewById(R.id.contacts_details_show_day_linearlayout);
		otherContainer = (LinearLayout) findViewById(R.id.contacts_details_show_other_linearlayout);

		recentCallsLayout = (RelativeLayout) findViewById(R.id.contacts_details_show_recent_calls_relativelayout);
		recentCallsLayout.setOnClickListener(this);

		headImage = (ImageView) findViewById(R.id.friend_info_add_photo_img);
		lockImage = (ImageView) findViewById(R.id.contacts_lock_imageView);
		recentPhoneView = (TextView) findViewById(R.id.contacts_details_show_recent_calls_phone_textview);
		recentTimeView = (TextView) findViewById(R.id.contacts_details_show_recent_calls_time_textview);
		recentDurationView = (TextView) findViewById(R.id.contacts_details_show_recent_calls_time_length_textview);
		encryptedLayout = (RelativeLayout) findViewById(R.id.contacts_details_show_moveto_encrypted_relativelayout);
		callSmsTip = (TextView) findViewById(R.id.contacts_details_show_call_sms_tip);
		callSmsTip1 = (TextView) findViewById(R.id.contacts_details_show_call_sms_tip1);

		// Created once here; since the handler sets loadingDialog to null after dismissing it,
		// later paths check for null and build a fresh non-cancelable one.
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setCancelable(false);
	}

	/**
	 * init data.
	 */
	private void initData() {
		jucore = Jucore.getInstance();
		clientInstance = this.jucore.getClientInstance();
		// The callback is handed uiHandler through registHandler so it can post to this screen's
		// handler.
		instCallback = new MyClientInstCallback(this);
		instCallback.registHandler(uiHandler);
		jucore.registInstCallback(instCallback);

		appData = AppDataManager.getInstance(this);
		myUserId = appData.getCurrentUserId();

		contactList = appData.getGroups();
		friendList = appData.getFriends();

		// Defaults are contactId -1, isHidden true and groupId 0 when extras are missing.
		contactId = getIntent().getLongExtra("contacts_id", -1);
		isHidden = getIntent().getBooleanExtra("contacts_from", true);
		groupId = getIntent().getIntExtra("group_id", 0);

		// Must come after friendList is set, because loadContact looks up contactFriend in it.
		loadContact();

		this.phoneItems = new ArrayList<ContactItem>();
		this.emailItems = new ArrayList<ContactItem>();
		this.addressItems = new ArrayList<ContactItem>();
		this.imItems = new ArrayList<ContactItem>();
		this.dayItems = new ArrayList<ContactItem>();
		this.otherItems = new ArrayList<ContactItem>();

		this.labelMaps = ContactLabelMaps.getContactTypeLabels(this);

		// When opened from the friend screen, all editing, inviting, moving and deleting controls
		// are hidden, leaving a read-only view.
		if (this.getIntent().getBooleanExtra("from_friend_activity", false)) {
			this.editButton.setVisibility(View.GONE);
			this.inviteButton.setVisibility(View.GONE);
			this.encryptedLayout.setVisibility(View.GONE);
			this.moveButton.setVisibility(View.GONE);
			this.deleteButton.setVisibility(View.GONE);
		}
		// The nickname row appears only for a non-empty customName; setupFields sets it again for
		// isHidden contacts using the trimmed value.
		if (StringUtil.isEmpty(contactDetails.customName)) {
			nicknameLayout.setVisibility(View.GONE);
			nicknameValue.setText("");
		} else {
			nicknameLayout.setVisibility(View.VISIBLE);
			nicknameValue.setText(contactDetails.customName);
		}
	}

	/**
	 * load contact.
	 */
	private void loadContact() {
		// isHidden contacts are built by ContactDetails itself; others are read from system
		// contacts by id.
		if (isHidden) {
			contactDetails = new ContactDetails(contactId, isHidden, this);
		} else {
			contactDetails = SystemContactsAccess.getContactDataByContactId(this, contactId);
		}

		// createdTime is used as the friend id. A value of 0 means there is no matched friend, so
		// the invite button replaces the friend actions. Its text is built from the display name,
		// cut to 7 characters plus "...", so "abcdefghij" becomes "abcdefg...". A null name
		// becomes empty.
		contactFriend = friendList.getFriendById(contactDetails.createdTime);
		this.contactFields = contactDetails.allItems;
		if (contactDetails.createdTime == 0) {
			middleFmLayout.setVisibility(View.GONE);
			inviteButton.setVisibility(View.VISIBLE);

			String nickName = contactDetails.displayName;
			if (nickName == null) {
				nickName = "";
			} else {
				if (nickName.length() > 7) {
					nickName = nickName.substring(0, 7) + "...";
				}
			}

			String curString = String.format(getResources().getString(R.string.contacts_details_invite), nickName);

			inviteButton.setText(curString);
		} else {
			middleFmLayout.setVisibility(View.VISIBLE);
			inviteButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Refresh call information.
	 */
	private void refreshCallInfo() {
		// Only contacts whose isLocal flag is set get a call record; for any other contact, or
		// when no record exists, the recent-calls row is hidden.
		if (contactDetails.isLocal) {
			callRecord = new CallRecordList().getCall(contactDetails.contactId, this);
		} else {
			callRecord = null;
		}

		if (callRecord != null) {
			String incoming = getResources().getString(R.string.from);
			String outcomging = getResources().getString(R.string.to);

			this.recentCallsLayout.setVisibility(View.VISIBLE);

			// call types: 1 incoming, 2 outgoing, 4 declined
			if (callRecord.type == 1) {
				this.recentPhoneView.setText(incoming + callRecord.number);
				// An incoming call with missedFlag 1 shows the missed text instead of a duration.
				if (callRecord.missedFlag == 1) {
					this.recentDurationView.setText(R.string.missed);
				} else {
					this.recentDurationView.setText(callRecord.durationText);
				}
			} else if (callRecord.type == 2) {
				this.recentPhoneView.setText(outcomging + callRecord.number);
				this.recentDurationView.setText(callRecord.durationText);
			} else if (callRecord.type == 4) {
				this.recentPhoneView.setText(incoming + callRecord.number);
				// The decline label comes from the Google Play services resources rather than this
				// app's own strings.
				this.recentDurationView.setText(com.google.android.gms.R.string.decline);
			} else {
				this.recentPhoneView.setText(" " + callRecord.number);
				this.recentDurationView.setText(callRecord.durationText);
			}
			this.recentTimeView.setText(StringUtil.formatMessageTime(callRecord.dateText, this, true));

			// Missed and declined calls are coloured red in all three fields, and every other call
			// in the normal black.
			if (callRecord.missedFlag == 1 || callRecord.type == 4) {
				this.recentPhoneView.setTextColor(getResources().getColor(R.color.red));
				this.recentTimeView.setTextColor(getResources().getColor(R.color.red));
				this.recentDurationView.setTextColor(getResources().getColor(R.color.red));
			} else {
				this.recentPhoneView.setTextColor(getResources().getColor(R.color.friends_black));
				this.recentTimeView.setTextColor(getResources().getColor(R.color.friends_black));
				this.recentDurationView.setTextColor(getResources().getColor(R.color.friends_black));
			}
		} else {
			this.recentCallsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Setup fields.
	 */
	private void setupFields() {
		// The checkbox is set to match isHidden so onBackPressed can later detect a user toggle by
		// comparing the two.
		loadHeadImage();
		this.nicknameView.setText(this.contactDetails.displayName);
		if (this.isHidden) {
			this.encryptedCheckBox.setChecked(true);
			lockImage.setVisibility(View.VISIBLE);
			nicknameValue.setText(contactDetails.customName.trim());
			if (StringUtil.isEmpty(contactDetails.customName.trim())) {
				nicknameLayout.setVisibility(View.GONE);
			} else {
				nicknameLayout.setVisibility(View.VISIBLE);
			}
		} else {
			this.encryptedCheckBox.setChecked(false);
			lockImage.setVisibility(View.GONE);
		}

		if (contactFields == null || contactFields.size() == 0) {
		} else {
			// Fields with null or blank values are skipped. Each remaining field becomes one
			// ContactItem whose label is passed as the label index, and addItemView routes it to
			// its group. updateTabBackgrounds then restyles the last row of each group.
			for (ContactField cf : this.contactFields) {
				if (cf.value == null || StringUtil.isEmpty(cf.value.trim())) {
				} else {
					addItemView(new ContactItem(cf.type, cf.label, cf.value));
				}
			}
			updateTabBackgrounds();
		}
		// The call/SMS tip appears only when at least one phone row was added.
		if (this.phoneItems == null || this.phoneItems.isEmpty()) {
			this.callSmsTip.setVisibility(View.GONE);
		} else {
			this.callSmsTip.setVisibility(View.VISIBLE);
		}
		updateSmsTip();
	}

	/**
	 * The tip starts hidden and returns hidden when no country code is stored. It is shown only
	 * when the code is not "1" and the current user has no active number. For example, code "86"
	 * with no active number shows it, while code "1" keeps it hidden. For unmatched contacts
	 * (createdTime 0) it becomes clickable and is routed to the invite branch of onClick.
	 */
	private void updateSmsTip() {
		callSmsTip1.setVisibility(View.GONE);
		String countryCode = PreferenceKeys.getString2("phoneCode", this);
		if (StringUtil.isEmpty(countryCode)) {
			return;
		}
		boolean hasActive = PrivateNumberTableOperation.hasActivePhoneNumber("" + appData.getCurrentUserId());
		if (!("1").equals(countryCode) && !hasActive) {
			callSmsTip1.setVisibility(View.VISIBLE);
			if (contactDetails.createdTime == 0) {
				callSmsTip1.setTextColor(getResources().getColor(R.color.message_pop_lock_titlecolor));
				callSmsTip1.setOnClickListener(this);
				callSmsTip1.setText(R.string.contactsdetailshow_sms_call_tip2);
			} else {
				callSmsTip1.setText(R.string.contactsdetailshow_sms_call_tip1);
			}
		}
	}

	/**
	 * Finishes the styling begun in addItemView, which gives the first row tab03 and later rows
	 * tab02. Here a lone row becomes tab01, and when there are several the last becomes tab04.
	 * Three phone rows therefore end as tab03, tab02, tab04.
	 */
	private void updateTabBackgrounds() {
		if (this.phoneItems.size() == 1) {
			this.phoneItems.get(0).itemLayout.setBackgroundResource(R.drawable.tab01);
		} else if (this.phoneItems.size() > 1) {
			this.phoneItems.get(this.phoneItems.size() - 1).itemLayout.setBackgroundResource(R.drawable.tab04);
		}

		if (this.emailItems.size() == 1) {
			emailItems.get(0).itemLayout.setBackgroundResource(R.drawable.tab01);
		} else if (this.emailItems.size() > 1) {
			emailItems.get(this.emailItems.size() - 1).itemLayout.setBackgroundResource(R.drawable.tab04);
		}

		if (this.imItems.size() == 1) {
			imItems.get(0).itemLayout.setBackgroundResource(R.drawable.tab01);
		} else if (this.imItems.size() > 1) {
			this.imItems.get(this.imItems.size() - 1).itemLayout.setBackgroundResource(R.drawable.tab04);
		}

		if (this.addressItems.size() == 1) {
			this.addressItems.get(0).itemLayout.setBackgroundResource(R.drawable.tab01);
		} else if (this.addressItems.size() > 1) {
			this.addressItems.get(this.addressItems.size() - 1).itemLayout.setBackgroundResource(R.drawable.tab04);
		}
		if (this.dayItems.size() == 1) {
			this.dayItems.get(0).itemLayout.setBackgroundResource(R.drawable.tab01);
		} else if (this.dayItems.size() > 1) {
			this.dayItems.get(this.dayItems.size() - 1).itemLayout.setBackgroundResource(R.drawable.tab04);
		}

		if (this.otherItems.size() == 1) {
			this.otherItems.get(0).itemLayout.setBackgroundResource(R.drawable.tab01);
		} else if (this.otherItems.size() > 1) {
			this.otherItems.get(this.otherItems.size() - 1).itemLayout.setBackgroundResource(R.drawable.tab04);
		}
	}

	/**
	 * Runs off the UI thread and moves contactDetails to the store chosen by moveToEncrypted.
	 * fromType and fromBackPressed ride back to the handler in the -2 message.
	 */
	class SaveContactThread extends Thread {
		boolean moveToEncrypted;
		int fromType;
		boolean fromBackPressed = false;

		SaveContactThread(boolean moveToEncrypted, int fromType, boolean fromBackPressed) {
			this.moveToEncrypted = moveToEncrypted;
			this.fromType = fromType;
			this.fromBackPressed = fromBackPressed;
		}

		@Override
		public void run() {
			// The matched friend is looked up before saving because the lookup uses the contact id
			// the contact had before the move.
			ArrayList<Friend> localFriends = MatchedFriendDao.getByAuthorityId(AppDataManager.peekInstance().getCurrentUserId(),
					ContactsDetailsShowActivity1.this);
			SmsUtil smsUtil = new SmsUtil();
			Friend localFriend = findFriend(localFriends, contactDetails.contactId);

			// Kept so the filtered index, SMS and call-log steps can address records under the id
			// from before the save.
			long oldId = contactDetails.contactId;

			// A returned id above 0 means the save succeeded; every follow-up step below is
			// skipped otherwise.
			long contactId = ContactSaver.saveContact(contactDetails, moveToEncrypted,
					ContactsDetailsShowActivity1.this);

			// When moving to system contacts, the old id is dropped from the filtered groups
			// index, if one exists.
			if (!moveToEncrypted && contactId > 0 && AppDataManager.peekInstance().getFilteredGroups() != null) {
				AppDataManager.peekInstance().getFilteredGroups().removeFromIndex(oldId);
			}

			// Repoints the matched-friend record at the new id with the new location flag, then
			// asks the UI thread to broadcast the change through message 819.
			if (localFriend != null && contactId > 0) {
				MatchedFriendDao.updateFriend(localFriend.id, contactId, moveToEncrypted,
						ContactsDetailsShowActivity1.this);

				final android.os.Message msg = uiHandler.obtainMessage();
				msg.what = 819;
				uiHandler.sendMessage(msg);
			}

			if (contactId > 0) {
				if (moveToEncrypted) {
					smsUtil.migrateContact(ContactsDetailsShowActivity1.this, contactDetails,
							appData.getCurrentUserId(), contactId);
				} else if (contactDetails.numbers != null) {
					for (int i = 0; i < contactDetails.numbers.size(); i++) {
						String number = contactDetails.numbers.get(i).value;
						if (!StringUtil.isEmpty(number)) {
							// keepPhoneContact is true unless the user picked delete in the second
							// convert dialog; it decides whether each number's messages are
							// restored or deleted.
							if (keepPhoneContact) {
								smsUtil.restoreSmsForNumber(ContactsDetailsShowActivity1.this, number, appData.getCurrentUserId(), oldId);
							} else {
								smsUtil.deleteSmsForNumber(ContactsDetailsShowActivity1.this, number, appData.getCurrentUserId(), oldId);
							}
						}
					}
				}
				// Call logs follow the contact: imported when moving in, exported under the old id
				// when moving out, with keepPhoneContact passed on.
				if (moveToEncrypted) {
					new CallLogUtil().importCallLogs(ContactsDetailsShowActivity1.this, contactDetails);
				} else {
					new CallLogUtil().exportCallLogs(ContactsDetailsShowActivity1.this, contactDetails, oldId, keepPhoneContact);
				}
			}

			// Always posted, even when saving failed, so the loading dialog is dismissed. hasMove
			// reports success, and arg1 carries fromBackPressed as 1 or 0.
			android.os.Message msg = uiHandler.obtainMessage();
			msg.what = -2;
			msg.arg1 = fromBackPressed ? 1 : 0;
			Bundle bundle = new Bundle();
			bundle.putInt("fromType", fromType);
			bundle.putBoolean("hasMove", contactId > 0 ? true : false);
			msg.setData(bundle);
			uiHandler.sendMessage(msg);
		}
	}

	@Override
	public void onBackPressed() {
		// A checkbox state differing from isHidden means the user toggled it, and the move happens
		// on leaving. An isHidden contact goes through the convert dialogs. A system contact is
		// saved directly, unless the contact list is empty, in which case a first-time warning
		// appears whose OK button starts the save. For example, isHidden false with the box
		// checked starts SaveContactThread(true, fromTypeBack, true), and the -2 handler then
		// finishes the screen.
		if (this.encryptedCheckBox.isChecked() != isHidden) {

			boolean moveToEncryped = this.encryptedCheckBox.isChecked();
			if (this.isHidden) {
				showConvertDialog(CONVERT_DLG_TIP_ONE, moveToEncryped, fromTypeBack);
			} else {
				if (contactList.isEmpty()) {
					MessageDialog dialog = new MessageDialog(this);
					dialog.setTitle(R.string.warning);
					dialog.setMessage(R.string.pull_in_add_contact_firsttime);
					dialog.setSingleButtonMode();

					dialog.setSinglePositiveButton(R.string.ok, new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!DoubleClickGuard.isFastDoubleClick()) {
								if (loadingDialog == null) {
									loadingDialog = new LoadingDialog(ContactsDetailsShowActivity1.this);
									loadingDialog.setCancelable(false);
								}
								loadingDialog.show();
								new SaveContactThread(true, fromTypeBack, true).start();
							}
						}
					});
					dialog.show();
				} else {
					if (loadingDialog == null) {
						loadingDialog = new LoadingDialog(this);
						loadingDialog.setCancelable(false);
					}
					loadingDialog.show();
					new SaveContactThread(moveToEncryped, fromTypeBack, true).start();
				}
			}
		} else {
			// Nothing changed, so the caller just gets RESULT_OK with the current flags.
			Intent intent = new Intent(this, ContactsActivity.class);
			intent.putExtra("isFromHidden", isHidden);
			intent.putExtra("group_id", groupId);
			intent.putExtra("contacts_update", contactsUpdated);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private void inviteContact() {
		// With no numbers only a toast is shown. With a known friend, the already-friend warning
		// appears only when the user is in both the strangers list and the friend list. A user
		// missing from strangers gets the invite dialog, and a stranger who is not a friend gets
		// no reaction. Without a friend, the number picker opens with request code 0, handled in
		// onActivityResult.
		if (contactDetails.numbers == null || contactDetails.numbers.isEmpty()) {
			Toast toast = Toast.makeText(this, R.string.contactsdetailshow_activity_set_mobile, Toast.LENGTH_SHORT);
			toast.show();
		} else {
			if (this.friend != null) {
				Friend stranger = appData.getStrangers().getFriendById(friend.userId);
				if (stranger != null) {
					Friend frinend = friendList.getFriendById(friend.userId);
					if (frinend != null) {
						MessageDialog dialog = new MessageDialog(this);
						dialog.setTitle(R.string.warning);
						dialog.setMessage(R.string.findfriends_friend_in_friendlist);
						dialog.setSinglePositiveButton(R.string.ok, null);
						dialog.show();
					}
				} else {
					this.showAlertDialog(0);
				}
			} else {
				Intent intent = new Intent(this, ChoosePhoneNumberToCallActivity.class);
				intent.putExtra("contactId", contactDetails.contactId);
				intent.putExtra("isHidden", contactDetails.isLocal);
				startActivityForResult(intent, 0);

				// The anonymous object only wraps overridePendingTransition so the zoom animation
				// applies when the SDK is above DONUT.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
					new Object() {
						public void overrideTransition(Activity activity, int enterAnim, int exitAnim) {
							if (activity != null) {
								activity.overridePendingTransition(enterAnim, exitAnim);
							} else {
								ContactsDetailsShowActivity1.this.overridePendingTransition(enterAnim, exitAnim);
							}
						}
					}.overrideTransition(this, R.anim.zoomin, R.anim.zoomout);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// DoubleClickGuard drops rapid repeat taps for every button handled here.
		if (!DoubleClickGuard.isFastDoubleClick()) {
			Intent intent = null;
			switch (v.getId()) {
			case R.id.move_button:
				// The move button always asks to move out, because moveToEncrypted is false.
				showConvertDialog(CONVERT_DLG_TIP_ONE, false, fromTypeBack);
				break;
			case R.id.delete_button:
				showAlertDialog(2);
				break;
			case R.id.contacts_details_show_recent_calls_relativelayout:
				intent = new Intent();
				intent.setClass(this, CallLogActivity.class);
				intent.putExtra("contactId", contactDetails.contactId);
				intent.putExtra("contactName", contactDetails.displayName);
				intent.putExtra("isHidden", contactDetails.isLocal);
				intent.putExtra("photoId", contactDetails.photoId);
				startActivity(intent);
				// Disabled so a second tap cannot open the call log twice; onResume re-enables it.
				recentCallsLayout.setClickable(false);
				break;
			case R.id.contacts_details_show_top_back_button:
				this.onBackPressed();
				break;
			case R.id.contacts_details_show_top_edit_button: {
				intent = new Intent(this, ContactsDetailsEditActivity1.class);
				// The checkbox state goes along so the editor sees an unsaved toggle.
				intent.putExtra("isChecked", encryptedCheckBox.isChecked());
				intent.putExtra("contacts_id", contactDetails.contactId);
				intent.putExtra("contacts_from", contactDetails.isLocal);
				startActivityForResult(intent, 1);
				break;
			}
			case R.id.contacts_details_show_voip_imageview:
				// The voice call needs both a live connection and a matched friend; without a
				// connection a network error dialog is shown instead.
				if (appData.connected) {
					if (contactFriend != null) {
						PhoneUtil.startCallActivity(this, contactFriend, contactDetails.displayName);
					}
				} else {
					MessageDialog dialog = new MessageDialog(this);
					dialog.setTitle(R.string.net_error_title);
					dialog.setMessage(R.string.net_error2);
					dialog.setSinglePositiveButton(R.string.ok, null);
					dialog.show();
				}
				break;
			case R.id.contacts_details_show_kexin_sms_imageview:
				if (contactFriend != null) {
					PhoneUtil.openGroupChat(this, contactFriend.userId);
				}
				break;
			case R.id.contacts_details_show_call_sms_tip1:
			case R.id.contacts_details_show_middle_invite_button:
				// The SMS tip and the invite button share this path: with no numbers the no-phone
				// warning is shown, otherwise inviteContact runs.
				if (contactDetails.numbers == null || contactDetails.numbers.size() <= 0) {
					this.showAlertDialog(1);
				} else {
					inviteContact();// invite button click event
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Result of the number picker opened by inviteContact. The invite text embeds the user's
		// own kexinId. With SIM selection enabled and a local contact it opens the invite chat,
		// otherwise it opens a plain SMS compose screen.
		case 0:
			if (resultCode == RESULT_OK) {
				String number = data.getStringExtra("phoneNumber");
				if (PhoneUtil.simSelectionEnabled) {
					String message = String.format(getResources().getString(R.string.invite_message_content), appData.getMyProfile().kexinId);
					if (contactDetails.isLocal) {
						PhoneUtil.openInviteChat(this, number, message);
					} else {
						PhoneUtil.openSmsCompose(number, message, this);
					}
				} else {
					String message = String.format(getResources().getString(R.string.invite_message_content), appData.getMyProfile().kexinId);
					PhoneUtil.openSmsCompose(number, message, this);
				}

			}
			break;
		case 1: {
			switch (resultCode) {
			// 99 from the editor means the contact changed. The rows are cleared and rebuilt from
			// the returned id and flags, a fresh search is sent, and the screen then returns
			// RESULT_OK and finishes anyway, so the rebuilt rows are only briefly visible.
			case 99:
				phoneContainer.removeAllViews();
				phoneItems.clear();

				emailContainer.removeAllViews();
				emailItems.clear();

				addressContainer.removeAllViews();
				addressItems.clear();

				imContainer.removeAllViews();
				imItems.clear();

				dayContainer.removeAllViews();
				dayItems.clear();

				otherContainer.removeAllViews();
				otherItems.clear();

				contactId = data.getLongExtra("contacts_id", -1);
				isHidden = data.getBooleanExtra("contacts_from", false);
				contactsUpdated = data.getBooleanExtra("contacts_update", false);
				loadContact();
				friend = null;
				searchUsers();
				setupFields();
				Intent intentToContactActivity = new Intent(this, ContactsActivity.class);
				intentToContactActivity.putExtra("isFromHidden", isHidden);
				intentToContactActivity.putExtra("group_id", groupId);
				intentToContactActivity.putExtra("contacts_update", contactsUpdated);
				setResult(RESULT_OK, intentToContactActivity);
				finish();
				break;
			default:
				break;
			}
		}
			break;
		case 2: {
			if (resultCode == 3) {
				Bundle bundle = data.getExtras();
				bundle.getString("selectGroup");
			}
			break;
		}
		// Opens a virtual chat when a sending number was returned, otherwise an ordinary SMS chat
		// with pendingNumber.
		case 10: {
			if (Activity.RESULT_OK == resultCode) {
				String number = data.getStringExtra("phone_number");
				if (!StringUtil.isEmpty(number)) {
					PhoneUtil.openVirtualChat(this, pendingNumber, number, pendingNumber);
				} else {
					PhoneUtil.openSmsChat(this, pendingNumber);
				}
			}
			break;
		}
		// A bean filtered as "is_show_sim" calls pendingNumber over the SIM when allowed. Any
		// other bean starts a private call unless one is already in progress.
		case 11: {
			if (Activity.RESULT_OK == resultCode) {
				PhoneBean bean = (PhoneBean) data.getParcelableExtra("phone_item");
				if (!StringUtil.isEmpty(bean.filterString) && bean.filterString.equals("is_show_sim")) {
					if (PhoneUtil.simSelectionEnabled) {
						PhoneUtil.callNumber(this, pendingNumber);
					} else {
						Toast.makeText(this, R.string.contactsdetailshow_activity_unuse_SIM, Toast.LENGTH_SHORT).show();
					}
				} else {
					if (!PrivateNumberUtils.isInCall(this)) {
						Intent intent = new Intent(this, PrivateCallActivity.class);
						String targetCountryCode;
						String targetPhoneNumber = pendingNumber;
						// The country code is split off pendingNumber and then prefixed back on.
						// "+1 5550100" gives code "1" and number "15550100". With no known prefix,
						// a CN domain gives "86" and keeps the number, so "12345" becomes
						// "8612345". Any other domain gives "1" and drops the first character, so
						// "012345" becomes "112345".
						if (targetPhoneNumber.startsWith("86")) {
							targetCountryCode = "86";
							targetPhoneNumber = targetPhoneNumber.substring(2, targetPhoneNumber.length()).trim();
						} else if (targetPhoneNumber.startsWith("+86")) {
							targetCountryCode = "86";
							targetPhoneNumber = targetPhoneNumber.substring(3, targetPhoneNumber.length()).trim();
						} else if (targetPhoneNumber.startsWith("+1")) {
							targetCountryCode = "1";
							targetPhoneNumber = targetPhoneNumber.substring(2, targetPhoneNumber.length()).trim();
						} else {
							String domain = PhoneUtil.getDomainName(this);
							if ("CN".equals(domain)) {
								targetCountryCode = "86";
							} else {
								targetCountryCode = "1";
								targetPhoneNumber = targetPhoneNumber.substring(1, targetPhoneNumber.length()).trim();
							}
						}
						targetPhoneNumber = targetCountryCode + targetPhoneNumber;
						intent.putExtra("phoneNumber", targetPhoneNumber);
						intent.putExtra("targetCountryCode", targetCountryCode);
						intent.putExtra("localCountryCode", String.valueOf(bean.countryCode));
						intent.putExtra("localNumber", bean.phoneNumber);
						startActivity(intent);
					}
				}
			}
			break;
		}
		default:
			break;
		}
	}

	private void addItemView(ContactItem item) {
		// listSize stays 0 for an unknown type: the row is then added to no container and gets the
		// tab02 background.
		int listSize = 0;
		// item types: 0 phone, 1 email, 2 im, 3 address, 4 other, 5 date
		switch (item.type) {
		case 0: {
			if (this.phoneContainer.getVisibility() != View.VISIBLE) {
				this.phoneContainer.setVisibility(View.VISIBLE);
			}
			this.phoneItems.add(item);
			this.phoneContainer.addView(item.itemView);
			listSize = this.phoneItems.size();
			break;
		}
		case 1: {
			if (this.emailContainer.getVisibility() != View.VISIBLE) {
				this.emailContainer.setVisibility(View.VISIBLE);
			}
			this.emailItems.add(item);
			this.emailContainer.addView(item.itemView);
			listSize = this.emailItems.size();
			break;
		}
		case 2: {
			if (this.imContainer.getVisibility() != View.VISIBLE) {
				this.imContainer.setVisibility(View.VISIBLE);
			}
			this.imItems.add(item);
			this.imContainer.addView(item.itemView);
			listSize = this.imItems.size();
			break;
		}
		case 3: {
			if (this.addressContainer.getVisibility() != View.VISIBLE) {
				this.addressContainer.setVisibility(View.VISIBLE);
			}
			this.addressItems.add(item);
			this.addressContainer.addView(item.itemView);
			listSize = this.addressItems.size();
			break;
		}
		case 4: {
			if (this.otherContainer.getVisibility() != View.VISIBLE) {
				this.otherContainer.setVisibility(View.VISIBLE);
			}
			this.otherItems.add(item);
			this.otherContainer.addView(item.itemView);
			listSize = this.otherItems.size();
			break;
		}
		case 5: {
			if (this.dayContainer.getVisibility() != View.VISIBLE) {
				this.dayContainer.setVisibility(View.VISIBLE);
			}
			this.dayItems.add(item);
			this.dayContainer.addView(item.itemView);
			listSize = this.dayItems.size();
			break;
		}
		default:
			break;
		}

		// The first row of a group gets tab03 and later rows tab02; updateTabBackgrounds corrects
		// the last row afterwards.
		if (1 == listSize) {
			item.itemLayout.setBackgroundResource(R.drawable.tab03);
		} else {
			item.itemLayout.setBackgroundResource(R.drawable.tab02);
		}
	}

	/**
	 * One inflated row for a single field. index is the label index used for the tip lookup, and
	 * number holds the field value whatever the type.
	 */
	class ContactItem {
		int type;
		int index;
		String number;
		View itemView;
		TextView tipView;
		TextView numberView;
		ImageView lockView;
		ImageView actionView;
		RelativeLayout itemLayout;

		public ContactItem(int type, int index, String number) {
			this.type = type;
			this.index = index;
			this.number = number;

			itemView = getLayoutInflater().inflate(R.layout.contacts_details_show_item, null);

			tipView = (TextView) itemView.findViewById(R.id.contacts_details_show_item_tip_textview);
			numberView = (TextView) itemView.findViewById(R.id.contacts_details_show_item_number_textview);
			lockView = (ImageView) itemView.findViewById(R.id.contacts_details_show_item_lock_imageview);
			actionView = (ImageView) itemView.findViewById(R.id.contacts_details_show_item_imageview);
			itemLayout = (RelativeLayout) itemView.findViewById(R.id.contacts_details_show_item_relativelayout);

			bindItem();
		}

		private void bindItem() {
			String tip = null;
			// Type 4 always shows the fixed note tip; other types look up their label, and a
			// missing label falls back to the generic other tip.
			if (this.type != 4) {
				tip = labelMaps.get(this.type).getNameById(this.index);
				// Phone rows get two actions with the number stored as the view tag: tapping the
				// text places a call and the side icon opens messaging. The lock icon shows when
				// the number matches the matched friend's number.
				if (this.type == 0) {
					numberView.setOnClickListener(clickListener);
					numberView.setTag(this.number);
					actionView.setVisibility(View.VISIBLE);
					actionView.setTag(this.number);
					actionView.setOnClickListener(clickListener);
					if (contactFriend != null && PhoneNumbers.isSamePhoneNumber(contactFriend.number, number, ContactsDetailsShowActivity1.this)) {
						lockView.setVisibility(View.VISIBLE);
					}
				}
				// Email rows send the address through a chooser using an ACTION_SEND intent.
				if (this.type == 1) {// email
					itemLayout.setTag(this.number);
					itemLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!DoubleClickGuard.isFastDoubleClick()) {
								String email = (String) v.getTag();
								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("plain/text");
								intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
								startActivity(Intent.createChooser(intent, null));
							}
						}
					});
				}
			} else {
				tip = getResources().getString(R.string.note_tip_signin);
			}

			if (tip == null) {
				tip = getResources().getString(R.string.im_tip_other);
			}
			tipView.setText(tip);
			numberView.setText(this.number);
		}

		private OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!DoubleClickGuard.isFastDoubleClick()) {
					String number = (String) v.getTag();

					switch (v.getId()) {
					// Domestic numbers go through selectPhoneForQuery and are called through the
					// returned bean, and nothing happens if it returns null. Other numbers use the
					// SIM when selection is enabled, otherwise a toast is shown.
					case R.id.contacts_details_show_item_number_textview:
						pendingNumber = number;
						if (PhoneNumberUtils.isDomesticNumber(pendingNumber)) {
							pendingNumber = number;
							if (PhoneNumberUtils.isDomesticNumber(pendingNumber)) {
								PhoneBean bean = PrivateNumberUtils.selectPhoneForQuery(
										ContactsDetailsShowActivity1.this, "query_min", 2, pendingNumber, TAG);
								if (bean != null) {
									PhoneUtil.callPhoneBean(bean, ContactsDetailsShowActivity1.this, pendingNumber);
								}
							}
						} else {
							if (PhoneUtil.simSelectionEnabled) {
								PhoneUtil.callNumber(ContactsDetailsShowActivity1.this, pendingNumber);
							} else {
								Toast.makeText(ContactsDetailsShowActivity1.this,
										R.string.contactsdetailshow_activity_unuse_SIM, Toast.LENGTH_SHORT).show();
							}
						}
						break;
					case R.id.contacts_details_show_item_imageview:
						pendingNumber = number;
						// Only possible China numbers are handled here; others do nothing. A bean
						// with an empty phoneNumber opens a plain SMS chat, otherwise a virtual
						// chat from that number.
						if (PhoneNumberUtils.isPossibleChinaNumber(pendingNumber)) {
							PhoneBean bean = PrivateNumberUtils.selectPhoneForQuery(
									ContactsDetailsShowActivity1.this, "query_text", 3, pendingNumber, TAG);
							if (bean != null) {
								String targetNumber = bean.phoneNumber;
								if (StringUtil.isEmpty(targetNumber)) {
									PhoneUtil.openSmsChat(ContactsDetailsShowActivity1.this, pendingNumber);
								} else {
									PhoneUtil.openVirtualChat(ContactsDetailsShowActivity1.this, pendingNumber,
											targetNumber, pendingNumber);
								}
							}
						}
						break;
					default:
						break;
					}

				}
			}
		};
	}

	/**
	 * Dialog selectors for showConvertDialog; any two distinct values work.
	 */
	private static final int CONVERT_DLG_TIP_ONE = 0x20000001;
	private static final int CONVERT_DLG_TIP_TWO = 0x20000002;
	/**
	 * Once set to false by the second convert dialog it stays false for this screen's lifetime and
	 * is read by SaveContactThread.
	 */
	private boolean keepPhoneContact = true;
	/**
	 * Only updates the lock icon; the actual move waits until onBackPressed compares the checkbox
	 * with isHidden.
	 */
	private CMCheckBox.OnCheckedChangeListener checkedListener = new CMCheckBox.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CMCheckBox buttonView, boolean isChecked) {
			if (isChecked) {
				lockImage.setVisibility(View.VISIBLE);
			} else {
				lockImage.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * A two-step confirmation. Yes on the first dialog saves at once, and No opens the second.
	 * There, save keeps keepPhoneContact unchanged, while delete sets it to false before saving.
	 * Each path starts SaveContactThread with fromBackPressed false.
	 */
	private void showConvertDialog(int type, final boolean moveToEncrypted, final int fromType) {
		switch (type) {
		case CONVERT_DLG_TIP_ONE:
			MessageDialog firstDialog = new MessageDialog(this);
			firstDialog.setTitle(R.string.info);
			firstDialog.setMessage(R.string.pull_in_convert_tip1);

			firstDialog.setPositiveButton(R.string.pull_in_convert_yes, new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!DoubleClickGuard.isFastDoubleClick()) {
						if (loadingDialog == null && loadingDialog == null) {
							loadingDialog = new LoadingDialog(ContactsDetailsShowActivity1.this);
							loadingDialog.setCancelable(false);
						}
						loadingDialog.show();
						new SaveContactThread(moveToEncrypted, fromType, false).start();
					}
				}
			});

			firstDialog.setNegativeButton(R.string.pull_in_convert_no, new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!DoubleClickGuard.isFastDoubleClick()) {
						showConvertDialog(CONVERT_DLG_TIP_TWO, moveToEncrypted, fromType);
					}
				}
			});

			firstDialog.show();
			break;
		case CONVERT_DLG_TIP_TWO: {
			MessageDialog secondDialog = new MessageDialog(this);
			secondDialog.setTitle(R.string.info);
			secondDialog.setMessage(R.string.pull_in_convert_tip2);

			secondDialog.setPositiveButton(R.string.pull_in_convert_save, new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!DoubleClickGuard.isFastDoubleClick()) {
						// Unlike the other buttons this one does not recreate loadingDialog, so it
						// relies on the dialog still existing.
						loadingDialog.show();
						new SaveContactThread(moveToEncrypted, fromType, false).start();
					}
				}
			});

			secondDialog.setNegativeButton(R.string.pull_in_convert_delete, new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!DoubleClickGuard.isFastDoubleClick()) {
						keepPhoneContact = false;
						if (loadingDialog == null) {
							loadingDialog = new LoadingDialog(ContactsDetailsShowActivity1.this);
							loadingDialog.setCancelable(false);
						}
						loadingDialog.show();
						new SaveContactThread(moveToEncrypted, fromType, false).start();
					}
				}
			});
			secondDialog.show();
		}
		}

	}

	/**
	 * Linear scan returning the first friend whose contactsId matches, or null for no match or an
	 * empty list.
	 */
	private Friend findFriend(ArrayList<Friend> friends, long contactsId) {
		Friend localFriend = null;
		for (Friend f : friends) {
			if (f.contactsId == contactsId) {
				localFriend = f;
				break;
			}
		}
		return localFriend;
	}

	protected void showAlertDialog(int type) {
		switch (type) {
		// Case 0 confirms an invite and sends it to friend.userId, so friend must be set. Case 1
		// warns that there is no phone. Case 2 confirms deletion.
		case 0: {
			MessageDialog dialog2 = new MessageDialog(ContactsDetailsShowActivity1.this);
			dialog2.setTitle(R.string.warning);
			dialog2.setMessage(R.string.findfriends_find_friend);

			dialog2.setSinglePositiveButton(R.string.ok, new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!DoubleClickGuard.isFastDoubleClick()) {
						FriendInviteSender.sendInviteMessage(friend.userId, ContactsDetailsShowActivity1.this);
					}
				}
			});
			dialog2.show();
			break;
		}
		case 1: {
			MessageDialog dg = new MessageDialog(this);
			dg.setTitle(R.string.warning);
			dg.setMessage(R.string.contact_no_phone);
			dg.setSinglePositiveButton(R.string.ok, null);
			dg.show();
			break;
		}
		case 2: {
			final MessageDialog deleteDialog = new MessageDialog(ContactsDetailsShowActivity1.this);
			deleteDialog.setTitle(R.string.contacts_context_menu_delete);
			deleteDialog.setMessage(R.string.contacts_delete_context);

			deleteDialog.setPositiveButton(R.string.ok, new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The OK button is disabled before deleting so a second tap cannot start
					// another delete thread.
					v.setEnabled(false);
					deleteContact();
					deleteDialog.dismiss();
				}
			});
			deleteDialog.setNegativeButton(R.string.cancel, null);
			deleteDialog.show();
		}
		default:
			break;
		}
	}

	private void deleteContact() {
		// The dialog shown here is dismissed by the msgRefreshAll handler once DeleteContactThread
		// finishes.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
			loadingDialog.setCancelable(false);
		}
		loadingDialog.show();

		DeleteContactThread deleteContactThread = new DeleteContactThread();
		deleteContactThread.start();
	}

	private class DeleteContactThread extends Thread {

		@Override
		public void run() {
			Contact contact = contactDetails;
			int myUserId = AppDataManager.peekInstance().getCurrentUserId();

			SmsUtil smsUtil = new SmsUtil();
			CallLogUtil callLogUtil = new CallLogUtil();

			ArrayList<Friend> localFriends = MatchedFriendDao.getByAuthorityId(myUserId,
					ContactsDetailsShowActivity1.this);
			boolean modifyFriendList = false;

			// delete contact
			AppDataManager.peekInstance().getGroups().removeContact(contact, ContactsDetailsShowActivity1.this);

			// send sms
			if (contact.numbers != null) {
				for (int i = 0; i < contact.numbers.size(); i++) {
					String number = contact.numbers.get(i).value;
					if (!StringUtil.isEmpty(number)) {
						smsUtil.deleteSmsForNumber(ContactsDetailsShowActivity1.this, number, myUserId, contact.contactId);
					}
				}
			}

			// handle call_log
			callLogUtil.exportCallLogs(ContactsDetailsShowActivity1.this, contact, contact.contactId, false);

			// localFriends was read before the removal above, so the match still reflects the
			// contact as it existed.
			Friend localFriend = findFriend(localFriends, contact.contactId);
			// delete matchfriend
			if (localFriend != null) {
				MatchedFriendDao.deleteByLocalId(contact.contactId, ContactsDetailsShowActivity1.this);
				modifyFriendList = true;
			}

			if (modifyFriendList) {
				final android.os.Message msg = uiHandler.obtainMessage();
				msg.what = 819;
				uiHandler.sendMessage(msg);
			}

			uiHandler.sendEmptyMessage(msgRefreshAll);
		}
	}

	private void registerCallLogReceiver() {
		// Registered without a handler, so onReceive runs on the main thread and may update views
		// through refreshCallInfo.
		callLogReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (BroadcastActions.actionCallLogChanged.equals(action)) {
					refreshCallInfo();
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter(BroadcastActions.actionCallLogChanged);
		this.registerReceiver(callLogReceiver, intentFilter);
	}

	private void unregisterCallLogReceiver() {
		// The null check covers screens where registration never happened.
		if (callLogReceiver != null) {
			unregisterReceiver(callLogReceiver);
		}
	}
}
