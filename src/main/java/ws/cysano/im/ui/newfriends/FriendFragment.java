package ws.cysano.im.ui.newfriends;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.ValueHolder;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.adapter.FriendAdapter;
import ws.cysano.im.ui.contacts.AddContactsActivity;
import ws.cysano.im.ui.contacts.PrivateContactDetailActivity;
import ws.cysano.im.ui.friends.FriendDetailsActivity;
import ws.cysano.im.ui.friends.SearchFriendActivity;
import ws.cysano.im.ui.friends.SearchResultActivity;
import ws.cysano.im.ui.group.GroupSelectActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseFragment;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.privatecall.R;

/**
 * The friends page of the main screen: my circles, friend requests, friends, private numbers and
 * hidden contacts in one list (FriendAdapter), with the entries to add a friend or a contact.
 * Contact screens opened from here return RESULT_OK when the list has to be reloaded.
 */
public class FriendFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = "FriendFragment";
    public static final int REQUEST_CONTACT = 1;
    public static final int REQUEST_ADD_CONTACT = 2;
    public static final int REQUEST_SEARCH_RESULT = 3;

    private ListView friendListView;
    private FriendAdapter friendAdapter;
    private List<Friend> friends = new ArrayList<Friend>();
    private List<Friend> inviteFriends = new ArrayList<Friend>();
    private List<Contact> hiddenContacts = new ArrayList<Contact>();

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        friendListView = new ListView(getActivity());
        friendListView.setId(R.id.contcats_listview);
        friendListView.setDivider(null);
        return friendListView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData();
        friendAdapter = new FriendAdapter(getActivity(), friends, inviteFriends, hiddenContacts, this);
        friendListView.setAdapter(friendAdapter);
        friendListView.setOnItemClickListener(this);
        IntentFilter filter = new IntentFilter(BroadcastActions.actionUpdateFriendsData);
        filter.addAction(BroadcastActions.actionRefreshContacts);
        getActivity().registerReceiver(updateReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onDestroy() {
        try {
            getActivity().unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            Logger.error(TAG, "unregister: " + e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Copies the current friends, invited friends and hidden contacts of the session.
     */
    private void loadData() {
        AppDataManager session = AppDataManager.peekInstance();
        friends.clear();
        inviteFriends.clear();
        hiddenContacts.clear();
        if (session == null) {
            return;
        }
        friends.addAll(session.getFriends());
        inviteFriends.addAll(session.getContactList());
        hiddenContacts.addAll(session.getGroups());
    }

    public void refresh() {
        if (friendAdapter == null) {
            return;
        }
        loadData();
        friendAdapter.updateFriends(friends, inviteFriends, false, hiddenContacts);
        friendAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        position -= friendListView.getHeaderViewsCount();
        if (position < 0 || position >= friendAdapter.getCount()) {
            return;
        }
        ValueHolder row = (ValueHolder) friendAdapter.getItem(position);
        Activity activity = getActivity();
        Intent intent;
        switch (row.kind) {
            case 1: {
                Friend friend = (Friend) row.payload;
                intent = new Intent(activity, FriendDetailsActivity.class);
                intent.putExtra("friendUserId", friend.userId);
                startActivity(intent);
                break;
            }
            case 2:
                openFriendRequest((Friend) row.payload);
                break;
            case 6: {
                Contact contact = (Contact) row.payload;
                intent = new Intent(activity, PrivateContactDetailActivity.class);
                intent.putExtra("contacts_id", contact.contactId);
                intent.putExtra("contacts_from", true);
                intent.putExtra("from_friend_activity", true);
                startActivityForResult(intent, REQUEST_CONTACT);
                break;
            }
            case 99:
                startActivity(new Intent(activity, SearchFriendActivity.class));
                break;
            case 100:
                startActivityForResult(new Intent(activity, AddContactsActivity.class), REQUEST_ADD_CONTACT);
                break;
            case 101:
                intent = new Intent(activity, GroupSelectActivity.class);
                intent.putExtra("from", TAG);
                startActivity(intent);
                break;
            case 103:
                startActivity(new Intent(activity, PrivatePhoneNumberManagerActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        switch (v.getId()) {
            case R.id.friends_child_item_call_framelayout:
            case R.id.friends_child_item_message_framelayout: {
                Friend friend = tag instanceof Long
                        ? AppDataManager.peekInstance().getFriends().getFriendById((Long) tag) : null;
                if (friend == null) {
                    return;
                }
                if (v.getId() == R.id.friends_child_item_call_framelayout) {
                    PhoneUtil.startCallActivity(getActivity(), friend, friend.getName());
                } else {
                    PhoneUtil.openGroupChat(getActivity(), friend.userId);
                }
                break;
            }
            case R.id.friends_child_item_check_info:
            case R.id.friends_child_item_framelayout:
                if (tag instanceof Long) {
                    openFriendRequest(AppDataManager.peekInstance().getContactList().findByUserId((Long) tag));
                }
                break;
            case R.id.friends_private_contact_guide_framelayout:
                startActivityForResult(new Intent(getActivity(), AddContactsActivity.class), REQUEST_ADD_CONTACT);
                break;
            default:
                break;
        }
    }

    /**
     * Opens a received friend request in SearchResultActivity, where it is accepted.
     */
    private void openFriendRequest(Friend request) {
        if (request == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), SearchResultActivity.class);
        intent.putExtra("from", "inviteFriend");
        intent.putExtra("kID", request.kID);
        intent.putExtra("userID", request.userId);
        intent.putExtra("name", request.getName());
        startActivityForResult(intent, REQUEST_SEARCH_RESULT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            refresh();
        }
    }
}
