package ws.cysano.im.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.database3.CallLogDb;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.MyProfileTable;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.block.BlockList;
import ws.cysano.im.model.calllog.CallRecord;
import ws.cysano.im.model.chat.ChatCallState;
import ws.cysano.im.model.chat.PushCallInfo;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.download.DownloadController;
import ws.cysano.im.model.download.UploadDispatcher;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendHistoryList;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.friends.FriendList2;
import ws.cysano.im.model.friends.FriendListCache;
import ws.cysano.im.model.gesture.ConfigFlags;
import ws.cysano.im.model.gesture.SecuritySettings;
import ws.cysano.im.model.gesture.SlideSettings;
import ws.cysano.im.model.messages.PendingMessage;
import ws.cysano.im.model.notify.GroupProfile;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.model.profile.ProfileList;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.model.update.UsageStats;
import ws.cysano.im.model.virtual_number.filter.NumberListCache;
import ws.cysano.im.model.virtual_number.protocol.records.SessionRecord;
import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.ui.view.MainGridView;
import ws.cysano.im.util.Logger;

/**
 * The application's state while it runs: the signed-in user and its account record, friends,
 * circles and contacts, the settings, the connection, call and purchase state, and the values
 * that the password and cloud-key screens hand on to each other. One instance per process,
 * created by getInstance(Context) from KexinApp; the other accessors return it (null before).
 *
 * Caches are loaded from the database on first use and dropped by clearAllData; the current
 * user's id lives in the "currentUserId" preference, so it survives a restart.
 */
public class AppDataManager {

    private static final String TAG = "AppDataManager";

    /** Preference key the sign-in screens store the current user's id under. */
    private static final String CURRENT_USER_ID_KEY = "currentUserId";
    private static final String NEEDS_RESET_KEY = "needsReset";

    /**
     * PBKDF2 round count of the cookie and key derivations. Nothing assigns these fields, so
     * each derivation and its reverse use this count (the one LocalKeyManager callers in
     * VersionedCodec use).
     */
    private static final int KEY_ITERATIONS = 9876;

    private static AppDataManager instance;

    /** Holds what the login answer reports about the account. */
    public static class AccountInfo {
        public boolean queryEmail;
        public String phoneNumber;
    }

    /** The virtual number the server assigned to this account, if any. */
    public static class VirtualNumberInfo {
        public String assignedNumber;
    }

    /** Told when reload() has refilled the caches. */
    public interface StateListener {
        void onStateReloaded();
    }

    // Process-wide values: screen size, startup and login flags, heartbeat counters and the
    // passwords typed in the current run.
    public static String appPackageName;
    public static int appStateTicks;
    public static boolean callCheckPending;
    public static boolean callHistoryCreated;
    public static boolean callHistoryVisible;
    public static boolean chatCheckPending;
    public static boolean connected;
    public static int deliverAckTicks;
    public static int disconnectCounter;
    public static DownloadController downloadController;
    public static boolean hasPushMsgToken;
    public static boolean hasPushToken;
    public static boolean inBackground;
    public static boolean inForeground;
    public static boolean isAppStarted;
    public static boolean isCysaNoBuild;
    public static boolean isLoggedIn;
    public static boolean justRegistered;
    public static String mainPassword;
    public static boolean mainStarted;
    public static boolean masterPasswordSet;
    public static boolean newUserFlag;
    public static String password;
    public static String passwordHash;
    public static int port;
    public static boolean pushRegisterPending;
    public static boolean pushTokenSynced;
    public static int screenHeight;
    public static String screenSize;
    public static int screenWidth;
    public static String sessionSeed;
    public static boolean signInPending;
    public static String superPassword;
    public static boolean superPasswordPending;
    public static int displayWidthPixels;
    public static int timeoutTicks;
    public static int displayHeightPixels;
    public static boolean uploadAllowed;
    public static UploadDispatcher uploadDispatcher;
    public static boolean wasInBackground;

    // Current call, push, friend and message caches that the callbacks fill and the screens read.
    public AccountInfo accountInfo = new AccountInfo();
    public ArrayList<CodeBean> applicableNumbers = new ArrayList<CodeBean>();
    public Friend callFriend;
    public CallRecord callLog;
    public ArrayList<Long> callStreamIds = new ArrayList<Long>();
    public BlockList currentBcl = new BlockList();
    public HashMap<Long, Friend> deletedFriends = new HashMap<Long, Friend>();
    public HashMap<Long, Long> groupIds = new HashMap<Long, Long>();
    public HashMap<Long, Friend> pendingFriendsCache = new HashMap<Long, Friend>();
    public ArrayList<PendingMessage> pendingMessages = new ArrayList<PendingMessage>();
    public HashMap<Long, ws.cysano.im.model.notify.PendingMessage> pendingProfileMessages = new HashMap<Long, ws.cysano.im.model.notify.PendingMessage>();
    public PushCallInfo pendingPush;
    public HashMap<Long, Friend> pendingRestoreFriends = new HashMap<Long, Friend>();
    public SessionRecord pstnCall;
    public UserProfile tabLock;
    public UserProfile userSettings;
    public VirtualNumberInfo virtualNumberInfo = new VirtualNumberInfo();

    // Values of the super password, e-mail binding and cookie steps, and purchase ids.
    public String algorithmVersion;
    public String algVersion;
    public String cloudKeyInfo;
    public String cloudPassword;
    public String cookieDigest;
    public String cookieKeySource;
    public String[] cookieParts;
    public String cookieSalt;
    public String cookieSeed;
    public String cryptoVersion;
    public String currentUserToken;
    public String derivedKeyHash;
    public String deviceKey;
    public String email;
    public String emailKeyHash;
    public String encryptedMainKey;
    public String encryptVersion;
    public String gpsHint;
    public String gpsHintSeed;
    public String gpsHintSource;
    public String gpsKey;
    public String gpsSecret;
    public String hashedPassword;
    public String kexinData;
    public String keyAuthPassword;
    public String keySalt;
    public String keySeed;
    public String launchState;
    public String localDeviceToken;
    public String localKeyHash;
    public String localKeySalt;
    public String lockReason;
    public String lockSource;
    public String loginPassword;
    public String loginSecret;
    public String newPassword;
    public String newSuperPassword;
    public String oldPassword;
    public String oldPasswordHash;
    public String oldSuperPassword;
    public String passwordMd5;
    public String passwordSalt;
    public String passwordToken;
    public String payLoad;
    public String paypalPayInfo;
    public String paypalPaymentId;
    public String paypalProductId;
    public String plainPassword;
    public String productId;
    public String recoverPassword;
    public String saltB;
    public String saltC;
    public String saltSuffix;
    public String saltSuffixA;
    public String saltSuffixB;
    public String saltSuffixC;
    public String savedPassword;
    public String secondSaltSuffix;
    public String secretSaltA;
    public String secretSaltB;
    public String secretSaltC;
    public String secureCookie;
    public String securityAnswer;
    public String securityInfo;
    public String securityInfoSalt;
    public String securityQuestion;
    public String securityQuestionIndex;
    public String sessionToken;
    public String storageKeySalt;
    public String superPasswordMd5;
    public String waitingPing;

    // Keys held in memory while the user is signed in.
    public byte[] aesKey;
    public byte[] cookieKey;
    public byte[] localDbKey;
    public byte[] localStorageKey;
    public byte[] mainKey;

    // Connection to the server: 0 disconnected, 1 connecting, 2 connected, 3 pinging, 4 failed.
    public int connectState;

    public long altFolderSizeKb;
    public long esIdentity;
    public long folderSizeKb;
    public long lastCallStartTime;
    public long photoQuota;
    public long serverId;
    public long serverTime;
    public long userId;
    public int backupIndex;
    public int commandTag;

    public int iterationCount = KEY_ITERATIONS;
    public int iterationsA = KEY_ITERATIONS;
    public int iterationsB = KEY_ITERATIONS;
    public int iterationsC = KEY_ITERATIONS;
    public int keyIterationCount = KEY_ITERATIONS;
    public int keyIterations = KEY_ITERATIONS;
    public int keyIterationsB = KEY_ITERATIONS;
    public int keyIterationsC = KEY_ITERATIONS;
    public int keysFileKeySalt = KEY_ITERATIONS;
    public int largeFileIndex = -1;
    public int latitude;
    public int localKeyIterations = KEY_ITERATIONS;
    public int longitude;
    public int passwordIterations = KEY_ITERATIONS;
    public int payTag;
    public int qaKeySalt = KEY_ITERATIONS;
    public int questionIndex;
    public int saltA = KEY_ITERATIONS;
    public int savedQuestionIndex;
    public int secondIterationCount = KEY_ITERATIONS;
    public int securityInfoIterations = KEY_ITERATIONS;
    public int storageKeyIterations = KEY_ITERATIONS;
    public int videoQuota;

    // Flags of the screens and flows.
    public boolean accountActive;
    public boolean activated;
    public boolean activatePageOpen;
    public boolean activationPending;
    public boolean active;
    public boolean activeBlocked;
    public boolean activeRequested;
    public boolean activeSuspended;
    public boolean alipayInProgress;
    public boolean alipayPaying;
    public boolean alipayResultPending;
    public boolean appAlive;
    public boolean appInitialized;
    public boolean appStarted;
    public boolean audioRecording;
    public boolean autoConnectEnabled;
    public boolean autoLogin;
    public boolean backupFlag;
    public boolean backupRunning;
    public boolean callActive;
    public boolean callActivityRunning;
    public boolean callActivityVisible;
    public boolean callDispatched;
    public boolean callInProgress;
    public boolean callNotification;
    public boolean callScreenVisible;
    public boolean callStarted;
    public boolean callViewActive;
    public boolean callViewShowing;
    public boolean canUpload = true;
    public boolean chatReady;
    public boolean cloudBusy;
    public boolean cloudExceptionPending;
    public boolean cloudExpired;
    public boolean cloudPackageEnd;
    public boolean cloudPackageEnded;
    public boolean cloudPolicyOk;
    public boolean cloudReady;
    public boolean cloudRecoverPending;
    public boolean cloudRestoreAlert;
    public boolean cloudRestoring;
    public boolean connecting;
    public boolean connectRequired;
    public boolean contactsSynced;
    public boolean contactsSyncReady;
    public boolean dataInitialized;
    public boolean dataLoaded;
    public boolean dataMigrating;
    public boolean dataSynced;
    public boolean deliveringPurchase;
    public boolean disconnected;
    public boolean disconnectedShown;
    public boolean downloadAllowed = true;
    public boolean downloadCancelled;
    public boolean finishOnSuccess;
    public boolean firstRun;
    public boolean forceActive;
    public boolean forgotPassword;
    public boolean forgotPasswordInProgress;
    public boolean friendFlag;
    public boolean fromLoginWarning;
    public boolean hasActivePlan;
    public boolean hasBackup;
    public boolean hasHiddenAlbum;
    public boolean hasNetwork;
    public boolean hasNewMessages;
    public boolean hasProtected;
    public boolean hasSession;
    public boolean homeKeyPressed;
    public boolean ignoreShake;
    public boolean inChatTalk;
    public boolean inGiftFlow;
    public boolean inGiftPayment;
    public boolean initDone;
    public boolean initPending;
    public boolean inPrivateCall;
    public boolean inRecoverAccount;
    public boolean inRegistering;
    public boolean isActivating;
    public boolean isAlipayPurchasing;
    public boolean isBackLocked;
    public boolean isCaller;
    public boolean isDecoyModoForAppOnForground;
    public boolean isExiting;
    public boolean isExternalLaunch;
    public boolean isLocked;
    public boolean isPendingReset;
    public boolean isPurchaseInProgress;
    public boolean isRegistered;
    public boolean isResetFlow;
    public boolean isSetupFlow;
    public boolean isVaultSetup;
    public boolean isVerified;
    public boolean keepForeground;
    public boolean localLogin;
    public boolean locationEnabled;
    public boolean lockRequested;
    public boolean loggedInFromCall;
    public boolean loginPageVisible;
    public boolean loginPending;
    public boolean loginReleased;
    public boolean loginSuppressed;
    public boolean logoutFlag;
    public boolean migrationPageShown;
    public boolean msgSyncing;
    public boolean needLoginServer;
    public boolean needRelogin;
    public boolean needsPhoneNumberRefresh;
    public boolean needsRefresh;
    public boolean needVirtualProductList;
    public boolean networkChecked;
    public boolean newProcess;
    public boolean notificationsReady;
    public boolean onlyOneHiddenAlbum;
    public boolean paypalInProcess;
    public boolean pendingApplySave;
    public boolean pendingDisconnect;
    public boolean pendingFlag;
    public boolean pendingPushCall;
    public boolean pendingRefresh;
    public boolean pendingRelogin;
    public boolean pendingSuperPasswordSetup;
    public boolean pendingTimeoutLock;
    public boolean photoPickerActive;
    public boolean privateNumberPurchasing;
    public boolean privateNumberRenewing;
    public boolean purchaseActive;
    public boolean purchaseInProgress;
    public boolean purchasePending;
    public boolean purchaseSent;
    public boolean purchaseWaiting;
    public boolean purchasing;
    public boolean pushCallPending;
    public boolean pushEnabled;
    public boolean pushLoggedIn;
    public boolean pushSessionActive;
    public boolean pushSessionReady;
    public boolean qualityEnabled;
    public boolean reActivatePending;
    public boolean reActivateRunning;
    public boolean ready;
    public boolean reconnectEnabled;
    public boolean reconnecting;
    public boolean refreshRequired;
    public boolean resetSuperPasswordPending;
    public boolean restoreDone;
    public boolean restoreInProgress;
    public boolean restoreStarted;
    public boolean rssGuideActive;
    public boolean rssGuideShown;
    public boolean secretaryAlert;
    public boolean sessionActive;
    public boolean sessionReady;
    public boolean sessionValid;
    public boolean settingsReady;
    public boolean shakeExitDisabled;
    public boolean showSuccessPage;
    public boolean singleAlbum;
    public boolean skipBackgroundLock;
    public boolean skipLock;
    public boolean skipSuperPassword;
    public boolean startupComplete;
    public boolean superPasswordChanged;
    public boolean superPasswordEnabled;
    public boolean superPasswordReset;
    public boolean superPasswordUnlocked;
    public boolean syncEnabled;
    public boolean syncing;
    public boolean syncStarted;
    public boolean uiReady;
    public boolean unlocked;
    public boolean unLockInActivity;
    public boolean uploadCancelled;
    public boolean verifyingPurchase;
    public boolean videoCapturing;
    public boolean videoPlaying;

    private Context context;
    private StateListener stateListener;

    private UserProfile myProfile;
    private ProfileList profileList;
    private SecuritySettings securitySettings;
    private SlideSettings slideSettings;
    private ConfigFlags logoutSettings;
    private UsageStats loginStats;
    private ChatCallState callState;
    private MainGridView mainGridView;

    private FriendList friends;
    private FriendList strangers;
    private FriendList blockedFriends;
    private FriendList pendingFriends;
    private FriendList hiddenFriends;
    private FriendList tempFriends;
    private FriendList2 inviteFriends;
    private FriendListCache circles;
    private ContactList contacts;
    private ContactList privateContacts;
    private ContactList filteredContacts;

    private final ArrayList<GroupProfile> pendingGroups = new ArrayList<GroupProfile>();
    private final ArrayList<GroupProfile> usersToAdd = new ArrayList<GroupProfile>();
    private final HashMap<Long, GroupContact> groupContacts = new HashMap<Long, GroupContact>();

    private Map<String, Integer> authorityMap = new HashMap<String, Integer>();
    private Map<Long, Long> addFriendCookies = new HashMap<Long, Long>();
    private Map<String, String> autoInviteMap = new HashMap<String, String>();
    private Map<Long, Integer> callSeqMap = new HashMap<Long, Integer>();
    private Map<Long, Integer> countMap = new HashMap<Long, Integer>();
    private Map<Long, Long> friendIdMap = new HashMap<Long, Long>();
    private Map<Long, Integer> notifyCookieMap = new HashMap<Long, Integer>();
    private Map<Long, Integer> pendingCookies = new HashMap<Long, Integer>();
    private Map<Long, Integer> pendingProfileCmds = new HashMap<Long, Integer>();
    private Map<Long, Integer> recommendCookieMap = new HashMap<Long, Integer>();
    private Map<String, String> recommendMap = new HashMap<String, String>();
    private Map<String, Integer> stringIntMap = new HashMap<String, Integer>();
    private Map<String, String> stringTable = new HashMap<String, String>();
    private Map<Long, Integer> unreadMap = new HashMap<Long, Integer>();
    private final HashMap<String, Integer> numberProvisions = new HashMap<String, Integer>();

    /** Coupon of the current private-number order, as the purchase callbacks report it. */
    private String couponId;
    /** Number whose record is being removed, kept while the delete request runs. */
    private String deletePhoneNumber;
    private boolean needsReset;
    /** Set by setFriendIdMap(boolean) when the last password of the device was removed. */
    private boolean lastAccountRemoved;

    private int totalMessageCount;
    private int totalUnread;

    private BroadcastReceiver mediaReceiver;
    /** True between a media scanner start and its finish while the receivers are registered. */
    public boolean mediaScanning;

    private AppDataManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        appPackageName = this.context.getPackageName();
        needsReset = PreferenceKeys.getBooleanDefaultFalse(NEEDS_RESET_KEY, this.context);
    }

    /**
     * Creates the instance on the first call (KexinApp.onCreate) and returns it afterwards.
     */
    public static synchronized AppDataManager getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new AppDataManager(context);
            Logger.d(TAG, "created for " + appPackageName);
        }
        return instance;
    }

    /** The instance, or null before KexinApp created it. */
    public static AppDataManager getInstance() {
        return instance;
    }

    public static AppDataManager peekInstance() {
        return instance;
    }

    public static AppDataManager get() {
        return instance;
    }

    public static AppDataManager current() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    // ------------------------------------------------------------------ current user

    /**
     * Id of the password the user signed in with (ProfileDetail.groupId); every table keys its
     * rows by it. 0 while nobody is signed in.
     */
    public int getCurrentUserId() {
        return PreferenceKeys.getInt2(CURRENT_USER_ID_KEY, context);
    }

    public int getUserId() {
        return getCurrentUserId();
    }

    public int getOwnerId() {
        return getCurrentUserId();
    }

    public int getCurrentAuthorityId() {
        return getCurrentUserId();
    }

    public int getCurrentPasswordId() {
        return getCurrentUserId();
    }

    /** The stored passwords of this device, loaded once. */
    public synchronized ProfileList getProfileList() {
        if (profileList == null) {
            profileList = new ProfileList(context);
        }
        return profileList;
    }

    public ProfileList getMessageList() {
        return getProfileList();
    }

    /** Record of the password the user signed in with, or null when none matches. */
    public ProfileDetail getCurrentAccount() {
        return getProfileList().findById(getCurrentUserId());
    }

    /** Profile of the signed-in user (myProfile table), loaded on first use. */
    public synchronized UserProfile getOrCreateUserSettings() {
        if (myProfile == null) {
            myProfile = new UserProfile();
            MyProfileTable.loadProfile(myProfile, context);
            userSettings = myProfile;
            tabLock = myProfile;
        }
        return myProfile;
    }

    /** Reads the profile again from the database when reload is set. */
    public synchronized UserProfile loadMyProfile(boolean reload) {
        if (reload) {
            myProfile = null;
        }
        return getOrCreateUserSettings();
    }

    public UserProfile getCurrentUser() {
        return getOrCreateUserSettings();
    }

    public UserProfile getMyProfile() {
        return getOrCreateUserSettings();
    }

    public UserProfile getUserProfile() {
        return getOrCreateUserSettings();
    }

    public UserProfile getUserInfo() {
        return getOrCreateUserSettings();
    }

    public UserProfile getAccountInfo() {
        return getOrCreateUserSettings();
    }

    public UserProfile getUserSettings() {
        return getOrCreateUserSettings();
    }

    public UserProfile getUserSettings(boolean reload) {
        return loadMyProfile(reload);
    }

    public synchronized void setMyProfile(UserProfile profile) {
        myProfile = profile;
        userSettings = profile;
        tabLock = profile;
    }

    public void setUserProfile(UserProfile profile) {
        setMyProfile(profile);
    }

    public void setUserSettings(UserProfile profile) {
        setMyProfile(profile);
    }

    /**
     * Type of a stored password: 0 for the main password (the one created at setup, stored with
     * sortOrder 1), 1 for any other, -1 for none.
     */
    public int getAccountType(ProfileDetail account, Context context) {
        if (account == null) {
            return -1;
        }
        return account.sortOrder == 1 ? 0 : 1;
    }

    public int getEncryptBy(ProfileDetail account, Context context) {
        return getAccountType(account, context);
    }

    public int checkSuperPasswordStatus(ProfileDetail account, Context context) {
        return getAccountType(account, context);
    }

    public int getLoginState(ProfileDetail account, Context context) {
        return getAccountType(account, context);
    }

    public int getPasswordMode(ProfileDetail account, Context context) {
        return getAccountType(account, context);
    }

    public int getRegisterType(ProfileDetail account, Context context) {
        return getAccountType(account, context);
    }

    public int getAccountState(ProfileDetail account, Context context) {
        return getAccountType(account, context);
    }

    public int getMonitorCount(ProfileDetail account, Context context) {
        return getAccountType(account, context);
    }

    public int getUsedVirtualNumberCount(ProfileDetail account, Context context) {
        return getAccountType(account, context);
    }

    /**
     * Deletes the password record from the store and the list, and returns how many passwords
     * are left.
     */
    public int removeAccount(ProfileDetail account, Context context) {
        ProfileList list = getProfileList();
        if (account != null) {
            list.removeById(account.groupId, context);
        }
        return list.size();
    }

    // ------------------------------------------------------------------ settings

    /** Security settings, read from the preferences on first use. */
    public synchronized SecuritySettings getAppSettings() {
        if (securitySettings == null) {
            securitySettings = new SecuritySettings();
            securitySettings.loadSettings(context);
        }
        return securitySettings;
    }

    public SecuritySettings getAlertSettings() {
        return getAppSettings();
    }

    /** Keeps the settings and writes them under the keys SecuritySettings.loadSettings reads. */
    public synchronized void setAppSettings(SecuritySettings settings) {
        securitySettings = settings;
        if (settings == null) {
            return;
        }
        PreferenceKeys.putString2("securitysettings_auto_lock", String.valueOf(settings.autoLockTime), context);
        PreferenceKeys.putString2("securitysettings_auto_lock_in_background", String.valueOf(settings.autoLockInBackground), context);
        PreferenceKeys.putString2("securitysettings_photo_intruder", String.valueOf(settings.photoIntruder), context);
        PreferenceKeys.putString2("securitysettings_photo_you", String.valueOf(settings.photoYou), context);
        PreferenceKeys.putString2("securitysettings_hide_online_status", String.valueOf(settings.hideOnlineStatus), context);
        PreferenceKeys.putString2("securitysettings_email_intruder", String.valueOf(settings.emailIntruder), context);
        PreferenceKeys.putString2("securitysettings_shake_to_close", String.valueOf(settings.shakeToClose), context);
        SecuritySettings.setHideMode(settings.hideMode, context);
    }

    public void setUserSettings(SecuritySettings settings) {
        setAppSettings(settings);
    }

    /** Slide show settings, read from the preferences on first use. */
    public synchronized SlideSettings getSlideshowSettings() {
        if (slideSettings == null) {
            slideSettings = new SlideSettings();
            slideSettings.durationIndex = PreferenceKeys.getInt2("slidesettings_duration", context);
            // Until the slide show settings are saved once: 2 seconds, sliding left to right.
            if (slideSettings.durationIndex <= 0) {
                slideSettings.durationIndex = 2;
            }
            String transition = PreferenceKeys.getString2("slidesettings_transition", context);
            slideSettings.transitionValue = transition.length() == 0 ? "LeftRight" : transition;
            slideSettings.slideLoop = PreferenceKeys.getBooleanDefaultFalse("slidesettings_loop", context);
            slideSettings.slideReverse = PreferenceKeys.getBooleanDefaultFalse("slidesettings_reverse", context);
        }
        return slideSettings;
    }

    public SlideSettings getSlideSettings() {
        return getSlideshowSettings();
    }

    public synchronized void setSlideshowSettings(SlideSettings settings) {
        slideSettings = settings;
        if (settings == null) {
            return;
        }
        PreferenceKeys.putInt2("slidesettings_duration", settings.durationIndex, context);
        PreferenceKeys.putString2("slidesettings_transition", settings.transitionValue == null ? "" : settings.transitionValue, context);
        PreferenceKeys.putBoolean2("slidesettings_loop", settings.slideLoop, context);
        PreferenceKeys.putBoolean2("slidesettings_reverse", settings.slideReverse, context);
    }

    public synchronized ConfigFlags getLogoutSettings() {
        if (logoutSettings == null) {
            logoutSettings = new ConfigFlags();
        }
        return logoutSettings;
    }

    public void setNeedsReset(boolean needsReset) {
        this.needsReset = needsReset;
    }

    /** Writes the reset flag set by setNeedsReset. */
    public void saveSettings() {
        PreferenceKeys.putBoolean2(NEEDS_RESET_KEY, needsReset, context);
    }

    /** End of the cloud storage package, as CloudPackageSettings stored it. */
    public long getExpireTime() {
        return SettingDao.getLongSetting(PreferenceKeys.cloudPackageEndTimeKey, context);
    }

    // ------------------------------------------------------------------ session and connection

    /** True when the server connection is not up, so the caller has to ping and connect first. */
    public boolean isCloudCheckNeeded() {
        return connectState != 2;
    }

    public boolean needsReconnect() {
        return connectState != 2;
    }

    public void setLoggedIn(boolean loggedIn) {
        isLoggedIn = loggedIn;
    }

    public void setSignedIn(boolean signedIn) {
        isLoggedIn = signedIn;
    }

    public void setLoginState(boolean loggedIn) {
        isLoggedIn = loggedIn;
    }

    /** Forgets the server session: not logged in, not connected. */
    public void resetSession() {
        isLoggedIn = false;
        connected = false;
        connectState = 0;
        loginPending = false;
    }

    /** Restarts the heartbeat counters. */
    public static void resetCounter() {
        disconnectCounter = 0;
        timeoutTicks = 0;
        deliverAckTicks = 0;
        appStateTicks = 0;
    }

    /** The shared call and network state. */
    public synchronized ChatCallState getNetworkSettings() {
        if (callState == null) {
            callState = new ChatCallState();
        }
        return callState;
    }

    public ChatCallState getCallStatus() {
        return getNetworkSettings();
    }

    public ChatCallState getNetworkState() {
        return getNetworkSettings();
    }

    public ChatCallState getNetworkStatus() {
        return getNetworkSettings();
    }

    /** Login session record; the login screens set it after a successful sign-in. */
    public synchronized UsageStats getGroupSession() {
        if (loginStats == null) {
            loginStats = new UsageStats();
        }
        return loginStats;
    }

    public UsageStats getCallUsage() {
        return getGroupSession();
    }

    public synchronized void setGroupSession(UsageStats stats) {
        loginStats = stats;
    }

    public void setLoginStats(UsageStats stats) {
        setGroupSession(stats);
    }

    public void setUsageStats(UsageStats stats) {
        setGroupSession(stats);
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    // ------------------------------------------------------------------ coupons and numbers

    public void addCoupon(String coupon) {
        couponId = coupon;
    }

    public void setCoupon(String coupon) {
        couponId = coupon;
    }

    public String getSessionToken() {
        return couponId;
    }

    public void setSessionToken(String coupon) {
        couponId = coupon;
    }

    public String getRefreshToken() {
        return deletePhoneNumber;
    }

    public void setRefreshToken(String phoneNumber) {
        deletePhoneNumber = phoneNumber;
    }

    /** Remembers the provision of a private number, keyed by the number. */
    public void setNumberProvision(String phoneNumber, int provision) {
        synchronized (numberProvisions) {
            numberProvisions.put(phoneNumber, provision);
        }
    }

    public NumberListCache getVirtualNumberManager() {
        return NumberListCache.getInstance();
    }

    // ------------------------------------------------------------------ friends, circles, contacts

    /** Friends of the current user, loaded on first use. */
    public synchronized FriendList getFriends() {
        if (friends == null) {
            friends = new FriendList();
            friends.loadFriends(context, getCurrentUserId());
        }
        return friends;
    }

    public FriendList getFriendList() {
        return getFriends();
    }

    public synchronized void reloadFriends() {
        friends = null;
        getFriends();
    }

    public int getFriendCount() {
        return getFriends().size();
    }

    public synchronized FriendList getStrangers() {
        if (strangers == null) {
            strangers = new FriendList();
        }
        return strangers;
    }

    public synchronized FriendList getBlockedFriends() {
        if (blockedFriends == null) {
            blockedFriends = new FriendList();
        }
        return blockedFriends;
    }

    public synchronized FriendList getPendingFriends() {
        if (pendingFriends == null) {
            pendingFriends = new FriendList();
        }
        return pendingFriends;
    }

    public synchronized FriendList getHiddenFriendList() {
        if (hiddenFriends == null) {
            hiddenFriends = new FriendList();
        }
        return hiddenFriends;
    }

    public synchronized FriendList getTempFriendList() {
        if (tempFriends == null) {
            tempFriends = new FriendList();
        }
        return tempFriends;
    }

    /** Invited friends of the current user, loaded on first use. */
    public synchronized FriendList2 getContactList() {
        if (inviteFriends == null) {
            inviteFriends = new FriendList2();
            inviteFriends.reload(context, getCurrentUserId());
        }
        return inviteFriends;
    }

    public FriendList2 getFriendList2() {
        return getContactList();
    }

    /** Circles (groups) of the current user, loaded on first use. */
    public synchronized FriendListCache getFriendIndex() {
        if (circles == null) {
            circles = new FriendListCache(context);
            circles.indexAll(getFriends());
        }
        return circles;
    }

    public FriendListCache getCircleCache() {
        return getFriendIndex();
    }

    public FriendListCache getCircleList() {
        return getFriendIndex();
    }

    public FriendListCache getCircles() {
        return getFriendIndex();
    }

    /** Recent call partners; with history also those of the private-number call history. */
    public FriendHistoryList getCallHistoryFriends(boolean history) {
        return new FriendHistoryList(history);
    }

    public FriendHistoryList getFriendHistory(boolean history) {
        return new FriendHistoryList(history);
    }

    /** Hidden contacts of the device, loaded on first use. */
    public synchronized ContactList getGroups() {
        if (contacts == null) {
            contacts = new ContactList();
            contacts.loadContacts(context);
        }
        return contacts;
    }

    public ContactList getContactCache() {
        return getGroups();
    }

    /** Hidden contacts of the current user. */
    public synchronized ContactList getPrivateGroups() {
        if (privateContacts == null) {
            initPrivateGroups();
        }
        return privateContacts;
    }

    public synchronized void initPrivateGroups() {
        privateContacts = new ContactList();
        privateContacts.loadContactsByType(getCurrentUserId(), context);
    }

    public synchronized ContactList getFilteredGroups() {
        if (filteredContacts == null) {
            filteredContacts = new ContactList();
            filteredContacts.loadContactsByType(getCurrentUserId(), context);
        }
        return filteredContacts;
    }

    public ArrayList<GroupProfile> getPendingList() {
        return pendingGroups;
    }

    public ArrayList<GroupProfile> getUsersToAdd() {
        return usersToAdd;
    }

    public Map<Long, GroupContact> getGroupContacts() {
        return groupContacts;
    }

    public GroupContact getGroupContact(long groupId) {
        synchronized (groupContacts) {
            return groupContacts.get(groupId);
        }
    }

    public void putGroupContact(long groupId, GroupContact contact) {
        synchronized (groupContacts) {
            groupContacts.put(groupId, contact);
        }
    }

    public void removeGroupContact(long groupId) {
        synchronized (groupContacts) {
            groupContacts.remove(groupId);
        }
    }

    // ------------------------------------------------------------------ request maps

    /** Authority id of a pending request, keyed by cookie and tag. */
    public Map<String, Integer> getAuthorityMap() {
        return authorityMap;
    }

    public Map<Long, Long> getAddFriendCookies() {
        return addFriendCookies;
    }

    public Map<String, String> getAutoInviteMap() {
        return autoInviteMap;
    }

    public Map<Long, Integer> getCallSeqMap() {
        return callSeqMap;
    }

    public Map<Long, Integer> getCountMap() {
        return countMap;
    }

    public void setCountMap(Map<Long, Integer> map) {
        countMap = map != null ? map : new HashMap<Long, Integer>();
    }

    public Map<Long, Long> getFriendIdMap() {
        return friendIdMap;
    }

    public void setFriendIdMap(Map<Long, Long> map) {
        friendIdMap = map != null ? map : new HashMap<Long, Long>();
    }

    /**
     * Called after a password was deactivated: the friend id mapping belongs to that password, so
     * it is dropped; lastAccount tells that no password is left on the device.
     */
    public void setFriendIdMap(boolean lastAccount) {
        lastAccountRemoved = lastAccount;
        friendIdMap = new HashMap<Long, Long>();
    }

    public Map<Long, Integer> getNotifyCookieMap() {
        return notifyCookieMap;
    }

    public Map<Long, Integer> getPendingCookies() {
        return pendingCookies;
    }

    public Map<Long, Integer> getPendingProfileCmds() {
        return pendingProfileCmds;
    }

    public void setPendingProfileCmds(Map<Long, Integer> map) {
        pendingProfileCmds = map != null ? map : new HashMap<Long, Integer>();
    }

    /** The cookies of recommended-member joins: the map CircleMessageHandler fills (getUnreadMap). */
    public Map<Long, Integer> getRecommendCookieMap() {
        return unreadMap;
    }

    /** Group recommendation info ("groupId,userId"), keyed by cookie and tag (getStringTable). */
    public Map<String, String> getRecommendInfoMap() {
        return stringTable;
    }

    public Map<String, String> getRecommendJoinMap() {
        return stringTable;
    }

    public Map<String, Integer> getStringIntMap() {
        return stringIntMap;
    }

    public void setStringIntMap(Map<String, Integer> map) {
        stringIntMap = map != null ? map : new HashMap<String, Integer>();
    }

    public Map<String, String> getStringTable() {
        return stringTable;
    }

    public void setStringTable(Map<String, String> map) {
        stringTable = map != null ? map : new HashMap<String, String>();
    }

    /** keep false drops the table (a new session starts with none). */
    public void setStringTable(boolean keep) {
        if (!keep) {
            stringTable = new HashMap<String, String>();
        }
    }

    public Map<Long, Integer> getUnreadMap() {
        return unreadMap;
    }

    // ------------------------------------------------------------------ counts

    /** Unread chat messages of all groups. */
    public int getTotalMessageCount() {
        int count = 0;
        HashMap<Long, Integer> counts = ChatGroupMessageTableOperation.getUnreadCountByGroupId(context);
        if (counts != null) {
            for (Integer n : counts.values()) {
                if (n != null) {
                    count += n;
                }
            }
        }
        totalMessageCount = count;
        return count;
    }

    /** Unread missed calls of the current user. */
    public int getTotalUnread() {
        totalUnread = CallLogDb.getUnreadMissedCount(context, getCurrentUserId());
        return totalUnread;
    }

    public void refreshCounts() {
        getTotalMessageCount();
        getTotalUnread();
    }

    // ------------------------------------------------------------------ main screen

    public void setMainGridView(MainGridView gridView) {
        mainGridView = gridView;
    }

    public GridView getGridView() {
        return mainGridView;
    }

    // ------------------------------------------------------------------ media

    /** Asks the media scanner to pick up photos moved back to the camera folder. */
    public void notifyPhotoChanged() {
        scanFolder(StoragePaths.DCIM_CAMERA_DIR);
    }

    public void notifyVideoChanged() {
        scanFolder(StoragePaths.DCIM_CAMERA_DIR);
    }

    private void scanFolder(String path) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                context.sendBroadcast(intent);
            }
        }
    }

    /** Follows the media scanner while photos are moved out of the vault. */
    public synchronized void registerReceivers() {
        if (mediaReceiver != null) {
            return;
        }
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mediaScanning = Intent.ACTION_MEDIA_SCANNER_STARTED.equals(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addDataScheme("file");
        context.registerReceiver(mediaReceiver, filter);
    }

    public synchronized void unregisterReceivers() {
        if (mediaReceiver == null) {
            return;
        }
        try {
            context.unregisterReceiver(mediaReceiver);
        } catch (IllegalArgumentException e) {
            Logger.d(TAG, "media receiver was not registered");
        }
        mediaReceiver = null;
        mediaScanning = false;
    }

    /** A plan was refilled: the private numbers and their settings are read again. */
    public void notifyPlanChanged() {
        NumberListCache.getInstance().getSettingsMap().clear();
        synchronized (numberProvisions) {
            numberProvisions.clear();
        }
    }

    // ------------------------------------------------------------------ load and clear

    /** Loads the caches of the current user. */
    public void init() {
        Logger.d(TAG, "init for user " + getCurrentUserId());
        getOrCreateUserSettings();
        getAppSettings();
        getProfileList();
        getFriends();
        getFriendIndex();
        getGroups();
        getContactList();
    }

    public void loadUserData() {
        init();
    }

    /** Loads the caches of the current user; a non-null userId is stored as current first. */
    public void loadUserData(String userId) {
        if (userId != null && userId.length() > 0) {
            PreferenceKeys.putInt2(CURRENT_USER_ID_KEY, Integer.parseInt(userId), context);
        }
        init();
    }

    /** Drops and loads the caches again, then tells the listener. */
    public void reload() {
        clearAllData(true);
        init();
        StateListener listener = stateListener;
        if (listener != null) {
            listener.onStateReloaded();
        }
    }

    /**
     * Drops every cache of the signed-in user. keepSettings keeps the device's security and slide
     * show settings loaded.
     */
    public synchronized void clearAllData(boolean keepSettings) {
        myProfile = null;
        userSettings = null;
        tabLock = null;
        profileList = null;
        friends = null;
        strangers = null;
        blockedFriends = null;
        pendingFriends = null;
        hiddenFriends = null;
        tempFriends = null;
        inviteFriends = null;
        circles = null;
        contacts = null;
        privateContacts = null;
        filteredContacts = null;
        loginStats = null;
        callState = null;
        if (!keepSettings) {
            securitySettings = null;
            slideSettings = null;
            logoutSettings = null;
        }
        pendingGroups.clear();
        usersToAdd.clear();
        synchronized (groupContacts) {
            groupContacts.clear();
        }
        groupIds.clear();
        deletedFriends.clear();
        pendingFriendsCache.clear();
        pendingRestoreFriends.clear();
        pendingMessages.clear();
        pendingProfileMessages.clear();
        callStreamIds.clear();
        authorityMap = new HashMap<String, Integer>();
        addFriendCookies = new HashMap<Long, Long>();
        autoInviteMap = new HashMap<String, String>();
        callSeqMap = new HashMap<Long, Integer>();
        countMap = new HashMap<Long, Integer>();
        friendIdMap = new HashMap<Long, Long>();
        notifyCookieMap = new HashMap<Long, Integer>();
        pendingCookies = new HashMap<Long, Integer>();
        pendingProfileCmds = new HashMap<Long, Integer>();
        recommendCookieMap = new HashMap<Long, Integer>();
        recommendMap = new HashMap<String, String>();
        stringIntMap = new HashMap<String, Integer>();
        stringTable = new HashMap<String, String>();
        unreadMap = new HashMap<Long, Integer>();
        totalMessageCount = 0;
        totalUnread = 0;
        aesKey = null;
        mainKey = null;
        localStorageKey = null;
        callFriend = null;
        callLog = null;
        pendingPush = null;
        pstnCall = null;
    }
}
