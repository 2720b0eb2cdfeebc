/*
 * Base list fragment that shows one folder's entries, opens tapped entries and runs a multi-select
 * action mode whose menu matches what is checked. A refresh asks the subclass to start its load;
 * the subclass reports back through showLoading and then showFiles or showError, which swap
 * between the progress, error, empty and list layouts. The files list mirrors the ListView's rows
 * by position, with one footer row after the last entry, so position checks against files.size()
 * keep the footer out of every file action. Checked state lives in the ListView; selectionMode,
 * actionMode and the loading flag are kept alongside it, and saved positions come back only after
 * a load refills files.
 */
package com.garberix.filemanager.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garberix.filemanager.MainActivity;
import com.garberix.filemanager.R;
import com.garberix.filemanager.activities.AbstractFragmentActivity;
import com.garberix.filemanager.activities.ScreenshotsActivity;
import com.garberix.filemanager.activities.SearchActivity;
import com.garberix.filemanager.storage.FileComparatorFactory;
import com.garberix.filemanager.storage.FileTools;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Prefs;
import com.garberix.filemanager.utils.Tools;
import com.google.android.gms.common.GoogleApiAvailability;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;
import android.widget.ImageView;

public abstract class AbstractFilesListFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemLongClickListener {

    /**
     * Built in onCreateView with this fragment and notified after every change to files or the
     * checked state, so rows are rebound to match.
     */
    protected FileAdapter adapter;
    protected LinearLayout progressLayout;
    protected View errorLayout;
    protected LinearLayout emptyLayout;
    protected TextView errorText;

    protected ActionMode actionMode;
    private boolean selectionMode = false;

    /**
     * May stay null when the list layout has no file_list_holder view; initView then skips the
     * refresh listener and colours.
     */
    SwipeRefreshLayout swipeRefresh;
    ListView listView;
    /**
     * Set true by showLoading and back to false by showError, showEmpty or showContent; while
     * true, refresh does nothing, so a pull gesture cannot start a second load.
     */
    volatile boolean loading = false;

    /**
     * Filled in place by showFiles rather than replaced, so this list object stays the same for
     * the whole life of the fragment.
     */
    protected ArrayList<IFile> files = new ArrayList<IFile>();

    protected View footerView;
    /**
     * Checked positions read back from the saved state in onCreateView, applied by
     * restoreSelection after the next load and cleared by setSelectionMode.
     */
    private ArrayList<Integer> selectedIndexes;
    boolean darkTheme = true;
    boolean showThumbnails = true;

    public AbstractFilesListFragment() {
        super();
        setRetainInstance(false);
    }

    protected abstract int getListLayout();

    protected abstract AsyncTask createLoadTask();

    protected abstract int getFooterLayout();

    public abstract void openDirectory(IFile dir);

    public abstract String getCurrentPath();

    /**
     * Any open selection is ended before the subclass load starts, so checked positions cannot
     * carry over onto a list whose entries have changed. createLoadTask is called only for its
     * effect; the task it returns is not kept here. Any exception, a rejected execution included,
     * is printed and the fragment stays as it was.
     */
    public void refresh() {
        Tools.logMessage("Refreshing: " + getCurrentPath());

        if (loading) return;

        try {
            finishSelection();

            // The favourites heading is shown or hidden on each refresh, so a change to that
            // preference takes effect without building the view again.
            if (listView != null && footerView != null) {
                if (Prefs.showFavoriteFolders(getActivity())) {
                    footerView.findViewById(R.id.fav_folders_head).setVisibility(View.VISIBLE);
                } else {
                    footerView.findViewById(R.id.fav_folders_head).setVisibility(View.GONE);
                }
            }

            createLoadTask();

        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        } catch (NoClassDefFoundError err) {
            err.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Multiple choice mode lets the ListView itself track checked positions, which every selection
     * method here reads back.
     */
    protected View initView(LayoutInflater inflater, ViewGroup container) {

        View view = inflater.inflate(getListLayout(), container, false);

        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnItemLongClickListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);

        // Inflated with no parent, so it is added as a list footer rather than placed in the
        // container; it takes the position right after the last file.
        footerView = inflater.inflate(getFooterLayout(), null);
        listView.addFooterView(footerView);
        if (!Prefs.showFavoriteFolders(getActivity()))
            footerView.findViewById(R.id.fav_folders_head).setVisibility(View.GONE);

        progressLayout = (LinearLayout) view.findViewById(R.id.progress_layout);
        errorLayout = view.findViewById(R.id.error_layout);
        errorText = (TextView) view.findViewById(R.id.error_text);
        emptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.file_list_holder);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.material_accent));
        }

        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = initView(inflater, container);

        // Created after initView, so listView is already set when the adapter is attached.
        adapter = new FileAdapter(this, getActivity());
        listView.setAdapter(adapter);

        if (savedInstanceState != null) {
            // The key matches the one onSaveInstanceState writes; the positions are only stored
            // here and are checked later by restoreSelection.
            selectedIndexes = savedInstanceState.getIntegerArrayList("com.garberix.filemanager.activities.SELECTED_INDEXES");
        }

        return view;
    }

    /**
     * Does nothing unless saved positions exist. For saved positions [0, 3, 5] with 3 a folder,
     * all three are checked, the title becomes "3" and updateActionMenu(3, 1) hides share. A
     * position at or past files.size() is still checked but is not counted as a folder.
     */
    protected void restoreSelection() {

        if (listView != null && selectedIndexes != null && selectedIndexes.size() > 0) {

            try {
                selectionMode = true;
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ModeFileSelected(this));

                int dirs = 0;
                for (Integer pos : selectedIndexes) {

                    listView.setItemChecked(pos, true);
                    if (pos < files.size() && files.get(pos) != null && files.get(pos).isDirectory()) {
                        dirs++;
                    }
                }

                actionMode.setTitle("" + selectedIndexes.size());
                updateActionMenu(selectedIndexes.size(), dirs);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

        if (listView != null) {
            // Stores every position whose value in the array is true; onCreateView reads the list
            // back under the same key.
            SparseBooleanArray checked = listView.getCheckedItemPositions();

            if (checked != null)
                outState.putIntegerArrayList("com.garberix.filemanager.activities.SELECTED_INDEXES", Tools.getCheckedPositions(checked));
        }

        super.onSaveInstanceState(outState);
    }

    //Check if the position is checked in the list
    public boolean isItemSelected(int position) {
        // Outside selection mode this returns false even if the ListView still reports a position
        // as checked.
        if (selectionMode) {
            return listView.getCheckedItemPositions().get(position, false);
        }
        return false;
    }

    //Gets the number of currently checked items
    public int getSelectedCount() {
        // Builds the full selected list on every call, so its cost grows with the number of
        // checked rows.
        return getSelectedFiles().size();
    }

    //Gets all checked files from the list
    public ArrayList<IFile> getSelectedFiles() {

        ArrayList<IFile> result = new ArrayList<IFile>();

        // The array can keep false entries for rows that were checked and then unchecked, so
        // valueAt is tested before a key is used.
        SparseBooleanArray checked = listView.getCheckedItemPositions();

        for (int i = 0; i < checked.size(); i++) {

            try {
                if (checked.valueAt(i)) {

                    // The footer row has no data item, so it gives null here and is left out; an
                    // out-of-range position is skipped by the catch below.
                    IFile selectedItem = (IFile) listView.getItemAtPosition(checked.keyAt(i));
                    if (selectedItem != null) {
                        result.add(selectedItem);
                    }
                }

            } catch (IndexOutOfBoundsException ex) {
                //
            }
        }

        return result;
    }

    //Passes a message to the hosting activity
    void notifyMainActivity(String message, String detail) {

        try {
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivity) {
                ((MainActivity)activity).showSnackbar(message, detail);
            } else if (activity instanceof SearchActivity) {
                ((SearchActivity)activity).showMessage(message, detail);
            }
        } catch (Exception ex) {
            //
        }
    }

    //Select all files in list
    public void selectAll() {

        // Checks positions 0 to files.size() - 1, so the footer is never checked. With 5 entries
        // of which 2 are folders, updateActionMenu(5, 2) titles the bar "  5  " and hides share.
        if (listView == null || files == null || files.size() <= 0)
            return;

        if (actionMode == null) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ModeFileSelected(this));
            selectionMode = true;
        }

        int count = files.size();
        int dirs = 0;
        for (int i = 0; i < count; i++) {
            IFile f = files.get(i);
            if (f != null && f.isDirectory()) {
                dirs++;
            }

            listView.setItemChecked(i, true);
        }

        updateActionMenu(count, dirs);

        trackEvent("DirFragment", "SelectAll", "After", count);
    }

    /**
     * Unchecks every row, the footer included, and clears the saved positions, so the next
     * restoreSelection cannot check them again.
     */
    void setSelectionMode(boolean mode) {

        selectionMode = mode;
        if (listView != null) {
            for (int i = 0; i < listView.getCount(); i++) {
                listView.setItemChecked(i, false);
            }
        }

        if (selectedIndexes != null && selectedIndexes.size() > 0) {
            selectedIndexes.clear();
        }
    }

    //Show or hide action menu items by the number of selected items and folders
    protected void updateActionMenu(int items, int dirs) {

        switch (items) {
            case 0:
                if (actionMode != null) {
                    finishSelection();
                }
                break;

            case 1:
                if (actionMode != null) {
                    actionMode.setTitle("  1  ");

                    // Rename is shown again first, so the read-only test below can still hide it
                    // for this one entry.
                    actionMode.getMenu().findItem(R.id.rename).setVisible(true);

                    if (dirs <= 0) {
                        actionMode.getMenu().findItem(R.id.share).setVisible(true);
                        actionMode.getMenu().findItem(R.id.add_to_bookmarks).setVisible(false);
                        actionMode.getMenu().findItem(R.id.add_app_to_shortcuts).setVisible(false);

                        if (getSelectedFiles().get(0).canShareLink()) {
                            actionMode.getMenu().findItem(R.id.share_link).setVisible(true);
                        } else {
                            actionMode.getMenu().findItem(R.id.share_link).setVisible(false);
                        }

                        if (Tools.isImage(getSelectedFiles().get(0))) {
                            actionMode.getMenu().findItem(R.id.set_as_wallpaper).setVisible(true);
                        } else {
                            actionMode.getMenu().findItem(R.id.set_as_wallpaper).setVisible(false);
                        }

                    } else {
                        actionMode.getMenu().findItem(R.id.share).setVisible(false);
                        actionMode.getMenu().findItem(R.id.share_link).setVisible(false);
                        actionMode.getMenu().findItem(R.id.add_to_bookmarks).setVisible(true);
                        actionMode.getMenu().findItem(R.id.add_app_to_shortcuts).setVisible(true);
                        actionMode.getMenu().findItem(R.id.set_as_wallpaper).setVisible(false);
                    }

                    // A read-only entry cannot be deleted, cut or renamed.
                    if (getSelectedFiles().get(0).isReadOnly()) {
                        actionMode.getMenu().findItem(R.id.delete).setVisible(false);
                        actionMode.getMenu().findItem(R.id.cut).setVisible(false);
                        actionMode.getMenu().findItem(R.id.rename).setVisible(false);
                    }

                    actionMode.invalidate();
                }
                break;

            default:
                // With several entries, bookmark, shortcut, wallpaper, rename and share link are
                // always hidden. Share stays only when no folder is checked: 3 items with 1 folder
                // hides it, 3 plain files keep it.
                if (actionMode != null) {
                    actionMode.getMenu().findItem(R.id.add_to_bookmarks).setVisible(false);
                    actionMode.getMenu().findItem(R.id.add_app_to_shortcuts).setVisible(false);
                    actionMode.getMenu().findItem(R.id.set_as_wallpaper).setVisible(false);

                    actionMode.setTitle("  " + items + "  ");

                    actionMode.getMenu().findItem(R.id.rename).setVisible(false);
                    if (dirs <= 0) {
                        actionMode.getMenu().findItem(R.id.share).setVisible(true);
                    } else {
                        actionMode.getMenu().findItem(R.id.share).setVisible(false);
                    }

                    actionMode.getMenu().findItem(R.id.share_link).setVisible(false);

                    // In the multi-item case, only the first selected file is tested for isReadOnly.
                    if (getSelectedFiles().get(0).isReadOnly()) {
                        actionMode.getMenu().findItem(R.id.delete).setVisible(false);
                        actionMode.getMenu().findItem(R.id.cut).setVisible(false);
                    }

                    actionMode.invalidate();
                }
                break;
        }
    }

    /**
     * Clears the checks before finishing the mode; with no action mode open, nothing changes.
     */
    public void finishSelection() {

        if (actionMode != null) {
            setSelectionMode(false);
            actionMode.finish();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        // Returning true consumes the long press, so no item click follows it.
        return selectItem(position);
    }

    /**
     * Footer positions are ignored. Outside selection mode, setSelectionMode(true) first clears
     * every check, so the pressed row is the only one checked when the action mode starts.
     */
    boolean selectItem(int position) {

        if (position < files.size()) {

            if (selectionMode) {

                if (isItemSelected(position)) {
                    listView.setItemChecked(position, false);
                } else {
                    listView.setItemChecked(position, true);
                }

                updateSelectionCount();

            } else {
                setSelectionMode(true);
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ModeFileSelected(this));
                listView.setItemChecked(position, true);

                // The menu is set up straight from the pressed entry here instead of through
                // updateActionMenu, since that entry is already known.
                actionMode.setTitle("  1  ");

                IFile file = files.get(position);

                // A file gets the file actions (share, link, wallpaper); a folder gets bookmark
                // and shortcut instead.
                if (file.isFile()) {
                    actionMode.getMenu().findItem(R.id.add_to_bookmarks).setVisible(false);
                    actionMode.getMenu().findItem(R.id.add_app_to_shortcuts).setVisible(false);
                    actionMode.getMenu().findItem(R.id.share).setVisible(true);

                    if (file.canShareLink()) {
                        actionMode.getMenu().findItem(R.id.share_link).setVisible(true);
                    } else {
                        actionMode.getMenu().findItem(R.id.share_link).setVisible(false);
                    }

                    if (Tools.isImage(file)) {
                        actionMode.getMenu().findItem(R.id.set_as_wallpaper).setVisible(true);
                    } else {
                        actionMode.getMenu().findItem(R.id.set_as_wallpaper).setVisible(false);
                    }


                } else {
                    actionMode.getMenu().findItem(R.id.add_to_bookmarks).setVisible(true);
                    actionMode.getMenu().findItem(R.id.add_app_to_shortcuts).setVisible(true);
                    actionMode.getMenu().findItem(R.id.share).setVisible(false);
                    actionMode.getMenu().findItem(R.id.share_link).setVisible(false);
                    actionMode.getMenu().findItem(R.id.set_as_wallpaper).setVisible(false);
                }

                if (file.isReadOnly()) {
                    actionMode.getMenu().findItem(R.id.delete).setVisible(false);
                    actionMode.getMenu().findItem(R.id.cut).setVisible(false);
                    actionMode.getMenu().findItem(R.id.rename).setVisible(false);
                }
            }
        }

        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        try {
            // A tap on the footer would be checked by multiple choice mode, so the check is undone
            // and nothing opens.
            if (position >= files.size()) {
                listView.setItemChecked(position, false);
                return;
            }

            IFile file = files.get(position);

            if (selectionMode) {

                // In selection mode the ListView has already toggled the tapped row, so only the
                // count and menu need updating.
                updateSelectionCount();

            } else {
                // Outside selection mode a tap still checks the row in multiple choice mode, so it
                // is unchecked before the entry opens.
                listView.setItemChecked(position, false);

                if (actionMode != null) {
                    actionMode.finish();
                }

                if (file.isDirectory()) {
                    openDirectory(file);
                } else {

                    // Images go to the built-in viewer when the setting is on, except while
                    // MainActivity reports its home screen shown or picks a file for another app.
                    if ((!(getActivity() instanceof MainActivity) || !((MainActivity)getActivity()).isHomeShown() && !((MainActivity)getActivity()).isPickingFile()) &&
                            Prefs.isImageViewerEnabled(getActivity()) && file.getMimeType() != null && file.getMimeType().contains("image")) {

                        ScreenshotsActivity.start(file.getPath(),getActivity());

                    } else if (file.isCached(getActivity())) {
                        String label = file.getParentPath(getActivity());
                        FileTools.openFile(file.getCacheFile(getActivity()), getActivity(), label);

                    } else {

                        // An uncached entry is either opened in the browser as a Google Docs
                        // page built from its source path, or downloaded first.
                        if (FileTools.isGoogleDocsMimeType(file.getMimeType())) {

                            Intent i = new Intent(Intent.ACTION_VIEW);
                            // The source path is put after the document address, and the page
                            // opens in a new task that is kept out of recent apps.
                            i.setData(Uri.parse("https://docs.google.com/document/d/" + file.getSourcePath()));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            getActivity().startActivity(i);

                        } else {
                            FileTools.downloadFile(getActivity(), file, file.getParentPath(getActivity()));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Counts files and folders among the checked rows inside files, then adds folders into items
     * so the menu gets the total. With 2 files and 1 folder checked, updateActionMenu(3, 1) runs,
     * which hides share.
     */
    public void updateSelectionCount() {

        SparseBooleanArray checked = listView.getCheckedItemPositions();

        int folders = 0, items = 0;
        for (int i = 0; i < checked.size(); i++) {

            if (checked.valueAt(i)) {
                int pos = checked.keyAt(i);
                if (pos < files.size()) {
                    if (files.get(pos).isDirectory()) {
                        folders++;
                    } else {
                        items++;
                    }
                }
            }
        }

        // Rebinds the visible rows so they show the new checked state before the menu is changed.
        adapter.notifyDataSetChanged();

        items += folders;

        updateActionMenu(items, folders);
    }

    public void trackEvent(String category, String action, String label, long value) {

        Activity activity = getActivity();
        // Events go only to an AbstractFragmentActivity host that is not finishing; any other host
        // drops them.
        if (activity != null && !activity.isFinishing() && activity instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity)activity).trackEvent(category, action, label, value);
        }
    }

    @Override
    public void onDestroyView() {

        // The action mode is ended and its reference dropped with the view, so no action mode
        // outlives the list it acts on.
        finishSelection();

        actionMode = null;

        super.onDestroyView();
    }

    public void removeUnavailableFiles() {

        if (files != null) {

            // The iterator's own remove is used so the list can shrink during the loop without a
            // ConcurrentModificationException; null entries are kept.
            for (Iterator<IFile> i = files.iterator(); i.hasNext(); ) {
                IFile file = i.next();

                if (file != null && !file.exists()) {
                    i.remove();
                }
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onResume() {

        super.onResume();

        // Rebinds rows on every resume, so changes made while the fragment was paused show up.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * In MainActivity, navigation is refreshed only when onFileDeleted returns true, but the
     * current fragment is always refreshed. From SearchActivity, a refresh event is posted on the
     * default EventBus instead. Selection, the options menu and the bookmarks are then reset for
     * any host that is still attached.
     */
    public void refreshAfterFileAction(IFile currFile) {

        try {
            if (getActivity() instanceof MainActivity) {

                MainActivity mma = ((MainActivity) getActivity());

                if (mma.onFileDeleted(currFile)) {
                    mma.refreshNavigation();
                }

                mma.refreshCurrentFragment(null);

            } else if (getActivity() instanceof SearchActivity) {
                EventBus.getDefault().post(new MainActivity.EventRefresh());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        finishSelection();

        if (getActivity() != null) {

            getActivity().supportInvalidateOptionsMenu();

            BookmarksFragment.requestBookmarksUpdate(getActivity());
        }
    }

    @Override
    public void onRefresh() {

        refresh();
    }

    /**
     * A load's files sorted for the folder at path; null (a listing that failed) stays null.
     */
    static ArrayList<IFile> sortFiles(IFile[] list, Context context, String path) {
        if (list == null) return null;

        // The array is copied into a new list first, so sorting never reorders the array that was
        // passed in. The comparator is picked for the given context and folder path.
        ArrayList<IFile> result = new ArrayList<>(Arrays.asList(list));
        Collections.sort(result, FileComparatorFactory.createComparator(context, path));
        return result;
    }

    /**
     * Replaces the list with a load's result and shows it: the error message for null, else the
     * empty state or the list; then reopens the saved selection.
     */
    protected void showFiles(ArrayList<IFile> result, int errorMsgId) {
        // Any exception is only printed, so a failed display leaves whichever layout was showing
        // before.
        try {
            files.clear();
            if (result != null) {
                files.addAll(result);
            }
            adapter.notifyDataSetChanged();
            if (result == null) {
                // An error code of -1 keeps showError from opening the Play Services dialog, so a
                // failed listing shows only its message.
                showError(errorMsgId, -1);
            } else if (files.size() == 0) {
                showEmpty();
            } else {
                showContent();
            }
            // Must come after the list is filled so the saved positions resolve to files.
            restoreSelection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showLoading() {

        try {
            // Set first so that a refresh arriving during this call is already refused. Exceptions
            // are swallowed, so a call before the views exist does nothing here.
            loading = true;

            //The swipe spinner already shows progress while refreshing
            if (!swipeRefresh.isRefreshing()) {
                progressLayout.setVisibility(View.VISIBLE);
                // The list is hidden while loading, unless a pull to refresh shows its spinner.
                swipeRefresh.setVisibility(View.INVISIBLE);
            }

            errorLayout.setVisibility(View.INVISIBLE);
            emptyLayout.setVisibility(View.INVISIBLE);

        } catch (Exception ex) {
            //
        }
    }

    /**
     * The list, progress and empty layouts are all hidden, leaving the error layout the only one
     * shown.
     */
    protected void showError(int msgId, int errorCode) {

        errorLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.INVISIBLE);
        swipeRefresh.setVisibility(View.INVISIBLE);
        emptyLayout.setVisibility(View.INVISIBLE);

        errorText.setText(msgId);

        // A code of 0 or more also opens the Play Services error dialog for that code; -1 skips
        // it.
        if (errorCode > -1) {
            Tools.logMessage("GooglePlayServices Error Code: " + errorCode);
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), errorCode, -1).show();
        }

        // Every result layout stops the spinner and clears loading, so the next refresh can start.
        swipeRefresh.setRefreshing(false);
        loading = false;
    }

    protected void showEmpty() {

        errorLayout.setVisibility(View.INVISIBLE);
        progressLayout.setVisibility(View.INVISIBLE);
        // The list holder is hidden along with the progress and error layouts, leaving only the
        // empty layout on screen.
        swipeRefresh.setVisibility(View.INVISIBLE);
        emptyLayout.setVisibility(View.VISIBLE);

        swipeRefresh.setRefreshing(false);
        loading = false;
    }

    protected void showContent() {

        errorLayout.setVisibility(View.INVISIBLE);
        progressLayout.setVisibility(View.INVISIBLE);
        // Only this state makes the list holder visible again after showLoading hid it.
        swipeRefresh.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.INVISIBLE);

        swipeRefresh.setRefreshing(false);
        loading = false;
    }

    /**
     * Holds a row's child views, each looked up once when the holder is made.
     */
    static class FileViewHolder {

        final TextView nameView;
        final TextView detailsView;
        final ImageView iconView;
        final ImageView typeIcon;
        final ImageView statusIcon;
        final View copyMarker;
        final View cutMarker;
        final View clickArea;

        public FileViewHolder(View view) {

            nameView = (TextView) view.findViewById(R.id.row_title);
            detailsView = (TextView) view.findViewById(R.id.row_details);
            iconView = (ImageView) view.findViewById(R.id.entry_icon);
            typeIcon = (ImageView) view.findViewById(R.id.entry_type_icon);
            statusIcon = (ImageView) view.findViewById(R.id.entry_status_icon_small);
            clickArea = view.findViewById(R.id.entry_icon_container);
            copyMarker = view.findViewById(R.id.copy_mark);
            cutMarker = view.findViewById(R.id.cut_mark);
        }
    }
}
