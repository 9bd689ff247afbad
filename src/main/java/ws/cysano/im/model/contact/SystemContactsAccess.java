/*
 * Reads and changes Android's system contacts through ContentResolver queries on the Phone, Email,
 * Contacts and RawContacts tables. Rows become Contact, ContactDetails, ContactField or UploadData
 * objects, or are handed back as open cursors that the caller must close. Each query or delete is
 * wrapped in a catch-all handler that falls back to an empty string, null, zero or whatever was
 * collected so far. Methods that read their own cursor close it in a finally block.
 * getContactDataByContactId chains getSimpleContactByContactId, copyFields and the ContactDetails
 * loaders to build a full record.
 */
package ws.cysano.im.model.contact;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

/*
 * contact access class,it contains method to access all contacts in Android phone.
 */
public class SystemContactsAccess {
	/**
	 * Tag passed to every Logger call in this class.
	 */
	private static final String TAG = "SystemContactsAccess";

	/**
	 * Matches Phone.NUMBER by exact string equality, so "555-1234" will not find a row stored as
	 * "5551234". Returns the first matching row's display name, or "" for a null cursor, no match
	 * or any error.
	 */
	public static String getDisplayNameByPhoneNumber(Context context, String phoneNumber) {
		String[] projection = new String[] { Phone.DISPLAY_NAME, Phone.NUMBER };
		Cursor peopleCursor = null;
		String name;
		try {
			// The number is bound through "?" as a value instead of being spliced into the SQL
			// text.
			peopleCursor = context.getContentResolver().query(Phone.CONTENT_URI, projection, Phone.NUMBER + " = ?",
					new String[] { phoneNumber }, null);
			if (null == peopleCursor) {
				Logger.info(TAG, "getPeople null");
				name = "";
			} else if (peopleCursor.moveToFirst()) {
				// Column 0 is DISPLAY_NAME because of the projection order above.
				name = peopleCursor.getString(0);
			} else {
				name = "";
			}
			return name;
		} catch (Throwable t) {
			return "";
		} finally {
			if (peopleCursor != null && !peopleCursor.isClosed()) {
				peopleCursor.close();
			}
		}
	}

	/**
	 * Uses the same exact-number match as getDisplayNameByPhoneNumber. Builds a Contact from the
	 * first matching row, and returns null when there is no row, no cursor or an error.
	 */
	public static Contact getContactByPhoneNumber(Context context, String phoneNumber) {
		String[] projection = new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID, Phone.PHOTO_ID };
		Cursor peopleCursor = null;
		Contact contact = null;
		try {
			peopleCursor = context.getContentResolver().query(Phone.CONTENT_URI, projection,
					Phone.NUMBER + " = ?", new String[] { phoneNumber }, null);
			if (null == peopleCursor) {
				Logger.info(TAG, "getPeople null");
			} else if (peopleCursor.moveToFirst()) {
				String displayName = peopleCursor.getString(0);
				// Index 2 is CONTACT_ID only because of its position in the projection, while the
				// photo id is looked up by name; reordering the projection breaks the first but
				// not the second.
				long contactId = peopleCursor.getLong(2);
				contact = new Contact();
				contact.displayName = displayName;
				contact.contactId = contactId;
				contact.photoId = peopleCursor.getLong(peopleCursor
						.getColumnIndex(Phone.PHOTO_ID));
			}
			return contact;
		} catch (Throwable t) {
			return null;
		} finally {
			if (peopleCursor != null && !peopleCursor.isClosed()) {
				peopleCursor.close();
			}
		}
	}

	/*
	 * get contact photoId from Contacts Table, 0 if not found
	 */
	public static long getPhotoIdByContactId(Context context, long contactId) {
		String[] projection = new String[] { "photo_id" };
		// contactId is a long, so concatenating it yields only digits and an optional minus sign.
		String selection = "_id = " + contactId;

		Cursor cursor = null;

		// Stays 0 when no row matches, the cursor is null or the query throws, so callers cannot
		// tell "no photo" from a failure.
		long photoId = 0;
		try {
			cursor = context.getContentResolver().query(Contacts.CONTENT_URI,
					projection, selection, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				photoId = cursor.getLong(cursor.getColumnIndex("photo_id"));
			}
		} catch (Throwable t) {
			Logger.error(TAG, "getPhotoIdByContactId error message:" + t.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return photoId;
	}

	/**
	 * Adds entries to the caller's map without clearing it first, keyed by display name. Rows with
	 * an empty name are skipped. If two contacts share a name, the later row overwrites the
	 * earlier photo id.
	 */
	public static void fillDisplayNamePhotoIdMap(Context context, HashMap<String, Long> displayNamePhotoIdMap) {
		if (context == null || displayNamePhotoIdMap == null) return;

		String[] projection = new String[] { Contacts.DISPLAY_NAME, Contacts.PHOTO_ID };

		Cursor cursor = null;

		try {
			cursor = context.getContentResolver().query(Contacts.CONTENT_URI, projection, null, null, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					String displayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
					long photoId = cursor.getLong(cursor.getColumnIndex(Contacts.PHOTO_ID));

					if (!StringUtil.isEmpty(displayName)) {
						displayNamePhotoIdMap.put(displayName, Long.valueOf(photoId));
					}
				}
			}
		} catch (Throwable t) {
			Logger.error(TAG, "getDisplayNameAndPhotoId error message:" + t.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				// Closing is wrapped separately so that a failure while closing cannot escape the
				// method.
				try {
					cursor.close();
				} catch (Throwable t) {
					// no op
				}
			}
		}
	}

	/*
	 * get all the contacts data info from contacts table
	 */
	public static Cursor getContactDisplayDataCursor(Context context, String criteria) {
		if (context == null) return null;
		if (criteria == null) {
			criteria = null;
		}

		// A null criteria is passed as a null selection, which returns every contact. The column
		// order here differs from getContactsForImportCursor, so callers reading by index must use
		// the matching layout.
		String[] projection = new String[] { Contacts._ID, Contacts.PHOTO_ID, Contacts.DISPLAY_NAME,
				Contacts.SORT_KEY_PRIMARY };

		Cursor cursor = null;

		try {
			// The cursor is returned open and the caller owns it. It is null on a null context or
			// a failed query.
			cursor = context.getContentResolver().query(Contacts.CONTENT_URI, projection, criteria,
					null, SORT_SQL);
		} catch (Throwable t) {
			Logger.error(TAG, "getContactDisplayDataCursor error message:" + t.getMessage());
		}

		return cursor;
	}

	/**
	 * Holds one phone row, so a contact with three numbers produces three records sharing one
	 * contactId.
	 */
	public static class UploadData {
		public long contactId;
		public String phoneNumber;
		public String displayName;
	}

	/**
	 * Returns null for a null context, a null cursor or any error. An error halfway through
	 * discards the partial list. If no rows have numbers, the list is empty.
	 */
	public static ArrayList<UploadData> getUploadData(Context context) {
		ArrayList<UploadData> result = null;
		if (context == null) return result;

		String[] projection = new String[] { Phone.CONTACT_ID, Phone.NUMBER,
				Phone.DISPLAY_NAME };
		
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					Phone.CONTENT_URI, projection, 
					null, null, null);

			if (cursor != null) {
				result = new ArrayList<UploadData>();
				while (cursor.moveToNext()) {
					UploadData d = new UploadData();
					d.phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
					d.displayName = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
					if (!StringUtil.isEmpty(d.phoneNumber)) {
						// contactId is read only for rows that are kept.
						d.contactId = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
						result.add(d);
					}
				}
			}
		} catch (Throwable t) {
			Logger.error(TAG, "getUploadData error message:" + t.getMessage());
			result = null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	public static Cursor getEmailInviteDataCursor(Context context, String criteria) {
		Cursor cursor = null;
		if (context == null) return cursor;
		StringBuilder selectionBuff = new StringBuilder();
		// Requires a non-null, non-empty email address, then ANDs the raw criteria onto the end.
		// Because SQL gives AND precedence over OR, criteria "a or b" without parentheses binds as
		// "(email checks and a) or b".
		selectionBuff.append(Email.DATA1 + " not null" + " and " + Email.DATA1 + " != '' ");
		if (criteria != null) {
			selectionBuff.append(" and " + criteria);
		}
		String selection = selectionBuff.toString();

		String[] projection = new String[] { Email._ID, Email.CONTACT_ID,
				Email.DISPLAY_NAME, Email.DATA1, Email.SORT_KEY_PRIMARY,
				Email.PHOTO_ID};

		try {
			// No sort order is given here, unlike the phone cursors, which use SORT_SQL. The
			// caller must close the cursor.
			cursor = context.getContentResolver().query(Email.CONTENT_URI, projection,
					selection, null, null);
		} catch (Throwable t) {
			Logger.error(TAG, "getEmailInviteDataCursor error message:" + t.getMessage());
		}

		return cursor;
	}
	
	/**
	 * Produces one Contact per phone row without grouping, so a contact with two numbers appears
	 * twice. It returns null only for a null context. An error while reading returns the partly
	 * filled list.
	 */
	public static ArrayList<Contact> getPhoneInviteData(Context context) {
		ArrayList<Contact> result = null;
		if (context == null) return result;

		result = new ArrayList<Contact>();
		StringBuilder selectionBuff = new StringBuilder();
		selectionBuff.append(Phone.NUMBER + " not null ");
		String[] projection = new String[] { Phone._ID, Phone.CONTACT_ID,
				Phone.DISPLAY_NAME, Phone.NUMBER, Phone.SORT_KEY_PRIMARY,
				Phone.PHOTO_ID };
		
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					Phone.CONTENT_URI, projection, 
					selectionBuff.toString(), null,
					SORT_SQL);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					String phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
					// "not null" in the selection lets empty strings through, so they are dropped
					// here.
					if (StringUtil.isEmpty(phoneNumber)) continue;
					Contact p = new Contact();
					p.isLocal = false;
					p.displayName = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
					p.sortKey = cursor.getString(cursor.getColumnIndex(Phone.SORT_KEY_PRIMARY));
					// Kind 0 marks a phone number, as in getPhoneNumberDetailsByContactId. The
					// type is left at 0 here, unlike getAllInviteData, which stores Phone.TYPE.
					p.numbers.add(new ContactField(0, 0, phoneNumber));
					p.photoId = cursor.getLong(cursor.getColumnIndex(Phone.PHOTO_ID));
					result.add(p);
				}
			}
		} catch (Throwable t) {
			Logger.error(TAG, "getPhoneInviteDataCursor error message:" + t.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}
	
	/**
	 * Groups phone rows by contact id. The first row for an id creates the Contact and later rows
	 * only append numbers. For example, rows (7,"A","111"), (7,"A","222") and (9,"B","333") give
	 * two contacts, and 7 holds [111, 222]. The list keeps the order in which each id first
	 * appears under SORT_SQL.
	 */
	public static ArrayList<Contact> getPhoneInviteDataGroupedByContact(Context context) {
		ArrayList<Contact> result = null;
		if (context == null) return result;

		result = new ArrayList<Contact>();
		// The map points at the same objects held in result, so appending through the map changes
		// the list elements.
		HashMap<Long, Contact> cmap = new HashMap<Long, Contact>();
		StringBuilder selectionBuff = new StringBuilder();
		selectionBuff.append(Phone.NUMBER + " not null ");
		String[] projection = new String[] { Phone._ID, Phone.CONTACT_ID,
				Phone.DISPLAY_NAME, Phone.NUMBER, Phone.SORT_KEY_PRIMARY,
				Phone.PHOTO_ID };
		
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					Phone.CONTENT_URI, projection, 
					selectionBuff.toString(), null,
					SORT_SQL);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					String phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
					if (StringUtil.isEmpty(phoneNumber)) continue;
					
					long contactId = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
					if (!cmap.containsKey(contactId)) {
						Contact p = new Contact();
						p.contactId = contactId;
						p.isLocal = false;
						p.displayName = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
						p.sortKey = cursor.getString(cursor.getColumnIndex(Phone.SORT_KEY_PRIMARY));
						p.numbers.add(new ContactField(0, 0, phoneNumber));
						p.photoId = cursor.getLong(cursor.getColumnIndex(Phone.PHOTO_ID));
						result.add(p);
						cmap.put(contactId, p);
					} else {
						Contact p = cmap.get(contactId);
						p.numbers.add(new ContactField(0, 0, phoneNumber));
					}
				}
			}
		} catch (Throwable t) {
			Logger.error(TAG, "getPhoneInviteDataCursor error message:" + t.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Works in two passes that share cmap. The phone pass groups visible numbers with their
	 * Phone.TYPE. The email pass then adds contacts not yet seen as ContactDetails that carry
	 * their emails.
	 */
	public static ArrayList<Contact> getAllInviteData(Context context) {
		ArrayList<Contact> result = null;
		if (context == null) return result;

		result = new ArrayList<Contact>();
		HashMap<Long, Contact> cmap = new HashMap<Long, Contact>();
		StringBuilder selectionBuff = new StringBuilder();
		selectionBuff.append(Phone.NUMBER + " not null ");
		String[] projection = new String[] { Phone._ID, Phone.CONTACT_ID,
				Phone.DISPLAY_NAME, Phone.NUMBER, Phone.SORT_KEY_PRIMARY,
				Phone.PHOTO_ID, Phone.IN_VISIBLE_GROUP, Phone.TYPE };
		
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					Phone.CONTENT_URI, projection, 
					selectionBuff.toString(), null,
					SORT_SQL);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					String phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
					int inVisibleGroup = cursor.getInt(cursor.getColumnIndex(Phone.IN_VISIBLE_GROUP));
					// Rows whose IN_VISIBLE_GROUP is 0 are skipped along with empty numbers.
					if (StringUtil.isEmpty(phoneNumber) || inVisibleGroup == 0) continue;
					
					long contactId = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
					int type = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
					if (!cmap.containsKey(contactId)) {
						Contact p = new Contact();
						p.contactId = contactId;
						p.isLocal = false;
						p.displayName = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
						p.sortKey = cursor.getString(cursor.getColumnIndex(Phone.SORT_KEY_PRIMARY));
						p.numbers.add(new ContactField(0, type, phoneNumber));
						p.photoId = cursor.getLong(cursor.getColumnIndex(Phone.PHOTO_ID));
						result.add(p);
						cmap.put(contactId, p);
					} else {
						Contact p = cmap.get(contactId);
						p.numbers.add(new ContactField(0, type, phoneNumber));
					}
				}
			}
		} catch (Throwable t) {
			Logger.error(TAG, "getPhoneInviteDataCursor error message:" + t.getMessage());
			// A failure in the phone pass returns the partial list at once and skips the email
			// pass, while the finally block still closes the cursor.
			return result;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		// The reference is cleared so the second finally block only ever handles the email cursor.
		cursor = null;
		try {
			cursor = context.getContentResolver().query(
					Email.CONTENT_URI, new String[] { Email._ID,
							Email.DISPLAY_NAME, Email.CONTACT_ID,
							Email.DATA1, Email.SORT_KEY_PRIMARY,
							Email.PHOTO_ID, Email.IN_VISIBLE_GROUP }, 
					null, null, null);
			
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String email = cursor.getString(cursor.getColumnIndex(Email.DATA1));
					String displayName = cursor.getString(cursor.getColumnIndex(Email.DISPLAY_NAME));
					int inVisibleGroup = cursor.getInt(cursor.getColumnIndex(Email.IN_VISIBLE_GROUP));
					// Unlike phone rows, email rows also need a non-empty display name.
					if (StringUtil.isEmpty(email) || StringUtil.isEmpty(displayName) || inVisibleGroup == 0) continue;
					
					long contactId = cursor.getLong(cursor.getColumnIndex(Email.CONTACT_ID));
					if (!cmap.containsKey(contactId)) {
						// Contacts created in the phone pass are plain Contact instances, so the
						// instanceof check below fails for them and their emails are not added.
						// Only contacts first seen here collect several emails.
						ContactDetails p = new ContactDetails();
						p.contactId = contactId;
						p.isLocal = false;
						p.displayName = displayName;
						p.sortKey = cursor.getString(cursor.getColumnIndex(Email.SORT_KEY_PRIMARY));
						// Kind 1 marks an email, and the type is left at 0.
						p.emails.add(new ContactField(1, 0, email));
						p.photoId = cursor.getLong(cursor.getColumnIndex(Email.PHOTO_ID));
						result.add(p);
						cmap.put(contactId, p);
					} else {
						if (cmap.get(contactId) instanceof ContactDetails) {
							((ContactDetails)cmap.get(contactId)).emails.add(new ContactField(1, 0, email));
						}
					}
				}
			}
		} catch (Throwable t) {
			Logger.error(TAG, "getEmailInviteData error message:" + t.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		// Only the index is cleared; result still holds every object.
		cmap.clear();
		return result;
	}

	/**
	 * Uses the same selection and order as getPhoneInviteData, with the criteria ANDed on. Rows
	 * with empty-string numbers are not filtered out, because only the list-building methods check
	 * for empty values. The caller closes the cursor.
	 */
	public static Cursor getPhoneInviteDataCursor(Context context, String criteria) {
		Cursor cursor = null;

		if (context == null) return cursor;

		StringBuilder selectionBuff = new StringBuilder();
		selectionBuff.append(Phone.NUMBER + " not null ");
		if (criteria != null)
			selectionBuff.append(" and " + criteria);

		String[] projection = new String[] { Phone._ID, Phone.CONTACT_ID,
				Phone.DISPLAY_NAME, Phone.NUMBER, Phone.SORT_KEY_PRIMARY,
				Phone.PHOTO_ID };
		try {
			cursor = context.getContentResolver().query(
					Phone.CONTENT_URI, projection, 
					selectionBuff.toString(), null,
					SORT_SQL);
		} catch (Throwable t) {
			Logger.error(TAG, "getPhoneInviteDataCursor error message:" + t.getMessage());
		}

		return cursor;
	}

	/**
	 * Returns every contact when criteria is null. The columns are ordered _ID, DISPLAY_NAME,
	 * PHOTO_ID, SORT_KEY_PRIMARY. The caller closes the cursor.
	 */
	public static Cursor getContactsForImportCursor(Context context, String criteria) {
		Cursor cursor = null;

		if (context == null) return cursor;

		if (criteria == null) criteria = null;
		
		// Which columns go into cursor
		String[] projection = new String[] { Contacts._ID,
				Contacts.DISPLAY_NAME, Contacts.PHOTO_ID, Contacts.SORT_KEY_PRIMARY };

		try {
			cursor = context.getContentResolver().query(
					Contacts.CONTENT_URI, projection,
					criteria, null, SORT_SQL);			
		} catch (Throwable t) {
			Logger.error(TAG, "getContactsForImport query error! " + "message:" + t.getMessage());
		}

		return cursor;
	}

	/**
	 * Returns null only on a null context or an error. If no row matches, a Contact is still
	 * returned with isLocal false and other fields at their defaults, because copyFromCursor fills
	 * nothing without a first row.
	 */
	public static Contact getSimpleContactByContactId(Context context, long contactId) {
		if (context == null) return null;

		Contact contact = new Contact();
		contact.isLocal = false;
		String[] projection = new String[] { Contacts._ID,
				Contacts.DISPLAY_NAME, Contacts.PHOTO_ID };

		Cursor cursor = null;

		try {

			cursor = context.getContentResolver().query(Contacts.CONTENT_URI,
					projection, Contacts._ID + " = " + contactId, null, null);

			copyFromCursor(contact, cursor);

		} catch (Throwable t) {
			Logger.error(TAG, "getSimpleContactByContactId query error! "
					+ "message:" + t.getMessage());
			contact = null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return contact;
	}

	/**
	 * Returns true if at least one raw contact row links to the id. No DELETED filter is applied
	 * here, unlike in getContactCount.
	 */
	public static boolean contactExist(Context context, long contactId) {
		if (context == null) return false;

		boolean result = false;

		StringBuilder selectionBuff = new StringBuilder(
				RawContacts.CONTACT_ID + " = " + contactId);

		String[] projection = new String[] { RawContacts._ID };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					RawContacts.CONTENT_URI, projection,
					selectionBuff.toString(), null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					result = true;
				} else {
					result = false;
				}
			} else {
				result = false;
			}
		} catch (Throwable t) {
			Logger.error(TAG, "contactExist query error! " + "message:" + t.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Counts the non-deleted raw contact rows. Returns 0 on a null context, an empty or null
	 * cursor, or an error.
	 */
	public static int getContactCount(Context context) {
		if (context == null) return 0;

		int count = 0;

		// Counts raw contact rows, so a contact built from two raw contacts counts as two.
		String deleteFilter = RawContacts.DELETED + " = " + 0;

		String[] projection = new String[] {RawContacts._ID };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					RawContacts.CONTENT_URI, projection, deleteFilter, null,
					null);
			if (cursor != null) {
				// A false moveToFirst means zero rows, so both branches agree with getCount.
				if (cursor.moveToFirst()) {
					count = cursor.getCount();
				} else {
					count = 0;
				}
			} else {
				count = 0;
			}
		} catch (Throwable t) {
			Logger.error(TAG, "getCountOfContacts query error! " + "message:" + t.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return count;
	}

	/**
	 * Reads by column name, so the projection must include _ID, DISPLAY_NAME and PHOTO_ID. With no
	 * row, the contact stays unchanged.
	 */
	private static void copyFromCursor(Contact contact, Cursor cursor) {
		if (contact == null || cursor == null) return;
		if (cursor.moveToFirst()) {
			contact.displayName = cursor.getString(cursor
					.getColumnIndex(Contacts.DISPLAY_NAME));
			contact.contactId = cursor.getLong(cursor
					.getColumnIndex(Contacts._ID));
			contact.photoId = cursor.getLong(cursor
					.getColumnIndex(Contacts.PHOTO_ID));
		}
	}

	public static ContactDetails getContactDataByContactId(Context context, long contactId) {
		if (context == null) return null;

		// If the base lookup returns null, copyFields returns early and detail keeps its initial
		// values before the loaders run.
		ContactDetails detail = new ContactDetails();

		copyFields(getSimpleContactByContactId(context, contactId), detail);// base very info

		// The base fields are copied first, then numbers, emails, IMs, notes, postal addresses and
		// events are filled in turn.
		detail.collectNumbers(context, detail.allItems);

		// load emails
		detail.loadEmails(context);

		// load ims
		detail.loadIms(context);

		// load notes
		detail.loadNotes(context);

		// load addresses
		detail.loadPostalAddresses(context);

		detail.loadEvents(context);

		return detail;
	}

	/**
	 * Copies exactly four fields: isLocal, displayName, contactId and photoId.
	 */
	private static void copyFields(Contact contact, ContactDetails detail) {
		if (contact == null || detail == null) return;
		detail.isLocal = contact.isLocal;
		detail.displayName = contact.displayName;
		detail.contactId = contact.contactId;
		detail.photoId = contact.photoId;
	}

	/*
	 * kind: 0
	 */
	public static ArrayList<ContactField> getPhoneNumberDetailsByContactId(Context context, long contactId) {
		// No context check is made, so a null context throws inside the try, gets logged, and
		// yields null. Empty numbers are skipped, and an empty list means the contact has no
		// usable numbers.
		ArrayList<ContactField> result = null;

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					Phone.CONTENT_URI, new String[] {
							Phone.TYPE, Phone.NUMBER }, 
							Phone.CONTACT_ID + " = " + contactId,
					null, null);

			if (cursor != null) {
				result = new ArrayList<ContactField>();
				while (cursor.moveToNext()) {
					ContactField field = new ContactField();
					field.kind = 0;
					field.type = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
					field.value = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
					if (!StringUtil.isEmpty(field.value)) {
						result.add(field);
					}
				}
			}

		} catch (Throwable t) {
			Logger.error(TAG, "getPhoneNumbersContactsDataByContactId error message:" + t.getMessage());
			result = null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Works like getPhoneNumberDetailsByContactId but keeps only the number strings. It returns
	 * null on a null context, a null cursor or an error.
	 */
	public static ArrayList<String> getPhoneNumbersByContactId(Context context, long contactId) {
		if (context == null) return null;

		ArrayList<String> numbers = null;
		Cursor cursor = null;

		try {
			cursor = context.getContentResolver().query(
					Phone.CONTENT_URI, new String[] { Phone.NUMBER },
					Phone.CONTACT_ID + " = " + contactId, null, null);

			if (cursor != null) {
				numbers = new ArrayList<String>();
				while (cursor.moveToNext()) {
					String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
					if (!StringUtil.isEmpty(number)) {
						numbers.add(number);
					}
				}
			}
		} catch (Throwable t) {
			Logger.error(TAG, "getPhoneNumbersByContactId error message:" + t.getMessage());
			numbers = null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return numbers;
	}

	/**
	 * Deletes every raw contact row linked to the contact id and returns the provider's row count,
	 * or 0 on a null context or an error.
	 */
	public static int deleteRawContactsByContactId(Context context, long contactId) {
		if (context == null) return 0;

		int count = 0;

		try {
			count = context.getContentResolver().delete(RawContacts.CONTENT_URI, 
					RawContacts.CONTACT_ID + " = " + contactId, null);
		} catch (Throwable t) {
			Logger.error(TAG, "getContactIdsByPhoneNumber error message:" + t.getMessage());
		}

		return count;
	}

	/**
	 * Delegates to ContactDetails.insertContact and returns 0 when either argument is null.
	 */
	public static long insertContactDetails(Context context, ContactDetails detail) {
		long contactId = 0;
		if (context == null || detail == null) return contactId;
		contactId = detail.insertContact(context);
		return contactId;
	}

	/**
	 * Sorts by sort_key with SQLite's LOCALIZED collation, so names follow the device locale's
	 * ordering rules. The phone queries, the contact cursors and the phone pass of
	 * getAllInviteData use it, while the email queries do not.
	 */
	public static final String SORT_SQL = "sort_key COLLATE LOCALIZED ASC";
}
