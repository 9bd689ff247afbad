/*
 * Models one contact that comes either from the Android contacts provider or, when isLocal is set,
 * from the app's hidden-contact store, and sends reads and writes to the matching backend.
 * loadFromCursor fills the identity fields from a Contacts cursor and derives sortKey, and
 * loadNumbers then queries the Phone table by contactId and appends to numbers. The photo methods
 * branch on isLocal: provider entries use the Data row named by photoId, while local ones use
 * HiddenContactDao or the encrypted avatar file read by loadBitmap. Ordering goes through
 * compareSortKeys, and equality compares contactId together with isLocal.
 */
package ws.cysano.im.model.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.im.database3.CallLogDb;
import ws.cysano.im.database3.HiddenContactDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.util.AvatarFiles;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringConvertUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class Contact implements Serializable, Comparable {
	public String displayName;
	public String nickname;
	public long contactId;
	public long photoId;
	/**
	 * When non-empty, this takes precedence over displayName in getDisplayName.
	 */
	public String customName = "";
	/**
	 * loadNumbers appends to this list without clearing it, so each repeated call adds the
	 * provider rows again.
	 */
	public List<ContactField> numbers = new ArrayList<ContactField>();
	public HashMap<Integer, String> labels;
	public long createdTime = 0;
	public long modifiedTime = 0;
	public int regionId;

	/**
	 * Selects the hidden-store branch in the photo methods, and makes loadNumbers return true
	 * without querying anything.
	 */
	public boolean isLocal;
	public String accountName;
	public String source;
	public int status;
	public int syncState;
	/**
	 * loadFromCursor and ContactList.addContact fill this from StringConvertUtil.getConvertedText;
	 * compareSortKeys upper-cases and filters it before comparing.
	 */
	public String sortKey;
	public int numberFlag;
	/** Lookup key of the system contact the entry was read from. */
	public String lookupKey;

	public Contact(){
		labels = new HashMap<Integer, String>();
	}

	/**
	 * Comparable is raw here, so the argument is cast to Contact and any other type throws
	 * ClassCastException.
	 */
	@Override
	public int compareTo(Object another) {
		return compareSortKeys((Contact) another);
	}

	protected boolean loadFromCursor(Cursor c) {
		// Columns are found by name, so the cursor must come from a Contacts-style query that
		// includes the display name, id and photo id.
		displayName = c.getString(c
				.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

		contactId = c.getLong(c.getColumnIndex(ContactsContract.Contacts._ID));

		photoId = c.getLong(c
				.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
		// getColumnIndex gives -1 for a missing column, and reading index -1 throws, which sends a
		// cursor without SORT_KEY_PRIMARY to the name-derived fallback.
		try {
			sortKey = c.getString(c
					.getColumnIndex(ContactsContract.Contacts.SORT_KEY_PRIMARY));
		} catch (Exception e) {
			sortKey = StringConvertUtil.getConvertedText(displayName);
		}

		// Turning a null name into an empty string keeps the equals call on the next condition
		// from throwing.
		if (StringUtil.isEmpty(displayName)) {
			displayName = "";
		}
		// Regenerate the sort key when it is missing or just the display name
		if (displayName.equals(sortKey) || StringUtil.isEmpty(sortKey)) {
			sortKey = StringConvertUtil.getConvertedText(displayName);
		}
		return true;
	}

	/**
	 * Falls back from customName to displayName to the localized no-name string; with a null
	 * context and both names empty, it returns an empty string.
	 */
	public String getDisplayName(Context context) {
		if (!StringUtil.isEmpty(customName)) {
			return customName;
		} else if (!StringUtil.isEmpty(displayName)) {
			return displayName;
		}else if(context != null){
		    return context.getResources().getString(R.string.contacts_no_name);
		} else {
			return "";
		}
	}

	// read number from contacts privider with contactId;
	public boolean loadNumbers(Context context) {
		Cursor cur = null;
		try {
			if (isLocal)
				return true;

			// The numeric contactId is concatenated into the selection as a plain long comparison,
			// with no bound argument.
			cur = context.getContentResolver()
					.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							new String[] { Phone.NUMBER, Phone.TYPE },
							Phone.CONTACT_ID + " = " + contactId, null, null);

			if (cur != null) {
				while (cur.moveToNext()) {
					ContactField number = new ContactField();
					int index = cur
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

					number.kind = 0;
					number.type = cur.getInt(cur
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					number.value = cur.getString(index);

					// Rows whose number is empty are dropped, so numbers can end up with fewer
					// entries than the cursor returned.
					if (!StringUtil.isEmpty(number.value))
						numbers.add(number);
				}
			}

			return true;
		} catch (Throwable t) {
			Logger.error("Contacts", "contact.getNumbers error");
			return false;
		} finally {
			if (cur != null && !cur.isClosed())
				cur.close();
		}
	}

	/**
	 * The caller's list receives every entry in numbers, including entries loaded by earlier
	 * calls.
	 */
	public void collectNumbers(Context context, List<ContactField> list) {
		loadNumbers(context);
		for (ContactField number : numbers) {
			list.add(number);
		}
	}

	/**
	 * 
	 * @param context
	 *            : load bitmap
	 * @return: bitmap byte[]
	 */
	public byte[] loadPhoto(Context context) {
		// Provider contacts read the Photo.PHOTO blob (projection index 1) from the Data row whose
		// id is photoId, while local contacts decrypt the avatar file and re-encode it; null means
		// no row, no file, or a query that threw.
		byte[] photoBytes = null;
		String[] projection = { ContactsContract.Data._ID,
				ContactsContract.CommonDataKinds.Photo.PHOTO };
		if (!isLocal) {
			Cursor cursor = null;
			try {
				String[] selectionArgs = { "" + photoId };
				cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, BaseColumns._ID + " = ?", selectionArgs, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						photoBytes = cursor.getBlob(1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		} else {
			if (loadBitmap(String.valueOf(contactId)) != null) {
				photoBytes = BitmapUtils.bitmapToBytes(loadBitmap(String.valueOf(contactId)));
			}
		}
		return photoBytes;
	}

	/**
	 * @param photoBytes
	 * @param context
	 *            : save photo
	 */
	public void savePhoto(byte[] photoBytes, Context context) {
		// Does nothing when either the bytes or the context is null. Local contacts update the
		// stored photo if one exists and insert it otherwise.
		if (photoBytes != null && context != null) {
			if (isLocal) {
				if (HiddenContactDao.loadPhoto(contactId, context) == null) {
					HiddenContactDao.savePhoto(contactId, photoBytes, context);
				} else {
					HiddenContactDao.updatePhoto(contactId, photoBytes, context);
				}
			} else {
				// The current PHOTO_ID is re-read from the provider rather than taken from the
				// cached photoId field, and it decides between update and insert below.
				long realPhotoId = queryPhotoId(context, contactId);
				String[] selectionArgs3 = { "" + contactId };
				String[] projection5 = { BaseColumns._ID };
				// A Data row must belong to a raw contact, so the first raw contact of this
				// aggregate is used; when none is found, rawId stays 0 and nothing is written.
				Cursor rawCursor = context.getContentResolver().query(
						ContactsContract.RawContacts.CONTENT_URI, projection5,
						ContactsContract.RawContacts.CONTACT_ID + " = ? ",
						selectionArgs3, null);
				long rawId = 0;
				if (rawCursor != null && rawCursor.getCount() != 0) {
					rawCursor.moveToFirst();
					rawId = rawCursor.getLong(0);
				}
				if (rawCursor != null)
					rawCursor.close();
				if (rawId != 0) {
					ContentValues values = new ContentValues();
					String[] whereArgs2 = { "" + realPhotoId };
					values.put(Data.RAW_CONTACT_ID, rawId);
					values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
					values.put(Photo.PHOTO, photoBytes);
					// A positive id updates that Data row in place. Otherwise a new row is
					// inserted, and its id, parsed from the last path segment of the returned URI,
					// becomes photoId.
					if (realPhotoId > 0) {
						Logger.info("Contacts", "update photoId:" + realPhotoId);
						context.getContentResolver().update(Data.CONTENT_URI,
								values, "_id = ? ", whereArgs2);
					} else {
						Uri uri = context.getContentResolver().insert(
								Data.CONTENT_URI, values);
						photoId = Long.parseLong(uri.getLastPathSegment());
						Logger.info("Contacts", "new photoId:" + photoId);
					}
				}
			}
		}
	}

	/**
	 * The parameter shadows the field. The result is 0 for local contacts, when the query returns
	 * no cursor, or when no Contacts row matches.
	 */
	private long queryPhotoId(Context context, long contactId) {
		long photoId = 0;
		if (!isLocal) {
			String[] projection = { BaseColumns._ID,
					ContactsContract.Contacts.PHOTO_ID };
			String[] selectionArgs2 = { "" + contactId };
			Cursor cursor = context.getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI, projection,
					BaseColumns._ID + " = ? ", selectionArgs2, null);
			if (cursor != null) {
				photoId = 0;
				if (cursor.moveToFirst()) {
					photoId = cursor
							.getLong(cursor
									.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
				}
				cursor.close();
			}
		}
		return photoId;
	}

	// 保存加密后的
	public boolean saveEncryptedPhoto(byte[] photo, String filePath, Context context,
			int filePartLen) {
		// Encrypts the bytes into filePath with filePartLen passed through. The result is true
		// even when input is skipped or encryption throws, so callers cannot detect failure from
		// it.
		try {
			if (photo != null && !StringUtil.isEmpty(filePath)) {
				LocalCrypto localCrypto = new LocalCrypto();
				localCrypto.encryptBytesToFile(photo, filePath, filePartLen);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Returns the provider's delete count for the Data row with id photoId, or the
	 * HiddenContactDao result for local contacts.
	 */
	public int deletePhoto(Context context) {
		int ret = 0;

		if (!isLocal) {
			String[] selectionArgs = { "" + photoId };
			ret = context.getContentResolver().delete(
					ContactsContract.Data.CONTENT_URI, "_id = ?",
					selectionArgs);
		} else {
			ret = HiddenContactDao.deletePhoto(contactId, context);
		}
		return ret;
	}

	/**
	 * A null other contact or null other key ranks this one higher (1), and a null own key ranks
	 * it lower (-1). Each key is upper-cased, gets "0" prepended when it does not start with a
	 * letter, and loses its Chinese characters before a plain String comparison. For example,
	 * "abc" becomes "ABC" and "#x" becomes "0#X"; since '0' (48) is below 'A' (65), non-letter
	 * keys sort first.
	 */
	public int compareSortKeys(Contact another) {
		if (another == null || another.sortKey == null) {
			return 1;
		}

		if (this.sortKey == null) {
			return -1;
		}

		StringBuilder temp = new StringBuilder();
		StringBuilder anotherTemp = new StringBuilder();
		String cureentSortKey = sortKey.toUpperCase();
		if (cureentSortKey.length() > 0) {
			if (!Character.isLetter(cureentSortKey.charAt(0))) {
				cureentSortKey = "0" + cureentSortKey;
			}
		}
		if (!StringUtil.isEmpty(cureentSortKey)) {
			for (int i = 0; i < cureentSortKey.length(); i++) {
				if (!StringUtil.isChinese(cureentSortKey.charAt(i)))
					temp.append(cureentSortKey.charAt(i));
			}
		}
		String anotherSortKey = another.sortKey.toUpperCase();
		if (anotherSortKey.length() > 0) {
			if (!Character.isLetter(anotherSortKey.charAt(0))) {
				anotherSortKey = "0" + anotherSortKey;
			}
		}
		if (!StringUtil.isEmpty(anotherSortKey)) {
			for (int i = 0; i < anotherSortKey.length(); i++) {
				if (!StringUtil.isChinese(anotherSortKey.charAt(i)))
					anotherTemp.append(anotherSortKey.charAt(i));
			}
		}

		return temp.toString().compareTo(anotherTemp.toString());
	}

	/**
	 * Equality needs both contactId and isLocal to match, so a provider contact and a hidden
	 * contact with the same id stay distinct. A non-Contact argument throws ClassCastException,
	 * and null falls to Object.equals.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return super.equals(o);
		}
		Contact c = (Contact) o;
		if (this.contactId == c.contactId && this.isLocal == c.isLocal) {
			return true;
		}
		return false;
	}

	/**
	 * Only local contacts are affected: their missed calls are marked read in the call log and
	 * syncState is reset to 0. The result is true in every case.
	 */
	public boolean removeLocal(Context context) {
		if (this.isLocal)
		{
			CallLogDb.markMissedCallsReadByContactId(context, this.contactId);
			syncState = 0;
		}
		return true;
	}

	/**
	 * loadPhoto passes contactId as imgName. The file is decrypted with the current user's id only
	 * when it exists and is non-empty; otherwise the result is null.
	 */
	public Bitmap loadBitmap(String imgName) {
		Bitmap resultBitmap = null;
		String realImgName = AvatarFiles.getAvatarPath(imgName);
		File bitmapFile = new File(realImgName);
		if (bitmapFile.exists() && bitmapFile.length() > 0) {
			LocalCrypto lc = new LocalCrypto();
			resultBitmap = lc.decryptPic(realImgName, 0, 0, AppDataManager
					.peekInstance().getCurrentUserId());
		}
		return resultBitmap;
	}
}
