/*
 * Shows the conversation list: the latest message of each chat group plus saved messages and a
 * synthetic secretary row, with unread badges, a received/sent header, a search entry, edit-mode
 * deletion, a camera shot that is forwarded to a chosen friend, and a connection banner. Rows come
 * from ChatGroupMessageTableOperation queries into the messages field and then into
 * ChatSearchAdapter. Each reload runs through uiHandler message 1, which broadcasts, the bound
 * core service's onShake listener and delete actions post. onCreate/onDestroy register and
 * unregister the one receiver, onStart/onStop bind and unbind the core service, and onResume
 * rebuilds the list and re-registers the core callback.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.AlbumDao;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.SecretaryDao;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.FileLogger;
import ws.cysano.im.model.block.sync.MessageBlockSync;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendMessage;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.guide.GuideKeys;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessageItem;
import ws.cysano.im.model.messages.ChatGroupMessageList;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.service.LockoutListener;
import ws.cysano.im.service.ScreenLockouter;
import ws.cysano.im.ui.albums.ReceivedActivity;
import ws.cysano.im.ui.call.CallPlusManager;
import ws.cysano.im.ui.chat.adapter.ChatSearchAdapter;
import ws.cysano.im.ui.chat.date.DateTimeUtil;
import ws.cysano.im.ui.chat.date.PhotoUtil;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.ui.chat.sms.ChatMessageMigrator;
import ws.cysano.im.ui.chat.notification.NotificationCanceller;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.chat.secretary.SecretaryListViewActivity;
import ws.cysano.im.ui.chat.secretary.SecretaryMessage;
import ws.cysano.im.ui.chat.secretary.SecretaryMessageFiller;
import ws.cysano.im.ui.chat.message.MsgSendUtil;
import ws.cysano.im.ui.friends.SearchFriendActivity;
import ws.cysano.im.ui.friends.ChooseFriendActivity;
import ws.cysano.im.ui.guide_page.GuidePageFriendRequestActivity;
import ws.cysano.im.ui.guide_page_new.GuidePageChooseContactsActivity;
import ws.cysano.im.ui.guide_page_new.GuidePageController;
import ws.cysano.im.ui.login_registe.SetupActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordAlertActivity;
import ws.cysano.im.ui.privatenumber.PrivateCallActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

/**
 * privatecall all friends chat list activity
 * 
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
  /**
   * Keyword used while searchMode is true: handler case 1 passes it to searchMessage, and
   * openChatList forwards it as searchContent only when it is non-null and non-empty.
   */
  private String searchKeyword;

  /**
   * Rows currently shown. Rebuilt by loadMessages and by handler case 1 as latest messages
   * followed by saved messages, with any secretary row inserted by addSecretaryItem. refreshView
   * picks the layout from its size (0, 1 or more).
   */
  private List<ChatGroupMessageItem> messages;

  /**
   * Holds the single AlbumData built after a camera shot. It is passed to ChooseFriendActivity and
   * passed again to ChatListViewActivity when request 9 returns, so it must survive between those
   * two steps.
   */
  private ArrayList<AlbumData> albumDatas;

  private TextView deleteText, receivedButton, sentButton;

  /**
   * List header that carries the search bar and the received/sent buttons. It is added in
   * initViews, and show/hideHeaderItems toggle its children.
   */
  private View headView;// head mywrite and mysent

  private Button cameraButton;

  private RelativeLayout searchLayout;

  private LinearLayout sendReceiveLayout;

  private ImageView blankImage;

  private TextView itemTimeText, itemCountText, itemMessageText;

  private RelativeLayout firstItemLayout;

  private Button firstInfoButton;

  private RelativeLayout connectingLayout;

  private TextView connectingTitle;

  private ProgressBar connectingBar;

  private RelativeLayout masterPasswordLayout;

  /**
   * Core singleton. registInstCallback is called on it each time the activity resumes.
   */
  private Jucore jucore;

  private IClientInstance clientInstance;

  /**
   * Created once in initJucore. registerCallback hands it uiHandler before it is registered with
   * the core.
   */
  private MyClientInstCallback clientCallback;

  /**
   * Shared grid taken from appState. refreshView makes it visible whenever edit mode is off.
   */
  public GridView gridView;

  /**
   * Created lazily by showDisconnected and reused afterwards. dismissNetDialog closes it when the
   * connection state changes.
   */
  private MessageDialog netErrorDialog;

  private RelativeLayout firstInfoLayout;

  private LinearLayout cameraLayout, writeLayout;

  /**
   * Holds the last long-press menu built in onCreateDialog. The end of that method makes it
   * cancelable by a touch outside.
   */
  private AlertDialog alertDialog;

  /**
   * Snapshot of the adapter's selection map, keyed by the chat group's local id. Key -1 stands for
   * the secretary row, which deleteSelected treats specially.
   */
  public ConcurrentHashMap<Integer, ChatGroupMessageItem> checkedMessages;

  RelativeLayout outerLayout;

  RelativeLayout guideLayout;

  RelativeLayout noSupportLayout;

  /**
   * Drives the guide page inside guideLayout. setGuideVisible shows it only when the list is empty
   * and the guide has not been marked as shown.
   */
  GuidePageController guideController;

  Button addFriendTopLeftButton;

  private Button writeButton;

  private StretchListView listView;

  private ChatSearchAdapter adapter;

  private AppDataManager appState;

  /**
   * User settings from appState. setupListView assigns them, so onResume must call setupListView
   * before it reads loadHasDeactivate.
   */
  private UserProfile lockManager;

  /**
   * Unread counts keyed by chat group id. updateSecretaryCount stores the secretary count under
   * key -1, which showFirstItem reads.
   */
  private HashMap<Integer, Integer> unreadCounts;

  private Intent serviceIntent;

  /**
   * Re-created on every onStart. onServiceConnected installs the shake listener that posts
   * reloads.
   */
  private ServiceConnection serviceConnection;

  /**
   * Binder of the bound core service. onStop clears its listener before unbinding, so no reload is
   * posted while the activity is stopped.
   */
  private CMCoreService.ListenerBinder coreServiceBinder;

  private RelativeLayout firstRelativeLayout;// allemptyview

  private RelativeLayout noFirstRelativeLayout;// not first view

  private RelativeLayout deactivatedLayout;// deactive view (delete)

  private ProfileDetail currentUser;

  /**
   * User id read from the extras of the be-deactivated broadcast.
   */
  private long deactivatedUserId;

  private Button activateButton;

  private TextView deleteCountText;

  private RelativeLayout controlLayout;

  private RelativeLayout deleteLayout;

  /**
   * When true, row clicks toggle checkboxes instead of opening chats. It is reset on stop, when
   * the list has zero or one row, and after navigation clicks; a reload in handler case 1 keeps it
   * but clears the selection.
   */
  private boolean editMode = false;

  /**
   * Switches handler case 1 from the full reload to the keyword search path.
   */
  private boolean searchMode = false;

  boolean pendingRefresh = false;

  /**
   * A what code distinct from every other handler case. registerCallback posts it with a 5000 ms
   * delay so the banner is re-checked after resuming.
   */
  private final int refreshMessageWhat = 555819300;

  /**
   * Gate for the camera buttons. It is set false for 2000 ms after a chat returns RESULT_OK on
   * request 1, and handler case 6 sets it back to true.
   */
  private boolean cameraEnabled = true;

  /**
   * Makes refreshView save the msgGuide3ViewShowOnce setting only once per activity instance: the
   * first time the list holds at least one row.
   */
  private boolean firstLoad = true;

  /*
   * handle UI logic
   */
  private Handler uiHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          // In search mode only the search result replaces the rows. Unread counts, the secretary
          // row and the layout choice are left as they were.
          if (searchMode) {
            messages = ChatGroupMessageTableOperation.searchMessage(ChatActivity.this, searchKeyword);
            adapter.setMessages(messages);
            adapter.notifyDataSetChanged();
          } else {
            // currentUser is assigned in onResume. A reload queued before the first resume, or
            // after the account became null, is ignored.
            if (currentUser != null) {
              messages = ChatGroupMessageTableOperation.queryLatestMessages(getApplicationContext());
              List<ChatGroupMessageItem> saveMsgList =
                  ChatGroupMessageTableOperation.querySavedMessages(getApplicationContext());
              // Saved messages are appended after the latest ones. The combined list is sorted
              // only when addSecretaryItem inserts a secretary row.
              messages.addAll(saveMsgList);
              ChatGroupMessageList messageList = new ChatGroupMessageList();
              messageList.loadAll(ChatActivity.this, currentUser.groupId);

              // get unread count
              unreadCounts = ChatGroupMessageTableOperation.getUnreadCounts(ChatActivity.this);
              adapter.setUnreadCounts(unreadCounts);

              // Needs unreadCounts assigned on the line above, because addSecretaryItem writes the
              // secretary count into that map under key -1.
              addSecretaryItem();

              // A reload in edit mode drops the whole selection: an empty map goes to the adapter,
              // the counter reads "(0)" and the delete button is disabled. The two broadcasts let
              // the bottom badge and the friends' unread counts refresh after a deletion.
              if (editMode) {
                adapter.setCheckedMessages(new ConcurrentHashMap<Integer, ChatGroupMessageItem>());
                deleteCountText.setText("(0)");
                updateDeleteButtons(0);
                BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateBottomCount,
                    ChatActivity.this);
                BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateFriendsUnreadMsg,
                    ChatActivity.this);
              }


              // refreshView reads only the messages field, so it can run before the adapter
              // receives the new list.
              refreshView(); // update UI when enter message view
              adapter.setMessageList(messageList);
              adapter.setMessages(messages);
              adapter.notifyDataSetChanged();
            }
          }
          break;
        case 3:
          // Counts entries with a non-null item. For example, with groups 4 and 7 checked the
          // counter shows "(2)" and updateDeleteButtons(2) makes the delete button clickable.
          checkedMessages = adapter.getCheckedMessages();
          int checkedCount = 0;
          for (int id : checkedMessages.keySet()) {
            ChatGroupMessageItem item = checkedMessages.get(id);
            if (item != null) {
              checkedCount++;
            }
          }
          updateDeleteButtons(checkedCount);
          deleteCountText.setText("(" + checkedCount + ")");
          break;
        case 4:
          showHeaderItems();
          break;
        case 5:
          hideHeaderItems();
          break;
        case 6:
          cameraEnabled = true;
          break;
        // Both what codes re-read getConnectionState and redraw the banner for the result.
        case 100000:
          updateConnectionUi(getConnectionState());
          break;
        case refreshMessageWhat:
          updateConnectionUi(getConnectionState());
          break;
        default:
          break;
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // If the base activity reports that the app is not initialized, the method returns before any
    // view exists. onDestroy checks the same flag and skips cleanup.
    if (!super.isAppInitialized())
      return;
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.messages);
    // appState must be set before initViews, which takes the grid view from it.
    appState = AppDataManager.getInstance(this);

    initViews();
    initJucore();

    registerReceivers();

    // Runs on every creation of this activity, after the receivers are registered.
    ChatMessageMigrator.migrate();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // A fresh ServiceConnection is built on each start and bound right after. This pairs with
    // onStop, which unbinds, so the shake listener is live only while the activity is visible.
    this.initServiceConnection();
    this.bindCoreService();
  }

  @Override
  protected void onResume() {
    super.onResume();

    currentUser = appState.getCurrentAccount();
    // Every later step dereferences currentUser (for example currentUser.groupId in loadMessages),
    // so without an account the activity finishes instead.
    if (currentUser == null) {
      this.finish();
      return;
    }

    // Re-registered on each resume. It also hides the banner until the delayed re-check 5 s later
    // shows it again if needed.
    registerCallback();

    // Loads rows, sets lockManager and replaces the list listeners. It must run before the
    // lockManager check below.
    setupListView();
    updateButtonVisibility();

    // The list returned by queryMsgForSendDeliverConfirm is handed to markReceived, which acks it off the main
    // thread.
    markReceived(ChatGroupMessageTableOperation.queryMsgForSendDeliverConfirm(currentUser.groupId, ChatActivity.this));
    refreshView();

    // A deactivated account leaves the write and camera controls unclickable. Otherwise
    // clickability is restored, because an earlier disableButtons call (for example from the
    // broadcast) persists across resumes.
    if (lockManager.loadHasDeactivate(ChatActivity.this)) {
      disableButtons();
    } else {
      writeButton.setClickable(true);
      cameraButton.setClickable(true);
      cameraLayout.setClickable(true);
      writeLayout.setClickable(true);
    }

    if (adapter != null) {
      adapter.resume();
    }

    // The master password banner is hidden once the buy-number guide no longer applies. Nothing in
    // this method shows it again.
    if (!GuideManager.shouldShowBuyNumberGuide(this)) {
      if (masterPasswordLayout != null) {
        masterPasswordLayout.setVisibility(View.GONE);
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (adapter != null) {
      adapter.pause();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Clearing the listener first stops onShake from posting reloads while the activity is
    // stopped. The unbind follows.
    if (coreServiceBinder != null) {
      coreServiceBinder.setListener(null);
    }
    this.unbindCoreService();
    // Leaving the screen ends edit mode, so a later resume starts with normal row clicks.
    editMode = false;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (!super.isAppInitialized())
      return;
    // unregisterReceiver throws IllegalArgumentException when the receiver is not registered; the
    // exception is swallowed. Setting the field to null keeps a second call from trying again.
    try {
      if (receiver != null) {
        this.unregisterReceiver(receiver);
        receiver = null;
      }
    } catch (IllegalArgumentException ex) {
    }

    if (adapter != null) {
      adapter.destroy();
    }

  }

  /**
   * Sends delivery acks for messages whose receiverReceivedFlag is 1 or 2 and
   * clears that flag.
   * 
   * @param chatMessages
   */
  private void markReceived(final List<ChatGroupMessage> chatMessages) {
    // The acks run on a new thread per call, so network work and the flag updates stay off the
    // main thread. For each message whose flag is 1 or 2, the listed message types get
    // sendFileDeliverAck and every other type gets sendDeliverAck. Both use jucoreMsgId and
    // kexinId parsed as a long. The flag is then stored as 0 so the next resume does not ack it
    // again. Example: flag 2 with type 3 goes to sendFileDeliverAck, while flag 1 with type 1 goes
    // to sendDeliverAck.
    new Thread(new Runnable() {

      @Override
      public void run() {

        for (ChatGroupMessage chatGroupMessage : chatMessages) {
          if (chatGroupMessage.receiverReceivedFlag == 1
              || chatGroupMessage.receiverReceivedFlag == 2) {
            if (2 == chatGroupMessage.messageType
                || 5 == chatGroupMessage.messageType
                || 4 == chatGroupMessage.messageType
                || 60 == chatGroupMessage.messageType
                || 61 == chatGroupMessage.messageType
                || 3 == chatGroupMessage.messageType
                || 18 == chatGroupMessage.messageType) {
              MsgSendUtil.sendFileDeliverAck(chatGroupMessage.jucoreMsgId, Long
                  .parseLong(chatGroupMessage.kexinId));
            } else {
              MsgSendUtil.sendDeliverAck(chatGroupMessage.jucoreMsgId, Long
                  .parseLong(chatGroupMessage.kexinId));
            }
            ChatGroupMessageTableOperation.updateFieldById(ChatActivity.this, chatGroupMessage.id, 0L,
                "receiverReceivedFlag");
          }

        }
      }
    }).start();
  }


  /**
   * One receiver handles all nine registered actions. Most of them reduce to requestRefresh, which
   * queues at most one pending reload.
   */
  private BroadcastReceiver receiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (BroadcastActions.actionUpdateMsg.equals(intent.getAction()) || "action_update_secretary".equals(intent.getAction())) {
        requestRefresh();
      } else if (BroadcastActions.actionUpdateFriendsData.equals(intent.getAction())) {
        FileLogger.log("ChatActivity  recevice  UPDATE_FRIENDS_DATA BroadcastReceiver");
        Bundle bundle = intent.getExtras();
        if (null != bundle) {
          // Only friend-data updates flagged as deletions reload the list. Other friend changes
          // are ignored here.
          if (bundle.getBoolean("isDelete")) {
            requestRefresh();
          }
        }
      } else if (BroadcastActions.actionBeDeactivated.equals(intent.getAction())) {
        Logger.log("MessageActivity", "---------------------be deactivate---------------");
        if (intent.getExtras() != null) {
          // The buttons are disabled at once. onResume applies the same rule again from
          // loadHasDeactivate.
          deactivatedUserId = intent.getExtras().getLong("userId");
        }
        disableButtons();
      } else if (BroadcastActions.actionDeleteCircle.equals(intent.getAction())) {
        Bundle bundle = intent.getExtras();
        if (null != bundle) {
          bundle.getLong("circleId");
          requestRefresh();
        }
      } else if (BroadcastActions.actionChatNormalSmsReceived.equals(intent.getAction())) {
        Bundle bundle = intent.getExtras();
        long normalSmsId = bundle.getLong("id");
        requestRefresh();
      } else if (BroadcastActions.actionConnectState.equals(intent.getAction())) {
        updateConnectionUi(getConnectionState());
      } else if ("action_guide_page_chat_view_change".equals(intent.getAction())) {
        // Hides the guide overlay and shows the list container again.
        setGuideVisible(false);
      } else if (GuideKeys.broadcastClickMsgChooseFriendAfterBuyNumber.equals(intent.getAction())) {
        // After the buy-number flow, a simulated tap on the write button opens
        // ChooseFriendActivity through onClick.
        if (writeButton != null) {
          writeButton.performClick();
        }
      }
    }
  };

  /**
   * Each filter is registered separately on the same receiver object. A single unregisterReceiver
   * in onDestroy removes all of these registrations.
   */
  private void registerReceivers() {
    IntentFilter updateMsgFi = new IntentFilter(BroadcastActions.actionUpdateMsg);
    IntentFilter updateFriendsFi = new IntentFilter(BroadcastActions.actionUpdateFriendsData);
    IntentFilter beDacFilter = new IntentFilter(BroadcastActions.actionBeDeactivated);
    IntentFilter deleteCircleFilter = new IntentFilter(BroadcastActions.actionDeleteCircle);
    IntentFilter normalSmsReceivedFilter =
        new IntentFilter(BroadcastActions.actionChatNormalSmsReceived);
    IntentFilter connetFilter = new IntentFilter(BroadcastActions.actionConnectState);
    IntentFilter clickBuyNumSuccess = new IntentFilter(GuideKeys.broadcastClickMsgChooseFriendAfterBuyNumber);
    this.registerReceiver(receiver, connetFilter);
    this.registerReceiver(receiver, updateMsgFi);
    this.registerReceiver(receiver, updateFriendsFi);
    this.registerReceiver(receiver, beDacFilter);
    this.registerReceiver(receiver, deleteCircleFilter);
    this.registerReceiver(receiver, normalSmsReceivedFilter);
    this.registerReceiver(receiver, new IntentFilter("action_update_secretary"));
    this.registerReceiver(receiver, new IntentFilter("action_guide_page_chat_view_change"));
    this.registerReceiver(receiver, clickBuyNumSuccess);
  }

  private void initServiceConnection() {
    // Explicit intent for CMCoreService that also carries a data Uri and an action.
    serviceIntent = new Intent(this, CMCoreService.class);
    Uri uri = Uri.parse("MessagesActivityClass");
    serviceIntent.setData(uri);
    serviceIntent.setAction("ws.cysano.im.JUCORESERVICE");

    serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        // Only a CMCoreService.ListenerBinder is used; any other binder is ignored. Its shake
        // callback posts reload message 1 unless one is already queued, so bursts collapse into
        // one reload.
        if (service instanceof CMCoreService.ListenerBinder) {
          coreServiceBinder = (CMCoreService.ListenerBinder) service;
          coreServiceBinder.setListener(new LockoutListener() {
            @Override
            public void onShake() {
              if (!uiHandler.hasMessages(1)) {
                Logger.log("MessageActivity", "new message in");
                uiHandler.sendEmptyMessage(1);
              }
            }
          });
        }

      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        Logger.log("MessageActivity", "service connection disconnected");
      }
    };
  }

  private void bindCoreService() {
    // The bind goes through the application context, so unbindCoreService must use that same
    // context to release it.
    if (serviceIntent != null && serviceConnection != null) {
      getApplicationContext().bindService(serviceIntent, serviceConnection,
          Context.BIND_AUTO_CREATE);
    }
  }

  private void unbindCoreService() {
    if (serviceConnection != null) {
      getApplicationContext().unbindService(serviceConnection);
    }
  }

  /**
   * add secretary message to chat list
   */
  private void addSecretaryItem() {
    SecretaryMessage latestSecretary = SecretaryDao.getLatestSecretary(this);
    if (latestSecretary != null && 0L != latestSecretary.id) {
      SecretaryMessageFiller latestSecretaryFiller = new SecretaryMessageFiller();

      ChatGroupMessageItem secretaryItem = new ChatGroupMessageItem();
      latestSecretaryFiller.fillGroupMessage(secretaryItem, latestSecretary);
      // The item is inserted at index 0, then Collections.sort reorders the whole list by
      // ChatGroupMessageItem's natural ordering. Its final position therefore depends on that
      // comparison.
      messages.add(0, secretaryItem);
      Collections.sort(messages);
      updateSecretaryCount();
    } else {
      // no secretary message,check pre2 status
      int total = SecretaryDao.countPre2PendingSecretary(this);
      if (total > 0) {
        SecretaryMessageFiller latestSecretaryFiller = new SecretaryMessageFiller();
        ChatGroupMessageItem secretaryItem = new ChatGroupMessageItem();

        SecretaryMessage secretaryMessage =
            new SecretaryMessage(DateTimeUtil.getCurrentDateTime(), "");
        latestSecretaryFiller.fillGroupMessage(secretaryItem, secretaryMessage);
        messages.add(0, secretaryItem);
        Collections.sort(messages);
        updateSecretaryCount();
      }
    }
  }

  /**
   * Stores the unread secretary count under key -1, the same key that marks the secretary row in
   * the selection map. It does nothing when unreadCounts is null.
   */
  private void updateSecretaryCount() {
    int count = SecretaryDao.countUnreadSecretary(this);
    if (unreadCounts != null) {
      unreadCounts.put(-1, count);
    }
  }

  /***
   * show the search bar and the received / sent header
   */
  public void showHeaderItems() {
    // Only the two layouts are null-checked. blankImage is assigned together with them in
    // initViews.
    if (searchLayout != null && sendReceiveLayout != null) {
      searchLayout.setVisibility(View.VISIBLE);
      sendReceiveLayout.setVisibility(View.VISIBLE);
      blankImage.setVisibility(View.VISIBLE);
    }
  }

  /*
   * hide the search bar and the received / sent header
   */
  public void hideHeaderItems() {
    if (searchLayout != null && sendReceiveLayout != null) {
      searchLayout.setVisibility(View.GONE);
      sendReceiveLayout.setVisibility(View.GONE);
      blankImage.setVisibility(View.GONE);
    }
  }

  /**
   * Refreshed in setupListView. It is used as the album's visible owner and when the hidden photo
   * is saved.
   */
  private int currentUserId = 0;

  /*
   * set ListView click and long click listener
   */
  private void setupListView() {
    // Runs on every resume. The listeners below replace the previous ones each time.
    currentUserId = appState.getCurrentUserId();
    lockManager = appState.getOrCreateUserSettings();
    loadMessages();

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks on the header or on views without the row layout id are ignored.
        if (view == null) {
          return;
        }
        if (R.id.message_item_layout != view.getId()) {
          return;
        }
        if (!editMode) {
          // Tags are read from the row view. A count tag of 0 opens the row's own group, and -1
          // opens the secretary list. Any other value is used as a chat group id and opened in
          // search mode. Example: a tag of 42 calls getChatGroupById(42) and then
          // openChatList(group, true, findById).
          int count =
              (Integer) view.getTag(R.id.messages_item_count_textView);
          long findById =
              (Long) view.getTag(R.id.messages_item_message_textView);

          if (count == 0) {
            ChatGroupMessageItem chatItem =
                (ChatGroupMessageItem) view
                    .getTag(R.id.messages_item_icon_imageView);
            ChatGroup group = chatItem.group;
            openChatList(group, false, findById);
          } else if (-1 == count) {
            Intent secretary = new Intent(ChatActivity.this, SecretaryListViewActivity.class);
            ChatActivity.this.startActivity(secretary);
          } else {
            ChatGroup group = ChatGroupDao.getChatGroupById(ChatActivity.this, count);
            if (group != null) {
              openChatList(group, true, findById);
            }
          }

          editMode = false;
        } else {
          // In edit mode a tap toggles the group's entry in the adapter's map by group.id and
          // mirrors it on the checkbox. Message 3 then recounts the selection and updates the
          // delete button.
          CheckBox checkbox =
              (CheckBox) view.findViewById(R.id.messages_item_checkbox);
          ChatGroupMessageItem chatMessage = (ChatGroupMessageItem) checkbox.getTag();
          checkedMessages = adapter.getCheckedMessages();
          if (checkedMessages.get(chatMessage.group.id) == null) {
            checkedMessages.put(chatMessage.group.id, chatMessage);
            checkbox.setChecked(true);
          } else {
            checkedMessages.remove(Integer.valueOf(chatMessage.group.id));
            checkbox.setChecked(false);
          }

          Message msg = new Message();
          msg.what = 3;
          uiHandler.sendMessage(msg);
        }
      }
    });

    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (view == null) {
          return false;
        }
        if (R.id.message_item_layout != view.getId()) {
          return false;
        }
        // A long press works only outside edit mode. Ordinary rows of groupType 0, 9 or 10 get
        // menu 3 (with a call option), other ordinary rows get menu 1, and the secretary row gets
        // menu 2 with an empty bundle. Returning true consumes the press so no click follows.
        if (!editMode) {
          int count =
              (Integer) view.getTag(R.id.messages_item_count_textView);
          String name =
              (String) view.getTag(R.id.messages_item_name_textView);

          Bundle bundle = new Bundle();
          if (0 == count) {
            ChatGroupMessageItem chatItem =
                (ChatGroupMessageItem) view
                    .getTag(R.id.messages_item_icon_imageView);
            bundle.putSerializable("chatMessage", chatItem);
            bundle.putSerializable("name", name);

            if (chatItem.group.groupType == 0
                || 9 == chatItem.group.groupType
                || 10 == chatItem.group.groupType) {
              // onCreateDialog returns super's result rather than the dialog it builds, so the
              // menu is built and shown inside onCreateDialog on each request.
              showDialog(3, bundle);
            } else {
              showDialog(1, bundle);
            }

          } else if (-1 == count) {
            showDialog(2, bundle);
          } else {
            return false;
          }
          return true;
        }
        return false;
      }
    });
  }

  /**
   * Views are looked up once in onCreate. The header is added here, before onResume calls
   * setAdapter, which older ListView versions require for addHeaderView.
   */
  public void initViews() {
    deleteCountText = (TextView) findViewById(R.id.chat_delete_count_text);
    activateButton = (Button) findViewById(R.id.friends_deactivated_activation_button);
    activateButton.setOnClickListener(this);

    cameraButton = (Button) findViewById(R.id.messages_camera_btn);
    cameraButton.setOnClickListener(this);

    writeButton = (Button) findViewById(R.id.messages_write_btn);
    writeButton.setOnClickListener(this);

    firstRelativeLayout = (RelativeLayout) findViewById(R.id.messages_first_relativelayout);
    noFirstRelativeLayout = (RelativeLayout) findViewById(R.id.messages_nofirst_relativelayout);
    deactivatedLayout = (RelativeLayout) findViewById(R.id.friends_deactivated_relativelayout);

    listView = (StretchListView) findViewById(R.id.messages_listview);
    // Passes uiHandler to the list view, which holds the same handler that processes messages 4
    // and 5 for the header.
    listView.setChatHandler(uiHandler);
    gridView = appState.getGridView();
    controlLayout = (RelativeLayout) findViewById(R.id.messages_control);
    deleteLayout = (RelativeLayout) findViewById(R.id.chat_btn_delete);
    deleteLayout.setOnClickListener(this);
    deleteText = (TextView) findViewById(R.id.chat_delete_text);

    headView = this.getLayoutInflater().inflate(R.layout.chat_activity_headview, null);
    listView.addHeaderView(headView);

    receivedButton = (TextView) headView.findViewById(R.id.chat_activity_my_received_btn);
    sentButton = (TextView) headView.findViewById(R.id.chat_activity_my_sent_btn);
    sentButton.setOnClickListener(this);
    receivedButton.setOnClickListener(this);

    searchLayout =
        (RelativeLayout) headView.findViewById(R.id.messages_search_relativelayout);
    searchLayout.setOnClickListener(this);

    sendReceiveLayout =
        (LinearLayout) headView.findViewById(R.id.message_send_receive_linearlayout);
    blankImage = (ImageView) headView.findViewById(R.id.chat_activity_blank_imageview);

    // Binds the single-item panel, whose root shares the row layout id. Its click goes to the
    // message_item_layout case in onClick, which opens the secretary list.
    initFirstItemViews();

    // Measured once here and again on each configuration change. The values are used when the
    // camera photo is saved.
    updateScreenSize();


    albumDatas = new ArrayList<AlbumData>();
    connectingLayout = (RelativeLayout) findViewById(R.id.top_layout_connecting);
    connectingTitle = (TextView) findViewById(R.id.connectting_title_tv);
    connectingBar = (ProgressBar) findViewById(R.id.connecting_bar);

    firstInfoLayout = (RelativeLayout) findViewById(R.id.msg_first_info_relativelayout);

    masterPasswordLayout = (RelativeLayout) findViewById(R.id.set_master_password_relative);
    masterPasswordLayout.setOnClickListener(this);

    noSupportLayout =
        (RelativeLayout) findViewById(R.id.guide_page_add_friend_no_support_phone_country);
    guideLayout = (RelativeLayout) findViewById(R.id.messages_guide_layout);
    outerLayout = (RelativeLayout) findViewById(R.id.messages_outter_layout);
    guideController = new GuidePageController(this, guideLayout, 0);

    addFriendTopLeftButton = (Button) findViewById(R.id.add_cysano_friend_top_left_btn);

    cameraLayout = (LinearLayout) findViewById(R.id.messages_camera_btn_linearlayout);
    writeLayout = (LinearLayout) findViewById(R.id.messages_write_btn_linearlayout);
  }



  /*
   * open chat list activity,need to tell if it's search event
   * 
   * @param group
   */
  private void openChatList(ChatGroup group, boolean search, long cgmId) {
    // Puts the group's fields into the bundle. If groupOwnerId is not numeric, the error is logged
    // and no chat is opened. Search extras are added only for search opens with a non-empty
    // keyword. groupType 10 also receives the owner id as myVirtualNumber and the contact name
    // from the adapter. Request code 1 makes the return arm the camera delay.
    Intent chatListIntent = new Intent(ChatActivity.this, ChatListViewActivity.class);
    Bundle bundle = new Bundle();
    bundle.putInt("chatGroupId", group.id);
    bundle.putString("groupId", group.groupId);
    bundle.putBoolean("from", true);
    bundle.putString("groupName", group.groupName);
    bundle.putInt("groupType", group.groupType);
    try {
      long groupOwnerId = Long.parseLong(group.groupOwnerId);
      bundle.putLong("groupOwnerId", groupOwnerId);
    } catch (NumberFormatException e) {
      Logger.log("MessageActivity",
          "NumberFormatException groupOwnerId = " + group.groupOwnerId);
      return;
    }

    bundle.putInt("lastLockLevel", group.lastLockLevel);
    bundle.putInt("lastLockTime", group.lastLockTime);
    if (search && searchKeyword != null && !"".equals(searchKeyword)) {
      bundle.putString("searchContent", searchKeyword);
      bundle.putLong("searchCgmId", cgmId);
    }

    if (10 == group.groupType) {
      bundle.putLong("myVirtualNumber", Long.parseLong(group.groupOwnerId));
      bundle.putString("contactVirtualNumberName", adapter.getContactName(group.groupId));
    }

    chatListIntent.putExtras(bundle);
    this.startActivityForResult(chatListIntent, 1);
  }



  /**
   * refresh view when resume
   */
  private void refreshView() {
    // Chooses the layout from the row count. With one row the first-run layout is used; it shows
    // the single-item panel if that row's messageType is 50 and otherwise falls back to the normal
    // list. With no rows the guide is shown. With two or more rows the normal list is shown.
    // Example: three rows hide the guide and show noFirstRelativeLayout.
    if (messages != null && messages.size() == 1) {
      setGuideVisible(false);
      firstRelativeLayout.setVisibility(View.VISIBLE);
      noFirstRelativeLayout.setVisibility(View.GONE);
      editMode = false;
      if (50 == messages.get(0).chatMessage.messageType) {
        showFirstItem();
      } else {
        firstRelativeLayout.setVisibility(View.GONE);
        noFirstRelativeLayout.setVisibility(View.VISIBLE);
      }
    } else if (messages != null && messages.size() == 0) {
      editMode = false;
      showGuideView();
    } else {
      setGuideVisible(false);
      firstRelativeLayout.setVisibility(View.GONE);
      noFirstRelativeLayout.setVisibility(View.VISIBLE);
    }


    if (!editMode) {
      gridView.setVisibility(View.VISIBLE);
    }

    // The first time rows exist, msgGuide3ViewShowOnce is saved, so an empty list later shows the
    // first-run panel instead of the guide.
    if (messages != null && messages.size() >= 1) {
      if (firstLoad) {
        SettingDao.saveSetting(GuideKeys.msgGuide3ViewShowOnce, true, this);
        firstLoad = false;
      }

    }
  }

  /**
   * Shows the first-run container with the single-item panel hidden. Edit mode is turned off.
   */
  private void showFirstRunPanel() {
    setGuideVisible(false);
    firstRelativeLayout.setVisibility(View.VISIBLE);
    noFirstRelativeLayout.setVisibility(View.GONE);
    editMode = false;
    firstItemLayout.setVisibility(View.GONE);
  }

  /*
   * show the single secretary message with its time, text and unread count
   */
  private void showFirstItem() {
    // Uses messages[0] as the single secretary row. The badge comes from key -1; a zero count
    // hides it, and when the key is absent the badge visibility is left as it was.
    ChatGroupMessageItem item = messages.get(0);
    if (item != null) {
      firstItemLayout.setVisibility(View.VISIBLE);
      itemTimeText.setText(DateTimeUtil.formatChatTime(item.chatMessage.time, this));
      itemMessageText.setText(item.chatMessage.message);

      if (unreadCounts != null) {
        if (unreadCounts.containsKey(-1)) {
          int count = unreadCounts.get(-1);
          if (count != 0) {
            itemCountText.setVisibility(View.VISIBLE);
            itemCountText.setText(count + "");
          } else {
            itemCountText.setVisibility(View.GONE);
          }
        }
      }
    }
  }

  private void initFirstItemViews() {
    itemTimeText = (TextView) findViewById(R.id.messages_item_time_textView);
    itemCountText = (TextView) findViewById(R.id.messages_item_count_textView);
    itemMessageText = (TextView) findViewById(R.id.messages_item_message_textView);

    firstItemLayout = (RelativeLayout) findViewById(R.id.message_item_layout);
    firstItemLayout.setOnClickListener(this);

    firstInfoButton = (Button) findViewById(R.id.msg_first_info_4_button);
    firstInfoButton.setOnClickListener(this);
  }

  /**
   * load get our chatGroup from database when resume
   */
  private void loadMessages() {
    // Same query order as handler case 1. Latest messages, then saved messages, then unread
    // counts, then the secretary row. It needs currentUser to be set.
    messages = ChatGroupMessageTableOperation.queryLatestMessages(getApplicationContext());
    List<ChatGroupMessageItem> saveMsgList =
        ChatGroupMessageTableOperation.querySavedMessages(getApplicationContext());
    messages.addAll(saveMsgList);
    // get unread count
    unreadCounts = ChatGroupMessageTableOperation.getUnreadCounts(ChatActivity.this);
    addSecretaryItem();

    ChatGroupMessageList messageList = new ChatGroupMessageList();
    messageList.loadAll(this, currentUser.groupId);
    // The first call creates the adapter and attaches it without dividers. Later resumes update
    // the same adapter in place, which keeps its selection map and pause/resume state.
    if (adapter == null) {

      adapter =
          new ChatSearchAdapter(this, unreadCounts, messageList, currentUser.groupId, uiHandler,
              messages);
      listView.setAdapter(adapter);
      listView.setDivider(null);
    } else {
      adapter.updateData(unreadCounts, messageList, messages);
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Changes only clickability. Visibility stays under updateButtonVisibility.
   */
  private void disableButtons() {
    writeButton.setClickable(false);
    cameraButton.setClickable(false);
    cameraLayout.setClickable(false);
    writeLayout.setClickable(false);
  }

  private void openSetupActivity() {
    // Finishes every activity in ActivityStack before starting setup with activate=true.
    ActivityStack.getInstance().finishAll();
    Intent i = new Intent(ChatActivity.this, SetupActivity.class);
    Bundle bundle = new Bundle();
    bundle.putBoolean("activate", true);
    i.putExtras(bundle);
    ChatActivity.this.startActivity(i);
  }

  /*
   * update button visibility depends on has consent
   */
  private void updateButtonVisibility() {
    // The write and camera controls appear only when the user has friends or a private number.
    if (GuideManager.hasFriends() || GuideManager.hasPrivateNumber()) {
      cameraButton.setVisibility(View.VISIBLE);
      writeButton.setVisibility(View.VISIBLE);
      cameraLayout.setVisibility(View.VISIBLE);
      writeLayout.setVisibility(View.VISIBLE);
    } else {
      cameraButton.setVisibility(View.GONE);
      writeButton.setVisibility(View.GONE);
      cameraLayout.setVisibility(View.GONE);
      writeLayout.setVisibility(View.GONE);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.message_item_layout:
        startActivity(new Intent(this, SecretaryListViewActivity.class));
        break;

      case R.id.messages_search_relativelayout:
        Intent searchIntent = new Intent(this, ChatActivitySearchActivity.class);
        this.startActivity(searchIntent);
        break;

      case R.id.set_master_password_relative:
        Intent intent = new Intent(this, SetSuperPasswordAlertActivity.class);
        intent.putExtra("showCloseBtn", true);
        startActivity(intent);
        AnalyticsReporter.sendEvent(this, "master password", "click red text guide from chatactivity", null, 0L);
        break;

      case R.id.chat_activity_my_received_btn:
        // The received and sent albums open only when FileUtil reports enough space. The "entry"
        // extra 1 or 2 selects which album list ReceivedActivity shows.
        if (!FileUtil.hasEnoughSpace(this, true)) {
          break;
        }
        Intent myReceived = new Intent();
        myReceived.putExtra("entry", 1);
        myReceived.setClass(this, ReceivedActivity.class);
        startActivity(myReceived);
        break;
      case R.id.chat_activity_my_sent_btn:
        if (!FileUtil.hasEnoughSpace(this, true)) {
          break;
        }
        Intent mySent = new Intent();
        mySent.putExtra("entry", 2); // My Sent
        mySent.setClass(this, ReceivedActivity.class);
        startActivity(mySent);

        break;
      case R.id.chat_btn_delete:
        deleteSelected();
        break;
      case R.id.messages_camera_btn:
      case R.id.messages_camera_btn_linearlayout:
        // Skipped during the 2 s after returning from a chat. lockInBackground is cleared so
        // leaving for the camera app does not lock the app; onActivityResult case 65280 sets it
        // back. photoInfo keeps the paths needed when the result arrives.
        if (cameraEnabled) {
          ScreenLockouter.lockInBackground = false;
          photoInfo =
              PhotoUtil.callSystemCameraHidden(ChatActivity.this, 65280);
        }
        break;
      case R.id.messages_write_btn:
      case R.id.messages_write_btn_linearlayout:
        Intent msgIntent = new Intent(this, ChooseFriendActivity.class);
        msgIntent.putExtra("needMixGroupEntry", true);
        startActivity(msgIntent);
        editMode = false;
        break;

      case R.id.msg_first_info_4_button:
        // If neither the add-friend guide nor a private number applies, the user goes to the
        // pending contact request list when it is non-empty, and to contact selection otherwise.
        // In every other case the user goes to ChooseFriendActivity as with the write button.
        if (!GuideManager.shouldShowAddFriendGuide() && !GuideManager.hasPrivateNumber()) {
          ArrayList<FriendMessage> contactList = GuideManager.loadContactGuideList();
          if (contactList != null && contactList.size() > 0) {
            // if not empty, go to request list view
            Intent requestListIntent =
                new Intent(this, GuidePageFriendRequestActivity.class);
            requestListIntent.putExtra("showBackBtn", true);
            this.startActivity(requestListIntent);
          } else {
            startActivity(new Intent(this, GuidePageChooseContactsActivity.class));
          }
        } else {
          Intent msg4Intent = new Intent(this, ChooseFriendActivity.class);
          msg4Intent.putExtra("needMixGroupEntry", true);
          startActivity(msg4Intent);
        }
        editMode = false;
        break;

      case R.id.friends_deactivated_activation_button:
        openSetupActivity();
        break;
      case R.id.no_friend_add_btn:
        startActivity(new Intent(this, SearchFriendActivity.class));
        break;
      default:
        break;
    }
  }



  private int screenMinSize = 0;

  private int screenMaxSize = 0;

  /**
   * Records the shorter and longer display side whatever the orientation. For example, 1080x1920
   * and 1920x1080 both give min 1080 and max 1920.
   */
  private void updateScreenSize() {
    Display display = getWindowManager().getDefaultDisplay();
    int width = display.getWidth();
    int height = display.getHeight();
    if (height < width) {
      screenMinSize = height;
      screenMaxSize = width;
    } else {
      screenMinSize = width;
      screenMaxSize = height;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    updateScreenSize();
  }

  private void saveAlbumData(AlbumData albumData) {
    // Copies the type from the first matching album row, if any, closes the cursor and then
    // inserts the album. With no row, the type keeps its default value.
    Cursor cursor =
        AlbumDao.queryImageAlbums("1", String.valueOf(albumData.visible), this);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        albumData.type = cursor.getInt(0);
      }
      cursor.close();
    }
    AlbumDataDao.insertAlbum(albumData, this);
  }

  private MsgFilePaths photoInfo = null;

  private void handleCameraPhoto() {
    // Saves the captured photo using the screen sizes and the user id; isValid is only logged. The
    // AlbumData gets the temp directory as its title and replaces albumDatas' contents. With at
    // least one friend, a recipient is picked on request 9; otherwise a warning dialog is shown.
    final boolean isValid =
        PhotoUtil.saveHiddenPhoto(ChatActivity.this, screenMaxSize,
            screenMinSize, currentUserId, photoInfo, false);
    Logger.log("MessageActivity", "Taking photo,then save photo isValid = " + isValid);
    AlbumData albumData = new AlbumData();
    albumData.title = photoInfo.fileTempDirPath;
    albumData.count = 0;
    albumData.position = 1;
    albumData.flags = 0;
    albumData.visible = currentUserId;
    albumDatas.clear();
    albumDatas.add(albumData);
    saveAlbumData(albumData);
    boolean isHasFriens = AppDataManager.peekInstance().getFriends().size() > 0;
    if (isHasFriens) {
      Intent intent = new Intent(ChatActivity.this, ChooseFriendActivity.class);
      intent.putExtra("from", "ChatActivity");
      intent.putParcelableArrayListExtra("datas", albumDatas);
      startActivityForResult(intent, 9);
    } else {
      MessageDialog dialog = new MessageDialog(ChatActivity.this);
      dialog.setTitle(R.string.warning);
      dialog.setMessage(R.string.any_cysano_friends_photos);
      dialog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {

        @Override
        public void onClick(View v) {}
      });
      dialog.show();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case 1:// return
        // Only a RESULT_OK return from a chat starts the 2000 ms camera block. Handler message 6
        // lifts it.
        if (RESULT_OK == resultCode) {
          // block taking photo for 2 seconds after returning from a chat
          if (uiHandler != null) {
            cameraEnabled = false;
            uiHandler.sendEmptyMessageDelayed(6, 2000L);
          }
        }
        break;
      case 9:
        // Reuses the returned intent, which carries the chosen group, and sends it to
        // ChatListViewActivity with albumType "5" and the album list. It uses request 1, so the
        // camera delay applies when the user comes back.
        if (data != null && resultCode == RESULT_OK) {
          Intent chatIntent = data;
          chatIntent.setClass(ChatActivity.this, ChatListViewActivity.class);
          chatIntent.putExtra("albumType", "5");
          chatIntent.putParcelableArrayListExtra("datas", albumDatas);
          int groupType = data.getIntExtra("groupType", 0);
          String groupId = data.getStringExtra("groupId");
          String groupName = data.getStringExtra("groupName");
          chatIntent.putExtra("groupType", groupType);
          chatIntent.putExtra("groupId", groupId);
          chatIntent.putExtra("groupName", groupName);
          startActivityForResult(chatIntent, 1);
        }
        break;
      case 65280:
        // lockInBackground is restored before the result is checked, so a cancelled capture
        // restores it too.
        ScreenLockouter.lockInBackground = true;
        if (resultCode == RESULT_CANCELED) {
          return;
        } else if (resultCode == RESULT_OK) {
          if (photoInfo != null) {
            handleCameraPhoto();
          }
        }
        break;
      default:
        break;
    }

  }

  /*
   * delete the checked conversations
   */
  private void deleteSelected() {
    // Iterates the adapter's selection. ConcurrentHashMap iteration is weakly consistent and does
    // not throw on concurrent changes. Key -1 clears all secretary messages. Every other key
    // cancels that group's notification (a parse failure is only logged and deletion goes on),
    // sends server deletes, then removes the group row and its messages. The selection is then
    // cleared and a reload is queued.
    final NotificationCanceller notificationCanceller = new NotificationCanceller();
    ConcurrentHashMap<Integer, ChatGroupMessageItem> deletedItems = adapter.getCheckedMessages();
    Iterator<Integer> keys = deletedItems.keySet().iterator();
    while (keys.hasNext()) {
      Integer key = keys.next();
      if (-1 == key) {
        SecretaryDao.deleteAllSecretary(ChatActivity.this);
      } else {
        ChatGroupMessageItem item = deletedItems.get(key);
        try {
          notificationCanceller.cancelNotification(this, item.group.groupType, Long
              .parseLong(item.group.groupId), Long.parseLong(item.group.groupOwnerId));
        } catch (NumberFormatException e) {
          Logger.log("MessageActivity", "number format exception groupId = "
              + item.group.groupId + " groupOwnerId = " + item.group.groupOwnerId + " type = "
              + item.group.groupType);
        }

        // Must run before the local rows are deleted, because it reads the group and its messages
        // from the database.
        deleteGroupData(key);
        ChatGroupDao.deleteChatGroup(key, ChatActivity.this);
        ChatGroupMessageTableOperation.deleteAllMessage(key, ChatActivity.this);
      }
    }
    adapter.setCheckedMessages(new ConcurrentHashMap<Integer, ChatGroupMessageItem>());
    sendRefreshMessage();
  }

  /*
   * send delete requests for the messages of the chat group with this local id
   */
  private void deleteGroupData(int groupId) {
    // Block sync status is reset for every group. Server deletes are sent only for groups whose
    // type is neither 9 nor 10. Own messages are collected as sender ids; received ones are
    // grouped by sender kexinId, and received type-2 messages also lose their received photo.
    // Example: received 5 and 7 from A and own message 9 give receiverMaps {A:[5,7]} and senderIds
    // [9].
    ChatGroup group = ChatGroupDao.getChatGroupById(this, groupId);
    MessageBlockSync.resetGroupStatus(groupId);
    if (group != null && 9 != group.groupType
        && 10 != group.groupType) {
      List<ChatGroupMessage> messages =
          ChatGroupMessageTableOperation.getMessagesByChatGroupId(this, groupId);
      List<Long> senderIds = new ArrayList<Long>();
      HashMap<String, ArrayList<Long>> receiverMaps = new HashMap<String, ArrayList<Long>>();
      for (ChatGroupMessage msg : messages) {
        // batch delete
        if (1 == msg.isSelf) {
          senderIds.add(msg.jucoreMsgId);
        } else {
          if (receiverMaps.containsKey(msg.kexinId)) {
            ArrayList<Long> messageSafeIds = receiverMaps.get(msg.kexinId);
            messageSafeIds.add(msg.jucoreMsgId);
          } else {
            ArrayList<Long> messageSafeIds = new ArrayList<Long>();
            messageSafeIds.add(msg.jucoreMsgId);
            receiverMaps.put(msg.kexinId, messageSafeIds);
          }
          if (2 == msg.messageType) {
            ChatGroupMessageTableOperation.deleteMessageAndDeleteReceivedPhoto(msg, this);
          }
        }
      }

      // Receivers' copies are deleted in one batch first. The sender delete follows with the group
      // id parsed as a long.
      MsgSendUtil.sendBatchDelete(receiverMaps);

      // sender delete
      MsgSendUtil.sendSenderDelete(Long.parseLong(group.groupId), senderIds, group.groupType);
    }
  }

  private void updateDeleteButtons(int count) {
    // Zero selected disables the button and greys its text and counter. Any positive count enables
    // the button and restores the colors; the count text is set by the caller.
    if (count == 0) {
      deleteLayout.setClickable(false);
      deleteLayout.setBackgroundResource(R.drawable.chat_bt_delete_no);
      deleteText.setTextColor(getResources().getColor(R.color.chat_delete_forward_text_no));
      deleteCountText.setTextColor(getResources().getColor(R.color.chat_delete_forward_text_no));
      deleteCountText.setText("(0)");
    } else {
      deleteLayout.setClickable(true);
      deleteLayout.setBackgroundResource(R.drawable.chat_bt_delete);

      deleteText.setTextColor(getResources().getColor(R.color.chat_delete_forward_text));
      deleteCountText.setTextColor(getResources().getColor(R.color.chat_delete_forward_text));
    }
  }

  private void sendRefreshMessage() {
    // Always queues a reload, even if one is pending. requestRefresh below queues one only when
    // none is waiting. arg1 is not read by the handler.
    Message msg = new Message();
    msg.what = 1;
    msg.arg1 = 0;
    uiHandler.sendMessage(msg);
  }

  private void requestRefresh() {
    if (!uiHandler.hasMessages(1)) {
      uiHandler.sendEmptyMessage(1);
    }
  }

  private void initJucore() {
    // Takes the core singleton and its client instance. The callback is created here but
    // registered only on resume.
    jucore = Jucore.getInstance();
    clientInstance = jucore.getClientInstance();
    clientCallback = new MyClientInstCallback(this);
  }

  private void registerCallback() {
    clientCallback.registHandler(uiHandler);
    jucore.registInstCallback(clientCallback);
    connectingLayout.setVisibility(View.GONE);
    uiHandler.sendEmptyMessageDelayed(refreshMessageWhat, 5000L);
  }


  private void updateConnectionUi(int state) {
    // State 1 hides the banner and clears appState.disconnected. State 2 shows the spinner. State
    // 3 shows the disconnected text and the dialog, and sets disconnected only after
    // showDisconnected. This makes the dialog appear only on entering state 3. A deactivated
    // account or a connected core then hides the banner in any state.
    if (state == 1) {
      connectingLayout.setVisibility(View.GONE);
      dismissNetDialog();
      appState.disconnected = false;
    } else if (state == 2) {
      connectingLayout.setVisibility(View.VISIBLE);
      connectingBar.setVisibility(View.VISIBLE);
      connectingTitle.setText(R.string.friends_connecting);
      dismissNetDialog();
    } else if (state == 3) {
      connectingLayout.setVisibility(View.VISIBLE);
      connectingBar.setVisibility(View.GONE);
      connectingTitle.setText(R.string.Key_6078_disconnected);
      showDisconnected();
      appState.disconnected = true;
    }
    if (appState != null) {
      UserProfile userProfile = appState.getOrCreateUserSettings();
      if (userProfile.loadHasDeactivate(this) || appState.connected) {
        connectingLayout.setVisibility(View.GONE);
        dismissNetDialog();
      }
    }
  }


  private void dismissNetDialog() {
    // A dialog is not dismissed while the activity is finishing.
    if (netErrorDialog != null && netErrorDialog.isShowing()) {
      if (!isFinishing()) {
        netErrorDialog.dismiss();
      }
    }
  }

  private void createNetErrorDialog() {
    netErrorDialog = new MessageDialog(this);
    netErrorDialog.setTitle(R.string.net_error_title);
    netErrorDialog.setMessage(R.string.friends_disconnected);
    netErrorDialog.setSinglePositiveButton(R.string.ok, null);
  }

  private void showDisconnected() {
    // Shown only while appState.disconnected is still false and the activity is not finishing. The
    // dialog is created on first use.
    if (!appState.disconnected) {
      if (netErrorDialog == null) {
        createNetErrorDialog();
      }
      if (!netErrorDialog.isShowing()) {
        if (!isFinishing()) {
          netErrorDialog.show();
        }
      }
    }
  }


  /*
   * get connection state ,refresh ui by this state
   * 1: connected, 2: connecting, 3: disconnected
   */
  private int getConnectionState() {
    // Not logged in gives 3. Logged in and connected gives 1. Logged in but not connected gives 2
    // when connectState is 1, 2 or 3, and 3 otherwise. Example: connectState 0 gives 3, while
    // connectState 2 gives 2.
    int state = 1;
    if (appState != null && appState.isLoggedIn) {
      if (appState.connected) {
        state = 1;
      } else {
        if (!appState.connected
            && (appState.connectState == 1
                || appState.connectState == 3 || appState.connectState == 2)) {
          state = 2;
        } else {
          state = 3;
        }
      }
    } else {
      state = 3;
    }
    return state;
  }

 

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // For the back key this returns false without calling super, so the activity's default back
    // handling does not run from this method. Other keys go to super.
    return keyCode == KeyEvent.KEYCODE_BACK ? false : super.onKeyDown(keyCode, event);
  }




  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Never consumes touches, so the normal view handling still runs.
    return false;
  }

  @Override
  protected Dialog onCreateDialog(int dialogId, Bundle bundle) {
    // For menu 2 the bundle has no chatMessage, so chatItem is null; only menus 1 and 3 read it.
    // Menu 1 is built only for groupType 2 or 3, and any other type breaks out without a menu.
    final ChatGroupMessageItem chatItem =
        (ChatGroupMessageItem) bundle.getSerializable("chatMessage");
    switch (dialogId) {
      case 1: {
        final String[] items1 = new String[2];
        final String deleteConfirm;
        if (2 == chatItem.group.groupType) {
          items1[0] =
              getResources().getString(R.string.chat_long_click_delete_msg_confirm_title);
          deleteConfirm =
              getResources().getString(
                  R.string.chat_long_click_delete_msg_confirm_content_mix);
        } else if (3 == chatItem.group.groupType) {
          items1[0] =
              getResources().getString(R.string.chat_long_click_delete_msg,
                  bundle.getString("name"));
          deleteConfirm =
              getResources().getString(R.string.chat_long_click_delete_msg_confirm_content,
                  bundle.getString("name"));
        } else {
          break;
        }
        items1[1] = getResources().getString(R.string.cancel);
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this).setItems(items1, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case 0:
                    // messages clear
                    confirmDelete(chatItem, deleteConfirm);
                    break;
                  default:
                    break;
                }
              }
            });
        // create() builds one instance and show() builds and shows another. alertDialog holds the
        // shown one.
        builder.create();
        alertDialog = builder.show();
        break;
      }
      case 2: {
        final String[] items2 = new String[2];
        items2[0] =
            getResources().getString(R.string.chat_long_click_delete_msg_confirm_title);
        items2[1] = getResources().getString(R.string.cancel);
        AlertDialog.Builder builder1 =
            new AlertDialog.Builder(this).setItems(items2, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case 0:
                    // messages clear
                    MessageDialog dialog1 = new MessageDialog(ChatActivity.this);
                    dialog1
                        .setTitle(R.string.chat_long_click_delete_msg_confirm_title);
                    dialog1
                        .setMessage(R.string.chat_long_click_delete_msg_confirm_content_mix);
                    dialog1.setNegativeButton(R.string.yes, new View.OnClickListener() {

                      @Override
                      public void onClick(View v) {
                        SecretaryDao.deleteAllSecretary(ChatActivity.this);
                        sendRefreshMessage();
                      }
                    });
                    dialog1.setPositiveButton(R.string.no, null);
                    dialog1.show();

                    break;
                  default:
                    break;
                }
              }
            });
        builder1.create();
        alertDialog = builder1.show();
        break;
      }
      case 3: {
        String calltoname;

        // For groupType 10 the title uses the contact name from the adapter. Other types use the
        // name passed in the bundle.
        if (10 == chatItem.group.groupType) {
          calltoname = adapter.getContactName(chatItem.group.groupId);
        } else {
          calltoname = bundle.getString("name");
        }
        final String callto =
            getResources().getString(R.string.chat_long_click_call, calltoname);
        final String deleteConfirm =
            getResources().getString(R.string.chat_long_click_delete_msg, calltoname);
        final String confirmDelete =
            getResources().getString(R.string.chat_long_click_delete_msg_confirm_content,
                calltoname);
        String delete = deleteConfirm;
        final String[] items =
            new String[] {
                callto, delete, getResources().getString(R.string.cancel)
            };

        AlertDialog.Builder builder3 =
            new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case 0:
                    // Calling depends on groupType. Type 0 looks up the friend by the numeric
                    // group id and stores it in CallPlusManager, then shows a network error when
                    // the core is disconnected or the friend is missing. Type 9 dials the group
                    // id. Type 10 stops on a network error dialog or when no local number record
                    // exists, and otherwise opens PrivateCallActivity with the region detected
                    // from the number.
                    if (chatItem.group.groupType == 0) {
                      Friend friend =
                          AppDataManager.peekInstance().getFriends()
                              .findByUserId(Long.parseLong(chatItem.group.groupId));
                      CallPlusManager.getInstance();
                      CallPlusManager.setFriend(friend);
                      if (!appState.connected || friend == null) {
                        MessageDialog dialog2 = new MessageDialog(ChatActivity.this);
                        dialog2.setTitle(R.string.net_error_title);
                        dialog2.setMessage(R.string.net_error2);
                        dialog2.setSinglePositiveButton(R.string.ok, null);
                        dialog2.show();
                      } else {
                        PhoneUtil.startCallActivity(ChatActivity.this, friend,
                            friend.getName());
                      }
                    } else if (9 == chatItem.group.groupType) {
                      PhoneUtil.callNumber(ChatActivity.this, chatItem.group.groupId);
                    } else if (10 == chatItem.group.groupType) {
                      if (PrivateNumberUtils.showNetErrorDialog(ChatActivity.this)) {
                        return;
                      }

                      if (PrivateNumberTableOperation.getFirstPhoneBean(String.valueOf(AppDataManager
                          .peekInstance().getCurrentUserId()), chatItem.group.groupOwnerId) == null) {
                        MessageDialog dialog2 = new MessageDialog(ChatActivity.this);
                        dialog2.setTitle(R.string.tip);
                        dialog2.setMessage(R.string.pn_my_phone_number_invalid);
                        dialog2.setSinglePositiveButton(R.string.ok, null);
                        dialog2.show();
                        return;
                      }
                      // for phone number
                      Intent mIntent =
                          new Intent(ChatActivity.this, PrivateCallActivity.class);
                      mIntent.putExtra("phoneNumber", chatItem.group.groupId);
                      String targetCountryCode =
                          PhoneNumberUtils.detectRegion(chatItem.group.groupId);
                      mIntent.putExtra("targetCountryCode", targetCountryCode);
                      mIntent.putExtra("localNumber", chatItem.group.groupOwnerId);
                      mIntent.putExtra("localCountryCode", "1");
                      ChatActivity.this.startActivity(mIntent);
                    }
                    break;
                  case 1:
                    confirmDelete(chatItem, confirmDelete);
                    break;
                  default:
                    break;
                }
              }
            });
        builder3.create();
        alertDialog = builder3.show();
        break;
      }
      default:
        break;
    }

    // Also applies to a dialog kept from an earlier call when this call built none.
    if (alertDialog != null) {
      alertDialog.setCanceledOnTouchOutside(true);
    }

    return super.onCreateDialog(dialogId, bundle);
  }

  private void confirmDelete(final ChatGroupMessageItem chatItem, String text) {
    // On yes, ids that fail to parse stay 0, and the notification is cancelled when either id is
    // non-zero. Server deletes and local message removal follow. The group row is kept but its
    // data7 field is set to -1, unlike deleteSelected, which deletes the group. Type 2 groups also
    // lose their chat album. A reload is queued and the badge broadcasts are sent.
    MessageDialog dialog = new MessageDialog(ChatActivity.this);
    dialog.setTitle(R.string.chat_long_click_delete_msg_confirm_title);

    dialog.setMessage(text);
    dialog.setNegativeButton(R.string.yes, new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        final NotificationCanceller notificationCanceller = new NotificationCanceller();
        long groupId = 0;
        long groupOwnerId = 0;
        try {
          groupId = Long.parseLong(chatItem.group.groupId);
          groupOwnerId = Long.parseLong(chatItem.group.groupOwnerId);
        } catch (NumberFormatException e) {

        }
        if (0 != groupId || 0 != groupOwnerId) {
          notificationCanceller.cancelNotification(ChatActivity.this, chatItem.group.groupType,
              groupId, groupOwnerId);
        }
        deleteGroupData(chatItem.group.id);
        ChatGroupMessageTableOperation.deleteAllMessage(chatItem.group.id,
            ChatActivity.this);
        ChatGroupDao.updateIntField(ChatActivity.this, chatItem.group.id, -1,
            "data7");

        if (2 == chatItem.group.groupType) {
          AlbumDataDao.deleteChatAlbum(groupId, ChatActivity.this);
        }
        sendRefreshMessage();

        BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateBottomCount, ChatActivity.this);
        BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateFriendsUnreadMsg, ChatActivity.this);
      }
    });
    dialog.setPositiveButton(R.string.no, null);
    dialog.show();
  }


  /**
   * Used only for an empty list. setGuideVisible decides between the guide page and the first-run
   * panel.
   */
  private void showGuideView() {
    setGuideVisible(true);
  }

  private void setGuideVisible(final boolean visible) {
    // Showing hides the list container. The guide page appears only while msgGuide3ViewShowOnce is
    // unset and the user has no private number; otherwise the first-run panel is shown. Hiding
    // restores the container and hides both guide layouts.
    if (visible) {
      outerLayout.setVisibility(View.GONE);
      if (!SettingDao.getBooleanSetting(GuideKeys.msgGuide3ViewShowOnce, ChatActivity.this)
          && !GuideManager.hasPrivateNumber()) {
        guideController.show();
        guideLayout.setVisibility(View.VISIBLE);
        noSupportLayout.setVisibility(View.GONE);
      } else {
        showFirstRunPanel();
      }
    } else {
      outerLayout.setVisibility(View.VISIBLE);
      guideLayout.setVisibility(View.GONE);
      noSupportLayout.setVisibility(View.GONE);
    }
  }


}
