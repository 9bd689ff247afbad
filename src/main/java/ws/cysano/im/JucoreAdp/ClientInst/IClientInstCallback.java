/*
 * Declares the handlers an implementation supplies to receive connection and presence changes,
 * server indications, replies to individual requests and cloud storage transfer events. Most reply
 * handlers share one shape: a long requestId, an int errorCode, and then a typed response object
 * or a few flat values. Indication handlers such as OnFriendActivation take only the indication
 * object, with no requestId or errorCode, so they are not tied to any request. Every handler
 * returns boolean except OnHeartbeatRequest and the six AWS storage handlers, which return void.
 */
package ws.cysano.im.JucoreAdp.ClientInst;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddToFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.BrainTreePurchaseResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CheckActivatedUserResponse;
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
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetNewProductReceiptResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupChangeIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.NotifyPaypalPurchaseReslutResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QueryAlixpayReceiptResponse;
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

/**
 * None of these methods has a default body, so an implementing class must supply every handler.
 * Because interface members are implicitly public, each implementation must also be declared
 * public.
 */
public interface IClientInstCallback {
    /**
     * Called when user is offline
     */
    abstract boolean OnClientDisconnected(int errorCode);

    /**
     * Called when user is online
     */
    abstract boolean OnClientConnected(ClientConnectedIndication indication);

    /**
     * Called when user changes availability
     */
    abstract boolean OnPresenceChanged(DtPresense presence,
                                       int availabilityState);

    /**
     * Called when user changes availability
     */
    abstract boolean OnUserPresenceChanged(UserPresenceChangedIndication state);

    /**
     * Called when device changes availability
     */
    abstract boolean OnDevicePresenceChanged(DevicePresenceChangedInd state);

    /**
     * @hide
     */
    abstract boolean SetSecInfo(String deviceToken, String appSecureTempKey);

    /**
     * This handler receives the same ActivationResponse type as OnActivationPasswordResponse, so
     * the payload type alone does not show which activation step finished; the handler that is
     * invoked does.
     */
    abstract boolean OnActivationResponse(long requestId, int errorCode, ActivationResponse resp);

    /**
     * This handler shares its ActivationResponse parameter with OnActivationResponse. Any logic
     * common to both activation paths can take that single type.
     */
    abstract boolean OnActivationPasswordResponse(long requestId, int errorCode, ActivationResponse resp);

    abstract boolean OnCheckActivatedUserResponse(long requestId, int errorCode, CheckActivatedUserResponse resp);

    /**
     * Like the other reply handlers, this one carries errorCode beside resp. The result is read
     * from both values, not from the response object alone.
     */
    abstract boolean OnLoginResponse(long requestId, int errorCode, LoginResponse resp);

    abstract boolean OnRegisterResponse(long requestId, int errorCode, RegisterResponse resp);

    abstract boolean OnDeActiveResponse(long requestId, int errorCode, DeActiveResponse resp);

    /**
     * CommonCmdResponse is the generic payload that many unrelated replies share. Where a reply
     * needs more data, it arrives as extra parameters before resp, for example email, groupId or
     * countryCode.
     */
    abstract boolean OnBlockMeResponse(long requestId, int errorCode, CommonCmdResponse resp);

    abstract boolean OnGetFriendListResponse(long requestId, int errorCode, RequestFriendListResponse resp);

    /**
     * funcName and blobLen come as separate values beside the generic CommonCmdResponse. blobLen
     * is an int, so it can express lengths only up to 2147483647.
     */
    abstract boolean OnGetConfigPropertyListResponse(long requestId, int errorCode, String funcName, int blobLen, CommonCmdResponse resp);

    abstract boolean OnGetFollowerListResponse(long requestId, int errorCode, RequestFollowerListResponse resp);

    abstract boolean OnGetFriendsPresenceResponse(long requestId, int errorCode, RequestFriendsPresenceResponse resp);

    abstract boolean OnGetFriendDisplayNameResponse(long requestId, int errorCode, RequestFriendDisplayNameResponse resp);

    abstract boolean OnGetGroupInfoResponse(long requestId, int errorCode, RequestGroupInfoResponse resp);

    /**
     * This handler has no requestId or errorCode, so it cannot be matched to a request the client
     * made.
     */
    abstract boolean OnFriendActivation(FriendActivationIndication indication);

    /**
     * This is an indication handler like OnFriendActivation: it receives a single
     * GroupChangeIndication and no request identifier.
     */
    abstract boolean OnGroupChangeIndication(GroupChangeIndication indication);


    /**
     * @hide
     */
    abstract void OnHeartbeatRequest(int nonce);

    abstract boolean OnLinkEmailAccountResponse(long requestId, int errorCode, CommonCmdResponse resp);

    abstract boolean OnSendEmailResponse(long requestId, int errorCode, CommonCmdResponse resp);

    /**
     * The bound email arrives as its own String parameter, not inside the CommonCmdResponse.
     */
    abstract boolean OnQueryBindedEmailResponse(long requestId, int errorCode, String email, CommonCmdResponse resp);

    abstract boolean OnPostMyPositonResponse(long requestId, int errorCode, CommonCmdResponse resp);

    abstract boolean OnUpdateGroupHeadImageResponse(long requestId, int errorCode, UpdateProfileResponse resp);

    abstract boolean OnDownloadGroupResponse(long requestId, int errorCode, DownloadGroupResponse resp);

    abstract boolean OnUpdateMyPublicKeyResponse(long requestId, int errorCode, CommonCmdResponse resp);

    abstract boolean OnUpdateGroupNameResponse(long requestId, int errorCode, UpdateGroupResponse resp);

    abstract boolean OnRegistPushTokenResponse(long requestId, int errorCode, CommonCmdResponse resp);

    abstract boolean OnUnregisterPrimaryPhoneNumberResponse(long requestId, int errorCode, CommonCmdResponse resp);

    /**
     * This reply has no response object; each field is a flat positional parameter. purchaseTick
     * is a long, while expiredTick is an int limited to 2147483647, so the two ticks have
     * different ranges.
     */
    abstract boolean OnQueryProductPurchasedResponse(long requestId, int errorCode, String productId, long purchaseTick, String orderNo, int quantity, int expiredTick, String appReceipt);

    /**
     * The supported types arrive as a java.util.Vector of String, which is a synchronized list,
     * next to a separate int countryCode.
     */
    abstract boolean OnQueryRegistedPhoneNumberResponse(long requestId, int errorCode, int countryCode, String phoneNumber, Vector<String> supportedTypes);

    /**
     * pupid and puid are both long and adjacent, so the compiler cannot catch them being swapped
     * at a call site or in an implementation.
     */
    abstract boolean OnQueryPublicIDResponse(long requestId, int errorCode, long pupid, long puid, int status, String recently);

    abstract boolean OnSearchUserResponse(long requestId, int errorCode, SearchUserResponse resp);

    /**
     * This handler shares FindNearbyResponse with OnFindNearbyFriendsResponse; the handler that is
     * invoked separates the two searches.
     */
    abstract boolean OnFindNearbyUsersResponse(long requestId, int errorCode, FindNearbyResponse resp);

    abstract boolean OnFindUserResponse(long requestId, int errorCode, FindUserResponse resp);

    abstract boolean OnDownloadFriendListResponse(long requestId, int errorCode, DownloadFriendListResponse resp);

    abstract boolean OnUnregisterEmailResponse(long requestId, int errorCode, CommonCmdResponse resp);

    abstract boolean OnActivatePhoneNumberResponse(long requestId, int errorCode, CommonCmdResponse resp);

    abstract boolean OnUpdateMyHeadImageResponse(long requestId, int errorCode, UpdateProfileResponse resp);

    abstract boolean OnDeleteMyHeadImageResponse(long requestId, int errorCode, UpdateProfileResponse resp);

    abstract boolean OnUpdateGroupUsersResponse(long requestId, int errorCode, UpdateGroupResponse resp);

    abstract boolean OnChangeAppPasswordResponse(long requestId, int errorCode, CommonCmdResponse resp);

    abstract boolean OnDeActiveOthersResponse(long requestId, int errorCode, CommonCmdResponse resp);

    /**
     * This handler takes the same QueryFriendPresenceResponse type as
     * OnQueryFriendListPresenceResponse.
     */
    abstract boolean OnQueryFriendsPresenceResponse(long requestId, int errorCode, QueryFriendPresenceResponse resp);

    abstract boolean OnQuerySystemContactsResponse(long requestId, int errorCode, QuerySystemContactsResponse resp);

    abstract boolean OnUpdateSysContactsResponse(long requestId, int errorCode, UpdateSystemContactsResponse resp);

    /**
     * The payload type name is used as it stands: NotifyPaypalPurchaseReslutResponse.
     */
    abstract boolean OnNotifyPaypalPurchaseResult(long requestId, int errorCode, NotifyPaypalPurchaseReslutResponse resp);

    abstract boolean OnQuerySocialContactsResponse(long requestId, int errorCode, QuerySocialContactsResponse resp);

    abstract boolean OnUpdateSocialContactsResponse(long requestId, int errorCode, UpdateSocialContactsResponse resp);

    /**
     * Only the PingRespond object arrives here, without a requestId or errorCode. It is the same
     * type that IClientInstanceBase.Ping returns directly.
     */
    abstract boolean OnPingRespond(PingRespond resp);

    /**
     * No response object is passed here, only a requestTag string and an int bufferSize. The
     * handler receives no content, only its size.
     */
    abstract boolean OnCommonRestCallResponse(long requestId, int errorCode, String requestTag, int bufferSize);

    abstract boolean OnFindNearbyFriendsResponse(long requestId, int errorCode, FindNearbyResponse resp);

    abstract boolean OnGetGroupOwnerResponse(long requestId, int errorCode, GetGroupOwnerResponse resp);

    abstract boolean OnActivatePrimaryPhoneNumberResponse(long requestId, int errorCode, CommonCmdResponse resp);

    /**
     * countryCode is passed as a separate int beside the generic response, as it is in
     * OnRegisterPhoneNumberResponse.
     */
    abstract boolean OnRegisterPrimaryPhoneNumberResponse(long requestId, int errorCode, int countryCode, CommonCmdResponse resp);

    /**
     * Like OnQueryProductPurchasedResponse, the purchase details arrive as flat parameters, with
     * purchaseTick as a long and expiredTick as an int.
     */
    abstract boolean OnNotifyAlixpayPurchaseResult(long requestId, int errorCode, int quantity, long purchaseTick, int expiredTick, String appReceipt);

    abstract boolean OnQueryAlixpayReceiptResponse(long requestId, int errorCode, QueryAlixpayReceiptResponse resp);

    abstract boolean OnDownloadHeadImageResponse(long requestId, int errorCode, DownloadHeadImageResponse resp);

    abstract boolean OnSetPresenceResponse(long requestId, int errorCode, CommonCmdResponse resp);

    abstract boolean OnBindSocialAccountResponse(long requestId, int errorCode, CommonCmdResponse resp);

    abstract boolean OnQueryFriendListPresenceResponse(long requestId, int errorCode, QueryFriendPresenceResponse resp);

    /**
     * This is an indication handler with no requestId, like OnFriendBindSocial, which receives a
     * FriendBindSocialIndication instead.
     */
    abstract boolean OnDeviceBindSocial(DeviceBindSocialIndication indication);

    abstract boolean OnFriendBindSocial(FriendBindSocialIndication indication);

    abstract boolean OnPurchaseByBrainTreeResponse(long requestId, int errorCode, BrainTreePurchaseResponse resp);

    abstract boolean OnDeviceActivation(DeviceActivationIndication indication);

    abstract boolean OnUpdateFollowersResponse(long requestId, int errorCode, CommonCmdResponse resp);

    abstract boolean OnDownloadProfileResponse(long requestId, int errorCode, DownloadProfileResponse resp);

    abstract boolean OnUpdateMyProfileResponse(long requestId, int errorCode, UpdateProfileResponse resp);

    abstract boolean OnAddToFriendListResponse(long requestId, int errorCode, AddToFriendListResponse resp);

    abstract boolean OnRegisterPhoneNumberResponse(long requestId, int errorCode, int countryCode, CommonCmdResponse resp);

    abstract boolean OnAddGroupResponse(long requestId, int errorCode, AddGroupResponse resp);

    /**
     * The affected groupId is passed separately as a long, because the CommonCmdResponse payload
     * is shared with many other replies.
     */
    abstract boolean OnQuitGroupResponse(long requestId, int errorCode, long groupId, CommonCmdResponse resp);

    abstract boolean OnModifyGroupResponse(long requestId, int errorCode, CommonCmdResponse resp);

    abstract boolean OnSetChildUsersOfGroupResponse(long requestId, int errorCode, CommonCmdResponse resp);

    /**
     * This handler is distinct from OnDeleteGroupResponse, which receives a DeleteGroupResponse;
     * an implementation must supply both.
     */
    abstract boolean OnDelGroupResponse(long requestId, int errorCode, CommonCmdResponse resp);

    abstract boolean OnDeleteGroupResponse(long requestId, int errorCode, DeleteGroupResponse resp);

    abstract boolean OnDeleteFriendsResponse(long requestId, int errorCode, DeleteFriendsResponse resp);

    abstract boolean OnGetNewProductReceiptResponse(long requestId, int errorCode, GetNewProductReceiptResponse resp);

    /**
     * RenewTokenResponse is the typed payload for this reply. As with the other reply handlers,
     * errorCode arrives beside it.
     */
    abstract boolean OnRenewtokenResponse(long requestId, int errorCode, RenewTokenResponse resp);


    /***
     * AWS Cloud Storage Callback
     */
    void OnAwsCloudStorageWholeFileFailed(String fileKey);

    /**
     * fileKey identifies the whole transfer, in the same way as in the failure handler above. The
     * part-level handlers add partKey and partIndex to it.
     */
    void OnAwsCloudStorageWholeFileCompleted(String fileKey);

    /**
     * partIndex is an int. Together with fileKey and partKey, it identifies which part failed.
     */
    void OnAwsCloudStoragePartFailed(String fileKey, String partKey, int partIndex);

    /**
     * Only the completion handler for a part receives an Etag string; the failure handler for a
     * part does not.
     */
    void OnAwsCloudStoragePartCompleted(String fileKey, String partKey, int partIndex, String Etag);

    /**
     * Byte counts arrive as doubles, so a fraction can be computed without integer division: for
     * example, 512.0 / 2048.0 gives 0.25. If bytesTatal is 0, the division yields NaN or Infinity
     * rather than throwing an exception.
     */
    void OnAwsCloudStorageUploadProgress(String fileKey, double bytesSent, double bytesTatal);

    /**
     * This handler has the same shape as the upload progress handler, with bytesReceived in place
     * of bytesSent.
     */
    void OnAwsCloudStorageDownloadProgress(String fileKey, double bytesReceived, double bytesTatal);
}
