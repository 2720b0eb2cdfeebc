/*
 * Prepares the extraction of one archive. It opens a dialog for the archive path and destination
 * folder passed to newInstance, then a background task checks whether the archive reads without a
 * password. Depending on the result, the dialog shows a password field or only a message.
 * onCreateDialog builds the dialog and starts that task, onStart takes over the OK button, and the
 * task's result re-enables OK. Pressing OK hands the file, destination and typed password to
 * Tools.startExtraction. The dialog also closes whenever the fragment pauses.
 */
package com.garberix.filemanager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garberix.filemanager.R;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Tools;

import org.apache.commons.io.FilenameUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipInputStream;

public class DialogExtractZipFragment extends DialogFragment implements DialogInterface.OnCancelListener {


    EditText passwordEdit;
    TextView messageText;
    ProgressBar progressBar;
    private String filePath;
    IFile file;
    String destination;
    Button okButton;

    public DialogExtractZipFragment() {
    }

    /**
     * Only the path goes into the arguments; onCreateDialog rebuilds the IFile with
     * IFile.fromPath, so a recreated fragment needs nothing beyond its arguments.
     */
    public static DialogExtractZipFragment newInstance(IFile file, String destinationFolder) {
        DialogExtractZipFragment dlg = new DialogExtractZipFragment();
        Bundle args = new Bundle();
        args.putString("file", file.getPath());
        args.putString("destination", destinationFolder);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        filePath = getArguments().getString("file");
        destination = getArguments().getString("destination");
        file = IFile.fromPath(filePath);

        View contentView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_password, null, false);

        progressBar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
        passwordEdit = (EditText) contentView.findViewById(R.id.name_edit);
        messageText = (TextView) contentView.findViewById(R.id.message_text);
        messageText.setText(R.string.detecting_encryption);

        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(file.getName())
                .setView(contentView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();

        IsEncryptedTask task = new IsEncryptedTask();
        // From API 11 on, the check runs on the thread pool instead of the default serial
        // executor, so it is not held behind other queued tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath);
        else
            task.execute(filePath);

        return dlg;
    }

    @Override
    public void onStart() {
        super.onStart();

        // DialogFragment.onStart shows the dialog, so after super.onStart the buttons exist and
        // getButton can return them.
        AlertDialog dlg = (AlertDialog) getDialog();
        if (dlg != null) {
            okButton = dlg.getButton(Dialog.BUTTON_POSITIVE);
            // If the password field is hidden at this point, OK stays disabled until showResult
            // enables it.
            if (passwordEdit.getVisibility() == View.GONE) {
                okButton.setEnabled(false);
            }
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String password = passwordEdit.getText().toString().trim();
                    // The trimmed text is only used for the emptiness check; the untrimmed text is
                    // passed on, so " ab " reaches startExtraction with its spaces. A visible but
                    // empty field shows a toast and closes without extracting.
                    if (passwordEdit.getVisibility() == View.VISIBLE && TextUtils.isEmpty(password)) {
                        Toast.makeText(getActivity(), R.string.type_password, Toast.LENGTH_SHORT).show();
                        dismissAllowingStateLoss();
                    } else {
                        Tools.startExtraction(getActivity(), file, destination, passwordEdit.getText().toString());
                        dismissAllowingStateLoss();
                    }
                }
            });
        }
    }

    class IsEncryptedTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... paths) {
            return isEncrypted(paths);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }

        /**
         * Only names ending in ".zip" or whose lowercased extension maps to application/zip are
         * read; every entry is walked with ZipInputStream. Any other file returns false without
         * being opened. The suffix check is case-sensitive, but the mime lookup lowercases the
         * name first.
         */
        protected Boolean isEncrypted(String... paths) {

            ZipInputStream in = null;

            try {

                IFile zipFile = IFile.fromPath(paths[0]);
                zipFile.refresh(getActivity());

                MimeTypeMap myMime = MimeTypeMap.getSingleton();

                String mimeType = myMime.getMimeTypeFromExtension(FilenameUtils.getExtension(zipFile.getName().toLowerCase(Locale.US)));

                if (zipFile.getName().endsWith(".zip") || (mimeType != null && mimeType.equals("application/zip"))) {
                    in = new ZipInputStream(zipFile.openInputStream(getActivity()));

                    // Iterates through the entries
                    while (in.getNextEntry() != null) {
                    }
                }

            } catch (Exception e) {
                // An archive that cannot be read is treated as encrypted
                return true;
            } finally {
                // The stream is closed on every path, including the early return from the catch
                // block, and a failure to close is ignored.
                try {
                    if (in != null)
                        in.close();
                } catch (IOException e) {
                }
            }
            return false;
        }

        /**
         * Runs on the UI thread through onPostExecute. A null result is treated the same as not
         * encrypted.
         */
        protected void showResult(Boolean encrypted) {

            try {
                if (encrypted != null && encrypted) {

                    messageText.setVisibility(View.VISIBLE);
                    passwordEdit.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    passwordEdit.requestFocus();
                } else {
                    messageText.setVisibility(View.VISIBLE);
                    passwordEdit.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }

            // An encrypted archive asks for its password; any other asks where to extract.
            if (encrypted != null && encrypted)
                messageText.setText(R.string.for_unrar_pwd);
            else
                messageText.setText(2131165411);

            // okButton is null until onStart has run, so the button is only re-enabled once it has
            // been captured.
            if (okButton != null)
                okButton.setEnabled(true);
        }
    }

    @Override
    public void onPause() {
        // Pausing closes the dialog, so the check result and any typed password do not survive the
        // activity leaving the foreground.
        super.onPause();
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {

        }
    }
}
