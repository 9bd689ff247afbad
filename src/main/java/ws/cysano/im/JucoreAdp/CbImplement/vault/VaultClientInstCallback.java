package ws.cysano.im.JucoreAdp.CbImplement.vault;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Message.IMessageInstance;
import ws.cysano.im.JucoreAdp.ResponseTimeout.TimeoutManager;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddToFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AppVersion;
import ws.cysano.im.JucoreAdp.Types.DataStructs.BrainTreePurchaseResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CheckActivatedUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DTGroup;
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
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtPresense;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FindNearbyResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FindUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendActivationIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendBindSocialIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendPresence;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetGroupOwnerResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetNewProductReceiptResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupChangeIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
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
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.database3.AutoAddFriendDao;
import ws.cysano.im.database3.CircleDao;
import ws.cysano.im.database3.CircleMemberDao;
import ws.cysano.im.database3.FriendDao;
import ws.cysano.im.database3.FriendDetailDao;
import ws.cysano.im.database3.GroupRecommendDao;
import ws.cysano.im.database3.PhotoTableOperation;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.PurchaseTableOperation;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.legacy.LegacyTracking;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.FileLogger;
import ws.cysano.im.model.chat.HeadImageRecord;
import ws.cysano.im.model.chat.IntPair;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.download.MessageDispatcher;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.friends.FriendListCache;
import ws.cysano.im.model.friends.FriendProfile;
import ws.cysano.im.model.notify.ChatActionSender;
import ws.cysano.im.model.notify.GroupManager;
import ws.cysano.im.model.notify.GroupProfile;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.model.purchase.billing.ProductCatalog;
import ws.cysano.im.model.purchase.billing.PurchaseVerifier;
import ws.cysano.im.model.purchase.keys.PurchaseKeyHolder;
import ws.cysano.im.model.purchase.config.SignatureConfig;
import ws.cysano.im.model.push.PushManager;
import ws.cysano.im.model.gesture.ClientConfigBuilder;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.service.NetWorkManager;
import ws.cysano.im.analytics2.AppEventTracker;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.nativechat.ChatKeySender;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.ui.login_registe.LoginDataSync;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.util.AppLaunchUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.HandlerManager;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.RegisterUtil;
import ws.cysano.im.util.StringUtil;

/**
 * Each handler reads the response object passed in and reacts through AppDataManager, the DAO
 * helpers, BroadcastActions or RegisterUtil broadcasts, and uiHandler messages. The what codes
 * posted here, such as 1, 2, 9, 16, 21, 23 and 21000, must match the codes the receiving Handler
 * switches on. Some codes are shared by unrelated handlers: what 1 is sent by both
 * OnRegisterResponse and OnSendEmailResponse, so the receiver tells them apart by the data or args
 * attached.
 */
public class VaultClientInstCallback implements IClientInstCallback {
    /**
     * Set once in the constructor to the application context, so the many broadcasts and DAO calls
     * below do not keep whichever Activity or Service built this callback alive.
     */
    protected Context context = null;
    /**
     * Null until registHandler is called. Only the purchase-result branches for cookies 10 and 13
     * check it for null; every other handler that sends a Message would throw if a response
     * arrived before registration.
     */
    public Handler uiHandler;
    private final static String TAG = "VaultClientInstCallback";
    /**
     * OnQuerySystemContactsResponse forwards a response only when its commandTag equals this
     * value. The field starts at 0, so a response with tag 0 matches until the owner assigns the
     * tag it used for the upload request.
     */
    public int mAutoUploadCMDTag;

    public VaultClientInstCallback(Context context) {
        // Calling getApplicationContext means a null argument throws here, at construction, rather
        // than later inside a callback.
        this.context = context.getApplicationContext();
    }

    public void registHandler(Handler uiHandler) {
        // Replaces any earlier handler. Messages sent after this call go to the new handler only,
        // and nothing is queued for a handler registered late.
        this.uiHandler = uiHandler;
    }

    @Override
    public boolean OnPingRespond(PingRespond pingRespond) {
        // The server address and port are read before any branch, but only the success branch
        // passes them on: to Connect, and into the bundle.
        String bestServerParam = pingRespond.bestServerPing;
        int nPort = pingRespond.nPort;
        int errorCode = pingRespond.errorCode;
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt("errorCode", errorCode);
        // Sets connectState to 3 for the duration of this call. The branch below always overwrites
        // it, with 1 after a successful Connect or 0 on failure, so other readers only briefly see
        // 3.
        AppDataManager.peekInstance().connectState = 3;
        // Any errorCode of zero or more counts as success. For example, 0 leads to
        // Connect(bestServerParam, nPort) and connectState 1, while -1 leads to connectState 0 and
        // the failure message.
        if (errorCode >= 0) {
            data.putInt("port", nPort);
            data.putString("serverPing", bestServerParam);
            // Starts the socket connection to the chosen server. Its result comes back
            // asynchronously through OnClientConnected, which then decides whether to log in.
            Jucore.getInstance().getClientInstance().Connect(bestServerParam,
                    nPort);
            AppDataManager.peekInstance().connectState = 1;
        } else {
            // On failure, the UI gets what 100002 with only errorCode in the bundle. The same
            // bundle is broadcast as "onPingResponse" for components that have no Handler.
            AppDataManager.peekInstance().connectState = 0;
            msg.setData(data);
            msg.what = 100002;
            uiHandler.sendMessage(msg);
            RegisterUtil.sendBroadcastWithExtras("onPingResponse", context, data);
        }
        return false;
    }

    @Override
    public boolean OnRegisterResponse(long cmdCookie, int commandTag,
                                      RegisterResponse registerResponse) {
        Message msg = new Message();
        // Success needs errCode 0 that is not also the timeout code. Every other value, including
        // any nonzero server error, takes the failure branch and produces what 16 plus a
        // "responseFailed" broadcast.
        if (registerResponse.errCode == 0 && registerResponse.errCode != TimeoutManager.TIME_OUT_ERROR_CODE) {
            // The returned activation code and the request cookie go to both the Handler (what 1)
            // and the "onRegisterResponseOk" broadcast in the same bundle, so both consumers see
            // identical data.
            int returnedactivecode = registerResponse.returnedActiveCode;

            Bundle data = new Bundle();
            data.putLong("cmdCookie", cmdCookie);
            data.putInt("returnedActiveCode", returnedactivecode);
            msg.setData(data);
            msg.what = 1;
            Logger.info(TAG, "OnRegisterResponse success, returnedcode="
                    + returnedactivecode);
            RegisterUtil.sendBroadcastWithExtras("onRegisterResponseOk", context, data);
        } else {
            Logger.info(TAG, "OnRegisterResponse WHAT_Response_Timeout");
            msg.what = 16;
            RegisterUtil.sendBroadcast("responseFailed", context);
        }
        // Placed after the branch so that exactly one message, either 1 or 16, reaches the UI for
        // each register response.
        uiHandler.sendMessage(msg);
        return true;
    }

    @Override
    public boolean OnActivationResponse(long cmdCookie, int commandTag,
                                        ActivationResponse activationResponse) {
        Message msg = new Message();
        // Only the timeout code counts as failure here. Any other errCode, even a nonzero one,
        // goes to the success path with errorCode in the bundle, so the receiver of what 2 must
        // check errorCode itself.
        if (activationResponse.errCode == TimeoutManager.TIME_OUT_ERROR_CODE) {
            msg.what = 16;
            RegisterUtil.sendBroadcast("responseFailed", context);
        } else {
            Bundle data = new Bundle();
            data.putLong("publicUserID", activationResponse.publicUserID);
            data.putLong("userID", activationResponse.userID);
            data.putInt("errorCode", activationResponse.errCode);
            // hasRegist is true only when aDevicesAlreadyActived is non-null and holds at least
            // one entry. A null list and an empty list both give false.
            if (activationResponse.aDevicesAlreadyActived != null && activationResponse.aDevicesAlreadyActived.size() > 0) {
                data.putBoolean("hasRegist", true);
            } else {
                data.putBoolean("hasRegist", false);
            }
            msg.setData(data);
            msg.what = 2;
            // Broadcasts the same bundle that the UI receives with what 2, including the user IDs
            // and errorCode.
            RegisterUtil.sendBroadcastWithExtras("onActivationResponseOk", context, data);
        }
        uiHandler.sendMessage(msg);
        return false;
    }

    @Override
    public boolean OnDeActiveResponse(long cmdCookie, int commandTag,
                                      DeActiveResponse deactiveResponse) {
        return false;
    }

    @Override
    public boolean OnRegisterPhoneNumberResponse(long cmdCookie,
                                                 int commandTag, int mobileLen, CommonCmdResponse response) {
        return true;
    }

    @Override
    public boolean OnActivatePhoneNumberResponse(long cmdCookie,
                                                 int commandTag, CommonCmdResponse response) {
        return true;
    }

    @Override
    public boolean OnRegisterPrimaryPhoneNumberResponse(long cmdCookie,
                                                        int commandTag, final int mobileLen, CommonCmdResponse response) {
        Message msg = new Message();
        // Uses the same split as OnRegisterResponse: errCode 0 that is not the timeout code gives
        // what 1 with cmdCookie and errorCode. Everything else gives what 16, and unlike the
        // register path no broadcast is sent.
        if (response.errCode == 0
                && response.errCode != TimeoutManager.TIME_OUT_ERROR_CODE) {
            Bundle data = new Bundle();
            data.putLong("cmdCookie", cmdCookie);
            data.putInt("errorCode", response.errCode);
            msg.setData(data);
            msg.what = 1;
        } else {
            msg.what = 16;
        }
        uiHandler.sendMessage(msg);
        return true;
    }

    @Override
    public boolean OnActivatePrimaryPhoneNumberResponse(long cmdCookie,
                                                        int commandTag, CommonCmdResponse activateResponse) {
        Message msg = new Message();
        // Uses the same rule as OnActivationResponse: only the timeout code becomes what 16. Every
        // other errCode, zero or not, is forwarded as what 2 with errorCode for the UI to
        // interpret.
        if (activateResponse.errCode == TimeoutManager.TIME_OUT_ERROR_CODE) {
            msg.what = 16;
        } else {
            Bundle data = new Bundle();
            int errCode = activateResponse.errCode;
            data.putInt("errorCode", errCode);
            msg.setData(data);
            msg.what = 2;
        }
        uiHandler.sendMessage(msg);
        return true;
    }

    /**
     * Post-login sequence. OnLoginResponse calls it when the version comparison gives 0 or 2, or
     * when serverCommand is 256 and the version check did not set shouldUpdate. It marks the
     * session logged in, tells listeners, syncs pending data, registers the push token, clears
     * network-change and login state, and pulls offline messages when the login response reports
     * any.
     */
    private void onLoginResponseValueIsZero(LoginResponse loginResponse) {
        AppDataManager data = AppDataManager.peekInstance();

        Logger.info(TAG, "onLoginResponseValueIsZero success");
        // isLoggedIn is set before the two connect-state broadcasts, so receivers that read
        // AppDataManager when handling them already see the logged-in state.
        data.isLoggedIn = true;
        BroadcastActions.sendBroadcast(BroadcastActions.actionConnectState, context);
        BroadcastActions.sendBroadcast(BroadcastActions.actionConnectStateReachable, context);

        AppEventTracker.trackAppsFlyerEvent("login");
        getMyBalance();
        getMyPhoneNumberList(0, 0);
        // This broadcast goes out through AppDataManager's context rather than the stored
        // application context. It is sent on every successful login, whether or not any phone
        // number changed.
        Intent intent = new Intent(
                "ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER");
        AppDataManager.peekInstance().getContext().sendBroadcast(intent);
        // Pending messages are synced only when the list exists and is not empty. A null list is
        // treated the same as an empty one.
        if (data.pendingMessages != null && data.pendingMessages.size() > 0) {
            LoginDataSync.syncPending(context);
        }
        // MessageDispatcher.flushPending runs only while pendingRefresh is true. This method does
        // not clear the flag, so the flag's owner decides when later logins stop flushing.
        if (AppDataManager.peekInstance().pendingRefresh) {
            MessageDispatcher.flushPending();
        }
        // The whole LoginResponse goes to LoginDataSync.onLogin. That happens after pending data
        // has been synced, so the sync above sees the state from before this login.
        LoginDataSync.onLogin(loginResponse, context);

        // Registers the push token on every successful login. Success is recorded in
        // OnRegistPushTokenResponse, and PushManager.isPushRegistered reads that flag back in the
        // check just below.
        PushManager.registerPushToken();

        if (loginResponse.serverCommand == 1024L
                || data.loginSuppressed
                || !PushManager.isPushRegistered(context)) {
            data.loginSuppressed = false;
        }

        // Clears the network-changing flag and the login state in FileUtil only after the
        // post-login work above has been started.
        NetWorkManager.networkChanging = false;
        FileUtil.resetLoginState();

        // The premium-update broadcast is sent only when the network settings' enabled flag is
        // set.
        if (AppDataManager.peekInstance().getNetworkSettings().enabled) {
            BroadcastActions.sendBroadcast(BroadcastActions.actionPremiumUpdate, context);
        }
        // Offline messages are fetched only when the user count or the device count is positive.
        // For example, counts of 0 and 3 still trigger GetWebOfflineMessage(0, 0, true).
        if(loginResponse.user_offlineMsgCount > 0 || loginResponse.device_offlineMsgCount > 0) {
            Jucore.getInstance().getMessageInstance().GetWebOfflineMessage(0, 0, true);
        }
    }

    private void getMyBalance() {
    }

    private void getMyPhoneNumberList(long cmdCookie, int commandTag) {
    }

    @Override
    public boolean OnLoginResponse(long cmdCookie, int commandTag,
                                   LoginResponse loginResponse) {
        Logger.info("OnLoginResponse", "-------------response.errCode = "
                + loginResponse.errCode);
        // Stays true only on the errCode 0 path. Every error branch below sets it to false before
        // it is returned.
        boolean result = true;
        if (loginResponse.errCode == 0) {
            // Starts the purchase-check chain. Each QueryProductPurchased answer arrives in
            // OnQueryProductPurchasedResponse, which stores one feature flag and issues the next
            // check, in tag order 1, 9, 12, 10, 13, 7, 8.
            CheckPremiumPurchase();

            AppLaunchUtil.markGaActive(context);

            AppVersion version = loginResponse.latestProductStoreVer;
            DoubleClickGuard.resetLastButton();
            // Requests the "VersionCode.Config" property list. The reply is handled in
            // OnGetConfigPropertyListResponse, independently of the version switch below.
            Jucore.getInstance().getClientInstance().GetConfigPropertyList(0, 0, "VersionCode.Config");
            boolean shouldUpdate = false;
            // Compares the store version in the response with the local one. 0 runs the post-login
            // sequence. 1 disconnects and sends what 555819297 with arg1 1, and skips post-login.
            // 2 may show the hint (arg1 2) and then runs post-login. Any other value does nothing
            // here.
            switch (FileUtil.compareProductStoreVersion(context, version)) {
                case 0:
                    onLoginResponseValueIsZero(loginResponse);
                    break;
                case 1:
                    // The same three steps, setting KexinApp.isCrashlyticsEnabled, disconnecting,
                    // and sending what 555819297 with arg1 1, are repeated for errCode 60501 and
                    // for connect result 5. The UI therefore gets one message code for all three
                    // cases.
                    KexinApp.isCrashlyticsEnabled = true;
                    Jucore.getInstance().getClientInstance().Disconnect();
                    Message msg = new Message();
                    msg.what = 555819297;
                    msg.arg1 = 1;
                    uiHandler.sendMessage(msg);
                    shouldUpdate = true;
                    break;
                case 2:
                    // The arg1 2 message is sent only when FileUtil.shouldShowUpgradeHint allows
                    // it. The post-login sequence then runs either way, so the login is not
                    // blocked.
                    if (FileUtil.shouldShowUpgradeHint(context)) {
                        Message msgUncheck = new Message();
                        msgUncheck.what = 555819297;
                        msgUncheck.arg1 = 2;
                        uiHandler.sendMessage(msgUncheck);
                    }

                    onLoginResponseValueIsZero(loginResponse);
                    shouldUpdate = true;
                    break;
                default:
                    break;
            }
            // Reached when the comparison gave 0 or an unlisted value. In that case a
            // serverCommand of 256 also leads to the optional arg1 2 hint and a call to
            // onLoginResponseValueIsZero. Cases 1 and 2 set shouldUpdate and skip this block.
            if (!shouldUpdate) {
                if (loginResponse.serverCommand == 256L) {
                    if (FileUtil.shouldShowUpgradeHint(context)) {
                        Message msgUncheck = new Message();
                        msgUncheck.what = 555819297;
                        msgUncheck.arg1 = 2;
                        uiHandler.sendMessage(msgUncheck);
                    }

                    onLoginResponseValueIsZero(loginResponse);
                }
            }

            // The pinyin index is loaded after every errCode 0 login, including the case-1 path
            // that has just disconnected.
            PinyinHelper.loadPinyinIndex(context);
        } else if (loginResponse.errCode == 60501) {
            KexinApp.isCrashlyticsEnabled = true;
            Jucore.getInstance().getClientInstance().Disconnect();
            Message msg = new Message();
            msg.what = 555819297;
            msg.arg1 = 1;
            uiHandler.sendMessage(msg);
            result = false;
        } else if(loginResponse.errCode == 60011 || loginResponse.errCode == 60014) {
            BroadcastActions.sendBroadcast(BroadcastActions.actionBeDeactivated, context);
            AppDataManager data = AppDataManager.peekInstance();
            if(data != null){
                UserProfile userProfile = data.getCurrentUser();
                if(userProfile != null){
                    userProfile.mobile = null;
                    userProfile.setHasDeactivate(true,context);
                    userProfile.existsInDatabase(context);
                }
            }
            Logger.info("OnLoginResponse", "-------------enum_general_errorcode_login_fail ------------------");
            result = false;
        } else {
            Logger.info("OnLoginResponse",
                    "-------------Login failed reconnect ------------------");

            // Every other errCode disconnects and sets connectState to 0 directly. No UI message
            // is sent, so any retry is left to code watching the state.
            IClientInstance inst = Jucore.getInstance().getClientInstance();
            AppDataManager data = AppDataManager.peekInstance();
            inst.Disconnect();
            data.connectState = 0;
            result = false;
        }
        return result;
    }

    @Override
    public boolean OnRegistPushTokenResponse(long cmdCookie, int commandTag,
                                             CommonCmdResponse response) {
        // The push-registered flag is only ever set to true here, and only when errCode is 0. A
        // failed response leaves any earlier value in place.
        if (response.errCode == 0) {
            PushManager.setPushRegistered(context, true);
        }
        return true;
    }

    @Override
    public boolean OnBindSocialAccountResponse(long cmdCookie, int commandTag,
                                               CommonCmdResponse response) {
        return false;
    }

    @Override
    public boolean OnQuerySystemContactsResponse(long cmdCookie, int commandTag,
                                                 QuerySystemContactsResponse querySystemContactsResponse) {
        // Responses with any other tag are ignored, and true is still returned.
        if (mAutoUploadCMDTag == commandTag) {
            Message msg = new Message();
            // Any nonzero errCode, the timeout code included, resets "isUploadFinish" to false.
            // Success leaves the stored flag as it was.
            if (querySystemContactsResponse.errCode != 0 || querySystemContactsResponse.errCode == TimeoutManager.TIME_OUT_ERROR_CODE) {
                PreferenceKeys.putBoolean2(
                        "isUploadFinish", false, context);
            }
            // The response is forwarded whether it succeeded or not: what 17, code "1", and the
            // serialized response, sent through HandlerManager to target 130 rather than through
            // uiHandler.
            Bundle data = new Bundle();
            data.putString("code", "1");
            data.putSerializable("querySystemContactsResponse",
                    querySystemContactsResponse);
            msg.what = 17;
            msg.setData(data);
            HandlerManager.send(130,msg);
        }
        return true;

    }

    @Override
    public boolean OnQuerySocialContactsResponse(long cmdCookie, int commandTag,
                                                 QuerySocialContactsResponse querySocialContactsResponse) {
        return true;
    }

    @Override
    public boolean OnDownloadFriendListResponse(long cmdCookie, int commandTag,
                                                DownloadFriendListResponse downloadfriendlistresponse) {
        // Only a non-null response with errCode 0 is passed to LoginDataSync. Failures are dropped
        // without notifying anyone.
        if (downloadfriendlistresponse != null
                && downloadfriendlistresponse.errCode == 0) {
            LoginDataSync.onFriendListDownloaded(downloadfriendlistresponse, context);
        }
        return true;
    }

    @Override
    public boolean OnDeleteFriendsResponse(long cmdCookie, int commandTag,
                                           DeleteFriendsResponse deletefriendsresponse) {
        // All four checks must pass: non-null response, errCode 0, at least one deletion reported,
        // and a non-null confirmed-ID array. Otherwise nothing changes and no broadcast is sent.
        if (deletefriendsresponse != null
                && deletefriendsresponse.errCode == 0
                && deletefriendsresponse.numOfDeleted > 0
                && deletefriendsresponse.confirmDeletedIds != null) {
            IMessageInstance dt = Jucore.getInstance().getMessageInstance();
            AppDataManager manager = AppDataManager.peekInstance();
            FriendList friendAll = manager.getFriends();
            FriendList blockeds = manager.getStrangers();

            for (long friendId : deletefriendsresponse.confirmDeletedIds) {
                // Confirmed IDs with no local friend row are skipped silently. The two broadcasts
                // after the loop still go out once.
                Friend friend = FriendDao.getFriendByUserId(friendId, context);
                if (friend != null) {
                    // Deletes the database row first. The in-memory lists are updated at the end
                    // of this iteration, so a failure in between leaves the memory lists still
                    // holding the friend.
                    friend.deleteDb(context);
                    if (GenericService.notificationManager != null) {
                        // The notification ID is the friend's kID cast to int, so a kID beyond the
                        // int range maps to a different ID after truncation.
                        GenericService.notificationManager.cancel((int) friend.kID);
                    }

                    // commandTag 996 suppresses the type-15 message to the removed user. Every
                    // other tag sends it with a freshly allocated message ID and send option 768.
                    if (commandTag != 996) {
                        DtMessage keyRespMsg = new DtMessage();
                        keyRespMsg.enumMsgType = 15;
                        keyRespMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
                        dt.SendMsgToUser(friendId, keyRespMsg, 768);
                    }
                    // The normal friends list is searched first. The strangers list is only
                    // searched when the user is not in the friends list, so a user present in both
                    // is removed from the friends list only.
                    if (friendAll.findByUserId(friendId) != null) {
                        friendAll.removeById(friend.kID);
                    } else if (blockeds.findByUserId(friendId) != null) {
                        blockeds.removeById(friend.kID);
                    }

                }

            }
            Logger.info("OnDeleteFriendsResponse", "OnDeleteFriendsResponse");
            BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateFriendsData, context);
            BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateBottomCount, context);
        }

        return true;
    }

    @Override
    public boolean OnAddToFriendListResponse(long cmdCookie, int commandTag,
                                             AddToFriendListResponse addtofriendlistresponse) {

        IClientInstance inst = Jucore.getInstance().getClientInstance();
        FileLogger.log("OnAddToFriendListResponse");
        if (addtofriendlistresponse != null
                && addtofriendlistresponse.errCode == 0) {
            int newVersionCode = addtofriendlistresponse.friendListVersionCode;
            int numberAdd = addtofriendlistresponse.numOfAddedIds;
            // The IDs the server confirmed. The loops below read this array directly, and the
            // presence query passes it on with numberAdd as its length.
            long[] add = addtofriendlistresponse.confirmAddedIds;
            if (numberAdd > 0) { // 加好友成功
                // get local friend list and authorityId
                AppDataManager data = AppDataManager.peekInstance();
                FriendList listBlocked = data.getBlockedFriends();
                FriendList listNormal = data.getFriends();
                long mf = 0;
                Map<Long, Long> friendIdMap = data.getFriendIdMap();
                // cmdCookie is the key into the friend-ID map. A missing entry leaves mf at 0,
                // which is then passed to AutoAddFriendDao.getAuthorityId like any other value.
                Long l = friendIdMap.get(Long.valueOf(cmdCookie));
                if (l != null)
                    mf = l;
                // The returned authority ID replaces mf and decides which branch runs. For
                // example, -1 or the current user's ID goes to the current-account branch; any
                // other value goes to the other-account branch.
                mf = ((long) AutoAddFriendDao.getAuthorityId(mf, context));
                int nowUserId = data.getCurrentUserId();
                if(mf != -1 && mf != nowUserId){
                    FileLogger.log("OnAddToFriendListResponse to other account");
                    for (long friendId : add) {
                        Friend friend = listBlocked.findByUserId(Long.valueOf(friendId));
                        // A friend is processed only if it is in the blocked list and the server's
                        // friend-list version is positive. Confirmed IDs not found in the blocked
                        // list are ignored.
                        if (friend != null && newVersionCode > 0) {
                            // In the other-account branch the friend keeps its record but gets the
                            // other authority ID. It is removed from the blocked list without
                            // being added to the current normal list.
                            friend.authorityId = (int) mf;
                            FriendDao.updateFriend(friend, context);
                            listBlocked.removeById(friend.kID);
                        }
                    }
                }else {
                    FileLogger.log("OnAddToFriendListResponse to current account");
                    for (long friendId : add) {
                        Friend friend = listBlocked.findByUserId(Long.valueOf(friendId));
                        if (friend != null && newVersionCode > 0) {
                            // Moves the friend into the normal list before removing it from the
                            // blocked list. The list version is then stored once per moved friend,
                            // each time with the same newVersionCode.
                            listNormal.updateFriend(friend, context);
                            listBlocked.removeById(friend.kID);
                            LoginDataSync.updateFriendListVersion(0, newVersionCode, false, context);
                        }
                    }

                    // The analytics calls, the broadcast and the presence query run whenever the
                    // server reported additions for the current account, even if no blocked-list
                    // friend was actually moved.
                    AnalyticsReporter.trackOnce(context, "hasFriend_ga",
                            "Friends", "add_a_friend_successfully", null);
                    AnalyticsReporter.trackFirstRun(context, "Validate");
                    LegacyTracking.startTracking(context);
                    BroadcastActions.sendBroadcast(
                            BroadcastActions.actionUpdateFriendsData, context);

                    // Asks for presence of every confirmed ID. OnQueryFriendsPresenceResponse then
                    // stores their public keys and requests head images and profiles whose packed
                    // version is newer.
                    inst.QueryFriendsPresence(0L,
                            0, add, numberAdd);
                }
            }
        }
        return false;
    }

    @Override
    public boolean OnSearchUserResponse(long cmdCookie, int commandTag,
                                        SearchUserResponse searchUserResponse) {
        return true;
    }

    @Override
    public boolean OnPostMyPositonResponse(long cmdCookie, int commandTag,
                                           CommonCmdResponse response) {
        return true;
    }

    @Override
    public boolean OnFindNearbyFriendsResponse(long cmdCookie, int commandTag,
                                               FindNearbyResponse findNearbyResponse) {

        return true;
    }

    @Override
    public boolean OnFindNearbyUsersResponse(long cmdCookie, int commandTag,
                                             FindNearbyResponse findNearbyResponse) {
        return true;
    }

    @Override
    public boolean OnUpdateMyProfileResponse(long cmdCookie, int commandTag,
                                             UpdateProfileResponse updateProfileResponse) {
        return false;
    }

    @Override
    public boolean OnUpdateMyHeadImageResponse(long cmdCookie, int commandTag,
                                               UpdateProfileResponse updateProfileResponse) {
        return true;
    }

    @Override
    public boolean OnDownloadProfileResponse(long cmdCookie, int commandTag,
                                             DownloadProfileResponse downloadprofileresponse) {
        // retProfile is read before any branch. Every branch then requires a non-null profile with
        // userID above 0 and profileVersionCode of 0 or more, and does nothing otherwise.
        UserProfileInfo profileinfo = downloadprofileresponse.retProfile;
        // commandTag selects the target. 997 is a profile preview broadcast. 998 updates circle
        // member detail. 995 updates a recommended profile. Any other tag, including the 0 used by
        // the presence handler, updates a normal-list friend.
        if (commandTag == 997) {
            if (profileinfo != null && profileinfo.userID > 0
                    && profileinfo.profileVersionCode >= 0) {
                Bundle bundle = new Bundle();
                // Only country, state, city and gender are sent. The address strings are passed as
                // they arrive and may be null.
                bundle.putString("addressCountry", profileinfo.address_country);
                bundle.putString("addressState", profileinfo.address_state);
                bundle.putString("addressCity", profileinfo.address_city);
                bundle.putInt("gender", profileinfo.enum_gender_type);

                BroadcastActions.sendBroadcast(
                        BroadcastActions.actionDownloadAddFriendProfile,
                        context, bundle);
            }

        } else if (commandTag == 998) {
            if (profileinfo != null && profileinfo.userID > 0
                    && profileinfo.profileVersionCode >= 0) {
                // The circle member is found by server user ID, but its detail row is keyed by
                // kexinId. An existing detail is updated in place; otherwise a new detail is built
                // from the member record and inserted.
                GroupProfile groupProfile = CircleMemberDao.findByData1(
                        profileinfo.userID, context);
                if (groupProfile != null) {
                    FriendProfile f = FriendDetailDao.getFriendDetail(
                            groupProfile.kexinId, context);
                    if (f != null) {
                        f.updateFromServer(profileinfo, context);
                        FriendDetailDao.updateFriendDetail(f, context);
                    } else {
                        FriendProfile profile = new FriendProfile(groupProfile);
                        profile.updateFromServer(profileinfo, context);
                        FriendDetailDao.insertFriendDetail(profile, context);
                    }

                    BroadcastActions
                            .sendBroadcast(
                                    BroadcastActions.actionDownloadCircleMemberDetail,
                                    context);
                }
            }
        } else if (commandTag == 995) {
            if (profileinfo != null && profileinfo.userID > 0
                    && profileinfo.profileVersionCode >= 0) {
                // This branch takes the user ID from the response itself, not from the profile.
                // Null name and address fields become empty strings before they are stored.
                long userID = downloadprofileresponse.UserId;
                String country = profileinfo.address_country == null ? ""
                        : profileinfo.address_country;
                String displayName = profileinfo.fullName == null ? ""
                        : profileinfo.fullName;
                String city = profileinfo.address_city == null ? ""
                        : profileinfo.address_city;
                String state = profileinfo.address_state == null ? ""
                        : profileinfo.address_state;
                int gender = profileinfo.enum_gender_type;

                GroupRecommendDao.updateRecommendedProfile(userID, gender,
                        displayName, city, state, country, context);
                BroadcastActions.sendBroadcast(
                        BroadcastActions.actionCircleRecommendDownload, context);
            }
        } else {
            if (profileinfo != null && profileinfo.userID > 0
                    && profileinfo.profileVersionCode >= 0) {
                FriendList friends = AppDataManager.peekInstance()
                        .getFriends();
                // Users outside the normal friends list are ignored in this branch.
                Friend f = friends.findByUserId(profileinfo.userID);

                if (f != null) {
                    // A copy of the stored friend is updated from the server data. The copy's
                    // version is then compared with the original's, so the in-memory Friend itself
                    // is not changed here.
                    FriendProfile newf = new FriendProfile(f);
                    newf.updateFromServer(profileinfo, context);
                    int clientProfileVersionCode = f.profileVersionCode;
                    int serverProfileVersionCode = newf.profileVersionCode;

                    // Writes only when the server version is newer or is 0. Examples: client 0,
                    // server 3 → writeDb. Client 5, server 7 → updateDb. Client 5, server 0 →
                    // updateDb. Client 7, server 7 → nothing written and no broadcast.
                    if (serverProfileVersionCode > clientProfileVersionCode
                            || serverProfileVersionCode == 0) {
                        if (clientProfileVersionCode == 0)
                            newf.writeDb(context);
                        else if (clientProfileVersionCode != serverProfileVersionCode)
                            newf.updateDb(context);

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("profile", newf);
                        // The broadcast carries the updated profile and operate code 10001. It is
                        // sent whenever the version check passes, even when client and server are
                        // both 0.
                        bundle.putInt("operate", 10001);
                        BroadcastActions.sendBroadcast(
                                BroadcastActions.actionUpdateFriendsData,
                                context, bundle);
                    }
                }
            }
        }
        return true;
    }

    private boolean shouldNotify(long cookie, int commandTag,
                                 Map<Long, Integer> map) {
        boolean result = false;
        if (map != null) {
            if (map.get(cookie) != null) {
                if (map.get(cookie) == commandTag) {
                    map.remove(cookie);
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public boolean OnDownloadHeadImageResponse(long cmdCookie, int commandTag,
                                               DownloadHeadImageResponse downloadheadimageresponse) {
        if (downloadheadimageresponse != null
                && downloadheadimageresponse.errCode == 0) {
            long userid = downloadheadimageresponse.UserId;
            byte[] img = null;
            // Bytes are decoded only for a positive user ID and a non-empty base64 string. In
            // every other case img stays null, and the branches below read null as "no picture".
            if (userid > 0) {
                if (!StringUtil.isEmpty(downloadheadimageresponse.base64_ImgStr))
                    img = Base64.decode(
                            downloadheadimageresponse.base64_ImgStr,
                            Base64.NO_WRAP);

            }

            // Tag 994 stores a recommended member's picture as photo type 4 under the public ID
            // looked up with cmdCookie (truncated to int). The chain below does not match 994, so
            // after this block the response also reaches the friend-list branch.
            if (commandTag == 994) {
                long publicId = GroupRecommendDao.getRecommendedPublicId(
                        userid, (int) cmdCookie, context);
                if (publicId > 0) {
                    long photoId = PhotoTableOperation
                            .getPhotoIdByTargetIdAndType(publicId,
                                    4,
                                    context);

                    // An existing type-4 photo for that public ID is never replaced; only the
                    // first downloaded picture is saved.
                    if (photoId <= 0) {
                        PhotoTableOperation
                                .savePhoto(
                                        new HeadImageRecord(
                                                4,
                                                publicId, img, (int) cmdCookie),
                                        context);

                        Bundle bundle = new Bundle();
                        bundle.putInt("operate", 10002);
                        BroadcastActions
                                .sendBroadcast(
                                        BroadcastActions.actionDownloadCircleMemberHead,
                                        context, bundle);
                    }
                }
            }

            // Tag 997 saves nothing. It broadcasts the bytes, which may be null, with operate
            // 10002 for the add-friend view.
            if (commandTag == 997) {
                Bundle bundle = new Bundle();
                bundle.putInt("operate", 10002);
                bundle.putByteArray("head", img);
                BroadcastActions.sendBroadcast(
                        BroadcastActions.actionDownloadAddFriendHead, context,
                        bundle);
            } else if (commandTag == 998) {
                GroupProfile profile = CircleMemberDao.findByData1(userid,
                        context);
                if (profile != null) {
                    // A non-null image is saved and broadcast. A null image deletes an existing
                    // photo (photoId above 0) and broadcasts. A null image with no stored photo
                    // does nothing.
                    if (img != null) {
                        profile.savePhoto(img, profile.kexinId, context);

                        Bundle bundle = new Bundle();
                        bundle.putInt("operate", 10002);
                        bundle.putByteArray("head", img);
                        BroadcastActions
                                .sendBroadcast(
                                        BroadcastActions.actionDownloadCircleMemberHead,
                                        context, bundle);
                    } else if (profile.photoId > 0) {
                        profile.deletePhoto(profile.photoId, context);
                        Bundle bundle = new Bundle();
                        bundle.putInt("operate", 10002);
                        BroadcastActions
                                .sendBroadcast(
                                        BroadcastActions.actionDownloadCircleMemberHead,
                                        context, bundle);
                    }
                }
            } else {
                // Normal-list friends follow the same save, delete or nothing rule, keyed on the
                // friend's phoId, and broadcast actionUpdateFriendsData with operate 10002.
                Friend f = AppDataManager.peekInstance().getFriends().findByUserId(userid);
                if (f != null) {
                    Logger.debug("downloadHeadImg", "friend.userId="
                            + f.userId);
                    if (img != null) {

                        f.setPhoto(img, context);
                        Bundle bundle = new Bundle();
                        bundle.putInt("operate", 10002);
                        bundle.putByteArray("head", img);
                        BroadcastActions
                                .sendBroadcast(
                                        BroadcastActions.actionUpdateFriendsData,
                                        context, bundle);
                    } else if (f.phoId > 0) {
                        f.deletePhoto(context);
                        Bundle bundle = new Bundle();
                        bundle.putInt("operate", 10002);
                        BroadcastActions
                                .sendBroadcast(
                                        BroadcastActions.actionUpdateFriendsData,
                                        context, bundle);
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean OnQueryFriendListPresenceResponse(long cmdCookie,
                                                     int commandTag, QueryFriendPresenceResponse friendListPresence) {
        return true;
    }

    @Override
    public boolean OnQueryFriendsPresenceResponse(long cmdCookie,
                                                  int commandTag, QueryFriendPresenceResponse queryFriendPresenceResponse) {
        if (queryFriendPresenceResponse != null
                && queryFriendPresenceResponse.errCode == 0) {
            // A null presence vector ends the handler without a broadcast or UI message, just like
            // a nonzero errCode.
            Vector<FriendPresence> queryFrends = queryFriendPresenceResponse.frends;
            if (queryFrends != null) {
                IClientInstance inst = Jucore.getInstance().getClientInstance();
                FriendList listNormal = AppDataManager.peekInstance()
                        .getFriends();

                // A new CryptoKeyManager is created for each response and shared by every friend
                // in it.
                CryptoKeyManager cm = new CryptoKeyManager();
                for (FriendPresence fp : queryFrends) {
                    if (listNormal != null) {
                        Friend f = listNormal.findByUserId(fp.userId);
                        if (f != null) {
                            // deleteFriendKeys runs only when removeFriendPubKey reports a
                            // removal. The new key is then saved unconditionally, so every listed
                            // friend ends up with the key from this response.
                            if (cm.removeFriendPubKey(f.userId)) {
                                cm.deleteFriendKeys(f.userId, context);
                            }
                            cm.saveFriendPubKey(f.userId, fp.publicKey,
                                    context);
                            // high 16 bits track the head image, low 16 bits the profile
                            int userProfileVersion = fp.profileVersionCode >> 16;
                            // Example: a server value of 0x00030005 splits into head version 3 and
                            // profile version 5. A local value of 0x00020005 splits into 2 and 5,
                            // so only DownloadHeadImg is requested.
                            int userProfileVersionRemnant = fp.profileVersionCode & 0xffff;
                            int currentUserProfileVersion = f.profileVersionCode >> 16;
                            int currentUserProfileVersionRemnant = f.profileVersionCode & 0xffff;
                            if (userProfileVersion > currentUserProfileVersion) {
                                // Both downloads use cookie 0 and tag 0. Their responses therefore
                                // take the default friend branches of OnDownloadHeadImageResponse
                                // and OnDownloadProfileResponse.
                                inst.DownloadHeadImg(0, 0, fp.userId);
                            }
                            if (userProfileVersionRemnant > currentUserProfileVersionRemnant) {
                                inst.DownloadProfile(0, 0, fp.userId);
                            }
                        }
                    }

                }
                BroadcastActions.sendBroadcast(
                        BroadcastActions.actionUpdateFriendsData, context);
                // The raw vector goes to the UI as msg.obj with what 21.
                // OnDeleteMyHeadImageResponse uses the same code with a bundle instead, so the
                // receiver must tell them apart by payload.
                Message msg = new Message();
                msg.obj = queryFrends;
                msg.what = 21;
                uiHandler.sendMessage(msg);
            }
        }
        return true;
    }

    @Override
    public boolean OnAddGroupResponse(long cmdCookie, int commandTag,
                                      AddGroupResponse addGroupResponse) {
        return false;
    }

    @Override
    public boolean OnDeleteGroupResponse(long cmdCookie, int commandTag,
                                         DeleteGroupResponse deleteGroupResponse) {
        return true;
    }

    @Override
    public boolean OnDownloadGroupResponse(long cmdCookie, int commandTag,
                                           DownloadGroupResponse downloadGroupResponse) {
        Message msg = new Message();

        // Success needs errCode 0 that is not the timeout code. Any other value goes to the else
        // branch, which deletes the group when a positive group ID is present.
        if (downloadGroupResponse.errCode == 0
                && downloadGroupResponse.errCode != TimeoutManager.TIME_OUT_ERROR_CODE) {
            DTGroup retGroupUser = downloadGroupResponse.groupUser;
            long groupID = retGroupUser.groupID;
            long publicID = retGroupUser.publicGroupId;
            String displayName = retGroupUser.groupName;
            long groupOwner = retGroupUser.groupOwner;
            Vector<GroupContact> contacts = retGroupUser.childUsers;
            boolean created = false;
            long userID = AppDataManager.peekInstance().getCurrentUser().userId;

            // The loop does not stop at the first match. created becomes true if any child user's
            // ID equals the current user's ID.
            for (GroupContact contact : contacts) {
                if (userID == contact.userID) {
                    created = true;
                }
            }

            // A group that no longer lists the current user is removed locally, and the handler
            // returns false without any broadcast or UI message.
            if (!created) {
                GroupManager.removeGroup(groupID);
                return false;
            } else {
                // The authority is looked up from the cookie and tag the request was sent with. A
                // missing or non-positive value returns false before anything is cached or saved.
                int authorityID = getAuthorityID(cmdCookie, commandTag);

                Logger.debug("DownloadGroup", "commandTag=" + commandTag
                        + "    groupID=" + groupID + "getAuthorityID="
                        + authorityID);

                if (authorityID == -1) {
                    return false;
                }
                FriendListCache cache = AppDataManager.peekInstance()
                        .getFriendIndex();
                Logger.info(
                        "DownloadGroup",
                        "downLoadGroupResponse----->groupName="
                                + displayName + "    groupID=" + groupID
                                + " groupOwner=" + groupOwner
                                + "getAuthorityID=" + authorityID);
                // The group is written to the friend index cache first, then its authority and
                // info are persisted. The two broadcasts and the what 23 message (with an empty
                // bundle) follow.
                cache.updateOrAddFriend(displayName, groupID, publicID,
                        groupOwner, authorityID,
                        contacts);
                GroupManager.saveGroupAuthority(groupID, authorityID);
                GroupManager
                        .saveGroupInfo(groupID, publicID, displayName, context);

                BroadcastActions.sendBroadcast(
                        BroadcastActions.actionCreateSession, context);
                BroadcastActions.sendBroadcast(
                        BroadcastActions.actionUpdateCircleNewData, context);
                msg.what = 23;
                Bundle data = new Bundle();
                msg.setData(data);
                uiHandler.sendMessage(msg);
                return true;
            }

        } else {
            // The failure branch checks for nulls before deleting. The group is removed only when
            // its groupID is positive.
            if (downloadGroupResponse != null && downloadGroupResponse.groupUser != null
                    && downloadGroupResponse.groupUser.groupID > 0) {
                GroupManager.deleteGroup(downloadGroupResponse.groupUser.groupID);
            }
            return false;
        }
    }

    private boolean isCircleMixed(String displayName) {
        boolean result = false;
        if (!displayName.endsWith("_tempCircle")) {
            if (StringUtil.isDigitsOnly(displayName)) {
                Logger.info("downloadFriendListResponse", "circle----name ---->" + displayName);
                if (Long.valueOf(displayName) > 1325350860000l) {
                    Logger.info("downloadFriendListResponse", "circle---- num > 1325350860000l----->" + displayName);
                    result = true;
                }
            }
        } else {
            result = true;
        }
        return result;
    }

    private int getAuthorityID(long cmdCookie, int commandTag) {
        Map<String, Integer> stringIntMap = AppDataManager.peekInstance()
                .getStringIntMap();
        if (stringIntMap == null) {
            return -1;
        }

        // The key is the cookie's decimal text followed by the tag's. For example, cookie 12 and
        // tag 3 give "123". A missing entry, zero or a negative value all come back as -1, and so
        // does a null map.
        Integer storedID = stringIntMap.get("" + cmdCookie + commandTag);
        int authorityID = storedID == null ? -1 : storedID;
        if (authorityID <= 0) {
            authorityID = -1;
        }
        return authorityID;
    }

    @Override
    public boolean OnGetGroupOwnerResponse(long cmdCookie, int commandTag,
                                           GetGroupOwnerResponse getgroupowner) {
        return true;
    }

    @Override
    public boolean OnUpdateGroupNameResponse(long cmdCookie, int commandTag,
                                             UpdateGroupResponse updateGroupResponse) {
        return true;
    }

    @Override
    public boolean OnUpdateGroupUsersResponse(long cmdCookie, int commandTag,
                                              UpdateGroupResponse UpdateGroupResponse) {
        long circleId = UpdateGroupResponse.groupID;

        Message msg = new Message();
        // Evaluated before the tag check, so an unreadMap entry that matches this cookie and tag
        // is consumed even when tag 999 then takes the first branch.
        boolean isRecommendNotify = isCricleRecommendNotify(cmdCookie, commandTag);

        if (commandTag == 999) { // auto invite
            Circle tempC = CircleDao.getCircle(circleId, context);
            AppDataManager.peekInstance().getFriendIndex();
            // The shared pending list is edited in place: entries for this circle are removed as
            // they are handled, and entries for other circles stay for later responses.
            ArrayList<GroupProfile> userToAdd = AppDataManager.peekInstance()
                    .getPendingList();
            Logger.debug("userToAdd", "userToAdd.size=" + userToAdd.size());
            List<Long> params = new ArrayList<Long>();
            // Sized to the whole pending list but filled from the front only. For example, 4
            // pending entries with 2 for this circle give [a, b, 0, 0]; the trailing zeros are
            // passed on as they are.
            long[] userIDsAdd = new long[userToAdd.size()];
            for (int i = 0; i < userToAdd.size(); i++) {
                long user = userToAdd.get(i).userId;
                if (userToAdd.get(i).circleId == circleId) {
                    // A member row is added only when the user ID is nonzero and the user is not
                    // already a member. Zero IDs are removed from the pending list without being
                    // added anywhere.
                    if (CircleMemberDao.findByCIdAndData1(circleId, user,
                            context) == null && user != 0) {
                        CircleMemberDao.addMember(tempC.circleId,
                                userToAdd.get(i).kexinId, user, "", context);
                    }
                    if (user != 0) {
                        params.add(user);
                        userIDsAdd[params.size() - 1] = user;
                    }
                    // Removing at i shifts the next entry into slot i. Decrementing i makes the
                    // loop's increment revisit that slot instead of skipping it.
                    userToAdd.remove(i);
                    i--;
                }
            }

            // Re-reads every member of the circle after the inserts. updateGroupMembers gets the
            // full member list plus the newly added IDs, and every member receives a type-29
            // signal.
            long[] userIDs = CircleMemberDao.getData1Array(tempC.circleId, context);
            Logger.debug("autoCircleInviteUpdateGroupUsers", "circleId = " + circleId + "userIDsAdd.size" +userIDsAdd.length);
            GroupManager.updateGroupMembers(circleId, userIDs, null, userIDsAdd);

            for (long uid : userIDs) {
                ChatActionSender.sendSignalType29(uid);
            }

            ChatKeySender sender = new ChatKeySender();
            long ownUid = AppDataManager.peekInstance().getCurrentUser().userId;
            int userId = AppDataManager.peekInstance().getCurrentUserId();
            // If a chat key for this circle and owner exists, it is resent; otherwise a new one is
            // sent. Either way it goes to the userIDsAdd array, including any zero slots.
            if (sender.hasChatKey(circleId, ownUid, 3)) {
                sender.resendChatKey(circleId, ownUid,
                        3, context, userId,
                        userIDsAdd);
            } else {
                sender.sendChatKeyToUsers(circleId, ownUid,
                        3, context, userId,
                        userIDsAdd);
            }

        } else if (isRecommendNotify) {
            String groupRecommendInfo = AppDataManager.peekInstance()
                    .getRecommendInfoMap().get("" + cmdCookie + commandTag);
            if (null != groupRecommendInfo) {
                // The stored text holds two comma-separated numbers. For example, "100,200" leads
                // to addRecommendedMember(100, 200). A missing entry skips the call.
                String[] info = groupRecommendInfo.split(",");
                GroupManager.addRecommendedMember(Long.parseLong(info[0]), Long.parseLong(info[1]), context);
            }
        } else {
            // needNotify is called even when the result is not used, so a matching countMap entry
            // is consumed whichever message follows.
            boolean shouldNotify = needNotify(cmdCookie, commandTag);
            if (UpdateGroupResponse.errCode == 0
                    && (UpdateGroupResponse.errCode != TimeoutManager.TIME_OUT_ERROR_CODE || !shouldNotify)) {
                // what 9 carries the circle ID. The failure message what 16 carries no data.
                msg.what = 9;
                Bundle data = new Bundle();
                data.putLong("circleId", circleId);
                msg.setData(data);
            } else {
                msg.what = 16;
            }
            uiHandler.sendMessage(msg);
        }
        return true;
    }

    private boolean needNotify(long cookie, int commandTag) {
        Map<Long, Integer> countMap = AppDataManager.peekInstance().getCountMap();
        if (countMap != null) {
            Integer mapCommandTag = countMap.get(cookie);
            // A match removes the entry and returns false. No entry, a different tag, or a null
            // map returns true.
            if (mapCommandTag != null && mapCommandTag == commandTag) {
                countMap.remove(cookie);
                return false;
            }
        }
        return true;
    }

    private boolean isCricleRecommendNotify(long cookie, int commandTag) {
        Map<Long, Integer> unreadMap = AppDataManager.peekInstance().getUnreadMap();
        if (unreadMap != null) {
            Integer mapCommandTag = unreadMap.get(cookie);
            // The opposite of needNotify: a match removes the entry and returns true. Anything
            // else, a null map included, returns false.
            if (mapCommandTag != null && mapCommandTag == commandTag) {
                unreadMap.remove(cookie);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean OnGroupChangeIndication(
            GroupChangeIndication groupchangeindication) {
        return true;
    }

    @Override
    public boolean OnClientConnected(ClientConnectedIndication connectInd) {
        AppDataManager data = AppDataManager.peekInstance();

        Logger.info("OnClientConnected", "-------------connectInd.result ="
                + connectInd.result);
        // Result 5 disconnects, sets connectState to 4, and sends the same 555819297/arg1 1
        // message as a failed version check, plus a "responseFailed" broadcast.
        if (connectInd.result == 5) {
            KexinApp.isCrashlyticsEnabled = true;
            IClientInstance inst = Jucore.getInstance().getClientInstance();
            inst.Disconnect();
            Message msg = new Message();
            msg.what = 555819297;
            msg.arg1 = 1;
            data.connectState = 4;
            uiHandler.sendMessage(msg);
            RegisterUtil.sendBroadcast("responseFailed", context);
        } else {
            IClientInstance inst = Jucore.getInstance().getClientInstance();
            // Both halves of the local address ID are saved before the result is checked further,
            // so they are updated even for failed connections.
            data.getNetworkSettings().localAddrHigh = connectInd.H32_localAddrID;
            data.getNetworkSettings().localAddrLow = connectInd.L32_localAddrID;
            // The timeout code and result 9 set connectState to 0 and send what 19. Every other
            // result, 0 included, sends what 100000 with the serialized indication and the
            // "onClientConnectedResponseOk" broadcast.
            if (connectInd.result == TimeoutManager.TIME_OUT_ERROR_CODE || connectInd.result == 9) {
                data.connectState = 0;
                Message msg = new Message();
                msg.what = 19;
                uiHandler.sendMessage(msg);
                RegisterUtil.sendBroadcast("responseFailed", context);
            } else {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putSerializable("connect", connectInd);
                msg.setData(bundle);
                msg.what = 100000;
                uiHandler.sendMessage(msg);
                RegisterUtil.sendBroadcastWithExtras("onClientConnectedResponseOk", context, bundle);
            }
            // Any other nonzero result disconnects and broadcasts "responseFailed" after what
            // 100000 has already been sent. Receivers can therefore get both the success-shaped
            // message and the failure broadcast.
            if (connectInd.result != 0 && connectInd.result != TimeoutManager.TIME_OUT_ERROR_CODE && connectInd.result != 9) {
                inst.Disconnect();
                RegisterUtil.sendBroadcast("responseFailed", context);
            } else if (connectInd.result == 0) {
                // Result 0 sets connectState 2 and marks connected, settings ready and active
                // plan. The server ID is stored before the login command is built.
                data.connectState = 2;
                data.connected = true;
                data.settingsReady = true;
                data.hasActivePlan = true;
                data.serverId = connectInd.serverID;
                // Login is sent only when loginSuppressed is false. The LoginCmd uses presence 2
                // and the JSON from ClientConfigBuilder as its presence message; if JSON building
                // fails, the message is the empty string.
                if (!data.loginSuppressed) {
                    LoginCmd cmd = new LoginCmd();
                    cmd.enum_PRESENCE = 2;
                    ClientConfigBuilder builder = new ClientConfigBuilder();
                    String config = "";
                    try {
                        config = builder.toJson();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cmd.presenceMessage = config;
                    // The answer arrives at OnLoginResponse, which drives the rest of the session
                    // setup.
                    inst.Login(0, 0, cmd);
                }
            }
        }
        return true;
    }

    @Override
    public boolean OnClientDisconnected(int reason) {
        AppDataManager data = AppDataManager.peekInstance();
        // Clears the logged-in, connected, settings and active-plan flags and resets connectState
        // to 0 before broadcasting. Listeners therefore read the disconnected state along with the
        // reason code.
        data.isLoggedIn = false;
        data.connectState = 0;
        data.connected = false;
        data.settingsReady = false;
        data.hasActivePlan = false;
        BroadcastActions.sendBroadcast(BroadcastActions.actionConnectState, context, reason);
        IClientInstance inst = Jucore.getInstance().getClientInstance();
        // Disconnect is called on the client instance even though this callback reports a
        // disconnection, so any remaining instance state is released here as well.
        inst.Disconnect();
        return true;
    }

    @Override
    public boolean OnDevicePresenceChanged(
            DevicePresenceChangedInd devicepresencechangeind) {
        return true;
    }

    @Override
    public boolean OnUserPresenceChanged(UserPresenceChangedIndication obj) {
        obj.Friend = 10006;
        obj.status = 2;
        Message msg = new Message();
        msg.obj = obj;
        msg.what = 1000;
        return true;
    }

    @Override
    public boolean OnFriendActivation(
            FriendActivationIndication friendActivationInd) {
        return true;
    }

    @Override
    public boolean OnFriendBindSocial(
            FriendBindSocialIndication friendBindSocialInd) {
        return true;
    }

    @Override
    public boolean OnDeviceActivation(
            DeviceActivationIndication deviceActivationInd) {
        return true;
    }

    @Override
    public boolean OnDeviceBindSocial(
            DeviceBindSocialIndication deviceBindSocialInd) {
        return true;
    }

    @Override
    public void OnHeartbeatRequest(int heartbeattick) {

    }

    @Override
    public boolean OnDeActiveOthersResponse(long cmdCookie, int commandTag,
                                            CommonCmdResponse loginResponse) {
        return false;
    }

    @Override
    public boolean OnDelGroupResponse(long cmdCookie, int commandTag,
                                      CommonCmdResponse addGroupResponse) {
        return false;
    }

    @Override
    public boolean OnFindUserResponse(long cmdCookie, int commandTag,
                                      FindUserResponse findUserResponse) {

        return false;
    }

    @Override
    public boolean OnGetFollowerListResponse(long cmdCookie, int commandTag,
                                             RequestFollowerListResponse getFollowerResponse) {
        return false;
    }

    @Override
    public boolean OnGetFriendDisplayNameResponse(long cmdCookie,
                                                  int commandTag,
                                                  RequestFriendDisplayNameResponse getfrienddisplaynameResponse) {
        return false;
    }

    @Override
    public boolean OnGetFriendListResponse(long cmdCookie, int commandTag,
                                           RequestFriendListResponse getfriendListResponse) {
        return false;
    }

    @Override
    public boolean OnGetFriendsPresenceResponse(long cmdCookie,
                                                int commandTag,
                                                RequestFriendsPresenceResponse queryFriendPresenceResponse) {
        return false;
    }

    @Override
    public boolean OnGetGroupInfoResponse(long cmdCookie, int commandTag,
                                          RequestGroupInfoResponse loginResponse) {
        return false;
    }

    @Override
    public boolean OnModifyGroupResponse(long cmdCookie, int commandTag,
                                         CommonCmdResponse loginResponse) {
        return false;
    }

    @Override
    public boolean OnPresenceChanged(DtPresense presense, int numOfPresences) {
        return false;
    }

    @Override
    public boolean OnRenewtokenResponse(long cmdCookie, int commandTag,
                                        RenewTokenResponse renewtokenResponse) {
        return false;
    }

    @Override
    public boolean OnSetChildUsersOfGroupResponse(long cmdCookie,
                                                  int commandTag,
                                                  CommonCmdResponse setchildusersofgroupResponse) {
        return false;
    }

    @Override
    public boolean OnSetPresenceResponse(long cmdCookie, int commandTag,
                                         CommonCmdResponse setpresenceResponse) {
        return false;
    }

    @Override
    public boolean OnUpdateFollowersResponse(long cmdCookie, int commandTag,
                                             CommonCmdResponse updatefollowerresponse) {
        return false;
    }

    @Override
    public boolean OnUpdateSocialContactsResponse(long cmdCookie,
                                                  int commandTag,
                                                  UpdateSocialContactsResponse updateSocialContactsResponse) {
        return false;
    }

    @Override
    public boolean OnUpdateSysContactsResponse(long cmdCookie, int commandTag,
                                               UpdateSystemContactsResponse updatesyscontactsResponse) {
        return false;
    }

    @Override
    public boolean OnDeleteMyHeadImageResponse(long cmdCookie, int commandTag,
                                               UpdateProfileResponse updateProfileResponse) {
        Message msg = new Message();
        // Success needs errCode 0 that is not the timeout code and gives what 21 with
        // deleteSuccess. Any other value gives what 22 with OnUpdateFail.
        if (updateProfileResponse.errCode == 0
                && updateProfileResponse.errCode != TimeoutManager.TIME_OUT_ERROR_CODE) {
            Bundle data = new Bundle();
            data.putBoolean("deleteSuccess", true);
            msg.setData(data);
            msg.what = 21;
        } else {
            Bundle data = new Bundle();
            data.putBoolean("OnUpdateFail", true);
            msg.setData(data);
            msg.what = 22;
        }
        uiHandler.sendMessage(msg);
        return false;
    }

    // 退群响应
    @Override
    public boolean OnQuitGroupResponse(long cmdCookie, int commandTag,
                                       long groupId, CommonCmdResponse addGroupResponse) {
        Message msg = new Message();
        // Only the timeout code becomes what 16. Every other errCode, server errors included, is
        // sent as what 24 with no payload, and groupId is not forwarded.
        if (addGroupResponse.errCode == TimeoutManager.TIME_OUT_ERROR_CODE) {
            msg.what = 16;
        } else {
            msg.what = 24;
        }
        uiHandler.sendMessage(msg);

        return false;
    }

    // 注销私人号码响应
    @Override
    public boolean OnUnregisterPrimaryPhoneNumberResponse(long cmdCookie,
                                                          int commandTag, CommonCmdResponse unRegisterResponse) {
        Message msg = new Message();
        Bundle data = new Bundle();
        // Any nonzero errCode puts unregister false into the bundle and 0 puts true. Both are sent
        // as what 26.
        if (unRegisterResponse.errCode != 0) {
            data.putBoolean("unregister", false);
        } else {
            data.putBoolean("unregister", true);
        }
        msg.setData(data);
        msg.what = 26;
        uiHandler.sendMessage(msg);
        return false;
    }

    @Override
    public boolean OnSendEmailResponse(long cmdCookie, int commandTag,
                                       CommonCmdResponse response) {
        boolean result = true;
        final int what = 1;
        // obtainMessage takes a pooled Message bound to uiHandler. arg1 is 0 on success and -1
        // otherwise, and what 1 is also the code OnRegisterResponse uses for success.
        Message msg = uiHandler.obtainMessage();
        msg.what = what;
        if (response.errCode == 0) {
            msg.arg1 = 0;
            uiHandler.sendMessage(msg);
        } else {
            msg.arg1 = -1;
            uiHandler.sendMessage(msg);
            result = false;
        }
        return result;
    }

    @Override
    public boolean OnBlockMeResponse(long cmdCookie, int commandTag,
                                     CommonCmdResponse loginResponse) {
        return false;
    }

    @Override
    public boolean OnQueryAlixpayReceiptResponse(long cmdCookie, int commandTag,
                                                 QueryAlixpayReceiptResponse response) {
        boolean result = true;
        Intent intent = new Intent(
                "ws.cysano.im.model.constant.GET_ORDER_RESULT");
        // cmdCookie is truncated to int for the intent extra, so large cookies arrive altered.
        intent.putExtra("cmdCookie", (int) cmdCookie);
        intent.putExtra("command_tag", commandTag);
        if (response == null) {

            Logger.info(TAG, "response is null.");
        } else {

            Logger.info(TAG,
                    "response is not null. OnQueryAlixpayReceiptResponse--orderStatus="
                            + response.orderStatus + ", orderNumberCouponId="
                            + response.orderNumberCouponId + ", orderNO:"
                            + response.orderNO + ", orderNumberErrCode:"
                            + response.orderNumberErrCode + ", callPlanId: "
                            + response.callPlanId);
        }
        // Everything from here to the broadcast is skipped for a null response. The intent then
        // carries only the cookie and the tag.
        if (response != null) {

            intent.putExtra("orderNO", response.orderNO);
            if (response.errCode == 0) {
                int orderStatus = -1;

                // Maps the server order status onto the local code. 1 becomes 0. -2, 3 and 4
                // become 1. Any other value stays -1.
                switch (response.orderStatus) {
                    case 1:
                        orderStatus = 0;
                        break;
                    case -2:
                    case 3:
                    case 4:
                        orderStatus = 1;
                        break;
                    default:
                        break;
                }

                // orderNumberErrCode overrides that result. -2 forces 1. Any other nonzero value
                // gives 2 when a coupon ID exists (storing it as the session token and marking the
                // trade deleted), and 1 otherwise. Zero keeps the mapped value.
                if (response.orderNumberErrCode == -2) {
                    orderStatus = 1;
                } else if (response.orderNumberErrCode != 0) {

                    if (!StringUtil.isEmpty(response.orderNumberCouponId)) {
                        orderStatus = 2;
                        AppDataManager.peekInstance().setSessionToken(
                                response.orderNumberCouponId);
                        PrivateNumberTableOperation
                                .markTradeNoDeleted(response.orderNO);
                    } else {
                        orderStatus = 1;
                    }
                }
                // Only status 0 resets the get-number time for the current user and marks the
                // trade deleted.
                if (orderStatus == 0) {
                    PrivateNumberTableOperation
                            .resetGetNumberTime(String.valueOf(AppDataManager
                                            .peekInstance().getCurrentUserId()),
                                    response.orderNO);

                    PrivateNumberTableOperation.markTradeNoDeleted(response.orderNO);
                }

                intent.putExtra("orderStatus", orderStatus);
                // result, callPlanId and coupon are added only when a status was decided. For
                // example, order status 2 with orderNumberErrCode 0 stays -1, and the intent has
                // orderStatus -1 and no result extra.
                if (orderStatus != -1) {
                    intent.putExtra("result", true);
                    intent.putExtra("callPlanId", response.callPlanId);
                    intent.putExtra("coupon", response.orderNumberCouponId);
                }
            }
        }

        // The GET_ORDER_RESULT broadcast goes out whether or not the response was null.
        AppDataManager.peekInstance().getContext().sendBroadcast(intent);
        writeLog("OnQueryAlixpayReceiptResponse", response.errCode,
                response.errReason);
        if (response.errCode != 0) {
            result = false;
        }

        return result;
    }

    /**
     * Logs errCode 0 as a success at info level and any other value at error level together with
     * its reason.
     */
    private void writeLog(String methodName, int errCode, String errReason) {
        if (errCode == 0) {
            Logger.info(TAG, methodName + " success");
        } else {
            Logger.error(TAG, methodName + " faiulure. errCode:" + errCode
                    + " = errReason: " + errReason);
        }
    }

    @Override
    public boolean OnNotifyAlixpayPurchaseResult(long cmdCookie, int commandTag,
                                                 int result, long tradeNo, int errCode, String errReason) {

        Logger.info(
                "OnNotifyAlixpayPurchaseResult",
                "commandTag: " + commandTag + ", result:" + result
                        + ", tradeNo:" + tradeNo + ", errCode:" + errCode
                        + ", " + errReason);

        // Command tags 3, 5 and 1 go through the order-result path. Otherwise cookie 10 or 13
        // selects one of the two premium features. Any other combination only reaches the
        // analytics step at the end.
        if (commandTag == 3 || commandTag == 5 || commandTag == 1) {
            switch (errCode) {
                case 0:
                    try {

                        // errCode 0 asks for the receipt with cookie 0.
                        // OnQueryAlixpayReceiptResponse then sends the final GET_ORDER_RESULT, and
                        // any exception from the call is only logged.
                        Jucore.getInstance().getClientInstance()
                                .QueryAlixpayReceipt(0, commandTag, tradeNo);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.error(TAG, e.getMessage());
                    }
                    break;
                case -2:
                case -1:
                    // -1 and -2 report orderStatus 5 with no result extra.
                    Intent intent = new Intent(
                            "ws.cysano.im.model.constant.GET_ORDER_RESULT");
                    intent.putExtra("cmdCookie", (int) cmdCookie);
                    intent.putExtra("command_tag", commandTag);
                    intent.putExtra("orderStatus", 5);
                    AppDataManager.peekInstance().getContext().sendBroadcast(intent);
                    break;
                case 5:
                case 6:
                    // 5 and 6 mark the trade deleted and report result true with orderStatus 3 and
                    // the trade number.
                    PrivateNumberTableOperation.markTradeNoDeleted(tradeNo);
                    Intent intent1 = new Intent(
                            "ws.cysano.im.model.constant.GET_ORDER_RESULT");
                    intent1.putExtra("cmdCookie", (int) cmdCookie);
                    intent1.putExtra("command_tag", commandTag);
                    intent1.putExtra("result", true);
                    intent1.putExtra("orderNO", tradeNo);
                    intent1.putExtra("orderStatus", 3);
                    AppDataManager.peekInstance().getContext().sendBroadcast(intent1);
                    break;
                default:
                    // Assigns the intent variable declared in the -1/-2 case, which Java allows
                    // because the switch body is one scope. This intent carries only the cookie
                    // and the tag.
                    intent = new Intent(
                            "ws.cysano.im.model.constant.GET_ORDER_RESULT");
                    intent.putExtra("cmdCookie", (int) cmdCookie);
                    intent.putExtra("command_tag", commandTag);
                    AppDataManager.peekInstance().getContext()
                            .sendBroadcast(intent);
                    break;
            }

            writeLog("OnNotifyAlixpayPurchaseResult", errCode, errReason);
        } else if (cmdCookie == 10L) {
            switch (errCode) {
                case 0:
                    // Cookies 10 and 13 behave the same way apart from the feature key: errCode 0
                    // posts 21000/102, stores the feature as purchased and refreshes premium
                    // state; any other code posts 21000/103 and leaves the stored flag unchanged.
                    if (uiHandler != null) {
                        Message msg = new Message();
                        msg.what = 21000;
                        msg.arg1 = 102;
                        uiHandler.sendMessage(msg);
                    }
                    PremiumFeatures.setFeaturePurchased(true,
                            context, "PremiumPart1FeatursPurchase");
                    FileUtil.refreshPremiumState(context);
                    break;
                default:
                    if (uiHandler != null) {
                        Message msg = new Message();
                        msg.what = 21000;
                        msg.arg1 = 103;
                        uiHandler.sendMessage(msg);
                    }
                    break;
            }
        } else if(cmdCookie == 13L) {
            switch (errCode) {
                case 0:
                    if (uiHandler != null) {
                        Message msg = new Message();
                        msg.what = 21000;
                        msg.arg1 = 102;
                        uiHandler.sendMessage(msg);
                    }
                    PremiumFeatures.setFeaturePurchased(true,
                            context, "NewPremiumPart1FeatursPurchase");
                    FileUtil.refreshPremiumState(context);
                    break;
                default:
                    if (uiHandler != null) {
                        Message msg = new Message();
                        msg.what = 21000;
                        msg.arg1 = 103;
                        uiHandler.sendMessage(msg);
                    }
                    break;
            }
        }
        // Runs for every errCode 0, whatever the tag or cookie. It records the analytics event in
        // CNY and sets the purchase check state to 0, keyed by the trade number and the product
        // code mapped from cmdCookie.
        if (errCode == 0) {
            ProductCatalog productCatalog = new ProductCatalog();
            AppEventTracker
                    .checkInputs("CNY",
                            productCatalog
                                    .getPlanIconKey(productCatalog
                                            .getProductCodeById(cmdCookie)),
                            productCatalog.getPlanPrice(context,
                                    productCatalog.getProductCodeById(cmdCookie)));

            PurchaseTableOperation
                    .updateCheckStateByPayIdAndProduct(tradeNo + "",
                            productCatalog.getProductCodeById(cmdCookie), 0, context);
        }
        return true;
    }

    @Override
    public boolean OnNotifyPaypalPurchaseResult(long cmdCookie, int commandTag,
                                                NotifyPaypalPurchaseReslutResponse response) {

        boolean result = true;
        int orderStatus = -1;
        // Only a null response returns false. Every non-null response returns true, failed
        // payments included.
        if (response == null) {

            Logger.info("OnNotifyPaypalPurchaseResult", "response is null.");
            result = false;
        } else {

            String localPaymentId = AppDataManager.peekInstance().paypalPaymentId;
            String localProductId = AppDataManager.peekInstance().paypalProductId;
            Logger.info(
                    "OnNotifyPaypalPurchaseResult",
                    ", paymentId:"
                            + response.paymentId
                            + ", transId:"
                            + response.transactionId
                            + ", orderNumberErrCode:"
                            + response.orderNumberErrCode
                            + ", couponId="
                            + response.orderNumberCouponId
                            + ", response.callPlanId:"
                            + response.callPlanId
                            + ", response.productId:"
                            + response.productId
                            + ", errCode:"
                            + response.errCode
                            + ", "
                            + response.errReason
                            + ", commandTag:"
                            + commandTag
                            + ", localPaymentId:"
                            + localPaymentId
                            + ", localProductId:"
                            + localProductId);
            // Codes 1 and 3 are folded into 7 before the switch, so they get the same handling as
            // 7 and are also written to the purchase table afterwards.
            if (response.errCode == 1
                || response.errCode == 3) {
                response.errCode = 7;
            }
            switch (response.errCode) {
                case -2:
                case -1:
                    // For -1 and -2 the failure message 21000/103 is sent only for cookies 10 and
                    // 13, and only when a handler is registered. The stored feature flags are not
                    // changed here.
                    if ((cmdCookie == 10L || cmdCookie == 13L) && uiHandler != null) {
                        Message msg = new Message();
                        msg.what = 21000;
                        msg.arg1 = 103;
                        uiHandler.sendMessage(msg);
                    }

                    // The order broadcast is sent only for tags 3 and 5. It reports orderStatus 5
                    // with result true.
                    if (commandTag == 3
                            || commandTag == 5) {
                        Intent intent = new Intent(
                                "ws.cysano.im.model.constant.GET_ORDER_RESULT");
                        intent.putExtra("result", true);
                        intent.putExtra("cmdCookie", (int) cmdCookie);
                        intent.putExtra("command_tag", commandTag);
                        intent.putExtra("orderStatus", 5);
                        intent.putExtra("productId", response.productId);
                        intent.putExtra("paymentId", response.paymentId);
                        intent.putExtra("callPlanId", response.callPlanId);
                        AppDataManager.peekInstance().getContext()
                                .sendBroadcast(intent);
                        writeLog("OnNotifyPaypalPurchaseResult",
                                response.errCode, response.errReason);
                    }
                    break;
                case 0:

                    if (cmdCookie == 10L) {
                        if (uiHandler != null) {
                            Message msg = new Message();
                            msg.what = 21000;
                            msg.arg1 = 102;
                            uiHandler.sendMessage(msg);
                        }
                        PremiumFeatures.setFeaturePurchased(true, context, "PremiumPart1FeatursPurchase");
                        FileUtil.refreshPremiumState(context);
                    } else if (cmdCookie == 13L) {
                        if (uiHandler != null) {
                            Message msg = new Message();
                            msg.what = 21000;
                            msg.arg1 = 102;
                            uiHandler.sendMessage(msg);
                        }
                        PremiumFeatures.setFeaturePurchased(true, context, "NewPremiumPart1FeatursPurchase");
                        FileUtil.refreshPremiumState(context);
                    }


                    if (commandTag == 3
                            || commandTag == 5) {
                        Intent intent = new Intent(
                                "ws.cysano.im.model.constant.GET_ORDER_RESULT");
                        intent.putExtra("result", true);
                        intent.putExtra("cmdCookie", (int) cmdCookie);
                        intent.putExtra("command_tag", commandTag);
                        intent.putExtra("productId", response.productId);
                        intent.putExtra("paymentId", response.paymentId);
                        intent.putExtra("coupon",
                                response.orderNumberCouponId);
                        intent.putExtra("callPlanId", response.callPlanId);
                        intent.putExtra("orderNO",
                                response.transactionId);

                        // orderNumberErrCode 0 gives status 0. A nonzero value with a coupon gives
                        // 2 and stores the coupon as the session token. A nonzero value without a
                        // coupon looks up the pending phone row for this product and payment.
                        if (response.orderNumberErrCode != 0) {
                            if (!StringUtil.isEmpty(response.orderNumberCouponId)) {
                                orderStatus = 2;
                                AppDataManager.peekInstance().setSessionToken(
                                        response.orderNumberCouponId);
                            } else {
                                String usrId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
                                PhoneBean phone = PrivateNumberTableOperation.getFirstPhoneBean(usrId,
                                        PrivateNumberTableOperation.queryPhoneNumberByTradeNo(usrId, -1, response.productId,
                                                response.paymentId, 2));
                                Logger.info(TAG, "queryPhoneNumber===22, phone==null:"
                                        + (phone == null));
                                if (phone != null) {
                                    PrivateNumberTableOperation.updatePhoneStatus(usrId, -1, 0, response.callPlanId,
                                            response.orderNumberCouponId,
                                            response.productId, response.paymentId, 2);
                                    // The number is split after eight characters. For example,
                                    // "1234567890" with tag 3 gives cookie 12345678 and tag text
                                    // "903" parsed as 903. A number shorter than eight characters
                                    // would throw here.
                                    String start = phone.phoneNumber.substring(0, 8);
                                    String substring = phone.phoneNumber.substring(start
                                            .length());
                                    Logger.info(TAG, "start=" + start + ", end=" +
                                            substring);
                                    String numberTag = substring + commandTag;
                                    Logger.info(TAG,
                                            "commandTag=" + commandTag);
                                    getMyPhoneNumberList(
                                            Long.parseLong(start), Integer.parseInt(numberTag));
                                    orderStatus = 0;
                                    // This break leaves the switch case. The GET_ORDER_RESULT
                                    // broadcast, trade deletion, package-details broadcast and
                                    // analytics below are skipped, and the purchase table later
                                    // gets status 0.
                                    break;
                                }
                                orderStatus = 0;
                            }
                        } else {
                            orderStatus = 0;
                        }
                        // Status 0 updates the get-number time for this product and payment.
                        // Status 2 does not.
                        if (orderStatus == 0) {
                            PrivateNumberTableOperation
                                    .updateGetNumberTimeByTradeNo(String
                                                    .valueOf(AppDataManager.peekInstance()
                                                            .getCurrentUserId()),
                                            response.productId,
                                            response.paymentId);
                        }
                        intent.putExtra("orderStatus", orderStatus);
                        // Writes the final status to the phone table before the broadcast. The
                        // boolean result is only logged.
                        boolean isUpdate = PrivateNumberTableOperation.updatePhoneStatus(
                                String.valueOf(AppDataManager.peekInstance().getCurrentUserId())
                                , -1
                                , orderStatus
                                , response.callPlanId
                                , response.orderNumberCouponId
                                , response.productId
                                , response.paymentId
                                , 2);
                        Logger.info("OnNotifyPaypalPurchaseResult", AppDataManager.peekInstance().getCurrentUserId() + ", --isUpdate:" + isUpdate);
                        AppDataManager.peekInstance().getContext()
                                .sendBroadcast(intent);
                        // The pending trade row is deleted only after the order result has been
                        // broadcast. A second broadcast then asks for the private number package
                        // details.
                        PrivateNumberTableOperation.deleteTradeNo(response.productId,
                                response.paymentId);
                        intent = new Intent(
                                "ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
                        intent.putExtra("result", true);
                        AppDataManager.peekInstance().getContext()
                                .sendBroadcast(intent);
                        getMyBalance();
                        writeLog("OnNotifyPaypalPurchaseResult",
                                response.errCode, response.errReason);
                    }
                    // The analytics event in USD uses the product ID from the response and runs
                    // for every tag, unlike the order broadcast above.
                    ProductCatalog productCatalog = new ProductCatalog();

                    AppEventTracker
                            .checkInputs("USD",
                                    productCatalog
                                            .getPlanIconKey(response.productId),
                                    productCatalog.getPlanPrice(context, response.productId));

                    // Resets orderStatus to 0 after the branch above, so the purchase table update
                    // after the switch records 0 even when the broadcast reported 2.
                    orderStatus = 0;
                    break;
                case 4:
                    // Code 4 clears the feature for cookie 10 or 13 and sends 21000/104. For tags
                    // 3 and 5 it reports orderStatus 3, stores status 3 for the phone, deletes the
                    // trade, and broadcasts the package details.
                    orderStatus = 4;


                    if (cmdCookie == 10L) {
                        if (uiHandler != null) {
                            Message msg = new Message();
                            msg.what = 21000;
                            msg.arg1 = 104;
                            uiHandler.sendMessage(msg);
                        }
                        PremiumFeatures.setFeaturePurchased(false, context, "PremiumPart1FeatursPurchase");
                        FileUtil.refreshPremiumState(context);
                    } else if (cmdCookie == 13L) {
                        if (uiHandler != null) {
                            Message msg = new Message();
                            msg.what = 21000;
                            msg.arg1 = 104;
                            uiHandler.sendMessage(msg);
                        }
                        PremiumFeatures.setFeaturePurchased(false, context, "NewPremiumPart1FeatursPurchase");
                        FileUtil.refreshPremiumState(context);
                    }


                    if (commandTag == 3
                            || commandTag == 5) {
                        Intent intent = new Intent(
                                "ws.cysano.im.model.constant.GET_ORDER_RESULT");
                        intent.putExtra("cmdCookie", (int) cmdCookie);
                        intent.putExtra("command_tag", commandTag);
                        intent.putExtra("orderStatus", 3);
                        intent.putExtra("productId", response.productId);
                        intent.putExtra("paymentId", response.paymentId);
                        intent.putExtra("callPlanId", response.callPlanId);
                        PrivateNumberTableOperation.updatePhoneStatus(String.valueOf(
                                AppDataManager.peekInstance().getCurrentUserId()), -1
                                , 3
                                , response.callPlanId
                                , response.orderNumberCouponId
                                , response.productId
                                , response.paymentId
                                , 2);
                        AppDataManager.peekInstance().getContext()
                                .sendBroadcast(intent);
                        PrivateNumberTableOperation.deleteTradeNo(response.productId,
                                response.paymentId);
                        intent = new Intent(
                                "ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
                        intent.putExtra("result", true);
                        AppDataManager.peekInstance().getContext()
                                .sendBroadcast(intent);
                        writeLog("OnNotifyPaypalPurchaseResult",
                                response.errCode, response.errReason);
                    }
                    break;
                case 7:
                    // Code 7 (which also covers the remapped 1 and 3) clears the feature and sends
                    // 21000/103. The order broadcast reports orderStatus 1, while 7 is what the
                    // purchase table receives.
                    orderStatus = 7;

                    if (cmdCookie == 10L) {
                        if (uiHandler != null) {
                            Message msg = new Message();
                            msg.what = 21000;
                            msg.arg1 = 103;
                            uiHandler.sendMessage(msg);
                        }
                        PremiumFeatures.setFeaturePurchased(false, context, "PremiumPart1FeatursPurchase");
                        FileUtil.refreshPremiumState(context);
                    } else if (cmdCookie == 13L) {
                        if (uiHandler != null) {
                            Message msg = new Message();
                            msg.what = 21000;
                            msg.arg1 = 103;
                            uiHandler.sendMessage(msg);
                        }
                        PremiumFeatures.setFeaturePurchased(false, context, "NewPremiumPart1FeatursPurchase");
                        FileUtil.refreshPremiumState(context);
                    }

                    if (commandTag == 3
                            || commandTag == 5) {
                        Intent intent = new Intent(
                                "ws.cysano.im.model.constant.GET_ORDER_RESULT");
                        intent.putExtra("result", true);
                        intent.putExtra("cmdCookie", (int) cmdCookie);
                        intent.putExtra("command_tag", commandTag);
                        intent.putExtra("orderStatus", 1);
                        intent.putExtra("productId", response.productId);
                        intent.putExtra("paymentId", response.paymentId);
                        intent.putExtra("callPlanId", response.callPlanId);
                        AppDataManager.peekInstance().getContext()
                                .sendBroadcast(intent);
                        writeLog("OnNotifyPaypalPurchaseResult",
                                response.errCode, response.errReason);
                    }
                    break;
                default:
                    break;
            }

            // The server's paymentId is used when present, otherwise the locally stored one. If
            // both are empty, no row is updated. The product code comes from cmdCookie through
            // ProductCatalog.
            if (response.errCode == 0 || response.errCode == 4
                || response.errCode == 7) {
                if (!StringUtil.isEmpty(response.paymentId)) {
                    PurchaseTableOperation.updateCheckStateByPayIdAndProduct(response.paymentId,
                            new ProductCatalog().getProductCodeById(cmdCookie), orderStatus, context);
                } else if (!StringUtil.isEmpty(localPaymentId)){
                    PurchaseTableOperation.updateCheckStateByPayIdAndProduct(localPaymentId,
                            new ProductCatalog().getProductCodeById(cmdCookie), orderStatus, context);
                }
            }
            // The stored payment and product IDs and purchasePending are cleared for every
            // non-null response, including codes the switch does not handle.
            AppDataManager.peekInstance().paypalPaymentId = "";
            AppDataManager.peekInstance().paypalProductId = "";

            AppDataManager.peekInstance().purchasePending = false;
        }
        return result;
    }

    public void CheckPremiumPurchase() {
        // Every Check* method sends QueryProductPurchased with cookie 0, the same track value, its
        // own tag and a product code. OnQueryProductPurchasedResponse uses that tag to pick the
        // feature key and the next check.
        Jucore.getInstance().getClientInstance().QueryProductPurchased(0L, 1, 6754958L, "CM_AND_IAP_PREMIUM_FEATURES");
    }

    public void CheckNewPremiumPurchase() {
        // Tag 9 is the second step, issued after the tag 1 answer is stored.
        Jucore.getInstance().getClientInstance().QueryProductPurchased(0L, 9, 6754958L, "CM_AND_IAP_NEW_PREMIUM_FEATURES");
    }

    public void CheckNewPremiumExtPurchase() {
        // Tag 12 is the third step, after tag 9.
        Jucore.getInstance().getClientInstance().QueryProductPurchased(0L, 12, 6754958L, "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT");
    }

    public void CheckPremiumPart1Purchase() {
        // Tag 10 is the fourth step, after tag 12. Its handler can end the chain early.
        Jucore.getInstance().getClientInstance().QueryProductPurchased(0L, 10, 6754958L, "CM_AND_IAP_PREMIUM_FEATURES_PART1");
    }

    public void CheckNewPremiumPart1Purchase() {
        // Tag 13 is the fifth step, after tag 10.
        Jucore.getInstance().getClientInstance().QueryProductPurchased(0L, 13, 6754958L, "CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1");
    }

    public void CheckIosCysaNoPremiumPurchase() {
        // Tag 7 is the sixth step, after tag 13.
        Jucore.getInstance().getClientInstance().QueryProductPurchased(0L, 7, 6754958L, "CM_IAP_ADV_DOODLE_007");
    }

    public void CheckIosDecoyPremiumPurchase() {
        // Tag 8 is the last step. Its handler sends WAIT_PREMIUM instead of another query.
        Jucore.getInstance().getClientInstance().QueryProductPurchased(0L, 8, 6754958L, "DA1_IAP_ADV_DOODLE_007");
    }

    @Override
    public boolean OnQueryProductPurchasedResponse(long cmdCookie, int commandTag,
                                                   String appPackageName, long appTrackCode, String appproductCode, int status,
                                                   int errCode, String errMsg) {

        Logger.info(
                "OnQueryProductPurchasedResponse",
                " commandTag:" + commandTag + "," + appproductCode + ", TrackCode:"
                        + appTrackCode + ", status:" + status + ", errCode:" + errCode
                        + ", " + errMsg);

        // verify is computed once from the current user's ID, the product code, the track code as
        // text and the package name. Each tag's branch then requires both status 1 and verify.
        long userId = AppDataManager.peekInstance().getCurrentUser().userId;
        boolean verify = PurchaseVerifier.verifyPurchase(userId, appproductCode,
                appTrackCode + "", appPackageName);
        // Each branch stores its own feature key as purchased or not and then issues the next
        // check, so the flags are refreshed one query at a time rather than all at once.
        if (commandTag == 1) {
            if (status == 1 && verify) {// 金额确认，且是用当前userid支付的
                PremiumFeatures.setFeaturePurchased(true, context,
                        "premiunFeatursPurchase");
            } else {
                PremiumFeatures.setFeaturePurchased(false, context,
                        "premiunFeatursPurchase");
                Logger.info("OnQueryProductPurchasedResponse",
                        "check premium purchase got failed!");
            }
            CheckNewPremiumPurchase();
        } else if (commandTag == 9) {
            if (status == 1 && verify) {// 金额确认，且是用当前userid支付的
                PremiumFeatures.setFeaturePurchased(true, context,
                        "NewPremiunFeatursPurchase");
            } else {
                PremiumFeatures.setFeaturePurchased(false, context,
                        "NewPremiunFeatursPurchase");
                Logger.info("OnQueryProductPurchasedResponse",
                        "check new premium purchase got failed!");
            }
            CheckNewPremiumExtPurchase();
        } else if(commandTag == 12) {
            if (status == 1 && verify) {
                PremiumFeatures.setFeaturePurchased(true, context,
                        "NewPremiunExtFeatursPurchase");
            } else {
                PremiumFeatures.setFeaturePurchased(false, context,
                        "NewPremiunExtFeatursPurchase");
                Logger.info("OnQueryProductPurchasedResponse",
                        "check new premium ext purchase got failed!");
            }
            CheckPremiumPart1Purchase();
        } else if (commandTag == 10) {
            if (status == 1 && verify) {// 金额确认，且是用当前userid支付的
                PremiumFeatures.setFeaturePurchased(true, context,
                        "PremiumPart1FeatursPurchase");
            } else {

                IntPair purchasePair = new IntPair();
                purchasePair = PremiumFeatures
                        .getSettingInfo("CM_AND_IAP_PREMIUM_FEATURES_PART1");

                // When the stored setting for the part-1 product has second 4 and first 0, the
                // flag is left as it is and the method returns. Tags 13, 7 and 8 are then not
                // queried, and WAIT_PREMIUM is not sent.
                if (purchasePair.second == 4
                        && purchasePair.first == 0) {
                    Logger.info("OnQueryProductPurchasedResponse",
                            "check premium part1 purchase got failed but chinamobile pay!");
                    return true;
                }

                PremiumFeatures.setFeaturePurchased(false, context,
                        "PremiumPart1FeatursPurchase");
                Logger.info("OnQueryProductPurchasedResponse",
                        "check premium part1 purchase got failed!");
            }
            CheckNewPremiumPart1Purchase();
        } else if (commandTag == 13) {
            if (status == 1 && verify) {// 金额确认，且是用当前userid支付的
                PremiumFeatures.setFeaturePurchased(true, context,
                        "NewPremiumPart1FeatursPurchase");
            } else {
                PremiumFeatures.setFeaturePurchased(false, context,
                        "NewPremiumPart1FeatursPurchase");
                Logger.info("OnQueryProductPurchasedResponse",
                        "check new premium part1 purchase got failed!");
            }
            CheckIosCysaNoPremiumPurchase();
        } else if (commandTag == 7) {
            if (status == 1 && verify) {// 金额确认，且是用当前userid支付的
                PremiumFeatures.setFeaturePurchased(true, context,
                        "IOSCysaNoPremiunFeatursPurchase");
            } else {

                PremiumFeatures.setFeaturePurchased(false, context,
                        "IOSCysaNoPremiunFeatursPurchase");
                Logger.info("OnQueryProductPurchasedResponse",
                        "check ios cysano premium purchase got failed!");
            }
            CheckIosDecoyPremiumPurchase();
        } else if (commandTag == 8) {
            if (status == 1 && verify) {// 金额确认，且是用当前userid支付的
                PremiumFeatures.setFeaturePurchased(true, context,
                        "IOSDecoyPremiunFeatursPurchase");
            } else {

                PremiumFeatures.setFeaturePurchased(false, context,
                        "IOSDecoyPremiunFeatursPurchase");
                Logger.info("OnQueryProductPurchasedResponse",
                        "check ios decoy premium purchase got failed!");
            }
            // After tag 8 the chain ends with a WAIT_PREMIUM broadcast. An unlisted tag does
            // nothing and still returns true.
            Intent intent = new Intent(
                    "ws.cysano.im.model.constant.WAIT_PREMIUM");
            AppDataManager.peekInstance().getContext().sendBroadcast(intent);
        }
        return true;
    }

    @Override
    public boolean OnGetNewProductReceiptResponse(long cmdCookie, int i,
                                                  GetNewProductReceiptResponse getNewProductReceiptResponse) {

        Logger.info("OnGetNewProductReceiptResponse",
                "errCode:" + getNewProductReceiptResponse.errCode + ", "
                        + getNewProductReceiptResponse.errReason);

        // WAIT_ALIPAY is broadcast before errCode is checked, so listeners hear it on failure as
        // well.
        BroadcastActions.sendBroadcast(
                "ws.cysano.im.model.constant.WAIT_ALIPAY", context);
        // Only errCode 0 sends 21000/101 with the receipt fields (appId, country, data string,
        // product, random key, server signature, user and quantity) for the UI to use.
        if (getNewProductReceiptResponse.errCode == 0) {
            Message msg = new Message();
            msg.what = 21000;
            msg.arg1 = 101;
            Bundle data = new Bundle();
            data.putString("appId", getNewProductReceiptResponse.appId);
            data.putString("countryCode",
                    getNewProductReceiptResponse.countryCode);
            data.putString("dataString",
                    getNewProductReceiptResponse.dataString);
            data.putString("productId",
                    getNewProductReceiptResponse.productId);
            data.putString("randomKey", getNewProductReceiptResponse.randomKey);
            data.putString("serverSign", getNewProductReceiptResponse.serverSign);
            data.putLong("userId", getNewProductReceiptResponse.userId);
            data.putLong("quantity", getNewProductReceiptResponse.quantity);

            msg.setData(data);

            uiHandler.sendMessage(msg);
        }
        return true;
    }

    @Override
    public boolean OnPurchaseByBrainTreeResponse(long cmdCookie,
                                                 int commandTag,
                                                 BrainTreePurchaseResponse brainTreePurchaseResponse) {
        boolean result = true;
        // The double-click guard is reset before the null check, so even a null response releases
        // the button.
        DoubleClickGuard.resetLastButton();
        if (brainTreePurchaseResponse == null) {

            Logger.info("OnPurchaseByBrainTreeResponse",
                    "response is null.");
            result = false;
        } else {
            Logger.info(TAG, "OnPurchaseByBrainTreeResponse : response.errCode:"
                    + brainTreePurchaseResponse.errCode + ", response.errReason:"
                    + brainTreePurchaseResponse.errReason + ", "
                    + cmdCookie + "/" + commandTag);
            // The new premium part-1 feature is set only when tag 14, cookie 13 and errCode 0 or 7
            // all hold. Other successful purchases only reach the analytics and the broadcast.
            if (commandTag == 14
                    && (brainTreePurchaseResponse.errCode == 0
                    || brainTreePurchaseResponse.errCode == 7)
                    && cmdCookie == 13L) {
                PremiumFeatures.setFeaturePurchased(true,
                        context, "NewPremiumPart1FeatursPurchase");
                FileUtil.refreshPremiumState(context);
            }
            if(brainTreePurchaseResponse.errCode == 0
                || brainTreePurchaseResponse.errCode == 7) {
                ProductCatalog productCatalog = new ProductCatalog();
                AppEventTracker.checkInputs("USD",
                        productCatalog.getPlanIconKey(brainTreePurchaseResponse.productId),
                        productCatalog.getPlanPrice(context, brainTreePurchaseResponse.productId));
            }
            // WAIT_CREDITCARD is broadcast for every non-null response. It carries errCode,
            // reason, product details, coupon and the int-cast cookie, and the receiver decides
            // success from errCode.
            Intent intent = new Intent(
                    "ws.cysano.im.model.constant.WAIT_CREDITCARD");
            intent.putExtra("command_tag",commandTag);
            intent.putExtra("errCode", brainTreePurchaseResponse.errCode);
            intent.putExtra("errorReason", brainTreePurchaseResponse.errReason);

            intent.putExtra("productId", brainTreePurchaseResponse.productId);
            intent.putExtra("productName",
                    brainTreePurchaseResponse.productName);
            intent.putExtra("productType",
                    brainTreePurchaseResponse.productType);
            intent.putExtra("quantity", brainTreePurchaseResponse.quantity);
            intent.putExtra("couponId", brainTreePurchaseResponse.couponId);
            intent.putExtra("cmdCookie", (int)cmdCookie);

            AppDataManager.peekInstance().getContext().sendBroadcast(intent);

        }

        return result;
    }

    @Override
    public boolean SetSecInfo(String signKey, String priKeyIn) {
        // Both values go into static fields and replace whatever was stored before. This method
        // does not check them.
        SignatureConfig.signKey = signKey;
        PurchaseKeyHolder.key = priKeyIn;
        return true;
    }

    @Override
    public boolean OnActivationPasswordResponse(long cmdCookie, int commandTag,
                                                ActivationResponse activationpasswordResponse) {

        return false;
    }

    @Override
    public boolean OnLinkEmailAccountResponse(long cmdCookie, int commandTag,
                                              CommonCmdResponse linkEmailResponse) {

        return false;
    }

    @Override
    public boolean OnQueryBindedEmailResponse(long cmdCookie, int commandTag, String email,
                                              CommonCmdResponse resp) {
        return false;
    }

    @Override
    public boolean OnChangeAppPasswordResponse(long cmdCookie, int commandTag,
                                               CommonCmdResponse changeapppasswordResponse) {

        return false;
    }

    @Override
    public boolean OnUnregisterEmailResponse(long cmdCookie, int commandTag,
                                             CommonCmdResponse unRegisterEmailResponse) {

        return false;
    }

    @Override
    public boolean OnUpdateMyPublicKeyResponse(long cmdCookie, int commandTag,
                                               CommonCmdResponse updateMyPublicKeyResponse) {

        return false;
    }

    @Override
    public boolean OnCheckActivatedUserResponse(long cmdCookie, int commandTag,
                                                CheckActivatedUserResponse checkActivatedUserResponse) {

        return false;
    }

    @Override
    public boolean OnGetConfigPropertyListResponse(long cmdCookie, int commandTag,
                                                   String version, int stransferTrigger, CommonCmdResponse response) {

        // A null response is ignored. With errCode 0 the version cache is cleared, and
        // stransferTrigger is stored only when the version string is non-empty.
        if (response != null) {
            Logger.info("OnGetConfigPropertyListResponse",
                    "errCode:" + response.errCode + ", errReason:"
                            + response.errReason + ", newVer" + version
                            + ", localversion:" + ", stransferTrigger" + stransferTrigger);
            if (response.errCode == 0) {
                FileUtil.clearVersionCache(context);
                if (!StringUtil.isEmpty(version)) {

                    if (version.length() > 3) {
                        version.substring(2);
                    }
                    PreferenceKeys.putInt2("CysaNoVaultTransferFormalVersion",
                            stransferTrigger, context);
                }
            }
        }
        return false;
    }

    @Override
    public boolean OnCommonRestCallResponse(long cmdCookie, int commandTag, String json, int errCode) {
        return false;
    }

    @Override
    public boolean OnQueryRegistedPhoneNumberResponse(long cmdCookie, int commandTag, int errCode, String errStr,
                                                      Vector<String> listMobileNumbers) {
        return false;
    }

    @Override
    public boolean OnUpdateGroupHeadImageResponse(long cmdCookie, int commandTag,UpdateProfileResponse updateProfileResponse) {
        return false;
    }

    @Override
    public boolean OnQueryPublicIDResponse(long cmdCookie, int commandTag, long u32PublicId, long u32privateId,
                                             int errCode, String errReason) {
        return false;
    }

    /**
     * Upload progress, part results and whole-file results are received and dropped here. No state
     * is kept and nothing is broadcast, so code that needs these events must take them elsewhere.
     */
    @Override
    public void OnAwsCloudStorageUploadProgress(String objectName, double progress, double uploadedSize) {
    }

    @Override
    public void OnAwsCloudStorageDownloadProgress(String objectName, double progress, double downloadedSize) {

    }

    @Override
    public void OnAwsCloudStoragePartCompleted(String filePath, String objectName, int partIndex, String etag) {

    }

    @Override
    public void OnAwsCloudStoragePartFailed(String filePath, String objectName, int partIndex) {

    }

    @Override
    public void OnAwsCloudStorageWholeFileCompleted(String filePath) {

    }

    @Override
    public void OnAwsCloudStorageWholeFileFailed(String filePath) {

    }
}
