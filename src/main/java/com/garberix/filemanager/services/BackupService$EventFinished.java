package com.garberix.filemanager.services;

/**
 * Marks the end of a backup. canceled decides whether the success notification is shown.
 */
public class BackupService$EventFinished {
	final BackupService service;

	public boolean canceled = false;
	public String uid;
	public String path;

	public BackupService$EventFinished(BackupService service, String uid, String path) {
		this.service = service;
		this.canceled = false;
		this.uid = uid;
		this.path = path;
	}

	/**
	 * Returns this, so the flag can be chained onto the constructor call.
	 */
	public BackupService$EventFinished setCanceled(boolean canceled) {
		this.canceled = canceled;
		return this;
	}
}
