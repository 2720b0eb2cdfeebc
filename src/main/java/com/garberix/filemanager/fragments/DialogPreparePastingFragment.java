/*
 * Shows a waiting dialog that cannot be cancelled while a background task checks a paste
 * destination against the clipboard. The scan gives each clipboard item the name it would have in
 * the destination, then collects destination entries that already use one of those names. With no
 * clashes the paste starts at once. With clashes the collision dialog opens. If a folder is being
 * pasted inside itself, or the scan fails, a toast is shown. The target fragment is passed on to
 * whichever step comes next, and the dialog always dismisses itself at the end.
 */
package com.garberix.filemanager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.garberix.filemanager.CleanApp;
import com.garberix.filemanager.R;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Tools;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class DialogPreparePastingFragment extends DialogFragment {

	/**
	 * Set true in onPreExecute and false only on a non-null result, so it stops this instance from
	 * starting a second scan.
	 */
	volatile boolean taskRunning = false;

	public static DialogPreparePastingFragment newInstance(String path, Fragment caller) {
		DialogPreparePastingFragment f = new DialogPreparePastingFragment();

		Bundle args = new Bundle();
		args.putString("path", path);
		f.setArguments(args);

		// The caller is stored as the target fragment so it can be handed to the paste or
		// collision step.
		f.setTargetFragment(caller, 0);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog can't be cancelled, so it closes only when onPostExecute dismisses it.
		setCancelable(false);

		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_waiting_large, null);
		// The scan starts when the dialog is created. A re-created instance has a fresh flag and
		// scans again.
		startCollisionSearch(getArguments().getString("path"));
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.scanning_for_existing_files).setView(view)
				.setCancelable(false).create();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	public void startCollisionSearch(String path) {
		if (!taskRunning) {
			try {
				DialogPreparePastingFragment.FindCollidingFilesTask task = new DialogPreparePastingFragment.FindCollidingFilesTask(
						path);
				// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool
				// keeps this scan from waiting behind other tasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					task.execute();
				}
			} catch (RejectedExecutionException e) {
			}
		}
	}

	class FindCollidingFilesTask extends AsyncTask<Void, Void, ArrayList<IFile>> {

		IFile file;
		String path;

		public FindCollidingFilesTask(String path) {
			super();
			this.path = path;
			if (path != null) {
				// A null path leaves file null, so refresh throws in doInBackground, which returns
				// null and shows the toast.
				file = IFile.fromPath(path);
			}
		}

		@Override
		protected void onPreExecute() {
			try {
				taskRunning = true;
			} catch (Exception e) {
			}
		}

		@Override
		protected ArrayList<IFile> doInBackground(Void... arg0) {
			ArrayList<IFile> collisions = null;
			try {
				file.refresh(getActivity());
				collisions = new ArrayList<IFile>();

				CleanApp myApp = (CleanApp) getActivity().getApplicationContext();

				ArrayList<String> allSelectionNames = new ArrayList<String>();
				// Example: clipboard holds folder /a and destination is /a/b. isChildOf is true,
				// so collisions becomes null and the paste is refused.
				for (String selectedPath : myApp.getClipboardFiles()) {
					IFile selectedFile = IFile.fromPath(selectedPath);
					selectedFile.refresh(getActivity());
					allSelectionNames.add(selectedFile.getTargetName(file));
					if (selectedFile.isDirectory()) {
						if (file.isChildOf(getActivity(), selectedFile)) {
							// copy folder in itself (not parent)
							collisions = null;
							break;
						}
					}
				}

				// Clashes are matched by name only: a destination entry named x.txt clashes with
				// any selected item whose target name is x.txt.
				if (collisions != null && file != null && file.exists() && file.isDirectory()) {
					for (IFile destFile : file.listFiles(getActivity())) {
						if (allSelectionNames.contains(destFile.getName())) {
							collisions.add(destFile);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				collisions = null;
			}
			return collisions;
		}

		@Override
		protected void onPostExecute(ArrayList<IFile> collisions) {

			// null means a failure or a folder pasted into itself; an empty list means no clashes.
			if (collisions != null) {
				try {
					taskRunning = false;
					Tools.logMessage("Collisions: " + collisions.size());
					CleanApp myApp = (CleanApp) getActivity().getApplicationContext();
					// With no clashes, the paste starts at once with the current selection and
					// cut flag. Otherwise the collision dialog gets the clashes plus an empty
					// list.
					if (collisions.size() == 0) {
						DialogUploadingFileFragment.startPaste(getActivity(), myApp.getClipboardFiles(), path, myApp.isCut(), getTargetFragment());
						
					} else {
						DialogFileCollisionFragment.newInstance(path, collisions,
								new ArrayList<IFile>(), getTargetFragment()).show(getActivity()
								.getSupportFragmentManager(), "file_collision_dialog");
					}
				} catch (Exception e) {
				}
			} else {
				try {
					Toast.makeText(getActivity(), R.string.message_dummy_directory, Toast.LENGTH_LONG).show();
				} catch (Exception e) {
				}
			}
			try {
				// Dismissal runs on every path, with state loss allowed because the activity may
				// already have saved its state.
				dismissAllowingStateLoss();
			} catch (Exception e) {
			}

		}
	}
}
