package com.garberix.filemanager.fragments;

import android.content.DialogInterface;

/**
 * Cancelling only closes the dialog. No paste is started and neither list changes.
 */
class DialogFileCollisionFragment$1 implements DialogInterface.OnCancelListener {
    final DialogFileCollisionFragment outerFragment;
    
    DialogFileCollisionFragment$1(DialogFileCollisionFragment fragment) {
        outerFragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        dialogInterface.dismiss();
    }
}
