package com.garberix.filemanager.fragments;

import android.content.DialogInterface;

class DialogDeleteBookmarkFragment$1 implements DialogInterface.OnClickListener {

    final DialogDeleteBookmarkFragment fragment;

    DialogDeleteBookmarkFragment$1(DialogDeleteBookmarkFragment dialogDeleteBookmarkFragment) {
        this.fragment = dialogDeleteBookmarkFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
