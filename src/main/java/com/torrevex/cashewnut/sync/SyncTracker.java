/*
 * MessageListener that tracks outstanding sync requests. The sync threads store their request keys
 * in pendingSyncs, and onMessage clears the key and the shared syncInProgress flag when a reply
 * arrives, which lets MessageSyncThread send the next request. stopSync ends the AMQP session.
 */
package com.torrevex.cashewnut.sync;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.connection.amqp.AmqpManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class SyncTracker implements MessageListener
{
	static boolean syncInProgress = false;
	static String LOG_TAG = "SyncMessages";
	HashMap<String,String> pendingSyncs = new HashMap<String,String>();

    public SyncTracker()
    {

       try {
    	   
        MessageDispatcher dispatcher = MessageDispatcher.getInstance();	
        dispatcher.addListener(this);
        
       }
       catch(Exception e )
       {
    	   
       }

    }
    
	public static void stopSync()
	{
		if(CashewnutApplication.notificationsEnabled){
    	try {
			// A null message is sent before disconnecting; both steps run only when notifications
			// are enabled.
			AmqpManager.getInstance().send( null );
		} catch (Exception e) {
			e.printStackTrace();
		}
     	
        MessageDispatcher dispatcher = MessageDispatcher.getInstance();
        dispatcher.disconnectAmqp();
		}

	}

    @Override
    public final void onMessage( String sessionId, String payload )
    {
		  try {
		  JSONObject jsonObject = new JSONObject( payload );
		  // A reply counts if its key is pending or its body has msg_ids. A payload that is not
		  // JSON throws JSONException, is caught and leaves the flag set.
		  if( pendingSyncs.containsKey( sessionId ) == true || jsonObject.has( "msg_ids" ) ) {
			  pendingSyncs.remove(sessionId);
			  // the answer ends the sync, so the next one may run
			  syncInProgress = false;
		  }
		  }
		  catch( NumberFormatException n) {
			  n.printStackTrace();
		  } catch (JSONException e) {
			e.printStackTrace();
		  }
		  
    }

  
}
