/*
 * Shows a progress dialog for one folder-creation request, picked out by the id argument, and
 * drives it from FolderService events on the default EventBus. The fragment subscribes at priority
 * 100 in onResume and unsubscribes in onPause, which also closes the dialog. A matching update,
 * error or finish event is kept from lower-priority subscribers and cancels the notification. An
 * update shows the folder name on the UI thread, while an error or finish event closes the dialog.
 * The negative button stops listening and posts a cancel-by-user event; the positive one only
 * stops listening.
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
import com.garberix.filemanager.services.FolderService;
import com.garberix.filemanager.utils.Tools;

import de.greenrobot.event.EventBus;

public class DialogCreatingFolderFragment extends DialogFragment {
    TextView messageView;

    /**
     * Events are matched on their requestId against this id; a request with another id leaves the
     * dialog untouched.
     */
    public static DialogCreatingFolderFragment newInstance(String id) {
        DialogCreatingFolderFragment dialogCreatingFolderFragment = new DialogCreatingFolderFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        dialogCreatingFolderFragment.setArguments(bundle);
        return dialogCreatingFolderFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The notification is cancelled on every resume, not only when an event arrives.
        EventBus.getDefault().register(this, 100);
        ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2131165563);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // Together with the builder's setCancelable(false), this means only a button or a matching
        // event can close the dialog. The positive label is a raw string resource id.
        setCancelable(false);
        View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_progress, null);
        this.messageView = (TextView) inflate.findViewById(R.id.dialog_progress_message);
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.creatingfolder).setView(inflate).setCancelable(false).setPositiveButton(2131165283, new BackgroundClickListener(this)).setNegativeButton(R.string.cancel, new CancelClickListener(this)).create();
    }

    public void onEvent(FolderService.EventUpdate eventUpdate) {
        // Unlike the error and finish handlers, this one has no try, so a null activity after
        // detach throws out of the handler.
        if (TextUtils.equals(eventUpdate.requestId, getArguments().getString("id"))) {
            Tools.logMessage("EventUpdate in Dialog");
            // Unlike the compress and delete dialogs, an update here also calls cancelEventDelivery and cancels the
            // notification before the text is shown.
            EventBus.getDefault().cancelEventDelivery(eventUpdate);
            ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2131165563);
            // EventBus runs onEvent on the posting thread, so the view change is handed to the UI
            // thread.
            getActivity().runOnUiThread(new UpdateMessageRunnable(this, eventUpdate));
        }
    }

    public void onEvent(FolderService.EventError eventError) {
        Tools.logMessage("EventError in Dialog");
        try {
            // Any exception is swallowed, and then delivery is not cancelled and the dialog stays
            // open.
            if (TextUtils.equals(eventError.requestId, getArguments().getString("id"))) {
                ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2131165563);
                // Must run before the dialog is dismissed, while still inside this posting-thread
                // handler.
                EventBus.getDefault().cancelEventDelivery(eventError);
                // dismissAllowingStateLoss avoids the exception that dismiss() throws once
                // instance state has been saved.
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Follows the same steps as the error handler; the two differ only in the event type.
     */
    public void onEvent(FolderService.EventFinished eventFinished) {
        Tools.logMessage("EventFinished in Dialog");
        try {
            if (TextUtils.equals(eventFinished.requestId, getArguments().getString("id"))) {
                ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2131165563);
                EventBus.getDefault().cancelEventDelivery(eventFinished);
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // After this, no events reach the fragment until it resumes. The dialog is closed rather
        // than kept across the pause.
        EventBus.getDefault().unregister(this);
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    static class CancelClickListener implements DialogInterface.OnClickListener {

        final DialogCreatingFolderFragment fragment;

        CancelClickListener(DialogCreatingFolderFragment dialogCreatingFolderFragment) {
            this.fragment = dialogCreatingFolderFragment;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // The cancel event carries no request id, so every subscriber to that type receives
            // it. The fragment stops listening before posting.
            EventBus.getDefault().unregister(this.fragment);
            EventBus.getDefault().post(new FolderService.EventCanceledByUser());
        }
    }

    static class BackgroundClickListener implements DialogInterface.OnClickListener {

        final DialogCreatingFolderFragment fragment;

        BackgroundClickListener(DialogCreatingFolderFragment dialogCreatingFolderFragment) {
            this.fragment = dialogCreatingFolderFragment;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Nothing is posted, so the request keeps running while the dialog closes.
            EventBus.getDefault().unregister(this.fragment);
        }
    }

    static class UpdateMessageRunnable implements Runnable {

        final FolderService.EventUpdate update;

        final DialogCreatingFolderFragment fragment;

        UpdateMessageRunnable(DialogCreatingFolderFragment dialogCreatingFolderFragment, FolderService.EventUpdate eventUpdate) {
            this.fragment = dialogCreatingFolderFragment;
            this.update = eventUpdate;
        }

        @Override
        public void run() {
            try {
                // Shows the update's folder name, not its path. messageView is null until onCreateDialog has
                // run, and that case is ignored.
                this.fragment.messageView.setText(this.update.folderName);
            } catch (Exception e) {
            }
        }
    }
}
