/*
 * Stores and reads the detail rows of hidden contacts in the "hiddencontactsdetail" table. There
 * is one row per phone, email, IM, address, note, event or photo, keyed by hcId and told apart by
 * an integer type (0 phone, 1 email, 2 IM, 3 address, 4 note, 5 event, 6 photo). Text values are
 * encrypted with LocalCrypto under the contact's regionId on save and decrypted on load. Photo
 * bytes are encrypted with a key id that AppDataManager's groups give for the hcId. Each method
 * that touches the database opens it through DatabaseSchema and releases it with
 * DatabaseSchema.closeCursor. The loaders append into lists that the caller's ContactDetails must
 * already hold.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactBackup;
import ws.cysano.im.model.contact.ContactDetails;
import ws.cysano.im.model.contact.ContactField;
import ws.cysano.im.model.contact.ContactName;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.local_crypto.cipher.LocalCryptoManager;
import ws.cysano.im.util.StringUtil;

public class HiddenContactDao {

	/**
	 * 保存联系人详情
	 */
	public static boolean saveHiddenContact(long hcId, ContactDetails details,
			Context context) {
		// Returns false when context is null or the save fails. Rows are only appended and existing rows for
		// hcId stay, so saving the same details twice duplicates them.
		if (context != null) {
			// The crypto object is created before the database is opened and is reused for every
			// value encrypted in this call.
			LocalCrypto crypto = new LocalCrypto();
			// The return value is ignored; the call is made so that the static
			// DatabaseSchema.helper read on the next line is set up.
			DatabaseSchema.getInstance(context);
			SQLiteDatabase database = DatabaseSchema.helper.getWritableDatabase();
			boolean saved = false;
			// All inserts share one transaction, so if any encryption or insert throws,
			// endTransaction rolls back every row written so far and saved stays false. An insert
			// that fails without throwing returns -1 and does not roll anything back.
			database.beginTransaction();
			try {
				// A null details throws here, inside the try, so the exception is caught and the
				// method returns false.
				List<ContactField> tempPhones = details.numbers;
				if (tempPhones != null) {
					for (ContactField phone : tempPhones) {
						ContentValues values = new ContentValues();
						values.put("hcId", hcId);
						values.put("type", 0);
						values.put("subType", phone.subType);
						values.put("value", crypto.encryptText(phone.value,
								details.regionId));
						// Only phone rows carry md5Value; the other field kinds leave that column
						// unset.
						values.put("md5Value", phone.md5Value);
						database.insert("hiddencontactsdetail", null, values);
					}
				}

				List<ContactBackup> addresss = details.addresses;
				if (addresss != null) {
					for (ContactBackup addres : addresss) {
						ContentValues values = new ContentValues();
						values.put("hcId", hcId);
						values.put("type", 3);
						// For addresses, ContactBackup.type is stored as subType and its address as
						// value, and loading maps them back the same way.
						values.put("subType", addres.type);
						values.put("value",  crypto.encryptText(addres.address,
								details.regionId));
						database.insert("hiddencontactsdetail", null, values);
					}
				}

				List<ContactField> tempEmails = details.emails;
				if (tempEmails != null) {
					for (ContactField email : tempEmails) {
						ContentValues values = new ContentValues();
						values.put("hcId", hcId);
						values.put("type", 1);
						values.put("subType", email.subType);
						values.put("value",  crypto.encryptText(email.value,
								details.regionId));
						database.insert("hiddencontactsdetail", null, values);
					}
				}

				List<ContactField> tempNicks = details.ims;
				if (tempNicks != null) {
					for (ContactField nick : tempNicks) {
						ContentValues values = new ContentValues();
						values.put("hcId", hcId);
						values.put("type", 2);
						values.put("subType", nick.subType);
						values.put("value",  crypto.encryptText(nick.value,
								details.regionId));
						database.insert("hiddencontactsdetail", null, values);
					}
				}
				List<ContactField> tempEvents = details.events;
				if (tempEvents != null) {
					for (ContactField event : tempEvents) {
						ContentValues values = new ContentValues();
						values.put("hcId", hcId);
						values.put("type", 5);
						values.put("subType", event.subType);
						values.put("value",  crypto.encryptText(event.value,
								details.regionId));
						database.insert("hiddencontactsdetail", null, values);
					}
				}
				// A note is written only when it has non-whitespace text, as a single row with
				// subType fixed at 0.
				if (details.note != null && !"".equals(details.note.trim())) {
					ContentValues values = new ContentValues();
					values.put("hcId", hcId);
					values.put("type", 4);
					values.put("subType", 0);
					values.put("value",  crypto.encryptText(details.note,
							details.regionId));
					database.insert("hiddencontactsdetail", null, values);
				}
				database.setTransactionSuccessful();
				// saved is set only after setTransactionSuccessful; the commit itself happens in
				// endTransaction in the finally block.
				saved = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
			}
			// closeCursor is passed a null cursor, so only the database is released.
			DatabaseSchema.closeCursor(database, null);
			return saved;
		}
		return false;
	}
	
	
	
	/**
	 * Inserts one encrypted photo row of type 6 and returns its row id: 0 when anything throws, or
	 * -1 when insert rejects the row. Existing photo rows for hcId are left in place; replacing a
	 * photo goes through updatePhoto. The key id comes from the groups lookup by hcId, not from a
	 * ContactDetails regionId as text fields do.
	 */
	public static long savePhoto(long hcId, byte[] photo, Context context) {
		long result = 0;
		SQLiteDatabase database = DatabaseSchema.getInstance(context).getWritableDatabase();
		database.beginTransaction();
		try {
			LocalCrypto crypto = new LocalCrypto();
			int keyId = AppDataManager.peekInstance().getGroups().getRegionById(hcId);
			byte[] encryptedPhoto = crypto.encrypt(photo,  keyId);
			ContentValues values = new ContentValues();
			values.put("hcId", hcId);
			values.put("type", 6);
			values.put("photo", encryptedPhoto);
			result = database.insert("hiddencontactsdetail", null, values);

			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
			DatabaseSchema.closeCursor(database, null);
		}
		return result;
	}
	
	
	/**
	 * Removes only the type 6 rows of hcId and returns how many were deleted, or 0 if the delete
	 * throws. The delete runs without a transaction.
	 */
	public static int deletePhoto(long hcId, Context context) {
		int result = 0;
		SQLiteDatabase database = DatabaseSchema.getInstance(context).getWritableDatabase();
		String whereClause = "hcId = ? AND type = ?";
		String[] whereArgs = new String[] {hcId+"", "6"};
		try {
			result = database.delete("hiddencontactsdetail", whereClause, whereArgs);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(database, null);
		}
		return result;
	}
	
	
	/**
	 * Re-encrypts the photo and writes the same bytes into every type 6 row of hcId. Returns the
	 * number of rows changed, which is 0 when no photo row exists yet, so a first photo must go
	 * through savePhoto.
	 */
	public static int updatePhoto(long hcId, byte[] photo, Context context) {
		int effectedRows = 0;
		SQLiteDatabase database = DatabaseSchema.getInstance(context).getWritableDatabase();
		database.beginTransaction();
		try {
			LocalCrypto crypto = new LocalCrypto();
			int keyId = AppDataManager.peekInstance().getGroups().getRegionById(hcId);
			byte[] encryptedPhoto = crypto.encrypt(photo,  keyId);
			ContentValues values = new ContentValues();
			values.put("photo", encryptedPhoto);
			String whereClause = "hcId = ? and type = ?";
			String[] whereArgs = {hcId + "", "6"};
			effectedRows = database.update("hiddencontactsdetail", values, whereClause, whereArgs);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			database.endTransaction();
			DatabaseSchema.closeCursor(database, null);
		}
		return effectedRows;
	}
	
	
	
	/**
	 * Returns the decrypted bytes of the first type 6 row, or null when there is none or an
	 * exception is thrown before the blob is read. The key is looked up the same way as in
	 * savePhoto, so decryption depends on the contact's region being unchanged since saving.
	 */
	public static byte[] loadPhoto(long hcId, Context context) {
		byte[] photoBytes = null;
		SQLiteDatabase database = DatabaseSchema.getInstance(context).getWritableDatabase();
		Cursor cursor = null;
		try {
			LocalCrypto crypto = new LocalCrypto();
			int keyId = AppDataManager.peekInstance().getGroups().getRegionById(hcId);
			String whereClause = "hcId = ? and type = ?";
			String[] whereArgs = { hcId + "",  "6"};
			cursor = database.query("hiddencontactsdetail", new String[] {"photo"}, 
					whereClause, whereArgs, null, null, null);
			// Both the count and moveToFirst are checked, so an empty result leaves photoBytes
			// null.
			if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				photoBytes = cursor.getBlob(cursor.getColumnIndex("photo"));
				// if decryption throws, the stored bytes are returned as they are
				photoBytes = crypto.decrypt(photoBytes, keyId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			DatabaseSchema.closeCursor(database, cursor);
		}
		return photoBytes;
	}
	

	/**
	 * delete hidden contact
	 * 
	 * @param id
	 *            the hidden contacts' id
	 */
	public static boolean deleteHiddenContact(long id, Context context) {
		// Deletes every detail row of the contact, the photo row included. Returns true whenever
		// context is non-null, whatever number of rows was removed.
		if (context != null) {
			DatabaseSchema.getInstance(context);
			SQLiteDatabase database = DatabaseSchema.helper.getWritableDatabase();
			StringBuffer whereClause = new StringBuffer();
			whereClause.append("hcId").append("  = ?");
			database.delete("hiddencontactsdetail",
					whereClause.toString(), new String[] { String.valueOf(id) });
			DatabaseSchema.closeCursor(database, null);
			return true;
		}
		return false;
	}

	/**
	 * delete hidden contacts
	 * 
	 * @param ids
	 *            the hidden contacts' id
	 */
	public static boolean deleteHiddenContacts(List<Long> ids, Context context) {
		// Builds one delete for all ids. For example, ids [5, 9, 12] give the clause "hcId
		// IN(?,?,?)" with the arguments "5", "9" and "12".
		if (context != null) {
			DatabaseSchema.getInstance(context);
			SQLiteDatabase database = DatabaseSchema.helper.getWritableDatabase();
			StringBuffer whereClause = new StringBuffer();
			String[] whereArgs = new String[ids.size()];
			whereClause.append("hcId").append(" IN(");
			for (int i = 0; i < ids.size(); i++) {
				// A comma follows every placeholder except the last, so the list closes cleanly
				// before ")" is appended.
				if (i < ids.size() - 1) {
					whereClause.append("?").append(",");
				} else if (i == ids.size() - 1) {
					whereClause.append("?");
				}
				whereArgs[i] = ids.get(i) + "";
			}
			database.delete("hiddencontactsdetail", whereClause.append(")").toString(),
					whereArgs);
			DatabaseSchema.closeCursor(database, null);
			return true;
		}
		return false;
	}

	/**
	 * load contact details
	 */
	public static boolean loadHiddenContact(long id, ContactDetails details,
			Context context) {
		// Fills details from every row of hcId equal to id, decrypting with details.regionId,
		// which must be set before the call. The numbers, emails, ims, addresses and events lists
		// must be non-null, because rows are appended with add. Type 6 photo rows match no branch
		// and are skipped. When several type 4 rows exist, the last one read becomes the note.
		if (details != null && context != null) {
			LocalCrypto crypto = new LocalCrypto();

			DatabaseSchema.getInstance(context);
			SQLiteDatabase database = DatabaseSchema.helper.getWritableDatabase();
			StringBuffer whereClause = new StringBuffer();
			whereClause.append("hcId").append("  = ? ");
			Cursor cursor = database.query("hiddencontactsdetail", null,
					whereClause.toString(), 
					new String[] { String.valueOf(id) }, 
					null, null, null);
			ContactName name = new ContactName();
			// On an empty result, moveToFirst leaves the cursor after the last row, so the loop
			// body never runs.
			cursor.moveToFirst();
			ContactField phone = null;
			ContactField email = null;
			ContactField im = null;
			ContactField event = null;
			while (!cursor.isAfterLast()) {
				int subType = cursor.getInt(cursor
						.getColumnIndex("subType"));
				String value = cursor.getString(cursor
						.getColumnIndex("value"));
				int type = cursor.getInt(cursor
						.getColumnIndex("type"));
				String md5Value = cursor.getString(cursor
						.getColumnIndex("md5Value"));
				if (type == 0) {
					phone = new ContactField();
					phone.subType = subType;
					phone.value = crypto.decryptText(value, details.regionId);
					phone.md5Value = md5Value;
					// Phones are the only kind here that keep md5Value.
					details.numbers.add(phone);
				} else if (1 == type) {
					email = new ContactField();
					email.subType = subType;
					email.value = crypto.decryptText(value, details.regionId);
					details.emails.add(email);
				} else if (2 == type) {
					im = new ContactField();
					im.subType = subType;
					im.value = crypto.decryptText(value, details.regionId);
					details.ims.add(im);
				} else if (3 == type) {
					ContactBackup addr = new ContactBackup();
					addr.type = subType;
					addr.address = crypto.decryptText(value, details.regionId);
					details.addresses.add(addr);
				} else if (4 == type) {
					details.note = crypto.decryptText(value, details.regionId);
				} else if (5 == type) {
					event = new ContactField();
					event.subType = subType;
					event.value = crypto.decryptText(value, details.regionId);
					details.events.add(event);
				}

				cursor.moveToNext();
			}
			// details.name is replaced with the new ContactName created above, whose fields are
			// not filled from these rows.
			details.name = name;
			DatabaseSchema.closeCursor(database, cursor);
			return true;
		}
		return false;
	}
	
	
	/**
	 * Uses details.contactId as the hcId to read and details.regionId as the key. Each non-photo
	 * row with a non-empty stored value goes into allItems and is then routed by
	 * addDetailToContact. Phone rows (type 0) land only in allItems, because that router has no
	 * case for them.
	 */
	public static boolean loadHiddenContactDetails(ContactDetails details, Context context) {
		if (details != null && context != null) {
			LocalCrypto crypto = new LocalCrypto();
			DatabaseSchema.getInstance(context);
			SQLiteDatabase database = DatabaseSchema.helper.getWritableDatabase();
			StringBuffer whereClause = new StringBuffer();
			whereClause.append("hcId").append("  = ? ");
			Cursor cursor = database.query("hiddencontactsdetail", null, 
					whereClause.toString(), 
					new String[] { String.valueOf(details.contactId)}, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int subType = cursor.getInt(cursor
						.getColumnIndex("subType"));
				String value = cursor.getString(cursor
						.getColumnIndex("value"));
				int type = cursor.getInt(cursor
						.getColumnIndex("type"));
				String md5Value = cursor.getString(cursor
						.getColumnIndex("md5Value"));
				ContactField field = new ContactField();
				field.type = type;
				field.subType = subType;
				field.value = crypto.decryptText(value, details.regionId);
				field.md5Value = md5Value;
				// photos (type 6) are stored separately
				if(type != 6 && !StringUtil.isEmpty(value)) {
					details.allItems.add(field);
					addDetailToContact(field, details);
				}
				cursor.moveToNext();
			}
			DatabaseSchema.closeCursor(database, cursor);
			return true;
		}
		return false;
	}
	
	/**
	 * Turns an address field back into a ContactBackup, with subType becoming its type. Emails,
	 * IMs and events are added as the same object already placed in allItems. A note overwrites
	 * details.note, and type 0 or unknown types are ignored.
	 */
	private static void addDetailToContact(ContactField field, ContactDetails details) {
		switch (field.type) {
		case 3:
			ContactBackup address = new ContactBackup();
			address.address = field.value;
			address.type = field.subType;
			details.addresses.add(address);
			break;
		case 1:
			details.emails.add(field);
			break;
		case 2:
			details.ims.add(field);
			break;
		case 4:
			details.note = field.value;
			break;
		case 5:
			details.events.add(field);
			break;
		default:
			break;
		}
	}
	
	
	// Loads the decrypted emails (type 1) grouped by hidden contact id
	public static Map<Long, List<ContactField>> loadDetailsByHcId(Context context) {
		Map<Long, List<ContactField>> details = new HashMap<Long, List<ContactField>>();
		LocalCrypto crypto = new LocalCrypto();
		DatabaseSchema.getInstance(context);
		SQLiteDatabase database = DatabaseSchema.helper.getWritableDatabase();
		StringBuffer whereClause = new StringBuffer();
		// Only type 1 rows are read, so the map holds emails alone.
		whereClause.append("type").append("  = ? ");
		Cursor cursor = database.query("hiddencontactsdetail", 
										new String[] {"hcId", 
													  "subType", 
													  "value"}, 
										whereClause.toString(), 
										new String[] { String.valueOf(1)}, null, null, null);
		List<ContactField> emails = null;
		Long hcId = 0l;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			hcId =  cursor.getLong(cursor.getColumnIndex("hcId"));
			int subType = cursor.getInt(cursor.getColumnIndex("subType"));
			String value = cursor.getString(cursor.getColumnIndex("value"));
			// The key id is looked up per row from hcId. When the lookup gives -1, the row is
			// skipped entirely and the contact gets no map entry.
			long regionId = AppDataManager.peekInstance().getGroups().getRegionById(hcId);
			if(regionId != -1) {
				value = crypto.decryptTextById(value, regionId);
				emails = details.get(hcId);
				// The list is created before the emptiness check, so a contact whose only emails
				// decrypt to empty text maps to an empty list.
				if(emails == null) {
					emails = new ArrayList<ContactField>();
					details.put(hcId, emails);
				}
				if(!StringUtil.isEmpty(value))
					emails.add(new ContactField(1, subType, value));
			}
			cursor.moveToNext();
		}
		DatabaseSchema.closeCursor(database, cursor);
		return details;
	}
	
	/**
	 * Returns every non-photo detail row of all hidden contacts, decrypted with
	 * LocalCryptoManager.unwrapStringForId. field.id carries the owning hcId so that callers can
	 * group the flat list by contact.
	 */
	public static List<ContactField> loadAllDetails(Context context) {
		List<ContactField> details = new ArrayList<ContactField>();
		DatabaseSchema.getInstance(context);
		SQLiteDatabase database = DatabaseSchema.helper.getWritableDatabase();
		Cursor cursor = database.query("hiddencontactsdetail", null, 
										null, 
										null, null, null, null);
		Long hcId = 0l;
		cursor.moveToFirst();
		LocalCryptoManager cryptoManager = new LocalCryptoManager();
		while (!cursor.isAfterLast()) {
			hcId =  cursor.getLong(cursor.getColumnIndex("hcId"));
			int subType = cursor.getInt(cursor.getColumnIndex("subType"));
			int type = cursor.getInt(cursor.getColumnIndex("type"));
			if(6 != type) {
				String value = cursor.getString(cursor.getColumnIndex("value"));
				// key id of the contact owning this detail, -1 when not found
				int regionId = -1;
				Iterable<Contact> contacts = AppDataManager.peekInstance().getGroups();
				// The groups are scanned linearly for every row, so the cost grows with rows times
				// contacts. The first contact whose contactId equals hcId supplies the key id.
				for(Contact contact : contacts) {
					if(contact.contactId == hcId) {
						regionId = contact.regionId;
						break;
					}
				}
				String valueDecode = cryptoManager.unwrapStringForId(value, regionId);
				String md5Value = cursor.getString(cursor.getColumnIndex("md5Value"));
				ContactField field = new ContactField(type, subType, valueDecode);
				field.id = hcId;
				field.md5Value = md5Value;
				details.add(field);
			}
			cursor.moveToNext();
		}
		DatabaseSchema.closeCursor(database, cursor);
		return details;
	}

}
