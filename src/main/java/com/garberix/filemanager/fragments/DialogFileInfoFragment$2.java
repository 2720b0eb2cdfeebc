package com.garberix.filemanager.fragments;

import android.content.DialogInterface;

/**
 * OK button. It unregisters the same way as cancel, so results still pending from the services are
 * ignored.
 */
class DialogFileInfoFragment$2 implements DialogInterface.OnClickListener {
    final DialogFileInfoFragment outerFragment;

    DialogFileInfoFragment$2(DialogFileInfoFragment fragment) {
        outerFragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        try { outerFragment.getActivity().unregisterReceiver(outerFragment.md5Receiver); } catch (Exception ex) { }
        try { outerFragment.getActivity().unregisterReceiver(outerFragment.sizeReceiver); } catch (Exception ex) { }
    }
}
