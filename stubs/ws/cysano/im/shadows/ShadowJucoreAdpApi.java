package ws.cysano.im.shadows;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import ws.cysano.im.JucoreAdp.AdaptorToJni.Api.JucoreAdpApi;
import ws.cysano.im.JucoreAdp.AdaptorToJni.Callback.ClientInstanceAdpCallback;
import ws.cysano.im.JucoreAdp.AdaptorToJni.Callback.DownloaderAdpCallback;
import ws.cysano.im.JucoreAdp.AdaptorToJni.Callback.MessageAdpCallback;
import ws.cysano.im.JucoreAdp.AdaptorToJni.Callback.SessionAdpCallback;
import ws.cysano.im.JucoreAdp.AdaptorToJni.Callback.UploaderAdpCallback;
import ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext.SystemContextForNative;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivatedUserInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CloudPackage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeviceElement;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtNodeInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtWebMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Friend;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendPresence;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PSTNPGSInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PremiumPackage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneInfoCanApply;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.VirtualProduct;
import ws.cysano.im.JucoreAdp.Types.DataStructs.search_item;
import ws.cysano.im.JucoreAdp.Types.DataStructs.search_item_response;
import ws.cysano.im.shadows.CysanoServer.Account;
import ws.cysano.im.shadows.CysanoServer.Envelope;
import ws.cysano.im.shadows.CysanoServer.Group;
import ws.cysano.im.shadows.CysanoServer.StoredObject;

/**
 * Stands in for the native messaging core, library "Cysano", behind JucoreAdpApi: the client core
 * of this process and its server together (the server's state is in CysanoServer). The library
 * cannot be had, so under Robolectric every native call that a job makes lands here.
 *
 * CreateJuClient hands in the callback adaptors (client, message, virtual number, uploader,
 * downloader, system context); they are kept and each call is answered through them, in the flat
 * form the adaptors turn into the DataStructs objects. The session adaptor the core looks up
 * through Jucore. Answers arrive as the core's do, after the call returns: they are posted to the
 * looper of the calling thread (the main looper for threads without one).
 *
 * Ids come from counters. Purchase, trial and licence answers are always unpaid or refused. The
 * server address is a setting ("cysano.core.host" / "cysano.core.port", this machine by default);
 * nothing goes over the network. Other accounts exist only through the static calls at the end
 * (for tests and the start): register one, befriend, send to this client, read what it sent.
 */
@Implements(value = JucoreAdpApi.class, isInAndroidSdk = false)
public class ShadowJucoreAdpApi {

    private static final String TAG = "Cysano";
    /** Error codes the stand-in answers with. */
    private static final int ERR_GENERAL = 1;
    private static final int ERR_LOGIN_DEACTIVATED = 60011;
    private static final int ERR_NOT_FOUND = 404;
    private static final int ERR_REFUSED = 402;

    // ---------------------------------------------------------------- client state

    private static ClientInstanceAdpCallback clientCb;
    private static MessageAdpCallback messageCb;
    private static Object virtualNumberCb;
    private static UploaderAdpCallback uploaderCb;
    private static DownloaderAdpCallback downloaderCb;
    private static SystemContextForNative systemContext;

    private static boolean created;
    private static boolean connected;
    private static boolean loggedIn;
    private static String appRoot;
    private static String deviceId;
    private static int[] appVersion = new int[3];
    private static long selfUserId;
    private static long nextMsgId;
    private static int nextPingId;

    // registration in progress
    private static int pendingCode;
    /** Private numbers offered to this account and not yet held by anyone. */
    private static final java.util.Set<String> offeredNumbers = new java.util.HashSet<String>();
    private static String pendingLinkNumber;
    private static String pendingPublicKey;
    private static String pendingModel;
    private static String pendingOsVer;
    private static String pendingName;

    // transfers
    private static StoredObject upload;
    private static StoredObject download;
    private static long sentBytes;
    private static long receivedBytes;

    // sessions and streams
    private static long sessionId;
    private static int nodeId;
    private static long nextSessionId;
    private static long nextStreamId;
    private static final List<Long> streams = new ArrayList<Long>();

    // serializer / deserializer
    private static ByteBuffer serializer;
    private static ByteBuffer deserializer;

    private static final Map<Integer, byte[]> tmpKeys = new HashMap<Integer, byte[]>();
    private static byte[] coreKey;
    private static final SecureRandom random = new SecureRandom();

    @Resetter
    public static synchronized void reset() {
        clientCb = null;
        messageCb = null;
        virtualNumberCb = null;
        uploaderCb = null;
        downloaderCb = null;
        systemContext = null;
        created = false;
        connected = false;
        loggedIn = false;
        appRoot = null;
        deviceId = null;
        appVersion = new int[3];
        selfUserId = 0;
        nextMsgId = 1;
        nextPingId = 1;
        pendingCode = 0;
        pendingLinkNumber = null;
        offeredNumbers.clear();
        upload = null;
        download = null;
        sentBytes = 0;
        receivedBytes = 0;
        sessionId = 0;
        nodeId = 0;
        nextSessionId = 1;
        nextStreamId = 1;
        streams.clear();
        wtMode = -1;
        wtMicrophone = null;
        wtVoices.clear();
        wtIncoming = null;
        serializer = null;
        deserializer = null;
        tmpKeys.clear();
        coreKey = null;
        CysanoServer.reset();
    }

    static {
        nextMsgId = 1;
        nextPingId = 1;
        nextSessionId = 1;
        nextStreamId = 1;
    }

    /** The library is not loaded: the class initialises without it. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    // ---------------------------------------------------------------- delivery

    private static void post(Runnable r) {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        new Handler(looper).post(r);
    }

    private static Account self() {
        return selfUserId == 0 ? null : CysanoServer.account(selfUserId);
    }

    private static SessionAdpCallback sessionCb() {
        return Jucore.getInstance().getSessionCallbackAdaptor();
    }

    // ---------------------------------------------------------------- library

    @Implementation
    protected int CreateJuClient(Object jucliCb, Object jummCb, Object jupnCb, Object juftCb,
                                 Object juCloudCb, Object juS3Cb, String DeviceID, boolean enableIpv6,
                                 String appKey, int[] size) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (created) {
                return 1;
            }
            clientCb = (ClientInstanceAdpCallback) jucliCb;
            messageCb = (MessageAdpCallback) jummCb;
            virtualNumberCb = jupnCb;
            uploaderCb = (UploaderAdpCallback) juftCb;
            downloaderCb = (DownloaderAdpCallback) juCloudCb;
            systemContext = (SystemContextForNative) juS3Cb;
            appRoot = DeviceID;
            // The device id is the core's own: derived from the app's data folder, so it stays the same
            // for one installation.
            deviceId = CysanoServer.md5Hex("device:" + CysanoServer.nz(appRoot));
            if (size != null) {
                appVersion = new int[] {size.length > 0 ? size[0] : 0, size.length > 1 ? size[1] : 0,
                        size.length > 2 ? size[2] : 0};
            }
            Account bound = CysanoServer.accountByDevice(deviceId);
            selfUserId = bound == null ? 0 : bound.userId;
            created = true;
            return 0;
        }
    }

    @Implementation
    protected boolean DestroyJuClient() {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!created) {
                return false;
            }
            goOffline();
            created = false;
            return true;
        }
    }

    @Implementation
    protected String GetDeviceID() {
        synchronized (ShadowJucoreAdpApi.class) {
            return deviceId;
        }
    }

    @Implementation
    protected String CopyDeviceID() {
        synchronized (ShadowJucoreAdpApi.class) {
            return deviceId;
        }
    }

    @Implementation
    protected long GetUserID() {
        synchronized (ShadowJucoreAdpApi.class) {
            return selfUserId;
        }
    }

    @Implementation
    protected long GetSelfUserID() {
        synchronized (ShadowJucoreAdpApi.class) {
            return selfUserId;
        }
    }

    @Implementation
    protected String GetLoginToken() {
        synchronized (ShadowJucoreAdpApi.class) {
            Account a = self();
            return a == null ? "" : CysanoServer.nz(a.token);
        }
    }

    @Implementation
    protected long GetClientCoreVersion() {
        synchronized (ShadowJucoreAdpApi.class) {
            return ((long) appVersion[0] << 16) | ((appVersion[1] & 0xff) << 8) | (appVersion[2] & 0xff);
        }
    }

    /** 0: a release build of the core. */
    @Implementation
    protected int GetBuildType() {
        synchronized (ShadowJucoreAdpApi.class) {
            return 0;
        }
    }

    @Implementation
    protected long AllocMessageID() {
        synchronized (ShadowJucoreAdpApi.class) {
            return nextMsgId++;
        }
    }

    @Implementation
    protected void DebugLog(String logstring) {
        synchronized (ShadowJucoreAdpApi.class) {
            Log.d(TAG, String.valueOf(logstring));
        }
    }

    @Implementation
    protected void ErrorLog(String logstring) {
        synchronized (ShadowJucoreAdpApi.class) {
            Log.e(TAG, String.valueOf(logstring));
        }
    }

    @Implementation
    protected void KeyInfoLog(String logstring) {
        synchronized (ShadowJucoreAdpApi.class) {
            Log.i(TAG, String.valueOf(logstring));
        }
    }

    @Implementation
    protected void WarnLog(String logstring) {
        synchronized (ShadowJucoreAdpApi.class) {
            Log.w(TAG, String.valueOf(logstring));
        }
    }

    // ---------------------------------------------------------------- hashing and keys

    @Implementation
    protected String MD5String(String DataToMD5) {
        synchronized (ShadowJucoreAdpApi.class) {
            return DataToMD5 == null ? "" : CysanoServer.md5Hex(DataToMD5);
        }
    }

    @Implementation
    protected String MD5Digest(String str) {
        synchronized (ShadowJucoreAdpApi.class) {
            return str == null ? "" : CysanoServer.md5Hex(str);
        }
    }

    @Implementation
    protected String GetFileMD5(String filePath) {
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(filePath);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            return CysanoServer.hex(md.digest());
        } catch (Exception e) {
            return null;
        } finally {
            close(in);
        }
    }

    /** Writes the int little-endian, as LocalFileCrypto reads it back. */
    @Implementation
    protected boolean WriteIntValueToFileAtPos(int value, int jpos, String filePath) {
        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(filePath, "rw");
            f.seek(jpos);
            f.write(new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }

    /** A key the core shares with its server, one per id, for this run. */
    @Implementation
    protected byte[] GetTmpKey(int keyLength) {
        synchronized (tmpKeys) {
            byte[] key = tmpKeys.get(keyLength);
            if (key == null) {
                key = new byte[16];
                random.nextBytes(key);
                tmpKeys.put(keyLength, key);
            }
            return key.clone();
        }
    }

    /** Encrypts for the server: AES-CBC under the core's key, iv first, Base64 without wrap. */
    @Implementation
    protected String Encrypt(String DataToEncrypt) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (DataToEncrypt == null) {
                return null;
            }
            try {
                if (coreKey == null) {
                    coreKey = new byte[16];
                    random.nextBytes(coreKey);
                }
                byte[] iv = new byte[16];
                random.nextBytes(iv);
                Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(coreKey, "AES"), new IvParameterSpec(iv));
                byte[] enc = c.doFinal(DataToEncrypt.getBytes("UTF-8"));
                byte[] out = new byte[16 + enc.length];
                System.arraycopy(iv, 0, out, 0, 16);
                System.arraycopy(enc, 0, out, 16, enc.length);
                return Base64.encodeToString(out, Base64.NO_WRAP);
            } catch (Exception e) {
                return null;
            }
        }
    }

    @Implementation
    protected byte[] JuAES128EncryptEx(byte[] plain_text, int plain_text_len, byte[] key_block) {
        synchronized (ShadowJucoreAdpApi.class) {
            return aes(Cipher.ENCRYPT_MODE, plain_text, plain_text_len, key_block);
        }
    }

    @Implementation
    protected byte[] JuAES128DecryptEx(byte[] plain_text, int plain_text_len, byte[] key_block) {
        synchronized (ShadowJucoreAdpApi.class) {
            return aes(Cipher.DECRYPT_MODE, plain_text, plain_text_len, key_block);
        }
    }

    private static byte[] aes(int mode, byte[] src, int len, byte[] key) {
        if (src == null || key == null) {
            return null;
        }
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, new SecretKeySpec(ShadowNativeAESCrypto.aesKey(key, 16), "AES"),
                    new IvParameterSpec(new byte[16]));
            return c.doFinal(src, 0, Math.max(0, Math.min(len, src.length)));
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- connection

    @Implementation
    protected PingRespond Ping(int timeout) {
        synchronized (ShadowJucoreAdpApi.class) {
            PingRespond r = new PingRespond();
            r.PingRequestID = nextPingId++;
            r.IPtoISOCountryCode = Locale.getDefault().getCountry();
            if (!created) {
                r.errorCode = -1;
                return r;
            }
            r.errorCode = 0;
            r.bestServerPing = serverHost();
            r.nPort = serverPort();
            return r;
        }
    }

    @Implementation
    protected boolean Connect(String hostname, int hostport) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!created) {
                return false;
            }
            final boolean ok = hostname != null && hostname.length() > 0;
            final long user = selfUserId;
            final long addr = localAddress();
            post(new Runnable() {
                @Override
                public void run() {
                    synchronized (ShadowJucoreAdpApi.class) {
                        connected = ok;
                    }
                    // 9: the server could not be reached
                    clientCb.OnClientConnected(user, 1L, addr >>> 32, addr & 0xffffffffL, ok ? 0 : 9, "", 0);
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean Disconnect() {
        synchronized (ShadowJucoreAdpApi.class) {
            goOffline();
            return true;
        }
    }

    private static synchronized void goOffline() {
        connected = false;
        loggedIn = false;
        Account a = self();
        if (a != null) {
            a.presence = 0;
        }
    }

    @Implementation
    protected boolean IsConnected() {
        synchronized (ShadowJucoreAdpApi.class) {
            return connected;
        }
    }

    @Implementation
    protected boolean IsConnecting() {
        synchronized (ShadowJucoreAdpApi.class) {
            return false;
        }
    }

    @Implementation
    protected boolean Heartbeat(boolean hasTimeSyncRequest) {
        synchronized (ShadowJucoreAdpApi.class) {
            return connected;
        }
    }

    @Implementation
    protected boolean OnNetworkChange(int networkType, int jes) {
        synchronized (ShadowJucoreAdpApi.class) {
            return true;
        }
    }

    @Implementation
    protected boolean AppDidBecomeActive() {
        synchronized (ShadowJucoreAdpApi.class) {
            return true;
        }
    }

    @Implementation
    protected boolean AppDidEnterBackground() {
        synchronized (ShadowJucoreAdpApi.class) {
            return true;
        }
    }

    @Implementation
    protected boolean SetTopPriorityServer(String domainName, int scheduleVisits) {
        synchronized (ShadowJucoreAdpApi.class) {
            return domainName != null;
        }
    }

    @Implementation
    protected boolean SetDataUsageMonitorNetworkType(int nHostType) {
        synchronized (ShadowJucoreAdpApi.class) {
            return true;
        }
    }

    @Implementation
    protected boolean ResetDataUsageMonitorNetworkStats(int nBank, int nTime) {
        synchronized (ShadowJucoreAdpApi.class) {
            sentBytes = 0;
            receivedBytes = 0;
            return true;
        }
    }

    /** Bytes this client sent and received in messages and transfers since the last reset. */
    @Implementation
    protected long[] GetDataUsageMonitorNetworkStats(int nMonthIndex) {
        synchronized (ShadowJucoreAdpApi.class) {
            return new long[] {sentBytes, receivedBytes};
        }
    }

    private static String serverHost() {
        return System.getProperty("cysano.core.host", "127.0.0.1");
    }

    private static int serverPort() {
        return Integer.getInteger("cysano.core.port", 443);
    }

    private static long localAddress() {
        String ip = null;
        try {
            ip = systemContext == null ? null : systemContext.GetLocalIP();
        } catch (RuntimeException e) {
            ip = null;
        }
        long value = 0;
        String[] parts = (ip == null ? "127.0.0.1" : ip).split("\\.");
        if (parts.length != 4) {
            parts = "127.0.0.1".split("\\.");
        }
        for (String p : parts) {
            value = (value << 8) | (CysanoServer.toInt(p, 0) & 0xff);
        }
        return value;
    }

    private static String clientIp() {
        long a = localAddress();
        return ((a >> 24) & 0xff) + "." + ((a >> 16) & 0xff) + "." + ((a >> 8) & 0xff) + "." + (a & 0xff);
    }

    // ---------------------------------------------------------------- register, activate, login

    /**
     * ClientInstanceBase passes the phone number, device model, OS version, device name and public
     * key, then the six ints (country code first).
     */
    @Implementation
    protected boolean RegisterDevice(final long cliId, final int fileSessionID, String clientdescription,
                                     String simid, String softwareversion, String deviceid,
                                     String publicKey, int[] outFileSessionID) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!connected) {
                return false;
            }
            pendingCode = CysanoServer.activationCode();
            pendingModel = simid;
            pendingOsVer = softwareversion;
            pendingName = deviceid;
            pendingPublicKey = publicKey;
            final int code = pendingCode;
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnRegisterResponse(cliId, fileSessionID, 0, code, 0, "");
                }
            });
            return true;
        }
    }

    /**
     * Registration with a phone number: ClientInstanceBase passes the whole number, then device
     * model, OS version, device name and public key as RegisterDevice does; the code goes out by
     * SMS (and in the response) the same way.
     */
    @Implementation
    protected boolean Register(long cliId, int requestId, String viaNumber, String username, String password,
                               String confirmpassword, String deviceid, int[] outFileSessionID) {
        return RegisterDevice(cliId, requestId, viaNumber, username, password, confirmpassword, deviceid,
                outFileSessionID);
    }

    /** Arguments: confirm code, push token, push provider. */
    @Implementation
    protected boolean ActivationDevice(long cliId, int sessionId, int requesttype,
                                       String security_question_id, int device_type) {
        synchronized (ShadowJucoreAdpApi.class) {
            return activate(cliId, sessionId, requesttype, security_question_id);
        }
    }

    @Implementation
    protected boolean Activation(long cliId, int sessionid, int requesttype, String activation_code,
                                 int useridentify) {
        synchronized (ShadowJucoreAdpApi.class) {
            return activate(cliId, sessionid, requesttype, activation_code);
        }
    }

    private static boolean activate(final long cookie, final int tag, int code, String pushToken) {
        if (!connected) {
            return false;
        }
        if (pendingCode == 0 || code != pendingCode) {
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnActivationResponse(cookie, tag, 0L, 0L, 0, null, ERR_GENERAL,
                            "activation code does not match");
                }
            });
            return true;
        }
        pendingCode = 0;
        Account a = CysanoServer.accountByDevice(deviceId);
        if (a == null) {
            a = CysanoServer.newAccount(pendingName);
        }
        a.deviceId = deviceId;
        a.deviceModel = pendingModel;
        a.deviceOsVer = pendingOsVer;
        a.deviceName = pendingName;
        a.publicKey = pendingPublicKey;
        a.pushToken = pushToken;
        CysanoServer.newToken(a);
        selfUserId = a.userId;
        final long userId = a.userId;
        final long publicId = a.publicId;
        post(new Runnable() {
            @Override
            public void run() {
                clientCb.OnActivationResponse(cookie, tag, userId, publicId, 0, new Vector<DeviceElement>(), 0, "");
            }
        });
        return true;
    }

    /**
     * Linking a number to the signed-in account. Arguments as the app passes them: the whole
     * number, country code, area code, count; the code goes out by SMS as for a registration.
     */
    @Implementation
    protected boolean RegisterPrimaryPhoneNumberWithDevice(final long aCliId, final int aRequestId, String aDeviceId,
                                                           int aCountryCode, int aPhoneNumberType, int aNumberOfNumbers) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!connected || self() == null) {
                return false;
            }
            pendingCode = CysanoServer.activationCode();
            pendingLinkNumber = aDeviceId;
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnRegisterPrimaryPhoneNumberResponse(aCliId, aRequestId, 0, "", 0);
                }
            });
            return true;
        }
    }

    /** Arguments as the app passes them: confirm code, whole number, country code, area code. */
    @Implementation
    protected boolean ActivatePrimaryPhoneNumberWithDevice(final long aCliId, final int aRequestId, int aPhoneNumberType,
                                                           String aPhoneNumber, int aActivationCode, int aValidation) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!connected) {
                return false;
            }
            Account a = self();
            final boolean ok = a != null && pendingCode != 0 && aPhoneNumberType == pendingCode
                    && aPhoneNumber != null && aPhoneNumber.equals(pendingLinkNumber);
            if (ok) {
                a.phoneNumber = aPhoneNumber;
                pendingCode = 0;
                pendingLinkNumber = null;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnActivatePrimaryPhoneNumberResponse(aCliId, aRequestId, ok ? 0 : ERR_GENERAL,
                            ok ? "" : "activation code does not match");
                }
            });
            return true;
        }
    }

    /**
     * Signs this device into an existing account with its app password. Arguments as
     * ClientInstanceBase passes them: country code, push token, push provider, OS type, model, OS
     * version, device name, user id, password.
     */
    @Implementation
    protected boolean ActivationPassword(final long cliId, final int sessionId, int requesttype,
                                         String password_attempt_number, int security_question_id,
                                         int device_type, String create_password,
                                         String password_activation_code, String enterdevice_uid,
                                         long user_id, String old_password) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!connected) {
                return false;
            }
            final Account a = CysanoServer.account(user_id);
            // the app password where one is set, or the double MD5 whose MD5 the super password left
            boolean matches = a != null && (a.appPassword != null && a.appPassword.equals(old_password)
                    || a.passwordToken != null && a.passwordToken.equalsIgnoreCase(CysanoServer.md5Hex(old_password)));
            if (!matches || a.passwordTries <= 0) {
                if (a != null && a.passwordTries > 0) {
                    a.passwordTries--;
                }
                final int left = a == null ? 0 : a.passwordTries;
                post(new Runnable() {
                    @Override
                    public void run() {
                        clientCb.OnActivationPasswordResponse(cliId, sessionId, 0L, 0L, 0, null, ERR_GENERAL,
                                "password does not match", left);
                    }
                });
                return true;
            }
            final Vector<DeviceElement> devices = new Vector<DeviceElement>();
            if (a.deviceId != null && !a.deviceId.equals(deviceId)) {
                DeviceElement d = new DeviceElement();
                d.deviceId = a.deviceId;
                d.deviceName = a.deviceName;
                d.deviceModel = a.deviceModel;
                d.deviceOSVer = a.deviceOsVer;
                d.osType = 2;
                d.devicePushToken = a.pushToken;
                devices.add(d);
            }
            a.deviceId = deviceId;
            a.deviceModel = create_password;
            a.deviceOsVer = password_activation_code;
            a.deviceName = enterdevice_uid;
            a.pushToken = password_attempt_number;
            a.passwordTries = 5;
            CysanoServer.newToken(a);
            selfUserId = a.userId;
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnActivationPasswordResponse(cliId, sessionId, a.userId, a.publicId, 0, devices, 0, "", 5);
                }
            });
            return true;
        }
    }

    /** Arguments: account type, country code, device id, app id, email. */
    @Implementation
    protected boolean CheckActivaterUser(final long enumId, final int sessionId, int accountType,
                                         int identifierType, String deviceuid, String phoneIdentify,
                                         String phoneType) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!connected) {
                return false;
            }
            final Vector<ActivatedUserInfo> users = new Vector<ActivatedUserInfo>();
            Account a = CysanoServer.accountByEmail(phoneType);
            if (a != null) {
                ActivatedUserInfo u = new ActivatedUserInfo();
                u.userId = a.userId;
                u.dingtoneId = a.publicId;
                u.displayName = CysanoServer.nameOf(a);
                u.havePassword = a.appPassword != null ? 1 : 0;
                users.add(u);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnCheckActivatedUserResponse(enumId, sessionId, users.size(), users, 0, "");
                }
            });
            return true;
        }
    }

    /** Arguments: presence, presence message (client config), time zone. */
    @Implementation
    protected int Login(final long cliId, final int requestId, int loginType, String userName,
                        String password) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!connected) {
                return -1;
            }
            final Account a = self();
            if (a == null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        clientCb.OnLoginResponse(cliId, requestId, new int[17], 0L, 0L, "", "", ERR_LOGIN_DEACTIVATED,
                                "device not activated", System.currentTimeMillis(), clientIp());
                    }
                });
                return 0;
            }
            loggedIn = true;
            a.presence = loginType;
            a.presenceMessage = CysanoServer.nz(userName);
            a.loginTime = System.currentTimeMillis();
            if (a.token == null) {
                CysanoServer.newToken(a);
            }
            final int[] ints = new int[17];
            ints[0] = a.friendVersion;
            ints[1] = a.profileVersion;
            ints[3] = a.inbox.size();
            ints[5] = a.presence;
            ints[6] = appVersion[0];
            ints[7] = appVersion[1];
            ints[8] = appVersion[2];
            ints[9] = appVersion[0];
            ints[10] = appVersion[1];
            ints[11] = appVersion[2];
            ints[12] = a.phoneNumber == null ? 0 : 1;
            ints[13] = a.email == null ? 0 : 1;
            final String presence = a.presenceMessage;
            final String appPassword = CysanoServer.nz(a.appPassword);
            final int pending = a.inbox.size();
            post(new Runnable() {
                @Override
                public void run() {
                    // the server's public key, which card requests are sealed with
                    clientCb.SetSecInfo(CysanoServer.purchasePublicKey(), "");
                    clientCb.OnLoginResponse(cliId, requestId, ints, 0L, 0L, presence, appPassword, 0, "",
                            System.currentTimeMillis(), clientIp());
                    if (pending > 0) {
                        messageCb.OnOfflineMessageIndication(pending);
                    }
                }
            });
            return 0;
        }
    }

    @Implementation
    protected boolean Logout() {
        synchronized (ShadowJucoreAdpApi.class) {
            loggedIn = false;
            Account a = self();
            if (a != null) {
                a.presence = 0;
            }
            return true;
        }
    }

    @Implementation
    protected int DeActive(final long nFileID, final int nCliID, final int PRType) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!connected) {
                return -1;
            }
            Account a = self();
            if (a != null) {
                a.deviceId = null;
                a.token = null;
            }
            selfUserId = 0;
            loggedIn = false;
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnDeActiveResponse(nFileID, nCliID, PRType, 0, 0, "");
                }
            });
            return 0;
        }
    }

    @Implementation
    protected boolean RegistPushToken(final long enumId, final int sessionId,
                                      String facebookGeneratedUserId, int accountType) {
        synchronized (ShadowJucoreAdpApi.class) {
            final Account a = self();
            if (!loggedIn || a == null) {
                return false;
            }
            a.pushToken = facebookGeneratedUserId;
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnRegistPushTokenResponse(enumId, sessionId, 0, "");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean GetConfigPropertyList(final long fileid, final int cliid, String nameSpace) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    // trial features stay off
                    clientCb.OnGetConfigPropertyListResponse(fileid, cliid, "", 0, 0, "", "0", 0, 0, 0);
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean QueryBindedEmail(final long aCliId, final int aFileSessionId) {
        synchronized (ShadowJucoreAdpApi.class) {
            final Account a = self();
            if (!loggedIn || a == null) {
                return false;
            }
            final String email = a.email;
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnQueryBindedEmailResponse(aCliId, aFileSessionId, email, 0, "");
                }
            });
            return true;
        }
    }

    /** Arguments: email, password (as the client hashes it), account type, country code. */
    @Implementation
    protected boolean LinkEmailAccount(final long cliId, final int requestId, String emailAddress,
                                       String password, int accountType, int countryCode) {
        synchronized (ShadowJucoreAdpApi.class) {
            final Account a = self();
            if (!loggedIn || a == null) {
                return false;
            }
            Account other = CysanoServer.accountByEmail(emailAddress);
            final int err;
            if (other != null && other != a) {
                err = ERR_GENERAL;
            } else {
                a.email = emailAddress;
                a.emailMd5 = CysanoServer.md5Hex(CysanoServer.nz(emailAddress));
                a.appPassword = password;
                err = 0;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnLinkEmailAccountResponse(cliId, requestId, err, err == 0 ? "" : "email already linked");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean UnregisterEmail(final long aCliId, final int aFileSessionId, String aEmailAddress) {
        synchronized (ShadowJucoreAdpApi.class) {
            final Account a = self();
            if (!loggedIn || a == null) {
                return false;
            }
            final int err = aEmailAddress != null && aEmailAddress.equalsIgnoreCase(a.email) ? 0 : ERR_NOT_FOUND;
            if (err == 0) {
                a.email = null;
                a.emailMd5 = null;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnUnregisterEmailResponse(aCliId, aFileSessionId, err, err == 0 ? "" : "email not linked");
                }
            });
            return true;
        }
    }

    /** Arguments: old password, new password, then the rest of the change request. */
    @Implementation
    protected boolean ChangeAppPassword(final long aFileId, final int aCliId, String aChangeAppPassword,
                                        String aChangeAppNewPassword, long userId, int changeType,
                                        String question, String answer) {
        synchronized (ShadowJucoreAdpApi.class) {
            final Account a = self();
            if (!loggedIn || a == null) {
                return false;
            }
            final int err = a.appPassword == null || a.appPassword.equals(aChangeAppPassword) ? 0 : ERR_GENERAL;
            if (err == 0) {
                a.appPassword = aChangeAppNewPassword;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnChangeAppPasswordResponse(aFileId, aCliId, err, err == 0 ? "" : "password does not match");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean QueryRegistedPhoneNumber(final long cliId, final int requestId) {
        synchronized (ShadowJucoreAdpApi.class) {
            final Account a = self();
            if (!loggedIn || a == null) {
                return false;
            }
            final Vector<String> numbers;
            if (a.phoneNumber == null) {
                numbers = null;
            } else {
                numbers = new Vector<String>();
                numbers.add(a.phoneNumber);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnQueryRegistedPhoneNumberResponse(cliId, requestId, numbers == null ? ERR_NOT_FOUND : 0,
                            "", numbers);
                }
            });
            return true;
        }
    }

    /** The server sends the mail; here it is only acknowledged. */
    @Implementation
    protected boolean SendEmail(final long cliID, final int fileSessionID, String emailAccount,
                                String mailPassword, String serviceProvider, String userName,
                                String message, String fileName) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            final int err = emailAccount == null || emailAccount.length() == 0 ? ERR_GENERAL : 0;
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnSendEmailResponse(cliID, fileSessionID, err, err == 0 ? "" : "no address");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean BlockSearchMe(final long nRequestID, final int nCliId, boolean isSearchable) {
        synchronized (ShadowJucoreAdpApi.class) {
            final Account a = self();
            if (!loggedIn || a == null) {
                return false;
            }
            a.searchable = !isSearchable;
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnBlockMeResponse(nRequestID, nCliId, 0, "");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean UpdateMyNotificationSetting(long cliId, int fileId, boolean a, boolean b,
                                                  boolean c, boolean d, boolean e) {
        synchronized (ShadowJucoreAdpApi.class) {
            return loggedIn;
        }
    }

    @Implementation
    protected boolean UpdateMyPublicKey(final long aCliId, final int aRequestId, String aPublicKey) {
        synchronized (ShadowJucoreAdpApi.class) {
            final Account a = self();
            if (!loggedIn || a == null) {
                return false;
            }
            a.publicKey = aPublicKey;
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnUpdateMyPublicKeyResponse(aCliId, aRequestId, 0, "");
                }
            });
            return true;
        }
    }

    // ---------------------------------------------------------------- presence

    @Implementation
    protected boolean SetPresence(int nPresence, String szPresenceNote) {
        synchronized (ShadowJucoreAdpApi.class) {
            Account a = self();
            if (!loggedIn || a == null) {
                return false;
            }
            a.presence = nPresence;
            a.presenceMessage = CysanoServer.nz(szPresenceNote);
            return true;
        }
    }

    @Implementation
    protected boolean QueryFriendListPresence(final long cliId, final int requestId) {
        synchronized (ShadowJucoreAdpApi.class) {
            Account a = self();
            if (!loggedIn || a == null) {
                return false;
            }
            final Vector<FriendPresence> list = new Vector<FriendPresence>();
            for (Long id : a.friends) {
                Account f = CysanoServer.account(id);
                if (f != null) {
                    list.add(presenceOf(a, f));
                }
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnQueryFriendListPresenceResponse(cliId, requestId, list, 0, "");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean QueryFriendsPresence(final long cliId, final int requestId, long[] userIDs,
                                           int numberOfUsers) {
        synchronized (ShadowJucoreAdpApi.class) {
            Account a = self();
            if (!loggedIn || a == null) {
                return false;
            }
            final Vector<FriendPresence> list = new Vector<FriendPresence>();
            int n = userIDs == null ? 0 : Math.min(numberOfUsers, userIDs.length);
            for (int i = 0; i < n; i++) {
                Account f = CysanoServer.account(userIDs[i]);
                if (f != null) {
                    list.add(presenceOf(a, f));
                }
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnQueryFriendsPresenceResponse(cliId, requestId, list, 0, "");
                }
            });
            return true;
        }
    }

    private static FriendPresence presenceOf(Account me, Account f) {
        FriendPresence p = new FriendPresence();
        p.userId = f.userId;
        p.publicUserID = f.publicId;
        p.displayName = me.friendNames.containsKey(f.userId) ? me.friendNames.get(f.userId) : CysanoServer.nameOf(f);
        p.presenceStatus = f.presence;
        p.presenceMessage = f.presenceMessage;
        p.loginedTime = f.loginTime;
        p.publicKey = f.publicKey;
        p.profileVersionCode = f.profileVersion;
        p.md5Email = f.emailMd5;
        return p;
    }

    // ---------------------------------------------------------------- profile

    @Implementation
    protected boolean UpdateMyProfile(final long cliId, final int requestId, UserProfileInfo msg) {
        synchronized (ShadowJucoreAdpApi.class) {
            Account a = self();
            if (!loggedIn || a == null || msg == null) {
                return false;
            }
            a.profile = copy(msg);
            a.profileVersion++;
            final int version = a.profileVersion;
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnUpdateMyProfileResponse(cliId, requestId, version, 0, "");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean DownloadProfile(final long cliId, final int requestId, final long userIds) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            Account a = CysanoServer.account(userIds);
            final UserProfileInfo info;
            if (a == null) {
                info = null;
            } else {
                info = a.profile == null ? new UserProfileInfo() : copy(a.profile);
                info.userID = a.userId;
                info.publicUserId = a.publicId;
                info.profileVersionCode = a.profileVersion;
                if (info.fullName == null) {
                    info.fullName = a.displayName;
                }
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnDownloadProfileResponse(cliId, requestId, userIds, info, info == null ? ERR_NOT_FOUND : 0,
                            info == null ? "no such user" : "");
                }
            });
            return true;
        }
    }

    private static UserProfileInfo copy(UserProfileInfo src) {
        UserProfileInfo p = new UserProfileInfo();
        p.userID = src.userID;
        p.publicUserId = src.publicUserId;
        p.fullName = src.fullName;
        p.email = src.email;
        p.phone = src.phone;
        p.birthday = src.birthday;
        p.aboutme = src.aboutme;
        p.school = src.school;
        p.company = src.company;
        p.address_country = src.address_country;
        p.address_state = src.address_state;
        p.address_city = src.address_city;
        p.enum_gender_type = src.enum_gender_type;
        p.profileVersionCode = src.profileVersionCode;
        return p;
    }

    /** The image arrives as the bytes of its Base64 text. */
    @Implementation
    protected boolean UpdateMyHeadImg(final long fileid, final int cliid, byte[] filepath, int length) {
        synchronized (ShadowJucoreAdpApi.class) {
            Account a = self();
            if (!loggedIn || a == null || filepath == null) {
                return false;
            }
            a.headImage = new String(filepath, 0, Math.max(0, Math.min(length, filepath.length)), Charset.defaultCharset());
            a.profileVersion++;
            sentBytes += filepath.length;
            final int version = a.profileVersion;
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnUpdateMyHeadImageResponse(fileid, cliid, version, 0, "");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean DeleteMyHeadImg(final long fileid, final int cliid) {
        synchronized (ShadowJucoreAdpApi.class) {
            Account a = self();
            if (!loggedIn || a == null) {
                return false;
            }
            a.headImage = null;
            a.profileVersion++;
            final int version = a.profileVersion;
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnDeleteMyHeadImageResponse(fileid, cliid, version, 0, "");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean DownloadHeadImg(final long fileid, final int cliid, final long userid) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            Account a = CysanoServer.account(userid);
            Group g = a == null ? CysanoServer.group(userid) : null;
            final String image = a != null ? a.headImage : g != null ? g.headImage : null;
            if (image != null) {
                receivedBytes += image.length();
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnDownloadHeadImageResponse(fileid, cliid, userid, image, image == null ? ERR_NOT_FOUND : 0,
                            image == null ? "no head image" : "");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean UpdateGroupHeadImg(final long fileid, final int cliid, byte[] filepath, int length,
                                         long userId) {
        synchronized (ShadowJucoreAdpApi.class) {
            Group g = CysanoServer.group(userId);
            if (!loggedIn || filepath == null) {
                return false;
            }
            final int err = g == null || !g.members.containsKey(selfUserId) ? ERR_NOT_FOUND : 0;
            if (err == 0) {
                g.headImage = new String(filepath, 0, Math.max(0, Math.min(length, filepath.length)),
                        Charset.defaultCharset());
                g.version++;
            }
            final int version = g == null ? 0 : g.version;
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnUpdateGroupHeadImageResponse(fileid, cliid, version, err, err == 0 ? "" : "no such group");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean QueryPublicID(final long cliId, final int requestId, final long userID) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            Account a = CysanoServer.account(userID);
            final long publicId = a == null ? 0 : a.publicId;
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnQueryPublicIDResponse(cliId, requestId, userID, publicId, publicId == 0 ? ERR_NOT_FOUND : 0,
                            "");
                }
            });
            return true;
        }
    }

    // ---------------------------------------------------------------- friends

    @Implementation
    protected boolean AddToFriendList(final long cliId, final int requestId, Vector<UserItem> userItem) {
        synchronized (ShadowJucoreAdpApi.class) {
            Account me = self();
            if (!loggedIn || me == null || userItem == null) {
                return false;
            }
            List<Long> added = new ArrayList<Long>();
            for (UserItem u : userItem) {
                Account f = CysanoServer.account(u.userId);
                if (f == null || f == me) {
                    continue;
                }
                CysanoServer.makeFriends(me, f);
                if (u.displayName != null) {
                    me.friendNames.put(f.userId, u.displayName);
                }
                added.add(f.userId);
            }
            final long[] ids = toArray(added);
            final int version = me.friendVersion;
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnAddToFriendList(cliId, requestId, version, ids, ids.length, 0, "");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean DownloadFriendList(final long cliId, final int requestId, boolean flag) {
        synchronized (ShadowJucoreAdpApi.class) {
            Account me = self();
            if (!loggedIn || me == null) {
                return false;
            }
            final Vector<Friend> list = new Vector<Friend>();
            for (Long id : me.friends) {
                Account f = CysanoServer.account(id);
                if (f == null) {
                    continue;
                }
                Friend fr = new Friend();
                fr.userId = f.userId;
                fr.publicUserID = f.publicId;
                fr.displayName = me.friendNames.containsKey(id) ? me.friendNames.get(id) : CysanoServer.nameOf(f);
                fr.presenceMessage = f.presenceMessage;
                fr.presenceStatus = f.presence;
                fr.profileVersionCode = f.profileVersion;
                fr.loginedTime = f.loginTime;
                fr.publicKey = f.publicKey;
                fr.md5Email = f.emailMd5;
                list.add(fr);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnDownloadFriendListResponse(cliId, requestId, list, 0, "");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean DeleteFriends(final long cliId, final int requestId, long[] userIDs,
                                    int numOfUsers) {
        synchronized (ShadowJucoreAdpApi.class) {
            Account me = self();
            if (!loggedIn || me == null) {
                return false;
            }
            List<Long> deleted = new ArrayList<Long>();
            int n = userIDs == null ? 0 : Math.min(numOfUsers, userIDs.length);
            for (int i = 0; i < n; i++) {
                if (me.friends.remove(userIDs[i])) {
                    me.friendNames.remove(userIDs[i]);
                    Account f = CysanoServer.account(userIDs[i]);
                    if (f != null && f.friends.remove(me.userId)) {
                        f.friendVersion++;
                    }
                    deleted.add(userIDs[i]);
                }
            }
            if (!deleted.isEmpty()) {
                me.friendVersion++;
            }
            final long[] ids = toArray(deleted);
            final int version = me.friendVersion;
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnDeleteFriendsResponse(cliId, requestId, version, ids, ids.length, 0, "");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean DeleteFriendList(final long cliId, final int requestId) {
        synchronized (ShadowJucoreAdpApi.class) {
            Account me = self();
            if (!loggedIn || me == null) {
                return false;
            }
            for (Long id : new ArrayList<Long>(me.friends)) {
                Account f = CysanoServer.account(id);
                if (f != null && f.friends.remove(me.userId)) {
                    f.friendVersion++;
                }
            }
            me.friends.clear();
            me.friendNames.clear();
            me.friendVersion++;
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnDeleteFriendListResponse(cliId, requestId, 0, "");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean UpdateFriendName(final long cliId, final int requestId, Vector<JuContact> jContact) {
        synchronized (ShadowJucoreAdpApi.class) {
            Account me = self();
            if (!loggedIn || me == null) {
                return false;
            }
            if (jContact != null) {
                for (JuContact c : jContact) {
                    if (me.friends.contains(c.userID)) {
                        me.friendNames.put(c.userID, c.displayName);
                    }
                }
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnUpdateFriendNameResponse(cliId, requestId, 0, "");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean UpdateContactName(final long aCliId, final int aFileSessionId,
                                        Vector<JuContact> cv) {
        synchronized (ShadowJucoreAdpApi.class) {
            return UpdateFriendName(aCliId, aFileSessionId, cv);
        }
    }

    @Implementation
    protected boolean SearchUser(final long cliId, final int requestId, int numberOfUsers, String sipid) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            search_item item = new search_item();
            item.searchKey = sipid;
            item.enum_search_type = numberOfUsers;
            Vector<search_item> items = new Vector<search_item>();
            items.add(item);
            return SearchUser(cliId, requestId, items);
        }
    }

    @Implementation
    protected boolean SearchUser(final long cliId, final int requestId, Vector<search_item> uids) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn || uids == null) {
                return false;
            }
            final Vector<search_item_response> found = new Vector<search_item_response>();
            for (search_item item : uids) {
                for (Account a : new ArrayList<Account>(CysanoServer.accounts.values())) {
                    if (a.userId == selfUserId || !a.searchable || !matches(a, item.searchKey)) {
                        continue;
                    }
                    search_item_response r = new search_item_response();
                    r.searchItem.searchKey = item.searchKey;
                    r.searchItem.enum_search_type = item.enum_search_type;
                    r.searchedUser.userId = a.userId;
                    r.searchedUser.publicUserId = a.publicId;
                    r.searchedUser.displayName = CysanoServer.nameOf(a);
                    r.searchedUser.profileVersionCode = a.profileVersion;
                    r.searchedUser.presenceStatus = a.presence;
                    r.searchedUser.presenceMessage = a.presenceMessage;
                    r.searchedUser.lastloginTime = a.loginTime;
                    if (a.profile != null) {
                        r.searchedUser.address_country = a.profile.address_country;
                        r.searchedUser.address_state = a.profile.address_state;
                        r.searchedUser.address_city = a.profile.address_city;
                        r.searchedUser.enum_gender_type = a.profile.enum_gender_type;
                    }
                    found.add(r);
                }
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnSearchUserResponse(cliId, requestId, found, 0, "");
                }
            });
            return true;
        }
    }

    private static boolean matches(Account a, String key) {
        if (key == null || key.length() == 0) {
            return false;
        }
        return key.equals(String.valueOf(a.publicId)) || key.equals(String.valueOf(a.userId))
                || key.equalsIgnoreCase(CysanoServer.nz(CysanoServer.nameOf(a)))
                || key.equalsIgnoreCase(CysanoServer.nz(a.email)) || key.equals(CysanoServer.nz(a.phoneNumber));
    }

    @Implementation
    protected boolean DeleteContact(final long cliId, final int fileSessionID,
                                    Vector<String> userPhoneNumber, boolean isDeleteAll) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnDeleteContactResponse(cliId, fileSessionID, 0, "");
                }
            });
            return true;
        }
    }

    // ---------------------------------------------------------------- groups

    /** Arguments: name, public key, group type, members, add to friend list. */
    @Implementation
    protected boolean AddGroup(final long cliId, final int requestId, String groupName, String desc,
                               int uid, Vector<GroupContact> gc, boolean value) {
        synchronized (ShadowJucoreAdpApi.class) {
            Account me = self();
            if (!loggedIn || me == null) {
                return false;
            }
            final Group g = CysanoServer.newGroup(me.userId, groupName, uid);
            g.members.put(me.userId, CysanoServer.nameOf(me));
            if (gc != null) {
                for (GroupContact c : gc) {
                    if (CysanoServer.account(c.userID) != null) {
                        g.members.put(c.userID, c.displayName);
                    }
                }
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnAddGroupResponse(cliId, requestId, g.groupId, g.publicId, g.version, g.members.size(), 0,
                            "");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean DeleteGroup(final long cliId, final int requestId, final long userID) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            Group g = CysanoServer.group(userID);
            final int err = g == null ? ERR_NOT_FOUND : g.owner != selfUserId ? ERR_GENERAL : 0;
            if (err == 0) {
                CysanoServer.groups.remove(userID);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnDeleteGroupResponse(cliId, requestId, userID, err, err == 0 ? "" : "not allowed");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean UpdateGroupName(final long cliId, final int requestId, final long userID,
                                      String name) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            Group g = CysanoServer.group(userID);
            final int err = g == null || !g.members.containsKey(selfUserId) ? ERR_NOT_FOUND : 0;
            if (err == 0) {
                g.name = name;
                g.version++;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnUpdateGroupNameResponse(cliId, requestId, userID, err, err == 0 ? "" : "no such group");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean UpdateGroupUsers(final long cliId, final int requestId, final long userID,
                                       Vector<GroupContact> gc, long[] userIDs, int numOfUsers) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            final Group g = CysanoServer.group(userID);
            final int err = g == null || !g.members.containsKey(selfUserId) ? ERR_NOT_FOUND : 0;
            if (err == 0) {
                if (gc != null) {
                    for (GroupContact c : gc) {
                        if (CysanoServer.account(c.userID) != null) {
                            g.members.put(c.userID, c.displayName);
                        }
                    }
                }
                int n = userIDs == null ? 0 : Math.min(numOfUsers, userIDs.length);
                for (int i = 0; i < n; i++) {
                    g.members.remove(userIDs[i]);
                }
                g.version++;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnUpdateGroupUsersResponse(cliId, requestId, userID, g == null ? 0 : g.version,
                            g == null ? 0 : g.members.size(), err, err == 0 ? "" : "no such group");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean DownloadGroup(final long cliId, final int requestId, final long userID) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            final Group g = CysanoServer.group(userID);
            final Vector<GroupContact> members = new Vector<GroupContact>();
            if (g != null) {
                for (Map.Entry<Long, String> e : g.members.entrySet()) {
                    Account a = CysanoServer.account(e.getKey());
                    GroupContact c = new GroupContact();
                    c.userID = e.getKey();
                    c.displayName = e.getValue() != null ? e.getValue() : a == null ? null : CysanoServer.nameOf(a);
                    c.publicUserId = a == null ? 0 : a.publicId;
                    members.add(c);
                }
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (g == null) {
                        clientCb.OnDownloadGroup(cliId, requestId, 0, userID, 0, null, 0, members, ERR_NOT_FOUND,
                                "no such group");
                    } else {
                        clientCb.OnDownloadGroup(cliId, requestId, g.version, g.groupId, g.publicId, g.name, g.owner,
                                members, 0, "");
                    }
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean GetGroupOwner(final long cliId, final int requestId, final long userID) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            Group g = CysanoServer.group(userID);
            final long owner = g == null ? 0 : g.owner;
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnGetGroupOwner(cliId, requestId, userID, owner, owner == 0 ? ERR_NOT_FOUND : 0, "");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean QuitGroup(final long cliId, final int requestId, final long userID) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            Group g = CysanoServer.group(userID);
            final int err = g == null || g.members.remove(selfUserId) == null ? ERR_NOT_FOUND : 0;
            if (err == 0) {
                g.version++;
                if (g.owner == selfUserId) {
                    g.owner = g.members.isEmpty() ? 0 : g.members.keySet().iterator().next();
                }
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnQuitGroup(cliId, requestId, userID, err, err == 0 ? "" : "not a member");
                }
            });
            return true;
        }
    }

    // ---------------------------------------------------------------- messages

    /**
     * MessageInstance passes: destination, control flag, message id, type, sub type, content
     * length, content, meta length, meta.
     */
    @Implementation
    protected boolean SendMsgToUser(long cliID, int fileID, long toUserID, int nNeedAck, int timeout,
                                    long msgID, byte[] data, long crc32, byte[] extend) {
        synchronized (ShadowJucoreAdpApi.class) {
            return sendToUsers(new long[] {cliID}, fileID, toUserID, nNeedAck, timeout, data, extend);
        }
    }

    @Implementation
    protected boolean SendMsgExToUser(long cliId, int fileId, long jdestUserId, int jsubtype, int timeout,
                                      long jmsgId, byte[] msgdata, long crc32, byte[] extend, int needAck,
                                      int msgType, String title, String desc, String result,
                                      String link) {
        synchronized (ShadowJucoreAdpApi.class) {
            return sendToUsers(new long[] {cliId}, fileId, jdestUserId, jsubtype, timeout, msgdata, extend);
        }
    }

    @Implementation
    protected boolean SignalingMessage(long cliId, int fileId, long jdestUserId, int jsubtype,
                                       int timeout, long jmsgId, byte[] msgdata, long crc32,
                                       byte[] extend) {
        synchronized (ShadowJucoreAdpApi.class) {
            return sendToUsers(new long[] {cliId}, fileId, jdestUserId, jsubtype, timeout, msgdata, extend);
        }
    }

    /**
     * MessageInstance passes: destinations, their count, control flag, message id, type, sub type,
     * content length, content, meta length, meta.
     */
    @Implementation
    protected boolean SendMsgToUser(long[] uids, long cliID, int jmsgtype, long fileSessionID,
                                    int needack, int crc32, long msgID, byte[] data, long reserve,
                                    byte[] extend) {
        synchronized (ShadowJucoreAdpApi.class) {
            return sendToUsers(head(uids, cliID), jmsgtype, fileSessionID, needack, crc32, data, extend);
        }
    }

    @Implementation
    protected boolean SignalingMessage(long[] uids, long cliID, int jmsgtype, long fileSessionID,
                                       int needack, int crc32, long msgID, byte[] data, long reserve,
                                       byte[] extend) {
        synchronized (ShadowJucoreAdpApi.class) {
            return sendToUsers(head(uids, cliID), jmsgtype, fileSessionID, needack, crc32, data, extend);
        }
    }

    /** The message to all friends: control flag, id, type, sub type, lengths and data. */
    @Implementation
    protected boolean SendMsgToFriends(int fileID, long cliID, int jsubtype, int needack, long msgID,
                                       byte[] data, long crc32, byte[] aesKey) {
        synchronized (ShadowJucoreAdpApi.class) {
            Account me = self();
            if (me == null) {
                return false;
            }
            return sendToUsers(toArray(new ArrayList<Long>(me.friends)), fileID, cliID, jsubtype, needack, data, aesKey);
        }
    }

    /** The followers of an account are its friends here. */
    @Implementation
    protected boolean SendMsgToFollowers(int fileSessionID, long msgId, int jmsgtype, int crc32, long fid,
                                         byte[] data, long cliID, byte[] extend) {
        synchronized (ShadowJucoreAdpApi.class) {
            Account me = self();
            if (me == null) {
                return false;
            }
            return sendToUsers(toArray(new ArrayList<Long>(me.friends)), fileSessionID, msgId, jmsgtype, crc32, data,
                    extend);
        }
    }

    @Implementation
    protected boolean SendSecondNumActivateMsgToFollowers(long fileSessionID, int needAck, int crc32,
                                                          long userID, byte[] data, long crc32Code,
                                                          byte[] extend, int nOption) {
        synchronized (ShadowJucoreAdpApi.class) {
            Account me = self();
            if (me == null) {
                return false;
            }
            return sendToUsers(toArray(new ArrayList<Long>(me.friends)), nOption, fileSessionID, needAck, crc32, data,
                    extend);
        }
    }

    private static long[] head(long[] uids, long count) {
        if (uids == null) {
            return new long[0];
        }
        int n = (int) Math.max(0, Math.min(count, uids.length));
        long[] out = new long[n];
        System.arraycopy(uids, 0, out, 0, n);
        return out;
    }

    private static boolean sendToUsers(long[] to, int ctrl, final long msgId, int type, int subType, byte[] content,
                                       byte[] meta) {
        final Account me = self();
        if (!loggedIn || me == null) {
            return false;
        }
        boolean accepted = false;
        for (long dest : to) {
            Account d = CysanoServer.account(dest);
            if (d == null) {
                continue;
            }
            Envelope e = envelope(me.userId, dest, 0, msgId, type, subType, content, meta, ctrl);
            d.inbox.add(e);
            accepted = true;
        }
        if (!accepted) {
            return true;
        }
        sentBytes += (content == null ? 0 : content.length) + (meta == null ? 0 : meta.length);
        post(new Runnable() {
            @Override
            public void run() {
                messageCb.OnMessageDeliverAckConfirm(msgId);
            }
        });
        // a message to oneself comes back like any other
        if (contains(to, me.userId)) {
            deliverPending();
        }
        return true;
    }

    /**
     * MessageInstance passes: group, levels, control flag, id, type, sub type, content length,
     * content, meta length, meta.
     */
    @Implementation
    protected boolean SendMsgToGroup(long cliID, int fileSessionID, int jdesttype, final long jdestID,
                                     int crc32, int jmsgtype, long msgID, byte[] data, long reserve,
                                     byte[] extend) {
        synchronized (ShadowJucoreAdpApi.class) {
            Account me = self();
            Group g = CysanoServer.group(cliID);
            if (!loggedIn || me == null || g == null || !g.members.containsKey(me.userId)) {
                return false;
            }
            for (Long member : g.members.keySet()) {
                Account d = CysanoServer.account(member);
                if (d == null || member == me.userId) {
                    continue;
                }
                Envelope e = envelope(me.userId, member, g.groupId, jdestID, crc32, jmsgtype, data, extend, jdesttype);
                e.groupVersion = g.version;
                d.inbox.add(e);
            }
            sentBytes += (data == null ? 0 : data.length) + (extend == null ? 0 : extend.length);
            post(new Runnable() {
                @Override
                public void run() {
                    messageCb.OnMessageDeliverAckConfirm(jdestID);
                }
            });
            return true;
        }
    }

    private static Envelope envelope(long from, long to, long groupId, long msgId, int type, int subType,
                                     byte[] content, byte[] meta, int ctrl) {
        Envelope e = new Envelope();
        e.fromUserId = from;
        e.toUserId = to;
        e.groupId = groupId;
        e.msgId = msgId;
        e.msgType = type;
        e.msgSubType = subType;
        e.content = content == null ? null : content.clone();
        e.meta = meta == null ? null : meta.clone();
        e.timestamp = System.currentTimeMillis();
        e.ctrlFlag = ctrl;
        return e;
    }

    /** Hands every queued message to this client. */
    @Implementation
    protected boolean RequestAllMessage() {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            deliverPending();
            return true;
        }
    }

    @Implementation
    protected boolean RequestAllMessage(long cliId, long requestId) {
        synchronized (ShadowJucoreAdpApi.class) {
            return RequestAllMessage();
        }
    }

    @Implementation
    protected boolean RequestMessage(long cliId, long requestId) {
        synchronized (ShadowJucoreAdpApi.class) {
            return RequestAllMessage();
        }
    }

    @Implementation
    protected boolean ConfirmOfflineMsgDelivered(long cliid, long deliverlistvector) {
        synchronized (ShadowJucoreAdpApi.class) {
            return loggedIn;
        }
    }

    /** Web (server notice) messages: those the server keeps for this account. */
    @Implementation
    protected boolean GetWebOfflineMessage(final long fileid, final int cliid, boolean backgroudOff) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            final Vector<DtWebMessage> notices = new Vector<DtWebMessage>(self().notices);
            post(new Runnable() {
                @Override
                public void run() {
                    messageCb.OnGetWebOfflineMessage(fileid, cliid, 0, "", notices);
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean DelWebOfflineMessageByID(long fileid, int cliid, long msgid, boolean delDbData) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            List<DtWebMessage> notices = self().notices;
            for (int i = notices.size() - 1; i >= 0; i--) {
                if (notices.get(i).msgId == msgid) {
                    notices.remove(i);
                }
            }
            return true;
        }
    }

    private static synchronized void deliverPending() {
        final Account me = self();
        if (!loggedIn || me == null || me.inbox.isEmpty()) {
            return;
        }
        final List<Envelope> batch = new ArrayList<Envelope>(me.inbox);
        me.inbox.clear();
        post(new Runnable() {
            @Override
            public void run() {
                for (Envelope e : batch) {
                    deliver(e);
                }
            }
        });
    }

    private static void deliver(Envelope e) {
        Account from = CysanoServer.account(e.fromUserId);
        long contentLen = e.content == null ? 0 : e.content.length;
        long metaLen = e.meta == null ? 0 : e.meta.length;
        synchronized (ShadowJucoreAdpApi.class) {
            receivedBytes += contentLen + metaLen;
        }
        String email = from == null ? null : from.email;
        String phone = from == null ? null : from.phoneNumber;
        if (e.groupId != 0) {
            long[] n = {e.groupId, e.timestamp, e.ctrlFlag, e.fromUserId, e.msgId, contentLen, metaLen};
            messageCb.OnGroupMessageIn(e.groupVersion, 0, e.msgType, e.msgSubType, email, phone, n, e.content, e.meta);
        } else {
            long[] n = {e.toUserId, e.timestamp, e.ctrlFlag, e.fromUserId, e.msgId, contentLen, metaLen};
            messageCb.OnMessageIn(0, e.msgType, e.msgSubType, email, phone, n, e.content, e.meta);
        }
    }

    // ---------------------------------------------------------------- uploads and downloads

    /**
     * UploadManager passes the object id (-1 for a new one), 0, and the content length. A new
     * object gets its id back through OnCreateObject; a known one is reopened (UploadManager
     * reports its id itself).
     */
    @Implementation
    protected boolean CreateUpload(long fileID, long msgID, int timeout) {
        synchronized (ShadowJucoreAdpApi.class) {
            Account me = self();
            if (!loggedIn || me == null) {
                return false;
            }
            if (fileID == -1) {
                final StoredObject o = new StoredObject();
                o.objectId = CysanoServer.newObjectId();
                o.owner = me.userId;
                o.contentLength = timeout;
                CysanoServer.objects.put(o.objectId, o);
                upload = o;
                post(new Runnable() {
                    @Override
                    public void run() {
                        uploaderCb.OnCreateObject(0, o.objectId);
                    }
                });
                return true;
            }
            StoredObject o = CysanoServer.objects.get(fileID);
            if (o == null) {
                return false;
            }
            upload = o;
            return true;
        }
    }

    @Implementation
    protected boolean StartUpload() {
        synchronized (ShadowJucoreAdpApi.class) {
            final StoredObject o = upload;
            if (!loggedIn || o == null) {
                return false;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    uploaderCb.OnStartUpload(0, o.acked);
                }
            });
            return true;
        }
    }

    @Implementation
    protected int UploadData(final int fileid, byte[] data, int size) {
        synchronized (ShadowJucoreAdpApi.class) {
            StoredObject o = upload;
            if (!loggedIn || o == null || data == null || fileid < 0) {
                return -1;
            }
            final int len = Math.max(0, Math.min(size, data.length));
            o.write(fileid, data, len);
            sentBytes += len;
            post(new Runnable() {
                @Override
                public void run() {
                    uploaderCb.OnUploadConfirm(fileid, len);
                }
            });
            return len;
        }
    }

    @Implementation
    protected boolean CloseUpload() {
        synchronized (ShadowJucoreAdpApi.class) {
            boolean open = upload != null;
            upload = null;
            return open;
        }
    }

    @Implementation
    protected boolean PauseUploadTransfer() {
        synchronized (ShadowJucoreAdpApi.class) {
            return upload != null;
        }
    }

    @Implementation
    protected boolean ResumeUploadTransfer() {
        synchronized (ShadowJucoreAdpApi.class) {
            return upload != null;
        }
    }

    @Implementation
    protected long GetUploadObjectID() {
        synchronized (ShadowJucoreAdpApi.class) {
            return upload == null ? 0 : upload.objectId;
        }
    }

    @Implementation
    protected long GetUploadSessionID() {
        synchronized (ShadowJucoreAdpApi.class) {
            return upload == null ? 0 : upload.objectId;
        }
    }

    @Implementation
    protected long GetDownloadObjectID() {
        synchronized (ShadowJucoreAdpApi.class) {
            return download == null ? 0 : download.objectId;
        }
    }

    @Implementation
    protected long GetDownloadSessionID() {
        synchronized (ShadowJucoreAdpApi.class) {
            return download == null ? 0 : download.objectId;
        }
    }

    /** DownloadManager2 passes the object id, 0, and the length it expects. */
    @Implementation
    protected boolean CreateDownload(long fileID, long jmsgID, int timeout) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            download = CysanoServer.objects.get(fileID);
            return download != null;
        }
    }

    @Implementation
    protected boolean StartDownload(final int fileid) {
        synchronized (ShadowJucoreAdpApi.class) {
            final StoredObject o = download;
            if (!loggedIn) {
                return false;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (o == null) {
                        downloaderCb.OnStartDownload(ERR_NOT_FOUND, 0, 0);
                    } else {
                        downloaderCb.OnStartDownload(0, fileid, o.acked);
                    }
                }
            });
            return true;
        }
    }

    /** Arguments: offset, block size. */
    @Implementation
    protected boolean DownloadData(final long fileid, int timeout) {
        synchronized (ShadowJucoreAdpApi.class) {
            StoredObject o = download;
            if (!loggedIn || o == null || fileid < 0) {
                return false;
            }
            int from = (int) Math.min(fileid, o.acked);
            int len = Math.max(0, Math.min(timeout, o.acked - from));
            final byte[] chunk = new byte[len];
            System.arraycopy(o.data, from, chunk, 0, len);
            receivedBytes += len;
            // the last chunk of a finished voice: its whole length, then that it can be played
            final int voiceOver = o == wtIncoming && len > 0 && from + len == o.acked && o.acked >= o.contentLength
                    ? o.acked : 0;
            post(new Runnable() {
                @Override
                public void run() {
                    if (voiceOver > 0) {
                        downloaderCb.OnWTReceiveVoiceDataOver(voiceOver);
                        downloaderCb.OnWTReceiveVoiceReadyToPlay();
                    }
                    downloaderCb.OnDataDownload(fileid, chunk, chunk.length);
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean CloseDownload() {
        synchronized (ShadowJucoreAdpApi.class) {
            boolean open = download != null;
            download = null;
            return open;
        }
    }

    @Implementation
    protected boolean PauseDownloadTransfer() {
        synchronized (ShadowJucoreAdpApi.class) {
            return download != null;
        }
    }

    @Implementation
    protected boolean ResumeDownloadTransfer() {
        synchronized (ShadowJucoreAdpApi.class) {
            return download != null;
        }
    }

    // ---------------------------------------------------------------- cloud storage (per account)

    /** The root of an account's cloud space, named from the storage space (its e-mail) given. */
    @Implementation
    protected String CreateStorageSpaceRootUrl(String storageSpace) {
        return serverHost() + "/space/" + CysanoServer.md5Hex(CysanoServer.nz(storageSpace));
    }

    /** S3StorageInstance passes the local file first, then the object key. */
    @Implementation
    protected String UploadSmallFileToCloud(String apiUrl, String bucket, String accessToken, String fileMimeType,
                                            String filePath, String fileObject, String fileHash, String fileName) {
        return storeInCloud(apiUrl, bucket, fileName);
    }

    @Implementation
    protected String UploadLargeFileToCloud(String tokenJson, String jucloudUrl, String fileUrl, int threads,
                                            String fileName, String objectKey, String objectHash, String filesize,
                                            String clientType, String clientExtra, Vector<String> fileData) {
        return storeInCloud(tokenJson, jucloudUrl, "application/octet-stream");
    }

    private static String storeInCloud(String localPath, String key, String contentType) {
        Account me;
        synchronized (ShadowJucoreAdpApi.class) {
            me = self();
        }
        JSONObject r = new JSONObject();
        try {
            r.put("completed", false);
            if (me == null || localPath == null || key == null) {
                return r.toString();
            }
            byte[] data = readFile(localPath);
            if (data == null) {
                return r.toString();
            }
            synchronized (ShadowJucoreAdpApi.class) {
                me.cloud.put(key, data);
                sentBytes += data.length;
            }
            r.put("completed", true);
            r.put("uploadId", String.valueOf(CysanoServer.newObjectId()));
            r.put("version", String.valueOf(System.currentTimeMillis()));
            r.put("eTag", CysanoServer.hex(MessageDigest.getInstance("MD5").digest(data)));
            r.put("contentType", contentType == null ? "" : contentType);
        } catch (Exception e) {
            // answered as not completed
        }
        return r.toString();
    }

    /** S3StorageInstance passes the local path to save to first, then the object key. */
    @Implementation
    protected boolean DownloadFileFromCloud(String filePath, String fileSize, String privateUrl, String chain,
                                            String fileMimeType, String fileName, String exParam) {
        byte[] data;
        synchronized (ShadowJucoreAdpApi.class) {
            Account me = self();
            data = me == null || fileSize == null ? null : me.cloud.get(fileSize);
        }
        if (data == null || filePath == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            File f = new File(filePath);
            if (f.getParentFile() != null) {
                f.getParentFile().mkdirs();
            }
            out = new FileOutputStream(f);
            out.write(data);
            synchronized (ShadowJucoreAdpApi.class) {
                receivedBytes += data.length;
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            close(out);
        }
    }

    @Implementation
    protected void CloudCancelUpload() {
    }

    @Implementation
    protected void CloudCancelDownload() {
    }

    // ---------------------------------------------------------------- sessions and calls

    @Implementation
    protected boolean CreateSession(long msgid, DtNodeInfo dtnode) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            sessionId = nextSessionId++;
            nodeId = 1;
            final long id = sessionId;
            post(new Runnable() {
                @Override
                public void run() {
                    sessionCb().OnSessionCreate(id, 0);
                    sessionCb().OnSessionJoin(id, 0);
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean JoineSession(long msgid, DtNodeInfo dtnode) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn || msgid <= 0) {
                return false;
            }
            sessionId = msgid;
            nodeId = 2;
            final long id = msgid;
            post(new Runnable() {
                @Override
                public void run() {
                    sessionCb().OnSessionJoin(id, 0);
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean LeaveSession() {
        synchronized (ShadowJucoreAdpApi.class) {
            return closeSession();
        }
    }

    @Implementation
    protected boolean Close() {
        synchronized (ShadowJucoreAdpApi.class) {
            return closeSession();
        }
    }

    private static boolean closeSession() {
        if (sessionId == 0) {
            return false;
        }
        sessionId = 0;
        nodeId = 0;
        final List<Long> closing = new ArrayList<Long>(streams);
        streams.clear();
        post(new Runnable() {
            @Override
            public void run() {
                for (Long s : closing) {
                    sessionCb().OnStreamClose(s, 0);
                }
                sessionCb().OnSessionClose(0);
            }
        });
        return true;
    }

    @Implementation
    protected long GetSessionID() {
        synchronized (ShadowJucoreAdpApi.class) {
            return sessionId;
        }
    }

    @Implementation
    protected int GetSelfNodeID() {
        synchronized (ShadowJucoreAdpApi.class) {
            return nodeId;
        }
    }

    @Implementation
    protected boolean SetNodeInfo(DtNodeInfo aDtNodeInfo) {
        synchronized (ShadowJucoreAdpApi.class) {
            return sessionId != 0;
        }
    }

    @Implementation
    protected long CreateVoiceStream(Object juvoicecallback, byte[] extenddata) {
        synchronized (ShadowJucoreAdpApi.class) {
            return createStream(juvoicecallback);
        }
    }

    @Implementation
    protected long CreateVoiceStreamWithCodec(Object juVoiceCallBack, byte[] exData, int codecRate) {
        synchronized (ShadowJucoreAdpApi.class) {
            return createStream(juVoiceCallBack);
        }
    }

    private static long createStream(final Object cookie) {
        if (sessionId == 0) {
            return 0;
        }
        final long id = nextStreamId++;
        streams.add(id);
        post(new Runnable() {
            @Override
            public void run() {
                sessionCb().OnStreamCreate(0, id, cookie);
            }
        });
        return id;
    }

    /** CallMsgManage passes its own user id, then the peer's stream to subscribe to. */
    @Implementation
    protected boolean SubscribeVoiceStream(long toUserId, final long cliId, final Object juvoicecallback,
                                           byte[] extenddata, long subMsgId, long jmsgId,
                                           boolean isSendPeerStatus, boolean isDelayRequest) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (sessionId == 0) {
                return false;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    sessionCb().OnStreamJoin(0, cliId, juvoicecallback);
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean StartStream(long nStreamID, boolean bStart) {
        synchronized (ShadowJucoreAdpApi.class) {
            return streams.contains(nStreamID);
        }
    }

    @Implementation
    protected boolean PauseStream(long nStreamID) {
        synchronized (ShadowJucoreAdpApi.class) {
            return streams.contains(nStreamID);
        }
    }

    @Implementation
    protected boolean StopStream(long nStreamID) {
        synchronized (ShadowJucoreAdpApi.class) {
            return streams.contains(nStreamID);
        }
    }

    @Implementation
    protected boolean LeaveStream(final long nStreamID) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!streams.remove(nStreamID)) {
                return false;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    sessionCb().OnStreamClose(nStreamID, 0);
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean SetPlayoutMode(long streamid, boolean specialMode) {
        synchronized (ShadowJucoreAdpApi.class) {
            return streams.contains(streamid);
        }
    }

    @Implementation
    protected boolean EnableSpeaker(boolean enable) {
        synchronized (ShadowJucoreAdpApi.class) {
            return true;
        }
    }

    @Implementation
    protected int GetVoiceVolume(long FileHandleId) {
        synchronized (ShadowJucoreAdpApi.class) {
            return 0;
        }
    }

    @Implementation
    protected boolean SetStreamTransferMode(long streamId) {
        synchronized (ShadowJucoreAdpApi.class) {
            return sessionId != 0;
        }
    }

    @Implementation
    protected boolean setStreamProtocolType(long fileid) {
        synchronized (ShadowJucoreAdpApi.class) {
            return sessionId != 0;
        }
    }

    @Implementation
    protected boolean GetPlayDelayEstimate(long cliId, int fileSessionId) {
        synchronized (ShadowJucoreAdpApi.class) {
            return streams.contains(cliId);
        }
    }

    /** No audio flows through the stand-in, so nothing was lost or delayed. */
    @Implementation
    protected long[] GetPacketStatistics(long clientId) {
        synchronized (ShadowJucoreAdpApi.class) {
            return new long[4];
        }
    }

    @Implementation
    protected long[] GetNetworkStatistics(long clientId, boolean outVersion) {
        synchronized (ShadowJucoreAdpApi.class) {
            return new long[31];
        }
    }

    // ---------------------------------------------------------------- REST

    /** ClientInstanceBase passes: request id, command tag, form body, API name, user id. */
    @Implementation
    protected boolean CommonRestCall(final long nRequestId, final int nCliId, String aRest, String aSipId,
                                     long aUserId) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!connected) {
                return false;
            }
            final String json = CysanoServer.rest(aSipId, aRest, aUserId, self());
            sentBytes += aRest == null ? 0 : aRest.length();
            receivedBytes += json.length();
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnCommonRestCallResponse(nRequestId, nCliId, json, 200);
                }
            });
            return true;
        }
    }

    // ---------------------------------------------------------------- purchases: never paid

    @Implementation
    protected boolean QueryProductPurchased(final long cliId, final int fileSessionID, long userSize,
                                            final String type) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnQueryProductPurchasedResponse(cliId, fileSessionID, type, 0L, "", 0, 0, "");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean PurchaseByBrainTree(final long cliId, final int fileSessionID, String type,
                                          String nonce, int quantity, float price, String productID,
                                          long userID, long userSize, String type2, String billingCountry,
                                          String billingPostCode, String customerID, String appFrag,
                                          String extraInfo) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            final String product = type;
            // the sealed request (buyInfo) opens with the server's private key: the card is
            // declined (1); one that does not open is a bad request (3)
            final boolean readable = CysanoServer.openSealed(CysanoServer.nz(customerID)) != null;
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnPurchaseByBrainTreeResponse(cliId, fileSessionID, new long[11], new float[6], "", product,
                            "", "", 0d, "", readable ? ERR_GENERAL : 3,
                            readable ? "payment not accepted" : "request not readable");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean NotifyPaypalPurchaseResult(final long nFileId, final int nCliId, final String logId,
                                                 int nErrorCode, int nProductID, String strTransactionID,
                                                 String strCloudDetail) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnNotifyPaypalPurchaseResult(nFileId, nCliId, new int[11], 0L, 0f, 0f, logId, "", "", 0d, "",
                            0L, ERR_REFUSED, "payment not accepted");
                }
            });
            return true;
        }
    }

    // ---------------------------------------------------------------- virtual numbers

    /** Numbers are only had by ordering, and no order is ever paid: the list stays empty. */
    @Implementation
    protected boolean GetPrivateNumberList(final long aFileId, final int aCliId) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnGetPrivateNumberListResponse(aFileId, aCliId, new Vector<PrivatePhoneItemOfMine>(), "", 0,
                            0d, 0, "");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean GetMyBalance(final long fileid, final int cliid) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnGetMyBalanceResponse(fileid, cliid, 0, "", new float[5], new Vector<Callplan>(),
                            cloudPackages(true), cloudPackages(false), new Vector<PremiumPackage>(),
                            new Vector<PremiumPackage>());
                }
            });
            return true;
        }
    }

    /** This account's cloud plan, in the valid or the expired list by its end time (seconds). */
    private static synchronized Vector<CloudPackage> cloudPackages(boolean valid) {
        Vector<CloudPackage> list = new Vector<CloudPackage>();
        Account me = self();
        if (me != null && me.cloudPackage != null
                && (me.cloudPackage.endTime > System.currentTimeMillis() / 1000) == valid) {
            list.add(me.cloudPackage);
        }
        return list;
    }

    /** VirtualNumberInstance passes: country code, area code, number type, ..., wanted count. */
    @Implementation
    protected boolean RequestPrivateNumber(final long aFileId, final int aCliId, final int aCountryCode,
                                           final int areaCode, final int NumberType,
                                           boolean purchaseSpecialExpired, Vector<String> userPhoneNumber,
                                           int ordernumber) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            final Vector<PrivatePhoneInfoCanApply> list = new Vector<PrivatePhoneInfoCanApply>();
            int count = ordernumber > 0 ? Math.min(ordernumber, 20) : 10;
            for (int i = 0; i < count; i++) {
                PrivatePhoneInfoCanApply p = new PrivatePhoneInfoCanApply();
                p.countryCode = aCountryCode;
                p.areaCode = areaCode;
                p.phoneType = NumberType;
                p.phoneNumber = String.valueOf(aCountryCode) + (areaCode > 0 ? String.valueOf(areaCode) : "")
                        + CysanoServer.nextLocalNumber(7);
                p.isoCountryName = Locale.getDefault().getCountry();
                list.add(p);
                offeredNumbers.add(p.phoneNumber);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnRequestPrivateNumberResponse(aFileId, aCliId, list, 0, "", aCountryCode);
                }
            });
            return true;
        }
    }

    /** A number is free when it was offered to this account; any other is refused. */
    @Implementation
    protected boolean CheckNumberStatus(final long aCliId, final int aRequestId, int aType, int aCountryCode,
                                        int aPhoneNumberType, String aPhoneNumber) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            final boolean free = offeredNumbers.contains(aPhoneNumber);
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnCheckNumberStatusResponse(aCliId, aRequestId, free ? 0 : ERR_REFUSED,
                            free ? "" : "number not available");
                }
            });
            return true;
        }
    }

    /**
     * VirtualNumberInstance passes: country id, phone country code, region. The answer is read as
     * cookie, country code, list, error code, reason, region.
     */
    @Implementation
    protected boolean RequestNXXList(final long cliId, int requestId, final int staticPara,
                                     final int r2) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            final int[] nxx = new int[10];
            for (int i = 0; i < nxx.length; i++) {
                nxx[i] = 200 + CysanoServer.toInt(CysanoServer.nextLocalNumber(1), 0) % 800;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnRequestNXXListResponse(cliId, staticPara, nxx, 0, "", r2);
                }
            });
            return true;
        }
    }

    /** A call out to a phone number is paid from the balance, which is always empty here. */
    @Implementation
    protected boolean ApplyPSTNCallRequest(final long cliId, final int fileSessionID, long userName,
                                           String userPhoneNumber, String callReceiveNumber,
                                           String regionNumber, String timeInterval, String deviceNumber,
                                           boolean direction, String callCenter, String remark,
                                           String loactionNumber, String callControlInfo,
                                           boolean callStatusFeedback, int[] outCallPSTNRequestId) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnApplyPSTNCallRequestResponse(cliId, fileSessionID, ERR_REFUSED, "no balance", 0L,
                            new int[5], new float[6], "", "", "", new Vector<PSTNPGSInfo>());
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean OrderPrivateNumber(final long aFileId, final int aCliId, final String aCountryCode,
                                         String aAreaCode, String aPrivateNumber,
                                         String aPrivateNumberName, String aPrivateNumberPW,
                                         String aCallForwardingNumber, String aOrderOption,
                                         int[] aFileSessionId) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            final String number = aCountryCode;
            post(new Runnable() {
                @Override
                public void run() {
                    // the first int is the result: refused, nothing was paid
                    clientCb.OnOrderPrivateNumberResponse(aFileId, aCliId, ERR_REFUSED, "payment not accepted", number, 0,
                            0, 0d, 0d, 0d, 0, 0, 0, "");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean RebindPhoneNumToCallPlan(final long nRequestId, final int flag, int plan_type,
                                               int price_plan_id, String device_udid,
                                               int price_plan_topup, int plan_option,
                                               boolean remove_original_plan, String region_code,
                                               int extend) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnRebindPhoneNumToCallPlanResponse(nRequestId, flag, ERR_REFUSED, "no such plan", 0, 0, 0,
                            0d, "");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean PrivateNumberSetting(final long aFileId, final int aCliId, String aCountryCode,
                                           String aAreaCode, String aPrivateNumber,
                                           String aPrivateNumberName, String aPrivateNumberPW,
                                           String aCallForwardingNumber, int[] aFileSessionId) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    // this account holds no number to set up
                    clientCb.OnPrivateNumberSettingResponse(aFileId, aCliId, ERR_NOT_FOUND, "not your number");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean GetVirtualProductList(final long nCliId, final int nRequestId, int ProductType,
                                            int startIndex, String requestType, String uid, String apn) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnGetVirtualProductListResponse(nCliId, nRequestId, 0, "", "", 2, new Vector<VirtualProduct>(),
                            new Vector<VirtualProduct>(), new int[0], "", "");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean TrialCallPlan(final long cliId, final int fileSessionID, String userName,
                                    String userPhoneNumber) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return false;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    clientCb.OnTrialCallplanResponse(cliId, fileSessionID, ERR_REFUSED, "no trial", new Vector<Callplan>());
                }
            });
            return true;
        }
    }

    // ---------------------------------------------------------------- serializer

    @Implementation
    protected boolean CreateSerializer() {
        synchronized (ShadowJucoreAdpApi.class) {
            serializer = ByteBuffer.allocate(64 * 1024).order(ByteOrder.BIG_ENDIAN);
            return true;
        }
    }

    @Implementation
    protected boolean DestroySerializer() {
        synchronized (ShadowJucoreAdpApi.class) {
            serializer = null;
            return true;
        }
    }

    @Implementation
    protected int Serialize(byte iByte) {
        synchronized (ShadowJucoreAdpApi.class) {
            serializer.put(iByte);
            return 1;
        }
    }

    @Implementation
    protected int Serialize(short iShort) {
        synchronized (ShadowJucoreAdpApi.class) {
            serializer.putShort(iShort);
            return 2;
        }
    }

    @Implementation
    protected int Serialize(int iInt) {
        synchronized (ShadowJucoreAdpApi.class) {
            serializer.putInt(iInt);
            return 4;
        }
    }

    @Implementation
    protected int Serialize(long iLong) {
        synchronized (ShadowJucoreAdpApi.class) {
            serializer.putLong(iLong);
            return 8;
        }
    }

    /** A string is its UTF-8 length as an unsigned 16-bit value, then the bytes. */
    @Implementation
    protected int Serialize(String iString) {
        synchronized (ShadowJucoreAdpApi.class) {
            byte[] b = iString == null ? new byte[0] : iString.getBytes(Charset.forName("UTF-8"));
            serializer.putShort((short) b.length);
            serializer.put(b);
            return 2 + b.length;
        }
    }

    @Implementation
    protected int SerializeUInt16(int value) {
        synchronized (ShadowJucoreAdpApi.class) {
            serializer.putShort((short) value);
            return 2;
        }
    }

    @Implementation
    protected int SerializeUint(long value) {
        synchronized (ShadowJucoreAdpApi.class) {
            serializer.putInt((int) value);
            return 4;
        }
    }

    @Implementation
    protected int SerializeSize() {
        synchronized (ShadowJucoreAdpApi.class) {
            return serializer == null ? 0 : serializer.position();
        }
    }

    @Implementation
    protected int SerializeTellPos() {
        synchronized (ShadowJucoreAdpApi.class) {
            return serializer == null ? 0 : serializer.position();
        }
    }

    /** Moves the write position; the written length stays the furthest position reached. */
    @Implementation
    protected int SerializeSeek(int param) {
        synchronized (ShadowJucoreAdpApi.class) {
            serializer.position(param);
            return param;
        }
    }

    @Implementation
    protected byte[] GetSerializeResult() {
        synchronized (ShadowJucoreAdpApi.class) {
            if (serializer == null) {
                return null;
            }
            int end = serializer.position();
            byte[] out = new byte[end];
            System.arraycopy(serializer.array(), 0, out, 0, end);
            return out;
        }
    }

    @Implementation
    protected boolean CreateDeserializer(byte[] data, int size) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (data == null) {
                return false;
            }
            deserializer = ByteBuffer.wrap(data, 0, Math.max(0, Math.min(size, data.length))).slice()
                    .order(ByteOrder.BIG_ENDIAN);
            return true;
        }
    }

    @Implementation
    protected boolean DestroyDeserializer() {
        synchronized (ShadowJucoreAdpApi.class) {
            deserializer = null;
            return true;
        }
    }

    @Implementation
    protected byte DeserializeByte() {
        synchronized (ShadowJucoreAdpApi.class) {
            return deserializer.remaining() >= 1 ? deserializer.get() : 0;
        }
    }

    @Implementation
    protected short DeserializeShort() {
        synchronized (ShadowJucoreAdpApi.class) {
            return deserializer.remaining() >= 2 ? deserializer.getShort() : 0;
        }
    }

    @Implementation
    protected int DeserializeUInt16() {
        synchronized (ShadowJucoreAdpApi.class) {
            return deserializer.remaining() >= 2 ? deserializer.getShort() & 0xffff : 0;
        }
    }

    @Implementation
    protected int DeserializeInt() {
        synchronized (ShadowJucoreAdpApi.class) {
            return deserializer.remaining() >= 4 ? deserializer.getInt() : 0;
        }
    }

    @Implementation
    protected long DeserializeUInt() {
        synchronized (ShadowJucoreAdpApi.class) {
            return deserializer.remaining() >= 4 ? deserializer.getInt() & 0xffffffffL : 0;
        }
    }

    @Implementation
    protected long DeserializeLong() {
        synchronized (ShadowJucoreAdpApi.class) {
            return deserializer.remaining() >= 8 ? deserializer.getLong() : 0;
        }
    }

    @Implementation
    protected String DeserializeString(int param) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (deserializer.remaining() < 2) {
                return "";
            }
            int len = Math.min(deserializer.getShort() & 0xffff, deserializer.remaining());
            byte[] b = new byte[len];
            deserializer.get(b);
            return new String(b, Charset.forName("UTF-8"));
        }
    }

    @Implementation
    protected int DeserializeSize() {
        synchronized (ShadowJucoreAdpApi.class) {
            return deserializer == null ? 0 : deserializer.limit();
        }
    }

    @Implementation
    protected int DeserializeTellPos() {
        synchronized (ShadowJucoreAdpApi.class) {
            return deserializer == null ? 0 : deserializer.position();
        }
    }

    @Implementation
    protected int DeserializeSeek(int param) {
        synchronized (ShadowJucoreAdpApi.class) {
            deserializer.position(Math.max(0, Math.min(param, deserializer.limit())));
            return deserializer.position();
        }
    }

    @Implementation
    protected int DeserializeSkip(int param) {
        synchronized (ShadowJucoreAdpApi.class) {
            return DeserializeSeek(deserializer.position() + param);
        }
    }

    // ---------------------------------------------------------------- phone numbers (libphonenumber)

    @Implementation
    protected boolean CreatePhoneParser() {
        return true;
    }

    /** The calling code a whole number (digits, with or without '+') starts with, 0 if none. */
    @Implementation
    protected short GetCountryCode(String aNumber) {
        String digits = digitsOf(aNumber);
        if (digits.length() == 0) {
            return 0;
        }
        try {
            return (short) PhoneNumberUtil.getInstance().parse("+" + digits, "ZZ").getCountryCode();
        } catch (NumberParseException e) {
            return 0;
        }
    }

    /** [0]: 0 when the national number is valid for the country, else 1; [1]: its area code. */
    @Implementation
    protected long[] IsValidNumber(short CountryCodeIP, String PhoneNumberIP) {
        return check(CountryCodeIP, PhoneNumberIP, false);
    }

    /** As IsValidNumber, and the number must be one that reaches a mobile phone. */
    @Implementation
    protected long[] IsValidMobileNumber(short CountryCodeIP, String PhoneNumberIP) {
        return check(CountryCodeIP, PhoneNumberIP, true);
    }

    /** PhoneNumberParserInstance passes: country code, area code, local number. 0 when valid. */
    @Implementation
    protected int IsValidNumber(short countryCode, long userId, String InNumber) {
        return (int) check(countryCode, (userId > 0 ? String.valueOf(userId) : "") + digitsOf(InNumber), false)[0];
    }

    @Implementation
    protected int IsValidMobileNumber(short countryCode, long userId, String InMobileNumber) {
        return (int) check(countryCode, (userId > 0 ? String.valueOf(userId) : "") + digitsOf(InMobileNumber),
                true)[0];
    }

    private static long[] check(short countryCode, String national, boolean mobile) {
        String digits = digitsOf(national);
        if (countryCode <= 0 || digits.length() == 0) {
            return new long[] {1, 0};
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber n = util.parse("+" + countryCode + digits, "ZZ");
            if (n.getCountryCode() != countryCode || !util.isValidNumber(n)) {
                return new long[] {1, 0};
            }
            if (mobile) {
                PhoneNumberUtil.PhoneNumberType type = util.getNumberType(n);
                if (type != PhoneNumberUtil.PhoneNumberType.MOBILE
                        && type != PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE) {
                    return new long[] {1, 0};
                }
            }
            String nsn = util.getNationalSignificantNumber(n);
            int areaLen = util.getLengthOfGeographicalAreaCode(n);
            long area = areaLen > 0 && areaLen <= nsn.length() ? Long.parseLong(nsn.substring(0, areaLen)) : 0;
            return new long[] {0, area};
        } catch (NumberParseException e) {
            return new long[] {1, 0};
        }
    }

    private static String digitsOf(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                b.append(c);
            }
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- walkie-talkie

    /** The walkie-talkie the app created: its mode (0 records), voice key and recording. */
    private static int wtMode = -1;
    private static Cipher wtSealer;
    private static AudioRecord wtMicrophone;
    private static long wtStartedAt;
    private static int wtRecorded;
    /** A voice's local file and the local key it is sealed with. */
    private static final class WtVoice {
        final String file;
        final byte[] key;

        WtVoice(String file, byte[] key) {
            this.file = file;
            this.key = key;
        }
    }

    /** Voices by message, incoming (mode 1) or kept on this device (mode 2). */
    private static final Map<Long, WtVoice> wtVoices = new HashMap<Long, WtVoice>();
    /** The object CreateWalkieTalkieDownload opened: its last chunk makes the voice playable. */
    private static StoredObject wtIncoming;
    /** The recording's local file (mode 0), its local key, and the sound recorded so far. */
    private static String wtLocal;
    private static byte[] wtLocalKey;
    private static final java.io.ByteArrayOutputStream wtSaid = new java.io.ByteArrayOutputStream();

    /**
     * WalkieTalkieInstance passes: source, target file, mode (0 record, 1 play incoming, 2 read
     * received), message time, local key, voice key, key length, whether the file is there. Mode 0
     * opens the session the recording streams in and records the microphone (8 kHz, 16 bit, mono):
     * every 200 ms the sound so far, sealed with the voice key (AES, CBC, the app's chat IV), goes
     * to the upload callback with the time recorded, as the core hands live voice to the upload.
     */
    @Implementation
    protected int CreateWalkieTalkie(String addr, String publicKey, int port, long ownerID, byte[] textKey,
                                     byte[] voiceKey, int keyLen, boolean useTCP) {
        synchronized (ShadowJucoreAdpApi.class) {
            if (!loggedIn) {
                return ERR_GENERAL;
            }
            wtMode = port;
            if (port == 1) {
                // the voice coming in for message ownerID: it is kept at its target, under the local key
                wtVoices.put(ownerID, new WtVoice(publicKey, textKey));
            }
            if (port == 2) {
                // a voice kept on this device (its file, under the local key), played at once
                wtVoices.put(ownerID, new WtVoice(addr, textKey));
                return WTPlayVoice(ownerID) ? 0 : ERR_GENERAL;
            }
            if (port != 0) {
                return 0;
            }
            // the recording is also kept in its local file (addr), under the local key
            wtLocal = addr;
            wtLocalKey = textKey;
            wtSaid.reset();
            try {
                wtSealer = wtCipher(Cipher.ENCRYPT_MODE, voiceKey);
            } catch (Exception e) {
                return ERR_GENERAL;
            }
            wtMicrophone = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, 3200);
            wtMicrophone.startRecording();
            wtStartedAt = SystemClock.uptimeMillis();
            wtRecorded = 0;
            sessionId = nextSessionId++;
            nodeId = 1;
            final long id = sessionId;
            post(new Runnable() {
                @Override
                public void run() {
                    sessionCb().OnSessionCreate(id, 0);
                }
            });
            final Handler ticks = new Handler(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());
            ticks.postDelayed(new Runnable() {
                @Override
                public void run() {
                    byte[] sealed;
                    int time;
                    synchronized (ShadowJucoreAdpApi.class) {
                        if (wtMode != 0 || wtMicrophone == null) {
                            return;
                        }
                        sealed = recordVoice(false);
                        time = (int) (SystemClock.uptimeMillis() - wtStartedAt);
                    }
                    uploaderCb.OnWTUploadDataAndTime(sealed, sealed.length, time);
                    ticks.postDelayed(this, 200);
                }
            }, 200);
            return 0;
        }
    }

    /** The seal of voice: AES, CBC, the app's chat IV, whole blocks. */
    private static Cipher wtCipher(int mode, byte[] key) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        c.init(mode, new SecretKeySpec(key, 0, 16, "AES"),
                new IvParameterSpec(MessageDigest.getInstance("MD5").digest("com.example.im".getBytes())));
        return c;
    }

    /** Reads the sound recorded since the last read, sealed; the last read closes the seal. */
    private static byte[] recordVoice(boolean last) {
        byte[] pcm = new byte[3200];
        int n = Math.max(0, wtMicrophone.read(pcm, 0, pcm.length));
        byte[] sealed;
        try {
            // the seal takes whole blocks: the last one is padded with silence
            sealed = last ? wtSealer.doFinal(Arrays.copyOf(pcm, (n + 15) / 16 * 16))
                    : wtSealer.update(pcm, 0, n / 16 * 16);
            wtSaid.write(Arrays.copyOf(pcm, (n + 15) / 16 * 16), 0, last ? (n + 15) / 16 * 16 : n / 16 * 16);
        } catch (Exception e) {
            sealed = null;
        }
        sealed = sealed == null ? new byte[0] : sealed;
        wtRecorded += sealed.length;
        return sealed;
    }

    /** Ends the recording: the rest of the voice goes to the upload; returns the bytes recorded. */
    @Implementation
    protected int WTStopRecord() {
        synchronized (ShadowJucoreAdpApi.class) {
            if (wtMode != 0 || wtMicrophone == null) {
                return 0;
            }
            final byte[] sealed = recordVoice(true);
            final int time = (int) (SystemClock.uptimeMillis() - wtStartedAt);
            FileOutputStream local = null;
            try {
                local = new FileOutputStream(wtLocal);
                local.write(wtCipher(Cipher.ENCRYPT_MODE, wtLocalKey).doFinal(wtSaid.toByteArray()));
            } catch (Exception e) {
                // no local copy: the voice still goes up
            } finally {
                close(local);
            }
            wtMicrophone.stop();
            wtMicrophone.release();
            wtMicrophone = null;
            wtMode = -1;
            post(new Runnable() {
                @Override
                public void run() {
                    uploaderCb.OnWTUploadDataAndTime(sealed, sealed.length, time);
                }
            });
            return wtRecorded;
        }
    }

    @Implementation
    protected boolean DestroyWalkieTalkie() {
        synchronized (ShadowJucoreAdpApi.class) {
            wtMode = -1;
            return true;
        }
    }

    /** The upload of a recording: made as any other upload, its length set when it ends. */
    @Implementation
    protected boolean CreateWalkieTalkieUpload(long foreconsumerID, long forewheelchairID, int wheelchairTimeOut) {
        return CreateUpload(foreconsumerID, forewheelchairID, wheelchairTimeOut);
    }

    /** The download of a received voice: made as any other download; its last chunk is ready to play. */
    @Implementation
    protected boolean CreateWalkieTalkieDownload(long queueID, long userID, int timeout) {
        synchronized (ShadowJucoreAdpApi.class) {
            boolean created = CreateDownload(queueID, userID, timeout);
            wtIncoming = created ? download : null;
            return created;
        }
    }

    /**
     * The downloaded voice (sealed with the voice key, as the recording side seals it) is opened
     * and written to the local file, sealed with the local key.
     */
    @Implementation
    protected boolean WTVoiceDataTransfer2Local(String transferFilePath, String localFilePath, byte[] bufAud,
                                                byte[] key) {
        byte[] sealed = readFile(transferFilePath);
        if (sealed == null || key == null || bufAud == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            byte[] voice = wtCipher(Cipher.DECRYPT_MODE, key).doFinal(sealed);
            out = new FileOutputStream(localFilePath);
            out.write(wtCipher(Cipher.ENCRYPT_MODE, bufAud).doFinal(voice));
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(out);
        }
    }

    /** The other way: a voice kept on this device (local key) is sealed with the voice key to go up. */
    @Implementation
    protected boolean WTVoiceDataLocal2Transfer(String filePath, String transferFilePath, byte[] bufAud,
                                                byte[] key) {
        return WTVoiceDataTransfer2Local(filePath, transferFilePath, key, bufAud);
    }

    /**
     * Plays the voice of a message handed in before (mode 1) once its local file is there: the
     * sound (8 kHz, 16 bit, mono) goes to the speaker, then the position reached (ms) to the
     * session callback. False when the voice or its file is not known.
     */
    @Implementation
    protected boolean WTPlayVoice(long nStreamId) {
        WtVoice v;
        synchronized (ShadowJucoreAdpApi.class) {
            v = wtVoices.get(nStreamId);
        }
        byte[] sealed = v == null ? null : readFile(v.file);
        if (sealed == null) {
            return false;
        }
        final byte[] voice;
        try {
            voice = wtCipher(Cipher.DECRYPT_MODE, v.key).doFinal(sealed);
        } catch (Exception e) {
            return false;
        }
        AudioTrack speaker = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(16, voice.length), AudioTrack.MODE_STATIC);
        speaker.write(voice, 0, voice.length);
        speaker.play();
        speaker.release();
        post(new Runnable() {
            @Override
            public void run() {
                sessionCb().OnWTPlayPositionChange(voice.length / 16);
            }
        });
        return true;
    }

    /**
     * A talk recorded on another account's device: the microphone for the given time, sealed with
     * the chat's voice key as the recording side seals it, stored on the server as that account's
     * object. Returns the object id.
     */
    public static synchronized long recordTalk(long userId, byte[] voiceKey, int millis) throws Exception {
        AudioRecord microphone = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 3200);
        microphone.startRecording();
        byte[] voice = new byte[millis * 16];
        for (int off = 0; off < voice.length; ) {
            off += Math.max(1, microphone.read(voice, off, Math.min(3200, voice.length - off)));
        }
        microphone.stop();
        microphone.release();
        byte[] sealed = wtCipher(Cipher.ENCRYPT_MODE, voiceKey)
                .doFinal(Arrays.copyOf(voice, (voice.length + 15) / 16 * 16));
        StoredObject o = new StoredObject();
        o.objectId = CysanoServer.newObjectId();
        o.owner = userId;
        o.contentLength = sealed.length;
        o.write(0, sealed, sealed.length);
        CysanoServer.objects.put(o.objectId, o);
        return o.objectId;
    }

    // ---------------------------------------------------------------- other accounts (tests, start)

    /** Makes another account on the server, as if registered from another device. */
    public static synchronized long registerAccount(String displayName) {
        Account a = CysanoServer.newAccount(displayName);
        CysanoServer.newToken(a);
        return a.userId;
    }

    /** The public id (kexin id) of an account, 0 if there is none. */
    public static synchronized long publicIdOf(long userId) {
        Account a = CysanoServer.account(userId);
        return a == null ? 0 : a.publicId;
    }

    /** The account this client is activated as, 0 before activation. */
    public static synchronized long selfUserId() {
        return selfUserId;
    }

    /** The activation code the server last sent by SMS for a registration, 0 once used. */
    public static synchronized int sentActivationCode() {
        return pendingCode;
    }

    /** Gives an account a super password token, as setting it up from its own device would. */
    public static synchronized void setSuperPasswordToken(long userId, String passwordToken) {
        setSuperPassword(userId, passwordToken, null);
    }

    /** As setSuperPasswordToken, with the secure cookie that device made beside it. */
    public static synchronized void setSuperPassword(long userId, String passwordToken, String secureCookie) {
        Account a = CysanoServer.account(userId);
        if (a != null) {
            a.passwordToken = passwordToken;
            a.secureCookie = secureCookie;
        }
    }

    /** Gives an account an email and app password, as linking them from its own device would. */
    public static synchronized void linkEmail(long userId, String email, String appPassword) {
        Account a = CysanoServer.account(userId);
        if (a != null) {
            a.email = email;
            a.emailMd5 = CysanoServer.md5Hex(email);
            a.appPassword = appPassword;
        }
    }

    /** Makes two accounts friends on the server. */
    public static synchronized boolean makeFriends(long userA, long userB) {
        Account a = CysanoServer.account(userA);
        Account b = CysanoServer.account(userB);
        if (a == null || b == null || a == b) {
            return false;
        }
        CysanoServer.makeFriends(a, b);
        return true;
    }

    /**
     * Sends a message from one account to another, as that account's device would. When the
     * addressee is this client and it is logged in, the message arrives at once; otherwise it waits
     * in the server until this client asks for its messages. Returns the message id.
     */
    public static synchronized long sendMessage(long fromUserId, long toUserId, int msgType, int msgSubType,
                                                byte[] content, byte[] meta) {
        Account to = CysanoServer.account(toUserId);
        if (CysanoServer.account(fromUserId) == null || to == null) {
            return 0;
        }
        long msgId = CysanoServer.newServerMsgId();
        to.inbox.add(envelope(fromUserId, toUserId, 0, msgId, msgType, msgSubType, content, meta, 0));
        if (toUserId == selfUserId) {
            deliverPending();
        }
        return msgId;
    }

    /** Sends a message from a member to a group, reaching this client if it is a member. */
    public static synchronized long sendGroupMessage(long fromUserId, long groupId, int msgType, int msgSubType,
                                                     byte[] content, byte[] meta) {
        Group g = CysanoServer.group(groupId);
        if (g == null || !g.members.containsKey(fromUserId)) {
            return 0;
        }
        long msgId = CysanoServer.newServerMsgId();
        for (Long member : g.members.keySet()) {
            Account d = CysanoServer.account(member);
            if (d != null && member != fromUserId) {
                Envelope e = envelope(fromUserId, member, groupId, msgId, msgType, msgSubType, content, meta, 0);
                e.groupVersion = g.version;
                d.inbox.add(e);
            }
        }
        if (g.members.containsKey(selfUserId)) {
            deliverPending();
        }
        return msgId;
    }

    /**
     * A notice the server sends an account (web message: type 1 a text with an in-app link, type 2
     * a localized one; meta JSON with "link" and "loc-key"). The server keeps it until the client
     * deletes it; a client logged in as that account gets it at once. Returns the message id.
     */
    public static synchronized long sendNotice(long toUserId, int type, String content, String meta) {
        Account to = CysanoServer.account(toUserId);
        if (to == null) {
            return 0;
        }
        DtWebMessage notice = new DtWebMessage();
        notice.msgId = CysanoServer.newServerMsgId();
        notice.msgTimeStamp = System.currentTimeMillis();
        notice.msgType = type;
        notice.msgContent = content;
        notice.msgMeta = meta;
        to.notices.add(notice);
        if (toUserId == selfUserId && loggedIn) {
            final Vector<DtWebMessage> pushed = new Vector<DtWebMessage>();
            pushed.add(notice);
            post(new Runnable() {
                @Override
                public void run() {
                    messageCb.OnGetWebOfflineMessage(0, 0, 0, "", pushed);
                }
            });
        }
        return notice.msgId;
    }

    /** Takes the messages waiting for an account (what this client sent it, for one). */
    public static synchronized List<Envelope> takeMessages(long userId) {
        Account a = CysanoServer.account(userId);
        List<Envelope> out = new ArrayList<Envelope>();
        if (a != null) {
            out.addAll(a.inbox);
            a.inbox.clear();
        }
        return out;
    }

    /**
     * Test use: records a paid cloud plan for an account (product id as the server names it, e.g.
     * PREMIUM_VAULT; end time in seconds). Nothing else ever gives an account a plan.
     */
    public static synchronized void grantCloudPackage(long userId, String productId, long endTime) {
        Account a = CysanoServer.account(userId);
        if (a != null) {
            CloudPackage p = new CloudPackage();
            p.unifiedProductId = productId;
            p.packetName = productId;
            p.startTime = System.currentTimeMillis() / 1000;
            p.endTime = endTime;
            p.lifeTime = Math.max(0, endTime - p.startTime);
            a.cloudPackage = p;
        }
    }

    /** The files an account keeps in its cloud store, by object key (a copy). */
    public static synchronized Map<String, byte[]> cloudFilesOf(long userId) {
        Account a = CysanoServer.account(userId);
        return a == null ? new HashMap<String, byte[]>() : new HashMap<String, byte[]>(a.cloud);
    }

    // ---------------------------------------------------------------- helpers

    private static long[] toArray(List<Long> list) {
        long[] out = new long[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.get(i);
        }
        return out;
    }

    private static boolean contains(long[] a, long v) {
        for (long x : a) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }

    private static byte[] readFile(String path) {
        FileInputStream in = null;
        try {
            File f = new File(path);
            if (!f.isFile()) {
                return null;
            }
            in = new FileInputStream(f);
            byte[] data = new byte[(int) f.length()];
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            return data;
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
