package com.garberix.filemanager.services;

/**
 * fileName becomes the notification text, and path is the location opened on tap.
 */
public class BackupService$EventUpdate {
	final BackupService service;

	public String uid;
	public String fileName;
	public String path;

	public BackupService$EventUpdate(BackupService service, String uid, String fileName, String path) {
		this.service = service;
		this.uid = uid;
		this.fileName = fileName;
		this.path = path;
	}
}
