package com.facebook;

/**
 * Stands in for the Facebook SDK's FacebookRequestError: why a GraphRequest got no answer.
 */
public final class FacebookRequestError {
    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: " + errorMessage + "}";
    }
}
