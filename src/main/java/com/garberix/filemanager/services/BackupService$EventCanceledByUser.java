package com.garberix.filemanager.services;

/**
 * Carries no data. Handling it only sets the service's canceled flag.
 */
public class BackupService$EventCanceledByUser {
}
