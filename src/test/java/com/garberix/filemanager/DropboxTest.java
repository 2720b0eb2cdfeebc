/*
 * Works a signed-in Dropbox account whose files live in a temporary folder. setUp seeds a folder,
 * a text file and an image, starts MainActivity on an empty home folder, signs in and opens the
 * Dropbox bookmark. The tests cover the listing, searching, opening through a download, setting a
 * wallpaper, and making, renaming, deleting and cutting files. Changes are checked against the
 * folder on disk as well as the rows shown, and tearDown stops the server that Cloud started.
 */
package com.garberix.filemanager;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.garberix.filemanager.activities.SearchActivity;
import com.garberix.filemanager.adapters.Bookmark;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Cloud cloud;
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        cloud = new Cloud(tmp);
        new File(cloud.dropbox, "Photos").mkdir();
        Files.write(new File(cloud.dropbox, "a.txt").toPath(), "dropbox text".getBytes());
        Cloud.png(new File(cloud.dropbox, "pic.png"));
        a = Host.startMain(tmp.newFolder("home").getPath());
        Cloud.signIn(a, Cloud.DROPBOX);
        Cloud.open(a, "dropbox://");
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void signsInAndListsTheAccountWithSizesDatesThumbnailsAndFreeSpace() {
        Bookmark account = Cloud.account(a, "dropbox://");
        assertEquals("dropbox", account.getName());
        // An empty-argument format, trimmed, leaves only the fixed words of the free-space detail,
        // so any amount matches.
        assertTrue(account.getDetail(a), account.getDetail(a).contains(a.getString(R.string.longpath_available, "", "").trim()));

        assertEquals("Dropbox", a.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Photos", "a.txt", "pic.png"), Host.rows(a));
        String date = Cloud.date(a, new File(cloud.dropbox, "a.txt").lastModified());
        // "dropbox text" is 12 bytes, so the file's details open with "12 B", then the separator
        // and the date.
        assertTrue(Cloud.details(a, "a.txt"), Cloud.details(a, "a.txt").startsWith("12 B  |  " + date));
        // A folder's details carry no size, so they begin with the date itself.
        assertTrue(Cloud.details(a, "Photos").startsWith(date));
        assertTrue(Cloud.thumbnailShown(a, "pic.png"));

        // A search started from inside the account names the location in the SearchActivity's
        // subtitle.
        a.search("pic");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, Shadows.shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals(a.getString(R.string.search_in_folder2, "Dropbox"), search.getSupportActionBar().getSubtitle());
    }

    @Test
    public void opensAFileThroughADownloadThenFromItsCopyAndGivesTheWallpaperServiceACopy() throws Exception {
        Cloud.click(a, "a.txt");
        // The first open of a cloud file shows a download dialog, which closes once the queued
        // services have run.
        assertNotNull(Cloud.dialog(a, "downloading_file_dialog"));
        Host.runServices();
        assertNull(Cloud.dialog(a, "downloading_file_dialog"));
        Intent view = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The downloaded copy lives under the external cache and holds the same bytes as the
        // account's file.
        assertTrue(view.getData().getPath().startsWith(a.getExternalCacheDir().getPath()));
        assertArrayEquals("dropbox text".getBytes(), Files.readAllBytes(new File(view.getData().getPath()).toPath()));

        Cloud.click(a, "a.txt");
        // A second open finds the cached copy, so no download dialog appears and the same URI is
        // viewed again.
        assertNull(Cloud.dialog(a, "downloading_file_dialog"));
        assertEquals(view.getData(), Shadows.shadowOf(a).getNextStartedActivity().getData());

        assertTrue(Cloud.action(a, "pic.png", R.id.set_as_wallpaper));
        List<Intent> started = Host.runServices();
        // The wallpaper service is the last one started. It is handed a local copy whose bytes
        // must match the account's image.
        Intent wallpaper = started.get(started.size() - 1);
        assertTrue(wallpaper.getComponent().getClassName().endsWith(".SetWallpaperService"));
        File image = new File(wallpaper.getStringExtra("com.garberix.filemanager.services.EXTRA_FILE"));
        assertArrayEquals(Files.readAllBytes(new File(cloud.dropbox, "pic.png").toPath()), Files.readAllBytes(image.toPath()));
    }

    @Test
    public void makesRenamesAndDeletesAndCutsToTheDevice() throws Exception {
        // An empty name is refused with a toast, and nothing is created.
        newFolder("");
        assertEquals(a.getString(R.string.please_give_folder_name), ShadowToast.getTextOfLatestToast());
        newFolder("New");
        assertTrue(new File(cloud.dropbox, "New").isDirectory());
        assertTrue(Host.rows(a).contains("New"));

        assertTrue(Cloud.action(a, "pic.png", R.id.rename));
        Dialog rename = Cloud.dialog(a, "rename_dialog");
        // The rename dialog's name field turns visible only after loading, so the text is set
        // after this wait.
        Host.waitFor(() -> rename.findViewById(R.id.name).getVisibility() == View.VISIBLE);
        ((EditText) rename.findViewById(R.id.name)).setText("photo.png");
        ((AlertDialog) rename).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> Cloud.dialog(a, "rename_dialog") == null);
        Host.waitForList(a);
        assertTrue(new File(cloud.dropbox, "photo.png").isFile());
        assertTrue(Host.rows(a).contains("photo.png"));

        assertTrue(Cloud.action(a, "photo.png", R.id.delete));
        ((AlertDialog) Cloud.dialog(a, "delete_files_dialog")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delete runs in the queued services, and only then is the list refreshed.
        Host.runServices();
        Host.waitForList(a);
        assertFalse(new File(cloud.dropbox, "photo.png").exists());
        assertFalse(Host.rows(a).contains("photo.png"));

        assertTrue(Cloud.action(a, "a.txt", R.id.cut));
        // This is the same home folder that setUp created, rebuilt from the temporary root.
        File home = new File(tmp.getRoot(), "home");
        a.openPath(home.getPath());
        Host.waitForList(a);
        Cloud.paste(a);
        assertArrayEquals("dropbox text".getBytes(), Files.readAllBytes(new File(home, "a.txt").toPath()));
        // The cut pastes the file onto the device and removes it from the account.
        assertFalse(new File(cloud.dropbox, "a.txt").exists());
    }

    /**
     * Creates a folder through the options menu's dialog. Idling and running the services carry
     * the creation through before the list reloads.
     */
    void newFolder(String name) {
        Shadows.shadowOf(a).clickMenuItem(R.id.action_new_folder);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Shadows.shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Host.runServices();
        Host.waitForList(a);
    }
}
