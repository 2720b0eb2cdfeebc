package com.garberix.filemanager.storage;

/**
 * Polled by searchFiles before each entry; true stops the walk early. A walk tells it of each
 * match as it is found.
 */
public interface SearchProgressListener {
    boolean isCancelled();

    void onFileFound(IFile file);
}
