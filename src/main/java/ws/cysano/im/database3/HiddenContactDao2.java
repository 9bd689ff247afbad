/*
 * Keeps hidden-space contacts in two SQLite tables, reached through the DatabaseSchema singleton.
 * hiddencontacts holds one row per contact, keyed by id. Its name columns and sort key are
 * encrypted by LocalCrypto with the contact's regionId, and that regionId is saved as authorityId,
 * so every reader decrypts with the row's authorityId. hiddencontactsdetail holds field rows
 * linked back through hcId. Type 0 rows carry a number value plus an md5Value, and phone lookups
 * hash a cleaned number, match it against md5Value and then turn hcId into a Contact through a
 * by-id loader that filters on authorityId. The data2 column holds an auto-upload state:
 * updateAutoUploadInfo sets it, updateContact and resetAutoUploadInfo clear it, and the authority
 * loaders parse it into modifiedTime.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactField;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.local_crypto.Md5Hasher;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneNumbers;
import ws.cysano.im.util.StringUtil;

//隐藏空间联系人DB接口

public class HiddenContactDao2 {
    /**
     * One pending change for updateAutoUploadInfo: contactId picks the hiddencontacts row by its
     * id, and uploadState becomes that row's data2 value.
     */
    public static class AutoUploadInfo {
        public long contactId;
        public long uploadState;
    }

    /**
     * Counts the rows of hiddencontacts for every authority together. It returns 0 when the cursor
     * is null or yields no row; otherwise it reads the single count column.
     */
    public static int countHiddenContacts(Context context) {
        int count = 0;
        DatabaseSchema schema = DatabaseSchema.getInstance(context);
        SQLiteDatabase db = schema.getWritableDatabase();
        Cursor cursor = db.rawQuery("select count(*) from hiddencontacts", null);
        if (cursor != null && cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        DatabaseSchema.closeCursor(db, cursor);
        return count;
    }

    /**
     * Encrypts the first, middle and last names and contact.sortKey, then inserts one master row
     * and returns the id SQLite assigns. It returns 0 without touching the database when context
     * is null, and SQLiteDatabase.insert gives -1 when the insert fails. No detail rows are
     * written here, so the caller must add the number fields under this id as hcId. contact must
     * not be null, because its regionId and sortKey are read before any check.
     */
    public static long insertContact(String name, String middleName, String lastName, String customName,
                                     Contact contact, Context context) {
        long id = 0;
        if (context != null) {
            LocalCrypto localCrypto = new LocalCrypto();
            // The key here is contact.regionId, the same value stored as authorityId below.
            // Readers decrypt with authorityId, so changing one without the other leaves names
            // unreadable.
            name = localCrypto.encryptText(name, contact.regionId);
            lastName = localCrypto.encryptText(lastName, contact.regionId);
            middleName = localCrypto.encryptText(middleName, contact.regionId);
            String sortKey = localCrypto.encryptText(contact.sortKey, contact.regionId);
            ContentValues cv = new ContentValues();
            cv.put("firstName", name);
            cv.put("lastName", lastName);
            cv.put("middleName", middleName);
            // data1 goes in unencrypted, unlike the three name columns, and every loader copies it
            // back as customName without decrypting.
            cv.put("data1", customName);
            cv.put("sort_key", sortKey);
            // photoId and authorityId are stored as given; authorityId is the column later queries
            // filter on to separate one user's contacts from another's.
            cv.put("photoId", contact.photoId);
            cv.put("authorityId", contact.regionId);
            DatabaseSchema schema = DatabaseSchema.getInstance(context);
            SQLiteDatabase db = schema.getWritableDatabase();
            id = db.insert("hiddencontacts", null, cv);
            DatabaseSchema.closeCursor(db, null);
        }
        return id;
    }

    /**
     * Overwrites the row whose id equals contact.contactId with freshly encrypted names, the plain
     * customName, photoId and authorityId. The count returned by update is ignored, so the method
     * reports true whenever context is non-null, even if no row had that id. A null context
     * returns false without opening the database.
     */
    public static boolean updateContact(String name, String middleName, String lastName, String customName,
                                        Contact contact,
                                        Context context) {
        boolean dataExists = false;
        if (context == null) {
            dataExists = false;
        } else {
            LocalCrypto localCrypto = new LocalCrypto();
            name = localCrypto.encryptText(name, contact.regionId);
            lastName = localCrypto.encryptText(lastName, contact.regionId);
            middleName = localCrypto.encryptText(middleName, contact.regionId);
            String sortKey = localCrypto.encryptText(contact.sortKey, contact.regionId);
            ContentValues cv = new ContentValues();
            cv.put("firstName", name);
            cv.put("lastName", lastName);
            cv.put("middleName", middleName);
            cv.put("data1", customName);
            cv.put("sort_key", sortKey);
            cv.put("photoId", contact.photoId);
            cv.put("authorityId", contact.regionId);
            //更新时停止自动上传功能
            cv.put("data2", "");

            StringBuffer stringAppender = new StringBuffer();
            stringAppender.append("id").append("  = ?");
            DatabaseSchema schema = DatabaseSchema.getInstance(context);
            SQLiteDatabase db = schema.getWritableDatabase();
            // The id is bound as text through the whereArgs array; SQLite compares it with the
            // integer id column and changes nothing when no row matches.
            db.update("hiddencontacts", cv, stringAppender.toString(),
                    new String[] {"" + contact.contactId});
            DatabaseSchema.closeCursor(db, null);
            dataExists = true;
        }
        return dataExists;
    }

    /**
     * Removes a contact by id from both tables and returns true whenever context is non-null. The
     * master delete runs first and the detail delete second, as two separate statements with no
     * transaction around them. A null context returns false.
     */
    public static boolean deleteContactById(int contactId, Context context) {
        boolean deleted = false;
        if (context == null) {
            deleted = false;
        } else {
            DatabaseSchema schema = DatabaseSchema.getInstance(context);
            SQLiteDatabase db = schema.getWritableDatabase();

            StringBuffer stringAppender = new StringBuffer();
            //删除主表
            stringAppender.append("id").append("  = ?");
            db.delete("hiddencontacts", stringAppender.toString(),
                    new String[] {String.valueOf(contactId)});
            //删除Detail表
            StringBuffer stringAppender2 = new StringBuffer();
            stringAppender2.append("hcId").append("  = ?");
            // Detail rows point back through hcId, so this removes every field of the contact,
            // whatever its type, including the type 0 number rows the phone lookups search.
            db.delete("hiddencontactsdetail", stringAppender2.toString(),
                    new String[] {String.valueOf(contactId)});
            DatabaseSchema.closeCursor(db, null);
            deleted = true;
        }
        return deleted;
    }

    /**
     * Deletes every master row whose authorityId equals authority and returns true whenever
     * context is non-null. Only hiddencontacts is touched here; the detail rows carrying those
     * contacts' ids as hcId stay in hiddencontactsdetail.
     */
    public static boolean deleteContactsByAuthority(int authority, Context context) {
        boolean deleted = false;
        if (context == null) {
            deleted = false;
        } else {
            DatabaseSchema schema = DatabaseSchema.getInstance(context);
            SQLiteDatabase db = schema.getWritableDatabase();

            StringBuffer stringAppender = new StringBuffer();

            stringAppender.append("authorityId").append("  = ?");

            db.delete("hiddencontacts", stringAppender.toString(),
                    new String[] {String.valueOf(authority)});

            deleted = true;
        }
        return deleted;
    }

    /**
     * Appends every hidden contact of every authority to contacts, then fills each contact's
     * numbers from its type 0 detail rows. It returns false only for a null context or list.
     * Exceptions in either phase are printed and swallowed, so true can come back with a partial
     * list. The second phase walks the whole list, including entries the caller added before this
     * call.
     */
    public static boolean loadAllContacts(ContactList contacts, Context context) {
        if (context == null || contacts == null) {
            return false;
        }
        LocalCrypto localCrypto = new LocalCrypto();
        String selection = null;

        //从DB中获取全部联系人
        DatabaseSchema schema = DatabaseSchema.getInstance(context);
        SQLiteDatabase db = schema.getWritableDatabase();
        Cursor cursor = null;
        try {
            // The selection is null, so the query has no WHERE clause and returns rows of every
            // authority.
            cursor = db.query("hiddencontacts", null, selection, null, null, null, null);// 查询并获得游标
            if (cursor != null) {
                // Column indexes are looked up once before the loop rather than per row.
                int contactIdIndex = cursor.getColumnIndex("id");
                int firstNameIndex = cursor.getColumnIndex("firstName");
                int middleNameIndex = cursor.getColumnIndex("middleName");
                int lastNameIndex = cursor.getColumnIndex("lastName");
                int customNameIndex = cursor.getColumnIndex("data1");
                int photoIdIndex = cursor.getColumnIndex("photoId");
                int authorityIdIndex = cursor.getColumnIndex("authorityId");
                int sortKeyIndex = cursor.getColumnIndex("sort_key");
                // On an empty table moveToFirst leaves the cursor after the last row, so the loop
                // body never runs and the list stays unchanged.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(contactIdIndex);
                    String firstName = cursor.getString(firstNameIndex);
                    String middleName = cursor.getString(middleNameIndex);
                    String lastName = cursor.getString(lastNameIndex);
                    String customName = cursor.getString(customNameIndex);
                    int photoID = cursor.getInt(photoIdIndex);
                    int regionID = cursor.getInt(authorityIdIndex);
                    String sortKey = cursor.getString(sortKeyIndex);

                    Contact _contact = new Contact();
                    // The display name is first name, one space, middle name, then last name. With
                    // no space after the middle name, names decrypting to Ann, B and Lee give "Ann
                    // BLee", while Ann with no middle name and Lee gives "Ann Lee".
                    StringBuffer displayName = new StringBuffer();
                    if (firstName != null) {
                        // Each row is decrypted with its own authorityId, the key insertContact
                        // used, since rows of several authorities arrive here together.
                        firstName = localCrypto.decryptText(firstName, regionID);
                        displayName.append(firstName);
                        // The space is added only when decryptText gave back a non-null value.
                        if (firstName != null) {
                            displayName.append(" ");
                        }
                    }
                    if (middleName != null) {
                        middleName = localCrypto.decryptText(middleName, regionID);
                        displayName.append(middleName);
                    }
                    if (lastName != null) {
                        lastName = localCrypto.decryptText(lastName, regionID);
                        displayName.append(lastName);
                    }
                    // sortKey stays null on the contact when the column is null, and holds the
                    // decrypted key otherwise.
                    if (sortKey != null) {
                        sortKey = localCrypto.decryptText(sortKey, regionID);
                        _contact.sortKey = sortKey;
                    }

                    _contact.displayName = displayName.toString();
                    _contact.customName = customName;
                    // data1 holds the nickname the add-contact screen stores
                    _contact.nickname = customName;
                    _contact.numbers = new ArrayList<ContactField>();
                    _contact.contactId = id;
                    _contact.photoId = photoID;
                    // Every contact read from these tables is marked local, and numbers starts
                    // empty so the detail phase can add to it.
                    _contact.isLocal = true;
                    _contact.regionId = regionID;
                    contacts.add(_contact);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The master cursor is closed before the detail queries open cursors of their own.
            DatabaseSchema.closeCursor(db, cursor);
        }

        //获取所有联系人的Detail数据
        StringBuffer stringAppender2 = new StringBuffer();
        // The selection is built once and reused for each contact's query: it binds hcId and type.
        stringAppender2.append("hcId").append("  = ? and ")
                .append("type").append("  = ? ");
        // Each contact costs one detail query, so loading n contacts runs n + 1 queries in all.
        for (Contact contact : contacts) {
            DatabaseSchema schema2 = DatabaseSchema.getInstance(context);
            SQLiteDatabase db2 = schema2.getWritableDatabase();
            Cursor detailCursor = null;
            try {
                // Only type 0 rows are read; they hold the subType, the encrypted value and the
                // md5Value that become a ContactField.
                detailCursor = db2.query("hiddencontactsdetail", null,
                        stringAppender2.toString(),
                        new String[] {String.valueOf(contact.contactId), "0"},
                        null, null, null);// 查询并获得游标
                if (cursor != null) {
                    int subTypeIndex = detailCursor.getColumnIndex("subType");
                    int numberIndex = detailCursor.getColumnIndex("value");
                    int md5Index = detailCursor.getColumnIndex("md5Value");
                    detailCursor.moveToFirst();
                    while (!detailCursor.isAfterLast()) {

                        int subType = detailCursor.getInt(subTypeIndex);
                        String value = detailCursor.getString(numberIndex);
                        String md5Value = detailCursor.getString(md5Index);
                        ContactField field = new ContactField();
                        field.subType = subType;
                        // The value is decrypted with the contact's regionId, and then every space
                        // is removed, so a stored "12 34 56" comes back as "123456".
                        field.value = (localCrypto.decryptText(value, contact.regionId)).replace(" ", "");
                        // md5Value is copied as stored, not recomputed from the decrypted value;
                        // the phone lookups below match against this column.
                        field.md5Value = md5Value;
                        contact.numbers.add(field);
                        detailCursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseSchema.closeCursor(db2, detailCursor);
            }
        }
        return true;
    }

    /**
     * Appends the contacts of one authority to the list and fills their numbers from type 0 detail
     * rows. It returns false only for a null context or list. Unlike loadAllContacts it has no try
     * block, so a query failure or a non-numeric data2 throws out of the method. Contacts added
     * before any such throw stay in the caller's list.
     */
    public static boolean loadContactsByAuthority(int authority, ContactList contacts, Context context) {
        if (context == null || contacts == null) {
            return false;
        }
        LocalCrypto localCrypto = new LocalCrypto();
        String selection = "authorityId = ?";
        // The authority is bound as text, matching how insertContact stored regionId.
        String[] selectionArgs = new String[] {"" + authority};

        DatabaseSchema schema = DatabaseSchema.getInstance(context);
        SQLiteDatabase db = schema.getWritableDatabase();
        Cursor cursor = db.query("hiddencontacts", null, selection, selectionArgs, null, null,
                null);
        // If no row has this authority, moveToFirst leaves the cursor after the last row and the
        // loop is skipped.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long contactId = cursor.getLong(cursor.getColumnIndex("id"));
            String firstName =
                    cursor.getString(cursor.getColumnIndex("firstName"));
            String middleName =
                    cursor.getString(cursor.getColumnIndex("middleName"));
            String lastName =
                    cursor.getString(cursor.getColumnIndex("lastName"));
            String customName =
                    cursor.getString(cursor.getColumnIndex("data1"));
            long photoId =
                    cursor.getLong(cursor.getColumnIndex("photoId"));

            String sortKey =
                    cursor.getString(cursor.getColumnIndex("sort_key"));
            String date = cursor.getString(cursor.getColumnIndex("data2"));

            Contact _contact = new Contact();
            // An empty or null data2 maps to modifiedTime 0. Otherwise Long.parseLong reads it, so
            // a data2 of "42" gives 42L.
            if (StringUtil.isEmpty(date)) {
                _contact.modifiedTime = 0L;
            } else {
                _contact.modifiedTime = Long.parseLong(date);
            }

            StringBuffer displayName = new StringBuffer();
            if (firstName != null) {
                // Decrypting with the passed authority works because the WHERE clause only returns
                // rows whose authorityId equals it.
                firstName = localCrypto.decryptText(firstName, authority);
                displayName.append(firstName);
                if (firstName != null) {
                    displayName.append(" ");
                }
            }
            if (middleName != null) {
                middleName = localCrypto.decryptText(middleName, authority);
                displayName.append(middleName);
            }
            if (lastName != null) {
                lastName = localCrypto.decryptText(lastName, authority);
                displayName.append(lastName);
            }
            if (sortKey != null) {
                sortKey = localCrypto.decryptText(sortKey, authority);
                _contact.sortKey = sortKey;
            }

            _contact.displayName = displayName.toString();
            _contact.customName = customName;
            _contact.numbers = new ArrayList<ContactField>();
            _contact.contactId = contactId;
            _contact.photoId = photoId;
            _contact.isLocal = true;
            // regionId takes the requested authority, which equals the row's authorityId for every
            // row this query can return.
            _contact.regionId = authority;
            contacts.add(_contact);
            cursor.moveToNext();
        }
        // The master cursor is closed before the per-contact detail queries begin.
        DatabaseSchema.closeCursor(db, cursor);

        StringBuffer stringAppender2 = new StringBuffer();
        stringAppender2.append("hcId").append("  = ? and ")
                .append("type").append("  = ? ");
        // The detail phase iterates the whole list, so contacts the caller added earlier also get
        // type 0 numbers appended to their lists.
        for (Contact contact : contacts) {
            DatabaseSchema schema2 = DatabaseSchema.getInstance(context);
            SQLiteDatabase db2 = schema2.getWritableDatabase();
            Cursor cursor2 = db2.query("hiddencontactsdetail", null,
                    stringAppender2.toString(),
                    new String[] {String.valueOf(contact.contactId), "0"},
                    null, null, null);
            cursor2.moveToFirst();
            while (!cursor2.isAfterLast()) {
                int subType = cursor2.getInt(cursor2.getColumnIndex("subType"));
                String value = (cursor2.getString(cursor2.getColumnIndex("value")));
                String md5Value = (cursor2.getString(cursor2.getColumnIndex("md5Value")));
                ContactField field = new ContactField();
                field.subType = subType;
                // Number values are decrypted with the contact's regionId and stripped of spaces,
                // the same as in loadAllContacts.
                field.value = localCrypto.decryptText(value, contact.regionId).replace(" ", "");
                field.md5Value = md5Value;
                contact.numbers.add(field);
                cursor2.moveToNext();
            }
            DatabaseSchema.closeCursor(db2, cursor2);
        }
        return true;
    }

    /**
     * Builds a new list of one authority's contacts in three passes: master rows, then photo
     * presence, then type 0 numbers. It returns null only when context is null. Unlike the other
     * loaders it leaves the middle name out of the display name, leaves sortKey as stored, and
     * sets source when a photo row exists.
     */
    public static ContactList getContactsByAuthority(int authority, Context context) {
        ContactList contacts = new ContactList();
        // contacts was just created, so it is never null here; only the context check can pick the
        // null branch.
        if (context == null || contacts == null) {
            contacts = null;
        } else {
            LocalCrypto localCrypto = new LocalCrypto();
            String selection = "authorityId = ?";
            String[] selectionArgs = new String[] {"" + authority};
            DatabaseSchema schema = DatabaseSchema.getInstance(context);
            SQLiteDatabase db = schema.getWritableDatabase();
            Cursor cursor = db.query("hiddencontacts", null, selection, selectionArgs, null,
                    null,
                    null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                long contactId =
                        cursor.getLong(cursor.getColumnIndex("id"));
                String firstName =
                        cursor.getString(cursor.getColumnIndex("firstName"));
                String middleName =
                        cursor.getString(cursor.getColumnIndex("middleName"));
                String lastName =
                        cursor.getString(cursor.getColumnIndex("lastName"));
                String customName =
                        cursor.getString(cursor.getColumnIndex("data1"));
                long photoId =
                        cursor.getLong(cursor.getColumnIndex("photoId"));

                String sortKey =
                        cursor.getString(cursor.getColumnIndex("sort_key"));
                String date = cursor.getString(cursor.getColumnIndex("data2"));

                Contact contact = new Contact();
                if (StringUtil.isEmpty(date)) {
                    contact.modifiedTime = 0L;
                } else {
                    contact.modifiedTime = Long.parseLong(date);
                }

                if (firstName != null) {
                    firstName = localCrypto.decryptText(firstName, authority);
                }
                if (lastName != null) {
                    lastName = localCrypto.decryptText(lastName, authority);
                }
                // The display name joins the decrypted first and last names directly, with no
                // separator and no middle name: Ann and Lee give "AnnLee".
                contact.displayName = firstName + lastName;

                contact.customName = customName;
                // When data1 is null or empty, customName falls back to the same first-plus-last
                // text as the display name.
                if (StringUtil.isEmpty(contact.customName)) {
                    contact.customName = firstName + lastName;
                }
                contact.numbers = new ArrayList<ContactField>();
                contact.contactId = contactId;
                contact.photoId = photoId;
                contact.isLocal = true;
                contact.regionId = authority;
                // sortKey is assigned exactly as read from the column, without the decryption the
                // other loaders apply.
                contact.sortKey = sortKey;
                contacts.add(contact);
                cursor.moveToNext();
            }
            DatabaseSchema.closeCursor(db, cursor);
            // One hasher serves every contact in the photo pass.
            Md5Hasher md5Hasher = new Md5Hasher();
            for (Contact contact : contacts) {
                DatabaseSchema schema2 = DatabaseSchema.getInstance(context);
                SQLiteDatabase db2 = schema2.getWritableDatabase();
                // Only the photo column of type 6 rows is requested. Whether such a row exists is
                // all that matters; its content is never read.
                Cursor cursor2 = db2.query("hiddencontactsdetail", new String[] {
                        "photo"
                }, "hcId = ? and type = ?",
                        new String[] {
                                String.valueOf(contact.contactId),
                                "6"
                        }, null, null, null);
                // When at least one type 6 row exists, source becomes the md5Hex of the id's
                // decimal text plus ".png". A contactId of 7 hashes the bytes of "7" and appends
                // ".png".
                if (cursor2 != null && cursor2.getCount() > 0) {
                    byte[] contentByte = (contact.contactId + "").getBytes();
                    contact.source = md5Hasher.md5Hex(contentByte) + ".png";
                }
                DatabaseSchema.closeCursor(db2, cursor2);
            }
            StringBuffer stringAppender2 = new StringBuffer();
            stringAppender2.append("hcId").append("  = ? and ")
                    .append("type").append("  = ? ");
            // The number pass runs after the photo pass, with one more detail query per contact.
            for (Contact contact : contacts) {
                DatabaseSchema schema2 = DatabaseSchema.getInstance(context);
                SQLiteDatabase db2 = schema2.getWritableDatabase();
                Cursor cursor2 = db2.query("hiddencontactsdetail", null,
                        stringAppender2.toString(),
                        new String[] {String.valueOf(contact.contactId), "0"},
                        null, null, null);
                cursor2.moveToFirst();
                while (!cursor2.isAfterLast()) {
                    int subType = cursor2.getInt(cursor2.getColumnIndex("subType"));
                    String value = (cursor2.getString(cursor2.getColumnIndex("value")));
                    String md5Value = (cursor2.getString(cursor2.getColumnIndex("md5Value")));
                    ContactField field = new ContactField();
                    field.subType = subType;
                    // Numbers are decrypted with regionId, which here equals the requested
                    // authority, and spaces are removed.
                    field.value = localCrypto.decryptText(value, contact.regionId).replace(" ", "");
                    field.md5Value = md5Value;
                    contact.numbers.add(field);
                    cursor2.moveToNext();
                }
                DatabaseSchema.closeCursor(db2, cursor2);
            }
        }
        return contacts;
    }

    //通过“没md5加密”的手机号码获取联系人
    public static Contact getContactByPhoneNumber(String phone, Context context) {
        Contact contact = null;
        if (StringUtil.isEmpty(phone) || context == null) {
            return contact;
        }

        SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
        phone = PhoneNumbers.digitsOnly(phone);
        if (StringUtil.isEmpty(phone)) return contact;

        //若完全匹配
        Md5Hasher md5Hasher = new Md5Hasher();
        // The hash is taken over the cleaned number's default-charset bytes. Because the LIKE
        // pattern wraps it in % on both sides, any stored md5Value containing it as a substring
        // matches.
        String md5Value = md5Hasher.md5ToString(phone.getBytes());
        Cursor c = db.query("hiddencontactsdetail", null,
                "type = ? and md5Value LIKE '%" + md5Value + "%'",
                new String[] {String.valueOf(0)}, null, null,
                null);
        // Only the first matching detail row is used. If its master row is gone, getContactById
        // returns null and the next form is tried.
        if (c.moveToFirst()) {
            long hcId = c.getLong(c.getColumnIndex("hcId"));
            contact = getContactById(hcId, context);
        }
        c.close();

        if (contact == null) {
            //判断去区号后是否完全匹配
            phone = PhoneNumbers.stripLeadingDigits(phone,
                    Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phone));
            md5Hasher = new Md5Hasher();
            md5Value = md5Hasher.md5ToString(phone.getBytes());
            c = db.query("hiddencontactsdetail", null,
                    "type = ? and md5Value LIKE '%" + md5Value + "%'",
                    new String[] {String.valueOf(0)}, null, null,
                    null);
            if (c.moveToFirst()) {
                int hcId = c.getInt(c.getColumnIndex("hcId"));
                contact = getContactById(hcId, context);
            }
            c.close();
        }

        if (contact == null) {
            //判断加上0之后是否完全匹配
            phone = "0" + phone;
            md5Hasher = new Md5Hasher();
            md5Value = md5Hasher.md5ToString(phone.getBytes());
            c = db.query("hiddencontactsdetail", null,
                    "type = ? and md5Value LIKE '%" + md5Value + "%'",
                    new String[] {String.valueOf(0)}, null, null,
                    null);
            if (c.moveToFirst()) {
                int hcId = c.getInt(c.getColumnIndex("hcId"));
                contact = getContactById(hcId, context);
            }
            c.close();
        }
        return contact;
    }

    /**
     * Returns the hcId of the first type 0 detail row whose md5Value contains the hash of
     * phoneNumber, or 0 when no row matches. The number is hashed exactly as given, with no digit
     * cleanup, so callers must pass it in the stored form. phoneNumber must not be null, because
     * getBytes is called before any check. hcId is read with getInt and widened back to long.
     */
    public static long getContactIdByPhoneNumber(String phoneNumber, Context context) {
        long hcId = 0;
        Md5Hasher md5Hasher = new Md5Hasher();
        String md5Value = md5Hasher.md5ToString(phoneNumber.getBytes());
        DatabaseSchema schema = DatabaseSchema.getInstance(context);
        SQLiteDatabase db = schema.getWritableDatabase();
        Cursor c = db.query("hiddencontactsdetail", null,
                "type = ? and md5Value LIKE '%" + md5Value + "%'",
                new String[] {String.valueOf(0)}, null, null,
                null);
        if (c.getCount() > 0) {
            if (c.moveToFirst()) {
                hcId = c.getInt(c.getColumnIndex("hcId"));
            }
        } else {
            Logger.debug("", "查询数据库getHCIdByPhoneNumber时cursor为空");
        }
        DatabaseSchema.closeCursor(db, c);
        return hcId;

    }

    /**
     * Loads one master row by id, whatever its authority, and returns null when no row has that
     * id. Names and sortKey are decrypted with the row's own authorityId. numbers is left empty:
     * no detail query runs, so callers needing numbers must load them separately.
     */
    public static Contact getContactById(long contactId, Context context) {
        LocalCrypto localCrypto = new LocalCrypto();
        String selection = "id = ? ";
        DatabaseSchema schema = DatabaseSchema.getInstance(context);
        SQLiteDatabase db = schema.getWritableDatabase();
        Cursor cursor = db.query("hiddencontacts", null, selection,
                new String[] {"" + contactId}, null, null, null);
        Contact contact = null;

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            String firstName =
                    cursor.getString(cursor.getColumnIndex("firstName"));
            String middleName =
                    cursor.getString(cursor.getColumnIndex("middleName"));
            String lastName =
                    cursor.getString(cursor.getColumnIndex("lastName"));
            String customName =
                    cursor.getString(cursor.getColumnIndex("data1"));
            long photoId =
                    cursor.getLong(cursor.getColumnIndex("photoId"));
            int authorityId =
                    cursor.getInt(cursor.getColumnIndex("authorityId"));
            String sortKey =
                    cursor.getString(cursor.getColumnIndex("sort_key"));
            contact = new Contact();
            // The display name follows the same pattern as loadAllContacts: first, one space,
            // middle, last.
            StringBuffer displayName = new StringBuffer();
            if (firstName != null) {
                firstName = localCrypto.decryptText(firstName, authorityId);
                displayName.append(firstName);
                if (firstName != null) {
                    displayName.append(" ");
                }
            }
            if (middleName != null) {
                middleName = localCrypto.decryptText(middleName, authorityId);
                displayName.append(middleName);
            }
            if (lastName != null) {
                lastName = localCrypto.decryptText(lastName, authorityId);
                displayName.append(lastName);
            }
            if (sortKey != null) {
                // Unlike getContactsByAuthority, this loader decrypts sortKey before assigning it
                // to the contact.
                sortKey = localCrypto.decryptText(sortKey, authorityId);
            }

            contact.displayName = displayName.toString();
            contact.customName = customName;
            contact.numbers = new ArrayList<ContactField>();
            contact.contactId = contactId;
            contact.photoId = photoId;
            contact.isLocal = true;
            contact.sortKey = sortKey;
            contact.regionId = authorityId;
        }
        DatabaseSchema.closeCursor(db, cursor);

        return contact;
    }

    //来电时查询不属于当前用户的私密联系人
    public static Contact findOtherUserContactByIncomingNumber(String phone, Context context) {
        Logger.debug("拦截电话", "查询其他私密联系人来电");
        phone = PhoneNumbers.digitsOnly(phone);
        SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
        Contact contact;
        // Numbers that still carry a leading plus take this branch; the plus itself is never part
        // of a hashed form.
        if (phone.startsWith("+")) {
            String number = phone.substring(1, phone.length());
            Logger.debug("查询其他私密联系人来电带加号的情况，去加号后来电号码：", number);
            Cursor c = db.query("hiddencontactsdetail", null,
                    "type = ? and md5Value LIKE '%" + new Md5Hasher().md5ToString(number.getBytes()) + "%'",
                    new String[] {String.valueOf(0)}, null, null, null);
            c.moveToFirst();
            contact = null;
            // Every hash match is tried in turn, because the same number may be stored for
            // contacts of several authorities. The walk stops at the first contact
            // getContactByIdExcludingAuthority accepts.
            while (!c.isAfterLast()) {
                contact = getContactByIdExcludingAuthority(c.getLong(c.getColumnIndex("hcId")), context);
                if (contact != null) {
                    break;
                }
                c.moveToNext();
            }
            c.close();
            if (contact == null) {
                //去掉国家码后再匹配
                String countryCode = "" + (int) Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phone);
                // The offset skips the plus and the code digits. For "+441234" with code 44 it
                // starts at index 3 and hashes "1234". With a code of "0" it skips only the plus,
                // so the second pass repeats the first hash.
                String localNumber = phone.substring(!countryCode.equals("0") ? countryCode.length() + 1 : 1,
                        phone.length());
                Cursor c2 = db.query("hiddencontactsdetail", null,
                        "type = ? and md5Value LIKE '%" + new Md5Hasher().md5ToString(localNumber.getBytes())
                                + "%'", new String[] {String.valueOf(0)}, null, null, null);
                c2.moveToFirst();
                while (!c2.isAfterLast()) {
                    contact = getContactByIdExcludingAuthority(c2.getLong(c2.getColumnIndex("hcId")), context);
                    if (contact != null) {
                        break;
                    }
                    c2.moveToNext();
                }
                c2.close();
            }
            if (contact != null) {
                Logger.debug("查询其他私密联系人来电带加号的情况，其他私密联系人的名称：",
                        contact.getDisplayName(context));
                return contact;
            }
            Logger.debug("拦截电话", "未查到其他私密联系人");
            return contact;
        }
        // Numbers without a leading plus are hashed in full first; the loop below tries each match
        // in turn, as in the plus branch.
        Cursor c = db.query("hiddencontactsdetail", null,
                "type = ? and md5Value LIKE '%" + new Md5Hasher().md5ToString(phone.getBytes()) + "%'",
                new String[] {String.valueOf(0)}, null, null, null);
        c.getCount();
        c.moveToFirst();
        contact = null;
        while (!c.isAfterLast()) {
            contact = getContactByIdExcludingAuthority(c.getLong(c.getColumnIndex("hcId")), context);
            if (contact != null) {
                break;
            }
            c.moveToNext();
        }
        c.close();
        if (contact == null) {
            //去掉国家码后再匹配
            String countryCode = "" + (int) Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phone);
            // With no plus, the offset is just the code length, so "441234" with code 44 hashes
            // "1234". A code of "0" gives substring(0), the whole number again.
            String localNumber = phone.substring(!countryCode.equals("0") ? countryCode.length() : 0,
                    phone.length());
            Cursor c2 = db.query("hiddencontactsdetail", null,
                    "type = ? and md5Value LIKE '%" + new Md5Hasher().md5ToString(localNumber.getBytes()) + "%'",
                    new String[] {String.valueOf(0)}, null, null, null);
            c2.moveToFirst();
            while (!c2.isAfterLast()) {
                contact = getContactByIdExcludingAuthority(c2.getLong(c2.getColumnIndex("hcId")), context);
                if (contact != null) {
                    break;
                }
                c2.moveToNext();
            }
            c2.close();
        }
        if (contact != null) {
            Logger.debug("查询其他私密联系人来电不带加号的情况，其他私密联系人的名称：",
                    contact.getDisplayName(context));
        } else {
            Logger.debug("拦截电话", "未查到其他私密联系人");
        }
        return contact;
    }

    //来电时查询任意用户的私密联系人
    public static Contact findContactByIncomingNumberAnyAuthority(String phone, Context context) {
        phone = PhoneNumbers.digitsOnly(phone);
        SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
        Contact contact;
        if (phone.startsWith("+")) {
            String number = phone.substring(1, phone.length());
            Cursor c = db.query("hiddencontactsdetail", null,
                    "type = ? and md5Value LIKE '%" + new Md5Hasher().md5ToString(number.getBytes()) + "%'",
                    new String[] {String.valueOf(0)}, null, null, null);
            c.moveToFirst();
            contact = null;
            while (!c.isAfterLast()) {
                contact = getContactByIdAnyAuthority(c.getLong(c.getColumnIndex("hcId")), context);
                if (contact != null) {
                    break;
                }
                c.moveToNext();
            }
            c.close();
            if (contact == null) {
                //去掉国家码后再匹配
                String countryCode = "" + (int) Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phone);
                // As in the other searches, +1 covers the leading plus; "+441234" with code 44
                // yields "1234".
                String localNumber = phone.substring(!countryCode.equals("0") ? countryCode.length() + 1 : 1,
                        phone.length());
                Cursor c2 = db.query("hiddencontactsdetail", null,
                        "type = ? and md5Value LIKE '%" + new Md5Hasher().md5ToString(localNumber.getBytes())
                                + "%'", new String[] {String.valueOf(0)}, null, null, null);
                c2.moveToFirst();
                while (!c2.isAfterLast()) {
                    contact = getContactByIdAnyAuthority(c2.getLong(c2.getColumnIndex("hcId")), context);
                    if (contact != null) {
                        break;
                    }
                    c2.moveToNext();
                }
                c2.close();
                return contact;
            }
            return contact;
        }
        Cursor c = db.query("hiddencontactsdetail", null,
                "type = ? and md5Value LIKE '%" + new Md5Hasher().md5ToString(phone.getBytes()) + "%'",
                new String[] {String.valueOf(0)}, null, null, null);
        c.getCount();
        c.moveToFirst();
        contact = null;
        while (!c.isAfterLast()) {
            contact = getContactByIdAnyAuthority(c.getLong(c.getColumnIndex("hcId")), context);
            if (contact != null) {
                break;
            }
            c.moveToNext();
        }
        c.close();
        if (contact == null) {
            //去掉国家码后再匹配
            String countryCode = "" + (int) Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phone);
            // Without a plus only the code digits are skipped; a code of "0" keeps the whole
            // number.
            String localNumber = phone.substring(!countryCode.equals("0") ? countryCode.length() : 0,
                    phone.length());
            Cursor c2 = db.query("hiddencontactsdetail", null,
                    "type = ? and md5Value LIKE '%" + new Md5Hasher().md5ToString(localNumber.getBytes()) + "%'",
                    new String[] {String.valueOf(0)}, null, null, null);
            c2.moveToFirst();
            while (!c2.isAfterLast()) {
                contact = getContactByIdAnyAuthority(c2.getLong(c2.getColumnIndex("hcId")), context);
                if (contact != null) {
                    break;
                }
                c2.moveToNext();
            }
            c2.close();
        }
        return contact;
    }

    //来电时查询当前用户的私密联系人
    public static Contact findCurrentContactByPhone(String phone, Context context) {
        if (StringUtil.isEmpty(phone) || context == null) {
            return null;
        }
        phone = PhoneNumbers.digitsOnly(phone);
        SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
        Contact contact;
        if (phone.startsWith("+")) {
            String number = phone.substring(1, phone.length());
            Logger.debug("查询当前私密联系人来电带加号的情况:", number);
            Cursor c = db.query("hiddencontactsdetail", null,
                    "type = ? and md5Value LIKE '%" + new Md5Hasher().md5ToString(number.getBytes()) + "%'",
                    new String[] {String.valueOf(0)}, null, null, null);
            c.moveToFirst();
            contact = null;
            while (!c.isAfterLast()) {
                contact = getContactByIdForCurrentUser(c.getLong(c.getColumnIndex("hcId")), context);
                if (contact != null) {
                    break;
                }
                c.moveToNext();
            }
            c.close();
            if (contact == null) {
                //去掉国家码后再匹配
                String countryCode = "" + (int) Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phone);
                // The plus and the code are stripped together, so "+441234" with code 44 becomes
                // "1234".
                String localNumber = phone.substring(!countryCode.equals("0") ? countryCode.length() + 1 : 1,
                        phone.length());
                Cursor c2 = db.query("hiddencontactsdetail", null,
                        "type = ? and md5Value LIKE '%" + new Md5Hasher().md5ToString(localNumber.getBytes())
                                + "%'", new String[] {String.valueOf(0)}, null, null, null);
                c2.moveToFirst();
                while (!c2.isAfterLast()) {
                    contact = getContactByIdForCurrentUser(c2.getLong(c2.getColumnIndex("hcId")), context);
                    if (contact != null) {
                        break;
                    }
                    c2.moveToNext();
                }
                c2.close();
            }
            if (contact != null) {
                Logger.debug("查询当前私密联系人来电带加号的情况是联系人的名字：", contact.getDisplayName(context));
                return contact;
            }
            Logger.debug("拦截电话", "未查到当前私密联系人");
            return contact;
        }
        Cursor c = db.query("hiddencontactsdetail", null,
                "type = ? and md5Value LIKE '%" + new Md5Hasher().md5ToString(phone.getBytes()) + "%'",
                new String[] {String.valueOf(0)}, null, null, null);
        c.getCount();
        c.moveToFirst();
        contact = null;
        while (!c.isAfterLast()) {
            contact = getContactByIdForCurrentUser(c.getLong(c.getColumnIndex("hcId")), context);
            if (contact != null) {
                break;
            }
            c.moveToNext();
        }
        c.close();
        if (contact == null) {
            //去掉国家码后再匹配
            String countryCode = "" + (int) Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phone);
            // With no plus, a code of 44 turns "441234" into "1234", and a code of "0" keeps the
            // number whole.
            String localNumber = phone.substring(!countryCode.equals("0") ? countryCode.length() : 0,
                    phone.length());
            Cursor c2 = db.query("hiddencontactsdetail", null,
                    "type = ? and md5Value LIKE '%" + new Md5Hasher().md5ToString(localNumber.getBytes()) + "%'",
                    new String[] {String.valueOf(0)}, null, null, null);
            c2.moveToFirst();
            while (!c2.isAfterLast()) {
                contact = getContactByIdForCurrentUser(c2.getLong(c2.getColumnIndex("hcId")), context);
                if (contact != null) {
                    break;
                }
                c2.moveToNext();
            }
            c2.close();
        }
        if (contact != null) {
            Logger.debug("查询当前私密联系人来电不带加号的情况是联系人的名字：", contact.getDisplayName(context));
            return contact;
        }
        Logger.debug("拦截电话", "未查到当前私密联系人");
        return contact;
    }

    //来电时查询指定用户的私密联系人
    public static Contact findContactByIncomingNumberAndAuthority(String phone, int authority, Context context) {
        if (StringUtil.isEmpty(phone) || context == null) {
            return null;
        }
        phone = PhoneNumbers.digitsOnly(phone);
        SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
        Contact contact;
        if (phone.startsWith("+")) {
            String number = phone.substring(1, phone.length());
            Logger.debug("查询当前私密联系人来电带加号的情况:", number);
            Cursor c = db.query("hiddencontactsdetail", null,
                    "type = ? and md5Value LIKE '%" + new Md5Hasher().md5ToString(number.getBytes()) + "%'",
                    new String[] {String.valueOf(0)}, null, null, null);
            c.moveToFirst();
            contact = null;
            while (!c.isAfterLast()) {
                contact = getContactByIdAndAuthority(c.getLong(c.getColumnIndex("hcId")), authority, context);
                if (contact != null) {
                    break;
                }
                c.moveToNext();
            }
            c.close();
            if (contact == null) {
                //去掉国家码后再匹配
                String countryCode = "" + (int) Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phone);
                // The offset covers the plus and the code digits, exactly as in
                // findCurrentContactByPhone.
                String localNumber = phone.substring(!countryCode.equals("0") ? countryCode.length() + 1 : 1,
                        phone.length());
                Cursor c2 = db.query("hiddencontactsdetail", null,
                        "type = ? and md5Value LIKE '%" + new Md5Hasher().md5ToString(localNumber.getBytes())
                                + "%'", new String[] {String.valueOf(0)}, null, null, null);
                c2.moveToFirst();
                while (!c2.isAfterLast()) {
                    contact = getContactByIdAndAuthority(c2.getLong(c2.getColumnIndex("hcId")), authority,
                            context);
                    if (contact != null) {
                        break;
                    }
                    c2.moveToNext();
                }
                c2.close();
            }
            if (contact != null) {
                Logger.debug("查询当前私密联系人来电带加号的情况是联系人的名字：", contact.getDisplayName(context));
                return contact;
            }
            Logger.debug("拦截电话", "未查到当前私密联系人");
            return contact;
        }
        Cursor c = db.query("hiddencontactsdetail", null,
                "type = ? and md5Value LIKE '%" + new Md5Hasher().md5ToString(phone.getBytes()) + "%'",
                new String[] {String.valueOf(0)}, null, null, null);
        c.getCount();
        c.moveToFirst();
        contact = null;
        while (!c.isAfterLast()) {
            contact = getContactByIdAndAuthority(c.getLong(c.getColumnIndex("hcId")), authority, context);
            if (contact != null) {
                break;
            }
            c.moveToNext();
        }
        c.close();
        if (contact == null) {
            //去掉国家码后再匹配
            String countryCode = "" + (int) Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phone);
            // Same offset rule as the other searches without a plus: the code length, or 0 when
            // the code is "0".
            String localNumber = phone.substring(!countryCode.equals("0") ? countryCode.length() : 0,
                    phone.length());
            Cursor c2 = db.query("hiddencontactsdetail", null,
                    "type = ? and md5Value LIKE '%" + new Md5Hasher().md5ToString(localNumber.getBytes()) + "%'",
                    new String[] {String.valueOf(0)}, null, null, null);
            c2.moveToFirst();
            while (!c2.isAfterLast()) {
                contact = getContactByIdAndAuthority(c2.getLong(c2.getColumnIndex("hcId")), authority, context);
                if (contact != null) {
                    break;
                }
                c2.moveToNext();
            }
            c2.close();
        }
        if (contact != null) {
            Logger.debug("查询当前私密联系人来电不带加号的情况是联系人的名字：", contact.getDisplayName(context));
            return contact;
        }
        Logger.debug("拦截电话", "未查到当前私密联系人");
        return contact;
    }

    /**
     * Returns the master row only when both its id and its authorityId match, otherwise null. The
     * display name joins first, middle and last with no separator at all: Ann, B and Lee give
     * "AnnBLee". numbers is left empty, and sortKey is decrypted with the row's authorityId.
     */
    public static Contact getContactByIdAndAuthority(long contactId, int authority, Context context) {
        LocalCrypto localCrypto = new LocalCrypto();
        DatabaseSchema schema = DatabaseSchema.getInstance(context);
        SQLiteDatabase db = schema.getWritableDatabase();
        StringBuffer selection = new StringBuffer();
        selection.append("id")
                .append("  = ?")
                .append(" AND ")
                .append("authorityId")
                .append("  = ?");
        Cursor cursor = db.query("hiddencontacts", null, selection.toString(),
                new String[] {"" + contactId, String.valueOf(authority)},
                null, null, null);
        Contact contact = null;

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            String firstName =
                    cursor.getString(cursor.getColumnIndex("firstName"));
            String middleName =
                    cursor.getString(cursor.getColumnIndex("middleName"));
            String lastName =
                    cursor.getString(cursor.getColumnIndex("lastName"));
            String customName =
                    cursor.getString(cursor.getColumnIndex("data1"));
            long photoId =
                    cursor.getLong(cursor.getColumnIndex("photoId"));
            int authorityId =
                    cursor.getInt(cursor.getColumnIndex("authorityId"));
            String sortKey =
                    cursor.getString(cursor.getColumnIndex("sort_key"));
            contact = new Contact();
            StringBuffer displayName = new StringBuffer();
            if (firstName != null) {
                firstName = localCrypto.decryptText(firstName, authorityId);
                displayName.append(firstName);
            }
            if (middleName != null) {
                middleName = localCrypto.decryptText(middleName, authorityId);
                displayName.append(middleName);
            }
            if (lastName != null) {
                lastName = localCrypto.decryptText(lastName, authorityId);
                displayName.append(lastName);
            }
            if (sortKey != null) {
                sortKey = localCrypto.decryptText(sortKey, authorityId);
            }
            contact.displayName = displayName.toString();
            contact.customName = customName;
            contact.numbers = new ArrayList<ContactField>();
            contact.contactId = contactId;
            contact.photoId = photoId;
            contact.isLocal = true;
            contact.sortKey = sortKey;
            contact.regionId = authorityId;
        }
        DatabaseSchema.closeCursor(db, cursor);

        return contact;
    }

    /**
     * Like getContactByIdAndAuthority, except that the authority is the current user id from
     * AppDataManager.peekInstance(), which must be non-null when this runs. A row that belongs to
     * any other authority yields null.
     */
    public static Contact getContactByIdForCurrentUser(long contactId, Context context) {
        int currentUserId = AppDataManager.peekInstance().getCurrentUserId();
        LocalCrypto localCrypto = new LocalCrypto();
        StringBuffer selection = new StringBuffer();
        selection.append("id")
                .append("  = ?")
                .append(" AND ")
                .append("authorityId")
                .append("  = ?");
        DatabaseSchema schema = DatabaseSchema.getInstance(context);
        SQLiteDatabase db = schema.getWritableDatabase();
        Cursor cursor = db.query("hiddencontacts", null, selection.toString(),
                new String[] {"" + contactId, String.valueOf(currentUserId)},
                null, null, null);
        Contact contact = null;

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            String firstName =
                    cursor.getString(cursor.getColumnIndex("firstName"));
            String middleName =
                    cursor.getString(cursor.getColumnIndex("middleName"));
            String lastName =
                    cursor.getString(cursor.getColumnIndex("lastName"));
            String customName =
                    cursor.getString(cursor.getColumnIndex("data1"));
            long photoId =
                    cursor.getLong(cursor.getColumnIndex("photoId"));
            int authorityId =
                    cursor.getInt(cursor.getColumnIndex("authorityId"));
            String sortKey =
                    cursor.getString(cursor.getColumnIndex("sort_key"));
            contact = new Contact();
            StringBuffer displayName = new StringBuffer();
            if (firstName != null) {
                firstName = localCrypto.decryptText(firstName, authorityId);
                displayName.append(firstName);
            }
            if (middleName != null) {
                middleName = localCrypto.decryptText(middleName, authorityId);
                displayName.append(middleName);
            }
            if (lastName != null) {
                lastName = localCrypto.decryptText(lastName, authorityId);
                displayName.append(lastName);
            }
            if (sortKey != null) {
                sortKey = localCrypto.decryptText(sortKey, authorityId);
            }
            contact.displayName = displayName.toString();
            contact.customName = customName;
            contact.numbers = new ArrayList<ContactField>();
            contact.contactId = contactId;
            contact.photoId = photoId;
            contact.isLocal = true;
            contact.sortKey = sortKey;
            contact.regionId = authorityId;
        }
        DatabaseSchema.closeCursor(db, cursor);

        return contact;
    }

    /**
     * Matches on id alone, so any authority is accepted. It differs from getContactById only in
     * building the display name with no space after the first name.
     */
    public static Contact getContactByIdAnyAuthority(long contactId, Context context) {
        LocalCrypto localCrypto = new LocalCrypto();
        StringBuffer selection = new StringBuffer();
        selection.append("id")
                .append("  = ?");
        DatabaseSchema schema = DatabaseSchema.getInstance(context);
        SQLiteDatabase db = schema.getWritableDatabase();
        Cursor cursor = db.query("hiddencontacts", null, selection.toString(),
                new String[] {"" + contactId}, null, null, null);
        Contact contact = null;

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            String firstName =
                    cursor.getString(cursor.getColumnIndex("firstName"));
            String middleName =
                    cursor.getString(cursor.getColumnIndex("middleName"));
            String lastName =
                    cursor.getString(cursor.getColumnIndex("lastName"));
            String customName =
                    cursor.getString(cursor.getColumnIndex("data1"));
            long photoId =
                    cursor.getLong(cursor.getColumnIndex("photoId"));
            int authorityId =
                    cursor.getInt(cursor.getColumnIndex("authorityId"));
            String sortKey =
                    cursor.getString(cursor.getColumnIndex("sort_key"));
            contact = new Contact();
            StringBuffer displayName = new StringBuffer();
            if (firstName != null) {
                firstName = localCrypto.decryptText(firstName, authorityId);
                displayName.append(firstName);
            }
            if (middleName != null) {
                middleName = localCrypto.decryptText(middleName, authorityId);
                displayName.append(middleName);
            }
            if (lastName != null) {
                lastName = localCrypto.decryptText(lastName, authorityId);
                displayName.append(lastName);
            }
            if (sortKey != null) {
                sortKey = localCrypto.decryptText(sortKey, authorityId);
            }
            contact.displayName = displayName.toString();
            contact.customName = customName;
            contact.numbers = new ArrayList<ContactField>();
            contact.contactId = contactId;
            contact.photoId = photoId;
            contact.isLocal = true;
            contact.sortKey = sortKey;
            contact.regionId = authorityId;
        }
        DatabaseSchema.closeCursor(db, cursor);

        return contact;
    }

    /**
     * Returns the row only when its authorityId differs from the current user id, so the current
     * user's own contacts give null. This is the filter the other-user incoming-call search relies
     * on.
     */
    public static Contact getContactByIdExcludingAuthority(long contactId, Context context) {
        int currentUserId = AppDataManager.peekInstance().getCurrentUserId();
        LocalCrypto localCrypto = new LocalCrypto();
        StringBuffer selection = new StringBuffer();
        selection.append("id")
                .append("  = ?")
                .append(" AND ")
                .append("authorityId")
                .append("  != ?");
        DatabaseSchema schema = DatabaseSchema.getInstance(context);
        SQLiteDatabase db = schema.getWritableDatabase();
        Cursor cursor = db.query("hiddencontacts", null, selection.toString(),
                new String[] {"" + contactId, String.valueOf(currentUserId)},
                null, null, null);
        Contact contact = null;

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            String firstName =
                    cursor.getString(cursor.getColumnIndex("firstName"));
            String middleName =
                    cursor.getString(cursor.getColumnIndex("middleName"));
            String lastName =
                    cursor.getString(cursor.getColumnIndex("lastName"));
            String customName =
                    cursor.getString(cursor.getColumnIndex("data1"));
            long photoId =
                    cursor.getLong(cursor.getColumnIndex("photoId"));
            int authorityId =
                    cursor.getInt(cursor.getColumnIndex("authorityId"));
            String sortKey =
                    cursor.getString(cursor.getColumnIndex("sort_key"));
            contact = new Contact();
            StringBuffer displayName = new StringBuffer();
            if (firstName != null) {
                firstName = localCrypto.decryptText(firstName, authorityId);
                displayName.append(firstName);
            }
            if (middleName != null) {
                middleName = localCrypto.decryptText(middleName, authorityId);
                displayName.append(middleName);
            }
            if (lastName != null) {
                lastName = localCrypto.decryptText(lastName, authorityId);
                displayName.append(lastName);
            }
            if (sortKey != null) {
                sortKey = localCrypto.decryptText(sortKey, authorityId);
            }

            contact.displayName = displayName.toString();
            contact.customName = customName;
            contact.numbers = new ArrayList<ContactField>();
            contact.contactId = contactId;
            contact.photoId = photoId;
            contact.isLocal = true;
            contact.sortKey = sortKey;
            contact.regionId = authorityId;
        }
        DatabaseSchema.closeCursor(db, cursor);

        return contact;
    }

    /**
     * Reports whether at least one master row belongs to the authority. The int is written
     * straight into the SQL text, and "limit 1" caps the count at one row. The cursor is closed
     * first in the finally block, then the database is handed back only if it is still open.
     */
    public static boolean hasContactWithAuthority(Context context, int authority) {
        boolean isSuccess = false;
        DatabaseSchema databaseSchema = DatabaseSchema.getInstance(context);
        SQLiteDatabase database = databaseSchema.getWritableDatabase();
        Cursor cur = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("select ")
                    .append("id")
                    .append(" from ")
                    .append("hiddencontacts")
                    .append(" where ")
                    .append("authorityId")
                    .append(" = ").append(authority + " limit 1 ");
            cur = database.rawQuery(sql.toString(), null);
            if (cur.getCount() > 0) {
                isSuccess = true;
            }
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
            if (database != null && database.isOpen()) {
                DatabaseSchema.closeCursor(database, null);
            }
        }

        return isSuccess;
    }

    /**
     * Writes each entry's uploadState into data2 of the row whose id is its contactId, all inside
     * one transaction. Null entries are skipped, and ids with no row change nothing. The method
     * returns at once for a null context or a null or empty list. Any Throwable is logged, not
     * rethrown, and the batch is then ended without being marked successful.
     */
    public static void updateAutoUploadInfo(Context context, ArrayList<AutoUploadInfo> list) {
        if (context == null || list == null || list.isEmpty()) {
            return;
        }
        String sql = "update hiddencontacts set data2=? where id=?";
        DatabaseSchema databaseSchema = DatabaseSchema.getInstance(context);
        SQLiteDatabase database = databaseSchema.getWritableDatabase();
        database.beginTransaction();
        try {
            for (AutoUploadInfo info : list) {
                if (info == null) {
                    continue;
                }
                // uploadState is bound as a number. The authority loaders later read data2 back
                // with Long.parseLong into modifiedTime, so it must stay numeric.
                database.execSQL(sql, new Object[] {info.uploadState, info.contactId});
            }
            database.setTransactionSuccessful();
        } catch (Throwable t) {
            Logger.error(HiddenContactDao2.class.getSimpleName(), "updateAutoUploadInfo error");
        } finally {
            // endTransaction commits only when setTransactionSuccessful ran; after an error it
            // rolls back every update in the batch.
            database.endTransaction();
        }
    }

    /**
     * Sets data2 to the empty string for one id, the same reset updateContact applies, so the
     * authority loaders then report modifiedTime 0 for that contact. A null context returns
     * without opening the database.
     */
    public static void resetAutoUploadInfo(Context context, long contactId) {
        if (context == null) {
            return;
        }
        String sql = "update hiddencontacts set data2=? where id=?";
        DatabaseSchema databaseSchema = DatabaseSchema.getInstance(context);
        SQLiteDatabase database = databaseSchema.getWritableDatabase();
        database.execSQL(sql, new Object[] {"", contactId});
    }
}
