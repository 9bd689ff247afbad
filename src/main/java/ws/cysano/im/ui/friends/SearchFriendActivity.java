/*
 * Lets the user type an ID, checks it locally, and sends a user search through the Jucore client
 * instance, then handles the reply that arrives on uiHandler. A SEARCH_USER_RESULT message is
 * sorted into a hint dialog (no match, yourself, already a friend) or opens SearchResultActivity;
 * an OK result from that screen closes this one with OK as well. Alongside the search, friendItems
 * holds a list whose first systemFriendCount entries are matched friends read from
 * MatchedFriendDao. That list is rebuilt after contact upload progress reaches its maximum and
 * trimmed when a DELETE_FRIEND result comes back. The client callback is registered in onResume
 * and unregistered in onPause.
 */
package ws.cysano.im.ui.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.database3.MatchedFriendDao;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.ContactDetails;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.ui.contacts.SelectPhoneActivity;
import ws.cysano.im.ui.friends.adapter.SearchFriendByIdAdapter;
import ws.cysano.im.ui.friends.adapter.SearchFriendByIdAdapter.ListItem;
import ws.cysano.im.ui.login_registe.ContactUploadThread;
import ws.cysano.im.ui.login_registe.SetupActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.ClickRelativelayout;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class SearchFriendActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "SearchFriendActivity";

    // handler message ids
    private static final int EMAIL_INVITE = 1;
    /**
     * Message ids are matched against msg.what in uiHandler, so any code posting these replies
     * must use the same values.
     */
    private static final int SEARCH_USER_RESULT = 6;
    /**
     * Posted by uploadListener 500 ms after the upload reports completion.
     */
    private static final int REFRESH_FRIEND_LIST = 4369;

    // activity request codes
    private static final int REQUEST_SEARCH_RESULT = 0;
    /**
     * Request codes and handler message ids are separate number spaces, so sharing the value 1
     * with EMAIL_INVITE causes no clash.
     */
    private static final int DELETE_FRIEND = 1;
    /**
     * The result for this request carries the extras "phoneNumber" and "isHidden" read in
     * onActivityResult.
     */
    private static final int SELECT_COUNTRY = 8;

    // hint dialog types
    private static final int HINT_DIALOG_FOR_NO_RESULT = 0;
    private static final int HINT_DIALOG_T0_NO_MATCH_FRIEND = 1;
    private static final int HINT_DIALOG_CANNOT_START_WITH_ZERO = 3;
    private static final int HINT_DIALOG_FRIEND_INVALID_NUMBER = 4;
    private static final int HINT_DIALOG_FRIEND_EXISTED = 5;
    private static final int HINT_DIALOG_FOR_INVITE_SELF = 8;
    private static final int HINT_DIALOG_FOR_DOESNOT_HAVE_NUMBER = 9;
    /**
     * Raised by checkSearchId when the trimmed key has fewer than 6 characters.
     */
    private static final int HINT_DIALOG_FOR_IDENTIFY_TOO_SHORT = 10;

    private ImageView searchIcon; // search icon
    private EditText searchEditText; // search edit text
    private Button backButton;
    private RelativeLayout resultLayout;
    private RelativeLayout searchLayout;

    private SearchFriendByIdAdapter friendAdapter;

    /**
     * Length of the leading block of friendItems that holds matched friends; buildFriendList and
     * the DELETE_FRIEND branch both rely on that block starting at index 0.
     */
    private int systemFriendCount = 0;
    /**
     * Passed to the adapter with every setData call; nothing in this class changes it from 0.
     */
    private int inviteCount = 0;
    /**
     * Replaced as a whole with a newly built list on each refresh or delete, never edited in
     * place.
     */
    private ArrayList<ListItem> friendItems = new ArrayList<ListItem>();
    private Jucore jucore;
    private IClientInstanceBase clientInstance;
    private MyClientInstCallback instCallback;

    private LoadingDialog loadingDialog;
    private ClickRelativelayout backLayout;


    /**
     * Can be called any number of times: it does nothing when the dialog is null or already
     * hidden.
     */
    private void dismissLoadingDialog() {
        if (null != loadingDialog && loadingDialog.isShowing())
            loadingDialog.dismiss();

    }

    /**
     * Only carries a ContactDetails in its public result field for InviteTask to read.
     */
    private class ResultThread extends Thread {
        public ContactDetails result;
    }

    /**
     * Builds the data for an invite email and hands it to uiHandler as an EMAIL_INVITE message, so
     * the email intent is started from the handler's thread and not from wherever this Runnable
     * runs.
     */
    private class InviteTask implements Runnable {
        private ResultThread worker;

        @Override
        public void run() {


            String deviceID = SelectPhoneActivity.fetchDeviceId(0L, SearchFriendActivity.this);
            Message msg = uiHandler.obtainMessage();
            msg.what = EMAIL_INVITE;
            // The contact goes in msg.obj and the device ID in the Bundle; the EMAIL_INVITE branch
            // reads both back under the same key.
            msg.obj = worker.result;
            Bundle data = new Bundle();
            data.putString("deviceID", deviceID);
            msg.setData(data);
            uiHandler.sendMessage(msg);
        }
    }


    /**
     * Created with the no-argument constructor during construction of the activity, so it binds to
     * that thread's looper and handleMessage runs there.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EMAIL_INVITE: {
                    dismissLoadingDialog();
                    Bundle data = msg.getData();

                    ContactDetails person = (ContactDetails) msg.obj;
                    String deviceID = data.getString("deviceID");
                    // Copies each email value into a plain array for EXTRA_EMAIL; a contact with
                    // no emails yields an empty recipient array.
                    int receptNum = person.emails.size();
                    String[] email = new String[receptNum];
                    for (int i = 0; i < receptNum; i++) {
                        String emailReceptor = person.emails.get(i).value;
                        email[i] = emailReceptor;
                    }

                    String subject = getResources().getString(R.string.invite_email_title);
                    // The device ID is substituted into the localized invite body template.
                    String text = String.format(getResources().getString(R.string.invite_email_content), deviceID);

                    sendInviteEmail(email, subject, text);
                    break;
                }
                case SEARCH_USER_RESULT: {
                    dismissLoadingDialog();
                    Bundle data = msg.getData();
                    // getBoolean returns false when the key is missing, so a reply without "error"
                    // is treated as a success; on error only the loading dialog is dismissed.
                    boolean error = data.getBoolean("error");
                    if (!error) {
                        Friend friend = (Friend) data.getSerializable("friend");
                        FriendList strangers = AppDataManager.peekInstance().getStrangers();
                        FriendList friendList = AppDataManager.peekInstance().getFriends();

                        // A null friend and a friend already kept among strangers are both
                        // reported as no match.
                        if (null == friend || null != strangers.getFriendById(friend.kID)) {
                            // no result, show hint dialog
                            Logger.log(TAG, "no matched kexin user");
                            showHintDialog(HINT_DIALOG_T0_NO_MATCH_FRIEND);
                            AnalyticsReporter.sendEvent(SearchFriendActivity.this, "Friends", "没有搜索到匹配的好友", null, 0L);
                        } else {
                            // The self check comes before the friend-list check, so searching your
                            // own ID always shows the invite-self hint.
                            if (AppDataManager.peekInstance().getOrCreateUserSettings().kexinId == friend.kID) {
                                Logger.log(TAG, "the kexin user is yourself");
                                showHintDialog(HINT_DIALOG_FOR_INVITE_SELF);
                            } else {
                                if (null != friendList.getFriendById(friend.kID)) {
                                    Logger.log(TAG, "the kexin user is in your friendlist");
                                    showHintDialog(HINT_DIALOG_FRIEND_EXISTED);
                                } else {
                                    Logger.log(TAG, "the kexin user is found");
                                    dismissLoadingDialog();
                                    // goto search result
                                    Intent intent = new Intent();
                                    intent.putExtra("kID", friend.kID);
                                    intent.putExtra("userID", friend.userId);
                                    intent.putExtra("from", SearchFriendActivity.class.getSimpleName());
                                    intent.setClass(SearchFriendActivity.this, SearchResultActivity.class);
                                    // The outcome returns through onActivityResult with
                                    // REQUEST_SEARCH_RESULT.
                                    startActivityForResult(intent, REQUEST_SEARCH_RESULT);
                                    AnalyticsReporter.sendEvent(SearchFriendActivity.this, "Friends", "通过id添加好友_查找好友请求返回成功", null, 0L);
                                }
                            }
                        }
                    }
                    break;
                }
                case REFRESH_FRIEND_LIST: {
                    // The list is rebuilt only when the DAO reports matched friends for the
                    // current user; otherwise friendItems and the adapter keep their old contents.
                    if (MatchedFriendDao.hasMatchedFriends(AppDataManager.peekInstance().getCurrentUserId(), SearchFriendActivity.this)) {
                        ArrayList<ListItem> friendItemsNews = buildFriendList();
                        friendAdapter.setData(friendItemsNews, systemFriendCount, inviteCount);
                        // The result area is hidden whenever the rebuilt list is empty.
                        resultLayout.setVisibility(friendItemsNews.isEmpty() ? View.GONE : View.VISIBLE);
                        friendItems = friendItemsNews;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };


    private InviteTask inviteTask = new InviteTask();


    /**
     * Reacts only to the final progress report: for example, 120 of 120 (or above) sets the
     * "isUploadFinish" preference and schedules REFRESH_FRIEND_LIST, while 119 of 120 does
     * nothing.
     */
    private ContactUploadThread.ProgressListener2 uploadListener = new ContactUploadThread.ProgressListener2() {
        @Override
        public void onProgress(int progress, int max) {
            if (progress == max || progress > max) {
                PreferenceKeys.putBoolean2("isUploadFinish", true, SearchFriendActivity.this);


                uiHandler.sendEmptyMessageDelayed(REFRESH_FRIEND_LIST, 500L);
            }
        }
    };
    /**
     * Builds an ACTION_SEND intent with recipients, subject and body, and wraps it in a chooser so
     * the user picks the mail app; the return value is false in every case.
     */
    private boolean sendInviteEmail (String[] email, String subject, String text) {

        Intent email0 = new Intent(android.content.Intent.ACTION_SEND);
// 设置邮件格式
        email0.setType("plain/text");
// 设置邮件默认地址
       email0.putExtra(android.content.Intent.EXTRA_EMAIL, email);
// 设置邮件标题
        email0.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
// 设置要默认发送的内容
        email0.putExtra(android.content.Intent.EXTRA_TEXT, text);
// 调用系统的邮件系统
        startActivity(Intent.createChooser(email0, getResources().getString(R.string.send)));
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content,
        // otherwise it throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_search_friend);


        initViews();
        // Runs after initViews; uiHandler already exists at this point because field initializers
        // run before onCreate.
        initClient();
    }

    private void initClient() {
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        // The callback is created for this activity and given uiHandler; onResume registers the
        // handler again before handing the callback to jucore.
        instCallback = new MyClientInstCallback(this);
        instCallback.registHandler(uiHandler);
    }

    private void initViews() {


        backLayout = (ClickRelativelayout) findViewById(R.id.new_search_firend_back_rl);
        backLayout.setOnClickListener(this);
        // Pairs the clickable layout with its back button; both receive this activity as click
        // listener and both end in finish().
        backLayout.setBtn((Button) findViewById(R.id.new_search_firend_back_btn));
        backButton = (Button) findViewById(R.id.new_search_firend_back_btn);
        searchIcon = (ImageView) findViewById(R.id.iv_new_search_firend_search);
        searchEditText = (EditText) findViewById(R.id.new_search_firend_edittext);
        backButton.setOnClickListener(this);
        searchIcon.setOnClickListener(this);


        loadingDialog = new LoadingDialog(this);
        // All callbacks of searchWatcher are empty, so typing starts nothing; searches start only
        // from onClick.
        searchEditText.addTextChangedListener(searchWatcher);
        searchLayout = (RelativeLayout) findViewById(R.id.rl_new_search_firend_search);
        searchLayout.setOnClickListener(this);
        resultLayout = (RelativeLayout) findViewById(R.id.new_search_firend_result_rl);
        friendAdapter = new SearchFriendByIdAdapter(this);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with unRegistInstCallback in onPause, so the callback is registered with jucore
        // only between resume and pause.
        instCallback.registHandler(uiHandler);
        jucore.registInstCallback(instCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears focus and hides the soft keyboard so it does not stay open over the next screen.
        searchEditText.clearFocus();
        KeyboardUtil.hideKeyboard(this);

        jucore.unRegistInstCallback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity is destroyed makes Android report a leaked
        // window, so it is dismissed here.
        dismissLoadingDialog();

    }


    /**
     * Rebuilds the list with fresh matched friends in front and the old non-matched tail after
     * them. Example: 5 old items with systemFriendCount 3 and a DAO that now returns 4 friends
     * give 4 new items plus old items 3 and 4, 6 in all, and systemFriendCount becomes 4. Requires
     * systemFriendCount to be no larger than friendItems.size(), or subList throws.
     */
    private ArrayList<ListItem> buildFriendList() {
        ArrayList<ListItem> results = new ArrayList<ListItem>();

        // Saved before collectFriends overwrites the field, since the tail starts at the old
        // prefix length.
        int oldSystemFriendCount = systemFriendCount;
        systemFriendCount = this.collectFriends(0, results);

        // The earlier items that are not matched friends are appended after the matched friends,
        // which keeps the matched block at the front.
        results.addAll(friendItems.subList(oldSystemFriendCount, friendItems.size()));

        return results;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SEARCH_RESULT) {
            if (resultCode == Activity.RESULT_OK) {
                // Passes the OK from SearchResultActivity on to this activity's caller and closes
                // the search screen.
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else if (requestCode == SELECT_COUNTRY) {
            if (resultCode == Activity.RESULT_OK) {
                String phoneNumber = data.getStringExtra("phoneNumber");
                // With SIM selection on, "isHidden" chooses between the invite chat and the SMS
                // composer; otherwise the SMS composer is always used. Both paths send the same
                // invite text formatted with the user's own kexinId.
                if (PhoneUtil.simSelectionEnabled) {
                    String defaultMsg = String.format(getResources().getString(R.string.invite_message_content), AppDataManager.peekInstance().getOrCreateUserSettings().kexinId);

                    boolean isHidden = data.getBooleanExtra("isHidden", false);
                    if (isHidden)
                        PhoneUtil.openInviteChat(this, phoneNumber, defaultMsg);
                    else
                        PhoneUtil.openSmsCompose(phoneNumber, defaultMsg, this);
                } else {
                    String defaultMsg = String.format(getResources().getString(R.string.invite_message_content), AppDataManager.peekInstance().getOrCreateUserSettings().kexinId);
                    PhoneUtil.openSmsCompose(phoneNumber, defaultMsg, this);
                }
            }
        } else if (requestCode == DELETE_FRIEND) {
            // Requires a non-null intent whose extras hold an Integer under "id".
            if (resultCode == Activity.RESULT_OK && data != null) {
                Integer id = (Integer) data.getExtras().get("id");
                // The row is deleted from the DAO first and then from the in-memory list below.
                MatchedFriendDao.deleteById((long) id.intValue(), getApplicationContext());
                ArrayList<ListItem> temp = new ArrayList<ListItem>();
                // Working on a copy leaves the adapter's current list untouched until setData
                // hands over the new one.
                temp.addAll(friendItems); // make a copy
                // remove the record in contactItems and update the list
                for (int i = 0; i < systemFriendCount; i++) {
                    ListItem li = temp.get(i);
                    if (li.friend.id == id.intValue()) {
                        temp.remove(i);
                        systemFriendCount--;
                        break;
                    }
                }
                friendAdapter.setData(temp, systemFriendCount, inviteCount);
                resultLayout.setVisibility(temp.isEmpty() ? View.GONE : View.VISIBLE);
                friendItems = temp;
            }
        } else {
            // Request codes not handled here fall through to the base activity.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }




    /**
     * Appends one TYPE_FRIEND item per non-null friend from the DAO and returns count plus the
     * number appended; null entries are skipped and not counted. Starting from 0 the result is
     * simply the number of items added.
     */
    private int collectFriends(int count, ArrayList<ListItem> results) {
        int authID = AppDataManager.peekInstance().getCurrentUserId();
        Context context = this;
        ArrayList<Friend> matchedFriendList = MatchedFriendDao.getByAuthorityId(authID, context);
        for (Friend friend : matchedFriendList) {
            if (friend != null) {
                ListItem i = new ListItem();
                count = count + 1;
                i.type = ListItem.TYPE_FRIEND;
                i.friend = friend;

                results.add(i);
            }
        }

        return count;
    }

    /**
     * the search key
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_search_firend_back_rl:
            case R.id.new_search_firend_back_btn:
                finish();
                break;

            case R.id.rl_new_search_firend_search:
            // All three search targets share one branch: validate the raw length, then search.
            case R.id.iv_new_search_firend_search: // search friend
            case R.id.new_search_firend_search_btn: // search

                // The untrimmed text must have at least 7 characters; shorter input shows the
                // invalid-id dialog and returns without searching, and tapping OK reopens the
                // keyboard on the search field 100 ms later.
                if (searchEditText.getText().length() < 7) {
                    MessageDialog messageDialog = new MessageDialog(SearchFriendActivity.this);
                    messageDialog.setTitleText(getString(R.string.info));
                    messageDialog.setMessage(getString(R.string.Key_6117_invalid_id));
                    messageDialog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {

                                    KeyboardUtil.showKeyboard(searchEditText, SearchFriendActivity.this);

                                }
                            }, 100L);
                        }
                    });
                    messageDialog.show();
                    return;
                }
                startSearch();
                // Sent after startSearch whatever it returns, including when the key is rejected
                // locally.
                AnalyticsReporter.sendEvent(SearchFriendActivity.this, "Friends", "通过id添加好友_查找好友请求", null, 0L);

                break;

            default:
                break;
        }

    }

    private boolean startSearch() {
        // The loading dialog is shown before the key is validated. Every hint dialog and the
        // empty-key branch dismiss it again through dismissLoadingDialog.
        loadingDialog.show();
        boolean sendReq;
        String searchKeyWord = searchEditText.getText().toString().trim();
        // The key is trimmed before use, so seven spaces pass the length check in onClick but
        // arrive here empty, dismiss the dialog and return false. A non-empty key returns true
        // even when checkSearchId rejects it; in that case showHintDialog has already dismissed
        // the dialog.
        if(!StringUtil.isEmpty(searchKeyWord)) {
            if (checkSearchId(searchKeyWord)) {
                sendSearchRequest(searchKeyWord);
            }
            sendReq = true;
        }else {
            sendReq = false;
            dismissLoadingDialog();
        }

        return sendReq;
    }

    private void sendSearchRequest(String searchKeyWord) {
        // Each request takes a new cookie and tag from the CmdCookieAndTag counters before the
        // search is handed to the client instance.
        long mCmdCookie = CmdCookieAndTag.getIncCmdCookie();
        int tag = CmdCookieAndTag.getIncCmdTag();
        clientInstance.SearchUser(mCmdCookie, tag, 3, searchKeyWord);
    }

    /**
     * Returns true only for keys of at least 6 characters that differ from the user's own kexinId
     * written as a string. Example: with kexinId 1234567, the key "1234567" shows the invite-self
     * hint and no request is sent.
     */
    private boolean checkSearchId(String searchKeyWord) {
        int digit = 6;
        boolean result = false;
        //get search id length
        if (searchKeyWord.length() <digit) { // id needs at least 6 characters
            showHintDialog(HINT_DIALOG_FOR_IDENTIFY_TOO_SHORT);
        } else if (searchKeyWord.equals(AppDataManager.peekInstance().getOrCreateUserSettings().kexinId + "")) {
            showHintDialog(HINT_DIALOG_FOR_INVITE_SELF);
        } else {
            result = true;
        }
        return result;
    }

    // show hint dialog
    protected void showHintDialog(int hintType) {
        // Every hint first closes the loading dialog; an unknown hint type builds a dialog but
        // never shows it.
        dismissLoadingDialog();
        MessageDialog messageDialog = new MessageDialog(SearchFriendActivity.this);
        switch (hintType) {

            case HINT_DIALOG_FOR_NO_RESULT: {
                messageDialog.setTitle(R.string.find_friends);
                messageDialog.setMessage(R.string.findfriends_find_friend);
                messageDialog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only this hint closes the whole activity when OK is tapped.
                        finish();
                    }
                });
                messageDialog.show();
                break;
            }

            case HINT_DIALOG_FOR_INVITE_SELF: {
                messageDialog.setTitle(R.string.warning);
                messageDialog.setMessage(R.string.find_friends_cannot_invite_self);
                messageDialog.setSinglePositiveButton(R.string.ok, null);
                messageDialog.show();
                break;
            }
            //don't have number show dialog
            case HINT_DIALOG_FOR_DOESNOT_HAVE_NUMBER: {
                messageDialog.setTitle(R.string.link_phone_setup_title);
                messageDialog.setMessage(R.string.find_friends_have_no_phone_number);
                messageDialog.setNegativeButton(R.string.cancel, null);
                messageDialog.setPositiveButton(R.string.link_phone_number, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opens SetupActivity with the "linkPhone" extra so the user can link a
                        // phone number; Cancel just closes the dialog.
                        Intent intent = new Intent();
                        intent.putExtra("linkPhone", "linkPhone");
                        intent.setClass(SearchFriendActivity.this, SetupActivity.class);
                        startActivity(intent);
                    }
                });
                messageDialog.show();
                break;
            }

            case HINT_DIALOG_T0_NO_MATCH_FRIEND: {
                messageDialog.setTitle(R.string.warning);
                messageDialog.setMessage(R.string.findfriends_no_matches_friend);
                messageDialog.setSinglePositiveButton(R.string.ok, null);
                messageDialog.show();
                break;
            }
            // Reached from the SEARCH_USER_RESULT branch when the found user is already in the
            // friend list.
            case HINT_DIALOG_FRIEND_EXISTED: {
                messageDialog.setTitle(R.string.warning);
                messageDialog.setMessage(R.string.findfriends_friend_in_friendlist);
                messageDialog.setSinglePositiveButton(R.string.ok, null);
                messageDialog.show();
                break;
            }
            case HINT_DIALOG_FRIEND_INVALID_NUMBER: {
                messageDialog.setTitle(R.string.setup_invalid_phone_tip);
                messageDialog.setMessage(R.string.findfriends_friend_invalid_number);
                messageDialog.setSinglePositiveButton(R.string.ok, null);
                messageDialog.show();
                break;
            }
            // Shares its title with the invalid-number hint and differs only in the message.
            case HINT_DIALOG_CANNOT_START_WITH_ZERO: {
                messageDialog.setTitle(R.string.setup_invalid_phone_tip);
                messageDialog.setMessage(R.string.setup_cant_start_zero);
                messageDialog.setSinglePositiveButton(R.string.ok, null);
                messageDialog.show();
                break;
            }

            case HINT_DIALOG_FOR_IDENTIFY_TOO_SHORT: {
                messageDialog.setTitle(R.string.warning);
                messageDialog.setMessage(R.string.find_friends_isnot_enough_number);
                messageDialog.setSinglePositiveButton(R.string.ok, null);
                messageDialog.show();
                break;
            }
            default:
                break;
        }
    }

}
