/*
 * Shows and edits the account's settings screen: it fills switches, spinners and a four-colour
 * priority bar from the stored AppSettings record, and writes them back through saveSettings when
 * the user leaves by the back key or the home arrow. Device count, account and subscription data,
 * password changes and purchase status come from the server through AsyncTask subclasses, whose
 * onPostExecute updates the same fields and widgets on the UI thread. All clicks and toggles pass
 * through one onClick and one onCheckedChanged, which dispatch on view id. The activity also
 * listens on the shared EventBus for network and subscription-refresh events. It keeps a shake
 * detector registered only between onResume and onPause.
 */
package com.torrevex.cashewnut.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrevex.cashewnut.AppConfig;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.activities.list.Info;
import com.torrevex.cashewnut.activities.list.ScheduledMessageManager;
import com.torrevex.cashewnut.contacts.ui.InviteFriendsTabs;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.data.NotificationSettingsRepository;
import com.torrevex.cashewnut.database.PurchaseStore;
import com.torrevex.cashewnut.inappbilling.InAppBillingActivity;
import com.torrevex.cashewnut.inappbilling.PurchaseVerifier;
import com.torrevex.cashewnut.model.Account;
import com.torrevex.cashewnut.model.AppSettings;
import com.torrevex.cashewnut.model.PurchaseRecord;
import com.torrevex.cashewnut.model.UserProfile;
import com.torrevex.cashewnut.network.api.AccountApi;
import com.torrevex.cashewnut.network.api.HttpClient;
import com.torrevex.cashewnut.network.api.PurchaseSignatureVerifier;
import com.torrevex.cashewnut.network.api.SubscriptionApi;
import com.torrevex.cashewnut.sync.SyncManager;
import com.torrevex.cashewnut.ui.view.CustomSeekBar;
import com.torrevex.cashewnut.ui.view.SeekBarSegment;
import com.torrevex.cashewnut.util.EventBus;
import com.torrevex.cashewnut.util.Logger;
import com.torrevex.cashewnut.util.MediaUtils;

import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.torrevex.aqua.life.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance acts as click listener, switch listener and EventBus listener for every widget it
 * wires up in onCreate, so the handlers tell their sources apart only by view id or event type.
 */
public class MainSettingsActivity extends CashewnutActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, EventBus.Listener {


    SwitchCompat expiryCheckbox;
    EditText expiryMinutes;
    EditText autoResponseText;
    TextView cashewIdText;
    TextView seekThumbLabel;
    Spinner languageSpinner;
    Spinner hibernateSpinner;
    SwitchCompat playSoundCheckbox;
    SwitchCompat tipsCheckbox;
    SwitchCompat vibrateCheckbox;
    SwitchCompat loginScreenCheckbox;
    View checkInView;
    CustomSeekBar prioritySeekBar;
    SwitchCompat acknowledgementCheckbox;
    SwitchCompat restrictionCheckbox;
    RelativeLayout changePasswordLayout;
    RelativeLayout reportsLayout;
    RelativeLayout inviteLayout;
    SwitchCompat autoResponseCheckbox;
    TextView deviceCountText;
    RelativeLayout devicesLayout;
    RelativeLayout advancedLayout;
    TextView reloadDataText;
    RelativeLayout reloadDataLayout;
    TextView refreshText;
    RelativeLayout refreshLayout;
    TextView diagnosisText;
    RelativeLayout diagnosisLayout;
    TextView completeLogoutText;
    RelativeLayout completeLogoutLayout;
    RelativeLayout subscriptionStartLayout;
    RelativeLayout subscriptionEndLayout;
    RelativeLayout subscriptionLayout;
    TextView subscriptionTypeLabel;
    TextView subscriptionStatusLabel;
    TextView subscriptionIdLabel;
    TextView fingerPrintLabel;
    TextView groupFeatureLabel;
    TextView subscriptionDetailsLabel;
    TextView subscriptionTypeText;
    TextView subscriptionStatusText;
    TextView subscriptionIdText;
    TextView subscriptionStartText;
    TextView subscriptionEndText;
    SwitchCompat groupCheckInCheckbox;
    SwitchCompat inactiveCheckbox;
    SwitchCompat fingerPrintCheckbox;
    RelativeLayout groupCheckInLayout;
    private final boolean isInitialized;
    /**
     * Prepended with no separator to each logged exception message, so log lines read as the tag
     * run straight into the message text.
     */
    private static String TAG = "MainSettingsActivity";
    TextView changePasswordLabel;
    TextView messageSettingsLabel;
    TextView priorityLabel;
    TextView expiryLabel;
    TextView restrictedLabel;
    TextView acknowledgementLabel;
    TextView autoResponseLabel;
    TextView notificationSettingsLabel;
    TextView playNotificationLabel;
    TextView vibrateNotificationLabel;
    TextView additionalSettingsLabel;
    TextView reportsLabel;
    TextView inviteLabel;
    TextView rememberLabel;
    TextView advancedLabel;
    MenuItem inAppPurchaseItem;
    /**
     * JSON text of the device array from the last successful device fetch; it stays null when that
     * array was empty, and then a tap on the device row does nothing once devicesLoaded is true.
     */
    String devicesJson = null;
    /**
     * Set only when a device fetch returns status 0; while it is false, tapping the device row
     * starts a new fetch instead of opening the list.
     */
    boolean devicesLoaded = false;
    /**
     * Scale for the segment widths: each threshold of 250 out of 1000 gives 250 / 1000 * 100 = 25
     * percent, so the four coloured bands split the bar into equal quarters that line up with the
     * 25, 50 and 75 cut-offs in saveSettings.
     */
    private float seekBarMax = 1000;
    private float redThreshold = 250;
    private float yellowThreshold = 250;
    private float greenThreshold = 250;
    private float grayThreshold = 250;
    /**
     * Scratch reference reused while loadSettings builds each of the four segments; afterwards it
     * points at the last, red one.
     */
    private SeekBarSegment currentSegment;
    private ArrayList<SeekBarSegment> seekBarSegments;
    // devices registered for this account
    JSONArray devices = null;
    // Subscription
    UserProfile subscription = null;
    private Account userAccount;
    /**
     * Mirrors the boolean stored under key groupCheckIn in the preferences file of the same name;
     * read in loadSettings and flipped by toggleGroupCheckIn.
     */
    boolean groupCheckInEnabled = false;
    /**
     * The accelerometer listener is attached in onResume and removed in onPause, so shake
     * detection only runs while the screen is in the foreground.
     */
    private SensorManager sensorManager;
    private Sensor sensor;
    private ShakeDetector sensorListener;
    /**
     * Wall-clock milliseconds of the last saveSettings call; zero until the first save made by
     * this instance.
     */
    long settingsChangedTime = 0;

    /**
     * Only sets the final isInitialized flag; view lookup and data loading wait for onCreate,
     * because no views exist at construction time.
     */
    public MainSettingsActivity() {
        this.isInitialized = true;

    }

    // Toggles the group check-in row and stores the new state
    static void toggleGroupCheckIn(MainSettingsActivity activity) {
        // The flag is flipped first, so both branches below act on the new value: true becomes
        // false, the row and its divider view are hidden, and false is passed to
        // setGroupCheckInStatus.
        if (activity.groupCheckInEnabled) {
            activity.groupCheckInEnabled = false;
        } else {
            activity.groupCheckInEnabled = true;
        }
        if (activity.groupCheckInEnabled) {
            activity.groupCheckInLayout.setVisibility(View.VISIBLE);
            activity.checkInView.setVisibility(View.VISIBLE);
            setGroupCheckInStatus(activity.groupCheckInEnabled);
        } else {
            activity.groupCheckInLayout.setVisibility(View.GONE);
            activity.checkInView.setVisibility(View.GONE);
            setGroupCheckInStatus(activity.groupCheckInEnabled);
        }
    }

    // Checks the change password input, shows a toast when it is invalid
    static boolean validatePasswords(MainSettingsActivity activity, String oldPassword, String newPassword,
            String repeatPassword) {
        // Never set to true, so every early return below yields false; only the final line returns
        // true.
        boolean valid = false;
        // Loads the stored profile before its password is read for comparison with oldPassword.
        AccountManager.load();
        String currentPassword = AccountManager.getProfile().password;
        // Checks run in order: a new password of at least 4 characters that equals the repeat goes
        // on to the old-password check; otherwise length is reported before mismatch, so new "abc"
        // with repeat "abd" shows only the too-short toast.
        if (newPassword.length() >= 4 && newPassword.equals(repeatPassword)) {
            // The old password must match the stored one exactly, case included, since
            // String.equals is used.
            if (!currentPassword.equals(oldPassword)) {
                CashewnutApplication.showCenterToast(activity.getApplicationContext(),
                        activity.getString(R.string.edit_old_password_not_match));
                return valid;
            }
        } else {
            if (newPassword.length() < 4) {
                CashewnutApplication.showCenterToast(activity.getApplicationContext(),
                        activity.getString(R.string.edit_password_lessthan_4chars));
                return valid;
            }
            if (!newPassword.equals(repeatPassword)) {
                CashewnutApplication.showCenterToast(activity.getApplicationContext(),
                        activity.getString(R.string.edit_new_repeat_passwords_not_same));
                return valid;
            }
        }
        return true;
    }

    static void postUiUpdate(MainSettingsActivity activity) {
        // Wraps the work in SettingsUiRunnable and queues it on the UI thread, so a caller on any
        // thread can request the update.
        activity.runOnUiThread(new SettingsUiRunnable(activity));
    }

    // Refresh: wipes the local data, and the chat list then reloads it all from the server
    final void refreshData() {
        // run() is called directly, so the cleanup executes on the caller's thread and finishes
        // before the event below is posted; listeners for EVENT_DATA_CLEARED therefore see the
        // cleanup already done.
        new CleanupRunnable(this).run();
        EventBus.getInstance().post(EventBus.EVENT_DATA_CLEARED, this);
    }

    // Complete logout: the password is forgotten, so the launcher asks for it, and the data is wiped
    final void completeLogout() {
        // Uses the getSettings and saveSettings pair of NotificationSettingsRepository, not the
        // load and save pair used elsewhere here; when nothing comes back, the flag is left alone
        // but the UI update still runs.
        AppSettings settings = NotificationSettingsRepository.getSettings();
        if (settings != null) {
            // -1 follows the same off convention as the other settings fields in this class.
            settings.rememberPassword = -1;
            NotificationSettingsRepository.saveSettings(settings);
        }
        // Hands the rest of the logout to SettingsUiRunnable on the UI thread.
        postUiUpdate(this);
    }

    private void loadSettings() {
        try {
            // Defaults
            loginScreenCheckbox.setChecked(false);
            hibernateSpinner.setEnabled(false);
            acknowledgementCheckbox.setChecked(false);
            restrictionCheckbox.setChecked(false);
            expiryCheckbox.setChecked(false);
            expiryMinutes.setText("");
            hibernateSpinner.setSelection(0);
            autoResponseCheckbox.setChecked(false);
            autoResponseText.setText("");
            playSoundCheckbox.setChecked(false);
            vibrateCheckbox.setChecked(false);

            // check if settings are stored in db - NotificationSettings
            AppSettings settings = getSettings();
            if (settings != null) {

                // let us refresh the screen with settings
                if (settings.language != null && !settings.language.trim().equals("")) {
                    // set spinner
                    for (int i = 0; i < languageSpinner.getCount(); i++) {
                        if (languageSpinner.getItemAtPosition(i).toString()
                                .equalsIgnoreCase(settings.language)) {
                            languageSpinner.setSelection(i);
                            break;
                        }
                    }// end of for loop
                }// end of if

                // A login screen lock overrides hibernation: the spinner is disabled and the
                // stored index ignored, matching saveSettings, which stores hibernateIndex -1
                // whenever the lock switch is on.
                if (settings.loginScreenLock > 0) {
                    loginScreenCheckbox.setChecked(true);
                    hibernateSpinner.setEnabled(false);
                } else {
                    // Index 0 and the -1 default are skipped, so the spinner keeps the reset
                    // position 0 in those cases.
                    if (settings.hibernateIndex > 0) {
                        if (hibernateSpinner.getCount() >= settings.hibernateIndex)
                            hibernateSpinner.setSelection(settings.hibernateIndex);
                    }
                    hibernateSpinner.setEnabled(true);
                }


                // Any positive value restores the message and enables both the field and the
                // switch; saveSettings stores 1 for on and -1 for off.
                if (settings.autoResponseEnabled > 0) {
                    autoResponseText.setText(settings.autoResponseMessage);
                    autoResponseText.setEnabled(true);
                    autoResponseCheckbox.setChecked(true);
                }
                // notificationMode works as two bits, 1 for sound and 2 for vibrate, 3 for both;
                // saveSettings builds it the same way, so sound off with vibrate on gives 0 + 2 =
                // 2 and restores only the vibrate switch.
                if (settings.notificationMode == 1) {
                    playSoundCheckbox.setChecked(true);
                } else if (settings.notificationMode == 2) {
                    vibrateCheckbox.setChecked(true);

                } else if (settings.notificationMode == 3) {
                    playSoundCheckbox.setChecked(true);
                    vibrateCheckbox.setChecked(true);
                } else {
                    playSoundCheckbox.setChecked(false);
                    vibrateCheckbox.setChecked(false);
                }

                // Each priority is placed mid-quarter so saveSettings maps it back unchanged: 85
                // is above 75 and gives 0, 65 falls in 51..75 and gives 1, 40 in 26..50 gives 2,
                // 15 is at most 25 and gives 3. Other values leave the bar where it was.
                if (settings.priority == 0) {
                    prioritySeekBar.setProgress(85);
                    seekThumbLabel.setText(getString(R.string.settings_highest));
                    seekThumbLabel.setTextColor(Color.RED);
                } else if (settings.priority == 1) {
                    prioritySeekBar.setProgress(65);
                    seekThumbLabel.setText(getString(R.string.settings_high));
                    seekThumbLabel.setTextColor(getResources().getColor(R.color.yellow));
                } else if (settings.priority == 2) {
                    prioritySeekBar.setProgress(40);
                    seekThumbLabel.setText(getString(R.string.settings_medium));
                    seekThumbLabel.setTextColor(Color.GREEN);
                } else if (settings.priority == 3) {
                    prioritySeekBar.setProgress(15);
                    seekThumbLabel.setText(getString(R.string.settings_low));
                    seekThumbLabel.setTextColor(Color.GRAY);
                }
                // Builds the bar's four bands from lowest to highest priority, gray, green,
                // yellow, red, each 25 percent wide from the thresholds above.
                seekBarSegments = new ArrayList<>();
                currentSegment = new SeekBarSegment();
                currentSegment.percent = (grayThreshold / seekBarMax) * 100;
                currentSegment.colorRes = R.color.gray;
                seekBarSegments.add(currentSegment);
                currentSegment = new SeekBarSegment();
                currentSegment.percent = (greenThreshold / seekBarMax) * 100;
                currentSegment.colorRes = R.color.green;
                seekBarSegments.add(currentSegment);
                currentSegment = new SeekBarSegment();
                currentSegment.percent = (yellowThreshold / seekBarMax) * 100;
                currentSegment.colorRes = R.color.yellow;
                seekBarSegments.add(currentSegment);
                currentSegment = new SeekBarSegment();
                currentSegment.percent = (redThreshold / seekBarMax) * 100;
                currentSegment.colorRes = R.color.red;
                seekBarSegments.add(currentSegment);

                // invalidate asks Android to redraw the bar with the new segment list.
                prioritySeekBar.segments = seekBarSegments;
                prioritySeekBar.invalidate();
                // A new listener is attached on every load and receives the record read in this
                // pass.
                prioritySeekBar.setOnSeekBarChangeListener(new SettingsSeekBarListener(
                        MainSettingsActivity.this, settings));

                // Any value from 0 upward counts as on; the -1 default and the -1 that
                // saveSettings writes for off leave the switch unticked.
                if (settings.acknowledgement >= 0) {
                    acknowledgementCheckbox.setChecked(true);
                }


                // saveSettings stores 3 for on, so the >= 0 test accepts it.
                if (settings.restriction >= 0) {
                    restrictionCheckbox.setChecked(true);
                }


                // When on, the stored minute count is shown as text; saveSettings stores -1
                // minutes whenever expiry is off.
                if (settings.expiryEnabled >= 0) {
                    expiryCheckbox.setChecked(true);
                    expiryMinutes.setEnabled(true);
                    expiryMinutes.setText("" + settings.expiryMinutes);
                }
                // These three switches read their own stores through the superclass helpers, not
                // the AppSettings record.
                inactiveCheckbox.setChecked(isContentEnabled());
                fingerPrintCheckbox.setChecked(isFingerprintEnabled());
                groupCheckInCheckbox.setChecked(isGroupFeatureEnabled());
                // lets see if group check-in enabled
                final String GROUPKEY = "groupCheckIn";
                // Preference file and key share the name groupCheckIn and default to false; when
                // false, the row and divider keep whatever visibility they already had.
                SharedPreferences prefGroup = CashewnutActivity.appContext.getSharedPreferences(GROUPKEY,
                        Context.MODE_PRIVATE);
                groupCheckInEnabled = prefGroup.getBoolean(GROUPKEY, false);

                if (groupCheckInEnabled) {
                    groupCheckInLayout.setVisibility(View.VISIBLE);
                    checkInView.setVisibility(View.VISIBLE);
                }
            }// end of if else

            if (getTipsStatus()) {
                tipsCheckbox.setChecked(true);
            } else {
                tipsCheckbox.setChecked(false);
            }

        } catch (Exception e) {
            // Any failure stops the restore midway and is only logged, so widgets after the
            // failing step stay at their reset values.
            Logger.log(TAG + e.getMessage());
        }
    }// end of loadSettings method

    // Stored settings, or defaults when nothing is stored
    private static AppSettings getSettings() {
        // Returns the stored record, or a fresh one where -1 means off or unset and priority 3 is
        // the lowest level, which loadSettings shows at progress 15.
        AppSettings settings = NotificationSettingsRepository.load();
        if (settings == null) {
            settings = new AppSettings();
            settings.priority = 3;
            settings.expiryEnabled = -1;
            settings.expiryMinutes = -1;
            settings.acknowledgement = -1;
            settings.restriction = -1;
            settings.autoResponseEnabled = -1;
            settings.autoResponseMessage = "";
            settings.language = "";
            settings.hibernateIndex = -1;
            settings.loginScreenLock = -1;
            settings.notificationMode = -1;
            settings.reserved = "";
        }
        return settings;
    }

    private void loadSubscription() {
        try {
            // Reloads the profile and keeps it in subscription, which onCreateOptionsMenu reads to
            // decide whether the purchase item is hidden.
            AccountManager.load();
            subscription = AccountManager.getProfile();
            // All three subscription rows are shown up front; only a non-blank status other than
            // Active hides them again, so a blank or null status leaves them visible.
            subscriptionStartLayout.setVisibility(View.VISIBLE);
            subscriptionEndLayout.setVisibility(View.VISIBLE);
            subscriptionLayout.setVisibility(View.VISIBLE);
            // Type code T shows Trial and P shows Paid; any other code leaves the type text
            // unchanged.
            if (subscription.subscriptionType != null && !subscription.subscriptionType.trim().equals("")) {
                if (subscription.subscriptionType.trim().equals("T")) {
                    subscriptionTypeText.setText("Trial");
                }
                if (subscription.subscriptionType.trim().equals("P")) {
                    subscriptionTypeText.setText("Paid");
                }
            }
            if (subscription.subscriptionStatus != null && !subscription.subscriptionStatus.trim().equals("")) {
                if (subscription.subscriptionStatus.trim().equals("Active")) {
                    subscriptionStatusText.setText(subscription.subscriptionStatus);
                    if (subscription.subscriptionId != null && subscription.subscriptionId.trim().length() > 0) {
                        subscriptionIdText.setText(subscription.subscriptionId);
                    }
                    if (subscription.subscriptionStartDate != null) {
                        // The raw date goes through replaceSeparator with "00:00:00" and "" before
                        // parsing with pattern "yyyy-MM-dd " including its trailing space, and is
                        // shown in "MMM dd, yyyy" form; a parse failure throws, skips the end date
                        // and is logged by the catch below.
                        String dateText = MediaUtils.replaceSeparator(subscription.subscriptionStartDate, "00:00:00", "");
                        Date date = new SimpleDateFormat("yyyy-MM-dd ").parse(dateText);
                        String formatted = new SimpleDateFormat("MMM dd, yyyy").format(date);
                        subscriptionStartText.setText(formatted);
                    }
                    if (subscription.subscriptionEndDate != null) {
                        String dateText = MediaUtils.replaceSeparator(subscription.subscriptionEndDate, "00:00:00", "");
                        Date date = new SimpleDateFormat("yyyy-MM-dd ").parse(dateText);
                        String formatted = new SimpleDateFormat("MMM dd, yyyy").format(date);
                        subscriptionEndText.setText(formatted);
                    }
                } else {
                    subscriptionStatusText.setText(subscription.subscriptionStatus);
                    subscriptionStartLayout.setVisibility(View.GONE);
                    subscriptionEndLayout.setVisibility(View.GONE);
                    subscriptionLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Logger.log(TAG + e.getMessage());
        }
    }

    /****************************
     * EventBus Callbacks ***************************
     */

    @Override
    public final void onEvent(int eventType, Object... eventParams) {
        // Snackbars appear only while this screen is the active activity and only for a Boolean
        // first parameter: true shows the connected message, false the disconnected one.
        if (eventType == EventBus.NETWORK_STATE_CHANGED) {
            if (getActiveActivity().getClass().equals(MainSettingsActivity.class)) {
                LinearLayout ll = (LinearLayout) findViewById(R.id.settings_form);
                if (eventParams[0] instanceof Boolean) {
                    if ((Boolean) eventParams[0])
                        CashewnutActivity
                                .showSnackbar(getString(R.string.network_snack_connected), ll);
                    else
                        CashewnutActivity.showSnackbar(getString(R.string.network_snack_disconnected),
                                ll);
                }
            }
        } else if (eventType == EventBus.SUBSCRIPTION_REFRESH) {
            // Posted from the purchase menu item and from InAppPurchaseTask in this class;
            // AccountTask runs on the thread-pool executor so it doesn't wait behind other
            // AsyncTasks on the default serial executor.
            try {
                // Refresh the account when online
                if (CashewnutApplication.isNetworkAvailable())
                    new AccountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception ex) {
                Logger.log(TAG + ex.getMessage());
            }
        }
    }

    /*****************************
     * Android Callbacks *****************************
     */


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatches on resultCode, not requestCode: a result of 104 with data carries the extra
        // activeDeviceCount, which replaces the shown count; any other result is ignored.
        switch (resultCode) {
            case 104:
                if (data != null) {
                    String numOfDevices = data.getStringExtra("activeDeviceCount");
                    deviceCountText.setText(numOfDevices);
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Logs a select_content analytics event for every switch change, including ones caused by
        // setChecked in loadSettings, because onCreate registers these listeners before
        // loadSettings first runs.
        Bundle params = new Bundle();
        params.putString("item_id", "toggle_id");
        params.putString("item_name", "Toggle switch in settings");
        params.putString("content_type", "Toggle Button");
        analytics.logEvent("select_content", params);

        // Switches with no case here, such as acknowledgement, restriction, sound and vibrate,
        // only log the event; their state is read later by saveSettings.
        switch (buttonView.getId()) {
            case R.id.expiry_checkbox:
                // Expiry and auto-response only enable or disable their text fields here; the
                // values are validated and stored by saveSettings.
                if (expiryCheckbox.isChecked()) {
                    expiryMinutes.setEnabled(true);
                } else {
                    expiryMinutes.setEnabled(false);
                    // The setChecked(false) calls in the off branches match the current state, so
                    // they trigger no second callback.
                    expiryCheckbox.setChecked(false);
                }
                break;
            case R.id.group_checkIn_feature_Checkbox:
                if (groupCheckInCheckbox.isChecked()) {

                    // The new state is stored first and then broadcast as GROUP_FEATURE_CHANGED
                    // with a Boolean parameter.
                    setGroupFeatureStatus(true);
                    EventBus.getInstance().post(EventBus.GROUP_FEATURE_CHANGED, true);
                } else {
                    setGroupFeatureStatus(false);
                    groupCheckInCheckbox.setChecked(false);
                    EventBus.getInstance().post(EventBus.GROUP_FEATURE_CHANGED, false);

                }
                break;
            case R.id.tips_Checkbox:
                if (tipsCheckbox.isChecked()) {
                    // Same pattern as the group switch: store the tips state, then post
                    // TIPS_STATUS_CHANGED with the new Boolean.
                    setTipsStatus(true);
                    EventBus.getInstance().post(EventBus.TIPS_STATUS_CHANGED, true);
                } else {
                    setTipsStatus(false);
                    EventBus.getInstance().post(EventBus.TIPS_STATUS_CHANGED, false);
                }
                break;
            case R.id.autoresponse_checkbox:
                if (autoResponseCheckbox.isChecked()) {
                    autoResponseText.setEnabled(true);
                } else {
                    autoResponseText.setEnabled(false);
                }
                break;
            case R.id.InActive_Checkbox:
                if (inactiveCheckbox.isChecked()) {
                    // FLAG_SECURE keeps this window out of screenshots and hides its content in
                    // the recent-apps preview; it is applied or cleared on the current window at
                    // once, alongside the stored preference.
                    setContentPreferences(true);
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                            WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    setContentPreferences(false);
                    inactiveCheckbox.setChecked(false);


                }
                break;
            case R.id.fingerPrint_Checkbox:
                if (fingerPrintCheckbox.isChecked()) {
                    // Below Android M a checked switch does nothing; onCreate only makes the
                    // fingerprint row visible on M and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        if (checkFingerprintAvailable()) {
                            setFingerprintStatus(true);

                        } else {
                            // With no fingerprint available, an alert is shown that outside
                            // touches can't dismiss; its OK button runs ResetCheckboxListener.
                            AlertDialog.Builder dDialog = new AlertDialog.Builder(this);
                            dDialog.setMessage(R.string.fingerPrint_no_option)
                                    .setPositiveButton("OK", new ResetCheckboxListener(MainSettingsActivity.this));
                            AlertDialog dialog = dDialog.create();
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                    }
                } else {
                    setFingerprintStatus(false);
                    fingerPrintCheckbox.setChecked(false);
                }
                break;
            case R.id.login_screen_Checkbox:
                // The lock switch disables the hibernate spinner, since saveSettings discards the
                // hibernate choice while the lock is on.
                if (loginScreenCheckbox.isChecked()) {
                    hibernateSpinner.setEnabled(false);
                } else {
                    hibernateSpinner.setEnabled(true);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.button_devices:
            case R.id.deviceid_label:
                // With devices loaded, a count text of "0" only shows a toast; otherwise the JSON
                // goes to DeviceList under request code 104. Loaded with an empty array leaves
                // devicesJson null, so the tap does nothing.
                if (devicesLoaded && devicesJson != null
                        && !devicesJson.equals("")) {
                    if (deviceCountText.getText().equals("0")) {

                        CashewnutApplication.showCenterToast(getApplicationContext(),
                                getString(R.string.device_list_show));

                    } else {
                        Intent internalIntent = new Intent(MainSettingsActivity.this,
                                DeviceList.class);
                        internalIntent.putExtra("devicesList", devicesJson);
                        startActivityForResult(internalIntent, 104);
                    }
                } else {
                    // Not loaded yet: fetch again when a network is available, otherwise show the
                    // unavailable toast.
                    if (!devicesLoaded) {
                        if (CashewnutApplication.isNetworkAvailable())
                            new DevicesTask().execute(true);
                        else
                            CashewnutApplication.showCenterToast(getApplicationContext(),
                                    getString(R.string.sender_network_unavailable));
                    }
                }
                break;
            case R.id.playsound_layout:
                CashewnutApplication.showCenterToast(getApplicationContext(),
                        getString(R.string.settings_notification));
                break;
            case R.id.reports:
            case R.id.reports_layout:
                Intent intent = new Intent(MainSettingsActivity.this, ReportActivity.class);
                startActivity(intent);
                break;
            case R.id.invite:
            case R.id.invite_layout:
                Intent inviteIntent = new Intent(MainSettingsActivity.this, InviteFriendsTabs.class);
                startActivity(inviteIntent);
                break;
            case R.id.advanced:
            case R.id.advanced_layout:
                Intent advInfo = new Intent(MainSettingsActivity.this, Info.class);
                startActivity(advInfo);
                break;
            case R.id.refresh:
            case R.id.refresh_layout:
                // Refresh asks for confirmation first; OK runs SettingsDialogClickListener and No
                // just closes the dialog.
                AlertDialog.Builder refresh = new AlertDialog.Builder(this);
                refresh.setTitle(R.string.confirm);
                refresh.setCancelable(true);
                refresh.setMessage(R.string.confirm_reload);
                refresh.setPositiveButton(R.string.ok, new SettingsDialogClickListener(MainSettingsActivity.this));
                refresh.setNegativeButton(R.string.no, null);
                refresh.show();
                break;
            case R.id.reload_data:
            case R.id.reload_data_layout:
                // Two independent checks: a sync plus a done toast when the variant and
                // notificationsEnabled both match, then a password dialog when vibrateEnabled is
                // false; both can happen on one tap.
                if (CashewnutApplication.isNetworkAvailable()) {
                    if (AppConfig.variant == AppConfig.VARIANT_CASHEWNUT && CashewnutApplication.notificationsEnabled) {
                        SyncManager.getInstance().startSync(false);
                        CashewnutApplication.showCenterToast(getApplicationContext(),
                                getString(R.string.dialog_done));
                    }
                    if (!CashewnutApplication.vibrateEnabled) {
                        showPasswordDialog();
                    }
                } else
                    CashewnutApplication.showCenterToast(getApplicationContext(),
                            getString(R.string.sender_network_unavailable));
                break;
            case R.id.changepass_layout:
                // Setting the OK listener after show still works, because clicks are delivered on
                // this thread only after onClick returns.
                Dialog editDialog = new Dialog(MainSettingsActivity.this);
                editDialog.setContentView(R.layout.edit_password);
                editDialog.setTitle(getString(R.string.settings_change_password));
                final EditText oldInput = (EditText) editDialog.findViewById(R.id.old_password);
                final EditText newInput = (EditText) editDialog.findViewById(R.id.new_password);
                final EditText confirmInput = (EditText) editDialog.findViewById(R.id.repeat_password);
                Button okButton = (Button) editDialog.findViewById(R.id.dialogButtonOK);
                Button cancelButton = (Button) editDialog.findViewById(R.id.dialogButtonCancel);
                cancelButton.setOnClickListener(new DismissDialogListener(MainSettingsActivity.this, editDialog));
                editDialog.show();

                okButton.setOnClickListener(new SubmitSettingsListener(MainSettingsActivity.this, oldInput, newInput, confirmInput));
                oldInput.setTypeface(CashewnutApplication.getRegularTypeface());
                newInput.setTypeface(CashewnutApplication.getRegularTypeface());
                confirmInput.setTypeface(CashewnutApplication.getRegularTypeface());
                break;
            case R.id.diagonse:
            case R.id.diagonselayout:
                Intent diagnosisIntent = new Intent(MainSettingsActivity.this, Diagnosis.class);
                startActivity(diagnosisIntent);
                break;
            case R.id.complete_logout:
            case R.id.complete_logout_layout:
                // Complete logout sits behind a cancelable confirmation; ConfirmDialogListener
                // handles OK and No just closes it.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.confirm);
                alert.setCancelable(true);
                alert.setMessage(R.string.confirm_complete_logout);
                alert.setPositiveButton(R.string.ok, new ConfirmDialogListener(MainSettingsActivity.this));
                alert.setNegativeButton(R.string.no, null);
                alert.show();
                break;
        }// end of switch
    }// end of onClick method

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: subscription is loaded before the menu is built from it, views are looked
        // up before loadSubscription and loadSettings touch them, and listeners are attached
        // before loadSettings, so restored switch states pass through onCheckedChanged.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newsettings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        cashewIdText = (TextView) findViewById(R.id.cashewid); //Account cashewid
        userAccount = AccountStore.getInstance().getAccount();
        // Dereferences the stored account directly, so AccountStore must already hold an account
        // when this screen opens.
        cashewIdText.setText(userAccount.cashewId);
        //Subscription details
        AccountManager.load();
        subscription = AccountManager.getProfile();
        // Subscription Details
        fingerPrintLabel = (TextView) findViewById(R.id.fingerPrintTextView);
        groupFeatureLabel = (TextView) findViewById(R.id.groupFeatureTextView);
        subscriptionDetailsLabel = (TextView) findViewById(R.id.subscription_details);
        subscriptionTypeLabel = (TextView) findViewById(R.id.subscription_type_lbl);
        subscriptionStatusLabel = (TextView) findViewById(R.id.subscription_status_label);
        subscriptionIdLabel = (TextView) findViewById(R.id.subscription_id_label);
        //Diagnosis layout and text
        diagnosisLayout = (RelativeLayout) findViewById(R.id.diagonselayout);
        diagnosisText = (TextView) findViewById(R.id.diagonse);
        //Complete Logout layout and text
        completeLogoutLayout = (RelativeLayout) findViewById(R.id.complete_logout_layout);
        completeLogoutText = (TextView) findViewById(R.id.complete_logout);
        subscriptionTypeText = (TextView) findViewById(R.id.subscript_type);
        subscriptionStatusText = (TextView) findViewById(R.id.subscript_status);
        subscriptionIdText = (TextView) findViewById(R.id.subscript_id);
        subscriptionStartText = (TextView) findViewById(R.id.subscript_start_date);
        subscriptionEndText = (TextView) findViewById(R.id.subscript_end_date);
        subscriptionStartLayout = (RelativeLayout) findViewById(R.id.subscription_start_date_Layout);
        subscriptionEndLayout = (RelativeLayout) findViewById(R.id.subscription_end_date_Layout);
        subscriptionLayout = (RelativeLayout) findViewById(R.id.subcription_layout);
        devicesLayout = (RelativeLayout) findViewById(R.id.button_devices);
        changePasswordLayout = (RelativeLayout) findViewById(R.id.changepass_layout);
        reportsLayout = (RelativeLayout) findViewById(R.id.reports_layout);
        inviteLayout = (RelativeLayout) findViewById(R.id.invite_layout);
        advancedLabel = (TextView) findViewById(R.id.advanced);
        advancedLayout = (RelativeLayout) findViewById(R.id.advanced_layout);
        refreshText = (TextView) findViewById(R.id.refresh);
        refreshLayout = (RelativeLayout) findViewById(R.id.refresh_layout);
        reloadDataText = (TextView) findViewById(R.id.reload_data);
        reloadDataLayout = (RelativeLayout) findViewById(R.id.reload_data_layout);
        languageSpinner = (Spinner) findViewById(R.id.language_spinner);
        hibernateSpinner = (Spinner) findViewById(R.id.hibernate_spinner);
        autoResponseCheckbox = (SwitchCompat) findViewById(R.id.autoresponse_checkbox);
        autoResponseText = (EditText) findViewById(R.id.auto_response);
        groupCheckInLayout = (RelativeLayout) findViewById(R.id.groupCheckIn);
        checkInView = findViewById(R.id.checkInView);
        tipsCheckbox = (SwitchCompat) findViewById(R.id.tips_Checkbox);
        playSoundCheckbox = (SwitchCompat) findViewById(R.id.play_sound_checkbox);
        vibrateCheckbox = (SwitchCompat) findViewById(R.id.vibrate_checkbox);
        loginScreenCheckbox = (SwitchCompat) findViewById(R.id.login_screen_Checkbox);
        prioritySeekBar = (CustomSeekBar) findViewById(R.id.priority_spinner);
        acknowledgementCheckbox = (SwitchCompat) findViewById(R.id.ack_Checkbox);
        restrictionCheckbox = (SwitchCompat) findViewById(R.id.rectraction_Checkbox);
        expiryCheckbox = (SwitchCompat) findViewById(R.id.expiry_checkbox);
        expiryMinutes = (EditText) findViewById(R.id.expiry_minuts);
        seekThumbLabel = (TextView) findViewById(R.id.seek_thumb);
        deviceCountText = (TextView) findViewById(R.id.no_of_devices);
        reportsLabel = (TextView) findViewById(R.id.reports);
        inviteLabel = (TextView) findViewById(R.id.invite);
        changePasswordLabel = (TextView) findViewById(R.id.change_password);
        messageSettingsLabel = (TextView) findViewById(R.id.messagesettings);
        priorityLabel = (TextView) findViewById(R.id.lbl_priority);
        expiryLabel = (TextView) findViewById(R.id.lbl_Expiry);
        restrictedLabel = (TextView) findViewById(R.id.lbl_Restructed);
        acknowledgementLabel = (TextView) findViewById(R.id.lbl_Acknowledgement);
        notificationSettingsLabel = (TextView) findViewById(R.id.notificationsettings);
        playNotificationLabel = (TextView) findViewById(R.id.lbl_play_notification);
        vibrateNotificationLabel = (TextView) findViewById(R.id.lbl_vibrate_notification);
        additionalSettingsLabel = (TextView) findViewById(R.id.additional_settings);
        rememberLabel = (TextView) findViewById(R.id.lbl_remember);
        autoResponseLabel = (TextView) findViewById(R.id.lbl_autoresponse);
        inactiveCheckbox = (SwitchCompat) findViewById(R.id.InActive_Checkbox);
        fingerPrintCheckbox = (SwitchCompat) findViewById(R.id.fingerPrint_Checkbox);
        groupCheckInCheckbox = (SwitchCompat) findViewById(R.id.group_checkIn_feature_Checkbox);
        autoResponseText.setTypeface(CashewnutApplication.getRegularTypeface());
        expiryMinutes.setTypeface(CashewnutApplication.getRegularTypeface());
        changePasswordLabel.setTypeface(CashewnutApplication.getRegularTypeface());
        messageSettingsLabel.setTypeface(CashewnutApplication.getBoldTypeface());
        priorityLabel.setTypeface(CashewnutApplication.getRegularTypeface());
        expiryLabel.setTypeface(CashewnutApplication.getRegularTypeface());
        restrictedLabel.setTypeface(CashewnutApplication.getRegularTypeface());
        acknowledgementLabel.setTypeface(CashewnutApplication.getRegularTypeface());
        notificationSettingsLabel.setTypeface(CashewnutApplication.getBoldTypeface());
        playNotificationLabel.setTypeface(CashewnutApplication.getRegularTypeface());
        vibrateNotificationLabel.setTypeface(CashewnutApplication.getRegularTypeface());
        additionalSettingsLabel.setTypeface(CashewnutApplication.getBoldTypeface());
        rememberLabel.setTypeface(CashewnutApplication.getRegularTypeface());
        autoResponseLabel.setTypeface(CashewnutApplication.getRegularTypeface());

        // Listeners
        deviceCountText.setOnClickListener(this);
        devicesLayout.setOnClickListener(this);
        reportsLabel.setOnClickListener(this);
        inviteLabel.setOnClickListener(this);
        advancedLabel.setOnClickListener(this);
        advancedLayout.setOnClickListener(this);
        reloadDataText.setOnClickListener(this);
        reloadDataLayout.setOnClickListener(this);
        refreshText.setOnClickListener(this);
        refreshLayout.setOnClickListener(this);
        inviteLayout.setOnClickListener(this);
        reportsLayout.setOnClickListener(this);
        loginScreenCheckbox.setOnCheckedChangeListener(this);
        acknowledgementCheckbox.setOnCheckedChangeListener(this);
        restrictionCheckbox.setOnCheckedChangeListener(this);
        expiryCheckbox.setOnCheckedChangeListener(this);
        inactiveCheckbox.setOnCheckedChangeListener(this);
        fingerPrintCheckbox.setOnCheckedChangeListener(this);
        groupCheckInCheckbox.setOnCheckedChangeListener(this);
        autoResponseCheckbox.setOnCheckedChangeListener(this);
        changePasswordLayout.setOnClickListener(this);
        playSoundCheckbox.setOnCheckedChangeListener(this);
        vibrateCheckbox.setOnCheckedChangeListener(this);
        diagnosisText.setOnClickListener(this);
        diagnosisLayout.setOnClickListener(this);
        completeLogoutLayout.setOnClickListener(this);
        completeLogoutText.setOnClickListener(this);
        tipsCheckbox.setOnCheckedChangeListener(this);

        //Fingerprint label and checkbox for API supported devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerPrintLabel.setVisibility(View.VISIBLE);
            fingerPrintCheckbox.setVisibility(View.VISIBLE);
        }

        // Get devices
        if (CashewnutApplication.isNetworkAvailable()) {
            // "--" shows until DevicesTask replaces it with the count; when offline, no fetch
            // starts and the layout's own text stays.
            deviceCountText.setText("--");
            new DevicesTask().execute(false);
        }
        // Let us load subscription details
        try {
            //Subscription Details
            loadSubscription();
        } catch (Exception e) {
            Logger.log(TAG + e.getMessage());
        }
        // Touch events on the auto-response field go to SettingsTouchListener.
        autoResponseText.setOnTouchListener(new SettingsTouchListener(MainSettingsActivity.this));
        // load saved settings
        loadSettings();
        // Register for network and subscription events
        EventBus.getInstance().register(this, EventBus.NETWORK_STATE_CHANGED);
        EventBus.getInstance().register(this, EventBus.SUBSCRIPTION_REFRESH);
        // Accelerometer listener
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The detector is only created here; onResume registers it for accelerometer updates at
        // SENSOR_DELAY_UI and onPause removes it.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorListener = new ShakeDetector();
        // Shakes are reported to SettingsChangeListener through the detector's listener field.
        sensorListener.listener = new SettingsChangeListener(MainSettingsActivity.this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getTimedMenuInflater().inflate(R.menu.settings, menu);
        inAppPurchaseItem = menu.findItem(R.id.inAppPurchase);
        // Paid subscribers, type P, don't see the purchase item; AccountTask calls
        // supportInvalidateOptionsMenu after a fetch, and because the menu rebuild is deferred,
        // this runs against the subscription reloaded right after that call.
        if (subscription.subscriptionType != null && !subscription.subscriptionType.trim().equals("")) {
            if (subscription.subscriptionType.trim().equals("P"))
                inAppPurchaseItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back saves, shows a toast, returns result 105 and finishes; true is returned
                // even on failure, so an exception while saving keeps the screen open instead of
                // running the default back handling.
                try {
                    saveSettings();
                    CashewnutApplication.showCenterToast(getApplicationContext(),
                            getString(R.string.settings_saved));
                    setResult(105);
                    finish();
                } catch (Exception e) {
                    Logger.log(TAG + e.getMessage());
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
        // The home arrow does the same as back but without a try, so a failure in saveSettings
        // propagates.
        case android.R.id.home:
                saveSettings();
                CashewnutApplication.showCenterToast(getApplicationContext(),
                        getString(R.string.settings_saved));
                setResult(105);
                finish();
                break;
            case R.id.checkforupdates:
                if (CashewnutApplication.checkNetworkConnected()) {
                    new VersionCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    CashewnutApplication.showCenterToast(getApplicationContext(),
                            getString(R.string.sender_network_unavailable));
                }
                break;
            case R.id.inAppPurchase:
                if(CashewnutApplication.checkNetworkConnected()) {
                    try {
                        // Reads the first stored purchase record and takes one of three paths, or
                        // starts InAppPurchaseTask when nothing is stored.
                        PurchaseStore store = new PurchaseStore();
                        ArrayList<PurchaseRecord> responses = PurchaseStore.getAll();
                        if (responses != null && responses.size() > 0) {
                            PurchaseRecord response = responses.get(0);
                            // State 1 and not owned: the record stored under the first record's
                            // responseJson is read again and its receipt sent for verification.
                            if (response.state == 1 && response.owned <= 0) {
                                String key = response.responseJson;
                                PurchaseVerifier verifier = new PurchaseVerifier(appContext);
                                try {
                                    PurchaseStore store1 = new PurchaseStore();
                                    PurchaseRecord record = PurchaseStore.getByKey(key);
                                    if (record.state == 1 && record.owned <= 0) {
                                        String json = record.receiptJson;
                                        // The receipt JSON holds signature and signed_data, and
                                        // signed_data is itself JSON with developerPayload and
                                        // productId; PurchaseVerifyTask receives them in the order
                                        // payload, productId, signature, signed data.
                                        JSONObject receipt = new JSONObject(json);
                                        String sign = receipt.getString("signature");
                                        String data = receipt.getString("signed_data");
                                        JSONObject signData = new JSONObject(data);
                                        String payload = signData.getString("developerPayload");
                                        String productId = signData.getString("productId");
                                        // API 11 and up uses the thread-pool executor; older
                                        // levels use plain execute.
                                        if (Build.VERSION.SDK_INT >= 11)
                                            verifier.new PurchaseVerifyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{payload, productId, sign, data});
                                        else
                                            verifier.new PurchaseVerifyTask().execute(new String[]{payload, productId, sign, data});
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (response.state == 1 && response.owned == 1) {
                                // State 1 with owned equal to 1 only posts SUBSCRIPTION_REFRESH,
                                // which onEvent in this class turns into an AccountTask when
                                // online.
                                EventBus.getInstance().post(EventBus.SUBSCRIPTION_REFRESH, (Object[]) null);
                            } else if (response.responseJson != null && !response.responseJson.equals("") && response.owned <= 0) {
                                // A record with a non-blank responseJson that isn't owned reopens
                                // InAppBillingActivity with it; state 1 with owned above 1 matches
                                // none of the branches.
                                Intent intent = new Intent(this, InAppBillingActivity.class);
                                intent.putExtra("sthithiResponse", response.responseJson);
                                startActivityForResult(intent, 1);
                            }
                        } else {
                            new InAppPurchaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    CashewnutApplication.showCenterToast(getApplicationContext(),
                            getString(R.string.sender_network_unavailable));
                }
                break;
        }
        // Returns true for every item, handled or not.
        return true;
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause so no sensor callbacks arrive while the screen is
        // paused.
        sensorManager.unregisterListener(sensorListener);
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads settings each time the screen returns, points activeInstance at this instance,
        // and restarts shake detection.
        loadSettings();
        activeInstance = this;
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    /*****************************
     * Save app settings
     *****************************/
    public final void saveSettings() {
        // Maps the bar's progress to priority by quarters: 0..25 gives 3, 26..50 gives 2, 51..75
        // gives 1 and above 75 gives 0, so progress 60 gives 1.
        int priority = 1;
        // Starts at 1 for sound, drops to 0 when sound is off, then adds 2 for vibrate: sound with
        // vibrate gives 3, vibrate alone gives 2, neither gives 0.
        int notificationFlags = 1;
        if (prioritySeekBar.getProgress() <= 25)
            priority = 3;
        else if (prioritySeekBar.getProgress() <= 50)
            priority = 2;
        else if (prioritySeekBar.getProgress() <= 75)
            priority = 1;
        else
            priority = 0;

        if (!playSoundCheckbox.isChecked())
            notificationFlags = 0;
        if (vibrateCheckbox.isChecked())
            notificationFlags += 2;

        // Restriction stores 3 for on, acknowledgement below stores 1, and both store -1 for off.
        int restriction = restrictionCheckbox.isChecked() ? 3 : -1;
        int expiryMinutesValue = -1;
        int expiryEnabled = 1;
        // The 1 to 9 digit pattern keeps parseInt in range, since 999999999 is below 2147483647;
        // "0" passes as a zero-minute expiry, while "1234567890" or "10m" turns expiry off and
        // unticks the switch.
        if (expiryCheckbox.isChecked()) {
            // Minutes that are blank or too many for an int switch the expiry off.
            if (expiryMinutes.getText().toString().trim().matches("[0-9]{1,9}"))
                expiryMinutesValue = Integer.parseInt(expiryMinutes.getText().toString().trim());
            else {
                expiryCheckbox.setChecked(false);
                expiryEnabled = -1;
            }
        } else {
            expiryCheckbox.setChecked(false);
            expiryEnabled = -1;
        }
        int acknowledgementEnabled = acknowledgementCheckbox.isChecked() ? 1 : -1;
        String language = "";
        try {
            // A null selection throws here and leaves language blank; a failure inside setLocale
            // is logged on its own, so the chosen name is still stored.
            language = languageSpinner.getSelectedItem().toString();
            try {
                CashewnutApplication.setLocale(language);
            } catch (Exception e) {
                Logger.log(TAG + e.getMessage());
            }
        } catch (Exception e) {
            Logger.log(TAG + e.getMessage());
        }
        int hibernateIndex;
        int loginScreenEnabled;
        if (loginScreenCheckbox.isChecked())
            loginScreenEnabled = 1;
        else
            loginScreenEnabled = -1;
        // Only positions above 0 are stored, and only while the lock is off; position 0 or a
        // locked screen stores -1.
        if (hibernateSpinner.getSelectedItemPosition() > 0
                && (!loginScreenCheckbox.isChecked()))
            hibernateIndex = hibernateSpinner.getSelectedItemPosition();
        else
            hibernateIndex = -1;

        int autoresponseEnabled;
        String autoResponseMessage;
        // An enabled auto-response holding only whitespace is switched off and stored as -1 with
        // an empty message; a non-blank message is stored untrimmed.
        if (autoResponseCheckbox.isChecked()) {
            autoResponseMessage = autoResponseText.getText().toString();
            if (autoResponseMessage.trim().equals("")) {
                autoResponseCheckbox.setChecked(false);
                autoresponseEnabled = -1;
                autoResponseMessage = "";
            } else
                autoresponseEnabled = 1;
        } else {
            autoResponseCheckbox.setChecked(false);
            autoresponseEnabled = -1;
            autoResponseMessage = "";
        }

        // Starts from the stored record, so fields not assigned below, such as rememberPassword,
        // keep the values load returned or the defaults.
        AppSettings settings = getSettings();
        settings.priority = priority;
        settings.expiryEnabled = expiryEnabled;
        settings.expiryMinutes = expiryMinutesValue;
        settings.acknowledgement = acknowledgementEnabled;
        settings.restriction = restriction;
        settings.autoResponseEnabled = autoresponseEnabled;
        settings.autoResponseMessage = autoResponseMessage;
        settings.language = language;
        settings.hibernateIndex = hibernateIndex;
        settings.loginScreenLock = loginScreenEnabled;
        settings.notificationMode = notificationFlags;
        settings.reserved = "";
        // overwrite existing
        AppSettings prevSettings = getSettings();

        // The record is saved before ScheduledMessageManager reloads its settings and restarts
        // polling; a failure there is only logged and doesn't undo the save.
        NotificationSettingsRepository.save(settings);
        try {
            settingsChangedTime = System.currentTimeMillis();
            ScheduledMessageManager scheduledMessageManager = ScheduledMessageManager.getInstance();
            scheduledMessageManager.loadSettings();
            ScheduledMessageManager.getInstance().startPolling();
        } catch (Exception ex) {
            Logger.log(TAG + ex.getMessage());
        }

    }

    // Async task to fetch devices
    private final class DevicesTask extends AsyncTask<Boolean, Void, JSONObject> {

        JSONObject responseObject = null;

        @Override
        protected final void onPreExecute() {

        }

        @Override
        protected final JSONObject doInBackground(Boolean... params) {
            try {
                AccountManager.load();
                UserProfile userProfile = AccountManager.getProfile();
                // Skips the request when the username or cashewId is blank, returning null so
                // onPostExecute changes nothing.
                if (!userProfile.username.trim().equals("") && !AccountStore.getInstance().getAccount().cashewId.trim().equals("")) {

                    AccountApi.init();
                    responseObject = AccountApi.getDevices(userProfile.username, AccountStore.getInstance().getAccount().cashewId);
                }
                return responseObject;

            } catch (Exception ex) {

                Logger.log(TAG + ex.getMessage());
            }
            return null;
        }

        @Override
        protected final void onPostExecute(JSONObject devicesResponse) {
            try {
                if (devicesResponse != null) {
                    if ((devicesResponse.has("status"))) {
                        // Only status 0 is handled; any other status or a missing status key
                        // leaves the count text and devicesLoaded unchanged.
                        int statusCode = (int) devicesResponse.get("status");
                        if (statusCode == 0) {
                            devicesLoaded = true;
                            devices = (JSONArray) devicesResponse.get("devices");
                            int devicesCount = 0;
                            if (devices.length() > 0) {
                                // The shown count is one less than the array length, so three
                                // entries show 2; an empty array shows 0 and leaves devicesJson as
                                // it was.
                                devicesCount = devices.length() - 1;
                                devicesJson = devices.toString();
                            }
                            deviceCountText.setText("" + devicesCount);
                        }
                    }

                }

            } catch (JSONException ex) {
                Logger.log(TAG + ex.getMessage());
            }
        }
    }

    // Async account task
    final class AccountTask extends AsyncTask<Void, Void, JSONObject> {
        final MainSettingsActivity activity = MainSettingsActivity.this;
        protected ProgressDialog progressDialog;

        @Override
        protected final void onPreExecute() {
            // Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
            // it.
            progressDialog = ProgressDialog.show(MainSettingsActivity.this, "", getString(R.string.login_please_wait), true, false);
        }

        // Fetch account
        protected final JSONObject fetchAccount() {
            try {
                AccountManager.load();
                UserProfile userProfile = AccountManager.getProfile();
                // Login is attempted only with a non-blank username and password; the account
                // fetch runs either way.
                if (!userProfile.username.trim().equals("")
                        && !userProfile.password.trim().equals("")) {

                    AccountApi.init();
                    AccountApi.login(userProfile.username, userProfile.password);

                }
                SubscriptionApi.getInstance();
                return SubscriptionApi.fetchAccount();
            } catch (Exception ex) {
                if (ex instanceof UnknownHostException) {
                    CashewnutApplication.showCenterToast(getApplicationContext(),
                            getString(R.string.no_interner_connection));

                }
                Logger.log(TAG + ex.getMessage());

            }
            return null;
        }

        @Override
        protected final JSONObject doInBackground(Void... params) {
            return fetchAccount();
        }

        @Override
        protected final void onPostExecute(JSONObject response) {
            // Status 0 saves the response and refreshes menu and subscription rows; 20003 shows
            // the deactivate dialog with the comments text; 50209 shows a non-cancelable dialog
            // whose OK runs DismissAndFinishListener. A null response or one without status falls
            // back to the stored subscription.
            if (response != null && (response.has("status"))) {
                try {
                    Integer status = (Integer) response.get("status");
                    String comments = (String) response.get("comments");
                    switch (status) {
                        case 0:
                            // Account fetched successfully, store it
                            if (response != null && !response.toString().trim().equals("")) {
                                SubscriptionApi repository = SubscriptionApi.getInstance();
                                repository.saveAccount(response);
                            }
                            supportInvalidateOptionsMenu();
                            //Subscription Details
                            loadSubscription();
                            progressDialog.dismiss();
                            break;
                        case 20003:
                            progressDialog.dismiss();
                            CashewnutActivity.showDeactivateDialog(CashewnutActivity.appContext, comments);
                            break;

                        case 50209:
                            progressDialog.dismiss();
                            String details = (String) response.get("comments");
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainSettingsActivity.this);
                            builder.setTitle(getString(R.string.activate_subscription_details));
                            builder.setMessage(details);
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.dlg_ok), new DismissAndFinishListener(this));

                            //Show alert
                            builder.show();


                    }

                } catch (JSONException ex) {

                    Logger.log(TAG + ex.getMessage());
                }

            } else {

                //Subscription Details
                loadSubscription();
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Posts a new password to the server and, on status 0, stores it locally and closes the screen
     * with result 105; expects its arguments in the order user id, new password.
     */
    final class ChangePasswordTask extends AsyncTask<String, Void, String> {
        protected ProgressDialog progressDialog;
        String newPassword = "";
        String userId = "";

        @Override
        protected final void onPreExecute() {
            progressDialog = ProgressDialog.show(MainSettingsActivity.this, "", getString(R.string.edit_change_password), true, false);
        }

        protected final String changePassword(String... args) {
            userId = args[0];
            newPassword = args[1];
            try {
                HttpClient client = new HttpClient();
                // The user id becomes a path segment of apiBaseUrl + "/user/" + id +
                // "/password/change", and the password goes as a form field named password.
                return client.post(AppConfig.apiBaseUrl + "/user/" + userId + "/password/change", new ArrayList<NameValuePair>(
                        Arrays.asList(new BasicNameValuePair("password", newPassword))));

            } catch (Exception ex) {
                if (ex instanceof UnknownHostException) {
                    CashewnutApplication.showCenterToast(getApplicationContext(),
                            getString(R.string.no_interner_connection));

                }
                Logger.log(TAG + ex.getMessage());

            }
            return null;
        }

        @Override
        protected final String doInBackground(String... args) {
            return changePassword(args);
        }

        @Override
        protected final void onPostExecute(String response) {
            if (response != null && !response.trim().equals("")) {
                try {
                    JSONObject resp = new JSONObject(response);
                    int status = (int) resp.get("status");
                    if (status == 0) {
                        AccountManager.load();
                        // A fresh profile carrying only username and password is saved, with
                        // userId used as the username.
                        UserProfile profile = new UserProfile();
                        profile.username = userId;
                        profile.password = newPassword;
                        AccountManager.saveProfile(profile);
                        // Finish is requested before the toast; the toast uses the application
                        // context, so it still shows after the activity closes.
                        setResult(105);
                        finish();
                        CashewnutApplication.showCenterToast(getApplicationContext(),
                                getString(R.string.edit_password_changed_successfully));
                    } else
                        CashewnutApplication.showCenterToast(getApplicationContext(),
                                getString(R.string.edit_password_not_updated_on_server));

                } catch (JSONException ex) {

                    Logger.log(TAG + ex.getMessage());
                }

            }
            // Dismissed on every path, including a null or blank response and a JSON parse
            // failure.
            progressDialog.dismiss();
        }
    }

    // Asynchronous Inapp purchase task
    private final class InAppPurchaseTask extends AsyncTask<Object, Object, String> {
        // Data members
        protected ProgressDialog progressDialog;

        @Override
        protected final void onPreExecute() {
            progressDialog = ProgressDialog.show(MainSettingsActivity.this, "", getString(R.string.inapp_purchase_initiation), true, false);
        }

        protected final String fetchPurchaseStatus() {
            try {
                PurchaseSignatureVerifier.init();
                return PurchaseSignatureVerifier.fetchStatus();
            } catch (Exception ex) {
                Logger.log(TAG + ex.getMessage());
            }
            return null;
        }

        @Override
        protected final String doInBackground(Object[] params) {
            return fetchPurchaseStatus();
        }

        @Override
        protected final void onPostExecute(String statusResponse) {
            // Dismissed first, so the dialog closes whatever the outcome below.
            progressDialog.dismiss();
            if (statusResponse != null && !(statusResponse.trim()).equals("")) {
                try {
                    JSONObject respObject = new JSONObject(statusResponse);
                    int status = (int) respObject.get("status");
                    if (status == 0) {
                        PurchaseRecord response = PurchaseSignatureVerifier.parseRecord(statusResponse);
                        if (response != null && response.responseJson != null) {
                            PurchaseStore store = new PurchaseStore();
                            // The billing screen opens only when the save result is above -1.
                            if (PurchaseStore.save(response) > -1) {
                                Intent intent = new Intent(MainSettingsActivity.this, InAppBillingActivity.class);
                                intent.putExtra("sthithiResponse", response.responseJson);
                                startActivityForResult(intent, 1);
                            }
                        }
                    } else if (status == 40208) {
                        EventBus.getInstance().post(EventBus.SUBSCRIPTION_REFRESH, (Object[]) null);
                    }
                } catch (Exception ex) {
                    Logger.log(TAG + ex.getMessage());
                }
            }
        }
    }
}
