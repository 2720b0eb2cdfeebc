/*
 * Base class for the app's activities. It sets up Crashlytics according to the user's setting,
 * reports start and stop to Google Analytics when Play Services is present, sends events through
 * the tracker kept by CleanApp, and loads an interstitial whose close finishes the activity.
 * Subclasses supply getCurrentPath and showMessage, which the grant flow relies on.
 * requestUsbPermission stores a pending path and shows a grant dialog. The folder the user picks
 * comes back in onActivityResult, where results for request codes 10069 and 10090 are checked,
 * saved as tree URIs through FileTools and confirmed with managed dialogs 6 and 9.
 */
package com.garberix.filemanager.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.garberix.filemanager.CleanApp;
import com.garberix.filemanager.MainActivity;
import com.garberix.filemanager.R;
import com.garberix.filemanager.fragments.BookmarksFragment;
import com.garberix.filemanager.fragments.DialogGrantUSBPermission;
import com.garberix.filemanager.storage.FileTools;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Prefs;
import com.garberix.filemanager.utils.StorageManager;
import com.garberix.filemanager.utils.Tools;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.fabric.sdk.android.Fabric;

/**
 * Base activity with analytics, interstitial ads and storage permission handling.
 */
public abstract class AbstractFragmentActivity extends AppCompatActivity {

    /**
     * Set by requestUsbPermission and read by the 10090 result branch, which saves the granted
     * tree under it. The 10069 branch clears it on entry.
     */
    private String pendingUsbPath = null;
    /**
     * Public so that subclasses can show the ad. It is null when no ad was requested.
     */
    public InterstitialAd interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same Crashlytics setup as the settings screen: a disabled core when the user has opted
        // out.
        if (Prefs.isCrashReportingDisabled(this)) {
            final CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(true).build();
            Fabric.with(this, new Crashlytics.Builder().core(core).build());
        } else {
            Fabric.with(this, new Crashlytics());
        }
    }

    /**
     * Returns the path currently shown by this activity, or null.
     */
    public abstract String getCurrentPath();

    @Override
    protected void onStart() {
        super.onStart();
        // The start and stop reports are paired and guarded the same way. Any exception is only
        // printed, so analytics never stops the activity.
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                GoogleAnalytics.getInstance(this).reportActivityStart(this);
            } else {
                Tools.logMessage("Google Play Services not available");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                GoogleAnalytics.getInstance(this).reportActivityStop(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null action is sent as an empty string. The tracker comes from CleanApp and is null when
     * Play Services is missing, and in that case the event is dropped. Errors, including a failed
     * cast of the application context, are printed and swallowed.
     */
    public void trackEvent(String category, String action, String label, long value) {
        if (action == null) {
            action = "";
        }
        try {
            final CleanApp application = (CleanApp) getApplicationContext();
            final Tracker tracker = application.getTracker();
            if (tracker != null) {
                // Advertising ID collection is switched on again before each hit.
                tracker.enableAdvertisingIdCollection(true);
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(value)
                        .build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like the settings screen's version, with two differences. Closing the ad here also
     * calls CleanApp.reset() when this is a MainActivity, which clears the clipboard and tracker
     * before the activity finishes. No test device is registered for this request.
     */
    public void loadInterstitial() {
        Tools.logMessage("Loading interstitial...");
        if (!Prefs.isAdFree(this) && Prefs.isInterstitialEnabled(this)) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    if (AbstractFragmentActivity.this instanceof MainActivity) {
                        final CleanApp application = (CleanApp) getApplicationContext();
                        application.reset();
                        Tools.logMessage("Application Context destroyed");
                    }
                    finish();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    Prefs.registerInterstitialEvent(AbstractFragmentActivity.this);
                }
            });

            final AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);

            Tools.logMessage("Loaded interstitial");
        } else if (Prefs.isPremium(this)) {
            Tools.logMessage("No need to load interstitial, user is premium");
        } else {
            Tools.logMessage("No need to load interstitial");
        }
    }

    public abstract void showMessage(String message, String path);

    /**
     * Remembers the given path and asks the user for USB access, but only if the
     * current path ({@link AbstractFragmentActivity#getCurrentPath()}) is on a USB device.
     *
     * @param path The path the granted access will be saved for.
     */
    public void requestUsbPermission(String path) {
        if (!TextUtils.isEmpty(getCurrentPath()) && getCurrentPath().startsWith("usb://")) {
            pendingUsbPath = path;
            // ask the user through a dialog
            DialogGrantUSBPermission.showGrantUsbDialog(getSupportFragmentManager());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the result for request code 10069. The picked tree must be the root of a
        // non-primary volume and must match the storage that holds the current path.
        if (requestCode == 10069) {
            pendingUsbPath = null;
            if (resultCode == RESULT_OK) {
                try {
                    Uri treeUri = data.getData();
                    // getTreeDocumentId returns "volume:relative path", and Java's split drops
                    // trailing empty strings. So "1234-ABCD:" gives one part and passes,
                    // "1234-ABCD:Music" gives two parts and is rejected as a subfolder, and
                    // "primary:" gives "primary" and is rejected.
                    String[] split = DocumentsContract.getTreeDocumentId(treeUri).split(":");
                    if ("primary".equalsIgnoreCase(split[0]) || split.length > 1) {
                        showMessage(getResources().getString(R.string.title_sdcard_wrong_granted_dir), null);
                        trackEvent("SDCard", "Failure", "PrimaryGranted", 1);
                    } else {
                        IFile file = IFile.fromPath(getCurrentPath());
                        // If StorageManager reports that the current path's storage needs no
                        // grant, the result is reported as a failure.
                        if (!StorageManager.getInstance().needsGrant(this, file.getPath())) {
                            showMessage(getResources().getString(R.string.error_opening_file), null);
                            trackEvent("SDCard", "Failure", "Exception", 1);
                        } else {
                            if (StorageManager.canWriteTree(this, treeUri, file)) {
                                // Only the read and write bits of the returned flags are kept,
                                // since takePersistableUriPermission accepts just those.
                                // Persisting the grant keeps access after the app or device
                                // restarts.
                                int flags =
                                        (data.getFlags()
                                                & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                                getContentResolver().takePersistableUriPermission(treeUri, flags);
                                // The tree URI is saved under the storage root of the current
                                // path, not under the path itself, and that root is removed from
                                // the ungranted list first.
                                final String path = file.getStorageRoot(this);
                                StorageManager.getInstance().removeUngrantedPath(this, path);
                                FileTools.saveTreeUri(path, treeUri.toString(), this);
                                showDialog(6);
                                BookmarksFragment.requestBookmarksUpdate(this);
                                trackEvent("SDCard", "Success", "PermissionGranted", 1);
                            } else {
                                showMessage(getResources().getString(R.string.title_sdcard_wrong_granted_dir), null);
                                trackEvent("SDCard", "Failure", "WrongGranted", 1);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Reached by any exception above, including a null data intent or a refused
                    // persistable permission.
                    showMessage(getResources().getString(R.string.error_opening_file), null);
                    trackEvent("SDCard", "Failure", "Exception", 1);
                }
            } else {
                // Covers a cancelled picker and any other non-OK result.
                showMessage(getResources().getString(R.string.error_opening_file), null);
                trackEvent("SDCard", "Failure", "PermissionNotGranted", 1);
            }
        } else if (requestCode == 10090) {
            // Handles the result for request code 10090, the USB grant started by
            // requestUsbPermission. The same root check runs first.
            if (resultCode == RESULT_OK) {
                try {
                    Uri treeUri = data.getData();
                    String[] split = DocumentsContract.getTreeDocumentId(treeUri).split(":");
                    if ("primary".equalsIgnoreCase(split[0]) || split.length > 1) {
                        showMessage(getResources().getString(R.string.title_usb_wrong_granted_dir), null);
                        trackEvent("USB", "Failure", "PrimaryGranted", 1);
                        return;
                    } else {
                        // The pick is rejected when StorageManager.canWriteTree accepts it for the
                        // external storage directory, so a tree usable for that storage is never
                        // saved as the USB grant.
                        final IFile sdcard = IFile.fromPath(Environment.getExternalStorageDirectory().getAbsolutePath());
                        if (StorageManager.canWriteTree(this, treeUri, sdcard)) {
                            showMessage(getResources().getString(R.string.title_usb_wrong_granted_dir), null);
                            trackEvent("USB", "Failure", "WrongGranted", 1);
                            return;
                        } else {
                            int flags =
                                    (data.getFlags()
                                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                            getContentResolver().takePersistableUriPermission(treeUri, flags);
                            // The tree URI is saved under the path remembered by
                            // requestUsbPermission. An empty path is turned into an exception so
                            // that the catch reports it.
                            if (!TextUtils.isEmpty(pendingUsbPath)) {
                                FileTools.saveTreeUri(pendingUsbPath, treeUri.toString(), this);
                                showDialog(9);
                                BookmarksFragment.requestBookmarksUpdate(this);
                                trackEvent("USB", "Success", "PermissionGranted", 1);
                            } else {
                                throw new Exception("Invalid USB path");
                            }
                        }
                    }
                } catch (Exception e) {
                    showMessage(getResources().getString(R.string.error_opening_file), null);
                    trackEvent("USB", "Failure", "Exception", 1);
                }
            } else {
                showMessage(getResources().getString(R.string.error_opening_file), null);
                trackEvent("USB", "Failure", "PermissionNotGranted", 1);
            }
            // Cleared after the success, exception and non-OK cases of this branch.
            pendingUsbPath = null;
        } else {
            // Other request codes go to AppCompatActivity, so fragment results still arrive.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 9: {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.title_success)
                        .setMessage(R.string.message_usb_available_access)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                break;
            }
            case 6: {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.title_success)
                        .setMessage(R.string.message_sdcard_available_access)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                break;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
        return dialog;
    }

}
