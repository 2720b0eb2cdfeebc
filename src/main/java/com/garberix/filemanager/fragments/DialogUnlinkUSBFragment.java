/*
 * Asks the user to confirm unlinking a storage volume and, on OK, calls FileTools.unlinkVolume
 * with the volume's path. show() packs the path and display name into the fragment's arguments and
 * adds the fragment under a fixed tag. onCreateDialog reads them back to build the confirmation
 * with an HTML-formatted message.
 */
package com.garberix.filemanager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.garberix.filemanager.storage.FileTools;

public class DialogUnlinkUSBFragment extends DialogFragment implements DialogInterface.OnCancelListener {

	public static void show(FragmentManager fm, final String volumePath,
			final String volumeName) {
		try {
			if (fm != null) {
				// The tag check keeps a second copy from being added while one is already
				// attached.
				if (fm.findFragmentByTag("unlink_USB_dialog") == null) {
					DialogUnlinkUSBFragment fragment = new DialogUnlinkUSBFragment();
					Bundle args = new Bundle();
					args.putString("path", volumePath);
					args.putString("name", volumeName);
					fragment.setArguments(args);
					// make transaction, so DialogFragment can be attached to
					// activity
					FragmentTransaction ft = fm.beginTransaction();
					ft.add(fragment, "unlink_USB_dialog");
					// Allowing state loss lets this commit run after the activity has saved its
					// state; any exception in show() is swallowed.
					ft.commitAllowingStateLoss();
				}
			}
		} catch (Exception e) {
			// noop
		}
	}

	public DialogUnlinkUSBFragment() {
		// needed for dialog fragment
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String path = getArguments().getString("path");
		// Concatenating with an empty string turns a missing name into the text null instead of
		// throwing.
		String volumeName = "" + getArguments().getString("name");
		// The name is HTML-escaped before it is wrapped in bold, so characters such as < in it are
		// shown literally rather than parsed as markup.
		Spanned deleteMessage = Html
				.fromHtml(getString(2131165557,
						"<b>" + TextUtils.htmlEncode(volumeName) + "</b>"));
		AlertDialog unlinkDialog = new AlertDialog.Builder(getActivity()).setTitle(2131165552)
				.setMessage(deleteMessage).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Runs when OK is tapped, using the path captured from the arguments; the
						// No button only closes the dialog.
						FileTools.unlinkVolume(
								path, null,
								getActivity());
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create();
		return unlinkDialog;
	}

}
