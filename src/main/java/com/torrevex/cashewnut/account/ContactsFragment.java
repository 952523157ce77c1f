/*
 * Fragment for the contacts tab. onCreateView reads the own Cashew ID and the user's name and
 * password, and builds the adapter over the contacts list. onResume refills that list from
 * ContactStore, leaving out the own and CASHEW entries, and sorts it. The floating button opens an
 * input dialog whose OK listener is AddContactClickListener. AddContactTask fetches the profile,
 * stores or updates the contact, and adds it through AddItemRunnable. The adapter and fragment
 * share one list object, so changes show once the adapter is notified.
 */
package com.torrevex.cashewnut.account;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.torrevex.cashewnut.AppConfig;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.adapter.ContactAdapter;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.data.store.ContactStore;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.model.UserProfile;
import com.torrevex.cashewnut.network.api.HttpClient;
import com.torrevex.cashewnut.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import net.torrevex.aqua.life.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contacts tab of the main screen: the stored contacts, and a dialog that adds one by Cashew ID
 * after fetching its profile from the server. A long press shows the contact's details.
 */
public final class ContactsFragment extends Fragment implements View.OnClickListener {
    /**
     * Prefix of each log line in this file; it is joined to the message with no separator.
     */
    static String TAG = "ContactsFragment";
    /**
     * This is the same list object the adapter displays. It is cleared and refilled in place and
     * never replaced, so the adapter keeps seeing it.
     */
    ArrayList<Contact> contacts = new ArrayList<Contact>();
    ContactAdapter adapter;
    /**
     * These stay empty if the reads in onCreateView fail; the own-id filter then drops only
     * contacts whose id is empty.
     */
    String ownCashewnutId = "";
    String authUser = "";
    String authToken = "";

    static boolean isValidId(String id) {
        return CashewIdFragment.isValidCashewId(id);
    }

    /**
     * The match ignores case, so ab12 and AB12 count as the same contact.
     */
    final boolean isAlreadyAdded(String id) {
        for (Contact contact : contacts) {
            if (contact.cashewId.equalsIgnoreCase(id)) return true;
        }
        return false;
    }

    final void showItemOptions(int position) {
        // A long press shows the name as the title and the Cashew ID as the message; OK only
        // closes the dialog.
        Contact contact = contacts.get(position);
        new AlertDialog.Builder(getActivity()).setTitle(contact.name).setMessage(contact.cashewId)
                .setPositiveButton(R.string.ok, new ContactsNoOpClickListener(this)).show();
    }

    final void loadContacts() {
        // Clearing first means that a failed read leaves the list empty rather than stale.
        contacts.clear();
        try {
            ArrayList<Contact> stored = ContactStore.getInstance().getContacts();
            // The user's own entry and the "CASHEW" entry are never listed.
            for (Contact contact : stored) {
                if (!contact.cashewId.equalsIgnoreCase(ownCashewnutId) && !contact.cashewId.equalsIgnoreCase("CASHEW")) {
                    contacts.add(contact);
                }
            }
            Collections.sort(contacts, new LowercaseNameComparator(this));
        } catch (Exception e) {
            Logger.log(TAG + e.getMessage());
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_fragment_list, container, false);
        view.findViewById(R.id.fab).setOnClickListener(this);
        try {
            // A failure in any of these reads is only logged, and the fields keep their empty
            // defaults.
            ownCashewnutId = AccountStore.getInstance().getAccount().cashewId;
            AccountManager.initialize();
            UserProfile userProfile = AccountManager.getUserProfile();
            authUser = userProfile.username;
            // authToken holds the profile's password field, not a separate token.
            authToken = userProfile.password;
        } catch (Exception e) {
            Logger.log(TAG + e.getMessage());
        }
        // filled in onResume, which follows
        adapter = new ContactAdapter(getActivity(), contacts);
        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new ItemLongClickListener(this));
        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // adapter is null only before onCreateView. The list is reloaded on every resume, so
        // contacts stored elsewhere appear.
        if (adapter != null) {
            loadContacts();
            getActivity().runOnUiThread(new NotifyAdapterRunnable(this));
        }
    }

    @Override
    public final void onClick(View view) {
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.add_contact);
        dialog.setTitle(getString(R.string.add_contact));
        EditText input = (EditText) dialog.findViewById(R.id.add_contact);
        dialog.findViewById(R.id.dialogButtonCancel).setOnClickListener(new DismissClickListener(this, dialog));
        dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new AddContactClickListener(this, input, dialog));
        dialog.show();
    }

    /**
     * Takes user id, auth token and the contact's id; fetches the contact's profile, stores the
     * contact and lists it.
     */
    final class AddContactTask extends AsyncTask<String, Void, String> {
        protected ProgressDialog progressDialog;
        /**
         * Kept so that onPostExecute, which receives only the response, knows which contact was
         * requested.
         */
        String contactId = "";

        @Override
        protected final void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.login_please_wait), true, false);
        }

        @Override
        protected final String doInBackground(String... args) {
            contactId = args[2];
            try {
                // For example, user u1 asking for AB12 gives apiBaseUrl +
                // "/user/u1/otheruser/cashewnut/AB12/getprofile/", with the password sent as a
                // form parameter.
                String url = AppConfig.apiBaseUrl + "/user/" + args[0] + "/otheruser/cashewnut/" + contactId + "/getprofile/";
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(
                        Arrays.asList(new BasicNameValuePair("password", args[1])));
                // Any error, network failures included, is logged and yields null.
                return new HttpClient().post(url, params);
            } catch (Exception e) {
                Logger.log(TAG + e.getMessage());
            }
            return null;
        }

        @Override
        protected final void onPostExecute(String response) {
            // The fragment may have been detached while the request ran; the method then returns
            // before touching any UI.
            if (getActivity() == null) {
                return;
            }
            progressDialog.dismiss();
            // A null response closes the progress dialog with no toast at all.
            if (response == null) {
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                int status = json.getInt("status");
                // Status 0 is success and 30002 shows the not-exist message; any other status
                // shows nothing.
                if (status == 0) {
                    String name = json.getString("name");
                    String phone = json.getString("phone");
                    String email = json.getString("email");
                    ContactStore store = ContactStore.getInstance();
                    Contact contact = store.getContact(contactId);
                    // A contact with a non-blank name counts as already stored and is updated;
                    // otherwise the contact is inserted. The same object is then filled in and
                    // shown.
                    if (contact.name != null && contact.name.trim().length() > 0)
                        store.updateContact(contactId, name, phone, email);
                    else
                        store.insertContact(contactId, name, phone, email);
                    contact.name = name;
                    contact.phone = phone;
                    contact.email = email;
                    contact.cashewId = contactId;
                    // The list change goes through AddItemRunnable on the UI thread, which also
                    // handles the adapter update.
                    getActivity().runOnUiThread(new AddItemRunnable(ContactsFragment.this, contact));
                    CashewnutApplication.showCenterToast(getActivity(), getString(R.string.added_contact));
                } else if (status == 30002) {
                    CashewnutApplication.showCenterToast(getActivity(), getString(R.string.message_compose_not_exist));
                }
            } catch (JSONException e) {
                Logger.log(TAG + e.getMessage());
            }
        }
    }
}
