package ws.cysano.im.model;

import android.content.Context;
import java.util.*;
import ws.cysano.im.ui.view.MainGridView;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.model.gesture.SecuritySettings;
import ws.cysano.im.model.gesture.SlideSettings;
import ws.cysano.im.model.update.UsageStats;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;

public class AppDataManager {
    private static AppDataManager instance;
    public static AppDataManager getInstance(Context context) { return instance; }
    public static AppDataManager getInstance() { return instance; }
    public static AppDataManager peekInstance() { return instance; }
    public static AppDataManager get() { return instance; }
    public static AppDataManager current() { return instance; }
    public ZZM_addCoupon_1 addCoupon(String a0) { return null; }
    public static class ZZM_addCoupon_1 {}
    public ZZM_checkSuperPasswordStatus_2 checkSuperPasswordStatus(ProfileDetail a0, Context a1) { return null; }
    public static class ZZM_checkSuperPasswordStatus_2 {}
    public ZZM_clearAllData_1 clearAllData(boolean a0) { return null; }
    public static class ZZM_clearAllData_1 {}
    public ZZM_getAccountInfo_0 getAccountInfo() { return null; }
    public static class ZZM_getAccountInfo_0 {}
    public ZZM_getAccountType_2 getAccountType(ProfileDetail a0, Context a1) { return null; }
    public static class ZZM_getAccountType_2 {}
    public ZZM_getAddFriendCookies_0 getAddFriendCookies() { return null; }
    public static class ZZM_getAddFriendCookies_0 {}
    public ZZM_getAlertSettings_0 getAlertSettings() { return null; }
    public static class ZZM_getAlertSettings_0 {}
    public ZZM_getAppSettings_0 getAppSettings() { return null; }
    public static class ZZM_getAppSettings_0 {}
    public ZZM_getAuthorityMap_0 getAuthorityMap() { return null; }
    public static class ZZM_getAuthorityMap_0 {}
    public ZZM_getAutoInviteMap_0 getAutoInviteMap() { return null; }
    public static class ZZM_getAutoInviteMap_0 {}
    public ZZM_getBlockedFriends_0 getBlockedFriends() { return null; }
    public static class ZZM_getBlockedFriends_0 {}
    public ZZM_getCallHistoryFriends_1 getCallHistoryFriends(boolean a0) { return null; }
    public static class ZZM_getCallHistoryFriends_1 {}
    public ZZM_getCallSeqMap_0 getCallSeqMap() { return null; }
    public static class ZZM_getCallSeqMap_0 {}
    public ZZM_getCallStatus_0 getCallStatus() { return null; }
    public static class ZZM_getCallStatus_0 {}
    public ZZM_getCallUsage_0 getCallUsage() { return null; }
    public static class ZZM_getCallUsage_0 {}
    public ZZM_getCircleCache_0 getCircleCache() { return null; }
    public static class ZZM_getCircleCache_0 {}
    public ZZM_getCircleList_0 getCircleList() { return null; }
    public static class ZZM_getCircleList_0 {}
    public ZZM_getCircles_0 getCircles() { return null; }
    public static class ZZM_getCircles_0 {}
    public ZZM_getContactCache_0 getContactCache() { return null; }
    public static class ZZM_getContactCache_0 {}
    public ZZM_getContactList_0 getContactList() { return null; }
    public static class ZZM_getContactList_0 {}
    public ZZM_getContext_0 getContext() { return null; }
    public static class ZZM_getContext_0 {}
    public ZZM_getCountMap_0 getCountMap() { return null; }
    public static class ZZM_getCountMap_0 {}
    public ZZM_getCurrentAccount_0 getCurrentAccount() { return null; }
    public static class ZZM_getCurrentAccount_0 {}
    public ZZM_getCurrentAuthorityId_0 getCurrentAuthorityId() { return null; }
    public static class ZZM_getCurrentAuthorityId_0 {}
    public ZZM_getCurrentPasswordId_0 getCurrentPasswordId() { return null; }
    public static class ZZM_getCurrentPasswordId_0 {}
    public ZZM_getCurrentUser_0 getCurrentUser() { return null; }
    public static class ZZM_getCurrentUser_0 {}
    public ZZM_getCurrentUserId_0 getCurrentUserId() { return null; }
    public static class ZZM_getCurrentUserId_0 {}
    public ZZM_getEncryptBy_2 getEncryptBy(ProfileDetail a0, Context a1) { return null; }
    public static class ZZM_getEncryptBy_2 {}
    public ZZM_getExpireTime_0 getExpireTime() { return null; }
    public static class ZZM_getExpireTime_0 {}
    public ZZM_getFilteredGroups_0 getFilteredGroups() { return null; }
    public static class ZZM_getFilteredGroups_0 {}
    public ZZM_getFriendCount_0 getFriendCount() { return null; }
    public static class ZZM_getFriendCount_0 {}
    public ZZM_getFriendHistory_1 getFriendHistory(boolean a0) { return null; }
    public static class ZZM_getFriendHistory_1 {}
    public ZZM_getFriendIdMap_0 getFriendIdMap() { return null; }
    public static class ZZM_getFriendIdMap_0 {}
    public ZZM_getFriendIndex_0 getFriendIndex() { return null; }
    public static class ZZM_getFriendIndex_0 {}
    public ZZM_getFriendList_0 getFriendList() { return null; }
    public static class ZZM_getFriendList_0 {}
    public ZZM_getFriendList2_0 getFriendList2() { return null; }
    public static class ZZM_getFriendList2_0 {}
    public ZZM_getFriends_0 getFriends() { return null; }
    public static class ZZM_getFriends_0 {}
    public ZZM_getFriendStore_0 getFriendStore() { return null; }
    public static class ZZM_getFriendStore_0 {}
    public ZZM_getGridView_0 getGridView() { return null; }
    public static class ZZM_getGridView_0 {}
    public ZZM_getGroupContact_1 getGroupContact(long a0) { return null; }
    public static class ZZM_getGroupContact_1 {}
    public ZZM_getGroupContacts_0 getGroupContacts() { return null; }
    public static class ZZM_getGroupContacts_0 {}
    public ZZM_getGroups_0 getGroups() { return null; }
    public static class ZZM_getGroups_0 {}
    public ZZM_getGroupSession_0 getGroupSession() { return null; }
    public static class ZZM_getGroupSession_0 {}
    public ZZM_getHiddenFriendList_0 getHiddenFriendList() { return null; }
    public static class ZZM_getHiddenFriendList_0 {}
    public ZZM_getLoginState_2 getLoginState(ProfileDetail a0, Context a1) { return null; }
    public static class ZZM_getLoginState_2 {}
    public ZZM_getLogoutSettings_0 getLogoutSettings() { return null; }
    public static class ZZM_getLogoutSettings_0 {}
    public ZZM_getMessageList_0 getMessageList() { return null; }
    public static class ZZM_getMessageList_0 {}
    public ZZM_getMyProfile_0 getMyProfile() { return null; }
    public static class ZZM_getMyProfile_0 {}
    public ZZM_getNetworkSettings_0 getNetworkSettings() { return null; }
    public static class ZZM_getNetworkSettings_0 {}
    public ZZM_getNetworkState_0 getNetworkState() { return null; }
    public static class ZZM_getNetworkState_0 {}
    public ZZM_getNetworkStatus_0 getNetworkStatus() { return null; }
    public static class ZZM_getNetworkStatus_0 {}
    public ZZM_getNotifyCookieMap_0 getNotifyCookieMap() { return null; }
    public static class ZZM_getNotifyCookieMap_0 {}
    public ZZM_getOrCreateUserSettings_0 getOrCreateUserSettings() { return null; }
    public static class ZZM_getOrCreateUserSettings_0 {}
    public ZZM_getOwnerId_0 getOwnerId() { return null; }
    public static class ZZM_getOwnerId_0 {}
    public ZZM_getPendingCookies_0 getPendingCookies() { return null; }
    public static class ZZM_getPendingCookies_0 {}
    public ZZM_getPendingFriends_0 getPendingFriends() { return null; }
    public static class ZZM_getPendingFriends_0 {}
    public ZZM_getPendingList_0 getPendingList() { return null; }
    public static class ZZM_getPendingList_0 {}
    public ZZM_getPendingProfileCmds_0 getPendingProfileCmds() { return null; }
    public static class ZZM_getPendingProfileCmds_0 {}
    public ZZM_getPrivateGroups_0 getPrivateGroups() { return null; }
    public static class ZZM_getPrivateGroups_0 {}
    public ZZM_getProfileList_0 getProfileList() { return null; }
    public static class ZZM_getProfileList_0 {}
    public ZZM_getRecommendCookieMap_0 getRecommendCookieMap() { return null; }
    public static class ZZM_getRecommendCookieMap_0 {}
    public ZZM_getRecommendInfoMap_0 getRecommendInfoMap() { return null; }
    public static class ZZM_getRecommendInfoMap_0 {}
    public ZZM_getRecommendJoinMap_0 getRecommendJoinMap() { return null; }
    public static class ZZM_getRecommendJoinMap_0 {}
    public ZZM_getRefreshToken_0 getRefreshToken() { return null; }
    public static class ZZM_getRefreshToken_0 {}
    public ZZM_getSessionToken_0 getSessionToken() { return null; }
    public static class ZZM_getSessionToken_0 {}
    public ZZM_getSlideSettings_0 getSlideSettings() { return null; }
    public static class ZZM_getSlideSettings_0 {}
    public ZZM_getSlideshowSettings_0 getSlideshowSettings() { return null; }
    public static class ZZM_getSlideshowSettings_0 {}
    public ZZM_getStrangers_0 getStrangers() { return null; }
    public static class ZZM_getStrangers_0 {}
    public ZZM_getStringIntMap_0 getStringIntMap() { return null; }
    public static class ZZM_getStringIntMap_0 {}
    public ZZM_getStringTable_0 getStringTable() { return null; }
    public static class ZZM_getStringTable_0 {}
    public ZZM_getTempFriendList_0 getTempFriendList() { return null; }
    public static class ZZM_getTempFriendList_0 {}
    public ZZM_getTotalMessageCount_0 getTotalMessageCount() { return null; }
    public static class ZZM_getTotalMessageCount_0 {}
    public ZZM_getTotalUnread_0 getTotalUnread() { return null; }
    public static class ZZM_getTotalUnread_0 {}
    public ZZM_getUnreadMap_0 getUnreadMap() { return null; }
    public static class ZZM_getUnreadMap_0 {}
    public ZZM_getUserId_0 getUserId() { return null; }
    public static class ZZM_getUserId_0 {}
    public ZZM_getUserInfo_0 getUserInfo() { return null; }
    public static class ZZM_getUserInfo_0 {}
    public ZZM_getUserProfile_0 getUserProfile() { return null; }
    public static class ZZM_getUserProfile_0 {}
    public ZZM_getUserSettings_0 getUserSettings() { return null; }
    public static class ZZM_getUserSettings_0 {}
    public ZZM_getUserSettings_1 getUserSettings(boolean a0) { return null; }
    public static class ZZM_getUserSettings_1 {}
    public ZZM_getUsersToAdd_0 getUsersToAdd() { return null; }
    public static class ZZM_getUsersToAdd_0 {}
    public ZZM_getVirtualNumberManager_0 getVirtualNumberManager() { return null; }
    public static class ZZM_getVirtualNumberManager_0 {}
    public ZZM_init_0 init() { return null; }
    public static class ZZM_init_0 {}
    public ZZM_initPrivateGroups_0 initPrivateGroups() { return null; }
    public static class ZZM_initPrivateGroups_0 {}
    public ZZM_isCloudCheckNeeded_0 isCloudCheckNeeded() { return null; }
    public static class ZZM_isCloudCheckNeeded_0 {}
    public ZZM_loadMyProfile_1 loadMyProfile(boolean a0) { return null; }
    public static class ZZM_loadMyProfile_1 {}
    public ZZM_loadUserData_0 loadUserData() { return null; }
    public static class ZZM_loadUserData_0 {}
    public ZZM_loadUserData_1 loadUserData(String a0) { return null; }
    public static class ZZM_loadUserData_1 {}
    public ZZM_needsReconnect_0 needsReconnect() { return null; }
    public static class ZZM_needsReconnect_0 {}
    public ZZM_notifyPhotoChanged_0 notifyPhotoChanged() { return null; }
    public static class ZZM_notifyPhotoChanged_0 {}
    public ZZM_notifyPlanChanged_0 notifyPlanChanged() { return null; }
    public static class ZZM_notifyPlanChanged_0 {}
    public ZZM_notifyVideoChanged_0 notifyVideoChanged() { return null; }
    public static class ZZM_notifyVideoChanged_0 {}
    public ZZM_putGroupContact_2 putGroupContact(long a0, GroupContact a1) { return null; }
    public static class ZZM_putGroupContact_2 {}
    public ZZM_refreshCounts_0 refreshCounts() { return null; }
    public static class ZZM_refreshCounts_0 {}
    public ZZM_registerReceivers_0 registerReceivers() { return null; }
    public static class ZZM_registerReceivers_0 {}
    public ZZM_reload_0 reload() { return null; }
    public static class ZZM_reload_0 {}
    public ZZM_reloadFriends_0 reloadFriends() { return null; }
    public static class ZZM_reloadFriends_0 {}
    public ZZM_removeGroupContact_1 removeGroupContact(long a0) { return null; }
    public static class ZZM_removeGroupContact_1 {}
    public static ZZM_resetCounter_0 resetCounter() { return null; }
    public static class ZZM_resetCounter_0 {}
    public ZZM_resetSession_0 resetSession() { return null; }
    public static class ZZM_resetSession_0 {}
    public ZZM_saveSettings_0 saveSettings() { return null; }
    public static class ZZM_saveSettings_0 {}
    public ZZM_setAppSettings_1 setAppSettings(SecuritySettings a0) { return null; }
    public static class ZZM_setAppSettings_1 {}
    public ZZM_setCountMap_1 setCountMap(Map<Long,Integer> a0) { return null; }
    public static class ZZM_setCountMap_1 {}
    public ZZM_setCoupon_1 setCoupon(String a0) { return null; }
    public static class ZZM_setCoupon_1 {}
    public ZZM_setFriendIdMap_1 setFriendIdMap(boolean a0) { return null; }
    public static class ZZM_setFriendIdMap_1 {}
    public ZZM_setFriendIdMap_1 setFriendIdMap(Map<Long,Long> a0) { return null; }
    public static class ZZM_setFriendIdMap_1 {}
    public ZZM_setGroupSession_1 setGroupSession(UsageStats a0) { return null; }
    public static class ZZM_setGroupSession_1 {}
    public ZZM_setLoggedIn_1 setLoggedIn(boolean a0) { return null; }
    public static class ZZM_setLoggedIn_1 {}
    public ZZM_setLoginState_1 setLoginState(boolean a0) { return null; }
    public static class ZZM_setLoginState_1 {}
    public ZZM_setLoginStats_1 setLoginStats(UsageStats a0) { return null; }
    public static class ZZM_setLoginStats_1 {}
    public ZZM_setMainGridView_1 setMainGridView(MainGridView a0) { return null; }
    public static class ZZM_setMainGridView_1 {}
    public ZZM_setMyProfile_1 setMyProfile(UserProfile a0) { return null; }
    public static class ZZM_setMyProfile_1 {}
    public ZZM_setNeedsReset_1 setNeedsReset(boolean a0) { return null; }
    public static class ZZM_setNeedsReset_1 {}
    public ZZM_setPendingProfileCmds_1 setPendingProfileCmds(Map<Long,Integer> a0) { return null; }
    public static class ZZM_setPendingProfileCmds_1 {}
    public ZZM_setRefreshToken_1 setRefreshToken(String a0) { return null; }
    public static class ZZM_setRefreshToken_1 {}
    public ZZM_setSessionToken_1 setSessionToken(String a0) { return null; }
    public static class ZZM_setSessionToken_1 {}
    public ZZM_setSignedIn_1 setSignedIn(boolean a0) { return null; }
    public static class ZZM_setSignedIn_1 {}
    public ZZM_setSlideshowSettings_1 setSlideshowSettings(SlideSettings a0) { return null; }
    public static class ZZM_setSlideshowSettings_1 {}
    public ZZM_setStringIntMap_1 setStringIntMap(Map a0) { return null; }
    public static class ZZM_setStringIntMap_1 {}
    public ZZM_setStringTable_1 setStringTable(boolean a0) { return null; }
    public static class ZZM_setStringTable_1 {}
    public ZZM_setStringTable_1 setStringTable(Map<String,String> a0) { return null; }
    public static class ZZM_setStringTable_1 {}
    public ZZM_setUsageStats_1 setUsageStats(UsageStats a0) { return null; }
    public static class ZZM_setUsageStats_1 {}
    public ZZM_setUserProfile_1 setUserProfile(UserProfile a0) { return null; }
    public static class ZZM_setUserProfile_1 {}
    public ZZM_setUserSettings_1 setUserSettings(SecuritySettings a0) { return null; }
    public static class ZZM_setUserSettings_1 {}
    public ZZM_setUserSettings_1 setUserSettings(UserProfile a0) { return null; }
    public static class ZZM_setUserSettings_1 {}
    public ZZM_unregisterReceivers_0 unregisterReceivers() { return null; }
    public static class ZZM_unregisterReceivers_0 {}
    public ZZ_accountActive accountActive;
    public static class ZZ_accountActive {}
    public ZZ_accountInfo accountInfo;
    public static class ZZ_accountInfo {}
    public ZZ_activated activated;
    public static class ZZ_activated {}
    public ZZ_activatePageOpen activatePageOpen;
    public static class ZZ_activatePageOpen {}
    public ZZ_activationPending activationPending;
    public static class ZZ_activationPending {}
    public ZZ_active active;
    public static class ZZ_active {}
    public ZZ_activeBlocked activeBlocked;
    public static class ZZ_activeBlocked {}
    public ZZ_activeCall activeCall;
    public static class ZZ_activeCall {}
    public ZZ_activeRequested activeRequested;
    public static class ZZ_activeRequested {}
    public ZZ_activeSuspended activeSuspended;
    public static class ZZ_activeSuspended {}
    public ZZ_aesKey aesKey;
    public static class ZZ_aesKey {}
    public ZZ_alarmPayLoad alarmPayLoad;
    public static class ZZ_alarmPayLoad {}
    public ZZ_alarmProductId alarmProductId;
    public static class ZZ_alarmProductId {}
    public ZZ_algorithmVersion algorithmVersion;
    public static class ZZ_algorithmVersion {}
    public ZZ_algVersion algVersion;
    public static class ZZ_algVersion {}
    public ZZ_alipayInProgress alipayInProgress;
    public static class ZZ_alipayInProgress {}
    public ZZ_alipayPaying alipayPaying;
    public static class ZZ_alipayPaying {}
    public ZZ_alipayResultPending alipayResultPending;
    public static class ZZ_alipayResultPending {}
    public ZZ_altFolderSizeKb altFolderSizeKb;
    public static class ZZ_altFolderSizeKb {}
    public ZZ_appAlive appAlive;
    public static class ZZ_appAlive {}
    public ZZ_appForeground appForeground;
    public static class ZZ_appForeground {}
    public static ZZ_appInForeground appInForeground;
    public static class ZZ_appInForeground {}
    public ZZ_appInitialized appInitialized;
    public static class ZZ_appInitialized {}
    public ZZ_applicableNumbers applicableNumbers;
    public static class ZZ_applicableNumbers {}
    public static ZZ_appPackageName appPackageName;
    public static class ZZ_appPackageName {}
    public ZZ_appPassword appPassword;
    public static class ZZ_appPassword {}
    public ZZ_appStarted appStarted;
    public static class ZZ_appStarted {}
    public static ZZ_appStateTicks appStateTicks;
    public static class ZZ_appStateTicks {}
    public ZZ_audioRecording audioRecording;
    public static class ZZ_audioRecording {}
    public ZZ_autoConnectEnabled autoConnectEnabled;
    public static class ZZ_autoConnectEnabled {}
    public ZZ_autoLogin autoLogin;
    public static class ZZ_autoLogin {}
    public ZZ_backupFlag backupFlag;
    public static class ZZ_backupFlag {}
    public ZZ_backupIndex backupIndex;
    public static class ZZ_backupIndex {}
    public ZZ_backupRunning backupRunning;
    public static class ZZ_backupRunning {}
    public ZZ_blockKey blockKey;
    public static class ZZ_blockKey {}
    public ZZ_blockTable blockTable;
    public static class ZZ_blockTable {}
    public ZZ_callActive callActive;
    public static class ZZ_callActive {}
    public ZZ_callActivityRunning callActivityRunning;
    public static class ZZ_callActivityRunning {}
    public ZZ_callActivityVisible callActivityVisible;
    public static class ZZ_callActivityVisible {}
    public static ZZ_callCheckPending callCheckPending;
    public static class ZZ_callCheckPending {}
    public ZZ_callDispatched callDispatched;
    public static class ZZ_callDispatched {}
    public ZZ_callFriend callFriend;
    public static class ZZ_callFriend {}
    public static ZZ_callHistoryCreated callHistoryCreated;
    public static class ZZ_callHistoryCreated {}
    public static ZZ_callHistoryVisible callHistoryVisible;
    public static class ZZ_callHistoryVisible {}
    public ZZ_callInfo callInfo;
    public static class ZZ_callInfo {}
    public ZZ_callInProgress callInProgress;
    public static class ZZ_callInProgress {}
    public ZZ_callLog callLog;
    public static class ZZ_callLog {}
    public ZZ_callNotification callNotification;
    public static class ZZ_callNotification {}
    public ZZ_callScreenVisible callScreenVisible;
    public static class ZZ_callScreenVisible {}
    public ZZ_callSession callSession;
    public static class ZZ_callSession {}
    public ZZ_callStarted callStarted;
    public static class ZZ_callStarted {}
    public ZZ_callStreamIds callStreamIds;
    public static class ZZ_callStreamIds {}
    public ZZ_callViewActive callViewActive;
    public static class ZZ_callViewActive {}
    public ZZ_callViewShowing callViewShowing;
    public static class ZZ_callViewShowing {}
    public ZZ_canUpload canUpload;
    public static class ZZ_canUpload {}
    public static ZZ_chatCheckPending chatCheckPending;
    public static class ZZ_chatCheckPending {}
    public ZZ_chatConnected chatConnected;
    public static class ZZ_chatConnected {}
    public ZZ_chatReady chatReady;
    public static class ZZ_chatReady {}
    public ZZ_clientInstance clientInstance;
    public static class ZZ_clientInstance {}
    public ZZ_cloudAesKey cloudAesKey;
    public static class ZZ_cloudAesKey {}
    public ZZ_cloudBusy cloudBusy;
    public static class ZZ_cloudBusy {}
    public ZZ_cloudDownloadStopped cloudDownloadStopped;
    public static class ZZ_cloudDownloadStopped {}
    public ZZ_cloudExceptionPending cloudExceptionPending;
    public static class ZZ_cloudExceptionPending {}
    public ZZ_cloudExpired cloudExpired;
    public static class ZZ_cloudExpired {}
    public ZZ_cloudKeyBytes cloudKeyBytes;
    public static class ZZ_cloudKeyBytes {}
    public ZZ_cloudKeyInfo cloudKeyInfo;
    public static class ZZ_cloudKeyInfo {}
    public ZZ_cloudPackageEnd cloudPackageEnd;
    public static class ZZ_cloudPackageEnd {}
    public ZZ_cloudPackageEnded cloudPackageEnded;
    public static class ZZ_cloudPackageEnded {}
    public ZZ_cloudPassword cloudPassword;
    public static class ZZ_cloudPassword {}
    public ZZ_cloudPolicyOk cloudPolicyOk;
    public static class ZZ_cloudPolicyOk {}
    public ZZ_cloudReady cloudReady;
    public static class ZZ_cloudReady {}
    public ZZ_cloudRecoverPending cloudRecoverPending;
    public static class ZZ_cloudRecoverPending {}
    public ZZ_cloudRestoreAlert cloudRestoreAlert;
    public static class ZZ_cloudRestoreAlert {}
    public ZZ_cloudRestoring cloudRestoring;
    public static class ZZ_cloudRestoring {}
    public ZZ_cloudState cloudState;
    public static class ZZ_cloudState {}
    public ZZ_commandTag commandTag;
    public static class ZZ_commandTag {}
    public ZZ_connected connected;
    public static class ZZ_connected {}
    public ZZ_connecting connecting;
    public static class ZZ_connecting {}
    public ZZ_connectionState connectionState;
    public static class ZZ_connectionState {}
    public ZZ_connectionStatus connectionStatus;
    public static class ZZ_connectionStatus {}
    public ZZ_connectRequired connectRequired;
    public static class ZZ_connectRequired {}
    public ZZ_connectState connectState;
    public static class ZZ_connectState {}
    public ZZ_connectStatus connectStatus;
    public static class ZZ_connectStatus {}
    public ZZ_contactsSynced contactsSynced;
    public static class ZZ_contactsSynced {}
    public ZZ_contactsSyncReady contactsSyncReady;
    public static class ZZ_contactsSyncReady {}
    public ZZ_cookieDigest cookieDigest;
    public static class ZZ_cookieDigest {}
    public ZZ_cookieKey cookieKey;
    public static class ZZ_cookieKey {}
    public ZZ_cookieKeySource cookieKeySource;
    public static class ZZ_cookieKeySource {}
    public ZZ_cookieLatitude cookieLatitude;
    public static class ZZ_cookieLatitude {}
    public ZZ_cookieLongitude cookieLongitude;
    public static class ZZ_cookieLongitude {}
    public ZZ_cookieParts cookieParts;
    public static class ZZ_cookieParts {}
    public ZZ_cookieSalt cookieSalt;
    public static class ZZ_cookieSalt {}
    public ZZ_cookieSeed cookieSeed;
    public static class ZZ_cookieSeed {}
    public ZZ_cryptoVersion cryptoVersion;
    public static class ZZ_cryptoVersion {}
    public ZZ_currentBcl currentBcl;
    public static class ZZ_currentBcl {}
    public ZZ_currentUser currentUser;
    public static class ZZ_currentUser {}
    public ZZ_currentUserToken currentUserToken;
    public static class ZZ_currentUserToken {}
    public ZZ_dataInitialized dataInitialized;
    public static class ZZ_dataInitialized {}
    public ZZ_dataLoaded dataLoaded;
    public static class ZZ_dataLoaded {}
    public ZZ_dataMigrating dataMigrating;
    public static class ZZ_dataMigrating {}
    public ZZ_dataSynced dataSynced;
    public static class ZZ_dataSynced {}
    public ZZ_deletedFriends deletedFriends;
    public static class ZZ_deletedFriends {}
    public static ZZ_deliverAckTicks deliverAckTicks;
    public static class ZZ_deliverAckTicks {}
    public ZZ_deliveringPurchase deliveringPurchase;
    public static class ZZ_deliveringPurchase {}
    public ZZ_deliverPayId deliverPayId;
    public static class ZZ_deliverPayId {}
    public ZZ_deliverProductId deliverProductId;
    public static class ZZ_deliverProductId {}
    public ZZ_deliverStarted deliverStarted;
    public static class ZZ_deliverStarted {}
    public ZZ_derivedKeyHash derivedKeyHash;
    public static class ZZ_derivedKeyHash {}
    public ZZ_deviceKey deviceKey;
    public static class ZZ_deviceKey {}
    public static ZZ_disconnectCounter disconnectCounter;
    public static class ZZ_disconnectCounter {}
    public ZZ_disconnected disconnected;
    public static class ZZ_disconnected {}
    public ZZ_disconnectedShown disconnectedShown;
    public static class ZZ_disconnectedShown {}
    public static ZZ_displayHeight displayHeight;
    public static class ZZ_displayHeight {}
    public static ZZ_displayWidth displayWidth;
    public static class ZZ_displayWidth {}
    public ZZ_downloadAllowed downloadAllowed;
    public static class ZZ_downloadAllowed {}
    public ZZ_downloadCanceled downloadCanceled;
    public static class ZZ_downloadCanceled {}
    public ZZ_downloadCancelled downloadCancelled;
    public static class ZZ_downloadCancelled {}
    public static ZZ_downloadController downloadController;
    public static class ZZ_downloadController {}
    public ZZ_email email;
    public static class ZZ_email {}
    public ZZ_emailKeyHash emailKeyHash;
    public static class ZZ_emailKeyHash {}
    public ZZ_encryptedMainKey encryptedMainKey;
    public static class ZZ_encryptedMainKey {}
    public ZZ_encryptVersion encryptVersion;
    public static class ZZ_encryptVersion {}
    public ZZ_esIdentity esIdentity;
    public static class ZZ_esIdentity {}
    public ZZ_exiting exiting;
    public static class ZZ_exiting {}
    public ZZ_finishOnSuccess finishOnSuccess;
    public static class ZZ_finishOnSuccess {}
    public ZZ_firstRun firstRun;
    public static class ZZ_firstRun {}
    public ZZ_folderSizeKb folderSizeKb;
    public static class ZZ_folderSizeKb {}
    public ZZ_forceActive forceActive;
    public static class ZZ_forceActive {}
    public ZZ_foreground foreground;
    public static class ZZ_foreground {}
    public ZZ_forgotPassword forgotPassword;
    public static class ZZ_forgotPassword {}
    public ZZ_forgotPasswordInProgress forgotPasswordInProgress;
    public static class ZZ_forgotPasswordInProgress {}
    public ZZ_friendFlag friendFlag;
    public static class ZZ_friendFlag {}
    public ZZ_fromLoginWarning fromLoginWarning;
    public static class ZZ_fromLoginWarning {}
    public ZZ_gpsHint gpsHint;
    public static class ZZ_gpsHint {}
    public ZZ_gpsHintSeed gpsHintSeed;
    public static class ZZ_gpsHintSeed {}
    public ZZ_gpsHintSource gpsHintSource;
    public static class ZZ_gpsHintSource {}
    public ZZ_gpsKey gpsKey;
    public static class ZZ_gpsKey {}
    public ZZ_gpsSecret gpsSecret;
    public static class ZZ_gpsSecret {}
    public ZZ_groupIds groupIds;
    public static class ZZ_groupIds {}
    public ZZ_hasActivePlan hasActivePlan;
    public static class ZZ_hasActivePlan {}
    public ZZ_hasBackup hasBackup;
    public static class ZZ_hasBackup {}
    public ZZ_hashedPassword hashedPassword;
    public static class ZZ_hashedPassword {}
    public ZZ_hasHiddenAlbum hasHiddenAlbum;
    public static class ZZ_hasHiddenAlbum {}
    public ZZ_hasNetwork hasNetwork;
    public static class ZZ_hasNetwork {}
    public ZZ_hasNewMessages hasNewMessages;
    public static class ZZ_hasNewMessages {}
    public ZZ_hasProtected hasProtected;
    public static class ZZ_hasProtected {}
    public static ZZ_hasPushMsgToken hasPushMsgToken;
    public static class ZZ_hasPushMsgToken {}
    public static ZZ_hasPushToken hasPushToken;
    public static class ZZ_hasPushToken {}
    public ZZ_hasSession hasSession;
    public static class ZZ_hasSession {}
    public ZZ_homeKeyPressed homeKeyPressed;
    public static class ZZ_homeKeyPressed {}
    public ZZ_ignoreShake ignoreShake;
    public static class ZZ_ignoreShake {}
    public static ZZ_inBackground inBackground;
    public static class ZZ_inBackground {}
    public ZZ_inChatTalk inChatTalk;
    public static class ZZ_inChatTalk {}
    public ZZ_incomingCallFriend incomingCallFriend;
    public static class ZZ_incomingCallFriend {}
    public ZZ_incomingCallLog incomingCallLog;
    public static class ZZ_incomingCallLog {}
    public ZZ_inForeground inForeground;
    public static class ZZ_inForeground {}
    public ZZ_inGiftFlow inGiftFlow;
    public static class ZZ_inGiftFlow {}
    public ZZ_inGiftPayment inGiftPayment;
    public static class ZZ_inGiftPayment {}
    public ZZ_initDone initDone;
    public static class ZZ_initDone {}
    public ZZ_initPending initPending;
    public static class ZZ_initPending {}
    public ZZ_inPrivateCall inPrivateCall;
    public static class ZZ_inPrivateCall {}
    public ZZ_inRecoverAccount inRecoverAccount;
    public static class ZZ_inRecoverAccount {}
    public ZZ_inRegistering inRegistering;
    public static class ZZ_inRegistering {}
    public ZZ_isActivating isActivating;
    public static class ZZ_isActivating {}
    public ZZ_isAlipayPurchasing isAlipayPurchasing;
    public static class ZZ_isAlipayPurchasing {}
    public static ZZ_isAppStarted isAppStarted;
    public static class ZZ_isAppStarted {}
    public ZZ_isBackLocked isBackLocked;
    public static class ZZ_isBackLocked {}
    public ZZ_isCaller isCaller;
    public static class ZZ_isCaller {}
    public ZZ_isConnected isConnected;
    public static class ZZ_isConnected {}
    public static ZZ_isCysaNoBuild isCysaNoBuild;
    public static class ZZ_isCysaNoBuild {}
    public ZZ_isDecoyModoForAppOnForground isDecoyModoForAppOnForground;
    public static class ZZ_isDecoyModoForAppOnForground {}
    public ZZ_isDelivering isDelivering;
    public static class ZZ_isDelivering {}
    public ZZ_isExiting isExiting;
    public static class ZZ_isExiting {}
    public ZZ_isExternalLaunch isExternalLaunch;
    public static class ZZ_isExternalLaunch {}
    public ZZ_isForeground isForeground;
    public static class ZZ_isForeground {}
    public ZZ_isLocked isLocked;
    public static class ZZ_isLocked {}
    public static ZZ_isLoggedIn isLoggedIn;
    public static class ZZ_isLoggedIn {}
    public ZZ_isNetworkReady isNetworkReady;
    public static class ZZ_isNetworkReady {}
    public ZZ_isOnline isOnline;
    public static class ZZ_isOnline {}
    public ZZ_isPendingReset isPendingReset;
    public static class ZZ_isPendingReset {}
    public ZZ_isPurchaseInProgress isPurchaseInProgress;
    public static class ZZ_isPurchaseInProgress {}
    public ZZ_isRegistered isRegistered;
    public static class ZZ_isRegistered {}
    public ZZ_isResetFlow isResetFlow;
    public static class ZZ_isResetFlow {}
    public ZZ_isSetupFlow isSetupFlow;
    public static class ZZ_isSetupFlow {}
    public ZZ_isVaultSetup isVaultSetup;
    public static class ZZ_isVaultSetup {}
    public ZZ_isVerified isVerified;
    public static class ZZ_isVerified {}
    public ZZ_isVerifyingPurchase isVerifyingPurchase;
    public static class ZZ_isVerifyingPurchase {}
    public ZZ_iterationCount iterationCount;
    public static class ZZ_iterationCount {}
    public ZZ_iterationsA iterationsA;
    public static class ZZ_iterationsA {}
    public ZZ_iterationsB iterationsB;
    public static class ZZ_iterationsB {}
    public ZZ_iterationsC iterationsC;
    public static class ZZ_iterationsC {}
    public ZZ_julietState julietState;
    public static class ZZ_julietState {}
    public static ZZ_justRegistered justRegistered;
    public static class ZZ_justRegistered {}
    public ZZ_keepForeground keepForeground;
    public static class ZZ_keepForeground {}
    public ZZ_kexinData kexinData;
    public static class ZZ_kexinData {}
    public ZZ_keyAuthPassword keyAuthPassword;
    public static class ZZ_keyAuthPassword {}
    public ZZ_keyFileParts keyFileParts;
    public static class ZZ_keyFileParts {}
    public ZZ_keyIterationCount keyIterationCount;
    public static class ZZ_keyIterationCount {}
    public ZZ_keyIterations keyIterations;
    public static class ZZ_keyIterations {}
    public ZZ_keyIterationsB keyIterationsB;
    public static class ZZ_keyIterationsB {}
    public ZZ_keyIterationsC keyIterationsC;
    public static class ZZ_keyIterationsC {}
    public ZZ_keyParts keyParts;
    public static class ZZ_keyParts {}
    public ZZ_keySalt keySalt;
    public static class ZZ_keySalt {}
    public ZZ_keySeed keySeed;
    public static class ZZ_keySeed {}
    public ZZ_keysFileKeySalt keysFileKeySalt;
    public static class ZZ_keysFileKeySalt {}
    public ZZ_largeFileIndex largeFileIndex;
    public static class ZZ_largeFileIndex {}
    public ZZ_lastCallStartTime lastCallStartTime;
    public static class ZZ_lastCallStartTime {}
    public ZZ_latitude latitude;
    public static class ZZ_latitude {}
    public ZZ_launchState launchState;
    public static class ZZ_launchState {}
    public ZZ_linkedEmail linkedEmail;
    public static class ZZ_linkedEmail {}
    public ZZ_localDbKey localDbKey;
    public static class ZZ_localDbKey {}
    public ZZ_localDeviceToken localDeviceToken;
    public static class ZZ_localDeviceToken {}
    public ZZ_localKeyHash localKeyHash;
    public static class ZZ_localKeyHash {}
    public ZZ_localKeyIterations localKeyIterations;
    public static class ZZ_localKeyIterations {}
    public ZZ_localKeySalt localKeySalt;
    public static class ZZ_localKeySalt {}
    public ZZ_localLoggedIn localLoggedIn;
    public static class ZZ_localLoggedIn {}
    public ZZ_localLogin localLogin;
    public static class ZZ_localLogin {}
    public ZZ_localPassword localPassword;
    public static class ZZ_localPassword {}
    public ZZ_localPaymentId localPaymentId;
    public static class ZZ_localPaymentId {}
    public ZZ_localProductId localProductId;
    public static class ZZ_localProductId {}
    public ZZ_localStorageKey localStorageKey;
    public static class ZZ_localStorageKey {}
    public ZZ_lockoutActive lockoutActive;
    public static class ZZ_lockoutActive {}
    public ZZ_lockoutShowing lockoutShowing;
    public static class ZZ_lockoutShowing {}
    public ZZ_lockReason lockReason;
    public static class ZZ_lockReason {}
    public ZZ_lockRequested lockRequested;
    public static class ZZ_lockRequested {}
    public ZZ_lockScreenShown lockScreenShown;
    public static class ZZ_lockScreenShown {}
    public ZZ_lockSource lockSource;
    public static class ZZ_lockSource {}
    public ZZ_loggedIn loggedIn;
    public static class ZZ_loggedIn {}
    public ZZ_loggedInFromCall loggedInFromCall;
    public static class ZZ_loggedInFromCall {}
    public ZZ_loginPageVisible loginPageVisible;
    public static class ZZ_loginPageVisible {}
    public ZZ_loginPassword loginPassword;
    public static class ZZ_loginPassword {}
    public ZZ_loginPending loginPending;
    public static class ZZ_loginPending {}
    public ZZ_loginReleased loginReleased;
    public static class ZZ_loginReleased {}
    public ZZ_loginSecret loginSecret;
    public static class ZZ_loginSecret {}
    public ZZ_loginState loginState;
    public static class ZZ_loginState {}
    public ZZ_loginStatus loginStatus;
    public static class ZZ_loginStatus {}
    public ZZ_loginSuppressed loginSuppressed;
    public static class ZZ_loginSuppressed {}
    public ZZ_logoutFlag logoutFlag;
    public static class ZZ_logoutFlag {}
    public ZZ_longitude longitude;
    public static class ZZ_longitude {}
    public ZZ_mainKey mainKey;
    public static class ZZ_mainKey {}
    public static ZZ_mainPassword mainPassword;
    public static class ZZ_mainPassword {}
    public static ZZ_mainStarted mainStarted;
    public static class ZZ_mainStarted {}
    public static ZZ_masterPassword masterPassword;
    public static class ZZ_masterPassword {}
    public static ZZ_masterPasswordSet masterPasswordSet;
    public static class ZZ_masterPasswordSet {}
    public ZZ_migrationPageShown migrationPageShown;
    public static class ZZ_migrationPageShown {}
    public ZZ_msgSyncing msgSyncing;
    public static class ZZ_msgSyncing {}
    public ZZ_needLoginServer needLoginServer;
    public static class ZZ_needLoginServer {}
    public ZZ_needRelogin needRelogin;
    public static class ZZ_needRelogin {}
    public ZZ_needsPhoneNumberRefresh needsPhoneNumberRefresh;
    public static class ZZ_needsPhoneNumberRefresh {}
    public ZZ_needsRefresh needsRefresh;
    public static class ZZ_needsRefresh {}
    public ZZ_needVirtualProductList needVirtualProductList;
    public static class ZZ_needVirtualProductList {}
    public ZZ_netConnectState netConnectState;
    public static class ZZ_netConnectState {}
    public ZZ_netState netState;
    public static class ZZ_netState {}
    public ZZ_networkAvailable networkAvailable;
    public static class ZZ_networkAvailable {}
    public ZZ_networkChecked networkChecked;
    public static class ZZ_networkChecked {}
    public ZZ_networkConnected networkConnected;
    public static class ZZ_networkConnected {}
    public ZZ_networkReady networkReady;
    public static class ZZ_networkReady {}
    public ZZ_networkState networkState;
    public static class ZZ_networkState {}
    public ZZ_networkType networkType;
    public static class ZZ_networkType {}
    public ZZ_newPassword newPassword;
    public static class ZZ_newPassword {}
    public ZZ_newProcess newProcess;
    public static class ZZ_newProcess {}
    public ZZ_newSuperPassword newSuperPassword;
    public static class ZZ_newSuperPassword {}
    public static ZZ_newUserFlag newUserFlag;
    public static class ZZ_newUserFlag {}
    public ZZ_notification notification;
    public static class ZZ_notification {}
    public ZZ_notificationsReady notificationsReady;
    public static class ZZ_notificationsReady {}
    public ZZ_offlineLogin offlineLogin;
    public static class ZZ_offlineLogin {}
    public ZZ_oldPassword oldPassword;
    public static class ZZ_oldPassword {}
    public ZZ_oldPasswordHash oldPasswordHash;
    public static class ZZ_oldPasswordHash {}
    public ZZ_oldSuperPassword oldSuperPassword;
    public static class ZZ_oldSuperPassword {}
    public static ZZ_online online;
    public static class ZZ_online {}
    public ZZ_onlineState onlineState;
    public static class ZZ_onlineState {}
    public ZZ_onlyOneHiddenAlbum onlyOneHiddenAlbum;
    public static class ZZ_onlyOneHiddenAlbum {}
    public static ZZ_password password;
    public static class ZZ_password {}
    public static ZZ_passwordHash passwordHash;
    public static class ZZ_passwordHash {}
    public ZZ_passwordIterations passwordIterations;
    public static class ZZ_passwordIterations {}
    public ZZ_passwordMd5 passwordMd5;
    public static class ZZ_passwordMd5 {}
    public ZZ_passwordSalt passwordSalt;
    public static class ZZ_passwordSalt {}
    public ZZ_passwordToken passwordToken;
    public static class ZZ_passwordToken {}
    public ZZ_payLoad payLoad;
    public static class ZZ_payLoad {}
    public ZZ_paypalInProcess paypalInProcess;
    public static class ZZ_paypalInProcess {}
    public ZZ_paypalPayInfo paypalPayInfo;
    public static class ZZ_paypalPayInfo {}
    public ZZ_paypalPaymentId paypalPaymentId;
    public static class ZZ_paypalPaymentId {}
    public ZZ_paypalPending paypalPending;
    public static class ZZ_paypalPending {}
    public ZZ_paypalProductId paypalProductId;
    public static class ZZ_paypalProductId {}
    public ZZ_payTag payTag;
    public static class ZZ_payTag {}
    public ZZ_pendingApplySave pendingApplySave;
    public static class ZZ_pendingApplySave {}
    public ZZ_pendingCallFriend pendingCallFriend;
    public static class ZZ_pendingCallFriend {}
    public ZZ_pendingCallLog pendingCallLog;
    public static class ZZ_pendingCallLog {}
    public ZZ_pendingContacts pendingContacts;
    public static class ZZ_pendingContacts {}
    public ZZ_pendingDisconnect pendingDisconnect;
    public static class ZZ_pendingDisconnect {}
    public ZZ_pendingEmail pendingEmail;
    public static class ZZ_pendingEmail {}
    public ZZ_pendingFlag pendingFlag;
    public static class ZZ_pendingFlag {}
    public ZZ_pendingFriendsCache pendingFriendsCache;
    public static class ZZ_pendingFriendsCache {}
    public ZZ_pendingMessages pendingMessages;
    public static class ZZ_pendingMessages {}
    public ZZ_pendingPayId pendingPayId;
    public static class ZZ_pendingPayId {}
    public ZZ_pendingProductId pendingProductId;
    public static class ZZ_pendingProductId {}
    public ZZ_pendingProfileMessages pendingProfileMessages;
    public static class ZZ_pendingProfileMessages {}
    public ZZ_pendingPush pendingPush;
    public static class ZZ_pendingPush {}
    public ZZ_pendingPushCall pendingPushCall;
    public static class ZZ_pendingPushCall {}
    public ZZ_pendingRefresh pendingRefresh;
    public static class ZZ_pendingRefresh {}
    public ZZ_pendingRelogin pendingRelogin;
    public static class ZZ_pendingRelogin {}
    public ZZ_pendingRestoreFriends pendingRestoreFriends;
    public static class ZZ_pendingRestoreFriends {}
    public static ZZ_pendingSuperPassword pendingSuperPassword;
    public static class ZZ_pendingSuperPassword {}
    public ZZ_pendingSuperPasswordSetup pendingSuperPasswordSetup;
    public static class ZZ_pendingSuperPasswordSetup {}
    public ZZ_pendingSyncList pendingSyncList;
    public static class ZZ_pendingSyncList {}
    public ZZ_pendingTimeoutLock pendingTimeoutLock;
    public static class ZZ_pendingTimeoutLock {}
    public ZZ_pendingUserId pendingUserId;
    public static class ZZ_pendingUserId {}
    public ZZ_photoQuota photoQuota;
    public static class ZZ_photoQuota {}
    public ZZ_pingState pingState;
    public static class ZZ_pingState {}
    public ZZ_plainPassword plainPassword;
    public static class ZZ_plainPassword {}
    public static ZZ_port port;
    public static class ZZ_port {}
    public ZZ_privateNumberCodes privateNumberCodes;
    public static class ZZ_privateNumberCodes {}
    public ZZ_privateNumberList privateNumberList;
    public static class ZZ_privateNumberList {}
    public ZZ_privateNumberPurchasing privateNumberPurchasing;
    public static class ZZ_privateNumberPurchasing {}
    public ZZ_privateNumberRenewing privateNumberRenewing;
    public static class ZZ_privateNumberRenewing {}
    public ZZ_productId productId;
    public static class ZZ_productId {}
    public ZZ_profileRequestMap profileRequestMap;
    public static class ZZ_profileRequestMap {}
    public ZZ_pstnCall pstnCall;
    public static class ZZ_pstnCall {}
    public ZZ_pstnCallEnv pstnCallEnv;
    public static class ZZ_pstnCallEnv {}
    public ZZ_purchaseActive purchaseActive;
    public static class ZZ_purchaseActive {}
    public ZZ_purchaseInProgress purchaseInProgress;
    public static class ZZ_purchaseInProgress {}
    public ZZ_purchasePending purchasePending;
    public static class ZZ_purchasePending {}
    public ZZ_purchaseSent purchaseSent;
    public static class ZZ_purchaseSent {}
    public ZZ_purchaseWaiting purchaseWaiting;
    public static class ZZ_purchaseWaiting {}
    public ZZ_purchasing purchasing;
    public static class ZZ_purchasing {}
    public ZZ_pushCallPending pushCallPending;
    public static class ZZ_pushCallPending {}
    public ZZ_pushData pushData;
    public static class ZZ_pushData {}
    public ZZ_pushEnabled pushEnabled;
    public static class ZZ_pushEnabled {}
    public ZZ_pushLoggedIn pushLoggedIn;
    public static class ZZ_pushLoggedIn {}
    public static ZZ_pushRegisterPending pushRegisterPending;
    public static class ZZ_pushRegisterPending {}
    public ZZ_pushSessionActive pushSessionActive;
    public static class ZZ_pushSessionActive {}
    public ZZ_pushSessionReady pushSessionReady;
    public static class ZZ_pushSessionReady {}
    public static ZZ_pushTokenSynced pushTokenSynced;
    public static class ZZ_pushTokenSynced {}
    public ZZ_qaKeySalt qaKeySalt;
    public static class ZZ_qaKeySalt {}
    public ZZ_qualityEnabled qualityEnabled;
    public static class ZZ_qualityEnabled {}
    public ZZ_questionIndex questionIndex;
    public static class ZZ_questionIndex {}
    public ZZ_reActivatePending reActivatePending;
    public static class ZZ_reActivatePending {}
    public ZZ_reActivateRunning reActivateRunning;
    public static class ZZ_reActivateRunning {}
    public ZZ_ready ready;
    public static class ZZ_ready {}
    public ZZ_reconnectEnabled reconnectEnabled;
    public static class ZZ_reconnectEnabled {}
    public ZZ_reconnecting reconnecting;
    public static class ZZ_reconnecting {}
    public ZZ_recoverPassword recoverPassword;
    public static class ZZ_recoverPassword {}
    public ZZ_refreshRequired refreshRequired;
    public static class ZZ_refreshRequired {}
    public ZZ_registered registered;
    public static class ZZ_registered {}
    public ZZ_registerFlow registerFlow;
    public static class ZZ_registerFlow {}
    public ZZ_resetSuperPasswordPending resetSuperPasswordPending;
    public static class ZZ_resetSuperPasswordPending {}
    public ZZ_restoreDone restoreDone;
    public static class ZZ_restoreDone {}
    public ZZ_restoreInProgress restoreInProgress;
    public static class ZZ_restoreInProgress {}
    public ZZ_restoreStarted restoreStarted;
    public static class ZZ_restoreStarted {}
    public ZZ_restoreState restoreState;
    public static class ZZ_restoreState {}
    public ZZ_rssGuideActive rssGuideActive;
    public static class ZZ_rssGuideActive {}
    public ZZ_rssGuideShown rssGuideShown;
    public static class ZZ_rssGuideShown {}
    public ZZ_saltA saltA;
    public static class ZZ_saltA {}
    public ZZ_saltB saltB;
    public static class ZZ_saltB {}
    public ZZ_saltC saltC;
    public static class ZZ_saltC {}
    public ZZ_saltSuffix saltSuffix;
    public static class ZZ_saltSuffix {}
    public ZZ_saltSuffixA saltSuffixA;
    public static class ZZ_saltSuffixA {}
    public ZZ_saltSuffixB saltSuffixB;
    public static class ZZ_saltSuffixB {}
    public ZZ_saltSuffixC saltSuffixC;
    public static class ZZ_saltSuffixC {}
    public ZZ_savedPassword savedPassword;
    public static class ZZ_savedPassword {}
    public ZZ_savedQuestionIndex savedQuestionIndex;
    public static class ZZ_savedQuestionIndex {}
    public ZZ_savedUserId savedUserId;
    public static class ZZ_savedUserId {}
    public static ZZ_screenHeight screenHeight;
    public static class ZZ_screenHeight {}
    public static ZZ_screenSize screenSize;
    public static class ZZ_screenSize {}
    public static ZZ_screenWidth screenWidth;
    public static class ZZ_screenWidth {}
    public ZZ_secondIterationCount secondIterationCount;
    public static class ZZ_secondIterationCount {}
    public ZZ_secondSaltSuffix secondSaltSuffix;
    public static class ZZ_secondSaltSuffix {}
    public ZZ_secretAnswer secretAnswer;
    public static class ZZ_secretAnswer {}
    public ZZ_secretaryAlert secretaryAlert;
    public static class ZZ_secretaryAlert {}
    public ZZ_secretQuestion secretQuestion;
    public static class ZZ_secretQuestion {}
    public ZZ_secretSaltA secretSaltA;
    public static class ZZ_secretSaltA {}
    public ZZ_secretSaltB secretSaltB;
    public static class ZZ_secretSaltB {}
    public ZZ_secretSaltC secretSaltC;
    public static class ZZ_secretSaltC {}
    public ZZ_secureAnswer secureAnswer;
    public static class ZZ_secureAnswer {}
    public ZZ_secureCookie secureCookie;
    public static class ZZ_secureCookie {}
    public ZZ_secureCookieParts secureCookieParts;
    public static class ZZ_secureCookieParts {}
    public ZZ_secureQuestion secureQuestion;
    public static class ZZ_secureQuestion {}
    public ZZ_securityAnswer securityAnswer;
    public static class ZZ_securityAnswer {}
    public ZZ_securityInfo securityInfo;
    public static class ZZ_securityInfo {}
    public ZZ_securityInfoIterations securityInfoIterations;
    public static class ZZ_securityInfoIterations {}
    public ZZ_securityInfoSalt securityInfoSalt;
    public static class ZZ_securityInfoSalt {}
    public ZZ_securityQuestion securityQuestion;
    public static class ZZ_securityQuestion {}
    public ZZ_securityQuestionIndex securityQuestionIndex;
    public static class ZZ_securityQuestionIndex {}
    public ZZ_selectedBlockId selectedBlockId;
    public static class ZZ_selectedBlockId {}
    public ZZ_selectedBlockList selectedBlockList;
    public static class ZZ_selectedBlockList {}
    public ZZ_serverConnected serverConnected;
    public static class ZZ_serverConnected {}
    public ZZ_serverId serverId;
    public static class ZZ_serverId {}
    public ZZ_serverTime serverTime;
    public static class ZZ_serverTime {}
    public ZZ_sessionActive sessionActive;
    public static class ZZ_sessionActive {}
    public ZZ_sessionReady sessionReady;
    public static class ZZ_sessionReady {}
    public static ZZ_sessionSeed sessionSeed;
    public static class ZZ_sessionSeed {}
    public ZZ_sessionState sessionState;
    public static class ZZ_sessionState {}
    public ZZ_sessionToken sessionToken;
    public static class ZZ_sessionToken {}
    public ZZ_sessionValid sessionValid;
    public static class ZZ_sessionValid {}
    public ZZ_settingsReady settingsReady;
    public static class ZZ_settingsReady {}
    public ZZ_setupInProgress setupInProgress;
    public static class ZZ_setupInProgress {}
    public ZZ_shakeExitDisabled shakeExitDisabled;
    public static class ZZ_shakeExitDisabled {}
    public ZZ_showSuccessPage showSuccessPage;
    public static class ZZ_showSuccessPage {}
    public static ZZ_signInPending signInPending;
    public static class ZZ_signInPending {}
    public ZZ_singleAlbum singleAlbum;
    public static class ZZ_singleAlbum {}
    public ZZ_skipBackgroundLock skipBackgroundLock;
    public static class ZZ_skipBackgroundLock {}
    public ZZ_skipLock skipLock;
    public static class ZZ_skipLock {}
    public ZZ_skipSuperPassword skipSuperPassword;
    public static class ZZ_skipSuperPassword {}
    public ZZ_socketStatus socketStatus;
    public static class ZZ_socketStatus {}
    public ZZ_startupComplete startupComplete;
    public static class ZZ_startupComplete {}
    public ZZ_storageKeyIterations storageKeyIterations;
    public static class ZZ_storageKeyIterations {}
    public ZZ_storageKeySalt storageKeySalt;
    public static class ZZ_storageKeySalt {}
    public static ZZ_superPassword superPassword;
    public static class ZZ_superPassword {}
    public ZZ_superPasswordAnswer superPasswordAnswer;
    public static class ZZ_superPasswordAnswer {}
    public ZZ_superPasswordChanged superPasswordChanged;
    public static class ZZ_superPasswordChanged {}
    public ZZ_superPasswordEnabled superPasswordEnabled;
    public static class ZZ_superPasswordEnabled {}
    public ZZ_superPasswordKey superPasswordKey;
    public static class ZZ_superPasswordKey {}
    public ZZ_superPasswordMd5 superPasswordMd5;
    public static class ZZ_superPasswordMd5 {}
    public static ZZ_superPasswordPending superPasswordPending;
    public static class ZZ_superPasswordPending {}
    public ZZ_superPasswordQuestion superPasswordQuestion;
    public static class ZZ_superPasswordQuestion {}
    public ZZ_superPasswordReset superPasswordReset;
    public static class ZZ_superPasswordReset {}
    public ZZ_superPasswordUnlocked superPasswordUnlocked;
    public static class ZZ_superPasswordUnlocked {}
    public ZZ_syncEnabled syncEnabled;
    public static class ZZ_syncEnabled {}
    public ZZ_syncing syncing;
    public static class ZZ_syncing {}
    public ZZ_syncStarted syncStarted;
    public static class ZZ_syncStarted {}
    public static ZZ_T T;
    public static class ZZ_T {}
    public ZZ_tabLock tabLock;
    public static class ZZ_tabLock {}
    public static ZZ_timeoutTicks timeoutTicks;
    public static class ZZ_timeoutTicks {}
    public static ZZ_U U;
    public static class ZZ_U {}
    public ZZ_uiReady uiReady;
    public static class ZZ_uiReady {}
    public ZZ_unlocked unlocked;
    public static class ZZ_unlocked {}
    public ZZ_unLockInActivity unLockInActivity;
    public static class ZZ_unLockInActivity {}
    public ZZ_unlockInActivity unlockInActivity;
    public static class ZZ_unlockInActivity {}
    public static ZZ_uploadAllowed uploadAllowed;
    public static class ZZ_uploadAllowed {}
    public ZZ_uploadCanceled uploadCanceled;
    public static class ZZ_uploadCanceled {}
    public ZZ_uploadCancelled uploadCancelled;
    public static class ZZ_uploadCancelled {}
    public static ZZ_uploadDispatcher uploadDispatcher;
    public static class ZZ_uploadDispatcher {}
    public ZZ_userId userId;
    public static class ZZ_userId {}
    public ZZ_userSession userSession;
    public static class ZZ_userSession {}
    public ZZ_userSettings userSettings;
    public static class ZZ_userSettings {}
    public ZZ_vaultForeground vaultForeground;
    public static class ZZ_vaultForeground {}
    public ZZ_verifyingPurchase verifyingPurchase;
    public static class ZZ_verifyingPurchase {}
    public ZZ_verifyPayId verifyPayId;
    public static class ZZ_verifyPayId {}
    public ZZ_verifySku verifySku;
    public static class ZZ_verifySku {}
    public ZZ_verifyStarted verifyStarted;
    public static class ZZ_verifyStarted {}
    public ZZ_videoCapturing videoCapturing;
    public static class ZZ_videoCapturing {}
    public ZZ_videoPlaying videoPlaying;
    public static class ZZ_videoPlaying {}
    public ZZ_videoQuota videoQuota;
    public static class ZZ_videoQuota {}
    public ZZ_virtualNumberInfo virtualNumberInfo;
    public static class ZZ_virtualNumberInfo {}
    public ZZ_waitingPing waitingPing;
    public static class ZZ_waitingPing {}
    public static ZZ_wasInBackground wasInBackground;
    public static class ZZ_wasInBackground {}
}
