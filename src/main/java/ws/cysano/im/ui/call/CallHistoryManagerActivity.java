/*
 * Runs the call history screen, which merges VoIP call records and private-number call history
 * into All and Missed tabs, with swipe and edit-mode deletion, a dial-pad entry, a connection
 * banner, and first-level guide panels when there is nothing to list. Every refresh goes through
 * loadCallHistory: it rebuilds allHistoryItems and missedHistoryItems from storage and posts
 * MSG_REFRESH_STATE, and uiHandler then picks the guide or the list and binds the adapter.
 * Broadcasts, onResume, deletions, clears and returning activity results all use that same reload.
 * editMode and selectedTab are the shared state behind each binding; they are changed first, and
 * the matching view update follows as a uiHandler message.
 */
package ws.cysano.im.ui.call;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.PrivateHistoryTable;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.analytics.AnalyticsTracker;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.calllog.CallRecord;
import ws.cysano.im.model.calllog.CallRecordList;
import ws.cysano.im.model.calllog.SortableItem;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendHistoryList;
import ws.cysano.im.model.friends.FriendMessage;
import ws.cysano.im.model.guide.GuideKeys;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.privatenumber.bean.HistoryBean;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.call.history.CallHistoryAdapter;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.contacts.PrivateContactDetailActivity;
import ws.cysano.im.ui.friends.SearchFriendActivity;
import ws.cysano.im.ui.friends.FriendDetailsActivity;
import ws.cysano.im.ui.friends.FriendVoipLogActivity;
import ws.cysano.im.ui.guide_page.FriendRequestAdapter;
import ws.cysano.im.ui.guide_page.GuidePageAddCysaNoFriendActivity;
import ws.cysano.im.ui.guide_page_new.GuidePageController;
import ws.cysano.im.ui.newfriends.PendingResult;
import ws.cysano.im.ui.others.ThreeButtonDialog;
import ws.cysano.im.ui.privatenumber.PrivateCallActivity;
import ws.cysano.im.ui.privatenumber.PrivateDialActivity;
import ws.cysano.im.ui.privatenumber.PrivateGetAPhoneNumberActivity;
import ws.cysano.im.ui.privatenumber.PrivateHistoryActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberSelectToUseActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.ui.view.StretchListView;
import ws.cysano.im.ui.view.swipeListView.SwipeMenu;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuCreator;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuItem;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuListView;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneBeanChecker;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

/**
 * Acts as its own click, scroll, list-item, swipe-menu and swipe listener; the swipe start and end
 * callbacks have empty bodies.
 */
public class CallHistoryManagerActivity extends BaseActivity implements OnClickListener, OnScrollListener, OnItemClickListener,
        SwipeMenuListView.OnMenuItemClickListener,
        SwipeMenuListView.OnSwipeListener {
    /**
     * Shared state from AppDataManager.peekInstance(); its connected, hasNetwork and connectState
     * fields drive the connection banner and the checks made before any call is placed.
     */
    private AppDataManager appData;
    /**
     * Rows of the All tab: every private-number history friend, then every VoIP record, sorted
     * after each load. fillRecordLists clears and refills it in place, so the field keeps the same
     * list object.
     */
    private List<SortableItem> allHistoryItems;
    /**
     * Rows of the Missed tab. fillRecordLists builds these from separate SortableItem objects, so
     * an entry here is not the same instance as its All-tab counterpart.
     */
    private List<SortableItem> missedHistoryItems;
    /**
     * Private-number history holders from appData.getCallHistoryFriends(true); replaced on each
     * load, and used by removeRecordRemotely to drop a deleted entry.
     */
    private FriendHistoryList friendList;
    /**
     * Created once in setupViews; each load clears it before asking it for records with details,
     * and every VoIP deletion or clear goes through it.
     */
    private CallRecordList callRecordManager;
    private UserProfile myUserInfo;

    /**
     * Holds MODE_DELETE_GONE or MODE_DELETE_VISIBLE. Only enterEditMode and exitEditMode change
     * it, and each posts its message only when the mode really changes, so repeated calls post no
     * duplicate view updates.
     */
    private int editMode = MODE_DELETE_GONE;
    /**
     * Holds TAB_ALL or TAB_MISSED; it decides which list is bound, which list a swipe-menu
     * position indexes into, and which history a clear removes.
     */
    private int selectedTab = TAB_ALL;
    /**
     * String form of the current user id, set in setupViews; every private-number table query and
     * delete is keyed by it.
     */
    private String localUserId = "";
    private String unusedText = "";

    //case guide hide dial text
    private boolean keypadVisible = false;

    //footer shown below the call list
    private LinearLayout footerContainer = null;
    /**
     * Tracks whether footerContainer is currently a footer of callHistoryListView, so
     * onScrollStateChanged adds it back only once after removing it.
     */
    private boolean footerAttached = false;

    /**
     * Count of private numbers, copied from the arg1 of MSG_REFRESH_STATE. It stays 0 until the
     * first load message is handled, so openDialPad takes its no-number branch before then.
     */
    private int localNumberCount = 0;
    private final static int MODE_DELETE_GONE = 0;
    private final static int MODE_DELETE_VISIBLE = 1;
    private final static int TAB_ALL = 0;
    private final static int TAB_MISSED = 1;
    private static final String TAG = "CallHistoryManagerActivity";
    /**
     * what codes for uiHandler; each case of handleMessage matches one of these values.
     */
    private final int MSG_REFRESH_STATE = 1;
    private final int MSG_DISMISS_PROGRESS = 2;
    private final int MSG_EXIT_EDIT_MODE = 3;
    private final int MSG_ENTER_EDIT_MODE = 4;
    private final int MSG_SHOW_ALL_LIST = 5;
    private final int MSG_SHOW_MISSED_LIST = 6;
    private final int MSG_CLEAR_ALL = 7;
    private final int MSG_CLEAR_MISSED = 8;
    private final int MSG_REFRESH_TAB = 9;
    private final int unusedMessageCode = 10;
    /**
     * Sent once, 5000 ms after each onResume; handleMessage does not send it again, so it updates
     * the banner a single time per resume.
     */
    private final int MSG_PERIODIC_REFRESH = 555819300;
    /**
     * Request codes for startActivityForResult. onActivityResult acts on
     * REQUEST_SELECT_PHONE_NUMBER, REQUEST_HISTORY_DETAIL and REQUEST_ADD_FRIEND; a
     * REQUEST_CHOOSE_VOIP_FRIEND result falls to the default case.
     */
    private final int REQUEST_SELECT_PHONE_NUMBER = 201;
    private final int REQUEST_HISTORY_DETAIL = 202;
    private final int REQUEST_CHOOSE_VOIP_FRIEND = 203;
    private final int REQUEST_ADD_FRIEND = 204;

    /**
     * Shows whichever tab list is current: setData receives the list with editMode and
     * selectedTab, while setMode alone switches the row controls when only the mode changes.
     */
    private CallHistoryAdapter callHistoryAdapter;

    private RelativeLayout dialPadLayout;
    private TextView dialPadText;

    private TextView dialPadIcon;

    /**
     * Opened by setupViews and before reloads or clears; closed when MSG_REFRESH_STATE,
     * MSG_CLEAR_ALL, MSG_CLEAR_MISSED or MSG_DISMISS_PROGRESS is handled.
     */
    private LoadingDialog progressDialog;
    private Jucore jucore;
    private IClientInstance clientInstance;
    /**
     * Gets uiHandler through registHandler in onResume and is then registered with jucore; onPause
     * calls jucore.unRegistInstCallback.
     */
    private MyClientInstCallback clientInstCallback;

    private SwipeMenuListView callHistoryListView;

    //guide page layout
    RelativeLayout guidePage3Layout;

    //guide page friend layout
    RelativeLayout guidePageFriendLayout;

    //guide page No support layout
    RelativeLayout guidePageNoSupportLayout;

    //no call history view
    RelativeLayout noCallFriendLayout;
    RelativeLayout callHistoryLayout;
    GuidePageController guidePageHelper;

    private ListView friendRequestListView;

    private View friendRequestFooter;

    private TextView friendRequestIdText;

    Button addFriendButton;

    private RelativeLayout topLayoutLeft;
    private RelativeLayout topLayoutRight;
    private TextView rightTextView;
    private LinearLayout allMissBar;
    private Button allButton;
    private Button missedButton;

    private RelativeLayout connectingLayout;
    private TextView connectingTitleText;
    private ProgressBar connectingProgressBar;

    private StretchListView friendListView;
    private TextView chooseDialFriendTitle;

    /**
     * Built on first need by initFriendsDialog and then reused, so showDisconnectedDialog and
     * hideDisconnectedDialog act on a single instance.
     */
    private MessageDialog friendsDisconnectedDialog;

    /**
     * Registered in registerListeners for nine actions and kept for the activity's whole life
     * until onDestroy. History, contact and friend updates reload the lists, the connect-state
     * action updates the banner, and the tab-switch action leaves edit mode.
     */
    private BroadcastReceiver callHistoryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ws.cysano.im.model.constant.ACTION_UPDATE_PSTN_CALL_HISTORY")
                    || action.equals("ws.cysano.im.model.constant.ACTION_UPDATE_VOIP_CALL_HISTORY")
                    || action.equals(BroadcastActions.actionUpdatePrivateContactInfo)) {
                // The progress dialog opens before the reload and is closed when uiHandler handles
                // the MSG_REFRESH_STATE that loadCallHistory posts.
                showProgress();
                loadCallHistory();
            } else if (action.equals("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS")) {
                // This action reloads without opening the progress dialog first.
                loadCallHistory();
                onHistoryLoaded();
            } else if (action.equals(BroadcastActions.actionUpdateFriendsData)) {
                loadCallHistory();
            } else if (BroadcastActions.actionConnectState.equals(action)) {
                // The state is computed from appData fields, not from the intent's extras.
                int connectState = getConnectionState();
                updateConnectionState(connectState);
            } else if ("ws.cysano.im.model.constant.ACTION_SWITCH_MAIN_TAB_HOST".equals(action)) {
                exitEditMode();
            } else if ("action_guide_page_call_view_change".equals(action)) {
                // nothing to do for this action
            } else if (GuideKeys.broadcastClickCallKeypadAfterBuyNumber.equals(action)) {

                //open the keypad after a number was bought
                String numberPhone = intent.getStringExtra(GuideKeys.buyNumberJumpKeypadPhoneNumber);

                // With no number in the extra, the simulated click runs onClick for the dial-pad
                // layout, including its double-click guard and the keypadVisible choice.
                if (StringUtil.isEmpty(numberPhone)) {
                    dialPadLayout.performClick();
                } else {
                    //offline: show an error dialog, otherwise start PrivateDialActivity
                    if (appData.connected) {
                        Intent dialPadIntent = new Intent(CallHistoryManagerActivity.this, PrivateDialActivity.class);
                        dialPadIntent.putExtra("localPhoneNumber", numberPhone);
                        startActivity(dialPadIntent);
                        // Passes the push-left animation ids to PendingResult after the dial
                        // activity starts.
                        updateNewFriendsBadge(R.anim.push_left_in, R.anim.push_left_out);
                    } else {
                        MessageDialog dialog = new MessageDialog(CallHistoryManagerActivity.this);
                        dialog.setTitle(R.string.net_error_title);
                        dialog.setMessage(R.string.net_error2);
                        dialog.setSinglePositiveButton(R.string.ok, null);
                        dialog.show();
                    }
                }
            }
        }
    };

	/**
	 * All view changes for this screen go through here. The handler is built while the activity is
	 * constructed on the main thread, so its messages and posted loads run on the main thread.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every case runs on the main thread, so the lists and fields read here cannot change
			// while a case runs.
			switch (msg.what) {
				case MSG_DISMISS_PROGRESS:
					hideProgress();
					break;
				// editMode was already changed by exitEditMode or enterEditMode; these cases only
				// update the header and hand the mode to the adapter.
				case MSG_EXIT_EDIT_MODE:
					topLayoutLeft.setVisibility(View.GONE);
					rightTextView.setText(R.string.edit);
					callHistoryAdapter.setMode(editMode);
					break;
				case MSG_ENTER_EDIT_MODE:
					topLayoutLeft.setVisibility(View.VISIBLE);
					rightTextView.setText(R.string.done);
					callHistoryAdapter.setMode(editMode);
					break;
				// Binds the current tab's list and hides the edit button when that list is empty;
				// showEmptyHint also leaves edit mode for an empty list.
				case MSG_SHOW_ALL_LIST:
					callHistoryAdapter.setData(allHistoryItems, editMode, selectedTab);
					showEmptyHint(allHistoryItems);
					break;
				case MSG_SHOW_MISSED_LIST:
					callHistoryAdapter.setData(missedHistoryItems, editMode, selectedTab);
					showEmptyHint(missedHistoryItems);
					break;
				// Order matters: the in-memory lists and adapter are emptied, edit mode is left,
				// other screens are told to refresh their counters, and only then does
				// loadCallHistory read storage again, posting a fresh MSG_REFRESH_STATE that picks
				// the guide or the list.
				case MSG_CLEAR_ALL:
					allHistoryItems.clear();
					missedHistoryItems.clear();
					callHistoryAdapter.clear();
					exitEditMode();
					sendUpdateBroadcast();
					loadCallHistory();
					hideProgress();
					break;
				// Only the Missed list is emptied here; clearHistory already deleted the missed
				// entries from storage, and the reload that follows rebuilds the All list without
				// them.
				case MSG_CLEAR_MISSED:
					missedHistoryItems.clear();
					callHistoryAdapter.clear();
					exitEditMode();
					sendUpdateBroadcast();
					loadCallHistory();
					hideProgress();
					break;
				case MSG_REFRESH_STATE:
					int localNumberCount = msg.arg1;
					int friendCount = msg.arg2;
					String editText = (String) msg.obj;
					// Kept in the field so the call icon and openDialPad can read the count
					// outside this message.
					CallHistoryManagerActivity.this.localNumberCount = localNumberCount;
					//第一层guide page#1-1/1-2/1-3
					final boolean isClosed = SettingDao.getBooleanSetting(GuideKeys.callGuide3ViewShowOnce, CallHistoryManagerActivity.this);
					// The guide is chosen only while it has not been closed and no records exist;
					// otherwise the list is shown. showCallRecords runs only with no private
					// numbers and at least one friend: arg1 = 0 with arg2 = 3 takes that branch,
					// while arg1 = 2 with any friend count shows the plain list.
					if (!isClosed && !GuideManager.isUsOrCaRegion(CallHistoryManagerActivity.this) && !GuideManager.hasPrivateNumber()
							&& !GuideManager.shouldShowAddFriendGuide() && !GuideManager.isCallGuideShown()
							&& !hasRecords()) {//当前国家非USA/Canada,没有private number，没有显示第一层/第二层guide,且没有call history,显示第一层
						showNoCallGuide();
					} else if (!isClosed && GuideManager.isUsOrCaRegion(CallHistoryManagerActivity.this)
							&& !GuideManager.hasFriendsOrPrivateNumber() && !GuideManager.isCallGuideShown()
							&& !hasRecords()) {//当前国家是USA/Canada,没有分配号码和好友，没有显示第一层/第二层guide,没有call history,显示第一层
						showNoCallGuide();
					} else if (localNumberCount > 0 && friendCount <= 0) {
						showCallList();
					} else if (localNumberCount <= 0 && friendCount > 0) {
						showCallRecords(localNumberCount, friendCount, editText, editMode, selectedTab);
					} else {
						showCallList();
					}
					// Every branch ends here, so each completed load closes the dialog opened by
					// showProgress.
					hideProgress();
					break;
				// Re-sends the tab's show message instead of binding directly, so the binding
				// happens on a later handler turn, after the swipe delete has updated both lists.
				case MSG_REFRESH_TAB:
					if (selectedTab == TAB_ALL) {
						uiHandler.sendEmptyMessage(MSG_SHOW_ALL_LIST);
					} else if (selectedTab == TAB_MISSED) {
						uiHandler.sendEmptyMessage(MSG_SHOW_MISSED_LIST);
					}
					break;
				// connection state update
				case 100000:
				case MSG_PERIODIC_REFRESH:
					int connectState = getConnectionState();
					updateConnectionState(connectState);
					break;
			}
		}
	};


    /**
     * Handles taps on views inside adapter rows; each view carries its SortableItem, or for the
     * dial-friend row its Friend, as its tag.
     */
    private View.OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            SortableItem record;
            switch (v.getId()) {
                case R.id.call_history_manager_item_delete:
                    record = (SortableItem) v.getTag();
                    if (record != null) {
                        // The record's count field is used as the row position whose swipe menu is
                        // opened.
                        callHistoryListView.openSwipeMenu(record.count);
                    }
                    break;
                case R.id.call_history_manager_item_icon_relativelayout:
                    record = (SortableItem) v.getTag();
                    onRecordClicked(record);
                    break;
                case R.id.call_history_manager_item_name_textView:
                    record = (SortableItem) v.getTag();
                    onRecordClicked(record);
                    break;
                case R.id.call_history_manager_item_call_icon_imageView:
                    record = (SortableItem) v.getTag();
                    if (record != null) {
                        if (appData.connected) {
                            // compareByName 1 marks an item holding a CallRecord and 2 one holding
                            // a Friend with a HistoryBean, as fillRecordLists sets them. A VoIP
                            // record whose friend can no longer be found is ignored.
                            if (record.compareByName == 1) {
                                long friendId = ((CallRecord) record.data).friendId;
                                Friend friend = appData.getFriends().getFriendById(friendId);
                                if (friend == null) {
                                    return;
                                }
                                // The callFromHistory flag is set on appData's network settings
                                // before the call activity starts.
                                appData.getNetworkSettings().callFromHistory = true;

                                PhoneUtil.startCallActivity(CallHistoryManagerActivity.this, friend, friend.getName());
                            } else if (record.compareByName == 2) {
                                Friend friend = (Friend) record.data;
                                HistoryBean historyBean = friend.historyBean;
                                // The history's local dial number is used only when the table
                                // reports it available for query_min; otherwise the
                                // unavailable-number dialog offers other numbers or a purchase.
                                if (PrivateNumberTableOperation.isNumberAvailable(localUserId, historyBean.dialNumber, "query_min")) {

                                    if (PhoneNumberUtils.isSpecialRegion(historyBean.areaCode) && historyBean.areaCode != historyBean.countryCode) {//the number's region does not match its country code
                                        ToastUtil.show(CallHistoryManagerActivity.this, getResources().getString(R.string.contact_phone_number_error));
                                        return;
                                    }
                                    String historyNumber = historyBean.dialNumber;
                                    PhoneBean phoneBean = PrivateNumberTableOperation.getFirstPhoneBean(localUserId, historyNumber);
                                    // When the checker accepts the bean, the user picks a number
                                    // from the filtered list and the choice returns to
                                    // onActivityResult under REQUEST_SELECT_PHONE_NUMBER;
                                    // otherwise the call starts at once with the history's own
                                    // local number and area code.
                                    if (PhoneBeanChecker.isPhoneBeanUsable(localNumberCount, phoneBean, "use_to_call")) {
                                        Intent intent = new Intent();
                                        intent.setClass(CallHistoryManagerActivity.this, PrivatePhoneNumberSelectToUseActivity.class);
                                        intent.putExtra("title", "query_min");
                                        // 得到号码
                                        ArrayList<PhoneBean> phoneBeanList = PrivateNumberTableOperation.queryPhoneNumbersFiltered(localUserId, "query_min", true);
                                        intent.putParcelableArrayListExtra("phone_list", phoneBeanList);
                                        intent.putExtra("historyBean", historyBean);
                                        intent.putExtra("extra_dest_type", 2);
                                        intent.putExtra("extra_dest_phone_number", historyBean.rawNumber);
                                        startActivityForResult(intent, REQUEST_SELECT_PHONE_NUMBER);
                                    } else {
                                        Intent intent = new Intent(CallHistoryManagerActivity.this, PrivateCallActivity.class);
                                        intent.putExtra("phoneNumber", historyBean.rawNumber);
                                        intent.putExtra("targetCountryCode", String.valueOf(historyBean.countryCode));
                                        // the local number
                                        intent.putExtra("localNumber", historyBean.dialNumber);
                                        intent.putExtra("localCountryCode", String.valueOf(historyBean.areaCode));
                                        startActivity(intent);
                                    }
                                } else {
                                    // number not available
                                    showNumberUnavailableDialog(historyBean, true);
                                }
                            }
                        } else {
                            MessageDialog dialog = new MessageDialog(CallHistoryManagerActivity.this);
                            dialog.setTitle(R.string.net_error_title);
                            dialog.setMessage(R.string.net_error2);
                            dialog.setSinglePositiveButton(R.string.ok, null);
                            dialog.show();
                        }
                    }
                    break;
                case R.id.friends_child_dial_relativelayout:
                    // Dial-friend rows call the tagged friend directly, without the connection
                    // check done for the call icon.
                    Friend friend = (Friend) v.getTag();
                    PhoneUtil.startCallActivity(CallHistoryManagerActivity.this, friend, friend.getName());
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Registered in onResume and unregistered in onPause, so it only acts while the screen is in
     * front.
     */
    private BroadcastReceiver friendAgreeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_guide_page_receive_friend_agree_request".equals(intent.getAction())) {
                // Acts only while the first-level guide shows its friend-request panel; in any
                // other state the broadcast is ignored.
                if (noCallFriendLayout.getVisibility() == View.VISIBLE && guidePageFriendLayout.getVisibility() == View.VISIBLE) {
                    AnalyticsReporter.sendEvent(CallHistoryManagerActivity.this, "Friends", "好友邀请等待—完成", null, 0L);
                    String friendName = intent.getExtras().getString("name");
                    MessageDialog messageDialog = new MessageDialog(CallHistoryManagerActivity.this);
                    messageDialog.setCancelable(false);
                    messageDialog.setTitle(R.string.Key_6518_congratulation);
                    messageDialog.setMessage(getString(R.string.Key_6519_friend_agree, friendName));
                    messageDialog.setSinglePositiveButton(R.string.password_confirm, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog cannot be cancelled, so this button is its only way out,
                            // and pressing it sends the broadcastSwitchTabHost action.
                            BroadcastActions.sendBroadcast(GuideKeys.broadcastSwitchTabHost, CallHistoryManagerActivity.this);
                        }
                    });
                    messageDialog.show();
                }
            }
        }
    };

    /**
     * Views are bound first because setupViews attaches the footer and adapter to them and
     * registerListeners hooks them. The static callHistoryCreated flag stays true from here until
     * onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_history_manager);
        bindViews();
        setupViews();
        registerListeners();
        AppDataManager.callHistoryCreated = true;
    }

    /**
     * Uses the same guide conditions as the first two branches of MSG_REFRESH_STATE, but evaluated
     * at once on resume against the lists left by the last load, so the guide can appear before
     * the new load finishes.
     */
    private void showNoCallGuideIfNeeded() {
        final boolean isClosed = SettingDao.getBooleanSetting(GuideKeys.callGuide3ViewShowOnce, CallHistoryManagerActivity.this);
        if (!isClosed && !GuideManager.isUsOrCaRegion(CallHistoryManagerActivity.this) && !GuideManager.hasPrivateNumber()
                && !GuideManager.shouldShowAddFriendGuide() && !GuideManager.isCallGuideShown()
                && !hasRecords()) {//当前国家非USA/Canada,没有private number，没有显示第一层/第二层guide,且没有call history,显示第一层
            showNoCallGuide();
        } else if (!isClosed && GuideManager.isUsOrCaRegion(CallHistoryManagerActivity.this)
                && !GuideManager.hasFriendsOrPrivateNumber() && !GuideManager.isCallGuideShown()
                && !hasRecords()) {//当前国家是USA/Canada,没有分配号码和好友，没有显示第一层/第二层guide,没有call history,显示第一层
            showNoCallGuide();
        }
    }

    /**
     * Registers the friend-agree receiver and the client callback, starts a reload and schedules
     * one banner check. The banner is hidden here and comes back only through a connect-state
     * broadcast or that delayed check.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerFriendAgreeReceiver();
        showNoCallGuideIfNeeded();
        loadCallHistoryAsync();
        clientInstCallback.registHandler(uiHandler);
        jucore.registInstCallback(clientInstCallback);
        connectingLayout.setVisibility(View.GONE);
        uiHandler.sendEmptyMessageDelayed(MSG_PERIODIC_REFRESH, 5000);
        callHistoryAdapter.notifyDataSetChanged();
    }

    private void registerFriendAgreeReceiver() {
        IntentFilter friendAgreeFilter = new IntentFilter("action_guide_page_receive_friend_agree_request");
        registerReceiver(friendAgreeReceiver, friendAgreeFilter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered; that
     * case is caught and ignored.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            unregisterReceiver(friendAgreeReceiver);
        } catch (IllegalArgumentException e) {
        }
        jucore.unRegistInstCallback();
    }

    @Override
    protected void onStop() {
        super.onStop();
        DoubleClickGuard.resetLastButton();
    }

    /**
     * callHistoryReceiver was registered once per action in registerListeners, and the single
     * unregisterReceiver call removes all of its filters. The adapter's loading is cancelled
     * before the static flag is cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (callHistoryReceiver != null) {
            unregisterReceiver(callHistoryReceiver);
        }
        if (callHistoryAdapter != null) {
            callHistoryAdapter.cancelLoading();
        }
        AppDataManager.callHistoryCreated = false;
    }

    /**
     * find views by id
     */
    private void bindViews() {
        progressDialog = new LoadingDialog(this);
        //first run page
        guidePage3Layout = (RelativeLayout) findViewById(R.id.guide_page_3_views);
        //friend listview layout
        guidePageFriendLayout = (RelativeLayout) findViewById(R.id.guide_page_friend_2);
        //No support phone country
        guidePageNoSupportLayout = (RelativeLayout) findViewById(R.id.guide_page_add_friend_no_support_phone_country);
        //no call history layout
        noCallFriendLayout = (RelativeLayout) findViewById(R.id.no_call_friend_rl);
        //call history layout
        callHistoryLayout = (RelativeLayout) findViewById(R.id.call_history_manager_rl);

        topLayoutLeft = (RelativeLayout) findViewById(R.id.top_layout_left);
        topLayoutRight = (RelativeLayout) findViewById(R.id.top_layout_right);
        rightTextView = (TextView) findViewById(R.id.call_history_manager_right_tv);

        allMissBar = (LinearLayout) findViewById(R.id.top_all_miss_bar);
        allButton = (Button) findViewById(R.id.all_btn);
        missedButton = (Button) findViewById(R.id.missed_btn);

        connectingLayout = (RelativeLayout) findViewById(R.id.top_layout_connecting);
        connectingTitleText = (TextView) findViewById(R.id.connectting_title_tv);
        connectingProgressBar = (ProgressBar) findViewById(R.id.connecting_bar);

        dialPadLayout = (RelativeLayout) findViewById(R.id.call_history_dial_pad_rl);
        dialPadText = (TextView) findViewById(R.id.dial_pad_tv);
        dialPadIcon = (TextView) findViewById(R.id.dial_pad_icon);

        callHistoryListView = (SwipeMenuListView) findViewById(R.id.call_history_manager_listView);

        //choose dial friend
        chooseDialFriendTitle = (TextView) findViewById(R.id.choose_dial_friend_title_tv);
        friendListView = (StretchListView) findViewById(R.id.friend_listView);

        // The footer is inflated once with explicit list layout params and wrapped in
        // footerContainer; the container is what gets added to and removed from the list.
        View view = getLayoutInflater().inflate(R.layout.view_call_his_manager_footer, null);
        footerContainer = new LinearLayout(this);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        footerContainer.addView(view);

        guidePageHelper = new GuidePageController(this, guidePage3Layout, 1);
        addFriendButton = (Button) findViewById(R.id.add_cysano_friend_top_left_btn);
    }


    /**
     * init variables
     */
    private void setupViews() {
        // The progress dialog opened here stays until the first MSG_REFRESH_STATE, from the load
        // started in onResume, is handled.
        showProgress();
        callRecordManager = new CallRecordList();
        allHistoryItems = new ArrayList<SortableItem>();
        missedHistoryItems = new ArrayList<SortableItem>();

        // The result is used right away with no null check, so this screen expects peekInstance to
        // return an instance.
        appData = AppDataManager.peekInstance();
        localUserId = String.valueOf(appData.getCurrentUserId());
        myUserInfo = appData.getOrCreateUserSettings();
        callHistoryAdapter = new CallHistoryAdapter(this, itemClickListener);
        // The footer is added before setAdapter, which older ListView versions require for
        // addFooterView; footerAttached records that it is in place.
        callHistoryListView.addFooterView(footerContainer);
        footerAttached = true;
        callHistoryListView.setAdapter(callHistoryAdapter);
        callHistoryListView.setDivider(null);
        // jucore and clientInstCallback are created here because onResume and onPause use them.
        initJucore();
        setupSwipeMenu();
    }

    private void initFriendsDialog() {
        friendsDisconnectedDialog = new MessageDialog(this);
        friendsDisconnectedDialog.setTitle(R.string.net_error_title);
        friendsDisconnectedDialog.setMessage(R.string.friends_disconnected);
        friendsDisconnectedDialog.setSinglePositiveButton(R.string.ok, null);
    }

    /**
     * hide the edit button and leave edit mode when the list is empty
     *
     */
    private void showEmptyHint(List<SortableItem> historyList) {
        if (historyList.isEmpty()) {
            topLayoutRight.setVisibility(View.GONE);
            exitEditMode();
        } else {
            topLayoutRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * show the call history list
     */
    private void showCallList() {
        // setCallListVisible hides the edit button first; showEmptyHint then shows it again only
        // for a non-empty list, so this order keeps the button hidden on an empty tab.
        noCallFriendLayout.setVisibility(View.GONE);
        callHistoryLayout.setVisibility(View.VISIBLE);
        setCallListVisible(true);

        if (selectedTab == TAB_ALL) {
            callHistoryAdapter.setData(allHistoryItems, editMode, selectedTab);
            showEmptyHint(allHistoryItems);
        } else {
            callHistoryAdapter.setData(missedHistoryItems, editMode, selectedTab);
            showEmptyHint(missedHistoryItems);
        }
    }

    /**
     * The editMode and selectedTab parameters shadow the fields; the handler passes the current
     * field values, so the binding matches showCallList. keypadVisible is set back to false, and
     * the label and icon are reset to match.
     */
    private void showCallRecords(int maxChooseCount, int friendsSize, String text, int editMode, int selectedTab) {
        noCallFriendLayout.setVisibility(View.GONE);
        callHistoryLayout.setVisibility(View.VISIBLE);

        //reset the keypad text
        this.keypadVisible = false;
        this.dialPadText.setText(R.string.Key_6023_open_keypad);
        this.dialPadIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_call_history_manager_keypad_selector));

        setCallListVisible(true);

        //for all/missed tab
        if (selectedTab == TAB_ALL) {
            callHistoryAdapter.setData(allHistoryItems, editMode, selectedTab);
            showEmptyHint(allHistoryItems);
        } else {

            callHistoryAdapter.setData(missedHistoryItems, editMode, selectedTab);
            showEmptyHint(missedHistoryItems);
        }
    }

    /**
     * switch between the call list and the dial friend list
     *
     * @param show true to show the call list
     */
    private void setCallListVisible(boolean show) {

        // topLayoutRight is hidden in both branches; callers that show the list rely on
        // showEmptyHint to bring it back.
        if (show) {
            callHistoryListView.setVisibility(View.VISIBLE);
            allMissBar.setVisibility(View.VISIBLE);
            topLayoutRight.setVisibility(View.GONE);

            chooseDialFriendTitle.setVisibility(View.GONE);
            friendListView.setVisibility(View.GONE);
        } else {
            callHistoryListView.setVisibility(View.GONE);
            allMissBar.setVisibility(View.GONE);
            topLayoutRight.setVisibility(View.GONE);
            chooseDialFriendTitle.setVisibility(View.VISIBLE);
            friendListView.setVisibility(View.VISIBLE);
        }
    }

    //第一层guide page#1-1
    private void showNoCallGuide() {
        callHistoryLayout.setVisibility(View.GONE);
        noCallFriendLayout.setVisibility(View.VISIBLE);
        updateFriendRequestGuide();
    }

    //第一层guide page#1-1/1-2/1-3
    private void updateFriendRequestGuide() {
        // Pending friend messages from GuideManager switch the guide to the friend-request panel;
        // a null or empty result falls back to the guide page 3 layout shown by guidePageHelper.
        ArrayList<FriendMessage> guideAppFriendMessageInfoList = GuideManager.loadContactGuideList();
        if (guideAppFriendMessageInfoList != null && guideAppFriendMessageInfoList.size() > 0) {
            guidePage3Layout.setVisibility(View.GONE);
            guidePageNoSupportLayout.setVisibility(View.GONE);
            guidePageFriendLayout.setVisibility(View.VISIBLE);
            showFriendRequests(guideAppFriendMessageInfoList);
        } else {
            guidePage3Layout.setVisibility(View.VISIBLE);
            guidePageNoSupportLayout.setVisibility(View.GONE);
            guidePageFriendLayout.setVisibility(View.GONE);
            guidePageHelper.show();
        }
    }

    //第一层guide page#1-2
    private void showFriendRequests(ArrayList<FriendMessage> appMessageList) {
        // Views are looked up on each call, and the adapter is replaced each time with the latest
        // messages.
        friendRequestIdText = (TextView) findViewById(R.id.friend_request_me_id_textview);
        if (myUserInfo != null) {
            friendRequestIdText.setText(getString(R.string.Key_6527_urid) + myUserInfo.kexinId);
        }

        friendRequestListView = (ListView) findViewById(R.id.friend_request_listview);
        FriendRequestAdapter adapter = new FriendRequestAdapter(appMessageList, CallHistoryManagerActivity.this);
        friendRequestListView.setAdapter(adapter);
        friendRequestListView.setDivider(null);

        // The footer count check keeps repeated guide refreshes from stacking several footers; the
        // footer's two buttons go to this activity's onClick.
        if (friendRequestListView.getFooterViewsCount() == 0) {
            friendRequestFooter = getLayoutInflater().inflate(R.layout.guide_page_friend_request_listview_footer, null);
            friendRequestFooter.findViewById(R.id.friend_request_add_friend_btn).setOnClickListener(this);
            friendRequestFooter.findViewById(R.id.friend_request_footer_private_number_textview).setOnClickListener(this);

            friendRequestListView.addFooterView(friendRequestFooter);
        }
    }

    private void initJucore() {
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        clientInstCallback = new MyClientInstCallback(this);
    }

    /**
     * @return 1==Fully Connected; 2=Connecting; 3=Disconnected
     */
    private int getConnectionState() {
        int state;
        if (appData.hasNetwork) {
            if (appData.connected) {
                state = 1;
            } else {
                // Not connected but with connectState 1, 2 or 3 counts as connecting (2); any
                // other connectState, or no network at all, counts as disconnected (3). For
                // example hasNetwork true, connected false and connectState 3 gives 2.
                if (!appData.connected && (appData.connectState == 1
                        || appData.connectState == 3
                        || appData.connectState == 2)) {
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

    /**
     * @param state: Fully Connected(::=1), Diconnected(::=3), Connecting(::=2)
     */
    private void updateConnectionState(int state) {
        // The disconnected dialog appears once per disconnection: state 3 shows it and then sets
        // disconnectedShown, which blocks further shows until state 1 clears the flag.
        if (state == 1) {
            connectingLayout.setVisibility(View.GONE);
            hideDisconnectedDialog();
            appData.disconnectedShown = false;
        } else if (state == 2) {
            connectingLayout.setVisibility(View.VISIBLE);
            connectingProgressBar.setVisibility(View.VISIBLE);
            connectingTitleText.setText(R.string.friends_connecting);
            hideDisconnectedDialog();
        } else if (state == 3) {
            connectingLayout.setVisibility(View.VISIBLE);

            connectingProgressBar.setVisibility(View.GONE);

            connectingTitleText.setText(R.string.Key_6078_disconnected);
            showDisconnectedDialog();
            appData.disconnectedShown = true;
        }
        // Runs after the state branches and overrides them: a deactivated account or a live
        // connection ends with the banner and dialog hidden, even after state 2 or 3.
        if (appData.getOrCreateUserSettings().loadHasDeactivate(CallHistoryManagerActivity.this) || appData.connected) {
            connectingLayout.setVisibility(View.GONE);
            hideDisconnectedDialog();
        }
    }

    /**
     * Rebuilds both tab lists from storage, then posts MSG_REFRESH_STATE with arg1 = private
     * number count, arg2 = friend count and obj = the domain name text. It runs on the main thread
     * from loadCallHistoryAsync, the receiver, the swipe delete,
     * MSG_CLEAR_ALL/MSG_CLEAR_MISSED and onActivityResult. It touches no views itself; all view
     * work waits until uiHandler handles the message.
     */
    private void loadCallHistory() {
        //获取friendsInfo、VoipStorage（safebox callHistory）
        if (friendList != null && friendList.size() > 0) {
            friendList.clear();
        }

        if (callRecordManager != null && callRecordManager.size() > 0) {
            callRecordManager.clear();
        }

        // refreshCounts runs before anything is read; friendList is then replaced by a new list
        // from appData, and callRecordManager, emptied above, is asked again for its records with
        // details.
        appData.refreshCounts();
        friendList = appData.getCallHistoryFriends(true);
        //返回包含详细信息的通话记录(CallRecord)
        LinkedList<CallRecord> details = callRecordManager.loadWithDetails(CallHistoryManagerActivity.this);
        fillRecordLists(friendList, callRecordManager, details);
        // Both lists are sorted with SortableItem's own ordering before binding, because
        // fillRecordLists appends private history first and VoIP records after it.
        Collections.sort(allHistoryItems);
        Collections.sort(missedHistoryItems);
        // These values travel in the message so the handler can choose the guide or the list
        // without querying storage again.
        int localNumberCount = PrivateNumberTableOperation.getPrivateNumberCount(localUserId);
        int friendsSize = appData.getFriends().size();
        String editText = PhoneUtil.getDomainName(CallHistoryManagerActivity.this);
        final Message msg = uiHandler.obtainMessage();
        msg.what = MSG_REFRESH_STATE;
        msg.arg1 = localNumberCount;
        msg.arg2 = friendsSize;
        msg.obj = editText;
        uiHandler.sendMessage(msg);
    }

    private void onHistoryLoaded() {
    }

    /**
     * Exceptions in the load are logged and dropped. The lists keep whatever state they
     * reached, and any progress dialog stays up until another MSG_REFRESH_STATE arrives.
     */
    private synchronized void loadCallHistoryAsync() {
        // post defers the load to a later main-thread turn, so onResume returns before the storage
        // reads run; the synchronized modifier only covers the posting itself.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    CallHistoryManagerActivity.this.loadCallHistory();
                    CallHistoryManagerActivity.this.onHistoryLoaded();
                } catch (Exception e) {
                    Logger.error(TAG, e.toString());
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Converts density-independent pixels with the display metrics; at density 2.0, dpToPx(90)
     * returns 180.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private void setupSwipeMenu() {
        // Each row gets the same single delete item, so onMenuItemClick only has to handle index
        // 0.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                deleteItem.setWidth(dpToPx(90));
                deleteItem.setTitle(getString(R.string.array_delete));
                deleteItem.setTitleSize(15);
                deleteItem.setBold(true);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
        callHistoryListView.setMenuCreator(creator);
    }

    /**
     * bind listeners
     */
    private void registerListeners() {
        topLayoutLeft.setOnClickListener(this);
        topLayoutRight.setOnClickListener(this);
        rightTextView.setOnClickListener(this);

        allButton.setOnClickListener(this);
        missedButton.setOnClickListener(this);

        connectingLayout.setOnClickListener(this);
        dialPadLayout.setOnClickListener(this);

        callHistoryListView.setOnItemClickListener(this);
        callHistoryListView.setOnMenuItemClickListener(this);
        callHistoryListView.setOnScrollListener(this);

        friendListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Friend friend = (Friend) parent.getItemAtPosition(position);
                openFriendDetail(friend);
            }
        });

        // The same receiver is registered once per action, each time with its own filter.
        IntentFilter callHistoryfilter = new IntentFilter("ws.cysano.im.model.constant.ACTION_UPDATE_VOIP_CALL_HISTORY");
        registerReceiver(callHistoryReceiver, callHistoryfilter);

        callHistoryfilter = new IntentFilter("ws.cysano.im.model.constant.ACTION_UPDATE_PSTN_CALL_HISTORY");
        registerReceiver(callHistoryReceiver, callHistoryfilter);

        callHistoryfilter = new IntentFilter("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        registerReceiver(callHistoryReceiver, callHistoryfilter);

        callHistoryfilter = new IntentFilter(BroadcastActions.actionUpdateFriendsData);
        registerReceiver(callHistoryReceiver, callHistoryfilter);

        callHistoryfilter = new IntentFilter(BroadcastActions.actionConnectState);
        registerReceiver(callHistoryReceiver, callHistoryfilter);

        callHistoryfilter = new IntentFilter("ws.cysano.im.model.constant.ACTION_SWITCH_MAIN_TAB_HOST");
        registerReceiver(callHistoryReceiver, callHistoryfilter);

        callHistoryfilter = new IntentFilter(BroadcastActions.actionUpdatePrivateContactInfo);
        registerReceiver(callHistoryReceiver, callHistoryfilter);

        callHistoryfilter = new IntentFilter("action_guide_page_call_view_change");
        registerReceiver(callHistoryReceiver, callHistoryfilter);

        callHistoryfilter = new IntentFilter(GuideKeys.broadcastClickCallKeypadAfterBuyNumber);
        registerReceiver(callHistoryReceiver, callHistoryfilter);
    }

    /**
     * The All list gets every friend in friendList and every record in callRecordList; the Missed
     * list gets friendList.friendsSorted and only the filtered records of callRecords. Private
     * items keep the call duration as their name and VoIP items the parsed time in milliseconds.
     */
    private void fillRecordLists(FriendHistoryList friendList, CallRecordList callRecordList, LinkedList<CallRecord> callRecords) {
        if (allHistoryItems != null && allHistoryItems.size() > 0) {
            allHistoryItems.clear();
        }
        if (missedHistoryItems != null && missedHistoryItems.size() > 0) {
            missedHistoryItems.clear();
        }

        //get private number call history list
        if (friendList != null) {
            SortableItem item;
            for (Friend friend : friendList) {
                item = new SortableItem();
                item.compareByName = 2;
                item.data = friend;
                item.name = String.valueOf(friend.historyBean.duration);
                allHistoryItems.add(item);
                int status = friend.historyBean.state;
            }

            if (friendList.friendsSorted != null && !friendList.friendsSorted.isEmpty()) {
                for (Friend friend : friendList.friendsSorted) {
                    item = new SortableItem();
                    item.compareByName = 2;
                    item.data = friend;
                    item.name = String.valueOf(friend.historyBean.duration);
                    missedHistoryItems.add(item);
                }
            }
        }

        //get voip call history list
        if (callRecordList != null) {
            // dateText must match yyyy-MM-dd HH:mm:ss; a record that fails to parse is skipped
            // with its stack trace printed, and the loop goes on with the rest.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long date;
            SortableItem item;
            for (CallRecord record : callRecordList) {
                try {
                    date = format.parse(record.dateText).getTime();

                    item = new SortableItem();
                    item.compareByName = 1;
                    item.data = record;
                    item.name = date + "";
                    allHistoryItems.add(item);

                    int status = record.type;
                    String durationFlag = record.durationText;
                    if (StringUtil.isEmpty(durationFlag)) {
                        durationFlag = "";
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            //filter details list
            if (callRecords != null && !callRecords.isEmpty()) {
                SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                for (CallRecord record : callRecords) {
                    try {
                        date = format2.parse(record.dateText).getTime();

                        item = new SortableItem();
                        item.compareByName = 1;
                        item.data = record;
                        item.name = date + "";

                        int status = record.type;
                        String durationFlag = record.durationText;
                        if (StringUtil.isEmpty(durationFlag)) {
                            durationFlag = "";
                        }
                        // A details record counts as missed only when its type is 1 or 4 and its
                        // duration text is exactly Declined or missed; an empty duration text was
                        // turned into an empty string above, so the comparison cannot fail on
                        // null.
                        if ((status == 1 || status == 4) && (durationFlag.equals("Declined") || durationFlag.equals("missed"))) {
                            missedHistoryItems.add(item);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The field changes at once, and the header and adapter follow when MSG_EXIT_EDIT_MODE is
     * handled; outside edit mode the call does nothing.
     */
    private void exitEditMode() {
        if (this.editMode == MODE_DELETE_VISIBLE) {
            this.editMode = MODE_DELETE_GONE;
            uiHandler.sendEmptyMessage(MSG_EXIT_EDIT_MODE);
        }
    }

    /**
     * enter edit mode when current mode is MODE_DELETE_GONE
     */
    private void enterEditMode() {
        if (this.editMode == MODE_DELETE_GONE) {
            this.editMode = MODE_DELETE_VISIBLE;
            uiHandler.sendEmptyMessage(MSG_ENTER_EDIT_MODE);
        }
    }

    private void selectAllTab() {
        // The buttons are restyled and the field is set before the show message is sent, because
        // the handler reads selectedTab when it binds; tapping the tab already selected does
        // nothing.
        if (this.selectedTab != TAB_ALL) {
            updateTabButtons(TAB_ALL);
            this.selectedTab = TAB_ALL;
            uiHandler.sendEmptyMessage(MSG_SHOW_ALL_LIST);

        }
    }

    private void selectMissedTab() {
        if (this.selectedTab != TAB_MISSED) {
            updateTabButtons(TAB_MISSED);
            this.selectedTab = TAB_MISSED;
            uiHandler.sendEmptyMessage(MSG_SHOW_MISSED_LIST);
        }
    }


    /**
     * The chosen tab gets the highlighted background and blue text and the other the plain
     * background and white text; any other value leaves both buttons as they are.
     */
    private void updateTabButtons(int tabToClick) {
        int blueText = getResources().getColor(R.color.title_blue);
        int whiteText = getResources().getColor(R.color.text_white);
        if (tabToClick == TAB_ALL) {
            allButton.setBackgroundResource(R.drawable.friend_top_tab1_on);
            allButton.setTextColor(blueText);
            missedButton.setBackgroundResource(R.drawable.friend_top_tab2);
            missedButton.setTextColor(whiteText);
        } else if (tabToClick == TAB_MISSED) {
            allButton.setBackgroundResource(R.drawable.friend_top_tab1);
            allButton.setTextColor(whiteText);
            missedButton.setBackgroundResource(R.drawable.friend_top_tab2_on);
            missedButton.setTextColor(blueText);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Clears the history of the tab currently shown, after the user confirms.
            case R.id.top_layout_left:
            case R.id.call_history_manager_left_tv:
                confirmClearHistory(selectedTab);
                break;
            case R.id.top_layout_right:
            case R.id.call_history_manager_right_tv:
                if (editMode == MODE_DELETE_VISIBLE) {
                    exitEditMode();
                } else if (editMode == MODE_DELETE_GONE) {
                    enterEditMode();
                }
                break;
            case R.id.all_btn:
                selectAllTab();
                break;
            case R.id.missed_btn:
                selectMissedTab();
                break;
            case R.id.call_history_dial_pad_rl:
                //guard against double clicks
                if (DoubleClickGuard.isFastDoubleClickOnButton(1000, R.id.call_history_dial_pad_rl)) {
                    break;
                } else {
                    if (keypadVisible) {
                        openVoipFriendChooser();
                    } else {
                        openDialPad();
                        // Edit mode is left 500 ms after the dial pad opens, through a runnable
                        // posted on the tapped view.
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                exitEditMode();
                            }
                        }, 500L);
                    }
                    break;
                }
            case R.id.choose_contacts_14_relativeLayout:
                openAddFriend();
                break;
            case R.id.choose_contacts_24_relativeLayout:
                AnalyticsTracker.setPrefix("ppnBuy_from_call_gp");
                openPrivateNumberPurchase();
                break;
            //copy the user's id
            case R.id.friend_request_copy_btn:
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.Key_6523_copy_id1);
                dialog.setMessage(R.string.Key_6525_copy_id2);
                dialog.setSinglePositiveButton(R.string.password_confirm, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The id is copied only when the user confirms, as text built from
                        // kexinId.
                        if (myUserInfo != null) {
                            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            // 将文本内容放到系统剪贴板里。
                            cm.setText("" + myUserInfo.kexinId);
                        }
                    }
                });
                dialog.show();
                break;
            case R.id.friend_request_add_friend_btn:
                Intent intent = new Intent();
                intent.setClass(this, GuidePageAddCysaNoFriendActivity.class);
                startActivity(intent);
                break;
            case R.id.friend_request_footer_private_number_textview:
                // The number manager opens when the user has an active number or refill is not
                // blocked; with neither, the tap does nothing.
                if (PrivateNumberTableOperation.hasActivePhoneNumber(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()))
                        || !PrivateNumberUtils.shouldBlockRefill(this)) {
                    startActivity(new Intent(this, PrivatePhoneNumberManagerActivity.class));
                }
                break;
            case R.id.no_friend_add_btn:
                startActivity(new Intent(this, SearchFriendActivity.class));
                break;

            default:
                break;
        }
    }


    /**
     * remove a record from the stored call history
     */
    private void removeRecordRemotely(SortableItem record, String localUserId) {
        // VoIP records with status 1 are removed for the whole friend and those with status 0 by
        // session id and number; any other status removes nothing. Private entries delete every
        // history row with that raw number for the user and drop the friend from friendList.
        // Neither tab list is changed here.
        if (record != null) {
            if (record.compareByName == 1) {
                CallRecord voipItem = (CallRecord) record.data;
                if (voipItem.status == 1) {
                    //voip
                    callRecordManager.removeByFriendId(voipItem.friendId, this);
                } else if (voipItem.status == 0) {
                    callRecordManager.removeBySessionAndNumber(voipItem.sessionId, voipItem.number, this);
                }
            } else if (record.compareByName == 2) {
                //pstn
                Friend friend = (Friend) record.data;
                PrivateHistoryTable.deleteHistory(localUserId, friend.historyBean.rawNumber);
                friendList.removeFriend(friend, this);
            }
        }
    }

    /**
     * clear the history of the given tab
     */
    private void clearHistory(int selectedTab) {
        // The All tab wipes both stores at once; the Missed tab deletes only the entries in
        // missedHistoryItems, one by one. removeRecordRemotely never changes missedHistoryItems,
        // so the iterator is not disturbed.
        if (selectedTab == TAB_ALL) {
            PrivateHistoryTable.deleteHistoryByUser(localUserId);
            callRecordManager.clearCallLog(this);
            uiHandler.sendEmptyMessage(MSG_CLEAR_ALL);
        } else if (selectedTab == TAB_MISSED) {
            Iterator<SortableItem> it = missedHistoryItems.iterator();
            while (it.hasNext()) {
                removeRecordRemotely(it.next(), localUserId);
            }
            uiHandler.sendEmptyMessage(MSG_CLEAR_MISSED);
        }
    }

    /**
     * ask before clearing the history of the given tab
     *
     */
    private void confirmClearHistory(final int selectedTab) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.info);
        dialog.setMessage(getString(R.string.Key_6012_clear_records));
        dialog.setPositiveButton(R.string.yes, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info(TAG, " clear history : mode = " + selectedTab);
                // The progress dialog opened here is closed by MSG_CLEAR_ALL or MSG_CLEAR_MISSED
                // once the storage is cleared.
                showProgress();
                clearHistory(selectedTab);

            }
        });
        dialog.setNegativeButton(R.string.no, null);
        dialog.show();

    }

    private void showProgress() {
        // Showing or dismissing a dialog while the activity is finishing can throw a window error,
        // so both helpers skip that case, and they also skip calls that would not change the
        // dialog's state.
        if (progressDialog != null && !progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * position indexes the list of the current tab; the item is then also removed from the other
     * list, which removes it only if that list holds an equal element.
     */
    @Override
    public void onMenuItemClick(int position, SwipeMenu menu, int index) {

        switch (index) {
            case 0: {
                SortableItem item = null;
                if (selectedTab == TAB_ALL) {
                    item = allHistoryItems.get(position);
                    allHistoryItems.remove(item);
                    missedHistoryItems.remove(item);
                } else if (selectedTab == TAB_MISSED) {
                    item = missedHistoryItems.get(position);
                    missedHistoryItems.remove(item);
                    allHistoryItems.remove(item);
                }
                removeRecordRemotely(item, localUserId);
                sendUpdateBroadcast();

                // When the All list becomes empty, for example after deleting its only entry, a
                // full reload runs so MSG_REFRESH_STATE can switch to the guide; otherwise only
                // the current tab is bound again.
                if (allHistoryItems.isEmpty()) {
                    loadCallHistory();
                } else {
                    uiHandler.sendEmptyMessage(MSG_REFRESH_TAB);
                }

                break;
            }
        }
    }

    @Override
    public void onSwipeEnd(int position) {
    }

    @Override
    public void onSwipeStart(int position) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_SELECT_PHONE_NUMBER:
                // Both the chosen number and the history extra are required; the call uses the
                // chosen number and its country code as the local side.
                if (RESULT_OK == resultCode && data != null) {
                    PhoneBean phoneBean = data.getParcelableExtra("phone_item");
                    HistoryBean historyBean = data.getParcelableExtra("historyBean");
                    if (phoneBean != null && historyBean != null) {
                        // pass the target information and local number
                        Intent intent = new Intent(CallHistoryManagerActivity.this, PrivateCallActivity.class);
                        intent.putExtra("phoneNumber", historyBean.rawNumber);
                        intent.putExtra("targetCountryCode", String.valueOf(historyBean.countryCode));
                        // the local number
                        intent.putExtra("localNumber", phoneBean.phoneNumber);
                        intent.putExtra("localCountryCode", String.valueOf(phoneBean.countryCode));
                        startActivity(intent);
                    }
                }
                break;
            case REQUEST_HISTORY_DETAIL:
                // Only RESULT_OK triggers a reload; any other result leaves the lists as they are.
                if (RESULT_OK == resultCode) {
                    loadCallHistory();
                }
                break;
            case REQUEST_ADD_FRIEND:
                if (RESULT_OK == resultCode) {
                    loadCallHistory();
                }
                break;
            default:
                break;
        }
    }

    /**
     * show dialog when number is unusable
     *
     * @param historyBean
     * @param callWithOtherNumber
     */
    private void showNumberUnavailableDialog(final HistoryBean historyBean, boolean callWithOtherNumber) {
        // Example: three query_min numbers, one of them the unavailable bean and one in another
        // country. Removing the bean and filtering by its country leaves one, so the second button
        // calls with it directly; with two left, it opens the selection page instead.
        int showOtherDialCount = 0;
        String cannotDialMessage = "";
        PhoneBean phoneBean = null;
        String historyNumber = historyBean.dialNumber;
        ArrayList<PhoneBean> otherNumbers = new ArrayList<PhoneBean>();

        phoneBean = PrivateNumberTableOperation.getFirstPhoneBean(localUserId, historyNumber);
        if (phoneBean != null) {
            // The message names the number by display name and local format when the bean exists,
            // otherwise by the raw dial number.
            String formattedNumber = phoneBean.displayName + phoneBean.formatLocalNumber();
            cannotDialMessage = getString(R.string.private_number_unuse, formattedNumber);
        } else {
            cannotDialMessage = getString(R.string.private_number_unuse, historyNumber);
        }

        otherNumbers = PrivateNumberTableOperation.queryPhoneNumbersFiltered(localUserId, "query_min", true);
        // remove relies on equals; when phoneBean is null no country filter follows, so every
        // query_min number counts as an alternative.
        otherNumbers.remove(phoneBean);

        if (phoneBean != null) {
            otherNumbers = PhoneNumberUtils.filterByCountry(phoneBean.countryCode, otherNumbers);
        }

        showOtherDialCount = otherNumbers.size();

        // When callWithOtherNumber is false the count is treated as zero, so only the two-button
        // dialog is shown.
        if ((callWithOtherNumber ? showOtherDialCount : 0) == 0) {//如果没有possible numbers，去掉中间按钮
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.info);
            dialog.setMessage(cannotDialMessage);
            dialog.setPositiveButton(R.string.private_number_check, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    openPrivateNumberPurchase();
                }
            });
            dialog.setNegativeButton(R.string.activation_dialog_cancel, null);
            dialog.show();
        } else {
            ThreeButtonDialog dialog = new ThreeButtonDialog(this);
            dialog.setTitle(R.string.info);
            dialog.setMessage(cannotDialMessage);
            dialog.setFirstButton(R.string.private_number_check, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    openPrivateNumberPurchase();
                }
            });

            if (callWithOtherNumber) {
                int other = showOtherDialCount;
                final int otherCount = other;
                final ArrayList<PhoneBean> numbersToUse = otherNumbers;

                dialog.setSecondButton(R.string.private_number_other_dial, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = null;
                        if (otherCount == 1) {
                            intent = new Intent();
                            intent.setClass(CallHistoryManagerActivity.this, PrivateCallActivity.class);
                            intent.putExtra("phoneNumber", historyBean.rawNumber);
                            intent.putExtra("targetCountryCode", String.valueOf(historyBean.countryCode));
                            // the local number
                            intent.putExtra("localNumber", numbersToUse.get(0).phoneNumber);
                            intent.putExtra("localCountryCode", String.valueOf(numbersToUse.get(0).countryCode));
                            startActivity(intent);
                        } else {
                            intent = new Intent();
                            intent.setClass(CallHistoryManagerActivity.this, PrivatePhoneNumberSelectToUseActivity.class);
                            intent.putExtra("title", "query_min");
                            intent.putParcelableArrayListExtra("phone_list", numbersToUse);
                            intent.putExtra("extra_dest_type", 2);
                            intent.putExtra("extra_dest_phone_number", historyBean.rawNumber);
                            intent.putExtra("historyBean", historyBean);
                            startActivityForResult(intent, REQUEST_SELECT_PHONE_NUMBER);
                        }
                    }
                });
            }

            dialog.setThirdButton(R.string.cancel, null);
            dialog.show();
        }
    }

    /**
     * Icon and name taps open the person behind the row: a VoIP friend that can no longer be found
     * gives null, and openFriendDetail then starts nothing. Hidden private friends open the
     * contact page, the others the private history page.
     */
    private void onRecordClicked(SortableItem record) {
        if (record != null) {
            if (record.compareByName == 1) {
                long friendId = ((CallRecord) record.data).friendId;
                Friend friend = appData.getFriends().getFriendById(friendId);
                openFriendDetail(friend);
            } else if (record.compareByName == 2) {
                Friend friend = (Friend) record.data;
                if (friend.isHidden) {
                    openContactDetail(friend);
                } else {
                    openHistoryDetail(friend.historyBean);
                }
            }
        }
    }

    /**
     * Row taps open call details instead: the VoIP log for a CallRecord, the private history page
     * for a Friend.
     */
    private void onRecordDetailClicked(SortableItem record) {
        if (record != null) {
            if (record.compareByName == 1) {
                openVoipLog((CallRecord) record.data);
            } else if (record.compareByName == 2) {
                Friend friend = (Friend) record.data;
                openHistoryDetail(friend.historyBean);
            }
        }
    }

    private void openHistoryDetail(HistoryBean hisBean) {
        if (hisBean != null) {
            Intent intent = new Intent(CallHistoryManagerActivity.this, PrivateHistoryActivity.class);
            intent.putExtra("history", hisBean);
            startActivityForResult(intent, REQUEST_HISTORY_DETAIL);
        }
    }

    private void openVoipLog(CallRecord record) {
        Intent intent = new Intent(CallHistoryManagerActivity.this, FriendVoipLogActivity.class);
        intent.putExtra("kexinId", record.friendId);
        // isHidden is true for records with status 0, the same status that removeRecordRemotely
        // deletes by session and number.
        intent.putExtra("isHidden", record.status == 0);
        startActivityForResult(intent, REQUEST_HISTORY_DETAIL);
    }

    /**
     * jump to FriendDetailsActivity
     *
     */
    private void openFriendDetail(Friend friend) {
        Intent intent = new Intent(this, FriendDetailsActivity.class);
        if (friend != null) {
            intent.putExtra("friendUserId", friend.userId);
            startActivity(intent);
        }
    }

    private void openContactDetail(Friend friend) {
        if (friend != null) {
            Intent intent = new Intent(CallHistoryManagerActivity.this, PrivateContactDetailActivity.class);
            intent.putExtra("from_friend_activity", false);
            intent.putExtra("contacts_id", friend.contactsId);
            intent.putExtra("contacts_from", true);
            startActivity(intent);
        }
    }

    /**
     * Passes the animation ids to PendingResult.setPending, only on API levels above DONUT.
     */
    private void updateNewFriendsBadge(final int enterAnim, final int exitAnim) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
            new Object() {
                public void apply(Activity activity, int enter, int exit) {
                    if (activity != null) {
                        PendingResult.setPending(enter, exit);
                    } else {
                        PendingResult.setPending(enter, exit);
                    }
                }
            }.apply(this, enterAnim, exitAnim);
        }
    }

    private void openAddFriend() {
        Intent intent = new Intent();
        intent.setClass(this, GuidePageAddCysaNoFriendActivity.class);
        startActivityForResult(intent, REQUEST_ADD_FRIEND);
        updateNewFriendsBadge(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * 进入套餐购买页
     */
    private void openPrivateNumberPurchase() {
        Intent intent = new Intent();
        intent.setClass(this, PrivateGetAPhoneNumberActivity.class);
        startActivity(intent);
    }

    /**
     * jump to PrivateDialActivity
     */
    private void openDialPad() {
        // Offline shows the network error dialog. With private numbers, a null bean from
        // selectPhoneForQuery leaves the tap without effect; an accepted bean opens the selection
        // page with just that number and an empty destination, otherwise the dial pad opens with
        // the bean's number. With no numbers, the dial pad opens in its add-number guide mode.
        if (appData.connected) {
            if (localNumberCount > 0) {
                PhoneBean phoneBean = PrivateNumberUtils.selectPhoneForQuery(this, "query_min", 1, "", "CallHistoryManagerActivity");
                if (phoneBean != null) {
                    if (PhoneBeanChecker.isPhoneBeanUsable(localNumberCount, phoneBean, "use_to_call")) {
                        // is avaible ,display the selection page
                        Intent intent = new Intent(this, PrivatePhoneNumberSelectToUseActivity.class);
                        intent.putExtra("title", "query_min");
                        intent.putExtra("extra_dest_type", 1);
                        ArrayList<PhoneBean> phoneBeans = new ArrayList<PhoneBean>();
                        phoneBeans.add(phoneBean);
                        intent.putParcelableArrayListExtra("phone_list", phoneBeans);

                        intent.putExtra("extra_dest_phone_number", "");
                        intent.putExtra("from", "CallHistoryManagerActivity");
                        startActivity(intent);
                    } else {
                        // dial from phone
                        Intent intent = new Intent(this, PrivateDialActivity.class);
                        String Localnumber = phoneBean.phoneNumber;
                        intent.putExtra("localPhoneNumber", Localnumber);
                        startActivity(intent);
                        updateNewFriendsBadge(R.anim.push_left_in, R.anim.push_left_out);
                    }
                }
            } else {
                Intent intent = new Intent(this, PrivateDialActivity.class);
                intent.putExtra("activityType", "AddPrivateNumberGuideActivity");
                startActivity(intent);
                updateNewFriendsBadge(R.anim.push_left_in, R.anim.push_left_out);
            }
        } else {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.net_error_title);
            dialog.setMessage(R.string.net_error2);
            dialog.setSinglePositiveButton(R.string.ok, null);
            dialog.show();
        }
    }

    private void openVoipFriendChooser() {
        Intent intent = new Intent(this, ChooseVoipDialFriendActivity.class);
        startActivityForResult(intent, REQUEST_CHOOSE_VOIP_FRIEND);
    }

    /**
     * Back only leaves edit mode; super.onBackPressed is not called, so outside edit mode the
     * press has no effect.
     */
    @Override
    public void onBackPressed() {
        if (this.editMode == MODE_DELETE_VISIBLE) {
            exitEditMode();
        }
    }


    private void showDisconnectedDialog() {
        // disconnectedShown lives in appData, so once set the dialog stays hidden until
        // updateConnectionState sees state 1.
        if (!appData.disconnectedShown) {
            if (friendsDisconnectedDialog == null) {
                initFriendsDialog();
            }
            if (!friendsDisconnectedDialog.isShowing() && !isFinishing()) {
                friendsDisconnectedDialog.show();
            }
        }
    }

    private void hideDisconnectedDialog() {
        if (friendsDisconnectedDialog != null && friendsDisconnectedDialog.isShowing() && !isFinishing()) {
            friendsDisconnectedDialog.dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row taps are ignored in edit mode. A tap on the footer gives a null item, which
        // onRecordDetailClicked ignores.
        if (this.editMode != MODE_DELETE_VISIBLE) {
            SortableItem item = (SortableItem) parent.getItemAtPosition(position);
            onRecordDetailClicked(item);
        }
    }

    //scroll state: keep the footer only while the list ends above the dial pad
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                // Acts only when scrolling stops with the last position visible. If the last
                // child's top lies below the dial pad's top, the footer is removed; if it lies
                // above and the footer is gone, the footer is added again and the list jumps to
                // its end. A last child at y = 1500 with the dial pad at y = 1400 removes the
                // footer.
                if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                    View lastChild = view.getChildAt(view.getChildCount() - 1);
                    if (lastChild != null) {
                        int[] location = new int[2];
                        lastChild.getLocationOnScreen(location);
                        int line = location[1] + 0;
                        int[] location2 = new int[2];
                        dialPadLayout.getLocationOnScreen(location2);
                        int line2 = location2[1] + 0;
                        if (line > line2) {
                            callHistoryListView.removeFooterView(footerContainer);
                            footerAttached = false;
                        } else {
                            if (!footerAttached) {
                                callHistoryListView.addFooterView(footerContainer);
                                callHistoryListView.setSelection(view.getCount());
                                footerAttached = true;
                            }
                        }
                    }
                }
                break;

            default:
                break;
        }
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    private void sendUpdateBroadcast() {
        Intent intent = new Intent(BroadcastActions.actionUpdateBottomCount);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(this.getPackageName());
        sendBroadcast(intent);
    }

    private boolean hasRecords() {
        // True when either list has at least one entry; before the first load both lists are
        // empty, so the guide checks see no records.
        return (allHistoryItems != null && !allHistoryItems.isEmpty()) || (missedHistoryItems != null && !missedHistoryItems.isEmpty());
    }
}
