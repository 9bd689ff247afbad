/*
 * Stores and reads notes in the "note" table, mapping NumberInfo fields onto columns: name to
 * timeStamp, code to title, value to content, extra to path and type to authorityID. The writers
 * encrypt content with LocalCrypto, keyed by the current user id from AppDataManager. getNoteList
 * and getNote decrypt with that same id. getRawNoteList instead reads every row and decrypts with
 * each row's stored authorityID through LocalCryptoManager. Each method opens the writable
 * database from DatabaseManager and passes it, with any cursor, to DatabaseManager.closeCursor
 * before returning.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.analytics2.AppEventTracker;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.FileLogger;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.local_crypto.cipher.LocalCryptoManager;
import ws.cysano.im.model.chat.NumberInfo;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PathUtil;
import ws.cysano.im.util.StringUtil;

public class NoteTableOperation
{
  /**
   * Counts every row of the note table, without filtering by userId. It returns true while there
   * are fewer than 30 rows, or when the query yields no cursor. Once 30 notes exist it returns
   * false.
   */
  public static boolean canAddNote(Context content, int userId)
  {
    SQLiteDatabase db = DatabaseManager.getInstance(content).getWritableDatabase();

    StringBuffer sql = new StringBuffer();
    Cursor cursor = db.query("note", null, null, null, null, null, null);
    if ((cursor == null) || (cursor.getCount() < 30)) {
      DatabaseManager.closeCursor(db, cursor);
      return true;
    }
    DatabaseManager.closeCursor(db, cursor);

    return false;
  }

  /**
   * Counts all rows across every authorityID, and returns 0 when the cursor is null or empty.
   */
  public static int getNoteCount(Context context)
  {
    SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
    int count = 0;

    Cursor cursor = db.rawQuery("select count(*) from note", null);
    if ((cursor != null) && cursor.moveToNext()) {
      count = cursor.getInt(0);
    }

    DatabaseManager.closeCursor(db, cursor);

    return count;
  }

  /**
   * Returns true only when the insert yields a row id. Content is encrypted with the current
   * user's id, while the authorityID column stores noteInfo.type. Rows must be read back
   * under that same current user.
   */
  public static boolean saveNote(NumberInfo noteInfo, Context context)
  {
    boolean result = false;
    if ((noteInfo != null) && (context != null))
    {
      Logger.debug("NoteTableOperation", "saveNote()--->note.id:" + noteInfo.id + 
        "note.authorityID:" + noteInfo.type + 
        "note.time:" + noteInfo.name);
      ContentValues cv = new ContentValues();
      LocalCrypto localCrypto = new LocalCrypto();
      int authorityId = AppDataManager.peekInstance().getCurrentUserId();
      
      // trim the content one character at a time until its UTF-8 form fits in 13000 bytes
      try {
		if (noteInfo.value != null) {
			byte[] data = noteInfo.value.getBytes("UTF-8");
			if (data != null && data.length > 13000) {
				String str = noteInfo.value;
				data = str.getBytes("UTF-8");
				// Each pass drops the last char and re-encodes the rest. For example, 13002 bytes
				// of ASCII loses two chars, while dropping one 3-byte character removes three
				// bytes at once. The trimmed string replaces noteInfo.value, so the caller's
				// object is changed too.
				while (data != null && data.length > 13000) {
					if(str != null && str.length() > 0) {
						str = str.substring(0, str.length() - 1);
					}
					data = str.getBytes("UTF-8");
				}
				Log.d("NoteTableOperation","str.length:" + str.length());
				
				noteInfo.value = str;
				Log.d("NoteTableOperation","note.id:" + noteInfo.id);
			}
		}
	  } catch (UnsupportedEncodingException e) {
	  }
      
      String content = localCrypto.encryptText(noteInfo.value, authorityId);

      cv.put("timeStamp", noteInfo.name);
      cv.put("title", noteInfo.code);
      cv.put("content", content);
      // The path is converted to its external form here. getNoteList converts it back with
      // toAppPath, while getRawNoteList and getNote return it as stored.
      cv.put("path", PathUtil.toExternalPath(noteInfo.extra));
      cv.put("authorityID", Integer.valueOf(noteInfo.type));
      
      SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
      long id = db.insert("note", null, cv);
      DatabaseManager.closeCursor(db, null);

      // SQLiteDatabase.insert returns -1 on failure, so only a real row id counts as success and
      // triggers the tracking event.
      if (id != -1L) {
    	  result = true;
        AppEventTracker.trackAppsFlyerEvent("note");
      }
    }
    return result;
  }
  
  /**
   * Returns null only when context is null. Otherwise it lists the notes whose authorityID equals
   * the current user id, newest timeStamp first.
   */
  public static List<NumberInfo> getNoteList(Context context)
  {
	  List<NumberInfo> noteList = null;
    if (context != null)
    {
      noteList = new ArrayList<NumberInfo>();
      SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
      StringBuffer sql = new StringBuffer();
      int authorityId = AppDataManager.peekInstance().getCurrentUserId();
      sql.append("authorityID").append("  = ? ");
      Cursor cursor = 
        db.query("note", null, sql.toString(), new String[] { "" + authorityId }, null, null, 
        "timeStamp desc");
      LocalCrypto localCrypto = new LocalCrypto();

      for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
      {
        NumberInfo note = new NumberInfo();
        note.id = cursor.getInt(cursor.getColumnIndex("id"));
        note.code = cursor.getString(cursor.getColumnIndex("title"));
        String content = cursor.getString(cursor.getColumnIndex("content"));
        note.name = cursor.getString(cursor.getColumnIndex("timeStamp"));
        note.extra = PathUtil.toAppPath(cursor.getString(cursor.getColumnIndex("path")));
        // type is filled with the current user id rather than read from the column, which matches
        // the filter used in the query.
        note.type = AppDataManager.peekInstance().getCurrentUserId();
        Log.d("NoteTableOperation", "getNoteList()--->content:" + content);
        // Empty content leaves value null and skips the title backfill below.
        if (!StringUtil.isEmpty(content))
        {
          Log.d("NoteTableOperation", "if(!StrUtil.isNull(content))");
          note.value = localCrypto.decryptText(content, authorityId);
          Log.d("NoteTableOperation", "getNoteList()--->note.id:" + note.id);
          // A missing title is built from the decrypted text and written back through updateNote
          // while the cursor is still open. For example, a 15-char text gives its first 11 chars,
          // and a 10-char text is used whole.
          if (note.code == null)
          {
            Logger.warn("notedebug", "note.title is null");
            if (note.value.length() > 10)
              note.code = note.value.substring(0, 11);
            else {
              note.code = note.value;
            }

            updateNote(note, context);
          }
        }
        noteList.add(note);
      }

      DatabaseManager.closeCursor(db, cursor);
    }

    return noteList;
  }
  
  /**
   * Unlike getNoteList, this reads every row regardless of user and keeps path as stored. It
   * decrypts with LocalCryptoManager using each row's own authorityID, and calls decrypt even when
   * content is empty.
   */
  public static List<NumberInfo> getRawNoteList(Context context)
  {
    List<NumberInfo> noteList = null;
    if (context != null)
    {
      noteList = new ArrayList<NumberInfo>();
      SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
      StringBuffer sql = new StringBuffer();
      sql.append("authorityID").append("  = ? ");
      Cursor cursor = 
        db.query("note", null, null, null, null, 
        null, "timeStamp desc");
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        NumberInfo note = new NumberInfo();
        note.id = cursor.getInt(cursor.getColumnIndex("id"));
        note.code = cursor.getString(cursor.getColumnIndex("title"));
        String content = cursor.getString(cursor.getColumnIndex("content"));
        note.name = cursor.getString(cursor.getColumnIndex("timeStamp"));
        note.extra = cursor.getString(cursor.getColumnIndex("path"));
        note.type = cursor.getInt(cursor.getColumnIndex("authorityID"));
        LocalCryptoManager localCrypto = new LocalCryptoManager();
        note.value = localCrypto.decrypt(content, note.type);
        Log.d("NoteTableOperation", "getRawNoteList()--->note.id:" + note.id);
        noteList.add(note);
        cursor.moveToNext();
      }
      DatabaseManager.closeCursor(db, cursor);
    }
    return noteList;
  }
  
  /**
   * Returns null when context is null or no row has this id. type comes from the stored column,
   * but decryption uses the current user id.
   */
  public static NumberInfo getNote(int noteId, Context context)
  {
    NumberInfo note = null;
    if (context != null)
    {
      SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
      StringBuffer sql = new StringBuffer();
      sql.append("id").append("  = ? ");
      Cursor cursor = 
        db.query("note", null, sql.toString(), new String[] { "" + noteId }, null, 
        null, null);
      if (cursor.moveToFirst()) {
        LocalCrypto localCrypto = new LocalCrypto();
        int authorityID = AppDataManager.peekInstance().getCurrentUserId();
        note = new NumberInfo();
        note.id = noteId;
        note.type = cursor.getInt(cursor.getColumnIndex("authorityID"));
        note.code = cursor.getString(cursor.getColumnIndex("title"));
        String content = cursor.getString(cursor.getColumnIndex("content"));
        note.name = cursor.getString(cursor.getColumnIndex("timeStamp"));
        note.extra = cursor.getString(cursor.getColumnIndex("path"));
        if (!StringUtil.isEmpty(content))
          note.value = localCrypto.decryptText(content, authorityID);
      }
      DatabaseManager.closeCursor(db, cursor);
    }
    return note;
  }
  
  /**
   * Rewrites all five columns of the row with this id, re-encrypting value under the current user
   * id. It returns true whenever both arguments are non-null, even if no row matched.
   */
  public static boolean updateNote(NumberInfo noteInfo, Context context)
  {
    boolean result = false;
    if ((noteInfo != null) && (context != null))
    {
      Log.d("NoteTableOperation", "updateNote()--->note.id:" + noteInfo.id + 
              "note.authorityID:" + noteInfo.type + 
              "note.time:" + noteInfo.name);
	  ContentValues cv = new ContentValues();
	  LocalCrypto localCrypto = new LocalCrypto();
	  int authorityId = AppDataManager.peekInstance().getCurrentUserId();
	  String content = localCrypto.encryptText(noteInfo.value, authorityId);
	  Log.d("NoteTableOperation", "updateNote()--->content:" + content);
	  cv.put("title", noteInfo.code);
	  cv.put("authorityID", Integer.valueOf(noteInfo.type));
	  cv.put("content", content);
	  cv.put("path", PathUtil.toExternalPath(noteInfo.extra));
	  cv.put("timeStamp", noteInfo.name);
	  
	  StringBuffer sql = new StringBuffer();
	  sql.append("id").append(" = ?");
	  SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
	  db.update("note", cv, sql.toString(), new String[] { String.valueOf(noteInfo.id) });
	  DatabaseManager.closeCursor(db, null);
      result = true;
    }
    return result;
  }

  /**
   * Negative ids are rejected up front. A stack trace is logged before each delete, and true is
   * returned whether or not a row was removed.
   */
  public static boolean deleteNote(int noteId, Context context)
  {
    boolean result = false;
    if ((noteId < 0) || (context == null)) {
      return false;
    }
    FileLogger.logStackTrace();

    SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();

    StringBuffer sql = new StringBuffer();
    sql.append("id").append("  = ?");
    db.delete("note", sql.toString(), new String[] { String.valueOf(noteId) });

    result = true;
    DatabaseManager.closeCursor(db, null);
    return result;
  }
}
