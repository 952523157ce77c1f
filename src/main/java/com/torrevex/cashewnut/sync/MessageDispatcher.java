/*
 * Process-wide hub that fans each incoming key and payload out to the registered MessageListener
 * objects. It also offers static helpers for sending over AMQP, disconnecting and generating
 * request ids, which the sync threads use as keys.
 */
package com.torrevex.cashewnut.sync;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.connection.OutgoingMessage;
import com.torrevex.cashewnut.connection.amqp.AmqpClient;
import com.torrevex.cashewnut.connection.amqp.AmqpManager;

import java.util.Enumeration;
import java.util.UUID;
import java.util.Vector;

public final class MessageDispatcher
{
	
	  private static MessageDispatcher instance = null;
	  private Vector<MessageListener> listeners = new Vector<MessageListener>();	
	  private static long idCounter = 0;


	  private MessageDispatcher() {}

	  public static MessageDispatcher getInstance() {
	      if( instance == null )
	         instance = new MessageDispatcher();

	      return instance;
	  }
	  
	  public static void sendMessage( String contactId, String message ) 
	  {
	     try {
	      OutgoingMessage ns = new OutgoingMessage( contactId, message );
	      AmqpManager.getInstance().send( ns );
	     	      
	     }
	     catch( Exception e ) {
	    	 e.printStackTrace();
	     }
	  }

	    public final void addListener(MessageListener listener)
	    {
	        // Null and already-registered listeners are ignored, so each object receives a message
	        // once per dispatch.
	        if(listener != null && !listeners.contains(listener)) {
	            listeners.addElement(listener);
	        }
	    }

    public static void disconnectAmqp( )
    {
      if( CashewnutApplication.notificationsEnabled ) {
    	  AmqpClient amqp = AmqpClient.getInstance();
    	  amqp.disconnect();
      }
    }
	
    public static String nextId()
    {
        // For example, the third call returns a random UUID string followed by "3"; the counter is
        // static and shared by every caller.
        idCounter = idCounter + 1;
        String id = UUID.randomUUID().toString(); 
        return id+idCounter;
    }


    public final synchronized void dispatch( String sessionId, String payload )
    {

        // With no listeners, the first SyncManager.getInstance call builds MessageReceiver and
        // SyncTracker, which register here, so the second check below then finds them.
        if (listeners != null && listeners.size() == 0) {
            SyncManager.getInstance();
        }

        if (listeners != null && listeners.size() > 0) {
            MessageListener listener;
            Enumeration<MessageListener> e =listeners.elements();
            while (e.hasMoreElements()) {
                listener = e.nextElement();
                listener.onMessage( sessionId, payload );
            }
        }
    }

  
}
