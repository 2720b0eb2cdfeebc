package com.garberix.filemanager.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.view.MenuItem;

import com.garberix.filemanager.R;
import com.garberix.filemanager.adapters.Bookmark;
import com.garberix.filemanager.fragments.BookmarksFragment;
import com.garberix.filemanager.storage.DriveFile;
import com.garberix.filemanager.utils.Prefs;
import com.garberix.filemanager.utils.Tools;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.services.drive.DriveScopes;

import java.io.IOException;

/**
 * Signs a Google account in, keeps its credential and adds a bookmark pointing at its Drive.
 */
public class GoogleDriveAuthActivity extends AbstractFragmentActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, GoogleDriveAuthActivity.class));
        // Zoom transition on entry; finish plays the matching exit transition.
        activity.overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    /**
     * The credential stored for the account at sign-in, as DriveFile.initDrive builds its client
     * with. An account that was never signed in has none.
     */
    public static Credential loadStoredCredential(String accountName, Context context) throws IOException {
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("drive:accessToken:" + accountName, null);
        if (token == null) {
            throw new IOException("No Google Drive credential stored for " + accountName);
        }
        return new Credential(BearerToken.authorizationHeaderAccessMethod()).setAccessToken(token);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so the layout is inflated with it.
        if (!Prefs.isDarkTheme(this)) {
            setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_drive_auth);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setTitle(R.string.google_drive);
        }
        SignInTask signInTask = new SignInTask(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            signInTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            signInTask.execute();
    }

    /**
     * Takes the device's Google account and its Drive token from the account manager, stores the
     * credential and connects Drive off the UI thread; then adds the bookmark and finishes, or
     * shows the error.
     */
    static class SignInTask extends AsyncTask<Void, Void, String> {

        final GoogleDriveAuthActivity owner;

        SignInTask(GoogleDriveAuthActivity owner) {
            this.owner = owner;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                AccountManager accountManager = AccountManager.get(owner);
                Account account = accountManager.getAccountsByType("com.google")[0];
                String token = accountManager.blockingGetAuthToken(account, "oauth2:" + DriveScopes.DRIVE, true);
                PreferenceManager.getDefaultSharedPreferences(owner).edit().putString("drive:accessToken:" + account.name, token).commit();
                DriveFile.initDrive(owner, account.name);
                return account.name;
            } catch (Exception e) {
                Tools.logMessage("Google Drive: error " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String accountName) {
            if (accountName != null) {
                Bookmark.addBookmarkIgnoringCloudRule(DriveFile.buildUri(accountName, "root").toString(), accountName, owner, true);
                BookmarksFragment.requestBookmarksUpdate(owner);
                owner.trackEvent("StorageServices", "Drive", "Added", 1);
                owner.finish();
            } else {
                owner.showMessage(owner.getString(R.string.error_opening_file), null);
                owner.trackEvent("StorageServices", "Drive", "Error", 1);
            }
        }
    }

    /**
     * Returns no path, so requestUsbPermission never shows its dialog from this activity.
     */
    @Override
    public String getCurrentPath() {
        return null;
    }

    @Override
    public void showMessage(String message, String path) {
        // No snackbar is shown once the activity is finishing.
        if (!isFinishing())
            Snackbar.make(findViewById(R.id.googleDriveLayout), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
    }
}
