package com.garberix.filemanager.fragments;

import com.garberix.filemanager.services.DeleteService;

class DialogDeletingFragment$3 implements Runnable {

    final DeleteService.EventUpdate update;

    final DialogDeletingFragment fragment;

    DialogDeletingFragment$3(DialogDeletingFragment dialogDeletingFragment, DeleteService.EventUpdate eventUpdate) {
        this.fragment = dialogDeletingFragment;
        this.update = eventUpdate;
    }

    @Override
    public void run() {
        try {
            // messageView is null until onCreateDialog has run; that case, and any other failure,
            // is ignored.
            this.fragment.messageView.setText(this.update.fileName);
        } catch (Exception e) {
        }
    }
}
