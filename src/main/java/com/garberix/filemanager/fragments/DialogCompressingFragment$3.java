package com.garberix.filemanager.fragments;

import com.garberix.filemanager.services.CompressService;

class DialogCompressingFragment$3 implements Runnable {

	final CompressService.EventUpdate update;

	final DialogCompressingFragment fragment;

	DialogCompressingFragment$3(DialogCompressingFragment dialogCompressingFragment, CompressService.EventUpdate eventUpdate) {
		this.fragment = dialogCompressingFragment;
		this.update = eventUpdate;
	}

	@Override
	public void run() {
		try {
			// messageView is null until onCreateDialog has run; that case, and any other failure,
			// is ignored.
			this.fragment.messageView.setText(this.update.archiveName);
		} catch (Exception e) {
		}
	}
}
