/*
 * Shows the address a recovery link went to and, only when a key came in the arguments, a
 * new-password field with a Reset button. Reset checks the length and the network and starts
 * ResetPasswordTask. The task POSTs the key and password to the user's recovery path off the UI
 * thread. On status 0 it may write the password into the stored profile, shows a success toast and
 * clears the back stack, which Done also does at once.
 */
package com.torrevex.cashewnut.account;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torrevex.cashewnut.AppConfig;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.LauncherActivity;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.model.UserProfile;
import com.torrevex.cashewnut.network.api.AccountApi;
import com.torrevex.cashewnut.network.api.HttpClient;
import com.torrevex.cashewnut.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;

import net.torrevex.aqua.life.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Tells where the recovery link went ("EMAIL"). Opened from the link itself ("KEY" set) it takes
 * the new password and sends it with the key; "FROMLOGIN" means the stored profile is this
 * account's, so its password is updated too.
 */
public final class LinkSentFragment extends Fragment implements View.OnClickListener {
    private static String TAG = "LinkSentFragment";
    String email = "";
    String key = "";
    boolean fromLogin = false;
    EditText passwordField;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_link_sent, container, false);
        // Only LauncherActivity has a back-press listener to reset, and this fragment may sit in
        // another activity, so the cast is guarded.
        if (getActivity() instanceof LauncherActivity) {
            ((LauncherActivity) getActivity()).setBackPressListener(null);
        }
        Bundle args = getArguments();
        // Without arguments, email and key stay empty and fromLogin stays false, so only the
        // confirmation text is shown.
        if (args != null) {
            email = args.getString("EMAIL", "");
            key = args.getString("KEY", "");
            fromLogin = args.getBoolean("FROMLOGIN", false);
        }
        ((TextView) view.findViewById(R.id.link_sent_text)).setText(getString(R.string.login_link_sent_to) + " " + email);
        passwordField = (EditText) view.findViewById(R.id.et_password);
        View resetButton = view.findViewById(R.id.btn_reset);
        // With no key the reset controls are hidden; their click listener is still attached below
        // but cannot be reached.
        if (key.equals("")) {
            passwordField.setVisibility(View.GONE);
            resetButton.setVisibility(View.GONE);
        }
        resetButton.setOnClickListener(this);
        view.findViewById(R.id.btn_done).setOnClickListener(this);
        return view;
    }

    final void close() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, returning to
        // whatever screen was shown before the first added fragment.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public final void onClick(View v) {
        // Any click other than Done is treated as Reset.
        if (v.getId() == R.id.btn_done) {
            close();
        } else if (passwordField.getText().toString().length() < 4) {
            passwordField.setError(getString(R.string.edit_password_lessthan_4chars));
        } else if (CashewnutApplication.checkNetworkConnected()) {
            // Arguments are email, key and password in that order; doInBackground reads them by
            // index 0, 1 and 2.
            new ResetPasswordTask().execute(email, key, passwordField.getText().toString());
        } else {
            CashewnutApplication.showCenterToast(getContext(), getString(R.string.no_interner_connection));
        }
    }

    private final class ResetPasswordTask extends AsyncTask<String, Void, String> {
        protected ProgressDialog dialog;
        String password = "";

        @Override
        protected final void onPreExecute() {
            dialog = ProgressDialog.show(getActivity(), "", getString(R.string.login_please_wait), true, false);
        }

        @Override
        protected final String doInBackground(String... args) {
            // Kept so onPostExecute can store exactly the password that was sent.
            password = args[2];
            try {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(Arrays.asList(
                        new BasicNameValuePair("key", args[1]), new BasicNameValuePair("password", password)));
                // Key and password travel as form fields of a POST; the email forms part of the
                // path.
                return new HttpClient().post(AppConfig.sthithiApiBaseUrl + "/user/" + args[0] + "/account/recovery", params);
            } catch (Exception e) {
                Logger.log(TAG + e.getMessage());
            }
            return null;
        }

        @Override
        protected final void onPostExecute(String response) {
            // Once the fragment is detached the result is dropped, and no toast or navigation
            // follows.
            if (getFragmentManager() == null) {
                return;
            }
            dialog.dismiss();
            int status = AccountApi.status(response);
            if (status == 0) {
                // Only a reset started with FROMLOGIN touches the stored profile, so resetting
                // another address leaves the saved credentials alone.
                if (fromLogin) {
                    AccountManager.getInstance();
                    UserProfile profile = AccountManager.getUserProfile();
                    profile.password = password;
                    AccountManager.saveUserProfile(profile);
                }
                CashewnutApplication.showCenterToast(getContext(), getString(R.string.edit_password_changed_successfully));
                close();
            } else {
                // Any non-zero status keeps this screen open with the field filled, so the user
                // can retry.
                CashewnutApplication.showCenterToast(getContext(), getString(R.string.please_try_again));
            }
        }
    }
}
