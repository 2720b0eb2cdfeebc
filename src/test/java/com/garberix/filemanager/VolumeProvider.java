/*
 * Serves local folders as a documents provider under the external-storage authority, so app code
 * that uses tree URIs can run under Robolectric. Each volume id maps to a root folder, entered by
 * tree, and every document id turns back into a File by splitting at its first colon. Folders
 * passed to readOnly are locked against the process with mode bits, plus the immutable attribute
 * when the bits alone are not enough. asSystem unlocks them only while the provider's own create,
 * rename or delete runs. install registers a Transport wrapper, and Robolectric's resolver reaches
 * the provider through it.
 */
package com.garberix.filemanager;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import static org.junit.Assert.assertFalse;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The system's side of a removable volume, as a device gives it: the documents provider the tree
 * picker hands out, over one folder per volume id, with document ids "volume:relative/path".
 */
public class VolumeProvider extends DocumentsProvider {

    /**
     * The authority of the platform's external storage provider, so the URIs the app gets are
     * shaped like those on a device.
     */
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    /**
     * Maps each volume id to its root folder; tree adds or replaces entries and file() reads them.
     */
    final Map<String, File> volumes = new HashMap<>();
    /**
     * Folders kept from the app: its plain writes fail there, the provider's succeed.
     */
    final List<File> readOnly = new ArrayList<>();
    /**
     * Set once mode bits alone leave a locked folder writable. From then on every lock and unlock
     * also runs chattr.
     */
    boolean immutable;

    /**
     * Registered for its authority and, as the system lists documents providers, in the package
     * manager.
     */
    public static VolumeProvider install() {
        // Reads and writes require MANAGE_DOCUMENTS and URI grants are allowed, as a documents
        // provider is declared.
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.name = VolumeProvider.class.getName();
        info.packageName = "com.android.externalstorage";
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        VolumeProvider provider = Robolectric.buildContentProvider(VolumeProvider.class).create(info).get();
        // The resolver gets the wrapper rather than the provider, while the caller gets the
        // provider itself to configure volumes.
        Transport transport = new Transport(provider);
        ProviderInfo transportInfo = new ProviderInfo();
        transportInfo.authority = AUTHORITY;
        transportInfo.exported = true;
        transport.attachInfo(RuntimeEnvironment.getApplication(), transportInfo);
        ShadowContentResolver.registerProviderInternal(AUTHORITY, transport);
        ComponentName name = new ComponentName(info.packageName, info.name);
        // It is entered in the package manager with the documents-provider intent filter, so a
        // query for that interface finds it.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(info);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForProvider(name, new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        return provider;
    }

    /**
     * The tree URI the picker answers with for a folder of the volume ("" for its root).
     */
    public Uri tree(String volumeId, File folder, String relativePath) {
        volumes.put(volumeId, folder);
        // For example, tree("ABCD", dir, "DCIM") maps ABCD to dir and returns a tree URI whose
        // document id is "ABCD:DCIM".
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, volumeId + ":" + relativePath);
    }

    /**
     * Keeps the app's plain writes out of the folder, as a removable volume does since Android 4.4.
     */
    public void readOnly(File folder) {
        readOnly.add(folder);
        // The folder is locked first and then checked: the assertion fails the test when the
        // process can still create a file in it.
        lock(folder, true);
        assertFalse("this host lets the process write " + folder, canCreate(folder));
    }

    /**
     * Gives the folders back to the test host, which deletes them.
     */
    public void release() {
        // Each folder is unlocked before the list is cleared, so the later deletion is not blocked
        // by its write bits or attribute.
        for (File folder : readOnly) lock(folder, false);
        readOnly.clear();
    }

    void lock(File folder, boolean locked) {
        // With ownerOnly false, the write bit is cleared or set for all users, not just the owner.
        folder.setWritable(!locked, false);
        // root writes whatever the mode bits say: the immutable attribute stops it too
        if (locked && canCreate(folder)) {
            // Once set, this flag stays set for the provider's life.
            immutable = true;
        }
        if (immutable) {
            try {
                // waitFor lets the attribute change finish before the caller goes on to probe or
                // write.
                new ProcessBuilder("chattr", locked ? "+i" : "-i", folder.getPath()).start().waitFor();
            } catch (IOException | InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static boolean canCreate(File folder) {
        File probe = new File(folder, ".probe");
        try {
            // Returns true only when the probe file is both created and removed; an IOException,
            // such as from a denied create, counts as false.
            return probe.createNewFile() && probe.delete();
        } catch (IOException e) {
            return false;
        }
    }

    <T> T asSystem(Callable<T> write) throws FileNotFoundException {
        // Every read-only folder is unlocked, not just the one being written, because the Callable
        // does not say which folder it touches.
        for (File folder : readOnly) lock(folder, false);
        try {
            return write.call();
        } catch (FileNotFoundException e) {
            // A FileNotFoundException passes through unchanged; any other failure is wrapped in
            // one, the only checked exception the provider methods declare.
            throw e;
        } catch (Exception e) {
            throw new FileNotFoundException(e.toString());
        } finally {
            // The folders are relocked in finally, so a failing write still leaves them closed to
            // the app.
            for (File folder : readOnly) lock(folder, true);
        }
    }

    File file(String documentId) throws FileNotFoundException {
        // The id is split at its first colon: "V:a/b.txt" gives volume V and relative path
        // a/b.txt. An id with no colon or an unknown volume fails.
        int colon = documentId.indexOf(':');
        File root = colon < 0 ? null : volumes.get(documentId.substring(0, colon));
        if (root == null) throw new FileNotFoundException(documentId);
        String relative = documentId.substring(colon + 1);
        // An empty relative part stands for the volume's root folder itself.
        return relative.isEmpty() ? root : new File(root, relative);
    }

    String documentId(String parentId, String name) {
        // A parent ending in a colon is a volume root, so ("V:", "x") gives "V:x" while ("V:a",
        // "x") gives "V:a/x".
        return parentId.endsWith(":") ? parentId + name : parentId + "/" + name;
    }

    void addRow(MatrixCursor cursor, String documentId) throws FileNotFoundException {
        File file = file(documentId);
        // A missing file fails the query instead of yielding a row.
        if (!file.exists()) throw new FileNotFoundException(documentId);
        // Every document may be written, deleted and renamed, but only directories allow creating
        // children.
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                        | Document.FLAG_SUPPORTS_RENAME | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // No roots are listed; with a null projection the cursor still has a root-id column.
        return new MatrixCursor(projection != null ? projection : new String[] {DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection);
        addRow(cursor, documentId);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection);
        // list() returns null for a non-directory or an I/O error, which gives an empty cursor.
        // Rows follow list() order and sortOrder is not applied.
        String[] names = file(parentId).list();
        for (String name : names != null ? names : new String[0]) {
            addRow(cursor, documentId(parentId, name));
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        // The file is opened directly, outside asSystem, with a mode string such as "r" or "rw"
        // parsed into flags.
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentId, String mimeType, String name) throws FileNotFoundException {
        // The parent's volume is resolved before anything is unlocked, so an unknown id fails with
        // the folders still locked.
        File file = new File(file(parentId), name);
        return asSystem(() -> {
            // A directory MIME type makes a folder and any other type an empty file; a name that
            // already exists fails either way.
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file.mkdir() : !file.createNewFile()) {
                throw new FileNotFoundException("Cannot create " + file);
            }
            return documentId(parentId, name);
        });
    }

    @Override
    public String renameDocument(String documentId, String name) throws FileNotFoundException {
        File file = file(documentId);
        return asSystem(() -> {
            if (!file.renameTo(new File(file.getParentFile(), name))) {
                throw new FileNotFoundException("Cannot rename " + file);
            }
            // The new id keeps the old one's prefix and swaps its last name, so "V:a/old.txt"
            // renamed to new.txt gives "V:a/new.txt".
            return documentId.substring(0, documentId.length() - file.getName().length()) + name;
        });
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        File file = file(documentId);
        asSystem(() -> {
            // A directory is deleted together with its contents.
            FileUtils.forceDelete(file);
            return null;
        });
    }

    @Override
    public boolean isChildDocument(String parentId, String documentId) {
        // A prefix test on ids: parent "V:a" matches "V:a/x" but not "V:ab", and the root "V:"
        // matches every id on its volume.
        return documentId.startsWith(parentId.endsWith(":") ? parentId : parentId + "/");
    }

    /**
     * The system reaches a documents provider through the Bundle form of query; Robolectric's
     * resolver calls the older form, which DocumentsProvider refuses. This passes calls on.
     */
    static class Transport extends ContentProvider {
        final DocumentsProvider documents;

        Transport(DocumentsProvider documents) {
            this.documents = documents;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Selection and sort order are dropped; the cast selects the Bundle overload, called
            // with no query arguments.
            return documents.query(uri, projection, (Bundle) null, null);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Forwarded unchanged; the create, rename and delete helpers of DocumentsContract
            // arrive through this method.
            return documents.call(method, arg, extras);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return documents.openFile(uri, mode);
        }

        @Override
        public String getType(Uri uri) {
            return documents.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Documents change through call, so the row-based insert, delete and update are
            // refused.
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }
}
