/*
 * Runs the unlock screen for the profile held by AccountManager: the typed password is compared
 * with the locally held profile password, and a mismatch is sent to the server, whose success
 * updates the local password and replays the same login click. onCreateView must run first, since
 * it loads the profile and cashewId, wires the views, registers for FINGERPRINT_SUCCESS events and
 * starts fingerprint authentication through a Handler. onClick then routes to three AsyncTasks
 * (server login, recovery link, device account lookup), whose onPostExecute either swaps in
 * another fragment or re-enters onClick. exitPending and passwordLayout are package-visible
 * because ResetExitRunnable and ErrorClearingWatcher change them.
 */
package com.torrevex.cashewnut.account;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrevex.cashewnut.AppConfig;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.LauncherActivity;
import com.torrevex.cashewnut.activities.ContactTabsActivity;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.activities.list.ScheduledMessageManager;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.data.NotificationSettingsRepository;
import com.torrevex.cashewnut.network.api.AccountApi;
import com.torrevex.cashewnut.network.api.HttpClient;
import com.torrevex.cashewnut.model.Account;
import com.torrevex.cashewnut.model.AppSettings;
import com.torrevex.cashewnut.model.UserProfile;
import com.torrevex.cashewnut.util.EventBus;
import com.torrevex.cashewnut.util.FingerprintAuthenticator;
import com.torrevex.cashewnut.util.Logger;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;
import com.samsung.android.sdk.pass.Spass;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.torrevex.aqua.life.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LoginFragment extends Fragment
        implements Handler.Callback, View.OnClickListener, BackPressedListener, EventBus.Listener {

    /**
     * Created in onCreateView with this fragment as callback and passed to
     * fingerprintHelper.authenticate, so its messages arrive in handleMessage on the main thread.
     */
    private Handler handler;
    private ImageView fingerPrintIcon;
    private TextView usernameView;
    private TextView cashewIdView;
    private EditText passwordField;
    private Button loginButton;
    private SwitchCompat rememberSwitch;
    private TextView forgotPasswordView;
    private FingerprintAuthenticator fingerprintHelper;
    /**
     * Profile from AccountManager: its username is shown, its email drives the device account
     * lookup, and its password is the local value each login click compares against.
     */
    private UserProfile account;
    /**
     * Account from AccountStore; only its cashewId is read, once, in onCreateView.
     */
    private Account profile;
    /**
     * Non-empty means a matching password unlocks straight into the app; null or empty sends a
     * matching login to DeviceAccountsTask instead.
     */
    private String cashewId;
    private String email = "";
    /**
     * Overwritten with the field's text on every login click, including the replay from
     * PasswordLoginTask.
     */
    private String password = "";
    private String savedEmail = "";
    /**
     * Host activity captured in onCreateView; onEvent requires it to be non-null before starting
     * MainTabsActivity.
     */
    private Context activity;
    /**
     * The three share fields come from the arguments. If the path or the text is non-empty, login
     * opens ContactTabsActivity with all three instead of MainTabsActivity. Any of them may become
     * null when its argument key is absent, so readers test for both null and empty.
     */
    String sharedFilePath = "";
    String sharedMimeType = "";
    String sharedText = "";
    boolean initialized = true;
    /**
     * Both flags start false and are set only in onCreateView on API 23+; both must be true before
     * authentication starts.
     */
    boolean fingerprintAvailable = false;
    boolean fingerprintEnabled = false;
    TextInputLayout passwordLayout;
    FrameLayout mainLayout;
    /**
     * 1 after the switch is clicked on, -1 after it is clicked off, 0 before any click; the login
     * path itself reads rememberSwitch directly.
     */
    int rememberMode;

    /**
     * Built in the constructor so it exists before onCreateView attaches it to the password field.
     */
    TextWatcher passwordWatcher;
    /**
     * Set by the first back press and cleared 2000 ms later by ResetExitRunnable; a second press
     * while it is set leaves for the home screen.
     */
    boolean exitPending = false;

    /**
     * Prefixed to log messages with no separator, e.g. a message "timeout" is logged as
     * "LoginFragmenttimeout".
     */
    private static String TAG = "LoginFragment";

    /**
     * Static, so it holds the time the class was first initialized, not the time any instance was
     * created.
     */
    public static Date startTime = new Date();

    public LoginFragment() {
        passwordWatcher = new ErrorClearingWatcher(this);
    }

    /**
     * Collects the "username" of each non-null entry of the "device_accounts" array, e.g.
     * [{"username":"a"}, null, {"username":"b"}] gives [a, b]. A JSONException (malformed text,
     * missing array, or an entry without "username") is logged, and whatever was collected before
     * it is returned, so a missing key yields an empty list.
     */
    public static ArrayList<String> parseDeviceAccounts(String response) {
        ArrayList accounts = new ArrayList();
        try {
            JSONObject json = new JSONObject(response);
            JSONArray deviceAccounts = (JSONArray)json.get("device_accounts");
            if(deviceAccounts.length() > 0) {
                for(int i = 0; i < deviceAccounts.length(); ++i) {
                    if(!deviceAccounts.isNull(i)) {
                        JSONObject account = deviceAccounts.getJSONObject(i);
                        accounts.add(account.getString("username"));
                    }
                }
            }
        } catch (JSONException e) {
            Logger.log(TAG + e.getMessage());
        }

        return accounts;
    }

    /**
     * Same walk as parseDeviceAccounts, over "other_accounts". DeviceAccountsTask parses the same
     * response with both methods, so a failure in one list does not affect the other.
     */
    public static ArrayList<String> parseOtherAccounts(String response) {
        ArrayList accounts = new ArrayList();

        try {
            JSONObject json = new JSONObject(response);
            JSONArray otherAccounts = (JSONArray)json.get("other_accounts");
            if(otherAccounts.length() > 0) {
                for(int i = 0; i < otherAccounts.length(); ++i) {
                    if(!otherAccounts.isNull(i)) {
                        JSONObject account = otherAccounts.getJSONObject(i);
                        accounts.add(account.getString("username"));
                    }
                }
            }
        } catch (JSONException e) {
            Logger.log(TAG + e.getMessage());
        }

        return accounts;
    }

    /**
     * On API 23+ the result is whether fingerprint hardware is detected. When
     * SsdkVendorCheck.isSamsungDevice() holds, the Spass feature check then replaces that value.
     * Called only from the API 23+ branch of onCreateView.
     */
    private boolean isFingerprintAvailable() {

            boolean available = false;
            // A missing USE_FINGERPRINT permission only shows a toast; it does not change the
            // returned value.
            if (ActivityCompat.checkSelfPermission(this.getActivity().getApplicationContext(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this.getActivity().getApplicationContext(), "Please enable the fingerprint permission", Toast.LENGTH_LONG).show();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                available = false;
                FingerprintManager fingerprintManager = (FingerprintManager) this.getActivity().getApplicationContext().getSystemService(Context.FINGERPRINT_SERVICE);
                if (fingerprintManager != null) {
                    available = fingerprintManager.isHardwareDetected();
                }
            }
            if (SsdkVendorCheck.isSamsungDevice()) {
                Spass mSpass = new Spass();
                // If Spass initialization or the feature check throws either caught exception,
                // available keeps the hardware result from above.
                try {
                    mSpass.initialize(getActivity().getApplicationContext());
                    available = mSpass.isFeatureEnabled(0);
                    Logger.log("samsung fingerPrint" + available);
                } catch (SsdkUnsupportedException e) {

                } catch (UnsupportedOperationException e) {

                }
            }
            return available;
    }

    /**
     * Two-step exit: the first press only arms exitPending and shows a hint. A second press within
     * 2000 ms opens the home screen and finishes the host activity.
     */
    @Override
    public final void onBackPressed() {

            if(exitPending) {
                try {
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.HOME");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    this.startActivity(intent);
                    this.getActivity().finish();
                } catch (Exception e) {
                    // A failure while starting the home intent or finishing is only logged, and
                    // exitPending stays set until the posted reset runs.
                    Logger.log(TAG + e.getMessage());
                }
            } else {
                // Arms the exit and shows the hint on mainLayout. ResetExitRunnable, posted with a
                // 2000 ms delay, clears the flag again, so a later press starts over.
                exitPending = true;
                Snackbar.make(mainLayout, R.string.tap_back_to_exit, Snackbar.LENGTH_LONG).show();
                (new Handler()).postDelayed(new ResetExitRunnable(this), 2000L);
            }
    }

    /**
     * Only FINGERPRINT_SUCCESS, registered in onCreateView, acts here. When the first event object
     * is a Context and the fragment is still added with a captured host, MainTabsActivity starts
     * and the host finishes, skipping the password and share handling of onClick.
     */
    @Override
    public final void onEvent(int eventId, Object... eventObjects) {
        if (eventId == EventBus.FINGERPRINT_SUCCESS) {
            Object eventObject = eventObjects[0];
            if (eventObject instanceof Context && this.isAdded() && activity != null) {
                Intent intent = new Intent((Activity) activity, MainTabsActivity.class);
                this.startActivity(intent);
                ((Activity) activity).finish();
            }
        }
    }

    /**
     * Message what 1000 restarts fingerprint authentication if it is still available and enabled;
     * every message, known or not, is reported as handled.
     */
    @Override
    public final boolean handleMessage(Message message) {
        switch (message.what) {
            case 1000:
                if (fingerprintAvailable && fingerprintEnabled) {
                    fingerprintHelper.authenticate(handler);
                }
                break;
        }
        return true;
    }

    /**
     * Dispatches by view id. Each branch of the login case ends in break, including the catch, so
     * it never falls through into the forgot-password case.
     */
    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            // Records the switch state after the click in rememberMode.
            case R.id.remember_password:
                if (rememberSwitch.isChecked()) {
                    rememberMode = 1;
                } else{
                    rememberMode = -1;
                }
                break;

            case R.id.btn_login:
                try {
                    password = passwordField.getText().toString();
                    // Blank or whitespace-only input shows the error, clears the field and
                    // refocuses it; ErrorClearingWatcher removes the error once a non-blank
                    // character is typed.
                    if (TextUtils.isEmpty(password.trim())) {
                        passwordLayout.setError(getString(R.string.login_enter_password));
                        passwordField.setText("");
                        passwordField.requestFocus();
                        break;
                    } else if (account.password.equals(password)) {
                        AppSettings appSettings;
                        if (cashewId != null && !cashewId.isEmpty()) {
                            // With remember checked, the stored settings get rememberPassword = 1.
                            // If none are stored, a new settings object is built with every other
                            // numeric field -1, the strings empty and rememberPassword 1. Any
                            // failure is logged and login continues.
                            if (rememberSwitch.isChecked()) {
                                try {
                                    appSettings = NotificationSettingsRepository.getSettings();
                                    if (appSettings == null) {
                                        appSettings = new AppSettings();
                                        appSettings.id = -1;
                                        appSettings.ledSetting = -1;
                                        appSettings.popupEnabled = -1;
                                        appSettings.vibrateSetting = -1;
                                        appSettings.soundSetting = -1;
                                        appSettings.theme = -1;
                                        appSettings.signature = "";
                                        appSettings.ringtone = "";
                                        appSettings.autoLockTimeout = -1;
                                        appSettings.rememberPassword = 1;
                                        appSettings.fontSize = -1;
                                        appSettings.passcode = "";
                                    } else {
                                        appSettings.rememberPassword = 1;
                                    }

                                    NotificationSettingsRepository.saveSettings(appSettings);
                                } catch (Exception e) {
                                    Logger.log(TAG + e.getMessage());
                                }
                            }

                            // Navigation is skipped while CashewnutActivity.inCall is true, yet
                            // the host activity is still finished below.
                            if (!CashewnutActivity.inCall) {
                                CashewnutActivity.inCall = false;
                                // With no shared file path and no shared text (each null or
                                // empty), the main tabs open. Otherwise ContactTabsActivity
                                // receives the path, MIME type and text under keys taken from
                                // string resources.
                                if ((sharedFilePath == null || sharedFilePath.equals("")) && (sharedText == null || sharedText.equals(""))) {
                                    Intent mainIntent = new Intent(getActivity(), MainTabsActivity.class);
                                    startActivity(mainIntent);
                                    getActivity().finish();
                                } else {
                                    Intent shareIntent = new Intent(getActivity(), ContactTabsActivity.class);
                                    shareIntent.putExtra(getString(R.string.share_file_path), sharedFilePath);
                                    shareIntent.putExtra(getString(R.string.share_mime_type), sharedMimeType);
                                    shareIntent.putExtra(getString(R.string.share_text), sharedText);
                                    startActivity(shareIntent);
                                }
                            }

                            // "android.intent.extra.INTENT" is the value of Intent.EXTRA_INTENT.
                            // When the host was started with it, lastInteractionTime is set to
                            // now, scheduled-message settings are loaded if remember is checked,
                            // and polling starts.
                            if (getActivity().getIntent() != null && getActivity().getIntent().hasExtra("android.intent.extra.INTENT")) {
                                CashewnutActivity.lastInteractionTime = System.currentTimeMillis();
                                if (rememberSwitch.isChecked()) {
                                    ScheduledMessageManager.getInstance().loadSettings();
                                }
                                ScheduledMessageManager.getInstance().startPolling();
                            }

                            // inCall is cleared and the host finished on every path of the
                            // cashewId branch, whether or not an activity was started above.
                            CashewnutActivity.inCall = false;
                            getActivity().finish();
                        } else if (CashewnutApplication.checkNetworkConnected()) {
                            (new DeviceAccountsTask()).execute(new String[]{account.email});
                            // Without a cashewId, the DeviceAccountsTask started for account.email
                            // decides the next screen; the keyboard is hidden using the window
                            // token of the fragment's view.
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                        } else {
                            CashewnutApplication.showCenterToast(getContext(), getString(R.string.no_interner_connection));
                        }
                        break;

                    } else {
                        // A mismatch is checked by the server, using the email of AccountManager's
                        // current profile and the typed password; when offline, the field is
                        // cleared so the user retypes.
                        AccountManager.getInstance();
                        String userEmail = AccountManager.getUserProfile().email;
                        if (CashewnutApplication.checkNetworkConnected()) {
                            (new PasswordLoginTask()).execute(new String[]{userEmail, password});
                        } else {
                            CashewnutApplication.showCenterToast(getContext(), getString(R.string.no_interner_connection));
                            passwordField.setText("");
                        }
                        break;
                    }
                } catch (Exception e) {
                    Logger.log(TAG + e.getMessage());
                    break;
                }
            // Requests a recovery link for the current profile's email through RecoveryTask, or
            // shows the offline toast.
            case R.id.forgot_password:
                AccountManager.getInstance();
                String userEmail = AccountManager.getUserProfile().email;
                if(CashewnutApplication.checkNetworkConnected()) {
                    (new RecoveryTask()).execute(new String[]{userEmail});
                } else {
                    CashewnutApplication.showCenterToast(this.getContext(), this.getString(R.string.no_interner_connection));
                }
                break;
        }
    }

    /**
     * Order matters: views are found before listeners and typefaces are applied, the handler
     * exists before fingerprint authentication starts, and the profile and account are loaded
     * before their fields are displayed. Share extras are read last, from the arguments.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        this.setHasOptionsMenu(true);
        activity = getActivity();
        // Back presses reach onBackPressed only when the host is a LauncherActivity; no other host
        // registers this fragment.
        if (this.getActivity() instanceof LauncherActivity) {
            ((LauncherActivity) this.getActivity()).setBackPressListener(this);
        }

        this.cashewIdView = (TextView) view.findViewById(R.id.cashewid);
        this.usernameView = (TextView) view.findViewById(R.id.et_username);
        this.passwordField = (EditText) view.findViewById(R.id.et_password);
        this.passwordLayout = (TextInputLayout) view.findViewById(R.id.et_inputLayoutPassword);
        this.passwordField.addTextChangedListener(passwordWatcher);
        this.rememberSwitch = (SwitchCompat) view.findViewById(R.id.remember_password);
        this.forgotPasswordView = (TextView) view.findViewById(R.id.forgot_password);
        this.mainLayout = (FrameLayout) view.findViewById(R.id.mainLayoutLogin);
        this.fingerPrintIcon = (ImageView) view.findViewById(R.id.fingerPrint);
        this.loginButton = (Button) view.findViewById(R.id.btn_login);
        // Below API 23 fingerprintHelper stays null. Its two call sites run only when both
        // availability flags are true, and those flags are set only on API 23+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.fingerprintHelper = new FingerprintAuthenticator(this.getActivity().getApplicationContext());
        }

        this.usernameView.setTypeface(CashewnutApplication.getRegularTypeface());
        this.passwordField.setTypeface(CashewnutApplication.getRegularTypeface());
        this.forgotPasswordView.setTypeface(CashewnutApplication.getRegularTypeface());
        this.rememberSwitch.setTypeface(CashewnutApplication.getRegularTypeface());
        this.loginButton.setTypeface(CashewnutApplication.getRegularTypeface());
        AccountManager.getInstance();
        this.account = AccountManager.getUserProfile();
        this.usernameView.setText(this.account.username);
        this.handler = new Handler(this);
        this.profile = AccountStore.getInstance().getAccount();
        this.cashewId = this.profile.cashewId;
        // Shows the cashewId in parentheses, e.g. "abc" becomes "(abc)"; null or empty leaves the
        // view as inflated.
        if (this.cashewId != null && !this.cashewId.equals("")) {
            this.cashewIdView.setText("(" + this.cashewId + ")");
        }

        this.loginButton.setOnClickListener(this);
        this.rememberSwitch.setOnClickListener(this);
        this.forgotPasswordView.setOnClickListener(this);
        this.passwordField.setOnTouchListener(new FocusOnTouchListener(this));
        // Registration ties onEvent to fingerprint success events; the activity field set above
        // must be non-null for onEvent to act.
        EventBus.getInstance().register(this, EventBus.FINGERPRINT_SUCCESS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.fingerprintAvailable = this.isFingerprintAvailable();
            // The user's opt-in is read from the private SharedPreferences file
            // "FingerPrintStatus", under a key of the same name, defaulting to false.
            this.fingerprintEnabled = this.getActivity().getApplicationContext().getSharedPreferences("FingerPrintStatus", Context.MODE_PRIVATE).getBoolean("FingerPrintStatus", false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Starts listening for a fingerprint immediately and reveals the icon; otherwise the
            // icon keeps its visibility from the layout.
            if (this.fingerprintAvailable && this.fingerprintEnabled) {
                this.fingerprintHelper.authenticate(this.handler);
                this.fingerPrintIcon.setVisibility(View.VISIBLE);
            }
        }

        Bundle arguments = getArguments();
        if (arguments != null) {
            // The MIME type is read only when a file path is present, while the text is read
            // regardless. A missing key gives null, which the share checks in onClick handle.
            try {
                sharedFilePath = arguments.getString(getString(R.string.share_file_path));
                if (sharedFilePath != null && !sharedFilePath.equals("")) {
                    sharedMimeType = arguments.getString(getString(R.string.share_mime_type));
                }
                sharedText = arguments.getString(getString(R.string.share_text));
            } catch (Exception e) {
                Logger.log(TAG + e.getMessage());
            }
        }

        return view;
    }

    /**
     * Asks the server to send an account recovery link. onPreExecute shows a non-cancelable
     * progress dialog, doInBackground issues the GET, and onPostExecute opens LinkSentFragment on
     * status 0.
     */
    private final class RecoveryTask extends AsyncTask {
        protected ProgressDialog dialog;
        String email = "";

        RecoveryTask() {
        }

        protected final String requestRecovery(String... args) {
            this.email = args[0];
            String responseVerify = null;

            try {
                responseVerify = (new HttpClient()).get(AppConfig.sthithiApiBaseUrl + "/user/" + this.email + "/account/recovery");
            } catch (Exception e) {
                if(e instanceof UnknownHostException) {
                    CashewnutApplication.showCenterToast(LoginFragment.this.getContext(),  LoginFragment.this.getString(R.string.no_interner_connection));
                }
                Logger.log(TAG + e.getMessage());
            }

            return responseVerify;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return this.requestRecovery((String[]) params);
        }

        @Override
        protected final void onPostExecute(Object result) {
            String response = (String)result;
            int status;
            if(response != null && !response.trim().equals("")) {
                // The response is handled only while getFragmentManager() is non-null, that is,
                // while the fragment is still attached.
                if(LoginFragment.this.getFragmentManager() != null && LoginFragment.this.getFragmentManager().beginTransaction() != null) {
                    try {
                        JSONObject json = new JSONObject(response);
                        status = ((Integer)json.get("status")).intValue();
                        // Status 0 replaces the content with LinkSentFragment, passing EMAIL and
                        // FROMLOGIN=true, and adds it to the back stack so Back returns to this
                        // login screen. Any other status only shows a failure toast naming the
                        // email.
                        if(status == 0) {
                            LinkSentFragment linkSentFragment = new LinkSentFragment();
                            FragmentTransaction transaction = LoginFragment.this.getFragmentManager().beginTransaction();
                            Bundle extras = new Bundle();
                            extras.putString("EMAIL", this.email);
                            extras.putBoolean("FROMLOGIN", true);
                            linkSentFragment.setArguments(extras);
                            transaction.replace(android.R.id.content, linkSentFragment);
                            transaction.addToBackStack((String)null);
                            transaction.commitAllowingStateLoss();
                            CashewnutApplication.showCenterToast(LoginFragment.this.getContext(), LoginFragment.this.getString(R.string.login_link_sent_to) + " " + this.email);
                        } else {
                            CashewnutApplication.showCenterToast(LoginFragment.this.getContext(), LoginFragment.this.getString(R.string.login_failed_to_send) + " " + this.email);
                        }
                    } catch (JSONException e) {
                        Logger.log(TAG + e.getMessage());
                        this.dialog.dismiss();
                    }
                }
            }

            // The dialog is dismissed only while the fragment is attached, whatever the response
            // was.
            if(LoginFragment.this.getFragmentManager() != null && LoginFragment.this.getFragmentManager().beginTransaction() != null) {
                this.dialog.dismiss();
            }
        }

        @Override
        protected final void onPreExecute() {
            this.dialog = ProgressDialog.show(LoginFragment.this.getActivity(), "", LoginFragment.this.getString(R.string.login_please_wait), true, false);
        }
    }

    /**
     * Verifies a password the local check rejected. The server call runs in the background, and on
     * status 0 the credentials are saved and the login click is replayed.
     */
    private final class PasswordLoginTask extends AsyncTask {
        protected ProgressDialog dialog;
        String email = "";
        String password = "";

        PasswordLoginTask() {
        }

        protected final String authenticate(String... args) {
            this.email = args[0];
            this.password = args[1];
            String responseVerify = null;

            try {
                HttpClient client = new HttpClient();
                // The password travels as a single form parameter named "password", posted to
                // <base>/user/<email>/authenticate.
                ArrayList postParameters = new ArrayList<NameValuePair>(Arrays.asList(new BasicNameValuePair[]{new BasicNameValuePair("password", this.password)}));
                responseVerify = client.post(AppConfig.sthithiApiBaseUrl + "/user/" + this.email + "/authenticate", postParameters);
            } catch (Exception e) {
                if(e instanceof UnknownHostException) {
                    CashewnutApplication.showCenterToast(LoginFragment.this.getContext(),  LoginFragment.this.getString(R.string.no_interner_connection));
                }
                Logger.log(TAG + e.getMessage());
            }
            return responseVerify;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return this.authenticate((String[]) params);
        }

        @Override
        protected final void onPostExecute(Object result) {
            String response = (String) result;
            int status;
            if (response != null && !response.trim().equals("")) {
                if (LoginFragment.this.getFragmentManager() != null) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // A response without "status" does nothing besides dismissing the dialog.
                        // A non-zero status means a wrong password: the user gets a toast and the
                        // field is cleared.
                        if (json.has("status")) {
                            status = (Integer) json.get("status");
                            if (status != 0) {
                                Logger.logWithTag(TAG + LoginFragment.this.getContext(), LoginFragment.this.getString(R.string.login_incorrect_password));
                                CashewnutApplication.showCenterToast(LoginFragment.this.getContext(), LoginFragment.this.getString(R.string.login_incorrect_password));
                                passwordField.setText("");
                            } else {
                                // Success saves a fresh UserProfile holding just the email and
                                // password through AccountManager.
                                AccountManager.getInstance();
                                UserProfile profile = new UserProfile();
                                profile.email = email;
                                profile.password = password;
                                AccountManager.saveUserProfile(profile);
                                // the server knows the new password: unlock with it as the local check does
                                account.password = password;
                                // Replays the login click. onClick re-reads passwordField, which
                                // still holds the typed text because only failures clear it, and
                                // now takes the local-match path.
                                onClick(loginButton);
                            }
                        }
                    } catch (JSONException e) {
                        Logger.log(TAG + e.getMessage());
                    }
                }
            }
            if (LoginFragment.this.getFragmentManager() != null) {
                this.dialog.dismiss();
            }
        }

        @Override
        protected final void onPreExecute() {
            this.dialog = ProgressDialog.show(LoginFragment.this.getActivity(), "", LoginFragment.this.getString(R.string.login_please_wait), true, false);
        }
    }

    /**
     * Looks up accounts tied to an email when the profile has no cashewId. If either list in the
     * response is non-empty, AccountSelectFragment gets the email and the self and other lists; if
     * both are empty, CashewIdFragment gets the email. Neither replacement is added to the back
     * stack.
     */
    private final class DeviceAccountsTask extends AsyncTask {
        protected ProgressDialog progressDialog;
        private String email;

        private DeviceAccountsTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The email is kept for the bundles built in onPostExecute.
            this.email = ((String[]) params)[0];
            return AccountApi.getInstance().getAccounts(this.email);
        }

        @Override
        protected final void onPostExecute(Object result) {
            String response = (String) result;
            // A null or blank response opens nothing; the dialog is still dismissed below.
            if (response != null && !response.trim().equals("")) {
                Bundle bundle = new Bundle();
                bundle.putString("email", this.email);
                ArrayList selfAccounts = LoginFragment.parseDeviceAccounts(response);
                ArrayList otherAccounts = LoginFragment.parseOtherAccounts(response);
                // e.g. device_accounts [] and other_accounts [{"username":"x"}] give self [] and
                // other [x], which still selects AccountSelectFragment.
                if (selfAccounts.size() > 0 || otherAccounts.size() > 0) {
                    bundle.putStringArrayList("self", selfAccounts);
                    bundle.putStringArrayList("other", otherAccounts);
                    AccountSelectFragment accountSelectFragment = new AccountSelectFragment();
                    FragmentTransaction transaction = LoginFragment.this.getFragmentManager().beginTransaction();
                    accountSelectFragment.setArguments(bundle);
                    transaction.replace(android.R.id.content, accountSelectFragment);
                    transaction.commitAllowingStateLoss();
                } else {
                    CashewIdFragment fragCI = new CashewIdFragment();
                    FragmentTransaction ftCI = LoginFragment.this.getFragmentManager().beginTransaction();
                    Bundle b = new Bundle();
                    // CashewIdFragment gets the email under "EMAIL", while AccountSelectFragment's
                    // bundle uses "email".
                    b.putString("EMAIL", this.email);
                    fragCI.setArguments(b);
                    ftCI.replace(android.R.id.content, fragCI);
                    ftCI.commitAllowingStateLoss();
                }
            }
            this.progressDialog.dismiss();
        }

        @Override
        protected final void onPreExecute() {
            Resources ressources = LoginFragment.this.getActivity().getResources();
            this.progressDialog = ProgressDialog.show(LoginFragment.this.getActivity(), "", ressources.getString(R.string.dlg_login), true, false);
        }
    }
}
