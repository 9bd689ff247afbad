package ws.cysano.im.ui.chat.nativechat;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.guide.GuideKeys;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessageList;
import ws.cysano.im.model.messages.lockmessage.LockMessageHandler;
import ws.cysano.im.model.messages.transfer.ChatMessageStatusUpdater;
import ws.cysano.im.model.messages.transfer.MessageFilter;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.service.ChatGroupListener;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.ChatSinglePhotoActivity;
import ws.cysano.im.ui.chat.adapter.ChatListAdapter;
import ws.cysano.im.ui.chat.date.NetworkChecker;
import ws.cysano.im.ui.chat.gift.GiftGroupHelper;
import ws.cysano.im.ui.chat.groupmsg.GroupMessageHelper;
import ws.cysano.im.ui.chat.map.GoogleMapV2RouteActivity;
import ws.cysano.im.ui.chat.message.MsgSendUtil;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.ui.chat.numbers.ChatMessageHelper;
import ws.cysano.im.ui.chat.numbers.sender.MessageViewUpdater;
import ws.cysano.im.ui.chat.numbers.sender.VirtualNumberDialogs;
import ws.cysano.im.ui.chat.action.AudioSaveDialog;
import ws.cysano.im.ui.chat.action.RequestSaveHelper;
import ws.cysano.im.ui.chat.search.SearchNavigator;
import ws.cysano.im.ui.chat.state.TimestampHolder;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.group.GroupRequestActivity;
import ws.cysano.im.ui.notification_set.FriendNotifyActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class ChatListViewActivity extends BaseActivity implements
        GestureDetector.OnGestureListener, View.OnClickListener,
        View.OnTouchListener, AdapterView.OnItemClickListener, ChatGroupListener,
        XListView.IXListViewListener {

    /**
     * Short class name, used as the log tag.
     */
    public static final String TAG = ChatListViewActivity.class
            .getSimpleName();
    /**
     * The extra's key is prefixed with the full class name to keep it distinct from other screens'
     * extras.
     */
    public static final String USERNAME_EXTRA = ChatListViewActivity.class.getName()
            + ".username";
    public static final Integer DEFAULT_VALUE = 1;
    /**
     * Static, so the set is shared by every instance of this screen for the life of the process.
     */
    public static HashSet<Long> sSentMessageIds = new HashSet<Long>();
    private ChatListAdapter chatAdapter3;
    public XListView listView;
    private String groupId;
    private ChatGroupMessageList messageList;
    public ChatGroup chatGroup;
    private MessageFilter mediaSender;
    public MsgFilePaths currentFilePaths;
    public SearchNavigator backController;
    public TextView titleView;
    public int chatType2;
    public int chatGroupType;
    private Intent intent;
    public long chatId2;
    public Long chatTargetId;
    public KexinApp kexinApp;
    public int chatMode;
    public long groupOwnerId;
    private PhoneBean phoneBean;
    private ConcurrentHashMap<Long, ChatGroupMessage> messageMap;
    public TextView friendLandscapeStatusText;
    UploadTaskCreator messageSender = new UploadTaskCreator();
    private long groupId2;
    private UserProfile account;
    public TimestampHolder selectionState = new TimestampHolder();
    public String draftText = "";
    public Friend friend;
    private AppDataManager contactInfo;
    private String chatId2Str;

    public ChatGroupMessageList getMessageList() {
        return messageList;
    }

    public void setMessageList(ChatGroupMessageList messageList) {
        this.messageList = messageList;
    }

    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view's tag carries its message, so the view binder must set it before
            // clicks arrive.
            ChatGroupMessage curChatMsg = (ChatGroupMessage) v.getTag();

            // Messages deleted on the remote side ignore clicks
            if (curChatMsg != null && 11 == curChatMsg.isDeleteFromRemote) {
                return;
            }
            switch (v.getId()) {
                case R.id.chat_item_send_message_layout:
                    // Clicks within 1000 ms of the last one and type 0 messages are ignored.
                    if (!DoubleClickGuard.isFastClickWithin(1000L) && curChatMsg.messageType != 0) {
                        if (18 != curChatMsg.messageType) {
                            ChatMessageOpener.openMessage(curChatMsg, ChatListViewActivity.this,
                                    kexinApp.hasMapsLibrary, chatType2);
                            break;
                        }
                        // Playback is skipped when the message id equals the value held in
                        // selectionState.
                        if (curChatMsg.id != selectionState.getTimestamp()) {
                            playOrStopVoice(curChatMsg);
                        }
                    }
                    break;

                case R.id.chat_item_send_message_talk_first_img:
                    if (curChatMsg.id != selectionState.getTimestamp()) {
                        playOrStopVoice(curChatMsg);
                    }
                    break;

                // Cancel and resend
                case R.id.chat_item_cancel:
                case R.id.chat_item_failed_textview:
                    // The failed-text view acts only in chatMode 10; the cancel button acts in
                    // every mode.
                    if (R.id.chat_item_failed_textview == v.getId()
                            && 10 != chatMode) {
                        break;
                    }

                    // Type 9 with flag 10 is marked 4 and resent as a text SMS to groupId,
                    // bypassing the network check below.
                    if (9 == curChatMsg.messageType
                            && 10 == curChatMsg.isReadedFlag) {
                        ChatGroupMessageTableOperation.updateFieldById(ChatListViewActivity.this,
                                curChatMsg.id, 4L, "isReadedFlag");
                        uiHandler.sendEmptyMessage(11);
                        PhoneUtil.sendTextSms(groupId, curChatMsg.message, curChatMsg.id,
                                ChatListViewActivity.this);
                        break;
                    }

                    if (NetworkChecker.checkNetwork(ChatListViewActivity.this)) {
                        if (100 != curChatMsg.messageType
                                && 102 != curChatMsg.messageType
                                && 103 != curChatMsg.messageType) {
                            // && binds tighter than ||, so this reads (messageType not 0 and not
                            // 6) or isReadedFlag not 0. The resend path below is reached only by
                            // types 0 or 6 whose isReadedFlag is 0.
                            if (curChatMsg.messageType != 0 && 6 != curChatMsg.messageType
                                    || curChatMsg.isReadedFlag != 0) {
                                // Only the failed-text and cancel ids reach this case, so the
                                // first half is always false and the test reduces to messageType
                                // != 0. A type 0 message with a nonzero flag falls to the break
                                // and nothing happens.
                                if (R.id.chat_item_failed_textview != v.getId()
                                        && R.id.chat_item_cancel != v.getId()
                                        || curChatMsg.messageType != 0) {
                                    // Cancel order: queue the delivery task, drop the row from the
                                    // shown list, redraw, delete the database row, and tell the
                                    // peer to cancel only when a file object was attached
                                    // (fileObjectId > 0).
                                    messageSender
                                            .addDeliveryTask(
                                                    curChatMsg.message,
                                                    (int) account.kexinId,
                                                    chatId2,
                                                    curChatMsg.lockLevel,
                                                    chatMode,
                                                    curChatMsg.messageType,
                                                    curChatMsg.id,
                                                    groupOwnerId,
                                                    curChatMsg.jucoreMsgId,
                                                    chatType2,
                                                    curChatMsg.fileObjectId);
                                    // The removal goes through the iterator so the list can be
                                    // changed mid-loop without a ConcurrentModificationException.
                                    // It matches on row id and removes only the first hit.
                                    Iterator it = messageList.iterator();
                                    while (it.hasNext()) {
                                        if (((ChatGroupMessage) it.next()).id == curChatMsg.id) {
                                            it.remove();
                                            break;
                                        }
                                    }
                                    chatAdapter3.setMessages(messageList);
                                    chatAdapter3.notifyDataSetChanged();
                                    ChatGroupMessageTableOperation.deleteMessage(curChatMsg.jucoreMsgId,
                                            curChatMsg.kexinId, curChatMsg.isSelf, ChatListViewActivity.this,
                                            curChatMsg);

                                    if (curChatMsg.fileObjectId > 0L) {
                                        MsgSendUtil.sendCancelCommand(new long[] {
                                                curChatMsg.fileObjectId
                                        }, chatMode, chatId2, groupOwnerId);
                                    }
                                }
                                break;
                            }

                            // Resend an unsent message under a new message id
                            ChatGroupMessageTableOperation.updateFieldById(ChatListViewActivity.this,
                                    curChatMsg.id, 10L, "isReadedFlag");

                            // A resend gets a fresh message id, stored both on the object and in
                            // the database before the redraw, so later lookups by jucoreMsgId find
                            // the new value.
                            long id = Jucore.getInstance().getMessageInstance()
                                    .AllocMessageID();
                            curChatMsg.jucoreMsgId = id;
                            ChatGroupMessageTableOperation.updateFieldById(ChatListViewActivity.this,
                                    curChatMsg.id, id, "jucoreMsgId");
                            uiHandler.sendEmptyMessage(11);

                            // Type 0 is routed and saved again; the only other type reaching here
                            // is 6, which goes out as a gift notification.
                            if (curChatMsg.messageType == 0) {
                                routeMessage(curChatMsg, curChatMsg.lockLevel);
                                saveMessage(curChatMsg);
                                break;
                            }
                            GiftGroupHelper.sendGiftNotification(curChatMsg, chatGroup,
                                    ChatListViewActivity.this);
                            break;
                        }

                        // A type 102 message whose flag is 11 or 0 is uploaded again from its
                        // stored path through a new MessageFilter. The MsgFilePaths carries only
                        // the message text.
                        if (102 == curChatMsg.messageType
                                && (11 == curChatMsg.isReadedFlag || curChatMsg.isReadedFlag == 0)) {
                            ChatGroupMessageTableOperation.updateFieldById(ChatListViewActivity.this,
                                    curChatMsg.id, 10L, "isReadedFlag");
                            uiHandler.sendEmptyMessage(11);
                            mediaSender = new MessageFilter(uiHandler, chatId2Str, "" + groupId2,
                                    ChatListViewActivity.this);
                            MsgFilePaths filePaths = new MsgFilePaths();
                            filePaths.setMessage(curChatMsg.message);
                            mediaSender.send(filePaths, chatType2, curChatMsg.jucoreMsgId);
                            break;
                        }

                        // Types 100 and 103, and type 102 with any other flag, need a usable
                        // number. Without one, a chooser is shown only if phoneBean is set;
                        // otherwise the click does nothing.
                        if (!hasUsableNumber()) {
                            // remind the user to choose a phone number
                            if (null != phoneBean) {
                                VirtualNumberDialogs.showNumberChooserDialog(chatType2,
                                        phoneBean, groupId, "", ChatListViewActivity.this);
                            }
                            break;
                        }

                        // This list entry is matched by jucoreMsgId, not by row id as in the
                        // cancel path, and only the first match is updated.
                        if (102 != curChatMsg.messageType) {
                            ChatGroupMessageTableOperation.updateFieldById(ChatListViewActivity.this,
                                    curChatMsg.id, 10L, "isReadedFlag");
                            // change status in the list
                            Iterator it = messageList.iterator();
                            while (it.hasNext()) {
                                ChatGroupMessage msg = (ChatGroupMessage) it.next();
                                if (msg.jucoreMsgId == curChatMsg.jucoreMsgId) {
                                    msg.isReadedFlag = 10;
                                    break;
                                }
                            }
                        }

                        MessageViewUpdater msgViewUpdater = new MessageViewUpdater();
                        msgViewUpdater.showSendingStatus(listView,
                                curChatMsg.jucoreMsgId,
                                ChatListViewActivity.this);

                        // The whole send, cancel and resend block is skipped when checkNetwork
                        // returns false.
                        ChatMessageHelper.resendMessage(chatId2Str, "" + groupId2,
                                ChatListViewActivity.this, curChatMsg);
                    }
                    break;

                case R.id.chat_item_back_request_save_btn:
                case R.id.chat_item_search_btn:
                    // On type 0 this button steps the search navigator back instead of requesting
                    // a save.
                    if (curChatMsg.messageType == 0) {
                        backController.selectPrevious();
                        break;
                    }
                    RequestSaveHelper.requestSave(curChatMsg, listView, messageList,
                            ChatListViewActivity.this,
                            chatAdapter3);
                    break;

                case R.id.chat_item_send_speaker:
                case R.id.chat_item_receive_speaker:
                    resetVoiceState();
                    break;

                case R.id.chat_item_receive_middle_message_layout:
                    // The receive bubble opens only messages with a nonzero requestSaveFlag.
                    if (!DoubleClickGuard.isFastClickWithin(1000L) && curChatMsg.messageType != 0
                            && curChatMsg.requestSaveFlag != 0) {
                        if (18 == curChatMsg.messageType) {
                            playOrStopVoice(curChatMsg);
                            break;
                        }
                        if (3 == curChatMsg.requestSaveFlag && curChatMsg.fileProgress == -2) {
                            ChatMessageOpener.openMessage(curChatMsg, ChatListViewActivity.this,
                                    kexinApp.hasMapsLibrary, chatType2);
                            break;
                        }
                        ChatMessageOpener.openMessage(curChatMsg, ChatListViewActivity.this,
                                kexinApp.hasMapsLibrary, chatType2);
                    }
                    break;

                case R.id.chat_item_receive_middle_img_back_relativelayout:
                    RequestSaveHelper.requestSave(curChatMsg, listView, messageList, chatType2,
                            ChatListViewActivity.this,
                            chatAdapter3);
                    break;

                case R.id.chat_item_receive_middle_message_bottom_agree_button: {
                    // Agree to the other side's save request
                    ChatGroupMessage sqliteMsg = ChatGroupMessageTableOperation
                            .findOtherMessageByFileObjectId(ChatListViewActivity.this,
                                    curChatMsg.fileObjectId, curChatMsg.jucoreMsgId,
                                    chatType2);
                    if (null != sqliteMsg) {
                        // parseLong throws NumberFormatException if kexinId is not numeric. The
                        // agree command carries the stored copy's jucoreMsgId, not the clicked
                        // one.
                        MsgSendUtil.sendAgreeCommand(Long.parseLong(curChatMsg.kexinId),
                                sqliteMsg.jucoreMsgId, curChatMsg.messageType,
                                curChatMsg.fileObjectId);

                        // data5 records the answer: 1 for agree here, 2 for ignore below. Nothing
                        // is written when no stored copy matches.
                        ChatGroupMessageTableOperation.updateFieldById(ChatListViewActivity.this,
                                curChatMsg.id, 1L, "data5");
                    }
                    break;
                }

                case R.id.chat_item_receive_middle_message_bottom_ignore_button: {
                    ChatGroupMessageTableOperation.updateFieldById(ChatListViewActivity.this,
                            curChatMsg.id, 2L, "data5");
                    uiHandler.sendEmptyMessage(11);
                    break;
                }

                case R.id.chat_item_receive_middle_message_bottom_save_button:
                    AudioSaveDialog.showSaveDialog(curChatMsg, draftText, ChatListViewActivity.this);
                    break;

                case R.id.chat_item_receive_middle_circle_2_layout:
                    // A request to join the circle opens the group request screen
                    if (1103 == curChatMsg.messageType) {
                        Intent requestIntent = new Intent(ChatListViewActivity.this,
                                GroupRequestActivity.class);
                        requestIntent.putExtra("circleID", chatId2);
                        startActivity(requestIntent);
                        break;
                    }
                    if (150 == curChatMsg.messageType && chatMode == 0 && null != friend) {
                        Intent intent = new Intent();
                        intent.putExtra("KID", friend.kID);
                        intent.setClass(ChatListViewActivity.this, FriendNotifyActivity.class);
                        startActivity(intent);
                    }
                    break;

                case R.id.chat_item_receive_message_layout:
                    if (!DoubleClickGuard.isFastClickWithin(1000L) && 10 != curChatMsg.isDeleteFromRemote
                            && curChatMsg.messageType != 0) {
                        if (102 == curChatMsg.messageType && -12 == curChatMsg.fileProgress) {
                            // The full-size path swaps the first "scompress" for "fcompress", e.g.
                            // "x/scompress/a.jpg" becomes "x/fcompress/a.jpg".
                            String srcFile = curChatMsg.message.replaceFirst("scompress", "fcompress");
                            Intent intent = new Intent(ChatListViewActivity.this,
                                    ChatSinglePhotoActivity.class);
                            intent.putExtra("srcFile", srcFile);
                            intent.putExtra("cgm", curChatMsg);
                            intent.putExtra("msgId", curChatMsg.jucoreMsgId);
                            intent.putExtra("downloadStatus", curChatMsg.messageHigh);
                            startActivity(intent);
                            break;
                        }

                        if (104 == curChatMsg.messageType) {
                            playOrStopVoice(curChatMsg);
                            break;
                        }

                        // A gift does not break here, so it still goes on to the fileProgress
                        // check below. giftType 1 opens the advanced-version screen; any other
                        // gift type opens the number manager with the gift's type and row id.
                        if (6 == curChatMsg.messageType) {
                            highlightGift(curChatMsg);

                            if (1 == curChatMsg.giftType) {
                                Intent intent = new Intent(ChatListViewActivity.this,
                                        AdvancedVersionActivity.class);
                                startActivity(intent);
                            } else {
                                GuideKeys.blankValue = GuideKeys.moreProfileGiftBuyNumberEnter;
                                Intent intent = new Intent(ChatListViewActivity.this,
                                        PrivatePhoneNumberManagerActivity.class);
                                intent.putExtra("result", true);
                                intent.putExtra("gift_type", curChatMsg.giftType);
                                intent.putExtra("id", curChatMsg.id);
                                startActivity(intent);
                            }
                        }
                        // Content opens only when fileProgress is -2. Type 18 passes through the
                        // lock handler first and is then played.
                        if (curChatMsg.fileProgress == -2) {
                            if (18 != curChatMsg.messageType) {
                                ChatMessageOpener.openMessage(curChatMsg,
                                        ChatListViewActivity.this, kexinApp.hasMapsLibrary, chatType2);
                                GroupMessageHelper.handleUnread(curChatMsg,
                                        ChatListViewActivity.this);
                                uiHandler.sendEmptyMessage(11);
                                break;
                            }
                            LockMessageHandler.handleLockedMessage(curChatMsg,
                                    ChatListViewActivity.this);
                            playOrStopVoice(curChatMsg);
                        }
                    }
                    break;

                case R.id.chat_item_receive_message_talk_first_img:
                    playOrStopVoice(curChatMsg);
                    break;

                case R.id.chat_item_receive_message_right_btn:
                    if (!DoubleClickGuard.isFastClickWithin(1000L)
                            && NetworkChecker.checkNetwork(ChatListViewActivity.this)
                            && 10 != curChatMsg.isDeleteFromRemote
                            && contactInfo.locationEnabled) {
                        // Outside CN, the route screen opens only when the maps library is
                        // present.
                        String country = PhoneUtil.getLocalCountry(ChatListViewActivity.this).countryCode;
                        if ("CN".equals(country)) {
                            if (FileUtil.isMapAppMissing((Context) ChatListViewActivity.this)) {
                            }
                        } else if (kexinApp.hasMapsLibrary) {
                            // Open the sender's position in Google Maps
                            ChatListViewActivity.this.intent = new Intent(ChatListViewActivity.this,
                                    GoogleMapV2RouteActivity.class);
                            String senderPosition = curChatMsg.subPath;
                            ChatListViewActivity.this.intent.putExtra("senderPosition", senderPosition);
                            ChatListViewActivity.this.intent.putExtra("cgm", curChatMsg);
                            startActivity(ChatListViewActivity.this.intent);
                        }
                        // Lock and unread handling run whether or not a map screen opened.
                        LockMessageHandler.handleLockedMessage(curChatMsg, ChatListViewActivity.this);
                        GroupMessageHelper.handleUnread(curChatMsg, ChatListViewActivity.this);
                        uiHandler.sendEmptyMessage(11);
                    }
                    break;

                case R.id.chat_item_receive_message_soft_delete:
                    if (null != curChatMsg && 102 == curChatMsg.messageType
                            && -10 == curChatMsg.fileProgress) {

                        // fileProgress is reset to 0 in the database before the fetch threads
                        // start.
                        ChatGroupMessageTableOperation.updateFieldById(ChatListViewActivity.this,
                                curChatMsg.id, 0L, "fileProgress");
                        // pictrueNum counts the keys in subPath's JSON, e.g.
                        // {"small":"a","big":"b"} gives 2, so only the small photo is fetched. The
                        // big photo is fetched only when the object has exactly one key.
                        String json = curChatMsg.subPath;
                        String smallPhotoId = "";
                        String bigPhotoId = "";
                        JSONObject jsonObj = null;
                        int pictrueNum = 0;
                        try {
                            jsonObj = new JSONObject(json);
                            pictrueNum = jsonObj.length();
                            smallPhotoId = jsonObj.getString("small");
                        } catch (JSONException e1) {
                        }
                        // A missing "big" key leaves bigPhotoId empty, so no big-photo fetch
                        // starts.
                        try {
                            bigPhotoId = jsonObj.getString("big");
                        } catch (JSONException e) {
                        }
                        String fileIds = ChatMessageStatusUpdater.extractFileIds(curChatMsg.message);

                        if (!StringUtil.isEmpty(smallPhotoId)) {
                            new ChatMessageStatusUpdater(curChatMsg.id, chatType2, smallPhotoId, 2,
                                    pictrueNum, fileIds).start();
                        }

                        if (!StringUtil.isEmpty(bigPhotoId) && 1 == pictrueNum) {
                            new ChatMessageStatusUpdater(curChatMsg.id, chatType2, bigPhotoId, 1,
                                    pictrueNum, fileIds).start();
                        }

                        // No second redraw is queued while one is already pending.
                        if (!uiHandler.hasMessages(11)) {
                            uiHandler.sendEmptyMessage(11);
                        }
                    }
                    break;

                case R.id.chat_item_receive_back_btn:
                    backController.selectPrevious();
                    break;

                case R.id.chat_item_receive_voice_mail_phone:
                    // A voice-mail call needs chatMode 10, no network error dialog, and network
                    // settings that did not come from config.
                    if (10 == chatMode
                            && !PrivateNumberUtils.showNetErrorDialog(ChatListViewActivity.this)
                            && !AppDataManager.peekInstance().getNetworkSettings().isFromConfig()) {
                        callPhone();
                    }
                    break;

                default:
                    break;
            }
        }
    };
    private View headerView = null;
    private LinearLayout footerLayout = null;
    private View lastTouchedView = null;

    // Refreshes the list every minute
    private Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            refresh();
            // The task reposts itself, so the redraw repeats every 60000 ms.
            uiHandler.postDelayed(this, 60000L);
        }

        void refresh() {
            // This is the same message 11 the click handlers post after changing a row.
            uiHandler.sendEmptyMessage(11);
        }
    };
    private AdapterView.OnItemClickListener checkItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
            CheckBox cb = (CheckBox) v.findViewById(R.id.chat_delete_checkbox);
            if (null != cb) {
                ChatGroupMessage msg = (ChatGroupMessage) cb.getTag();
                // The adapter's selection map is fetched on each click so the toggle works on the
                // map the adapter draws from.
                messageMap = chatAdapter3.getSelectedMessages();
                ChatGroupMessage tempMsg = messageMap.get(msg.id);
                if (null == tempMsg) {
                    messageMap.put(msg.id, msg);
                    cb.setChecked(true);
                } else {
                    // The key is boxed explicitly so that remove(Object) matches the Long keys.
                    messageMap.remove(Long.valueOf(msg.id));
                    cb.setChecked(false);
                }

                // After each toggle, message 9 is posted to the UI handler.
                Message delMessage = uiHandler.obtainMessage();
                delMessage.what = 9;
                uiHandler.sendMessage(delMessage);
            }
        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener2 = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
            // The long press is forwarded to the shared per-view long-click handler.
            itemLongClickListener.onLongClick(v);
            // Returning true consumes the long press, so no item click is also delivered.
            return true;
        }
    };
    public boolean editable = false;
    public boolean destroyed = false;
    public boolean autoScroll = true;
    private long lastRefreshTime = 0L;
}
