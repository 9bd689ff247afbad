/*
 * Moves hidden contact details between two databases that DatabaseManager keeps open.
 * loadHiddenContacts reads the contacts table of the friend database into ContactField objects,
 * turning stored type and subtype names into ids through the label maps. saveHiddenContact writes
 * one ContactField into hiddencontactsdetail in the circle database. Before writing, it calls
 * isHiddenContact to look for a row with the same hcId, type and subType, so saving the same
 * contact again adds no second row.
 */
package ws.cysano.im.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.DatabaseSchema;
import ws.cysano.im.model.backup.ContactLabels;
import ws.cysano.im.model.chat.BidirectionalMap;
import ws.cysano.im.model.contact.ContactField;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.local_crypto.Md5Hasher;
import ws.cysano.im.model.local_crypto.cipher.LocalCryptoManager;
import ws.cysano.im.util.ContactLabelMaps;
import ws.cysano.im.util.PhoneNumbers;
import ws.cysano.im.util.StringUtil;

public class HiddenContactTable {
	
	/**
	 * Returns true when at least one hiddencontactsdetail row matches hcId, type and subType, all
	 * three bound as strings.
	 */
	public static boolean isHiddenContact(Context context, String dbPath, ContactField contact) {
		boolean isHidden = false;
		Cursor cursor = null;
		SQLiteDatabase database = DatabaseManager.getInstance().getCircleDatabase(dbPath);
		cursor = database.query("hiddencontactsdetail", null, 
				"hcId = ? and type = ? and subType = ?",
				new String[]{"" + contact.hiddenContactId, "" + contact.type, "" + contact.subType}, null, null, null);
		if(null == cursor || cursor.getCount() < 1) {
			DatabaseSchema.closeCursor(database, cursor);
			isHidden = false;
		} else {
			DatabaseSchema.closeCursor(database, cursor);
			isHidden = true;
		}
		
		return isHidden;
	}
	
	/**
	 * Returns false for a null contact or context, for a contact already stored, and when the
	 * circle database is unavailable. Otherwise success reflects only whether an exception was
	 * thrown, because insert reports a rejected row by returning -1.
	 */
	public static boolean saveHiddenContact(Context context, ContactField contact, String dbPath, Map<Long, Integer> contactKidStateMap) {
		boolean success = true;
		
		if(contact == null || context == null) {
			return false;
		}
		
		if(isHiddenContact(context, dbPath, contact)) {
			return false;
		}
		
		SQLiteDatabase database = DatabaseManager.getInstance().getCircleDatabase(dbPath);
		if(database == null) {
			return false;
		}
		
		try {
			ContentValues values = new ContentValues();
			values.put("hcId", Long.valueOf(contact.hiddenContactId));
			values.put("type", contact.type);
			values.put("subType", contact.subType);
			
			LocalCryptoManager cryptoManager = new LocalCryptoManager();
			// The value is rewrapped with the state stored for this contact's hiddenContactId,
			// then decrypted with the same state so the digests below are computed from the
			// decrypted text.
			String value = cryptoManager.rewrapStringForId(contact.value, contactKidStateMap.get(Long.valueOf(contact.hiddenContactId)));
			values.put("value", value);
			
			LocalCrypto localCrypto = new LocalCrypto();
			Md5Hasher md5Hasher = new Md5Hasher();
			String unencrypted = localCrypto.decryptText(value, contactKidStateMap.get(Long.valueOf(contact.hiddenContactId)));
			//compute md5 and add to database
			if(contact.type == 0) {
				unencrypted = PhoneNumbers.digitsOnly(unencrypted);
				if(!StringUtil.isEmpty(unencrypted)) {
					//full number md5
					String fullNumberMd5 = md5Hasher.md5ToString(unencrypted.getBytes());
					
					short countryCode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(unencrypted);
					String number = PhoneNumbers.stripLeadingDigits(unencrypted, countryCode);
					String numberMd5 = md5Hasher.md5ToString(number.getBytes());
					String md5String = fullNumberMd5 + " " + numberMd5;
					values.put("md5Value", md5String);
				}
			}
			
			database.insert("hiddencontactsdetail", null, values);
		} catch(Exception e) {
			success = false;
			e.printStackTrace();
		} finally {
			DatabaseManager.closeCursor(database, null);
		}
		
		return success;
	}
	
	/**
	 * Rows whose Contact_field2 is not a known type name, or whose type has no subtype map, are
	 * skipped. An unrecognised Contact_field3 leaves the contact's subType at its initial value.
	 */
	public static List<ContactField> loadHiddenContacts(Context context, String dbPath) {
		List<ContactField> contactList = new ArrayList<ContactField>();
		
		SQLiteDatabase database = DatabaseManager.getInstance().getFriendDatabase(dbPath);
		Cursor cursor = database.rawQuery("select * from contacts", null);
		while(cursor.moveToNext()) {
			ContactField contact = new ContactField();
			
			Map<Integer, BidirectionalMap> typeSubTypeNameMap = ContactLabels.getContactLabels(context);
			BidirectionalMap typeMap = (BidirectionalMap) ContactLabelMaps.getContactTypeKeys(context).get(0);
			
			if(!typeMap.getNames().contains(cursor.getString(cursor.getColumnIndex("Contact_field2")))) {
				continue;
			}
			contact.hiddenContactId = cursor.getInt(cursor.getColumnIndex("Contact_field1"));
			contact.type = typeMap.getIdByName(cursor.getString(cursor.getColumnIndex("Contact_field2")));
			BidirectionalMap subTypeMap = typeSubTypeNameMap.get(contact.type);
			if(null == subTypeMap) {
				continue;
			}
			if(subTypeMap.getNames().contains(cursor.getString(cursor.getColumnIndex("Contact_field3")))) {
				contact.subType = subTypeMap.getIdByName(cursor.getString(cursor.getColumnIndex("Contact_field3")));
			}
			// Contact_field4 is copied as read, with no decryption here, so saveHiddenContact
			// receives the stored form.
			contact.value = cursor.getString(cursor.getColumnIndex("Contact_field4"));
			contactList.add(contact);
		}
		DatabaseManager.closeCursor(database, cursor);
		
		return contactList;
	}
}
