package com.garberix.filemanager.storage;

/**
 * Polled by searchFiles before each entry; true stops the walk early.
 */
public interface SearchProgressListener {
    boolean isCancelled();
}
