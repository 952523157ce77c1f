package com.torrevex.cashewnut;

import com.torrevex.cashewnut.billing.subscription.SubscriptionState;
import com.torrevex.cashewnut.data.MessageStore;
import com.torrevex.cashewnut.messaging.MessageSender;
import com.torrevex.cashewnut.model.MessageHeader;
import com.torrevex.cashewnut.util.EventBus;

import java.util.ArrayList;

/**
 * Sends again every stored message that has not reached its final status, then tells the job it
 * is done. A failed message starts over from its header (or from its first attachment once the
 * server knows it); one that stopped within its attachments retries the last one. Nothing is sent
 * while the subscription is not active.
 */
public final class ResendThread extends Thread {
	final ResendMessageStore store;

	public ResendThread(ResendMessageStore store) {
		super("resend");
		this.store = store;
	}

	@Override
	public final void run() {
		try {
			SubscriptionState.refresh();
			ArrayList<Integer> ids = new ArrayList<Integer>();
			synchronized (store) {
				if (SubscriptionState.isActive()) ids.addAll(store.messages.values());
			}
			for (Integer id : ids) {
				MessageStore messageStore = new MessageStore();
				MessageHeader message = messageStore.getMessage(id, true);
				if (message == null || message.id == -1 || message.status >= message.finalStatus) {
					store.removeMessage(id, message);
					continue;
				}
				if (message.status == -1) message.status = message.serverId > 0 ? 2 : 0;
				else if (message.status > 2) message.status--;
				messageStore.updateMessage(message, id);
				MessageSender.processMessage(id);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		EventBus.getInstance().post(EventBus.TASK_FINISHED, new Object[] {});
	}
}
