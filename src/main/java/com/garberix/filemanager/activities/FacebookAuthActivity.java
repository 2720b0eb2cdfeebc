/*
 * Runs a Facebook login and, on success, adds a bookmark for the user's albums. onCreate signs out
 * any earlier session and wires the LoginButton to a CallbackManager. The login result comes back
 * through onActivityResult into that manager, and onSuccess then calls fetchProfile. fetchProfile
 * asks the Graph API for "/me" and names the bookmark after the user before closing the screen.
 * getCurrentPath returns null, so the base class's USB prompt never appears here.
 */
package com.garberix.filemanager.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.MenuItem;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.garberix.filemanager.R;
import com.garberix.filemanager.adapters.Bookmark;
import com.garberix.filemanager.fragments.BookmarksFragment;
import com.garberix.filemanager.storage.FacebookFile;
import com.garberix.filemanager.utils.Prefs;
import com.garberix.filemanager.utils.Tools;

import java.util.Arrays;

public class FacebookAuthActivity extends AbstractFragmentActivity {

    private LoginButton loginButton;
    private CallbackManager callbackManager;

    /**
     * Opens this screen with a zoom animation; the overridden finish() plays the matching exit
     * animation.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, FacebookAuthActivity.class));
        activity.overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Below API level 15, the activity is asked to finish right away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            this.finish();
        }
        // The theme is set before super.onCreate so that it applies to the inflated views.
        if (!Prefs.isDarkTheme(this)) {
            setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);
        // The SDK is initialized with the application context before the LoginManager call and
        // before the layout holding the LoginButton is inflated.
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Logging out first means each visit starts a new login instead of reusing an earlier
        // token.
        LoginManager.getInstance().logOut();
        setContentView(R.layout.activity_facebook_auth);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setTitle(R.string.activity_title_facebook);
        }
        // Logs the app signature reported by the SDK.
        Tools.logMessage("Facebook: " + FacebookSdk.getApplicationSignature(this));
        callbackManager = CallbackManager.Factory.create();
        loginButton = (LoginButton) findViewById(R.id.facebookLoginButton);
        // Asks for basic profile data and the user's photos; the bookmark built later points at
        // the albums.
        loginButton.setReadPermissions(Arrays.asList(
                "public_profile", "user_photos"
        ));
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(final LoginResult loginResult) {
                // Only the user ID is passed on. The Graph request itself uses
                // AccessToken.getCurrentAccessToken(), which the SDK sets after login.
                String userId = loginResult.getAccessToken().getUserId();
                fetchProfile(userId);
            }

            // Cancelling leaves the login view as it is, with nothing logged or shown.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                // An auth error is logged and tracked but not shown to the user.
                Tools.logMessage("Facebook: error " + exception.getMessage());
                trackEvent("StorageServices", "Facebook", "Auth Error", 1);
            }

        });
    }

    private void fetchProfile(final String userId) {
        // Swaps the login view for the loading view until the Graph callback runs.
        findViewById(R.id.loadingContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.loginContainer).setVisibility(View.GONE);
        final GraphRequest graphRequest =
                new GraphRequest(AccessToken.getCurrentAccessToken(), "/me", null, HttpMethod.GET, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // The bookmark is added only when response.getError() is null. Otherwise the
                        // login view comes back with an error message.
                        if (response.getError() == null) {
                            // The name falls back to the title string when "name" is missing. Any
                            // exception, such as a missing JSON body, also keeps that fallback.
                            String name = getResources().getString(R.string.title_facebook_bookmark);
                            try {
                                name = response.getJSONObject().optString("name", name);
                            } catch (Exception ignored) {
                            }
                            // The bookmark URI is built from the user ID and "me/albums". After
                            // that, bookmarks are refreshed, the event is tracked and the screen
                            // finishes.
                            Bookmark.addBookmarkIgnoringCloudRule(FacebookFile.buildUri(userId, "me/albums").toString(), name, FacebookAuthActivity.this, true);
                            BookmarksFragment.requestBookmarksUpdate(FacebookAuthActivity.this);
                            trackEvent("StorageServices", "Facebook", "Added", 1);
                            finish();
                        } else {
                            findViewById(R.id.loadingContainer).setVisibility(View.GONE);
                            findViewById(R.id.loginContainer).setVisibility(View.VISIBLE);
                            showMessage(getString(R.string.error_opening_file), null);
                            trackEvent("StorageServices", "Facebook", "Error", 1);
                        }
                    }
                });
        // Returns at once; onCompleted runs when the response arrives.
        graphRequest.executeAsync();
    }

    @Override
    public String getCurrentPath() {
        // Returning null makes requestUsbPermission in the base class do nothing here, since
        // TextUtils.isEmpty(null) is true.
        return null;
    }

    @Override
    public void showMessage(String message, String path) {
        // The path argument is ignored, and no Snackbar is shown once the activity is finishing.
        if (!isFinishing())
            Snackbar.make(findViewById(R.id.facebookLayout), message, Snackbar.LENGTH_LONG).show();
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
        // The animation is overridden after super.finish() so that it applies to this exit.
        overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call handles the base class's grant request codes and passes the rest on. The
        // CallbackManager then gets every result, so the login flow started by the LoginButton can
        // complete.
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

}
