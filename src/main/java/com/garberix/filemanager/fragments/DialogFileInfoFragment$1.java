package com.garberix.filemanager.fragments;

import android.content.DialogInterface;

/**
 * Cancel path. It unregisters both receivers so pending results are dropped; each call may throw
 * if that receiver was never registered.
 */
class DialogFileInfoFragment$1 implements DialogInterface.OnCancelListener {
    final DialogFileInfoFragment outerFragment;

    DialogFileInfoFragment$1(DialogFileInfoFragment fragment) {
        outerFragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
    	try { outerFragment.getActivity().unregisterReceiver(outerFragment.md5Receiver); } catch (Exception ex) { }
		try { outerFragment.getActivity().unregisterReceiver(outerFragment.sizeReceiver); } catch (Exception ex) { }
    }
}
