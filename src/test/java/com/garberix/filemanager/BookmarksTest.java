/*
 * Robolectric tests of the bookmarks drawer: the default places with the storage's free space, a
 * bookmark added from the selection, opening it, removing user and default entries by long press,
 * and a cloud account's free space refreshed by BookmarkUpdateService. Helpers take the drawer's
 * ListView from BookmarksFragment, find a Bookmark by path, render a row to read its detail line,
 * and press a row by click or long click. Because the drawer reloads off the main thread after a
 * delay, waitForDrawer advances the main looper's clock while it polls. startController is also
 * used by BrowseTest when a test needs the ActivityController to recreate the activity or send it
 * a new intent.
 */
package com.garberix.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.garberix.filemanager.adapters.Bookmark;
import com.garberix.filemanager.fragments.BookmarksFragment;
import com.garberix.filemanager.services.BookmarkUpdateService;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Undoes the property set in the cloud-account test so later tests start without it.
        System.clearProperty("filemanager.dropbox.root");
    }

    static ListView drawer(MainActivity activity) {
        return ((BookmarksFragment) activity.getSupportFragmentManager().findFragmentById(R.id.drawer_container)).getListView();
    }

    /**
     * Linear scan by exact path; returns the first match, or null when the drawer lacks that path.
     */
    static Bookmark bookmark(MainActivity activity, String path) {
        ListView list = drawer(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Bookmark b = (Bookmark) list.getAdapter().getItem(i);
            if (b.getPath().equals(path)) return b;
        }
        return null;
    }

    /** The drawer reloads 200 ms after a request, off the main thread: the clock moves on meanwhile. */
    static void waitForDrawer(MainActivity activity, String path, boolean shown) {
        Host.waitFor(() -> {
            // Each poll moves the clock 100 ms, so two polls cover the 200 ms delay.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return (bookmark(activity, path) != null) == shown;
        });
        assertEquals(shown, bookmark(activity, path) != null);
    }

    static String detail(MainActivity activity, String path) {
        ListView list = drawer(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Bookmark) list.getAdapter().getItem(i)).getPath().equals(path)) {
                // Passing no convertView builds a fresh row, so the text comes from the adapter's
                // current data.
                TextView detail = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.dr_book_detail);
                // A hidden detail yields null, which the cloud-account test expects before its
                // update runs.
                return detail.getVisibility() == TextView.VISIBLE ? detail.getText().toString() : null;
            }
        }
        return null;
    }

    static void press(ListView list, Bookmark b, boolean longPress) {
        // b must be in the list; the scan has no bound and would run past the adapter's count.
        int i = 0;
        while (!list.getAdapter().getItem(i).equals(b)) i++;
        if (longPress) {
            // The listener is called directly, with no view and the position also used as the id.
            list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
        } else {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        Host.idle();
    }

    @Test
    public void showsTheDefaultPlacesWithTheStoragesFreeSpace() {
        File storage = Environment.getExternalStorageDirectory();
        // With Robolectric's 4096-byte blocks, 1024 blocks make 4 MB in total and 256 free blocks
        // make 1 MB, the numbers the detail text must show.
        ShadowStatFs.registerStats(storage, 1024, 256, 256);
        MainActivity activity = Host.startMain(storage.getPath());
        // Waiting for the installed-apps entry shows the default places have loaded.
        waitForDrawer(activity, "apps://installed", true);

        assertEquals("1.00 MB free of 4.00 MB", detail(activity, storage.getPath()));
        assertTrue(bookmark(activity, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()) != null);
        assertTrue(bookmark(activity, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()) != null);
        assertTrue(bookmark(activity, "/") != null);
    }

    @Test
    public void aBookmarkAddedFromTheSelectionOpensAndALongPressRemovesItOrADefaultPlace() throws Exception {
        File root = tmp.newFolder("home");
        File music = new File(root, "music");
        music.mkdir();
        ActivityController<MainActivity> controller = startController(root.getPath());
        MainActivity activity = controller.get();

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Row 0 is "music", the only entry; a long press starts the selection action mode.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Host.actionMode(activity.getListFragment()).getMenu().performIdentifierAction(R.id.add_to_bookmarks, 0);
        waitForDrawer(activity, music.getPath(), true);
        assertEquals("music", bookmark(activity, music.getPath()).getName());

        press(drawer(activity), bookmark(activity, music.getPath()), false);
        // The click starts a new activity; the captured intent is fed back as a new intent so the
        // same activity navigates.
        controller.newIntent(Shadows.shadowOf(activity).getNextStartedActivity());
        Host.waitForList(activity);
        assertEquals(music.getPath(), activity.getCurrentPath());

        // Removes both the user bookmark and the default root place.
        for (String path : new String[]{music.getPath(), "/"}) {
            press(drawer(activity), bookmark(activity, path), true);
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("delete_bookmark_dialog");
            ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitForDrawer(activity, path, false);
        }
        // Removing a bookmark leaves its folder on disk.
        assertTrue(music.exists());

        // A default place removed stays away until it is added again.
        assertTrue(Bookmark.addBookmark("/", "Root", activity));
        BookmarksFragment.requestBookmarksUpdate(activity);
        waitForDrawer(activity, "/", true);
    }

    @Test
    public void theUpdateServiceRefreshesACloudAccountsFreeSpace() throws Exception {
        File dropbox = tmp.newFolder("dropbox");
        System.setProperty("filemanager.dropbox.root", dropbox.getPath());
        MainActivity activity = Host.startMain(tmp.newFolder("home").getPath());
        activity.startDropboxAuth();
        // Authorizing adds exactly one bookmark to the database.
        Host.waitFor(() -> Bookmark.getDatabaseBookmarks(activity).size() == 1);
        String path = Bookmark.getDatabaseBookmarks(activity).get(0).getPath();
        waitForDrawer(activity, path, true);
        // The account's row shows no detail until the update service has run.
        assertEquals(null, detail(activity, path));

        boolean updated = false;
        // The |= keeps updated true once any started service is BookmarkUpdateService.
        for (Intent intent : Host.runServices()) {
            updated |= intent.getComponent().getClassName().equals(BookmarkUpdateService.class.getName());
        }
        assertTrue(updated);
        // The detail now shows available and total space.
        assertTrue(detail(activity, path).matches(".+ available of .+"));
    }

    /** MainActivity with its controller, for rotations and new intents (Host.startMain binds the billing stand-in). */
    static ActivityController<MainActivity> startController(String path) {
        Host.startMain(path);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("com.garberix.filemanager.activities.EXTRA_PATH", path);
        // setup() runs the lifecycle up to resume; visible() attaches the window so the list lays
        // out rows.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup().visible();
        Host.waitForList(controller.get());
        return controller;
    }
}
