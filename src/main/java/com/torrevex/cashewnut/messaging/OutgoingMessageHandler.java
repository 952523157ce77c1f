/*
 * Listens for server replies to sent headers, matching the reply key against pendingIds.
 * MessageSender.processMessage fills pendingIds with id-to-message-id entries. A reply of "-1"
 * marks the message failed. A JSON reply with msg_id sets status 2, stores the server id, removes
 * messages without attachments from the resend store, updates recipients, and calls processMessage
 * to take the next step. Each outcome posts the header on EVENT_2.
 */
package com.torrevex.cashewnut.messaging;

import com.torrevex.cashewnut.ResendMessageStore;
import com.torrevex.cashewnut.data.MessageStore;
import com.torrevex.cashewnut.data.store.CallNotifier;
import com.torrevex.cashewnut.model.MessageHeader;
import com.torrevex.cashewnut.util.EventBus;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Outgoing Header handler
 * Performs actions after the server replies to a sent header.
 */
public final class OutgoingMessageHandler implements MessageEventListener
{

	public HashMap<String, Integer> pendingIds;

	public OutgoingMessageHandler()
	{
		this.pendingIds = new HashMap<String, Integer>();
		try
		{
			// Registers itself on construction, so every hub event reaches this instance.
			MessageEventHub.getInstance().addListener(this);
		}
		catch (Exception exception)
		{
			// Registration failures are ignored
		}
	}

	@Override
	public final void onMessageEvent(String key, String data)
	{

		// Keys registered elsewhere are ignored here.
		if (this.pendingIds.containsKey(key))
		{
			// This path returns before the removal at the end, so the key stays in pendingIds.
			if ((data != null) && data.equals("-1"))
			{
				try
				{
					// The stored Integer is turned into text and parsed back to an int.
					String strHeaderId = "" + String.valueOf(this.pendingIds.get(key));
					int intId = Integer.parseInt(strHeaderId);

					MessageStore messageStore = new MessageStore();

					MessageHeader message = messageStore.getMessage(intId, true);
					if (message != null)
					{
						message.status = -1;
						messageStore.updateMessage(message, intId);

						EventBus eventBus = EventBus.getInstance();
						Object argObj[] = new Object[] { message };
						eventBus.post(EventBus.EVENT_2, argObj);

					}
					return;
				}
				catch (NumberFormatException nfe)
				{
					nfe.printStackTrace();
				}
			}
			else
			{
				try
				{
					// Reply data that is not JSON throws JSONException, which is printed, and the
					// key is then removed.
					JSONObject jObj = new JSONObject(data);
					if (jObj.has("msg_id"))
					{
						String strHeaderId = "" + String.valueOf(this.pendingIds.get(key));
						int intId = Integer.parseInt(strHeaderId);

						MessageStore messageStore = new MessageStore();

						MessageHeader message = messageStore.getMessage(intId, true);
						if (message != null)
						{
							message.status = 2;

							String strMessageId = "" + jObj.get("msg_id");
							message.serverId = Integer.parseInt(strMessageId);
							
							messageStore.updateMessage(message, intId);
							
							EventBus eventBus = EventBus.getInstance();
							Object argObj[] = new Object[] { message };
							eventBus.post(EventBus.EVENT_2, argObj);
							

							// Remove from Resend Store
							if (message.finalStatus < 3)
							{
								ResendMessageStore.getInstance().removeMessage(message.id, message);
							}

							// Update Recipients
							try
							{

								if (jObj.has("recipients"))
								{
									JSONArray jsonRecipients = jObj.getJSONArray("recipients");
									CallNotifier.getInstance().updateRecipients(jsonRecipients, intId);
								}

							}
							catch (Exception rex)
							{
								rex.printStackTrace();
							}
							new MessageSender();
							// With status now 2, processMessage sends to GroupSender when
							// finalStatus is above 2, or runs completion when finalStatus is 2.
							MessageSender.processMessage(message.id);

						}

					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			this.pendingIds.remove(key);
		}
	}

}
