/*
 * Runs a SinaApi request on a new background thread and passes either the response or the
 * SinaException to a callback.
 */
package ws.cysano.im.net;

import android.content.Context;

public class SinaRequestRunner {

    private SinaApi api;

    public SinaRequestRunner(SinaApi api) {
        this.api = api;
    }

    public void requestAsync(final Context context, final String url,
                             final SinaAccount account,
                             final String postData,
                             final ResultCallback callback) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // The token is read from the api when the thread runs, not when requestAsync
                    // is called.
                    String response = api.request(context, url,
                            account, postData, api.getToken());
                    // Both callbacks run on the worker thread, so any UI work must be posted to
                    // the main thread.
                    callback.onResult(response);
                } catch (SinaException e) {
                    callback.onError(e);
                }
            }
        };
        thread.start();
    }

    public interface ResultCallback {

        void onResult(String result);

        void onError(SinaException e);
    }
}
