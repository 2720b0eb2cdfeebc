package com.garberix.filemanager.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.garberix.filemanager.MainActivity;
import com.garberix.filemanager.R;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.storage.SearchProgressListener;
import com.garberix.filemanager.utils.Prefs;

import org.apache.commons.io.filefilter.HiddenFileFilter;

import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The result list of SearchActivity (the search_fragment of its layout). SearchActivity starts
 * each search through search(folderPath, query); pull to refresh and retry run it again.
 */
public class SearchFragment extends AbstractFilesListFragment {

    String folderPath;
    String query;
    SearchTask searchTask;

    public SearchFragment() {
        super();
    }

    /**
     * A search still running is cancelled, so its listener stops the walk and the new query is
     * not skipped as busy.
     */
    public void search(String folderPath, String query) {
        this.folderPath = folderPath;
        this.query = query;
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        loading = false;
        refresh();
    }

    @Override
    protected int getListLayout() {
        return R.layout.fragment_search;
    }

    @Override
    protected int getFooterLayout() {
        return R.layout.files_list_footer;
    }

    @Override
    protected AsyncTask createLoadTask() {
        searchTask = new SearchTask(this, folderPath, query);
        searchTask.execute();
        return searchTask;
    }

    /**
     * A folder found by the search is opened in MainActivity, and the search screen closes.
     */
    @Override
    public void openDirectory(IFile dir) {
        Intent i = new Intent(getActivity(), MainActivity.class);
        i.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", dir.getPath());
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getActivity().startActivity(i);
        getActivity().finish();
    }

    @Override
    public String getCurrentPath() {
        return folderPath;
    }

    @Override
    public void onDestroy() {
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Searches the folder and its subfolders off the UI thread, lists each match as the walk finds
     * it, and shows the sorted results when it ends. A backend that fails returns null, which ends
     * in the error layout.
     */
    public static class SearchTask extends AsyncTask<Void, IFile, ArrayList<IFile>> implements SearchProgressListener {

        final SearchFragment fragment;
        final Context context;
        final String path;
        final String query;

        public SearchTask(SearchFragment fragment, String path, String query) {
            super();
            this.fragment = fragment;
            this.context = fragment.getActivity();
            this.path = path;
            this.query = query;
        }

        @Override
        protected void onPreExecute() {
            fragment.files.clear();
            fragment.adapter.notifyDataSetChanged();
            fragment.showLoading();
        }

        @Override
        public void onFileFound(IFile file) {
            publishProgress(file);
        }

        /**
         * The list shows while the walk goes on; the spinner stays until the search ends.
         */
        @Override
        protected void onProgressUpdate(IFile... found) {
            if (isCancelled()) return;
            fragment.files.addAll(Arrays.asList(found));
            fragment.adapter.notifyDataSetChanged();
            fragment.progressLayout.setVisibility(View.INVISIBLE);
            fragment.swipeRefresh.setVisibility(View.VISIBLE);
            fragment.swipeRefresh.setRefreshing(true);
        }

        @Override
        protected ArrayList<IFile> doInBackground(Void... params) {
            try {
                // Hidden files are matched only when the preference allows them.
                FilenameFilter filter = Prefs.showHiddenFiles(context) ? null : HiddenFileFilter.VISIBLE;
                return sortFiles(IFile.fromPath(path).searchFiles(context, query, filter, this), context, path);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<IFile> result) {
            fragment.showFiles(result, R.string.msg_error);
        }
    }
}
