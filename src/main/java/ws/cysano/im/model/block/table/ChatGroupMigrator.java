/*
 * Rebuilds a block's chat groups and group members from the ChatRecord rows in MsgCloudDatabase,
 * the reverse of what ChatGroupSyncer writes. migrateChatGroups clears the block's groups and
 * turns each row into a ChatGroup according to its sendState. It restores those groups, then uses
 * the ID map that comes back to rebuild members from the mix group member rows. Rows whose
 * sendState is not 1, 2, 4 or 32 are dropped, as are owned groups whose owner lookup gives 0. Lock
 * settings are decoded by applyLockSetting, the inverse of ChatGroupSyncer.mapLockLevel.
 */
package ws.cysano.im.model.block.table;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.im.database.MsgCloudDatabase;
import ws.cysano.im.database2.ExternalMsgDbOperation;
import ws.cysano.im.model.cloud.headpic.FriendSyncHelper;
import ws.cysano.im.model.block.convert.ChatRecord;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMember;

/* Chat group migration to inner block. */
public class ChatGroupMigrator {

    public ChatGroupMigrator() {

    }

    /**
     * Groups must be restored before members, because a member row reaches its new group only
     * through the map that restoreChatGroups returns. The block's existing groups and members are
     * deleted first in every case, so a call with no source rows leaves the block with none of
     * either.
     */
    public static void migrateChatGroups(String blockName) {
        ExternalMsgDbOperation.deleteChatGroups(blockName);
        ArrayList<ChatRecord> chatMemberList = ExternalMsgDbOperation.getChatMembers(MsgCloudDatabase.databaseName);

        //Convert to Android data structure.
        ArrayList<ChatGroup> mchatGroups = new ArrayList<ChatGroup>();
        ChatGroup group;
        // Each source row gives at most one group; a null from toChatGroup means an unknown
        // sendState or a missing owner, and the row is skipped.
        for (ChatRecord iosChat : chatMemberList) {
            group = toChatGroup(iosChat);
            if (null != group) {
                mchatGroups.add(group);
            }
        }

        //Insert chat groups and compare old chat ID with new chat ID.
        HashMap<Long, Long> mChatIdMap = ExternalMsgDbOperation.restoreChatGroups(blockName,
                mchatGroups);

        // Members are deleted even when no group was restored; new members are saved only when the
        // ID map is non-empty and at least one row matched.
        ExternalMsgDbOperation.deleteChatGroupMembers(blockName);
        ArrayList<ChatGroupMember> groupMembers = new ArrayList<ChatGroupMember>();
        ChatGroupMember member;
        long oldId;
        int groupId;

        if (mChatIdMap != null && !mChatIdMap.isEmpty()) {
            ArrayList<ChatRecord> groupMemberList = ExternalMsgDbOperation.getMixGroupMembers(MsgCloudDatabase.databaseName);

            for (ChatRecord iosGroupUser : groupMemberList) {
                //Get group ID.
                oldId = iosGroupUser.updateTime;
                // updateTime on a member row carries the old chat ID it belongs to, the circle or
                // mix ID the syncer writes there. Rows whose old ID has no entry in the map are
                // skipped.
                if (null == mChatIdMap.get(oldId)) {
                    continue;
                }

                // The new ID is narrowed from long to int by intValue; a result of 0 counts as not
                // restored and the member is skipped.
                groupId = mChatIdMap.get(oldId).intValue();

                if (groupId == 0) {
                    continue;
                }
                // fileSize and messageId are passed on as the syncer filled them, with the
                // member's user ID and KID.
                member = new ChatGroupMember(groupId, iosGroupUser.fileSize,
                        iosGroupUser.messageId);
                groupMembers.add(member);
            }

            if (groupMembers != null && !groupMembers.isEmpty()) {
                ExternalMsgDbOperation.saveChatGroupMembers(blockName, groupMembers);
            }
        }
    }

    /**
     * Picks the builder by sendState, the inverse of ChatGroupSyncer.mapGroupType: 1 gives
     * groupType 0, 2 gives 3, 4 gives 2 and 32 gives 10. Any other value returns null.
     */
    private static ChatGroup toChatGroup(ChatRecord iosChat) {
        ChatGroup group = null;

        if (1 == iosChat.sendState) {
            group = buildDirectGroup(iosChat);
        } else if (2 == iosChat.sendState) {
            group = buildOwnedGroup(iosChat);
        } else if (4 == iosChat.sendState) {
            group = buildSubgroup(iosChat);
        } else if (32 == iosChat.sendState) {
            group = buildBroadcastGroup(iosChat);
        }

        return group;
    }

    /**
     * Every builder copies chatType into both id and iosIdCloud, so resolveCloudId returns the
     * same value on the next sync. For a direct chat, createTime holds the friend's user ID and
     * serves as both group and owner ID; for example, createTime 1234 gives groupId "1234" and
     * groupOwnerId "1234".
     */
    private static ChatGroup buildDirectGroup(ChatRecord iosChat) {
        ChatGroup group = new ChatGroup();
        group.id = iosChat.chatType;
        group.groupType = 0;
        group.groupId = "" + iosChat.createTime;
        group.groupOwnerId = "" + iosChat.createTime;
        group.authorityId = iosChat.flagTwo;
        applyLockSetting(iosChat.flagOne, group);
        group.synchronizedDelete = iosChat.flagThree;
        group.sendOriginalPhoto = iosChat.flagFour;
        group.iosIdCloud = iosChat.chatType;

        return group;
    }

    /**
     * The owner is looked up from createTime, which the syncer fills with the circle ID. When the
     * lookup gives 0, the half-built group is discarded and null is returned.
     */
    private static ChatGroup buildOwnedGroup(ChatRecord iosChat) {
        ChatGroup group = new ChatGroup();
        group.id = iosChat.chatType;
        group.groupType = 3;
        group.groupId = "" + iosChat.createTime;

        //Query owner ID.
        long ownerId = findOwnerId(iosChat.createTime);
        if (0 == ownerId) {
            group = null;
        } else {
            group.groupOwnerId = "" + ownerId;
            group.authorityId = iosChat.flagTwo;
            applyLockSetting(iosChat.flagOne, group);
            group.synchronizedDelete = iosChat.flagThree;
            group.sendOriginalPhoto = iosChat.flagFour;

            group.iosIdCloud = iosChat.chatType;
        }

        return group;
    }

    private static ChatGroup buildSubgroup(ChatRecord iosChat) {
        ChatGroup group = new ChatGroup();
        group.id = iosChat.chatType;
        group.groupType = 2;
        group.groupId = "" + iosChat.createTime;

        //Owner ID is kept in fileSize.
        group.groupOwnerId = "" + iosChat.fileSize;

        group.authorityId = iosChat.flagTwo;
        applyLockSetting(iosChat.flagOne, group);
        group.synchronizedDelete = iosChat.flagThree;
        group.sendOriginalPhoto = iosChat.flagFour;

        group.iosIdCloud = iosChat.chatType;

        return group;
    }

    /**
     * A broadcast group takes its group and owner IDs as strings straight from attachmentPath and
     * attachmentName, where the syncer stores them as text.
     */
    private static ChatGroup buildBroadcastGroup(ChatRecord iosChat) {
        ChatGroup group = new ChatGroup();
        group.id = iosChat.chatType;
        group.groupType = 10;
        group.groupId = iosChat.attachmentPath;
        group.groupOwnerId = iosChat.attachmentName;
        group.authorityId = iosChat.flagTwo;
        applyLockSetting(iosChat.flagOne, group);
        group.synchronizedDelete = iosChat.flagThree;
        group.sendOriginalPhoto = iosChat.flagFour;

        group.iosIdCloud = iosChat.chatType;

        return group;
    }

    /**
     * Returns whatever FriendSyncHelper.getFriendExtraById gives for createTime in the cloud
     * database; the caller reads 0 as no owner.
     */
    private static long findOwnerId(long createTime) {
        return FriendSyncHelper.getFriendExtraById(createTime,
                MsgCloudDatabase.databaseName);

    }

    /* Map the stored lock setting to lock level and lock time (minutes). */
    private static void applyLockSetting(int flagOne, ChatGroup group) {
        // Level 1 values carry a timeout in minutes; for example, flagOne 3 gives level 1 with 60
        // minutes, and 10 gives 30 minutes. Values 0, 8 and 9 set only the level. A value outside
        // 0 to 11, such as the -1 that mapLockLevel writes for an unknown setting, leaves both
        // fields unchanged.
        switch (flagOne) {
            case 0:
                group.lastLockLevel = 0;
                break;
            case 1:
                group.lastLockLevel = 1;
                group.lastLockTime = 5;
                break;
            case 2:
                group.lastLockLevel = 1;
                group.lastLockTime = 15;
                break;
            case 3:
                group.lastLockLevel = 1;
                group.lastLockTime = 60;
                break;
            case 4:
                group.lastLockLevel = 1;
                group.lastLockTime = 720;
                break;
            case 5:
                group.lastLockLevel = 1;
                group.lastLockTime = 1440;
                break;
            case 6:
                group.lastLockLevel = 1;
                group.lastLockTime = 10080;
                break;
            case 7:
                group.lastLockLevel = 1;
                group.lastLockTime = 43200;
                break;
            case 8:
                group.lastLockLevel = 2;
                break;
            case 9:
                group.lastLockLevel = 3;
                break;
            case 10:
                group.lastLockLevel = 1;
                group.lastLockTime = 30;
                break;
            case 11:
                group.lastLockLevel = 1;
                group.lastLockTime = 180;
                break;
        }
    }

}
