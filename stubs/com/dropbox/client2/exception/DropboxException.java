// Stands in for the Dropbox Android SDK 1.x DropboxException (com.dropbox.client2.exception), which no registry serves.
package com.dropbox.client2.exception;

/**
 * An account operation that failed.
 */
public class DropboxException extends Exception {

    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
