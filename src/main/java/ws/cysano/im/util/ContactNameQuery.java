/*
 * Debug helpers that read structured-name rows from the Android contacts Data table and write each
 * row's ids and name parts to the log; nothing is returned or stored. queryContactNames walks
 * every structured-name row, and queryContactNameByRawId narrows the same query to one raw
 * contact. Both filter on the StructuredName MIME type, because the Data table holds rows of many
 * kinds, and both sort by raw contact id ascending.
 */
package ws.cysano.im.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

public class ContactNameQuery {
	public static void queryContactNames(Context context) {
		Uri uri = Data.CONTENT_URI;
		String[] projection = new String[] { StructuredName.DISPLAY_NAME,
				StructuredName.RAW_CONTACT_ID, StructuredName.CONTACT_ID,
				StructuredName.FAMILY_NAME, StructuredName.GIVEN_NAME,
				StructuredName.MIDDLE_NAME, StructuredName.PREFIX, };

		// The MIME type is bound to the placeholder through selectionArgs rather than spliced into
		// the SQL text.
		String selection = Data.MIMETYPE + " = ?";
		String[] selectionArgs = new String[] { StructuredName.CONTENT_ITEM_TYPE };
		String sortOrder = Data.RAW_CONTACT_ID + " asc ";

		ContentResolver cr = context.getContentResolver();
		// The query runs on the calling thread and needs permission to read contacts.
		Cursor cursor = cr.query(uri, projection, selection, selectionArgs,
				sortOrder);
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				// Columns are looked up by name on each row. CONTACT_ID is the aggregate contact,
				// which can group several raw contacts, while RAW_CONTACT_ID is the single source
				// record.
				long contatsId = cursor.getLong(cursor
						.getColumnIndex(Data.CONTACT_ID));
				long rawId = cursor.getLong(cursor
						.getColumnIndex(Data.RAW_CONTACT_ID));

				String displayName = cursor.getString(cursor
						.getColumnIndex(StructuredName.DISPLAY_NAME));
				String familyName = cursor.getString(cursor
						.getColumnIndex(StructuredName.FAMILY_NAME));
				String givenName = cursor.getString(cursor
						.getColumnIndex(StructuredName.GIVEN_NAME));
				String middleName = cursor.getString(cursor
						.getColumnIndex(StructuredName.MIDDLE_NAME));
				String prefix = cursor.getString(cursor
						.getColumnIndex(StructuredName.PREFIX));

				Logger.debug("queryContactNames", "contatsID = " + contatsId
						+ " ," + "rawContactsID = " + rawId + " ,"
						+ "displayName = " + displayName + " ," + "familyName = "
						+ familyName + " ," + "givenName = " + givenName + " ,"
						+ "middleName = " + middleName + " ," + "prefix = "
						+ prefix + " ,");
			}

			cursor.close();
		} else {
			Logger.debug("queryContactNames",
					"------------------cursor count = 0 --------------------------");
		}
	}

	/**
	 * Same read and log as queryContactNames, limited to the rows of one raw contact.
	 */
	public static void queryContactNameByRawId(long rawContactId,
			Context context) {
		Uri uri = Data.CONTENT_URI;
		String[] projection = new String[] { StructuredName.DISPLAY_NAME,
				StructuredName.RAW_CONTACT_ID,
				StructuredName.FAMILY_NAME, StructuredName.GIVEN_NAME,
				StructuredName.MIDDLE_NAME, StructuredName.PREFIX, };

		// The two placeholders are bound in order: raw contact id first, then MIME type.
		String selection = Data.RAW_CONTACT_ID + " = ? and " + Data.MIMETYPE
				+ " = ?";

		// Selection arguments are strings, so the long id is converted; for example, 42 binds as
		// "42".
		String[] selectionArgs = new String[] { (rawContactId + ""),
				StructuredName.CONTENT_ITEM_TYPE };
		String sortOrder = Data.RAW_CONTACT_ID + " asc ";

		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(uri, projection, selection, selectionArgs,
				sortOrder);
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {

				long rawId = cursor.getLong(cursor
						.getColumnIndex(Data.RAW_CONTACT_ID));

				String displayName = cursor.getString(cursor
						.getColumnIndex(StructuredName.DISPLAY_NAME));
				String familyName = cursor.getString(cursor
						.getColumnIndex(StructuredName.FAMILY_NAME));
				String givenName = cursor.getString(cursor
						.getColumnIndex(StructuredName.GIVEN_NAME));
				String middleName = cursor.getString(cursor
						.getColumnIndex(StructuredName.MIDDLE_NAME));
				String prefix = cursor.getString(cursor
						.getColumnIndex(StructuredName.PREFIX));

				// The value logged as contatsID is rawId, because this projection has no
				// CONTACT_ID column.
				Logger.debug("queryContactNames", "contatsID = " + rawId + " ,"
						+ "displayName = " + displayName + " ," + "familyName = "
						+ familyName + " ," + "givenName = " + givenName + " ,"
						+ "middleName = " + middleName + " ," + "prefix = "
						+ prefix + " ,");
			}

			cursor.close();
		} else {
			Logger.debug("queryContactNames",
					"------------------cursor count = 0 --------------------------");
		}
	}

}
