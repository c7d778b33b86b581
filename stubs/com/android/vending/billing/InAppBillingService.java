/*
 * Stand-in for Google Play's billing service (the other side of com.android.vending.billing.
 * InAppBillingService.BIND). It answers unpaid: nothing is owned and a buy ends cancelled. Only a
 * caller's own allowPurchase or own makes a purchase; consuming removes it again.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
    private final Context context;
    private final Set<String> paidSkus = new HashSet<String>();
    /** Owned purchases by token: {type, purchase data, sku}. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private Intent buyResult;

    public InAppBillingService(Context context) {
        this.context = context;
    }

    /** The next buy of the sku is paid. */
    public synchronized void allowPurchase(String sku) {
        paidSkus.add(sku);
    }

    /** Records an owned purchase and returns its purchase data. */
    public synchronized String own(String sku, String type, String payload) {
        String token = UUID.randomUUID().toString();
        JSONObject data = new JSONObject();
        try {
            data.put("orderId", "GPA." + token.substring(0, 8));
            data.put("packageName", context.getPackageName());
            data.put("productId", sku);
            data.put("purchaseTime", System.currentTimeMillis());
            data.put("purchaseState", 0);
            data.put("developerPayload", payload);
            data.put("purchaseToken", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.put(token, new String[]{type, data.toString(), sku});
        return data.toString();
    }

    /** What the store screen of the last paid buy hands back to the buyer's activity. */
    public synchronized Intent getBuyResult() {
        return buyResult;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(type)) {
                data.add(purchase[1]);
                // Each signature is empty here, whereas Google Play returns one for the purchase
                // data.
                signatures.add("");
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        for (String[] purchase : owned.values()) {
            if (purchase[2].equals(sku)) {
                bundle.putInt("RESPONSE_CODE", 7);
                return bundle;
            }
        }
        if (!paidSkus.remove(sku)) {
            bundle.putInt("RESPONSE_CODE", 1);
            return bundle;
        }
        buyResult = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", own(sku, type, developerPayload))
                .putExtra("INAPP_DATA_SIGNATURE", "");
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyResult, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String sku, String type, String developerPayload) {
        // oldSkus is ignored here and the buy is an ordinary one, whereas Google Play replaces the
        // old subscriptions.
        return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }
}
