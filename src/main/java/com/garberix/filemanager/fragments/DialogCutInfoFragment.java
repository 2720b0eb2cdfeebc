/*
 * Shows a one-button warning about cutting a directory. The OK listener does nothing, so the
 * button only closes the dialog, which AlertDialog does by itself after the click.
 */
package com.garberix.filemanager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.garberix.filemanager.R;

public class DialogCutInfoFragment extends DialogFragment {
    /**
     * No arguments are stored; the dialog's text comes entirely from fixed string resources.
     */
    public static DialogCutInfoFragment newInstance() {
        return new DialogCutInfoFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.warning).setMessage(R.string.cutting_directory_info).setPositiveButton(android.R.string.ok, new OkClickListener(this)).create();
    }

    static class OkClickListener implements DialogInterface.OnClickListener {

        final DialogCutInfoFragment fragment;

        OkClickListener(DialogCutInfoFragment dialogCutInfoFragment) {
            this.fragment = dialogCutInfoFragment;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
        }
    }
}
