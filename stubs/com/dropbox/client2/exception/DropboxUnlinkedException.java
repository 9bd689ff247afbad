/*
 * Stand-in for com.dropbox.client2.exception.DropboxUnlinkedException (Dropbox Core API client2
 * SDK, not served by Maven Central): a DropboxAPI call on a session that is not linked.
 */
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {

    private static final long serialVersionUID = 1L;

    public DropboxUnlinkedException() {
        super("session is not linked");
    }
}
