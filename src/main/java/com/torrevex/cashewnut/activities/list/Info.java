/*
 * Shows a diagnostics screen with the device id, unread and total message counts, the number of
 * groups the account belongs to, the AMQP connection state, and the app and server version
 * strings. onCreate fills these from the account, call and group stores. When a network is
 * available, it then starts FetchInfoTask, which fetches the two version strings over HTTP off the
 * UI thread while a blocking progress dialog shows. Tapping the email row builds a support mail
 * holding the same figures plus OS, app version and network type. The menu starts a sync or a
 * screen refresh, or asks for confirmation before running ClearCacheDialogListener.
 */
package com.torrevex.cashewnut.activities.list;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrevex.cashewnut.AppConfig;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.connection.amqp.AmqpClient;
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.data.store.CallStore;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.network.api.HttpClient;
import com.torrevex.cashewnut.sync.SyncManager;
import com.torrevex.cashewnut.util.Logger;
import com.torrevex.cashewnut.util.MediaUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.torrevex.aqua.life.R;

import org.json.JSONArray;
import org.json.JSONException;

public class Info extends CashewnutActivity implements View.OnClickListener {
    private static String logTag = "Info";
    TextView emailView;
    RelativeLayout emailLayout;
    TextView deviceIdView;
    TextView messageCountView;
    TextView unreadCountView;
    TextView pushBadgeView;
    TextView connectView;
    TextView groupsCountView;
    TextView versionView;
    TextView serverVersionView;
    ArrayList<GroupInfo> contactList;
    String deviceId;
    TelephonyManager telephonyManager;
    int unreadCount;
    long messageCount;
    /**
     * Account id used for the counts and the group membership test; it starts empty so onCreate
     * loads it from the account store.
     */
    String cashewId = "";
    /**
     * Number of distinct groups whose members include cashewId, counted once in onCreate.
     */
    int groupCount = 0;
    /**
     * URLs fetched by FetchInfoTask: versionKey fills versionView and serverVersionKey fills
     * serverVersionView.
     */
    String versionKey = AppConfig.versionUrl;
    String serverVersionKey = AppConfig.sthithiVersionUrl;

    // Posts an update of this screen to the UI thread
    static void postInfoUpdate(Info info) {
        info.runOnUiThread(new InfoUpdateRunnable(info));
    }

    /**
     * Queues InfoUpdateRunnable for this activity through postInfoUpdate; the refresh menu action
     * calls it.
     */
    final void refreshData() {
        postInfoUpdate(this);
    }

    /**
     * Loads the group by id through MediaUtils.loadItem and scans its members array for the
     * trimmed cashewId, stopping at the first match. For example, members ["a","b"] with cashewId
     * " b " match at index 1. An unknown group, a null cashewId, or a JSONException before any
     * match gives false.
     */
    public final boolean isMemberOfGroup(String threadId) {
        boolean isMember = false;
        GroupInfo contactInfo =
                MediaUtils.loadItem(threadId);
        if (contactInfo != null) {
            try {
                JSONArray members = contactInfo.members;
                for (int index = 0; index < members.length(); index++) {
                    if (cashewId != null &&
                            cashewId.trim().equals(members.getString(index))) {
                        isMember = true;
                        break;
                    }
                }
            } catch (JSONException e) {
                Logger.log(logTag + e.getMessage());
            }
        }
        return isMember;
    }

    @Override
    public void onClick(View view) {
        // The email text and its enclosing layout both open the same support mail.
        switch (view.getId()) {
            case R.id.email:
            case R.id.emailLayout: {
                String version = "";
                int versionCode = 0;
                // The version name and code fall back to an empty string and 0 if the package
                // lookup fails.
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    version = pInfo.versionName;
                    versionCode = pInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.log(logTag + e.getMessage());
                }
                String network = "";
                try {
                    ConnectivityManager connectivity = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    connectivity.getActiveNetworkInfo();
                    // Mobile data is checked before WiFi, so with both up the mail reports Mobile
                    // Data; with neither, the Network line is left empty.
                    NetworkInfo mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if (mobileInfo != null && mobileInfo.isConnectedOrConnecting()) {
                        network = "Mobile Data";
                    } else {
                        NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        if (wifiInfo != null && wifiInfo.isConnectedOrConnecting()) {
                            network = "WiFi";
                        }
                    }
                } catch (Exception ex) {
                    Logger.log(logTag + ex.getMessage());
                }
                StringBuilder messageBody = new StringBuilder();
                // Appending stops at the first exception, so the body keeps only the lines built
                // before it.
                try {
                    messageBody.append("Email: " + userProfile.email + System.lineSeparator());
                    messageBody.append(getString(R.string.cashew_id) + cashewId + System.lineSeparator());
                    messageBody.append("Device ID: " + deviceId + System.lineSeparator());
                    messageBody.append("OS: " + "Android(" + Build.VERSION.RELEASE + ")" + System.lineSeparator());
                    messageBody.append("App version: " + version + "(" + versionCode + ")" + System.lineSeparator());
                    messageBody.append("Network: " + network + System.lineSeparator());
                    messageBody.append(" Messages in DB: " + CallStore.getInstance().getMessageCount());
                } catch (Exception e) {
                    Logger.log(logTag + e.getMessage());
                }
                // ACTION_SENDTO with a mailto URI limits the choice to email apps, and the body
                // carries the diagnostics built above.
                Intent i = new Intent(Intent.ACTION_SENDTO);
                i.setData(Uri.parse("mailto:" + "support@messenger.example"));
                i.putExtra(Intent.EXTRA_EMAIL, "support@messenger.example");
                i.putExtra(Intent.EXTRA_SUBJECT, CashewnutApplication.application.getString(R.string.support_mail_subject));
                i.putExtra(Intent.EXTRA_TEXT, messageBody.toString());
                // With no email app installed, startActivityForResult throws
                // ActivityNotFoundException, which is shown to the user as a toast.
                try {
                    startActivityForResult(i, 109);
                } catch (android.content.ActivityNotFoundException ex) {
                    Logger.log(logTag + ex.getMessage());
                    CashewnutApplication.showCenterToast(CashewnutApplication.application, "No email clients installed.");
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        deviceIdView = (TextView) findViewById(R.id.deviceid);
        messageCountView = (TextView) findViewById(R.id.messageall);
        unreadCountView = (TextView) findViewById(R.id.unreadmessagecount);
        pushBadgeView = (TextView) findViewById(R.id.pushbadge);
        connectView = (TextView) findViewById(R.id.connect);
        groupsCountView = (TextView) findViewById(R.id.groupscount);
        versionView = (TextView) findViewById(R.id.version);
        serverVersionView = (TextView) findViewById(R.id.Sthitiversion);
        emailLayout = (RelativeLayout) findViewById(R.id.emailLayout);
        emailView = (TextView) findViewById(R.id.email);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The device id comes from the telephony service. On devices with no phone radio it is
        // replaced by ANDROID_ID, and if that is null by Build.HARDWARE joined to Build.DEVICE.
        deviceId = telephonyManager.getDeviceId();
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            deviceId = Settings.Secure.getString(CashewnutApplication.application.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId == null) {
                deviceId = Build.HARDWARE + Build.DEVICE;
            }
        }
        deviceIdView.setText(deviceId);
        emailView.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        // cashewId starts empty, so this loads the account's id before the counts that depend on
        // it.
        if (cashewId == null || cashewId.trim().equals("")) {
            cashewId = AccountStore.getInstance().getAccount().cashewId;
        }
        unreadCount = CallStore.getInstance().getUnreadCount(cashewId);
        unreadCountView.setText(unreadCount + "");

        messageCount = CallStore.getInstance().getMessageCount();
        messageCountView.setText(messageCount + "");
        contactList = GroupDao.getInstance().getGroups();
        // The set drops repeated group ids, so a group listed twice counts once: groups A, A and B
        // with the user in A and B give 2.
        Set<String> groups = new HashSet<>();
        if (contactList != null) {
            for (int i = 0; i < contactList.size(); i++) {
                GroupInfo contactInfo = contactList.get(i);
                if (isMemberOfGroup(contactInfo.groupId.trim())) {
                    if (groups.add(contactInfo.groupId)) {
                        groupCount++;
                    }
                }
            }
            // Without a group list, the count view keeps its text from the layout.
            groupsCountView.setText(groupCount + "");
        }
        // The push badge view shows the same unread count.
        pushBadgeView.setText(unreadCount + "");
        // With a network, both version fields show "--" until FetchInfoTask fills them.
        if (CashewnutApplication.isNetworkAvailable()) {
            versionView.setText("--");
            serverVersionView.setText("--");
        }

        if (CashewnutApplication.isNetworkAvailable()) {
            new FetchInfoTask().execute();
        }

        try {
            // checkConnection runs before isConnected is read; an exception leaves the connection
            // text as it was in the layout.
            AmqpClient.checkConnection();
            if (AmqpClient.isConnected()) {
                connectView.setText("Yes");
            } else {
                connectView.setText("No");
            }
        } catch (Exception e) {
            Logger.log(logTag + e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getTimedMenuInflater().inflate(R.menu.diagnisis, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.refresh:
                // Refresh needs a network. It calls startSync(false) only in the Cashewnut variant
                // with notifications enabled, and it refreshes this screen only when vibration is
                // disabled; offline, a toast is shown instead.
                if (CashewnutApplication.isNetworkAvailable()) {
                    if (AppConfig.variant == AppConfig.VARIANT_CASHEWNUT && CashewnutApplication.notificationsEnabled) {
                        SyncManager.getInstance().startSync(false);
                    }
                    if (!CashewnutApplication.vibrateEnabled)
                        refreshData();
                } else {
                    CashewnutApplication.showCenterToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
                }
                break;
            case R.id.reloaddb:
                // Reload asks first: only the positive button runs ClearCacheDialogListener, while
                // No or a cancel just closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.confirm);
                builder.setCancelable(true);
                builder.setMessage(R.string.confirm_reload);
                builder.setPositiveButton(R.string.ok, new ClearCacheDialogListener(this));
                builder.setNegativeButton(R.string.no, null);
                builder.show();
                break;
        }
        return true;
    }

    /**
     * Fetches the two version strings off the UI thread and shows them when done, keeping a
     * progress dialog up in the meantime.
     */
    private final class FetchInfoTask extends AsyncTask<String, Void, String[]> {
        String results[] = new String[2];
        protected ProgressDialog progressDialog;

        /**
         * Fills results[0] from serverVersionKey and then results[1] from versionKey. If the first
         * fetch throws, the second never runs and both entries stay null; a failure in the second
         * keeps the first.
         */
        protected final String[] loadInfo() {
            try {
                HttpClient cipherService = new HttpClient();
                results[0] = cipherService.fetch(serverVersionKey);
                results[1] = cipherService.fetch(versionKey);
            } catch (Exception e) {
                Logger.log(logTag + e.getMessage());
            }
            return results;
        }

        @Override
        protected final String[] doInBackground(String... params) {
            return loadInfo();
        }

        @Override
        protected final void onPostExecute(String[] result) {
            try {
                if (result != null) {
                    // The server version goes to serverVersionView and the app version to
                    // versionView; a null entry shows as empty text.
                    serverVersionView.setText(results[0]);
                    versionView.setText(results[1]);
                }
                progressDialog.dismiss();
            } catch (Exception e) {
                Logger.log(logTag + e.getMessage());
            }
        }

        @Override
        protected final void onPreExecute() {
            // Shown before doInBackground starts; it is indeterminate and not cancelable, so the
            // screen is blocked until onPostExecute dismisses it.
            progressDialog =
                    ProgressDialog.show(Info.this, "", Info.this.getString(R.string.login_please_wait), true, false);
        }
    }
}
