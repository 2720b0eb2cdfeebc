/*
 * Shows the total size of several paths picked together. A background task refreshes each path in
 * turn. It adds calculateSize for directories, with the task passed as listener, and getSize for
 * files. On the main thread it then shows the sum, or shows an error toast and closes the dialog.
 * OK and cancel both cancel the task.
 */
package com.garberix.filemanager.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garberix.filemanager.R;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.storage.SizeCalculatorListener;
import com.garberix.filemanager.utils.Tools;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class DialogFilesInfoFragment extends DialogFragment implements DialogInterface.OnCancelListener {
	
	/**
	 * The paths are stored as a string list. onCreateDialog reads it for the task and for the item
	 * count in the title.
	 */
	public static DialogFilesInfoFragment newInstance(ArrayList<String> files) {
		DialogFilesInfoFragment dialog = new DialogFilesInfoFragment();
		Bundle args = new Bundle();
		args.putStringArrayList("files", files);
		dialog.setArguments(args);
		
		return dialog;
	}
	
	LinearLayout detailsLayout;
	ProgressBar progressBar;
	TextView sizeView;
	private View contentView;
	
	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater factory = LayoutInflater.from(getActivity());
		contentView = factory.inflate(R.layout.dialog_files_info, null);
		
		detailsLayout = (LinearLayout) contentView.findViewById(R.id.layout_details);
		sizeView = (TextView)contentView.findViewById(R.id.size);
		progressBar = (ProgressBar)contentView.findViewById(R.id.progress);

		ArrayList<String> files = getArguments().getStringArrayList("files");
		final FileDetailsTask detailsTask = new FileDetailsTask(this);
		// On Honeycomb and later the task uses the thread pool instead of the serial executor. A
		// rejected start leaves the progress bar showing.
		try {
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) detailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
		    else detailsTask.execute(files);
		} catch (RejectedExecutionException ignore) { }
		
		// files.size() supplies the count in the title, so a missing list throws here.
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.items_count, files.size()))
			.setView(contentView)
			.setPositiveButton(android.R.string.ok, new OkClickListener(this, detailsTask))
			.setOnCancelListener(new CancelListener(this, detailsTask))
			.create();
		
		dialog.setView(contentView, 0, 0, 0, 0);
		return dialog;
	}

	static class CancelListener implements DialogInterface.OnCancelListener {
		final DialogFilesInfoFragment outerFragment;
		final FileDetailsTask task;

		CancelListener(DialogFilesInfoFragment fragment, FileDetailsTask detailsTask) {
			outerFragment = fragment;
			task = detailsTask;
		}

		@Override
		public void onCancel(DialogInterface dialogInterface) {
			// A cancelled AsyncTask skips onPostExecute, so a closed dialog is never filled or
			// dismissed again.
			if (task != null) task.cancel(true);
		}
	}

	static class OkClickListener implements DialogInterface.OnClickListener {
		final DialogFilesInfoFragment outerFragment;
		final FileDetailsTask task;

		OkClickListener(DialogFilesInfoFragment fragment, FileDetailsTask detailsTask) {
			outerFragment = fragment;
			task = detailsTask;
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			// The OK button cancels an unfinished sum in the same way as cancel.
			if (task != null) task.cancel(true);
		}
	}

	/**
	 * The task passes itself to calculateSize as the SizeCalculatorListener.
	 */
	static class FileDetailsTask extends AsyncTask<ArrayList<String>, Void, Long> implements SizeCalculatorListener {
		final DialogFilesInfoFragment outerFragment;

		FileDetailsTask(DialogFilesInfoFragment fragment) {
			outerFragment = fragment;
		}

		@Override
		protected Long doInBackground(ArrayList<String>... lists) {
			return this.computeSize(lists);
		}

		@Override
		protected void onPostExecute(Long l) {
			this.showSize(l);
		}

		protected Long computeSize(ArrayList<String>... lists) {
			try {
				long size = 0L;
				// Only the first list passed to execute is summed. Example: a 100-byte file and a
				// directory measured at 400 bytes give 500.
				for (String source : lists[0]) {
					// Cancellation is checked only before each path, so a directory already being
					// measured is finished first.
					if (isCancelled()) break;
					IFile srcFile = IFile.fromPath(source);
					srcFile.refresh(outerFragment.getActivity());

					if (srcFile.isDirectory()) size += srcFile.calculateSize(outerFragment.getActivity(), this);
					else size += srcFile.getSize();
				}

				return size;
			}
			catch (Exception ex) {
				// Any failure reports null, so showSize shows the error toast instead of a size.
				return null;
			}
		}

		/**
		 * Runs on the main thread after computeSize, which returns null when the size could not be
		 * computed.
		 */
		protected void showSize(Long l) {
			try {
				// A non-null sum replaces the progress bar with the formatted total.
				if (l != null) {
					outerFragment.detailsLayout.setVisibility(View.VISIBLE);
					outerFragment.progressBar.setVisibility(View.GONE);
					outerFragment.sizeView.setText(Tools.formatFileSize(l, false));
				} else {
					Toast.makeText(outerFragment.getActivity(), R.string.msg_details_error, Toast.LENGTH_LONG).show();
					outerFragment.dismissAllowingStateLoss();
				}
			}
			catch (Exception exception) {
				try {
					exception.printStackTrace();
					Toast.makeText(outerFragment.getActivity(), R.string.msg_details_error, Toast.LENGTH_LONG).show();
					outerFragment.dismissAllowingStateLoss();
				}
				catch (Exception ex) {
				}
			}
		}

	}
}
