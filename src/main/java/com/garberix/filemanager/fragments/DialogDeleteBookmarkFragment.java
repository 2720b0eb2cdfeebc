/*
 * Asks for confirmation before removing a bookmark, given its path and display name. OK deletes
 * its rows from the bookmarks content provider, and for a remote root also the rows below it,
 * logging out of Facebook for that root. It then clears the path's settings, marks it hidden and
 * asks the bookmark list to refresh. The negative button does nothing beyond closing the dialog.
 */
package com.garberix.filemanager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.garberix.filemanager.R;
import com.garberix.filemanager.adapters.Bookmark;
import com.garberix.filemanager.storage.FacebookFile;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Prefs;

public class DialogDeleteBookmarkFragment extends DialogFragment implements DialogInterface.OnCancelListener {
    /**
     * Path and name travel in the arguments Bundle, so they survive recreation of the dialog.
     */
    static DialogDeleteBookmarkFragment newInstance(String path, String name) {
        DialogDeleteBookmarkFragment dialogDeleteBookmarkFragment = new DialogDeleteBookmarkFragment();
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putString("name", name);
        dialogDeleteBookmarkFragment.setArguments(bundle);
        return dialogDeleteBookmarkFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        String path = getArguments().getString("path");
        String name = getArguments().getString("name");
        // Escaping keeps the name as plain text inside the Html.fromHtml message; for example
        // "a&b" becomes "a&amp;b", wrapped in bold tags. A null name shows as "null".
        name = "<b>" + TextUtils.htmlEncode("" + name) + "</b>";
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.delete).setMessage(Html.fromHtml(getString(R.string.bookmarks_delete_message, name))).setCancelable(false).setPositiveButton(android.R.string.ok, new DeleteClickListener(this, path)).setNegativeButton(android.R.string.no, new CancelClickListener(this)).create();
    }

    public void deleteBookmark(String path) {
        // A null path does nothing at all.
        if (path != null) {
            try {
                ContentResolver contentResolver = getActivity().getContentResolver();
                // Removes only rows whose path matches exactly.
                contentResolver.delete(Bookmark.BOOKMARKS_URI, "bookmark_path = ?", new String[]{path});
                // A failure to parse or inspect the path skips only the remote and Facebook steps;
                // settings are still cleared and hidden.
                try {
                    IFile fromPath = IFile.fromPath(path);
                    // remote folders also drop the bookmarks stored below them
                    if (!fromPath.isLocal() && fromPath.isRoot() && !TextUtils.isEmpty(fromPath.getRootPath())) {
                        // LIKE with a trailing % removes every row whose path starts with the root
                        // path; for root "/r" that takes "/r" and "/r/a". Any % or _ inside the
                        // root path also act as wildcards.
                        contentResolver.delete(Bookmark.BOOKMARKS_URI, "bookmark_path LIKE ?", new String[]{fromPath.getRootPath() + "%"});
                    }
                    // The SDK is initialised before LoginManager is used to log out.
                    if (fromPath.isRoot() && (fromPath instanceof FacebookFile)) {
                        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
                        LoginManager.getInstance().logOut();
                    }
                } catch (Exception e) {
                }
                Prefs.clearPathSettings(path, true, getActivity());
                // A default place has no row to delete: it stays hidden until it is added again.
                Prefs.setBookmarkHidden(path, true, getActivity());
                // Uses the application context so the request does not hold on to the activity.
                BookmarksFragment.requestBookmarksUpdate(getActivity().getApplicationContext());
            } catch (Exception e) {
                // Any failure stops the remaining steps; the stack trace is printed and the dialog
                // closes as usual.
                e.printStackTrace();
            }
        }
    }

    static class CancelClickListener implements DialogInterface.OnClickListener {

        final DialogDeleteBookmarkFragment fragment;

        CancelClickListener(DialogDeleteBookmarkFragment dialogDeleteBookmarkFragment) {
            this.fragment = dialogDeleteBookmarkFragment;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
        }
    }

    static class DeleteClickListener implements DialogInterface.OnClickListener {

        final String path;

        final DialogDeleteBookmarkFragment fragment;

        DeleteClickListener(DialogDeleteBookmarkFragment dialogDeleteBookmarkFragment, String path) {
            this.fragment = dialogDeleteBookmarkFragment;
            this.path = path;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            this.fragment.deleteBookmark(this.path);
        }
    }
}
