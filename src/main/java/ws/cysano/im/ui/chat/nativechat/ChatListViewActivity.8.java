package ws.cysano.im.ui.chat.nativechat;

import android.os.Bundle;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.playback.VoiceMailPlayer;
import ws.cysano.im.model.messages.record.MessageRecord;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.service.ChatGroupListener;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.adapter.ChatListAdapter;
import ws.cysano.im.ui.chat.fileprogress.FileProgressManager;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.ui.chat.search.SearchNavigator;
import ws.cysano.im.ui.chat.state.ChatMessageBuilder;
import ws.cysano.im.ui.chat.state.TimestampHolder;
import ws.cysano.im.ui.chat.sticker.StickerPhotoLoader;
import ws.cysano.im.ui.chat.sticker.StickerRelativeLayout;
import ws.cysano.im.ui.chat.date.ChatBackgroundBitmaps;
import ws.cysano.im.ui.chat.date.InputBoxAutoSaver;
import ws.cysano.im.ui.chat.date.NetworkChecker;
import ws.cysano.im.ui.chat.view.ChatButtonStyler;
import ws.cysano.im.ui.chat.view.ChatEditText;
import ws.cysano.im.ui.chat.view.ChatListViewRelativelayout;
import ws.cysano.im.ui.chat.view.ChatTabPanel;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.chat.view.share.ChatShareHelper;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.ChatBottomBtnRelativelayout;
import ws.cysano.im.ui.view.ChatLockLinearLayout;
import ws.cysano.im.ui.view.ClickRelativelayout;
import ws.cysano.im.ui.view.ClickRightMenuRelativelayout;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class ChatListViewActivity extends BaseActivity implements GestureDetector.OnGestureListener, View.OnClickListener,
        View.OnTouchListener, AdapterView.OnItemClickListener, ChatGroupListener,
        XListView.IXListViewListener {

    /**
     * Filled by setupScreenBounds. Being static, it is shared by all instances and holds the last
     * measured display.
     */
    public static int screenShortSide;
    public static int screenLongSide;

    public static final String TAG = ChatListViewActivity.class
            .getSimpleName();
    public static final String USERNAME_EXTRA = ChatListViewActivity.class
            .getName() + ".username";

    /**
     * MODE_SMILE_EMOTICON_PANEL (0) is used as a view tag on clipButton, deleteButton and
     * stickerTabLayout.
     */
    public static final Integer DEFAULT_VALUE = 1;
    public static final Integer MODE_SMILE_EMOTICON_PANEL = 0;

    public TextView friendTypingText;
    public TextView footerText;
    Jucore jucore;
    public KexinApp kexinApp;
    public FileProgressManager chatAdapter2;
    public MsgFilePaths messagePaths;
    public RelativeLayout smsPopDownLayout;
    TextView callplanText;
    RelativeLayout headerLayout;
    RelativeLayout chatSecondLayout;
    ImageView clipLeftImage;
    ImageView avatarView;
    public String chatTarget;
    public Long chatTargetId;
    public SearchNavigator backController;
    public StickerPhotoLoader stickerManager;
    public ChatListViewRelativelayout chatListLayout;
    ImageView backgroundImage;
    private RelativeLayout headFirstLayout;
    private boolean fromFlag;
    private String chatGroupName; // 会话组名称
    private ContactList chatSettings;
    private AppDataManager contactInfo;
    private int lockTime; // 消息锁时间
    private int lockLevel; // 消息锁级别
    private String groupId; // 会话组ID
    private String chatId;
    private MyClientInstCallback clientCallback;
    private Button sendButton;
    private ChatListAdapter chatAdapter3;
    private ImageView lockImage;
    private Button clipButton;
    private Button deleteButton;
    private TextView editTitleText;
    private Button clearAllButton;
    private Button collectButton;
    private Button bottomButton;
    private RelativeLayout deleteButton2;
    private LinearLayout bottomLayout3;
    private RelativeLayout lockIllustrateLayout;
    private ImageView lockIllustrateRemoveImage;
    private RelativeLayout unreadTipLayout;
    private ImageView unreadCloseView;
    private ImageView unreadArrowImage;
    private RelativeLayout unreadTipLine2Layout;
    private RelativeLayout internationalNoSupportLayout;
    private String cachedText;
    private RelativeLayout friendInfoFrame;
    private RelativeLayout editTopBar;
    private RelativeLayout chatListViewLayout;
    private RelativeLayout chatTopLayout;
    private long groupId2;
    private Callplan callPlan;
    private PhoneBean phoneBean;
    private RelativeLayout virtualNumberExpireLayout;
    private ImageView lockIcon;
    private Button lockButton;
    private TextView lockHint;
    private String contactVirtualNumberName;
    private RelativeLayout faceLayout;
    private RelativeLayout bannerLayout;
    private RelativeLayout chatBarLayout;
    private Button retryButton;
    private TextView deleteCountText;
    private TextView forwardCountText;
    private RelativeLayout forwardLayout;
    private TextView forwardText;
    private TextView deleteText;
    private UserProfile account;
    private IClientInstanceBase clientInstance;
    private StickerRelativeLayout stickerLayout;
    private RelativeLayout bottomLayout;
    private RelativeLayout keyboardLayout;
    private RelativeLayout stickerTabLayout;
    private RelativeLayout rootLayout;
    private RelativeLayout normalSmsLayout;
    private TextView forwardText2;
    private TextView deleteLayout;
    private RelativeLayout normalSmsInnerLayout;
    public ChatEditText chatEditText;
    public XListView listView;
    public ClickRelativelayout clickContainer;
    public ChatBottomBtnRelativelayout bottomBtnLeft;
    public ChatBottomBtnRelativelayout bottomBtnMiddle;
    public ChatBottomBtnRelativelayout bottomBtnRight;
    public ChatLockLinearLayout lockLayout2;
    public TextView titleView;
    public TextView bottomStatusText;
    public int pageIndex;
    public ClickRightMenuRelativelayout rightMenuLayout;
    public LinearLayout bottomLayoutTop;
    public int chatType2;
    public long chatId2;
    public int chatMode;
    public long groupOwnerId;
    public long currentUserId;
    public TextView friendStatusText;
    public TextView friendLandscapeStatusText;
    MessageRecord messageRecord = null;
    public TimestampHolder timestampHolder = new TimestampHolder();
    public boolean isSending = false;
    /**
     * These helpers receive the activity when it is constructed, before any view has been looked
     * up.
     */
    public InputBoxAutoSaver draftHelper = new InputBoxAutoSaver(this);
    private boolean enableSwipe = true;
    public boolean atBottom = false;
    public ChatTabPanel chatPopup = new ChatTabPanel(this);
    public VoiceMailPlayer currentMessage = null;
    public ChatShareHelper bottomListener = new ChatShareHelper(this);
    private String inputString = "";
    public boolean firstShow = true;

    /**
     * A timestampFlag of 1 hides the top bar and pins chatSecondLayout to the parent top. Any
     * other value shows the bar and places chatSecondLayout below it.
     */
    public void updateTopLayout(int timestampFlag) {
        if (1 == timestampFlag) {
            chatTopLayout.setVisibility(View.GONE);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            chatSecondLayout.setLayoutParams(layoutParams);
        } else {
            // When ChatBackgroundBitmaps.cropOffsetY is 2 and the chat_media layout is visible,
            // the top bar keeps its current state. Returning here also skips posting message 23
            // below.
            if (ChatBackgroundBitmaps.cropOffsetY == 2 && bottomLayout.getVisibility() == View.VISIBLE) {
                return;
            }
            chatTopLayout.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.chat_top_layout);
            chatSecondLayout.setLayoutParams(layoutParams);
        }

        // Message 23 is posted only when both searchContent and searchTimePoint were empty, which
        // means the chat was not opened at a search hit.
        if (StringUtil.isEmpty(chatTarget) && StringUtil.isEmpty(inputString)) {
            uiHandler.sendEmptyMessage(23);
        }
    }

    /**
     * Posts message 39 with the count in arg1.
     */
    public void sendArgMessage(int count) {

        Message msg = uiHandler.obtainMessage();
        msg.arg1 = count;
        msg.what = 39;
        uiHandler.sendMessage(msg);
    }

    /**
     * With toTop false, the layout sits above chat_media. With toTop true, no vertical rule is
     * set, so it falls to the parent top. Width always fills the parent.
     */
    private void setLayoutParamsAbove(RelativeLayout rl, boolean toTop) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (!toTop) {
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.chat_media);
        }
        rl.setLayoutParams(layoutParams);
    }

    private ChatGroupMessage createGroupMessage() {

        ChatMessageBuilder messageBuilder = new ChatMessageBuilder(chatMode, groupId,
                pageIndex, chatGroupName, chatType2, this);
        // The paths are rebuilt for every message, so messagePaths always refers to the latest
        // one.
        messagePaths = new MsgFilePaths();
        messagePaths.initContactPath();

        // Create message
        ChatGroupMessage message = messageBuilder.createMessage(messagePaths.contactDirPath,
                18, "", "", 0, lockLevel, "" + lockTime, 0L);
        sendChatMessage(message);
        // The upload progress for the new message starts at 0, keyed by its id.
        chatAdapter3.progressMap.put(message.id, 0);
        return message;
    }

    private void sendGroupMessage() {
        // The 1000 ms double-click guard runs first, so the network check is skipped for a
        // repeated tap.
        if (!DoubleClickGuard.isFastClickWithin(1000L) && NetworkChecker.checkNetwork(this)) {
            closeSlide();
            // A message is only created once checkMediaPath passes, so no progress entry is left
            // behind when the media path is unusable.
            if (FileUtil.checkMediaPath(this, true)) {
                ChatGroupMessage message = createGroupMessage();
                ChatGroup group = new ChatGroup(0, chatMode, groupId,
                        "" + groupOwnerId, chatType2);

                clearEditDrawables();
                stopVoicePlayback();

                // Each send gets a fresh TimestampHolder bound to the new message id, replacing
                // the previous one.
                timestampHolder = new TimestampHolder(message.id);
                // Resets the sticker tab tag to MODE_SMILE_EMOTICON_PANEL (0), the same value
                // clipButton and deleteButton start with.
                stickerTabLayout.setTag(MODE_SMILE_EMOTICON_PANEL);

                startRecord(group, message);
            }
        }
    }

    private void emptyHandler() {
    }

    private void clearEditDrawables() {
        chatEditText.setCompoundDrawables(null, null, null, null);
        chatEditText.setDrawableClickListener(null);
    }

    private void initViews() {
        chatSecondLayout = (RelativeLayout) findViewById(R.id.chat_second_layout);

        chatListLayout = (ChatListViewRelativelayout) findViewById(R.id.layout);
        chatTopLayout = (RelativeLayout) findViewById(R.id.chat_top_layout);
        chatTopLayout.setOnTouchListener(this);
        // chatTopLayout must be looked up before it is handed to chatListLayout.
        chatListLayout.setTopBarRelativeLayout(chatTopLayout);
        chatListLayout.setChatListViewActivity(this);

        stickerLayout = (StickerRelativeLayout) findViewById(R.id.chat_clip_sticker_layout);
        bottomLayout = (RelativeLayout) findViewById(R.id.chat_media);

        keyboardLayout = (RelativeLayout) findViewById(R.id.chat_media_tab_relativelayout);
        smsPopDownLayout = (RelativeLayout) findViewById(R.id.sms_pop_down_outer_relativelayout);
        stickerTabLayout = (RelativeLayout) findViewById(R.id.talk_relativelayout);

        rootLayout = (RelativeLayout) findViewById(R.id.chat_bottom_layout);
        // The bottom bar gets its layout params right after lookup, before its child buttons are
        // wired.
        setBottomLayoutParams(rootLayout);
        sendButton = (Button) findViewById(R.id.chat_send);
        sendButton.setOnClickListener(this);
        sendButton.setOnTouchListener(this);

        chatEditText = (ChatEditText) findViewById(R.id.chat_message);
        chatEditText.addTextChangedListener(inputTextWatcher);
        chatEditText.setOnClickListener(this);
        chatEditText.setOnFocusChangeListener(draftHelper);
        // 左上角 返回
        clickContainer = (ClickRelativelayout) findViewById(R.id.chat_top_left_btn);
        clickContainer.setOnClickListener(this);
        clickContainer.setBtn((Button) findViewById(R.id.chat_top_left_btn_1));

        lockImage = (ImageView) findViewById(R.id.chat_lock);
        lockImage.setOnClickListener(this);

        clipButton = (Button) findViewById(R.id.chat_clip);
        clipButton.setOnClickListener(this);
        clipButton.setTag(MODE_SMILE_EMOTICON_PANEL);


        deleteButton = (Button) findViewById(R.id.chat_face_btn);
        deleteButton.setOnClickListener(this);
        deleteButton.setTag(MODE_SMILE_EMOTICON_PANEL);

        titleView = (TextView) findViewById(R.id.chat_friend_name);
        editTitleText = (TextView) findViewById(R.id.chat_edit_title);

        rightMenuLayout = (ClickRightMenuRelativelayout) findViewById(R.id.chat_top_right_btn);
        rightMenuLayout.setOnClickListener(this);
        rightMenuLayout.setBtn((Button) findViewById(R.id.chat_top_right_btn_1));

        // This is the same view that rightMenuLayout wraps, as both use chat_top_right_btn_1.
        bottomButton = (Button) findViewById(R.id.chat_top_right_btn_1);

        clearAllButton = (Button) findViewById(R.id.chat_edit_top_left_btn);
        clearAllButton.setOnClickListener(this);

        collectButton = (Button) findViewById(R.id.chat_edit_top_right_btn);
        collectButton.setOnClickListener(this);

        bottomLayoutTop = (LinearLayout) findViewById(R.id.chat_bottom_layout_top);
        bottomLayout3 = (LinearLayout) findViewById(R.id.chat_edit_bottom_layout_top);

        deleteButton2 = (RelativeLayout) findViewById(R.id.chat_btn_delete);
        deleteButton2.setOnClickListener(this);

        forwardLayout = (RelativeLayout) findViewById(R.id.chat_btn_forward);
        forwardLayout.setOnClickListener(this);

        forwardText = (TextView) findViewById(R.id.chat_forward_text);
        deleteText = (TextView) findViewById(R.id.chat_delete_text);

        deleteCountText = (TextView) findViewById(R.id.chat_delete_count_text);
        forwardCountText = (TextView) findViewById(R.id.chat_forward_count_text);


        friendStatusText = (TextView) findViewById(R.id.chat_friend_status);
        friendTypingText = (TextView) findViewById(R.id.chat_friend_typing);
        footerText = (TextView) findViewById(R.id.chat_friend_landscape_typing);

        listView = (XListView) findViewById(R.id.chat_list_view);
        listView.setXListViewListener(this);
        // The list is reset and loading by pull is turned off, so the list starts with
        // pull-to-load disabled.
        listView.reset();
        listView.setPullLoadEnable(false);
        listView.setOnTouchListener(this);
        normalSmsLayout = (RelativeLayout) findViewById(R.id.chat_normal_sms_relativelayout);
        forwardText2 = (TextView) findViewById(R.id.chat_normal_sms_delete_count_text);

        deleteLayout = (TextView) findViewById(R.id.chat_normal_sms_delete_text);

        normalSmsInnerLayout = (RelativeLayout) findViewById(R.id.chat_normal_sms_inner_relativelayout);
        normalSmsInnerLayout.setOnClickListener(this);
        clipLeftImage = (ImageView) findViewById(R.id.clip_left_imageView);
        avatarView = (ImageView) findViewById(R.id.clip_right_imageView);

        chatPopup.init();
        friendInfoFrame = (RelativeLayout) findViewById(R.id.chat_friend_info_frame);
        editTopBar = (RelativeLayout) findViewById(R.id.chat_friend_info_landscape_frame);

        chatListViewLayout = (RelativeLayout) findViewById(R.id.chat_list_view_relativelayout);

        bottomStatusText = (TextView) findViewById(R.id.chat_friend_landscape_name);

        friendLandscapeStatusText = (TextView) findViewById(R.id.chat_friend_landscape_status);

        faceLayout = (RelativeLayout) findViewById(R.id.chat_face_relativelayout);
        bannerLayout = (RelativeLayout) findViewById(R.id.chat_sticker_relativelayout);

        faceLayout.setOnClickListener(this);
        bannerLayout.setOnClickListener(this);

        chatBarLayout = (RelativeLayout) findViewById(R.id.face_relativelayout);

        retryButton = (Button) findViewById(R.id.chat_sticker_no_purchase_download_btn);
        retryButton.setOnClickListener(this);

        stickerLayout.setmChatListViewActivity(this);
        bottomBtnLeft = (ChatBottomBtnRelativelayout) findViewById(R.id.chat_clip_relativelayout);
        bottomBtnMiddle = (ChatBottomBtnRelativelayout) findViewById(R.id.chat_face_btn_relativelayout);
        bottomBtnRight = (ChatBottomBtnRelativelayout) findViewById(R.id.chat_send_relativelayout);
        lockLayout2 = (ChatLockLinearLayout) findViewById(R.id.chat_lock_linearlayout);

        // The wrapper layouts get their buttons only after every button has been found above.
        bottomBtnLeft.setBtn(clipButton);
        bottomBtnMiddle.setBtn(deleteButton);
        bottomBtnRight.setBtn(sendButton);
        lockLayout2.setImageView(lockImage);

        // Runs last so the static screen sizes are set once the views exist.
        setupScreenBounds();

    }

    // Stores the shorter display side in screenShortSide and the longer one in screenLongSide.
    private void setupScreenBounds() {
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        int width = defaultDisplay.getWidth();
        int height = defaultDisplay.getHeight();
        // The sides are stored by length, independent of orientation. For example, 1920x1080 in
        // landscape gives short 1080 and long 1920. Equal sides take the else branch and give the
        // same value twice.
        if (height < width) {
            screenShortSide = height;
            screenLongSide = width;
        } else {
            screenShortSide = width;
            screenLongSide = height;
        }
    }

    private void refreshViews() {
        refreshTitle();
        refreshMessageList();
    }

    private void initVirtualNumberViews() {
        virtualNumberExpireLayout = (RelativeLayout) findViewById(R.id.chat_virtual_number_expire_relativelayout);
        lockHint = (TextView) findViewById(R.id.chat_virtual_number_expire_phone_number_textview);
        lockIcon = (ImageView) findViewById(R.id.chat_virtual_number_expire_remove_imageview);
        lockButton = (Button) findViewById(R.id.chat_virtual_number_expire_buy_button);
        lockIcon.setOnClickListener(this);
        lockButton.setOnClickListener(this);
    }

    private void initHeadTipViews() {
        unreadTipLayout = (RelativeLayout) findViewById(R.id.chat_head_unread_tip_relativelayout);
        unreadCloseView = (ImageView) findViewById(R.id.chat_head_unread_tip_remove_imageview);
        unreadArrowImage = (ImageView) findViewById(R.id.chat_head_unread_tip_arrow_imageview);
        unreadTipLine2Layout = (RelativeLayout) findViewById(R.id.chat_head_unread_tip_line2_relativelayout);
        lockIllustrateLayout = (RelativeLayout) findViewById(R.id.chat_head_lock_illustrate_relativelayout);
        lockIllustrateRemoveImage = (ImageView) findViewById(R.id.chat_head_lock_illustrate_remove_imageview);
        lockIllustrateLayout.setOnClickListener(this);
        lockIllustrateRemoveImage.setOnClickListener(this);
        internationalNoSupportLayout = (RelativeLayout) findViewById(R.id.chat_head_international_number_no_support_relativelayout);
        headFirstLayout = (RelativeLayout) findViewById(R.id.chat_head_first_relativelayout);
    }

    public void emptyCallback() {
    }

    private void initClientCallback() {
        // 初始化发送消息的回调函数
        clientCallback = new MyClientInstCallback(this);
        // The handler is attached before the callback is handed to Jucore.
        clientCallback.registHandler(uiHandler);
        jucore = Jucore.getInstance();
        jucore.registInstCallback(clientCallback);
    }

    private void queryFriendPresence(long pId) {
        long[] userIds = {pId};
        // Queries presence for a single user; the array length (1) is passed as the count.
        clientInstance.QueryFriendsPresence(0L, 0, userIds, userIds.length);
    }

    private void loadChatData() {
        kexinApp = (KexinApp) getApplication();
        contactInfo = AppDataManager.getInstance(this);
        messageRecord = new MessageRecord(uiHandler);
        clientInstance = Jucore.getInstance().getClientInstance();
        chatType2 = contactInfo.getCurrentUserId();
        account = contactInfo.getOrCreateUserSettings();
        currentUserId = account.userId;
        chatSettings = contactInfo.getGroups();

        // Without extras there is no chat to show, so the activity closes and none of the fields
        // below are set.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }
        fromFlag = bundle.getBoolean("from");
        cachedText = bundle.getString("inviteString");
        chatMode = bundle.getInt("groupType");
        groupId = bundle.getString("groupId");
        try {
            // Long.parseLong throws NumberFormatException for null as well as for non-numeric
            // text, so a missing groupId also finishes the activity. After that, chatId2 always
            // holds the numeric form of groupId.
            chatId2 = Long.parseLong(groupId);
        } catch (NumberFormatException e) {
            finish();
            return;
        }
        pageIndex = bundle.getInt("chatGroupId");
        groupOwnerId = bundle.getLong("groupOwnerId");
        lockLevel = bundle.getInt("lastLockLevel");
        lockTime = bundle.getInt("lastLockTime");
        chatTarget = bundle.getString("searchContent");
        // Bundle.getLong returns 0 when the key is absent, so chatTargetId is 0L, never null, in
        // that case.
        chatTargetId = bundle.getLong("searchCgmId");
        groupId2 = bundle.getLong("myVirtualNumber");
        contactVirtualNumberName = bundle.getString("contactVirtualNumberName");
        // Overwrites the "" default with the searchTimePoint extra, which can be null when it is
        // absent.
        inputString = bundle.getString("searchTimePoint");

        loadChatGroup();

        // loadChatGroup may have finished the activity; stop here so the later steps don't run on
        // a closing screen.
        if (isFinishing()) {
            return;
        }

        markGroupRead();
        updateLockLayout();
        handlePhoneActivityIntent();
        initPstnHelper();
        openChatSettings();
        updateLockIcon();
        restoreDraftSelection();


        // Same guard after the second batch of setup steps, since any of them can end the activity
        // before wrapPhoneNumber runs.
        if (isFinishing()) {
            return;
        }
        wrapPhoneNumber(groupId);

        // A chat in mode 10 cannot work without a chatId, so it closes instead of showing an empty
        // conversation.
        if (chatId == null && 10 == chatMode) {
            finish();
            return;
        }

        // 发送按钮
        ChatButtonStyler.applySendOrMicStyle(sendButton, true, chatEditText, chatMode, this);

    }

    private void checkVirtualNumberExpiry() {
        if (10 != chatMode || phoneBean == null || callPlan == null) {
            return;
        }

        initVirtualNumberViews();

        int days = DateUtil.millisToDays(phoneBean.expireTime);
        // Texts left is the plan maximum minus texts used in and out. For example, 100 - 30 - 65 =
        // 5. Usage above the maximum gives a negative value, which is treated as no balance.
        int balance = callPlan.maxTotalTexts - callPlan.usedTextsIn - callPlan.usedTextsOut;
        // Sending stays enabled only while at least one day is left; 0 or a negative day count
        // disables it at once.
        enableSwipe = days > 0;

        if (!enableSwipe) {
            virtualNumberExpireLayout.setVisibility(View.VISIBLE);
            lockHint.setText(getResources().getString(R.string.pn_chat_top_expire, phoneBean.getDisplayNumber()));
            lockButton.setText(getResources().getString(R.string.pn_chat_top_rebuy));
            // The lockIcon tag tells the notice kinds apart: 0 for expiry or few days left, 1 for
            // a low text balance.
            lockIcon.setTag(0);
            notifySendEnableIfNeeded(balance);
        } else if (days < 8) {
            virtualNumberExpireLayout.setVisibility(View.VISIBLE);
            lockHint.setText(getResources().getString(R.string.pn_chat_top_valid_days, phoneBean.getDisplayNumber(), "" + days));
            lockButton.setText(getResources().getString(R.string.pn_chat_out_of_balance_refill));
            lockIcon.setTag(0);
            notifySendEnableIfNeeded(balance);
        } else {
            // With 8 or more days left, only the text balance can trigger a notice.
            checkRemainingTexts();
        }
    }

    // Shows the low-balance notice when 1 to 10 texts remain; returns false only in that case.
    private boolean checkRemainingTexts() {
        // Missing number or plan data, or a promo plan, never shows a notice and never blocks
        // sending.
        if (phoneBean == null || callPlan == null || isPromoPlan(callPlan)) {
            return true;
        }

        int balance = callPlan.maxTotalTexts - callPlan.usedTextsIn - callPlan.usedTextsOut;
        if (balance > 0 && balance <= 10) {
            virtualNumberExpireLayout.setVisibility(View.VISIBLE);
            lockHint.setText(getResources().getString(R.string.pn_chat_text_remaining, phoneBean.getDisplayNumber(), "" + balance));
            lockButton.setText(getResources().getString(R.string.pn_chat_out_of_balance_refill));
            lockIcon.setTag(1);
            return false;
        } else if (balance <= 0) {
            notifySendEnableIfNeeded(balance);
            return true;
        }
        return true;
    }

    /**
     * This can only clear enableSwipe, never set it back to true. Promo plans are exempt from the
     * zero-balance block.
     */
    private void notifySendEnableIfNeeded(int balance) {
        if (balance <= 0 && callPlan != null && !isPromoPlan(callPlan)) {
            enableSwipe = false;
        }
    }
}
