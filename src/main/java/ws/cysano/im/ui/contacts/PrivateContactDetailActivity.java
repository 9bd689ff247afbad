/*
 * Shows one contact's details and lets the user call, message, invite, edit, delete or move the
 * contact between hidden storage and the system contacts. onCreate runs initViews, then initData
 * (which reads the intent extras and calls loadContact), then bindContactDetails, which adds one
 * ContactItemHolder row per non-blank field to a per-type layout, and then searchUsers, which
 * sends MD5-hashed numbers to the client instance. Deleting and moving run on worker threads that
 * post codes to handler. The handler runs on the UI thread: it dismisses progressDialog and then
 * finishes the page, opens the edit page or broadcasts a friend-data update. contactInfo,
 * isHidden, friend, progressDialog and deleteAfterCall are shared between the UI thread, these
 * threads and the dialogs.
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
import android.widget.FrameLayout;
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
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.calllog.CallRecord;
import ws.cysano.im.model.calllog.CallRecordList;
import ws.cysano.im.model.chat.BidirectionalMap;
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
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;
import ws.cysano.im.ui.view.ClickRelativelayout;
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
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

/**
 * Every top-level button registers this activity as its listener, so all of them go through the id
 * switch in onClick. Item rows use their own listeners.
 */
public class PrivateContactDetailActivity extends BaseActivity implements OnClickListener {
    /**
     * Passed as the caller tag to PrivateNumberUtils.selectPhoneForQuery from both the message
     * path and the call path of a phone row.
     */
    public static String activityTag = "ContactsDetailsShowActivity";

    // components defined in xml
    private ImageView avatarView;
    private TextView nameView;
    private TextView nicknameView;

    private LinearLayout nicknameContainer;
    private RelativeLayout inviteBottomLayout;
    private Button inviteButton;
    private Button moveButton;
    private Button deleteButton;

    private RelativeLayout smsLayout;
    private RelativeLayout voipLayout;
    private RelativeLayout nicknameLayout;
    private RelativeLayout recentCallsLayout;
    private RelativeLayout encryptedLayout;
    private TextView recentCallPhoneView;
    private TextView recentCallTimeView;
    private TextView recentCallDurationView;
    private TextView editButton;
    TextView kexinIdView;
    TextView alreadyFriendNicknameView;
    private CMCheckBox encryptedCheckBox;

    private FrameLayout callFrame;
    private FrameLayout messageFrame;
    private LinearLayout middleFmLayout;
    private LinearLayout rightPhoneLayout;

    private LinearLayout phoneLayout;
    private LinearLayout emailLayout;
    private LinearLayout addressLayout;
    private LinearLayout imLayout;
    private LinearLayout dayLayout;
    private LinearLayout otherLayout;
    private ClickRelativelayout backLayout;
    private TextView callSmsTipView;
    private TextView callSmsTip1View;


    /**
     * Each list holds the rows added to the matching layout below. addItemView appends to both
     * together, and the edit-result reload clears both together so that they stay in step.
     */
    private List<PrivateContactDetailActivity.ContactItemHolder> phoneItems = null;
    private List<PrivateContactDetailActivity.ContactItemHolder> emailItems = null;
    private List<PrivateContactDetailActivity.ContactItemHolder> addressItems = null;
    private List<PrivateContactDetailActivity.ContactItemHolder> imItems = null;
    private List<PrivateContactDetailActivity.ContactItemHolder> dayItems = null;
    private List<PrivateContactDetailActivity.ContactItemHolder> otherItems = null;


    /**
     * Points at contactInfo.allItems and is reassigned each time loadContact runs.
     * bindContactDetails walks it to build the rows.
     */
    private List<ContactField> contactItems;
    private ContactDetails contactInfo = null;
    /**
     * Label maps keyed by field type. bindItem looks up a row's subType in the map for its type to
     * get the caption text.
     */
    private Map<Integer, BidirectionalMap> fieldFormatters = null;
    /**
     * Holds the hidden-contact groups. onResume looks the contact up here by id, and onBackPressed
     * checks whether it is empty before a first move into hidden storage.
     */
    private ContactList hiddenContacts = null;
    private CallRecord callRecord;

    /**
     * The number from the last tapped phone row. It is read again by the SIM SMS dialog and by the
     * request-10 result in onActivityResult, so it must outlive the click.
     */
    private String selectedNumber;
    final int fromType = 5;
    /**
     * Passed to SaveContactThread by the back-press and move paths. The handler's -2 branch
     * matches it to finish the page.
     */
    private final int fromTypeBack = 2;
    /**
     * These two codes choose which dialog showConvertDialog builds. The first dialog can reopen
     * the method with the second code.
     */
    private final int convertPromptCode = 536870913;
    private final int convertSavePromptCode = 536870914;

    private AppDataManager appState;
    private int currentUserId;
    /**
     * Set from the "contacts_id" extra, with -1 when it is missing, and replaced by the edit
     * result.
     */
    private long contactId = 0;
    /**
     * Storage the contact was loaded from. It decides whether loadContact reads hidden or system
     * contacts, whether the call-log receiver is registered, and which existence check onResume
     * makes.
     */
    private boolean isHidden = false;
    /**
     * Only taken from the edit page's result, and handed back to the caller in every result intent
     * built here.
     */
    private boolean contactsUpdated = false;
    /**
     * Copied from the launching intent and returned unchanged in the result intents.
     */
    private int groupId;

    private IClientInstanceBase clientInstance;
    private Jucore jucore;
    private MyClientInstCallback clientCallback;
    /**
     * Handler code posted by DeleteContactThread as its last step. It closes the page with
     * RESULT_OK.
     */
    final private int refreshWhat = 1365;
    private FriendList friendManager;
    /**
     * Filled by the handler's case-6 branch from a message bundle. Only the first value is kept
     * while this is null. It is reset before each new search so that a later result can replace
     * it.
     */
    private Friend friend;
    /**
     * Found by looking up contactInfo.createdTime in the friend list. The call and chat buttons do
     * nothing while it is null.
     */
    private Friend friendInfo;
    /**
     * Created only when the page is opened for a hidden contact. It stays null otherwise, which
     * unregisterUpdateReceiver checks for.
     */
    private BroadcastReceiver updateReceiver = null;
    /**
     * Created in initViews. The handler dismisses it and sets it to null, which is why each click
     * path creates it again before showing it.
     */
    private LoadingDialog progressDialog;

    @Override
    protected void onDestroy() {
        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // dismissed first.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
        // Follows the same isHidden test that onCreate used to register the receiver. The null
        // check inside unregisterUpdateReceiver covers the case where no receiver was made.
        if (isHidden) {
            unregisterUpdateReceiver();
        }
    }

    /**
     * The isHidden parameter is the target state and shadows the field. Both dialogs end in a
     * SaveContactThread with fromBackPressed false. Only the "delete" path clears deleteAfterCall
     * first.
     */
    private void showConvertDialog(int promptType, boolean isHidden, int fromType) {
        MessageDialog dialog;
        // The convertPromptCode dialog either shifts the contact right away or, through its other
        // button, reopens this method as convertSavePromptCode with the same target and fromType.
        switch (promptType) {
            case convertPromptCode: // convert to/from hidden dialog
                dialog = new MessageDialog(PrivateContactDetailActivity.this);
                dialog.setTitle(R.string.info);
                dialog.setMessage(R.string.pull_in_convert_tip1);
                dialog.setNegativeButton(R.string.pull_in_convert_yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!DoubleClickGuard.isFastDoubleClick()) {
                            if (progressDialog == null && progressDialog == null) {
                                progressDialog = new LoadingDialog(
                                        PrivateContactDetailActivity.this);
                                progressDialog.setCancelable(false);
                            }
                            // Stays up until the handler's -2 branch dismisses it after
                            // SaveContactThread posts its result.
                            progressDialog.show();
                            // start to shift contact
                            new SaveContactThread(isHidden, fromType, false).start();
                        }
                    }
                });
                dialog.setPositiveButton(R.string.pull_in_convert_no, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!DoubleClickGuard.isFastDoubleClick()) {
                            // goto delete contact (from kexin)
                            showConvertDialog(convertSavePromptCode, isHidden, fromType);
                        }
                    }
                });
                dialog.show();
                break;
            // Both buttons start the same save. The delete button only differs by clearing
            // deleteAfterCall before the thread starts.
            case convertSavePromptCode: // convert to/from hidden, just save
                // contact or save contact and call logs, negative button is delete.
                dialog = new MessageDialog(PrivateContactDetailActivity.this);
                dialog.setTitle(R.string.info);
                dialog.setMessage(R.string.pull_in_convert_tip2);
                dialog.setNegativeButton(R.string.pull_in_convert_save, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!DoubleClickGuard.isFastDoubleClick()) {
                            progressDialog.show();
                            new SaveContactThread(isHidden, fromType, false).start();
                        }
                    }
                });
                dialog.setPositiveButton(R.string.pull_in_convert_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!DoubleClickGuard.isFastDoubleClick()) {
                            // Makes SaveContactThread delete the SMS under the old id instead of
                            // restoring it, and pass false to exportCallLogs. Nothing in this
                            // class sets it back to true, so it stays false for any later save on
                            // this page.
                            deleteAfterCall = false;
                            if (progressDialog == null) {
                                progressDialog = new LoadingDialog(
                                        PrivateContactDetailActivity.this);
                                progressDialog.setCancelable(false);
                            }
                            progressDialog.show();
                            new SaveContactThread(isHidden, fromType, false).start();
                        }
                    }
                });
                dialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * On click invite kexin button, showing a warning.
     * each warning type is matched to one kind of dialog.
     *
     * @param warningTypeCode
     */
    protected void showWarningDialog(int warningTypeCode) {
        MessageDialog dialog;
        switch (warningTypeCode) {
            // Reached only from inviteKexin when friend is non-null. OK sends the invite to
            // friend.userId.
            case 0:
                dialog = new MessageDialog(PrivateContactDetailActivity.this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.findfriends_find_friend);
                dialog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!DoubleClickGuard.isFastDoubleClick()) {
                            FriendInviteSender.sendInviteMessage(friend.userId,
                                    PrivateContactDetailActivity.this);
                        }
                    }
                });
                dialog.show();
                break;
            // Shown when the contact has no numbers, so there is nothing to invite by SMS.
            case 1:
                dialog = new MessageDialog(PrivateContactDetailActivity.this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.contact_no_phone);
                dialog.setSinglePositiveButton(R.string.ok, null);
                dialog.show();
                break;
            case 2: // pre-judge in deleteButton.onClick()
                final MessageDialog deleteDialog = new MessageDialog(this);
                deleteDialog.setTitle(R.string.contacts_context_menu_delete);
                deleteDialog.setMessage(R.string.contacts_delete_context);
                deleteDialog.setNegativeButton(R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabling the button blocks a second tap from starting a second
                        // DeleteContactThread before the dialog closes.
                        v.setEnabled(false);
                        deleteContact();
                        deleteDialog.dismiss();
                    }
                });
                deleteDialog.setPositiveButton(R.string.cancel, null);
                deleteDialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Shows a non-cancelable loading dialog and starts the delete off the UI thread. The handler
     * dismisses the dialog when the thread posts refreshWhat.
     */
    private void deleteContact() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(PrivateContactDetailActivity.this);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
        new DeleteContactThread().start();
    }

    /**
     * Execute in new thread. This thread presents on delete button clilcked.
     */
    private class DeleteContactThread extends Thread {
        @Override
        public void run() {
            // Set only when a matched-friend row was removed, so the 819 broadcast is sent only
            // when friend data changed.
            boolean flag = false;
            int userId = AppDataManager.peekInstance().getCurrentUserId();
            SmsUtil smsUtil = new SmsUtil();
            CallLogUtil lu = new CallLogUtil();

            // The matched-friend rows are read before anything is removed, so the lookup below
            // still finds this contact's row.
            ArrayList<Friend> friendList = MatchedFriendDao.getByAuthorityId(userId,
                    PrivateContactDetailActivity.this);
            // Removes the contact through the groups object before its SMS and call logs are
            // handled.
            AppDataManager.peekInstance().getGroups()
                    .removeContact(contactInfo, PrivateContactDetailActivity.this);

            // Deletes the SMS for each non-empty number, keyed by the current user and this
            // contact id.
            if (contactInfo.numbers != null) {
                String number;
                for (int i = 0; i < contactInfo.numbers.size(); i++) {
                    number = contactInfo.numbers.get(i).value;
                    if (!StringUtil.isEmpty(number)) {
                        smsUtil.deleteSmsForNumber(PrivateContactDetailActivity.this, number, userId,
                                contactInfo.contactId);
                    }
                }
            }

            // Uses false as the last argument, the same value SaveContactThread passes when
            // deleteAfterCall is false.
            lu.exportCallLogs(PrivateContactDetailActivity.this, contactInfo, contactInfo.contactId,
                    false);

            if (findFriendByContactId(friendList, contactInfo.contactId) != null) {
                MatchedFriendDao.deleteByLocalId(contactInfo.contactId,
                        PrivateContactDetailActivity.this);
                flag = true;
            }

            // Handler code 819 broadcasts actionUpdateMatchfriendData. It is queued before
            // refreshWhat, so the broadcast goes out before the page finishes.
            if (flag) {
                Message message = handler.obtainMessage();
                message.what = 819;
                handler.sendMessage(message);
            }

            // Always posted, even when no friend row existed, so the loading dialog is always
            // closed and the page always finishes.
            Message message = handler.obtainMessage();
            message.what = refreshWhat;
            handler.sendMessage(message);
        }
    }

    /**
     * Called when the activity is first created. Bind click event for
     * components. And init some data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        KexinApp app = (KexinApp) getApplication();
        // When startup is not done, the page finishes before any view or data is set up. onDestroy
        // then finds progressDialog null and isHidden false, so it only calls super.
        if (!KexinApp.isStartupDone) {
            Logger.info("MainActivity", "app not initialized, skip");
            finish();
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.private_contact_detail);
            // The order matters: loadContact (inside initData) sets visibility on views from
            // initViews, bindContactDetails needs contactInfo and the holder lists, and
            // searchUsers needs jucore and clientInstance from initData.
            initViews();
            initData();
            bindContactDetails();
            searchUsers();
            if (isHidden) {
                registerUpdateReceiver();
            }
        }
    }// end: onCreate

    /**
     * Hashes each contact number with MD5 and sends it to clientInstance.SearchUser.
     * clientCallback was registered with handler, whose case-6 branch stores a returned Friend in
     * friend.
     */
    private void searchUsers() {

        if (contactInfo.numbers != null && contactInfo.numbers.size() > 0) {
            // The search is skipped entirely when the user's own profile has no mobile number.
            if (appState.getMyProfile().mobile == null) {
                return;
            }
            for (ContactField field : contactInfo.numbers) {
                if (field == null) {
                    continue;
                }
                String objectId = PhoneNumbers.buildWholeNumber(field.value, jucore, this);

                // Numbers for which buildWholeNumber yields an empty string are skipped and never
                // sent.
                if (StringUtil.isEmpty(objectId)) {
                    continue;
                }
                objectId = jucore.getCrypto().MD5String(objectId);
                clientInstance.SearchUser(114L, 0, 2, objectId);

            }
        }
    }// end: searchUsers

    @Override
    protected void onStart() {
        super.onStart();
    }// end: onStart

    /**
     * Close the page if the contact no longer exists, reload the call info and
     * register the client callback again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // onClick disables this layout when it opens the call log, and returning to this page
        // enables it again.
        recentCallsLayout.setClickable(true);

        // Finishes when the contact was removed while this page was hidden. finish() does not
        // return early, so the steps below still run.
        if (isHidden) {
            if (hiddenContacts.getById(contactInfo.contactId) == null) {
                finish();
            }
        } else {
            if (!SystemContactsAccess.contactExist(this, contactInfo.contactId)) {
                finish();
            }
        }
        loadPhotoInfo();

        // Pairs with the unregister in onPause, so callbacks reach this page only while it is in
        // the foreground. initData also registered it once during onCreate.
        jucore.registInstCallback(clientCallback);

    }// end: onResume

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the callback on every pause, which pairs with the registration in onResume.
        jucore.unRegistInstCallback();
    }// end: onPause

    private void loadAvatar() {
        final Bitmap photo;
        Bitmap temp = null;
        byte[] tempb = null;

        // Local contacts load a bitmap keyed by the id as a string. Other contacts decode photo
        // bytes, and null or empty bytes leave temp null.
        if (contactInfo.isLocal) {
            temp = contactInfo.loadBitmap("" + contactInfo.contactId);
        } else {
            tempb = contactInfo.loadPhoto(this);

            if (tempb != null && tempb.length > 0) {

                temp = BitmapFactory.decodeByteArray(tempb, 0,
                        tempb.length, null);
            }
        }
        photo = temp;
        // Without a photo the default drawable is shown and no rounding is posted.
        if (photo == null) {
            avatarView.setImageResource(R.drawable.contact_friend_bg);
        } else {
            try {
                // Rounding is posted to the view's queue. Any Throwable, including out-of-memory,
                // is logged and leaves the image view as it was.
                avatarView.post(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = null;
                        try {
                            if (photo != null) {
                                bitmap = BitmapUtil.toRoundedBitmap(
                                        photo, 2000);
                            }
                        } catch (Throwable e) {
                            Logger.error(
                                    PrivateContactDetailActivity.class.getSimpleName(),
                                    "BitmapUtil.toRoundCorner OOM");
                        }
                        if (bitmap != null) {
                            avatarView.setImageBitmap(bitmap);
                        }
                    }
                });

            } catch (Throwable ex) {
                Logger.printException(ex);
            }
        }
    }

    private void initViews() {
        alreadyFriendNicknameView = (TextView) findViewById(R.id.private_contact_is_already_friend_nickname);
        // invite to kexin
        inviteBottomLayout = (RelativeLayout) findViewById(R.id.invite_private_contact_friend_bottom_relativeLayout);

        backLayout = (ClickRelativelayout) findViewById(R.id.private_contact_detail_top_left_btn);
        backLayout.setOnClickListener(this);
        backLayout.setBtn((Button) findViewById(R.id.contacts_details_show_top_back_button));
        kexinIdView = (TextView) findViewById(R.id.private_contact_is_already_friend_kexin_id);
        inviteButton = (Button) findViewById(R.id.private_contact_invite_to_kexin_btn);
        inviteButton.setOnClickListener(this);

        inviteButton.getPaint();

        nicknameContainer = (LinearLayout) findViewById(R.id.private_contact_is_already_friend_nickname_ll);

        moveButton = (Button) findViewById(R.id.move_button);
        moveButton.setOnClickListener(this);
        deleteButton = (Button) findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(this);

        Button backButton = (Button) findViewById(R.id.contacts_details_show_top_back_button);
        backButton.setOnClickListener(this);
        editButton = (TextView) findViewById(R.id.contacts_details_show_top_edit_button);
        editButton.setOnClickListener(this);

        voipLayout = (RelativeLayout) findViewById(R.id.contacts_details_show_voip_imageview);
        voipLayout.setOnClickListener(this);
        callFrame = (FrameLayout) findViewById(R.id.friends_child_item_call_framelayout);
        callFrame.setOnClickListener(this);
        smsLayout = (RelativeLayout) findViewById(R.id.contacts_details_show_kexin_sms_imageview);
        smsLayout.setOnClickListener(this);
        messageFrame = (FrameLayout) findViewById(R.id.friends_child_item_message_framelayout);
        messageFrame.setOnClickListener(this);
        middleFmLayout = (LinearLayout) findViewById(R.id.contacts_details_show_middle_fm_linearlayout);
        rightPhoneLayout = (LinearLayout) findViewById(R.id.friends_child_right_phone_linearlayout);

        nameView = (TextView) findViewById(R.id.friends_child_item_name_textview);
        nameView.getPaint();
        encryptedCheckBox = (CMCheckBox) findViewById(R.id.contacts_details_show_moveto_encrypted_checkbox);
        encryptedCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        nicknameLayout = (RelativeLayout) findViewById(R.id.contacts_details_show_nickname_linearlayout);
        nicknameView = (TextView) findViewById(R.id.contacts_details_show_nickname_textvalue);

        phoneLayout = (LinearLayout) findViewById(R.id.contacts_details_show_phone_linearlayout);
        emailLayout = (LinearLayout) findViewById(R.id.contacts_details_show_email_linearlayout);
        addressLayout = (LinearLayout) findViewById(R.id.contacts_details_show_address_linearlayout);
        imLayout = (LinearLayout) findViewById(R.id.contacts_details_show_im_linearlayout);
        dayLayout = (LinearLayout) findViewById(R.id.contacts_details_show_day_linearlayout);
        otherLayout = (LinearLayout) findViewById(R.id.contacts_details_show_other_linearlayout);

        recentCallsLayout = (RelativeLayout) findViewById(R.id.contacts_details_show_recent_calls_relativelayout);
        recentCallsLayout.setOnClickListener(this);
        avatarView = (ImageView) findViewById(R.id.private_contact_detail_item_imageView);
        recentCallPhoneView = (TextView) findViewById(R.id.contacts_details_show_recent_calls_phone_textview);
        recentCallTimeView = (TextView) findViewById(R.id.contacts_details_show_recent_calls_time_textview);
        recentCallDurationView = (TextView) findViewById(R.id.contacts_details_show_recent_calls_time_length_textview);
        encryptedLayout = (RelativeLayout) findViewById(R.id.contacts_details_show_moveto_encrypted_relativelayout);
        callSmsTipView = (TextView) findViewById(R.id.contacts_details_show_call_sms_tip);
        callSmsTip1View = (TextView) findViewById(R.id.contacts_details_show_call_sms_tip1);

        // Progress dialog
        progressDialog = new LoadingDialog(this);

        progressDialog.setCancelable(false);
    }// end: initViews

    private void initData() {
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        clientCallback = new MyClientInstCallback(this);
        clientCallback.registHandler(handler);
        // Registered here already, before onResume registers it again.
        jucore.registInstCallback(clientCallback);

        appState = AppDataManager.getInstance(this);
        currentUserId = appState.getCurrentUserId();
        hiddenContacts = appState.getGroups();
        friendManager = appState.getFriends();
        // Missing id becomes -1. A missing "contacts_from" below becomes true, so the contact is
        // then treated as hidden.
        contactId = getIntent().getLongExtra("contacts_id", -1);
        isHidden = getIntent().getBooleanExtra("contacts_from", true);
        groupId = getIntent().getIntExtra("group_id", 0);

        loadContact();

        phoneItems = new ArrayList<PrivateContactDetailActivity.ContactItemHolder>();
        emailItems = new ArrayList<PrivateContactDetailActivity.ContactItemHolder>();
        addressItems = new ArrayList<PrivateContactDetailActivity.ContactItemHolder>();
        imItems = new ArrayList<PrivateContactDetailActivity.ContactItemHolder>();
        dayItems = new ArrayList<PrivateContactDetailActivity.ContactItemHolder>();
        otherItems = new ArrayList<PrivateContactDetailActivity.ContactItemHolder>();
        fieldFormatters = ContactLabelMaps.getContactTypeLabels(this);

        // When opened from the friend page, every control that edits, moves or deletes the contact
        // is hidden.
        if (getIntent().getBooleanExtra("from_friend_activity", false)) {
            editButton.setVisibility(View.GONE);
            encryptedLayout.setVisibility(View.GONE);
            moveButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }

        if (StringUtil.isEmpty(contactInfo.nickname)) {
            nicknameLayout.setVisibility(View.GONE);
            nicknameView.setText("");
        } else {
            nicknameLayout.setVisibility(View.GONE);
            nicknameView.setText(contactInfo.nickname);
        }
    }// end: initData

    private void loadContact() {
        if (isHidden) {
            // Hidden contacts are built from app storage by id. Others are read from the system
            // contacts.
            contactInfo = new ContactDetails(contactId, isHidden, this);
        } else {
            contactInfo = SystemContactsAccess.getContactDataByContactId(this, contactId);
        }

        // createdTime is used as the account id when looking up friendInfo and is shown as the
        // "ID:" text below.
        friendInfo = friendManager.getFriendById(contactInfo.createdTime);

        contactItems = contactInfo.allItems;
        // A createdTime of 0 means the contact has no account. The invite controls are shown and the
        // call and message area is hidden. Otherwise the account name and ID are shown instead of
        // the plain name.
        if (contactInfo.createdTime == 0) {
            middleFmLayout.setVisibility(View.GONE);
            rightPhoneLayout.setVisibility(View.GONE);
            inviteButton.setVisibility(View.VISIBLE);
            nicknameContainer.setVisibility(View.GONE);
            alreadyFriendNicknameView.setVisibility(View.GONE);
        } else {
            nameView.setVisibility(View.GONE);
            alreadyFriendNicknameView.setVisibility(View.VISIBLE);
            inviteBottomLayout.setVisibility(View.GONE);
            nicknameContainer.setVisibility(View.VISIBLE);
            middleFmLayout.setVisibility(View.VISIBLE);
            rightPhoneLayout.setVisibility(View.VISIBLE);
            inviteButton.setVisibility(View.GONE);
            alreadyFriendNicknameView.setText(contactInfo.displayName);
            kexinIdView.setText("ID: " + contactInfo.createdTime);
        }
    }

    /**
     * The call record is read only for local contacts and set to null otherwise. The recent-calls
     * layout is hidden in both cases.
     */
    private void loadPhotoInfo() {

        if (contactInfo.isLocal) {
            callRecord = new CallRecordList().getCall(
                    contactInfo.contactId, this);
        } else {
            callRecord = null;
        }

        recentCallsLayout.setVisibility(View.GONE);
    }

    private void bindContactDetails() {
        // The avatar is loaded first. The rest fills the name, the checkbox and one row per field.
        loadAvatar();

        nameView.setText(contactInfo.displayName);
        if (isHidden) {
            // The checkbox starts equal to the storage the contact came from. onBackPressed treats
            // any difference as a request to move the contact.
            encryptedCheckBox.setChecked(true);
            // Calls trim() on nickname, so a hidden contact must have a non-null nickname.
            nicknameView.setText(contactInfo.nickname.trim());
            if (StringUtil.isEmpty(contactInfo.nickname.trim())) {
                nicknameLayout.setVisibility(View.GONE);
            } else {
                nicknameLayout.setVisibility(View.GONE);
            }
        } else {
            encryptedCheckBox.setChecked(false);
        }

        if (contactItems != null && contactItems.size() != 0) {
            PrivateContactDetailActivity.ContactItemHolder holder;
            for (ContactField item : contactItems) {
                // Null or blank values make no row.
                if (item.value == null || StringUtil.isEmpty(item.value.trim())) {
                    continue;
                }
                // The holder inflates and binds its own row view in its constructor, so it is
                // ready to be added.
                holder = new PrivateContactDetailActivity.ContactItemHolder(item.type,
                        item.subType, item.value);
                addItemView(holder);

                // the last item hides its trailing view
                if (item.equals(contactItems.get(contactItems.size() - 1))) {
                    holder.nullView.setVisibility(View.GONE);
                }
            }
        }

        if (phoneItems == null || phoneItems.isEmpty()) {
            callSmsTipView.setVisibility(View.GONE);
        } else {
            callSmsTipView.setVisibility(View.GONE);
        }
    }// end: bindContactDetails

    @Override
    public void onBackPressed() {
        // if the state of hidden is not changed, just finish activity.
        if (encryptedCheckBox.isChecked() != isHidden) {
            // The target storage is the new checkbox state. The field this.isHidden still holds
            // the current storage.
            final boolean isHidden = encryptedCheckBox.isChecked();

            // A contact being moved out of hidden storage goes through the convert dialog, which
            // also offers deleting the moved SMS and call logs.
            if (this.isHidden) {
                showConvertDialog(convertPromptCode, isHidden, fromTypeBack);
            } else if (!this.isHidden && hiddenContacts.isEmpty()) {

                MessageDialog messageDialog = new MessageDialog(PrivateContactDetailActivity.this);
                messageDialog.setTitle(R.string.warning);
                messageDialog.setMessage(R.string.pull_in_add_contact_firsttime);
                messageDialog.setSingleButtonMode();
                messageDialog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!DoubleClickGuard.isFastDoubleClick()) {
                            if (progressDialog == null) {
                                progressDialog = new LoadingDialog(
                                        PrivateContactDetailActivity.this);
                                progressDialog.setCancelable(false);
                            }
                            progressDialog.show();
                            new SaveContactThread(true, fromTypeBack, true).start();
                        }
                    }
                });
                messageDialog.show();
            } else {

                // Any other move into hidden storage is saved without a prompt, and
                // fromBackPressed is set true.
                if (progressDialog == null) {
                    progressDialog = new LoadingDialog(PrivateContactDetailActivity.this);
                    progressDialog.setCancelable(false);
                }
                progressDialog.show();
                new SaveContactThread(isHidden, fromTypeBack, true).start();
            }

        } else {
            // With no move requested, the caller gets the current storage, the group and the
            // update flag, and the page finishes.
            Intent intent = new Intent();
            intent.putExtra("isFromHidden", isHidden);
            intent.putExtra("group_id", groupId);
            intent.putExtra("contacts_update", contactsUpdated);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

    }// end: onBackPressed

    @Override
    public void onClick(View v) {
        // One guard covers every top-level button, so a fast second tap is dropped.
        if (!DoubleClickGuard.isFastDoubleClick()) {

            Intent intent;
            switch (v.getId()) {
                // back
                case R.id.contacts_details_show_top_back_button:
                case R.id.private_contact_detail_top_left_btn:
                    onBackPressed();
                    break;
                // edit -> eidt Activity
                case R.id.contacts_details_show_top_edit_button:
                    // The edit page answers under request code 1. Result code 99 makes
                    // onActivityResult rebuild the page.
                    intent = new Intent(this, ContactsDetailsEditActivity1.class);
                    intent.putExtra("isChecked", encryptedCheckBox.isChecked());
                    intent.putExtra("contacts_id", contactInfo.contactId);
                    intent.putExtra("contacts_from", contactInfo.isLocal);
                    startActivityForResult(intent, 1);
                    break;
                case R.id.contacts_details_show_middle_invite_button:
                case R.id.private_contact_invite_to_kexin_btn:
                case R.id.contacts_details_show_call_sms_tip1: /* invite contact to kexin by popping up dialog.*/

                    // With numbers the invite goes through inviteKexin. Without any, warning
                    // dialog 1 is shown.
                    if (contactInfo.numbers != null && contactInfo.numbers.size() > 0) {
                        inviteKexin();
                    } else {
                        showWarningDialog(1); // warningTypeCode 1 means "this contact has not phone to send.";
                    }
                    break;
                case R.id.move_button:
                    // The target storage is always false here, whatever the current state, so this
                    // button moves the contact to the system contacts.
                    showConvertDialog(convertPromptCode, false, fromTypeBack);
                    break;
                case R.id.delete_button:
                    showWarningDialog(2); // warningTypeCode 2 means "pre-judge show in the onClick."
                    break;
                case R.id.contacts_details_show_voip_imageview:
                case R.id.friends_child_item_call_framelayout: // friends_child_item_call_framelayout  is call button  in top
                    // A call needs both a network and friendInfo. With a network but no
                    // friendInfo, nothing happens.
                    if (appState.hasNetwork) {
                        if (friendInfo != null) {
                            PhoneUtil.startCallActivity(this, friendInfo,
                                    contactInfo.displayName);
                        }
                    } else {
                        MessageDialog messageDialog = new MessageDialog(PrivateContactDetailActivity.this);
                        messageDialog.setTitle(R.string.net_error_title);
                        messageDialog.setMessage(R.string.net_error2);
                        messageDialog.setSinglePositiveButton(R.string.ok, null);
                        messageDialog.show();
                    }
                    break;
                case R.id.friends_child_item_message_framelayout:
                case R.id.contacts_details_show_kexin_sms_imageview:
                    /**
                     * messageFrame is sms button in top
                     * 1) go to Kexin's chat
                     */
                    if (friendInfo != null) {
                        PhoneUtil.openGroupChat(
                                this, friendInfo.userId);
                    }
                    break;
                // recent call logs
                case R.id.contacts_details_show_recent_calls_relativelayout:
                    // Opens the contact's call log and disables this layout until onResume enables
                    // it again.
                    intent = new Intent();
                    intent.setClass(this, CallLogActivity.class);
                    intent.putExtra("contactId", contactInfo.contactId);
                    intent.putExtra("contactName", contactInfo.displayName);
                    intent.putExtra("isHidden", contactInfo.isLocal);
                    intent.putExtra("photoId", contactInfo.photoId);
                    startActivity(intent);
                    recentCallsLayout.setClickable(false);
                    break;

                default:
                    break;
            }
        }
    }/* end: onClick */


    /**
     * invite kexin activity, always send a SMS message.
     */
    private void inviteKexin() {
        if (contactInfo.numbers == null || contactInfo.numbers.isEmpty()) {
            Toast.makeText(PrivateContactDetailActivity.this,
                    R.string.contactsdetailshow_activity_set_mobile, Toast.LENGTH_SHORT).show();
        } else {
            // friend is set only by a search result. Without one, the user picks a number to
            // invite.
            if (friend != null) {
                // A friend found among strangers gets a dialog only when also in the friend list,
                // and nothing otherwise. Any other friend gets warning dialog 0, which sends the
                // invite.
                if (appState.getStrangers().getFriendById(friend.userId) != null) {
                    if (friendManager.getFriendById(friend.userId) != null) {
                        MessageDialog messageDialog = new MessageDialog(PrivateContactDetailActivity.this);
                        messageDialog.setTitle(R.string.warning);
                        messageDialog.setMessage(R.string.findfriends_friend_in_friendlist);
                        messageDialog.setSinglePositiveButton(R.string.ok, null);
                        messageDialog.show();
                    }
                } else {
                    showWarningDialog(0);
                }
            } else {
                // Without a match the user picks a number in ChoosePhoneNumberToCallActivity. The result
                // returns under request code 0.
                Intent intent = new Intent(PrivateContactDetailActivity.this, ChoosePhoneNumberToCallActivity.class);
                intent.putExtra("contactId", contactInfo.contactId);
                intent.putExtra("isHidden", contactInfo.isLocal);
                startActivityForResult(intent, 0);

                // The anonymous object is called with this, so the non-null branch always runs and
                // the zoom animation applies to this activity.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
                    new Object() {
                        public void overridePendingAnimation(Activity activity, int enterAnim, int exitAnim) {
                            if (activity != null) {
                                activity.overridePendingTransition(enterAnim, exitAnim);
                            } else {
                                PrivateContactDetailActivity.this.overridePendingTransition(enterAnim, exitAnim);
                            }
                        }
                    }.overridePendingAnimation(this, R.anim.zoomin, R.anim.zoomout);

                }
            }
        }
    }// end: inviteKexin

    /*
     * invoke after return from other activities
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // invite kexin activity
            case 0: /**
             * after choice the phone number to invite kexin.result is
             * send sms message
             */
                if (resultCode == Activity.RESULT_OK) {
                    // The number picked in ChoosePhoneNumberToCallActivity. The invite text is
                    // formatted with the user's own kexinId.
                    String number = data.getStringExtra("phoneNumber");
                    // With SIM selection enabled, local contacts get the invite chat and others
                    // get the SMS composer. With it disabled, every contact gets the SMS composer.
                    if (PhoneUtil.simSelectionEnabled) {
                        String message = String
                                .format(getResources().getString(
                                        R.string.invite_message_content),
                                        appState.getMyProfile().kexinId);
                        if (contactInfo.isLocal) {
                            PhoneUtil.openInviteChat(
                                    PrivateContactDetailActivity.this, number,
                                    message);
                        } else {
                            PhoneUtil.openSmsCompose(number, message,
                                    PrivateContactDetailActivity.this);
                        }
                    } else {
                        PhoneUtil.openSmsCompose(
                                number,
                                String.format(
                                        getResources().getString(
                                                R.string.invite_message_content),
                                        appState.getMyProfile().kexinId),
                                PrivateContactDetailActivity.this);
                    }

                }
                break;

            // return from edit page
            case 1:
                switch (resultCode) {
                    // load the new contact (from Edit contact page)
                    case 99:
                        // All six layouts and their lists are cleared together before rebuilding,
                        // so no old row survives next to the reloaded ones.
                        phoneLayout.removeAllViews();
                        phoneItems.clear();
                        emailLayout.removeAllViews();
                        emailItems.clear();
                        addressLayout.removeAllViews();
                        addressItems.clear();
                        imLayout.removeAllViews();
                        imItems.clear();
                        dayLayout.removeAllViews();
                        dayItems.clear();
                        otherLayout.removeAllViews();
                        otherItems.clear();

                        contactId = data.getLongExtra("contacts_id", -1);
                        // Here a missing "contacts_from" defaults to false, unlike the default of
                        // true in initData.
                        isHidden = data.getBooleanExtra("contacts_from", false);
                        contactsUpdated = data.getBooleanExtra("contacts_update", false);

                        // Reloads contactInfo and contactItems from the new id and storage before
                        // the rows are built again.
                        loadContact();

                        // friend is cleared so that the handler's case-6 branch accepts the result
                        // of the new search.
                        friend = null;
                        searchUsers();

                        bindContactDetails();


                        Intent intent = new Intent(this, ContactsActivity.class);
                        intent.putExtra("isFromHidden", isHidden);
                        intent.putExtra("group_id", groupId);
                        intent.putExtra("contacts_update", contactsUpdated);

                        break;

                    default:
                        break;
                }
                break;

            case 2:
                switch (resultCode) {
                    case 3:
                        Bundle bundle = data.getExtras();
                        bundle.getString("selectGroup");
                        break;

                    default:
                        break;
                }
                break;

            case 10:// invite virtual number
                // An empty "phone_number" means no private number was chosen, so a plain SMS chat
                // is opened.
                if (Activity.RESULT_OK == resultCode) {
                    String number = data.getStringExtra("phone_number");
                    if (StringUtil.isEmpty(number)) {
                        PhoneUtil.openSmsChat(this, selectedNumber);
                    } else {
                        PhoneUtil.openVirtualChat(this, selectedNumber, number,
                                selectedNumber);
                    }
                }
                break;
            default:
                break;
        } // end: switch

    }// end: onActivityResult

    /**
     * add a item to the layout.
     *
     * @param holder the holder of a item.
     */
    private void addItemView(PrivateContactDetailActivity.ContactItemHolder holder) {
        // Type codes map to layouts as follows: 0 phone, 1 email, 2 IM, 3 address, 4 other, 5 day.
        // Any other type adds no row, and its inflated view stays detached.
        switch (holder.itemType) {
            case 0:
                // A layout is made visible when it gets its first row.
                if (phoneLayout.getVisibility() != View.VISIBLE) {
                    phoneLayout.setVisibility(View.VISIBLE);
                }
                phoneItems.add(holder);
                phoneLayout.addView(holder.itemView);
                if (phoneItems.size() > 1) {
                }
                break;
            case 1:
                if (emailLayout.getVisibility() != View.VISIBLE) {
                    emailLayout.setVisibility(View.VISIBLE);
                }
                emailItems.add(holder);
                emailLayout.addView(holder.itemView);
                if (emailItems.size() > 1) {
                }
                break;
            case 2:
                if (imLayout.getVisibility() != View.VISIBLE) {
                    imLayout.setVisibility(View.VISIBLE);
                }
                imItems.add(holder);
                imLayout.addView(holder.itemView);
                if (imItems.size() > 1) {
                }
                break;
            case 3:
                if (addressLayout.getVisibility() != View.VISIBLE) {
                    addressLayout.setVisibility(View.VISIBLE);
                }
                addressItems.add(holder);
                addressLayout.addView(holder.itemView);
                if (addressItems.size() > 1) {
                }
                break;
            case 4:
                if (otherLayout.getVisibility() != View.VISIBLE) {
                    otherLayout.setVisibility(View.VISIBLE);
                }
                otherItems.add(holder);
                otherLayout.addView(holder.itemView);
                if (otherItems.size() > 1) {
                }
                break;
            case 5:
                if (dayLayout.getVisibility() != View.VISIBLE) {
                    dayLayout.setVisibility(View.VISIBLE);
                }
                dayItems.add(holder);
                dayLayout.addView(holder.itemView);
                if (dayItems.size() > 1) {
                }
                break;
            default:
                break;
        }
    }

    /**
     * Contact item holder. Each contact information will be shown in one holder.
     */
    class ContactItemHolder {
        // component defined in contacts_details_show_item xml
        TextView tipView;
        TextView numberView;
        ImageView lockView;
        RelativeLayout itemLayout;
        RelativeLayout rightLayout;
        FrameLayout callButtonFrame;
        FrameLayout messageButtonFrame;
        ImageView nullView;

        int itemType;
        int itemValue;
        String itemText;
        View itemView;


        /**
         * type is the field category, value is the subType used for the label lookup, and text is
         * the shown value.
         */
        public ContactItemHolder(int type, int value, String text) {
            itemType = type;
            itemValue = value;
            itemText = text;
            // Inflated with no parent. addItemView attaches the view to the layout for its type
            // later.
            itemView = getLayoutInflater().inflate(
                    R.layout.contacts_details_show_item, null);

            tipView = (TextView) itemView.findViewById(R.id.contacts_details_show_item_tip_textview);
            numberView = (TextView) itemView
                    .findViewById(R.id.contacts_details_show_item_number_textview);
            lockView = (ImageView) itemView
                    .findViewById(R.id.contacts_details_show_item_lock_imageview);
            itemLayout = (RelativeLayout) itemView
                    .findViewById(R.id.contacts_details_show_item_relativelayout);

            rightLayout = (RelativeLayout) itemView.findViewById(R.id.friends_child_right_relativelayout);
            callButtonFrame = (FrameLayout) itemView.findViewById(R.id.friends_child_item_call_framelayout);
            messageButtonFrame = (FrameLayout) itemView.findViewById(R.id.friends_child_item_message_framelayout);
            nullView = (ImageView) itemView.findViewById(R.id.null_imageView);

            bindItem();
        }

        private void bindItem() {
            String tip = "";
            // Type 4 uses a fixed caption and never touches fieldFormatters. Every other type
            // needs an entry in fieldFormatters, or get returns null here.
            if (itemType != 4) {
                // type valid
                tip = fieldFormatters.get(itemType).getNameById(itemValue);

                // Only phone rows show the call and message buttons. Both carry the number as a
                // tag for itemClickListener.
                if (itemType == 0) {
                    rightLayout.setVisibility(View.VISIBLE);
                    callButtonFrame.setOnClickListener(itemClickListener);
                    callButtonFrame.setTag(itemText);
                    messageButtonFrame.setTag(itemText);
                    messageButtonFrame.setOnClickListener(itemClickListener);
                } else {
                    rightLayout.setVisibility(View.GONE);
                }

                // An email row opens a send chooser addressed to its own value, carried in the
                // row's tag.
                if (itemType == 1) {
                    itemLayout.setTag(itemText);
                    itemLayout.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (!DoubleClickGuard.isFastDoubleClick()) {
                                String number = (String) v.getTag();
                                final Intent emailintent = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                emailintent.setType("plain/text");
                                emailintent
                                        .putExtra(
                                                android.content.Intent.EXTRA_EMAIL,
                                                new String[]{number});
                                startActivity(Intent
                                        .createChooser(emailintent, null));
                            }

                        }
                    });
                }

            } else {
                tip = getResources().getString(R.string.note_tip_signin);
                rightLayout.setVisibility(View.GONE);
            }

            // A label map that has no name for the subType falls back to the generic caption.
            if (tip == null) {
                tip = getResources().getString(R.string.im_tip_other);
            }
            tipView.setText(tip);
            // set phone Number
            numberView.setText(itemText);
        }

        private OnClickListener itemClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!DoubleClickGuard.isFastDoubleClick()) {
                    // The tag is the row's number text, set in bindItem.
                    String tag = (String) v.getTag();
                    switch (v.getId()) {
                        case R.id.friends_child_item_message_framelayout:
                        case R.id.contacts_details_show_item_imageview:

                            // Here jump to chat activity
                            selectedNumber = tag;
                            // The message path accepts mainland-style or otherwise valid numbers
                            // and asks for a private number to send from. A null phoneBean ends
                            // the click with no action.
                            if (PhoneNumberUtils.isPossibleChinaNumber(selectedNumber)
                                    || PhoneNumberUtils.isValidAnyRegion(selectedNumber)) {
                                PhoneBean phoneBean = PrivateNumberUtils.selectPhoneForQuery(PrivateContactDetailActivity.this,
                                        "query_text", 3,
                                        selectedNumber, activityTag);
                                if (phoneBean != null) {
                                    if (PhoneNumberUtils.isSpecialRegion(phoneBean.countryCode)
                                            && phoneBean.countryCode != Integer.valueOf(PhoneNumberUtils.detectRegion(selectedNumber))) { // 特殊地区不能通过国外号码发送
                                        String tipExpireStr = getResources().getString(R.string.contact_phone_number_error);
                                        ToastUtil.show(PrivateContactDetailActivity.this, tipExpireStr);
                                        return;
                                    }

                                    String phoneNumber = phoneBean.phoneNumber;
                                    // No private number means a plain SMS chat. Otherwise the chat
                                    // is opened from the chosen private number.
                                    if (StringUtil.isEmpty(phoneNumber)) {
                                        PhoneUtil.openSmsChat(PrivateContactDetailActivity.this,
                                                selectedNumber);
                                    } else {
                                        PhoneUtil.openVirtualChat(PrivateContactDetailActivity.this,
                                                selectedNumber, phoneNumber, selectedNumber);
                                    }
                                }
                            } else {
                                // A number that fails both checks needs a confirmation before a
                                // SIM SMS chat is opened.
                                MessageDialog dialog = new MessageDialog(PrivateContactDetailActivity.this);
                                dialog.setTitle(R.string.info);
                                dialog.setMessage(R.string.contact_send_sms_use_sim_number_tip);
                                dialog.setPositiveButton(R.string.yes, new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        PhoneUtil.openSmsChat(PrivateContactDetailActivity.this,
                                                selectedNumber);
                                    }
                                });
                                dialog.setNegativeButton(R.string.no, null);
                                dialog.show();
                            }

                            break;
                        case R.id.contacts_details_show_item_number_textview:
                        case R.id.friends_child_item_call_framelayout:
                            // The call path first reduces the number to its digits and plus signs.
                            // Rows without a matching private number fall to the else branch
                            // below.
                            selectedNumber = tag;
                            selectedNumber = PhoneNumberUtils.digitsAndPlus(selectedNumber);
                            if (PhoneNumberUtils.isDomesticNumber(selectedNumber)
                                    || PhoneNumberUtils.isValidAnyRegion(selectedNumber)) {
                                PhoneBean phoneBean = PrivateNumberUtils.selectPhoneForQuery(PrivateContactDetailActivity.this,
                                        "query_min", 2,
                                        selectedNumber, activityTag);
                                if (phoneBean != null) {
                                    if (PhoneNumberUtils.isSpecialRegion(phoneBean.countryCode)
                                            && phoneBean.countryCode != Integer.valueOf(PhoneNumberUtils.detectRegion(selectedNumber))) {
                                        String tipExpireStr = getResources().getString(R.string.contact_phone_number_error);
                                        ToastUtil.show(PrivateContactDetailActivity.this, tipExpireStr);
                                        return;
                                    }

                                    if (selectedNumber.startsWith("0") && !selectedNumber.startsWith("001")) { // 如果是010、020等号，修改为861011
                                        // For example "020123" becomes "86" plus "20123", which is
                                        // "8620123". A number such as "00123" is left unchanged
                                        // because it starts with "001".
                                        selectedNumber = "86" + selectedNumber.substring(1, selectedNumber.length());
                                    }
                                    PhoneUtil.callPhoneBean(phoneBean, PrivateContactDetailActivity.this, selectedNumber);
                                }
                            } else {
                                if (selectedNumber.startsWith("0") && !selectedNumber.startsWith("001")) { // 如果是010、020等号，修改为861011
                                    selectedNumber = "86" + selectedNumber.substring(1, selectedNumber.length());
                                }

                                // Numbers that fail both checks are dialled from the SIM only when
                                // SIM selection is enabled. Otherwise a toast is shown.
                                if (PhoneUtil.simSelectionEnabled) {
                                    PhoneUtil.callNumber(PrivateContactDetailActivity.this,
                                            selectedNumber);
                                } else {
                                    Toast.makeText(PrivateContactDetailActivity.this,
                                            R.string.contactsdetailshow_activity_unuse_SIM, Toast.LENGTH_SHORT).show();
                                }
                            }

                        // The call case has no break, so it falls through into default, which only
                        // breaks.
                        default:
                            break;
                    }

                }
            }
        };
    }


    /**
     * Linear scan that returns the first friend whose contactsId matches, or null. friendList must
     * not be null.
     */
    private Friend findFriendByContactId(ArrayList<Friend> friendList,
                                         long contactId) {
        for (Friend friend : friendList) {
            if (friend.contactsId == contactId) {
                return friend;
            }
        }
        return null;
    }

    /**
     * Checking the box has no immediate effect. The new state is only read when the page is left
     * in onBackPressed.
     */
    private CMCheckBox.OnCheckedChangeListener checkedChangeListener = new CMCheckBox.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CMCheckBox checkBox, boolean isChecked) {

        }
    };

    /**
     * Register broadcast of calllog change event. Make sure to unregister the broadcast by calling
     * unregisterReceiver() to avoid any leak
     */
    private void registerUpdateReceiver() {
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A call-log change reloads the call info through loadPhotoInfo.
                if (BroadcastActions.actionCallLogChanged.equals(intent.getAction())) {
                    loadPhotoInfo();
                }
            }
        };

        IntentFilter filter = new IntentFilter(BroadcastActions.actionCallLogChanged);

        registerReceiver(updateReceiver, filter);
    }

    private void unregisterUpdateReceiver() {
        if (updateReceiver != null) {
            unregisterReceiver(updateReceiver);
        }
    }

    /**
     * Built during activity construction on the main thread, so handleMessage runs on the UI
     * thread. The worker threads post their results here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Bundle bundle;
            switch (msg.what) {
                // Sent last by DeleteContactThread. It closes the page with RESULT_OK and the
                // current flags.
                case refreshWhat: {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    Intent intent = new Intent(PrivateContactDetailActivity.this, FriendActivity.class);
                    intent.putExtra("isFromHidden", isHidden);
                    intent.putExtra("group_id", groupId);
                    intent.putExtra("contacts_update", contactsUpdated);
                    setResult(Activity.RESULT_OK, intent);
                    finish();

                }
                break;

                case -2: {
                    // Contact saved; close the page or open the edit page depending on fromType.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    bundle = msg.getData();
                    if (bundle == null) {
                        bundle = new Bundle();
                    }
                    // fromType comes from the bundle, with 0 when the bundle is missing. Any value
                    // other than fromTypeBack or 3 only dismisses the dialog, and the page stays
                    // open.
                    int fromType = bundle.getInt("fromType", 0);
                    boolean hasMove = bundle.getBoolean("hasMove", false);
                    switch (fromType) {
                        case fromTypeBack:
                            // Without hasMove (a failed save), the page finishes without calling
                            // setResult, so the caller gets the default canceled result.
                            if (hasMove) {
                                contactId = contactInfo.contactId;
                                Intent intent = new Intent(PrivateContactDetailActivity.this, FriendActivity.class);
                                intent.putExtra("group_id", groupId);
                                intent.putExtra("contacts_update", contactsUpdated);
                                setResult(Activity.RESULT_OK, intent);
                            }
                            finish();
                            break;

                        // fromType 3 reopens the edit page under request code 1 after the save.
                        case 3:
                            Intent intent = new Intent(PrivateContactDetailActivity.this, ContactsDetailsEditActivity1.class);
                            intent.putExtra("contacts_id", contactInfo.contactId);
                            intent.putExtra("contacts_from", contactInfo.isLocal);
                            startActivityForResult(intent, 1);
                            break;
                    }
                }
                break;

                // Opens the edit page the same way as fromType 3, after the loading dialog is
                // dismissed.
                case -1:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    Intent intent = new Intent(PrivateContactDetailActivity.this, ContactsDetailsEditActivity1.class);
                    intent.putExtra("contacts_id", contactInfo.contactId);
                    intent.putExtra("contacts_from", contactInfo.isLocal);
                    startActivityForResult(intent, 1);
                    break;

                // Posted by both worker threads after they change a matched-friend row.
                case 819:
                    BroadcastActions
                            .sendBroadcast(BroadcastActions.actionUpdateMatchfriendData,
                                    PrivateContactDetailActivity.this);
                    break;
                case 6:
                    bundle = msg.getData();
                    // Keeps only the first friend returned while friend is null. Later results are
                    // ignored until friend is reset.
                    if (bundle.getSerializable("friend") != null && friend == null) {
                        friend = (Friend) bundle.getSerializable("friend");
                    }
                    break;
            }
        }
    };

    /**
     * True by default. When a contact moves out of hidden storage, it chooses between restoring
     * and deleting the SMS under the old id, and it is passed on to exportCallLogs.
     */
    private boolean deleteAfterCall = true;

    /**
     * 保存联系人线程，包含记录移入隐藏或移出隐藏
     *
     * @param fromType 用于保存联系人后打开联系人编辑界面
     */
    class SaveContactThread extends Thread {
        /**
         * isHidden is the target storage, not the current one. fromType is passed back to the
         * handler to choose how the page closes.
         */
        boolean isHidden;
        int fromType;
        /**
         * Sent to the handler as message arg1, but the handler's -2 branch reads only the bundle.
         */
        boolean fromBackPressed = false;

        SaveContactThread(boolean isHidden, int fromType, boolean fromBackPressed) {
            this.isHidden = isHidden;
            this.fromType = fromType;
            this.fromBackPressed = fromBackPressed;
        }

        public void run() {

            // get current
            ArrayList<Friend> friends = MatchedFriendDao.getByAuthorityId(AppDataManager
                    .peekInstance().getCurrentUserId(), PrivateContactDetailActivity.this);

            SmsUtil smsUtilaa = new SmsUtil();
            // The matched-friend rows are read before the save, so this lookup still uses the
            // contact's old id.
            Friend friend = findFriendByContactId(friends, contactInfo.contactId);
            // The pre-save id must be captured before ContactSaver.saveContact. The filtered-group
            // removal and the SMS and call-log export all key on it. Only the matched-friend row
            // is moved to newId.
            long oldId = contactInfo.contactId;
            // A positive newId means the save succeeded. Every step below that changes data is
            // gated on it.
            long newId = ContactSaver.saveContact(contactInfo, isHidden, PrivateContactDetailActivity.this);
            // contact saved.
            if (!isHidden && newId > 0 &&
                    AppDataManager.peekInstance().getFilteredGroups() != null) {
                AppDataManager.peekInstance().getFilteredGroups().removeFromIndex(oldId);
            }

            // modify contact in the friend list.
            if (friend != null && newId > 0) {
                // Moves the friend row to newId with the new hidden flag, then posts 819 so that
                // listeners reload friend data.
                MatchedFriendDao.updateFriend(friend.id, newId, isHidden,
                        PrivateContactDetailActivity.this);

                Message message = handler.obtainMessage();
                message.what = 819;
                handler.sendMessage(message);
            }

            if (newId > 0) {
                // Moving into hidden storage migrates the SMS under newId. Moving out restores or
                // deletes each number's SMS under oldId, as deleteAfterCall says.
                if (isHidden) {
                    // import SMS messages into private space under the new contact id
                    smsUtilaa.migrateContact(PrivateContactDetailActivity.this,
                            contactInfo, appState.getCurrentUserId(), newId);
                } else {
                    if (contactInfo.numbers != null) {
                        String number;
                        for (int i = 0; i < contactInfo.numbers.size(); i++) {
                            number = contactInfo.numbers.get(i).value;
                            if (!StringUtil.isEmpty(number)) {
                                if (deleteAfterCall) {
                                    smsUtilaa.restoreSmsForNumber(PrivateContactDetailActivity.this,
                                            number, appState.getCurrentUserId(), oldId);
                                } else {
                                    smsUtilaa.deleteSmsForNumber(PrivateContactDetailActivity.this,
                                            number, appState.getCurrentUserId(), oldId);
                                }
                            }
                        }
                    }
                }
                // Call logs are imported when moving into hidden storage, and exported under oldId
                // with deleteAfterCall when moving out.
                if (isHidden) {
                    CallLogUtil lu = new CallLogUtil();
                    lu.importCallLogs(PrivateContactDetailActivity.this, contactInfo);
                } else {
                    CallLogUtil lu = new CallLogUtil();
                    lu.exportCallLogs(PrivateContactDetailActivity.this, contactInfo, oldId, deleteAfterCall);
                }
            }

            // Always posted, even after a failed save. hasMove then carries false, which tells the
            // handler the contact did not move.
            Message message = handler.obtainMessage();
            message.what = -2;
            message.arg1 = fromBackPressed ? 1 : 0;
            Bundle bundle = new Bundle();
            bundle.putInt("fromType", fromType);
            bundle.putBoolean("hasMove", newId > 0);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    } // end: SaveContactThread
}
