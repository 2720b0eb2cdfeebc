package com.garberix.filemanager;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.garberix.filemanager.services.CompressService;
import com.garberix.filemanager.services.DeleteService;
import com.garberix.filemanager.services.ExtractService;
import com.garberix.filemanager.services.FolderService;
import com.garberix.filemanager.services.PasteService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import de.greenrobot.event.EventBus;

import org.robolectric.Shadows;

import static org.junit.Assert.assertNull;

/**
 * What a user does in the file operations: selects rows, picks an action, answers dialogs, taps a
 * service's notification while the service runs.
 */
final class Ops {

    private Ops() {
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** Long-presses the rows: the first starts the selection mode, the others join it. */
    static void select(MainActivity activity, String... names) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (String name : names) {
            list.getOnItemLongClickListener().onItemLongClick(list, null, Host.rows(activity).indexOf(name), 0);
        }
        Host.idle();
    }

    static void tapRow(MainActivity activity, String name) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        list.performItemClick(null, Host.rows(activity).indexOf(name), 0);
        Host.idle();
    }

    /** Picks an item of the selection's action menu. */
    static void action(MainActivity activity, int id) throws Exception {
        Host.actionMode(activity.getListFragment()).getMenu().performIdentifierAction(id, 0);
        Host.idle();
    }

    static AlertDialog dialog(MainActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    static AlertDialog waitDialog(MainActivity activity, String tag) {
        Host.waitFor(() -> dialog(activity, tag) != null);
        return dialog(activity, tag);
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Host.idle();
    }

    static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static Notification notification(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return Shadows.shadowOf(manager).getNotification(id);
    }

    static List<String> titles(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> titles = new ArrayList<>();
        for (Notification shown : Shadows.shadowOf(manager).getAllNotifications()) titles.add(shown.extras.getString(Notification.EXTRA_TITLE));
        return titles;
    }

    /** A tap on the notification: its intent reaches MainActivity, which is on top (single top). */
    static void tap(MainActivity activity, Notification notification) {
        Intent intent = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        activity.onNewIntent(intent);
        Host.idle();
    }

    /**
     * "Run in background" on the progress dialog, then, at the service's first progress, a tap on
     * its notification. Returns the dialog the tap brought back; it and the notification are gone
     * once the service has ended.
     */
    static Object backgroundThenTap(MainActivity activity, String tag, int id) {
        click(waitDialog(activity, tag), AlertDialog.BUTTON_POSITIVE);
        Object[] reshown = new Object[1];
        Hook hook = during(-1, event -> {
            tap(activity, notification(activity, id));
            reshown[0] = activity.getSupportFragmentManager().findFragmentByTag("progress_dialog");
        });
        Host.runServices();
        hook.remove();
        Host.waitForList(activity);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("progress_dialog"));
        assertNull(notification(activity, id));
        return reshown[0];
    }

    /** Runs the action once, on a service's first progress event, at the given priority (dialogs 100, services 0). */
    static Hook during(int priority, Consumer<Object> action) {
        Hook hook = new Hook(action);
        EventBus.getDefault().register(hook, priority);
        return hook;
    }

    public static class Hook {
        Consumer<Object> action;

        Hook(Consumer<Object> action) {
            this.action = action;
        }

        void fire(Object event) {
            if (action != null) {
                Consumer<Object> once = action;
                action = null;
                once.accept(event);
            }
        }

        public void onEvent(FolderService.EventUpdate event) {
            fire(event);
        }

        public void onEvent(PasteService.EventUpdate event) {
            fire(event);
        }

        public void onEvent(DeleteService.EventUpdate event) {
            fire(event);
        }

        public void onEvent(CompressService.EventUpdate event) {
            fire(event);
        }

        public void onEvent(ExtractService.EventUpdate event) {
            fire(event);
        }

        void remove() {
            EventBus.getDefault().unregister(this);
        }
    }
}
