package com.garberix.filemanager.fragments;

import android.content.DialogInterface;

/**
 * Cancel button. It closes the dialog without starting a paste or changing the lists.
 */
class DialogFileCollisionFragment$3 implements DialogInterface.OnClickListener {
    final DialogFileCollisionFragment outerFragment;

    DialogFileCollisionFragment$3(DialogFileCollisionFragment fragment) {
        outerFragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
