package com.garberix.filemanager.services;

/**
 * Marker event; onProgress posts it on every callback after cancel is set.
 */
public class PasteService$EventCanceledByUser { }
