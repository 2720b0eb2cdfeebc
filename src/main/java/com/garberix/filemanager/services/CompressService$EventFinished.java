package com.garberix.filemanager.services;

/**
 * Posted after the archive is written. archiveName goes into the done title; archivePath holds the
 * full path.
 */
public class CompressService$EventFinished {
    public String uid;
    public String destinationFolder; // path
    public String archivePath;
    public String archiveName;
    final CompressService service;

    public CompressService$EventFinished(CompressService service, String uid, String archiveName, String destinationFolder, String archivePath) {
      this.service = service;
      this.uid = uid;
      this.archiveName = archiveName;
      this.destinationFolder = destinationFolder; // path
      this.archivePath = archivePath;
    }
}
