/*
 * Confirms compressing the selected items into a destination. newInstance reduces the selection to
 * paths and counts of directories and files. onCreateDialog picks the question text from those
 * counts. OK passes the paths and destination to Tools.startCompression and then ends the
 * selection in the target list fragment.
 */
package com.garberix.filemanager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.garberix.filemanager.R;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Tools;

import java.util.ArrayList;

/**
 * Asks for confirmation before compressing the selected files
 */
public class DialogCompressFilesFragment extends DialogFragment implements DialogInterface.OnCancelListener {

    /**
     * Only paths and directory/file counts go into the arguments. The destination folder is
     * handed to Tools.startCompression as given.
     */
    static DialogCompressFilesFragment newInstance
            (AbstractFilesListFragment target, ArrayList<IFile> selected, String destination) {
        DialogCompressFilesFragment myFragment = new DialogCompressFilesFragment();
        myFragment.setTargetFragment(target, 0);
        ArrayList<String> paths = new ArrayList<>();
        int dirs = 0;
        int files = 0;
        // Each item counts once, as a directory or a file; for example, 2 folders and 3 files give
        // num_dirs 2 and num_files 3.
        for (IFile file : selected) {
            paths.add(file.getPath());
            if (file.isDirectory()) {
                dirs++;
            } else {
                files++;
            }
        }
        Bundle args = new Bundle();
        args.putInt("num_dirs", dirs);
        args.putInt("num_files", files);
        args.putStringArrayList("paths", paths);
        args.putString("destination", destination);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<String> paths = getArguments().getStringArrayList("paths");
        final String destination = getArguments().getString("destination");

        int files = getArguments().getInt("num_files");
        int dirs = getArguments().getInt("num_dirs");

        String message;

        // With both kinds present, the string is chosen by the counts: files 1 and dirs 3 use
        // compress_dir_files_question with "3", and files 4 and dirs 1 use
        // compress_dirs_file_question with "4".
        if (files > 0 && dirs > 0) {
            if (files == 1 && dirs == 1) {
                message = getString(R.string.compress_dir_file_question);
            } else if (files == 1 && dirs > 1) {
                message = getString(R.string.compress_dir_files_question, "" + dirs);
            } else if (files > 1 && dirs == 1) {
                message = getString(R.string.compress_dirs_file_question, "" + files);
            } else {
                message = getString(R.string.compress_dirs_files_question, "" + files, "" + dirs);
            }
        } else if (files > 0) {
            message = (files == 1) ? getString(R.string.compress_file_question) :
                    getString(R.string.compress_files_question, "" + files);
        } else {
            // This branch is reached when files is 0; an empty selection also has dirs 0 and gets
            // the plural directory text with "0".
            message = (dirs == 1) ? getString(R.string.compress_directory_question) :
                    getString(R.string.compress_directories_question, "" + dirs);
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.compress)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Compression starts first; the selection is ended only if the target
                        // exists, is not being removed and is a files list fragment.
                        Tools.startCompression(getActivity(), paths, destination);
                        if (getTargetFragment() != null && !getTargetFragment().isRemoving() && getTargetFragment() instanceof AbstractFilesListFragment)
                            ((AbstractFilesListFragment) getTargetFragment()).finishSelection();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .create();

        return dialog;
    }

}
