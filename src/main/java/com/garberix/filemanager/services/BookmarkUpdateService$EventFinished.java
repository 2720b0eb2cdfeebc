package com.garberix.filemanager.services;

/**
 * Signals that the bookmark pass has completed. It holds only the service instance.
 */
public class BookmarkUpdateService$EventFinished {
	final BookmarkUpdateService service;

	public BookmarkUpdateService$EventFinished(BookmarkUpdateService service) {
		this.service = service;
	}
}
