/*
 * Tests of how the app reaches secondary volumes and USB sticks through document trees.
 * ShadowVolumes adds mounted volumes to getExternalFilesDirs. VolumeProvider is installed before
 * each test and released after it; it hands out tree URIs over temporary folders, and some folders
 * are marked with readOnly. A grant is asked for, and then only a tree at the volume's root is
 * accepted. After that, creating, pasting, renaming, deleting and sharing go through the saved
 * tree. The static helpers stand in for user actions: mount broadcasts, a USB device, drawer taps,
 * action modes, dialog buttons and picker answers.
 */
package com.garberix.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.garberix.filemanager.adapters.Bookmark;
import com.garberix.filemanager.fragments.BookmarksFragment;
import com.garberix.filemanager.fragments.DialogUploadingFileFragment;
import com.garberix.filemanager.receivers.MountReceiver;
import com.garberix.filemanager.storage.FileTools;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.StorageManager;
import com.garberix.filemanager.utils.Tools;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVolumes.class)
public class StorageAccessTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    Context app;
    VolumeProvider provider;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // volumes is static and outlives each test, so mounts from an earlier test are cleared
        // before this one starts.
        ShadowVolumes.volumes.clear();
        // Installed for every test and released in tearDown, so each test starts with its own
        // provider.
        provider = VolumeProvider.install();
    }

    @After
    public void tearDown() {
        provider.release();
    }

    @Test
    public void sdCardFolderAsksForTheVolumeRootThenWritesThroughIt() throws Exception {
        // The folder is named like a volume id, and the trees below are built with the same
        // "1234-5678" id.
        File volume = tmp.newFolder("1234-5678");
        File music = new File(volume, "Music");
        music.mkdir();
        write(new File(music, "a.mp3"), "a");
        write(new File(music, "b.txt"), "b");
        File home = tmp.newFolder("home");
        write(new File(home, "c.txt"), "c");
        // Both the volume and its Music folder are marked read-only with the provider.
        provider.readOnly(volume);
        provider.readOnly(music);
        // Mounting after the files are written lets the volume be seen with its contents in place.
        mount(volume);

        MainActivity activity = Host.startMain(music.getPath());
        // New folder and paste ask for the grant before their service starts, as delete does.
        ((CleanApp) app).setClipboardFiles(new ArrayList<>(Arrays.asList(new File(home, "c.txt").getPath())));
        activity.showBottomBar();
        // New folder and paste are both tried before any grant exists.
        shadowOf(activity).clickMenuItem(R.id.action_new_folder);
        activity.findViewById(R.id.paste_bar_button).performClick();
        Host.idle();
        // Each of the two actions opened its own grant dialog. The paste dialog never appeared, so
        // the paste did not start.
        assertEquals(2, activity.getSupportFragmentManager().getFragments().stream().filter(f -> "grant_SD_card_permission_dialog".equals(f.getTag())).count());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("prepare_pasting_dialog"));
        // Delete on row 0 asks in the same way; confirming the grant dialog then opens the system
        // tree picker.
        act(activity, 0, R.id.delete);
        ok(activity, "grant_SD_card_permission_dialog");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // SD card grants use 10069; the USB test expects 10090, so the two answers can be told
        // apart.
        assertEquals(10069, picker.requestCode);

        // Two wrong answers: the primary storage's root, and a subfolder of the right volume. Each
        // one is refused with a snackbar, and nothing is saved.
        for (Uri wrong : new Uri[] {provider.tree("primary", tmp.getRoot(), ""), provider.tree("1234-5678", volume, "Music")}) {
            answer(activity, picker, wrong);
            assertEquals(activity.getString(R.string.title_sdcard_wrong_granted_dir), snackbar(activity));
            assertNull(FileTools.getSavedTreeUri(volume.getPath(), activity));
        }
        Uri root = provider.tree("1234-5678", volume, "");
        answer(activity, picker, root);
        // Only the volume's root tree is accepted. It is saved under the volume's path, and its
        // permission is persisted.
        assertEquals(root.toString(), FileTools.getSavedTreeUri(volume.getPath(), activity));
        assertEquals(root, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals(activity.getString(R.string.message_sdcard_available_access), message(ShadowDialog.getLatestDialog()));
        // A folder inside the volume needs no grant now that the root is held.
        assertFalse(StorageManager.getInstance().needsGrant(activity, music.getPath()));

        // plain writes fail on the volume: each one goes through the tree
        Tools.startFolderCreation(activity, "Albums", music.getPath());
        // The clipboard is set before startPaste, which reads it when it runs.
        ArrayList<String> clipboard = new ArrayList<>(Arrays.asList(new File(home, "c.txt").getPath()));
        ((CleanApp) app).setClipboardFiles(clipboard);
        DialogUploadingFileFragment.startPaste(activity, clipboard, music.getPath(), false, activity.getListFragment());
        Tools.startDeletion(activity, new ArrayList<>(Arrays.asList(new File(music, "a.mp3").getPath())), null);
        // The folder creation, the paste and the delete all run as services here.
        Host.runServices();
        Host.waitForList(activity);
        // a.mp3 is gone, Albums was made, and c.txt was copied in.
        assertEquals(Arrays.asList("Albums", "b.txt", "c.txt"), Host.rows(activity));
        assertTrue(IFile.fromPath(new File(music, "b.txt").getPath()).rename(activity, "b2.txt"));
        // Read straight from disk, sorted by sorted(), to show the tree writes hit the real
        // folder.
        assertEquals(Arrays.asList("Albums", "b2.txt", "c.txt"), sorted(music.list()));
        assertEquals("c", new String(Files.readAllBytes(new File(music, "c.txt").toPath())));
    }

    @Test
    public void usbBookmarkAsksForAccessListsThroughTheTreeAndUnlinks() throws Exception {
        File stick = tmp.newFolder("stick");
        new File(stick, "Photos").mkdir();
        write(new File(stick, "Photos/p.txt"), "p");
        write(new File(stick, "notes.txt"), "hello");
        File home = tmp.newFolder("home");
        write(new File(home, "c.txt"), "c");
        attachUsb("4C53");
        MainActivity activity = Host.startMain(home.getPath());

        // With no saved tree, opening the USB bookmark asks for a grant first.
        openBookmark(activity, "usb://4C53");
        ok(activity, "grant_USB_permission_dialog");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10090, picker.requestCode);
        // A tree of the stick's Photos folder is refused; only the stick's root is accepted.
        answer(activity, picker, provider.tree("4C53-0001", stick, "Photos"));
        assertEquals(activity.getString(R.string.title_usb_wrong_granted_dir), snackbar(activity));
        Uri tree = provider.tree("4C53-0001", stick, "");
        answer(activity, picker, tree);
        assertEquals(tree.toString(), FileTools.getSavedTreeUri("usb://4C53", activity));
        assertEquals(activity.getString(R.string.message_usb_available_access), message(ShadowDialog.getLatestDialog()));
        Host.waitForList(activity);
        // The list now comes through the tree, and the title reads "USB", not a path.
        assertEquals(Arrays.asList("Photos", "notes.txt"), Host.rows(activity));
        assertEquals("USB", activity.getSupportActionBar().getTitle());
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Opening Photos and going back checks that navigation inside the tree works both ways.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.waitForList(activity);
        assertEquals(Arrays.asList("p.txt"), Host.rows(activity));
        activity.onBackPressed();
        Host.waitForList(activity);
        assertEquals(Arrays.asList("Photos", "notes.txt"), Host.rows(activity));

        // a USB file is shared under the tree's own document URI
        Tools.shareFile(child(activity, "usb://4C53", "notes.txt"), activity);
        // The chooser holds the send intent, whose stream must read back the file's content.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello", read((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)));

        Tools.startFolderCreation(activity, "New", "usb://4C53");
        ArrayList<String> clipboard = new ArrayList<>(Arrays.asList(new File(home, "c.txt").getPath()));
        ((CleanApp) app).setClipboardFiles(clipboard);
        DialogUploadingFileFragment.startPaste(activity, clipboard, "usb://4C53", false, activity.getListFragment());
        Host.runServices();
        assertTrue(child(activity, "usb://4C53", "notes.txt").rename(activity, "notes2.txt"));
        Tools.startDeletion(activity, new ArrayList<>(Arrays.asList(child(activity, "usb://4C53", "c.txt").getPath())), null);
        Host.runServices();
        // On disk: New was created, notes.txt was renamed, and the pasted c.txt was deleted again.
        assertEquals(Arrays.asList("New", "Photos", "notes2.txt"), sorted(stick.list()));

        BookmarksFragment drawer = drawer(activity);
        // A long press on the USB bookmark offers unlinking; its row comes from bookmarks().
        drawer.onItemLongClick(drawer.getListView(), null, bookmarks(activity).indexOf("usb://4C53"), 0);
        Host.idle();
        ok(activity, "unlink_USB_dialog");
        assertNull(FileTools.getSavedTreeUri("usb://4C53", activity));
        // Unlinking drops both the saved tree and its persisted permission.
        assertTrue(app.getContentResolver().getPersistedUriPermissions().isEmpty());
        openBookmark(activity, "usb://4C53");
        // Opening the bookmark again asks for the grant again.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("grant_USB_permission_dialog"));
    }

    @Test
    public void mountsUpdateVolumesBookmarksAndTheGrantList() throws Exception {
        File open = tmp.newFolder("1111-2222");
        File locked = tmp.newFolder("3333-4444");
        // Only locked is read-only; open stays writable.
        provider.readOnly(locked);
        attachUsb("4C53");
        MainActivity activity = Host.startMain(tmp.newFolder("home").getPath());

        mount(open);
        mount(locked);
        List<String> volumes = StorageManager.getInstance().getVolumes(app);
        assertTrue(volumes.contains(open.getPath()) && volumes.contains(locked.getPath()));
        // A writable volume needs no grant; a read-only one does.
        assertFalse(StorageManager.getInstance().needsGrant(app, open.getPath()));
        assertTrue(StorageManager.getInstance().needsGrant(app, locked.getPath()));
        assertTrue(bookmarks(activity).containsAll(Arrays.asList(open.getPath(), locked.getPath(), "usb://4C53")));
        // The first change notice the resolver got is for the document roots URI, after mounting.
        assertEquals(DocumentsContract.buildRootsUri("com.garberix.filemanager"),
                shadowOf(app.getContentResolver()).getNotifiedUris().get(0).uri);

        // an unmounted volume leaves a null among the external folders
        ShadowVolumes.volumes.set(0, null);
        broadcast(Intent.ACTION_MEDIA_UNMOUNTED, open);
        assertFalse(StorageManager.getInstance().getVolumes(app).contains(open.getPath()));
        // Unmounting one volume leaves the other volume's grant state as it was.
        assertTrue(StorageManager.getInstance().needsGrant(app, locked.getPath()));
        List<String> bookmarks = bookmarks(activity);
        assertFalse(bookmarks.contains(open.getPath()));
        assertTrue(bookmarks.containsAll(Arrays.asList(locked.getPath(), "usb://4C53")));
    }

    @Test
    public void aGrantAndAStorageRootBelongToOneVolumeOnly() throws Exception {
        File disk = tmp.newFolder("usbdisk");
        // "usbdisk2" begins with "usbdisk", so disk's path is a string prefix of every path in
        // disk2.
        File disk2 = tmp.newFolder("usbdisk2");
        provider.readOnly(disk2);
        StorageManager.getInstance().addVolume(app, disk.getPath());
        StorageManager.getInstance().addVolume(app, disk2.getPath());
        // Only disk is marked as ungranted; disk2 is the read-only one.
        StorageManager.getInstance().addUngrantedPath(disk.getPath());

        // disk's mark must not carry over to disk2 even though the paths share a prefix, and
        // disk2's own state is checked.
        assertFalse(StorageManager.getInstance().needsGrant(app, disk2.getPath()));
        // A file in disk2 resolves to disk2 as its root, not to the shorter disk path.
        assertEquals(disk2.getPath(), IFile.fromPath(disk2.getPath() + "/a.txt").getStorageRoot(app));
    }

    void mount(File volume) {
        // Added before the broadcast, so the receiver sees the volume among the external files
        // folders.
        ShadowVolumes.volumes.add(volume);
        broadcast(Intent.ACTION_MEDIA_MOUNTED, volume);
    }

    /**
     * Delivered as the system does: Robolectric drops the manifest filter's file scheme, so
     * sendBroadcast would reach no receiver.
     */
    void broadcast(String action, File volume) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Only MountReceivers whose filter has the action get the intent, with the volume as
            // file data.
            if (wrapper.broadcastReceiver instanceof MountReceiver && wrapper.intentFilter.hasAction(action)) {
                wrapper.broadcastReceiver.onReceive(app, new Intent(action, Uri.fromFile(volume)));
            }
        }
        // Services the receiver started run before the caller checks volumes or bookmarks.
        Host.runServices();
    }

    void attachUsb(final String serial) {
        // A single interface of the mass storage class, inside a single configuration.
        UsbInterface storage = new UsbInterface(0, 0, "storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80);
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 0);
        configuration.setInterfaces(new Parcelable[] {storage});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0781, 0x5581, 0, 0, 0, "Maker", "Stick", "1.0",
                new UsbConfiguration[] {configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        // true marks the device as permitted for the app.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    /**
     * Taps the bookmark in the drawer; the drawer starts MainActivity again (single top).
     */
    static void openBookmark(MainActivity activity, String path) {
        BookmarksFragment drawer = drawer(activity);
        // The row comes from bookmarks(), which first waits out the drawer's pending reload.
        int row = bookmarks(activity).indexOf(path);
        drawer.getListView().performItemClick(null, row, 0);
        // The drawer's start is only recorded, so it is handed back through onNewIntent, as a
        // single top activity gets it.
        activity.onNewIntent(shadowOf(activity).getNextStartedActivity());
        Host.waitForList(activity);
        Host.idle();
    }

    static BookmarksFragment drawer(MainActivity activity) {
        return (BookmarksFragment) activity.getSupportFragmentManager().findFragmentById(R.id.drawer_container);
    }

    /**
     * The drawer's bookmark paths, once its pending reload (200 ms after a request) has ended.
     */
    static List<String> bookmarks(MainActivity activity) {
        // Idling 250 ms passes the 200 ms delay, so the reload has started before loading is
        // polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        BookmarksFragment drawer = drawer(activity);
        // loading is a private field, so it is read through field().
        Host.waitFor(() -> !field(BookmarksFragment.class, "loading", drawer, Boolean.class));
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < drawer.getListView().getAdapter().getCount(); i++) {
            paths.add(((Bookmark) drawer.getListView().getAdapter().getItem(i)).getPath());
        }
        return paths;
    }

    /**
     * Long-presses a row and picks an action of the selection's menu.
     */
    static void act(MainActivity activity, int row, int action) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The long press starts the action mode on that row; the action then runs from its menu.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        Host.actionMode(activity.getListFragment()).getMenu().performIdentifierAction(action, 0);
        Host.idle();
    }

    static void ok(MainActivity activity, String tag) {
        // Finds the dialog by its tag and presses its positive button.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /**
     * The tree picker's answer, with the grants the system gives.
     */
    static void answer(MainActivity activity, ShadowActivity.IntentForResult picker, Uri tree) {
        // receiveResult delivers the answer to the request made with this picker intent.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        Host.idle();
    }

    static String snackbar(MainActivity activity) {
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static String read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            // Bytes are turned into a string with the default charset.
            return new String(in.readAllBytes());
        }
    }

    static IFile child(Context context, String folder, String name) {
        for (IFile file : IFile.fromPath(folder).listFiles(context)) {
            if (file.getName().equals(name)) return file;
        }
        // null when the folder has no entry with that name.
        return null;
    }

    static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes());
    }

    static List<String> sorted(String[] names) {
        // Sorts the array in place and returns a list view of it, so callers can compare with
        // Arrays.asList.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    static <T> T field(Class<?> type, String name, Object owner, Class<T> as) {
        try {
            Field field = type.getDeclaredField(name);
            // Opens a private field, so its value can be read without a getter.
            field.setAccessible(true);
            return as.cast(field.get(owner));
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked, so lambdas such as the one in
            // bookmarks() can call this.
            throw new RuntimeException(e);
        }
    }
}
