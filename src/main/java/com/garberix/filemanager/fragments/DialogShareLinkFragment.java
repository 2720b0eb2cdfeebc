/*
 * Gets a share link for one file and passes it to the system share chooser, while a dialog shows
 * the file name. newInstance stores the path and name in the arguments, and onCreateDialog
 * displays the name. onStart starts GetShareLinkTask, which resolves the path in the background
 * and calls shareLink on the main thread. shareLink opens the chooser or shows a failure toast,
 * then dismisses the dialog.
 */
package com.garberix.filemanager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garberix.filemanager.R;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Prefs;

public class DialogShareLinkFragment extends DialogFragment implements DialogInterface.OnCancelListener {

    private View dialogView;
    private String filePath;
    private TextView nameView;



    /**
     * Path and name both go into the arguments; shareLink later reads the name back from them.
     */
    public static DialogShareLinkFragment newInstance(IFile file) {

        DialogShareLinkFragment f  = new DialogShareLinkFragment();

        Bundle updateArgs = new Bundle();
        updateArgs.putString("file", file.getPath());
        updateArgs.putString("name", file.getName());
        f.setArguments(updateArgs);
        return f;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.filePath =  getArguments().getString("file");
        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_share_link, null);
        nameView = (TextView)dialogView.findViewById(R.id.filename);
        nameView.setText(getArguments().getString("name"));

        AlertDialog alertdialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.getting_share_link)
                .setView(dialogView)

                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // NOP
                    }
                }).create();


        return alertdialog;
    }

    static class GetShareLinkTask extends AsyncTask<String, Void, String> {

        final DialogShareLinkFragment owner;

        GetShareLinkTask(DialogShareLinkFragment owner) {
            this.owner = owner;
        }

        @Override
        protected String doInBackground(String... params) {
            // null stands for any failure while resolving the file or fetching its link.
            String url = null;
            try {
                IFile file = IFile.fromPath(params[0]);
                url = file.getShareLink(owner.getActivity());


            } catch (Exception e) {

            }
            return url;
        }

        @Override
        protected void onPostExecute(String url) {
            shareLink(url);
        }

        protected void shareLink(String url) {
            try {
                // Nothing is shared once the activity is finishing, but the dismissal below still
                // runs.
                if(owner.getActivity().isFinishing()) return;
                // A null or empty url gets the toast instead of the chooser.
                if (!TextUtils.isEmpty(url)) {
                    Intent i = new Intent(android.content.Intent.ACTION_SEND);
                    i.setType("text/plain");
                    // The text is the file name, a newline, then the link; the footer line and
                    // store link may follow.
                    String shareText = owner.getArguments().getString("name") + "\n" + url;
                    // The footer is added only when Prefs.isShareSignatureDisabled is false.
                    if (!Prefs.isShareSignatureDisabled(owner.getActivity())) {
                        shareText += "\n\n"+owner.getActivity().getString(R.string.share_link_footer) +
                                "\nhttps://play.google.com/store/apps/details?id=com.garberix.filemanager";
                    }
                    i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                    owner.getActivity().startActivity(Intent.createChooser(i, owner.getActivity().getString(R.string.copy_link_to_clipboard)));
                } else {
                    Toast.makeText(owner.getActivity(), R.string.could_not_get_details_of_file, Toast.LENGTH_SHORT).show();
                }


            } catch (Exception e) {

            }
            // Kept in its own try so the dialog is dismissed even when sharing threw.
            try{
                owner.dismissAllowingStateLoss();
            }
            catch (Exception e){


            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on every start of the fragment, so each start launches a new fetch.
        GetShareLinkTask getShareLinkTask = new GetShareLinkTask(DialogShareLinkFragment.this);
        // From Honeycomb on, execute() runs tasks one after another, so the thread pool executor
        // is used to run this fetch alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getShareLinkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath);
        else
            getShareLinkTask.execute(filePath);
    }
}
