/*
 * Stand-in for com.dropbox.client2.session.AppKeyPair (Dropbox Core API client2 SDK, not served
 * by Maven Central): the app's key and secret.
 */
package com.dropbox.client2.session;

public final class AppKeyPair {

    public final String key;
    public final String secret;

    public AppKeyPair(String key, String secret) {
        if (key == null || secret == null) {
            throw new IllegalArgumentException("key and secret must not be null");
        }
        this.key = key;
        this.secret = secret;
    }
}
