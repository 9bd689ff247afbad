package ws.cysano.im.ui.chat.nativechat;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Session.ISessionInstance;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.WalkieTalkie.IWalkieTalkieInstance;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.gesture.ClientConfigBuilder;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessageList;
import ws.cysano.im.model.messages.readdelete.ReadDeleteTracker;
import ws.cysano.im.model.messages.record.MessageRecord;
import ws.cysano.im.model.session.ChatSession;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.service.ChatGroupListener;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.adapter.ChatListAdapter;
import ws.cysano.im.ui.chat.date.ChatBackgroundBitmaps;
import ws.cysano.im.ui.chat.fileprogress.CallDurationTimer;
import ws.cysano.im.ui.chat.fileprogress.FileProgressManager;
import ws.cysano.im.ui.chat.message.MsgSendUtil;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.ui.chat.sticker.StickerPhotoLoader;
import ws.cysano.im.ui.chat.view.ChatLayoutHelper;
import ws.cysano.im.ui.chat.view.ChatListViewRelativelayout;
import ws.cysano.im.ui.chat.view.helper.ChatShareHelper;
import ws.cysano.im.ui.chat.view.hint.UnreadMarkHelper;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.ChatLockLinearLayout;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Chat MainUI
 */
public class ChatListViewActivity extends BaseActivity implements
        GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, ChatGroupListener, XListView.IXListViewListener {
    public static final String TAG = ChatListViewActivity.class
            .getSimpleName();
    public static final String USERNAME_EXTRA = ChatListViewActivity.class
            .getName() + ".username";
    public static final Integer DEFAULT_VALUE = 1;

    /**
     * Static, so entries outlive this activity and are shared by every instance; they are keyed by
     * jucoreMsgId and removed in dealAdvancedLockMessage once the delete command has gone out.
     */
    public static HashMap<Long, Integer> deleteOnReadSet = new HashMap<>();

    public ChatKeySender chatAdapter;
    public KexinApp kexinApp;
    public FileProgressManager chatAdapter2;
    public String fromActivity;
    public MsgFilePaths filePaths; // picture_video path, file path etc.
    public IWalkieTalkieInstance walkieTalkie;

    // Slide menu items.
    RelativeLayout notificationLayout;
    RelativeLayout phonePackageLayout;
    TextView phonePackageText;
    RelativeLayout slideMenuLayout;
    RelativeLayout helpLayout;
    RelativeLayout msgRecordLayout;
    RelativeLayout friendInfoLayout;
    RelativeLayout groupChatLayout;
    RelativeLayout addContactLayout;
    int slideMenuWidth;

    public String chatTarget;
    public StickerPhotoLoader stickerManager;
    public ChatListViewRelativelayout chatListLayout;

    RelativeLayout callLayout;
    TextView callText;
    ImageView callImage;
    RelativeLayout settingLayout;
    RelativeLayout editLayout;

    private AppDataManager kexinData;
    private String phoneDisplayName;
    private Button sendButton;
    private ChatListAdapter chatAdapter3;
    private TextView editTitleText;
    private Button clearAllButton;
    private RelativeLayout deleteButton2;// multi-select - Delete
    private RelativeLayout galleryLayout;
    private RelativeLayout friendInfoFrame;
    private RelativeLayout editTopBar;
    private RelativeLayout chatTopLayout;
    private long phoneId;
    private Callplan callPlan;
    private PhoneBean phoneBean;
    private LinearLayout slideContentLayout;
    private LinearLayout sideBar;
    private ChatGroupMessageList messageList;
    private ConcurrentHashMap<Long, ChatGroupMessage> messageMap;
    private RelativeLayout forwardLayout;// multi-select - Forward
    private CallDurationTimer phoneStatusHandler;
    private TextView deleteText;// multi-select - Delete text.
    private TextView forwardText;// multi-select - Forward text.
    private RelativeLayout deleteLayout;
    private LinearLayout.LayoutParams contentLayoutParams;
    private LinearLayout.LayoutParams rightParams;
    private int screenWidth;
    private GestureDetector gestureDetector;
    private ISessionInstance sessionInstance;

    public XListView listView;
    public ChatLockLinearLayout chatLockLayout;
    public Friend friend;
    public int chatType;
    public long chatGroupId;
    public int chatMode;
    public long groupOwnerId;
    // These two parameters are used between caller and acceptor
    public long currentUserId;// current user id
    public TextView friendStatusText;
    public TextView friendLandscapeStatusText;
    public int loadCount = 10;// load the last 10 rows.
    MessageRecord messageRecord = null;
    LoadingDialog loadingDialog = null;
    ChatListState listState = new ChatListState();
    ChatSession chatSession = new ChatSession();
    private boolean clearAllFlag = true;// multi-select - mark changed text.
    public boolean atBottom = false;// stay bottom
    public ChatShareHelper shareHelper = new ChatShareHelper(this);
    public boolean autoScroll = true;
    private boolean isSlideMenuOpen = false;
    public boolean isSelectMode = false;

    private void setTopBarMode(boolean showTitleLayout) {
        // cropOffsetY == 1 selects friendInfoFrame and friendStatusText; any other value selects
        // editTopBar and the landscape text. The same test picks between these views throughout
        // the class.
        if (ChatBackgroundBitmaps.cropOffsetY == 1) {
            friendInfoFrame.setVisibility(View.VISIBLE);
            editTopBar.setVisibility(View.GONE);
            if (showTitleLayout) {
                // A new LayoutParams object is built for each case, so no rules from the other
                // branch are kept. The LEFT_OF and RIGHT_OF rules keep the title between the two
                // top buttons.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                layoutParams.addRule(RelativeLayout.LEFT_OF,
                        R.id.chat_lock_linearlayout);
                layoutParams.addRule(RelativeLayout.RIGHT_OF,
                        R.id.chat_top_left_btn);
                friendInfoFrame.setLayoutParams(layoutParams);
                ChatLayoutHelper.adjustTitleLayout(friendInfoFrame, editTopBar,
                        chatTopLayout, this);
                editTitleText.setVisibility(View.GONE);
            } else {
                friendInfoFrame.setVisibility(View.GONE);
                editTitleText.setVisibility(View.VISIBLE);
            }
        } else {
            friendInfoFrame.setVisibility(View.GONE);
            editTopBar.setVisibility(View.VISIBLE);
            if (showTitleLayout) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                layoutParams.addRule(RelativeLayout.LEFT_OF,
                        R.id.chat_lock_linearlayout);
                layoutParams.addRule(RelativeLayout.RIGHT_OF,
                        R.id.chat_top_left_btn);
                editTopBar.setLayoutParams(layoutParams);
                ChatLayoutHelper.adjustTitleLayout(friendInfoFrame,
                        editTopBar, chatTopLayout, this);
                editTitleText.setVisibility(View.GONE);
            } else {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                // With the title hidden, the edit bar is anchored to the edit-mode buttons instead
                // of the lock layout and left button.
                layoutParams.addRule(RelativeLayout.LEFT_OF,
                        R.id.chat_edit_top_right_btn);
                layoutParams.addRule(RelativeLayout.RIGHT_OF,
                        R.id.chat_edit_top_left_btn);
                editTopBar.setLayoutParams(layoutParams);

                editTopBar.setVisibility(View.GONE);
                editTitleText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Loads the chat state and messages and sets up the screen.
     */
    private void loadData() {
        // Tip views are created before updateUnreadTip and updateLockTip use them.
        initUnreadTipViews();
        reloadChatState();
        // The session and walkie-talkie instances are fetched once and kept on later calls.
        if (null == sessionInstance) {
            sessionInstance = Jucore.getInstance().getSessionInstance();
        }
        if (null == walkieTalkie) {
            walkieTalkie = Jucore.getInstance().getWalkieTalkie();
        }
        // send chat key
        initNativeChat();
        // A null or empty chatTarget loads the last 10 messages; otherwise messages are reloaded
        // for the target.
        if (null != chatTarget && !("").equals(chatTarget)) {
            reloadMessages();
        } else {
            loadMessages(10, true);
        }

        clearFriendUnread();
        refreshDisplayText();
        initChatManager();
        handleShareBundle(getIntent().getExtras());

        markMessagesReceived();
        updateLockTip();
        updateUnreadTip();
        updateMenuVisibility();

        // The remaining steps are skipped once the activity is finishing, including when an
        // earlier step called finish().
        if (!isFinishing()) {
            startMessageLoader();
            checkVirtualNumberExpiry();
            updateVirtualLayout();
            checkCircleStatus();
            refreshTitle();
        }
    }

    private void refreshOnPull() {
        if (listView != null) {
            if (listView.getPullRefreshEnable()) {
                updateUnreadTip();
            } else {
                if (null != galleryLayout) {
                    galleryLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Refresh session.<br>
     * 1.Add new message to the bottom of the list and fix the current
     * position. <br>
     * 2.Clear session if deleted. <br>
     * 3.Receiver on-off-line status when group chat.
     */
    private void refreshList() {
        if (listView != null && chatAdapter2 != null) {
            listView.getSelectedItemPosition();
            // Order matters: messages are loaded and deleted first, the adapter gets the new list,
            // and only then is the selection pruned against that list.
            loadMessages(loadCount, false);
            deleteMessage(loadCount);
            chatAdapter2.setMessages(messageList);
            pruneSelection();
            prepareLayout();
            refreshDisplayText();
            if (chatMode != 0) {
                refreshTitle();
            }

            // A refresh can add messages that were never selected, so an active select-all is
            // reset and the button label goes back to "clear all".
            if (chatAdapter3 != null && chatAdapter3.isMultiSelect()
                    && chatAdapter3.isAllSelected()) {
                chatAdapter3.setAllSelected(false);
                clearAllButton.setText(R.string.chat_list_clear_all);
                clearAllFlag = true;
            }
        }
    }

    /**
     * Schedules the red-lock handling of a received message.
     *
     * @param msg2
     *            the received message
     * @param delay
     *            delay in seconds
     */
    public void scheduleLockMessage(ChatGroupMessage msg2, int delay) {
        // Only messages from others (isSelf 0) with lockLevel 2 and messageType 0, 2 or 17 are
        // scheduled; a null message or a missing handler schedules nothing.
        if (null != msg2 && null != uiHandler && msg2.isSelf == 0
                && msg2.lockLevel == 2
                && (msg2.messageType == 0
                        || 17 == msg2.messageType || 2 == msg2.messageType)) {
            Message msg3 = uiHandler.obtainMessage();
            Bundle data = new Bundle();
            data.putSerializable("cgm", msg2);
            msg3.setData(data);

            msg3.what = 25;
            // The delay is in seconds and is turned into milliseconds, e.g. delay 5 posts after
            // 5000 ms. The int product wraps for delays above 2147483 seconds.
            uiHandler.sendMessageDelayed(msg3, (delay * 1000));
        }
    }

    public void handleLockMessage(ChatGroupMessage msg5) {
        // Uses the same filter as scheduleLockMessage; the two conditions must be kept in step, or
        // scheduled messages would be ignored here. Unlike the scheduler, this method does not
        // accept null.
        if (msg5.isSelf == 0
                && msg5.lockLevel == 2
                && (msg5.messageType == 0
                || 17 == msg5.messageType || 2 == msg5.messageType)) {
            UnreadMarkHelper.markUnreadMessages(listView,
                    this);

            if (messageRecord != null) {
                messageRecord.update(new MessageRecord(
                        uiHandler));
            }

            ReadDeleteTracker.markReadDeleteMessage(msg5);
        }
    }

    private void dealAdvancedLockMessage(Message message,
                                         boolean needHandleResend) {
        // Expects the ChatGroupMessage stored under "cgm" by scheduleLockMessage. Long.parseLong
        // throws NumberFormatException if kexinId is not a decimal number, so the database update
        // and the delete command both need a numeric kexinId.
        ChatGroupMessage cmg = (ChatGroupMessage) message.getData()
                .getSerializable("cgm");
        ChatGroupMessageTableOperation.updateIsDeleteByKexinId(this,
                cmg.jucoreMsgId, 10,
                Long.parseLong(cmg.kexinId));

		/*
         * 接收消息阅后即焚
		 */
        if (ChatListViewActivity.deleteOnReadSet
                .containsKey(cmg.jucoreMsgId)) {
            MsgSendUtil.sendDeleteMsg(Long.valueOf(Long
                            .parseLong(cmg.kexinId)),
                    Long.valueOf(cmg.jucoreMsgId));
            Logger.debug(TAG,
                    "receiver send readed cmd in red lock  msgId="
                            + cmg.jucoreMsgId);
            ChatListViewActivity.deleteOnReadSet
                    .remove(Long.valueOf(cmg.jucoreMsgId));

            if (messageRecord != null) {
                messageRecord.clear();
            }
        } else {
            Logger.debug(TAG,
                    "not in deleteOnReadSet .jucoreMsgId = "
                            + cmg.jucoreMsgId);
        }

        // Runs after the database update and the set cleanup, so handler message 11 sees the
        // changed state.
        if (needHandleResend) {
            Log.i(TAG + "dealAdvancedLockMessage", "" + loadCount);
            uiHandler.sendEmptyMessage(11);
        }
    }

    /**
     * Prune those deleted message.
     */
    private void pruneSelection() {
        if (chatAdapter3 != null && chatAdapter3.isMultiSelect()) {
            // All set that have been deleted in other device.
            messageMap = chatAdapter3.getSelectedMessages();
            // Removing keys while walking keySet() does not throw here because the map is a
            // ConcurrentHashMap, whose iterators tolerate concurrent changes. Each check scans the
            // whole messageList, so the cost is selected count times list size.
            for (Long key : messageMap.keySet()) {
                boolean notExist = true;

                for (ChatGroupMessage message : messageList) {
                    if (key.longValue() == message.id) {
                        notExist = false;
                        break;
                    }
                }

                // Remove deleted messages.
                if (notExist) {
                    messageMap.remove(key);
                }
            }

            // Refresh view.
            Message message = uiHandler.obtainMessage();
            message.what = 9;
            uiHandler.sendMessage(message);
        }
    }

    /**
     * Update session options.
     *
     * @param count
     *            select counts
     * @param forwardCount
     *            count of selected messages that can be forwarded
     */
    public void updateSelectionState(int count, int forwardCount) {
        // With an empty list, each call flips the select-all state. Otherwise select-all is shown
        // exactly when count equals the list size, e.g. 10 of 10 selected gives the "unselect"
        // label.
        if (messageList.size() == 0) {
            if (clearAllFlag) {
                clearAllFlag = false;// select all
                if (chatAdapter3 != null) {
                    chatAdapter3.setAllSelected(true);
                }
                clearAllButton.setText(R.string.chat_edit_unselect);
            } else {
                clearAllFlag = true;
                // select none
                if (chatAdapter3 != null) {
                    chatAdapter3.setAllSelected(false);
                }
                clearAllButton.setText(R.string.chat_list_clear_all);
            }
        } else {
            if (count == messageList.size()) {
                clearAllFlag = false;// select all
                if (chatAdapter3 != null) {
                    chatAdapter3.setAllSelected(true);
                }
                clearAllButton.setText(R.string.chat_edit_unselect);
            } else {
                clearAllFlag = true;
                // select none
                if (chatAdapter3 != null) {
                    chatAdapter3.setAllSelected(false);
                }
                clearAllButton.setText(R.string.chat_list_clear_all);
            }
        }

        // Zero selected disables delete: in chatMode 9 through deleteLayout and its greyed texts,
        // in other modes through deleteButton2.
        if (count == 0) {
            if (9 == chatMode) {
                deleteLayout.setClickable(false);
                deleteLayout.setBackgroundResource(R.drawable.chat_bt_delete_no);
                deleteText.setTextColor(getResources().getColor(
                        R.color.chat_delete_forward_text_no));
                forwardText.setTextColor(getResources().getColor(
                        R.color.chat_delete_forward_text_no));
            } else {
                deleteButton2.setClickable(false);
            }
        } else {
            if (9 == chatMode) {
                deleteLayout.setClickable(true);
                deleteLayout.setBackgroundResource(R.drawable.chat_bt_delete);
                deleteText.setTextColor(getResources().getColor(
                        R.color.chat_delete_forward_text));
                forwardText.setTextColor(getResources().getColor(
                        R.color.chat_delete_forward_text));
            } else {
                deleteButton2.setClickable(true);
            }
        }

        // Forward is enabled only when at least one selected message can be forwarded, which may
        // be fewer than count.
        if (forwardCount == 0) {
            forwardLayout.setClickable(false);
        } else {
            forwardLayout.setClickable(true);
        }
    }

    /**
     * Updates the title status text when a friend's status changes.
     *
     * @param status
     *            user status
     * @param friendUserId
     *            friend user id
     * @param presence
     *            presence
     */
    public void onStatusChanged(int status, long friendUserId, String presence) {
        Logger.debug(TAG, "fromPhoneActivity = " + fromActivity
                + " kexinData.isOnline=" + kexinData.isOnline
                + " chatGroupGroupIdLong=" + chatGroupId + " status="
                + status + " friendUserId=" + friendUserId);

        // When opened from the phone screen, only the call status is refreshed and friend presence
        // is ignored.
        if (!"fromPhoneActivity".equals(fromActivity)) {
            // friend is offline, show friendStatusText "offline"
            if (!kexinData.isOnline) {
                if (ChatBackgroundBitmaps.cropOffsetY == 1) {
                    friendStatusText.setText(R.string.conn_offline);
                } else {
                    friendLandscapeStatusText.setText(R.string.conn_offline);
                }
            } else if (1 != chatMode && 3 != chatMode) {
                // Presence is applied only in chatMode 0, and only when the event is for the
                // friend whose id equals chatGroupId.
                if (chatMode == 0 && friendUserId == chatGroupId) {
                    updatePresence(status, presence);
                }
            } else if (currentUserId != groupOwnerId
                    && friendUserId == groupOwnerId) {
            }
        } else {
            updatePhoneStatus();
        }
    }

    private void updatePhoneStatus() {
        if ("fromPhoneActivity".equals(fromActivity)) {
            String statusText = friendStatusText.getText().toString();
            String landscapeStatusText = friendLandscapeStatusText.getText()
                    .toString();
            String in_call = getResources().getString(
                    R.string.chat_phone_status);

            // If either view already shows the in-call text, it is copied to the view used by the
            // current top-bar mode. The call timer is then pointed at that view.
            if (ChatBackgroundBitmaps.cropOffsetY == 1) {
                if (in_call.equals(statusText) || in_call.equals(landscapeStatusText)) {
                    friendStatusText.setText(in_call);
                }
                if (null != phoneStatusHandler) {
                    phoneStatusHandler.setTitleView(friendStatusText);
                }
            } else {
                if (in_call.equals(statusText) || in_call.equals(landscapeStatusText)) {
                    friendLandscapeStatusText.setText(in_call);
                }
                if (null != phoneStatusHandler) {
                    phoneStatusHandler.setTitleView(friendLandscapeStatusText);
                }
            }
        }
    }

    private void updatePresence(int status, String presence) {
        if (StringUtil.isEmpty(presence)) {
            setOnlineStatus(status);
        } else {
            int presenceStatus = new ClientConfigBuilder()
                    .parseStatus(presence);
            Logger.debug(TAG, "setOnlineInfo  presenceStatus = " + presenceStatus);
            // A parsed presence of 3 blanks the status whatever the status code is. An empty
            // presence falls back to the plain status code.
            if (3 == presenceStatus) {
                if (ChatBackgroundBitmaps.cropOffsetY == 1) {
                    friendStatusText.setText("");
                } else {
                    friendLandscapeStatusText.setText("");
                }
            } else {
                setOnlineStatus(status);
            }
        }
    }

    private void setOnlineStatus(int status) {
        // Only status 2 shows "online"; every other value clears the text.
        if (2 == status) {
            if (ChatBackgroundBitmaps.cropOffsetY == 1) {
                friendStatusText.setText(R.string.conn_online);
            } else {
                friendLandscapeStatusText.setText(R.string.conn_online);
            }
        } else {
            if (ChatBackgroundBitmaps.cropOffsetY == 1) {
                friendStatusText.setText("");
            } else {
                friendLandscapeStatusText.setText("");
            }
        }
    }

    public void showOfflineStatus() {
        // Does nothing while online, so the text shown for the friend is kept.
        if (!kexinData.isOnline) {
            if (ChatBackgroundBitmaps.cropOffsetY == 1) {
                friendStatusText.setText(R.string.conn_offline);
            } else {
                friendLandscapeStatusText.setText(R.string.conn_offline);
            }
        }
    }

    public void initNativeChat() {
        // session instance chatkey
        chatAdapter = new ChatKeySender();

        // chatMode 0 sends the key with owner 0. Other modes send it only when the current user
        // owns the group and the mode is not 10. In every case a new ChatKeySender replaces the
        // old one.
        if (chatMode == 0) {
            chatAdapter.sendChatKey(chatGroupId, 0L, chatMode, this, chatType);
        } else if (10 != chatMode && currentUserId == groupOwnerId) {
            chatAdapter.sendChatKey(chatGroupId, groupOwnerId, chatMode,
                    this, chatType);
        }
    }

    private void setSlideMenuOpen(boolean isOpen) {
        if (isOpen) {
            isSlideMenuOpen = true;
            contentLayoutParams.leftMargin = 0;
        } else {
            isSlideMenuOpen = false;
            // Closing the menu also leaves select mode. Both branches set leftMargin to 0.
            isSelectMode = false;
            contentLayoutParams.leftMargin = 0;
        }
        slideContentLayout.setLayoutParams(contentLayoutParams);
    }

    /**
     * Menu init.
     */
    private void initSlideMenu() {
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();

        slideContentLayout = (LinearLayout) findViewById(R.id.content);
        sideBar = (LinearLayout) findViewById(R.id.chat_slide_menu_linearlayout);

        // fix the menu's width
        contentLayoutParams = (LinearLayout.LayoutParams) slideContentLayout.getLayoutParams();
        rightParams = (LinearLayout.LayoutParams) sideBar.getLayoutParams();
        // The content is made exactly one screen wide, so the side bar in the same LinearLayout
        // sits past the screen edge.
        contentLayoutParams.width = screenWidth;

        slideMenuLayout = (RelativeLayout) findViewById(R.id.chat_slide_menu);
        callLayout = (RelativeLayout) findViewById(R.id.chat_slide_menu_call_relativelayout);
        callText = (TextView) findViewById(R.id.chat_slide_menu_call_textview);
        callImage = (ImageView) findViewById(R.id.chat_slide_menu_call_imageview);
        settingLayout = (RelativeLayout) findViewById(R.id.chat_slide_menu_setting_relativelayout);
        editLayout = (RelativeLayout) findViewById(R.id.chat_slide_menu_edit_relativelayout);
        notificationLayout = (RelativeLayout) findViewById(R.id.chat_slide_menu_notification_relativelayout);
        phonePackageLayout = (RelativeLayout) findViewById(R.id.chat_slide_menu_phone_number_package_relativelayout);
        phonePackageText = (TextView) findViewById(R.id.chat_slide_menu_phone_number_package_textview);
        helpLayout = (RelativeLayout) findViewById(R.id.chat_slide_menu_help_relativelayout);
        msgRecordLayout = (RelativeLayout) findViewById(R.id.chat_slide_menu_msg_record_relativelayout);
        friendInfoLayout = (RelativeLayout) findViewById(R.id.chat_slide_menu_friend_info_relativelayout);
        groupChatLayout = (RelativeLayout) findViewById(R.id.chat_slide_menu_group_chat_relativelayout);
        addContactLayout = (RelativeLayout) findViewById(R.id.chat_slide_menu_add_contact_relativelayout);

        // Set listener.
        addContactLayout.setOnClickListener(this);
        groupChatLayout.setOnClickListener(this);
        callLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        editLayout.setOnClickListener(this);
        notificationLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        msgRecordLayout.setOnClickListener(this);
        friendInfoLayout.setOnClickListener(this);
        phonePackageLayout.setOnClickListener(this);

        slideMenuLayout.setOnTouchListener(this);
        // chatListLayout must already be assigned before this method runs.
        chatListLayout.setOnTouchListener(this);

        // The menu container takes the width of the slide menu.
        slideMenuWidth = slideMenuLayout.getLayoutParams().width;
        rightParams.width = slideMenuWidth;
        gestureDetector = new GestureDetector(this);
        // Turned off so a held finger never fires onLongPress.
        gestureDetector.setIsLongpressEnabled(false);
    }

    private void updateMenuVisibility() {
        if (chatMode == 0) {
            friendInfoLayout.setVisibility(View.VISIBLE);

            // The group-chat item is shown only when there are at least two friends.
            if (null != kexinData
                    && kexinData.getFriendList().size() >= 2) {
                groupChatLayout.setVisibility(View.VISIBLE);
            }
        }

        if (chatMode != 0 && 3 != chatMode) {
            notificationLayout.setVisibility(View.GONE);
        }

        if (9 == chatMode) {
            callLayout.setVisibility(View.GONE);
            settingLayout.setVisibility(View.GONE);
            helpLayout.setVisibility(View.GONE);
        } else if (2 == chatMode) {
            callLayout.setVisibility(View.GONE);
        } else if (3 == chatMode) {
            callText.setText(R.string.chat_slide_menu_circle_info);
            callImage
                    .setBackgroundResource(R.drawable.chat_slide_menu_circle_info);
        } else if (10 == chatMode) {
            shareHelper.reset();
            shareHelper.setPhoneId("" + phoneId);
            shareHelper.setDisplayName(phoneDisplayName);
            shareHelper.refresh();

            phonePackageLayout.setVisibility(View.VISIBLE);
            // phoneBean is looked up by the current user id and phoneId; a null result is only
            // logged, and refreshCallPlan then takes its fallback path.
            phoneBean = PrivateNumberTableOperation.getFirstPhoneBean(String
                    .valueOf(AppDataManager.peekInstance().getCurrentUserId()),
                    "" + phoneId);
            if (null == phoneBean) {
                Logger.debug(TAG, "phoneBean is null");
            }

            refreshCallPlan();

            if (null == callPlan) {
                Logger.debug(TAG, "callplan is null");
            } else {
                // The keyword is set only when both the call plan and the phone bean were found.
                if (chatAdapter3 != null && phoneBean != null) {
                    chatAdapter3.setKeyword(phoneBean.displayName);
                }
            }
        }
    }

    private void refreshCallPlan() {
        if (null != phoneBean) {
            // The call plan is found by the old bean's phone number. The bean is then read again
            // so setPhoneBeanInfo gets the current row, which may now be null.
            callPlan = PrivateNumberTableOperation.findCallplanByUserAndPhone(
                    String.valueOf(AppDataManager.peekInstance()
                            .getCurrentUserId()), phoneBean.phoneNumber);

            phoneBean = PrivateNumberTableOperation.getFirstPhoneBean(
                    String.valueOf(AppDataManager.peekInstance()
                            .getCurrentUserId()), "" + phoneId);

            setPhoneBeanInfo(phoneBean, callPlan);
        } else {
            Logger.debug(TAG, "phonebean null.phone number expired");
            // With no bean for phoneId, groupOwnerId is used as the phone key, and the bean comes
            // from getFirstPhoneBean2.
            Callplan adhocCallplan = PrivateNumberTableOperation
                    .findCallplanByUserAndPhone(
                            String.valueOf(AppDataManager.peekInstance()
                                    .getCurrentUserId()),
                            String.valueOf(groupOwnerId));
            PhoneBean adhocPhone = PrivateNumberTableOperation
                    .getFirstPhoneBean2(
                            String.valueOf(AppDataManager.peekInstance()
                                    .getCurrentUserId()),
                            String.valueOf(groupOwnerId));
            setPhoneBeanInfo(adhocPhone, adhocCallplan);
        }
    }
}
