/*
 * Shows a contact parsed from a vCard file named in the intent. Its non-empty fields are laid out
 * in one section per kind, and the user can call or message its phone numbers or save the contact.
 * onCreate runs bindViews, then loadIntentData, which parses the vCard and toggles the already
 * bound editButton, then populateDetails, which builds one DetailItem per field. The edit button
 * opens VcardSavePopupActivity, and its answer comes back through onActivityResult, which saves to
 * the app's own contact list or to the system contacts and then finishes. Leaving through onStop
 * or the back button calls returnResult.
 */
package ws.cysano.im.ui.chat.vcard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.BidirectionalMap;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactBackup;
import ws.cysano.im.model.contact.ContactDetails;
import ws.cysano.im.model.contact.ContactField;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.util.ContactLabelMaps;
import ws.cysano.im.model.contact.SystemContactsAccess;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.local_crypto.Md5Hasher;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.chat.broadcast.MsgDeleteBroadcastReceiver;
import ws.cysano.im.ui.chat.date.VCardCodec;
import ws.cysano.im.ui.chat.message.MsgSendUtil;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.privatenumber.PrivateCallActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneNumbers;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class VcardContactShowActivity extends BaseActivity implements OnClickListener {
	public static String TAG = "ContactsDetailsShowActivity";
	private int contactLimit;
	private Button editButton;
	private ImageView headImage;
	private ImageView lockImage;

	private LinearLayout phoneLayout;
	private LinearLayout emailLayout;
	private LinearLayout addressLayout;
	private LinearLayout imLayout;
	private LinearLayout dayLayout;
	private LinearLayout otherLayout;
	private TextView nicknameText;

	/**
	 * Path read from the "vcardPath" extra; vcardParser also keeps the parsed photo bytes, which
	 * loadHeadImage and sendVcard read later.
	 */
	private String vcardPath;
	private VCardCodec vcardParser;

	private ContactList contactManager;
	private ChatGroupMessage chatMessage;
	private long msgId;

	/**
	 * Shared between the row click listener and request 11 in onActivityResult, which reuses the
	 * number from the last tapped row.
	 */
	private String phoneNumber;
	/**
	 * The contact's allItems list; applyEdits and populateDetails both walk it in the same order.
	 */
	private List<ContactField> details;
	private boolean isSelf;

	/**
	 * Per-kind row lists, filled by addDetailView and created in loadIntentData.
	 */
	private List<DetailItem> phoneItems = null;
	private List<DetailItem> emailItems = null;
	private List<DetailItem> addressItems = null;
	private List<DetailItem> imItems = null;
	private List<DetailItem> dayItems = null;
	private List<DetailItem> otherItems = null;

	/**
	 * Keyed by field kind; each value maps a field's type index to its display label, and bindView
	 * looks up every kind except the note kind 4.
	 */
	private Map<Integer, BidirectionalMap> labelFormatters = null;
	private FriendList friendManager;
	private Friend friend;
	private AppDataManager dataManager;
	private MsgDeleteBroadcastReceiver deleteReceiver;
	private String fromActivity;
	/**
	 * Never null once loadIntentData has run, because a failed or empty parse falls back to a new
	 * ContactDetails.
	 */
	private ContactDetails contact;

	/**
	 * Request code for VcardSavePopupActivity, checked again in onActivityResult.
	 */
	private static final int SAVE_CONTACT_REQUEST = 1;

	/**
	 * One row showing a single contact detail.
	 */
	class DetailItem {
		/**
		 * kind follows routeField's numbering: 0 phone, 1 email, 2 IM, 3 address, 4 note, 5 event;
		 * index is the field's type and picks the label.
		 */
		int kind;
		int index;
		String value;

		View itemView;
		TextView tipText;
		TextView numberText;
		ImageView lockImage;
		RelativeLayout itemLayout;
		RelativeLayout rightLayout;
		FrameLayout callFrame;
		FrameLayout messageFrame;
		/**
		 * Row separator image; populateDetails hides it on the row built for the final field.
		 */
		ImageView nullImage;

		/**
		 * create a item
		 * 
		 * @param kind
		 *            this item's kind, like 0, phone
		 * @param index
		 *            this item's index, like 0, cell number
		 * @param value
		 *            , this item's value
		 */
		public DetailItem(int kind, int index, String value) {
			this.kind = kind;
			this.index = index;
			this.value = value;

			// Inflated without a parent; it gets its layout parameters only when addDetailView
			// adds it to a section.
			itemView = getLayoutInflater()
					.inflate(R.layout.contacts_details_show_item, null);

			tipText = (TextView) itemView
					.findViewById(R.id.contacts_details_show_item_tip_textview);
			numberText = (TextView) itemView
					.findViewById(R.id.contacts_details_show_item_number_textview);
			lockImage = (ImageView) itemView
					.findViewById(R.id.contacts_details_show_item_lock_imageview);
			itemLayout = (RelativeLayout) itemView
					.findViewById(R.id.contacts_details_show_item_relativelayout);
			rightLayout = (RelativeLayout) itemView
					.findViewById(R.id.friends_child_right_relativelayout);
			callFrame = (FrameLayout) itemView
					.findViewById(R.id.friends_child_item_call_framelayout);
			messageFrame = (FrameLayout) itemView
					.findViewById(R.id.friends_child_item_message_framelayout);
			nullImage = (ImageView) itemView.findViewById(R.id.null_imageView);

			// bindView needs every view looked up above, so it must come last.
			bindView();
		}

		private void bindView() {
			String tip = "";
			// Only the note kind skips the label map and uses a fixed string; any other kind must
			// have an entry in labelFormatters, or the get below returns null and the lookup
			// throws.
			if (kind != 4) {
				tip = labelFormatters.get(kind).getNameById(index);
				// Only phone rows show the call and message buttons; the raw value goes into each
				// tag so the shared listener can read the number back.
				if (kind == 0) {
					rightLayout.setVisibility(View.VISIBLE);
					callFrame.setOnClickListener(clickListener);
					callFrame.setTag(value);
					messageFrame.setTag(value);
					messageFrame.setOnClickListener(clickListener);
				}
			} else {
				tip = getResources()
						.getString(R.string.note_tip_signin);
			}
			tipText.setText(tip);
			numberText.setText(value);
		}

		private OnClickListener clickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The number comes from the tag of the tapped view, not from this item's field.
				String value = (String) v.getTag();
				switch (v.getId()) {
				case R.id.friends_child_item_call_framelayout:
				case R.id.contacts_details_show_item_relativelayout:
					// Stored in the activity field so that request 11 in onActivityResult can dial
					// the same number later.
					phoneNumber = value;
					// Call the contact
					// call number is only the digits.
					phoneNumber = PhoneNumberUtils.digitsAndPlus(phoneNumber);
					// domestic number
					if (PhoneNumberUtils.isDomesticNumber(phoneNumber)) {
						// A leading 0 is swapped for 86 unless the number starts with 001; for
						// example "0101234" becomes "86101234", while "0011234" stays as it is.
						if (phoneNumber.startsWith("0")
								&& !phoneNumber.startsWith("001")) {
							phoneNumber = "86"
									+ phoneNumber.substring(1,
											phoneNumber.length());
						}

						// A null PhoneBean means nothing is dialed at all.
						PhoneBean preferPhone = PrivateNumberUtils
								.selectPhoneForQuery(VcardContactShowActivity.this,
										"query_min", 2,
										phoneNumber, TAG);
						if (preferPhone != null) {
							PhoneUtil.callPhoneBean(preferPhone,
									VcardContactShowActivity.this, phoneNumber);
						}
					} else {
						if (phoneNumber.startsWith("0")
								&& !phoneNumber.startsWith("001")) {
							phoneNumber = "86"
									+ phoneNumber.substring(1,
											phoneNumber.length());

						}

						// Without SIM selection the user only gets a toast, and no call is made.
						if (PhoneUtil.simSelectionEnabled) {
							PhoneUtil.callNumber(VcardContactShowActivity.this,
									phoneNumber);
						} else {
							Toast.makeText(
									VcardContactShowActivity.this,
									VcardContactShowActivity.this
											.getString(R.string.contactsdetailshow_activity_unuse_SIM),
									Toast.LENGTH_SHORT).show();
						}
					}
					break;
				case R.id.friends_child_item_message_framelayout:
				case R.id.contacts_details_show_item_imageview:
					phoneNumber = value;
					// check number
					if (PhoneNumberUtils.isPossibleChinaNumber(phoneNumber)) {
						PhoneBean preferPhone = PrivateNumberUtils
								.selectPhoneForQuery(VcardContactShowActivity.this,
										"query_text", 3,
										phoneNumber, TAG);
						if (preferPhone != null) {
							String owner = preferPhone.phoneNumber;
							if (StringUtil.isEmpty(owner)) {
								PhoneUtil.openSmsChat(
										VcardContactShowActivity.this,
										phoneNumber);
							} else {
								PhoneUtil.openVirtualChat(
										VcardContactShowActivity.this,
										phoneNumber, owner, phoneNumber);
							}
						}
					} else {
						// Other numbers need a confirmation before an SMS chat opens; "no" has no
						// listener and only dismisses the dialog.
						MessageDialog dialog = new MessageDialog(
								VcardContactShowActivity.this);
						dialog.setTitle(R.string.info);
						dialog.setMessage(R.string.contact_send_sms_use_sim_number_tip);
						dialog.setPositiveButton(R.string.yes, new OnClickListener() {
							@Override
							public void onClick(View v) {
								PhoneUtil.openSmsChat(
										VcardContactShowActivity.this,
										phoneNumber);
							}
						});
						dialog.setNegativeButton(R.string.no, null);
						dialog.show();
					}
					break;
				default:
					break;
				}
			}

		};

	}

	boolean backPressed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.chat_vcard_contact_show);

		// Order matters: loadIntentData sets editButton visibility, so the views must be bound
		// first, and populateDetails needs the label map and row lists that loadIntentData
		// creates.
		bindViews();

		loadIntentData();

		populateDetails();

		// The receiver is built with this message's id and object, and onDestroy unregisters it.
		deleteReceiver = new MsgDeleteBroadcastReceiver(
				VcardContactShowActivity.this, msgId, chatMessage);
		deleteReceiver.registerReceivers();
	}

	@Override
	protected void onStop() {
		// onStop runs whenever the screen leaves view; backPressed stops returnResult from running
		// twice after the back button has already called it.
		if (!backPressed) {
			returnResult();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(deleteReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SAVE_CONTACT_REQUEST:
			if (resultCode == RESULT_OK) {
				// data is read without a null check; VcardSavePopupActivity always attaches an
				// intent when it returns RESULT_OK.
				String key = data.getStringExtra("result");
				if ("saveHiddenContact".equals(key)) {
					saveHidden();
				} else if ("saveVisibleContact".equals(key)) {
					saveVisible();
				}
				// The save methods call finish(), but finish only schedules closing, so this
				// message check still runs after a save.
				if (chatMessage != null && chatMessage.isSelf == 0
						&& chatMessage.lockLevel == 2) {
					ChatGroupMessageTableOperation.deleteMessage(
							chatMessage.jucoreMsgId, chatMessage.kexinId,
							chatMessage.isSelf, this, chatMessage);
					MsgSendUtil.sendDeleteMsg(
							Long.parseLong(chatMessage.kexinId),
							chatMessage.jucoreMsgId);
					setResult(12);
				}
			}
			break;
		case 11:
			if (RESULT_OK == resultCode) {
				// A PhoneBean whose filterString is "is_show_sim" takes the plain SIM path below;
				// any other bean goes through PrivateCallActivity unless showNetErrorDialog
				// returns true.
				PhoneBean clickedPhoneBean = (PhoneBean) data
						.getParcelableExtra("phone_item");
				if (StringUtil.isEmpty(clickedPhoneBean.filterString)
						|| !clickedPhoneBean.filterString
								.equals("is_show_sim")) { // 非SIM卡打电话
					if (!PrivateNumberUtils
							.showNetErrorDialog(VcardContactShowActivity.this)) {
						// open private call view page
						Intent intent = new Intent(
								VcardContactShowActivity.this,
								PrivateCallActivity.class);
						String code = "";
						String number = phoneNumber;

						// find code and num
						if (number.startsWith("86")) {
							code = "86";
							number = number
									.substring(2, number.length()).trim();
						} else if (number.startsWith("+86")) {
							code = "86";
							number = number
									.substring(3, number.length()).trim();
						} else if (number.startsWith("+1")) {
							code = "1";
							number = number
									.substring(2, number.length()).trim();
						} else {
							String domainName = PhoneUtil.getDomainName(this);
							if (!"CN".equals(domainName))
							{
								code = "1";
								if (number.startsWith("1")) {
									number = number.substring(1,
											number.length()).trim();
								}
							}
							else
							{
								code = "86";
							}
						}
						number = code + number;
						intent.putExtra("phoneNumber", number);
						intent.putExtra("targetCountryCode", code);
						// The local country code and number come from the PhoneBean the user
						// picked, not from the vCard.
						intent.putExtra("localCountryCode",
								String.valueOf(clickedPhoneBean.countryCode));
						intent.putExtra("localNumber",
								clickedPhoneBean.phoneNumber);

						startActivity(intent);
					}
				} else {
					// Use the general SIM card phone
					if (PhoneUtil.simSelectionEnabled) {
						PhoneUtil.callNumber(VcardContactShowActivity.this,
								phoneNumber);
					} else {
						Toast.makeText(
								VcardContactShowActivity.this,
								VcardContactShowActivity.this
										.getString(R.string.contactsdetailshow_activity_unuse_SIM),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Despite its name, this only copies the vCard photo onto the contact just created; isPrivate
	 * picks the lookup in the app's contact list or in the system contacts. If there is no photo
	 * or no contact, nothing happens.
	 */
	private void sendVcard(long kexinId, boolean isPrivate) {
		Contact createContact = null;
		if (isPrivate == true) {
			createContact = contactManager.getById(kexinId);
		} else {
			createContact = SystemContactsAccess
					.getSimpleContactByContactId(
							VcardContactShowActivity.this, kexinId);
		}
		byte[] photo = vcardParser.photo;
		if (photo != null && createContact != null) {
			createContact.savePhoto(photo, this);
		}
	}

	private void saveHidden() {
		// Routes each non-empty field into the contact's per-kind lists before the numbers are
		// hashed.
		applyEdits();
		Md5Hasher md5 = new Md5Hasher();
		// Each non-empty digits-only number gets md5Value "full part": full is the MD5 of the
		// whole number, part is the MD5 of what stripLeadingDigits returns for the country code
		// the phone-number parser reports.
		for (int i = 0; i < contact.numbers.size(); i++) {
			String number = PhoneNumbers.digitsOnly(contact.numbers.get(i).value);
			if (!StringUtil.isEmpty(number)) {
				String md5Full = md5.md5ToString(number.getBytes());
				String codeNo = PhoneNumbers.stripLeadingDigits(number, Jucore.getInstance().getPhoneNumberParser().GetCountryCode(number));
				String md5Part = md5.md5ToString(codeNo.getBytes());
				String md5Number = md5Full + " " + md5Part;
				contact.numbers.get(i).md5Value = md5Number;
			}
		}
		long id = contactManager.addContact(contact.displayName, "", "", "",
				contact, contact, this);
		// -1 means addContact failed; the broadcasts and finish still run either way.
		if (id != -1) {
			sendVcard(id, true);
			Toast.makeText(
					this,
					VcardContactShowActivity.this
							.getString(R.string.contacts_details_save_success),
					Toast.LENGTH_SHORT).show();
		}
		notifyContactsChanged();
		finish();
	}

	private void saveVisible() {
		applyEdits();
		long kexinId = contact.insertContact(this);
		// Same -1 handling as saveHidden.
		if (kexinId != -1) {
			sendVcard(kexinId, false);
			Toast.makeText(
					this,
					VcardContactShowActivity.this
							.getString(R.string.contacts_details_save_success),
					Toast.LENGTH_SHORT).show();
		}
		notifyContactsChanged();
		finish();
	}

	/**
	 * Sends two broadcasts: a package-restricted "action_update_contactslist_from_message" and
	 * BroadcastActions.actionUpdatePrivateContactInfo.
	 */
	private void notifyContactsChanged() {
		Logger.log("BCM", "send ACTION_UPDATE_CONTACTSLIST_FROM_MESSAGE");
		Intent intent = new Intent();
		intent.setAction("action_update_contactslist_from_message");
		intent.setPackage(this.getPackageName());
		sendBroadcast(intent);

		BroadcastActions.sendBroadcast(
				BroadcastActions.actionUpdatePrivateContactInfo, this);
	}

	/**
	 * Each field's value must be non-null, since trim is called on it; blank values are dropped.
	 */
	private void applyEdits() {

		// Ignore if no details views
		if (details == null || details.size() == 0)
			return;

		for (ContactField field : details) {

			// skip contact field if value is empty
			if (StringUtil.isEmpty(field.value.trim())) {
				continue;
			}
			routeField(field, contact);
		}
	}

	/**
	 * Kinds outside 0 to 5 are dropped. Addresses are wrapped in a ContactBackup, with the text in
	 * label. A later note field overwrites an earlier one.
	 */
	private void routeField(ContactField field, ContactDetails person) {
		String value = field.value;

		switch (field.kind) {
		case 0:
			person.numbers.add(field);
			break;
		case 1:
			person.emails.add(field);
			break;
		case 2:
			person.ims.add(field);
			break;
		case 3: {
			ContactBackup address = new ContactBackup();
			address.label = field.value;
			address.type = field.type;
			person.addresses.add(address);
			break;
		}
		case 4: // there is only one note field
			person.note = value;
			break;
		case 5:
			person.events.add(field);
			break;
		default:
			break;
		}
	}

	private void bindViews() {
		Button topBackButton = (Button) this
				.findViewById(R.id.contacts_show_top_back_button);
		topBackButton.setOnClickListener(this);

		editButton = (Button) this
				.findViewById(R.id.contacts_show_top_edit_button);
		editButton.setOnClickListener(this);

		nicknameText = (TextView) this
				.findViewById(R.id.contacts_show_nickname_textview);
		phoneLayout = (LinearLayout) this
				.findViewById(R.id.contacts_show_phone_linearlayout);
		emailLayout = (LinearLayout) this
				.findViewById(R.id.contacts_show_email_linearlayout);
		addressLayout = (LinearLayout) this
				.findViewById(R.id.contacts_show_address_linearlayout);
		imLayout = (LinearLayout) this
				.findViewById(R.id.contacts_show_im_linearlayout);
		dayLayout = (LinearLayout) this
				.findViewById(R.id.contacts_show_day_linearlayout);
		otherLayout = (LinearLayout) this
				.findViewById(R.id.contacts_show_other_linearlayout);

		headImage = (ImageView) this
				.findViewById(R.id.contacts_show_head_image);
		lockImage = (ImageView) this
				.findViewById(R.id.contacts_lock_imageView);
	}

	/**
	 * Reads the intent extras "vcardPath", "self", "cgm", "msgId", "fromActivity" and
	 * "isHiddenContact"; msgId defaults to -1.
	 */
	private void loadIntentData() {
		// load intent data
		vcardParser = new VCardCodec();
		vcardPath = getIntent().getStringExtra("vcardPath");

		isSelf = getIntent().getBooleanExtra("self", false);
		chatMessage = (ChatGroupMessage) getIntent().getSerializableExtra("cgm");
		msgId = getIntent().getLongExtra("msgId", -1);
		fromActivity = getIntent().getStringExtra("fromActivity");
		try {
			contact = vcardParser.importVCard(vcardPath, this);
		} catch (IOException e) {
			Logger.log(TAG, "parse vcard exception e = " + e.getLocalizedMessage());
			contact = new ContactDetails();
		}
		// in order to take this activity to work , give a contact
		if (contact == null) {
			contact = new ContactDetails();
		}
		details = contact.allItems;

		dataManager = AppDataManager.getInstance(this);
		contactLimit = dataManager.getCurrentUserId();
		friendManager = dataManager.getFriends();
		friend = friendManager.getFriendById(Long.valueOf(contact.contactId));
		contactManager = dataManager.getGroups();

		phoneItems = new ArrayList<DetailItem>();
		emailItems = new ArrayList<DetailItem>();
		addressItems = new ArrayList<DetailItem>();
		imItems = new ArrayList<DetailItem>();
		dayItems = new ArrayList<DetailItem>();
		otherItems = new ArrayList<DetailItem>();

		labelFormatters = ContactLabelMaps.getContactTypeLabels(this);

		// The edit button is shown only for vCards not sent by this user, and any non-empty
		// fromActivity hides it; the second check wins.
		if (!isSelf) {
			editButton.setVisibility(View.VISIBLE);
		}
		if (!StringUtil.isEmpty(fromActivity)) {
			editButton.setVisibility(View.GONE);
		}

		contact.isLocal = getIntent().getBooleanExtra("isHiddenContact", false);
	}

	/**
	 * Blank fields make no row. Only a row whose field equals the final entry of details hides its
	 * separator, so if that final entry is blank, every row keeps one.
	 */
	private void populateDetails() {
		loadHeadImage();

		nicknameText.setText(contact.displayName);

		// Ignore if no details views
		if (details == null || details.size() == 0)
			return;

		for (ContactField field : details) {

			// skip contact field if value is empty
			if (StringUtil.isEmpty(field.value.trim())) {
				continue;
			}

			DetailItem detailItem = new DetailItem(field.kind, field.type, field.value);
			addDetailView(detailItem);

			if (field.equals(details.get(details.size() - 1))) {
				detailItem.nullImage.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Decodes on the calling thread and posts only the view update. Undecodable bytes give a null
	 * bitmap, which leaves the default head image in place.
	 */
	private void loadHeadImage() {
		byte[] photo = vcardParser.photo;
		if (photo != null && photo.length > 0) {
			final Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0,
					photo.length, null);
			headImage.post(new Runnable() {
				public void run() {
					if (bitmap != null) {
						headImage.setImageBitmap(BitmapUtil
								.toRoundedBitmap(bitmap, 2000));
					}
				}
			});
		}
	}

	/**
	 * The note kind 4 goes into otherLayout and the event kind 5 into dayLayout; each section
	 * becomes visible with its first row. A row of any other kind is inflated but never shown.
	 */
	private void addDetailView(DetailItem detailItem) {
		switch (detailItem.kind) {
		case 0:
			if (phoneLayout.getVisibility() != View.VISIBLE) {
				phoneLayout.setVisibility(View.VISIBLE);
			}
			phoneItems.add(detailItem);
			phoneLayout.addView(detailItem.itemView);
			phoneItems.size();
			break;
		case 1:
			if (emailLayout.getVisibility() != View.VISIBLE) {
				emailLayout.setVisibility(View.VISIBLE);
			}
			emailItems.add(detailItem);
			emailLayout.addView(detailItem.itemView);
			emailItems.size();
			break;
		case 2:
			if (imLayout.getVisibility() != View.VISIBLE) {
				imLayout.setVisibility(View.VISIBLE);
			}
			imItems.add(detailItem);
			imLayout.addView(detailItem.itemView);
			imItems.size();
			break;
		case 3:
			if (addressLayout.getVisibility() != View.VISIBLE) {
				addressLayout.setVisibility(View.VISIBLE);
			}
			addressItems.add(detailItem);
			addressLayout.addView(detailItem.itemView);
			addressItems.size();
			break;
		case 4:
			if (otherLayout.getVisibility() != View.VISIBLE) {
				otherLayout.setVisibility(View.VISIBLE);
			}
			otherItems.add(detailItem);
			otherLayout.addView(detailItem.itemView);
			otherItems.size();
			break;
		case 5:
			if (dayLayout.getVisibility() != View.VISIBLE) {
				dayLayout.setVisibility(View.VISIBLE);
			}
			dayItems.add(detailItem);
			dayLayout.addView(detailItem.itemView);
			dayItems.size();
			break;
		default:
			break;
		}
	}

	/**
	 * A received message (isSelf 0) with lockLevel 2 is deleted locally, and a delete for
	 * jucoreMsgId is sent to kexinId, which must parse as a long. Result 12 is set in every case.
	 */
	private void returnResult() {
		if (chatMessage != null && chatMessage.isSelf == 0
				&& chatMessage.lockLevel == 2) {
			ChatGroupMessageTableOperation.deleteMessage(
					chatMessage.jucoreMsgId, chatMessage.kexinId,
					chatMessage.isSelf, this, chatMessage);
			MsgSendUtil.sendDeleteMsg(Long.parseLong(chatMessage.kexinId),
					chatMessage.jucoreMsgId);
		}
		setResult(12);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contacts_show_top_back_button:
			returnResult();
			// Set after returnResult so the onStop that follows finish does not repeat it.
			backPressed = true;
			finish();
			break;
		case R.id.contacts_show_top_edit_button:
			Intent intent = new Intent(this, VcardSavePopupActivity.class);
			startActivityForResult(intent, SAVE_CONTACT_REQUEST);
			break;
		}
	}
}
