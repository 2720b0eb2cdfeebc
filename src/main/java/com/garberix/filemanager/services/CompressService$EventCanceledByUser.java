package com.garberix.filemanager.services;

/**
 * Marker event with no data. CompressService sets its canceled flag when it receives one.
 */
public class CompressService$EventCanceledByUser {}
