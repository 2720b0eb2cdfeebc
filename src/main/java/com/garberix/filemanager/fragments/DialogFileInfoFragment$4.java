package com.garberix.filemanager.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garberix.filemanager.R;
import com.garberix.filemanager.utils.Tools;

/**
 * Directory size receiver. It filters by action and by file path in the same way as the MD5
 * receiver.
 */
class DialogFileInfoFragment$4 extends BroadcastReceiver {
    final DialogFileInfoFragment outerFragment;

    DialogFileInfoFragment$4(DialogFileInfoFragment fragment) {
        outerFragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !intent.getAction().equals("com.garberix.filemanager.intent.action.SIZE")) {
            return;
        }
        if (intent.getStringExtra("com.garberix.filemanager.services.EXTRA_FILE") == null || outerFragment.getArguments() == null || !intent.getStringExtra("com.garberix.filemanager.services.EXTRA_FILE").equals(outerFragment.getArguments().getString("file") + "")) {
            return;
        }

        try { outerFragment.getActivity().unregisterReceiver(outerFragment.sizeReceiver); } catch (Exception ex) { }

        try {
            // -1 is the default when the extra is absent. Any negative value shows "not available"
            // instead of a size.
            long size = intent.getLongExtra("com.garberix.filemanager.services.EXTRA_SIZE", -1L);
            // sizeView is only assigned in onCreateDialog, so it is checked before use.
            if (outerFragment.sizeView != null) {
                if (size >= 0L) {
                    outerFragment.sizeView.setText(Tools.formatFileSize(size, false));
                } else {
                    outerFragment.sizeView.setText(R.string.msg_not_available);
                }
            }
        } catch (Exception ex) {
            // A formatting failure also falls back to the not-available text.
            if (outerFragment.sizeView != null) {
                outerFragment.sizeView.setText(R.string.msg_not_available);
            }
        }
    }
}
