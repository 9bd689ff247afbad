/*
 * Builds a call history screen that merges private number history and VoIP call records into an
 * All list and a Missed list, and falls back to friend request or guide views when the user has no
 * calls. onActivityCreated runs findViews, initData and bindListeners in that order. Each onResume
 * posts a load to uiHandler. loadCallHistory rebuilds both lists through fillCallItems, sorts them
 * and sends message 1, whose handler picks the view to show and hides the progress dialog. The
 * lists, editMode, tabIndex and privateNumberCount are shared between the click paths, the
 * broadcast receivers and the handler cases, and every delete or clear ends in a reload or in a
 * handler message that hands the adapter the list for the current tab.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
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
import ws.cysano.im.ui.view.BaseFragment;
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
 * Call history tab. It shows private number history entries (compareByName 2) and VoIP call
 * records (compareByName 1) under All and Missed tabs, or guide views when there is no history.
 * Data loads on the main thread through uiHandler, which also updates the views.
 */
public class CallHistoryManagerFragment extends BaseFragment implements View.OnClickListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, SwipeMenuListView.OnMenuItemClickListener, SwipeMenuListView.OnSwipeListener {

    /**
     * Set in initServices. onResume registers clientInstCallback with it and onPause unregisters,
     * so client callbacks reach uiHandler only while the fragment is resumed.
     */
    private Jucore jucore;
    private IClientInstance clientInstance;
    /**
     * Built once in initServices with the hosting activity. onResume hands it uiHandler through
     * registHandler before registering it with jucore.
     */
    private MyClientInstCallback clientInstCallback;

    /**
     * Shared application state from AppDataManager.peekInstance in initData. Its hasNetwork,
     * hasSession, connectState and disconnectedShown fields drive the connection banner and decide
     * whether calls may start.
     */
    private AppDataManager appState;

    /**
     * Created lazily by showDisconnected and then reused, so at most one disconnect dialog exists
     * per fragment.
     */
    private MessageDialog disconnectedDialog;

    // guide after friends agree
    private TextView chooseDialTitleText;
    /**
     * Shown only when setListVisible is given false. Its item click opens the friend detail screen
     * for the tapped Friend.
     */
    private StretchListView friendListView;


    /**
     * Inflated at most once, in showFriendRequestView. A ViewStub cannot be inflated a second
     * time, so that method inflates only while guidePageLayout is still null and afterwards reuses
     * the stored layout.
     */
    private ViewStub guidePageStub;

    /**
     * Settings object from getOrCreateUserSettings. Its kexinId is shown above the friend request
     * list and copied to the clipboard by the copy button.
     */
    private UserProfile userInfo;

    /**
     * Inflated only when the friend request list has no footer, so repeated calls to
     * showFriendRequests do not stack footers.
     */
    private View friendRequestFooter;
    /**
     * Guide container that is always toggled opposite to callHistoryLayout: showNoFriendView shows
     * it, and the list paths hide it.
     */
    RelativeLayout noCallFriendLayout;
    private ListView friendRequestListView;
    private TextView friendRequestIdText;

    // guide same page
    RelativeLayout guidePageLayout;

    /**
     * Shown when pending friend messages exist. friendAgreeReceiver checks that this view and
     * noCallFriendLayout are both visible before it shows its dialog.
     */
    RelativeLayout friendGuideLayout;
    RelativeLayout addFriendNoSupportLayout;
    RelativeLayout callHistoryLayout;
    /**
     * Created lazily in getGuidePageController from guidePageLayout, so the stub must be inflated
     * before the first call.
     */
    GuidePageController guidePageController;

    Button addFriendTopLeftButton;

    /**
     * Clear history button. Handler case 4 shows it when edit mode starts and case 3 hides it when
     * edit mode ends.
     */
    private View leftButtonView;
    /**
     * Same view as rightTextView. updateListVisibility hides it while the current tab's list is
     * empty and shows it otherwise.
     */
    private View rightActionView;
    private TextView rightTextView;

    /**
     * Holds the All and Missed buttons and is visible together with the call list.
     */
    private LinearLayout topAllMissBar;
    private Button allButton;
    private Button missedButton;

    /**
     * Connection banner. onResume hides it, and updateConnectionState shows or hides it after the
     * delayed state check.
     */
    private RelativeLayout connectingLayout;
    private TextView connectingTitleText;
    private ProgressBar connectingProgressBar;

    /**
     * Keypad button. A click opens the dialer or the friend chooser, and onScrollStateChanged
     * compares the last row against its screen position.
     */
    private RelativeLayout dialPadLayout;
    private TextView dialPadText;
    private TextView dialPadIcon;

    /**
     * Created in findViews before initData calls showProgress. Message 1 and handler cases 2, 7
     * and 8 dismiss it.
     */
    private LoadingDialog loadingDialog;

    /**
     * Swipeable list. Its single swipe action, index 0, deletes the row.
     */
    private SwipeMenuListView callHistoryListView;
    /**
     * Gets itemClickListener at construction, so clicks on row sub-views arrive there with the
     * row's SortableItem as the view tag.
     */
    private CallHistoryAdapter callHistoryAdapter;

    /**
     * Rebuilt on every load by getFriendHistory(true) after being cleared. deleteCallItem removes
     * private history entries through it.
     */
    private FriendHistoryList friendList;
    /**
     * Passed to fillCallItems as cList after loadWithDetails runs on it. It also performs
     * deletions by friend, by session and number, and full clears.
     */
    private CallRecordList callLogManager;

    /**
     * Created once in initData and cleared and refilled in place by fillCallItems. It holds items
     * from both sources, while missedCallItems holds only the missed subset.
     */
    private List<SortableItem> allCallItems;
    private List<SortableItem> missedCallItems;

    // 0:summaryMode, 1:editMode
    private int editMode = 0;
    // 0:allTab, 1:missedTab
    private int tabIndex = 0;

    /**
     * Current user id as a decimal string. It is the key for every private number and private
     * history table call here.
     */
    private String userIdString = "";
    private String emptyText = "";

    /**
     * Reset to false by showHistoryList. While true, a keypad click opens the VoIP friend chooser
     * instead of the dialer.
     */
    private boolean keypadOpen = false;

    /**
     * Wrapper around the footer view, so the same object can be added to and removed from the
     * list. footerAdded tracks whether it is currently attached.
     */
    private LinearLayout footerLayout = null;
    private boolean footerAdded = false;

    // number of private phone numbers
    private int privateNumberCount = 0;

    /**
     * Log tag for the load failure and the clear confirmation.
     */
    private static final String TAG = "CallHistoryManagerFragment";

    /**
     * requestCodeUseNumber results start a call with the chosen number. History and add-friend
     * results trigger a reload, and requestCodeChooseVoipFriend results fall through to the
     * default case.
     */
    private final int requestCodeUseNumber = 201;
    private final int requestCodeHistory = 202;
    private final int requestCodeChooseVoipFriend = 203;
    private final int requestCodeAddFriend = 204;

    /**
     * Main thread handler that owns every list and view update. It is created at field
     * initialization, so it exists before onActivityCreated and before any receiver fires.
     */
    private Handler uiHandler = new FragmentHandler(this);

    /**
     * Registered in bindListeners and unregistered only in onDestroy, so it keeps reacting while
     * the fragment is paused. It runs on the main thread, so the loadCallHistory calls here read
     * storage synchronously, unlike the load that onResume posts to uiHandler.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action below was registered separately in bindListeners, and only one branch
            // runs per broadcast.
            String action = intent.getAction();

            if (action.equals("ws.cysano.im.model.constant.ACTION_UPDATE_PSTN_CALL_HISTORY")
                    || action.equals("ws.cysano.im.model.constant.ACTION_UPDATE_VOIP_CALL_HISTORY")
                    || action.equals(BroadcastActions.actionUpdatePrivateContactInfo)) {
                // Shows progress first so the spinner covers the reload. The message 1 that
                // loadCallHistory sends is what hides it.
                showProgress();
                loadCallHistory();
            } else if (action.equals("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS")) {
                // Reloads without the spinner, so a package update refreshes the list quietly.
                loadCallHistory();
                refreshAfterLoad();
            } else if (action.equals(BroadcastActions.actionUpdateFriendsData)) {
                // Friend data changes can change names and which rows count as friends, so the
                // lists are rebuilt.
                loadCallHistory();
            } else if (BroadcastActions.actionConnectState.equals(action)) {
                // Recomputes the 1, 2 or 3 state from appState at once instead of waiting for the
                // delayed check.
                updateConnectionState(getConnectionState());
            } else if ("ws.cysano.im.model.constant.ACTION_SWITCH_MAIN_TAB_HOST".equals(action)) {
                // when switch to other bottom tab, cancel edit mode.
                exitEditMode();
            } else if ("action_guide_page_call_view_change".equals(action)) {
                // registered, but nothing to update here.
            } else if (GuideKeys.broadcastClickCallKeypadAfterBuyNumber.equals(action)) {
                // click call keypad button.
                String localNumber = intent.getStringExtra(GuideKeys.buyNumberJumpKeypadPhoneNumber);
                // With no number in the extra, performClick goes through onClick's keypad case, so
                // the double-click guard and the keypadOpen choice still apply.
                if (StringUtil.isEmpty(localNumber)) {
                    dialPadLayout.performClick();
                } else {
                    // Without a network only an error dialog is shown, and nothing is opened.
                    if (!appState.hasNetwork) {
                        MessageDialog messageDialog = new MessageDialog(getActivity());
                        messageDialog.setTitle(R.string.net_error_title);
                        messageDialog.setMessage(R.string.net_error2);
                        messageDialog.setSinglePositiveButton(R.string.ok, null);
                        messageDialog.show();
                    } else {
                        // The dial screen opens preset with the local number carried by the
                        // broadcast.
                        Intent dialNumberIntent = new Intent(getActivity(), PrivateDialActivity.class);
                        dialNumberIntent.putExtra("localPhoneNumber", localNumber);
                        startActivity(dialNumberIntent);
                        // Records the slide animation pair for the screen that was just started.
                        showNewFriendsPage(R.anim.push_left_in, R.anim.push_left_out);
                    }
                }
            }
        }
    };

    /**
     * Factory with no arguments. All state is set up later in onActivityCreated.
     */
    public static CallHistoryManagerFragment newInstance() {
        return new CallHistoryManagerFragment();
    }

    /**
     * Inflated without attaching to the container. Views are looked up in onActivityCreated,
     * because getView returns null until this method has returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_call_history_manager, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The order matters: initData adds the footer built in findViews and sets the adapter on
        // views found there, and receivers registered in bindListeners call loadCallHistory, which
        // needs appState and callLogManager from initData.
        super.onActivityCreated(savedInstanceState);

        // 1. views
        findViews();

        // 2. init data.
        initData();

        // 3. bind all events
        bindListeners();

        // Static flag that stays true from here until onDestroy sets it false.
        AppDataManager.callHistoryVisible = true;
    }

    /**
     * Runs the first two guide checks of handler case 1 before the load, using whatever the lists
     * hold from the previous load. On the first resume both lists are the empty ones from
     * initData, so hasCallItems is false.
     */
    private void updateEmptyView() {
        // Once this setting is true, neither guide condition is checked and the list view stays in
        // charge.
        boolean callGuide3ViewShowOnce = SettingDao.getBooleanSetting(GuideKeys.callGuide3ViewShowOnce, getActivity());
        if (callGuide3ViewShowOnce) {
            // had show guide_page3 before.

        } else {
            // add friend guide.
            if (!GuideManager.isUsOrCaRegion(getActivity()) && !GuideManager.hasPrivateNumber() && !GuideManager.shouldShowAddFriendGuide()
                    && !GuideManager.isCallGuideShown() && !hasCallItems()) {
                // Outside the US and Canada region, this needs no private number, no add-friend
                // guide pending, no call guide shown and no call items. For example, a new user
                // outside that region with nothing stored reaches this branch.
                showNoFriendView();
            }
            // private number guide shown below friend requests.
            else if (GuideManager.isUsOrCaRegion(getActivity()) && !GuideManager.hasFriendsOrPrivateNumber() && !GuideManager.isCallGuideShown() && !hasCallItems()) {
                // Inside the region, the guide shows only while the user has neither friends nor a
                // private number and no call items.
                showNoFriendView();
            }
        }
    }

    /**
     * Either list counts. A null list is treated as empty, so the check is false before initData
     * has run.
     */
    private boolean hasCallItems() {
        if ((allCallItems != null && !allCallItems.isEmpty()) || (missedCallItems != null && !missedCallItems.isEmpty())) {
            return true;
        }
        return false;
    }

    /**
     * The steps below run in order: receiver, early guide check, posted load, callback
     * registration, banner reset, and a delayed connection check.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so this receiver listens only while the fragment
        // is resumed.
        registerFriendAgreeReceiver();

        updateEmptyView();

        // Posted rather than run inline, so the load runs after onResume returns, on the same main
        // thread.
        loadCallHistoryAsync();

        // The handler must be set on the callback before jucore starts calling it.
        clientInstCallback.registHandler(uiHandler);
        jucore.registInstCallback(clientInstCallback);

        // The banner stays hidden for the first five seconds. The delayed message sent next
        // decides whether it reappears.
        connectingLayout.setVisibility(View.GONE);

        // request connection status after a delay
        uiHandler.sendEmptyMessageDelayed(555819300, 5000L);
        // Redraws the rows with the current data. The posted load has not run yet, so this shows
        // the previous lists.
        callHistoryAdapter.notifyDataSetChanged();
    }

    /**
     * A new IntentFilter is built on every resume. Registering the same receiver object again
     * replaces its earlier registration.
     */
    private void registerFriendAgreeReceiver() {
        IntentFilter filter = new IntentFilter("action_guide_page_receive_friend_agree_request");
        getActivity().registerReceiver(friendAgreeReceiver, filter);
    }

    /**
     * Only the friend-agree receiver and the client callback are dropped here. actionReceiver
     * stays registered until onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, and the empty catch keeps that from crashing the pause.
            getActivity().unregisterReceiver(friendAgreeReceiver);
        } catch (IllegalArgumentException e) {
        }

        jucore.unRegistInstCallback();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clears the remembered button, so the first keypad tap after returning is not treated as
        // a fast repeat.
        DoubleClickGuard.resetLastButton();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // One unregister removes actionReceiver for all nine filters registered in bindListeners.
        if (actionReceiver != null) {
            getActivity().unregisterReceiver(actionReceiver);
        }

        if (callHistoryAdapter != null) {
            // Stops the adapter's pending work, so nothing touches rows after the fragment is
            // destroyed.
            callHistoryAdapter.cancelLoading();
        }

        AppDataManager.callHistoryVisible = false;
    }

    private void findViews() {
        // Needs the view from onCreateView. Every lookup below fails if this runs before
        // onActivityCreated.
        View view = getView();
        // The dialog must exist before initData calls showProgress, because showProgress does
        // nothing while loadingDialog is null.
        loadingDialog = new LoadingDialog(getActivity());


        guidePageStub = (ViewStub) view.findViewById(R.id.guide_page_3_views_stub);
        friendGuideLayout = (RelativeLayout) view.findViewById(R.id.guide_page_friend_2);
        addFriendNoSupportLayout = (RelativeLayout) view.findViewById(R.id.guide_page_add_friend_no_support_phone_country);

        noCallFriendLayout = (RelativeLayout) view.findViewById(R.id.no_call_friend_rl);
        callHistoryLayout = (RelativeLayout) view.findViewById(R.id.call_history_manager_rl);
        leftButtonView = view.findViewById(R.id.call_history_manager_left_tv);
        leftButtonView.setOnClickListener(this);
        rightTextView = (TextView) view.findViewById(R.id.call_history_manager_right_tv);
        rightActionView = rightTextView;

        topAllMissBar = (LinearLayout) view.findViewById(R.id.top_all_miss_bar);
        allButton = (Button) view.findViewById(R.id.all_btn);
        missedButton = (Button) view.findViewById(R.id.missed_btn);

        connectingLayout = (RelativeLayout) view.findViewById(R.id.top_layout_connecting);
        connectingTitleText = (TextView) view.findViewById(R.id.connectting_title_tv);
        connectingProgressBar = (ProgressBar) view.findViewById(R.id.connecting_bar);

        dialPadLayout = (RelativeLayout) view.findViewById(R.id.call_history_dial_pad_rl);
        dialPadText = (TextView) view.findViewById(R.id.dial_pad_tv);
        dialPadIcon = (TextView) view.findViewById(R.id.dial_pad_icon);

        callHistoryListView = (SwipeMenuListView) view.findViewById(R.id.call_history_manager_listView);

        // guide after friends agree.
        chooseDialTitleText = (TextView) view.findViewById(R.id.choose_dial_friend_title_tv);
        friendListView = (StretchListView) view.findViewById(R.id.friend_listView);

        // initial footerLayout
        View footer = getActivity().getLayoutInflater().inflate(R.layout.view_call_his_manager_footer, null);
        // The footer is inflated with no parent, so it gets explicit list layout params before
        // being wrapped. The wrapper is the view that gets added to and removed from the list.
        footerLayout = new LinearLayout(getActivity());
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        footerLayout.addView(footer);

        addFriendTopLeftButton = (Button) view.findViewById(R.id.add_cysano_friend_top_left_btn);

        // guide page friend request.
        View copyBtn = footer.findViewById(R.id.friend_request_copy_btn);
        // The copy button is looked up inside the footer and wired only if that layout contains
        // it.
        if (copyBtn != null)
            copyBtn.setOnClickListener(this);
    }

    private void initData() {
        // Stays visible until the first message 1 reaches the handler.
        showProgress();

        callLogManager = new CallRecordList();

        // These two list objects live for the fragment's lifetime. Loads clear and refill them
        // instead of replacing them.
        allCallItems = new ArrayList<SortableItem>();
        missedCallItems = new ArrayList<SortableItem>();

        // The current user id and the settings object are read once here. They are not refreshed
        // if the user changes while the fragment is alive.
        appState = AppDataManager.peekInstance();
        userIdString = String.valueOf(appState.getCurrentUserId());
        userInfo = appState.getOrCreateUserSettings();

        callHistoryAdapter = new CallHistoryAdapter(getActivity(), itemClickListener);

        // The footer is added before setAdapter, because older Android versions reject
        // addFooterView after an adapter is set. footerAdded starts true to match.
        callHistoryListView.addFooterView(footerLayout);
        footerAdded = true;

        callHistoryListView.setAdapter(callHistoryAdapter);

        // hide default divider.
        callHistoryListView.setDivider(null);

        // jucore and clientInstCallback must exist before onResume registers them.
        initServices();

        // Installs the delete action used by onMenuItemClick.
        setupSwipeMenu();
    }

    /**
     * One OK button with no action, so confirming only closes the dialog.
     */
    private void createDisconnectedDialog() {
        disconnectedDialog = new MessageDialog(getActivity());
        disconnectedDialog.setTitle(R.string.net_error_title);
        disconnectedDialog.setMessage(R.string.friends_disconnected);
        disconnectedDialog.setSinglePositiveButton(R.string.ok, null);
    }

    /**
     * An empty tab has nothing to edit, so the Edit action is hidden and edit mode is left.
     * exitEditMode only acts when editMode is 1.
     */
    private void updateListVisibility(List<SortableItem> sourceList) {
        if (sourceList.isEmpty()) {
            rightActionView.setVisibility(View.GONE);
            exitEditMode();
        } else {
            rightActionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * setListVisible(true) hides rightActionView, and updateListVisibility then shows it again if
     * the tab has rows, so these two calls must stay in this order.
     */
    private void showCallHistoryList() {
        noCallFriendLayout.setVisibility(View.GONE);
        callHistoryLayout.setVisibility(View.VISIBLE);
        setListVisible(true);
        if (tabIndex == 0) {
            callHistoryAdapter.setData(allCallItems, editMode, tabIndex);
            updateListVisibility(allCallItems);
        } else {
            callHistoryAdapter.setData(missedCallItems, editMode, tabIndex);
            updateListVisibility(missedCallItems);
        }
    }

    /**
     * Shows the list like showCallHistoryList and also resets the keypad label, icon and
     * keypadOpen to closed. The editMode and tabIndex it reads are the parameters passed in by
     * handler case 1.
     */
    private void showHistoryList(int priCount, int friendCount, String countryCode, int editMode, int tabIndex) {
        noCallFriendLayout.setVisibility(View.GONE);
        callHistoryLayout.setVisibility(View.VISIBLE);
        keypadOpen = false;
        dialPadText.setText(R.string.Key_6023_open_keypad);
        dialPadIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_call_history_manager_keypad_selector));
        setListVisible(true);

        if (tabIndex == 0) {
            callHistoryAdapter.setData(allCallItems, editMode, tabIndex);
            updateListVisibility(allCallItems);
        } else {
            callHistoryAdapter.setData(missedCallItems, editMode, tabIndex);
            updateListVisibility(missedCallItems);
        }
    }

    /**
     * The list with its tab bar and the friend chooser title with its list are shown alternately.
     * rightActionView is hidden in both cases and restored by updateListVisibility.
     */
    private void setListVisible(boolean visible) {
        if (visible) {
            callHistoryListView.setVisibility(View.VISIBLE);
            topAllMissBar.setVisibility(View.VISIBLE);
            rightActionView.setVisibility(View.GONE);

            chooseDialTitleText.setVisibility(View.GONE);
            friendListView.setVisibility(View.GONE);
        } else {
            callHistoryListView.setVisibility(View.GONE);
            topAllMissBar.setVisibility(View.GONE);
            rightActionView.setVisibility(View.GONE);

            chooseDialTitleText.setVisibility(View.VISIBLE);
            friendListView.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Hides the call list, shows the guide container, then decides which guide to fill.
     */
    private void showNoFriendView() {
        callHistoryLayout.setVisibility(View.GONE);
        noCallFriendLayout.setVisibility(View.VISIBLE);
        showFriendRequestView();
    }

    /**
     * Pending friend messages get the request list. Otherwise the stub guide page is inflated once
     * and shown through its controller.
     */
    private void showFriendRequestView() {
        ArrayList<FriendMessage> friendMessageList = GuideManager.loadContactGuideList();

        // A null or empty result selects the guide page branch.
        if (friendMessageList != null && friendMessageList.size() > 0) {
            if (guidePageLayout != null) {
                guidePageLayout.setVisibility(View.GONE);
            }
            addFriendNoSupportLayout.setVisibility(View.GONE);
            friendGuideLayout.setVisibility(View.VISIBLE);
            showFriendRequests(friendMessageList);
        } else {
            addFriendNoSupportLayout.setVisibility(View.GONE);
            friendGuideLayout.setVisibility(View.GONE);
            if (guidePageLayout == null) {
                // Inflated only on the first pass. Later passes reuse the stored layout and just
                // make it visible.
                guidePageLayout = (RelativeLayout) guidePageStub.inflate();
            }
            guidePageLayout.setVisibility(View.VISIBLE);
            getGuidePageController().show();
        }
    }

    /**
     * The controller keeps the layout it was built with, so it must be created after
     * guidePageLayout is set.
     */
    private GuidePageController getGuidePageController() {
        if (guidePageController == null) {
            guidePageController = new GuidePageController(getActivity(), guidePageLayout, 1);
        }

        return guidePageController;
    }

    /**
     * Builds a new adapter on every call, so the list always reflects the messages just loaded.
     */
    private void showFriendRequests(ArrayList<FriendMessage> friendMessageList) {
        View view = getView();
        friendRequestIdText = (TextView) view.findViewById(R.id.friend_request_me_id_textview);
        if (userInfo != null) {
            // The user's id is added after the label text. With userInfo null the label keeps its
            // layout text.
            friendRequestIdText.setText(getString(R.string.Key_6527_urid) + userInfo.kexinId);
        }

        friendRequestListView = (ListView) view.findViewById(R.id.friend_request_listview);
        FriendRequestAdapter friendRequestAdapter = new FriendRequestAdapter(friendMessageList, getActivity());
        friendRequestListView.setAdapter(friendRequestAdapter);

        // hide default divider.
        friendRequestListView.setDivider(null);

        // A footer count of 0 means this is the first pass, so the footer stays added only once
        // and always sits after the request rows.
        if (friendRequestListView.getFooterViewsCount() == 0) {
            // add footer here, to make sure it is always last item.
            friendRequestFooter = getActivity().getLayoutInflater().inflate(R.layout.guide_page_friend_request_listview_footer, null);
            // Both footer controls route to onClick: one opens the add-friend screen, the other
            // opens private number management.
            friendRequestFooter.findViewById(R.id.friend_request_add_friend_btn).setOnClickListener(this);
            friendRequestFooter.findViewById(R.id.friend_request_footer_private_number_textview).setOnClickListener(this);
            friendRequestListView.addFooterView(friendRequestFooter);
        }
    }

    /**
     * Caches the Jucore singleton and makes the callback that onResume registers.
     */
    private void initServices() {
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        clientInstCallback = new MyClientInstCallback(getActivity());
    }

    /**
     * @return 1, networkConnected; 2, networkConnecting; 3,
     *         networkDisconnected.
     */
    private int getConnectionState() {
        int result = 0;
        // Worked cases: with a session and a network the result is 1. With a session, no network
        // and connectState 1, 2 or 3 the result is 2. With a session, no network and connectState
        // 0 it is 3. With no session it is always 3.
        if (appState.hasSession) {
            if (appState.hasNetwork) {
                result = 1;
            } else {
                if (!appState.hasNetwork
                        && (appState.connectState == 1 || appState.connectState == 3 || appState.connectState == 2)) {
                    result = 2;
                } else {
                    result = 3;
                }
            }
        } else {
            result = 3;
        }

        return result;
    }

    /**
     * State 3 marks disconnectedShown true and state 1 resets it, so the disconnect dialog appears
     * once per disconnect rather than on every check.
     */
    private void updateConnectionState(int state) {
        // State 1 hides both the banner and the dialog and re-arms the dialog for the next
        // disconnect.
        if (state == 1) {
            connectingLayout.setVisibility(View.GONE);
            hideDisconnected();
            appState.disconnectedShown = false;
        } else if (state == 2) {
            connectingLayout.setVisibility(View.VISIBLE);
            connectingProgressBar.setVisibility(View.VISIBLE);
            connectingTitleText.setText(R.string.friends_connecting);
            hideDisconnected();
        } else if (state == 3) {
            // State 3 hides the spinner and shows the disconnected text. showDisconnected runs
            // before the flag is set, so it still sees the previous value.
            connectingLayout.setVisibility(View.VISIBLE);
            connectingProgressBar.setVisibility(View.GONE);
            connectingTitleText.setText(R.string.Key_6078_disconnected);
            showDisconnected();
            appState.disconnectedShown = true;
        }

        // 如果已经被删除了，就不需要显示这个界面
        if (appState.getOrCreateUserSettings().loadHasDeactivate(getActivity()) || appState.hasNetwork) {
            // Applied after the state branches, so a deactivated account or a present network
            // always ends with the banner and dialog hidden, whatever state was passed.
            connectingLayout.setVisibility(View.GONE);
            hideDisconnected();
        }
    }

    /**
     * Rebuilds both tab lists from storage and reports counts through message 1. All view updates
     * happen in the handler. This method is reached through uiHandler from
     * loadCallHistoryAsync, and directly on the main thread from the receiver, handler cases 7 and
     * 8, onMenuItemClick and onActivityResult.
     */
    private void loadCallHistory() {
        /**
         * 清空，清除可能存在的未清空的数据，防止数据累加
         */
        if (friendList != null && friendList.size() > 0) {
            friendList.clear();
        }

        if (callLogManager != null && callLogManager.size() > 0) {
            callLogManager.clear();
        }

        // Counts are refreshed before the friend history is read, so both come from the same
        // moment.
        appState.refreshCounts();
        friendList = appState.getFriendHistory(true);
        // Returns a separate list of detailed records. fillCallItems takes callLogManager itself
        // as cList and the returned list as vtList.
        LinkedList<CallRecord> vtList = callLogManager.loadWithDetails(getActivity());
        fillCallItems(friendList, callLogManager, vtList);

        // Each list is sorted in place with SortableItem's own ordering, after both sources have
        // been merged by fillCallItems.
        Collections.sort(allCallItems);
        Collections.sort(missedCallItems);

        // Number of private numbers stored for the user. Handler case 1 copies it into
        // privateNumberCount, which gates the dialer and the calls started from rows.
        int priCount = PrivateNumberTableOperation.getPrivateNumberCount(userIdString);
        final int friendCount = appState.getFriends().size();
        final String code = PhoneUtil.getDomainName(getActivity());

        // arg1 carries priCount, arg2 carries friendCount and obj carries the domain code. Case 1
        // unpacks them in that order, and sending through the queue delays the view update to a
        // later main loop pass even when the caller is already on the main thread.
        Message message = uiHandler.obtainMessage();
        message.what = 1;
        message.arg1 = priCount;
        message.arg2 = friendCount;
        message.obj = code;

        uiHandler.sendMessage(message);
    }

    private void refreshAfterLoad() {
    }

    /**
     * Each call posts the load to uiHandler. An exception is logged and swallowed, so a failed load sends
     * no message 1, and the list and progress dialog keep their previous state.
     */
    private synchronized void loadCallHistoryAsync() {
        // Runs loadCallHistory inside a try, so the thrown exception is caught here and not by the
        // main looper.
        Runnable loadThread = new Runnable() {
            public void run() {
                try {
                    loadCallHistory();
                    refreshAfterLoad();
                } catch (Exception e) {
                    Logger.error(TAG, e.toString());
                    e.printStackTrace();
                }
            }
        };

        uiHandler.post(loadThread);
    }

    /**
     * Converts density-independent pixels with the device display metrics. For example, 90 dp on a
     * screen with density 2.0 gives 180 px.
     */
    private int dipToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Every row gets the same single menu with one delete item, index 0, which is the only index
     * onMenuItemClick handles.
     */
    private void setupSwipeMenu() {
        SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity().getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                // Converted to pixels so the delete button keeps the same physical width on any
                // screen density.
                deleteItem.setWidth(dipToPx(90));
                deleteItem.setTitle(getActivity().getString(R.string.array_delete));
                deleteItem.setTitleSize(15);
                deleteItem.setBold(true);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
        callHistoryListView.setMenuCreator(swipeMenuCreator);
    }

    /**
     * Registers actionReceiver nine times, each with a single-action filter. All nine
     * registrations stay until onDestroy.
     */
    private void bindListeners() {
        leftButtonView.setOnClickListener(this);
        rightTextView.setOnClickListener(this);
        allButton.setOnClickListener(this);
        missedButton.setOnClickListener(this);
        connectingLayout.setOnClickListener(this);
        dialPadLayout.setOnClickListener(this);

        callHistoryListView.setOnItemClickListener(this);
        callHistoryListView.setOnMenuItemClickListener(this);
        callHistoryListView.setOnScrollListener(this);
        friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows in the friend chooser list are Friend objects, so the cast matches what
                // that list holds.
                Friend item = (Friend) parent.getItemAtPosition(position);
                openFriendDetail(item);
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ws.cysano.im.model.constant.ACTION_UPDATE_VOIP_CALL_HISTORY");
        getActivity().registerReceiver(actionReceiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction("ws.cysano.im.model.constant.ACTION_UPDATE_PSTN_CALL_HISTORY");
        getActivity().registerReceiver(actionReceiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        getActivity().registerReceiver(actionReceiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.actionUpdateFriendsData);
        getActivity().registerReceiver(actionReceiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.actionConnectState);
        getActivity().registerReceiver(actionReceiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction("ws.cysano.im.model.constant.ACTION_SWITCH_MAIN_TAB_HOST");
        getActivity().registerReceiver(actionReceiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.actionUpdatePrivateContactInfo);
        getActivity().registerReceiver(actionReceiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction("action_guide_page_call_view_change");
        getActivity().registerReceiver(actionReceiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction(GuideKeys.broadcastClickCallKeypadAfterBuyNumber);
        getActivity().registerReceiver(actionReceiver, intentFilter);
    }

    /**
     * Clears both lists, then fills them in three passes. Private history friends go to All,
     * friendsSorted entries go to Missed, cList records go to All, and vtList records go to Missed
     * only when they count as missed.
     */
    private void fillCallItems(FriendHistoryList friendHistoryList, CallRecordList cList, LinkedList<CallRecord> vtList) {
        if (allCallItems != null && allCallItems.size() > 0) {
            allCallItems.clear();
        }

        if (missedCallItems != null && missedCallItems.size() > 0) {
            missedCallItems.clear();
        }

        if (friendHistoryList != null) {
            for (Friend friend : friendHistoryList) {
                SortableItem sortableItem = new SortableItem();
                sortableItem.compareByName = 2;
                sortableItem.data = friend;
                // For private history items, name holds the duration as text. For call records,
                // name holds parsed epoch milliseconds, so the two kinds carry different numbers
                // in this field.
                sortableItem.name = String.valueOf(friend.historyBean.duration);

                allCallItems.add(sortableItem);

                int callTypeTmp = friend.historyBean.state;
            }

            // The missed private entries come from friendsSorted, not from a filter over the loop
            // above.
            if (friendHistoryList.friendsSorted != null && !friendHistoryList.friendsSorted.isEmpty()) {
                for (Friend friend : friendHistoryList.friendsSorted) {
                    SortableItem sortableItem = new SortableItem();
                    sortableItem.compareByName = 2;
                    sortableItem.data = friend;
                    sortableItem.name = String.valueOf(friend.historyBean.duration);
                    missedCallItems.add(sortableItem);
                }
            }
        }

        // Call records are added only when cList exists, and the vtList pass below sits inside
        // this check.
        if (cList != null) {
            SortableItem sortableItem;
            // Each call gets its own SimpleDateFormat, since SimpleDateFormat is not
            // thread-safe. Parsing uses the device's
            // default time zone. A record whose dateText does not match the pattern is logged and
            // left out of every list.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            long dateTime;
            for (CallRecord callRecord : cList) {
                try {
                    // dateText is parsed in the device's default time zone. A record whose text
                    // does not match yyyy-MM-dd HH:mm:ss throws ParseException and is skipped by
                    // the catch.
                    dateTime = dateFormat.parse(callRecord.dateText).getTime();
                    sortableItem = new SortableItem();
                    sortableItem.compareByName = 1;
                    sortableItem.data = callRecord;
                    // The parsed time is stored as a decimal string, for example 1000 ms becomes
                    // "1000".
                    sortableItem.name = dateTime + "";
                    allCallItems.add(sortableItem);

                    int callTypeTmp = callRecord.type;
                    String callDurationTmp = callRecord.durationText;
                    boolean isCallTimeEmpty = StringUtil.isEmpty(callDurationTmp);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // Records from loadWithDetails feed only the Missed list. They reach All only through
            // cList.
            if (vtList != null && !vtList.isEmpty()) {
                SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                long dateTime2;
                for (CallRecord callRecord : vtList) {
                    try {
                        dateTime2 = dateFormat2.parse(callRecord.dateText).getTime();
                        sortableItem = new SortableItem();
                        sortableItem.compareByName = 1;
                        sortableItem.data = callRecord;
                        sortableItem.name = dateTime2 + "";
                        int callTypeTmp = callRecord.type;
                        String callDurationTmp = callRecord.durationText;
                        // A missing duration becomes "", so the equals checks below never run on
                        // null.
                        if (StringUtil.isEmpty(callDurationTmp)) {
                            callDurationTmp = "";
                        }

                        // Only types 1 and 4 with duration text exactly "Declined" or "missed"
                        // qualify. For example, type 4 with "missed" is added, type 1 with "00:12"
                        // is not, and type 2 with "missed" is not.
                        if (callTypeTmp == 1 || callTypeTmp == 4) {
                            if (callDurationTmp.equals("Declined") || callDurationTmp.equals("missed")) {
                                missedCallItems.add(sortableItem);
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Acts only on the 1 to 0 change, so the many callers cannot queue extra message 3s. The
     * handler reads the already updated editMode.
     */
    private void exitEditMode() {
        if (editMode == 1) {
            editMode = 0;
            uiHandler.sendEmptyMessage(3);
        }
    }

    /**
     * Sets editMode before sending message 4, because case 4 passes that field to the adapter.
     */
    private void enterEditMode() {
        if (editMode == 0) {
            editMode = 1;
            uiHandler.sendEmptyMessage(4);
        }
    }

    /**
     * tabIndex must be set before message 5, because case 5 passes it to the adapter. Tapping the
     * tab that is already selected does nothing.
     */
    private void selectAllTab() {
        if (tabIndex != 0) {
            updateTabButtons(0);
            tabIndex = 0;
            uiHandler.sendEmptyMessage(5);
        }
    }

    /**
     * Same sequence for the Missed tab, ending with message 6.
     */
    private void selectMissedTab() {
        if (tabIndex != 1) {
            updateTabButtons(1);
            tabIndex = 1;
            uiHandler.sendEmptyMessage(6);
        }
    }

    /**
     * The selected tab gets the "on" background and blue text and the other gets white text. Index
     * values other than 0 and 1 change nothing.
     */
    private void updateTabButtons(int index) {
        int blueColor = getResources().getColor(R.color.title_blue);
        int whiteColor = getResources().getColor(R.color.text_white);
        if (index == 0) {
            allButton.setBackgroundResource(R.drawable.friend_top_tab1_on);
            allButton.setTextColor(blueColor);
            missedButton.setBackgroundResource(R.drawable.friend_top_tab2);
            missedButton.setTextColor(whiteColor);
        } else if (index == 1) {
            allButton.setBackgroundResource(R.drawable.friend_top_tab1);
            allButton.setTextColor(whiteColor);
            missedButton.setBackgroundResource(R.drawable.friend_top_tab2_on);
            missedButton.setTextColor(blueColor);
        }
    }

    /**
     * Handles the header buttons, the tabs, the keypad, the guide controls and the friend request
     * footer. An id not listed is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // This button is visible only in edit mode, and the clear covers the current tab: All
        // wipes everything, Missed deletes only missed items.
        case R.id.call_history_manager_left_tv:
            // 删除选中的列表项
            showClearDialog(tabIndex);
            break;

        // Toggles between summary and edit mode. Each direction sends its own handler message to
        // update the header and the adapter.
        case R.id.call_history_manager_right_tv:
            if (editMode == 1) {
                exitEditMode();
            } else if (editMode == 0) {
                // 编辑
                enterEditMode();
            }
            break;

        case R.id.all_btn:
            selectAllTab();
            break;

        case R.id.missed_btn:
            selectMissedTab();
            break;

        // A second tap on the keypad within 1000 ms of the first is dropped.
        case R.id.call_history_dial_pad_rl:
            if (DoubleClickGuard.isFastDoubleClickOnButton(1000L, R.id.call_history_dial_pad_rl)) {
                return;
            }

            // keypadOpen chooses between the VoIP friend chooser and the private number dialer.
            if (keypadOpen) {
                openChooseVoipFriend();
            } else {
                // Edit mode is left 500 ms after the dialer opens, through a runnable posted on
                // the clicked view.
                openDialer();
                // close the edit mode when the keypad button is clicked.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitEditMode();
                    }
                }, 500);
            }
            break;
        // Opened for a result, so a RESULT_OK return reloads the history.
        case R.id.choose_contacts_14_relativeLayout:
            openAddFriend();
            break;
        case R.id.choose_contacts_24_relativeLayout:
            // 随机号.
            AnalyticsTracker.setPrefix("ppnBuy_from_call_gp");
            openGetPhoneNumber();
            break;
        // The id is copied only after the user confirms, and only when userInfo exists. The
        // clipboard gets the id as text.
        case R.id.friend_request_copy_btn:
            MessageDialog messageDialog = new MessageDialog(getActivity());
            messageDialog.setTitle(R.string.Key_6523_copy_id1);
            messageDialog.setMessage(R.string.Key_6525_copy_id2);
            messageDialog.setSinglePositiveButton(R.string.password_confirm, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (userInfo != null) {
                        ClipboardManager clip = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        clip.setText("" + userInfo.kexinId);
                    }
                }
            });
            messageDialog.show();
            break;

        // Opened without a result, so returning from it does not reload.
        case R.id.friend_request_add_friend_btn:
            Intent intent = new Intent();
            intent.setClass(getActivity(), GuidePageAddCysaNoFriendActivity.class);
            startActivity(intent);
            break;
        // Opens number management when the user has an active number or refills are not blocked.
        // Otherwise the tap does nothing.
        case R.id.friend_request_footer_private_number_textview:
            if (PrivateNumberTableOperation.hasActivePhoneNumber(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()))
                    || !PrivateNumberUtils.shouldBlockRefill(getActivity())) {
                startActivity(new Intent(getActivity(), PrivatePhoneNumberManagerActivity.class));
            }
            break;
        case R.id.no_friend_add_btn:
            startActivity(new Intent(getActivity(), SearchFriendActivity.class));
            break;
        }
    }

    /**
     * VoIP records with status 1 are removed for the whole friend id, and status 0 records by
     * session and number. Other status values remove nothing. Private history items lose both
     * their table row and their friendList entry.
     */
    private void deleteCallItem(SortableItem item, final String userId) {
        if (item != null) {
            if (item.compareByName == 1) {
                CallRecord callrecord = (CallRecord) item.data;
                if (callrecord.status == 1) {
                    // 普通联系人通话记录
                    callLogManager.removeByFriendId(callrecord.friendId, getActivity());
                } else if (callrecord.status == 0) {
                    // 陌生人通话记录
                    callLogManager.removeBySessionAndNumber(callrecord.sessionId, callrecord.number, getActivity());
                }
            } else if (item.compareByName == 2) {
                // remove from private number history.
                Friend friend = (Friend) item.data;
                // The row is matched by user id and raw number, so every history entry for that
                // number is removed, not just this item.
                PrivateHistoryTable.deleteHistory(userId, friend.historyBean.rawNumber);
                friendList.removeFriend(friend, getActivity());
            }
        }
    }

    /**
     * Tab 0 clears both stores at once and sends message 7. Tab 1 deletes each missed item one by
     * one and sends message 8. Both handler cases reload afterwards.
     */
    private void clearHistory(int tabIndex) {
        // tab == 0 代表当前tab是清除全部记录
        if (tabIndex == 0) {
            // Removes all private history rows for the user before clearing the VoIP call log.
            PrivateHistoryTable.deleteHistoryByUser(userIdString);

            callLogManager.clearCallLog(getActivity());

            uiHandler.sendEmptyMessage(7);
        } else if (tabIndex == 1) {

            // deleteCallItem changes only storage and friendList, not missedCallItems, so
            // iterating this list while deleting is fine.
            for (SortableItem sortableItem : missedCallItems) {
                deleteCallItem(sortableItem, userIdString);
            }

            uiHandler.sendEmptyMessage(8);
        }
    }

    /**
     * The clear runs only after the user taps yes, and the captured tabIndex is the tab shown when
     * the dialog was opened.
     */
    private void showClearDialog(final int tabIndex) {

        MessageDialog messagedialog = new MessageDialog(getActivity());
        messagedialog.setTitle(R.string.info);
        messagedialog.setMessage(getString(R.string.Key_6012_clear_records));
        messagedialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
            public void onClick(View v) {
                Logger.info(TAG, " clear history : mode = " + tabIndex);
                // 내역삭제
                showProgress();
                clearHistory(tabIndex);
            }
        });
        messagedialog.setNegativeButton(R.string.no, null);
        messagedialog.show();
    }

    /**
     * Skipped when the dialog is already showing or the activity is finishing, so repeated calls
     * do not stack dialogs.
     */
    private void showProgress() {
        if (loadingDialog != null) {
            if (!loadingDialog.isShowing() && !getActivity().isFinishing()) {
                loadingDialog.show();
            }
        }
    }

    /**
     * Dismissed only while it is showing and the activity is still alive.
     */
    private void hideProgress() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing() && !getActivity().isFinishing()) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * View and delete clicked listener.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each row view carries its SortableItem as its tag, except friend dial views, which
            // carry a Friend.
            switch (v.getId()) {
            case R.id.call_history_manager_item_delete:
                // 单条记录删除
                SortableItem mItem = (SortableItem) v.getTag();
                if (mItem != null) {
                    // The tag's count field is used as the list position whose swipe menu opens,
                    // so the delete button on a row opens the same menu as a swipe.
                    callHistoryListView.openSwipeMenu(mItem.count);
                }
                break;

            case R.id.call_history_manager_item_icon_relativelayout:
                SortableItem openTag = (SortableItem) v.getTag();
                // Tapping the icon or the name opens the detail screen, while a tap on the rest of
                // the row goes to onItemClick.
                openCallDetail(openTag);
                break;

            case R.id.call_history_manager_item_name_textView:
                SortableItem openTag2 = (SortableItem) v.getTag();
                openCallDetail(openTag2);
                break;
            case R.id.call_history_manager_item_call_icon_imageView:
                // 直接打电话
                SortableItem sortableItem = (SortableItem) v.getTag();
                if (sortableItem != null) {
                    // Without a network no call starts, and the error dialog at the end of this
                    // case is shown.
                    if (appState.hasNetwork) {
                        // For a VoIP record the friend is looked up by id. If it is no longer a
                        // friend, nothing happens.
                        if (sortableItem.compareByName == 1) {
                            long friendId = ((CallRecord) sortableItem.data).friendId;
                            Friend friend = appState.getFriends().getFriendById(Long.valueOf(friendId));
                            if (friend != null) {
                                // Marks the call as started from history before the call screen
                                // opens.
                                appState.getNetworkSettings().fromCallHistory = true;
                                PhoneUtil.startCallActivity(getActivity(), friend, friend.getName());
                            }
                        } else if (sortableItem.compareByName == 2) {
                            HistoryBean historyBean = ((Friend) sortableItem.data).historyBean;
                            // Checks whether the local number used before can still place calls.
                            // If not, showPrivateNumberDialog offers other options.
                            boolean isAvailable = PrivateNumberTableOperation.isNumberAvailable(userIdString, historyBean.dialNumber,
                                    "query_min");
                            if (isAvailable) {// 判断拨号的这个号码是否可用
                                // A special region whose area code differs from the country code
                                // only shows an error toast, and no call starts.
                                if (PhoneNumberUtils.isSpecialRegion(historyBean.areaCode) && historyBean.areaCode != historyBean.countryCode) {
                                    String errMsg = getResources().getString(R.string.contact_phone_number_error);
                                    ToastUtil.show(getActivity(), errMsg);
                                } else {
                                    String title = "query_min";
                                    String dialNumber = historyBean.dialNumber;
                                    PhoneBean fpn = PrivateNumberTableOperation.getFirstPhoneBean(userIdString, dialNumber);
                                    // When isPhoneBeanUsable returns false the call starts at once
                                    // with the stored numbers. When it returns true the user first
                                    // picks a number, and the choice returns through
                                    // onActivityResult.
                                    if (!PhoneBeanChecker.isPhoneBeanUsable(privateNumberCount, fpn, "use_to_call")) {
                                        Intent intent = new Intent(getActivity(), PrivateCallActivity.class);
                                        intent.putExtra("phoneNumber", historyBean.rawNumber);
                                        intent.putExtra("targetCountryCode", String.valueOf(historyBean.countryCode));
                                        intent.putExtra("localNumber", historyBean.dialNumber);
                                        intent.putExtra("localCountryCode", String.valueOf(historyBean.areaCode));
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new Intent();
                                        intent.setClass(getActivity(), PrivatePhoneNumberSelectToUseActivity.class);
                                        intent.putExtra("title", title);
                                        ArrayList<PhoneBean> formatList = PrivateNumberTableOperation.queryPhoneNumbersFiltered(
                                                userIdString, title, true);
                                        intent.putParcelableArrayListExtra("phone_list", formatList);
                                        intent.putExtra("historyBean", historyBean);
                                        intent.putExtra("extra_dest_type", 2);
                                        intent.putExtra("extra_dest_phone_number", historyBean.rawNumber);
                                        // The result arrives as requestCodeUseNumber, whose
                                        // handler reads phone_item and historyBean to start the
                                        // call.
                                        startActivityForResult(intent, requestCodeUseNumber);
                                    }
                                }
                            } else {
                                // true allows the "dial with another number" button in the dialog.
                                showPrivateNumberDialog(historyBean, true);
                            }
                        }
                    } else {
                            MessageDialog messageDialog = new MessageDialog(getActivity());
                            messageDialog.setTitle(R.string.net_error_title);
                            messageDialog.setMessage(R.string.net_error2);
                            messageDialog.setSinglePositiveButton(R.string.ok, null);
                            messageDialog.show();
                    }
                }

                break;
            case R.id.friends_child_dial_relativelayout:
                // 直接打电话
                Friend friends = (Friend) v.getTag();
                // The tag here is a Friend, so the call starts directly with its name.
                PhoneUtil.startCallActivity(getActivity(), friends, friends.getName());
                break;
            }// end switch
        }
    };

    @Override
    public void onMenuItemClick(int position, SwipeMenu menu, int index) {
        switch (index) {
        case 0:
            // 删除当前条目时，对所有的数据源都进行删除
            SortableItem sortableItem = null;
            // The position refers to the list on the current tab. For example, on tab 1 position 0
            // is missedCallItems.get(0).
            if (tabIndex == 0) {
                sortableItem = allCallItems.get(position);
                allCallItems.remove(sortableItem);
                missedCallItems.remove(sortableItem);
            } else if (tabIndex == 1) {
                sortableItem = missedCallItems.get(position);
                missedCallItems.remove(sortableItem);
                allCallItems.remove(sortableItem);
            }

            // A tabIndex outside 0 and 1 leaves the item null, and deleteCallItem ignores null.
            deleteCallItem(sortableItem, userIdString);
            sendRefreshBroadcast();

            // When All becomes empty a full reload runs so handler case 1 can switch to a guide
            // view. Otherwise message 9 re-sends the current tab's list.
            if (allCallItems.isEmpty()) {
                loadCallHistory();
            } else {
                uiHandler.sendEmptyMessage(9);
            }
            break;
        }
    }

    @Override
    public void onSwipeStart(int position) {

    }

    @Override
    public void onSwipeEnd(int position) {

    }

    /**
     * The super call goes first so the base class sees the result too. Each request code is
     * handled on its own.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case requestCodeUseNumber:
            if (Activity.RESULT_OK == resultCode) {
                // The call starts only with a RESULT_OK return that carries both the chosen number
                // and the history entry. A missing extra ends the flow silently.
                if (data != null) {
                    PhoneBean selectedPhoneBean = data.getParcelableExtra("phone_item");
                    HistoryBean historyBean = data.getParcelableExtra("historyBean");
                    if (selectedPhoneBean != null && historyBean != null) {
                        Intent intent = new Intent(getActivity(), PrivateCallActivity.class);
                        intent.putExtra("phoneNumber", historyBean.rawNumber);
                        intent.putExtra("targetCountryCode", String.valueOf(historyBean.countryCode));
                        // The local side uses the newly chosen number and its country code instead
                        // of the one stored in the history entry.
                        intent.putExtra("localNumber", selectedPhoneBean.phoneNumber);
                        intent.putExtra("localCountryCode", String.valueOf(selectedPhoneBean.countryCode));
                        startActivity(intent);
                    }
                }
            }
            break;
        // A history screen that returns RESULT_OK may have changed records, so the lists are
        // rebuilt.
        case requestCodeHistory:
            if (Activity.RESULT_OK == resultCode) {
                loadCallHistory();
            }
            break;
        case requestCodeAddFriend:
            if (Activity.RESULT_OK == resultCode) {
                loadCallHistory();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Lists the user's other usable numbers in the same country as the number used before. With
     * none, or with isShowOtherDial false, a two-button dialog appears. Otherwise a three-button
     * dialog adds "dial with another".
     */
    private void showPrivateNumberDialog(final HistoryBean historyBean, boolean isShowOtherDial) {
        String dialNumberTmp = historyBean.dialNumber;
        final PhoneBean fpnBean = PrivateNumberTableOperation.getFirstPhoneBean(userIdString, dialNumberTmp);
        String tipStr;
        if (fpnBean != null) {
            // The message names the first stored number with its display name when one exists, and
            // otherwise the raw dial number.
            tipStr = getString(R.string.private_number_unuse, fpnBean.displayName + fpnBean.formatLocalNumber());
        } else {
            tipStr = getString(R.string.private_number_unuse, dialNumberTmp);
        }

        ArrayList<PhoneBean> opnBeans = PrivateNumberTableOperation.queryPhoneNumbersFiltered(userIdString, "query_min", true);
        // The original number is removed before filtering by country. For example, three numbers
        // where one is the original and one is in another country leave one alternative.
        opnBeans.remove(fpnBean);
        if (fpnBean != null) {
            opnBeans = PhoneNumberUtils.filterByCountry(fpnBean.countryCode, opnBeans);
        }

        // 可用随机号码个数为0
        if ((isShowOtherDial ? opnBeans.size() : 0) == 0) {

            MessageDialog messageDialog = new MessageDialog(getActivity());
            messageDialog.setTitle(R.string.info);
            messageDialog.setMessage(tipStr);
            messageDialog.setPositiveButton(R.string.private_number_check, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A sortIndex of 4 sends the user to number management, and any other value,
                    // or no stored number, to getting a new number.
                    if (fpnBean != null && 4 == fpnBean.sortIndex) {
                        openPrivateNumberManager();
                    } else {
                        openGetPhoneNumber();
                    }
                }
            });
            messageDialog.setNegativeButton(R.string.activation_dialog_cancel, null);
            messageDialog.show();
        } else {
            ThreeButtonDialog messageDialog = new ThreeButtonDialog(getActivity());
            messageDialog.setTitle(R.string.info);
            messageDialog.setMessage(tipStr);
            messageDialog.setFirstButton(R.string.private_number_check, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same routing as the two-button dialog.
                    if (fpnBean != null && 4 == fpnBean.sortIndex) {
                        openPrivateNumberManager();
                    } else {
                        openGetPhoneNumber();
                    }
                }
            });
            if (isShowOtherDial) {
                final ArrayList<PhoneBean> otherBeans = opnBeans;
                messageDialog.setSecondButton(R.string.private_number_other_dial, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With exactly one alternative the call starts with it directly. With
                        // more, the user picks one and the result comes back as
                        // requestCodeUseNumber.
                        if (otherBeans.size() == 1) {
                            Intent intent = new Intent();
                            intent.setClass(getActivity(), PrivateCallActivity.class);
                            intent.putExtra("phoneNumber", historyBean.rawNumber);
                            intent.putExtra("targetCountryCode", String.valueOf(historyBean.countryCode));
                            intent.putExtra("localNumber", otherBeans.get(0).phoneNumber);
                            intent.putExtra("localCountryCode", String.valueOf(otherBeans.get(0).countryCode));
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(getActivity(), PrivatePhoneNumberSelectToUseActivity.class);
                            intent.putExtra("title", "query_min");

                            intent.putParcelableArrayListExtra("phone_list", otherBeans);
                            intent.putExtra("extra_dest_type", 2);
                            intent.putExtra("extra_dest_phone_number", historyBean.rawNumber);
                            intent.putExtra("historyBean", historyBean);
                            startActivityForResult(intent, requestCodeUseNumber);
                        }
                    }
                });
            }
            // Cancel has no action, so it only closes the dialog.
            messageDialog.setThirdButton(R.string.cancel, null);
            messageDialog.show();
        }
    }

    /**
     * Called from the icon and name taps. VoIP rows open friend details, and private rows open
     * contact details or history depending on isHidden.
     */
    private void openCallDetail(SortableItem sortableItem) {
        if (sortableItem != null) {
            if (sortableItem.compareByName == 1) {
                long friendId = ((CallRecord) sortableItem.data).friendId;
                // The lookup may return null, and openFriendDetail then starts nothing.
                Friend friend = appState.getFriends().getFriendById(Long.valueOf(friendId));
                openFriendDetail(friend);
            } else if (sortableItem.compareByName == 2) {
                Friend friend = (Friend) sortableItem.data;
                if (friend.isHidden) {
                    // 陌生人
                    openContactDetail(friend);
                } else {
                    openHistoryActivity(friend.historyBean);
                }
            }
        }
    }

    /**
     * Called from a whole-row tap. VoIP rows open the VoIP log, and private rows open the history
     * screen.
     */
    private void openCallRecord(SortableItem sortableItem) {
        if (sortableItem != null) {
            if (sortableItem.compareByName == 1) {
                openVoipLog((CallRecord) sortableItem.data);
            } else if (sortableItem.compareByName == 2) {
                openHistoryActivity(((Friend) sortableItem.data).historyBean);
            }
        }
    }

    /**
     * Opened for a result, so deletes made inside it trigger a reload on RESULT_OK.
     */
    private void openHistoryActivity(HistoryBean historyBean) {
        if (historyBean != null) {
            Intent intent = new Intent(getActivity(), PrivateHistoryActivity.class);
            intent.putExtra("history", historyBean);
            startActivityForResult(intent, requestCodeHistory);
        }
    }

    /**
     * status 0 is passed as isHidden true. The log is opened with requestCodeHistory, so it shares
     * the history reload path.
     */
    private void openVoipLog(CallRecord callRecord) {
        Intent intent = new Intent(getActivity(), FriendVoipLogActivity.class);
        intent.putExtra("kexinId", callRecord.friendId);
        intent.putExtra("isHidden", callRecord.status == 0 ? true : false);
        startActivityForResult(intent, requestCodeHistory);
    }

    /**
     * The intent is built first but started only for a non-null friend.
     */
    private void openFriendDetail(Friend friend) {
        Intent intent = new Intent(getActivity(), FriendDetailsActivity.class);
        if (friend != null) {
            intent.putExtra("friendUserId", friend.userId);
            startActivity(intent);
        }
    }

    // 进入陌生人个人资料
    private void openContactDetail(Friend friend) {
        // Contact details are looked up by the friend's contactsId, and the extras mark the entry
        // as coming from contacts, not from the friend screen.
        if (friend != null) {
            Intent intent = new Intent(getActivity(), PrivateContactDetailActivity.class);
            intent.putExtra("from_friend_activity", false);
            intent.putExtra("contacts_id", friend.contactsId);
            intent.putExtra("contacts_from", true);
            startActivity(intent);
        }
    }

    /**
     * Stores the two animation resource ids through PendingResult.setPending. Callers pass an
     * enter and an exit animation as the two ints.
     */
    private void showNewFriendsPage(final int requestCode, final int resultCode) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
            new Object() {
                public void dispatch(Activity activity, int requestCode, int resultCode) {
                    if (activity != null) {
                        PendingResult.setPending(requestCode, resultCode);
                    } else {
                        PendingResult.setPending(requestCode, resultCode);
                    }
                }

            }.dispatch(getActivity(), requestCode, resultCode);
        }
    }

    /**
     * Opened for a result with requestCodeAddFriend, and the same animation pair is recorded after
     * it starts.
     */
    private void openAddFriend() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), GuidePageAddCysaNoFriendActivity.class);
        startActivityForResult(intent, requestCodeAddFriend);
        showNewFriendsPage(R.anim.push_left_in, R.anim.push_left_out);
    }

    private void openPrivateNumberManager() {
        startActivity(new Intent(getActivity(), PrivatePhoneNumberManagerActivity.class));
    }

    private void openGetPhoneNumber() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), PrivateGetAPhoneNumberActivity.class);
        startActivity(intent);
    }

    /**
     * Needs a network. With no private numbers it opens the dial screen in add-number mode. With
     * numbers it picks one and either dials with it or asks the user to confirm it.
     */
    private void openDialer() {
        if (appState.hasNetwork) {
            if (privateNumberCount > 0) {
                // When no number can be selected, nothing opens.
                PhoneBean selectedPhoneBean = PrivateNumberUtils.selectPhoneForQuery(getActivity(), "query_min",
                        1, "", "CallHistoryManagerFragment");
                if (selectedPhoneBean != null) {
                    // A false result from isPhoneBeanUsable goes straight to dialing with the
                    // selected number. A true result opens the selection screen with that single
                    // number.
                    if (!PhoneBeanChecker.isPhoneBeanUsable(privateNumberCount, selectedPhoneBean, "use_to_call")) {
                        // to DialActivity
                        Intent intent = new Intent(getActivity(), PrivateDialActivity.class);
                        intent.putExtra("localPhoneNumber", selectedPhoneBean.phoneNumber);
                        startActivity(intent);
                        showNewFriendsPage(R.anim.push_left_in, R.anim.push_left_out);
                    } else {
                        // to PrivatePhoneNumberSelectToUseActivity
                        Intent intent = new Intent(getActivity(), PrivatePhoneNumberSelectToUseActivity.class);
                        intent.putExtra("title", "query_min");
                        intent.putExtra("extra_dest_type", 1);
                        ArrayList<PhoneBean> phoneBeans = new ArrayList<>();
                        phoneBeans.add(selectedPhoneBean);
                        intent.putParcelableArrayListExtra("phone_list", phoneBeans);
                        // An empty destination marks that no target number has been chosen yet.
                        // This path uses startActivity, so no result comes back here.
                        intent.putExtra("extra_dest_phone_number", "");
                        intent.putExtra("from", "CallHistoryManagerFragment");
                        startActivity(intent);
                    }
                }
            } else {
                // to DialActivity
                Intent intent = new Intent(getActivity(), PrivateDialActivity.class);
                // privateNumberCount is 0 before the first message 1, so opening the dialer before
                // the first load takes this branch.
                intent.putExtra("activityType", "AddPrivateNumberGuideActivity");
                startActivity(intent);
                showNewFriendsPage(R.anim.push_left_in, R.anim.push_left_out);
            }
        } else {
            MessageDialog messageDialog = new MessageDialog(getActivity());
            messageDialog.setTitle(R.string.net_error_title);
            messageDialog.setMessage(R.string.net_error2);
            messageDialog.setSinglePositiveButton(R.string.ok, null);
            messageDialog.show();
        }
    }

    /**
     * Its result code falls to the default case in onActivityResult, so no reload follows.
     */
    private void openChooseVoipFriend() {
        Intent intent = new Intent(getActivity(), ChooseVoipDialFriendActivity.class);
        startActivityForResult(intent, requestCodeChooseVoipFriend);
    }

    /**
     * Shown only while disconnectedShown is false, and at most one instance is shown, never over a
     * finishing activity.
     */
    private void showDisconnected() {
        if (!appState.disconnectedShown) {
            if (disconnectedDialog == null) {
                createDisconnectedDialog();
            }

            if (!disconnectedDialog.isShowing() && !getActivity().isFinishing()) {
                disconnectedDialog.show();
            }
        }
    }

    /**
     * Never dismisses for a finishing activity, and does nothing before the dialog has been
     * created.
     */
    private void hideDisconnected() {
        if (disconnectedDialog != null) {
            if (disconnectedDialog.isShowing() && !getActivity().isFinishing()) {
                disconnectedDialog.dismiss();
            }
        }
    }

    /**
     * Row taps are ignored in edit mode. A tap on the footer returns null from getItemAtPosition,
     * and openCallRecord ignores null.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (editMode != 1) {
            SortableItem movie = (SortableItem) parent.getItemAtPosition(position);
            openCallRecord(movie);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

            // Runs only when scrolling stops with the last position, usually the footer, visible.
            if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                View child = view.getChildAt(view.getChildCount() - 1);
                if (child != null) {
                    int[] firstPosition = new int[2];
                    child.getLocationOnScreen(firstPosition);
                    // Index 1 of getLocationOnScreen is the top edge's y coordinate on screen.
                    int childConerY = firstPosition[1] + 0;

                    int[] secondPosition = new int[2];
                    dialPadLayout.getLocationOnScreen(secondPosition);
                    int dialPadConerY = secondPosition[1] + 0;

                    // Compares the last child's top with the keypad's top. For example, 1500
                    // against 1600 adds the footer and jumps to the end, while 1700 against 1600
                    // removes it.
                    if (childConerY <= dialPadConerY) {
                        if (!footerAdded) {
                            callHistoryListView.addFooterView(footerLayout);
                            callHistoryListView.setSelection(view.getCount());
                            footerAdded = true;
                        }
                    } else {
                        // Called even when the footer is already off, and footerAdded is set false
                        // either way.
                        callHistoryListView.removeFooterView(footerLayout);
                        footerAdded = false;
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

    /**
     * Holds the fragment through a SoftReference and drops any message once the fragment is gone,
     * being removed, or detached from its activity.
     */
    private static class FragmentHandler extends Handler {

        private SoftReference<CallHistoryManagerFragment> fragmentRef;

        public FragmentHandler(CallHistoryManagerFragment fragment) {
            this.fragmentRef = new SoftReference<CallHistoryManagerFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            CallHistoryManagerFragment fragment = fragmentRef.get();
            if (fragment != null && !fragment.isRemoving() && fragment.getActivity() != null) {
                switch (msg.what) {

                // Runs the two guide checks from updateEmptyView again with the freshly loaded
                // lists, then picks a list view. For example, priCount 2 with friendCount 0 or
                // both 0 calls showCallHistoryList, and priCount 0 with friendCount 3 calls
                // showHistoryList.
                case 1:
                    final int priCount = msg.arg1;
                    final int friendCount = msg.arg2;
                    final String code = (String) msg.obj;
                    // Stored before any view choice. openDialer and the row call button read this
                    // value.
                    fragment.privateNumberCount = priCount;

                    boolean callGuide3ViewShowOnce = SettingDao.getBooleanSetting(GuideKeys.callGuide3ViewShowOnce, fragment.getActivity());
                    // add friend guide.
                    if (!callGuide3ViewShowOnce && !GuideManager.isUsOrCaRegion(fragment.getActivity()) && !GuideManager.hasPrivateNumber()
                            && !GuideManager.shouldShowAddFriendGuide() && !GuideManager.isCallGuideShown() && !fragment.hasCallItems()) {
                        fragment.showNoFriendView();
                    }
                    // private number guide shown below friend requests.
                    else if (!callGuide3ViewShowOnce && GuideManager.isUsOrCaRegion(fragment.getActivity()) && !GuideManager.hasFriendsOrPrivateNumber() && !GuideManager.isCallGuideShown()
                            && !fragment.hasCallItems()) {
                        fragment.showNoFriendView();
                    } else if ((priCount > 0 && friendCount <= 0)) {
                        fragment.showCallHistoryList();
                    } else if (priCount <= 0 && friendCount > 0) {
                        fragment.showHistoryList(priCount, friendCount, code, fragment.editMode, fragment.tabIndex);
                    } else {
                        fragment.showCallHistoryList();
                    }
                    // Progress is hidden whichever view was chosen.
                    fragment.hideProgress();
                    break;

                case 2:
                    fragment.hideProgress();
                    break;

                // Cases 3 and 4 read editMode after exitEditMode or enterEditMode has changed it.
                case 3:
                    fragment.leftButtonView.setVisibility(View.GONE);
                    fragment.rightTextView.setText(R.string.edit);
                    fragment.callHistoryAdapter.setMode(fragment.editMode);
                    break;

                case 4:
                    fragment.leftButtonView.setVisibility(View.VISIBLE);
                    fragment.rightTextView.setText(R.string.done);
                    fragment.callHistoryAdapter.setMode(fragment.editMode);
                    break;

                // Cases 5 and 6 hand the adapter the chosen list with the current mode and tab,
                // then update the Edit action.
                case 5:
                    fragment.callHistoryAdapter.setData(fragment.allCallItems, fragment.editMode, fragment.tabIndex);
                    fragment.updateListVisibility(fragment.allCallItems);
                    break;

                case 6:
                    fragment.callHistoryAdapter.setData(fragment.missedCallItems, fragment.editMode, fragment.tabIndex);
                    fragment.updateListVisibility(fragment.missedCallItems);
                    break;

                // Empties memory and the adapter, leaves edit mode, refreshes the bottom count,
                // then reloads. The reload sends message 1, which sets up the empty or guide view.
                case 7:
                    fragment.allCallItems.clear();
                    fragment.missedCallItems.clear();
                    fragment.callHistoryAdapter.clear();
                    fragment.exitEditMode();
                    fragment.sendRefreshBroadcast();
                    fragment.loadCallHistory();
                    fragment.hideProgress();
                    break;

                // Only the Missed list is cleared here. The reload then rebuilds All from storage,
                // where the missed entries are already deleted.
                case 8:
                    fragment.missedCallItems.clear();
                    fragment.callHistoryAdapter.clear();
                    fragment.exitEditMode();
                    fragment.sendRefreshBroadcast();
                    fragment.loadCallHistory();
                    fragment.hideProgress();
                    break;

                // The message sent five seconds after onResume. It recomputes the connection
                // banner from appState.
                case 555819300:
                    fragment.updateConnectionState(fragment.getConnectionState());

                    break;

                // Re-sends the current tab's list after a swipe delete by queueing case 5 or case
                // 6.
                case 9:
                    if (fragment.tabIndex == 0) {
                        sendEmptyMessage(5);
                    } else if (fragment.tabIndex == 1) {
                        sendEmptyMessage(6);
                    }
                    break;

                // Recomputes the connection banner like the delayed check.
                case 100000:
                    fragment.updateConnectionState(fragment.getConnectionState());
                    break;

                }
            }

        }
    }

    /**
     * Limited to this app's package, so only receivers inside the app get the count update.
     */
    private void sendRefreshBroadcast() {
        Intent intent = new Intent(BroadcastActions.actionUpdateBottomCount);// 广播动作，通知ui
        // 更新未接来电数目
        intent.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(intent);
    }


    /**
     * Reacts only while the friend guide is visible on screen and the fragment is visible to the
     * user. The dialog cannot be cancelled, and its confirm button broadcasts a tab switch.
     */
    private BroadcastReceiver friendAgreeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_guide_page_receive_friend_agree_request".equals(intent.getAction()) && noCallFriendLayout.getVisibility() == View.VISIBLE
                    && friendGuideLayout.getVisibility() == View.VISIBLE && getUserVisibleHint()) {
                // Analytics event in the Friends category recorded when the friend agreement
                // arrives.
                AnalyticsReporter.sendEvent(getActivity(), "Friends", "好友邀请等待—完成", null, 0L);
                Bundle bundle = intent.getExtras();
                // The friend's name comes from the "name" extra and is put into the congratulation
                // text.
                String friendName = bundle.getString("name");

                MessageDialog messageDialog = new MessageDialog(getActivity());
                messageDialog.setCancelable(false);
                messageDialog.setTitle(R.string.Key_6518_congratulation);
                messageDialog.setMessage(getActivity().getString(R.string.Key_6519_friend_agree, friendName));
                messageDialog.setSinglePositiveButton(R.string.password_confirm, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Sends the tab switch action through BroadcastActions with the hosting
                        // activity.
                        BroadcastActions.sendBroadcast(GuideKeys.broadcastSwitchTabHost, getActivity());
                    }
                });
                messageDialog.show();
            }
        }
    };

}
