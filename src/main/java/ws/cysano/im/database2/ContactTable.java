/*
 * Stores and reads contact records for an account across two databases obtained from
 * DatabaseManager: the friend database holds simplecontacts and contacts rows, and the circle
 * database holds hiddencontacts and hiddencontactsdetail rows. Each method runs its query, insert
 * or delete, then hands the database back through DatabaseManager.closeCursor before returning.
 * Inserting a hidden contact first calls isHiddenContact and, on a match, deleteHiddenContact, so
 * the new row replaces any earlier one for that contact id. Text fields are passed through
 * LocalFileCrypto or LocalCryptoManager, keyed by the contact's regionId, before they are stored.
 */
package ws.cysano.im.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import ws.cysano.im.model.chat.BidirectionalMap;
import ws.cysano.im.model.backup.ContactLabels;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactField;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.local_crypto.cipher.LocalCryptoManager;
import ws.cysano.im.model.local_crypto.cipher.LocalFileCrypto;
import ws.cysano.im.util.ContactLabelMaps;
import ws.cysano.im.util.StringUtil;

public class ContactTable {
    /**
     * Returns false when either argument is null, when the friend database is unavailable, or when
     * the insert throws. A true result only means db.insert returned without throwing, and
     * SQLiteDatabase.insert reports a constraint failure by returning -1 rather than by raising an
     * exception.
     */
    public static boolean insertSimpleContact(Context ctx, Contact simpleContact, String accountName) {
        if (simpleContact == null || ctx == null) {
            return false;
        }
        ContentValues args = new ContentValues();

        args.put("SimpleContact_field1", simpleContact.contactId);
        LocalFileCrypto crypto = new LocalFileCrypto();
        // The display name is encrypted with the regionId's decimal string as the key argument, so
        // regionId 7 gives "7". Field5 stores that same regionId next to it.
        String content = crypto.encryptTextWithKey(simpleContact.displayName, String.valueOf(simpleContact.regionId));
        args.put("SimpleContact_field2", content);
        args.put("SimpleContact_field5", simpleContact.regionId);
        // Field6 stores a flag, not the time: 1 when createdTime is positive, and 0 when it is
        // zero or negative.
        args.put("SimpleContact_field6", simpleContact.createdTime > 0 ? 1 : 0);
        args.put("SimpleContact_field8", simpleContact.modifiedTime);
        args.put("SimpleContact_field15", simpleContact.customName);

        // Source is only put when it is non-empty, so an empty or missing source leaves field4 to
        // the column's default.
        if (!StringUtil.isEmpty(simpleContact.source)) {
            args.put("SimpleContact_field4", simpleContact.source);
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getFriendDatabase(accountName);
        if (db == null) {
            return false;
        }

        try {
            db.insert("simplecontacts", null, args);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Passing null as the cursor releases only the database, and this runs on both the
            // success path and the exception path.
            DatabaseManager.closeCursor(db, null);
        }
    }

    /**
     * Matches the id column against a bound argument, and any row count of one or more yields
     * true. The context parameter is not read.
     */
    public static boolean isHiddenContact(Context context, String accountName, long id) {
        SQLiteDatabase db = DatabaseManager.getInstance().getCircleDatabase(accountName);

        StringBuffer selection = new StringBuffer();
        selection.append("id").append("  = ? ");
        Cursor c = db.query("hiddencontacts", null, selection.toString(), new String[]{id + ""}, null, null, null);

        if ((c != null) && (c.getCount() >= 1)) {
            DatabaseManager.closeCursor(db, c);
            return true;
        }

        DatabaseManager.closeCursor(db, c);
        return false;
    }

    /**
     * Removes the contact's row from hiddencontacts and its detail rows from hiddencontactsdetail,
     * which are linked through hcId. The two deletes are not wrapped in a transaction, and true is
     * returned whenever context is non-null.
     */
    public static boolean deleteHiddenContact(long contactId, Context context, String accountName) {
        if (context == null) {
            return false;
        }
        SQLiteDatabase db = DatabaseManager.getInstance().getCircleDatabase(accountName);
        StringBuffer where1 = new StringBuffer();
        where1.append("id").append("  = ?");
        db.delete("hiddencontacts", where1.toString(), new String[]{String.valueOf(contactId)});

        StringBuffer where2 = new StringBuffer();
        where2.append("hcId").append("  = ?");
        db.delete("hiddencontactsdetail", where2.toString(), new String[]{String.valueOf(contactId)});

        DatabaseManager.closeCursor(db, null);
        return true;
    }

    public static boolean insertHiddenContact(Context ctx, Contact hiddenContact, String accountName) {
        if (hiddenContact == null || ctx == null) {
            return false;
        }
        // Deleting an existing hidden entry first means the insert below replaces it instead of
        // adding a second row with the same id.
        if (isHiddenContact(ctx, accountName, hiddenContact.contactId)) {
            deleteHiddenContact(hiddenContact.contactId, ctx, accountName);
        }

        ContentValues args = new ContentValues();
        String nickName = null;
        String accountNameStr = null;

        args.put("id", hiddenContact.contactId);

        LocalCryptoManager crypto = new LocalCryptoManager();
        // Nickname and accountName are rewrapped for the contact's regionId and stored in the
        // firstName and lastName columns respectively.
        nickName = crypto.rewrapStringForId(hiddenContact.nickname, hiddenContact.regionId);
        accountNameStr = crypto.rewrapStringForId(hiddenContact.accountName, hiddenContact.regionId);
        args.put("firstName", nickName);
        args.put("lastName", accountNameStr);
        args.put("authorityId", hiddenContact.regionId);
        args.put("data2", hiddenContact.modifiedTime);
        args.put("data1", hiddenContact.customName);

        SQLiteDatabase db = DatabaseManager.getInstance().getCircleDatabase(accountName);
        if (db == null) {
            return false;
        }

        try {
            db.insert("hiddencontacts", null, args);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            DatabaseManager.closeCursor(db, null);
        }
    }

    /**
     * Reads every simplecontacts row into a Contact, with no filter and no ordering. Field2 is
     * copied into nickname exactly as stored, without decryption, and field6 and field4 are not
     * read back.
     */
    public static ContactList loadSimpleContacts(Context ctx, String accountName) {
        ContactList contactList = new ContactList();
        SQLiteDatabase db = DatabaseManager.getInstance().getFriendDatabase(accountName);

        String sql = "select * from simplecontacts";
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            Contact simpleContact = new Contact();
            simpleContact.contactId = c.getInt(c.getColumnIndex("SimpleContact_field1"));
            simpleContact.modifiedTime = c.getInt(c.getColumnIndex("SimpleContact_field8"));
            simpleContact.nickname = c.getString(c.getColumnIndex("SimpleContact_field2"));
            simpleContact.accountName = c.getString(c.getColumnIndex("SimpleContact_field3"));
            simpleContact.regionId = c.getInt(c.getColumnIndex("SimpleContact_field5"));
            simpleContact.customName = c.getString(c.getColumnIndex("SimpleContact_field15"));

            contactList.add(simpleContact);
        }

        DatabaseManager.closeCursor(db, c);
        return contactList;
    }

    /**
     * Writes one contacts row inside a transaction. The numeric type and subType are turned into
     * label names through the maps from ContactLabels and through the first entry of
     * ContactLabelMaps.getContactTypeKeys.
     */
    public static boolean insertContact(ContactField CF, Context context, String accountName) {
        SQLiteDatabase db = null;
        if (context == null) {
            return false;
        }
        db = DatabaseManager.getInstance().getFriendDatabase(accountName);
        db.beginTransaction();
        try {
            ContentValues args = new ContentValues();

            Map<Integer, BidirectionalMap> CATEGORY_MAP = ContactLabels.getContactLabels(context);
            BidirectionalMap CT_MAP = (BidirectionalMap) ContactLabelMaps.getContactTypeKeys(context).get(0);

            args.put("Contact_field1", CF.id);
            if (CATEGORY_MAP == null) {
                return false;
            }
            // A type missing from the category map skips the insert and leaves the transaction
            // unmarked, so endTransaction commits nothing; the method still returns true in that
            // case.
            if (CATEGORY_MAP.containsKey(Integer.valueOf(CF.type))) {
                BidirectionalMap ctype_sub = CATEGORY_MAP.get(Integer.valueOf(CF.type));
                String categoryKey = CT_MAP.getNameById(Integer.valueOf(CF.type));
                String typeKey = ctype_sub.getNameById(Integer.valueOf(CF.subType));
                args.put("Contact_field2", categoryKey);
                args.put("Contact_field3", typeKey);
                args.put("Contact_field4", CF.value);

                db.insert("contacts", null, args);

                // Success is marked only after the insert, so an exception from the insert rolls
                // the transaction back in the finally block.
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }

        return true;
    }
}
