/*
 * Shows a progress dialog for one deletion job, picked out by the id argument, and drives it from
 * DeleteService events on the default EventBus. The fragment listens only between onResume and
 * onPause, and onPause also closes the dialog. A matching update shows the current file name on
 * the UI thread. A matching error or finish event cancels the notification, keeps the event from
 * lower-priority subscribers and closes the dialog. The negative button posts a cancel-by-user
 * event after unsubscribing; the positive one only unsubscribes.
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
import com.garberix.filemanager.services.DeleteService;
import com.garberix.filemanager.utils.Tools;

import de.greenrobot.event.EventBus;

public class DialogDeletingFragment extends DialogFragment {
    TextView messageView;

    /**
     * The id is kept in the arguments Bundle and compared with each event's uid; events for other
     * jobs are ignored.
     */
    public static DialogDeletingFragment newInstance(String id) {
        DialogDeletingFragment dialogDeletingFragment = new DialogDeletingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        dialogDeletingFragment.setArguments(bundle);
        return dialogDeletingFragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Adds nothing to the default behaviour of the superclass.
        super.onCreate(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Priority 100 runs these handlers before default-priority subscribers, which is what
        // makes cancelEventDelivery below effective against them.
        EventBus.getDefault().register(this, 100);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // Together with the builder's setCancelable(false), this leaves only the buttons and
        // matching events able to close the dialog.
        setCancelable(false);
        View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_progress, null);
        this.messageView = (TextView) inflate.findViewById(R.id.dialog_progress_message);
        // The title and positive label are raw string resource ids.
        return new AlertDialog.Builder(getActivity()).setTitle(2131165401).setView(inflate).setCancelable(false).setPositiveButton(2131165283, new BackgroundClickListener(this)).setNegativeButton(R.string.cancel, new CancelClickListener(this)).create();
    }

    public void onEvent(DeleteService.EventUpdate eventUpdate) {
        if (TextUtils.equals(eventUpdate.uid, getArguments().getString("id"))) {
            Tools.logMessage("EventUpdate in Dialog");
            // onEvent runs on the posting thread, so the text change is handed to the UI thread.
            // There is no try here, unlike the error and finish handlers.
            getActivity().runOnUiThread(new UpdateMessageRunnable(this, eventUpdate));
        }
    }

    public void onEvent(DeleteService.EventError eventError) {
        Tools.logMessage("EventError in Dialog");
        try {
            // Any exception, such as a null activity after detach, is swallowed; delivery then
            // goes on and the dialog stays.
            if (TextUtils.equals(eventError.uid, getArguments().getString("id"))) {
                ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2131165560);
                // Lower-priority subscribers never see this event; this must run inside a
                // posting-thread handler.
                EventBus.getDefault().cancelEventDelivery(eventError);
                // dismissAllowingStateLoss avoids the exception dismiss() throws after instance
                // state is saved.
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same steps as the error handler, for the finished event type.
     */
    public void onEvent(DeleteService.EventFinished eventFinished) {
        Tools.logMessage("EventFinished in Dialog");
        try {
            if (TextUtils.equals(eventFinished.uid, getArguments().getString("id"))) {
                ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2131165560);
                EventBus.getDefault().cancelEventDelivery(eventFinished);
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with register in onResume; a pause closes the dialog instead of
        // keeping it.
        EventBus.getDefault().unregister(this);
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    static class CancelClickListener implements DialogInterface.OnClickListener {

        final DialogDeletingFragment fragment;

        CancelClickListener(DialogDeletingFragment dialogDeletingFragment) {
            this.fragment = dialogDeletingFragment;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Unregistering first means this fragment does not react to whatever the cancellation
            // posts. The cancel event carries no id.
            EventBus.getDefault().unregister(this.fragment);
            EventBus.getDefault().post(new DeleteService.EventCanceledByUser());
        }
    }

    static class BackgroundClickListener implements DialogInterface.OnClickListener {

        final DialogDeletingFragment fragment;

        BackgroundClickListener(DialogDeletingFragment dialogDeletingFragment) {
            this.fragment = dialogDeletingFragment;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Nothing is posted, so the deletion continues while the dialog closes.
            EventBus.getDefault().unregister(this.fragment);
        }
    }

    static class UpdateMessageRunnable implements Runnable {

        final DeleteService.EventUpdate update;

        final DialogDeletingFragment fragment;

        UpdateMessageRunnable(DialogDeletingFragment dialogDeletingFragment, DeleteService.EventUpdate eventUpdate) {
            this.fragment = dialogDeletingFragment;
            this.update = eventUpdate;
        }

        @Override
        public void run() {
            try {
                // Shows the update's fileName; a null messageView before onCreateDialog is caught
                // and ignored.
                this.fragment.messageView.setText(this.update.fileName);
            } catch (Exception e) {
            }
        }
    }
}
