package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Stands in for the Facebook SDK's LoginManager (sign-in is not rebuilt here): logOut signs the local
 * user out.
 */
public class LoginManager {
    private static volatile LoginManager instance;

    LoginManager() {
    }

    public static LoginManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
