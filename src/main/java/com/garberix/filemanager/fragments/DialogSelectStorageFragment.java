/*
 * Offers a single-choice list of storage services to add and passes the pick to the host
 * activity's sign-in flow. onCreateDialog chooses the item array from the saved bookmarks. The
 * click listener reads them again to apply the free-version limits before calling into
 * MainActivity. Picks are reported through trackEvent, and limit cases go to
 * DialogLimitStorageReachedFragment via showLimitReached.
 */
package com.garberix.filemanager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.garberix.filemanager.MainActivity;
import com.garberix.filemanager.R;
import com.garberix.filemanager.activities.AbstractFragmentActivity;
import com.garberix.filemanager.adapters.Bookmark;
import com.garberix.filemanager.utils.Prefs;

import java.util.List;

/**
 * Lets the user select which cloud storage to add
 */
public class DialogSelectStorageFragment extends DialogFragment implements DialogInterface.OnCancelListener {

    public static DialogSelectStorageFragment newInstance() {
        return new DialogSelectStorageFragment();
    }

    /**
     * Forwards only when the activity is an AbstractFragmentActivity, and swallows any exception
     * so tracking cannot break the dialog.
     */
    final void trackEvent(final String category, final String action, final String label, final long value){
        try {
            if (getActivity() != null && getActivity() instanceof AbstractFragmentActivity) {
                AbstractFragmentActivity afas = (AbstractFragmentActivity) getActivity();
                afas.trackEvent(category, action, label, value);
            }
        }catch (Exception e){}
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        int itemsId = R.array.fragment_select_storage;
        // use another item list if a Facebook bookmark already exists
        List<Bookmark> bookmarks =
                Bookmark.getDatabaseBookmarks(getActivity());

        List<Bookmark> facebookBookmarks = Bookmark.getFacebookBookmarks(bookmarks);

        if (facebookBookmarks.size() > 0) {
            itemsId = R.array.fragment_select_storage_rm_facebook;
        }
        // -1 means no item starts checked; a tap acts at once, with no OK button.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_storage_dialog_caption)
                .setSingleChoiceItems(itemsId, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {

                                // These are the initial tracking values; each case overwrites
                                // label.
                                String label = "Storage";
                                long value = 1;
                                try {
                                    // Bookmarks are read again at click time rather than reused
                                    // from onCreateDialog.
                                    List<Bookmark> bookmarks = Bookmark.getDatabaseBookmarks(getActivity());

                                    // do not add any more storages in the free version
                                    if (bookmarks.size() >= 2
                                            && !Prefs.isStorageUnlocked(getActivity())) {

                                        // For example, with two saved bookmarks and storage
                                        // locked, every pick ends here, before the per-service
                                        // checks.
                                        showLimitReached(getString(R.string.free_mem_limit_reached));
                                        trackEvent("StorageServices", label, "FreeLimitReached", value);
                                        return;
                                    }

                                    // Indexes 0, 1 and 2 start the Drive, Dropbox and Facebook
                                    // flows, and only the first two have a per-service count
                                    // check. Any other index only dismisses.
                                    switch (item) {

                                        case 0:

                                            label = "Drive";
                                            // not more than one drive
                                            if (Bookmark.getDriveBookmarks(bookmarks).size() >= 1 && !Prefs.isStorageUnlocked(getActivity())) {
                                                showLimitReached(getString(R.string.limit_reached, getString(R.string.google_drive)));
                                                trackEvent("StorageServices", label, "FreeLimitReached", value);

                                                return;
                                            }
                                            // The sign-in flow starts only in a MainActivity, but
                                            // the Adding event is tracked either way.
                                            if (getActivity() instanceof MainActivity)
                                                ((MainActivity) getActivity()).startGoogleDriveAuth();
                                            trackEvent("StorageServices", label, "Adding", value);

                                            break;
                                        case 1:

                                            label = "Dropbox";
                                            // not more than one dropbox in the free version
                                            if (Bookmark.getDropboxBookmarks(bookmarks).size() >= 1 && !Prefs.isStorageUnlocked(getActivity())) {
                                                showLimitReached(getString(R.string.limit_reached, getString(R.string.drop_box)));
                                                trackEvent("StorageServices", label, "FreeLimitReached", value);
                                                return;
                                            }
                                            if (getActivity() instanceof MainActivity)
                                                ((MainActivity) getActivity()).startDropboxAuth();
                                            trackEvent("StorageServices", label, "Adding", value);
                                            break;
                                        case 2:
                                            label = "Facebook";
                                            if (getActivity() instanceof MainActivity)
                                                ((MainActivity) getActivity()).startFacebookAuth();
                                            trackEvent("StorageServices", label, "Adding", value);

                                            break;
                                    }

                                } catch (Exception e) {
                                    // A failure while reading bookmarks or starting a flow shows a
                                    // toast, then falls through to dismissal.
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), R.string.failed_create_storage,
                                            Toast.LENGTH_SHORT).show();
                                }
                                // Reached after a started flow, an unmatched index or an
                                // exception. The limit paths have already returned, and
                                // showLimitReached dismissed the dialog for them.
                                dismissAllowingStateLoss();
                            }
                        }

                ).setNegativeButton(android.R.string.cancel, null).create();
    }

    /**
     * Shows the limit dialog through the activity's support fragment manager, then closes this
     * one.
     */
    public void showLimitReached(String message){
        DialogLimitStorageReachedFragment dlsrf = DialogLimitStorageReachedFragment.newInstance(message);
        dlsrf.show(getActivity().getSupportFragmentManager(), "limit_reached_dialog");
        dismissAllowingStateLoss();
    }
}
