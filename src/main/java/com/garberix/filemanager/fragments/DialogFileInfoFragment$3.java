package com.garberix.filemanager.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garberix.filemanager.R;

/**
 * MD5 result receiver. Broadcasts for other files are dropped by comparing EXTRA_FILE with this
 * dialog's "file" argument.
 */
class DialogFileInfoFragment$3 extends BroadcastReceiver {
    final DialogFileInfoFragment outerFragment;

    DialogFileInfoFragment$3(DialogFileInfoFragment fragment) {
        outerFragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !intent.getAction().equals("com.garberix.filemanager.intent.action.MD5")) {
            return;
        }
        // + "" turns a missing argument into the text "null", so the comparison never runs on a
        // null string.
        if (intent.getStringExtra("com.garberix.filemanager.services.EXTRA_FILE") == null || outerFragment.getArguments() == null || !intent.getStringExtra("com.garberix.filemanager.services.EXTRA_FILE").equals(outerFragment.getArguments().getString("file") + "")) {
            return;
        }

        // Unregisters before touching the view, so only the first matching result is handled.
        try { outerFragment.getActivity().unregisterReceiver(outerFragment.md5Receiver); } catch (Exception ex) { }

        try {
            String md5 = intent.getStringExtra(Intent.EXTRA_TEXT);
            // An empty or missing hash shows the not-available message.
            if (TextUtils.isEmpty(md5)) {
                outerFragment.md5View.setText(R.string.msg_not_available);
            } else {
                outerFragment.md5View.setText(md5 + "");
            }
        } catch (Exception ex) {
        }
    }
}
