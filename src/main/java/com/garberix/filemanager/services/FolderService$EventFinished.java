package com.garberix.filemanager.services;

/**
 * Posted on success; path is the parent folder and folderName the new name.
 */
public class FolderService$EventFinished {
    final FolderService folderService;
    public String requestId;
    public String path;
    public String folderName;

    public FolderService$EventFinished(FolderService folderService, String requestId, String path, String folderName){
        this.folderService = folderService;
        this.requestId = requestId;
        this.path = path;
        this.folderName = folderName;
    }
}
