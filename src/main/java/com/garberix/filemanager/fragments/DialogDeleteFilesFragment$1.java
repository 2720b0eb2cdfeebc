package com.garberix.filemanager.fragments;

import android.content.DialogInterface;

class DialogDeleteFilesFragment$1 implements DialogInterface.OnClickListener {

    final DialogDeleteFilesFragment fragment;

    DialogDeleteFilesFragment$1(DialogDeleteFilesFragment dialogDeleteFilesFragment) {
        this.fragment = dialogDeleteFilesFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
