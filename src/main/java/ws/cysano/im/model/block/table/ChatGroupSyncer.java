/*
 * Writes every chat group from ChatGroupDao into the cloud table as flat ChatRecord rows, the
 * format that ChatGroupMigrator reads back. syncChatGroups clears the table, expands each group
 * into rows according to its groupType, and inserts them all in one batch. Each row repeats the
 * group's cloud ID in chatType, the encoded lock setting in flagOne, authorityId in flagTwo, and
 * the delete and photo flags in flagThree and flagFour. Names are stored in content, encrypted
 * with the group's authorityId. A group contributes no rows if its IDs do not parse or if no
 * AppDataManager instance is available.
 */
package ws.cysano.im.model.block.table;

import android.content.Context;

import java.util.ArrayList;

import ws.cysano.im.backup.MsgCloudTableOperation;
import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.database3.ChatGroupMemberDao;
import ws.cysano.im.database3.CircleMemberDao;
import ws.cysano.im.database3.FriendDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.block.convert.ChatRecord;
import ws.cysano.im.model.notify.GroupProfile;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.local_crypto.cipher.LocalFileCrypto;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMember;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.ui.chat.date.ChatTitleResolver;

public class ChatGroupSyncer {
    public ChatGroupSyncer() {
    }

    public static void syncChatGroups() {
        // The table is cleared before any group is read, so afterwards it holds only the rows
        // built in this pass.
        MsgCloudTableOperation.deleteAllChatMembers();
        //Query chat groups.
        ArrayList<ChatGroup> chatGroups = ChatGroupDao.getChatGroupsForCloud();
        ArrayList<ChatRecord> chatMembers = new ArrayList<ChatRecord>();
        ArrayList<ChatRecord> temp;
        for (ChatGroup chatGroup : chatGroups) {
            temp = buildSyncEntries(chatGroup);
            if (null != temp && !temp.isEmpty()) {
                chatMembers.addAll(temp);
            }
        }
        //Insert records.
        MsgCloudTableOperation.batchInsertChatMembers(chatMembers);
    }

    /**
     * Returns null or an empty list when there is nothing to write; the caller skips both.
     */
    private static ArrayList<ChatRecord> buildSyncEntries(ChatGroup chatGroup) {
        ArrayList<ChatRecord> chatMembers = null;

        AppDataManager objectManager = AppDataManager
                .peekInstance();
        long groupId = 0;
        long ownerId = 0;

        //Parse IDs.
        try {
            // Both IDs must be numeric strings. A null or non-numeric value throws, the exception
            // is swallowed, and the ID stays 0, which the next check rejects. A broadcast group's
            // groupId comes from attachmentPath, so it passes only if that field held digits.
            groupId = Long.parseLong(chatGroup.groupId);
            ownerId = Long.parseLong(chatGroup.groupOwnerId);
        } catch (Exception ex) {
        }

        //When ID is invalid.
        if (0L == groupId || 0L == ownerId || null == objectManager) {
            return null;
        }

        // groupType picks the kind of row and its sendState: 0 gives 1, 3 gives 2, 2 gives 4 and
        // 10 gives 32, matching mapGroupType. Any other type returns null.
        if (chatGroup.groupType == 0) {
            chatMembers = buildFriendEntries(chatGroup, objectManager,
                    groupId, ownerId);
        } else if (3 == chatGroup.groupType) {
            chatMembers = buildGroupMemberEntries(chatGroup, objectManager, groupId, ownerId);
        } else if (2 == chatGroup.groupType) {
            chatMembers = buildMixEntries(chatGroup, objectManager, groupId, ownerId);
        } else if (10 == chatGroup.groupType) {
            chatMembers = buildBroadcastEntry(chatGroup, objectManager, groupId, ownerId);
        }

        return chatMembers;
    }

    // For single chat, groupId and friend's userId are the same.
    private static ArrayList<ChatRecord> buildFriendEntries(ChatGroup chatGroup,
                                                            AppDataManager objectManager, long groupId, long ownerId) {
        // groupId is used as the friend's user ID. An unknown friend gives an empty list, which
        // drops the chat from the sync.
        Friend friend = FriendDao.getFriendByUserId(groupId, objectManager.getContext());
        ArrayList<ChatRecord> chatMembers = new ArrayList<ChatRecord>();

        if (null == friend) {
            return chatMembers;
        }

        LocalFileCrypto localCrypto = new LocalFileCrypto();

        ChatRecord record = new ChatRecord();

        record.chatType = resolveCloudId(chatGroup);
        //Friend's KID.
        record.messageId = friend.kID;
        // createTime and fileSize both carry the friend's user ID, and the migrator rebuilds
        // groupId and the owner from createTime.
        record.createTime = friend.userId;
        record.updateTime = 0;
        record.sendState = 1;
        record.fileSize = friend.userId;
        //Friend's name.
        record.content = localCrypto.encryptText(friend.getName(),
                chatGroup.authorityId);
        record.extraData = null;
        //Lock level.
        record.flagOne = mapLockLevel(chatGroup.lastLockLevel,
                "" + chatGroup.lastLockTime);
        record.flagTwo = chatGroup.authorityId;
        record.flagThree = chatGroup.synchronizedDelete;
        record.flagFour = chatGroup.sendOriginalPhoto;
        record.attachmentPath = null;
        record.attachmentName = null;

        chatMembers.add(record);
        return chatMembers;
    }

    /**
     * Writes one row per circle member and then one for the current user, all with sendState 2.
     * Member rows take createTime and updateTime from each member's circleId, while the user's own
     * row uses groupId. The migrator later finds the owner from createTime and links members by
     * updateTime. A null member list returns an empty list without the user's row.
     */
    private static ArrayList<ChatRecord> buildGroupMemberEntries(ChatGroup chatGroup, AppDataManager objectManager, long groupId, long ownerId) {
        Context ctx = objectManager.getContext();
        ArrayList<GroupProfile> groupMembers = CircleMemberDao.getMembersByCId(groupId, ctx);
        ArrayList<ChatRecord> chatMembers = new ArrayList<ChatRecord>();
        ChatRecord ios;
        LocalFileCrypto localCrypto = new LocalFileCrypto();

        if (null == groupMembers) {
            return chatMembers;
        }

        for (GroupProfile member : groupMembers) {
            ios = new ChatRecord();
            ios.chatType = resolveCloudId(chatGroup);
            //Friend KID.
            ios.messageId = member.kexinId;
            ios.createTime = member.circleId;
            ios.updateTime = member.circleId;
            ios.sendState = 2;
            //Friend userId.
            ios.fileSize = member.userId;
            ios.content = localCrypto.encryptText(
                    member.getDisplayName(member.kexinId, ctx), chatGroup.authorityId);
            // extraData holds the friend remark resolved from groupId, so every row of one group
            // carries the same value.
            ios.extraData = ChatTitleResolver.resolveFriendRemark(objectManager, groupId);

            //Lock settings.
            ios.flagOne = mapLockLevel(chatGroup.lastLockLevel,
                    "" + chatGroup.lastLockTime);
            //Authority.
            ios.flagTwo = chatGroup.authorityId;
            ios.flagThree = chatGroup.synchronizedDelete;;
            ios.flagFour = chatGroup.sendOriginalPhoto;
            ios.attachmentPath = null;
            ios.attachmentName = null;

            chatMembers.add(ios);
        }

        //Add record for the current user.
        UserProfile userProfile = objectManager.getOrCreateUserSettings();
        ios = new ChatRecord();
        ios.chatType = resolveCloudId(chatGroup);
        ios.messageId = userProfile.kexinId;
        ios.createTime = groupId;
        ios.updateTime = groupId;
        ios.sendState = 2;
        ios.fileSize = userProfile.userId;
        ios.content = localCrypto.encryptText(userProfile.nickName,
                chatGroup.authorityId);
        ios.extraData = ChatTitleResolver.resolveFriendRemark(objectManager, groupId);

        //Lock settings.
        ios.flagOne = mapLockLevel(chatGroup.lastLockLevel,
                "" + chatGroup.lastLockTime);
        //Authority.
        ios.flagTwo = chatGroup.authorityId;
        ios.flagThree = chatGroup.synchronizedDelete;
        ios.flagFour = chatGroup.sendOriginalPhoto;
        ios.attachmentPath = null;
        ios.attachmentName = null;

        chatMembers.add(ios);

        return chatMembers;
    }

    // The owner takes the members from the circle, others from the chat group members.
    private static ArrayList<ChatRecord> buildMixEntries(ChatGroup chatGroup, AppDataManager objectManager, long mixId, long ownerId) {
        Context ctx = objectManager.getContext();
        ArrayList<ChatRecord> chatMembers = new ArrayList<ChatRecord>();
        ChatRecord ios;
        Friend friend;
        LocalFileCrypto localCrypto = new LocalFileCrypto();

        UserProfile userProfile = objectManager.getOrCreateUserSettings();
        //Group owner.
        if (userProfile.userId == ownerId) {
            ArrayList<GroupProfile> mixCircles = CircleMemberDao.getMembersByCId(mixId, ctx);
            if (null == mixCircles) {
                return chatMembers;
            }

            for (GroupProfile mixGroup : mixCircles) {
                ios = new ChatRecord();
                ios.chatType = resolveCloudId(chatGroup);
                //Friend KID.
                ios.messageId = mixGroup.kexinId;
                ios.createTime = mixGroup.circleId;
                ios.updateTime = mixGroup.circleId;
                ios.sendState = 4;
                //Friend userId.
                ios.fileSize = mixGroup.userId;
                //Friend name
                ios.content = localCrypto.encryptText(
                        mixGroup.getDisplayName(mixGroup.kexinId, ctx), chatGroup.authorityId);
                ios.extraData = "Mix";

                //Lock settings.
                ios.flagOne = mapLockLevel(chatGroup.lastLockLevel,
                        "" + chatGroup.lastLockTime);
                //Authority.
                ios.flagTwo = chatGroup.authorityId;
                ios.flagThree = chatGroup.synchronizedDelete;
                ios.flagFour = chatGroup.sendOriginalPhoto;
                ios.attachmentPath = null;
                ios.attachmentName = null;

                chatMembers.add(ios);
            }
        } else { //Group member.
            // The stored members are listed by the group's local id, not by mixId.
            ArrayList<ChatGroupMember> mixMembers = ChatGroupMemberDao.listMembers(chatGroup.id);
            for (ChatGroupMember member : mixMembers) {
                ios = new ChatRecord();
                ios.chatType = resolveCloudId(chatGroup);
                ios.messageId = member.kexinId;
                ios.createTime = mixId;
                ios.updateTime = mixId;
                ios.sendState = 4;
                //Member userId.
                ios.fileSize = member.userId;

                //Query member record.
                friend = FriendDao.getFriendByUserId(member.userId, ctx);
                // A member who is not found as a friend is named by the text of their KID; for
                // example, KID 5678 is encrypted as "5678".
                if (null == friend) {
                    ios.content = localCrypto.encryptText("" + member.kexinId,
                            chatGroup.authorityId);
                } else {
                    ios.content = localCrypto.encryptText(friend.getName(),
                            chatGroup.authorityId);
                }

                //Fixed as "Mix".
                ios.extraData = "Mix";

                //Lock settings.
                ios.flagOne = mapLockLevel(chatGroup.lastLockLevel,
                        "" + chatGroup.lastLockTime);
                //Authority.
                ios.flagTwo = chatGroup.authorityId;
                ios.flagThree = chatGroup.synchronizedDelete;
                ios.flagFour = chatGroup.sendOriginalPhoto;
                ios.attachmentPath = null;
                ios.attachmentName = null;

                chatMembers.add(ios);
            }
        }

        return chatMembers;
    }

    /**
     * A broadcast is stored as a single row whose KID and time fields are 0. The broadcast and
     * owner IDs travel as text in attachmentPath and attachmentName, which the migrator copies
     * back into groupId and groupOwnerId.
     */
    private static ArrayList<ChatRecord> buildBroadcastEntry(ChatGroup chatGroup, AppDataManager objectManager, long broadcastId, long ownerId) {
        ArrayList<ChatRecord> chatMembers = new ArrayList<ChatRecord>();
        ChatRecord ios;
        LocalFileCrypto localCrypto = new LocalFileCrypto();

        // Construct a record to save broadcast ID and owner ID.
        ios = new ChatRecord();
        ios.chatType = resolveCloudId(chatGroup);
        ios.messageId = 0;
        ios.createTime = 0;
        ios.updateTime = 0;
        ios.sendState = 32;
        //Broadcast ID.
        ios.fileSize = broadcastId;
        //Broadcast ID.
        ios.content = localCrypto.encryptText("" + broadcastId, chatGroup.authorityId);
        ios.extraData = null;
        //Lock settings.
        ios.flagOne = mapLockLevel(chatGroup.lastLockLevel,
                "" + chatGroup.lastLockTime);
        ios.flagTwo = chatGroup.authorityId;
        ios.flagThree = chatGroup.synchronizedDelete;
        ios.flagFour = chatGroup.sendOriginalPhoto;
        //Save broadcast ID.
        ios.attachmentPath = "" + broadcastId;
        //Save owner ID.
        ios.attachmentName = "" + ownerId;

        chatMembers.add(ios);
        return chatMembers;
    }

    /**
     * A value of -1 in iosIdCloud falls back to the local id; otherwise the stored cloud ID is
     * used.
     */
    private static int resolveCloudId(ChatGroup chatGroup) {
        return chatGroup.iosIdCloud != -1 ? chatGroup.iosIdCloud : chatGroup.id;
    }

    /* Map lock level and lock time (minutes) to the stored lock setting, -1 if unknown. */
    private static int mapLockLevel(int lockLevel, String timeOut) {
        int iosLockLevel;
        // The timeout is compared as text, so lastLockTime 15 matches "15" and gives 2. Level 1
        // with an unlisted time such as 45 gives -1, and so does any level outside 0 to 3;
        // applyLockSetting leaves a -1 unapplied.
        if (0 == lockLevel) {
            iosLockLevel = 0;
        } else if (1 == lockLevel) {
            if (timeOut.equals(String.valueOf(5))) {
                iosLockLevel = 1;
            } else if (timeOut.equals(String.valueOf(15))) {
                iosLockLevel = 2;
            } else if (timeOut.equals(String.valueOf(60))) {
                iosLockLevel = 3;
            } else if (timeOut.equals(String.valueOf(720))) {
                iosLockLevel = 4;
            } else if (timeOut.equals(String.valueOf(1440))) {
                iosLockLevel = 5;
            } else if (timeOut.equals(String.valueOf(10080))) {
                iosLockLevel = 6;
            } else if (timeOut.equals(String.valueOf(43200))) {
                iosLockLevel = 7;
            } else if (timeOut.equals(String.valueOf(30))) {
                iosLockLevel = 10;
            } else if (timeOut.equals(String.valueOf(180))) {
                iosLockLevel = 11;
            } else {
                iosLockLevel = -1;
            }
        } else if (2 == lockLevel) {
            iosLockLevel = 8;
        } else if (3 == lockLevel) {
            iosLockLevel = 9;
        } else {
            iosLockLevel = -1;
        }

        return iosLockLevel;
    }

    /**
     * Converts a local groupType to the sendState code used in cloud rows: 0 gives 1, 3 gives 2, 2
     * gives 4 and 10 gives 32. Unknown types give 0, which ChatGroupMigrator.toChatGroup drops.
     */
    public static int mapGroupType(int groupTypeCloud) {
        int groupType;
        switch (groupTypeCloud) {
            case 0:
                groupType = 1;
                break;
            case 2:
                groupType = 4;
                break;
            case 3:
                groupType = 2;
                break;
            case 10:
                groupType = 32;
                break;
            default:
                groupType = 0;
                break;
        }

        return groupType;
    }
}
