/*
 * Lets the user pick friends from a searchable list and then opens a group chat with them, reusing
 * an existing circle whose members match the selection or else creating a new group. onCreate
 * builds the views first, then loads friends from AppDataManager, filters them into
 * candidateFriends and hands that list to a FriendSelectAdapter, preselecting a friend passed in
 * the intent. The search box's watcher swaps the adapter's list, either directly or through a
 * background task. Selection changes toggle the done button, and pressing it shows a
 * non-cancellable loading dialog and runs createGroup, which either navigates at once or waits for
 * a FriendGroupCreator callback.
 */
package ws.cysano.im.ui.group;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ws.cysano.im.database3.CircleDao;
import ws.cysano.im.database3.CircleMemberDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendGroupCreator;
import ws.cysano.im.model.friends.FriendGroupCreator.GroupCreateCallback;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.friends.ChooseFriendActivity;
import ws.cysano.im.ui.group.adapter.FriendSelectAdapter;
import ws.cysano.im.ui.group.adapter.FriendSelectAdapter.SelectionChangedListener;
import ws.cysano.im.ui.group.helper.GroupHelper;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Also acts as its own click listener and as the adapter's selection listener, so one instance
 * handles the buttons and the done-button state.
 */
public class GroupAddFriendToMixChatGroupActivity extends BaseActivity implements OnClickListener, SelectionChangedListener {
    private Button backButton;
    private Button doneButton;

    private ListView listView;
    private View headerView;
    private EditText searchEditText;
    private ImageView searchCancelButton;
    private LinearLayout searchHintLayout;
    private ImageView searchIcon;

    private FriendList allFriends;
    /**
     * The filtered subset of allFriends, used for display, for search and for turning selected ids
     * back into Friend objects.
     */
    private FriendList candidateFriends;
    private FriendSelectAdapter friendAdapter;
    /**
     * Read from the "friend" extra; when present it starts out selected, and the back button then
     * only finishes instead of opening the friend chooser.
     */
    private Friend presetFriend;
    private AppDataManager friendModel;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, or it throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.group_add_friend_to_mix_chat_group);

        // initViews must run first because initData uses listView and searchEditText.
        initViews();

        initData();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides the loading dialog if it is still up so it is not left on a destroyed activity's
        // window.
        dismissDialog(loadingDialog);
    }

    private void initViews() {
        backButton = (Button) this.findViewById(R.id.group_add_friend_to_mix_chat_group_back_button);
        doneButton = (Button) this.findViewById(R.id.group_add_friend_to_mix_chat_group_done_btn);

        backButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        // The done button stays inert until the adapter reports a selection through
        // onSelectionChanged.
        doneButton.setClickable(false);

        listView = (ListView) findViewById(R.id.group_add_friend_to_mix_chat_group_listView);
        headerView = this.getLayoutInflater().inflate(R.layout.dial_contact_friend_head_search, null);
        searchEditText = (EditText) headerView.findViewById(R.id.contacts_search_edittext);
        searchCancelButton = (ImageView) headerView.findViewById(R.id.contacts_search_cancel_btn);
        searchCancelButton.setOnClickListener(this);

        // The search header is added as a list header, so it scrolls with the friend rows.
        listView.addHeaderView(headerView);

        searchHintLayout = (LinearLayout) headerView.findViewById(R.id.search_middle_hint_ll);
        searchIcon = (ImageView) headerView.findViewById(R.id.messages_search_imageview);
        // The hint stays empty while the centred hint layout is shown; focusing swaps them, and
        // losing focus shows the layout again while the icon stays visible.
        searchEditText.setHint("");
        searchEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    searchEditText.setHint(getResources().getString(R.string.friends_search_hint));
                    searchHintLayout.setVisibility(View.GONE);

                    searchIcon.setVisibility(View.VISIBLE);
                } else {
                    searchHintLayout.setVisibility(View.VISIBLE);
                }

            }
        });

        loadingDialog = new LoadingDialog(this);
        // Not cancellable, so the user cannot dismiss it while createGroup is running; onClick
        // also checks isShowing to block a second submission.
        loadingDialog.setCancelable(false);
    }

    private void initData() {
        friendModel = AppDataManager.peekInstance();
        allFriends = friendModel.getFriends();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            presetFriend = (Friend) extras.getSerializable("friend");
        }

        loadCandidateFriends();
        friendAdapter = new FriendSelectAdapter(candidateFriends, this);
        // Selected ids are stored as map keys with the same value; createGroup reads only the key
        // set.
        if (presetFriend != null && friendAdapter.getSelectedIds() != null) {
            friendAdapter.getSelectedIds().put(presetFriend.kID, presetFriend.kID);
        }
        listView.setAdapter(friendAdapter);

        friendAdapter.setSelectionListener(this);
        // The watcher is attached after the adapter exists because afterTextChanged ends in
        // filterFriends, which uses friendAdapter.
        searchEditText.addTextChangedListener(searchTextWatcher);
    }

    private void loadCandidateFriends() {
        candidateFriends = new FriendList();
        CryptoKeyManager cryptoKeyManager = new CryptoKeyManager();
        if (allFriends != null) {
            for (Friend f : allFriends) {
                // Null entries are skipped, a friend is kept only when removeFriendPubKey returns
                // true for its userId, and addIfAbsent keeps duplicates out.
                if (f != null && cryptoKeyManager.removeFriendPubKey(f.userId)) {
                    candidateFriends.addIfAbsent(f);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_add_friend_to_mix_chat_group_back_button:
                if (presetFriend == null) {
                    // With no preset friend, leaving returns to the friend chooser with the
                    // mixed-group flag set instead of just closing.
                    Intent intent = new Intent(GroupAddFriendToMixChatGroupActivity.this, ChooseFriendActivity.class);
                    intent.putExtra("needMixGroupEntry", true);
                    startActivity(intent);
                }
                finish();
                break;
            case R.id.contacts_search_cancel_btn:
                searchEditText.setText("");
                break;
            case R.id.group_add_friend_to_mix_chat_group_done_btn:
                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                    createGroup();
                }
                break;
            default:
                break;
        }

    }

    private void dismissDialog(LoadingDialog mLoadingDialog) {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    private void createGroup() {
        Set<Long> ids = friendAdapter.getSelectedIds().keySet();
        // change to list
        List<Friend> members = new ArrayList<Friend>();
        // Maps each selected kID to its Friend in candidateFriends; an id with no candidate is
        // dropped. Example: selected {5, 9} with candidates kID 5 and 9 gives two members.
        for (Long i : ids) {
            for (Friend f : candidateFriends) {
                if (i == f.kID) {
                    members.add(f);
                    break;
                }
            }
        }

        // Fewer than two resolved members just hides the dialog and leaves the screen open, so no
        // one-person group is opened or created.
        if (members.size() < 2) {
            dismissDialog(loadingDialog);
            return;
        }

        // Looks for an existing circle with exactly these members before creating anything.
        ArrayList<Circle> circles = CircleDao.getCircles(GroupAddFriendToMixChatGroupActivity.this);
        Circle childGroup = findMatchingGroup(circles, members);
        if (childGroup != null) {
            // A matching circle that is also in the friend index opens as groupType 3 with name
            // and owner extras; otherwise it opens as groupType 2 with only its id.
            if (friendModel.getFriendIndex() != null && friendModel.getFriendIndex().findById(childGroup.circleId) != null) {
                Intent intent = new Intent(GroupAddFriendToMixChatGroupActivity.this, ChatListViewActivity.class);
                intent.putExtra("from", false);
                intent.putExtra("groupType", 3);
                intent.putExtra("groupId", "" + childGroup.circleId);
                intent.putExtra("groupName", childGroup.circleName);
                intent.putExtra("groupOwnerId", friendModel.getOrCreateUserSettings().userId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                Intent intent = new Intent(GroupAddFriendToMixChatGroupActivity.this, ChatListViewActivity.class);
                intent.putExtra("groupType", 2);
                intent.putExtra("groupId", "" + childGroup.circleId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // Both reuse paths close this screen, since the chat is started with clear-top and
            // new-task flags.
            finish();
        } else {
            // The loading dialog stays up until FriendGroupCreator calls back.
            FriendGroupCreator creator = new FriendGroupCreator(this);
            creator.createGroup(members, new GroupCreateCallback() {
                @Override
                public void onGroupCreated() {
                    // Hides the dialog and shows an OK-only message with the timeout strings; the
                    // activity stays open so the user can press done again.
                    dismissDialog(loadingDialog);

                    MessageDialog dialog = new MessageDialog(GroupAddFriendToMixChatGroupActivity.this);
                    dialog.setTitle(R.string.timeout_title);
                    dialog.setMessage(R.string.timeout_content);
                    dialog.setSinglePositiveButton(R.string.ok, null);
                    dialog.show();
                }

                @Override
                public void onGroupUserAdded(long groupId) {
                    // Opens the new group's chat as groupType 2 and closes this screen.
                    dismissDialog(loadingDialog);

                    Intent intent = new Intent(GroupAddFriendToMixChatGroupActivity.this, ChatListViewActivity.class);
                    intent.putExtra("groupType", 2);
                    intent.putExtra("groupId", "" + groupId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onGroupNameReady(String groupName) {

                }
            });
        }
    }

    /**
     * True only when the circle's member list is non-null, has the same size as members, and holds
     * every member's userId. Example: members 11 and 12 match [11, 12], fail [11, 13] at 12, and
     * fail [11, 12, 13] on size.
     */
    private boolean isSameMemberGroup(Circle circle, List<Friend> members) {
        // get group member data
        List<Long> groupMemberData = CircleMemberDao.getData1List(circle.circleId, this);
        if (groupMemberData != null && groupMemberData.size() == members.size()) {
            for (Friend f : members) {
                if (!groupMemberData.contains(f.userId)) {
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Returns the first matching circle in list order, or null when circles is null or nothing
     * matches; each circle costs one member query.
     */
    private Circle findMatchingGroup(ArrayList<Circle> circles, List<Friend> members) {
        if (circles != null) {
            for (Circle circle : circles) {
                // find out whether circle and members are same
                if (isSameMemberGroup(circle, members)) {
                    return circle;
                }
            }
        }

        return null;
    }

    private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trimmed, so a query of only spaces counts as empty.
            String query = s.toString().trim();

            if (StringUtil.isEmpty(query)) {
                searchCancelButton.setVisibility(View.GONE);
            } else {
                searchCancelButton.setVisibility(View.VISIBLE);
            }

            filterFriends(query);
        }
    };

    private void filterFriends(String str) {
        // An empty query restores the full candidate list at once, with no background task.
        if (StringUtil.isEmpty(str)) {
            friendAdapter.setFriends(candidateFriends);
        } else {
            new SearchFriendsTask().execute(str);
        }
    }

    /**
     * doInBackground runs on a worker thread, and onPostExecute hands the result to the adapter on
     * the UI thread; each non-empty keystroke starts a new task.
     */
    private class SearchFriendsTask extends AsyncTask<String, Void, ArrayList<Friend>> {
        @Override
        protected ArrayList<Friend> doInBackground(String... params) {
            return searchFriends(params);
        }

        @Override
        protected void onPostExecute(ArrayList<Friend> result) {
            showSearchResults(result);
        }

        protected ArrayList<Friend> searchFriends(String... params) {
            ArrayList<Friend> searchResult = new ArrayList<Friend>();
            // A null or empty query copies all candidates, so the method also works when called
            // outside filterFriends.
            if (params[0] == null || params[0].equals("")) {
                searchResult.addAll(candidateFriends);
            } else {
                // GroupHelper fills searchResult from candidateFriends for the query, and that
                // list is what gets returned.
                GroupHelper.searchFriends(searchResult, candidateFriends, params[0]);
            }

            return searchResult;
        }

        protected void showSearchResults(ArrayList<Friend> results) {
            friendAdapter.setFriends(results);
        }
    }

    @Override
    public void onSelectionChanged(boolean bool) {
        // true makes done clickable with the finish background; false disables it with the pressed
        // background.
        if (bool) {
            doneButton.setClickable(true);
            doneButton.setBackgroundResource(R.drawable.choose_finish_btn);
        } else {
            doneButton.setClickable(false);
            doneButton.setBackgroundResource(R.drawable.choose_pressed);
        }
    }
}
