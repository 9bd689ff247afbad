/*
 * Downloads an APK to a fixed file in StoragePaths.downloadDir through the system DownloadManager,
 * and later opens that file with the package installer. enqueueDownload saves the download id
 * under "download_apk_id"; DownloadAPKReceiver compares completed ids with it and calls
 * installApk. Both methods fall back to the AppDataManager context when given null, and do nothing
 * without mounted external storage.
 */
package ws.cysano.im.ui.update;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.FileUtil;

public class ApkDownloader {
    public static void enqueueDownload(Context context, String apkUrl) {
        // A null context is replaced by the application-wide one; if that is also null, nothing is
        // downloaded.
        if (context == null) {
            context = AppDataManager.peekInstance().getContext();
        }

        if (context == null) {
            return;
        }

        String status = Environment.getExternalStorageState();
        if (!status.equals(Environment.MEDIA_MOUNTED)) {
            return;
        }

        // The directory is created before the destination path is used.
        prepareDownloadDir();
        // The file name is appended directly, so downloadDir must already end with a path
        // separator.
        String dest = StoragePaths.downloadDir + "CysaNo.apk";

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        Uri url = Uri.parse(apkUrl);
        DownloadManager.Request request = new DownloadManager.Request(url);

        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        File destFile = new File(dest);
        // An older copy is deleted so the new download lands at the exact path installApk later
        // opens.
        if (destFile.exists()) {
            destFile.delete();
        }
        request.setDestinationUri(Uri.fromFile(destFile));
        request.setVisibleInDownloadsUi(true);

        long id = downloadManager.enqueue(request);
        // The stored id lets DownloadAPKReceiver tell this download apart from other completed
        // downloads.
        PreferenceKeys.putLong2("download_apk_id", id, context);
    }

    private static void prepareDownloadDir() {
        File file = new File(StoragePaths.downloadDir);
        if (!file.exists()) {
            file.mkdirs();
        }

        // Runs every time, whether the directory was just created or already existed.
        FileUtil.ensureMediaHidden(file.getPath());
    }

    public static void installApk(Context context) {
        if (context == null) {
            context = AppDataManager.peekInstance().getContext();
        }

        if (context == null) {
            return;
        }

        String status = Environment.getExternalStorageState();
        if (!status.equals(Environment.MEDIA_MOUNTED)) {
            return;
        }

        String dest = StoragePaths.downloadDir + "CysaNo.apk";
        File file = new File(dest);
        // When no downloaded file exists, the call does nothing.
        if (file.exists()) {
            Intent intent = new Intent();
            // NEW_TASK is needed because the context may be a receiver or application context
            // rather than an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
    }
}
