package ws.cysano.im.ui.chat.nativechat;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.download.UploadTask;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessageList;
import ws.cysano.im.model.messages.playback.TransactionInfo;
import ws.cysano.im.model.messages.playback.VoiceMailPlayer;
import ws.cysano.im.model.messages.voicemail2.VoiceMailDownloader;
import ws.cysano.im.model.messages.tasks.MessageFileCleaner;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.service.ChatGroupListener;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.adapter.ChatListAdapter;
import ws.cysano.im.ui.chat.date.ChatBackgroundBitmaps;
import ws.cysano.im.ui.chat.date.EmojiSpanHelper;
import ws.cysano.im.ui.chat.date.NetworkChecker;
import ws.cysano.im.ui.chat.listadapter.ChatListViewAdapter;
import ws.cysano.im.ui.chat.media.FileUtil;
import ws.cysano.im.ui.chat.message.MessageSender;
import ws.cysano.im.ui.chat.message.MsgSendUtil;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.ui.chat.numbers.ChatMessageHelper;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.chat.numbers.sender.CallDialogHelper;
import ws.cysano.im.ui.chat.numbers.sender.VirtualNumberDialogs;
import ws.cysano.im.ui.chat.search.SearchNavigator;
import ws.cysano.im.ui.chat.state.AudioRouteHelper;
import ws.cysano.im.ui.chat.state.VoiceState;
import ws.cysano.im.ui.chat.sticker.StickerPhotoLoader;
import ws.cysano.im.ui.chat.sticker.StickerRelativeLayout;
import ws.cysano.im.ui.chat.view.ChatButtonStyler;
import ws.cysano.im.ui.chat.view.ChatEditText;
import ws.cysano.im.ui.chat.view.ChatTabPanel;
import ws.cysano.im.ui.chat.view.hint.MessageVisibilityChecker;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.chat.view.listview.helper.ChatMessageListHelper;
import ws.cysano.im.ui.others.advancedversion.AdvancedVerSetActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.privatenumber.PrivateCallActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberSelectToUseActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.ChatLockLinearLayout;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneBeanChecker;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class ChatListViewActivity extends BaseActivity implements GestureDetector.OnGestureListener,
        View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, ChatGroupListener,
        XListView.IXListViewListener {

    public static final String TAG = ChatListViewActivity.class.getSimpleName();
    /**
     * The key is prefixed with the class name so it cannot clash with extras of the same short
     * name.
     */
    public static final String USERNAME_EXTRA = ChatListViewActivity.class.getName() + ".username";
    public static final Integer DEFAULT_VALUE = 1;

    /**
     * These sizes are static, so every instance of this screen shares them.
     */
    public static int imageWidth;
    public static int imageHeight;

    public ChatEditText chatEditText;
    public long currentUserId;
    private int pageSize = 10;

    public int loadCount = 10;

    private boolean canClick = true;

    public int chatGroupType;

    private String groupId;

    public UploadTask chatModel;

    private String chatGroupName;

    public long groupOwnerId;

    private int lockTime;
    private int lockLevel;
    private Intent intent;
    public int chatMode;
    public int chatType2;
    private long groupId2;
    public Long chatTargetId;
    public long chatId2;

    private String chatId;
    private Callplan callPlan;
    private PhoneBean phoneBean;
    private RelativeLayout virtualNumberExpireLayout;

    private ImageView lockIcon;
    private Button lockButton;
    private TextView lockHint;
    private RelativeLayout chatBarLayout;
    private ChatGroupMessageList messageList;
    private StickerRelativeLayout stickerLayout;
    private RelativeLayout bottomPanelLayout;
    private RelativeLayout keyboardLayout;
    private RelativeLayout stickerTabLayout;
    private RelativeLayout rootLayout;

    private boolean enableSwipe = true;
    public int pageIndex;
    public String fromActivity;
    private long lastMessageTime;
    public SearchNavigator backController;
    public Friend friend;
    public ChatTabPanel chatPopup = new ChatTabPanel(this);

    public KexinApp kexinApp;

    private String inputString = "";

    private boolean isFirstSearch = true;
    public boolean flagReady = false;
    public StickerPhotoLoader stickerManager;
    public MsgFilePaths msgFilePaths;

    public ChatListViewAdapter chatAdapter2;
    private ChatListAdapter chatAdapter3;
    public RelativeLayout bottomLayout;
    private Button sendButton;
    RelativeLayout menuLayout;
    ImageView iconImage;
    public ChatGroup chatGroup;
    public ScaleGestureDetector scaleGestureDetector;
    public String pendingText = "";
    public boolean layoutChanged = false;
    public boolean needsRefresh = false;

    /**
     * Plays the voice file whose path and duration came with the intent.
     */
    private void loadFileFromIntent() {
        Bundle extras = getIntent().getExtras();
        String path = extras.getString("path");
        long fileTimeDuration = extras.getLong("fileTimeDuration");
        // Playback needs both a non-empty path and a non-zero duration; otherwise nothing plays.
        if (!StringUtil.isEmpty(path) && 0 != fileTimeDuration) {
            playVoiceFile(path, fileTimeDuration);
        }
    }

    private void loadMessages(int loadCount, boolean isEmojiClick) {
        messageList = new ChatGroupMessageList();

        if (StringUtil.isEmpty(inputString)) {
            messageList.loadPage(this, pageIndex, loadCount, chatType2, isEmojiClick);
        } else {
            // The first search loads every keyword match, and loadCount is set to the number of
            // hits. Later loads in the same search load by type with that count. isFirstSearch is
            // never set back to true here.
            if (isFirstSearch) {
                isFirstSearch = false;
                messageList.loadByKeyword(this, pageIndex, inputString, chatType2);
                this.loadCount = messageList.size();
            } else {
                messageList.loadByType(this, pageIndex, loadCount, chatType2);
            }
        }
        refreshAdapter();

        refreshMessageLoader();
    }

    public void reloadMessages() {
        messageList = new ChatGroupMessageList();
        messageList.loadPageByTime(this, pageIndex, chatTargetId, chatType2);
        // Both loadCount and pageSize take the size of the page loaded around chatTargetId's time.
        // Later paging then keeps that size.
        loadCount = messageList.size();
        this.pageSize = messageList.size();
        initAdapter();
        if (backController != null) {
            backController.setMessageList(messageList);
        }
    }

    public void refreshAdapter() {
        if (listView != null) {
            if (chatAdapter3 == null) {
                stickerManager = new StickerPhotoLoader(this, 0);
                chatAdapter3 = new ChatListAdapter(this, messageList, uiHandler, itemClickListener, chatMode, imageWidth,
                        imageHeight, itemLongClickListener, this.kexinApp, stickerManager);
                listView.setAdapter(chatAdapter3);
                chatAdapter3.notifyDataSetChanged();
                // The list jumps to the bottom only when the adapter is first created and no
                // search text is set. Later refreshes keep the current scroll position.
                if (StringUtil.isEmpty(inputString)) {
                    listView.setSelection(messageList.size());
                }
            } else {
                chatAdapter3.setMessages(messageList);
                chatAdapter3.notifyDataSetChanged();
            }
        }
    }

    public void initAdapter() {
        if (chatAdapter3 == null) {
            stickerManager = new StickerPhotoLoader(this, 0);
            chatAdapter3 = new ChatListAdapter(this, messageList, uiHandler, itemClickListener, chatMode, imageWidth,
                    imageHeight, itemLongClickListener, this.kexinApp, stickerManager);
            // chatTargetId is unboxed, so it must be non-null when the adapter is first created
            // here. listView must also be set, because unlike refreshAdapter this method does not
            // check it.
            chatAdapter3.searchIds.add(chatTargetId);
            listView.setAdapter(chatAdapter3);
            chatAdapter3.notifyDataSetChanged();
            // jump to the message that was searched for
            for (int i = 0; i < messageList.size(); i++) {
                ChatGroupMessage lastMessage = messageList.get(i);
                if (chatTargetId.longValue() == lastMessage.id) {
                    listView.setSelection(i);
                    return;
                }
            }
            // If the target message is not in the loaded page, no position is selected.
            return;
        }
        chatAdapter3.setMessages(messageList);
        chatAdapter3.notifyDataSetChanged();
    }

    public XListView listView;

    public ChatLockLinearLayout lockLayout2;

    public TextView titleView;

    public TextView bottomStatusText;

    private void initSendView() {
        ChatButtonStyler.applySendOrMicStyle(sendButton, true, chatEditText, chatMode, this);
        // emptyHandler is skipped for chatMode 9 and 10, and when the screen was opened from
        // fromPhoneActivity.
        if (9 != chatMode && 10 != chatMode && !"fromPhoneActivity".equals(fromActivity)) {
            emptyHandler();
        }
    }

    private synchronized void onInputChanged(String s) {
        // This throttles the typing indicator to chatMode 0. chatGroupType holds the text length
        // at the last indicator, so an edit that leaves the length unchanged sends nothing. While
        // canClick is false, no further indicator is sent.
        if (canClick && null != s && (chatGroupType != s.length()) && 0 == chatMode) {
            MsgSendUtil.sendTypeIndicator(chatId2);
            canClick = false;
            // Handler message 17 is queued 5000 ms after each indicator that is sent.
            uiHandler.sendEmptyMessageDelayed(17, 5000);
            chatGroupType = s.length();
        }
    }

    /**
     * Reloads the message list after a message was sent and scrolls to the bottom.
     */
    private void afterSend(ChatGroupMessage msg) {
        loadMessages(loadCount, false);
        if (null != chatAdapter2) {
            chatAdapter2.setMessages(messageList);
        }

        if (null != uiHandler) {
            uiHandler.sendEmptyMessage(23);
        }

        prepareLayout();
    }

    private boolean appendMessage(ChatGroupMessage uiMessage) {
        boolean addSuccess = false;
        // The last message is taken before the list is reloaded or appended to. The visibility
        // check then asks whether that earlier tail was on screen, and the list is scrolled only
        // in that case.
        ChatGroupMessage lastUiMessage = null;
        if ((null != messageList) && (messageList.size() > 0)) {
            try {
                lastUiMessage = messageList.get(messageList.size() - 1);
            } catch (Exception e) {
            }
        }
        // Only chatMode 2 and 3 append in memory. The other modes reload the page from the
        // database, which already holds the new row. A null list also falls back to a reload.
        if (3 != chatMode && 2 != chatMode) {
            loadMessages(loadCount, false);
        } else {
            if (null != messageList) {
                messageList.add(uiMessage);
                refreshAdapter();
            } else {
                loadMessages(loadCount, false);
            }
        }

        chatAdapter2.setMessages(messageList);
        MessageVisibilityChecker checker = new MessageVisibilityChecker();
        addSuccess = checker.isMessageVisible(listView, lastUiMessage);

        if (uiHandler != null && addSuccess) {
            uiHandler.sendEmptyMessage(23);
        }
        return addSuccess;
    }

    public void scrollToPosition(final int aposition) {
        // The selection is posted so it is applied after the list's pending layout, not before it.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(aposition);
            }

        });
    }

    public ChatGroupMessage createChatMessage(String emojiPath, int messageType, String imgPath, String voicePath,
                                              int duration, int secureLevel, String phoneNumber) {
        long jucoreMsgId = 0L;
        int type;
        // chatMode 9 messages get no Jucore message id (it stays 0) and are stored with type 4.
        // All other modes allocate an id and use type 10.
        if (9 == chatMode) {
            type = 4;
        } else {
            jucoreMsgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
            type = 10;
        }

        ChatGroupMessage groupMsg = ChatGroupMessage.getInstance(emojiPath, messageType,
                1, groupId, type, secureLevel, pageIndex, chatGroupName, imgPath,
                duration, voicePath, phoneNumber, jucoreMsgId);
        // The row is stored before anything is routed, so the message exists locally even if
        // sending fails. The returned value becomes the message id, despite the field's name.
        lastMessageTime = ChatGroupMessageTableOperation.insertMessageSimple(groupMsg, this, chatType2);
        groupMsg.id = lastMessageTime;
        Logger.log("chatListViewActivity+++++++++++++++++ jucoreMsgId", jucoreMsgId + "");
        return groupMsg;
    }

    public void routeMessage(ChatGroupMessage msg, int secureLevel) {
        long userId = 0;
        int type = msg.messageType;
        MessageSender messageSender = new MessageSender();

        // Only message types 0 and 17 are sent, and any other type is dropped silently. In
        // chatMode 0 a null friend means the message is only logged, not sent.
        switch (chatMode) {
        case 0:
            switch (type) {
            case 0:
                if (null != friend) {
                    userId = friend.userId;
                    messageSender.sendToUser(msg, userId, groupOwnerId, chatMode);
                } else {
                    Logger.log(TAG, "friend null . groupOwnerId = " + groupOwnerId);
                }
                break;
            case 17:
                if (null != friend) {
                    userId = friend.userId;
                    messageSender.sendToUser(msg, userId, groupOwnerId, chatMode);
                } else {
                    Logger.log(TAG, "friend null . groupOwnerId = " + groupOwnerId);
                }
                break;
            default:
                break;
            }
            break;

        case 1:
            switch (type) {
            case 0:
                // In chatMode 1 the group owner sends to the group. Any other member sends to
                // chatId2 as a user.
                if (currentUserId == groupOwnerId) {
                    messageSender.sendToGroup(msg, chatId2, groupOwnerId, chatMode);
                } else {
                    messageSender.sendToUser(msg, chatId2, groupOwnerId, chatMode);
                }
                break;
            case 17:
                if (currentUserId == groupOwnerId) {
                    messageSender.sendToGroup(msg, chatId2, groupOwnerId, chatMode);
                } else {
                    messageSender.sendToUser(msg, chatId2, groupOwnerId, chatMode);
                }
                break;
            default:
                break;
            }
            break;

        case 2:
        case 3:
            switch (type) {
            case 0:
            case 17:
                messageSender.sendToGroup(msg, chatId2, groupOwnerId, chatMode);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    private void saveMessage(ChatGroupMessage msg) {
        // Only type 0 messages have their files cleaned, keyed by the Jucore message id.
        if (0 == msg.messageType) {
            MessageFileCleaner messageFileCleaner = new MessageFileCleaner(msg.jucoreMsgId, this);
            messageFileCleaner.clean();
        }
    }

    /**
     * Creates a message and sends it.
     */
    public ChatGroupMessage createAndSendMessage(String emojiPath, int messageType, String imgPath, String voicePath,
                                                 int duration, int secureLevel, String phoneNumber) {

        ChatGroupMessage groupMessage = createChatMessage(emojiPath, messageType, imgPath, voicePath, duration,
                secureLevel, phoneNumber);

        sendChatMessage(groupMessage);

        return groupMessage;
    }

    public void sendChatMessage(ChatGroupMessage message) {
        // loadCount is raised before the reload in afterSend, so the reloaded page is one larger
        // and still contains the new message. The SMS and virtual-number paths in sendInputMessage
        // keep the same order.
        loadCount++;
        this.afterSend(message);

        if (0 == message.messageType) {
            chatEditText.setText("");
        }

        // Routing happens after the list has been refreshed and the input cleared.
        routeMessage(message, lockLevel);
        saveMessage(message);
    }

    /**
     * Sends a sticker message for the given sticker file name.
     *
     * @param stickerName
     */
    public void sendSticker(String stickerName) {
        if (stickerName == null || "".equals(stickerName)) {
            return;
        }
        stickerName = stickerName.substring(0, stickerName.lastIndexOf(".") - 1) + ".png";
        createAndSendMessage(getResources().getString(R.string.chat_stick_msg_content),
                17, stickerName, "", 0,
                lockLevel, lockTime + "");

    }

    private void callPhone() {
        if (PrivateNumberTableOperation.isNumberAvailable(chatType2 + "", groupId2 + "", "query_min")) {
            ArrayList<PhoneBean> phoneBeanList = PrivateNumberTableOperation.queryPhoneNumbersFiltered(AppDataManager
                    .peekInstance().getCurrentUserId()
                    + "", "query_min", true);
            // When a usable number is found, the user picks which number to call from. Otherwise
            // the call goes straight out, with groupId as the destination and groupId2 as the
            // local number, each with its detected region.
            if (PhoneBeanChecker.isPhoneBeanUsable(phoneBeanList.size(), phoneBean, "use_to_call")) {
                intent = new Intent();
                intent.setClass(ChatListViewActivity.this, PrivatePhoneNumberSelectToUseActivity.class);
                intent.putExtra("title", "query_min");
                intent.putParcelableArrayListExtra("phone_list", phoneBeanList);
                intent.putExtra("extra_dest_type", 2);
                intent.putExtra("extra_dest_phone_number", groupId);
                startActivity(intent);
            } else {
                intent = new Intent(ChatListViewActivity.this, PrivateCallActivity.class);
                intent.putExtra("phoneNumber", groupId);
                intent.putExtra("targetCountryCode", PhoneNumberUtils.detectRegion(groupId));
                intent.putExtra("localNumber", String.valueOf(groupId2));
                intent.putExtra("localCountryCode", PhoneNumberUtils.detectRegion(groupId2 + ""));
                ChatListViewActivity.this.startActivity(intent);
            }
        } else {
            CallDialogHelper.showCallDialog(String.valueOf(groupId2), groupId,
                    PhoneNumberUtils.detectRegion(groupId), ChatListViewActivity.this);
        }
    }

    /**
     * Whether the plan is one of the calling plans without a text limit check.
     *
     * @param plan
     * @return
     */
    private boolean isPromoPlan(Callplan plan) {
        // A missing or empty productId never counts as a promo plan.
        return !StringUtil.isEmpty(plan.productId) &&
                (plan.productId.equals("CM_AND_IAP_CALLINGPLAN_11") || plan.productId
                        .equals("CM_AND_NEWCALLINGPLAN_01"));
    }

    /**
     * if can send text message to target
     *
     * @return
     */
    private boolean canSendText() {
        boolean canSend = true;
        if (10 == chatMode && phoneBean != null) {
            callPlan = PrivateNumberTableOperation.findCallplanByUserAndPhone(AppDataManager.peekInstance()
                    .getCurrentUserId() + "", phoneBean.phoneNumber);
            // prompt user maxTexts not enough
            if (callPlan != null && !isPromoPlan(callPlan)) {
                // Remaining texts are the plan maximum minus texts used in both directions. With a
                // maximum of 100, 40 used in and 55 used out, 5 remain, so the low-balance banner
                // is shown. A balance above 10 shows nothing here.
                int texts_balance = callPlan.maxTotalTexts - callPlan.usedTextsIn - callPlan.usedTextsOut;
                if (texts_balance > 0 && texts_balance <= 10) {
                    virtualNumberExpireLayout.setVisibility(View.VISIBLE);
                    lockHint.setText(getResources().getString(R.string.pn_chat_text_remaining,
                            phoneBean.formatLocalNumber(), texts_balance + ""));
                    lockButton.setText(getResources().getString(R.string.pn_chat_out_of_balance_refill));
                    // Tag 1 marks that the low-balance path showed the banner. The exhausted
                    // branch hides the banner only when this tag is present, so a banner shown by
                    // other code stays visible.
                    lockIcon.setTag(1);
                } else if (texts_balance <= 0) {
                    Object tag = lockIcon.getTag();
                    if (tag != null && 1 == (Integer) tag) {
                        virtualNumberExpireLayout.setVisibility(View.GONE);
                    }
                    disableSendIfExhausted(texts_balance);
                    // With no texts left, sending is refused before the number's availability is
                    // checked. When there is no plan, or the plan is a promo plan, the
                    // availability check alone decides.
                    return false;
                }
            }
            this.enableSwipe = PrivateNumberTableOperation.isNumberAvailable(chatType2 + "", groupId2 + "",
                    "query_text");
            canSend = this.enableSwipe;
        }
        return canSend;
    }

    public void playOrStopVoice(ChatGroupMessage selectedChatItem) {
        // Nothing plays while VoiceState.sharedHeadset is set; the request is only logged.
        if (!VoiceState.sharedHeadset) {
            if (10 == chatMode) {
                if (canPlayVoice(selectedChatItem)) {
                    markMessageRead(selectedChatItem);
                    final String messageText = selectedChatItem.message;
                    // startTime holds the id of the item currently loaded. Choosing a different
                    // item pauses the old one, if any, and starts from a fresh state.
                    if (emojiPanel.startTime != selectedChatItem.id) {
                        if (0 != emojiPanel.startTime) {
                            pauseVoice();
                        }
                        emojiPanel = new VoiceState(selectedChatItem.id, selectedChatItem.jucoreMsgId, 0L);
                    }

                    if (emojiPanel.playing) {
                        VoiceState.sharedPlaying = false;
                        // the player is still preparing: stop it
                        if (emojiPanel.lastUpdateTime == 0) {
                            Logger.log(TAG, "now playing item in prepare status !! stop()");
                            stopVoice();
                            return;
                        }
                        currentMessage.pause();
                    } else {
                        Logger.log(TAG, "chatTalkNowPlayingItem id = " + emojiPanel.startTime + "  **play voice");
                        VoiceState.sharedPlaying = true;
                        // the player has not been prepared yet: prepare it and play on a worker thread
                        if (emojiPanel.lastUpdateTime == 0) {
                            prepareTalkPlayer();
                            // playFile runs on its own thread so the UI thread is not blocked. The
                            // message text is captured as a final local for the runnable.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    currentMessage.playFile(messageText, chatType2);
                                }
                            }).start();
                        } else {
                            currentMessage.startPlayback();
                        }
                    }
                    refreshPlayedItem();
                    ChatMessageListHelper.updateSelectionState(listView, emojiPanel);
                }
            } else {
                playVoiceMessage(selectedChatItem);
                refreshPlayedItem();
            }
        } else {
            Logger.log(TAG, "chatTalkOnPhoning");
        }
    }

    /**
     * Requests the recording URL when the voice mail has no content yet; playable only once it has.
     */
    private boolean canPlayVoice(ChatGroupMessage msg) {
        boolean canPlay = false;
        // The first call for a voice mail with no content yet records its id in downloadingIds and
        // requests the recording URL. That call and any repeat calls while the id is recorded
        // return false. The message becomes playable only once its text is filled in.
        if (StringUtil.isEmpty(msg.message) && !VoiceMailDownloader.downloadingIds.contains(msg.id)) {
            VoiceMailDownloader.downloadingIds.add(msg.id);
            String subPath = msg.subPath;
            TransactionInfo info = new TransactionInfo();
            info.parseObjectIdJson(subPath);
            Jucore.getInstance().getVirtualNumberInst()
                    .ResignCallRecordingURL(0L, (int) msg.id, info.getObjectId());
        } else if (StringUtil.isEmpty(msg.message) && VoiceMailDownloader.downloadingIds.contains(msg.id)) {
            canPlay = false;
        } else {
            canPlay = true;
        }
        return canPlay;
    }

    private void pauseVoice() {
        // This does nothing unless the player, the voice state and the list all exist.
        if (null != currentMessage && null != emojiPanel && listView != null) {
            currentMessage.stopPlayback();
            ChatMessageListHelper.updateSendingStatus(listView, emojiPanel);
            if (emojiPanel.playing) {
                updatePausedViews();
            } else {
                updatePlayingViews();
            }
        }
    }

    private void stopVoice() {
        if (null != currentMessage) {
            currentMessage.stopPlayback();
        }
        updatePausedViews();
        if (listView != null && emojiPanel != null) {
            ChatMessageListHelper.updateSendingStatus(listView, emojiPanel);
        }
        // A fresh VoiceState has a startTime of 0. The next play therefore treats any item as new
        // and does not try to pause first.
        emojiPanel = new VoiceState();
    }

    public VoiceMailPlayer currentMessage = null;
    public VoiceState emojiPanel = new VoiceState();

    public void resetVoiceState() {
        emojiPanel.toggleHeadset();
        refreshVisibleTalkViews();
        AudioRouteHelper.applyVoiceRoute(emojiPanel, this);
    }

    private void markMessageRead(ChatGroupMessage msg) {
        // Only type 104 messages with flag -2 change to -1, both in memory and in the table. A
        // repeated call does nothing.
        if (104 == msg.messageType && -2 == msg.isReadedFlag) {
            msg.isReadedFlag = -1;
            ChatGroupMessageTableOperation.updateReadStatus(this, msg.jucoreMsgId, -1, msg);
        }
    }

    private void sendInputMessage() {
        String chatGroupName = this.chatGroupName;
        String fullMessage = chatEditText.getText().toString();
        String smsMessage = fullMessage;
        ChatGroupMessage groupMessage = null;

        // chatMode 9 sends over the device's SMS with the stored message id. It does not check the
        // network first.
        if (9 == chatMode) {
            Logger.log("ChatListViewActivity", "press send msg button, send sms msg!");

            AnalyticsReporter.trackOnce(this, "privateMsg_ga", "Messages", "send_a_private_message", null);
            groupMessage = createChatMessage(fullMessage, 9, smsMessage, "",
                    0, 3, "0");

            PhoneUtil.sendTextSms(groupId, smsMessage, groupMessage.id, this);

            loadCount++;
            afterSend(groupMessage);

            chatEditText.setText("");
        } else if (10 == chatMode) {
            Logger.log("ChatListViewActivity", "press send msg button, send virtual number sms msg!");
            // On network failure or a blocked number, the method only logs. The text stays in the
            // input box.
            if (!NetworkChecker.checkNetwork(this)) {
                Logger.log("ChatListViewActivity",
                        "press send msg button,send virtual number sms msg, abort with network failure!");
            } else if (PrivateNumberUtils.isBlockedForCall(this, phoneBean)) {
                Logger.log("ChatListViewActivity",
                        "press send msg button,send virtual number sms msg, pause or stop or configue or no minute status!");
            } else {
                this.enableSwipe = PrivateNumberTableOperation.isNumberAvailable(chatType2 + "", groupId2 + "",
                        "query_text");
                // When the virtual number cannot send, a chooser dialog is shown. It uses
                // phoneBean when one is set, and otherwise looks numbers up by groupOwnerId.
                if (enableSwipe) {
                    ChatGroupMessage msg = createChatMessage(fullMessage, 100,
                            fullMessage, "", 0, 3, "0");
                    loadCount++;
                    ChatMessageHelper.sendVirtualNumberText(chatId, smsMessage, msg.jucoreMsgId, groupId2 + "", 0, "",
                            this);
                    afterSend(msg);
                    chatEditText.setText("");
                } else {
                    Logger.log(TAG, "send virtual number sms msg . no valid");
                    if (phoneBean != null) {
                        VirtualNumberDialogs.showNumberChooserDialog(chatType2, phoneBean, groupId, smsMessage, this);
                    } else {
                        VirtualNumberDialogs.showUnusedNumberDialogById(chatType2, groupOwnerId + "", smsMessage, this,
                                groupId);
                    }
                }
            }
        } else {
            Logger.log("ChatListViewActivity", "press send msg button, send kexin msg!");
            if (!NetworkChecker.checkNetwork(this)) {
                Logger.log("ChatListViewActivity", "press send msg button, abort with network failure!");
            } else {
                // The emoji split supplies parts 1 and 2, which are passed on as the image path
                // and voice path arguments.
                HashMap<Integer, String> multiMap = EmojiSpanHelper.splitEmojiText(fullMessage);
                createAndSendMessage(fullMessage, 0, multiMap.get(1), multiMap.get(2),
                        0, lockLevel, lockTime + "");
            }
        }
    }

    /**
     * sticker button click
     */
    private void onStickerButtonClick() {
        // When FileUtil.isFullDirectory() is false, the settings screen opens on page 6 in
        // sticker-only mode, and the panel is not shown.
        if (!FileUtil.isFullDirectory()) {
            intent = new Intent(this, AdvancedVerSetActivity.class);
            intent.putExtra("PageIndex", 6);
            intent.putExtra("onlySticker", true);
            startActivity(intent);
        } else {
            showStickerPanel();
        }
    }

    /**
     * Shows the dialog that offers the upgrade needed for stickers.
     */
    private void showUpgradeDialog() {
        MessageDialog upgradeDialog = new MessageDialog(this);
        // set dialog title
        upgradeDialog.setTitle(R.string.chat_sticker_dialog_title);
        // set dialog content
        upgradeDialog.setMessage(R.string.chat_sticker_dialog_content);
        // set positive button
        upgradeDialog.setPositiveButton(R.string.upgrade, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatListViewActivity.this, AdvancedVersionActivity.class);
                startActivity(intent);
            }
        });
        // set negative button
        upgradeDialog.setNegativeButton(R.string.cancel, null);
        upgradeDialog.show();
    }

    private void switchBottomPanel(int type) {
        setLayoutParamsAbove(rootLayout, false);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomPanelLayout.setVisibility(View.VISIBLE);
        bottomPanelLayout.setLayoutParams(layoutParams);

        // Types 1 to 3 choose the keyboard, chat bar or sticker tab. Any other value only shows
        // the bottom panel and refreshes the tabs.
        switch (type) {
        case 1:
            keyboardLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
            stickerTabLayout.setVisibility(View.GONE);
            break;
        case 2:
            keyboardLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            chatBarLayout.setVisibility(View.VISIBLE);
            stickerLayout.setVisibility(View.GONE);
            stickerTabLayout.setVisibility(View.GONE);
            break;
        case 3:
            keyboardLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            stickerTabLayout.setVisibility(View.VISIBLE);
            break;
        }
        refreshTabs(type);
        // The top layout is updated only when ChatBackgroundBitmaps.cropOffsetY is 2.
        if (ChatBackgroundBitmaps.cropOffsetY == 2) {
            updateTopLayout(1);
        }
    }

    private void showStickerPanel() {
        // The activity is passed to the layout before the stickers load.
        stickerLayout.setmChatListViewActivity(this);
        stickerLayout.loadStickers();
        stickerLayout.setIsShowDownloadView();
        chatBarLayout.setVisibility(View.GONE);
        stickerLayout.setVisibility(View.VISIBLE);

        if (null != chatPopup) {
            chatPopup.setFaceTabSelected(false);
        }
    }
}
