/*
 * Stores per-chat AES keys in the aesKeyChain table of the database DatabaseSchema opens. Each row
 * holds a chat id, the key bytes and an authority id, which map to StoredKey's data and version
 * fields. Keys can be inserted, deleted by chat id or by authority id, loaded one at a time by
 * chat id, or loaded all together into a map keyed by chat id. Every method fetches a writable
 * database through DatabaseSchema and passes it to DatabaseSchema.closeCursor once its statement
 * has run.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import ws.cysano.im.model.crypto2.StoredKey;
import ws.cysano.im.util.StringUtil;

public class AesKeyChainTable
{

    public static boolean insertKey(String chatId, StoredKey key, Context context)
    {
        boolean resultSuccess = false;

        // Returns false without touching the database when chatId is empty or key or context is
        // null. Otherwise it returns true once the insert is issued, whatever row id insert
        // reports.
        if (!StringUtil.isEmpty(chatId) && key != null && context != null)
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put("chatId", chatId);
            contentValues.put("keyBytes", key.data);
            contentValues.put("authorityId", key.version);
            // getInstance is called before the static helper field is read, and the other methods
            // here that use helper keep the same order.
            DatabaseSchema.getInstance(context);
            SQLiteDatabase chatDatabase = DatabaseSchema.helper.getWritableDatabase();
            chatDatabase.insert("aesKeyChain", null, contentValues);
            DatabaseSchema.closeCursor(chatDatabase, null);
            resultSuccess = true;
        }
        return resultSuccess;
    }

    public static void deleteByChatId(String chatId, Context context)
    {
        DatabaseSchema databaseSchema = DatabaseSchema.getInstance(context);
        SQLiteDatabase chatDatabase = databaseSchema.getWritableDatabase();
        // The chat id is passed as a bind argument rather than placed in the SQL text.
        chatDatabase.execSQL("delete from aesKeyChain where chatId = ?",
                new String[]
                { chatId });
        DatabaseSchema.closeCursor(chatDatabase, null);
    }

    /**
     * Removes every key whose authorityId matches, across all chats.
     */
    public static void deleteByAuthorityId(String authorityId, Context context)
    {
        DatabaseSchema databaseSchema = DatabaseSchema.getInstance(context);
        SQLiteDatabase chatDatabase = databaseSchema.getWritableDatabase();
        chatDatabase.execSQL("delete from aesKeyChain where authorityId = ?",
                new String[]
                { authorityId });
        DatabaseSchema.closeCursor(chatDatabase, null);
    }

    public static HashMap<String, StoredKey> loadAllKeys(Context context)
    {
        DatabaseSchema.getInstance(context);
        SQLiteDatabase chatDatabase = DatabaseSchema.helper.getWritableDatabase();
        StringBuffer sb = new StringBuffer();
        sb.append("select * from aesKeyChain");
        Cursor cursor = chatDatabase.rawQuery(sb.toString(), null);
        // An empty table yields an empty map, never null.
        HashMap<String, StoredKey> keysMap = new HashMap<String, StoredKey>();
        if (cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                String chatId = cursor.getString(cursor.getColumnIndex("chatId"));
                // authorityId is read as an int and stored as the key's version.
                int auth = cursor.getInt(cursor.getColumnIndex("authorityId"));
                byte[] key = cursor.getBlob(cursor.getColumnIndex("keyBytes"));
                // Rows with an empty chat id or a null key blob are skipped. If two rows share a
                // chat id, the row read later replaces the earlier one in the map.
                if (StringUtil.isEmpty(chatId) || key == null)
                {
                    continue;
                }

                StoredKey storeKey = new StoredKey();
                storeKey.version = auth;
                storeKey.data = key;

                keysMap.put(chatId, storeKey);
            }
        }
        DatabaseSchema.closeCursor(chatDatabase, cursor);
        return keysMap;
    }

    public static StoredKey loadKey(String ownerId, Context context)
    {
        StoredKey storeKey = null;
        if (!StringUtil.isEmpty(ownerId))
        {
            DatabaseSchema.getInstance(context);
            SQLiteDatabase chatDatabase = DatabaseSchema.helper.getWritableDatabase();
            StringBuffer sb = new StringBuffer();
            sb.append("select * from aesKeyChain where chatId = ? ");
            Cursor cursor = chatDatabase.rawQuery(sb.toString(), new String[] { ownerId });

            // The break ends the loop after its first pass, so only the first matching row is
            // used. Null is returned when ownerId is empty, when no row matches, or when that
            // row's key blob is null.
            while (cursor.moveToFirst())
            {
                int auth = cursor.getInt(cursor.getColumnIndex("authorityId"));
                byte[] keyBytes = cursor.getBlob(cursor.getColumnIndex("keyBytes"));
                if (keyBytes != null)
                {
                    storeKey = new StoredKey();
                    storeKey.version = auth;
                    storeKey.data = keyBytes;
                }
                break;
            }
            DatabaseSchema.closeCursor(chatDatabase, cursor);
        }
        return storeKey;
    }

}
