/*
 * Deletes a list of Dropbox paths on a background thread and then fetches the listing of the
 * folder given to the constructor, so the caller sees it without the removed entries. The list is
 * the first parameter of execute; a null list deletes nothing but still fetches. The first failing
 * call ends the loop, leaves later paths undeleted and skips the fetch, so the callback receives
 * null.
 */
package ws.cysano.im.ui.vault.doc;

import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.util.ArrayList;

import ws.cysano.im.util.Logger;

public class DeleteFilesTask extends AsyncTask {
    private DropboxHelper.DropboxEntryCallback callback;
    private DropboxAPI<AndroidAuthSession> api;
    /**
     * The folder that is listed after deletion, whatever paths the list holds.
     */
    private String path;

    public DeleteFilesTask(DropboxHelper.DropboxEntryCallback callback, DropboxAPI<AndroidAuthSession> api,
            String path) {
        this.callback = callback;
        this.api = api;
        this.path = path;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        ArrayList<String>[] paths = (ArrayList<String>[]) params;
        return deleteFilesAndFetch(paths);
    }

    protected DropboxAPI.Entry deleteFilesAndFetch(ArrayList<String>... params)
    {
        DropboxAPI.Entry metadata = null;
        ArrayList<String> paths = params[0];
        try {
            if (paths != null) {
                for (String path : paths) {
                    this.api.delete(path);
                }
            }

            metadata = this.api.metadata(this.path, 1000, null, true, null);
        } catch (DropboxException e) {
            Logger.error("DeleteFilesAsynTask", "Error");
        }

        return metadata;
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((DropboxAPI.Entry) result);
    }

    protected void deliverResult(DropboxAPI.Entry result)
    {
        if (this.callback != null)
            this.callback.onEntry(result);
    }
}
