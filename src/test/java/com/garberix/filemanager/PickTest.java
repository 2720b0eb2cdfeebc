/*
 * Checks MainActivity when another app starts it with GET_CONTENT or PICK. pick writes two files
 * into external storage, starts the activity on that folder, taps one row and asserts that the
 * activity finishes. It then returns the shadow holding the result code and intent, which the
 * tests read for the document URI, the granted flag and the title extra.
 */
package com.garberix.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PickTest {

    @Test
    public void getContentReturnsTheTappedFileAndFinishes() throws Exception {
        // The result is a document URI built from the provider authority and the file's absolute
        // path. Reading it through the provider gives back the bytes written, la.
        ShadowActivity caller = pick(Intent.ACTION_GET_CONTENT, "song.mp3");
        assertEquals(Activity.RESULT_OK, caller.getResultCode());
        Intent result = caller.getResultIntent();
        assertEquals(DocumentsContract.buildDocumentUri("com.garberix.filemanager",
                new File(Environment.getExternalStorageDirectory(), "song.mp3").getPath()), result.getData());
        // assertEquals on the whole flag set means the read grant is the only flag.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, result.getFlags());
        assertEquals("song.mp3", result.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("la", StorageAccessTest.read(result.getData()));
    }

    @Test
    public void pickReturnsAnImageRatherThanOpeningTheViewer() throws Exception {
        // Under PICK an image tap returns a result and finishes instead of opening a viewer.
        ShadowActivity caller = pick(Intent.ACTION_PICK, "photo.jpg");
        assertEquals(Activity.RESULT_OK, caller.getResultCode());
        assertEquals("photo.jpg", caller.getResultIntent().getStringExtra(Intent.EXTRA_TITLE));
    }

    /**
     * Another app starts MainActivity to pick (it opens on the start folder); the user taps a file.
     */
    static ShadowActivity pick(String action, String name) throws Exception {
        File start = Environment.getExternalStorageDirectory();
        StorageAccessTest.write(new File(start, "photo.jpg"), "jpg");
        StorageAccessTest.write(new File(start, "song.mp3"), "la");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(action).setType("*/*"))
                .setup().visible().get();
        Host.waitForList(activity);
        int row = Host.rows(activity).indexOf(name);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // getChildAt counts visible children, so it matches the adapter position only while the
        // list sits at its top.
        list.performItemClick(list.getChildAt(row), row, row);
        Host.idle();
        assertTrue(activity.isFinishing());
        return shadowOf(activity);
    }
}
