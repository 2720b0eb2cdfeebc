/*
 * Covers three selection actions in MainActivity: the properties dialog, sharing through a
 * chooser, and setting an image as wallpaper. properties clears any earlier selection,
 * long-presses the rows, picks the action and waits until the chosen text line has content. Share
 * tests read the chooser intent the activity started and compare its streams with content URIs
 * built by document. The wallpaper test runs the service on a worker thread while the main looper
 * turns.
 */
package com.garberix.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.garberix.filemanager.services.SetWallpaperService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PropertiesShareTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static AlertDialog properties(MainActivity activity, int line, String... rows) throws Exception {
        // Ends the selection left by the previous call so the new rows are not added to it.
        activity.getListFragment().finishSelection();
        Ops.select(activity, rows);
        Ops.action(activity, R.id.properties);
        AlertDialog dialog = Ops.dialog(activity, "file_info_dialog");
        // Waits on the line the caller names because it is filled after the dialog appears. For a
        // folder that line first shows the calculating text, which already counts as content.
        Host.waitFor(() -> Ops.text(dialog, line).length() > 0);
        return dialog;
    }

    @Test
    public void showsSizeAndMd5OfAFileTheSizeOfAFolderAndTheTotalOfSeveral() throws Exception {
        File root = tmp.newFolder("home");
        Ops.write(new File(root, "a.txt"), "aaaa");
        Ops.write(new File(root, "dir/x/y.txt"), "yyy");
        Ops.write(new File(root, "dir/z.txt"), "zz");
        MainActivity activity = Host.startMain(root.getPath());

        AlertDialog file = properties(activity, R.id.md5, "a.txt");
        Host.runServices();
        assertEquals("a.txt", Shadows.shadowOf(file).getTitle());
        // Sizes read as bytes with a B suffix; a.txt holds four characters.
        assertEquals("4 B", Ops.text(file, R.id.size));
        // The expected MD5 hex digest of the four bytes aaaa.
        assertEquals("74b87337454200d4d33f80c4663dc5e5", Ops.text(file, R.id.md5));
        Ops.click(file, AlertDialog.BUTTON_POSITIVE);

        AlertDialog folder = properties(activity, R.id.size, "dir");
        // A folder's size is computed by a started service, so the line keeps the calculating text
        // until runServices runs it.
        assertEquals(activity.getString(R.string.calculating), Ops.text(folder, R.id.size));
        Host.runServices();
        // Sum over the nested files: 3 bytes in dir/x/y.txt plus 2 in dir/z.txt gives 5.
        assertEquals("5 B", Ops.text(folder, R.id.size));
        assertEquals(activity.getString(R.string.msg_folder), Ops.text(folder, R.id.type));
        Ops.click(folder, AlertDialog.BUTTON_POSITIVE);

        AlertDialog several = properties(activity, R.id.size, "dir", "a.txt");
        assertEquals(activity.getString(R.string.items_count, 2), Shadows.shadowOf(several).getTitle());
        // For several items the size is their total: 5 from dir plus 4 from a.txt gives 9 B.
        assertEquals("9 B", Ops.text(several, R.id.size));
    }

    static Intent shared(MainActivity activity) {
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in its EXTRA_INTENT extra.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static Uri document(File file) {
        // The document id is the file's absolute path, URI-encoded, under the provider's document
        // path.
        return Uri.parse("content://com.garberix.filemanager/document/" + Uri.encode(file.getPath()));
    }

    @Test
    public void sharesOneFileAndSeveralThroughTheDocumentProvider() throws Exception {
        File root = tmp.newFolder("home");
        File a = new File(root, "a.txt"), b = new File(root, "b.txt");
        Ops.write(a, "a");
        Ops.write(b, "b");
        MainActivity activity = Host.startMain(root.getPath());

        Ops.select(activity, "a.txt");
        Ops.action(activity, R.id.share);
        Intent one = shared(activity);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals(document(a), one.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("text/plain", one.getType());

        activity.getListFragment().finishSelection();
        Ops.select(activity, "a.txt", "b.txt");
        Ops.action(activity, R.id.share);
        // The multi-file share is read only after runServices, which the single-file case above
        // did without.
        Host.runServices();
        Intent several = shared(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        List<Uri> streams = several.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Streams follow selection order.
        assertEquals(Arrays.asList(document(a), document(b)), streams);
    }

    @Test
    public void setsAnImageAsWallpaper() throws Exception {
        File root = tmp.newFolder("home");
        // An 8 by 6 PNG with one red pixel; only the width is checked on the wallpaper set from
        // it.
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        image.setRGB(2, 3, 0xff0000);
        ImageIO.write(image, "png", new File(root, "pic.png"));
        MainActivity activity = Host.startMain(root.getPath());
        // Runs the services queued while starting, so the next started service taken below is the
        // wallpaper one.
        Host.runServices();
        Ops.select(activity, "pic.png");
        Ops.action(activity, R.id.set_as_wallpaper);

        // The service waits for Glide's decode, which a device runs off the main thread.
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SetWallpaperService.class.getName(), intent.getComponent().getClassName());
        SetWallpaperService service = Robolectric.buildIntentService(SetWallpaperService.class, intent).create().get();
        Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent)));
        worker.start();
        // Turns the main looper and waits 20 ms, in a loop, until the worker ends, so work posted
        // to the main thread can reach the waiting service; a plain join would leave that work
        // unrun.
        while (worker.isAlive()) {
            Host.idle();
            worker.join(20);
        }
        Host.idle();

        // The shadow keeps the bitmap set as the system wallpaper.
        Bitmap wallpaper = Shadows.shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertNotNull(wallpaper);
        assertEquals(8, wallpaper.getWidth());
        assertEquals(activity.getString(R.string.wallpaper_set),
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
    }
}
