/*
 * Deletes and renames entries in a temporary home folder through MainActivity's file list, then
 * checks both the disk and the rows shown. Each test starts the activity on its own folder,
 * selects rows through Ops, picks an action from the selection menu and answers the dialog that
 * follows. Every rename goes through the pair rename and answer: the first opens the dialog for
 * one row, and the second types a name, confirms and waits for the dialog to close.
 */
package com.garberix.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.garberix.filemanager.fragments.DialogDeletingFragment;
import com.garberix.filemanager.services.MediaService;
import com.garberix.filemanager.services.RenameService;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeleteRenameTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void deletesFilesAndAFolderWithContentAndTheNotificationBringsTheDialogBack() throws Exception {
        File root = tmp.newFolder("home");
        Ops.write(new File(root, "a.txt"), "a");
        Ops.write(new File(root, "b.txt"), "b");
        Ops.write(new File(root, "dir/x/y.txt"), "y");
        // keep.txt stays unselected, so a folder holding only it afterwards shows that just the
        // chosen entries went, including the nested dir/x/y.txt under dir.
        Ops.write(new File(root, "keep.txt"), "k");
        MainActivity activity = Host.startMain(root.getPath());
        Ops.select(activity, "a.txt", "dir", "b.txt");
        Ops.action(activity, R.id.delete);
        AlertDialog confirm = Ops.dialog(activity, "delete_files_dialog");
        // The selection holds two files (a.txt, b.txt) and one folder (dir), so the message is the
        // many-files-and-one-directory form with the count "2".
        assertEquals(activity.getString(R.string.delete_info_many_files_and_one_directory, "2"), Shadows.shadowOf(confirm).getMessage());
        Ops.click(confirm, AlertDialog.BUTTON_POSITIVE);
        // Once confirmed, the delete's dialog has to come back as a DialogDeletingFragment through
        // Ops.backgroundThenTap.
        assertTrue(Ops.backgroundThenTap(activity, "deleting_dialog", 2131165560) instanceof DialogDeletingFragment);
        assertEquals(Arrays.asList("keep.txt"), Arrays.asList(root.list()));
        assertEquals(Arrays.asList("keep.txt"), Host.rows(activity));
    }

    static AlertDialog rename(MainActivity activity, String row) throws Exception {
        // Any earlier selection is ended first, so that select marks only this row.
        activity.getListFragment().finishSelection();
        Ops.select(activity, row);
        Ops.action(activity, R.id.rename);
        // The dialog exists before its name field is shown, so the wait covers both the fragment
        // appearing and the field turning visible.
        Host.waitFor(() -> Ops.dialog(activity, "rename_dialog") != null
                && Ops.dialog(activity, "rename_dialog").findViewById(R.id.name).getVisibility() == View.VISIBLE);
        return Ops.dialog(activity, "rename_dialog");
    }

    static void answer(MainActivity activity, AlertDialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        Ops.click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Waiting for the dialog to go keeps the next rename from picking up the old one.
        Host.waitFor(() -> Ops.dialog(activity, "rename_dialog") == null);
    }

    @Test
    public void renamesAFileAndAFolderAndRefusesABlankOrTakenName() throws Exception {
        File root = tmp.newFolder("home");
        Ops.write(new File(root, "f.txt"), "f");
        Ops.write(new File(root, "taken.txt"), "t");
        new File(root, "folder").mkdir();
        MainActivity activity = Host.startMain(root.getPath());

        AlertDialog dialog = rename(activity, "f.txt");
        EditText name = (EditText) dialog.findViewById(R.id.name);
        assertEquals("f.txt", name.getText().toString());
        // A selection end of 1 is the length of "f", so only the base name before ".txt" is
        // preselected.
        assertEquals(1, name.getSelectionEnd());
        answer(activity, dialog, "taken.txt");
        assertEquals(activity.getString(R.string.could_not_rename), ShadowToast.getTextOfLatestToast());
        answer(activity, rename(activity, "f.txt"), "  ");
        assertEquals(activity.getString(R.string.please_give_folder_name), ShadowToast.getTextOfLatestToast());
        // taken.txt still holds "t", so the refused clash overwrote nothing.
        assertEquals("t", Ops.read(new File(root, "taken.txt")));

        answer(activity, rename(activity, "f.txt"), "g.txt");
        answer(activity, rename(activity, "folder"), "folder2");
        // The two renames are carried out by the queued services, and their class names are kept
        // to check which services ran.
        List<String> services = Host.runServices().stream().map(i -> i.getComponent().getClassName()).collect(Collectors.toList());
        Host.waitForList(activity);

        assertEquals(Arrays.asList("folder2", "g.txt", "taken.txt"), Host.rows(activity));
        assertEquals("f", Ops.read(new File(root, "g.txt")));
        assertTrue(services.contains(RenameService.class.getName()) && services.contains(MediaService.class.getName()));
    }
}
