/*
 * Runs one-to-one voice call signalling. Outgoing signals are JSON arrays stored under key "2" in
 * a message's meta field and sent through the Jucore message layer; incoming ones are parsed in
 * onCallMessageFrom, which updates call state and calls back into whichever call screen is
 * current. Session, stream, node and peer-address ids and both AES keys sit in static fields that
 * every caller shares; init and setDelegateToNil reset them. The usual flow is to create or join a
 * session, create the voice stream with a fresh AES key, send that key encrypted for the peer, and
 * subscribe to the peer's stream once the peer's key is known. setDelegate sets the jucore field
 * that the stream methods use without fetching it again.
 */
package ws.cysano.im.ui.call;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtUser;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.database3.CallLogDb;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.calllog.CallRecord;
import ws.cysano.im.model.chat.ChatCallState;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendInviteSender;
import ws.cysano.im.model.gesture.SecuritySettings;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

/**
 * Singleton reached through getInstance. Most call parameters are static, so they are shared by
 * all code that touches this class, not only by the instance.
 */
public class CallMsgManage {
    public static final String TAG = "kexinVoip";
    private static CallMsgManage instance = null;
    /**
     * Current call session id. It is 0 after init and -1 after setDelegateToNil. Incoming session
     * ids are compared against it to decide whether a signal belongs to this call. When both sides
     * dial each other at once, the side holding the larger id switches to the smaller one.
     */
    public static long call_sessionID = 0;
    /**
     * The peer's voice stream id, read from index 1 of invite, confirm and reconnect arrays. It is
     * the stream subscribed to, played and paused, and the key that looks up a cached key in
     * tempAESKeyDic.
     */
    public static long other_streamID = 0;
    /**
     * Own voice stream id. startRecording and unMutePlay skip it when it is -1, while
     * stopRecording, mutePlay, holdStream and unHoldStream skip it only when it is 0.
     */
    public static long self_streamID = 0;
    public static int self_NodeID = 0;
    public static int other_NodeID = 0;
    /**
     * High half of the peer's address, read from index 3 of incoming arrays. It is passed with
     * addressID_L to SubscribeVoiceStream.
     */
    public static long addressID_H = 0;
    public static long addressID_L = 0;
    /**
     * Own stream key, generated in createStream. It is sent as Base64 text encrypted for the peer,
     * and a null value stops the Confirm and AESKEY signals before anything is sent.
     */
    public static byte[] selfAES128Key = null;
    /**
     * Peer's stream key, recovered by Base64-decoding, decrypting and Base64-decoding again.
     * subscribeStream subscribes only once this is non-null.
     */
    public static byte[] otherAES128Key = null;
    /**
     * mNeedRemedy and the three fields below are only written here, by setCallRemedyParams and
     * clearCallRemedyParams.
     */
    public static boolean mNeedRemedy = false;
    public static IncomingMessage mCallAESKeyCmd = null;
    public static Context mParamContext = null;
    public static IJucoreServiceCallback mParamJucoreServiceCB = null;
    /**
     * When true, OnStreamJoin creates the own stream. Sending ErConn and receiving 2_8 set it to
     * false, so a stream join after a reconnect does not create a second stream.
     */
    public boolean needResponseStreamJoin;
    public Jucore jucore;
    /**
     * Set true once the own key signal has been sent. In the simultaneous-call branch of
     * onCallMessageFrom it decides whether sessions are resolved at once or later through
     * checkIfReceiveCallInvite.
     */
    public boolean hasSendCallInvite;
    /**
     * Only read, in the end-call branch, where true skips recording the ended stream id.
     */
    public boolean notInsertMissedCall;
    /**
     * Set when the peer's invite arrives while this side is dialing the same peer. OnSessionJoin
     * then subscribes instead of creating a stream, and sending the key triggers the deferred
     * auto-answer check.
     */
    public boolean receiveInviteSignal;
    // 是否拒绝下一次来电信号
    public boolean refuseNextCallSignal;
    /**
     * Encrypted keys that arrived for streams other than the current one, keyed by stream id and
     * holding the still-encoded string. subscribeStream looks up other_streamID here when no peer
     * key is set, and a later key for the same id overwrites the earlier one.
     */
    public static HashMap<Long, String> tempAESKeyDic = new HashMap<Long, String>();
    /**
     * Node ids, with no duplicates. getSelfNodeID adds the own id once, and the reconnect methods
     * remove it again.
     */
    public ArrayList<Integer> nodeIDMutArray = new ArrayList<Integer>();
    /**
     * Cancelled and set to null when a 2_7 or 2_8 reconnect signal arrives.
     */
    public Timer nodeRosterRemove_T;

    /**
     * One-shot flag, re-armed by setDelegate, so that sending the key runs
     * checkIfReceiveCallInvite at most once per call setup.
     */
    public boolean needCheckAutoAnswer;
    // 临时存储接收通话邀请时的json数据
    public JSONArray tempjsonArray;

    /**
     * The ints carried here are not the wire codes. sendCallSignal switches on the constants and
     * writes its own code strings, so CallInvite_Type_AutoRefuse (11) goes out as "2_10" and
     * CallInvite_Type_RErConn (12) as "2_11".
     */
    public static enum enum_CallInvite {
        // 拨打方发出"拨打"的通知
        CallInvite_Type_Invite(1),
        // 接收方发出"拒绝"的通知
        CallInvite_Type_Refuse(2),
        // 接收方发出"接听"的通知
        CallInvite_Type_Confirm(3),
        // 挂断通知
        CallInvite_Type_Endcall(4),
        // 保持通话
        CallInvite_Type_Hold(5),
        // 顺延通话
        CallInvite_Type_unHold(6),
        // 双方交换Key
        CallInvite_Type_AESKEY(7),
        // 拨打方通话过程中断线重连的命令
        CallInvite_Type_ErConn(8),
        // 接听方通话过程中断线重连的命令
        CallInvite_Type_EeConn(9),
        // 提醒用户有未接电话
        CallInvite_Type_PushEndCall(10),
        // 自动拒接来电
        CallInvite_Type_AutoRefuse(11),
        // 接通前，拨打方异常重连
        CallInvite_Type_RErConn(12),
        // 发出全程回执
        CallInvite_Type_SendRoundTrip(13),
        // 确认全程回执
        CallInvite_Type_ConfirmRoundTrip(14),
        //唤起应用(远程接听)  接听方是否是点应用图标进入的应用，接听方命令
        CallInvite_Type_BeActiveAsk(15),
        //回答唤起应用，远程接听方命令
        CallInvite_Type_BeactiveAnswer(16),
        //正在来电通话时，已有通话，拨打方回执
        CallInvite_Type_RefuseNoBusy(17);

        private int type;

        private enum_CallInvite(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Synchronized lazy creation. init resets the static call fields only when the instance is
     * first created, not on later calls.
     */
    public static synchronized CallMsgManage getInstance() {
        if (instance == null) {
            instance = new CallMsgManage();
            init();
        }
        return instance;
    }

    /**
     * Resets the ids to 0 and the keys to null, and empties the key cache. Unlike
     * setDelegateToNil, it leaves tempjsonArray and the node list alone.
     */
    static void init() {
        call_sessionID = 0;
        other_streamID = 0;
        self_streamID = 0;
        self_NodeID = 0;
        other_NodeID = 0;
        addressID_H = 0;
        addressID_L = 0;
        selfAES128Key = null;
        otherAES128Key = null;
        tempAESKeyDic.clear();
    }

    private Activity activity;

    /**
     * A null argument keeps the previously stored activity. The per-call flags are always reset,
     * but notInsertMissedCall and the static ids are left as they are.
     */
    public void setDelegate(Activity activitys) {
        if (activitys != null) {
            activity = activitys;
        }
        jucore = Jucore.getInstance();

        needResponseStreamJoin = true;

        hasSendCallInvite = false;

        receiveInviteSignal = false;

        refuseNextCallSignal = false;

        needCheckAutoAnswer = true;

        tempjsonArray = null;
    }

    /**
     * Once this runs, branches that check the activity for null skip their screen callbacks.
     */
    public void removeDelegate() {
        activity = null;
    }

    /**
     * Marks every id with -1 rather than 0, so an incoming signal carrying a real id no longer
     * matches the finished call. It also drops both keys, the deferred invite array, the node list
     * and cached keys.
     */
    public void setDelegateToNil() {
        Logger.debug(TAG, "电话相关参数重置");
        call_sessionID = -1;
        other_streamID = -1;
        self_streamID = -1;
        self_NodeID = -1;
        other_NodeID = -1;
        addressID_H = -1;
        addressID_L = -1;
        selfAES128Key = null;
        otherAES128Key = null;

        tempjsonArray = null;
        nodeIDMutArray.clear();
        tempAESKeyDic.clear();

    }

    /**
     * A null str does nothing. Any other value sets the remedy flag and stores the callback and
     * context, and only "2_0" also stores the command.
     */
    public static void setCallRemedyParams(String str, IncomingMessage cmd,
                                           IJucoreServiceCallback callback, Context context) {
        if (str != null) {
            mNeedRemedy = true;
            mParamJucoreServiceCB = callback;
            mParamContext = context;
            if (str.equals("2_0")) {
                mCallAESKeyCmd = cmd;
            }
        }
    }

    public static void clearCallRemedyParams() {
        mNeedRemedy = false;
        mCallAESKeyCmd = null;
        mParamContext = null;
        mParamJucoreServiceCB = null;
    }

    /**
     * Builds one signal and sends it to destUserId. The first switch fills the type-specific
     * fields, then the message id and own user id are appended, the array is wrapped as {"2":
     * [...]} plus a trailing NUL, and a second switch picks the third SendMsgToUser argument.
     * Confirm and AESKEY return before sending when no own key exists.
     */
    public void sendCallSignal(long destUserId, enum_CallInvite inviteType) {
        Logger.debug(TAG, "***发送消息给：：：  " + destUserId);
        jucore = Jucore.getInstance();
        // The content text ends with a NUL character, and getBytes keeps it, so msgContentLen
        // counts it.
        String tmpStr = "Call Invite\0";
        int DtMsg_Len = tmpStr.length();

        JSONArray arrKeys = new JSONArray();
        DtMessage invite = new DtMessage();
        invite.enumMsgType = 6;
        invite.pUTF8_Content = tmpStr.getBytes();
        invite.msgContentLen = tmpStr.getBytes().length;
        // The id is allocated before the array is built because it is appended after the
        // type-specific fields.
        invite.msgId = jucore.getMessageInstance().AllocMessageID();

        AppDataManager appDataManager = AppDataManager.peekInstance();

        String metaInfo = null;
        switch (inviteType) {
            case CallInvite_Type_Invite:
                Logger.debug(TAG, "***localAddressID ****" + 0);
                // Own address halves come from the shared network settings, so the peer can
                // address this side when it subscribes.
                long h = appDataManager.getNetworkSettings().addressIdHigh;
                long l = appDataManager.getNetworkSettings().addressIdLow;


                // Invite layout: code, own stream, session, address high, address low, own node,
                // then message id and sender. The receiver reads indices 1 to 5 in this order.
                arrKeys.put("2_1");
                arrKeys.put(self_streamID);
                arrKeys.put(call_sessionID);
                arrKeys.put(h);
                arrKeys.put(l);
                arrKeys.put(self_NodeID);

                Logger.debug(TAG, "发送电话邀请::" + arrKeys.toString() + " self_streamID=" + self_streamID);

                AnalyticsReporter.sendEvent(activity, "Call Voip", "call_voip_start_sender", null, 0L);

                break;
            case CallInvite_Type_Refuse:
                arrKeys.put("2_3");
                arrKeys.put(other_streamID);
                arrKeys.put(call_sessionID);
                break;
            case CallInvite_Type_Confirm:
                // Without an own key no confirm can carry one, so the method returns and nothing
                // is sent.
                if (selfAES128Key == null) {
                    Logger.error("CallInvite_Type_AESKEY", "selfAES128Key empty!");
                    return;
                }
                h = appDataManager.getNetworkSettings().addressIdHigh;
                l = appDataManager.getNetworkSettings().addressIdLow;

                // Key encoding is raw bytes to Base64 text, then encrypted for destUserId, then
                // Base64 again. Receivers undo this as decode, decrypt, decode.
                CryptoKeyManager aes = new CryptoKeyManager();
                String base64_key1 = Base64.encodeToString(selfAES128Key, Base64.NO_WRAP);
                byte[] aesKey1 = aes.encrypt(destUserId, (base64_key1.getBytes()));
                String aesKey1Str = Base64.encodeToString(aesKey1, Base64.NO_WRAP);

                // Confirm puts the session last, at index 6. The 2_2 handler compares getLong(6)
                // with its own session before accepting the peer's stream and key.
                arrKeys.put("2_2");
                arrKeys.put(self_streamID);
                arrKeys.put(aesKey1Str);
                arrKeys.put(h);
                arrKeys.put(l);
                arrKeys.put(self_NodeID);
                arrKeys.put(call_sessionID);

                Logger.debug(TAG, "step -> 接听方发送确认接听电话::" + arrKeys.toString());

                break;
            case CallInvite_Type_AESKEY:
                if (selfAES128Key == null) {
                    Logger.error("CallInvite_Type_AESKEY", "selfAES128Key empty!");
                    return;
                }
                //经过Base64编码，再为对方加密后的AES 128密钥
                String base64_key = Base64.encodeToString(selfAES128Key, Base64.NO_WRAP);
                CryptoKeyManager aes1 = new CryptoKeyManager();
                byte[] aesKeyBytes = aes1.encrypt(destUserId, (base64_key.getBytes()));
                // An empty or failed encryption returns before sending, so hasSendCallInvite stays
                // false and the auto-answer check does not run.
                if (aesKeyBytes == null || aesKeyBytes.length == 0) {
                    Logger.error("CallInvite_Type_AESKEY", "aesKey1 empty!");
                    return;
                }
                String aesKey = Base64.encodeToString(aesKeyBytes, Base64.NO_WRAP);
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < selfAES128Key.length; i++) {
                    buf.append((selfAES128Key[i]) + " ");
                }
                Logger.debug(TAG, "*****发送的aeskey长度******" + selfAES128Key.length);
                // Key signal layout: code, own stream, encrypted key. The 2_0 handler matches
                // index 1 against its other_streamID.
                arrKeys.put("2_0");
                arrKeys.put(self_streamID);
                arrKeys.put(aesKey);
                break;
            case CallInvite_Type_Endcall:
                arrKeys.put("2_4");
                arrKeys.put(self_streamID);
                arrKeys.put(call_sessionID);
                Logger.debug(TAG, "step -> 拨打方/接听方 EndCall 命令::" + arrKeys.toString());

                AnalyticsReporter.sendEvent(activity, "Call Voip", "call_voip_end_sender", null, 0L);

                break;
            case CallInvite_Type_Hold:
                arrKeys.put("2_5");
                Logger.debug(TAG, "step -> 拨打方/接听方 Hold 命令。");
                break;
            case CallInvite_Type_unHold:
                arrKeys.put("2_6");
                Logger.debug(TAG, "step -> 拨打方/接听方 unHold 命令。");
                break;

            // Reconnect from the caller during a call: the session sits at index 2 and the
            // encrypted key at index 6, which is where the 2_7 handler reads them.
            case CallInvite_Type_ErConn:
                h = appDataManager.getNetworkSettings().addressIdHigh;
                l = appDataManager.getNetworkSettings().addressIdLow;

                CryptoKeyManager aes2 = new CryptoKeyManager();
                base64_key1 = Base64.encodeToString(selfAES128Key, Base64.NO_WRAP);
                aesKey1 = aes2.encrypt(destUserId, base64_key1.getBytes());
                aesKey1Str = Base64.encodeToString(aesKey1, Base64.NO_WRAP);

                arrKeys.put("2_7");
                arrKeys.put(self_streamID);
                arrKeys.put(call_sessionID);
                arrKeys.put(h);
                arrKeys.put(l);
                arrKeys.put(self_NodeID);
                arrKeys.put(aesKey1Str);


                Logger.debug(TAG, "step -> 拨打方通话中断线重连成功后，给接听方发送命令。");

                break;
            // Reconnect from the callee: code, own stream, encrypted key, address halves, own
            // node.
            case CallInvite_Type_EeConn:
                h = appDataManager.getNetworkSettings().addressIdHigh;
                l = appDataManager.getNetworkSettings().addressIdLow;

                CryptoKeyManager aes3 = new CryptoKeyManager();
                base64_key1 = Base64.encodeToString(selfAES128Key, Base64.NO_WRAP);
                aesKey1 = aes3.encrypt(destUserId, (base64_key1.getBytes()));
                aesKey1Str = Base64.encodeToString(aesKey1, Base64.NO_WRAP);

                arrKeys.put("2_8");
                arrKeys.put(self_streamID);
                arrKeys.put(aesKey1Str);
                arrKeys.put(h);
                arrKeys.put(l);
                arrKeys.put(self_NodeID);

                Logger.debug(TAG, "step -> 接听方通话中断线重连成功后，给拨打方发送命令。");
                break;
            // Same layout as an invite but with code "2_11", so the receiver can update its
            // parameters before answering; its handler reads indices 1 to 5 as the invite handler
            // does.
            case CallInvite_Type_RErConn:
                h = appDataManager.getNetworkSettings().addressIdHigh;
                l = appDataManager.getNetworkSettings().addressIdLow;


                arrKeys.put("2_11");
                arrKeys.put(self_streamID);
                arrKeys.put(call_sessionID);
                arrKeys.put(h);
                arrKeys.put(l);
                arrKeys.put(self_NodeID);

                Logger.debug(TAG, "step -> 拨打方接通前断线重连成功后，重新发出电话邀请::" + arrKeys.toString());
                break;
            // Carries no fields beyond the code. At send time its message type is changed from 6
            // to 7.
            case CallInvite_Type_PushEndCall:
                arrKeys.put("2_9");
                Logger.debug("TAG", "step -> 为了提醒用户有未接电话，给其发送一条push消息。");
                break;

            case CallInvite_Type_AutoRefuse:
                arrKeys.put("2_10");
                Logger.debug(TAG, "step -> 接听方发送拒接电话的命令::" + arrKeys.toString());
                break;
            // Round-trip probe with the session id; the peer answers with 2_13 automatically.
            case CallInvite_Type_SendRoundTrip:
                arrKeys.put("2_12");
                arrKeys.put(call_sessionID);
                Logger.debug(TAG, "step -> 拨打方/接听方 发出全程回执::" + arrKeys.toString());
                break;
            case CallInvite_Type_ConfirmRoundTrip:
                arrKeys.put("2_13");
                arrKeys.put(call_sessionID);
                Logger.debug(TAG, "step -> 拨打方/接听方 回答全程回执::" + arrKeys.toString());
                break;
            case CallInvite_Type_BeActiveAsk:
                arrKeys.put("2_14");
                Logger.debug(TAG, "step -> 接听方是否是点app图标进入应用。");
                break;
            case CallInvite_Type_BeactiveAnswer:
                arrKeys.put("2_15");
                Logger.debug(TAG, "step -> 远程来电时，点app图标进入应用，需要重新唤出接听界面。");
                break;
            case CallInvite_Type_RefuseNoBusy:
                arrKeys.put("2_16");
                Logger.debug(TAG, "step -> 拨打方无须再次询问。");
                break;
            default:
                Logger.debug(TAG, "step -> 异常发送消息。");

                break;
        }
        // Every signal gets these two trailing fields, so a Hold goes out as ["2_5", msgId,
        // selfUserId].
        arrKeys.put(invite.msgId);
        arrKeys.put(jucore.getSessionInstance().GetSelfUserID());
        JSONObject metaJsonRoot = new JSONObject();

        // If put fails, the root object stays empty and "{}" is still sent.
        try {
            metaJsonRoot.put("2", arrKeys);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        metaInfo = metaJsonRoot.toString();

        metaInfo += "\0";
        Logger.debug(TAG, "************sendCallSignal发送json的内容**********" + metaInfo);
        invite.pUTF8_Meta = (metaInfo).getBytes();
        invite.msgMetaLen = invite.pUTF8_Meta.length;

        // Each signal type passes its own fixed third argument to SendMsgToUser; the values are
        // passed through as written.
        switch (inviteType) {
            // Send
            case CallInvite_Type_Invite:
                jucore.getMessageInstance().SendMsgToUser(destUserId, invite, 513);
                break;
            case CallInvite_Type_Refuse:
                jucore.getMessageInstance().SendMsgToUser(destUserId, invite, 768);
                break;
            case CallInvite_Type_Confirm:
                jucore.getMessageInstance().SendMsgToUser(destUserId, invite, 256);
                break;
            case CallInvite_Type_Endcall:
                jucore.getMessageInstance().SendMsgToUser(destUserId, invite, 768);
                break;
            case CallInvite_Type_Hold:
            case CallInvite_Type_unHold:
                jucore.getMessageInstance().SendMsgToUser(destUserId, invite, 768);
                break;
            // After sending the key, marks the invite as sent. The first time only, and only when
            // the peer's invite has already arrived, resolves the simultaneous call from the
            // stored tempjsonArray.
            case CallInvite_Type_AESKEY:
                jucore.getMessageInstance().SendMsgToUser(destUserId, invite, 768);
                hasSendCallInvite = true;
                if (needCheckAutoAnswer) {
                    needCheckAutoAnswer = false;
                    if (receiveInviteSignal)
                        checkIfReceiveCallInvite();
                }
                break;
            case CallInvite_Type_ErConn:
                // Clears needResponseStreamJoin before sending so OnStreamJoin does not create
                // another stream after the reconnect.
                needResponseStreamJoin = false;
                jucore.getMessageInstance().SendMsgToUser(destUserId, invite, 512);
                break;
            case CallInvite_Type_EeConn:
                jucore.getMessageInstance().SendMsgToUser(destUserId, invite, 512);
                break;
            case CallInvite_Type_PushEndCall:
                invite.enumMsgType = 7;
                jucore.getMessageInstance().SendMsgToUser(destUserId, invite, 1);
                break;
            case CallInvite_Type_RErConn:
                jucore.getMessageInstance().SendMsgToUser(destUserId, invite, 512);
                break;
            case CallInvite_Type_AutoRefuse:
                jucore.getMessageInstance().SendMsgToUser(destUserId, invite, 512);
                break;
            case CallInvite_Type_SendRoundTrip:
                jucore.getMessageInstance().SendMsgToUser(destUserId, invite, 768);
                break;
            case CallInvite_Type_ConfirmRoundTrip:
                jucore.getMessageInstance().SendMsgToUser(destUserId, invite, 768);
                break;
            case CallInvite_Type_BeActiveAsk:
                jucore.getMessageInstance().SendMsgToUser(destUserId, invite, 512);
                break;
            case CallInvite_Type_BeactiveAnswer:
                jucore.getMessageInstance().SendMsgToUser(destUserId, invite, 512);
                break;
            case CallInvite_Type_RefuseNoBusy:
                jucore.getMessageInstance().SendMsgToUser(destUserId, invite, 768);
                break;
            default:
                break;
        }
    }

    /**
     * Parses the meta JSON and dispatches on the code at index 0. A parse failure leaves fromUser,
     * jsonArray or type null, and the guard below drops the message. Most branches compare
     * incoming stream and session ids with the static fields to tell the current call from stale
     * ones, and route screen updates by the activity's class name.
     */
    public void onCallMessageFrom(IncomingMessage msg, Context context,
                                  IJucoreServiceCallback JucoreServiceCB) {
        DtUser fromUser = null;
        JSONArray jsonArray = null;
        String type = null;
        try {
            fromUser = msg.fromUser;
            DtMessage inviteMsg = msg.msg;

            // Decodes the meta bytes with the platform default charset before JSON parsing.
            String metaInfo = new String(inviteMsg.pUTF8_Meta);

            JSONObject jsonObject;
            jsonObject = new JSONObject(metaInfo);

            jsonArray = jsonObject.getJSONArray("2");
            Logger.debug(TAG, "**********onCallMessageFrom**********" + jsonArray.toString());
            type = jsonArray.getString(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (fromUser == null || jsonArray == null || type == null) {
            return;
        }
        Logger.debug(TAG, "***收到消息，来自：：：  " + fromUser.userID);
        Logger.debug(TAG, "onCallMessageFrom type=" + type);
        // Incoming invite. A sender that is not a friend is ignored. Authority state 1 is handled
        // by call state and state 2 by an automatic refusal, and any other state does nothing.
        if (type.equals("2_1")) {
            ChatCallState currentUserInfo = AppDataManager.peekInstance()
                    .getNetworkSettings();
            Friend friend = AppStateUtil.findFriendById(fromUser.userID);

            if (friend != null) {
                int authorityState = AppStateUtil.getFriendAuthorityState((friend));
                if (authorityState == 1) {
                    Logger.debug(TAG, "step ->当前密码好友来电,根据实际情况判断");
                    AnalyticsReporter.sendEvent(activity, "Call Voip", "call_voip_start_receiver", null, 0L);

                    // Both sides are dialing each other: this side is dialing exactly this sender
                    // and has not been told to refuse the next call signal.
                    if (currentUserInfo.isDialing
                            && currentUserInfo.peerUserId == fromUser.userID && !refuseNextCallSignal) {
                        //拨打方和接听方同时互打无需客户提示，自动接听对方来电

                        Logger.debug(TAG, "******互打时对方的Id：：" + currentUserInfo.peerUserId);

                        receiveInviteSignal = true;
                        // Both invites are out, so session ids decide. Example: own 500 and
                        // incoming 480 gives 500 > 480, so this side stops recording, leaves and
                        // joins 480. Own 480 and incoming 500 keeps 480.
                        if (hasSendCallInvite) {
                            Logger.debug(TAG, "******收到电话邀请时自己已经发过电话请求**********");
                            try {
                                other_streamID = jsonArray.getLong(1);
                                long sessionId = jsonArray.getLong(2);
                                Logger.debug(TAG, "step -> 好友同时拨打，对Session进行取舍" + call_sessionID + "::::" + sessionId);
                                if (call_sessionID > sessionId) {
                                    Logger.debug(TAG, "step -> 停用自已的 sessionID.转接听方");
                                    stopRecording();
                                    leaveSession();
                                    call_sessionID = sessionId;
                                    joinCallSession();

                                    if (activity.getLocalClassName().contains("ui.call.CallActivity")) {
                                        ((CallActivity) activity).onAutoAnswer(call_sessionID);
                                    }
                                }
                                // The peer's address and node are stored whichever session wins.
                                addressID_H = jsonArray.getLong(3);
                                addressID_L = jsonArray.getLong(4);
                                other_NodeID = jsonArray.getInt(5);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            // This side has not sent its key yet. The invite is kept in
                            // tempjsonArray, and only while CallActivity is shown, so
                            // checkIfReceiveCallInvite can finish the resolution after the key is
                            // sent.
                            Logger.debug(TAG, "**********收到电话邀请时还没有发过电话请求**********");
                            if (activity != null && activity.getLocalClassName().contains("ui.call.CallActivity")) {
                                tempjsonArray = jsonArray;
                                ((CallActivity) activity).onAutoAnswerPrepare();
                            }
                        }
                    } else if (!currentUserInfo.isDialing && !currentUserInfo.inCall && !currentUserInfo.isRinging &&
                            !currentUserInfo.isInSystemCall && !currentUserInfo.isBusy) {
                        //正常的首次接收来电只能在前后台发起
                        Logger.debug(TAG, "step -> app在前后台，收到好友来电消息。");
                        ChatCallState u = AppDataManager.peekInstance()
                                .getNetworkSettings();
                        u.peerUserId = fromUser.userID;
                        u.isRinging = true;
                        try {
                            other_streamID = jsonArray.getLong(1);
                            call_sessionID = jsonArray.getLong(2);

                            addressID_H = jsonArray.getLong(3);
                            addressID_L = jsonArray.getLong(4);
                            other_NodeID = jsonArray.getInt(5);
                            addOtherNodeID();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        JucoreServiceCB.newVoipCallMessage(authorityState, friend);
                    } else {
                        Logger.debug(TAG, "******通话中  正在拨打时、正在接听时、已在app通话中、已在系统电话时收到来电消息时，自动拒接来电。*****");
                        sendCallSignal(friend.userId, enum_CallInvite.CallInvite_Type_AutoRefuse);
                        long temp_streamID = 0;
                        try {
                            temp_streamID = jsonArray.getLong(1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        boolean canAdd = true;
                        for (int i = 0; i < AppDataManager.peekInstance().callStreamIds.size(); i++) {
                            long temp = AppDataManager.peekInstance().callStreamIds.get(i);
                            if (temp == temp_streamID)
                                break;
                        }
                        if (canAdd)
                            AppDataManager.peekInstance().callStreamIds.add(temp_streamID);

                        // Start time is the local time at receipt, formatted as text for the call
                        // record.
                        SimpleDateFormat dfs = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss");
                        Date date = new Date();
                        String startTime = dfs.format(date);
                        CallRecord record = new CallRecord(friend.kID,
                                1, "missed", startTime,
                                1,
                                friend.authorityId);
                        record.save(context);

                        Intent intent = new Intent();
                        final String appName = context.getString(R.string.cysano);
                        final String ticker = context.getString(
                                R.string.is_calling_you, friend.getName());
                        final NotificationManager notificationManager = (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);

                        final Notification.Builder builder = new Notification.Builder(context);
                        builder.setWhen(System.currentTimeMillis());
                        builder.setTicker(ticker);

                        // In hide mode the blank icon and a null title are used; the ticker text
                        // is shown either way.
                        boolean isHideMode = SecuritySettings.isHideMode(context);

                        // Set icon
                        if (isHideMode) {
                            builder.setSmallIcon(R.drawable.welcome_blank_icon32);
                        } else {
                            builder.setSmallIcon(R.drawable.welcome_icon32);
                        }
                        // The notification opens an empty intent.
                        PendingIntent contentIntent = PendingIntent
                                .getActivity(context, 0, intent, 0);
                        // A fixed id means a newer busy-call notification replaces the older one,
                        // and the timer's cancel removes whichever is showing.
                        final int notifyId = 11;
                        builder.setContentTitle(
                                isHideMode ? null : appName)
                                .setContentText(ticker)
                                .setContentIntent(contentIntent);
                        builder.setAutoCancel(true);
                        notificationManager.notify(notifyId, builder.getNotification());
                        // After 10000 ms the task removes the notification and then cancels its
                        // own timer, ending the timer thread.
                        final Timer timer = new Timer("roundTripTimer");
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                notificationManager.cancel(notifyId);
                                timer.cancel();
                            }
                        }, 10000);//10秒后消失
                    }
                } else if (authorityState == 2) {
                    Logger.debug(TAG, "step -> 非当前密码好友来电，自动拒绝并插写未接记录。");
                    long sessionId = 0;
                    try {
                        sessionId = jsonArray.getLong(1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //本地数据库记录未接信息
                    SimpleDateFormat dfs = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    Date date = new Date();
                    String startTime = dfs.format(date);

                    CallRecord record = new CallRecord();
                    record.sessionId = 0;
                    record.contactName = friend.getName();
                    record.friendId = friend.kID;
                    record.dateText = startTime;
                    record.durationText = "00:00:00";
                    record.type = 1;
                    record.status = 1;
                    record.missedFlag = 1;
                    record.number = null;
                    record.direction = 0;
                    record.userId = friend.authorityId;

                    CallLogDb.insertCallLog(record, context);

                    sendCallSignal(fromUser.userID, enum_CallInvite.CallInvite_Type_RefuseNoBusy);
                }
            }

        } else if (type.equals("2_4")) {
            Friend userFriendInfo = AppStateUtil.findFriendById(fromUser.userID);
            Logger.debug(TAG, "voip-call收到挂断电话的命令。");
            AnalyticsReporter.sendEvent(activity, "Call Voip", "call_voip_end_receiver", null, 0L);
            long temp_streamID = 0;
            long sessionId = 0;
            try {
                temp_streamID = jsonArray.getLong(1);
                sessionId = jsonArray.getLong(2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (sessionId == 1 && temp_streamID == 1) {
                refuseNextCallSignal = true;
                Logger.debug(TAG, "step -> 自动接通未完成前挂断。");
                if (activity instanceof CallActivity)
                    ((CallActivity) activity).showBusy();
            } else if (sessionId == call_sessionID
                    && temp_streamID == other_streamID) {
                // While dialing, a peer hang-up is routed to whichever call screen is shown. With
                // no activity, the local hang-up has already happened.
                if (AppDataManager.peekInstance().getNetworkSettings().isDialing) {
                    if (activity != null) {
                        refuseNextCallSignal = true;
                        Logger.debug(TAG, "step -> 收到挂断电话命令前，本人未点击挂断按钮。");

                        if (activity.getLocalClassName().contains("ui.call.CallActivity"))
                            ((CallActivity) activity).onCallEndedByPeer();
                        else if (activity.getLocalClassName().contains("ui.call.ReceiveCallActivity"))
                            ((ReceiveCallActivity) activity).hangUpByRemote();
                        else if (activity.getLocalClassName().contains("ui.call.RemoteAnswerCallActivity"))
                            ((RemoteAnswerCallActivity) activity).onHoldCommand();
                    } else {
                        Logger.debug(TAG, "step -> 收到挂断电话命令前，本人已点击挂断按钮。");
                    }
                } else {
                    // Not dialing means this side was still ringing, so a missed-call notice is
                    // raised and ringing is cleared.
                    Logger.debug(TAG, "step 015 -> 发出通知告知接听方有未接电话。");
                    JucoreServiceCB.newMissedVoipCallNoti(userFriendInfo);
                    AppDataManager.peekInstance().getNetworkSettings().isRinging = false;
                }
            } else {
                // The ended stream is the one from the invite deferred during a simultaneous call.
                // This side echoes an Endcall and closes CallActivity.
                if (checkCallEndSignal(temp_streamID, tempjsonArray)) {
                    if (activity != null) {
                        refuseNextCallSignal = true;
                        Logger.debug(TAG, "step -> 同时互打，未自动接通就被 End。");
                        sendCallSignal(fromUser.userID,
                                enum_CallInvite.CallInvite_Type_Endcall);
                        if (activity != null && activity.getLocalClassName().contains("ui.call.CallActivity"))
                            ((CallActivity) activity).onCallEndedByPeer();
                    }
                } else {
                    if (!notInsertMissedCall) {
                        Logger.debug(TAG, "step -> 收到非当前通话的挂断命令。");
                        long temp = 0;
                        try {
                            temp = jsonArray.getLong(1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        boolean canAdd = true;
                        for (int i = 0; i < AppDataManager.peekInstance().callStreamIds.size(); i++) {
                            long temp_streamID1 = AppDataManager.peekInstance().callStreamIds.get(i);
                            if (temp_streamID1 == temp)
                                break;
                        }
                        if (canAdd)
                            AppDataManager.peekInstance().callStreamIds.add(temp);
                    } else {
                        Logger.debug(TAG, "step -> 拨打双方同时挂断电话。");
                    }
                }
            }
        } else if (type.equals("2_3")) {
            long temp_streamID = 0;
            long sessionId = 0;
            try {
                temp_streamID = jsonArray.getLong(1);
                sessionId = jsonArray.getLong(2);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (sessionId == call_sessionID
                    && temp_streamID == self_streamID) {
                if (AppDataManager.peekInstance().getNetworkSettings().isDialing) {
                    refuseNextCallSignal = true;
                    if (activity instanceof CallActivity)
                        ((CallActivity) activity).showBusy();
                }
            }
        } else if (type.equals("2_0")) {
            long tempStreamID = 0;
            try {
                tempStreamID = jsonArray.getLong(1);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            Logger.debug(TAG, "step -> 收到AESKEY命令，tempStreamID为:::" + tempStreamID + ":::local_streamID为：" + other_streamID);
            if ((tempStreamID - 6) == other_streamID) {
                other_streamID = other_streamID + 6;
            }
            if (tempStreamID == other_streamID) {
                // The first key for the current stream wins, and later key signals for it are
                // ignored.
                if (otherAES128Key == null) {
                    String aesKeyString = null;
                    try {
                        aesKeyString = jsonArray.getString(2);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    byte[] aesKeyAbyte = Base64.decode(aesKeyString, Base64.NO_WRAP);

                    // An empty decoded payload is only logged, and the peer key stays null.
                    if (aesKeyAbyte.length > 0) {
                        CryptoKeyManager aes = new CryptoKeyManager();
                        byte[] aesKeyByte = aes.decrypt(aesKeyAbyte);

                        if (aesKeyByte != null && aesKeyByte.length > 0) {
                            Logger.debug(TAG, "*****接other长度******" + aesKeyByte.length);
                            otherAES128Key = Base64.decode(new String(aesKeyByte), Base64.NO_WRAP);
                            Logger.debug(TAG, "*****接收的aeskey长度******" + otherAES128Key.length);
                            if (otherAES128Key == null) {
                                Logger.debug(TAG, "step -> 2 Key decrypt failed.");
                            } else {
                                Logger.debug(TAG, "step -> 收到当前通话的 Key");
                            }
                        } else {
                            Logger.debug(TAG, "other other.length <= 0");
                            // 解密失败时，更新自己的公钥并重新发送邀请
                            String publicKey = new CryptoKeyManager().getPublicKeyBase64();
                            Jucore.getInstance().getClientInstance().UpdateMyPublicKey(0, 0, publicKey);
                            FriendInviteSender.sendReinstallInviteMessage(fromUser.userID, AppDataManager.peekInstance().getContext());
                        }
                    } else {
                        Logger.debug(TAG, "other baseCode.length <= 0");
                    }
                } else {
                    Logger.debug(TAG, "step -> 收到 Key 命令前 Key 已附值");
                }
            } else {
                // A key for some other stream is cached undecrypted, so subscribeStream can use it
                // if that stream becomes current.
                try {
                    String aesKeyString = jsonArray.getString(2);
                    tempAESKeyDic.put(tempStreamID, aesKeyString);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                Logger.debug(TAG, "step -> 收到非当前通话的 Key");
            }
        } else if (type.equals("2_2")) {
            Logger.debug(TAG, "step -> 收到接听方接听电话的命令。");
            if (AppDataManager.peekInstance().getNetworkSettings().isDialing) {
                try {
                    if (jsonArray.getLong(6) == call_sessionID) {
                        other_streamID = jsonArray.getLong(1);
                        String aesKeyString = null;
                        try {
                            aesKeyString = jsonArray.getString(2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        byte[] aesKeyAbyte = Base64.decode(aesKeyString, Base64.NO_WRAP);
                        CryptoKeyManager aes = new CryptoKeyManager();
                        if (aesKeyAbyte != null && aesKeyAbyte.length > 0) {
                            byte[] aesKeyByte = aes.decrypt(aesKeyAbyte);
                            if (aesKeyByte != null && aesKeyByte.length > 0) {
                                otherAES128Key = Base64.decode(new String(aesKeyByte), Base64.NO_WRAP);
                                Logger.debug(TAG, "*****接收长度******" + otherAES128Key.length);
                                if (otherAES128Key == null) {
                                    Logger.debug(TAG, "step -> 1 Key decrypt failed.");
                                }

                                try {
                                    addressID_H = jsonArray.getLong(3);
                                    addressID_L = jsonArray.getLong(4);
                                    other_NodeID = jsonArray.getInt(5);
                                    addOtherNodeID();
                                    Logger.debug(TAG, "***confirm时进行subscribeStream***");
                                    subscribeStream();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Logger.error(TAG, "other is null");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (type.equals("2_12")) {
            Logger.debug(TAG, "step -> 收到全程回执的询问命令。");
            sendCallSignal(fromUser.userID,
                    enum_CallInvite.CallInvite_Type_ConfirmRoundTrip);
        } else if (type.equals("2_13")) {
            Logger.debug(TAG, "step -> 收到全程回执的回答命令。");
            if (activity != null) {
                if (activity.getLocalClassName().contains("ui.call.CallActivity")) {
                    ((CallActivity) activity).onRoundTripCheck();
                } else if (activity.getLocalClassName().contains("ui.call.ReceiveCallActivity")) {
                    ((ReceiveCallActivity) activity).onRoundTripOk();
                } else if (activity.getLocalClassName().contains("ui.call.RemoteAnswerCallActivity")) {
                    ((RemoteAnswerCallActivity) activity).checkRoundTrip();
                }
            }
        } else if (type.equals("2_5")) {
            if (activity != null) {
                if (activity.getLocalClassName().contains("ui.call.CallActivity")) {
                    ((CallActivity) activity).onCalleeBusy();
                } else if (activity.getLocalClassName().contains("ui.call.ReceiveCallActivity")) {
                    ((ReceiveCallActivity) activity).onCalleeBusy();
                } else if (activity.getLocalClassName().contains("ui.call.RemoteAnswerCallActivity")) {
                    ((RemoteAnswerCallActivity) activity).showCalleeBusy();
                }
            }
        } else if (type.equals("2_6")) {
            if (activity != null) {
                if (activity.getLocalClassName().contains("ui.call.CallActivity")) {
                    ((CallActivity) activity).onCalleeIdle();
                } else if (activity.getLocalClassName().contains("ui.call.ReceiveCallActivity")) {
                    ((ReceiveCallActivity) activity).onCalleeFree();
                } else if (activity.getLocalClassName().contains("ui.call.RemoteAnswerCallActivity")) {
                    ((RemoteAnswerCallActivity) activity).hideCalleeBusy();
                }
            }
        } else if (type.equals("2_16")) {
            Logger.debug(TAG, "step -> 接听方已在前台。");
            if (AppDataManager.peekInstance().getNetworkSettings().isDialing) {
                refuseNextCallSignal = true;
                if (activity instanceof CallActivity) {
                    ((CallActivity) activity).onCallRefused();
                }
            }
        } else if (type.equals("2_7")) {
            Logger.debug(TAG, "step -> 收到拨打方断线重连后的命令。");
            stopPlaying();
            if (nodeRosterRemove_T != null) {
                nodeRosterRemove_T.cancel();
                nodeRosterRemove_T = null;
            }

            try {
                long temp = jsonArray.getLong(1);
                boolean canAdd = true;

                for (int i = 0; i < AppDataManager.peekInstance().callStreamIds.size(); i++) {
                    long temp_streamID1 = AppDataManager.peekInstance().callStreamIds.get(i);
                    if (temp_streamID1 == temp)
                        break;
                }
                if (canAdd)
                    AppDataManager.peekInstance().callStreamIds.add(temp);

                other_streamID = temp;
                call_sessionID = jsonArray.getLong(2);
                addressID_H = jsonArray.getLong(3);
                addressID_L = jsonArray.getLong(4);
                other_NodeID = jsonArray.getInt(5);

                addOtherNodeID();

                // 解密拨打方发来的Key
                String aesKeyString = null;

                try {
                    aesKeyString = jsonArray.getString(6);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                byte[] aesKeyAbyte = Base64.decode(aesKeyString, Base64.NO_WRAP);

                CryptoKeyManager aes3 = new CryptoKeyManager();
                byte[] aesKeyByte = aes3.decrypt(aesKeyAbyte);

                // A failed decrypt leaves the key null, so subscribeStream falls back to the cache
                // or the retry timer.
                otherAES128Key = aesKeyByte == null ? null : Base64.decode(new String(aesKeyByte), Base64.NO_WRAP);
                if (otherAES128Key == null) {
                    Logger.debug(TAG, "step -> 5 Key decrypt failed.");
                }

                Logger.debug(TAG, "***收到拨打方断线重连后的命令时进行subscribeStream***");
                subscribeStream();
                if (activity != null) {
                    if (activity.getLocalClassName().contains("ui.call.ReceiveCallActivity"))
                        ((ReceiveCallActivity) activity).autoEndCall();
                    else if (activity.getLocalClassName().contains("ui.call.RemoteAnswerCallActivity"))
                        ((RemoteAnswerCallActivity) activity).autoEndCall();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type.equals("2_8")) {
            Logger.debug(TAG, "step -> 收到接听方断线重连后的命令。");
            stopPlaying();
            if (nodeRosterRemove_T != null) {
                nodeRosterRemove_T.cancel();
                nodeRosterRemove_T = null;
            }
            try {
                long temp_streamID1 = jsonArray.getLong(1);
                boolean canAdd = true;
                for (int i = 0; i < AppDataManager.peekInstance().callStreamIds.size(); i++) {
                    long temp = AppDataManager.peekInstance().callStreamIds.get(i);
                    if (temp == temp_streamID1)
                        break;
                }

                if (canAdd)
                    AppDataManager.peekInstance().callStreamIds.add(temp_streamID1);

                other_streamID = temp_streamID1;
                call_sessionID = jsonArray.getLong(2);
                addressID_H = jsonArray.getLong(3);
                addressID_L = jsonArray.getLong(4);
                other_NodeID = jsonArray.getInt(5);

                addOtherNodeID();
                needResponseStreamJoin = false;

                Logger.debug(TAG, "***收到接听方断线重连后的命令是进行的subscribeStream***");
                subscribeStream();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (type.equals("2_11")) {
            Logger.debug(TAG, "step -> 接听方接通前收到拨打方断线重连后更新相关参数。");

            try {
                other_streamID = jsonArray.getLong(1);
                call_sessionID = jsonArray.getLong(2);
                addressID_H = jsonArray.getLong(3);
                addressID_L = jsonArray.getLong(4);
                other_NodeID = jsonArray.getInt(5);
                nodeIDMutArray.clear();
                addOtherNodeID();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type.equals("2_14")) {
            // 接听方是否是点app图标进入应用的询问，不做处理
        } else if (type.equals("2_15")) {
            if (activity != null) {
                ((CallActivity) activity).sendInviteIfNeeded();
            }
        } else if (type.equals("2_10")) {
            if (AppDataManager.peekInstance().getNetworkSettings().isDialing) {
                refuseNextCallSignal = true;
                if (this != null && activity != null) {
                    if (activity instanceof CallActivity)
                        ((CallActivity) activity).showBusy();
                }
            }
        }
    }

    /**
     * Deferred end of the simultaneous-call resolution, run after the own key is sent. Requires
     * tempjsonArray to have been stored by onCallMessageFrom. The larger session id is dropped as
     * in the direct path, and CallActivity is auto-answered whichever session wins.
     */
    public void checkIfReceiveCallInvite() {
        try {
            Logger.debug(TAG, "******发送aeskey时调用receiveCallInvite**********");
            other_streamID = tempjsonArray.getLong(1);
            long sessionId = tempjsonArray.getLong(2);
            Logger.debug(TAG, "step -> 好友同时拨打，对Session进行取舍" + call_sessionID + "::::" + sessionId);
            if (call_sessionID > sessionId) {
                Logger.debug(TAG, "step -> 停用自已的 sessionID.转接听方");
                stopRecording();
                leaveSession();
                call_sessionID = sessionId;
                joinCallSession();
            }
            addressID_H = tempjsonArray.getLong(3);
            addressID_L = tempjsonArray.getLong(4);
            other_NodeID = tempjsonArray.getInt(5);
            addOtherNodeID();
            if (activity != null && activity.getLocalClassName().contains("ui.call.CallActivity")) {
                ((CallActivity) activity).onAutoAnswer(call_sessionID);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when a deferred invite exists and its stream id at index 1 equals the given one. A
     * null array or a parse error gives false.
     */
    private boolean checkCallEndSignal(long temp_srevamID, JSONArray tempDtMsgStr) {
        boolean b = false;
        if (tempDtMsgStr != null) {
            Logger.debug("kexinVoip", "tempDtMsgStr:" + temp_srevamID);
            try {
                long value = tempDtMsgStr.getLong(1);
                if (value == temp_srevamID) {
                    b = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return b;
    }

    // call session
    public void sessionCreate(long d) {
        Logger.debug(TAG, "*****sessionCreate beging******");
        jucore.getSessionInstance().CreateSession(((d)), null);
    }

    //CreateVoiceStrem
    public void createStream() {
        CryptoKeyManager aes = new CryptoKeyManager();
        selfAES128Key = aes.generateAesKey();// AES随机
        Logger.debug(TAG, selfAES128Key == null ? "selfAES128Key is null" : "selfAES128Key is not null");
        jucore.getSessionInstance().CreateVoiceStream(null,
                selfAES128Key);
    }

    /**
     * Joins whatever call_sessionID holds, so callers set that field first, as the
     * simultaneous-call resolution does.
     */
    public void joinCallSession() {
        Logger.debug(TAG, "step -> Join call session begin sessionID="
                + call_sessionID);
        jucore.getSessionInstance().JoineSession((call_sessionID),
                null);
    }

    /**
     * Callback after a session join. A caller that already saw the peer's invite subscribes to the
     * peer stream. Otherwise, with CallActivity shown, the caller adopts the joined session id and
     * creates its own stream. A callee only reports the result to its receiving screen.
     */
    public void OnSessionJoin(long sessionID, int result) {
        Logger.debug(TAG, "OnSessionJoin");
        if (AppDataManager.peekInstance().isCaller) {
            if (receiveInviteSignal) {
                Logger.debug(TAG, "g_CallerDelegate = YES, receiveInviteSignal = YES.");
                subscribeStream();
            } else {
                Logger.debug(TAG, "g_CallerDelegate = YES, receiveInviteSignal = NO.");
                if (activity != null && activity.getLocalClassName().contains("ui.call.CallActivity")) {
                    ((CallActivity) activity).setSessionId(sessionID);
                    call_sessionID = sessionID;
                    createStream();
                }

            }
        } else {
            Logger.debug(TAG, "g_CallerDelegate = NO");
            if (activity != null) {
                if (activity.getLocalClassName().contains("ui.call.ReceiveCallActivity"))
                    ((ReceiveCallActivity) activity).onJoinSessionResult(result);
                else if (activity.getLocalClassName().contains("ui.call.RemoteAnswerCallActivity"))
                    ((RemoteAnswerCallActivity) activity).onJoinSessionResult(result);
            }
        }
    }

    //get NODEID
    public void getSelfNodeID() {
        self_NodeID = jucore.getSessionInstance().GetSelfNodeID();
        boolean ischeck = true;
        Logger.debug(TAG, "step -> getSelfNodeID: self_NodeID =" + self_NodeID);
        for (int i = 0; i < nodeIDMutArray.size(); i++) {
            int value = nodeIDMutArray.get(i);
            if (value == self_NodeID) {
                ischeck = false;
                break;
            }
        }
        if (ischeck)
            nodeIDMutArray.add(self_NodeID);
    }

    //get addOtherNodeID

    public void addOtherNodeID() {
        Logger.debug(TAG, "step -> Add otherNodeID = " + other_NodeID);
    }

    //subscribeVoiceStream
    public void subscribeStream() {
        Logger.debug(TAG, "step -> SubscribeStream: other_streamID =  "
                + other_streamID);
        if (otherAES128Key != null) {
            Logger.debug(TAG, "订阅对方stream的结果：：：" + jucore.getSessionInstance().SubscribeVoiceStream(
                    jucore.getSessionInstance().GetSelfUserID(),
                    other_streamID, null,
                    otherAES128Key, addressID_H, addressID_L, false, false));
        } else {
            Logger.debug(TAG, "***subscribeStream时otherAES128Key为空***");
            if (tempAESKeyDic.size() > 0) {
                for (Map.Entry<Long, String> mEntry : tempAESKeyDic
                        .entrySet()) {
                    long key = mEntry.getKey();
                    if (key == other_streamID) {
                        String value = mEntry.getValue();
                        byte[] aesKey = Base64.decode(value, Base64.NO_WRAP);
                        CryptoKeyManager aes = new CryptoKeyManager();
                        byte[] b = aes.decrypt(aesKey);
                        otherAES128Key = b == null ? null : Base64.decode(new String(b), Base64.NO_WRAP);
                        if (otherAES128Key != null) {
                            Logger.debug(TAG, "***subscribeStream时进行的subscribeStream***");
                            subscribeStream();
                        } else {
                            Logger.debug(TAG, "step -> 3 Key decrypt failed.");
                        }
                        break;
                    }
                }
            } else {
                if (AppDataManager.peekInstance().getNetworkSettings().isDialing) {
                    // The one-shot timer cancels itself and then retries. If the key is still
                    // missing and dialing continues, the retry schedules another, so attempts
                    // repeat every second.
                    final Timer timer = new Timer("subscribeStreamTimer");
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            Logger.debug(TAG, "***tempAESKeyDic.size()等于零时进行的subscribeStream***");
                            subscribeStream();
                        }
                    }, 1000);
                }
            }
        }
    }

    //OnStream join
    public void OnStreamJoin(long rosterID, int result) {
        Logger.debug(TAG, "step -> Joined the stream. result =" + result);
        if (needResponseStreamJoin)
            createStream();
    }

    public void answerCallDelegate() {
    }

    //startRecordingcall
    public void startRecording() {
        if (-1 != self_streamID) {
            Logger.debug(TAG, "step -> start recording: streamID ="
                    + self_streamID);
            jucore.getSessionInstance().StartStream(self_streamID, false);
        }
    }

    //stopRecording
    public void stopRecording() {
        if (self_streamID != 0) {
            Logger.debug(TAG, "step -> StopRecording and leave: self_streamID ="
                    + self_streamID);
            jucore.getSessionInstance().StopStream(self_streamID);
            jucore.getSessionInstance().LeaveStream(self_streamID);
        }
    }

    //startPlaying
    public void startPlaying() {
        if (other_streamID != 0) {
            Logger.debug(TAG, "step -> StartPlaying: other_streamID ="
                    + other_streamID);
            jucore.getSessionInstance().StartStream(other_streamID, false);
        }
    }

    //stopPlaying
    public void stopPlaying() {
        // Fetches jucore again before use, because the 2_7 and 2_8 handlers call this method.
        if (other_streamID != 0) {
            Logger.debug(TAG, "step -> StopPlaying and leave: other_streamID = "
                    + other_streamID);
            jucore = Jucore.getInstance();
            jucore.getSessionInstance().StopStream(other_streamID);
            jucore.getSessionInstance().LeaveStream(other_streamID);
        }
    }

    //leaveSession
    public void leaveSession() {
        Logger.debug(TAG, "step -> Leave Session...");
        Jucore.getInstance().getSessionInstance().LeaveSession(null);
    }

    /**
     * Mute pauses only the own outgoing stream; unMutePlay restarts it through startRecording.
     */
    public void mutePlay() {
        if (self_streamID != 0) {
            jucore.getSessionInstance().PauseStream(self_streamID);
        }

    }

    public void unMutePlay() {
        if (-1 != self_streamID)
            startRecording();
    }

    public void enableSpeaker() {
        jucore.getClientInstance().EnableSpeaker(true);

    }

    public void disableSpeaker() {
        jucore.getClientInstance().EnableSpeaker(false);
    }

    /**
     * The peer stream is always paused, and the own stream only when isCaller is false. The guard
     * tests self_streamID even though other_streamID is paused too.
     */
    public void holdStream(boolean isCaller) {
        if (self_streamID != 0) {
            jucore.getSessionInstance().PauseStream(other_streamID);
            if (!isCaller) {
                jucore.getSessionInstance().PauseStream(self_streamID);
            }
        }
    }

    public void unHoldStream(boolean isCaller) {
        if (self_streamID != 0) {
            startPlaying();
            if (!isCaller) {
                startRecording();
            }
        }
    }

    /**
     * Drops the own stream, key and node id so a fresh stream and key are made after reconnecting.
     * The node is removed from the list by value, first match only.
     */
    public void callerReConnectToServer() {

        stopRecording();
        selfAES128Key = null;
        self_streamID = -1;
        for (int i = 0; i < nodeIDMutArray.size(); i++) {
            int value = nodeIDMutArray.get(i);
            if (value == self_NodeID) {
                nodeIDMutArray.remove(i);
                break;
            }
        }
        self_NodeID = -1;
    }

    /**
     * Same reset as the caller variant, followed by rejoining call_sessionID, whose join callback
     * can then create the new stream.
     */
    public void calleeReConnectToServer() {
        stopRecording();
        selfAES128Key = null;
        self_streamID = -1;
        for (int i = 0; i < nodeIDMutArray.size(); i++) {
            int value = nodeIDMutArray.get(i);
            if (value == self_NodeID) {
                nodeIDMutArray.remove(i);
                break;
            }
        }
        self_NodeID = -1;
        joinCallSession();
    }

    /**
     * Takes stored invite meta in the 2_1 layout and loads its ids and address without the state
     * checks of onCallMessageFrom. Ringing is cleared first, and a parse error leaves the fields
     * set before it in place.
     */
    public void remoreCallInvite(String metaInfo) {
        JSONArray jsonArray = null;
        try {
            JSONObject jsonObject = new JSONObject(metaInfo);

            jsonArray = jsonObject.getJSONArray("2");
            AppDataManager.peekInstance().getNetworkSettings().isRinging = false;
            other_streamID = jsonArray.getLong(1);
            call_sessionID = jsonArray.getLong(2);
            Logger.info(TAG, "remoreCallInvite other_streamID=" + other_streamID);
            addressID_H = jsonArray.getLong(3);
            addressID_L = jsonArray.getLong(4);
            other_NodeID = jsonArray.getInt(5);

            addOtherNodeID();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
