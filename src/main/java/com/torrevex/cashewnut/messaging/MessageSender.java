/*
 * Stores outgoing messages and drives their sending as a status machine kept in the stored header.
 * sendMessage inserts the message, either scheduled or immediate, then marks it failed (-1) when
 * the subscription is inactive or starts a RecipientSendThread. processMessage reads status
 * against finalStatus. Status 0 sends the formatted header with a "header-" id registered in the
 * header handler, and anything above 1 goes to GroupSender. When status already equals
 * finalStatus, the active activity is told the outcome. Reply handlers call processMessage again
 * after each server step.
 */
package com.torrevex.cashewnut.messaging;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.activities.list.ScheduledMessageManager;
import com.torrevex.cashewnut.billing.subscription.SubscriptionState;
import com.torrevex.cashewnut.connection.ContactQueue;
import com.torrevex.cashewnut.db.MessageRecords;
import com.torrevex.cashewnut.data.MessageStore;
import com.torrevex.cashewnut.db.RecipientLookup;
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.data.store.CallNotifier;
import com.torrevex.cashewnut.data.store.ContactStore;
import com.torrevex.cashewnut.model.ChatEntry;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.Message;
import com.torrevex.cashewnut.model.MessageHeader;
import com.torrevex.cashewnut.protocol.MessageFormatter;
import com.torrevex.cashewnut.util.EventBus;

import java.util.TreeMap;
import java.util.Vector;

import net.torrevex.aqua.life.R;

/**
 * Used for Sending Headers
 * 
 */
public final class MessageSender
{

	/**
	 * Used by sendToRecipients to look up each recipient's contact.
	 */
	ContactStore store = ContactStore.getInstance();

	private static TreeMap<String, String> cache = new TreeMap<String, String>();

	public MessageSender()
	{
	}

	/**
	 * Stores the message and starts sending it, or schedules it for later.
	 * 
	 * @param message
	 * @return the stored message id, or -1
	 */
	public final int sendMessage(FullMessage message)
	{
		int messageId = -1;

		// For scheduled Messages
		if ((System.currentTimeMillis() + 5000) < message.header.scheduledTime)
		{
			message.header.state = FullMessage.STATE_NEW;
			MessageRecords messageRecords = new MessageRecords();
			messageId = messageRecords.insertMessage(message);
			// Start timer
			ScheduledMessageManager.getInstance().rememberMessageTime(messageId, message.header.scheduledTime);
		}
		else
		{
			message.header.scheduledTime = -1;
			message.header.state = message.defaultState;

			// Store in database
			MessageRecords messageRecords = new MessageRecords();
			messageId = messageRecords.insertMessage(message);
		}

		// messageId starts at -1, so when it is still -1 here nothing is sent and -1 is returned.
		if (messageId != -1)
		{
			try
			{
				// The state is refreshed before it is read, so the check uses the current
				// subscription.
				SubscriptionState.refresh();
				boolean isActive = SubscriptionState.isActive();
				
				// Send To Server if subscription is paid up
				if (!isActive)
				{
					// Flag message as failed because subscription not active
					MessageHeader header = message.header;
					// -1 is the failed status: processMessage skips it, and send() resets it
					// before retrying.
					header.status = -1;
					
					MessageStore messageStore = new MessageStore();
					messageStore.updateMessage(header, messageId);
					
					sendToRecipients(header);
					
					CashewnutApplication.showLongCenterToast(CashewnutApplication.application, CashewnutActivity.appContext.getString(R.string.compose_activate_subscription));
				}
				else
				{					
					// Sending runs off the calling thread, so the stored id is returned right
					// away.
					new RecipientSendThread(this, message, messageId).start();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}

		return messageId;
	}

	/**
	 * Does nothing without network. Otherwise it performs one step for the stored message: status
	 * 0 sends the header, 1 does nothing, and anything above 1 goes to GroupSender. A message
	 * already at finalStatus is reported as finished instead.
	 */
	public static void processMessage(int messageId)
	{
		if (CashewnutApplication.isNetworkAvailable())
		{

			try
			{
				// Get the message from store
				MessageStore messageStore = new MessageStore();

				MessageHeader header = messageStore.getMessage(messageId, true);

				if (header != null)
				{
					int status = header.status;
					if (status != -1)
					{
						// A status equal to finalStatus skips sending and falls to the completion
						// branch below.
						if (status < header.finalStatus)
						{
							// Every status above 1 goes to the group sender
							if (status > 1)
							{
								// For example, status 4 with finalStatus 5 is handled by case 2.
								status = 2;
							}

							// This call creates the handlers on first use. Without it,
							// getHeaderHandler could return null.
							OutboundManager.getInstance();

							switch (status)
							{
							case 0:
								// Send Message Headers
								OutgoingMessageHandler headerHandler = OutboundManager.getHeaderHandler();

								try
								{
									MessageRecords messageRecords = new MessageRecords();

									FullMessage message = messageRecords.loadMessage(messageId);

									MessageEventHub eventHub = MessageEventHub.getInstance();
									String rid = "header-" + MessageEventHub.nextId();
									// The id is registered before dispatch so the reply can be
									// mapped back to this message id.
									headerHandler.pendingIds.put(rid, messageId);

									// Format the data for sending
									MessageFormatter headerLoader = new MessageFormatter();

									String strData = headerLoader.formatMessage(message, rid);

									// Send the message
									if (CashewnutApplication.checkNetworkConnected())
									{
										MessageEventHub.getInstance();
										// When not connected, the id stays registered but nothing
										// is sent.
										MessageEventHub.dispatchMessage(strData, rid, 0, null);
									}

								}
								catch (Exception eventError)
								{
									eventError.printStackTrace();
								}

								break;
							case 1:
								break;

							case 2:
								// Send to GroupSender
								GroupSender.sendPending(messageId);
								break;

							}
						}
					}
					
					// Completion only runs when the stored status already equals finalStatus,
					// because a clamped value of 2 is always below a finalStatus that exceeded the
					// original status.
					if (status != -1)
					{
					
						if (status == header.finalStatus)
						{
							
							header.status = status;
							messageStore.updateMessage(header, header.id);
							new MessageRecords();
							
							if (status != -1)
							{
								try
								{
									String myAccount = AccountStore.getInstance().getAccount().cashewId;
									Vector<String> recipients = RecipientLookup.getRecipients(header.id);
									
								    //Notify active activity that message sending is completed
									if (myAccount.equals(header.sender) && recipients.contains(myAccount))
									{
										CashewnutActivity.activeInstance.updateMessageStatus(header, FullMessage.STATE_CONFIRMED);
									}
									else if (CashewnutActivity.activeInstance != null)
									{
										CashewnutActivity.activeInstance.updateMessageStatus(header, FullMessage.STATE_FAILED);
									}
									
								}
								catch (Exception ex)
								{
									ex.printStackTrace();
								}
							}
						}

					}

				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

		}
	}

	/**
	 * Sends a stored message again from where it stopped (a failed one from its start) while the
	 * subscription is active; false when it is not sent.
	 */
	public final boolean send(Message message)
	{
		MessageStore messageStore = new MessageStore();
		MessageHeader header = messageStore.getMessage(message.id, true);
		SubscriptionState.refresh();
		if (header == null || !SubscriptionState.isActive())
			return false;
		// A failed message restarts at 2 when the server already gave it an id (for example
		// serverId 57), and at 0 otherwise so the header is sent again.
		if (header.status == -1)
		{
			header.status = header.serverId > 0 ? 2 : 0;
			messageStore.updateMessage(header, header.id);
		}
		processMessage(header.id);
		return true;
	}

	/**
	 * 
	 * @param message
	 */
	public final void sendToRecipients(MessageHeader message)
	{
		try
		{

			// The header is posted on EVENT_1 before any recipient lookup.
			EventBus eventBus = EventBus.getInstance();
			Object argObj[] = new Object[] { message };
			eventBus.post(EventBus.EVENT_1, argObj);

			ChatEntry recipient = null;
			Contact contact = null;

			CallNotifier callNotifier = CallNotifier.getInstance();
			Vector<ChatEntry> recipients = callNotifier.getRecipients(message.id);
			for (int x = 0; x < recipients.size(); x++)
			{
				recipient = recipients.elementAt(x);
				// Queue a lookup for recipients without a local phone number or email
				contact = store.getContact(recipient.memberId);

				// A recipient whose contact has neither a non-blank phone nor a non-blank email is
				// queued by trimmed member id.
				if (((contact.phone == null) || (contact.phone.trim().length() <= 0)) && ((contact.email == null) || contact.email.trim().length() <= 0))
				{
					ContactQueue.getInstance().enqueue(recipient.memberId.trim());
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
}
