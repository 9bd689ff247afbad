/*
 * Shows the friends named in a comma-separated id list passed in the launching Intent, and opens a
 * friend's details when one is tapped. onCreate sets the layout, then initViews wires the back
 * button and list, then initData takes the friend store from AppDataManager and has loadFriends
 * resolve each id against it. The resulting friends list backs the adapter, so a list position
 * indexes straight into it.
 */
package ws.cysano.im.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.ui.adapter.FriendListAdapter;
import ws.cysano.im.ui.friends.FriendDetailsActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class InfoFriendListActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private ListView friendListView;
    private FriendListAdapter adapter;
    private Button backButton;
    private TextView titleText;

    // 群聊消息的所有好友对象
    private ArrayList<Friend> friends;
    // 好友
    private FriendList friendManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_info_friendlist);

        // Views must exist before initData runs, because initData attaches the adapter to
        // friendListView.
        initViews();

        initData();
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.chat_info_friendlist_text);
        backButton = (Button) findViewById(R.id.chat_info_friendlist_top_back_button);
        backButton.setOnClickListener(this);

        friendListView = (ListView) findViewById(R.id.chat_info_friendlist_listview);
        friendListView.setOnItemClickListener(this);

    }

    private void initData() {
        // friendManager must be set before loadFriends runs, since every id lookup goes through
        // it.
        AppDataManager coreManager = AppDataManager.peekInstance();
        // 好友
        friendManager = coreManager.getFriends();
        // 加载群组消息所有成员
        loadFriends();
        if (friends != null) {
            adapter = new FriendListAdapter(friends, this);
            friendListView.setAdapter(adapter);
        }

    }

    /**
     * 加载群组消息所有成员
     */
    private void loadFriends() {
        // The extra holds user ids separated by commas, and spaces around them are allowed. For
        // example "12, 34" yields ids 12 and 34. A null or empty extra leaves the list empty.
        String ids = getIntent().getStringExtra("ids");
        friends = new ArrayList<Friend>();
        if (!StringUtil.isEmpty(ids)) {
            String[] firendUserIds = ids.split(",");
            for (int i = 0; i < firendUserIds.length; i++) {
                // Each entry must parse as a long; an empty or non-numeric entry throws
                // NumberFormatException.
                long firendUserId = Long.parseLong(firendUserIds[i].trim());
                Friend friend = friendManager.findByUserId(firendUserId);
                // Ids with no matching friend are dropped, so the list can be shorter than the id
                // string.
                if (null != friend) {
                    friends.add(friend);
                }

            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_info_friendlist_top_back_button:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is valid here because the adapter was built over this same friends list.
        Friend friend = friends.get(position);
        if (friend != null) {
            Intent intent = new Intent(this, FriendDetailsActivity.class);
            intent.putExtra("friendUserId", friend.userId);// 好友的Id
            startActivity(intent);
        }

    }

}
