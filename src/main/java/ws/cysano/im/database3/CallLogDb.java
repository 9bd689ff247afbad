/*
 * Stores and reads call-log rows in one SQLite table, calllog, turning CallRecord objects into
 * rows and back. Each method gets its database through the DatabaseSchema singleton, runs one
 * insert, update, delete or query, and passes the database (and any cursor) to
 * DatabaseSchema.closeCursor in a finally block. Rows are split by the isVoipCall column: rows
 * with 0 are tied to a phone contact through contactId, rows with 1 to a friend through kId. The
 * readers that build display lists fill contactName from the ContactList or FriendList held by
 * AppDataManager. Missed-call state lives in isMissedCall and hasRead, which the unread queries
 * filter on and the mark methods set, while exceptions are printed and swallowed so callers get 0,
 * false, null or a partly filled list instead.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.calllog.CallRecord;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.guide.GuideManager;

/**
 * Has no fields and only static methods; each method that touches the database fetches it from
 * DatabaseSchema on entry, so no state is carried between calls.
 */
public class CallLogDb {
	/**
	 * Returns 0 when either argument is null or the insert throws, -1 when SQLiteDatabase.insert
	 * reports a failed insert, and the new row id otherwise.
	 */
	public static long insertCallLog(CallRecord callRecord, Context context) {
		long id = 0;

		if ((callRecord != null) && (context != null)) {
			// The guide flag is set as soon as both arguments are present and before the insert
			// runs, so it is set even when no row gets written.
			GuideManager.markCallGuideShown();

			// The return value is ignored; the call comes before the read of the static
			// DatabaseSchema.helper field on the next line.
			DatabaseSchema.getInstance(context);
			SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
			ContentValues cv = new ContentValues();

			try {
				// Field-to-column mapping that the readers below reverse: sessionId goes to
				// contactId, durationText to callTime, friendId to kId, userId to authorityId and
				// status to isVoipCall. The id column is not set here and is read back later as
				// callId.
				cv.put("contactId", callRecord.sessionId);
				cv.put("callDate", callRecord.dateText);
				cv.put("callTime", callRecord.durationText);
				cv.put("kId", callRecord.friendId);
				cv.put("callType", callRecord.type);
				cv.put("isMissedCall", callRecord.missedFlag);
				cv.put("phoneNumber", callRecord.number);
				cv.put("authorityId", callRecord.userId);
				cv.put("isVoipCall", callRecord.status);

				cv.put("hasRead", callRecord.direction);

				// The null second argument is the nullColumnHack, which only matters for an empty
				// ContentValues; cv holds ten columns here on every call.
				id = db.insert("calllog", null, cv);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DatabaseSchema.closeCursor(db, null);
			}
		}
		return id;
	}

	/**
	 * Rewrites callTime, isMissedCall and authorityId of the row whose id equals
	 * callRecord.callId; all other columns keep their stored values, and a callId with no matching
	 * row changes nothing.
	 */
	public static boolean updateCallLog(CallRecord callRecord, Context context) {
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		try {
			cv.put("callTime", callRecord.durationText);
			cv.put("isMissedCall", callRecord.missedFlag);
			cv.put("authorityId", callRecord.userId);

			// setTransactionSuccessful marks the update for commit; if update throws, that line is
			// skipped and endTransaction in the finally rolls the change back.
			db.beginTransaction();
			// The id is concatenated into the where clause rather than bound, so a callId of 42
			// gives the clause id=42.
			db.update("calllog", cv, "id=" + callRecord.callId, null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		} finally {
			db.endTransaction();
			DatabaseSchema.closeCursor(db, null);
		}
		return true;
	}

	/**
	 * Removes every row of the account, VoIP and non-VoIP alike. Returns true only when at least
	 * one row was deleted; a thrown exception leaves rows at 0 and so yields false.
	 */
	public static boolean deleteByAuthorityId(Context context, int authorityId) {
		SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
		String selection = "authorityId = ?";
		String[] selectionArgs = {"" + authorityId};
		int rows = 0;
		try {
			rows = db.delete("calllog", selection, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, null);
		}
		return rows > 0 ? true : false;
	}

	/**
	 * Same as deleteByAuthorityId but limited to isVoipCall 0, so the account's VoIP rows stay in
	 * the table.
	 */
	public static boolean deleteNonVoipByAuthorityId(Context context, int authorityId) {
		SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
		String selection = "authorityId = ? and isVoipCall = ? ";
		String[] selectionArgs = {"" + authorityId, "0"};
		int rows = 0;
		try {
			rows = db.delete("calllog", selection, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, null);
		}
		return rows > 0 ? true : false;
	}

	/**
	 * Deletes only the non-VoIP rows that match both this contactId and the account; VoIP rows
	 * carrying the same contactId are kept. True means at least one row went.
	 */
	public static boolean deleteByContactAndAuthorityId(long contactId, int authorityId, Context context) {
		SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
		String selection = "contactId = ? and authorityId = ? and isVoipCall = ? ";
		String[] selectionArgs = {"" + contactId, "" + authorityId, "0"};
		int rows = 0;
		try {
			rows = db.delete("calllog", selection, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, null);
		}
		return rows > 0 ? true : false;
	}

	/**
	 * Deletes every row with this kId for the account; unlike the contactId variant there is no
	 * isVoipCall condition, so rows of both kinds match.
	 */
	public static boolean deleteByKIdAndAuthorityId(long kId, int authorityId, Context context) {
		SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
		String selection = "kId = ? and authorityId = ? ";
		String[] selectionArgs = {"" + kId, "" + authorityId};
		int rows = 0;
		try {
			rows = db.delete("calllog", selection, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, null);
		}
		return rows > 0 ? true : false;
	}

	/**
	 * Narrows the contactId match to one exact phoneNumber string and does not filter on
	 * isVoipCall. Returns true when at least one row was removed.
	 */
	public static boolean deleteByContactPhoneAndAuthorityId(long contactId, String phone, int authorityId,
	        Context context) {
		SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
		String selection = "contactId = ? and phoneNumber = ? and authorityId = ? ";
		// A null phone cannot be bound as a string argument; the exception that the delete then
		// raises is caught below and the method returns false.
		String[] selectionArgs = {"" + contactId, phone, "" + authorityId};
		int rows = 0;
		try {
			rows = db.delete("calllog", selection, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, null);
		}
		return rows > 0 ? true : false;
	}

	/**
	 * Returns the number of rows deleted with this id, which is 0 when none matched or when the
	 * delete threw.
	 */
	public static int deleteById(long id, Context context) {
		SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
		String selection = "id = ?";
		String[] selectionArgs = {"" + id};
		try {
			return db.delete("calllog", selection, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, null);
		}
		return 0;
	}

	/**
	 * Builds the whole log of one account with names resolved: each row becomes a CallRecord whose
	 * name comes from the contact list for non-VoIP rows or the friend list for VoIP rows. The
	 * list exists before the try, so an exception returns the rows read so far rather than null.
	 */
	public static LinkedList<CallRecord> getCallLogsByAuthorityId(Context context, int authorityId) {
		// Both lists are fetched once here and reused for every row of the cursor.
		AppDataManager appData = AppDataManager.getInstance(context);
		ContactList cl = appData.getGroups();
		FriendList fl = appData.getFriends();

		Contact cont = null;
		Friend friend = null;
		LinkedList<CallRecord> callLogsList = new LinkedList<CallRecord>();

		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			DatabaseSchema.getInstance(context);
			db = DatabaseSchema.helper.getWritableDatabase();
			String sql = "select * from calllog where authorityId = ? ";
			cursor = db.rawQuery(sql, new String[] {"" + authorityId});

			if (cursor != null) {
				int id_index = cursor.getColumnIndex("id");
				int contactId_index = cursor.getColumnIndex("contactId");
				int date_index = cursor.getColumnIndex("callDate");
				int time_index = cursor.getColumnIndex("callTime");
				int type_index = cursor.getColumnIndex("callType");
				int number_index = cursor.getColumnIndex("phoneNumber");
				int isMissed_index = cursor.getColumnIndex("isMissedCall");
				int isVoipCall_index = cursor.getColumnIndex("isVoipCall");
				int friendId_index = cursor.getColumnIndex("kId");
				int authorityId_index = cursor.getColumnIndex("authorityId");
				while (cursor.moveToNext()) {
					CallRecord callRecord = new CallRecord();
					callRecord.callId = cursor.getInt(id_index);
					callRecord.sessionId = cursor.getInt(contactId_index);
					callRecord.dateText = cursor.getString(date_index);
					callRecord.durationText = cursor.getString(time_index);
					callRecord.type = cursor.getInt(type_index);
					callRecord.number = cursor.getString(number_index);
					callRecord.missedFlag = cursor.getInt(isMissed_index);
					callRecord.status = cursor.getInt(isVoipCall_index);
					callRecord.friendId = cursor.getInt(friendId_index);
					callRecord.userId = cursor.getInt(authorityId_index);

					// Rows with isVoipCall 0 get syncState 1 and take their name from the contact
					// whose id equals sessionId, the stored contactId; rows whose value is neither
					// 0 nor 1 get no name.
					if (callRecord.status == 0) {
						callRecord.syncState = 1;
						// sessionId is turned into text and parsed back to an Integer for the
						// ContactList lookup; when no contact matches, contactName is left unset.
						cont = cl.getById(Integer.valueOf(callRecord.sessionId + ""));
						if (cont != null) {
							callRecord.contactName = cont.displayName;
						}
					} else if (callRecord.status == 1) {
						// VoIP rows are resolved through the friend whose id is the kId value;
						// besides the name, the friend's phoId is copied into contactId, so for
						// these rows contactId and sessionId come from different sources.
						friend = fl.getFriendById(Long.valueOf(callRecord.friendId));
						if (friend != null) {
							callRecord.contactName = friend.getName();
							callRecord.contactId = friend.phoId;
						}
					}
					callLogsList.add(callRecord);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		return callLogsList;
	}

	/**
	 * Returns the row for this contact and account whose stored callDate sorts highest, or null
	 * when nothing matches or the query throws. Both isVoipCall values are considered, and only
	 * id, contactId, date, duration, type, missed flag and number are copied; friendId, status and
	 * userId keep their CallRecord defaults.
	 */
	public static CallRecord getLatestCall(long contactId, int authorityId, Context context) {
		CallRecord item = null;
		SQLiteDatabase db = DatabaseSchema.getInstance(context).getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query("calllog", null, "contactId = ? and authorityId = ? ", new String[] {"" + contactId, ""
			        + authorityId}, null, null, "callDate desc");
			if (cursor != null) {
				int column_id_CallId = cursor.getColumnIndex("id");
				int column_id_SessionId = cursor.getColumnIndex("contactId");
				int column_id_DateText = cursor.getColumnIndex("callDate");
				int column_id_DurationText = cursor.getColumnIndex("callTime");
				int column_id_Type = cursor.getColumnIndex("callType");
				int column_id_Number = cursor.getColumnIndex("phoneNumber");
				int column_id_MissedFlag = cursor.getColumnIndex("isMissedCall");
				// moveToFirst is false on an empty result, which leaves item null for the caller.
				if (cursor.moveToFirst()) {
					item = new CallRecord();
					item.callId = cursor.getInt(column_id_CallId);
					item.sessionId = cursor.getInt(column_id_SessionId);
					item.dateText = cursor.getString(column_id_DateText);
					item.durationText = cursor.getString(column_id_DurationText);
					item.type = cursor.getInt(column_id_Type);
					item.missedFlag = cursor.getInt(column_id_MissedFlag);
					item.number = cursor.getString(column_id_Number);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		return item;
	}

	/**
	 * VoIP counterpart of getLatestCall: matches kId and account with isVoipCall 1, takes the
	 * highest-sorting callDate, and copies only id, date, duration, type and missed flag,
	 * returning null when nothing matches.
	 */
	public static CallRecord getLatestVoipCall(long kId, int authorityId, Context context) {
		CallRecord item = null;
		SQLiteDatabase db = DatabaseSchema.getInstance(context).getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query("calllog", null, "kId = ? and authorityId = ? and isVoipCall = ? ",
			        new String[] {"" + kId, "" + authorityId, "1"}, null, null, "callDate desc");
			if (cursor != null) {
				int column_id_CallId = cursor.getColumnIndex("id");
				int column_id_DateText = cursor.getColumnIndex("callDate");
				int column_id_DurationText = cursor.getColumnIndex("callTime");
				int column_id_Type = cursor.getColumnIndex("callType");
				int column_id_MissedFlag = cursor.getColumnIndex("isMissedCall");
				if (cursor.moveToFirst()) {
					item = new CallRecord();
					item.callId = cursor.getInt(column_id_CallId);
					item.dateText = cursor.getString(column_id_DateText);
					item.durationText = cursor.getString(column_id_DurationText);
					item.type = cursor.getInt(column_id_Type);
					item.missedFlag = cursor.getInt(column_id_MissedFlag);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		return item;
	}

	/*
	 * return: List of record contain kId
	 */
	public static List<CallRecord> getUnreadMissedCalls(Context context, int authorityId) {
		// A row is listed when it is a missed VoIP call of this account, is not marked read and
		// has a non-zero kId. For authorityId 7 the bound values are "1", "7", "1", "1", "0" in
		// placeholder order. No ordering is requested, so rows come back in whatever order SQLite
		// yields them.
		List<CallRecord> callRecords = new ArrayList<CallRecord>();

		SQLiteDatabase db = DatabaseSchema.getInstance(context).getReadableDatabase();
		Cursor cursor = null;
		try {
			// In SQL a comparison with NULL is never true, so rows whose hasRead is NULL fail
			// hasRead != 1 and are not returned.
			cursor = db.query(
			        "calllog",
			        null,
			        "isMissedCall = ? and authorityId = ? and isVoipCall = ? and hasRead != ? and kId != ? ",
			        new String[] {"1", "" + authorityId, "1", "1", "0"}, null, null, null);

			if (cursor != null) {
				int id_index = cursor.getColumnIndex("id");
				int date_index = cursor.getColumnIndex("callDate");
				int time_index = cursor.getColumnIndex("callTime");
				int type_index = cursor.getColumnIndex("callType");
				int number_index = cursor.getColumnIndex("phoneNumber");
				int isMissed_index = cursor.getColumnIndex("isMissedCall");
				int isVoipCall_index = cursor.getColumnIndex("isVoipCall");
				int friendId_index = cursor.getColumnIndex("kId");
				while (cursor.moveToNext()) {
					CallRecord callRecord = new CallRecord();
					callRecord.callId = cursor.getInt(id_index);
					callRecord.friendId = cursor.getInt(friendId_index);
					callRecord.dateText = cursor.getString(date_index);
					callRecord.durationText = cursor.getString(time_index);
					callRecord.type = cursor.getInt(type_index);
					callRecord.missedFlag = cursor.getInt(isMissed_index);
					callRecord.number = cursor.getString(number_index);
					callRecord.status = cursor.getInt(isVoipCall_index);
					callRecords.add(callRecord);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		return callRecords;
	}

	/**
	 * Uses the same filter as getUnreadMissedCalls, so for the same account and table contents the
	 * count equals the size of that list.
	 */
	public static int getUnreadMissedCount(Context context, int authorityId) {
		int count = 0;

		SQLiteDatabase db = DatabaseSchema.getInstance(context).getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(
			        "calllog",
			        null,
			        "isMissedCall = ? and authorityId = ? and isVoipCall = ? and hasRead != ? and kId != ? ",
			        new String[] {"1", "" + authorityId, "1", "1", "0"}, null, null, null);

			if (cursor != null) {
				// The count comes from the cursor itself, so every matching row is selected
				// although none of its columns is read.
				count = cursor.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		return count;
	}

	/**
	 * Answers true when at least one missed, unread VoIP row exists for the account. This filter
	 * has no kId != 0 condition, so a row with kId 0 makes it true even while getUnreadMissedCount
	 * returns 0.
	 */
	public static boolean hasUnreadMissedCall(Context context, int authorityId) {
		SQLiteDatabase db = DatabaseSchema.getInstance(context).getReadableDatabase();
		Cursor cursor = null;
		try {
			// The limit sits inside the selection string, so it follows the where conditions in
			// the generated statement and at most one row is fetched.
			cursor = db.query(
			        "calllog",
			        null,
			        "isMissedCall = ? and authorityId = ? and isVoipCall = ? and hasRead != ? limit 1 ",
			        new String[] {"1", "" + authorityId, "1", "1"},
			        null, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		return false;
	}

	/**
	 * Non-VoIP counterpart of getUnreadMissedCalls: missed rows of the account with isVoipCall 0
	 * and hasRead other than 1. It has no kId filter, reads contactId into sessionId as a long and
	 * resolves no names.
	 */
	public static List<CallRecord> getCallRecords(Context context, int authorityId) {
		List<CallRecord> callLogsList = new ArrayList<CallRecord>();

		SQLiteDatabase db = DatabaseSchema.getInstance(context).getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(
			        "calllog",
			        null,
			        "isMissedCall = ? and authorityId = ? and isVoipCall = ? and hasRead != ?",
			        new String[] {"1", "" + authorityId, "0", "1"}, null,
			        null, null);

			if (cursor != null) {
				int id_index = cursor.getColumnIndex("id");
				int contactId_index = cursor.getColumnIndex("contactId");
				int date_index = cursor.getColumnIndex("callDate");
				int time_index = cursor.getColumnIndex("callTime");
				int type_index = cursor.getColumnIndex("callType");
				int number_index = cursor.getColumnIndex("phoneNumber");
				int isMissed_index = cursor.getColumnIndex("isMissedCall");
				int isVoipCall_index = cursor.getColumnIndex("isVoipCall");
				int friendId_index = cursor.getColumnIndex("kId");
				while (cursor.moveToNext()) {
					CallRecord callRecord = new CallRecord();
					callRecord.callId = cursor.getInt(id_index);
					callRecord.friendId = cursor.getInt(friendId_index);
					callRecord.dateText = cursor.getString(date_index);
					callRecord.durationText = cursor.getString(time_index);
					callRecord.type = cursor.getInt(type_index);
					callRecord.missedFlag = cursor.getInt(isMissed_index);
					callRecord.number = cursor.getString(number_index);
					callRecord.status = cursor.getInt(isVoipCall_index);
					callRecord.sessionId = cursor.getLong(contactId_index);
					callLogsList.add(callRecord);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		return callLogsList;
	}

	/**
	 * Lists unread missed non-VoIP calls of the account, newest callDate first. Here hasRead must
	 * equal 0 exactly and kId must be non-zero, so the result can differ from getCallRecords for
	 * rows whose hasRead holds another value or whose kId is 0.
	 */
	public static List<CallRecord> getMissedCalls(int authorityId, Context context) {
		List<CallRecord> items = new ArrayList<CallRecord>();

		SQLiteDatabase db = DatabaseSchema.getInstance(context).getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(
			        "calllog",
			        null,
			        "authorityId = ? and isMissedCall = ? and isVoipCall = ? and hasRead = ? and kId != ? ",
			        new String[] {"" + authorityId, "1", "0", "0", "0"}, null, null,
			        "callDate desc");
			if (cursor != null) {
				int column_id_CallId = cursor.getColumnIndex("id");
				int column_id_SessionId = cursor.getColumnIndex("contactId");
				int column_id_DateText = cursor.getColumnIndex("callDate");
				int column_id_DurationText = cursor.getColumnIndex("callTime");
				int column_id_Type = cursor.getColumnIndex("callType");
				int column_id_Number = cursor.getColumnIndex("phoneNumber");
				int column_id_MissedFlag = cursor.getColumnIndex("isMissedCall");
				while (cursor.moveToNext()) {
					CallRecord item = new CallRecord();
					item.callId = cursor.getInt(column_id_CallId);
					item.sessionId = cursor.getInt(column_id_SessionId);
					item.dateText = cursor.getString(column_id_DateText);
					item.durationText = cursor.getString(column_id_DurationText);
					item.type = cursor.getInt(column_id_Type);
					item.missedFlag = cursor.getInt(column_id_MissedFlag);
					item.number = cursor.getString(column_id_Number);
					items.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		return items;
	}

	/**
	 * Sets hasRead to 1 on every missed row with this kId, across all accounts and both isVoipCall
	 * values, which drops them from the unread queries above. Returns true when at least one row
	 * changed; an exception leaves result at 0 and yields false.
	 */
	public static boolean markMissedCallsReadByKId(Context context, long kId) {

		SQLiteDatabase db = DatabaseSchema.getInstance(context).getReadableDatabase();
		int result = 0;
		try {
			String whereValue[] = new String[] {"1", "" + kId};
			ContentValues values = new ContentValues();
			values.put("hasRead", 1);

			db.beginTransaction();
			result = db.update("calllog", values, "isMissedCall = ? and kId = ? ", whereValue);
			// Only after this call does endTransaction commit; if update throws, this line is
			// skipped and the change is rolled back.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			DatabaseSchema.closeCursor(db, null);
		}
		return (result > 0) ? true : false;
	}

	/**
	 * Same as markMissedCallsReadByKId but matches the contactId column, again with no account or
	 * isVoipCall condition.
	 */
	public static boolean markMissedCallsReadByContactId(Context context, long contactId) {

		SQLiteDatabase db = DatabaseSchema.getInstance(context).getReadableDatabase();
		int result = 0;
		try {
			String whereValue[] = new String[] {"1", "" + contactId};
			ContentValues values = new ContentValues();
			values.put("hasRead", 1);

			db.beginTransaction();
			result = db.update("calllog", values, "isMissedCall = ? and contactId = ? ", whereValue);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			DatabaseSchema.closeCursor(db, null);
		}
		return (result > 0) ? true : false;
	}

	/**
	 * Lists the non-VoIP rows of one contactId across all accounts, filling id, contactId, date,
	 * duration, type and number, in no requested order. The list is created before the query, so
	 * an exception yields an empty or partial list rather than null.
	 */
	public static LinkedList<CallRecord> getCallLogsByContactId(long contactId, Context context) {
		LinkedList<CallRecord> callLogsList = null;
		Cursor cursor = null;

		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		try {
			callLogsList = new LinkedList<CallRecord>();
			// Both values are numeric and concatenated into the SQL; contactId 15 gives where
			// contactId = 15 and isVoipCall = 0.
			String sql = "select * from calllog where contactId = " + contactId + " and isVoipCall = "
			        + String.valueOf(0);
			cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				int id_index = cursor.getColumnIndex("id");
				int contactId_index = cursor.getColumnIndex("contactId");
				int date_index = cursor.getColumnIndex("callDate");
				int time_index = cursor.getColumnIndex("callTime");
				int type_index = cursor.getColumnIndex("callType");
				int number_index = cursor.getColumnIndex("phoneNumber");
				while (cursor.moveToNext()) {
					CallRecord callRecord = new CallRecord();
					callRecord.callId = cursor.getInt(id_index);
					callRecord.sessionId = cursor.getInt(contactId_index);
					callRecord.dateText = cursor.getString(date_index);
					callRecord.durationText = cursor.getString(time_index);
					callRecord.type = cursor.getInt(type_index);
					callRecord.number = cursor.getString(number_index);
					callLogsList.add(callRecord);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		return callLogsList;
	}

	/**
	 * Returns the largest id among missed VoIP rows with this kId, across all accounts, or 0 when
	 * there is none.
	 */
	public static long getLatestCallId(Context context, long kId) {
		SQLiteDatabase db = DatabaseSchema.getInstance(context).getReadableDatabase();
		Cursor cursor = null;
		try {
			String whereValue[] = new String[] {"1", "1", "" + kId};
			// ordering and limit are appended to the selection itself
			cursor = db.query("calllog", new String[] {"id"},
			        "isMissedCall = ? and isVoipCall = ? and kId = ? order by id desc limit 1 ",
			        whereValue, null, null, null);

			if (cursor != null) {
				// The result of moveToFirst is not checked: on an empty result the getLong call
				// throws, the catch prints it and the method falls through to return 0.
				cursor.moveToFirst();
				return cursor.getLong(cursor.getColumnIndex("id"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		return 0;
	}

	/**
	 * Builds one entry per kId from the account's VoIP rows, filling the name and phoId from the
	 * matching friend when one exists, with groups listed by descending id.
	 */
	public static LinkedList<CallRecord> getVoipCallsGroupedByKId(Context context, int authorityId) {
		LinkedList<CallRecord> callLogsList = new LinkedList<CallRecord>();
		Friend friend = null;
		FriendList fl = AppDataManager.getInstance(context).getFriends();
		SQLiteDatabase db = DatabaseSchema.getInstance(context).getReadableDatabase();
		Cursor cursor = null;

		try {
			// With select * and group by kId, SQLite fills the non-grouped columns of each group
			// from a row it picks within that group, and the order by then sorts the groups by
			// that row's id.
			cursor = db
			        .query("calllog", null, "authorityId = ? and isVoipCall = ?  group by kId order by id desc ",
			                new String[] {"" + authorityId, "1"}, null, null, null);

			int id_index = cursor.getColumnIndex("id");
			int friendID_index = cursor.getColumnIndex("kId");
			int date_index = cursor.getColumnIndex("callDate");
			int time_index = cursor.getColumnIndex("callTime");
			int type_index = cursor.getColumnIndex("callType");
			int isMissed_index = cursor.getColumnIndex("isMissedCall");
			int number_index = cursor.getColumnIndex("phoneNumber");
			int isVoip_index = cursor.getColumnIndex("isVoipCall");
			int contactId_index = cursor.getColumnIndex("contactId");
			int authorityId_index = cursor.getColumnIndex("authorityId");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					CallRecord callRecord = new CallRecord();
					callRecord.callId = cursor.getInt(id_index);
					callRecord.friendId = cursor.getInt(friendID_index);
					callRecord.dateText = cursor.getString(date_index);
					callRecord.durationText = cursor.getString(time_index);
					callRecord.type = cursor.getInt(type_index);
					callRecord.missedFlag = cursor.getInt(isMissed_index);
					callRecord.number = cursor.getString(number_index);
					callRecord.status = cursor.getInt(isVoip_index);
					callRecord.sessionId = cursor.getInt(contactId_index);
					callRecord.userId = cursor.getInt(authorityId_index);
					// The kId value is widened to a Long key for the friend lookup; without a
					// matching friend the name and contactId stay unset.
					friend = fl.getFriendById(Long.valueOf(callRecord.friendId));
					if (friend != null) {
						callRecord.contactName = friend.getName();
						callRecord.contactId = friend.phoId;
					}

					callLogsList.add(callRecord);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		return callLogsList;
	}

	/**
	 * Like getVoipCallsGroupedByKId but keeps only rows whose callType is 1 or 4 and whose
	 * callTime holds the word Declined or missed, so callTime serves here as a status text rather
	 * than a duration.
	 */
	public static LinkedList<CallRecord> getDeclinedOrMissedVoipCalls(Context context, int authorityId) {
		LinkedList<CallRecord> callLogsList = new LinkedList<CallRecord>();
		Friend friend = null;
		FriendList fl = AppDataManager.getInstance(context).getFriends();
		SQLiteDatabase db = DatabaseSchema.getInstance(context).getReadableDatabase();
		Cursor cursor = null;

		try {
			// Bound values follow the placeholders in order: account, isVoipCall 1, the two
			// callType values, then the two callTime words; = compares text case-sensitively by
			// default in SQLite, so missed and Missed do not match each other.
			cursor = db
			        .query("calllog", null, "authorityId = ? and isVoipCall = ? and "
			                + "( callType = ? or callType = ? ) and ( callTime = ? or callTime = ? ) "
			                + " group by kId order by id desc ",
			                new String[] {"" + authorityId, "1", "1", "4", "Declined", "missed"}, null, null, null);

			int id_index = cursor.getColumnIndex("id");
			int friendID_index = cursor.getColumnIndex("kId");
			int date_index = cursor.getColumnIndex("callDate");
			int time_index = cursor.getColumnIndex("callTime");
			int type_index = cursor.getColumnIndex("callType");
			int isMissed_index = cursor.getColumnIndex("isMissedCall");
			int number_index = cursor.getColumnIndex("phoneNumber");
			int isVoip_index = cursor.getColumnIndex("isVoipCall");
			int contactId_index = cursor.getColumnIndex("contactId");
			int authorityId_index = cursor.getColumnIndex("authorityId");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					CallRecord callRecord = new CallRecord();
					callRecord.callId = cursor.getInt(id_index);
					callRecord.friendId = cursor.getInt(friendID_index);
					callRecord.dateText = cursor.getString(date_index);
					callRecord.durationText = cursor.getString(time_index);
					callRecord.type = cursor.getInt(type_index);
					callRecord.missedFlag = cursor.getInt(isMissed_index);
					callRecord.number = cursor.getString(number_index);
					callRecord.status = cursor.getInt(isVoip_index);
					callRecord.sessionId = cursor.getInt(contactId_index);
					callRecord.userId = cursor.getInt(authorityId_index);
					friend = fl.getFriendById(Long.valueOf(callRecord.friendId));
					if (friend != null) {
						callRecord.contactName = friend.getName();
						callRecord.contactId = friend.phoId;
					}
					callLogsList.add(callRecord);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		return callLogsList;
	}

	/**
	 * Turns every row whose callTime is Declined and whose isMissedCall is 0, in all accounts,
	 * into a missed call by setting callTime to missed and isMissedCall to 1. Such rows can then
	 * show up in the missed-call queries, subject to their hasRead and isVoipCall values.
	 */
	public static void markDeclinedAsMissed(Context context) {
		SQLiteDatabase db = DatabaseSchema.getInstance(context).getReadableDatabase();
		int result = 0;
		// The transaction begins before the try, so endTransaction in the finally runs only once a
		// transaction has actually been started.
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("callTime", "missed");
			values.put("isMissedCall", 1);

			String whereValue[] = new String[] {"Declined", "0"};
			result += db.update("calllog", values, "callTime = ? and isMissedCall = ? ", whereValue);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			DatabaseSchema.closeCursor(db, null);
		}
	}

	/**
	 * Clears the whole calllog table for every account in one transaction; false comes back only
	 * for a null context.
	 */
	public static boolean deleteAll(Context context) {
		if (context == null)
			return false;
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		try {
			db.beginTransaction();
			db.delete("calllog", null, null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			DatabaseSchema.closeCursor(db, null);
		}
		return true;
	}

}
