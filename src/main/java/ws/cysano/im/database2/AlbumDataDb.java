/*
 * Reads and writes the albumdata table in the per-user circle database, and joins it with the
 * album table to build album lists. Every method gets the database from
 * DatabaseManager.getInstance().getCircleDatabase(userName) and passes it, with any cursor, to
 * DatabaseManager.closeCursor in a finally block or right after the write, so no database handle
 * or cursor is kept between calls. The lookups query with the same field-to-column mapping that
 * insertAlbumData writes: type to aId, title to imageUrl, thumbnail to videoUrl, position to
 * albumType and visible to authorityId. Paths go in through PathUtil.toExternalPath and come back
 * out through PathUtil.toAppPath, so every path lookup converts the same way to match stored rows.
 */
package ws.cysano.im.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.block.LocalMsgBlock;
import ws.cysano.im.model.block.CloudMsgBlock;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PathUtil;
import ws.cysano.im.util.StringUtil;

/**
 * Has only static methods and no fields, so it keeps no state between calls and each method stands
 * alone.
 */
public class AlbumDataDb {

    /**
     * 按图片路径、相册类型和权限查询albumData表中对应的aId；
     * 没有找到或出错时返回0
     */
    public static int getAlbumIdByImageUrl(AlbumData data, Context context, String userName) {
        // Besides the not-found and error cases in the Javadoc, 0 is also returned when data or
        // context is null or when no database comes back for userName.
        int aId = 0;
        Cursor cursor = null;
        if (data != null) {
            // The context is only checked for null and is not used in the query itself.
            if (null == context) {
                return aId;
            }
            SQLiteDatabase db = DatabaseManager.getInstance().getCircleDatabase(userName);
            if (db != null) {
                StringBuffer selection = new StringBuffer();
                // The three placeholders are bound in order to title, position and visible, so the
                // argument array below must keep the same order as this clause.
                selection.append("imageUrl").append("  = ? and ")
                        .append("albumType").append("  = ? and ")
                        .append("authorityId").append("  = ? ");
                try {
                    // The title is converted with PathUtil.toExternalPath so it has the same form
                    // insertAlbumData stored; position and visible become strings with + ""
                    // because selection arguments are strings.
                    cursor = db.query("albumdata", null,
                            selection.toString(),
                            new String[]{
                                    PathUtil.toExternalPath(data.title),
                                    data.position + "", data.visible + ""},
                            null, null, null);

                    if (cursor != null) {
                        int idIndex = cursor.getColumnIndex("aId");
                        // Only the first matching row is read, so if several rows share the path,
                        // type and authority, their other aIds are ignored.
                        if (cursor.moveToNext()) {
                            aId = cursor.getInt(idIndex);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The finally block runs on success and on failure, so the database is handed
                    // back even when the query threw and the cursor is still null.
                    DatabaseManager.closeCursor(db, cursor);
                }
            }
        }
        return aId;
    }

    /**
     * 按视频路径、相册类型和权限查询albumData表中对应的aId；
     * 没有找到或出错时返回0
     */
    public static int getAlbumIdByVideoUrl(AlbumData data, Context context, String userName) {
        // Same lookup as getAlbumIdByImageUrl, with the same 0 result for null input, no database,
        // no match or an error.
        int aId = 0;
        Cursor cursor = null;
        if (data != null) {
            if (null == context) {
                return aId;
            }
            SQLiteDatabase db = DatabaseManager.getInstance().getCircleDatabase(userName);
            if (db != null) {
                StringBuffer selection = new StringBuffer();
                // Keyed on videoUrl instead of imageUrl; insertAlbumData fills that column from
                // data.thumbnail, and only for rows whose data.order is 1.
                selection.append("videoUrl").append("  = ? and ")
                        .append("albumType").append("  = ? and ")
                        .append("authorityId").append("  = ? ");
                try {
                    cursor = db.query("albumdata", null,
                            selection.toString(),
                            new String[]{
                                    PathUtil.toExternalPath(data.thumbnail),
                                    data.position + "", data.visible + ""},
                            null, null, null);

                    if (cursor != null) {
                        int idIndex = cursor.getColumnIndex("aId");
                        // As in the image lookup, only the first matching row's aId is taken.
                        if (cursor.moveToNext()) {
                            aId = cursor.getInt(idIndex);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DatabaseManager.closeCursor(db, cursor);
                }
            }
        }
        return aId;
    }

    /**
     * 检查图片记录是否已存在
     */
    public static boolean hasImageRecord(AlbumData data, Context context, String userName) {
        // Stays false for null data, null context, no database, no matching row or a failed query.
        boolean has = false;
        Cursor cursor = null;
        if (data != null) {
            if (null == context) {
                return has;
            }
            SQLiteDatabase db = DatabaseManager.getInstance().getCircleDatabase(userName);
            if (db != null) {
                StringBuffer selection = new StringBuffer();
                // Unlike getAlbumIdByImageUrl, aId is matched too, against data.type, because
                // insertAlbumData stores data.type in aId; a row whose aId was later changed by
                // updateImageAlbumId no longer matches the old data.type.
                selection.append("aId").append("  = ? and ")
                        .append("imageUrl").append("  = ? and ")
                        .append("albumType").append("  = ? and ")
                        .append("authorityId").append("  = ? ");
                try {
                    cursor = db.query("albumdata", null,
                            selection.toString(),
                            new String[]{
                                    data.type + "",
                                    PathUtil.toExternalPath(data.title),
                                    data.position + "", data.visible + ""},
                            null, null, null);
                    // Counting rows instead of reading one means any number of matching rows, one
                    // or several duplicates, gives true.
                    int count = 0;
                    if (cursor != null) {
                        count = cursor.getCount();
                    }
                    if (count > 0) {
                        has = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DatabaseManager.closeCursor(db, cursor);
                }
            }
        }
        return has;
    }

    /**
     * 检查视频记录是否已存在
     */
    public static boolean hasVideoRecord(AlbumData data, Context context, String userName, String videoTime, String duration) {
        // Stays false for null data, null context, no database, no matching row or a failed query.
        boolean has = false;
        Cursor cursor = null;
        if (data != null) {
            if (null == context) {
                return has;
            }
            SQLiteDatabase db = DatabaseManager.getInstance().getCircleDatabase(userName);
            if (db != null) {
                StringBuffer selection = new StringBuffer();
                // Six columns must match: aId, videoUrl, albumType and authorityId from data, plus
                // videoTime and field3 compared with the videoTime and duration arguments;
                // insertAlbumData writes those two from data.name and data.url.
                selection.append("aId").append("  = ? and ")
                        .append("videoUrl").append("  = ? and ")
                        .append("albumType").append("  = ? and ")
                        .append("authorityId").append("  = ? and ")
                        .append("videoTime").append("  = ? and ")
                        .append("field3").append("  = ? ");
                try {
                    // Android rejects a null selection argument, so a null videoTime or duration
                    // makes the query throw, and the catch turns that into false.
                    cursor = db.query("albumdata", null,
                            selection.toString(),
                            new String[]{
                                    data.type + "",
                                    PathUtil.toExternalPath(data.thumbnail),
                                    data.position + "", data.visible + "",
                                    videoTime, duration},
                            null, null, null);
                    // Any positive row count gives true, whether one row or several match.
                    int count = 0;
                    if (cursor != null) {
                        count = cursor.getCount();
                    }
                    if (count > 0) {
                        has = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DatabaseManager.closeCursor(db, cursor);
                }
            }
        }
        return has;
    }

    /**
     * 插入albumData
     */
    public static boolean insertAlbumData(AlbumData data, Context context, String userName) {
        // Stays false for null data, null context or no database, and becomes true only for a
        // positive row id from the insert.
        boolean b = false;
        if (data != null) {
            if (null == context) {
                return b;
            }
            SQLiteDatabase db = DatabaseManager.getInstance().getCircleDatabase(userName);
            if (db != null) {
                // The mapping written here is the one every lookup in this class relies on, so
                // changing a column here means changing the matching query too.
                ContentValues values = new ContentValues();
                long insertId = 0;
                try {
                    values.put("aId", data.type);
                    values.put("imageUrl", PathUtil.toExternalPath(data.title));
                    values.put("receiveTime", data.description);
                    values.put("sendOtherFlag", data.count);
                    values.put("albumType", data.position);
                    values.put("deleteTimeFlag", data.flags);
                    values.put("msgId", data.dateAdded);
                    values.put("videoFlag", data.order);
                    // The video columns are written only when data.order is 1, the same value
                    // stored in videoFlag; for other rows videoTime and videoUrl are left out of
                    // the insert.
                    if (data.order == 1) {
                        values.put("videoTime", data.name);
                        values.put("videoUrl", PathUtil.toExternalPath(data.thumbnail));
                    }
                    values.put("authorityId", data.visible);
                    values.put("field1", data.sort);
                    values.put("field2", data.state);
                    // field3 and field4 are written only when url or extra is not empty; otherwise
                    // they are left out of the insert.
                    if (!StringUtil.isEmpty(data.url))
                        values.put("field3", data.url);
                    if (!StringUtil.isEmpty(data.extra))
                        values.put("field4", data.extra);
                    // Every new row gets backupState 1, so it is listed by getImageAlbums and
                    // getVideoAlbums only when they are called with backupState 1.
                    values.put("backupState", 1);
                    insertId = db.insert("albumdata", null, values);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Besides the stack trace, the exception text is logged under the
                    // PictureCloudManager tag.
                    Logger.error("PictureCloudManager", "deal restore -> " + e.toString());
                } finally {
                    DatabaseManager.closeCursor(db, null);
                }
                // SQLiteDatabase.insert returns -1 on failure, and insertId stays 0 if an
                // exception was thrown. In both cases data.albumId becomes -1 or 0 and the result is
                // false.
                data.albumId = (int) insertId;
                b = insertId > 0;
            }
        }
        return b;
    }

    /**
     * 按图片路径修改albumData的aId
     */
    public static boolean updateImageAlbumId(AlbumData data, int albumId,
                                             String userName) {
        // There is no context parameter, so only null data or a missing database gives false
        // without trying the update.
        boolean update = false;
        if (data != null) {
            SQLiteDatabase db = DatabaseManager.getInstance().getCircleDatabase(userName);
            if (db != null) {
                ContentValues values = new ContentValues();
                long updateId = 0;
                try {
                    // Matches on imageUrl alone, so every row with that path gets the new aId,
                    // whatever its albumType or authorityId.
                    String whereClause = "imageUrl = ?";
                    String[] whereArgs = new String[]{PathUtil.toExternalPath(data.title)};
                    values.put("aId", albumId);
                    // update returns a count of changed rows, not a row id. data.albumId receives that
                    // count, e.g. 2 when two rows share the path, and the result is true when at
                    // least one row changed.
                    updateId = db.update("albumdata", values, whereClause, whereArgs);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DatabaseManager.closeCursor(db, null);
                }
                data.albumId = (int) updateId;
                update = updateId > 0;
            }
        }
        return update;
    }

    /**
     * 按视频路径修改albumData的aId
     */
    public static boolean updateVideoAlbumId(AlbumData data, int albumId,
                                             String userName) {
        // Works like updateImageAlbumId but selects rows by videoUrl, built from data.thumbnail.
        boolean update = false;
        if (data != null) {
            SQLiteDatabase db = DatabaseManager.getInstance().getCircleDatabase(userName);
            if (db != null) {
                ContentValues values = new ContentValues();
                long updateId = 0;
                try {
                    // Matches on videoUrl alone, so all rows with that path are changed together,
                    // whatever their albumType or authorityId.
                    String whereClause = "videoUrl = ?";
                    String[] whereArgs = new String[]{PathUtil.toExternalPath(data.thumbnail)};
                    values.put("aId", albumId);
                    updateId = db.update("albumdata", values, whereClause, whereArgs);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DatabaseManager.closeCursor(db, null);
                }
                // As in updateImageAlbumId, data.albumId gets the changed-row count, e.g. 0 when
                // no row has that path, which also makes the result false.
                data.albumId = (int) updateId;
                update = updateId > 0;
            }
        }
        return update;
    }

    /**
     * 获取本地图片相册
     */
    public static ArrayList<LocalMsgBlock> getImageAlbums(final String albumType, int backupState,
                                                          String userName) {
        // Null is returned, not an empty list, for an empty userName, no database or a query that
        // throws; an empty list means the query ran and matched nothing, and an exception while
        // reading rows returns the rows read so far.
        ArrayList<LocalMsgBlock> albums = null;
        if (StringUtil.isEmpty(userName)) {
            return albums;
        }
        SQLiteDatabase database = DatabaseManager.getInstance().getCircleDatabase(userName);
        if (database == null) {
            return albums;
        }
        Cursor cursor = null;
        try {
            // The filter on alb.backupState drops albums with no albumdata row, because the joined
            // NULL never equals the argument; an album with several matching albumdata rows
            // appears once for each, all sorted by al.orderId.
            cursor = database.rawQuery("select al._id,al.orderId,al.albumName,al.albumType,al.defaultFlag,alb.imageUrl,alb.authorityId from album al left join albumdata alb on alb.aId = al._id where al.albumType = ? and alb.backupState = ? order by al.orderId",
                    new String[]{albumType, backupState + ""});

            if (cursor != null) {
                // cursor不为空时初始化list，（cursor为空时albums==null）
                albums = new ArrayList<LocalMsgBlock>();
                int id_Index = cursor.getColumnIndex("orderId");
                int name_Index = cursor.getColumnIndex("albumName");
                int type_Index = cursor.getColumnIndex("albumType");
                int default_Index = cursor.getColumnIndex("defaultFlag");
                int imageUrl_Index = cursor.getColumnIndex("imageUrl");
                int authority_Index = cursor.getColumnIndex("authorityId");

                while (cursor.moveToNext()) {
                    LocalMsgBlock album = new LocalMsgBlock();
                    // flag gets the album's orderId, not its _id.
                    album.flag = cursor.getInt(id_Index);
                    album.value = cursor.getString(name_Index);
                    album.type = cursor.getInt(type_Index);
                    // tag gets the stored path turned back with PathUtil.toAppPath, undoing the
                    // toExternalPath applied on insert.
                    album.tag = PathUtil.toAppPath(cursor.getString(imageUrl_Index));
                    // defaultFlag goes into extra in this list, while getVideoAlbums puts it into
                    // msgType.
                    album.extra = cursor.getInt(default_Index);
                    // text and count are set to fixed values, not read from the query.
                    album.text = "";
                    album.level = cursor.getInt(authority_Index);
                    album.count = 0;
                    albums.add(album);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(database, cursor);
        }

        return albums;
    }

    /**
     * 获取本地视频相册
     */
    public static ArrayList<CloudMsgBlock> getVideoAlbums(final String albumType, int backupState,
                                                          String userName) {
        // Follows the same null-versus-empty rules as getImageAlbums: null before the list exists,
        // partial list if reading throws.
        if (StringUtil.isEmpty(userName)) {
            return null;
        }
        ArrayList<CloudMsgBlock> albums = null;
        SQLiteDatabase db = DatabaseManager.getInstance().getCircleDatabase(userName);
        if (db == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            // Same join and filter as getImageAlbums, but it reads videoUrl, videoTime and field3
            // from albumdata instead of imageUrl.
            cursor = db.rawQuery("select al._id,al.orderId,al.albumName,al.albumType,al.defaultFlag,alb.videoUrl,alb.authorityId,alb.videoTime,alb.field3 from album al left join albumdata alb on alb.aId = al._id where al.albumType = ? and alb.backupState = ? order by al.orderId",
                    new String[]{albumType, backupState + ""});

            if (cursor != null) {
                // cursor不为空时初始化list，（cursor为空时albums==null）
                albums = new ArrayList<CloudMsgBlock>();
                int id_Index = cursor.getColumnIndex("orderId");
                int name_Index = cursor.getColumnIndex("albumName");
                int type_Index = cursor.getColumnIndex("albumType");
                int default_Index = cursor.getColumnIndex("defaultFlag");
                int videoUrl_Index = cursor.getColumnIndex("videoUrl");
                int authority_Index = cursor.getColumnIndex("authorityId");
                int vTime_Index = cursor.getColumnIndex("videoTime");
                int vDuration_Index = cursor.getColumnIndex("field3");

                while (cursor.moveToNext()) {
                    CloudMsgBlock album = new CloudMsgBlock();
                    album.flag = cursor.getInt(id_Index);
                    album.value = cursor.getString(name_Index);
                    album.type = cursor.getInt(type_Index);
                    // defaultFlag goes into msgType here, where the image list puts it into extra.
                    album.msgType = cursor.getInt(default_Index);
                    album.tag = PathUtil.toAppPath(cursor.getString(videoUrl_Index));
                    album.text = "";
                    album.level = cursor.getInt(authority_Index);
                    album.count = 0;
                    // label gets videoTime and title gets field3, the column hasVideoRecord
                    // compares against its duration argument.
                    album.label = cursor.getString(vTime_Index);
                    album.title = cursor.getString(vDuration_Index);
                    albums.add(album);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, cursor);
        }

        return albums;
    }

}
