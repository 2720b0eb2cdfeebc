/*
 * Abstract file model shared by local, content and cloud storage. fromPath picks a concrete
 * subclass from a path prefix, and static helpers search arrays of files by path or by name.
 * getStorageRoot resolves which volume a local file belongs to. Subclasses supply the file
 * operations through the abstract methods, while the parcel code here moves identity fields so
 * files can travel inside intents, such as the list FileTools sends to DownloadService.
 */
package com.garberix.filemanager.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garberix.filemanager.utils.StorageManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.MalformedURLException;

/**
 * Base type for local, content and cloud files. Parceling carries only path, name, sourcePath, uri
 * and accountId; every other field reverts to its default after unparceling.
 */
public abstract class IFile implements Parcelable {

    public static int THUMBNAIL_SIZE = 128;

    protected String name;
    protected String path;
    protected String sourcePath;
    protected String accountId;
    protected Uri uri;

    /**
     * None of these is written to a Parcel. A copy made through IFile(Parcel) therefore starts
     * with fileSize and lastModified at 0, documentExists true and the others null.
     */
    protected String parentSourcePath;
    protected String fileExtension;
    protected String smallestImageUrl;
    protected long fileSize = 0;
    protected long lastModified = 0;
    protected String fileName;
    protected String fileType;
    protected String sizeText;
    protected boolean documentExists = true;
    protected String largestImageUrl;
    protected String mimeType;

    public IFile() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: path, name, sourcePath, uri string,
     * accountId. Changing one order without the other shifts every field.
     */
    public IFile(Parcel in) {
        path = in.readString();
        name = in.readString();
        sourcePath = in.readString();
        // writeToParcel stores null when there is no uri
        String uriString = in.readString();
        uri = uriString != null ? Uri.parse(uriString) : null;
        accountId = in.readString();
    }

    /**
     * An empty array gives false.
     */
    public static boolean containsPath(IFile[] files, IFile source) {
        boolean contains = false;
        for (IFile file : files) {
            // Matches exact path text and stops at the first hit.
            if (file.getPath().equals(source.getPath())) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Exact, case-sensitive comparison through TextUtils.equals, so a null name matches an element
     * whose name is null. An empty array gives false.
     */
    public static boolean containsName(IFile[] files, String name) {
        boolean contains = false;
        for (IFile file : files) {
            if (TextUtils.equals(file.getName(), name)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Prefixes are tested in order: drive, dropbox, facebook, then usb or content on Lollipop and
     * later only, so a "content" path before Lollipop becomes a LocalFile. A cloud path whose
     * constructor throws MalformedURLException falls through to null, as does a null path.
     */
    public static IFile fromPath(String filePath) {
        if (filePath != null && filePath.startsWith("drive")) {
            try {
                return new DriveFile(filePath);
            } catch (MalformedURLException e) {
            }
        } else if (filePath != null && filePath.startsWith("dropbox")) {
            try {
                return new DropboxFile(filePath);
            } catch (MalformedURLException e) {
            }
        } else if (filePath != null && filePath.startsWith("facebook")) {
            try {
                return new FacebookFile(filePath);
            } catch (MalformedURLException e) {
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && filePath != null &&
                (filePath.startsWith("usb") || filePath.startsWith("content"))) {
            return new ContentFile(filePath);
        } else if (filePath != null) {
            return new LocalFile(filePath);
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order is the contract that IFile(Parcel) reads back.
        out.writeString(getPath());
        out.writeString(getName());
        out.writeString(getSourcePath());
        // A missing uri is still written, as a null string, so the reader finds the same number of
        // slots.
        if (getUri() != null) {
            out.writeString(getUri().toString());
        } else {
            out.writeString(null);
        }
        out.writeString(getAccountId());
    }

    public String getSourcePath() {
        return sourcePath;
    }

    /**
     * For a local file, the first volume that holds this path, in getVolumes order; "/"
     * if none matches or lookup fails. Anything else returns its own absolute path.
     */
    public String getStorageRoot(Context context) {
        if (isLocal()) {
            String storageRoot = File.separator;
            try {
                if (context != null) {
                    for (String root : StorageManager.getInstance().getVolumes(context)) {
                        // Requiring a separator after the root stops "/storage/sdcard1/a" from
                        // matching a volume "/storage/sdcard".
                        if (getPath().equals(root) || getPath().startsWith(root + File.separator)) {
                            storageRoot = root;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
            }
            return storageRoot;
        } else {
            return getRootPath();
        }
    }

    public abstract boolean canShareLink();

    public abstract boolean delete(Context context);

    public abstract int countChildren(boolean showHiddenFile);

    public abstract long calculateSize(Context context, SizeCalculatorListener sizeListener);

    public abstract IFile uploadStream(Context context, InputStream stream,
            IFile source, String name, FileUploadProgressListener progressListener);

    public abstract IFile createDirectory(String name, Context context);

    public abstract String getMimeType();

    //return uri file
    public abstract Uri getUri();

    public abstract String getShareLink(Context context);

    public abstract String getParentPath(Context context);

    public abstract String getStorageName(Context context);

    public abstract IFile[] listFiles(Context context);

    public abstract IFile[] listFilesFiltered(Context context, FilenameFilter filter);

    public abstract IFile[] searchFiles(Context context, String query, FilenameFilter filter, SearchProgressListener searchListener);

    public abstract int getIconResource(boolean darkTheme);

    public abstract IFile getCacheDir(Context context);

    public abstract IFile getCacheFile(Context context);

    public abstract String getSpaceLeft(Context context, boolean refresh);

    public abstract boolean isCached(Context context);

    /**
     * FileTools.generateUniqueName takes the base name and extension of a file being placed from
     * this result.
     */
    public abstract String getTargetName(IFile target);

    public abstract String getChecksum();

    public abstract boolean isChildOf(Context context, IFile rootDir);

    public abstract boolean rename(Context context, String newName);

    public abstract void refresh(Context context) throws Exception;

    public abstract boolean isRoot();

    public abstract boolean exists();

    public abstract boolean canExecute();

    public abstract boolean canRead();

    public abstract boolean canWrite();

    public abstract boolean isLocal();

    public abstract boolean isDirectory();

    public abstract InputStream openInputStream(Context context);

    public abstract boolean isFile();

    public abstract String getName();

    public abstract String getPath();

    public abstract String getAccountId();

    public abstract long getLastModified();

    public abstract long getSize();

    public abstract String getRootPath();

    public abstract String getFileExtension();

    public abstract boolean isReadOnly();
}
