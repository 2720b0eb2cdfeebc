package com.crashlytics.android.core;

/**
 * Stands in for Crashlytics' core (not served here): it reports nothing, enabled or disabled.
 */
public class CrashlyticsCore {

    CrashlyticsCore() {
    }

    /**
     * Kept keys would go with a crash report; with nothing reported, none is kept.
     */
    public void setString(String key, String value) {
    }

    public static class Builder {

        /**
         * Nothing is reported either way, so the flag changes nothing.
         */
        public Builder disabled(boolean isDisabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
