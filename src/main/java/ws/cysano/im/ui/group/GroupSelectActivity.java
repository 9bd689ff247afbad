/*
 * Shows the user's circles and acts on a tap. If the caller's "from" tag is one of a fixed set,
 * the chosen circle goes back to the caller as the result; otherwise the circle's chat screen
 * opens. The screen closes in both cases. The list is rebuilt on every resume and whenever a
 * circle-deletion broadcast arrives: each rebuild copies the shared friend index and drops entries
 * whose circleId is not positive. The receiver is registered in onCreate and unregistered in
 * onDestroy, so those two calls must stay paired.
 */
package ws.cysano.im.ui.group;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Iterator;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.FriendListCache;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.friends.ChooseFriendActivity;
import ws.cysano.im.ui.group.adapter.GroupSelectAdapter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.privatecall.R;

/**
 * Lets the user pick a circle, then opens its chat or hands the choice back to the caller.
 */
public class GroupSelectActivity extends BaseActivity implements OnClickListener,OnItemClickListener {

    /**
     * Replaced on every non-empty refresh and built on groupList, so list positions match
     * groupList indices.
     */
    GroupSelectAdapter adapter;
    Button backButton;
    ListView listView;

    /**
     * The shared, unfiltered index from AppDataManager; itemClickListener looks circles up in it
     * by id.
     */
    private FriendListCache friendList;
    /**
     * The filtered copy shown in the list; onItemClick indexes it by position, so it must always
     * be the list the current adapter holds.
     */
    private FriendListCache groupList;
    private TextView emptyView;

    /**
     * Copied from the "from" extra on each refresh; onItemClick uses it to choose between
     * returning a result and opening the chat.
     */
    String sourceTag;
    /**
     * Its filter admits only actionDeleteCircle, and the action is checked again here before
     * rebuilding the list.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.actionDeleteCircle.equals(action)) {
                refreshGroups();
            }
        }
    };

    /**
     * Opens the chat for a circle whose id is stored as a Long tag on the tapped frame layout,
     * ignoring taps that come within 1000 ms of the previous one.
     */
    private OnClickListener itemClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (DoubleClickGuard.isFastClickWithin(1000)) {
                return;
            }

            switch (v.getId()) {
                case R.id.group_listview_item_framelayout:
                    // The tag must be a non-null Long, or the unboxing cast throws.
                    long groupId = (Long) v.getTag();
                    long ownerId = AppDataManager.peekInstance().getOrCreateUserSettings().userId;
                    Circle group = friendList.findById(groupId);
                    Intent intent = new Intent(GroupSelectActivity.this, ChatListViewActivity.class);
                    intent.putExtra("from", false);
                    intent.putExtra("groupType", 3);
                    // The id is sent as a string, so circleId 42 becomes "42".
                    intent.putExtra("groupId", "" + group.circleId);
                    intent.putExtra("groupName", group.circleName);
                    intent.putExtra("groupOwnerId",ownerId);
                    startActivity(intent);
                    // Finishing here means Back from the chat skips this picker.
                    finish();
                    break;

                default:
                    break;
            }
        }

    };

    @Override
    protected void onResume() {
        // The refresh runs before super.onResume, so the list is current on the first show after
        // onCreate and on every return to this screen.
        refreshGroups();
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.group_select);

        initViews();
        // Registration comes after initViews because the receiver calls refreshGroups, which
        // touches emptyView and listView.
        registerRefreshReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(refreshReceiver);
    }

    private void initViews() {
        backButton = (Button)findViewById(R.id.group_select_back_button);
        backButton.setOnClickListener(this);

        listView = (ListView)findViewById(R.id.group_select_listView);
        listView.setOnItemClickListener(this);

        emptyView = (TextView)findViewById(R.id.none_group_tv);
    }

    private void refreshGroups() {
        // The launching intent must carry extras; with none, getExtras returns null and the next
        // line throws.
        Bundle bundle = this.getIntent().getExtras();
        sourceTag = bundle.getString("from");

        AppDataManager dateMgr = AppDataManager.peekInstance();
        friendList = dateMgr.getFriendIndex();

        // With an empty index, only the empty view is shown and the adapter from any earlier
        // refresh is left in place.
        if (friendList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            // A fresh copy is made each time so that removing entries below never changes the
            // shared index.
            groupList = new FriendListCache(this);
            groupList.clear();
            groupList.addAll(friendList);
            Iterator<Circle> it = groupList.iterator();
            while(it.hasNext()) {
                Circle c = it.next();
                // Iterator.remove avoids a ConcurrentModificationException; for example, ids 0 and
                // -1 are dropped while 5 is kept.
                if (c.circleId <= 0) {
                    it.remove();
                }
            }
            adapter = new GroupSelectAdapter(this, groupList);
            listView.setAdapter(adapter);
        }

    }

    private void registerRefreshReceiver() {
        IntentFilter filter = new IntentFilter(BroadcastActions.actionDeleteCircle);
        registerReceiver(refreshReceiver, filter);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Circle group = groupList.get(position);
        long ownerId = AppDataManager.peekInstance().getOrCreateUserSettings().userId;
        // A tag such as "ShareActivity" returns the result; null or any other tag, such as
        // "GroupUpdateGuide", opens the chat instead.
        if (sourceTag != null && (sourceTag.equals("ShareActivity") || sourceTag.equals("AlbumCameraActivity")
                || sourceTag.equals("ChatListViewActivity") || sourceTag.equals("PasswordDetalisActivity")
                || sourceTag.equals("NewNoteActivity") ||sourceTag.equals("PrivateDocShareActivity") || sourceTag.equals("ChatActivity"))) {
            // This intent is used only as result data with RESULT_OK, carrying the circle id as a
            // string, its name, the current user id and "to" set to the caller's tag.
            Intent data = new Intent(this,ChooseFriendActivity.class);
            data.putExtra("to", sourceTag);
            data.putExtra("groupId", "" + group.circleId);
            data.putExtra("groupName", group.circleName);
            data.putExtra("groupOwnerId",ownerId);
            this.setResult(Activity.RESULT_OK, data);
        } else {
            Intent intent = new Intent(this, ChatListViewActivity.class);
            intent.putExtra("from", false);
            intent.putExtra("groupType", 3);
            intent.putExtra("groupId", "" + group.circleId);
            intent.putExtra("groupName", group.circleName);
            intent.putExtra("groupOwnerId",ownerId);
            startActivity(intent);
        }
        // Both branches close the picker.
        finish();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_select_back_button:
                finish();
                break;

            default:
                break;
        }
    }


}
