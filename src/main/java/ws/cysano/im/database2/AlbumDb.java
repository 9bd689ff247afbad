/*
 * Reads and writes the album table in the per-user circle database from DatabaseManager and gives
 * albums an orderId. getAlbumOrderId matches an album by its name exactly as stored, while
 * findAlbumIdByName decrypts both the given name and each stored name with LocalCrypto under the
 * album's authorityId and compares the plain text. insertAlbum adds a row and, for album types 1
 * and 4, sets its orderId to the new row id. Each method returns 0 when the album or context is
 * null or no database comes back for userName.
 */
package ws.cysano.im.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ws.cysano.im.model.albums.Album;
import ws.cysano.im.model.local_crypto.LocalCrypto;

public class AlbumDb {

    /**
     * get the orderId of the album matching name, type, default flag and authority
     */
    public static int getAlbumOrderId(Album album, Context context, String userName) {
        // Stays 0 for null album, null context, no database, no match or a failed query.
        int orderId = 0;
        Cursor cursor = null;
        if (album != null) {
            if (null == context) {
                return orderId;
            }
            SQLiteDatabase db = DatabaseManager.getInstance().getCircleDatabase(userName);
            if (db != null) {
                StringBuffer selection = new StringBuffer();
                selection.append("albumName").append("  = ? and ")
                        .append("albumType").append("  = ? and ")
                        .append("defaultFlag").append("  = ? and ")
                        .append("authorityId").append("  = ? ");
                try {
                    cursor = db.query("album", null,
                            selection.toString(),
                            new String[]{album.albumName,
                                    album.albumType + "",
                                    album.defaultFlag + "", album.authorityId + ""},
                            null, null, null);
                    if (cursor != null) {
                        int id_Index = cursor.getColumnIndex("orderId");
                        // moveToFirst means only the first matching row is read; with no match
                        // orderId stays 0.
                        if (cursor.moveToFirst()) {
                            orderId = cursor.getInt(id_Index);
                        } else {
                            orderId = 0;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DatabaseManager.closeCursor(db, cursor);
                }
            }
        }

        return orderId;
    }

    /**
     * find the album orderId by comparing the decrypted album names
     */
    public static int findAlbumIdByName(Album album, Context context, String userName) {
        int orderId = 0;
        Cursor cursor = null;
        if (album != null) {
            if (null == context) {
                return orderId;
            }
            SQLiteDatabase db = DatabaseManager.getInstance()
                    .getCircleDatabase(userName);
            if (db != null) {
                StringBuffer selection = new StringBuffer();
                // The name is kept out of the SQL because names are compared after decryption, so
                // every row with the same type, default flag and authority is fetched and checked
                // in Java.
                selection.append("albumType").append("  = ? and ")
                        .append("defaultFlag").append("  = ? and ")
                        .append("authorityId").append("  = ? ");

                try {
                    cursor = db.query("album", null,
                            selection.toString(),
                            new String[]{
                                    album.albumType + "",
                                    album.defaultFlag + "",
                                    album.authorityId + ""}, null, null, null);
                    if (cursor != null) {
                        LocalCrypto localCrypto = new LocalCrypto();
                        int id_Index = cursor
                                .getColumnIndex("orderId");
                        int name_Index = cursor
                                .getColumnIndex("albumName");
                        // The given name is decrypted once before the loop, with the same
                        // authorityId used to decrypt each stored name.
                        String albumName = localCrypto.decryptText(
                                album.albumName, album.authorityId);
                        cursor.moveToFirst();
                        // On an empty cursor moveToFirst leaves it after the last row, so the loop
                        // does not run and 0 is returned.
                        while (!cursor.isAfterLast()) {
                            String name = localCrypto.decryptText(
                                    cursor.getString(name_Index),
                                    album.authorityId);
                            if (albumName.equals(name)) {
                                orderId = cursor.getInt(id_Index);
                                // Returning from inside the try still runs the finally block, so
                                // the database and cursor still go to closeCursor.
                                return orderId;
                            }
                            cursor.moveToNext();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DatabaseManager.closeCursor(db, cursor);
                }
            }
        }
        return orderId;
    }

    /**
     * insert album Data
     */
    public static int insertAlbum(Album album, Context context, String userName) {
        int albumId = 0;
        if (album != null) {
            if (null == context) {
                return albumId;
            }
            ContentValues values = new ContentValues();
            // A null name, a zero albumSubType or authorityId, and an empty field3 or field4 are
            // left out of the insert rather than written as null or 0.
            if (album.albumName != null) {
                values.put("albumName", album.albumName);
            }
            values.put("albumType", album.albumType);
            if (album.albumSubType != 0) {
                values.put("albumSubType", album.albumSubType);
            }
            if (album.authorityId != 0) {
                values.put("authorityId", album.authorityId);
            }
            values.put("defaultFlag", album.defaultFlag);
            values.put("field1", album.field1);
            values.put("field2", album.field2);
            if(album.field3 != null && !"".equals(album.field3)) {
                values.put("field3", album.field3);
            }

            if(album.field4 != null && !"".equals(album.field4)){
                values.put("field4", album.field4);
            }
            SQLiteDatabase db = DatabaseManager.getInstance().getCircleDatabase(userName);

            if (db != null) {
                // insert gives -1 on failure; that value is converted unchanged and becomes both
                // album.id and the returned id.
                long insertId = db.insert("album", null, values);
                albumId = Integer.parseInt(insertId + "");
                album.id = albumId;

                // For types 1 and 4, orderId is set to the new row's own id, e.g. a row inserted
                // with _id 12 gets orderId 12; other types keep whatever orderId the insert left.
                if (album.albumType == 1
                        || album.albumType == 4) {
                    //insert orderId
                    ContentValues values1 = new ContentValues();
                    values1.put("orderId", insertId);
                    StringBuffer where = new StringBuffer();
                    where.append("_id").append("  = ?");
                    db.update("album", values1,
                            where.toString(), new String[]{String.valueOf(insertId)});
                    album.orderId = Integer.parseInt(insertId + "");
                }


                // The database is passed to closeCursor only after the orderId update, since both
                // statements use the same handle.
                DatabaseManager.closeCursor(db, null);
                albumId = Integer.parseInt(insertId + "");
            }
        }
        return albumId;
    }

}
