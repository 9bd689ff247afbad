/*
 * Adapts the IM core's client callbacks for the Android UI. Most overrides first let the
 * ClientInstCallback superclass process the response, then turn its errCode into an android
 * Message with a numeric what code and a Bundle of results, and post it to the Handler stored by
 * registHandler. That handler, held in the inherited uiHandler field, is the shared channel for
 * every UI notification here. The AppDataManager singleton also supplies the connection state read
 * and written on ping replies, and the pending-cookie map that can suppress profile-update
 * notices. Many callbacks are stubs that only return a fixed boolean.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Map;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.TimeoutManager;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddToFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeActiveResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeleteFriendsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeleteGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeviceActivationIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeviceBindSocialIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DevicePresenceChangedInd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadHeadImageResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtPresense;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FindNearbyResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FindUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendActivationIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendBindSocialIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetGroupOwnerResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupChangeIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QueryFriendPresenceResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QuerySocialContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QuerySystemContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RenewTokenResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RequestFollowerListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RequestFriendDisplayNameResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RequestFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RequestFriendsPresenceResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RequestGroupInfoResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SearchUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateSocialContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateSystemContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserPresenceChangedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.search_item_response;
import ws.cysano.im.database3.FriendDetailDao;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.util.Logger;

public class MyClientInstCallback extends ClientInstCallback {
	public static String TAG = "MyClientInstCallback";

	/**
	 * The context is handed to the superclass; OnUserPresenceChanged later passes the inherited
	 * context field to FriendDetailDao.
	 */
	public MyClientInstCallback(Context context) {
		super(context);
	}

	/**
	 * Replaces any earlier handler. Every posting callback except OnLoginResponse calls
	 * uiHandler.sendMessage without a null check, so a handler should be registered before those
	 * responses arrive.
	 */
	@Override
	public void registHandler(Handler handler) {
		this.uiHandler = handler;
	}

	@Override
	public boolean OnRegisterResponse(long cmdCookie, int notified,
			RegisterResponse RegisterResponseResult) {
		// The superclass runs before the UI is told, so its processing of the response has
		// happened by the time the message is posted.
		super.OnRegisterResponse(cmdCookie, notified, RegisterResponseResult);
		Message msg = new Message();
		// Any nonzero errCode, or the timeout code, is reported as what 16 with no bundle. Only
		// errCode 0 reaches the success branch.
		if (RegisterResponseResult.errCode != 0
				|| RegisterResponseResult.errCode == TimeoutManager.TIME_OUT_ERROR_CODE) {
			Logger.info(TAG, "OnRegisterResponse WHAT_Response_Timeout");
			msg.what = 16;
		} else {
			int activeCode = RegisterResponseResult.returnedActiveCode;
			Bundle mBundle = new Bundle();
			mBundle.putLong("cmdCookie", cmdCookie);
			mBundle.putInt("returnedActiveCode", activeCode);
			msg.setData(mBundle);
			// On success, what 1 carries the command cookie and the activation code returned by
			// the server, so the receiver can match the reply to its request.
			msg.what = 1;
			Logger.info(TAG, "OnRegisterResponse success, returnedcode="
					+ activeCode);
		}
		uiHandler.sendMessage(msg);
		return true;
	}

	@Override
	public boolean OnActivationResponse(long cmdCookie, int notified,
			ActivationResponse activationResponse) {
		super.OnActivationResponse(cmdCookie, notified, activationResponse);
		Message msg = new Message();
		// Only the timeout code becomes what 16. Every other errCode, zero or not, goes out as
		// what 2 with errorCode in the bundle, so the receiver must check it.
		if (activationResponse.errCode == TimeoutManager.TIME_OUT_ERROR_CODE) {
			msg.what = 16;
		} else {
			Bundle bundle = new Bundle();
			bundle.putLong("publicUserID", activationResponse.publicUserID);
			bundle.putLong("userID", activationResponse.userID);
			bundle.putInt("errorCode", activationResponse.errCode);

			// hasRegist is true only when the server lists at least one device already activated
			// for this account. A null or empty list gives false.
			if (activationResponse.aDevicesAlreadyActived != null
					&& activationResponse.aDevicesAlreadyActived.size() > 0) {
				bundle.putBoolean("hasRegist", true);
			} else {
				bundle.putBoolean("hasRegist", false);
			}

			msg.setData(bundle);
			msg.what = 2;
		}

		uiHandler.sendMessage(msg);
		return true;
	}

	/**
	 * Stubs like this one return a fixed value without calling the superclass or posting anything.
	 */
	@Override
	public boolean OnRegisterPhoneNumberResponse(long cmdCookie, int notified,
			int errcode, CommonCmdResponse commonCmdResponse) {
		return true;
	}

	@Override
	public boolean OnActivatePhoneNumberResponse(long cmdCookie, int notified,
			CommonCmdResponse commonCmdResponse) {
		return true;
	}

	@Override
	public boolean OnLoginResponse(long cmdCookie, int notified,
			LoginResponse loginResponse) {
		// The login notice depends on the superclass result. Message 555819299 is posted only when
		// the superclass returns true and a handler is set, and that same boolean is returned.
		boolean bParent = super.OnLoginResponse(cmdCookie, notified,
				loginResponse);
		if (bParent && this.uiHandler != null) {
			Logger.debug("AutoAddFriend", "OnLoginResponse");
			this.uiHandler.sendEmptyMessage(555819299);
		}
		return bParent;
	}

	@Override
	public boolean OnRegistPushTokenResponse(long cmdCookie, int notified,
			CommonCmdResponse commonCmdResponse) {
		return true;
	}

	@Override
	public boolean OnBindSocialAccountResponse(long cmdCookie, int notified,
			CommonCmdResponse commonCmdResponse) {
		return false;
	}

	@Override
	public boolean OnQuerySystemContactsResponse(long cmdCookie, int notified,
			QuerySystemContactsResponse querySystemContactsResponse) {
		super.OnQuerySystemContactsResponse(cmdCookie, notified,
				querySystemContactsResponse);
		return true;
	}

	@Override
	public boolean OnQuerySocialContactsResponse(long cmdCookie, int notified,
			QuerySocialContactsResponse querySocialContactsResponse) {
		return true;
	}

	/*
	 * Download Friend List
	 */
	@Override
	public boolean OnDownloadFriendListResponse(long cmdCookie, int errCode,
			DownloadFriendListResponse response) {
		// The errCode parameter is passed through unchanged, and the superclass does all the work;
		// nothing is posted to the UI.
		super.OnDownloadFriendListResponse(cmdCookie, errCode, response);
		return true;
	}

	/**
	 * 删除好友
	 */
	@Override
	public boolean OnDeleteFriendsResponse(long cmdCookie, int notified,
			DeleteFriendsResponse response) {
		super.OnDeleteFriendsResponse(cmdCookie, notified, response);
		Message msg = new Message();
		// A failure posts what 16. Success posts what 13, whose bundle stays empty when
		// numOfDeleted is 0.
		if (response.errCode != 0
				|| response.errCode == TimeoutManager.TIME_OUT_ERROR_CODE) {
			msg.what = 16;
		} else {
			msg.what = 13;
			int numOfDeleted = response.numOfDeleted;
			Bundle bundle = new Bundle();
			// Both the count and the confirmed id array are added only when at least one friend
			// was deleted. With 2 deleted, the bundle holds numOfDeleted=2 and the two ids.
			if (numOfDeleted > 0) {
				bundle.putInt("numOfDeleted", response.numOfDeleted);
				bundle.putLongArray("confirmDeletedIds", response.confirmDeletedIds);
			}
			msg.setData(bundle);
		}
		uiHandler.sendMessage(msg);
		return true;
	}

	/*
	 * Add Friends
	 */

	@Override
	public boolean OnAddToFriendListResponse(long cmdCookie, int notified,
			AddToFriendListResponse response) {
		// The superclass handles the add-friend reply, but this override posts nothing and returns
		// false.
		super.OnAddToFriendListResponse(cmdCookie, notified, response);
		return false;
	}

	@Override
	public boolean OnSearchUserResponse(long cookie, int errCode,
			SearchUserResponse searchUserResponse) {
		// The superclass is not called here. Both outcomes use what 6, so the receiver tells them
		// apart by the error flag versus the friend entry.
		Message msg = new Message();
		if (searchUserResponse.errCode != 0
				|| searchUserResponse.errCode == TimeoutManager.TIME_OUT_ERROR_CODE) {
			Bundle mBundle = new Bundle();
			mBundle.putBoolean("error", true);
			msg.what = 6;
			msg.setData(mBundle);
		} else {
			Friend friend = null;
			// Only the first search hit is used. An empty or null result list still posts what 6,
			// with a null friend under the key friend.
			if (searchUserResponse != null && searchUserResponse.searchResult != null && searchUserResponse.searchResult.size()>0) {
				friend = new Friend();
				search_item_response s = searchUserResponse.searchResult.get(0);
				// The long public id is narrowed to int, which keeps only its low 32 bits.
				friend.kID = (int) s.searchedUser.publicUserId;
				friend.userId = s.searchedUser.userId;
				friend.nickName = s.searchedUser.displayName;
				friend.adressCountry = s.searchedUser.address_country;
			}
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("friend", friend);
			msg.what = 6;
			msg.setData(mBundle);
		}
		uiHandler.sendMessage(msg);
		return true;
	}

	@Override
	public boolean OnPostMyPositonResponse(long cmdCookie, int notified,
			CommonCmdResponse commonCmdResponse) {
		return true;
	}

	/*
	 * Find the nearby friend
	 */
	@Override
	public boolean OnFindNearbyFriendsResponse(long cmdCookie, int notified,
			FindNearbyResponse findNearbyResponse) {
		return true;
	}

	/*
	 * Find the nearby users
	 */
	@Override
	public boolean OnFindNearbyUsersResponse(long cmdCookie, int notified,
			FindNearbyResponse findNearbyResponse) {
		return true;
	}

	/*
	 * Update My Profile
	 */
	@Override
	public boolean OnUpdateMyProfileResponse(long cmdCookie, int notified,
			UpdateProfileResponse updateProfileResponse) {
		super.OnUpdateMyProfileResponse(cmdCookie, notified,
				updateProfileResponse);
		// needNotify is called before the errCode test, so a matching pending cookie is removed
		// from the shared map whatever the outcome.
		boolean needNotify = needNotify(cmdCookie, notified);
		Message msg = new Message();
		Logger.debug("OnUpdateMyProfileResponse", "errCode =" + updateProfileResponse.errCode);
		// With errCode 0, the second clause can only fail when the timeout code is itself 0 and
		// the cookie was not pending. In that case the call is reported as a failure.
		if (updateProfileResponse.errCode == 0 && (updateProfileResponse.errCode != TimeoutManager.TIME_OUT_ERROR_CODE
				|| !needNotify)) {
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("updateProfileResponse",updateProfileResponse);
			msg.setData(mBundle);
			// Success sends the whole response as a Serializable under updateProfileResponse with
			// what 14. Failure sends what 22 with OnUpdateFail set.
			msg.what = 14;
		} else {
			Bundle mBundle = new Bundle();
			mBundle.putBoolean("OnUpdateFail", true);
			msg.setData(mBundle);
			msg.what = 22;
		}
		uiHandler.sendMessage(msg);
		return true;
	}

	/*
	 * Update My Head Image
	 */
	@Override
	public boolean OnUpdateMyHeadImageResponse(long cmdCookie, int notified,
			UpdateProfileResponse updateProfileResponse) {
		super.OnUpdateMyHeadImageResponse(cmdCookie, notified,
				updateProfileResponse);
		Message msg = new Message();
		// The head-image reply mirrors the profile reply but skips the pending-cookie check.
		// Success gives what 15 with the response under updateHeadImgResponse; failure gives what
		// 22.
		if (updateProfileResponse.errCode == 0
				&& updateProfileResponse.errCode != TimeoutManager.TIME_OUT_ERROR_CODE) {
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("updateHeadImgResponse",updateProfileResponse);
			msg.setData(mBundle);
			msg.what = 15;

		} else {
			Bundle mBundle = new Bundle();
			mBundle.putBoolean("OnUpdateFail", true);
			msg.setData(mBundle);
			msg.what = 22;
		}
		uiHandler.sendMessage(msg);
		return true;
	}

	@Override
	public boolean OnDownloadProfileResponse(long cmdCookie, int notified,
			DownloadProfileResponse downloadProfileResponse) {
		super.OnDownloadProfileResponse(cmdCookie, notified,
				downloadProfileResponse);
		return true;
	}

	@Override
	public boolean OnDownloadHeadImageResponse(long cmdCookie, int notified,
			DownloadHeadImageResponse downloadHeadImageResponse) {
		super.OnDownloadHeadImageResponse(cmdCookie, notified,
				downloadHeadImageResponse);
		return true;
	}

	@Override
	public boolean OnQueryFriendListPresenceResponse(long cmdCookie,
			int notified, QueryFriendPresenceResponse response) {
		super.OnQueryFriendListPresenceResponse(cmdCookie, notified, response);
		return true;
	}

	@Override
	public boolean OnQueryFriendsPresenceResponse(long cmdCookie, int notified,
			QueryFriendPresenceResponse response) {
		super.OnQueryFriendsPresenceResponse(cmdCookie, notified, response);
		return true;
	}

	/**
	 * create group
	 */
	@Override
	public boolean OnAddGroupResponse(long cmdCookie, int notified,
			AddGroupResponse addGroupResponse) {
		super.OnAddGroupResponse(cmdCookie, notified, addGroupResponse);
		Message msg = new Message();
		// A group id of 0 counts as failure even when errCode is 0, so what 12 is sent only with
		// errCode 0 and a nonzero groupUserID. Everything else posts what 16.
		if (addGroupResponse == null || (addGroupResponse.groupUserID == 0)
				|| addGroupResponse.errCode != 0
				|| addGroupResponse.errCode == TimeoutManager.TIME_OUT_ERROR_CODE) {
			Logger.info("OnAddGroupResponse", "response.errCode:"
					+ addGroupResponse.errCode + ", response.groupUserID:"
					+ addGroupResponse.groupUserID);
			msg.what = 16;
		} else {
			Logger.info("OnAddGroupResponse", "response.errCode:"
					+ addGroupResponse.errCode + ", response.groupUserID:"
					+ addGroupResponse.groupUserID);
			Bundle mBundle = new Bundle();
			mBundle.putLong("groupUserID", addGroupResponse.groupUserID);
			msg.setData(mBundle);
			msg.what = 12;
		}
		uiHandler.sendMessage(msg);
		// Unlike most posting callbacks, this one returns false after posting.
		return false;
	}

	/*
	 * Delete Group
	 */
	@Override
	public boolean OnDeleteGroupResponse(long cmdCookie, int notified,
			DeleteGroupResponse deleteGroupResponse) {
		Message msg = new Message();
		// The superclass is not called. Any nonzero errCode is posted as what 16, and only
		// errCode 0 posts what 10 with the returned DeletedGroupID.
		if (deleteGroupResponse.errCode != 0
				|| deleteGroupResponse.errCode == TimeoutManager.TIME_OUT_ERROR_CODE) {
			msg.what = 16;
		} else {
			Bundle mBundle = new Bundle();
			// The deleted group id travels under the key circleId, the same key
			// OnUpdateGroupNameResponse uses for the renamed group.
			mBundle.putLong("circleId", deleteGroupResponse.DeletedGroupID);
			msg.setData(mBundle);
			msg.what = 10;
		}
		uiHandler.sendMessage(msg);
		return true;
	}

	/*
	 * Download Group
	 */
	@Override
	public boolean OnDownloadGroupResponse(long cmdCookie, int notified,
			DownloadGroupResponse downloadGroupResponse) {
		super.OnDownloadGroupResponse(cmdCookie, notified,
				downloadGroupResponse);
		return true;
	}

	@Override
	public boolean OnGetGroupOwnerResponse(long cmdCookie, int notified,
			GetGroupOwnerResponse getGroupOwnerResponse) {
		return true;
	}

	/*
	 * Update Group Name
	 */
	@Override
	public boolean OnUpdateGroupNameResponse(long cmdCookie, int notified,
			UpdateGroupResponse updateGroupResponse) {
		// The superclass is not called. errCode 0 posts what 11 with the group id under circleId;
		// any other code posts what 16 with no bundle.
		Message msg = new Message();
		if (updateGroupResponse.errCode == 0
				&& updateGroupResponse.errCode != TimeoutManager.TIME_OUT_ERROR_CODE) {
			Bundle mBundle = new Bundle();
			mBundle.putLong("circleId", updateGroupResponse.groupID);
			msg.setData(mBundle);
			msg.what = 11;
		} else {
			msg.what = 16;
		}
		uiHandler.sendMessage(msg);
		return true;
	}

	/*
	 * Update Group Users
	 */
	@Override
	public boolean OnUpdateGroupUsersResponse(long cmdCookie, int notified,
			UpdateGroupResponse updateGroupResponse) {
		// Membership changes are left entirely to the superclass; nothing is posted.
		super.OnUpdateGroupUsersResponse(cmdCookie, notified,
				updateGroupResponse);
		return true;
	}

	// A cookie registered with this notify value is consumed here and suppresses the notification
	private boolean needNotify(long cookie, int code) {
		// Looks the cookie up in AppDataManager's pending map, which is shared with code outside
		// this class. For example, with {42 -> 1}, the call needNotify(42, 1) removes the entry
		// and returns false. The call needNotify(42, 2) keeps the entry and returns true, as does
		// any cookie not in the map.
		Map<Long, Integer> map = AppDataManager.getInstance().getPendingCookies();
		if (map != null && map.get(cookie) != null
				&& map.get(cookie) == code) {
			map.remove(cookie);
			return false;
		}
		return true;
	}

	/*
	 * circle changed
	 */
	@Override
	public boolean OnGroupChangeIndication(
			GroupChangeIndication groupChangeIndication) {
		return true;
	}

	/*
	 * Client Connected
	 */
	@Override
	public boolean OnClientConnected(ClientConnectedIndication clientConnected) {
		// Connection state changes are handled by the superclass; this override adds nothing and
		// returns false.
		super.OnClientConnected(clientConnected);
		return false;
	}

	/*
	 * Client Disconnect
	 */
	@Override
	public boolean OnClientDisconnected(int errCode) {
		// The disconnect error code is passed to the superclass; nothing is posted, and false is
		// returned.
		super.OnClientDisconnected(errCode);
		return false;
	}

	/*
	 * Device Presence Changed
	 */
	@Override
	public boolean OnDevicePresenceChanged(DevicePresenceChangedInd devicePresenceChangedInd) {
		return true;
	}

	/*
	 * User Presence Changed
	 */
	@Override
	public boolean OnUserPresenceChanged(UserPresenceChangedIndication indication) {
		// The superclass is not called. The status, friend id and presence text are posted as what
		// 20, and the same indication is then written through FriendDetailDao using the inherited
		// context.
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt("status", indication.status);
		bundle.putLong("friendId", indication.Friend);
		bundle.putString("presenceString", indication.pszPresenceMsg);
		msg.setData(bundle);
		Logger.info(TAG, "OnUserPresenceChanged status = " + indication.status
				+ " id = " + indication.Friend + " presenceString = "
				+ indication.pszPresenceMsg);
		msg.what = 20;
		uiHandler.sendMessage(msg);
		// The database update runs after the message is queued, on the thread that delivered the
		// callback.
		FriendDetailDao.updateFriendPresence(indication, context);
		return true;
	}

	/*
	 * Friend Activation
	 */
	@Override
	public boolean OnFriendActivation(FriendActivationIndication friendActivationIndication) {
		return true;
	}

	/*
	 * Friend Bind Social
	 */
	@Override
	public boolean OnFriendBindSocial(
			FriendBindSocialIndication friendBindSocialIndication) {
		return true;
	}

	/*
	 * Device Activation
	 */
	@Override
	public boolean OnDeviceActivation(
			DeviceActivationIndication deviceActivationIndication) {
		return true;
	}

	/*
	 * Device Bind Social
	 */
	@Override
	public boolean OnDeviceBindSocial(
			DeviceBindSocialIndication deviceBindSocialIndication) {
		return true;
	}

	/*
	 * Heartbeat Request
	 */
	@Override
	public void OnHeartbeatRequest(int i) {

	}

	@Override
	public boolean OnDeActiveResponse(long cmdCookie, int notified,
			DeActiveResponse deActiveResponse) {
		super.OnDeActiveResponse(cmdCookie, notified, deActiveResponse);
		Message msg = new Message();
		// Both errCode 0 and errCode 60011 are treated as success here; every other code posts
		// what 16.
		if (deActiveResponse.errCode == 0 || deActiveResponse.errCode == 60011) {
			// A reported remaining-device count of 0 is sent as 1. For example, 0 becomes 1 and 3
			// stays 3, so the receiver never sees 0.
			int restDeviceCount = deActiveResponse.restDeviceCount == 0 ? 1 : deActiveResponse.restDeviceCount;
			Bundle bundle = new Bundle();
			bundle.putInt("restDeviceCount", restDeviceCount);
			msg.what = 3;
			msg.setData(bundle);
			
		} else {
			Logger.info(TAG, "OnDeActiveResponse WHAT_Response_Timeout");
			msg.what = 16;
		}
		uiHandler.sendMessage(msg);
		// Returns false even after posting what 3 or 16.
		return false;
	}

	/*
	 * Deactivate Other Devices
	 */
	@Override
	public boolean OnDeActiveOthersResponse(long cmdCookie, int notified,
			CommonCmdResponse commonCmdResponse) {
		return false;
	}

	/**
	 * From here to OnUpdateSysContactsResponse, each callback returns false without calling the
	 * superclass or posting a message.
	 */
	@Override
	public boolean OnModifyGroupResponse(long cmdCookie, int notified,
			CommonCmdResponse commonCmdResponse) {
		return false;
	}

	@Override
	public boolean OnDelGroupResponse(long cmdCookie, int notified,
			CommonCmdResponse commonCmdResponse) {
		return false;
	}

	@Override
	public boolean OnFindUserResponse(long cmdCookie, int notified,
			FindUserResponse findUserResponse) {
		return false;
	}

	@Override
	public boolean OnGetFollowerListResponse(long cmdCookie, int notified,
			RequestFollowerListResponse requestFollowerListResponse) {
		return false;
	}

	@Override
	public boolean OnGetFriendDisplayNameResponse(long cmdCookie,
			int notified,
			RequestFriendDisplayNameResponse requestFriendDisplayNameResponse) {
		return false;
	}

	@Override
	public boolean OnGetFriendListResponse(long cmdCookie, int notified,
			RequestFriendListResponse requestFriendListResponse) {
		return false;
	}

	@Override
	public boolean OnGetFriendsPresenceResponse(long cmdCookie, int notified,
			RequestFriendsPresenceResponse requestFriendsPresenceResponse) {
		return false;
	}

	@Override
	public boolean OnGetGroupInfoResponse(long cmdCookie, int notified,
			RequestGroupInfoResponse requestGroupInfoResponse) {
		return false;
	}

	@Override
	public boolean OnPresenceChanged(DtPresense dtPresense, int presence) {
		return false;
	}

	@Override
	public boolean OnRenewtokenResponse(long cmdCookie, int req,
			RenewTokenResponse renewTokenResponse) {
		return false;
	}

	@Override
	public boolean OnSetChildUsersOfGroupResponse(long cmdCookie, int notified,
			CommonCmdResponse commonCmdResponse) {
		return false;
	}

	@Override
	public boolean OnSetPresenceResponse(long cmdCookie, int notified,
			CommonCmdResponse commomCmdResponse) {
		return false;
	}

	@Override
	public boolean OnUpdateFollowersResponse(long cmdCookie, int notified,
			CommonCmdResponse commonCmdResponse) {
		return false;
	}

	/*
	 * social network contacts update
	 */
	@Override
	public boolean OnUpdateSocialContactsResponse(long cmdCookie, int notified,
			UpdateSocialContactsResponse updateSocialContactsResponse) {
		return false;
	}

	/*
	 * phone contacts update
	 */
	@Override
	public boolean OnUpdateSysContactsResponse(long cmdCookie, int notified,
			UpdateSystemContactsResponse updateSysContactsResponse) {
		return false;
	}

	/**
	 * 收到ping响应：若正在等待连接（状态3），连接到最优服务器并置状态为1；
	 * ping失败时重置状态并通知界面。
	 */
	@Override
	public boolean OnPingRespond(PingRespond ping) {
		// The superclass handles the ping first. After that, this method only acts when errorCode
		// is negative, or when it is non-negative and connectState is 3.
		super.OnPingRespond(ping);
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putInt("errorCode", ping.errorCode);
		if(ping.errorCode>=0){
			// When connectState is 3, the client connects to the best server and port from the
			// ping, and the state moves to 1. A non-negative errorCode in any other state changes
			// nothing.
			if(AppDataManager.getInstance().connectState == 3){
				b.putInt("port", ping.nPort);
				b.putString("serverPing", ping.bestServerPing);
				Logger.info(TAG, "OnPingRespond, bestServer = " +  ping.bestServerPing);
				Jucore.getInstance().getClientInstance().Connect(ping.bestServerPing, ping.nPort);
				AppDataManager.getInstance().connectState = 1;
			}
		}else{
			// A failed ping resets connectState to 0 and posts what 100002, with only errorCode in
			// the bundle.
			AppDataManager.getInstance().connectState = 0;
			msg.setData(b);
			msg.what = 100002;
			uiHandler.sendMessage(msg);
		}
		return true;
	}

	@Override
	public boolean OnUpdateGroupHeadImageResponse(long cmdCookie, int notified,
			UpdateProfileResponse updateProfileResponse) {
		super.OnUpdateGroupHeadImageResponse(cmdCookie, notified,
				updateProfileResponse);
		Message msg = new Message();
		// The group head-image reply uses what 35 on success, with the response under
		// updateHeadImgResponse. A failure posts what 16, not 22, although its bundle still sets
		// OnUpdateFail.
		if (updateProfileResponse.errCode == 0
				&& updateProfileResponse.errCode != TimeoutManager.TIME_OUT_ERROR_CODE) {
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("updateHeadImgResponse",
					updateProfileResponse);

			msg.setData(mBundle);
			msg.what = 35;

		} else {
			Bundle mBundle = new Bundle();
			mBundle.putBoolean("OnUpdateFail", true);
			msg.setData(mBundle);
			msg.what = 16;
		}
		uiHandler.sendMessage(msg);
		return true;
	}
}
