// Stands in for the Dropbox Android SDK 1.x DropboxAPI (com.dropbox.client2), which no registry serves: the account is a local folder.
package com.dropbox.client2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dropbox account operations done on the folder named by the system property
 * "filemanager.dropbox.root", which stands for the account root "/". Paths are Dropbox paths
 * ("/a/b.txt"); "." and ".." segments are refused, so no path leaves the folder. Failures throw
 * DropboxServerException with the code the server gave (404 for a missing path, 403 for a taken
 * destination), or DropboxException when the folder itself fails.
 */
public class DropboxAPI<SESS_T extends Session> {

    private static final int SEARCH_LIMIT = 1000;

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public Account accountInfo() throws DropboxException {
        File root = root();
        Account account = new Account();
        // The uid comes from the system property "filemanager.dropbox.uid" or, when that is unset,
        // from the hash of the folder's path, and the quota comes from local disk space. The SDK
        // reads all of these from the server instead.
        account.uid = Long.getLong("filemanager.dropbox.uid", root.getAbsolutePath().hashCode() & 0x7fffffffL);
        account.displayName = root.getName();
        account.quotaNormal = usedSpace(root);
        account.quotaShared = 0;
        account.quota = account.quotaNormal + root.getUsableSpace();
        return account;
    }

    /**
     * fileLimit, hash and rev are ignored here, so the answer is always the current state of the
     * local file. The SDK sends them to the server.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        String dbPath = normalize(path);
        File file = existing(dbPath);
        return entry(dbPath, file, list);
    }

    /**
     * includeDeleted is ignored here, unlike in the SDK, which passes it to the server.
     */
    public List<Entry> search(String path, String query, int fileLimit, boolean includeDeleted) throws DropboxException {
        String dbPath = normalize(path);
        File folder = existing(dbPath);
        // Like the server, a name matches when it holds every word of the query.
        String[] words = query.toLowerCase(Locale.US).trim().split("\\s+");
        List<Entry> found = new ArrayList<Entry>();
        search(dbPath, folder, words, fileLimit > 0 ? fileLimit : SEARCH_LIMIT, found);
        return found;
    }

    public Entry createFolder(String path) throws DropboxException {
        String dbPath = normalize(path);
        File folder = file(dbPath);
        if (folder.exists()) {
            throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "There is already a file or folder at " + dbPath);
        }
        if (!folder.mkdirs()) {
            throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Cannot create folder " + dbPath);
        }
        return entry(dbPath, folder, false);
    }

    public void delete(String path) throws DropboxException {
        String dbPath = normalize(path);
        File file = existing(dbPath);
        if ("/".equals(dbPath)) {
            throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "The root cannot be deleted");
        }
        if (!deleteTree(file)) {
            throw new DropboxException("Cannot delete " + dbPath);
        }
    }

    public Entry move(String fromPath, String toPath) throws DropboxException {
        String from = normalize(fromPath);
        String to = normalize(toPath);
        File source = existing(from);
        File target = freeTarget(from, to);
        if (!source.renameTo(target)) {
            throw new DropboxException("Cannot move " + from + " to " + to);
        }
        return entry(to, target, false);
    }

    public Entry copy(String fromPath, String toPath) throws DropboxException {
        String from = normalize(fromPath);
        String to = normalize(toPath);
        File source = existing(from);
        File target = freeTarget(from, to);
        try {
            copyTree(source, target);
        } catch (IOException e) {
            throw new DropboxException(e);
        }
        return entry(to, target, false);
    }

    /**
     * The link is a file: URI of the local file, unlike the SDK, which returns a shareable web
     * link made by the server.
     */
    public DropboxLink share(String path) throws DropboxException {
        File file = existing(normalize(path));
        DropboxLink link = new DropboxLink();
        link.url = Uri.fromFile(file).toString();
        return link;
    }

    /**
     * rev is ignored, so the current content is always read, unlike the SDK, which can fetch an
     * earlier revision.
     */
    public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
        String dbPath = normalize(path);
        File file = existing(dbPath);
        if (file.isDirectory()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, dbPath + " is a folder");
        }
        try {
            return new DropboxInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            throw new DropboxException(e);
        }
    }

    /**
     * The thumbnail is scaled and encoded on the device from the local image, unlike the SDK,
     * which downloads one the server made.
     */
    public DropboxInputStream getThumbnailStream(String path, ThumbSize size, ThumbFormat format) throws DropboxException {
        String dbPath = normalize(path);
        File file = existing(dbPath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(file, options);
        if (file.isDirectory() || options.outWidth <= 0 || options.outHeight <= 0) {
            throw new DropboxServerException(DropboxServerException._415_UNSUPPORTED_MEDIA, dbPath + " is not an image");
        }
        // Fits the image into the size's box, never enlarging it; decoding skips what the box
        // doesn't need.
        float scale = Math.min(1f, Math.min((float) size.width / options.outWidth, (float) size.height / options.outHeight));
        int width = Math.max(1, Math.round(options.outWidth * scale));
        int height = Math.max(1, Math.round(options.outHeight * scale));
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = decode(file, options);
        if (bitmap == null) {
            throw new DropboxServerException(DropboxServerException._415_UNSUPPORTED_MEDIA, dbPath + " cannot be decoded");
        }
        Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, width, height, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumbnail.compress(format == ThumbFormat.JPEG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
        return new DropboxInputStream(new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * The uploader stores each chunk in a temporary file on the device, unlike the SDK's, which
     * sends each chunk to the server.
     */
    public ChunkedUploader getChunkedUploader(InputStream is, long length) {
        return new ChunkedUploader(is, length);
    }

    public Entry putFile(String path, InputStream is, long length, String parentRev, ProgressListener listener)
            throws DropboxException {
        ChunkedUploader uploader = getChunkedUploader(is, length);
        try {
            uploader.upload(listener);
        } catch (IOException e) {
            uploader.discard();
            throw new DropboxException(e);
        } catch (DropboxException e) {
            uploader.discard();
            throw e;
        }
        return uploader.finish(path, parentRev);
    }

    /**
     * A file or folder as the server describes it. modified is an RFC 822 date; rev changes with
     * the file's date and length, and files carry it as their hash too, folders a hash of their
     * listing.
     */
    public static class Entry {
        public long bytes;
        public String hash;
        public boolean isDir;
        public boolean isDeleted;
        public boolean thumbExists;
        public String modified;
        public String mimeType;
        public String path;
        public String rev;
        public List<Entry> contents;

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        public String parentPath() {
            if ("/".equals(path)) return "";
            return path.substring(0, path.lastIndexOf('/') + 1);
        }
    }

    public static class Account {
        public long uid;
        public String displayName;
        public long quota;
        public long quotaNormal;
        public long quotaShared;
    }

    public static class DropboxLink {
        public String url;
    }

    public static class DropboxInputStream extends FilterInputStream {
        public DropboxInputStream(InputStream in) {
            super(in);
        }
    }

    public enum ThumbFormat {
        PNG, JPEG
    }

    public enum ThumbSize {
        ICON_64x64(64, 64),
        ICON_128x128(128, 128),
        BESTFIT_320x240(320, 240),
        BESTFIT_480x320(480, 320),
        BESTFIT_640x480(640, 480),
        BESTFIT_960x640(960, 640),
        BESTFIT_1024x768(1024, 768);

        final int width;
        final int height;

        ThumbSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public String toAPISize() {
            return width + "x" + height;
        }
    }

    /**
     * Takes the stream's bytes into a temporary file, 64 KB at a time; finish puts the file at
     * its path. A chunk that could not be stored is stored again on the next upload call. A
     * stream that ends early fails with an EOFException.
     */
    public class ChunkedUploader {
        private final InputStream stream;
        private final long targetLength;
        private final byte[] chunk = new byte[64 * 1024];
        private int chunkLength;
        private long offset;
        private File data;

        ChunkedUploader(InputStream stream, long length) {
            this.stream = stream;
            this.targetLength = length;
        }

        public boolean isComplete() {
            return offset >= targetLength;
        }

        public void upload(ProgressListener listener) throws DropboxException, IOException {
            RandomAccessFile out;
            try {
                if (data == null) {
                    data = File.createTempFile("dropbox-upload", ".part");
                }
                out = new RandomAccessFile(data, "rw");
            } catch (IOException e) {
                throw new DropboxException(e);
            }
            long lastReport = 0;
            try {
                while (offset < targetLength) {
                    if (chunkLength == 0) {
                        int n = stream.read(chunk, 0, (int) Math.min(chunk.length, targetLength - offset));
                        if (n < 0) {
                            throw new EOFException("The stream ended after " + offset + " of " + targetLength + " bytes");
                        }
                        chunkLength = n;
                    }
                    try {
                        out.seek(offset);
                        out.write(chunk, 0, chunkLength);
                    } catch (IOException e) {
                        throw new DropboxException(e);
                    }
                    offset += chunkLength;
                    chunkLength = 0;
                    long now = System.currentTimeMillis();
                    if (listener != null && (offset == targetLength || now - lastReport >= listener.progressInterval())) {
                        listener.onProgress(offset, targetLength);
                        lastReport = now;
                    }
                }
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

        /**
         * Puts the uploaded bytes at path. A path already taken keeps its file unless parentRev is
         * that file's rev; otherwise the upload gets a free name such as "name (1).ext".
         */
        public Entry finish(String path, String parentRev) throws DropboxException {
            String dbPath = normalize(path);
            File target = file(dbPath);
            if (target.exists() && !(target.isFile() && rev(target).equals(parentRev))) {
                dbPath = freeName(dbPath);
                target = file(dbPath);
            }
            File parent = target.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) {
                discard();
                throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Cannot create the folder of " + dbPath);
            }
            try {
                if (data == null) {
                    data = File.createTempFile("dropbox-upload", ".part");
                }
                if (!data.renameTo(target)) {
                    copyTree(data, target);
                }
            } catch (IOException e) {
                throw new DropboxException(e);
            } finally {
                discard();
            }
            return entry(dbPath, target, false);
        }

        void discard() {
            if (data != null && data.exists()) {
                data.delete();
            }
        }
    }

    // The account folder; every operation needs a linked session.
    private File root() throws DropboxException {
        if (!session.isLinked()) {
            throw new DropboxServerException(DropboxServerException._401_UNAUTHORIZED, "The session is not linked");
        }
        // The account is a local folder named by a system property, where the SDK reaches a remote
        // account over the network.
        String root = System.getProperty("filemanager.dropbox.root");
        if (root == null || !new File(root).isDirectory()) {
            throw new DropboxException("filemanager.dropbox.root names no folder: " + root);
        }
        return new File(root);
    }

    // "/a//b/" -> "/a/b", "" -> "/"
    private static String normalize(String path) throws DropboxServerException {
        StringBuilder out = new StringBuilder();
        for (String segment : (path == null ? "" : path).split("/")) {
            if (segment.length() == 0) continue;
            if (segment.equals(".") || segment.equals("..")) {
                throw new DropboxServerException(DropboxServerException._400_BAD_REQUEST, "Invalid path " + path);
            }
            out.append('/').append(segment);
        }
        return out.length() == 0 ? "/" : out.toString();
    }

    private File file(String dbPath) throws DropboxException {
        return "/".equals(dbPath) ? root() : new File(root(), dbPath.substring(1));
    }

    private File existing(String dbPath) throws DropboxException {
        File file = file(dbPath);
        if (!file.exists()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, dbPath + " not found");
        }
        return file;
    }

    // The target of a move or copy: it must be free and not inside the source.
    private File freeTarget(String from, String to) throws DropboxException {
        File target = file(to);
        if ("/".equals(from) || target.exists() || to.startsWith(from + "/")) {
            throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Cannot put " + from + " at " + to);
        }
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Cannot create the folder of " + to);
        }
        return target;
    }

    // "/a/b.txt" -> "/a/b (1).txt", "/a/b (2).txt" ... whichever is free
    private String freeName(String dbPath) throws DropboxException {
        int slash = dbPath.lastIndexOf('/');
        String name = dbPath.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            String candidate = dbPath.substring(0, slash + 1) + base + " (" + i + ")" + extension;
            if (!file(candidate).exists()) return candidate;
        }
    }

    private Entry entry(String dbPath, File file, boolean list) throws DropboxException {
        Entry entry = new Entry();
        entry.path = dbPath;
        entry.isDir = file.isDirectory();
        entry.bytes = entry.isDir ? 0 : file.length();
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
        entry.modified = rfc822.format(new Date(file.lastModified()));
        entry.rev = rev(file);
        if (entry.isDir) {
            if (list) {
                entry.contents = new ArrayList<Entry>();
                StringBuilder listing = new StringBuilder();
                for (File child : children(file)) {
                    Entry childEntry = entry(("/".equals(dbPath) ? "" : dbPath) + "/" + child.getName(), child, false);
                    entry.contents.add(childEntry);
                    listing.append(childEntry.path).append(':').append(childEntry.rev).append('\n');
                }
                entry.hash = md5(listing.toString());
            }
        } else {
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            entry.mimeType = mimeType != null ? mimeType : "application/octet-stream";
            entry.thumbExists = entry.mimeType.equals("image/jpeg") || entry.mimeType.equals("image/png")
                    || entry.mimeType.equals("image/gif") || entry.mimeType.equals("image/bmp");
            entry.hash = entry.rev;
        }
        return entry;
    }

    private static Bitmap decode(File file, BitmapFactory.Options options) throws DropboxException {
        if (file.isDirectory()) return null;
        try {
            InputStream in = new FileInputStream(file);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    private static String rev(File file) {
        return Long.toHexString(file.lastModified()) + "_" + Long.toHexString(file.isDirectory() ? 0 : file.length());
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return Integer.toHexString(text.hashCode());
        }
    }

    private static File[] children(File folder) {
        File[] children = folder.listFiles();
        if (children == null) return new File[0];
        Arrays.sort(children);
        return children;
    }

    private void search(String dbPath, File folder, String[] words, int limit, List<Entry> found) throws DropboxException {
        for (File child : children(folder)) {
            if (found.size() >= limit) return;
            String childPath = ("/".equals(dbPath) ? "" : dbPath) + "/" + child.getName();
            String name = child.getName().toLowerCase(Locale.US);
            boolean matches = true;
            for (String word : words) {
                matches &= name.contains(word);
            }
            if (matches) found.add(entry(childPath, child, false));
            if (child.isDirectory()) search(childPath, child, words, limit, found);
        }
    }

    private static long usedSpace(File file) {
        if (!file.isDirectory()) return file.length();
        long used = 0;
        for (File child : children(file)) {
            used += usedSpace(child);
        }
        return used;
    }

    private static boolean deleteTree(File file) {
        for (File child : file.isDirectory() ? children(file) : new File[0]) {
            if (!deleteTree(child)) return false;
        }
        return file.delete();
    }

    private static void copyTree(File source, File target) throws IOException {
        if (source.isDirectory()) {
            if (!target.mkdirs()) throw new IOException("Cannot create " + target);
            for (File child : children(source)) {
                copyTree(child, new File(target, child.getName()));
            }
            return;
        }
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
