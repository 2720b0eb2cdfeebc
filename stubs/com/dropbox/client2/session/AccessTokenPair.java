// Stands in for the Dropbox Android SDK 1.x AccessTokenPair (com.dropbox.client2.session), which no registry serves.
package com.dropbox.client2.session;

/**
 * An OAuth1 access token and its secret.
 */
public class AccessTokenPair {

    public final String key;
    public final String secret;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
