package ws.cysano.im.ui.vault.doc;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

/**
 * Dropbox account of the vault: the session of each local account is linked through the Dropbox
 * sign-in and its access token kept in the setting table under "dropbox_token_" + user id.
 * Also turns Dropbox entries into PrivateDocData rows and queues the downloads of a whole
 * Dropbox folder into a hidden album.
 */
public class DropboxHelper {
    private static final String logTag = "DropboxHelper";
    private static final String tokenKey = "dropbox_token_";

    /** Result of a task that ends with one entry (a folder listing); null on failure. */
    public interface DropboxEntryCallback {
        void onEntry(DropboxAPI.Entry entry);
    }

    /** Result of a search; null on failure. */
    public interface EntryListCallback {
        void onEntries(List<DropboxAPI.Entry> entries);
    }

    /**
     * Progress of a transfer task, on the main thread: percent of the file done, then the end
     * with result 2 on success and 1 on failure.
     */
    public interface DropboxLoadListener {
        void onProgress(int id, int percent);

        void onComplete(int id, int result);
    }

    private static DropboxAPI<AndroidAuthSession> api;
    private static int apiUserId = -1;

    /**
     * The api of the current account, on one session shared by the screens (a sign-in started on
     * one screen is finished on another): linked when that account keeps a token.
     */
    public static synchronized DropboxAPI<AndroidAuthSession> getApi(Context context) {
        int userId = AppDataManager.peekInstance().getCurrentUserId();
        if (api == null || apiUserId != userId) {
            AppKeyPair appKeys = new AppKeyPair(context.getPackageName(), "");
            String token = SettingDao.getSetting(tokenKey + userId, context);
            AndroidAuthSession session;
            if (StringUtil.isEmpty(token)) {
                session = new AndroidAuthSession(appKeys);
            } else {
                session = new AndroidAuthSession(appKeys, token);
            }
            api = new DropboxAPI<AndroidAuthSession>(session);
            apiUserId = userId;
        }
        return api;
    }

    /** True when the account keeps a Dropbox token. */
    public static boolean isLinked(Context context, int userId) {
        return !StringUtil.isEmpty(SettingDao.getSetting(tokenKey + userId, context));
    }

    /**
     * Opens the Dropbox sign-in for the account; isAuthenticated finishes it when the user comes
     * back.
     */
    public static void startAuthentication(Context context, DropboxAPI<AndroidAuthSession> api, int userId) {
        Logger.info(logTag, "start authentication, userId:" + userId);
        api.getSession().startAuthentication(context);
    }

    /**
     * Finishes a sign-in that succeeded and keeps its token for the current account. True when
     * the session is linked.
     */
    public static boolean isAuthenticated(Context context, DropboxAPI<AndroidAuthSession> api) {
        AndroidAuthSession session = api.getSession();
        if (session.authenticationSuccessful()) {
            try {
                String token = session.finishAuthentication();
                SettingDao.saveSetting(tokenKey + AppDataManager.peekInstance().getCurrentUserId(), token, context);
            } catch (IllegalStateException e) {
                Logger.error(logTag, "finish authentication failed:" + e.getMessage());
            }
        }
        return session.isLinked();
    }

    /** Forgets the current account's token. */
    public static synchronized void unlink(Context context) {
        SettingDao.saveSetting(tokenKey + AppDataManager.peekInstance().getCurrentUserId(), "", context);
        if (api != null) {
            api.getSession().unlink();
        }
    }

    /** Adds the children of a listed folder to docs. */
    public static void convertEntry(DropboxAPI.Entry entry, List<PrivateDocData> docs) {
        if (entry != null && entry.contents != null) {
            convertEntries(entry.contents, docs);
        }
    }

    /** Adds the entries to docs. */
    public static void convertEntries(List<DropboxAPI.Entry> entries, List<PrivateDocData> docs) {
        if (entries == null || docs == null) {
            return;
        }
        for (DropboxAPI.Entry e : entries) {
            if (!e.isDeleted) {
                docs.add(toDocData(e));
            }
        }
    }

    /** Adds the folders and pictures among the children of a listed folder to docs. */
    public static void fillPhotos(DropboxAPI.Entry entry, List<PrivateDocData> docs) {
        if (entry == null || entry.contents == null || docs == null) {
            return;
        }
        for (DropboxAPI.Entry e : entry.contents) {
            if (!e.isDeleted && (e.isDir || e.thumbExists
                    || (e.mimeType != null && e.mimeType.startsWith("image/")))) {
                docs.add(toDocData(e));
            }
        }
    }

    private static PrivateDocData toDocData(DropboxAPI.Entry e) {
        PrivateDocData data = new PrivateDocData();
        data.name = e.fileName();
        data.path = e.path;
        data.size = e.bytes;
        data.rev = e.rev;
        data.hash = e.hash;
        if (e.isDir) {
            data.type = "folder";
        } else {
            String extension = PrivateDocUtils.getFileExtension(data.name);
            data.type = extension == null ? "" : extension;
        }
        data.createTime = toLocalTime(e.modified);
        return data;
    }

    /** Dropbox times ("EEE, dd MMM yyyy HH:mm:ss Z") as local "yyyy-MM-dd HH:mm:ss". */
    private static String toLocalTime(String modified) {
        if (StringUtil.isEmpty(modified)) {
            return null;
        }
        try {
            Date date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(modified);
            return DateUtil.formatDateTime(date);
        } catch (ParseException e) {
            return modified;
        }
    }

    /**
     * Queues a download of every picture of a listed folder into the hidden photo album albumId,
     * each with its own transfer record.
     */
    public static void downloadImageFolder(DropboxAPI.Entry entry, Context context, int albumId, int thumbSize,
                                           String mediaType) {
        downloadFolder(entry, context, albumId, thumbSize, mediaType, 3);
    }

    /** As downloadImageFolder, for the videos of the folder into the hidden video album albumId. */
    public static void downloadVideoFolder(DropboxAPI.Entry entry, Context context, int albumId, String mediaType) {
        downloadFolder(entry, context, albumId, 0, mediaType, 2);
    }

    private static void downloadFolder(DropboxAPI.Entry entry, Context context, int albumId, int thumbSize,
                                       String mediaType, int downloadType) {
        if (entry == null || entry.contents == null) {
            return;
        }
        DropboxAPI<AndroidAuthSession> api = getApi(context);
        int userId = AppDataManager.peekInstance().getCurrentUserId();
        TransferManager manager = TransferManager.getInstance();
        for (DropboxAPI.Entry e : entry.contents) {
            if (e.isDir || e.isDeleted || e.mimeType == null
                    || !e.mimeType.startsWith(downloadType == 3 ? "image/" : "video/")) {
                continue;
            }
            String saveTo = StoragePaths.docDir + userId + File.separator + "temp" + File.separator
                    + System.currentTimeMillis() + "_" + e.fileName();
            int id = PrivateDocUtils.addToDatabase(e.path, saveTo, true, e.bytes, e.rev, mediaType);
            DropboxDownloadTask task = new DropboxDownloadTask(api, e.path, e.rev, id, e.bytes, saveTo, null);
            task.setDownloadType(downloadType);
            task.setContext(context);
            task.setThumbSize(thumbSize);
            task.setAlbumId(albumId);
            manager.addDownloadTask(task);
        }
    }
}
