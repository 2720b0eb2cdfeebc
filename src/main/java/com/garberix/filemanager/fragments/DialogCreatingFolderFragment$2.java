package com.garberix.filemanager.fragments;

import android.content.DialogInterface;

import de.greenrobot.event.EventBus;

class DialogCreatingFolderFragment$2 implements DialogInterface.OnClickListener {

    final DialogCreatingFolderFragment fragment;

    DialogCreatingFolderFragment$2(DialogCreatingFolderFragment dialogCreatingFolderFragment) {
        this.fragment = dialogCreatingFolderFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Posts no cancel event, unlike the negative button. AlertDialog closes itself after the
        // click.
        EventBus.getDefault().unregister(this.fragment);
    }
}
