package com.garberix.filemanager.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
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

import java.util.concurrent.RejectedExecutionException;

/**
 * Details dialog for one path. A background task loads the file; folder size and file MD5 arrive
 * later through the two receivers. Every exit path tries to unregister those receivers.
 */
public class DialogFileInfoFragment extends DialogFragment implements DialogInterface.OnCancelListener {
	
	/**
	 * Registered only after details load and only for a regular file. It unregisters itself on its
	 * first matching broadcast.
	 */
	BroadcastReceiver md5Receiver = new DialogFileInfoFragment$3(this);
	
	/**
	 * Registered only when the loaded path is a directory.
	 */
	BroadcastReceiver sizeReceiver = new DialogFileInfoFragment$4(this);
	
	public static DialogFileInfoFragment newInstance(String file) {
		DialogFileInfoFragment dialog = new DialogFileInfoFragment();
		Bundle args = new Bundle();
		args.putString("file", file);
		dialog.setArguments(args);
		
		return dialog;
	}
	

	LinearLayout detailsLayout;
	ProgressBar progressBar;
	TextView sizeView, md5View;
	View contentView;
	
	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater factory = LayoutInflater.from(getActivity());
		contentView = factory.inflate(R.layout.dialog_file_info, null);
		
		detailsLayout = (LinearLayout)contentView.findViewById(R.id.layout_details);
		sizeView = (TextView)contentView.findViewById(R.id.size);
		md5View = (TextView)contentView.findViewById(R.id.md5);
		progressBar = (ProgressBar)contentView.findViewById(R.id.progress);
		
		String filePath = getArguments().getString("file");
		DialogFileInfoFragment$FileDetailsTask detailsTask = new DialogFileInfoFragment$FileDetailsTask(this);
		// If the task is rejected, the progress bar keeps showing but the dialog still opens.
		try {
		    // From API 11, execute() runs tasks one after another. The thread pool keeps this load
		    // from waiting behind other tasks.
		    if (Build.VERSION.SDK_INT >= 11) detailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath);
		    else detailsTask.execute(filePath);
		} catch (RejectedExecutionException ex) { }
		
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.details)
			.setView(contentView)
			.setPositiveButton(android.R.string.ok, new DialogFileInfoFragment$2(this))
			.setOnCancelListener(new DialogFileInfoFragment$1(this))
			.create();
		
		dialog.setView(contentView, 0, 0, 0, 0);
		return dialog;
	}
	
	@Override
    public void onDestroyView() {
        // Unregistering a receiver that was never registered, or was already removed, throws. The
        // exception is swallowed so repeating the call is harmless.
        try { getActivity().unregisterReceiver(DialogFileInfoFragment.this.md5Receiver); } catch (Exception ex) { }
		try { getActivity().unregisterReceiver(DialogFileInfoFragment.this.sizeReceiver); } catch (Exception ex) { }
		super.onDestroyView();
    }
}
