package com.garberix.filemanager.fragments;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.garberix.filemanager.CleanApp;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Tools;

import java.util.ArrayList;

/**
 * Positive button handler. It mirrors the neutral one but adds files to toReplace. Files go in one
 * at a time, or all remaining at once when "apply to all" is checked or this is the last
 * collision.
 */
class DialogFileCollisionFragment$4 implements DialogInterface.OnClickListener {
    final DialogFileCollisionFragment outerFragment;
    final CheckBox applyAll;
    final ArrayList collisions;
    final ArrayList toReplace;
    final String path;
    final IFile file;

    DialogFileCollisionFragment$4(DialogFileCollisionFragment fragment, CheckBox applyAllBox, ArrayList collisionList, ArrayList toReplaceList, String targetPath, IFile currentFile) {
        outerFragment = fragment;
        applyAll = applyAllBox;
        collisions = collisionList;
        toReplace = toReplaceList;
        path = targetPath;
        file = currentFile;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (!applyAll.isChecked() && collisions.size() > 1) {
        	// Mark the current file for replacement and ask about the next collision
        	toReplace.add(file);
        	collisions.remove(0);
        	DialogFileCollisionFragment.newInstance(path, collisions, toReplace, outerFragment.getTargetFragment()).show(outerFragment.getActivity().getSupportFragmentManager(), "file_collision_dialog");
        	
        } else {
        	// collisions still holds the current file at index 0, so it is added together with
        	// every later one.
        	toReplace.addAll(collisions);
        	CleanApp app = (CleanApp) outerFragment.getActivity().getApplicationContext();
			// The paste receives only the names from toReplace, via Tools.getFileNames, plus the
			// selected paths held by the application.
			DialogUploadingFileFragment.startPasteWithReplacements(outerFragment.getActivity(), app.getSelectedPaths(), Tools.getFileNames(toReplace), path, app.isCleaning(), outerFragment.getTargetFragment());
        }
        dialogInterface.dismiss();
    }
}
