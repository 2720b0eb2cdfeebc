/*
 * Shows details for one path: its location, type, size, checksum, modification time, permissions
 * and title. A background task resolves and refreshes the file, then fills the views on the main
 * thread. Directory sizes and local MD5 hashes come from services as broadcasts. Each receiver is
 * registered before its service starts and accepts only a broadcast whose file extra equals this
 * dialog's path. It unregisters on its first match, and is unregistered again, with errors
 * ignored, on OK, on cancel and when the view is destroyed.
 */
package com.garberix.filemanager.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garberix.filemanager.R;
import com.garberix.filemanager.services.MD5Service;
import com.garberix.filemanager.services.SizeService;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Tools;

import java.util.Date;
import java.util.concurrent.RejectedExecutionException;

public class DialogFileInfoFragment extends DialogFragment implements DialogInterface.OnCancelListener {
	
	/**
	 * Registered only after details load and only for a local file. It unregisters itself on its
	 * first matching broadcast.
	 */
	BroadcastReceiver md5Receiver = new Md5Receiver(this);
	
	/**
	 * Registered only after details load, and only for a directory. It unregisters itself on its
	 * first matching broadcast.
	 */
	BroadcastReceiver sizeReceiver = new SizeReceiver(this);
	
	/**
	 * Both receivers compare the path stored under "file" with the EXTRA_FILE of each broadcast.
	 */
	public static DialogFileInfoFragment newInstance(String file) {
		DialogFileInfoFragment dialog = new DialogFileInfoFragment();
		Bundle args = new Bundle();
		args.putString("file", file);
		dialog.setArguments(args);
		
		return dialog;
	}
	

	/**
	 * These views are set in onCreateDialog and later read by the task and the receivers on the
	 * main thread.
	 */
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
		FileDetailsTask detailsTask = new FileDetailsTask(this);
		// On Honeycomb and later the task runs on the thread pool, so it does not wait behind
		// other AsyncTasks on the default serial executor. A rejected start is ignored and leaves
		// the progress bar showing.
		try {
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) detailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath);
		    else detailsTask.execute(filePath);
		} catch (RejectedExecutionException ex) { }
		
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.details)
			.setView(contentView)
			.setPositiveButton(android.R.string.ok, new OkClickListener(this))
			.setOnCancelListener(new CancelListener(this))
			.create();
		
		dialog.setView(contentView, 0, 0, 0, 0);
		return dialog;
	}
	
	@Override
    public void onDestroyView() {
        // Unregistering a receiver that was never registered, or has already unregistered itself,
        // throws, so each call is wrapped separately.
        try { getActivity().unregisterReceiver(DialogFileInfoFragment.this.md5Receiver); } catch (Exception ex) { }
		try { getActivity().unregisterReceiver(DialogFileInfoFragment.this.sizeReceiver); } catch (Exception ex) { }
		super.onDestroyView();
    }

	static class CancelListener implements DialogInterface.OnCancelListener {
		final DialogFileInfoFragment outerFragment;

		CancelListener(DialogFileInfoFragment fragment) {
			outerFragment = fragment;
		}

		@Override
		public void onCancel(DialogInterface dialogInterface) {
			// Removes both receivers so that a late broadcast no longer reaches the closed dialog.
			try { outerFragment.getActivity().unregisterReceiver(outerFragment.md5Receiver); } catch (Exception ex) { }
			try { outerFragment.getActivity().unregisterReceiver(outerFragment.sizeReceiver); } catch (Exception ex) { }
		}
	}

	static class OkClickListener implements DialogInterface.OnClickListener {
		final DialogFileInfoFragment outerFragment;

		OkClickListener(DialogFileInfoFragment fragment) {
			outerFragment = fragment;
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			// Same cleanup as on cancel, for the OK button.
			try { outerFragment.getActivity().unregisterReceiver(outerFragment.md5Receiver); } catch (Exception ex) { }
			try { outerFragment.getActivity().unregisterReceiver(outerFragment.sizeReceiver); } catch (Exception ex) { }
		}
	}

	static class Md5Receiver extends BroadcastReceiver {
		final DialogFileInfoFragment outerFragment;

		Md5Receiver(DialogFileInfoFragment fragment) {
			outerFragment = fragment;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || !intent.getAction().equals("com.garberix.filemanager.intent.action.MD5")) {
				return;
			}
			// Appending "" turns a missing path argument into the text "null" instead of throwing.
			// A broadcast for any other file is ignored.
			if (intent.getStringExtra("com.garberix.filemanager.services.EXTRA_FILE") == null || outerFragment.getArguments() == null || !intent.getStringExtra("com.garberix.filemanager.services.EXTRA_FILE").equals(outerFragment.getArguments().getString("file") + "")) {
				return;
			}

			// Unregistering before the views are updated means only the first matching result is
			// shown.
			try { outerFragment.getActivity().unregisterReceiver(outerFragment.md5Receiver); } catch (Exception ex) { }

			try {
				String md5 = intent.getStringExtra(Intent.EXTRA_TEXT);
				// A missing or empty hash shows "not available".
				if (TextUtils.isEmpty(md5)) {
					outerFragment.md5View.setText(R.string.msg_not_available);
				} else {
					outerFragment.md5View.setText(md5 + "");
				}
			} catch (Exception ex) {
			}
		}
	}

	static class SizeReceiver extends BroadcastReceiver {
		final DialogFileInfoFragment outerFragment;

		SizeReceiver(DialogFileInfoFragment fragment) {
			outerFragment = fragment;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || !intent.getAction().equals("com.garberix.filemanager.intent.action.SIZE")) {
				return;
			}
			if (intent.getStringExtra("com.garberix.filemanager.services.EXTRA_FILE") == null || outerFragment.getArguments() == null || !intent.getStringExtra("com.garberix.filemanager.services.EXTRA_FILE").equals(outerFragment.getArguments().getString("file") + "")) {
				return;
			}

			try { outerFragment.getActivity().unregisterReceiver(outerFragment.sizeReceiver); } catch (Exception ex) { }

			try {
				// A missing size extra defaults to -1, and any negative value shows "not
				// available".
				long size = intent.getLongExtra("com.garberix.filemanager.services.EXTRA_SIZE", -1L);
				if (outerFragment.sizeView != null) {
					if (size >= 0L) {
						outerFragment.sizeView.setText(Tools.formatFileSize(size, false));
					} else {
						outerFragment.sizeView.setText(R.string.msg_not_available);
					}
				}
			} catch (Exception ex) {
				if (outerFragment.sizeView != null) {
					outerFragment.sizeView.setText(R.string.msg_not_available);
				}
			}
		}
	}

	/**
	 * doInBackground resolves the file on a worker thread. onPostExecute fills the views on the
	 * main thread.
	 */
	static class FileDetailsTask extends AsyncTask<String, Void, IFile> {
		final DialogFileInfoFragment outerFragment;

		FileDetailsTask(DialogFileInfoFragment fragment) {
			outerFragment = fragment;
		}

		@Override
		protected IFile doInBackground(String... args) {
			return this.loadFile(args);
		}

		@Override
		protected void onPostExecute(IFile iFile) {
			showDetails(iFile);
		}

		/**
		 * Any exception from fromPath or refresh gives null, which showDetails treats as an error.
		 */
		protected IFile loadFile(String ... args) {
			try {
				IFile iFile = IFile.fromPath(args[0]);
				iFile.refresh(outerFragment.getActivity());
				return iFile;
			}
			catch (Exception ex) {
				return null;
			}
		}

		/**
		 * A null file or any exception while filling the views shows the error toast.
		 * dismissAllowingStateLoss still closes the dialog if its state has already been saved.
		 */
		protected void showDetails(IFile iFile) {
			try {
				if (iFile != null) {
					outerFragment.detailsLayout.setVisibility(View.VISIBLE);
					outerFragment.progressBar.setVisibility(View.GONE);
					View md5Layout = outerFragment.contentView.findViewById(R.id.layout_md5);
					View sizeLayout = outerFragment.contentView.findViewById(R.id.layout_size);
					((TextView)outerFragment.contentView.findViewById(R.id.path)).setText(iFile.getPath());
					TextView typeView = (TextView)outerFragment.contentView.findViewById(R.id.type);
					if (iFile.isDirectory()) {
						typeView.setText(R.string.msg_folder);
					} else {
						String string = outerFragment.getString(R.string.msg_unknown_file_type);
						typeView.setText(!TextUtils.isEmpty(iFile.getMimeType()) ? iFile.getMimeType() : string);
					}
					// For directories the MD5 row is hidden and the size arrives later from
					// SizeService.
					if (iFile.isDirectory()) {
						md5Layout.setVisibility(View.GONE);
						outerFragment.sizeView.setText(R.string.calculating);
						try {
							// The receiver is registered before the service starts, so a fast
							// reply is not missed. If either step throws, the size shows "not
							// available".
							outerFragment.getActivity().registerReceiver(outerFragment.sizeReceiver, new IntentFilter("com.garberix.filemanager.intent.action.SIZE"));
							Intent intent = new Intent(outerFragment.getActivity(), SizeService.class);
							intent.putExtra("com.garberix.filemanager.services.EXTRA_FILE", iFile.getPath());
							outerFragment.getActivity().startService(intent);
						}
						catch (Exception ex) {
							outerFragment.sizeView.setText(R.string.msg_not_available);
						}
					} else {
						// A file's size is known directly from the refreshed file, with no service
						// involved.
						outerFragment.sizeView.setText(Tools.formatFileSize(iFile.getSize(), false));
						// Only local files get an MD5. Other non-directories show getChecksum in
						// that row, or hide the row when it is null.
						if (iFile.isLocal()) {
							try {
								outerFragment.getActivity().registerReceiver(outerFragment.md5Receiver, new IntentFilter("com.garberix.filemanager.intent.action.MD5"));
								outerFragment.md5View.setText(R.string.calculating);
								md5Layout.setVisibility(View.VISIBLE);
								Intent intent = new Intent(outerFragment.getActivity(), MD5Service.class);
								intent.putExtra("com.garberix.filemanager.services.EXTRA_FILE", iFile.getPath());
								outerFragment.getActivity().startService(intent);
							}
							catch (Exception ex) {
								md5Layout.setVisibility(View.GONE);
							}
						} else {
							String string = iFile.getChecksum();
							if (string != null){
								outerFragment.md5View.setText(string);
								md5Layout.setVisibility(View.VISIBLE);

							} else md5Layout.setVisibility(View.GONE);
						}
					}
					TextView dateView = (TextView)outerFragment.contentView.findViewById(R.id.date);
					// A zero or negative modification time is treated as unknown.
					if (iFile.getLastModified() > 0L) {
						java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(outerFragment.getActivity());
						java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(outerFragment.getActivity());
						dateView.setText(dateFormat.format(new Date(iFile.getLastModified())) + " " + timeFormat.format(new Date(iFile.getLastModified())));
					} else {
						dateView.setText(R.string.msg_not_available);
					}
					TextView permissionsView = (TextView)outerFragment.contentView.findViewById(R.id.permissions);
					// The result is three letters such as "RW-" for a file that can be read and
					// written but not executed. Below Gingerbread the third letter is always "-".
					String read = "" + (iFile.canRead() ? "R" : "-");
					String permissions = "" + read + (iFile.canWrite() ? "W" : "-");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						permissions += (iFile.canExecute() ? "E" : "-");
					} else {
						permissions += "-";
					}
					permissionsView.setText(permissions);
					// A file named "/" is shown with the root-directory label instead.
					String title = "/".equals(iFile.getName()) ? outerFragment.getString(R.string.msg_root_directory) : iFile.getName();
					outerFragment.getDialog().setTitle(title);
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
