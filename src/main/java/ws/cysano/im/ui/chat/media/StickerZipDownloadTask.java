package ws.cysano.im.ui.chat.media;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.Logger;

/**
 * Downloads one of the eight sticker archives ("Aa1-1.bin" to "Aa1-8.bin") into chatStickerDir.
 * The archive is written as "&lt;n&gt;.bintmp" and renamed to "&lt;n&gt;.bin" once complete, which
 * is what FileUtil.countBinFiles and countBinTmpFiles count. When the last of the eight is in,
 * all archives are unzipped and the handler gets an empty message 0.
 */
public class StickerZipDownloadTask {
    private static final String TAG = "StickerZipDownloadTask";
    /** Where the sticker archives are served (placeholder host, as the other download addresses). */
    static final String BASE_URL = "http://dl.downloads.example/android/sticker/";

    /** True while at least one task runs. */
    public static volatile boolean isDownloading = false;
    /** Archives finished since the count was last reset. */
    public static int count = 0;
    private static int running = 0;

    private final String fileName;
    private final Handler handler;

    public StickerZipDownloadTask(String fileName, Handler handler) {
        this.fileName = fileName;
        this.handler = handler;
    }

    /**
     * Starts the download of the first name in names on a worker thread.
     */
    public void startDownload(final String[] names) {
        final String name = (names != null && names.length > 0) ? names[0] : fileName;
        synchronized (StickerZipDownloadTask.class) {
            running++;
            isDownloading = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = download(name);
                boolean allDone;
                synchronized (StickerZipDownloadTask.class) {
                    running--;
                    isDownloading = running > 0;
                    if (ok) {
                        count++;
                    }
                    allDone = running == 0 && FileUtil.countBinFiles() == 8;
                }
                if (allDone) {
                    FileUtil.unzipBinFiles();
                    if (handler != null) {
                        handler.sendEmptyMessage(0);
                    }
                }
            }
        }, TAG).start();
    }

    /**
     * "Aa1-3.bin" is stored as "3.bin".
     */
    static String localName(String name) {
        int dash = name.lastIndexOf('-');
        return dash >= 0 ? name.substring(dash + 1) : name;
    }

    private boolean download(String name) {
        String local = localName(name);
        File dir = new File(StoragePaths.chatStickerDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File tmp = new File(dir, local + "tmp");
        File target = new File(dir, local);
        HttpURLConnection connection = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(BASE_URL + name).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.log(TAG, name + " response " + connection.getResponseCode());
                return false;
            }
            in = connection.getInputStream();
            out = new FileOutputStream(tmp);
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.close();
            out = null;
            return tmp.renameTo(target);
        } catch (IOException e) {
            Logger.log(TAG, name + " failed: " + e.getMessage());
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // nothing left to do
            }
            if (connection != null) {
                connection.disconnect();
            }
            if (tmp.exists() && !target.exists()) {
                tmp.delete();
            }
        }
    }
}
