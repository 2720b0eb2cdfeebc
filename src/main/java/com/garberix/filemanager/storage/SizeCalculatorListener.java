/*
 * Lets a size calculation be asked whether it was cancelled.
 */
package com.garberix.filemanager.storage;

public interface SizeCalculatorListener {
    boolean isCancelled();
}
