/*
 * Stores pending resend messages in the ReSendMsgCache table, with each ResendMsg Java-serialized
 * into a msgBytes blob beside its msgId, authorityId and a text timeStamp. saveResendMsg writes
 * rows, and two delete methods remove them by msgId or by authorityId. updateResendTime changes
 * only the timeStamp column. loadResendMsgs reads every row ordered by timeStamp, deserializes
 * each blob and overwrites the object's timeStamp with the column value, so a time changed through
 * updateResendTime shows up without rewriting the blob. Apart from saveResendMsg, every method
 * passes a null context to DatabaseSchema.getInstance.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import ws.cysano.im.model.message.ResendMsg;

/**
 * Table operations
 * 
 */
public class ResendMsgDao {

  /**
   * Serializes before touching the database, so a message that cannot be serialized returns false
   * and inserts nothing. Once serialization succeeds, the method returns true without checking
   * what insert returned.
   */
  public static boolean saveResendMsg(long timeStamp, long msgId,
      int authorityId, ResendMsg resendMsg, Context context) {
    ByteArrayOutputStream baos = null;
    try {
      baos = new ByteArrayOutputStream();
      ObjectOutputStream objectOutputStream = new ObjectOutputStream(baos);
      objectOutputStream.writeObject(resendMsg);
      objectOutputStream.flush();
      objectOutputStream.close();
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    ContentValues cv = new ContentValues();
    // Both longs are stored as decimal strings, e.g. 12345 becomes "12345". loadResendMsgs turns
    // timeStamp back into a long with Long.parseLong.
    cv.put("timeStamp", String.valueOf(timeStamp));
    cv.put("msgId", String.valueOf(msgId));
    cv.put("authorityId", authorityId);
    cv.put("msgBytes", baos.toByteArray());
    SQLiteDatabase sqLiteDatabase = DatabaseSchema.getInstance(context)
        .getWritableDatabase();
    sqLiteDatabase.insert("ReSendMsgCache", null, cv);
    DatabaseSchema.closeCursor(sqLiteDatabase, null);
    return true;
  }

  /**
   * Deletes every row with this msgId and returns true however many rows matched, including none.
   */
  public static boolean deleteResendMsgById(long msgId) {
    SQLiteDatabase database = DatabaseSchema.getInstance(null)
        .getWritableDatabase();
    database.execSQL("delete from "
        + "ReSendMsgCache" + " where msgId = ?",
        new String[] { String.valueOf(msgId) });
    DatabaseSchema.closeCursor(database, null);
    return true;
  }

  /**
   * The long authorityId is bound as its decimal string, in the same way as msgId in
   * deleteResendMsgById.
   */
  public static boolean deleteResendMsgByAuthority(long authorityId) {
    SQLiteDatabase database = DatabaseSchema.getInstance(null)
        .getWritableDatabase();
    database.execSQL("delete from "
        + "ReSendMsgCache" + " where authorityId = ?",
        new String[] { String.valueOf(authorityId) });
    DatabaseSchema.closeCursor(database, null);
    return true;
  }

  /**
   * Changes only the timeStamp column of matching rows and leaves the serialized blob as it was.
   * It returns true without looking at the row count.
   */
  public static boolean updateResendTime(long time, long msgId) {
    ContentValues cv = new ContentValues();
    cv.put("timeStamp", String.valueOf(time));
    String where = "msgId = ?";
    String[] whereArgs = { String.valueOf(msgId) };
    SQLiteDatabase database = DatabaseSchema.getInstance(
        null).getWritableDatabase();
    database.update("ReSendMsgCache", cv, where,
        whereArgs);
    return true;
  }

  public static ArrayList<ResendMsg> loadResendMsgs() {
    DatabaseSchema databaseSchema = DatabaseSchema.getInstance(null);
    SQLiteDatabase database = databaseSchema
        .getWritableDatabase();
    String query = "select * from " + "ReSendMsgCache"
        + " order by " + "timeStamp";

    StringBuilder queryBuilder = new StringBuilder();
    queryBuilder.append(query);
    String queryString = queryBuilder.toString();

    Cursor cursor = database.rawQuery(queryString, null);
    ArrayList<ResendMsg> resendMsgs = new ArrayList<ResendMsg>();
    int count = cursor.getCount();
    if (count > 0) {
      // Each row is handled on its own inside the loop, so one bad row does not stop the rows
      // after it.
      while (cursor.moveToNext()) {
        // a row that fails to parse is skipped
        try {
          int timeStampIndex = cursor.getColumnIndex("timeStamp");
          String timeStampString = cursor.getString(timeStampIndex);
          // A null or non-numeric timeStamp makes Long.parseLong throw NumberFormatException,
          // which the catch below absorbs.
          long timeStamp = Long.parseLong(timeStampString);
          int msgBytesIndex = cursor.getColumnIndex("msgBytes");

          byte[] msgBytes = cursor.getBlob(msgBytesIndex);
          // A row with a null blob is dropped quietly, without reaching the catch.
          if (msgBytes != null) {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                msgBytes);
            ObjectInputStream objectInputStream = new ObjectInputStream(
                byteArrayInputStream);
            ResendMsg resendMsg = (ResendMsg) objectInputStream
                .readObject();
            // The column value wins over whatever timeStamp was serialized into the blob.
            resendMsg.timeStamp = timeStamp;
            resendMsgs.add(resendMsg);
            objectInputStream.close();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    DatabaseSchema.closeCursor(database, cursor);
    return resendMsgs;
  }
}
