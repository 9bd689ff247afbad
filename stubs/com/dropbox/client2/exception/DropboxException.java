/*
 * Stand-in for com.dropbox.client2.exception.DropboxException (Dropbox Core API client2 SDK, not
 * served by Maven Central): the checked base of every DropboxAPI failure.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

    private static final long serialVersionUID = 1L;

    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(String message, Throwable cause) {
        super(message, cause);
    }
}
