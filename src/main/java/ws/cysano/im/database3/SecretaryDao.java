/*
 * Reads and writes rows of the "secretary" SQLite table, whose message text is stored encrypted
 * through LocalCrypto and decrypted on read. Queries scope rows to the current user through
 * buildPre1Condition, which also admits every row of type 181 regardless of owner. The
 * latest-message and list queries further require pre2 to be 0 or null. Each method takes the
 * writable database from the DatabaseSchema singleton and runs a single statement. Reading methods
 * catch every Throwable and fall back to a zero count, an empty message or an empty list; a null
 * Context yields the same fallbacks.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.ui.chat.date.DateTimeUtil;
import ws.cysano.im.ui.chat.secretary.SecretaryMessage;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.StringUtil;

public class SecretaryDao {

    /**
     * Builds the ownership filter: rows whose pre1 equals the given user id, plus every row of
     * type 181 whatever its owner. For pre1 = 42 the text is "( (pre1 = 42 ) or ( type = 181 ))".
     * The outer parentheses keep the or from binding to conditions joined with and.
     */
    private static String buildPre1Condition(int pre1) {
        return "( (pre1 = " + pre1 + " ) "
                + "or" + " ( type = 181"
                + " )" + ")";
    }

    /**
     * Matches rows whose pre2 is 0 or null, which leaves out the rows with pre2 = -1 that
     * countPre2PendingSecretary counts.
     */
    private static String buildPre2Condition() {
        return " (pre2 = 0 or pre2 is null ) ";
    }

    /**
     * count unread Secretary message
     *
     * @param context context
     * @return 0 on error
     */
    public static int countUnreadSecretary(Context context) {
        int result = 0;

        if (context != null) {
            SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
            // State 0 marks an unread row. Only the ownership filter applies here, without the
            // pre2 or type 125 filters, so the count can include rows that listSecretary does not
            // return.
            String rawQuery = "select count(0) from secretary where state = 0 and "
                    + buildPre1Condition(AppDataManager.peekInstance().getCurrentUserId());
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(rawQuery, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                DatabaseSchema.closeCursor(db, cursor);
            }
        }
        return result;
    }

    /**
     * count Secretary messages whose pre2 is -1
     *
     * @param context context
     * @return 0 on error
     */
    public static int countPre2PendingSecretary(Context context) {
        int result = 0;

        if (context != null) {
            SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
            // Counts rows set aside with pre2 = -1 that belong to the current user or have type
            // 181; the buildPre2Condition filter hides such rows from getLatestSecretary and
            // listSecretary.
            String rawQuery = "select count(0) from secretary where pre2 = -1 and " +
                    buildPre1Condition(AppDataManager.peekInstance().getCurrentUserId());
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(rawQuery, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                DatabaseSchema.closeCursor(db, cursor);
            }
        }
        return result;
    }

    // select the latest secretary message from database
    public static SecretaryMessage getLatestSecretary(Context context) {
        // Created before the query and returned even when no row matches or the query throws, so
        // callers get an unfilled message, never null.
        SecretaryMessage sc = new SecretaryMessage();

        if (context != null) {
            SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
            StringBuilder sb = new StringBuilder();
            sb.append("select ");
            sb.append("id").append(",");
            sb.append("content").append(",");
            sb.append("level").append(",");
            sb.append("sender").append(",");
            sb.append("state").append(",");
            sb.append("time").append(",");
            sb.append("type");
            sb.append(" from ").append("secretary");
            sb.append(" where ").append(buildPre1Condition(AppDataManager.peekInstance().getCurrentUserId()));
            sb.append(" and " + buildPre2Condition());
            // When AppPackageUtil.isCmnApp reports true, rows of type 125 are excluded.
            if (AppPackageUtil.isCmnApp(context)) {
                sb.append(" and (").append("type").append(" != ").append(125).append(")");
            }
            // Newest first by the stored time text, keeping a single row.
            sb.append(" order by ").append("time").append(" desc").append(" limit 1");
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sb.toString(), null);
                if (cursor != null && cursor.moveToFirst()) {
                    LocalCrypto localCrypto = new LocalCrypto();
                    sc.id = cursor.getLong(cursor.getColumnIndex("id"));
                    String encryptedContent = cursor.getString(cursor.getColumnIndex("content"));
                    if (encryptedContent != null) {
                        encryptedContent = localCrypto.decryptText(encryptedContent);
                    }
                    // A null column and a null decryption result both become an empty string.
                    if (encryptedContent == null) {
                        sc.content = "";
                    } else {
                        sc.content = encryptedContent;
                    }

                    // Columns map to fields under other names: sender to category, level to
                    // priority, state to status and type to buttonType.
                    sc.category = cursor.getInt(cursor.getColumnIndex("sender"));
                    sc.priority = cursor.getInt(cursor.getColumnIndex("level"));
                    sc.time = cursor.getString(cursor.getColumnIndex("time"));
                    sc.status = cursor.getInt(cursor.getColumnIndex("state"));
                    sc.buttonType = cursor.getInt(cursor.getColumnIndex("type"));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return sc;
    }

    public static boolean updateSecretaryState(Context context, SecretaryMessage sm) {
        boolean result = false;

        if (context != null && sm != null) {
            SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("state", sm.status);
            // Only the state column is written, matched by id. True is returned whenever context
            // and sm are non-null, even if no row has that id.
            db.update("secretary", values, "id=" + sm.id, null);
            DatabaseSchema.closeCursor(db, null);
            result = true;
        }
        return result;
    }

    public static boolean updateSecretaryField(Context context, long id, int updateValue, String fieldName) {
        boolean result = false;

        if (context != null) {
            SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            // fieldName is used as a column name of the secretary table, so it must name an
            // existing column. The result is true regardless of how many rows matched.
            values.put(fieldName, updateValue);
            db.update("secretary", values, "id=" + id, null);
            DatabaseSchema.closeCursor(db, null);
            result = true;
        }
        return result;
    }

    public static boolean markAllSecretaryRead(Context context) {
        boolean result = true;

        if (context == null) {
            result = false;
        } else {
            SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("state", 1);
            // Flips every unread row to read across all users, with no ownership filter; the
            // result is false only for a null context.
            db.update("secretary", values, "state=0", null);
            DatabaseSchema.closeCursor(db, null);
        }
        return result;
    }

    public static boolean deleteAllSecretary(Context context) {
        boolean result = false;
        if (context != null) {
            SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
            int count = db.delete("secretary", null, null);
            DatabaseSchema.closeCursor(db, null);
            // An empty table deletes nothing and yields false.
            if (count > 0) {
                result = true;
            }
        }
        return result;
    }

    public static long insertSecretary(Context context, final String content, int level, int type, int buttonType, String subTitle) {
        // Returns the new row id, or -1 for a null context, empty content or a failed insert.
        long result = -1;

        if (context != null && !StringUtil.isEmpty(content)) {
            SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();

            String encrypteContent = new LocalCrypto().encryptText(content);
            // If encryption returns null, an empty string is stored, which later reads back as
            // empty content.
            if (encrypteContent == null) {
                encrypteContent = "";
            }
            ContentValues values = new ContentValues();
            values.put("content", encrypteContent);
            // The type argument lands in the sender column and buttonType in the type column,
            // mirroring the read mapping in getLatestSecretary.
            values.put("sender", type);
            values.put("level", level);
            values.put("state", 0);
            values.put("time", DateTimeUtil.getCurrentDateTime());
            values.put("type", buttonType);
            values.put("pre1", AppDataManager.peekInstance().getCurrentUserId());
            // Only these seven button types store subTitle in pre5; for any other type the
            // argument is ignored.
            if (105 == buttonType
                    || 106 == buttonType
                    || 109 == buttonType
                    || 110 == buttonType
                    || 111 == buttonType
                    || 112 == buttonType
                    || 113 == buttonType) {
                values.put("pre5", subTitle);
            }

            result = db.insert("secretary", null, values);

            DatabaseSchema.closeCursor(db, null);
        }
        return result;
    }

    public static ArrayList<SecretaryMessage> listSecretary(Context context) {
        // Returned empty, never null, on a null context, no matching rows or a thrown error. Rows
        // read before an error stay in the list.
        ArrayList<SecretaryMessage> messageList = new ArrayList<SecretaryMessage>();
        if (context != null) {

            SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();

            StringBuilder sb = new StringBuilder();
            sb.append("select ");
            sb.append("id").append(",");
            sb.append("content").append(",");
            sb.append("level").append(",");
            sb.append("sender").append(",");
            sb.append("state").append(",");
            sb.append("time").append(",");
            sb.append("pre5").append(",");
            sb.append("type");
            sb.append(" from ").append("secretary");
            sb.append(" where ").append(buildPre1Condition(AppDataManager.peekInstance().getCurrentUserId()));
            sb.append(" and " + buildPre2Condition());
            if (AppPackageUtil.isCmnApp(context)) {
                sb.append(" and (").append("type").append(" != ").append(125).append(")");
            }

            // Same filters as getLatestSecretary but with no order by clause, so rows come back in
            // whatever order SQLite yields them.
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sb.toString(), null);
                if (cursor != null) {
                    // One LocalCrypto instance decrypts every row of the cursor.
                    LocalCrypto localCrypto = new LocalCrypto();
                    while (cursor.moveToNext()) {
                        SecretaryMessage sc = new SecretaryMessage();
                        sc.id = cursor.getLong(cursor.getColumnIndex("id"));
                        String encryptedContent = cursor.getString(cursor.getColumnIndex("content"));
                        if (encryptedContent != null) {
                            encryptedContent = localCrypto.decryptText(encryptedContent);
                        }
                        if (encryptedContent == null) {
                            sc.content = "";
                        } else {
                            sc.content = encryptedContent;
                        }

                        sc.category = cursor.getInt(cursor.getColumnIndex("sender"));
                        sc.priority = cursor.getInt(cursor.getColumnIndex("level"));
                        sc.time = cursor.getString(cursor.getColumnIndex("time"));
                        sc.status = cursor.getInt(cursor.getColumnIndex("state"));
                        sc.buttonType = cursor.getInt(cursor.getColumnIndex("type"));
                        // The subtitle comes from pre5, which insertSecretary fills only for
                        // certain button types.
                        sc.subtitle = cursor.getString(cursor.getColumnIndex("pre5"));
                        messageList.add(sc);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return messageList;
    }
}
