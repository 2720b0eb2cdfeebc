package com.garberix.filemanager.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.garberix.filemanager.MainActivity;
import com.garberix.filemanager.R;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Prefs;

import org.apache.commons.io.filefilter.HiddenFileFilter;

import java.util.ArrayList;

/**
 * Lists one folder, local or cloud. The folder path comes from the arguments and is kept across
 * recreation in the saved state; openDirectory moves the same fragment to another folder.
 */
public class DirFragment extends AbstractFilesListFragment {

    String currentPath;
    /**
     * The folder of the last finished load, read for the title.
     */
    IFile currentDir;
    LoadFilesTask loadTask;
    /**
     * The settings that shaped the last load's list; changed ones reload it on resume.
     */
    String loadedSettings;

    public DirFragment() {
        super();
    }

    public static DirFragment newInstance(String path) {
        DirFragment f = new DirFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved path wins over the argument, because openDirectory may have moved on since.
        if (savedInstanceState != null) {
            currentPath = savedInstanceState.getString("path");
        } else if (getArguments() != null) {
            currentPath = getArguments().getString("path");
        }
        if (currentPath == null) {
            currentPath = Prefs.getStartFolder(getActivity());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refresh();
    }

    /**
     * Hidden files and folders first, changed in the settings meanwhile, apply on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (loadedSettings != null && !loadedSettings.equals(listSettings())) {
            refresh();
        }
    }

    String listSettings() {
        return Prefs.showHiddenFiles(getActivity()) + " " + Prefs.isDirectoryFirst(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("path", currentPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getListLayout() {
        return R.layout.fragment_dir;
    }

    @Override
    protected int getFooterLayout() {
        return R.layout.files_list_footer;
    }

    @Override
    protected AsyncTask createLoadTask() {
        loadedSettings = listSettings();
        loadTask = new LoadFilesTask(this, getCurrentPath());
        loadTask.execute();
        return loadTask;
    }

    /**
     * A load still running for the previous folder is cancelled, so its result cannot replace the
     * new one and refresh is not skipped as busy.
     */
    @Override
    public void openDirectory(IFile dir) {
        currentPath = dir.getPath();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loading = false;
        refresh();
    }

    @Override
    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * The folder's name once it is loaded; the path for a nameless folder such as "/".
     */
    public String getTitle() {
        if (currentDir != null && !TextUtils.isEmpty(currentDir.getName())) {
            return currentDir.getName();
        }
        return currentPath;
    }

    /**
     * Lists and sorts the folder off the UI thread, then fills the fragment's list on the UI
     * thread. A folder that cannot be listed ends in the error layout.
     */
    public static class LoadFilesTask extends AsyncTask<Void, Void, ArrayList<IFile>> {

        final DirFragment fragment;
        final Context context;
        final String path;
        IFile dir;

        public LoadFilesTask(DirFragment fragment, String path) {
            super();
            this.fragment = fragment;
            this.context = fragment.getActivity();
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
            fragment.showLoading();
        }

        @Override
        protected ArrayList<IFile> doInBackground(Void... params) {
            try {
                dir = IFile.fromPath(path);
                if (dir == null) return null;

                // Reloads the folder's own metadata (name, type) before listing it.
                try {
                    dir.refresh(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Hidden files are listed only when the preference allows them.
                IFile[] list;
                if (Prefs.showHiddenFiles(context)) {
                    list = dir.listFiles(context);
                } else {
                    list = dir.listFilesFiltered(context, HiddenFileFilter.VISIBLE);
                }
                return sortFiles(list, context, path);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<IFile> result) {
            if (result != null) {
                fragment.currentDir = dir;
            }
            if (fragment.getActivity() instanceof MainActivity) {
                ((MainActivity) fragment.getActivity()).onFragmentLoaded();
            }
            // The old rows are dropped in every case, so none stays under the new path.
            fragment.showFiles(result, R.string.lists_cannot_open_folder);
        }
    }
}
