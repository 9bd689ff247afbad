/*
 * Fetches Dropbox metadata for one folder path on a background thread and hands the entry to the
 * callback on the UI thread. fetchMetadata makes the network call and deliverResult does the
 * delivery; doInBackground and onPostExecute only forward to them, using the first path given to
 * execute.
 */
package ws.cysano.im.ui.vault.doc;

import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class GetFolderInfoTask extends
        AsyncTask<String, Void, DropboxAPI.Entry> {
    private DropboxHelper.DropboxEntryCallback callback;
    private DropboxAPI<AndroidAuthSession> dropboxApi;

    public GetFolderInfoTask(DropboxHelper.DropboxEntryCallback callback,
                             DropboxAPI<AndroidAuthSession> dropboxApi) {
        this.callback = callback;
        this.dropboxApi = dropboxApi;
    }

    protected DropboxAPI.Entry fetchMetadata(String... params) {
        String path = params[0];
        DropboxAPI.Entry dirEntry = null;
        // An empty path or a Dropbox error yields null, and the callback still receives that null.
        if (StringUtil.isEmpty(path) == false) {
            try {
                // Asks for the folder's children as well, up to 1000 entries.
                dirEntry = dropboxApi.metadata(path, 1000, null, true, null);
            } catch (DropboxException e) {
                Logger.error("GetFolderInfoAsynTask", "Error");
            }
        }
        return dirEntry;
    }

    protected void deliverResult(DropboxAPI.Entry result) {
        if (callback != null) {
            callback.onEntry(result);
        }
    }

    @Override
    protected DropboxAPI.Entry doInBackground(String... paths) {
        return fetchMetadata(paths);
    }

    @Override
    protected void onPostExecute(DropboxAPI.Entry result) {
        deliverResult(result);
    }
}
