/*
 * Splits a chat message's text into byte chunks of at most maxChunkSize bytes, encrypts each chunk
 * and sends it through the Jucore message instance to one user or to a group, with a JSON meta
 * block for each chunk. The send entry points call splitMessage first, which fills the instance
 * fields that the per-chunk senders and meta builders then read, so one instance must not serve
 * two sends at the same time. When a message yields more than one chunk, each chunk gets a newly
 * allocated message id and is recorded in the static messageChunks map under the original id,
 * which removeMessageChunk later drains.
 */
package ws.cysano.im.ui.chat.message;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.readalert.ReadAlertPushHandler;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.model.update.UsageStats;
import ws.cysano.im.ui.chat.date.EmojiTable;
import ws.cysano.im.ui.chat.meta_model.PushIdUtil;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.util.Logger;

/**
 * 消息发送工具类
 */
public class MessageSender {
    /**
     * Byte pieces of the current message in send order, rebuilt on every splitMessage call; its
     * size is the total written into each chunk's meta.
     */
    public ArrayList<byte[]> chunks;
    /**
     * Computed as length / maxChunkSize + 1, so it is one larger than chunks.size() when the byte
     * length is an exact non-zero multiple of maxChunkSize; the senders compare it with 1 to
     * choose between the original id and a per-chunk id.
     */
    public int chunkCount;
    public String text;
    public byte[] bytes;
    /**
     * Upper bound in bytes for each chunk, measured on the encoded text before encryption, not in
     * characters.
     */
    public static int maxChunkSize = 110;
    /**
     * Shared by all instances: original message id mapped to its chunk message ids and the
     * DtMessage sent for each; entries exist only for messages sent as more than one chunk.
     */
    public static ConcurrentHashMap<Long, ConcurrentHashMap<Long, DtMessage>> messageChunks = new ConcurrentHashMap<Long, ConcurrentHashMap<Long, DtMessage>>();

    /**
     * Cuts purely on byte offsets, so a multi-byte character can end up split across two chunks.
     */
    public void splitMessage(ChatGroupMessage cgm) {
        text = cgm.message;
        // Emoji escapes are converted when faceIndex is not the empty string; a null faceIndex
        // also takes this branch because "".equals(null) is false.
        if (!"".equals(cgm.faceIndex)) {
            text = EmojiTable.escapeToEmoji(text);
        }
        // Encodes with the platform default charset, so chunk boundaries depend on that encoding.
        bytes = text.getBytes();
        int len = bytes.length;
        // Example: 250 bytes gives 250 / 110 + 1 = 3 and chunks of 110, 110 and 30 bytes; 0 bytes
        // gives 1 and a single empty chunk; 220 bytes gives 3, but the third chunk would be empty
        // and is skipped below.
        chunkCount = len / maxChunkSize + 1;

        chunks = new ArrayList<byte[]>();

        // A short message is copied into one chunk of its exact length, which may be zero.
        if (1 == chunkCount) {
            byte[] chunk = new byte[len];
            System.arraycopy(bytes, 0, chunk, 0, len);
            chunks.add(chunk);
        } else {
            int start;
            for (int i = 0; i < chunkCount; i++) {
                start = maxChunkSize * i;
                byte[] chunk = null;
                // Only the last index takes the remainder; every earlier index copies a full
                // maxChunkSize bytes, which the loop bound keeps inside the array.
                if (i > 0 && chunkCount == (i + 1)) {
                    int lastChunkLength = len - maxChunkSize * i;
                    // Exact multiples leave nothing for the last index, so no empty trailing chunk
                    // is added; for 110 bytes, chunkCount is 2 while chunks holds one piece.
                    if (lastChunkLength == 0) {
                        continue;
                    }
                    chunk = new byte[lastChunkLength];
                    System.arraycopy(bytes, start, chunk, 0, lastChunkLength);
                    chunks.add(chunk);
                } else {
                    // first chunk and other chunks, but not last chunk
                    chunk = new byte[maxChunkSize];
                    System.arraycopy(bytes, start, chunk, 0, maxChunkSize);
                    chunks.add(chunk);
                }
            }
        }
    }

    /**
     * Adds one to the send counter of the usage stats, and does nothing if the data manager or its
     * stats object is not available.
     */
    private void updateSendState() {
        AppDataManager dataManager = AppDataManager.peekInstance();
        if (dataManager != null) {
            UsageStats groupSession = dataManager.getGroupSession();
            if (groupSession != null) {
                groupSession.addMessageSendNum(1);
            }
        }
    }

    /*************************************************************************
     * user
     **********************************************************************/
    public void sendToUser(ChatGroupMessage cgm, long friendId, long ownerId, int groupType) {
        // Chunk ids start at 1 and rise in chunks order, and every chunk is sent as non-secret;
        // the usage counter is bumped once per message after the loop, even if some chunk was
        // dropped for lack of encrypted content.
        splitMessage(cgm);
        int chunkId = 1;
        for (byte[] chunk : chunks) {
            sendChunkToUser(cgm, friendId, ownerId, groupType, chunk, chunkId, false);
            chunkId++;
        }
        // after send, update send state.
        updateSendState();
    }

    /**
     * Same splitting and numbering as the user path, but each chunk goes to the group sender; the
     * usage counter is again bumped once after the loop.
     */
    public void sendToGroup(ChatGroupMessage cgm, long groupId, long ownerId, int groupType) {
        splitMessage(cgm);
        int chunkId = 1;
        for (byte[] chunk : chunks) {
            sendChunkToGroup(cgm, groupId, ownerId, groupType, chunk, chunkId);
            chunkId++;
        }
        // after send, update send state.
        updateSendState();
    }

    /**
     * Sends every chunk with the secret flag set and, unlike the other two entry points, leaves
     * the usage counter untouched.
     */
    public void sendToUserSecret(ChatGroupMessage cg, long friendId, long ownerId, int groupType) {
        splitMessage(cg);
        int chunkId = 1;
        for (byte[] chunk : chunks) {
            sendChunkToUser(cg, friendId, ownerId, groupType, chunk, chunkId, true);
            chunkId++;
        }
    }

    /**
     * Depends on splitMessage having already run for this message, because chunkCount and chunks
     * are read from the instance, not from the parameters.
     */
    public void sendChunkToUser(ChatGroupMessage cgm, long friendId, long ownerId, int groupType, byte[] chunk,
                                int chunkId, boolean isSecret) {
        Logger.log("SendMsgUtil", "jucoreSendMsgToUser, type = " + groupType + " userId = "
                + friendId + " msgId = " + cgm.jucoreMsgId + " messageType=" + cgm.messageType);
        // A fresh id is allocated on every call but used only when the message was split into more
        // than one chunk.
        long jucoreMsgId = Jucore.getInstance().getMessageInstance().AllocMessageID();

        DtMessage dtMsg = new DtMessage();
        CryptoKeyManager cryptoKeyManager = new CryptoKeyManager();
        byte[] encryptedContent = null;
        // The same secret flag later picks 768 instead of 769 as the last argument of the friend
        // send.
        if (isSecret) {
            dtMsg.enumMsgType = 101;
        } else {
            dtMsg.enumMsgType = 1;
        }
        // Only groupType 0 and 1 produce content; any other value leaves pUTF8_Content null, so
        // the chunk is logged below and not sent.
        if (groupType == 0) { // send to friend
            encryptedContent = cryptoKeyManager.encryptWithFriendKey(friendId, chunk);
            dtMsg.pUTF8_Content = encryptedContent;
            dtMsg.msgSubType = 30;
        } else if (groupType == 1) { // send to authority
            encryptedContent = cryptoKeyManager.encryptAes(chunk, friendId, ownerId, groupType);
            dtMsg.pUTF8_Content = encryptedContent;
            // When encryption with ownerId yields nothing, it retries with the recipient id in the
            // owner position.
            if (encryptedContent == null) {
                encryptedContent = cryptoKeyManager.encryptAes(chunk, friendId, friendId, groupType);
                dtMsg.pUTF8_Content = encryptedContent;
            }
            dtMsg.msgSubType = 33;
        }

        // The meta is built before the content check, so it is produced even for a chunk that is
        // then dropped.
        dtMsg.pUTF8_Meta = buildUserMeta(cgm, groupType, chunkId);
        if (dtMsg.pUTF8_Content == null) {
            Logger.log("SenderTextMsg",
                    "friendId = " + friendId + " ownerId = " + ownerId + " groupType = "
                            + groupType + "jucoreSendMsg dtMsg.pUTF8_Content is Null");
        } else {
            dtMsg.msgContentLen = dtMsg.pUTF8_Content.length;
            dtMsg.msgMetaLen = dtMsg.pUTF8_Meta.length;

            // less than a chunk's length, use origin msgId
            if (1 == chunkCount) {
                dtMsg.msgId = cgm.jucoreMsgId;
            } else {
                // more then a chunk's length, use chunk's msgId . need to store chunk's jucoreMsgId and origin msgId
                dtMsg.msgId = jucoreMsgId;
                // Recorded under the original id so removeMessageChunk can map each chunk id back
                // to it; a 110-byte message also lands here because its chunkCount is 2.
                storeChunk(cgm.jucoreMsgId, jucoreMsgId, dtMsg);
            }

            MsgSendUtil.logMeta("jucoreSendMsg", dtMsg);
            // A friend chunk goes to friendId and clears that friend's read-alert state; a
            // groupType 1 chunk is addressed to ownerId instead, always with 769.
            if (groupType == 0) {
                if (isSecret) {
                    Jucore.getInstance().getMessageInstance()
                            .SendMsgToUser(friendId, dtMsg, 768);
                } else {
                    Jucore.getInstance().getMessageInstance()
                            .SendMsgToUser(friendId, dtMsg, 769);
                }
                ReadAlertPushHandler.clearReadAlertShown(friendId);
            } else {
                Jucore.getInstance().getMessageInstance().SendMsgToUser(ownerId, dtMsg,
                        769);
            }
            // Runs once for each chunk that is sent, so a split message triggers it several times.
            SecretaryNotifier.triggerSecurityReminder();
        }
    }

    /**
     * Returns a positional JSON array, NUL-terminated, as default-charset bytes. The three leading
     * routing entries are added only for message types 0, 6 and 17 with groupType 0 or 1;
     * otherwise they are absent and every later field sits three places earlier. Example for a
     * type 0 friend message: ["3_0_2", own id, 0, lock level, total chunks, chunkId, original id,
     * push key, "", 0, yellow time].
     */
    private byte[] buildUserMeta(ChatGroupMessage cgm, int groupType, int chunkId) {
        Logger.log("send message++++++++++++++++", "start");
        UserProfile userSetting = AppDataManager.peekInstance().getOrCreateUserSettings();
        JSONArray jsonMsgParam = new JSONArray();

        switch (cgm.messageType) {
            case 0:
            case 6:
            case 17:
                if (groupType == 0) { // user --> user

                    jsonMsgParam.put("3_0_2");
                    jsonMsgParam.put(userSetting.kexinId);
                    jsonMsgParam.put(0);
                } else if (groupType == 1) { // user --> monitor

                    jsonMsgParam.put("3_0_3");
                    jsonMsgParam.put(userSetting.kexinId);
                    jsonMsgParam.put(cgm.kexinId);
                }
                break;
            default:
                break;
        }
        jsonMsgParam.put(cgm.convertIphoneLockLevel());

        // Uses the number of pieces produced, not chunkCount, so the two differ by one for exact
        // multiples of maxChunkSize.
        jsonMsgParam.put(chunks.size());
        jsonMsgParam.put(chunkId);
        jsonMsgParam.put(cgm.jucoreMsgId);

        /************************* push for pushId********************************/
        String pushKey = PushIdUtil.buildPushKey();
        jsonMsgParam.put(pushKey);
        // The sub-path slot is always written to keep positions fixed: subPath for type 17, an
        // empty string otherwise; the gift slot below likewise holds giftType for type 6 and 0
        // otherwise.
        if (17 == cgm.messageType) {
            jsonMsgParam.put(cgm.subPath);
        } else {
            jsonMsgParam.put("");
        }
        /**************************** message for gift type**************************************/
        if (6 == cgm.messageType) {
            jsonMsgParam.put(cgm.giftType);//giftType
        } else {
            jsonMsgParam.put(0);
        }
        jsonMsgParam.put(cgm.getSenderYellowTime());
        Logger.log("send message++++++++++++++++", jsonMsgParam.toString());
        return encodeMetaString(jsonMsgParam).getBytes();
    }

    /*************************************************************************
     * group
     **********************************************************************/
    public void sendChunkToGroup(ChatGroupMessage cgm, long groupId, long ownerId, int groupType,
                                 byte[] chunk, int chunkId) {
        // Allocated per chunk but used only when the message has more than one chunk, as in the
        // user path.
        long jucoreMsgId = Jucore.getInstance().getMessageInstance().AllocMessageID();

        CryptoKeyManager cryptoKeyManager = new CryptoKeyManager();

        DtMessage dtMsg = new DtMessage();
        dtMsg.enumMsgType = 1;
        // groupType 3, 2 and 1 map to sub types 31, 32 and 33; any other value leaves msgSubType
        // unset here while encryption is still attempted.
        if (3 == groupType) {
            dtMsg.msgSubType = 31;
        } else if (2 == groupType) {
            dtMsg.msgSubType = 32;
        } else if (1 == groupType) {
            dtMsg.msgSubType = 33;
        }
        byte[] encryptedContent = cryptoKeyManager.encryptAes(chunk, groupId, ownerId, groupType);
        dtMsg.pUTF8_Content = encryptedContent;
        if (encryptedContent == null) {
            // fall back to encrypting with the group id as owner
            encryptedContent = cryptoKeyManager.encryptAes(chunk, groupId, groupId, groupType);
            dtMsg.pUTF8_Content = encryptedContent;
        }

        if (encryptedContent == null) {
            Logger.log("SenderTextMsg",
                    "groupId = " + groupId + " groupOwnerId = " + ownerId + " groupType = "
                            + groupType + " jucoreSendMsgToGroup dtMsg.pUTF8_Content is Null");
        } else {
            // Unlike the user path, the meta is built only after encryption succeeded.
            dtMsg.pUTF8_Meta = buildGroupMeta(cgm, groupId, groupType, chunkId);
            dtMsg.msgMetaLen = dtMsg.pUTF8_Meta.length;
            dtMsg.msgContentLen = dtMsg.pUTF8_Content.length;

            // less then a chunk's length, use origin msgId
            if (1 == chunkCount) {
                dtMsg.msgId = cgm.jucoreMsgId;
            } else {
                // more then a chunk's length, use chunk's msgId . need to store chunk's jucoreMsgId
                // and origin msgId
                dtMsg.msgId = jucoreMsgId;
                storeChunk(cgm.jucoreMsgId, jucoreMsgId, dtMsg);
            }

            MsgSendUtil.logMeta("jucoreSendMsgToGroup", dtMsg);
            // Every group chunk is sent as non-secret with 769 as the last argument and 0 as the
            // second.
            Jucore.getInstance().getMessageInstance().SendMsgToGroup(groupId, 0, dtMsg,
                    769);
            SecretaryNotifier.triggerSecurityReminder();
        }
    }

    /**
     * Same positional layout as buildUserMeta with the group id as the third entry; routing
     * entries are added only for types 0 and 17, so a type 6 message gets none and its gift slot
     * is always 0.
     */
    private byte[] buildGroupMeta(ChatGroupMessage cgm, long groupId, int groupType, int chunkId) {
        UserProfile userSetting = AppDataManager.peekInstance().getOrCreateUserSettings();
        JSONArray jsonMsgParam = new JSONArray();

        switch (cgm.messageType) {
            case 0:
            case 17:
                if (groupType == 1) {
                    jsonMsgParam.put("3_0_3");
                    jsonMsgParam.put(userSetting.kexinId);
                    jsonMsgParam.put(groupId);
                } else if (groupType == 3) {
                    jsonMsgParam.put("3_0_0");
                    jsonMsgParam.put(userSetting.kexinId);
                    jsonMsgParam.put(groupId);
                } else if (groupType == 2) {
                    jsonMsgParam.put("3_0_1");
                    jsonMsgParam.put(userSetting.kexinId);
                    jsonMsgParam.put(groupId);
                }
                break;
            default:
                break;
        }

        jsonMsgParam.put(cgm.convertIphoneLockLevel());

        jsonMsgParam.put(chunks.size());
        jsonMsgParam.put(chunkId);
        jsonMsgParam.put(cgm.jucoreMsgId);

        /************************* push for pushId********************************/
        String pushKey = PushIdUtil.buildPushKey();
        jsonMsgParam.put(pushKey);
        if (17 == cgm.messageType) {
            jsonMsgParam.put(cgm.subPath);
        } else {
            jsonMsgParam.put("");
        }
        /**************************** message for gift type**************************************/
        jsonMsgParam.put(0);
        jsonMsgParam.put(cgm.getSenderYellowTime());
        Logger.log("send group message++++++++++++++++", jsonMsgParam.toString());
        return encodeMetaString(jsonMsgParam).getBytes();
    }

    private String encodeMetaString(JSONArray jsonMetaMsg) {

        StringBuffer meta = new StringBuffer();
        // The trailing NUL becomes a zero byte at the end of the meta, and msgMetaLen counts it.
        meta.append(jsonMetaMsg.toString()).append("\0");
        return meta.toString();
    }

    /**
     * store chunk's jucoreMsgId and origin msgId
     */
    private void storeChunk(long jucoreMsgId, long chunkJucoreMsgsId, DtMessage dtMsg) {
        // Groups chunk ids under their original id, creating the inner map on the first chunk; a
        // repeated chunk id replaces the earlier DtMessage.
        if (messageChunks.containsKey(jucoreMsgId)) {
            messageChunks.get(jucoreMsgId).put(chunkJucoreMsgsId, dtMsg);
        } else {
            ConcurrentHashMap<Long, DtMessage> chunk_msgs = new ConcurrentHashMap<Long, DtMessage>();
            chunk_msgs.put(chunkJucoreMsgsId, dtMsg);
            messageChunks.put(jucoreMsgId, chunk_msgs);
        }
    }

    /**
     * Returns the origin msgId once its last chunk is removed, 0 while chunks remain,
     * or the given id itself when it is not a stored chunk.
     */
    public static long removeMessageChunk(long chunkJucoreMsgId) {
        // No index runs from chunk id to original id, so original entries are scanned until one
        // holds the chunk; for original 500 with chunks 501 and 502, removing 501 returns 0 and
        // then removing 502 returns 500.
        Set<Map.Entry<Long, ConcurrentHashMap<Long, DtMessage>>> set = messageChunks.entrySet();
        long jucoreMsgId = 0;

        for (Map.Entry<Long, ConcurrentHashMap<Long, DtMessage>> entry : set) {
            jucoreMsgId = entry.getKey();
            ConcurrentHashMap<Long, DtMessage> chunkMap = entry.getValue();
            if (chunkMap.containsKey(chunkJucoreMsgId)) {
                chunkMap.remove(chunkJucoreMsgId);
                // remove all chunks, so remove jucoreMsgId from messageChunks
                if (chunkMap.size() == 0) {
                    messageChunks.remove(jucoreMsgId);
                    return jucoreMsgId;
                }
                return 0;
            }
        }

        return chunkJucoreMsgId;
    }
}
