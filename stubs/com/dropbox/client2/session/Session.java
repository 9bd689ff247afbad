/*
 * Stand-in for com.dropbox.client2.session.Session (Dropbox Core API client2 SDK, not served by
 * Maven Central): what DropboxAPI needs of a session.
 */
package com.dropbox.client2.session;

public interface Session {

    boolean isLinked();

    void unlink();
}
