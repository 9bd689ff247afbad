/*
 * Exposes a native client library to Java: the static initializer loads the library once, and
 * every other member is a native method whose body lives in that library, so the class keeps no
 * Java state of its own. Most methods are synchronized, so calls on one instance run one at a time
 * under its monitor. A group of cloud-storage, file and key helpers is not synchronized and can
 * run alongside them. Arguments go in as primitives, strings, arrays, Vectors and data-structure
 * objects, and a few methods take int arrays that native code can write into. The serializer and
 * deserializer calls take no handle, so the buffer they work on is held on the native side between
 * calls.
 */
package ws.cysano.im.JucoreAdp.AdaptorToJni.Api;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Types.DataStructs.DtNodeInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuCallTrackEvent;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PhoneNumber;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PushTargetUser;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SocialContactElement;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SystemContactElement;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.search_item;

/**
 * Has no fields, so instances differ only as monitors. A synchronized method locks the instance it
 * is called on, so two instances never exclude each other's calls, even though both reach the same
 * loaded library.
 */
public class JucoreAdpApi {

    // Loads the native library; a missing library is only reported, not rethrown
    static {
        // Only UnsatisfiedLinkError is caught. A SecurityException or other runtime exception from
        // loadLibrary escapes the initializer and surfaces as ExceptionInInitializerError on first
        // use of the class.
        try {
            // loadLibrary maps "Cysano" to the platform file name, for example libCysano.so on
            // Android or Linux. This block runs once at class initialization, before any instance
            // exists, so all instances share the one loaded library.
            System.loadLibrary("Cysano");
        } catch (UnsatisfiedLinkError e) {
            // Class initialization still completes after this, so the failure shows up later: the
            // first native method called throws UnsatisfiedLinkError at that call.
            System.err.println("WARNING: Could not load library Cysano!");
        }
    }

    /**
     * Like most methods here, it holds this instance's monitor for the whole native call. A slow
     * call on one thread therefore makes every other synchronized call on the same instance wait,
     * including the log methods further down.
     */
    public synchronized native long AllocMessageID();

    /**
     * The six callback parameters are typed only as Object, so the compiler accepts any object in
     * any position, and swapping two of them still compiles. The int array is passed by reference,
     * not copied, so native code can write into its elements and the caller sees the change after
     * return. If a callback calls back into this instance from another thread while a synchronized
     * call holds the monitor, that thread waits. A callback on the same thread re-enters freely,
     * as Java monitors are reentrant.
     */
    public synchronized native int CreateJuClient(Object jucliCb, Object jummCb, Object jupnCb, Object juftCb, Object juCloudCb, Object juS3Cb, String DeviceID, boolean enableIpv6,
            String appKey, int[] size);

    public synchronized native boolean DestroyJuClient();

    public synchronized native boolean CreateSession(long msgid, DtNodeInfo dtnode);

    public synchronized native boolean JoineSession(long msgid, DtNodeInfo dtnode);

    public synchronized native boolean LeaveSession();

    public synchronized native boolean Connect(String hostname, int hostport);

    public synchronized native boolean Disconnect();

    public synchronized native boolean Close();

    public synchronized native boolean IsConnected();

    public synchronized native boolean IsConnecting();

    public synchronized native boolean CreateUpload(long fileID, long msgID, int timeout);

    public synchronized native boolean StartUpload();

    public synchronized native boolean PauseUploadTransfer();

    public synchronized native boolean ResumeUploadTransfer();

    /**
     * The byte count travels separately from the array, and nothing in Java checks size against
     * data.length; the native side receives both as given.
     */
    public synchronized native int UploadData(int fileid, byte[] data, int size);

    public synchronized native boolean CloseUpload();

    public synchronized native boolean CreateDownload(long fileID, long jmsgID, int timeout);

    public synchronized native boolean DownloadData(long fileid, int timeout);

    public synchronized native boolean StartDownload(int fileid);

    public synchronized native boolean PauseDownloadTransfer();

    public synchronized native boolean ResumeDownloadTransfer();

    public synchronized native boolean CloseDownload();

    /**
     * Overloaded by the next declaration, and the compiler picks between them by the first
     * argument: a long here, a long[] there. Argument order also differs: cliID comes first here
     * but second there, and crc32 is long here but int there, so moving a call between the two
     * takes more than changing its first argument.
     */
    public synchronized native boolean SendMsgToUser(long cliID, int fileID, long toUserID,
            int nNeedAck, int timeout, long msgID, byte[] data, long crc32,
            byte[] extend);

    public synchronized native boolean SendMsgToFriends(int fileID, long cliID, int jsubtype,
            int needack, long msgID, byte[] data, long crc32, byte[] aesKey);

    /**
     * With crc32 typed int here, a long checksum needs a cast, which keeps only the low 32 bits,
     * so 0xFFFFFFFFL becomes -1.
     */
    public synchronized native boolean SendMsgToUser(long[] uids, long cliID, int jmsgtype,
            long fileSessionID, int needack, int crc32, long msgID, byte[] data, long reserve,
            byte[] extend);

    public synchronized native boolean SendMsgExToUser(long cliId, int fileId, long jdestUserId,
            int jsubtype, int timeout, long jmsgId, byte[] msgdata, long crc32, byte[] extend,
            int needAck, int msgType, String title, String desc, String result, String link);

    public synchronized native boolean SetupBuddyPair(long cliId, int fileId, String creator,
            long peer, long creatorId, String source);

    /**
     * Follows the same pattern as SendMsgToUser: a long first argument selects this form and a
     * long[] selects the next one. The positions of cliID and crc32 shift between the two
     * overloads in the same way.
     */
    public synchronized native boolean SignalingMessage(long cliId, int fileId, long jdestUserId,
            int jsubtype, int timeout, long jmsgId, byte[] msgdata, long crc32, byte[] extend);

    public synchronized native boolean SignalingMessage(long[] uids, long cliID, int jmsgtype,
            long fileSessionID, int needack, int crc32, long msgID, byte[] data, long reserve,
            byte[] extend);

    public synchronized native boolean SendMsgToGroup(long cliID, int fileSessionID, int jdesttype,
            long jdestID, int crc32, int jmsgtype, long msgID, byte[] data, long reserve,
            byte[] extend);

    public synchronized native boolean SendMsgToFollowers(int fileSessionID, long msgId,
            int jmsgtype, int crc32, long fid, byte[] data, long cliID, byte[] extend);

    public synchronized native boolean SendEmail(long cliID, int fileSessionID, String emailAccount, String mailPassword, String serviceProvider, String userName, String message, String fileName);

    public synchronized native boolean BindSocialAccount(long cliId, int requestId, long socialUserId, int musrid);

    public synchronized native long CreateVoiceStream(Object juvoicecallback, byte[] extenddata);

    public synchronized native boolean SubscribeVoiceStream(long toUserId, long cliId, Object juvoicecallback, byte[] extenddata, long subMsgId, long jmsgId, boolean isSendPeerStatus, boolean isDelayRequest);

    public synchronized native long CreateVoiceStreamWithCodec(Object juVoiceCallBack, byte[] exData, int codecRate);

    /**
     * Coordinates arrive as float, which keeps about seven significant digits. Near 37 degrees the
     * float step is 2^-18, about 0.0000038 degrees, and near 122 it is 2^-17, so a double location
     * loses precision when narrowed for this call.
     */
    public synchronized native boolean PostMyPositon(long cliId, int requestId, float aLatitude,
            float aLongitude, String aAddress, int aType);

    public synchronized native boolean FindNearbyUsers(long cliId, int requestId, float aLatitude,
            float aLongitude);

    public synchronized native boolean FindNearbyFriends(long nCliId, int aRequestId,
            float aLatitude, float aLongitude);

    public synchronized native boolean CheckNumberStatus(long aCliId, int aRequestId, int aType,
            int aCountryCode, int aPhoneNumberType, String aPhoneNumber);

    public synchronized native boolean LockSelectedNumber(long aCliId, int aRequestId, int aCountryCode, int aPhoneNumberType, String aPhoneNumbers, int aNumberOfNumbers);

    public synchronized native boolean RegisterPhoneNumber(long aCliId, int aRequestId,
            String aUserName, int aCountryCode, int aPhoneNumberType, int aNumberOfNumbers);

    public synchronized native boolean ActivatePrimaryPhoneNumberWithDevice(long aCliId,
            int aRequestId, int aPhoneNumberType, String aPhoneNumber, int aActivationCode, int aValidation);

    public synchronized native boolean RegisterPrimaryPhoneNumberWithDevice(long aCliId,
            int aRequestId, String aDeviceId, int aCountryCode, int aPhoneNumberType, int aNumberOfNumbers);

    public synchronized native boolean UnregisterPrimaryPhoneNumber(long cliId, int requestId);

    public synchronized native boolean ActivatePhoneNumber(long aCliId, int aRequestId,
            int aType, String aDeviceId, int aActivationCode, int aValidation);

    public synchronized native boolean UnregisterSecondPhoneNumber(long aCliId, int aRequestId,
            String aDeviceId);

    /**
     * Takes an int array for the same reason as CreateJuClient: native code can store into its
     * elements, and the caller reads them after the call returns.
     */
    public synchronized native boolean Register(long cliId, int requestId, String viaNumber,
            String username, String password, String confirmpassword, String deviceid,
            int[] outFileSessionID);

    public synchronized native boolean NotifyAlixpayPurchaseResult(long cliId, int fileSessionID,
            String trxid, long userid, String result);

    public synchronized native boolean QueryAlixpayReceipt(long cliId, int fileSessionID, long userID);

    /**
     * price is a float, so a decimal amount is carried only as the nearest float value: 19.99
     * becomes 19.9899997711..., which matters wherever the amount is compared or rounded.
     */
    public synchronized native boolean PurchaseByBrainTree(long cliId, int fileSessionID,
            String type, String nonce, int quantity, float price, String productID, long userID,
            long userSize, String type2, String billingCountry, String billingPostCode,
            String customerID, String appFrag, String extraInfo);

    public synchronized native boolean QueryProductPurchased(long cliId, int fileSessionID,
            long userSize, String type);

    /**
     * outFileSessionID is an int array that native code can write into, as in Register.
     */
    public synchronized native boolean RegisterDevice(long cliId, int fileSessionID,
            String clientdescription, String simid, String softwareversion, String deviceid,
            String publicKey, int[] outFileSessionID);

    public synchronized native boolean CheckActivaterUser(long enumId, int sessionId,
            int accountType, int identifierType, String deviceuid, String phoneIdentify,
            String phoneType);

    public synchronized native boolean RegistPushToken(long enumId, int sessionId,
            String facebookGeneratedUserId, int accountType);

    public synchronized native boolean Activation(long cliId, int sessionid, int requesttype,
            String activation_code, int useridentify);

    public synchronized native boolean ActivationEmail(long cliId, int sessionId,
            int requesttype, String activation_code, int activation_status);

    public synchronized native boolean ActivationPassword(long cliId, int sessionId,
            int requesttype, String password_attempt_number, int security_question_id,
            int device_type, String create_password, String password_activation_code,
            String enterdevice_uid, long user_id, String old_password);

    public synchronized native boolean ActivationDevice(long cliId, int sessionId,
            int requesttype, String security_question_id, int device_type);

    public synchronized native boolean QueryRegistedPhoneNumber(long cliId, int requestId);

    public synchronized native boolean QueryPublicID(long cliId, int requestId, long userID);

    public synchronized native boolean SearchUser(long cliId, int requestId, int numberOfUsers,
            String sipid);

    /**
     * Overloads the previous SearchUser, and Java selects by argument count, three here against
     * four there.
     */
    public synchronized native boolean SearchUser(long cliId, int requestId, Vector<search_item> uids);

    /**
     * Vector methods lock the Vector itself, not this instance. Holding this instance's monitor
     * during the call therefore does not stop another thread from changing userItem while native
     * code reads it.
     */
    public synchronized native boolean AddToFriendList(long cliId, int requestId,
            Vector<UserItem> userItem);

    public synchronized native boolean AddGroup(long cliId, int requestId, String groupName,
            String desc, int uid, Vector<GroupContact> gc, boolean value);

    public synchronized native boolean QueryFriendListPresence(long cliId, int requestId);

    public synchronized native boolean UpdateFriendName(long cliId, int requestId,
            Vector<JuContact> jContact);

    /**
     * numberOfUsers is passed apart from userIDs, and nothing in Java ties it to userIDs.length.
     */
    public synchronized native boolean QueryFriendsPresence(long cliId, int requestId,
            long[] userIDs, int numberOfUsers);

    public synchronized native boolean UpdateMyProfile(long cliId, int requestId,
            UserProfileInfo msg);

    public synchronized native boolean DownloadProfile(long cliId, int requestId, long userIds);

    public synchronized native boolean DownloadFriendList(long cliId, int requestId, boolean flag);

    public synchronized native boolean DeleteFriendList(long cliId, int requestId);

    /**
     * numOfUsers and userIDs.length are independent arguments, as in QueryFriendsPresence.
     */
    public synchronized native boolean DeleteFriends(long cliId, int requestId, long[] userIDs,
            int numOfUsers);

    public synchronized native boolean DownloadGroup(long cliId, int requestId, long userID);

    public synchronized native boolean DeleteGroup(long cliId, int requestId, long userID);

    public synchronized native boolean GetGroupOwner(long cliId, int requestId, long userID);

    public synchronized native boolean UpdateGroupName(long cliId, int requestId, long userID,
            String name);

    /**
     * Three inputs describe users here, a Vector, an array and a count, and Java enforces no
     * relation between their sizes.
     */
    public synchronized native boolean UpdateGroupUsers(long cliId, int requestId, long userID,
            Vector<GroupContact> gc, long[] userIDs, int numOfUsers);

    public synchronized native boolean QuitGroup(long cliId, int requestId, long userID);

    public synchronized native boolean Heartbeat(boolean hasTimeSyncRequest);

    public synchronized native int Login(long cliId, int requestId, int loginType, String userName,
            String password);

    public synchronized native boolean RtcLogin(String account);

    public synchronized native boolean Logout();

    public synchronized native boolean SendCallSignal(long cliId, long msgId, long userid);

    public synchronized native boolean WTVoiceDataTransfer2Local(String transferFilePath,
            String localFilePath, byte[] bufAud, byte[] key);

    public synchronized native boolean WTVoiceDataLocal2Transfer(String filePath,
            String transferFilePath, byte[] bufAud, byte[] key);

    public synchronized native byte[] WTVoiceDataLocal2Buffer(String localFilePath, byte[] key);

    /**
     * dataLength is passed separately from voiceData, and Java does not compare it with
     * voiceData.length.
     */
    public synchronized native boolean WTVoiceDataBuffer2Local(String localFilePath,
            byte[] voiceData, int dataLength, byte[] key);

    public synchronized native int WTStopRecord();

    public synchronized native boolean WTPlayVoice(long nStreamId);

    public synchronized native boolean WTStopVoice(long nStreamId);

    public synchronized native boolean WTPauseVoice(long nStreamId);

    public synchronized native boolean DownloadHeadImg(long fileid, int cliid, long userid);

    /**
     * The path is passed as a byte array with its own length rather than as a String. Its
     * character encoding is therefore whatever the caller used to produce the bytes, and length is
     * not checked against the array.
     */
    public synchronized native boolean UpdateMyHeadImg(long fileid, int cliid, byte[] filepath,
            int length);

    public synchronized native boolean DeleteMyHeadImg(long fileid, int cliid);

    public synchronized native boolean UpdateGroupHeadImg(long fileid, int cliid, byte[] filepath,
            int length, long userId);

    public synchronized native boolean GetNewProductReceipt(long fileid, int cliId, String result,
            String address, long productID, String virtualType, int virtualPrice, String invoiceID, String invoiceType);

    public synchronized native boolean GetMyBalance(long fileid, int cliid);

    public synchronized native boolean SendMessage(long cliid, int fileID, int destUserID,
            long msgID, byte[] msgData, long crc32, byte[] extend, int nOption);

    public synchronized native boolean RegisterEmail(long cliId, int requestId,
            String emailaccount, int usersex, int useremailboxtype, String token, String name,
            String current_email_address, int country_code, int phone_country_code, int user_id );

    public synchronized native boolean LinkEmailAccount(long cliId, int requestId,
            String emailAddress, String password, int accountType, int countryCode);

    public synchronized native boolean ConfirmOfflineMsgDelivered(long cliid,
            long deliverlistvector);

    public synchronized native boolean UpdateMyNotificationSetting(long cliId, int fileId,
            boolean isOpenReceiveNotification, boolean isOpenMessagePreview,
            boolean isOpenSoundNotification, boolean isOpenVibrationNotification,
            boolean isOpenLightNotification);

    public synchronized native boolean TrialCallPlan(long cliId, int fileSessionID,
            String userName, String userPhoneNumber);

    public synchronized native boolean OrderVoiceMail(long cliId, int fileSessionID,
            int userPhoneNumber, int numberOfMailtype, String uVoiceMailContent, int subType);

    /**
     * outCallPSTNRequestId is an int array, the only argument through which native code can hand a
     * value back besides the boolean result.
     */
    public synchronized native boolean ApplyPSTNCallRequest(long cliId, int fileSessionID,
            long userName, String userPhoneNumber, String callReceiveNumber, String regionNumber,
            String timeInterval, String deviceNumber, boolean direction, String callCenter,
            String remark, String loactionNumber, String callControlInfo,
            boolean callStatusFeedback, int[] outCallPSTNRequestId);

    public synchronized native boolean DeleteContact(long cliId, int fileSessionID,
            Vector<String> userPhoneNumber, boolean isDeleteAll);

    public synchronized native boolean OnNetworkChange(int networkType, int jes);

    public synchronized native String CopyDeviceID();

    public synchronized native String Encrypt(String DataToEncrypt);

    public synchronized native boolean SendUDPPingRequest(String IP, int Port, int Timeout);

    public synchronized native PingRespond Ping(int timeout);

    /**
     * isE164 is a byte, not a boolean, so any value from -128 to 127 compiles. aCountryCode is
     * short while aCountryCode2 is long, so a long argument in the first of those positions needs
     * a cast.
     */
    public synchronized native Vector<String> BuildWholeNumbers(Vector<String> aNumbers,
            short aCountryCode, long aCountryCode2, byte isE164, String aPrefix);

    public synchronized native String BuildWholeNumber(String aNumber, short aNumberDirectCountryCode,
    long userId, byte isE164, String aPrefix, int aCountryCode);

    public synchronized native PhoneNumber ParseNumber(String aNumber, short aNumberDirectCountryCode,
            long userId, byte isE164, String aPrefix, int aCountryCode);

    /**
     * Returns short, the type taken by the formatting and validation methods below, so the result
     * passes straight to them. An int does not pass implicitly, because method calls allow no
     * implicit narrowing: GetInternationalPrefix(44) fails to compile and needs (short) 44.
     * Casting an int above 32767 wraps, so (short) 40000 becomes -25536.
     */
    public synchronized native short GetCountryCode(String aNumber);

    /**
     * Get international prefix of a country
     *
     * @param countryCode An interger presents a country
     */
    public synchronized native String GetInternationalPrefix(short countryCode);

    public synchronized native String MD5String(String DataToMD5);

    public synchronized native String MD5Digest(String str);

    public synchronized native String GetLoginToken();

    /**
     * Not synchronized, unlike most methods here. It runs without this instance's monitor, so it
     * neither waits for nor blocks synchronized calls, and several calls can run at once on
     * different threads.
     */
    public native String S3Upload(String szUrl, String szAddr, int nPort,
                                  int nUid, String szBucket, boolean bEncrypt,
                                  String szPath, int nSecs, int nDelFlag,
                                  boolean isReducedRedundancy, boolean isReportProcess);

    public native boolean S3Download(String szUrl, String szLocalPath, String szObject,
                                 int nUid, boolean bIsDecrypt, boolean bCheckSize);

    /**
     * Synchronized although S3Upload is not. It waits for any synchronized call in progress on
     * this instance, but never for an S3Upload, which does not take the lock.
     */
    public synchronized native void S3CancelUpload();

    /**
     * Not synchronized, so it can be called while UploadLargeFileToCloud or UploadSmallFileToCloud
     * is still running on another thread. None of these hold the monitor, so nothing in Java makes
     * the cancel wait.
     */
    public native void CloudCancelUpload();
    
    /**
     * Also lock-free, so it can run while DownloadFileFromCloud, which likewise takes no monitor,
     * is still in progress on another thread.
     */
    public native void CloudCancelDownload();
    
    public native String UploadLargeFileToCloud(String tokenJson, String jucloudUrl, String fileUrl, int threads, String fileName,
                    String objectKey, String objectHash, String filesize, String clientType, String clientExtra, Vector<String> fileData); 

    public native String UploadSmallFileToCloud(String apiUrl, String bucket, String accessToken, String fileMimeType, String filePath, String fileObject,
                    String fileHash, String fileName);
    
    public native boolean DownloadFileFromCloud(String filePath, String fileSize, String privateUrl, String chain, String fileMimeType, String fileName,
            String exParam);
    
    public native String GetFileMD5(String filePath);
    
    public native String CreateStorageSpaceRootUrl(String ec2Sign);
    
    /**
     * Not synchronized, so two threads writing the same file through this method are not ordered
     * by this class.
     */
    public native boolean WriteIntValueToFileAtPos(int value, int jpos, String filePath);
    
    public native byte[] GetTmpKey(int keyLength);

    public synchronized native boolean ResignCallRecordingURL(long cliId, int nRequestId, String sRecordUrl);

    public synchronized native String FormatNumberOnFly(short countryCode,String InNumber);

    public synchronized native String FormatToWholeNumber(short countryCode, String InNumber);

    /**
     * The four log methods are synchronized too. A log call therefore waits for any synchronized
     * native call in progress on the same instance, and a callback logging from a second thread
     * during such a call blocks until that call returns.
     */
    public synchronized native void DebugLog(String logstring);

    public synchronized native void ErrorLog(String logstring);

    public synchronized native void KeyInfoLog(String logstring);

    public synchronized native void WarnLog(String logstring);

    public synchronized native int IsValidMobileNumber(short countryCode, long userId, String InMobileNumber);

    /**
     * Overloaded further down by an IsValidNumber that takes two arguments and returns long[]
     * instead of int. Java picks by argument count, so adding or dropping userId changes both the
     * method called and the result type.
     */
    public synchronized native int IsValidNumber(short countryCode, long userId, String InNumber);

    public synchronized native String GetSampleMobileNumber(short countryCode);

    public synchronized native int GetSelfNodeID();

    public synchronized native long GetSelfUserID();

    public synchronized native int GetBuildType();

    public synchronized native long GetClientCoreVersion();

    public synchronized native int GetVoiceVolume(long FileHandleId);

    public synchronized native long GetUserID();

    /**
     * The length is passed separately from the array in all four AES methods, and Java does not
     * compare it with the array length.
     */
    public synchronized native byte[] Ju_AES128Encrypt(byte[] plain_text, int plain_text_len, byte[] key_block);

    public synchronized native byte[] Ju_AES128Decrypt(byte[] plain_text, int plain_text_len, byte[] key_block);

    public synchronized native byte[] JuAES128EncryptEx(byte[] plain_text, int plain_text_len, byte[] key_block);

    public synchronized native byte[] JuAES128DecryptEx(byte[] plain_text, int plain_text_len, byte[] key_block);

    /**
     * CreateSerializer, the Serialize methods and GetSerializeResult take no handle, so they all
     * work on serializer state held on the native side. Each call holds the monitor only for
     * itself, so two threads each building a message on the same instance can interleave between
     * calls. Keeping a whole sequence together takes an outer synchronized block on this instance.
     */
    public synchronized native boolean CreateSerializer();

    public synchronized native boolean DestroySerializer();

    /**
     * size is passed apart from data.length. The Deserialize methods below take no buffer
     * argument, so they read from deserializer state held natively, with the same per-call locking
     * as the serializer.
     */
    public synchronized native boolean CreateDeserializer(byte[] data, int size);

    public synchronized native boolean DestroyDeserializer();

    public synchronized native byte[] GetSerializeResult();

    public synchronized native int DeserializeUInt16();

    public synchronized native long DeserializeUInt();

    public synchronized native byte DeserializeByte();

    public synchronized native short DeserializeShort();

    public synchronized native int DeserializeInt();

    public synchronized native long DeserializeLong();

    public synchronized native String DeserializeString(int param);

    public synchronized native int DeserializeSize();

    public synchronized native int DeserializeTellPos();

    public synchronized native int DeserializeSeek(int param);

    public synchronized native int DeserializeSkip(int param);

    /**
     * Five Serialize overloads differ only by parameter type, and Java picks one at compile time
     * from the argument's static type. Serialize(5) picks the int form, Serialize(5L) the long
     * form, and a byte or short variable its own form. A char widens to int, while an int meant as
     * a byte needs a (byte) cast that keeps only the low 8 bits, so (byte) 200 is -56.
     */
    public synchronized native int Serialize(byte iByte);

    public synchronized native int Serialize(int iInt);

    public synchronized native int Serialize(long iLong);

    public synchronized native int Serialize(short iShort);

    public synchronized native int Serialize(String iString);

    /**
     * Named separately rather than overloading Serialize, so it shares the int parameter type with
     * Serialize(int) and is reached only by calling it by name.
     */
    public synchronized native int SerializeUInt16(int value);

    public synchronized native int SerializeUint(long value);

    public synchronized native int SerializeSize();

    public synchronized native int SerializeTellPos();

    public synchronized native int SerializeSeek(int param);

    public synchronized native boolean CreatePhoneParser();

    public synchronized native boolean SetNodeInfo(DtNodeInfo aDtNodeInfo);

    public synchronized native boolean GetVirtualProductList(long nCliId, int nRequestId, int ProductType, int startIndex, String requestType, String uid, String apn);

    public synchronized native boolean UnregisterEmail(long aCliId, int aFileSessionId,
                                                       String aEmailAddress);

    public synchronized native boolean QueryEmailValidate(long aCliId, int aFileSessionId, String aEmailAddress);

    public synchronized native boolean QueryBindedEmail(long aCliId, int aFileSessionId);

    public synchronized native boolean UpdateMyPublicKey(long aCliId, int aRequestId, String aPublicKey);

    public synchronized native boolean UpdateContactName(long aCliId, int aFileSessionId, Vector<JuContact> cv);

    /**
     * count is independent of events.size(), and Java does not relate the two.
     */
    public synchronized native boolean TrackCallEvents(int count, Vector<JuCallTrackEvent> events,
            String deviceUdid, long userid);

    //Request message
    public synchronized native boolean RequestMessage(long cliId, long requestId);

    //Request all message
    public synchronized native boolean RequestAllMessage(long cliId, long requestId);
    
    //Request all message with no params
    public synchronized native boolean RequestAllMessage();
    
    public synchronized native boolean GetWebOfflineMessage(long fileid, int cliid, boolean backgroudOff);
    

    public synchronized native boolean DelWebOfflineMessageByID(long fileid, int cliid, long msgid, boolean delDbData);

    // Notify application did become active
    public synchronized native boolean AppDidBecomeActive();

    // Notify application did enter background
    public synchronized native boolean AppDidEnterBackground();

    // Notify application will suspend
    public synchronized native boolean AppWillSuspend();
    
    // Notify application will terminate
    public synchronized native boolean AppWillTerminate();
    
    public synchronized native boolean SendSecondNumActivateMsgToFollowers(long fileSessionID,
            int needAck, int crc32, long userID, byte[] data, long crc32Code,
            byte[] extend, int nOption);

    public synchronized native boolean GetSMSGateway(long cliId, int fileSessionID,
            Vector<String> telNums);
    
    public synchronized native long[] GetPacketStatistics(long clientId);
    public synchronized native long[] GetNetworkStatistics(long clientId, boolean outVersion);

    public synchronized native boolean QueryRoutePath(String userPhoneNumber);

    /**
     * The Vector, the id array and aContactCount are three separate arguments, and nothing in Java
     * checks that their sizes agree.
     */
    public synchronized native boolean UpdateSystemContacts(long aCliId, int aRequestId, Vector<SystemContactElement> aSystemContacts, long[] aContactIds, int aContactCount);

    public synchronized native boolean UpdateSocialContacts(long aCliId, int aFileSessionId, Vector<SocialContactElement> aSocialContacts, long[] aContactIds, int aContactCount, String aCmd);

    /**
     * Two-argument overload of IsValidNumber that returns long[], selected over the three-argument
     * int form by argument count; the same holds for IsValidMobileNumber just below.
     */
    public synchronized native long[] IsValidNumber(short CountryCodeIP, String PhoneNumberIP);
    
    public synchronized native long[] IsValidMobileNumber(short CountryCodeIP, String PhoneNumberIP);
    
    public synchronized native boolean NotifyPaypalPurchaseResult(long nFileId, int nCliId, String logId, int nErrorCode,
                                                                  int nProductID, String strTransactionID, String strCloudDetail);

    public synchronized native String GetDeviceID();

    public synchronized native boolean SetPresence(int nPresence, String  szPresenceNote);

    public synchronized native boolean NotifyPasswordWrongAlertByEmail(long nFileID, int nCliID, String szLanguage,
        String szGMTTime, String szMobile, String szEmail, String szUsername,
        String szCustomerServiceMobile, String szCustomerServiceEmailBox, String szCustomerServiceIP, int nFailCount);
    public synchronized native int DeActive(long nFileID, int nCliID, int PRType);
    public synchronized native boolean SetPushNotificationSetting(long nFileID, int nCliID, 
        Vector<PushTargetUser> vecPushTargetUser, boolean  bSound, boolean bVibrate, boolean bAlert,
        boolean bBadge, boolean bGlobalPreview);
    
    public synchronized native boolean GetPrivateNumberList(long aFileId, int aCliId);
    public synchronized native boolean RequestPrivateNumber(long aFileId, int aCliId, int aCountryCode, int areaCode, int NumberType, boolean purchaseSpecialExpired, Vector<String> userPhoneNumber, int ordernumber);
    /**
     * aFileSessionId is an int array that native code can write into, as with the other int array
     * parameters; OrderPrivateNumber below takes one in the same position.
     */
    public synchronized native boolean PrivateNumberSetting(long aFileId, int aCliId, String aCountryCode, String aAreaCode, String aPrivateNumber, String aPrivateNumberName, String aPrivateNumberPW, String aCallForwardingNumber, int[] aFileSessionId);
    public synchronized native boolean OrderPrivateNumber(long aFileId, int aCliId, String aCountryCode, String aAreaCode, String aPrivateNumber, String aPrivateNumberName, String aPrivateNumberPW, String aCallForwardingNumber, String aOrderOption,int[] aFileSessionId);
    public synchronized native boolean ChangeAppPassword(long aFileId, int aCliId, String aChangeAppPassword, String aChangeAppNewPassword, long userId, int changeType, String question,String answer);

    public synchronized native boolean SetStreamTransferMode(long streamId);
    
    public synchronized native boolean StartStream(long nStreamID, boolean bStart);
    public synchronized native boolean PauseStream(long nStreamID);
    public synchronized native boolean StopStream(long nStreamID);
    public synchronized native boolean LeaveStream(long nStreamID);
    
    public synchronized native boolean SetPlayoutMode(long streamid,boolean specialMode);

    public synchronized native boolean EnableSpeaker(boolean enable);
    
    public synchronized native boolean GetConfigPropertyList(long fileid, int cliid, String nameSpace);

    /////////////////////////////////////////////////////////
    // WalkieTalkie
    public synchronized native int CreateWalkieTalkie(String addr, String publicKey, int port, long ownerID, byte[] textKey, byte[] voiceKey, int keyLen, boolean useTCP);
    public synchronized native boolean DestroyWalkieTalkie();
    public synchronized native boolean CreateWalkieTalkieUpload(long foreconsumerID, long forewheelchairID, int wheelchairTimeOut);
    public synchronized native boolean CreateWalkieTalkieDownload(long queueID, long userID, int timeout);
    /////////////////////////////////////////////////////////

    public synchronized native boolean BlockSearchMe(long nRequestID, int nCliId, boolean isSearchable);

    public synchronized native boolean SetTopPriorityServer(String domainName, int scheduleVisits);

    public synchronized native long GetSessionID();
    
    public synchronized native long GetDownloadSessionID();
    
    public synchronized native long GetUploadObjectID();
    
    public synchronized native long GetDownloadObjectID();
    
    public synchronized native long GetUploadSessionID();
    
    public synchronized native boolean SetDataUsageMonitorNetworkType(int nHostType);
    public synchronized native boolean ResetDataUsageMonitorNetworkStats(int nBank, int nTime);
    public synchronized native long[] GetDataUsageMonitorNetworkStats(int nMonthIndex);
    public synchronized native boolean CommonRestCall(long nRequestId, int nCliId, String aRest, String aSipId, long aUserId);
    
    /**
     * As with the other Vector parameters, vceCon is not guarded by this instance's monitor, since
     * Vector locks only on itself.
     */
    public synchronized native boolean QuerySocialContacts(long nRequestId, int nCliId, Vector<SocialContactElement> vceCon);
    public synchronized native boolean QuerySystemContacts(long nRequestId, int nCliId, Vector<SystemContactElement> vceCon);
    public synchronized native boolean RebindPhoneNumToCallPlan(long nRequestId, int flag,int plan_type, int price_plan_id, String device_udid, int price_plan_topup, int plan_option, boolean remove_original_plan, String region_code, int extend);

    public synchronized native boolean GetPlayDelayEstimate(long cliId, int fileSessionId);

    public synchronized native boolean RequestNXXList(long cliId, int requestId, int staticPara, int r2);
    public synchronized native boolean RequestSpecialNumberList(long cliId, int requestId, int reqType, String phoneNumber, int ordernumber);

    public synchronized native boolean setStreamProtocolType(long fileid);
    
    
}
