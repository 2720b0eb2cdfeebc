package com.garberix.filemanager.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.garberix.filemanager.MainActivity;
import com.garberix.filemanager.utils.Prefs;
import com.garberix.filemanager.utils.Tools;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Queries the billing service off the UI thread, then fills the fragment's rows on the UI thread.
 * It holds the fragment directly, so the fragment may be detached when onPostExecute runs.
 */
class DialogStoreFragment$LoadProductsTask extends AsyncTask<Void, Void, Bundle> {
	final DialogStoreFragment fragment;

	DialogStoreFragment$LoadProductsTask(DialogStoreFragment fragment) {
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
	 * Returns null when the activity is not a MainActivity or the billing call throws.
	 * showProducts treats that as a failure.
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
			if (fragment.getActivity() instanceof MainActivity) {
				// In-app billing API version 3, "inapp" product type, queried for the three SKUs
				// listed above.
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

	protected void showProducts(Bundle result) {
		try {
			// A null result throws here and falls through to the toast and dismiss below.
			int response = result.getInt("RESPONSE_CODE");
			// 0 is the billing OK code. Any other code takes the failure path.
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
					// Every entry overwrites this, so the summary uses the last entry's currency.
					fragment.currencyCode = object.getString("price_currency_code");
					if (productId.equals("android.clean.fm.everything")) {
						// The everything bundle is always listed. The other two are listed only
						// while not yet unlocked.
						fragment.everythingTotal += priceAmountMicros;
						// getString throws once the fragment is detached, which also ends in the
						// failure path.
						fragment.rows.add(new DialogStoreFragment$StoreDialogRow(fragment, productId,
								fragment.getString(2131165454),
								fragment.getString(2131165455),
								price));
					} else if (productId.equals("android.clean.fm.premium")) {
						fragment.otherTotal += priceAmountMicros;
						if (!Prefs.isAdFreeUnlocked(fragment.getActivity()))
							fragment.rows.add(new DialogStoreFragment$StoreDialogRow(fragment, productId,
									fragment.getString(2131165457),
									fragment.getString(2131165458),
									price));
					} else if (productId.equals("android.clean.fm.storage")) {
						fragment.otherTotal += priceAmountMicros;
						if (!Prefs.isStorageUnlocked(fragment.getActivity()))
							fragment.rows.add(new DialogStoreFragment$StoreDialogRow(fragment, productId,
									fragment.getString(2131165459),
									fragment.getString(2131165460),
									price));
					}
				}

				try {
					// Micros to currency units. Premium 1,990,000 plus storage 2,990,000 is
					// 4,980,000, so the summary becomes the currency code followed by 4.98. It is
					// set only when the parts together cost more than the bundle.
					if (fragment.otherTotal - fragment.everythingTotal > .0f)
						fragment.priceSummary = fragment.currencyCode
								+ Tools.formatDecimal(
										(fragment.otherTotal / 1000000f), 2);
					else
						fragment.priceSummary = null;
				} catch (Exception e) {
					fragment.priceSummary = null;
				}

				fragment.contentLayout.setVisibility(View.VISIBLE);
				fragment.progressBar.setVisibility(View.GONE);
				fragment.adapter.notifyDataSetChanged();

				// if nothing to buy, close the dialog
				if (fragment.rows.size() <= 0)
					fragment.dismissAllowingStateLoss();

				fragment.trackEvent("Store", "Dialog", "Show", 1);
				// Success returns early so the toast and dismiss below run only on failure.
				return;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The toast is shown only while the activity is still alive.
		if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()
				&& !Tools.isActivityDestroyed(fragment.getActivity()))
			Toast.makeText(fragment.getActivity(),
					2131165423,
					Toast.LENGTH_SHORT).show();

		try {
			fragment.dismissAllowingStateLoss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
