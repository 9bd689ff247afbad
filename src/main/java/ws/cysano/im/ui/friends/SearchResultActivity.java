/*
 * Shows one other user, reached from an ID search, a matched-friend suggestion or a received
 * friend invitation, and lets the user send, accept or discard the request. The "from" extra picks
 * one of three layouts in initData and later picks the branch each button takes in onClick. Once a
 * mode is set up, a receiver is registered and profile and head-image downloads are requested;
 * profile broadcasts then fill in the address text. Accepting runs through addFriendLocally, which
 * moves the contact-list entry into the friend list, updates Jucore and sends an acceptance
 * message, while discarding an invitation runs through sendFriendRequestMessage.
 */
package ws.cysano.im.ui.friends;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.database3.MatchedFriendDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendInviteSender;
import ws.cysano.im.model.friends.FriendList2;
import ws.cysano.im.model.invite.InviteFriendResult;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.StringConvertUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * The views bound here are shared by three modes; initData shows or hides them per mode and
 * onClick reads the same "from" tag again to decide what each button does.
 */
public class SearchResultActivity extends BaseActivity implements View.OnClickListener {
    // search result of friend request or discover place
    TextView titleTextView;
    ImageView headImage;
    Button addFriendButton;
    LinearLayout inviteLayout;
    Button declineButton;// discard
    Button acceptButton;// Save, agree
    RelativeLayout appendInfoLayout;
    Button backButton;// back
    /**
     * Caller tag taken from the "from" extra: the SearchFriendActivity simple name,
     * "matchedFriend" or "inviteFriend"; any other value leaves the layout as inflated.
     */
    private String from;
    /**
     * Public ID from the "kID" extra, -1 when absent; -1 makes initData stop before any layout
     * change, receiver registration or download.
     */
    private long kId;
    /**
     * Internal user ID used for every lookup, download and message in this activity; defaults to
     * -1 when the extra is missing.
     */
    private long userId;
    private String name;

    /**
     * Passed back unchanged to the caller under "id" when a search-mode result is returned.
     */
    private int requestId;
    /**
     * Contact-list entry for userId, looked up once in initData; null when the user is not in the
     * contact list.
     */
    private Friend friend;
    private String myNickName;

    private TextView line1NameView;
    private TextView line12View;
    private TextView addressView;
    private TextView notesView;
    private EditText appendEdit;
    private RelativeLayout receiveRequestLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here skips setContentView and bindViews, so every view field stays null for
        // this instance.
        if (!super.isAppInitialized()) {
            return;
        }
        // Window features must be requested before setContentView adds content, so this order is
        // required.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_friend_search_result);

        // Views must be bound first because initData writes to them straight away.
        bindViews();
        initData();
    }

    private void initData() {
        // get value
        from = this.getIntent().getStringExtra("from");
        kId = this.getIntent().getLongExtra("kID", -1);
        userId = this.getIntent().getLongExtra("userID", -1);
        name = this.getIntent().getStringExtra("name");

        requestId = this.getIntent().getIntExtra("id", -1);

        // Get friend from the contact list by userId
        friend = AppDataManager.peekInstance().getContactList().findByUserId(userId);

        myNickName = AppDataManager.peekInstance().getOrCreateUserSettings().nickName;
        // Without a public ID or a caller tag the screen keeps its default layout and no receiver
        // is registered, which onDestroy tolerates.
        if (kId == -1 || StringUtil.isEmpty(from)) {
            return;
        }
        if (from.equals(SearchFriendActivity.class.getSimpleName())) {
            // search from friend add, show addFriendButton
            addFriendButton.setVisibility(View.VISIBLE);
            // hide invite layout
            inviteLayout.setVisibility(View.GONE);
            // show find friend append info layout
            appendInfoLayout.setVisibility(View.VISIBLE);
            // hide receive invite request layout
            receiveRequestLayout.setVisibility(View.GONE);
            // set info
            line1NameView.setText("ID: " + kId);
            // Prefills the note sent with the invite with the "i am" text followed by the user's
            // own nickname; the next line puts the cursor after it so typing appends.
            appendEdit.setText(getResources().getString(R.string.i_am) + myNickName);
            // move cursor to last position
            appendEdit.setSelection(appendEdit.getText().length());
        } else if (from.equals("matchedFriend")) {
            // find friend matched, remove addFriendButton
            addFriendButton.setVisibility(View.GONE);
            // set info
            line1NameView.setText("ID: " + kId);
            // show invite layout
            inviteLayout.setVisibility(View.VISIBLE);
            // change show button text
            declineButton.setText(R.string.friends_search_discard);
            acceptButton.setText(R.string.friends_add);
            // hide find friend append info layout
            appendInfoLayout.setVisibility(View.GONE);
            // show receive invite request layout
            receiveRequestLayout.setVisibility(View.VISIBLE);

        } else if (from.equals("inviteFriend")) {
            // receive invite request, remove addFriendButton, show inviteLayout
            if (!StringUtil.isEmpty(name)) {
                // A non-empty name takes the first line; the second line then always shows the ID,
                // so the ID can appear twice when no name is given.
                line1NameView.setText(name);
            } else {
                line1NameView.setText("ID: " + kId);
            }
            line12View.setText("ID: " + kId);
            titleTextView.setText(R.string.friend_request_title);
            addFriendButton.setVisibility(View.GONE);
            // A note is shown only if it is non-blank after trimming, but the untrimmed text is
            // displayed; the scrolling movement method lets a long note scroll inside its view.
            if (friend != null && friend.additionalMsg != null
                    && !StringUtil.isEmpty(friend.additionalMsg.trim())) {
                notesView.setText(friend.additionalMsg);
                notesView.setMovementMethod(new ScrollingMovementMethod());
            } else {
                notesView.setText("");
            }
            inviteLayout.setVisibility(View.VISIBLE);
            // change show button text
            declineButton.setText(R.string.friends_search_discard);
            acceptButton.setText(R.string.chat_item_request_save_agree_btn);
            // hide find friend append info layout
            appendInfoLayout.setVisibility(View.GONE);
            // show receive invite request layout
            receiveRequestLayout.setVisibility(View.VISIBLE);
        }

        // One receiver listens for both actions, but onReceive acts only on the profile action, so
        // head-image broadcasts reach it and are ignored.
        IntentFilter addressFilter = new IntentFilter(BroadcastActions.actionDownloadAddFriendHead);
        IntentFilter nameFilter = new IntentFilter(BroadcastActions.actionDownloadAddFriendProfile);
        this.registerReceiver(addressReceiver, addressFilter);
        this.registerReceiver(addressReceiver, nameFilter);

        // request get profile
        requestProfile(userId);
        requestHeadImage(userId);
    }

    /**
     * Turns a profile broadcast into one address string and writes it to the view that matches the
     * current mode.
     */
    private BroadcastReceiver addressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // get address in search page
            if (BroadcastActions.actionDownloadAddFriendProfile.equals(intent.getAction())) {
                String country = intent.getStringExtra("addressCountry");
                String state = intent.getStringExtra("addressState");
                String city = intent.getStringExtra("addressCity");
                // Non-empty parts are joined city, state, country, each of the first two followed
                // by "/": city "Lyon", empty state, country "France" gives "Lyon/France"; with an
                // empty country, "Lyon" alone gives "Lyon/".
                StringBuffer addressBuffer = new StringBuffer();
                if (!StringUtil.isEmpty(city)) {
                    addressBuffer.append(city).append("/");
                }
                if (!StringUtil.isEmpty(state)) {
                    addressBuffer.append(state).append("/");
                }
                if (!StringUtil.isEmpty(country)) {
                    addressBuffer.append(country);
                }
                // Search mode uses line12View, the line that invite mode fills with the ID; the
                // other two modes use the separate address view.
                if (!StringUtil.isEmpty(from)) {
                    if (from.equals(SearchFriendActivity.class.getSimpleName())) {
                        line12View.setText(addressBuffer.toString());
                    } else if (from.equals("matchedFriend") || from.equals("inviteFriend")) {
                        addressView.setText(addressBuffer.toString());
                    }
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The soft keyboard is forced open only in search mode, where the editable note is
        // visible.
        if (!StringUtil.isEmpty(from) && from.equals(SearchFriendActivity.class.getSimpleName())) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, which happens when initData returned early; the exception is swallowed.
        try {
            this.unregisterReceiver(addressReceiver);
        } catch (IllegalArgumentException e) {
        }

        super.onDestroy();
        if (!super.isAppInitialized()) {
            return;
        }
    }

    /**
     * The back, add, decline and accept buttons all use this activity as their click listener, so
     * onClick tells them apart by view id.
     */
    private void bindViews() {
        titleTextView = (TextView) this.findViewById(R.id.new_friend_search_result_title_textview);
        headImage = (ImageView) this.findViewById(R.id.new_friend_search_result_head_img);
        backButton = (Button) this.findViewById(R.id.top_back_btn);
        backButton.setOnClickListener(this);
        appendInfoLayout = (RelativeLayout) this
                .findViewById(R.id.new_friend_search_result_append_info_relativelayout);
        addFriendButton = (Button) this.findViewById(R.id.new_friend_search_add_friend_button);
        addFriendButton.setOnClickListener(this);
        inviteLayout = (LinearLayout) this.findViewById(R.id.new_friend_search_result_invite);
        declineButton = (Button) this.findViewById(R.id.new_friend_search_decline_button);
        declineButton.setOnClickListener(this);
        acceptButton = (Button) this.findViewById(R.id.new_friend_search_accept_button);
        acceptButton.setOnClickListener(this);

        line1NameView = (TextView) this.findViewById(R.id.new_friend_line_1_name_textview);
        line12View = (TextView) this.findViewById(R.id.new_friend_line_1_2_textview);
        addressView = (TextView) this.findViewById(R.id.address_textview);
        notesView = (TextView) this.findViewById(R.id.notes_textview);
        appendEdit = (EditText) this.findViewById(R.id.add_friend_append_edittext);
        receiveRequestLayout = (RelativeLayout) this
                .findViewById(R.id.new_friend_search_result_receive_friend_request_relativelayout);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back_btn:
                this.finish();
                break;
            case R.id.new_friend_search_add_friend_button:
                // The trimmed append text is sent as the invite content.
                FriendInviteSender.sendInviteMessageWithContent(userId, this,
                        appendEdit.getText().toString().trim(), kId);
                // The toast appears straight after the send call, without waiting for any reply.
                Toast.makeText(this, getResources().getString(R.string.new_search_friend_send_invitate),
                        Toast.LENGTH_LONG).show();
                this.setResult(Activity.RESULT_OK, new Intent());
                // Records an analytics event under the "Friends" category for the send-request
                // click.
                AnalyticsReporter.sendEvent(this, "Friends", "通过id添加好友_点击发送申请", null, 0);
                this.finish();
                break;
            case R.id.new_friend_search_decline_button:
                // In search mode, decline returns RESULT_OK with the kID and request id, the same
                // extras that accept returns.
                if (from.equals(SearchFriendActivity.class.getSimpleName())) {
                    Intent intent = new Intent();
                    intent.putExtra("kID", kId);
                    intent.putExtra("id", requestId);
                    this.setResult(Activity.RESULT_OK, intent);
                    this.finish();
                } else if (from.equals("matchedFriend")) {
                    // Discarding a match deletes its stored row so the suggestion is removed.
                    MatchedFriendDao.deleteByFoundUserId(userId, this);
                    this.finish();
                } else if (from.equals("inviteFriend")) {
                    // With no network a dialog is shown and the early return keeps the activity
                    // open, so nothing is removed or sent.
                    if (!AppDataManager.peekInstance().hasNetwork) {
                        MessageDialog dialog = new MessageDialog(SearchResultActivity.this);
                        dialog.setTitle(R.string.net_error_title);
                        dialog.setMessage(R.string.net_error2);
                        dialog.setSinglePositiveButton(R.string.ok, null);
                        dialog.show();
                        return;
                    }

                    sendFriendRequestMessage();
                    finish();
                }
                break;
            case R.id.new_friend_search_accept_button:
                // Search mode accept: a user already in the contact list is added directly,
                // otherwise a plain invite is sent; the toast and result are the same either way.
                if (from.equals(SearchFriendActivity.class.getSimpleName())) {
                    // add friend response
                    if (friend != null) {
                        addFriendLocally();
                    } else {
                        FriendInviteSender.sendInviteMessage(userId, this);
                    }
                    Toast.makeText(this, getResources().getString(R.string.new_search_friend_send_invitate),
                            Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    intent.putExtra("kID", kId);
                    intent.putExtra("id", requestId);
                    this.setResult(Activity.RESULT_OK, intent);
                    this.finish();
                } else if (from.equals("matchedFriend")) {
                    // For a match, nothing happens until OK is pressed in this dialog; only then
                    // is the friend added or invited, the match row deleted and the activity
                    // finished.
                    MessageDialog dialog = new MessageDialog(this);
                    dialog.setTitle(R.string.find_friends);
                    dialog.setMessage(R.string.findfriends_find_friend);
                    dialog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // add matched friend response
                            if (friend != null) {
                                addFriendLocally();
                            } else {
                                FriendInviteSender.sendInviteMessage(userId, SearchResultActivity.this);
                            }
                            MatchedFriendDao.deleteByFoundUserId(userId, SearchResultActivity.this);
                            SearchResultActivity.this.finish();
                        }
                    });
                    dialog.show();
                } else if (from.equals("inviteFriend")) {
                    if (!AppDataManager.peekInstance().hasNetwork) {
                        MessageDialog dialog = new MessageDialog(this);
                        dialog.setTitle(R.string.net_error_title);
                        dialog.setMessage(R.string.net_error2);
                        dialog.setSinglePositiveButton(R.string.ok, null);
                        dialog.show();
                        return;
                    }

                    // When the inviting user is not in the contact list, accepting does nothing
                    // and the activity stays open.
                    if (friend != null) {
                        // With neither a nickname nor a reserved name, the user must type a name
                        // first; a blank entry changes nothing and does not finish the activity.
                        if (StringUtil.isEmpty(friend.nickName) && StringUtil.isEmpty(friend.reserveName)) {
                            // ask for a name for the inviting friend
                            final MessageDialog dialog = new MessageDialog(this);
                            final EditText editText = dialog.showEditText();
                            dialog.setTitle(R.string.friends_invite_tip);
                            dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String reserveName = editText.getText().toString().trim();
                                    if (!StringUtil.isEmpty(reserveName)) {
                                        friend.reserveName = reserveName;
                                        // The sort key is derived from the typed name with
                                        // StringConvertUtil so the new friend sorts by that name.
                                        friend.sortKey = StringConvertUtil.getConvertedText(reserveName);
                                        addFriendLocally();
                                        finish();
                                    }
                                }
                            });
                            dialog.setNegativeButton(R.string.cancel, null);
                            dialog.show();
                        } else {
                            addFriendLocally();
                            this.finish();
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Each request takes a fresh command cookie from CmdCookieAndTag before calling Jucore;
     * requestHeadImage follows the same pattern.
     */
    private void requestProfile(long userId) {
        long sn = CmdCookieAndTag.getIncCmdCookie();
        Jucore.getInstance().getClientInstance().DownloadProfile(sn, 997, userId);
    }

    private void requestHeadImage(long userId) {
        long sn = CmdCookieAndTag.getIncCmdCookie();
        Jucore.getInstance().getClientInstance().DownloadHeadImg(sn, 997, userId);
    }

    /**
     * Removes the inviting user from the contact list, then sends that user a reply built from the
     * own profile with the own public key placed in the phone field. The update broadcast goes out
     * before the message is handed to Jucore.
     */
    private void sendFriendRequestMessage() {

        /*
         * remove the inviting friend locally and send it a reply message
         * carrying my public key
         */
        FriendList2 friendList = AppDataManager.peekInstance().getContactList();
        // It's an invite friend
        Friend friend = friendList.findByUserId(userId);
        if (friend != null) {
            friendList.removeFriend(friend, this);
        }

        UserProfile myProfile = AppDataManager.peekInstance().getOrCreateUserSettings();
        // My public Key
        String myPublicKey = new CryptoKeyManager().getPublicKeyBase64();

        InviteFriendResult result = new InviteFriendResult();
        result.setUserId(myProfile.kexinId); // my kexinID
        result.setName(myProfile.nickName);
        result.setFriendId(myProfile.userId);
        result.setFriendId(myProfile.userId);
        result.setPhone(myPublicKey);
        result.setPhoto("1_3_1");
        result.setRemark("1_4_1");
        result.setGroupName("1_5_2");
        result.setStatus(0);

        DtMessage msg = new DtMessage();
        msg.enumMsgType = 10;
        msg.msgSubType = 67;
        // The JSON meta is NUL-terminated and encoded with the platform default charset; no
        // content body is set.
        msg.pUTF8_Meta = (result.toJson() + '\0').getBytes();
        // Each outgoing message gets its own ID from the Jucore message instance.
        msg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();

        BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateInvitatefriendData,
                SearchResultActivity.this);
        // Send message
        Jucore.getInstance().getMessageInstance()
                .SendMsgToUser(userId, msg, 768);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result of RESULT_OK for request code 0 is passed on as this activity's own OK result,
        // and the activity then closes.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing if userId is not in the contact list. Otherwise it turns the invitation into a
     * friend: friend list cache and database, Jucore's friend list, an acceptance message, and
     * cleanup of any stored match.
     */
    private void addFriendLocally() {
        // add the friend locally and send the accept message to the friend
        FriendList2 friendList = AppDataManager.peekInstance().getContactList();
        Friend friend = friendList.findByUserId(userId);

        if (friend != null) {
            // The entry is removed from the contact list and marked as no longer an invite before
            // it is cached and saved as a friend.
            friendList.removeFriend(friend, this);
            UserProfile myProfile = AppDataManager.peekInstance().getOrCreateUserSettings();
            friend.isInviteFriend = false;
            // add to friend list
            AppDataManager.peekInstance().getFriendList().addToCache(friend);
            // save to friend database
            AppDataManager.peekInstance().getFriendList().saveFriend(friend, this);

            // update jucore
            Vector<UserItem> userItems = new Vector<UserItem>();
            UserItem userItem = new UserItem();
            // Jucore receives a one-item list holding the display name, internal ID and public ID
            // of the new friend.
            userItem.displayName = friend.getName();
            userItem.userId = friend.userId;
            userItem.publicUserID = friend.kID;
            userItems.add(userItem);
            // jucore
            Jucore.getInstance().getClientInstance().AddToFriendList(0, 0, userItems);

            InviteFriendResult accept_result = new InviteFriendResult();
            accept_result.setAccepted(true);
            accept_result.setUserId(myProfile.kexinId); // my kexinID
            accept_result.setEmail(myProfile.email);
            accept_result.setName(myProfile.nickName);
            accept_result.setFriendId(myProfile.userId);
            accept_result.setFriendId(myProfile.userId);
            accept_result.setPhoto("1_3_1");
            accept_result.setRemark("1_4_1");
            accept_result.setGroupName("1_5_1");
            accept_result.setStatus(0);

            DtMessage message = new DtMessage();
            message.enumMsgType = 10;
            message.msgSubType = 66;
            // The acceptance has no content body; the JSON in meta is the whole payload.
            message.msgContentLen = 0;
            message.pUTF8_Content = null;

            message.pUTF8_Meta = (accept_result.toJson() + '\0').getBytes();
            // The meta length counts the trailing NUL: JSON "{}" gives 3 bytes.
            message.msgMetaLen = message.pUTF8_Meta.length;
            message.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();

            Jucore.getInstance().getMessageInstance()
                    .SendMsgToUser(friend.userId, message, 768, true);

            // new search friend
            if (Friend.getMatchedFriendByUserId(MatchedFriendDao.getByAuthorityId(AppDataManager.peekInstance()
                    .getCurrentUserId(), this), friend.userId) != null) {
                MatchedFriendDao.deleteByFoundUserId(friend.userId, this);
            }
        }
    }

}
