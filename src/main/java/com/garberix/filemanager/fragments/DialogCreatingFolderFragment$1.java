package com.garberix.filemanager.fragments;

import android.content.DialogInterface;

import com.garberix.filemanager.services.FolderService;

import de.greenrobot.event.EventBus;

class DialogCreatingFolderFragment$1 implements DialogInterface.OnClickListener {

    final DialogCreatingFolderFragment fragment;

    DialogCreatingFolderFragment$1(DialogCreatingFolderFragment dialogCreatingFolderFragment) {
        this.fragment = dialogCreatingFolderFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The cancel event is built without a requestId, so it is not tied to this dialog's
        // request.
        EventBus.getDefault().unregister(this.fragment);
        EventBus.getDefault().post(new FolderService.EventCanceledByUser());
    }
}
