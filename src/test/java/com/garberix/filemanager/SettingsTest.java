/*
 * Robolectric tests that change settings the way a user would and then check their effect on
 * MainActivity's file list. openSettings and click drive the settings screen, and row and icon
 * read a file's row back from the list. The tests then resume or rebuild MainActivity to see the
 * result. Covered are the display switches, handing images and archives to other apps, the start
 * folder, the share text, trimming the cache when the app is left, and clearing the cache and the
 * search history.
 */
package com.garberix.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.provider.SearchRecentSuggestions;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A fresh folder for each test, deleted after it, so files from one test never show up in
     * another's list.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** SettingsActivity as MainActivity's menu opens it. */
    static SettingsActivity openSettings(MainActivity activity) {
        // Under Robolectric the menu click only records the started intent. The settings activity
        // is built from that intent, so it gets the same extras that MainActivity put in.
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        // setup() and visible() give the activity a laid-out list, which click needs before it can
        // create rows and tap them.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().visible().get();
    }

    /** Taps the row of the preference. */
    static Preference click(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        // Walks the adapter instead of calling findPreference, so the tap goes through the list
        // just as a finger would, with the row view the adapter builds.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Items that aren't Preferences, or have no key, are skipped by this test.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                Host.idle();
                // The Preference is returned so a caller can reach its dialog, as the start folder
                // test does with the edit box.
                return (Preference) item;
            }
        }
        // An unknown or missing key fails the test and names the key.
        throw new AssertionError("no preference " + key);
    }

    /** The view of the row of the file, by id. */
    static <T extends android.view.View> T row(MainActivity activity, String name, int id) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The file's position in Host.rows is used as a child index. This holds while the list
        // starts at its first row and the row is on screen. The unchecked cast lets each caller
        // pick the view type.
        return (T) list.getChildAt(Host.rows(activity).indexOf(name)).findViewById(id);
    }

    static int icon(MainActivity activity, String name) {
        // The resource id the row's type icon was made from. The tests read -1 as a drawable that
        // came from no resource, which is the thumbnail.
        return Shadows.shadowOf(((ImageView) row(activity, name, R.id.entry_type_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theDisplaySwitchesChangeTheNextList() throws Exception {
        File root = tmp.newFolder("home");
        new File(root, "b-folder").mkdir();
        // Each file holds one byte, so the size column reads "1 B".
        for (String name : new String[]{"a.txt", ".hidden", "c.png"}) {
            Files.write(new File(root, name).toPath(), "x".getBytes());
        }
        ActivityController<MainActivity> controller = BookmarksTest.startController(root.getPath());
        MainActivity activity = controller.get();
        // With the defaults, folders come first and ".hidden" is left out.
        assertEquals(Arrays.asList("b-folder", "a.txt", "c.png"), Host.rows(activity));
        MainActivity first = activity;
        // The thumbnail comes in later, so this waits for it. first is a final copy because
        // activity is reassigned further down and the lambda needs a fixed value.
        Host.waitFor(() -> icon(first, "c.png") == -1); // the thumbnail
        assertEquals(-1, icon(activity, "c.png"));
        // By default the size is followed by a date part after the "  |  " separator.
        assertTrue(((TextView) row(activity, "a.txt", R.id.row_details)).getText().toString().startsWith("1 B  |  "));
        assertEquals(1, ((TextView) row(activity, "a.txt", R.id.row_title)).getMaxLines());
        assertEquals(R.drawable.ic_text_dark, icon(activity, "a.txt"));

        SettingsActivity settings = openSettings(activity);
        // Each click flips one switch away from its default: six switches in all.
        for (String key : new String[]{"directory_first", "show_hidden_files", "show_date_time", "wrap_file_names", "dark_theme", "show_thumbnails"}) {
            click(settings, key);
        }
        // Back closes the settings. The pause and resume of the same controller then makes the
        // still-open MainActivity list the folder again.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        controller.pause().resume();
        Host.waitForList(activity);
        // Only the order is checked on the resumed activity: the hidden file is now shown, folders
        // no longer come first, and the order is by name.
        assertEquals(Arrays.asList(".hidden", "a.txt", "b-folder", "c.png"), Host.rows(activity));

        // The icon, details and wrap checks run on a newly started MainActivity.
        activity = Host.startMain(root.getPath());
        // About half a second (25 × 20 ms) of idling gives any thumbnail work time to finish. The
        // plain image icon then shows that thumbnails are off, and not that a thumbnail is still
        // loading.
        for (int i = 0; i < 25; i++) {
            Host.idle();
            Thread.sleep(20);
        }
        assertEquals(R.drawable.ic_image, icon(activity, "c.png"));
        assertEquals("1 B", ((TextView) row(activity, "a.txt", R.id.row_details)).getText().toString());
        assertTrue(((TextView) row(activity, "a.txt", R.id.row_title)).getMaxLines() > 1);
        assertEquals(R.drawable.ic_text, icon(activity, "a.txt"));
    }

    @Test
    public void withoutViewerAndExtractorImagesAndArchivesGoToOtherApps() throws Exception {
        File root = tmp.newFolder("home");
        // Both files hold only zeros, so the MIME types checked below can only come from the file
        // names.
        Files.write(new File(root, "a.png").toPath(), new byte[10]);
        Files.write(new File(root, "b.zip").toPath(), new byte[10]);
        MainActivity activity = Host.startMain(root.getPath());
        SettingsActivity settings = openSettings(activity);
        // Each click turns off the app's own image viewer and archive extraction, so a tap has to
        // start another app.
        click(settings, "image_viewer");
        click(settings, "extract_archives");

        BrowseTest.tap(activity, "a.png");
        assertEquals("image/png", Shadows.shadowOf(activity).getNextStartedActivity().getType());
        BrowseTest.tap(activity, "b.zip");
        assertEquals("application/zip", Shadows.shadowOf(activity).getNextStartedActivity().getType());
    }

    @Test
    public void theStartFolderOpensWhenNoneIsAsked() throws Exception {
        File start = tmp.newFolder("start");
        Files.write(new File(start, "here.txt").toPath(), "x".getBytes());
        SettingsActivity settings = openSettings(Host.startMain(tmp.newFolder("home").getPath()));
        // click opens the edit dialog; the path is typed into it and confirmed with the positive
        // button.
        EditTextPreference folder = (EditTextPreference) click(settings, "start_folder");
        folder.getEditText().setText(start.getPath());
        ((AlertDialog) folder.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Once confirmed, the summary shows the chosen path.
        assertEquals(start.getPath(), folder.getSummary());

        // Built with no EXTRA_PATH extra, so the list shown must come from the start folder
        // setting.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        Host.waitForList(activity);
        assertEquals(Arrays.asList("here.txt"), Host.rows(activity));
    }

    @Test
    public void withoutTheShareSignatureASharedFileCarriesNoText() throws Exception {
        File root = tmp.newFolder("home");
        Files.write(new File(root, "a.txt").toPath(), "x".getBytes());
        MainActivity activity = Host.startMain(root.getPath());
        // Turns the signature off before anything is shared.
        click(openSettings(activity), "share_signature");

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // A long press on row 0 starts the selection mode, and its share action acts on that file.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Host.actionMode(activity.getListFragment()).getMenu().performIdentifierAction(R.id.share, 0);
        // The started intent is a chooser, and the actual send intent sits inside it as
        // EXTRA_INTENT.
        Intent send = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("a.txt", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text extra is still present, but empty.
        assertEquals("", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void leavingTheAppTrimsTheCacheToTheChosenSize() throws Exception {
        ActivityController<MainActivity> controller = BookmarksTest.startController(tmp.newFolder("home").getPath());
        SettingsActivity settings = openSettings(controller.get());
        click(settings, "max_cache_size");
        // click only opens the list dialog; the first entry is then picked from the dialog's own
        // list.
        AlertDialog sizes = (AlertDialog) ((android.preference.ListPreference) settings.findPreference("max_cache_size")).getDialog();
        sizes.getListView().performItemClick(null, 0, 0);
        Host.idle();

        File cache = ContextCompat.getExternalCacheDirs(settings)[0];
        try (RandomAccessFile big = new RandomAccessFile(new File(cache, "big.bin"), "rw")) {
            // setLength makes a 60 MiB file (60 << 20 = 62,914,560 bytes) without writing its
            // bytes.
            big.setLength(60L << 20);
        }
        Files.write(new File(cache, "small.bin").toPath(), new byte[1024]);
        // Pending services run first, so the ones started by leaving the app are the ones that run
        // after destroy.
        Host.runServices();
        // finish() comes before the lifecycle calls, so the activity ends as a real exit and not
        // as a configuration change.
        controller.get().finish();
        controller.pause().stop().destroy();
        Host.runServices();

        // The trim removes the large file and keeps the 1 KiB one.
        assertFalse(new File(cache, "big.bin").exists());
        assertTrue(new File(cache, "small.bin").exists());
    }

    @Test
    public void clearCacheEmptiesTheCacheFoldersAndClearHistoryTheSuggestions() throws Exception {
        SettingsActivity settings = openSettings(Host.startMain(tmp.newFolder("home").getPath()));
        File cache = ContextCompat.getExternalCacheDirs(settings)[0];
        new File(cache, "dropbox").mkdirs();
        Files.write(new File(cache, "dropbox/photo.jpg").toPath(), new byte[10]);
        Files.write(new File(cache, "thumb.png").toPath(), new byte[10]);
        // Services that were already pending run here, so the list returned after the click holds
        // the clear-cache run.
        Host.runServices();

        click(settings, "clear_cache");
        assertEquals(settings.getString(R.string.toast_cache_cleared), ShadowToast.getTextOfLatestToast());
        List<Intent> ran = Host.runServices();
        // The first service that ran after the click was asked to delete everything, not just to
        // trim.
        assertTrue(ran.get(0).getBooleanExtra("com.garberix.filemanager.services.ClearCacheService.EXTRA_DELETE_ALL", false));
        assertFalse(new File(cache, "thumb.png").exists());
        // Files inside subfolders of the cache go too.
        assertFalse(new File(cache, "dropbox/photo.jpg").exists());

        new SearchRecentSuggestions(settings, "com.garberix.filemanager.providers.SuggestionProvider", 1).saveRecentQuery("holiday", null);
        Uri suggestions = Uri.parse("content://com.garberix.filemanager.providers.SuggestionProvider/suggestions");
        // saveRecentQuery stores the query off the calling thread, so this waits until the
        // provider returns one row.
        Host.waitFor(() -> count(settings, suggestions) == 1);
        click(settings, "clear_history");
        assertEquals(settings.getString(R.string.toast_history_removed), ShadowToast.getTextOfLatestToast());
        // Clearing the history is checked with no wait, right after the toast.
        assertEquals(0, count(settings, suggestions));
    }

    static int count(SettingsActivity settings, Uri uri) {
        // Queries every row of the URI; try-with-resources closes the cursor once it has been
        // counted.
        try (Cursor cursor = settings.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
