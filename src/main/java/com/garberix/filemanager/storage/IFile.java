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
 * and parentPath; every other field reverts to its default after unparceling.
 */
public abstract class IFile implements Parcelable {

    public static int BUFFER_SIZE = 128;

    protected String name;
    protected String path;
    protected String sourcePath;
    protected String parentPath;
    protected Uri uri;

    protected String displayName;
    protected String fileExtension;
    protected String fileTitle;
    protected long fileSize = 0;
    protected long lastModified = 0;
    protected String fileName;
    protected String fileType;
    protected String sizeText;
    protected boolean readable = true;
    protected String filePath;
    protected String storageRoot;

    public IFile() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; change both together.
     */
    public IFile(Parcel in) {
        path = in.readString();
        name = in.readString();
        sourcePath = in.readString();
        // writeToParcel stores null when there is no uri
        String uriString = in.readString();
        uri = uriString != null ? Uri.parse(uriString) : null;
        parentPath = in.readString();
    }

    /**
     * Despite its name, this overload matches by path. An empty array gives false.
     */
    public static boolean containsName(IFile[] files, IFile source) {
        boolean containsName = false;
        for (IFile file : files) {
            if (file.getPath().equals(source.getPath())) {
                containsName = true;
                break;
            }
        }
        return containsName;
    }

    /**
     * TextUtils.equals is null-safe, so a null name matches an entry whose name is null.
     */
    public static boolean containsName(IFile[] files, String name) {
        boolean containsName = false;
        for (IFile file : files) {
            if (TextUtils.equals(file.getName(), name)) {
                containsName = true;
                break;
            }
        }
        return containsName;
    }

    /**
     * Chooses the subclass by prefix: "drive", "dropbox", "facebook", then "usb"/"content". A
     * malformed cloud path or a null path gives null. Before Lollipop, "usb" and "content" paths
     * become LocalFile.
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

    /**
     * The write order is the contract read back by IFile(Parcel).
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getPath());
        out.writeString(getName());
        out.writeString(getSourcePath());
        if (getUri2() != null) {
            out.writeString(getUri2().toString());
        } else {
            out.writeString(null);
        }
        out.writeString(getParentPath());
    }

    public String getSourcePath() {
        return sourcePath;
    }

    /**
     * For a file, the first volume that holds this path, in getVolumes order; "/"
     * if none matches or lookup fails. Anything else returns its own absolute path.
     */
    public String getStorageRoot(Context context) {
        if (isFile()) {
            String storageRoot = File.separator;
            try {
                if (context != null) {
                    for (String root : StorageManager.getInstance().getVolumes(context)) {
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
            return getAbsolutePath2();
        }
    }

    public abstract boolean isVirtual();

    public abstract boolean existsIn(Context context);

    public abstract int countChildren(boolean showHiddenFile);

    public abstract long calculateSize(Context context, SizeCalculatorListener sizeListener);

    public abstract IFile uploadStream(Context context, InputStream stream,
            IFile fileTo, String mimeType, FileUploadProgressListener progressListener);

    public abstract IFile resolveChild(String currentPath, Context context);

    public abstract String getMimeType();

    //return uri file
    public abstract Uri getUri2();

    public abstract String getStorageLabel(Context context);

    public abstract String getLabel(Context context);

    public abstract String getSizeText(Context context);

    public abstract IFile[] listFiles(Context context);

    public abstract IFile[] listFilesFiltered(Context context, FilenameFilter filter);

    public abstract IFile[] searchFiles(Context context, String query, FilenameFilter filter, SearchProgressListener searchListener);

    public abstract int getItemCount(boolean showHiddenFile);

    public abstract IFile getCanonicalFile(Context context);

    public abstract IFile getParent(Context context);

    public abstract String getFormattedPath(Context context, boolean isMultiplePath);

    public abstract boolean isWritable(Context context);

    public abstract String getRelativePath(IFile currentDir);

    public abstract String getFileType();

    public abstract boolean isChildOf(Context context, IFile rootDir);

    public abstract boolean createDirectory2(Context context, String directory);

    public abstract void deleteFile(Context context) throws Exception;

    public abstract boolean isRemote();

    public abstract boolean exists();

    public abstract boolean canRead();

    public abstract boolean canWrite();

    public abstract boolean isHidden();

    public abstract boolean isFile();

    public abstract boolean isDirectory();

    public abstract InputStream openInputStream2(Context context);

    public abstract boolean isRoot();

    public abstract String getName();

    public abstract String getPath();

    public abstract String getParentPath();

    public abstract long getSize();

    public abstract long getLastModified();

    public abstract String getAbsolutePath2();

    public abstract String getFileExtension();

    public abstract boolean isEmpty();
}
