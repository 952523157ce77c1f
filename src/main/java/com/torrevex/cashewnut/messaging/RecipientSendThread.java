/*
 * Background thread started by MessageSender.sendMessage for a stored, subscription-approved
 * message. It saves the header to the resend store, then either notifies recipients and runs
 * processMessage, or marks the message failed (-1) when there is no network.
 */
package com.torrevex.cashewnut.messaging;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.ResendMessageStore;
import com.torrevex.cashewnut.data.MessageStore;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.MessageHeader;

import org.json.JSONException;

final class RecipientSendThread extends Thread {

		final FullMessage message;
		final int messageId;
		final MessageSender sender;
		
		RecipientSendThread(MessageSender sender, FullMessage message, int id)
		{
			this.sender = sender;
			this.message = message;
			this.messageId = id;
		}

		@Override
		public final void run()
		{
			// Save Message to the resend store
			try
			{
				// Saved before the network check, so an offline message is also kept in the resend
				// store.
				ResendMessageStore.getInstance().saveMessage(message.header);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			if (CashewnutApplication.checkNetworkConnected())
			{
				// Recipients are handled before the first send step.
				this.sender.sendToRecipients(message.header);

				MessageSender.processMessage(messageId);
			}
			else
			{
				// Update status to failed to send
				MessageHeader header = message.header;
				// Marked failed before processMessage, which skips status -1.
				header.status = -1;
				MessageStore messageStore = new MessageStore();
				messageStore.updateMessage(header, messageId);
				
				MessageSender.processMessage(messageId);

				sender.sendToRecipients(header);
			}

		}
	}
