/*
 * Runs the fragment's multi-select menu. onCreateActionMode inflates the menu and restyles the
 * host, onPrepareActionMode trims it, onActionItemClicked applies each item to
 * fragment.getSelectedFiles(), and onDestroyActionMode resets the fragment and the host. The
 * actions fill the app-wide clipboard held by CleanApp, open dialogs that do the actual work, or
 * hand off to download helpers and SetWallpaperService. On API 21+, cut, delete, rename and
 * compress first check for an SD-card grant. Several actions use only the first selected file.
 * Cut, copy, bookmark, shortcut and wallpaper end the mode themselves, while the dialog-based
 * actions leave it open.
 */
package com.garberix.filemanager.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.garberix.filemanager.CleanApp;
import com.garberix.filemanager.MainActivity;
import com.garberix.filemanager.R;
import com.garberix.filemanager.adapters.Bookmark;
import com.garberix.filemanager.services.SetWallpaperService;
import com.garberix.filemanager.storage.ContentFile;
import com.garberix.filemanager.storage.FileTools;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Prefs;
import com.garberix.filemanager.utils.StorageManager;
import com.garberix.filemanager.utils.Tools;

import java.util.ArrayList;

/**
 * Action mode for selected files. While it is active the bars take the action colors, the bottom
 * bar is hidden and pull-to-refresh is disabled. All of this is restored on destroy.
 */
class ModeFileSelected implements ActionMode.Callback {

    /**
     * The fragment supplies the activity, the selected files, the swipeRefresh view and the
     * actionMode field that onDestroyActionMode clears.
     */
    final AbstractFilesListFragment fragment;

    ModeFileSelected(AbstractFilesListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        // The context menu is inflated into the mode's own menu. Returning true at the end lets
        // the mode start.
        fragment.getActivity().getMenuInflater().inflate(R.menu.menu_context, menu);

        Activity activity = fragment.getActivity();

        // setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(fragment.getResources().getColor(R.color.dark_gray));
        }

        // The host is cast to AppCompatActivity, so the support action bar and, in MainActivity,
        // the toolbar both take the action color.
        ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
        if (ab != null) {
            ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.toolbar_action_color)));
        }

        if (fragment.swipeRefresh != null) {
            // Disabled so a pull cannot reload the list while items are selected.
            fragment.swipeRefresh.setEnabled(false);
        }

        // Only MainActivity has the toolbar color and the bottom bar to change. Other hosts keep
        // just the status bar and action bar changes.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setToolbarColor(R.color.toolbar_action_color);

            ((MainActivity) activity).hideBottomBar();
        }

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {

        // Runs on every exit, including the back button, so checks and selection mode are cleared
        // whatever ended the mode.
        fragment.setSelectionMode(false);
        // The fragment's reference is cleared, so it no longer points to the mode that just ended.
        fragment.actionMode = null;

        if (fragment.swipeRefresh != null) {
            fragment.swipeRefresh.setEnabled(true);
        }

        Activity activity = fragment.getActivity();

        // Each onCreateActionMode change is reversed here in its own step: the swipe is re-enabled
        // and the toolbar, bottom bar, action bar and status bar get their normal colors back.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setToolbarColor(R.color.material_primary);

            ((MainActivity) activity).showBottomBar();
        }

        ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
        if (ab != null) {
            ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.material_primary)));
        }

        // Hides the paste button when the host layout has one.
        if (activity.findViewById(R.id.paste_button) != null)
            activity.findViewById(R.id.paste_button).setVisibility(View.INVISIBLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(fragment.getResources().getColor(R.color.material_primary_dark));
        }
    }

    /**
     * Hides Compress for search results, for folders that are not isLocal, and for ContentFile
     * folders. Returns true only when it changed the menu, as ActionMode expects.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

        // Stays false when the menu is left as inflated, so the mode does not treat it as changed.
        boolean res = false;
        IFile currDir = IFile.fromPath(fragment.getCurrentPath());

        // For example, when listing a Drive folder isLocal is false, so Compress is hidden. The
        // same happens in a SearchFragment, whatever folder it shows.
        if (fragment instanceof SearchFragment || !currDir.isLocal() || currDir instanceof ContentFile) {

            MenuItem item = menu.findItem(R.id.compress);
            if (item != null) {
                item.setVisible(false);
            }

            res = true;
        }

        return res;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        FragmentActivity activity = fragment.getActivity();
        ArrayList<IFile> selected = fragment.getSelectedFiles();
        // With nothing selected, no action runs and the click is not handled.
        if (selected == null || selected.size() <= 0) {
            return false;
        }

        // Each case returns true once it has handled the click, even when it stops early at a
        // grant dialog or a toast.
        switch (item.getItemId()) {

            case R.id.invert_selection:
                // Acts as a toggle: when every file is selected it clears the selection, otherwise
                // it selects all.
                if (selected.size() == fragment.files.size()) {
                    // The event is logged with the selection size from before the toggle.
                    fragment.trackEvent("DirFragment", "UnselectAll", "Before", selected.size());
                    fragment.finishSelection();
                } else {
                    fragment.trackEvent("DirFragment", "SelectAll", "Before", selected.size());
                    fragment.selectAll();
                }
                return true;

            case R.id.cut:

                // On API 21+, if needsGrant is true for the first selected file's path, the
                // SD-card grant dialog opens and the action stops. Only the first file is checked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && StorageManager.getInstance().needsGrant(activity, selected.get(0).getPath())) {

                    if (!activity.isFinishing()) {
                        DialogGrantSDCardPermission.showGrantSDCardDialog(activity.getSupportFragmentManager());
                    }
                    // Returning without finishing keeps the action mode and the selection, so the
                    // user can try again after granting access.
                    return true;
                }

                // The cast assumes the application class is CleanApp, which holds the clipboard
                // shared by every screen.
                CleanApp mApp = (CleanApp) activity.getApplicationContext();
                // The clipboard is replaced, never appended to.
                if (mApp.getClipboardFiles() != null) {
                    mApp.getClipboardFiles().clear();
                }

                // The clipboard keeps the file names from Tools.getFileNames, not IFile objects.
                // The cut flag makes FileAdapter show the cut marker instead of the copy marker.
                mApp.setClipboardFiles(Tools.getFileNames(selected));
                mApp.setCut(true); //Set cut mode

                //Toggle Paste button visibility in main activity
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).supportInvalidateOptionsMenu();
                    ((MainActivity) activity).showPasteBar();
                } else {
                    // A host other than MainActivity gets no paste bar, so the rows are redrawn to
                    // show the new markers.
                    fragment.adapter.notifyDataSetChanged();
                }

                fragment.trackEvent("DirFragment", "Cut", "Cut", selected.size());
                // Finishing the mode runs onDestroyActionMode, which clears the selection and
                // restores the bars.
                mode.finish();

                //Display dialog that explains how the cut operation works
                if (Prefs.shouldShowCutInfo(activity) && !activity.isFinishing()) {

                    // The flag is cleared before showing, so the dialog appears only once.
                    Prefs.setShowCutInfo(false, activity);
                    DialogCutInfoFragment.newInstance().show(activity.getSupportFragmentManager(), "cut_info_dialog");
                }

                return true;

            case R.id.copy:

                // Only the first selected file's canRead is checked.
                if (!selected.get(0).canRead()) {

                    Toast.makeText(activity, R.string.msg_no_permissions, Toast.LENGTH_SHORT).show();
                    fragment.trackEvent("DirFragment", "Copy", "NoPermissions", selected.size());

                    return true;
                }

                CleanApp mApp2 = (CleanApp) activity.getApplicationContext();
                if (mApp2.getClipboardFiles() != null) {
                    mApp2.getClipboardFiles().clear();
                }
                mApp2.setClipboardFiles(Tools.getFileNames(selected));
                // The same steps as Cut, but the flag is false, so FileAdapter shows the copy
                // marker and a paste leaves the sources in place.
                mApp2.setCut(false); //Set copy mode

                //Toggle Paste button visibility in main activity
                if (activity instanceof MainActivity) {
                    MainActivity mma = (MainActivity) activity;
                    mma.supportInvalidateOptionsMenu();
                    mma.showPasteBar();
                } else {
                    fragment.adapter.notifyDataSetChanged();
                }
                // The rows are redrawn in both cases, so the copy markers show at once.
                fragment.adapter.notifyDataSetChanged();

                fragment.trackEvent("DirFragment", "Copy", "Copy", selected.size());
                mode.finish();

                return true;

            case R.id.delete:

                // The same first-file SD-card grant check as Cut, but here the dialog is shown
                // without checking whether the activity is finishing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && StorageManager.getInstance().needsGrant(activity, selected.get(0).getPath())) {

                    DialogGrantSDCardPermission.showGrantSDCardDialog(activity.getSupportFragmentManager());
                    return true;
                }

                // The dialog gets the fragment, the files and the current folder, and the deletion
                // is left to it. The mode stays open here.
                DialogDeleteFilesFragment delDialog = DialogDeleteFilesFragment.newInstance(fragment, selected, fragment.getCurrentPath());
                if (!activity.isFinishing()) {
                    // Allowing state loss avoids an exception when the activity has already saved
                    // its state.
                    activity.getSupportFragmentManager().beginTransaction().add(delDialog, "delete_files_dialog").commitAllowingStateLoss();
                    fragment.trackEvent("DirFragment", "Delete", "Delete", selected.size());
                }

                return true;

            case R.id.rename:

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && StorageManager.getInstance().needsGrant(activity, selected.get(0).getPath())) {

                    DialogGrantSDCardPermission.showGrantSDCardDialog(activity.getSupportFragmentManager());
                    return true;
                }

                // Rename uses only the first selected file. If that file is gone, a toast is shown
                // and no dialog opens.
                if (!selected.get(0).exists()) {
                    Toast.makeText(activity, R.string.msg_file_not_exists, Toast.LENGTH_SHORT).show();

                    return true;
                }

                DialogRenameFragment renameDialog = DialogRenameFragment.newInstance(fragment, selected.get(0));

                if (!activity.isFinishing()) {
                    activity.getSupportFragmentManager().beginTransaction().add(renameDialog, "rename_dialog").commitAllowingStateLoss();
                    fragment.trackEvent("DirFragment", "Rename", "Rename", 1);
                }

                return true;

            case R.id.compress:

                // Compress checks the grant for the current folder, not for a selected file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && StorageManager.getInstance().needsGrant(activity, fragment.getCurrentPath())) {

                    DialogGrantSDCardPermission.showGrantSDCardDialog(activity.getSupportFragmentManager());
                    return true;
                }

                // The dialog gets the selection and the current folder, and the compression is
                // left to it.
                DialogCompressFilesFragment.newInstance(fragment, selected, fragment.getCurrentPath())
                        .show(activity.getSupportFragmentManager(), "compress_files_dialog");
                fragment.trackEvent("DirFragment", "Compress", "Compress", selected.size());

                return true;

            case R.id.properties:

                if (!activity.isFinishing()) {
                    // One file gets the single-file info dialog; several files get the list dialog
                    // under the same tag.
                    if (selected.size() == 1) {

                        DialogFileInfoFragment infoDialog = DialogFileInfoFragment.newInstance(selected.get(0).getPath());

                        activity.getSupportFragmentManager().beginTransaction().add(infoDialog, "file_info_dialog").commitAllowingStateLoss();

                    } else {

                        DialogFilesInfoFragment filesInfoDialog = DialogFilesInfoFragment.newInstance(Tools.getFileNames(selected));

                        activity.getSupportFragmentManager().beginTransaction().add(filesInfoDialog, "file_info_dialog").commitAllowingStateLoss();
                    }
                }

                // The event is logged with the selection size even when no dialog was shown.
                fragment.trackEvent("DirFragment", "Info", "File", selected.size());

                return true;

            case R.id.share:
                try {
                    // A single cached file is shared directly. Anything else is downloaded first
                    // and then shared.
                    if (selected.size() == 1 && selected.get(0).isCached(activity)) {
                        Tools.shareFile(selected.get(0).getCacheFile(activity), activity);

                    } else if (selected.size() >= 1) {
                        // For example, two selected files, or one file with no cached copy, are
                        // downloaded into a list for sharing. The first file's parent path is
                        // passed for all of them.
                        FileTools.downloadListForSharing(activity, selected, selected.get(0).getParentPath(activity));

                    } else {
                        Tools.logMessage("No file selected to share");
                    }

                    fragment.trackEvent("DirFragment", "Share", "Share", selected.size());
                } catch (Exception ex) {

                    try {
                        // Any failure while sharing ends in an error toast. A second failure while
                        // showing it or logging the event is swallowed.
                        Toast.makeText(fragment.getActivity(), R.string.msg_error, Toast.LENGTH_SHORT).show();
                        fragment.trackEvent("MainActivity", "Share", "Exception", 1);
                    } catch (Exception ignored) {
                    }
                }

                return true;

            case R.id.share_link:

                // Only the first selected file is linked.
                DialogShareLinkFragment sharDialog = DialogShareLinkFragment.newInstance(selected.get(0));
                // The link dialog is shown with show(), not through a state-loss-tolerant
                // transaction like the other dialogs.
                sharDialog.show(activity.getSupportFragmentManager(), "share_link_dialog");
                fragment.trackEvent("DirFragment", "ShareLink", "ShareLink", selected.size());

                return true;

            case R.id.add_to_bookmarks:

                try {
                    IFile selectedFile = selected.get(0);

                    // Only the first selected file is bookmarked. If addBookmark returns false, no
                    // message is shown and the bookmark list is not refreshed.
                    if (Bookmark.addBookmark(selectedFile.getPath(), selectedFile.getName(), fragment.getActivity())) {
                        fragment.notifyMainActivity(fragment.getString(R.string.msg_bookmark_added), null);
                        fragment.trackEvent("DirFragment", "AddBookmark", "AddBookmark", 1);

                        BookmarksFragment.requestBookmarksUpdate(fragment.getActivity());
                    }

                } catch (Exception ex) {
                    // If adding the bookmark throws, the not-added message is shown. The mode
                    // still finishes on every path.
                    fragment.notifyMainActivity(fragment.getString(R.string.msg_bookmark_not_added), null);
                    fragment.trackEvent("DirFragment", "AddBookmark", "Error", 1);
                }

                mode.finish();
                return true;

            case R.id.add_app_to_shortcuts:

                try {
                    IFile sel = selected.get(0);

                    // Only the first selected file gets a shortcut, named after it. A false result
                    // and an exception both show the generic error message.
                    if (Tools.createShortcut(fragment.getActivity(), sel.getPath(), sel.getName())) {
                        fragment.notifyMainActivity(fragment.getString(R.string.msg_shortcut_added), null);
                        fragment.trackEvent("MainActivity", "AddShortcut", "Added", 1);

                    } else {
                        fragment.notifyMainActivity(fragment.getString(R.string.msg_error), null);
                        fragment.trackEvent("MainActivity", "AddShortcut", "Error", 1);
                    }

                } catch (Exception ex) {
                    try {
                        fragment.notifyMainActivity(fragment.getString(R.string.msg_error), null);
                        fragment.trackEvent("MainActivity", "AddShortcut", "Exception", 1);

                    } catch (Exception e) {
                        //
                    }
                }

                mode.finish();
                return true;

            case R.id.set_as_wallpaper:
                try {
                    IFile sel = selected.get(0);

                    // A cached file goes to SetWallpaperService by its cached copy's path; other
                    // files are downloaded first. Errors are ignored, and the mode still finishes.
                    if (sel.isCached(fragment.getActivity())) {
                        Intent wallPaper = new Intent(fragment.getActivity(), SetWallpaperService.class);
                        wallPaper.putExtra("com.garberix.filemanager.services.EXTRA_FILE", sel.getCacheFile(fragment.getActivity()).getPath());
                        fragment.getActivity().startService(wallPaper);

                    } else {
                        FileTools.downloadAsWallpaper(fragment.getActivity(), sel, sel.getParentPath(fragment.getActivity()));
                    }
                } catch (Exception ex) {
                    //
                }

                mode.finish();
                return true;
        }

        // Item ids with no case here return false, so the click is reported as not handled by this
        // mode.
        return false;
    }
}
