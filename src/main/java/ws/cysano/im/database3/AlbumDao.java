/*
 * Stores and reads photo albums in the album table and their items in albumdata, with each album
 * tied to a user through authorityId. Album names are encrypted with LocalCrypto when written and
 * decrypted when read, and both steps take a user id as input, so the id used to read a name must
 * match the one used to write it. Stored types 1 and 4 get special handling: insertAlbum gives
 * them an orderId, and getDefaultAlbumId and getAlbumId take a selector of 1 or 2 that maps to
 * stored type 1 or 4. Each method gets its database handle from the DatabaseSchema singleton, and
 * the two Cursor-returning queries leave their cursor open for the caller to close.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.Album;
import ws.cysano.im.model.local_crypto.LocalCrypto;

/**
 * All members are static and there is no instance state, so the methods do not depend on any call
 * order among themselves.
 */
public class AlbumDao {
    /**
     * 该用户是否存在需要的类型的默认相册
     * 
     * @param context
     * @param albumType
     * @return
     */
    public static boolean hasDefaultAlbum(Context context, int albumType) {
        // Matches defaultFlag 1 and the type for the current user. Any exception is swallowed and
        // yields false.
        DatabaseSchema db = DatabaseSchema.getInstance(context);
        SQLiteDatabase database = db.getReadableDatabase();
        // The cursor is declared outside the try block so the finally block can release it even
        // when the query throws.
        Cursor cursor = null;
        boolean flag = false;
        try {
            StringBuffer where = new StringBuffer();
            where.append("defaultFlag").append("  = ? and ")
                    .append("albumType").append("  = ? and ")
                    .append("authorityId").append("  = ?  ");
            cursor = database.query("album", null, where.toString(),
                    new String[] { "1", albumType + "",
                            String.valueOf(AppDataManager.peekInstance().getCurrentUserId()) },
                    null, null, null);
            // A cursor with at least one row means a default album of this type exists for the
            // current user, and several matching rows still give true.
            if (cursor != null && cursor.getCount() > 0) {
                flag = true;// 存在
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseSchema.closeCursor(database, cursor);
        }
        return flag;
    }

    /**
     * Writes the album as a new row, copies the row id into album.id and returns it. Returns 0
     * without touching the database when album or context is null.
     */
    public static int insertAlbum(Album album, Context context) {
        if (album == null || context == null)
            return 0;

        ContentValues v = new ContentValues();
        // The name is encrypted with the album's own authorityId, which is the id that findAlbum
        // later decrypts with; a null name leaves the column unset.
        if (album.albumName != null) {
            v.put("albumName", new LocalCrypto().encryptText(
                    album.albumName, album.authorityId));
        }
        v.put("albumType", album.albumType);
        // A sub-type of zero, an authorityId of zero and a null or empty field3 or field4 are not
        // written, so those columns keep the table's defaults.
        if (album.albumSubType != 0) {
            v.put("albumSubType", album.albumSubType);
        }
        if (album.authorityId != 0) {
            v.put("authorityId", album.authorityId);
        }
        v.put("defaultFlag", album.defaultFlag);
        v.put("field1", album.field1);
        v.put("field2", album.field2);
        if ((album.field3 != null) && !"".equals(album.field3)) {
            v.put("field3", album.field3);
        }
        if ((album.field4 != null) && !"".equals(album.field4)) {
            v.put("field4", album.field4);
        }

        DatabaseSchema db = DatabaseSchema.getInstance(context);
        SQLiteDatabase database = db.getWritableDatabase();
        long id = database.insert("album", null, v);

        // SQLiteDatabase.insert returns -1 on failure, which then becomes album.id; the round trip
        // through a string turns the long row id into an int.
        album.id = Integer.parseInt(id + "");

        // 更改顺序
        if (album.albumType == 1
                || album.albumType == 4) {
            // For types 1 and 4, orderId is set to the new row id, so queryImageAlbums and
            // queryVideoAlbums, which sort by orderId, list it after albums with lower ids; for
            // example, an insert returning 7 sets orderId 7 in the row and in album.orderId.
            int maxOrderId = album.id;
            ContentValues cv = new ContentValues();
            cv.put("orderId", id);
            StringBuffer buffer = new StringBuffer();
            buffer.append("_id").append("  = ?");

            DatabaseSchema.getInstance(context);
            database.update("album", cv, buffer.toString(),
                    new String[] { String.valueOf(id) });
            album.orderId = maxOrderId;
        }

        DatabaseSchema.closeCursor(database, null);
        return Integer.parseInt(id + "");
    }

    /**
     * 更改相册名称
     * 
     * @param name
     *            相册名称
     * @param id
     *            相册id
     * @param context
     * @return
     */
    public static boolean renameAlbum(String name, int id, Context context) {
        ContentValues v = new ContentValues();
        // The new name is encrypted with the current user's id rather than the album's stored
        // authorityId, so it decrypts to the right text only where that same id is used to read
        // it.
        int authorityId = AppDataManager.peekInstance().getCurrentUserId();
        v.put("albumName", new LocalCrypto().encryptText(name, authorityId));
        StringBuffer buffer = new StringBuffer();
        buffer.append("_id").append("  = ?");
        DatabaseSchema db = DatabaseSchema.getInstance(context);
        SQLiteDatabase database = db.getWritableDatabase();
        // Returns true whatever the update count, including when no row has this id.
        database.update("album", v, buffer.toString(),
                new String[] { String.valueOf(id) });
        return true;
    }

    /**
     * 删除相册
     * 
     * @param id
     *            相册id
     * @param context
     * @return
     */
    public static boolean deleteAlbum(int id, Context context) {
        DatabaseSchema db = DatabaseSchema.getInstance(context);
        SQLiteDatabase database = db.getWritableDatabase();
        StringBuffer buffer = new StringBuffer();
        buffer.append("_id").append("  = ?");
        database.delete("album", buffer.toString(),
                new String[] { String.valueOf(id) });

        // After the album row, every albumdata row whose aId points at it is deleted as a separate
        // statement; true is returned even when nothing matched.
        buffer = new StringBuffer();
        buffer.append("aId").append("  = ?");
        database.delete("albumdata", buffer.toString(),
                new String[] { String.valueOf(id) });
        DatabaseSchema.closeCursor(database, null);
        return true;
    }

    /**
     * 获得相册
     * 
     * @param albumType
     *            相册类型
     * @param authorityId
     *            用户id
     * @param context
     * @return
     */
    public static ArrayList<Album> listAlbums(String albumType, String authorityId, Context context) {
        // Returns null only for a null context; otherwise returns a list, which is empty when no
        // album of that type belongs to authorityId.
        if (context == null)
            return null;

        ArrayList<Album> albums = new ArrayList<Album>();
        DatabaseSchema db = DatabaseSchema.getInstance(context);
        SQLiteDatabase database = db.getReadableDatabase();
        StringBuffer buffer = new StringBuffer();
        buffer.append("albumType").append("  = ? and ")
                .append("authorityId").append("  = ? ");

        // Only four columns are fetched, so every other Album field keeps its constructor default.
        Cursor cursor = database.query("album", new String[] {
                "albumSubType", "albumName",
                "_id", "field1" }, buffer.toString(),
                new String[] { albumType, authorityId }, null, null, null);

        Album album = null;
        LocalCrypto localCrypto = new LocalCrypto();
        // On an empty cursor, moveToFirst leaves it past the last row, so the loop body never
        // runs.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            album = new Album();
            long albumSubType = cursor.getLong(cursor
                    .getColumnIndex("albumSubType"));
            String albumName = cursor.getString(cursor
                    .getColumnIndex("albumName"));
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            int field1 = cursor.getInt(cursor.getColumnIndex("field1"));
            // Names are decrypted with the authorityId string passed in, which must be the id they
            // were encrypted with.
            albumName = localCrypto.decryptText(albumName, authorityId);

            album.albumSubType = albumSubType;
            album.albumName = albumName;
            album.id = id;
            album.field1 = field1;
            albums.add(album);
            cursor.moveToNext();
        }

        DatabaseSchema.closeCursor(database, cursor);
        return albums;
    }

    /**
     * 查询默认相册
     * 
     * @param authorityId
     * @return
     */
    public static int getDefaultAlbumId(String authorityId, int albumType, Context context) {
        // albumType =1查询看图默认相册，albumType =2查询影像默认相册
        if (context == null)
            return 0;

        DatabaseSchema db = DatabaseSchema.getInstance(context);
        SQLiteDatabase database = db.getReadableDatabase();
        String sql = "";
        // The selector is translated: for example, albumType 2 with user 5 matches rows that have
        // stored albumType 4, authorityId 5 and defaultFlag 1.
        if (albumType == 1) {
            sql = "select _id from album where albumType = 1 and authorityId = ? and defaultFlag = 1";
        } else if (albumType == 2) {
            sql = "select _id from album where albumType = 4 and authorityId = ? and defaultFlag = 1";
        }
        Cursor cursor = database.rawQuery(sql, new String[] { authorityId });
        int id = 0;
        // Only the first matching row is read; the result is 0 when there is none.
        if (cursor.moveToFirst()) {
            id = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        DatabaseSchema.closeCursor(database, cursor);
        return id;
    }

    /**
     * 获得所有相册
     * 
     * @param albumType
     *            相册类型
     * @param authorityId
     *            用户id
     * @param context
     * @return
     */
    public static Cursor queryImageAlbums(String albumType, String authorityId, Context context) {
        if (context == null)
            return null;
        StringBuilder builder = new StringBuilder();
        builder.append("select al._id,al.orderId,al.albumName,alb.imageUrl,count(alb._id),al.defaultFlag from ");
        // The left join keeps albums that have no data rows: they come back with a null imageUrl
        // and a count of 0, because count(alb._id) skips the null ids of unmatched rows. Grouping
        // by al._id gives one row per album.
        builder.append("album al left join  albumdata alb on alb.aId=al._id where al.albumType = 1 " + "and al.authorityId = ? ");
        builder.append("group by al._id order by al.orderId");

        DatabaseSchema db = DatabaseSchema.getInstance(context);
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor cursor = database.rawQuery(builder.toString(), new String[] { authorityId });
        // The cursor is returned open, and the caller must close it.
        return cursor;
    }

    /**
     * 获得所有相册
     * 
     * @param albumType
     *            相册类型
     * @param authorityId
     *            用户id
     * @param context
     * @return
     */
    public static Cursor queryVideoAlbums(String albumType, String authorityId, Context context) {
        if (context == null)
            return null;
        StringBuilder builder = new StringBuilder();
        // Same query as queryImageAlbums, but for stored type 4 and with videoUrl in the url
        // position.
        builder.append("select al._id,al.orderId,al.albumName,alb.videoUrl,count(alb._id),al.defaultFlag from ");
        builder.append("album al left join  albumdata alb on alb.aId=al._id where al.albumType = 4 " + "and al.authorityId = ? ");
        builder.append("group by al._id order by al.orderId");

        DatabaseSchema db = DatabaseSchema.getInstance(context);
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor cursor = database.rawQuery(builder.toString(), new String[] { authorityId });
        return cursor;
    }

    /**
     * 查询相册Id
     * 
     * @param authorityId
     * @return
     */
    public static int getAlbumId(String authorityId, int albumType, Context context) {
        // albumType =1查询看图默认相册，albumType =2查询影像默认相册
        if (context == null)
            return 0;

        DatabaseSchema db = DatabaseSchema.getInstance(context);
        SQLiteDatabase database = db.getReadableDatabase();
        String sql = "";
        if (albumType == 1) {
            // Same type mapping as getDefaultAlbumId but without the defaultFlag filter, so any
            // album of the type counts, and with several albums the first row returned wins.
            sql = "select _id from album where albumType = 1 and authorityId = ? ";
        } else if (albumType == 2) {
            sql = "select _id from album where albumType = 4 and authorityId = ? ";
        }
        Cursor cursor = database.rawQuery(sql, new String[] { authorityId });
        int id = 0;
        if (cursor.moveToFirst()) {
            id = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        DatabaseSchema.closeCursor(database, cursor);
        return id;
    }

    /**
     * 查询系统相册
     * 
     * @param albumType
     * @param systemType
     * @param context
     * @return
     */
    public static Album findAlbum(String albumType, long systemType, Context context) {
        Album album = null;

        if (context == null)
            return album;

        DatabaseSchema db = DatabaseSchema.getInstance(context);
        SQLiteDatabase database = db.getWritableDatabase();
        StringBuffer buffer = new StringBuffer();
        // Matches on type and sub-type only, with no authorityId filter, so an album of any user
        // can be returned.
        buffer.append("albumType").append("  = ? and ")
                .append("albumSubType").append("  = ? ");

        Cursor cursor = database.query("album", null, buffer.toString(),
                new String[] { albumType, String.valueOf(systemType) }, null, null, null);
        // Only the first row is used, and only its name and id are filled in; null is returned
        // when context is null or nothing matches.
        if (cursor.moveToFirst()) {
            album = new Album();
            String albumName = cursor.getString(cursor
                    .getColumnIndex("albumName"));

            LocalCrypto localCrypto = new LocalCrypto();
            // Decryption uses the row's own authorityId, the same id insertAlbum encrypted with,
            // so the caller does not need to know the owner.
            int authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
            albumName = localCrypto.decryptText(albumName, authorityId);

            album.albumName = albumName;
            album.id = cursor.getInt(cursor.getColumnIndex("_id"));
        }

        DatabaseSchema.closeCursor(database, cursor);
        return album;
    }

}
