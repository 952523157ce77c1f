/*
 * Queues contact action codes and sends them to the server on a background thread. getInstance
 * lazily builds one instance, which reads the current profile's username and token once, and
 * enqueue lazily creates its single worker. The worker adds each code to a static shared vector
 * and starts a thread whenever none is alive. That thread sends the head code through ServerSync
 * and removes it, repeating until the vector is empty or the network is unavailable.
 */
package com.torrevex.cashewnut.connection;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.model.UserProfile;
import com.torrevex.cashewnut.network.api.ServerSync;
import com.torrevex.cashewnut.util.Logger;

import java.util.Vector;

public final class ContactQueue {
	private static ContactQueue instance = null;
	/**
	 * Static, so pending codes outlive any one worker; each Vector method is synchronized on its
	 * own.
	 */
	protected static Vector<String> pending = new Vector<String>();  
	private String userId = "";
	private String authToken = "";
	
	private ContactQueue(){
			{
				AccountManager.getInstance();
				UserProfile me = AccountManager.getProfile();
				userId = me.username;
				authToken = me.token;
			}
	}
	
	public static ContactQueue getInstance() {
		if (instance == null)
			instance = new ContactQueue();
		return instance;
	}
	QueueWorker worker = null;
	public final void enqueue(String actionCode) {
		if(worker == null){
			worker = new QueueWorker("contact");
		}
		worker.enqueue(actionCode);                       
	}  
	
	final class QueueWorker implements Runnable{
		private Thread thread;
		private String threadName;
		public QueueWorker(String threadName){
			this.threadName = threadName;			
		}

		public final void enqueue(String actionCode) {
			// Null, blank and already-pending codes are not added, since contains compares with
			// equals, but they still start a thread when none is alive.
			if(actionCode != null && actionCode.trim().length() > 0 && !pending.contains(actionCode)){
				pending.add(actionCode);  
			}
			if (thread == null || !thread.isAlive()){
				thread = new Thread(this, threadName);
				thread.start();
			}		   
		}
		@Override
		public final void run() {
			try{
				// Without network the codes stay queued for the next enqueue's thread.
				while (pending.size() > 0 && CashewnutApplication.isNetworkAvailable()){
					try{
						ServerSync.getInstance().syncContact(userId, authToken, pending.get(0));
					}catch (Exception ex) {
						Logger.log(ex.getMessage());
					}
					// A failed sync drops its code too, so the loop does not retry it forever.
					pending.removeElementAt(0);
				}  
			}catch (Exception ex) {
				Logger.log(ex.getMessage());
			}
		}
	}
}
