package com.garberix.filemanager.services;

/**
 * Posted when compressing fails. With canceled set, the failure came from a user abort and no
 * error notification is shown.
 */
public class CompressService$EventError {

  public String uid;
  public String destinationFolder;
  public String archivePath;
  public boolean canceled = false;
  final CompressService service;

  public CompressService$EventError(CompressService service, String uid, String archivePath, String destinationFolder,boolean canceled) {
    this.service = service;
    this.uid = uid;
    this.archivePath = archivePath;
    this.destinationFolder=destinationFolder;
    this.canceled = canceled;
  }

}
