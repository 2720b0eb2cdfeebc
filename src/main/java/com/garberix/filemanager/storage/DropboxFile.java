package com.garberix.filemanager.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.garberix.filemanager.CleanApp;
import com.garberix.filemanager.R;
import com.garberix.filemanager.utils.FastDateFormat;
import com.garberix.filemanager.utils.Tools;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

/**
 * Storage backend for files on Dropbox.
 */
public class DropboxFile extends IFile {

	/**
	 * Remote metadata; null until refresh runs or a listing or search sets it, so entry-based
	 * getters depend on one of those having happened.
	 */
	private DropboxAPI.Entry entry;
	/**
	 * Holds the last link returned by getShareLink.
	 */
	private String shareUrl;

	@Override
	public boolean canShareLink() {
		return true;
	}

	/**
	 * Build a Dropbox file URI based on account name and file path relative to that account.
	 */
	public static Uri buildUri(String account, String path) {
		// A null part yields null instead of a URI with "null" in it.
		if (account == null || path == null) return null;
		return Uri.parse("dropbox://" + account + ":443/" + path);
	}

	private DropboxFile(Uri uri) throws MalformedURLException {
		parseUri(uri.toString());
	}

	public DropboxFile(String uri) throws MalformedURLException {
		parseUri(uri);
	}

	private void parseUri(String uri) throws MalformedURLException {
		try {
			Uri fstUri = Uri.parse(uri);
			String account = fstUri.getAuthority();
			// Drops ":443" from the authority, so "abc:443" becomes account id "abc"; this assumes
			// the authority was built by buildUri.
			accountId = account.substring(0, account.length() - 4);
			// Removes the one slash that buildUri puts before the path, so sourcePath equals the
			// path that was passed to buildUri.
			sourcePath = fstUri.getPath().substring(1);
			if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(sourcePath)) throw new MalformedURLException();
			this.uri = fstUri;
		} catch (Exception e) {
			e.printStackTrace();
			throw new MalformedURLException();
		}
	}

	@Override
	public boolean delete(Context context) {
		try {
			// Failure or a missing account token gives false rather than an exception.
			getApi(context, accountId).delete(sourcePath);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public boolean isFile() {
		return !entry.isDir;
	}

	@Override
	public boolean isDirectory() {
		// With no metadata loaded the object counts as a folder, so one built straight from a URI
		// acts as a directory until refresh runs.
		return entry != null ? entry.isDir : true;
	}

	@Override
	public String getPath() {
		return uri.toString();
	}

	@Override
	public String getName() {
		// The account root has no entry name, so it gets a fixed display name.
		if ("/".equals(sourcePath)) return "Dropbox";
		return entry == null || TextUtils.isEmpty(entry.fileName()) ? "" : entry.fileName();
	}

	@Override
	public String getTargetName(IFile target) {
		return getName();
	}

	@Override
	public String getParentPath(Context context) {
		// The root has no parent; returning null is also what ends the upward walk in isChildOf.
		if ("/".equals(sourcePath)) return null;
		String path = null;
		// Returns the parent folder's URI. When no entry is loaded, it falls back to the copy that
		// refresh put in the app cache, and gives null if neither has one.
		if (entry != null && !TextUtils.isEmpty(entry.parentPath())) {
			path = buildUri(accountId, FilenameUtils.normalizeNoEndSeparator(entry.parentPath())).toString();
		} else {
			try {
				DropboxFile child = (DropboxFile) ((CleanApp) context.getApplicationContext()).getFileCache()
						.get(getPath());
				if (child.parentSourcePath != null) {
					path = buildUri(child.accountId, FilenameUtils.normalizeNoEndSeparator(child.parentSourcePath)).toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return path;
	}

	@Override
	public long getLastModified() {
		try {
			// Dropbox sends modification times as RFC 822 text; a missing entry or a bad date
			// falls through to 0.
			return FastDateFormat.getRfc822Format().parse(entry.modified).getTime();
		} catch (Exception e) {
		}
		return 0;
	}

	@Override
	public long getSize() {
		return entry != null ? entry.bytes : 0;
	}

	@Override
	public long calculateSize(Context context, SizeCalculatorListener listener) {
		long size = 0;
		// For the root, the size is the used quota, normal plus shared bytes, rather than a walk
		// over every folder.
		if (isRoot()) {
			try {
				DropboxAPI<AndroidAuthSession> api = getApi(context, accountId);
				long quotaNormal = api.accountInfo().quotaNormal;
				size = api.accountInfo().quotaShared + quotaNormal;
			} catch (Exception e) {
			}
		} else if (entry != null && isDirectory()) {
			try {
				for (IFile child : listFiles(context)) {
					if (listener != null && listener.isCancelled()) {
						// On cancel, the partial sum gathered so far is returned.
						return size;
					}
					if (child.isDirectory()) {
						size += child.calculateSize(context, listener);
					} else {
						size += child.getSize();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure during the walk discards the partial total.
				size = 0;
			}
		}
		return size;
	}

	@Override
	public IFile[] listFiles(Context context) {
		return listFilesFiltered(context, null);
	}

	@Override
	public IFile[] listFilesFiltered(Context context, FilenameFilter filter) {
		IFile[] files = null;
		try {
			// Requests the folder listing; the local entry shadows the field so this object's own
			// metadata is left unchanged.
			DropboxAPI.Entry entry = getApi(context, accountId).metadata(sourcePath, 0, null, true, null);
			List<IFile> out = new ArrayList<IFile>();
			for (DropboxAPI.Entry child : entry.contents) {
				// Entries that Dropbox marks as deleted are left out of the listing.
				if (!child.isDeleted) {
					DropboxFile df = new DropboxFile(buildUri(accountId, child.path));
					// Each child gets its entry, name and parent path here so that later getters
					// and getParentPath need no further network call.
					df.entry = child;
					df.name = child.fileName();
					df.parentSourcePath = child.parentPath();

					if (filter == null) {
						out.add(df);
					} else {
						// The filter gets a null directory, so filters must decide by name alone.
						if (filter.accept(null, df.getName())) {
							out.add(df);
						}
					}
					Tools.logMessage("Dropbox file: " + df.getName());
				}
			}
			// Empty folders give an empty array, while a failed request leaves files null.
			files = out.toArray(new IFile[out.size()]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return files;
	}

	@Override
	public IFile[] searchFiles(Context context, String query, FilenameFilter filter,
			SearchProgressListener progressListener) {
		List<IFile> out = null;
		try {
			// Searches the whole account from the root, whatever folder this object is, without
			// deleted entries.
			List<DropboxAPI.Entry> entries = getApi(context, accountId).search("/", query, 0, false);
			out = new ArrayList<IFile>();
			for (DropboxAPI.Entry entry : entries) {
				DropboxFile df = new DropboxFile(buildUri(accountId, entry.path));
				df.entry = entry;
				df.name = entry.fileName();
				df.parentSourcePath = entry.parentPath();

				if (filter == null) {
					out.add(df);
				} else {
					if (filter.accept(null, df.getName())) {
						out.add(df);
					}
				}
			}
			return out.toArray(new IFile[out.size()]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean rename(Context context, String newName) {
		try {
			// The new name stays in the same parent folder; for example "docs/a.txt" renamed to
			// "b.txt" moves to "docs/b.txt".
			String newPath = FilenameUtils.getFullPathNoEndSeparator(sourcePath) + File.separator + newName;
			// A name that differs only by case, such as "A.TXT" for "a.txt", is not moved and the
			// method returns false.
			if (!FilenameUtils.equals(sourcePath, newPath)
					&& !newName.toLowerCase(Locale.US).equals(getName().toLowerCase(Locale.US))) {
				getApi(context, accountId).move(sourcePath, newPath);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public String getMimeType() {
		return entry.mimeType;
	}

	@Override
	public int countChildren(boolean showHidden) {
		return 0;
	}

	@Override
	public boolean canWrite() {
		return true;
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public boolean canExecute() {
		return true;
	}

	public DropboxFile(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {
		public IFile createFromParcel(Parcel in) {
			return new DropboxFile(in);
		}

		public IFile[] newArray(int size) {
			return new IFile[size];
		}
	};

	@Override
	public Uri getUri() {
		return uri;
	}

	@Override
	public String getChecksum() {
		// Only files report a checksum; folders give null, which getCacheDir then puts into the
		// cache path.
		return !entry.isDir ? entry.hash : null;
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public String getAccountId() {
		return accountId;
	}

	@Override
	public String getFileExtension() {
		return isDirectory() ? "" : FilenameUtils.getExtension(getName());
	}

	public String getThumbnail(int dstWidth, int dstHeight) {
		// The thumbnail is identified by this file's own URI, which getThumbnailStream later
		// resolves to fetch the image.
		return entry.thumbExists ? getPath() : null;
	}

	@Override
	public String getStorageName(Context context) {
		return context.getString(R.string.drop_box);
	}

	@Override
	public boolean isRoot() {
		return "/".equals(sourcePath);
	}

	@Override
	public String getRootPath() {
		return buildUri(getAccountId(), "").toString();
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	public static InputStream getThumbnailStream(Context context, String path, DropboxAPI.ThumbSize size) {
		try {
			// Resolves the URI back to a file object to recover its account and remote path.
			IFile dropboxFile = IFile.fromPath(path);
			DropboxAPI<AndroidAuthSession> api = getApi(context, dropboxFile.getAccountId());
			// Thumbnails are always requested as PNG in the size the caller picks.
			return api.getThumbnailStream(dropboxFile.sourcePath, size, DropboxAPI.ThumbFormat.PNG);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static InputStream openFileStream(Context context, String path) {
		try {
			IFile dropboxFile = IFile.fromPath(path);
			DropboxAPI<AndroidAuthSession> api = getApi(context, dropboxFile.getAccountId());
			return api.getFileStream(dropboxFile.sourcePath, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public IFile createDirectory(String name, Context context) {
		try {
			// Folders are only created inside a directory; otherwise null is returned.
			if (isDirectory()) {
				DropboxAPI<AndroidAuthSession> api = getApi(context, accountId);
				DropboxAPI.Entry entry = api.createFolder(sourcePath + File.separator + name);
				// Builds the result from the path Dropbox returns rather than the requested one.
				return IFile.fromPath(buildUri(getAccountId(), entry.path).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static DropboxAPI<AndroidAuthSession> getApi(Context context, String dropboxUid) throws Exception {
		// One API object per account is kept in the application, so tokens are read from
		// preferences only on the first call.
		DropboxAPI<AndroidAuthSession> dbxApi = ((CleanApp) context.getApplicationContext()).getDropboxApi(dropboxUid);
		if (dbxApi == null) {
			SharedPreferences prefs = context.getSharedPreferences("dropbox_prefs", 0);
			String keyName = "ACCESS_KEY" + dropboxUid;
			String secretName = "ACCESS_SECRET" + dropboxUid;
			String key = prefs.getString(keyName, null);
			String secret = prefs.getString(secretName, null);
			// A missing or empty key or secret means the account was never linked, which is
			// reported as an exception that callers catch.
			if (key == null || secret == null || key.length() == 0 || secret.length() == 0) {
				throw new Exception("Cannot initialize Dropbox account " + dropboxUid);
			}
			AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
			AndroidAuthSession session = new AndroidAuthSession(appKeys);
			// The special key "oauth2:" marks the secret as an OAuth2 access token; any other key
			// is used with the secret as an OAuth1 token pair.
			if (key.equals("oauth2:")) {
				session.setOAuth2AccessToken(secret);
			} else {
				session.setAccessTokenPair(new AccessTokenPair(key, secret));
			}
			dbxApi = new DropboxAPI<AndroidAuthSession>(session);
			((CleanApp) context.getApplicationContext()).putDropboxApi(dropboxUid, dbxApi);
		}
		return dbxApi;
	}

	@Override
	public void refresh(Context context) throws Exception {
		// Reloads metadata for this path and stores this object in the app's file cache under its
		// URI, which getParentPath later reads.
		entry = getApi(context, accountId).metadata(sourcePath, 1, null, false, null);
		parentSourcePath = entry.parentPath();
		name = entry.fileName();
		((CleanApp) context.getApplicationContext()).getFileCache().put(getPath(), this);
		Tools.logMessage("Dropbox file: " + getName());
	}

	@Override
	public boolean isCached(Context context) {
		IFile parent = getCacheFile(context);
		// A local copy counts as cached only for files when it exists and has the same byte size
		// as the remote entry.
		return !isDirectory() && parent != null && context != null && parent.isFile() && parent.exists()
				&& getSize() == parent.getSize();
	}

	@Override
	public IFile getCacheFile(Context context) {
		try {
			// The local copy is named after the remote file inside the folder that getCacheDir
			// derives.
			return IFile.fromPath(new File(getCacheDir(context).getPath(), getName()).getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public IFile getCacheDir(Context context) {
		try {
			// Uses the first external cache directory and creates it if needed.
			File cache = ContextCompat.getExternalCacheDirs(context)[0];
			if (!cache.exists()) {
				cache.mkdirs();
			}
			try {
				// A .nomedia marker keeps cached downloads out of media scans; failing to create
				// it is ignored.
				File file = new File(cache, ".nomedia");
				if (!file.exists()) {
					file.createNewFile();
				}
			} catch (IOException e) {
			}
			String parent = FilenameUtils.getFullPathNoEndSeparator(sourcePath);
			// The cache folder combines an md5 hex of the account id, the remote parent folder and
			// the entry checksum, so a changed remote file maps to a new folder.
			return IFile.fromPath(new File(cache, Tools.md5Hex(getAccountId()) + parent + File.separator
					+ getChecksum()).getAbsolutePath());
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public IFile uploadStream(Context context, InputStream in, IFile srcFile, String fileName,
			FileUploadProgressListener listener) {
		try {
			IFile out = null;
			DropboxAPI<AndroidAuthSession> dropbox = getApi(context, accountId);
			String dstPath = sourcePath + File.separator + fileName;
			DropboxAPI.Entry entry = null;
			// Within one account the server copies the file directly, and the input stream is not
			// read.
			if (isSameAccount(srcFile)) {
				Tools.logMessage("Creating a copy of another Dropbox file...");
				entry = dropbox.copy(((DropboxFile) srcFile).sourcePath, dstPath);
			} else if (srcFile.getSize() > 0) {
				// Upload in chunks, retrying failed chunks
				DropboxAPI.ChunkedUploader uploader = dropbox.getChunkedUploader(in, srcFile.getSize());
				int maxRetries = 5;
				// errCount starts at 1, so the fifth failed chunk throws: failures raise it to 2,
				// 3, 4, 5 and then 6, which exceeds 5.
				int errCount = 1;
				while (!uploader.isComplete()) {
					try {
						uploader.upload(listener);
					} catch (DropboxException e) {
						if (++errCount > maxRetries) throw e;
						System.err.println("Upload failed, trying again ...");
						try {
							// Waits one second before trying the chunk again.
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
						}
					}
				}
				String parentRev = null;
				try {
					// An existing file's revision is passed to finish so the upload becomes a new
					// revision of it; a 404 means the file is new, and any other server error is
					// rethrown.
					parentRev = dropbox.metadata(dstPath, 1, null, false, null).rev;
				} catch (DropboxServerException e) {
					if (e.error != DropboxServerException._404_NOT_FOUND) {
						throw e;
					}
				}
				entry = uploader.finish(dstPath, parentRev);
			} else {
				// Files with no positive size go through a single putFile call instead of chunks.
				entry = dropbox.putFile(dstPath, in, srcFile.getSize(), null, listener);
			}
			// The caller's stream is closed on both success and failure.
			in.close();
			if (entry != null) {
				out = IFile.fromPath(buildUri(getAccountId(), entry.path).toString());
			}
			return out;
		} catch (Exception e) {
			try {
				in.close();
			} catch (Exception e1) {
			}
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public InputStream openInputStream(Context context) {
		try {
			return getApi(context, accountId).getFileStream(sourcePath, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean isChildOf(Context context, IFile parentFile) {
		try {
			// Non-Dropbox parents never match, and any exception during the walk yields false.
			if (parentFile instanceof DropboxFile) {
				IFile iFile = this;
				parentFile.refresh(context);
				// Walks up through getParentPath until the parent's URI matches. Each step reloads
				// metadata first so getParentPath has an entry to read.
				while (iFile != null) {
					iFile.refresh(context);
					if (parentFile.getPath().equals(iFile.getPath())) return true;
					// Reaching the root gives a null parent path, which stops the loop one way or
					// another with a false result.
					iFile = IFile.fromPath(iFile.getParentPath(context));
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public String getShareLink(Context context) {
		try {
			// Asks Dropbox for a share link to this path and keeps it in shareUrl.
			shareUrl = getApi(context, accountId).share(sourcePath).url;
			if (shareUrl != null) return shareUrl;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getSpaceLeft(Context context, boolean refresh) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String cached = sp.getString("bookmark:dropbox:spaceLeft:" + getAccountId(), null);
		long cacheTimeout = sp.getLong("bookmark:dropbox:spaceLeftLastUpdate:" + getAccountId(), 0);
		long cacheAge = System.currentTimeMillis() - cacheTimeout;
		// Quota text is cached per account for 15 minutes (1000 * 60 * 15 = 900000 ms). When
		// refresh is false, the cached text is returned as is and may be null.
		if (refresh && cacheAge > (1000 * 60 * 15)) {
			try {
				DropboxAPI<AndroidAuthSession> api = getApi(context, accountId);
				String total = Tools.formatFileSize(api.accountInfo().quota, false);
				// Free space is total quota minus normal and shared use; for example a 2 GB quota
				// with 1.5 GB normal and no shared use shows 0.5 GB available.
				String available = Tools.formatFileSize((api.accountInfo().quota - api.accountInfo().quotaNormal
						- api.accountInfo().quotaShared), false);
				cached = context.getString(R.string.longpath_available, available, total);
				sp.edit().putString("bookmark:dropbox:spaceLeft:" + getAccountId(), cached).commit();
				// The text and its timestamp are saved per account so that later calls within 15
				// minutes reuse them.
				sp.edit().putLong("bookmark:dropbox:spaceLeftLastUpdate:" + getAccountId(), System.currentTimeMillis())
						.commit();
				Tools.logMessage("Updating space left on Dropbox account: " + getAccountId());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return cached;
	}

	@Override
	public int getIconResource(boolean darkTheme) {
		return darkTheme ? R.drawable.ic_folder_cyan : R.drawable.ic_file_cyan;
	}

	public boolean isSameAccount(IFile dropboxFile) {
		try {
			// Matches only another Dropbox file with the same account id; any error counts as a
			// different account.
			return dropboxFile instanceof DropboxFile && getAccountId().equals(dropboxFile.getAccountId());
		} catch (Exception e) {
		}
		return false;
	}
}
