/*
 * Stand-in for com.dropbox.client2.exception.DropboxServerException (Dropbox Core API client2 SDK,
 * not served by Maven Central): a refusal with an HTTP-style status in error (404 no such path,
 * 403 already exists, 406 too many entries, 400 bad path, 304 unchanged).
 */
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {

    private static final long serialVersionUID = 1L;

    public static final int _304_NOT_MODIFIED = 304;
    public static final int _400_BAD_REQUEST = 400;
    public static final int _403_FORBIDDEN = 403;
    public static final int _404_NOT_FOUND = 404;
    public static final int _406_NOT_ACCEPTABLE = 406;

    public final int error;

    public DropboxServerException(int error, String message) {
        super(error + " " + message);
        this.error = error;
    }
}
