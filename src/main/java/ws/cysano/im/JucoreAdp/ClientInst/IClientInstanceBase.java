/*
 * Declares the request side of the client: account activation and login, phone and email
 * registration, presence and friend lists, profiles, groups, payments, and connection and
 * data-usage controls. Most requests take a long requestId and an int rpcVersion first and return
 * boolean. Login and DeActive return int, Ping returns a PingRespond directly, and
 * GetDataUsageMonitorNetworkStats returns TransmitStatictics. Controls such as SetPresence,
 * Logout, IsConnected and the app lifecycle methods take no requestId. IClientInstance extends
 * this interface, so an implementation of that interface must provide these methods too.
 */
package ws.cysano.im.JucoreAdp.ClientInst;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivatePaswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.BindSocialAccountCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.BrainTreePurchaseParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuCallTrackEvent;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterEmailCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SocialContactElement;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SystemContactElement;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TransmitStatictics;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserNotificationSetting;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.search_item;

/**
 * None of these methods has a default body, so every implementation of this interface or of
 * IClientInstance must define them all as public methods.
 */
public interface IClientInstanceBase {
    // user login/account management
    public abstract boolean Activation(long requestId, int rpcVersion, ActivationCmd param);

    public abstract boolean Register(long requestId, int rpcVersion, RegisterCmd param);

    /**
     * This method takes the same RegisterCmd type as Register, so the method chosen, not the
     * argument, decides which registration runs.
     */
    public abstract boolean RegisterDevice(long requestId, int rpcVersion, RegisterCmd command);

    /**
     * This method returns int rather than the boolean that most requests return, as DeActive does.
     */
    public abstract int Login(long requestId, int rpcVersion, LoginCmd param);

    public abstract int DeActive(long requestId, int rpcVersion, int flag);

    public abstract boolean BlockSearchMe(long requestId, int rpcVersion, boolean block);

    /**
     * This method has the same parameter list as RegisterPrimaryPhoneNumberWithDevice, so a call
     * to the wrong one still compiles.
     */
    public abstract boolean RegisterPhoneNumber(long requestId, int rpcVersion, String areaCode, int countryCode, int phoneType, int verifyDevice);

    /**
     * Like ActivatePrimaryPhoneNumberWithDevice, this method takes countryCode, phoneNumber and
     * two int codes in the same order.
     */
    public abstract boolean ActivatePhoneNumber(long requestId, int rpcVersion, int countryCode, String phoneNumber, int verificationCode, int smsCode);

    public abstract boolean RegisterPrimaryPhoneNumberWithDevice(long requestId, int rpcVersion, String areaCode, int countryCode, int phoneType, int verifyDevice);

    public abstract boolean ActivatePrimaryPhoneNumberWithDevice(long requestId, int rpcVersion, int countryCode, String phoneNumber, int verificationCode, int smsCode);

    public abstract boolean BindSocialAccount(long requestId, int rpcVersion, BindSocialAccountCmd param);

    public abstract boolean QueryBindedEmail(long requestId, int rpcVersion);

    public abstract boolean GetGroupOwner(long requestId, int rpcVersion, long groupId);

	public abstract boolean RegisterEmail(long requestId, int rpcVersion, RegisterEmailCmd param);

    public abstract boolean UnregisterEmail(long requestId, int rpcVersion, String email);

    /**
     * The subscribers are a Vector of String. The boolean flag removeFromServer is separate from
     * the list.
     */
    public abstract boolean DeleteContact(long requestId, int rpcVersion, Vector<String> subscribers, boolean removeFromServer);

    public abstract boolean UnregisterSecondPhoneNumber(long requestId, int rpcVersion, String phoneNumber);

	public abstract boolean LinkEmailAccount(long requestId, int rpcVersion, String email, String subject, int phoneType, int verifyDevice);

    /**
     * Nine of the eleven parameters are String and all are positional, so swapping any two still
     * compiles.
     */
    public abstract boolean NotifyPasswordWrongAlertByEmail(long requestId, int rpcVersion, String email, String password, String content, String subject, String remoteAddr, String body, String ts, String msg, int msgType);

	public abstract boolean SendEmail(long requestId, int rpcVersion, String email, String subject, String body, String attachment, String attachmentType, String subtype);

    /**
     * The trailing parameters lang1 to lang4 have mixed types (long, int, String, String) and must
     * be given in exactly this order.
     */
    public abstract boolean ChangeAppPassword(long requestId, int rpcVersion, String oldPassword, String newPassword, long lang1, int lang2, String lang3, String lang4);

	public abstract boolean QueryRegistedPhoneNumber(long requestId, int rpcVersion);

    public abstract boolean UpdateMyNotificationSetting(long requestId, int rpcVersion, UserNotificationSetting param);

    // user presence & buddy list
    public abstract boolean SetPresence(int presenceState, String statusMessage);

    public abstract boolean AddToFriendList(long requestId, int rpcVersion, Vector<UserItem> param);

    public abstract boolean SetupBuddyPair(long requestId, int rpcVersion, String pairRef, UserItem param);

    public abstract boolean UpdateFriendName(long requestId, int rpcVersion, Vector<JuContact> param);

    /**
     * count is passed separately from the long array, so the signature itself does not tie it to
     * param.length.
     */
    public abstract boolean QueryFriendsPresence(long requestId, int rpcVersion, long[] param, int count);

    public abstract boolean DownloadFriendList(long requestId, int rpcVersion, boolean param);

    public abstract boolean DeleteFriendList(long requestId, int rpcVersion);

    public abstract boolean QueryFriendListPresence(long requestId, int rpcVersion);

    public abstract boolean DeleteMyHeadImg(long requestId, int rpcVersion);

    public abstract boolean UpdateContactName(long requestId, int rpcVersion, Vector<JuContact> param);

    // user profile

    public abstract boolean DownloadHeadImg(long requestId, int rpcVersion, long param);

    public abstract boolean UpdateMyProfile(long requestId, int rpcVersion, UserProfileInfo param);

    public abstract boolean DownloadProfile(long requestId, int rpcVersion, long userid);

    public abstract boolean UpdateMyHeadImg(long requestId, int rpcVersion, String headpic);

    public abstract boolean UpdateMyPublicKey(long requestId, int rpcVersion, String publicKey);

    // user groups management

    public abstract boolean AddGroup(long requestId, int rpcVersion, AddGroupCmd param);

    public abstract boolean QuitGroup(long requestId, int rpcVersion, long groupId);

    public abstract boolean UpdateGroupHeadImg(long requestId, int rpcVersion, String file, long groupId);

    public abstract boolean DownloadGroup(long requestId, int rpcVersion, long param);

    public abstract boolean UpdateGroupName(long requestId, int rpcVersion, long groupId, String param);

    public abstract boolean DeleteGroup(long requestId, int rpcVersion, long param);

    /**
     * Like QueryFriendsPresence, this method pairs a long array with a separate int count.
     */
    public abstract boolean DeleteFriends(long requestId, int rpcVersion, long[] param, int count);

    /**
     * The members to set arrive as a Vector of GroupContact. A second long array is paired with
     * its own count.
     */
    public abstract boolean UpdateGroupUsers(long requestId, int rpcVersion, long groupId, Vector<GroupContact> param, long[] param2, int count);

    /**
     * Coordinates are floats, which hold about seven significant digits. For a value between 64
     * and 128 degrees the step is 2^-17, about 7.6e-6 degrees, or roughly 0.85 m at the equator.
     */
    public abstract boolean FindNearbyUsers(long requestId, int rpcVersion, float latitude, float longitude);

    /**
     * The positional parameters param to param5 have mixed types, so their order must match the
     * implementation exactly.
     */
    public abstract boolean GetNewProductReceipt(long requestId, int rpcVersion, String productId, String param, long param2, String param3, int param4, String param5);

    // basic IM
    public abstract boolean SearchUser(long requestId, int rpcVersion, int flag, String param);

    public abstract boolean SearchUser(long requestId, int rpcVersion, Vector<search_item> param);

    /**
     * This method takes no requestId or rpcVersion, so it cannot be matched against a later reply.
     */
    public abstract boolean EnableSpeaker(boolean memberOnly);

    /**
     * Ask JuSDK to clear logged in state from leaving connection in-place.
     *
     * @return true in success. For async functions, return true doesn't mean the
     * operation was successful
     */
    public abstract boolean Logout();

    /**
     * groupId is an int here, while group methods such as QuitGroup and DeleteGroup take a long.
     */
    public abstract boolean NotifyPaypalPurchaseResult(long requestId, int rpcVersion, String f, int groupId, int option, String str);

    public abstract boolean GetConfigPropertyList(long requestId, int rpcVersion, String param);

    /**
     * userId is an int here, while other methods such as QueryPublicID take a long userId.
     */
    public abstract boolean CheckActivaterUser(long requestId, int rpcVersion, int countryCode, int userId, String phoneNumber, String email, String secureToken);

    public abstract boolean QuerySystemContacts(long requestId, int rpcVersion, Vector<SystemContactElement> contacts);

    public abstract boolean RegistPushToken(long requestId, int rpcVersion, String deviceToken, int deviceType);

    public abstract boolean FindNearbyFriends(long requestId, int rpcVersion, float latitude, float longitude);

    public abstract boolean ActivationPassword(long requestId, int rpcVersion, ActivatePaswordCmd param);

    public abstract boolean ActivationDevice(long requestId, int rpcVersion, ActivationCmd param);

    public abstract boolean ActivationEmail(long requestId, int rpcVersion, ActivationCmd param);

    public abstract boolean NotifyAlixpayPurchaseResult(long requestId, int rpcVersion, String f, long param, String str);

    /**
     * sceneId is a long. The URL and the request body are passed as separate Strings.
     */
    public abstract boolean CommonRestCall(long requestId, int rpcVersion, String url, String requestBody, long sceneId);

    public abstract boolean QueryAlixpayReceipt(long requestId, int rpcVersion, long userId);

    public abstract boolean PostMyPositon(long requestId, int rpcVersion, float latitude, float longitude, String locationName, int locationId);

    public abstract boolean UnregisterPrimaryPhoneNumber(long requestId, int rpcVersion);

    public abstract boolean PurchaseByBrainTree(long requestId, int rpcVersion, BrainTreePurchaseParam param);

    public abstract boolean QuerySocialContacts(long requestId, int rpcVersion, Vector<SocialContactElement> contacts);

    public abstract boolean QueryPublicID(long requestId, int rpcVersion, long userId);

    public abstract boolean QueryProductPurchased(long requestId, int rpcVersion, long userId, String productId);

    /**
     * This method takes an int pingId instead of a requestId and returns a PingRespond directly
     * instead of a boolean.
     */
    public abstract PingRespond Ping(int pingId);

    // connection management

    /**
     * Returns true if JuSDK client instance is connecting to server
     *
     * @return Returns true if JuSDK client instance is connecting to server
     */
    public abstract boolean IsConnecting();

    /**
     * Returns true if JuSDK client instance is connected to server
     *
     * @return Returns true if JuSDK client instance is connected to server
     */
    public abstract boolean IsConnected();

    /**
     * Data plan traffic management.
     *
     * @param networkType
     * @return
     */
    public abstract TransmitStatictics GetDataUsageMonitorNetworkStats(int networkType);

    /**
     * Like the getter above, this method is keyed by an int networkType.
     */
    public abstract boolean SetDataUsageMonitorNetworkType(int networkType);

    /**
     * transmitDirection selects which counter of the given network type is reset.
     */
    public abstract boolean ResetDataUsageMonitorNetworkStats(int networkType, int transmitDirection);

    /**
     * The network type and the signal strength are both passed as ints.
     */
    public abstract boolean SetNetworkChange(int networkType, int signalStrength);

    /**
     * This method is paired with AppDidEnterBackground. Neither takes parameters, so each call
     * only reports the transition.
     */
    public abstract boolean AppDidBecomeActive();

    public abstract boolean AppDidEnterBackground();

    /**
     * Set top priority server address
     *
     * @param serverAddress domain name or IP address
     * @param serverPort    the port of the top priority server
     * @return result flag
     */
    public abstract boolean SetTopPriorityServer(String serverAddress, int serverPort);

    /**
     * The tracking events arrive as a Vector of JuCallTrackEvent, with a reflectedId, a
     * messageToken and a long userId.
     */
    public abstract boolean TrackCallEvents(int reflectedId, Vector<JuCallTrackEvent> trackEventArray, String messageToken, long userId);

    /**
     * This method takes only a uuid string and no requestId or rpcVersion.
     */
    public abstract boolean RtcLogin(String uuid);

}
