package ws.cysano.im.ui.chat.nativechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.CircleMemberDao;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.analytics.AnalyticsUtil;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessageList;
import ws.cysano.im.model.block.sync.MessageBlockSync;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.service.ServiceCallback;
import ws.cysano.im.ui.chat.adapter.ChatListAdapter;
import ws.cysano.im.ui.chat.adapter.ChatLockAdapter;
import ws.cysano.im.ui.chat.groupmsg.GroupMessageHelper;
import ws.cysano.im.ui.chat.date.ChatBackgroundBitmaps;
import ws.cysano.im.ui.chat.message.MsgSendUtil;
import ws.cysano.im.ui.chat.meta_model.ChatMessageItem;
import ws.cysano.im.ui.chat.nativechat.unread.ChatListViewActivityUnreadMsg;
import ws.cysano.im.ui.chat.number.PhoneNumberFormatter;
import ws.cysano.im.ui.chat.panel.EmojiPanel;
import ws.cysano.im.ui.chat.view.ChatEditText;
import ws.cysano.im.ui.chat.view.ChatToolPanel;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CommonDialog;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.privatecall.R;

public class ChatListViewActivity extends BaseActivity implements GestureDetector.OnGestureListener,
        View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, ServiceCallback,
        XListView.IXListViewListener {
    public static final String TAG = ChatListViewActivity.class.getSimpleName();

    public Friend friend;
    public ChatGroup chatGroup;
    public int chatType, chatType2;
    public long chatId2;
    public int chatMode;

    private PhoneBean phoneBean;
    public ChatMessageItem currentMessageItem;

    private boolean isKeyboardShown;
    // extra info for group chat
    public static List<Long> chatterIds;
    int lastShareCode;
    public static final Integer DEFAULT_VALUE = 1;
    public static final Integer FLAG_ENABLED = 1;
    private String lockCopyName;
    private String groupId;
    public int chatterCount, loadCount = 10;
    public ChatEditText messageEdit;
    private Button sendButton;

    public int pageIndex;
    private int pageSize = 10;
    private ConcurrentHashMap<Long, ChatGroupMessage> messageMap;

    private ListView messageListView;
    private ChatListAdapter chatAdapter3;
    private LinearLayout bottomBar2;
    private LinearLayout.LayoutParams contentLayoutParams;
    public XListView listView;
    private RelativeLayout chatTopLayout, galleryLayout, contactLayout, rootLayout, attachLayout2, searchLayout;
    private ImageView unreadCloseView;
    public TextView friendStatusText, friendLandscapeStatusText;
    private TextView countText;
    private PopupWindow copyPopup = null;
    private PopupWindow deletePopup = null;
    private PopupWindow forwardPopup = null;
    private GestureDetector gestureDetector;
    public ScaleGestureDetector scaleDetector;

    private ChatGroupMessageList messageList;
    private String[] lockItems;
    private Timer refreshTimer;

    public EmojiPanel emojiPanel = new EmojiPanel();
    public ChatToolPanel toolPanel = new ChatToolPanel(this);
    public String draftText = "";
    private boolean clearAllFlag = true;
    private View headerView = null;

    // Reference to the view which triggered the onTouch method in this Activity.
    private View lastTouchedView = null;

    private long lastMessageTime;
    public boolean isSelectMode;

    // set to false when the close button of the unread tip is clicked
    private boolean autoScroll = true;

    public boolean isListAtBottom = true;

    private void showPremiumDialog() {
        CommonDialog dialog = new CommonDialog(this);
        dialog.setTitle(R.string.premium_feature);
        dialog.setMessage(R.string.notifications_set_hint);
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.upgrade, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ChatListViewActivity.this, AdvancedVersionActivity.class);
                ChatListViewActivity.this.startActivity(intent);
            }
        });
        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        dialog.show();
    }

    private void refillPrivateNumber() {
        if (!PrivateNumberUtils.isRefillRestricted(this) && phoneBean != null) {
            PrivateNumberUtils.startRefill(this, phoneBean);
            AnalyticsUtil.sendEvent(this, "private_number_refill",
                    "\u79c1\u5bc6\u53f7\u7801\u2014\u804a\u5929\u9876\u90e8\u754c\u9762\u7eed\u8d39", null, 0L);
        }
    }

    private void hideLockPopup() {
        if (this.copyPopup != null && this.copyPopup.isShowing()) {
            this.copyPopup.dismiss();
        }

        countText.setText(getString(R.string.pop_lock_copy, lockCopyName));
        isKeyboardShown = false;
        if (null != searchLayout) {
            searchLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void toggleLockPopup() {
        if (isKeyboardShown) {
            hideLockPopup();
        } else {
            showLockPopup();
        }
    }

    private void refreshToolPanel(int index) {
        toolPanel.reset();
        if (10 == chatMode) {
            toolPanel.showNumberItems();
        } else {
            toolPanel.showChatItems();
        }
    }

    private void showLockPopup() {
        searchLayout = (RelativeLayout) headerView.findViewById(R.id.pop_lock_secondary_layout);
        messageListView = (ListView) headerView.findViewById(R.id.pop_lock_secondary_listview);
        if (isKeyboardShown) {
            isKeyboardShown = false;
            searchLayout.setVisibility(View.INVISIBLE);
        } else {
            isKeyboardShown = true;
            searchLayout.setVisibility(View.VISIBLE);
        }
        ChatLockAdapter lockAdapter = new ChatLockAdapter(this, lockItems);
        messageListView.setAdapter(lockAdapter);
        messageListView.setOnItemClickListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumedTouch = false;
        if (refreshTimer != null) {
            cancelTalk();
        }
        if (v == sendButton) {
            return consumedTouch;
        } else if (v == chatTopLayout) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                hideKeyboard(ChatListViewActivity.this, messageEdit);
                layoutBottomBars(rootLayout);
                return consumedTouch;
            }
        }
        
        else if (v == listView) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Rect globalRect = new Rect();
                rootLayout.getGlobalVisibleRect(globalRect);
                int yRatio = getResources().getDimensionPixelSize(R.dimen.space_10);
                if (globalRect.top - event.getRawY() > yRatio) {
                    hideKeyboard(ChatListViewActivity.this, messageEdit);
                    layoutBottomBars(rootLayout);
                }
            }
        }
        
        lastTouchedView = v;
        scaleDetector.onTouchEvent(event);
        consumedTouch = gestureDetector.onTouchEvent(event);
        return consumedTouch;
    }

    private void flushSelectedMessages() {
        messageMap = chatAdapter3.getSelectedMessages();
        Iterator<Map.Entry<Long, ChatGroupMessage>> iterator = messageMap.entrySet().iterator();
        int deleteCount = 0;

        if (9 == chatMode) {
            while (iterator.hasNext()) {
                Map.Entry<Long, ChatGroupMessage> entry = iterator.next();
                Long currentMessageId = entry.getKey();
                ChatGroupMessage message = entry.getValue();
                if (null != message) {
                    deleteCount++;
                    ChatGroupMessageTableOperation.deleteMessageById(message.id, this);
                }
            }
        } else {
            List<Long> senderDeleteList = new ArrayList<Long>();
            HashMap<String, ArrayList<Long>> batchMap = new HashMap<String, ArrayList<Long>>();
            ArrayList<ChatGroupMessage> blockMessages = new ArrayList<>();

            while (iterator.hasNext()) {
                Map.Entry<Long, ChatGroupMessage> entry = iterator.next();
                Long currentMessageId = entry.getKey();
                ChatGroupMessage message = entry.getValue();

                UploadTaskCreator uploadTaskCreator = new UploadTaskCreator();
                DownloadAdapter downloadAdapter = new DownloadAdapter();

                if (null != message) {
                    deleteCount++;
                    if (MessageBlockSync.isBlockMessage(message.messageType)) {
                        blockMessages.add(message);
                    }

                    ChatGroupMessageTableOperation.deleteMessageAndDeleteReceivedPhotoById(message, this);
                    if (150 != message.messageType) {
                        if ((9 != chatMode) && (10 != chatMode)) {
                            if (0 == message.isSelf) { // 0-received message; 1-sent message
                                if (((0 == message.requestSaveFlag) || (10 == message.requestSaveFlag))
                                        && (10 != message.isDeleteFromRemote)
                                        && (11 != message.isDeleteFromRemote)) {
                                    if (batchMap.containsKey(message.kexinId)) {
                                        batchMap.get(message.kexinId).add(message.jucoreMsgId);
                                    } else {
                                        ArrayList<Long> list = new ArrayList<Long>();
                                        list.add(message.jucoreMsgId);
                                        batchMap.put(message.kexinId, list);
                                    }
                                }
                                if ((18 == message.messageType)
                                        || (5 == message.messageType)
                                        || (2 == message.messageType)) {
                                    if (-2 != message.fileProgress) {
                                        downloadAdapter.compositCancelDownloadTask(message.fileObjectId);
                                    }
                                }
                                if (GroupMessageHelper.isDeletable(message) && (0 == message.lockLevel) && (10 == message.requestSaveFlag)) {
                                    deleteCount += ChatGroupMessageTableOperation.deleteMessageByFileObjectId(message.fileObjectId);
                                }
                            } else if (1 == message.isSelf) {
                                senderDeleteList.add(message.jucoreMsgId);
                                if ((18 == message.messageType)
                                        || (5 == message.messageType)
                                        || (2 == message.messageType)) {
                                    if (-2 != message.fileProgress) {
                                        uploadTaskCreator.submitUploadTaskById(message.fileObjectId);
                                    }
                                }
                                if (GroupMessageHelper.isDeletable(message) && (0 == message.lockLevel) && (0 == message.requestSaveFlag)) {
                                    deleteCount += ChatGroupMessageTableOperation.deleteMessageByFileObjectId(message.fileObjectId);
                                }
                            }
                        }
                        // stop playback if this message is being played
                        if (message.id == emojiPanel.startTime) {
                            stopVoicePlayback();
                        }
                    }
                }
            }
            MsgSendUtil.sendBatchDelete(batchMap);
            if (senderDeleteList.size() > 0) {
                MsgSendUtil.sendSenderDelete(chatId2, senderDeleteList, chatMode);
            }
            MessageBlockSync.notifyMessageBlocks(blockMessages);
        }

        loadCount += -deleteCount;
        uiHandler.sendEmptyMessage(11);
        // clear list after the button action
        chatAdapter3.setMultiSelect(true);
        chatAdapter3.setSelectedMessages(new ConcurrentHashMap<Long, ChatGroupMessage>());

        if (!clearAllFlag) {
            listView.setOnItemClickListener(null);
            chatAdapter3.setMultiSelect(false);
            chatAdapter3.notifyDataSetChanged();
            Message msg2 = new Message();
            msg2.what = 2;
            uiHandler.sendMessage(msg2);
            Message msg3 = new Message();
            msg3.what = 8;
            uiHandler.sendMessage(msg3);
            if ((null != listView) && (true == listView.getPullRefreshEnable())) {
                onRefresh();
            }
        } else {
            Message msg4 = new Message();
            msg4.what = 8;
            uiHandler.sendMessage(msg4);
        }
    }

    private void toggleSlide() {
        if (isSelectMode) { //slide out
            if ((contentLayoutParams == null) || (bottomBar2 == null)) {
                return;
            }
            isSelectMode = false;
            contentLayoutParams.leftMargin = 0;
            bottomBar2.setLayoutParams(contentLayoutParams);
        } else { //slide in
            if ((contentLayoutParams == null) || (bottomBar2 == null)) {
                return;
            }
            isSelectMode = true;
            contentLayoutParams.leftMargin = -lastShareCode;
            bottomBar2.setLayoutParams(contentLayoutParams);
        }
    }

    private void closeSlide() {
        if (isSelectMode) {
            toggleSlide();
        }
    }

    private boolean isIllustrateFirst() {
        return PreferenceKeys.getBooleanDefaultTrue("chat_lock_level_illustrate_first", this);
    }

    private void markIllustrateShown() {
        PreferenceKeys.putBoolean2("chat_lock_level_illustrate_first", false, this);
    }

    private void setLockTipVisible(boolean visible) {
        if (visible) {
            attachLayout2.setVisibility(View.VISIBLE);
        } else {
            attachLayout2.setVisibility(View.GONE);
        }
        onIdle();
    }

    private void updateLockTip() {
        if ((9 == chatMode) || (10 == chatMode)) {
            setLockTipVisible(false);
        } else {
            setLockTipVisible(isIllustrateFirst());
        }
    }

    private void updateUnreadTip() {
        if (10 != chatMode) {
            if (ChatGroupMessageTableOperation.getUnreadMessages(pageIndex, messageList, this, chatType2).size() > 0) {
                if (autoScroll) {
                    galleryLayout.setVisibility(View.VISIBLE);
                }
                unreadCloseView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        galleryLayout.setVisibility(View.GONE);
                        autoScroll = false;
                    }
                });
                // goto list unread msg
                contactLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ChatListViewActivity.this, ChatListViewActivityUnreadMsg.class);
                        intent.putExtra("chatGroup", chatGroup);
                        intent.putExtra("friend", friend);
                        intent.putExtra("name", draftText);
                        startActivity(intent);
                    }
                });
            } else {
                if (galleryLayout != null) {
                    galleryLayout.setVisibility(View.GONE);
                }
            }
            onIdle();
        }
    }

    private void showSoftInputDelayed() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager im = (InputMethodManager)messageEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                im.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 200);
    }

    // refresh title bar
    public void refreshTitle() {
        if ((1 == chatMode) || (3 == chatMode)) {
            long[] memberIdArray = CircleMemberDao.getData1Array(Long.parseLong(groupId), this);
            if (memberIdArray != null) {
                chatterCount = memberIdArray.length;
                if (ChatBackgroundBitmaps.cropOffsetY == 1) {
                    friendStatusText.setText(getString(R.string.chat_topbar_chatter_num, "" + (chatterCount + 1)));
                } else {
                    friendLandscapeStatusText.setText(getString(R.string.chat_topbar_chatter_num, "" + (chatterCount + 1)));
                }
            } else {
                chatterCount = 1;
                if (ChatBackgroundBitmaps.cropOffsetY == 1) {
                    friendStatusText.setText(getString(R.string.chat_topbar_chatter_num, "" + chatterCount));
                } else {    // landscape mode
                    friendLandscapeStatusText.setText(getString(R.string.chat_topbar_chatter_num, "" + chatterCount));
                }
            }
        } else if (2 == chatMode) {
            if (chatterIds != null) {
                chatterCount = chatterIds.size();
                if (ChatBackgroundBitmaps.cropOffsetY == 1) {
                    friendStatusText.setText(getString(R.string.chat_topbar_chatter_num, "" + chatterCount));
                } else {
                    friendLandscapeStatusText.setText(getString(R.string.chat_topbar_chatter_num, "" + chatterCount));
                }
            }
        } else if (chatMode == 0) {
            queryFriendPresence(chatId2);
        } else if (9 == chatMode) {
            if (ChatBackgroundBitmaps.cropOffsetY == 1) {
                friendStatusText.setText(R.string.chat_normal_sms);
            } else {
                friendLandscapeStatusText.setText(R.string.chat_normal_sms);
            }
        } else if (10 == chatMode) {
            String numberStr = PhoneNumberFormatter.formatDisplay(groupId);
            if (ChatBackgroundBitmaps.cropOffsetY == 1) {
                friendStatusText.setText(numberStr);
            } else {
                friendLandscapeStatusText.setText(numberStr);
            }
        }
    }

    public void hideKeyboard(Activity activity, View targetView) {
        // hide soft keyboard
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive() && targetView != null) {
            imm.hideSoftInputFromWindow(targetView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } 
    }

}
