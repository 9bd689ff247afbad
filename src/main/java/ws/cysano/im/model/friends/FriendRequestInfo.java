/*
 * Mutable holder for one friend request's fields, written directly or through the setters.
 */
package ws.cysano.im.model.friends;

public class FriendRequestInfo {
    public long userId;
    public long kId;
    public int messageType;
    public String nickName;
    public String number;
    public String additionalMsg;
    public int status;
    /**
     * authorityId and the other fields without a setter here are assigned directly, since every
     * field is public.
     */
    public int authorityId;
    public boolean isInviteFriend;

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setKId(long kId) {
        this.kId = kId;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setAdditionalMsg(String additionalMsg) {
        this.additionalMsg = additionalMsg;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setInviteFriend(boolean isInviteFriend) {
        this.isInviteFriend = isInviteFriend;
    }

}
