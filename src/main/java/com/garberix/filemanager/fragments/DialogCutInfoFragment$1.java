package com.garberix.filemanager.fragments;

import android.content.DialogInterface;

class DialogCutInfoFragment$1 implements DialogInterface.OnClickListener {

    final DialogCutInfoFragment fragment;

    DialogCutInfoFragment$1(DialogCutInfoFragment dialogCutInfoFragment) {
        this.fragment = dialogCutInfoFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
