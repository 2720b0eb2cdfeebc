/*
 * Glide 3 fetcher for content-provider files. loadData either has the documents provider render a
 * thumbnail, which it re-encodes as JPEG, or opens the file's full input stream. It keeps that
 * stream in a field so cleanup can close it after Glide has read it. getId builds the cache key
 * from path, size and last-modified time, so a changed file gets a new key.
 */
package com.garberix.filemanager.utils.glide;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.provider.DocumentsContract;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.garberix.filemanager.storage.ContentFile;
import com.garberix.filemanager.storage.IFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ContentDataFetcher implements DataFetcher<InputStream> {

    /**
     * Holds whatever loadData opened so cleanup can close it; null if nothing was opened.
     */
    private InputStream stream;

    Context context;
    ContentFile file;
    int height;
    int width;

    public ContentDataFetcher(final Context context, final ContentFile file,
                                  final int width, final int height) {
        this.context = context;
        this.file = file;
        this.width = width;
        this.height = height;
    }

    @Override
    public void cleanup() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void cancel() {
        // Do nothing
    }

    @Override
    public InputStream loadData(Priority priority) {

        if (context == null) {
            throw new NullPointerException("Context has been cleared: " + file);
        }

        // Any exception is swallowed, so loadData then returns whatever stream holds, null on a
        // fresh fetcher, instead of throwing.
        try {

            // Getting mime type
            String type = file.getMimeType();

            // Opening stream
            ContentResolver resolver = context.getContentResolver();
            // Video types always get a provider thumbnail whatever the size; other types get one
            // only when the target width is at most IFile.THUMBNAIL_SIZE, and wider targets stream
            // the whole file.
            if (type != null && type.contains("video")) {

                stream = openThumbnailStream(resolver);

            } else if (width <= IFile.THUMBNAIL_SIZE) {

                // Opening thumbnail
                stream = openThumbnailStream(resolver);
            } else {

                // Opening main file
                stream = file.openInputStream(context);
            }
        } catch (Exception ignore) {
        }

        // Returning stream
        return stream;
    }

    @SuppressWarnings("ConstantConditions")
    private InputStream openThumbnailStream(ContentResolver resolver) throws FileNotFoundException {

        Bitmap bitmap;

        // Getting the document thumbnail
        bitmap = DocumentsContract.getDocumentThumbnail(
                resolver,
                file.getUri(),
                new Point(width, height),
                null
        );

        // Compressing the bitmap
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // A null thumbnail from the provider makes this call throw, and loadData catches that; the
        // whole JPEG sits in memory before being wrapped in a stream.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] byteArray = baos.toByteArray();

        // Opening bitmap stream
        return new ByteArrayInputStream(byteArray);
    }

    @Override
    public String getId() {
        // Example: path "/a.jpg", size 10 and lastModified 5 give the hash of "/a.jpg105"; width
        // and height are not part of the key.
        return String.valueOf((file.getPath() + file.getSize() + file.getLastModified()).hashCode());
    }
}
