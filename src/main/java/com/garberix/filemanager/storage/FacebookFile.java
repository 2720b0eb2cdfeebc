package com.garberix.filemanager.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.garberix.filemanager.CleanApp;
import com.garberix.filemanager.utils.FastDateFormat;
import com.garberix.filemanager.utils.Tools;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * The fields accountId, sourcePath, uri, name, mimeType, parentSourcePath, lastModified, fileSize
 * and the two image URLs are assigned here but declared in IFile. Methods that write, delete,
 * rename, upload or search return false, null or an empty array.
 */
public class FacebookFile extends IFile {
    /**
     * Set to true by either listing callback. listFilesFiltered resets it at the start and returns
     * null when it is set.
     */
    boolean listFailed = false;
    /**
     * Album photo count from the listing's count field.
     */
    int count = 0;
    /**
     * Shared by refresh, loadImageInfo and both callback classes. The callbacks only ever set it
     * to true.
     */
    boolean loadFailed = false;

    public FacebookFile(String path) throws MalformedURLException {
        try {
            Uri uri = Uri.parse(path);
            accountId = uri.getAuthority();
            sourcePath = uri.getPath().substring(1);
            if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(sourcePath)) {
                throw new MalformedURLException();
            }
            this.uri = uri;
        } catch (Exception e) {
            e.printStackTrace();
            throw new MalformedURLException();
        }
    }

    /**
     * Goes through the string form, so the same parsing and checks apply.
     */
    private FacebookFile(Uri uri) throws MalformedURLException {
        this(uri.toString());
    }

    /**
     * Smallest image URL found by the listing or by loadImageInfo.
     */
    public String getThumbnailUrl() {
        return smallestImageUrl;
    }


    /**
     * Both size arguments are ignored. The value comes from the photo listing or from
     * ImageInfoCallback.
     */
    public String getSourceUrl(int maxHeight, int maxWidth) {
        return largestImageUrl;
    }

    /**
     * Returns null when either part is null. Empty parts are allowed here, and getRootPath
     * passes "".
     */
    public static Uri buildUri(String accountId, String sourcePath) {
        if (accountId == null || sourcePath == null) {
            return null;
        } else {
            return Uri.parse("facebook://" + accountId + "/" + sourcePath);
        }
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public boolean delete(Context context) {
        return false;
    }

    @Override
    public boolean canWrite() {
        return false;
    }

    /**
     * The albums root and each album are directories. Albums get mimeType "" and photos get
     * "image/jpg".
     */
    @Override
    public boolean isDirectory() {
        // A null mimeType, which MetadataCallback sets for non-photos, also counts as empty here.
        return isRoot() || TextUtils.isEmpty(mimeType);
    }

    @Override
    public boolean isRoot() {
        // the root entry that lists the user's albums
        return TextUtils.equals("me/albums", sourcePath);
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public boolean canRead() {
        return true;
    }

    /**
     * Photos count as files because this is the inverse of isDirectory. isCached checks the
     * parent's answer here.
     */
    @Override
    public boolean isFile() {
        return !isDirectory();
    }

    @Override
    public String getRootPath() {
        return buildUri(getAccountId(), "").toString();
    }

    @Override
    public String getPath() {
        return uri.toString();
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public String getName() {
        // The root is always shown as "Facebook". An unset or empty name becomes "".
        return isRoot() ? "Facebook" : !TextUtils.isEmpty(name) ? name : "";
    }

    @Override
    public String getChecksum() {
        return null;
    }

    @Override
    public String getFileExtension() {
        // The extension is derived from isDirectory, not from the name.
        return isDirectory() ? "" : "jpg";
    }

    /**
     * "image/jpg" for photos, and "" or null otherwise.
     */
    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public int getIconResource(boolean darkTheme) {
        return darkTheme ? 2130837660 : 2130837661;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean canShareLink() {
        return false;
    }

    @Override
    public long getSize() {
        return fileSize;
    }

    @Override
    public String getStorageName(Context context) {
        return context.getString(2131165517);
    }

    @Override
    public String getShareLink(Context context) {
        return null;
    }

    @Override
    public String getAccountId() {
        return accountId;
    }

    /**
     * The cache file is the local cache directory plus getName(). Any failure yields
     * null.
     */
    @Override
    public IFile getCacheFile(Context context) {
        IFile cacheFile = null;
        try {
            // If getCacheDir returns null, getPath throws here, and the catch returns null.
            // Otherwise the path is the cache dir path, then "/", then the name, for example
            // ".../<hash>456/456.jpg" for a photo.
            File file = new File(getCacheDir(context).getPath(), getName());
            cacheFile = IFile.fromPath(file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cacheFile;
    }

    @Override
    public IFile createDirectory(String name, Context context) {
        return null;
    }

    @Override
    public boolean isChildOf(Context context, IFile parent) {
        return false;
    }

    @Override
    public long calculateSize(Context context, SizeCalculatorListener l) {
        return 0;
    }

    /**
     * Set only from the album listing's count field, so it is 0 for other entries. showHidden is
     * ignored.
     */
    @Override
    public int countChildren(final boolean showHidden) {
        return count;
    }

    @Override
    public String getSpaceLeft(Context context, boolean refresh) {
        return context.getString(2131165435);
    }

    /**
     * Albums carry parentSourcePath "me/albums", which gives the root URI. Photos carry their album id,
     * which gives the album URI.
     */
    @Override
    public String getParentPath(Context context) {
        if (isRoot()) {
            return null;
        } else if (!TextUtils.isEmpty(parentSourcePath)) {
            return buildUri(accountId, parentSourcePath).toString();
        } else {
            try {
                // Falls back to the entry that refresh cached under this path. A missing entry
                // or one of another type throws, is logged, and null is returned.
                FacebookFile file = (FacebookFile) ((CleanApp) context.getApplicationContext()).getFileCache().get(getPath());
                // The cached entry's parentSourcePath was set by MetadataCallback (albums) or
                // ImageInfoCallback (photos).
                if (file.parentSourcePath != null) {
                    return buildUri(file.accountId, file.parentSourcePath).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Maps this entry to a file in the first external cache dir, named Tools.md5Hex(accountId)
     * followed by sourcePath. Returns null on any failure.
     */
    @Override
    public IFile getCacheDir(Context context) {
        IFile canonicalFile = null;
        try {
            // Index 0 is the primary external cache directory. A null entry there makes the next
            // call throw, which the outer catch turns into a null result.
            File cacheDir = ContextCompat.getExternalCacheDirs(context)[0];

            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            try {
                // The .nomedia file keeps Android's media scanner from indexing cached images.
                // Failing to create it does not stop the path from being built.
                File tempFile = new File(cacheDir, ".nomedia");
                if (!tempFile.exists()) {
                    tempFile.createNewFile();
                }
            } catch (IOException ignored) {
            }

            // The hash and sourcePath are joined with no separator. For "me/albums" the result is
            // a folder named by the hash followed by "me", which holds "albums".
            File cacheFile = new File(cacheDir, Tools.md5Hex(getAccountId()) + sourcePath);
            canonicalFile = IFile.fromPath(cacheFile.getAbsolutePath());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return canonicalFile;
    }

    @Override
    public IFile[] searchFiles(Context context, String filter, FilenameFilter filenameFilter, SearchProgressListener l) {
        return new IFile[0];
    }

    @Override
    public IFile[] listFilesFiltered(Context context, FilenameFilter filenameFilter) {
        // Reset first, because the callbacks can only set the flag and never clear it.
        listFailed = false;
        final ArrayList<IFile> arrayList = new ArrayList<>();
        // The SDK is initialised with the application context before any GraphRequest is built.
        FacebookSdk.sdkInitialize(context.getApplicationContext());

        // Waits 200 ms on the calling thread before the request. An interruption is only logged,
        // and the listing goes on.
        try {
            //noinspection BusyWait
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The root lists the user's albums. Any other sourcePath is treated as an album id, and
        // its /photos edge is read.
        if (isRoot()) {
            Bundle bundle = new Bundle();
            bundle.putString("fields", "count,name,created_time");
            // Asks for up to 500 entries in one page. The reply is read once and its paging data
            // is not followed.
            bundle.putString("limit", "500");

            // executeAndWait runs the request on this thread and returns after the callback, so
            // arrayList and listFailed are final before they are read below. This makes the method
            // block, so it must run off the UI thread.
            new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/albums", bundle, HttpMethod.GET, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse graphResponse) {
                    // A null response or a non-null getError() marks the whole listing as failed.
                    if (graphResponse == null || graphResponse.getError() != null) {
                        listFailed = true;
                    } else {
                        try {
                            JSONArray jsonArray = null;
                            // A reply without "data" leaves jsonArray null and yields an empty
                            // array rather than a failure.
                            JSONObject jsonObject = graphResponse.getJSONObject();
                            if (jsonObject.has("data")) {
                                jsonArray = jsonObject.getJSONArray("data");
                            }

                            if (jsonArray != null) {
                                FacebookFile file;
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    jsonObject = jsonArray.getJSONObject(i);

                                    try {
                                        file = new FacebookFile(buildUri(accountId, jsonObject.optString("id")));
                                    } catch (MalformedURLException e) {
                                        continue;
                                    }

                                    file.name = jsonObject.optString("name");
                                    try {
                                        // created_time in milliseconds, as for photos.
                                        file.lastModified = FastDateFormat.getIso8601Format().parse(jsonObject.getString("created_time")).getTime();
                                    } catch (Exception ignored) {
                                    }
                                    // Albums point their label at the root, and the empty
                                    // mimeType makes them directories.
                                    file.parentSourcePath = "me/albums";
                                    file.mimeType = "";
                                    // optInt gives 0 when count is absent.
                                    file.count = jsonObject.optInt("count");
                                    arrayList.add(file);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any parse error fails the whole listing, and entries already
                            // collected are discarded because null is returned.
                            listFailed = true;
                        }
                    }
                }
            }).executeAndWait();

        } else {
            Bundle bundle = new Bundle();
            bundle.putString("fields", "images,created_time,album");
            bundle.putString("limit", "500");

            // The request path is "/<albumId>/photos".
            new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + sourcePath + "/photos", bundle, HttpMethod.GET, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse graphResponse) {
                    if (graphResponse == null || graphResponse.getError() != null) {
                        listFailed = true;
                    } else {
                        FacebookFile file;
                        try {
                            JSONObject jsonObject = graphResponse.getJSONObject();
                            JSONArray jsonArray = null;
                            if (jsonObject.has("data")) {
                                jsonArray = jsonObject.getJSONArray("data");
                            }

                            if (jsonArray != null) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    jsonObject = jsonArray.getJSONObject(i);

                                    try {
                                        // Unlike the album branch, getString throws when id is
                                        // missing. The outer catch then fails the whole listing
                                        // instead of skipping the entry.
                                        file = new FacebookFile(buildUri(accountId, jsonObject.getString("id")));
                                    } catch (MalformedURLException e) {
                                        continue;
                                    }

                                    // The name is the photo id plus ".jpg", for example "456.jpg".
                                    // MetadataCallback builds the same form from sourcePath.
                                    file.name = jsonObject.getString("id") + ".jpg";
                                    file.mimeType = "image/jpg";
                                    try {
                                        Date date = FastDateFormat.getIso8601Format().parse(jsonObject.getString("created_time"));
                                        // created_time in milliseconds goes into lastModified. An
                                        // unparsable date leaves lastModified unchanged.
                                        file.lastModified = date.getTime();
                                    } catch (Exception ignored) {
                                    }
                                    // The parent is the album being listed.
                                    file.parentSourcePath = sourcePath;

                                    // largest image is the source, smallest one the thumbnail
                                    JSONArray images = jsonObject.getJSONArray("images");
                                    // minWidth 0 means no image has been seen yet. maxWidth 0 lets
                                    // any positive width become the largest.
                                    int maxWidth = 0, minWidth = 0;
                                    for (int j = 0; j < images.length(); j++) {
                                        JSONObject imageItem = images.getJSONObject(j);
                                        int width = imageItem.getInt("width");
                                        if (width > maxWidth) {
                                            maxWidth = width;
                                            file.largestImageUrl = imageItem.getString("source");
                                            // This is the same estimate ImageInfoCallback makes.
                                            // For a 960x720 image, 8*720*960 = 5,529,600, divided
                                            // by 8 gives 691,200, and times 0.15 gives 103,680
                                            // bytes.
                                            file.fileSize = (long) ((long) (8 * imageItem.getInt("height") * width) / 8 * 0.15);
                                        }
                                        // The first image is always taken as the smallest. Later
                                        // images replace it only when strictly narrower.
                                        if (minWidth == 0 || width < minWidth) {
                                            minWidth = width;
                                            file.smallestImageUrl = imageItem.getString("source");
                                        }
                                    }
                                    arrayList.add(file);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            listFailed = true;
                        }
                    }
                }
            }).executeAndWait();
        }


        final IFile[] files;
        // null signals failure, while an empty array means the listing succeeded with no entries.
        if (listFailed) {
            Tools.logMessage("Error while getting Facebook files");
            files = null;
        } else {
            files = arrayList.toArray(new IFile[arrayList.size()]);
        }
        return files;
    }

    @Override
    public IFile[] listFiles(Context context) {
        // listFilesFiltered does not read the filter, so passing null changes nothing.
        return listFilesFiltered(context, null);
    }

    @Override
    public boolean rename(Context context, String path) {
        return false;
    }

    /**
     * Reads the created_time, name and metadata type of sourcePath into this file through
     * MetadataCallback. Throws a bare Exception if that set loadFailed.
     */
    @Override
    public void refresh(Context context) throws Exception {
        // Reset before the request, because MetadataCallback and ImageInfoCallback only set it.
        loadFailed = false;
        FacebookSdk.sdkInitialize(context.getApplicationContext());

        try {
            //noinspection BusyWait
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        // metadata=1 makes the reply carry a metadata object. metadata.fields(type) limits it to
        // the type that MetadataCallback checks.
        bundle.putString("metadata", "1");
        bundle.putString("fields", "created_time,name,metadata.fields(type)");
        // For a photo, MetadataCallback calls loadImageInfo inside onCompleted, so a second
        // blocking request runs before this line returns.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + sourcePath, bundle, HttpMethod.GET, new MetadataCallback(this, context)).executeAndWait();
        // Set by either callback. A loadImageInfo exception is caught in MetadataCallback, which
        // sets the flag, so it also surfaces here.
        if (loadFailed) {
            throw new Exception();
        }
    }

    /**
     * Fills the album id, image URLs and byte estimate through ImageInfoCallback. loadFailed is not
     * cleared here; refresh clears it before MetadataCallback calls this.
     */
    final void loadImageInfo(Context context) throws Exception {

        Bundle bundle = new Bundle();
        // album supplies the parent id, and images supplies the URLs and dimensions.
        bundle.putString("fields", "album,images");

        new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + sourcePath, bundle, HttpMethod.GET, new ImageInfoCallback(this)).executeAndWait();
        // The throw lands in MetadataCallback's catch, which also skips putting the entry into the
        // file cache.
        if (loadFailed) {
            throw new Exception("Cannot get image size");
        }
    }

    /**
     * Only photos whose cache file exists and reports isFile count as cached.
     */
    @Override
    public boolean isCached(Context context) {
        IFile cacheFile = getCacheFile(context);
        // Directories are never cached. For a photo, the cache file is the one built by
        // getCacheFile from the cache dir and the name.
        return !isDirectory() && cacheFile != null && context != null && cacheFile.isFile() && cacheFile.exists();
    }

    @Override
    public IFile uploadStream(Context context, InputStream inputStream, IFile source, String name, FileUploadProgressListener listener) {
        return null;
    }

    @Override
    public InputStream openInputStream(Context context) {
        InputStream inputStream = null;
        try {
            // getSourceUrl returns largestImageUrl. If it is unset, new URL throws, and the catch
            // returns null.
            URL url = new URL(getSourceUrl(0, 0));
            inputStream = url.openStream();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return inputStream;
    }

    /**
     * Always returns the bare name, whatever target is given.
     */
    @Override
    public String getTargetName(IFile target) {
        return getName();
    }

    /**
     * Restores the entry through IFile's parcel constructor. CREATOR uses it when unmarshalling.
     */
    public FacebookFile(Parcel in) {
        super(in);
    }

    /**
     * Android's Parcelable convention looks up this static CREATOR field to rebuild instances.
     */
    public static final Parcelable.Creator<IFile> CREATOR = new ParcelCreator();

    /**
     * Fills a FacebookFile from a metadata reply and stores it in the app file cache under its path,
     * where getParentPath looks it up.
     */
    static class MetadataCallback implements GraphRequest.Callback {
        /**
         * The entry being refreshed. Its fields are overwritten in place.
         */
        final FacebookFile file;
        /**
         * Needed to call loadImageInfo and to reach CleanApp's file cache.
         */
        final Context context;

        MetadataCallback(FacebookFile file, Context context) {
            this.file = file;
            this.context = context;
        }


        @Override
        public void onCompleted(GraphResponse graphResponse) {
            // Failures are reported through loadFailed, which refresh checks after the request.
            if (graphResponse == null || graphResponse.getError() != null) {
                file.loadFailed = true;
            } else {
                try {
                    JSONObject jsonObject = graphResponse.getJSONObject();
                    // optString gives "" when there is no name. Photos overwrite it below.
                    file.name = jsonObject.optString("name");
                    try {
                        Date date = FastDateFormat.getIso8601Format().parse(jsonObject.getString("created_time"));
                        file.lastModified = date.getTime();
                    } catch (Exception ignored) {
                    }

                    // Without a metadata object, type stays null and the entry is handled as an
                    // album.
                    JSONObject metadata = jsonObject.optJSONObject("metadata");
                    String type = null;
                    if (metadata != null) {
                        type = metadata.optString("type");
                    }

                    // Only a type of exactly "photo" takes the photo path. Every other value,
                    // including "", is treated as an album.
                    if (type != null && "photo".equals(type)) {
                        // Runs before name and mimeType are set. If it throws, the catch sets
                        // loadFailed and the entry is not cached.
                        file.loadImageInfo(context);
                        // For example, sourcePath "456" gives "456.jpg", matching the listing's
                        // naming.
                        file.name = file.sourcePath + ".jpg";
                        file.mimeType = "image/jpg";

                    } else {
                        // Any non-photo is given the root as its parent.
                        file.parentSourcePath = "me/albums";
                        // A null mimeType makes isDirectory return true.
                        file.mimeType = null;
                    }

                    ((CleanApp) context.getApplicationContext()).getFileCache().put(file.getPath(), file);

                } catch (Exception e) {
                    e.printStackTrace();
                    file.loadFailed = true;
                }
            }
        }
    }

    /**
     * Fills a photo's album parent, image URLs and size estimate from an "album,images" reply.
     * Failures set loadFailed, which loadImageInfo checks after the request.
     */
    static class ImageInfoCallback implements GraphRequest.Callback {
        final FacebookFile file;

        ImageInfoCallback(FacebookFile file) {
            this.file = file;
        }

        @Override
        public void onCompleted(GraphResponse graphResponse) {
            if (graphResponse == null || graphResponse.getError() != null) {
                file.loadFailed = true;
            } else {
                try {
                    JSONObject jsonObject = graphResponse.getJSONObject();

                    if (jsonObject.has("album")) {
                        JSONObject albumObject = jsonObject.getJSONObject("album");
                        // getParentPath builds the album URI from this id. Without an album field,
                        // parentSourcePath keeps its current value.
                        file.parentSourcePath = albumObject.getString("id");
                    }

                    // A missing images array throws, and the catch sets loadFailed.
                    JSONArray jsonArray = jsonObject.getJSONArray("images");
                    JSONObject imageItem;
                    int width, maxWidth = 0, minWidth = 0;
                    // Ties keep the first image for both the source and the thumbnail.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        imageItem = jsonArray.getJSONObject(i);
                        width = imageItem.getInt("width");
                        if (width > maxWidth) {
                            maxWidth = width;
                            file.largestImageUrl = imageItem.getString("source");
                            // rough size estimate from the pixel count
                            file.fileSize = (long) ((long) (8 * imageItem.getInt("height") * imageItem.getInt("width")) / 8 * 0.15);
                        }
                        if (minWidth == 0 || width < minWidth) {
                            minWidth = width;
                            file.smallestImageUrl = imageItem.getString("source");
                        }
                    }
                } catch (Exception e) {
                    file.loadFailed = true;
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rebuilds FacebookFile instances from a Parcel. newArray returns IFile arrays to match the
     * Creator type.
     */
    static final class ParcelCreator implements Parcelable.Creator<IFile> {
        @Override
        public IFile createFromParcel(Parcel in) {
            return new FacebookFile(in);
        }

        @Override
        public IFile[] newArray(int size) {
            return new IFile[size];
        }
    }
}
