/*
 * Robolectric tests of the image viewer opened from a folder listing: which files it pages through
 * and in what order, its menu actions, deleting an image, and how the first image is scaled. Each
 * test builds a folder in a temporary directory and starts MainActivity on it. It then taps a file
 * name and builds ScreenshotsActivity from the intent that the tap recorded. The viewer's page
 * list is read by reflection from its private files field, and checks wait on that list until
 * pages appear.
 */
package com.garberix.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.garberix.filemanager.activities.ScreenshotsActivity;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.view.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by whichever setup ran last, so tests can build paths to the files under it.
     */
    File folder;

    /** Three images of other sizes and a text file; the folder is sorted by size. */
    MainActivity startOnImages() throws Exception {
        folder = tmp.newFolder("pics");
        // The sizes 300, 10, 5000 and 20 bytes sort ascending as b.jpg, notes.txt, a.png, c.png,
        // which is the row order the first test asserts.
        Files.write(new File(folder, "a.png").toPath(), new byte[300]);
        Files.write(new File(folder, "b.jpg").toPath(), new byte[10]);
        Files.write(new File(folder, "c.png").toPath(), new byte[5000]);
        Files.write(new File(folder, "notes.txt").toPath(), new byte[20]);
        // Sort mode 1 is stored per folder, keyed by the folder's path, before the activity
        // starts, so the first listing already uses it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("sort_mode:" + folder.getPath(), 1).commit();
        return Host.startMain(folder.getPath());
    }

    static ScreenshotsActivity open(MainActivity activity, String name) {
        BrowseTest.tap(activity, name);
        // The tap only records an intent and nothing is launched, so the viewer is built from that
        // intent here.
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        ScreenshotsActivity viewer = Robolectric.buildActivity(ScreenshotsActivity.class, intent).setup().visible().get();
        // Pages arrive after setup, so wait until at least one is present.
        Host.waitFor(() -> pages(viewer).size() > 0);
        return viewer;
    }

    /** The names of the viewer's pages. */
    static List<String> pages(ScreenshotsActivity viewer) {
        try {
            // Reads the private files list. Any reflection failure becomes an unchecked exception,
            // so callers and lambdas need no throws clause.
            java.lang.reflect.Field field = ScreenshotsActivity.class.getDeclaredField("files");
            field.setAccessible(true);
            List<String> names = new ArrayList<>();
            for (Object file : (List<?>) field.get(viewer)) names.add(((IFile) file).getName());
            return names;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void pagesThroughTheFoldersImagesInTheFoldersOrder() throws Exception {
        MainActivity activity = startOnImages();
        assertEquals(Arrays.asList("b.jpg", "notes.txt", "a.png", "c.png"), Host.rows(activity));

        ScreenshotsActivity viewer = open(activity, "a.png");
        // notes.txt is left out while the images keep the folder's size order, which puts a.png at
        // index 1.
        assertEquals(Arrays.asList("b.jpg", "a.png", "c.png"), pages(viewer));
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.screenshot_pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("a.png", viewer.getSupportActionBar().getTitle());

        // Passing false jumps without smooth scrolling, and the title already follows the new
        // page.
        pager.setCurrentItem(2, false);
        assertEquals("c.png", viewer.getSupportActionBar().getTitle());
    }

    @Test
    public void itsMenuSharesOpensWithSetsAsWallpaperCopiesAndCuts() throws Exception {
        ScreenshotsActivity viewer = open(startOnImages(), "c.png");
        ShadowActivity shadow = Shadows.shadowOf(viewer);
        String path = new File(folder, "c.png").getPath();

        shadow.clickMenuItem(R.id.menu_share);
        // Sharing goes through a chooser, and the actual send intent is carried as its
        // EXTRA_INTENT.
        Intent send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("c.png", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        shadow.clickMenuItem(R.id.menu_open_with);
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        assertEquals(path, view.getData().getPath());

        Host.runServices();
        shadow.clickMenuItem(R.id.menu_set_wallpaper);
        // Setting the wallpaper starts a service rather than an activity, and the file path is
        // passed to it as an extra.
        Intent wallpaper = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.garberix.filemanager.services.SetWallpaperService", wallpaper.getComponent().getClassName());
        assertEquals(path, wallpaper.getStringExtra("com.garberix.filemanager.services.EXTRA_FILE"));

        CleanApp app = (CleanApp) viewer.getApplication();
        shadow.clickMenuItem(R.id.menu_copy);
        // Copy puts only this image's path on the app-wide clipboard, with cut mode off.
        assertEquals(Collections.singletonList(path), app.getClipboardFiles());
        assertFalse(app.isCut());

        shadow.clickMenuItem(R.id.menu_cut);
        // Idling comes before the fragment lookup, because committed dialog fragments appear only
        // once the main thread runs.
        Host.idle();
        assertEquals(Collections.singletonList(path), app.getClipboardFiles());
        assertTrue(app.isCut());
        assertNotNull(viewer.getSupportFragmentManager().findFragmentByTag("cut_info_dialog"));
    }

    @Test
    public void deletingAnImageShowsItsNeighbour() throws Exception {
        ScreenshotsActivity viewer = open(startOnImages(), "a.png");
        Host.runServices();

        Shadows.shadowOf(viewer).clickMenuItem(R.id.menu_delete);
        Host.idle();
        // The delete confirmation is a dialog fragment, and its positive button confirms the
        // deletion.
        DialogFragment dialog = (DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag("delete_files_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Host.runServices();
        // Wait for the page list to shrink from three to two before checking the result.
        Host.waitFor(() -> pages(viewer).size() == 2);

        assertFalse(new File(folder, "a.png").exists());
        // Deleting index 1 of [b.jpg, a.png, c.png] leaves [b.jpg, c.png]. Index 1 now holds
        // c.png, which becomes the title.
        assertEquals(Arrays.asList("b.jpg", "c.png"), pages(viewer));
        assertEquals("c.png", viewer.getSupportActionBar().getTitle());
    }

    /**
     * Native graphics mode decodes the PNG to its real size, and the qualifiers fix a 360×640 dp
     * xhdpi screen.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theFirstImageOpenedIsDrawnInItsOwnProportions() throws Exception {
        folder = tmp.newFolder("tall");
        try (FileOutputStream out = new FileOutputStream(new File(folder, "tall.png"))) {
            // A 90×120 portrait bitmap, written out as a PNG file for the viewer to decode.
            Bitmap.createBitmap(90, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ScreenshotsActivity viewer = open(Host.startMain(folder.getPath()), "tall.png");
        TouchImageView image = (TouchImageView) viewer.findViewById(R.id.screenshot_image);
        Host.waitFor(() -> image.getVisibility() == View.VISIBLE);

        // The drawable's intrinsic bounds, mapped through the image matrix, give the drawn
        // rectangle. Equal scaling on both axes keeps 90/120 = 0.75 within 0.01.
        RectF drawn = new RectF(0, 0, image.getDrawable().getIntrinsicWidth(), image.getDrawable().getIntrinsicHeight());
        image.getImageMatrix().mapRect(drawn);
        assertEquals(90 / 120f, drawn.width() / drawn.height(), 0.01f);
    }
}
