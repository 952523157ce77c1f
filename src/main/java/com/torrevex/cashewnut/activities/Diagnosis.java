/*
 * Runs a connection check screen. onCreate fills the views, with placeholders only when the
 * network is up, then reads the AMQP client and manager connection flags. If the network is
 * available it starts a DiagnosisThread and a StatsLoader. The static check methods are called
 * with this activity: each opens its URL, reads the HTTP status and hands it to a result runnable
 * on the UI thread. StatsLoader fetches account statistics in the background, sums the per-key
 * counts and writes the totals into the count views.
 */
package com.torrevex.cashewnut.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.torrevex.cashewnut.AppConfig;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.connection.amqp.AmqpClient;
import com.torrevex.cashewnut.connection.amqp.AmqpManager;
import com.torrevex.cashewnut.network.api.AccountApi;
import com.torrevex.cashewnut.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import net.torrevex.aqua.life.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Diagnosis extends AppCompatActivity
{
    /**
     * Prepended to each logged message with no separator, so the log line reads as the tag run
     * straight into the exception message.
     */
    static String TAG = "Diagnosis";


    String versionUrl = AppConfig.versionUrl;
    String sthithiUrl = AppConfig.sthithiApiBaseUrl;
    String amqpUrl = AppConfig.amqpManagementUrl;

    /**
     * These three views show "Testing" until a check's result runnable is posted for them.
     */
    TextView sthithiServerView;
    TextView cashewServerView;
    TextView amqpConnectionView;

    /**
     * Shared by the three check methods: each one replaces the reference with its own connection,
     * so it holds whichever check ran last.
     */
    HttpURLConnection connection =  null;
    TextView connectionView;
    TextView requestIdView;
    TextView responseTypeView;
    TextView messageStatusView;
    TextView sentCountView;
    TextView receivedCountView;
    TextView selfCountView;
    TextView groupsCountView;
    TextView totalMessagesCountView;

    // Opens the given URL and posts its HTTP response code to the UI thread
    static void checkSthithiServer(Diagnosis diagnosis, String url)
    {
        // getResponseCode sends the request and blocks until the status line arrives, so this must
        // run off the UI thread. On an IOException nothing is posted and the view keeps its
        // "Testing" text; only a log line is written.
        try
        {
            diagnosis.connection = (HttpURLConnection) new URL(url).openConnection();
            int responseCode = diagnosis.connection.getResponseCode();
            diagnosis.runOnUiThread(new SthithiServerResultRunnable(diagnosis, responseCode));
        }
        catch(IOException ex)
        {
            Logger.log(TAG + ex.getMessage());
        }
    }

    // Opens the given URL and posts its HTTP response code to the UI thread
    static void checkCashewServer(Diagnosis diagnosis, String url)
    {
        // Same flow as checkSthithiServer; a failure leaves the view unchanged.
        try
        {
            diagnosis.connection = (HttpURLConnection) new URL(url).openConnection();
            int responseCode = diagnosis.connection.getResponseCode();
            diagnosis.runOnUiThread(new CashewServerResultRunnable(diagnosis, responseCode));
        }
        catch(IOException ex)
        {
            Logger.log(TAG + ex.getMessage());
        }
    }

    // Opens the given URL and posts its HTTP response code to the UI thread
    static void checkAmqpServer(Diagnosis diagnosis, String url)
    {
        // Same flow as the other checks, posting the status for the AMQP management URL.
        try
        {
            diagnosis.connection = (HttpURLConnection) new URL(url).openConnection();
            int responseCode = diagnosis.connection.getResponseCode();
            diagnosis.runOnUiThread(new AmqpServerResultRunnable(diagnosis, responseCode));
        }
        catch(IOException ex)
        {
            Logger.log(TAG + ex.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        sthithiServerView  = (TextView)findViewById(R.id.sthithiServer);
        cashewServerView = (TextView)findViewById(R.id.cashewServer) ;
        amqpConnectionView = (TextView)findViewById(R.id.amqpConnection) ;
        connectionView =  (TextView)findViewById(R.id.connection);
        requestIdView =  (TextView)findViewById(R.id.request_id);
        responseTypeView = (TextView)findViewById(R.id.response_type);
        messageStatusView = (TextView)findViewById(R.id.message_status);
        sentCountView =  (TextView)findViewById(R.id.sent_count);
        receivedCountView =  (TextView)findViewById(R.id.received_count);
        selfCountView = (TextView)findViewById(R.id.self_count);
        groupsCountView = (TextView)findViewById(R.id.groups_count);
        totalMessagesCountView = (TextView)findViewById(R.id.totalMessages_count);

        // The placeholders are written only when the network is up; otherwise the views keep their
        // layout text.
        if(CashewnutApplication.isNetworkAvailable())
        {

            sentCountView.setText("--");
            receivedCountView.setText("--");
            selfCountView.setText("--");
            groupsCountView.setText("--");
            totalMessagesCountView.setText("--");

            sthithiServerView.setText("Testing");
            cashewServerView.setText("Testing");

            amqpConnectionView.setText("Testing");
            this.requestIdView.setText("Connecting");
            this.requestIdView.setText("Connecting");
            this.messageStatusView.setText("Connecting");
        }
        // Each flag is read in its own try block, so an exception from one leaves the other views
        // and the network checks below still running. The instance returned by getInstance is not
        // kept; the flag is read through a static method.
        try
        {
            AmqpClient.getInstance();
            boolean status = AmqpClient.isConnected();
            if(status)
            {
                this.messageStatusView.setText("Connected");
            }
            else
            {
                this.messageStatusView.setText("Disconnected");
            }

        }
        catch(Exception ex)
        {
            Logger.log(TAG + ex.getMessage());
        }
        try
        {
            AmqpManager.getInstance();
            if(AmqpManager.isRequestConnected())
            {
                this.requestIdView.setText("Connected");
            }
            else
            {
                this.requestIdView.setText("Disconnected");
            }

        }
        catch(Exception ex)
        {
            Logger.log(TAG + ex.getMessage());
        }

        try
        {
            AmqpManager.getInstance();
            if(AmqpManager.isResponseConnected())
            {
                this.responseTypeView.setText("Connected");
            }
            else
            {
                this.responseTypeView.setText("Disconnected");
            }

        }
        catch(Exception ex)
        {
            Logger.log(TAG + ex.getMessage());
        }
        // Network state is read again here rather than reusing the check above, so the two can
        // differ if connectivity changes in between.
        boolean isNetworkAvailable = CashewnutApplication.isNetworkAvailable();

        if(isNetworkAvailable)
        {

            // Check server status
            Thread sthithiThread = new DiagnosisThread(this);
            sthithiThread.start();

            // Get API Stats
            try
            {
                // From Honeycomb on, plain execute() runs AsyncTasks one at a time; the thread
                // pool executor lets the stats load run alongside other tasks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    new StatsLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else
                {
                    new StatsLoader().execute();
                }
            }
            catch(Exception ex)
            {
                Logger.log(TAG + ex.getMessage());
            }

        }



    } // End of onCreate

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Only the home button is handled, but true is returned for every item, so the menu event
        // is always treated as consumed.
        switch (item.getItemId()) {

            case android.R.id.home:
                setResult(RESULT_OK);
                finish();
                break;

        }
        return true;
    }


    /**
     * Loads account statistics off the UI thread and fills the count views. A blocking progress
     * dialog is shown from onPreExecute until onPostExecute.
     */
    private final class StatsLoader extends AsyncTask
    {
        protected ProgressDialog progressDialog;
        JSONObject stats = null;

        /**
         * Returns null when the API call throws, which onPostExecute treats as nothing to show.
         */
        protected final JSONObject fetchStats()
        {
            try
            {
                AccountApi.getInstance();
                stats = AccountApi.getStats();
                return stats;
            }
            catch(Exception ex)
            {
                Logger.log(TAG + ex.getMessage());
                return  null;
            }
        }


        @Override
        protected final Object doInBackground(Object[] params)
        {
            return( fetchStats());
        }

        @Override
        protected final void onPreExecute()
        {
            // Indeterminate and not cancelable, so the screen stays blocked until onPostExecute
            // dismisses it.
            progressDialog = ProgressDialog.show(Diagnosis.this, "", getString(R.string.login_please_wait), true, false);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            JSONObject jsonObj = (JSONObject) result;
            try
            {
                if (jsonObj != null)
                {
                    // The copy is reparsed from the text form and used only for the instanceof
                    // checks; the counts themselves are read from jsonObj.
                    JSONObject object = new JSONObject(jsonObj.toString());
                    // Parsing begins if any one key is present. get on a key that is absent throws
                    // JSONException, which the catch below handles: it dismisses the dialog and
                    // leaves any views already set.
                    if(jsonObj.has("sent") || jsonObj.has("received") || jsonObj.has("self") || jsonObj.has("groups"))
                    {
                        int totalSentCount =0;
                        // If "sent" is not an object, for example a bare number, the total stays
                        // 0.
                        if(object.get("sent") instanceof JSONObject)
                        {
                            JSONObject jSentObj = jsonObj.getJSONObject("sent");
                            Iterator<String> keysToCopyIterator = jSentObj.keys();

                            while(keysToCopyIterator.hasNext())
                            {
                                String key = keysToCopyIterator.next();
                                String strValue = jsonObj.getJSONObject("sent").getString(key);
                                int count =Integer.parseInt(strValue);
                                // Key "3" is left out of the sum: for {"1":"5","2":"3","3":"10"}
                                // the total is 8.
                                if(!key.equals("3"))
                                    totalSentCount = totalSentCount + count;
                            }
                        }


                        sentCountView.setText(String.valueOf(totalSentCount));

                        int totalReceivedCount =0;
                        // Same summing as for "sent", with key "3" excluded.
                        if(object.get("received") instanceof JSONObject)
                        {
                            JSONObject jReceivedObj = jsonObj.getJSONObject("received");
                            Iterator<String> keysToCopyIterator = jReceivedObj.keys();

                            while(keysToCopyIterator.hasNext())
                            {
                                String key = keysToCopyIterator.next();
                                String strValue = jsonObj.getJSONObject("received").getString(key);
                                int count =Integer.parseInt(strValue);
                                if(!key.equals("3"))
                                    totalReceivedCount = totalReceivedCount + count;
                            }

                        }
                        receivedCountView.setText(String.valueOf(totalReceivedCount));

                        int totalSelf =0;
                        // Summed like the others but written to its view only after groups is
                        // parsed.
                        if(object.get("self") instanceof JSONObject)
                        {
                            JSONObject jSelfObj = jsonObj.getJSONObject("self");
                            Iterator<String> keysToCopyIterator = jSelfObj.keys();

                            while(keysToCopyIterator.hasNext())
                            {
                                String key = keysToCopyIterator.next();
                                String strValue = jsonObj.getJSONObject("self").getString(key);
                                int count =Integer.parseInt(strValue);
                                if(!key.equals("3"))
                                    totalSelf = totalSelf + count;
                            }
                        }

                        // Unlike the other three, "groups" is read as a single number, not an
                        // object of counts.
                        int totalGroups = Integer.parseInt(jsonObj.getString("groups"));

                        groupsCountView.setText(String.valueOf(totalGroups));
                        selfCountView.setText(String.valueOf(totalSelf));
                        // Self counts are subtracted so they are not counted twice: sent 8,
                        // received 6 and self 2 give 12.
                        int totalMessages = totalReceivedCount + totalSentCount - totalSelf;

                        totalMessagesCountView.setText(String.valueOf(totalMessages));

                    }
                }
                // Reached for a null result as well, so the dialog is closed on every path that
                // does not throw.
                this.progressDialog.dismiss();
            }
            catch(JSONException ex)
            {
                Logger.log(TAG + ex.getMessage());
                this.progressDialog.dismiss();
            }

        }
    }

}
