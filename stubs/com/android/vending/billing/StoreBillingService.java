// Stand-in for the Play Store app's billing v3 service (the service bound through
// "com.android.vending.billing.InAppBillingService.BIND"). It answers unpaid: it lists only the
// products that a caller gives it, owns only what a caller says, and its buy screen cancels.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** In-process billing service; bind to it with the binder from {@link #onBind}. */
public class StoreBillingService extends Service {
    /** Listed products: type ("inapp" or "subs") to product id to price. */
    private final Map<String, Map<String, String>> prices = new LinkedHashMap<>();
    /** Owned items: type to purchase token to purchase data. */
    private final Map<String, Map<String, JSONObject>> owned = new LinkedHashMap<>();

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion == 3 && prices.containsKey(type) ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            synchronized (StoreBillingService.this) {
                Map<String, String> listed = prices.get(type);
                for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    if (listed != null && listed.containsKey(id)) {
                        // Each detail carries only productId, type and price. The Play billing v3
                        // service also sends fields such as title, description and
                        // price_amount_micros.
                        details.add(json("productId", id, "type", type,
                                "price", listed.get(id)).toString());
                    }
                }
            }
            Bundle result = response(0);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            synchronized (StoreBillingService.this) {
                if (prices.get(type) == null || !prices.get(type).containsKey(sku)) {
                    return response(4);
                }
                for (JSONObject data : owned.get(type).values()) {
                    if (sku.equals(data.optString("productId"))) {
                        return response(7);
                    }
                }
            }
            Intent buy = new Intent(StoreBillingService.this, StoreBuyActivity.class)
                    .putExtra("productId", sku);
            Bundle result = response(0);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(StoreBillingService.this, 0,
                    buy, PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type,
                String continuationToken) {
            ArrayList<String> data = new ArrayList<>();
            synchronized (StoreBillingService.this) {
                if (owned.containsKey(type)) {
                    for (JSONObject o : owned.get(type).values()) {
                        data.add(o.toString());
                    }
                }
            }
            // Only INAPP_PURCHASE_DATA_LIST is filled, and continuationToken is ignored. The Play
            // service also returns INAPP_PURCHASE_ITEM_LIST and INAPP_DATA_SIGNATURE_LIST and can
            // page results.
            Bundle result = response(0);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (StoreBillingService.this) {
                return owned.get("inapp").remove(purchaseToken) != null ? 0 : 8;
            }
        }
    };

    public StoreBillingService() {
        prices.put("inapp", new LinkedHashMap<String, String>());
        prices.put("subs", new LinkedHashMap<String, String>());
        owned.put("inapp", new LinkedHashMap<String, JSONObject>());
        owned.put("subs", new LinkedHashMap<String, JSONObject>());
    }

    /** Lists a product of the given type at the given price. */
    public synchronized void listProduct(String type, String productId, String price) {
        prices.get(type).put(productId, price);
    }

    /** Makes the user own a product, bought at purchaseTime (ms) under purchaseToken. */
    public synchronized void own(String type, String productId, long purchaseTime, String purchaseToken) {
        // The purchase data has no orderId, packageName or purchaseState, which the Play service
        // includes.
        owned.get(type).put(purchaseToken, json("productId", productId,
                "purchaseTime", purchaseTime, "purchaseToken", purchaseToken));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static JSONObject json(Object... keysAndValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
