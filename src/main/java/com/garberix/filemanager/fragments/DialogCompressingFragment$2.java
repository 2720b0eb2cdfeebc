package com.garberix.filemanager.fragments;

import android.content.DialogInterface;

import de.greenrobot.event.EventBus;

class DialogCompressingFragment$2 implements DialogInterface.OnClickListener {

	final DialogCompressingFragment fragment;

	DialogCompressingFragment$2(DialogCompressingFragment dialogCompressingFragment) {
		this.fragment = dialogCompressingFragment;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		// Unlike the cancel button, this posts no cancel event. AlertDialog's default button
		// handling closes the dialog.
		EventBus.getDefault().unregister(this.fragment);
	}
}
