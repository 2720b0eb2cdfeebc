package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stands in for the Facebook SDK's AccessToken (sign-in is not rebuilt here): it names the signed-in
 * local user, kept in the app's preferences so that it outlives a restart.
 */
public final class AccessToken {
    private static final String PREFERENCES = "com.facebook.AccessTokenManager.SharedPreferences";
    private static final String KEY_USER_ID = "userId";

    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Null when signed out or before FacebookSdk.sdkInitialize.
     */
    public static AccessToken getCurrentAccessToken() {
        Context context = FacebookSdk.getApplicationContext();
        if (context == null) {
            return null;
        }
        String userId = preferences(context).getString(KEY_USER_ID, null);
        return userId != null ? new AccessToken(userId) : null;
    }

    /**
     * A null token signs out.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        Context context = FacebookSdk.getApplicationContext();
        if (context == null) {
            return;
        }
        if (accessToken != null) {
            preferences(context).edit().putString(KEY_USER_ID, accessToken.userId).apply();
        } else {
            preferences(context).edit().remove(KEY_USER_ID).apply();
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
