// Stands in for Google's sign-in (the account picker and the OAuth token request) used to reach Drive.
package com.garberix.filemanager.stubs;

import java.util.UUID;

/**
 * Hands back the local Google account (system property filemanager.drive.account) and a fresh
 * access token for it.
 */
public final class GoogleSignInStandIn {

    private GoogleSignInStandIn() {
    }

    /**
     * The account the user picks; there is exactly one here.
     */
    public static String pickAccount() {
        return System.getProperty("filemanager.drive.account", "user@localhost");
    }

    /**
     * A new access token for the account, as the token request would give after consent.
     */
    public static String requestToken(String accountName) {
        return "local-" + UUID.randomUUID();
    }
}
