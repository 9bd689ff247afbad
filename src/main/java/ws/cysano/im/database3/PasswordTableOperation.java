/*
 * Stores and reads a password manager's data in three SQLite tables: tb_password_manager holds
 * each user's categories (pid, name, icon), tb_password_child holds the entries of a category
 * through parent_id, and tb_password_details holds the detail rows of an entry, keyed by did and
 * grouped by group_id. Every method is static and fetches a writable database through getDatabase;
 * most catch any Exception, print and log it, and return an empty list, map or default value
 * instead of throwing. Detail text is written to data1/data2 through PasswordItem.encrypt with the
 * current user id as a string, and queryPasswordDetails decrypts it the same way.
 * initPasswordItems seeds a user's default categories once, insertPasswordDetails replaces an
 * entry's detail and child rows in one transaction, and the delete methods remove detail rows
 * before the rows that own them.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import ws.cysano.im.analytics2.AppEventTracker;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PathUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Each method that calls getDatabase passes the handle to DatabaseSchema.closeCursor or
 * closeDatabase in a finally block, so callers only supply a Context and never hold a database or
 * cursor themselves.
 */
public class PasswordTableOperation {

    public static Map<Integer, Integer> idMap = new HashMap<Integer, Integer>();

    /**
     * Returns the user's categories with their entry counts, sorted by _id ascending, with the pid
     * 1 category held back and appended only if the running count below is positive. The SQL order
     * (pid descending) only decides the order in which counts are summed, because the list is
     * re-sorted before it is returned.
     */
    public static final ArrayList<PasswordItem> queryPasswordItems(String userId, Context context) {
        ArrayList<PasswordItem> passwordItems = new ArrayList<PasswordItem>();
        final SQLiteDatabase db = getDatabase(context);
        Cursor cursor = null;
        try {

            // The LEFT JOIN keeps categories that have no children; for them counts is NULL, which
            // Cursor.getInt reads as 0. userId is bound twice, once for the inner filter and once
            // for the outer one.
            String sql = "select * from tb_password_manager pm LEFT JOIN (select parent_id pcid, count(id) counts from tb_password_child where parent_id in ( select _id from tb_password_manager "
                    + "where userID=?)  group by parent_id) pc ON pc.pcid=pm._id where pm.userID=? ORDER BY pm.pid DESC";

            cursor = db.rawQuery(sql, new String[] { userId, userId });
            if (null == cursor) {
                return passwordItems;
            }
            final int pidIndex = cursor.getColumnIndex("pid");
            final int itemIdIndex = cursor.getColumnIndex("_id");
            final int iconIndex = cursor.getColumnIndex("icon");
            final int nameIndex = cursor.getColumnIndex("name");
            // counts is read by position rather than by name: with select * over the join, the
            // subquery columns pcid and counts come after every tb_password_manager column, so
            // counts is always the last column.
            final int countIndex = cursor.getColumnCount() - 1;
            PasswordItem favoriteItem = null;
            int favoriteCounts = 0;
            while (cursor.moveToNext()) {
                PasswordItem item = new PasswordItem();
                item.passwordId = cursor.getInt(itemIdIndex);
                item.category = cursor.getInt(pidIndex);
                item.iconName = cursor.getString(iconIndex);
                item.title = cursor.getString(nameIndex);
                item.count = cursor.getInt(countIndex);
                // The sum takes counts from every category, including pid 1, and stops growing
                // once it reaches 10, but a single addition can overshoot. Example: counts 4, 5
                // and 3 in cursor order give 4, 9 and then 12; the fourth category adds nothing.
                if (favoriteCounts < 10) {
                    favoriteCounts += item.count;
                }
                // pid 1 holds the favorites entry
                if (item.category == 1) {
                    favoriteItem = item;
                } else {
                    passwordItems.add(item);
                }
            }
            // When every category has a count of 0, the favorites category is left out of the
            // result entirely. Otherwise its count is capped, so the running total of 12 from the
            // example above becomes 10.
            if (favoriteCounts > 0) {
                favoriteItem.count = favoriteCounts > 10 ? 10 : favoriteCounts;
                passwordItems.add(favoriteItem);
            }

            // Subtraction is used as the comparison; this works because _id values are
            // non-negative row ids, so the difference cannot overflow.
            Collections.sort(passwordItems, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return comparePasswordId((PasswordItem) o1, (PasswordItem) o2);
                }

                public int comparePasswordId(PasswordItem p1, PasswordItem p2) {
                    return p1.passwordId - p2.passwordId;
                }
            });

        } catch (Exception ex) {
            // On failure the items collected before the exception are still returned, unsorted and
            // possibly without the favorites entry.
            ex.printStackTrace();
            Logger.error(
                    "PasswordTableOperation",
                    "select * from tb_password_manager pm LEFT JOIN (select parent_id pcid, count(id) counts from tb_password_child where parent_id in ( select _id from tb_password_manager "
                            + "where userID=?)  group by parent_id) pc ON pc.pcid=pm._id where pm.userID=? ORDER BY pm.pid DESC queryPasswordItems== " + ex.getMessage());
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }
        return passwordItems;
    }

    /**
     * Reads the categories of every user, with no userID filter. It returns null only when the
     * cursor is null; after an exception it returns the items read so far.
     */
    public static final ArrayList<PasswordItem> queryPasswordManagerItems(Context context) {
        ArrayList<PasswordItem> passwordItems = new ArrayList<PasswordItem>();
        new PasswordItem();
        final SQLiteDatabase db = getDatabase(context);
        Cursor cursor = null;
        try {
            String sql = "select * from tb_password_manager";
            cursor = db.rawQuery(sql, null);
            if (null == cursor) {
                return null;
            }
            final int pidIndex = cursor.getColumnIndex("pid");
            final int itemIdIndex = cursor.getColumnIndex("_id");
            final int userIdIndex = cursor.getColumnIndex("userID");
            final int iconIndex = cursor.getColumnIndex("icon");
            final int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                PasswordItem item = new PasswordItem();
                item.passwordId = cursor.getInt(itemIdIndex);
                item.category = cursor.getInt(pidIndex);
                item.iconName = cursor.getString(iconIndex);
                item.title = cursor.getString(nameIndex);
                // The userID column is read as an int into status, so a numeric user id survives
                // while any other text would come back as 0.
                item.status = cursor.getInt(userIdIndex);
                passwordItems.add(item);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error("PasswordTableOperation", "select * from tb_password_manager queryPasswordManager Item== " + ex.getMessage());
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }
        return passwordItems;
    }

    /**
     * Seeds one category per entry of R.array.password_manager, with pid running from 1 to n and
     * no name or icon, but only when queryIsInitPassword reports no rows. Example: a 5-entry array
     * yields pids 1 to 5. A null userId makes queryIsInitPassword return true, so nothing is
     * seeded; a failed count query returns false, so seeding goes ahead.
     */
    public static final void initPasswordItems(String userId, Context context) {
        boolean isInitPassword = queryIsInitPassword(userId, context);
        if (!isInitPassword) {
            int num = context.getResources().getStringArray(R.array.password_manager).length;
            ArrayList<PasswordItem> items = new ArrayList<PasswordItem>();
            for (int i = 0; i < num; i++) {
                PasswordItem item = new PasswordItem();
                item.category = i + 1;
                items.add(item);
            }
            insertPasswordItems(items, userId, context);
        }
    }

    /**
     * All rows share one createTime and are inserted in a single transaction.
     * setTransactionSuccessful is only reached when no insert throws, so endTransaction rolls back
     * every row after a failure.
     */
    private static final void insertPasswordItems(ArrayList<PasswordItem> items, String userId, Context context) {
        final SQLiteDatabase db = getDatabase(context);
        db.beginTransaction();
        try {
            long time = System.currentTimeMillis();
            for (PasswordItem item : items) {
                ContentValues values = new ContentValues();
                values.put("userID", userId);
                values.put("pid", item.category);
                values.put("name", item.title);
                values.put("createTime", time);
                db.insert("tb_password_manager", null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error("PasswordTableOperation", "insertPasswordItems == " + ex.getMessage());
        } finally {
            db.endTransaction();
            DatabaseSchema.closeCursor(db, null);
        }
    }

    /**
     * Builds one string in which each path, converted by PathUtil.toExternalPath, is followed by
     * '=', and the whole string starts with '='. Example: two paths A and B become "=A=B=".
     * Nothing is written when passwordId is 0 or negative or when the list is null or empty.
     */
    public static final void savePasswordPhotos(int passwordId, ArrayList<String> photoPaths, Context context) {
        if (passwordId > 0 && photoPaths != null && photoPaths.size() >= 1) {
            String paths = "=";
            for (int i = 0; i < photoPaths.size(); i++) {
                paths = paths + PathUtil.toExternalPath(photoPaths.get(i)) + "=";
            }
            updatePasswordPhotos(passwordId, paths, context);
        }
    }

    /**
     * Stores the joined path string in data1 of the tb_password_child row whose id matches. The
     * count returned by update is not checked, so the method reports true even when no row
     * matched; false means an exception occurred and the transaction rolled back.
     */
    public static final boolean updatePasswordPhotos(int passwordId, String paths, Context context) {
        boolean isSaveSuccess = true;
        getDatabase(context);
        final SQLiteDatabase db = getDatabase(context);
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("data1", paths);
            db.update("tb_password_child", values, "id=?",
                    new String[] { String.valueOf(passwordId) });
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error("PasswordTableOperation", "updatePasswordPhotos == " + ex.getMessage());
            isSaveSuccess = false;
        } finally {
            db.endTransaction();
            DatabaseSchema.closeDatabase(context);
        }
        return isSaveSuccess;
    }

    /**
     * Returns null when passwordId is 0 or negative, and also when the cursor is null. Otherwise
     * it returns a list that may be empty, holding only the paths that still point to existing
     * regular files.
     */
    public static final ArrayList<String> queryPasswordPhotos(int passwordId, Context context) {
        ArrayList<String> photoPaths = null;
        if (passwordId > 0) {
            photoPaths = new ArrayList<String>();
            Cursor cursor = null;
            final SQLiteDatabase db = getDatabase(context);
            try {
                cursor = db.query("tb_password_child", new String[] { "data1" }, "id=?",
                        new String[] { String.valueOf(passwordId) }, null, null, null);
                if (cursor == null) {
                    return null;
                }
                final int data1Index = cursor.getColumnIndex("data1");
                while (cursor.moveToNext()) {
                    String strData = cursor.getString(data1Index);
                    // An empty data1 ends the scan at once and returns the paths gathered so far.
                    if (StringUtil.isEmpty(strData)) {
                        return photoPaths;
                    }
                    // The leading '=' written by savePasswordPhotos yields an empty first element;
                    // split drops trailing empty strings but not leading ones. Example: "=A=B="
                    // gives "", "A" and "B". The empty element is mapped and checked like the
                    // others.
                    String[] pathList = strData.split("=");
                    for (int j = 0; j < pathList.length; j++) {
                        String path = PathUtil.toAppPath(pathList[j]);
                        File file = new File(path);
                        if (file.exists() && file.isFile()) {
                            photoPaths.add(path);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.error("PasswordTableOperation", "queryPasswordPhotos == " + ex.getMessage());
            } finally {
                DatabaseSchema.closeCursor(db, cursor);
            }
        }
        return photoPaths;
    }

    /**
     * Returns the details of entry pId grouped by group_id. The TreeMap keeps the groups in
     * ascending key order, and rows within a group follow ascending id because of the query's sort
     * order. pId of -1 gives an empty map. Columns map to fields in the reverse of
     * insertPasswordDetails: is_date to position, is_password to orderIndex, is_ID to encryptType,
     * is_website to shareType and name_index to isFavorite.
     */
    public static final TreeMap<Integer, ArrayList<PasswordItem>> queryPasswordDetails(int pId, Context context) {

        TreeMap<Integer, ArrayList<PasswordItem>> itemsMap = new TreeMap<Integer, ArrayList<PasswordItem>>();
        if (pId != -1) {
            final SQLiteDatabase db = getDatabase(context);
            Cursor cursor = null;
            try {
                cursor = db.query("tb_password_details", null, "did=?",
                        new String[] { String.valueOf(pId) }, null, null, "id asc");
                if (cursor != null) {

                    final int passwordId = cursor.getColumnIndex("id");
                    final int date = cursor.getColumnIndex("is_date");
                    final int phone = cursor.getColumnIndex("is_password");
                    final int id = cursor.getColumnIndex("is_ID");
                    final int website = cursor.getColumnIndex("is_website");
                    final int itemName = cursor.getColumnIndex("name_index");
                    final int itemGroup = cursor.getColumnIndex("group_id");
                    final int name = cursor.getColumnIndex("data1");
                    final int item = cursor.getColumnIndex("data2");

                    // Uses the same string form of the current user id that insertPasswordDetails
                    // passes to encrypt; a different user id would not reproduce the key used when
                    // the row was written.
                    String userId = String.valueOf(AppDataManager.peekInstance()
                            .getCurrentUserId());
                    while (cursor.moveToNext()) {
                        PasswordItem passwordItem = new PasswordItem();
                        passwordItem.passwordId = cursor.getInt(passwordId);

                        passwordItem.position = cursor.getInt(date);
                        passwordItem.orderIndex = cursor.getInt(phone);
                        passwordItem.encryptType = cursor.getInt(id);
                        passwordItem.shareType = cursor.getInt(website);
                        passwordItem.title = passwordItem.decrypt(userId, cursor.getString(name));
                        passwordItem.isFavorite = cursor.getInt(itemName);
                        passwordItem.content = passwordItem.decrypt(userId, cursor.getString(item));

                        int groupId = cursor.getInt(itemGroup);
                        // The first row of a group creates its list; later rows with the same
                        // group_id are appended in id order.
                        if (itemsMap.containsKey(cursor.getInt(itemGroup))) {
                            ArrayList<PasswordItem> items = itemsMap.get(groupId);
                            items.add(passwordItem);
                        } else {
                            ArrayList<PasswordItem> items = new ArrayList<PasswordItem>();
                            items.add(passwordItem);
                            itemsMap.put(groupId, items);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.error("PasswordTableOperation", "queryPasswordDetails == " + ex.getMessage());
            } finally {
                DatabaseSchema.closeCursor(db, cursor);
            }
        }
        return itemsMap;
    }

    /**
     * Like queryPasswordDetails, but keeps data1/data2 as stored and also reads
     * the emphasis index and the group id of every detail.
     */
    public static final TreeMap<Integer, ArrayList<PasswordItem>> queryStoredPasswordDetails(int pId, Context context) {

        TreeMap<Integer, ArrayList<PasswordItem>> itemsMap = new TreeMap<Integer, ArrayList<PasswordItem>>();
        if (pId != -1) {
            final SQLiteDatabase db = getDatabase(context);
            Cursor cursor = null;
            try {
                cursor = db.query("tb_password_details", null, "did=?",
                        new String[] { String.valueOf(pId) }, null, null, "id asc");
                if (cursor != null) {

                    final int passwordId = cursor.getColumnIndex("id");
                    final int date = cursor.getColumnIndex("is_date");
                    final int phone = cursor.getColumnIndex("is_password");
                    final int id = cursor.getColumnIndex("is_ID");
                    final int website = cursor.getColumnIndex("is_website");
                    final int itemName = cursor.getColumnIndex("name_index");
                    final int itemGroup = cursor.getColumnIndex("group_id");
                    final int emphasisIndex = cursor.getColumnIndex("emphasis_index");
                    final int name = cursor.getColumnIndex("data1");
                    final int item = cursor.getColumnIndex("data2");

                    String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
                    while (cursor.moveToNext()) {
                        PasswordItem passwordItem = new PasswordItem();
                        passwordItem.passwordId = cursor.getInt(passwordId);
                        passwordItem.position = cursor.getInt(date);
                        passwordItem.orderIndex = cursor.getInt(phone);
                        passwordItem.encryptType = cursor.getInt(id);
                        passwordItem.shareType = cursor.getInt(website);
                        passwordItem.title = cursor.getString(name);
                        passwordItem.isFavorite = cursor.getInt(itemName);
                        passwordItem.content = cursor.getString(item);
                        // emphasis_index is 1 only on the single row that insertPasswordDetails
                        // marks; on every other row it is NULL, which getInt reads as 0.
                        passwordItem.state = cursor.getInt(emphasisIndex);
                        passwordItem.parentId = cursor.getInt(itemGroup);
                        int groupId = passwordItem.parentId;
                        if (itemsMap.containsKey(cursor.getInt(itemGroup))) {
                            ArrayList<PasswordItem> items = itemsMap.get(groupId);
                            items.add(passwordItem);
                        } else {
                            ArrayList<PasswordItem> items = new ArrayList<PasswordItem>();
                            items.add(passwordItem);
                            itemsMap.put(groupId, items);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.error("PasswordTableOperation", "queryPasswordDetails == " + ex.getMessage());
            } finally {
                DatabaseSchema.closeCursor(db, cursor);
            }
        }
        return itemsMap;
    }

    /**
     * Moves entry password to the category parentId and sets time to now, which puts it first in
     * the time-descending lists of queryChildPasswords. Only tb_password_child is changed; the
     * entry's detail rows keep the parent_id written by insertPasswordDetails. An id of -1 does
     * nothing.
     */
    public static final void updateChildParentId(int password, Context context, int parentId) {
        if (password != -1) {
            long time = System.currentTimeMillis();
            final SQLiteDatabase db = getDatabase(context);
            try {
                ContentValues values = new ContentValues();
                values.put("parent_id", parentId);
                values.put("time", time);
                int num = db.update("tb_password_child", values, "id=?",
                        new String[] { String.valueOf(password) });
                Logger.info("updateChildPasswordparentId", num + "");
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.error("PasswordTableOperation", " updateChildPasswordparentId == "
                        + ex.getMessage());
            } finally {
                DatabaseSchema.closeCursor(db, null);
            }
        }
    }

    /*
     * type 1 = the latest favorites (at most 10) of the user, otherwise the
     * children of the category with the given parent id.
     */
    public static final ArrayList<PasswordItem> queryChildPasswords(String userId, int type,
                                                                    int id, Context context) {
        final ArrayList<PasswordItem> passwordItems = new ArrayList<PasswordItem>();
        String sql = null;
        if (type != -1) {
            Cursor cursor = null;
            final SQLiteDatabase db = getDatabase(context);
            try {
                if (type == 1) {
                    // Joins each entry to its detail rows that have emphasis_index greater than 0,
                    // so an entry with exactly one marked detail yields one row. The entry is kept
                    // only when that detail's parent_id is a category of userId. LIMIT 0,10
                    // returns the ten most recently touched entries.
                    sql = "select pc.*, pd.data1 pname, pd.name_index pnindex, pd.is_website pwebsite, pd.data2 pvalue from tb_password_child pc, tb_password_details pd where pc.id=pd.did and pd.emphasis_index>0 and pd.parent_id in ( select _id from "
                            + "tb_password_manager where userID=?) order by pc.time desc LIMIT 0,10";
                } else {
                    sql = "select pc.*, pd.data1 pname, pd.name_index pnindex, pd.is_website pwebsite, pd.data2 pvalue from tb_password_child pc, tb_password_details pd where pc.id=pd.did and pd.emphasis_index>0 and pc.parent_id="
                            + id
                            + " and pd.parent_id in ( select _id from tb_password_manager "
                            + "where userID=?) order by pc.time desc";
                }
                // Both forms of the query have exactly one placeholder, so the same single-element
                // argument array fits either branch.
                cursor = db.rawQuery(sql, new String[] { userId });
                if (cursor == null) {
                    return passwordItems;
                }
                final int passwordId = cursor.getColumnIndex("id");
                final int itemNameIndex = cursor.getColumnIndex("pname");
                final int itemNameValueIndex = cursor.getColumnIndex("pvalue");
                final int titleIndex = cursor.getColumnIndex("title");
                final int iconIndex = cursor.getColumnIndex("icon");
                final int defaultArrayIndex = cursor.getColumnIndex("default_array");
                final int createTime = cursor.getColumnIndex("createTime");
                final int modifyTime = cursor.getColumnIndex("modifyTime");
                final int parentId = cursor.getColumnIndex("parent_id");
                final int nameIndex = cursor.getColumnIndex("pnindex");
                final int pwebsite = cursor.getColumnIndex("pwebsite");
                int count = 0;
                while (cursor.moveToNext()) {
                    PasswordItem item = new PasswordItem();
                    item.passwordId = cursor.getInt(passwordId);
                    item.title = item.decrypt(userId, cursor.getString(itemNameIndex));
                    // content holds the decrypted value of the emphasised detail, while title ends
                    // up as the entry's own title column, which the next line reads after the
                    // decrypted name.
                    item.content = item.decrypt(userId, cursor.getString(itemNameValueIndex));
                    item.title = cursor.getString(titleIndex);
                    item.iconName = cursor.getString(iconIndex);
                    // category comes from the entry's parent_id, meaning the _id of the category
                    // that owns it.
                    item.category = cursor.getInt(parentId);
                    item.version = cursor.getInt(defaultArrayIndex);
                    item.createTime = cursor.getLong(createTime);
                    item.updateTime = cursor.getLong(modifyTime);
                    item.isFavorite = cursor.getInt(nameIndex);
                    item.shareType = cursor.getInt(pwebsite);
                    passwordItems.add(item);
                    // For type 1 the loop stops after 10 items; this is in addition to the LIMIT
                    // in the SQL.
                    if (type == 1) {
                        count++;
                        if (count == 10) {
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.error("PasswordTableOperation", sql + " queryChildPassword == " + ex.getMessage());
            } finally {
                DatabaseSchema.closeCursor(db, cursor);
            }

        }
        return passwordItems;
    }

    /**
     * Uses the same join as queryChildPasswords but across every user's categories and with no
     * decryption, so content is the stored data2 text of the emphasised detail and title is the
     * entry's title column. Rows come back newest time first.
     */
    public static final ArrayList<PasswordItem> queryAllChildPasswords(Context context) {
        final ArrayList<PasswordItem> passwordItems = new ArrayList<PasswordItem>();
        String sql = null;
        Cursor cursor = null;
        final SQLiteDatabase db = getDatabase(context);
        try {
            sql = "select pc.*, pd.data1 pname, pd.name_index pnindex, pd.is_website pwebsite, pd.data2 pvalue from tb_password_child pc, tb_password_details pd where pc.id=pd.did and pd.emphasis_index>0 and pd.parent_id in ( select _id from "
                    + "tb_password_manager) order by pc.time desc";
            cursor = db.rawQuery(sql, null);
            if (cursor == null) {
                return passwordItems;
            }
            final int passwordId = cursor.getColumnIndex("id");
            final int itemNameIndex = cursor.getColumnIndex("pname");
            final int itemNameValueIndex = cursor.getColumnIndex("pvalue");
            final int titleIndex = cursor.getColumnIndex("title");
            final int iconIndex = cursor.getColumnIndex("icon");
            final int defaultArrayIndex = cursor.getColumnIndex("default_array");
            final int createTime = cursor.getColumnIndex("createTime");
            final int modifyTime = cursor.getColumnIndex("modifyTime");
            final int parentId = cursor.getColumnIndex("parent_id");
            final int nameIndex = cursor.getColumnIndex("pnindex");
            final int pwebsite = cursor.getColumnIndex("pwebsite");
            while (cursor.moveToNext()) {
                PasswordItem item = new PasswordItem();
                item.passwordId = cursor.getInt(passwordId);
                item.title = cursor.getString(itemNameIndex);
                item.content = cursor.getString(itemNameValueIndex);
                item.title = cursor.getString(titleIndex);
                item.iconName = cursor.getString(iconIndex);
                item.category = cursor.getInt(parentId);
                item.version = cursor.getInt(defaultArrayIndex);
                item.createTime = cursor.getLong(createTime);
                item.updateTime = cursor.getLong(modifyTime);
                item.isFavorite = cursor.getInt(nameIndex);
                item.shareType = cursor.getInt(pwebsite);
                passwordItems.add(item);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error("PasswordTableOperation", "select pc.*, pd.data1 pname, pd.name_index pnindex, pd.is_website pwebsite, pd.data2 pvalue from tb_password_child "
                    + "pc, tb_password_details pd where pc.id=pd.did and pd.emphasis_index>0 and pd.parent_id in ( select _id from"
                    + " tb_password_manager) order by pc.time desc " + "queryAllChildPassword == " + ex.getMessage());
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }
        return passwordItems;
    }

    /**
     * Counts the entries in all of the user's categories. A null userId, a null cursor or an
     * exception yields 0; the loop body runs at most once because of the break.
     */
    public static final int queryPasswordCount(String userId, Context context) {
        int count = 0;
        if (userId != null) {
            String sql = "select count(*) from tb_password_child where parent_id in ( select _id from tb_password_manager where userID=?)";
            Cursor cursor = null;
            final SQLiteDatabase db = getDatabase(context);
            try {
                cursor = db.rawQuery(sql, new String[] { userId });
                if (cursor == null) {
                    return count;
                }
                while (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                    break;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.error("PasswordTableOperation", " queryPasswordCount == " + ex.getMessage());
            } finally {
                DatabaseSchema.closeCursor(db, cursor);
            }
        }
        return count;
    }

    /**
     * Returns true when the user already has at least one category row. It also returns true for a
     * null userId or a null cursor, and false when the count is 0, when there is no first row, or
     * when the query throws.
     */
    private static final boolean queryIsInitPassword(String userId, Context context) {
        boolean isInitPassword = true;
        if (null != userId) {
            String sql = "select count(*) from tb_password_manager where userID=?";
            Cursor cursor = null;
            final SQLiteDatabase db = getDatabase(context);
            try {
                cursor = db.rawQuery(sql, new String[] { userId });
                if (cursor == null) {
                    return isInitPassword;
                }
                if (cursor.moveToFirst()) {
                    isInitPassword = cursor.getInt(0) > 0;
                } else {
                    isInitPassword = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.error("PasswordTableOperation", " queryIsInitPassword == " + ex.getMessage());
                isInitPassword = false;
            } finally {
                DatabaseSchema.closeCursor(db, cursor);
            }
        }
        return isInitPassword;
    }

    /**
     * Returns the next free pid for the user, computed as max(pid) + 1. Example: pids 1 to 8 give
     * 9. A user with no rows gets a NULL maximum, which getInt reads as 0, so the result is 1. It
     * returns -1 only when the cursor is null or the query throws.
     */
    private static final int queryPasswordItemMaxId(String userId, Context context) {
        int maxId = -1;
        final SQLiteDatabase db = getDatabase(context);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select max(pid) from tb_password_manager where userID=?",
                    new String[] { userId });
            if (null == cursor) {
                return maxId;
            }
            while (cursor.moveToNext()) {
                maxId = cursor.getInt(0);
                maxId++;
                break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error("PasswordTableOperation", " queryPasswordItemMaxId == " + ex.getMessage());
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }
        return maxId;
    }

    /**
     * Returns the next free did across all users as max(did) + 1; an empty table gives 1.
     * insertPasswordDetails uses this value as the id of a new entry, and -1 signals that the
     * query failed.
     */
    public static final int queryPasswordDetailsMaxId(Context context) {
        int maxId = -1;
        final SQLiteDatabase db = getDatabase(context);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select max(did) from tb_password_details", null);
            if (null == cursor) {
                return maxId;
            }
            while (cursor.moveToNext()) {
                maxId = cursor.getInt(0);
                maxId++;
                break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error("PasswordTableOperation", " queryPasswordDetailsMaxId == " + ex.getMessage());
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }
        return maxId;
    }

    /**
     * Returns the createTime of the entry, or 0 when the id is -1 or no row exists.
     * insertPasswordDetails treats 0 as meaning the entry is new.
     */
    public static final long queryPasswordDetailsCreateTime(int id, Context context) {
        long createTime = 0;
        if (id != -1) {
            Cursor cursor = null;
            final SQLiteDatabase db = getDatabase(context);
            try {
                cursor = db.query("tb_password_child", new String[] { "createTime" }, "id=?",
                        new String[] { String.valueOf(id) }, null, null, null);
                if (null == cursor) {
                    return createTime;
                }
                while (cursor.moveToNext()) {
                    createTime = cursor.getLong(0);
                    break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.error("PasswordTableOperation", " queryPasswordDetailsCreateTime == "
                        + ex.getMessage());
            } finally {
                DatabaseSchema.closeCursor(db, cursor);
            }
        }
        return createTime;
    }

    /**
     * Returns the userID of the first category owner whose entry's data1 contains name, or -1 when
     * nothing matches. In tb_password_child, data1 is the column updatePasswordPhotos fills with
     * joined photo paths. The name is wrapped in % for LIKE, so any % or _ inside name also acts
     * as a wildcard, and SQLite's LIKE ignores ASCII case.
     */
    public static final long queryUserIdByData(String name, Context context) {
        long userId = -1;
        Cursor cursor = null;
        if (null != name) {
            final SQLiteDatabase db = getDatabase(context);
            try {
                cursor = db.rawQuery("select pm.userID from tb_password_child pc, tb_password_manager pm where pc.parent_id=pm._id and pc.data1 like ?",
                        new String[] { "%" + name + "%" });
                if (null == cursor) {
                    return userId;
                }
                while (cursor.moveToNext()) {
                    userId = cursor.getLong(0);
                    break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.error("PasswordTableOperation", " queryPasswordDetailsCreateTime == "
                        + ex.getMessage());
            } finally {
                DatabaseSchema.closeCursor(db, cursor);
            }
        }
        return userId;
    }

    /**
     * 将当前用户未加密的密码信息(name/value)加密后存入data1/data2
     */
    public static final boolean updateAllDetails(Context context){
        // Runs in two phases: it first collects the matching rows and closes the cursor, then
        // rewrites them in a separate transaction, so no cursor stays open while the updates run.
        String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
        ArrayList<PasswordItem> items = new ArrayList<PasswordItem>();
        Cursor cursor = null;
        final SQLiteDatabase db = getDatabase(context);
        try{
            String sql = "select * from tb_password_details where parent_id in ( select _id from tb_password_manager where userID=?) and ((name not null and data1) is null or (value not null and data2 is null))";
            cursor = db.rawQuery(sql, new String[]{userId});
            if(null == cursor){
                return false;
            }
            final int itemNameIndex = cursor.getColumnIndex("id");
            final int name = cursor.getColumnIndex("name");
            final int item = cursor.getColumnIndex("value");
            while(cursor.moveToNext()){
                PasswordItem passwordItem = new PasswordItem();
                passwordItem.title = cursor.getString(name);
                // Rows whose name is the empty string are skipped; a null name still passes this
                // test and is encrypted like any other value.
                if(!"".equals(passwordItem.title)){
                    passwordItem.content = cursor.getString(item);
                    passwordItem.passwordId = cursor.getInt(itemNameIndex);
                    items.add(passwordItem);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
            Logger.error("PasswordTableOperation", "updateAllDetails1 == "+ex.getMessage());
            return false;
        }finally{
            DatabaseSchema.closeCursor(db, cursor);
        }
        Logger.debug("PasswordTableOperation", "updateAllDetails, items.size:"+items.size());

        // Having nothing to convert counts as success.
        if(items.isEmpty())
            return true;

        final SQLiteDatabase database = getDatabase(context);
        database.beginTransaction();
        try{
            for(PasswordItem item1 :items){
                ContentValues values = new ContentValues();
                // The plain name and value are blanked in the same update that writes the
                // encrypted data1/data2, so a row is never left with both forms after a commit. A
                // failure part way through rolls back every row.
                values.put("name", "");
                values.put("value", "");
                values.put("data1", item1.encrypt(userId, item1.title));
                values.put("data2", item1.encrypt(userId, item1.content));
                database.update("tb_password_details", values, "id=?", new String[]{String.valueOf(item1.passwordId)});
            }
            database.setTransactionSuccessful();
        }catch(Exception ex){
            ex.printStackTrace();
            Logger.error("PasswordTableOperation", "updateAllDetails2 == "+ex.getMessage());
            return false;
        }finally{
            database.endTransaction();
            DatabaseSchema.closeCursor(database, cursor);
        }
        return true;
    }

    /**
     * 查询密码信息中是否有未加密的数据
     */
    public static final boolean queryHasNotEncryptDetails(Context context){
        boolean hasNotEncryptInfo = false;
        String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
        final SQLiteDatabase db = getDatabase(context);
        Cursor cursor = null;
        try{
            // Uses the same selection as the first query in updateAllDetails, so a true result
            // means that method has candidate rows to convert.
            String sql = "select count(*) counts from tb_password_details where parent_id in ( select _id from tb_password_manager where userID=?) and ((name not null and data1) is null or (value not null and data2 is null))";
            cursor = db.rawQuery(sql, new String[]{userId});
            if(null == cursor){
                return hasNotEncryptInfo;
            }
            while(cursor.moveToNext()){
                hasNotEncryptInfo = cursor.getInt(cursor.getColumnIndex("counts"))>0;
                break;
            }
        }catch(Exception ex){
            ex.printStackTrace();
            Logger.error("PasswordTableOperation", "queryHasNotEncryptDetails == "+ex.getMessage());
        }finally{
            DatabaseSchema.closeCursor(db, cursor);
        }
        return hasNotEncryptInfo;
    }

    /**
     * Sets both modifyTime and time to the current time, which moves the entry to the front of the
     * time-descending lists. An id of -1 does nothing, and the number of updated rows is only
     * printed.
     */
    public static final void updatePasswordChildTime(int id, Context context){
        if(id != -1){
            final SQLiteDatabase db = getDatabase(context);
            try{
                long time = System.currentTimeMillis();
                ContentValues values = new ContentValues();
                values.put("modifyTime", time);
                values.put("time", time);
                int num = db.update("tb_password_child", values, "id=?", new String[]{String.valueOf(id)});
                System.out.println(num);
            }catch(Exception ex){
                ex.printStackTrace();
                Logger.error("PasswordTableOperation", " updatePasswordChildTime == "+ex.getMessage());
            }finally{
                DatabaseSchema.closeCursor(db, null);
            }
        }
    }

    /**
     * Only items with a positive passwordId are renamed, and only rows owned by userId. The list is
     * cleared afterwards even when the update failed.
     */
    public static final void updatePasswordItems(ArrayList<PasswordItem> items, String userId, Context context) {
        if (items != null && !items.isEmpty()) {
            SQLiteDatabase sqLiteDatabase = getDatabase(context);
            sqLiteDatabase.beginTransaction();
            try {
                for (PasswordItem item : items) {
                    ContentValues values = new ContentValues();
                    values.put("name", item.title);
                    // Rows with passwordId 0 or below are skipped; the userID condition keeps the
                    // update from touching another user's category with the same _id.
                    if (item.passwordId > 0) {
                        sqLiteDatabase.update("tb_password_manager", values, "userID=? and _id=?", new String[] { userId,
                                String.valueOf(item.passwordId) });
                    }
                }
                sqLiteDatabase.setTransactionSuccessful();
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.error("PasswordTableOperation", " updatePasswordItems == " + ex.getMessage());
            } finally {
                sqLiteDatabase.endTransaction();
                DatabaseSchema.closeCursor(sqLiteDatabase, null);
            }
            items.clear();
        }
    }

    /**
     * Saves an entry by replacing all of its rows inside one transaction: the old detail rows are
     * deleted and each detail is reinserted encrypted, then the tb_password_child row is deleted
     * and reinserted. On success bigItem.passwordId receives the id used. Any exception rolls back
     * the whole save.
     */
    public static final void insertPasswordDetails(TreeMap<Integer, ArrayList<PasswordItem>> items, PasswordItem bigItem,
                                                   Context context) {
        int itemId = bigItem.passwordId;
        // A passwordId of -1 means a new entry, which takes the next did. If that lookup fails,
        // nothing is saved.
        if (itemId == -1) {
            itemId = queryPasswordDetailsMaxId(context);
            if (itemId == -1) {
                return;
            }
        }
        // Read before the transaction starts, so that an existing entry keeps its original
        // createTime after its child row is deleted and reinserted.
        long createTime = queryPasswordDetailsCreateTime(itemId, context);
        final SQLiteDatabase db = getDatabase(context);
        db.beginTransaction();
        String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
        try {
            int index = 0;
            // Deleting first makes the save a full replacement: details that the caller removed
            // from the map do not survive.
            db.delete("tb_password_details", "did=?", new String[] { String.valueOf(itemId) });
            for (Map.Entry<Integer, ArrayList<PasswordItem>> entry : items.entrySet()) {
                int key = entry.getKey();
                ArrayList<PasswordItem> detailsItems = entry.getValue();
                ContentValues detailsValues = new ContentValues();
                for (PasswordItem detailsItem : detailsItems) {
                    // The ContentValues object is reused for every detail. Clearing it matters
                    // because emphasis_index is only put for one row; without the clear, every row
                    // inserted after it would carry the flag too.
                    detailsValues.clear();

                    // Trimming changes the caller's PasswordItem objects as well as the stored
                    // text.
                    if (detailsItem.title != null) {
                        detailsItem.title = detailsItem.title.trim();
                    }

                    if (detailsItem.content != null) {
                        detailsItem.content = detailsItem.content.trim();
                    }

                    detailsValues.put("did", itemId);// 密码大类id
                    detailsValues.put("is_password", detailsItem.orderIndex);
                    detailsValues.put("is_date", detailsItem.position);
                    detailsValues.put("is_ID", detailsItem.encryptType);
                    detailsValues.put("is_website", detailsItem.shareType);
                    // parent_id of each detail row is the category that owns the entry;
                    // deletePasswordItem relies on it to find and delete the details of a whole
                    // category.
                    detailsValues.put("parent_id", bigItem.category);
                    detailsValues.put("group_id", key);// 子成员id
                    detailsValues.put("name_index", detailsItem.isFavorite);

                    //加密
                    detailsValues.put("data1", detailsItem.encrypt(userId, detailsItem.title));// 子成员名字
                    detailsValues.put("data2", detailsItem.encrypt(userId, detailsItem.content));
                    // index counts details across all groups in ascending group order, so
                    // bigItem.state is a position in that flattened order. Example: groups
                    // {0:[a,b], 1:[c]} with emphasisIndex 2 marks only c.
                    if (index == bigItem.state)
                        detailsValues.put("emphasis_index", 1);
                    db.insert("tb_password_details", null, detailsValues);
                    index++;
                }
            }
            ContentValues childValues = new ContentValues();
            childValues.clear();
            childValues.put("id", itemId);// 密码大类id
            // items.get(0) looks up the group with key 0, not the first group in the map, so the
            // caller must supply group 0 with at least one detail. Otherwise the exception rolls
            // back the save. The title is that detail's trimmed content as it stands before
            // encryption.
            childValues.put("title", items.get(0).get(0).content);
            childValues.put("icon", bigItem.iconName);
            childValues.put("default_array", bigItem.version);
            long time = System.currentTimeMillis();
            // A createTime of 0 marks a new entry, which gets createTime now and no modifyTime; an
            // existing entry keeps its createTime and gets modifyTime now. The matching field on
            // bigItem is updated so the caller sees the same value.
            if (createTime == 0) {
                bigItem.createTime = time;
                childValues.put("createTime", time);
            } else {
                childValues.put("createTime", createTime);
                childValues.put("modifyTime", time);
                bigItem.updateTime = time;
            }
            childValues.put("time", time);
            childValues.put("parent_id", bigItem.category);
            // Delete-then-insert replaces the child row under the same id, keeping it in step with
            // the detail rows written above.
            db.delete("tb_password_child", "id=?", new String[] { String.valueOf(itemId) });
            db.insert("tb_password_child", null, childValues);
            db.setTransactionSuccessful();
            bigItem.passwordId = itemId;
            // The tracking event is sent only after the transaction has been marked successful, so
            // a failed save does not report an event.
            AppEventTracker.trackAppsFlyerEvent("password");
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error("PasswordTableOperation", " insertPasswordDetails == " + ex.getMessage());
        } finally {
            db.endTransaction();
            DatabaseSchema.closeCursor(db, null);
        }
    }

    /**
     * Removes an entry's detail rows and its child row together in one transaction; it returns
     * false for did -1 or when either delete throws.
     */
    public static final boolean deletePasswordDetails(int did, Context context) {
        boolean isDeleteSuccess = false;
        if (did != -1) {
            final SQLiteDatabase db = getDatabase(context);
            db.beginTransaction();
            try {
                db.delete("tb_password_details", "did=?", new String[] { String.valueOf(did) });
                db.delete("tb_password_child", "id=?", new String[] { String.valueOf(did) });
                db.setTransactionSuccessful();
                isDeleteSuccess = true;
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.error("PasswordTableOperation", " deletePasswordDetails == " + ex.getMessage());
            } finally {
                db.endTransaction();
                DatabaseSchema.closeCursor(db, null);
            }
        }
        return isDeleteSuccess;
    }

    public static final int insertPasswordItem(PasswordItem item,String userId, Context context){
        // pid is the next per-user category number. -1 means that lookup failed and no row is
        // inserted.
        int pid = queryPasswordItemMaxId(userId, context);
        if(pid == -1){
            return pid;
        }
        item.category = pid;
        final SQLiteDatabase db = getDatabase(context);
        try{
            long time = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("icon", item.iconName);
            values.put("userID", userId);
            values.put("name", item.title);
            values.put("pid",item.category);
            values.put("createTime", time);
            values.put("modifyTime", time);
            // The method returns the new row's _id rather than the pid, which is only stored in
            // item.category. SQLiteDatabase.insert returns -1 when the row could not be inserted.
            pid = (int)db.insert("tb_password_manager", null, values);
        }catch(Exception ex){
            ex.printStackTrace();
            Logger.error("PasswordTableOperation", " insertPasswordItem == "+ex.getMessage());
        }finally{
            DatabaseSchema.closeCursor(db, null);
        }
        return pid;
    }

    /**
     * 删除大类下面所有的数据
     */
    public static final boolean deletePasswordItem(PasswordItem bigItem,String userId, Context context){
        boolean isDeleted = true;
        final SQLiteDatabase db = getDatabase(context);
        db.beginTransaction();
        try{
            // Details and entries are removed before their category, matched by parent_id equal to
            // the category's _id; only the tb_password_manager delete is also filtered by userId.
            db.delete("tb_password_details", "parent_id=?", new String[]{String.valueOf(bigItem.passwordId)});
            db.delete("tb_password_child", "parent_id=?",new String[]{String.valueOf(bigItem.passwordId)});
            db.delete("tb_password_manager", "userID=? and _id=?", new String[]{userId,String.valueOf(bigItem.passwordId)});
            db.setTransactionSuccessful();
        }catch(Exception ex){
            ex.printStackTrace();
            isDeleted = false;
            Logger.error("PasswordTableOperation", " deletePasswordItem == "+ex.getMessage());
        } finally {
            db.endTransaction();
            DatabaseSchema.closeCursor(db, null);
        }
        return isDeleted;
    }

    /**
     * Calls DatabaseSchema.getInstance before reading the static helper and ignores its return
     * value.
     */
    private static final SQLiteDatabase getDatabase(Context context) {
        DatabaseSchema.getInstance(context);
        return DatabaseSchema.helper.getWritableDatabase();
    }

}
