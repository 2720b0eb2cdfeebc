package com.garberix.filemanager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garberix.filemanager.CleanApp;
import com.garberix.filemanager.R;
import com.garberix.filemanager.storage.IFile;

import java.util.ArrayList;

/**
 * Shows one collision at a time. Each answer either starts the paste or reopens this dialog for
 * the collisions that remain.
 */
public class DialogFileCollisionFragment extends DialogFragment implements DialogInterface.OnCancelListener {
	
	/**
	 * sources must hold at least one file, because the dialog names its first entry. A null
	 * toReplace becomes an empty list so later steps can always append to it. The target fragment
	 * is passed on to each follow-up dialog and to the paste.
	 */
	public static DialogFileCollisionFragment newInstance(String path, ArrayList<IFile> sources, ArrayList<IFile> toReplace, Fragment target) {
		DialogFileCollisionFragment dialog = new DialogFileCollisionFragment();
		Bundle args = new Bundle();
		args.putString("path", path);
		args.putParcelableArrayList("collisions", sources);
		if (toReplace == null) toReplace = new ArrayList<IFile>();
		args.putParcelableArrayList("to_replace", toReplace);
		dialog.setTargetFragment(target, 0);
		dialog.setArguments(args);
		
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater factory = LayoutInflater.from(getActivity());
		final View view = factory.inflate(R.layout.dialog_file_collision, null);
		
		String path = getArguments().getString("path");
		final ArrayList<IFile> collisions = getArguments().getParcelableArrayList("collisions");
		final ArrayList<IFile> toReplace = getArguments().getParcelableArrayList("to_replace");
		// The head of the list is the collision being asked about now.
		final IFile file = collisions.get(0);
		
		boolean cleaning;
		// Any failure reading the application state falls back to the non-cleaning message.
		try { CleanApp app = (CleanApp)getActivity().getApplicationContext(); cleaning = app.isCleaning(); }
    	catch (Exception ex) { cleaning = false; }
		
		TextView text = (TextView)view.findViewById(R.id.text);
		// The name is HTML-encoded before being wrapped in bold, so characters such as "<" or "&"
		// in a file name show literally.
		text.setText(Html.fromHtml(getString(cleaning ? R.string.bop_rename_title : R.string.bkb_rename_title, "<b>" + TextUtils.htmlEncode(file.getName()) + "</b>")));

		final CheckBox applyAll = (CheckBox)view.findViewById(R.id.apply_all);
		// With a single collision there is nothing left to apply the choice to, so the checkbox is
		// hidden.
		if (collisions != null && collisions.size() <= 1) applyAll.setVisibility(View.GONE);
		
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.rename)
			.setView(view)
			.setPositiveButton(R.string.replace, new DialogFileCollisionFragment$4(this, applyAll, collisions, toReplace, path, file))
			.setNegativeButton(android.R.string.cancel, new DialogFileCollisionFragment$3(this))
			.setNeutralButton(R.string.duplicate, new DialogFileCollisionFragment$2(this, applyAll, collisions, toReplace, path))
			.setOnCancelListener(new DialogFileCollisionFragment$1(this))
			.create();
		
		dialog.setView(view, 0, 0, 0, 0);
		return dialog;
	}
}
