package com.garberix.filemanager.fragments;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.garberix.filemanager.R;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.storage.SizeCalculatorListener;
import com.garberix.filemanager.utils.Tools;

import java.util.ArrayList;

/**
 * Sums the sizes of all given paths. Folders go through calculateSize with this task as the
 * listener.
 */
class DialogFilesInfoFragment$FileDetailsTask extends AsyncTask<ArrayList<String>, Void, Long> implements SizeCalculatorListener {
    final DialogFilesInfoFragment outerFragment;

    DialogFilesInfoFragment$FileDetailsTask(DialogFilesInfoFragment fragment) {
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
			for (String source : lists[0]) {
				// Checked between items, so cancelling takes effect after the current path. A
				// cancelled task never reaches onPostExecute, so the partial sum is not shown.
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
