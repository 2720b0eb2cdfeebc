package com.garberix.filemanager.fragments;

import android.content.DialogInterface;

import com.garberix.filemanager.services.CompressService;

import de.greenrobot.event.EventBus;

class DialogCompressingFragment$1 implements DialogInterface.OnClickListener {

	final DialogCompressingFragment fragment;

	DialogCompressingFragment$1(DialogCompressingFragment dialogCompressingFragment) {
		this.fragment = dialogCompressingFragment;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		// The cancel event carries no uid, so it is not tied to this dialog's request id.
		EventBus.getDefault().unregister(this.fragment);
		EventBus.getDefault().post(new CompressService.EventCanceledByUser());
	}
}
