package ws.cysano.im.JucoreAdp.ClientInst;

import ws.cysano.im.JucoreAdp.Types.DataStructs.AppVersion;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ChangeSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ResetSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SetupSuperPasswordCmd;

/**
 * Because this extends IClientInstanceBase, an implementor must supply the methods of both
 * interfaces.
 */
public interface IClientInstance extends IClientInstanceBase {

    // client library management

    /**
     * Create JuSDK client instance. This function should be called before calling any other JuSDK client API.
     *
     * @param appId      registered application Id.
     * @param isDebug    request JuSDK to display debug messages.
     * @param deviceId   unique Id to identify the device.
     * @param appVersion registered application's version.
     * @return session handle for the newly created JuSDK client instance
     */
    public abstract int CreateClientInstance(String appId, boolean isDebug, String deviceId, AppVersion appVersion);

    /**
     * Destroy JuSDK client instance. After destroying, the instance handle is invalid.
     *
     * @return true if request is submitted successfully
     */
    public abstract boolean DestroyClientInstance();

    /**
     * The version is offered as a String here and as a long in GetClientCoreVersion.
     */
    public abstract String GetVersion();

    public abstract long GetClientCoreVersion();

    /**
     * @hide
     */
    public abstract byte[] GetTmpKey(int type);

    /**
     * @hide
     */
    public abstract String GetDeviceID(String imei, int simInfoLen);

    // connection management

    /**
     * Ask JuSDK to connect to specified server.
     *
     * @param serverAddress (IP or DNS): server address
     * @param serverPort    server port
     * @return true in success. For async functions, return true doesn't mean the
     * operation was successful
     */
    public abstract boolean Connect(String serverAddress, int serverPort);

    public abstract boolean Heartbeat(boolean justDebug);

    /**
     * Ask JuSDK to disconnect from server and release underline connection.
     *
     * @return true in success. For async functions, return true doesn't mean the
     * operation was successful
     */
    public abstract boolean Disconnect();

    public abstract String CopyDeviceID();

    // security helper

    /**
     * Return the md5 hash value for specified file.
     *
     * @param fileName
     * @return
     */
    public abstract String GetFileMD5(String fileName);

    /**
     * @return unique identifier of the current logged-in user. 0 if not logged-in
     * @hide
     */
    public abstract long GetUserID();

    public abstract String GetLoginToken();

    public abstract String Encrypt(String plainText);

    public abstract String MD5Digest(String input);

    public abstract int GetBuildType();

    /**
     * pos is an int, so no offset above Integer.MAX_VALUE (2147483647) can be expressed.
     */
    public abstract boolean WriteIntValueToFileAtPos(int value, int pos, String fileName);

    /**
     * Unlike the calls below, this takes no sessionId.
     */
    public abstract boolean ExtendCallPlan(long requestId, int planId, long userId, long storageDuration);

    /** super password related */
    public abstract boolean SetupSuperPassword(long requestId, int sessionId, SetupSuperPasswordCmd param, long userId);

    /**
     * This and the surrounding calls take an int sessionId, the same type CreateClientInstance
     * returns as its session handle, in addition to a requestId.
     */
    public abstract boolean CheckSuperPasswordSetup(long requestId, int sessionId, String email, String phoneNumber, long userId);

    public abstract boolean GetSuperPasswordSecureInfo(long requestId, int sessionId, String email, String phoneNumber, String problem, String hash, long userId);

    public abstract boolean ChangeSuperPassword(long requestId, int sessionId, ChangeSuperPasswordCmd param, long userId);

    public abstract boolean CancelSetupSuperPassword(long requestId, int sessionId, String problem, long userId);

    public abstract boolean ResetSuperPassword(long requestId, int sessionId, ResetSuperPasswordCmd param, long userId);

    public abstract boolean VeryfyEmailAccount(long requestId, int sessionId, String subject, String token, long userId);

    public abstract boolean checkEmailConfirmed(long requestId, int sessionId, String token, long userId);

    public abstract boolean isSecurePasswordSetted(long requestId, int sessionId, String email, long userId);

    public abstract boolean getSecretQuestions(long requestId, int sessionId, String email, long userId);

    public abstract boolean paypalRefund(long requestId, int sessionId, String transactionId, String password, long userId);

    public abstract boolean setSpaceUrl(long requestId, int sessionId, String uploadUrl, String downloadUrl, String spaceUrl, long userId);

    public abstract boolean getSpaceUrl(long requestId, int sessionId, String uploadUrl, String downloadUrl, long userId);

    public abstract boolean removeAllCloudPackage(long requestId, int sessionId, long userId);

    /**
     * Unlike its neighbours, this takes no userId argument.
     */
    public abstract boolean QueryFriendProductPurchased(long requestId, int sessionId, long friendId, long productId, String coupon);

    public abstract boolean setSecureCookie(long requestId, int sessionId, String url, String token, String email, long userId);

    /**
     * time is a long, and useSSL is passed per call rather than set once for the instance.
     */
    public abstract boolean directCommonRestCall(long requestId, int sessionId, String url, String requestTag, long time, boolean useSSL);

    /**
     * latitude and longitude are Strings here, while IClientInstanceBase passes coordinates as
     * floats.
     */
    public abstract boolean checkLocation(long requestId, int sessionId, String latitude, String longitude, String address, long userId);

    /**
     * paypalPrice is a long, so any fractional amount must already be scaled to a whole number
     * before the call.
     */
    public abstract boolean checkPaypalReceipt(long requestId, int sessionId, String productId, int quantity, int expiredTick, String appReceipt, long paypalPrice);
}
