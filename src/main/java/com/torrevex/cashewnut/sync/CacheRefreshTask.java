/*
 * Runnable, started on its own thread by MessageReceiver, that inserts a group into the local
 * database if needed and then sends it out.
 */
package com.torrevex.cashewnut.sync;

import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.model.GroupInfo;

final class CacheRefreshTask implements Runnable
{
    final MessageReceiver owner;
    final GroupInfo config;
    final String key;

    CacheRefreshTask(
            MessageReceiver messageReceiver,
            GroupInfo cacheinfo,
            String keyName)
    {		
        owner = messageReceiver;
        config =cacheinfo;
        key = keyName;
    }
    
    @Override
    public final void run()
    {
        // First add a record to local DB
        if( config.id < 0 ) {
            config.key = key;
            int id = (int) GroupDao.getInstance().insertGroup( config );
            config.id = id;
        }

        config.requestState = 1;
        config.action = 0;
        OutboundManager.getInstance().sendGroup( config );

    }
}
