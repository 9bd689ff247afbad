/*
 * Holds one chat message as a flat record and converts it both ways: the Cursor constructor reads
 * a stored row by column name, fromMessage flattens a ChatGroupMessage, and toMessage rebuilds
 * one. The content of types 0, 6, 17 and 100 is kept encrypted under the message's pwdId. Most
 * other fields pass through BlockEnumsConvert on the way in and BlockEnumsReverse on the way out.
 * toMessage decrypts with LocalFileCrypto, reshapes the plaintext for each type, then encrypts
 * message and subPath again with LocalCrypto before returning.
 */
package ws.cysano.im.model.block.convert;

import android.database.Cursor;

import java.util.HashMap;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.local_crypto.cipher.LocalFileCrypto;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.playback.TransactionInfo;
import ws.cysano.im.ui.chat.date.EmojiSpanHelper;
import ws.cysano.im.ui.chat.date.EmojiTable;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * 聊天信息
 */
public class ChatMessageRecord {
    public long id;
    public int chatGroupId;
    public long jucoreMsgId;
    /**
     * Ciphertext under pwdId for types 0, 6 and 100, and the encrypted subPath for type 17; other
     * types keep the message's own text.
     */
    public String message;
    public String subMessage;
    public int messageType;
    /**
     * Filled from the message's kexinId, while the kexinId field below takes chatterName;
     * toMessage maps them back the same crossed way.
     */
    public String userId;
    public String kexinId;
    public int isSelf;
    public String time;
    public int msgStatus;
    public int msgSubStatus;
    public int lockLevel;
    public String lockTime;
    public String lockBeginOrDeleteTime;
    public int readedCount;
    public int deleteCount;
    public long fileObjectId;
    public int deliverConfirm;

    public String senderReceivedReceiverReadTime;
    public int vcardIsHiddenContact;
    public long fileTimeDuration;
    public int requestSaveFlag;
    public String fileDescribeInfo;
    public int giftType;
    public int cloudBlock;
    /**
     * Key id handed to every encrypt and decrypt call; toMessage reads it before decoding, so it
     * must be set together with message and subMessage.
     */
    public int pwdId;

    public ChatMessageRecord() {

    }

    @Override
    public String toString() {
        // Leaves out message, subMessage, time and the file, vcard and gift fields; the short
        // labels cGId, jMsgId and mType stand for chatGroupId, jucoreMsgId and messageType.
        return "id = " + id +
                " cGId = " + chatGroupId +
                " jMsgId = " + jucoreMsgId +
                " mType = " + messageType +
                " userId = " + userId +
                " kexinId = " + kexinId +
                " isSelf = " + isSelf +
                " msgStatus = " + msgStatus +
                " msgSubStatus = " + msgSubStatus +
                " lockLevel = " + lockLevel +
                " lockTime = " + lockTime +
                " lockBeginOrDeleteTime = " + lockBeginOrDeleteTime +
                " readedCount = " + readedCount +
                " deleteCount = " + deleteCount +
                " fileObjectId = " + fileObjectId +
                " senderReceivedReceiverReadTime = " + senderReceivedReceiverReadTime +
                " cloudBlock = " + cloudBlock;
    }

    /**
     * Reads the row the cursor is positioned on; every column is fetched by name, so the query
     * must project all of them.
     */
    public ChatMessageRecord(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("id"));
        chatGroupId = cursor.getInt(cursor.getColumnIndex("chatGroupId"));
        jucoreMsgId = cursor.getLong(cursor.getColumnIndex("jucoreMsgId"));

        message = cursor.getString(cursor.getColumnIndex("message"));
        subMessage = cursor.getString(cursor.getColumnIndex("subMessage"));

        messageType = cursor.getInt(cursor.getColumnIndex("messageType"));

        userId = cursor.getString(cursor.getColumnIndex("userId"));
        kexinId = cursor.getString(cursor.getColumnIndex("kexinId"));

        isSelf = cursor.getInt(cursor.getColumnIndex("isSelf"));
        time = cursor.getString(cursor.getColumnIndex("time"));
        msgStatus = cursor.getInt(cursor.getColumnIndex("msgStatus"));
        msgSubStatus = cursor.getInt(cursor.getColumnIndex("msgSubStatus"));
        lockLevel = cursor.getInt(cursor.getColumnIndex("lockLevel"));
        lockTime = cursor.getString(cursor.getColumnIndex("lockTime"));
        lockBeginOrDeleteTime = cursor.getString(cursor.getColumnIndex("lockBeginOrDeleteTime"));
        readedCount = cursor.getInt(cursor.getColumnIndex("readedCount"));
        deleteCount = cursor.getInt(cursor.getColumnIndex("deleteCount"));
        fileObjectId = cursor.getLong(cursor.getColumnIndex("fileObjectId"));
        deliverConfirm = cursor.getInt(cursor.getColumnIndex("deliverConfirm"));
        senderReceivedReceiverReadTime = cursor.getString(cursor.getColumnIndex("senderReceivedReceiverReadTime"));
        vcardIsHiddenContact = cursor.getInt(cursor.getColumnIndex("vcardIsHiddenContact"));
        fileTimeDuration = cursor.getLong(cursor.getColumnIndex("fileTimeDuration"));
        requestSaveFlag = cursor.getInt(cursor.getColumnIndex("requestSaveFlag"));
        fileDescribeInfo = cursor.getString(cursor.getColumnIndex("fileDescribeInfo"));
        giftType = cursor.getInt(cursor.getColumnIndex("giftType"));
        cloudBlock = cursor.getInt(cursor.getColumnIndex("cloudBlock"));
        pwdId = cursor.getInt(cursor.getColumnIndex("pwdId"));
    }

    /**
     * Types 0, 6 and 100 store message encrypted with the message's pwdId. Type 17 encrypts subPath
     * instead, and 104 is copied as is. All other types keep message and take subMessage from
     * BlockEnumsConvert.getContent.
     */
    public void fromMessage(ChatGroupMessage msg) throws BlockConvertException {
        id = msg.id;
        chatGroupId = msg.chatGroupId;
        jucoreMsgId = msg.jucoreMsgId;

        if (msg.messageType == 0
                || 17 == msg.messageType
                || 6 == msg.messageType
                || 100 == msg.messageType
                || 104 == msg.messageType) {
            LocalFileCrypto encrypto = new LocalFileCrypto();

            if (msg.messageType == 0) {
                // A non-empty faceIndex means the text holds escape codes; they are swapped for
                // emoji before encryption, and this also rewrites the caller's msg.message.
                if (!StringUtil.isEmpty(msg.faceIndex)) {
                    msg.message = EmojiTable.escapeToEmoji(msg.message);
                }

                message = encrypto.encryptText(msg.message, msg.pwdId);
            }

            if (100 == msg.messageType || 6 == msg.messageType) {
                message = encrypto.encryptText(msg.message, msg.pwdId);
            }

            if (17 == msg.messageType) {
                message = encrypto.encryptText(msg.subPath, msg.pwdId);
            }

            if (104 == msg.messageType) {
                message = msg.message;
                subMessage = msg.subPath;
            }
        } else {
            message = msg.message;
            subMessage = BlockEnumsConvert.getContent(msg);
        }

        // The stored type is the converted code, so toMessage must reverse it before testing it
        // against the raw numbers 0, 6, 17, 100 and 104.
        messageType = BlockEnumsConvert.convertMessageType(msg.messageType);

        userId = msg.kexinId;
        kexinId = msg.chatterName;
        isSelf = BlockEnumsConvert.convertSelfFlag(msg.isSelf);
        time = BlockEnumsConvert.formatText(msg.time);
        msgStatus = BlockEnumsConvert.getStatus(msg);
        msgSubStatus = BlockEnumsConvert.getDeleteStatus(msg);
        lockLevel = BlockEnumsConvert.getLockLevel(msg);
        lockTime = msg.lockTime;
        lockBeginOrDeleteTime = BlockEnumsConvert.getLockTimeText(msg);
        readedCount = BlockEnumsConvert.getReadCount(msg);
        deleteCount = BlockEnumsConvert.getDeleteCount(msg);
        fileObjectId = msg.fileObjectId;
        deliverConfirm = msg.deliverConfirm;
        senderReceivedReceiverReadTime = BlockEnumsConvert.getSenderReadTime(msg);
        vcardIsHiddenContact = msg.vcardIsHiddenContact;
        fileTimeDuration = BlockEnumsConvert.getFileDuration(msg);
        requestSaveFlag = msg.requestSaveFlag;
        fileDescribeInfo = BlockEnumsConvert.getFileDescribe(msg);
        giftType = BlockEnumsConvert.getGiftType(msg);
        cloudBlock = msg.block;
        pwdId = msg.pwdId;
    }

    public ChatGroupMessage toMessage() throws BlockConvertException {
        ChatGroupMessage msg = new ChatGroupMessage();

        msg.id = id;
        msg.chatGroupId = chatGroupId;
        msg.jucoreMsgId = jucoreMsgId;

        // Reversed first, because each branch below tests the original type numbers.
        msg.messageType = BlockEnumsReverse.reverseMessageType(messageType);
        if (msg.messageType == 0
                || 17 == msg.messageType
                || 6 == msg.messageType
                || 100 == msg.messageType) {
            LocalFileCrypto encrypto = new LocalFileCrypto();

            // Both columns are decrypted with pwdId; for type 17 the decrypted message is the
            // original subPath, which the type-17 step further down moves back into subPath.
            msg.message = encrypto.decryptText(message, pwdId);
            msg.subPath = encrypto.decryptText(subMessage, pwdId);
        } else if (104 == msg.messageType) {
            // For type 104, message decrypts to header JSON, TransactionInfo parses it and
            // re-serialises it as transaction JSON, which lands in subPath while message is left
            // empty.
            String messageText = message;
            String missionJson = new LocalFileCrypto().decryptText(messageText, pwdId);

            TransactionInfo info = new TransactionInfo();
            info.parseHeaderJson(missionJson);

            String missionText = info.toTransactionJson();

            msg.message = "";
            msg.subPath = missionText;
        }

        msg.kexinId = userId;
        msg.chatterName = kexinId;
        msg.isSelf = BlockEnumsReverse.reverseSelf(isSelf);

        // A time string that reverseText rejects is ignored, leaving msg.time at whatever the new
        // ChatGroupMessage started with.
        try {
            msg.time = BlockEnumsReverse.reverseText(time);
        } catch (Exception ex) {

        }

        msg.isReadedFlag = BlockEnumsReverse.reverseReadFlag(this);
        msg.isDeleteFromRemote = BlockEnumsReverse.reverseStatus(this);
        msg.lockLevel = BlockEnumsReverse.reverseLockLevel(this);
        msg.lockTime = lockTime;
        msg.lockBeginTime = BlockEnumsReverse.reverseContent(this);
        msg.readedCount = readedCount;
        msg.deleteCount = deleteCount;
        msg.fileObjectId = fileObjectId;
        msg.deliverConfirm = BlockEnumsReverse.reverseIsFile(this);
        msg.senderReceivedReceiverReadTime = BlockEnumsReverse.reverseLockTime(this);
        // vcardIsHiddenContact is not copied back: type 4 always gets 2 and other types keep the
        // new message's default.
        if (4 == msg.messageType) {
            msg.vcardIsHiddenContact = 2;
        }

        // Type 61 keeps the new message's default duration instead of the stored one.
        if (61 != msg.messageType) {
            msg.fileTimeDuration = fileTimeDuration;
        }

        msg.requestSaveFlag = requestSaveFlag;
        msg.fileDescribeInfo = BlockEnumsReverse.reverseDocTitle(this);
        msg.giftType = giftType;
        msg.block = cloudBlock;

        // messageHigh is derived from the record for type 6 and fixed at -12 for type 102,
        // matching the fileProgress value set below.
        if (6 == msg.messageType) {
            msg.messageHigh = BlockEnumsReverse.reverseCount(this);
        } else if (102 == msg.messageType) {
            msg.messageHigh = -12;
        }

        // Type 0 undoes the emoji step of fromMessage: emoji go back to escape codes, then
        // splitEmojiText returns a map whose key 1 fills subPath and key 2 fills faceIndex.
        if (msg.messageType == 0) {
            msg.message = EmojiTable.emojiToEscape(msg.message);
            HashMap<Integer, String> map = EmojiSpanHelper.splitEmojiText(msg.message);
            msg.subPath = map.get(1);
            msg.faceIndex = map.get(2);
        } else if (17 == msg.messageType) {
            msg.subPath = msg.message;
            msg.message = AppDataManager.peekInstance().getContext().getResources().getString(R.string.chat_stick_msg_content);
        } else if (3 == msg.messageType) {
            msg.subPath = fileDescribeInfo;
        }

        // encrypt some messages
        if (msg.messageType == 0
                || 17 == msg.messageType
                || 6 == msg.messageType
                || 100 == msg.messageType
                || 104 == msg.messageType) {
            LocalCrypto encrypto = new LocalCrypto();
            msg.message = encrypto.encryptText(msg.message, pwdId);
            msg.subPath = encrypto.encryptText(msg.subPath, pwdId);
        }

        msg.albumLevel = 0;

        // fileProgress is -12 for type 102 and -2 for every other type except 0, which keeps the
        // default.
        if (102 == msg.messageType) {
            msg.fileProgress = -12;
        } else {
            if (msg.messageType != 0) {
                msg.fileProgress = -2;
            }
        }
        msg.aeskeyDecryptFlag = 0;

        if (18 == msg.messageType) {
            msg.talkCanPlay = 1;
        }

        // The rebuilt message is marked as not offline and not modified, whatever the stored row
        // held.
        msg.offlineMsg = 0;
        msg.blockModify = 0;
        msg.modifyFlag = 0;

        return msg;
    }
}
