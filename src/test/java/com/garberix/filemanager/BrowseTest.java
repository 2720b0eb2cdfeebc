package com.garberix.filemanager;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsAFolderOpensASubfolderAndGoesBack() throws Exception {
        File root = tmp.newFolder("home");
        new File(root, "b-folder").mkdir();
        Files.write(new File(root, "a.txt").toPath(), "x".getBytes());
        Files.write(new File(root, "b-folder/inner.txt").toPath(), "y".getBytes());

        MainActivity activity = Host.startMain(root.getPath());
        assertEquals(Arrays.asList("b-folder", "a.txt"), Host.rows(activity));

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.waitForList(activity);
        assertEquals(Arrays.asList("inner.txt"), Host.rows(activity));
        assertEquals("b-folder", activity.getSupportActionBar().getTitle());

        activity.onBackPressed();
        Host.waitForList(activity);
        assertEquals(Arrays.asList("b-folder", "a.txt"), Host.rows(activity));
    }
}
