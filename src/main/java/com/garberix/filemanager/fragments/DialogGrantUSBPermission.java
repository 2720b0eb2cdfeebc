/*
 * Same flow as the SD card dialog, but for USB storage. OK launches the folder-tree picker on the
 * host activity with request code 10090, so the activity can tell this grant from the SD card one.
 * showGrantUsbDialog adds one copy per tag.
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

public class DialogGrantUSBPermission extends DialogFragment {

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.grant_access_usb_storage)
				.setView(R.layout.dialog_grant_usb_permission).setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
									// Launch errors are printed and the dialog closes with no
									// grant.
									getActivity().startActivityForResult(intent, 10090);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).create();
	}

	public static void showGrantUsbDialog(FragmentManager fm) {
		try {
			// A null manager or an existing tagged copy means nothing is added, and any exception
			// is swallowed.
			if (fm != null && fm.findFragmentByTag("grant_USB_permission_dialog") == null) {
				DialogFragment newFragment = new DialogGrantUSBPermission();
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(newFragment, "grant_USB_permission_dialog");
				ft.commitAllowingStateLoss();
			}
		} catch (Exception e) {
		}
	}
}
