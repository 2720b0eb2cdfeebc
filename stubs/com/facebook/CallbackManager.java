package com.facebook;

import android.content.Intent;

/**
 * Stands in for the Facebook SDK's CallbackManager: the local sign-in answers at once, so no activity
 * result ever carries a login and none is consumed.
 */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
