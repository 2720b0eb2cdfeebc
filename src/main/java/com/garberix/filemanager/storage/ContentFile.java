/*
 * Represents a file or directory reached through an Android content Uri by wrapping a DocumentFile
 * that is resolved lazily. refresh resolves that DocumentFile from the Uri and copies its name,
 * modification time, length, existence and MIME type into inherited fields. Many queries read the
 * live DocumentFile when one is set, and otherwise fall back to those cached fields or simply
 * answer true, so callers normally refresh first. Listing creates child instances with their
 * DocumentFile already set. Parent paths and names are derived from document ids of the form
 * "volume:dir/sub" by splitting on ':' and '/'.
 */
package com.garberix.filemanager.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import com.garberix.filemanager.utils.Tools;

import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class ContentFile extends IFile {
    /**
     * Rebuilds instances through the Parcel constructor, which passes the Parcel to IFile;
     * newArray returns the IFile base type.
     */
    public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {
        @Override
        public IFile createFromParcel(Parcel source) {
            return new ContentFile(source);
        }

        @Override
        public IFile[] newArray(int size) {
            return new IFile[size];
        }
    };
    /**
     * Stays null until refresh or listFilteredChildren sets it; while it is null, several
     * permission and type checks answer true.
     */
    private DocumentFile documentFile;
    /**
     * A value of -1 means not counted yet. Once countChildren stores a count, later calls reuse it
     * whatever showHidden flag they pass.
     */
    private int childCount = -1;

    /**
     * Only the Uri is parsed; name, size and DocumentFile remain unset until refresh runs.
     */
    public ContentFile(String uri) {
        this.uri = Uri.parse(uri);
    }

    public ContentFile(Parcel source) {
        super(source);
    }

    @Override
    public boolean rename(Context context, String newName) {
        boolean renamed;
        try {
            // A fresh DocumentFile is resolved instead of the cached one. Any exception, including
            // one from a null result, is reported as false.
            renamed = resolveDocumentFile(context).renameTo(newName);
        } catch (Exception e) {
            e.printStackTrace();
            renamed = false;
        }
        return renamed;
    }

    @Override
    public IFile[] listFiles(Context context) {
        return listFilesFiltered(context, null);
    }

    @Override
    public IFile[] listFilesFiltered(Context context, FilenameFilter filter) {
        try {
            // Refreshing first means the listing reflects the current state. Any exception,
            // including one thrown by refresh itself, makes the method return null.
            refresh(context);
            IFile[] files = listFilteredChildren(filter);
            if (files != null)
                return files;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private IFile[] listFilteredChildren(FilenameFilter filter) {
        // Files and unresolved entries give null rather than an empty array.
        if (documentFile == null || !documentFile.isDirectory())
            return null;

        DocumentFile[] children = documentFile.listFiles();
        List<IFile> files = new ArrayList<>();
        for (DocumentFile child : children) {
            // Each child gets its DocumentFile preset, so its isDirectory and getName answer
            // without a refresh; getName then reads the child's DocumentFile name.
            ContentFile file = new ContentFile(child.getUri().toString());
            file.documentFile = child;
            // The filter receives only the name, with a null directory argument.
            if (filter == null || filter.accept(null, file.getName()))
                files.add(file);
        }
        return files.toArray(new IFile[files.size()]);
    }

    @Override
    public IFile[] searchFiles(Context context, String query, FilenameFilter filter,
                          SearchProgressListener listener) {
        List<IFile> results = new ArrayList<>();

        if (isDirectory()) {
            // Matches either the exact query or any name that contains it, ignoring case; for
            // example, "log" matches "Changelog.txt" through the "*log*" pattern.
            IOFileFilter nameFilter = new WildcardFileFilter(
                    new String[]{query, "*" + query + "*"}, IOCase.INSENSITIVE);
            // An explicit stack gives a depth-first walk without recursion, so entries listed last
            // are visited first.
            Stack<IFile> stack = new Stack<>();
            stack.addAll(Arrays.asList(listFiles(context)));
            while (!stack.isEmpty() && (listener == null || !listener.isCancelled())) {
                IFile file = stack.pop();
                try {
                    // A refresh failure is ignored so that one unreadable entry does not end the
                    // search.
                    file.refresh(context);
                } catch (Exception e) {
                }
                // An entry is kept only if it matches both the wildcard query and the optional
                // caller filter.
                if (file != null && nameFilter.accept(null, file.getName()) && (filter == null || filter.accept(null, file.getName()))) {
                    // Each match is recreated from its path and refreshed, then reported to the
                    // listener at once and also returned at the end.
                    IFile result = IFile.fromPath(file.getPath());
                    try {
                        result.refresh(context);
                    } catch (Exception e) {
                    }
                    results.add(result);
                    if (listener != null) listener.onFileFound(result);
                }
                // Directories are searched into whether or not their own name matched; a listing
                // failure only skips that subtree.
                if (file != null && file.isDirectory()) {
                    try {
                        stack.addAll(Arrays.asList(file.listFiles(context)));
                    } catch (Exception e) {
                    }
                }
            }
        }

        return results.toArray(new IFile[0]);
    }

    @Override
    public String getMimeType() {
        // The MIME type is cached and only computed while that field is empty.
        if (TextUtils.isEmpty(mimeType))
            mimeType = Tools.getMimeType(this);
        return mimeType;
    }

    @Override
    public boolean canWrite() {
        // While no DocumentFile is resolved, write access is assumed.
        return documentFile != null ? documentFile.canWrite() : true;
    }

    @Override
    public boolean canRead() {
        return documentFile != null ? documentFile.canRead() : true;
    }

    @Override
    public boolean canExecute() {
        // Execute permission is reported as read permission.
        return documentFile != null ? documentFile.canRead() : true;
    }

    @Override
    public int countChildren(boolean showHidden) {
        int childCount = 0;

        if (isDirectory()) {
            // A stored count is returned without listing again.
            if (this.childCount >= 0)
                childCount = this.childCount;
            else {
                try {
                    // true counts every child; false counts only names accepted by
                    // HiddenFileFilter.VISIBLE.
                    if (showHidden)
                        this.childCount = documentFile.listFiles().length;
                    else
                        this.childCount = listFilteredChildren(HiddenFileFilter.VISIBLE).length;
                } catch (Exception e) {
                }

                // If counting threw, the field stays -1 and 0 is returned, so the next call tries
                // again.
                childCount = Math.max(0, this.childCount);
            }
        }

        return childCount;
    }

    @Override
    public IFile createDirectory(String name, Context context) {
        IFile file = null;

        if (isDirectory()) {
            try {
                DocumentFile newFile;
                // Resolves only when no DocumentFile is cached; a refresh failure ends in the
                // catch and null is returned.
                if (documentFile == null)
                    refresh(context);
                newFile = documentFile.createDirectory(name);
                // The new directory is returned only when it was created and exists; otherwise the
                // result is null.
                if (newFile != null && newFile.exists())
                    file = IFile.fromPath(newFile.getUri().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    private DocumentFile resolveDocumentFile(Context context) throws ClassNotFoundException,
            IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException {
        DocumentFile documentFile;

        // Uris beginning with "usb" are opened through the tree Uri that FileTools saved for them.
        if (uri.toString().startsWith("usb")) {
            documentFile = DocumentFile.fromTreeUri(context,
                    Uri.parse(FileTools.getSavedTreeUri(uri.toString(), context)));
        } else if (DocumentsContract.isDocumentUri(context, uri)) {
            // TreeDocumentFile is not public, so it is created by reflection
            Class<?> dfClass = Class
                    .forName("android.support.v4.provider.TreeDocumentFile");
            Constructor<?> constructor = dfClass.getDeclaredConstructor(
                    DocumentFile.class, Context.class, Uri.class);
            constructor.setAccessible(true);

            // The parent is passed as null, so getParentFile() gives null and getParentPath derives the
            // parent from the document id instead.
            documentFile = (DocumentFile) constructor.newInstance(
                    null, context, uri);
        } else {
            // Any Uri that is neither "usb" nor a document Uri is treated as a tree Uri.
            documentFile = DocumentFile.fromTreeUri(context, uri);
        }
        return documentFile;
    }

    @Override
    public void refresh(Context context) throws ClassNotFoundException,
            IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException {

        // Failures while resolving reach the caller. Only failures while reading metadata are
        // swallowed, and those leave the earlier field values in place.
        documentFile = resolveDocumentFile(context);
        try {
            this.name = documentFile.getName();
            this.lastModified = documentFile.lastModified();
            this.fileSize = documentFile.length();
            this.documentExists = documentFile.exists();
            this.mimeType = Tools.getMimeType(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getShareLink(Context context) {
        return null;
    }

    @Override
    public String getRootPath() {
        // No root path exists for content Uris.
        return null;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean canShareLink() {
        return false;
    }

    @Override
    public boolean isCached(Context context) {
        // Content is treated as already available, so getCacheFile can return this object itself.
        return true;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public String getAccountId() {
        // Content files belong to no account, so the id is empty.
        return "";
    }

    @Override
    public String getFileExtension() {
        // Directories have no extension. For files, FilenameUtils takes the text after the last
        // dot, so "a.tar.gz" gives "gz".
        return isDirectory() ? "" : FilenameUtils.getExtension(getName());
    }

    @Override
    public boolean isRoot() {
        // Uris starting with "usb" are always a root, and so is any Uri whose document id cannot
        // be split.
        boolean root = true;

        // For example, "primary:Music/a.mp3" splits into ["Music", "a.mp3"] and is not a root,
        // while "primary:" splits into nothing and stays a root. A Uri that is not a document Uri
        // makes getDocumentId throw IllegalArgumentException and also stays a root.
        if (!uri.toString().startsWith("usb")) {
            try {
                // a document below a volume root has path segments after the volume id
                String[] split = splitPath(DocumentsContract.getDocumentId(uri));
                if (split != null && split.length > 0)
                    root = false;
            } catch (IllegalArgumentException e) {
            }
        }

        return root;
    }

    @Override
    public IFile getCacheFile(Context context) {
        return this;
    }

    @Override
    public IFile getCacheDir(Context context) {
        // The parent serves as the cache directory; for a root, getParentPath gives null.
        return IFile.fromPath(getParentPath(context));
    }

    @Override
    public InputStream openInputStream(Context context) {

        InputStream i = null;
        try {
            // The cached DocumentFile is used without refreshing. If it is unresolved, the
            // exception is swallowed and null is returned.
            i = context.getContentResolver().openInputStream(documentFile.getUri());
        } catch (Exception e) {
        }
        return i;
    }

    @Override
    public IFile uploadStream(Context context, InputStream inputStream,
                              IFile fileSrc, String destfilename, FileUploadProgressListener fileMonitor) {
        IFile toFile = null;
        OutputStream fos = null;
        DocumentFile newFile = null;

        // Writing happens only into a directory; otherwise null is returned.
        if (isDirectory()) {
            try {
                // The new document takes the source's MIME type and the destination name.
                String mimeType = Tools.getMimeType(fileSrc);
                newFile = documentFile.createFile(mimeType, destfilename);
                fos = context.getContentResolver().openOutputStream(newFile.getUri());

                // Transfer bytes from in to out
                byte[] buf = new byte[8192];
                int len;
                long currentSize = 0;
                while ((len = inputStream.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                    currentSize += len;
                    if (fileMonitor != null)
                        fileMonitor.reportProgress((double) currentSize / fileSrc.getSize());
                }

                inputStream.close();
                fos.close();
                toFile = IFile.fromPath(newFile.getUri().toString());
                toFile.refresh(context);

            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (fos != null)
                        fos.close();
                } catch (Exception err) {
                }
                // A copy that stops part way, as on cancel, leaves no partial file behind.
                if (fos != null)
                    newFile.delete();
                try {
                    inputStream.close();
                } catch (Exception err) {

                }
                // Null signals to the caller that the copy failed.
                toFile = null;
            }
        }
        return toFile;
    }

    @Override
    public boolean delete(Context context) {
        boolean deleted = false;

        try {
            // Resolves only when no DocumentFile is cached; any failure leaves the result false.
            if (documentFile == null)
                refresh(context);
            deleted = documentFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deleted;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean exists() {
        // Uses the live DocumentFile when one is set, otherwise the existence flag stored by the
        // last refresh.
        return documentFile != null ? documentFile.exists() : documentExists;
    }

    @Override
    public boolean isFile() {
        return documentFile != null ? documentFile.isFile() : true;
    }

    @Override
    public boolean isDirectory() {
        // Both isFile and isDirectory answer true while no DocumentFile is resolved.
        return documentFile != null ? documentFile.isDirectory() : true;
    }

    @Override
    public String getPath() {
        // The path is the full Uri string, which fromPath accepts elsewhere in this class.
        return uri.toString();
    }

    @Override
    public String getName() {
        // Roots always show the fixed name "USB".
        if (isRoot())
            return "USB";
        // The name comes from the cached field, then from the DocumentFile name (which is cached),
        // then from the last segment of the document id; for example, "primary:Music/a.mp3" gives
        // "a.mp3".
        if (!TextUtils.isEmpty(name))
            return name;
        else if (documentFile != null && !TextUtils.isEmpty(documentFile.getName())) {
            name = documentFile.getName();
            return name;
        } else {
            String path = DocumentsContract.getDocumentId(uri);
            String[] split = splitPath(path);
            if (split != null && split.length > 0) {
                name = split[split.length - 1];
                return name;
            }
            // Empty when the document id has nothing after the volume.
            return "";
        }
    }

    @Override
    public String getSpaceLeft(Context context, boolean refresh) {
        return null;
    }

    @Override
    public String getTargetName(IFile target) {
        return getName();
    }

    /**
     * Returns the parent's Uri string, or null for a root or on failure.
     */
    @Override
    public String getParentPath(Context context) {
        if (isRoot())
            return null;
        String uriString = null;
        try {
            // The forced refresh creates a new DocumentFile, so getParentFile reflects how
            // resolveDocumentFile built it.
            refresh(context);
            if (documentFile != null) {
                String uri = null;
                DocumentFile df = documentFile.getParentFile();
                if (df != null)
                    uri = df.getUri().toString();
                else {
                    // The parent is derived textually: "primary:Music/a.mp3" splits into ["Music",
                    // "a.mp3"], the last segment is dropped, and the id becomes "primary:Music".
                    String path = getDocumentIdFrom(context, documentFile.getUri());
                    String[] split = splitPath(path);
                    // A null split means there is nothing after the volume, so no parent can be
                    // derived.
                    if (split == null)
                        return null;
                    String relative_path = TextUtils.join("/", Arrays.copyOfRange(split, 0,
                            split.length - 1));
                    String documentId = getVolumeId(path) + ":" + relative_path;
                    // Tree Uris are rebuilt within their tree; plain document Uris are rebuilt
                    // with the same authority.
                    if (isTreeUri(documentFile.getUri())) {
                        uri = DocumentsContract.buildDocumentUriUsingTree(documentFile.getUri(),
                                documentId).toString();
                    } else {
                        uri = DocumentsContract.buildDocumentUri(documentFile.getUri().getAuthority(),
                                documentId).toString();
                    }
                }
                uriString = uri;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uriString;
    }

    @Override
    public String getChecksum() {
        return null;
    }

    public boolean isTreeUri(Uri uri) {
        // A Uri counts as a tree Uri when its first path segment is "tree" and a second segment
        // follows; "/tree/primary:Music" gives the tree id "primary:Music".
        return getTreeId(uri) != null;
    }

    public String getTreeId(Uri treeUri) {
        final List<String> paths = treeUri.getPathSegments();
        if (paths.size() >= 2 && "tree".equals(paths.get(0))) {
            return paths.get(1);
        }
        return null;
    }

    public static String getVolumeId(String documentId) {
        // Returns the text before the first colon, so "primary:Music" gives "primary". A string of
        // only colons splits into an empty array and gives null.
        final String[] split = documentId.split(":");
        if (split.length > 0) {
            return split[0];
        } else {
            return null;
        }
    }

    private String getDocumentIdFrom(Context context, Uri treeUri) {
        // Document Uris yield their own document id; tree-only Uris yield the tree's root document
        // id.
        return DocumentsContract.isDocumentUri(context, treeUri)
                ? DocumentsContract.getDocumentId(treeUri)
                : DocumentsContract.getTreeDocumentId(treeUri);
    }

    private String[] splitPath(String path) {
        String[] docID;
        // Only the part after the last colon is split on '/'. With no colon, or nothing after it,
        // the result is null.
        String[] sArray = path.split(":");
        if (sArray.length <= 1)
            return null;
        docID = sArray[sArray.length - 1].split("/");
        return docID;
    }

    @Override
    public long getLastModified() {
        long lastModified = 0;
        // The cached time is used only if it is positive, otherwise the live DocumentFile is
        // asked, and 0 is returned if neither is available.
        if (this.lastModified > 0)
            lastModified = this.lastModified;
        else if (documentFile != null)
            lastModified = documentFile.lastModified();
        return lastModified;
    }

    @Override
    public long getSize() {
        long size = 0;
        // The same fallback applies to size, so a zero-length file queries the DocumentFile on
        // every call.
        if (fileSize > 0)
            size = fileSize;
        else if (documentFile != null)
            size = documentFile.length();
        return size;
    }

    @Override
    public long calculateSize(Context context, SizeCalculatorListener sizeListener) {
        long size = 0;

        // An unresolved entry gives 0, and so does a plain file, because only directory children
        // are summed.
        if (documentFile != null) {
            boolean dir = isDirectory();
            try {
                if (dir) {
                    IFile[] children = listFiles(context);
                    for (IFile file : children) {
                        // On cancellation, the sum gathered so far is returned.
                        if (sizeListener != null && sizeListener.isCancelled())
                            return size;
                        // listFiles refreshes this directory and gives children with their
                        // DocumentFile preset, so the recursion works on each child directly.
                        if (file.isDirectory())
                            size += file.calculateSize(context, sizeListener);
                        else
                            size += file.getSize();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure discards the partial sum and returns 0.
                size = 0;
            }
        }

        return size;
    }

    /**
     * Only ContentFile ancestors are checked. Walks upward through getParentPath until a path matches
     * or no parent remains; any failure yields false.
     */
    @Override
    public boolean isChildOf(Context context, IFile f) {
        try {
            if (f instanceof ContentFile) {
                IFile p = this;

                if (documentFile == null)
                    refresh(context);
                // A plain file is never a child. The walk starts at this object, so a directory
                // matches itself when both paths are equal.
                if (!documentFile.isFile())
                    while (p != null) {
                        if (f.getPath().equals(p.getPath()))
                            return true;
                        // Each step resolves the parent again through getParentPath, which
                        // refreshes. The loop ends on a match, a null IFile or an exception.
                        p = IFile.fromPath(p.getParentPath(context));
                    }
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public int getIconResource(boolean darkTheme) {
        // Picks one of two fixed drawable resource ids depending on the theme.
        return darkTheme ? 2130837662 : 2130837664;
    }

    @Override
    public String getStorageName(Context context) {
        // The storage name is read from a fixed string resource id.
        return context.getString(2131165518);
    }

}
