package com.garberix.filemanager.fragments;

import android.content.DialogInterface;

import de.greenrobot.event.EventBus;

class DialogDeletingFragment$2 implements DialogInterface.OnClickListener {

    final DialogDeletingFragment fragment;

    DialogDeletingFragment$2(DialogDeletingFragment dialogDeletingFragment) {
        this.fragment = dialogDeletingFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // No cancel event is posted, unlike the cancel button. AlertDialog closes itself after the
        // click.
        EventBus.getDefault().unregister(this.fragment);
    }
}
