package ws.cysano.im.ui.vault.doc;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Process;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import ws.cysano.im.database3.AlbumDao;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.db.PrivateDocTransferLogTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.private_doc.TransferLog;
import ws.cysano.im.ui.albums.video.VideoUtils;
import ws.cysano.im.ui.call.CallPlusManager;
import ws.cysano.im.ui.private_document.PrivateDocFile;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;

/**
 * Downloads one Dropbox file to localPath, resuming at offset, and records its state in
 * PrivateDocTransferLogTable (state 3 while running, 1 done, 0 failed). Download type 0 then
 * encrypts the file into the account's "My Document" folder, type 3 into a hidden photo album and
 * type 2 into a hidden video album. A priority task (a picture opened for viewing) only fetches
 * the file. Like DropboxUploadTask it must be the head of TransferManager's download queue,
 * because onPostExecute removes the head and starts the next task.
 */
public class DropboxDownloadTask extends AsyncTask<Void, Long, Boolean> {
    private String logTag = "DropboxDownloadTask";
    private DropboxAPI<AndroidAuthSession> dropboxApi;
    private String remotePath;
    private String rev;
    private int docId;
    private long fileSize;
    private String localPath;
    public int offset;
    private int downloadType = 0;
    private int priority = 0;
    private int thumbSize = 0;
    private int albumId = 0;
    private Context context;
    private volatile boolean cancelled = false;
    private long handledSize = 0;

    private DropboxHelper.DropboxLoadListener listener;

    public DropboxDownloadTask(DropboxAPI<AndroidAuthSession> dropboxApi, String remotePath, String rev, int docId,
                               long fileSize, String localPath, DropboxHelper.DropboxLoadListener listener) {
        this.dropboxApi = dropboxApi;
        this.remotePath = remotePath;
        this.rev = rev;
        this.docId = docId;
        this.fileSize = fileSize;
        this.localPath = localPath;
        this.listener = listener;
    }

    public String getDocId() {
        return String.valueOf(docId);
    }

    public void setListener(DropboxHelper.DropboxLoadListener listener) {
        this.listener = listener;
    }

    /** 0 document, 2 video, 3 photo. */
    public void setDownloadType(int downloadType) {
        this.downloadType = downloadType;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** The shorter screen side; photo thumbnails are a quarter of it. */
    public void setThumbSize(int thumbSize) {
        this.thumbSize = thumbSize;
    }

    /** A priority task fetches a picture to be shown at once: no record and no import. */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /** Hidden album of the imported photo or video; 0 takes the account's album of that kind. */
    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    /** Stops the copy; the task then ends as failed. */
    public void cancelDownload() {
        cancelled = true;
    }

    private Context getContext() {
        return context != null ? context : AppDataManager.peekInstance().getContext();
    }

    private void updateRecord(int state, long size) {
        if (priority > 0) {
            return;
        }
        TransferLog item = new TransferLog();
        item.id = docId;
        item.state = state;
        item.handleSize = size;
        PrivateDocTransferLogTable.updateState(item, getContext());
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (priority > 0) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        }
        updateRecord(3, offset);
        boolean result = false;
        InputStream in = null;
        FileOutputStream out = null;
        File localFile = new File(localPath);
        try {
            File parent = localFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            in = dropboxApi.getFileStream(remotePath, rev);
            // Resuming keeps the bytes already written and skips them in the stream.
            boolean resume = offset > 0 && localFile.exists() && localFile.length() >= offset;
            if (resume) {
                long skipped = 0;
                while (skipped < offset) {
                    long n = in.skip(offset - skipped);
                    if (n <= 0) {
                        break;
                    }
                    skipped += n;
                }
                handledSize = skipped;
                RandomAccessFile raf = new RandomAccessFile(localFile, "rw");
                try {
                    raf.setLength(skipped);
                } finally {
                    raf.close();
                }
            }
            out = new FileOutputStream(localFile, resume);
            byte[] buffer = new byte[8192];
            int read;
            long lastReport = 0;
            while (!cancelled && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                handledSize += read;
                long now = System.currentTimeMillis();
                if (now - lastReport >= 100) {
                    lastReport = now;
                    publishProgress(handledSize);
                    updateRecord(3, handledSize);
                }
            }
            out.flush();
            if (!cancelled) {
                publishProgress(handledSize);
                result = importFile(localFile);
            }
        } catch (Exception e) {
            Logger.info(logTag, "doInBackground exception:" + e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Logger.info(logTag, "close file exception:" + e.getMessage());
            }
        }
        return result;
    }

    /** Moves the downloaded file into the vault for its download type. */
    private boolean importFile(File file) throws IOException {
        if (priority > 0) {
            return file.exists();
        }
        int userId = AppDataManager.peekInstance().getCurrentUserId();
        boolean imported;
        if (downloadType == 3) {
            imported = importPhoto(file, userId);
        } else if (downloadType == 2) {
            imported = importVideo(file, userId);
        } else {
            String folder = StoragePaths.docDir + userId + File.separator + "My Document";
            new File(folder).mkdirs();
            new File(StoragePaths.docDir + userId + File.separator + "temp").mkdirs();
            String name = PrivateDocUtils.uniqueMyDocumentName(remotePath);
            String encrypted = folder + File.separator + System.currentTimeMillis() + ".dat";
            PrivateDocFile docFile = new PrivateDocFile(getContext(), encrypted);
            docFile.saveLocal(file.getAbsolutePath(), name, userId);
            imported = new File(encrypted).exists();
        }
        FileUtil.deleteFile(file);
        return imported;
    }

    private boolean importPhoto(File file, int userId) {
        String path = file.getAbsolutePath();
        int size = thumbSize > 0 ? thumbSize / 4 - 5 : 175;
        Bitmap bmp = BitmapUtils.decodeRotatedFile(path, size);
        Bitmap bmp2 = BitmapUtils.decodeFileThumbnail(path, size);
        if (bmp == null && bmp2 == null) {
            Logger.error(logTag, "get thumb photo fail!" + path);
            return false;
        }
        new File(StoragePaths.hiddenThumbnailsDir).mkdirs();
        String strTime = String.valueOf(System.currentTimeMillis());
        String thumbPath = StoragePaths.hiddenThumbnailsDir + strTime + ".dat";
        String thumbPath2 = StoragePaths.hiddenThumbnailsDir + strTime + "_2.dat";
        String hiddenPath = StoragePaths.hiddenImagesDir + strTime + ".dat";
        LocalCrypto crypto = new LocalCrypto();
        if (bmp != null) {
            crypto.encryptData(BitmapUtil.compressToJpeg(bmp), thumbPath, userId);
        }
        if (bmp2 != null) {
            crypto.encryptData(BitmapUtil.compressToJpeg(bmp2), thumbPath2, userId);
        }
        BitmapUtils.recycleBitmap(bmp);
        BitmapUtils.recycleBitmap(bmp2);
        if (!crypto.encryptFile(path, hiddenPath, userId)) {
            FileUtil.deleteFile(new File(thumbPath));
            FileUtil.deleteFile(new File(thumbPath2));
            return false;
        }
        AlbumData albumData = new AlbumData();
        albumData.type = albumId > 0 ? albumId
                : AlbumDao.getAlbumId(String.valueOf(userId), 1, getContext());
        albumData.title = hiddenPath;
        albumData.state = 0;
        albumData.position = 1;
        albumData.flags = 0;
        albumData.visible = userId;
        AlbumDataDao.insertAlbum(albumData, getContext());
        return true;
    }

    private boolean importVideo(File file, int userId) {
        String path = file.getAbsolutePath();
        Bitmap thumb = VideoUtils.getMicroThumbnail(getContext(), path);
        if (thumb == null) {
            Logger.error(logTag, "get video thumbnail fail!" + path);
            return false;
        }
        new File(StoragePaths.hiddenVideoThumbnailsDir).mkdirs();
        String time = String.valueOf(System.currentTimeMillis());
        String thumbnailPath = StoragePaths.hiddenVideoThumbnailsDir + time + ".dat";
        String encryptPath = StoragePaths.hiddenVideoDir + time + ".dat";
        LocalCrypto crypto = new LocalCrypto();
        crypto.saveEncryptedThumb(BitmapUtil.compressToJpeg(thumb), thumbnailPath, userId);
        BitmapUtils.recycleBitmap(thumb);
        long duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (ms != null) {
                duration = Long.parseLong(ms);
            }
        } catch (Exception e) {
            Logger.info(logTag, "video duration unknown:" + e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
        if (!crypto.encryptFile(path, encryptPath, userId)) {
            FileUtil.deleteFile(new File(thumbnailPath));
            return false;
        }
        AlbumData album = new AlbumData();
        album.type = albumId > 0 ? albumId
                : AlbumDao.getAlbumId(String.valueOf(userId), 2, getContext());
        album.name = CallPlusManager.formatDuration(duration);
        album.thumbnail = encryptPath;
        album.flags = 0;
        album.url = PrivateDocUtils.getFileExtension(file.getName());
        album.position = 4;
        album.state = 0;
        album.order = 1;
        album.visible = userId;
        AlbumDataDao.insertAlbum(album, getContext());
        return true;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        // For example, 6,000 of 10,000 bytes gives 60; an unknown size reports 0.
        int percent = fileSize > 0 ? (int) (100.0 * (double) progress[0] / fileSize) : 0;
        if (listener != null) {
            listener.onProgress(docId, percent);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            updateRecord(1, handledSize);
            Logger.info(logTag, "onPostExecute: download success");
        } else {
            updateRecord(0, 0);
            Logger.info(logTag, "onPostExecute: download fail");
        }
        if (listener != null) {
            // Success reports 2 and failure reports 1 to the listener.
            listener.onComplete(docId, result ? 2 : 1);
        }

        // The finished head is removed before the next head is executed (a task cancelled through
        // TransferManager was already taken out); the listener is handed on to the next task,
        // except a viewer's own listener.
        TransferManager manager = TransferManager.getInstance();
        if (manager.peekDownload() == this) {
            manager.removeFirstDownload();
        }
        DropboxDownloadTask next = manager.startNextDownload();
        if (next != null && priority == 0) {
            next.setListener(listener);
        }
    }
}
