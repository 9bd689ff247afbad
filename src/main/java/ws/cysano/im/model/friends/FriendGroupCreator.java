/*
 * Creates a group on the server from a list of friends and records it locally as a hidden circle.
 * createGroup registers this object's own client callback, then sends an AddGroup command that
 * lists every friend plus the current user. The reply comes back as a Handler message. Code 12
 * carries the new group id: the circle and one member row per friend are written, then the caller
 * gets the id and the name. Both code 12 and code 16 put back the callback that was saved at
 * construction.
 */
package ws.cysano.im.model.friends;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.database3.CircleDao;
import ws.cysano.im.database3.CircleMemberDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.FileLogger;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.profile.UserProfile;

public class FriendGroupCreator {

	public interface GroupCreateCallback {
		void onGroupNameReady(String groupName);
		void onGroupUserAdded(long groupKid);
		void onGroupCreated();
	}
	
	private Context context;
	private Jucore jucore;
	private AppDataManager userSession;
	
	private IClientInstCallback clientCallback;
	private MyClientInstCallback myCallback;
	private GroupCreateCallback groupCallback;
	
	private String groupName;
	
	private List<Friend> friends;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this object, so
	 * the replies are handled on that thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 12: {
				// the new group's user id arrives in the message data
				Bundle bundle = msg.getData();
				long groupKid = bundle.getLong("groupUserID");
				// The circle and its member rows are written before either callback runs, so
				// onGroupUserAdded can already read them from the database.
				addGroupMembers(groupKid);
				groupCallback.onGroupUserAdded(groupKid);
				
				groupCallback.onGroupNameReady(groupName);
				// Puts back the client callback saved in initClient. Until code 12 or 16 arrives,
				// myCallback stays registered.
				jucore.registInstCallback(clientCallback);
				break;
			}
			case 16:
				// The saved callback is restored before onGroupCreated runs, so that callback sees
				// the normal client callback in place again.
				jucore.registInstCallback(clientCallback);
				groupCallback.onGroupCreated();
				break;
			default:
				break;
			}

		}
	};

	public FriendGroupCreator(Context context) {
		this.context = context;
		initClient();
	}
	
	private void initClient() {
		AppDataManager tempCt = userSession;
		userSession = AppDataManager.peekInstance(); 
		jucore = Jucore.getInstance();
		// The callback is captured once, here. If another callback is registered between
		// construction and a reply, the reply still restores this earlier one.
		clientCallback = jucore.getInstCallback();
		myCallback = new MyClientInstCallback(context);
		myCallback.registHandler(handler);
	}
	
	public void createGroup(List<Friend> friends, GroupCreateCallback groupCallback) {
		// Registered before AddGroup is sent, so the reply reaches myCallback and then the handler
		// above.
		jucore.registInstCallback(myCallback);
		this.groupCallback = groupCallback;
		this.friends = friends;
		AddGroupCmd cmd = new AddGroupCmd();
		// The name is the current time in milliseconds as a decimal string. It is also what
		// onGroupNameReady later reports.
		groupName = System.currentTimeMillis() + "";
		cmd.enum_group_type = 1;
		cmd.groupName = groupName;
		cmd.publicKey = new CryptoKeyManager().getPublicKeyBase64(); 
		cmd.bAddtoFriendList = true;
		cmd.userToAdd = buildGroupContacts(friends);
		
		FileLogger.log("cmd.enum_group_type = " + cmd.enum_group_type
				+ ";;;cmd.groupName = " + cmd.groupName + ";;;cmd.publicKey = "
				+ cmd.publicKey + ";;;cmd.bAddtoFriendList = "
				+ cmd.bAddtoFriendList + ";;;cmd.userToAdd size = "
				+ buildGroupContacts(friends).size() + ";;;");
		
		jucore.getClientInstance().AddGroup(
				CmdCookieAndTag.getIncCmdCookie(),
				CmdCookieAndTag.getIncCmdTag(), cmd);
	}
	
	/**
	 * With a null or empty friend list only the hidden circle is inserted; no member rows are
	 * added.
	 */
	private void addGroupMembers(long groupKid){
		CircleDao.insertHiddenCircle(groupKid, context);
	    if (friends != null && friends.size() > 0) {
		    for (Friend friend : friends) {
		    	CircleMemberDao.addMember(groupKid,  friend.kID, friend.userId, friend.getName(), context);
		    }
	    }
	}
	
	/**
	 * friends must not be null here, because the loop dereferences it. The current user is
	 * appended last, so two friends give three contacts.
	 */
	private Vector<GroupContact> buildGroupContacts(List<Friend> friends) {
		Vector<GroupContact> result = new Vector<GroupContact>();
		for(Friend friend : friends) {
			GroupContact gc = new GroupContact();
			gc.displayName = friend.nickName;
			gc.publicUserId = friend.kID;
			gc.userID = friend.userId;
			result.add(gc);
		}
		UserProfile userProfile = userSession.getCurrentUser();
		GroupContact gc = new GroupContact();
		gc.displayName = userProfile.nickName;
		gc.publicUserId = userProfile.kexinId;
		gc.userID = userProfile.userId;
		result.add(gc);
		return result;
	}
}
