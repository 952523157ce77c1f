/*
 * Handles push messages by logging the sender and any notification body. A message with a data
 * payload starts SyncManager.startSync(true), and so does each intent passed to b, whose data
 * string is also logged.
 */
package com.torrevex.cashewnut.connection.amqp;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torrevex.cashewnut.sync.SyncManager;
import com.torrevex.cashewnut.util.Logger;

public class CashewMessagingService extends FirebaseMessagingService {
	@Override
	public final void onMessageReceived(RemoteMessage message) {
		Logger.log("From: " + message.getFrom());
		if (message.getNotification() != null) {
			Logger.log("Notification Body: " + message.getNotification().getBody());
		}
		// A notification-only message is logged but starts no sync.
		if (message.getData().size() > 0) {
			Logger.log("Data Payload: " + message.getData().toString());
			SyncManager.getInstance().startSync(true);
		}
	}

	@Override
	public final void b(Intent intent) {
		Logger.log("Intent handler: " + intent.getDataString());
		SyncManager.getInstance().startSync(true);
	}
}
