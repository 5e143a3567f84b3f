// Stand-in for the Play Store's in-app billing service: an in-process binder that owns nothing and
// whose purchase flow ends as cancelled, unless a test sets a purchase; it signs nothing. Not the
// real Play Store.
package com.android.vending.billing;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.UUID;

public class PlayBillingStandIn extends IInAppBillingService.Stub {

    /** The component a host registers this binder under for the billing bind intent. */
    public static final ComponentName COMPONENT =
            new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;

    private static String purchaseSku;
    private static String purchasePayload;
    private static int lastResultCode;
    private static Intent lastResultData;

    /** Makes the store own a purchase of sku with this developer payload (for tests). */
    public static synchronized void setPurchase(String sku, String developerPayload) {
        purchaseSku = sku;
        purchasePayload = developerPayload;
    }

    /** Back to owning nothing. */
    public static synchronized void clearPurchase() {
        purchaseSku = null;
        purchasePayload = null;
    }

    /** The activity result code the last buy intent's flow ends with (for tests to feed back). */
    public static synchronized int getLastResultCode() {
        return lastResultCode;
    }

    /** The activity result data the last buy intent's flow ends with, or null before any. */
    public static synchronized Intent getLastResultData() {
        return lastResultData == null ? null : new Intent(lastResultData);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        synchronized (PlayBillingStandIn.class) {
            // The type is ignored: the purchase is listed for both "inapp" and "subs", unlike the
            // Play Store, which lists each type separately.
            if (purchaseSku != null) {
                skus.add(purchaseSku);
                data.add(purchaseJson(packageName, purchaseSku, purchasePayload));
                signatures.add("");
            }
        }
        result.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type));
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    /**
     * The buy intent's flow ends with the set purchase when it is for this sku (result OK), and as
     * cancelled by the user otherwise.
     */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent flowResult = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        int resultCode;
        synchronized (PlayBillingStandIn.class) {
            if (sku != null && sku.equals(purchaseSku)) {
                resultCode = Activity.RESULT_OK;
                flowResult.putExtra("RESPONSE_CODE", OK);
                flowResult.putExtra("INAPP_PURCHASE_DATA", purchaseJson(packageName, purchaseSku, purchasePayload));
                flowResult.putExtra("INAPP_DATA_SIGNATURE", "");
            } else {
                resultCode = Activity.RESULT_CANCELED;
                flowResult.putExtra("RESPONSE_CODE", USER_CANCELED);
            }
            lastResultCode = resultCode;
            lastResultData = new Intent(flowResult);
        }
        // A binder has no context of its own; the process's application makes the PendingIntent.
        Context context = ActivityThread.currentApplication();
        Bundle result = new Bundle();
        // OK even when the sku is already owned, where the Play Store answers ITEM_ALREADY_OWNED.
        result.putInt("RESPONSE_CODE", OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, flowResult,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    private static String purchaseJson(String packageName, String sku, String payload) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "standin." + Math.abs(sku.hashCode()));
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", payload == null ? "" : payload);
            json.put("purchaseToken", UUID.nameUUIDFromBytes((packageName + sku).getBytes()).toString());
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
