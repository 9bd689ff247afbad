/*
 * Receives server responses and indications from the vault client layer, passes many of them to
 * the parent callback, and turns selected results into Android Message objects posted to a UI
 * Handler. Each posting method picks msg.what from its outcome. A success code usually carries a
 * Bundle payload, while failures share one code: 16 for friend, group and deactivation calls, and
 * 22 for profile and head-image updates. The handler is stored by registHandler and used directly,
 * so it must be registered before any posting callback fires. Profile updates also check a call-id
 * to sequence-number map held by the AppDataManager singleton and remove matched entries. Many
 * other callbacks do no work and just return a fixed boolean.
 */
package ws.cysano.im.JucoreAdp.CbImplement.vault;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Map;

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
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.util.Logger;

public class MyVaultClientInstCallback extends VaultClientInstCallback {

    /**
     * Log tag passed to Logger.debug in this class; it is public, static and not final, so any
     * code can reassign it.
     */
    public static String TAG = "MyVaultClientInstCallback";

    /**
     * Hands the context to the parent; this class keeps no state of its own beyond what the parent
     * holds.
     */
    public MyVaultClientInstCallback(Context context) {
        super(context);
    }

    @Override
    public void registHandler(Handler handler) {
        // Stores the handler in the inherited uiHandler field, replacing any earlier one. Every
        // posting callback except OnLoginResponse calls uiHandler.sendMessage without a null
        // check, so this must run before those responses arrive.
        this.uiHandler = handler;
    }

    @Override
    public boolean OnRegisterResponse(long p_callId, int p_seqno,
                                      RegisterResponse p_response) {
        // Parent handling runs first and its result is discarded; this override always reports
        // true and posts nothing to the UI.
        super.OnRegisterResponse(p_callId, p_seqno, p_response);
        return true;
    }

    @Override
    public boolean OnActivationResponse(long p_callId, int p_seqno,
                                        ActivationResponse p_response) {
        super.OnActivationResponse(p_callId, p_seqno, p_response);
        return true;
    }

    @Override
    public boolean OnDeActiveResponse(long p_callId, int p_seqno,
                                      DeActiveResponse p_response) {
        // The parent sees the response before any UI message is built, so its side effects happen
        // whether or not the deactivation succeeded.
        super.OnDeActiveResponse(p_callId, p_seqno, p_response);
        Message msg = new Message();
        // Both errCode 0 and 60011 take the success path and post what 3 with the remaining device
        // count; every other code posts 16 with no payload.
        if (p_response.errCode == 0 || p_response.errCode == 60011) {
            int restDeviceCount = p_response.restDeviceCount;
            // A reported count of 0 is raised to 1 before it goes into the bundle. For example,
            // restDeviceCount 0 sends 1, while 2 sends 2 unchanged.
            if(restDeviceCount==0){
                restDeviceCount=1;
            }
            Bundle bundle = new Bundle();
            bundle.putInt("restDeviceCount", restDeviceCount);
            msg.what = 3;
            msg.setData(bundle);
        } else {
            msg.what = 16;
            Logger.debug(TAG, "OnDeActiveResponse WHAT_Response_Timeout");
        }
        uiHandler.sendMessage(msg);
        // Returns false even after posting, unlike most handlers here that post a message.
        return false;
    }

    @Override
    public boolean OnRegisterPhoneNumberResponse(long p_callId, int p_seqno,
                                                 int errcode, CommonCmdResponse p_response) {
        // The phone-number, push-token and social-account handlers up to
        // OnQuerySocialContactsResponse skip the parent and post nothing, except
        // OnQuerySystemContactsResponse, which delegates.
        return true;
    }

    @Override
    public boolean OnActivatePhoneNumberResponse(long p_callId, int p_seqno,
                                                 CommonCmdResponse p_response) {
        return true;
    }

    @Override
    public boolean OnLoginResponse(long p_callId, int p_seqno,
                                   LoginResponse p_response) {
        // The parent's boolean decides both the follow-up message and this method's return value,
        // so a false from the parent suppresses the UI notice.
        boolean flag = super.OnLoginResponse(p_callId, p_seqno, p_response);
        if (flag && uiHandler != null) {
            Logger.info("AutoAddFriend", "OnLoginResponse");
            // Sends an empty message with this fixed what code. It goes out only when the parent
            // returned true and a handler has been registered.
            uiHandler.sendEmptyMessage(555819299);
        }
        return flag;
    }

    @Override
    public boolean OnRegistPushTokenResponse(long p_callId, int p_seqno,
                                             CommonCmdResponse p_response) {
        return true;
    }

    @Override
    public boolean OnBindSocialAccountResponse(long p_callId, int p_seqno,
                                               CommonCmdResponse p_response) {
        return false;
    }

    @Override
    public boolean OnQuerySystemContactsResponse(long p_callId, int p_seqno,
                                                 QuerySystemContactsResponse p_response) {
        super.OnQuerySystemContactsResponse(p_callId, p_seqno, p_response);
        return true;
    }

    @Override
    public boolean OnQuerySocialContactsResponse(long p_callId, int p_seqno,
                                                 QuerySocialContactsResponse p_response) {
        return true;
    }

    @Override
    public boolean OnDownloadFriendListResponse(long p_callId, int p_seqno,
                                                DownloadFriendListResponse p_response) {
        super.OnDownloadFriendListResponse(p_callId, p_seqno, p_response);
        return true;
    }

    @Override
    public boolean OnDeleteFriendsResponse(long p_callId, int p_seqno,
                                           DeleteFriendsResponse p_response) {
        super.OnDeleteFriendsResponse(p_callId, p_seqno, p_response);
        Message msg = new Message();
        // The success branch needs errCode 0 and also needs it to differ from
        // TimeoutManager.TIME_OUT_ERROR_CODE. Any other case posts 16 with no bundle.
        if (p_response.errCode == 0 && p_response.errCode != TimeoutManager.TIME_OUT_ERROR_CODE) {
            msg.what = 13;
            int numOfDeleted = p_response.numOfDeleted;
            Bundle bundle = new Bundle();
            // When nothing was deleted, what 13 still goes out but with an empty bundle, so the
            // receiver must allow for a missing "numOfDeleted" key. With 2 deletions, both the
            // count and the confirmed id array are sent.
            if (numOfDeleted > 0) {
                bundle.putInt("numOfDeleted", p_response.numOfDeleted);
                bundle.putLongArray("confirmDeletedIds",
                        p_response.confirmDeletedIds);

            }
            msg.setData(bundle);
        } else {
            msg.what = 16;
        }
        uiHandler.sendMessage(msg);
        return true;
    }

    @Override
    public boolean OnAddToFriendListResponse(long p_callId, int p_seqno,
                                             AddToFriendListResponse p_response) {
        super.OnAddToFriendListResponse(p_callId, p_seqno, p_response);
        // The parent handles the add-to-friend-list result, and no UI message is posted.
        return false;
    }

    @Override
    public boolean OnSearchUserResponse(long p_callId, int p_seqno,
                                        SearchUserResponse p_response) {
        // The parent is not called here; the whole result is turned into a single what 6 message.
        Message msg = new Message();
        if (p_response.errCode == 0 && p_response.errCode != TimeoutManager.TIME_OUT_ERROR_CODE) {
            // If the result list is null or empty, friend stays null and a null "friend" entry is
            // still posted under what 6.
            Friend friend = null;
            if (p_response != null && p_response.searchResult != null
                    && p_response.searchResult.size() > 0) {
                friend = new Friend();
                // Only the first search hit is used, and any further results are ignored.
                search_item_response result = p_response.searchResult.get(0);
                // The public id is narrowed from long to int, so only its low 32 bits survive. A
                // value above Integer.MAX_VALUE becomes a different, possibly negative, kID.
                friend.kID = (int) result.searchedUser.publicUserId;
                friend.userId = result.searchedUser.userId;
                friend.nickName = result.searchedUser.displayName;
                friend.adressCountry=result.searchedUser.address_country;
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("friend", friend);
            msg.what = 6;
            msg.setData(bundle);
        } else {
            // Failure posts the same what 6 as success, so the receiver tells the two apart by the
            // "error" flag, not by the code.
            Bundle bundle = new Bundle();
            bundle.putBoolean("error", true);
            msg.what = 6;
            msg.setData(bundle);
        }

        uiHandler.sendMessage(msg);
        return true;
    }

    @Override
    public boolean OnPostMyPositonResponse(long p_callId, int p_seqno,
                                           CommonCmdResponse p_response) {
        return true;
    }

    @Override
    public boolean OnFindNearbyFriendsResponse(long p_callId, int p_seqno,
                                               FindNearbyResponse p_response) {
        return true;
    }

    @Override
    public boolean OnFindNearbyUsersResponse(long p_callId, int p_seqno,
                                             FindNearbyResponse p_response) {
        return true;
    }

    @Override
    public boolean OnUpdateMyProfileResponse(long p_callId, int p_seqno,
                                             UpdateProfileResponse p_response) {
        super.OnUpdateMyProfileResponse(p_callId, p_seqno, p_response);
        // Called before the outcome is checked so that a matching call/sequence entry is always
        // removed, even when the update failed.
        boolean needNotify = needNotify(p_callId, p_seqno);
        Message msg = new Message();
        Logger.info("OnUpdateMyProfileResponse", "errCode =" + p_response.errCode);
        // With errCode 0 the response is posted as what 14, unless errCode equals the timeout code
        // while needNotify is true. Every other case posts 22 with "OnUpdateFail".
        if (p_response.errCode == 0 && (p_response.errCode != TimeoutManager.TIME_OUT_ERROR_CODE || !needNotify)) {
            Bundle bundle = new Bundle();
            // Sends the whole response object as a Serializable, so its fields reach the UI
            // unchanged.
            bundle.putSerializable("updateProfileResponse", p_response);
            msg.setData(bundle);
            msg.what = 14;
        } else {
            Bundle bundle = new Bundle();
            bundle.putBoolean("OnUpdateFail", true);
            msg.setData(bundle);
            msg.what = 22;
        }
        uiHandler.sendMessage(msg);
        return true;
    }

    @Override
    public boolean OnUpdateMyHeadImageResponse(long p_callId, int p_seqno,
                                               UpdateProfileResponse p_response) {
        // Same outcome rules as the profile update, but without the needNotify check, so no
        // call/sequence entry is consumed here.
        super.OnUpdateMyHeadImageResponse(p_callId, p_seqno, p_response);
        Message msg = new Message();
        if (p_response.errCode == 0 && p_response.errCode != TimeoutManager.TIME_OUT_ERROR_CODE) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("updateHeadImgResponse", p_response);
            msg.setData(bundle);
            // Success uses what 15, which sets head-image updates apart from profile updates (14),
            // while failure uses the same 22 for both.
            msg.what = 15;
        } else {
            Bundle bundle = new Bundle();
            bundle.putBoolean("OnUpdateFail", true);
            msg.setData(bundle);
            msg.what = 22;
        }
        uiHandler.sendMessage(msg);
        return true;
    }

    @Override
    public boolean OnDownloadProfileResponse(long p_callId, int p_seqno,
                                             DownloadProfileResponse p_response) {
        super.OnDownloadProfileResponse(p_callId, p_seqno, p_response);
        return true;

    }

    @Override
    public boolean OnDownloadHeadImageResponse(long p_callId, int p_seqno,
                                               DownloadHeadImageResponse p_response) {
        super.OnDownloadHeadImageResponse(p_callId, p_seqno, p_response);
        return true;
    }

    @Override
    public boolean OnQueryFriendListPresenceResponse(long p_callId,
                                                     int p_seqno, QueryFriendPresenceResponse p_response) {
        // The friend-list and per-friend presence queries are handled by the parent alone, and no
        // UI message is posted.
        super.OnQueryFriendListPresenceResponse(p_callId, p_seqno, p_response);

        return true;
    }

    @Override
    public boolean OnQueryFriendsPresenceResponse(long p_callId, int p_seqno,
                                                  QueryFriendPresenceResponse p_response) {
        super.OnQueryFriendsPresenceResponse(p_callId, p_seqno, p_response);

        return true;
    }

    @Override
    public boolean OnAddGroupResponse(long p_callId, int p_seqno,
                                      AddGroupResponse p_response) {
        super.OnAddGroupResponse(p_callId, p_seqno, p_response);
        Message msg = new Message();

        // The && binds tighter than ||, so the failure code 16 is posted if groupUserID is 0,
        // errCode is nonzero, or errCode equals the timeout code. For example, errCode 0 with
        // groupUserID 42 posts what 12 carrying 42.
        if (p_response != null && p_response.groupUserID == 0L
                || p_response.errCode != 0 || p_response.errCode == TimeoutManager.TIME_OUT_ERROR_CODE) {
            msg.what = 16;
        } else {
            Bundle bundle = new Bundle();
            bundle.putLong("groupUserID", p_response.groupUserID);
            msg.setData(bundle);
            msg.what = 12;
        }
        uiHandler.sendMessage(msg);
        // Returns false after posting, as OnDeActiveResponse does, while most other posting
        // handlers return true.
        return false;
    }

    @Override
    public boolean OnDeleteGroupResponse(long p_callId, int p_seqno,
                                         DeleteGroupResponse p_response) {
        // Unlike the add-group path, the parent is not called before the message is built.
        Message msg = new Message();
        // Any nonzero errCode posts 16. Only errCode 0 posts 10
        // with DeletedGroupID as "circleId".
        if (p_response.errCode != 0 || p_response.errCode == TimeoutManager.TIME_OUT_ERROR_CODE) {
            msg.what = 16;
        } else {
            Bundle bundle = new Bundle();
            // The deleted group's id goes under "circleId", the same key the rename path uses, but
            // under a different what code.
            bundle.putLong("circleId", p_response.DeletedGroupID);
            msg.setData(bundle);
            msg.what = 10;
        }
        uiHandler.sendMessage(msg);
        return true;
    }

    @Override
    public boolean OnDownloadGroupResponse(long p_callId, int p_seqno,
                                           DownloadGroupResponse p_response) {
        super.OnDownloadGroupResponse(p_callId, p_seqno, p_response);
        return true;
    }

    @Override
    public boolean OnGetGroupOwnerResponse(long p_callId, int p_seqno,
                                           GetGroupOwnerResponse p_response) {

        return true;

    }

    @Override
    public boolean OnUpdateGroupNameResponse(long p_callId, int p_seqno,
                                             UpdateGroupResponse p_response) {
        // No parent call; the message alone reports the rename. Success posts what 11 with the
        // group id as "circleId", and failure posts 16.
        Message msg = new Message();
        if (p_response.errCode == 0 && p_response.errCode != TimeoutManager.TIME_OUT_ERROR_CODE) {
            Bundle bundle = new Bundle();
            bundle.putLong("circleId", p_response.groupID);
            msg.setData(bundle);
            msg.what = 11;
        } else {
            msg.what = 16;
        }
        uiHandler.sendMessage(msg);
        return true;
    }

    @Override
    public boolean OnUpdateGroupUsersResponse(long p_callId, int p_seqno,
                                              UpdateGroupResponse p_response) {
        super.OnUpdateGroupUsersResponse(p_callId, p_seqno, p_response);
        return true;
    }

    // A tracked call id with a matching sequence number is consumed and suppresses notification
    private boolean needNotify(long p_callId, int p_seqno) {
        // The map belongs to the AppDataManager singleton, so entries added elsewhere are consumed
        // here. If the map is null or the call id is absent, the result is true.
        boolean isNeedNotify = true;
        Map<Long, Integer> maps = AppDataManager.getInstance().getCallSeqMap();
        // The stored Integer is unboxed for the == test, so the values are compared, not the
        // objects. With {7→3}, a call (7, 3) removes the entry and returns false, while (7, 4)
        // returns true and leaves the entry in place.
        if (maps != null && maps.get(p_callId) != null
                && maps.get(p_callId) == p_seqno) {
            // Removing the entry means a later response with the same call id and sequence number
            // will notify again.
            maps.remove(p_callId);
            isNeedNotify = false;
        } else {
            isNeedNotify = true;
        }
        return isNeedNotify;
    }

    @Override
    public boolean OnGroupChangeIndication(GroupChangeIndication p_indication) {
        return true;
    }

    @Override
    public boolean OnClientConnected(ClientConnectedIndication p_indication) {
        // Connection and disconnection are left to the parent; both return false and post nothing.
        super.OnClientConnected(p_indication);
        return false;
    }

    @Override
    public boolean OnClientDisconnected(int reason) {
        super.OnClientDisconnected(reason);
        return false;
    }

    @Override
    public boolean OnDevicePresenceChanged(DevicePresenceChangedInd p_indication) {
        return true;
    }

    @Override
    public boolean OnUserPresenceChanged(
            UserPresenceChangedIndication p_indication) {
        // Presence changes are posted without any error check, so every indication reaches the UI
        // as what 20.
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("status", p_indication.status);
        bundle.putLong("friendId", p_indication.Friend);
        // The presence text is copied as it is; if the indication holds null, the bundle holds
        // null under "presenceString".
        bundle.putString("presenceString", p_indication.pszPresenceMsg);
        msg.setData(bundle);
        Logger.debug(TAG, "OnUserPresenceChanged status = "
                + p_indication.status + " id = " + p_indication.Friend
                + " presenceString = " + p_indication.pszPresenceMsg);
        msg.what = 20;

        uiHandler.sendMessage(msg);
        return true;
    }

    @Override
    public boolean OnFriendActivation(FriendActivationIndication p_indication) {
        // The friend and device activation and social-binding indications are accepted with no
        // work and no parent call.
        return true;
    }

    @Override
    public boolean OnFriendBindSocial(FriendBindSocialIndication p_indication) {

        return true;
    }

    @Override
    public boolean OnDeviceActivation(DeviceActivationIndication p_indication) {
        return true;
    }

    @Override
    public boolean OnDeviceBindSocial(DeviceBindSocialIndication p_indication) {

        return true;
    }

    @Override
    public void OnHeartbeatRequest(int seconds) {
    }

    @Override
    public boolean OnDeActiveOthersResponse(long p_callId, int p_seqno,
                                            CommonCmdResponse p_response) {
        // From here to the end, every handler except OnPingRespond returns false without calling
        // the parent or posting a message.
        return false;
    }

    @Override
    public boolean OnDelGroupResponse(long p_callId, int p_seqno,
                                      CommonCmdResponse p_response) {
        return false;
    }

    @Override
    public boolean OnFindUserResponse(long p_callId, int p_seqno,
                                      FindUserResponse p_response) {
        return false;
    }

    @Override
    public boolean OnGetFollowerListResponse(long p_callId, int p_seqno,
                                             RequestFollowerListResponse p_response) {
        return false;
    }

    @Override
    public boolean OnGetFriendDisplayNameResponse(long p_callId, int p_seqno,
                                                  RequestFriendDisplayNameResponse p_response) {
        return false;
    }

    @Override
    public boolean OnGetFriendListResponse(long p_callId, int p_seqno,
                                           RequestFriendListResponse p_response) {
        return false;
    }

    @Override
    public boolean OnGetFriendsPresenceResponse(long p_callId, int p_seqno,
                                                RequestFriendsPresenceResponse p_response) {
        return false;
    }

    @Override
    public boolean OnGetGroupInfoResponse(long p_callId, int p_seqno,
                                          RequestGroupInfoResponse p_response) {
        return false;
    }

    @Override
    public boolean OnModifyGroupResponse(long p_callId, int p_seqno,
                                         CommonCmdResponse p_response) {
        return false;
    }

    @Override
    public boolean OnPingRespond(PingRespond p_respond) {
        // Ping replies are the one late callback passed to the parent, and they return true.
        super.OnPingRespond(p_respond);
        return true;
    }

    @Override
    public boolean OnPresenceChanged(DtPresense p_presense, int reason) {

        // Presence changes reported through this callback are dropped, unlike
        // OnUserPresenceChanged, which posts to the UI.
        return false;
    }

    @Override
    public boolean OnRenewtokenResponse(long p_callId, int p_seqno,
                                        RenewTokenResponse p_response) {

        // Token renewal results are not used here; nothing is stored or forwarded.
        return false;
    }

    @Override
    public boolean OnSetChildUsersOfGroupResponse(long p_callId, int p_seqno,
                                                  CommonCmdResponse p_response) {

        return false;
    }

    @Override
    public boolean OnSetPresenceResponse(long p_callId, int p_seqno,
                                         CommonCmdResponse p_response) {

        return false;
    }

    @Override
    public boolean OnUpdateFollowersResponse(long p_callId, int p_seqno,
                                             CommonCmdResponse p_response) {

        return false;
    }

    @Override
    public boolean OnUpdateSocialContactsResponse(long p_callId, int p_seqno,
                                                  UpdateSocialContactsResponse p_response) {

        return false;
    }

    @Override
    public boolean OnUpdateSysContactsResponse(long p_callId, int p_seqno,
                                               UpdateSystemContactsResponse p_response) {

        // System-contact update results are dropped, while system-contact queries are passed to
        // the parent.
        return false;
    }
}
