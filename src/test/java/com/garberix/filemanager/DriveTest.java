/*
 * Signs in to the local Drive server that Cloud starts, then lists, shares and uploads files
 * through the app's screens. setUp seeds the account folder, starts MainActivity on an empty home
 * folder, signs in and opens the Drive bookmark, so each test begins on the Drive listing.
 * tearDown stops the server that Cloud started.
 */
package com.garberix.filemanager;

import static org.junit.Assert.*;

import android.content.Intent;

import com.garberix.filemanager.adapters.Bookmark;
import com.garberix.filemanager.services.PasteService;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Cloud cloud;
    MainActivity a;
    File home;

    @Before
    public void setUp() throws Exception {
        cloud = new Cloud(tmp);
        new File(cloud.drive, "Projects").mkdir();
        Files.write(new File(cloud.drive, "d.txt").toPath(), "drive text".getBytes());
        // The Google document's content is just a few PDF header bytes. Only its name and listing
        // matter here.
        Files.write(new File(cloud.drive, "report.gdoc").toPath(), "%PDF-1.4".getBytes());
        Cloud.png(new File(cloud.drive, "pic.png"));
        home = tmp.newFolder("home");
        a = Host.startMain(home.getPath());
        Cloud.signIn(a, Cloud.DRIVE);
        Cloud.open(a, "drive://");
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void signsInAndListsTheDriveWithThumbnailsAndFreeSpace() {
        Bookmark account = Cloud.account(a, "drive://");
        assertEquals("user@localhost", account.getName());
        // Formatting the free-space string with empty arguments and trimming it leaves the fixed
        // wording, whatever the numbers turn out to be.
        assertTrue(account.getDetail(a), account.getDetail(a).contains(a.getString(R.string.gdrive_bookmark_name_space_left, "", "").trim()));

        assertEquals("user@localhost", a.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Projects", "d.txt", "pic.png", "report.gdoc"), Host.rows(a));
        String date = Cloud.date(a, new File(cloud.drive, "d.txt").lastModified());
        // "drive text" is 10 bytes, hence the leading "10 B".
        assertTrue(Cloud.details(a, "d.txt"), Cloud.details(a, "d.txt").startsWith("10 B  |  " + date));
        assertEquals(a.getString(R.string.google_docs_file), Cloud.details(a, "report.gdoc"));
        assertTrue(Cloud.thumbnailShown(a, "pic.png"));
    }

    @Test
    public void sharesTheServersLinkAndOpensGoogleDocsInTheBrowser() throws Exception {
        assertTrue(Cloud.action(a, "d.txt", R.id.share_link));
        Host.waitFor(() -> Cloud.dialog(a, "share_link_dialog") == null);
        Intent send = Shadows.shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is split on newlines, and its second line must be the link into the
        // server's root URL.
        String link = text.split("\n")[1];
        assertTrue(text, link.startsWith(cloud.driveServer.getRootUrl()));
        assertTrue(text.endsWith("https://play.google.com/store/apps/details?id=com.garberix.filemanager"));

        // Google documents have no file to link to; they open in the browser.
        assertFalse(Cloud.action(a, "report.gdoc", R.id.share_link));
        // The failed action leaves a selection open, and it has to end before a plain tap opens
        // the file.
        a.getListFragment().finishSelection();
        Cloud.click(a, "report.gdoc");
        assertTrue(Shadows.shadowOf(a).getNextStartedActivity().getData().toString().startsWith("https://docs.google.com/"));
    }

    @Test
    public void uploadsPastedFilesWithProgressAndCutsFromTheDevice() throws Exception {
        byte[] data = new byte[600 * 1024];
        // Seed 1 makes the 600 KiB of random content the same on every run.
        new Random(1).nextBytes(data);
        Files.write(new File(home, "big.bin").toPath(), data);
        Files.write(new File(home, "small.txt").toPath(), "small".getBytes());
        Progress progress = new Progress();

        a.openPath(home.getPath());
        Host.waitForList(a);
        assertTrue(Cloud.action(a, "big.bin", R.id.copy));
        Cloud.open(a, "drive://");
        // Progress is registered only around the paste, so it records just that upload's updates.
        EventBus.getDefault().register(progress);
        Cloud.paste(a);
        EventBus.getDefault().unregister(progress);
        assertArrayEquals(data, Files.readAllBytes(new File(cloud.drive, "big.bin").toPath()));
        assertTrue(Host.rows(a).contains("big.bin"));
        assertEquals(Arrays.asList(0, 43, 85, 100), progress.percents);

        a.openPath(home.getPath());
        Host.waitForList(a);
        assertTrue(Cloud.action(a, "small.txt", R.id.cut));
        Cloud.open(a, "drive://");
        Cloud.paste(a);
        assertArrayEquals("small".getBytes(), Files.readAllBytes(new File(cloud.drive, "small.txt").toPath()));
        // A cut removes the device source once uploaded, while the earlier copy leaves big.bin in
        // place.
        assertFalse(new File(home, "small.txt").exists());
        assertTrue(new File(home, "big.bin").exists());
    }

    /**
     * EventBus delivers PasteService.EventUpdate to onEvent by that method name. The class and the
     * method are public so the bus can reach them.
     */
    public static class Progress {
        final List<Integer> percents = new ArrayList<>();

        public void onEvent(PasteService.EventUpdate update) {
            percents.add(update.percent);
        }
    }
}
