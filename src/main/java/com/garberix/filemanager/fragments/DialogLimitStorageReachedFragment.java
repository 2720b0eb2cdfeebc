/*
 * Tells the user a storage limit was hit, showing the message passed to newInstance. OK opens the
 * store dialog on the activity; Cancel just closes.
 */
package com.garberix.filemanager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.garberix.filemanager.R;

public class DialogLimitStorageReachedFragment extends DialogFragment {

	/**
	 * The message is kept in the arguments so it survives re-creation. "" + message turns null into
	 * the text "null".
	 */
	static DialogLimitStorageReachedFragment newInstance(String message) {
		DialogLimitStorageReachedFragment f = new DialogLimitStorageReachedFragment();

		Bundle args = new Bundle();
		args.putString("message", "" + message);
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// getArguments is only filled by newInstance, so building this fragment any other way
		// leaves it null and fails here.
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.cloud_limit_reached)
				.setMessage(getArguments().getString("message"))
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The store dialog is shown on the activity's manager because this dialog
						// is being dismissed by the click.
						DialogStoreFragment.newInstance().show(getActivity().getSupportFragmentManager(),
								"store_dialog");
					}
				}).create();
	}
}
