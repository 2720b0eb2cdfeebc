/*
 * Asks for confirmation before backing up the apps passed to newInstance. OK ends the selection in
 * the target InstalledAppsFragment if it is still added, then starts the backup through
 * Tools.startBackup. The negative button does nothing.
 */
package com.garberix.filemanager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.garberix.filemanager.R;
import com.garberix.filemanager.utils.Tools;

import java.util.ArrayList;

/**
 * Asks whether the selected apps should be backed up
 */
public class DialogBackupFragment extends DialogFragment implements DialogInterface.OnCancelListener {

    static DialogBackupFragment newInstance(InstalledAppsFragment target, ArrayList<ApplicationInfo> apps) {
        DialogBackupFragment myFragment = new DialogBackupFragment();
        myFragment.setTargetFragment(target, 0);
        Bundle args = new Bundle();
        // The apps are stored as parcelables in the arguments so the list survives re-creation of
        // the dialog.
        args.putParcelableArrayList("apps", apps);
        myFragment.setArguments(args);
        return myFragment;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<ApplicationInfo> apps = getArguments().getParcelableArrayList("apps");

        // One app gets the single question; otherwise the count is formatted in, so 3 apps give
        // backup_question with "3".
        String message = apps.size() == 1 ? getString(R.string.backup_question_single) :
                getString(R.string.backup_question, "" + apps.size());

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int onClick) {
                        // After re-creation the target may be detached or missing, so it is
                        // checked before the cast.
                        if (getTargetFragment() != null && getTargetFragment().isAdded() && getTargetFragment() instanceof InstalledAppsFragment)
                            ((InstalledAppsFragment) getTargetFragment()).finishSelection();

                        // The backup starts whether or not the selection could be ended.
                        Tools.startBackup(getActivity(), apps);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .create();

        return dialog;
    }

}
