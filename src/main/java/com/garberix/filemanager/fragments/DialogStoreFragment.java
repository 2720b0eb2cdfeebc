package com.garberix.filemanager.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.garberix.filemanager.MainActivity;
import com.garberix.filemanager.R;
import com.garberix.filemanager.activities.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

/**
 * Store dialog listing the in-app products that can still be bought. Rows start empty and are
 * filled by LoadProductsTask; the list is dismissed when nothing is left to buy.
 */
public class DialogStoreFragment extends DialogFragment implements
		DialogInterface.OnCancelListener, AdapterView.OnItemClickListener {

	public static DialogStoreFragment newInstance() {
		DialogStoreFragment f = new DialogStoreFragment();
		return f;
	}

	/**
	 * Shared with the adapter, which holds this same list, so the task's clear/add shows after
	 * notifyDataSetChanged.
	 */
	ArrayList<DialogStoreFragment$StoreDialogRow> rows;
	DialogStoreFragment$StoreDialogAdapter adapter;

	private View dialogView;
	LinearLayout contentLayout;
	ProgressBar progressBar;
	private ListView listView;
	/**
	 * Sums of price_amount_micros, added to by LoadProductsTask and never reset in the shown code.
	 */
	double otherTotal = .0f;
	double everythingTotal = .0f;
	/**
	 * Stays null when the bundle is not cheaper than its parts; the adapter then hides the
	 * struck-through price.
	 */
	String priceSummary = "";
	String currencyCode = null;

	public DialogStoreFragment() {
		// needed for dialog fragment
	}

	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialogView = LayoutInflater.from(getActivity()).inflate(
				2130903097, null);
		contentLayout = (LinearLayout) dialogView.findViewById(R.id.ll_content);
		progressBar = (ProgressBar) dialogView.findViewById(R.id.progressbar);
		listView = (ListView) dialogView
				.findViewById(2131624113);
		rows = new ArrayList<DialogStoreFragment$StoreDialogRow>();
		adapter = new DialogStoreFragment$StoreDialogAdapter(this, getActivity(), rows);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		adapter.notifyDataSetChanged();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setView(dialogView)
				.setPositiveButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

					}
				});
		// Zero spacing lets the custom view fill the dialog without the default padding.
		final AlertDialog alertDialog = builder.create();
		alertDialog.setView(dialogView, 0, 0, 0, 0);

		// The executor can refuse the task. It is then dropped and the dialog keeps showing its
		// progress bar.
		try {
			new DialogStoreFragment$LoadProductsTask(this).execute();
		} catch (RejectedExecutionException e) {
			// noop
		}
		return alertDialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The dialog is dismissed even when the activity is not a MainActivity and nothing is
		// bought.
		if (getActivity() != null && getActivity() instanceof MainActivity)
			switch (rows.get(position).productId) {
			case "android.clean.fm.everything":
				((MainActivity) getActivity())
						.buyItem("android.clean.fm.everything");
				trackEvent("Store", "Premium", "Click", 1);
				break;
			case "android.clean.fm.premium":
				((MainActivity) getActivity())
						.buyItem("android.clean.fm.premium");
				trackEvent("Store", "AdFree", "Click", 1);
				break;
			case "android.clean.fm.storage":
				((MainActivity) getActivity())
						.buyItem("android.clean.fm.storage");
				trackEvent("Store", "Storage", "Click", 1);
				break;
			}
		dismissAllowingStateLoss();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Failures are swallowed so tracking can never break a click or the dialog flow.
	 */
	final void trackEvent(String category, String action, String label,
			long value) {
		try {
			if (getActivity() != null
					&& getActivity() instanceof AbstractFragmentActivity) {
				((AbstractFragmentActivity) getActivity()).trackEvent(category, action,
						label, value);
			}
		} catch (Exception e) {
			// noop
		}
	}

}
