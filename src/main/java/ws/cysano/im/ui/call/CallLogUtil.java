/*
 * Moves call history between the phone's system call log and the app's CallLogDb. importCallLogs
 * collects the system-log numbers that match any of a contact's numbers, copies each matching row
 * into CallLogDb as a CallRecord, and deletes the row from the system log after a successful
 * insert. exportCallLogs goes the other way for records stored under a contact id: it may write
 * them back through insertCallLog, then deletes them from CallLogDb. Dates travel as "yyyy-MM-dd
 * HH:mm:ss" text and durations as DateUtil text, which insertCallLog converts back to numbers.
 */
package ws.cysano.im.ui.call;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import ws.cysano.im.database3.CallLogDb;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.calllog.CallRecord;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactField;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneNumbers;
import ws.cysano.im.util.StringUtil;

public class CallLogUtil {

	// 通过拨打电话的电话号匹配同一联系人的不同号码找出通话记录详情,并返回
	private List<String> getCallLogNumbers(Context context, Contact contact) {
		List<String> numbers = new ArrayList<String>();
		Cursor cursor = null;
		int numbersCount = contact.numbers.size(); // 联系人的电话条目
		List<String> numbersList = new ArrayList<String>();
		// The contact's numbers are reduced to digits once, before the log scan.
		for (ContactField field : contact.numbers) {
			numbersList.add(PhoneNumbers.digitsOnly(field.value));
		}
		String Number = "";

		try {
			// Reads only the number column of every system-log row, with no filter, so the scan
			// covers the whole log.
			String[] projection = new String[] { Calls.NUMBER };
			cursor = context.getContentResolver().query(Calls.CONTENT_URI,
					projection, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				do {
					Number = cursor.getString(cursor.getColumnIndex(Calls.NUMBER));
					String tempnumber = PhoneNumbers.digitsOnly(Number);
					if (StringUtil.isEmpty(tempnumber)) {
						continue;
					}
					for (int i = 0; i < numbersCount; i++) {
						// 号码同一标准化处理后进行对比
						String tempstr = numbersList.get(i);
						// A match stores the raw log text rather than the digits, so the
						// exact-match query in importCallLogs finds the row as stored. Each
						// matching row adds its number again, and a row that matches two contact
						// numbers adds it twice, so the list can repeat.
						if (PhoneNumbers.isSamePhoneNumber(tempstr, tempnumber,
								context)) {
							numbers.add(Number);
						}
					}
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) {
			// On SQLiteException the error is logged and whatever was collected so far is
			// returned.
			Logger.warn("SQLiteException in getSmsInPhone", e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return numbers;
	}

	// 导入联系人的通话记录
	public void importCallLogs(Context context, Contact contact) {
		if (contact == null || contact.numbers == null
				|| contact.numbers.isEmpty()) {
			return;
		}
		// Every imported record is stamped with the current user id.
		int userId = AppDataManager.peekInstance().getCurrentUserId();

		List<String> callnumber = getCallLogNumbers(context, contact);
		if (callnumber == null || callnumber.isEmpty()) {
			return;
		}

		StringBuffer whereCallLog = new StringBuffer();
		whereCallLog.append(CallLog.Calls.NUMBER).append("  = ? ");

		for (int i = 0; i < callnumber.size(); i++) {

			// For each collected number, queries the system-log rows whose number text equals it
			// exactly.
			Cursor callCursor = context.getContentResolver().query(
					Calls.CONTENT_URI, new String[] { Calls._ID,
							Calls.NUMBER, Calls.CACHED_NAME, Calls.DATE,
							Calls.DURATION, Calls.TYPE }, whereCallLog.toString(),
					new String[] { callnumber.get(i) }, null);
			if (callCursor != null) {
				for (callCursor.moveToFirst(); !callCursor.isAfterLast(); callCursor.moveToNext()) {

					CallRecord callRecord = new CallRecord();
					int callId = callCursor.getInt(callCursor
							.getColumnIndex(Calls._ID));
					String number = callCursor.getString(callCursor
							.getColumnIndex(Calls.NUMBER));
					String name = callCursor.getString(callCursor
							.getColumnIndex(Calls.CACHED_NAME));
					long date = callCursor.getLong(callCursor
							.getColumnIndex(Calls.DATE));
					long duration = callCursor.getLong(callCursor
							.getColumnIndex(Calls.DURATION));
					int type = callCursor.getInt(callCursor.getColumnIndex(Calls.TYPE));

					// 封装赋值
					callRecord.contactName = name;
					// contactId is always 0; the contact's id goes into sessionId instead.
					callRecord.contactId = 0;
					callRecord.number = number;
					callRecord.dateText = formatCallDate(date);
					callRecord.durationText = DateUtil.formatDuration(duration);

					// Incoming and missed calls both become type 1, with missedFlag marking the
					// missed ones. Outgoing calls become 2. Other system types leave type at the
					// CallRecord default.
					if (type == CallLog.Calls.INCOMING_TYPE) {
						callRecord.type = 1;
					} else if (type == CallLog.Calls.OUTGOING_TYPE) {
						callRecord.type = 2;
					} else if (type == CallLog.Calls.MISSED_TYPE) {
						callRecord.type = 1;
						callRecord.missedFlag = 1;
					}

					callRecord.direction = 0;
					callRecord.status = 0;
					callRecord.userId = userId;
					callRecord.sessionId = contact.contactId;
					callRecord.syncState = 1;
					// The system row is deleted only when the insert returns a positive id.
					long insertId = CallLogDb.insertCallLog(callRecord, context);
					if (insertId <= 0) {
						Logger.log("通话记录导入CoverMe错误", callRecord.number);
					} else {
						deleteCallLogById(callId, context);
					}
				}
				// Each copied row is deleted from the system log; a row whose insert failed stays. A
				// repeated number in callnumber therefore finds only rows not yet copied, so nothing
				// is imported twice.
				if (callCursor != null && !callCursor.isClosed()) {
					callCursor.close();
				}
			}
		}

	}

	/**
	 * Builds a new formatter on each call and uses the default time zone. insertCallLog later
	 * parses this text back through DateUtil.parseDateTimeMillis.
	 */
	private String formatCallDate(long date) {
		Date dateText = new Date(date);
		SimpleDateFormat formatDate = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		return formatDate.format(dateText);
	}

	/*
	 * 通过电话号码直接删除系统通话详单
	 */
	public void deleteCallLogByNumber(String number, Context context) {
		// Null or empty numbers are ignored.
		if (StringUtil.isEmpty(number)) {
			return;
		}

		ContentResolver resolver = context.getContentResolver();
		String[] args = { number };
		try {
			// Deletes every system-log row whose number text equals the argument exactly. Errors
			// are logged and never thrown.
			resolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER
					+ " = ?", args);
		} catch (Throwable e) {
			Logger.error("CallLogUtil", "deleteVisibleCallLogByNumber failed. " + e.getMessage());
		}
	}

	private void deleteCallLogById(int callId, Context context) {
		try {
			// Deletes a single system-log row by its _ID. Any error is logged and not thrown, so
			// importCallLogs carries on.
			context.getContentResolver().delete(CallLog.Calls.CONTENT_URI,
					CallLog.Calls._ID + " = ?", new String[] { String.valueOf(callId) });
		} catch (Throwable e) {
			Logger.error("CallLogUtil", "deleteCallLogById failed. " + e.getMessage());
		}
	}

	// 导出联系人的通话记录
	public void exportCallLogs(Context context, Contact contact,long contactId,
			boolean remainTwicedCall) {
		if (context == null) {
			return;
		}
		// Records are fetched by the contactId argument; the Contact argument is not read here.
		LinkedList<CallRecord> calls = CallLogDb.getCallLogsByContactId(contactId, context);

		if (calls != null && calls.size() > 0) {
			// Drains the list from its head. A record is deleted from CallLogDb unless writing it
			// out threw, so with remainTwicedCall false the records are simply discarded.
			while (true) {
				if (calls.size() > 0) {
					CallRecord callRecord = calls.get(0);
					boolean exported = true;
					if (remainTwicedCall) {
						// Type 1 with missedFlag set is written to the system log as a missed call.
						if (callRecord.type == 1 && callRecord.missedFlag == 1) {
							callRecord.type = CallLog.Calls.MISSED_TYPE;
						}
						// A type of 4 is written to the system log as 1. Other types pass through
						// unchanged.
						if (callRecord.type == 4) {
							callRecord.type = 1;
						}
						try {
							insertCallLog(context, String.valueOf(callRecord.number), callRecord.durationText,
									callRecord.type + "", callRecord.direction
											+ "", callRecord.dateText, callRecord.contactName);
						} catch (RuntimeException e) {
							exported = false;
							Logger.error("CallLogUtil", "exportCallLogs failed. " + e.getMessage());
						}
					}
					if (exported) {
						CallLogDb.deleteById(callRecord.callId, context);
					}
					// The head is removed after each record is handled, so the loop ends once the
					// list is empty.
					calls.remove(0);
				} else {
					break;
				}
			}
		}

	}

	/**
	 * Turns the text fields back into values: durationText becomes seconds and dateText becomes
	 * epoch millis. The record's direction goes into the NEW column. A null uri is logged, and
	 * thrown errors are rethrown unchecked.
	 */
	private void insertCallLog
	// 将联系人通话记录导入系统通话记录
	(Context context, String number
			, String duration, String type, String notification, String date, String name
	) {
		// Converts the text fields back into values before they are written to the system log.
		long duration1 = DateUtil.parseDurationToSeconds(duration);
		long date1 = DateUtil.parseDateTimeMillis(date);

		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.DATE, date1);
		values.put(CallLog.Calls.DURATION, duration1);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.NEW, notification);
		values.put(CallLog.Calls.CACHED_NAME, name);

		try {
			Uri uri = context.getContentResolver().insert(
					CallLog.Calls.CONTENT_URI, values);
			// A null uri is only logged and raises no exception, so exportCallLogs still deletes
			// the record from CallLogDb.
			if (uri == null) {
				Logger.log("CoverMe通话记录导入到系统通话记录错误", number);
			}
		} catch (Throwable e) {
			// Wrapping the error as a RuntimeException lets the catch in exportCallLogs mark the
			// record as not exported, so it is kept.
			throw new RuntimeException(e);
		}
	}
}
