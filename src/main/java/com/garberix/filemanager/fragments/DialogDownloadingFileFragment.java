/*
 * Shows a progress dialog for one download, identified by the uid passed to newInstance, and
 * drives it from DownloadService events on the default EventBus. The fragment subscribes while
 * resumed and unsubscribes on pause or when either button is pressed, so it only sees events
 * between onResume and onPause. Update events for its uid switch the bar from indeterminate to a
 * percentage and fill in the name and size fields. Error and finished events for that uid cancel a
 * fixed notification, stop the event from reaching other subscribers and close the dialog; a
 * finished event first shares, sets as wallpaper or opens the downloaded files.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garberix.filemanager.R;
import com.garberix.filemanager.services.DownloadService;
import com.garberix.filemanager.services.SetWallpaperService;
import com.garberix.filemanager.storage.FileTools;
import com.garberix.filemanager.utils.Tools;

import de.greenrobot.event.EventBus;

public class DialogDownloadingFileFragment extends DialogFragment implements DialogInterface.OnCancelListener {


    private View contentView;
    ProgressBar progressBar;
    TextView nameText;
    TextView sizeText;


    public DialogDownloadingFileFragment() {
    }

    /**
     * The uid is stored under "id", and every handler compares incoming event uids against it with
     * TextUtils.equals, so a null uid matches only events whose uid is also null.
     */
    public static DialogDownloadingFileFragment newInstance(String uid) {
        DialogDownloadingFileFragment dlg = new DialogDownloadingFileFragment();
        Bundle args = new Bundle();
        args.putString("id", uid);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Kept in a field because onCreateDialog passes it to setView a second time once the
        // dialog exists.
        contentView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_downloading_file, null, false);

        progressBar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
        // Stops the bar from restoring its own state along with the parent hierarchy; the call
        // exists only from API 11 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            progressBar.setSaveFromParentEnabled(false);
        // The bar stays indeterminate until the first matching update arrives. A max of 100 lets
        // event.percent be set directly.
        progressBar.setIndeterminate(true);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        nameText = (TextView) contentView.findViewById(R.id.file_name);
        sizeText = (TextView) contentView.findViewById(R.id.file_size);

        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.downloading_file)
                .setView(contentView)
                .setPositiveButton(R.string.in_background, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "In background" only unsubscribes; the download keeps running and the
                        // button's default handling closes the dialog.
                        EventBus.getDefault().unregister(DialogDownloadingFileFragment.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unsubscribing before the cancel request is posted means any later event
                        // is no longer handled by this dialog.
                        EventBus.getDefault().unregister(DialogDownloadingFileFragment.this);
                        EventBus.getDefault().post(new DownloadService.EventCanceledByUser());
                    }
                }).create();

        // The four zeros set the spacing around the custom view to nothing.
        dlg.setView(contentView, 0, 0, 0, 0);

        return dlg;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Priority 100 puts this dialog ahead of lower-priority subscribers, which is what lets
        // the handlers below withhold error and finished events from them with
        // cancelEventDelivery.
        EventBus.getDefault().register(this, 100);
    }

    public void onEvent(final DownloadService.EventUpdate event) {

        if (!TextUtils.equals(event.uid, getArguments().getString("id"))) {
            return;
        }

        Tools.logMessage("EventUpdate in Dialog: " + event.uid);

        // EventBus calls onEvent on the posting thread, which need not be the UI thread, so all
        // view changes are posted to it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Exceptions here are dropped, for instance when the dialog has already been
                // dismissed before the runnable runs.
                try {

                    // event.index is zero-based, so index 0 of total 3 is shown as file 1 of 3.
                    String title = getString(R.string.downloading_number_file,
                            event.index + 1, event.total);

                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(event.percent);
                    String text = getString(R.string.downloaded_bytes,
                            Tools.formatFileSize(event.bytesDone, false),
                            Tools.formatFileSize(event.bytesTotal, false));
                    sizeText.setText(text);
                    nameText.setText(event.sourcePath);

                    getDialog().setTitle(title);
                } catch (Exception e) {
                }
            }
        });
    }

    public void onEvent(DownloadService.EventError event) {
        Tools.logMessage("EventError in Dialog");
        // The toast and the cleanup sit in separate try blocks, so a failing toast still lets the
        // notification be cancelled and the dialog closed.
        try {
            if (TextUtils.equals(event.uid, getArguments().getString("id")))
                Toast.makeText(getActivity(), R.string.cannot_download_file, Toast.LENGTH_LONG).show();

        } catch (Exception e) {
        }
        try {
            if (TextUtils.equals(event.uid, getArguments().getString("id"))) {
                NotificationManager notificator = (NotificationManager) getActivity()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificator.cancel(2131165561);
                // Cancelling delivery stops lower-priority subscribers from also reacting to this
                // error; EventBus allows this only from a handler running on the posting thread.
                EventBus.getDefault().cancelEventDelivery(event);
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
        }
    }

    public void onEvent(DownloadService.EventFinished event) {
        Tools.logMessage("EventFinished in Dialog");

        try {
            // A finished event with no files skips the action step but still reaches the cleanup
            // block below.
            if (TextUtils.equals(event.uid, getArguments().getString("id"))
                    && event.files != null && event.files.size() > 0) {

                // event.intent picks the action. "share" shares one file or several. "wallpaper"
                // passes the first file's path to SetWallpaperService. "other_apps" opens the
                // first file directly. Any other value opens it with the destination folder.
                if ("share".equals(event.intent)) {
                    if (event.files.size() == 1) {
                        Tools.shareFile(event.files.get(0), getActivity());
                    } else {
                        Tools.shareFiles(event.files, getActivity());
                    }
                } else if ("wallpaper".equals(event.intent)) {
                    Intent intent = new Intent(getActivity(), SetWallpaperService.class);
                    intent.putExtra("com.garberix.filemanager.services.EXTRA_FILE", event.files.get(0).getPath());
                    getActivity().startService(intent);
                } else if ("other_apps".equals(event.intent)) {
                    FileTools.openFileDirectly(event.files.get(0), getActivity());
                } else {
                    FileTools.openFile(event.files.get(0), getActivity(),
                            event.destinationFolder);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This is a separate try block, so an action that throws still leads to the notification
        // being cancelled and the dialog dismissed.
        try {
            if (TextUtils.equals(event.uid, getArguments().getString("id"))) {
                NotificationManager notificator = (NotificationManager) getActivity()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificator.cancel(2131165561);
                EventBus.getDefault().cancelEventDelivery(event);
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribing and dismissing on pause means the dialog does not outlive its activity's
        // foreground state; a paused download is then no longer tracked here.
        EventBus.getDefault().unregister(this);
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {

        }
    }
}
