/*
 * Lists bookmarks in a ListView and loads them off the main thread with LoadBookmarksTask into a
 * shared list that the adapter reads. Any caller can ask for a refresh through
 * requestBookmarksUpdate, which delays requests on a static handler and posts one EventRefresh on
 * the EventBus. Each registered fragment then reloads and starts BookmarkUpdateService, whose
 * EventFinished redraws the rows. Taps open the store dialog, the storage picker, or MainActivity
 * at the bookmark's path. Long presses offer deletion, USB unlinking or a not-editable toast.
 */
package com.garberix.filemanager.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.garberix.filemanager.MainActivity;
import com.garberix.filemanager.R;
import com.garberix.filemanager.adapters.Bookmark;
import com.garberix.filemanager.adapters.BookmarksAdapter;
import com.garberix.filemanager.services.BookmarkUpdateService;
import com.garberix.filemanager.storage.FileTools;
import com.garberix.filemanager.utils.Tools;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * This fragment shows a list of existing bookmarks
 */
public class BookmarksFragment extends ListFragment implements AdapterView.OnItemLongClickListener {

    BookmarksAdapter adapter;
    LinearLayout loadingView;
    /**
     * The adapter is built on this list object, so the task clears and refills it in place instead
     * of replacing it.
     */
    protected ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
    private ListView listView;
    /**
     * Set in onPreExecute and cleared in showBookmarks; while it is true, loadBookmarks starts no
     * second task, so overlapping refresh requests collapse into the running load.
     */
    volatile boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bookmarks, container, false);
        loadingView = (LinearLayout) v.findViewById(R.id.loading_view);
        listView = (ListView) v.findViewById(android.R.id.list);

        adapter = new BookmarksAdapter(getActivity(), bookmarks);
        listView.setAdapter(adapter);

        listView.setOnItemLongClickListener(this);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered from onCreate to onDestroy with priority 0, so refresh events can arrive
        // while the view does not exist; onEventMainThread checks listView before reloading.
        EventBus.getDefault().register(this, 0);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadBookmarks();
    }

    /**
     * A rejected executor or a missing class is swallowed, so no reload happens and loading stays
     * false for the next attempt.
     */
    public void loadBookmarks() {
        if (!loading) {
            try {
                new LoadBookmarksTask(this).execute();
            } catch (RejectedExecutionException ignored) {
            } catch (NoClassDefFoundError E) {
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        try {
            Bookmark b = (Bookmark) l.getAdapter().getItem(position);

            // A highlighted row opens the store dialog, the add-button row opens the storage
            // picker, and any other row opens MainActivity on its path.
            if (b.isHighlighted()) {
                DialogStoreFragment f = DialogStoreFragment.newInstance();
                if (!getActivity().isFinishing()) {
                    // commitAllowingStateLoss lets the dialog be added even after the activity
                    // saved its state; the finishing check keeps it off an activity that is
                    // closing.
                    getActivity().getSupportFragmentManager().beginTransaction().add(f, "store_dialog").commitAllowingStateLoss();
                }

                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).trackEvent("BookmarksFragment", "Default", "Upgrade", 1L);
            } else if (b.isAddButton()) {
                DialogSelectStorageFragment f = DialogSelectStorageFragment.newInstance();
                if (!getActivity().isFinishing()) {
                    getActivity().getSupportFragmentManager().beginTransaction().add(f, "storage_dialog").commitAllowingStateLoss();
                }

                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).trackEvent("BookmarksFragment", "Default", "AddStorage", 1L);
            } else {
                Intent i = new Intent(getActivity(), MainActivity.class);
                i.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", b.getPath());
                i.putExtra("com.garberix.filemanager.activities.EXTRA_FROM_BOOKMARKS_FRAGMENT", true);
                // With SINGLE_TOP, a MainActivity already on top receives this intent in
                // onNewIntent instead of a new instance being stacked.
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);

                // Stored bookmarks are tracked as "Custom" and the others as "Default", labelled
                // with the bookmark name.
                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).trackEvent("BookmarksFragment", b.isStored() ? "Custom" : "Default", "" + b.getName(), 1L);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The context argument is unused. Pending messages are dropped first, so calls at 0, 100 and
     * 150 ms produce a single EventRefresh at about 350 ms.
     */
    public static void requestBookmarksUpdate(Context c) {
        Tools.logMessage("Requesting bookmarks update...");
        refreshHandler.removeCallbacksAndMessages(null);
        refreshHandler.sendEmptyMessageDelayed(0, 200);
    }

    // coalesces update requests and posts a single refresh event after a short delay
    private static Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            EventBus.getDefault().post(new EventRefresh());
        }
    };

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Bookmark b = (Bookmark) parent.getAdapter().getItem(position);

        // Bookmarks for which isShown is true get the delete dialog, which receives their path and
        // name.
        if (b.isShown()) {
            DialogDeleteBookmarkFragment f = DialogDeleteBookmarkFragment.newInstance(b.getPath(), b.getName());
            if (!getActivity().isFinishing())
                getActivity().getSupportFragmentManager().beginTransaction().add(f, "delete_bookmark_dialog").commitAllowingStateLoss();

            if (getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).trackEvent("BookmarksFragment", "Delete", "" + b.getName(), 1L);
        } else {
            // A "usb:" path with a saved tree URI gets the unlink dialog; other rows get a toast
            // only when their icon is not -1, and rows with icon -1 get nothing.
            if (b.getPath().startsWith("usb:") && !TextUtils.isEmpty(FileTools.getSavedTreeUri(b.getPath(), getActivity()))) {
                // show the unlink USB dialog
                DialogUnlinkUSBFragment.show(getActivity().getSupportFragmentManager(), b.getPath(), b.getDetail(getActivity()));
            } else {
                if (b.getIcon() != -1)
                    Toast.makeText(getActivity(), R.string.not_editable, Toast.LENGTH_SHORT).show();
            }
        }

        // Returning true consumes the long press, so no regular item click follows it.
        return true;
    }

    public static class EventRefresh {
    }

    public void onEventMainThread(EventRefresh event) {
        Tools.logMessage("EventRefresh in BookmarksFragment");

        // The reload needs the list view and the activity, so it is skipped while the fragment is
        // being removed or has no view.
        if (!isRemoving() && listView != null && getActivity() != null) {
            loadBookmarks();
        }

        // Each refresh also starts BookmarkUpdateService; its EventFinished later triggers
        // notifyDataSetChanged below.
        Intent i = new Intent(getActivity(), BookmarkUpdateService.class);
        getActivity().startService(i);
    }

    /**
     * Only redraws the current rows from the shared list; it does not fetch the bookmarks again.
     */
    public void onEventMainThread(BookmarkUpdateService.EventFinished event) {
        Tools.logMessage("EventFinished in BookmarksFragment");
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * A static class that holds the fragment in a field; onPreExecute and onPostExecute run on the
     * main thread, and fetchBookmarks runs on a worker thread.
     */
    public static class LoadBookmarksTask extends AsyncTask<Void, Void, List<Bookmark>> {
        final BookmarksFragment fragment;

        public LoadBookmarksTask(BookmarksFragment fragment) {
            this.fragment = fragment;
        }

        protected List<Bookmark> doInBackground(Void... lists) {
            return fetchBookmarks(lists);
        }

        protected void onPostExecute(List<Bookmark> lists) {
            showBookmarks(lists);
        }

        protected void onPreExecute() {
            try {
                fragment.loading = true;
                fragment.loadingView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }

        }

        protected List<Bookmark> fetchBookmarks(Void... lists) {
            try {
                // Any exception, including a fragment already detached from its activity, is
                // printed and turns into a null result.
                return Bookmark.getBookmarks(fragment.getActivity().getApplicationContext(), true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void showBookmarks(List<Bookmark> bookmarks) {
            try {
                // A null result keeps the previous rows but still hides the loading view.
                if (bookmarks != null) {
                    fragment.bookmarks.clear();
                    fragment.bookmarks.addAll(bookmarks);
                }

                fragment.adapter.notifyDataSetChanged();
                fragment.loadingView.setVisibility(View.GONE);
            } catch (Exception e) {
            }

            // Outside the try so the flag is cleared even if the view updates throw; otherwise
            // every later loadBookmarks call would be skipped.
            fragment.loading = false;
        }
    }

}
