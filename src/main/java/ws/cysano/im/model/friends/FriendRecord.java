package ws.cysano.im.model.friends;

/**
 * An automatic add-friend invitation, stored by AutoAddFriendDao in the autoaddfriend table:
 * userId is the inviter's kexin id, contactId the inviter's user id, photoId the invite id,
 * groupId the circle to join and count the inviting account. type receives the row id.
 */
public class FriendRecord {
	public long userId;
	public long contactId;
	public long photoId;
	public long groupId;
	public int count;
	public int type;
	public String detail;
}
