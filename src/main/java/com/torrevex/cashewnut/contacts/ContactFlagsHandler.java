/*
 * Applies server replies to pending actions on contact requests. The constructor registers with
 * the dispatcher and caches the own account id, and pendingFlags maps a reply label to the action
 * to apply. For labels starting with "CONTACT_Flags" whose JSON status is 0, each key of the data
 * object is read as a server request id and receives the label's pending action. Action 2 sets the
 * request's status to 2. Action 1 sets it to 1, queues or stores the request, and sets labelType 1
 * and status 1 on the linked contact and email records.
 */
package com.torrevex.cashewnut.contacts;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.connection.ContactQueue;
import com.torrevex.cashewnut.contacts.model.ContactRecord;
import com.torrevex.cashewnut.contacts.model.ContactRequest;
import com.torrevex.cashewnut.contacts.db.ContactDatabase;
import com.torrevex.cashewnut.contacts.db.ContactMessageMapper;
import com.torrevex.cashewnut.contacts.db.ContactRequestMapper;
import com.torrevex.cashewnut.contacts.db.EmailIdMapper;
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.sync.MessageDispatcher;
import com.torrevex.cashewnut.sync.MessageListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContactFlagsHandler implements MessageListener {
	/**
	 * Stays empty if the account lookup in the constructor fails, so the target choice below then
	 * treats only an empty label as our own.
	 */
	private String ownAccount = "";

	/**
	 * Maps a reply label to the action for it; this class reads entries but does not remove them.
	 */
	public HashMap<String,PendingAction> pendingFlags = new HashMap<String,PendingAction>();
	public ContactFlagsHandler(){
		try{
			MessageDispatcher.getInstance().addListener(this);
			ownAccount = AccountStore.getInstance().getAccount().cashewId;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	public final void onMessage(String label, String data) {
		if(label.startsWith("CONTACT_Flags")){
			try{
			JSONObject jsonobj = new JSONObject(data);
			int statusCode = jsonobj.getInt("status");
			System.out.println("The status is :"+statusCode);
			// Any other status leaves the stored requests untouched.
			if(statusCode == 0){
				JSONObject object = (JSONObject) jsonobj.get("data");
						Iterator<String> it =  object.keys();
						
						while(it.hasNext()){
							String status = it.next();
							System.out.println("The server id is:"+status);
						
							
							// The same pending action is applied to every key. A label with no
							// pending entry is not this device's request and is skipped.
							PendingAction pa = pendingFlags.get(label);
							if(pa == null)
								break;
							
							String contactId = pa.contactId;
							int action = pa.action;
							
							// Action 2 only rewrites the status; the request is read by server id
							// but saved under the pending contactId.
							if(action == 2){
								ContactRequest contactRequest = ContactMessageMapper.getInstance().getMessage(status, false);
								contactRequest.status = 2;
								ContactMessageMapper.getInstance().updateMessage(contactRequest, contactId, false);
							}
							
							else if(action == 1)
							{
								ContactRequest contactRequest = ContactMessageMapper.getInstance().getMessage(status, false);
								contactRequest.status = 1;
								// When online, the display name is queued and the stored request
								// is deleted rather than saved with status 1; when offline it is
								// saved so the status persists.
								if (CashewnutApplication.checkNetworkConnected()) {
									ContactQueue.getInstance().enqueue(contactRequest.displayName);
									ContactMessageMapper.getInstance().deleteMessageByServerId(contactId);
								}
								else{
									ContactMessageMapper.getInstance().updateMessage(contactRequest, contactId, false);
								}
								String target = "";
								// A label other than ownAccount becomes the target; when the label
								// equals ownAccount, the display name is used instead.
								if(!ownAccount.equals((contactRequest.label)))
								{
									target = contactRequest.label;
									
								}
								else
								{
									target = contactRequest.displayName;
								}
								
								ContactDatabase db = ContactDatabase.getInstance();
								
								// Each contact row for the target gets labelType 1 saved, and then
								// its request row gets status 1, keyed by the record's email
								// field.
								Vector<ContactRecord> contacts = db.findByCashewId(target);
								if(contacts.size() > 0){
									
									for(int j = 0 ; j < contacts.size() ; j++)
									{
										ContactRecord cr = contacts.get(j);
										cr.labelType = 1;
										db.updateContact(cr);
										String phn = cr.email;
										cr.status = 1;		
										ContactRequestMapper.getInstance().updateRequest(cr,phn);
									}
								}
								
								// Email records found by the same target id get the same two
								// updates.
								Vector<ContactRecord> emailIds = EmailIdMapper.getInstance().getEmailsByCashewId(target);
								if(emailIds.size() > 0){
						
									for(int j = 0 ; j < emailIds.size() ; j++)
									{
										ContactRecord cr = emailIds.get(j);
										cr.labelType = 1;
										EmailIdMapper.getInstance().updateEmail(cr);
										String phn = cr.email;
										cr.status = 1;	
										ContactRequestMapper.getInstance().updateRequest(cr,phn);
									}
								}
								
							}
						}
			}
			
			
		
			}
			catch(NumberFormatException ex){
				ex.printStackTrace();
			}
			catch(JSONException es){
				es.printStackTrace();
			}
		}
		
	}

}
