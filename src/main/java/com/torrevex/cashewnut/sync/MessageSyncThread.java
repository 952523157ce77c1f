/*
 * Thread that sends a message sync request when the network is up and a full sync was asked for;
 * otherwise, with notifications enabled, it stops syncing. The request resumes from the stored
 * last sync time when one exists, else from the newest local message id. It is sent only while
 * SyncTracker.syncInProgress is false, and SyncTracker clears that flag when the reply arrives.
 */
package com.torrevex.cashewnut.sync;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.data.store.CallStore;
import com.torrevex.cashewnut.json.SyncRequestBuilder;
import com.torrevex.cashewnut.messaging.MessageEventHub;
import com.torrevex.cashewnut.util.Logger;

final class MessageSyncThread extends Thread 
{
	
	  final SyncManager syncOwner;
	  final boolean isFullSync ;
	  
	  MessageSyncThread(
              SyncManager syncManager,
              boolean syncFull )
	  {

	      syncOwner = syncManager;
	      isFullSync = syncFull;
       
	 }


	 @Override
	 public final void run()
	 {
	     String accountId = "null";
	     String lastSyncTime = null;
	     boolean isNetworkAvailable = CashewnutApplication.isNetworkAvailable();
	     if( isNetworkAvailable )
	     {

	       if( isFullSync )
	       {
	       try {
	          CallStore dbAccess = CallStore.getInstance();
	          long aid = dbAccess.getLastMessageId( syncOwner.accountId );
	          // A missing id (-1 or below) becomes 0, which the next check turns into "null"; for
	          // example, a last id of 42 is sent as "42", while no messages gives "null".
	          if( aid <= -1 ) {
	        	  aid = 0;
	          }
	          accountId = String.valueOf(aid);
	          if( accountId.equals("null") || accountId.trim().equals("") || accountId.trim().equals("0") || accountId.trim().equals("-1") ) {
	              accountId = "null";
	          }
	          lastSyncTime = MessageReceiver.getLastMessageSyncTime();
	         }
	         catch( Exception cm ) {
	        	 cm.printStackTrace();
	         }
	         try {
	             SyncRequestBuilder json = new SyncRequestBuilder();
	             MessageDispatcher dispatcher = MessageDispatcher.getInstance();
	             String key = "ID-"+dispatcher.nextId();
	             String mssg;
	             String scope = "all";
	             // A non-blank stored time wins: buildSince is used and no account id is sent;
	             // otherwise the request carries accountId from above.
	             if( lastSyncTime != null ) {
	                if( lastSyncTime.trim().equals("") == false ) {
	                    mssg = json.buildSince( scope, "null", "null", lastSyncTime );
	                }
	                else {
	                    mssg = json.build( scope, accountId, "null" );
	                }
	             }
	             else {
                    mssg = json.build( scope, accountId, "null" );
	             }
	             
	             System.out.println("Sync Message  ..."+mssg);

               // Once the flag is set, later runs skip sending until SyncTracker receives a reply
               // and clears it; the key is recorded so that reply can be matched.
               if( SyncTracker.syncInProgress == false ) {
                  SyncTracker.syncInProgress = true;
                  MessageEventHub mainHub = MessageEventHub.getInstance();
                  mainHub.dispatchMessage( mssg, key, 0, null );
                  syncOwner.syncTracker.pendingSyncs.put(key, accountId);
               }
	         }
	         catch( Exception e) {
	        	 e.printStackTrace();
	         } 

	        if(Logger.enabled){
	           Logger.logWithTag("SyncMessages======all"+accountId+"null", lastSyncTime );
	        }
	      }
	       else if(CashewnutApplication.notificationsEnabled){
	    	   SyncTracker.stopSync();
	       }
	      }

	 }
}
