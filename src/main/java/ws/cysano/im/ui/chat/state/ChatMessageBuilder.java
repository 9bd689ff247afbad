/*
 * Creates outgoing chat message records for one conversation and stores them in the local message
 * table. The constructor fixes the values shared by the conversation: source type, contact, chat
 * type, extra info and send flag. Each createMessage call combines them with per-message fields,
 * allocates a message ID from the Jucore message instance, inserts the row and returns the
 * filled-in object.
 */
package ws.cysano.im.ui.chat.state;

import android.content.Context;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.util.Logger;

/**
 * 构建聊天消息并保存到数据库
 */
public class ChatMessageBuilder {

    private int sourceType;
    private String contactId;
    private int chatType;
    private String extraInfo;
    private int sendFlag;
    private Context context;

    public ChatMessageBuilder(int sourceType, String contactId, int chatType,
                              String extraInfo, int sendFlag, Context context) {
        this.sourceType = sourceType;
        this.contactId = contactId;
        this.chatType = chatType;
        this.extraInfo = extraInfo;
        this.sendFlag = sendFlag;
        this.context = context;
    }

    /**
     * 构建消息对象并保存到数据库
     *
     * @param kexinId  kexinId
     * @param msgFlag  消息方向
     * @param content  消息内容
     * @param filePath 文件路径
     * @param readFlag 已读标志
     * @param msgType  消息类型
     * @param thumb    缩略图路径
     * @param duration 时长
     * @return 构建并保存好的 ChatGroupMessage 对象
     */
    public ChatGroupMessage createMessage(
            String kexinId, int msgFlag, String content, String filePath,
            int readFlag, int msgType, String thumb, long duration) {

        // Stays 0 when no ID is allocated, so source-type-9 messages are stored with jucoreMsgId
        // 0.
        long jucoreMsgId = 0;
        // 来源类型为 9 时不分配消息 ID
        if (sourceType != 9) {
            jucoreMsgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        }

        ChatGroupMessage chatMessage = ChatGroupMessage.getInstance(
                kexinId, msgFlag, 1, contactId, 10, msgType, chatType,
                extraInfo, content, readFlag, filePath, thumb, jucoreMsgId);
        // Duration is assigned after getInstance, which takes no duration argument, and before the
        // insert that receives the object.
        chatMessage.fileTimeDuration = duration;
        // The value returned by the insert becomes the message's id field, which callers such as
        // stopPlaying(chatMessage.id) use later.
        chatMessage.id = ChatGroupMessageTableOperation.insertMessageSimple(
                chatMessage, context, sendFlag);

        Logger.log("chatListViewActivity+++++++++++++++++ jucoreMsgId", jucoreMsgId + "");

        return chatMessage;
    }
}
