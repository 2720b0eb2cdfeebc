// Stands in for the Dropbox Android SDK 1.x AndroidAuthSession (com.dropbox.client2.android), which no registry serves: sign-in succeeds at once for the local account.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.util.UUID;

/**
 * Session for the local account, the folder named by the system property
 * "filemanager.dropbox.root". Authentication starts no activity: once started, it has succeeded
 * when that folder exists, and finishAuthentication gives the session a new OAuth2 token.
 */
public class AndroidAuthSession implements Session {

    private String oauth2AccessToken;
    private AccessTokenPair accessTokenPair;
    private boolean authStarted;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
    }

    public void startOAuth2Authentication(Context context) {
        authStarted = true;
    }

    public boolean authenticationSuccessful() {
        String root = System.getProperty("filemanager.dropbox.root");
        return authStarted && root != null && new File(root).isDirectory();
    }

    public void finishAuthentication() throws IllegalStateException {
        if (!authenticationSuccessful()) {
            throw new IllegalStateException("Dropbox authentication was not successful");
        }
        authStarted = false;
        oauth2AccessToken = UUID.randomUUID().toString();
    }

    public String getOAuth2AccessToken() {
        return oauth2AccessToken;
    }

    public void setOAuth2AccessToken(String accessToken) {
        oauth2AccessToken = accessToken;
    }

    public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
        this.accessTokenPair = accessTokenPair;
    }

    @Override
    public boolean isLinked() {
        return oauth2AccessToken != null || accessTokenPair != null;
    }
}
