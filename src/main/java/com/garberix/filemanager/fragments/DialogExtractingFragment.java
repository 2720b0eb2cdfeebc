/*
 * Shows a progress dialog for one extraction task, identified by the uid given to newInstance, and
 * updates it from ExtractService events on the default EventBus. It subscribes at priority 100
 * while resumed. Update events for its task show the current file name. Error and finished events
 * cancel a fixed notification, stop the event from reaching lower-priority subscribers and close
 * the dialog. The buttons either leave the task running unobserved or post a cancel request.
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
import com.garberix.filemanager.services.ExtractService;
import com.garberix.filemanager.utils.Tools;

import de.greenrobot.event.EventBus;

public class DialogExtractingFragment extends DialogFragment {


    TextView messageText;

    public static DialogExtractingFragment newInstance(String uid) {
        DialogExtractingFragment dlg = new DialogExtractingFragment();
        Bundle args = new Bundle();
        args.putString("id", uid);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Priority 100 lets this dialog receive events before lower-priority subscribers, so the
        // error and finished handlers can withhold those events from them.
        EventBus.getDefault().register(this, 100);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Back and outside touches cannot close the dialog; only the buttons, a pause or a
        // finished or error event do.
        setCancelable(false);

        View contentView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_copy, null, false);

        // The reused layout's file-name view is where the name of the file being extracted
        // appears.
        messageText = (TextView) contentView.findViewById(R.id.file_name);

        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.extracting)
                .setView(contentView)
                .setPositiveButton(R.string.in_background, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().unregister(DialogExtractingFragment.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unsubscribing before the cancel request is posted means events sent
                        // after it are no longer handled here.
                        EventBus.getDefault().unregister(DialogExtractingFragment.this);
                        EventBus.getDefault().post(new ExtractService.EventCanceledByUser());
                    }
                }).setCancelable(false).create();

        return dlg;
    }

    public void onEvent(final ExtractService.EventUpdate event) {

        // Events for other tasks are ignored by comparing taskUid with the stored id.
        if (!TextUtils.equals(event.taskUid, getArguments().getString("id"))) {
            return;
        }

        Tools.logMessage("EventUpdate in Dialog");

        // Handlers are called on the posting thread, so the text change is moved to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    messageText.setText(event.fileName);
                } catch (Exception e) {
                }
            }
        });
    }

    public void onEvent(ExtractService.EventError event) {
        Tools.logMessage("EventError in Dialog");
        try {
            if (TextUtils.equals(event.taskUid, getArguments().getString("id"))) {
                NotificationManager notificator = (NotificationManager) getActivity()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // The cancelled notification id differs from the one used by the download dialog.
                // Both the error and finished handlers then stop further delivery and close the
                // dialog.
                notificator.cancel(2131165562);
                EventBus.getDefault().cancelEventDelivery(event);
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
        }
    }

    public void onEvent(ExtractService.EventFinished event) {
        Tools.logMessage("EventFinished in Dialog");

        try {
            if (TextUtils.equals(event.taskUid, getArguments().getString("id"))) {
                NotificationManager notificator = (NotificationManager) getActivity()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificator.cancel(2131165562);
                EventBus.getDefault().cancelEventDelivery(event);
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribing on pause keeps a paused dialog from receiving events, and it is dismissed
        // at the same time.
        EventBus.getDefault().unregister(this);
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {

        }
    }
}
