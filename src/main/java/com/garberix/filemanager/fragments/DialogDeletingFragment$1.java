package com.garberix.filemanager.fragments;

import android.content.DialogInterface;

import com.garberix.filemanager.services.DeleteService;

import de.greenrobot.event.EventBus;

class DialogDeletingFragment$1 implements DialogInterface.OnClickListener {

    final DialogDeletingFragment fragment;

    DialogDeletingFragment$1(DialogDeletingFragment dialogDeletingFragment) {
        this.fragment = dialogDeletingFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        EventBus.getDefault().unregister(this.fragment);
        // The cancel event carries no uid, so it is not tied to this dialog's request id.
        EventBus.getDefault().post(new DeleteService.EventCanceledByUser());
    }
}
