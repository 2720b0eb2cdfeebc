package com.garberix.filemanager.services;

/**
 * Marker event with no data; receiving it sets the service's cancel flag.
 */
public class FolderService$EventCanceledByUser { }
