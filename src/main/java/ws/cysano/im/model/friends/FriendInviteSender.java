/*
 * Builds and sends outgoing friend-invite messages. Each method reads the current user's settings
 * and public key, packs them with marker strings into an InviteFriendResult JSON, and wraps that
 * JSON as the NUL-terminated meta of a DtMessage with type 10 and subtype 65. It sends the message
 * through the Jucore message instance and saves a local FriendMessage copy. The methods differ
 * only in their remark, message and timestamp markers, in whether they add content text, and in
 * whether they send a control message and an analytics event. These are the fields that
 * FriendMessageHandler's subtype 65 branch uses to choose how to handle the invite.
 */
package ws.cysano.im.model.friends;

import android.content.Context;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.analytics2.AppEventTracker;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.model.invite.InviteFriendResult;
import ws.cysano.im.model.notify.ChatActionSender;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

/**
 * Helper class to assist send friend invite message
 */
public class FriendInviteSender {

    /**
     * Standard invite with remark "1_4_0" and message "1_6_2". It is the only sender here that
     * also marks the add-friend guide as shown. Before sending, it sends a control message to the
     * recipient, and after sending it tracks an "invite" event.
     */
    public static void sendInviteMessage(long userId, Context context) {
        UserProfile senderSettings = AppDataManager.peekInstance().getOrCreateUserSettings();
        CryptoKeyManager keyManager = new CryptoKeyManager();
        String pubKeyBase64 = keyManager.getPublicKeyBase64();
        // The payload carries this key in its phone field, and the receiver stores that value as
        // the sender's public key. Without a key, nothing is sent, saved or tracked.
        if (StringUtil.isEmpty(pubKeyBase64)) {
            Logger.debug("sendInviteMessage", "failed cause my publicKey is empty!");
            return;
        }
        InviteFriendResult inviteFriendResult = new InviteFriendResult();
        inviteFriendResult.setName(senderSettings.nickName);
        inviteFriendResult.setKexinId(senderSettings.mobile);
        inviteFriendResult.setEmail(senderSettings.gender);
        // The friendId field carries the sender's own userId. The receiver drops the invite unless
        // this value equals message.fromUser.userID.
        inviteFriendResult.setFriendId(senderSettings.userId);
        inviteFriendResult.setUserId(senderSettings.kexinId);
        inviteFriendResult.setPhone(pubKeyBase64);
        // "1_3_0" in the photo field is the marker that the receiver's subtype 65 branch checks
        // before handling the invite at all. The remark and message markers then choose its path.
        inviteFriendResult.setPhoto("1_3_0");
        inviteFriendResult.setRemark("1_4_0");
        inviteFriendResult.setStatus(0);
        inviteFriendResult.setMessage("1_6_2");

        String inviteFriendResultJson = inviteFriendResult.toJson();

        DtMessage msg = new DtMessage();
        msg.enumMsgType = 10;
        msg.msgSubType = 65;
        msg.msgContentLen = 0;
        // The JSON is sent with a trailing NUL, and msgMetaLen counts that byte: 40 bytes of JSON
        // give a length of 41. getBytes uses the platform default charset.
        msg.pUTF8_Meta = (inviteFriendResultJson + "\0").getBytes();
        msg.msgMetaLen = msg.pUTF8_Meta.length;
        // The id is allocated before sending, and the same DtMessage, with this id, is the one
        // persisted below.
        msg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        ChatActionSender.sendControlType10(userId);
        Jucore.getInstance().getMessageInstance().SendMsgToUser(userId, msg,
                768, true);
        AppEventTracker.trackAppsFlyerEvent("invite");
        IncomingMessage incomingMsg = new IncomingMessage();
        incomingMsg.msg.enumMsgType = msg.enumMsgType;
        incomingMsg.msg.msgSubType = msg.msgSubType;
        incomingMsg.msg = msg;
        int authorityId = AppDataManager.peekInstance().getCurrentUserId();
        // The trailing 0 is the same flag value that FriendMessageHandler passes to
        // getAuthorityIdForUser when a response arrives. That lookup finds the authority id
        // through stored records with this flag.
        FriendMessage friendMessage = new FriendMessage(
                incomingMsg,
                authorityId,
                userId, 0
        );
        friendMessage.saveToDb(context);
        // Runs only after the invite has been sent and saved, so the early return on a missing key
        // leaves the guide unmarked.
        GuideManager.markAddFriendGuideShown();
    }

    /**
     * Reinstall invite with remark "1_4_1" and message "1_6_1". On the receiver, "1_6_1" routes it
     * to the branch that replaces the stored public key and downloads the head image and profile
     * again, instead of presenting a new invite. No control message, analytics event or guide
     * update is sent here.
     */
    public static void sendReinstallInviteMessage(long userId, Context context) {
        Logger.debug("sendReinstallInviteMessage", "function start!");
        UserProfile senderSettings = AppDataManager.peekInstance().getOrCreateUserSettings();
        CryptoKeyManager keyManager = new CryptoKeyManager();
        String pubKeyBase64 = keyManager.getPublicKeyBase64();
        if (StringUtil.isEmpty(pubKeyBase64)) {
            Logger.debug("sendReinstallInviteMessage", "failed cause my publicKey is empty!");
            return;
        }
        InviteFriendResult inviteFriendResult = new InviteFriendResult();
        inviteFriendResult.setName(senderSettings.nickName);
        inviteFriendResult.setKexinId(senderSettings.mobile);
        inviteFriendResult.setEmail(senderSettings.gender);
        inviteFriendResult.setFriendId(senderSettings.userId);
        inviteFriendResult.setUserId(senderSettings.kexinId);
        inviteFriendResult.setPhone(pubKeyBase64);
        inviteFriendResult.setPhoto("1_3_0");
        inviteFriendResult.setRemark("1_4_1");
        inviteFriendResult.setStatus(0);
        inviteFriendResult.setMessage("1_6_1");

        String inviteFriendResultJson = inviteFriendResult.toJson();

        DtMessage msg = new DtMessage();
        msg.enumMsgType = 10;
        msg.msgSubType = 65;
        msg.msgContentLen = 0;
        msg.pUTF8_Meta = (inviteFriendResultJson + "\0").getBytes();
        msg.msgMetaLen = msg.pUTF8_Meta.length;
        msg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();

        // Uses the same priority value and boolean argument as sendInviteMessage.
        Jucore.getInstance().getMessageInstance().SendMsgToUser(userId, msg,
                768, true);
        IncomingMessage incomingMsg = new IncomingMessage();
        incomingMsg.msg.enumMsgType = msg.enumMsgType;
        incomingMsg.msg.msgSubType = msg.msgSubType;
        incomingMsg.msg = msg;
        int authorityId = AppDataManager.peekInstance().getCurrentUserId();
        FriendMessage friendMessage = new FriendMessage(
                incomingMsg,
                authorityId,
                userId, 0
        );
        friendMessage.saveToDb(context);
    }

    /**
     * Invite with remark "1_4_2" that carries a timestamp and sets no message marker. The receiver
     * adds the sender to its friend list straight away when the timestamp is nonzero or the sender
     * is in neither its friends nor its strangers. When the timestamp is nonzero, the receiver
     * keeps it under the add request's command cookie.
     */
    public static void sendInviteMessageWithId(long userId, long timestamp, Context context) {
        UserProfile senderSettings = AppDataManager.peekInstance().getOrCreateUserSettings();
        CryptoKeyManager keyManager = new CryptoKeyManager();
        String pubKeyBase64 = keyManager.getPublicKeyBase64();
        if (StringUtil.isEmpty(pubKeyBase64)) {
            Logger.debug("sendInviteMessage", "failed cause my publicKey is empty!");
            return;
        }
        InviteFriendResult inviteFriendResult = new InviteFriendResult();
        inviteFriendResult.setName(senderSettings.nickName);
        inviteFriendResult.setKexinId(senderSettings.mobile);
        inviteFriendResult.setEmail(senderSettings.gender);
        inviteFriendResult.setFriendId(senderSettings.userId);
        inviteFriendResult.setUserId(senderSettings.kexinId);
        inviteFriendResult.setPhone(pubKeyBase64);
        inviteFriendResult.setPhoto("1_3_0");
        inviteFriendResult.setRemark("1_4_2");
        inviteFriendResult.setStatus(0);
        inviteFriendResult.setTimestamp(timestamp);

        String inviteFriendResultJson = inviteFriendResult.toJson();

        DtMessage msg = new DtMessage();
        msg.enumMsgType = 10;
        msg.msgSubType = 65;
        msg.msgContentLen = 0;
        msg.pUTF8_Meta = (inviteFriendResultJson + "\0").getBytes();
        msg.msgMetaLen = msg.pUTF8_Meta.length;
        msg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();

        // Calls the three-argument overload, without the boolean flag that the other senders pass.
        Jucore.getInstance().getMessageInstance().SendMsgToUser(userId, msg,
                768);
        IncomingMessage incomingMsg = new IncomingMessage();
        incomingMsg.msg.enumMsgType = msg.enumMsgType;
        incomingMsg.msg.msgSubType = msg.msgSubType;
        incomingMsg.msg = msg;
        int authorityId = AppDataManager.peekInstance().getCurrentUserId();
        FriendMessage friendMessage = new FriendMessage(
                incomingMsg,
                authorityId,
                userId, 0
        );
        friendMessage.saveToDb(context);
    }

    /**
     * Same markers, control message and analytics event as sendInviteMessage. It adds the caller's
     * text as message content and saves the local copy with the given dateline.
     */
    public static void sendInviteMessageWithContent(long userId, Context context, String content, long dateline) {
        UserProfile senderSettings = AppDataManager.peekInstance().getOrCreateUserSettings();
        CryptoKeyManager keyManager = new CryptoKeyManager();
        String pubKeyBase64 = keyManager.getPublicKeyBase64();
        if (StringUtil.isEmpty(pubKeyBase64)) {
            Logger.debug("sendInviteMessage", "failed cause my publicKey is empty!");
            return;
        }
        InviteFriendResult inviteFriendResult = new InviteFriendResult();
        inviteFriendResult.setName(senderSettings.nickName);
        inviteFriendResult.setKexinId(senderSettings.mobile);
        inviteFriendResult.setEmail(senderSettings.gender);
        inviteFriendResult.setFriendId(senderSettings.userId);
        inviteFriendResult.setUserId(senderSettings.kexinId);
        inviteFriendResult.setPhone(pubKeyBase64);
        inviteFriendResult.setPhoto("1_3_0");
        inviteFriendResult.setRemark("1_4_0");
        inviteFriendResult.setStatus(0);
        inviteFriendResult.setMessage("1_6_2");

        String inviteFriendResultJson = inviteFriendResult.toJson();

        DtMessage msg = new DtMessage();
        msg.enumMsgType = 10;
        msg.msgSubType = 65;
        String utf8_meta = inviteFriendResultJson + "\0";
        // The content is NUL-terminated like the meta, so "hi" becomes 3 bytes and msgContentLen
        // is 3. The receiver reads this buffer into the Friend's additionalMsg.
        String utf8_content = content + "\0";
        msg.pUTF8_Meta = utf8_meta.getBytes();
        msg.pUTF8_Content = utf8_content.getBytes();
        msg.msgContentLen = msg.pUTF8_Content.length;
        msg.msgMetaLen = msg.pUTF8_Meta.length;
        msg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        ChatActionSender.sendControlType10(userId);
        Jucore.getInstance().getMessageInstance().SendMsgToUser(userId, msg,
                768, true);
        AppEventTracker.trackAppsFlyerEvent("invite");
        IncomingMessage incomingMsg = new IncomingMessage();
        incomingMsg.msg.enumMsgType = msg.enumMsgType;
        incomingMsg.msg.msgSubType = msg.msgSubType;
        incomingMsg.msg = msg;
        int authorityId = AppDataManager.peekInstance().getCurrentUserId();
        // The extra dateline argument selects the FriendMessage constructor that takes a time
        // value. The other senders use the four-argument form.
        FriendMessage friendMessage = new FriendMessage(
                incomingMsg,
                authorityId,
                userId, 0, dateline
        );
        friendMessage.saveToDb(context);
    }
}
