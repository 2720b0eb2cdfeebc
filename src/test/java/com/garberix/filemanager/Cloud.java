package com.garberix.filemanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ActionMode;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garberix.filemanager.activities.FacebookAuthActivity;
import com.garberix.filemanager.activities.GoogleDriveAuthActivity;
import com.garberix.filemanager.adapters.Bookmark;
import com.garberix.filemanager.fragments.AbstractFilesListFragment;
import com.garberix.filemanager.fragments.BookmarksFragment;
import com.garberix.filemanager.stubs.DriveServer;

import de.greenrobot.event.EventBus;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The cloud accounts in tests: the stand-ins' folders; the drawer, rows and menus as a user uses them.
 */
final class Cloud {
    static final int DRIVE = 0, DROPBOX = 1, FACEBOOK = 2;

    File dropbox, facebook, drive;
    DriveServer driveServer;

    // Before the first screen: fresh account folders, the Drive server, the Google account, and a
    // new Glide and EventBus (one per process), so that earlier tests' loaders and screens stay out.
    Cloud(TemporaryFolder tmp) throws Exception {
        dropbox = tmp.newFolder("dropbox");
        facebook = tmp.newFolder("facebook");
        drive = tmp.newFolder("drive");
        System.setProperty("filemanager.dropbox.root", dropbox.getPath());
        System.setProperty("filemanager.facebook.root", facebook.getPath());
        System.setProperty("filemanager.facebook.userId", "1000");
        System.setProperty("filemanager.facebook.userName", "Local User");
        System.setProperty("filemanager.drive.root", drive.getPath());
        driveServer = DriveServer.startFromSettings();
        Host.addGoogleAccount();
        Method glideTearDown = Glide.class.getDeclaredMethod("tearDown");
        glideTearDown.setAccessible(true);
        glideTearDown.invoke(null);
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    void stop() {
        driveServer.stop();
    }

    static void png(File file) throws Exception {
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", file);
    }

    // Turns the clock (for the bookmarks' delayed refresh) until the drawer, done loading, shows
    // what is awaited.
    static void settle(MainActivity a, BooleanSupplier shown) throws Exception {
        Object drawer = a.getSupportFragmentManager().findFragmentById(R.id.drawer_container);
        Field loading = BookmarksFragment.class.getDeclaredField("loading");
        loading.setAccessible(true);
        for (int i = 0; i < 100 && (loading.getBoolean(drawer) || !shown.getAsBoolean()); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
    }

    static ListView drawer(MainActivity a) {
        ListView list = ((BookmarksFragment) a.getSupportFragmentManager().findFragmentById(R.id.drawer_container)).getListView();
        Host.waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    // The drawer position of the first bookmark whose path starts so, or -1.
    static int bookmark(MainActivity a, String prefix) {
        ListView list = drawer(a);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Bookmark) list.getAdapter().getItem(i)).getPath().startsWith(prefix)) return i;
        }
        return -1;
    }

    static Bookmark account(MainActivity a, String prefix) {
        return (Bookmark) drawer(a).getAdapter().getItem(bookmark(a, prefix));
    }

    // Taps the drawer's add row, then the storage at that place in the list.
    static void pick(MainActivity a, int item) {
        drawer(a).performItemClick(null, bookmark(a, "button://add_cloud"), 0);
        ((AlertDialog) dialog(a, "storage_dialog")).getListView().performItemClick(null, item, item);
        Host.idle();
    }

    // Adds the account through its sign-in; the drawer then shows it with its free space.
    static void signIn(MainActivity a, int item) throws Exception {
        pick(a, item);
        if (item == DRIVE) {
            GoogleDriveAuthActivity auth = Robolectric.buildActivity(GoogleDriveAuthActivity.class,
                    Shadows.shadowOf(a).getNextStartedActivity()).setup().get();
            Host.waitFor(auth::isFinishing);
        } else if (item == FACEBOOK) {
            FacebookAuthActivity auth = Robolectric.buildActivity(FacebookAuthActivity.class,
                    Shadows.shadowOf(a).getNextStartedActivity()).setup().get();
            auth.findViewById(R.id.facebookLoginButton).performClick();
            Host.waitFor(auth::isFinishing);
        }
        settle(a, () -> bookmark(a, new String[]{"drive:", "dropbox:", "facebook:"}[item]) >= 0);
        Host.runServices();
    }

    static void remove(MainActivity a, String prefix) throws Exception {
        ListView list = drawer(a);
        int i = bookmark(a, prefix);
        list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
        ((AlertDialog) dialog(a, "delete_bookmark_dialog")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(a, () -> bookmark(a, prefix) < 0);
    }

    // Taps the account in the drawer; the intent it starts comes back to MainActivity.
    static void open(MainActivity a, String prefix) {
        int i = bookmark(a, prefix);
        drawer(a).performItemClick(null, i, i);
        a.onNewIntent(Shadows.shadowOf(a).getNextStartedActivity());
        Host.waitForList(a);
    }

    static ListView list(MainActivity a) {
        return (ListView) a.getListFragment().getView().findViewById(android.R.id.list);
    }

    static View row(MainActivity a, String name) {
        return list(a).getChildAt(Host.rows(a).indexOf(name));
    }

    static String details(MainActivity a, String name) {
        return ((TextView) row(a, name).findViewById(R.id.row_details)).getText().toString();
    }

    static String date(MainActivity a, long millis) {
        return DateFormat.getDateFormat(a).format(new Date(millis));
    }

    // True once Glide has put a thumbnail (a bitmap, not the type's icon resource) in the row's type icon.
    static boolean thumbnailShown(MainActivity a, String name) {
        ImageView icon = (ImageView) row(a, name).findViewById(R.id.entry_type_icon);
        Host.waitFor(() -> Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId() == -1);
        return Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId() == -1;
    }

    static void click(MainActivity a, String name) {
        int i = Host.rows(a).indexOf(name);
        list(a).performItemClick(list(a).getChildAt(i), i, i);
        Host.waitForList(a);
    }

    // Long-presses the row and picks the action from the selection's menu; false if not offered.
    static boolean action(MainActivity a, String name, int id) throws Exception {
        AbstractFilesListFragment fragment = a.getListFragment();
        fragment.finishSelection();
        int i = Host.rows(a).indexOf(name);
        list(a).getOnItemLongClickListener().onItemLongClick(list(a), list(a).getChildAt(i), i, i);
        ActionMode mode = Host.actionMode(fragment);
        if (!mode.getMenu().findItem(id).isVisible()) return false;
        mode.getMenu().performIdentifierAction(id, 0);
        Host.idle();
        return true;
    }

    static void paste(MainActivity a) {
        a.findViewById(R.id.paste_bar_button).performClick();
        Host.waitFor(() -> dialog(a, "prepare_pasting_dialog") == null);
        Host.runServices();
        Host.waitForList(a);
    }

    static Dialog dialog(MainActivity a, String tag) {
        Host.idle();
        DialogFragment fragment = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null ? fragment.getDialog() : null;
    }
}
