/*
 * Lists the members of one circle and asks for confirmation before ownership goes to a tapped
 * member. loadData reads the circleId extra, finds that circle in the friend index and loads its
 * members from CircleMemberDao. The list is filled only when the circle exists and has at least
 * one member. A tap passes the member's display name and userId to showTransferConfirm.
 */
package ws.cysano.im.ui.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.CircleMemberDao;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.friends.FriendListCache;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.notify.GroupProfile;
import ws.cysano.im.ui.group.adapter.ChooseFriendAdapter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.privatecall.R;

/**
 * Group owner transfer
 */
public class GroupTransferOwnerActivity extends BaseActivity implements OnClickListener, OnItemClickListener {
    private StretchListView listView;
    private ChooseFriendAdapter adapter;
    private FriendList memberModel;
    /**
     * The list handed to the adapter; it stays empty when the circle is missing or has no stored
     * members.
     */
    private ArrayList<GroupProfile> members;
    private FriendListCache friendList;
    /**
     * The circle matching the circleId extra, or null when the index has none.
     */
    private Circle ownerFriend;
    private Jucore jucore;
    private IClientInstanceBase clientInstance;
    private MyClientInstCallback clientCallback;

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.group_transfer_owner_view);

        // initViews must run first because loadData attaches the adapter to listView;
        // registerListeners comes after both.
        initViews();
        loadData();

        registerListeners();

    }

    private void initViews() {
        listView = (StretchListView)findViewById(R.id.lv_transfer_owner);
    }

    private void loadData() {
        this.getIntent().getLongExtra("circleId", 0);
        AppDataManager appDataManager = AppDataManager.getInstance(this);
        memberModel = appDataManager.getFriends();
        friendList = appDataManager.getFriendIndex();
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        clientCallback = new MyClientInstCallback(this);

        members = new ArrayList<GroupProfile>();
        // An absent extra defaults to 0, so the lookup then succeeds only if a circle with id 0 is
        // indexed.
        long circleId = this.getIntent().getLongExtra("circleId", 0);
        String from = this.getIntent().getStringExtra("from");
        if(from != null && from.equals("GroupDetailActivity")) {
        }
        ownerFriend = findFriendById(circleId);
        ArrayList<GroupProfile> circleMembers = CircleMemberDao.getMembersByCId(circleId, this);
        // A missing circle leaves members empty even when the DAO returns rows.
        if(ownerFriend != null && circleMembers != null && circleMembers.size() != 0) {
            members.addAll(circleMembers);
        }
        // The adapter is attached before setItems, so the list is shown as soon as the items
        // arrive.
        adapter= new ChooseFriendAdapter(this);
        listView.setAdapter(adapter);
        adapter.setItems(members);


    }

    private void registerListeners() {
        IntentFilter intentFilter = new IntentFilter("");
        registerReceiver(refreshReceiver, intentFilter);
        listView.setOnItemClickListener(this);

    }

    /**
     * Scans the whole list and keeps the last match, so searching 3 in ids [3, 7, 3] returns the
     * entry at index 2; returns null when nothing matches.
     */
    private Circle findFriendById(long circleId) {
        Circle c = null;
        for (int i = 0; i < friendList.size(); i++) {
            c = circleId == friendList.get(i).circleId ? friendList.get(i) : c;
        }
        return c;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration made in registerListeners.
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_transfer_back_button:
                onBackPressed();
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reading through the parent rather than the adapter keeps the position correct if header
        // views are added to the list.
        GroupProfile member = (GroupProfile) parent.getItemAtPosition(position);
        long userId = member.userId;
        String name = member.getDisplayName(member.kexinId,this);
        Long friendId = member.userId;
        showTransferConfirm(name,friendId);
    }

    private void showTransferConfirm(String name,final long userId)
    {
        // The message is formatted with the chosen member's name; Cancel finishes the whole
        // activity, not only the dialog.
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.info);
        dialog.setMessage(getString(R.string.Key_5513_transfer_circle_ask,name));
        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        dialog.show();
    }
}
