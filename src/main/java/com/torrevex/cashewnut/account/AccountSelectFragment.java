/*
 * Fragment shown inside LauncherActivity that lists the account ids passed in its arguments. A
 * list tap sets enteredId and calls createCashewId. The create button instead opens an input
 * dialog wired to CreateIdClickListener and DismissDialogListener. createCashewId starts
 * RegisterIdTask with the id and the stored profile's token. Its onPostExecute resets the busy
 * flag through ClearFlagTask, then either opens MainTabsActivity or shows a toast.
 */
package com.torrevex.cashewnut.account;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.LauncherActivity;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.network.api.AccountApi;

import java.util.ArrayList;

import net.torrevex.aqua.life.R;

/**
 * Lists the Cashew IDs that sign-in found for the e-mail ("self": this device's, "other": the
 * rest). Choosing one, or creating a new one, registers it for this account; then the main tabs
 * open.
 */
public final class AccountSelectFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    ArrayList<String> accounts = new ArrayList<String>();
    String enteredId = "";
    /**
     * Set while a registration runs, so further picks are ignored; ClearFlagTask resets it.
     */
    boolean inProgress = false;

    /**
     * Delegates to CashewIdFragment, so both screens apply the same id rule.
     */
    static boolean isValidId(String id) {
        return CashewIdFragment.isValidCashewId(id);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_account_select, container, false);
        ((LauncherActivity) getActivity()).setBackPressListener(null);
        Bundle args = getArguments();
        // The list field outlives the view, so clearing it first keeps ids from doubling when the
        // view is recreated.
        accounts.clear();
        if (args != null) {
            // Ids under "self" come first, then those under "other"; a missing key adds nothing.
            if (args.getStringArrayList("self") != null) accounts.addAll(args.getStringArrayList("self"));
            if (args.getStringArrayList("other") != null) accounts.addAll(args.getStringArrayList("other"));
        }
        ListView listView = (ListView) view.findViewById(R.id.account_list);
        // The adapter wraps this same list, so the position in onItemClick indexes accounts
        // directly.
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, accounts));
        listView.setOnItemClickListener(this);
        view.findViewById(R.id.btn_create_id).setOnClickListener(this);
        return view;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        enteredId = accounts.get(position);
        createCashewId();
    }

    @Override
    public final void onClick(View v) {
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.add_contact);
        dialog.setTitle(getString(R.string.get_cashew_id));
        EditText input = (EditText) dialog.findViewById(R.id.add_contact);
        dialog.findViewById(R.id.dialogButtonCancel).setOnClickListener(new DismissDialogListener(this, dialog));
        dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new CreateIdClickListener(this, input, dialog));
        dialog.show();
    }

    /**
     * Registers enteredId for the stored account key.
     */
    final void createCashewId() {
        if (!inProgress) {
            inProgress = true;
            AccountManager.getInstance();
            // These arrive in doInBackground as args[0], the id, and args[1], the token.
            new RegisterIdTask().execute(enteredId, AccountManager.getUserProfile().token);
        }
    }

    private final class RegisterIdTask extends AsyncTask<String, Object, Boolean> {
        protected ProgressDialog progressDialog;

        @Override
        protected final void onPreExecute() {
            // The last argument makes the dialog non-cancelable, so the user cannot dismiss it
            // while the request runs.
            progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.dlg_add_cashewnut_id), true, false);
        }

        @Override
        protected final Boolean doInBackground(String... args) {
            AccountApi.getInstance();
            return AccountApi.registerCashewId(args[0], args[1]);
        }

        @Override
        protected final void onPostExecute(Boolean registered) {
            // A null fragment manager means the fragment has been detached. No UI is touched, and
            // inProgress then stays set.
            if (getFragmentManager() == null) {
                return;
            }
            progressDialog.dismiss();
            // The flag is reset on both outcomes, so after a refused id the user can pick another.
            getActivity().runOnUiThread(new ClearFlagTask(AccountSelectFragment.this));
            if (registered) {
                startActivity(new Intent(getActivity(), MainTabsActivity.class));
                // finish closes the launcher, so Back does not return to account selection.
                getActivity().finish();
            } else {
                CashewnutApplication.showCenterToast(getContext(), getString(R.string.msg_cashewnut_id_exist));
            }
        }
    }
}
