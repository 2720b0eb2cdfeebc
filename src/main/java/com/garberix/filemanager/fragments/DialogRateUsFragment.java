/*
 * Asks the user to rate the app. OK opens this package's market listing and shows a thanks toast.
 * Later writes 0 to the PREF_OPENED_TIMES preference. No and cancel only close the dialog.
 */
package com.garberix.filemanager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.garberix.filemanager.R;
import com.garberix.filemanager.utils.Tools;

public class DialogRateUsFragment extends DialogFragment {

	public static DialogRateUsFragment newInstance() {
		DialogRateUsFragment f = new DialogRateUsFragment();
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		return builder.setTitle(R.string.store_title).setMessage(R.string.rate_title)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Errors from the market launch or the toast are swallowed, so the
							// dialog just closes.
							Tools.openAppInMarket("com.garberix.filemanager", getActivity());
							Toast.makeText(getActivity(), R.string.thanks_for_support, Toast.LENGTH_SHORT)
									.show();
						} catch (Exception e) {
						}
					}
				}).setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
							// commit writes to disk at once on the UI thread, and its boolean
							// result is ignored.
							settings.edit()
							  .putInt("com.garberix.filemanager.android.PREF_OPENED_TIMES", 0)
							  .commit();
						} catch (Exception e) {
						}
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

					}
				}).create();
	}

}
