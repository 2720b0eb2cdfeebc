package com.facebook.login.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.util.List;

/**
 * Stands in for the Facebook SDK's LoginButton (sign-in is not rebuilt here): a press signs in the
 * local user named by the system property filemanager.facebook.userId and reports it to the
 * registered callback; without that setting it reports an error.
 */
public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (TextUtils.isEmpty(getText())) {
            setText("Log in with Facebook");
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    /**
     * The local user has every permission, so the list is not kept.
     */
    public void setReadPermissions(List<String> permissions) {
    }

    /**
     * The result comes straight from the press, not through an activity result, so the callback
     * manager is not needed.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void logIn() {
        if (callback == null) {
            return;
        }
        String userId = System.getProperty("filemanager.facebook.userId");
        if (TextUtils.isEmpty(userId)) {
            callback.onError(new FacebookException("No local user: filemanager.facebook.userId is not set"));
            return;
        }
        AccessToken accessToken = new AccessToken(userId);
        AccessToken.setCurrentAccessToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken));
    }
}
