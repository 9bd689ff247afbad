/*
 * Turns an incoming virtual-number SMS event into a stored chat message. handleVirtualNumberSms
 * reads the JSON meta payload and acts only on code 561. It parses the info into an SmsRecord,
 * finds the local user the receiving number is assigned to and that number's chat group, and
 * decrypts the body through decryptContent (URL-safe Base64, AesCipher with KexinApp.keyCache, one
 * trailing zero byte trimmed). Short SMS keep their text, while long SMS (mode 1) keep a JSON of
 * "big"/"small" links that saveMessageParts later stores as part records. The receive quota is
 * charged through SmsStatusHandler.consumeTextQuota, and when that reports no texts left, a refill
 * notice is stored after the message.
 */
package ws.cysano.im.ui.chat.virtualnumber.receive;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto.AesCipher;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.parts.ChatMessageStatusUpdater;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.virtual_number.VirtualNumberHelper;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.message.IncomingMessageHandler;
import ws.cysano.im.ui.chat.numbers.VirtualNumberParser;
import ws.cysano.im.ui.chat.virtualnumber.payload.SmsPayload;
import ws.cysano.im.ui.chat.virtualnumber.state.SmsRecord;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * 收到新的虚拟号短信，进行处理
 */
public class IncomingSmsHandler {

    /**
     * 处理虚拟号类短信
     *
     * @param ctx      上下文
     * @param msg      收到的非会话类消息
     * @param callback 消息回调接口
     */
    public static void handleVirtualNumberSms(Context ctx, IncomingMessage msg, IJucoreServiceCallback callback) {
        // If "k1" cannot be read, code stays 0 and the whole method does nothing.
        SmsPayload payload = new SmsPayload(msg.msg.pUTF8_Meta);

        int code = payload.code;
        if (561 == code) {

            SmsRecord smsRecord = new VirtualNumberParser().parseInfo(payload.info);
            int currentAuthorityId = AppDataManager.peekInstance().getCurrentUserId();

            String targetPhoneNumber = smsRecord.getGroupId();
            // The counterpart number doubles as the group key; a non-numeric value makes
            // Long.parseLong throw NumberFormatException, which is not caught here.
            long phoneNumberMsgId = Long.parseLong(targetPhoneNumber);

            // 通过收发双方的authorityid和属于自己的号码确定是与哪个号码的对话
            String phoneNumberOwner = smsRecord.getTargetPhone();
            long phoneNumberOwnerMsgId = Long.parseLong(phoneNumberOwner);
            // A null result means no local user holds this number, so the SMS is dropped before
            // any group is created.
            String phoneNumberAssignedAuthorityId = PrivateNumberTableOperation
                    .findUserIdByPhoneNumber(phoneNumberOwner);

            if (null == phoneNumberAssignedAuthorityId) {
                Logger.log("VirtualNumberMsgInManage",
                        "TargetPhone authorityId  is Null . return .");
                return;
            } else if (!new VirtualNumberHelper().isUsableNumber(phoneNumberOwner)) {
                // 消息所有者已经不是该号码 || 号码不存在
                Logger.log("VirtualNumberMsgInManage",
                        "phoneNumberAssigned not . return .targetPhoneNumber = " + phoneNumberOwner);
                return;
            }

            // 获得该号码聊天组
            ChatGroup group = IncomingMessageHandler.obtainChatGroup(ctx, phoneNumberMsgId, 10,
                    Integer.parseInt(phoneNumberAssignedAuthorityId), phoneNumberOwnerMsgId);

            // These defaults are for a plain SMS, type 100, where filePath ends up holding the
            // decrypted text itself; mode 1 switches to type 102.
            String filePath = "";
            int messageType = 100;
            byte[] contentStringBytes;
            String decodeContent = "";
            // 长短信无短信内容
            if (1 == smsRecord.getMode()) {

                messageType = 102;

                // Long SMS take their ciphertext from the record's content string, not from the
                // message body; a null decrypt result drops the SMS.
                byte[] textContent = decryptContent(smsRecord.getContent().getBytes());
                if (null == textContent) {
                    return;
                }

                String contentString = "";
                try {
                    // UTF-8 is a charset every Java platform must support, so this catch is not
                    // expected to run.
                    contentString = new String(textContent, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Only non-empty "big" and "small" values are carried over; any other keys in the
                // decrypted JSON are discarded.
                contentString = buildSplitJson(contentString);

                if (StringUtil.isEmpty(contentString)) {
                    return;
                }
                decodeContent = contentString;
                // 长短信在收到短信主题时不作写文件操作
                filePath = ChatMessageStatusUpdater.buildFilePath(StoragePaths.vmScompressDir, "" + new Date().getTime());
            } else {
                // Short SMS carry their ciphertext in the message content rather than in the
                // record.
                byte[] contentStringEncrypt = msg.msg.pUTF8_Content;
                contentStringBytes = decryptContent(contentStringEncrypt);
                if (null == contentStringBytes) {
                    return;
                }
                try {
                    decodeContent = new String(contentStringBytes, "utf-8");
                    filePath = decodeContent;
                } catch (UnsupportedEncodingException e) {
                    Logger.log("VirtualNumberMsgInManage", e.getLocalizedMessage());
                }
            }

            // 扣减短信余量
            boolean remainCallPlan = SmsStatusHandler.consumeTextQuota(false, phoneNumberOwner, group.authorityId);

            // The boolean result is kept so the 15-minute-limit broadcast below is sent only when
            // a reset happened.
            boolean reset = PrivateNumberTableOperation.resetGetNumberTime("" + group.authorityId, phoneNumberOwner);
            // The record's msgId and the server timestamp of the incoming message are stored with
            // the row.
            ChatGroupMessage chatGroupMessage = ChatGroupMessage.getInstance(filePath, messageType, 0,
                    targetPhoneNumber, -2, 3, group.id, targetPhoneNumber, decodeContent, 0,
                    "", "0", smsRecord.getMsgId(), msg.msgTimestamp);
            // The row is inserted before saveMessageParts runs, since that step reads
            // chatGroupMessage.id.
            ChatGroupMessageTableOperation.insertMessage(chatGroupMessage, ctx, group.authorityId, group.groupType);
            // Callbacks and broadcasts go only to the logged-in user; SMS for another local
            // account are stored without notifying the UI.
            if (currentAuthorityId == group.authorityId) {
                callback.newMessage(chatGroupMessage, group, null, msg);

                if (reset) {
                    Bundle mBundle = new Bundle();
                    mBundle.putLong("groupId", phoneNumberMsgId);
                    mBundle.putLong("groupOwnerId", phoneNumberOwnerMsgId);
                    BroadcastActions.sendBroadcast(BroadcastActions.actionVirtualNumberChatUndo15MinutesLimit, ctx,
                            mBundle);
                }
            }
            // This is a no-op unless messageType is 102.
            saveMessageParts(messageType, decodeContent, chatGroupMessage.id, group.authorityId, chatGroupMessage.message);
            // 更新号码状态。
            BroadcastActions.sendBroadcast("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS", ctx);

            // remainCallPlan is false when no call plan was found or when the used texts now
            // exceed the maximum; see consumeTextQuota.
            if (!remainCallPlan) {
                String remainDisplay = ctx.getResources().getString(
                        R.string.secretary_call_plan_sms_no_remain);
                ChatGroupMessage chatGroupMessage3 = new ChatGroupMessage();
                chatGroupMessage3.compositeReceiveVirtualNumberRefillNotificationMsg(
                        remainDisplay, targetPhoneNumber, group, msg.msgTimestamp, 101);
                ChatGroupMessageTableOperation.insertMessage(chatGroupMessage3, ctx, group.authorityId, group.groupType);
                if (currentAuthorityId == group.authorityId) {
                    // The count of 1 covers the single refill notice inserted above.
                    callback.newVirtualNumberMsgNumsChange(1, group);
                }
                Logger.log("VirtualNumberMsgInManage",
                        "virtual number sms call plan no remain text. targetPhoneNumber = " + phoneNumberOwner);
            }
        }
    }

    /**
     * The return value is null when AesCipher returns null, because removeLastZeroFromBytes passes
     * null through. Malformed Base64 makes Base64.decode throw IllegalArgumentException.
     */
    private static byte[] decryptContent(byte[] content) {
        // Base64解码
        byte[] contentStringEncrypt = Base64.decode(content, Base64.URL_SAFE | Base64.NO_WRAP);
        // AES解密
        byte[] contentStringBytesCry = new AesCipher()
                .decrypt(contentStringEncrypt, KexinApp.keyCache);

        // 除去末尾0字符
        return removeLastZeroFromBytes(contentStringBytesCry);
    }

    /**
     * Only one trailing zero is removed. For example, {0x41, 0x42, 0, 0} becomes {0x41, 0x42, 0}.
     * Null and empty arrays are returned unchanged.
     */
    private static byte[] removeLastZeroFromBytes(byte[] bytes) {
        if (bytes != null) {
            int length = bytes.length;
            if (length > 0 && bytes[length - 1] == 0) {
                byte[] trimmed = new byte[length - 1];
                length--;
                System.arraycopy(bytes, 0, trimmed, 0, length);
                bytes = trimmed;
            }
        }
        return bytes;
    }

    private static String buildSplitJson(String metaString) {
        // Starting from an empty object keeps the second getString from hitting null. If
        // metaString does not parse, both lookups fail and the result is "{}".
        JSONObject jsonObject = new JSONObject();
        String fullDownloadUrl = "";
        String splitDownloadUrl = "";
        try {
            jsonObject = new JSONObject(metaString);
            // 获取KEY对应的值
            splitDownloadUrl = jsonObject.getString("big");
        } catch (JSONException e) {
        }
        try {
            fullDownloadUrl = jsonObject.getString("small");
        } catch (JSONException e) {
        }
        JSONObject jsonObjectTemp = new JSONObject();
        try {
            if (!StringUtil.isEmpty(splitDownloadUrl)) {
                jsonObjectTemp.put("big", splitDownloadUrl);
            }
        } catch (JSONException e) {
        }
        try {
            if (!StringUtil.isEmpty(fullDownloadUrl)) {
                jsonObjectTemp.put("small", fullDownloadUrl);
            }
        } catch (JSONException e) {
        }

        // For input {"big":"a","x":1}, the output is {"big":"a"}.
        return jsonObjectTemp.toString();
    }

    /**
     * 保存长、短短信下载地址
     */
    private static void saveMessageParts(int messageType, String decodeContent, long id, int authorityid, String rawMessage) {
        // The content is the JSON produced by buildSplitJson in handleVirtualNumberSms.
        if (102 == messageType) {
            String header = "";
            String payload = "";
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(decodeContent);
                // 获取KEY对应的值
                header = jsonObject.getString("small");
            } catch (JSONException e) {
            }

            try {
                payload = jsonObject.getString("big");
            } catch (JSONException e) {
            }

            // Holds the key count of the stored JSON, 0 to 2, and is passed to each part record.
            int length = jsonObject.length();
            // 根据长短信内容取得保存目录id
            String fileId = ChatMessageStatusUpdater.getFileId(rawMessage);
            // 保存短信头文件记录
            if (!StringUtil.isEmpty(header)) {
                // The "small" link is saved with part kind 2; the "big" link below is saved with
                // kind 1. Both records share the message id and fileId.
                ChatMessageStatusUpdater updater = new ChatMessageStatusUpdater(
                        id, authorityid, header, 2, length, fileId);
                updater.save();
            }
            // 保存短信主题文件记录
            if (!StringUtil.isEmpty(payload)) {
                ChatMessageStatusUpdater updater = new ChatMessageStatusUpdater(
                        id, authorityid, payload, 1, length, fileId);
                updater.save();
            }
        }
    }


}
