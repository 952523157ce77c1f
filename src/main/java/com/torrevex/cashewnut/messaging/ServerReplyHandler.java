/*
 * Listens for server replies keyed by the ids in pendingIds and maps each one to a stored message.
 * With JSON status 0 and a message_id, a message that still has steps (status not final and
 * finalStatus above 2) goes back through processMessage. Any other message takes the server id and
 * is set to finalStatus. A nonzero status also calls processMessage. Each branch that finds the
 * message posts it on EVENT_2.
 */
package com.torrevex.cashewnut.messaging;

import com.torrevex.cashewnut.data.MessageStore;
import com.torrevex.cashewnut.model.MessageHeader;
import com.torrevex.cashewnut.util.EventBus;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles server reply for sent messages
 * 
 */

public final class ServerReplyHandler implements MessageEventListener {


	public HashMap<String, Integer> pendingIds;


	public ServerReplyHandler() {

		this.pendingIds = new HashMap<String, Integer>();
		try {
			MessageEventHub.getInstance().addListener(this);
		} catch (Exception exception) {
			// getStackTrace only reads the trace, so registration failures print nothing.
			exception.getStackTrace();
		}
	}

	@Override
	public final void onMessageEvent(String key, String data) {
		try {
			// Id Checking

			if (this.pendingIds.containsKey(key)) {
				String strHeaderId = "" + String.valueOf(this.pendingIds.get(key));
				int intId = Integer.parseInt(strHeaderId);

				MessageStore messageStore = new MessageStore();

				MessageHeader message = messageStore.getMessage(intId, true);

				JSONObject jObj = new JSONObject(data);
				if (jObj.has("status")) {
					Object statusString = jObj.get("status");
					// The status value is cast to an Integer object.
					int statusInt = ((Integer) statusString).intValue();
					if (statusInt == 0) {

						if (jObj.has("message_id")) {
							int serverResponse = Integer.parseInt(jObj.getString("message_id"));

							if ((message != null) && (message.id != -1)) {

								// Update Store
								if ((message.status != message.finalStatus) && (message.finalStatus > 2)) {
									new MessageSender();
									MessageSender.processMessage(message.id);

									EventBus eventBus = EventBus.getInstance();
									Object argObj[] = new Object[] { message };
									eventBus.post(EventBus.EVENT_2, argObj);

								} else {

									message.serverId = serverResponse;
									message.status = message.finalStatus;
									messageStore.updateMessage(message, message.id);

									EventBus eventBus = EventBus.getInstance();
									Object argObj[] = new Object[] { message };
									eventBus.post(EventBus.EVENT_2, argObj);

								}
							}
						}
					} else {
						if ((message != null) && (message.id != -1)) {
							new MessageSender();
							MessageSender.processMessage(message.id);

							EventBus eventBus = EventBus.getInstance();
							Object argObj[] = new Object[] { message };
							eventBus.post(EventBus.EVENT_2, argObj);
						}
					}
				}

				// The key is removed after any handling that throws no JSONException.
				this.pendingIds.remove(key);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
