/*
 * Robolectric tests that drive MainActivity through compressing a selection and through extracting
 * zip, encrypted zip, rar, tar, tar.gz, tar.bz2 and plain gz files, then check the files left on
 * disk and the rows the list shows. Each test builds its input in a fresh temporary folder, starts
 * the activity on it, acts through the Ops and Host helpers, and calls Host.runServices before
 * reading results. The shared extract helper opens an archive's dialog, checks whether a password
 * field appears, and confirms it. Inputs are written with java.util.zip, zip4j and Commons
 * Compress rather than by the app itself.
 */
package com.garberix.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.garberix.filemanager.fragments.DialogCompressingFragment;
import com.garberix.filemanager.fragments.DialogExtractingFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    /**
     * JUnit deletes the folder after each test, so every test can reuse the name "home" without
     * clashes.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void compressesFilesAndAFolderAndTheNotificationBringsTheDialogBack() throws Exception {
        File root = tmp.newFolder("home");
        Ops.write(new File(root, "a.txt"), "a");
        Ops.write(new File(root, "b.txt"), "b");
        // The nested file forces the archive to recurse through two folder levels.
        Ops.write(new File(root, "dir/x/y.txt"), "y");
        MainActivity activity = Host.startMain(root.getPath());
        // The selection is made in the order a.txt, dir, b.txt, yet the entries checked below
        // start with dir, so entry order does not follow tap order.
        Ops.select(activity, "a.txt", "dir", "b.txt");
        Ops.action(activity, R.id.compress);
        AlertDialog confirm = Ops.dialog(activity, "compress_files_dialog");
        // For this selection of two files and one folder the question's argument is the string
        // "2".
        assertEquals(activity.getString(R.string.compress_dirs_file_question, "2"), Shadows.shadowOf(confirm).getMessage());
        Ops.click(confirm, AlertDialog.BUTTON_POSITIVE);
        // Passes only if the call returns a DialogCompressingFragment, so the progress dialog must
        // be back in front.
        assertTrue(Ops.backgroundThenTap(activity, "compressing_dialog", 2131165559) instanceof DialogCompressingFragment);

        // The new archive.zip sorts among the files by name, after the folder.
        assertEquals(Arrays.asList("dir", "a.txt", "archive.zip", "b.txt"), Host.rows(activity));
        try (ZipFile zip = new ZipFile(new File(root, "archive.zip"))) {
            // Folder entries end with a slash and come before their children.
            assertEquals(Arrays.asList("dir/", "dir/x/", "dir/x/y.txt", "a.txt", "b.txt"),
                    Collections.list(zip.entries()).stream().map(ZipEntry::getName).collect(Collectors.toList()));
        }
    }

    @Test
    public void cancelLeavesNoArchiveAndSaysNoFailure() throws Exception {
        File root = tmp.newFolder("home");
        Ops.write(new File(root, "a.txt"), "a");
        MainActivity activity = Host.startMain(root.getPath());
        Ops.select(activity, "a.txt");
        Ops.action(activity, R.id.compress);
        Ops.click(Ops.dialog(activity, "compress_files_dialog"), AlertDialog.BUTTON_POSITIVE);
        AlertDialog progress = Ops.waitDialog(activity, "compressing_dialog");
        // The hook presses the progress dialog's negative button while the work is running.
        Ops.Hook hook = Ops.during(-1, event -> Ops.click(progress, AlertDialog.BUTTON_NEGATIVE));
        Host.runServices();
        // Removed once the services are done, so later events in the test trigger no more clicks.
        hook.remove();
        // Only the source file remains: no partial archive.zip is left behind.
        assertEquals(Arrays.asList("a.txt"), Arrays.asList(root.list()));
        // A canceled operation is not said as a failure.
        assertNull(activity.findViewById(android.support.design.R.id.snackbar_text));
    }

    /** Taps the archive's row and answers the extract dialog; returns its message. */
    static String extract(MainActivity activity, String name, String password) {
        Host.waitForList(activity);
        Ops.tapRow(activity, name);
        // Waits until the dialog exists and its confirm button is enabled before any field is
        // read.
        Host.waitFor(() -> Ops.dialog(activity, "extract_zip_dialog") != null
                && Ops.dialog(activity, "extract_zip_dialog").getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        AlertDialog dialog = Ops.dialog(activity, "extract_zip_dialog");
        EditText field = (EditText) dialog.findViewById(R.id.name_edit);
        // Passing null also asserts that the archive is not treated as encrypted, because the
        // field must then stay hidden.
        assertEquals(password != null, field.getVisibility() == View.VISIBLE);
        // Read before the click, so it is the message the dialog showed when it first opened.
        String message = Ops.text(dialog, R.id.message_text);
        if (password != null) field.setText(password);
        Ops.click(dialog, AlertDialog.BUTTON_POSITIVE);
        return message;
    }

    @Test
    public void extractsZipsAndAsksThePasswordOfAnEncryptedOne() throws Exception {
        File root = tmp.newFolder("home");
        // Closing the stream in try-with-resources writes the zip's central directory; one.txt is
        // left empty and only sub/two.txt gets bytes.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "plain.zip")))) {
            zip.putNextEntry(new ZipEntry("one.txt"));
            zip.putNextEntry(new ZipEntry("sub/two.txt"));
            zip.write("two".getBytes());
        }
        // Made outside "home", so home/secret.txt can only appear by extracting locked.zip.
        File secret = tmp.newFile("secret.txt");
        Ops.write(secret, "secret");
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        parameters.setPassword("pw");
        // zip4j writes secret.txt with standard zip encryption under the password "pw".
        new net.lingala.zip4j.core.ZipFile(new File(root, "locked.zip")).addFile(secret, parameters);
        MainActivity activity = Host.startMain(root.getPath());

        assertEquals(activity.getString(R.string.extract_here_question), extract(activity, "plain.zip", null));
        Host.runServices();
        // plain.zip, with more than one entry, extracts into a new folder named after the archive.
        assertEquals("two", Ops.read(new File(root, "plain/sub/two.txt")));

        assertEquals(activity.getString(R.string.for_unrar_pwd), extract(activity, "locked.zip", "wrong"));
        // Confirms the extracting dialog after the wrong password.
        Ops.click(Ops.waitDialog(activity, "extracting_dialog"), AlertDialog.BUTTON_POSITIVE);
        Host.runServices();
        assertFalse(new File(root, "secret.txt").exists());
        // The failure is reported once, and nothing is written.
        assertEquals(Arrays.asList(activity.getString(R.string.extraction_failed)), Ops.titles(activity));

        extract(activity, "locked.zip", "pw");
        Host.runServices();
        Host.waitForList(activity);
        // locked.zip, holding a single file, extracts straight into "home" beside the archives;
        // the new folder "plain" lists first.
        assertEquals(Arrays.asList("plain", "locked.zip", "plain.zip", "secret.txt"), Host.rows(activity));
        assertEquals("secret", Ops.read(new File(root, "secret.txt")));
    }

    /**
     * Writes the same three entries, taken from folder, into any stream. Closing the tar stream
     * also closes the wrapped stream, which finishes gzip or bzip2 output.
     */
    static void tar(OutputStream out, File folder) throws Exception {
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(out)) {
            for (String name : new String[] {"pack/", "pack/sub/", "pack/sub/two.txt"}) {
                File file = new File(folder, name);
                tar.putArchiveEntry(new TarArchiveEntry(file, name));
                // Folder entries carry a size of zero, so bytes are written only for the regular
                // file.
                if (file.isFile()) tar.write(Files.readAllBytes(file.toPath()));
                tar.closeArchiveEntry();
            }
        }
    }

    @Test
    public void extractsRarTarTarGzTarBz2AndGzAndTheNotificationBringsTheDialogBack() throws Exception {
        File root = tmp.newFolder("home");
        File content = tmp.newFolder("content");
        Ops.write(new File(content, "pack/sub/two.txt"), "two");
        tar(new FileOutputStream(new File(root, "t1.tar")), content);
        tar(new GzipCompressorOutputStream(new FileOutputStream(new File(root, "t2.tar.gz"))), content);
        tar(new BZip2CompressorOutputStream(new FileOutputStream(new File(root, "t3.tar.bz2"))), content);
        // A lone gzip file with no tar inside; it should extract to note.txt.
        try (OutputStream gz = new GzipCompressorOutputStream(new FileOutputStream(new File(root, "note.txt.gz")))) {
            gz.write("note".getBytes());
        }
        // sample.rar (stored, made by hand): folder "sub" with in.txt, and top.txt
        Files.copy(getClass().getResourceAsStream("/sample.rar"), new File(root, "sample.rar").toPath());
        MainActivity activity = Host.startMain(root.getPath());

        extract(activity, "sample.rar", null);
        // The extracting dialog must come back as a DialogExtractingFragment; the rar then lands
        // in a folder named "sample".
        assertTrue(Ops.backgroundThenTap(activity, "extracting_dialog", 2131165562) instanceof DialogExtractingFragment);
        assertEquals("inside rar\n", Ops.read(new File(root, "sample/sub/in.txt")));
        assertEquals("top of rar\n", Ops.read(new File(root, "sample/top.txt")));

        for (String name : new String[] {"t1.tar", "t2.tar.gz", "t3.tar.bz2", "note.txt.gz"}) {
            extract(activity, name, null);
            Host.runServices();
        }
        // Each tar holds the one folder "pack", moved as it is: the second and third get new names.
        for (String pack : new String[] {"pack", "pack 2", "pack 3"}) {
            // Checks the original and both renamed copies.
            assertEquals("two", Ops.read(new File(root, pack + "/sub/two.txt")));
        }
        // The gz file unpacks beside itself, with the .gz suffix dropped.
        assertEquals("note", Ops.read(new File(root, "note.txt")));
    }
}
