/*
 * Uploads one private document to Dropbox on a background thread. It decrypts the stored file to
 * docData.decryptedPath, skips the bytes already sent, streams the rest through a Dropbox chunked
 * uploader and commits the result to remotePath. Each step writes a TransferLog row for docId, so
 * an interrupted upload can later resume from the recorded handleSize. onPostExecute reports 2
 * (success) or 1 (failure) to the listener. It then asks TransferManager to drop the queue head
 * and execute the next queued upload, passing that task the same listener.
 */
package ws.cysano.im.ui.vault.doc;

import android.os.AsyncTask;
import android.util.Base64;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import ws.cysano.im.db.PrivateDocTransferLogTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto2.PrivateDocCrypto;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.private_doc.TransferLog;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;

/**
 * Uploads one document, resuming at offset, and records its state in PrivateDocTransferLogTable. It must be
 * the head of TransferManager's upload queue, because onPostExecute removes the head and starts
 * the next task.
 */
public class DropboxUploadTask extends AsyncTask<Void, Long, Boolean> {
    private String logTag = "DropboxUploadFile";
    private DropboxAPI<?> dropboxApi;
    private String remotePath;
    private PrivateDocData docData;
    /**
     * Bytes already uploaded in an earlier attempt; both the stream skip and the length given to
     * the uploader are shifted by this amount.
     */
    private int offset;
    private int docId;
    private long fileSize;
    private String parentRev;
    /**
     * Assigned inside doInBackground; until then cancelUpload has nothing to abort.
     */
    private DropboxAPI.ChunkedUploader chunkedUploader;
    /**
     * Decrypted plaintext copy that is actually sent, and deleted once the upload succeeds.
     */
    private File localFile;

    private DropboxHelper.DropboxLoadListener listener;

    public DropboxUploadTask(DropboxAPI<?> dropboxApi,
                             String path, PrivateDocData docData, String parentRev, int offset, int docId,
                             DropboxHelper.DropboxLoadListener listener) {
        this.listener = listener;
        this.dropboxApi = dropboxApi;
        this.remotePath = path;
        this.docData = docData;
        this.offset = offset;
        this.docId = docId;
        this.parentRev = parentRev;

    }

    public String getDocId() {
        return String.valueOf(docId);
    }

    /**
     * Only has an effect once doInBackground has created the uploader; before that the call does
     * nothing.
     */
    public void cancelUpload() {
        if (chunkedUploader != null) {
            chunkedUploader.abort();
        }
    }

    public void setListener(DropboxHelper.DropboxLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean result = false;
        FileInputStream inputStream = null;

        // db_set_uploading_begin
        TransferLog item = new TransferLog();
        // The starting offset is logged before decryption, so the row shows the transfer as begun
        // even if decryption then throws.
        item.state = 3;
        item.handleSize = offset;
        item.id = docId;
        PrivateDocTransferLogTable.updateState(item, AppDataManager.peekInstance().getContext());

        try {
            localFile = new File(docData.decryptedPath);

            // "-1": encrypted locally with the user's key; otherwise a Base64 document key
            if (docData.aes.equals("-1")) {
                // With key "-1" the plaintext copy is always rebuilt, deleting any stale one
                // first; with a document key an existing copy is reused as is.
                if (localFile.exists()) {
                    localFile.delete();
                }

                LocalCrypto crypto = new LocalCrypto();
                String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
                crypto.decryptFile(docData.path, docData.decryptedPath, userId);
            } else if (!localFile.exists()) {
                byte[] keyBytes = Base64.decode(docData.aes, Base64.NO_WRAP);
                PrivateDocCrypto crypto = new PrivateDocCrypto(keyBytes);
                crypto.decryptFile(docData.path, docData.decryptedPath);
            }
            // Sizes come from the plaintext copy, since that is what gets uploaded.
            fileSize = localFile.length();
            inputStream = new FileInputStream(localFile);

            if (inputStream != null) {

                // Resume point: for a 1000-byte file with offset 400, the first 400 bytes are
                // skipped and the uploader is told that 600 remain.
                inputStream.skip(offset);
                Logger.info(logTag, "onPostExecute: upload begin");
                chunkedUploader = dropboxApi.getChunkedUploader(inputStream, localFile.length()
                        - offset);
                if (chunkedUploader != null) {
                    chunkedUploader.upload(new ProgressListener() {

                        @Override
                        public void onProgress(long bytes, long total) {
                            publishProgress(bytes);
                            // db_set_uploading_process
                            TransferLog item = new TransferLog();
                            item.state = 3;
                            // bytes counts only this run, so offset is added back for the log: 400
                            // + 150 = 550 of 1000.
                            item.handleSize = offset + bytes;
                            item.id = docId;
                            PrivateDocTransferLogTable.updateState(item, AppDataManager.peekInstance().getContext());
                        }

                        @Override
                        public long progressInterval() {
                            // Progress callbacks, each of which writes to the database, are
                            // requested every 100 ms.
                            return 100;
                        }
                    });
                    // upload can return without finishing. Only a complete upload is committed to
                    // remotePath against parentRev and counted as a success.
                    if (chunkedUploader.isComplete()) {
                        chunkedUploader.finish(remotePath, parentRev);
                        // Publishes the full remaining length, so the listener sees the end of
                        // this run.
                        publishProgress(localFile.length() - offset);
                        localFile.delete();
                        result = true;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, from decryption through commit, leaves result false, and
            // onPostExecute then takes the failure branch.
            Logger.info(logTag, "doInBackground exeption:" + e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.info(logTag, "close file exeption:" + e.getMessage());
                }
            }
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        // Percent of fileSize, computed in double: 250 bytes of 1000 gives 25.
        int percent = (int) (100.0 * (double) progress[0] / fileSize);
        if (listener != null) {
            listener.onProgress(docId, percent);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {

        TransferLog item = new TransferLog();
        if (result) {

            if (listener != null) {
                // On success the listener gets 2 and the log records the full fileSize as handled.
                listener.onComplete(docId, 2);
            }

            // db_set_uploading_success
            item.state = 1;
            item.handleSize = fileSize;
            item.id = docId;
            PrivateDocTransferLogTable.updateState(item, AppDataManager.peekInstance().getContext());

            FileUtil.deleteFile(localFile);
            Logger.info(logTag, "onPostExecute: upload success");
        } else {
            // db_set_uploading_failure
            item.state = 0;
            item.id = docId;
            PrivateDocTransferLogTable.updateState(item, AppDataManager.peekInstance().getContext());

            if (listener != null) {
                // On failure the listener gets 1 after the log row is reset to state 0.
                listener.onComplete(docId, 1);
            }

            Logger.info(logTag, "onPostExecute: upload fail");
        }

        TransferManager manager = TransferManager.getInstance();
        // Removing the head also frees its id in TransferManager, so the same document can be
        // queued again. The task started next inherits this listener.
        manager.removeFirstUpload();

        DropboxUploadTask uploadTask = manager.startNextUpload();
        if (uploadTask != null) {
            uploadTask.setListener(listener);
        }

    }
}
