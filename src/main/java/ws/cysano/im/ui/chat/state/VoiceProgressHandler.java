/*
 * Reacts to playback progress of received voice messages by marking them read. For lockLevel 2, it
 * also stops playback and sends a delete message to kexinId. With startProgress 0, a message
 * reaches the read state once playback passes 50 percent of fileTimeDuration, unless lockLevel is
 * 2. The two chat-activity overloads mark any other startProgress read at once; the plain Activity
 * overload handles only the 0 case. markVoiceRead and deleteVoiceRemotely update memory, then the
 * database, then send a notice.
 */
package ws.cysano.im.ui.chat.state;

import android.app.Activity;

import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.lockmessage.LockMessageHandler;
import ws.cysano.im.ui.chat.message.MsgSendUtil;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.nativechat.unread.ChatListViewActivityUnreadMsg;

/**
 * 语音播放进度处理
 * <p>
 * 处理收到的语音消息的已读标记，以及锁定级别为 2 的语音的远程删除。
 */
public class VoiceProgressHandler {

    /**
     * 处理语音播放进度（ChatListViewActivity 版本）
     *
     * @param chatMessage   当前消息
     * @param startProgress 为 0 时按 endProgress 计算播放百分比
     * @param endProgress   已播放时长
     * @param activity      Activity 引用
     */
    public static void onVoiceProgress(ChatGroupMessage chatMessage, int startProgress,
                                        int endProgress, ChatListViewActivity activity) {
        // Only messages whose isSelf is 0 are handled; own messages are never marked or deleted
        // here.
        if (chatMessage.isSelf == 0) {
            if (startProgress == 0) {
                int currentProgress = 0;
                if (chatMessage.fileTimeDuration > 0) {
                    // Integer percentage: endProgress 3000 with fileTimeDuration 6000 gives 300000
                    // / 6000 = 50, which marks the message read. A duration of 0 or less keeps the
                    // value at 0, so this path never marks the message read.
                    currentProgress = endProgress * 100 / (int) chatMessage.fileTimeDuration;
                }
                // lockLevel 2 messages are not marked read by progress; that happens only on the
                // non-zero startProgress path, together with remote deletion.
                if (2 != chatMessage.lockLevel) {
                    if (currentProgress >= 50) {
                        markVoiceRead(chatMessage, activity);
                    }
                }
            } else {
                if (2 == chatMessage.lockLevel) {
                    // For lockLevel 2 the message is stopped, marked read and deleted remotely, in
                    // that order.
                    activity.stopPlaying(chatMessage.id);
                    markVoiceRead(chatMessage, activity);
                    deleteVoiceRemotely(chatMessage, activity);
                } else {
                    markVoiceRead(chatMessage, activity);
                }
            }
        }
    }

    /**
     * 处理语音播放进度（Activity 版本）
     */
    public static void onVoiceProgress(ChatGroupMessage chatMessage, int startProgress,
                                        int endProgress, Activity activity) {
        // Unlike the other two overloads, this one does nothing when startProgress is non-zero.
        if (chatMessage.isSelf == 0) {
            if (startProgress == 0) {
                int currentProgress = 0;
                if (chatMessage.fileTimeDuration > 0) {
                    currentProgress = endProgress * 100 / (int) chatMessage.fileTimeDuration;
                }
                if (2 != chatMessage.lockLevel) {
                    if (currentProgress >= 50) {
                        markVoiceRead(chatMessage, activity);
                    }
                }
            }
        }
    }

    /**
     * 处理语音播放进度（ChatListViewActivityUnreadMsg 版本）
     */
    public static void onVoiceProgress(ChatGroupMessage chatMessage, int startProgress,
                                        int endProgress, ChatListViewActivityUnreadMsg activity) {
        if (chatMessage.isSelf == 0) {
            if (startProgress == 0) {
                int progress = 0;
                if (chatMessage.fileTimeDuration > 0) {
                    progress = endProgress * 100 / (int) chatMessage.fileTimeDuration;
                }
                if (2 != chatMessage.lockLevel) {
                    if (progress >= 50) {
                        markVoiceRead(chatMessage, activity);
                    }
                }
            } else {
                if (2 == chatMessage.lockLevel) {
                    activity.stopTalkPlayback(chatMessage.id);
                    markVoiceRead(chatMessage, activity);
                    deleteVoiceRemotely(chatMessage, activity);
                } else {
                    markVoiceRead(chatMessage, activity);
                }
            }
        }
    }

    /**
     * 标记语音消息已读（Activity 版本）
     */
    public static void markVoiceRead(ChatGroupMessage chatMessage, Activity activity) {
        // -1 means already read, so repeated progress callbacks mark and notify only once.
        if (-1 != chatMessage.isReadedFlag) {
            LockMessageHandler.handleLockedMessage(chatMessage, activity);
            chatMessage.isReadedFlag = -1;
            // The flag is set in memory before the database update and the read notice.
            // Long.parseLong throws NumberFormatException if kexinId is not a decimal number, and
            // by then the flag and the row have already changed.
            ChatGroupMessageTableOperation.updateReadStatus(
                    activity, chatMessage.jucoreMsgId, -1, chatMessage);
            // 发送给好友 已经阅读消息的标志
            MsgSendUtil.sendReadFlag(chatMessage,
                    Long.parseLong(chatMessage.kexinId));
        }
    }

    /**
     * 远程删除语音消息（锁定级别为 2 时）
     */
    public static void deleteVoiceRemotely(ChatGroupMessage chatMessage, Activity activity) {
        if (chatMessage.isSelf == 0
                && chatMessage.lockLevel == 2) {
            // Because isDeleteFromRemote is set to 10 before the update and the send, a second
            // call for the same message returns without sending again.
            if (10 != chatMessage.isDeleteFromRemote) {
                chatMessage.isDeleteFromRemote = 10;
                ChatGroupMessageTableOperation.updateIsDeleteByKexinId(
                        activity, chatMessage.jucoreMsgId,
                        chatMessage.isDeleteFromRemote,
                        Long.parseLong(chatMessage.kexinId));
                MsgSendUtil.sendDeleteMsg(
                        Long.valueOf(Long.parseLong(chatMessage.kexinId)),
                        Long.valueOf(chatMessage.jucoreMsgId));
            }
        }
    }
}
