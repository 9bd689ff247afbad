package ws.cysano.im.ui.albums.bitmapfun;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks: doInBackground runs on a worker thread, publishProgress
 * hands each value to onProgressUpdate and the result goes to onPostExecute, both on the main
 * thread. Started with execute(...).
 */
public abstract class AsyncTaskBase<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
