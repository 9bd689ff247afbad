/*
 * Receives callbacks whose results arrive as flat parameter lists, packs those values into
 * response or indication objects, and hands each object to one of two listeners reached through
 * Jucore.getInstance(). getInstCallback() receives account, contact, group, profile, purchase,
 * ping and cloud-storage events. getVirtualNumberCallback() receives private numbers, product
 * lists, balances, call recordings, voicemail, call plans, SMS gateways and UDP ping
 * confirmations. About fifteen handlers first ask TimeoutManager whether the request is still
 * valid; only then do they remove its pending timeout entry and forward, and otherwise they return
 * true without reaching the listener. Handlers that receive primitive arrays read them by fixed
 * index, so the sender and these methods must agree on the layout, and several methods return true
 * without forwarding anything.
 */
package ws.cysano.im.JucoreAdp.AdaptorToJni.Callback;

import android.util.Log;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.ResponseTimeout.TimeoutManager;
import ws.cysano.im.JucoreAdp.Types.CONSTANTS;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivatedUserInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddToFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ApplyPSTNCallRequestResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.BrainTreePurchaseResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CallRecordingInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CheckActivatedUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CloudPackage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DTGroup;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeActiveResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeleteFriendsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeleteGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeviceActivationIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeviceBindSocialIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeviceElement;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DevicePresenceChangedInd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadHeadImageResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FindNearbyResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Friend;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendActivationIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendBindSocialIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendPresence;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetGroupOwnerResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetNewProductReceiptResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetSMSGatewayResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetVirtualProductResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupChangeIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.MyBalanceInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.NearbyUserInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.NotifyPaypalPurchaseReslutResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderPrivateNumberResult;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PSTNPGSInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PremiumPackage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneInfoCanApply;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneList;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QueryAlixpayReceiptResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QueryFriendPresenceResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QuerySocialContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QuerySystemContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ResignCallRecordURLResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SMSGatewayItem;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SearchUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SocialContactElemementResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SystemContactElemementResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateSocialContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateSystemContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserPresenceChangedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.VirtualProduct;
import ws.cysano.im.JucoreAdp.Types.DataStructs.search_item_response;

/**
 * The class declares no fields, so an instance holds no state of its own. Every forwarding method
 * looks up the singleton's listener at call time, so the listener in place at that moment receives
 * the event. Most methods return the listener's boolean unchanged. The no-op handlers return true
 * themselves, and so do the gated handlers when they drop a response.
 */
public class ClientInstanceAdpCallback {
	/**
	 * A connect result carries no request id, so the fixed CONNECT_COOKIE_TAG is used as the
	 * validity key and also as both the cookie and the tag when the timeout entry is removed. The
	 * steps run in a fixed order: check validity, build the indication, delete the timeout item,
	 * then call the listener.
	 */
	public boolean OnClientConnected(long selfUserID,long serverID,long H32_localAddrID,long L32_localAddrID,
			int result,String redirectServerIP, int nPort)
	{	
		if (TimeoutManager.isValidResponse(CmdCookieAndTag.CONNECT_COOKIE_TAG)) {
			// valid
			ClientConnectedIndication ClientInd = new ClientConnectedIndication();
			// Each connection value is copied one to one. The two local address parts are stored
			// in separate fields and are never combined in this method.
			ClientInd.selfUserID = selfUserID;
			ClientInd.serverID = serverID;
			ClientInd.H32_localAddrID = H32_localAddrID;
			ClientInd.L32_localAddrID = L32_localAddrID;
			ClientInd.result = result;
			ClientInd.redirectServerIP = redirectServerIP;
			ClientInd.nPort = nPort;
			// delete from time-out list
			TimeoutManager.DeleteTimeoutItem(CmdCookieAndTag.CONNECT_COOKIE_TAG, CmdCookieAndTag.CONNECT_COOKIE_TAG,
					CONSTANTS.TIME_OUT_OnConnectResponse);
			
			// The listener's return value becomes this method's return value. DeleteTimeoutItem
			// has already run by this point, so it takes effect even if the listener throws.
			return Jucore.getInstance().getInstCallback().OnClientConnected(ClientInd);
		}
		else {  //timeout
			// When isValidResponse rejects the connect tag, no indication is built, the listener
			// is not called and the timeout entry is left untouched. The caller still gets true,
			// so it cannot tell a dropped result from a handled one.
			return true;
		}
	}

	/**
	 * This is a pure pass-through with no timeout bookkeeping and no wrapper object. The reason
	 * code reaches the listener exactly as received.
	 */
	public boolean OnClientDisconnected(int reason)
	{	
		return Jucore.getInstance().getInstCallback().OnClientDisconnected(reason);
	}

	/**
	 * Returns nothing, so the listener's handling of the heartbeat is the only effect. The
	 * reserved value is forwarded unchanged.
	 */
	public void OnHeartbeatRequest(int reserved)
	{	
		Jucore.getInstance().getInstCallback().OnHeartbeatRequest(reserved);
	}

	/**
	 * Unlike most handlers here, it builds no response object and does no timeout bookkeeping.
	 * requestId, cmdType, the result string and errcode all go to the listener as separate
	 * arguments.
	 */
	public boolean OnCommonRestCallResponse(long requestId,int cmdType,String result_utf8_string, int errcode)
	{	
		return Jucore.getInstance().getInstCallback()
				.OnCommonRestCallResponse(requestId, cmdType, result_utf8_string, errcode);
	}

	/**
	 * This handler is gated by requestId, where OnClientConnected uses a fixed tag. cmdType is
	 * used to remove the timeout entry and is also passed to the listener. When the id is
	 * rejected, the method returns true and nothing is forwarded.
	 */
	public boolean OnRegisterResponse(long requestId,int cmdType, 
			int registerStatus,int returnedActiveCode,int errCode, String errReason)
	{
		if (TimeoutManager.isValidResponse(requestId)) {
			// valid
			RegisterResponse RegIndication = new RegisterResponse();
			// The registerStatus parameter is stored in the field HowgetActiveCode. When tracing
			// this value in listener code, search for the field name, not the parameter name.
			RegIndication.HowgetActiveCode = registerStatus;
			RegIndication.returnedActiveCode = returnedActiveCode;
			RegIndication.errCode = errCode;
			RegIndication.errReason = errReason;
			// delete from time-out list
			TimeoutManager.DeleteTimeoutItem(requestId, cmdType, CONSTANTS.TIME_OUT_OnRegisterResponse);
			
			// Removal of the timeout entry happens before the listener runs. Code that needs the
			// entry during the listener call would no longer find it.
			return Jucore.getInstance().getInstCallback().OnRegisterResponse(requestId,cmdType,RegIndication);
		}
		else {
			return true;
		}
	}

	/**
	 * The activation result is gated on requestId in the same way as registration. The device
	 * vector is stored by reference in the indication, so later changes to that vector are visible
	 * to whoever holds the indication.
	 */
	public boolean OnActivationResponse(long requestId, 
			int cmdType, 
			long userID,
			long publicUserID,
			int device_base_msg_id,
			Vector<DeviceElement> aDevicesAlreadyActived,
			int errcode,
			String errReason)
	{
		// When isValidResponse returns false, the ActivationResponse is never allocated and the
		// listener is skipped.
		if (TimeoutManager.isValidResponse(requestId)) {
			// valid
			ActivationResponse ActIndication = new ActivationResponse();
			ActIndication.userID = userID;
			ActIndication.publicUserID = publicUserID;
			ActIndication.device_base_msg_id = device_base_msg_id;
			ActIndication.aDevicesAlreadyActived = aDevicesAlreadyActived;
			ActIndication.errCode = errcode;
			ActIndication.errReason = errReason;
			// delete from time-out list
			TimeoutManager.DeleteTimeoutItem(requestId, cmdType, CONSTANTS.TIME_OUT_OnActivationResponse);
			
			return Jucore.getInstance().getInstCallback().OnActivationResponse(requestId,cmdType,ActIndication);
		}
		else {
			return true;
		}
	}

	/**
	 * Follows the gated pattern with its own timeout constant, TIME_OUT_OnDeActiveResponse. flag
	 * and restDeviceCount are copied without any range checks.
	 */
	public boolean OnDeActiveResponse(long requestId, 
			int cmdType,
			int flag,
			int restDeviceCount,
			int errcode,
			String errReason)
	{
		if (TimeoutManager.isValidResponse(requestId)) {
			// valid
			DeActiveResponse DeActIndication = new DeActiveResponse();
			DeActIndication.flag = flag;
			DeActIndication.restDeviceCount = restDeviceCount;
			DeActIndication.errCode = errcode;
			DeActIndication.errReason = errReason;
			// delete from time-out list
			TimeoutManager.DeleteTimeoutItem(requestId, cmdType, CONSTANTS.TIME_OUT_OnDeActiveResponse);
			
			return Jucore.getInstance().getInstCallback().OnDeActiveResponse(requestId,cmdType,
					DeActIndication);
		}
		else {
			return true;
		}
	}
	
	/**
	 * This handler is not gated. Every call builds a CommonCmdResponse and forwards it, and no
	 * timeout entry is removed here. registerFlag travels to the listener as its own argument, not
	 * inside the response object.
	 */
	public boolean OnRegisterPhoneNumberResponse(long requestId,int cmdType,
			int errCode,String errReason,int registerFlag)
	{
		CommonCmdResponse CommonCmdResp = new CommonCmdResponse();
		CommonCmdResp.errCode = errCode;
		CommonCmdResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnRegisterPhoneNumberResponse(requestId,cmdType,registerFlag,CommonCmdResp);
	}

	/**
	 * This handler is also not gated and does no timeout bookkeeping. Only the error code and
	 * reason are wrapped before forwarding.
	 */
	public boolean OnActivatePhoneNumberResponse(long requestId,int cmdType,
			int errCode,String errReason)
	{
		CommonCmdResponse CommonCmdResp = new CommonCmdResponse();
		CommonCmdResp.errCode = errCode;
		CommonCmdResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnActivatePhoneNumberResponse(requestId,cmdType,CommonCmdResp);
	}

	/**
	 * This is the gated version of OnRegisterPhoneNumberResponse. It removes its entry under
	 * TIME_OUT_OnRegisterPrimaryPhoneNumberResponse before forwarding and passes registerFlag
	 * separately.
	 */
	public boolean OnRegisterPrimaryPhoneNumberResponse(long requestId,int cmdType,
			int errCode,String errReason,int registerFlag)
	{
		if (TimeoutManager.isValidResponse(requestId)) {
			// valid
			CommonCmdResponse CommonCmdResp = new CommonCmdResponse();
			CommonCmdResp.errCode = errCode;
			CommonCmdResp.errReason = errReason;
			// delete from time-out list
			TimeoutManager.DeleteTimeoutItem(requestId, cmdType, CONSTANTS.TIME_OUT_OnRegisterPrimaryPhoneNumberResponse);
			
			return Jucore.getInstance().getInstCallback().OnRegisterPrimaryPhoneNumberResponse(requestId,cmdType,registerFlag,
					CommonCmdResp);
		}
		else {
			return true;
		}
	}

	/**
	 * Gated activation of the primary number. It builds the response only for a valid requestId
	 * and removes the entry under its own timeout constant before calling the listener.
	 */
	public boolean OnActivatePrimaryPhoneNumberResponse(long requestId,int cmdType,
			int errCode,String errReason)
	{
		if (TimeoutManager.isValidResponse(requestId)) {
			// valid
			CommonCmdResponse CommonCmdResp = new CommonCmdResponse();
			CommonCmdResp.errCode = errCode;
			CommonCmdResp.errReason = errReason;
			// delete from time-out list
			TimeoutManager.DeleteTimeoutItem(requestId, cmdType, CONSTANTS.TIME_OUT_OnActivatePrimaryPhoneNumberResponse);
			
			return Jucore.getInstance().getInstCallback().OnActivatePrimaryPhoneNumberResponse(requestId,cmdType,
					CommonCmdResp);
		}
		else {
			return true;
		}
	}

	/**
	 * This handler is not gated. It reads nIntSet by fixed position: indexes 0-4 hold version
	 * codes and offline counts, 5 holds the presence value, 6-8 and 9-11 hold two three-part
	 * versions, and 12-16 hold further counts and version codes. The array needs at least 17
	 * elements; a shorter array throws ArrayIndexOutOfBoundsException before the listener is
	 * reached, and a null array throws NullPointerException.
	 */
	public boolean OnLoginResponse(long requestId,int cmdType,
			int[] nIntSet,long bindedFacebookSocialID,long bindedRenrenSocialID,String presenceMessage, 
			String password,int errCode,String errReason,long currentServerTime,String clientIp)
	{
		LoginResponse loginResp = new LoginResponse();
		loginResp.friendVersionCode = nIntSet[0];
		loginResp.profileVersionCode = nIntSet[1];
		loginResp.followersListVersionCode = nIntSet[2];
		loginResp.user_offlineMsgCount = nIntSet[3];
		loginResp.device_offlineMsgCount = nIntSet[4];
		loginResp.bindedFacebookSocialID = bindedFacebookSocialID;
		loginResp.bindedRenrenSocialID = bindedRenrenSocialID;
		loginResp.enum_PRESENCE = nIntSet[5];
		loginResp.presenceMessage = presenceMessage;
		loginResp.password = password;
		// These lines write into latestDistributionVer and latestProductStoreVer rather than
		// assigning them. They therefore rely on LoginResponse having created both version objects
		// already; if either were null, this line would throw.
		loginResp.latestDistributionVer.majorVer = nIntSet[6];
		loginResp.latestDistributionVer.middleVer = nIntSet[7];
		loginResp.latestDistributionVer.minorVer = nIntSet[8];
		loginResp.latestProductStoreVer.majorVer = nIntSet[9];
		loginResp.latestProductStoreVer.middleVer = nIntSet[10];
		loginResp.latestProductStoreVer.minorVer = nIntSet[11];
		// Indexes 12 and 13 are copied as plain ints into aBindMultipleNumbers and
		// theBindedEmails. No list or email data is unpacked here.
		loginResp.aBindMultipleNumbers = nIntSet[12];
		loginResp.theBindedEmails = nIntSet[13];
		loginResp.codecVersionCode = nIntSet[14];
		loginResp.featureListVersionCode = nIntSet[15];
		loginResp.configVersionCode = nIntSet[16];
		loginResp.errCode = errCode;
		loginResp.errReason = errReason;
		loginResp.currentServerTime = currentServerTime;
		loginResp.clientIp = clientIp;
		return Jucore.getInstance().getInstCallback().OnLoginResponse(requestId,cmdType,loginResp);
	}

	/**
	 * The String maxUsagePeriodDays is stored as privateNumberLimitDays without being parsed. The
	 * three trial flags are copied as ints. config_list and isUnlimitedUDB bypass the response
	 * object and go to the listener as separate arguments.
	 */
	public boolean OnGetConfigPropertyListResponse(long requestId,int cmdType,
			String config_list,
			int isUnlimitedUDB,
			int errCode,
			String errReason,
			String maxUsagePeriodDays,
			int featuredNumTrialEnabled,
			int autoTrialRandomNumEnabled,
			int autoTrialSelectedNumEnabled)
	{
		CommonCmdResponse CommonCmdResp = new CommonCmdResponse();
		CommonCmdResp.errCode = errCode;
		CommonCmdResp.errReason = errReason;
		CommonCmdResp.privateNumberLimitDays = maxUsagePeriodDays;
		CommonCmdResp.featuredNumTrialEnabled = featuredNumTrialEnabled;
		CommonCmdResp.autoTrialRandomNumEnabled = autoTrialRandomNumEnabled;
		CommonCmdResp.autoTrialSelectedNumEnabled = autoTrialSelectedNumEnabled;
		return Jucore.getInstance().getInstCallback().OnGetConfigPropertyListResponse(requestId, cmdType, config_list,
				isUnlimitedUDB, CommonCmdResp);
	}

	/**
	 * A plain error-code response that is not gated. It is wrapped in CommonCmdResponse and
	 * forwarded.
	 */
	public boolean OnRegistPushTokenResponse(long requestId,int cmdType,
			int errCode,String errReason)
	{
		CommonCmdResponse CommonCmdResp = new CommonCmdResponse();
		CommonCmdResp.errCode = errCode;
		CommonCmdResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnRegistPushTokenResponse(requestId,cmdType, CommonCmdResp);
	}
	
	/**
	 * This is an unsolicited indication with no request id, so no timeout check applies. The three
	 * device values are copied and forwarded.
	 */
	public boolean OnDeviceActivation(String deviceID,String deviceName,long activationTimestamp)
	{
		DeviceActivationIndication DevActIndication = new DeviceActivationIndication();
		DevActIndication.deviceID = deviceID;
		DevActIndication.deviceName = deviceName;
		DevActIndication.activationTimestamp = activationTimestamp;
		return Jucore.getInstance().getInstCallback().OnDeviceActivation(DevActIndication);
	}

	/**
	 * The bDebind flag is passed through, so a single callback carries both binding and unbinding
	 * events.
	 */
	public boolean OnDeviceBindSocial(long bindedSocialId,int type,long bindTimestamp,boolean bDebind)
	{
		DeviceBindSocialIndication DevBindSocialInd = new DeviceBindSocialIndication();
		DevBindSocialInd.bindedSocialId = bindedSocialId;
		DevBindSocialInd.type = type;
		DevBindSocialInd.bindTimestamp = bindTimestamp;
		DevBindSocialInd.bDebind = bDebind;
		return Jucore.getInstance().getInstCallback().OnDeviceBindSocial(DevBindSocialInd);
	}

	/**
	 * friendUid is stored in the field named Friend, and the rest of the values are copied by
	 * name.
	 */
	public boolean OnDevicePresenceChanged(long friendUid,String deviceID,int nStatus, int nOnlineDeviceCount)
	{
		DevicePresenceChangedInd DevicePresenceChangedIndication = new DevicePresenceChangedInd();
		DevicePresenceChangedIndication.Friend = friendUid;
		DevicePresenceChangedIndication.deviceID = deviceID;
		DevicePresenceChangedIndication.nStatus = nStatus;
		DevicePresenceChangedIndication.nOnlineDeviceCount = nOnlineDeviceCount;
		return Jucore.getInstance().getInstCallback().OnDevicePresenceChanged(DevicePresenceChangedIndication);
	}

	/**
	 * The query result is gated on requestId and removed under
	 * TIME_OUT_OnQuerySystemContactsResponse. The queryResult vector is handed on by reference.
	 */
	public boolean OnQuerySystemContactsResponse(long requestId, 
			int cmdType,
			int friendListVersionCode,
			Vector<SystemContactElemementResponse> queryResult,
			int errCode,
			String errReason)
	{
		if (TimeoutManager.isValidResponse(requestId)) {
			// valid
			QuerySystemContactsResponse JuCallbackQuerySystemContactResp = new QuerySystemContactsResponse();
			JuCallbackQuerySystemContactResp.friendListVersionCode = friendListVersionCode;
			JuCallbackQuerySystemContactResp.queryResult = queryResult;
			JuCallbackQuerySystemContactResp.errCode = errCode;
			JuCallbackQuerySystemContactResp.errReason = errReason;
			// delete from time-out list
			TimeoutManager.DeleteTimeoutItem(requestId, cmdType, CONSTANTS.TIME_OUT_OnQuerySystemContactsResponse);

			return Jucore.getInstance().getInstCallback().OnQuerySystemContactsResponse(requestId,cmdType,JuCallbackQuerySystemContactResp);
		}
		else {
			return true;
		}
	}

	/**
	 * Unlike the system-contacts query above, this one is not gated and removes no timeout entry.
	 * Every call builds and forwards a response.
	 */
	public boolean OnQuerySocialContactsResponse(long requestId, 
			int cmdType, 
			int friendListVersionCode,
			Vector<SocialContactElemementResponse> queryResult,
			int errCode,String errReason)
	{
		QuerySocialContactsResponse JuCallbackQuerySocialContactResp = new QuerySocialContactsResponse();
		JuCallbackQuerySocialContactResp.friendListVersionCode = friendListVersionCode;
		JuCallbackQuerySocialContactResp.queryResult = queryResult;
		JuCallbackQuerySocialContactResp.errCode = errCode;
		JuCallbackQuerySocialContactResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnQuerySocialContactsResponse(requestId,cmdType,JuCallbackQuerySocialContactResp);
	}

	/**
	 * numOfUserDeled is copied beside userIDsBeDeleted and is not compared with the array's length
	 * here. The listener method it calls is named OnUpdateSysContactsResponse.
	 */
	public boolean OnUpdateSystemContactsResponse(long requestId, 
			int cmdType, 
			int friendVersionCode, 
			Vector<SystemContactElemementResponse> addRueryResult,
			long[] userIDsBeDeleted,
			int numOfUserDeled,
			int errCode,String errReason)
	{
		UpdateSystemContactsResponse JuCallbackUpdateSystemContactResp = new UpdateSystemContactsResponse();
		JuCallbackUpdateSystemContactResp.friendVersionCode = friendVersionCode;
		JuCallbackUpdateSystemContactResp.addRueryResult = addRueryResult;
		JuCallbackUpdateSystemContactResp.userIDsBeDeleted = userIDsBeDeleted;
		JuCallbackUpdateSystemContactResp.numOfUserDeled = numOfUserDeled;
		JuCallbackUpdateSystemContactResp.errCode = errCode;
		JuCallbackUpdateSystemContactResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnUpdateSysContactsResponse(requestId,cmdType,JuCallbackUpdateSystemContactResp);
	}

	/**
	 * This is the social-contacts twin of the system-contacts update, with the same fields and no
	 * gating. The deleted-id count is again passed beside the array without any check.
	 */
	public boolean OnUpdateSocialContactsResponse(long requestId, 
			int cmdType, 
			int friendVersionCode, 
			Vector<SocialContactElemementResponse> addRueryResult,
			long[] userIDsBeDeleted,
			int numOfUserDeled,
			int errCode,String errReason)
	{
		UpdateSocialContactsResponse JuCallbackUpdateSocialContactResp = new UpdateSocialContactsResponse();
		JuCallbackUpdateSocialContactResp.friendVersionCode = friendVersionCode;
		JuCallbackUpdateSocialContactResp.addRueryResult = addRueryResult;
		JuCallbackUpdateSocialContactResp.userIDsBeDeleted = userIDsBeDeleted;
		JuCallbackUpdateSocialContactResp.numOfUserDeled = numOfUserDeled;
		JuCallbackUpdateSocialContactResp.errCode = errCode;
		JuCallbackUpdateSocialContactResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnUpdateSocialContactsResponse(requestId,cmdType,JuCallbackUpdateSocialContactResp);
	}

	/**
	 * Both nearby handlers build the same FindNearbyResponse type. They differ only in which
	 * listener method receives it: OnFindNearbyUsersResponse here.
	 */
	public boolean OnFindNearbyUsers(long requestId, 
			int cmdType, 
			Vector<NearbyUserInfo> aFoundFriends,
			int errCode,String errReason)
	{
		FindNearbyResponse JuCallbackFindNearbyUsersResp = new FindNearbyResponse();
		JuCallbackFindNearbyUsersResp.aFoundFriends = aFoundFriends;
		JuCallbackFindNearbyUsersResp.errCode = errCode;
		JuCallbackFindNearbyUsersResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnFindNearbyUsersResponse(requestId,cmdType, JuCallbackFindNearbyUsersResp);
	}

	/**
	 * This one calls OnFindNearbyFriendsResponse. Otherwise it is the same as OnFindNearbyUsers.
	 */
	public boolean OnFindNearbyFriends(long requestId, 
			int cmdType, Vector<NearbyUserInfo> aFoundFriends,
			int errCode,String errReason)
	{
		FindNearbyResponse JuCallbackFindNearbyFriendsResp = new FindNearbyResponse();
		JuCallbackFindNearbyFriendsResp.aFoundFriends = aFoundFriends;
		JuCallbackFindNearbyFriendsResp.errCode = errCode;
		JuCallbackFindNearbyFriendsResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnFindNearbyFriendsResponse(requestId,cmdType, JuCallbackFindNearbyFriendsResp);
	}

	/**
	 * numOfAddedIds and confirmAddedIds are stored independently. Code reading the response should
	 * not assume that the count matches the array length, because nothing here enforces it.
	 */
	public boolean OnAddToFriendList(long requestId, 
			int cmdType, 
			int friendListVersionCode, 
			long[] confirmAddedIds,
			int numOfAddedIds,
			int errCode,String errReason)
	{
		AddToFriendListResponse JuCallbackAddToFriendListResp = new AddToFriendListResponse();
		JuCallbackAddToFriendListResp.friendListVersionCode = friendListVersionCode;
		JuCallbackAddToFriendListResp.numOfAddedIds = numOfAddedIds;
		JuCallbackAddToFriendListResp.confirmAddedIds = confirmAddedIds;
		JuCallbackAddToFriendListResp.errCode = errCode;
		JuCallbackAddToFriendListResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnAddToFriendListResponse(requestId,cmdType, JuCallbackAddToFriendListResp);
	}

	/**
	 * A presence indication with no request id. friendUid is stored in the field Friend, and the
	 * message string is forwarded as received.
	 */
	public boolean OnUserPresenceChanged(long friendUid,int status,String pszPresenceMsg)
	{
		UserPresenceChangedIndication UserPresenceChangedInd = new UserPresenceChangedIndication();
		UserPresenceChangedInd.Friend = friendUid;
		UserPresenceChangedInd.status = status;
		UserPresenceChangedInd.pszPresenceMsg = pszPresenceMsg;
		return Jucore.getInstance().getInstCallback().OnUserPresenceChanged(UserPresenceChangedInd);
	}

	/**
	 * bDeactive lets this single callback report both activation and deactivation of a friend.
	 */
	public boolean OnFriendActivation(long friendUid,String md5PhoneNumber,String displayName,boolean bDeactive)
	{
		FriendActivationIndication FriendActivationInd = new FriendActivationIndication();
		FriendActivationInd.FriendUid = friendUid;
		FriendActivationInd.md5PhoneNumber = md5PhoneNumber;
		FriendActivationInd.displayName = displayName;
		FriendActivationInd.bDeactive = bDeactive;
		return Jucore.getInstance().getInstCallback().OnFriendActivation(FriendActivationInd);
	}

	/**
	 * Copies both the friend's uid and the social id. As with OnDeviceBindSocial, bDebind
	 * distinguishes binding from unbinding.
	 */
	public boolean OnFriendBindSocial(long friendUid,long friendSocialId,int type,
			String displayName,boolean bDebind)
	{
		FriendBindSocialIndication FriendBindSocialInd = new FriendBindSocialIndication();
		FriendBindSocialInd.FriendUid = friendUid;
		FriendBindSocialInd.FriendSocialId = friendSocialId;
		FriendBindSocialInd.type = type;
		FriendBindSocialInd.displayName = displayName;
		FriendBindSocialInd.bDebind = bDebind;
		return Jucore.getInstance().getInstCallback().OnFriendBindSocial(FriendBindSocialInd);
	}

	/**
	 * Not gated. The error code and reason are wrapped and forwarded.
	 */
	public boolean OnBindSocialAccountResponse(long requestId,int cmdType, int errCode,String errReason)
	{
		CommonCmdResponse CommonCmdResp = new CommonCmdResponse();
		CommonCmdResp.errCode = errCode;
		CommonCmdResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnBindSocialAccountResponse(requestId,cmdType,CommonCmdResp);
	}

	/**
	 * The friend vector is handed on by reference inside the response, and no timeout bookkeeping
	 * is done.
	 */
	public boolean OnDownloadFriendListResponse(long requestId,int cmdType,Vector<Friend> frends,int errCode, String errReason)
	{
		DownloadFriendListResponse DownloadFrendListResp = new DownloadFriendListResponse();
		DownloadFrendListResp.frends = frends;
		DownloadFrendListResp.errCode = errCode;
		DownloadFrendListResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnDownloadFriendListResponse(requestId,cmdType, DownloadFrendListResp);
	}

	/**
	 * Gated on requestId. The deleted-id count and array are stored side by side without any
	 * cross-check, and the entry is removed under TIME_OUT_OnDeleteFriendsResponse.
	 */
	public boolean OnDeleteFriendsResponse(long requestId, 
			int cmdType, 
			int friendListVersionCode,
			long[] confirmDeletedIds,
			int numOfDeleted,
			int errCode, String errReason)
	{
		if (TimeoutManager.isValidResponse(requestId)) {
			// valid
			DeleteFriendsResponse DelFriendsResp = new DeleteFriendsResponse();
			DelFriendsResp.friendListVersionCode = friendListVersionCode;
			DelFriendsResp.numOfDeleted = numOfDeleted;
			DelFriendsResp.confirmDeletedIds = confirmDeletedIds;
			DelFriendsResp.errCode = errCode;
			DelFriendsResp.errReason = errReason;
			// delete from time-out list
			TimeoutManager.DeleteTimeoutItem(requestId, cmdType, CONSTANTS.TIME_OUT_OnDeleteFriendsResponse);

			return Jucore.getInstance().getInstCallback().OnDeleteFriendsResponse(requestId, cmdType, DelFriendsResp);
		}
		else {
			return true;
		}
	}

	/**
	 * Gated on requestId. When the id is rejected, the searchResult vector is discarded and the
	 * listener is not called.
	 */
	public boolean OnSearchUserResponse(long requestId, 
			int cmdType, 
			Vector<search_item_response> searchResult,
			int errCode, String errReason)
	{	
		if (TimeoutManager.isValidResponse(requestId)) {
			// valid
			SearchUserResponse SearchUserResp = new SearchUserResponse();
			SearchUserResp.searchResult = searchResult;
			SearchUserResp.errCode = errCode;
			SearchUserResp.errReason = errReason;
			// delete from time-out list
			TimeoutManager.DeleteTimeoutItem(requestId, cmdType, CONSTANTS.TIME_OUT_OnSearchUserResponse);
			
			return Jucore.getInstance().getInstCallback().OnSearchUserResponse(requestId, cmdType, SearchUserResp);
		}
		else {
			return true;
		}
	}

	/**
	 * Not gated. The listener method it calls is named OnPostMyPositonResponse, with an added
	 * Response suffix.
	 */
	public boolean OnPostMyPositon(long requestId, int cmdType, int errCode, String errReason)
	{
		CommonCmdResponse CommonCmdResp = new CommonCmdResponse();
		CommonCmdResp.errCode = errCode;
		CommonCmdResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnPostMyPositonResponse(requestId,cmdType,CommonCmdResp);
	}
	
	/**
	 * Gated on requestId. The latest profile version code is stored in the field
	 * LatestProfileVerCode.
	 */
	public boolean OnUpdateMyProfileResponse(long requestId, 
			int cmdType, 
			int latestProfileVerCode,
			int errCode, 
			String errReason)
	{
		if (TimeoutManager.isValidResponse(requestId)) {
			// valid
			UpdateProfileResponse UpdateProfileResp = new UpdateProfileResponse();
			UpdateProfileResp.LatestProfileVerCode = latestProfileVerCode;
			UpdateProfileResp.errCode = errCode;
			UpdateProfileResp.errReason = errReason;
			// delete from time-out list
			TimeoutManager.DeleteTimeoutItem(requestId, cmdType, CONSTANTS.TIME_OUT_OnUpdateMyProfileResponse);

			return Jucore.getInstance().getInstCallback().OnUpdateMyProfileResponse(requestId, cmdType, UpdateProfileResp);
		}
		else {
			return true;
		}
	}
	
	/**
	 * Not gated. retProfile arrives already built and is placed in the response by reference.
	 */
	public boolean OnDownloadProfileResponse(long requestId, int cmdType, long userId, UserProfileInfo retProfile, 
			int errCode, String errReason)
	{
		DownloadProfileResponse DownloadProfileResp = new DownloadProfileResponse();
		DownloadProfileResp.UserId = userId;
		DownloadProfileResp.retProfile = retProfile;
		DownloadProfileResp.errCode = errCode;
		DownloadProfileResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnDownloadProfileResponse(requestId, cmdType, DownloadProfileResp);
	}

	/**
	 * Reuses UpdateProfileResponse for the head image because the reply carries the same version
	 * code, error code and reason. The entry is removed under its own
	 * TIME_OUT_OnUpdateMyHeadImageResponse constant.
	 */
	public boolean OnUpdateMyHeadImageResponse(long requestId,
			int cmdType,
			int latestProfileVerCode,
			int errCode,
			String errReason)
	{
		if (TimeoutManager.isValidResponse(requestId)) {
			// valid
			UpdateProfileResponse UpdateHeadImageResp = new UpdateProfileResponse();
			UpdateHeadImageResp.LatestProfileVerCode = latestProfileVerCode;
			UpdateHeadImageResp.errCode = errCode;
			UpdateHeadImageResp.errReason = errReason;
			// delete from time-out list
			TimeoutManager.DeleteTimeoutItem(requestId, cmdType, CONSTANTS.TIME_OUT_OnUpdateMyHeadImageResponse);

			return Jucore.getInstance().getInstCallback().OnUpdateMyHeadImageResponse(requestId, cmdType, UpdateHeadImageResp);
		}
		else {
			return true;
		}
	}
	
	/**
	 * Same shape as the head-image reply but not gated, and no timeout entry is removed.
	 */
	public boolean OnUpdateGroupHeadImageResponse(long requestId,int cmdType,
			int latestProfileVerCode,int errCode,String errReason)
	{
		UpdateProfileResponse UpdateProfileResp = new UpdateProfileResponse();
		UpdateProfileResp.LatestProfileVerCode = latestProfileVerCode;
		UpdateProfileResp.errCode = errCode;
		UpdateProfileResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnUpdateGroupHeadImageResponse(requestId,cmdType, UpdateProfileResp);
	}

	/**
	 * Not gated. The error code and reason are wrapped and forwarded.
	 */
	public boolean OnUpdateMyPublicKeyResponse(long requestId,int cmdType,int errCode,String errReason)
	{
		CommonCmdResponse CommonCmdResp = new CommonCmdResponse();
		CommonCmdResp.errCode = errCode;
		CommonCmdResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnUpdateMyPublicKeyResponse(requestId,cmdType, CommonCmdResp);
	}
	/**
	 * Gated, and it reuses UpdateProfileResponse. The version code it carries is the profile
	 * version after the deletion.
	 */
	public boolean OnDeleteMyHeadImageResponse(long requestId,int cmdType,int latestProfileVerCode,
			int errCode,String errReason)
	{
		if (TimeoutManager.isValidResponse(requestId)) {
			// valid
			UpdateProfileResponse UpdateProfileResp = new UpdateProfileResponse();
			UpdateProfileResp.LatestProfileVerCode = latestProfileVerCode;
			UpdateProfileResp.errCode = errCode;
			UpdateProfileResp.errReason = errReason;
			// delete from time-out list
			TimeoutManager.DeleteTimeoutItem(requestId, cmdType, CONSTANTS.TIME_OUT_OnDeleteMyHeadImageResponse);

			return Jucore.getInstance().getInstCallback().OnDeleteMyHeadImageResponse(requestId,cmdType, UpdateProfileResp);
		}
		else {
			return true;
		}
	}

	/**
	 * The image is forwarded as the base64 string it arrives in. Nothing is decoded in this
	 * method.
	 */
	public boolean OnDownloadHeadImageResponse(long requestId,int cmdType,
			long userId,String base64_ImgStr,int errCode,String errReason)
	{
		DownloadHeadImageResponse DownloadHeadImgResp = new DownloadHeadImageResponse();
		DownloadHeadImgResp.UserId = userId;
		DownloadHeadImgResp.base64_ImgStr = base64_ImgStr;
		DownloadHeadImgResp.errCode = errCode;
		DownloadHeadImgResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnDownloadHeadImageResponse(requestId,cmdType,DownloadHeadImgResp);
	}

	/**
	 * Both presence queries build the same QueryFriendPresenceResponse. This one calls
	 * OnQueryFriendListPresenceResponse.
	 */
	public boolean OnQueryFriendListPresenceResponse(long requestId,int cmdType,
			Vector<FriendPresence> frends,int errCode, String errReason)
	{
		QueryFriendPresenceResponse QueryFriendPresenceResp = new QueryFriendPresenceResponse();
		QueryFriendPresenceResp.frends = frends;
		QueryFriendPresenceResp.errCode = errCode;
		QueryFriendPresenceResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnQueryFriendListPresenceResponse(requestId,cmdType,QueryFriendPresenceResp);
	}

	/**
	 * Identical construction to the handler above. The only difference is that it calls
	 * OnQueryFriendsPresenceResponse.
	 */
	public boolean OnQueryFriendsPresenceResponse(long requestId,int cmdType,
			Vector<FriendPresence> frends,int errCode, String errReason)
	{
		QueryFriendPresenceResponse QueryFriendPresenceResp = new QueryFriendPresenceResponse();
		QueryFriendPresenceResp.frends = frends;
		QueryFriendPresenceResp.errCode = errCode;
		QueryFriendPresenceResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnQueryFriendsPresenceResponse(requestId,cmdType,QueryFriendPresenceResp);
	}

	/**
	 * Gated on requestId. The new group's id, public id, version and member count are copied into
	 * AddGroupResponse before the entry is removed under TIME_OUT_OnAddGroupResponse.
	 */
	public boolean OnAddGroupResponse(long requestId,int cmdType,
			long groupUserID,
			long publicUserID,
			int groupVersion,
			int groupUsersCount,
			int errCode,String errReason)
	{
		if (TimeoutManager.isValidResponse(requestId)) {
			// valid
			AddGroupResponse AddGroupResp = new AddGroupResponse();
			AddGroupResp.groupUserID = groupUserID;
			AddGroupResp.publicUserID = publicUserID;
			AddGroupResp.groupVersion = groupVersion;
			AddGroupResp.groupUsersCount = groupUsersCount;
			AddGroupResp.errCode = errCode;
			AddGroupResp.errReason = errReason;
			// delete from time-out list
			TimeoutManager.DeleteTimeoutItem(requestId, cmdType, CONSTANTS.TIME_OUT_OnAddGroupResponse);

			return Jucore.getInstance().getInstCallback().OnAddGroupResponse(requestId,cmdType,AddGroupResp);
		}
		else {
			return true;
		}
	}

	/**
	 * Gated on requestId. Only the id of the deleted group is carried, together with the error
	 * code and reason.
	 */
	public boolean OnDeleteGroupResponse(long requestId, 
			int cmdType, 
			long deletedGroupID, 
			int errCode, 
			String errReason)
	{
		if (TimeoutManager.isValidResponse(requestId)) {
			// valid
			DeleteGroupResponse DeleteGroupResp = new DeleteGroupResponse();
			DeleteGroupResp.DeletedGroupID = deletedGroupID;
			DeleteGroupResp.errCode =  errCode;
			DeleteGroupResp.errReason = errReason;
			// delete from time-out list
			TimeoutManager.DeleteTimeoutItem(requestId, cmdType, CONSTANTS.TIME_OUT_OnDeleteGroupResponse);

			return Jucore.getInstance().getInstCallback().OnDeleteGroupResponse(requestId, cmdType, DeleteGroupResp);
		}
		else {
			return true;
		}
	}

	
	
	/**
	 * This handler is not gated. The timeout entry is removed unconditionally, even for an id that
	 * isValidResponse would reject, and the listener is always called.
	 */
	public boolean OnUpdateGroupNameResponse(long requestId, 
			int cmdType,  
			long groupID,
			int errCode, 
			String errReason)
	{
		UpdateGroupResponse UpdateGroupResp = new UpdateGroupResponse();
		UpdateGroupResp.groupID = groupID;
		// The rename reply has no version or member count parameters, so both fields are fixed at
		// -1. A listener that reads these fields as real counts would misread a rename.
		UpdateGroupResp.groupVersion = -1;
		UpdateGroupResp.groupUsersCount = -1;
		UpdateGroupResp.errCode = errCode;
		UpdateGroupResp.errReason = errReason;
		// delete from time-out list
		TimeoutManager.DeleteTimeoutItem(requestId, cmdType, CONSTANTS.TIME_OUT_OnUpdateGroupNameResponse);

		return Jucore.getInstance().getInstCallback().OnUpdateGroupNameResponse(requestId, cmdType, UpdateGroupResp);
	}

	/**
	 * Gated on requestId. Unlike the rename reply, it fills groupVersion and groupUsersCount from
	 * the actual arguments.
	 */
	public boolean OnUpdateGroupUsersResponse(long requestId, 
			int cmdType, 
			long groupID,
			int groupVersion,
			int groupUsersCount,
			int errCode,String errReason)
	{
		if (TimeoutManager.isValidResponse(requestId)) {
			// valid
			UpdateGroupResponse UpdateGroupResp = new UpdateGroupResponse();
			UpdateGroupResp.groupID = groupID;
			UpdateGroupResp.groupVersion = groupVersion;
			UpdateGroupResp.groupUsersCount = groupUsersCount;
			UpdateGroupResp.errCode = errCode;
			UpdateGroupResp.errReason = errReason;
			// delete from time-out list
			TimeoutManager.DeleteTimeoutItem(requestId, cmdType, CONSTANTS.TIME_OUT_OnUpdateGroupUsersResponse);

			return Jucore.getInstance().getInstCallback().OnUpdateGroupUsersResponse(requestId, cmdType, UpdateGroupResp);
		}
		else {
			return true;
		}
	}

	/**
	 * Not gated. The flat group fields are gathered into a new DTGroup, which is nested in the
	 * response as groupUser. The childUsers vector is stored by reference.
	 */
	public boolean OnDownloadGroup(long requestId, 
			int cmdType, 
			int verCode,
			long groupID,
			long publicGroupId,
			String groupName,
			long groupOwner,
			Vector<GroupContact> childUsers,
			int errCode, 
			String errReason)
	{
		DownloadGroupResponse DownloadGroupResp = new DownloadGroupResponse();
		DTGroup groupUser = new DTGroup();
		groupUser.verCode = verCode;
		groupUser.groupID = groupID;
		groupUser.publicGroupId = publicGroupId;
		groupUser.groupName = groupName;
		groupUser.groupOwner = groupOwner;
		groupUser.childUsers = childUsers;
		DownloadGroupResp.groupUser = groupUser;
		DownloadGroupResp.errCode = errCode;
		DownloadGroupResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnDownloadGroupResponse(requestId, cmdType, DownloadGroupResp);
	}

	/**
	 * Not gated. The group id and owner id are copied next to the error code and reason.
	 */
	public boolean OnGetGroupOwner(long requestId,int cmdType,long groupID,long groupOwnerID,int errCode, String errReason)
	{
		GetGroupOwnerResponse GetGroupOwnerResp = new GetGroupOwnerResponse();
		GetGroupOwnerResp.groupID = groupID;
		GetGroupOwnerResp.groupOwnerID = groupOwnerID;
		GetGroupOwnerResp.errCode = errCode;
		GetGroupOwnerResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnGetGroupOwnerResponse(requestId,cmdType, GetGroupOwnerResp);
	}

	/**
	 * Like the rename reply, this removes the timeout entry unconditionally and always forwards.
	 * groupId goes to the listener as a separate argument, not inside the response.
	 */
	public boolean OnQuitGroup(long requestId,int cmdType,long groupId,int errCode, String errReason)
	{
		CommonCmdResponse CommonCmdResp = new CommonCmdResponse();
		CommonCmdResp.errCode = errCode;
		CommonCmdResp.errReason = errReason;
		// delete from time-out list
		TimeoutManager.DeleteTimeoutItem(requestId, cmdType, CONSTANTS.TIME_OUT_OnQuitGroupResponse);

		return Jucore.getInstance().getInstCallback().OnQuitGroupResponse(requestId,cmdType,groupId,CommonCmdResp);
	}

	/**
	 * A group-change indication with no request id. Only the group id and its new version are
	 * forwarded.
	 */
	public boolean OnGroupChangeIndication(long groupID,int groupVersion)
	{
		GroupChangeIndication GroupChangeInd = new GroupChangeIndication();
		GroupChangeInd.groupID = groupID;
		GroupChangeInd.groupVersion = groupVersion;
		return Jucore.getInstance().getInstCallback().OnGroupChangeIndication(GroupChangeInd);
	}

	
	/**
	 * Not gated. Every receipt field is copied one to one, including the signature and data
	 * strings, which are not checked here.
	 */
	public boolean OnGetNewProductReceiptResponse(long requestId, int cmdType, long userId, long quantity, 
			String appId, String productId, String countryCode, 
			String randomKey, String serverSign, String dataString, 
			int errCode, String errReason)
	{
		GetNewProductReceiptResponse GetNewProductReceiptResp = new GetNewProductReceiptResponse();
		GetNewProductReceiptResp.userId = userId;
		GetNewProductReceiptResp.quantity = quantity;
		GetNewProductReceiptResp.appId = appId;
		GetNewProductReceiptResp.productId = productId;
		GetNewProductReceiptResp.countryCode = countryCode;
		GetNewProductReceiptResp.randomKey = randomKey;
		GetNewProductReceiptResp.serverSign = serverSign;
		GetNewProductReceiptResp.dataString = dataString;
		GetNewProductReceiptResp.errCode = errCode;
		GetNewProductReceiptResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnGetNewProductReceiptResponse(requestId, cmdType, GetNewProductReceiptResp);
	}

	/**
	 * Reads floatSet by index: 0-3 hold the balances and exchange ratio, 4 the amount and 5 the
	 * price. longSet needs at least 11 entries, and floatSet needs at least 6.
	 */
	public boolean OnPurchaseByBrainTreeResponse(long requestId, int cmdType, long[] longSet, float[] floatSet, 
			String transactionId, String productId, String productName, String currency,double mOrderNumberRewardTime,
			String mOrderNumberCouponId,int errCode, String erReason)
	{
		BrainTreePurchaseResponse  purchaseResp = new BrainTreePurchaseResponse();
		purchaseResp.balance = floatSet[0];
		purchaseResp.primaryBalance = floatSet[1];
		purchaseResp.viceBalance = floatSet[2];
		purchaseResp.creditExchangeRatio = floatSet[3];
		
		// (int) keeps only the low 32 bits of the long, so 4294967297L becomes 1. The slots
		// quantity, productType, couponType, bonus, resultStatus and the three order-number fields
		// are narrowed this way. purchaseTimeMs, couponId and giftReceivedId stay 64-bit.
		purchaseResp.quantity = (int)longSet[0];
		purchaseResp.purchaseTimeMs = longSet[1] ;
		purchaseResp.transactionId = transactionId;
		purchaseResp.productId = productId;
		purchaseResp.productName = productName;
		purchaseResp.productType = (int)longSet[2] ;
		purchaseResp.amount = floatSet[4];
		purchaseResp.price = floatSet[5];
		purchaseResp.currency = currency;
		//coupon info
		purchaseResp.couponId  = longSet[3];
		purchaseResp.couponType = (int)longSet[4];
		purchaseResp.bonus  =  (int)longSet[5];
		purchaseResp.resultStatus = (int)longSet[6];
		purchaseResp.orderNumberActionType = (int)longSet[7];
		purchaseResp.orderNumberErrCode = (int)longSet[8];
		purchaseResp.orderNumberPayFlag = (int)longSet[9];
		purchaseResp.giftReceivedId = longSet[10];
		purchaseResp.orderNumberRewardTime = mOrderNumberRewardTime;
		purchaseResp.orderNumberCouponId = mOrderNumberCouponId;
		
		purchaseResp.errCode = errCode;
		purchaseResp.errReason = erReason;
		return Jucore.getInstance().getInstCallback().OnPurchaseByBrainTreeResponse(requestId, cmdType, purchaseResp);
	}

	
	/**
	 * intSet needs at least 11 entries, longSet at least 4 and floatSet at least 4. The layout
	 * differs from OnPurchaseByBrainTreeResponse: couponId comes from intSet[4] here, but from
	 * longSet[3] there.
	 */
	public boolean OnQueryAlixpayReceiptResponse(long requestId, int cmdType, 
			int[]intSet, long[] longSet, float[] floatSet,
			String productId, 
			double mOrderNumberRewardTime,
			String orderNumberCouponId,
			int errCode, String erReason)
	{
		QueryAlixpayReceiptResponse QueryAlixpayReceiptResp = new QueryAlixpayReceiptResponse();
		QueryAlixpayReceiptResp.result = intSet[0];
		QueryAlixpayReceiptResp.orderStatus = intSet[1];
		QueryAlixpayReceiptResp.callPlanId = intSet[2];
		QueryAlixpayReceiptResp.productType = intSet[3];
		QueryAlixpayReceiptResp.couponId = intSet[4];
		QueryAlixpayReceiptResp.couponType = intSet[5];
		QueryAlixpayReceiptResp.couponBonus = intSet[6];
		QueryAlixpayReceiptResp.couponStatus = intSet[7];
		QueryAlixpayReceiptResp.orderNumberActionType = intSet[8];
		QueryAlixpayReceiptResp.orderNumberErrCode = intSet[9];
		QueryAlixpayReceiptResp.orderNumberPayFlag = intSet[10];
		// orderNO, totalCredits, quantity and giftReceivedId are kept as longs. The float slots
		// 0-3 hold the same balance and ratio values, in the same order, as the first four floats
		// of the other purchase handler.
		QueryAlixpayReceiptResp.orderNO = longSet[0];
		QueryAlixpayReceiptResp.totalCredits = longSet[1];
		QueryAlixpayReceiptResp.quantity = longSet[2];
		QueryAlixpayReceiptResp.giftReceivedId = longSet[3];
		QueryAlixpayReceiptResp.balance = floatSet[0];
		QueryAlixpayReceiptResp.primaryBalance = floatSet[1];
		QueryAlixpayReceiptResp.viceBalance = floatSet[2];
		QueryAlixpayReceiptResp.creditExchangeRatio = floatSet[3];
		QueryAlixpayReceiptResp.productId = productId;
		QueryAlixpayReceiptResp.errCode = errCode;
		QueryAlixpayReceiptResp.errReason = erReason;
		QueryAlixpayReceiptResp.orderNumberRewardTime = mOrderNumberRewardTime;
		QueryAlixpayReceiptResp.orderNumberCouponId = orderNumberCouponId;
		
		
		return Jucore.getInstance().getInstCallback().OnQueryAlixpayReceiptResponse(requestId, cmdType, QueryAlixpayReceiptResp);
	}

	
	/**
	 * Builds no response object. All six values go to the listener as separate primitive
	 * arguments.
	 */
	public boolean OnNotifyAlixpayPurchaseResult(long requestId, int cmdType, int quantity, long purchase_data_ms,
			int errCode, String errReason)
	{
		return Jucore.getInstance().getInstCallback().OnNotifyAlixpayPurchaseResult(requestId, cmdType, quantity, purchase_data_ms, errCode, errReason);
	}

	
	/**
	 * intSet needs at least 11 entries. In this method the amount comes from intSet[1] as an int,
	 * while the balance and exchange ratio arrive as separate float parameters rather than in a
	 * float array.
	 */
	public boolean OnNotifyPaypalPurchaseResult(long requestId, int cmdType, int[]intSet,long purchase_date_ms, float mBalance, float creditExchangeRatio, 
			String productId, String transactionId, String paymentId, 
			double mOrderNumberRewardTime,String orderNumberCouponId,long mGiftReceivedId,int errCode, String errReason)
	{
		NotifyPaypalPurchaseReslutResponse NotifyPaypalPurchaseReslutResp = new NotifyPaypalPurchaseReslutResponse();
		NotifyPaypalPurchaseReslutResp.result = intSet[0];
		NotifyPaypalPurchaseReslutResp.amount = intSet[1];
		NotifyPaypalPurchaseReslutResp.quantity = intSet[2];
		NotifyPaypalPurchaseReslutResp.callPlanId = intSet[3];
		NotifyPaypalPurchaseReslutResp.couponId = intSet[4];
		NotifyPaypalPurchaseReslutResp.couponType = intSet[5];
		NotifyPaypalPurchaseReslutResp.couponBonus = intSet[6];
		NotifyPaypalPurchaseReslutResp.couponResultStatus = intSet[7];
		NotifyPaypalPurchaseReslutResp.orderNumberActionType = intSet[8];
		NotifyPaypalPurchaseReslutResp.orderNumberErrCode = intSet[9];
		NotifyPaypalPurchaseReslutResp.orderNumberPayFlag = intSet[10];
		// The remaining scalars are copied by name. The giftReceivedId value is taken from the
		// separate mGiftReceivedId parameter, not from an array.
		NotifyPaypalPurchaseReslutResp.purchase_date_ms = purchase_date_ms;
		NotifyPaypalPurchaseReslutResp.balance = mBalance;
		NotifyPaypalPurchaseReslutResp.creditExchangeRatio = creditExchangeRatio;
		NotifyPaypalPurchaseReslutResp.productId = productId;
		NotifyPaypalPurchaseReslutResp.transactionId = transactionId;
		NotifyPaypalPurchaseReslutResp.paymentId = paymentId;
		NotifyPaypalPurchaseReslutResp.errCode = errCode;
		NotifyPaypalPurchaseReslutResp.errReason = errReason;
		NotifyPaypalPurchaseReslutResp.orderNumberRewardTime = mOrderNumberRewardTime;
		NotifyPaypalPurchaseReslutResp.orderNumberCouponId = orderNumberCouponId;
		NotifyPaypalPurchaseReslutResp.giftReceivedId = mGiftReceivedId;
		
		return Jucore.getInstance().getInstCallback().OnNotifyPaypalPurchaseResult(requestId, cmdType, NotifyPaypalPurchaseReslutResp);
	}


	
	/**
	 * Builds no response object. All values, including the payload string, are forwarded as
	 * separate arguments to the instance listener.
	 */
	public boolean OnQueryProductPurchasedResponse(long requestId, int cmdType,  String productId, 
			long purchase_date_ms, String country_code, int quantity, int giftReceivedId, String payload)
	{
		return Jucore.getInstance().getInstCallback().
				OnQueryProductPurchasedResponse(requestId, cmdType, productId, purchase_date_ms, country_code, quantity, giftReceivedId, payload);
	}

	/**
	 * From here through OnOrderVoicemailResponse, handlers go to getVirtualNumberCallback()
	 * instead of the instance listener. None of them are gated by TimeoutManager.
	 */
	public boolean OnLockSelectedNumberResponse(long requestId, int cmdType, int result, String err_reason)
	{
		return Jucore.getInstance().getVirtualNumberCallback().
				OnLockSelectedNumberResponse(requestId, cmdType, result, err_reason);
	}
	
	/**
	 * A pure pass-through of the result code and reason.
	 */
	public boolean OnCheckNumberStatusResponse(long requestId, int cmdType, int result, String err_reason)
	{
		return Jucore.getInstance().getVirtualNumberCallback().
				OnCheckNumberStatusResponse(requestId, cmdType, result, err_reason);
	}
	
	/**
	 * The candidate list, the remaining count and the country id are forwarded without being
	 * wrapped in a response object.
	 */
	public boolean OnRequestPrivateNumberResponse(long requestId, int cmdType,
			Vector<PrivatePhoneInfoCanApply> a_phone_list,
			int nRemaining_nums,String err_reason,int privateNumberCountryId)
	{
		return Jucore.getInstance().getVirtualNumberCallback().
				OnRequestPrivateNumberResponse(requestId, cmdType, a_phone_list, nRemaining_nums, err_reason, privateNumberCountryId);
	}
	
	/**
	 * Same parameters as OnRequestPrivateNumberResponse, but it calls the listener method for
	 * special numbers.
	 */
	public boolean OnRequestSpecialNumberListResponse(long requestId, int cmdType,
			Vector<PrivatePhoneInfoCanApply> a_phone_list,
			int nRemaining_nums,String err_reason, int privateNumberCountryId)
	{
		return Jucore.getInstance().getVirtualNumberCallback().
				OnRequestSpecialNumberListResponse(requestId, cmdType, a_phone_list, nRemaining_nums, err_reason, privateNumberCountryId);
	}
	
	
	
	/**
	 * listSize travels beside nXXList and is not checked against the array length here.
	 */
	public boolean OnRequestNXXListResponse(long requestId, int cmdType,
			int[] nXXList,
			int listSize, String err_reason, int privateNumberCountryId)
	{
		return Jucore.getInstance().getVirtualNumberCallback().
				OnRequestNXXListResponse(requestId, cmdType, nXXList, listSize, err_reason, privateNumberCountryId);
	}
	
	/**
	 * Several values change name on the way in: orderNOTrailTm becomes gainTime, orderNOTailTm
	 * becomes payTime, modifyNum becomes payYears, modifyDuration becomes provision, and
	 * currentPackageServiceName becomes packageServiceId. bUsePrice and err_reason stay outside
	 * the result object.
	 */
	public boolean OnOrderPrivateNumberResponse(long requestId, int cmdType, int bUsePrice, 
			String err_reason, String phone_number, int payType,
			int phoneType, double orderNOTrailTm, 
			double orderNOTailTm, double expireTime, int modifyNum,
			int modifyDuration, int providerId, 
			String currentPackageServiceName)
	{
		OrderPrivateNumberResult priNumResult = new OrderPrivateNumberResult();
		priNumResult.phoneNumber = phone_number;
		priNumResult.payType = payType;
		priNumResult.phoneType = phoneType;
		priNumResult.gainTime = orderNOTrailTm;
		priNumResult.payTime = orderNOTailTm;
		priNumResult.expireTime = expireTime;
		priNumResult.payYears = modifyNum;
		priNumResult.provision = modifyDuration;
		priNumResult.providerId = providerId;
		priNumResult.packageServiceId = currentPackageServiceName;
		return Jucore.getInstance().getVirtualNumberCallback().
				OnOrderPrivateNumberResponse(requestId, cmdType, priNumResult, bUsePrice, err_reason);
	}
	
	/**
	 * Forwards the old and new plan ids, the new-number flag, the expiry and the previous number
	 * as separate arguments.
	 */
	public boolean OnRebindPhoneNumToCallPlanResponse(long requestId, int cmdType, int result, String err_reason, 
			int oldPlanID, int newPlanID, int use_new_phone_num, double expire_date, String last_phonenum)
	{
		return Jucore.getInstance().getVirtualNumberCallback().
				OnRebindPhoneNumToCallPlanResponse(requestId, cmdType, result, err_reason, oldPlanID, newPlanID, 
						use_new_phone_num, expire_date, last_phonenum);
	}
	
	/**
	 * RestPhoneNum is stored in the field coupon and recycleRate in provision. result and
	 * err_reason go to the listener separately, not inside PrivatePhoneList.
	 */
	public boolean OnGetPrivateNumberListResponse(long requestId, int cmdType,
			Vector<PrivatePhoneItemOfMine> a_phone_list,
			String RestPhoneNum,
			int recycleRate,
			double couponExpireTime,
			int result,
			String err_reason)
	{
		PrivatePhoneList priPhoneList = new PrivatePhoneList();
		priPhoneList.a_phone_list = a_phone_list;
		priPhoneList.provision = recycleRate;
		priPhoneList.coupon = RestPhoneNum;
		priPhoneList.couponExpireTime = couponExpireTime;
		return Jucore.getInstance().getVirtualNumberCallback().
				OnGetPrivateNumberListResponse(requestId, cmdType, priPhoneList, result, err_reason);
	}
	
	
	/**
	 * A pure pass-through of the result code and reason.
	 */
	public boolean OnPrivateNumberSettingResponse(long requestId, int cmdType,
			int result, String err_reason)
	{
		return Jucore.getInstance().getVirtualNumberCallback().
				OnPrivateNumberSettingResponse(requestId, cmdType, result, err_reason);
	}
	
	/**
	 * The product lists and paymentTypes are stored by reference. result and err_reason are passed
	 * beside the response object, not inside it.
	 */
	public boolean OnGetVirtualProductListResponse(long requestId, int cmdType, int result,
			String err_reason, String mAppId, int enum_product_os_type, 
			Vector<VirtualProduct> selfProductList, 
			Vector<VirtualProduct> multiCountryPlanList, int[] mPaymentTypes, String mPaypalInfo, String mBraintreeInfo)
	{
		GetVirtualProductResponse  VirtualProductResp = new GetVirtualProductResponse();
		VirtualProductResp.appId = mAppId;
		VirtualProductResp.enum_product_os_type = enum_product_os_type;
		VirtualProductResp.paymentTypes = mPaymentTypes;
		VirtualProductResp.selfProductList = selfProductList;
		VirtualProductResp.paypalInfo = mPaypalInfo;
		VirtualProductResp.braintreeInfo = mBraintreeInfo;
		VirtualProductResp.multiCountryPlanList = multiCountryPlanList;
		return Jucore.getInstance().getVirtualNumberCallback().OnGetVirtualProductListResponse(requestId, cmdType, result, err_reason, VirtualProductResp);
	}
	
	
	/**
	 * Reads five arrays by index. longSet needs 4 entries, intSet 5, floatSet 2, doubleSet 2 and
	 * booleanSet 2. A shorter array throws before the listener is called.
	 */
	public boolean OnResignCallRecordURLResponse(long requestId, int cmdType, 
			int result, String err_reason, long[] longSet, int[] intSet, float[] floatSet, 
			double[] doubleSet, boolean[] booleanSet, String anchorPoints, String phoneNum, 
			String url, String callerName, String callerNumberCC, String callerNumberAC, String callerNumberRM)
	{
		ResignCallRecordURLResponse ResignResp = new ResignCallRecordURLResponse();
		// recordInfo must be created before any of the recordInfo assignments below. Moving this
		// line later would make those assignments throw NullPointerException.
		ResignResp.recordInfo = new CallRecordingInfo();
		ResignResp.userId = longSet[0];
		ResignResp.recordInfo.duration = longSet[1];
		// The recording id arrives as two longs, which are stored in separate fields and never
		// combined here.
		ResignResp.recordInfo.H32_recordingId = longSet[2];
		ResignResp.recordInfo.L32_recordingId = longSet[3];
		// intSet[0] is also passed to the listener as the result argument. The response's result
		// field is filled from intSet[0] rather than from the result parameter.
		ResignResp.result = intSet[0];
		ResignResp.recordInfo.signLifeTime = intSet[1];
		ResignResp.recordInfo.lifeTime = intSet[2];
		ResignResp.recordInfo.status = intSet[3];
		ResignResp.recordInfo.recordType = intSet[4];
		ResignResp.creditExchangeRatio = floatSet[0];
		ResignResp.recordInfo.price = floatSet[1];
		ResignResp.recordInfo.createTime = doubleSet[0];
		ResignResp.recordInfo.payTime = doubleSet[1];
		ResignResp.recordInfo.isPaid = booleanSet[0];
		ResignResp.recordInfo.hasTrial = booleanSet[1];
		ResignResp.recordInfo.anchorPoints = anchorPoints;
		ResignResp.recordInfo.phoneNum = phoneNum;
		ResignResp.recordInfo.url = url;
		ResignResp.recordInfo.callerName = callerName;
		ResignResp.recordInfo.callerNumberCC = callerNumberCC;
		ResignResp.recordInfo.callerNumberAC = callerNumberAC;
		ResignResp.recordInfo.callerNumberRM = callerNumberRM;
		return Jucore.getInstance().getVirtualNumberCallback().OnResignCallRecordURLResponse(requestId, cmdType, result, err_reason, ResignResp);
	}
	
	/**
	 * A pure pass-through, including the voicemail URL and its creation time.
	 */
	public boolean OnOrderVoicemailResponse(long requestId, int cmdType, 
			int result, String err_reason, String voiceMailUrl, double voiceMailCreateTime)
	{
		return Jucore.getInstance().getVirtualNumberCallback().
				OnOrderVoicemailResponse(requestId, cmdType, result, err_reason, voiceMailUrl, voiceMailCreateTime);
	}
	
	/**
	 * floatSet needs at least 5 entries. Its order differs from the purchase handlers: here index
	 * 2 is giftableBalance, 3 is primaryBalance and 4 is viceBalance, while the purchase handlers
	 * put primary at 1 and vice at 2.
	 */
	public boolean OnGetMyBalanceResponse(long requestId, int cmdType, 
			int result, String err_reason, float[] floatSet, 
			Vector<Callplan> thePlansList,
			Vector<CloudPackage> validPackageList, 
			Vector<CloudPackage> expiredPackageList,
			Vector<PremiumPackage> validPremiumPackageList,
			Vector<PremiumPackage> expiredPremiumPackageList)
	{
		MyBalanceInfo balanceInfo = new MyBalanceInfo();
		balanceInfo.balance = floatSet[0];
		balanceInfo.creditExchangeRatio = floatSet[1];
		balanceInfo.giftableBalance = floatSet[2];
		balanceInfo.primaryBalance = floatSet[3];
		balanceInfo.viceBalance = floatSet[4];
		balanceInfo.thePlansList =  thePlansList;
		balanceInfo.validPackageList = validPackageList;
		balanceInfo.expiredPackageList = expiredPackageList;
		balanceInfo.validPremiumPackageList = validPremiumPackageList;
		balanceInfo.expiredPremiumPackageList = expiredPremiumPackageList;
		return Jucore.getInstance().getVirtualNumberCallback().OnGetMyBalanceResponse(requestId, cmdType, result, err_reason, balanceInfo);
	}
	
	/**
	 * floatSet needs 6 entries and intSet needs 5. Floats 1-5 hold the target call's fee, rate,
	 * intervals and tax, and ints 0-4 hold the notification timings, rate version and antispam
	 * times.
	 */
	public boolean OnApplyPSTNCallRequestResponse(long requestId, int cmdType, 
			int result, String err_reason, long transactionId, int[] intSet, 
			float[] floatSet, String securityToken, String rateMd5, 
			String rateURL, Vector<PSTNPGSInfo> pgsList)
	{
		ApplyPSTNCallRequestResponse ApplyResp = new ApplyPSTNCallRequestResponse();
		ApplyResp.transactionId = transactionId;
		ApplyResp.securityToken = securityToken;
		ApplyResp.balance = floatSet[0];
		ApplyResp.targetCallConnectFee = floatSet[1];
		ApplyResp.targetCallRate = floatSet[2];
		ApplyResp.targetCallFirstInterval = floatSet[3];
		ApplyResp.targetCallSubInterval = floatSet[4];
		ApplyResp.targetCallTax = floatSet[5];
		ApplyResp.pgsCfgTimeToNotifyCharge = intSet[0];
		ApplyResp.pgsCfgTimeToNotifyBalanceExhausted = intSet[1];
		ApplyResp.rateVersion = intSet[2];
		ApplyResp.antispamWaitTime = intSet[3];
		ApplyResp.antispamBlockTime = intSet[4];
		ApplyResp.rateMd5 = rateMd5;
		ApplyResp.rateURL = rateURL;
		ApplyResp.pgsList = pgsList;
		return Jucore.getInstance().getVirtualNumberCallback().OnApplyPSTNCallRequestResponse(requestId, cmdType, result, err_reason, ApplyResp);
	}
	
	/**
	 * The free plan list is forwarded by reference with no wrapping.
	 */
	public boolean OnTrialCallplanResponse(long requestId, int cmdType, 
			int result, String err_reason, Vector<Callplan> freePlanList)
	{
		return Jucore.getInstance().getVirtualNumberCallback().
				OnTrialCallplanResponse(requestId, cmdType, result, err_reason, freePlanList);
	}
	
	/**
	 * Only appId and the gateway list go into the response. result and err_reason are passed
	 * separately.
	 */
	public boolean OnGetSMSGatewayResponse(long requestId, int cmdType, int result,
			String err_reason, String appId, 
			Vector<SMSGatewayItem> gatewayList)
	{
		GetSMSGatewayResponse SMSGatewayResp = new GetSMSGatewayResponse();
		SMSGatewayResp.appId = appId;
		SMSGatewayResp.gatewayList = gatewayList;
		return Jucore.getInstance().getVirtualNumberCallback().OnGetSMSGatewayResponse(requestId, cmdType, result, err_reason, SMSGatewayResp);
	}

	/**
	 * The key bytes are forwarded as received. Nothing is copied or checked in this method.
	 */
	public boolean SetVirtuanNumberSMSKey(byte[] key)
	{
		return Jucore.getInstance().getVirtualNumberCallback().SetVirtuanNumberSMSKey(key);
	}

	/**
	 * The two strings go to the instance listener, not the virtual-number listener.
	 */
	public boolean SetSecInfo(String info, String extraInfo) {
		return Jucore.getInstance().getInstCallback().SetSecInfo(info,extraInfo);
	}

	/**
	 * Despite reporting a network ping, this goes to getVirtualNumberCallback(). OnPingRespond, by
	 * contrast, uses the instance listener.
	 */
	public boolean OnUdpPingConfirm(int pingId, int sequence, int status)
	{
		return Jucore.getInstance().getVirtualNumberCallback().OnUdpPingConfirm(pingId, sequence, status);
	}

	/**
	 * Not gated. The error code and reason are wrapped and forwarded to the instance listener.
	 */
	public boolean OnUnregisterPrimaryPhoneNumberResponse(long requestId, int cmdType, 
			int errCode, String errReason)
	{
		CommonCmdResponse CommonCmdResp = new CommonCmdResponse();
		CommonCmdResp.errCode = errCode;
		CommonCmdResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnUnregisterPrimaryPhoneNumberResponse(requestId,cmdType,CommonCmdResp);
	}
	
	/**
	 * The result code and the user list are stored next to the error code and reason.
	 */
	public boolean OnCheckActivatedUserResponse(long requestId,int cmdType, int result, 
			Vector<ActivatedUserInfo> userList,int errCode,String errReason)
	{
		CheckActivatedUserResponse CheckActUserResp = new CheckActivatedUserResponse();
		CheckActUserResp.result = result;
		CheckActUserResp.userList = userList;
		CheckActUserResp.errCode = errCode;
		CheckActUserResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnCheckActivatedUserResponse(requestId, cmdType, CheckActUserResp);
	}
	
	
	/**
	 * Fills the same ActivationResponse as OnActivationResponse, plus remainNum. Unlike that
	 * handler, it is not gated by TimeoutManager and removes no timeout entry.
	 */
	public boolean OnActivationPasswordResponse(long requestId, 
			int cmdType, 
			long userID,
			long publicUserID,
			int device_base_msg_id,
			Vector<DeviceElement> aDevicesAlreadyActived,
			int errCode,
			String errReason,
			int remainNum)
	{
		ActivationResponse ActIndication = new ActivationResponse();
		ActIndication.userID = userID;
		ActIndication.publicUserID = publicUserID;
		ActIndication.device_base_msg_id = device_base_msg_id;
		ActIndication.aDevicesAlreadyActived = aDevicesAlreadyActived;
		ActIndication.errCode = errCode;
		ActIndication.errReason = errReason;
		ActIndication.remainNum = remainNum;
		return Jucore.getInstance().getInstCallback().OnActivationPasswordResponse(requestId,cmdType, ActIndication);
	}

	/**
	 * Not gated. The error code and reason are wrapped and forwarded.
	 */
	public boolean OnLinkEmailAccountResponse(long requestId,int cmdType, int errCode,String errReason)
	{
		CommonCmdResponse CommonCmdResp = new CommonCmdResponse();
		CommonCmdResp.errCode = errCode;
		CommonCmdResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnLinkEmailAccountResponse(requestId,cmdType,CommonCmdResp);
	}
	
	/**
	 * actualEmail goes to the listener as its own argument; only the error code and reason are
	 * wrapped.
	 */
	public boolean OnQueryBindedEmailResponse(long requestId,int cmdType,String actualEmail,int errCode,String errReason)
	{
		CommonCmdResponse CommonCmdResp = new CommonCmdResponse();
		CommonCmdResp.errCode = errCode;
		CommonCmdResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnQueryBindedEmailResponse(requestId,cmdType,actualEmail,CommonCmdResp);
	}
	
	/**
	 * Not gated. The error code and reason are wrapped and forwarded.
	 */
	public boolean OnChangeAppPasswordResponse(long requestId,int cmdType, int errCode,String errReason)
	{
		CommonCmdResponse CommonCmdResp = new CommonCmdResponse();
		CommonCmdResp.errCode = errCode;
		CommonCmdResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnChangeAppPasswordResponse(requestId,cmdType,CommonCmdResp);
	}
	
	/**
	 * Not gated. The error code and reason are wrapped and forwarded.
	 */
	public boolean OnUnregisterEmailResponse(long requestId,int cmdType, int errCode,String errReason)
	{
		CommonCmdResponse CommonCmdResp = new CommonCmdResponse();
		CommonCmdResp.errCode = errCode;
		CommonCmdResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnUnregisterEmailResponse(requestId,cmdType,CommonCmdResp);
	}
	
	/**
	 * Ignores all arguments and returns true, so no listener learns of this reply.
	 */
	public boolean OnUnregisterSecondPhoneNumberResponse(long requestId, int cmdType, int result, String err_reason)
	{
		return true;
	}
	
	
	/**
	 * The phone number list is forwarded by reference, together with the result and reason.
	 */
	public boolean OnQueryRegistedPhoneNumberResponse(long requestId, int cmdType, int result, 
			String err_reason, Vector<String> PhoneNumberList)
	{
		return Jucore.getInstance().getInstCallback().OnQueryRegistedPhoneNumberResponse(requestId,cmdType, result, err_reason, PhoneNumberList);
	}
	
	/**
	 * Ignores all arguments and returns true; nothing is forwarded.
	 */
	public boolean OnDeleteFriendListResponse(long requestId, int cmdType, int result, String err_reason)
	{
		return true;
	}
	
	/**
	 * The local name SendEmailResponse holds an ordinary CommonCmdResponse with the error code and
	 * reason.
	 */
	public boolean OnSendEmailResponse(long requestId,int cmdType,int errCode,String errReason)
	{
		CommonCmdResponse SendEmailResponse = new  CommonCmdResponse();
		SendEmailResponse.errCode = errCode;
		SendEmailResponse.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnSendEmailResponse(requestId,cmdType, SendEmailResponse);
	}
	
	/**
	 * Not gated. The error code and reason are wrapped and forwarded.
	 */
	public boolean OnBlockMeResponse(long requestId,int cmdType,int errCode,String errReason)
	{
		CommonCmdResponse CommonCmdResp = new CommonCmdResponse();
		CommonCmdResp.errCode = errCode;
		CommonCmdResp.errReason = errReason;
		return Jucore.getInstance().getInstCallback().OnBlockMeResponse(requestId,cmdType,CommonCmdResp);
	}
	
	/**
	 * Ignores all arguments and returns true without contacting any listener.
	 */
	public boolean OnSetupBuddyPair(long requestId, int cmdType, long buddyUserId,int result,String err_reason)
	{
		return true;
	}
	
	/**
	 * Forwards both user ids and the error values as separate arguments, with no wrapper object.
	 */
	public boolean OnQueryPublicIDResponse(long requestId, int cmdType, long userID, long publicUserID, 
			int errCode, String errReason)
	{
		return Jucore.getInstance().getInstCallback().OnQueryPublicIDResponse(requestId, cmdType, userID, publicUserID, errCode, errReason);
	}

	/**
	 * Ignores all arguments and returns true.
	 */
	public boolean OnUpdateMyNotificationSettingResponse(long requestId, int cmdType, int result,String err_reason)
	{
		return true;
	}

	/**
	 * Ignores all arguments and returns true.
	 */
	public boolean OnDeleteContactResponse(long requestId, int cmdType, int result, String err_reason)
	{
		return true;
	}

	/**
	 * Ignores all arguments and returns true.
	 */
	public boolean OnUpdateContactNameResponse(long requestId, int cmdType, int result, String err_reason)
	{
		return true;
	}
	
	
	/**
	 * Ignores all arguments and returns true.
	 */
	public boolean OnUpdateFriendNameResponse(long requestId, int cmdType, int result, String err_reason)
	{
		return true;
	}
	
	/**
	 * The follower counts are discarded and true is returned.
	 */
	public boolean OnFollowerListIndication(int FollowersCount,
			int AddAccountNum, int RemovedAccountNum, int TotalFollowerNum)
	{
		return true;
	}
	
	/**
	 * Only message is logged, under the tag jucore. eventId and eventData are not used, and no
	 * listener is called.
	 */
	public boolean OnPingEventReport(int eventId, String eventData, String message)
	{
		Log.i("jucore", message);
		return true;
	}
	/**
	 * errorCode is logged as a decimal string before the DTO is built. The pingRequestId parameter
	 * is stored in the field PingRequestID.
	 */
	public boolean OnPingRespond(int pingRequestId, String bestServerPing, int nPort, String IPtoISOCountryCode, int errorCode)
	{
		Log.i("jucore", errorCode+"");
		PingRespond PingRespDTO = new PingRespond();
		PingRespDTO.PingRequestID = pingRequestId;
		PingRespDTO.bestServerPing = bestServerPing;
		PingRespDTO.nPort = nPort;
		PingRespDTO.IPtoISOCountryCode = IPtoISOCountryCode;
		PingRespDTO.errorCode = errorCode;
		
		return Jucore.getInstance().getInstCallback().OnPingRespond(PingRespDTO);
	}
	/**
	 * The login result is ignored and true is returned.
	 */
	public boolean OnRtcLogin(int loginResult)
	{
		return true;
	}	
	/**
	 * Ignores all arguments and returns true.
	 */
	public boolean OnDeviceDeActive(String deviceID,String deviceName,int activationTimestamp)
	{
		return true;
	}

	/**
	 * Returns nothing. The key, elapsed seconds and progress are forwarded to the instance
	 * listener without being checked or clamped.
	 */
	public void OnAwsCloudStorageUploadProgress(String key, double seconds, double progress) {
		Jucore.getInstance().getInstCallback().OnAwsCloudStorageUploadProgress(key, seconds, progress);
		
	}

	/**
	 * Download counterpart of the upload progress callback, with the same forwarding and no
	 * validation.
	 */
	public void OnAwsCloudStorageDownloadProgress(String key, double timeInS, double progress) {
		Jucore.getInstance().getInstCallback().OnAwsCloudStorageDownloadProgress(key, timeInS, progress);
		
	}

	/**
	 * A per-part completion report. The string requestId, key, result and description are
	 * forwarded unchanged.
	 */
	public void OnAwsCloudStoragePartCompleted(String requestId, String key,
			int result, String errorDescription) {
		Jucore.getInstance().getInstCallback().OnAwsCloudStoragePartCompleted(requestId, key, result, errorDescription);
		
	}

	/**
	 * A per-part failure report. Only the integer error code is passed; there is no description.
	 */
	public void OnAwsCloudStoragePartFailed(String requestId, String key,
			int errorcode) {
		Jucore.getInstance().getInstCallback().OnAwsCloudStoragePartFailed(requestId, key, errorcode);
		
	}

	/**
	 * A whole-file completion report, identified only by its key.
	 */
	public void OnAwsCloudStorageWholeFileCompleted(String key) {
		Jucore.getInstance().getInstCallback().OnAwsCloudStorageWholeFileCompleted( key );
		
	}

	/**
	 * A whole-file failure report, identified only by its key; it carries no error code.
	 */
	public void OnAwsCloudStorageWholeFileFailed(String key) {
		Jucore.getInstance().getInstCallback().OnAwsCloudStorageWholeFileFailed( key );
		
	}

}
