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

import com.garberix.filemanager.R;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

/**
 * Summary dialog for several paths. It shows the item count at once and a total size computed in
 * the background.
 */
public class DialogFilesInfoFragment extends DialogFragment implements DialogInterface.OnCancelListener {
	
	/**
	 * files must be non-null, because its size is read for the title.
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
		// The task is kept so both OK and cancel can stop it.
		final DialogFilesInfoFragment$FileDetailsTask detailsTask = new DialogFilesInfoFragment$FileDetailsTask(this);
		try {
		    // Same executor choice as the single-file dialog, so a long size scan does not hold up
		    // other AsyncTasks.
		    if (Build.VERSION.SDK_INT >= 11) detailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
		    else detailsTask.execute(files);
		} catch (RejectedExecutionException ignore) { }
		
		// The title counts the given paths, not the files inside folders.
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.items_count, files.size()))
			.setView(contentView)
			.setPositiveButton(android.R.string.ok, new DialogFilesInfoFragment$2(this, detailsTask))
			.setOnCancelListener(new DialogFilesInfoFragment$1(this, detailsTask))
			.create();
		
		dialog.setView(contentView, 0, 0, 0, 0);
		return dialog;
	}
}
