/*
 * The last sign-up step takes an ID from the user, checks it locally, and registers it with the
 * account API using the saved profile's token. A CashewIdWatcher checks each edit by reading and
 * writing this fragment's package-private fields. The done menu action repeats the same checks
 * before it starts CashewIdTask. A true result from the task opens MainTabsActivity and finishes
 * the host, and a false one puts an error on the field. Back presses come here from
 * LauncherActivity, and it takes two presses within two seconds to leave; ExitResetRunnable clears
 * the pending flag between them.
 */
package com.torrevex.cashewnut.account;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.LauncherActivity;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.network.api.AccountApi;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.util.Logger;

import java.util.regex.Pattern;

import net.torrevex.aqua.life.R;

public final class CashewIdFragment extends Fragment implements BackPressedListener
{
    /**
     * Prefix for the log line written when CashewIdTask gets a true result.
     */
    private static String TAG = "SignUpCashewIdFragment";
    /**
     * Holds the last trimmed input, written by the done action and by CashewIdWatcher.
     */
    String cashewId;
    EditText cashewIdInput;
    TextInputLayout cashewIdLayout;
    LinearLayout mainView;
    /**
     * The first back press sets this flag and ExitResetRunnable clears it 2000 ms later; a second
     * press while it is true finishes the activity.
     */
    boolean exitPending = false;
    private String email;
    /**
     * Made in the field initializer, so it exists before onCreateView adds it to the input.
     */
    TextWatcher textWatcher = new CashewIdWatcher(this);

    // Letters and digits, optionally split once by a single dot or underscore.
    public static boolean isValidCashewId(String aUserId)
    {
        // At least two characters are needed and a separator may not come first or last: "ab.cd"
        // and "a_1" match, while "a..b", "_ab" and "ab." do not. Callers check the 5 to 25 length
        // limit separately, and the pattern is compiled again on every call.
        return Pattern.compile("^([A-Z]|[a-z]|[0-9])+(\\.|_)?([A-Z]|[a-z]|[0-9])+$").matcher(aUserId).matches();
    }

    @Override
    public final void onBackPressed()
    {
        if (exitPending)
        {
            getActivity().finish();
        }
        else
        {
            exitPending = true;
            CashewnutActivity.showSnackbar(getString(R.string.tap_back_to_exit), mainView);
            // The Handler uses the calling thread's looper, so the reset runs on the UI thread two
            // seconds after the press.
            new Handler().postDelayed(new ExitResetRunnable(this), 2000);
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Uses the activity's inflater; this callback runs only because onCreateView calls
        // setHasOptionsMenu(true).
        getActivity().getMenuInflater().inflate(R.menu.signup_menu, menu);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.new_cashewid, container, false);
        setHasOptionsMenu(true);
        // The casts here and below need the host to be an AppCompatActivity that is also a
        // LauncherActivity.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).setTitle("SIGN UP");
        mainView = (LinearLayout) view.findViewById(R.id.mainView);
        cashewIdInput = (EditText) view.findViewById(R.id.et_messengerid_register);
        cashewIdLayout = (TextInputLayout) view.findViewById(R.id.cashewidtextinput);
        ((LauncherActivity) getActivity()).setBackPressListener(this);
        // PhoneSignUpTask puts EMAIL in the arguments after a successful registration; with no
        // arguments, email stays null.
        Bundle rBundle = getArguments();
        if (rBundle != null)
           this.email = rBundle.getString("EMAIL");
        cashewIdInput.addTextChangedListener(textWatcher);
        return view;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);
        switch (item.getItemId())
        {
            case R.id.done:
            {
                cashewIdInput.setError(null);
                cashewId = cashewIdInput.getText().toString().trim();
                boolean cancel = false;
                View focusView = null;
                // Only one message is set: the empty check comes first, then length and pattern
                // together, so "ab_c" matches the pattern but fails for being shorter than five
                // characters.
                if (TextUtils.isEmpty(cashewId.trim()))
                {
                    cashewIdLayout.setError(getString(R.string.error_field_required));
                    focusView = cashewIdInput;
                    cancel = true;
                }
                else if ((cashewId.length() < 5) || (cashewId.length() > 25) || !isValidCashewId(cashewId))
                {
                    cashewIdLayout.setError(getString(R.string.cashewid_valid));
                    focusView = cashewIdInput;
                    cancel = true;
                }
                if (cancel)
                {
                    focusView.requestFocus();
                }
                else
                {
                    AccountManager.getInstance();
                    // The saved profile's token goes to the task as its second parameter, the
                    // account key.
                    String str = AccountManager.getUserProfile().token;
                    // Only the value sent is lower-cased, so "John_Doe" is checked as typed and
                    // registered as "john_doe".
                    new CashewIdTask().execute(cashewId.toLowerCase(),str);
                }
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registers the ID off the UI thread behind a progress dialog and acts on the Boolean result
     * in onPostExecute.
     */
    private final class CashewIdTask extends AsyncTask<String, Object ,Object> {

        protected ProgressDialog progressDialog;
        private String accountKey;
        private String cashewId;

        @Override
        protected final Object doInBackground(String... params)
        {
            this.cashewId = params[0];
            this.accountKey = params[1];
            AccountApi.getInstance();
            // The boolean is boxed so that onPostExecute can cast its Object back to Boolean.
            return Boolean.valueOf(AccountApi.registerCashewId(this.cashewId, this.accountKey));
        }

        @Override
        protected final void onPostExecute(Object aObject)
        {
            // A null fragment manager means the fragment is no longer added, so no views are
            // touched and the dialog is not dismissed here.
            if (getFragmentManager() != null)
            {
                Boolean b=false;
                if (!(b = (Boolean) aObject).booleanValue())
                {
                    cashewIdLayout.setError(getString(R.string.msg_cashewnut_id_exist));
                } else {

                    Logger.log(TAG + " Registration for Cahewid Sueecess");
                    // On true, the settings record is ensured before MainTabsActivity starts, and
                    // the host is then finished.
                    CashewnutActivity.ensureSettingsRecord();
                    Intent in = new Intent(getActivity(), MainTabsActivity.class);
                    startActivity(in);
                    cancel(true);
                    getActivity().finish();

                }
                // The dialog is dismissed only while the fragment manager is still present.
                if (getFragmentManager() != null)
                    progressDialog.dismiss();
            }

        }

        @Override
        protected final void onPreExecute()
        {
            Resources resources = getContext().getResources();
            // The dialog is indeterminate and cannot be cancelled, so the user waits for the
            // result.
            progressDialog = ProgressDialog.show(getContext(), "", resources.getString(R.string.dlg_add_cashewnut_id), true, false);
        }
    }
}
