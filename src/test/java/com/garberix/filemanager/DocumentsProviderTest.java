/*
 * Reads FileManagerProvider from outside, through the application's ContentResolver: first the
 * roots, then the children of a folder, then one document's size. It then shares a file from
 * MainActivity and reads the shared URI back. Document ids are absolute file paths, so every URI
 * here is built from a path under the temporary folder.
 */
package com.garberix.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import com.garberix.filemanager.utils.StorageManager;
import com.garberix.filemanager.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Another app's view of FileManagerProvider. It queries with the Bundle form, as the system's
 * resolver does (Robolectric's resolver hands the older form on, which DocumentsProvider refuses).
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentsProviderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final String AUTHORITY = "com.garberix.filemanager";

    @Test
    public void listsVolumesAndFoldersAndOpensASharedFile() throws Exception {
        // The volume folder's name becomes its root title, but only after addVolume. Before that
        // the roots list only the device storage.
        File volume = tmp.newFolder("5555-6666");
        File docs = new File(volume, "Docs");
        new File(docs, "Sub").mkdirs();
        StorageAccessTest.write(new File(docs, "a.txt"), "alpha");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String storage = Tools.getStorageName(RuntimeEnvironment.getApplication());
        List<String> titles = rootTitles(resolver);
        assertTrue(titles.contains(storage));
        assertFalse(titles.contains("5555-6666"));
        StorageManager.getInstance().addVolume(RuntimeEnvironment.getApplication(), volume.getPath());
        assertTrue(rootTitles(resolver).containsAll(Arrays.asList(storage, "5555-6666")));

        // The cast picks the Bundle overload of query that the class comment names.
        Cursor children = resolver.query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, docs.getPath()),
                null, (Bundle) null, null);
        List<String> rows = new ArrayList<>();
        while (children.moveToNext()) {
            rows.add(children.getString(children.getColumnIndex(Document.COLUMN_DISPLAY_NAME)) + " "
                    + children.getString(children.getColumnIndex(Document.COLUMN_MIME_TYPE)));
        }
        // Sorting makes the check independent of the order in which the provider returns the
        // children.
        rows.sort(null);
        assertEquals(Arrays.asList("Sub " + Document.MIME_TYPE_DIR, "a.txt text/plain"), rows);
        Cursor file = resolver.query(DocumentsContract.buildDocumentUri(AUTHORITY, docs.getPath() + "/a.txt"),
                null, (Bundle) null, null);
        file.moveToFirst();
        // The size column is the byte length of "alpha", which is 5.
        assertEquals(5, file.getLong(file.getColumnIndex(Document.COLUMN_SIZE)));
        // A path with no file behind it yields no cursor at all rather than an empty one.
        assertNull(resolver.query(DocumentsContract.buildDocumentUri(AUTHORITY, docs.getPath() + "/gone.txt"),
                null, (Bundle) null, null));

        MainActivity activity = Host.startMain(docs.getPath());
        StorageAccessTest.act(activity, Host.rows(activity).indexOf("a.txt"), R.id.share);
        // The started activity is a chooser, and the real send intent sits in its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(DocumentsContract.buildDocumentUri(AUTHORITY, new File(docs, "a.txt").getPath()), uri);
        // Another app can read the stream only if the intent grants read permission on the URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("alpha", StorageAccessTest.read(uri));
    }

    /**
     * Collects every root's title. The rows are read as plain strings, so order plays no part in
     * the checks.
     */
    static List<String> rootTitles(ContentResolver resolver) {
        Cursor roots = resolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, (Bundle) null, null);
        List<String> titles = new ArrayList<>();
        while (roots.moveToNext()) {
            titles.add(roots.getString(roots.getColumnIndex(Root.COLUMN_TITLE)));
        }
        return titles;
    }
}
