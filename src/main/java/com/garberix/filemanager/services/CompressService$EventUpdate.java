package com.garberix.filemanager.services;

/**
 * Progress event. archivePath receives the archive's file name and is shown as notification text.
 */
public class CompressService$EventUpdate {
    public String uid;
    public String destinationFolder;
    public String archivePath;
    final CompressService service;

    public CompressService$EventUpdate(CompressService service, String uid, String archivePath, String destinationFolder) {
      this.service = service;
      this.uid = uid;
      this.archivePath = archivePath;
      this.destinationFolder=destinationFolder;
    }
}
