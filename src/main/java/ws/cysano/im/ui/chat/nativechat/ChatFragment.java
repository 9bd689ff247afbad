/*
 * Shows the list of chat conversations, with a secretary entry added to it, and keeps that list in
 * step with the message tables and the core messaging service. Taps, long presses and header
 * buttons lead to the matching screens, or to delete and call actions. The lifecycle sets the
 * order: onActivityCreated finds the views, gets the core client and registers one receiver for
 * several broadcasts; onStart binds CMCoreService; onResume reloads the account, the listeners and
 * the messages. Most refreshes are posted to the inner ChatHandler as message 1, which queries the
 * tables again and passes the lists to ChatSearchAdapter. A connection banner and dialog follow
 * the account's network and login flags, and an empty list swaps in a guide page or an empty view.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.FileLogger;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.block.sync.MessageBlockSync;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendMessage;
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
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.albums.ReceivedActivity;
import ws.cysano.im.ui.call.CallPlusManager;
import ws.cysano.im.ui.chat.adapter.ChatSearchAdapter;
import ws.cysano.im.ui.chat.date.DateTimeUtil;
import ws.cysano.im.ui.chat.date.PhotoUtil;
import ws.cysano.im.ui.chat.message.MsgSendUtil;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.ui.chat.notification.NotificationCanceller;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.chat.secretary.SecretaryListViewActivity;
import ws.cysano.im.ui.chat.secretary.SecretaryMessage;
import ws.cysano.im.ui.chat.secretary.SecretaryMessageFiller;
import ws.cysano.im.ui.chat.sms.ChatMessageMigrator;
import ws.cysano.im.ui.friends.SearchFriendActivity;
import ws.cysano.im.ui.friends.ChooseFriendActivity;
import ws.cysano.im.ui.guide_page.GuidePageFriendRequestActivity;
import ws.cysano.im.ui.guide_page_new.GuidePageChooseContactsActivity;
import ws.cysano.im.ui.guide_page_new.GuidePageController;
import ws.cysano.im.ui.login_registe.SetupActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordAlertActivity;
import ws.cysano.im.ui.privatenumber.PrivateCallActivity;
import ws.cysano.im.ui.view.BaseFragment;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.ui.view.StretchListView;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.privatecall.R;

/**
 * Serves as the one click listener for the header buttons, the first-item card, the send buttons
 * and the guide button; onClick chooses the action by view id.
 */
public class ChatFragment extends BaseFragment implements View.OnClickListener {
    private StretchListView listView;
    public GridView messageGrid;
    /**
     * When true, a row tap toggles that row's checkbox in the adapter's selection map instead of
     * opening the conversation. onStop resets it to false. So do opening a conversation, pressing
     * the write buttons and any refresh that leaves the list with zero or one entry.
     */
    private boolean selectMode = false;
    /**
     * Read only by ChatHandler message 1. When true, that refresh loads search results for
     * searchContent in place of the full list, and skips unread counts and the secretary entry.
     */
    private boolean searching = false;
    boolean inEditMode = false;
    private ChatSearchAdapter chatAdapter;
    private ImageButton cameraButton;
    private ImageButton writeButton;
    private RelativeLayout searchLayout;
    private LinearLayout sendReceiveLayout;
    private ImageView blankImageView;
    private TextView sentButtonLabel;
    private TextView receivedButtonLabel;
    RelativeLayout outerLayout;
    private RelativeLayout connectingLayout;
    private RelativeLayout masterPasswordLayout;
    private RelativeLayout firstItemLayout;
    private RelativeLayout firstLayout;
    private RelativeLayout noFirstLayout;
    private TextView connectingTitleView;
    private TextView itemTimeView;
    private TextView itemCountView;
    private TextView itemMessageView;
    private Button firstInfoButton;
    private ProgressBar connectingBar;
    private IClientInstance clientInstance;
    private Jucore jucore;
    private MessageDialog connectingDialog;
    private MyClientInstCallback clientCallback;
    /**
     * Maps chat group id to the selected row, with key -1 for the secretary entry. The live map
     * belongs to the adapter, so this field is fetched again from chatAdapter.getSelectedItems()
     * before each use.
     */
    public ConcurrentHashMap<Integer, ChatGroupMessageItem> selectedItems;
    private AppDataManager account;
    private MainActivity mainActivity;
    private List<ChatGroupMessageItem> messages;
    /**
     * Unread count per chat group id. Key -1 holds the secretary unread count, which
     * updateSecretaryCount writes after each reload.
     */
    private HashMap<Integer, Integer> unreadCounts;
    private ProfileDetail currentUser;

    private Intent serviceIntent;
    private ServiceConnection serviceConnection;

    private CMCoreService.ListenerBinder coreServiceBinder;
    private RelativeLayout emptyLayout;

    private ViewStub emptyStub;
    private ViewStub guideStub;

    /**
     * Gates the camera button. It is set to false when a conversation opened with request code 1
     * returns RESULT_OK, and handler message 6 sets it back to true 2000 ms later.
     */
    private boolean cameraEnabled = true;
    /**
     * Ensures HAS_CHAT_MESSAGES is written at most once for each fragment instance, the first time
     * the list holds an entry.
     */
    private boolean firstVisit = true;
    private View headerView;

    /**
     * Shared by the list view, the adapter and the client callback, which all post their updates
     * through it, so view changes run on this handler's looper.
     */
    private Handler handler = new ChatHandler(this);

    private UserProfile connectionChecker;
    private long deactivatedUserId;
    /**
     * Passed to the conversation screen by openChatGroup only when it is non-null and non-empty,
     * together with the id of the matching message.
     */
    private String searchContent;


    /**
     * Takes the Looper of the thread that constructs the fragment, because it is built in a field
     * initializer. Each message code maps to one view update on the fragment.
     */
    private static class ChatHandler extends Handler {
        /**
         * Held softly so that queued or delayed messages, such as the 5000 ms connection check, do
         * not keep the fragment strongly reachable.
         */
        private SoftReference<ChatFragment> fragmentRef;

        public ChatHandler(ChatFragment fragment) {
            fragmentRef = new SoftReference<ChatFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ChatFragment fragment = fragmentRef.get();

            // Every case below touches views or calls getActivity(), so messages that arrive after
            // the fragment was collected, is being removed or lost its activity are dropped.
            if (fragment == null || fragment.isRemoving() || fragment.getActivity() == null)
                return;

            switch (msg.what) {
                // Codes 100000 and 555819300 both recompute the connection state from the account
                // flags. The 555819300 message is posted 5000 ms after registerCallbacks runs.
                case 100000:

                    fragment.updateConnectionState(fragment.getConnectionState());
                    break;

                // Full reload: the latest messages, the saved messages, group data and unread
                // counts are read again. Then the secretary entry is added, so its unread count
                // lands in the new map and updateFirstInfo counts it. For example, one
                // conversation plus a secretary entry gives size 2, which leads to the normal list
                // layout.
                case 1:
                    // The search path returns early, so the adapter's unread counts and group list
                    // stay as they were before, and no secretary entry is added.
                    if (fragment.searching) {
                        fragment.messages = ChatGroupMessageTableOperation.searchMessage(fragment.getActivity(),
                                fragment.searchContent);
                        fragment.chatAdapter.setMessages(fragment.messages);
                        fragment.chatAdapter.notifyDataSetChanged();
                        break;
                    }
                    if (fragment.currentUser != null) {
                        fragment.messages = ChatGroupMessageTableOperation.queryLatestMessages(fragment
                                .getActivity().getApplicationContext());
                        List<ChatGroupMessageItem> noSoftDeleteMessages = ChatGroupMessageTableOperation
                                .querySavedMessages(fragment.getActivity()
                                        .getApplicationContext());
                        // Saved messages are appended after the latest ones, and addSecretaryItem
                        // sorts the combined list afterwards.
                        fragment.messages.addAll(noSoftDeleteMessages);
                        ChatGroupMessageList groupMessageList = new ChatGroupMessageList();
                        groupMessageList.loadAll(fragment.getActivity(), fragment.currentUser.groupId);
                        fragment.unreadCounts = ChatGroupMessageTableOperation.getUnreadCounts(fragment.getActivity());
                        fragment.chatAdapter.setUnreadCounts(fragment.unreadCounts);
                        fragment.addSecretaryItem();
                        // After a reload in select mode, rows that were deleted could still sit in
                        // the selection map. Replacing it with an empty map and reporting count 0
                        // avoids that, and the two broadcasts tell other screens that message data
                        // changed.
                        if (fragment.selectMode) {
                            fragment.chatAdapter.setSelectedItems(new ConcurrentHashMap<Integer, ChatGroupMessageItem>());
                            fragment.onSelectionCountChanged(0);
                            BroadcastActions.sendBroadcast(BroadcastActions.ACTION_MESSAGES_DELETED, fragment.getActivity());
                            BroadcastActions.sendBroadcast(BroadcastActions.ACTION_MESSAGE_DATA_CHANGED, fragment.getActivity());
                        }
                        // Runs before the adapter receives the new lists, so the first-item card
                        // and the guide state are set from the same list the adapter will show.
                        fragment.updateFirstInfo();
                        fragment.chatAdapter.setMessageList(groupMessageList);
                        fragment.chatAdapter.setMessages(fragment.messages);
                        fragment.chatAdapter.notifyDataSetChanged();
                    }
                    break;
                // Posted by onItemClick in select mode after each toggle. It counts only non-null
                // values in the adapter's map, so keys mapped to null do not add to the count.
                case 3:
                    fragment.selectedItems = fragment.chatAdapter
                            .getSelectedItems();
                    int count = 0;
                    for (Integer key : fragment.selectedItems.keySet()) {
                        ChatGroupMessageItem item = fragment.selectedItems.get(key);
                        if (item != null) {
                            count++;
                        }
                    }
                    fragment.onSelectionCountChanged(count);
                    break;
                case 555819300:
                    fragment.updateConnectionState(fragment.getConnectionState());
                    break;
                // This class never posts codes 4 and 5 itself. They come from the list view,
                // adapter or client callback that were given this handler, and they show or hide
                // the search and send/receive header rows.
                case 4:
                    fragment.showHeaderItems();
                    break;
                case 5:
                    fragment.hideHeaderItems();
                    break;
                // Ends the camera cooldown that onActivityResult starts for request code 1.
                case 6:
                    fragment.cameraEnabled = true;
                    break;
                default:
                    break;
            }
        }
    }

    RelativeLayout guideLayout;
    GuidePageController guidePage;

    /**
     * The arguments bundle is empty; no field of the fragment reads it.
     */
    public static ChatFragment newInstance() {
        Bundle args = new Bundle();
        ChatFragment fragment = new ChatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than MainActivity.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.main_messages, container, false);

        return view;
    }

    /**
     * One receiver gets nine filters, one for each action that onReceive handles. It is registered
     * once in onActivityCreated and unregistered only in onDestroy, so broadcasts still arrive
     * while the fragment is stopped, and a single unregisterReceiver call removes every filter.
     */
    private void registerReceivers() {
        IntentFilter intentFilter2 = new IntentFilter(
                BroadcastActions.ACTION_UPDATE_MESSAGES);
        IntentFilter intentFilter3 = new IntentFilter(
                BroadcastActions.UPDATE_FRIENDS_DATA);
        IntentFilter updateFilter = new IntentFilter(
                BroadcastActions.ACTION_DEACTIVATE);
        IntentFilter groupDelFilter = new IntentFilter(
                BroadcastActions.ACTION_GROUP_DELETED);
        IntentFilter chatSetFilter = new IntentFilter(BroadcastActions.ACTION_CHAT_SETTING_CHANGED);
        IntentFilter iClientInstanceFilter = new IntentFilter(
                BroadcastActions.ACTION_CONNECTION_STATE);
        IntentFilter guideChangeFilter = new IntentFilter(
                GuideKeys.ACTION_WRITE_MESSAGE);

        getActivity().registerReceiver(receiver, iClientInstanceFilter);
        getActivity().registerReceiver(receiver, intentFilter2);
        getActivity().registerReceiver(receiver, intentFilter3);
        getActivity().registerReceiver(receiver, updateFilter);
        getActivity().registerReceiver(receiver, groupDelFilter);
        getActivity().registerReceiver(receiver, chatSetFilter);
        getActivity().registerReceiver(receiver, new IntentFilter(
                "action_update_secretary"));
        getActivity().registerReceiver(receiver, new IntentFilter(
                "action_guide_page_chat_view_change"));
        getActivity().registerReceiver(receiver, guideChangeFilter);
    }

    /**
     * account must be set before initViews, because initViews calls account.getGridView().
     * getView() is non-null here because onCreateView has already returned the inflated layout.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        account = AppDataManager.getInstance(getActivity());
        initViews();
        initCoreClient();
        registerReceivers();
        // Runs on every activity creation; whatever it migrates is handled inside
        // ChatMessageMigrator.
        ChatMessageMigrator.migrate();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new ServiceConnection is built on each start, so the bind here and the unbind in
        // onStop always use the same object.
        initServiceConnection();
        bindCoreService();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();
    }

    /**
     * Runs on every resume. With no current account the host activity finishes and nothing below
     * runs. Order matters: setupListeners assigns connectionChecker and loads the messages, both
     * of which the later lines read.
     */
    private void refreshData() {
        currentUser = account.getCurrentAccount();
        if (currentUser == null) {
            getActivity().finish();
        } else {
            registerCallbacks();

            setupListeners();
            updateButtonsVisibility();
            List<ChatGroupMessage> unconfirmedMessages = ChatGroupMessageTableOperation
                    .queryMsgForSendDeliverConfirm(
                            currentUser.groupId, getActivity());
            // Messages still waiting for delivery confirmation are acknowledged on a background
            // thread, so the table queries and sends do not block resume.
            markMessagesReceived(unconfirmedMessages);
            updateFirstInfo();
            // A deactivated account keeps both send buttons visible but not clickable; otherwise
            // clicks are turned back on in case an earlier deactivate broadcast turned them off.
            if (connectionChecker.loadHasDeactivate(getActivity()))
                disableSendButtons();
            else {
                writeButton.setClickable(true);
                cameraButton.setClickable(true);
            }

            if (chatAdapter != null)
                chatAdapter.resume();

            // Only hides the master password banner. It is never made visible again from here, so
            // it stays as the layout left it when the buy-number guide still applies.
            if (!GuideManager.shouldShowBuyNumberGuide(getActivity()) && masterPasswordLayout != null) {
                masterPasswordLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (chatAdapter != null)
            chatAdapter.pause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the lockout listener before unbinding stops the service from posting refreshes
        // to this fragment while it is stopped.
        if (coreServiceBinder != null)
            coreServiceBinder.setLockoutListener(null);
        unbindCoreService();
        selectMode = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered, for example if onActivityCreated did not complete. receiver is set to null
        // after it succeeds, so a later call skips the block.
        if (receiver != null) {
            try {
                getActivity().unregisterReceiver(receiver);
                receiver = null;
            } catch (IllegalArgumentException e) {
                // receiver was not registered
            }
        }
        if (chatAdapter != null)
            chatAdapter.release();
    }

    /**
     * For each message whose receiverReceivedFlag is 1 or 2, sends a file delivery ack for the
     * listed message types and a plain delivery ack for all others. It then sets the flag to 0, so
     * the next resume does not acknowledge the same message again. A kexinId that Long.parseLong
     * cannot read throws and ends the loop for the remaining messages.
     */
    private void markMessagesReceived(
            final List<ChatGroupMessage> groupMessages) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (ChatGroupMessage message : groupMessages) {
                    if (message.receiverReceivedFlag == 1 || message.receiverReceivedFlag == 2) {
                        if (2 == message.messageType
                                || 5 == message.messageType
                                || 4 == message.messageType
                                || 60 == message.messageType
                                || 61 == message.messageType
                                || 3 == message.messageType
                                || 18 == message.messageType)
                            MsgSendUtil.sendFileDeliverAck(
                                    message.jucoreMsgId,
                                    Long.parseLong(message.kexinId));
                        else
                            MsgSendUtil.sendDeliverAck(
                                    message.jucoreMsgId,
                                    Long.parseLong(message.kexinId));
                        ChatGroupMessageTableOperation.updateFieldById(
                                getActivity(),
                                message.id, 0L, "receiverReceivedFlag");
                    }
                }
            }
        }).start();
    }

    /**
     * The fixed data URI and action are part of the intent the service receives when bound. The
     * connection only keeps the binder; disconnection is just logged.
     */
    private void initServiceConnection() {
        serviceIntent = new Intent(getActivity(), CMCoreService.class);
        Uri data = Uri.parse("MessagesActivityClass");
        serviceIntent.setData(data);
        serviceIntent.setAction("ws.cysano.im.JUCORESERVICE");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.log("ChatFragment", "service connection disconnected");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Only a ListenerBinder offers the lockout listener. onShake may be called on any
                // thread, so it posts message 1, skipping the post while one is already queued, so
                // bursts of events cause a single reload.
                if (service instanceof CMCoreService.ListenerBinder) {
                    coreServiceBinder = (CMCoreService.ListenerBinder) service;
                    coreServiceBinder
                            .setLockoutListener(new LockoutListener() {
                                @Override
                                public void onShake() {
                                    if (!handler.hasMessages(1)) {
                                        Logger.log("ChatFragment", "new message in");
                                        handler.sendEmptyMessage(1);
                                    }
                                }
                            });
                }
            }
        };
    }

    /**
     * Does nothing until initServiceConnection has run. The application context is used to bind,
     * and unbindCoreService uses the same context to unbind.
     */
    private void bindCoreService() {
        if (serviceIntent == null || serviceConnection == null)
            return;
        getActivity().getApplicationContext().bindService(serviceIntent, serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    private void unbindCoreService() {
        if (serviceConnection == null)
            return;
        getActivity().getApplicationContext().unbindService(serviceConnection);
    }

    /**
     * Adds at most one secretary entry. With no stored secretary message (null or id 0), a
     * placeholder dated now with empty text is added only when countPre2PendingSecretary is above
     * zero. Otherwise the latest stored message is used. Both paths insert at index 0 and then
     * sort, so the final position comes from ChatGroupMessageItem's ordering, not from the insert.
     * messages must be non-null.
     */
    private void addSecretaryItem() {
        SecretaryMessage secretaryMessage = SecretaryDao
                .getLatestSecretary(getActivity());
        if (secretaryMessage == null || 0 == secretaryMessage.id) {
            if (SecretaryDao.countPre2PendingSecretary(getActivity()) > 0) {
                SecretaryMessageFiller secretaryMessageFiller = new SecretaryMessageFiller();
                ChatGroupMessageItem messageItem = new ChatGroupMessageItem();
                secretaryMessageFiller.fillGroupMessage(messageItem,
                        new SecretaryMessage(
                                DateTimeUtil.getCurrentDateTime(), ""));
                messages.add(0, messageItem);
                Collections.sort(messages);
                updateSecretaryCount();
            }
            return;
        }
        SecretaryMessageFiller secretaryMessageFiller = new SecretaryMessageFiller();
        ChatGroupMessageItem messageItem = new ChatGroupMessageItem();
        secretaryMessageFiller.fillGroupMessage(messageItem, secretaryMessage);
        messages.add(0, messageItem);
        Collections.sort(messages);
        updateSecretaryCount();
    }

    /**
     * The count goes under key -1, the id that row clicks and deletion use for the secretary
     * entry. If unreadCounts is still null, the count is dropped.
     */
    private void updateSecretaryCount() {
        int count = SecretaryDao.countUnreadSecretary(getActivity());
        if (unreadCounts != null) {
            unreadCounts.put(-1, count);
        }
    }

    /**
     * Builds the list in the same order as handler message 1. The adapter is created once and
     * reused on later resumes through updateData.
     */
    private void loadMessages() {
        messages = ChatGroupMessageTableOperation.queryLatestMessages(getActivity().getApplicationContext());
        List<ChatGroupMessageItem> noSoftDeleteMessages = ChatGroupMessageTableOperation
                .querySavedMessages(getActivity().getApplicationContext());
        messages.addAll(noSoftDeleteMessages);
        unreadCounts = ChatGroupMessageTableOperation.getUnreadCounts(getActivity());
        addSecretaryItem();
        ChatGroupMessageList groupMessageList = new ChatGroupMessageList();
        groupMessageList.loadAll(getActivity(), currentUser.groupId);
        if (chatAdapter == null) {
            chatAdapter = new ChatSearchAdapter(
                    getActivity(),
                    unreadCounts, groupMessageList, currentUser.groupId,
                    handler, messages);
            listView.setAdapter(chatAdapter);
            // The adapter is attached here, after initViews added the header view, because older
            // platform versions required header views to be added before setAdapter.
            listView.setDivider(null);
        } else {
            if (listView.getAdapter() == null)
                listView.setAdapter(chatAdapter);
            chatAdapter.updateData(unreadCounts, groupMessageList, messages);
            chatAdapter.notifyDataSetChanged();
        }
    }

    public void showHeaderItems() {
        if (searchLayout != null && sendReceiveLayout != null) {
            searchLayout.setVisibility(View.VISIBLE);
            sendReceiveLayout.setVisibility(View.VISIBLE);
            blankImageView.setVisibility(View.VISIBLE);
        }
    }

    public void hideHeaderItems() {
        if (searchLayout != null && sendReceiveLayout != null) {
            searchLayout.setVisibility(View.GONE);
            sendReceiveLayout.setVisibility(View.GONE);
            blankImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Called on every resume. It sets ownerId and connectionChecker, reloads the messages and
     * replaces both list listeners.
     */
    private void setupListeners() {
        ownerId = account.getCurrentUserId();
        connectionChecker = account.getOrCreateUserSettings();
        loadMessages();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view,
                                    int arg2, long arg3) {
                if (view == null)
                    return;

                // Only conversation rows carry this id, so taps on the header view are ignored.
                // Row data comes from view tags, not positions, so the header does not shift any
                // index.
                if (R.id.message_item_layout != view.getId())
                    return;
                if (!selectMode) {
                    // The count view's tag holds the chat group id, and the message view's tag
                    // holds the id of the message shown. Id 0 takes the group from the item tag
                    // and opens it without search extras. Id -1 opens the secretary list. Any
                    // other id loads the group from the table and opens it with the search extras,
                    // if the group still exists.
                    int groupId = (Integer) view
                            .getTag(R.id.messages_item_count_textView);
                    long cgmId = (Long) view
                            .getTag(R.id.messages_item_message_textView);
                    ChatGroup group;
                    if (groupId == 0) {
                        ChatGroupMessageItem item = (ChatGroupMessageItem) view
                                .getTag(R.id.messages_item_icon_imageView);
                        group = item.group;
                        openChatGroup(group, false, cgmId);
                    } else if (-1 == groupId) {
                        Intent intent = new Intent(getActivity(),
                                SecretaryListViewActivity.class);
                        startActivity(intent);
                    } else {
                        group = ChatGroupDao.getChatGroupById(getActivity(),
                                groupId);
                        if (group != null)
                            openChatGroup(group, true, cgmId);
                    }
                    selectMode = false;

                } else {
                    // The checkbox tag holds the row's item. Membership toggles under
                    // item.group.id, so tapping twice removes the row again. Message 3 then
                    // recounts the selection.
                    CheckBox checkBox = (CheckBox) view
                            .findViewById(R.id.messages_item_checkbox);
                    ChatGroupMessageItem chatMessageItem = (ChatGroupMessageItem) checkBox
                            .getTag();
                    selectedItems = chatAdapter.getSelectedItems();
                    if (selectedItems.get(chatMessageItem.group.id) == null) {
                        selectedItems.put(chatMessageItem.group.id,
                                chatMessageItem);
                        checkBox.setChecked(true);
                    } else {
                        selectedItems.remove(chatMessageItem.group.id);
                        checkBox.setChecked(false);
                    }
                    Message message = new Message();
                    message.what = 3;
                    handler.sendMessage(message);
                }
            }
        });
        // Long presses act only outside select mode. Id 0 rows with group type 0, 9 or 10 get the
        // call-and-delete menu (dialog 3); other id 0 rows get the delete menu (dialog 1). Id -1
        // gets the secretary menu, and every other id returns false, so the press is not consumed.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                if (view == null)
                    return false;
                if (R.id.message_item_layout != view.getId())
                    return false;

                if (!selectMode) {
                    Bundle bundle = new Bundle();
                    int groupId = (Integer) view
                            .getTag(R.id.messages_item_count_textView);
                    String name = (String) view
                            .getTag(R.id.messages_item_name_textView);
                    if (groupId == 0) {
                        ChatGroupMessageItem item = (ChatGroupMessageItem) view
                                .getTag(R.id.messages_item_icon_imageView);
                        bundle.putSerializable("chatMessage", item);
                        bundle.putSerializable("name", name);
                        if (item.group.groupType == 0
                                || 9 == item.group.groupType
                                || 10 == item.group.groupType) {
                            currentDialog = (AlertDialog) createDialog(3, bundle);
                        } else {
                            currentDialog = (AlertDialog) createDialog(1, bundle);
                        }
                    } else if (-1 == groupId) {
                        createDialog(2, bundle);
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
     * Needs a non-null getView(), so it runs from onActivityCreated. The header row is inflated
     * with no parent and added to the list. The first-item views and screen size are set up before
     * the connection banner views are found.
     */
    public void initViews() {
        View view = getView();

        cameraButton = (ImageButton) view
                .findViewById(R.id.messages_camera_btn);
        cameraButton
                .setOnClickListener(this);
        writeButton = (ImageButton) view
                .findViewById(R.id.messages_write_btn);
        writeButton
                .setOnClickListener(this);
        firstLayout = (RelativeLayout) view.findViewById(R.id.messages_first_relativelayout);
        noFirstLayout = (RelativeLayout) view.findViewById(R.id.messages_nofirst_relativelayout);
        listView = (StretchListView) view
                .findViewById(R.id.messages_listview);
        listView.setChatHandler(handler);
        // The grid view comes from AppDataManager, not from this layout, so updateFirstInfo
        // changes the visibility of a view owned elsewhere.
        messageGrid = account.getGridView();
        headerView = getActivity().getLayoutInflater().inflate(R.layout.chat_activity_headview, null);
        listView.addHeaderView(headerView);
        receivedButtonLabel = (TextView) headerView.findViewById(R.id.chat_activity_my_received_btn);
        sentButtonLabel = (TextView) headerView.findViewById(R.id.chat_activity_my_sent_btn);
        sentButtonLabel.setOnClickListener(this);
        receivedButtonLabel.setOnClickListener(this);
        searchLayout = (RelativeLayout) headerView.findViewById(R.id.messages_search_relativelayout);
        searchLayout.setOnClickListener(this);
        sendReceiveLayout = (LinearLayout) headerView.findViewById(R.id.message_send_receive_linearlayout);
        blankImageView = (ImageView) headerView.findViewById(R.id.chat_activity_blank_imageview);
        //then is secretary item view
        initFirstItemViews();
        updateScreenSize();
        // Allocated once here; sendPhotoToFriends clears and refills it for each photo.
        selectedAlbums = new ArrayList<AlbumData>();
        connectingLayout = (RelativeLayout) view
                .findViewById(R.id.top_layout_connecting);
        connectingTitleView = (TextView) view
                .findViewById(R.id.connectting_title_tv);
        connectingBar = (ProgressBar) view.findViewById(R.id.connecting_bar);
        firstInfoLayout = (RelativeLayout) view.findViewById(R.id.msg_first_info_relativelayout);
        masterPasswordLayout = (RelativeLayout) view.findViewById(R.id.set_master_password_relative);
        masterPasswordLayout.setOnClickListener(this);

        outerLayout = (RelativeLayout) view.findViewById(R.id.messages_outter_layout);
        guideStub = (ViewStub) view.findViewById(R.id.messages_guide_stub);
    }

    /**
     * A ViewStub can be inflated only once, so the first call inflates it and caches the resulting
     * layout, which is visible at once. Later calls only make the cached layout visible again.
     */
    private void showEmptyView() {
        if (emptyLayout == null) {
            emptyStub = (ViewStub) getView().findViewById(
                    R.id.message_empty_stub);
            emptyLayout = (RelativeLayout) emptyStub.inflate();
        } else {
            if (emptyLayout.getVisibility() != View.VISIBLE) {
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens the conversation with request code 1, whose RESULT_OK starts the camera cooldown. If
     * groupOwnerId is not a number, the error is logged and nothing opens. Group type 10 (virtual
     * number single chat) also passes the owner number and the contact name from the adapter;
     * parsing it a second time cannot fail because it already succeeded above.
     */
    private void openChatGroup(ChatGroup chatGroup, boolean searchChat, long cgmId) {
        Intent intent = new Intent(getActivity(),
                ChatListViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("chatGroupId", chatGroup.id);
        bundle.putString("groupId", chatGroup.groupId);
        bundle.putBoolean("from", true);
        bundle.putString("groupName", chatGroup.groupName);
        bundle.putInt("groupType", chatGroup.groupType);
        try {
            bundle.putLong("groupOwnerId",
                    Long.parseLong(chatGroup.groupOwnerId));
        } catch (NumberFormatException e) {
            Logger.log("ChatFragment", "NumberFormatException groupOwnerId = " + chatGroup.groupOwnerId);
            return;
        }
        bundle.putInt("lastLockLevel", chatGroup.lastLockLevel);
        bundle.putInt("lastLockTime", chatGroup.lastLockTime);
        if (searchChat && searchContent != null && !"".equals(searchContent)) {
            bundle.putString("searchContent", searchContent);
            bundle.putLong("searchCgmId", cgmId);
        }

        if (10 == chatGroup.groupType) {
            bundle.putLong("myVirtualNumber",
                    Long.parseLong(chatGroup.groupOwnerId));
            String contactVirtualNumber = chatAdapter.getContactName(chatGroup.groupId);
            bundle.putString("contactVirtualNumberName", contactVirtualNumber);
        }
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    /**
     * Picks the layout by list size, secretary entry included. Size 1 shows the first layout, and
     * if that item's messageType is 50 it fills the first-item card; otherwise it falls back to
     * the normal list. Size 0 goes to the guide page. Any other size, or a null list, shows the
     * normal list.
     */
    private void updateFirstInfo() {
        if (messages != null && messages.size() == 1) {
            toggleGuide(false);
            firstLayout.setVisibility(View.VISIBLE);
            noFirstLayout.setVisibility(View.GONE);
            selectMode = false;
            int secretaryType = messages.get(0).chatMessage.messageType;
            if (50 == secretaryType) {
                updateFirstItem();
            } else {
                firstLayout.setVisibility(View.GONE);
                noFirstLayout.setVisibility(View.VISIBLE);
            }
        } else if (messages != null && messages.size() == 0) {
            selectMode = false;
            showGuidePage();
        } else {
            toggleGuide(false);
            firstLayout.setVisibility(View.GONE);
            noFirstLayout.setVisibility(View.VISIBLE);
        }
        if (!selectMode) {
            messageGrid.setVisibility(View.VISIBLE);
        }

        // Once HAS_CHAT_MESSAGES is saved, toggleGuide shows the empty view instead of the guide
        // page when the list later becomes empty.
        if (messages != null && messages.size() >= 1 && firstVisit) {
            SettingDao.saveSetting(GuideKeys.HAS_CHAT_MESSAGES, true, getActivity());
            firstVisit = false;
        }
    }

    /**
     * Shows the first layout without its item card, which toggleGuide uses for empty lists.
     */
    private void showFirstLayout() {
        toggleGuide(false);
        firstLayout.setVisibility(View.VISIBLE);
        noFirstLayout.setVisibility(View.GONE);
        selectMode = false;
        firstItemLayout.setVisibility(View.GONE);
    }

    /**
     * Fills the card from the only entry. The unread badge changes only when key -1 exists;
     * otherwise it keeps whatever visibility it had before.
     */
    private void updateFirstItem() {
        ChatGroupMessageItem messageItem = messages.get(0);
        if (messageItem != null) {
            firstItemLayout.setVisibility(View.VISIBLE);
            itemTimeView.setText(DateTimeUtil.formatChatTime(
                    messageItem.chatMessage.time, getActivity()));
            itemMessageView.setText(messageItem.chatMessage.message);
            if (unreadCounts != null && unreadCounts.containsKey(-1)) {
                int unreadCount = unreadCounts.get(-1);
                if (unreadCount != 0) {
                    itemCountView.setVisibility(View.VISIBLE);
                    itemCountView.setText("" + unreadCount);
                } else {
                    itemCountView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * These views are found in the fragment's layout, not in a list row. A tap on the card reaches
     * onClick, which opens the secretary list.
     */
    private void initFirstItemViews() {
        View view = getView();
        itemTimeView = (TextView) view
                .findViewById(R.id.messages_item_time_textView);
        itemCountView = (TextView) view
                .findViewById(R.id.messages_item_count_textView);
        itemMessageView = (TextView) view
                .findViewById(R.id.messages_item_message_textView);
        firstItemLayout = (RelativeLayout) view
                .findViewById(R.id.message_item_layout);
        firstItemLayout
                .setOnClickListener(this);

        firstInfoButton = (Button) view
                .findViewById(R.id.msg_first_info_4_button);
        firstInfoButton.setOnClickListener(this);
    }

    /**
     * The buttons stay visible and only stop taking clicks; refreshData turns clicks back on when
     * the account is no longer deactivated.
     */
    private void disableSendButtons() {
        writeButton.setClickable(false);
        cameraButton.setClickable(false);
    }

    /**
     * Every activity tracked by ActivityStack is finished before SetupActivity starts with the
     * activate flag.
     */
    private void activateAccount() {
        ActivityStack.getInstance().finishAll();
        Intent intent = new Intent(getActivity(), SetupActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("activate", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Both send buttons are hidden only when the user has neither friends nor a private number.
     */
    private void updateButtonsVisibility() {
        if (!GuideManager.hasFriends() && !GuideManager.hasPrivateNumber()) {
            cameraButton.setVisibility(View.GONE);
            writeButton.setVisibility(View.GONE);
        } else {
            cameraButton.setVisibility(View.VISIBLE);
            writeButton
                    .setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.message_item_layout:
                Intent secretaryIntent = new Intent(getActivity(),
                        SecretaryListViewActivity.class);
                startActivity(secretaryIntent);
                break;
            case R.id.messages_search_relativelayout:
                startActivity(new Intent(getActivity(), ChatActivitySearchActivity.class));
                break;
            case R.id.set_master_password_relative:
                Intent setMasterPasswordIntent = new Intent(getActivity(), SetSuperPasswordAlertActivity.class);
                setMasterPasswordIntent.putExtra("showCloseBtn", true);
                startActivity(setMasterPasswordIntent);
                AnalyticsReporter.sendEvent(getActivity(), "master password", "click red text guide from chatactivity",
                        null, 0L);
                break;
            case R.id.chat_activity_my_received_btn:

                // Both album buttons check storage first. If FileUtil reports too little space,
                // nothing opens. Entry 1 is passed for the received button and 2 for the sent
                // button.
                if (FileUtil.hasEnoughSpace(getActivity(), true)) {
                    Intent in = new Intent();
                    in.putExtra("entry", 1);
                    in.setClass(getActivity(), ReceivedActivity.class);
                    startActivity(in);
                }
                break;
            case R.id.chat_activity_my_sent_btn:
                if (FileUtil.hasEnoughSpace(getActivity(), true)) {
                    Intent in = new Intent();
                    in.putExtra("entry", 2);
                    in.setClass(getActivity(), ReceivedActivity.class);
                    startActivity(in);
                }
                break;
            case R.id.chat_btn_delete:
                deleteSelectedMessages();
                break;
            case R.id.messages_camera_btn:
                // lockInBackground is set to false before the camera starts, and onActivityResult
                // sets it back to true when request code 0xFF00 returns. cameraPhoto keeps the
                // file paths that sendPhotoToFriends reads later.
                if (cameraEnabled) {
                    ScreenLockouter.lockInBackground = false;
                    cameraPhoto = PhotoUtil.callSystemCameraHidden(getActivity(), 0xFF00);
                }
                break;
            case R.id.messages_write_btn:
                Intent intent = new Intent(getActivity(),
                        ChooseFriendActivity.class);
                intent.putExtra("needMixGroupEntry", true);
                startActivity(intent);
                selectMode = false;
                break;
            case R.id.msg_first_info_4_button:
                // If neither the add-friend guide applies nor a private number exists, a non-empty
                // contact guide list opens the friend request guide and an empty one opens contact
                // selection. Otherwise the friend chooser opens, as the write button does.
                if (!GuideManager.shouldShowAddFriendGuide()
                        && !GuideManager.hasPrivateNumber()) {
                    ArrayList<FriendMessage> list = GuideManager.loadContactGuideList();
                    if (list != null && list.size() > 0) {
                        Intent intentToContact = new Intent(getActivity(),
                                GuidePageFriendRequestActivity.class);
                        intentToContact.putExtra("showBackBtn", true);
                        startActivity(intentToContact);
                    } else {
                        Intent intentToChoose = new Intent(getActivity(),
                                GuidePageChooseContactsActivity.class);
                        startActivity(intentToChoose);
                    }
                } else {
                    intent = new Intent(getActivity(),
                            ChooseFriendActivity.class);
                    intent.putExtra("needMixGroupEntry", true);
                    startActivity(intent);
                }
                selectMode = false;
                break;
            case R.id.friends_deactivated_activation_button:
                activateAccount();
                break;
            case R.id.no_friend_add_btn:
                startActivity(new Intent(getActivity(),
                        SearchFriendActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Sorts the display size so shortSide is never larger than longSide, whatever the orientation.
     * For example, 1080 by 1920 in portrait and 1920 by 1080 in landscape both give shortSide 1080
     * and longSide 1920, the values sendPhotoToFriends passes to PhotoUtil.
     */
    private void updateScreenSize() {
        WindowManager windowManager = getActivity().getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        if (height < width) {
            shortSide = height;
            longSide = width;
        } else {
            shortSide = width;
            longSide = height;
        }
    }

    private MsgFilePaths cameraPhoto = null;
    /**
     * Set from account.getCurrentUserId() in setupListeners; used as the photo owner and as the
     * album's visible value.
     */
    private int ownerId = 0;
    private ArrayList<AlbumData> selectedAlbums;
    private int shortSide = 0;
    private int longSide = 0;
    private RelativeLayout firstInfoLayout;

    /**
     * Recomputes the sides after a rotation so the next photo uses the current display size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateScreenSize();
    }

    /**
     * Copies the first column of the first returned row into data.type when a row exists, closes
     * the cursor, and then inserts the album whether or not a row was found.
     */
    private void loadAlbumCount(AlbumData data) {
        Cursor cursor = AlbumDao.queryImageAlbums("1",
                String.valueOf(data.visible), getActivity());
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                data.type = cursor.getInt(0);
            }
            cursor.close();
        }
        AlbumDataDao.insertAlbum(data, getActivity());
    }

    /**
     * isValid is only logged, and the album is still built and stored. The album title is the
     * photo's temporary directory path, and it becomes the only entry in selectedAlbums. With at
     * least one friend, the friend chooser opens with request code 9; otherwise a warning dialog
     * appears whose OK listener does nothing.
     */
    private void sendPhotoToFriends() {
        boolean isValid = PhotoUtil.saveHiddenPhoto(getActivity(), longSide, shortSide, ownerId,
                cameraPhoto, false);
        Logger.log("ChatFragment", "Taking photo,then save photo isValid = " + isValid);
        AlbumData data = new AlbumData();
        data.title = cameraPhoto.fileTempDirPath;
        data.count = 0;
        data.position = 1;
        data.flags = 0;
        data.visible = ownerId;
        selectedAlbums.clear();
        selectedAlbums.add(data);
        loadAlbumCount(data);
        if (AppDataManager.peekInstance().getFriends().size() > 0) {
            Intent intent = new Intent(getActivity(),
                    ChooseFriendActivity.class);
            intent.putExtra("from", "ChatActivity");
            intent.putParcelableArrayListExtra("datas", selectedAlbums);
            startActivityForResult(intent, 9);
        } else {
            MessageDialog dialog = new MessageDialog(getActivity());
            dialog.setTitle(R.string.warning);
            dialog.setMessage(R.string.any_cysano_friends_photos);
            dialog.setSinglePositiveButton(R.string.ok,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
            dialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // Reuses the chooser's result intent, so its extras carry over to
            // ChatListViewActivity, with albumType "5" and the album list added. groupType is
            // written back with a default of 0 when the chooser left it out.
            case 9:
                if (intent != null && resultCode == Activity.RESULT_OK) {
                    intent.setClass(getActivity(),
                            ChatListViewActivity.class);
                    intent.putExtra("albumType", "5");
                    intent.putParcelableArrayListExtra("datas",
                            selectedAlbums);
                    int groupType = intent.getIntExtra("groupType", 0);
                    String groupId = intent.getStringExtra("groupId");
                    String groupName = intent.getStringExtra("groupName");

                    intent.putExtra("groupType", groupType);
                    intent.putExtra("groupId", groupId);
                    intent.putExtra("groupName", groupName);

                    startActivityForResult(intent, 1);
                }
                break;
            case 1:
                if (Activity.RESULT_OK == resultCode && handler != null) {
                    cameraEnabled = false;
                    handler.sendEmptyMessageDelayed(6, 2000);
                }
                break;
            // The lock flag goes back to true on any result, even a cancelled one. The photo is
            // sent only on RESULT_OK with cameraPhoto set.
            case 0xFF00:
                ScreenLockouter.lockInBackground = true;
                if (resultCode == Activity.RESULT_OK && cameraPhoto != null) {
                    sendPhotoToFriends();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Key -1 deletes all secretary messages. For every other key, a bad group id is only logged
     * for the notification, and deletion still goes ahead. deleteGroupMessages must run before the
     * group row and its messages are deleted, because it reads both from the tables. Afterwards
     * the selection is emptied and a reload is posted.
     */
    private void deleteSelectedMessages() {
        NotificationCanceller notificationCanceller = new NotificationCanceller();
        ConcurrentHashMap<Integer, ChatGroupMessageItem> selectedItems = chatAdapter
                .getSelectedItems();
        for (Integer key : selectedItems.keySet()) {
            if (-1 == key) {
                SecretaryDao.deleteAllSecretary(getActivity());
            } else {
                ChatGroupMessageItem item = selectedItems.get(key);
                try {
                    notificationCanceller.cancelNotification(
                            getActivity(), item.group.groupType,
                            Long.parseLong(item.group.groupId),
                            Long.parseLong(item.group.groupOwnerId));
                } catch (NumberFormatException e) {
                    Logger.log("ChatFragment",
                            "number format exception groupId = "
                                    + item.group.groupId
                                    + " groupOwnerId = "
                                    + item.group.groupOwnerId + " type = "
                                    + item.group.groupType);
                }
                deleteGroupMessages(key.intValue());
                ChatGroupDao
                        .deleteChatGroup(key.intValue(), getActivity());
                ChatGroupMessageTableOperation.deleteAllMessage(key.intValue(), getActivity());
            }
        }
        // clear selection
        chatAdapter
                .setSelectedItems(new ConcurrentHashMap<Integer, ChatGroupMessageItem>());
        refreshList();
    }

    /**
     * Block sync status is reset for every group. Types 9 and 10 stop there. Other groups sort
     * their messages: own messages go into one id list, others are grouped by kexinId, and
     * received type 2 messages also delete the received photo. For example, own ids 11 and 12,
     * sender A with id 21 and sender B with ids 31 and 32 give self [11, 12] and friends {A: [21],
     * B: [31, 32]}.
     */
    private void deleteGroupMessages(int chatGroupId) {
        ChatGroup chatGroup = ChatGroupDao.getChatGroupById(getActivity(), chatGroupId);
        MessageBlockSync.resetGroupStatus(chatGroupId);
        // group type->9:physical number single chat; 10:virtual number
        // single chat
        if (chatGroup != null && 9 != chatGroup.groupType && 10 != chatGroup.groupType) {
            List<ChatGroupMessage> chatGroupMessages = ChatGroupMessageTableOperation
                    .getMessagesByChatGroupId(getActivity(), chatGroupId);
            List<Long> selfMessages = new ArrayList<Long>();
            HashMap<String, ArrayList<Long>> friendMessages = new HashMap<String, ArrayList<Long>>();
            for (ChatGroupMessage message : chatGroupMessages) {
                if (1 == message.isSelf) {
                    selfMessages.add(message.jucoreMsgId);
                } else {
                    if (friendMessages.containsKey(message.kexinId)) {
                        friendMessages.get(message.kexinId).add(message.jucoreMsgId);
                    } else {
                        ArrayList<Long> friendMessageIds = new ArrayList<Long>();
                        friendMessageIds.add(message.jucoreMsgId);
                        friendMessages.put(message.kexinId, friendMessageIds);
                    }
                    if (2 == message.messageType) {
                        ChatGroupMessageTableOperation.deleteMessageAndDeleteReceivedPhoto(message, getActivity());
                    }
                }
            }
            MsgSendUtil.sendBatchDelete(friendMessages);
            // Long.parseLong throws NumberFormatException if the group id is not numeric; nothing
            // here catches it.
            MsgSendUtil.sendSenderDelete(Long.parseLong(chatGroup.groupId), selfMessages, chatGroup.groupType);
        }
    }

    private void onSelectionCountChanged(int number) {
    }

    /**
     * Skips posting while a message 1 is already queued, so several broadcasts in a row cause one
     * reload.
     */
    private void scheduleRefresh() {
        if (!handler.hasMessages(1)) {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Runs on the main thread. Friend data updates trigger a reload only when the isDelete extra
     * is true. A deactivate broadcast disables the send buttons. A connection state broadcast
     * updates the banner at once, without the handler. The write-message guide action simulates a
     * tap on the write button when it exists.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastActions.ACTION_UPDATE_MESSAGES.equals(intent.getAction())
                    || "action_update_secretary".equals(intent.getAction())) {
                scheduleRefresh();
            } else if (BroadcastActions.UPDATE_FRIENDS_DATA.equals(intent
                    .getAction())) {
                FileLogger.log("ChatActivity  recevice  UPDATE_FRIENDS_DATA BroadcastReceiver");
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    boolean isDelete = bundle.getBoolean("isDelete");
                    if (isDelete) {
                        scheduleRefresh();
                    }
                }
            } else if (BroadcastActions.ACTION_DEACTIVATE
                    .equals(intent.getAction())) {
                Logger.log("ChatFragment", "---------------------be deactivate---------------");
                if (intent.getExtras() != null)
                    deactivatedUserId = intent.getExtras().getLong("userId");
                disableSendButtons();
            } else if (BroadcastActions.ACTION_GROUP_DELETED.equals(intent
                    .getAction())) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    long circleId = bundle.getLong("circleId");
                    scheduleRefresh();
                }
            } else if (BroadcastActions.ACTION_CHAT_SETTING_CHANGED
                    .equals(intent.getAction())) {
                Bundle ids = intent.getExtras();
                long userId = ids.getLong("id");
                scheduleRefresh();
            } else if (BroadcastActions.ACTION_CONNECTION_STATE
                    .equals(intent.getAction())) {
                updateConnectionState(getConnectionState());
            } else if ("action_guide_page_chat_view_change".equals(intent.getAction())) {
                toggleGuide(false);
            } else if (GuideKeys.ACTION_WRITE_MESSAGE.equals(intent.getAction())) {
                if (writeButton != null) {
                    writeButton.performClick();
                }
            }
        }
    };

    /**
     * Builds and shows a list menu, keeps it in currentDialog and returns it. Case 1 offers delete
     * and cancel for group types 2 and 3 only; for other types it breaks before showing anything.
     * Case 2 offers secretary deletion behind a second confirmation. Case 3 offers call, delete
     * and cancel for single chats.
     */
    public Dialog createDialog(int id, Bundle bundle) {
        String[] items;
        DialogInterface.OnClickListener onClickListener;

        final ChatGroupMessageItem item = (ChatGroupMessageItem) bundle
                .getSerializable("chatMessage");
        switch (id) {
            case 1:
                String confirmText = "";
                // Type 2 uses the generic confirm title and the mixed confirmation text, while
                // type 3 puts the row's name into both strings. Index 1 is always cancel, and only
                // index 0 acts.
                if (2 == item.group.groupType) {
                    items = new String[2];
                    items[0] = getActivity()
                            .getResources()
                            .getString(
                                    R.string.chat_long_click_delete_msg_confirm_title);
                    confirmText = getActivity()
                            .getResources()
                            .getString(
                                    R.string.chat_long_click_delete_msg_confirm_content_mix);
                } else if (3 == item.group.groupType) {
                    items = new String[2];
                    items[0] = getActivity()
                            .getResources()
                            .getString(
                                    R.string.chat_long_click_delete_msg,
                                    bundle.getString("name"));
                    confirmText = getActivity()
                            .getResources()
                            .getString(
                                    R.string.chat_long_click_delete_msg_confirm_content,
                                    bundle.getString("name"));
                } else {
                    break;
                }
                items[1] = getActivity().getResources().getString(
                        R.string.cancel);
                final String deleteConfirmText = confirmText;
                onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                confirmDelete(item, deleteConfirmText);
                                break;
                            default:
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity()).setItems(
                        items, onClickListener);
                builder.create();
                currentDialog = builder.show();
                break;
            case 2:
                items = new String[2];
                items[0] = getActivity()
                        .getResources()
                        .getString(
                                R.string.chat_long_click_delete_msg_confirm_title);
                items[1] = getActivity().getResources().getString(
                        R.string.cancel);
                onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                MessageDialog dialog2 = new MessageDialog(
                                        getActivity());
                                dialog2.setTitle(R.string.chat_long_click_delete_msg_confirm_title);
                                dialog2.setMessage(R.string.chat_long_click_delete_msg_confirm_content_mix);
                                // The button labelled yes, set through setNegativeButton, deletes
                                // every secretary message and posts a reload. The no button only
                                // closes the dialog.
                                dialog2.setNegativeButton(
                                        R.string.yes,
                                        new View.OnClickListener() {

                                            @Override
                                            public void onClick(View view) {
                                                SecretaryDao.deleteAllSecretary(getActivity());
                                                refreshList();
                                            }
                                        });
                                dialog2.setPositiveButton(
                                        R.string.no,
                                        null);
                                dialog2.show();
                                break;
                            default:
                                break;
                        }
                    }
                };
                builder = new AlertDialog.Builder(
                        getActivity()).setItems(
                        items, onClickListener);
                builder.create();
                currentDialog = builder.show();
                break;
            case 3:// single chat
                String name = "";
                // Virtual-number chats (type 10) show the contact name the adapter resolves from
                // the group id; the other types use the name tag from the row.
                if (10 == item.group.groupType) {
                    name = chatAdapter.getContactName(item.group.groupId);
                } else {
                    name = bundle.getString("name");
                }
                String call = getActivity().getResources().getString(
                        R.string.chat_long_click_call, name);
                String delete = getActivity().getResources().getString(
                        R.string.chat_long_click_delete_msg, name);
                final String deleteConfirmDialogText = getActivity()
                        .getResources()
                        .getString(
                                R.string.chat_long_click_delete_msg_confirm_content,
                                name);
                items = new String[3];
                items[0] = call;
                items[1] = delete;
                items[2] = getActivity().getResources().getString(
                        R.string.cancel);
                DialogInterface.OnClickListener onClickListener1 = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // The call routes by group type. Type 0 looks up the friend by
                                // group id and calls only when logged in and the friend exists;
                                // otherwise it shows a network error. Type 9 dials the group id.
                                // Type 10 opens a private call only if there is no network error
                                // and the owner's number has a stored phone entry; otherwise it
                                // shows an invalid-number tip.
                                if (item.group.groupType == 0) {
                                    Friend friend = AppDataManager.peekInstance()
                                            .getFriends()
                                            .findByUserId(
                                                    Long.parseLong(item.group.groupId));
                                    CallPlusManager.getInstance();
                                    CallPlusManager.setFriend(friend);
                                    if (account.isLoggedIn && friend != null)
                                        PhoneUtil.startCallActivity(getActivity(),
                                                friend, friend.getName());
                                    else {
                                        MessageDialog messageDialog = new MessageDialog(
                                                getActivity());
                                        messageDialog
                                                .setTitle(ws.cysano.privatecall.R.string.net_error_title);
                                        messageDialog
                                                .setMessage(ws.cysano.privatecall.R.string.net_error2);
                                        messageDialog
                                                .setSinglePositiveButton(
                                                        ws.cysano.privatecall.R.string.ok,
                                                        null);

                                        messageDialog.show();
                                    }
                                } else if (9 == item.group.groupType) {
                                    PhoneUtil
                                            .callNumber(
                                                    getActivity(),
                                                    item.group.groupId);
                                } else if (10 == item.group.groupType) {
                                    if (!PrivateNumberUtils.showNetErrorDialog(getActivity())) {
                                        if (PrivateNumberTableOperation
                                                .getFirstPhoneBean(String
                                                        .valueOf(AppDataManager
                                                                .peekInstance()
                                                                .getCurrentUserId()),
                                                        item.group.groupOwnerId) == null) {
                                            MessageDialog messageDialog = new MessageDialog(getActivity());
                                            messageDialog.setTitle(R.string.tip);
                                            messageDialog.setMessage(R.string.pn_my_phone_number_invalid);
                                            messageDialog.setSinglePositiveButton(R.string.ok, null);
                                            messageDialog.show();
                                        } else {
                                            Intent intent = new Intent(getActivity(), PrivateCallActivity.class);
                                            intent.putExtra("phoneNumber", item.group.groupId);
                                            intent.putExtra("targetCountryCode", PhoneNumberUtils.detectRegion(item.group.groupId));
                                            intent.putExtra("localNumber", item.group.groupOwnerId);
                                            intent.putExtra("localCountryCode", "1");
                                            startActivity(intent);
                                        }
                                    }
                                }
                                break;
                            case 1:
                                confirmDelete(item, deleteConfirmDialogText);
                                break;
                            default:
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder1 = new AlertDialog.Builder(
                        getActivity()).setItems(
                        items, onClickListener1);
                builder1.create();
                currentDialog = builder1.show();
                break;
            default:
                break;
        }
        // Applies to whichever dialog currentDialog holds after the switch.
        if (currentDialog != null)
            currentDialog.setCanceledOnTouchOutside(true);
        return currentDialog;
    }

    /**
     * On yes, the ids are parsed first. If the group id fails, both stay 0; if only the owner id
     * fails, the group id is kept. The notification is cancelled only when at least one id is
     * non-zero. Unlike deleteSelectedMessages, the group row is kept and only its data7 field is
     * set to -1. Chat albums are removed for group types 0 and 2, and then a reload and two
     * broadcasts follow.
     */
    private void confirmDelete(final ChatGroupMessageItem item, String deleteConfirmText) {
        MessageDialog messageDialog = new MessageDialog(getActivity());
        messageDialog.setTitle(R.string.chat_long_click_delete_msg_confirm_title);
        messageDialog.setMessage(deleteConfirmText);
        messageDialog.setNegativeButton(R.string.yes, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                NotificationCanceller notificationCanceller = new NotificationCanceller();
                long groupId = 0, groupOwnerId = 0;
                try {
                    groupId = Long.parseLong(item.group.groupId);
                    groupOwnerId = Long.parseLong(item.group.groupOwnerId);
                } catch (NumberFormatException ex) {
                    groupOwnerId = 0;
                }
                if (0 != groupId || 0 != groupOwnerId) {
                    notificationCanceller.cancelNotification(getActivity(), item.group.groupType, groupId,
                            groupOwnerId);
                }

                deleteGroupMessages(item.group.id);
                // delete messages
                ChatGroupMessageTableOperation
                        .deleteAllMessage(item.group.id, getActivity());
                // update group
                ChatGroupDao
                        .updateIntField(getActivity(), item.group.id, -1, "data7");
                if (2 == item.group.groupType || item.group.groupType == 0) {
                    AlbumDataDao.deleteChatAlbum(groupId, getActivity());
                }

                // refresh data
                refreshList();
                BroadcastActions.sendBroadcast(BroadcastActions.ACTION_MESSAGES_DELETED, getActivity());
                BroadcastActions.sendBroadcast(BroadcastActions.ACTION_MESSAGE_DATA_CHANGED, getActivity());
            }

        });
        messageDialog.setPositiveButton(R.string.no, null);
        messageDialog.show();
    }

    /**
     * Posts message 1 even when one is already queued, unlike scheduleRefresh, so the reload after
     * a delete is never skipped. arg1 is not read by ChatHandler.
     */
    private void refreshList() {
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = 0;
        handler.sendMessage(msg);
    }

    /**
     * Must run before registerCallbacks, which uses both jucore and clientCallback;
     * onActivityCreated runs before onResume, so this holds.
     */
    private void initCoreClient() {
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        clientCallback = new MyClientInstCallback(getActivity());
    }

    /**
     * Runs on every resume. The banner starts hidden and is checked again 5000 ms later through
     * message 555819300, so it can only appear after that delay or after a connection state
     * broadcast.
     */
    private void registerCallbacks() {
        clientCallback.registHandler(handler);
        jucore.registInstCallback(clientCallback);
        connectingLayout.setVisibility(View.GONE);
        handler.sendEmptyMessageDelayed(555819300, 5000);
    }

    /**
     * State 1 hides the banner and clears the disconnected flag. State 2 shows the banner with its
     * progress bar. State 3 shows it without the bar and shows the dialog before setting the flag,
     * so the dialog appears once for each disconnection until state 1 resets it. Afterwards, a
     * deactivated or logged-in account hides the banner and dialog whatever the state was.
     */
    private void updateConnectionState(int connectionState) {
        if (connectionState == 1) { // connected
            connectingLayout.setVisibility(View.GONE);
            dismissConnectingDialog();
            account.disconnected = false;
        } else if (connectionState == 2) { // connecting
            connectingLayout.setVisibility(View.VISIBLE);
            connectingBar.setVisibility(View.VISIBLE);
            connectingTitleView
                    .setText(ws.cysano.privatecall.R.string.friends_connecting);
            dismissConnectingDialog();
        } else if (connectionState == 3) { // disconnected
            connectingLayout.setVisibility(View.VISIBLE);
            connectingBar.setVisibility(View.GONE);
            connectingTitleView
                    .setText(ws.cysano.privatecall.R.string.Key_6078_disconnected);
            showDisconnectedDialog();
            account.disconnected = true;
        }
        if (account != null && (account.getOrCreateUserSettings().loadHasDeactivate(getActivity()) || account.isLoggedIn)) {
            connectingLayout.setVisibility(View.GONE);
            dismissConnectingDialog();
        }
    }

    private void dismissConnectingDialog() {
        // Skips dismissing while the activity is finishing, as well as when no dialog exists or it
        // is not showing.
        if (connectingDialog != null && connectingDialog.isShowing() && !getActivity().isFinishing()) {
            connectingDialog.dismiss();
        }
    }

    private void createDisconnectedDialog() {
        connectingDialog = new MessageDialog(getActivity());
        connectingDialog.setTitle(ws.cysano.privatecall.R.string.net_error_title);
        connectingDialog.setMessage(ws.cysano.privatecall.R.string.friends_disconnected);
        connectingDialog
                .setSinglePositiveButton(
                        ws.cysano.privatecall.R.string.ok, null);
    }

    /**
     * The dialog is created once and reused. It shows only while account.disconnected is still
     * false and the activity is not finishing.
     */
    private void showDisconnectedDialog() {
        if (account.disconnected == false) {
            if (connectingDialog == null)
                createDisconnectedDialog();
            if (!connectingDialog.isShowing() && !getActivity().isFinishing())
                connectingDialog.show();
        }
    }

    /**
     * No account or no network gives 3. Network with a logged-in account gives 1. Network without
     * login gives 2 when connectState is 1, 2 or 3, and 3 otherwise. For example, hasNetwork true,
     * isLoggedIn false and connectState 2 give 2, the connecting banner.
     */
    private int getConnectionState() {
        int result = 1;
        if (account != null && account.hasNetwork) {
            if (!account.isLoggedIn) {// not logged in
                if (account.isLoggedIn || !((account.connectState == 1
                        || account.connectState == 3 || account.connectState == 2))) {
                    result = 3;
                } else {
                    result = 2;
                }
            }
        } else {
            result = 3;
        }
        return result;
    }

    private void showGuidePage() {
        toggleGuide(true);
    }

    /**
     * Showing hides the conversation list. The guide page appears only while HAS_CHAT_MESSAGES was
     * never saved and the user has no private number: its stub is inflated on first use, a new
     * GuidePageController is created each time, and the empty view is hidden. In every other case
     * the empty view and the first layout appear instead. Hiding restores the list and hides both
     * the guide and the empty view.
     */
    private void toggleGuide(boolean showGuide) {
        if (showGuide) {
            outerLayout.setVisibility(View.GONE);
            if (!SettingDao.getBooleanSetting(GuideKeys.HAS_CHAT_MESSAGES, getActivity())) {
                if (!GuideManager.hasPrivateNumber()) {
                    if (guideLayout == null) {
                        guideLayout = (RelativeLayout) guideStub.inflate();
                    }
                    if (guideLayout.getVisibility() != View.VISIBLE) {
                        guideLayout.setVisibility(View.VISIBLE);
                    }
                    guidePage = new GuidePageController(getActivity(), guideLayout, 0);
                    guidePage.show();
                    if (emptyLayout != null) {
                        emptyLayout.setVisibility(View.GONE);
                    }
                } else {
                    showEmptyView();
                    showFirstLayout();
                }
            } else {
                showEmptyView();

                showFirstLayout();
            }
        } else {
            outerLayout.setVisibility(View.VISIBLE);
            if (guideLayout != null) {
                guideLayout.setVisibility(View.GONE);
            }
            if (emptyLayout != null) {
                emptyLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the last dialog shown by createDialog; createDialog returns it, and it is made to
     * close on an outside touch.
     */
    private AlertDialog currentDialog;
}
