/*
 * Reads and creates rows in the friend database's passwordGroup table. insertPasswordGroup takes
 * its id from getNextPasswordGroupId, which is one above the current maximum of field1, and then
 * inserts the row with that id in its own transaction. loadPasswordGroups filters on field4 and
 * returns only the field1 ids.
 */
package ws.cysano.im.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ws.cysano.im.database3.DatabaseSchema;
import ws.cysano.im.ui.passwordmanager.bean.PasswordState;

public class PasswordGroupTable {
    /**
     * CreateTime is bound as its decimal string against field4, and each matching row contributes
     * only its field1 value.
     */
    public static ArrayList<PasswordState> loadPasswordGroups(int createTime, Context context, String accountName) {
        ArrayList<PasswordState> passwordStateList = new ArrayList<PasswordState>();
        SQLiteDatabase db = DatabaseManager.getInstance().getFriendDatabase(accountName);
        StringBuffer selection = new StringBuffer();
        selection.append("select * from ").append("passwordGroup").append(" where ").append("passwordGroup_field4").append(" = ? ");
        Cursor c = db.rawQuery(selection.toString(), new String[]{String.valueOf(createTime)});
        while (c.moveToNext()) {
            PasswordState ps = new PasswordState();
            ps.value = c.getInt(c.getColumnIndex("passwordGroup_field1"));
            passwordStateList.add(ps);
        }
        DatabaseManager.closeCursor(db, c);
        return passwordStateList;
    }

    /**
     * Returns the current maximum of field1 plus one, so a maximum of 4 gives 5. The result stays
     * -1 if the query throws before a row is read.
     */
    private static final int getNextPasswordGroupId(Context context, String accountName) {
        int id = -1;

        SQLiteDatabase db = DatabaseManager.getInstance().getFriendDatabase(accountName);
        Cursor c = null;

        try {
            c = db.rawQuery("select max(passwordGroup_field1) from passwordGroup", null);
            if (c == null) {
                id = 1;
                return id;
            }

            if (c.moveToNext()) {
                id = c.getInt(0) + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleanup here uses DatabaseSchema.closeCursor rather than the DatabaseManager
            // version.
            DatabaseSchema.closeCursor(db, c);
        }

        return id;
    }

    public static int insertPasswordGroup(Context context, String accountName, String title, int shareFlag) {
        // The id is computed before the insert's transaction opens. When that lookup gives -1, the
        // row is still inserted with -1 and -1 is returned.
        int passwordGroupId = getNextPasswordGroupId(context, accountName);
        SQLiteDatabase db = DatabaseManager.getInstance().getFriendDatabase(accountName);
        if (db == null) {
            return -1;
        }
        db.beginTransaction();
        try {
            ContentValues args = new ContentValues();
            args.put("passwordGroup_field1", passwordGroupId);
            // Field2 gets an empty string and field3 is not written. The title goes into field4,
            // the column that loadPasswordGroups filters on.
            args.put("passwordGroup_field2", "");
            args.put("passwordGroup_field4", title);
            // Any shareFlag other than 1 is stored as 0.
            if (shareFlag == 1) {
                args.put("passwordGroup_field5", 1);
            } else {
                args.put("passwordGroup_field5", 0);
            }
            db.insert("passwordGroup", null, args);
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }
        // The computed id is returned whether or not the row was written.
        return passwordGroupId;
    }
}
