/*
 * Holds one circle member's row data and manages that member's head image in the photo table. The
 * photo methods keep the member row's data3 column equal to photoId, matching the row by kexinId.
 * getDisplayName resolves any user id first through the friends list and then through the stored
 * member rows.
 */
package ws.cysano.im.model.notify;

import android.content.Context;

import ws.cysano.im.database3.CircleMemberDao;
import ws.cysano.im.database3.PhotoTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.HeadImageRecord;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.util.StringUtil;

public class GroupProfile {
	public long userId; // id of member
	public int ownerId; // id of owner
	public String name; // nick name
	public long kexinId;
	public long circleId;
	public int id;
	public String tag;
	public int photoId;
	public String photoPath;
	public int type;
	public int version;
	public String memo="";
	public String extra="";
	public String imageUrl;
	public long groupId;
	public long updatedTime;
	public String header; // index letter of a section header row
	public String indexKey;
	public String country;
	public String number;
	public String reserveName;

	public void savePhoto(byte[] data, long id, Context context) {
		int result;
		HeadImageRecord headImageRecord = new HeadImageRecord(
				3, id, data, ownerId);
		result = PhotoTableOperation.savePhoto(headImageRecord, context);
		// A result above zero is the stored photo's id. It is copied to photoId and the member
		// row, while a zero or negative result leaves both unchanged.
		if (result > 0) {
			photoId = result;
			CircleMemberDao.updateData3(result, kexinId, context);
		}
	}

	/**
	 * Clears photoId and the member row's data3 without checking the deletion result, so it
	 * returns true every time.
	 */
	public boolean deletePhoto(int photoId, Context context) {
		PhotoTableOperation.deletePhoto(photoId, context);

		this.photoId = 0;
		CircleMemberDao.updateData3(0, kexinId, context);
		return true;
	}

	/**
	 * Reads no fields of this object. For example, id 1234 that is neither a friend nor a member
	 * with a name gives "1234".
	 */
	public String getDisplayName(long userId, Context context) {
		String displayName = "" + userId;
		Friend friend = AppDataManager.peekInstance().getFriends()
				.getFriendById(userId);
		if (friend != null) {
			displayName = friend.getName();
		} else {
			// find it in groupprofile
			GroupProfile groupProfile = CircleMemberDao
					.findByKId(userId, context);
			if (groupProfile != null) {
				if (!StringUtil.isEmpty(groupProfile.name))
					displayName = groupProfile.name;

			}
		}
		return displayName;
	}
}
