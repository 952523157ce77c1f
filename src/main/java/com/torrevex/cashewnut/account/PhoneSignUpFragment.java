/*
 * The second sign-up screen collects name, email, password, country code and phone number, checks
 * them, and registers the account on a background task. Three watchers check the email, password
 * and phone fields on each edit through the package-private fields. The registering flag blocks a
 * second submit, and the email and password watchers skip their checks while PhoneSignUpTask runs.
 * The country comes from CountryPickerFragment, whose result arrives in onActivityResult with
 * request code 100; the default is the United States with code 1. When register returns 0 and
 * sign-in succeeds, the task replaces this screen with CashewIdFragment and passes the email on.
 */
package com.torrevex.cashewnut.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.LauncherActivity;
import com.torrevex.cashewnut.model.UserProfile;
import com.torrevex.cashewnut.network.api.AccountApi;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.util.Logger;

import net.torrevex.aqua.life.R;

public final class PhoneSignUpFragment extends Fragment implements View.OnClickListener, BackPressedListener
{
    private static String TAG = "SignUpPhoneNumberFragment";
    EditText emailInput;
    TextInputLayout emailLayout;
    String fullName;
    Button countryTextButton;
    private Button countryCodeButton;
    private String countryAbbr = "";
    private String country;
    /**
     * If this is non-empty when the view is rebuilt, the chosen country is shown again; if it is
     * null or blank, the US default is used.
     */
    String countryCode;
    String email;
    String password;
    /**
     * Holds the local number during checks, and the country code followed by the number once
     * submitted.
     */
    String phone;
    EditText passwordInput;
    TextInputLayout passwordLayout;
    /**
     * Set when PhoneSignUpTask starts and cleared in its onPostExecute; while it is true, the done
     * action does nothing and the email and password watchers skip their checks.
     */
    boolean registering = false;
    EditText phoneInput;
    TextInputLayout phoneLayout;
    TextWatcher emailWatcher = new EmailWatcher(this);
    TextWatcher passwordWatcher = new PasswordWatcher(this);
    TextWatcher phoneWatcher = new MobileNumberWatcher(this);
    View view = null;
    EditText userNameInput;

    static boolean isValidEmail(CharSequence email)
    {
        // Uses Android's Patterns.EMAIL_ADDRESS, and matches() needs the whole input to match, not
        // just a part of it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    public final void onBackPressed()
    {
        // Pops the last back stack entry if there is one; otherwise this handler does nothing.
        if (getFragmentManager().getBackStackEntryCount() > 0)
        {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
        // result of the country picker
        case 100:
             // A cancelled pick or missing data leaves the current country unchanged.
             if ((resultCode == Activity.RESULT_OK) && (data != null))
            {
                this.country = data.getStringExtra("Country");
                this.countryCode = data.getStringExtra("Code");
                this.countryAbbr = data.getStringExtra("Abbr");
                // The code button shows the abbreviation and the code, and the text button holds
                // the bare code that the done action reads: Abbr "US" with Code "1" gives "US  1"
                // and "1".
                this.countryCodeButton.setText(this.countryAbbr + "  " + this.countryCode);
                this.countryTextButton.setText(this.countryCode);
            }
             return;
        }

    }

    @Override
    public final void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.country_code:
            // Request code 100 goes to the picker under the SignUpFragment key, the same code
            // onActivityResult handles.
            Fragment countryPicker = new CountryPickerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            Bundle args = new Bundle();
            args.putInt("SignUpFragment", 100);
            countryPicker.setArguments(args);
            transaction.replace(android.R.id.content, countryPicker);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
            break;
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.new_signup_menu, menu);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.view = inflater.inflate(R.layout.new_signup_phone, container, false);
        // Without this, the done and home menu items never reach onOptionsItemSelected.
        setHasOptionsMenu(true);
        Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).setTitle("SIGN UP");
        ((LauncherActivity)getActivity()).setBackPressListener(this);
        Bundle args = getArguments();
        // USER_NAME comes from NameFragment and fills the name field below.
        if (args != null)  this.fullName = args.getString("USER_NAME");
        userNameInput = ((EditText)view.findViewById(R.id.user_name));
        passwordInput = ((EditText)view.findViewById(R.id.et_password_register));
        emailInput = ((EditText)view.findViewById(R.id.et_email_register));
        phoneInput = ((EditText)view.findViewById(R.id.reg_mobile));
        emailLayout = ((TextInputLayout)view.findViewById(R.id.emailtextlayout));
        phoneLayout = ((TextInputLayout)view.findViewById(R.id.phonenumbertextlayout));
        passwordLayout = ((TextInputLayout)view.findViewById(R.id.passwordtextlayout));
        countryCodeButton = ((Button)view.findViewById(R.id.country_code));
        countryTextButton = ((Button)view.findViewById(R.id.country_text));
        emailInput.addTextChangedListener(emailWatcher);
        passwordInput.addTextChangedListener(passwordWatcher);
        phoneInput.addTextChangedListener(phoneWatcher);
        userNameInput.setText(fullName);
        // Instance fields stay set while this fragment waits on the back stack, so a code chosen
        // earlier is shown again instead of the default.
        if ((this.countryCode != null) && (!this.countryCode.trim().equals("")))
        {
            this.countryCodeButton.setText(this.countryAbbr + "  " + this.countryCode);
            this.countryTextButton.setText(this.countryCode);
        }
        else
        {
            // The default shows "US + 1" on the code button and "1" on the text button.
            this.country = "United States";
            this.countryCode = "1";
            this.countryAbbr = "US";
            this.countryCodeButton.setText(this.countryAbbr + " + " + this.countryCode);
            this.countryTextButton.setText(this.countryCode);
        }
        countryCodeButton.setOnClickListener(this);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return this.view;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case android.R.id.home:
            if (getFragmentManager().getBackStackEntryCount() > 0)
            {
                getFragmentManager().popBackStack();
            }
            break;
        case R.id.done:
            // A submit while a registration is running is ignored.
            if (!this.registering)
            {
                this.passwordInput.setError(null);
                this.countryCodeButton.setError(null);
                this.phoneInput.setError(null);
                this.emailInput.setError(null);
                this.fullName = this.userNameInput.getText().toString().trim();
                this.email = this.emailInput.getText().toString().trim();
                this.password = this.passwordInput.getText().toString().trim();
                // The country code is read back from the text button, which holds only the digits,
                // for example "1".
                this.countryCode = this.countryTextButton.getText().toString().trim();
                this.phone = this.phoneInput.getText().toString().trim();
                boolean cancel = false;
                View focusView = null;
                // Fields are checked in the order email, password, country code, phone, and the
                // first failure stops the rest, so at most one error shows.
                if (TextUtils.isEmpty(this.email.trim()))
                {
                    this.emailLayout.setError(getString(R.string.error_field_required));
                    focusView = this.emailInput;
                    cancel = true;
                }
                else if (!isValidEmail(this.email.trim()))
                {
                    this.emailLayout.setError(getString(R.string.signup_valid_email));
                    focusView = this.emailInput;
                    cancel = true;
                }
                if (!cancel)
                {
                    if (TextUtils.isEmpty(this.password.trim()))
                    {
                        this.passwordLayout.setError(getString(R.string.error_field_required));
                        focusView = this.passwordInput;
                        cancel = true;
                    }
                    else if (this.password.length() < 4)
                    {
                        this.passwordLayout.setError(getString(R.string.edit_password_lessthan_4chars));
                        focusView = this.passwordInput;
                        cancel = true;
                    }
                    if (!cancel)
                    {
                        if (TextUtils.isEmpty(this.countryCode.trim()))
                        {
                            // A country code error sets no focus target, so focusView can stay
                            // null, which the check below handles.
                            this.countryTextButton.setError(getString(R.string.error_field_required));
                            cancel = true;
                        }
                        if (!cancel)
                        {
                            if (TextUtils.isEmpty(this.phone.trim()))
                            {
                                this.phoneLayout.setError(getString(R.string.error_field_required));
                                focusView = this.phoneInput;
                                cancel = true;
                            }
                            else if (this.phone.length() < 7)
                            {
                                this.phoneLayout.setError(getString(R.string.signup_mobile_number_7char));
                                focusView = this.phoneInput;
                                cancel = true;
                            }
                        }

                    }
                }
                if (cancel)
                {
                    if (focusView != null)
                    {
                        focusView.requestFocus();
                    }
                    break;
                }
                // The code is put in front of the number with no separator, so code "1" and
                // "5551234" give "15551234".
                this.phone = (this.countryCode + this.phone);
                // Without a connection nothing is sent and registering stays false, so the user
                // can submit again.
                if (CashewnutApplication.checkNetworkConnected())
                {
                    this.registering = true;
                    // The parameters go in the order name, password, country abbreviation, full
                    // phone number, email, which is the index order register reads in
                    // doInBackground.
                    new PhoneSignUpTask().execute(this.fullName, this.password, this.countryAbbr, this.phone, this.email);
                }
                else
                {
                    CashewnutApplication.showCenterToast(getContext(), getString(R.string.no_interner_connection));
                }
            }
            break;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs registration and sign-in off the UI thread and turns the integer result into navigation
     * or an alert.
     */
    private final class PhoneSignUpTask extends AsyncTask<String, Object, Object>
    {
        protected ProgressDialog progressDialog;

        /**
         * Shows the message with a single OK button that only closes the alert.
         */
        private void showAlert(String aMessage)
        {
            new AlertDialog.Builder(getActivity())
                    .setMessage(aMessage)
                    .setCancelable(true)
                    .setPositiveButton("OK", null)
                    .show();
        }

        @Override
        protected final Object doInBackground(String... params)
        {
            AccountManager.getInstance();
            AccountApi.getInstance();
            // Only this call reads params; the profile below is built from the fragment's fields,
            // which hold the same values.
            int val = AccountApi.register(params[0], params[1], params[2], params[3], params[4]);
            // The profile is saved whatever register returns; the email is passed in two argument
            // places and the last argument is empty.
            AccountManager.saveUserProfile(new UserProfile(PhoneSignUpFragment.this.fullName,
                    PhoneSignUpFragment.this.password,
                    PhoneSignUpFragment.this.email,
                    PhoneSignUpFragment.this.email,
                    PhoneSignUpFragment.this.phone,
                    PhoneSignUpFragment.this.countryCode,
                    PhoneSignUpFragment.this.countryAbbr, ""));


            // A 0 from register is followed by a sign-in with the email; if sign-in fails, the
            // result becomes -1, and onPostExecute reports that as a connection error.
            if (val == 0)
            {
                AccountApi.getInstance();
                if(!AccountApi.signIn(PhoneSignUpFragment.this.email))
                {
                    val = -1;
                }
            }

            return val;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Integer val = (Integer) result;
            // Cleared before the attachment check, so the form takes a new submit even if the
            // fragment is gone.
            PhoneSignUpFragment.this.registering = false;
            if (getFragmentManager() != null)
            {
                // Results other than 0, 10102, 10104 and -1 show no alert, and only the dialog is
                // dismissed.
                if (val == 0)
                {
                    Logger.log(TAG + "Registrastion Call Success");
                    CashewnutApplication.showLongCenterToast(getContext(), getString(R.string.signin_your_torrevex_id) + " " + email );
                    CashewIdFragment cashewIdFragment = new CashewIdFragment();
                    FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();

                    Bundle args = new Bundle();
                    args.putString("EMAIL", PhoneSignUpFragment.this.email);

                    cashewIdFragment.setArguments(args);
                    // Unlike the earlier sign-up screen changes, this replace is not added to the
                    // back stack.
                    fragTransaction.replace(android.R.id.content, cashewIdFragment);
                    fragTransaction.commitAllowingStateLoss();

                }
                else if (val == 10102)
                {
                    Logger.log(TAG + PhoneSignUpFragment.this.getString(R.string.email_registered));
                    showAlert(getString(R.string.email_registered));
                }
                else if (val == 10104)
                {
                    Logger.log(TAG + PhoneSignUpFragment.this.getString(R.string.Invalid_email_or_telephone_number));
                    showAlert(getString(R.string.Invalid_email_or_telephone_number));
                }
                else if (val == -1)
                {
                    Logger.log(TAG + PhoneSignUpFragment.this.getString(R.string.Error_connecting_to_server));
                    showAlert(getString(R.string.Error_connecting_to_server));
                }

                // The dialog is dismissed only while the fragment manager is present.
                if (getFragmentManager() != null)
                    progressDialog.dismiss();
            }
        }

        @Override
        protected final void onPreExecute()
        {
            Resources resources = getActivity().getResources();
            // The dialog is indeterminate and cannot be cancelled, so the user waits for the
            // result.
            progressDialog = ProgressDialog.show(getActivity(), "",
                    resources.getString(R.string.dlg_reg), true, false);
        }
    }
}
