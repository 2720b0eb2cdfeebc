// Stands in for the Dropbox Android SDK 1.x Session (com.dropbox.client2.session), which no registry serves.
package com.dropbox.client2.session;

/**
 * A signed-in (linked) or signed-out connection to an account.
 */
public interface Session {

    boolean isLinked();
}
