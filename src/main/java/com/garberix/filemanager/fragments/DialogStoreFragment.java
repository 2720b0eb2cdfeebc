/*
 * Shows a store dialog that lists in-app products and passes a tapped product to the host activity
 * for purchase. onCreateDialog inflates the view, binds an empty rows list to StoreDialogAdapter
 * and starts LoadProductsTask, which asks the billing service for three fixed product IDs off the
 * main thread. Back on the main thread, showProducts fills rows from the returned JSON details and
 * skips products already unlocked in Prefs. It also adds up price totals into the fragment's
 * fields and builds priceSummary, which the adapter reads to show a struck-through combined price
 * on the everything row. A failed query shows a toast and dismisses the dialog.
 */
package com.garberix.filemanager.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garberix.filemanager.MainActivity;
import com.garberix.filemanager.R;
import com.garberix.filemanager.activities.AbstractFragmentActivity;
import com.garberix.filemanager.utils.Prefs;
import com.garberix.filemanager.utils.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public class DialogStoreFragment extends DialogFragment implements
		DialogInterface.OnCancelListener, AdapterView.OnItemClickListener {

	/**
	 * Takes no arguments; all state is created in onCreateDialog.
	 */
	public static DialogStoreFragment newInstance() {
		DialogStoreFragment f = new DialogStoreFragment();
		return f;
	}

	/**
	 * Backing list shared with the adapter; showProducts clears and refills this same instance in
	 * place, so it must not be replaced.
	 */
	ArrayList<StoreDialogRow> rows;
	StoreDialogAdapter adapter;

	private View dialogView;
	LinearLayout contentLayout;
	ProgressBar progressBar;
	private ListView listView;
	/**
	 * Sum of price_amount_micros for the premium and storage products as returned, counted even
	 * when those products are already unlocked and not listed.
	 */
	double otherTotal = .0f;
	/**
	 * price_amount_micros of the everything product; both totals are only ever added to, and are
	 * compared to decide whether priceSummary is shown.
	 */
	double everythingTotal = .0f;
	/**
	 * Currency code followed by otherTotal in whole units with two decimals, or null when the
	 * everything product is not cheaper than the others combined.
	 */
	String priceSummary = "";
	/**
	 * Assigned from every product's price_currency_code in turn, so it ends up holding the last
	 * one read.
	 */
	String currencyCode = null;

	public DialogStoreFragment() {
		// needed for dialog fragment
	}

	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflated without a parent because the AlertDialog attaches it.
		dialogView = LayoutInflater.from(getActivity()).inflate(
				2130903097, null);
		contentLayout = (LinearLayout) dialogView.findViewById(R.id.ll_content);
		progressBar = (ProgressBar) dialogView.findViewById(R.id.progressbar);
		listView = (ListView) dialogView
				.findViewById(2131624113);
		// Starts empty, so the list shows nothing until showProducts fills it.
		rows = new ArrayList<StoreDialogRow>();
		adapter = new StoreDialogAdapter(this, getActivity(), rows);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		adapter.notifyDataSetChanged();

		// The only button uses the platform cancel label and does nothing beyond the dialog's
		// default dismiss.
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
		final AlertDialog alertDialog = builder.create();
		// Set again with zero spacing so the custom view fills the dialog without the default
		// padding.
		alertDialog.setView(dialogView, 0, 0, 0, 0);

		// execute() can throw RejectedExecutionException when the executor refuses the task; the
		// dialog is still returned, but showProducts never runs and the rows stay empty.
		try {
			new LoadProductsTask(this).execute();
		} catch (RejectedExecutionException e) {
			// noop
		}
		return alertDialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Purchases go through MainActivity.buyItem, so any other host only gets the dismiss
		// below. Analytics labels differ from the IDs: everything is tracked as Premium and
		// premium as AdFree.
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
		// Runs for any host and any product ID; the state-loss variant avoids the exception a
		// plain dismiss throws after the activity saved its state.
		dismissAllowingStateLoss();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Forwards to the host's trackEvent only when the host is an AbstractFragmentActivity; any
	 * exception is swallowed, so analytics can't break the store flow.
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

	/**
	 * Binds StoreDialogRow items to recycled row views, reading priceSummary from the owning
	 * fragment each time a row is bound.
	 */
	static class StoreDialogAdapter extends ArrayAdapter<StoreDialogRow> {
		final DialogStoreFragment fragment;
		private LayoutInflater inflater;

		public StoreDialogAdapter(DialogStoreFragment fragment, Context context,
								  List<StoreDialogRow> rows) {
			super(context, 0, rows);
			this.fragment = fragment;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when given one; the ViewHolder cast relies on createView
			// having tagged every fresh view.
			convertView = convertView != null ? convertView : createView(parent);
			ViewHolder holder = (ViewHolder) convertView.getTag();
			StoreDialogRow row = getItem(position);
			holder.titleView.setText(row.title);
			// Only the everything row shows the struck-through combined price, and only when
			// priceSummary is non-empty (null counts as empty); other rows hide it so recycled
			// views don't keep it.
			if ("android.clean.fm.everything".equals(row.productId)
					&& !TextUtils.isEmpty(this.fragment.priceSummary)) {
				holder.strikeView.setVisibility(View.VISIBLE);
				holder.strikeView.setText(this.fragment.priceSummary);
				holder.strikeView.setPaintFlags(holder.strikeView
						.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				holder.strikeView.setVisibility(View.GONE);
			}
			// A null, empty or whitespace-only subtitle hides the view.
			if (row.subtitle != null && row.subtitle.trim().length() > 0) {
				holder.subtitleView.setText(row.subtitle);
				holder.subtitleView.setVisibility(View.VISIBLE);
			} else {
				holder.subtitleView.setVisibility(View.GONE);
			}
			// Price visibility follows the same subtitle test, so a row without a subtitle also
			// shows no price.
			if (row.subtitle != null && row.subtitle.trim().length() > 0) {
				holder.priceView.setText(row.price);
				holder.priceView.setVisibility(View.VISIBLE);
			} else {
				holder.priceView.setVisibility(View.GONE);
			}
			return convertView;
		}

		private View createView(ViewGroup parent) {
			View v = inflater.inflate(2130903112,
					parent, false);
			// The tag keeps the looked-up child views, so getView skips findViewById when a row is
			// reused.
			v.setTag(new ViewHolder(this, v));
			return v;
		}

		static class ViewHolder {
			final StoreDialogAdapter adapter;
			TextView titleView;
			TextView subtitleView;
			TextView priceView;
			TextView strikeView;

			ViewHolder(StoreDialogAdapter adapter, View v) {
				this.adapter = adapter;
				// text1 and text2 are platform IDs; text3 and text4 come from the app's R.
				titleView = (TextView) v.findViewById(android.R.id.text1);
				subtitleView = (TextView) v
						.findViewById(android.R.id.text2);
				priceView = (TextView) v.findViewById(R.id.text3);
				strikeView = (TextView) v.findViewById(R.id.text4);
			}
		}
	}

	/**
	 * One purchasable entry: productId drives click handling and the strike-price rule, and price
	 * is the formatted price string from the billing details.
	 */
	static class StoreDialogRow {
		final DialogStoreFragment fragment;
		String productId;
		String title;
		String subtitle;
		String price;

		public StoreDialogRow(DialogStoreFragment fragment, String productId, String title,
							  String subtitle, String price) {
			this.fragment = fragment;
			this.productId = productId;
			this.title = title;
			this.subtitle = subtitle;
			this.price = price;
		}
	}

	/**
	 * Fetches product details on a background thread and applies them on the main thread, keeping
	 * a strong reference to the fragment while it runs.
	 */
	static class LoadProductsTask extends AsyncTask<Void, Void, Bundle> {
		final DialogStoreFragment fragment;

		LoadProductsTask(DialogStoreFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected Bundle doInBackground(Void... params) {
			return loadProducts(params);
		}

		@Override
		protected void onPostExecute(Bundle result) {
			showProducts(result);
		}

		/**
		 * Requests details for the three product IDs from the billing service (API version 3, item
		 * type inapp). Returns null when the host isn't MainActivity or the call throws, and
		 * showProducts treats null as a failure.
		 */
		protected Bundle
		loadProducts(Void... params) {
			try {
				ArrayList<String> skuList = new ArrayList<String>();
				skuList.add("android.clean.fm.everything");
				skuList.add("android.clean.fm.premium");
				skuList.add("android.clean.fm.storage");
				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
				// getActivity() may be null by now; instanceof is false for null, so a detached
				// fragment yields null.
				if (fragment.getActivity() instanceof MainActivity) {
					Bundle skuDetails = ((MainActivity) fragment.getActivity())
							.getBillingService().getSkuDetails(3,
									fragment.getActivity().getPackageName(),
									"inapp", querySkus);
					return skuDetails;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Succeeds only when RESPONSE_CODE is 0. A null bundle throws inside the try, and a
		 * non-zero code or any exception falls through to the toast and dismiss at the end.
		 */
		protected void showProducts(Bundle result) {
			try {
				int response = result.getInt("RESPONSE_CODE");
				if (response == 0) {
					fragment.rows.clear();
					ArrayList<String> responseList = result
							.getStringArrayList("DETAILS_LIST");
					for (String thisResponse : responseList) {
						JSONObject object = new JSONObject(thisResponse);
						String productId = object.getString("productId");
						String price = object.getString("price");
						int priceAmountMicros = object
								.getInt("price_amount_micros");
						fragment.currencyCode = object.getString("price_currency_code");
						// The everything row is always listed. Premium and storage are listed only
						// when not yet unlocked, but their prices count toward otherTotal either
						// way.
						if (productId.equals("android.clean.fm.everything")) {
							fragment.everythingTotal += priceAmountMicros;
							fragment.rows.add(new StoreDialogRow(fragment, productId,
									fragment.getString(2131165454),
									fragment.getString(2131165455),
									price));
						} else if (productId.equals("android.clean.fm.premium")) {
							fragment.otherTotal += priceAmountMicros;
							if (!Prefs.isAdFreeUnlocked(fragment.getActivity()))
								fragment.rows.add(new StoreDialogRow(fragment, productId,
										fragment.getString(2131165457),
										fragment.getString(2131165458),
										price));
						} else if (productId.equals("android.clean.fm.storage")) {
							fragment.otherTotal += priceAmountMicros;
							if (!Prefs.isStorageUnlocked(fragment.getActivity()))
								fragment.rows.add(new StoreDialogRow(fragment, productId,
										fragment.getString(2131165459),
										fragment.getString(2131165460),
										price));
						}
					}

					try {
						// Example: premium at 1990000 and storage at 2990000 micros give
						// otherTotal 4980000. With everything at 3990000 the difference is
						// positive, so formatDecimal gets 4.98 with 2 decimals. If everything
						// costs at least the sum, priceSummary becomes null and no strike price is
						// shown.
						if (fragment.otherTotal - fragment.everythingTotal > .0f)
							fragment.priceSummary = fragment.currencyCode
									+ Tools.formatDecimal(
											(fragment.otherTotal / 1000000f), 2);
						else
							fragment.priceSummary = null;
					} catch (Exception e) {
						fragment.priceSummary = null;
					}

					// Swaps the progress bar for the content and refreshes the list with the new
					// rows.
					fragment.contentLayout.setVisibility(View.VISIBLE);
					fragment.progressBar.setVisibility(View.GONE);
					fragment.adapter.notifyDataSetChanged();

					// if nothing to buy, close the dialog
					if (fragment.rows.size() <= 0)
						fragment.dismissAllowingStateLoss();

					// Counted as a show only on the success path; the return skips the error toast
					// and dismiss below.
					fragment.trackEvent("Store", "Dialog", "Show", 1);
					return;

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The toast is skipped when the activity is gone, finishing or destroyed.
			if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()
					&& !Tools.isActivityDestroyed(fragment.getActivity()))
				Toast.makeText(fragment.getActivity(),
						2131165423,
						Toast.LENGTH_SHORT).show();

			// Any exception from dismissing here is printed and ignored.
			try {
				fragment.dismissAllowingStateLoss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
