/*
 * Wraps the billing service for one-time "inapp" items at API version 3, always passing this app's
 * package name. startSetup must run first, since it creates the service the other calls use; every
 * call then reports to its listener before returning, the Async-named ones included. A purchase
 * takes two steps: launchPurchaseFlow remembers the request code and listener and opens the
 * store's screen, and handleActivityResult, fed the activity's result, matches the code, clears
 * the listener and turns the returned data into a Purchase.
 */
package com.torrevex.cashewnut.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Talks to the store's in-app billing service (API 3): setup, owned purchases, the purchase flow
 * and consumption. Signatures are checked by the server (PurchaseSignatureVerifier), not here.
 */
public final class BillingHelper {
    public interface SetupFinishedListener {
        void onIabSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        /** owned: the owned purchases by SKU. */
        void onQueryInventoryFinished(BillingResult result, Map<String, Purchase> owned);
    }

    public interface PurchaseFinishedListener {
        void onIabPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    static final String ITEM_TYPE = "inapp";
    Context context;
    boolean setupDone;
    boolean disposed;
    ServiceConnection serviceConnection;
    InAppBillingService service;
    PurchaseFinishedListener purchaseListener;
    /**
     * requestCode and purchaseListener pair a started purchase flow with its result;
     * purchaseListener is null while no flow is pending.
     */
    int requestCode;

    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    void logDebug(String msg) {
        Log.d("BillingHelper", msg);
    }

    public void startSetup(SetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        service = new InAppBillingService();
        int response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE);
        // setupDone is true only for response 0, and a failure reaches the listener through the
        // same call rather than as an exception.
        setupDone = response == 0;
        listener.onIabSetupFinished(new BillingResult(response, setupDone ? "Setup successful." : "Billing unavailable."));
    }

    public void queryInventoryAsync(QueryInventoryListener listener) {
        Map<String, Purchase> owned = new HashMap<>();
        BillingResult result;
        try {
            Bundle answer = service.getPurchases(3, context.getPackageName(), ITEM_TYPE, null);
            ArrayList<String> data = answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are read pairwise by index; any exception, such as bad
            // purchase JSON, ends the loop with code -1002, and the listener still gets the
            // purchases added so far.
            for (int i = 0; data != null && i < data.size(); i++) {
                Purchase purchase = new Purchase(ITEM_TYPE, data.get(i), signatures.get(i));
                // Keyed by SKU, so a later purchase with the same SKU replaces an earlier one.
                owned.put(purchase.sku, purchase);
            }
            result = new BillingResult(answer.getInt("RESPONSE_CODE"), "Inventory refresh");
        } catch (Exception e) {
            result = new BillingResult(-1002, "Error refreshing inventory: " + e.getMessage());
        }
        listener.onQueryInventoryFinished(result, owned);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int code, PurchaseFinishedListener listener, String payload) {
        Bundle answer = service.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE, payload);
        int response = answer.getInt("RESPONSE_CODE");
        PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
        if (response != 0 || buyIntent == null) {
            listener.onIabPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
            return;
        }
        // Stored before the store screen opens so handleActivityResult can match its result;
        // cleared again if the intent cannot be sent.
        requestCode = code;
        purchaseListener = listener;
        try {
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), code, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(new BillingResult(-1004, "Failed to send intent."), null);
        }
    }

    /** Claims only the result of the purchase flow this helper started. */
    public boolean handleActivityResult(int code, int resultCode, Intent data) {
        PurchaseFinishedListener listener = purchaseListener;
        if (code != requestCode || listener == null) {
            return false;
        }
        // Cleared before the listener runs, so a second result with the same code returns false.
        purchaseListener = null;
        // A missing RESPONSE_CODE extra counts as 0, but a null intent as -1002. For example, a
        // cancel with RESULT_CANCELED and code 0 is reported as response 1, so isSuccess() is
        // false.
        int response = data == null ? -1002 : data.getIntExtra("RESPONSE_CODE", 0);
        if (resultCode != Activity.RESULT_OK || response != 0) {
            listener.onIabPurchaseFinished(new BillingResult(response == 0 ? 1 : response, "Purchase not completed"), null);
            return true;
        }
        try {
            Purchase purchase = new Purchase(ITEM_TYPE, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            listener.onIabPurchaseFinished(new BillingResult(0, "Success"), purchase);
        } catch (Exception e) {
            listener.onIabPurchaseFinished(new BillingResult(-1002, "Failed to parse purchase data."), null);
        }
        return true;
    }

    public void consumeAsync(Purchase purchase, ConsumeFinishedListener listener) {
        // Consumes by the purchase's token; the SKU only goes into the message.
        int response = service.consumePurchase(3, context.getPackageName(), purchase.token);
        listener.onConsumeFinished(purchase, new BillingResult(response, response == 0 ? "Successful consume of sku " + purchase.sku : "Error consuming sku " + purchase.sku));
    }
}
