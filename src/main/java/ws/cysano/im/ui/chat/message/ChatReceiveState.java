/*
 * Callback contract for receiving direct messages, group messages, and deletion notices identified
 * by a service pack id.
 */
package ws.cysano.im.ui.chat.message;

import android.content.Context;

import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.database3.CircleDao;
import ws.cysano.im.database3.FriendControlMsgDao;
import ws.cysano.im.database3.FriendDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.ui.friends.AutoAddFriendActivity;
import ws.cysano.im.util.AppStateUtil;

public class ChatReceiveState {

    public int authorityState;
    public int authorityId;
    public long sourceGroupId;

    /**
     * A state other than -1 takes the id from the friend record; a state of -1 falls back to the
     * stored control-message lookup.
     */
    public void resolveAuthority(long userID, Context context) {
        Friend friend = AppStateUtil.findFriendById(userID);
        authorityState = AppStateUtil.getFriendAuthorityState(friend);
        if (-1 != authorityState) {
            authorityId = friend.authorityId;
        } else {
            authorityId = FriendControlMsgDao.getAuthorityIdForUser(userID, 1, context);
        }
    }

    /**
     * Type 31 reads a circle and type 32 a type-2 chat group; other types change nothing. State is
     * 1 when the owner id matches the current user (owner 42, user 42 gives 1), else 2.
     */
    public void resolveGroupAuthority(long groupId, Context context, int type) {
        if ((-1 != authorityState) || (-1 != authorityId)) {
            return;
        }

        int currentId = AppDataManager.peekInstance().getCurrentUserId();
        if (31 == type) {
            Circle circle = CircleDao.getCircle(groupId, context);
            if (null != circle) {
                authorityId = circle.sortType;
                if (authorityId == currentId) {
                    authorityState = 1;
                } else {
                    authorityState = 2;
                }
                sourceGroupId = circle.memberCount;
            }
        } else if (32 == type) {
            ChatGroup chatGroup = ChatGroupDao.getChatGroupByGroupIdAndType(context, groupId, 2);
            if (null != chatGroup) {
                authorityId = chatGroup.authorityId;
                if (authorityId == currentId) {
                    authorityState = 1;
                } else {
                    authorityState = 2;
                }
            }
        }
    }

    /**
     * A local friend record is added only when no authority id was found and the user is not
     * already stored.
     */
    public void autoAddFriend(long userID, int kexinId, Context context) {
        if ((-1 != authorityId) || (null != FriendDao.getFriendByUserId(userID, context))) {
            return;
        }
        Friend friend = new Friend();
        friend.nickName = "";
        friend.userId = userID;
        friend.kID = kexinId;

        AutoAddFriendActivity.addFriendLocally(friend, context);
    }

    /**
     * Returns the source group id when it is set and differs from the user, e.g. 7 for user 3;
     * otherwise returns userID.
     */
    public long resolveTargetId(long userID) {
        if ((0L < sourceGroupId) && (userID != sourceGroupId)) {
            return sourceGroupId;
        }
        return userID;
    }
}
