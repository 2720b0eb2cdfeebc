package com.garberix.filemanager.fragments;

import android.content.DialogInterface;

class DialogDeleteBookmarkFragment$2 implements DialogInterface.OnClickListener {

    final String path;

    final DialogDeleteBookmarkFragment fragment;

    DialogDeleteBookmarkFragment$2(DialogDeleteBookmarkFragment dialogDeleteBookmarkFragment, String path) {
        this.fragment = dialogDeleteBookmarkFragment;
        this.path = path;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The path was captured when the dialog was built, so a deleted bookmark is the one that
        // was shown.
        this.fragment.deleteBookmark(this.path);
    }
}
