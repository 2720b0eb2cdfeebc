/*
 * Drives folder creation through MainActivity's toolbar menu under Robolectric, checking the disk,
 * the list rows, the progress dialog and the notifications. newFolder opens the prompt, types a
 * name and confirms it. Host starts the activity and runs the started services by hand, so no
 * folder is made until Host.runServices or Ops.backgroundThenTap runs them.
 */
package com.garberix.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.garberix.filemanager.fragments.DialogCreatingFolderFragment;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FolderOpsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final int NOTIFICATION = 2131165563;

    /**
     * Types into the latest AlertDialog shown, which is the prompt the menu item just opened; the
     * name goes in exactly as given, spaces included.
     */
    static void newFolder(MainActivity activity, String name) {
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_new_folder);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Shadows.shadowOf(prompt).getView()).setText(name);
        Ops.click(prompt, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void newFolderRunsInBackgroundAndItsNotificationBringsTheDialogBack() throws Exception {
        File root = tmp.newFolder("home");
        MainActivity activity = Host.startMain(root.getPath());
        newFolder(activity, "fresh");
        // Sends the progress dialog to the background, taps the notification at the service's
        // first progress event, and expects the fragment reshown under the progress tag to be the
        // folder-creation dialog.
        assertTrue(Ops.backgroundThenTap(activity, "creating_folder_dialog", NOTIFICATION) instanceof DialogCreatingFolderFragment);
        assertTrue(new File(root, "fresh").isDirectory());
        assertEquals(Arrays.asList("fresh"), Host.rows(activity));
    }

    @Test
    public void aTakenNameFailsOnScreenOrInTheServiceNotificationAndAnEmptyOneAsksForAName() throws Exception {
        File root = tmp.newFolder("home");
        new File(root, "taken").mkdir();
        MainActivity activity = Host.startMain(root.getPath());

        // With its dialog in front, the failure is said in the snackbar.
        newFolder(activity, "taken");
        Ops.waitDialog(activity, "creating_folder_dialog");
        Host.runServices();
        assertEquals(activity.getString(R.string.new_folder_error), StorageAccessTest.snackbar(activity));
        assertTrue(Ops.titles(activity).isEmpty());

        // Second round: the progress dialog is sent to the background before the service runs, so
        // the failure shows as a notification title instead, and the disk still holds only the one
        // existing entry.
        newFolder(activity, "taken");
        Ops.click(Ops.waitDialog(activity, "creating_folder_dialog"), AlertDialog.BUTTON_POSITIVE);
        Host.runServices();
        assertEquals(Arrays.asList(activity.getString(R.string.new_folder_error)), Ops.titles(activity));
        assertEquals(Arrays.asList("taken"), Arrays.asList(root.list()));

        // A name of spaces only is refused before any service starts: a toast asks for a name, no
        // progress dialog appears, and runServices finds nothing queued.
        newFolder(activity, "  ");
        assertEquals(activity.getString(R.string.please_give_folder_name), ShadowToast.getTextOfLatestToast());
        assertNull(Ops.dialog(activity, "creating_folder_dialog"));
        assertTrue(Host.runServices().isEmpty());
    }
}
