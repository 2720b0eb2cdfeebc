package com.garberix.filemanager.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import com.garberix.filemanager.utils.StorageManager;
import com.garberix.filemanager.utils.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class LocalFile extends IFile {

    /**
     * Backing File that every query method reads from, so each constructor must set it.
     */
    File file;

    /**
     * Cached result of countChildren, where -1 means not yet counted. Once a count is stored it is
     * returned on later calls, whatever showHiddenFiles they pass, since nothing here resets it.
     */
    private int childCount = -1;

    /**
     * Rebuilds instances from a Parcel through LocalFile(Parcel); newArray hands back the IFile
     * base type so the creator serves IFile arrays.
     */
    public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {

        public IFile createFromParcel(Parcel p) {
            return new LocalFile(p);
        }

        @Override
        public IFile[] newArray(int size) {
            return new IFile[size];
        }

    };

    public LocalFile(String path) {
        file = new File(path);
    }

    /**
     * Runs super(p) first so the inherited path has been read before file is built from it.
     */
    public LocalFile(Parcel p) {
        super(p);
        file = new File(path);
    }

    @Override
    public int countChildren(boolean showHiddenFiles) {
        if(isDirectory()) {
            if (childCount < 0) {
                try {
                    if (showHiddenFiles) {
                        childCount = file.listFiles().length;
                    } else {
                        // HiddenFileFilter.VISIBLE drops entries whose File.isHidden() is true,
                        // which on Android means names starting with a dot.
                        childCount = file.listFiles((FilenameFilter) HiddenFileFilter.VISIBLE).length;
                    }
                } catch (NullPointerException npe) {
                    // listFiles() returns null when the directory cannot be read
                }
                // If listFiles failed, childCount stays -1 and 0 is returned, so the next call
                // tries to count again; only a successful count is cached.
                return Math.max(0, childCount);
            }
            return childCount;
        }
        return 0;
    }

    @Override
    public int getIconResource(boolean darkTheme) {
        return darkTheme ? 2130837662 : 2130837664;
    }

    @Override
    public String getSpaceLeft(Context context, boolean refresh) {
        return null;
    }

    @Override
    public String getStorageName(Context context) {
        return context.getString(2131165518);
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean isFile() {
        return file.isFile();
    }

    @Override
    public boolean canWrite() {
        return file.canWrite();
    }

    @Override
    public boolean canRead() {
        return file.canRead();
    }

    @Override
    public boolean canExecute() {
        return file.canExecute();
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    /**
     * The name is looked up from file once and kept in the inherited name field; a null or empty
     * value triggers the lookup.
     */
    @Override
    public String getName() {
        if(!TextUtils.isEmpty(name)) {
            return name;
        }
        name = file.getName();

        return name;
    }

    /**
     * Ignores null or empty names, so getName keeps its cached or File-derived value.
     */
    public void setName(String name) {
        if (!TextUtils.isEmpty(name)) {
            this.name = name;
        }
    }

    @Override
    public String getAccountId() {
        return "";
    }

    @Override
    public String getPath() {
        return file.getAbsolutePath();
    }

    @Override
    public String getTargetName(final IFile target) {
        return getName();
    }

    @Override
    public String getFileExtension() {
        // Directories get an empty extension even if their name has a dot; for files FilenameUtils
        // takes the text after the last dot, so "a.tar.gz" gives "gz".
        return isDirectory() ? "" : FilenameUtils.getExtension(getName());
    }

    @Override
    public IFile getCacheFile(Context context) {
        return this;
    }

    @Override
    public String getParentPath(Context context) {

        return file.getParent();
    }

    @Override
    public long getSize() {
        return file.length();
    }

    @Override
    public long getLastModified() {
        return file.lastModified();
    }

    /**
     * Only LocalFile parents qualify, and a regular file always answers false. A directory answers
     * true when its canonical path or any ancestor of it equals the parent's path: "/sdcard/a/b"
     * is tested as b, then a, then sdcard, and matches a parent of "/sdcard". A directory also
     * counts as a child of itself.
     */
    @Override
    public boolean isChildOf(Context context, IFile parent) {

        if(!(parent instanceof LocalFile) || this.isFile() || parent == null) {
            return false;
        }

        try{
            File dir =  new File(parent.getPath());
            // Only this side is canonicalized, resolving ".." and symlinks; the parent's path is
            // compared as given.
            File child = file.getCanonicalFile();

            while (child != null) {
                if (dir.equals(child))
                    return true;

                child = child.getParentFile();
            }
        }catch(Exception e){}

        return false;
    }

    @Override
    public IFile getCacheDir(Context context) {
        // Uses the parent directory as the cache directory, to match getCacheFile returning this
        // file unchanged.
        return IFile.fromPath(getParentPath(context));
    }

    public boolean recursiveSizeCalculation() {
        return false;
    }

    @Override
    public boolean isRoot() {
        // Only the filesystem root "/" counts as root; storage volume roots do not.
        return File.separator.equals(getPath());
    }

    @Override
    public String getMimeType() {
        return Tools.getMimeType(this);
    }

    @Override
    public String getShareLink(Context context) {
        return null;
    }

    public String getDescription() {
        return null;
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(file);
    }

    @Override
    public String getRootPath() {
        return null;
    }

    /**
     * Renames within the same parent directory. It refuses, returning false, when the new path
     * equals the old one, when an entry with the new name exists, or when the names differ only in
     * letter case, as with "a.txt" to "A.txt". File.renameTo is tried first, and on API 21+ its
     * failure falls through to DocumentFile.renameTo.
     */
    @Override
    public boolean rename(Context context, final String name) {
        String parentPath = FilenameUtils.getFullPathNoEndSeparator(getPath());

        File newFile = new File(parentPath + File.separator + name);

        if (FilenameUtils.equals(getPath(),
                newFile.getAbsolutePath())) {
            return false;
        } else if (newFile.exists()) {
            return false;
        }

        if (newFile.getName().toLowerCase(Locale.US)
                .equals(getName().toLowerCase(Locale.US))) {
            return false;
        }


        if (file.renameTo(newFile)) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            try {
                DocumentFile df = this.toDocumentFile(context);
                return df.renameTo(name);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Returns null when this is not a directory or the child already exists, and otherwise the new
     * directory as an IFile.
     */
    @Override
    public IFile createDirectory(final String name, Context context) {
        if (isDirectory()) {
            File f = new File(getPath() + File.separator + name);

            if (f.exists()) {
                return null;
            }

            boolean result = f.mkdir();
            if (result) {
                return IFile.fromPath(f.getAbsolutePath());
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    DocumentFile df = this.toDocumentFile(context);
                    df.createDirectory(name);
                    // The DocumentFile result is not used; success is judged by checking on disk
                    // that f now exists.
                    if (f != null && f.exists()) {
                        return IFile.fromPath(f.getAbsolutePath());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    public IFile[] listFiles(Context context) {
        return listFilesFiltered(context, null);
    }

    @Override
    public IFile[] listFilesFiltered(Context context,
                                     FilenameFilter filenameFilter) {

        // Stays null when this is not a directory, so callers must tell null apart from an empty
        // array.
        IFile[] filesArray = null;
        if (isDirectory()) {

            File[] files;

            if (filenameFilter != null) {
                files = file.listFiles(filenameFilter);
            } else {
                files = file.listFiles();
            }

            filesArray = new IFile[files.length];
            for (int i = 0; i < files.length; ++i) {
                // Each child becomes a fresh LocalFile, so its cached name and count start empty.
                filesArray[i] = new LocalFile(files[i].getAbsolutePath());
            }
        }

        return filesArray;
    }

    @Override
    public boolean canShareLink() {
        return false;
    }

    @Override
    public IFile[] searchFiles(Context context, String fileName,
                               FilenameFilter filenameFilter, SearchProgressListener spl) {

        List<IFile> results = new ArrayList<IFile>();

        if (isDirectory()) {
            // Two patterns, the bare term and *term*, are matched case-insensitively against the
            // entry name only, so the term "doc" matches "My Document.pdf". A term containing its
            // own * or ? acts as a wildcard.
            IOFileFilter filter = new WildcardFileFilter(
                    new String[]{fileName, "*" + fileName + "*"},
                    IOCase.INSENSITIVE);

            // The stack gives a depth-first walk without recursion; the starting directory itself
            // is never tested, only its descendants.
            Stack<File> dirlist = new Stack<File>();
            dirlist.addAll(Arrays.asList(file.listFiles()));

            while (!dirlist.isEmpty()) {
                // Cancellation is checked before each pop, and the results gathered so far are
                // still returned.
                if (spl != null && spl.isCancelled())
                    break;
                File f = dirlist.pop();
                // A match must pass the wildcard filter and, when one is given, filenameFilter
                // called with the entry's parent and name.
                if (f != null && filter.accept(f) && (filenameFilter == null || filenameFilter.accept(f.getParentFile(), f.getName()))) {
                    results.add(IFile.fromPath(f.getAbsolutePath()));
                    if (spl != null) spl.onFileFound(results.get(results.size() - 1));
                }
                // Directories are descended into whether or not they matched.
                if (f != null && f.isDirectory()) {
                    try {
                        // An unreadable directory gives a null listing, so Arrays.asList throws
                        // and the catch skips that subtree.
                        dirlist.addAll(Arrays.asList(f.listFiles()));
                    } catch (Exception e) {
                    }
                }
            }
        }

        return results.toArray(new IFile[0]);
    }

    /**
     * Copies src into a new file named name inside this directory. Returns null when
     * this is not a directory or on any failure, and then removes the part written; once the copy
     * starts, src is closed here whether it succeeds or fails.
     */
    @Override
    public IFile uploadStream(Context context, InputStream src, IFile source,
                              String name,
                              FileUploadProgressListener fileUploadProgressListener) {

        if (isDirectory()) {
            LocalFile outFile = new LocalFile(getPath() + File.separator
                    + name);

            OutputStream out = null;
            try {
                // This can return a stream from the DocumentFile fallback, so the copy also works
                // where a plain FileOutputStream cannot be opened.
                out = outFile.openOutputStream(context);
                byte buf[] = new byte[8192];
                int len;
                long totalTransferred = 0;
                while (-1 != (len = src.read(buf))) {
                    out.write(buf, 0, len);
                    totalTransferred += len;
                    // The listener receives a ratio, not a percentage: 8192 bytes written against
                    // a source.getSize() of 32768 reports 0.25.
                    if (fileUploadProgressListener != null) {
                        fileUploadProgressListener
                                .reportProgress(((double) totalTransferred)
                                        / ((double) source.getSize()));
                    }
                }
                // The output is closed before its timestamp is set, since a later write would
                // change that time again.
                src.close();
                out.close();

                // The copy keeps the source's modification time rather than the time the copy was
                // made.
                outFile.file.setLastModified(source.getLastModified());
                return outFile;
            } catch (Exception e) {
                e.printStackTrace();

                try {
                    if (out != null)
                        out.close();
                } catch (Exception e2) {
                }
                // A copy that stops part way, as on cancel, leaves no partial file behind.
                if (out != null)
                    outFile.delete(context);
                try {
                    src.close();
                } catch (Exception e2) {

                }
                return null;
            }
        }

        return null;
    }

    public OutputStream openOutputStream(Context context) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // Directories are refused up front with an IOException.
        if(isDirectory()) {
            throw new IOException("This is not a file");
        }

        // FileOutputStream creates or truncates the file; any failure is swallowed so the
        // DocumentFile path is tried next.
        try {
            return new FileOutputStream(getPath());
        }catch(Exception e){}

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // getParentPath returns file.getParent(), so this is the parent directory.
            LocalFile parent = new LocalFile(getParentPath(context));
            if(parent.isDirectory()) {
                DocumentFile df = parent.toDocumentFile(context);

                // createFile makes the file in the parent's tree with the MIME type from
                // Tools.getMimeType and this name, and the stream is then opened through the
                // ContentResolver.
                DocumentFile newFile = df.createFile(Tools.getMimeType(this), getName());
                return context.getContentResolver().openOutputStream(newFile.getUri());
            }
        }
        // Reached below API 21, or when the parent is not a directory.
        throw new IOException("Cannot open OutputStream");
    }

    /**
     * Returns null rather than throwing when the file is missing, is a directory or cannot be
     * opened, so callers must check for null.
     */
    @Override
    public InputStream openInputStream(final Context context) {
        try {
            return new FileInputStream(file);
        } catch(FileNotFoundException e) {
            return null;
        }
    }

    /**
     * There is nothing to reload, because queries read the File directly; only the cached name and
     * child count persist.
     */
    @Override
    public void refresh(Context context) {
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public String getChecksum() {
        return null;
    }

    /**
     * When isFile() is true a single File.delete() is
     * tried, otherwise FileUtils.deleteDirectory; on failure, on API 21+ the DocumentFile delete
     * decides the result.
     */
    @Override
    public boolean delete(Context context) {
        if (isFile()) {
            if (!file.delete()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        DocumentFile df = this.toDocumentFile(context);
                        return df.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                return false;
            } else {
                return true;
            }
        } else {
            try {
                // FileUtils.deleteDirectory removes the contents recursively and then the
                // directory itself, and it returns quietly for a path that does not exist, which
                // then counts as deleted.
                FileUtils.deleteDirectory(file);
            } catch (IOException e) {
                e.printStackTrace();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        DocumentFile df = this.toDocumentFile(context);
                        return df.delete();
                    } catch (Exception ee) {
                        ee.printStackTrace();
                        return false;
                    }
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public long calculateSize(Context context, SizeCalculatorListener sizeListener) {
        // Returns 0 for the filesystem root, for any non-directory including regular files, and on
        // any exception.
        if(!isRoot()) {
            try {
                if (file != null && isDirectory()) {
                    File rootPath = Environment.getExternalStorageDirectory();
                    // The external storage root and any listed volume report that volume's used
                    // space from Tools instead of walking every file.
                    if (file.equals(rootPath)) {
                        return Tools.getUsedSpace(rootPath);
                    }

                    StorageManager sm = StorageManager.getInstance();
                    if (sm.getVolumes(context).contains(file.getAbsolutePath())) {
                        return Tools.getUsedSpace(file);
                    }
                    // Other directories are summed recursively by FileUtils.sizeOf, which visits
                    // every file below them.
                    return FileUtils.sizeOf(file);
                }
            } catch (Exception e) {

            }
            return 0L;
        }
        return 0L;
    }

    @Override
    public boolean isCached(Context context) {
        // Local files need no cache, so being cached just means existing.
        return exists();
    }

    /**
     * Builds a DocumentFile for this path under the tree URI saved for its storage root.
     */
    public DocumentFile toDocumentFile(Context context)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException {
        String storageRoot = getStorageRoot(context);

        String treeUri = FileTools.getSavedTreeUri(storageRoot, context);

        DocumentFile root;

        if(!TextUtils.equals(storageRoot, getPath())) {
            // Strips the root and its separator, so root "/storage/sd" with path
            // "/storage/sd/Music/a.mp3" gives "Music/a.mp3".
            String subPath = getPath().substring(storageRoot.length() + 1);
            // Keeps the tree document id up to its first colon, so "sd:" gives "sd".
            String treeID = DocumentsContract.getTreeDocumentId(Uri.parse(treeUri)).split(":")[0];
            // File.pathSeparator is ":" on Android and Uri.encode turns "/" into "%2F", giving
            // ".../document/sd:Music%2Fa.mp3" for the example above.
            String docID = treeUri + "/document/" + treeID + File.pathSeparator + Uri.encode(subPath);

            // The class is reached by name and its constructor made accessible, then called with a
            // null parent document; this throws if the class or constructor is absent.
            Class c = Class.forName("android.support.v4.provider.TreeDocumentFile");

            Constructor<DocumentFile> ctor = c.getDeclaredConstructor(DocumentFile.class, Context.class, Uri.class);
            ctor.setAccessible(true);
            root = ctor.newInstance(null, context, Uri.parse(docID));

        } else {
            // The root itself maps directly onto the tree URI.
            root = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
        }
        return root;
    }
}
