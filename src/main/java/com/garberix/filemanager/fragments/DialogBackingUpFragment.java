/*
 * Shows a non-cancellable progress dialog for one backup, identified by the id in its arguments.
 * While resumed, it listens on the EventBus at priority 100 for BackupService events. Matching
 * update events show the current file name; matching error or finish events clear the backup
 * notification and close the dialog. "Run in background" only stops listening, and "Cancel" also
 * posts EventCanceledByUser. Pausing unregisters the dialog and dismisses it.
 */
package com.garberix.filemanager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garberix.filemanager.R;
import com.garberix.filemanager.services.BackupService;
import com.garberix.filemanager.utils.Tools;

import de.greenrobot.event.EventBus;

/**
 * Shows backing up progress as dialog with a message
 */
public class DialogBackingUpFragment extends DialogFragment {

    TextView messageView;

    public static DialogBackingUpFragment newInstance(String id) {
        DialogBackingUpFragment myFragment = new DialogBackingUpFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        myFragment.setArguments(args);
        return myFragment;
    }

    public void onResume() {
        super.onResume();
        // Priority 100 delivers events here before lower-priority subscribers, which lets the
        // error and finish handlers cancel further delivery for this backup.
        EventBus.getDefault().register(this, 100);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Disabling cancel on the fragment blocks back-press and outside-touch dismissal; the
        // builder flag alone is not enough because DialogFragment controls cancelability.
        setCancelable(false);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_create_archive, null);
        messageView = (TextView) v.findViewById(R.id.filename);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.backingup)
                .setView(v)
                .setCancelable(false)
                .setPositiveButton(R.string.run_in_background, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int onClick) {
                        EventBus.getDefault().unregister(DialogBackingUpFragment.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int onClick) {
                        EventBus.getDefault().unregister(DialogBackingUpFragment.this);
                        EventBus.getDefault().post(new BackupService.EventCanceledByUser());
                    }
                })
                .create();

        return dialog;
    }

    /**
     * Events for another backup id are ignored; onEvent runs on the posting thread, so the text
     * change is posted to the UI thread.
     */
    public void onEvent(final BackupService.EventUpdate update) {
        if (!TextUtils.equals(update.uid, getArguments().getString("id")))
            return;

        Tools.logMessage("EventUpdate in Dialog");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The try covers the case where the view is gone because the dialog was
                    // dismissed before the runnable ran.
                    messageView.setText(update.fileName);
                } catch (Exception e) {
                }
            }
        });
    }

    public void onEvent(BackupService.EventError e) {
        Tools.logMessage("EventError in Dialog");
        try {
            if (!TextUtils.equals(e.uid, getArguments().getString("id")))
                return;

            ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.string.notification_id_backup);
            // Cancelling delivery keeps lower-priority subscribers from also handling the end of
            // this backup, since the dialog has already reported it.
            EventBus.getDefault().cancelEventDelivery(e);
            dismissAllowingStateLoss();
        } catch (Exception ex) {
        }
    }

    public void onEvent(BackupService.EventFinished event) {
        Tools.logMessage("EventFinished in Dialog");
        try {
            if (!TextUtils.equals(event.uid, getArguments().getString("id")))
                return;

            ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.string.notification_id_backup);
            // Same as the error case: a matching finish clears the notification, stops delivery to
            // lower-priority subscribers and closes the dialog.
            EventBus.getDefault().cancelEventDelivery(event);
            dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with registering in onResume; the dialog is dismissed as well, so it never
        // stays open across a pause.
        EventBus.getDefault().unregister(this);

        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }

}
