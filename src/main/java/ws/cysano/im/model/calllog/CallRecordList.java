/*
 * Holds the current user's call records from CallLogDb and mirrors each database delete in memory.
 * The load methods append without clearing, so calling one twice leaves duplicates. Each remove
 * method deletes through CallLogDb first and walks the list only when that reports success,
 * stepping the index back after every removal so shifted records are still checked.
 */
package ws.cysano.im.model.calllog;

import android.content.Context;

import java.util.LinkedList;

import ws.cysano.im.database3.CallLogDb;
import ws.cysano.im.model.AppDataManager;

public class CallRecordList extends LinkedList<CallRecord> {
	public void load(Context context) {
		LinkedList<CallRecord> list = CallLogDb.getCallLogsByAuthorityId(
				context,
				AppDataManager.getInstance(context).getCurrentUserId());
		if (list != null && list.size() > 0) {
			this.addAll(list);
		}
	}

	public void loadFiltered(Context context, boolean isCombiSelected) {
		LinkedList<CallRecord> list = CallLogDb.getCallLogsByAuthorityId(
				context,
				AppDataManager.getInstance(context).getCurrentUserId());
		if (list != null && !list.isEmpty()) {
			// With isCombiSelected, only records whose status is not 1 are kept, and each kept
			// record is marked selected.
			if (isCombiSelected) {
				for (CallRecord callRecord : list) {
					if (callRecord.status != 1) {
						callRecord.selected = true;
						this.add(callRecord);
					}
				}
			} else {
				this.addAll(list);
			}
		}
	}

	/**
	 * Grouped VoIP calls go into this list, while the declined or missed calls come back as a
	 * separate list and are not added here.
	 */
	public LinkedList<CallRecord> loadWithDetails(Context context) {
		LinkedList<CallRecord> detailedCalls = null;
		int userId = AppDataManager.getInstance(context).getCurrentUserId();
		LinkedList<CallRecord> list = CallLogDb.getVoipCallsGroupedByKId(
				context, userId);

		if (list != null && !list.isEmpty()) {
			this.addAll(list);
		}
		detailedCalls = CallLogDb.getDeclinedOrMissedVoipCalls(context, userId);

		return detailedCalls;
	}

	public boolean clearCallLog(Context context) {
		boolean result = false;
		int userId = AppDataManager.getInstance(context).getCurrentUserId();
		result = CallLogDb.deleteByAuthorityId(context, userId);
		if (result) {
			this.clear();
		}

		return result;
	}

	public boolean deleteAllCalls(Context context) {
		boolean result = false;
		int userId = AppDataManager.getInstance(context).getCurrentUserId();
		// Unlike clearCallLog this uses the non-VoIP delete, yet a success still empties the whole
		// in-memory list.
		result = CallLogDb.deleteNonVoipByAuthorityId(context, userId);
		if (result) {
			this.clear();
		}

		return result;
	}

	public boolean removeBySessionId(long sessionId, Context context) {
		boolean result = false;
		int userId = AppDataManager.getInstance(context).getCurrentUserId();

		result = CallLogDb.deleteByContactAndAuthorityId(sessionId, userId,
				context);

		if (result) {
			for (int i = 0; i < this.size(); i++) {
				CallRecord callRecord = this.get(i);
				if (callRecord.sessionId == sessionId) {
					this.remove(callRecord);
					i--;
				}
			}
		}

		return result;
	}

	public boolean removeBySessionAndNumber(long sessionId, String number,
			Context context) {
		boolean result = false;
		int userId = AppDataManager.getInstance(context).getCurrentUserId();
		result = CallLogDb.deleteByContactPhoneAndAuthorityId(sessionId,
				number, userId, context);

		if (result) {
			for (int i = 0; i < this.size(); i++) {
				CallRecord callRecord = this.get(i);
				if (callRecord.sessionId == sessionId
						&& callRecord.number.equals(number)) {
					this.remove(callRecord);
					i--;
				}
			}
		}
		return result;
	}

	/**
	 * In-memory records are matched on friendId, the same id passed to the database delete.
	 */
	public boolean removeByFriendId(long kId, Context context) {
		boolean result = false;
		int userId = AppDataManager.getInstance(context).getCurrentUserId();

		result = CallLogDb.deleteByKIdAndAuthorityId(kId, userId, context);

		if (result) {
			for (int i = 0; i < this.size(); i++) {
				CallRecord callRecord = this.get(i);
				if (callRecord.friendId == kId) {
					this.remove(callRecord);
					i--;
				}
			}
		}

		return result;
	}

	/**
	 * Reads straight from CallLogDb for the current user; the in-memory list is neither searched
	 * nor changed.
	 */
	public CallRecord getCall(long callId, Context context) {
		CallRecord callRecord = null;
		int userId = AppDataManager.getInstance(context).getCurrentUserId();

		callRecord = CallLogDb.getLatestCall(callId, userId, context);

		return callRecord;
	}

	public void removeByCallId(long callId, Context context) {
		// Unlike the other remove methods, this delete does not pass the current user's id.
		int deleteCount = CallLogDb.deleteById(callId, context);
		if (deleteCount > 0) {
			for (int i = 0; i < this.size(); i++) {
				CallRecord callRecord = this.get(i);
				if (callId == callRecord.callId) {
					this.remove(callRecord);
					i--;
				}
			}
		}
	}
}
