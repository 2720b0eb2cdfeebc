/*
 * Asks for confirmation before deleting a set of files and directories. The factory records their
 * paths, a count of files and a count of directories, and a destination. The dialog picks its
 * message from those counts. On OK it starts the deletion through Tools and ends the selection
 * mode of the target list fragment, when there is one.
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
import java.util.Iterator;

public class DialogDeleteFilesFragment extends DialogFragment implements DialogInterface.OnCancelListener {
    public static DialogDeleteFilesFragment newInstance(ArrayList<IFile> files, String destination) {
        // Used when no list fragment should have its selection ended afterwards.
        return newInstance(null, files, destination);
    }

    /**
     * Only paths and counts are kept, because IFile objects are not put into the Bundle. A null
     * files list throws here.
     */
    public static DialogDeleteFilesFragment newInstance(AbstractFilesListFragment target, ArrayList<IFile> files, String destination) {
        DialogDeleteFilesFragment dialogDeleteFilesFragment = new DialogDeleteFilesFragment();
        if (target != null) {
            dialogDeleteFilesFragment.setTargetFragment(target, 0);
        }
        ArrayList<String> paths = new ArrayList<>();
        Iterator<IFile> it = files.iterator();
        int numDirs = 0;
        // Each entry counts as a directory or as a file, never both; for example two files and one
        // folder give numFiles 2 and numDirs 1.
        int numFiles = 0;
        while (it.hasNext()) {
            IFile file = it.next();
            paths.add(file.getPath());
            if (file.isDirectory()) {
                numDirs++;
            } else {
                numFiles++;
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("num_dirs", numDirs);
        bundle.putInt("num_files", numFiles);
        bundle.putStringArrayList("paths", paths);
        bundle.putString("destination", destination);
        dialogDeleteFilesFragment.setArguments(bundle);
        return dialogDeleteFilesFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        String message;
        ArrayList<String> paths = getArguments().getStringArrayList("paths");
        String destination = getArguments().getString("destination");
        int numFiles = getArguments().getInt("num_files");
        int numDirs = getArguments().getInt("num_dirs");
        // Picks one of the plural forms from the counts: numFiles 2 and numDirs 1 give the
        // many-files-and-one-directory text with "2"; numFiles 1 and numDirs 3 give the
        // one-file-and-many-directories text with "3".
        if (numFiles > 0 && numDirs > 0) {
            if (numFiles == 1 && numDirs == 1) {
                message = getString(R.string.delete_info_one_file_and_one_directory);
            } else if (numFiles == 1 && numDirs > 1) {
                message = getString(R.string.delete_info_one_file_and_many_directories, "" + numDirs);
            } else if (numFiles > 1 && numDirs == 1) {
                message = getString(R.string.delete_info_many_files_and_one_directory, "" + numFiles);
            } else {
                message = getString(R.string.delete_info_many_files_and_many_directories, "" + numFiles, "" + numDirs);
            }
        } else if (numFiles > 0) {
            if (numFiles == 1) {
                message = getString(R.string.delete_info_one_file);
            } else {
                message = getString(R.string.delete_info_many_files, "" + numFiles);
            }
        } else if (numDirs == 1) {
            message = getString(R.string.delete_info_one_dir);
        } else {
            message = getString(R.string.delete_info_many_directories, "" + numDirs);
        }
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.delete).setMessage(message).setPositiveButton(android.R.string.ok, new DeleteClickListener(this, paths, destination)).setNegativeButton(android.R.string.no, new CancelClickListener(this)).create();
    }

    static class CancelClickListener implements DialogInterface.OnClickListener {

        final DialogDeleteFilesFragment fragment;

        CancelClickListener(DialogDeleteFilesFragment dialogDeleteFilesFragment) {
            this.fragment = dialogDeleteFilesFragment;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
        }
    }

    static class DeleteClickListener implements DialogInterface.OnClickListener {
        final DialogDeleteFilesFragment fragment;
        /**
         * Raw list of the path strings, handed on unchanged to Tools.startDeletion.
         */
        final ArrayList paths;
        final String destination;

        DeleteClickListener(DialogDeleteFilesFragment dialogDeleteFilesFragment, ArrayList paths, String destination) {
            this.fragment = dialogDeleteFilesFragment;
            this.paths = paths;
            this.destination = destination;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // The deletion starts before the selection is ended, using the paths and destination
            // captured when the dialog was built.
            Tools.startDeletion(this.fragment.getActivity(), this.paths, this.destination);
            // The selection is ended only if the target still exists, is not being removed and is
            // a list fragment.
            if ((this.fragment.getTargetFragment() != null) && (!this.fragment.getTargetFragment().isRemoving()) && (this.fragment.getTargetFragment() instanceof AbstractFilesListFragment)) {
                ((AbstractFilesListFragment) this.fragment.getTargetFragment()).finishSelection();
            }
        }
    }
}
