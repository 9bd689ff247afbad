/*
 * Shows the profile of one friend, found by the "friendUserId" extra, and offers to call, message,
 * rename, set notifications, view call history and delete that friend, both from on-screen views
 * and from a menu dialog whose rows share the same click handler. onCreate finds the friend, binds
 * views, builds a FriendProfile, asks the client instance for the friend's presence, and registers
 * a receiver for friend updates. The receiver can replace the profile or photo, or close the
 * screen when this friend is deleted elsewhere. Responses from the client reach uiHandler through
 * a callback that is registered only between onResume and onPause. Deleting sends a request, shows
 * a progress dialog, and relies on that handler to dismiss the dialog.
 */
package ws.cysano.im.ui.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.friends.FriendProfile;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.notification_set.FriendNotifyActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MenuDialog;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * View friend information after user add the friend
 */
public class FriendDetailsActivity extends BaseActivity implements OnClickListener {
    private Button deleteButton;
    private FrameLayout callFrame;
    private FrameLayout messageFrame;
    private ImageView callImage;
    private ImageView messageImage;

    private RelativeLayout recentCallsLayout;
    private Button backButton;
    private TextView nameTextView;
    private TextView kexinIdTextView;
    private ImageView photoImageView;
    /**
     * The decoded avatar owned by this screen. It is recycled whenever it is replaced and again in
     * onDestroy, so the old bitmap must not be used after showPhoto runs.
     */
    private Bitmap photo;
    private AppDataManager appModel;

    private FriendProfile friendProfile;
    private FriendList friendManager;

    private LoadingDialog progressDialog;

    private IClientInstanceBase clientInstance;

    private MyClientInstCallback clientCallback;
    private Jucore jucore;

    /**
     * True when the friend's number also appears in the contact list. It decides between
     * openSmsChat and sendSmsIntent, and it is passed on to the call log screen.
     */
    private boolean isHidden;

    /**
     * Its rows come from a separately inflated layout, but they route to this activity's onClick
     * just like the on-screen views, which is why the case labels are paired.
     */
    private MenuDialog menuDialog;
    private TextView rightButton, titleText;

    private TextView addressText;
    private TextView aliasText;
    private TextView selfIntroText;
    private RelativeLayout modifyAliasLayout;
    private RelativeLayout selfIntroLayout;
    private RelativeLayout dialogChangeNameLayout;
    private RelativeLayout dialogDeleteLayout;
    private RelativeLayout dialogCallLayout;
    private RelativeLayout dialogMessageLayout;
    private RelativeLayout dialogNotificationLayout;
    private RelativeLayout notificationLayout;
    private TextView lastCallTimeText;
    private TextView callDurationText;
    private TextView countryText;
    private TextView introText;
    private ImageView lineImage;

    private CryptoKeyManager presenceCache;
    private Friend friend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Returning before setContentView leaves every view and field null. onDestroy checks the
        // same flag before unregistering the receiver.
        if (!super.isAppInitialized()) {
            return;
        }
        setContentView(R.layout.contac_friend_info);
        friendManager = AppDataManager.peekInstance().getFriends();

        Intent intent = getIntent();
        long friendId = intent.getLongExtra("friendUserId", -1);
        // -1 is used when the extra is missing, and an unknown id closes the screen before any
        // view is bound or the receiver registered.
        friend = friendManager.findByUserId(friendId);
        if (friend == null) {
            finish();
        } else {
            initViews();
            loadFriendData();
            refreshNameAndId();
            loadPhoto();
            registerOperationReceiver();
        }
    }

    /**
     * initialize ui components
     */
    private void initViews() {
        photoImageView = (ImageView) this.findViewById(R.id.friend_info_add_photo_img);
        addressText = (TextView) findViewById(R.id.contacts_details_show_address_textview);
        addressText.setText(this.getString(R.string.contacts_details_country) + ":");
        selfIntroText = (TextView) findViewById(R.id.contacts_details_show_self_intro_textview);
        selfIntroText.setText(this.getString(R.string.Key_5263_user_about) + ":");
        nameTextView = (TextView) this.findViewById(R.id.friend_info_fullname_textview);
        lastCallTimeText = (TextView) this.findViewById(R.id.contacts_details_show_recent_calls_time_textview);
        callDurationText = (TextView) this.findViewById(R.id.contacts_details_show_recent_calls_time_length_textview);
        kexinIdTextView = (TextView) this.findViewById(R.id.friend_info_kexin_id_text);
        countryText = (TextView) this.findViewById(R.id.friend_info_address_country_text);
        introText = (TextView) this.findViewById(R.id.friend_friend_intro_text);

        backButton = (Button) this.findViewById(R.id.top_back_btn);
        rightButton = (TextView) this.findViewById(R.id.top_right_btn);
        rightButton.setOnClickListener(this);
        aliasText = (TextView) findViewById(R.id.contacts_details_show_friend_alias_textview);
        selfIntroLayout = (RelativeLayout) findViewById(R.id.friend_info_self_introduction_relativelayout);
        lineImage = (ImageView) findViewById(R.id.iv_line2d);

        callFrame = (FrameLayout) findViewById(R.id.friends_child_item_call_framelayout);
        messageFrame = (FrameLayout) findViewById(R.id.friends_child_item_message_framelayout);

        recentCallsLayout = (RelativeLayout) findViewById(R.id.friend_info_recent_calls_relativelayout);
        recentCallsLayout.setOnClickListener(this);
        modifyAliasLayout = (RelativeLayout) findViewById(R.id.friend_info_modify_alias_relativelayout);
        modifyAliasLayout.setOnClickListener(this);

        backButton.setOnClickListener(this);
        callFrame.setOnClickListener(this);
        messageFrame.setOnClickListener(this);

        callImage = (ImageView) findViewById(R.id.friends_child_item_call_imageView);
        messageImage = (ImageView) findViewById(R.id.friends_child_item_message_imageView);
        notificationLayout = (RelativeLayout) findViewById(R.id.friend_info_notification);
        notificationLayout.setOnClickListener(this);

        deleteButton = (Button) this.findViewById(R.id.friend_info_delete_btn);
        deleteButton.setOnClickListener(this);


        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = mLayoutInflater.inflate(R.layout.dialog_menu_setting_item, null);
        dialogChangeNameLayout = (RelativeLayout) layout.findViewById(R.id.dialog_changename_relativelayout);
        dialogDeleteLayout = (RelativeLayout) layout.findViewById(R.id.dialog_delete_relativelayout);
        dialogCallLayout = (RelativeLayout) layout.findViewById(R.id.dialog_call_relativelayout);
        dialogMessageLayout = (RelativeLayout) layout.findViewById(R.id.dialog_message_relativelayout);
        dialogNotificationLayout = (RelativeLayout) layout.findViewById(R.id.dialog_notification_relativelayout);
        dialogChangeNameLayout.setOnClickListener(this);
        dialogDeleteLayout.setOnClickListener(this);
        dialogCallLayout.setOnClickListener(this);
        dialogMessageLayout.setOnClickListener(this);
        dialogNotificationLayout.setOnClickListener(this);
        menuDialog = new MenuDialog(this);
        menuDialog.setMenuClickListener(this);
        titleText = (TextView) findViewById(R.id.top_title);
    }

    /**
     * load friend information
     */
    private void loadFriendData() {
        appModel = AppDataManager.getInstance(this);
        friendManager = appModel.getFriends();
        jucore = Jucore.getInstance();
        clientCallback = new MyClientInstCallback(this);
        // The handler is also registered again in onResume, because onPause removes the callback
        // from jucore.
        clientCallback.registHandler(uiHandler);
        Intent intent = getIntent();
        long friendId = intent.getLongExtra("friendUserId", -1);
        friend = friendManager.findByUserId(friendId);
        if (friend == null) {
            finish();
        } else {
            friendProfile = new FriendProfile(friend);
            // The profile is saved before the presence query, and the rest of the screen is filled
            // from this object, not from the Friend.
            friendProfile.saveProfile(this);

            if (friendProfile != null) {
                clientInstance = Jucore.getInstance().getClientInstance();
                // query presence for this friend
                long[] friendIds = {friend.userId};
                // Zeroes are passed for the first two arguments, where deleteFriend uses fresh
                // cookie and tag values, together with a one-element id array and its length.
                clientInstance.QueryFriendsPresence(0, 0, friendIds, friendIds.length);

                presenceCache = new CryptoKeyManager();
                boolean isPubKeyExist = presenceCache.removeFriendPubKey(friend.userId);
                // The boolean returned by removeFriendPubKey alone decides whether call and
                // message are enabled; when it is false, both frames are disabled and shown with
                // gray icons.
                if (isPubKeyExist == true) {
                    callFrame.setEnabled(true);
                    messageFrame.setEnabled(true);
                    callImage.setBackgroundResource(R.drawable.contact_friend_info_call);
                    messageImage.setBackgroundResource(R.drawable.contact_friend_info_msg);
                } else {
                    callFrame.setEnabled(false);
                    messageFrame.setEnabled(false);
                    callImage.setBackgroundResource(R.drawable.button_phone_gray);
                    messageImage.setBackgroundResource(R.drawable.button_message_gray);
                }

                if (!StringUtil.isEmpty(friendProfile.countryName)) {
                    // Missing parts are left out along with their slash. For example, city "Lyon",
                    // state null and country "France" give "Lyon/France".
                    String city = friendProfile.city == null ? "" : friendProfile.city + "/";
                    String state = friendProfile.state == null ? "" : friendProfile.state + "/";
                    countryText.setText(city + state + friendProfile.countryName);
                } else if (friendProfile.countryId != 0) {
                    String countryName = PhoneUtil.getCountryNameByCode(this, friendProfile.countryId);
                    if (!StringUtil.isEmpty(countryName)) {
                        countryText.setText(countryName);
                    }
                }
                if (!StringUtil.isEmpty(friendProfile.aboutMe)) {
                    introText.setText(friendProfile.aboutMe);
                } else {
                    // The divider is hidden along with the empty intro row, so no line is left
                    // hanging.
                    selfIntroLayout.setVisibility(View.GONE);
                    lineImage.setVisibility(View.GONE);
                }

                ContactList contactList = appModel.getGroups();
                isHidden = false;
                if (contactList != null && friend.number != null) {
                    // Both the list and the number must be non-null before the lookup runs.
                    // Otherwise isHidden stays false.
                    if (contactList.findByNumber(friend.number, this) != null) {
                        isHidden = true;
                    }
                }
                progressDialog = new LoadingDialog(this);
            } else {
                finish();
            }
        }
    }

    private BroadcastReceiver operationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastActions.actionUpdateFriendsData.equals(intent.getAction())) {
                // A missing "operate" extra reads as 0 and falls to default, so broadcasts of this
                // action without it are ignored.
                switch (intent.getIntExtra("operate", 0)) {
                    case 10000:
                        Bundle bundle = intent.getExtras();
                        boolean isDelete = bundle.getBoolean("isDelete");
                        long kId = bundle.getLong("kId");
                        // Only a delete aimed at the friend on this screen closes it; an update
                        // with isDelete false is ignored.
                        if (isDelete && kId == friendProfile.kID) {
                            finish();
                        }
                        break;
                    case 10001:
                        FriendProfile tempFriendProfile = (FriendProfile) intent.getSerializableExtra("profile");
                        if (tempFriendProfile.kID == friendProfile.kID) {
                            // The incoming profile replaces the shared field, so later call,
                            // message and log actions use it. Only the name and id views are
                            // refreshed, not the country or intro.
                            friendProfile = tempFriendProfile;
                            refreshNameAndId();
                        }
                        break;
                    case 10002:
                        byte[] bytes = intent.getByteArrayExtra("head");
                        // Photo bytes are applied without an id check; null bytes fall back to the
                        // default background.
                        showPhoto(bytes);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private void registerOperationReceiver() {
        IntentFilter intentFilter = new IntentFilter(BroadcastActions.actionUpdateFriendsData);
        registerReceiver(operationReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        clientCallback.registHandler(uiHandler);
        // Registering on resume and unregistering on pause means responses reach uiHandler only
        // while this screen is in the foreground.
        jucore.registInstCallback(clientCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        jucore.unRegistInstCallback();
    }

    @Override
    protected void onDestroy() {
        // The bitmap is recycled before super.onDestroy so its memory is released even if the view
        // is still holding it.
        if (photo != null && !photo.isRecycled()) {
            photo.recycle();
            photo = null;
        }
        System.gc();
        super.onDestroy();
        if (super.isAppInitialized()) {
            // The receiver is not registered when onCreate finished early for an unknown friend,
            // and unregisterReceiver then throws IllegalArgumentException, which is swallowed
            // here.
            try {
                unregisterReceiver(operationReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * load Photo
     */
    private void loadPhoto() {
        byte[] bitmapBytes = friendProfile.getPhoto(this);
        showPhoto(bitmapBytes);
    }

    /**
     * show contact's photo
     *
     * @param bytes
     */
    private void showPhoto(byte[] bytes) {
        // Null means no photo is stored, so the default background is shown instead of clearing
        // the view.
        if (bytes == null) {
            photoImageView.setImageResource(R.drawable.contact_friend_bg);
        } else {
            // The old bitmap is recycled before decoding, so if decoding fails the view is cleared
            // rather than left showing a recycled bitmap.
            if (photo != null && !photo.isRecycled()) {
                photo.recycle();
            }

            photo = null;
            try {
                // Payloads over 1048576 bytes (1 MiB) are decoded at reduced size in RGB_565,
                // which lowers memory use. Smaller ones are decoded at full size with default
                // options.
                if (bytes.length > 1048576) {
                    Options options = new Options();
                    options.inPreferredConfig = Config.RGB_565;
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    options.inSampleSize = 3;// set scale is 1/3
                    photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                } else {
                    photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
            } catch (Throwable e) {
                Logger.printThrowable(e);
            }

            if (photo != null) {
                photoImageView.setImageBitmap(BitmapUtil.toRoundedBitmap(photo, 2000));
            } else {
                photoImageView.setImageBitmap(null);
            }
        }
    }

    /**
     * refresh contact information
     */
    private void refreshNameAndId() {
        if (friendProfile != null) {
            // The alias row is written only when an alias exists, so it keeps its earlier text
            // when there is none; the title falls back to the nickname.
            if (!StringUtil.isEmpty(friendProfile.reserveName)) {
                nameTextView.setText(friendProfile.reserveName);
                aliasText.setText(friendProfile.reserveName);
            } else {
                nameTextView.setText(friendProfile.nickName);
            }
            kexinIdTextView.setText("ID: " + friendProfile.kID + "");
        }
    }

    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Dismisses the progress dialog if it is showing, then closes the screen.
                case 13:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    finish();
                    break;
                case 16:
                    // request timed out
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MessageDialog messageDialog = new MessageDialog(FriendDetailsActivity.this);
                    messageDialog.setTitle(R.string.timeout_title);
                    messageDialog.setMessage(R.string.timeout_content);
                    messageDialog.setSinglePositiveButton(R.string.ok, null);
                    messageDialog.show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Any second tap within 1000 ms of the previous one is dropped, for all buttons and menu
        // rows alike.
        if (DoubleClickGuard.isFastClickWithin(1000L)) {
            return;
        }
        switch (v.getId()) {
            case R.id.top_back_btn:
            case R.id.contact_friend_info_back_rl:
                Intent intent = new Intent();
                // The caller gets back the name shown on this screen: the alias if set, otherwise
                // the nickname.
                if (!StringUtil.isEmpty(friend.reserveName)) {
                    intent.putExtra("friendAliasName", friend.reserveName);
                } else {
                    intent.putExtra("friendAliasName", friend.nickName);
                }
                setResult(RESULT_OK, intent);

                finish();
                break;
            case R.id.top_right_btn:
            case R.id.dialog_changename_relativelayout:
                if (friend != null) {
                    Intent nameIntent = new Intent(this, FriendChangeName.class);
                    // The id goes under "kexinID", the key FriendChangeName reads. Request code 1
                    // is what onActivityResult handles.
                    nameIntent.putExtra("kexinID", friend.kID);
                    if (!StringUtil.isEmpty(friend.reserveName)) {
                        nameIntent.putExtra("name", friend.reserveName);
                    }
                    startActivityForResult(nameIntent, 1);
                }

                break;
            case R.id.friends_child_item_call_framelayout:
            case R.id.dialog_call_relativelayout:
                if (appModel.connected) {
                    // The flag is set on the network settings before the call screen opens, and
                    // only on the connected path.
                    appModel.getNetworkSettings().callInitiated = true;
                    PhoneUtil.startCallActivity(this, friendProfile, friendProfile.getName());
                } else {
                    MessageDialog messageDialog = new MessageDialog(this);
                    messageDialog.setTitle(R.string.net_error_title);
                    messageDialog.setMessage(R.string.net_error2);
                    messageDialog.setSinglePositiveButton(R.string.ok, null);
                    messageDialog.show();
                }
                break;
            case R.id.friends_child_item_message_framelayout:
            case R.id.dialog_message_relativelayout:
                PhoneUtil.openGroupChat(FriendDetailsActivity.this, friendProfile.userId);
                break;

            case R.id.friend_info_modify_alias_relativelayout:
                if (friend != null) {
                    Intent nameIntent = new Intent(this, FriendChangeName.class);
                    nameIntent.putExtra("kexinID", friend.kID);
                    if (!StringUtil.isEmpty(friend.reserveName)) {
                        nameIntent.putExtra("name", friend.reserveName);
                    }
                    startActivityForResult(nameIntent, 1);
                }
                break;
            case R.id.friend_info_notification:
            case R.id.dialog_notification_relativelayout:
                Intent nIntent = new Intent();
                nIntent.putExtra("KID", friend.kID);
                nIntent.setClass(this, FriendNotifyActivity.class);
                startActivity(nIntent);
                break;
            case R.id.friend_info_recent_calls_relativelayout:
                Intent voipLogIntent = new Intent(this, FriendVoipLogActivity.class);
                voipLogIntent.putExtra("kexinId", friendProfile.kID);
                voipLogIntent.putExtra("isHidden", isHidden);
                startActivity(voipLogIntent);
                break;
            case R.id.friend_info_delete_btn:
            case R.id.dialog_delete_relativelayout:
                if (appModel.connected) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("kexinId", friend.kID);
                    // -12 asks for confirmation and carries the id. Offline, -11 shows the network
                    // error instead.
                    showOperationDialog(-12, bundle);
                } else {
                    showOperationDialog(-11, null);
                }
                break;
            case R.id.contacts_details_show_mobile_linearlayout_imageview: {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.friend_details_msg);
                dialog.setPositiveButton(R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Numbers found in the contact list open the in-app SMS chat; others go to
                        // the system SMS intent.
                        if (isHidden) {
                            PhoneUtil.openSmsChat(FriendDetailsActivity.this, friendProfile.number);
                        } else {
                            PhoneUtil.sendSmsIntent(FriendDetailsActivity.this, friendProfile.number);
                        }
                    }

                });
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.show();
            }
            break;
            case R.id.contacts_details_show_mobile_linearlayout_context: {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.friend_details_call);
                dialog.setPositiveButton(R.string.ok, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        PhoneUtil.callNumber(FriendDetailsActivity.this, friendProfile.number);
                    }
                });
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.show();
            }
            break;
            default:
                break;
        }
    }


    protected void showOperationDialog(int dialog, Bundle bundle) {
        String strMessage = "";
        MessageDialog messageDialog = new MessageDialog(this);
        switch (dialog) {
            // The message is built from two strings joined by a newline. OK is placed in the
            // negative slot and Cancel in the positive slot, so the delete runs from the negative
            // button.
            case -12:
                String part1 = this.getString(R.string.friends_delete_text1);
                String part2 = this.getString(R.string.friends_delete_text2);
                final Long kexinId = bundle.getLong("kexinId");
                strMessage = part1 + "\n" + part2;

                MessageDialog tempDialog = new MessageDialog(this);
                tempDialog.setTitle(R.string.friends_delete_title);
                tempDialog.setMessage(strMessage);
                tempDialog.setNegativeButton(R.string.ok, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Connectivity is checked again at confirm time, because it may have
                        // dropped while the dialog was open.
                        if (appModel.connected) {
                            deleteFriend(kexinId);
                        } else {
                            showOperationDialog(-11, null);
                        }

                    }
                });
                tempDialog.setPositiveButton(R.string.cancel, null);
                tempDialog.show();
                break;
            // Only this case uses the messageDialog created above; -12 builds its own dialog.
            case -11:
                messageDialog.setTitle(R.string.net_error_title);
                messageDialog.setMessage(R.string.net_error2);
                messageDialog.setSinglePositiveButton(R.string.ok, null);
                messageDialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * delete friend
     *
     * @param kexinId kexinId
     */
    private void deleteFriend(long kexinId) {
        Friend tempFreind = friendManager.getFriendById(Long.valueOf(kexinId));
        if (tempFreind != null) {
            // The progress dialog stays up until uiHandler gets message 13 or 16. An unknown id
            // sends nothing and shows no dialog.
            progressDialog.show();
            clientInstance.DeleteFriends(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(),
                    new long[]{tempFreind.userId}, 1);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    AppDataManager manager = AppDataManager.peekInstance();
                    FriendList fl = manager.getFriends();
                    // The friend is read again from the list so the alias just saved by
                    // FriendChangeName is shown. If the lookup fails, friend becomes null and
                    // neither view is changed.
                    friend = fl.getFriendById(Long.valueOf(friend.kID));
                    if (friend != null) {
                        nameTextView.setText(friend.getName());
                        aliasText.setText(friend.reserveName);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Consuming the menu key stops the system menu from opening, since the screen's menu
            // is the MenuDialog.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }
}
