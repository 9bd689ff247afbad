/*
 * Persists and reads MediaBlob records in the friend database's KeyChain table, where field1 holds
 * a numeric media type, field2 the bytes, field3 a name and field4 a path. It also writes
 * LocalAesKey rows to the circle database's localAesKey table. loadKeyChains reads the type 3
 * rows, then the type 2 rows whose name equals the last type 3 row's name, and returns both in one
 * list. loadUniqueKeyChains filters type 1 rows by name prefix and keeps one row per alias, using
 * the private containsAlias helper. Every public method returns its database through
 * DatabaseManager.closeCursor.
 */
package ws.cysano.im.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.database3.DatabaseSchema;
import ws.cysano.im.model.FileLogger;
import ws.cysano.im.model.cloud.media.MediaBlob;
import ws.cysano.im.model.local_crypto.LocalAesKey;

public class KeyChainTable {
    public static boolean insertKeyChain(MediaBlob media, Context ctx, String accountName) {
        if (media == null || ctx == null) {
            return false;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getFriendDatabase(accountName);
        if (db == null) {
            return false;
        }
        // The transaction wraps a single insert and is marked successful without checking insert's
        // result, so a -1 from a failed insert still returns true.
        db.beginTransaction();

        ContentValues args = new ContentValues();
        args.put("Keychain_field1", media.mediaType);
        args.put("Keychain_field2", media.data);
        args.put("Keychain_field3", media.fileName);
        args.put("Keychain_field4", media.filePath);
        db.insert("KeyChain", null, args);

        db.setTransactionSuccessful();
        db.endTransaction();
        DatabaseManager.closeCursor(db, null);
        return true;
    }

    public static List<MediaBlob> loadKeyChains(Context context, String accountName) {
        List<MediaBlob> mediaList = new ArrayList<MediaBlob>();
        SQLiteDatabase db = DatabaseManager.getInstance().getFriendDatabase(accountName);
        Cursor c = null;
        StringBuffer selection = new StringBuffer();

        selection.append("Keychain_field1").append("=?");

        MediaBlob mtmp1 = null;
        try {
            // Type 3 is bound as the string "3", and field1 is parsed back into an int with
            // Integer.parseInt.
            c = db.query("KeyChain", null, selection.toString(),
                    new String[]{"3"}, null, null, null);

            if (c == null) {
                return null;
            }

            while (c.moveToNext()) {
                mtmp1 = new MediaBlob();
                mtmp1.mediaType = Integer.parseInt(c.getString(c.getColumnIndex("Keychain_field1")));
                mtmp1.data = c.getBlob(c.getColumnIndex("Keychain_field2"));
                // For type 3 rows the name from field3 is kept in mimeType, and the second query
                // uses it as its name filter.
                mtmp1.mimeType = c.getString(c.getColumnIndex("Keychain_field3"));
                mediaList.add(mtmp1);
            }
        } catch (Exception e) {
        } finally {
            DatabaseManager.closeCursor(db, c);
        }

        // Entries of type 2 that share the name of the type 3 entry
        SQLiteDatabase db2 = DatabaseManager.getInstance().getFriendDatabase(accountName);
        c = null;
        selection = new StringBuffer();
        selection.append("Keychain_field1").append("=? and ").append("Keychain_field3").append("  = ? ");

        try {
            // mtmp1 holds the last type 3 row read, so when there are several type 3 rows, only
            // the last one's name selects the type 2 companions.
            c = db2.query("KeyChain", null, selection.toString(),
                    new String[]{"2", mtmp1.mimeType}, null, null, null);
            if (c == null) {
                return null;
            }

            while (c.moveToNext()) {
                MediaBlob mtmp2 = new MediaBlob();
                mtmp2.mediaType = Integer.parseInt(c.getString(c.getColumnIndex("Keychain_field1")));
                mtmp2.data = c.getBlob(c.getColumnIndex("Keychain_field2"));
                mediaList.add(mtmp2);
            }
        } catch (Exception e) {

        } finally {
            DatabaseManager.closeCursor(db, c);
        }

        return mediaList;
    }

    /**
     * Reads type 1 rows ordered by field3 ascending. Only names starting with "cysaNo" or
     * "comcovermecmn" are kept, and only the first row for each alias.
     */
    public static List<MediaBlob> loadUniqueKeyChains(Context context, String accountName) {
        List<MediaBlob> mediaList = new ArrayList<MediaBlob>();
        SQLiteDatabase db = DatabaseManager.getInstance().getFriendDatabase(accountName);
        Cursor c = null;
        StringBuffer selection = new StringBuffer();
        selection.append("Keychain_field1").append("  = ? ");
        c = db.query("KeyChain", null, selection.toString(),
                new String[]{"1"}, null, null, "Keychain_field3 asc");
        // Rows arrive in ascending field3 order, so among names that share an alias, the
        // alphabetically first one is kept.
        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                MediaBlob mediaBlod = new MediaBlob();
                mediaBlod.mediaType = Integer.parseInt(c.getString(c.getColumnIndex("Keychain_field1")));
                mediaBlod.data = c.getBlob(c.getColumnIndex("Keychain_field2"));
                mediaBlod.fileName = c.getString(c.getColumnIndex("Keychain_field3"));
                if (mediaBlod.fileName != null
                        && (mediaBlod.fileName.startsWith("cysaNo") || mediaBlod.fileName
                        .startsWith("comcovermecmn"))) {
                    // The alias is the text after the last underscore. For example,
                    // "cysaNo_x_abc" gives "abc". A name with no underscore gives the whole name,
                    // because lastIndexOf returns -1 and substring(0) follows.
                    String mimeType = mediaBlod.fileName.substring(mediaBlod.fileName
                            .lastIndexOf("_") + 1);
                    // A row whose alias is already in the list is dropped, and mimeType and
                    // filePath are set only on entries that are kept.
                    if (!containsAlias(mediaList, mimeType)) {
                        mediaBlod.mimeType = mimeType;
                        mediaBlod.filePath = c.getString(c
                                .getColumnIndex("Keychain_field4"));
                        mediaList.add(mediaBlod);
                    }
                }
            }
        }

        DatabaseManager.closeCursor(db, c);
        return mediaList;
    }

    /**
     * Inserts each key as its own statement, outside any transaction, and logs either the row id
     * or the -1 failure result. A failed insert does not stop the loop, and any non-empty list
     * returns true.
     */
    public static boolean insertLocalAesKeys(List<LocalAesKey> ks, Context context, String ownerId) {
        if (ks == null || ks.size() == 0) {
            return false;
        }

        // The instance returned by DatabaseSchema.getInstance is discarded.
        DatabaseSchema.getInstance(context);

        SQLiteDatabase db = DatabaseManager.getInstance().getCircleDatabase(ownerId);

        FileLogger.log("\n");
        for (LocalAesKey key : ks) {
            ContentValues cv = new ContentValues();
            cv.put("ownerId", key.ownerId);
            cv.put("secondOwnerId", key.secondOwnerId);
            cv.put("keyBytes", key.keyBytes);
            long ret = db.insert("localAesKey", null, cv);
            if (ret != -1) {
                FileLogger.log("success! addLocalAESKey - ret:%d, ownerId:%s, secondOwnerId:%s",
                        ret, key.ownerId, key.secondOwnerId);
            } else {
                FileLogger.log("failed ! addLocalAESKey - ret:%d, ownerId:%s, secondOwnerId:%s",
                        ret, key.ownerId, key.secondOwnerId);
            }
        }

        DatabaseManager.closeCursor(db, null);
        return true;
    }

    /**
     * Performs a linear scan, so building the unique list costs O(n²) in the number of kept
     * entries. A null alias never matches.
     */
    private static boolean containsAlias(List<MediaBlob> mediaList, String mimeType) {
        for (MediaBlob h : mediaList) {
            if (mimeType != null && mimeType.equals(h.mimeType)) {
                return true;
            }
        }
        return false;
    }
}
