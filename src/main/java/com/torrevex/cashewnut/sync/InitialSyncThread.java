/*
 * Thread that, when the network is available, builds an "all"-scope sync request with no account
 * id and hands it to MessageEventHub under a fresh key. It records that key in the shared
 * SyncTracker so the reply can be matched to this request.
 */
package com.torrevex.cashewnut.sync;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.json.SyncRequestBuilder;
import com.torrevex.cashewnut.messaging.MessageEventHub;
import com.torrevex.cashewnut.util.Logger;

public final class InitialSyncThread extends Thread
{

    final SyncManager syncOwner;
    final boolean enabled ;

    public InitialSyncThread(
            SyncManager syncManager,
            boolean syncFull )
    {
        syncOwner = syncManager;
        // enabled is set to true whatever syncFull holds, so the request goes out whenever the
        // network is up.
        enabled = true;
    }

    @Override
    public final void run()
    {
        String accountId = "null";
        boolean isNetworkAvailable = CashewnutApplication.isNetworkAvailable();
        if( isNetworkAvailable )
        {

            if( enabled )
            {

                try {
                    SyncRequestBuilder json = new SyncRequestBuilder();
                    MessageDispatcher dispatcher = MessageDispatcher.getInstance();
                    String key = "ID-"+dispatcher.nextId();
                    String mssg;
                    String scope = "all";

                    mssg = json.build( scope, accountId, "null" );
                     
                    Logger.log( SyncTracker.LOG_TAG  + "Initial Sync Data  ..."+mssg );

                    MessageEventHub mainHub = MessageEventHub.getInstance();
                    mainHub.dispatchMessage( mssg, key, 0, null );
                     
                    // Unlike MessageSyncThread, this path neither checks nor sets syncInProgress;
                    // the recorded key still lets SyncTracker clear that flag when the reply
                    // arrives.
                    syncOwner.syncTracker.pendingSyncs.put(key, accountId);
                }
                catch( Exception e) {
                    e.printStackTrace();
                } 
             }
          }

     }
}
