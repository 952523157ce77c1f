/*
 * Registers each new instance with the shared MessageDispatcher so that dispatched key-value
 * messages are delivered to onMessage.
 */
package com.torrevex.cashewnut.sync;

import java.util.HashMap;

/**
 * Key Value cache
 *
 */
public final class CacheListener
        implements MessageListener {

    public static String BODY_KEY = "cashew_boby";
    //cache of KV
    private HashMap<String, String> cache = new HashMap<String, String>();
    /**************************************************************************
     * constructor
     *
     **************************************************************************/
    public CacheListener() {
        try {
            // If the dispatcher throws here, construction still completes, but the instance is
            // left unregistered.
            MessageDispatcher.getInstance().addListener(this);
        } catch (Exception ex) {
        }
    }

    @Override
    public final void onMessage(String key, String value) {
    }
}
