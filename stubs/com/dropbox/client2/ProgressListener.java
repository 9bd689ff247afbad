/*
 * Stand-in for com.dropbox.client2.ProgressListener (Dropbox Core API client2 SDK, not served by
 * Maven Central): told how many bytes of a transfer are done, at most once per
 * progressInterval() milliseconds (and once at the end).
 */
package com.dropbox.client2;

public abstract class ProgressListener {

    public abstract void onProgress(long bytes, long total);

    public long progressInterval() {
        return 500;
    }
}
