/*
 * Subscription purchase screen. It reads a status response from the launching intent, shows the
 * subscription period and starts a BillingHelper, whose setup result goes to ServiceSetupListener.
 * SubscriptionVerifyTask checks a purchase signature off the main thread, then switches to the
 * subscribed layout, stores the server response through PurchaseStore and consumes the purchase.
 * The helper exists only when the intent carried a non-blank response, and onDestroy releases its
 * connection. The response is also kept in activity preferences so the task can use it later as
 * the storage key.
 */
package com.torrevex.cashewnut.inappbilling;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.database.PurchaseStore;
import com.torrevex.cashewnut.network.api.PurchaseSignatureVerifier;
import com.torrevex.cashewnut.model.PurchaseRecord;
import com.torrevex.cashewnut.util.EventBus;
import com.torrevex.cashewnut.util.MediaUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.torrevex.aqua.life.R;

import org.json.JSONObject;

public class InAppBillingActivity extends CashewnutActivity {
    /**
     * Set only when the intent's response has status 0; SubscriptionVerifyTask consumes a purchase
     * only when its sku equals this value.
     */
    String productId = "";
    String pendingResponse = "";
    Button purchaseButton;
    RelativeLayout subDetailsLayout;
    TextView descriptionText;
    TextView priceText;
    TextView paymentText;
    BillingHelper billingHelper;
    BillingHelper.QueryInventoryListener inventoryListener =
            new InventoryListener(this);
    BillingHelper.PurchaseFinishedListener purchaseListener = new PurchaseListener(this);
    BillingHelper.QueryInventoryListener queryListener = new QueryListener(this);
    private RelativeLayout responseLayout;
    private TextView periodText;
    private TextView endDateText;
    BillingHelper.ConsumeFinishedListener consumeListener = new ConsumeListener(this);

    /**
     * Mode 0 gives this activity's private preferences; apply writes to disk in the background,
     * but getSavedString sees the new value at once.
     */
    private void saveSetting(String key, String data) {
        SharedPreferences preferences = getPreferences(0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, data);
        editor.apply();
    }

    static void logError(String msg) {
        Log.e("Cashew Secure Messenger", "**** Cashew Inapp Error: " + msg);
    }

    /**
     * Returns an empty string rather than null for a key that was never saved.
     */
    final String getSavedString(String key) {
        SharedPreferences pref = getPreferences(0);
        return pref.getString(key, "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper sees the result first; only results it does not claim go to the default
        // handling.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inapp_purchase);
        appContext = this;

        // Any failure while wiring views or parsing is printed and swallowed, so the screen still
        // opens with whatever was already set up.
        try {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            ActionBar ab = getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);

            subDetailsLayout = (RelativeLayout) findViewById(R.id.sub_details_layout);
            responseLayout = (RelativeLayout) findViewById(R.id.response_layout);
            periodText = (TextView)findViewById(R.id.sub_period);
            priceText = (TextView) findViewById(R.id.sub_price);
            paymentText = (TextView) findViewById(R.id.payment_through);
            descriptionText = (TextView) findViewById(R.id.product_desc);
            endDateText = (TextView) findViewById(R.id.subscription_end_date);

            purchaseButton = (Button) findViewById(R.id.btn_purchase);

            // Clearing first means a launch without the extra cannot leave a response from an
            // earlier launch in preferences. Without a non-blank extra, billingHelper stays null.
            saveSetting("sthithiResponse", "");
            String extraValue = getIntent().getStringExtra("sthithiResponse");

            if (extraValue != null && !extraValue.trim().equals("")) {
                saveSetting("sthithiResponse", extraValue);
                try {
                    PurchaseStore store = new PurchaseStore();
                    // The parsed record's details field holds the JSON with the status, product id
                    // and period.
                    PurchaseRecord record = PurchaseStore.parse(extraValue);
                    JSONObject obj = new JSONObject(record.details);

                    // The cast works only when the status is stored as an Integer; any other JSON
                    // type throws, and the inner catch then skips billing setup.
                    int statusCode = (int) obj.get("status");

                    // The product id and period are read only for status 0; for any other status
                    // productId stays empty, but billing setup below still runs.
                    if (statusCode == 0) {
                        productId = obj.getString("google_product_id");
                        String period = obj.getString("subscription_period");
                        obj.getString("price");

                        periodText.setText(period);
                    }

                    if (extraValue != null && !extraValue.trim().equals("")) {
                        PublicKeyProvider publicKeyProvider = new PublicKeyProvider();
                        String key = publicKeyProvider.getPublicKey();

                        // The helper is bound to this activity and the variant's public key; setup
                        // is asynchronous and reports to ServiceSetupListener.
                        billingHelper = new BillingHelper(this, key);

                        BillingHelper.SetupFinishedListener serviceSetupListener =
                                new ServiceSetupListener(this);

                        billingHelper.startSetup(serviceSetupListener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            purchaseButton.setOnClickListener(new PurchaseClickListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes the helper field by field. Setup is marked undone, the service is unbound only
        // when both a connection and a context exist, then the helper is flagged disposed and its
        // context, connection, service and purchase listener references are dropped so it no
        // longer holds this activity.
        if (billingHelper != null) {
            // Release the billing service connection
            BillingHelper helper = billingHelper;
            helper.logDebug("Disposing.");
            helper.setupDone = false;
            if (helper.serviceConnection != null) {
                helper.logDebug("Unbinding from service.");
                if (helper.context != null) {
                    helper.context.unbindService(helper.serviceConnection);
                }
            }
            helper.disposed = true;
            helper.context = null;
            helper.serviceConnection = null;
            helper.service = null;
            helper.purchaseListener = null;
        }
        billingHelper = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so each item counts as handled here; the home button
        // reports RESULT_OK to the caller and closes the screen.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_OK);
                InAppBillingActivity.this.finish();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Verifies a purchase in the background while a non-cancelable progress dialog is shown;
     * execute takes the public key first and the purchase JSON second.
     */
    final class SubscriptionVerifyTask extends AsyncTask {
        String publicKey = "";
        String purchaseJson = "";
        protected ProgressDialog progressDialog;

        @Override
        protected final void onPreExecute() {
            progressDialog = ProgressDialog.show(InAppBillingActivity.this,
                    "", getString(R.string.inapp_purchase_update), true, false);
        }

        /**
         * The developerPayload field inside the purchase JSON is sent with it to the verifier.
         * Returns null if the field is missing, the JSON is malformed or verification throws;
         * onPostExecute treats null like a blank response.
         */
        protected final String verifyPurchase(String... params) {
            String result = null;

            try {
                publicKey = params[0];
                purchaseJson = params[1];
                JSONObject purchase =
                        new JSONObject(purchaseJson);
                final String payload = purchase.getString("developerPayload");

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
        protected final void onPostExecute(Object result) {
            String purchaseResponse = (String) result;
            // With no response, the dialog closes and the screen keeps its purchase view.
            if (purchaseResponse == null || purchaseResponse.trim().equals("")) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                return;
            }
            try {
                JSONObject respObj =
                        new JSONObject(purchaseResponse);
                int statusCode = (int) respObj.get("status");

                if (statusCode == 0) {
                    // Posted before any UI change, so listeners learn of the verified purchase
                    // even if a later step throws.
                    EventBus.getInstance().post(EventBus.PURCHASE_VERIFIED, null);

                    JSONObject subscriptionDetails =
                            respObj.getJSONObject("subscription_details");

                    String endDate = subscriptionDetails.getString("subscription_end_date");

                    purchaseButton.setVisibility(View.GONE);
                    paymentText.setVisibility(View.GONE);
                    subDetailsLayout.setVisibility(View.GONE);
                    responseLayout.setVisibility(View.VISIBLE);

                    // A date that fails to parse is caught here, so the end-date label keeps its
                    // old text and the rest of this branch still runs.
                    if (endDate != null && !endDate.equals("")) {
                        try {
                            endDate = MediaUtils.replaceSeparator(endDate, "00:00:00", "");
                            // The pattern ends in a space, so the text must still have a space
                            // after the day; output uses a month abbreviation in the default
                            // locale.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd ");
                            Date date = sdf.parse(endDate);

                            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
                            String formattedDate = dateFormat.format(date);

                            endDateText.setText(formattedDate);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // State 1 marks the record as verified. It is saved under the response that
                    // onCreate put in preferences, which is empty when the intent carried none.
                    PurchaseRecord record = new PurchaseRecord();
                    record.response = purchaseResponse;
                    record.state = 1;
                    String key = getSavedString("sthithiResponse");

                    PurchaseStore store = new PurchaseStore();
                    store.save(record, key);

                    // Only a purchase whose sku matches the productId read in onCreate is
                    // consumed; otherwise it is stored as verified and left as it is.
                    if (purchaseJson != null && !purchaseJson.equals("")) {
                        try {
                            Purchase purchase =
                                    new Purchase("inapp", purchaseJson, "");
                            if (purchase.sku.equals(productId)) {
                                billingHelper.consumeAsync(purchase,
                                        new ConsumeAfterVerifyListener(
                                                InAppBillingActivity.this));
                            }
                        } catch (Exception e) {
                            // Any exception from building or consuming the purchase ends here with
                            // this same message, whatever its cause.
                            InAppBillingActivity.logError("Error consuming. " +
                                    "Another async operation in progress.");
                        }
                    }
                }
                // Reached for every status, so the dialog closes whether or not the purchase was
                // accepted; the catch below closes it on failure.
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                progressDialog.dismiss();
            }
        }
    }
}
