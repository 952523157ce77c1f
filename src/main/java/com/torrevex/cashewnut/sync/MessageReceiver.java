/*
 * Listener that turns incoming message headers into local database changes. onMessage handles only
 * payloads keyed by HEADER_KEY. It looks the server id up locally and then does one of three
 * things: it merges status into the known message, attaches the server id to a stored copy found
 * by client_params, or stores the message as new. Afterwards it keeps the newest sync time in
 * preferences. Storing a new message also saves attachments, may start a CacheRefreshTask for
 * incomplete groups, queues unnamed contacts, shows notifications and posts EventBus events.
 * userId decides which recipient entries belong to this user.
 */
package com.torrevex.cashewnut.sync;

import android.content.SharedPreferences;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.ResendMessageStore;
import com.torrevex.cashewnut.activities.list.ScheduledMessageManager;
import com.torrevex.cashewnut.connection.ContactQueue;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.data.AttachmentCleaner;
import com.torrevex.cashewnut.data.AttachmentStore;
import com.torrevex.cashewnut.data.MessageStore;
import com.torrevex.cashewnut.data.MessageUpdater;
import com.torrevex.cashewnut.data.WebAttachment;
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.data.store.CallNotifier;
import com.torrevex.cashewnut.data.store.CallStore;
import com.torrevex.cashewnut.data.store.ContactStore;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.data.prefs.PreferencesHelper;
import com.torrevex.cashewnut.json.JsonUtils;
import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.model.ChatEntry;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.model.MessageHeader;
import com.torrevex.cashewnut.model.ParsedAttachment;
import com.torrevex.cashewnut.model.UserProfile;
import com.torrevex.cashewnut.util.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

public final class MessageReceiver implements MessageListener
{
	
    /**
     * onMessage ignores every key other than this one.
     */
    public static String HEADER_KEY = "cashew_header";
    public static String WELCOME_MESSAGE_KEY = "cashew_welcome_message";

    private HashMap<String,String> pendingMessages = new HashMap<String,String>();

    /**
     * Filled in by the constructor from the stored account; stays empty if that lookup throws.
     */
    private String userId = "";
    AccountManager settings = AccountManager.getInstance();
    /**
     * These field initializers run when the receiver is created, before the constructor body, so
     * the profile values reflect that moment.
     */
    UserProfile userInfo = AccountManager.getUserProfile();
    String userName = userInfo.name;
    String userToken = userInfo.token;
    
    ContactStore resolver = ContactStore.getInstance();

    public MessageReceiver()
    {

        // Registering here is what makes MessageDispatcher.dispatch deliver messages to this
        // receiver; registration happens before the account lookup, so it holds even if that
        // lookup fails.
        try {
            MessageDispatcher dispatcher = MessageDispatcher.getInstance();
            dispatcher.addListener(this);
            AccountStore provider = AccountStore.getInstance();
            userId = provider.getAccount().cashewId;
        }
        catch( Exception ex ) {
          ex.printStackTrace();
        }

    }

    /**
     * Reads the same preference key that onMessage writes and returns an empty string when none is
     * saved or reading fails; MessageSyncThread uses a non-blank result to ask only for newer
     * messages.
     */
    public static String getLastMessageSyncTime( )
    {
    	String sSyncTime = "";
    	try {
	    	PreferencesHelper prefHelper = PreferencesHelper.getInstance( CashewnutApplication.application );
			SharedPreferences pref = prefHelper.preferences;
	    	sSyncTime = pref.getString( "lastMessageSyncTime", "" );
    	}
    	catch( Exception ex ) {
    		ex.printStackTrace();
    	}
        return sSyncTime;
    }
    
	private void applyIncomingMessage(MessageHeader msg, String incomingMessage)
	{
		// An id of -1 marks a header with no local row, so there is nothing to update.
		if( msg.id == -1 ) {
			return;
		}
		
        JsonUtils parser = new JsonUtils();
        FullMessage update = parser.parseUpdate(incomingMessage, userId);

        boolean inList = false;
        try {
         // A message this user has already flagged is refreshed through MessageUpdater and
         // announced with EVENT_3 instead of having its recipient states merged.
         inList = hasLocalMatch( update );
         if( inList == true ) {
            MessageUpdater cb = new MessageUpdater();
            cb.update( msg );
            EventBus.getInstance().post(EventBus.EVENT_3, new Object[] { msg });
            this.fetchMissingData( msg );
            return;
         }
        }
        catch( Exception e ) { 
           e.printStackTrace();
        }

        // Apply recipient status updates carried by the event
        if( update.event.equals(FullMessage.STATUS_UPDATE) )
        {
              try {

                // Received list
                Vector<ChatEntry> recvList = update.recipients;

                List<ChatEntry> syncList = CallNotifier.getInstance().getRecipients(msg.id);

          	   // STATUS_UPDATE touches only this user's own entry: a read state still below READ
          	   // takes the incoming value while one already at READ keeps it, and delivery works
          	   // the same way against DELIVERED.
          	   for( int i=0; i < recvList.size(); i++ ) {
          		   
                     ChatEntry newEntry = recvList.get(i);
                     
                     for( int j=0; j < syncList.size(); j++ ) {

                         ChatEntry myEntry = syncList.get(j);
                         if( newEntry.memberId.equals( myEntry.memberId ) && myEntry.memberId.equals(userId) ) {
                        	   if( myEntry.readState < FullMessage.READ ) {
                        		   myEntry.readState = newEntry.readState;
                        	   }
                        	   if( myEntry.deliveryState < FullMessage.DELIVERED ) {
                        		   myEntry.deliveryState = newEntry.deliveryState;
                        	   }
                             CallNotifier.getInstance().updateRecipient(myEntry, myEntry.id );
                             // Stops at the first stored entry for this member, so each incoming
                             // entry updates at most one row.
                             break;
                         }
                     }
                   }

                EventBus.getInstance().post(EventBus.EVENT_2, new Object[] { msg });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if( update.event.equals(FullMessage.STATUS_SYNC) )
        {
              try {

                // Received list
                Vector<ChatEntry> recvList = update.recipients;

                List<ChatEntry> syncList = CallNotifier.getInstance().getRecipients(msg.id);

          	   // STATUS_SYNC overwrites both states for every stored entry of any matching member,
          	   // with no level check and no early stop; events other than these two change
          	   // nothing.
          	   for( int i=0; i < recvList.size(); i++ )
               {
                     ChatEntry newEntry = recvList.get(i);
                     
                     for( int j=0; j < syncList.size(); j++ ) {

                         ChatEntry myEntry = syncList.get(j);
                         if( newEntry.memberId.equals( myEntry.memberId ) ) {
                        	   myEntry.readState = newEntry.readState;

                        	   myEntry.deliveryState = newEntry.deliveryState;

                             CallNotifier.getInstance().updateRecipient(myEntry, myEntry.id );
                         }
                     }
                   }

                EventBus.getInstance().post(EventBus.EVENT_2, new Object[] { msg });

            } catch (Exception e) {
                e.printStackTrace();
            }
          
        }

    }

	/**
	 * Saves a freshly received message unless hasLocalMatch or isDuplicate reports it as already
	 * known. The steps are ordered because attachments, group refresh and contact queueing all
	 * need the row id returned by insertMessage.
	 */
	private void storeNewMessage(String incomingMessage)
	{
       // Parse the new message
       JsonUtils parser = new JsonUtils();
       FullMessage msg = parser.parseMessage( incomingMessage, userId );

       boolean inList = hasLocalMatch(msg);

       if ( inList == true ) {
         return;
       }

        inList = isDuplicate(msg);
        
       if( inList == true ) {
           return;
       }

           MessageStore messageStore = new MessageStore();
           MessageHeader dbMessage = null;
           int sMessageId = -1;
           
           // A result of -1 ends the method before attachments, group refresh and notifications
           // run.
           sMessageId = MessageStore.insertMessage(msg);
           if( sMessageId != -1 )
           {
               try {
            	   
            		   dbMessage = msg.header;

              	   WebAttachment attStore = new WebAttachment();
              		AttachmentCleaner attachReceiver = new AttachmentCleaner();
                       AttachmentStore attach = new AttachmentStore();

              		// Attachment handling runs in its own try block, so a failure here is printed
              		// and the message still gets its group refresh and notification.
              		attStore.store( msg, sMessageId );
                    AttachmentStore.save( msg, sMessageId );

                    // Parse attachment details from the raw message
                    ParsedAttachment attparse = JsonUtils.parseAttachment(incomingMessage, msg, ""+msg.header.serverId );
                    if( attparse != null ) {
                       attparse.messageId = sMessageId;
                       // Welcome messages pass false to receive; every other type passes true.
                       if( dbMessage.type == FullMessage.TYPE_WELCOME ){
                          attachReceiver.receive( msg, sMessageId, false );
                       }
                       else{
                          attachReceiver.receive( msg, sMessageId, true );
                       }
                    }

               } catch (Exception e1) {
                   e1.printStackTrace();
               }
           }
           else {
        	   return;
           }

           // The header needs its database id before fetchMissingData and queueUnknownContacts,
           // since the latter loads recipients by that id.
           dbMessage.id = sMessageId;
           this.fetchMissingData( dbMessage );

           try {
        	   // A scheduled message is only remembered with its time; notification, contact
        	   // queueing and the EVENT_1 update are left out for it here.
        	   if( dbMessage.scheduledTime > 0 )
        	   {
                   ScheduledMessageManager smanager = ScheduledMessageManager.getInstance();
                   smanager.rememberMessageTime(sMessageId, dbMessage.scheduledTime);
        	   }
        	   else 
        	   {
        	        this.updateOwnMessages( msg );

        	        this.queueUnknownContacts( dbMessage );

                    // Notify ui
                    EventBus.getInstance().post(EventBus.EVENT_1, new Object[] { dbMessage });
        	   }
           }
            catch( Exception cm ) {
       	   cm.printStackTrace();
            }

	}

	/**
	 * Returns true only for a non-blank client id already present as a key in the
	 * OutboundManager's message store; any exception yields false.
	 */
	private static boolean isDuplicate( FullMessage msg )
	{
		boolean exists = false;
		try {
			String clientId = msg.header.clientId;
			if( clientId != null ) {
				if( clientId.trim().length() > 0 ) {
					    OutboundManager wsManager = OutboundManager.getInstance();
						try {
							 exists = wsManager.getMessageStore().messages.containsKey(clientId);
						}
						catch( Exception ne ) {
							ne.printStackTrace();
						}
				}
			}
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		return exists;
	}

    /**
     * For a non-blank group key, checks whether the stored group lacks a description or a name
     * before starting a refresh task.
     */
    private void fetchMissingData( MessageHeader msg )
    {
       // Without a network connection no task starts, and the check runs again for the next
       // message in this group. Any exception is printed and no refresh happens.
       try {
    	   String groupKey = msg.groupKey;
    	   if( groupKey != null && ( ! groupKey.trim().equalsIgnoreCase("") ) ) {

    	   	   GroupDao service = GroupDao.getInstance();
    		   GroupInfo oldconfig = service.getGroup( groupKey, true );
              if((oldconfig.description.equals("")) || (oldconfig.name == null) || (oldconfig.name.length() == 0)) {

            	   boolean isOnline = CashewnutApplication.checkNetworkConnected();

                   if( isOnline ) {
                	   // The refresh task runs on its own thread
                	   Thread queueInsert = new Thread( new CacheRefreshTask(this, oldconfig, groupKey ) );
                	   queueInsert.start();
                   }

              }
    		   
    	   }
       }
       catch( Exception e) {
    	   e.printStackTrace();
       }
    }

    /**
     * For this user's own message, returns true when senderFlag is positive; for a received one,
     * true when this user's recipient entry has a positive flag. Exceptions while checking give
     * false.
     */
    private boolean hasLocalMatch( FullMessage msg )
    {
        // Check if this is my message
        if( msg.header.sender.equals( userId ))
        {
            try {
                if( msg.header.senderFlag > 0 ) {
                    return true;
                }
            }
            catch( Exception e ) {
                e.printStackTrace();
            }
        }
        else {


            try {
                // Received list
                Vector<ChatEntry> recvList = msg.recipients;
                for( int i=0; i < recvList.size(); i++ ) {
                    ChatEntry newEntry = recvList.get(i);
                    if( newEntry.memberId.equals( userId ) && newEntry.flag > 0 ) {
                        return true;
                    }
                }
            }
            catch( Exception e1) {
                e1.printStackTrace();
            }

            return false;
        }

        return false;
    }

    /**
     * Shows one notification per recipient entry of this user that is not in the READ state, so a
     * message listing the user twice can notify twice; userId is reloaded first if it is null.
     */
    private void updateOwnMessages( FullMessage ne )
    {
        try {
            
            if( userId == null ) {
                AccountStore provider = AccountStore.getInstance();
                userId = provider.getAccount().cashewId;
            }

            // Notify for each entry of this user that is not in the read state
            Vector<ChatEntry> recvList = ne.recipients;
            for( int i=0; i < recvList.size(); i++ )
            {
                ChatEntry entry = recvList.elementAt( i );
                if( userId.equals( entry.memberId ) && entry.readState != FullMessage.READ  ) {
                	CashewnutApplication.getInstance().showMessageNotification(ne);
                }
            }
            
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }
	
	
    /**
     * Queues contacts whose stored name is null or blank. Recipients are checked only when the
     * message has more than one of them, while the sender is checked every time. For example, a
     * message with a single recipient queues at most its sender.
     */
    public final void  queueUnknownContacts( MessageHeader msg )
    {
        boolean status = false;

        CallNotifier dbContacts = CallNotifier.getInstance();
        Vector<ChatEntry> recvList = dbContacts.getRecipients(msg.id);
        for( int i=0; i < recvList.size() && recvList.size() > 1; i++ ) {
            status = false;
            ChatEntry entry = recvList.elementAt( i );
            Contact mycontact = resolver.getContact(entry.toString());
            if(!(mycontact.name == null || mycontact.name.trim().length() <= 0)){
                status = true;
            }

            if( status == false ) {
            ContactQueue.getInstance().enqueue( entry.memberId.trim() );
           }
        }

        status = false;
        Contact mycontact = resolver.getContact(msg.sender);

       if(!(mycontact.name == null || mycontact.name.trim().length() <= 0)){
          status = true;
       }

       if( status == false ) {
           ContactQueue.getInstance().enqueue( msg.sender.trim() );
       }

    }

    
    @Override
    public final void onMessage(String messageKey, String jsonMessage)
    {
        JSONObject json = null;
        boolean isHeader = false;
		if( messageKey.equals(HEADER_KEY ) ) {
		   isHeader = true;
		}

        try {
        	if( isHeader == true ) {
		       json = new JSONObject(jsonMessage);
		       if( json.has("header") ) {
		            // Retrieve the value from json object
		            JSONObject jsonHeader = (JSONObject) json.get("header");
		            if (jsonHeader.length()>0 )
		            {
		                 // The header id is parsed as an int; a non-numeric id throws, and the
		                 // catch at the end of the method drops the whole message, including the
		                 // sync time update.
		                 String remoteId = jsonHeader.getString("id");
		                 int vId = Integer.parseInt( remoteId );
		                 
		                 MessageStore messageStore = new MessageStore();
		                 MessageHeader dbMessage = messageStore.getMessageByServerId( vId, false );
		                 // A known server id means the message is already stored, so only its
		                 // status is merged.
		                 if( dbMessage != null && dbMessage.id != -1 ) {
		                        applyIncomingMessage( dbMessage, jsonMessage );
		                 }
		                 else {

		                         // Check if this is old message resent
		                         if(jsonHeader.has("client_params") && jsonHeader.get("client_params") != null && jsonHeader.get("client_params").toString().trim().equals("") == false && jsonHeader.get("client_params").toString().trim().equals("null") == false){
		                             // client_params must be a JSON object here; any other value
		                             // fails the cast and the catch at the end drops the message.
		                             JSONObject jsonClientParams = (JSONObject) jsonHeader.get("client_params");

		                         MessageStore messageStoreCheck = new MessageStore();
		                         dbMessage = null;

		                        // Single quotes inside the parameters are doubled so the JSON text
		                        // stays one SQL string literal, which must match the stored column
		                        // exactly.
		                        String toSearch = "select * from  message  where client_params  =  '"
		                                + jsonClientParams.toString().trim().replace("'", "''") + "'";

		                          CallStore dbAccess = CallStore.getInstance();
		                          List<MessageHeader> unsentBucket = dbAccess.query( toSearch );

		                 // Only the first matching row is used.
		                 if(unsentBucket.size() > 0){
		                   dbMessage =  unsentBucket.get(0);
		                 }
		                 else {
		                	 dbMessage = null;
		                 }

		                         // A match takes the server id, gets its status restored from
		                         // lastStatus, is saved, is removed from the resend store and is
		                         // announced with EVENT_2. Without a match the payload is stored
		                         // as a new message.
		                         if( dbMessage != null && dbMessage.id != -1 ) {
		                                    dbMessage.serverId = vId;
		                                    dbMessage.status = dbMessage.lastStatus;
		                                    MessageStore ms = new MessageStore();
		                                    ms.updateMessage( dbMessage, dbMessage.id );
		                                    ResendMessageStore.getInstance().removeMessage( dbMessage.id, dbMessage );
		                                    EventBus.getInstance().post(EventBus.EVENT_2, new Object[] { dbMessage });
		                         }
		                         else {
		                             storeNewMessage( jsonMessage );
		                         }

		                         }
		                         else {
		                             storeNewMessage( jsonMessage );
		                         }
		                 }

		                 // Keep the newest message sync time in the preferences
		                 try {
			                 // The time is saved only if it is later than the stored one; an equal
			                 // or earlier time makes compareTo return 0 or less and nothing is
			                 // written, so older messages never move it back. Both strings must
			                 // fit the yyyy-MM-dd HH:mm:ss pattern, or parse throws and the save
			                 // is skipped.
			                 String lastMessageSyncTime = JsonUtils.getSyncTime( jsonMessage );
			                 if( lastMessageSyncTime != null && lastMessageSyncTime.trim().equals("") == false ) {
			                     SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			                     Date newDate = df.parse(lastMessageSyncTime);
			                     String oldSyncTime = getLastMessageSyncTime();
			                     boolean isSave = true;
			                     if( oldSyncTime != null && oldSyncTime.trim().equals("") == false ) {
			                        Date oldDate = df.parse(oldSyncTime);
			                        if( newDate.compareTo( oldDate ) > 0 ) {
			                            isSave = true;
			                        }
			                        else {
			                            isSave = false;
			                        }
			                     }
			                     if( isSave == true ) {
			                             PreferencesHelper prefHelper = PreferencesHelper.getInstance( CashewnutApplication.application );
			                             SharedPreferences pref = prefHelper.preferences;
			                             SharedPreferences.Editor prefEditor = pref.edit();
			                             prefEditor.putString( "lastMessageSyncTime", lastMessageSyncTime );
			                             prefEditor.commit();
			                     }
			                 }
		                 }
		                 catch( Exception ent ) {
		                	 ent.printStackTrace();
		                 }
		                 
		                 // Because dispatch is synchronized, this 100 ms pause holds the
		                 // dispatcher, delaying the remaining listeners and the next dispatched
		                 // message.
		                 Thread.sleep( 100 );
		            }
		       }
		    }

        }
        catch(Exception je)
        {
            je.printStackTrace();
        }
	}

}
