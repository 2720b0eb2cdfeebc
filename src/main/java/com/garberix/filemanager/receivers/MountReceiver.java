/*
 * Reacts to storage mount broadcasts. On a mount or unmount it adds or removes a volume in
 * StorageManager, using the intent's data string. Then, for any action it receives, it asks
 * bookmarks to refresh and starts SDCardService on Lollipop and later. On KitKat and later it
 * notifies the roots URI of the com.garberix.filemanager authority, so document UIs reload the
 * roots.
 */
package com.garberix.filemanager.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.DocumentsContract;

import com.garberix.filemanager.fragments.BookmarksFragment;
import com.garberix.filemanager.services.SDCardService;
import com.garberix.filemanager.utils.StorageManager;
import com.garberix.filemanager.utils.Tools;

public class MountReceiver extends BroadcastReceiver {

	@Override
	@SuppressLint("NewApi")
	public void onReceive(final Context context, final Intent intent) {
		// Without an action there is nothing to compare, so the broadcast is ignored.
		if (intent == null || intent.getAction() == null) {
			return;
		}

		if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
			StorageManager.getInstance().addVolume(context, intent.getDataString());
		}
		else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
			StorageManager.getInstance().removeVolume(intent.getDataString());
		}

		// Runs for every non-null action, not only the two media actions matched above.
		BookmarksFragment.requestBookmarksUpdate(context);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Intent scanSdCard = new Intent(context, SDCardService.class);
			context.startService(scanSdCard);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Tools.logMessage("Refreshing roots of DocumentsProvider");

			context.getApplicationContext()
					   .getContentResolver()
					   .notifyChange(DocumentsContract.buildRootsUri(
							   "com.garberix.filemanager"), null, false);
		}
	}
}
