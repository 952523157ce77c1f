/*
 * Singleton hub that sends outgoing payloads through the AMQP manager and passes each (key, data)
 * pair given to notifyListeners to every registered listener. A caller tags each request with an
 * id from nextId, records that id in a listener's own pending map, then calls dispatchMessage. The
 * listener matches the id when the reply arrives.
 */
package com.torrevex.cashewnut.messaging;

import com.torrevex.cashewnut.connection.OutgoingMessage;
import com.torrevex.cashewnut.connection.amqp.AmqpManager;

import java.util.Enumeration;
import java.util.UUID;
import java.util.Vector;

/**
 * Server Event Hub
 * 
 */
public final class MessageEventHub
{

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static MessageEventHub instance = null;
	private Vector<MessageEventListener> listeners = null;
	private static long idCounter = 0;

	private MessageEventHub()
	{
		this.listeners = new Vector<MessageEventListener>();
	}

	public static MessageEventHub getInstance()
	{

		if (instance == null)
		{
			instance = new MessageEventHub();
		}
		return instance;
	}

	/**
	 * Sends data to the server: type 0 is a message, 1 a file, 2 a group request.
	 */
	public static void dispatchMessage(String message, String rid, int type, String filePath)
	{
		// Types 0 and 2 take the same path, and only type 1 uses filePath. Any other type sends
		// nothing. Exceptions are printed and never thrown, so callers get no sign that a send
		// failed.
		switch (type)
		{
		case 0:
			try
			{
				OutgoingMessage outgoingMessage = new OutgoingMessage(message, rid);
				AmqpManager.getInstance().sendMessage(outgoingMessage);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			break;
		case 1:
			try
			{
				OutgoingMessage outgoingMessage = new OutgoingMessage(message, filePath, rid);
				AmqpManager.getInstance().sendFileMessage(outgoingMessage);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		case 2:
			try
			{
				OutgoingMessage outgoingMessage = new OutgoingMessage(message, rid);
				AmqpManager.getInstance().sendMessage(outgoingMessage);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			break;

		}

	}

	public static String nextId()
	{
		// The counter is appended after a random UUID. For example, the third call returns the
		// UUID text followed by "3".
		idCounter++;
		return UUID.randomUUID().toString() + idCounter;
	}

	public final void addListener(MessageEventListener listener)
	{
		if (listener != null)
		{
			// Duplicates, judged by equals, are ignored, so a listener registered twice is still
			// called once per event.
			if (!listeners.contains(listener))
				listeners.addElement(listener);
		}
	}

	/**
	 * Every listener receives every event and must filter by key itself. An exception from one
	 * listener is printed and the loop goes on to the next.
	 */
	public final synchronized void notifyListeners(String post, String data)
	{
		if (listeners != null)
		{
			if (listeners.size() > 0)
			{
				Enumeration<MessageEventListener> enumaration = listeners.elements();
				while (enumaration.hasMoreElements())
				{
					try
					{

						MessageEventListener currentListener = enumaration.nextElement();
						currentListener.onMessageEvent(post, data);
					}
					catch (Exception exception)
					{
						exception.printStackTrace();
					}
				}
			}
		}
	}

}
