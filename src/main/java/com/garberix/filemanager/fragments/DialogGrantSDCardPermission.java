/*
 * Shows an alert asking the user to grant access to the SD card. OK opens the system folder-tree
 * picker through the host activity with request code 10069, so the activity's onActivityResult
 * gets the chosen tree, not this fragment. showGrantSDCardDialog adds at most one copy, found by
 * its tag, and does nothing for a null manager.
 */
package com.garberix.filemanager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.garberix.filemanager.R;

public class DialogGrantSDCardPermission extends DialogFragment implements DialogInterface.OnCancelListener {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		return builder.setTitle(R.string.grant_access_sd_card).setView(R.layout.dialog_grant_sdcard_permission)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
									// The request is started on the activity, so the result comes
									// back there. A failure to launch, such as no app handling the
									// action, is only printed.
									getActivity().startActivityForResult(intent, 10069);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).create();
	}

	public static void showGrantSDCardDialog(FragmentManager fm) {
		try {
			// The tag lookup keeps repeated calls from stacking several copies of the same dialog.
			if (fm != null && fm.findFragmentByTag("grant_SD_card_permission_dialog") == null) {
				DialogFragment newFragment = new DialogGrantSDCardPermission();
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(newFragment, "grant_SD_card_permission_dialog");
				// Allowing state loss lets the dialog be added after the activity saved its state,
				// though it may then not be restored.
				ft.commitAllowingStateLoss();
			}
		} catch (Exception e) {
		}
	}
}
