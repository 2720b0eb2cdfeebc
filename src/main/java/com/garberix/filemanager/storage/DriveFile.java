package com.garberix.filemanager.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.garberix.filemanager.CleanApp;
import com.garberix.filemanager.R;
import com.garberix.filemanager.activities.GoogleDriveAuthActivity;
import com.garberix.filemanager.utils.Tools;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;

import java.io.BufferedInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Most fields come from the shared IFile base (uri, name, mimeType, size, date, sourcePath); this
 * class adds the account, the Drive file id and the Drive-only metadata.
 */
public class DriveFile extends IFile {

    /**
     * Rebuilds parceled instances through the Parcel constructor, which restores the account and
     * the file id from the base-class fields.
     */
    public static final Parcelable.Creator<IFile> CREATOR =
            new DriveFileCreator();

    /**
     * Filled by fillMetadata from the last listing or refresh; until then they stay null, so
     * thumbnail, checksum, parent and link getters return null.
     */
    private String accountName, fileId, thumbnailUrl, thumbnailTemplate, md5Checksum, parentId,
            downloadUrl, webContentLink;
    /**
     * Starts true so a file built from a bare URI counts as existing until metadata says it was
     * explicitly trashed.
     */
    private boolean notTrashed = true;

    // Drive URIs look like drive://<account>:443/<fileId>
    public DriveFile(String sourceUrl) throws MalformedURLException {
        try {
            Uri parsed = Uri.parse(sourceUrl);
            String authority = parsed.getAuthority();
            accountName = authority.substring(0, authority.length() - 4);
            // The path starts with a slash, so "/abc" yields the file id "abc", which also serves
            // as the base sourcePath.
            fileId = parsed.getPath().substring(1);
            sourcePath = fileId;

            // A URI without account or file id is rejected; every failure, including a null
            // authority or path, is rethrown as MalformedURLException.
            if (TextUtils.isEmpty(accountName) || TextUtils.isEmpty(fileId)) {
                throw new MalformedURLException();
            }
            uri = parsed;
        } catch(Exception e){
            e.printStackTrace();
            throw new MalformedURLException();
        }
    }

    /**
     * Lets callers pass the Uri from buildUri; it is turned back into text and parsed again by the
     * main constructor.
     */
    private DriveFile(Uri uri) throws MalformedURLException {
        this(uri.toString());
    }

    /**
     * Produces the URI the constructor expects; a null account or path returns null instead of a
     * URI.
     */
    public static Uri buildUri(String account, String path){
        if(account != null && path != null) {
            return Uri.parse("drive://" + account + ":443/" + path);
        }
        else{
            return null;
        }
    }

    @Override
    public boolean rename(Context context, String name) {
        try {
            // Only the title is sent in the update body, so other metadata stays as it is on the
            // server; any failure, including a missing Drive client, returns false.
            Drive drive = ((CleanApp) context.getApplicationContext()).getDriveService(accountName);

            File file = new File();
            file.setTitle(name);
            drive.files().update(fileId, file).execute();

            return true;
        }catch(Exception e){
            return false;
        }
    }

    @Override
    public IFile[] listFiles(Context context) {
        return listFilesFiltered(context, null);
    }

    /**
     * The query asks for the direct children of this folder that are not in the trash, and the
     * field mask asks for just what fillMetadata reads, plus the paging token.
     */
    @Override
    public IFile[] listFilesFiltered(Context context, FilenameFilter filter) {
        try {
            Drive service = ((CleanApp) context.getApplicationContext()).getDriveService(accountName);

            Drive.Files.List request = service.files().list();
            request.setQ("'" + fileId + "' in parents and trashed = false");
            request.setFields("nextPageToken,items(explicitlyTrashed,exportLinks,downloadUrl,fileSize,id,labels/trashed,md5Checksum,mimeType,modifiedDate,parents/id,thumbnailLink,title,webContentLink)");

            List<IFile> files = new ArrayList<>();
            // Pages are fetched until the server returns no next token; an IOException on one page
            // stops paging but keeps the items already gathered.
            do {
                try {
                    FileList fileList = request.execute();

                    for (File item: fileList.getItems()) {
                        boolean trashed = false;
                        try {
                            // Either flag marks the item as trashed; a missing flag throws
                            // NullPointerException on unboxing, which leaves the item counted as
                            // not trashed.
                            trashed = item.getExplicitlyTrashed() || item.getLabels().getTrashed();
                        } catch(NullPointerException e){
                        }
                        if (!trashed) {
                            DriveFile file = new DriveFile(buildUri(accountName, item.getId()));
                            fillMetadata(item, file);
                            if (filter == null) {
                                files.add(file);
                            } else if (filter.accept(null, file.getName())) {
                                files.add(file);
                            }
                        }
                    }

                    // An empty or null token ends the loop below, so the last page needs no
                    // special handling.
                    request.setPageToken(fileList.getNextPageToken());
                } catch (IOException e) {
                    System.out.println("An error occurred: " + e);
                    request.setPageToken(null);
                }
            } while (request.getPageToken() != null &&
                    request.getPageToken().length() > 0);

            return files.toArray(new IFile[files.size()]);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public IFile[] searchFiles(final Context context, final String keyword, final FilenameFilter filter, final SearchProgressListener listener) {
        try {
            Drive service = ((CleanApp) context.getApplicationContext()).getDriveService(accountName);

            // Escape the keyword so it stays inside the quoted query literal
            String escapedKeyword = keyword == null ? null : keyword.replace("\\", "\\\\").replace("'", "\\'");

            Drive.Files.List request = service.files().list();
            // The escaped keyword is placed inside a quoted literal; backslashes are doubled
            // before quotes are escaped so the added escapes are not doubled again, turning O'Neil
            // into O\'Neil.
            request.setQ("title contains '" + escapedKeyword + "' and trashed = false");
            request.setFields("nextPageToken,items(explicitlyTrashed,exportLinks,downloadUrl,fileSize,id,labels/trashed,md5Checksum,mimeType,modifiedDate,parents/id,thumbnailLink,title,webContentLink)");

            List<IFile> files = new ArrayList<>();
            do {
                try {
                    FileList fileList = request.execute();
                    for (File item : fileList.getItems()) {
                        boolean trashed = false;
                        try {
                            trashed = item.getExplicitlyTrashed() || item.getLabels().getTrashed();
                        } catch(NullPointerException e){
                        }
                        if (!trashed) {
                            DriveFile file = new DriveFile(buildUri(accountName, item.getId()));
                            fillMetadata(item, file);
                            if (filter == null) {
                                files.add(file);
                            } else if (filter.accept(null, file.getName())) {
                                files.add(file);
                            }
                        }
                    }

                    request.setPageToken(fileList.getNextPageToken());
                } catch (IOException e) {
                    System.out.println("An error occurred: " + e);
                    request.setPageToken(null);
                }
            } while (request.getPageToken() != null &&
                    request.getPageToken().length() > 0);

            return files.toArray(new IFile[files.size()]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies one Drive item into the given DriveFile; each optional field sits in its own try
     * block so a missing value leaves that field unchanged instead of aborting the rest.
     */
    private void fillMetadata(File item, DriveFile file) {
        file.name = item.getTitle();
        file.mimeType = item.getMimeType();
        file.lastModified = item.getModifiedDate().getValue();
        // Thumbnails
        try {
            if (file.mimeType.startsWith("image") || file.mimeType.startsWith("video")) {
                file.thumbnailUrl = item.getThumbnailLink();
                // Drive thumbnail links end in a size suffix; for a link ending "=s220" the last
                // four characters are replaced, giving "=s80" for the list thumbnail.
                if (item.getThumbnailLink().endsWith("=s220")) {
                    file.thumbnailUrl = file.thumbnailUrl.substring(0, file.thumbnailUrl.length() - 4) + "s80";
                }
                // The template keeps the same prefix with the placeholder [[!SIZE]] in place of
                // the size, for thumbnailForSize to fill in.
                file.thumbnailTemplate = item.getThumbnailLink();
                if (item.getThumbnailLink().endsWith("=s220")) {
                    file.thumbnailTemplate = file.thumbnailTemplate.substring(0, file.thumbnailTemplate.length() - 4) + "s[[!SIZE]]";
                }
            }
        } catch(NullPointerException e){
        }

        try {
            file.fileSize = item.getFileSize();
        } catch(NullPointerException e){
        }
        try {
            file.md5Checksum = item.getMd5Checksum();
        } catch(NullPointerException e){
        }
        try {
            // An item with no parent list, or an empty one, ends in the catch, and its name is
            // replaced by the account name.
            file.parentId = item.getParents().get(0).getId();
        } catch(Exception e){
            file.name = accountName;
        }
        try {
            file.downloadUrl = item.getDownloadUrl();
            // Google Docs have no direct download, they are exported as PDF
            if(FileTools.isGoogleDocsMimeType(file.getMimeType())){
                file.downloadUrl = item.getExportLinks().get("application/pdf");
                // An exported PDF has no size known in advance, so the size is set to -1.
                file.fileSize = -1L;
            }
        } catch(NullPointerException e){
        }
        try {
            // Only the explicit trash flag is kept; a null flag throws on unboxing and leaves the
            // previous value.
            file.notTrashed = !item.getExplicitlyTrashed();
        }catch(Exception e){
        }
        try {
            file.webContentLink = item.getWebContentLink();
        }catch(Exception e){
        }
    }

    @Override
    public boolean delete(Context context){
        try {
            Drive service = ((CleanApp) context.getApplicationContext()).getDriveService(accountName);

            // Moves the file to the Drive trash instead of deleting it for good; false means the
            // request or client lookup failed.
            Drive.Files.Trash request = service.files().trash(fileId);
            request.execute();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean exists(){
        // Reflects only the metadata last loaded, not a live check on the server.
        return notTrashed;
    }

    @Override
    public boolean isFile(){
        return !isDirectory();
    }

    @Override
    public boolean isDirectory(){
        // The root id, an unknown MIME type (no metadata loaded yet) or the Drive folder type all
        // count as a directory.
        return "root".equals(fileId + "") || TextUtils.isEmpty(mimeType) || ("application/vnd.google-apps.folder".equals(mimeType));
    }

    @Override
    public String getPath(){
        return uri.toString();
    }

    @Override
    public String getName(){
        // The root has no title of its own, so the account name is shown for it.
        if("root".equals(fileId)){
            return accountName;
        }
        else if(!TextUtils.isEmpty(name)){
            return name;
        }
        else{
            return "";
        }
    }

    /**
     * Three sources are tried in order: root has no parent, a known parentId builds the URI
     * directly, and otherwise the cached copy stored by refresh is consulted.
     */
    @Override
    public String getParentPath(Context context){
        if("root".equals(fileId)){
            return null;
        }
        else if(!TextUtils.isEmpty(parentId)){
            return buildUri(accountName, parentId).toString();
        }
        else{
            // A cache miss gives null, and the dereference then lands in the catch, so the result
            // is null.
            try {
                DriveFile file = (DriveFile) ((CleanApp) context.getApplicationContext()).getFileCache().get(getPath());
                if (file.parentId != null) {
                    return buildUri(file.accountName, file.parentId).toString();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public long getLastModified(){
        return lastModified;
    }

    @Override
    public long getSize(){
        return fileSize;
    }

    @Override
    public long calculateSize(Context context, SizeCalculatorListener listener) {
        // For the root the account's used quota is returned instead of walking the tree; a failed
        // About request leaves 0.
        if (isRoot()) {
            long result = 0;
            try {
                result = fetchAbout(context).getQuotaBytesUsed();
            } catch (Exception e) {
            }
            return result;
        } else if (fileId != null && isDirectory()) {
            try {
                IFile[] list = listFiles(context);
                long result = 0;
                for (IFile file : list) {
                    // Cancellation returns the partial sum gathered so far instead of 0.
                    if (listener != null && listener.isCancelled()) {
                        return result;
                    }
                    if (file.isDirectory()) {
                        result += file.calculateSize(context, listener);
                    } else {
                        result += file.getSize();
                    }
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public String getMimeType() {
        // Folders report no MIME type, so callers see null for them.
        return isFile() ? mimeType : null;
    }

    @Override
    public int countChildren(boolean showHidden) {
        return 0;
    }

    @Override
    public boolean canExecute(){
        return true;
    }

    @Override
    public boolean canRead(){
        return true;
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    @Override
    public Uri getUri(){
        return uri;
    }

    /**
     * True only when the application already holds a Drive client for this account; it does not
     * contact the server.
     */
    public static boolean hasDriveAccount(final Context context, String account) {
        if (account != null && context != null) {
            CleanApp app = (CleanApp) context.getApplicationContext();
            return app.getDriveService(account) != null;
        }
        return false;
    }

    @Override
    public String getAccountId() {
        return accountName;
    }

    /**
     * Initializes Google Drive account for cloud file management
     */
    public static void initDrive(final Context context, String accountName) throws IOException {
        // The stored credential for the account is loaded first; without a usable one the request
        // below fails and the service is not registered.
        Credential credential = GoogleDriveAuthActivity.loadStoredCredential(accountName, context);

        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        Drive.Builder builder = new Drive.Builder(transport, new JacksonFactory(), credential)
                .setApplicationName("File Manager");
        // A set filemanager.drive.rootUrl points the client at another Drive server.
        if (System.getProperty("filemanager.drive.rootUrl") != null) builder.setRootUrl(System.getProperty("filemanager.drive.rootUrl"));
        // The test listing of root runs before the service is registered, so a client that cannot
        // reach Drive never becomes visible to hasDriveAccount.
        Drive service = builder.build();

        // Make sure it worked:
        service.children().list("root").execute();

        ((CleanApp) context.getApplicationContext()).putDriveService(accountName, service);
    }

    @Override
    public String getFileExtension(){
        return isDirectory() ? "" : FilenameUtils.getExtension(getName());
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    // This method takes care of resizing Google Drive thumbnails
    public String thumbnailForSize(int width, int height) {
        // Only the width replaces the placeholder, so a template ending "=s[[!SIZE]]" asked for
        // 200 by 100 becomes "=s200"; a missing size leaves the placeholder in place.
        if(thumbnailTemplate != null && width > 0 && height > 0) {
            return thumbnailTemplate.replace("[[!SIZE]]", width + "");
        }
        return thumbnailTemplate;
    }

    public String getFileId() {
        return fileId;
    }

    @Override
    public void refresh(Context context) throws IOException {
        // Creates the Drive client on first use, so refresh also works in a process that has not
        // set up the account yet.
        if (!hasDriveAccount(context.getApplicationContext(), getAccountId())) {
            Tools.logMessage("Need to init Drive: " + getAccountId());
            initDrive(context.getApplicationContext(), getAccountId());
        }

        // The same field list as the listing queries, without the items wrapper, so fillMetadata
        // sees the same data.
        String fields = "explicitlyTrashed,exportLinks,downloadUrl,fileSize,id,labels/trashed,md5Checksum,mimeType,modifiedDate,parents/id,thumbnailLink,title,webContentLink";

        Drive service = ((CleanApp) context.getApplicationContext()).getDriveService(accountName);

        Drive.Files.Get request = service.files().get(getFileId())
                .setFields(fields);
        File item = request.execute();
        // Overwrites this object's own fields in place; callers holding it see the new metadata.
        fillMetadata(item, this);

        // Keep the refreshed metadata in the app-wide cache
        ((CleanApp) context.getApplicationContext()).getFileCache().put(getPath(), this);
    }

    @Override
    public String getChecksum() {
        return md5Checksum;
    }

    @Override
    public boolean isRoot(){
        return "root".equals(fileId);
    }

    @Override
    public IFile createDirectory(String name, Context context) {
        try {
            // A new folder is created only under a directory; for a file, or on any failure, null
            // is returned.
            if ( isDirectory() ) {
                Drive service = ((CleanApp) context
                        .getApplicationContext()).getDriveService(accountName);

                File item = new File();
                item.setTitle(name);
                item.setMimeType("application/vnd.google-apps.folder");
                item.setParents(Arrays.asList(new ParentReference().setId(fileId)));

                // The new item has the folder MIME type and this folder as its single parent, and
                // the returned id builds the URI of the new folder.
                File result = service.files().insert(item).execute();

                return IFile.fromPath(buildUri(getAccountId(), result.getId()).toString());
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public InputStream openInputStream(Context context) {
        InputStream in = null;
        try {
            Drive service = ((CleanApp) context.getApplicationContext()).getDriveService(accountName);

            Tools.logMessage("Download URL: " + downloadUrl);
            // The request factory of the Drive client carries the account credential, so the
            // download URL is fetched as the signed-in user; on failure the stream is null.
            HttpResponse resp =
                    service.getRequestFactory().buildGetRequest(new GenericUrl(downloadUrl))
                            .execute();
            in = resp.getContent();
        } catch(Exception e){
            e.printStackTrace();
        }
        return in;
    }

    @Override
    public IFile uploadStream(Context mContext, InputStream targetStream, IFile source, String name, FileUploadProgressListener uploadListener) {
        try {
            Drive service = ((CleanApp) mContext.getApplicationContext()).getDriveService(accountName);

            File body;
            File copiedFile;
            // Within one account the copy happens on the server: the source id is copied into this
            // folder without reading the stream.
            if(isSameAccount(source)) {
                Tools.logMessage("Creating a copy of another Google Drive file...");
                body = new File();
                body.setTitle(name);
                List<ParentReference> parentList = new ArrayList<>();
                // getSourcePath holds this folder's file id, so the copy lands inside this folder.
                parentList.add(new ParentReference().setId(getSourcePath()));
                body.setParents(parentList);
                copiedFile = service.files().copy(source.getSourcePath(), body).execute();
            }
            else {
                // Create a file.
                body = new File();
                body.setTitle(name);
                boolean storableType = true;
                String mimeType = source.getMimeType();
                // Google Docs content arrives as a PDF export, so the upload is typed as PDF and
                // its length is left unknown.
                if(FileTools.isGoogleDocsMimeType(mimeType)){
                    mimeType = "application/pdf";
                    storableType = false;
                }
                body.setMimeType(mimeType);

                body.setModifiedDate(new DateTime(source.getLastModified()));
                // Set the parent folder
                if (fileId != null && fileId.length() > 0) {
                    body.setParents(Arrays.asList(new ParentReference().setId(fileId)));
                }

                InputStreamContent stream = new InputStreamContent(mimeType, new BufferedInputStream(targetStream));
                if(storableType) {
                    // The length comes from the source metadata only for ordinary files; an
                    // exported PDF has size -1, which is never set.
                    stream.setLength(source.getSize());
                }
                Drive.Files.Insert request = service.files().insert(body, stream);
                MediaHttpUploader uploader = request.getMediaHttpUploader();
                // Resumable upload in the smallest allowed chunks, with the progress listener told
                // after each chunk.
                uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);
                uploader.setDirectUploadEnabled(false);
                uploader.setProgressListener(uploadListener);
                copiedFile = request.execute();
                // The caller's stream is closed after a successful upload and, in the catch below,
                // after a failed one.
                targetStream.close();
            }
            return IFile.fromPath(buildUri(getAccountId(), copiedFile.getId()).toString());
        } catch(Exception e) {
            try {
                targetStream.close();
            }catch(Exception e2){}
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean isCached(Context context){
        IFile cacheFile = getCacheFile(context);
        // A local copy counts only when it exists as a file and its size equals the Drive size; a
        // Google Doc with size -1 never matches.
        return !isDirectory() && cacheFile != null && context != null && cacheFile.isFile() && cacheFile.exists() && getSize() == cacheFile.getSize();
    }

    @Override
    public IFile getCacheFile(Context context){
        IFile cacheFile = null;
        try {
            java.io.File baseDir = new java.io.File(getCacheDir(context).getPath());
            // Google Docs are cached under their name plus ".pdf", since what is downloaded is the
            // PDF export.
            java.io.File file = FileTools.isGoogleDocsMimeType(getMimeType()) ? new java.io.File(baseDir, getName() + "." + getExtension()) : new java.io.File(baseDir, getName());
            String basePath = baseDir.getCanonicalPath();
            if (!basePath.endsWith(java.io.File.separator)) {
                basePath = basePath + java.io.File.separator;
            }
            // The canonical path must stay inside the cache folder; a name such as "../x" that
            // would leave it makes the method return null.
            if (!file.getCanonicalPath().startsWith(basePath)) {
                return null;
            }
            cacheFile = (IFile.fromPath(file.getAbsolutePath()));
        }catch (Exception e){
            e.printStackTrace();
        }
        return cacheFile;
    }

    @Override
    public IFile getCacheDir(Context context){
        IFile cacheDir = null;
        try {
            // Uses the first external cache directory, creating it if needed, with a .nomedia file
            // so media scanners skip it.
            java.io.File tmpDir = ContextCompat.getExternalCacheDirs(context)[0];
            if (!tmpDir.exists()) {
                tmpDir.mkdirs();
            }
            try {
                java.io.File nomedia = new java.io.File(tmpDir, ".nomedia");
                if (!nomedia.exists()) {
                    nomedia.createNewFile();
                }
            } catch (IOException e) {
                // Not obligatory anyway;
            }
            // Each file gets its own folder named by the MD5 hex of the account id and the file
            // checksum, so a changed checksum points to a fresh folder.
            cacheDir = IFile.fromPath(new java.io.File(tmpDir, Tools.md5Hex(getAccountId()) + java.io.File.separator + getChecksum()).getAbsolutePath());
        } catch(Exception e){
        }
        return cacheDir;
    }

    @Override
    public boolean isChildOf(Context context, IFile maybeParent) {
        if (maybeParent instanceof DriveFile) {
            try {
                // Both ends are refreshed from Drive, so the walk uses current parents rather than
                // stale ones.
                maybeParent.refresh(context);
                IFile curr = this;
                while(curr != null){
                    curr.refresh(context);
                    if(maybeParent.getPath().equals(curr.getPath())) return true;
                    // Climbs one parent per step, each costing a refresh request, until the paths
                    // match or curr becomes null; any exception returns false.
                    curr = IFile.fromPath(curr.getParentPath(context));
                }
                return false;
            }catch(Exception e){}
        }
        return false;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    public DriveFile(Parcel in) {
        super(in);
        // The base class reads accountId and sourcePath from the parcel; they are copied here
        // because the Drive calls use accountName and fileId.
        accountName = accountId;
        fileId = sourcePath;
    }

    @Override
    public String getShareLink(Context context){
        try {
            // Grants read access to anyone who has the link, which makes the file's webContentLink
            // usable without signing in.
            Permission permission = new Permission();
            permission.setType("anyone");
            permission.setRole("reader");
            permission.setValue("");
            permission.setWithLink(true);

            Drive service = ((CleanApp) context.getApplicationContext()).getDriveService(accountName);
            Drive.Permissions.Insert request = service.permissions().insert(getSourcePath(), permission);
            request.execute();

            // The new permission is not in the loaded metadata, so the file is fetched again to
            // pick up the current link.
            refresh(context); // refresh webContentLink

            if(webContentLink != null){
                return webContentLink;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public About fetchAbout(Context mContext) {
        About about = null;
        try {
            // Sets up the Drive client if needed; any failure is logged and returns null, which
            // callers must handle.
            if (!hasDriveAccount(mContext, getAccountId())) {
                Tools.logMessage("Need to init Drive: " + getAccountId());
                initDrive(mContext, getAccountId());
            }
            Drive service = ((CleanApp) mContext.getApplicationContext()).getDriveService(accountName);
            Drive.About.Get request = service.about().get();
            about = request.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return about;
    }

    @Override
    public String getRootPath(){
        return buildUri(getAccountId(), "").toString();
    }

    @Override
    public String getSpaceLeft(Context context, boolean refresh){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The text is cached per account in preferences and refetched at most every 15 minutes
        // (1000 * 60 * 15 = 900000 ms), and only when refresh is true. Otherwise the stored
        // text, or null, is returned.
        String cached = sharedPrefs.getString("bookmark:drive:spaceLeft:" + getAccountId(), null);
        long lastUpdate = sharedPrefs.getLong("bookmark:drive:spaceLeftLastUpdate:" + getAccountId(), 0);
        long delta = System.currentTimeMillis() - lastUpdate;
        // With lastUpdate defaulting to 0, the first call with refresh true always fetches.
        if(refresh && delta > 1000 * 60 * 15) { // 15 minutes
            try {
                About about = fetchAbout(context);

                long total = about.getQuotaBytesTotal();
                String totalFormatted = Tools.formatFileSize(total, false);
                // Free space is the total quota minus the aggregate used quota; a 15 GB quota with
                // 5 GB used shows 10 GB left of 15 GB.
                long free = about.getQuotaBytesTotal() - about.getQuotaBytesUsedAggregate();
                cached = context.getString(R.string.gdrive_bookmark_name_space_left,
                        Tools.formatFileSize(free, false), totalFormatted);
                sharedPrefs.edit().putString("bookmark:drive:spaceLeft:" + getAccountId(), cached).commit();
                sharedPrefs.edit().putLong("bookmark:drive:spaceLeftLastUpdate:" + getAccountId(), System.currentTimeMillis()).commit();
                Tools.logMessage("Updating space left on Drive account: " + getAccountId());
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return cached;
    }

    public String getExtension() {
        // Folders have no extension; Google Docs report "pdf" because that is the format they
        // download as.
        return isDirectory() ? null : FileTools.isGoogleDocsMimeType(getMimeType()) ? "pdf" : getFileExtension();
    }

    @Override
    public String getTargetName(IFile target) {
        // A Google Doc copied out of Drive becomes a PDF, so the target name gets ".pdf"; inside
        // Drive the name stays as it is.
        return FileTools.isGoogleDocsMimeType(getMimeType()) && !(target instanceof DriveFile)? getName() + ".pdf" : getName();
    }

    @Override
    public int getIconResource(boolean darkTheme) {
        // Chooses the drawable for the dark or light theme.
        return darkTheme ? R.drawable.cloud_refresh : R.drawable.cloud_population;
    }

    @Override
    public String getStorageName(Context context) {
        return context.getString(R.string.path_drive_cloud_drive);
    }

    public boolean isSameAccount(IFile source){
        try{
            // Same account means both sides are Drive files with equal account ids; a null id
            // throws and yields false.
            if (source instanceof DriveFile && getAccountId().equals(source.getAccountId())) {
                return true;
            }
        }catch(Exception e){
        }
        return false;
    }

    @Override
    public boolean canShareLink(){
        // Google Docs have no stored binary content and so no webContentLink to share.
        return !FileTools.isGoogleDocsMimeType(getMimeType());
    }

    /**
     * Drive entries are never treated as archives.
     */
    public boolean isArchive() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        // Drive entries are treated as writable.
        return false;
    }
}
