/*
 * Passes every client request to the adapter API returned by
 * Jucore.getInstance().getJucoreAdpApi() and hands the adapter's result straight back, fulfilling
 * the IClientInstanceBase contract. Most methods forward their parameters unchanged. Some instead
 * unpack a command object into separate values or an int array, and one reshapes a returned long
 * array into a TransmitStatictics. A subset of request methods first add an item to
 * TimeoutManager, keyed by a response constant, the requestId and the localId, and only then issue
 * the adapter call; the rest call the adapter directly. The class keeps no fields, so no state is
 * shared between its methods.
 */
package ws.cysano.im.JucoreAdp.ClientInst;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.TimeoutManager;
import ws.cysano.im.JucoreAdp.Trace.CMJTracer;
import ws.cysano.im.JucoreAdp.Types.CONSTANTS;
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
import ws.cysano.im.model.FileLogger;

/**
 * Connect a client to Jucore<br>
 *
 */
public class ClientInstanceBase implements IClientInstanceBase {

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#CommonRestCall(long, int, java.lang.String, java.lang.String, long)
     */
    @Override
    public boolean CommonRestCall(long requestId, int localId, String action,
                                  String responseInfo, long userData) {
        // The trace entry is labelled apiName but records responseInfo, not action. The adapter
        // result comes back unchanged, and no timeout item is added for this call.
        CMJTracer.i("CommonRestCall", "apiName:" + responseInfo);
        return Jucore.getInstance().getJucoreAdpApi().CommonRestCall(requestId, localId, action, responseInfo, userData);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#Register(long, int, ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd)
     */
    @Override
    public boolean Register(long requestId, int localId, RegisterCmd args) {
        // Starts as false so that a null args returns false early. In that case no timeout item is
        // added and the adapter is not called; otherwise the result is whatever the adapter's
        // Register returns.
        boolean bRet = false;
        if (args == null) return bRet;
        // Packs six int fields by position, the only way they reach the adapter: 0 countryCode, 1
        // areaCode, 2 osType, 3 reaskActiveCode, 4 enum_activecode_through, 5
        // enum_activecode_language. For example, countryCode 7, areaCode 12 and osType 2 give
        // intPara[0..2] = {7, 12, 2}. Swapping two assignments would move a value into another
        // slot.
        int[] intPara = new int[6];
        intPara[0] = args.countryCode;
        intPara[1] = args.areaCode;
        intPara[2] = args.osType;
        intPara[3] = args.reaskActiveCode;
        intPara[4] = args.enum_activecode_through;
        intPara[5] = args.enum_activecode_language;
        // The timeout item is added before the adapter call and whatever that call returns. A
        // false result therefore still leaves an item keyed by this requestId and localId.
        TimeoutManager.AddTimeoutItem(CONSTANTS.TIME_OUT_OnRegisterResponse, requestId, localId);
        // The five String fields go as separate arguments, while every int field of args travels
        // only inside intPara.
        bRet = Jucore.getInstance().getJucoreAdpApi().Register(requestId, localId,
                args.wholephoneNum,
                args.deviceModel,
                args.deviceOSVer,
                args.deviceName,
                args.publicKey,
                intPara);
        return bRet;
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#RegisterDevice(long, int, ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd)
     */
    @Override
    public boolean RegisterDevice(long requestId, int localId, RegisterCmd args) {
        // Uses the same null guard and the same six-slot packing as Register; the two differ only
        // in the adapter method called.
        boolean bRet = false;
        if (args == null) return bRet;
        int[] intPara = new int[6];
        intPara[0] = args.countryCode;
        intPara[1] = args.areaCode;
        intPara[2] = args.osType;
        intPara[3] = args.reaskActiveCode;
        intPara[4] = args.enum_activecode_through;
        intPara[5] = args.enum_activecode_language;
        // Shares TIME_OUT_OnRegisterResponse with Register. Items from both kinds of request sit
        // under one response constant and are told apart only by requestId and localId.
        TimeoutManager.AddTimeoutItem(CONSTANTS.TIME_OUT_OnRegisterResponse, requestId, localId);
        bRet = Jucore.getInstance().getJucoreAdpApi().RegisterDevice(requestId,
                localId,
                args.wholephoneNum,
                args.deviceModel,
                args.deviceOSVer,
                args.deviceName,
                args.publicKey,
                intPara);
        return bRet;
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#RegisterPrimaryPhoneNumberWithDevice(long, int, java.lang.String, int, int, int)
     */
    @Override
    public boolean RegisterPrimaryPhoneNumberWithDevice(long requestId, int localId,
                                                        String userName,
                                                        int iUserType,
                                                        int cc,
                                                        int osType) {
        // Adds a timeout item under its own primary-number constant, then forwards the four values
        // unchanged. No command object is involved, so there is nothing to null-check.
        TimeoutManager.AddTimeoutItem(CONSTANTS.TIME_OUT_OnRegisterPrimaryPhoneNumberResponse, requestId, localId);
        return Jucore.getInstance().getJucoreAdpApi().RegisterPrimaryPhoneNumberWithDevice(requestId,
                localId,
                userName,
                iUserType,
                cc, osType);
    }

    /**
     * Unpacks RegisterEmailCmd into nine positional arguments with no null check, so args must be
     * non-null. Unlike Register, no timeout item is added before the call.
     */
    @Override
    public boolean RegisterEmail(long requestId, int localId, RegisterEmailCmd args) {
        return Jucore.getInstance().getJucoreAdpApi().RegisterEmail(requestId, localId,
                args.emailId,
                args.countryCode,
                args.osType,
                args.deviceModel,
                args.deviceOSVer,
                args.deviceName,
                args.reaskActiveCode,
                args.enum_activecode_language,
                args.showAccessCode);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#Activation(long, int, ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationCmd)
     */
    @Override
    public boolean Activation(long requestId, int localId, ActivationCmd args) {
        // args is dereferenced directly, so it must be non-null. The timeout item under
        // TIME_OUT_OnActivationResponse is added before the three fields are read and forwarded.
        TimeoutManager.AddTimeoutItem(CONSTANTS.TIME_OUT_OnActivationResponse, requestId, localId);
        return Jucore.getInstance().getJucoreAdpApi().Activation(requestId, localId,
                args.confirmCode,
                args.pushMsgToken,
                args.enum_pushProvider);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#ActivationDevice(long, int, ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationCmd)
     */
    @Override
    public boolean ActivationDevice(long requestId, int localId, ActivationCmd args) {
        // Uses the same timeout constant and the same three ActivationCmd fields as Activation;
        // only the adapter method differs.
        TimeoutManager.AddTimeoutItem(CONSTANTS.TIME_OUT_OnActivationResponse, requestId, localId);
        return Jucore.getInstance().getJucoreAdpApi().ActivationDevice(requestId, localId,
                args.confirmCode,
                args.pushMsgToken,
                args.enum_pushProvider);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#ActivatePrimaryPhoneNumberWithDevice(long, int, int, java.lang.String, int, int)
     */
    @Override
    public boolean ActivatePrimaryPhoneNumberWithDevice(long requestId, int localId,
                                                        int iUserType,
                                                        String userName,
                                                        int countryCode,
                                                        int confirmCode) {
        // Adds a timeout item, then forwards the four values in the order received: user type,
        // user name, country code, confirm code.
        TimeoutManager.AddTimeoutItem(CONSTANTS.TIME_OUT_OnActivatePrimaryPhoneNumberResponse, requestId, localId);
        return Jucore.getInstance().getJucoreAdpApi().ActivatePrimaryPhoneNumberWithDevice(
                requestId, localId, iUserType, userName, countryCode, confirmCode);

    }

    /**
     * Reads the same three fields as Activation but adds no timeout item; args must be non-null.
     */
    @Override
    public boolean ActivationEmail(long requestId, int localId, ActivationCmd args) {
        return Jucore.getInstance().getJucoreAdpApi().ActivationEmail(requestId, localId,
                args.confirmCode,
                args.pushMsgToken,
                args.enum_pushProvider);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#DeActive(long, int, int)
     */
    @Override
    public int DeActive(long requestId, int localId, int eDeRegReason) {
        // Returns the adapter's int result rather than a boolean, unlike most methods here. The
        // timeout item is added before the call.
        TimeoutManager.AddTimeoutItem(CONSTANTS.TIME_OUT_OnDeActiveResponse, requestId, localId);
        return Jucore.getInstance().getJucoreAdpApi().DeActive(requestId, localId, eDeRegReason);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#RegisterPhoneNumber(long, int, java.lang.String, int, int, int)
     */
    @Override
    public boolean RegisterPhoneNumber(long requestId, int localId, String phoneNumber,
                                       int iUserType,
                                       int cc,
                                       int osType) {
        // Takes the same parameter order as RegisterPrimaryPhoneNumberWithDevice, but forwards
        // without adding any timeout item.
        return Jucore.getInstance().getJucoreAdpApi().RegisterPhoneNumber(requestId, localId,
                phoneNumber,
                iUserType,
                cc,
                osType);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#ActivatePhoneNumber(long, int, int, java.lang.String, int, int)
     */
    @Override
    public boolean ActivatePhoneNumber(long requestId, int localId,
                                       int iUserType,
                                       String userName,
                                       int countryCode,
                                       int confirmCode) {
        // Takes the same argument order as ActivatePrimaryPhoneNumberWithDevice and forwards it
        // with no timeout item.
        return Jucore.getInstance().getJucoreAdpApi().ActivatePhoneNumber(requestId, localId,
                iUserType,
                userName,
                countryCode, confirmCode);
    }

    /**
     * Sends only the request identifiers, with no payload and no timeout item.
     */
    @Override
    public boolean UnregisterPrimaryPhoneNumber(long requestId, int localId) {
        return Jucore.getInstance().getJucoreAdpApi().UnregisterPrimaryPhoneNumber(requestId, localId);
    }

    /**
     * Forwards the two numeric codes, the two country names and the phone number in declaration
     * order, with no checking here.
     */
    @Override
    public boolean CheckActivaterUser(long requestId,
                                      int localId,
                                      int countryCode,
                                      int cellCode,
                                      String countryName,
                                      String cellCountryName,
                                      String phoneNumber) {
        return Jucore.getInstance().getJucoreAdpApi().CheckActivaterUser(requestId,
                localId,
                countryCode,
                cellCode,
                countryName,
                cellCountryName,
                phoneNumber);
    }

    /**
     * Unpacks ActivatePaswordCmd into nine values passed by position, ending with userId and
     * password. args must be non-null, and no timeout item is added.
     */
    @Override
    public boolean ActivationPassword(long requestId, int localId, ActivatePaswordCmd args) {
        return Jucore.getInstance().getJucoreAdpApi().ActivationPassword(requestId,
                localId,
                args.countryCode,
                args.devicePushMsgToken,
                args.enum_android_push_provider,
                args.osType,
                args.deviceModel,
                args.deviceOSVer,
                args.deviceName,
                args.userId,
                args.password);
    }

    /**
     * iAuthType and bHasPass are passed as the ints given; this method neither checks nor converts
     * them.
     */
    @Override
    public boolean LinkEmailAccount(long requestId, int localId, String emailAdd, String emailId, int iAuthType, int bHasPass) {
        return Jucore.getInstance().getJucoreAdpApi().LinkEmailAccount(requestId, localId, emailAdd,
                emailId,
                iAuthType,
                bHasPass);
    }

    /**
     * Passes only the identifiers; any result data is produced by the adapter, not returned here
     * beyond the boolean.
     */
    @Override
    public boolean QueryBindedEmail(long requestId, int localId) {
        return Jucore.getInstance().getJucoreAdpApi().QueryBindedEmail(requestId, localId);
    }

    /**
     * Forwards both password strings, cmdSeq, the storeNewPassword int flag and the two device
     * strings exactly as received.
     */
    @Override
    public boolean ChangeAppPassword(long requestId, int localId, String oldPwd, String newPwd, long cmdSeq, int storeNewPassword,
                                     String deviceInfo, String deviceOsVer) {
        return Jucore.getInstance().getJucoreAdpApi().ChangeAppPassword(requestId, localId, oldPwd, newPwd, cmdSeq, storeNewPassword, deviceInfo, deviceOsVer);
    }

    /**
     * emailId is forwarded as-is; unlike registration, nothing is recorded with TimeoutManager.
     */
    @Override
    public boolean UnregisterEmail(long requestId, int localId, String emailId) {
        return Jucore.getInstance().getJucoreAdpApi().UnregisterEmail(requestId, localId, emailId);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#RegistPushToken(long, int, java.lang.String, int)
     */
    @Override
    public boolean RegistPushToken(long requestId,
                                   int localId,
                                   String pushMsgToken,
                                   int enum_pushProvider) {
        // Forwards the token and the provider enum value unchanged, and returns the adapter's
        // boolean.
        return Jucore.getInstance().getJucoreAdpApi().RegistPushToken(requestId,
                localId,
                pushMsgToken,
                enum_pushProvider);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#Login(long, int, ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd)
     */
    @Override
    public int Login(long requestId, int localId, LoginCmd args) {
        // Returns the adapter's int result. It reads three LoginCmd fields, so args must be
        // non-null, and adds no timeout item.
        return Jucore.getInstance().getJucoreAdpApi().Login(requestId,
                localId,
                args.enum_PRESENCE,
                args.presenceMessage,
                args.timeZone);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#GetConfigPropertyList(long, int, java.lang.String)
     */
    @Override
    public boolean GetConfigPropertyList(long requestId,
                                         int localId,
                                         String usernamePasswordConfigPropertyString) {
        // The single string argument is forwarded untouched; any parsing happens beyond this
        // method.
        return Jucore.getInstance().getJucoreAdpApi().GetConfigPropertyList(requestId,
                localId,
                usernamePasswordConfigPropertyString);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#BindSocialAccount(long, int, ws.cysano.im.JucoreAdp.Types.DataStructs.BindSocialAccountCmd)
     */
    @Override
    public boolean BindSocialAccount(long requestId,
                                     int localId,
                                     BindSocialAccountCmd args) {
        // Reads mySocialID and socialType from args, which must therefore be non-null.
        return Jucore.getInstance().getJucoreAdpApi().BindSocialAccount(requestId,
                localId,
                args.mySocialID,
                args.socialType);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#DownloadFriendList(long, int, boolean)
     */
    @Override
    public boolean DownloadFriendList(long requestId, int localId, boolean bForceDownload) {
        // bForceDownload is passed through; this class holds no cached list that could answer the
        // request itself.
        return Jucore.getInstance().getJucoreAdpApi().DownloadFriendList(requestId,
                localId,
                bForceDownload);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#DeleteFriends(long, int, long[], int)
     */
    @Override
    public boolean DeleteFriends(long requestId,
                                 int localId,
                                 long[] usersToDel,
                                 int numUserToDel) {
        // Writes the current call stack through FileLogger before anything else. Every delete
        // request therefore leaves a record of its caller, even when the adapter call later fails.
        FileLogger.logStackTrace();
        // The timeout item is added after the stack log and before the request is issued.
        TimeoutManager.AddTimeoutItem(CONSTANTS.TIME_OUT_OnDeleteFriendsResponse, requestId, localId);
        // numUserToDel is passed apart from the array, and this method never compares it with
        // usersToDel.length.
        return Jucore.getInstance().getJucoreAdpApi().DeleteFriends(requestId,
                localId,
                usersToDel,
                numUserToDel);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#QuerySystemContacts(long, int, java.util.Vector)
     */
    @Override
    public boolean QuerySystemContacts(long requestId,
                                       int localId,
                                       Vector<SystemContactElement> contacts) {
        // Adds the timeout item, then passes the Vector reference itself; this method makes no
        // copy of it.
        TimeoutManager.AddTimeoutItem(CONSTANTS.TIME_OUT_OnQuerySystemContactsResponse, requestId, localId);
        return Jucore.getInstance().getJucoreAdpApi().QuerySystemContacts(requestId,
                localId, contacts);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#QuerySocialContacts(long, int, java.util.Vector)
     */
    @Override
    public boolean QuerySocialContacts(long requestId, int localId,
                                       Vector<SocialContactElement> contacts) {
        // Forwards the social contact Vector as received, with no timeout item, unlike the
        // system-contact query.
        return Jucore.getInstance().getJucoreAdpApi().QuerySocialContacts(requestId,
                localId,
                contacts);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#AddToFriendList(long, int, java.util.Vector)
     */
    @Override
    public boolean AddToFriendList(long requestId, int localId, Vector<UserItem> users) {
        // Passes the UserItem Vector reference unchanged; an empty Vector is forwarded like any
        // other.
        return Jucore.getInstance().getJucoreAdpApi().AddToFriendList(requestId,
                localId,
                users);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#SearchUser(long, int, int, java.lang.String)
     */
    @Override
    public boolean SearchUser(long requestId,
                              int localId,
                              int SearchType,
                              String UserInfo) {
        // Only this type-and-text overload adds a timeout item; the Vector overload below calls
        // the adapter directly.
        TimeoutManager.AddTimeoutItem(CONSTANTS.TIME_OUT_OnSearchUserResponse, requestId, localId);
        return Jucore.getInstance().getJucoreAdpApi().SearchUser(requestId, localId,
                SearchType, UserInfo);
    }


    @Override
    public boolean SearchUser(long requestId, int localId, Vector<search_item> search_items) {
        // Overload taking several search_item entries at once, forwarded as one Vector with no
        // timeout item.
        return Jucore.getInstance().getJucoreAdpApi().SearchUser(requestId, localId, search_items);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#PostMyPositon(long, int, float, float, java.lang.String, int)
     */
    @Override
    public boolean PostMyPositon(long requestId, int localId,
                                 float latitude,
                                 float longitude, String address, int precision) {
        // Latitude, longitude, address and precision are forwarded as given, with no range checks
        // on the float coordinates.
        return Jucore.getInstance().getJucoreAdpApi().PostMyPositon(requestId, localId,
                latitude,
                longitude,
                address,
                precision);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#FindNearbyFriends(long, int, float, float)
     */
    @Override
    public boolean FindNearbyFriends(long requestId,
                                     int localId, float latitude,
                                     float longitude) {
        // Coordinates go to the adapter unchanged; no timeout item is added.
        return Jucore.getInstance().getJucoreAdpApi().FindNearbyFriends(requestId,
                localId, latitude, longitude);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#FindNearbyUsers(long, int, float, float)
     */
    @Override
    public boolean FindNearbyUsers(long requestId, int localId,
                                   float latitude,
                                   float longitude) {
        // Same arguments as FindNearbyFriends; only the adapter method differs.
        return Jucore.getInstance().getJucoreAdpApi().FindNearbyUsers(requestId,
                localId, latitude, longitude);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#UpdateMyProfile(long, int, ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo)
     */
    @Override
    public boolean UpdateMyProfile(long requestId, int localId,
                                   UserProfileInfo profileInfo) {
        // Adds the timeout item, then passes the whole UserProfileInfo object rather than
        // unpacking its fields.
        TimeoutManager.AddTimeoutItem(CONSTANTS.TIME_OUT_OnUpdateMyProfileResponse, requestId, localId);
        return Jucore.getInstance().getJucoreAdpApi().UpdateMyProfile(requestId,
                localId, profileInfo);

    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#UpdateMyHeadImg(long, int, java.lang.String)
     */
    @Override
    public boolean UpdateMyHeadImg(long requestId, int localId, String headImgData) {
        // getBytes encodes with the platform default charset, while length counts UTF-16 chars.
        // The two numbers agree only when every char encodes to one byte. For example, "abc"
        // yields 3 bytes and length 3, but "é" under UTF-8 yields 2 bytes and length 1.
        // headImgData must be non-null.
        TimeoutManager.AddTimeoutItem(CONSTANTS.TIME_OUT_OnUpdateMyHeadImageResponse, requestId, localId);
        return Jucore.getInstance().getJucoreAdpApi().UpdateMyHeadImg(requestId,
                localId, headImgData.getBytes(), headImgData.length());
    }

    @Override
    public boolean UpdateGroupHeadImg(long requestId, int localId, String headImgData, long ownerId) {
        // Does the same string-to-bytes conversion as UpdateMyHeadImg and adds ownerId, but adds
        // no timeout item.
        return Jucore.getInstance().getJucoreAdpApi().UpdateGroupHeadImg(requestId,
                localId, headImgData.getBytes(), headImgData.length(), ownerId);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#UpdateMyPublicKey(long, int, java.lang.String)
     */
    @Override
    public boolean UpdateMyPublicKey(long requestId, int localId, String PublicKeyData) {
        // The key goes to the adapter as a String, whereas head images are converted to bytes
        // first.
        return Jucore.getInstance().getJucoreAdpApi().UpdateMyPublicKey(requestId,
                localId, PublicKeyData);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#DownloadProfile(long, int, long)
     */
    @Override
    public boolean DownloadProfile(long requestId, int localId, long userId) {
        // Passes only the target userId; no timeout item is added.
        return Jucore.getInstance().getJucoreAdpApi().DownloadProfile(requestId,
                localId, userId);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#DownloadHeadImg(long, int, long)
     */
    @Override
    public boolean DownloadHeadImg(long requestId, int localId, long userId) {
        // Same shape as DownloadProfile, calling the adapter's head-image method instead.
        return Jucore.getInstance().getJucoreAdpApi().DownloadHeadImg(requestId,
                localId, userId);
    }


    @Override
    public boolean QueryFriendListPresence(long requestId, int localId) {
        // Queries presence for the whole friend list, in contrast to QueryFriendsPresence, which
        // takes explicit ids.
        return Jucore.getInstance().getJucoreAdpApi().QueryFriendListPresence(requestId, localId);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#QueryFriendsPresence(long, int, long[], int)
     */
    @Override
    public boolean QueryFriendsPresence(long requestId,
                                        int localId,
                                        long[] users,
                                        int numberToQuery) {
        // numberToQuery is passed separately and is not checked here against users.length.
        return Jucore.getInstance().getJucoreAdpApi().QueryFriendsPresence(requestId, localId, users, numberToQuery);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#AddGroup(long, int, ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupCmd)
     */
    @Override
    public boolean AddGroup(long requestId, int localId, AddGroupCmd args) {
        // Adds the timeout item, then unpacks five AddGroupCmd fields, including the member list
        // and the add-to-friend-list flag. args must be non-null.
        TimeoutManager.AddTimeoutItem(CONSTANTS.TIME_OUT_OnAddGroupResponse, requestId, localId);
        return Jucore.getInstance().getJucoreAdpApi().AddGroup(requestId, localId,
                args.groupName,
                args.publicKey,
                args.enum_group_type,
                args.userToAdd,
                args.bAddtoFriendList);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#DeleteGroup(long, int, long)
     */
    @Override
    public boolean DeleteGroup(long requestId, int localId, long groupId) {

        // The timeout item is added before the delete request is sent, so it exists even if the
        // adapter returns false.
        TimeoutManager.AddTimeoutItem(CONSTANTS.TIME_OUT_OnDeleteGroupResponse, requestId, localId);

        return Jucore.getInstance().getJucoreAdpApi().DeleteGroup(requestId, localId, groupId);
    }

    @Override
    public boolean UpdateGroupName(long requestId, int localId, long groupId, String name) {

        // Uses its own response constant, so a rename is tracked apart from deletes and member
        // updates.
        TimeoutManager.AddTimeoutItem(CONSTANTS.TIME_OUT_OnUpdateGroupNameResponse, requestId, localId);
        return Jucore.getInstance().getJucoreAdpApi().UpdateGroupName(requestId, localId, groupId, name);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#UpdateGroupUsers(long, int, long, java.util.Vector, long[], int)
     */
    @Override
    public boolean UpdateGroupUsers(long requestId, int localId,
                                    long groupId, Vector<GroupContact> contacts,
                                    long[] removedUserList,
                                    int numUsersToRemove) {

        // The added contacts and the removed-user array both go in one request under a single
        // timeout item.
        TimeoutManager.AddTimeoutItem(CONSTANTS.TIME_OUT_OnUpdateGroupUsersResponse, requestId, localId);

        // numUsersToRemove is forwarded alongside removedUserList without being checked against
        // its length.
        return Jucore.getInstance().getJucoreAdpApi().UpdateGroupUsers(requestId, localId,
                groupId,
                contacts,
                removedUserList,
                numUsersToRemove);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#DownloadGroup(long, int, long)
     */
    @Override
    public boolean DownloadGroup(long requestId, int localId, long groupId) {
        // Passes only the groupId, with no timeout item.
        return Jucore.getInstance().getJucoreAdpApi().DownloadGroup(requestId, localId,
                groupId);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#GetGroupOwner(long, int, long)
     */
    @Override
    public boolean GetGroupOwner(long requestId, int localId,
                                 long groupId) {
        // Same shape as DownloadGroup, with no timeout item.
        return Jucore.getInstance().getJucoreAdpApi().GetGroupOwner(requestId, localId,
                groupId);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#QuitGroup(long, int, long)
     */
    @Override
    public boolean QuitGroup(long requestId, int localId,
                             long groupId) {
        // Adds a timeout item under TIME_OUT_OnQuitGroupResponse before forwarding the groupId.
        TimeoutManager.AddTimeoutItem(CONSTANTS.TIME_OUT_OnQuitGroupResponse, requestId, localId);
        return Jucore.getInstance().getJucoreAdpApi().QuitGroup(requestId, localId, groupId);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#SetPresence(int, java.lang.String)
     */
    @Override
    public boolean SetPresence(int presenceType, String presenceMessage) {
        // Takes no request identifiers, so no timeout item could be keyed for it; the adapter's
        // result is returned as is.
        return Jucore.getInstance().getJucoreAdpApi().SetPresence(presenceType, presenceMessage);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#Logout()
     */
    @Override
    public boolean Logout() {
        // Has no arguments and returns the adapter's boolean directly.
        return Jucore.getInstance().getJucoreAdpApi().Logout();
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#Ping(int)
     */
    @Override
    public PingRespond Ping(int clientId) {
        // Returns the adapter's PingRespond object unchanged, with no wrapping here.
        return Jucore.getInstance().getJucoreAdpApi().Ping(clientId);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#IsConnected()
     */
    @Override
    public boolean IsConnected() {
        // Connection state is read from the adapter on each call rather than kept in this class.
        return Jucore.getInstance().getJucoreAdpApi().IsConnected();
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#IsConnecting()
     */
    @Override
    public boolean IsConnecting() {
        // Like IsConnected, asks the adapter afresh each time.
        return Jucore.getInstance().getJucoreAdpApi().IsConnecting();
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#RtcLogin(java.lang.String)
     */
    @Override
    public boolean RtcLogin(String webAuthToken) {
        // Forwards the token string without inspecting it.
        return Jucore.getInstance().getJucoreAdpApi().RtcLogin(webAuthToken);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#SetTopPriorityServer(java.lang.String, int)
     */
    @Override
    public boolean SetTopPriorityServer(String sipProxyServer, int port) {
        // The proxy host and port are forwarded unchanged, with no validation of the port range.
        return Jucore.getInstance().getJucoreAdpApi().SetTopPriorityServer(sipProxyServer, port);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#AppDidBecomeActive()
     */
    @Override
    public boolean AppDidBecomeActive() {
        // Forwards the lifecycle event and returns the adapter's result.
        return Jucore.getInstance().getJucoreAdpApi().AppDidBecomeActive();

    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#AppDidEnterBackground()
     */
    @Override
    public boolean AppDidEnterBackground() {
        // Counterpart of AppDidBecomeActive, forwarded the same way.
        return Jucore.getInstance().getJucoreAdpApi().AppDidEnterBackground();
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#SetNetworkChange(int, int)
     */
    @Override
    public boolean SetNetworkChange(
            int enum_newNetworkType,
            int enum_newNetworkSubtype
    ) {
        // The interface name SetNetworkChange maps onto the adapter's OnNetworkChange. Both enum
        // ints are passed in the same order.
        return Jucore.getInstance().getJucoreAdpApi().OnNetworkChange(enum_newNetworkType, enum_newNetworkSubtype);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#SetDataUsageMonitorNetworkType(int)
     */
    @Override
    public boolean SetDataUsageMonitorNetworkType(int enum_NetworkType) {
        // Selects which network type the adapter's usage monitor uses; the int goes through
        // unchanged.
        return Jucore.getInstance().getJucoreAdpApi().SetDataUsageMonitorNetworkType(enum_NetworkType);
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#GetDataUsageMonitorNetworkStats(int)
     */
    @Override
    public TransmitStatictics GetDataUsageMonitorNetworkStats(int enum_NetworkType) {
        // Set to null first, then replaced by the adapter's array.
        long[] ret = null;
        // The array must be non-null and hold at least two elements, or the reads below throw.
        ret = Jucore.getInstance().getJucoreAdpApi().GetDataUsageMonitorNetworkStats(enum_NetworkType);
        TransmitStatictics transmitStatictics = new TransmitStatictics();
        // Index 0 is taken as bytes sent and index 1 as bytes received. For example, {1200, 3400}
        // gives sentBytes 1200 and receivedBytes 3400.
        transmitStatictics.sentBytes = ret[0];
        transmitStatictics.receivedBytes = ret[1];
        return transmitStatictics;
    }

    /* (non-Javadoc)
     * @see ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase#ResetDataUsageMonitorNetworkStats(int, int)
     */
    @Override
    public boolean ResetDataUsageMonitorNetworkStats(int enum_NetworkType, int qosClass) {
        // Passes both the network type and qosClass, whereas reading the stats takes only the
        // network type.
        return Jucore.getInstance().getJucoreAdpApi().ResetDataUsageMonitorNetworkStats(enum_NetworkType, qosClass);
    }

    /**
     * The boolean is forwarded unchanged to the adapter.
     */
    @Override
    public boolean EnableSpeaker(boolean is) {
        return Jucore.getInstance().getJucoreAdpApi().EnableSpeaker(is);
    }


    /**
     * Forwards the phone number string to unregister, with no timeout item.
     */
    @Override
    public boolean UnregisterSecondPhoneNumber(long requestId, int localId, String phoneNum) {

        return Jucore.getInstance().getJucoreAdpApi().UnregisterSecondPhoneNumber(requestId, localId, phoneNum);
    }

    /**
     * Passes only the identifiers; no timeout item is added.
     */
    @Override
    public boolean QueryRegistedPhoneNumber(long requestId, int localId) {
        return Jucore.getInstance().getJucoreAdpApi().QueryRegistedPhoneNumber(requestId, localId);
    }

    /**
     * Removes the whole list through the adapter, unlike DeleteFriends, which takes explicit ids
     * and adds a timeout item.
     */
    @Override
    public boolean DeleteFriendList(long requestId, int localId) {
        return Jucore.getInstance().getJucoreAdpApi().DeleteFriendList(requestId, localId);
    }

    @Override
    public boolean SetupBuddyPair(long requestId, int localId, String buddyContactId, UserItem secondBuddyUseritem) {
        // Takes userId, publicUserID and displayName from secondBuddyUseritem, so it must be
        // non-null.
        return Jucore.getInstance().getJucoreAdpApi().SetupBuddyPair(requestId, localId, buddyContactId,
                secondBuddyUseritem.userId, secondBuddyUseritem.publicUserID, secondBuddyUseritem.displayName);
    }

    @Override
    public boolean QueryPublicID(long requestId, int localId, long userId) {
        // Forwards the numeric userId for lookup.
        return Jucore.getInstance().getJucoreAdpApi().QueryPublicID(requestId, localId, userId);
    }

    @Override
    public boolean DeleteMyHeadImg(long requestId, int localId) {
        // Adds a timeout item under its own delete constant, separate from the update-image
        // constant.
        TimeoutManager.AddTimeoutItem(CONSTANTS.TIME_OUT_OnDeleteMyHeadImageResponse, requestId, localId);
        return Jucore.getInstance().getJucoreAdpApi().DeleteMyHeadImg(requestId, localId);
    }

    @Override
    public boolean UpdateMyNotificationSetting(long requestId, int localId, UserNotificationSetting setting) {
        // Unpacks five UserNotificationSetting fields in fixed order: message alert, message
        // sound, group alert, group sound, badge flag. setting must be non-null.
        return Jucore.getInstance().getJucoreAdpApi().UpdateMyNotificationSetting(requestId, localId,
                setting.msgPushAlertState, setting.msgPushAlertSoundState, setting.groupMsgPushAlertState,
                setting.groupMsgPushAlertSoundState, setting.msgBadgeOnAppIconFlag);
    }

    @Override
    public boolean DeleteContact(long requestId, int localId, Vector<String> contactId, boolean deleteInboxMessage) {
        // deleteInboxMessage applies to every id in the contactId Vector, since only one flag is
        // passed.
        return Jucore.getInstance().getJucoreAdpApi().DeleteContact(requestId, localId, contactId, deleteInboxMessage);
    }

    @Override
    public boolean UpdateContactName(long requestId, int localId, Vector<JuContact> vJuContact) {
        // Passes the Vector of JuContact whole.
        return Jucore.getInstance().getJucoreAdpApi().UpdateContactName(requestId, localId, vJuContact);
    }

    @Override
    public boolean UpdateFriendName(long requestId, int localId, Vector<JuContact> vJuContact) {
        // Same shape as UpdateContactName, calling the adapter's friend-name method.
        return Jucore.getInstance().getJucoreAdpApi().UpdateFriendName(requestId, localId, vJuContact);
    }

    @Override
    public boolean TrackCallEvents(int userId, Vector<JuCallTrackEvent> vJuCallTrackEvent, String userToken, long timestamp) {
        // Takes an int userId, unlike the long ids used elsewhere, and carries no requestId or
        // localId.
        return Jucore.getInstance().getJucoreAdpApi().TrackCallEvents(userId, vJuCallTrackEvent, userToken, timestamp);
    }

    @Override
    public boolean NotifyPasswordWrongAlertByEmail(long requestId, int localId, String enum_activatemode, String application, String dataTime, String dayTime,
                                                   String device, String deviceOSVer, String iPAddress, String ispOperateType, int locale) {
        // Forwards eleven values positionally; all but the final int locale are strings passed
        // unchanged.
        return Jucore.getInstance().getJucoreAdpApi().NotifyPasswordWrongAlertByEmail(requestId, localId, enum_activatemode, application, dataTime, dayTime,
                device, deviceOSVer, iPAddress, ispOperateType, locale);
    }

    @Override
    public boolean SendEmail(long requestId, int localId, String enum_resetPasswordRegActMode, String application,
                             String fromName, String mailTitle, String mailContent, String email) {
        // Forwards the sender name, title, content and recipient strings in the order declared.
        return Jucore.getInstance().getJucoreAdpApi().SendEmail(requestId, localId,
                enum_resetPasswordRegActMode, application,
                fromName, mailTitle, mailContent, email);
    }

    @Override
    public boolean BlockSearchMe(long requestId, int localId, boolean blocked) {
        // The blocked flag is passed through unchanged.
        return Jucore.getInstance().getJucoreAdpApi().BlockSearchMe(requestId, localId, blocked);
    }

    @Override
    public boolean NotifyAlixpayPurchaseResult(long requestId,
                                               int localId,
                                               String productId,
                                               long orderId,
                                               String alixPayReceipt) {
        // orderId and the receipt string are forwarded together with the productId.
        return Jucore.getInstance().getJucoreAdpApi().NotifyAlixpayPurchaseResult(requestId, localId, productId,
                orderId, alixPayReceipt);
    }

    @Override
    public boolean QueryAlixpayReceipt(long requestId, int localId, long orderId) {
        // Looks up by orderId only.
        return Jucore.getInstance().getJucoreAdpApi().QueryAlixpayReceipt(requestId, localId, orderId);
    }

    @Override
    public boolean NotifyPaypalPurchaseResult(long requestId,
                                              int localId,
                                              String productId,
                                              int enum_simpleProduct,
                                              int purchaseType,
                                              String receiptStr) {
        // A fixed empty string is passed as the adapter's last argument, so callers of this method
        // cannot supply that value.
        return Jucore.getInstance().getJucoreAdpApi().NotifyPaypalPurchaseResult(requestId, localId, productId,
                enum_simpleProduct, purchaseType, receiptStr, "");
    }

    @Override
    public boolean QueryProductPurchased(long requestId, int localId, long orderId, String paypalPayerId) {
        // Forwards orderId and paypalPayerId unchanged.
        return Jucore.getInstance().getJucoreAdpApi().QueryProductPurchased(requestId, localId, orderId, paypalPayerId);
    }

    @Override
    public boolean GetNewProductReceipt(long requestId, int localId, String productId, String itemIdToExpire, long orderId,
                                        String paypalPayerId, int purchaseType, String receiptStr) {
        // Like NotifyPaypalPurchaseResult, always appends an empty string as the final adapter
        // argument.
        return Jucore.getInstance().getJucoreAdpApi().GetNewProductReceipt(requestId, localId, productId,
                itemIdToExpire, orderId, paypalPayerId, purchaseType, receiptStr, "");
    }

    @Override
    public boolean PurchaseByBrainTree(long requestId, int localId, BrainTreePurchaseParam param) {
        // Card fields are joined into one separator-delimited string
        String creditCardInfo = param.number + "|-separator-|" + param.cvv + "|-separator-|" + param.month + "|-separator-|" + param.year + "|-separator-|";
        // Every card field, including the year, is followed by the separator, so the string ends
        // with it. Fields A, B, C, D give
        // "A|-separator-|B|-separator-|C|-separator-|D|-separator-|". A null field becomes the
        // text "null" under Java string concatenation.
        return Jucore.getInstance().getJucoreAdpApi().PurchaseByBrainTree(requestId, localId, param.productId, param.isoCountryCode,
                param.quantity, param.amount, param.currency, param.couponId, param.couponCode, param.platform, creditCardInfo,
                param.deviceData, param.buyInfo, param.action, param.appScope);
    }
}
