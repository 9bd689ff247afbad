/*
 * Decides, for a one-to-one chat message, whether to log a notification row and send a read alert
 * to the friend. sendReadFlagIfNeeded loads the chat group and looks up the friend only for
 * groupType 0. It acts only on offline messages (offlineMsg 1) and only for friends with
 * sendReadAlert 1. The friend's readpush5minssendtime, a millisecond time kept as text, limits how
 * often alerts repeat. updateLastSendTime stores the new time and sends the alert only when the
 * database update succeeds.
 */
package ws.cysano.im.ui.chat.date;

import android.content.Context;

import java.util.Date;

import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.FriendDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.message.MsgSendUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class ReadFlagSender {
    public static void sendReadFlagIfNeeded(ChatGroupMessage chatGroupMessage) {
        AppDataManager appData = AppDataManager.peekInstance();
        if (appData == null) {
            return;
        }

        Context context = appData.getContext();
        if(chatGroupMessage == null || context == null || chatGroupMessage.chatGroupId == 0){
            return;
        }

        ChatGroup chatGroup = ChatGroupDao.getChatGroupById(null, chatGroupMessage.chatGroupId);

        if(chatGroup != null) {
            Friend friend = null;
            if(chatGroup.groupType == 0) {
                friend = findFriendById(chatGroup.groupId,context);
            }

            if(friend != null){
                boolean sendReadAlert = false;
                long currentTime = new Date().getTime();

                sendReadAlert = isReadAlertEnabled(friend);
                // An empty or "default" time means no alert has been recorded yet; this first case
                // also inserts a notification message into the chat before updating.
                if (StringUtil.isEmpty(friend.readpush5minssendtime) || "default"
                        .equals(friend.readpush5minssendtime)) {
                    if (chatGroup.groupType == 0 && sendReadAlert && chatGroupMessage.offlineMsg == 1) {
                        Logger.log("Chat5MinsSendReadFlagUtil",
                                "friend time = " + friend.readpush5minssendtime + " id = " + friend.kID);
                        ChatGroupMessage cgm = new ChatGroupMessage();
                        cgm.compositeMiddleNotificationMsg("", chatGroup.groupId, chatGroup,
                                new Date().getTime(),
                                150, chatGroupMessage.chatterName);
                        ChatGroupMessageTableOperation.insertMessage(cgm, null, chatGroup.authorityId,
                                chatGroup.groupType);
                        updateLastSendTime(chatGroup, currentTime,friend, context);
                    }
                } else {
                    // Send the read flag again only after five minutes have passed
                    long dValue = DateTimeUtil.minutesSinceTimestamp(currentTime, friend.readpush5minssendtime);
                    if (chatGroup.groupType == 0 && dValue > 5 && sendReadAlert && chatGroupMessage.offlineMsg == 1) {
                        updateLastSendTime(chatGroup, currentTime,friend, context);
                    }
                }
            }
        }
    }

    private static Friend findFriendById(String kid, Context context) {
        long kidl;
        Friend friend = null;
        // A groupId that does not parse gives null, which stops the caller.
        try {
            kidl = Long.parseLong(kid);
        } catch (Exception e) {
            return friend;
        }
        friend = FriendDao.getFriendByUserId(kidl, context);

        return friend;
    }

    private static boolean isReadAlertEnabled(Friend friend) {
        boolean isReadAlert = false;
        if (friend != null) {
            // Only the value 1 counts as enabled.
            isReadAlert = friend.sendReadAlert == 1 ? true : false;
        }
        return isReadAlert;
    }

    public static void updateLastSendTime(ChatGroup chatGroup,
                                          long currentTime, Friend friend, Context context) {
        boolean isUpdate = false;
        if (friend != null) {
            // The time is written to the friend object before the save, so it changes in memory
            // even if the save fails.
            friend.readpush5minssendtime = currentTime + "";
            isUpdate = FriendDao.updateReadPushTime(friend, context);
        }

        // Sending only after a successful save keeps the stored time in step with the alerts sent.
        // A groupId that does not parse ends the call after the time is already saved.
        if(isUpdate) {
            AppDataManager appData = AppDataManager.peekInstance();
            if (appData == null) {
                return;
            }
            long fromUserId = appData.getOrCreateUserSettings().userId;
            long toUserId = 0;
            try {
                toUserId = Long.parseLong(chatGroup.groupId);
            } catch (Exception e) {
                return;
            }
            MsgSendUtil.sendReadAlert(fromUserId, toUserId);
        }
    }
}
