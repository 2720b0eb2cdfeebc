/*
 * Shows a rename dialog for one file, whose path comes from the arguments, and does the rename off
 * the main thread. onCreateDialog builds the dialog and starts FileDetailsTask, which loads the
 * IFile in the background, stores it in the shared file field, shows the name field with the name
 * preselected and enables OK. onStart replaces the OK listener so a click runs FileRenameTask
 * instead of closing the dialog. That task hides the field behind the progress bar, renames the
 * stored file, refreshes the target list fragment, starts RenameService for local files and
 * dismisses. The rename reads the file field, so it depends on the details task having finished.
 */
package com.garberix.filemanager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.garberix.filemanager.R;
import com.garberix.filemanager.services.RenameService;
import com.garberix.filemanager.storage.IFile;

import java.io.File;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.io.FilenameUtils;

public class DialogRenameFragment extends DialogFragment implements DialogInterface.OnCancelListener {

    private View dialogView;
    /**
     * These fields are package-private because the static nested tasks read and write them through
     * their owner reference.
     */
    EditText nameEdit;
    ProgressBar progressBar;
    Button positiveButton;
    /**
     * Set only by FileDetailsTask on success; FileRenameTask renames this same object.
     */
    IFile file;



    /**
     * Only the path goes into the arguments, so the dialog can be rebuilt from its Bundle. The
     * owner is kept as target fragment so the rename task can refresh its list afterwards.
     */
    public static DialogRenameFragment newInstance(AbstractFilesListFragment owner,
                                                   IFile file) {

        DialogRenameFragment f  = new DialogRenameFragment();

        f.setTargetFragment(owner, 0);

        Bundle updateArgs = new Bundle();
        updateArgs.putString("file", file.getPath());
        f.setArguments(updateArgs);
        return f;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String thisFile =  getArguments().getString("file");

        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_rename, null);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.itemprogressBar);
        nameEdit = (EditText)dialogView.findViewById(R.id.name);


        // The title starts as the busy caption; the details task replaces it with a file or folder
        // caption.
        AlertDialog alertdialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.running_background)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Install button click handler in onStart() method to avoid
                        // The dialog being auto-dismissed upon click
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // NOP
                    }
                }).create();
        // Keeps the keyboard up so the name can be typed as soon as the field appears.
        alertdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        try {
            // If the executor refuses the task, it is ignored and no file is loaded for this
            // dialog.
            new FileDetailsTask(this).execute(thisFile);
        }catch (RejectedExecutionException e){
            // nothing we can do
        }

        return alertdialog;
    }
    /**
     * RenameService gets the two paths as string extras, not the IFile objects.
     */
    private void startRenameService(IFile oldfile, IFile newfile) {

        Intent rename = new Intent(getActivity(), RenameService.class);

        rename.putExtra("com.garberix.filemanager.services.EXTRA_FILE", oldfile.getPath());
        rename.putExtra("com.garberix.filemanager.services.EXTRA_FILE_NEW", newfile.getPath());



        getActivity().startService(rename);


    }

    /**
     * Static, so it keeps only the explicit owner reference and not a hidden outer one.
     */
    static class FileDetailsTask extends AsyncTask<String, Void, IFile> {

        final DialogRenameFragment owner;

        FileDetailsTask(DialogRenameFragment owner) {
            this.owner = owner;
        }

        @Override
        protected IFile doInBackground(String... params) {
            IFile file;
            try {
                // Any failure while resolving or refreshing gives null, which onPostExecute treats
                // as details unavailable.
                file = IFile.fromPath(params[0]);
                file.refresh(owner.getActivity());
            } catch (Exception e) {
                file = null;
            }
            return file;
        }

        @Override
        protected void onPostExecute(IFile file) {
            try {
                if (file != null) {
                    owner.file = file;
                    owner.nameEdit.setVisibility(View.VISIBLE);
                    owner.progressBar.setVisibility(View.GONE);


                    owner.nameEdit.setText(file.getName());
                    // A folder gets its whole name selected, a file only its base name: for
                    // "report.pdf" getBaseName gives "report", so characters 0 to 6 are selected
                    // and typing keeps ".pdf".
                    if (file.isDirectory()) {
                        owner.getDialog().setTitle(R.string.pref_show_directory_summary);
                        owner.nameEdit.setSelection(0, file.getName().length());
                    } else {
                        owner.getDialog().setTitle(R.string.pref_show_file_summary);
                        String baseName = FilenameUtils.getBaseName(file.getName());
                        owner.nameEdit.setSelection(0, baseName.length());
                    }
                    owner.nameEdit.requestFocus();


                    // positiveButton is set only in onStart, which may not have run yet; if it
                    // has, this re-enables the button onStart disabled while the field was hidden.
                    if (owner.positiveButton != null)
                        owner.positiveButton.setEnabled(true);
                } else {
                    Toast.makeText(owner.getActivity(),
                            R.string.could_not_get_details_of_file,
                            Toast.LENGTH_LONG).show();
                    // dismissAllowingStateLoss still works after the activity has saved its state.
                    owner.dismissAllowingStateLoss();
                }

            } catch (Exception e) {
                // Any error while updating the views gets the same toast and dismissal; if even
                // that throws, nothing more is done.
                try {
                    Toast.makeText(owner.getActivity(),
                            R.string.could_not_get_details_of_file,
                            Toast.LENGTH_LONG).show();
                    owner.dismissAllowingStateLoss();
                } catch (Exception e1) {
                    // activity gone. do nothing
                }
            }
        }
    }

    /**
     * Renames owner.file to newName in the background, then refreshes the list and notifies
     * RenameService.
     */
    static class FileRenameTask extends AsyncTask<Void, Void, IFile> {

        final DialogRenameFragment owner;
        private String newName;

        public FileRenameTask(final DialogRenameFragment owner, final String newName) {

            this.owner = owner;
            this.newName = newName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the busy state and disables OK so a second click cannot start another rename.
            owner.getDialog().setTitle(R.string.running_background);
            owner.positiveButton.setEnabled(false);

            owner.nameEdit.setVisibility(View.GONE);
            owner.progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected IFile doInBackground(Void... parameters) {
            IFile newfile = null;

            try {
                // rename acts on the loaded IFile itself; a true result returns that object, while
                // false or an exception returns null.
                if (owner.file.rename(owner.getActivity(), newName)) {
                    newfile = owner.file;
                }
            } catch (Exception e) {
            }

            return newfile;
        }

        @Override
        protected void onPostExecute(IFile result) {

        handleRenamed(result);
        }

        protected void handleRenamed(IFile result){
            try {
                if (result != null) {

                    // For example, "/sdcard/docs/a.txt" gives "/sdcard/docs", so renaming to
                    // "b.txt" yields "/sdcard/docs/b.txt".
                    String path = FilenameUtils.getFullPathNoEndSeparator(result.getPath());
                    // The new path is the old path's folder (getFullPathNoEndSeparator), joined to
                    // newName with the platform separator.
                    IFile newfile = IFile.fromPath(path + File.separator + newName);
                    // notify the parent only if it is alive
                    if (owner.getTargetFragment() != null
                            && !owner.getTargetFragment().isRemoving()
                            && owner.getTargetFragment() instanceof AbstractFilesListFragment) {
                        AbstractFilesListFragment of = ((AbstractFilesListFragment) owner.getTargetFragment());
                        of.refreshAfterFileAction(result);
                    }
                    // The service is started only for local files.
                    if(result.isLocal())
                        owner.startRenameService(result, newfile);
                } else {
                    Toast.makeText(owner.getActivity(),
                            R.string.could_not_rename,
                            Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
            }
            // Runs on every outcome: success, the failure toast or a caught exception.
            owner.dismissAllowingStateLoss();
        }
    }


    /**
     * The buttons exist only once the dialog is shown, so the listener is replaced here. The
     * builder's listener would close the dialog on any click.
     */
    @Override
    public void onStart() {
        super.onStart();

        // override default onClickListener for the positive button
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            if (nameEdit.getVisibility() == View.GONE)
                positiveButton.setEnabled(false);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Blank or whitespace-only input shows a toast and closes without renaming.
                    // Otherwise the trimmed name, e.g. " b.txt " becoming "b.txt", is passed to
                    // FileRenameTask.
                    String name = nameEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        Toast.makeText(getActivity(), R.string.please_give_folder_name, Toast.LENGTH_SHORT).show();
                        dismiss();
                    } else {
                        new FileRenameTask(DialogRenameFragment.this, name).execute();
                    }
                }
            });
        }
    }

    /**
     * The dialog is closed whenever the fragment pauses; any error from dismissing is ignored.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {

        }
    }
}
