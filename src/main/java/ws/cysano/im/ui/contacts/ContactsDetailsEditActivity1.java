/*
 * Edit screen for one contact that lives either in the app's private contact store or in the
 * system address book, chosen by intent extras. onCreate binds the views, loads a ContactDetails
 * from the intent, then builds one ContactItemView row per non-empty field, each kept both in a
 * per-type list and in a per-type container. Saving runs saveContact on a worker thread: it clears
 * and refills the contact's lists from the rows, then either updates the contact where it is or,
 * when the checkbox no longer matches contact.isLocal, moves it to the other store together with
 * matched-friend links, SMS and call logs. Delete and convert run on their own threads, and every
 * worker reports back through the handler, which dismisses dialogs, sends broadcasts, sets a
 * result and finishes. Photo changes flow from the portrait chooser through camera or gallery to
 * the crop screen and end in headBitmap and headDeleted, which saveContact reads.
 */
package ws.cysano.im.ui.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.MatchedFriendDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.BidirectionalMap;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactBackup;
import ws.cysano.im.model.contact.ContactDetails;
import ws.cysano.im.model.contact.ContactField;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.contact.SystemContactsAccess;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.local_crypto.Md5Hasher;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.call.CallLogUtil;
import ws.cysano.im.ui.chat.date.PhotoUtil;
import ws.cysano.im.ui.chat.sms.SmsUtil;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.others.CropPictureActivity;
import ws.cysano.im.ui.user.AddPortraitActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AvatarFiles;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.im.util.ContactLabelMaps;
import ws.cysano.im.util.ContactSaver;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneNumbers;
import ws.cysano.im.util.StringConvertUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Activity for new or edit contact.
 * Deal with two source: private contact, system contact
 */
public class ContactsDetailsEditActivity1 extends BaseActivity implements OnClickListener {
	private Button headEditButton;
	private ImageView headImage;
	private EditText nicknameEdit;

	//is encrypted checkbox
	private CheckBox encryptedBox;

	/**
	 * One vertical container per field type; addItemView appends each row's view here and
	 * removeItemView takes it out, keeping each container in step with its item list.
	 */
	private LinearLayout phoneContainer;
	private LinearLayout emailContainer;
	private LinearLayout addressContainer;
	private LinearLayout imContainer;
	private LinearLayout dayContainer;
	private LinearLayout otherContainer;

	//private layout
	private RelativeLayout nicknameLayout;
	/**
	 * Custom name field; visible only when the screen opens checked, and read back into customName
	 * only for contacts that were loaded as private.
	 */
	private EditText nicknameInput;

	//information labels
	private TextView tipView;

	//relative_layout container to add
	private RelativeLayout phoneAddLayout;
	private RelativeLayout emailAddLayout;
	private RelativeLayout addressAddLayout;
	private RelativeLayout imAddLayout;
	private RelativeLayout dayAddLayout;
	/**
	 * otherAddLayout is hidden while a note row exists, and dayAddLayout is hidden once the day
	 * rows use up every day label.
	 */
	private RelativeLayout otherAddLayout;

	/**
	 * Save button; the text watcher enables it only while hasAnyContent finds some non-blank text.
	 */
	private Button editButton;
	/**
	 * Shared by delete and convert: created lazily, shown before a worker thread starts, and
	 * dismissed and nulled by the handler on msgFinish or -2.
	 */
	private LoadingDialog operationDialog;
	/**
	 * Sent back in result intents under "group_id"; the local variables of the same name in
	 * saveContact and ConvertThread shadow this field.
	 */
	private int groupId;
	/**
	 * A codeFirst request that returns codeSecond is passed on as this activity's own result;
	 * resultChangedCode is the result set after a successful save.
	 */
	final int codeFirst = 1;
	final int codeSecond = 2;
	final int codeThird = 3;
	final int resultChangedCode = 99;
	/**
	 * Rows per field type in on-screen order; the last element drives pickDefaultLabel, and
	 * collectFormData reads each list in order.
	 */
	private List<ContactItemView> phoneItems = null;
	private List<ContactItemView> emailItems = null;
	private List<ContactItemView> addressItems = null;
	private List<ContactItemView> imItems = null;
	private List<ContactItemView> dayItems = null;
	private List<ContactItemView> otherItems = null;
	/**
	 * Maps field type (0 to 5) to its label ids, names and input hint title. It is loaded in
	 * loadFromIntent and must exist before any ContactItemView is built, because refreshView reads
	 * it.
	 */
	private Map<Integer, BidirectionalMap> labelMaps = null;
	/**
	 * Holds the most recently created row while it is added and filled.
	 */
	private ContactItemView currentItem = null;

	/**
	 * Defaults to -1 when the intent lacks the extra; it also keys the avatar file used after
	 * cropping and when deleting the photo.
	 */
	private long contactsId; //private_contacts's table id

	/**
	 * Optional number passed in to be added as an extra phone row; when set, tipView shows the
	 * add-number text.
	 */
	private String phoneNumber;
	private ContactList contactStore;

	/**
	 * Fixed at load time from the intent, unlike contact.isLocal, which saveContact flips when it
	 * moves the contact.
	 */
	private boolean isLocal; //from private_contact?from system contacts?
	/**
	 * Reused for the portrait chooser launch and for the result intent after a save.
	 */
	private Intent launchIntent;

	private ContactDetails contact;
	private AppDataManager appCore;
	private FriendList friendList;

	/**
	 * Date picker state: birthMonth holds a zero-based month before the dialog opens and a
	 * one-based month after a date is set.
	 */
	private int birthYear, birthMonth, birthDay;
	private String pickResult;
	/**
	 * Request codes must differ from portraitRequestCode (2) and codeFirst (1), because
	 * onActivityResult switches on all of them together.
	 */
	private static final int REQUEST_CAMERA = 4;
	private static final int REQUEST_GALLERY = 5;
	private static final int REQUEST_CROP = 6;
	private static final int DELETE_CONFIRM_DIALOG = 2;
	private String photoPath;// image file path for camera, gallery or crop
	/**
	 * Newly cropped avatar; null until a crop succeeds and again after a delete. buildHeadBytes
	 * saves it and onDestroy recycles it.
	 */
	private Bitmap headBitmap;

	/**
	 * Dialog types for showConvertDialog; the move button uses convertTipCode.
	 */
	private final int convertTipCode = 0x20000001;
	private final int convertSaveCode = 0x20000002;
	/**
	 * Request code for the portrait chooser. It is also passed to ConvertThread as fromType, so
	 * the handler's -2 branch knows the move started from this screen.
	 */
	private final int portraitRequestCode = 2;
	/**
	 * Handler message posted by DeleteThread when the delete is done.
	 */
	private final int msgFinish = 0x555;
	private boolean contactsUpdated = false;

	/**
	 * Set when the user deletes the photo and cleared by a successful crop; while true,
	 * saveContact gets null head bytes and deletes the stored photo.
	 */
	private boolean headDeleted;
	/**
	 * Passed to exportCallLogs by ConvertThread. The move confirmation and the delete-directly
	 * choice clear it; the keep choice leaves it true.
	 */
	private boolean keepOriginal = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KexinApp application = ((KexinApp) getApplication());
		if (!application.isStartupDone) {
			Logger.logInfo("MainActivity", "app not initialized, skip");
			this.finish();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.contacts_details_edit);

			appCore = AppDataManager.getInstance(this);
			contactStore = appCore.getGroups();
			friendList = appCore.getFriends();

			bindViews();
			loadFromIntent();
			showAddNumberTip();
			fillContactItems();
		}
	}

	/**
	 * Changes the tip text only when a number was passed in; otherwise the layout's own text
	 * stays.
	 */
	private void showAddNumberTip() {
		if (!StringUtil.isEmpty(phoneNumber)) {
			tipView.setText(R.string.pn_add_number_to_contact);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		Contact contact = null;
		if (isLocal) {
			// The local variable shadows the field, so the id is read through this.contact.
			contact = contactStore.getById(this.contact.contactId);
		} else {
			contact = SystemContactsAccess.getSimpleContactByContactId(this,
					this.contact.contactId);
		}
		if (contact == null) {
			this.finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart() {
		// Resumes the shared contacts manager while the screen is visible; onStop pauses it, so
		// the two calls stay paired.
		super.onStart();
		GenericService.contactsManager.resume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		GenericService.contactsManager.pause();
	}

	/**
	 * Every clickable control routes to this activity's onClick, and both nickname fields share
	 * textWatcher so that typing re-checks the save button. The item lists are created here, so
	 * pickDefaultLabel and addItemView must not run before this method.
	 */
	private void bindViews() {
		((Button) this.findViewById(R.id.contacts_details_edit_top_back_button)).setOnClickListener(this);

		editButton = (Button) this.findViewById(R.id.contacts_details_edit_top_edit_button);
		editButton.setOnClickListener(this);

		headImage = (ImageView) this.findViewById(R.id.contacts_details_edit_head_image);
		//upload the picture
		headImage.setOnClickListener(this);

		nicknameEdit = (EditText) this.findViewById(R.id.contacts_details_edit_nickname_textview);
		nicknameEdit.addTextChangedListener(textWatcher);

		encryptedBox = (CheckBox) this.findViewById(R.id.contacts_details_edit_encrypted_checkbox);

		phoneContainer = (LinearLayout) this.findViewById(R.id.contacts_details_edit_add_contact_phone_linearlayout);
		emailContainer = (LinearLayout) this.findViewById(R.id.contacts_details_edit_add_contact_email_linearlayout);
		addressContainer = (LinearLayout) this.findViewById(R.id.contacts_details_edit_add_contact_address_linearlayout);
		imContainer = (LinearLayout) this.findViewById(R.id.contacts_details_edit_add_contact_im_linearlayout);
		dayContainer = (LinearLayout) this.findViewById(R.id.contacts_details_edit_add_contact_day_linearlayout);
		otherContainer = (LinearLayout) this
				.findViewById(R.id.contacts_details_edit_add_contact_other_linearlayout);

		//private layout for nickname
		nicknameLayout = (RelativeLayout) findViewById(R.id.add_contact_item_nickname_relativelayout);
		nicknameInput = (EditText) findViewById(R.id.add_contact_item_nickname_edittext);
		nicknameInput.addTextChangedListener(textWatcher);

		tipView = (TextView) findViewById(R.id.contacts_details_edit_text);

		phoneAddLayout = (RelativeLayout) findViewById(R.id.contacts_details_edit_add_contact_phone_add_RelativeLayout);
		phoneAddLayout.setOnClickListener(this);

		emailAddLayout = (RelativeLayout) findViewById(R.id.contacts_details_edit_add_contact_email_add_RelativeLayout);
		emailAddLayout.setOnClickListener(this);

		addressAddLayout = (RelativeLayout) findViewById(R.id.contacts_details_edit_add_contact_address_add_RelativeLayout);
		addressAddLayout.setOnClickListener(this);

		imAddLayout = (RelativeLayout) findViewById(R.id.contacts_details_edit_add_contact_im_add_RelativeLayout);
		imAddLayout.setOnClickListener(this);

		dayAddLayout = (RelativeLayout) findViewById(R.id.contacts_details_edit_add_contact_day_add_RelativeLayout);
		dayAddLayout.setOnClickListener(this);

		otherAddLayout = (RelativeLayout) findViewById(R.id.contacts_details_edit_add_contact_other_add_RelativeLayout);
		otherAddLayout.setOnClickListener(this);

		//list
		phoneItems = new ArrayList<ContactItemView>();
		emailItems = new ArrayList<ContactItemView>();
		addressItems = new ArrayList<ContactItemView>();
		imItems = new ArrayList<ContactItemView>();
		dayItems = new ArrayList<ContactItemView>();
		otherItems = new ArrayList<ContactItemView>();

		moveButton = (Button) findViewById(R.id.move_button);
		moveButton.setOnClickListener(this);
		deleteButton = (Button) findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(this);
	}

	private Button moveButton;
	private Button deleteButton;

	/**
	 * Reads the extras "number", "contacts_id" (default -1), "contacts_from" (true for the private
	 * store, default true) and "isChecked" (defaults to the same value). A private contact is
	 * built through ContactDetails; a system contact is read through SystemContactsAccess.
	 */
	private void loadFromIntent() {
		appCore = AppDataManager.getInstance(this);

		Intent intent = getIntent();
		phoneNumber = intent.getStringExtra("number");
		contactsId = intent.getLongExtra("contacts_id", -1);
		isLocal = getIntent().getBooleanExtra("contacts_from", true);
		boolean isChecked = intent.getBooleanExtra("isChecked", isLocal);

		if (isLocal) {
			contact = new ContactDetails(contactsId, true, this);
		} else {
			contact = SystemContactsAccess.getContactDataByContactId(this, contactsId);
		}

		// isChecked sets both the checkbox and whether the custom name row is shown. If the user
		// later makes the checkbox disagree with contact.isLocal, saveContact moves the contact.
		if (isChecked) {
			nicknameLayout.setVisibility(View.VISIBLE);
			nicknameInput.setText(contact.customName);
			encryptedBox.setChecked(true);
		} else {
			nicknameLayout.setVisibility(View.GONE);
			encryptedBox.setChecked(false);
		}

		labelMaps = ContactLabelMaps.getContactTypeLabels(this);
	}

	/**
	 * Chooses the label id for a new row of the given type from that type's ids. With n labels and
	 * c existing rows it takes index c mod n, and once c reaches n it stays on the last label.
	 * When the last row's label id is 0 and c is below n, a random index is used instead. Note
	 * rows (type 4) never read the last row, so no random pick happens for them.
	 */
	private int pickDefaultLabel(int type) {
		// get all available labels for specific type
		List<Integer> availableLabels = labelMaps.get(type).getIds();

		int count = 0;
		int lastKey = -1;
		switch (type) {
		case 0:
			count = phoneItems.size();
			if (count > 0) {
				lastKey = phoneItems.get(count - 1).itemValue;
			}
			break;
		case 1:
			count = emailItems.size();
			if (count > 0) {
				lastKey = emailItems.get(count - 1).itemValue;
			}
			break;
		case 2:
			count = imItems.size();
			if (count > 0) {
				lastKey = imItems.get(count - 1).itemValue;
			}
			break;
		case 3:
			count = addressItems.size();
			if (count > 0) {
				lastKey = addressItems.get(count - 1).itemValue;
			}
			break;
		case 4:
			count = otherItems.size();
			break;
		case 5:
			count = dayItems.size();
			if (count > 0) {
				lastKey = dayItems.get(count - 1).itemValue;
			}
			break;
		default: //type other than 0-5
			break;
		}

		// Example with 3 labels: 1 row gives index 1, 2 rows give index 2, and 5 rows give index 2
		// through the cap below.
		int i = count % availableLabels.size();
		if (count >= availableLabels.size()) {
			i = availableLabels.size() - 1;
		} else if (lastKey != -1 && lastKey == 0) {
			Random rand = new Random();
			i = rand.nextInt(availableLabels.size());
		}

		int label = availableLabels.get(i);

		return label;
	}

	/**
	 * Names come in the order of the type's names list; a dialog index maps back through labelAt,
	 * so both must read the same list.
	 */
	private String[] labelsFor(int type) {
		BidirectionalMap typeLabels = labelMaps.get(type);
		List<String> availableLabels = typeLabels.getNames();
		return availableLabels.toArray(new String[0]);
	}

	/**
	 * Falls back to the generic "other" text when the name stored at that position is null.
	 */
	private String labelAt(int type, int i) {
		List<String> availableLabels = labelMaps.get(type).getNames();
		String label = availableLabels.get(i);
		if (label == null) {
			label = getResources().getString(R.string.im_tip_other);
		}

		return label;
	}

	/**
	 * Private contacts load a stored bitmap keyed by the contact id string; system contacts decode
	 * photo bytes. With no image the placeholder drawable is shown. Otherwise rounding is posted
	 * to the view's queue, and if it fails, including out of memory (caught as Throwable), the
	 * image already in the view stays.
	 */
	private void loadHeadImage() {
		Bitmap headBitmap = null;
		if (contact.isLocal) {
			headBitmap = contact.loadBitmap(contact.contactId + "");
		} else {
			byte[] imageBytes = contact.loadPhoto(this);
			if (imageBytes != null && imageBytes.length > 0) {
				headBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, null);
			}
		}

		if (headBitmap == null) {
			headImage.setImageResource(R.drawable.contact_friend_bg);
		} else {
			try {
				final Bitmap bitmap = headBitmap;
				headImage.post(new Runnable() {
					@Override
					public void run() {
						Bitmap scaledBitmap = null;
						try {
							if (bitmap != null) {
								scaledBitmap = BitmapUtil.toRoundedBitmap(bitmap, 2000);
							}
						} catch (Throwable e) {
							Logger.logError(PrivateContactDetailActivity.class.getSimpleName(),
									"BitmapUtil.toRoundCorner OOM");
						}
						if (scaledBitmap != null) {
							headImage.setImageBitmap(scaledBitmap);
						}
					}
				});
			} catch (Throwable e) {
				Logger.logException(e);
			}
		}
	}

	/**
	 * Adds one row per non-empty field in contact.allItems order; type 5 values go into the date
	 * text and all others into the edit box. A passed-in number adds one more phone row. At least
	 * one phone row and one email row are then guaranteed, so phoneItems.get(0) at the end cannot
	 * fail.
	 */
	private void fillContactItems() {
		loadHeadImage();

		nicknameEdit.setText(contact.displayName);

		for (ContactField field : contact.allItems) {
			if (StringUtil.isEmpty(field.value)) {
				continue;
			}

			currentItem = new ContactItemView(field.type, field.label);
			addItemView(currentItem);
			if (field.type == 5) {
				currentItem.labelView2.setText(field.value);
			} else {
				currentItem.inputEdit.setText(field.value);
			}
		}

		if (!StringUtil.isEmpty(phoneNumber)) {
			currentItem = new ContactItemView(0, pickDefaultLabel(0));
			addItemView(currentItem);
			currentItem.inputEdit.setText(phoneNumber);
		}

		if (phoneItems.isEmpty()) {
			currentItem = new ContactItemView(0, pickDefaultLabel(0));
			addItemView(currentItem);
		}
		if (emailItems.isEmpty()) {
			currentItem = new ContactItemView(1, pickDefaultLabel(1));
			addItemView(currentItem);
		}

		phoneItems.get(0).rowView.requestFocus();
	}

	/**
	 * With a new cropped bitmap, its bytes are also saved encrypted through the contact, using
	 * photoPath and regionId. Otherwise the stored photo bytes are read back, so a save without
	 * photo changes rewrites the current photo.
	 */
	private byte[] buildHeadBytes(Contact toBeSave) {
		byte[] headImageByte;
		if (headBitmap != null) {
			headImageByte = BitmapUtils.bitmapToBytes(headBitmap);
			contact.saveEncryptedPhoto(headImageByte, photoPath, this, toBeSave.regionId);
		} else {
			headImageByte = contact.loadPhoto(this);
		}
		return headImageByte;
	}

	/**
	 * Null here means the photo was deleted; saveContact then deletes instead of saving.
	 */
	private byte[] headBytesIfChanged(Contact toBeSave) {
		return headDeleted ? null : buildHeadBytes(toBeSave);
	}

	/**
	 * Linear search by contactsId; returns the first match, or null.
	 */
	private Friend findFriend(ArrayList<Friend> friendList, long contactsId) {
		for (Friend item : friendList) {
			if (item.contactsId == contactsId) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Runs on a worker thread. The lists are cleared and refilled from the form first, so the
	 * contact object reflects the screen. If the checkbox agrees with contact.isLocal, the contact
	 * is updated where it is and the photo is saved or deleted. Otherwise it is moved: unchecked
	 * moves a private contact to the system address book, checked moves a system contact into the
	 * private store, carrying friend links, SMS and call logs. Every path returns true, so the
	 * caller always posts message 0.
	 */
	private boolean saveContact() {
		resetContactLists(this.contact);
		collectFormData(this.contact);

		byte[] headImageByte = headBytesIfChanged(this.contact);

		if (contact.isLocal == encryptedBox.isChecked()) {
			contact.updateContact(this);
			if (headImageByte != null) {
				contact.savePhoto(headImageByte, this);
			} else {
				// delete head image
				contact.deletePhoto(this);
				// The avatar file is keyed by the contactsId from the intent.
				AvatarFiles.deleteAvatar(this, contactsId);
			}

			// Copies the edited fields onto the Contact object held by the private store, so
			// anything reading that store sees the change; modifiedTime is reset to 0.
			if (contact.isLocal) {
				//private_contact
				String displayName = nicknameEdit.getText().toString().trim();
				ContactList store = appCore.getGroups();
				Contact contactPrivate = store.getById(contact.contactId);
				contactPrivate.customName = contact.customName;
				contactPrivate.numbers = contact.numbers;
				contactPrivate.createdTime = contact.createdTime;
				contactPrivate.modifiedTime = 0;
				// Only a changed display name recomputes the sort key and re-sorts the store.
				if (!displayName.equals(contactPrivate.displayName)) {
					contactPrivate.displayName = displayName;
					contactPrivate.sortKey = StringConvertUtil.getConvertedText(displayName);
					if (store != null) {
						Collections.sort(store);
					}
				}
			}
		} else {
			Friend friend = null; //is friend in system_contact
			final SmsUtil smsUtil = new SmsUtil();
			final CallLogUtil callLogUtil = new CallLogUtil();
			if (!encryptedBox.isChecked()) {//move to system_contact
				ArrayList<Friend> friendArrayList = MatchedFriendDao.getByAuthorityId(
						AppDataManager.peekInstance().getCurrentUserId(), this);
				friend = findFriend(friendArrayList, contact.contactId);

				// The old id is kept because the SMS and call-log steps are keyed to it. Removal
				// from the private store must succeed before anything is inserted into the system
				// address book.
				long oldContactsId = -1;

				contact.isLocal = false;
				oldContactsId = contact.contactId;
				if (appCore.getGroups().removeContact(contact, this)) {
					long newContactId = SystemContactsAccess.insertContactDetails(this, contact);
					// The friend link is repointed only when the insert produced a positive id.
					// The third argument is true here and false for the opposite move.
					if (friend != null && newContactId > 0) {
						MatchedFriendDao.updateFriend(friend.id, newContactId, true, this);
						// The handler rebroadcasts matched-friend data.
						Message message2 = handler.obtainMessage();
						message2.what = msgRefresh;
						handler.sendMessage(message2);
					}

					// SMS are restored per non-empty number, all under the old private id.
					if (contact.numbers != null) {
						for (int i = 0; i < contact.numbers.size(); i++) {
							String number = contact.numbers.get(i).value;
							if (!StringUtil.isEmpty(number)) {
								smsUtil.restoreSmsForNumber(ContactsDetailsEditActivity1.this, number,
										appCore.getCurrentUserId(), oldContactsId);
							}
						}
					}

					callLogUtil.exportCallLogs(ContactsDetailsEditActivity1.this, contact, oldContactsId, true);
					//to be saved picture
					contact.savePhoto(headImageByte, ContactsDetailsEditActivity1.this);
				}
			} else {//move to private_contact
				ArrayList<Friend> friendArrayList = MatchedFriendDao.getByAuthorityId(
						AppDataManager.peekInstance().getCurrentUserId(), this);
				friend = findFriend(friendArrayList, contact.contactId);

				// The contact enters the private store only if at least one raw contact was
				// deleted; with a count of 0 this branch does nothing more.
				int count = SystemContactsAccess.deleteRawContactsByContactId(ContactsDetailsEditActivity1.this,
						contact.contactId);

				if (count > 0) {
					contact.isLocal = true;
					// addContact returns the new private id, held in a local that shadows the
					// field, and the friend link and SMS migration use it.
					long groupId = appCore.getGroups().addContact(contact.displayName, "", "", "", contact,
							contact, this);
					if (friend != null && groupId > 0) {
						MatchedFriendDao.updateFriend(friend.id, groupId, false, this);
						Message message2 = handler.obtainMessage();
						message2.what = msgRefresh;
						handler.sendMessage(message2);
					}

					//delete and save head image
					contact.deletePhoto(this);
					contact.savePhoto(headImageByte, this);

					smsUtil.migrateContact(ContactsDetailsEditActivity1.this, contact,
							appCore.getCurrentUserId(), groupId);
					callLogUtil.importCallLogs(ContactsDetailsEditActivity1.this, contact);
				}
			}
		}

		return true;
	}

	/**
	 * Copies form rows into the contact's lists, which must already be empty: resetContactLists
	 * has to run first or entries would be appended twice. Returns true on every path.
	 */
	private boolean collectFormData(ContactDetails contact) {
		// collect name
		String name = nicknameEdit.getText().toString().trim();
		contact.name.value = name;
		contact.displayName = name;
		// Uses the load-time isLocal, not the checkbox, so a contact loaded from the system
		// address book always gets an empty custom name.
		if (isLocal) {
			contact.customName = nicknameInput.getText().toString().trim();
		} else {
			contact.customName = "";
		}

		contact.sortKey = StringConvertUtil.getConvertedText(contact.name.value);

		// set once a phone number matches a friend
		boolean matched = false;

		//MD5
		Md5Hasher hasher = new Md5Hasher();

		//collect form data
		for (ContactItemView row : phoneItems) {
			ContactField item = new ContactField();
			item.label = row.itemValue;
			item.type = row.itemType;
			item.value = row.inputEdit.getText().toString().trim();
			// Phone rows with no digits are left out of numbers, but they still take part in
			// friend matching below.
			String extractedNumber = PhoneNumbers.digitsOnly(item.value);

			if (!StringUtil.isEmpty(extractedNumber)) {
				// md5Value holds two hashes separated by a space: one of all the digits, and one
				// of the result of stripLeadingDigits given the country code the parser reports.
				String md5Number = hasher.md5ToString(extractedNumber.getBytes());
				//calculate the country code
				short countryCode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(extractedNumber);
				//get prefix phone number (exclude the countryCode)
				String md5p_number = PhoneNumbers.stripLeadingDigits(extractedNumber, countryCode);
				String md5Number2 = hasher.md5ToString(md5p_number.getBytes());
				String md5Numbers = md5Number + " " + md5Number2;
				item.md5Value = md5Numbers;
				//save here
				contact.numbers.add(item);
			}

			// The first phone row, in list order, that matches any friend's number sets
			// createdTime to that friend's kID; later rows skip matching. With no match,
			// createdTime becomes 0.
			if (!matched) {
				for (Object entry : friendList) {
					Friend friend = (Friend) entry;
					if (friend != null && (PhoneNumbers.isSamePhoneNumber(friend.number, item.value, this))) {
						contact.createdTime = friend.kID;
						matched = true;
						break;
					}
				}
			}
		}
		if (!matched) {// no matching friend
			contact.createdTime = 0;
		}

		// Email, IM and date rows are kept even when blank, unlike phone rows.
		for (ContactItemView row : emailItems) {
			ContactField item = new ContactField();
			item.label = row.itemValue;
			item.type = row.itemType;
			item.value = row.inputEdit.getText().toString().trim();
			contact.emails.add(item);
		}
		// Addresses are stored as ContactBackup objects, with the label id in type and the text in
		// label.
		for (ContactItemView row : addressItems) {//address
			ContactBackup item = new ContactBackup();
			item.type = row.itemValue;
			item.label = row.inputEdit.getText().toString().trim();
			contact.addresses.add(item);
		}
		for (ContactItemView row : imItems) {
			ContactField item = new ContactField();
			item.label = row.itemValue;
			item.type = row.itemType;
			item.value = row.inputEdit.getText().toString().trim();
			contact.ims.add(item);
		}
		// Date rows read the date text view, because their edit box is hidden.
		for (ContactItemView row : dayItems) {
			ContactField item = new ContactField();
			item.label = row.itemValue;
			item.type = row.itemType;
			item.value = row.labelView2.getText().toString().trim();
			contact.events.add(item);
		}
		// The add button is hidden while a note row exists, so this normally sees one row; with
		// several, the last would win.
		for (ContactItemView row : otherItems) {
			contact.note = row.inputEdit.getText().toString().trim();
		}
		return true;
	}

	/**
	 * Empties each list in place, or creates it when null, so collectFormData can add to it; note
	 * ends up empty in both branches.
	 */
	private void resetContactLists(ContactDetails contact) {
		if (contact.numbers != null) {
			contact.numbers.clear();
		} else {
			contact.numbers = new ArrayList<ContactField>();
		}
		//empty emails
		if (contact.emails != null) {
			contact.emails.clear();
		} else {
			contact.emails = new ArrayList<ContactField>();
		}
		//empty ims
		if (contact.ims != null) {
			contact.ims.clear();
		} else {
			contact.ims = new ArrayList<ContactField>();
		}
		//empty addresses
		if (contact.addresses != null) {
			contact.addresses.clear();
		} else {
			contact.addresses = new ArrayList<ContactBackup>();
		}
		//empty events
		if (contact.events != null) {
			contact.events.clear();
		} else {
			contact.events = new ArrayList<ContactField>();
		}
		//empty notes
		if (contact.note != null) {
			contact.note = "";
		} else {
		    contact.note = new String();
		}
	}

	/**
	 * Shows the dialog as indeterminate and cancelable; the save path then makes it
	 * non-cancelable.
	 */
	private void showLoadingDialog(LoadingDialog dialog, Context context) {
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * True as soon as any single field has non-blank text. It is checked on every text change to
	 * enable the save button, and again before saving. The custom name counts only for contacts
	 * loaded as private.
	 */
	private boolean hasAnyContent() {//used for done or save button

		if (!"".equals(nicknameEdit.getText().toString().trim())) {//nickname
			return true;
		}

		if (isLocal && !"".equals(nicknameInput.getText().toString().trim())) {
			return true;
		}

		if (phoneItems != null && !phoneItems.isEmpty()) {//phone
			for (ContactItemView phone : phoneItems) {
				if (!"".equals(phone.inputEdit.getText().toString().trim())) {
					return true;
				}
			}
		}

		if (emailItems != null && !emailItems.isEmpty()) {//mail
			for (ContactItemView mail : emailItems) {
				if (!"".equals(mail.inputEdit.getText().toString().trim())) {
					return true;
				}
			}
		}

		if (addressItems != null && !addressItems.isEmpty()) {//address
			for (ContactItemView address : addressItems) {
				if (!"".equals(address.inputEdit.getText().toString().trim())) {
					return true;
				}
			}
		}

		if (imItems != null && !imItems.isEmpty()) {//im
			for (ContactItemView im : imItems) {
				if (!"".equals(im.inputEdit.getText().toString().trim())) {
					return true;
				}
			}
		}

		if (dayItems != null && !dayItems.isEmpty()) {//event
			for (ContactItemView day : dayItems) {
				if (!"".equals(day.inputEdit.getText().toString().trim())) {
					return true;
				}
			}
		}

		if (otherItems != null && !otherItems.isEmpty()) {//other/note
			for (ContactItemView other : otherItems) {
				if (!"".equals(other.inputEdit.getText().toString().trim())) {
					return true;
				}
			}
		}

		return false;

	}

	@Override
	public void onClick(View v) {
		if (!DoubleClickGuard.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.contacts_details_edit_head_image://upload the picture
				// The chooser is told a photo exists only when the view has a drawable and the
				// photo was not deleted.
				launchIntent = new Intent(this, AddPortraitActivity.class);
				if (headImage != null && headImage.getDrawable() != null && !headDeleted) {
					launchIntent.putExtra("getDrawable", "getDrawable");
				}
				launchIntent.putExtra("from", "ContactsDetailsEditActivity");
				startActivityForResult(launchIntent, portraitRequestCode);
				// The zoom transition replaces the default animation for the chooser launch.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
					new Object() {
						public void playTransition(Activity activity, int enterAnim, int exitAnim) {
							if (activity != null) {
								activity.overridePendingTransition(enterAnim, exitAnim);
							} else {
								ContactsDetailsEditActivity1.this.overridePendingTransition(enterAnim, exitAnim);
							}
						}
					}.playTransition(this, R.anim.zoomin, R.anim.zoomout);
				}
				break;

			case R.id.delete_button:
				showConfirmDialog(DELETE_CONFIRM_DIALOG);
				break;
			case R.id.move_button:
				// The move button asks for confirmation first; ConvertThread then does the work
				// with isSave false.
				showConvertDialog(convertTipCode, false, portraitRequestCode);
				break;

			case R.id.contacts_details_edit_top_back_button:
				KeyboardUtil.hideKeyboard(ContactsDetailsEditActivity1.this);
				this.finish();
				break;
			case R.id.contacts_details_edit_top_edit_button:
				KeyboardUtil.hideKeyboard(ContactsDetailsEditActivity1.this);
				// do nothing when every field is empty
				if (hasAnyContent()) {
					// The dialog is made non-cancelable so the user cannot leave while saveContact
					// runs on a plain thread; handler message 0 reports completion.
					submitDialog = new LoadingDialog(ContactsDetailsEditActivity1.this);
					showLoadingDialog(submitDialog, ContactsDetailsEditActivity1.this);
					submitDialog.setCancelable(false);
					new Thread() {
						@Override
						public void run() {
							if (saveContact()) {
								handler.sendEmptyMessage(0);
							}
						}
					}.start();

				}
				break;
			case R.id.contacts_details_edit_add_contact_phone_add_RelativeLayout:
				// Each add button creates a row with a rotating default label; IM is type 2 and
				// address type 3, matching the cases in pickDefaultLabel.
				currentItem = new ContactItemView(0, pickDefaultLabel(0));
				addItemView(currentItem);
				break;
			case R.id.contacts_details_edit_add_contact_email_add_RelativeLayout:
				currentItem = new ContactItemView(1, pickDefaultLabel(1));
				addItemView(currentItem);
				break;
			case R.id.contacts_details_edit_add_contact_address_add_RelativeLayout:
				currentItem = new ContactItemView(3, pickDefaultLabel(3));
				addItemView(currentItem);
				break;
			case R.id.contacts_details_edit_add_contact_im_add_RelativeLayout:
				currentItem = new ContactItemView(2, pickDefaultLabel(2));
				addItemView(currentItem);
				break;
			case R.id.contacts_details_edit_add_contact_day_add_RelativeLayout:
				currentItem = new ContactItemView(5, pickDefaultLabel(5));
				addItemView(currentItem);
				break;
			case R.id.contacts_details_edit_add_contact_other_add_RelativeLayout:
				// Notes have no label choice, so the label id is 0 and pickDefaultLabel is not
				// called.
				currentItem = new ContactItemView(4, 0);
				addItemView(currentItem);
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
		case codeFirst:
			switch (resultCode) {
			case codeSecond:
				this.setResult(codeSecond);
				break;

			default:
				break;
			}
			break;
		case portraitRequestCode:
			if (resultCode == RESULT_OK) {
				// The chooser answers with "takePhoto", "choosePhoto" or "deletePhoto"; any other
				// value leaves the state unchanged.
				pickResult = data.getStringExtra("result");
				if ("takePhoto".equals(pickResult)) {
					// camera temp out path
					photoPath = AvatarFiles.createPhotoPath();
					// start camera
					AvatarFiles.startCamera(this, photoPath, REQUEST_CAMERA);
				} else if ("choosePhoto".equals(pickResult)) {
					// start gallery to choose image
					AvatarFiles.startGallery(this, REQUEST_GALLERY);
				} else if ("deletePhoto".equals(pickResult)) {
					// Deleting clears the pending bitmap and path and sets headDeleted, so the
					// next save removes the stored photo.
					photoPath = null;
					if (headBitmap != null && !headBitmap.isRecycled()) {
						headBitmap.recycle();
						headBitmap = null;
					}
					headImage.setImageBitmap(null);
					headDeleted = true;
				}
			}
			break;

		// gallery
		case REQUEST_GALLERY:
			// A cancelled or empty gallery pick returns at once, before the camera case below.
			if (resultCode == RESULT_OK && data.getData() != null) {
				Uri uri = data.getData();

				// get the file path
				photoPath = AvatarFiles.getPathFromUri(this, uri);
			} else {
				return;
			}
			// the chosen image is cropped like a camera shot

		// fetch image
		case REQUEST_CAMERA:
			// Reached from the camera, or by fall-through from the gallery with photoPath already
			// set; in both cases resultCode is RESULT_OK here, so cropping starts.
			if (resultCode == RESULT_OK) {
				// remove the copy the camera left in the gallery
				PhotoUtil.deleteDuplicateGalleryImages(this, photoPath);

				// crop the image
				Intent intent = new Intent(this, CropPictureActivity.class);
				// "headPath" tells the crop screen which file to load; "come" names the caller.
				intent.putExtra("headPath", photoPath);
				intent.putExtra("come", "ContactsDetailsEditActivity");
				startActivityForResult(intent, REQUEST_CROP);
			}
			break;

		// crop screen
		case REQUEST_CROP:
			if (resultCode == RESULT_OK) {
				// The cropped image returns as bytes under "bitmap". photoPath is repointed to
				// this contact's avatar path, which buildHeadBytes later passes to
				// saveEncryptedPhoto.
				byte[] headBytes = data.getByteArrayExtra("bitmap");
				photoPath = AvatarFiles.getAvatarPath("" + contactsId);
				if (headBytes != null) {
					// The old bitmap is recycled before the new one is decoded; a failed decode
					// leaves headBitmap null and headDeleted unchanged.
					if (headBitmap != null && !headBitmap.isRecycled()) {
						headBitmap.recycle();
						headBitmap = null;
					}
					headBitmap = null;
					try {
						headBitmap = BitmapFactory.decodeByteArray(headBytes, 0, headBytes.length);
						headDeleted = false;
					} catch (Throwable ex) {
						Logger.logException(ex);
					}

					// The view's drawing cache is recycled before the rounded new image replaces
					// it.
					Bitmap cache = headImage.getDrawingCache();
					if (cache != null && !cache.isRecycled()) {
						cache.recycle();
					}
					if (headBitmap != null) {
						headImage.setImageBitmap(BitmapUtil.toRoundedBitmap(headBitmap, 2000));
					}
				}
			}
		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		// Frees the cropped avatar bitmap, if any, before the activity is destroyed.
		BitmapUtils.recycleBitmap(headBitmap);
		super.onDestroy();
	}

	/**
	 * Receives the label name or the formatted date chosen in showPicker.
	 */
	interface ValuePickCallback {
		void onValuePicked(String value);
	}

	/**
	 * Save progress dialog; handler message 0 dismisses it.
	 */
	private LoadingDialog submitDialog;

	/**
	 * Type 5 opens a date picker, and every other type opens a list of that type's label names.
	 * For dates, an empty label starts on today's date; otherwise the label must hold three
	 * dash-separated integers, year first.
	 */
	private void showPicker(final int type, final ValuePickCallback callback, String label) {
		if (type == 5) {

			if (StringUtil.isEmpty(label)) {
				Calendar calendar = Calendar.getInstance();
				birthYear = calendar.get(Calendar.YEAR);
				birthMonth = calendar.get(Calendar.MONTH);
				birthDay = calendar.get(Calendar.DAY_OF_MONTH);
			} else {
				String[] birthArr = label.split("-");

				birthYear = Integer.parseInt(birthArr[0]);
				// The stored month is one-based and the dialog wants a zero-based one, hence minus
				// one. Example: "1990-07-04" opens at year 1990, month index 6, day 4.
				birthMonth = Integer.parseInt(birthArr[1]) - 1;
				birthDay = Integer.parseInt(birthArr[2]);
			}

			final DatePickerDialog datepickerDialog = new DatePickerDialog(this,
					new OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							birthYear = year;
							// Converted back to a one-based month and zero-padded; year 2001,
							// monthOfYear 2 and day 9 give "2001-03-09".
							birthMonth = monthOfYear + 1;
							birthDay = dayOfMonth;

							String month, day;
							if (birthMonth < 10) {
								month = "0" + birthMonth;
							} else {
								month = "" + birthMonth;
							}
							if (birthDay < 10) {
								day = "0" + birthDay;
							} else {
								day = "" + birthDay;
							}
							String birthday = birthYear + "-" + month + "-" + day;
							callback.onValuePicked(birthday);
						}
					}, birthYear, birthMonth, birthDay);

			datepickerDialog.show();
		} else {
			// Items come from labelsFor(type), and the tapped index is mapped back with labelAt,
			// so both read the same names list.
			new AlertDialog.Builder(ContactsDetailsEditActivity1.this).setTitle(R.string.please_choose)
					.setItems(labelsFor(type), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String label = labelAt(type, which);
							callback.onValuePicked(label);
						}
					}).show();
		}
	}

	/**
	 * Only afterTextChanged acts: it sets the save button's enabled state and background, and
	 * touches them only when the state actually changes.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (hasAnyContent()) {
				if (!editButton.isEnabled()) {
					editButton.setEnabled(true);
					editButton.setBackgroundResource(R.drawable.new_bt_done_normal);
				}
			} else if (editButton.isEnabled()) {
				editButton.setEnabled(false);
				editButton.setBackgroundResource(R.drawable.new_bt_done_disable);
			}
		}
	};

	/**
	 * Handler message that broadcasts a change to matched-friend data; save, delete and convert
	 * send it after changing a friend link.
	 */
	private final int msgRefresh = 0x333;
	/**
	 * Created on the UI thread, so worker threads post here to touch views, dismiss dialogs and
	 * finish. Codes: 0 when a save is done, msgRefresh, msgFinish after a delete, and -2 after a
	 * convert.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0://success
				if (submitDialog != null && submitDialog.isShowing()) {
					submitDialog.dismiss();
				}
				// post updating UI broadcast
				BroadcastActions.sendBroadcast(BroadcastActions.actionUpdatePrivateContactInfo,
						ContactsDetailsEditActivity1.this);

				// This intent only carries data: it holds contact.contactId and contact.isLocal as
				// they stand after saving and is set as the result, not started.
				launchIntent = new Intent(ContactsDetailsEditActivity1.this, ContactsDetailsShowActivity1.class);
				launchIntent.putExtra("contacts_id", contact.contactId);
				launchIntent.putExtra("contacts_from", contact.isLocal);
				launchIntent.putExtra("contacts_update", true);

				setResult(resultChangedCode, launchIntent);

				finish();
				break;
			case msgRefresh: {
				BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateMatchfriendData,
						ContactsDetailsEditActivity1.this);
				break;
			}
			case msgFinish: {
				// The dialog is nulled so the next delete or convert builds a fresh one.
				if (operationDialog != null && operationDialog.isShowing()) {
					operationDialog.dismiss();
					operationDialog = null;
				}
				BroadcastActions.sendBroadcast(BroadcastActions.actionUpdatePrivateContactInfo,
						ContactsDetailsEditActivity1.this);
				Intent intent = new Intent();
				// "isFromHidden" reports the load-time store flag.
				intent.putExtra("isFromHidden", isLocal);
				intent.putExtra("group_id", groupId);
				intent.putExtra("contacts_update", contactsUpdated);
				setResult(RESULT_OK, intent);
				finish();
				break;
			}
			// Only a fromType equal to portraitRequestCode finishes the screen, and a result is
			// set only when "hasMove" reports a positive new id.
			case -2: {// convert finished
				BroadcastActions.sendBroadcast(BroadcastActions.actionUpdatePrivateContactInfo,
						ContactsDetailsEditActivity1.this);
				if (operationDialog != null && operationDialog.isShowing()) {
					operationDialog.dismiss();
					operationDialog = null;
				}
				Bundle b1 = msg.getData();
				if (b1 != null) {
					int fromFlag = b1.getInt("fromType", 0);
					boolean update = b1.getBoolean("hasMove", false);
					switch (fromFlag) {

					case portraitRequestCode: //from edit 
						if (update)//move completed
						{
							contactsId = contact.contactId;
							Intent it = new Intent(ContactsDetailsEditActivity1.this, FriendActivity.class);
							it.putExtra("group_id", groupId);
							it.putExtra("contacts_update", contactsUpdated);
							setResult(RESULT_OK, it);
						}
						finish();
						break;
					default:
						break;
					}
				}
				break;
			}
			default:
				break;
			}

		}
	};

	/**
	 * Only DELETE_CONFIRM_DIALOG is handled. The OK button is disabled before deleteContact, so a
	 * second tap cannot start a second delete thread.
	 */
	protected void showConfirmDialog(int type) {
		switch (type) {
		case DELETE_CONFIRM_DIALOG: {//delete this contact
			final MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(R.string.contacts_context_menu_delete); //delete contact
			dialog.setMessage(R.string.contacts_delete_context);
			OnClickListener PosListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					v.setEnabled(false);
					deleteContact();
					dialog.dismiss();
				}
			};

			dialog.setPositiveButton(R.string.ok, PosListener);
			dialog.setNegativeButton(R.string.cancel, null);
			dialog.show();
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Runs off the UI thread. It removes the contact from the private store, deletes SMS for each
	 * non-empty number, exports call logs with false, and drops the matched-friend record that
	 * pointed at this id, if any. It posts msgRefresh first when a friend was removed and then
	 * msgFinish, so the handler refreshes before it finishes.
	 */
	private class DeleteThread extends Thread {
		@Override
		public void run() {
			boolean sign = false;
			Contact oldContact = contact;
			Friend itFriend = null;

			int currentUserId = AppDataManager.peekInstance().getCurrentUserId();

			SmsUtil smsUtil = new SmsUtil();
			CallLogUtil callLogUtil = new CallLogUtil();

			// Friends are loaded before the removal; the lookup by the old id happens afterwards.
			ArrayList<Friend> friendArrayList = MatchedFriendDao.getByAuthorityId(currentUserId,
					ContactsDetailsEditActivity1.this);

			AppDataManager.peekInstance().getGroups()
					.removeContact(oldContact, ContactsDetailsEditActivity1.this);

			if (oldContact.numbers != null) {
				for (int i = 0; i < oldContact.numbers.size(); i++) {
					String number = oldContact.numbers.get(i).value;
					if (!StringUtil.isEmpty(number)) {
						smsUtil.deleteSmsForNumber(ContactsDetailsEditActivity1.this, number, currentUserId,
								oldContact.contactId);
					}
				}
			}
			callLogUtil.exportCallLogs(ContactsDetailsEditActivity1.this, oldContact, oldContact.contactId, false);

			itFriend = findFriend(friendArrayList, oldContact.contactId);
			if (itFriend != null) {
				MatchedFriendDao.deleteByLocalId(oldContact.contactId, ContactsDetailsEditActivity1.this);
				sign = true;
			}

			if (sign) {
				Message message2 = handler.obtainMessage();
				message2.what = msgRefresh;
				handler.sendMessage(message2);
			}

			/* sent message to activity */
			Message message = handler.obtainMessage();
			message.what = msgFinish;
			handler.sendMessage(message);
		}
	};

	/**
	 * Reuses operationDialog if one exists; the handler's msgFinish case dismisses it.
	 */
	private void deleteContact() {
		if (operationDialog == null) {
			operationDialog = new LoadingDialog(this);
			operationDialog.setCancelable(false);
		}
		operationDialog.show();
		new DeleteThread().start();
	}

	/**
	 * One editable field row. itemType is the field type (0 phone, 1 email, 2 IM, 3 address, 4
	 * note, 5 date) and itemValue the label id within labelMaps for that type. The constructor
	 * inflates the row, attaches the shared text watcher and its own click listener, then
	 * refreshView fills in the label and hint.
	 */
	class ContactItemView {
		int itemType;
		int itemValue;
		View rowView;
		TextView labelView;
		TextView labelView2;// for date text view
		EditText inputEdit;
		Button actionButton;

		public ContactItemView(int itemType, int itemValue) {
			this.itemType = itemType;
			this.itemValue = itemValue;
			this.rowView = getLayoutInflater().inflate(R.layout.add_contact_item, null);
			this.labelView = (TextView) this.rowView.findViewById(R.id.add_contact_item_mobile_textview);
			this.labelView2 = (TextView) this.rowView.findViewById(R.id.add_contact_item_mobile_textview2);
			this.inputEdit = (EditText) this.rowView.findViewById(R.id.add_contact_item_mobile_edittext);
			this.inputEdit.addTextChangedListener(textWatcher);
			this.actionButton = (Button) this.rowView.findViewById(R.id.add_contact_item_mobile_Button);
			this.actionButton.setOnClickListener(clickListener);
			refreshView();
		}

		/**
		 * The tapped view is disabled while the click is handled and enabled again afterwards;
		 * because the pickers only show a dialog and return, it is enabled again as soon as the
		 * dialog appears.
		 */
		private OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(final View v) {

				if (!DoubleClickGuard.isFastDoubleClick()) {// avoid double click
					v.setEnabled(false);//avoid frequently  click button

					switch (v.getId()) {
					case R.id.add_contact_item_mobile_Button:
						removeItemView(ContactItemView.this);
						break;

					case R.id.add_contact_item_mobile_textview:

						showPicker(itemType, new ValuePickCallback() {
							public void onValuePicked(String label) {
								labelView.setText(label);
								// The label id is looked up from the chosen name, so names within
								// one type need to be distinct for the id to be exact.
								itemValue = labelMaps.get(itemType).getIdByName(label);
								refreshView();
							}
						}, null);
						break;

					case R.id.add_contact_item_mobile_textview2:
						// Date rows pass the current date text so the picker opens on that date.
						showPicker(itemType, new ValuePickCallback() {
							public void onValuePicked(String label) {
								labelView2.setText(label);
							}
						}, ((TextView) v).getText().toString().trim());
						break;

					default:
						break;
					}
					v.setEnabled(true);
				}

			}
		};

		/**
		 * Non-note rows show the name for itemValue, or the generic "other" text if that id has no
		 * name, and use the type's title as the hint. Date rows move the click from the label to
		 * the date text and hide the edit box; phone and email rows get matching keyboards. Note
		 * rows get fixed label and hint text.
		 */
		private void refreshView() {
			if (itemType != 4) {
				String itemValueLabel = labelMaps.get(itemType).getNameById(itemValue);
				String inputTip = labelMaps.get(itemType).title;
				String bestLabel = getResources().getString(R.string.im_tip_other);
				if (itemValueLabel != null) {
					bestLabel = itemValueLabel;
				}
				labelView.setText(bestLabel);
				inputEdit.setHint(inputTip);
				labelView.setOnClickListener(clickListener);
				if (itemType == 5) {
					// Date rows keep a fixed label; only the date text opens a picker.
					labelView.setOnClickListener(null);
					labelView2.setOnClickListener(clickListener);
					inputEdit.setVisibility(View.GONE);
					labelView2.setVisibility(View.VISIBLE);
					labelView2.setHint(inputTip);
				} else if (itemType == 0) {
					inputEdit.setInputType(InputType.TYPE_CLASS_PHONE);
				} else if (itemType == 1) {
					inputEdit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				}
			} else {
				String phone = getResources().getString(R.string.note_tip_signin);
				String addcontacttip = getResources().getString(R.string.add_contact_other);
				inputEdit.setHint(addcontacttip);
				labelView.setText(phone);
			}
		}
	}

	/**
	 * Adds the row to both its type's list and its container, so list order equals screen order,
	 * then focuses it. Unknown types are ignored and the row stays detached.
	 */
	private void addItemView(ContactItemView item) {
		switch (item.itemType) {
		case 0: // phone number
			phoneItems.add(item);
			phoneContainer.addView(item.rowView);
			item.rowView.requestFocus();
			break;
		case 1: // email
			emailItems.add(item);
			emailContainer.addView(item.rowView);
			item.rowView.requestFocus();
			break;
		case 2: // IM
			imItems.add(item);
			imContainer.addView(item.rowView);
			item.rowView.requestFocus();
			break;
		case 3: // address
			addressItems.add(item);
			addressContainer.addView(item.rowView);
			item.rowView.requestFocus();
			break;
		case 4: // note
			otherItems.add(item);
			otherContainer.addView(item.rowView);
			item.rowView.requestFocus();
			if (otherItems.size() >= 1) { // only one note, hide the add other button
				otherAddLayout.setVisibility(View.GONE);
			}
			break;

		case 5: // Day 
			dayItems.add(item);
			dayContainer.addView(item.rowView);
			item.rowView.requestFocus();
			// Day rows are capped at the number of day labels.
			int dayMaxCount = labelMaps.get(5).getIds().size();
			if (dayItems.size() >= dayMaxCount) { // every day label used, hide the add day button
				dayAddLayout.setVisibility(View.GONE);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Reverses addItemView and shows the note or day add button again once the count drops below
	 * its cap. Removing the last phone row is allowed; fillContactItems only guarantees a phone
	 * row when the screen opens.
	 */
	private void removeItemView(ContactItemView item) {
		switch (item.itemType) {
		case 0:
			phoneItems.remove(item);
			phoneContainer.removeView(item.rowView);
			break;
		case 1:
			emailItems.remove(item);
			emailContainer.removeView(item.rowView);
			break;
		case 2:
			imItems.remove(item);
			imContainer.removeView(item.rowView);
			break;
		case 3:
			addressItems.remove(item);
			addressContainer.removeView(item.rowView);
			break;
		case 4:
			otherItems.remove(item);
			otherContainer.removeView(item.rowView);
			if (otherItems.size() < 1) {
				otherAddLayout.setVisibility(View.VISIBLE);
			}
			break;
		case 5:
			dayItems.remove(item);
			dayContainer.removeView(item.rowView);
			int dayMaxCount = labelMaps.get(5).getIds().size();
			if (dayItems.size() < dayMaxCount) {
				dayAddLayout.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Both dialog types start a ConvertThread after a fast-click check, showing the shared
	 * operation dialog first. isSave and requestCode are passed through unchanged; the choices
	 * differ only in whether they clear keepOriginal.
	 */
	private void showConvertDialog(int type, final boolean isSave, final int requestCode) {
		switch (type) {
		case convertTipCode: {

			MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(R.string.info);
			dialog.setMessage(R.string.pull_in_convert_tip1);

			OnClickListener posListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!DoubleClickGuard.isFastDoubleClick()) {
						keepOriginal = false;
						if (operationDialog == null) {
							operationDialog = new LoadingDialog(ContactsDetailsEditActivity1.this);
							operationDialog.setCancelable(false);
						}
						operationDialog.show();

						new ConvertThread(isSave, requestCode, false).start();
					}
				}
			};

			dialog.setNegativeButton(R.string.cancel, null);
			dialog.setPositiveButton(R.string.ok, posListener);
			dialog.show();
			break;
		}
		case convertSaveCode: {

			MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(R.string.info);
			dialog.setMessage(R.string.pull_in_convert_tip2);

			OnClickListener posListener = new OnClickListener() {//save
				@Override
				public void onClick(View v) {
					if (!DoubleClickGuard.isFastDoubleClick()) {
						if (operationDialog == null) {
							operationDialog = new LoadingDialog(ContactsDetailsEditActivity1.this);
							operationDialog.setCancelable(false);
						}
						operationDialog.show();

						new ConvertThread(isSave, requestCode, false).start();
					}

				}
			};

			OnClickListener negListener = new OnClickListener() {//not save delete directly from the contact

				@Override
				public void onClick(View v) {
					if (!DoubleClickGuard.isFastDoubleClick()) {
						keepOriginal = false;
						if (operationDialog == null) {
							operationDialog = new LoadingDialog(ContactsDetailsEditActivity1.this);
							operationDialog.setCancelable(false);
						}
						operationDialog.show();

						new ConvertThread(isSave, requestCode, false).start();
					}

				}
			};

			dialog.setNegativeButton(R.string.pull_in_convert_delete, negListener);
			dialog.setPositiveButton(R.string.pull_in_convert_save, posListener);
			dialog.show();
			break;

		}
		default:
			break;
		}
	}

	/**
	 * Saves or moves the contact through ContactSaver.saveContact, whose return value is a new id,
	 * where a positive value means success. When not saving, the old id is dropped from the
	 * filtered index, SMS for each number are deleted and call logs are exported with
	 * keepOriginal; when saving, SMS are migrated and call logs imported. It always ends by
	 * posting -2 with fromType and whether that id was positive.
	 */
	class ConvertThread extends Thread {
		boolean isSaveMode;
		int fromType;
		boolean showResult = false;

		ConvertThread(boolean isSave, int fromFlag, boolean b) {
			isSaveMode = isSave;
			fromType = fromFlag;
			showResult = b;
		}

		@Override
		public void run() {

			ArrayList<Friend> friendArrayList = MatchedFriendDao.getByAuthorityId(
					AppDataManager.peekInstance().getCurrentUserId(), ContactsDetailsEditActivity1.this);
			final SmsUtil smsUtil = new SmsUtil();

			Friend friend = findFriend(friendArrayList, contact.contactId);

			// The old id is captured before the save because the index removal, SMS deletion and
			// call-log export are keyed to it.
			long oldContactId = contact.contactId;
			long groupId = ContactSaver.saveContact(contact, isSaveMode, ContactsDetailsEditActivity1.this);
			if (!isSaveMode) {
				if (groupId > 0 && AppDataManager.peekInstance().getFilteredGroups() != null) {
					AppDataManager.peekInstance().getFilteredGroups().removeFromIndex(oldContactId);
				}
			}

			if (friend != null && groupId > 0) {
				MatchedFriendDao.updateFriend(friend.id, groupId, isSaveMode, ContactsDetailsEditActivity1.this);
				Message message2 = handler.obtainMessage();
				message2.what = msgRefresh;
				handler.sendMessage(message2);
			}

			if (groupId > 0) {
				if (isSaveMode) {
					smsUtil.migrateContact(ContactsDetailsEditActivity1.this, contact,
							appCore.getCurrentUserId(), groupId);
				} else {
					if (contact.numbers != null) {
						for (int i = 0; i < contact.numbers.size(); i++) {
							String number = contact.numbers.get(i).value;
							if (!StringUtil.isEmpty(number)) {
								smsUtil.deleteSmsForNumber(ContactsDetailsEditActivity1.this, number,
										appCore.getCurrentUserId(), oldContactId);
							}
						}
					}
				}
				if (isSaveMode) {
					new CallLogUtil().importCallLogs(ContactsDetailsEditActivity1.this, contact);
				} else {
					new CallLogUtil().exportCallLogs(ContactsDetailsEditActivity1.this, contact, oldContactId,
							keepOriginal);
				}
			}

			Message message = handler.obtainMessage();
			message.what = -2;
			message.arg1 = showResult ? 1 : 0;

			Bundle bundle = new Bundle();
			bundle.putInt("fromType", fromType);
			bundle.putBoolean("hasMove", (groupId > 0));
			message.setData(bundle);
			handler.sendMessage(message);
		}
	};

}
