/*
 * Checks the message tables: the thread list, the latest message and unread counts per member,
 * paging, recipient read and delivery states, and that a stored message loads back whole. Messages
 * are written through MessageRecords, mostly via the send helper. They are read through CallStore,
 * CallNotifier and MessageStore. Each test starts from a new database.
 */
package com.torrevex.cashewnut.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.torrevex.cashewnut.data.db.DatabaseHelper;
import com.torrevex.cashewnut.data.store.CallNotifier;
import com.torrevex.cashewnut.data.store.CallStore;
import com.torrevex.cashewnut.db.MessageRecords;
import com.torrevex.cashewnut.model.Attachment;
import com.torrevex.cashewnut.model.ChatEntry;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.MessageHeader;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageStoresTest {

	@Before
	public void freshDatabase() {
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "shared", null);
	}

	/**
	 * Builds and stores one message and returns its local id. The server id is the timestamp cast
	 * to int, so each message here gets a distinct one, and each name in to becomes one recipient
	 * entry.
	 */
	static int send(String from, String thread, long time, long scheduled, String... to) {
		FullMessage m = new FullMessage();
		m.header.sender = from;
		m.header.threadId = thread;
		m.header.timestamp = time;
		m.header.scheduledTime = scheduled;
		m.header.serverId = (int) time;
		m.details.text = "text " + time;
		for (String member : to) {
			ChatEntry e = new ChatEntry();
			e.memberId = member;
			m.recipients.add(e);
		}
		return new MessageRecords().insertMessage(m);
	}

	@Test
	public void threadListHasEachThreadsLastMessageAndUnreadCount() {
		send("ann", "ann,me", 1000, -1, "me");
		send("ann", "ann,me", 2000, -1, "me");
		send("me", "ann,me", 3000, -1, "ann");
		int bobs = send("bob", "bob,me", 1500, -1, "me");
		// Scheduled a minute ahead, this message has the latest timestamp, 4000, but is not yet
		// due.
		send("bob", "bob,me", 4000, System.currentTimeMillis() + 60000, "me");
		CallStore store = CallStore.getInstance();

		// There are two threads, ordered by their latest timestamp: "bob,me" at 4000 comes first,
		// then "ann,me" at 3000.
		List<MessageHeader> threads = store.getThreads();
		assertEquals(2, threads.size());
		assertEquals(4000, threads.get(0).timestamp);
		assertEquals(3000, threads.get(1).timestamp);
		// the future message of bob is not visible to me yet
		assertEquals(1500, store.getLatestMessage("bob,me", "me").timestamp);
		// For the sender of the scheduled message it already counts as the latest, 4000.
		assertEquals(4000, store.getLatestMessage("bob,me", "bob").timestamp);

		// "me" has two unread messages in "ann,me", at 1000 and 2000. The message "me" sent at
		// 3000 is not counted for its sender.
		assertEquals(2, store.getUnreadCount("me", "ann,me"));
		// Across all threads, those two plus the message at 1500 make 3; the scheduled one at 4000
		// is not counted.
		assertEquals(3, store.getUnreadCount("me"));
		// The message at 1500 has one recipient, "me". Its entry is marked read and written back
		// under its own id.
		ChatEntry mine = CallNotifier.getInstance().getRecipients(bobs).get(0);
		mine.readState = FullMessage.READ;
		CallNotifier.getInstance().updateRecipient(mine, mine.id);
		// The count drops by one, from 3 to 2.
		assertEquals(2, store.getUnreadCount("me"));
		// For "ann", the only unread message in the thread is the one sent to her at 3000.
		assertEquals(1, store.getUnreadCount("ann", "ann,me"));

		// Page 1 of the thread holds two of its three messages, the first at 2000.
		List<MessageHeader> page = store.getMessages("ann,me", 1);
		assertEquals(2, page.size());
		assertEquals(2000, page.get(0).timestamp);
	}

	@Test
	public void recipientsKeepTheirReadAndDeliveredStates() throws Exception {
		int id = send("me", "ann,me", 1000, -1, "ann");
		// The status array names "ann", who is already a recipient, and "cy", who is not. The
		// existing entry is updated, and a new entry is added after it.
		CallNotifier.getInstance().updateRecipients(new JSONArray("[{\"id\":\"ann\",\"read\":1,\"delivered\":1},{\"id\":\"cy\",\"delivered\":1}]"), id);
		Vector<ChatEntry> entries = CallNotifier.getInstance().getRecipients(id);
		assertEquals(2, entries.size());
		assertEquals("ann", entries.get(0).memberId);
		assertEquals(FullMessage.READ, entries.get(0).readState);
		assertEquals(FullMessage.DELIVERED, entries.get(0).deliveryState);
		assertEquals("cy", entries.get(1).memberId);
		// "cy" had no read field, so its read state stays 0, while its delivered value of 1 is
		// stored.
		assertEquals(0, entries.get(1).readState);
		assertEquals(1, entries.get(1).deliveryState);
	}

	@Test
	public void aMessageComesBackWhole() {
		FullMessage m = new FullMessage();
		m.header.sender = "me";
		// Only the recipient list is set, and the thread id read back below equals it.
		m.header.recipientList = "ann,me";
		m.header.clientId = "{\"client_id\":\"7\"}";
		m.details.text = "hello";
		Attachment a = new Attachment();
		a.name = "a.jpg";
		a.size = 12;
		m.attachments.add(a);
		int id = new MessageRecords().insertMessage(m);

		FullMessage back = new MessageRecords().loadMessage(id);
		assertEquals("ann,me", back.header.threadId);
		assertEquals("hello", back.details.text);
		assertEquals("a.jpg", back.attachments.get(0).name);
		// Raw SQL on the message table finds the row by its client_params text, which is the same
		// JSON string stored as clientId.
		assertEquals(id, CallStore.getInstance().query("select * from  message  where client_params  =  '{\"client_id\":\"7\"}'").get(0).id);
		back.header.serverId = 55;
		// Updating the header by local id stores the new server id, which the next lookup then
		// finds.
		MessageStore.updateMessage(back.header, id);
		assertEquals(id, MessageStore.getMessageByServerId(55, false).id);
		// No message is found for 56.
		assertNull(MessageStore.getMessage(56, false));
	}
}
