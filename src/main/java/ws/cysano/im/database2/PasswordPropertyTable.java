/*
 * Reads and writes rows of the passwordProperty table, each tied to a password id stored in
 * field1. getPasswordItems turns the rows for one password id into PasswordItem objects.
 * addPasswordItem builds one row from a PasswordItem: it takes the category from
 * PasswordTypeMapper and passes the title and content through LocalCryptoManager.unwrapString with
 * the given token before storing them. getMaxItemIndex supplies only the return value of
 * addPasswordItem; the row's own field3 comes from the item.
 */
package ws.cysano.im.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ws.cysano.im.passwordtype.PasswordTypeMapper;
import ws.cysano.im.model.local_crypto.cipher.LocalCryptoManager;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;

public class PasswordPropertyTable {

    /**
     * No rows are filtered out. level is not read from the row: every item gets baseCategory + 1.
     * field3 fills both index and originalIndex, so the two start equal.
     */
    public static ArrayList<PasswordItem> getPasswordItems(Context context, String circleDbName, int passwordId,
                                                             int isGetFavoriteOnly, int baseCategory) {
        ArrayList<PasswordItem> items = new ArrayList<PasswordItem>();
        SQLiteDatabase database = DatabaseManager.getInstance().getFriendDatabase(circleDbName);
        Cursor cursor = database.rawQuery(
                new StringBuffer().append("select * from ")
                        .append("passwordProperty").append(" where ")
                        .append("passwordProperty_field1").append(" = ? ")
                        .toString(),
                new String[]{""+passwordId});
        while (cursor.moveToNext()) {
            PasswordItem item = new PasswordItem();
            item.title = (cursor.getString(cursor.getColumnIndex("passwordProperty_field5")));
            item.content = (cursor.getString(cursor.getColumnIndex("passwordProperty_field6")));
            item.category = (cursor.getInt(cursor.getColumnIndex("passwordProperty_field4")));
            item.level = baseCategory + 1;
            
            item.index = (cursor.getInt(cursor.getColumnIndex("passwordProperty_field3")));
            item.originalIndex = (cursor.getInt(cursor.getColumnIndex("passwordProperty_field3")));
            
            // favorite is set only when favorites were requested and the stored index is exactly
            // 1. For example, with isGetFavoriteOnly 1, a field3 of 1 gives favorite 1, while a
            // field3 of 2 leaves PasswordItem's default.
            if (isGetFavoriteOnly == 1 && item.index == 1) {
                item.favorite = 1;
            }
            items.add(item);
        }
        DatabaseManager.closeCursor(database, cursor);
        return items;
    }
    
    /**
     * Returns one more than the largest field3 in the whole table, not per password. A null cursor
     * returns 1, and an exception leaves the result at -1.
     */
    private static final int getMaxItemIndex(Context context, String circleDbName) {
        int itemIndex = -1;
        SQLiteDatabase database = DatabaseManager.getInstance().getFriendDatabase(circleDbName);
        String sql = "select max(passwordProperty_field3) from passwordProperty";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
            if (cursor == null) {
                return 1;
            }
            while (cursor.moveToNext()) {
                itemIndex = cursor.getInt(0);
                ++itemIndex;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(database, cursor);
        }
        return itemIndex;
    }
    
    
    /**
     * Returns the next table-wide index computed before the insert, not the field3 value written.
     * Returns -1 when there is no database or when an exception rolls the insert back.
     */
    public static int addPasswordItem(Context context, String circleDbName, int passwordId,
                                     PasswordItem item, boolean isDefaultPassword, String passwordToken) {
        // This is computed before the null check and outside the transaction.
        int itemIndex = getMaxItemIndex(context, circleDbName);
        SQLiteDatabase database = DatabaseManager.getInstance().getFriendDatabase(circleDbName);
        if (database == null) {
            return -1;
        }
        database.beginTransaction();
        try {
            ContentValues map = new ContentValues();
            
            map.put("passwordProperty_field1", passwordId);
            
            map.put("passwordProperty_field2", 1);
            
            // An item flagged for update keeps its index; any other item is stored one past it.
            // For example, index 4 is stored as 4 when isUpdate is 1, and as 5 otherwise.
            if (item.isUpdate == 1) {
                map.put("passwordProperty_field3", item.index);
            } else {
                map.put("passwordProperty_field3", item.index + 1);
            }
            int category = PasswordTypeMapper.getCategory(item);
            map.put("passwordProperty_field4", category);
            
            LocalCryptoManager passwordCrypto = new LocalCryptoManager();
            // If unwrapping throws, the catch block sets the result to -1 and no row is committed.
            String title = passwordCrypto.unwrapString(item.title, passwordToken);
            String content = passwordCrypto.unwrapString(item.content, passwordToken);
            
            map.put("passwordProperty_field5",title);
            map.put("passwordProperty_field6", content);
            
            map.put("passwordProperty_field7", 0);
            
            // field8 is 1 only for password id 1 when it is marked as the default password.
            if( ( passwordId == 1 ) && ( isDefaultPassword ) )
            {
                map.put("passwordProperty_field8", 1);
            }
            else
            {
                map.put("passwordProperty_field8", 0);
            }
            
            // field9 is 1 only when the mapped category is 3.
            if( category == 3 )
            {
                map.put("passwordProperty_field9", 1);
            }
            else
            {
                map.put("passwordProperty_field9", 0);
            }
            
            database.insert("passwordProperty", null, map);
            // If an exception skips this line, endTransaction in the finally block rolls the
            // insert back instead of committing it.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            itemIndex = -1;
        } finally {
            database.endTransaction();
            DatabaseManager.closeCursor(database, null);
        }
        return itemIndex;
    }
}
