/*
 * Searches a fixed Dropbox folder, set at construction, for a keyword on a background thread, and
 * passes the matching entries to the callback on the UI thread. search runs the query with the
 * first keyword given to execute, and deliverResults forwards the list; the AsyncTask methods only
 * forward to these two.
 */
package ws.cysano.im.ui.vault.doc;

import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.util.List;

import ws.cysano.im.util.Logger;

public class SearchFilesTask extends AsyncTask<String, Void, List<DropboxAPI.Entry>> {

    private String searchPath;
    private DropboxHelper.EntryListCallback callback;
    private DropboxAPI<AndroidAuthSession> dropboxApi;

    public SearchFilesTask(DropboxHelper.EntryListCallback callback,
                           DropboxAPI<AndroidAuthSession> dropboxApi, String searchPath) {
        this.callback = callback;
        this.dropboxApi = dropboxApi;
        this.searchPath = searchPath;
    }

    protected List<DropboxAPI.Entry> search(String... params) {
        String keyword = params[0];
        // On a Dropbox error the callback receives null rather than an empty list.
        List<DropboxAPI.Entry> results = null;
        try {
            // Returns at most 1000 matches, with deleted files excluded.
            results = dropboxApi.search(searchPath, keyword, 1000, false);
        } catch (DropboxException e) {
            Logger.error("SearchFilesAsynTask", "Exception:" + e.getMessage());
        }
        return results;
    }

    protected void deliverResults(List<DropboxAPI.Entry> results) {
        if (callback != null) {
            callback.onEntries(results);
        }
    }

    @Override
    protected List<DropboxAPI.Entry> doInBackground(String... keywords) {
        return search(keywords);
    }

    @Override
    protected void onPostExecute(List<DropboxAPI.Entry> results) {
        deliverResults(results);
    }
}
