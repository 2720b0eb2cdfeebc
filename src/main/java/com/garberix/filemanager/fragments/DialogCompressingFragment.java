/*
 * Shows a progress dialog for one compression job, picked out by the id argument, and drives it
 * from CompressService events on the default EventBus. It listens only between onResume and
 * onPause, and onPause also closes the dialog. A matching update event shows the archive name. A
 * matching error or finish event cancels a notification, stops that event from going further and
 * closes the dialog. Both buttons stop listening, and the negative one also posts a cancel-by-user
 * event.
 */
package com.garberix.filemanager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garberix.filemanager.R;
import com.garberix.filemanager.services.CompressService;
import com.garberix.filemanager.utils.Tools;

import de.greenrobot.event.EventBus;

public class DialogCompressingFragment extends DialogFragment {
TextView messageView;
/**
 * The id lives only in the arguments Bundle, so it survives recreation. Each handler reads it back
 * and ignores events whose uid differs; TextUtils.equals counts two nulls as equal.
 */
public static DialogCompressingFragment newInstance(String id) {
	
  DialogCompressingFragment frag = new DialogCompressingFragment();
  Bundle args = new Bundle();
  args.putString("id", id);
  frag.setArguments(args);
  return frag;
    }

@Override
public void onResume() {
	super.onResume();
	// Priority 100 runs these handlers before default-priority (0) subscribers, which is what lets
	// the error and finish handlers cancel delivery before those subscribers see the event.
	EventBus.getDefault().register(this, 100);
}
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// Together with the builder's setCancelable(false), this stops back presses and outside
    	// taps from closing the dialog; only a button or a matching event ends it.
    	setCancelable(false);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_progress, null);
        messageView = (TextView) v.findViewById(R.id.dialog_progress_message);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.compressing)
                .setView(v)
                .setCancelable(false).setPositiveButton(
                        2131165283, new BackgroundClickListener(this)
                )
                .setNegativeButton(R.string.cancel, new CancelClickListener(this))
                .create();
    }
	public void onEvent(CompressService.EventUpdate event){
		if (TextUtils.equals(event.uid, getArguments().getString("id"))) {
			Tools.logMessage("EventUpdate in Dialog");
		    // EventBus calls onEvent on the posting thread, so the text change is handed to the UI
		    // thread.
		    getActivity().runOnUiThread(new UpdateMessageRunnable(this, event));
		}
	}
	public void onEvent(CompressService.EventError event) {
		Tools.logMessage("EventError in Dialog");
        try {
            // Any exception, such as getActivity() returning null after detach, is swallowed, and
            // the event then carries on to other subscribers.
            if (TextUtils.equals(event.uid, getArguments().getString("id"))){
                ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(2131165559);
        		// Lower-priority subscribers never receive this event; EventBus allows this only
        		// in a posting-thread handler like this one.
        		EventBus.getDefault().cancelEventDelivery(event);
                this.dismissAllowingStateLoss();
            }
        } catch (Exception e) {
        }
    }
	public void onEvent(CompressService.EventFinished event) {
		Tools.logMessage("EventFinished in Dialog");
        try {
            if (TextUtils.equals(event.uid, getArguments().getString("id"))){
                ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(2131165559);
        		EventBus.getDefault().cancelEventDelivery(event);
                this.dismissAllowingStateLoss();
            }
        } catch (Exception e) {
        }
    }
	@Override
	public void onPause() {
		super.onPause();
		// Events posted while paused are missed by this fragment, and the dialog is closed rather
		// than kept across the pause.
		EventBus.getDefault().unregister(this);
		try{
			this.dismissAllowingStateLoss();
		} catch (Exception e) {
	      }
	}

	static class CancelClickListener implements DialogInterface.OnClickListener {

		final DialogCompressingFragment fragment;

		CancelClickListener(DialogCompressingFragment dialogCompressingFragment) {
			this.fragment = dialogCompressingFragment;
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			// Unregistering before posting keeps this fragment from handling any event the
			// cancellation leads to. The cancel event carries no id.
			EventBus.getDefault().unregister(this.fragment);
			EventBus.getDefault().post(new CompressService.EventCanceledByUser());
		}
	}

	static class BackgroundClickListener implements DialogInterface.OnClickListener {

		final DialogCompressingFragment fragment;

		BackgroundClickListener(DialogCompressingFragment dialogCompressingFragment) {
			this.fragment = dialogCompressingFragment;
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			// Only stops listening; nothing is posted, so the job keeps running after the dialog
			// closes.
			EventBus.getDefault().unregister(this.fragment);
		}
	}

	static class UpdateMessageRunnable implements Runnable {

		final CompressService.EventUpdate update;

		final DialogCompressingFragment fragment;

		UpdateMessageRunnable(DialogCompressingFragment dialogCompressingFragment, CompressService.EventUpdate eventUpdate) {
			this.fragment = dialogCompressingFragment;
			this.update = eventUpdate;
		}

		@Override
		public void run() {
			try {
				// messageView stays null until onCreateDialog has run; the catch covers that.
				this.fragment.messageView.setText(this.update.archiveName);
			} catch (Exception e) {
			}
		}
	}
}
