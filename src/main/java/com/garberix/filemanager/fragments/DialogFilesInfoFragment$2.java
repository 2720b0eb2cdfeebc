package com.garberix.filemanager.fragments;

import android.content.DialogInterface;

/**
 * OK stops the size task too, so a large folder scan does not keep running after the dialog
 * closes.
 */
class DialogFilesInfoFragment$2 implements DialogInterface.OnClickListener {
    final DialogFilesInfoFragment outerFragment;
    final DialogFilesInfoFragment$FileDetailsTask task;

    DialogFilesInfoFragment$2(DialogFilesInfoFragment fragment, DialogFilesInfoFragment$FileDetailsTask detailsTask) {
        outerFragment = fragment;
        task = detailsTask;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (task != null) task.cancel(true);
    }
}
