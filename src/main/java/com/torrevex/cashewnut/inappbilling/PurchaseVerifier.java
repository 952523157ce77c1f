/*
 * Verifies a purchase without any screen. PurchaseVerifyTask sends the payload and purchase JSON
 * to PurchaseSignatureVerifier in the background. On a status-0 response it posts the verified
 * event, stores the response keyed by the payload and builds a new BillingHelper on the held
 * context. SetupHandler consumes the purchase only after that helper's setup succeeds.
 */
package com.torrevex.cashewnut.inappbilling;

import android.content.Context;
import android.os.AsyncTask;

import com.torrevex.cashewnut.database.PurchaseStore;
import com.torrevex.cashewnut.network.api.PurchaseSignatureVerifier;
import com.torrevex.cashewnut.model.PurchaseRecord;
import com.torrevex.cashewnut.util.EventBus;

import org.json.JSONObject;

public final class PurchaseVerifier {
    private final String logTag = "Cashew Secure Messenger";
    /**
     * Passed to the BillingHelper that is created after a successful verification.
     */
    Context context;

    public PurchaseVerifier(Context context) {
        this.context = context;
    }

    public final class PurchaseVerifyTask extends AsyncTask {
        String payload = "";
        String sku = "";
        String publicKey = "";
        String purchaseJson ="";

        /**
         * Execute arguments must come in the order payload, sku, public key, purchase JSON; the
         * fields keep them for onPostExecute. A missing argument or malformed JSON makes this
         * return null.
         */
        protected final String verifyPurchase(String... params) {
            String result = null;
            try {
                payload = params[0];
                sku = params[1];
                publicKey = params[2];
                purchaseJson = params[3];

                PurchaseSignatureVerifier.prepare();

                result = PurchaseSignatureVerifier.verify(payload,
                        new JSONObject(purchaseJson), publicKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return verifyPurchase((String[]) params);
        }

        @Override
        protected final void onPreExecute() {}

        @Override
        protected final void onPostExecute(Object result) {
            String purchaseResponse = (String) result;
            // A null or blank response ends the task silently: nothing is stored and nothing is
            // consumed.
            if (purchaseResponse == null || purchaseResponse.trim().equals("")) {
                return;
            }
            try {
                JSONObject respObj =
                        new JSONObject(purchaseResponse);
                int statusCode = (int) respObj.get("status");

                if (statusCode == 0) {
                    // Send an internal notification
                    EventBus.getInstance().post(EventBus.PURCHASE_VERIFIED, null);

                    PurchaseRecord record = new PurchaseRecord();
                    record.response = purchaseResponse;
                    record.state = 1;

                    PurchaseStore store = new PurchaseStore();
                    // Unlike the activity, which uses a saved preference, this stores the record
                    // under the developer payload passed in.
                    store.save(record, payload);

                    PurchaseVerifier purchaseVerifier = PurchaseVerifier.this;
                    final String sku = this.sku;
                    final String purchaseJson = this.purchaseJson;

                    // With null or empty purchase JSON, the record is still stored but no helper
                    // is created and nothing is consumed.
                    if (purchaseJson != null) {
                        try {
                            if (!purchaseJson.equals("")) {
                                final PublicKeyProvider publicKeyProvider = new PublicKeyProvider();
                                final String key = publicKeyProvider.getPublicKey();
                                // Each verification creates a new helper and hands it to
                                // SetupHandler with the sku and JSON, because consumption can only
                                // start once asynchronous setup reports success.
                                final BillingHelper billingHelper =
                                        new BillingHelper(purchaseVerifier.context, key);
                                final BillingHelper.SetupFinishedListener setupFinishedListener =
                                        new SetupHandler(purchaseVerifier,
                                                billingHelper, sku, purchaseJson);

                                billingHelper.startSetup(setupFinishedListener);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
