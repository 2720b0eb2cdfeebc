/*
 * Walks the user through paste name collisions one file at a time, then starts the paste once
 * every collision has an answer. newInstance packs the destination path, the colliding files and
 * the files already marked for replacement into the arguments. onCreateDialog shows the head of
 * the collision list. Replace marks that file for replacement and the duplicate button leaves it
 * unmarked. Until the last file, or until "apply all" is ticked, each answer drops the head and
 * opens a fresh dialog with the shortened lists. The final answer hands the names of all marked
 * files to DialogUploadingFileFragment.
 */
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
import com.garberix.filemanager.utils.Tools;

import java.util.ArrayList;

public class DialogFileCollisionFragment extends DialogFragment implements DialogInterface.OnCancelListener {
	
	/**
	 * A null toReplace becomes an empty list, so the listeners can always add to it. The target
	 * fragment is handed on to each follow-up dialog and to the paste.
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
		// These list objects come straight from the arguments and are shared by both button
		// listeners, which change them in place before passing them on.
		final ArrayList<IFile> collisions = getArguments().getParcelableArrayList("collisions");
		final ArrayList<IFile> toReplace = getArguments().getParcelableArrayList("to_replace");
		// The head of the list is the file being asked about, so the list must not be empty or
		// get(0) throws.
		final IFile file = collisions.get(0);
		
		boolean cut;
		// Any failure reading the application state falls back to the copy message.
		try { CleanApp app = (CleanApp)getActivity().getApplicationContext(); cut = app.isCut(); }
    	catch (Exception ex) { cut = false; }
		
		TextView text = (TextView)view.findViewById(R.id.text);
		// The name is HTML-encoded before it is wrapped in bold, so characters such as < in a file
		// name show as text and not as markup.
		text.setText(Html.fromHtml(getString(cut ? R.string.bop_rename_title : R.string.bkb_rename_title, "<b>" + TextUtils.htmlEncode(file.getName()) + "</b>")));

		final CheckBox applyAll = (CheckBox)view.findViewById(R.id.apply_all);
		// With one collision left the answer covers everything anyway, so the "apply all" box is
		// hidden.
		if (collisions != null && collisions.size() <= 1) applyAll.setVisibility(View.GONE);
		
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.rename)
			.setView(view)
			.setPositiveButton(R.string.replace, new ReplaceClickListener(this, applyAll, collisions, toReplace, path, file))
			.setNegativeButton(android.R.string.cancel, new CancelClickListener(this))
			.setNeutralButton(R.string.duplicate, new DuplicateClickListener(this, applyAll, collisions, toReplace, path))
			.setOnCancelListener(new CancelListener(this))
			.create();
		
		// Zero padding lets the custom view fill the dialog without the builder's default spacing.
		dialog.setView(view, 0, 0, 0, 0);
		return dialog;
	}

	/**
	 * Cancelling only dismisses, so the paste is never started.
	 */
	static class CancelListener implements DialogInterface.OnCancelListener {
		final DialogFileCollisionFragment outerFragment;

		CancelListener(DialogFileCollisionFragment fragment) {
			outerFragment = fragment;
		}

		@Override
		public void onCancel(DialogInterface dialogInterface) {
			dialogInterface.dismiss();
		}
	}

	static class DuplicateClickListener implements DialogInterface.OnClickListener {
		final DialogFileCollisionFragment outerFragment;
		final CheckBox applyAll;
		final ArrayList collisions;
		final ArrayList toReplace;
		final String path;

		DuplicateClickListener(DialogFileCollisionFragment fragment, CheckBox applyAllBox, ArrayList collisionList, ArrayList toReplaceList, String targetPath) {
			outerFragment = fragment;
			applyAll = applyAllBox;
			collisions = collisionList;
			toReplace = toReplaceList;
			path = targetPath;
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			// Example: three collisions and the box unticked leaves two in the follow-up dialog,
			// and the current file stays out of toReplace.
			if (!applyAll.isChecked() && collisions.size() > 1) {
				// Skip the current file and ask about the next collision
				collisions.remove(0);
				DialogFileCollisionFragment.newInstance(path, collisions, toReplace, outerFragment.getTargetFragment()).show(outerFragment.getActivity().getSupportFragmentManager(), "file_collision_dialog");

			} else {
				// Reached when "apply all" is ticked or this is the last collision. The current
				// file and any remaining ones are not added to toReplace.
				CleanApp app = (CleanApp) outerFragment.getActivity().getApplicationContext();
				// The clipboard files and the cut flag are read from the application when the
				// button is clicked, not when the dialog was built.
				DialogUploadingFileFragment.startPasteWithReplacements(outerFragment.getActivity(), app.getClipboardFiles(), Tools.getFileNames(toReplace), path, app.isCut(), outerFragment.getTargetFragment());
			}
			dialogInterface.dismiss();
		}
	}

	/**
	 * Only closes the dialog, which ends the whole sequence without pasting.
	 */
	static class CancelClickListener implements DialogInterface.OnClickListener {
		final DialogFileCollisionFragment outerFragment;

		CancelClickListener(DialogFileCollisionFragment fragment) {
			outerFragment = fragment;
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			dialogInterface.dismiss();
		}
	}

	static class ReplaceClickListener implements DialogInterface.OnClickListener {
		final DialogFileCollisionFragment outerFragment;
		final CheckBox applyAll;
		final ArrayList collisions;
		final ArrayList toReplace;
		final String path;
		final IFile file;

		ReplaceClickListener(DialogFileCollisionFragment fragment, CheckBox applyAllBox, ArrayList collisionList, ArrayList toReplaceList, String targetPath, IFile currentFile) {
			outerFragment = fragment;
			applyAll = applyAllBox;
			collisions = collisionList;
			toReplace = toReplaceList;
			path = targetPath;
			file = currentFile;
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			// Example: three collisions and the box unticked adds the current file to toReplace
			// and opens a dialog for the other two.
			if (!applyAll.isChecked() && collisions.size() > 1) {
				// Mark the current file for replacement and ask about the next collision
				toReplace.add(file);
				collisions.remove(0);
				DialogFileCollisionFragment.newInstance(path, collisions, toReplace, outerFragment.getTargetFragment()).show(outerFragment.getActivity().getSupportFragmentManager(), "file_collision_dialog");

			} else {
				// Index 0 of collisions is still the current file, so addAll marks it together
				// with every remaining file.
				toReplace.addAll(collisions);
				CleanApp app = (CleanApp) outerFragment.getActivity().getApplicationContext();
				DialogUploadingFileFragment.startPasteWithReplacements(outerFragment.getActivity(), app.getClipboardFiles(), Tools.getFileNames(toReplace), path, app.isCut(), outerFragment.getTargetFragment());
			}
			dialogInterface.dismiss();
		}
	}
}
