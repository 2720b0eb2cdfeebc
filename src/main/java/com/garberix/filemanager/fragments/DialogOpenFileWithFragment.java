/*
 * Lets the user open a file in another app by picking a broad media type from a list, or any type
 * with the neutral button. The file's path is kept in the arguments, rebuilt as a local File, and
 * sent as a file URI in an ACTION_VIEW intent.
 */
package com.garberix.filemanager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.garberix.filemanager.R;
import com.garberix.filemanager.storage.IFile;

import java.io.File;

public class DialogOpenFileWithFragment extends DialogFragment implements DialogInterface.OnCancelListener {
	public static DialogOpenFileWithFragment newInstance(IFile file) {
		DialogOpenFileWithFragment f = new DialogOpenFileWithFragment();

		Bundle args = new Bundle();
		// newInstance needs a non-null file, and only its path string is kept.
		args.putString("file", file.getPath());
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String filePath = getArguments().getString("file");

		// The path is treated as a local filesystem path, so the URI built below uses the file
		// scheme.
		final File file = new File(filePath);

		return new AlertDialog.Builder(getActivity()).setTitle(R.string.open_with_message)
				.setItems(R.array.DIALOG_OPEN_FILE_WITH, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							Uri data = Uri.fromFile(file);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// NEW_TASK, CLEAR_TOP and EXCLUDE_FROM_RECENTS make the viewer open in
							// its own task and stay out of the recents list.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							// which is the row picked from the DIALOG_OPEN_FILE_WITH array, so the
							// switch relies on that array's order; an index above 3 leaves the
							// intent with no data or type.
							switch (which) {
							case 0:
								intent.setDataAndType(data, "audio/*");
								break;

							case 1:
								intent.setDataAndType(data, "image/*");
								break;

							case 2:
								intent.setDataAndType(data, "text/*");
								break;
							case 3:
								intent.setDataAndType(data, "video/*");
								break;
							}

							// Failures such as no app matching the type are swallowed and the
							// dialog just closes.
							startActivity(intent);

						} catch (Exception e) {
						}

					}
				}).setNegativeButton(android.R.string.cancel, null)
				.setNeutralButton(R.string.any_file, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							Uri data = Uri.fromFile(file);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							// The wildcard type lets every viewer app offer itself.
							intent.setDataAndType(data, "*/*");
							startActivity(intent);
						} catch (Exception e) {
						}
					}
				}).create();
	}

}
