/*
 * Lets the user start a one-to-one conversation, either by tapping a stored contact or by typing a
 * recipient id. Contacts from ContactStore, minus any whose cashewId is "CASHEW", go into
 * visibleContacts, and the list adapter holds that same ArrayList, so filtering and clicks both
 * work on one list. A tap opens ConversationViewActivity at once. A typed id is first checked
 * against a pattern, then ProfileFetchTask fetches the profile, saves or updates the contact and
 * opens the same screen with the same extras. Back and home both set RESULT_OK and finish.
 */
package com.torrevex.cashewnut.activities.list;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torrevex.cashewnut.AppConfig;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.data.store.ContactStore;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.network.api.HttpClient;
import com.torrevex.cashewnut.util.CallLogBuilder;
import com.torrevex.cashewnut.util.ImageLoader;
import com.torrevex.cashewnut.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.torrevex.aqua.life.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NewMessageActivity extends CashewnutActivity implements AdapterView.OnItemClickListener,View.OnClickListener
{
	ListView contactList; 
	ContactListAdapter contactAdapter;
	static String TAG = "NewMessageActivity";
	LinearLayout startNewLayout;
	LinearLayout requestLayout;
	EditText recipientEditText;
	ArrayList<Contact> allContacts;
	/**
	 * This exact list object is passed to the adapter as its contacts list. Clearing or filtering
	 * there changes it here, so a clicked row's position indexes the row that is shown.
	 */
	ArrayList<Contact> visibleContacts = new ArrayList<Contact>();
	ArrayList<Contact> pendingContacts = new ArrayList<Contact>();
	Button requestButton;
	MenuItem doneItem;
	Set<String> selectedIds = new HashSet<String>();
	 @Override
	    public void onCreate(Bundle icicle)
	    {
		  super.onCreate(icicle);
		  setContentView(R.layout.contacts_list);
		  Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		  setSupportActionBar(toolbar);
		  getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		  getSupportActionBar().setHomeButtonEnabled(true);
		try {
			lastInteractionTime = System.currentTimeMillis();
			contactList = (ListView)findViewById(R.id.list);
			contactList.getDrawingCache(false);
			contactList.setScrollingCacheEnabled(false);
			contactList.setCacheColorHint(0);
			recipientEditText = (EditText)findViewById(R.id.toedittext);
			startNewLayout = (LinearLayout)findViewById(R.id.StartNewlayout);
			requestLayout = (LinearLayout)findViewById(R.id.requestLayout);
			requestButton = (Button)findViewById(R.id.request);
			allContacts = new ArrayList<Contact>();
			// The adapter is created before loadContacts runs, so the refreshes that loadContacts
			// posts always have an adapter to notify.
			contactAdapter = new ContactListAdapter(this,visibleContacts);	
			loadContacts();
			contactList.setAdapter(contactAdapter);
			contactList.setOnItemClickListener(this);
			requestButton.setOnClickListener(this);
		} catch (Exception e) {
			Logger.log(TAG + e.getMessage());
		}
		// This sits outside the try block, so the search watcher is still attached when an earlier
		// setup step throws and is only logged.
		recipientEditText.addTextChangedListener(new MemberSearchWatcher(this));
	    }
	 
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
			MenuInflater inflater = getTimedMenuInflater();
			inflater.inflate(R.menu.new_compse_menu, menu);
			doneItem = menu.findItem(R.id.done);
			return true;
		}
		   
	 
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
				// The superclass result is ignored and this method always reports the item as
				// handled. Any id other than done or home does nothing here.
				super.onOptionsItemSelected(item);
				switch (item.getItemId()) {
				case R.id.done:
					submitRecipient();
					break;
				case android.R.id.home:
					// Home leaves with RESULT_OK, the same result that onKeyDown sets for the back
					// key.
					setResult(RESULT_OK);
						finish();
				}
				return true;
			}
		

	/**
	 * Rebuilds visibleContacts from the store. If the store returns null, the list is left empty.
	 * If it throws partway, for example on a contact with a null cashewId, the exception is logged
	 * and only the contacts added so far stay in the list.
	 */
	final void loadContacts()
	{
		 try {
			 visibleContacts.clear();
			 allContacts =  ContactStore.getInstance().getAllContacts();
			if(allContacts!=null)
			{
				 for(int i=0;i<allContacts.size();i++)
				 {
					 Contact con = allContacts.get(i);
					 // The match ignores case, so "cashew" and "Cashew" are hidden too.
					 if(!con.cashewId.equalsIgnoreCase("CASHEW"))
					 {
					     visibleContacts.add(con);
					     // One refresh is posted for each contact added, so 50 visible contacts
					     // queue 50 notifications.
					     runOnUiThread(new AdapterRefresher(this));
					 }
				 }
			}
		 } catch (Exception e) {
			Logger.log(TAG + e.getMessage());
		}
	}

 /**
  * Backs the contact ListView with a list it does not own. The activity's visibleContacts is
  * passed in, so clear and add calls in filterContacts change the activity's list directly.
  */
 public final class ContactListAdapter extends BaseAdapter
 {
     ImageLoader imageLoader = new ImageLoader();
     private SparseBooleanArray checkedPositions;
     public ContactListAdapter(Context applicationContext, ArrayList<Contact> contacts)
     {
         super();
         context = applicationContext;
         this.contacts = contacts;
         // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
         inflater = (LayoutInflater)context.getSystemService("layout_inflater");
         checkedPositions = new SparseBooleanArray();
     }

	
     public final int getCount()
     {
         return contacts.size();
     }

     public final Contact getContact(int position)
     {
         return (Contact)contacts.get(position);
     }

     public final Object getItem(int position)
     {
         return getContact(position);
     }
     
     /**
      * Replaces the shown list with the contacts from contactArrayList whose name or cashewId
      * contains the query, ignoring case under the default locale. For example, "An" becomes "an",
      * which matches the name "Dana" and the id "andy01". A query that is blank after trimming
      * restores every contact. A null source leaves the list unchanged and returns null.
      */
     public final ArrayList<Contact> filterContacts(ArrayList<Contact> contactArrayList, String text)
     {
         if(contactArrayList != null)
         {
             try
             {
                 text = text.toLowerCase(Locale.getDefault());
                 if(text.trim().length() > 0)
                 {
                     contacts.clear();
                     String name;
                     String id;
                     for(Contact contact : contactArrayList)
                     {
	                       name = contact.name;
	                       id = contact.cashewId;
	                       if(!name.toLowerCase(Locale.getDefault()).contains(text) && !id.toLowerCase(Locale.getDefault()).contains(text))
	                       continue;
	                       contacts.add(contact);
                     }

                 } else
                 {
                     contacts.clear();
                     contacts.addAll(contactArrayList);
                 }
                 notifyDataSetChanged();
             }
             catch(Exception exception)
             {
                 Logger.log((new StringBuilder()).append(TAG).append(exception.getMessage()).toString());
             }
             // When the source is not null, the caller gets the adapter's own backing list, not a
             // copy.
             contactArrayList = contacts;
         }
         return contactArrayList;
     }

     /**
      * The row id is simply the position, so it identifies a different contact after each filter.
      */
     public final long getItemId(int position)
     {
         return (long)position;
     }

     /**
      * Reuses the recycled row when one is given. The icon is rebuilt on every bind and also
      * stored on the Contact object.
      */
     public final View getView(int position, View view, ViewGroup viewgroup)
     {
             if(view == null)
                 view = inflater.inflate(R.layout.contact_list_item, viewgroup, false);
             ImageView icon = (ImageView)view.findViewById(R.id.icon);
             Contact contact = getContact(position);
             contact.icon = (new ImageLoader()).getContactIcon(appContext, contact.avatarPath, contact.name);
             icon.setImageBitmap(contact.icon);
             TextView username = (TextView)view.findViewById(R.id.name);
		     username.setTypeface(CashewnutApplication.getRegularTypeface());
		     // Appending to "" turns a null name into the text "null" and does not throw.
		     username.setText((new StringBuilder()).append("").append(contact.name).toString());
             TextView cashewnutId = (TextView)view.findViewById(R.id.cashewnutid);
             cashewnutId.setTypeface(CashewnutApplication.getRegularTypeface());
             cashewnutId.setText((new StringBuilder()).append("").append(contact.cashewId).toString());
  
         return view;
     }

     Context context;
     ArrayList<Contact> contacts;
     LayoutInflater inflater;
 }


/**
 * Opens the conversation with the tapped contact and closes this screen, so leaving the
 * conversation does not come back here. Any failure is only logged.
 */
@Override
public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
{
	try	
	{				
		Contact contact = visibleContacts.get(position);	
		Intent intent = new Intent(NewMessageActivity.this,ConversationViewActivity.class);
		Vector participants = new Vector();
		participants.add(contact.cashewId);
		// The thread id comes from the current username and a one-element participant list.
		// onPostExecute builds it the same way, so both paths give the same thread for the same
		// recipient.
		String threadId =  CallLogBuilder.buildThreadId(username,participants);
		intent.putExtra("from", username);
		intent.putExtra("to", contact.cashewId);
		intent.putExtra("threadId", threadId);
		// An empty groupId and type 0 are the same extras the profile-fetch path sends.
		intent.putExtra("groupId", "");
		intent.putExtra("type", 0);
		startActivity(intent);
		finish();
	} catch (Exception e) {
		Logger.log(TAG + e.getMessage());
	}
	
}

/**
 * Fetches the typed recipient's profile off the UI thread while a progress dialog blocks the
 * screen. The fields are set in the background step and read again in onPostExecute.
 */
private final class ProfileFetchTask extends AsyncTask
{
    protected ProgressDialog progressDialog;
    
	String  senderId = "";
	String recipientId ="";
	String password	="";
    
    /**
     * Expects params in the order sender id, password, recipient id. Both ids go into the URL path
     * and the password is sent as a form value. Any exception is logged and gives an empty string,
     * which onPostExecute treats as a failed request.
     */
    protected final String fetchProfile(String... params)
    {
		senderId = params[0];
		password = params[1];
		recipientId = params[2];
	    	String response = "";
    	    try
    	    {
    	    	String url = AppConfig.apiBaseUrl+"/user/"+senderId+"/otheruser/cashewnut/"+recipientId+"/getprofile/";
    	    	ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(Arrays.asList(new BasicNameValuePair("password",password)));
                HttpClient httpClient = new HttpClient();
                response = httpClient.sendRequest(url, nameValuePairs);
    	    }
    	    catch(Exception e)
    	    {
    	    	Logger.log(TAG + e.getMessage());
    	    }
    	    return response;
    }
    
    protected final Object doInBackground(Object params[])
    {
                return fetchProfile((String[]) params);
    }
    
    /**
     * Handles four cases. An empty response shows a try-again toast. Status 0 saves the contact
     * and opens the conversation. Status 30002 shows a not-found toast. Any other status, or JSON
     * without a status, shows nothing. The dialog is dismissed at the end.
     */
    protected final void onPostExecute(Object result)
    {
        String response = (String) result;
        if(response!=null&& !response.equals(""))
        {
        	try
        	{
        		JSONObject jsonResponse = new JSONObject(response);
        		if(jsonResponse.has("status"))
        		{
        		      Integer responseStatus = (Integer)jsonResponse.get("status");
        		      if(responseStatus==0)
        		      {
        		    	    String nick = jsonResponse.getString("name");
        		    	    String phone = jsonResponse.getString("phone");
        		    	    String email  = jsonResponse.getString("email");
        			    	ContactStore cStore = ContactStore.getInstance();
       			     	  	Contact contact =  cStore.getContact(recipientId);
        			     	// A stored contact with a non-blank name is updated. Otherwise the
        			     	// profile is inserted as a new contact, so getContact is expected to
        			     	// return an object even for an unknown id.
        			     	if(contact.name!=null && contact.name.trim().length()> 0)
        			     	{
        				     	  	cStore.updateContact(recipientId, nick, phone, email);
        			     	}
        			     	else
        			     	{
           				     	   cStore.insertContact(recipientId, nick, phone, email);
        			     	}
        			     	
			 				Intent intent = new Intent(NewMessageActivity.this,ConversationViewActivity.class);
			 				Vector participants = new Vector();
			 				participants.add(recipientId);
							String threadId =  CallLogBuilder.buildThreadId(username,participants);
			 				intent.putExtra("from", username);
		    				intent.putExtra("to", recipientId);
		    				intent.putExtra("threadId", threadId);
		    				intent.putExtra("groupId", "");
		    				intent.putExtra("type", 0);
		    				startActivity(intent);
		    				finish();
        		      }
        		      else if(responseStatus==30002)
        		      {
        		    	  CashewnutApplication.showCenterToast(getApplicationContext(), getString(R.string.message_compose_not_exist));
        		      }
        		}
        	}
        	catch(JSONException e)
        	{
        		Logger.log(TAG + e.getMessage());
        	}
        }
        else
        {
        	CashewnutApplication.showCenterToast(getApplicationContext(), getString(R.string.please_try_again));
        }
       progressDialog.dismiss();
    }
    
    protected final void onPreExecute()
    {
                // The dialog is indeterminate and not cancelable (last argument false), so it
                // stays up until onPostExecute dismisses it.
                progressDialog = ProgressDialog.show(NewMessageActivity.this, "", getString(R.string.login_please_wait), true, false);
    }

}
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) 
{
	// Back takes the same path as home: it sets RESULT_OK, finishes and consumes the key.
	if(keyCode == KeyEvent.KEYCODE_BACK)
	{
		try
		{
			setResult(RESULT_OK);
			finish();
		}
		catch(Exception e)
		{
			Logger.log(TAG + e.getMessage());
		}
		return true;
	}
	else
	{
	   return super.onKeyDown(keyCode, event);
	}
}

	/**
	 * The typed id is trimmed and lowercased, so the uppercase ranges in the pattern never apply.
	 * The pattern needs letters or digits, at most one '.' or '_' in the middle, then letters or
	 * digits, and the length check needs more than two characters. So "ann.lee" passes, while
	 * "ann..lee", ".ann" and "ab" are rejected with a toast and focus goes back to the field.
	 */
	private void submitRecipient()
	{		
		String to = recipientEditText.getText().toString().trim().toLowerCase();
		boolean userIdValid = false;		
		if ( to!=null && !to.trim().equals("") && to.length() > 2)
		{								
			String USERNAME_PATTERN = "^([A-Z]|[a-z]|[0-9])+(\\.|_)?([A-Z]|[a-z]|[0-9])+$";
			Pattern pattern = Pattern.compile(USERNAME_PATTERN);
			Matcher matcher = pattern.matcher(to);
			userIdValid = matcher.matches();
		}
		if(userIdValid)
		{						
			try 
			{
				if (CashewnutApplication.checkNetworkConnected()) 
				{
					// This array order must match the order that fetchProfile reads: sender,
					// password, recipient.
					new ProfileFetchTask().execute(new String[]{
							userProfile.username,
							userProfile.password,
							to.trim()});
				} 
				else 
				{
					CashewnutApplication.showCenterToast(getApplicationContext(), getString(R.string.no_interner_connection));
				}
			
			} catch (Exception e) {
				Logger.log(TAG + e.getMessage());
			}
		}
		else
		{
			CashewnutApplication.showCenterToast(getApplicationContext(), getString(R.string.message_compose_valid_recipient));
			recipientEditText.requestFocus();
		}
			
	}

	/**
	 * Only the request button is handled. It runs the same check and fetch as the done menu item.
	 */
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.request:
				submitRecipient();
		}
	}
	
}
