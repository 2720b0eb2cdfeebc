/*
 * Static helpers that send a local file to the right handler when it is opened, hand a picked file
 * back to a calling app, start DownloadService jobs paired with a progress dialog, choose names
 * that do not collide, and keep per-volume tree URIs in the default shared preferences. openFile
 * and openFileDirectly both check MainActivity's picking mode before anything else. If launching
 * throws, both fall back to an "open with" dialog. Every download helper funnels into
 * startDownloadService. unlinkVolume builds on getSavedTreeUri and saveTreeUri, which share the
 * "tree:" key prefix.
 */
package com.garberix.filemanager.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.garberix.filemanager.MainActivity;
import com.garberix.filemanager.activities.ScreenshotsActivity;
import com.garberix.filemanager.fragments.BookmarksFragment;
import com.garberix.filemanager.fragments.DialogDownloadingFileFragment;
import com.garberix.filemanager.fragments.DialogExtractZipFragment;
import com.garberix.filemanager.fragments.DialogGrantSDCardPermission;
import com.garberix.filemanager.fragments.DialogOpenFileWithFragment;
import com.garberix.filemanager.providers.FileManagerProvider;
import com.garberix.filemanager.services.DownloadService;
import com.garberix.filemanager.utils.Prefs;
import com.garberix.filemanager.utils.StorageManager;
import com.garberix.filemanager.utils.Tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class FileTools {

    /**
     * Acts only on existing, non-directory, local files; other input does nothing. The handler is
     * chosen in this order: the epub intent, then the extract dialog for archives when that
     * preference is on, then the built-in image viewer when enabled, and otherwise a generic view
     * intent by MIME type. storageRoot is used only for the archive grant check and the extraction
     * dialog.
     */
    public static void openFile(IFile file, FragmentActivity activity, String storageRoot) {
        if (file != null && file.exists() && !file.isDirectory() && file.isLocal()) {
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                // When MainActivity was started to pick a file, the chosen file is returned as the
                // result instead of being opened. The flag is cleared first so that later opens
                // behave normally.
                if (mainActivity.isPickingFile()) {
                    mainActivity.setPickingFile(false);
                    returnFileToCaller(mainActivity, file);
                    return;
                }
            }

            try {
                // Lower-casing with a fixed locale makes "BOOK.EPUB" match "epub" whatever the
                // device language.
                String extension = FilenameUtils.getExtension(file.getName().toLowerCase(Locale.US));
                String mimeType = file.getMimeType();

                // Epub files get the fixed application/epub+zip type instead of getMimeType's
                // result, so apps registered for that type are offered.
                if (TextUtils.equals(extension, "epub")) {
                    Uri ur = file.getUri();

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(ur, "application/epub+zip");
                    // Only content-backed files add URI grant flags, letting the receiving app
                    // read the content URI.
                    if (file instanceof ContentFile) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    activity.startActivity(intent);
                } else if (Tools.isArchive(file, mimeType) && Prefs.isExtractArchivesEnabled(activity)) {
                    // On Lollipop and later, if the volume still needs an access grant, the user
                    // is asked for it and extraction is not offered this time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                            && StorageManager.getInstance().needsGrant(activity, storageRoot)) {
                        DialogGrantSDCardPermission.showGrantSDCardDialog(
                                activity.getSupportFragmentManager());
                    } else {
                        DialogExtractZipFragment.newInstance(file, storageRoot).show(
                                activity.getSupportFragmentManager(),
                                "extract_zip_dialog");
                    }
                } else if (mimeType.contains("image") && Prefs.isImageViewerEnabled(activity)) {
                    ScreenshotsActivity.start(file.getPath(), activity);
                } else {
                    Uri ur = file.getUri();

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(ur, mimeType);
                    if (file instanceof ContentFile) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    activity.startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                DialogOpenFileWithFragment.newInstance(file).show(
                        activity.getSupportFragmentManager(),
                        "open_file_with_dialog");
            }
        }
    }

    /**
     * Same guards and picking-mode handling as openFile, but it always sends a plain view intent
     * by MIME type. It skips the epub, archive and image cases and adds no URI grant flags.
     */
    public static void openFileDirectly(IFile file, FragmentActivity activity) {
        if (file != null && file.exists() && !file.isDirectory() && file.isLocal()) {
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                if (mainActivity.isPickingFile()) {
                    mainActivity.setPickingFile(false);
                    returnFileToCaller(mainActivity, file);
                    return;
                }
            }

            try {
                String mimeType = file.getMimeType();

                Uri ur = file.getUri();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(ur, mimeType);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                DialogOpenFileWithFragment.newInstance(file).show(
                        activity.getSupportFragmentManager(),
                        "open_file_with_dialog");
            }
        }
    }

    /**
     * Answers a pick request by filling in the intent MainActivity was started with, returning it
     * as the result, then finishing the activity.
     */
    private static void returnFileToCaller(MainActivity activity, IFile localFile) {
        try {
            Intent intent = activity.getIntent();

            // Prefers a media-store content URI. Without one, Marshmallow and later use the
            // provider's document URI and earlier versions use the file's own URI.
            Uri uri = Tools.getMediaContentUri(localFile, activity);
            if (uri == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    uri = FileManagerProvider.getDocumentUri(localFile);
                } else {
                    uri = localFile.getUri();
                }
            }

            Tools.logMessage("URI: " + uri);

            intent.setData(uri);

            // The ringtone extra is best-effort: a failure resolving the audio URI is ignored so
            // the pick still succeeds.
            try {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI,
                        Tools.getAudioContentUri(localFile.getPath(), activity));
            } catch (Exception e) {
            }

            // Concatenating with "" turns a null name into the text "null" rather than a null
            // extra.
            intent.putExtra(Intent.EXTRA_SUBJECT, "" + localFile.getName());
            intent.putExtra(Intent.EXTRA_TITLE, "" + localFile.getName());
            // setFlags replaces any flags the incoming intent carried, leaving only the read grant
            // for the caller.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } catch (Exception e) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();

            e.printStackTrace();
        }
    }

    /**
     * Returns the absolute path of a "temp" folder inside the first external cache directory,
     * creating it and a .nomedia marker when absent. Any exception, for example when that first
     * cache entry is missing, leaves the result null.
     */
    public static String getTempDirectory(Context context) {
        String tempDir = null;
        try {
            File cacheDir = ContextCompat.getExternalCacheDirs(context)[0];
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            // Prevent media scanner from scanning our files.
            try {
                File mediaFile = new File(cacheDir, ".nomedia");
                // A failure to create the marker is ignored and the temp folder is still returned.
                if (mediaFile.exists() == false) {
                    mediaFile.createNewFile();
                }
            } catch (IOException e) {
            }

            File tempFile = new File(cacheDir, "temp");
            if (tempFile.exists() == false) {
                tempFile.mkdir();
            }
            tempDir = tempFile.getAbsolutePath();
        } catch (Exception e) {
        }
        return tempDir;
    }

    /**
     * Null gives false; otherwise true for any type under the Google Apps prefix, e.g.
     * "application/vnd.google-apps.document".
     */
    public static boolean isGoogleDocsMimeType(String mimeType) {
        if (mimeType != null) {
            return mimeType.startsWith("application/vnd.google-apps.");
        }
        return false;
    }

    /**
     * The download helpers differ only in the action string passed on: none for a plain download,
     * or "other_apps", "share" or "wallpaper". Each single-file variant wraps its file in a
     * one-element list.
     */
    public static void downloadFile(FragmentActivity activity, IFile file, String desDir) {
        ArrayList<IFile> files = new ArrayList<>();
        files.add(file);
        startDownloadService(activity, files, null, desDir);
    }

    public static void downloadForOtherApps(FragmentActivity activity, IFile file, String desDir) {
        ArrayList<IFile> files = new ArrayList<>();
        files.add(file);
        startDownloadService(activity, files, "other_apps", desDir);
    }

    public static void downloadForSharing(FragmentActivity activity, IFile file, String desDir) {
        ArrayList<IFile> files = new ArrayList<>();
        files.add(file);
        startDownloadService(activity, files, "share", desDir);
    }

    public static void downloadListForSharing(FragmentActivity activity, ArrayList<IFile> files, String desDir) {
        startDownloadService(activity, files, "share", desDir);
    }

    public static void downloadAsWallpaper(FragmentActivity activity, IFile file, String desDir) {
        ArrayList<IFile> files = new ArrayList<>();
        files.add(file);
        startDownloadService(activity, files, "wallpaper", desDir);
    }

    /**
     * Shows a progress dialog and starts DownloadService with the same id, so the two can be
     * matched. A null activity or list does nothing, and start errors are only logged.
     */
    private static void startDownloadService(FragmentActivity activity, ArrayList<IFile> files, String action, String desDir) {
        if (activity != null && files != null) {
            try {
                // The timestamp suffix keeps the ids of successive downloads distinct.
                String id = "downloadReceiver" + System.currentTimeMillis();
                DialogDownloadingFileFragment dialog = DialogDownloadingFileFragment.newInstance(id);
                dialog.show(activity.getSupportFragmentManager(),
                        "downloading_file_dialog");

                Intent service = new Intent(activity, DownloadService.class);
                service.putExtra(Intent.EXTRA_UID, id);
                // A null or empty action leaves the extra out, which is how a plain download is
                // sent.
                if (!TextUtils.isEmpty(action)) {
                    service.putExtra(Intent.EXTRA_INTENT, action);
                }
                service.putParcelableArrayListExtra("com.garberix.filemanager.services.EXTRA_FILES", files);
                service.putExtra("com.garberix.filemanager.services.EXTRA_DESTINATION_FOLDER", desDir);
                activity.startService(service);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the source's name, or the first free variant with " 2", " 3"… appended, checked by
     * exact name against destinationFiles. Files keep their extension after the counter: if
     * "photo.jpg" and "photo 2.jpg" exist, the result is "photo 3.jpg". A folder "Docs" that
     * exists becomes "Docs 2".
     */
    public static String generateUniqueName(IFile source, IFile rootDir, IFile[] destinationFiles) {
        int counter = 2;
        String nameFile;

        boolean isDirectory = source.isDirectory();
        if (isDirectory) {
            String newName = source.getName();
            nameFile = newName;
            while (IFile.containsName(destinationFiles, nameFile)) {
                nameFile = newName + " " + counter;
                counter++;
            }
        } else {
            // The extension comes from the name the source takes in rootDir.
            String fileName = source.getTargetName(rootDir);
            // Base name and extension split at the last dot, so "a.tar.gz" counts up as "a.tar
            // 2.gz".
            String newName = FilenameUtils.getBaseName(fileName);
            String nameExtension = FilenameUtils.getExtension(fileName);
            if (TextUtils.isEmpty(nameExtension)) {
                nameFile = newName;
            } else {
                nameFile = newName + "." + nameExtension;
            }
            while (IFile.containsName(destinationFiles, nameFile)) {
                if (TextUtils.isEmpty(nameExtension)) {
                    nameFile = newName + " " + counter;
                } else {
                    nameFile = newName + " " + counter + "." + nameExtension;
                }
                counter++;
            }
        }
        return nameFile;
    }

    /**
     * Reads the tree URI stored under "tree:" plus the given scheme or volume path. A null context
     * or no entry gives null.
     */
    public static String getSavedTreeUri(String scheme, Context context) {
        if (context != null) {
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("tree:" + scheme, null);
        }
        return null;
    }

    /**
     * A null or empty treeUri removes the entry; otherwise it is stored. commit writes
     * synchronously, so a read right after sees the new value. A null context or scheme does
     * nothing.
     */
    public static void saveTreeUri(String scheme, String treeUri, Context context) {
        if (context != null && scheme != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (TextUtils.isEmpty(treeUri)) {
                preferences.edit()
                        .remove("tree:" + scheme)
                        .commit();
            } else {
                preferences.edit()
                        .putString("tree:" + scheme, treeUri)
                        .commit();
            }
        }
    }

    /**
     * Saves treeUri for the volume as saveTreeUri does, so a null treeUri forgets the linked tree.
     * The persisted permission of a tree that is replaced is released, if one is held, and the
     * bookmarks are refreshed.
     */
    public static void unlinkVolume(String volumePath, String treeUri, Context context) {
        // The old value must be read before it is overwritten, because it is needed to release its
        // permission.
        String savedTreeUri = getSavedTreeUri(volumePath, context);
        saveTreeUri(volumePath, treeUri, context);
        // Nothing is released when the same tree is saved again, or below KitKat, where persisted
        // URI permissions do not exist. Errors from the release are ignored.
        if (savedTreeUri != null && !TextUtils.equals(savedTreeUri, treeUri)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                context.getContentResolver().releasePersistableUriPermission(Uri.parse(savedTreeUri),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception e) {
            }
        }
        BookmarksFragment.requestBookmarksUpdate(context);
    }
}
