/*
 * Stand-in for com.dropbox.client2.exception.DropboxIOException (Dropbox Core API client2 SDK, not
 * served by Maven Central): an I/O failure while reading or writing the account's files.
 */
package com.dropbox.client2.exception;

import java.io.IOException;

public class DropboxIOException extends DropboxException {

    private static final long serialVersionUID = 1L;

    public DropboxIOException(IOException cause) {
        super(cause.getMessage(), cause);
    }

    public DropboxIOException(String message) {
        super(message);
    }
}
