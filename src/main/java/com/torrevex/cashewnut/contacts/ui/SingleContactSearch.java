/*
 * Lets the user type a phone number or email address, searches the server for it on a background
 * task, and lists found names, each with an invite button whose label reflects the stored request
 * state. onCreate binds the views, registers the search button listener, and reads the account id
 * and profile token used for requests. SearchTask shows a progress dialog, builds a JSON body with
 * the query in a phone or email array, and calls AccountApi.searchContacts. A non-empty reply
 * posts a parse runnable and a toast; an empty one puts an error on the input.
 * ContactSearchAdapter draws names from displayNames and checks their records in contactsByName.
 */
package com.torrevex.cashewnut.contacts.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.a.a.a_2;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.contacts.db.ContactMessageMapper;
import com.torrevex.cashewnut.contacts.model.ContactRecord;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.model.UserProfile;
import com.torrevex.cashewnut.network.api.AccountApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.torrevex.aqua.life.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class SingleContactSearch extends CashewnutActivity {

    /**
     *  ==================================================
     *  Global references
     *  ==================================================
     */

    ArrayList<String> displayNames = new ArrayList<>();
    ArrayList<String> pendingNames = new ArrayList<>();
    ArrayList<String> pendingEmails = new ArrayList<>();
    /**
     * getView looks up every displayed name here, so each name in displayNames needs an entry.
     */
    HashMap<String, ArrayList<ContactRecord>> contactsByName = new HashMap<>();
    HashMap<String, Integer> positionByName = new HashMap<>();
    /**
     * Static and set to the latest created instance in onCreate; the search-completed toast is
     * shown through it.
     */
    public static Context toastContext;
    Intent launchIntent = null;
    String lastQuery = null;
    String searchText = "";
    String selectedText = "";
    ListView resultList;
    EditText searchInput;
    ContactSearchAdapter resultAdapter;
    Button searchButton;
    TextView titleView;
    /**
     * Static, and loaded from the account only while null or blank, so later instances reuse the
     * first value.
     */
    static String ownCashewId = "";
    /**
     * Both values come from the profile token in onCreate and are passed to searchContacts.
     */
    private String authToken = "";
    private String userKey = "";

    /**
     *  ==================================================
     *  Activity flow
     *  ==================================================
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**
         * Build the UI layout
         */
        try {
            // The whole setup sits in one try block, so a failure part-way is printed and leaves
            // the screen partly bound.
            setContentView(R.layout.search_contact);
            // Now find the ActionBar that was inflated in the layout file
            Toolbar actionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(actionBarToolbar);
            ActionBar actionbar = getSupportActionBar();
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeButtonEnabled(true);
            lastInteractionTime = System.currentTimeMillis();
            launchIntent = this.getIntent();
            toastContext = this;


            // Result list backed by displayNames
            resultAdapter = new ContactSearchAdapter(SingleContactSearch.this, displayNames);
            resultList = (ListView) findViewById(R.id.listview);
            resultList.setAdapter(resultAdapter);

            resultList.getDrawingCache(false);
            resultList.setScrollingCacheEnabled(false);
            resultList.setCacheColorHint(0);

            searchButton = (Button) findViewById(R.id.searchContact);
            searchInput = (EditText) findViewById(R.id.emailorphone);
            titleView = (TextView) findViewById(R.id.title);

            // Clicks go to a listener that holds this activity.
            searchButton.setOnClickListener(new SearchClickListener(this));

            if (ownCashewId == null || ownCashewId.trim().equals("")) {
                ownCashewId = AccountStore.getInstance().getAccount().cashewId;
            }
            // getInstance runs before the static getProfile. A null profile throws on the token
            // read and lands in the catch below.
            AccountManager.getInstance();
            UserProfile knownAccount = AccountManager.getProfile();
            authToken = knownAccount.token;
            userKey = knownAccount.token;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     *  ==================================================
     *  Handle keys
     *  ==================================================
     */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends the activity with result code 107, because the second setResult replaces
        // RESULT_OK. Other keys go to the superclass.
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                this.setResult(RESULT_OK);
                this.setResult(107);
                finish();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            result = true;
        }
        else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     *  ==================================================
     *  Search for contact
     *  ==================================================
     */

    static boolean isEmailAddress(CharSequence target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    static boolean isPhoneNumber(CharSequence target) {
        // Patterns.PHONE accepts digits mixed with spaces, dashes, dots, parentheses and a leading
        // plus. It is tried before the email pattern in queryServer.
        return Patterns.PHONE.matcher(target).matches();
    }

    /**
     * Raw AsyncTask: doInBackground uses its first param, a String, as the query.
     */
    final class SearchTask extends AsyncTask {
        final SingleContactSearch search = SingleContactSearch.this;
        protected ProgressDialog progressDialog;

        protected final String queryServer(String... strArr) {
            String response = "";
            try {
                String query = strArr[0].trim().toLowerCase();
                JSONObject queryJson = new JSONObject();
                JSONArray phoneArray = new JSONArray();
                JSONArray emailArray = new JSONArray();
                if (!query.equals("") && SingleContactSearch.isPhoneNumber(query)) {
                    phoneArray.put(query);
                }
                else if (!query.equals("") && SingleContactSearch.isEmailAddress(query)) {
                    emailArray.put(query);
                }
                else {
                    return response;
                }
                queryJson.put("phone", phoneArray);
                queryJson.put("email", emailArray);
                String requestBody = queryJson.toString();
                AccountApi.getInstance();
                // Runs on the task thread. An exception before this returns leaves response empty,
                // which onPostExecute reports as a failed search.
                response = AccountApi.searchContacts(authToken, userKey, requestBody);
                SingleContactSearch.this.runOnUiThread(new NoopRunnable(this));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return response;
        }

        protected final Object doInBackground(Object[] strArr) {
            return queryServer((String) strArr[0]);
        }

        /**
         * Runs on the UI thread. The Handler is created here, so the parse runnable runs on the UI
         * thread after this method returns, not inline.
         */
        protected final void onPostExecute(Object obj) {
            String result = (String) obj;
            try {
                System.out.println("The response from json string is :" + result);
                if (result != null && !result.equals("")) {
                    Handler handler = new Handler();
                    ContactsParseRunnable contactsParseRunnable = new ContactsParseRunnable(this, result);
                    handler.post(contactsParseRunnable);
                    CashewnutApplication.showLongCenterToast(SingleContactSearch.toastContext, SingleContactSearch.this.getString(R.string.search_completed));
                }
                else {
                    // An empty reply, from an unrecognized query or a failed call, marks the input
                    // with an error and focuses it.
                    SingleContactSearch.this.searchInput.setError(SingleContactSearch.this.getString(R.string.search_contact_error));
                    SingleContactSearch.this.searchInput.requestFocus();
                }
                // The dialog from onPreExecute is closed after either branch.
                progressDialog.dismiss();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        protected final void onPreExecute() {
            Resources res = SingleContactSearch.this.getResources();
            // Indeterminate and not cancelable, so the dialog blocks the screen until
            // onPostExecute closes it.
            progressDialog = ProgressDialog.show(SingleContactSearch.this, "", res.getString(R.string.searchin_on_server), true, false);
        }
    }

    /**
     *  ==================================================
     *  List populator helper class
     *  ==================================================
     */

    // Adapter showing each found name with its invite button
    public final class ContactSearchAdapter extends ArrayAdapter<String> {
        final SingleContactSearch search = SingleContactSearch.this;

        List<String> names;
        Context context;
        private int itemLayout = R.layout.search_item;

        public ContactSearchAdapter(Context context, List<String> names) {
            // The names passed in are displayNames itself, so names added there appear after
            // notifyDataSetChanged.
            super(context, R.layout.search_item, names);
            this.context = context;
            this.names = names;
        }


        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // Assumes the context is an Activity, as SingleContactSearch passes itself.
            Activity activity = (Activity) context;
            LayoutInflater inflater = activity.getLayoutInflater();
            // A new row on each call; convertView is not reused.
            View view = inflater.inflate(itemLayout, parent, false);
            Button button = (Button) view.findViewById(R.id.inviteButton);
            // The tag carries the row position for the button's click handling.
            button.setTag(Integer.valueOf(position));

            // -1 means no stored request, 0 sent, 1 accepted. The loop asks ContactMessageMapper
            // about each record's cashewId and stops at the first record giving 0 or 1; records
            // with statuses 2 then 1 yield 1.
            int contactStatus = -1;
            // A name missing from contactsByName gives null here, and the size call throws.
            ArrayList<ContactRecord> allRecords = contactsByName.get(names.get(position).toString());

            for (int index = 0; index < allRecords.size(); index++) {
                ContactRecord record = allRecords.get(index);
                int sendStatus = ContactMessageMapper.getInstance().getStatusByRecipient(record.cashewId);
                if (sendStatus == 0) { contactStatus = 0; break; }
                int acceptedStatus = ContactMessageMapper.getInstance().getStatusByRecipient(record.cashewId);
                if (acceptedStatus == 1) { contactStatus = 1; break; }
            }

            try {
                // With no request, the button offers an enabled Add friend. A sent or accepted
                // request disables it and greys it with the matching label.
                if (contactStatus == -1) {
                    button.setText(context.getString(R.string.add_friend));
                    button.setVisibility(View.VISIBLE);
                    button.setEnabled(true);
                }
                else if (contactStatus == 0) {
                    button.setEnabled(false);
                    button.setText(context.getString(R.string.req_sent));
                    button.setTextColor(Color.GRAY);
                    button.setVisibility(View.VISIBLE);
                }
                else if (contactStatus == 1) {
                    button.setEnabled(false);
                    button.setText(context.getString(R.string.req_accepted));
                    button.setTextColor(Color.GRAY);
                    button.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            // A new listener per row, holding its position and button.
            button.setOnClickListener(new InviteClickListener(this, position, button));

            ImageView pic = (ImageView) view.findViewById(R.id.contact_image);
            // The first character of the name seeds the avatar, so names must be non-empty or
            // substring throws.
            String letter = names.get(position).toString().substring(0, 1);
            int color = com.a.a.a.a.b.a(letter);
            // Text drawable with a color picked from the first letter
            a_2 drawable = a_2.a().b(letter, color);
            TextView contactName = (TextView) view.findViewById(R.id.name);
            contactName.setText(names.get(position).toString());
            pic.setImageDrawable(drawable);

            // The row's tag also holds its position.
            view.setTag(Integer.valueOf(position));
            return view;
        }
    }

    /**
     *  ==================================================
     *  Utilities
     *  ==================================================
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        super.onOptionsItemSelected(menuItem);
        switch (menuItem.getItemId())
        {
            case android.R.id.home:
                // The up arrow ends with result code 107, the same as the back key in onKeyDown.
                this.setResult(RESULT_OK);
                this.setResult(107);
                finish();
                break;
        }
        // Returns true for every item, so each selection counts as consumed.
        return true;
    }

}
