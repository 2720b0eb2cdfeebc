/*
 * Covers pasting from the app clipboard: rows are selected in one folder, copy or cut is picked
 * from the action mode, and the paste bar in another folder starts PasteService. Name clashes are
 * answered in the file collision dialog, one at a time or all at once. Services run only when
 * Host.runServices or a direct onHandleIntent call drives them, which lets Ops.during hooks act at
 * a service's first progress event. The checks cover file contents on both sides, the refreshed
 * rows, the paste bar's visibility and the notification title chosen for each queued request.
 */
package com.garberix.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.garberix.filemanager.fragments.DialogUploadingFileFragment;
import com.garberix.filemanager.services.PasteService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
public class PasteTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final int NOTIFICATION = 2131165564;

    /**
     * Opens the destination, waits for its list, then taps paste. It waits for the collision
     * dialog rather than the progress dialog, so it suits only pastes where a clash is expected.
     */
    static AlertDialog pasteInto(MainActivity activity, File folder) {
        activity.openPath(folder.getPath());
        Host.waitForList(activity);
        activity.findViewById(R.id.paste_bar_button).performClick();
        return Ops.waitDialog(activity, "file_collision_dialog");
    }

    @Test
    public void copyAnswersEachClashAsItsButtonSaysAndTheNotificationBringsTheProgressBack() throws Exception {
        File src = tmp.newFolder("src"), dst = tmp.newFolder("dst");
        for (String name : new String[] {"a.txt", "b.txt", "c.txt"}) Ops.write(new File(src, name), "new " + name);
        Ops.write(new File(dst, "a.txt"), "old");
        Ops.write(new File(dst, "b.txt"), "old");
        MainActivity activity = Host.startMain(src.getPath());
        Ops.select(activity, "a.txt", "b.txt", "c.txt");
        Ops.action(activity, R.id.copy);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.paste_mode).getVisibility());

        AlertDialog clash = pasteInto(activity, dst);
        // The test does not fix which clash comes first, so the clashing name is read back from
        // the dialog's message as the text before its first space, then checked against the
        // formatted message.
        String first = Ops.text(clash, R.id.text).split(" ")[0];
        assertEquals(activity.getString(R.string.bkb_rename_title, first), Ops.text(clash, R.id.text));
        assertEquals(activity.getString(R.string.replace), clash.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // Replace on the first clash, so that file ends with the source's content.
        Ops.click(clash, AlertDialog.BUTTON_POSITIVE);
        clash = Ops.waitDialog(activity, "file_collision_dialog");
        String second = Ops.text(clash, R.id.text).split(" ")[0];
        assertEquals(activity.getString(R.string.duplicate), clash.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        // Duplicate on the second clash keeps the old file and writes the new one under a suffixed
        // name, asserted below as " 2" before .txt, so b.txt would become b 2.txt.
        Ops.click(clash, AlertDialog.BUTTON_NEUTRAL);

        assertTrue(Ops.backgroundThenTap(activity, "uploading_file_dialog", NOTIFICATION) instanceof DialogUploadingFileFragment);
        assertEquals("new " + first, Ops.read(new File(dst, first)));
        assertEquals("old", Ops.read(new File(dst, second)));
        String kept = second.replace(".txt", " 2.txt");
        assertEquals("new " + second, Ops.read(new File(dst, kept)));
        assertEquals("new c.txt", Ops.read(new File(dst, "c.txt")));
        // Four rows: the three pasted names plus the duplicate. All three sources remain because
        // this was a copy.
        assertEquals(4, Host.rows(activity).size());
        assertEquals(3, src.list().length);
    }

    @Test
    public void cutWithApplyToAllReplacesEveryClashAndMovesTheFiles() throws Exception {
        File src = tmp.newFolder("src"), dst = tmp.newFolder("dst");
        Ops.write(new File(src, "a.txt"), "new a");
        Ops.write(new File(src, "b.txt"), "new b");
        Ops.write(new File(src, "sub/in.txt"), "in");
        Ops.write(new File(dst, "a.txt"), "old");
        Ops.write(new File(dst, "b.txt"), "old");
        MainActivity activity = Host.startMain(src.getPath());
        Ops.select(activity, "sub", "a.txt", "b.txt");
        Ops.action(activity, R.id.cut);

        AlertDialog clash = pasteInto(activity, dst);
        // With apply-to-all checked, every later clash gets the same answer, so only one collision
        // dialog is shown and none is left after the click.
        assertTrue(Ops.text(clash, R.id.text).endsWith("Move it anyway?"));
        ((CheckBox) clash.findViewById(R.id.apply_all)).setChecked(true);
        Ops.click(clash, AlertDialog.BUTTON_POSITIVE);
        assertNull(Ops.dialog(activity, "file_collision_dialog"));
        Host.runServices();
        Host.waitForList(activity);

        assertEquals("new a", Ops.read(new File(dst, "a.txt")));
        assertEquals("new b", Ops.read(new File(dst, "b.txt")));
        assertEquals("in", Ops.read(new File(dst, "sub/in.txt")));
        // A cut moves everything, the folder with its contents included, leaving the source empty
        // and the paste bar hidden.
        assertEquals(0, src.list().length);
        assertEquals(Arrays.asList("sub", "a.txt", "b.txt"), Host.rows(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.paste_mode).getVisibility());
    }

    @Test
    public void aCopyCanceledInTheMiddleOfAFileLeavesNoPartOfIt() throws Exception {
        File src = tmp.newFolder("src"), dst = tmp.newFolder("dst");
        // One 100000-byte file. The cancel below lands at the first progress event, and the checks
        // expect nothing in dst and the source still at full length.
        Ops.write(new File(src, "big.bin"), "x".repeat(100000));
        MainActivity activity = Host.startMain(src.getPath());
        Ops.select(activity, "big.bin");
        Ops.action(activity, R.id.copy);
        activity.openPath(dst.getPath());
        Host.waitForList(activity);
        activity.findViewById(R.id.paste_bar_button).performClick();
        // No clash exists, so paste goes straight to the progress dialog, whose negative button
        // the hook presses.
        AlertDialog progress = Ops.waitDialog(activity, "uploading_file_dialog");
        // Priority -1 puts the hook after the dialogs (100) and services (0), so the progress
        // dialog has handled the event before it is canceled.
        Ops.Hook hook = Ops.during(-1, event -> Ops.click(progress, AlertDialog.BUTTON_NEGATIVE));
        Host.runServices();
        hook.remove();
        assertEquals(0, dst.list().length);
        assertEquals(100000, new File(src, "big.bin").length());
    }

    @Test
    public void aCopyQueuedAfterAMoveIsTitledCopying() throws Exception {
        File src = tmp.newFolder("src"), dst = tmp.newFolder("dst");
        Ops.write(new File(src, "moved.txt"), "m");
        Ops.write(new File(src, "copied.txt"), "c");
        MainActivity activity = Host.startMain(src.getPath());
        // Clears the services queued while starting, so the two taken next are the two pastes.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        CleanApp app = (CleanApp) activity.getApplicationContext();
        List<Intent> intents = new ArrayList<>();
        // The user's two pastes, the second started before the first has run.
        for (String name : new String[] {"moved.txt", "copied.txt"}) {
            app.setClipboardFiles(new ArrayList<>(Arrays.asList(new File(src, name).getPath())));
            // Only the first paste is a cut. startPaste reads the clipboard state at its call, so
            // each queued intent carries its own cut flag, and the titles checked below depend on
            // it.
            app.setCut(name.equals("moved.txt"));
            DialogUploadingFileFragment.startPaste(activity, app.getClipboardFiles(), dst.getPath(), app.isCut(), null);
            intents.add(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        }

        // The system hands an IntentService its queued intents one after another, in one instance.
        PasteService service = Robolectric.buildIntentService(PasteService.class, intents.get(0)).create().get();
        // One title per request, caught from that request's first progress event by its own
        // one-shot hook.
        int[] titles = new int[2];
        for (int i = 0; i < 2; i++) {
            // A final copy of i for the lambda to capture.
            int request = i;
            Ops.Hook hook = Ops.during(-1, event -> titles[request] = ((PasteService.EventUpdate) event).titleResId);
            // Calls onHandleIntent on the one instance, in order, as the system serves queued
            // intents. Any state the move leaves in the service would then show up in the copy's
            // title.
            ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intents.get(i)));
            hook.remove();
        }
        Host.idle();

        assertTrue(new File(dst, "moved.txt").exists() && new File(dst, "copied.txt").exists());
        assertFalse(new File(src, "moved.txt").exists());
        assertEquals(R.string.paste_notification_moving, titles[0]);
        assertEquals(R.string.paste_notification_copying, titles[1]);
    }
}
