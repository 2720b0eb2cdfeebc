package com.facebook;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.security.MessageDigest;

/**
 * Stands in for the Facebook SDK's FacebookSdk (the served SDK only reaches Facebook's servers): it
 * keeps the application context, where AccessToken keeps the signed-in local user.
 */
public final class FacebookSdk {
    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /**
     * Null before sdkInitialize.
     */
    public static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * The key hash of the app's signing certificate (SHA-1, URL-safe Base64), or null when the app
     * has no signature.
     */
    public static String getApplicationSignature(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo.signatures == null || packageInfo.signatures.length == 0) {
                return null;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(packageInfo.signatures[0].toByteArray());
            return Base64.encodeToString(digest.digest(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
