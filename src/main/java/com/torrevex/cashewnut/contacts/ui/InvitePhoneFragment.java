package com.torrevex.cashewnut.contacts.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony;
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

/**
 * Lists phone contacts for SMS invites, built from the cached sync reply or, without one, straight
 * from the contacts provider.
 */
public final class InvitePhoneFragment extends Fragment {
    /**
     * Runs loadCachedContacts on a background thread; the parameters passed in are ignored.
     */
    private final class LoadContactsTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object params[]) {
            return loadInBackground();
        }

        @Override
        protected final void onPostExecute(Object obj) {
            super.onPostExecute((Void)obj);
        }

        @Override
        protected final void onPreExecute() {
        }

        private LoadContactsTask() {
        }

        protected final Void loadInBackground() {
        	loadCachedContacts();
            return null;
        }
    }

    /**
     * Static, so every instance shares the id read in the latest onCreateView; it goes into the
     * invitation text.
     */
    private static String cashewId = "";
    ContactAdapter adapter;
    /**
     * Backing list handed to the adapter; rows arrive through runnables posted to the UI thread.
     */
    ArrayList<ContactItem> contacts;
    /**
     * Checkbox choices keyed by the digits-only number, reapplied when cached contacts are
     * rebuilt.
     */
    HashMap<String, Boolean> checkedStates;
    ListView listView;
    
    View rootView;
    /**
     * Unfiltered copy taken by InviteSearchListener while a query is active, empty otherwise.
     */
    ArrayList<ContactItem> allContacts;
    
    public final class ContactAdapter extends ArrayAdapter implements Filterable
    {
        /**
         * The same list object as contacts, so search filtering clears and refills it in place.
         */
        List<ContactItem> items;
        LayoutInflater inflater;
        ContactViewHolder holder;

        @Override
        public final int getCount()
        {
            return items.size();
        }

        @Override
        public final Object getItem(int i)
        {
            return getContact(i);
        }

        @Override
        public final long getItemId(int i)
        {
            // The position serves as the id, so ids change whenever the list is filtered or
            // sorted.
            return i;
        }
        
        @Override
        public final View getView(int position, View convertView, ViewGroup parent)
        {
        	
            return buildView(getContact(position), parent, position);
        }
        
        public final ContactItem getContact(int index)
        {
            return items.get(index);
        }

        /**
         * A fresh row is inflated on every call, so no state carries over from a recycled view.
         */
        private final View buildView(ContactItem item, ViewGroup parent, int position)
        {
            View retval = inflater.inflate(R.layout.invite_fragment_item, parent, false);
            try
            {
                holder = new ContactViewHolder();
                holder.nameView = (TextView)retval.findViewById(R.id.name);
                holder.nameView.setText(item.name.toString());
                holder.labelView = (TextView)retval.findViewById(R.id.label);
                holder.labelView.setText(item.label);
                holder.numberView = (TextView)retval.findViewById(R.id.phnum);
                // The number column shows the digits-only phone number.
                holder.numberView.setText(item.number);
                holder.checkBox = (CheckBox)retval.findViewById(R.id.checkBox);
                try
                {
                	CheckBox chkBox = (CheckBox)retval.findViewById(R.id.checkBox);
                	// The checkbox is driven by item.invited, so it survives list refreshes.
                	chkBox.setChecked(item.invited);
	                // The position is resolved against items at tap time, so after filtering it
	                // refers to the filtered row.
	                chkBox.setOnClickListener(new SelectionClickListener(InvitePhoneFragment.this, chkBox, position));
                }
                catch(Exception ex)
                {
                	ex.printStackTrace();
                }
              }
            catch(Exception ex)
            {
            	ex.printStackTrace();
            }
            
            return retval;
        }
    
        public ContactAdapter(Context context, List<ContactItem> items) {
        	super(context, R.layout.invite_item, items);
        	inflater = null;
            holder = null;
            this.items = items;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
    
        private final class ContactViewHolder
        {

        	TextView nameView;
        	TextView labelView;
        	TextView numberView;
        	CheckBox checkBox;
        
		}
    }

    public InvitePhoneFragment()
    {
        contacts = new ArrayList<>();
        rootView = null;
        checkedStates = new HashMap<>();
        allContacts = new ArrayList<>();
    }
    
    /**
     * True when either trimmed string contains the other; "5551234" matches the entry "15551234".
     */
    public static boolean contains(final String str, final List<String> sets) {
        for(final Iterator<String> i = sets.iterator(); i.hasNext();) {
            final String cmpStr = i.next();
            if(cmpStr.trim().contains(str) || str.trim().contains(cmpStr)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Reads every phone row from the provider, skipping numbers ContactStore already knows and
     * repeats, then posts one sort.
     */
    public final void loadContacts()
    {
        try
        {
        	HashMap listedNumbers = new HashMap();
        	List<String> phoneNumbers = ContactStore.getInstance().getPhoneNumbers();

            Cursor cursor = CashewnutApplication.application.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            do
            {
                
                if(!cursor.moveToNext())
                    break;
                ContactItem contactItem = new ContactItem();
                String number = cursor.getString(cursor.getColumnIndex("data1"));
                
                // Keeps digits only: "+1 (555) 123-4567" becomes "15551234567". Duplicates and
                // known numbers are compared in this form.
                number = (number).replaceAll("[^0-9]+", "").trim();
                // skip numbers that are already known or already listed
                if(contains(number, phoneNumbers) || listedNumbers.containsKey(number)) {
                	continue;
                }
                listedNumbers.put(number, number);
                
                String name = cursor.getString(cursor.getColumnIndex("display_name"));
                // data2 is the phone type column; getTypeLabelResource turns it into a label such
                // as Mobile or Home.
                int type = cursor.getInt(cursor.getColumnIndex("data2"));
                contactItem.label = CashewnutApplication.application.getString(android.provider.ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type));
                contactItem.name = name;
                contactItem.number = number;
                // Rows are added on the UI thread because this method runs from the background
                // task.
                getActivity().runOnUiThread(new AddPhoneContactRunnable(this, contactItem));
                
                
            } while(true);
            cursor.close();
            // Queued after every add, so the sort sees the complete list.
            getActivity().runOnUiThread(new SortPhoneContactsRunnable(this));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds contacts from the last stored sync reply. Phone rows appear only for status 0 with
     * a "phone" object. A missing or unparsable reply falls back to loadContacts.
     */
    public final void loadCachedContacts()
    {
        // Cleared first, on the UI thread like the adds, so a reload does not duplicate rows.
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    contacts.clear();
                    adapter.notifyDataSetChanged();
                }
            });
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        String output = "";
        HashMap contactNumbers = new HashMap();
        try {
        	Cursor cursor = InviteFriendsMapper.getInstance().getInviteFriends();
        	if(cursor != null)
	            try
	            {
	                if(cursor.moveToFirst())
		                do
		                {
		                    // Only the last row's second column is kept.
		                    output = cursor.getString(1);
		                } while(cursor.moveToNext());
	                cursor.close();
	            }
	            catch(Exception ex)
	            {
	            	ex.printStackTrace();
	            }
        }
        catch(Exception ex) {
        	ex.printStackTrace();
        }
        
        if(!output.equals(""))
        {
            try
            {
                JSONObject json = new JSONObject(output);
                // Any other status skips the phone rows but still posts the sort.
                if(json.getInt("status") == 0)
                {
                    JSONObject contactJson = json.getJSONObject("contacts");
                    ContentResolver resolver = CashewnutApplication.application.getContentResolver();
                    Cursor cursor = null;
                    boolean phoneFound = false;
                    try
                    {
                        if(contactJson.has("phone"))
                        {
                            cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                            
                            Object obj = contactJson.get("phone");
                            // A "phone" value that is not an object ends loading here, with no
                            // rows and no sort posted.
                            JSONObject contactJSONObject = obj instanceof JSONObject? (JSONObject)obj : null;
                            if(contactJSONObject == null){
                            	return;
                            }
                            Iterator<String> phoneIterator = contactJSONObject.keys();
                            ArrayList<String> contactJSONList = new ArrayList<>();
                            while(phoneIterator.hasNext())
                            {
                            	contactJSONList.add(phoneIterator.next());
                            }
                            phoneFound = true;
                        }
                    }
                    catch(Exception ex)
                    {
                        // a failed phone lookup is ignored; the list is still sorted below
                    }
                    
                    // phoneFound is set only after the cursor was opened and the phone object
                    // parsed, so the loop below has a cursor.
                    if(phoneFound)
                    {
                        try
                        {
                        	
                            do
                            {
                                if(!cursor.moveToNext())
                                    break;
                                ContactItem contactItem = new ContactItem();
                                String number = cursor.getString(cursor.getColumnIndex("data1"));
                                number = (number).replaceAll("[^0-9]+", "").trim();
                                // Repeated numbers, compared in digits-only form, are listed once.
                                if(contactNumbers.containsKey(number.trim()))
                                	continue;
                                contactNumbers.put(number.trim(), number);
                                
                                String name = cursor.getString(cursor.getColumnIndex("display_name"));
                                int type = cursor.getInt(cursor.getColumnIndex("data2"));
                                contactItem.label = CashewnutApplication.application.getString(android.provider.ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type));
                                contactItem.name = name;
                                contactItem.number = number;
                                // Reapplies earlier checkbox choices so selections survive a
                                // reload.
                                if(checkedStates.containsKey(number))
                                	contactItem.invited = checkedStates.get(number).booleanValue();
                                getActivity().runOnUiThread(new AddCachedContactRunnable(this, contactItem));
                            } while(true);
                            cursor.close();
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
                // Posted whatever the status, so anything that was added gets sorted.
                getActivity().runOnUiThread(new SortCachedContactsRunnable(this));
            }
            catch(JSONException ex)
            {
                // unreadable cached data: fall back to the device contacts
                loadContacts();
            }
            catch(Exception ex)
            {
            	ex.printStackTrace();
            }
            return;
        }
        // No cached reply: read contacts straight from the provider.
        loadContacts();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        getActivity().getMenuInflater().inflate(R.menu.invite_friends, menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        // Uses the action bar's themed context so the field matches its style; the host must be
        // InviteFriendsTabs.
        SearchView searchView = new SearchView(((InviteFriendsTabs)getActivity()).getSupportActionBar().getThemedContext());
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(menuItem, searchView);
        searchView.setOnQueryTextListener(new InviteSearchListener(InvitePhoneFragment.this));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.invite_contact_list, container, false);
        setHasOptionsMenu(true);
        // Read before loading starts; invitations sent later carry this value.
        cashewId = AccountStore.getInstance().getAccount().cashewId;
        adapter = new ContactAdapter(getActivity(), contacts);
        listView = (ListView)rootView.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.getDrawingCache(false);
        listView.setScrollingCacheEnabled(false);
        listView.setCacheColorHint(0);
        try
        {
	        // executeOnExecutor exists from API 11 on; the thread pool keeps loading from queuing
	        // behind other AsyncTasks.
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	            (new LoadContactsTask()).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, new Object[]{
	                    "-1", Boolean.valueOf(true)
	            });
	        else
	            (new LoadContactsTask()).execute(new Object[]{
	                    "-1", Boolean.valueOf(true)
	            });
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
        return rootView;
    }
    
    
    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);
        switch(item.getItemId())
        {
        case android.R.id.home:
        {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
            break;
        }
        case R.id.invite:
        {
            StringBuilder stringBuilder = new StringBuilder();
            // Walks from the last row down, collecting checked numbers and unchecking each. With
            // rows 0 and 2 checked the result is "num2,num0,".
            for(int i = listView.getCount() - 1; i >= 0; i--)
            {
                if(adapter.getContact(i).invited && ((ContactItem)listView.getItemAtPosition(i)).number != null)
                {
                    stringBuilder.append(((ContactItem)listView.getItemAtPosition(i)).number.toString());
                    stringBuilder.append(",");
                    adapter.getContact(i).invited = false;
                    adapter.notifyDataSetChanged();
                }
            }

            Intent smsIntent;
            String invitationMessage;
            // Nothing checked: no SMS screen opens.
            if(!stringBuilder.toString().equals(""))
            {
                String number = stringBuilder.toString();
                String appLink = getString(R.string.app_link);
                invitationMessage = (new StringBuilder(String.valueOf(getString(R.string.i_like_this_app_cashew)))).append(" ").append(appLink).append(" ").append(getString(R.string.message_to_my_cashewid)).append(" ").append(cashewId).toString();
                // From API 19, SENDTO with smsto: targets the default SMS app when one is set.
                // Earlier versions use the mms-sms VIEW intent with an "address" extra.
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    String d = Telephony.Sms.getDefaultSmsPackage(CashewnutApplication.application);
                    smsIntent = new Intent(Intent.ACTION_SENDTO);
                    // The comma-joined recipients, trailing comma included, are URI-encoded into
                    // the smsto: address.
                    smsIntent.setData(Uri.parse((new StringBuilder("smsto:")).append(Uri.encode(number)).toString()));
                    smsIntent.putExtra("sms_body", invitationMessage);
                    if(d != null)
                        smsIntent.setPackage(d);
                    startActivity(smsIntent);
                } else
                {
                    smsIntent = new Intent(Intent.ACTION_VIEW);
                    smsIntent.setType("vnd.android-dir/mms-sms");
                    smsIntent.putExtra("address", number);
                    smsIntent.putExtra("sms_body", invitationMessage);
                    startActivity(smsIntent);
                }
            }
            break;
        }
        default:
            break;
        }
        // Reports every item as handled.
        return true;
    }

}
