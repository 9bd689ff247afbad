/*
 * Builds the title text for a chat from its ChatGroup. resolveTitle parses groupId and
 * groupOwnerId as longs, then switches on groupType: 0 gives the chatter's name, 1 and 3 a circle
 * name or the owner's name, 2 a comma-joined member list, 9 a hidden contact's name, and anything
 * else "". The helpers draw on the friend list, the friend index, the contact groups, the member
 * DAOs and the loaded messages. memberNames also overwrites the static
 * ChatListViewActivity.chatterIds.
 */
package ws.cysano.im.ui.chat.date;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.database3.CircleMemberDao;
import ws.cysano.im.database3.ChatGroupMemberDao;
import ws.cysano.im.database3.HiddenContactDao2;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.notify.GroupProfile;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.friends.FriendListCache;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMember;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.util.StringUtil;

public class ChatTitleResolver {
    public static String resolveTitle(ChatGroup chatGroup, List<ChatGroupMessage> messageList,
                                      Context context, String from) {
        long toUserId, fromUserId;
        String title = "";

        AppDataManager appData = AppDataManager.peekInstance();

        int chatGroupId = chatGroup.id;
        int groupType = chatGroup.groupType;
        String groupUserId = chatGroup.groupId;
        String groupOwnerId = chatGroup.groupOwnerId;

        // Both ids must parse even for types that use only one, so a groupId of "abc" makes the
        // method return "" at once.
        try {
            toUserId = Long.parseLong(groupUserId);
            fromUserId = Long.parseLong(groupOwnerId);
        } catch (NumberFormatException e) {
            return title;
        }

        long userId = appData.getOrCreateUserSettings().userId;
        Contact contact;

        switch (groupType) {
            case 0:
                title = resolveChatterName(appData, toUserId, messageList, from);
                break;

            case 1:
            case 3:
                // When the current user owns the group, the circle name for groupId is used;
                // otherwise Circle.isInvalid decides between the owner's name and that circle
                // name.
                if (fromUserId == userId) {
                    title = resolveFriendRemark(appData, toUserId);
                } else {
                    Circle model = new Circle();
                    if (model.isInvalid(toUserId, context)) {
                        title = resolveChatterName(appData, fromUserId, messageList, from);
                    } else {
                        title = resolveFriendRemark(appData, toUserId);
                    }
                }
                break;

            case 2:
                title = memberNames(toUserId, fromUserId, userId, appData, messageList, chatGroupId, context);
                break;

            case 9:
                // Type 9 looks up the hidden contact by the owner id and passes groupId as the
                // number for the fallback lookup.
                contact = HiddenContactDao2.getContactById(Long.parseLong(groupOwnerId), null);
                if (contact != null) {
                    title = resolveNickname(contact, groupUserId, appData);
                }
                break;

            default:
                title = "";
                break;
        }

        return title;
    }

    public static String resolveNickname(Contact contact, String number, AppDataManager appData) {
        String title;
        // A non-empty displayName wins; otherwise the contact groups supply a number for
        // contactId, or "" is returned when the groups are absent.
        if (!StringUtil.isEmpty(contact.displayName)) {
            title = contact.displayName;
        } else {
            ContactList contactList = appData.getGroups();
            if (contactList != null && contact != null) {
                title = contactList.findNumberForContact(contact.contactId, number);
            } else {
                title = "";
            }
        }
        return title;
    }

    private static String memberNames(long toUserId, long fromUserId, long userId,
                                      AppDataManager appData, List<ChatGroupMessage> messageList,
                                      int chatGroupId, Context context) {
        StringBuffer buffer = new StringBuffer();
        List<Long> chatterIds = new ArrayList<>();
        List<Long> chatterKexinIds = new ArrayList<>();
        Friend friend;
        List<GroupProfile> profiles;
        List<ChatGroupMember> memberList;
        FriendList friendList;

        // When the user owns the group, members come from the circle member table keyed by
        // groupId; otherwise they come from the chat group member table keyed by the local chat
        // group id.
        if (fromUserId == userId) {
            profiles = CircleMemberDao.getMembersByCId(toUserId, context);
            for (GroupProfile profile : profiles) {
                chatterIds.add(profile.userId);
                chatterKexinIds.add(profile.kexinId);
            }

            friendList = appData.getFriends();
            for (Long id : chatterKexinIds) {
                friend = friendList.getFriendById(id);
                if (friend == null) {
                    buffer.append(id).append(",");
                } else {
                    buffer.append(friend.getName()).append(",");
                }
            }
        } else {
            memberList = ChatGroupMemberDao.listMembers(chatGroupId);
            for (ChatGroupMember member : memberList) {
                chatterIds.add(member.userId);
                chatterKexinIds.add(member.kexinId);
            }


            friendList = appData.getFriends();
            for (Long id : chatterKexinIds) {
                friend = friendList.getFriendById(id);
                if (friend == null) {
                    buffer.append(id).append(",");
                } else {
                    buffer.append(friend.getName()).append(",");
                }
            }
        }
        // chatterIds receives userId values while the title uses kexinId values; whoever reads the
        // static field sees the members from the last call.
        ChatListViewActivity.chatterIds = chatterIds;
        // Each name or raw id is followed by a comma, and the last comma is cut. For kexinIds 7
        // and 9, where only 7 is a friend named Ann, "Ann,9," becomes "Ann,9"; an empty buffer
        // gives "".
        return buffer.toString().length() > 1 ? buffer.toString().substring(0, buffer.toString().length() - 1) : "";
    }

    public static String resolveFriendRemark(AppDataManager appData, long userId) {
        String title = "";
        // The friend index maps the id to a Circle whose circleName is returned; a missing index
        // or entry gives "".
        FriendListCache groupCache = appData.getFriendIndex();
        if(groupCache != null) {
            Circle circle = groupCache.findById(userId);
            if(circle != null) {
                title = circle.circleName;
            }
        }
        return title;
    }

    public static String resolveChatterName(AppDataManager appData, long groupUserId, List<ChatGroupMessage> messageList, String defChatName) {
        // The decimal id is the starting title, so 42 gives "42" until a better name is found.
        String title = "" + groupUserId;
        FriendList friendList = appData.getFriends();
        if (friendList != null) {
            Friend friend = friendList.findByUserId(groupUserId);
            if (friend != null) {
                title = friend.getName();
            } else {
                // For a non-friend, the name comes from the first received message (isSelf 0) from
                // this id that carries a chatterName. Every kexinId scanned must parse as a long.
                for (ChatGroupMessage chatGroupMessage : messageList) {
                    if (groupUserId == Long.parseLong(chatGroupMessage.kexinId)) {
                        if (0 == chatGroupMessage.isSelf && chatGroupMessage.chatterName != null) {
                            title = chatGroupMessage.chatterName;
                            break;
                        }
                    }
                }
            }
        }
        // The fallback applies whenever the title still equals the id text, so a non-empty
        // defChatName replaces "42". A friend whose name is exactly "42" is replaced as well.
        if (title.equals("" + groupUserId)) {
            if (defChatName != null && !"".equals(defChatName)) {
                title = defChatName;
            }
        }
        return title;
    }

    public static String resolveFriendName(AppDataManager appData, long userId, String title) {
        FriendList friendList = appData.getFriends();
        if (friendList != null) {
            Friend friend = friendList.findByUserId(userId);
            if (friend != null) {
                title = friend.getName();
            }
        }
        return title;
    }

    public static String truncate(String content, int length) {
        StringBuffer title = new StringBuffer();
        int contentLength = 0;
        // Width is counted per UTF-16 unit. Once the running width passes length, "..." is
        // appended in place of that character and the loop stops: "ab中c" with length 3 reaches 4
        // at 中 and yields "ab...". The ellipsis is not counted against length.
        for (int i = 0; i < content.length(); i++) {
            String chr = content.substring(i, i + 1);
            // Chinese characters count as two
            if (chr.matches("[\u4e00-\u9fa5]")) {
                contentLength += 2;
            } else {
                contentLength += 1;
            }

            if (contentLength > length) {
                title.append("...");
                break;
            }
            title.append(chr);
        }
        return title.toString();
    }
}
