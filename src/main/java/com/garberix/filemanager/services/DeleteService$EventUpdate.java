package com.garberix.filemanager.services;

/**
 * Progress event. archivePath receives the name of the file being deleted and is shown as
 * notification text.
 */
public class DeleteService$EventUpdate {
    public String uid;
    public String destinationFolder;
    public String archivePath;
    final DeleteService service;

    public DeleteService$EventUpdate(DeleteService service, String uid, String archivePath, String destinationFolder) {
        this.service = service;
        this.uid = uid;
        this.archivePath = archivePath;
        this.destinationFolder = destinationFolder;
    }
}
