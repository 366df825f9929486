package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the app store's billing service (the store app is not rebuilt). It answers
 * unpaid: nothing is owned, and the purchase page it hands out never completes a purchase. Only a
 * test's own call to setOwnedForTest records an owned item. One store per running application.
 */
public class InAppBillingStore implements IInAppBillingService {
    private static InAppBillingStore store;

    private final Context context;
    private final Map<String, String> ownedItems = new LinkedHashMap<>();

    private InAppBillingStore(Context context) {
        this.context = context;
    }

    public static synchronized InAppBillingStore connect(Context context) {
        Context application = context.getApplicationContext();
        if (store == null || store.context != application) {
            store = new InAppBillingStore(application);
        }
        return store;
    }

    /** For tests only: records that the application owns the item sku. */
    public synchronized void setOwnedForTest(String sku) throws JSONException {
        JSONObject purchase = new JSONObject();
        purchase.put("orderId", "test." + sku);
        purchase.put("packageName", context.getPackageName());
        purchase.put("productId", sku);
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("purchaseState", 0);
        purchase.put("purchaseToken", "test-token." + sku);
        ownedItems.put(sku, purchase.toString());
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Subscriptions ("subs") get 3 here even where the store supports them; only "inapp" at
        // version 3 or later answers 0.
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if ("inapp".equals(type) && context.getPackageName().equals(packageName)) {
            for (Map.Entry<String, String> item : ownedItems.entrySet()) {
                skus.add(item.getKey());
                data.add(item.getValue());
                // Each signature is empty, where the store sends a signature of the purchase data
                // that the app can verify.
                signatures.add("");
            }
        }
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    /** The purchase page is the store's own screen, which this stand-in doesn't have. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchasePage = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku);
        Bundle bundle = new Bundle();
        // Always answers 0, even for an item already owned, where the store answers 7;
        // developerPayload is dropped.
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchasePage, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }
}
