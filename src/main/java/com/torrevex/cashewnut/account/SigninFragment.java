/*
 * Sign-in screen that checks an email and password, runs the login on a background task and then
 * routes the user by the server's answer. Listener classes in this package read and write its
 * package-private fields (the email field and layout, savedEmail, locked, backPressed), so that
 * state is shared between them and the fragment. attemptLogin validates the form and starts
 * LoginTask. Its worker half authenticates and fetches a JSON response into responseJson, and its
 * UI half maps a numeric result to a toast, an error dialog or a fragment swap.
 * parseDeviceAccounts and parseOtherAccounts turn that response into the name lists handed to
 * AccountSelectFragment.
 */
package com.torrevex.cashewnut.account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.LauncherActivity;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.model.UserProfile;
import com.torrevex.cashewnut.network.api.AccountApi;
import com.torrevex.cashewnut.util.Logger;

import java.util.ArrayList;

import net.torrevex.aqua.life.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen which lets the user sign in with an existing account
 */
public final class SigninFragment extends Fragment implements View.OnClickListener, BackPressedListener
{
    /**
     * Prefix put before the messages this class sends to Logger.
     */
    private static String LOG_TAG = "SigninFragment";

	// UI references.
    TextInputLayout emailInputLayout;
	/**
	 * Package-private so SigninEmailWatcher and FocusChangeListener can read the typed email
	 * directly.
	 */
	EditText emailField;
	private EditText passwordField;
    private Button loginButton;
    private TextView getTorrevexIdView, forgotPasswordView;
    private ImageView helpIcon;
    private TextView titleView;
    /**
     * Last trimmed email read by the watchers. It refills emailField when the view is rebuilt and
     * is the email put in the bundle for the next screen after login.
     */
    String savedEmail = "";
    /**
     * Written back into passwordField in onCreateView.
     */
    private String savedPassword = "";
    /**
     * Built in onCreateView as a non-cancelable wait dialog; LoginTask shows its own, separate
     * progress dialog.
     */
    private ProgressDialog progressDialog;
    TextInputLayout passwordInputLayout;
    /**
     * Created with the fragment, so the same watcher instance is attached to each newly inflated
     * email field.
     */
    TextWatcher emailWatcher = new SigninEmailWatcher(this);
    /**
     * Root layout of the inflated view, used as the anchor for the exit Snackbar.
     */
    LinearLayout container;

    /**
     * While true, attemptLogin does nothing and SigninEmailWatcher skips validation.
     */
    boolean locked = false;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.new_signin, container, false);

        setHasOptionsMenu(true);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);

        this.container = (LinearLayout) view.findViewById(R.id.linear);

        getTorrevexIdView = (TextView) view.findViewById(R.id.get_torrevex_id);
        loginButton = (Button) view.findViewById(R.id.btn_login);
        helpIcon = (ImageView) view.findViewById(R.id.torrevex_id_help);
        forgotPasswordView = (TextView) view.findViewById(R.id.forgot_password);

        emailInputLayout = (TextInputLayout) view.findViewById(R.id.et_testinputusername);
        passwordInputLayout = (TextInputLayout) view.findViewById(R.id.et_testinputpassword);

        emailField = (EditText) view.findViewById(R.id.et_username);
        // Runs before the watcher is attached, so restoring the saved email does not trigger a
        // validation pass.
        emailField.setText(savedEmail);

		passwordField = (EditText) view.findViewById(R.id.et_password);
        passwordField.setText(savedPassword);

        titleView = (TextView) view.findViewById(R.id.torrevex_id);
        // Loads the thin Roboto font from the app assets each time the view is created and applies
        // it only to the title.
        Typeface tf = Typeface.createFromAsset(CashewnutApplication.appContext.getAssets(), "Roboto-Thin.ttf");
        titleView.setTypeface(tf);


		// The keyboard action on the password field triggers attemptLogin through
		// EditorActionListener. The next line requires the host activity to be a LauncherActivity,
		// or the cast throws.
		passwordField.setOnEditorActionListener(new EditorActionListener(this));

        ((LauncherActivity)getActivity()).setBackPressListener(this);

        // All four clickable views route to onClick, which dispatches on the view id.
        loginButton.setOnClickListener(this);
        forgotPasswordView.setOnClickListener(this);
        getTorrevexIdView.setOnClickListener(this);
        helpIcon.setOnClickListener(this);

        // Attached after setText above, so only the user's own edits are validated.
        emailField.addTextChangedListener(emailWatcher);

        // Validates again when the field loses focus, on top of the per-edit check by
        // emailWatcher.
        emailField.setOnFocusChangeListener(new FocusChangeListener(this));

		return view;
	}

    /**
     * Set by the first back press and cleared 2000 ms later by ResetBackPressRunnable. A second
     * press while it is set finishes the activity.
     */
    boolean backPressed = false;

    @Override
    public final void onBackPressed() {
        if(backPressed) {
            getActivity().finish();
        }
        else {
            backPressed = true;
            Snackbar.make(container, R.string.tap_back_to_exit, Snackbar.LENGTH_LONG).show();
            // A Handler built with no arguments binds to the calling thread's looper, so the reset
            // runs on the same thread that handles back presses.
            new Handler().postDelayed(new ResetBackPressRunnable(this), 2000);
        }
    }

    /**
	 * Attempts to sign in with the account specified by the login form.
	 * If there are form errors (invalid email, missing fields, etc.), the
	 * error is presented and no actual login attempt is made.
	 */
	public final void attemptLogin() {

        // While locked, the whole attempt is skipped and no error is shown.
        if (!locked) {
            // Reset errors.
            emailInputLayout.setError(null);
            passwordInputLayout.setError(null);

            // Store values at the time of the login attempt.
            String email = emailField.getText().toString();
            // Values are read untrimmed here, unlike in the watchers, so an email with a trailing
            // space fails the pattern check.
            String password = passwordField.getText().toString();

            boolean cancel = false;

            // Checks stop at the first failure, in the order empty email, malformed email, empty
            // password. At most one error is shown, and focus moves to that field.
            if (TextUtils.isEmpty(email)) {
                emailInputLayout.setError(getString(R.string.error_field_required));
                emailField.requestFocus();
                cancel = true;
            } else if (!isValidEmail(email)) {
                emailInputLayout.setError(getString(R.string.signin_enter_valid_email));
                emailField.requestFocus();
                cancel = true;
            } else if (TextUtils.isEmpty(password)) {
                passwordInputLayout.setError(getString(R.string.error_field_required));
                passwordField.requestFocus();
                cancel = true;
            }

            if (!cancel) { //if all values are present, start processing
                // Without a connection nothing is sent and a toast is shown instead.
                if (CashewnutApplication.checkNetworkConnected()) {
                    new LoginTask().execute(new String[]{email, password});
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Closes the soft keyboard using the window token of this fragment's view,
                    // which must exist at this point.
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                } else {
                    CashewnutApplication.showCenterToast(getActivity(), getString(R.string.no_interner_connection));
                }
            }

        }

	}

    /**
     * Checks if a valid email was entered
     */
    static boolean isValidEmail(CharSequence target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
	public final void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			attemptLogin();
			break;

        case R.id.forgot_password:
            // Replaces the whole content area and records the swap on the back stack, so Back
            // returns here. commitAllowingStateLoss lets the commit go through even after the
            // activity state has been saved.
            ForgotPasswordFragment someFragment = new ForgotPasswordFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(android.R.id.content, someFragment);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
            break;

        case R.id.torrevex_id_help:
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // OK only closes the dialog: NoOpClickListener does nothing, and an AlertDialog
            // dismisses itself after a button click.
            builder.setMessage(R.string.torrevex_id_help).setPositiveButton("OK", new NoOpClickListener(this));
            // Create the AlertDialog object and show it
            AlertDialog dialog = builder.create();
            // Touches outside the help dialog do not close it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            break;

        case R.id.get_torrevex_id:
            // Same replace-and-back-stack pattern as the forgot password branch, leading to
            // NameFragment instead.
            NameFragment nextFrag= new NameFragment();
            FragmentTransaction transaction2 = getFragmentManager().beginTransaction();
            transaction2.replace(android.R.id.content, nextFrag);
            transaction2.addToBackStack(null);
            transaction2.commitAllowingStateLoss();

            break;

		}
	}

    //responseJson stores the raw JSON the server returns
    String accountName = "";
    /**
     * Written from LoginTask's worker thread; onPostExecute reads responseJson there after the
     * task finishes.
     */
    String responseJson = "";

    /**
     * Collects the username of each non-null entry in the "device_accounts" array; for example,
     * {"status":0,"device_accounts":[{"username":"a"},null]} gives [a]. A JSONException, from
     * malformed text, a missing key or an entry without a username, is logged, and the names
     * gathered up to that point are returned. The result is never null but may be partial.
     */
    public static ArrayList<String> parseDeviceAccounts(String jsonResponse)  {
        ArrayList<String> deviceAccountIds = new ArrayList<String>();
        JSONObject jsonResponseObject = null;
        int status;
        try
        {
            jsonResponseObject = new JSONObject(jsonResponse);

            status = (Integer) jsonResponseObject.get("status");
            JSONArray users = (JSONArray) jsonResponseObject
                    .get("device_accounts");

            if (users.length()> 0) {

                for (int i = 0; i < users.length(); i++) {
                    if (!users.isNull(i)) {
                        JSONObject userObject = users.getJSONObject(i);
                        deviceAccountIds.add(userObject.getString("username"));
                    }
                }
            }
        }
        catch (JSONException ex)
        {
            Logger.log(LOG_TAG + ex.getMessage());
        }
        return deviceAccountIds;

    }

    /**
     * Parses the user names listed under "other_accounts" in the server's sign in response
     */
    public static ArrayList<String> parseOtherAccounts(String jsonResponse)
    {

        // Same walk as parseDeviceAccounts, over "other_accounts", with the same partial result
        // when a JSONException is logged.
        ArrayList<String> otherAccountIds = new ArrayList<String>();
        JSONObject jsonResponseObject = null;
        int status;
        try
        {
            jsonResponseObject = new JSONObject(jsonResponse);

            status = (Integer) jsonResponseObject.get("status");
            JSONArray users = (JSONArray) jsonResponseObject
                    .get("other_accounts");

            if (users.length()> 0) {

                for (int i = 0; i < users.length(); i++) {
                    if (!users.isNull(i)) {
                        JSONObject userObject = users.getJSONObject(i);
                        otherAccountIds.add(userObject.getString("username"));
                    }
                }
            }
        }
        catch (JSONException ex)
        {
            Logger.log(LOG_TAG + ex.getMessage());
        }
        return otherAccountIds;
    }

    /**
     * Raw AsyncTask whose parameters are the email and password, in that order. Its result is an
     * Integer code that onPostExecute maps to a message or a screen change.
     */
    private final class LoginTask extends AsyncTask {

        protected ProgressDialog progress;
        private String email;
        private String password;

        @Override
        protected final void onPreExecute() {
            Resources res = getResources(); //for translations
            // Indeterminate, non-cancelable dialog with the sign-in label, shown on the UI thread
            // before the work starts and dismissed at the end of onPostExecute.
            progress = ProgressDialog.show(getContext(), "", res.getString(R.string.btn_sign_in), true, false);
        }

        /**
         * The result starts as the code from AccountApi.authenticate and changes only when that
         * code is 0 and the account is valid. A JSON response with status 0 turns it into 2 and
         * status 20004 into 20004. Any other status, unreadable JSON or non-JSON text leaves it at
         * 0.
         */
        protected final Integer login(String... data) {
            // Perform a Http call on a worker thread
            email = data[0];
            password = data[1];

            AccountApi.initialize();
            int returnString = AccountApi.authenticate(email, password);

            // A failure to load the profile is only logged and never changes the login result.
            try {
                AccountManager.initialize();
                final UserProfile profile = AccountManager.getProfile();
                accountName = profile.name;
            } catch (Exception ex) {
                Logger.log(LOG_TAG + ex.getMessage());
            }

            if (returnString == 0) {
                AccountApi.initialize();
                if (AccountApi.isAccountValid(email)) {
                    AccountApi.initialize();
                    responseJson = AccountApi.fetchResponse(email);

                    boolean validResponse = false;
                    // A null or blank response, or one not starting with a brace, is never parsed.
                    if (responseJson != null && !responseJson.trim().equals("")) //if server has valid response
                    {
                        if (responseJson.trim().startsWith("{")) //checks if response is a JSON object
                        {
                            validResponse = true;
                        }
                    }

                    if (validResponse)
                    {
                        int responseCode = -1;
                        try {
                            // responseCode stays -1 if the status cannot be read, which matches
                            // neither branch below.
                            responseCode = (Integer) new JSONObject(responseJson).get("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (responseCode == 0) {
                            returnString = 2;
                        } else if (responseCode == 20004) {
                            returnString = 20004;
                        }
                    }
                }
            }

            return returnString;
        }

        @Override
        protected final Object doInBackground(final Object[] params) {

            // params is the String[] built in attemptLogin, passed through unchanged as the
            // varargs array, so the cast holds. Passing the two strings separately would create an
            // Object[] and the cast would throw.
            return login((String[]) params);
        }

        private void showMessage(String message)
        {
            // The later setCancelable(false) overrides the earlier true, so the dialog closes only
            // through its OK button.
            new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton("OK", null)
                        .setCancelable(false).show();
        }

        @Override
        protected final void onPostExecute(Object result) {
			// runs on the UI thread
            // this method won't run if the task is canceled

            if (getFragmentManager() != null) {

                // Reached only while a fragment manager exists, that is, while the fragment is
                // attached. Codes without a branch below show nothing and just close the progress
                // dialog.
                Integer loginResult = (Integer) result;

                // 0 remains when authenticate returned 0 but the fetched response led to neither 2
                // nor 20004; a toast then shows the entered email.
                if (loginResult == 0) {
                    CashewnutApplication.showLongCenterToast(getActivity(), getString(R.string.signin_your_torrevex_id) + " " + email);

                } else if (loginResult == 2)
                {
                    Logger.log(LOG_TAG + "SignIn Call Success");
                    ArrayList<String> deviceAccounts = new ArrayList<>(); //user names from "device_accounts"
                    ArrayList<String> otherAccounts = new ArrayList<String>(); //user names from "other_accounts"

                    Bundle bundle = new Bundle();
                    // Both following screens receive savedEmail, the value last read by the
                    // watchers.
                    bundle.putString("email", savedEmail);

                    if (!responseJson.trim().equals("")) {
                        deviceAccounts = parseDeviceAccounts(responseJson);
                        otherAccounts = parseOtherAccounts(responseJson);
                    } else //if there was an error connecting
                    {
                        showMessage(getString(R.string.Error_connecting_to_server));
                    }

                    // When neither list holds a name, for example when both arrays are empty, the
                    // flow moves to CashewIdFragment; otherwise AccountSelectFragment gets both
                    // lists.
                    if (deviceAccounts.size() <= 0 && otherAccounts.size() <= 0)  //if no accounts were returned, continue to the ID screen
                    {
                        CashewIdFragment someFragment_= new CashewIdFragment();
                        FragmentTransaction transaction_ = getFragmentManager().beginTransaction();
                        Bundle bundle_ = new Bundle();
                        // The key is upper case here, while the bundle for AccountSelectFragment
                        // uses lower-case "email".
                        bundle_.putString("EMAIL", savedEmail);

                        someFragment_.setArguments(bundle_);

                        transaction_.replace(android.R.id.content, someFragment_);
                        transaction_.addToBackStack(null);
                        transaction_.commitAllowingStateLoss();

                    } else //if there are accounts found load the screen to choose from a list
                    {
                        bundle.putStringArrayList("self", deviceAccounts);
                        bundle.putStringArrayList("other", otherAccounts);


                        AccountSelectFragment someFragment_ = new AccountSelectFragment();
                        FragmentTransaction transaction_ = getFragmentManager().beginTransaction();
                        someFragment_.setArguments(bundle);
                        transaction_.replace(android.R.id.content, someFragment_);
                        // This transaction is not added to the back stack, so Back cannot undo
                        // this replace.
                        transaction_.commitAllowingStateLoss();
                    }

                } else if (loginResult == 10203 || loginResult == 10202) {
                    // Codes 10203 and 10202 both show the login failure message, and -1 shows the
                    // server connection error.
                    showMessage(getString(R.string.sign_in_login_fail));
                } else if (loginResult == -1) //cant connect to server
                {
                    showMessage(getString(R.string.Error_connecting_to_server));
                } else if (loginResult == 20004) { //remote wipe
                    // 20004 comes from the response status read in login.
                    showMessage(getString(R.string.remote_wipe_applied));
                }

                if (getFragmentManager() != null) {
                    // Closes the dialog opened in onPreExecute for handled and unhandled codes
                    // alike.
                    progress.dismiss();
                }
            }

		}
    }

}
