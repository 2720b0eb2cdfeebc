package com.garberix.filemanager.fragments;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.garberix.filemanager.CleanApp;
import com.garberix.filemanager.utils.Tools;

import java.util.ArrayList;

/**
 * Neutral button handler. Without "apply to all" and with more collisions left, it reopens the
 * dialog for the rest. Otherwise it starts the paste with the replacements collected so far; the
 * current file is not added.
 */
class DialogFileCollisionFragment$2 implements DialogInterface.OnClickListener {
    final DialogFileCollisionFragment outerFragment;
    final CheckBox applyAll;
    final ArrayList collisions;
    final ArrayList toReplace;
    final String path;

    DialogFileCollisionFragment$2(DialogFileCollisionFragment fragment, CheckBox applyAllBox, ArrayList collisionList, ArrayList toReplaceList, String targetPath) {
        outerFragment = fragment;
        applyAll = applyAllBox;
        collisions = collisionList;
        toReplace = toReplaceList;
        path = targetPath;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (!applyAll.isChecked() && collisions.size() > 1) {
        	// Skip the current file and ask about the next collision
        	collisions.remove(0);
        	// The follow-up dialog gets the shortened list, so its first entry is the next
        	// collision.
        	DialogFileCollisionFragment.newInstance(path, collisions, toReplace, outerFragment.getTargetFragment()).show(outerFragment.getActivity().getSupportFragmentManager(), "file_collision_dialog");
        	
        } else {
        	CleanApp app = (CleanApp) outerFragment.getActivity().getApplicationContext();
			// When applyAll is checked, the remaining collisions are not added to toReplace.
			DialogUploadingFileFragment.startPasteWithReplacements(outerFragment.getActivity(), app.getSelectedPaths(), Tools.getFileNames(toReplace), path, app.isCleaning(), outerFragment.getTargetFragment());
        }
        dialogInterface.dismiss();
    }
}
