/*
 * Maps a row of the group-member table and can add a member record through ChatGroupMemberDao.
 */
package ws.cysano.im.model.messages;

import android.database.Cursor;

import ws.cysano.im.database3.ChatGroupMemberDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.profile.UserProfile;

public class ChatGroupMember {
	public int chatGroupId;
	public long userId;
	public long kexinId;
	public long rowId;

	public ChatGroupMember() {
	}

	public ChatGroupMember(Cursor cursor) {
		rowId = cursor.getLong(cursor.getColumnIndex("_id"));
		chatGroupId = cursor.getInt(cursor.getColumnIndex("chatGroupId"));
		userId = cursor.getLong(cursor.getColumnIndex("userId"));
		kexinId = cursor.getLong(cursor.getColumnIndex("kexinId"));
	}

	public ChatGroupMember(int chatGroupId, long userId, long kexinId) {
		super();
		this.chatGroupId = chatGroupId;
		this.userId = userId;
		this.kexinId = kexinId;
	}

	/**
	 * Works from its arguments, not from this instance's fields. It returns without action when
	 * AppDataManager has no instance or when the current user is the group owner. It inserts only
	 * when findMember finds no row for this userId and cg.id, so repeated calls add no duplicates.
	 * Long.parseLong throws NumberFormatException if groupOwnerId is null or not numeric.
	 */
	public void addMemberIfAbsent(ChatGroup cg, long userId, long kexinId) {
		AppDataManager appDataManager = AppDataManager.peekInstance();
		if (appDataManager == null) {
			return;
		}
		UserProfile up = appDataManager.getOrCreateUserSettings();
		if (up != null && up.userId != Long.parseLong(cg.groupOwnerId)) {
			ChatGroupMember cgm = ChatGroupMemberDao.findMember(userId, cg.id);
			if (cgm == null) {
				cgm = new ChatGroupMember(cg.id, userId, kexinId);
				ChatGroupMemberDao.insertMember(cgm);
			}
		}
	}
}
