package com.garberix.filemanager.stubs;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the Play Store's billing service, which is not here: it lists its own products and
 * answers unpaid. getPurchases owns nothing and no purchase completes (getBuyIntent answers
 * BILLING_UNAVAILABLE); only a test's own setOwned makes it own a SKU. Tests and the start example
 * register it for the billing intent through Robolectric.
 */
public class UnpaidBillingService extends IInAppBillingService.Stub {
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    private static final String CURRENCY = "USD";

    /**
     * The products on offer: SKU, title and price in micros.
     */
    private static final Map<String, Object[]> PRODUCTS = new LinkedHashMap<>();

    static {
        PRODUCTS.put("android.clean.fm.everything", new Object[]{"Everything", 3990000});
        PRODUCTS.put("android.clean.fm.premium", new Object[]{"Premium", 1990000});
        PRODUCTS.put("android.clean.fm.storage", new Object[]{"Storage", 2990000});
    }

    private final Set<String> owned = Collections.synchronizedSet(new HashSet<String>());

    /**
     * For tests only: from now on the given SKU counts as bought.
     */
    public void setOwned(String sku) {
        owned.add(sku);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null) {
            for (String sku : skus) {
                Object[] product = PRODUCTS.get(sku);
                // unknown SKUs are left out of the list
                if (product == null) {
                    continue;
                }
                int micros = (Integer) product[1];
                try {
                    details.add(new JSONObject()
                            .put("productId", sku)
                            .put("type", "inapp")
                            .put("title", product[0])
                            .put("price", "$" + String.format(Locale.US, "%.2f", micros / 1000000f))
                            .put("price_amount_micros", micros)
                            .put("price_currency_code", CURRENCY)
                            .toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /**
     * No purchase can be made here, so no buy intent is given.
     */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (!PRODUCTS.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
        } else if (owned.contains(sku)) {
            result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
        } else {
            result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        }
        return result;
    }

    /**
     * Lists what setOwned marked as bought, unsigned; nothing otherwise.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if ("inapp".equals(type)) {
            synchronized (owned) {
                for (String sku : owned) {
                    try {
                        data.add(new JSONObject()
                                .put("packageName", packageName)
                                .put("productId", sku)
                                .put("purchaseState", 0)
                                .put("purchaseToken", sku)
                                .toString());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    items.add(sku);
                    signatures.add("");
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }
}
