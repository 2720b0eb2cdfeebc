package com.garberix.filemanager.fragments;

import android.content.DialogInterface;

/**
 * Cancelling interrupts the size task. Its loop also checks isCancelled between paths.
 */
class DialogFilesInfoFragment$1 implements DialogInterface.OnCancelListener {
    final DialogFilesInfoFragment outerFragment;
    final DialogFilesInfoFragment$FileDetailsTask task;

    DialogFilesInfoFragment$1(DialogFilesInfoFragment fragment, DialogFilesInfoFragment$FileDetailsTask detailsTask) {
        outerFragment = fragment;
        task = detailsTask;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (task != null) task.cancel(true);
    }
}
