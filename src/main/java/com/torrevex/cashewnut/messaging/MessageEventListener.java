package com.torrevex.cashewnut.messaging;

/**
 * Used for Dispatching Messages & Events
 * 
 */
public interface MessageEventListener
{
	/**
	 * Called for every hub event. Listeners must ignore keys they did not register.
	 */
	public void onMessageEvent(String key, String argument);
}
