package ws.cysano.im.JucoreAdp.ClientInst;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.ResponseTimeout.TimeoutManager;
import ws.cysano.im.JucoreAdp.Trace.CMJTracer;
import ws.cysano.im.JucoreAdp.Types.CONSTANTS;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AppVersion;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ChangeSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ResetSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SetupSuperPasswordCmd;

/**
 * The client instance Jucore hands out: library management and connection calls on top of
 * ClientInstanceBase, plus the account-security and purchase queries, which travel as common REST
 * calls. For those the int after requestId is the command tag that CommonRestCallback switches on,
 * and the body is a form-style string with a leading '&', as in CommonRestCall.
 */
public class ClientInstance extends ClientInstanceBase implements IClientInstance {

    /**
     * Hands the native core one adaptor of each kind, so its answers reach the callbacks Jucore
     * holds. The session adaptor is looked up through Jucore by the core itself. Returns the
     * native result: 1 when a client instance already exists.
     */
    @Override
    public int CreateClientInstance(String appId, boolean isDebug, String deviceId, AppVersion appVersion) {
        Jucore jucore = Jucore.getInstance();
        int[] version = new int[3];
        if (appVersion != null) {
            version[0] = appVersion.majorVer;
            version[1] = appVersion.middleVer;
            version[2] = appVersion.minorVer;
        }
        return jucore.getJucoreAdpApi().CreateJuClient(jucore.getClientInstanceCallbackAdaptor(),
                jucore.getMessageCallbackAdaptor(),
                jucore.getVirtualNumberCallbackAdaptor(),
                jucore.getUploaderCallbackAdaptor(),
                jucore.getDownloaderCallbackAdaptor(),
                jucore.getSystemContextAdaptor(),
                appId, isDebug, deviceId, version);
    }

    @Override
    public boolean DestroyClientInstance() {
        return Jucore.getInstance().getJucoreAdpApi().DestroyJuClient();
    }

    @Override
    public String GetVersion() {
        return String.valueOf(GetClientCoreVersion());
    }

    @Override
    public long GetClientCoreVersion() {
        return Jucore.getInstance().getJucoreAdpApi().GetClientCoreVersion();
    }

    @Override
    public byte[] GetTmpKey(int type) {
        return Jucore.getInstance().getJucoreAdpApi().GetTmpKey(type);
    }

    /**
     * The core keeps its own device id, so imei and simInfoLen are not passed on.
     */
    @Override
    public String GetDeviceID(String imei, int simInfoLen) {
        return Jucore.getInstance().getJucoreAdpApi().GetDeviceID();
    }

    /**
     * The connect indication carries no request id, so it is awaited under the fixed connect
     * cookie and tag that ClientInstanceAdpCallback.OnClientConnected checks (timeout type 15).
     */
    @Override
    public boolean Connect(String serverAddress, int serverPort) {
        CMJTracer.i("Connect", "server:" + serverAddress + ":" + serverPort);
        TimeoutManager.AddTimeoutItem(CONSTANTS.TIME_OUT_OnConnectResponse, CmdCookieAndTag.CONNECT_COOKIE_TAG,
                CmdCookieAndTag.CONNECT_COOKIE_TAG);
        Jucore.getInstance().curServer = serverAddress;
        return Jucore.getInstance().getJucoreAdpApi().Connect(serverAddress, serverPort);
    }

    @Override
    public boolean Heartbeat(boolean justDebug) {
        return Jucore.getInstance().getJucoreAdpApi().Heartbeat(justDebug);
    }

    @Override
    public boolean Disconnect() {
        return Jucore.getInstance().getJucoreAdpApi().Disconnect();
    }

    @Override
    public String CopyDeviceID() {
        return Jucore.getInstance().getJucoreAdpApi().CopyDeviceID();
    }

    @Override
    public String GetFileMD5(String fileName) {
        return Jucore.getInstance().getJucoreAdpApi().GetFileMD5(fileName);
    }

    @Override
    public long GetUserID() {
        return Jucore.getInstance().getJucoreAdpApi().GetUserID();
    }

    @Override
    public String GetLoginToken() {
        return Jucore.getInstance().getJucoreAdpApi().GetLoginToken();
    }

    @Override
    public String Encrypt(String plainText) {
        return Jucore.getInstance().getJucoreAdpApi().Encrypt(plainText);
    }

    @Override
    public String MD5Digest(String input) {
        return Jucore.getInstance().getJucoreAdpApi().MD5Digest(input);
    }

    @Override
    public int GetBuildType() {
        return Jucore.getInstance().getJucoreAdpApi().GetBuildType();
    }

    @Override
    public boolean WriteIntValueToFileAtPos(int value, int pos, String fileName) {
        return Jucore.getInstance().getJucoreAdpApi().WriteIntValueToFileAtPos(value, pos, fileName);
    }

    /**
     * Callers pass the command tag second, then the plan being extended and the plan given.
     */
    @Override
    public boolean ExtendCallPlan(long requestId, int planId, long userId, long storageDuration) {
        StringBuilder body = new StringBuilder();
        append(body, "userId", GetUserID());
        append(body, "token", GetLoginToken());
        append(body, "deviceId", GetDeviceID(null, 0));
        append(body, "oldPlanId", userId);
        append(body, "giftPlanId", storageDuration);
        return restCall(requestId, planId, body, "extendCallPlan", 0L);
    }

    @Override
    public boolean SetupSuperPassword(long requestId, int sessionId, SetupSuperPasswordCmd param, long userId) {
        StringBuilder body = new StringBuilder();
        append(body, "deviceId", param.deviceId);
        append(body, "userId", param.userId);
        append(body, "token", param.token);
        append(body, "noCode", param.noCode);
        append(body, "clientIp", param.clientIP);
        append(body, "secureCookie", param.secureCookie);
        append(body, "passwordToken", param.passwordToken);
        append(body, "secureQAs", param.secureQAs);
        append(body, "json", param.json);
        append(body, "latitude", param.latitude);
        append(body, "longitude", param.longitude);
        append(body, "gpsHint", param.gpsHint);
        append(body, "radius", param.radius);
        return restCall(requestId, sessionId, body, "setupPassword", userId);
    }

    @Override
    public boolean CheckSuperPasswordSetup(long requestId, int sessionId, String email, String phoneNumber, long userId) {
        StringBuilder body = new StringBuilder();
        append(body, "token", email);
        append(body, "deviceId", phoneNumber);
        append(body, "userId", userId);
        return restCall(requestId, sessionId, body, "checkPasswordSetup", userId);
    }

    @Override
    public boolean GetSuperPasswordSecureInfo(long requestId, int sessionId, String email, String phoneNumber,
                                              String problem, String hash, long userId) {
        StringBuilder body = new StringBuilder();
        append(body, "emailMd5", email);
        append(body, "latitude", phoneNumber);
        append(body, "longitude", problem);
        append(body, "secureQAs", hash);
        append(body, "userId", userId);
        return restCall(requestId, sessionId, body, "getSecureInfo", userId);
    }

    @Override
    public boolean ChangeSuperPassword(long requestId, int sessionId, ChangeSuperPasswordCmd param, long userId) {
        StringBuilder body = new StringBuilder();
        append(body, "userId", param.userId);
        append(body, "oldPasswordToken", param.oldPasswordToken);
        append(body, "passwordToken", param.passwordToken);
        append(body, "secureCookie", param.secureCookie);
        append(body, "secureQAs", param.secureQAs);
        append(body, "deviceId", param.deviceId);
        append(body, "emailMd5", param.emailMd5);
        append(body, "token", param.token);
        append(body, "gpsHint", param.gpsHint);
        append(body, "latitude", param.latitude);
        append(body, "longitude", param.longitude);
        append(body, "radius", param.radius);
        return restCall(requestId, sessionId, body, "changePassword", userId);
    }

    @Override
    public boolean CancelSetupSuperPassword(long requestId, int sessionId, String problem, long userId) {
        StringBuilder body = new StringBuilder();
        append(body, "deviceId", problem);
        append(body, "userId", userId);
        return restCall(requestId, sessionId, body, "cancelSetupPassword", userId);
    }

    @Override
    public boolean ResetSuperPassword(long requestId, int sessionId, ResetSuperPasswordCmd param, long userId) {
        StringBuilder body = new StringBuilder();
        append(body, "deviceId", param.deviceId);
        append(body, "clientIp", param.clientIp);
        append(body, "userId", param.userId);
        append(body, "passwordToken", param.passwordToken);
        append(body, "oldPasswordToken", param.oldPasswordToken);
        append(body, "noCode", param.noCode);
        append(body, "secureCookie", param.secureCookie);
        append(body, "secureQAs", param.secureQAs);
        append(body, "json", param.json);
        append(body, "latitude", param.latitude);
        append(body, "longitude", param.longitude);
        append(body, "gpsHint", param.gpsHint);
        append(body, "radius", param.radius);
        return restCall(requestId, sessionId, body, "forgetPassword", userId);
    }

    /**
     * Callers pass the account (an email or number, usually hashed) and the password hash.
     */
    @Override
    public boolean VeryfyEmailAccount(long requestId, int sessionId, String subject, String token, long userId) {
        StringBuilder body = new StringBuilder();
        append(body, "emailMd5", subject);
        append(body, "passwordToken", token);
        append(body, "userId", userId);
        return restCall(requestId, sessionId, body, "verifyAccount", userId);
    }

    @Override
    public boolean checkEmailConfirmed(long requestId, int sessionId, String token, long userId) {
        StringBuilder body = new StringBuilder();
        append(body, "deviceId", token);
        append(body, "userId", userId);
        return restCall(requestId, sessionId, body, "checkEmailConfirmed", userId);
    }

    @Override
    public boolean isSecurePasswordSetted(long requestId, int sessionId, String email, long userId) {
        StringBuilder body = new StringBuilder();
        append(body, "emailMd5", email);
        append(body, "userId", userId);
        return restCall(requestId, sessionId, body, "isSecurePasswordSet", userId);
    }

    @Override
    public boolean getSecretQuestions(long requestId, int sessionId, String email, long userId) {
        StringBuilder body = new StringBuilder();
        append(body, "emailMd5", email);
        append(body, "userId", userId);
        return restCall(requestId, sessionId, body, "getSecretQuestions", userId);
    }

    @Override
    public boolean paypalRefund(long requestId, int sessionId, String transactionId, String password, long userId) {
        StringBuilder body = new StringBuilder();
        append(body, "transactionId", transactionId);
        append(body, "password", password);
        append(body, "userId", userId);
        append(body, "token", GetLoginToken());
        return restCall(requestId, sessionId, body, "/billing/paypal/refund", userId);
    }

    @Override
    public boolean setSpaceUrl(long requestId, int sessionId, String uploadUrl, String downloadUrl, String spaceUrl,
                               long userId) {
        StringBuilder body = new StringBuilder();
        append(body, "emailMd5", uploadUrl);
        append(body, "passwordToken", downloadUrl);
        append(body, "spaceUrl", spaceUrl);
        append(body, "userId", userId);
        return restCall(requestId, sessionId, body, "setSpaceUrl", userId);
    }

    @Override
    public boolean getSpaceUrl(long requestId, int sessionId, String uploadUrl, String downloadUrl, long userId) {
        StringBuilder body = new StringBuilder();
        append(body, "emailMd5", uploadUrl);
        append(body, "passwordToken", downloadUrl);
        append(body, "userId", userId);
        return restCall(requestId, sessionId, body, "getSpaceUrl", userId);
    }

    @Override
    public boolean removeAllCloudPackage(long requestId, int sessionId, long userId) {
        StringBuilder body = new StringBuilder();
        append(body, "userId", GetUserID());
        append(body, "token", GetLoginToken());
        return restCall(requestId, sessionId, body, "/billing/cloud/removeAllPackages", userId);
    }

    /**
     * Callers pass a track code third, then the user asked about and the product ids.
     */
    @Override
    public boolean QueryFriendProductPurchased(long requestId, int sessionId, long friendId, long productId,
                                               String coupon) {
        StringBuilder body = new StringBuilder();
        append(body, "TrackCode", friendId);
        append(body, "userId", GetUserID());
        append(body, "token", GetLoginToken());
        append(body, "queryUserId", productId);
        append(body, "products", coupon);
        return restCall(requestId, sessionId, body, "/billing/product/queryPurchased", 0L);
    }

    @Override
    public boolean setSecureCookie(long requestId, int sessionId, String url, String token, String email,
                                   long userId) {
        StringBuilder body = new StringBuilder();
        append(body, "emailMd5", url);
        append(body, "passwordToken", token);
        append(body, "secureCookie", email);
        append(body, "userId", userId);
        return restCall(requestId, sessionId, body, "setSecureCookie", userId);
    }

    @Override
    public boolean directCommonRestCall(long requestId, int sessionId, String url, String requestTag, long time,
                                        boolean useSSL) {
        return Jucore.getInstance().getJucoreAdpApi().CommonRestCall(requestId, sessionId, requestTag, url, time);
    }

    @Override
    public boolean checkLocation(long requestId, int sessionId, String latitude, String longitude, String address,
                                 long userId) {
        StringBuilder body = new StringBuilder();
        append(body, "emailMd5", latitude);
        append(body, "latitude", longitude);
        append(body, "longitude", address);
        append(body, "userId", userId);
        return restCall(requestId, sessionId, body, "checkLocation", userId);
    }

    @Override
    public boolean checkPaypalReceipt(long requestId, int sessionId, String productId, int quantity, int expiredTick,
                                      String appReceipt, long paypalPrice) {
        StringBuilder body = new StringBuilder();
        append(body, "productId", productId);
        append(body, "quantity", quantity);
        append(body, "expiredTick", expiredTick);
        append(body, "receipt", appReceipt);
        append(body, "price", paypalPrice);
        append(body, "userId", GetUserID());
        append(body, "token", GetLoginToken());
        return restCall(requestId, sessionId, body, "/billing/paypal/checkReceipt", 0L);
    }

    private boolean restCall(long requestId, int tag, StringBuilder body, String api, long userId) {
        return CommonRestCall(requestId, tag, body.toString(), api, userId);
    }

    /**
     * Values go in unencoded, the same as the other form bodies sent through CommonRestCall.
     */
    private static void append(StringBuilder body, String key, Object value) {
        body.append('&').append(key).append('=').append(value);
    }
}
