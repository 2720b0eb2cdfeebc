package com.garberix.filemanager.fragments;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garberix.filemanager.R;
import com.garberix.filemanager.services.MD5Service;
import com.garberix.filemanager.services.SizeService;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Tools;

import java.util.Date;

/**
 * Loads one IFile off the main thread, then fills the details view on the main thread. Any failure
 * in loadFile yields null, which shows an error toast and dismisses the dialog.
 */
class DialogFileInfoFragment$FileDetailsTask extends AsyncTask<String, Void, IFile> {
    final DialogFileInfoFragment outerFragment;

    DialogFileInfoFragment$FileDetailsTask(DialogFileInfoFragment fragment) {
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

    protected IFile loadFile(String ... args) {
        try {
            // args[0] is the path. An empty array or a bad path throws, and the exception is
            // turned into null.
            IFile iFile = IFile.fromPath(args[0]);
            iFile.refresh(outerFragment.getActivity());
            return iFile;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Runs from onPostExecute on the main thread, so views can be changed directly.
     */
    protected void showDetails(IFile iFile) {
        try {
            if (iFile != null) {
                // The progress bar is swapped for the details block only once a file has loaded.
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
                    // A null or empty MIME type falls back to the unknown-type text.
                    typeView.setText(!TextUtils.isEmpty(iFile.getMimeType()) ? iFile.getMimeType() : string);
                }
                // Folders get no MD5 row. Their size comes from SizeService and is delivered to
                // sizeReceiver.
                if (iFile.isDirectory()) {
                    md5Layout.setVisibility(View.GONE);
                    outerFragment.sizeView.setText(R.string.calculating);
                    try {
                        // The receiver is registered before the service starts, so an early
                        // broadcast is not lost. Any failure shows "not available".
                        outerFragment.getActivity().registerReceiver(outerFragment.sizeReceiver, new IntentFilter("com.garberix.filemanager.intent.action.SIZE"));
                        Intent intent = new Intent(outerFragment.getActivity(), SizeService.class);
                        intent.putExtra("com.garberix.filemanager.services.EXTRA_FILE", iFile.getPath());
                        outerFragment.getActivity().startService(intent);
                    }
                    catch (Exception ex) {
                        outerFragment.sizeView.setText(R.string.msg_not_available);
                    }
                } else {
                    outerFragment.sizeView.setText(Tools.formatFileSize(iFile.getSize(), false));
                    // Only local files get an MD5. Other non-directories show getChecksum in
                    // that row, or hide the row when it is null.
                    if (iFile.isLocal()) {
                        try {
                            // Registered before startService for the same reason as the size
                            // receiver. Any failure hides the MD5 row.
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
                if (iFile.getLastModified() > 0L) {
                    java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(outerFragment.getActivity());
                    java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(outerFragment.getActivity());
                    dateView.setText(dateFormat.format(new Date(iFile.getLastModified())) + " " + timeFormat.format(new Date(iFile.getLastModified())));
                } else {
                    dateView.setText(R.string.msg_not_available);
                }
                TextView permissionsView = (TextView)outerFragment.contentView.findViewById(R.id.permissions);
                String read = "" + (iFile.canRead() ? "R" : "-");
                String permissions = "" + read + (iFile.canWrite() ? "W" : "-");
                // Before API 9 the third flag is always "-".
                if (Build.VERSION.SDK_INT >= 9) {
                    String withExecute = permissions + (iFile.canExecute() ? "E" : "-");
                    permissions = withExecute;
                } else {
                    String withoutExecute = permissions + "-";
                    permissions = withoutExecute;
                }
                permissionsView.setText(permissions);
                // A file named "/" gets the root-directory string as its title.
                String title = "/".equals(iFile.getName()) ? outerFragment.getString(R.string.msg_root_directory) : iFile.getName();
                outerFragment.getDialog().setTitle(title);
            } else {
                Toast.makeText(outerFragment.getActivity(), R.string.msg_details_error, Toast.LENGTH_LONG).show();
                // dismissAllowingStateLoss avoids an exception if the activity saved its state
                // while the task was running.
                outerFragment.dismissAllowingStateLoss();
            }
        }
        catch (Exception exception) {
            // The error path is guarded as well, since the fragment may already be detached when
            // the task finishes.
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
