// Stand-in for Google Play's billing service (the Play Store), which is not rebuilt. It keeps the player's
// purchases in memory and answers unpaid: nothing is owned until a caller records a purchase with addPurchase.
// The buy intent opens the store's purchase screen, which is not rebuilt either.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers the billing calls from the in-memory purchase list. Unlike Google Play, which splits a
 * long purchase list into pages, getPurchases ignores continuationToken and returns every matching
 * purchase at once, with no INAPP_CONTINUATION_TOKEN.
 */
public class InAppBillingService extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0, RESULT_BILLING_UNAVAILABLE = 3, RESULT_ITEM_ALREADY_OWNED = 7, RESULT_ITEM_NOT_OWNED = 8;

    final Context mContext;
    // each owned purchase: {type, productId, purchaseToken, purchase data, signature}
    final List<String[]> mOwned = new ArrayList<>();

    public InAppBillingService(Context context) {
        mContext = context;
    }

    public void addPurchase(String type, String purchaseData, String signature) throws JSONException {
        JSONObject o = new JSONObject(purchaseData);
        mOwned.add(new String[] {type, o.getString("productId"), o.getString("purchaseToken"), purchaseData, signature});
    }

    String[] find(int field, String value) {
        for (String[] p : mOwned) {
            if (p[field].equals(value)) return p;
        }
        return null;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return (apiVersion == 3) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (find(1, sku) != null) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
            return answer;
        }
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku).putExtra("type", type);
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (String[] p : mOwned) {
            if (!p[0].equals(type)) continue;
            skus.add(p[1]);
            data.add(p[3]);
            signatures.add(p[4]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String[] p = find(2, purchaseToken);
        if (p == null || !p[0].equals("inapp")) return RESULT_ITEM_NOT_OWNED;
        mOwned.remove(p);
        return RESULT_OK;
    }
}
