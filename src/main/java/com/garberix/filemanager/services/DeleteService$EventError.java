package com.garberix.filemanager.services;

/**
 * Posted when deleting fails. With canceled set, no error notification is shown.
 */
public class DeleteService$EventError {

  public String uid;
  public String destinationFolder;
  public boolean canceled = false;
  final DeleteService service;

  public DeleteService$EventError(DeleteService service, String uid, String destinationFolder, boolean canceled) {
    this.service = service;
    this.uid = uid;
    this.destinationFolder = destinationFolder;
    this.canceled = canceled;
  }

}
