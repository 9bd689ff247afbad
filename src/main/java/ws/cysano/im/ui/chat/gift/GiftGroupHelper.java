/*
 * Creates a gift message in a one-to-one chat group and sends it, and offers helpers to open that
 * chat and to name gift plans. createGiftGroup runs getOrCreateGroup, then createGiftMessage, then
 * sendGiftNotification, and returns null at the first step that fails. The group and message rows
 * are stored through the DAO classes before anything is sent. openChatView packs a group's fields
 * into the extras that ChatListViewActivity is started with. getPlanName and getPlanTitle map a
 * plan type to a localized string.
 */
package ws.cysano.im.ui.chat.gift;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.cleanup.MessageFileCleaner;
import ws.cysano.im.ui.chat.message.MessageSender;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.privatecall.R;

public class GiftGroupHelper {
    /**
     * Returns null when no AppDataManager instance exists, when the group row gets id 0, or when
     * the message insert gives id 0. Otherwise it returns the group after the message has been
     * handed to the sender. The friend id becomes the group id, the user settings id becomes the
     * owner, and the current user id becomes the authority, with group type 0.
     */
    public static ChatGroup createGiftGroup(long friendId, int giftType, Context context) {
        AppDataManager dataManager = AppDataManager.peekInstance();
        if (dataManager == null) {
            return null;
        }
        int currentUserId = dataManager.getCurrentUserId();
        ChatGroup group = getOrCreateGroup(friendId, dataManager.getOrCreateUserSettings().userId, 0, currentUserId, context);
        if (group == null) {
            return null;
        }
        // The same localized text serves as both the content and the display content of the
        // message.
        String string = context.getResources().getString(R.string.send_gift_msg_content);
        ChatGroupMessage message = createGiftMessage(string, 6, string, "", 0, 3, "0", friendId + "", group, giftType, context);
        if (message == null) {
            return null;
        }
        sendGiftNotification(message, group, context);
        return group;
    }

    /**
     * For group type 0, an existing row matching id, type and authority is reused; any other type
     * always creates a new row. New rows start with lastLockLevel 1 and lastLockTime 5. A group
     * whose id is 0, whether found or just inserted, gives null.
     */
    private static ChatGroup getOrCreateGroup(long groupId, long ownerId, int groupType, int authorityId, Context context) {
        ChatGroup chatGroup = null;
        ChatGroup group;
        if (groupType == 0) {
            group = ChatGroupDao.getChatGroupByGroupIdTypeAuthority(context, groupId, groupType, authorityId);
        } else {
            group = null;
        }
        if (group == null) {
            group = new ChatGroup();
            group.authorityId = authorityId;
            group.groupType = groupType;
            // Ids are stored as decimal strings, so sendGiftNotification and openChatView parse
            // them back with Long.parseLong.
            group.groupId = groupId + "";
            group.groupOwnerId = ownerId + "";
            group.lastLockLevel = 1;
            group.lastLockTime = 5;
            group.id = ChatGroupDao.insertChatGroup(group, context);
        }
        if (group == null || group.id != 0) {
            return group;
        }
        return chatGroup;
    }

    private static ChatGroupMessage createGiftMessage(String content, int messageType, String displayContent, String extraText, int extraValue, int sendState, String flagText, String kexinId, ChatGroup chatGroup, int giftType, Context context) {
        long msgId;
        int messageFlag;
        // Only type 0 groups get a message id allocated from Jucore and flag 10; other types keep
        // 0 for both.
        if (chatGroup.groupType == 0) {
            msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
            messageFlag = 10;
        } else {
            msgId = 0;
            messageFlag = 0;
        }
        ChatGroupMessage chatGroupMessage = ChatGroupMessage.getInstance(content, messageType, 1, kexinId, messageFlag, sendState, chatGroup.id, null, displayContent, extraValue, extraText, flagText, msgId);
        chatGroupMessage.giftType = giftType;
        // The insert's row id is written into the message, and an id of 0 returns null so
        // createGiftGroup sends nothing.
        return 0L == (chatGroupMessage.id = ChatGroupMessageTableOperation.insertMessageSimple(chatGroupMessage, context, chatGroup.authorityId)) ? null : chatGroupMessage;
    }

    public static void sendGiftNotification(ChatGroupMessage chatGroupMessage, ChatGroup chatGroup, Context context) {
        MessageSender messageSender = new MessageSender();
        // Messages for a null group or a group of another type are neither sent nor cleaned. After
        // sending, MessageFileCleaner runs for the message's jucore id.
        if (chatGroup != null && chatGroup.groupType == 0) {
            messageSender.sendToUser(chatGroupMessage, Long.parseLong(chatGroup.groupId), Long.parseLong(chatGroup.groupOwnerId), chatGroup.groupType);
            new MessageFileCleaner(chatGroupMessage.jucoreMsgId, context).clean();
        }
    }

    public static void openChatView(ChatGroup chatGroup, Context context) {
        Intent intent = new Intent(context, ChatListViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("chatGroupId", chatGroup.id);
        bundle.putString("groupId", chatGroup.groupId);
        bundle.putBoolean("from", true);
        bundle.putString("groupName", chatGroup.groupName);
        bundle.putInt("groupType", chatGroup.groupType);
        // A groupOwnerId that is not a decimal long makes the method return without starting the
        // activity.
        try {
            bundle.putLong("groupOwnerId", Long.parseLong(chatGroup.groupOwnerId));
        } catch (NumberFormatException e) {
            return;
        }
        bundle.putInt("lastLockLevel", chatGroup.lastLockLevel);
        bundle.putInt("lastLockTime", chatGroup.lastLockTime);
        intent.putExtras(bundle);
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // CLEAR_TOP closes the activities above an existing ChatListViewActivity in the task, so
        // the chat screen is not stacked twice.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Types 1 to 6 map to plan strings; any other type, including 0 and negatives, gives an empty
     * string.
     */
    public static String getPlanName(int planType, Context context) {
        String name;
        String empty = "";
        switch (planType) {
            case 1:
                name = context.getResources().getString(R.string.gift_premium_advance);
                break;
            case 2:
                name = context.getResources().getString(R.string.Key_5065_Mini_Plan);
                break;
            case 3:
                name = context.getResources().getString(R.string.private_three_months_package);
                break;
            case 4:
                name = context.getResources().getString(R.string.Key_5066_Medium_Plan);
                break;
            case 5:
                name = context.getResources().getString(R.string.gift_one_year_package);
                break;
            case 6:
                name = context.getResources().getString(R.string.Key_5031_call_plan_180day);
                break;
            default:
                name = empty;
                break;
        }
        return name;
    }

    /**
     * Maps every type to the same resource as getPlanName, so both methods return equal strings
     * for equal input.
     */
    public static String getPlanTitle(int planType, Context context) {
        String title;
        String empty = "";
        switch (planType) {
            case 1:
                title = context.getResources().getString(R.string.gift_premium_advance);
                break;
            case 2:
                title = context.getResources().getString(R.string.Key_5065_Mini_Plan);
                break;
            case 3:
                title = context.getResources().getString(R.string.private_three_months_package);
                break;
            case 4:
                title = context.getResources().getString(R.string.Key_5066_Medium_Plan);
                break;
            case 5:
                title = context.getResources().getString(R.string.gift_one_year_package);
                break;
            case 6:
                title = context.getResources().getString(R.string.Key_5031_call_plan_180day);
                break;
            default:
                title = empty;
                break;
        }
        return title;
    }
}
