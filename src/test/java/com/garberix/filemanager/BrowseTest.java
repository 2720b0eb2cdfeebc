/*
 * Robolectric tests of the file list in MainActivity: listing a folder, opening a subfolder and
 * going back, sorting and reloading, the back key at the storage root during a pick, keeping the
 * selection across recreation, opening files by type, and reopening a folder from its home-screen
 * shortcut. Each test fills a temporary folder or the shadow external storage, starts the activity
 * on it, and reads rows through Host.rows. The tap helper finds a row by name, so positions need
 * not be counted by hand.
 */
package com.garberix.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.garberix.filemanager.activities.ScreenshotsActivity;
import com.garberix.filemanager.storage.IFile;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static void tap(MainActivity activity, String name) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The index in Host.rows is used as the adapter position, so the rows and adapter must be
        // in the same order.
        int i = Host.rows(activity).indexOf(name);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        Host.idle();
    }

    @Test
    public void listsAFolderOpensASubfolderAndGoesBack() throws Exception {
        File root = tmp.newFolder("home");
        new File(root, "b-folder").mkdir();
        Files.write(new File(root, "a.txt").toPath(), "x".getBytes());
        Files.write(new File(root, "b-folder/inner.txt").toPath(), "y".getBytes());

        MainActivity activity = Host.startMain(root.getPath());
        // Folders list before files, whatever their names.
        assertEquals(Arrays.asList("b-folder", "a.txt"), Host.rows(activity));

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Child 0 is the b-folder row.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.waitForList(activity);
        assertEquals(Arrays.asList("inner.txt"), Host.rows(activity));
        // The action bar title becomes the name of the opened folder.
        assertEquals("b-folder", activity.getSupportActionBar().getTitle());

        activity.onBackPressed();
        Host.waitForList(activity);
        assertEquals(Arrays.asList("b-folder", "a.txt"), Host.rows(activity));
    }

    @Test
    public void sortsByTheOrderChosenForTheFolderAndReloadsOnPull() throws Exception {
        File root = tmp.newFolder("home");
        File sub = new File(root, "sub");
        sub.mkdir();
        for (String name : new String[]{"a.txt", "b.txt", "c.txt"}) {
            // In home, a.txt, b.txt and c.txt hold 5, 500 and 50 bytes; in sub, a.txt holds 500
            // and the others 5.
            Files.write(new File(root, name).toPath(), new byte[name.equals("b.txt") ? 500 : name.equals("c.txt") ? 50 : 5]);
            Files.write(new File(sub, name).toPath(), new byte[name.equals("a.txt") ? 500 : 5]);
        }
        Files.write(new File(root, ".hidden").toPath(), "x".getBytes());

        MainActivity activity = Host.startMain(root.getPath());
        // Name order is checked before any choice is made.
        assertTrue(Host.menu(activity).findItem(R.id.action_sort_name).isChecked());
        Host.sortBy(activity, R.id.action_sort_size, false);
        assertTrue(Host.menu(activity).findItem(R.id.action_sort_size).isChecked());
        // Largest first after the folder: b 500, c 50, a 5; the dot file is not listed.
        assertEquals(Arrays.asList("sub", "b.txt", "c.txt", "a.txt"), Host.rows(activity));

        Files.write(new File(root, "d.txt").toPath(), new byte[100]);
        activity.getListFragment().onRefresh();
        Host.waitForList(activity);
        // The new 100-byte d.txt appears after the pull refresh, between b and c.
        assertEquals(Arrays.asList("sub", "b.txt", "d.txt", "c.txt", "a.txt"), Host.rows(activity));

        tap(activity, "sub");
        Host.waitForList(activity);
        // In sub, a.txt is the largest, so this order is what both name order and largest-first
        // give.
        assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt"), Host.rows(activity));
    }

    @Test
    public void backLeavesAtTheStorageRootAndCancelsAPick() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File music = new File(storage, "Music");
        music.mkdirs();
        // A content pick starting in the storage's Music folder.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).putExtra("com.garberix.filemanager.activities.EXTRA_PATH", music.getPath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, pick).setup().visible().get();
        Host.waitForList(activity);

        activity.onBackPressed();
        Host.waitForList(activity);
        // Back goes up one level, to the storage root.
        assertEquals(storage.getPath(), activity.getCurrentPath());
        activity.onBackPressed();
        // Back at the storage root ends the activity, and the pick returns RESULT_CANCELED.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(activity).getResultCode());
    }

    @Test
    public void theSelectionSurvivesARotation() throws Exception {
        File root = tmp.newFolder("home");
        for (String name : new String[]{"a.txt", "b.txt", "c.txt", "d.txt"}) {
            Files.write(new File(root, name).toPath(), name.getBytes());
        }
        ActivityController<MainActivity> controller = BookmarksTest.startController(root.getPath());
        ListView list = (ListView) controller.get().findViewById(android.R.id.list);
        // A long press on position 1 (b.txt) starts the selection; a click on position 3 adds
        // d.txt.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        list.performItemClick(list.getChildAt(3), 3, 3);

        // Recreating twice also checks that a restored selection is saved again.
        for (int i = 0; i < 2; i++) {
            controller.recreate();
            Host.waitForList(controller.get());
            List<String> selected = new ArrayList<>();
            for (IFile file : controller.get().getListFragment().getSelectedFiles()) selected.add(file.getName());
            assertEquals(Arrays.asList("b.txt", "d.txt"), selected);
        }
    }

    @Test
    public void opensFilesInAnotherAppTheExtractorOrTheViewer() throws Exception {
        File root = tmp.newFolder("home");
        for (String name : new String[]{"a.txt", "b.zip", "c.png", "d.pdf"}) {
            // Each file holds 10 zero bytes, so only the extension sets how it opens.
            Files.write(new File(root, name).toPath(), new byte[10]);
        }
        MainActivity activity = Host.startMain(root.getPath());

        tap(activity, "a.txt");
        Intent view = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The view intent carries text/plain and the file's own path.
        assertEquals(new File(root, "a.txt").getPath(), view.getData().getPath());

        tap(activity, "b.zip");
        // A zip is not handed to another app; the extract dialog opens instead.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("extract_zip_dialog"));

        tap(activity, "c.png");
        Intent viewer = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ScreenshotsActivity.class.getName(), viewer.getComponent().getClassName());
        // Images open in ScreenshotsActivity, which gets the file path as an extra.
        assertEquals(new File(root, "c.png").getPath(), viewer.getStringExtra(ScreenshotsActivity.EXTRA_FILE));

        // No app takes a PDF: the user is asked which kind of app to try.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(activity, "d.pdf");
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("open_file_with_dialog"));
    }

    @Test
    public void theShortcutOfAFolderReopensIt() throws Exception {
        File root = tmp.newFolder("home");
        File music = new File(root, "music");
        music.mkdir();
        Files.write(new File(music, "song.mp3").toPath(), new byte[10]);
        MainActivity activity = Host.startMain(root.getPath());

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Row 0 is the folder "music"; the long press selects it for the action mode.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Host.actionMode(activity.getListFragment()).getMenu().performIdentifierAction(R.id.add_app_to_shortcuts, 0);
        List<Intent> broadcasts = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The newest broadcast is the shortcut request.
        Intent install = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("music", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertTrue(shortcut.getComponent().getClassName().equals(MainActivity.class.getName()));
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, shortcut).setup().visible().get();
        Host.waitForList(opened);
        // Started from the shortcut intent, a new activity opens straight in music.
        assertEquals(Arrays.asList("song.mp3"), Host.rows(opened));
    }
}
