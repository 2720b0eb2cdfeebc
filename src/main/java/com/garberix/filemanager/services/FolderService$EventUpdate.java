package com.garberix.filemanager.services;

/**
 * The constructor takes folderName before path, the reverse of EventFinished's order.
 */
public class FolderService$EventUpdate {
    final FolderService folderService;
    public String requestId;
    public String folderName;
    public String path;

    public FolderService$EventUpdate(FolderService folderService, String requestId, String folderName, String path){
        this.folderService = folderService;
        this.requestId = requestId;
        this.folderName = folderName;
        this.path = path;
    }
}
