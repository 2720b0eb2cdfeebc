package com.garberix.filemanager.services;

/**
 * Marker event with no data. DeleteService sets its canceled flag on receiving it.
 */
public class DeleteService$EventCanceledByUser {}
