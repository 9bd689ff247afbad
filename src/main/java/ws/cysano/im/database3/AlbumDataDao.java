/*
 * Reads and writes rows of the albumdata table, where each row holds one stored picture or video,
 * and rows of the album table that group those items by aId. AlbumData fields are stored under
 * column names that differ from the field names, for example title in imageUrl, position in
 * albumType and dateAdded in msgId. Each query method rebuilds objects from those columns and
 * turns paths back with PathUtil.toAppPath, after insertAlbum stored them with toExternalPath. The
 * save methods first find or create an Album through AlbumDao and then insert an item linked to
 * it, while the delete methods remove files, item rows and album rows. Two gallery methods query
 * the device MediaStore instead of the app database.
 */
package ws.cysano.im.database3;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.analytics2.AppEventTracker;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.Album;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.call.CallPlusManager;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PathUtil;

/**
 * Has only static methods and no fields, so each call gets its database through DatabaseSchema and
 * keeps no state between calls.
 */
public class AlbumDataDao {

    /**
     * Counts every row of albumdata, whatever its type or owner; the result is 0 when the cursor
     * is null or has no row.
     */
    public static int countAlbums(Context mContext) {
        SQLiteDatabase db = DatabaseSchema.getInstance(mContext).getWritableDatabase();
        Cursor cursor = db.rawQuery("select count(*) from albumdata", null);
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        }

        DatabaseSchema.closeCursor(db, cursor);
        return count;
    }

    /**
     * Inserts a row into albumdata and stores the new row id in the given item.
     *
     * @param album
     * @param mContext
     * @return false if the item or the context is null
     */
    public static boolean insertAlbum(AlbumData album, Context mContext) {
        // Starts true and becomes false only when the item or the context is null; the outcome of
        // the insert itself does not change it.
        boolean isSucess = true;
        if (album != null && mContext != null) {
            ContentValues cv = new ContentValues();
            // Field and column names differ: type goes to aId, title to imageUrl, description to
            // receiveTime, count to sendOtherFlag, position to albumType, flags to deleteTimeFlag,
            // dateAdded to msgId and order to videoFlag. Every reader in this class depends on
            // this same mapping.
            cv.put("aId", album.type);
            // The image path is stored in the form from PathUtil.toExternalPath, and the readers
            // turn it back with PathUtil.toAppPath, so a change on one side needs the matching
            // change on the other.
            cv.put("imageUrl", PathUtil
                    .toExternalPath(album.title));
            cv.put("receiveTime", album.description);
            cv.put("sendOtherFlag", album.count);
            cv.put("albumType", album.position);
            cv.put("deleteTimeFlag", album.flags);
            cv.put("msgId", album.dateAdded);
            cv.put("videoFlag", album.order);
            if (album.order == 1) {// if it is a video
                // videoTime receives name, the duration text the save methods build, and videoUrl
                // receives the thumbnail field, which the save methods fill with the video path.
                // For any order other than 1 both columns are left out of the insert.
                cv.put("videoTime", album.name);
                cv.put("videoUrl", PathUtil
                        .toExternalPath(album.thumbnail));
                AppEventTracker.trackAppsFlyerEvent("video");
            } else {
                // Any order other than 1, including 0, is recorded as a photo event.
                AppEventTracker.trackAppsFlyerEvent("photo");
            }
            // authorityId receives visible, which the save methods set to the owning user id;
            // queryType2Albums, queryType5Albums and queryAlbumsByAuthority filter on this column.
            cv.put("authorityId", album.visible);
            //sort
            cv.put("field1", album.sort);
            //state
            cv.put("field2", album.state);
            // field3 and field4 are put only when non-null and non-empty, so an empty url or extra
            // leaves the column at its table default rather than storing an empty string.
            if (album.url != null && !"".equals(album.url)) {
                cv.put("field3", album.url);
            }
            if (album.extra != null && !"".equals(album.extra)) {
                cv.put("field4", album.extra);
            }

            // getInstance is called only so that DatabaseSchema.helper is set before the next line
            // reads it; the returned object is not used.
            DatabaseSchema.getInstance(mContext);
            long ids = DatabaseSchema.helper.getWritableDatabase().insert(
                    "albumdata", null, cv);

            // The first-run report is made on every call that reaches this branch, after the
            // insert.
            AnalyticsReporter.trackFirstRun(mContext, "Validate");

            // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails. The long is
            // cast to int and written into the caller's object, so the caller can use albumId as
            // the row's _id once this returns, and the method still returns true on -1.
            album.albumId = (int) ids;
        } else {
            isSucess = false;
        }
        return isSucess;
    }

    /**
     * Checks the count of type 1 items and the photo quota before adding more.
     *
     * @param context
     * @param macAddress
     * @param MAX_COUNT
     * @return
     */
    public static boolean hasRoomForType1(Context context, String macAddress,
                                          int MAX_COUNT) {

        // True only when both limits leave room: fewer than 500 - MAX_COUNT rows with albumType 1,
        // and a photoQuota below 1024. With MAX_COUNT 20 the row limit is 480, so 479 rows pass
        // and 480 rows return false.
        DatabaseSchema.getInstance(context);
        SQLiteDatabase database = DatabaseSchema.helper
                .getReadableDatabase();

        StringBuffer sb = new StringBuffer();
        sb.append("albumType").append(" = ?");
        // The count comes from cursor.getCount on a query that selects every column of the
        // matching rows, not from count(*).
        Cursor cursor = database.query("albumdata", null, sb.toString(),
                new String[]{"" + 1}, null, null, null);

        boolean isEnough = false;
        // A MAX_COUNT of 500 or more makes the limit 0 or negative, so any non-null cursor, even
        // an empty one, returns false. A null cursor skips this check and goes on to the quota.
        if (cursor != null && cursor.getCount() >= 500 - MAX_COUNT) {
            DatabaseSchema.closeCursor(database, cursor);
            isEnough = false;
        } else if (AppDataManager.peekInstance().photoQuota >= 1024L) {
            isEnough = false;
        } else {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            isEnough = true;
        }
        return isEnough;
    }

    /**
     * Checks the count of type 4 items and the video quota before adding more.
     *
     * @param context
     * @param macAddress
     * @param MAX_COUNT
     * @return
     */
    public static boolean hasRoomForType4(Context context, String macAddress,
                                          int MAX_COUNT) {

        // Same checks as hasRoomForType1 for albumType 4: the row limit is 30 - MAX_COUNT and the
        // quota is videoQuota with a cap of 3072. With MAX_COUNT 5, 25 rows return false, while 24
        // rows with a videoQuota of 3071 return true.
        DatabaseSchema.getInstance(context);
        SQLiteDatabase database = DatabaseSchema.helper
                .getReadableDatabase();

        StringBuffer sb = new StringBuffer();
        sb.append("albumType").append(" = ?");
        Cursor cursor = database.query("albumdata", null, sb.toString(),
                new String[]{"" + 4}, null, null, null);
        boolean isEnough = false;
        // A MAX_COUNT of 30 or more makes the limit 0 or negative, so any non-null cursor returns
        // false.
        if (cursor != null && cursor.getCount() >= 30 - MAX_COUNT) {
            DatabaseSchema.closeCursor(database, cursor);
            isEnough = false;
        } else if (AppDataManager.peekInstance().videoQuota >= 3072) {
            isEnough = false;
        } else {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            isEnough = true;
        }
        return isEnough;
    }

    /**
     * Delete the photo albums
     *
     * @param id
     * @param mContext
     * @return
     */
    public static boolean deleteAlbumById(String id, Context mContext) {
        // Returns true whenever no exception is thrown, even if no row has that _id; only a null
        // argument or an exception gives false.
        boolean isDelete = true;
        if (id == null || mContext == null) {
            isDelete = false;
        } else {
            try {
                SQLiteDatabase database = DatabaseSchema
                        .getInstance(mContext).getWritableDatabase();
                StringBuffer sb = new StringBuffer();
                sb.append("_id").append("  = ?");
                // id is bound as a selection argument, so an id that matches no row deletes
                // nothing.
                database.delete("albumdata", sb.toString(),
                        new String[]{"" + id});
                DatabaseSchema.closeCursor(database, null);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("AlbumDataTableOperation", e.getMessage());
                isDelete = false;
            }
        }
        return isDelete;
    }

    /**
     * According msgId delete some photo or video, delete the album when empty
     *
     * @param msgId
     * @param mContext
     * @return
     */
    public static boolean deleteAlbumsByMsgId(long msgId, Context mContext) {
        // Deletes every item row with this msgId and, when the first such row is the last item of
        // its album, the album as well. A msgId of 0 returns false; any other msgId returns true,
        // even when nothing matched.
        boolean isDelete = true;
        if (0 != msgId) {

            StringBuffer sb = new StringBuffer();
            SQLiteDatabase database = DatabaseSchema.getInstance(mContext)
                    .getWritableDatabase();

            // search msgId
            sb.append("msgId").append("  = ?");
            Cursor albumdata = database.query("albumdata", null,
                    sb.toString(), new String[]{String.valueOf(msgId)}, null,
                    null, null);
            // delete album when empty
            if (albumdata.moveToFirst()) {
                // Only the first matching row is used to find the album, so if rows with this
                // msgId sit in more than one album, only that one album is checked.
                int album_id = albumdata.getInt(albumdata.getColumnIndex("aId"));
                sb = new StringBuffer();
                sb.append("aId").append("  = ?");
                // Counting rows with the same aId tells whether this item is the album's last one.
                // For an album holding items A and B, deleting A's message counts 2 and keeps the
                // album; once only B remains, the count is 1 and AlbumDao.deleteAlbum removes the
                // album.
                Cursor temp = database.query("albumdata", new String[]{"aId"}, sb.toString(),
                        new String[]{String.valueOf(album_id)}, null, null, null);
                if (temp.getCount() == 1) {
                    AlbumDao.deleteAlbum(
                            album_id,
                            mContext);
                }
                temp.close();
                sb = new StringBuffer();
                sb.append("msgId").append("  = ?");
                // The rows are deleted after the count, because the count above must still include
                // the item being removed for 1 to mean the album becomes empty.
                database.delete("albumdata", sb.toString(),
                        new String[]{String.valueOf(msgId)});
            }

            DatabaseSchema.closeCursor(database, albumdata);

        } else {
            isDelete = false;
        }
        return isDelete;
    }

    /**
     * Send Album Queries
     *
     * @param context
     * @return List<AlbumData>
     */
    public static ArrayList<AlbumData> queryType2Albums(Context context) {
        ArrayList<AlbumData> albums = new ArrayList<AlbumData>();
        // The current user id is read before the context check, so AppDataManager is used even on
        // the path that returns null.
        int currentUserId = AppDataManager.peekInstance().getCurrentUserId();
        String userId = String.valueOf(currentUserId);
        if (context != null) {
            DatabaseSchema.getInstance(context);
            SQLiteDatabase database = DatabaseSchema.helper
                    .getWritableDatabase();
            // Selects the current user's albumType 2 rows whose field2, the send state, is above
            // 0, with the highest _id first.
            StringBuffer sb = new StringBuffer();
            sb.append("albumType").append("  = ?");
            sb.append(" AND ");
            sb.append("authorityId").append("  = ?");
            sb.append(" AND ");
            sb.append("field2").append(" > ?");
            Cursor cursor = database.query("albumdata", null, sb.toString(),
                    new String[]{"2", userId, "0"}, null, null,
                    "_id desc");
            // moveToFirst on an empty cursor leaves it after the last row, so the loop does not
            // run and an empty list comes back.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AlbumData pictureQueryAlbum = new AlbumData();
                pictureQueryAlbum.albumId = cursor.getInt(cursor
                        .getColumnIndex("_id"));
                pictureQueryAlbum.type = cursor.getInt(cursor
                        .getColumnIndex("aId"));
                // PathUtil.toAppPath reverses the toExternalPath conversion that insertAlbum
                // applies to imageUrl and videoUrl.
                pictureQueryAlbum.title = PathUtil.toAppPath(cursor.getString(cursor
                        .getColumnIndex("imageUrl")));
                pictureQueryAlbum.dateAdded = cursor.getLong(cursor
                        .getColumnIndex("msgId"));
                // sendOtherFlag goes back into count; the chat save methods write 0 there when
                // sendFlag is 3 and 1 for any other send state.
                pictureQueryAlbum.count = cursor
                        .getInt(cursor
                                .getColumnIndex("sendOtherFlag"));
                pictureQueryAlbum.order = cursor.getInt(cursor
                        .getColumnIndex("videoFlag"));

                pictureQueryAlbum.name = cursor.getString(cursor
                        .getColumnIndex("videoTime"));
                pictureQueryAlbum.thumbnail = PathUtil.toAppPath(cursor.getString(cursor
                        .getColumnIndex("videoUrl")));
                // state is read here, but position, url and flags stay at their AlbumData
                // defaults.
                pictureQueryAlbum.state = cursor.getInt(cursor.getColumnIndex("field2"));
                albums.add(pictureQueryAlbum);
                cursor.moveToNext();
            }
            DatabaseSchema.closeCursor(database, cursor);
        } else {
            // A null context gives null rather than an empty list, so callers have to handle both.
            albums = null;
        }
        return albums;
    }

    /**
     * Group Send multimedia Album Queries
     *
     * @param context
     * @return List<AlbumData>
     */
    public static ArrayList<AlbumData> queryType5Albums(Context context) {
        // Like queryType2Albums but for albumType 5 and without the field2 condition, so rows in
        // every send state are listed; state is not read into the objects.
        ArrayList<AlbumData> albums = new ArrayList<AlbumData>();
        int currentUserId = AppDataManager.peekInstance().getCurrentUserId();
        String userId = String.valueOf(currentUserId);
        if (context != null) {
            DatabaseSchema.getInstance(context);
            SQLiteDatabase database = DatabaseSchema.helper
                    .getWritableDatabase();
            StringBuffer sb = new StringBuffer();
            sb.append("albumType").append("  = ?");
            sb.append(" AND ");
            sb.append("authorityId").append("  = ?");
            Cursor cursor = database.query("albumdata", null, sb.toString(),
                    new String[]{"5", userId}, null, null,
                    "_id desc");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AlbumData pictureQueryAlbum = new AlbumData();
                pictureQueryAlbum.albumId = cursor.getInt(cursor
                        .getColumnIndex("_id"));
                pictureQueryAlbum.type = cursor.getInt(cursor
                        .getColumnIndex("aId"));
                pictureQueryAlbum.title = PathUtil.toAppPath(cursor.getString(cursor
                        .getColumnIndex("imageUrl")));
                pictureQueryAlbum.dateAdded = cursor.getLong(cursor
                        .getColumnIndex("msgId"));
                pictureQueryAlbum.count = cursor
                        .getInt(cursor
                                .getColumnIndex("sendOtherFlag"));
                pictureQueryAlbum.order = cursor.getInt(cursor
                        .getColumnIndex("videoFlag"));

                pictureQueryAlbum.name = cursor.getString(cursor
                        .getColumnIndex("videoTime"));
                pictureQueryAlbum.thumbnail = PathUtil.toAppPath(cursor.getString(cursor
                        .getColumnIndex("videoUrl")));
                albums.add(pictureQueryAlbum);
                cursor.moveToNext();
            }
            DatabaseSchema.closeCursor(database, cursor);
        } else {
            albums = null;
        }
        return albums;
    }

    /**
     * According the type query multimedia data
     *
     * @param getFrom album type; for type 2 only rows with field2 above 0 are returned
     * @return
     */
    public static ArrayList<AlbumData> queryAlbumsByType(Context context, String albumId,
                                                         String getFrom) {
        ArrayList<AlbumData> dataarrayList = new ArrayList<AlbumData>();
        // albumId is compared with the aId column, so it is an album row id, while getFrom is
        // compared with albumType.
        if (context != null) {
            SQLiteDatabase restoreListDB = DatabaseSchema.getInstance(context)
                    .getReadableDatabase();
            StringBuffer sb = new StringBuffer();
            sb.append("albumType").append("  = ?");

            sb.append(" AND ");
            sb.append("aId").append("  = ?");
            Cursor restoreDB;
            // The argument array follows the order of the ? marks: type, album id, and for type
            // "2" the 0 that field2 must exceed.
            if (!"2".equals(getFrom)) {
                restoreDB = restoreListDB.query(
                        "albumdata", null, sb.toString(),
                        new String[]{getFrom, albumId}, null, null,
                        "_id desc");
            } else {
                sb.append(" AND ");
                sb.append("field2").append("  > ?");
                restoreDB = restoreListDB.query(
                        "albumdata", null, sb.toString(),
                        new String[]{getFrom, albumId, "0"}, null, null,
                        "_id desc");
            }
            restoreDB.moveToFirst();
            while (!restoreDB.isAfterLast()) {

                AlbumData restoreQueryData = new AlbumData();
                restoreQueryData.albumId = restoreDB
                        .getInt(restoreDB
                                .getColumnIndex("_id"));
                // position receives albumType, so each returned item carries its own type.
                restoreQueryData.position = restoreDB
                        .getInt(restoreDB
                                .getColumnIndex("albumType"));
                restoreQueryData.type = restoreDB
                        .getInt(restoreDB
                                .getColumnIndex("aId"));
                restoreQueryData.title = PathUtil.toAppPath(restoreDB
                        .getString(restoreDB
                                .getColumnIndex("imageUrl")));
                restoreQueryData.dateAdded = restoreDB
                        .getLong(restoreDB
                                .getColumnIndex("msgId"));
                restoreQueryData.count = restoreDB
                        .getInt(restoreDB
                                .getColumnIndex("sendOtherFlag"));
                restoreQueryData.order = restoreDB.getInt(restoreDB
                        .getColumnIndex("videoFlag"));

                restoreQueryData.name = restoreDB.getString(restoreDB
                        .getColumnIndex("videoTime"));
                restoreQueryData.thumbnail = PathUtil.toAppPath(restoreDB.getString(restoreDB
                        .getColumnIndex("videoUrl")));
                restoreQueryData.state = restoreDB.getInt(restoreDB
                        .getColumnIndex("field2"));
                // field3 goes into url; field4, where insertAlbum writes extra, is read by no
                // query in this class.
                restoreQueryData.url = restoreDB.getString(restoreDB
                        .getColumnIndex("field3"));
                dataarrayList.add(restoreQueryData);
                restoreDB.moveToNext();
            }
            DatabaseSchema.closeCursor(restoreListDB, restoreDB);
        } else {
            dataarrayList = null;
        }
        return dataarrayList;
    }

    /**
     * Query other types of image
     *
     * @param albumId
     * @param getFrom
     * @param mContext
     * @return List<AlbumData>
     */
    public static ArrayList<AlbumData> queryAlbumsByAuthority(String albumId,
                                                              String getFrom, Context mContext) {
        // The parameter named albumId is compared here with authorityId, not with aId as in
        // queryAlbumsByType; the arguments are bound as authority first, then type.
        ArrayList<AlbumData> dataarrayList = new ArrayList<AlbumData>();
        if (mContext != null) {
            SQLiteDatabase restoreListDB = DatabaseSchema
                    .getInstance(mContext).getReadableDatabase();
            StringBuffer sb = new StringBuffer();
            sb.append("authorityId").append("  = ?");
            sb.append(" AND ");
            sb.append("albumType").append("  = ?");
            Cursor restoreDB = restoreListDB.query(
                    "albumdata", null, sb.toString(),
                    new String[]{albumId, getFrom}, null, null,
                    "_id desc");
            restoreDB.moveToFirst();
            while (!restoreDB.isAfterLast()) {

                AlbumData restoreQueryData = new AlbumData();
                // Only _id, both paths, videoFlag, msgId, sendOtherFlag and albumType are read, so
                // type, name, state and url stay at their defaults in the returned objects.
                restoreQueryData.albumId = restoreDB
                        .getInt(restoreDB
                                .getColumnIndex("_id"));
                restoreQueryData.title = PathUtil.toAppPath(restoreDB
                        .getString(restoreDB
                                .getColumnIndex("imageUrl")));

                restoreQueryData.order = restoreDB.getInt(restoreDB
                        .getColumnIndex("videoFlag"));

                restoreQueryData.thumbnail = PathUtil.toAppPath(restoreDB.getString(restoreDB
                        .getColumnIndex("videoUrl")));
                restoreQueryData.dateAdded = restoreDB
                        .getLong(restoreDB
                                .getColumnIndex("msgId"));
                restoreQueryData.count = restoreDB
                        .getInt(restoreDB
                                .getColumnIndex("sendOtherFlag"));
                restoreQueryData.position = restoreDB
                        .getInt(restoreDB
                                .getColumnIndex("albumType"));
                dataarrayList.add(restoreQueryData);
                restoreDB.moveToNext();
            }

            DatabaseSchema.closeCursor(restoreListDB, restoreDB);
        } else {
            dataarrayList = null;
        }
        return dataarrayList;
    }

    /**
     * Optionally decrypts the listed items to the camera folder and deletes their rows,
     * then deletes all files and rows of the given authority, including its albums.
     */
    public static void deleteAlbumsWithFiles(ArrayList<AlbumData> deleteList,
                                             boolean filePopup, String albumId, Context mContext) {

        // First only the listed items are handled: with filePopup true each one is decrypted into
        // the camera folder using albumId, and each row is deleted whether or not it was
        // decrypted. The sweep of the whole authority below runs on every call, even with a null
        // or empty list.
        if (null != deleteList && deleteList.size() > 0) {
            LocalCrypto localCrypto = new LocalCrypto();
            String filepath = StoragePaths.DCIM_CAMERA_DIR;
            File cameraDir = new File(filepath);
            // mkdirs runs only when the path neither exists nor is a directory, and its result is
            // not checked.
            if (!cameraDir.exists() && !cameraDir.isDirectory()) {
                cameraDir.mkdirs();
            }
            for (int i = 0; i < deleteList.size(); i++) {
                // Each output file is named after the current time in milliseconds and the item
                // index. For example, 1700000000000 and index 0 produce 1700000000000_0.jpg in the
                // camera folder.
                String fileName = System.currentTimeMillis() + "_" + i;
                if (filePopup) {
                    // order 0 marks a picture, so the image path in title is decrypted to a .jpg;
                    // any other order counts as a video, and the thumbnail field, which holds the
                    // videoUrl column, is decrypted to a .mp4.
                    if (deleteList.get(i).order == 0) {
                        // filepath and fileName are joined without adding a separator, so the
                        // directory constant has to end with one for the file to land inside the
                        // camera folder.
                        localCrypto.decryptFile(
                                deleteList.get(i).title, filepath + fileName
                                        + ".jpg", albumId);
                    } else {
                        localCrypto.decryptFile(
                                deleteList.get(i).thumbnail, filepath + fileName
                                        + ".mp4", albumId);
                    }
                }
                // deleteAlbumById removes only the row; once it is gone, the sweep below no longer
                // finds this item.
                deleteAlbumById(String.valueOf(deleteList.get(i).albumId),
                        mContext);
            }
        }
        DatabaseSchema.getInstance(mContext);
        SQLiteDatabase restoreListDB = DatabaseSchema.helper
                .getWritableDatabase();

        StringBuffer sb = new StringBuffer();

        sb.append("_id").append("  = ?");
        // Paths here are passed through PathUtil.toAppPath, as the query methods do.
        Cursor restoreDB = restoreListDB
                .rawQuery("select ad._id,ad.albumType,ad.imageUrl,ad.videoUrl from albumdata ad where ad.authorityId =?", new String[]{albumId});
        restoreDB.moveToFirst();
        while (!restoreDB.isAfterLast()) {
            int aId = 0;
            int albumTypes = 0;
            String imageurl = null;
            String videourl = null;
            aId = restoreDB.getInt(0);
            albumTypes = restoreDB.getInt(1);
            imageurl = PathUtil.toAppPath(restoreDB.getString(2));
            videourl = PathUtil.toAppPath(restoreDB.getString(3));
            // Types 2 and 5 hold either an image or a video: a non-null imageUrl takes the image
            // branch, otherwise videoUrl is used.
            if (albumTypes == 2 || albumTypes == 5) {
                String thumbnails = null;
                if (imageurl != null) {
                    // The thumbnail path comes from String.replace, which changes every occurrence
                    // of the text; a path ending in fcompress/p.jpg maps to scompress/p.jpg, and
                    // both files are deleted.
                    thumbnails = imageurl.replace("fcompress", "scompress");
                    File thumbnailfile = new File(thumbnails);
                    FileUtil.deleteFile(thumbnailfile);

                    File imagefile = new File(imageurl);
                    FileUtil.deleteFile(imagefile);
                } else {
                    // For video rows the thumbnail sits under videothumb instead of videos, so
                    // videos/v.mp4 maps to videothumb/v.mp4.
                    thumbnails = videourl.replace("videos", "videothumb");
                    File thumbnailfile = new File(thumbnails);
                    FileUtil.deleteFile(thumbnailfile);
                    File videofile = new File(videourl);
                    FileUtil.deleteFile(videofile);
                }
            } else if (albumTypes == 1) {
                // Type 1 images keep their thumbnail in a thumbnails folder under hidden:
                // hidden/a.jpg maps to hidden/thumbnails/a.jpg.
                String thumbnails = imageurl.replace("hidden", "hidden/thumbnails");
                File thumbnailfile = new File(thumbnails);
                FileUtil.deleteFile(thumbnailfile);

                File imagefile = new File(imageurl);
                FileUtil.deleteFile(imagefile);
            } else if (albumTypes == 4) {
                // Type 4 applies the same hidden to hidden/thumbnails mapping to the video path.
                String thumbnails = videourl.replace("hidden", "hidden/thumbnails");
                File thumbnailfile = new File(thumbnails);
                FileUtil.deleteFile(thumbnailfile);

                File videofile = new File(videourl);
                FileUtil.deleteFile(videofile);
            }
            // Rows of any other type match none of the branches, so their files are kept, but
            // their rows are still deleted here.
            sb = new StringBuffer();
            sb.append("_id").append("  = ?");
            restoreListDB.delete("albumdata", sb.toString(), new String[]{aId + ""});
            restoreDB.moveToNext();
        }
        sb = new StringBuffer();
        sb.append("authorityId").append("  = ?");
        // Once the items are gone, every album row with this authorityId is removed, so the
        // authority is left with neither items nor albums.
        restoreListDB.delete("album", sb.toString(), new String[]{albumId});
        DatabaseSchema.closeCursor(restoreListDB, restoreDB);
    }

    /**
     * Returns the first row whose msgId matches. With no match the result is an AlbumData with
     * default fields, not null; null comes back only for a null context.
     */
    public static AlbumData queryAlbumByMsgId(long msgId, Context mContext) {
        AlbumData pictureAlbum = new AlbumData();
        if (mContext != null) {
            SQLiteDatabase database = DatabaseSchema.getInstance(mContext)
                    .getWritableDatabase();
            StringBuffer sb = new StringBuffer();
            sb.append("msgId").append("  = ? ");
            Cursor cursor = database.query("albumdata", null, sb.toString(),
                    new String[]{String.valueOf(msgId)}, null, null, null);
            if (cursor.moveToFirst()) {
                // Columns map to fields as in insertAlbum; count, sort, flags and visible are not
                // read.
                pictureAlbum.albumId = cursor.getInt(cursor.getColumnIndex("_id"));
                pictureAlbum.type = cursor.getInt(cursor.getColumnIndex("aId"));
                pictureAlbum.dateAdded = cursor.getLong(cursor.getColumnIndex("msgId"));
                pictureAlbum.position = cursor.getInt(cursor.getColumnIndex("albumType"));
                pictureAlbum.title = PathUtil.toAppPath(cursor.getString(cursor.getColumnIndex("imageUrl")));
                pictureAlbum.order = cursor.getInt(cursor.getColumnIndex("videoFlag"));
                pictureAlbum.name = cursor.getString(cursor.getColumnIndex("videoTime"));
                pictureAlbum.thumbnail = PathUtil.toAppPath(cursor.getString(cursor.getColumnIndex("videoUrl")));
                pictureAlbum.state = cursor.getInt(cursor.getColumnIndex("field2"));
                pictureAlbum.url = cursor.getString(cursor.getColumnIndex("field3"));
            }
            DatabaseSchema.closeCursor(database, cursor);
        } else {
            pictureAlbum = null;
        }
        return pictureAlbum;
    }

    public static AlbumData queryAlbumById(String id, Context mContext) {
        // Looks up one row by _id; an unknown id gives an AlbumData with default fields, and only
        // a null context gives null.
        AlbumData pictureAlbum = new AlbumData();
        if (mContext != null) {
            SQLiteDatabase database = DatabaseSchema.getInstance(mContext)
                    .getWritableDatabase();
            StringBuffer sb = new StringBuffer();
            sb.append("_id").append("  = ? ");
            Cursor cursor = database.query("albumdata", null, sb.toString(),
                    new String[]{id}, null, null, null);
            // dateAdded, count, state, sort and flags are not read.
            if (cursor.moveToFirst()) {
                pictureAlbum.albumId = cursor.getInt(cursor.getColumnIndex("_id"));
                pictureAlbum.type = cursor.getInt(cursor.getColumnIndex("aId"));
                pictureAlbum.title = PathUtil.toAppPath(cursor.getString(cursor.getColumnIndex("imageUrl")));
                pictureAlbum.order = cursor.getInt(cursor.getColumnIndex("videoFlag"));
                pictureAlbum.name = cursor.getString(cursor.getColumnIndex("videoTime"));
                pictureAlbum.thumbnail = PathUtil.toAppPath(cursor.getString(cursor.getColumnIndex("videoUrl")));
                // visible comes back from authorityId, the owner id the save methods store.
                pictureAlbum.visible = cursor.getInt(cursor.getColumnIndex("authorityId"));
                pictureAlbum.position = cursor.getInt(cursor.getColumnIndex("albumType"));
                pictureAlbum.url = cursor.getString(cursor.getColumnIndex("field3"));
            }
            DatabaseSchema.closeCursor(database, cursor);
        } else {
            pictureAlbum = null;
        }
        return pictureAlbum;
    }

    /**
     * Sets field2 (the send state) of the rows with the given msgId
     *
     * @param msgId
     * @param mContext
     * @return always true
     */
    public static boolean updateFlagByMsgId(long msgId, Context mContext, int sendFlag) {
        // Sets field2 on every row with this msgId, where the chat save methods store the
        // message's send state; it returns true even if no row matched.
        ContentValues values = new ContentValues();
        values.put("field2", sendFlag);
        // DatabaseSchema.helper is used without getInstance, so another call must have created
        // it first; mContext is not used.
        SQLiteDatabase database = DatabaseSchema.helper.getWritableDatabase();
        // msgId is a long, so joining it into the where clause adds only digits and possibly a
        // minus sign.
        database.update("albumdata", values, "msgId" + "=" + msgId, null);
        DatabaseSchema.closeCursor(database, null);
        return true;
    }

    /**
     * Moves a stored item to another album by setting the new album id on its row
     *
     * @param type     new album id
     * @param albumId  row id of the item
     * @param mContext
     * @return whether a row was updated
     */
    public static boolean reassignAlbumAuthority(String type, String albumId, Context mContext) {
        // Only the aId column of the row is changed, so every other column and its _id are kept.
        // Integer.parseInt throws NumberFormatException for a non-numeric type, before anything is
        // changed.
        ContentValues cv = new ContentValues();
        cv.put("aId", Integer.parseInt(type));
        SQLiteDatabase database = DatabaseSchema.getInstance(mContext).getWritableDatabase();
        int rows = database.update("albumdata", cv, "_id  = ?", new String[]{albumId});
        DatabaseSchema.closeCursor(database, null);
        // update returns the number of changed rows, so false means no row had that _id.
        return rows > 0;
    }

    /**
     * Received album regularly delete
     *
     * @param currDate the current date
     * @param mContext
     */
    public static boolean deleteExpiredReceivedAlbums(String currDate, Context mContext) {

        // Only albumType 2 rows with a deleteTimeFlag of 1 are candidates; insertAlbum writes
        // flags into deleteTimeFlag, and the save methods in this class always set flags to 0.
        SQLiteDatabase restoreListDB = DatabaseSchema.getInstance(mContext)
                .getReadableDatabase();
        StringBuffer sb = new StringBuffer();
        sb.append("albumType").append("  = ? and ");
        sb.append("deleteTimeFlag").append("  = ? ");
        Cursor restoreDB = restoreListDB.query(
                "albumdata", null, sb.toString(),
                new String[]{2 + "", 1 + ""}, null, null,
                null);
        restoreDB.moveToFirst();
        while (!restoreDB.isAfterLast()) {

            // DateUtil.daysBetween returns text that is parsed as an int, so a value that is not a
            // whole number throws NumberFormatException out of this method.
            Integer day = Integer.valueOf(Integer.parseInt(
                    DateUtil.daysBetween(currDate, restoreDB.getString(restoreDB
                            .getColumnIndex("receiveTime")))));
            // A result of 2 or more removes the item and anything lower keeps it: a result of 1 is
            // kept, while 2 or 3 is removed.
            if (day >= 2) {
                String idString = restoreDB.getString(restoreDB
                        .getColumnIndex("_id"));
                // msgId is read as text and parsed with Long.parseLong. The chat message is
                // deleted before the files and the row.
                ChatGroupMessageTableOperation.deleteMessageById(Long
                        .parseLong(restoreDB
                                .getString(restoreDB
                                        .getColumnIndex("msgId"))), mContext);
                String imageUrl = PathUtil.toAppPath(restoreDB.getString(restoreDB
                        .getColumnIndex("imageUrl")));
                File imagefile = new File(imageUrl);
                // Received thumbnails sit in a thumbnails folder under receive: receive/p.jpg maps
                // to receive/thumbnails/p.jpg. Both files are deleted before the row.
                String thumbnailurl = imageUrl.replace("receive", "receive/thumbnails");
                File thumbnailfile = new File(thumbnailurl);
                FileUtil.deleteFile(imagefile);
                FileUtil.deleteFile(thumbnailfile);
                // deleteAlbumById removes only the item row; the album row stays even if it
                // becomes empty.
                deleteAlbumById(String.valueOf(idString), mContext);
            }
            restoreDB.moveToNext();
        }
        DatabaseSchema.closeCursor(restoreListDB, restoreDB);
        // Always returns true; a failure shows up only as an exception.
        return true;
    }

    /**
     * Determine whether there are type 1 items for the given authority
     *
     * @param context
     * @return
     */
    public static boolean hasType1Albums(Context context, String id) {
        // The left join keeps items without a matching album, but the condition on al.authorityId
        // drops them again, because a NULL authority never equals the argument. As a result, only
        // items whose album belongs to id are counted.
        boolean flag = true;
        DatabaseSchema.getInstance(context);
        SQLiteDatabase database = DatabaseSchema.helper
                .getReadableDatabase();
        Cursor cursor = database
                .rawQuery(
                        "select alb._id from albumdata alb left join album al on al._id=alb.aId where alb.albumType = 1 and al.authorityId = ? ",
                        new String[]{id});
        // Both branches close the cursor; only the returned flag differs.
        if (cursor.getCount() > 0) {
            DatabaseSchema.closeCursor(database, cursor);
        } else {
            DatabaseSchema.closeCursor(database, cursor);
            flag = false;
        }

        return flag;
    }

    /**
     * Obtain small image path such as photo (if any)
     *
     * @param context
     * @param id
     * @return the small image path
     */
    public static String getThumbnailPath(Context context, int id) {

        // Returns the DATA path of the MediaStore thumbnail for image id, or null when the query
        // returns no cursor, no row matches, the column is absent or the file is no longer on
        // disk.
        String fileName = null;

        StringBuffer sb = new StringBuffer();
        sb.append(MediaStore.Images.Thumbnails.IMAGE_ID).append("  = ?");
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                null,
                sb.toString(), new String[]{String.valueOf(id)}, null);
        if (cursor != null) {
            // moveToFirst runs before the count check; on an empty cursor getString is not reached
            // because count is 0.
            cursor.moveToFirst();
            int thumbnailsColumnPath = cursor
                    .getColumnIndex(MediaStore.Images.Thumbnails.DATA);
            int count = cursor.getCount();
            if (count > 0 && thumbnailsColumnPath >= 0) {
                fileName = cursor.getString(thumbnailsColumnPath);
            }
            cursor.close();
            // The path is checked on disk after the cursor is closed, so a MediaStore entry whose
            // file is gone gives null.
            if (fileName != null && !new File(fileName).exists()) {
                fileName = null;
            }
        }

        return fileName;
    }

    /**
     * Gallery Photos query
     *
     * @param context
     * @return
     */
    public static ArrayList<VisibleAlbumData> queryGalleryImages(Context context) {

        // context must be an Activity, or the cast below throws ClassCastException; a null context
        // returns null rather than an empty list.
        ArrayList<VisibleAlbumData> pictureQueryAlbums = new ArrayList<VisibleAlbumData>();

        if (context != null) {
            Cursor cursor = null;
            // Rows come back ordered by _ID descending, highest id first.
            cursor = ((Activity) context).getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            null, null, null,
                            MediaStore.Images.ImageColumns._ID + " desc");
            if (cursor != null) {

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    VisibleAlbumData pictureQueryAlbum = new VisibleAlbumData();

                    pictureQueryAlbum.id = cursor.getInt(cursor
                            .getColumnIndex(MediaStore.Images.ImageColumns._ID));

                    pictureQueryAlbum.path = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Images.ImageColumns.DATA));

                    // Entries whose DATA path is null or whose file no longer exists are skipped,
                    // so the list can be shorter than the cursor.
                    if (pictureQueryAlbum.path != null
                            && new File(pictureQueryAlbum.path).exists()) {
                        pictureQueryAlbums.add(pictureQueryAlbum);
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } else {
            pictureQueryAlbums = null;
        }

        return pictureQueryAlbums;
    }

    /**
     * Whether the device gallery has any photos
     *
     * @param con
     * @return
     */
    public static boolean hasGalleryImages(Context con) {
        // Only the existence of a first row matters: the if runs once, so result is at most 1. con
        // must be an Activity for the cast below.
        boolean flag = false;
        String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
        int result = 0;
        Cursor cursor = ((Activity) con).getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null,
                null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            cursor.moveToNext();
            result++;
        }
        cursor.close();
        if (result > 0) {
            flag = true;
        }
        return flag;
    }

    /**
     * Determine whether there are videos
     *
     * @param context
     * @return
     */
    public static boolean hasType4Albums(Context context, String id) {
        // Same join and authority filter as hasType1Albums, applied to albumType 4 items.
        boolean flag = true;
        DatabaseSchema.getInstance(context);
        SQLiteDatabase database = DatabaseSchema.helper
                .getReadableDatabase();
        Cursor cursor = database
                .rawQuery(
                        "select alb._id from albumdata alb left join album al on al._id=alb.aId where alb.albumType = 4 and al.authorityId = ? ",
                        new String[]{id});
        if (cursor.getCount() > 0) {
            DatabaseSchema.closeCursor(database, cursor);
        } else {
            DatabaseSchema.closeCursor(database, cursor);
            flag = false;
        }

        return flag;
    }

    /**
     * Store a corresponding message in the album
     *
     * @param fromId
     * @param flag          0:me 1:others
     * @param picture       resource path
     * @param msgId
     * @param mContext
     * @param currentUserId current logged in user id
     * @param targetId      friend id or group id the message belongs to
     * @param mediaType     0: picture 3:video
     * @param sendFlag      send state of the message
     */
    public static void saveChatMessageAlbum(long fromId, int flag,
                                            String picture, long msgId, Context mContext, long currentUserId,
                                            long targetId, int mediaType, int sendFlag) {
        ChatGroupMessage chatGroupMessage;

        // The message is looked up only for its video duration; if none is found, a video item is
        // saved without a duration text.
        chatGroupMessage = ChatGroupMessageTableOperation.findByMsgId(
                mContext, msgId,
                AppDataManager.peekInstance().getCurrentUserId());

        // The own-album branch needs both fromId equal to currentUserId and flag 0; a message from
        // the current user with flag 1 goes to the other-party branches.
        if (fromId == currentUserId && flag == 0) {// sent by the current user: store in the user's own album
            //find the album of the owner, create it when missing
            Album myWelfare = null;
            // The album is looked up by type "2" and the sender id and is created only when the
            // lookup returns null, so later messages reuse the same album.
            myWelfare = AlbumDao.findAlbum(
                    "2", fromId, mContext);

            if (myWelfare == null) {
                myWelfare = new Album();
                myWelfare.albumType = 2;
                myWelfare.albumSubType = fromId;
                myWelfare.authorityId = AppDataManager.peekInstance().getCurrentUserId();
                // field1 of a new album records the flag of the message that created it.
                myWelfare.field1 = flag;
                AlbumDao.insertAlbum(myWelfare, mContext);

            }

            AlbumData toMyWelfare = new AlbumData();
            // The item links to its album through type, stored as aId, using myWelfare.id as it
            // stands after AlbumDao.insertAlbum.
            toMyWelfare.type = myWelfare.id;
            toMyWelfare.position = 2;
            // mediaType 0 stores the path in title, written to imageUrl, with order 0; mediaType 3
            // stores it in thumbnail, written to videoUrl, with order 1. Any other value sets
            // neither path nor order.
            if (mediaType == 0) {
                toMyWelfare.title = picture;
                toMyWelfare.order = 0;
            } else if (mediaType == 3) {
                toMyWelfare.thumbnail = picture;
                if (chatGroupMessage != null) {
                    toMyWelfare.name = CallPlusManager.formatDuration(chatGroupMessage.fileTimeDuration);
                }
                toMyWelfare.order = 1;
            }

            toMyWelfare.dateAdded = msgId;

            // count is written to sendOtherFlag: sendFlag 3 gives 0 and any other send state gives
            // 1, so sendFlag 2 gives 1.
            if (sendFlag == 3) {
                toMyWelfare.count = 0;

            } else {
                toMyWelfare.count = 1;
            }
            toMyWelfare.flags = 0;
            // visible becomes authorityId, the column queryType2Albums compares with the current
            // user id.
            toMyWelfare.visible = AppDataManager.peekInstance().getCurrentUserId();
            toMyWelfare.sort = flag;
            /*save state*/
            toMyWelfare.state = sendFlag;
            AlbumDataDao.insertAlbum(
                    toMyWelfare, mContext);

        } else { // received, or sent from elsewhere: store in the album of the other party

            // Whether targetId is found among the friends decides which id keys the album:
            // friend.userId for a friend, targetId itself otherwise.
            Friend friend = AppDataManager.peekInstance().getFriends()
                    .getFriendById(targetId);
            if (friend != null) {// the other party is a friend: use the friend's album

                // The friend and non-friend branches build the same item; they differ only in the
                // id passed to findAlbum and stored as albumSubType.
                Album fromOthersWelfare = AlbumDao
                        .findAlbum(
                                "2",
                                friend.userId, mContext);

                if (fromOthersWelfare == null) {

                    fromOthersWelfare = new Album();
                    fromOthersWelfare.albumType = 2;
                    fromOthersWelfare.albumSubType = friend.userId;
                    fromOthersWelfare.authorityId = AppDataManager.peekInstance().getCurrentUserId();
                    fromOthersWelfare.field1 = flag;
                    AlbumDao.insertAlbum(fromOthersWelfare,
                            mContext);
                }
                AlbumData toOthersWelfare = new AlbumData();
                toOthersWelfare.type = fromOthersWelfare.id;
                toOthersWelfare.position = 2;
                if (mediaType == 0) {
                    toOthersWelfare.title = picture;
                    toOthersWelfare.order = 0;
                } else if (mediaType == 3) {
                    toOthersWelfare.thumbnail = picture;
                    if (chatGroupMessage != null) {
                        toOthersWelfare.name = CallPlusManager.formatDuration(chatGroupMessage.fileTimeDuration);
                    }
                    toOthersWelfare.order = 1;
                }

                toOthersWelfare.dateAdded = msgId;
                if (sendFlag == 3) {
                    toOthersWelfare.count = 0;

                } else {
                    toOthersWelfare.count = 1;
                }
                toOthersWelfare.flags = 0;
                toOthersWelfare.visible = AppDataManager.peekInstance().getCurrentUserId();
                toOthersWelfare.sort = flag;
                /*save state*/
                toOthersWelfare.state = sendFlag;
                AlbumDataDao.insertAlbum(
                        toOthersWelfare, mContext);
            } else {// not a friend: use the album of the target id

                // Without a friend entry, targetId keys the album directly, which covers the group
                // ids the parameter may hold.
                Album fromOthersWelfare = AlbumDao
                        .findAlbum(
                                "2",
                                targetId, mContext);

                if (fromOthersWelfare == null) {

                    fromOthersWelfare = new Album();
                    fromOthersWelfare.albumType = 2;
                    fromOthersWelfare.albumSubType = targetId;
                    fromOthersWelfare.authorityId = AppDataManager.peekInstance().getCurrentUserId();
                    fromOthersWelfare.field1 = flag;
                    AlbumDao.insertAlbum(fromOthersWelfare,
                            mContext);

                }

                AlbumData toOthersWelfare = new AlbumData();
                toOthersWelfare.type = fromOthersWelfare.id;
                toOthersWelfare.position = 2;
                if (mediaType == 0) {
                    toOthersWelfare.title = picture;
                    toOthersWelfare.order = 0;
                } else if (mediaType == 3) {
                    toOthersWelfare.thumbnail = picture;
                    if (chatGroupMessage != null) {
                        toOthersWelfare.name = CallPlusManager.formatDuration(chatGroupMessage.fileTimeDuration);
                    }
                    toOthersWelfare.order = 1;
                }


                toOthersWelfare.dateAdded = msgId;
                if (sendFlag == 3) {
                    toOthersWelfare.count = 0;
                } else {
                    toOthersWelfare.count = 1;
                }
                toOthersWelfare.flags = 0;
                toOthersWelfare.visible = AppDataManager.peekInstance().getCurrentUserId();
                toOthersWelfare.sort = flag;
                /*save state*/
                toOthersWelfare.state = sendFlag;
                AlbumDataDao.insertAlbum(
                        toOthersWelfare, mContext);
            }
        }

    }

	/**
	 * Store a corresponding message in the album
	 * 
	 * @param fromId
	 *            messages from id
	 * @param flag
	 *            0:me 1:others
	 * @param picture
	 *            resource path
	 * @param msgId
	 * @param mContext
	 * @param currentUserId
	 *            current logged in user id
	 * @param targetId
	 *            friend id or group id the message belongs to
	 * @param mediaType
	 *            0: picture 3:video
	 * @param sendFlag
	 *            send state of the message
	 * @param loginUserId
	 *            id stored as the authority of the album and its items
	 */
    public static void saveChatMessageAlbumFor(long fromId, int flag,
            String picture, long msgId, Context mContext, long currentUserId,
            long targetId, int mediaType, int sendFlag, int loginUserId) {
        ChatGroupMessage chatGroupMessage;

        // Unlike saveChatMessageAlbum, the message lookup and every stored authority use
        // loginUserId instead of the id from AppDataManager; the friend list still comes from
        // AppDataManager.
        chatGroupMessage = ChatGroupMessageTableOperation.findByMsgId(
                mContext, msgId,
                loginUserId);

        // The branch choice, album keys, paths and count follow the same rules as in
        // saveChatMessageAlbum.
        if (fromId == currentUserId && flag == 0) {// sent by the current user: store in the user's own album
            //find the album of the owner, create it when missing
            Album myWelfare = null;
            myWelfare = AlbumDao.findAlbum(
                    "2", fromId, mContext);

            if (myWelfare == null) {
                myWelfare = new Album();
                myWelfare.albumType = 2;
                myWelfare.albumSubType = fromId;
                // loginUserId becomes the authorityId of an album created here.
                myWelfare.authorityId = loginUserId;
                myWelfare.field1 = flag;
                AlbumDao.insertAlbum(myWelfare, mContext);

            }

            AlbumData toMyWelfare = new AlbumData();
            toMyWelfare.type = myWelfare.id;
            toMyWelfare.position = 2;
            if (mediaType == 0) {
                toMyWelfare.title = picture;
                toMyWelfare.order = 0;
            } else if (mediaType == 3) {
                toMyWelfare.thumbnail = picture;
                if (chatGroupMessage != null) {
                    toMyWelfare.name = CallPlusManager.formatDuration(chatGroupMessage.fileTimeDuration);
                }
                toMyWelfare.order = 1;
            }

            toMyWelfare.dateAdded = msgId;

            if (sendFlag == 3) {
                toMyWelfare.count = 0;

            } else {
                toMyWelfare.count = 1;
            }
            toMyWelfare.flags = 0;
            // visible, stored as authorityId, is loginUserId, so queryType2Albums returns this
            // item only while that id equals the current user's.
            toMyWelfare.visible = loginUserId;
            toMyWelfare.sort = flag;
            /*save state*/
            toMyWelfare.state = sendFlag;
            AlbumDataDao.insertAlbum(
                    toMyWelfare, mContext);

        } else { // received, or sent from elsewhere: store in the album of the other party

            Friend friend = AppDataManager.peekInstance().getFriends()
                    .getFriendById(targetId);
            if (friend != null) {// the other party is a friend: use the friend's album

                Album fromOthersWelfare = AlbumDao
                        .findAlbum(
                                "2",
                                friend.userId, mContext);

                if (fromOthersWelfare == null) {

                    fromOthersWelfare = new Album();
                    fromOthersWelfare.albumType = 2;
                    fromOthersWelfare.albumSubType = friend.userId;
                    fromOthersWelfare.authorityId = loginUserId;
                    fromOthersWelfare.field1 = flag;
                    AlbumDao.insertAlbum(fromOthersWelfare,
                            mContext);
                }
                AlbumData toOthersWelfare = new AlbumData();
                toOthersWelfare.type = fromOthersWelfare.id;
                toOthersWelfare.position = 2;
                if (mediaType == 0) {
                    toOthersWelfare.title = picture;
                    toOthersWelfare.order = 0;
                } else if (mediaType == 3) {
                    toOthersWelfare.thumbnail = picture;
                    if (chatGroupMessage != null) {
                        toOthersWelfare.name = CallPlusManager.formatDuration(chatGroupMessage.fileTimeDuration);
                    }
                    toOthersWelfare.order = 1;
                }

                toOthersWelfare.dateAdded = msgId;
                if (sendFlag == 3) {
                    toOthersWelfare.count = 0;

                } else {
                    toOthersWelfare.count = 1;
                }
                toOthersWelfare.flags = 0;
                toOthersWelfare.visible = loginUserId;
                toOthersWelfare.sort = flag;
                /*save state*/
                toOthersWelfare.state = sendFlag;
                AlbumDataDao.insertAlbum(
                        toOthersWelfare, mContext);
            } else {// not a friend: use the album of the target id

                // As in saveChatMessageAlbum, targetId keys the album when no friend entry matches
                // it.
                Album fromOthersWelfare = AlbumDao
                        .findAlbum(
                                "2",
                                targetId, mContext);

                if (fromOthersWelfare == null) {

                    fromOthersWelfare = new Album();
                    fromOthersWelfare.albumType = 2;
                    fromOthersWelfare.albumSubType = targetId;
                    fromOthersWelfare.authorityId = loginUserId;
                    fromOthersWelfare.field1 = flag;
                    AlbumDao.insertAlbum(fromOthersWelfare,
                            mContext);

                }

                AlbumData toOthersWelfare = new AlbumData();
                toOthersWelfare.type = fromOthersWelfare.id;
                toOthersWelfare.position = 2;
                if (mediaType == 0) {
                    toOthersWelfare.title = picture;
                    toOthersWelfare.order = 0;
                } else if (mediaType == 3) {
                    toOthersWelfare.thumbnail = picture;
                    if (chatGroupMessage != null) {
                        toOthersWelfare.name = CallPlusManager.formatDuration(chatGroupMessage.fileTimeDuration);
                    }
                    toOthersWelfare.order = 1;
                }

                toOthersWelfare.dateAdded = msgId;
                if (sendFlag == 3) {
                    toOthersWelfare.count = 0;
                } else {
                    toOthersWelfare.count = 1;
                }
                toOthersWelfare.flags = 0;
                toOthersWelfare.visible = loginUserId;
                toOthersWelfare.sort = flag;
                /*save state*/
                toOthersWelfare.state = sendFlag;
                AlbumDataDao.insertAlbum(
                        toOthersWelfare, mContext);
            }
        }

    }

	/**
	 * Stores the media of a group message in a type 5 album, picture or video
	 * 
	 * @param fromId
	 *            the user who send this msg
	 * @param flag
	 *            0:me 1:others
	 * @param path
	 *            picture path, or video path
	 * @param msgId
	 *            msg id
	 * @param mContext
	 * @param currentUserId
	 *            current login user id
	 * @param targetId
	 *            group id or the opposite person id
	 * @param type
	 *            0: picture 3:video
	 * @param length
	 *            video duration
	 */
	public static void saveCallAlbum(long fromId, int flag, String path,
			long msgId, Context mContext, long currentUserId, long targetId,
			int type, int length) {

		// Follows saveChatMessageAlbum with type 5 albums and items; the video duration comes from
		// the length argument instead of a message lookup, and no send state is stored, so state
		// keeps its default.
		if (fromId == currentUserId && flag == 0) {// sent by the current user: store in the user's own album
			//find the album of the owner, create it when missing
			Album myWelfare = null;
			myWelfare = AlbumDao.findAlbum(
					"5", fromId, mContext);

			if (myWelfare == null) {
				myWelfare = new Album();
				myWelfare.albumType = 5;
				myWelfare.albumSubType = fromId;
				myWelfare.authorityId = AppDataManager.peekInstance().getCurrentUserId();
				myWelfare.field1 = flag;
				AlbumDao.insertAlbum(myWelfare, mContext);

			}

			AlbumData toMyWelfare = new AlbumData();
			toMyWelfare.type = myWelfare.id;
			// position 5 is written to albumType, the value queryType5Albums selects.
			toMyWelfare.position = 5;

			if (type == 0) {
				toMyWelfare.title = path;
				toMyWelfare.order = 0;
			} else if (type == 3) {
				toMyWelfare.thumbnail = path;
				toMyWelfare.order = 1;
				// length is turned into duration text by CallPlusManager.formatDuration and stored
				// in videoTime.
				toMyWelfare.name = CallPlusManager.formatDuration(length);
			}

			toMyWelfare.dateAdded = msgId;
			// count is always 0 here, with no send state to decide it.
			toMyWelfare.count = 0;
			toMyWelfare.flags = 0;
			// visible is written to authorityId, which queryType5Albums compares with the current
			// user id.
			toMyWelfare.visible = AppDataManager.peekInstance().getCurrentUserId();
			toMyWelfare.sort = flag;
			AlbumDataDao.insertAlbum(
					toMyWelfare, mContext);

		} else { // received, or sent from elsewhere: store in the album of the other party

			// The friend lookup picks the album key the same way as in the chat variants:
			// friend.userId for a friend, targetId otherwise.
			Friend friend = AppDataManager.peekInstance().getFriends()
					.getFriendById(targetId);
			if (friend != null) {// the other party is a friend: use the friend's album

				Album fromOthersWelfare = AlbumDao
						.findAlbum(
								"5",
								friend.userId, mContext);

				if (fromOthersWelfare == null) // create it when missing
				{
					fromOthersWelfare = new Album();
					fromOthersWelfare.albumType = 5;
					fromOthersWelfare.albumSubType = friend.userId;
					fromOthersWelfare.authorityId = AppDataManager.peekInstance().getCurrentUserId();
					fromOthersWelfare.field1 = flag;
					AlbumDao.insertAlbum(fromOthersWelfare,
							mContext);
				}

				AlbumData toOthersWelfare = new AlbumData();
				toOthersWelfare.type = fromOthersWelfare.id;
				toOthersWelfare.position = 5;

				if (type == 0) {
					toOthersWelfare.title = path;
					toOthersWelfare.order = 0;
				} else if (type == 3) {
					toOthersWelfare.thumbnail = path;
					toOthersWelfare.name = CallPlusManager.formatDuration(length);
					toOthersWelfare.order = 1;
				}

				toOthersWelfare.dateAdded = msgId;
				toOthersWelfare.count = 0;
				toOthersWelfare.flags = 0;
				toOthersWelfare.visible = AppDataManager.peekInstance().getCurrentUserId();
				toOthersWelfare.sort = flag;
				AlbumDataDao.insertAlbum(
						toOthersWelfare, mContext);
			} else {// not a friend: use the album of the target id

				// Without a friend entry, the type 5 album is keyed by targetId itself.
				Album fromOthersWelfare = AlbumDao
						.findAlbum(
								"5",
								targetId, mContext);

				if (fromOthersWelfare == null) // create it when missing
				{
					fromOthersWelfare = new Album();
					fromOthersWelfare.albumType = 5;
					fromOthersWelfare.albumSubType = targetId;
					fromOthersWelfare.authorityId = AppDataManager.peekInstance().getCurrentUserId();
					fromOthersWelfare.field1 = flag;
					AlbumDao.insertAlbum(fromOthersWelfare,
							mContext);
				}

				AlbumData toOthersWelfare = new AlbumData();
				toOthersWelfare.type = fromOthersWelfare.id;
				toOthersWelfare.position = 5;

				if (type == 0) {
					toOthersWelfare.title = path;
					toOthersWelfare.order = 0;
				} else if (type == 3) {
					toOthersWelfare.thumbnail = path;
					toOthersWelfare.name = CallPlusManager.formatDuration(length);
					toOthersWelfare.order = 1;
				}

				toOthersWelfare.dateAdded = msgId;
				toOthersWelfare.count = 0;
				toOthersWelfare.flags = 0;
				toOthersWelfare.visible = AppDataManager.peekInstance().getCurrentUserId();
				toOthersWelfare.sort = flag;
				AlbumDataDao.insertAlbum(
						toOthersWelfare, mContext);
			}
		}

	}

	/**
	 * Stores the media of a group message in a type 5 album, picture or video
	 * 
	 * @param fromId
	 *            the user who send this msg
	 * @param flag
	 *            0:me 1:others
	 * @param path
	 *            picture path, or video path
	 * @param msgId
	 *            msg id
	 * @param mContext
	 * @param currentUserId
	 *            current login user id
	 * @param targetId
	 *            group id or the opposite person id
	 * @param type
	 *            0: picture 3:video
	 * @param length
	 *            video duration
	 * @param loginUserId
	 *            id stored as the authority of the album and its items
	 */
    public static void saveCallAlbumFor(long fromId, int flag, String path,
            long msgId, Context mContext, long currentUserId, long targetId,
            int type, int length, int loginUserId) {

        // Same as saveCallAlbum, except that loginUserId, not the AppDataManager id, becomes the
        // authority of any new album and of the item.
        if (fromId == currentUserId && flag == 0) {// sent by the current user: store in the user's own album
			//find the album of the owner, create it when missing
			Album myWelfare = null;
			myWelfare = AlbumDao.findAlbum(
					"5", fromId, mContext);

			if (myWelfare == null) {
				myWelfare = new Album();
				myWelfare.albumType = 5;
				myWelfare.albumSubType = fromId;
				myWelfare.authorityId = loginUserId;
				myWelfare.field1 = flag;
				AlbumDao.insertAlbum(myWelfare, mContext);

			}

			AlbumData toMyWelfare = new AlbumData();
			toMyWelfare.type = myWelfare.id;
			toMyWelfare.position = 5;

			if (type == 0) {
				toMyWelfare.title = path;
				toMyWelfare.order = 0;
			} else if (type == 3) {
				toMyWelfare.thumbnail = path;
				toMyWelfare.order = 1;
				toMyWelfare.name = CallPlusManager.formatDuration(length);
			}

			toMyWelfare.dateAdded = msgId;
			toMyWelfare.count = 0;
			toMyWelfare.flags = 0;
			toMyWelfare.visible = loginUserId;
			toMyWelfare.sort = flag;
			AlbumDataDao.insertAlbum(
					toMyWelfare, mContext);

		} else { // received, or sent from elsewhere: store in the album of the other party

			Friend friend = AppDataManager.peekInstance().getFriends()
					.getFriendById(targetId);
			if (friend != null) {// the other party is a friend: use the friend's album

				Album fromOthersWelfare = AlbumDao
						.findAlbum(
								"5",
								friend.userId, mContext);

				if (fromOthersWelfare == null) // create it when missing
				{
					fromOthersWelfare = new Album();
					fromOthersWelfare.albumType = 5;
					fromOthersWelfare.albumSubType = friend.userId;
					fromOthersWelfare.authorityId = loginUserId;
					fromOthersWelfare.field1 = flag;
					AlbumDao.insertAlbum(fromOthersWelfare,
							mContext);
				}

				AlbumData toOthersWelfare = new AlbumData();
				toOthersWelfare.type = fromOthersWelfare.id;
				toOthersWelfare.position = 5;

				if (type == 0) {
					toOthersWelfare.title = path;
					toOthersWelfare.order = 0;
				} else if (type == 3) {
					toOthersWelfare.thumbnail = path;
					toOthersWelfare.name = CallPlusManager.formatDuration(length);
					toOthersWelfare.order = 1;
				}

				toOthersWelfare.dateAdded = msgId;
				toOthersWelfare.count = 0;
				toOthersWelfare.flags = 0;
				toOthersWelfare.visible = loginUserId;
				toOthersWelfare.sort = flag;
				AlbumDataDao.insertAlbum(
						toOthersWelfare, mContext);
			} else {// not a friend: use the album of the target id

				Album fromOthersWelfare = AlbumDao
						.findAlbum(
								"5",
								targetId, mContext);

				if (fromOthersWelfare == null) // create it when missing
				{
					fromOthersWelfare = new Album();
					fromOthersWelfare.albumType = 5;
					fromOthersWelfare.albumSubType = targetId;
					fromOthersWelfare.authorityId = loginUserId;
					fromOthersWelfare.field1 = flag;
					AlbumDao.insertAlbum(fromOthersWelfare,
							mContext);
				}

				AlbumData toOthersWelfare = new AlbumData();
				toOthersWelfare.type = fromOthersWelfare.id;
				toOthersWelfare.position = 5;

				if (type == 0) {
					toOthersWelfare.title = path;
					toOthersWelfare.order = 0;
				} else if (type == 3) {
					toOthersWelfare.thumbnail = path;
					toOthersWelfare.name = CallPlusManager.formatDuration(length);
					toOthersWelfare.order = 1;
				}

				toOthersWelfare.dateAdded = msgId;
				toOthersWelfare.count = 0;
				toOthersWelfare.flags = 0;
				toOthersWelfare.visible = loginUserId;
				toOthersWelfare.sort = flag;
				AlbumDataDao.insertAlbum(
						toOthersWelfare, mContext);
			}
		}

	}

	/**
	 * Delete an AID under all media resources
	 */
    public static void deleteAlbumsByAId(long aid, Context context) {
        // Removes every item row linked to album id aid; the album row itself is left for the
        // caller to delete.
        SQLiteDatabase database = DatabaseSchema.getInstance(context)
                .getWritableDatabase();
        StringBuffer sb = new StringBuffer();

        sb.append("aId").append("  = ?");
        database.delete("albumdata", sb.toString(), new String[]{String
                .valueOf(aid)});
    }


	/**
	 * Delete a conversation album
	 */
    public static void deleteChatAlbum(long albumId, Context context) {
        // albumId is passed as the sub id of the type "2" lookup, not as a row id; nothing happens
        // when no such album is found.
        Album album = AlbumDao.findAlbum(
                "2", albumId, context);
        if (album != null) {
            // Items are deleted before the album row, so no item is left linked to a removed
            // album.
            deleteAlbumsByAId(album.id, context);
            AlbumDao.deleteAlbum(album.id, context);
        }
    }

	/**
	 * Delete a group session album
	 */
    public static void deleteCallAlbum(long albumId, Context context) {
        // Same steps as deleteChatAlbum for type "5" albums.
        Album album = AlbumDao.findAlbum(
                "5", albumId, context);
        if (album != null) {
            deleteAlbumsByAId(album.id, context);
            AlbumDao.deleteAlbum(album.id, context);
        }

    }

    /**
     * For all the backed picture filepaths, mark up the 'backup state' field
     * as backed up (1).
     *
     * @param context
     * @param backupList
     * @return always false
     */
    public static boolean markImagesBackedUp(Context context, ArrayList<String> backupList) {
        // Builds one UPDATE with an IN list and runs it in a transaction. The paths are compared
        // with imageUrl exactly as given, without the toExternalPath conversion that insertAlbum
        // applies when storing them.
        DatabaseSchema.getInstance(context);
        SQLiteDatabase db = DatabaseSchema.helper.getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("backupState", 1);
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("(");
            // Each path is quoted by sqlEscapeString, and all but the last get a trailing comma:
            // for a.jpg and b.jpg the text becomes ('a.jpg','b.jpg'), and an empty list gives ().
            for (int i = 0; i < backupList.size(); i++) {
                // paths are escaped as SQL string literals
                if (i == backupList.size() - 1) {
                    sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(backupList.get(i))));
                } else {
                    sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(backupList.get(i))) + ",");
                }
            }
            sb.append(");");

            //markup update
            db.beginTransaction();
            db.execSQL("update albumdata set backupState = '1' where imageUrl in " + sb.toString());
            // Marking the transaction successful lets endTransaction in the finally block commit;
            // an exception skips this call, so endTransaction rolls the update back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
            DatabaseSchema.closeCursor(db, null);
        }

        return false;
    }

    /**
     * For all the backed up video filepaths, mark up the 'backup state' field
     * as backed up (1).
     *
     * @param context
     * @param backupList
     * @return always false
     */
    public static boolean markVideosBackedUp(Context context, ArrayList<String> backupList) {
        // Same steps as markImagesBackedUp, matching videoUrl instead of imageUrl.
        DatabaseSchema.getInstance(context);
        SQLiteDatabase db = DatabaseSchema.helper.getReadableDatabase();
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("(");
            for (int i = 0; i < backupList.size(); i++) {
                // paths are escaped as SQL string literals
                if (i == backupList.size() - 1) {
                    sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(backupList.get(i))));
                } else {
                    sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(backupList.get(i))) + ",");
                }
            }
            sb.append(");");

            //markup update
            db.beginTransaction();
            db.execSQL("update albumdata set backupState = '1' where videoUrl in " + sb.toString());
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
            DatabaseSchema.closeCursor(db, null);
        }

        return false;
    }


    /**
     * Resets the backup state of all images/videos to 0.
     *
     * @param context
     * @return always false
     */
    public static boolean clearBackupFlags(Context context) {
        // Sets backupState to 0 on every row, images and videos alike, inside one transaction.
        DatabaseSchema.getInstance(context);
        SQLiteDatabase db = DatabaseSchema.helper.getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("backupState", 0);
        try {
            db.beginTransaction();
            // A null where clause makes update change every row of albumdata.
            db.update("albumdata", cv, null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
            DatabaseSchema.closeCursor(db, null);
        }

        return false;
    }
}
