/*
 * Shows a "what's new" dialog with an OK button and the app count that was passed to newInstance.
 */
package com.garberix.filemanager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garberix.filemanager.R;

/**
 * Shows a dialog with an information text
 */
public class DialogAppsInfoFragment extends DialogFragment implements DialogInterface.OnCancelListener {

    public static DialogAppsInfoFragment newInstance(int installedAppsSize) {
        DialogAppsInfoFragment myFragment = new DialogAppsInfoFragment();
        Bundle args = new Bundle();
        // The count is stored in the arguments so it survives re-creation of the fragment;
        // onCreateDialog reads it back and uses 0 if it is absent.
        args.putInt("num_apps", installedAppsSize);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int numApps = getArguments().getInt("num_apps", 0);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_apps_info, null);
        TextView messageView = (TextView) v.findViewById(R.id.new_apps_count);
        messageView.setText("" + numApps);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.whats_new)
                .setView(v)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // Setting the view again with zero spacing removes the padding that AlertDialog otherwise
        // puts around a custom view.
        dialog.setView(v, 0, 0, 0, 0);

        return dialog;
    }

}
