package ws.cysano.im.model.friends;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import java.io.File;
import java.util.List;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.database3.CircleDao;
import ws.cysano.im.database3.CircleMemberDao;
import ws.cysano.im.model.crypto.LocalCryptoFacade;
import ws.cysano.im.model.gesture.ChatSettings;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

/**
 * A circle (group) as stored in the circle table by CircleDao. rowId is the row id, circleId the
 * server id; memberCount holds the owner's authority id and sortType the creator (see
 * FriendListCache.updateOrAddFriend). Members are kept in the circlemember table under circleId.
 */
public class Circle {
	public long rowId;
	public long circleId;
	public String circleName;
	public long memberCount;
	public int sortType;
	public String photoPath;
	public long updateTime;
	// 1 for a circle owned by another user
	public int circleTypeCode;
	// the isHidden column
	public int groupType;

	// message settings, columns data4 - data7
	public int msgNotifyOn;
	public int groupMsgTone;
	public String alertGroupMessage;
	public int groupMsgChoice;

	// values of a circle read from a backup database
	public int circleType;
	public int authorityId;
	public int isHidden;
	public long expireTime;

	public Circle() {
	}

	public Circle(long rowId, String circleName) {
		this.rowId = rowId;
		this.circleName = circleName;
	}

	public Circle(long rowId, long circleId, long memberCount, String circleName, int sortType,
			String photoPath) {
		this.rowId = rowId;
		this.circleId = circleId;
		this.memberCount = memberCount;
		this.circleName = circleName;
		this.sortType = sortType;
		this.photoPath = photoPath;
	}

	public Circle(long rowId, long circleId, long memberCount, String circleName, int sortType,
			String photoPath, long updateTime) {
		this(rowId, circleId, memberCount, circleName, sortType, photoPath);
		this.updateTime = updateTime;
	}

	/**
	 * A circle of a backup database. The name there is encrypted with the authority id, which is
	 * kept as both authorityId and groupType.
	 */
	public Circle(long rowId, long circleId, String circleName, int circleType, String photoPath,
			long memberCount, int authorityId) {
		this.rowId = rowId;
		this.circleId = circleId;
		this.circleName = circleName;
		this.circleType = circleType;
		this.photoPath = photoPath;
		this.memberCount = memberCount;
		this.authorityId = authorityId;
		this.groupType = authorityId;
	}

	/**
	 * Reads the message settings (data4 - data7) of a circle row.
	 */
	public void loadFromCursor(Cursor cursor) {
		this.msgNotifyOn = cursor.getInt(cursor.getColumnIndex("data4"));
		this.groupMsgTone = cursor.getInt(cursor.getColumnIndex("data5"));
		this.alertGroupMessage = cursor.getString(cursor.getColumnIndex("data6"));
		this.groupMsgChoice = cursor.getInt(cursor.getColumnIndex("data7"));
	}

	public boolean save(Context context) {
		return CircleDao.updateCircle(this, context);
	}

	/**
	 * True when no circle with this circle id is stored.
	 */
	public boolean isInvalid(long circleId, Context context) {
		return !CircleDao.hasCircle(circleId, context);
	}

	/**
	 * The notification settings of the circle. A choice of 0 turns the custom text off.
	 */
	public ChatSettings buildNotification() {
		ChatSettings settings = new ChatSettings();
		settings.groupNotificationText = (groupMsgChoice == 0) ? null : alertGroupMessage;
		settings.notificationText = settings.groupNotificationText;
		settings.groupRingtone = groupMsgTone;
		settings.groupRingEnabled = groupMsgTone;
		settings.messageSoundId = groupMsgTone;
		settings.soundId = groupMsgTone;
		return settings;
	}

	/**
	 * Stores the image encrypted at path and makes it the circle's photo.
	 */
	public boolean savePhoto(byte[] data, String path, Context context) {
		if (data == null || StringUtil.isEmpty(path)) {
			return false;
		}
		boolean saved = new LocalCryptoFacade().verify(data, path);
		if (saved) {
			this.photoPath = path;
			CircleDao.updateCircleText(this.circleId, path, context);
		} else {
			Logger.error("Circle", "savePhoto failed circleId = " + circleId);
		}
		return saved;
	}

	public boolean setPhoto(byte[] data, String path, Context context) {
		return savePhoto(data, path, context);
	}

	public Bitmap getBitmap() {
		if (StringUtil.isEmpty(photoPath) || !new File(photoPath).exists()) {
			return null;
		}
		return new LocalCryptoFacade().decryptBitmap(photoPath, 0, 0);
	}

	/**
	 * Stores the given members under circle.circleId.
	 */
	public void addMembers(Circle circle, Vector<GroupContact> contacts, int creator, Context context) {
		if (contacts == null) {
			return;
		}
		for (GroupContact contact : contacts) {
			if (contact == null || contact.userID == 0) {
				continue;
			}
			if (CircleMemberDao.findByCIdAndData1(circle.circleId, contact.userID, context) == null) {
				CircleMemberDao.addMember(circle.circleId, contact.publicUserId, contact.userID,
						contact.displayName, context);
			}
		}
		Logger.debug("Circle", "addMembers circleId = " + circle.circleId + " creator = " + creator);
	}

	/**
	 * Makes the stored members of circle.circleId match the given list: members no longer listed
	 * are removed, new ones are added.
	 */
	public void updateMembers(Circle circle, Vector<GroupContact> contacts, int creator, Context context) {
		if (contacts == null) {
			return;
		}
		List<Long> stored = CircleMemberDao.getData1List(circle.circleId, context);
		if (stored != null) {
			for (Long member : stored) {
				boolean listed = false;
				for (GroupContact contact : contacts) {
					if (contact != null && member != null && contact.userID == member.longValue()) {
						listed = true;
						break;
					}
				}
				if (!listed && member != null) {
					CircleMemberDao.deleteMember(circle.circleId, member, context);
				}
			}
		}
		addMembers(circle, contacts, creator, context);
	}
}
