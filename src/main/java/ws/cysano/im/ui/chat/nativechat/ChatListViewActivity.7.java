package ws.cysano.im.ui.chat.nativechat;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Session.ISessionCallback;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.WalkieTalkie.IWalkieTalkieInstance;
import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.ChatPersonalSetDao;
import ws.cysano.im.database3.CircleDao;
import ws.cysano.im.database3.FriendDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.RecordInfo;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.friends.FriendListCache;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessageList;
import ws.cysano.im.model.messages.playback.VoiceMailPlayer;
import ws.cysano.im.model.messages.record.MessageRecord;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.model.walkietalkie.WalkieTalkieManager;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.service.ChatGroupListener;
import ws.cysano.im.ui.chat.adapter.ChatListAdapter;
import ws.cysano.im.ui.chat.state.AudioRouteHelper;
import ws.cysano.im.ui.chat.state.TimestampHolder;
import ws.cysano.im.ui.chat.audio.VoicePlayer;
import ws.cysano.im.ui.chat.state.VoiceState;
import ws.cysano.im.ui.chat.media.ChatBackgroundLoader;
import ws.cysano.im.ui.chat.broadcast.ChatListViewActivityBroadcastReceiver;
import ws.cysano.im.ui.chat.date.ChatBackgroundBitmaps;
import ws.cysano.im.ui.chat.date.InputBoxAutoSaver;
import ws.cysano.im.ui.chat.date.ScreenScale;
import ws.cysano.im.ui.chat.file.ChatFileHelper;
import ws.cysano.im.ui.chat.fileprogress.FileProgressManager;
import ws.cysano.im.ui.chat.message.MsgSendUtil;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.ui.chat.sms.ChatMessageMigrator;
import ws.cysano.im.ui.chat.contactname.ContactNameResolver;
import ws.cysano.im.ui.chat.sticker.StickerPhotoLoader;
import ws.cysano.im.ui.chat.view.ChatButtonStyler;
import ws.cysano.im.ui.chat.view.ChatEditText;
import ws.cysano.im.ui.chat.view.ChatLayoutHelper;
import ws.cysano.im.ui.chat.view.ChatListViewRelativelayout;
import ws.cysano.im.ui.chat.view.ChatTabPanel;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.chat.view.share.ChatShareHelper;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.ClickRightMenuRelativelayout;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.MillisAndDaysTransfer;
import ws.cysano.privatecall.R;

public class ChatListViewActivity extends BaseActivity implements GestureDetector.OnGestureListener,
          View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, ChatGroupListener,
          XListView.IXListViewListener {
     public static MsgFilePaths currentMeta;
     public static final String TAG = ChatListViewActivity.class.getSimpleName();
     public static final String EXTRA_USERNAME = ChatListViewActivity.class.getName() + ".username";
     public static final Integer INTEGER_ONE = 1;
     /**
      * Static, so it is shared by every instance; message id maps to a value, is consumed in
      * saveReadMessages and then replaced with an empty map.
      */
     public static HashMap<Long, Integer> deleteOnReadSet = new HashMap<Long, Integer>();
     /**
      * Static message ids whose rows are deleted locally in onPause; the set is then replaced, so
      * ids never carry into the next pause.
      */
     public static HashSet<Long> lockedMsgIds = new HashSet<Long>();
     public TextView friendTypingText;
     public TextView footerText;
     Jucore jucore;
     public ChatListHelper listHelper;
     public FileProgressManager chatAdapter2;
     public IWalkieTalkieInstance walkieTalkie;
     public RelativeLayout headerLayout;
     public ISessionCallback sessionCallback;
     public VoicePlayer voicePlayer;
     public boolean needsRefresh;
     TextView callplanText;
     RelativeLayout callplanLayout;
     RelativeLayout inputBar;
     RelativeLayout bottomBar;
     public ChatGroup chatGroup;
     public Long chatTargetId;
     public StickerPhotoLoader stickerManager;
     public RecordInfo backgroundInfo;
     public ChatListViewRelativelayout chatListLayout;
     RelativeLayout inputLayout;
     private AppDataManager contactInfo;
     private int lockTime;
     private int lockLevel;
     private String groupId;
     private ServiceConnection serviceConnection;
     private Intent serviceIntent;
     private CMCoreService.ChatListenerBinder coreBinder;
     private Button sendButton;
     private ChatListAdapter chatAdapter3;
     private ImageView lockImage;
     private Button clipButton;
     private Button deleteButton;
     private Button bottomButton;
     private RelativeLayout friendInfoFrame;
     private RelativeLayout editTopBar;
     private RelativeLayout chatTopLayout;
     private RelativeLayout virtualNumberExpireLayout;
     private ContactNameResolver fetchThread;
     private ChatGroupMessageList messageList;
     private UserProfile account;
     private ChatFileHelper phoneStatusHandler;
     private ChatListViewActivityBroadcastReceiver chatReceiver;
     private RelativeLayout bottomPanelLayout;
     private RelativeLayout stickerTabLayout;
     private RelativeLayout rootLayout;
     private AlertDialog confirmDialog;
     private RelativeLayout talkBackground;
     private Timer refreshTimer;
     public ChatEditText chatEditText;
     public XListView listView;
     public int pageIndex;
     public Friend friend;
     public ClickRightMenuRelativelayout rightMenuLayout;
     public int chatType2;
     public long chatId2;
     public int chatMode;
     public long groupOwnerId;
     public long currentUserId;
     public TextView friendStatusText;
     public TextView friendLandscapeStatusText;
     /**
      * Starts at 10; each incoming message or group update raises it so the next reload still
      * covers the newest rows.
      */
     public int loadCount = 10;
     MessageRecord messageRecord = null;
     private ActionHelper actionHelper = null;
     UploadTaskCreator messageSender = new UploadTaskCreator();
     public VoiceState emojiPanel = new VoiceState();
     public TimestampHolder selectionState = new TimestampHolder();
     public boolean isSending = false;
     public InputBoxAutoSaver draftHelper = new InputBoxAutoSaver(this);
     public ChatTabPanel chatPopup = new ChatTabPanel(this);
     public VoiceMailPlayer currentMessage = null;
     public ChatShareHelper bottomListener = new ChatShareHelper(this);
     public boolean autoScroll2 = true;
     // Asks the handler to refresh the list once a minute
     private Runnable refreshTask = new Runnable() {
          @Override
          public void run() {
               sendRefreshMessage();
               // Reposts itself, so the refresh repeats every 60000 ms until onStop removes it
               // from the handler.
               uiHandler.postDelayed(this, 1 * 60000L);
          }

          void sendRefreshMessage() {
               uiHandler.sendEmptyMessage(11);
          }
     };
     /**
      * Checked in onStop; cancelTalk runs only while this is still false.
      */
     public boolean destroyed = false;

     /**
      * Does nothing when either the plan or the number is missing, leaving callplanText unchanged.
      */
     private void showCallplanInfo(PhoneBean tempBean, Callplan tempCallplan) {
          if (tempCallplan == null)
               return;
          if (tempBean == null)
               return;

          // Clamped to zero so overuse never shows a negative count, e.g. 100 max with 60 in and
          // 50 out shows 0, not -10.
          int minutesleft = tempCallplan.maxTotalMinutes - tempCallplan.usedMinutesIn - tempCallplan.usedMinutesOut;
          if (minutesleft < 0) {
               minutesleft = 0;
          }
          // A past expiry time gives a negative day count, which is clamped to 0 and then selects
          // the expired wording.
          int daysLeftTemp = MillisAndDaysTransfer.millisToDays((long) tempBean.expireTime);
          if (daysLeftTemp < 0) {
               daysLeftTemp = 0;
          }

          String num = tempBean.isForeign() ? tempBean.formatInternationalNumber() : tempBean.formatLocalNumber();
          num += "\n";
          String text = "";
          // Promo plans put the unlimited text where the remaining-texts count goes; other plans
          // show the clamped texts count.
          if (isPromoPlan(tempCallplan)) {
               String unlimitedStr = getResources().getString(R.string.private_unlimited_text);
               // The expired string takes two arguments and the active string takes three, the
               // third being the days left.
               if (daysLeftTemp == 0) {
                    text = getResources().getString(R.string.pn_chat_slide_menu_phone_number_package_expired, minutesleft + "",
                              unlimitedStr);
                    String str = num + text;
                    callplanText.setText(str);
               } else {
                    text = getResources().getString(R.string.pn_chat_slide_menu_phone_number_package, minutesleft + "",
                              unlimitedStr, daysLeftTemp + "");
                    String str = num + text;
                    callplanText.setText(str);
               }
          } else {
               int textsleft = tempCallplan.maxTotalTexts - tempCallplan.usedTextsIn - tempCallplan.usedTextsOut;
               if (textsleft < 0) {
                    textsleft = 0;
               }
               if (daysLeftTemp == 0) {
                    text = getResources().getString(R.string.pn_chat_slide_menu_phone_number_package_expired, minutesleft + "",
                              textsleft + "");
                    String str = num + text;
                    callplanText.setText(str);
               } else {
                    text = getResources().getString(R.string.pn_chat_slide_menu_phone_number_package, minutesleft + "",
                              textsleft + "", daysLeftTemp + "");
                    String str = num + text;
                    callplanText.setText(str);
               }
          }
     }

     @Override
     public void onConfigurationChanged(Configuration newConfig) {
          Log.i(TAG, "onConfigurationChanged start time = " + new Date().getTime() + " chatListView.getLastVisiblePosition()=" + listView.getLastVisiblePosition());
          super.onConfigurationChanged(newConfig);
          // Stores the orientation constant, so 1 means portrait and 2 landscape wherever
          // cropOffsetY is compared below.
          ChatBackgroundBitmaps.cropOffsetY = getResources().getConfiguration().orientation;
          ChatLayoutHelper.applyLayoutForOrientation(friendInfoFrame, editTopBar, chatTopLayout, this);
          updateLockLayout();
          refreshTitle();
          // Layout, lock, title and chat state must be redone here because the activity handles
          // this change itself instead of being recreated.
          reloadChatState();
          // layout bottom bars (clip/sticker operation)
          layoutBottomBars(rootLayout);
     }

     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          requestWindowFeature(Window.FEATURE_NO_TITLE);
          setContentView(R.layout.chat_native);
          ChatBackgroundBitmaps.cropOffsetY = getResources().getConfiguration().orientation;
          AudioRouteHelper.refreshWiredHeadset(this);

          initViews();

          loadChatData();
          // loadChatData may already have finished the activity; returning skips the background
          // and layout work for a screen that will not be shown.
          if (isFinishing()) {
               return;
          }
          loadBackground();
          ChatLayoutHelper.applyLayoutForOrientation(friendInfoFrame, editTopBar, chatTopLayout, this);
          ScreenScale.initScreenScale(this);
          // Mode 9 chats migrate stored messages once per creation.
          if (9 == chatMode)
               ChatMessageMigrator.migrate();
          // The audio state saved here is put back in every onPause.
          AudioRouteHelper.saveAudioState(this);
     }

     @Override
     protected void onRestart() {
          super.onRestart();
          FriendList friends = contactInfo.getFriends();
          FriendListCache friendIndex = contactInfo.getFriendIndex();
          /**
           * 被删除了，则finish
           */
          if (currentUserId == groupOwnerId) {
               if (chatMode == 0) {
                    Friend friend1 = friends.findByUserId(chatId2);
                    if (friend1 == null) {
                         finish();
                         return;
                    }
               } else if (1 == chatMode || 3 == chatMode) {
                    Friend mFriend2 = friendIndex.findById(chatId2);
                    if (mFriend2 == null) {
                         finish();
                         return;
                    }
               } else if (2 == chatMode) {
               }
          }

          markGroupRead();

          // Both must exist before the message list is reloaded, pruned and handed back to the
          // adapter.
          if (uiHandler != null && null != chatAdapter2) {
               loadMessages(loadCount, true);
               pruneSelection();
               prepareLayout();
               chatAdapter2.setMessageList(messageList);
               markMessagesReceived();
               openChatSettings();
               updateUnreadTip();
          }

          // Mode 10 always returns to the speaker route on restart.
          if (10 == chatMode) {

               AudioRouteHelper.routeToSpeaker(this);
          }
     }

     @Override
     protected void onStart() {
          super.onStart();

          sessionCallback = Jucore.getInstance().getSessionCallback();
          // Without a session callback nothing below is registered or bound, and the activity
          // finishes.
          if (null == sessionCallback) {
               finish();
               return;
          }
          sessionCallback.registHandler(uiHandler);

          chatReceiver = new ChatListViewActivityBroadcastReceiver(this);
          chatReceiver.registerReceivers();

          initClientCallback();
          initServiceConnection();
          bindCoreService();

          // The first refresh fires one minute after start, then refreshTask keeps rescheduling
          // itself.
          uiHandler.postDelayed(refreshTask, 1 * 60000L);

          // autoScroll2 stays true until the first window focus, so the title and personal
          // settings are refreshed here only on later starts.
          if (!autoScroll2) {
               refreshTitle();
               backgroundInfo = ChatPersonalSetDao.getChatPersonalSet(this, chatType2);
          }
     }

     @Override
     public void onWindowFocusChanged(boolean hasFocus) {
          super.onWindowFocusChanged(hasFocus);
          // Runs once: the flag is cleared before loadData, so later focus changes do not reload.
          if (uiHandler != null && autoScroll2) {
               autoScroll2 = false;
               loadData();
          }
     }

     private void loadBackground() {
          backgroundInfo = ChatPersonalSetDao.getChatPersonalSet(this, chatType2);

          // Without a stored title, the built-in background name is used as the default.
          String tempBackgroundPath = backgroundInfo != null && backgroundInfo.title != null ? backgroundInfo.title
                    : "R.drawable.chat_background_01";

          String userPath = "";

          // An id of 0 skips the per-chat photo lookup, so the stored or built-in background is
          // used.
          if (0L != chatId2) {
               if (chatMode == 0) {
                    userPath = FriendDao.getFriendData(this, chatId2);
               } else if (3 == chatMode) {
                    userPath = CircleDao.getCircleIcon(this, chatId2);
               } else if (10 == chatMode && chatGroup != null) {
                    userPath = chatGroup.backgroudPhoto;
               }
          }

          ChatBackgroundBitmaps.backgroundPath = chooseBackgroundPath(userPath, tempBackgroundPath);
     }

     private void applyBackground() {
          new ChatBackgroundLoader(chatListLayout, this).applyBackground(ChatBackgroundBitmaps.backgroundPath);
     }

     /**
      * Priority is the chat's own path, then the default, then the built-in name; null and empty
      * strings count the same.
      */
     private String chooseBackgroundPath(String userPath, String defaultUserPath) {
          if (userPath == null || "".equals(userPath)) {
               if (defaultUserPath == null || "".equals(defaultUserPath)) {
                    return "R.drawable.chat_background_01";
               } else {
                    return defaultUserPath;
               }
          } else {
               return userPath;
          }
     }

     private void initServiceConnection() {
          serviceIntent = new Intent(this, CMCoreService.class);
          Uri uri;
          if (9 == chatMode) {
               // only the last 7 characters of the id go into the intent data
               int index = groupId.length() - 7;
               int start = index > 0 ? index : 0;
               uri = Uri.parse(groupId.substring(start));
          } else {
               uri = Uri.parse(groupId);
          }
          // The chat id in the data makes the bind intent differ from one chat to another.
          serviceIntent.setData(uri);
          serviceIntent.setAction("ws.cysano.im.JUCORESERVICE");

          serviceConnection = new ServiceConnection() {
               @Override
               public void onServiceConnected(ComponentName name, IBinder service) {
                    // The listener is set only once the service is bound, and it is cleared again
                    // in onStop.
                    coreBinder = (CMCoreService.ChatListenerBinder) service;
                    coreBinder.setListener(ChatListViewActivity.this);
               }

               @Override
               public void onServiceDisconnected(ComponentName name) {
               }
          };
     }

     @Override
     public void onDownloadUpdate(String sender, String cryptpath, long oldMsgID, int chatType, int result,
               final DownloadAdapter adapter, ChatGroupMessage message) {
          // Downloads for other chat types are ignored and do not raise loadCount.
          if (chatMode != chatType)
               return;
          loadCount++;
          // Types 2 and 3 pass the given message through; other types re-read the row from the
          // table before posting code 12.
          if (3 == chatType || 2 == chatType) {
               Message message1 = new Message();
               Bundle data = new Bundle();
               data.putSerializable("downloadAdapter", adapter);
               message1.setData(data);
               message1.obj = message;
               message1.arg1 = chatType;
               message1.what = 12;
               uiHandler.sendMessage(message1);
          } else {
               ChatGroupMessage newMessage = ChatGroupMessageTableOperation.findByMsgIdAndKexinId(this, oldMsgID, result, message.kexinId);
               Message message1 = new Message();
               Bundle data = new Bundle();
               data.putSerializable("downloadAdapter", adapter);
               message1.setData(data);
               message1.obj = newMessage;
               message1.arg1 = chatType;
               message1.what = 12;
               uiHandler.sendMessage(message1);
          }
     }

     @Override
     public boolean shouldSendMessage(ChatGroup otherChatGroup, ChatGroupMessage msg) {
          // Only a message for this exact chat counts: same type, group id and owner id. Returning
          // false leaves it to other listeners.
          if (chatGroup != null && otherChatGroup != null && msg != null && chatMode == otherChatGroup.groupType
                    && chatGroup.groupId.equals(otherChatGroup.groupId)
                    && chatGroup.groupOwnerId.equals(otherChatGroup.groupOwnerId)) {
               loadCount++;
               ChatGroupMessage newMsg = ChatGroupMessageTableOperation.findByMsgIdAndKexinId(this, msg.jucoreMsgId,
                         otherChatGroup.authorityId, msg.kexinId);
               Message message = new Message();
               message.obj = newMsg;
               message.arg1 = otherChatGroup.groupType;
               message.what = 12;
               uiHandler.sendMessage(message);
               return true;
          }
          return false;
     }

     @Override
     public void onGroupUpdated(int source, ChatGroup otherChatGroup) {
          if (chatGroup != null && otherChatGroup != null && chatMode == otherChatGroup.groupType
                    && chatGroup.groupId.equals(otherChatGroup.groupId)
                    && chatGroup.groupOwnerId.equals(otherChatGroup.groupOwnerId)) {
               // loadCount grows by source so the reload triggered by code 11 includes the new
               // rows.
               loadCount += source;
               Logger.log(TAG + "UPDATE_LISTVIEW_HANDLER Callback For VirtualNumber ", loadCount + "");
               uiHandler.sendEmptyMessage(11);
               // Any open confirmation dialog is closed once the group changes.
               if (null != confirmDialog && confirmDialog.isShowing())
                    confirmDialog.dismiss();
          }
     }

     @Override
     public void isCancelled() {
          uiHandler.sendEmptyMessage(11);
          if (null != confirmDialog && confirmDialog.isShowing())
               confirmDialog.dismiss();
     }

     @Override
     public void onRefreshRequested() {
          uiHandler.sendEmptyMessage(42);
          if (null != confirmDialog && confirmDialog.isShowing())
               confirmDialog.dismiss();
     }

     @Override
     public void onError() {
          if (null != uiHandler)
               uiHandler.sendEmptyMessage(15);
     }

     @Override
     public void onStatusChanged(byte result, long jucoreMsgId) {
          Message message = new Message();
          Bundle data = new Bundle();
          data.putByte("result", result);
          data.putLong("jucoreMsgId", jucoreMsgId);
          message.setData(data);
          message.what = 36;
          uiHandler.sendMessage(message);
     }

     private void showTypingIndicator() {
          if (null == friend)
               return;
          if (null == uiHandler)
               return;
          if (null != friendStatusText) {
               friendStatusText.setVisibility(View.GONE);
          }
          if (null != friendLandscapeStatusText) {
               friendLandscapeStatusText.setVisibility(View.GONE);
          }
          // Portrait shows the typing text in the header; landscape shows it in the footer.
          if (ChatBackgroundBitmaps.cropOffsetY == Configuration.ORIENTATION_PORTRAIT) {
               if (null != friendTypingText) {
                    friendTypingText.setVisibility(View.VISIBLE);
                    friendTypingText.setText(getString(R.string.Key_6140_typing));
               }
          } else {
               if (null != footerText) {
                    footerText.setVisibility(View.VISIBLE);
                    footerText.setText(getString(R.string.Key_6140_typing));
               }
          }
          // The handler receives code 14 five seconds after the typing text is shown.
          uiHandler.sendEmptyMessageDelayed(14, 5 * 1000L);
     }

     private void bindCoreService() {
          // Binding needs both objects built by initServiceConnection, which onStart calls first.
          if (null != serviceIntent && null != serviceConnection)
               bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
     }

     private void unbindCoreService() {
          if (null != serviceConnection)
               unbindService(serviceConnection);
     }

     @Override
     protected void onResume() {
          super.onResume();
          loadChatGroupOnly();

          refreshInputState();
          // A deactivated account keeps the screen but disables settings, lock and clip, and hides
          // the number-expiry bar.
          if (account.loadHasDeactivate(this)) {
               ChatLayoutHelper.setSettingButtonEnabled(rightMenuLayout, bottomButton, false);
               lockImage.setClickable(false);
               clipButton.setClickable(false);
               if (virtualNumberExpireLayout != null)
                    virtualNumberExpireLayout.setVisibility(View.GONE);
          }

          if (chatAdapter3 != null)
               chatAdapter3.notifyDataSetChanged();
          onIdle();
          // Stays true only while the activity is resumed; onPause sets it back to false.
          VoiceState.sharedSpeaker = true;
     }

     @Override
     protected void onPause() {
          super.onPause();
          hideKeyboard(this, chatEditText);

          if (null != actionHelper)
               actionHelper.stopLocating();

          if (null != jucore)
               jucore.unRegistInstCallback();

          // The draft is stored by chat type and page index so the same chat gets it back.
          if (null != draftHelper)
               draftHelper.saveDraft(chatType2, pageIndex);

          // The lock level and time are saved before locked messages are removed, so the chat
          // keeps its lock settings.
          ChatGroupDao.updateLockLevelAndTime(this, pageIndex, lockLevel, lockTime);
          for (Long msgId : lockedMsgIds) {
               ChatGroupMessageTableOperation.deleteMessageNotForCloud(msgId.longValue(), this);
          }
          // A new set replaces the old one, so the ids deleted above are not processed again.
          lockedMsgIds = new HashSet<Long>();
          // Cancelled and recalled messages of this page are removed on every pause.
          ChatGroupMessageTableOperation.deleteMessageInCancelStatus(pageIndex, this);
          ChatGroupMessageTableOperation.deleteAllRecalledMessage(pageIndex);
          AudioRouteHelper.restoreAudioState(this);
          VoiceState.sharedSpeaker = false;
     }

     /**
      * Deletes the messages read while locked and then sends one batch command per sender, e.g.
      * ids 5 and 7 from the same kexinId become one entry holding [5, 7].
      */
     private void saveReadMessages() {
          HashMap<String, ArrayList<Long>> sencSet = new HashMap<String, ArrayList<Long>>();
          for (Long msgId : deleteOnReadSet.keySet()) {
               // Ids whose message is no longer in messageList are not deleted, and they are
               // dropped when the map is replaced below.
               if (messageList != null) {
                    for (ChatGroupMessage message : messageList) {
                         if (message.jucoreMsgId == msgId.longValue()) {
                              ChatGroupMessageTableOperation.deleteMessage(msgId.longValue(), message.kexinId, message.isSelf, this, message);

                              if (sencSet.containsKey(message.kexinId)) {
                                   sencSet.get(message.kexinId).add(Long.valueOf(message.jucoreMsgId));
                              } else {
                                   ArrayList<Long> msgIds = new ArrayList<Long>();
                                   msgIds.add(Long.valueOf(message.jucoreMsgId));
                                   sencSet.put(message.kexinId, msgIds);
                              }
                              Logger.log(TAG, "receiver send readed cmd in red lock in onPause" + " msgId=" + msgId);
                              // Each id matches one message, so the search stops at the first hit.
                              break;
                         }
                    }
               }
          }
          MsgSendUtil.sendBatchDelete(sencSet);
          deleteOnReadSet = new HashMap<Long, Integer>();
          if (messageRecord != null) {
               messageRecord.flush();
          }
     }

     @Override
     protected void onStop() {
          super.onStop();
          unbindCoreService();
          if (coreBinder != null)
               coreBinder.setListener(null);
          if (uiHandler != null)
               uiHandler.removeCallbacks(refreshTask);
          if (fetchThread != null) {
               fetchThread.quit();
               fetchThread = null;
          }

          if (chatReceiver != null) {
               // An IllegalArgumentException from a receiver that is not registered is swallowed
               // so the rest of onStop still runs; chatReceiver then stays set.
               try {
                    unregisterReceiver(chatReceiver);
                    chatReceiver = null;
               } catch (IllegalArgumentException e) {

               }
          }
          // Multi-select is left only while a send is in progress: selection is cleared, item
          // clicks are turned off and the handler gets codes 2 and 8.
          if (chatAdapter3 != null) {
               if (chatAdapter3.isMultiSelect()) {
                    if (isSending) {
                         if (listView != null) {
                              listView.setOnItemClickListener(null);
                         }
                         chatAdapter3.setAllSelected(false);
                         chatAdapter3.setMultiSelect(false);
                         chatAdapter3.notifyDataSetChanged();
                         if (uiHandler != null) {
                              Message message1 = uiHandler.obtainMessage();
                              message1.what = 2;
                              uiHandler.sendMessage(message1);
                              Message message = new Message();
                              message.what = 8;
                              uiHandler.sendMessage(message);
                         }
                         chatAdapter3.setSelectedMessages(new ConcurrentHashMap<Long, ChatGroupMessage>());
                    }
               }
          }
          stopVoicePlayback();

          // Mode 10 deletes its temporary decrypt directory on every stop.
          if (10 == chatMode) {
               File mFile = new File(StoragePaths.decTmpDir);
               FileUtil.deleteFile(mFile);
          }

          if (null != refreshTimer) {
               refreshTimer.cancel();
          }

          // cancelTalk runs only if the activity is not destroyed and a timer was created.
          if (!destroyed) {
               if (null != refreshTimer) {
                    cancelTalk();
               }
          }

     }

     @Override
     protected void onDestroy() {
          super.onDestroy();
          // Runs right after super.onDestroy, while messageList still holds the messages to match
          // against.
          saveReadMessages();
          // Clears the layout's reference back to this activity.
          chatListLayout.setChatListViewActivity(null);
          releaseViews();
          if (sessionCallback != null)
               sessionCallback.clearHandler();
          releaseChatManager();
          if (null != phoneStatusHandler)
               phoneStatusHandler.release();

          WalkieTalkieManager.destroyWalkieTalkie();
          if (currentMessage != null) {
               currentMessage.release();
               currentMessage = null;
          }
     }

     /**
      * Drops view and helper references so they do not outlive the activity.
      */
     private void releaseViews() {
          if (null != talkBackground) {
               talkBackground.setBackgroundResource(0);
               talkBackground = null;
          }

          if (null != stickerTabLayout) {
               stickerTabLayout = null;
          }

          if (null != chatPopup) {
               chatPopup.release();
               chatPopup = null;
          }
          if (null != draftHelper) {
               draftHelper.clearActivity();
          }

          if (null != bottomListener) {
               bottomListener.release();
          }

          if (null != stickerManager) {
               stickerManager.destroy();
          }

          if (null != chatAdapter3) {
               chatAdapter3.detach();
               chatAdapter3 = null;
          }

          if (null != listView) {
               listView = null;
          }
     }

     public void stopVoicePlayback() {
          // Mode 10 uses its own stopVoice; other modes reset the panel and stop the walkie-talkie
          // voice using the panel's start time.
          if (10 == chatMode && null != emojiPanel) {
               stopVoice();
          } else {
               if (null != walkieTalkie && null != emojiPanel) {
                    emojiPanel.reset();
                    walkieTalkie.WTStopVoice(emojiPanel.startTime);
               }
          }
     }

     private void layoutBottomBars(RelativeLayout rootLayout2) {
          setBottomLayoutParams(rootLayout2);

          // In landscape a visible bottom panel is hidden and the top layout is reset to 0.
          if (ChatBackgroundBitmaps.cropOffsetY == 2 && bottomPanelLayout.getVisibility() == View.VISIBLE) {
               if (bottomPanelLayout.getVisibility() == View.VISIBLE)
                    bottomPanelLayout.setVisibility(View.GONE);
               updateTopLayout(0);
          }
          // In portrait the bottom panel is always hidden after a rotation.
          if (ChatBackgroundBitmaps.cropOffsetY == 1) {
               bottomPanelLayout.setVisibility(View.GONE);
          }
          ChatButtonStyler.applyClipToggleStyle(clipButton, true, this);
          ChatButtonStyler.applyFaceToggleStyle(deleteButton, true, this);
          ChatButtonStyler.applySendOrMicStyle(sendButton, true, chatEditText, chatMode, this);
     }

     /**
      * Pins the given layout to the parent's bottom, at full width and wrapped height.
      */
     private void setBottomLayoutParams(RelativeLayout rootLayout) {
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
          params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
          rootLayout.setLayoutParams(params);
     }
}
