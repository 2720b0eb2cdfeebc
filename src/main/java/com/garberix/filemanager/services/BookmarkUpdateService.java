/*
 * Refreshes the stored free-space data of each bookmark on the IntentService worker thread. It
 * loads the bookmarks from the database and queries each path's IFile, then posts EventFinished on
 * the default EventBus so subscribers can reload.
 */
package com.garberix.filemanager.services;

import android.content.Intent;
import android.os.IBinder;

import com.garberix.filemanager.adapters.Bookmark;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Tools;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Calls getSpaceLeft(this, true) for every stored bookmark path.
 */
public class BookmarkUpdateService extends AbstractSimpleIntentService {

	public BookmarkUpdateService() {
		super("BookmarkUpdateService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		Tools.logMessage("Starting BookmarkUpdateService...");

		try {
			final List<Bookmark> bookmarks = Bookmark.getDatabaseBookmarks(this);

			for (Bookmark bookmark : bookmarks) {
				final IFile file = IFile.fromPath(bookmark.getPath());

				Tools.logMessage("Updating bookmark: " + bookmark.getPath());
				file.getSpaceLeft(this, true);
			}

			// Posted only when the whole loop succeeds; an exception for one bookmark skips the
			// rest, and no event is sent.
			EventBus.getDefault().post(new EventFinished(this));
			Tools.logMessage("Finished BookmarkUpdateService.");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Carries only the posting service and signals that the update has ended.
	 */
	public static class EventFinished {
		final BookmarkUpdateService service;

		public EventFinished(BookmarkUpdateService service) {
			this.service = service;
		}
	}
}
