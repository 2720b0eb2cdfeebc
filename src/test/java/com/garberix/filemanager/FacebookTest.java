/*
 * Signs in to the Facebook account, whose albums are folders under a temporary directory, and then
 * browses them. setUp makes one album holding two generated PNG images, gives it a fixed
 * modification time and starts MainActivity on a home folder with x.txt. The tests check what the
 * list shows and that write actions are withheld. They also cover sharing a photo through a
 * download, and that removing the bookmark clears the login.
 */
package com.garberix.filemanager;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.facebook.AccessToken;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Cloud cloud;
    MainActivity a;
    File album;

    @Before
    public void setUp() throws Exception {
        cloud = new Cloud(tmp);
        album = new File(cloud.facebook, "Holidays");
        album.mkdir();
        Cloud.png(new File(album, "beach.png"));
        Cloud.png(new File(album, "sun.png"));
        // A fixed time makes the album's expected date independent of when the test runs.
        album.setLastModified(1500000000000L);
        File home = tmp.newFolder("home");
        Files.write(new File(home, "x.txt").toPath(), "x".getBytes());
        a = Host.startMain(home.getPath());
        Cloud.signIn(a, Cloud.FACEBOOK);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void signsInAndListsAlbumsAndPhotosReadOnly() throws Exception {
        assertEquals("Local User", Cloud.account(a, "facebook://").getName());
        // Copying x.txt first puts a paste in progress, so the paste bar would appear if the album
        // accepted writes.
        assertTrue(Cloud.action(a, "x.txt", R.id.copy));

        Cloud.open(a, "facebook://");
        assertEquals("Facebook", a.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Holidays"), Host.rows(a));
        assertTrue(Cloud.details(a, "Holidays"), Cloud.details(a, "Holidays").startsWith(Cloud.date(a, 1500000000000L)));

        Cloud.click(a, "Holidays");
        List<String> photos = Host.rows(a);
        assertEquals(2, photos.size());
        String date = Cloud.date(a, new File(album, "beach.png").lastModified());
        for (String photo : photos) {
            // Photos are listed with a .jpg name whatever the album file's own extension.
            assertTrue(photo, photo.endsWith(".jpg"));
            assertTrue(Cloud.details(a, photo), Cloud.details(a, photo).startsWith("2.93 KB  |  " + date));
            assertTrue(Cloud.thumbnailShown(a, photo));
        }

        // Nothing can be written here.
        assertEquals(View.GONE, a.findViewById(R.id.paste_mode).getVisibility());
        assertFalse(Shadows.shadowOf(a).getOptionsMenu().findItem(R.id.action_new_folder).isVisible());
        // Each write action is absent from the selection menu for a photo, so Cloud.action returns
        // false every time.
        for (int action : new int[]{R.id.delete, R.id.rename, R.id.cut, R.id.share_link}) {
            assertFalse(Cloud.action(a, photos.get(0), action));
        }
    }

    @Test
    public void sharesAPhotoOnceDownloaded() throws Exception {
        Cloud.open(a, "facebook://");
        Cloud.click(a, "Holidays");
        String photo = Host.rows(a).get(0);
        assertTrue(Cloud.action(a, photo, R.id.share));
        // Sharing a remote photo first downloads it, which shows the download dialog until the
        // services run.
        assertNotNull(Cloud.dialog(a, "downloading_file_dialog"));
        Host.runServices();
        Intent send = Shadows.shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream is the provider's document for the downloaded copy (both photos are alike).
        File copy = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        assertTrue(copy.getPath().startsWith(a.getExternalCacheDir().getPath()));
        assertArrayEquals(Files.readAllBytes(new File(album, "beach.png").toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void removingTheAccountLogsOut() throws Exception {
        // The sign-in in setUp left a current access token.
        assertNotNull(AccessToken.getCurrentAccessToken());
        Cloud.remove(a, "facebook://");
        assertEquals(-1, Cloud.bookmark(a, "facebook://"));
        // Removing the bookmark clears the token, so the account is logged out as well as gone
        // from the drawer.
        assertNull(AccessToken.getCurrentAccessToken());
    }
}
