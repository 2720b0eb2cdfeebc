// Stands in for the Dropbox Android SDK 1.x DropboxServerException (com.dropbox.client2.exception), which no registry serves.
package com.dropbox.client2.exception;

/**
 * An operation the account refused, with an HTTP-style error code in error.
 */
public class DropboxServerException extends DropboxException {

    public static final int _400_BAD_REQUEST = 400;
    public static final int _401_UNAUTHORIZED = 401;
    public static final int _403_FORBIDDEN = 403;
    public static final int _404_NOT_FOUND = 404;
    public static final int _415_UNSUPPORTED_MEDIA = 415;

    public final int error;

    public DropboxServerException(int error, String reason) {
        super(error + " " + reason);
        this.error = error;
    }
}
