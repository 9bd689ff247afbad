/*
 * One call-history entry, filled either from the system call log or through the six-argument
 * constructor, and persisted through CallLogDb; save and delete both notify the UI with an
 * app-local broadcast.
 */
package ws.cysano.im.model.calllog;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

import ws.cysano.im.database3.CallLogDb;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.util.StringUtil;

public class CallRecord implements Serializable, Comparable {
	// call log id
	public long callId;

	// record user id
	public int userId;
	// full detail
	public long contactId;
	public String contactName;
	public String number;
	public long sessionId;
	public int type;
	public String durationText;
	public String dateText;
	public int missedFlag;
	// extra detail
	public long friendId;
	public int status;
	public int direction;
	// info state
	public boolean selected = false;
	public int syncState;
	public long lastUpdate;
	// user id of the friend on the other end
	public long callerId;

	/**
	 * A non-CallRecord argument throws ClassCastException from the cast.
	 */
	@Override
	public int compareTo(Object another) {
		CallRecord callRecord = (CallRecord) another;

		return compareByDate(callRecord);
	}

	public CallRecord() {
	}

	/**
	 * Records built here start with status 1 and syncState 1, so CallRecordList.loadFiltered
	 * leaves them out when isCombiSelected is true.
	 */
	public CallRecord(long friendId, int videoType, String duration,
			String date, int missedFlag, int userId) {
		this.friendId = friendId;
		this.type = videoType;
		this.durationText = duration;
		this.dateText = date;
		this.missedFlag = missedFlag;
		this.userId = userId;
		this.status = 1;
		this.sessionId = 0;
		this.direction = 0;
		this.syncState = 1;
	}

	public boolean save(Context context) {
		boolean result = false;
		long id = CallLogDb.insertCallLog(this, context);
		// callId is set and the broadcast sent only when CallLogDb returns a positive row id;
		// otherwise false is returned and nothing is sent.
		if (id > 0) {
			callId = id;
			result = true;

			// send ui broadcast
			sendUpdateBroadcast(context);
		}
		return result;
	}

	public boolean delete(Context context) {
		boolean result = false;
		// The row is passed to updateCallLog rather than removed, and the method returns true
		// whatever that call does.
		CallLogDb.updateCallLog(this, context);
		result = true;

		Friend friend = AppDataManager.peekInstance().getFriends()
				.getFriendById(friendId);

		// A missed call whose durationText is "missed" skips the mark-as-read step; other records
		// mark the friend's missed calls read only when that friend exists and has unConCall above
		// zero.
		if (missedFlag == 1 && !StringUtil.isEmpty(durationText)
				&& durationText.equals("missed")) {

		} else {
			if (friend != null && friend.unConCall > 0) {
				CallLogDb.markMissedCallsReadByKId(context, friendId);
			}
		}
		sendUpdateBroadcast(context);

		return result;
	}

	// send a broadcast to update ui
	private void sendUpdateBroadcast(Context context) {
		Intent intent = new Intent(
				"ws.cysano.im.model.constant.ACTION_UPDATE_VOIP_CALL_HISTORY");
		// this statement make the broadcast more secure
		intent.setPackage(context.getPackageName());
		AppDataManager.peekInstance().getContext().sendBroadcast(intent);
	}

	public int compareByDate(CallRecord another) {
		CallRecord text = another;
		// Reversed operands give descending order: a record whose dateText sorts later returns a
		// negative value and comes first.
		return text.dateText.compareTo(this.dateText);
	}
}
