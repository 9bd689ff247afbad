/*
 * Reads and writes rows of the local SQLite table circle, and the rows of circlemember that share
 * a circle's key, through static methods. Each method opens the database from DatabaseSchema for a
 * Context and passes it to DatabaseSchema.closeCursor when done. The icon path in data3 is
 * converted with PathUtil between app and external form. The photo path in data8 is also encrypted
 * by encodeText and decrypted by decodeText, so every writer of data8 must go through encodeText
 * for the readers to work. Several queries keep only rows whose authorityId equals the current
 * user id from AppDataManager; inserts, updates and queries print exceptions and return defaults,
 * while the delete methods let exceptions reach the caller.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto.LocalCryptoFacade;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.FriendListCache;
import ws.cysano.im.util.PathUtil;
import ws.cysano.im.util.StringUtil;

/**
 * Holds no fields, so each call opens and releases its own database handle and callers need only a
 * Context.
 */
public class CircleDao {
    /**
     * Returns data3 for the row whose circleId matches, as an app path, except values starting
     * with R.drawable, which come back unchanged. An id below 1, a null context, a missing row or
     * a thrown exception gives the empty string, while a row whose data3 is SQL NULL gives null.
     */
    public static String getCircleIcon(Context context, long aCircleId) {
        String ret = "";
        if (aCircleId < 1 || context == null) {
            return ret;
        }
        Cursor cursor = null;
        SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("circleId");
            sb.append(" = ?");
            // Only data3 is fetched; if several rows share the circleId, the first one the cursor
            // returns wins.
            cursor = db.query("circle", new String[]{"data3"}, sb.toString(),
                    new String[]{String.valueOf(aCircleId)}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                ret = cursor.getString(cursor.getColumnIndex("data3"));
                // Values beginning with R.drawable skip PathUtil.toAppPath; everything else is
                // converted back from the external form that setCircleIcon writes.
                if (ret != null && !ret.startsWith("R.drawable")) {
                    ret = PathUtil.toAppPath(ret);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = "";
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }
        return ret;
    }

    /**
     * Stores the icon path in data3 in external form, the counterpart of the toAppPath conversion
     * in getCircleIcon. Ids below 1 and a null context are ignored, and if no row has the circleId
     * nothing changes and no row is created.
     */
    public static void setCircleIcon(Context contxt, long aCircleId, String aCircleIconPath) {
        if (aCircleId < 1 || contxt == null) {
            return;
        }
        SQLiteDatabase db = DatabaseSchema.getInstance(contxt).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("data3", PathUtil.toExternalPath(aCircleIconPath));

        StringBuffer sb = new StringBuffer();
        sb.append("circleId").append(" = ?");
        try {
            // setTransactionSuccessful is reached only when update returns normally, so
            // endTransaction in finally commits the change then and rolls it back otherwise; the
            // other transactional updates here follow the same pattern.
            db.beginTransaction();
            db.update("circle", values, sb.toString(),
                    new String[]{String.valueOf(aCircleId)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseSchema.closeCursor(db, null);
        }
    }

    /**
     * Sets data3 to NULL on every row of circle for all users, because update gets no where
     * clause; afterwards getCircleIcon returns null for those rows.
     */
    public static void clearCircleIcons(Context contxt) {
        if (contxt == null) {
            return;
        }
        SQLiteDatabase db = DatabaseSchema.getInstance(contxt).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.putNull("data3");
        try {
            db.beginTransaction();

            db.update("circle", values, null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseSchema.closeCursor(db, null);
        }
    }

    /**
     * insert a hidden circle for the current user
     */
    public static long insertHiddenCircle(long aCircleId, Context aContext) {
        // Returns the new row id from SQLiteDatabase.insert, -1 when insert reports a failure, or
        // 0 when aCircleId is 0 or an exception is thrown; negative ids are still inserted. The
        // row gets isHidden 1 and the current user in authorityId, so loadCircles (isHidden 0)
        // never returns it, while getCirclesByHidden with type 1 does.
        long status = 0;
        if (0 != aCircleId) {
            int userId = AppDataManager.peekInstance().getCurrentUserId();
            // data1 receives the userId field of the settings object from getOrCreateUserSettings;
            // readers such as getCircles read data1 back as the member count and keep only rows
            // where it is not 0.
            long settings = AppDataManager.peekInstance().getOrCreateUserSettings().userId;
            ContentValues values = new ContentValues();
            values.put("circleId", aCircleId + "");
            values.put("authorityId", userId + "");
            values.put("isHidden", "1");
            values.put("data1", settings + "");
            // Empty data6 and zero data4, data5 and data7 are the starting message settings that
            // updateCircleDetails overwrites.
            values.put("data6", "");
            values.put("data4", "0");
            values.put("data5", "0");
            values.put("data7", "0");
            SQLiteDatabase db = DatabaseSchema.getInstance(aContext).getWritableDatabase();
            try {
                status = db.insert("circle", null, values);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseSchema.closeCursor(db, null);
            }
        }
        return status;
    }

    /**
     * insert a visible circle with the given name
     */
    public static long insertCircle(String aCircleName, int userId, Context aContext) {
        // Inserts a row with isHidden 0 and userId in data2, but sets neither circleId nor
        // authorityId, so loadCircles, which matches authorityId against the current user, does
        // not return it unless authorityId is written later, for example by updateCircle. Returns
        // the new row id, -1 from a failed insert, or 0 for a null name or context or a thrown
        // exception.
        long status = 0;
        if (aCircleName == null || aContext == null) {
            return status;
        }
        ContentValues values = new ContentValues();
        values.put("circle_name", aCircleName);
        values.put("isHidden", "0");
        values.put("data2", userId + "");
        values.put("data6", "");
        values.put("data4", "0");
        values.put("data5", "0");
        values.put("data7", "0");
        SQLiteDatabase db = DatabaseSchema.getInstance(aContext).getWritableDatabase();
        try {
            status = db.insert("circle", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseSchema.closeCursor(db, null);
        }
        return status;
    }

    /**
     * store the message settings (data4 - data7) of a circle
     *
     * @param aCircleId-
     *         circle id in table circle
     */
    public static boolean updateCircleDetails(String aCircleId, Context aContext, Circle isGroupSetting) {
        // Copies the four message-setting fields of isGroupSetting into data4 to data7 on the row
        // matching aCircleId. Returns false only for a null argument; otherwise it returns true
        // even when the update matched no row or threw.
        boolean status = true;
        if (aCircleId == null || aContext == null || isGroupSetting == null) {
            status = false;
            return status;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("circleId").append("  = ? ");
        ContentValues values = new ContentValues();
        values.put("data6", isGroupSetting.alertGroupMessage);
        values.put("data4", isGroupSetting.msgNotifyOn);
        values.put("data5", isGroupSetting.groupMsgTone);
        values.put("data7", isGroupSetting.groupMsgChoice);
        SQLiteDatabase db = DatabaseSchema.getInstance(aContext).getWritableDatabase();
        try {
            db.beginTransaction();
            db.update("circle", values, sb.toString(), new String[]{String.valueOf(aCircleId)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseSchema.closeCursor(db, null);
        }
        return status;
    }

    /**
     * 更新群组信息
     */
    public static boolean updateCircle(Circle aCircle, Context aContext) {
        // Overwrites name, circleId, data1, authorityId, data8 and data9 on the row whose primary
        // key id equals aCircle.rowId, so rowId must already be filled, as getCircle and the list
        // queries do. Returns true whenever both arguments are non-null, however many rows
        // changed.
        boolean status = true;
        if (aCircle == null || aContext == null) {
            status = false;
            return status;
        }
        ContentValues values = new ContentValues();
        values.put("circle_name", aCircle.circleName);
        values.put("circleId", aCircle.circleId);
        values.put("data1", aCircle.memberCount);
        // sortType goes into authorityId, the column the list queries match against the current
        // user id; getCircle and getCirclesByHidden read authorityId back into sortType.
        values.put("authorityId", aCircle.sortType);
        // encodeText stores an empty path as an empty string and otherwise the encrypted external
        // form, which decodeText reverses on every read of data8.
        values.put("data8", encodeText(aCircle.photoPath));
        values.put("data9", aCircle.updateTime);
        StringBuffer sb = new StringBuffer();
        sb.append("id").append("  = ? ");
        SQLiteDatabase db = DatabaseSchema.getInstance(aContext).getWritableDatabase();
        try {
            db.beginTransaction();
            db.update("circle", values, sb.toString(), new String[]{String.valueOf(aCircle.rowId)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseSchema.closeCursor(db, null);
        }
        DatabaseSchema.closeCursor(db, null);
        return status;
    }

    /**
     * 更新群组头像路径
     */
    public static boolean updateCircleText(long aCircleId, String photoPath, Context aContext) {
        // Replaces only data8 for the row matching aCircleId. A null path, a null context or id 0
        // returns false without writing; otherwise the result is true only when update reports at
        // least one changed row, and an exception from update leaves updateRow at 0.
        if (photoPath == null || aContext == null || aCircleId == 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        // An empty photoPath passes the null check and is stored as an empty string, which
        // decodeText reads back as empty.
        values.put("data8", encodeText(photoPath));
        StringBuffer sb = new StringBuffer();
        sb.append("circleId").append("  = ? ");
        SQLiteDatabase db = DatabaseSchema.getInstance(aContext).getWritableDatabase();
        int updateRow = 0;
        try {
            db.beginTransaction();
            updateRow = db.update("circle", values, sb.toString(), new String[]{String.valueOf(aCircleId)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseSchema.closeCursor(db, null);
        }
        DatabaseSchema.closeCursor(db, null);
        return updateRow > 0;
    }

    /**
     * reset data2 of the circle to 0
     */
    public static boolean resetCircleCount(long aCircleId, Context aContext) {
        // Sets data2 to 0 on the row matching aCircleId and returns true for any non-null context,
        // whether or not a row matched or the update threw. data2 is what insertCircle fills with
        // a user id and what loadCircles and getCircles read as sortType.
        boolean status = false;
        if (aContext == null) {
            return status;
        }
        ContentValues values = new ContentValues();
        values.put("data2", 0);
        StringBuffer sb = new StringBuffer();
        sb.append("circleId").append("  = ? ");
        SQLiteDatabase db = DatabaseSchema.getInstance(aContext).getWritableDatabase();
        try {
            db.beginTransaction();
            db.update("circle", values, sb.toString(), new String[]{String.valueOf(aCircleId)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseSchema.closeCursor(db, null);
        }
        DatabaseSchema.closeCursor(db, null);
        status = true;
        return status;
    }

    /**
     * 删除群组及其成员
     */
    public static boolean deleteCircle(Circle aCircle, Context aContext) {
        // Deletes the circle row by its primary key rowId, then its member rows in circlemember.
        // The two deletes are not in a transaction or a try block, so an exception from either
        // reaches the caller, and one from the second leaves the circle row already deleted.
        // Returns true for any non-null arguments.
        boolean status = true;
        if (aCircle == null || aContext == null) {
            status = false;
            return status;
        }
        SQLiteDatabase db = DatabaseSchema.getInstance(aContext).getWritableDatabase();
        StringBuffer sb = new StringBuffer();
        sb.append("id").append("  = ?");
        db.delete("circle", sb.toString(), new String[]{String.valueOf(aCircle.rowId)});
        StringBuffer sbMember = new StringBuffer();
        // members are keyed by the row id when the circle has no member count, else by the circle id
        if(aCircle.memberCount == 0) {
            // Example: memberCount 0 with rowId 7 deletes members whose cId is 7, while
            // memberCount 12 with circleId 5001 takes the else branch and deletes members whose
            // cId is 5001.
            sbMember.append("cId").append("  = ?");
            db.delete("circlemember", sbMember.toString(), new String[]{String.valueOf(aCircle.rowId)});
        } else {
            sbMember.append("cId").append("  = ?");
            db.delete("circlemember", sbMember.toString(), new String[]{String.valueOf(aCircle.circleId)});
        }

        DatabaseSchema.closeCursor(db, null);
        return status;
    }

    /**
     * 删除群组及其成员
     */
    public static boolean deleteCircleById(long circleId, Context aContext) {
        // Unlike deleteCircle, finds the circle row by circleId rather than by row id, and always
        // uses circleId as the member key in circlemember. Returns false only for a null context;
        // an exception from either delete reaches the caller.
        boolean status = false;
        if (aContext == null) {
            return status;
        }
        SQLiteDatabase db = DatabaseSchema.getInstance(aContext).getWritableDatabase();
        StringBuffer sb = new StringBuffer();
        sb.append("circleId").append("  = ?");
        db.delete("circle", sb.toString(), new String[]{String.valueOf(circleId)});
        StringBuffer sbMember = new StringBuffer();
        sbMember.append("cId").append("  = ?");
        db.delete("circlemember", sbMember.toString(), new String[]{String.valueOf(circleId)});
        DatabaseSchema.closeCursor(db, null);
        status = true;
        return status;
    }

    /**
     * 根据用户Id删除分组
     */
    public static boolean deleteCirclesByAuthority(int userId, Context aContext) {
        // Removes every circle row whose authorityId equals userId and leaves the member rows in
        // circlemember in place. A userId of 0 or a null context returns false without deleting.
        boolean status = true;
        if (userId == 0 || aContext == null) {
            status = false;
            return status;
        }
        SQLiteDatabase db = DatabaseSchema.getInstance(aContext).getWritableDatabase();
        StringBuffer sb = new StringBuffer();
        sb.append("authorityId").append("  = ?");
        db.delete("circle", sb.toString(), new String[]{String.valueOf(userId)});
        DatabaseSchema.closeCursor(db, null);
        return status;
    }

    /**
     * 删除所有分组
     */
    public static boolean deleteAllCircles(Context aContext) {
        // Deletes every row of circle for every authorityId, because delete gets no where clause;
        // circlemember is not touched. Returns true whenever no exception escapes.
        boolean status = true;
        SQLiteDatabase db = DatabaseSchema.getInstance(aContext).getWritableDatabase();
        StringBuffer sb = new StringBuffer();
        sb.append("authorityId").append("  = ?");
        db.delete("circle", null, null);
        DatabaseSchema.closeCursor(db, null);
        return status;
    }

    /**
     * 加载群组信息
     *
     * @param buffer-
     *         cache the visible circles of the current user are added to
     */
    public static boolean loadCircles(FriendListCache buffer, Context aContext) {
        // Appends to buffer one Circle per row with isHidden 0 whose authorityId equals the
        // current user id, in query order. Returns false only for a null argument; after a query
        // or read error, rows already added stay in buffer and true is still returned.
        boolean status = true;
        if (aContext == null || buffer == null) {
            status = false;
            return status;
        }
        SQLiteDatabase db = DatabaseSchema.getInstance(aContext).getWritableDatabase();
        Cursor cursor = null;
        StringBuffer sb = new StringBuffer();

        AppDataManager appDataManager = AppDataManager.getInstance(aContext);
        int currentUserId = appDataManager.getCurrentUserId();
        sb.append("authorityId").append(" = ? and ");
        sb.append("isHidden").append(" = ? ");

        try {
            cursor = db.query("circle", null, sb.toString(), new String[]{currentUserId + "", "0"}, null,
                    null, null);
            // On an empty result, moveToFirst leaves the cursor after the last row, so isAfterLast
            // is true at once and the loop body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int rowId = cursor.getInt(cursor.getColumnIndex("id"));
                long circleId = cursor.getLong(cursor.getColumnIndex("circleId"));
                String circleName = cursor.getString(cursor.getColumnIndex("circle_name"));
                long circleCount = cursor.getLong(cursor.getColumnIndex("data1"));
                // sortType comes from data2 here, whereas getCircle and getCirclesByHidden take it
                // from authorityId.
                int sortType = cursor.getInt(cursor.getColumnIndex("data2"));
                String photoPath = decodeText(cursor.getString(cursor.getColumnIndex("data8")));
                long updateTime = cursor.getLong(cursor.getColumnIndex("data9"));
                buffer.add(new Circle(rowId, circleId, circleCount, circleName, sortType, photoPath,
                        updateTime));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }
        return status;
    }

    /**
     * 加载群组信息
     */
    public static ArrayList<Circle> getCircles(Context aContext) {
        // Returns a new list of the current user's circles whose data1 is not 0, hidden or not; a
        // null context returns null rather than an empty list. Column indexes are looked up once,
        // before the loop.
        ArrayList<Circle> circles = null;
        if (aContext == null) {
            return circles;
        }
        circles = new ArrayList<Circle>();
        SQLiteDatabase db = DatabaseSchema.getInstance(aContext).getWritableDatabase();
        Cursor cursor = null;
        StringBuffer sb = new StringBuffer();
        AppDataManager appDataManager = AppDataManager.getInstance(aContext);
        int currentUserId = appDataManager.getCurrentUserId();
        sb.append("authorityId").append(" = ? and ");
        // In SQL a NULL data1 also fails the != test, so such rows are left out along with those
        // holding 0.
        sb.append("data1").append(" != ? ");
        try {
            cursor = db.query("circle", null, sb.toString(), new String[]{currentUserId + "", "0"}, null,
                    null, null);
            if (cursor != null) {
                int rowIdIndex = cursor.getColumnIndex("id");
                int circleIdIndex = cursor.getColumnIndex("circleId");
                int circleNameIndex = cursor.getColumnIndex("circle_name");
                int circleCountIndex = cursor.getColumnIndex("data1");
                int sortTypeIndex = cursor.getColumnIndex("data2");
                int photoPathIndex = cursor.getColumnIndex("data8");
                int updateTime = cursor.getColumnIndex("data9");

                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    int rowId = cursor.getInt(rowIdIndex);
                    long circleId = cursor.getLong(circleIdIndex);
                    String circleName = cursor.getString(circleNameIndex);
                    long circleCount = cursor.getLong(circleCountIndex);
                    int sortType = cursor.getInt(sortTypeIndex);
                    // decodeText gives an empty string for a null or empty data8, so a circle
                    // without a stored photo gets an empty path, not null.
                    String photoPath = decodeText(cursor.getString(photoPathIndex));
                    long updateTimeVal = cursor.getLong(updateTime);
                    circles.add(new Circle(rowId, circleId, circleCount, circleName, sortType, photoPath,
                            updateTimeVal));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }
        return circles;
    }

    /**
     * Returns every circle whose isHidden equals aGroupType for all users, since authorityId is
     * not filtered. Example: aGroupType 1 returns rows created by insertHiddenCircle for any
     * account. A null context returns null.
     */
    public static ArrayList<Circle> getCirclesByHidden(Context aContext, int aGroupType) {
        ArrayList<Circle> circles = null;
        if (aContext == null) {
            return circles;
        }
        circles = new ArrayList<Circle>();
        SQLiteDatabase db = DatabaseSchema.getInstance(aContext).getWritableDatabase();
        Cursor cursor = null;
        StringBuffer sb = new StringBuffer();
        sb.append("isHidden").append(" = ? ");
        try {
            cursor = db.query("circle", null, sb.toString(), new String[]{aGroupType + ""}, null,
                    null, null);
            if (cursor != null) {
                int rowIdIndex = cursor.getColumnIndex("id");
                int circleIdIndex = cursor.getColumnIndex("circleId");
                int circleNameIndex = cursor.getColumnIndex("circle_name");
                int circleCountIndex = cursor.getColumnIndex("data1");
                int sortTypeIndex = cursor.getColumnIndex("data2");
                int photoPathIndex = cursor.getColumnIndex("data8");
                int updateTime = cursor.getColumnIndex("data9");
                int authorityIdIndex = cursor.getColumnIndex("authorityId");
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    int rowId = cursor.getInt(rowIdIndex);
                    long circleId = cursor.getLong(circleIdIndex);
                    String circleName = cursor.getString(circleNameIndex);
                    long circleCount = cursor.getLong(circleCountIndex);
                    int sortType = cursor.getInt(sortTypeIndex);
                    String photoPath = decodeText(cursor.getString(photoPathIndex));
                    long updateTimeVal = cursor.getLong(updateTime);
                    Circle c = new Circle(rowId, circleId, circleCount, circleName, sortType, photoPath,
                            updateTimeVal);
                    c.groupType = aGroupType;
                    // After construction, groupType is set to the requested isHidden value and
                    // sortType is overwritten with the authorityId column.
                    c.sortType = cursor.getInt(authorityIdIndex);
                    circles.add(c);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }
        return circles;
    }

    /**
     * Uses the same filter as getCircles (current user, data1 not 0) but builds each Circle with
     * the six-argument constructor, so data9 is never read, and it resolves column indexes for
     * every row. Returns null for a null context; the list keeps any circles read before an
     * exception.
     */
    public static ArrayList<Circle> getActiveCircles(Context aContext) {
        ArrayList<Circle> circles = null;
        if (aContext == null) {
            return circles;
        }
        circles = new ArrayList<Circle>();
        SQLiteDatabase db = DatabaseSchema.getInstance(aContext).getWritableDatabase();
        Cursor cursor = null;
        StringBuffer sb = new StringBuffer();
        AppDataManager appDataManager = AppDataManager.getInstance(aContext);
        int currentUserId = appDataManager.getCurrentUserId();
        sb.append("authorityId").append(" = ? and ");
        sb.append("data1").append(" != ? ");

        try {
            cursor = db.query("circle", null, sb.toString(), new String[]{currentUserId + "", "0"}, null,
                    null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int rowId = cursor.getInt(cursor.getColumnIndex("id"));
                long circleId = cursor.getLong(cursor.getColumnIndex("circleId"));
                String circleName = cursor.getString(cursor.getColumnIndex("circle_name"));
                long circleCount = cursor.getLong(cursor.getColumnIndex("data1"));
                int sortType = cursor.getInt(cursor.getColumnIndex("data2"));
                String photoPath = decodeText(cursor.getString(cursor.getColumnIndex("data8")));
                circles.add(new Circle(rowId, circleId, circleCount, circleName, sortType, photoPath));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }
        return circles;
    }

    /**
     * Returns the first row with the given circleId as a Circle, or null when no row matches or an
     * exception occurs before the object is created. If loadFromCursor throws, the partly filled
     * Circle is still returned. The early return inside try still runs the finally block, so the
     * cursor is released there too.
     */
    public static Circle getCircle(long circleId, Context aContext) {
        Cursor cursor = null;
        Circle circle = null;
        SQLiteDatabase db = DatabaseSchema.getInstance(aContext).getWritableDatabase();
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("circleId").append(" = ? ");
            cursor = db.query("circle", null, sb.toString(), new String[]{circleId + ""}, null,
                    null, null);
            if (cursor.getCount() == 0) {
                return circle;
            }
            if (cursor.moveToFirst()) {
                circle = new Circle();
                circle.circleId = circleId;
                circle.rowId = cursor.getLong(cursor.getColumnIndex("id"));
                // groupType is taken from isHidden and sortType from authorityId, matching how
                // getCirclesByHidden fills these fields.
                circle.groupType = cursor.getInt(cursor.getColumnIndex("isHidden"));
                circle.sortType = cursor.getInt(cursor.getColumnIndex("authorityId"));
                circle.circleName = cursor.getString(cursor.getColumnIndex("circle_name"));
                circle.memberCount = cursor.getLong(cursor.getColumnIndex("data1"));
                String photoPath = cursor.getString(cursor.getColumnIndex("data8"));
                circle.updateTime = cursor.getLong(cursor.getColumnIndex("data9"));
                circle.photoPath = decodeText(photoPath);
                // loadFromCursor gets the same cursor, still on this row, after the fields above
                // are set.
                circle.loadFromCursor(cursor);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }
        return circle;
    }

    /**
     * Converts the path to external form, then encrypts it with a new LocalCryptoFacade; input
     * that StringUtil.isEmpty accepts becomes an empty string without encryption. Every write to
     * data8 in this class goes through here.
     */
    public static String encodeText(String text) {
        if (StringUtil.isEmpty(text)) {
            return "";
        }
        LocalCryptoFacade lc = new LocalCryptoFacade();
        return lc.encryptString(PathUtil.toExternalPath(text));
    }

    /**
     * Reverses encodeText in the opposite order: decrypt first, then convert to app form. Input
     * that StringUtil.isEmpty accepts, such as an empty stored value, yields an empty string
     * without calling the crypto code.
     */
    public static String decodeText(String text) {
        if (StringUtil.isEmpty(text)) {
            return "";
        }
        LocalCryptoFacade lc = new LocalCryptoFacade();
        return PathUtil.toAppPath(lc.decryptString(text));
    }

    /**
     * Reports whether any row has the given circleId, for any user and either isHidden value; a
     * query error is printed and reported as false.
     */
    public static boolean hasCircle(long circleId, Context aContext) {
        boolean status = false;
        Cursor cursor = null;
        SQLiteDatabase db = DatabaseSchema.getInstance(aContext).getWritableDatabase();
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("circleId").append(" = ? ");
            cursor = db.query("circle", null, sb.toString(), new String[]{circleId + ""}, null,
                    null, null);
            int count = 0;
            if (cursor != null) {
                count = cursor.getCount();
            }
            status = count > 0 ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }
        return status;
    }
}
