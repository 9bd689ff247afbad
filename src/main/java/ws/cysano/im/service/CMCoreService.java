/*
 * Runs as a long-lived Android service that does three jobs: an app lock that checks the
 * foreground package about once a second and opens AppLockPwdActivity for locked packages, the
 * connection to the messaging core, whose callbacks turn messages, calls and friend events into
 * notifications or updates for bound screens, and a cloud backup and restore engine. Bound screens
 * get one of three binders, chosen by the intent's data string, and the static activeClients set
 * of bound names decides where callbacks go. Backup, restore and message-backup progress live in
 * backupState, cloudState and msgState, which are persisted at each step so initBackupState can
 * resume an interrupted job when the service is created again. Worker threads do the file and
 * network work and post numbered messages to mainHandler, which picks the next step, while
 * progress and events reach the UI through callbackHandler.
 */
package ws.cysano.im.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.S3CloudUploadResult;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.backup.BackupContentDao;
import ws.cysano.im.backup.BackupTaskDao;
import ws.cysano.im.backup.CloudPackageSettings;
import ws.cysano.im.backup.MsgCloudTableOperation;
import ws.cysano.im.database2.SettingTable;
import ws.cysano.im.database2.ExternalMsgDbOperation;
import ws.cysano.im.database.DatabaseBackupManager;
import ws.cysano.im.database.MsgCloudDatabase;
import ws.cysano.im.database.SdCardDbHelper;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.AppDefender;
import ws.cysano.im.model.IntentDispatcher;
import ws.cysano.im.model.calllog.CallRecord;
import ws.cysano.im.model.cloud.CloudBackupSender;
import ws.cysano.im.model.cloud.CloudBackupThreadPool;
import ws.cysano.im.model.cloud.CloudMsgUploadManager;
import ws.cysano.im.model.cloud.CloudRestoreThreadPool;
import ws.cysano.im.model.backup.BackupUtils;
import ws.cysano.im.model.backup.BcbDownloadThread;
import ws.cysano.im.model.block.table.ChatGroupMigrator;
import ws.cysano.im.model.block.BackupContent;
import ws.cysano.im.model.block.BlockEntry;
import ws.cysano.im.model.block.BlockItem;
import ws.cysano.im.model.block.BlockList;
import ws.cysano.im.model.block.convert.FileTransferRecord;
import ws.cysano.im.model.cloud.headpic.ChatGroupMessageResender;
import ws.cysano.im.model.cloud.headpic.ChatSyncHelper;
import ws.cysano.im.model.cloud.headpic.CloudFileImporter;
import ws.cysano.im.model.cloud.headpic.CloudRecordManager;
import ws.cysano.im.model.cloud.headpic.DocumentCloudManager;
import ws.cysano.im.model.cloud.headpic.FriendSyncHelper;
import ws.cysano.im.model.cloud.headpic.MsgCloudRestoreUtils;
import ws.cysano.im.model.cloud.headpic.PasswordPicCloudManager;
import ws.cysano.im.model.cloud.headpic.PictureCloudManager;
import ws.cysano.im.model.cloud.headpic.PrivateHeadPicCloudManager;
import ws.cysano.im.model.cloud.headpic.ProfileSyncHelper;
import ws.cysano.im.model.cloud.headpic.VideoCloudSync;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactField;
import ws.cysano.im.model.contact.SystemContactsAccess;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.ack.DeliverAckStore;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.friends.FriendList2;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.model.push.PushManager;
import ws.cysano.im.model.push.PushMessageFormatter;
import ws.cysano.im.model.gesture.ChatSettings;
import ws.cysano.im.model.gesture.NotificationSettings;
import ws.cysano.im.model.gesture.SecuritySettings;
import ws.cysano.im.ui.applockmanager.AppLockManager;
import ws.cysano.im.ui.applockmanager.AppLockPwdActivity;
import ws.cysano.im.ui.applockmanager.RootPackageUtil;
import ws.cysano.im.ui.call.ReceiveCallActivity;
import ws.cysano.im.ui.chat.callback.ServiceCallbackHandler;
import ws.cysano.im.ui.chat.nativechat.DownloadAdapter;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.cloud.CloudExceptionDialogActivity;
import ws.cysano.im.ui.login_registe.AdActivity;
import ws.cysano.im.ui.login_registe.AppDefenderActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.vault.doc.TransferManager;
import ws.cysano.im.ui.vault.receiver.BackupNotification;
import ws.cysano.im.util.AppLaunchUtil;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneNumbers;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.VibratorUtil;
import ws.cysano.im.util.ZipUtil;
import ws.cysano.privatecall.R;

public class CMCoreService extends GenericService {
    private static String logTag = "CMCoreService";
    /**
     * Names of the clients bound right now, taken from each binding intent's data string:
     * "MessagesActivityClass" for the message list, and any other name for a chat screen, which
     * the callbacks compare with chat group ids and friend ids. Because it is static, every
     * instance shares it. The core callbacks test it to choose between notifying, shaking the list
     * or refreshing a chat, and an empty set means no screen is bound.
     */
    public static HashSet<String> activeClients = new HashSet<String>();
    /**
     * Own package name, set in onCreate. checkForegroundApp does nothing while this package is on
     * top, and uses it as the target package of the lock screen intent.
     */
    static String packageName = "";
    /**
     * Last foreground package the lock logic recorded. A value ending in "_0" or "_1" keeps the
     * lock screen from opening for that package, as traced in checkForegroundApp. setLastPackName
     * mirrors every write to the "applock_lastpackname" preference, and checkForegroundApp reloads
     * it from there when the static value is empty, as it is after a process restart.
     */
    static String lastPackName = "";

    private ActivityManager activityManager;

    /**
     * UI handler that receives backup progress (what 401), restore progress (what 501) and plain
     * event codes. While it is null these messages are dropped, and setCallbackHandler never sets
     * it back to null.
     */
    private Handler callbackHandler;

    private ServiceCallbackHandler jucoreService;

    private String pendingName = null;
    private String defaultText = "";
    /**
     * User serial number from readSerialNumber. It is read once on a boot start and passed to
     * AppDefender.startDefender, and it stays empty when it could not be read.
     */
    private String serialNumber = "";

    /**
     * Non-null only while a connect thread runs. The thread clears it when initJucoreService
     * returns, so startConnectThread starts no second thread while it is set.
     */
    private Thread connectThread = null;

    /* ************************************************************************** */
    /* Binders */
    /* ************************************************************************** */
    private final IBinder serviceBinder = new ChatListenerBinder();

    /**
     * Returned to the "MessagesActivityClass" client. Its setListener stores the LockoutListener
     * kept as settingsState, whose onShake the callbacks call while the message list is bound.
     */
    private final IBinder messageBinder = new ListenerBinder();

    /**
     * Polling thread started by initNotificationManager. lockThreadStopped below is its stop flag,
     * read on each pass of its loop.
     */
    private Thread lockThread = null;

    private boolean lockThreadStopped = false;
    /**
     * Result of AppLockManager.isRooted. createNotificationBuilder and initAppLock call
     * RootPackageUtil to enable or disable packages only when it is true.
     */
    private boolean appLockEnabled = false;
    private AppLockManager appLockManager = null;

    /**
     * Whether internal storage is ready, from FileUtil.isInternalReady in initAppLock. Each of the
     * three prompt methods acts only when both this and sdcardMounted are true.
     */
    private boolean internalReady = false;
    /**
     * Written by ScreenReceiver. While it is true, the lock thread sleeps 8 seconds per pass and
     * posts no foreground checks.
     */
    public boolean screenOff = false;

    private ScreenReceiver screenReceiver = new ScreenReceiver();

    /**
     * Set in initAppLock from FileUtil.isSdcardMounted; within this class only the prompt methods
     * read it.
     */
    public boolean sdcardMounted = false;

    /* ************************************************************************** */
    /* Cloud Backup */
    /* ************************************************************************** */
    private LocalBinder cloudBinder = new LocalBinder();
    /**
     * True for a restore started with isAuto set. It selects which setting keys hold the restore
     * state and start time, trims the restore list with filterLatest or filterFailedItems, lets
     * startDownloadFrom skip the shouldSkipBackup check and turns on the message steps of the
     * restore.
     */
    private boolean autoRestore = false;
    /**
     * Row id of the current backup task, from createBackupRecord or from the task being resumed.
     * saveBackupState writes each state to this row, and resetBackupState sets it back to 0.
     */
    private int cloudIndex = 0;

    /**
     * Byte counts shared by uploads and downloads for progress. totalSize is the sum of the block
     * sizes and dealtSize the bytes done so far, including blocks already finished before a
     * resume.
     */
    public long totalSize = 0L;
    public long dealtSize = 0L;

    /**
     * Directory of the app database, with a trailing slash, set in initBackupState. Database files
     * are copied between it and the temporary directories.
     */
    String dbDirPath = "";
    /**
     * Temporary cloud directory that holds the copied kexin.db, the zip files and the downloads.
     * clearTempFiles deletes it, and the restore state settings are read and written through the
     * kexin.db copy inside it.
     */
    String cloudDirPath = "";
    /**
     * Temporary directory for the message database used by message backup and restore.
     */
    private String restoreDirPath = "";
    /**
     * Block list being uploaded or downloaded right now. switchToMsgBcl swaps msgBackupList into
     * it, case 104 swaps the saved file list back, and AppDataManager.currentBcl is pointed at
     * whichever list is active.
     */
    private BlockList backupList = null;

    /**
     * Upload state. It is 1 while the local lists are built, 2 while files upload, 3 during the
     * BCL zip upload, 4 during the BTL zip upload, 5 when done, 6 when paused and 7 when
     * cancelled. saveBackupState persists it under uploadStateKey and stores 5 and 7 as 0.
     */
    public int backupState = 0;
    /**
     * Restore state. It is 1 while the BTL zip downloads, 2 while the BCL zip downloads, 4 while
     * files download, 5 while data is restored, 6 when finished, 8 when paused and 9 when stopped.
     * saveDownloadState persists it.
     */
    public int cloudState = 0;

    /**
     * Message blocks loaded next to the file list, so that one backup uploads both. oldBackupList
     * and oldCloudIndex keep the file list and its task row while the message list is active.
     */
    private BlockList msgBackupList = null;
    private BlockList oldBackupList = null;
    private int oldCloudIndex = 0;
    /**
     * Source of the running backup: 0 for auto and 1 for manual. It is persisted under
     * backupTypeKey, and sendProgressMessage posts progress only when it is not 0.
     */
    public int backupType = 0;
    private HashMap<Integer, Integer> pendingIndexes = new HashMap<Integer, Integer>();

    /**
     * Runs on the thread that created the service and sequences the backup, restore and
     * message-backup steps. Workers post result codes (1xx for uploads, 2xx for downloads) and
     * step codes (3xx), and each case picks the next step on this one thread. what 0 is the app
     * lock check that the lock thread requests once a second.
     */
    Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    checkForegroundApp();
                    break;
                // One file upload finished: arg1 is its index, obj tells whether it succeeded, and
                // an arg2 of -1 skips the progress update. A failure only sets the pending-file
                // flag, so the upload goes on, and notifyBackupDone later raises exception 9
                // instead of finishing. When nextIndex is already past the end but tasks are still
                // running, nothing happens here. The result that finds the pool idle moves on,
                // either to the message files or to the BCL and BTL upload. Example: with five
                // blocks, nextIndex 5 and two tasks running, two more results arrive and only the
                // one that finds the pool idle acts.
                case 101: {
                    int index = message.arg1;
                    boolean requestFlag = (Boolean) message.obj;
                    int start = message.arg2;
                    sendMessageWhat(313);
                    CloudBackupThreadPool.getInstance().releaseRunSlot();
                    Logger.info(logTag, "S3CloudUploadResult  completed handler :" + requestFlag + ", index" + index);
                    if (requestFlag) {
                        if (start != -1) {
                            updateUploadProgress(backupList.getBlock(index), dealtSize, totalSize);
                        }
                    } else {
                        CloudBackupThreadPool.getInstance().setPendingFileTask(true);
                        Logger.info(logTag, "Upload failed. index next = " + CloudBackupThreadPool.getInstance().nextIndex);
                    }

                    // uploadCancelled is set on the pause and cancel paths. A late result then
                    // only updates the counters and flags and starts no further upload.
                    if (!AppDataManager.peekInstance().uploadCancelled) {
                        int next = CloudBackupThreadPool.getInstance().nextIndex;
                        if (next >= backupList.size()) {
                            if (CloudBackupThreadPool.getInstance().isIdle()) {
                                // all normal files are done, continue with the message files if any
                                if (msgBackupList != null && msgBackupList.size() > 0) {
                                    switchToMsgBcl();
                                } else {
                                    notifyBackupDone();
                                }
                            } else {
                                Logger.info(logTag,
                                        "All normal file is in thread pool.exist other alive thread = "
                                                + CloudBackupThreadPool.getInstance().getRunCount());
                            }
                        } else {
                            uploadBclFile(next);
                        }
                    }
                }
                break;
                // Posted by uploadBtlToCloud with the time between the task row's timestamp and
                // endTime, which finishBackup reports to the UI.
                case 102: {
                    long total = (Long) message.obj;
                    finishBackup(total);
                }
                break;
                // One message file upload finished, with the same arguments as 101. At this point
                // backupList holds the message list, so the end test uses its size. Once the pool
                // is idle, a pending message failure raises exception 9, and otherwise the message
                // database upload starts. Unlike 101, no 313 code is sent to the UI here.
                case 103: {
                    int index = message.arg1;
                    boolean requestFlag = (Boolean) message.obj;
                    int start = message.arg2;
                    CloudBackupThreadPool.getInstance().releaseRunSlot();
                    if (requestFlag) {
                        if (start != -1) {
                            updateUploadProgress(backupList.getBlock(index), dealtSize, totalSize);
                        }
                    } else {
                        CloudBackupThreadPool.getInstance().setPendingMsgTask(true);
                        Logger.info(logTag, "Upload msg file failed .next index = " + CloudBackupThreadPool.getInstance().nextIndex);
                    }

                    if (!AppDataManager.peekInstance().uploadCancelled) {
                        int next = CloudBackupThreadPool.getInstance().nextIndex;
                        if (next >= backupList.size()) {
                            if (CloudBackupThreadPool.getInstance().isIdle()) {
                                if (CloudBackupThreadPool.getInstance().getPendingMsgTask()) {
                                    handleCloudException(9, 0, 0);
                                } else {
                                    uploadMsgDb(CMCoreService.this);
                                }
                            } else {
                                Logger.info(logTag,
                                        "All msg file is in thread pool .exist other alive thread = "
                                                + CloudBackupThreadPool.getInstance().getRunCount());
                            }
                        } else {
                            uploadMsgFile(next);
                        }
                    }
                }
                break;
                // The message database upload succeeded. The pending-file flag is read before
                // finishMsgBackup, whose resetBackupState clears the thread pool, and is set again
                // afterwards. When the message upload was part of a full backup (msgSwitchState
                // 1), the file list and task row saved by switchToMsgBcl come back, and
                // notifyBackupDone continues with the BCL and BTL upload. msgSwitchState is still
                // 1 while finishMsgBackup resets, so totalSize and dealtSize survive into that
                // last stage.
                case 104: {
                    boolean isFailed = CloudBackupThreadPool.getInstance().getPendingFileTask();
                    finishMsgBackup();
                    if (msgSwitchState == 1) {
                        msgSwitchState = 0;
                        cloudIndex = oldCloudIndex;
                        backupList = oldBackupList;
                        AppDataManager.peekInstance().currentBcl = backupList;
                        if (isFailed) {
                            CloudBackupThreadPool.getInstance().setPendingFileTask(true);
                        }
                        notifyBackupDone();
                    }
                }
                break;
                // Posted when the cloud connection is missing. Exception 1 either retries
                // uploadBclFile at once or asks the user, as handleCloudException decides.
                case 105:
                    handleCloudException(1, 0, 0);
                    break;
                // Exception 6 goes straight to uploadMsgFile with index 0 and never opens the
                // dialog.
                case 106:
                    handleCloudException(6, 0, 0);
                    break;
                // One file download finished, with arguments laid out as in 101. A failure sets
                // the pool's failed flag, which continueDownload acts on at the end of the list.
                // After a failure, the download continues only for an auto restore or a non-empty
                // list, and nothing continues while downloadCancelled is set.
                case 201: {
                    boolean requestFlag = (Boolean) message.obj;
                    int index = message.arg1;
                    int start = message.arg2;
                    sendMessageWhat(314);
                    CloudRestoreThreadPool.getInstance().releaseSlot();
                    if (requestFlag) {
                        if (start != -1) {
                            updateDownloadProgress(backupList.getBlock(index), dealtSize, totalSize);
                        }
                    } else {
                        CloudRestoreThreadPool.getInstance().setFailed(true);
                    }

                    if (!AppDataManager.peekInstance().downloadCancelled) {
                        if (requestFlag) {
                            continueDownload(index);
                        } else if (autoRestore) {
                            continueDownload(index);
                        } else if (backupList.size() != 0) {
                            continueDownload(index);
                        }
                    }
                }
                break;
                // Every file is downloaded. dealtSize is zeroed first because computeDownloadSize
                // adds the already downloaded blocks to it. The data itself is written back on a
                // RestoreThread.
                case 202:
                    loadRestoreList();
                    dealtSize = 0L;
                    totalSize = computeDownloadSize(backupList);
                    new RestoreThread(CMCoreService.this).start();
                    break;
                // One message restore step finished: arg1 is the index, obj the success flag and
                // arg2 the key into retryCounts. A failed index is tried again while
                // incrementRetry returns less than 3, so it gets three attempts in all: the first
                // two failures return 1 and 2 and retry, and the third returns 3 and ends with
                // cancelMsgFlow. Success resets the count and moves to the next index, or to 204
                // after the last one.
                case 203: {
                    int index = message.arg1;
                    boolean success = (Boolean) message.obj;
                    int retryIndex = message.arg2;
                    if (success) {
                        resetRetry(retryIndex);
                        int next = index + 1;
                        if (next >= backupList.size()) {
                            sendEmptyMessage(204);
                        } else {
                            startMsgRestore(next);
                        }
                    } else if (incrementRetry(retryIndex) < 3) {
                        startMsgRestore(index);
                    } else {
                        cancelMsgFlow();
                    }
                }
                break;
                // 204 leads through postMsgFinish to 311, which deletes the temporary cloud
                // directory.
                case 204:
                    postMsgFinish(CMCoreService.this);
                    break;
                // Posted by startDownloadFrom when the cloud connection is missing.
                case 205:
                    handleCloudException(4, 0, 0);
                    break;
                // arg1 carries the minimum space that the dialog receives as cloud_min_space.
                case 207:
                    handleCloudException(5, message.arg1, 0);
                    break;
                // Posted by DownloadThread after the BTL or BCL zip failed three times. The
                // restore goes back to state 0 and the UI gets 208.
                case 301:
                    cloudState = 0;
                    saveDownloadState(cloudState);
                    sendStateMessage(208, 0, 0, 0L, 0L, 0L);
                    break;
                // Posted after a BCL or BTL zip upload failed three times. A new BackupThread
                // repeats the upload, starting with the BCL zip.
                case 303:
                    startTempBackup(CMCoreService.this);
                    break;
                // Posted by beginBackup once the local lists are built, so the uploads start from
                // this thread.
                case 304:
                    prepareBackupUpload(CMCoreService.this, backupType);
                    break;
                // Posted by cancelRestore after DownloadThread fetched the index databases.
                case 305:
                    startDownloadBcl(CMCoreService.this);
                    break;
                // Posted by restoreFromBackup after the data was written back.
                case 306:
                    finishRestore(CMCoreService.this);
                    break;
                // Posted by ProcessThread once startMsgUpload has loaded the message blocks into
                // backupList.
                case 307:
                    prepareMsgBackup(CMCoreService.this, msgSwitchState);
                    break;
                // Posted by uploadMsgBclDb after three failed tries; a new thread starts the
                // message database upload again.
                case 308:
                    startMsgDbUploadThread(CMCoreService.this);
                    break;
                case 310:
                    beginMsgRestore();
                    break;
                case 311:
                    clearMsgTemp();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles only what 0, the same foreground check that mainHandler runs; the lock thread posts
     * to mainHandler.
     */
    Handler processHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 0) {
                checkForegroundApp();
            }
        }
    };

    /**
     * Persisted message backup state. It is 1 while blocks are prepared, 2 while files upload, 4
     * while the message database uploads and 5 when paused. stopMsgBackup and finishMsgBackup hold
     * 6 and 7 only briefly and then store 0.
     */
    private int msgState = 0;
    /**
     * 1 while the message list runs as the second stage of a file backup after switchToMsgBcl,
     * else 0; startMsgBackup also sets it from its mode. While it is 1, resetBackupState keeps the
     * byte counts and updateUploadProgress counts message blocks.
     */
    private int msgSwitchState = 0;
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Integer> retryCounts = new HashMap<Integer, Integer>();

    /**
     * Moves a download on to the index after the one just handled. Past the end, a recorded
     * failure raises exception 10, which retries the failed items or asks the user; otherwise the
     * state becomes 5 and 202 starts the restore. Example: with four blocks and index 3, next is
     * 4, so the list is done.
     */
    private void continueDownload(int index) {
        int next = index + 1;
        if (next >= backupList.size()) {
            if (CloudRestoreThreadPool.getInstance().hasFailed()) {
                handleCloudException(10, 0, 0);
            } else {
                cloudState = 5;
                saveDownloadState(cloudState);
                if (mainHandler != null) {
                    mainHandler.sendEmptyMessage(202);
                }
            }
        } else {
            startDownloadFrom(next);
        }
    }

    /**
     * Last check of the file stage: a pending file failure raises exception 9, and otherwise a
     * BackupThread uploads the BCL and BTL zips.
     */
    private void notifyBackupDone() {
        if (CloudBackupThreadPool.getInstance().getPendingFileTask()) {
            handleCloudException(9, 0, 0);
        } else {
            startTempBackup(this);
        }
    }

    /**
     * Chooses the binder by the intent's data string. It returns null, so the binding fails, when
     * AppPackageUtil.canStartAppLock is false or the data string is null. Cloud screens are not
     * added to activeClients, so binding one does not change how the callbacks route messages.
     */
    @Override
    public IBinder onBind(Intent intent) {
        IBinder result = null;

        if (AppPackageUtil.canStartAppLock(this)) {
            super.onBind(intent);
            String clientName = intent.getDataString();

            if (clientName != null) {
                if (clientName.equals("MessagesActivityClass")) {
                    System.out.println("binder message List");
                    activeClients.add(clientName);
                    result = messageBinder;
                } else if (clientName.equals("CloudOperationClass")) {
                    result = cloudBinder;
                } else {
                    clearUnreadCount(clientName);
                    activeClients.add(clientName);
                    result = serviceBinder;
                }
            }
        }

        return result;
    }

    /**
     * Repeats onBind's bookkeeping for a client that binds again after onUnbind returned true; no
     * binder is handed out here.
     */
    @Override
    public void onRebind(Intent intent) {
        if (AppPackageUtil.canStartAppLock(this)) {
            super.onRebind(intent);

            String clientName = intent.getDataString();
            if (clientName != null) {
                if (clientName.equals("MessagesActivityClass")) {
                    System.out.println("rebinder message List");
                    activeClients.add(clientName);
                } else if (!clientName.equals("CloudOperationClass")) {
                    activeClients.add(clientName);
                    clearUnreadCount(clientName);
                }
            }
        }
    }

    /**
     * Returning true asks Android to call onRebind rather than onBind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (AppPackageUtil.canStartAppLock(this)) {
            String clientName = intent.getDataString();
            if (clientName != null) {
                System.out.println("unbinder message   " + clientName);
                activeClients.remove(clientName);
            }
        }

        return true;
    }

    /**
     * The service goes to the foreground and starts the app lock first. activityManager is set
     * before the first what-0 message reaches checkForegroundApp, because that message is handled
     * on this same thread only after onCreate returns. initBackupState runs last and may resume a
     * backup or restore.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info("CMCoreService", "service created!");
        startForeground(0, null);
        initAppLock();

        packageName = getPackageName();
        if (activityManager == null) {
            activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        }
        PushManager.checkBaiduPushAccount(this);

        initBackupState();
    }

    /**
     * Stops the lock thread, unregisters the screen receiver through startCoreServices and stops
     * the connect thread; all of this is skipped when canStartAppLock is false.
     */
    @Override
    public void onDestroy() {
        if (AppPackageUtil.canStartAppLock(this)) {
            super.onDestroy();

            stopLockThread();
            startCoreServices();
            stopConnectThread();
        }
    }

    /**
     * Handles start requests by their "startReason" extra. A null intent only creates the phone
     * number parser; any other intent starts the connect thread first, whatever its reason.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        if (AppPackageUtil.canStartAppLock(this)) {
            super.onStart(intent, startId);
            if (intent == null) {
                Jucore.getInstance().getPhoneNumberParser().CreatePhoneParser();
                Logger.info("CMCoreService", "service started -- intent=null !");
            } else {
                startConnectThread();
                String str = intent.getStringExtra("startReason");
                if (!StringUtil.isEmpty(str)) {
                    // On a boot start with AppLaunchUtil.isGaActive true, the lock is set up again
                    // and, below Android 7.0, AppDefender.startDefender runs on a thread of its
                    // own with the user serial number.
                    if (str.equals("startOnBootCompleted") && AppLaunchUtil.isGaActive(this)) {
                        initAppLock();
                        if (StringUtil.isEmpty(serialNumber)) {
                            serialNumber = readSerialNumber();
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                    AppDefender.startDefender(CMCoreService.this,
                                            getPackageName(), AppDefenderActivity.class.getName(),
                                            serialNumber);
                                }
                            }
                        }).start();
                        Jucore.getInstance().getPhoneNumberParser().CreatePhoneParser();
                    } else if (str.equals("startOnDefender")) {
                        Jucore.getInstance().getPhoneNumberParser().CreatePhoneParser();
                    } else if (str.equals("startOnInitLock")) {
                        initAppLock();
                    } else if (str.equals("startAutoBackup")) {
                        startBackup(0);
                    } else if (str.equals("startOnAppLock")) {
                        // A packageName extra reloads the lock list and root status, then
                        // createNotificationBuilder disables the package when isCheck is true and
                        // enables it when false. A lastPackName extra is only recorded; a value
                        // ending in "_0" keeps the lock screen away for that package, as
                        // checkForegroundApp shows.
                        String packname = intent.getStringExtra("packageName");
                        String lastpackname = intent.getStringExtra("lastPackName");
                        boolean ischeck = intent.getBooleanExtra("isCheck", false);
                        if (!StringUtil.isEmpty(packname)) {
                            Logger.info("AppLockTask", "CMCoreService: receive intent START_ON_APPLOCK,packname:" + packname);
                            if (appLockManager != null) {
                                appLockManager.reload();
                            }
                            appLockEnabled = AppLockManager.isRooted(this);
                            createNotificationBuilder(packname, ischeck);
                        } else if (!StringUtil.isEmpty(lastpackname)) {
                            Logger.info("AppLockTask", "CMCoreService: open from kexin, packname:" + lastpackname);
                            setLastPackName(lastpackname);
                        }
                    }
                }
            }
        }
    }

    /**
     * When the lock is allowed, the service is put in the foreground again before the request is
     * passed on; the result comes from the superclass either way.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info("kexin.Service", "onStartCommand flags:" + flags + ",startId:" + startId);
        int result;
        if (!AppPackageUtil.canStartAppLock(this)) {
            result = super.onStartCommand(intent, flags, startId);
        } else {
            startForeground(0, null);
            result = super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
        }

        return result;
    }

    /**
     * Only unregisters the screen receiver that initAppLock registered; onDestroy calls it.
     */
    public void startCoreServices() {
        unregisterReceiver(screenReceiver);
    }

    /**
     * Registers ScreenReceiver for screen on, screen off, user present and the cloud-exception
     * action. From Android 13 the receiver is registered as not exported; before that, the
     * permission argument limits which senders it accepts.
     */
    private void registerScreenReceiver() {
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_SCREEN_ON);
        f.addAction(Intent.ACTION_SCREEN_OFF);
        f.addAction(Intent.ACTION_USER_PRESENT);
        f.addAction("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(screenReceiver, f, BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    /**
     * Starts the lock polling thread unless a live one exists; a thread found TERMINATED or
     * BLOCKED is dropped and replaced. Each pass posts what 0 to mainHandler and sleeps one
     * second, so checkForegroundApp runs about once a second on the main thread. With the screen
     * off, a pass only sleeps 8 seconds.
     */
    public void initNotificationManager() {
        if (lockThread != null) {
            Logger.info("AppLockTask", "startLockThread, Thread.State=" + lockThread.getState());
            if (lockThread.getState() == Thread.State.TERMINATED || lockThread.getState() == Thread.State.BLOCKED) {
                Logger.info("AppLockTask", "CMCoreService: LockThread is terminated");

                lockThread = null;
                lockThreadStopped = true;
            }
        }

        if (lockThread == null) {
            Logger.info("AppLockTask", "CMCoreService: startLockThread:" + Thread.currentThread().getId());
            lockThreadStopped = false;

            lockThread = new Thread() {
                @Override
                public void run() {
                    // An interrupt only ends the sleep early; the catch lets the loop test
                    // lockThreadStopped again, which is the only way the loop ends.
                    while (!lockThreadStopped) {
                        try {
                            if (screenOff) {
                                Thread.sleep(8000L);
                            } else {
                                Message msg = mainHandler.obtainMessage();
                                msg.what = 0;
                                mainHandler.sendMessage(msg);
                                Thread.sleep(1000L);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            lockThread.start();
        }
    }

    public void stopLockThread() {
        if (lockThread != null) {
            Logger.info("AppLockTask", "CMCoreService: stopLockThread:" + Thread.currentThread().getId());
            // The flag is set before the interrupt, so the woken loop sees it and exits instead of
            // sleeping again.
            lockThreadStopped = true;

            try {
                lockThread.interrupt();
                lockThread = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Acts only when AppPackageUtil.checkAppLockAllowed is true. It resets "applock_pwdstatus" to
     * false, reads the storage and root status and starts the lock thread. When
     * AppLockManager.isTrialExpired is true and at least one app is locked, the locked packages
     * are enabled again (root only) and resetLocks runs.
     */
    public void initAppLock() {
        if (AppPackageUtil.checkAppLockAllowed(this)) {
            if (FileUtil.isSdcardMounted(this)) {
                sdcardMounted = true;
            } else {
                sdcardMounted = false;
            }
            internalReady = FileUtil.isInternalReady(this);

            registerScreenReceiver();
            PreferenceKeys.putBoolean2("applock_pwdstatus", false, this);

            appLockEnabled = AppLockManager.isRooted(this);
            appLockManager = AppLockManager.getInstance(this);
            int appnums = appLockManager.count();
            Logger.info("AppLockTask", "initAppLock: appnums:" + appnums);

            initNotificationManager();
            FileUtil.refreshPremiumState(this);

            if (AppLockManager.isTrialExpired(this) && appnums > 0) {
                if (appLockEnabled) {
                    RootPackageUtil.enablePackages(this, appLockManager.getPackages(0));
                }

                appLockManager.resetLocks();
            }
        }
    }

    /**
     * isCheck true disables the package (root only) and makes sure the lock thread runs; false
     * enables it again (root only).
     */
    public void createNotificationBuilder(String packageName, boolean isCheck) {
        if (isCheck) {
            if (appLockEnabled) {
                RootPackageUtil.disablePackage(this, packageName, null);
            }

            initNotificationManager();
        } else if (appLockEnabled) {
            RootPackageUtil.enablePackage(this, packageName, null);
        }
    }

    /**
     * Runs about once a second and returns true when the foreground package is locked and no
     * earlier step let it through. The top package comes from the first running process on Android
     * 5.0 and later and from the top running task before that. lastPackName records which package
     * the lock screen last handled, so the screen opens once each time a locked package comes to
     * the front rather than on every tick.
     */
    public boolean checkForegroundApp() {
        boolean result = false;
        String topPackageName = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.RunningAppProcessInfo> pids = activityManager.getRunningAppProcesses();
            if (pids != null) {
                topPackageName = pids.get(0).processName;
            }
        } else {
            List<ActivityManager.RunningTaskInfo> taskInfo = null;
            try {
                taskInfo = activityManager.getRunningTasks(4);
            } catch (Exception e) {
            }
            if (taskInfo != null && taskInfo.size() > 0) {
                topPackageName = taskInfo.get(0).topActivity.getPackageName();
            }
        }

        String packAction_0 = topPackageName + "_0";
        String packAction_1 = topPackageName + "_1";

        // nothing to do while our own package is in front
        if (!topPackageName.equals(packageName)) {
            // A package named in "applock_openpackname" is disabled again as soon as a different
            // package is on top, and the preference is emptied so this happens once.
            String lock_packName = PreferenceKeys.getString2("applock_openpackname", this);
            if (!StringUtil.isEmpty(lock_packName) && !topPackageName.equals(lock_packName)) {
                RootPackageUtil.disablePackage(this, lock_packName, null);
                PreferenceKeys.putString2("applock_openpackname", "", this);
            }

            if (StringUtil.isEmpty(lastPackName)) {
                lastPackName = PreferenceKeys.getString2("applock_lastpackname", this);
                Logger.info("checklog", "reload lastPackName:" + lastPackName);
            }

            // Example: lastPackName "pkg_0" with "pkg" on top becomes "pkg_1". No lock screen
            // opens on this tick, and while "pkg" stays on top the "_1" value fails the launch
            // test below.
            if (!StringUtil.isEmpty(topPackageName) && packAction_0.equals(lastPackName)) {
                setLastPackName(packAction_1);
            } else {
                // When a different package comes to the front, a leftover "_1" value is cleared,
                // so the lock applies again the next time its package opens. Example: lastPackName
                // "pkg_1" with "other" on top becomes "".
                if (!StringUtil.isEmpty(topPackageName) && !packAction_1.equals(lastPackName)
                        && lastPackName.contains("_1")) {
                    setLastPackName("");
                }

                boolean locked;
                if (appLockManager != null) {
                    locked = appLockManager.containsPackage(0, topPackageName);
                } else {
                    locked = false;
                }

                // Outside the vault app no prompt runs. In it, the three prompt methods are
                // evaluated in turn, and each acts only for its own package. One that fires for an
                // unlocked package starts its activity and returns true, which skips the lock
                // logic for this tick. For a locked package their result is ignored, though a
                // prompt may still have opened its activity.
                if (!AppPackageUtil.isVaultApp(this)
                        || (!promptMomoUpdate(topPackageName) || locked)
                        && (!promptBaiheUpdate(topPackageName) || locked)
                        && (!promptJiayuanUpdate(topPackageName) || locked)) {
                    // Unlocked packages are simply recorded, unless a "_0" value is waiting to be
                    // turned into "_1".
                    if (!locked) {
                        if (!lastPackName.contains("_0")) {
                            setLastPackName(topPackageName);
                        }
                    } else {
                        // Example: "pkg" is locked and on top, lastPackName is "other" and
                        // pwdstatus is false. lastPackName becomes "pkg" and the lock screen
                        // opens; on the next tick lastPackName equals "pkg" and nothing opens.
                        // While "applock_pwdstatus" is true the screen is started on every tick:
                        // brought to the front when AppLockPwdActivity.lockedPackageName is the
                        // same package, and in a cleared task otherwise.
                        boolean pwdstatus = PreferenceKeys.getBooleanDefaultFalse("applock_pwdstatus", this);
                        if (!locked || StringUtil.isEmpty(topPackageName) || pwdstatus
                                || !lastPackName.equals(packAction_1) && !lastPackName.equals(topPackageName)) {
                            if (locked) {
                                Logger.info("checklog", "lastPackName:" + lastPackName);

                                setLastPackName(topPackageName);
                                Logger.info("AppLockTask", "lock packName:" + topPackageName);

                                Intent intent = new Intent();
                                intent.setClassName(packageName, "ws.cysano.im.ui.applockmanager.AppLockPwdActivity");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (pwdstatus) {
                                    if (topPackageName.equals(AppLockPwdActivity.lockedPackageName)) {
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    } else {
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    }
                                }
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                                Bundle bundle = new Bundle();
                                bundle.putString("packageName", topPackageName);
                                intent.putExtras(bundle);
                                startActivity(intent);
                                result = true;
                            } else {
                                result = true;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Opens DownloadCMActivity with an "enterance" extra when the top package is the one this
     * method checks, internal storage is ready and the SD card is mounted, at most once in five
     * days. The last prompt time is kept in seconds under its own setting key, and true is
     * returned only when the activity was started. Example: a last prompt at 1,000,000 s and now
     * 1,400,000 s differ by 400,000, under the 432,000 of five days, so nothing opens and false is
     * returned.
     */
    public boolean promptMomoUpdate(String topPackageName) {
        boolean result = true;
        if (!StringUtil.isEmpty(topPackageName) && topPackageName.equals("com.immomo.momo") && internalReady) {
            long lastDate = SettingDao.getLongSetting("applock_momo", this);
            long now = System.currentTimeMillis() / 1000L;
            // prompt at most once every five days
            if ((lastDate > 0L && now - lastDate > 5 * 24 * 60 * 60 || lastDate <= 0L) && sdcardMounted) {
                String packageName = getPackageName();
                SettingDao.saveSetting("applock_momo", now, this);
                Intent intent = new Intent();
                intent.setClassName(packageName, "ws.cysano.im.ui.update.DownloadCMActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Bundle bundle = new Bundle();
                bundle.putString("enterance", "momo");
                intent.putExtras(bundle);
                startActivity(intent);
                Logger.info("AppLockTask", "Momo Start");
                return result;
            }
        }

        return false;
    }

    /**
     * Same rule as the method above, for another package, with its own setting key and extra
     * value.
     */
    public boolean promptJiayuanUpdate(String topPackageName) {
        boolean result = true;
        if (!StringUtil.isEmpty(topPackageName) && topPackageName.equals("com.jiayuan") && internalReady) {
            long lastDate = SettingDao.getLongSetting("applock_jiayuan", this);
            long now = System.currentTimeMillis() / 1000L;
            if ((lastDate > 0L && now - lastDate > 5 * 24 * 60 * 60 || lastDate <= 0L) && sdcardMounted) {
                String packageName = getPackageName();
                SettingDao.saveSetting("applock_jiayuan", now, this);
                Intent intent = new Intent();
                intent.setClassName(packageName, "ws.cysano.im.ui.update.DownloadCMActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Bundle bundle = new Bundle();
                bundle.putString("enterance", "jiayuan");
                intent.putExtras(bundle);
                startActivity(intent);
                Logger.info("AppLockTask", "Jiayuan Start");
                return result;
            }
        }

        return false;
    }

    /**
     * Same rule again, for a third package, with its own setting key and extra value.
     */
    public boolean promptBaiheUpdate(String topPackageName) {
        boolean result = true;
        if (!StringUtil.isEmpty(topPackageName) && topPackageName.equals("com.baihe") && internalReady) {
            long lastDate = SettingDao.getLongSetting("applock_baihe", this);
            long now = System.currentTimeMillis() / 1000L;
            if ((lastDate > 0L && now - lastDate > 5 * 24 * 60 * 60 || lastDate <= 0L) && sdcardMounted) {
                String packageName = getPackageName();
                SettingDao.saveSetting("applock_baihe", now, this);
                Intent intent = new Intent();
                intent.setClassName(packageName, "ws.cysano.im.ui.update.DownloadCMActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Bundle bundle = new Bundle();
                bundle.putString("enterance", "baihe");
                intent.putExtras(bundle);
                startActivity(intent);
                Logger.info("AppLockTask", "Baihe Start");
                return result;
            }
        }

        return false;
    }

    /**
     * Keeps the in-memory value and the preference in step, so a restart of the process sees the
     * same value.
     */
    public void setLastPackName(String setpackName) {
        lastPackName = setpackName;
        PreferenceKeys.putString2("applock_lastpackname", lastPackName, this);
    }

    /* ----------------------------- Network ----------------------------- */

    private void prepareConnect() {
    }

    /**
     * Starts at most one thread while connectThread is set; the thread creates the core connection
     * and clears the field when done.
     */
    private void startConnectThread() {
        if (connectThread == null) {
            prepareConnect();

            connectThread = new Thread() {
                @Override
                public void run() {
                    initJucoreService();
                    if (connectThread != null) {
                        synchronized (connectThread) {
                            connectThread = null;
                        }
                    }
                }
            };
            connectThread.start();
        }
    }

    /**
     * Interrupts the thread and waits at most 50 ms, then forgets it whether or not it has ended.
     */
    public void stopConnectThread() {
        if (connectThread != null) {
            synchronized (connectThread) {
                try {
                    connectThread.interrupt();
                    connectThread.join(50L);
                } catch (InterruptedException e) {
                    logWarning("doDisconnect: failed catching connecting thread");
                } finally {
                    connectThread = null;
                }
            }
        }
    }

    /**
     * Creates the MessageDispatcher, connects it and registers the callback for everything the
     * core pushes. Most callbacks that touch the UI check activeClients first: with the message
     * list bound they shake that list through settingsState, and otherwise they report to the chat
     * listener serviceState. A null listener drops the event.
     */
    private void initJucoreService() {
        try {
            jucoreService = new MessageDispatcher(this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        jucoreService.connect();

        jucoreService.registerCallback(new IJucoreServiceCallback() {
            @Override
            public void newVirtualNumberMsgNumsChange(int accountId, ChatGroup chatgroup) {
                if (activeClients.contains("MessagesActivityClass")) {
                    if (settingsState != null) {
                        settingsState.onShake();
                    }
                } else if (serviceState != null) {
                    serviceState.onGroupUpdated(accountId, chatgroup);
                }
            }

            // Returns whether a chat listener was there to take the sending status.
            @Override
            public boolean virtualNumberSendSmsReturnStatus(byte sending_state, long private_ID) {
                boolean flag;
                if (serviceState != null) {
                    serviceState.onStatusChanged(sending_state, private_ID);
                    flag = true;
                } else {
                    flag = false;
                }
                return flag;
            }

            @Override
            public void newCmdMessageNumsChange(int unReadNum) {
                BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateBottomCount, CMCoreService.this);

                if (activeClients.contains("MessagesActivityClass")) {
                    if (settingsState != null) {
                        settingsState.onShake();
                    }
                } else if (serviceState != null) {
                    serviceState.requestListRefresh();
                }
            }

            @Override
            public void newCmdMessage() {
                BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateBottomCount, CMCoreService.this);

                if (activeClients.contains("MessagesActivityClass")) {
                    if (settingsState != null) {
                        settingsState.onShake();
                    }
                } else if (serviceState != null) {
                    serviceState.onRefreshRequested();
                }
            }

            // Reported only when that friend's chat screen is bound.
            @Override
            public void newCmdMessage(long friendID, int msgNum) {
                if (activeClients.contains("" + friendID) && serviceState != null) {
                    serviceState.onError();
                }
            }

            // blockMode is true when this message's own chat group is bound. While the app runs in
            // the foreground, as AppStateUtil checks for "JucoreService", the flag is passed on.
            // With no client bound, or with the message list bound, false is passed, and the
            // message list is also shaken. With another screen bound, the flag is passed again
            // without a broadcast.
            @Override
            public void newMessage(ChatGroupMessage message, ChatGroup chatgroup, DownloadAdapter newMsg,
                                   IncomingMessage incoming) {
                logDebug("notification: " + message.kexinId + "msgId: " + message.jucoreMsgId);

                boolean blockMode = activeClients.contains(chatgroup.groupId);

                if (AppStateUtil.isAppRunningForeground(CMCoreService.this, "JucoreService")) {
                    BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateBottomCount, CMCoreService.this);
                    showMessageNotification(message, blockMode, chatgroup, newMsg, incoming);
                } else if (activeClients.isEmpty()) {
                    BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateBottomCount, CMCoreService.this);
                    showMessageNotification(message, false, chatgroup, newMsg, incoming);
                } else if (activeClients.contains("MessagesActivityClass")) {
                    showMessageNotification(message, false, chatgroup, newMsg, incoming);
                    BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateBottomCount, CMCoreService.this);
                    if (settingsState != null) {
                        settingsState.onShake();
                    }
                } else {
                    showMessageNotification(message, blockMode, chatgroup, newMsg, incoming);
                }
            }

            // A call opens ReceiveCallActivity at once, unless the call screen is already in
            // front, or isRssPageOnTop is true in an app where isCmnApp holds. In those cases a
            // call record marked "missed" is saved, kept on AppDataManager with the friend, and a
            // notification is shown instead.
            @Override
            public void newVoipCallMessage(int cmd, Friend friend) {
                if (friend == null) {
                    Logger.warn("CMCoreService", "friend is null");
                } else {
                    friend.printInfo();
                    if (!AppStateUtil.isAppRunningForeground(CMCoreService.this, "Call")
                            && (!AppStateUtil.isRssPageOnTop(CMCoreService.this)
                            || !AppPackageUtil.isCmnApp(CMCoreService.this))) {
                        Intent intent = new Intent();
                        intent.putExtra("friend", friend);
                        intent.setClass(CMCoreService.this, ReceiveCallActivity.class);
                        AppDataManager.peekInstance().getNetworkSettings().callActive = true;
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        CMCoreService.this.startActivity(intent);
                    } else {
                        AppDataManager instance = AppDataManager.peekInstance();
                        instance.getNetworkSettings().callActive = true;
                        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                        CallRecord callLog = new CallRecord(friend.kID, 1, "missed", time, 1, friend.authorityId);
                        callLog.save(CMCoreService.this);
                        instance.callFriend = friend;
                        instance.callLog = callLog;
                        showIncomingCallNotice(friend, callLog);
                    }
                }
            }

            @Override
            public void newMissedVoipCallNoti(Friend friend) {
                if (AppStateUtil.isAppRunningForeground(CMCoreService.this, "MissedCall")) {
                    showMissedCallNotice(friend);
                }
            }

            // Shown only when NotificationSettings.needNotification allows it for this friend. The
            // text is a fixed string when isCmnApp holds; otherwise it is the friend's callText
            // or, when that is null or "default", the formatted message, and a null result means
            // no notification. In hide mode outside isCmnApp, the blank icon and no title are
            // used. Outside isCmnApp the call screen is also started directly. The flags set at
            // the end replace the builder's: the notification repeats its alert (FLAG_INSISTENT)
            // and is cancelled when tapped.
            private void showIncomingCallNotice(Friend friend, CallRecord callLog) {
                if (friend != null) {
                    AppDataManager instance = AppDataManager.peekInstance();
                    NotificationSettings notificationSetting = new NotificationSettings();
                    if (notificationSetting.needNotification(String.valueOf(friend.kID), 3)) {
                        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                        String title = getString(R.string.cysano);
                        ChatSettings friendSettings = notificationSetting.getNotificationConfig(String.valueOf(friend.kID), 3);
                        String tickerText;
                        if (AppPackageUtil.isCmnApp(CMCoreService.this.getApplicationContext())) {
                            tickerText = getString(R.string.cmn_pushmsg_offline_receive_msg);
                        } else {
                            tickerText = friendSettings.callText;
                            if (tickerText == null || tickerText.equalsIgnoreCase("default")) {
                                tickerText = PushMessageFormatter.formatMessage(
                                        CMCoreService.this.getApplicationContext(), "6", String.valueOf(friend.kID));
                            }

                            // user is not in contact book
                            if (tickerText == null) {
                                return;
                            }
                        }

                        Notification.Builder builder = new Notification.Builder(instance.getContext());
                        builder.setWhen(System.currentTimeMillis());
                        builder.setTicker(tickerText);
                        builder.setDefaults(Notification.DEFAULT_LIGHTS);
                        builder.setLights(0xFF00FF00, 1000, 500);

                        boolean isHide = SecuritySettings.isHideMode(instance.getContext());
                        if (isHide && !AppPackageUtil.isCmnApp(instance.getContext())) {
                            builder.setSmallIcon(R.drawable.welcome_blank_icon32);
                        } else {
                            builder.setSmallIcon(R.drawable.welcome_icon32);
                        }

                        if (!AppPackageUtil.isCmnApp(CMCoreService.this.getApplicationContext())) {
                            Intent fullScreenIntent = new Intent(CMCoreService.this, ReceiveCallActivity.class);
                            fullScreenIntent.putExtra("friend", friend);
                            fullScreenIntent.putExtra("notification", true);
                            fullScreenIntent.putExtra("callLog", callLog);
                            fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            CMCoreService.this.getApplicationContext().startActivity(fullScreenIntent);
                        }

                        Intent intent = new Intent(CMCoreService.this, ReceiveCallActivity.class);
                        intent.putExtra("friend", friend);
                        intent.putExtra("notification", true);
                        intent.putExtra("callLog", callLog);
                        PendingIntent sintent = PendingIntent.getActivity(CMCoreService.this, 0, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                        builder.setContentTitle(isHide && !AppPackageUtil.isCmnApp(instance.getContext()) ? null : title)
                                .setContentText(tickerText).setContentIntent(sintent);

                        Notification noti = builder.getNotification();
                        noti.flags = Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
                        nm.notify(PushMessageFormatter.CALL_NOTIFICATION_ID, noti);
                        if (friendSettings.vibrate) {
                            VibratorUtil.vibratePattern();
                        }
                    }
                }
            }

            // Always resets the missed call count. A null friend cancels the call notification and
            // vibrates. Otherwise, when allowed, it shows the friend's missed call text or the
            // formatted default, with sound unless soundMode is "off", and with the blank icon and
            // no title in hide mode. A tap opens AdActivity as a launcher start.
            private void showMissedCallNotice(Friend friend) {
                AppDataManager instance = AppDataManager.peekInstance();
                instance.getNetworkSettings().missedCallCount = 0;

                // a null friend clears the missed call notification
                if (friend == null) {
                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(PushMessageFormatter.CALL_NOTIFICATION_ID);
                    VibratorUtil.vibrate();
                } else {
                    NotificationSettings notificationSetting = new NotificationSettings();
                    if (notificationSetting.needNotification(String.valueOf(friend.kID), 5)) {
                        ChatSettings friendSettings = notificationSetting.getNotificationConfig(String.valueOf(friend.kID), 5);

                        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                        String title = getString(R.string.cysano);

                        String tickerText = friendSettings.missedCallText;
                        if (tickerText == null || tickerText.equalsIgnoreCase("default")) {
                            tickerText = PushMessageFormatter.formatMessage(
                                    CMCoreService.this.getApplicationContext(), "7", String.valueOf(friend.kID));
                        }

                        if (tickerText != null) {
                            Notification.Builder builder = new Notification.Builder(instance.getContext());
                            builder.setWhen(System.currentTimeMillis());
                            builder.setTicker(tickerText);
                            builder.setDefaults(Notification.DEFAULT_LIGHTS);
                            builder.setLights(0xFF00FF00, 1000, 500);

                            if (!friendSettings.soundMode.equals("off")) {
                                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                            }

                            boolean isHide = SecuritySettings.isHideMode(instance.getContext());
                            if (isHide) {
                                builder.setSmallIcon(R.drawable.welcome_blank_icon32);
                            } else {
                                builder.setSmallIcon(R.drawable.welcome_icon32);
                            }

                            Intent intent = new Intent("android.intent.action.MAIN");
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.setComponent(new ComponentName(CMCoreService.this.getPackageName(),
                                    AdActivity.class.getName()));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            PendingIntent sintent = PendingIntent.getActivity(CMCoreService.this, 0, intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                            builder.setContentTitle(isHide ? null : title)
                                    .setContentText(tickerText).setContentIntent(sintent);
                            builder.setAutoCancel(true);

                            Notification noti = builder.getNotification();
                            noti.flags = Notification.FLAG_SHOW_LIGHTS;

                            nm.notify(PushMessageFormatter.CALL_NOTIFICATION_ID, noti);
                            if (friendSettings.vibrate) {
                                VibratorUtil.vibrate();
                            }
                        }
                    }
                }
            }

            // Only a confirmed response while the app is not in the foreground is stored here: the
            // friend goes into the blocked-friends cache and the friend list, and AddToFriendList
            // tells the core.
            @Override
            public void newFriendResponse(int accountId, boolean confirm, Friend friend) {
                AppDataManager instance = AppDataManager.peekInstance();
                if (confirm) {
                    IntentDispatcher.getInstance(CMCoreService.this);

                    boolean friendFlag = AppDataManager.peekInstance().friendFlag;
                    boolean inForeground = AppStateUtil.isAppRunningForeground(CMCoreService.this, "JucoreService");
                    boolean cloudPolicyOk = instance.cloudPolicyOk;
                    if (!inForeground) {
                        instance.getBlockedFriends().addToCache(friend);
                        instance.getFriends().saveFriend(friend, CMCoreService.this);

                        Vector<UserItem> userItemList = new Vector<UserItem>();
                        UserItem item = new UserItem();
                        item.displayName = friend.getName();
                        item.userId = friend.userId;
                        item.publicUserID = friend.kID;
                        userItemList.add(item);

                        Jucore.getInstance().getClientInstance().AddToFriendList(0L, 0, userItemList);
                    }
                }
            }

            // Adds the inviter to the invite list and refreshes the screens, unless the invite
            // carries the current user's own id or a kID already in the list.
            @Override
            public void newFriendInviteIn(String note, Friend friend) {
                AppDataManager appData = AppDataManager.peekInstance();
                FriendList2 friendList2 = appData.getFriendList2();
                long currentUserId = appData.getUserProfile().userId;
                // skip our own number and friends that are already known
                if (friend.userId != currentUserId && friendList2.getFriendByKid(friend.kID) == null) {
                    friendList2.addFriend(friend, CMCoreService.this);
                    BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateInvitatefriendData, CMCoreService.this);
                    BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateBottomCount, CMCoreService.this);
                }
            }

            // For a confirmed invite, reserveName comes from a group contact with the same phone
            // number. The break only leaves that contact's numbers, so a later contact that also
            // matches overwrites the name. Without any match, the system contacts are asked. The
            // friend is then saved, sent to the core, announced to the guide page with its name,
            // and the add-friend guide is marked shown.
            @Override
            public void newFriendInviteResponse(String note, boolean confirm, Friend friend) {
                if (confirm) {
                    AppDataManager appData = AppDataManager.peekInstance();

                    boolean nameFound = false;
                    List<Contact> contactLists = new ArrayList<Contact>();
                    contactLists.addAll(AppDataManager.peekInstance().getGroups());
                    for (int i = 0; i < contactLists.size(); i++) {
                        Contact contact = contactLists.get(i);
                        for (ContactField number : contact.numbers) {
                            if (number != null
                                    && PhoneNumbers.isSamePhoneNumber(number.value, friend.number, appData.getContext())) {
                                contact.createdTime = friend.kID;
                                friend.reserveName = contact.displayName;

                                nameFound = true;
                                break;
                            }
                        }
                    }
                    if (!nameFound) {
                        String name = SystemContactsAccess.getDisplayNameByPhoneNumber(
                                AppDataManager.peekInstance().getContext(), friend.number);
                        if (!StringUtil.isEmpty(name)) {
                            friend.reserveName = name;
                        }
                    }

                    FriendList friendList = appData.getFriends();
                    appData.getBlockedFriends().addToCache(friend);
                    friendList.saveFriend(friend, CMCoreService.this);

                    Vector<UserItem> userItemList = new Vector<UserItem>();
                    UserItem item = new UserItem();
                    item.displayName = friend.getName();
                    item.userId = friend.userId;
                    item.publicUserID = friend.kID;
                    userItemList.add(item);

                    Jucore.getInstance().getClientInstance().AddToFriendList(0L, 0, userItemList);

                    Bundle bundle = new Bundle();
                    bundle.putString("name", friend.getName());
                    BroadcastActions.sendBroadcast("action_guide_page_receive_friend_agree_request",
                            CMCoreService.this, bundle);

                    GuideManager.markAddFriendGuideShown();
                }
            }

            // Forwards the deletion to the core with a new command cookie.
            @Override
            public void newFriendDelete(long userId) {
                Jucore.getInstance().getClientInstance().DeleteFriends(CmdCookieAndTag.getIncCmdCookie(), 996,
                        new long[]{userId}, 1);
            }

            // The profile loses its mobile number and is marked deactivated, and UpdateMyProfile
            // is sent with a new cookie whose tag is stored in the count map; all of this happens
            // before Disconnect. After the broadcast, the dispatcher mode and the delivery acks
            // for the user are reset, the cloud and account flags are cleared and the connection
            // is dropped.
            @Override
            public void beDeactived(long userId) {
                AppDataManager appData = AppDataManager.peekInstance();

                UserProfile profile = AppDataManager.peekInstance().getUserProfile();
                profile.mobile = null;
                profile.setDeactivateUserId(userId, CMCoreService.this);
                profile.setHasDeactivate(true, CMCoreService.this);
                profile.existsInDatabase(CMCoreService.this);
                UserProfileInfo userProfileInfo = profile.toUserProfileInfo();

                IClientInstance instance = Jucore.getInstance().getClientInstance();
                long cmdCookie = CmdCookieAndTag.getIncCmdCookie();
                int cmdtag = CmdCookieAndTag.getIncCmdTag();
                Map<Long, Integer> map = appData.getCountMap();
                map.put(cmdCookie, cmdtag);
                appData.setCountMap(map);

                instance.UpdateMyProfile(cmdCookie, cmdtag, userProfileInfo);

                Bundle bundle = new Bundle();
                bundle.putLong("userId", userId);
                Logger.info("JucoreService", "beDeactived-----\u8bbe\u5907\u88ab\u6ce8\u9500-----userId:" + userId);
                BroadcastActions.sendBroadcast(BroadcastActions.actionBeDeactivated, CMCoreService.this, bundle);

                // drop the connection to the server
                ws.cysano.im.model.download.MessageDispatcher.resetMode(appData.getCurrentUserId());
                DeliverAckStore.clearForUser(appData.getCurrentUserId());
                appData.cloudReady = false;
                appData.accountActive = false;
                Crashlytics.log("CMCoreService  Disconnect");
                Jucore.getInstance().getClientInstance().Disconnect();
                appData.loginPending = false;
                appData.connectState = 0;
            }

            @Override
            public void newFriendRequest(int accountID, Friend friend) {
            }
        });
    }

    /**
     * Uses reflection to call Process.myUserHandle and then UserManager.getSerialNumberForUser, on
     * Android 4.2 and later only. Any failure, or an older release, gives an empty string.
     */
    private String readSerialNumber() {
        String serialValue = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Object userManager = getSystemService(Context.USER_SERVICE);
                if (userManager != null) {
                    Object myUserHandle = android.os.Process.class
                            .getMethod("myUserHandle", (Class<?>[]) null).invoke(null);
                    serialValue = userManager.getClass()
                            .getMethod("getSerialNumberForUser", myUserHandle.getClass())
                            .invoke(userManager, myUserHandle).toString();
                }
            } catch (Exception e) {
                serialValue = "";
            }
        }
        return serialValue;
    }

    /*
     * cloud backup begin****************************************************
     */

    /**
     * Loads the persisted backup, restore and message backup states and resumes the first busy one.
     */
    private void initBackupState() {
        backupList = new BlockList();
        msgBackupList = new BlockList();

        dbDirPath = getDatabasePath("kexin.db").getParent() + "/";
        cloudDirPath = StoragePaths.cloudTempDir;
        restoreDirPath = StoragePaths.msgTempDir;
        StorageConstants.emptyTextB = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, this);
        StorageConstants.emptyTextA = SettingDao.getSetting(StorageConstants.cloudSpaceUrlKey, this);

        backupState = loadBackupState();
        backupType = loadBackupType();
        // autoRestore is loaded before cloudState because loadDownloadState picks its key by
        // autoRestore, and cloudDirPath is set above because both read the kexin.db copy in that
        // directory.
        autoRestore = loadAutoRestore();
        cloudState = loadDownloadState();
        msgState = loadMsgState();

        // Only one job resumes: once a backup, or a message backup resumed inside
        // checkBackupResume, is picked up, the restore is not checked.
        if (checkBackupResume()) {
            return;
        }

        if (checkRestore()) {
            return;
        }

        checkMsgRestore();
    }

    /**
     * For an auto backup (backupType 0), a busy message backup is resumed first and counts as the
     * resume. Otherwise a busy upload continues from its persisted state, unless the latest task
     * row is missing or has msgType 5 or 7; in that case the state is zeroed, the temporary files
     * are deleted and a fresh backup of the same type starts. Returns false only when nothing was
     * busy.
     */
    private boolean checkBackupResume() {
        boolean isResume = true;
        if (backupType != 0 || !checkMsgRestore()) {
            if (isBackupBusy(backupState)) {
                BlockItem item = BackupTaskDao.getLatestTask(this);
                if (item != null && item.msgType != 5 && item.msgType != 7) {
                    initCloudDataByState(this, item.type, backupState, item.count);
                } else {
                    backupState = 0;
                    SettingDao.saveSetting(PreferenceKeys.uploadStateKey, 0, this);
                    clearTempFiles();
                    startBackup(backupType);
                }
            } else {
                isResume = false;
            }
        }
        return isResume;
    }

    private boolean checkRestore() {
        boolean isResume;
        if (isRestoreBusy(cloudState)) {
            restoreByType(this);
            isResume = true;
        } else {
            isResume = false;
        }
        return isResume;
    }

    private boolean checkMsgRestore() {
        boolean isResume;
        if (isMsgBackupBusy(msgState)) {
            resumeByType(msgState);
            isResume = true;
        } else {
            isResume = false;
        }
        return isResume;
    }

    /**
     * A null handler is ignored, so the previous handler stays in place.
     */
    public void setCallbackHandler(Handler handler) {
        if (handler != null) {
            callbackHandler = handler;
        }
    }

    public void setUiHandler(Handler handler) {
        setCallbackHandler(handler);
    }

    /**
     * The backup screens call this once a backup has finished; true also resets the backup
     * state to idle.
     */
    public void markBackupFinished(boolean erase) {
        resetBackupState(erase);
    }

    /**
     * Same as markBackupFinished.
     */
    public void setBackupCompleted(boolean erase) {
        resetBackupState(erase);
    }

    /**
     * Same as markBackupFinished.
     */
    public void setBackupFinished(boolean erase) {
        resetBackupState(erase);
    }

    /**
     * Rereads the bound email and the cloud space url that the cloud transfers are made with.
     */
    public void refreshSpaceUrl() {
        StorageConstants.emptyTextB = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, this);
        StorageConstants.emptyTextA = SettingDao.getSetting(StorageConstants.cloudSpaceUrlKey, this);
    }

    /**
     * Same as refreshSpaceUrl.
     */
    public void onSpaceUrlSet() {
        refreshSpaceUrl();
    }

    /**
     * Paused (6) or cancelled (7). uploadBclFile and uploadMsgFile submit nothing in these states,
     * and BackupThread skips its stages.
     */
    private boolean isStoppedState(int state) {
        return state == 6 || state == 7;
    }

    /**
     * States 0, 5 and 7 are idle. A paused backup (6) counts as busy, so it blocks a new backup
     * until it is resumed or cancelled.
     */
    public boolean isBackupBusy(int state) {
        boolean isBusy;
        if (state != 0 && state != 5 && state != 7) {
            Logger.info(logTag, "Upload is ing , not go on");
            isBusy = true;
        } else {
            isBusy = false;
        }
        return isBusy;
    }

    /**
     * source 0: auto backup, 1: manual backup
     */
    public boolean startBackup(int source) {
        boolean canUpload = true;
        // A manual backup is already running: nothing happens and true is returned.
        if (backupType == 1 && isBackupBusy(backupState)) {
            Logger.info(logTag, "manual backup is ing , not go on");
        } else {
            if (backupType == 0) {
                // An auto request yields to a running message backup or restore and returns true
                // without starting anything.
                if (source == 0) {
                    if (isMsgBackupBusy(msgState)) {
                        Logger.info(logTag, "msg backup is ing , auto backup not go on");
                        return canUpload;
                    }

                    if (isRestoreBusy(cloudState)) {
                        Logger.info(logTag, "restore is ing , auto backup not go on");
                        return canUpload;
                    }
                } else if (source == 1) {
                    if (isBackupBusy(backupState)) {
                        Logger.info(logTag, "backup manual ,cancel auto upload");
                        Jucore.getInstance().getS3StorageInstance().CloudCancelUpload();
                        cancelBackup();
                    }
                    if (isMsgBackupBusy(msgState)) {
                        Logger.info(logTag, "pause upload msg process");
                        pauseMsgBackup();
                    }
                }
            }

            // Returns false only when a backup or restore still blocks. Otherwise state 1 is
            // persisted, the source is saved as backupType, and LocalBackupThread builds the
            // lists.
            if (isBackupBusy(backupState)) {
                Logger.info(logTag, "backup is ing , not go on");
                canUpload = false;
            } else if (isRestoreBusy(cloudState)) {
                Logger.info(logTag, "restore is ing , not go on");
                canUpload = false;
            } else {
                resetBackupState(true);

                backupState = 1;
                saveBackupState(backupState);

                backupType = source;
                saveBackupType(source);
                FileUtil.ensureDirectory(cloudDirPath);

                sendProgressMessage(1, 0, 0L, 0L, 0L);

                new LocalBackupThread(this, backupType).start();
            }
        }

        return canUpload;
    }

    /**
     * Loads backupList for the given task row and publishes it as AppDataManager.currentBcl.
     */
    private void applyBackupList(Context context, int type) {
        backupList.loadBackupList(this, type);
        AppDataManager.peekInstance().currentBcl = backupList;
    }

    /**
     * Runs on LocalBackupThread. kexin.db is copied into the cloud directory, and a failed copy
     * aborts the backup. Otherwise a task row is created and four import stages feed the backup
     * tables; each stage checks isBackupBusy, so a cancel made in between turns the rest into
     * no-ops. The lists for this row and the message blocks are loaded, then 304 hands the upload
     * to the main thread.
     */
    public boolean beginBackup(Context context, int type) {
        boolean success = false;
        FileUtil.ensureDirectory(cloudDirPath);
        String srcDbPath = dbDirPath + "kexin.db";
        String desDbPath = cloudDirPath + "kexin.db";

        if (!FileUtil.copyFile(srcDbPath, desDbPath)) {
            Logger.info(logTag, "kexin.db copy fail ,return default ui");
            abortBackup();
        } else {
            AppDataManager.peekInstance().uploadCancelled = false;
            cloudIndex = createBackupRecord(type);

            importFileDb(context, srcDbPath, desDbPath, type, cloudIndex);
            importVaultFiles(context, srcDbPath, desDbPath, type, cloudIndex);
            clearMsgCache(context, desDbPath, type, cloudIndex);
            importVaultMedia(context, desDbPath, type, cloudIndex);

            applyBackupList(this, cloudIndex);
            msgBackupList.loadMsgBlocks(this);

            mainHandler.sendEmptyMessage(304);

            success = true;
        }
        return success;
    }

    /**
     * Reports module 8 and imports the file records, only while the backup is still busy; always
     * returns true.
     */
    public boolean importFileDb(Context context, String kexin_dir, String dbPath, int type, int flag) {
        if (isBackupBusy(backupState)) {
            sendProgressMessage(1, 8, 0L, 0L, 0L);
            CloudFileImporter.importFileWithDatabase(context, kexin_dir, dbPath, type, flag);
        }
        return true;
    }

    /**
     * Only the standard, premium and super vault types import vault files (module 7); any other
     * type returns false.
     */
    public boolean importVaultFiles(Context context, String kexin_dir, String dbPath, int type, int flag) {
        boolean isComplete = true;
        String vaultType = CloudPackageSettings.getVaultType(this);
        if (!vaultType.equals("CM_AND_IAP_STANDARD_VAULT")
                && !vaultType.equals("CM_AND_IAP_PREMIUM_VAULT")
                && !vaultType.equals("CM_AND_IAP_SUPER_VAULT")) {
            isComplete = false;
        } else if (isBackupBusy(backupState)) {
            sendProgressMessage(1, 7, 0L, 0L, 0L);
            CloudFileImporter.importFile(context, kexin_dir, dbPath, type, flag);
        }

        return isComplete;
    }

    /**
     * Reports module 10 and dispatches the pending message uploads, only while the backup is busy.
     */
    public boolean clearMsgCache(Context context, String dbPath, int type, int flag) {
        if (isBackupBusy(backupState)) {
            sendProgressMessage(1, 10, 0L, 0L, 0L);
            initMsgUploadDispatcher();
        }

        return true;
    }

    /**
     * Only the premium and super vault types get here. An auto backup (type 0) skips pictures,
     * videos, documents and records but still syncs private head pictures and password pictures.
     * isBackupBusy is checked between stages, so a cancel stops the rest.
     */
    public boolean importVaultMedia(Context context, String dbPath, int type, int flag) {
        boolean isComplete = true;
        String vaultType = CloudPackageSettings.getVaultType(this);
        if (!vaultType.equals("CM_AND_IAP_PREMIUM_VAULT") && !vaultType.equals("CM_AND_IAP_SUPER_VAULT")) {
            isComplete = false;
        } else if (isBackupBusy(backupState)) {
            if (type != 0) {
                sendProgressMessage(1, 1, 0L, 0L, 0L);
                PictureCloudManager picCloudManager = new PictureCloudManager();
                picCloudManager.removeOrphanEntries(context);
                picCloudManager.uploadPictures(context, type, flag, dbPath);
            }
            if (isBackupBusy(backupState)) {
                if (type != 0) {
                    VideoCloudSync videoCloudSync = new VideoCloudSync();
                    videoCloudSync.removeStaleRecords(context);
                    videoCloudSync.importLocalVideos(context, type, flag, dbPath);
                    if (!isBackupBusy(backupState)) {
                        return isComplete;
                    }
                    DocumentCloudManager docCloudManager = new DocumentCloudManager();
                    docCloudManager.removeOrphanedEntries(context);
                    docCloudManager.syncDocuments(context, type, flag, dbPath);
                    if (!isBackupBusy(backupState)) {
                        return isComplete;
                    }
                    CloudRecordManager recordMgr = new CloudRecordManager();
                    recordMgr.syncAll(context);
                    recordMgr.syncUserFiles(context, type, flag, dbPath);
                }
                if (isBackupBusy(backupState)) {
                    PrivateHeadPicCloudManager headPicCloudSync = new PrivateHeadPicCloudManager();
                    headPicCloudSync.syncHeadPics(context);
                    headPicCloudSync.resync(context, type, flag, dbPath);
                    if (isBackupBusy(backupState)) {
                        PasswordPicCloudManager passwordPicCloudManager = new PasswordPicCloudManager();
                        passwordPicCloudManager.syncAll(context);
                        passwordPicCloudManager.refreshPictures(context, type, flag, dbPath);
                    }
                }
            }
        }

        return isComplete;
    }

    /**
     * prepare before upload bcl
     */
    public boolean prepareBackupUpload(Context context, int flag) {
        boolean success = false;
        if (backupList.size() == 0) {
            Logger.info(logTag, "bcl is empty , not go on");
            abortBackup();
        } else {
            // totalSize spans both the file list and the message list, so one progress bar also
            // covers the message files uploaded afterwards. computeUploadSize also adds blocks
            // already done to dealtSize.
            backupState = 2;
            saveBackupState(backupState);
            totalSize = computeUploadSize(backupList);
            totalSize += computeUploadSize(msgBackupList);
            uploadBclFile(0);
            success = true;
        }

        return success;
    }

    /**
     * Persists state 6, in which uploadBclFile and uploadMsgFile submit nothing more, and reports
     * it; always returns false.
     */
    public boolean pauseUpload() {
        backupState = 6;
        saveBackupState(backupState);
        sendProgressMessage(backupState, 0, dealtSize, totalSize, 0L);

        return false;
    }

    /**
     * Continues at nextIndex, with uploadMsgFile for a block of type 10 and uploadBclFile for any
     * other. With no blocks left, an idle pool goes on to the last stage when no failure is
     * pending, and the failed blocks are retried otherwise. Always returns true.
     */
    public boolean resumeUpload() {
        if (backupList != null && backupList.size() > CloudBackupThreadPool.getInstance().nextIndex) {
            int index = CloudBackupThreadPool.getInstance().nextIndex;
            Logger.info(logTag, "upload next  file. index = " + index);
            BlockEntry block = backupList.getBlock(index);
            if (block != null) {
                backupState = 2;
                saveBackupState(backupState);

                if (block.blockType == 10) {
                    Logger.info(logTag, "resume upload msg index = " + index);
                    uploadMsgFile(index);
                } else {
                    Logger.info(logTag, "resume upload noMsg index = " + index);
                    uploadBclFile(index);
                }
            } else {
                Logger.info(logTag, "click resume .get new item .item is null .");
            }
        } else {
            Logger.info(logTag, "upload index is up to max.index = " + CloudBackupThreadPool.getInstance().nextIndex);

            if (!CloudBackupThreadPool.getInstance().getPendingFileTask()
                    && !CloudBackupThreadPool.getInstance().getPendingMsgTask()) {
                resumeUploadQueue();
            } else {
                retryUploadFailedFiles();
            }
        }
        return true;
    }

    /**
     * Acts only when the pool is idle: with message blocks the message database upload comes next,
     * otherwise the BCL and BTL zips.
     */
    private void resumeUploadQueue() {
        if (CloudBackupThreadPool.getInstance().isIdle()) {
            backupState = 2;
            saveBackupState(backupState);

            if (msgBackupList != null && msgBackupList.size() > 0) {
                uploadMsgDb(this);
            } else {
                startTempBackup(this);
            }
        } else {
            Logger.info(logTag, "resume click.thread pool exist thread.not upload bcl btl db");
        }
    }

    /**
     * Persists state 7, which saveBackupState turns into backupState 0, resets the type, stops all
     * transfers, deletes the temporary files and the content rows of this task, and resets the
     * lists. A FinishBackupThread then uploads the message database zip. Always returns false.
     */
    public boolean cancelBackup() {
        backupState = 7;
        saveBackupState(backupState);

        backupType = 0;
        saveBackupType(backupType);
        TransferManager.getInstance().cancelAll();
        clearTempFiles();
        sendProgressMessage(backupState, 0, dealtSize, totalSize, 0L);
        BackupContentDao.deleteByType(this, cloudIndex);

        resetBackupState(false);
        new FinishBackupThread(this, cloudIndex).start();

        return false;
    }

    /**
     * Same cleanup as cancelBackup, without the FinishBackupThread; it runs when the kexin.db copy
     * fails, the list is empty, or a backup interrupted in state 1 restarts.
     */
    private void abortBackup() {
        backupState = 7;
        saveBackupState(backupState);

        backupType = 0;
        saveBackupType(backupType);
        TransferManager.getInstance().cancelAll();
        clearTempFiles();
        sendProgressMessage(backupState, 0, dealtSize, totalSize, 0L);
        BackupContentDao.deleteByType(this, cloudIndex);

        resetBackupState(false);
    }

    /**
     * State 5 and the elapsed time are posted while backupType is still set, so a manual backup
     * reaches the UI and SecretaryNotifier; a manual backup also sends analytics and shows
     * BackupNotification. Then the task row gets 5, the setting gets 0, the type is zeroed and the
     * lists are cleared.
     */
    public boolean finishBackup(long time) {
        backupState = 5;
        if (backupType == 0) {
            Logger.warn("CloudAutoBackupUtil", "\u81ea\u52a8\u5907\u4efd\u7ed3\u675f");
        }
        sendProgressMessage(backupState, 0, dealtSize, totalSize, time);

        if (backupType == 1) {
            AnalyticsReporter.sendEvent(this, "Cloud Storage", "manual_backup_end", null, 0L);
            BackupNotification.show();
        }

        TransferManager.getInstance().cancelAll();
        clearTempFiles();
        saveBackupState(backupState);
        backupType = 0;
        saveBackupType(backupType);

        resetBackupState(true);
        if (oldBackupList != null) {
            oldBackupList.clear();
        }
        oldCloudIndex = 0;
        return true;
    }

    /**
     * Inserts a task row. count holds the backup source, which checkBackupResume reads back as the
     * source when it restarts a backup; content holds the vault code, and start and end time are
     * both now. Returns the row id as an int.
     */
    public int createBackupRecord(int from) {
        BlockItem item = new BlockItem();
        item.name = FileUtil.getDeviceName(this);
        item.count = from;
        item.path = "android";
        item.endTime = item.timestamp = System.currentTimeMillis();
        item.msgType = 1;
        item.content = getVaultTypeCode(this);
        item.size = 0L;
        return (int) BackupTaskDao.insertTask(this, item);
    }

    /**
     * Uploads the BCL and then the BTL zip on a new BackupThread for the current task row.
     */
    public boolean startTempBackup(Context context) {
        new BackupThread(context, cloudIndex, false).start();

        return true;
    }

    /**
     * Maps the super, premium, standard and basic vault types to "3", "2", "1" and "0"; any other
     * type gives "".
     */
    private String getVaultTypeCode(Context context) {
        String vaultType = CloudPackageSettings.getVaultType(this);
        String code = "";
        if (vaultType.equals("CM_AND_IAP_SUPER_VAULT")) {
            code = "3";
        } else if (vaultType.equals("CM_AND_IAP_PREMIUM_VAULT")) {
            code = "2";
        } else if (vaultType.equals("CM_AND_IAP_STANDARD_VAULT")) {
            code = "1";
        } else if (vaultType.equals("CM_AND_IAP_BASIC_VAULT")) {
            code = "0";
        }

        return code;
    }

    /**
     * Resumes an upload from its persisted state. State 1 (lists still being built) starts over
     * from the task's source. States 2 and 6 reload both lists and totals and continue, retrying
     * failed blocks when the pool's scan finds any. State 3 repeats the BCL and BTL upload, and
     * state 4 only the BTL upload. Other states do nothing. from is the task row and source the
     * row's count.
     */
    private void initCloudDataByState(Context context, int from, int failState, int source) {
        switch (failState) {
            case 1:
                abortBackup();
                startBackup(source);
                break;
            case 2:
            case 6: {
                Logger.info(logTag, "initCloudData upload file");
                cloudIndex = from;
                applyBackupList(this, cloudIndex);
                msgBackupList.loadMsgBlocks(this);

                totalSize = computeUploadSize(backupList);
                totalSize += computeUploadSize(msgBackupList);

                boolean isFilePending = CloudBackupThreadPool.getInstance().scanPending(backupList);
                boolean isMsgPending = CloudBackupThreadPool.getInstance().scanPending(msgBackupList);
                if (!isFilePending && !isMsgPending) {
                    resumeUploadQueue();
                } else {
                    retryUploadFailedFiles();
                }
                break;
            }
            case 3:
                cloudIndex = from;
                applyBackupList(this, cloudIndex);
                totalSize = computeUploadSize(backupList);
                startTempBackup(context);
                break;
            case 4:
                cloudIndex = from;
                applyBackupList(this, cloudIndex);
                totalSize = computeUploadSize(backupList);
                new BackupThread(this, cloudIndex, true).start();
                break;
            default:
                break;
        }
    }

    /**
     * synchronized, so calls from different threads submit one at a time. Nothing happens while
     * paused or cancelled or for an empty list. Without the cloud connection, 105 is posted. When
     * BackupUtils.shouldSkipBackup returns false, the upload is paused and exception 7 is raised
     * with the index, so it can continue from there. Otherwise the pool takes the blocks from
     * index on and reports each result through mainHandler.
     */
    private synchronized void uploadBclFile(int index) {
        if (!isStoppedState(backupState)) {
            if (backupList.size() == 0) {
                Logger.info(logTag, "in upload bcl size 0");
            } else if (AppDataManager.peekInstance().connectState != 2) {
                // not connected to the cloud yet
                mainHandler.sendEmptyMessage(105);
            } else if (!BackupUtils.shouldSkipBackup(this)) {
                AppDataManager.peekInstance().uploadCancelled = true;
                Jucore.getInstance().getS3StorageInstance().CloudCancelUpload();
                pauseUpload();
                sendMessageWhat(313);
                handleCloudException(7, 0, index);
            } else {
                CloudBackupThreadPool.getInstance().submitTasks(backupList, index, mainHandler, this);
            }
        }
    }

    /**
     * The new dealtSize is the finished block's size plus dealtLimit, for which callers pass the
     * current dealtSize. Example: 5 MB done plus a finished 2 MB block gives 7 MB. Message blocks
     * count only while msgSwitchState is 1, progress is posted only for states 2 and 6, and 0 is
     * returned for a missing block or record.
     */
    private long updateUploadProgress(BlockEntry item, long dealtLimit, long boundry) {
        long result = 0L;
        if (item != null) {
            if (item.blockType == 10) {
                if (msgSwitchState == 1) {
                    FileTransferRecord fileTask = item.cloudBlock;
                    if (fileTask == null) {
                        return result;
                    }
                    dealtSize = fileTask.size + dealtLimit;
                }
            } else {
                BackupContent backupTask = item.msgBlock;
                if (backupTask == null) {
                    return result;
                }
                dealtSize = backupTask.size + dealtLimit;
            }

            if (backupState == 2) {
                sendProgressMessage(backupState, item.blockType, dealtSize, boundry, 0L);
            } else if (backupState == 6) {
                sendProgressMessage(backupState, item.blockType, dealtSize, boundry, 0L);
            }
            result = dealtSize;
        }
        return result;
    }

    /**
     * Sums the block sizes and adds finished blocks to dealtSize (status 2 for message files,
     * state 1 for the others). It adds rather than sets, so the file list and the message list
     * accumulate. An unfinished block of at least 10 MiB (10485760 bytes) is recorded as
     * largeFileIndex, and the last such block wins. Example: blocks of 4 MB done and 12 MB pending
     * add 4 MB to dealtSize, return 16 MB and set largeFileIndex to 1.
     */
    private long computeUploadSize(BlockList bcl) {
        int len = bcl.size();
        long sum = 0L;
        for (int i = 0; i < len; i++) {
            BlockEntry item = bcl.getBlock(i);
            if (item != null) {
                if (item.blockType == 10) {
                    FileTransferRecord fio = item.cloudBlock;
                    if (fio != null) {
                        if (fio.status == 2) {
                            dealtSize += fio.size;
                        }
                        sum += fio.size;
                    }
                } else {
                    BackupContent bio = item.msgBlock;
                    if (bio != null) {
                        if (bio.state == 1) {
                            dealtSize += bio.size;
                        } else if (bio.size >= 10485760L) {
                            AppDataManager.peekInstance().largeFileIndex = i;
                        }
                        sum += bio.size;
                    }
                }
            }
        }
        sendProgressMessage(backupState, 0, dealtSize, sum, 0L);

        return sum;
    }

    /**
     * An auto backup (backupType 0) sends nothing. A manual one posts 401 with the state, module
     * and byte counts, and when it finishes (state 5) also tells SecretaryNotifier the size and
     * time.
     */
    private void sendProgressMessage(int state, int module, long dealtSize, long totalSize, long time) {
        if (backupType != 0) {
            if (callbackHandler != null) {
                Message msg = callbackHandler.obtainMessage();
                msg.what = 401;
                Bundle bundle = new Bundle();
                bundle.putInt("state", state);
                bundle.putInt("module", module);
                bundle.putLong("dealtSize", dealtSize);
                bundle.putLong("sumSize", totalSize);
                bundle.putLong("sumTime", time);
                msg.setData(bundle);
                callbackHandler.sendMessage(msg);
            }

            if (1 == backupType && 5 == state) {
                SecretaryNotifier.sendBackupCompleted(this, totalSize, time);
            }
        }
    }

    /**
     * Posts a bare code to the UI handler, with no data.
     */
    private void sendMessageWhat(int what) {
        if (callbackHandler != null) {
            Message msg = callbackHandler.obtainMessage();
            msg.what = what;
            callbackHandler.sendMessage(msg);
        }
    }

    /**
     * Same as sendMessageWhat.
     */
    private void sendMessageWhatAgain(int what) {
        if (callbackHandler != null) {
            Message msg = callbackHandler.obtainMessage();
            msg.what = what;
            callbackHandler.sendMessage(msg);
        }
    }

    private void copyDbFile(String sidePath, String centerPath, String suffix) {
        FileUtil.copyFile(sidePath + suffix, centerPath + suffix);
    }

    /**
     * Runs on BackupThread in state 3. A non-empty zip from an earlier attempt is reused;
     * otherwise BCL.db is copied in when missing and zipped. The upload gets three attempts.
     * Success records the total size, the returned version and the time in the task row and
     * deletes the zip. After the third failure the zip is deleted, 303 restarts the stage, and
     * false keeps the BTL zip from uploading.
     */
    private boolean uploadBclToCloud(Context context, int taskId) {
        backupList.updateBackupList(this, cloudIndex);
        clearBclDb(context, backupList);
        clearCloudBcl(context);

        backupState = 3;
        saveBackupState(3);

        String dirPath = cloudDirPath + "BCL.db";
        String cloudFileName = StorageConstants.rootDir + StorageConstants.bclZipName;
        String zipPath = cloudDirPath + StorageConstants.bclZipName;

        File zipFile = new File(zipPath);
        File dirFile = new File(dirPath);
        if (zipFile == null || !zipFile.exists() || zipFile.length() == 0L) {
            if (!dirFile.exists()) {
                copyDbFile(dbDirPath, cloudDirPath, "BCL.db");
            }

            ArrayList<File> files = new ArrayList<File>();
            files.add(dirFile);
            try {
                ZipUtil.zipFiles(files, zipFile);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        dirFile.delete();
        for (int i = 0; i < 3; i++) {
            S3CloudUploadResult response = Jucore.getInstance().getS3StorageInstance()
                    .UploadSmallFileToCloud(zipPath, cloudFileName, "", "", "",
                            "application/octet-stream", StorageConstants.emptyTextB,
                            StorageConstants.emptyTextA);
            if (response != null && response.completed) {
                String flag = response.version;
                long time = System.currentTimeMillis();
                BackupTaskDao.updateTask(context, Long.valueOf(totalSize), flag, time, taskId);
                zipFile.delete();
                break;
            }
            if (i == 2) {
                zipFile.delete();
                mainHandler.sendEmptyMessage(303);
                return false;
            }
        }

        return true;
    }

    /**
     * Runs on BackupThread in state 4 and first sets the task row's status to 5. BTL_2015.db is
     * zipped and uploaded with three attempts, like the BCL zip, and success persists state 5,
     * which is stored as 0. The time between the task row's timestamp and endTime (0 when the row
     * is missing) is posted with 102, then the uploaded photos and videos are marked backed up. An
     * exception gives false.
     */
    private boolean uploadBtlToCloud(Context context, int taskId) {
        boolean isDone;
        try {
            backupState = 4;
            saveBackupState(backupState);
            BackupTaskDao.updateTaskStatus(this, 5, cloudIndex);

            String dirPath = cloudDirPath + "BTL_2015.db";
            String cloudFileName = StorageConstants.rootDir + StorageConstants.btlZipName;
            String zipPath = cloudDirPath + StorageConstants.btlZipName;

            File zipFile = new File(zipPath);
            File dirFile = new File(dirPath);
            if (zipFile == null || !zipFile.exists()) {
                if (!dirFile.exists()) {
                    copyDbFile(dbDirPath, cloudDirPath, "BTL_2015.db");
                }

                ArrayList<File> files = new ArrayList<File>();
                files.add(dirFile);
                ZipUtil.zipFiles(files, zipFile);
            }
            dirFile.delete();
            for (int i = 0; i < 3; i++) {
                S3CloudUploadResult response = Jucore.getInstance().getS3StorageInstance()
                        .UploadSmallFileToCloud(zipPath, cloudFileName, "", "", "",
                                "application/octet-stream", StorageConstants.emptyTextB,
                                StorageConstants.emptyTextA);

                if (response != null && response.completed) {
                    Logger.info(logTag, "btl_2015.zip backup complete. size = " + zipFile.length());
                    zipFile.delete();
                    saveBackupState(5);
                    break;
                }
                if (i == 2) {
                    zipFile.delete();
                    mainHandler.sendEmptyMessage(303);
                    return false;
                }
            }

            long creatime = 0L;
            long finishtime = 0L;
            BlockItem task = BackupTaskDao.getTaskById(context, taskId);
            if (task != null) {
                creatime = task.timestamp;
                finishtime = task.endTime;
            }

            Message uiMessage = mainHandler.obtainMessage();
            uiMessage.what = 102;
            uiMessage.obj = finishtime - creatime;
            mainHandler.sendMessage(uiMessage);

            importAttachments(context, backupList);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            isDone = false;
        }
        return isDone;
    }

    /**
     * Same BTL zip upload without any state change or result; FinishBackupThread uses it after a
     * cancel. Three attempts, and the zip is deleted either way.
     */
    private void uploadMsgDbFile(Context context) {
        try {
            String dirPath = cloudDirPath + "BTL_2015.db";
            String cloudFileName = StorageConstants.rootDir + StorageConstants.btlZipName;
            String zipPath = cloudDirPath + StorageConstants.btlZipName;

            File zipFile = new File(zipPath);
            File dirFile = new File(dirPath);
            if (zipFile == null || !zipFile.exists()) {
                if (!dirFile.exists()) {
                    copyDbFile(dbDirPath, cloudDirPath, "BTL_2015.db");
                }

                ArrayList<File> files = new ArrayList<File>();
                files.add(dirFile);
                ZipUtil.zipFiles(files, zipFile);
            }
            dirFile.delete();
            for (int i = 0; i < 3; i++) {
                S3CloudUploadResult response = Jucore.getInstance().getS3StorageInstance()
                        .UploadSmallFileToCloud(zipPath, cloudFileName, "", "", "",
                                "application/octet-stream", StorageConstants.emptyTextB,
                                StorageConstants.emptyTextA);

                if (response != null && response.completed) {
                    zipFile.delete();
                    return;
                }
                if (i == 2) {
                    zipFile.delete();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * erase only decides whether backupState goes to 0. The lists, largeFileIndex (-1), cloudIndex
     * (0) and the thread pool are always cleared. The byte counts are kept while msgSwitchState is
     * 1, so a message stage finishing inside a full backup keeps its progress.
     */
    public void resetBackupState(boolean erase) {
        if (erase) {
            backupState = 0;
        }
        backupList.clear();
        AppDataManager.peekInstance().currentBcl.clear();
        AppDataManager.peekInstance().largeFileIndex = -1;

        cloudIndex = 0;
        if (msgSwitchState == 0) {
            totalSize = 0L;
            dealtSize = 0L;
        }

        pendingIndexes.clear();
        CloudBackupThreadPool.getInstance().clear();
    }

    /**
     * Removes duplicate content rows before the BCL upload.
     */
    private void clearBclDb(Context context, BlockList bcl) {
        BackupContentDao.removeDuplicates(context);
    }

    private boolean clearCloudBcl(Context context) {
        return BackupContentDao.clearFlags(context);
    }

    /**
     * The task row gets the real state. In the settings, 5 and 7 are stored as 0, so a restart
     * sees an idle upload; 7 also zeroes backupState at once, while 5 stays in memory. Example:
     * saveBackupState(7) writes 7 to the row and 0 to the setting, and leaves backupState at 0.
     */
    private void saveBackupState(int state) {
        BackupTaskDao.updateTaskStatus(this, state, cloudIndex);
        if (state == 7) {
            backupState = 0;
            state = 0;
        } else if (state == 5) {
            state = 0;
        }

        SettingDao.saveSetting(PreferenceKeys.uploadStateKey, state, this);
    }

    private int loadBackupState() {
        return SettingDao.getIntSetting(PreferenceKeys.uploadStateKey, this);
    }

    private void clearTempFiles() {
        FileUtil.deleteDirectory(cloudDirPath);
    }

    /**
     * Collects the file names of photo (blockType 1) and video (blockType 2) blocks whose file is
     * not under "thumbnails", and marks them backed up in the album tables.
     */
    private void importAttachments(Context context, BlockList srcBcl) {
        if (srcBcl.size() != 0) {
            ArrayList<String> photos = new ArrayList<String>();
            ArrayList<String> videos = new ArrayList<String>();

            for (int i = 0; i < srcBcl.size(); i++) {
                BlockEntry item = srcBcl.getBlock(i);
                if (item != null) {
                    if (item.blockType == 1) {
                        BackupContent bio = item.msgBlock;
                        if (bio != null && !bio.file.startsWith("thumbnails")) {
                            photos.add(bio.fileName);
                        }
                    } else if (item.blockType == 2) {
                        BackupContent bio = item.msgBlock;
                        if (bio != null && !bio.file.startsWith("thumbnails")) {
                            videos.add(bio.fileName);
                        }
                    }
                }
            }

            if (!photos.isEmpty()) {
                AlbumDataDao.markImagesBackedUp(context, photos);
            }
            if (!videos.isEmpty()) {
                AlbumDataDao.markVideosBackedUp(context, videos);
            }
        }
    }

    private void saveBackupType(int type) {
        SettingDao.saveSetting(PreferenceKeys.backupTypeKey, type, this);
    }

    private int loadBackupType() {
        return SettingDao.getIntSetting(PreferenceKeys.backupTypeKey, this);
    }

    /**
     * States 0, 6 and 9 are idle. A paused download (8) counts as busy.
     */
    public boolean isRestoreBusy(int state) {
        boolean isBusy;
        if (state != 0 && state != 6 && state != 9) {
            Logger.info(logTag, "download is ing or restore is ing, not go on");
            isBusy = true;
        } else {
            isBusy = false;
        }
        return isBusy;
    }

    /**
     * Paused (8) or stopped (9); startDownloadFrom and DownloadThread do nothing more in these
     * states.
     */
    private boolean isRestoreStopped(int state) {
        return state == 8 || state == 9;
    }

    /**
     * Resumes a restore by cloudState. 1 runs the whole DownloadThread and 2 skips the BTL zip. 4
     * reloads the list, totals and pool scan, then checkDownloadFinished retries failed items or
     * moves to state 5. 5 writes the data back again on a RestoreThread. 8 loads the failed items
     * and totals and waits for resumeDownload. Returns false for 0, 6 and 9 and true otherwise.
     */
    private boolean restoreByType(Context context) {
        boolean isBusy = true;

        switch (cloudState) {
            case 1:
                new DownloadThread(context, false).start();
                break;
            case 2:
                new DownloadThread(context, true).start();
                break;
            case 4:
                loadRestoreList();
                dealtSize = 0L;
                totalSize = computeDownloadSize(backupList);
                CloudRestoreThreadPool.getInstance().scanPending(backupList);
                checkDownloadFinished();
                break;
            case 5:
                loadRestoreList();
                dealtSize = 0L;
                totalSize = computeDownloadSize(backupList);
                new RestoreThread(this).start();
                break;
            case 8:
                loadFailedRestoreList();
                dealtSize = 0L;
                totalSize = computeDownloadSize(backupList);
                break;
            default:
                break;
        }

        return cloudState == 0 || cloudState == 6 || cloudState == 9 ? false : isBusy;
    }

    /**
     * Loads the restore list from the kexin.db copy; an auto restore keeps only the latest
     * entries. The list is published as AppDataManager.currentBcl.
     */
    private void loadRestoreList() {
        String dbPath = cloudDirPath + "";
        String dirPath = cloudDirPath + "kexin.db";

        backupList.loadRestoreList(this, dirPath, autoRestore, false);
        if (autoRestore) {
            backupList.filterLatest();
        }

        AppDataManager.peekInstance().currentBcl = backupList;
    }

    /**
     * Like loadRestoreList, but only items whose download failed are loaded.
     */
    private void loadFailedRestoreList() {
        String dirPath = cloudDirPath + "kexin.db";
        backupList.loadRestoreList(this, dirPath, autoRestore, true);
        if (autoRestore) {
            backupList.filterFailedItems();
        }
        AppDataManager.peekInstance().currentBcl = backupList;
    }

    /**
     * Refuses, returning false, while a restore or backup is busy. autoRestore is set before any
     * state is saved because the save keys depend on it. The app's kexin.db is copied into the
     * cloud directory, through which the restore state and start time are then kept; state 0 and
     * the start time are saved and DownloadThread starts. Returns true when started.
     */
    public boolean startDbRestore(boolean isAuto) {
        boolean isBusy = false;
        if (isRestoreBusy(cloudState)) {
            Logger.info(logTag, "restore is ing , not go on");
        } else if (isBackupBusy(backupState)) {
            Logger.info(logTag, "backup is ing , not go on");
        } else {
            autoRestore = isAuto;
            saveAutoRestore(isAuto);
            FileUtil.ensureDirectory(cloudDirPath);
            FileUtil.ensureDirectory(restoreDirPath);
            copyDbFileSuffix(dbDirPath, cloudDirPath, "kexin.db");

            cloudState = 0;
            saveDownloadState(cloudState);
            saveDownloadTime(System.currentTimeMillis());
            new DownloadThread(this, false).start();
            isBusy = true;
        }

        return isBusy;
    }

    /**
     * Fetches the BTL zip into the cloud directory; true only when the download call succeeded and
     * the file is not empty.
     */
    public boolean downloadBtlFile(Context context) {
        String dbPath = cloudDirPath + StorageConstants.btlZipName;
        String cursorKey = StorageConstants.rootDir + StorageConstants.btlZipName;

        return Jucore.getInstance().getS3StorageInstance().DownloadFileFromCloud(dbPath, cursorKey, "", "", "",
                StorageConstants.emptyTextB, StorageConstants.emptyTextA)
                && new File(dbPath).length() > 0L;
    }

    /**
     * Same as downloadBtlFile, for the BCL zip.
     */
    public boolean downloadBclFile(Context context) {
        String dbPath = cloudDirPath + StorageConstants.bclZipName;
        String cursorKey = StorageConstants.rootDir + StorageConstants.bclZipName;

        return Jucore.getInstance().getS3StorageInstance().DownloadFileFromCloud(dbPath, cursorKey, "", "", "",
                StorageConstants.emptyTextB, StorageConstants.emptyTextA)
                && new File(dbPath).length() > 0L;
    }

    public boolean downloadMsgBcl(Context context) {
        String dbPath = StoragePaths.msgTempDir + "";
        String key = StorageConstants.messageDir + "";

        return Jucore.getInstance().getS3StorageInstance().DownloadFileFromCloud(dbPath, key, "", "", "",
                StorageConstants.emptyTextB, StorageConstants.emptyTextA)
                ? new File(dbPath).length() != 0L : true;
    }

    public boolean restoreMsgCache(Context context) {
        copyDbFileSuffix(cloudDirPath, dbDirPath, "");

        return true;
    }

    public boolean restoreAppCache(Context context) {
        copyDbFileSuffix(cloudDirPath, dbDirPath, "");

        return true;
    }

    /**
     * Copies the cloud directory's kexin.db over the app database.
     */
    public boolean restoreKexinDb(Context context) {
        copyDbFileSuffix(cloudDirPath, dbDirPath, "kexin.db");

        return true;
    }

    public boolean restoreBlockCache(Context context) {
        copyDbFileSuffix(restoreDirPath, dbDirPath, "");

        return true;
    }

    /**
     * Called by DownloadThread after the index databases are fetched. It reloads the restore list
     * and posts 305, so startDownloadBcl runs on the main thread. Always returns false.
     */
    public boolean cancelRestore(Context context) {
        FileUtil.ensureDirectory(cloudDirPath);
        loadRestoreList();
        mainHandler.sendEmptyMessage(305);
        return false;
    }

    /**
     * Used when there is nothing to download: clears the start time, the global state and the
     * auto-restore setting, stops transfers, deletes the temporary files, resets the restore and
     * tells the UI with 501.
     */
    private void resetRestoreState() {
        clearDownloadTime();
        saveGlobalDownloadState(0);
        saveAutoRestore(false);
        TransferManager.getInstance().cancelAll();
        clearTempFiles();
        resetDownloadState(true);
        sendStateMessage(501, cloudState, 0, dealtSize, totalSize, 0L);
    }

    /**
     * For a non-empty list, the total is computed and checked against free space with a margin;
     * too little raises exception 3 with the percentage from getProgressPercent and stops the
     * download. Otherwise the state becomes 4: an auto restore starts downloading at once, and a
     * manual one gets 206 and waits for startRestore(). An empty list resets the restore. Returns
     * true when the download stage began.
     */
    public boolean startDownloadBcl(Context context) {
        boolean isBusy = false;

        if (backupList != null && backupList.size() > 0) {
            AppDataManager.peekInstance().downloadCancelled = false;

            totalSize = computeDownloadSize(backupList);

            if (!BackupUtils.hasSpaceWithMargin(this, totalSize)) {
                handleCloudException(3, BackupUtils.getProgressPercent(this, totalSize), 0);
                stopDownload();
            } else {
                cloudState = 4;
                saveDownloadState(cloudState);

                if (autoRestore) {
                    downloadFirstItem();
                } else {
                    sendStateMessage(206, cloudState, 0, dealtSize, totalSize, 0L);
                }

                isBusy = true;
            }
        } else {
            Logger.info(logTag, "start download bcl is null or size = 0");
            resetRestoreState();
        }

        return isBusy;
    }

    public void downloadFirstItem() {
        startDownloadFrom(0);
    }

    /**
     * Starts a restore the user asked for; isAuto marks the restore after the first login.
     */
    public boolean startCloudOperation(boolean isAuto) {
        return startDbRestore(isAuto);
    }

    public boolean startRestore(boolean isAuto) {
        return startDbRestore(isAuto);
    }

    /**
     * The user confirmed the restore of the listed items: the download begins with the first one.
     */
    public void startRestore() {
        downloadFirstItem();
    }

    /**
     * Leaves the download in state 8; resumeDownload goes on from the next item.
     */
    public boolean pauseDownload() {
        AppDataManager.peekInstance().downloadCancelled = true;
        return cancelDownload();
    }

    /**
     * Clears the cancel flag and continues at the pool's nextIndex.
     */
    public boolean resumeDownload() {
        AppDataManager.peekInstance().downloadCancelled = false;
        return downloadNextItem();
    }

    public void resetRestoreState(boolean erase) {
        resetDownloadState(erase);
    }

    /**
     * Only persists state 8 and tells the UI; startDownloadFrom then submits nothing. Always
     * returns true.
     */
    public boolean cancelDownload() {
        cloudState = 8;
        saveDownloadState(cloudState);
        sendStateMessage(501, cloudState, 0, dealtSize, totalSize, 0L);
        return true;
    }

    /**
     * Continues at nextIndex while items remain and returns true; otherwise checks whether the
     * download is complete and returns false.
     */
    public boolean downloadNextItem() {
        boolean isNext;

        if (backupList != null && backupList.size() > CloudRestoreThreadPool.getInstance().nextIndex) {
            cloudState = 4;
            saveDownloadState(cloudState);

            Logger.info(logTag, "download new  path. index = " + CloudRestoreThreadPool.getInstance().nextIndex);

            startDownloadFrom(CloudRestoreThreadPool.getInstance().nextIndex);
            isNext = true;
        } else {
            Logger.info(logTag, "download index is max.index = " + CloudRestoreThreadPool.getInstance().nextIndex);

            checkDownloadFinished();
            isNext = false;
        }

        return isNext;
    }

    /**
     * Retries failed items when the pool recorded any; otherwise moves to state 5 and posts 202.
     */
    private void checkDownloadFinished() {
        if (CloudRestoreThreadPool.getInstance().hasFailed()) {
            retryRestoreFailedFiles();
        } else {
            cloudState = 5;
            saveDownloadState(cloudState);
            if (mainHandler != null) {
                mainHandler.sendEmptyMessage(202);
            }
        }
    }

    /**
     * State 9 is persisted and sent to the UI, then set to 0 in memory so isRestoreBusy lets a new
     * restore start. Transfers are cancelled, the temporary files deleted and the lists reset.
     * Always returns false.
     */
    public boolean stopDownload() {
        cloudState = 9;
        saveDownloadState(cloudState);
        sendStateMessage(501, cloudState, 0, dealtSize, totalSize, 0L);

        cloudState = 0;
        TransferManager.getInstance().cancelAll();
        clearTempFiles();
        resetDownloadState(false);

        return false;
    }

    /**
     * Runs on RestoreThread. Modules 8 and 7 run before DatabaseBackupManager.restoreAllData;
     * module 7 unzips the database. If that merge fails during an auto restore, the UI gets 503
     * and the restore is reset. Otherwise the message step (auto only), the remaining modules and
     * state 6 follow, and the databases are copied back. An auto restore also sets up the RSA key
     * store and resends pending messages, and a manual one marks the restore alert. 306 then runs
     * finishRestore, and true is returned.
     */
    public boolean restoreFromBackup(Context context) {
        boolean selfResult = false;
        cloudState = 5;
        saveDownloadState(cloudState);
        String cloudDbPath = cloudDirPath + "kexin.db";

        restoreStep8(context, cloudDbPath);
        restoreStep7(context, cloudDbPath);
        boolean merged = DatabaseBackupManager.restoreAllData(context);
        if (!merged && autoRestore) {
            Logger.info(logTag, "mergeDbReseult :" + merged + ", AutoRestore:" + autoRestore);
            if (callbackHandler != null) {
                callbackHandler.sendEmptyMessage(503);
            }

            clearDownloadTime();
            saveGlobalDownloadState(0);
            saveAutoRestore(false);
            TransferManager.getInstance().cancelAll();
            clearTempFiles();
            resetDownloadState(true);
        } else {
            restoreStep10(context, cloudDbPath);
            restoreAllSteps(context, cloudDbPath);

            // State 6 is written through the kexin.db copy in the cloud directory right before
            // restoreKexinDb copies that file over the app database.
            cloudState = 6;
            saveDownloadState(cloudState);
            restoreKexinDb(context);
            restoreMsgCache(context);
            restoreBlockCache(context);

            if (autoRestore && backupList.hasMsgBackup) {
                new CryptoKeyManager().initRsaKeyStore(context);
                ChatSyncHelper.restoreRecords(MsgCloudDatabase.databaseName, context);
                ChatGroupMessageResender.resendPendingMessages(cloudDbPath);
            }

            if (!autoRestore) {
                SettingDao.saveSetting(PreferenceKeys.restoreAlertKey, false, context);
                BackupUtils.markRestoreAlertShown(this);
            }

            autoRestore = false;
            mainHandler.sendEmptyMessage(306);
            selfResult = true;
        }

        return selfResult;
    }

    /**
     * Announces state 5 with module 8, then restores the blocks of that module.
     */
    public boolean restoreStep8(Context context, String cloudPath) {
        sendStateMessage(501, 5, 8, dealtSize, totalSize, 0L);
        restoreModule(8, cloudPath);
        return true;
    }

    /**
     * Announces state 5 with module 7, then unzips the database zip through restoreModule.
     */
    public boolean restoreStep7(Context context, String cloudPath) {
        sendStateMessage(501, 5, 7, dealtSize, totalSize, 0L);
        restoreModule(7, cloudPath);
        return true;
    }

    /**
     * Acts only for an auto restore whose list has a message backup. Chat group messages are
     * deleted from the copied database, and the step stops with false, which the caller ignores,
     * when the message temp database has no table. Records of moduleType 1 are sent, the others
     * are restored through module 10, then friends, profile and chat groups are migrated.
     */
    public boolean restoreStep10(Context context, String cloudPath) {
        sendStateMessage(501, 5, 10, dealtSize, totalSize, 0L);
        if (autoRestore && backupList.hasMsgBackup) {
            ExternalMsgDbOperation.deleteChatGroupMessages(cloudPath);
            if (!ExternalMsgDbOperation.tableExists(StoragePaths.msgTempDir + "", "")) {
                return false;
            }

            for (FileTransferRecord file : ExternalMsgDbOperation.getBclBlockData(StoragePaths.msgTempDir + "")) {
                if (1 == file.moduleType) {
                    CloudBackupSender.getInstance().sendRequest(file, cloudPath);
                }
            }
            restoreModule(10, cloudPath);
            FriendSyncHelper.migrateFriends(MsgCloudDatabase.databaseName, cloudPath);
            ProfileSyncHelper.migrateProfile(MsgCloudDatabase.databaseName, cloudPath);
            ChatGroupMigrator.migrateChatGroups(cloudPath);
        }

        return true;
    }

    /**
     * Restores modules 1, 2, 4, 5, 3, 9 and 6 in this order; the single progress message names
     * module 1.
     */
    public boolean restoreAllSteps(Context context, String cloudPath) {
        sendStateMessage(501, 5, 1, dealtSize, totalSize, 0L);
        restoreModule(1, cloudPath);
        restoreModule(2, cloudPath);
        restoreModule(4, cloudPath);
        restoreModule(5, cloudPath);
        restoreModule(3, cloudPath);
        restoreModule(9, cloudPath);
        restoreModule(6, cloudPath);

        return true;
    }

    /**
     * Reports state 6 with the time since the saved start, which is read before clearDownloadTime
     * runs. It then clears the settings and the temporary directories, resets the restore,
     * broadcasts the package-details request, resets the BackupUtils status and sends analytics.
     * Always returns false.
     */
    public boolean finishRestore(Context context) {
        sendStateMessage(501, 6, 0, dealtSize, totalSize, System.currentTimeMillis() - loadDownloadTime());
        clearDownloadTime();
        saveGlobalDownloadState(0);
        saveAutoRestore(false);
        TransferManager.getInstance().cancelAll();
        clearTempFiles();
        FileUtil.deleteFile(new File(StoragePaths.msgTempDir));
        resetDownloadState(true);
        BroadcastActions.sendBroadcast("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS", this);
        BackupUtils.backupStatus = 0;
        BackupUtils.backupDir = "";
        AnalyticsReporter.sendEvent(this, "Cloud Storage", "manual_restore_end", null, 0L);
        return false;
    }

    /**
     * Download counterpart of uploadBclFile. Nothing happens while paused or stopped or for an
     * empty list. Without the cloud connection, 205 is posted. For a manual restore, when
     * shouldSkipBackup returns false, the download is paused and exception 8 is raised with the
     * position; an auto restore bypasses that check. Otherwise the pool downloads from position
     * into the cloud directory and reports through mainHandler.
     */
    private synchronized void startDownloadFrom(int position) {
        if (!isRestoreStopped(cloudState) && backupList.size() != 0) {
            if (AppDataManager.peekInstance().connectState != 2) {
                // not connected to the cloud yet
                mainHandler.sendEmptyMessage(205);
            } else if (!BackupUtils.shouldSkipBackup(this) && !autoRestore) {
                Logger.info(logTag, "");
                AppDataManager.peekInstance().downloadCancelled = true;
                Jucore.getInstance().getS3StorageInstance().CloudCancelDownload();
                cancelDownload();
                sendMessageWhat(314);
                handleCloudException(8, 0, position);
            } else {
                CloudRestoreThreadPool.getInstance().startDownload(this, cloudDirPath + "", backupList, position,
                        mainHandler);
            }
        }
    }

    /**
     * Like updateUploadProgress, without the msgSwitchState condition; progress goes out as 501
     * for states 4 and 8 only.
     */
    private long updateDownloadProgress(BlockEntry item, long dealtLimit, long boundry) {
        long result = 0L;
        if (item != null) {
            if (item.blockType == 10) {
                FileTransferRecord fileItem = item.cloudBlock;
                if (fileItem == null) {
                    return result;
                }
                dealtSize = fileItem.size + dealtLimit;
            } else {
                BackupContent backItem = item.msgBlock;
                if (backItem == null) {
                    return result;
                }
                dealtSize = backItem.size + dealtLimit;
            }

            if (cloudState == 4) {
                sendStateMessage(501, cloudState, item.blockType, dealtSize, boundry, 0L);
            } else if (cloudState == 8) {
                sendStateMessage(501, cloudState, item.blockType, dealtSize, boundry, 0L);
            }
            result = dealtSize;
        }
        return result;
    }

    /**
     * Unzips dirPath plus type into dirPath and deletes the zip; errors are only logged. It
     * returns dirPath plus xmlName whether or not the unzip worked.
     */
    private String unzipAndGetPath(String dirPath, String xmlName, String type) {
        String zipPath = dirPath + type;
        String path = dirPath + xmlName;
        try {
            File unzipFile = new File(zipPath);
            ZipUtil.unzipFile(unzipFile, dirPath);
            unzipFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return path;
    }

    /**
     * Only a downloaded or isProcessed value of 1 counts as done. Example: blocks of 3 MB done and
     * 7 MB pending add 3 MB to dealtSize and return 10 MB. Progress is posted as 501 with state 4.
     */
    private long computeDownloadSize(BlockList bcl) {
        int len = bcl.size();
        long sum = 0L;
        for (int i = 0; i < len; i++) {
            BlockEntry item = bcl.getBlock(i);
            if (item != null) {
                if (item.blockType == 10) {
                    FileTransferRecord fileItem = item.cloudBlock;
                    if (fileItem != null) {
                        if (fileItem.downloaded != 0 && fileItem.downloaded == 1) {
                            dealtSize += fileItem.size;
                        }
                        sum += fileItem.size;
                    }
                } else {
                    BackupContent backItem = item.msgBlock;
                    if (backItem != null) {
                        if (backItem.isProcessed != 0 && backItem.isProcessed == 1) {
                            dealtSize += backItem.size;
                        }
                        sum += backItem.size;
                    }
                }
            }
        }
        sendStateMessage(501, 4, 0, dealtSize, sum, 0L);

        return sum;
    }

    /**
     * Unlike sendProgressMessage, it posts for both auto and manual jobs; act becomes the
     * message's what.
     */
    private void sendStateMessage(int act, int state, int module, long sold, long total, long time) {
        if (callbackHandler != null) {
            Message msg = callbackHandler.obtainMessage();
            msg.what = act;
            Bundle bundle = new Bundle();
            bundle.putInt("state", state);
            bundle.putInt("module", module);
            bundle.putLong("dealtSize", sold);
            bundle.putLong("sumSize", total);
            bundle.putLong("sumTime", time);
            msg.setData(bundle);

            callbackHandler.sendMessage(msg);
        }
    }

    private void copyDbFileSuffix(String sidePath, String centerPath, String suffix) {
        FileUtil.copyFile(sidePath + suffix, centerPath + suffix);
    }

    /**
     * The byte counts are always zeroed; erase only decides whether cloudState goes to 0.
     */
    public void resetDownloadState(boolean erase) {
        if (erase) {
            cloudState = 0;
        }
        backupList.clear();
        totalSize = 0L;
        dealtSize = 0L;
        pendingIndexes.clear();
        CloudRestoreThreadPool.getInstance().clear();
    }

    /**
     * Walks the whole list for one module and restores each matching block with that module's
     * manager, passing autoRestore. Modules 4 and 5 share CloudRecordManager. Module 7 unzips the
     * database zip into the cloud directory. Module 10 restores message file records except those
     * of moduleType 1, which restoreStep10 already sent. Any other module number does nothing.
     */
    private void restoreModule(int module, String cloudPath) {
        for (int i = 0; i < backupList.size(); i++) {
            BlockEntry item = backupList.getBlock(i);
            if (item != null && module == item.blockType) {
                BackupContent content = item.msgBlock;
                FileTransferRecord record = item.cloudBlock;
                switch (module) {
                    case 1:
                        new PictureCloudManager().restoreFile(this, cloudPath, content.localPath, content, autoRestore);
                        break;
                    case 2:
                        new VideoCloudSync().restoreFile(this, cloudPath, content.localPath, content, autoRestore);
                        break;
                    case 3:
                        new DocumentCloudManager().restoreFile(this, cloudPath, content.localPath, content, autoRestore);
                        break;
                    case 4:
                    case 5:
                        new CloudRecordManager().restoreFile(this, cloudPath, content.localPath, content, autoRestore);
                        break;
                    case 6:
                        new PasswordPicCloudManager().restoreFile(this, cloudPath, content.localPath, content, autoRestore);
                        break;
                    case 7:
                        content.localPath = cloudDirPath + StorageConstants.dbZipName;
                        unzipAndGetPath(cloudDirPath, SdCardDbHelper.dbName, StorageConstants.dbZipName);
                        break;
                    case 9:
                        new PrivateHeadPicCloudManager().restoreFile(this, cloudPath, content.localPath, content, autoRestore);
                        break;
                    case 10:
                        if (record != null && 1 != record.moduleType) {
                            MsgCloudRestoreUtils.restoreFile(record, cloudPath);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Read from the kexin.db copy in the cloud directory, so it reflects the last restore started
     * with startDbRestore.
     */
    private boolean loadAutoRestore() {
        return SettingTable.getBooleanSetting(PreferenceKeys.isAutoRestoreKey, cloudDirPath + "kexin.db");
    }

    private void saveAutoRestore(boolean isAuto) {
        SettingDao.saveSetting(PreferenceKeys.isAutoRestoreKey, isAuto, this);
    }

    /**
     * Auto and manual restores use separate keys, so neither overwrites the other's state.
     */
    private void saveDownloadState(int state) {
        if (autoRestore) {
            SettingTable.saveIntSetting(PreferenceKeys.autoRestoreStateKey, state, cloudDirPath + "kexin.db");
        } else {
            SettingTable.saveIntSetting(PreferenceKeys.restoreStateKey, state, cloudDirPath + "kexin.db");
        }
    }

    private int loadDownloadState() {
        return autoRestore ? SettingTable.getIntSetting(PreferenceKeys.autoRestoreStateKey, cloudDirPath + "kexin.db")
                : SettingTable.getIntSetting(PreferenceKeys.restoreStateKey, cloudDirPath + "kexin.db");
    }

    private void saveDownloadTime(long time) {
        if (autoRestore) {
            SettingTable.saveLongSetting(PreferenceKeys.autoRestoreStartTimeKey, time, cloudDirPath + "kexin.db");
        } else {
            SettingTable.saveLongSetting(PreferenceKeys.restoreStartTimeKey, time, cloudDirPath + "kexin.db");
        }
    }

    private long loadDownloadTime() {
        return autoRestore ? SettingTable.getLongSetting(PreferenceKeys.autoRestoreStartTimeKey, cloudDirPath + "kexin.db")
                : SettingTable.getLongSetting(PreferenceKeys.restoreStartTimeKey, cloudDirPath + "kexin.db");
    }

    /**
     * Clears the start time of the current restore kind in the app settings.
     */
    private void clearDownloadTime() {
        if (autoRestore) {
            SettingDao.saveSetting(PreferenceKeys.autoRestoreStartTimeKey, 0L, this);
        } else {
            SettingDao.saveSetting(PreferenceKeys.restoreStartTimeKey, 0L, this);
        }
    }

    /**
     * Stores the state under the key of the current restore kind in the app settings.
     */
    private void saveGlobalDownloadState(int state) {
        if (autoRestore) {
            SettingDao.saveSetting(PreferenceKeys.autoRestoreStateKey, state, this);
        } else {
            SettingDao.saveSetting(PreferenceKeys.restoreStateKey, state, this);
        }
    }

    /**
     * Retries directly when the cloud is not ready, otherwise asks the user through CloudExceptionDialogActivity.
     */
    private void handleCloudException(int exceptionId, int minSpace, int index) {
        if (exceptionId == 6) {
            uploadMsgFile(index);
        } else {
            boolean dialogShowing = CloudDialogFlag.isShowing;
            AppDataManager appData = AppDataManager.peekInstance();
            boolean cloudPolicyOk = appData.cloudPolicyOk;
            int userId = appData.getCurrentUserId();
            boolean loginPending = AppDataManager.peekInstance().loginPending;
            boolean cloudReady = AppDataManager.isLoggedIn;
            boolean connected = AppDataManager.peekInstance().connectState == 2;
            // The direct path is taken when the cloud policy is accepted with no user id and no
            // login pending, or when not logged in, when a dialog is already showing or when not
            // connected. On it, 0 and 1 retry the upload at index, 3 to 5 the download at
            // nextIndex, and 9 and 10 the failed items; 7 and 8 do nothing there.
            if (cloudPolicyOk && userId == 0 && !loginPending || !cloudReady || dialogShowing || !connected) {
                switch (exceptionId) {
                    case 0:
                    case 1:
                        uploadBclFile(index);
                        break;
                    case 3:
                    case 4:
                    case 5:
                        startDownloadFrom(CloudRestoreThreadPool.getInstance().nextIndex);
                        break;
                    case 9:
                        retryUploadFailedFiles();
                        break;
                    case 10:
                        retryRestoreFailedFiles();
                        break;
                    default:
                        break;
                }
            } else {
                // The dialog gets the exception id and the minimum space; dealCloudException
                // handles the broadcast that carries the chosen action.
                Intent intent = new Intent(this, CloudExceptionDialogActivity.class);
                intent.putExtra("cloud_exception_id", exceptionId);
                intent.putExtra("cloud_min_space", minSpace);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * cloud_action selects upload (mediaTypeOne), download (mediaTypeTwo) or message backup
     * (mediaTypeThree), and cloud_action_state the step. Upload: 2 resumes, 6 pauses, 7 cancels, 8
     * retries failed files, 9 resumes pending tasks. Download: 4 resumes, 8 pauses, 9 stops, 10
     * retries failed files, 11 finishes. Message backup: 2 or 3 resumes, 5 pauses, 6 stops, 8
     * starts, 9 starts an auto restore. A null bundle or an unknown value does nothing.
     */
    private void dealCloudException(Bundle bundle) {
        if (bundle != null) {
            int action = bundle.getInt("cloud_action");
            int actionState = bundle.getInt("cloud_action_state");
            if (action == StorageConstants.mediaTypeOne) {
                switch (actionState) {
                    case 2:
                        AppDataManager.peekInstance().uploadCancelled = false;
                        resumeUpload();
                        break;
                    case 6:
                        AppDataManager.peekInstance().uploadCancelled = true;
                        Jucore.getInstance().getS3StorageInstance().CloudCancelUpload();
                        pauseUpload();
                        break;
                    case 7:
                        Jucore.getInstance().getS3StorageInstance().CloudCancelUpload();
                        cancelBackup();
                        break;
                    case 8:
                        retryUploadFailedFiles();
                        break;
                    case 9:
                        resumePendingTasks();
                        break;
                    default:
                        break;
                }
            } else if (action == StorageConstants.mediaTypeTwo) {
                switch (actionState) {
                    case 4:
                        AppDataManager.peekInstance().downloadCancelled = false;
                        downloadNextItem();
                        break;
                    case 8:
                        AppDataManager.peekInstance().downloadCancelled = true;
                        Jucore.getInstance().getS3StorageInstance().CloudCancelDownload();
                        cancelDownload();
                        break;
                    case 9:
                        Jucore.getInstance().getS3StorageInstance().CloudCancelDownload();
                        stopDownload();
                        break;
                    case 10:
                        retryRestoreFailedFiles();
                        break;
                    case 11:
                        finishRestoreDownload();
                        break;
                    default:
                        break;
                }
            } else if (action == StorageConstants.mediaTypeThree) {
                switch (actionState) {
                    case 2:
                    case 3:
                        resumeMsgBackup();
                        break;
                    case 5:
                        pauseMsgBackup();
                        break;
                    case 6:
                        stopMsgBackup();
                        break;
                    case 8:
                        startMsgBackup(0);
                        break;
                    case 9:
                        startDbRestore(true);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Acts only when the pool recorded a failure. The flag is cleared and the list refilled with
     * the failed items only; the pool is reset and the download restarts from the first of them in
     * state 4. With none left, the restore stage begins.
     */
    private void retryRestoreFailedFiles() {
        Logger.info(logTag, "restore failed file again");
        if (CloudRestoreThreadPool.getInstance().hasFailed()) {
            if (backupList != null) {
                backupList.clear();
            } else {
                backupList = new BlockList();
            }
            CloudRestoreThreadPool.getInstance().setFailed(false);
            loadFailedRestoreList();
            if (backupList != null && backupList.size() > 0) {
                CloudRestoreThreadPool.getInstance().reset();
                cloudState = 4;
                saveDownloadState(cloudState);
                downloadFirstItem();
            } else {
                finishRestoreDownload();
            }
        }
    }

    /**
     * Ends the download stage regardless of failures: state 5, 202 starts the restore, and the
     * failed flag is cleared.
     */
    private void finishRestoreDownload() {
        cloudState = 5;
        saveDownloadState(cloudState);
        if (mainHandler != null) {
            mainHandler.sendEmptyMessage(202);
        }
        CloudRestoreThreadPool.getInstance().setFailed(false);
    }

    /**
     * Keeps the file list and task row in the old fields, makes the message list active and sets
     * msgSwitchState to 1. The pool is reset and the message upload starts from index 0; case 104
     * swaps the file list back.
     */
    private void switchToMsgBcl() {
        oldCloudIndex = cloudIndex;
        oldBackupList = backupList;
        backupList = msgBackupList;
        AppDataManager.peekInstance().currentBcl = backupList;
        msgSwitchState = 1;
        CloudBackupThreadPool.getInstance().reset();
        prepareMsgBackup(this, msgSwitchState);
    }

    /**
     * Reloads the failed file blocks of the task when the file flag is set, and all message blocks
     * when the message flag is set, clearing each flag. The pool is reset and state 2 persisted.
     * File retries go first; message retries run through switchToMsgBcl only when there is no file
     * retry. When neither applies, nothing is submitted.
     */
    private void retryUploadFailedFiles() {
        Logger.info(logTag, "upload failed file again");
        boolean retryFiles;
        if (CloudBackupThreadPool.getInstance().getPendingFileTask()) {
            if (backupList != null) {
                backupList.clear();
            } else {
                backupList = new BlockList();
            }
            backupList.loadFailedBlocks(this, cloudIndex);
            CloudBackupThreadPool.getInstance().setPendingFileTask(false);
            retryFiles = true;
        } else {
            retryFiles = false;
        }
        boolean retryMsgs;
        if (CloudBackupThreadPool.getInstance().getPendingMsgTask()) {
            if (msgBackupList != null) {
                msgBackupList.clear();
            } else {
                msgBackupList = new BlockList();
            }
            msgBackupList.loadMsgBlocks(this);
            CloudBackupThreadPool.getInstance().setPendingMsgTask(false);
            retryMsgs = true;
        } else {
            retryMsgs = false;
        }
        CloudBackupThreadPool.getInstance().reset();
        backupState = 2;
        saveBackupState(backupState);
        if (backupList != null && backupList.size() > 0 && retryFiles) {
            Logger.info(logTag, "upload failed file again... bcl.size = " + backupList.size());
            AppDataManager.peekInstance().currentBcl = backupList;
            uploadBclFile(0);
        } else if (msgBackupList != null && msgBackupList.size() > 0 && retryMsgs) {
            Logger.info(logTag, "upload failed file again... msg bcl.size = " + msgBackupList.size());
            switchToMsgBcl();
        } else {
            Logger.info(logTag, "uploadFailedFileAgain else");
        }
    }

    /**
     * Uploads the message database when a message failure is pending, otherwise the BCL and BTL
     * zips when a file failure is pending. Both flags are cleared afterwards either way.
     */
    private void resumePendingTasks() {
        if (CloudBackupThreadPool.getInstance().getPendingMsgTask()) {
            uploadMsgDb(this);
        } else if (CloudBackupThreadPool.getInstance().getPendingFileTask()) {
            startTempBackup(this);
        }
        CloudBackupThreadPool.getInstance().setPendingMsgTask(false);
        CloudBackupThreadPool.getInstance().setPendingFileTask(false);
    }

    /**
     * Wipes both jobs. Memory, the persisted states and type and the start times are zeroed; the
     * album backup flags, backup rows, tasks and message records are removed; the temporary
     * directories are deleted and resetBlockAndModify runs. Both cancel flags are set so late
     * results start nothing, and the UI gets 312.
     */
    public void resetAllState() {
        AppDataManager.peekInstance().currentBcl.clear();
        AppDataManager.peekInstance().largeFileIndex = -1;
        cloudIndex = 0;
        totalSize = 0L;
        dealtSize = 0L;
        pendingIndexes.clear();
        AppDataManager.peekInstance().uploadCancelled = true;
        AppDataManager.peekInstance().downloadCancelled = true;
        backupState = 0;
        SettingDao.saveSetting(PreferenceKeys.uploadStateKey, backupState, this);
        cloudState = 0;
        SettingDao.saveSetting(PreferenceKeys.restoreStateKey, cloudState, this);
        msgState = 0;
        SettingDao.saveSetting(PreferenceKeys.msgBackupStateKey, msgState, this);
        backupType = 0;
        SettingDao.saveSetting(PreferenceKeys.backupTypeKey, backupType, this);
        SettingDao.saveSetting(PreferenceKeys.autoRestoreStartTimeKey, 0L, this);
        SettingDao.saveSetting(PreferenceKeys.restoreStartTimeKey, 0L, this);
        AlbumDataDao.clearBackupFlags(this);
        BackupContentDao.deleteAll(this);
        BackupTaskDao.deleteAllTasks(this);
        FileUtil.deleteDirectory(cloudDirPath);
        ChatGroupMessageTableOperation.resetBlockAndModify();
        MsgCloudTableOperation.deleteAllBcl();
        FileUtil.deleteFile(new File(StoragePaths.msgTempDir));
        if (callbackHandler != null) {
            callbackHandler.sendEmptyMessage(312);
        }
    }

    /**
     * Resumes a message backup by its state: 1 restarts the preparation, 2, 3 and 5 reload the
     * message blocks into backupList and resume, and 4 uploads the message database.
     */
    private void resumeByType(int state) {
        switch (state) {
            case 1:
                startMsgProcess(msgSwitchState);
                break;
            case 2:
            case 3:
            case 5:
                backupList.loadMsgBlocks(this);
                AppDataManager.peekInstance().currentBcl = backupList;
                resumeMsgBackup();
                break;
            case 4:
                uploadMsgDb(this);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when the message backup could not start and false when it started or the vault
     * type is empty. At least one finished backup task is needed. A running auto backup is paused
     * and its uploads cancelled, but the message backup does not start in that call, while a
     * running manual backup blocks it. mode becomes msgSwitchState.
     */
    public boolean startMsgBackup(int mode) {
        boolean isBusy = false;
        if (!StringUtil.isEmpty(CloudPackageSettings.getVaultType(this))) {
            if (!BackupTaskDao.hasFinishedTask(this)) {
                isBusy = true;
            } else if (isBackupBusy(backupState)) {
                if (backupType == 0) {
                    pauseUpload();
                    Jucore.getInstance().getS3StorageInstance().CloudCancelUpload();
                } else if (backupType == 1) {
                    Logger.info(logTag, "backup is ing , not go on");
                    return true;
                }
                isBusy = true;
            } else if (isRestoreBusy(cloudState)) {
                Logger.info(logTag, "restore is ing , not go on");
                isBusy = true;
            } else if (isMsgBackupBusy(msgState)) {
                isBusy = true;
            } else {
                msgSwitchState = mode;
                FileUtil.ensureDirectory(restoreDirPath);
                startMsgProcess(mode);
            }
        }
        return isBusy;
    }

    /**
     * States 0, 6 and 7 are idle. A paused message backup (5) counts as busy.
     */
    private boolean isMsgBackupBusy(int state) {
        boolean isBusy;
        if (state != 0 && state != 7 && state != 6) {
            Logger.info(logTag, "msg backup is ing, not go on");
            isBusy = true;
        } else {
            isBusy = false;
        }
        return isBusy;
    }

    private void saveMsgState(int state) {
        SettingDao.saveSetting(PreferenceKeys.msgBackupStateKey, state, this);
    }

    private int loadMsgState() {
        return SettingDao.getIntSetting(PreferenceKeys.msgBackupStateKey, this);
    }

    /**
     * Runs on ProcessThread: state 1 is persisted, then finishMsgUpload dispatches the pending
     * uploads and loads the message blocks into backupList.
     */
    public boolean startMsgUpload(Context context, String parmary, int mode) {
        msgState = 1;
        saveMsgState(msgState);
        finishMsgUpload(context, parmary, mode);
        return true;
    }

    public boolean finishMsgUpload(Context context, String parmary, int mode) {
        initMsgUploadDispatcher();
        backupList.loadMsgBlocks(this);
        return false;
    }

    /**
     * Flushes the pending uploads, syncs all messages (a null argument) and dispatches the
     * uploads, in this order.
     */
    private void initMsgUploadDispatcher() {
        CloudMsgUploadManager uploadMgr = CloudMsgUploadManager.getInstance();
        uploadMgr.flushPending();
        uploadMgr.syncMessages(null);
        uploadMgr.dispatchUploads();
    }

    /**
     * Called from 307 after ProcessThread and from switchToMsgBcl; in both cases backupList holds
     * the message blocks. An empty list sets state 0; otherwise state 2 is set and the upload
     * starts from index 0.
     */
    public boolean prepareMsgBackup(Context context, int mode) {
        boolean isPrepared = false;
        if (backupList.size() == 0) {
            Logger.info(logTag, "msgBcl is empty , not go on");
            msgState = 0;
            saveMsgState(msgState);
        } else {
            msgState = 2;
            saveMsgState(msgState);
            uploadMsgFile(0);
            isPrepared = true;
        }

        return isPrepared;
    }

    /**
     * Only persists state 5; always returns false.
     */
    public boolean pauseMsgBackup() {
        msgState = 5;
        saveMsgState(msgState);
        return false;
    }

    /**
     * Example: message file statuses 2, 2, 0 upload again from index 2. When every message file
     * has status 2, state 4 follows and the message database upload starts. Always returns true.
     */
    public boolean resumeMsgBackup() {
        for (int index = 0; index < backupList.size(); index++) {
            BlockEntry block = backupList.getBlock(index);
            if (block != null && block.blockType == 10) {
                FileTransferRecord ftr = block.cloudBlock;
                if (ftr != null && ftr.status != 2) {
                    msgState = 2;
                    saveMsgState(msgState);
                    uploadMsgFile(index);
                    return true;
                }
            }
        }

        // all message files are uploaded, continue with the message db
        msgState = 4;
        saveMsgState(msgState);
        uploadMsgDb(this);

        return true;
    }

    /**
     * Holds state 6 briefly, deletes the temporary files, resets the lists without touching
     * backupState and stores state 0.
     */
    public boolean stopMsgBackup() {
        msgState = 6;

        clearTempFiles();
        resetBackupState(false);

        msgState = 0;
        saveMsgState(msgState);
        return false;
    }

    /**
     * Holds state 7 briefly, tells the upload manager it is done and stores state 0.
     * resetBackupState(true) also sets backupState to 0.
     */
    public boolean finishMsgBackup() {
        msgState = 7;

        CloudMsgUploadManager.getInstance().finishUpload();

        msgState = 0;
        saveMsgState(msgState);
        resetBackupState(true);

        return false;
    }

    public boolean uploadMsgDb(Context context) {
        startMsgDbUploadThread(context);
        return false;
    }

    private synchronized void startMsgProcess(int mode) {
        new ProcessThread(this, "", mode).start();
    }

    /**
     * Like uploadBclFile without the shouldSkipBackup check; it too stops while backupState is
     * paused or cancelled.
     */
    private synchronized void uploadMsgFile(int index) {
        if (!isStoppedState(backupState) && backupList.size() != 0) {
            if (AppDataManager.peekInstance().connectState != 2) {
                mainHandler.sendEmptyMessage(105);
            } else {
                CloudBackupThreadPool.getInstance().submitTasks(backupList, index, mainHandler, this);
            }
        }
    }

    /**
     * Example: three failures for key 4 return 1, then 2, then 3.
     */
    private int incrementRetry(int index) {
        int retry = 0;
        if (retryCounts.containsKey(index)) {
            retry = retryCounts.get(index).intValue();
        }
        retry++;
        retryCounts.put(index, retry);
        return retry;
    }

    /**
     * Sets the count back to 0 after a success.
     */
    private int resetRetry(int index) {
        retryCounts.put(index, 0);
        return 0;
    }

    private synchronized void startMsgDbUploadThread(Context context) {
        new MsgBackupThread(context).start();
    }

    /**
     * Runs on MsgBackupThread in state 4. The upload listener is removed, the friend, profile and
     * chat data are exported and the message database is copied into restoreDirPath. The upload
     * gets three attempts: success posts 104, and the third failure deletes the copy and posts 308
     * to try again. An exception is only logged and posts nothing.
     */
    private void uploadMsgBclDb(Context context) {
        try {
            msgState = 4;
            saveMsgState(msgState);
            CloudMsgUploadManager.getInstance().setListener(null);
            FriendSyncHelper.reset();
            FriendSyncHelper.exportData(context);
            ProfileSyncHelper.reset();
            ProfileSyncHelper.exportData(context);
            ChatSyncHelper.reset();
            ChatSyncHelper.exportData(context);
            FileUtil.ensureDirectory(restoreDirPath);
            String dbPath = restoreDirPath + "";
            String cloudFileName = StorageConstants.messageDir + "";
            copyDbFile(dbDirPath, restoreDirPath, "");
            for (int i = 0; i < 3; i++) {
                S3CloudUploadResult response = Jucore.getInstance().getS3StorageInstance()
                        .UploadSmallFileToCloud(dbPath, cloudFileName, "", "", "",
                                "application/octet-stream", StorageConstants.emptyTextB,
                                StorageConstants.emptyTextA);
                if (response != null && response.completed) {
                    Message msg = mainHandler.obtainMessage();
                    msg.what = 104;
                    mainHandler.sendMessage(msg);
                    return;
                }
                if (i == 2) {
                    new File(dbPath).delete();
                    mainHandler.sendEmptyMessage(308);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on 310 and starts with index 0; an empty list does nothing. Always returns false.
     */
    public boolean beginMsgRestore() {
        if (backupList.size() == 0) {
            Logger.info(logTag, "msgBcl is empty , not go on");
        } else {
            startMsgRestore(0);
        }
        return false;
    }

    public boolean cancelMsgFlow() {
        return false;
    }

    /**
     * Deletes the temporary cloud directory; the message directory is left as it is.
     */
    public boolean clearMsgTemp() {
        clearTempFiles();
        return false;
    }

    public boolean postMsgFinish(Context context) {
        mainHandler.sendEmptyMessage(311);
        return false;
    }

    /**
     * Starts a BcbDownloadThread from index with the current list and mainHandler.
     */
    private synchronized void startMsgRestore(int index) {
        new BcbDownloadThread(this, "", backupList, index, mainHandler).start();
    }

    /**
     * Uploads the message database off the main thread.
     */
    class MsgBackupThread extends Thread {
        Context context;

        MsgBackupThread(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            super.run();
            uploadMsgBclDb(context);
        }
    }

    /**
     * Loads the message blocks off the main thread, then posts 307 so prepareMsgBackup runs on the
     * main thread with the list filled.
     */
    class ProcessThread extends Thread {
        private Context context;
        private String parmary;
        private int mode;

        public ProcessThread(Context context, String parmary, int mode) {
            this.context = context;
            this.parmary = parmary;
            this.mode = mode;
        }

        @Override
        public void run() {
            super.run();
            startMsgUpload(context, parmary, mode);
            mainHandler.sendEmptyMessage(307);
        }
    }

    /**
     * Writes the downloaded data back off the main thread.
     */
    class RestoreThread extends Thread {
        Context context;

        public RestoreThread(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            super.run();
            restoreFromBackup(context);
        }
    }

    /**
     * Fetches the BTL zip (unless jumpBtl is set), then the BCL zip and, for an auto restore, the
     * message database, unzipping each into the cloud directory. A pause or stop between stages
     * ends the thread. On success cancelRestore posts 305 to start the file downloads.
     */
    class DownloadThread extends Thread {
        Context context;
        boolean jumpBtl;

        DownloadThread(Context context, boolean jumpBtl) {
            this.context = context;
            this.jumpBtl = jumpBtl;
        }

        @Override
        public void run() {
            boolean downloaded = false;
            super.run();

            if (!isRestoreStopped(cloudState)) {
                if (!jumpBtl) {
                    cloudState = 1;
                    saveDownloadState(cloudState);
                    // The loop stops as soon as a download succeeds; i reaches 2 with a failure
                    // only on the third failed try, which posts 301 and ends the thread. Example:
                    // fail, fail, succeed leaves the loop through the condition at i 2 without
                    // posting.
                    for (int i = 0; i < 3 && !downloadBtlFile(context); i++) {
                        if (i == 2) {
                            mainHandler.sendEmptyMessage(301);
                            Logger.info(logTag, "download btl.db error");
                            return;
                        }
                    }
                    Logger.info(logTag, "download btl.db true");
                    unzipAndGetPath(cloudDirPath, "", StorageConstants.btlZipName);
                }

                if (!isRestoreStopped(cloudState)) {
                    cloudState = 2;
                    saveDownloadState(cloudState);
                    for (int i = 0; i < 3 && !downloadBclFile(context); i++) {
                        if (i == 2) {
                            mainHandler.sendEmptyMessage(301);
                            Logger.info(logTag, "download bcl.db error");
                            return;
                        }
                    }
                    Logger.info(logTag, "download bcl.db true");
                    unzipAndGetPath(cloudDirPath, "", StorageConstants.bclZipName);
                    restoreAppCache(context);

                    // The message database gets three tries as well; the third failure sends 209
                    // to the UI and ends the thread before 305. A successful download merges the
                    // message list into backupList.
                    if (autoRestore) {
                        for (int i = 0; i < 3; i++) {
                            downloaded = downloadMsgBcl(context);
                            if (downloaded) {
                                break;
                            }
                            if (i == 2) {
                                sendMessageWhatAgain(209);
                                Logger.info(logTag, "download msg bcl.db error");
                                return;
                            }
                        }
                        if (downloaded) {
                            Logger.info(logTag, "download msg bcl.db true");
                            backupList.mergeMsgList();
                        }
                    }

                    cancelRestore(context);
                }
            }
        }
    }

    /**
     * Uploads the message database zip after a cancel; failures are only logged.
     */
    class FinishBackupThread extends Thread {
        Context context;
        int state;

        FinishBackupThread(Context context, int state) {
            this.context = context;
            this.state = state;
        }

        @Override
        public void run() {
            super.run();
            try {
                uploadMsgDbFile(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * cloudIndex here is the task row passed in and shadows the service field. rebuild set skips
     * the BCL zip. Each stage is skipped while the backup is paused or cancelled, and the BTL zip
     * uploads only after the BCL zip succeeded or was skipped.
     */
    class BackupThread extends Thread {
        Context context;
        int cloudIndex;
        boolean rebuild;

        BackupThread(Context context, int from, boolean rebuild) {
            this.context = context;
            this.cloudIndex = from;
            this.rebuild = rebuild;
        }

        @Override
        public void run() {
            super.run();
            try {
                // upload bcl (unless only the btl is needed), then btl
                if (!isStoppedState(backupState)) {
                    if (rebuild || uploadBclToCloud(context, cloudIndex)) {
                        if (!isStoppedState(backupState)) {
                            uploadBtlToCloud(context, cloudIndex);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the backup lists off the main thread through beginBackup.
     */
    class LocalBackupThread extends Thread {
        int type = 0;
        Context context;

        LocalBackupThread(Context context, int type) {
            this.context = context;
            this.type = type;
        }

        @Override
        public void run() {
            super.run();
            beginBackup(context, type);
        }
    }

    public class LocalBinder extends Binder {
        public CMCoreService getService() {
            return CMCoreService.this;
        }
    }

    /**
     * Both setters store the message list's LockoutListener as settingsState.
     */
    public class ListenerBinder extends Binder {
        public void setListener(LockoutListener listener) {
            CMCoreService.this.settingsState = listener;
        }

        public void setLockoutListener(LockoutListener listener) {
            setListener(listener);
        }
    }

    public class ChatListenerBinder extends Binder {
        public void setListener(ChatGroupListener listener) {
            CMCoreService.this.serviceState = listener;
        }
    }

    /**
     * Screen on and user present clear screenOff and screen off sets it, which changes the lock
     * thread's pace. The cloud-exception action hands its extras to dealCloudException on the main
     * thread.
     */
    private class ScreenReceiver extends BroadcastReceiver {
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenOff = false;
                Logger.info("AppLockTask", "ScreenBroadcastReceiver: ACTION_SCREEN_ON");
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenOff = true;
                Logger.info("AppLockTask", "ScreenBroadcastReceiver: ACTION_SCREEN_OFF");
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                screenOff = false;
                Logger.info("AppLockTask", "ScreenBroadcastReceiver: ACTION_USER_PRESENT");
            } else if ("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION".equals(action)) {
                Bundle extras = intent.getExtras();
                dealCloudException(extras);
            }
        }
    }
}
