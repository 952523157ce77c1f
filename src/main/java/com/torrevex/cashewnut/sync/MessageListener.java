/*
 * Callback that MessageDispatcher.dispatch calls with each received key and payload.
 */
package com.torrevex.cashewnut.sync;

public interface MessageListener
{
    public abstract void onMessage(String key, String payload);
}
