/*
 * Lazily created singleton whose first getInstance call builds the sync components.
 * MessageReceiver and SyncTracker register themselves with MessageDispatcher, and the cache, data
 * and contact handlers are exposed through static getters. It holds the current account id, and
 * startSync launches MessageSyncThread, which reads that id and the shared SyncTracker.
 */
package com.torrevex.cashewnut.sync;

import com.torrevex.cashewnut.contacts.ContactFlagsHandler;
import com.torrevex.cashewnut.contacts.ContactSyncHandler;
import com.torrevex.cashewnut.data.store.AccountStore;

public final class SyncManager
{

    public static SyncManager instance = null;
    private static MessageReceiver messageReceiver = null;
    private static CacheListener cacheListener = null;
    private static FileCache cacheManager = null;
    private static GroupConfigListener groupConfigListener = null;
    /**
     * Shared through this static field with MessageSyncThread and InitialSyncThread, which record
     * their pending request keys in it.
     */
    static SyncTracker syncTracker = null;
    private static DataManager dataManager = null;
    public static int batchSize = 10;
    public static ContactFlagsHandler contactFlagsHandler = null;
    private static ContactSyncHandler contactSyncHandler = null;

    String accountId = "";

    private SyncManager()
    {
        messageReceiver = new MessageReceiver();
        cacheListener = new CacheListener();
        cacheManager = new FileCache();
        syncTracker = new SyncTracker();
        dataManager = new DataManager();
        groupConfigListener = new GroupConfigListener();
        contactSyncHandler = new ContactSyncHandler();
        contactFlagsHandler = new ContactFlagsHandler();
        
          try {
            AccountStore provider = AccountStore.getInstance();
            // If the account lookup throws, accountId stays empty.
            accountId = provider.getAccount().cashewId;
        }
        catch( Exception e1) {
            e1.printStackTrace();
        }

    }

    public static SyncManager getInstance()
    {
        if(instance == null)
        {
            instance = new SyncManager();
        }

        return instance;
    }

    /**
     * These getters return null until getInstance has run the constructor.
     */
    public static ContactFlagsHandler getContactFlagsHandler()
    {
        return contactFlagsHandler;
    }

    public static FileCache getCacheManager()
    {
        return cacheManager;
    }

    public static DataManager getDataManager()
    {
        return dataManager;
    }
    
	  public final void startSync( final boolean isAuto )
	   {
	        // isAuto becomes isFullSync; passing false makes the thread stop syncing instead of
	        // sending when notifications are enabled.
	        final MessageSyncThread manager = new MessageSyncThread( this, isAuto );
	        manager.start();
	   }

}
