/*
 * Loads the device's system call log into this list of CallRecord objects and deletes rows from
 * that log, keeping the list in step with each delete. The constructor first builds a
 * name-to-contact-id map through SystemContactsAccess. loadFromCallLog then queries the provider,
 * and readCursor turns each row into a CallRecord, looking up its cached name in that map. The
 * delete methods remove rows through the ContentResolver and drop matching in-memory records only
 * when the provider reports at least one deleted row.
 */
package ws.cysano.im.model.calllog;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import ws.cysano.im.model.contact.SystemContactsAccess;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.StringUtil;

public class CallLogReader extends LinkedList<CallRecord> {
	/**
	 * Keyed by cached caller name; readCursor reads each value as a contact id, not a time.
	 */
	private HashMap<String, Long> lastCallTimes;

	public CallLogReader(Context context) {
		if (lastCallTimes == null) {
			lastCallTimes = new HashMap<String, Long>();
		} else {
			this.lastCallTimes.clear();
		}
		
		// Filled once here and never refilled by the loads, so any name missing from this map
		// keeps contactId 0 in readCursor.
		SystemContactsAccess.fillDisplayNamePhotoIdMap(context, lastCallTimes);
	}

	public void loadFromCallLog(Context context) {
		// Clearing first makes each load a full replacement; any throwable from the query or from
		// reading is swallowed, leaving only the rows already added.
		this.clear();
		Cursor cursor = null;
		Uri uri = Uri.parse("content://call_log/calls");
		ContentResolver resolver = context.getContentResolver();
		try {
			cursor = resolver.query(uri, new String[] { CallLog.Calls._ID,
					CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
					CallLog.Calls.DATE, CallLog.Calls.DURATION,
					CallLog.Calls.TYPE }, null, null, null);
			readCursor(cursor, context);
		} catch (Throwable exception) {
			return;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	public boolean deleteAll(Context context) {
		Uri url = Uri.parse("content://call_log/calls");
		int count = context.getContentResolver().delete(url, null, null);
		if (count > 0) {
			this.clear();
		}

		return count > 0 ? true : false;
	}

	public boolean deleteByName(String name, Context context) {
		boolean result = false;
		Uri url = Uri.parse("content://call_log/calls");
		String where = "name = ?";
		String[] selectionArgs = { name };
		int count = context.getContentResolver().delete(url, where,
				selectionArgs);

		if (count > 0) {
			// Records with an empty cached name are skipped; after a removal i steps back so the
			// record that shifted into slot i is still checked.
			for (int i = 0; i < this.size(); i++) {
				CallRecord callRecord = this.get(i);
				if (StringUtil.isEmpty(callRecord.contactName)) {

				} else if (name.equals(callRecord.contactName)) {
					this.remove(callRecord);
					i--;
				}

			}
		}

		return count > 0 ? true : false;
	}

	public void deleteById(long id, Context context) {
		Uri url = CallLog.Calls.CONTENT_URI;

		String where = CallLog.Calls._ID + " = ?";
		String[] selectionArgs = { id + "" };
		int count = context.getContentResolver().delete(url, where,
				selectionArgs);
		if (count > 0) {
			for (int i = 0; i < this.size(); i++) {
				CallRecord callRecord = this.get(i);
				if (id == callRecord.callId) {
					this.remove(callRecord);
					i--;
				}
			}
		}
	}

	private void readCursor(Cursor cursor, Context context) {
		while (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID));
			String tempNumber = cursor.getString(cursor
					.getColumnIndex(CallLog.Calls.NUMBER));
			String tempName = cursor.getString(cursor
					.getColumnIndex(CallLog.Calls.CACHED_NAME));
			long tempDate = cursor.getLong(cursor
					.getColumnIndex(CallLog.Calls.DATE));
			long tempDuration = cursor.getLong(cursor
					.getColumnIndex(CallLog.Calls.DURATION));
			int tempType = cursor.getInt(cursor
					.getColumnIndex(CallLog.Calls.TYPE));

			CallRecord callRecord = new CallRecord();
			callRecord.callId = id;
			callRecord.sessionId = 0;
			callRecord.contactName = tempName;
			callRecord.contactId = 0;
			callRecord.number = tempNumber;
			callRecord.dateText = formatDate(tempDate);
			callRecord.durationText = DateUtil.formatDuration(tempDuration);
			callRecord.syncState = 0;

			// Incoming and missed calls both map to type 1, with missedFlag marking the missed
			// case; outgoing maps to 2, and any other provider type leaves type at 0.
			if (tempType == CallLog.Calls.INCOMING_TYPE) {
				callRecord.type = 1;
			} else if (tempType == CallLog.Calls.OUTGOING_TYPE) {
				callRecord.type = 2;
			} else if (tempType == CallLog.Calls.MISSED_TYPE) {
				callRecord.type = 1;
				callRecord.missedFlag = 1;
			}

			if (lastCallTimes.get(tempName) != null) {
				callRecord.contactId = lastCallTimes.get(tempName);
			}

			this.add(callRecord);
		}
		// The cursor is closed here, which is why the finally block in loadFromCallLog checks
		// isClosed before closing.
		cursor.close();
	}

	private String formatDate(long time) {
		Date d = new Date(time);
		// The zero-padded pattern makes text order match time order, which is what
		// CallRecord.compareByDate compares; the device's default time zone applies.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(d);
	}

}
