/*
 * Creates a Dropbox folder on a background thread and then fetches the listing of the folder that
 * contains it, so the caller gets the refreshed parent. The new folder's path is the first string
 * passed to execute. onPostExecute hands the listing, or null when either Dropbox call fails, to
 * the callback.
 */
package ws.cysano.im.ui.vault.doc;

import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;

import ws.cysano.im.util.Logger;

public class CreateFolderTask extends AsyncTask {
    private DropboxHelper.DropboxEntryCallback callback;
    private DropboxAPI<AndroidAuthSession> api;

    public CreateFolderTask(DropboxHelper.DropboxEntryCallback callback, DropboxAPI<AndroidAuthSession> api) {
        this.callback = callback;
        this.api = api;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return createFolderAndFetch((String[]) params);
    }

    protected DropboxAPI.Entry createFolderAndFetch(String... params) {
        DropboxAPI.Entry metadata = null;
        String dropboxpath = params[0];
        try {
            this.api.createFolder(dropboxpath);
            File f = new File(dropboxpath);
            // File.getParent cuts at the last slash, so "/a/b" gives "/a" and a top-level "/b"
            // gives "/".
            String parentPath = f.getParent();
            metadata = this.api.metadata(parentPath, 1000, null, true, null);
        }
        catch (DropboxException e) {
            Logger.error("CreateFolderAsynTask", "Error");
        }

        return metadata;
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((DropboxAPI.Entry) result);
    }

    protected void deliverResult(DropboxAPI.Entry result) {
        // A null callback silently drops the result.
        if (this.callback != null)
            this.callback.onEntry(result);
    }
}
