/*
 * Handles DownloadManager completion broadcasts. It shows a toast and, if the static handler is
 * set, sends it message 1. If the completed id matches the stored "download_apk_id", it installs
 * through ApkDownloader. Otherwise it queries DownloadManager for the file's local URI and passes
 * the path to DownloadHelper.installApk.
 */
package ws.cysano.im.ui.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.ui.others.DownloadHelper;

public class DownloadAPKReceiver extends BroadcastReceiver {
    /**
     * Nothing in this class assigns the handler; while it is null, the message step is skipped.
     */
    private static Handler handler = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            Toast.makeText(context, "下载已完成...", Toast.LENGTH_LONG).show();
            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.what = 1;
                handler.sendMessage(msg);
            }
            // Defaults to 0 when the extra is missing, and that 0 is then compared with the stored
            // id.
            long downloadCompleteId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

            long installedApkId = PreferenceKeys.getLong2("download_apk_id", context);
            // The app's own update download returns early, so the DownloadManager query below is
            // only used for other downloads.
            if (downloadCompleteId == installedApkId) {
                ApkDownloader.installApk(context);
                return;
            }

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadCompleteId);
            Cursor c = downloadManager.query(query);

            if (c != null) {
                // An unknown id gives an empty cursor, so nothing is installed, but the cursor is
                // still closed.
                if (c.moveToFirst()) {
                    String s = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    String url = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                    Log.d("DownloadAPKReceiver", "onReceive() | s:" + s);
                    Log.d("DownloadAPKReceiver", "onReceive() | url:" + url);
                    if (s != null) {
                        String realPath = s.replace("file://", "");
                        DownloadHelper.installApk(context, realPath);
                    }
                }
                c.close();
            }

        }
    }
}
