/*
 * Shows the device's email contacts as a checkable list and sends one mailto invitation to the
 * checked ones. onCreateView binds an adapter over the shared contacts list and starts
 * LoadContactsTask, whose background thread runs applyServerContacts. That method reads the last
 * stored server response and, when its status is 0, skips device emails that match the response's
 * email keys. It falls back to loadDeviceContacts when no response is stored or the text is not
 * valid JSON. Both loaders read the contacts provider off the UI thread and pass each new
 * ContactItem, and then a sort step, to runnables posted to the UI thread.
 */
package com.torrevex.cashewnut.contacts.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.contacts.db.InviteFriendsMapper;
import com.torrevex.cashewnut.contacts.model.ContactItem;
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.data.store.ContactStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.torrevex.aqua.life.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class InviteEmailFragment extends Fragment {

    /**
     *  ==================================================
     *  Global references
     *  ==================================================
     */

    HashMap<String, Boolean> checkedByEmail = new HashMap<>();
    /**
     * Backing list, shared by reference with contactAdapter. Because an adapter reads its list
     * during layout, its size and contents must change only on the UI thread, which is why every
     * change here goes through runOnUiThread.
     */
    ArrayList<ContactItem> contacts = new ArrayList<>();
    private HashMap<String, Boolean> selection = new HashMap<>();
    View rootView = null;
    /**
     * Static, so every instance shares it. It is reloaded from the stored account on each
     * onCreateView and appended to the invitation text.
     */
    private static String cashewId = "";
    ListView listView;
    ContactAdapter contactAdapter;
    ArrayList<ContactItem> pendingContacts = new ArrayList<>();

    /**
     *  ==================================================
     *  Flow
     *  ==================================================
     */

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        rootView = inflater.inflate(R.layout.invite_contact_list, container, false);
        // Without this, onCreateOptionsMenu is not called and the search and invite items never
        // appear.
        setHasOptionsMenu(true);

        // Assumes an account is already stored; a missing account throws here, before the list is
        // built.
        cashewId = AccountStore.getInstance().getAccount().cashewId;

        // The adapter wraps the same contacts object, so later clears and adds show once
        // notifyDataSetChanged runs.
        contactAdapter = new ContactAdapter(getActivity(), contacts);
        listView = (ListView) rootView.findViewById(R.id.list);
        listView.setAdapter(contactAdapter);

        listView.getDrawingCache(false);
        // Turns off the scrolling cache and sets a transparent cache color hint, so rows are drawn
        // directly while scrolling.
        listView.setScrollingCacheEnabled(false);
        listView.setCacheColorHint(0);

        try {
            // From Honeycomb on, plain execute() runs tasks one at a time on a single shared
            // thread, so the pool executor is named explicitly; on older versions execute()
            // already uses a pool.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new LoadContactsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "-1", true);
            }
            else {
                new LoadContactsTask().execute("-1", true);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return rootView;
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.invite_friends, menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        // The cast requires this fragment to be hosted by InviteFriendsTabs. The toolbar's themed
        // context keeps the search field styled like the action bar.
        SearchView sv = new SearchView(((InviteFriendsTabs) getActivity()).getSupportActionBar().getThemedContext());
        // Shown as a collapsible action view: the icon expands into the search field and collapses
        // back when closed.
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(menuItem, sv);
        // Typed queries go to a listener that holds this fragment.
        sv.setOnQueryTextListener(new ContactSearchListener(this));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId())
        {
            // The up arrow returns RESULT_OK to the caller and closes the host activity.
            case android.R.id.home:
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                break;
            case R.id.invite:
                StringBuilder stringBuilder = new StringBuilder();
                // Walks every adapter position. listView.getCount and getItemAtPosition both go
                // through contactAdapter, so index i names the same ContactItem in both calls.
                for (int i = 0; i < listView.getCount(); i++) {
                    if (contactAdapter.getContact(i).checked) {
                        // For this tab, address holds the email address.
                        stringBuilder.append(((ContactItem) listView.getItemAtPosition(i)).address.toString());
                        stringBuilder.append(",");
                        // Checks are cleared while collecting, so after the intent starts, the
                        // list shows no selection.
                        contactAdapter.getContact(i).checked = false;
                        contactAdapter.notifyDataSetChanged();
                    }
                }
                // An empty builder means nothing was checked, and no intent is started.
                if (stringBuilder.length() > 0) {
                    /**
                     * Now compose message
                     */
                    String emailAddresses = stringBuilder.toString();
                    String appLink = getString(R.string.app_link);
                    // The invitation is four pieces joined by single spaces: a phrase, the app
                    // link, a second phrase and the user's id.
                    String invitation = getString(R.string.i_like_this_app_cashew) + " " + appLink + " " + getString(R.string.message_to_my_cashewid) + " " + cashewId;
                    // ACTION_SENDTO with a mailto URI resolves only to apps that handle mailto.
                    // The comma-separated recipients go into that URI.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:" + emailAddresses));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, CashewnutApplication.application.getString(R.string.emailsubject));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, invitation);
                    try {
                        startActivity(emailIntent);
                    }
                    catch (ActivityNotFoundException ex) {
                        // startActivity throws when no installed app handles mailto; the user gets
                        // a toast instead of a crash.
                        CashewnutApplication.showCenterToast(CashewnutApplication.application, "No email clients installed.");
                    }
                }
                break;
        }
        // True for every item, including ones not handled here, so each selection counts as
        // consumed.
        return true;
    }

    /**
     *  ==================================================
     *  Check matching contacts
     *  ==================================================
     */

    public static boolean matchesAny(String str, List<String> list) {
        boolean result = false;
        for (String text : list) {
            if (text.trim().contains(str) || str.trim().contains(text)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Runs on the LoadContactsTask thread. runOnUiThread called from a background thread posts to
     * the main queue in order, so the clear runs before any add runnable and the sort runnable
     * runs after all of them, including those posted by a loadDeviceContacts fallback.
     */
    public final void applyServerContacts() {
        // Cleared on the UI thread, like the adds below
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    contacts.clear();
                    contactAdapter.notifyDataSetChanged();
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        String jsonString = "";
        HashMap<String, String> emailMap = new HashMap<>();
        // Each loop pass overwrites jsonString, so when several rows are stored, the last row's
        // value wins. Column 1 is read by index, so the mapper's column order must stay fixed.
        Cursor cursor = InviteFriendsMapper.getInstance().getInviteFriends();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        jsonString = cursor.getString(1);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // A null or blank stored response skips parsing and goes straight to the device listing in
        // the else branch.
        if (jsonString != null && !jsonString.trim().equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                // A missing status or contacts field throws JSONException, which the outer catch
                // turns into loadDeviceContacts.
                int status = jsonObject.getInt("status");

                // Any status other than 0 lists nothing from the device but still posts the sort
                // runnable below.
                if (status == 0) {
                    JSONObject contactsJson = jsonObject.getJSONObject("contacts");
                    ContentResolver resolver = CashewnutApplication.application.getContentResolver();

                    try {
                        if (contactsJson.has("email")) {
                            // Queries every email row on the device with all columns, with no
                            // selection and the provider's default order.
                            Cursor emailCursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, null, null, null);
                            Object emailObject = contactsJson.get("email");
                            // If contacts.email is present but not a JSON object, for example an
                            // array, the method returns here without posting the sort step.
                            JSONObject emails = (emailObject instanceof JSONObject) ? (JSONObject) emailObject : null;
                            if (emails == null) {
                                return;
                            }

                            // Only the keys of the email object are compared; their values are
                            // never read.
                            Iterator keys = emails.keys();
                            List<String> allEmails = new ArrayList<>();
                            while (keys.hasNext()) {
                                allEmails.add((String) keys.next());
                            }
                            try {
                                // The cursor starts before the first row, so moveToNext visits
                                // each row from the first.
                                while (emailCursor.moveToNext()) {
                                    ContactItem contact = new ContactItem();
                                    String emailId = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                    /**
                                     * Check if we have already proposed this email as candidate
                                     */
                                    if (!matchesAny(emailId.trim(), allEmails) && !emailMap.containsKey(emailId.trim())) {
                                        // The key is trimmed so that entries differing only by
                                        // surrounding spaces count as duplicates.
                                        emailMap.put(emailId.trim(), emailId);

                                        String name = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                                        // TYPE holds the numeric email kind, and
                                        // getTypeLabelResource maps it to a localized string
                                        // resource such as home or work.
                                        int label = emailCursor.getInt(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));

                                        contact.label = CashewnutApplication.application.getString(ContactsContract.CommonDataKinds.Email.getTypeLabelResource(label));
                                        contact.name = name;
                                        contact.address = emailId;
                                        // Restores a selection stored under the exact untrimmed
                                        // email; an address absent from the map keeps checked
                                        // false.
                                        if (checkedByEmail.containsKey(emailId)) {
                                            contact.checked = checkedByEmail.get(emailId);
                                        }
                                        Activity activity = getActivity();
                                        // The contact is not added to the list here. It goes to a
                                        // runnable on the UI thread because the list backs a live
                                        // adapter.
                                        AddSuggestionRunnable addRunnable = new AddSuggestionRunnable(this, contact);
                                        activity.runOnUiThread(addRunnable);
                                    }
                                }
                                emailCursor.close();
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    catch (Exception ex) {
                    }
                }
                try {
                    Activity activity = getActivity();
                    // Posted after every add runnable, so the sort sees the complete list.
                    SortSuggestionsRunnable sugRunnable = new SortSuggestionsRunnable(this);
                    activity.runOnUiThread(sugRunnable);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            catch (JSONException ex) {
                // Stored text that is not valid JSON, or that lacks status or contacts, falls back
                // to the plain device listing.
                loadDeviceContacts();
            }
            catch (Exception ex) {
            }
        } else {
            // No stored server response, load the contacts from the device
            loadDeviceContacts();
        }

    }

    /**
     *  ==================================================
     *  Background task for contacts query
     *  ==================================================
     */

    private final class LoadContactsTask extends AsyncTask<Object, Object, Void> {


        protected final void onPreExecute() {

        }

        /**
         * Called from doInBackground, so applyServerContacts and any loadDeviceContacts fallback
         * run off the UI thread. The task produces no result.
         */
        protected final Void loadInBackground() {
            applyServerContacts();
            return null;
        }

        protected final void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Object... params) {
            return loadInBackground();
        }
    }

    /**
     * Lists every device email that does not match an entry of ContactStore's known addresses,
     * once per trimmed address, then posts a sort. Unlike the server path, it neither clears the
     * list nor restores checked state. Any exception, such as a null cursor, is printed and ends
     * the listing.
     */
    public final void loadDeviceContacts() {
        try {
            ContentResolver cr = CashewnutApplication.application.getContentResolver();
            Cursor emailCur;
            HashMap<String, String> emailMap = new HashMap<>();
            emailCur = cr.query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    null,
                    null, null);
            // These known addresses are the exclusion list here, in place of the server response's
            // email keys, and use the same two-way substring test.
            List<String> phoneNumbers = ContactStore.getInstance().getKnownAddresses();
            while (emailCur.moveToNext()) {
                ContactItem contact = new ContactItem();
                String emailId = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                /**
                 * Check if we have already proposed this email as candidate
                 */
                if (!this.matchesAny(emailId.trim(), phoneNumbers) && !emailMap.containsKey(emailId.trim())) {
                    emailMap.put(emailId.trim(), emailId);

                    String name = emailCur.getString(emailCur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    int label = emailCur.getInt(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));

                    contact.label = CashewnutApplication.application.getString(ContactsContract.CommonDataKinds.Email.getTypeLabelResource(label));
                    contact.name = name;
                    contact.address = emailId;
                    Activity activity = getActivity();
                    // Uses AddContactRunnable and, below, SortContactsRunnable, where the server
                    // path uses AddSuggestionRunnable and SortSuggestionsRunnable.
                    AddContactRunnable addRunnable = new AddContactRunnable(this, contact);
                    activity.runOnUiThread(addRunnable);
                }
            }
            // Reached only if the loop finishes; an exception inside it jumps to the outer catch,
            // so no sort is posted.
            emailCur.close();
            try {
                Activity activity = getActivity();
                SortContactsRunnable sugRunnable = new SortContactsRunnable(this);
                activity.runOnUiThread(sugRunnable);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     *  ==================================================
     *  Contact adapter helper class
     *  ==================================================
     */

    public final class ContactAdapter extends ArrayAdapter implements Filterable {

        LayoutInflater inflater = null;
        /**
         * The same list object the fragment owns, so getCount and getView see its changes
         * directly.
         */
        List<ContactItem> items;

        public ContactAdapter(Context context, List<ContactItem> items) {
            super(context, R.layout.invite_item, items);
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Inflates a new row on every call and fills name, label and address from the contact. A
         * binding error, such as a null name on toString, is printed and the partly filled row is
         * still returned.
         */
        private View createRow(ContactItem contact, ViewGroup parent, int position) {
            View contactRow = inflater.inflate(R.layout.invite_fragment_item, parent, false);
            try {
                ViewHolder holder = new ViewHolder();
                holder.nameView = (TextView) contactRow.findViewById(R.id.name);
                holder.nameView.setText(contact.name.toString());

                holder.labelView = (TextView) contactRow.findViewById(R.id.label);
                holder.labelView.setText(contact.label);

                holder.phoneView = (TextView) contactRow.findViewById(R.id.phnum);
                holder.phoneView.setText(contact.address);

                holder.checkBox = (CheckBox) contactRow.findViewById(R.id.checkBox);
                CheckBox holderCheckBox = (CheckBox) contactRow.findViewById(R.id.checkBox);
                holderCheckBox.setChecked(contact.checked);
                // The listener gets the fragment, the box and this row's position. It is rebuilt
                // on each bind, so the position matches the current list.
                holderCheckBox.setOnClickListener(new InviteCheckListener(InviteEmailFragment.this, holderCheckBox, position));

            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return contactRow;
        }

        /**
         * Indexes items directly; a position outside 0..size-1 throws IndexOutOfBoundsException.
         */
        public final ContactItem getContact(int pos) {
            return items.get(pos);
        }

        public final int getCount() {
            return items.size();
        }

        public final Object getItem(int position) {
            return getContact(position);
        }

        /**
         * The position doubles as the id, so ids change whenever the list is cleared or reordered.
         */
        public final long getItemId(int position) {
            return position;
        }

        /**
         * convertView is ignored, so every visible row is a newly inflated view from createRow.
         */
        public final View getView(int position, View convertView, ViewGroup parent) {
            return createRow(items.get(position), parent, position);
        }

        private final class ViewHolder {
            CheckBox checkBox;
            TextView labelView;
            TextView nameView;
            TextView phoneView;
        }
    }


}
