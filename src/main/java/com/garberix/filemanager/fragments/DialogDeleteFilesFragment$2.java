package com.garberix.filemanager.fragments;

import android.content.DialogInterface;

import com.garberix.filemanager.utils.Tools;

import java.util.ArrayList;

class DialogDeleteFilesFragment$2 implements DialogInterface.OnClickListener {
    final DialogDeleteFilesFragment fragment;
    final ArrayList paths;
    final String destination;

    DialogDeleteFilesFragment$2(DialogDeleteFilesFragment dialogDeleteFilesFragment, ArrayList arrayList, String destination) {
        this.fragment = dialogDeleteFilesFragment;
        this.paths = arrayList;
        this.destination = destination;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Deletion is started first, and then the selection in the target list is ended.
        Tools.startDeletion(this.fragment.getActivity(), this.paths, this.destination);
        // The selection is finished only if the target still exists, is not being removed and is
        // an AbstractFilesListFragment.
        if ((this.fragment.getTargetFragment() != null) && (!this.fragment.getTargetFragment().isRemoving()) && (this.fragment.getTargetFragment() instanceof AbstractFilesListFragment)) {
            ((AbstractFilesListFragment) this.fragment.getTargetFragment()).finishSelection();
        }
    }
}
