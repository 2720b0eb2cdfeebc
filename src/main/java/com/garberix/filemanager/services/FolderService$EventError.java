package com.garberix.filemanager.services;

/**
 * Posted on failure; a true canceled value suppresses the error notification.
 */
public class FolderService$EventError {
    final FolderService folderService;
    public String requestId;
    public String path;
    public boolean canceled = false;
    public FolderService$EventError(FolderService folderService, String requestId, String path, boolean canceled){
        this.folderService = folderService;
        this.requestId = requestId;
        this.path = path;
        this.canceled = canceled;
    }
}
