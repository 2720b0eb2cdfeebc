package com.garberix.filemanager.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import com.garberix.filemanager.storage.FileTools;
import com.garberix.filemanager.storage.IFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide registry of storage volume paths and of volumes still waiting for a tree grant. Both
 * lists are copy-on-write, so callers can iterate the list from getVolumes while other methods
 * change it without a ConcurrentModificationException.
 */
public class StorageManager {

    // Instance
    private CopyOnWriteArrayList<String> volumePaths;
    private CopyOnWriteArrayList<String> ungrantedPaths = new CopyOnWriteArrayList<>();
    private static StorageManager instance;

    private StorageManager() {
        super();
    }

    /**
     * Creates the single instance lazily on the first call.
     */
    public static StorageManager getInstance() {
        if (instance == null) {
            instance = new StorageManager();
        }
        return instance;
    }

    // (Re)Scan for storage volumes
    private synchronized void refreshVolumes(Context context) {

        // Initializing volumePaths
        if (volumePaths == null) {
            // volumePaths stays null until the first scan; getVolumes and addVolume test for null
            // to tell that no scan has run yet.
            volumePaths = new CopyOnWriteArrayList<>();
        }

        // Clearing volumePaths
        volumePaths.clear();

        // Scanning mount points
        try {
            // Mount-table entries go in first and findExternalVolumes results are appended only if
            // not already present. A failed mount scan is ignored so the external-dir scan still
            // runs.
            scanMountPoints();
        } catch (Exception ignore) {
        }

        // Building volume list
        List<String> list = findExternalVolumes(context);
        for (String s : list) {
            if (!volumePaths.contains(s)) {
                volumePaths.add(s);
            }
        }

        // Pruning invalid volumes
        pruneInvalidVolumes();
    }

    // Get all the currently stored volumes
    @SuppressWarnings("UnstableApiUsage")
    public List<String> getVolumes(Context context) {

        // Initializing volume paths
        if (volumePaths == null) {
            // Scans only on the first call; later calls reuse the cached list, so volumes mounted
            // afterwards appear only through addVolume.
            refreshVolumes(context);
        }

        // Pruning invalid volumes
        if (volumePaths.size() > 0) {
            // Re-checks every path on each call so unmounted volumes drop out without a rescan.
            pruneInvalidVolumes();
        }

        // Returns the live list, not a copy; callers that modify it change the manager's state.
        return volumePaths;
    }

    // Forget all ungranted paths
    @SuppressWarnings("ConstantConditions")
    public synchronized void clearUngrantedPaths() {

        // Clearing
        if (ungrantedPaths != null) {
            ungrantedPaths.clear();
        }
    }

    // Add ungranted path
    public synchronized void addUngrantedPath(String path) {

        // Ignored below Lollipop (API 21), where document tree grants do not exist. Duplicates are
        // skipped.
        if (path != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Adding ungranted path if it does not exist there
            if (!ungrantedPaths.contains(path)) {
                ungrantedPaths.add(path);
            }
        }
    }

    // Remove a path once it is granted
    public synchronized void removeUngrantedPath(Context context, String grantedPath) {

        if (context != null && grantedPath != null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Resolving the file
            IFile file = IFile.fromPath(grantedPath);
            // Only local paths are handled, and the entry removed is the file's storage root, not
            // grantedPath itself.
            if (file.isLocal()) {

                // Getting file path
                String path = file.getStorageRoot(context);

                // Removing ungranted path
                ungrantedPaths.remove(path);
            }
        }
    }

    // True when the path lies on a volume that still needs a tree grant
    public boolean needsGrant(Context context, String path) {

        if (context != null && path != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Trying to create a temporary file
            File dir = new File(path);
            // A directory writable through plain File I/O returns false here, before the grant
            // list is consulted.
            if (canWriteDirectory(dir)) {
                return false;
            }

            // Scanning for ungranted directories
            for (String s : ungrantedPaths) {
                if (path.equals(s) || path.startsWith(s + File.separator)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Scanning for all external volumes
    public ArrayList<String> findExternalVolumes(Context context) {

        // Creating list
        ArrayList<String> list = new ArrayList<>();

        // Getting files list
        try {

            // Getting external storage path
            File external = Environment.getExternalStorageDirectory();

            // Getting the subdirectories
            File[] files = ContextCompat.getExternalFilesDirs(context, null);

            // Scanning subdirectories (a volume not mounted gives null)
            for (File f : files) {
                if (f == null) {
                    continue;
                }
                String absPath = f.getAbsolutePath();

                // Ignoring primary external storage directories
                if (!absPath.startsWith(external.getAbsolutePath())) {
                    // App-specific dir on a secondary volume; cutting this suffix gives the volume
                    // root, e.g. "/storage/X/Android/data/com.garberix.filemanager/files" becomes
                    // "/storage/X". The package name is fixed here, so paths under another package
                    // never match.
                    String end = "/Android/data/com.garberix.filemanager/files";

                    // Stripping the app-specific suffix
                    if (absPath.endsWith(end)) {
                        String actualPath = absPath.substring(0, absPath.length() - end.length());

                        if (!list.contains(actualPath)) {
                            list.add(actualPath);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // On failure returns whatever was collected so far, possibly an empty list.
            ex.printStackTrace();
        }
        return list;
    }

    // Checking tree write access
    public static boolean canWriteTree(final Context context, Uri treeUri, IFile originFile) {

        // The origin must be local or a directory; otherwise the tree is not touched.
        if (context == null || treeUri == null || originFile == null
                || (!originFile.isLocal() && !originFile.isDirectory())) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            DocumentFile file;

            try {

                // Creating a test file
                String fileName = ".android.cfm.write.check." + System.currentTimeMillis();
                DocumentFile pickedDir = DocumentFile.fromTreeUri(context, treeUri);

                // Creates a uniquely named hidden file through the tree; null means the provider
                // refused.
                file = pickedDir.createFile("text/plain", fileName);
                if (file == null) {
                    return false;
                }

                // Checking that the document landed in the expected directory
                String s = originFile.getStorageRoot(context);
                // The tree only counts if the new file is visible through plain File at the
                // origin's storage root. A grant for another volume or a subfolder fails here.
                File test = new File(s, file.getName());

                // The probe file is deleted on both branches; only a match returns true.
                if (test.exists()) {

                    // Successfully written: removing
                    file.delete();
                    return true;

                } else {

                    // Removing and returning false
                    file.delete();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return false;
    }

    private synchronized void scanMountPoints() {
        try {

            // Getting mount folders
            Scanner s = new Scanner(new File("/proc/mounts"));
            // Keeps vold block devices except secure asec containers, and FUSE mounts except
            // emulated internal storage.
            while (s.hasNext()) {

                // Getting mount line
                String line = s.nextLine();

                // Logging
                Tools.logMessage("Mount: " + line);

                // Checking if this is a native mount folder
                boolean isNative = line.startsWith("/dev/block/vold/") && !(line.contains("asec")
                        && line.contains("secure"));

                // Checking if this is a FUSE mount folder
                boolean isFuse = line.startsWith("/dev/fuse") && !line.contains("emulated");

                // Each /proc/mounts line is "device mountpoint fstype options ...", so field 1 is
                // the mount point.
                if (isNative || isFuse) {

                    // Getting mount point
                    String mountPoint = line.split(" ")[1];

                    // Resolving relative mount points
                    String rMountPoint = resolveMountPoint(mountPoint);

                    // Falls back to the raw mount point when no other line is mounted from it.
                    if (!TextUtils.isEmpty(rMountPoint)) {

                        // Adding mount point
                        if (!volumePaths.contains(rMountPoint)) {
                            volumePaths.add(rMountPoint);
                        }
                    } else {

                        // Adding mount point
                        if (!volumePaths.contains(mountPoint)) {
                            volumePaths.add(mountPoint);
                        }
                    }
                }
            }
            s.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Trying to resolve relative mount points by cross-referencing
    private static synchronized String resolveMountPoint(String mountPoint) {

        try {

            // Getting mount folders again
            Scanner s = new Scanner(new File("/proc/mounts"));
            while (s.hasNext()) {

                // Getting mount line
                String line = s.nextLine();
                // Finds a line whose device field starts with this mount point and returns where
                // it is mounted. Example: "/mnt/media_rw/X" plus a line "/mnt/media_rw/X
                // /storage/X ..." gives "/storage/X".
                if (line.startsWith(mountPoint) && !line.contains("asec")) {

                    // Found it
                    String stripped = line.split(" ")[1];
                    s.close();
                    return stripped;
                }
            }
            s.close();
        } catch (Exception ignore) {
        }
        return null;
    }

    // Removing invalid volumes
    private synchronized void pruneInvalidVolumes() {

        if (volumePaths != null) {
            try {

                // Iterating through paths
                ArrayList<String> invalid = new ArrayList<>();
                for (String path : volumePaths) {
                    File f = new File(path);
                    // Drops anything missing or not a directory, manually added volumes included.
                    if (!f.exists() || !f.isDirectory()) {
                        invalid.add(path);
                    }
                }

                // Removing invalid paths
                if (invalid.size() > 0) {
                    // Removed in one call after iterating instead of during the loop.
                    volumePaths.removeAll(invalid);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // Adding a manually selected volume
    @SuppressWarnings("UnstableApiUsage")
    public synchronized void addVolume(Context context, String path) {

        // Runs the first scan here; otherwise the list is still null and the path below would be
        // skipped.
        if (volumePaths == null) {
            refreshVolumes(context);
        }

        // Removing file scheme (if needed)
        try {
            if (volumePaths != null && path != null) {
                String toAdd = path;

                // Removing scheme
                if (path.startsWith("file://")) {
                    toAdd = path.substring("file://".length());
                }

                // Adding volume
                if (!volumePaths.contains(toAdd)) {
                    volumePaths.add(toAdd);
                }
            }
        } catch (Exception ignore) {
        }
    }

    // Removing a manually selected volume
    @SuppressWarnings("UnstableApiUsage")
    public synchronized void removeVolume(String path) {
        try {
            if (volumePaths != null && path != null) {
                String toRemove = path;

                // Removing scheme
                if (path.startsWith("file://")) {
                    // Same normalisation as addVolume, so either form removes the entry.
                    toRemove = path.substring("file://".length());
                }

                // Removing volume
                volumePaths.remove(toRemove);
            }
        } catch (Exception ignore) {
        }
    }

    // Checking if we can write here
    public boolean canWriteFile(Context context, String path) {

        // Resolving previously granted file descriptor
        if (path != null) {

            // Skip not-actual files
            IFile iFile = IFile.fromPath(path);
            // Paths that are not local return true without any write check.
            if (!iFile.isLocal()) {
                return true;
            }

            // Getting file and path
            String root = iFile.getStorageRoot(context);

            // Early returning for root directory
            if (File.separator.equals(root)) {
                return true;
            }

            // Trying to access normally first
            File file = new File(root);
            if (canWriteDirectory(file)) {
                return true;
            }

            // Trying to see if the folder has direct access permissions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {

                    // Trying to create a temporary file
                    String fileName = ".android.cfm.write.check." + System.currentTimeMillis();
                    // Uses the tree URI saved for this root. Any exception, from lookup or from
                    // file creation, is swallowed and ends in false.
                    Uri treeUri = Uri.parse(FileTools.getSavedTreeUri(root, context));
                    DocumentFile pickedDir = DocumentFile.fromTreeUri(context, treeUri);
                    DocumentFile d = pickedDir.createFile("text/plain", fileName);
                    if (d != null) {

                        // Removing test file
                        d.delete();

                        return true;
                    }
                } catch (Exception ignore) {
                }
            }

            return false;
        } else {
            return false;
        }
    }

    // Checking if we can write here
    private boolean canWriteDirectory(File file) {

        if (file != null) {
            if (file.exists()) {
                try {

                    // Trying to open a folder
                    File tmp;
                    boolean mkd;
                    // A file argument tests its parent directory. The timestamped name avoids
                    // clashing with real files.
                    if (file.isFile()) {
                        tmp = file.getParentFile();
                    } else {
                        tmp = file;
                    }

                    // Creating test file
                    File wt = new File(tmp, ".android.cfm.write.check."
                                + System.currentTimeMillis());

                    // Creating or writing to the file
                    if (wt.exists()) {
                        mkd = wt.canWrite();
                    } else {
                        mkd = wt.createNewFile();
                    }

                    // Removing
                    if (mkd) {
                        // The probe is removed only when created or writable; a failed create
                        // leaves nothing behind.
                        wt.delete();
                    }
                    return mkd;
                } catch (Exception ignore) {
                }
                return false;
            } else {
                return false;
            }
        }
        return false;
    }
}
