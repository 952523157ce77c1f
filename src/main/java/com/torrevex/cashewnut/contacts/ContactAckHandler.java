/*
 * Completes stored contact requests once the server acknowledges them. Entries in pendingIds map
 * an event label to a local message id. When the hub calls onMessageEvent with a contact-prefixed
 * label found there and a JSON reply holding msg_id, the linked email and phone records are reset
 * to status 0. The server id is then saved on the stored request. The label is removed from
 * pendingIds afterwards.
 */
package com.torrevex.cashewnut.contacts;

import com.torrevex.cashewnut.contacts.model.ContactRecord;
import com.torrevex.cashewnut.contacts.model.ContactRequest;
import com.torrevex.cashewnut.contacts.db.ContactDatabase;
import com.torrevex.cashewnut.contacts.db.ContactMessageMapper;
import com.torrevex.cashewnut.contacts.db.ContactRequestMapper;
import com.torrevex.cashewnut.contacts.db.EmailIdMapper;
import com.torrevex.cashewnut.messaging.MessageEventListener;
import com.torrevex.cashewnut.messaging.MessageEventHub;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles acknowledgements for sent contact requests and stores the
 * server message id.
 */
public final class ContactAckHandler implements MessageEventListener {
	
	/**
	 * Maps an event label to the local id of the request awaiting acknowledgement; the first
	 * contact-prefixed event with that label consumes the entry, whatever its data.
	 */
	public HashMap<String,Integer> pendingIds = new HashMap<String,Integer>();
	private HashMap<String,Vector<PendingAction>> pendingMessages = new HashMap<String,Vector<PendingAction>>();

	/**
	 * Registers this object with the message event hub.
	 */
	public ContactAckHandler(){
		// A registration failure is swallowed, which leaves an instance that never receives
		// events.
		try{
			MessageEventHub.getInstance().addListener(this);
		}
		catch(Exception ex){
		}
	}
	/**
	 * Stores the server message id of an acknowledged contact request.
	 */

	@Override
	public final void onMessageEvent(String label, String data) {
		
		if(pendingIds.containsKey(label)){
			if(label.startsWith("contact")){
				// A reply of exactly "-1" skips the update, but the label is still removed below.
				if( data == null || !data.equals("-1"))
				{
					try{
						JSONObject jsonObj = new JSONObject(data);
						if(jsonObj.has("msg_id"))
					{
						int pendingId = pendingIds.get(label);
						
						// Turns the stored int into its decimal text, e.g. 42 becomes "42", which
						// is the key form the message mapper takes.
						String id =  Integer.toString(Integer.parseInt(pendingId+""));
						
						ContactRequest rqst = ContactMessageMapper.getInstance().getMessage(id, true);
						if(rqst.message != null){
							// Email records whose address equals the request's message field go
							// back to status 0 and show their email as display name.
							Vector<ContactRecord> records = EmailIdMapper.getInstance().getEmailsByAddress(rqst.message);
							
							if(records.size() > 0){
								for(int j = 0 ; j < records.size() ; j++){
									ContactRecord cr = records.get(j);
									cr.displayName = cr.email;		
									cr.status = 0;
									ContactRequestMapper.getInstance().updateRequest(cr, cr.email);
								}
							}
						}
						
						if(rqst.reference != null){
							ContactDatabase contactMapper = ContactDatabase.getInstance();
							// Phone-number rows matching the reference get the same reset; single
							// quotes are doubled so the value stays one SQL string literal.
							Vector<ContactRecord> records = contactMapper.queryContacts("select * from  table_phone_number  where phone_number  =  '"+rqst.reference.replace("'", "''")+"'");
							if(records.size() > 0){
								for(int j = 0 ; j < records.size() ; j++){
									ContactRecord cr = records.get(j);
									cr.displayName = cr.email;		
									cr.status = 0;
									ContactRequestMapper.getInstance().updateRequest(cr, cr.email);
								}
							}
						}
						
						// The server id is stored only after both resets, so an exception above
						// leaves the request without it.
						String reqId = jsonObj.getString("msg_id");
						rqst.requestIdText = reqId;
						ContactMessageMapper.getInstance().updateMessage(rqst, id, true);
					}
				}
				catch(JSONException ex){
					ex.printStackTrace();
				}
				catch(Exception er){
					er.printStackTrace();
				}
			
			// Removal sits outside the data check and the try, so rejected or malformed replies
			// also consume the pending entry.
			pendingIds.remove(label);
		}
		}
		}
	}
 
}
