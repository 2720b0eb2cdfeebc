/*
 * Shows progress for a paste job run by PasteService and starts that job.
 * startPasteWithReplacements creates a request ID from the current time, shows the dialog with
 * that ID in its arguments and starts the service with the same ID in Intent.EXTRA_UID. While
 * resumed, the dialog is registered on the EventBus and handles only events whose requestId
 * matches. Update events refresh the title, size text and progress bar; error and finished events
 * cancel the notification, consume the event and dismiss the dialog. The buttons and onPause
 * unregister it, and onPause also dismisses it.
 */
package com.garberix.filemanager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garberix.filemanager.CleanApp;
import com.garberix.filemanager.R;
import com.garberix.filemanager.services.PasteService;
import com.garberix.filemanager.utils.Tools;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class DialogUploadingFileFragment extends DialogFragment implements
        DialogInterface.OnCancelListener {

    /**
     * The request ID is kept in the arguments so the event handlers can ignore events for other
     * paste jobs.
     */
    public static DialogUploadingFileFragment newInstance(Fragment parent,
            String requestID) {
        DialogUploadingFileFragment f = new DialogUploadingFileFragment();
        f.setTargetFragment(parent, 0);
        Bundle args = new Bundle();
        args.putString("id", requestID);
        f.setArguments(args);

        return f;
    }

    public static void startPaste(FragmentActivity activity,
            ArrayList<String> paths, String filedestination, boolean isCut, Fragment parent) {
        startPasteWithReplacements(activity, paths, null, filedestination,
                isCut, parent);
    }

    public static void startPasteWithReplacements(FragmentActivity activity,
            ArrayList<String> paths, ArrayList<String> replacePaths,
            String filedestination, boolean isCut, Fragment parent) {
        // Built from the current time in milliseconds and given to both the dialog and the service
        // intent, which is what links the two.
        String requestID = "pasteReceiver" + System.currentTimeMillis() + "";
        DialogUploadingFileFragment fileOperationDialog = DialogUploadingFileFragment
                .newInstance(parent, requestID);
        // The dialog only receives events after its onResume registers it, so events posted before
        // that are not seen by it.
        fileOperationDialog.show(activity.getSupportFragmentManager(),
                "uploading_file_dialog");

        CleanApp app = (CleanApp) activity.getApplicationContext();

        Intent intent = new Intent(app, PasteService.class);
        // The files and the cut flag sent to PasteService come from the application's clipboard
        // state.
        intent.putExtra("com.garberix.filemanager.services.EXTRA_FILES",
                app.getClipboardFiles());
        // The replace list is added only when non-null and non-empty, so in those cases the intent
        // carries no such extra.
        if (replacePaths != null && replacePaths.size() > 0)
            intent.putExtra("com.garberix.filemanager.services.PasteService.EXTRA_FILES_TO_REPLACE", replacePaths);
        intent.putExtra("com.garberix.filemanager.services.EXTRA_DESTINATION_FOLDER",
                filedestination);
        intent.putExtra("com.garberix.filemanager.services.PasteService.EXTRA_IS_CUT", app.isCut());
        intent.putExtra(Intent.EXTRA_UID, requestID);
        app.startService(intent);
    }

    private View dialogView;
    ProgressBar progressBar;
    TextView fileNameView;
    TextView progressTextView;

    public DialogUploadingFileFragment() {
        // needed for dialog fragment
    }

    @Override
    public void onResume() {
        super.onResume();
        // Priority 100 makes these handlers run before lower-priority subscribers, which lets them
        // stop further delivery with cancelEventDelivery.
        EventBus.getDefault().register(this, 100);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogView = LayoutInflater.from(getActivity()).inflate(
                2130903094, null);
        progressBar = (ProgressBar) dialogView
                .findViewById(R.id.progressbar);
        // setSaveFromParentEnabled exists from Honeycomb on; it leaves the progress bar out of its
        // parent's state save and restore.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            progressBar.setSaveFromParentEnabled(false);
        fileNameView = (TextView) dialogView
                .findViewById(R.id.text_file_name);
        progressTextView = (TextView) dialogView
                .findViewById(R.id.text);

        boolean moving = ((CleanApp) getActivity()
                .getApplicationContext()).isCut();
        // The title resource depends on whether the app's clipboard operation is a cut.
        int title = moving ? 2131165421 : 2131165387;
        AlertDialog fileOperationDialog = new AlertDialog.Builder(
                getActivity()).setTitle(title).setView(dialogView)
                .setPositiveButton(2131165283,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // This button only unsubscribes before the default dismiss; it
                                // sends nothing to the service.
                                EventBus.getDefault().unregister(DialogUploadingFileFragment.this);
                            }
                        })
                .setNegativeButton(2131165346,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Unsubscribes first, then posts EventCanceledByUser on the bus.
                                EventBus.getDefault().unregister(DialogUploadingFileFragment.this);

                                EventBus.getDefault().post(new PasteService.EventCanceledByUser());
                            }
                        })
                .setCancelable(false)
                .create();
        // DialogFragment applies its own cancelable flag to the dialog, so the builder's setting
        // alone would not block cancelling with the back key.
        setCancelable(false);
        // Zero spacing lets the custom view fill the dialog without the default padding.
        fileOperationDialog.setView(dialogView, 0, 0, 0, 0);

        return fileOperationDialog;
    }

    public void onEvent(final PasteService.EventUpdate event) {
        // Events for other request IDs are ignored. EventBus calls onEvent on the posting thread,
        // so the view updates are moved to the UI thread.
        if (TextUtils.equals(event.requestId, getArguments().getString("id"))) {
            Tools.logMessage( "EventUpdate in Dialog");
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Any exception during the update is swallowed, so an update that arrives
                    // after the dialog is gone is simply dropped.
                    try {
                        // The file counter is 1-based: fileIndex 0 with totalFiles 3 passes 1 and
                        // 3 to the title format.
                        String title = getString(event.titleResId,
                                event.fileIndex + 1, event.totalFiles);
                        String totalSize;
                        // A total size of zero or less shows a fixed string instead of a formatted
                        // size.
                        if (event.totalSize > 0)
                            totalSize = Tools.formatFileSize(
                                    event.totalSize, false);
                        else
                            totalSize = getString(2131165538);
                        String howMuchText = getString(
                                2131165448,
                                Tools.formatFileSize(
                                        event.uploadedSize, false),
                                totalSize);

                        getDialog().setTitle(title);
                        progressTextView.setText(howMuchText);
                        fileNameView.setText(event.fileName);
                        // Switches the bar to a determinate 0–100 scale; event.percent is used
                        // unchanged.
                        progressBar.setIndeterminate(false);
                        progressBar.setMax(100);
                        progressBar.setProgress(event.percent);
                    } catch (Exception e) {

                    }

                }
            });
        }
    }

    /**
     * Unlike EventUpdate, the ID check is inside the try, so a null activity or missing arguments
     * are swallowed here too.
     */
    public void onEvent(final PasteService.EventError event) {
        Tools.logMessage( "EventError in Dialog");
        try {
            if (TextUtils.equals(event.requestId, getArguments().getString("id"))) {
                NotificationManager notificationManager = (NotificationManager) getActivity()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(2131165564);
                // Consumes the event so lower-priority subscribers don't receive it; any exception
                // from this call is swallowed with the rest.
                EventBus.getDefault().cancelEventDelivery(event);
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Handled the same way as an error: notification cancelled, event consumed, dialog dismissed.
     */
    public void onEvent(final PasteService.EventFinished event) {
        Tools.logMessage("EventFinished in Dialog");
        try {
            if (TextUtils.equals(event.requestId, getArguments().getString("id"))) {
                NotificationManager notificationManager = (NotificationManager) getActivity()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(2131165564);
                EventBus.getDefault().cancelEventDelivery(event);
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register in onResume; once unregistered, later events for this request go
        // only to other subscribers, and the dialog is dismissed so it doesn't outlive the paused
        // screen.
        EventBus.getDefault().unregister(DialogUploadingFileFragment.this);
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {

        }
    }
}
