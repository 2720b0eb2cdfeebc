package com.garberix.filemanager.fragments;

import com.garberix.filemanager.services.FolderService;

class DialogCreatingFolderFragment$3 implements Runnable {

    final FolderService.EventUpdate update;

    final DialogCreatingFolderFragment fragment;

    DialogCreatingFolderFragment$3(DialogCreatingFolderFragment dialogCreatingFolderFragment, FolderService.EventUpdate eventUpdate) {
        this.fragment = dialogCreatingFolderFragment;
        this.update = eventUpdate;
    }

    @Override
    public void run() {
        try {
            // Shows the update's folder name, not its path. messageView is null until onCreateDialog has
            // run, and that case is ignored.
            this.fragment.messageView.setText(this.update.folderName);
        } catch (Exception e) {
        }
    }
}
