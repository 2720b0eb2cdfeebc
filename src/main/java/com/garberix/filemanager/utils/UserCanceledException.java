/*
 * A checked exception that only passes its message to Exception.
 */
package com.garberix.filemanager.utils;

public class UserCanceledException extends Exception {

    public UserCanceledException(String s) {
        super(s);
    }
}
