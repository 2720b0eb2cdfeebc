package com.facebook;

/**
 * Stands in for the Facebook SDK's FacebookCallback: what LoginButton reports a sign-in to.
 */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
