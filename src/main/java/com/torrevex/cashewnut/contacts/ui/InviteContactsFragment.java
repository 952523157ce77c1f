/*
 * Shows suggested users drawn from the stored contact sync reply. onCreateView binds
 * ContactSuggestionAdapter to the suggestions list and starts LoadSuggestionsTask. Its background
 * pass parses the reply, writes a request row for each matched address not seen before, and
 * returns the entries to show. onPostExecute swaps those entries into the list the adapter holds
 * and refreshes it.
 */
package com.torrevex.cashewnut.contacts.ui;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torrevex.cashewnut.contacts.ContactSyncInfo;
import com.torrevex.cashewnut.contacts.db.ContactDatabase;
import com.torrevex.cashewnut.contacts.db.ContactRequestMapper;
import com.torrevex.cashewnut.contacts.db.EmailIdMapper;
import com.torrevex.cashewnut.contacts.db.InviteFriendsMapper;
import com.torrevex.cashewnut.contacts.json.ContactJsonParser;
import com.torrevex.cashewnut.contacts.model.ContactRecord;
import com.torrevex.cashewnut.data.store.ContactStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import net.torrevex.aqua.life.R;

import org.json.JSONObject;

/**
 * Suggestions: the registered users that the last contact sync reply matched in the address book
 * and that are not contacts yet, each with an add-friend button. Every matched address gets one
 * request row (contact_id = the address, status -1 until a request is sent) and its user rows
 * under that request id, which the add button reads.
 */
public final class InviteContactsFragment extends Fragment {
    /**
     * The adapter holds this very list, so it is changed only in place and only on the UI thread,
     * in onPostExecute.
     */
    ArrayList<ContactSyncInfo> suggestions = new ArrayList<>();
    ContactSuggestionAdapter adapter;

    /**
     * Reads the stored sync reply off the UI thread and fills the list when done.
     */
    private final class LoadSuggestionsTask extends AsyncTask<Object, Object, ArrayList<ContactSyncInfo>> {

        @Override
        protected final ArrayList<ContactSyncInfo> doInBackground(Object... params) {
            // Returned even after a failure: an exception part way through the loop keeps the
            // entries added so far, and one before the loop leaves it empty.
            ArrayList<ContactSyncInfo> result = new ArrayList<>();
            try {
                String output = "";
                Cursor cursor = InviteFriendsMapper.getInstance().getInviteFriends();
                if (cursor != null) {
                    // Only the first row's second column is read.
                    if (cursor.moveToFirst()) output = cursor.getString(1);
                    cursor.close();
                }
                JSONObject json = new JSONObject(output);
                // A non-zero status yields no suggestions and writes no rows.
                if (json.getInt("status") != 0) return result;
                JSONObject contactsJson = json.getJSONObject("contacts");
                HashMap<String, ContactRecord> emails = ContactJsonParser.parseEmailContacts(contactsJson);
                HashMap<String, ContactRecord> phones = ContactJsonParser.parsePhoneContacts(contactsJson, emails);
                // Fetched once before the loop; a match whose cashewId is in it still gets its
                // rows written but is not suggested.
                List<String> known = ContactStore.getInstance().getContactIds();
                ArrayList<ContactRecord> matches = new ArrayList<>();
                if (emails != null) matches.addAll(emails.values());
                if (phones != null) matches.addAll(phones.values());
                for (ContactRecord record : matches) {
                    // The e-mail wins when both are set; a record with phone 5551234 and no e-mail
                    // gets the address 5551234.
                    String address = record.email != null ? record.email : record.phone;
                    Vector<ContactRecord> requests = ContactRequestMapper.getInstance().getRequestsByContactId(address);
                    int state = -1;
                    // An existing request supplies the state from its first row and nothing is
                    // written, so the rows below are added once per address.
                    if (requests != null && requests.size() > 0) {
                        state = requests.get(0).status;
                    } else {
                        ContactRecord request = new ContactRecord();
                        request.email = address;
                        request.status = -1;
                        ContactRequestMapper.getInstance().insertRequest(request);
                        record.contactRequestId = address;
                        if (record.email != null) {
                            EmailIdMapper.getInstance().insertEmail(record);
                        } else {
                            // The address is copied into email before insertContact, so a phone
                            // match is stored with its number in that field.
                            record.email = address;
                            ContactDatabase.getInstance().insertContact(record);
                        }
                    }
                    // Accepted requests and users already in the contacts are not suggested.
                    if (state < 1 && !known.contains(record.cashewId)) {
                        ContactSyncInfo info = new ContactSyncInfo(record.cashewId);
                        info.label = address;
                        info.state = state;
                        result.add(info);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }

        @Override
        protected final void onPostExecute(ArrayList<ContactSyncInfo> result) {
            suggestions.clear();
            suggestions.addAll(result);
            // adapter is assigned in onCreateView before the task starts, so it is set here.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.invite_contact_list, container, false);
        adapter = new ContactSuggestionAdapter(getActivity(), suggestions);
        ListView listView = (ListView) rootView.findViewById(R.id.list);
        listView.setAdapter(adapter);
        // The thread pool lets this run alongside other AsyncTasks instead of queuing behind them.
        new LoadSuggestionsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }
}
