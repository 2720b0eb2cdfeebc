package com.garberix.filemanager.services;

/**
 * When canceled is true, the failure notification is suppressed. path is opened on tap.
 */
public class BackupService$EventError {
	final BackupService service;

	public boolean canceled = false;
	public String uid;
	public String path;

	public BackupService$EventError(BackupService service, String uid, String path, boolean canceled) {
		this.service = service;
		this.canceled = false;
		this.uid = uid;
		this.path = path;
		this.canceled = canceled;
	}
}
