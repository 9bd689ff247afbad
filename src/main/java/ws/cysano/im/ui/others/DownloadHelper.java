package ws.cysano.im.ui.others;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.Logger;

/**
 * Self-update downloads: where the version files are found, where the apk goes, the
 * DownloadManager request and the install intent. The update server's address is the setting
 * "update_server_url" of the app preferences (ends with '/').
 */
public class DownloadHelper {
    private static final String TAG = "DownloadHelper";

    public static final String KEY_UPDATE_SERVER_URL = "update_server_url";

    /** File name start of the apks the vault edition downloads (the "name" of its version entry). */
    private static final String VAULT_FILE_PREFIX = "cysaNoVault";
    /** File name start of the apks of the formal version. */
    private static final String APP_FILE_PREFIX = "cysaNo";

    public static String getDownloadDir() {
        return StoragePaths.downloadDir;
    }

    public static String getVaultFilePrefix() {
        return VAULT_FILE_PREFIX;
    }

    public static String getAppFilePrefix() {
        return APP_FILE_PREFIX;
    }

    private static String getUpdateServerUrl() {
        return PreferenceKeys.getString2(KEY_UPDATE_SERVER_URL, AppDataManager.peekInstance().getContext());
    }

    /**
     * The small file naming the address of the version list of the vault edition (silent
     * self-update); "" while no update server is set.
     */
    public static String getSimpleVersionUrl() {
        String server = getUpdateServerUrl();
        return server.length() == 0 ? "" : server + "simple_version_vault";
    }

    /** The same for the formal version (the upgrade screen). */
    public static String getSimpleVersionUpdateUrl() {
        String server = getUpdateServerUrl();
        return server.length() == 0 ? "" : server + "simple_version";
    }

    /** Downloads url quietly to getDownloadDir()/fileName.apk; gives the DownloadManager id. */
    public static long enqueueDownload(Context context, String url, String fileName) {
        DownloadManager.Request request = buildRequest(url, fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setVisibleInDownloadsUi(false);
        return enqueue(context, request);
    }

    /** Downloads url to getDownloadDir()/fileName.apk with its progress shown to the user. */
    public static long enqueueVisibleDownload(Context context, String url, String fileName) {
        DownloadManager.Request request = buildRequest(url, fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);
        return enqueue(context, request);
    }

    private static DownloadManager.Request buildRequest(String url, String fileName) {
        File dir = new File(getDownloadDir());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setDestinationUri(Uri.fromFile(new File(dir, fileName + ".apk")));
        request.setMimeType("application/vnd.android.package-archive");
        return request;
    }

    private static long enqueue(Context context, DownloadManager.Request request) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = downloadManager.enqueue(request);
        Logger.log(TAG, "enqueue download id: " + id);
        return id;
    }

    /** Opens the package installer on the apk at path, if it is there. */
    public static void installApk(Context context, String path) {
        File file = new File(path);
        if (!file.exists()) {
            Logger.warn(TAG, "installApk no file " + path);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
