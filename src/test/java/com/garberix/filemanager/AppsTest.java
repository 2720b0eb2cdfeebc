package com.garberix.filemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.garberix.filemanager.fragments.InstalledAppsFragment;
import com.garberix.filemanager.services.BackupService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {
    /**
     * Holds the fake APK files; they are deleted after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A package installed as the system would, its APK a file of the given size. */
    void install(String pkg, String label, String version, int size, long installed) throws Exception {
        // The APK is filled with zeroes to the given size, which the size column and the backup
        // lengths are checked against. For example, 3000 bytes shows as "2.93 KB", since 3000 /
        // 1024 ≈ 2.93.
        File apk = tmp.newFile(pkg + ".apk");
        Files.write(apk.toPath(), new byte[size]);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        info.firstInstallTime = installed;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        // A real drawable icon is what lets the list replace its placeholder.
        pm.setApplicationIcon(pkg, new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
    }

    MainActivity openApps() {
        MainActivity main = Host.startMain("apps://installed");
        // Starting the view may start services; clearing them means getNextStartedService later
        // returns only what the test triggers.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return main;
    }

    /**
     * Only ApplicationInfo items are collected, so any other adapter items do not shift the label
     * list.
     */
    static List<String> labels(MainActivity main) {
        ListView list = (ListView) main.findViewById(android.R.id.list);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ApplicationInfo) labels.add(((ApplicationInfo) item).nonLocalizedLabel.toString());
        }
        return labels;
    }

    /** Long-presses the rows (a selection), then picks the action from the selection menu. */
    static void act(MainActivity main, int action, String... labels) throws Exception {
        InstalledAppsFragment fragment = (InstalledAppsFragment) main.getListFragment();
        // Positions are looked up in the current order, so act works after any re-sort.
        for (String label : labels) fragment.onItemLongClick(null, null, labels(main).indexOf(label), 0);
        mode(fragment).getMenu().performIdentifierAction(action, 0);
        Host.idle();
    }

    static ActionMode mode(InstalledAppsFragment fragment) throws Exception {
        // Reads the private field by name; renaming actionMode2 breaks every test that selects
        // rows.
        Field mode = InstalledAppsFragment.class.getDeclaredField("actionMode2");
        mode.setAccessible(true);
        return (ActionMode) mode.get(fragment);
    }

    static Intent nextActivity(MainActivity main) {
        return Shadows.shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void listsTheAppsWithNameSizeAndIconSortedAsTheSettingsSay() throws Exception {
        // Sizes and install times are both ordered camera 1000, Zebra 2000, Notes 3000, which
        // differs from the name order and so makes each sort observable.
        install("org.example.notes", "Notes", "1.2", 3000, 3000);
        install("org.example.camera", "camera", "2.0", 1000, 1000);
        install("org.example.zebra", "Zebra", "0.9", 2000, 2000);
        MainActivity main = openApps();
        assertEquals("Applications", main.getSupportActionBar().getTitle().toString());
        // The app itself is installed too; names sort without regard to case.
        assertEquals(Arrays.asList("camera", "File Manager", "Notes", "Zebra"), labels(main));

        ListView list = (ListView) main.findViewById(android.R.id.list);
        View notes = list.getChildAt(2);
        assertEquals("Notes", ((TextView) notes.findViewById(R.id.name)).getText().toString());
        assertEquals("2.93 KB", ((TextView) notes.findViewById(R.id.size)).getText().toString());
        ImageView icon = (ImageView) notes.findViewById(R.id.icon);
        // getCreatedFromResId returns -1 for a drawable not made from a resource, which shows the
        // row's icon was swapped in after loading.
        Host.waitFor(() -> Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId() == -1);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals("the app's own icon replaces the placeholder", -1, Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());

        // The apps' menu offers their orders, and no new folder.
        Menu menu = Host.menu(main);
        // Fails if either item is visible.
        assertFalse(menu.findItem(R.id.action_new_folder).isVisible() || menu.findItem(R.id.action_sort_type).isVisible());
        Host.sortBy(main, R.id.action_sort_size, false);
        assertEquals(Arrays.asList("File Manager", "Notes", "Zebra", "camera"), labels(main));
        Host.sortBy(main, R.id.action_sort_install_date, true);
        // Install date ascending follows the install times 1000, 2000, 3000 given above, with the
        // app itself first.
        assertEquals(Arrays.asList("File Manager", "camera", "Zebra", "Notes"), labels(main));
        assertTrue(Host.menu(main).findItem(R.id.action_sort_install_date).isChecked());
        Host.sortBy(main, R.id.action_sort_name, false);
        assertEquals(Arrays.asList("Zebra", "Notes", "File Manager", "camera"), labels(main));
    }

    @Test
    public void theSelectionMenuActsOnTheSelectedApps() throws Exception {
        install("org.example.notes", "Notes", "1.2", 3000, 3000);
        install("org.example.zebra", "Zebra", "0.9", 2000, 2000);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "org.example.notes";
        launcher.activityInfo.name = "org.example.notes.Main";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.example.notes"), launcher);
        MainActivity main = openApps();

        act(main, R.id.action_info, "Notes");
        Intent details = nextActivity(main);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:org.example.notes", details.getDataString());
        // Ends the selection so the next act starts from an empty one.
        mode((InstalledAppsFragment) main.getListFragment()).finish();

        act(main, R.id.action_launch, "Notes");
        assertEquals("org.example.notes.Main", nextActivity(main).getComponent().getClassName());

        act(main, R.id.action_open_in_play_store, "Notes");
        // Only the prefix is compared because more query parameters follow the "&".
        assertTrue(nextActivity(main).getDataString().startsWith("market://details?id=org.example.notes&"));

        act(main, R.id.action_share, "Notes", "Zebra");
        // The started activity is a chooser, and the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent send = nextActivity(main).getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Notes\nhttps://market.android.com/details?id=org.example.notes\n\n"
                + "Zebra\nhttps://market.android.com/details?id=org.example.zebra\n\n"));
        mode((InstalledAppsFragment) main.getListFragment()).finish();

        // Two apps selected: only actions for several apps are offered; uninstall asks for one after another.
        InstalledAppsFragment fragment = (InstalledAppsFragment) main.getListFragment();
        // In name order, positions 1 and 2 are Notes and Zebra.
        fragment.onItemLongClick(null, null, 1, 0);
        fragment.onItemLongClick(null, null, 2, 0);
        assertFalse(mode(fragment).getMenu().findItem(R.id.action_launch).isVisible());
        mode(fragment).getMenu().performIdentifierAction(R.id.action_delete, 0);
        // The first uninstall request names only one app.
        assertEquals(Intent.ACTION_DELETE, nextActivity(main).getAction());
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        List<String> asked = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // The user comes back from the system's uninstall screen.
            instrumentation.callActivityOnPause(main);
            instrumentation.callActivityOnResume(main);
            Host.idle();
            Intent next = nextActivity(main);
            asked.add(next == null ? null : next.getDataString());
        }
        // Zebra is asked for on the first return, and nothing is asked after that, so each app is
        // asked for only once.
        assertEquals(Arrays.asList("package:org.example.zebra", null), asked);
    }

    @Test
    public void aPackageInstalledAfterARotationDoesNotReselectTheEndedSelection() throws Exception {
        install("org.example.notes", "Notes", "1.2", 3000, 3000);
        ActivityController<MainActivity> controller = BookmarksTest.startController("apps://installed");
        ((InstalledAppsFragment) controller.get().getListFragment()).onItemLongClick(null, null, 1, 0);
        // The activity is recreated while a row is selected, and the selection is then ended in
        // the new fragment.
        controller.recreate();
        Host.waitForList(controller.get());
        InstalledAppsFragment fragment = (InstalledAppsFragment) controller.get().getListFragment();
        mode(fragment).finish();

        install("org.example.zebra", "Zebra", "0.9", 2000, 2000);
        // The package-added broadcast makes the list reload; the assertions check that the ended
        // selection is not restored by it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.zebra")));
        Host.waitForList(controller.get());
        assertEquals(Arrays.asList("File Manager", "Notes", "Zebra"), labels(controller.get()));
        assertNull(mode(fragment));
        assertEquals(0, ((ListView) controller.get().findViewById(android.R.id.list)).getCheckedItemCount());
    }

    @Test
    public void backupCopiesEachSelectedApkAsLabelAndVersion() throws Exception {
        install("org.example.notes", "Notes", "1.2", 3000, 3000);
        install("org.example.zebra", "Zebra", "0.9", 2000, 2000);
        // The backups go to this folder under external storage, so it is created in advance.
        File apps = new File(Environment.getExternalStorageDirectory(), "backups/apps");
        apps.mkdirs();
        // An earlier backup of the same version stays as it is.
        Files.write(new File(apps, "Notes 1.2.apk").toPath(), "earlier".getBytes());
        MainActivity main = openApps();

        act(main, R.id.action_backup, "Notes", "Zebra");
        DialogFragment confirm = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("backup_apps_dialog");
        AlertDialog dialog = (AlertDialog) confirm.getDialog();
        // The confirmation counts the selected apps.
        assertEquals(main.getString(R.string.backup_question, "2"), Shadows.shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("backing_up_dialog").isAdded());

        // The system parcels the intent on its way to the service.
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Round-tripping through a Parcel means any extra that cannot be parceled is lost here,
        // just as on a real device.
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        // Runs the service's work synchronously, in place of a real service start.
        Robolectric.buildIntentService(BackupService.class, delivered).create().handleIntent().destroy();
        Host.idle();

        String[] names = apps.list();
        Arrays.sort(names);
        // Names follow "label version", with " 2" added when that name is taken.
        assertArrayEquals(new String[]{"Notes 1.2 2.apk", "Notes 1.2.apk", "Zebra 0.9.apk"}, names);
        assertEquals("earlier", new String(Files.readAllBytes(new File(apps, "Notes 1.2.apk").toPath())));
        // The lengths match the installed APK sizes, which shows each copy holds the APK's bytes.
        assertEquals(3000, new File(apps, "Notes 1.2 2.apk").length());
        assertEquals(2000, new File(apps, "Zebra 0.9.apk").length());
        // The progress dialog is gone once the service has finished.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("backing_up_dialog"));
    }
}
