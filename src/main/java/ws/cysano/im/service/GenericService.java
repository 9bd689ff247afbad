/*
 * Base Android service that starts network setup, screen-lock and contacts helpers when it is
 * started, and turns incoming chat messages into system notifications. onCreate starts a
 * NetworkInitThread whose callback registers a CallSmsHolder, and onStart reads the "startReason"
 * and "service_access" extras to start the core helpers once or to run AccountCleaner.deactivate.
 * Subclasses pass each message to showMessageNotification. When its foreground flag is set, that
 * method calls the ringtone helper and hands the message to serviceState. Otherwise it updates
 * unread counts, picks a notification key, fills the shared notificationBuilder through
 * showPersonalNotification or showChatNotification, and posts it under the id from
 * toNotificationId. The builder and intent fields are rebuilt for each message and read right
 * afterwards, so these calls share state.
 */
package ws.cysano.im.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;

import java.util.HashMap;
import java.util.Map;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.gesture.ChatSettings;
import ws.cysano.im.model.gesture.NotificationSettings;
import ws.cysano.im.model.gesture.SecuritySettings;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.notification.NotificationHelper;
import ws.cysano.im.model.push.PushMessageFormatter;
import ws.cysano.im.ui.chat.broadcast.AlarmReceiver;
import ws.cysano.im.ui.chat.date.ChatTitleResolver;
import ws.cysano.im.ui.chat.date.RingtoneHelper;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.nativechat.DownloadAdapter;
import ws.cysano.im.ui.chat.nativechat.EmptyActivity;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.ChatVibrateHelper;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public abstract class GenericService extends Service {

    private static final String TAG = "kexin.Service";
    private NetworkInitThread connectionMonitor;
    /**
     * Receives foreground messages from showMessageNotification. While it is null, those messages
     * get nothing beyond the ringtone helper call.
     */
    public ChatGroupListener serviceState;
    public LockoutListener settingsState;
    private AppDataManager currentAccount;
    private FriendList friendManager;
    /**
     * Static, so it is shared across service instances. It is created in startCoreServices and
     * stopped in onDestroy.
     */
    public static ContactsManager contactsManager;
    private CallSmsHolder messageService;
    private ScreenLockouter coreHelper;
    private Context appContext;
    /**
     * Set in onCreate. showMessageNotification posts nothing while it is null.
     */
    public static NotificationManager notificationManager;
    private Vibrator vibrator;
    private Intent notificationIntent;
    private Notification.Builder notificationBuilder;
    protected static int startCount = 1;
    /**
     * Per-chatter count of background messages, keyed by the chatterName argument of
     * showChatNotification and cleared by clearUnreadCount.
     */
    private Map<String, Integer> unreadCounts = new HashMap<String, Integer>(2);
    /**
     * Maps each notification key to an assigned int id. toNotificationId reads it only for keys
     * that are not decimal ints.
     */
    private Map<String, Integer> notificationIds = new HashMap<String, Integer>(2);
    /**
     * Incremented before use, so the first assigned id is 3. For example, two new keys "abc" and
     * "xyz" get 3 and 4 in the order they arrive.
     */
    private int nextNotificationId = 2;

    /**
     * Runs when the NetworkInitThread finishes. It creates and registers the CallSmsHolder that
     * onDestroy later unregisters.
     */
    private NetworkInitThread.Callback connectionCallback = new NetworkInitThread.Callback() {
        @Override
        public void onComplete() {
            messageService = new CallSmsHolder(appContext);
            messageService.register();
        }
    };

    /**
     * Returns null on both sides of the canStartAppLock check, so binding to this service yields
     * no IBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(TAG, "called onBind()");
        if (!AppPackageUtil.canStartAppLock(this)) {
            return null;
        } else {
            return null;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug(TAG, "called onUnbind()");
        if (!AppPackageUtil.canStartAppLock(this)) {
            return super.onUnbind(intent);
        } else {
            return super.onUnbind(intent);
        }
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.debug(TAG, "called onRebind()");
        // The base onRebind runs only when canStartAppLock passes.
        if (AppPackageUtil.canStartAppLock(this)) {
            super.onRebind(intent);
        }
    }

    @Override
    public void onCreate() {
        Logger.debug(TAG, "called onCreate()");
        super.onCreate();
        appContext = getApplicationContext();
        // The network thread starts here, before any onStart. If it has not finished,
        // messageService is still null, which is why onDestroy null-checks it.
        connectionMonitor = new NetworkInitThread(appContext, connectionCallback);
        connectionMonitor.start();
        vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        initNotificationManager();
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "called onDestroy()");
        // The whole teardown, including super.onDestroy, runs only when canStartAppLock passes.
        // Each helper is null-checked because startCoreServices or the network callback may not
        // have run yet.
        if (AppPackageUtil.canStartAppLock(this)) {
            if (coreHelper != null) {
                coreHelper.unregisterReceivers();
            }
            if (messageService != null) {
                messageService.unregister();
            }
            if (contactsManager != null) {
                contactsManager.stop();
            }
            NetWorkManager.unregisterNetworkReceiver();
            super.onDestroy();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        logDebug("called onStart with startId:" + startId);
        if (!AppPackageUtil.canStartAppLock(this)) {
            return;
        } else {
            super.onStart(intent, startId);
            // For a non-null intent the global alarm is started first, then dispatch follows.
            // "startOnBootCompleted" starts the core helpers and returns, and "startOnDefender"
            // just returns. Any other non-empty reason, or an empty one, falls through to the
            // service_access switch.
            if (intent != null) {
                AlarmReceiver.startGlobalAlarm(this);
                String reason = intent.getStringExtra("startReason");
                if (!StringUtil.isEmpty(reason)) {
                    if (reason.equals("startOnBootCompleted")) {
                        startCoreServices();
                        logDebug("called onStart() on Constants.START_ON_BOOT");
                        return;
                    } else if (reason.equals("startOnDefender")) {
                        logDebug("called onStart() on Constants.START_ON_DEFENDER");
                        return;
                    }
                } else {
                    logDebug("called onStart() from activies.");
                }

                if (intent != null) {
                    // A missing extra gives -1, which matches no case. Value 1 starts the core
                    // helpers; value 2 runs moveTo with the moveType extra, which defaults to 0.
                    switch (intent.getIntExtra("service_access", -1)) {
                        case 1:
                            boolean con = AppStateUtil.isEmulator();
                            // On an emulator the helpers start on a new thread; on a device they
                            // start on the thread that called onStart.
                            if (con) {
                                Logger.debug("KexinService---OnStart",
                                        "-------------是模拟器启动---------ACCESS_LHC");
                                Thread gs = new Thread() {
                                    public void run() {
                                        startCoreServices();
                                    }
                                };
                                gs.start();
                            } else {
                                Logger.debug("KexinService---OnStart",
                                        "-------------是手机启动---------ACCESS_LHC");
                                startCoreServices();
                            }
                            break;
                        case 2:
                            int flag = intent.getIntExtra("moveType", 0);
                            moveTo(flag);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * The coreHelper null check makes repeat calls harmless. The first call creates and starts
     * both helpers, and later calls do nothing because coreHelper is never reset here. Receivers
     * are registered before the contacts manager starts.
     */
    private void startCoreServices() {
        if (coreHelper == null) {
            coreHelper = new ScreenLockouter(appContext);
            contactsManager = new ContactsManager(appContext);
            coreHelper.registerReceivers();
            contactsManager.start();
        }
    }

    /**
     * Passes moveType straight to a new AccountCleaner and calls deactivate on it.
     */
    private void moveTo(int moveType) {
        new AccountCleaner(moveType, appContext).deactivate();
    }

    private void initNotificationManager() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * When foreground is true, no notification is posted. When it is false, a notification may be
     * built and posted. The background path returns early, posting nothing, in four cases: a
     * one-to-one chat has no account or friend list, PushMessageFormatter suppresses the message,
     * or the builder helper returns false.
     */
    protected void showMessageNotification(ChatGroupMessage data, boolean foreground,
            ChatGroup chatGroup, DownloadAdapter adapter, IncomingMessage incomingmsg) {
        String msg = data.message;
        long jucoreId = data.jucoreMsgId;
        String chatterId = chatGroup.groupId;
        String name = chatGroup.groupName;
        String myKexinId = chatGroup.groupOwnerId;
        int groupId = chatGroup.id;
        int groupType = chatGroup.groupType;
        RingtoneHelper ringtoneHelper = new RingtoneHelper();
        if (foreground) {
            // message flag 16 marks an offline message
            if (16L != incomingmsg.msgFlag) {
                ringtoneHelper.notifyGroupMessage(this, data, chatGroup, groupType);
            } else {
                Logger.debug(TAG, "Offline msg . no sound. msgId = " + jucoreId);
            }

            // Message types 0, 17 and 6 only get a keyguard check whose result is logged; nothing
            // else changes.
            if (0 == data.messageType
                    || 17 == data.messageType
                    || 6 == data.messageType) {
                if (AppStateUtil.isKeyguardLocked(appContext)) {
                    Logger.debug(TAG, "in system lock . msgId = " + jucoreId);
                }
            }

            // With no serviceState set, foreground messages stop here after the ringtone helper
            // call.
            if (serviceState != null) {
                // Type 100 is routed to shouldSendMessage and all other types to
                // onDownloadUpdate.
                if (100 == data.messageType) {
                    serviceState.shouldSendMessage(chatGroup, data);
                } else {
                    serviceState.onDownloadUpdate(name, msg, jucoreId, chatGroup.groupType,
                            chatGroup.authorityId, adapter, data);
                }
            }

        } else {

            // Type 18 queues a voice download on the adapter, if there is one, before any
            // notification work.
            if (18 == data.messageType) {
                if (adapter != null) {
                    adapter.addVoiceTaskToDownloadTaskOnReceive();
                }
            }

            // Only one-to-one chats (groupType 0) raise the friend's unread count. chatterId must
            // parse as a long there, or Long.parseLong throws NumberFormatException and nothing is
            // posted.
            switch (groupType) {
                case 0:
                    currentAccount = AppDataManager.peekInstance();
                    if (currentAccount == null) {
                        return;
                    }
                    friendManager = currentAccount.getFriends();
                    if (friendManager == null) {
                        return;
                    }
                    Friend friend2 = friendManager.findByUserId(Long.parseLong(chatterId));
                    if (friend2 != null) {
                        friend2.unReadMsg++;
                    }
                    break;
                default:
                    break;
            }

            // backGround holds AppStateUtil.isStateActive. A true value rules out the chat-list
            // branch below.
            boolean backGround = AppStateUtil.isStateActive();
            // inDialog is true when isRssPageOnTop or isLockPageOnTop reports true. It only blocks
            // notifications for the cmn app.
            boolean inDialog = (AppStateUtil.isRssPageOnTop(appContext) || AppStateUtil
                    .isLockPageOnTop(appContext));
            // isRunning chooses the personal notification when true and the chat-list notification
            // when false.
            boolean isRunning = AppStateUtil.isAppRunningForeground(appContext, TAG);
            if (16L != incomingmsg.msgFlag) {
                ChatVibrateHelper.vibrateForMessage(this, data, chatGroup, groupType);
            } else {
                Logger.debug(TAG, "offline msg . no vibrate . msgId = " + jucoreId);
            }

            // The key is the chatter name for one-to-one chats. Otherwise it is the group id cast
            // to int and made absolute: "4294967297" casts to 1, giving "1". "2147483648" casts to
            // Integer.MIN_VALUE, which Math.abs leaves negative. The key is later passed to
            // Integer.parseInt; a key that is no int (a nickname) takes its id from notificationIds.
            String notificationId;
            if (isRunning) {
            	if (groupType == 0 )
            		notificationId = data.chatterName;
            	else 
            		notificationId = Math.abs((int)Long.parseLong(chatGroup.groupId)) + "";
                // For types 18 and 0, shouldSuppress receives the type as text, for example "18",
                // together with the key. It can drop the notification before anything is built.
                if (18 == data.messageType || 0 == data.messageType) {
                	if (PushMessageFormatter.shouldSuppress(data.messageType + "" , notificationId)) {
                		return;
                	}
                }
                // showPersonalNotification fills notificationBuilder. A false return means no
                // builder was prepared for this message, so the method returns without posting.
                if (!showPersonalNotification(notificationId, name, data, groupType, myKexinId,
                        groupId, chatterId, ringtoneHelper, data.kexinId, incomingmsg)) {
                    logDebug("abort showNotification, off personal notification");
                    return;
                }
                
                // A key seen before keeps its id, and a new key takes the next counter value.
                // Every key gets an entry, but only non-numeric keys use it. For example, "abc" is
                // posted as 3, while the group key "42" is posted as 42.
                if (notificationIds.containsKey(notificationId)) {
                    int key = notificationIds.get(notificationId);
                } else {
                    nextNotificationId++;
                    int key = nextNotificationId;
                    notificationIds.put(notificationId, key);
                }

                // The same id is cancelled and then posted again, so each chat keeps one
                // notification showing its latest message.
                if (null != notificationManager) {

                	notificationManager.cancel(toNotificationId(notificationId));
                    notificationManager.notify(toNotificationId(notificationId), notificationBuilder.getNotification());
                }

            } else if (!backGround
                    && !(AppPackageUtil.isCmnApp(appContext) && inDialog)) {
            	
            	if (groupType == 0 )
            		notificationId = data.chatterName;
            	else 
            		notificationId = Math.abs((int)Long.parseLong(chatGroup.groupId)) + "";
                // Unlike the personal path, this one does not consult shouldSuppress.
                // showChatNotification raises unreadCounts even when it later returns false.
                if (!showChatNotification(notificationId, name, data, groupType, myKexinId, groupId,
                        chatterId, ringtoneHelper, data.kexinId, incomingmsg)) {
                    logDebug("abort showNotification, off personal notification");
                    return;
                }
                if (notificationIds.containsKey(notificationId)) {
                    int key = notificationIds.get(notificationId);
                } else {
                    nextNotificationId++;
                    int key = nextNotificationId;
                    notificationIds.put(notificationId, key);
                }

                if (null != notificationManager) {
                	notificationManager.cancel(toNotificationId(notificationId));
                    notificationManager.notify(toNotificationId(notificationId), notificationBuilder.getNotification());
                }
            }
        }
    }

    /**
     * Numeric keys become the id directly: "12" gives 12 and "-5" gives -5. Other keys fall back
     * to notificationIds, and that value is unboxed, so a non-numeric key must already be in the
     * map, as showMessageNotification ensures before each call.
     */
    private int toNotificationId(String notificationId) {
        try {
            return Integer.parseInt(notificationId);
        } catch (NumberFormatException e) {
            return notificationIds.get(notificationId);
        }
    }

    /**
     * The arguments arrive shifted from the caller's names: chatterId holds the notification key,
     * receiverKexinId the group id, and chatterName the sender's kexinId. Returns false when
     * NotificationHelper suppresses the message or buildNotificationText gives null. Returns true
     * once notificationBuilder holds the text, a tap that opens EmptyActivity, and any per-chat
     * sound.
     */
    private boolean showPersonalNotification(String chatterId, String name, ChatGroupMessage data,
            int groupType, String myKexinId, int groupId, String receiverKexinId,
            RingtoneHelper ringtoneHelper, String chatterName, IncomingMessage incomingmsg) {
        String msg = data.message;
        int messageType = data.messageType;
        boolean success = false;

        if (!NotificationHelper.isNotificationSuppressed(data, groupType, receiverKexinId,
                myKexinId)) {
            String title = buildNotificationText(messageType, msg, data, groupType, true,
                    receiverKexinId, myKexinId);

            if (title == null) {
                return false;
            }

            boolean isHideMode = SecuritySettings.isHideMode(appContext);

            // A new builder replaces the shared field on each call, so no sound or content from
            // the previous message carries over.
            createNotificationBuilder(title, isHideMode);

            notificationIntent = new Intent(this, EmptyActivity.class);

            // The key becomes the intent's data. Intent matching includes data, so PendingIntents
            // for different chats stay distinct even though all use request code 0, and
            // FLAG_UPDATE_CURRENT refreshes the one for the same chat.
            Uri chatterIdUri = Uri.parse(chatterId);
            notificationIntent.setData(chatterIdUri);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Sound is added only when shouldNotifyGroup allows it and the message is not offline
            // (flag 16).
            if (ringtoneHelper.shouldNotifyGroup(data, receiverKexinId, myKexinId, groupType)) {
                if (16L != incomingmsg.msgFlag) {
                    Logger.debug("Notification Sound", "msgId = " + data.jucoreMsgId);

                    ChatSettings chatSettings = new NotificationSettings()
                            .getNotificationForMessage(data, groupType, myKexinId, receiverKexinId);

                    // Group types 1 to 3 take groupRingtone and all other types take
                    // messageSoundId. Missing settings or an id of 0 leave the builder without an
                    // explicit sound.
                    if (1 == groupType || 2 == groupType || 3 == groupType) {
                        if ((chatSettings != null)
                                && (chatSettings.groupRingtone != 0)) {
                            notificationBuilder.setSound(PushMessageFormatter.getRingtoneUri(appContext,
                                    chatSettings.groupRingtone));
                        }
                    } else {
                        if ((chatSettings != null)
                                && (chatSettings.messageSoundId != 0)) {
                            notificationBuilder.setSound(PushMessageFormatter.getRingtoneUri(appContext,
                                    chatSettings.messageSoundId));
                        }
                    }
                }
            }

            setNotificationContent(title, isHideMode, contentIntent);

            // Auto-cancel makes a tap on the notification dismiss it as well as open the activity.
            notificationBuilder.setAutoCancel(true);

            success = true;
        }

        return success;
    }

    /**
     * Background counterpart of showPersonalNotification, with the same shifted argument meanings.
     * The tap opens ChatListViewActivity with extras that describe the chat, and the sound is one
     * fixed resource in this package for every chat, not the per-chat setting.
     */
    private boolean showChatNotification(String chatterId, String name, ChatGroupMessage data,
            int groupType, String myKexinId, int groupId, String receiverKexinId,
            RingtoneHelper ringtoneHelper, String chatterName, IncomingMessage incomingmsg) {
        String msg = data.message;
        int messageType = data.messageType;
        boolean success = false;
        int unreadCount = 0;

        // Counted by the sender's kexinId before the suppression check, so suppressed messages are
        // counted too. A first message stores 1 and the next stores 2.
        if (unreadCounts.containsKey(chatterName)) {
            unreadCount = unreadCounts.get(chatterName);
        }

        unreadCount++;

        unreadCounts.put(chatterName, unreadCount);

        if (!NotificationHelper.isNotificationSuppressed(data, groupType, receiverKexinId,
                myKexinId)) {
            String title = buildNotificationText(messageType, msg, data, groupType, false,
                    receiverKexinId, myKexinId);

            if (title == null) {
                return false;
            }

            boolean isHideMode = SecuritySettings.isHideMode(appContext);

            createNotificationBuilder(title, isHideMode);

            notificationIntent = new Intent(this, ChatListViewActivity.class);

            Uri chatterIdUri = Uri.parse(chatterId);
            notificationIntent.setData(chatterIdUri);
            notificationIntent.putExtra("from", false);
            notificationIntent.putExtra("groupType", groupType);
            notificationIntent.putExtra("groupId", receiverKexinId);
            // myKexinId, the group owner id, must parse as a long, or NumberFormatException is
            // thrown before anything is posted. For groupType 10 the same value is also sent as
            // myVirtualNumber.
            notificationIntent.putExtra("groupOwnerId", Long.parseLong(myKexinId));
            notificationIntent.putExtra("chatGroupId", groupId);
            if (10 == groupType) {
                notificationIntent.putExtra("myVirtualNumber", Long.parseLong(myKexinId));
            }

            notificationIntent.putExtra("fromNotification", true);

            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            if (ringtoneHelper.shouldNotifyGroup(data, receiverKexinId, myKexinId, groupType)) {
                if (16L != incomingmsg.msgFlag) {
                    Logger.debug("Notification Sound", "msgId = " + data.jucoreMsgId);
                    notificationBuilder.setSound(Uri.parse("android.resource://"
                            + this.getPackageName() + "/2131099691"));
                }
            }

            setNotificationContent(title, isHideMode, contentIntent);

            notificationBuilder.setAutoCancel(true);

            success = true;
        }

        return success;
    }

    /**
     * NotificationHelper.getNotificationInfo may return per-chat settings. A custom text that is
     * neither null nor "default" replaces the built title: notificationText for types 0 and 10,
     * groupNotificationText for types 1 to 3. Without settings, or with "default",
     * buildNotificationTitle supplies the text, and both routes pass through
     * formatNotificationText. Callers treat a null result as a reason to post nothing.
     */
    private String buildNotificationText(int messageType, String msg, ChatGroupMessage data,
            int groupType, boolean isFriend, String receiverKexinId, String myKexinId) {

        String title;
        ChatSettings chatSettings = NotificationHelper.getNotificationInfo(data.chatterName,
                receiverKexinId, groupType, myKexinId);

        if (chatSettings == null) {
            title =  PushMessageFormatter.formatNotificationText(appContext, buildNotificationTitle(messageType, msg, data));
        } else {
            if (groupType == 0) {
                if (chatSettings.notificationText != null && !"default".equals(chatSettings.notificationText)) {
                    title = chatSettings.notificationText;
                } else {
                    title = buildNotificationTitle(messageType, msg, data);
                }
            } else if (1 == groupType || 2 == groupType || 3 == groupType) {
                if (chatSettings.groupNotificationText != null && !"default".equals(chatSettings.groupNotificationText)) {
                    title = chatSettings.groupNotificationText;
                } else {
                    title = buildNotificationTitle(messageType, msg, data);
                }
            } else if (10 == groupType) {
                if (chatSettings.notificationText != null && !"default".equals(chatSettings.notificationText)) {
                    title = chatSettings.notificationText;
                } else {
                    title = buildNotificationTitle(messageType, msg, data);
                }
            } else {
                title = buildNotificationTitle(messageType, msg, data);
            }
            
            title =  PushMessageFormatter.formatNotificationText(appContext, title);
        }

        return title;
    }

    /**
     * Starts from the raw message and replaces it by type, so types missing from the switch keep
     * the raw text. Types other than 100, 102 and 104 need data.kexinId to parse as a long. When
     * the app is foreground, the "offline receive" strings use chatterName; otherwise the strings
     * use the display name resolved by ChatTitleResolver.
     */
    private String buildNotificationTitle(int messageType, String msg, ChatGroupMessage data) {
        String title = msg;
        String systemTitle = null;
        boolean foreground = AppStateUtil.isAppRunningForeground(appContext, TAG);

        if (100 != messageType && 104 != messageType && 102 != messageType) {
            String displayName = ChatTitleResolver.resolveFriendName(AppDataManager.peekInstance(),
                    Long.parseLong(data.kexinId), data.chatterName);
            switch (messageType) {
                case 0:
                case 17:
                    if (foreground) {
                        title = getString(R.string.kexin_pushmsg_offline_receive_msg, data.chatterName);
                    } else {
                        title = getString(R.string.chat_tip_message_lock_3, displayName);
                    }
                    break;
                case 2:
                    if (foreground) {
                        // When requestSaveFlag is not 0, a photo gets the generic message text
                        // instead of the photo text, in both foreground and background.
                        if (0 == data.requestSaveFlag) {
                            title = getString(R.string.kexin_pushmsg_offline_receive_photo, data.chatterName);
                        } else {
                            title = getString(R.string.kexin_pushmsg_offline_receive_msg, data.chatterName);
                        }
                    } else {
                        if (0 == data.requestSaveFlag) {
                            title = getString(R.string.chat_top_notification_photo, displayName);
                        } else {
                            title = getString(R.string.kexin_pushmsg_offline_receive_msg, data.chatterName);
                        }
                    }
                    break;
                case 3:
                    if (foreground) {
                        title = getString(R.string.kexin_pushmsg_offline_receive_location, data.chatterName);
                    } else {
                        title = getString(R.string.chat_top_notification_location, displayName);
                    }
                    break;
                case 4:
                    if (foreground) {
                        title = getString(R.string.kexin_pushmsg_offline_receive_contact, data.chatterName);
                    } else {
                        title = getString(R.string.chat_top_notification_contact, displayName);
                    }
                    break;
                case 5:
                    if (foreground) {
                        title = getString(R.string.kexin_pushmsg_offline_receive_video, data.chatterName);
                    } else {
                        title = getString(R.string.chat_top_notification_video, displayName);
                    }
                    break;
                case 6:
                	if (foreground) {
                        title = getString(R.string.kexin_pushmsg_offline_receive_gift, data.chatterName);
                    } else {
                        title = getString(R.string.chat_top_notification_gift, displayName);
                    }
                    break;
                // The circle system types share one fixed text that carries no name.
                case 11:
                case 1101:
                case 1102:
                case 1103:
                case 1104:
                    title = getString(R.string.chat_top_notification_circle_system_msg);
                    break;
                case 18:
                    if (foreground) {
                        title = getString(R.string.kexin_pushmsg_offline_receive_voice, data.chatterName);
                    } else {
                        title = getString(R.string.chat_top_notification_talk, displayName);
                    }
                    break;
                case 60:
                	if (foreground) {
                        title = getString(R.string.kexin_pushmsg_offline_receive_note, data.chatterName);
                    } else {
                        title = getString(R.string.chat_top_notification_note, displayName);
                    }
                    break;
                case 61:
                    if (foreground) {
                        title = getString(R.string.kexin_pushmsg_offline_receive_document, data.chatterName);
                    } else {
                        title = getString(R.string.chat_top_notification_document, displayName);
                    }
                    break;
                default:
                    break;
            }
            title = chooseOfflineText(foreground, title);
        } else {
            // Reached only for 100, 102 and 104, so one of the three cases below always sets
            // systemTitle. The name here is the formatted kexinId, not a friend name.
            String displayName = PhoneNumberUtils.formatDisplay(data.kexinId);
            switch (messageType) {
                case 100:
                    systemTitle = getString(R.string.chat_tip_message_lock_3, displayName);
                    break;
                case 102:
                    systemTitle = getString(R.string.chat_top_notification_photo, displayName);
                    break;
                case 104:
                    systemTitle = getString(R.string.chat_top_notification_talk, displayName);
                    break;
                default:
                    break;
            }

            title = chooseOfflineText(foreground, systemTitle);
        }

        return title;
    }

    /**
     * Only the cmn app in the foreground swaps the text for its fixed offline string. Every other
     * case returns msg unchanged, so a built photo title stays as it is.
     */
    private String chooseOfflineText(boolean foreground, String msg) {
        if (AppPackageUtil.isCmnApp(appContext)) {
            if (foreground) {
                String offlineText = appContext.getString(R.string.cmn_pushmsg_offline_receive_msg);
                msg = offlineText;
            }

            return msg;
        } else {
            return msg;
        }
    }

    /**
     * Removes one chatter's count, so that chatter's next background message starts again at 1.
     * The key must match the value passed as chatterName to showChatNotification, which is the
     * sender's kexinId.
     */
    public void clearUnreadCount(String kexinId) {
        unreadCounts.remove(kexinId);
    }

    protected void logWarning(String string) {
        Logger.warn(TAG, string);

    }

    protected void logDebug(String string) {
        Logger.debug(TAG, string);
    }

    /**
     * Hide mode uses a blank icon. Both variants set the ticker to the title and the time to the
     * current moment.
     */
    @SuppressWarnings("deprecation")
    private void createNotificationBuilder(String title, boolean isHideMode) {

        if (isHideMode) {
            notificationBuilder = new Notification.Builder(appContext)
                    .setSmallIcon(R.drawable.welcome_blank_icon32).setTicker(title)
                    .setWhen(System.currentTimeMillis());
        } else {
            notificationBuilder = new Notification.Builder(appContext)
                    .setSmallIcon(R.drawable.msg_notification_icon).setTicker(title)
                    .setWhen(System.currentTimeMillis());
        }
    }

    /**
     * Hide mode leaves the content title empty so only the text shows. Otherwise the app name
     * string is the title and the message text sits below it.
     */
    @SuppressWarnings("deprecation")
    private void setNotificationContent(String title, boolean isHideMode,
            PendingIntent contentIntent) {
        if (isHideMode) {
            notificationBuilder.setContentTitle(null).setContentText(title)
                    .setContentIntent(contentIntent);
        } else {
            notificationBuilder.setContentTitle(appContext.getString(R.string.cysano))
                    .setContentText(title).setContentIntent(contentIntent);
        }
    }

}
