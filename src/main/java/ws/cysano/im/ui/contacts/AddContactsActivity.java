/*
 * Screen for entering a new contact and saving it either to the phone's system contacts or to the
 * app's private contact list, chosen by the boolean "Contacts" intent extra. The activity builds
 * editable rows per field kind (phone, email, address, IM, date, note) as EntryRow objects kept
 * both in per-kind lists and in layout containers, and a shared TextWatcher enables the save
 * button whenever any row holds text. Saving runs buildContact on a background thread, which
 * writes the record to the chosen store; then the UI-thread Handler reports success or failure,
 * sets the activity result and finishes. The avatar is picked through a chain of activity results:
 * chooser, then camera or gallery, then crop.
 */
package ws.cysano.im.ui.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.BidirectionalMap;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactBackup;
import ws.cysano.im.model.contact.ContactDetails;
import ws.cysano.im.model.contact.ContactField;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.contact.SystemContactsAccess;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.local_crypto.Md5Hasher;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.call.CallLogUtil;
import ws.cysano.im.ui.chat.date.PhotoUtil;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.chat.sms.SmsUtil;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.others.CropPictureActivity;
import ws.cysano.im.ui.user.AddPortraitActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AvatarFiles;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.ContactLabelMaps;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneNumbers;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Serves as the click listener for the back, save, avatar and add-row views; per-row clicks go
 * through each EntryRow's own listener instead.
 */
public class AddContactsActivity extends BaseActivity implements
        OnClickListener {
    private TextView back;
    private TextView txt_title;
    private Button done;
    private ImageView head;
    private EditText fullName;
    private AppDataManager dataManager;
    private RelativeLayout nicknameLayout;
    private EditText nickname;
    private LinearLayout contactInfo_1;
    private LinearLayout contactInfo_2;
    private LinearLayout contactInfo_3;
    private LinearLayout contactInfo_4;
    private LinearLayout contactInfo_5;
    private LinearLayout contactInfo_6;
    private ImageView phone_Iv;
    private ImageView email_Iv;
    private ImageView address_Iv;
    private ImageView im_Iv;
    private ImageView day_Iv;
    private ImageView other_Iv;
    private boolean selectPhoto = false;// 是否选择了头像，头像存在两种方式，文件路径和二进制数据
    /**
     * Cropped avatar bytes from the crop screen's "bitmap" extra; saveContact writes them to the
     * chosen store after the contact exists.
     */
    private byte[] photo;
    /**
     * File path of the photo being cropped; saveContact later reuses it as the avatar path derived
     * from the new contact id.
     */
    private String photoPath;
    /**
     * Last choice returned by the avatar chooser: "takePhoto", "choosePhoto" or "deletePhoto".
     */
    private String photoAction;

    // 发送邀请短信的目标号码
    private String inviteTarget;

    /**
     * Date picker state; showPicker sets all three fields again on every DAY call, so values left
     * over from an earlier pick are never reused.
     */
    private int year;
    private int month;
    private int day;

    /**
     * Private contact list from AppDataManager; when null, loadIntentData finishes the activity
     * before any row is built.
     */
    private ContactList groups;
    /**
     * Field-kind codes used as keys into contactTypeLables and in the switch statements that route
     * rows to their lists and containers; their numeric order does not match the on-screen order
     * of the containers.
     */
    final int PHONE = 0;
    final int EMAIL = 1;
    final int ADDRESS = 3;
    final int IM = 2;
    final int DAY = 5;
    final int OTHER = 4;

    /**
     * Per-kind row lists, in screen order; loadIntentData creates them, and buildContact reads
     * them to fill the matching contact fields.
     */
    private List<EntryRow> phoneRows = null;
    private List<EntryRow> emailRows = null;
    private List<EntryRow> imRows = null;
    private List<EntryRow> AddressRows = null;
    private List<EntryRow> DayRows = null;
    private List<EntryRow> OtherRows = null;

    /**
     * Label maps per field kind, giving each kind's label names, label ids and hint title;
     * EntryRow, nextValueIndex and the picker all read it.
     */
    private Map<Integer, BidirectionalMap> contactTypeLables = null;

    /**
     * Holds the row most recently created by loadIntentData or one of the add buttons.
     */
    private EntryRow hotRow = null;

    private LoadingDialog loadingDialog;

    /**
     * True as soon as any field holds non-blank text after trimming; the whole-name field is
     * checked first and the scan stops at the first hit.
     */
    private boolean hasInput() {
        if (!"".equals(fullName.getText().toString().trim()))
            return true;
        // The nickname counts only for private contacts, because loadIntentData hides its layout
        // for phone contacts.
        if (!isPhoneContact) if (!"".equals(nickname.getText().toString().trim()))
            return true;
        if (phoneRows != null && !phoneRows.isEmpty()) {
            for (EntryRow phoneRow : phoneRows) {
                if (!"".equals(phoneRow.editText.getText().toString().trim()))
                    return true;
            }
        }
        if (emailRows != null && !emailRows.isEmpty()) {
            for (EntryRow emailRow : emailRows) {
                if (!"".equals(emailRow.editText.getText().toString().trim()))
                    return true;
            }
        }
        if (AddressRows != null && !AddressRows.isEmpty()) {
            for (EntryRow addressRow : AddressRows) {
                if (!"".equals(addressRow.editText.getText().toString().trim()))
                    return true;
            }
        }
        if (imRows != null && !imRows.isEmpty()) {
            for (EntryRow imRow : imRows) {
                if (!"".equals(imRow.editText.getText().toString().trim()))
                    return true;
            }
        }
        if (DayRows != null && !DayRows.isEmpty()) {
            for (EntryRow dayRow : DayRows) {
                if (!"".equals(dayRow.editText.getText().toString().trim()))
                    return true;
            }
        }
        if (OtherRows != null && !OtherRows.isEmpty()) {
            for (EntryRow otherRow : OtherRows) {
                if (!"".equals(otherRow.editText.getText().toString().trim()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Set from the "Contacts" extra; it picks the store in buildContact and saveContactToStore,
     * and whether the save path sends an invite and imports call logs.
     */
    public boolean isPhoneContact = false; // true是手机联系人，false私密好友

    /**
     * Number passed in the "number" extra; when present it is prefilled into the first phone row.
     */
    private String contactNo;

    /**
     * Id of the saved contact; the handler copies it from the message bundle, and returnResult
     * sends it back as "contactId".
     */
    private long couponid;

    /**
     * Built in the constructor, so it binds to the looper of the thread creating the activity (the
     * main thread); the save thread posts message 3 on success and 4 on failure.
     */
    private final Handler handler;
    private boolean dateViewFlag;
    private TextWatcher textWatcher;

    public AddContactsActivity() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Success: close the progress dialog, broadcast that private contact info
                    // changed, then return the new id to the caller.
                    case 3:
                        dismissLoadingDialog();

                        BroadcastActions.sendBroadcast(
                                BroadcastActions.actionUpdatePrivateContactInfo,
                                AddContactsActivity.this);
                        couponid = msg.getData().getLong("id");
                        dateViewFlag = msg.getData().getBoolean("isHidden");
                        // The first saved number goes back as an invite target only when it is
                        // set, PinyinHelper reports availability and PhoneUtil.simSelectionEnabled
                        // is on; every other path returns a null phone.
                        if (!StringUtil.isEmpty(inviteTarget)) {
                            if (PinyinHelper.isPinyinAvailable(AddContactsActivity.this)) {
                                if (PhoneUtil.simSelectionEnabled) {
                                    returnResult(inviteTarget);
                                } else {
                                    returnResult(null);
                                }
                            } else {
                                returnResult(null);
                            }
                        } else {
                            returnResult(null);
                        }

                        break;

                    // Failure: clear the invite target so it is not used on a later attempt, close
                    // the dialog and show a toast; the screen stays open for another try.
                    case 4:
                        inviteTarget = null;
                        dismissLoadingDialog();
                        Toast.makeText(AddContactsActivity.this, R.string.addnewcontacts_add_faild, Toast.LENGTH_SHORT).show();
                        break;

                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        };

        // One watcher is shared by the name field, the nickname field and every row's edit text,
        // so any edit rechecks all fields through hasInput.
        textWatcher = new TextWatcher() {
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
                // Enabled state and background change only when the state flips, so typing more
                // text into a non-empty form does not reset the drawable each time.
                if (hasInput()) {
                    if (!done.isEnabled()) {
                        done.setEnabled(true);
                        done.setBackgroundResource(R.drawable.new_bt_done_normal);
                    }
                } else {
                    if (done.isEnabled()) {
                        done.setEnabled(false);
                        done.setBackgroundResource(R.drawable.new_bt_done_disable);
                    }
                }
            }
        };
    }

    /**
     * 返回最后的结果
     *
     * @param phone 如果不为null，表示需要邀请该号码入会
     */
    private void returnResult(String phone) {
        // The intent goes back as result data only; setResult with RESULT_OK, then finish, hands
        // the contact id and optional "InvitePhone" to the caller.
        Intent intent = new Intent(AddContactsActivity.this,
                FriendActivity.class);
        intent.putExtra("contactId", couponid);
        if (!StringUtil.isEmpty(phone)) {
            intent.putExtra("InvitePhone", phone);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Clears the reference only after dismissing a showing dialog; saveContact always creates a
     * new dialog, so a stale reference is simply replaced.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /** 去除标题 */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_contact);

        // Views must be bound first, because loadIntentData sets the title and nickname visibility
        // and adds rows to the containers.
        bindViews();
        loadIntentData();
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is closed here so that a save still running when the screen closes
        // does not leave its window attached.
        dismissLoadingDialog();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();
        KeyboardUtil.hideKeyboard(AddContactsActivity.this);// 离开界面关闭软键盘。
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resumes the shared contacts manager while this screen is visible and pauses it again in
        // onStop; both calls are skipped when the service has not created it.
        if (GenericService.contactsManager != null) {
            GenericService.contactsManager.resume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (GenericService.contactsManager != null) {
            GenericService.contactsManager.pause();
        }
    }

    /**
     * Loads the group list, reads the intent extras, creates the six empty row lists and the label
     * maps, and then adds one phone row and one email row.
     */
    private void loadIntentData() {
        dataManager = AppDataManager.getInstance(this);
        groups = dataManager.getGroups();
        // Without a group list nothing can be saved, so the screen closes before any list or row
        // is created.
        if (groups == null) {
            finish();
        } else {
            Intent intent = getIntent();
            contactNo = intent.getStringExtra("number");
            isPhoneContact = intent.getBooleanExtra("Contacts", false);
            if (isPhoneContact) {
                txt_title.setText(R.string.pull_in_add_a_hidden);
                nicknameLayout.setVisibility(View.GONE);
            } else {
                txt_title.setText(R.string.pull_in_add_a_hidden);
                nicknameLayout.setVisibility(View.VISIBLE);
            }
            // The lists and label maps must exist before the first EntryRow, since nextValueIndex
            // and refreshRow both read them.
            phoneRows = new ArrayList<EntryRow>();
            emailRows = new ArrayList<EntryRow>();
            imRows = new ArrayList<EntryRow>();
            AddressRows = new ArrayList<EntryRow>();
            DayRows = new ArrayList<EntryRow>();
            OtherRows = new ArrayList<EntryRow>();
            contactTypeLables = ContactLabelMaps
                    .getContactTypeLabels(AddContactsActivity.this);

            // The first phone row gets the label id for index 0, because the phone list is still
            // empty at this point.
            hotRow = new EntryRow(PHONE, nextValueIndex(PHONE));
            addEntryView(hotRow);
            // Prefills the passed number; setText fires the shared watcher, so the save button is
            // enabled at once.
            if (!StringUtil.isEmpty(contactNo)) {

                hotRow.editText.setText(contactNo);
            }


            hotRow = new EntryRow(EMAIL, nextValueIndex(EMAIL));
            addEntryView(hotRow);

        }
    }

    /**
     * Looks up the fixed views and wires their listeners; the shared watcher already exists
     * because the constructor created it earlier.
     */
    private void bindViews() {
        back = (TextView) findViewById(R.id.add_contact_back_button);
        back.setOnClickListener(this);
        done = (Button) findViewById(R.id.add_contact_save_button);
        // The save button starts with the disabled background; the watcher swaps it once any field
        // has text.
        done.setBackgroundResource(R.drawable.new_bt_done_disable);
        done.setOnClickListener(this);
        txt_title = (TextView) findViewById(R.id.add_contact_title_textview);
        fullName = (EditText) findViewById(R.id.add_contact_fullname_textview);
        fullName.addTextChangedListener(textWatcher);
        head = (ImageView) findViewById(R.id.contacts_details_edit_head_image);
        head.setOnClickListener(this);

        nicknameLayout = (RelativeLayout) findViewById(R.id.add_contact_item_nickname_relativelayout);
        nickname = (EditText) findViewById(R.id.add_contact_item_nickname_edittext);

        nickname.addTextChangedListener(textWatcher);
        contactInfo_1 = (LinearLayout) findViewById(R.id.add_contact_phone_linearlayout);
        contactInfo_2 = (LinearLayout) findViewById(R.id.add_contact_email_linearlayout);
        contactInfo_3 = (LinearLayout) findViewById(R.id.add_contact_address_linearlayout);
        contactInfo_4 = (LinearLayout) findViewById(R.id.add_contact_im_linearlayout);
        contactInfo_5 = (LinearLayout) findViewById(R.id.add_contact_day_linearlayout);
        contactInfo_6 = (LinearLayout) findViewById(R.id.add_contact_other_linearlayout);

        phone_Iv = (ImageView) findViewById(R.id.add_contact_phone_add_Imageview);
        phone_Iv.setOnClickListener(this);
        email_Iv = (ImageView) findViewById(R.id.add_contact_email_add_Imageview);
        email_Iv.setOnClickListener(this);
        address_Iv = (ImageView) findViewById(R.id.add_contact_address_add_Imageview);
        address_Iv.setOnClickListener(this);
        im_Iv = (ImageView) findViewById(R.id.add_contact_im_add_Imageview);
        im_Iv.setOnClickListener(this);
        day_Iv = (ImageView) findViewById(R.id.add_contact_day_add_Imageview);
        day_Iv.setOnClickListener(this);
        other_Iv = (ImageView) findViewById(R.id.add_contact_other_add_Imageview);
        other_Iv.setOnClickListener(this);
    }

    /**
     * Request codes for startActivityForResult, matched in onActivityResult: chooser, camera,
     * gallery and crop.
     */
    final int SHOW_DIALOG = 5;
    final int PICK_PHOTO = 6;
    final int CHOOSE_PHOTO = 7;
    final int CROP_PHOTO = 8;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The chooser result selects the next step: the camera writes to a new file path, the
            // gallery returns a content Uri, and delete clears every avatar state.
            case SHOW_DIALOG:
                if (resultCode == Activity.RESULT_OK) {
                    photoAction = data.getStringExtra("result");
                    // 头像拍照
                    if ("takePhoto".equals(photoAction)) {
                        photoPath = AvatarFiles.createPhotoPath();
                        AvatarFiles.startCamera(this, photoPath, PICK_PHOTO);
                    } else if ("choosePhoto".equals(photoAction)) {
                        AvatarFiles
                                .startGallery(this, CHOOSE_PHOTO);
                    }
                    // 删除头像。
                    else if ("deletePhoto".equals(photoAction)) {
                        photoPath = null;
                        photo = null;
                        head.setImageBitmap(null);
                        selectPhoto = false;
                    }
                }
                break;
            // A gallery pick resolves its Uri to a file path and then falls through into the
            // camera case, so both sources end in the same crop step.
            case CHOOSE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    photoPath = AvatarFiles.getPathFromUri(
                                    this, data.getData());
                } else {
                    // A cancelled gallery pick returns here, before the fall-through, so no crop
                    // starts without a path.
                    return;
                }
                // 选择图片后同样进入裁剪
            // 头像拍照后,裁剪
            case PICK_PHOTO:
                // Runs for a camera shot and for a gallery pick alike; photoPath already points at
                // the image to crop.
                if (resultCode == Activity.RESULT_OK) {
                    PhotoUtil.deleteDuplicateGalleryImages(this,
                            photoPath);
                    Intent intent = new Intent(this, CropPictureActivity.class);
                    intent.putExtra("headPath", photoPath);
                    intent.putExtra("come", "AddContactsActivity");
                    startActivityForResult(intent, CROP_PHOTO);
                }
                break;
            // The crop screen returns the image bytes under the "bitmap" extra; selectPhoto is set
            // on RESULT_OK whether or not the bytes decode.
            case CROP_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    selectPhoto = true;
                    photo = data.getByteArrayExtra("bitmap");
                    Bitmap tempIcon = null;
                    if (photo != null) {
                        try {
                            // Decoding errors are caught as Throwable, so the rounded avatar is
                            // skipped rather than ending the activity.
                            tempIcon = BitmapFactory.decodeByteArray(photo, 0,
                                    photo.length);
                        } catch (Throwable e) {
                            Logger.logError(e);
                        }
                    }
                    // Any drawing-cache bitmap still held by the avatar view is recycled before
                    // the new image replaces it.
                    Bitmap bitmap = head.getDrawingCache();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    if (tempIcon != null) {
                        head.setImageBitmap(BitmapUtil.toRoundedBitmap(
                                tempIcon, 2000));
                    }
                }
                break;
            default:
                break;
        }
    }

    // picker
    interface PickCallback {
        /**
         * Receives the chosen text: a label name from the list dialog, or a "yyyy-MM-dd" date from
         * the date dialog.
         */
        void onPicked(String choice);
    }

    /**
     * Date fields open a DatePickerDialog seeded from the date string, or from today when it is
     * empty; every other kind gets a list dialog of the kind's label names.
     */
    private void showPicker(final int type, final PickCallback callback,
                            String date) {
        if (type == DAY) {
            if (StringUtil.isEmpty(date)) {
                Calendar c = Calendar.getInstance();
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH);
                day = c.get(Calendar.DAY_OF_MONTH);
            } else {
                // The date text must have the form year-month-day with numeric parts; a different
                // form makes the split or parseInt throw.
                String[] tempStrings = date.split("-");
                year = Integer.parseInt(tempStrings[0]);
                // DatePickerDialog months start at 0, so the stored month is lowered by one; for
                // "2020-03-05" the dialog opens with year 2020, month 2 and day 5.
                month = Integer.parseInt(tempStrings[1]) - 1;
                day = Integer.parseInt(tempStrings[2]);
            }
            DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                    new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            AddContactsActivity.this.year = year;
                            // The month is turned back to 1-based and both month and day get a
                            // leading zero below ten; picking month index 2, day 5 of 2020 yields
                            // "2020-03-05".
                            AddContactsActivity.this.month = monthOfYear + 1;
                            AddContactsActivity.this.day = dayOfMonth;
                            String fullDate;
                            String monthStr;
                            String dayStr;

                            if (AddContactsActivity.this.month < 10) {
                                monthStr = "0" + AddContactsActivity.this.month;
                            } else {
                                monthStr = "" + AddContactsActivity.this.month;
                            }
                            if (AddContactsActivity.this.day < 10) {
                                dayStr = "0" + AddContactsActivity.this.day;
                            } else {
                                dayStr = "" + AddContactsActivity.this.day;
                            }
                            fullDate = AddContactsActivity.this.year + "-"
                                    + monthStr + "-" + dayStr;
                            callback.onPicked(fullDate);
                        }
                    }, year, month, day);
            datePickerDialog.show();
        } else {
            // The list is built from getLabels, so the dialog's "which" index lines up with
            // getLabel for the same kind.
            new AlertDialog.Builder(AddContactsActivity.this)
                    .setTitle(R.string.please_choose)
                    .setItems(getLabels(type),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Converts the clicked position back into its label name; the
                                    // callback then maps the name to an id.
                                    String choice = getLabel(type, which);
                                    callback.onPicked(choice);
                                }
                            }).show();
        }
    }

    /**
     * 返回对应类型的所有名字, 类型在EntryRow的构造方法中
     */
    private String[] getLabels(final int type) {
        // Label names in map order; the dialog's positions follow this order.
        return contactTypeLables.get(type).getNames().toArray(new String[0]);
    }

    /**
     * 返回指定类型的名字
     */
    private String getLabel(final int type, final int position) {
        // Same list as getLabels, read at one position, so a dialog index maps directly to its
        // name.
        return contactTypeLables.get(type).getNames().get(position);
    }

    /**
     * Only for private contacts with at least one number: sends the invite SMS through SmsUtil,
     * then imports call logs for the saved contact.
     */
    private void inviteSavedContact(ContactDetails friend) {
        if (friend == null || friend.numbers == null || friend.numbers.isEmpty()) {
            return;
        }
        SmsUtil inviteContacts = new SmsUtil();
        // 发送邀请短信
        inviteContacts.migrateContact(this, friend, dataManager.getCurrentUserId(),
                friend.contactId);

        // 重新导入通话记录
        CallLogUtil callLogUtil = new CallLogUtil();
        // Runs after the SMS step on the same save thread.
        callLogUtil.importCallLogs(this, friend);
    }

    /**
     * Shows a blocking progress dialog and does all storage work on a new thread; the result
     * reaches the UI only through the handler.
     */
    private void saveContact() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getResources().getString(R.string.addnewcontacts_insaving));
        loadingDialog.setIndeterminate(true);
        // Not cancelable, so the user cannot leave the dialog while the save thread is still
        // writing.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    // buildContact writes the record to its store; saveContact treats a contactId
                    // above zero on the returned object as success.
                    ContactDetails contact = buildContact();
                    long contactId = contact.contactId;
                    // A contactId of zero or less is reported as failure (message 4) with no photo
                    // or invite step.
                    if (contactId > 0) {
                        int type = 1;
                        if (isPhoneContact) {
                            // Contacts
                            type = -1;
                            // For phone contacts the photo is attached to the system contact found
                            // by id; no invite SMS is sent.
                            saveContactToStore(contactId, false);
                        } else {
                            saveContactToStore(contactId, true);
                            // For private contacts the avatar path comes from the new id, and the
                            // photo is also written in encrypted form with the contact's regionId.
                            photoPath = AvatarFiles.getAvatarPath(contactId
                                    + "");
                            if (photo != null) contact.saveEncryptedPhoto(photo,
                                        photoPath, AddContactsActivity.this, contact.regionId);
                            inviteSavedContact(contact);
                        }
                        if (contact != null && contact.numbers != null && !contact.numbers.isEmpty()) {
                            // The first saved number becomes the invite target. The handler passes
                            // it on only when isPinyinAvailable and simSelectionEnabled both hold.
                            inviteTarget = contact.numbers.get(0).value;
                        }
                        // The bundle carries the new id and "isHidden", which is true for private
                        // contacts; the handler reads both on the UI thread.
                        Message message = handler.obtainMessage();
                        message.what = 3;
                        message.arg1 = type;
                        Bundle bundle = new Bundle();
                        bundle.putLong("id", contactId);
                        bundle.putBoolean("isHidden",
                                !AddContactsActivity.this.isPhoneContact);
                        message.setData(bundle);
                        handler.sendMessage(message);

                    } else {
                        // Any failure, including a Throwable from the storage calls, ends as
                        // message 4, so the dialog is always closed and the screen stays usable.
                        handler.sendEmptyMessage(4);
                    }

                } catch (Throwable e) {
                    handler.sendEmptyMessage(4);
                }

            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        // DoubleClickGuard drops a click that follows too soon after the previous one, which keeps
        // a double tap from saving twice or adding two rows.
        if (!DoubleClickGuard.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.add_contact_back_button:
                    finish();
                    break;
                case R.id.add_contact_save_button:
                    // Analytics are reported only for private contacts, and before the input
                    // check, so an empty save attempt is counted too.
                    if (!isPhoneContact) {
                        AnalyticsReporter.trackFirstRun(
                                AddContactsActivity.this, "Validate");
                    }
                    // With no text in any field the save click does nothing.
                    if (hasInput()) {
                        // A private save while the group list is still empty shows a warning
                        // first, and saveContact runs only after the OK button.
                        if (!isPhoneContact && groups.isEmpty()) {
                            MessageDialog messageDialog = new MessageDialog(
                                    this);
                            messageDialog
                                    .setTitle(R.string.warning);
                            messageDialog
                                    .setMessage(R.string.pull_in_add_contact_firsttime);
                            messageDialog.alignMessageLeft();
                            messageDialog.setSinglePositiveButton(R.string.ok,
                                    new OnClickListener() {

                                        @Override
                                        public void onClick(View arg0) {
                                            saveContact();
                                        }
                                    });
                            messageDialog.show();
                        } else {
                            saveContact();
                        }
                    }
                    break;
                case R.id.contacts_details_edit_head_image:
                    {
                        // Opens the avatar chooser; "selectedPhoto" tells it whether a photo is
                        // already set, and the reply comes back as SHOW_DIALOG.
                        Intent intent = new Intent(this,
                                AddPortraitActivity.class);
                        intent.putExtra("from", "AddContactsActivity");
                        intent.putExtra("selectedPhoto", selectPhoto);
                        startActivityForResult(intent, SHOW_DIALOG);
                    }
                    break;
                case R.id.add_contact_phone_add_Imageview:
                    // Each add button creates a row whose label id follows the row count of that
                    // kind, as computed by nextValueIndex.
                    hotRow = new EntryRow(PHONE, nextValueIndex(PHONE));
                    addEntryView(hotRow);
                    break;
                case R.id.add_contact_email_add_Imageview:
                    hotRow = new EntryRow(EMAIL, nextValueIndex(EMAIL));
                    addEntryView(hotRow);
                    break;
                case R.id.add_contact_address_add_Imageview:
                    hotRow = new EntryRow(ADDRESS, nextValueIndex(ADDRESS));
                    addEntryView(hotRow);
                    break;
                case R.id.add_contact_im_add_Imageview:
                    hotRow = new EntryRow(IM, nextValueIndex(IM));
                    addEntryView(hotRow);
                    break;
                case R.id.add_contact_day_add_Imageview:
                    hotRow = new EntryRow(DAY, nextValueIndex(DAY));
                    addEntryView(hotRow);
                    break;
                case R.id.add_contact_other_add_Imageview:
                    // The note row always uses id 0 and is not looked up in the label map;
                    // addEntryView hides its add button after the first note row.
                    hotRow = new EntryRow(OTHER, 0);
                    addEntryView(hotRow);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 保存头像到联系人。
     */
    private void saveContactToStore(long id, boolean inner) {
        // Looks up the saved contact in the private list or in the system contacts, depending on
        // inner, and attaches the photo only when both the photo and the contact exist.
        Contact contact = null;
        if (inner) {
            contact = groups.getById(id);
        } else {
            contact = SystemContactsAccess.getSimpleContactByContactId(this, id);
        }
        if (photo != null && contact != null) {
            contact.savePhoto(photo, AddContactsActivity.this);
        }
    }

    /**
     * Copies every non-blank row into a ContactDetails, links it to a matching friend, then writes
     * it to the system contacts or the private list.
     */
    private ContactDetails buildContact() {
        ContactDetails contact = new ContactDetails();
        contact.displayName = fullName.getText().toString().trim();
        contact.nickname = nickname.getText().toString().trim();

        contact.numbers = new ArrayList<ContactField>();

        // Each phone row is reduced to digits; rows that end up empty are skipped, so a row of
        // only spaces or symbols adds no number.
        for (EntryRow phone : phoneRows) {
            Md5Hasher hasher = new Md5Hasher();
            String value = phone.editText.getText().toString().trim();
            value = PhoneNumberUtils.digitsOnly(value);
            if (StringUtil.isEmpty(value)) continue;
            ContactField number = new ContactField();
            number.type = phone.valueId;
            // 输入的号码加上区号
            if (value.startsWith("1") && "CN".equals(PhoneUtil.getDomainName(this))) {
                // For example, with the CN domain "13812345678" becomes "8613812345678"; numbers
                // not starting with 1, or any number in another domain, are kept as entered.
                value = "86" + value;
            }
            number.value = value;

            String digits = PhoneNumbers.digitsOnly(value);
            if (!StringUtil.isEmpty(digits)) {
                // The full hash covers all digits; the second hash covers the digits after
                // PhoneNumbers.stripLeadingDigits with the region detected from them.
                String fullHash = hasher.md5ToString(digits.getBytes());
                int currentRegion = Integer.valueOf(PhoneNumberUtils.detectRegion(digits));
                String truncatedHash = hasher.md5ToString(PhoneNumbers
                        .stripLeadingDigits(digits, (short) currentRegion).getBytes());
                // Both hashes are stored in one string, separated by a single space.
                number.md5Value = fullHash + " " + truncatedHash;
            }
            contact.numbers.add(number);
        }

        /** email */
        contact.emails = new ArrayList<ContactField>();
        // Emails, IMs and addresses keep their trimmed text and the row's label id; blank rows are
        // skipped.
        for (EntryRow email : emailRows) {
            String value = email.editText.getText().toString().trim();
            if (StringUtil.isEmpty(value)) continue;
            ContactField cf = new ContactField();
            cf.type = email.valueId;
            cf.value = value;
            contact.emails.add(cf);
        }

        /** address */
        contact.addresses = new ArrayList<ContactBackup>();
        for (EntryRow address : AddressRows) {
            String value = address.editText.getText().toString().trim();
            if (StringUtil.isEmpty(value)) continue;
            ContactBackup cb = new ContactBackup();
            cb.type = address.valueId;
            // Address text goes in the label field of a ContactBackup rather than in a value
            // field.
            cb.label = value;
            contact.addresses.add(cb);
        }

        /** IM */
        contact.ims = new ArrayList<ContactField>();
        for (EntryRow im : imRows) {
            String value = im.editText.getText().toString().trim();
            if (StringUtil.isEmpty(value)) continue;
            ContactField cf = new ContactField();
            cf.type = im.valueId;
            cf.value = value;
            contact.ims.add(cf);
        }

        /** day */
        contact.events = new ArrayList<ContactField>();
        for (EntryRow day : DayRows) {
            // Date rows take their text from the second text view, because refreshRow hides their
            // edit text and shows the date view instead.
            String value = day.valueText2.getText().toString().trim();
            if (StringUtil.isEmpty(value)) continue;
            ContactField cf = new ContactField();
            cf.type = day.valueId;
            cf.value = value;
            contact.events.add(cf);
        }

        /** other */
        for (EntryRow other : OtherRows) {
            // Each non-blank note row overwrites contact.note, so the last one wins; with one note
            // row the result is the same.
            String value = other.editText.getText().toString().trim();
            if (StringUtil.isEmpty(value)) continue;
            contact.note = value;
        }

        // Runs before the contact is stored, so the stored record already carries the linked
        // friend id.
        linkExistingFriend(contact, this);

        // Phone contacts are inserted into the system contacts; private contacts get the current
        // user id as regionId and go into the private list.
        if (isPhoneContact) {
            // 为系统联系人，保存到手机
            SystemContactsAccess.insertContactDetails(this, contact);
            // isLocal marks which store received the record: false for the system contacts, true
            // for the private list.
            contact.isLocal = false;

        } else {
            // 为私密好友，保存到私密联系人库
            contact.regionId = AppDataManager.getInstance(
                    AddContactsActivity.this).getCurrentUserId();
            // The nickname is passed as the raw field text, whereas contact.nickname above holds
            // the trimmed text.
            groups.addContact(contact.displayName,
                    "", "", nickname.getText().toString(),
                    contact, contact, this);


            contact.isLocal = true;

        }
        // The same object goes back to saveContact, which reads its contactId, numbers and
        // regionId.
        return contact;
    }

    /**
     * Links the contact to the first friend whose number matches any of its numbers. createdTime 0
     * means not linked yet, and the loop stops once it is set.
     */
    private void linkExistingFriend(ContactDetails contact, Context context) {
        // Scans numbers in order until one matches a friend; the friend list is fetched again for
        // each number checked.
        for (ContactField number : contact.numbers) {
            // Once createdTime is non-zero the outer loop stops; with numbers [A, B] where only B
            // matches, A scans every friend and B sets the id.
            if (contact.createdTime == 0) {
                List<Friend> friends = AppDataManager.getInstance(context)
                        .getFriends();
                for (Friend friend : friends) {
                    if (number != null && friend != null) {
                        // Numbers are compared with PhoneNumbers.isSamePhoneNumber rather than by
                        // string equality.
                        if (PhoneNumbers.isSamePhoneNumber(number.value, friend.number, context)) {
                            contact.createdTime = friend.kID;
                            break;
                        }
                    }
                }
            } else {
                break;
            }
        }
    }

    /**
     * 获取指定类型的下一个值类型的顺序,
     * 根据当前的值类型的顺序判断
     *
     * @return 下一个值类型的顺序
     */
    private int nextValueIndex(int type) {
        // Returns the label id for the next row of the kind: the id at the current row count, or
        // the last id once the count reaches the number of ids.
        List<Integer> ids = contactTypeLables.get(type).getIds();
        int size = 0;
        switch (type) {
            case PHONE:
                size = phoneRows.size();
                break;
            case EMAIL:
                size = emailRows.size();
                break;
            case IM:
                size = imRows.size();
                break;
            case ADDRESS:
                size = AddressRows.size();
                break;
            case DAY:
                size = DayRows.size();
                break;
            case OTHER:
                size = OtherRows.size();
                break;
            default:
                break;
        }
        // The label map for the kind must hold at least one id, because its size is the modulus
        // here.
        int index = size % ids.size();
        // With ids [a, b, c], counts 0, 1 and 2 give a, b and c, and counts 3 and above keep
        // giving c; below the size the modulo leaves the count unchanged.
        return ids.get(size >= ids.size() ? ids.size() - 1 : index);
    }

    private void addEntryView(EntryRow entryRow) {
        // Adds the row to its kind's list and its container; the list order is the order
        // buildContact saves in.
        switch (entryRow.type) {
            case PHONE:
                phoneRows.add(entryRow);
                contactInfo_1.addView(entryRow.rootView);
                break;
            case EMAIL:
                emailRows.add(entryRow);
                contactInfo_2.addView(entryRow.rootView);
                break;
            case IM:
                imRows.add(entryRow);
                contactInfo_4.addView(entryRow.rootView);
                break;
            case ADDRESS:
                AddressRows.add(entryRow);
                contactInfo_3.addView(entryRow.rootView);
                break;
            case OTHER:
                OtherRows.add(entryRow);
                contactInfo_6.addView(entryRow.rootView);
                // Only one note row can be added through the button, since the add icon hides
                // after the first.
                if (OtherRows.size() >= 1) {
                    other_Iv.setVisibility(View.GONE);
                }
                break;
            case DAY:
                DayRows.add(entryRow);
                contactInfo_5.addView(entryRow.rootView);
                // Date rows are capped at the number of date labels, so no two date rows share a
                // label through the add button.
                int size = contactTypeLables.get(DAY).getIds().size();
                if (DayRows.size() >= size) {
                    day_Iv.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    private void removeEntryView(EntryRow entryRow) {
        // Mirrors addEntryView: the row leaves its list and container, and the add icon for notes
        // or dates shows again once the count falls below its limit.
        switch (entryRow.type) {
            case PHONE:
                phoneRows.remove(entryRow);
                contactInfo_1.removeView(entryRow.rootView);
                break;
            case EMAIL:
                emailRows.remove(entryRow);
                contactInfo_2.removeView(entryRow.rootView);
                break;
            case IM:
                imRows.remove(entryRow);
                contactInfo_4.removeView(entryRow.rootView);
                break;
            case ADDRESS:
                AddressRows.remove(entryRow);
                contactInfo_3.removeView(entryRow.rootView);
                break;
            case OTHER:
                OtherRows.remove(entryRow);
                contactInfo_6.removeView(entryRow.rootView);
                if (OtherRows.size() < 1) {
                    other_Iv.setVisibility(View.VISIBLE);
                }
                break;
            case DAY:
                DayRows.remove(entryRow);
                contactInfo_5.removeView(entryRow.rootView);
                int size = contactTypeLables.get(DAY).getIds().size();
                if (DayRows.size() < size) {
                    day_Iv.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * One inflated input row: a label view, a second text view used for dates, an edit text and a
     * remove button; it keeps its kind and its chosen label id.
     */
    class EntryRow {
        int type; // PHONE, EMAIL, IM, ADDRESS, DAY, OTHER
        /**
         * Label id within contactTypeLables for this kind; saved as the field type in
         * buildContact.
         */
        int valueId;
        View rootView;
        TextView valueText; // 在name里显示
        /**
         * Holds the picked date for date rows; hidden for the other kinds.
         */
        TextView valueText2;
        EditText editText; // 在字段里输入
        /**
         * Remove button; it calls removeEntryView for this row.
         */
        Button actionButton;

        public EntryRow(int type, int valueId) {
            super();
            this.type = type;
            this.valueId = valueId;
            // Inflated without a parent; addEntryView attaches it to the matching container.
            rootView = getLayoutInflater().inflate(R.layout.add_contact_item,
                    null);
            valueText = (TextView) rootView
                    .findViewById(R.id.add_contact_item_mobile_textview);
            valueText2 = (TextView) rootView
                    .findViewById(R.id.add_contact_item_mobile_textview2);
            editText = (EditText) rootView
                    .findViewById(R.id.add_contact_item_mobile_edittext);
            // The row shares the activity's watcher, so typing here rechecks whether the save
            // button should be enabled.
            editText.addTextChangedListener(textWatcher);
            actionButton = (Button) rootView
                    .findViewById(R.id.add_contact_item_mobile_Button);
            // clickListener is a field initializer, and those run before this constructor body, so
            // it is already set here.
            actionButton.setOnClickListener(clickListener);
            refreshRow();
        }

        /**
         * Handles the label view, the date view and the remove button of this row, each behind the
         * same double-click guard.
         */
        private OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!DoubleClickGuard.isFastDoubleClick()) {
                    switch (v.getId()) {
                        // Picking a new label updates the shown name, maps it back to an id and
                        // refreshes the row's hint and listeners.
                        case R.id.add_contact_item_mobile_textview:
                            showPicker(type, new PickCallback() {
                                public void onPicked(String choice) {
                                    valueText.setText(choice);
                                    valueId = contactTypeLables
                                            .get(type).getIdByName(choice);
                                    refreshRow();
                                }
                            }, null);
                            break;
                        case R.id.add_contact_item_mobile_textview2:
                            // The date picker opens with the current date text of the view, or
                            // with today when it is blank.
                            showPicker(type, new PickCallback() {
                                public void onPicked(String choice) {
                                    valueText2.setText(choice);
                                }
                            }, ((TextView) v).getText().toString().trim());
                            break;
                        case R.id.add_contact_item_mobile_Button:
                            removeEntryView(EntryRow.this);
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        /**
         * Refresh the row according to type and valueId.
         */
        private void refreshRow() {
            // Every kind except the note takes its label name and hint from the label map; the
            // note uses two fixed strings.
            if (type != OTHER) {
                String name = contactTypeLables.get(type).getNameById(valueId);
                String hint = contactTypeLables.get(type).title;
                valueText.setText(name);
                editText.setHint(hint);
                valueText.setOnClickListener(clickListener);
                // Date rows swap the edit text for the date view and remove the label view's
                // listener, so their label stays at the id given at creation.
                if (type == DAY) {
                    valueText.setOnClickListener(null);
                    valueText2.setOnClickListener(clickListener);
                    editText.setVisibility(View.GONE);
                    valueText2.setVisibility(View.VISIBLE);
                    valueText2.setHint(hint);
                }

                // Phone rows get a phone-number keyboard; the other kinds keep the layout's input
                // type.
                if (type == PHONE) {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_CLASS_PHONE);
                }
            } else {
                // The note row is not looked up in the label map, which is why its id of 0 is
                // never resolved.
                String name = AddContactsActivity.this.getResources()
                        .getString(R.string.note_tip_signin);
                String hint = AddContactsActivity.this.getResources()
                        .getString(R.string.add_contact_other);
                editText.setHint(hint);
                valueText.setText(name);
            }
        }
    }
}
