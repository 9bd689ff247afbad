/*
 * Tracks a status per entity in the saverequest table. saveRequest inserts a row with an entity
 * type and status, getRequestStatus reads the status of one matching row, and updateRequestStatus
 * changes the status of every row for the entity. Each method does nothing when the context is
 * null, returning false from saveRequest and updateRequestStatus and 0 from getRequestStatus.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Table operations
 * 
 */
public class SaveRequestDao {
  public static int STATUS_NONE = 0;
  public static int STATUS_QUEUED = 1;
  /**
   * STATUS_QUEUED and STATUS_PENDING share the value 1, so a stored 1 reads back as either one.
   */
  public static int STATUS_PENDING = 1;
  public static int STATUS_SENDING = 2;
  public static int STATUS_DONE = 3;

  /**
   * Does not look for an existing row, so repeated calls for the same entityId add further rows.
   * It returns true when insert gave a row id rather than -1.
   */
  public static boolean saveRequest(long entityId, int type, int status,
      Context context) {
    boolean res = false;
    if (context != null) {
      ContentValues cv = new ContentValues();
      cv.put("entityId", entityId);
      cv.put("type", type);
      cv.put("status", status);
      SQLiteDatabase sd = DatabaseSchema.getInstance(context)
          .getWritableDatabase();
      long insertId = sd.insert("saverequest", null, cv);
      cv.clear();
      DatabaseSchema.closeCursor(sd, null);
      if (insertId != -1) {
        res = true;
      }
    }
    return res;
  }

  public static int getRequestStatus(long entityId, Context context) {
    int status = 0;
    if (context != null) {
      SQLiteDatabase sd = DatabaseSchema.getInstance(context)
          .getWritableDatabase();

      StringBuffer selection = new StringBuffer();
      // "limit 1" is appended to the selection, so at most one row comes back. With duplicate rows
      // the query has no ORDER BY to fix which one is returned.
      selection.append("entityId").append("  = ? limit 1");
      Cursor cursor = sd.query("saverequest", new String[] { "entityId",
          "status" }, selection.toString(), new String[] { entityId + "" },
          null, null, null);
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          int index = cursor.getColumnIndex("status");
          status = cursor.getInt(index);
        } else {
          // An entity with no row reports STATUS_NONE, which is 0.
          status = STATUS_NONE;
        }
      }
      DatabaseSchema.closeCursor(sd, cursor);
    }

    return status;
  }

  public static boolean updateRequestStatus(long entityId, int status,
      Context context) {
    boolean res = false;
    if (context != null) {
      ContentValues cv = new ContentValues();
      cv.put("status", status);
      StringBuffer selection = new StringBuffer();
      selection.append("entityId").append("  = ? ");
      SQLiteDatabase sd = DatabaseSchema.getInstance(context)
          .getWritableDatabase();
      sd.update("saverequest", cv, selection.toString(),
          new String[] { String.valueOf(entityId) });
      DatabaseSchema.closeCursor(sd, null);
      // Returns true whenever the context is non-null, even if no row matched entityId.
      res = true;
    }
    return res;
  }

}
