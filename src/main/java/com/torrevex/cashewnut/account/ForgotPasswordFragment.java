/*
 * Collects an e-mail address, checks its form and the network, then asks the account service on a
 * background task for a recovery link. RecoveryTask shows a blocking progress dialog and sends a
 * GET to the user's recovery path. Back on the UI thread it reads the reply's status through
 * AccountApi.status. Status 0 swaps in LinkSentFragment with the address under "EMAIL" and keeps
 * this screen on the back stack; any other status only shows a failure toast. The address reaches
 * the task as its single argument, and the task keeps it for the result step.
 */
package com.torrevex.cashewnut.account;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torrevex.cashewnut.AppConfig;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.LauncherActivity;
import com.torrevex.cashewnut.network.api.AccountApi;
import com.torrevex.cashewnut.network.api.HttpClient;
import com.torrevex.cashewnut.util.Logger;

import net.torrevex.aqua.life.R;


/**
 * Asks for the account's e-mail and requests a recovery link for it; on success LinkSentFragment
 * follows.
 */
public final class ForgotPasswordFragment extends Fragment implements View.OnClickListener {
    private static String TAG = "ForgotPasswordFragment";
    EditText emailField;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_forgot_password, container, false);
        // Back returns to the sign-in screen below instead of the listener it left behind.
        ((LauncherActivity) getActivity()).setBackPressListener(null);
        emailField = (EditText) view.findViewById(R.id.et_email);
        view.findViewById(R.id.btn_send).setOnClickListener(this);
        return view;
    }

    @Override
    public final void onClick(View v) {
        // Trimmed so stray spaces from the keyboard don't fail validation; the trimmed text is
        // also what goes into the request path.
        String email = emailField.getText().toString().trim();
        // Reuses SigninFragment's check so both screens accept the same addresses; an invalid one
        // gets an inline error and nothing is sent.
        if (!SigninFragment.isValidEmail(email)) {
            emailField.setError(getString(R.string.signin_enter_valid_email));
        } else if (CashewnutApplication.checkNetworkConnected()) {
            new RecoveryTask().execute(email);
        } else {
            CashewnutApplication.showCenterToast(getContext(), getString(R.string.no_interner_connection));
        }
    }

    private final class RecoveryTask extends AsyncTask<String, Void, String> {
        protected ProgressDialog dialog;
        String email = "";

        @Override
        protected final void onPreExecute() {
            // Indeterminate and not cancelable, so the user waits for the reply and cannot tap
            // Send again while the request runs.
            dialog = ProgressDialog.show(getActivity(), "", getString(R.string.login_please_wait), true, false);
        }

        @Override
        protected final String doInBackground(String... args) {
            // Kept in the task so onPostExecute can put the same address into the toast and
            // LinkSentFragment's arguments.
            email = args[0];
            // Any exception is logged and turns into a null reply, which then goes through
            // AccountApi.status like any other reply.
            try {
                return new HttpClient().get(AppConfig.sthithiApiBaseUrl + "/user/" + email + "/account/recovery");
            } catch (Exception e) {
                Logger.log(TAG + e.getMessage());
            }
            return null;
        }

        @Override
        protected final void onPostExecute(String response) {
            // A detached fragment has no fragment manager, so the result is dropped instead of
            // touching a screen that is gone.
            if (getFragmentManager() == null) {
                return;
            }
            dialog.dismiss();
            int status = AccountApi.status(response);
            if (status == 0) {
                LinkSentFragment linkSentFragment = new LinkSentFragment();
                Bundle args = new Bundle();
                args.putString("EMAIL", email);
                linkSentFragment.setArguments(args);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(android.R.id.content, linkSentFragment);
                // Back from LinkSentFragment returns here; its Done button pops the whole stack
                // instead.
                transaction.addToBackStack(null);
                // Lets the replace go through even if the activity saved its state while the
                // request ran; such a change may be lost if the activity is restored.
                transaction.commitAllowingStateLoss();
                CashewnutApplication.showCenterToast(getContext(), getString(R.string.login_link_sent_to) + " " + email);
            } else {
                CashewnutApplication.showCenterToast(getContext(), getString(R.string.login_failed_to_send) + " " + email);
            }
        }
    }
}
