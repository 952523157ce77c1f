/*
 * Runs end-to-end messaging against StubServer between the signed-in device account and a peer
 * account. It covers sending and reading in both directions, refusal of an unpaid sender, an
 * encrypted attachment, group creation, and a full sync after the local store is cleared. Sending
 * finishes off the test thread, so the tests wait on its results with waitFor, which polls and
 * drains the main looper. Before each test TestSupport.setUp runs, then the peer is created and
 * the device account signed in; the peer is closed afterwards.
 */
package com.torrevex.cashewnut.messaging;

import static org.junit.Assert.*;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.TestSupport;
import com.torrevex.cashewnut.activities.list.ScheduledMessageManager;
import com.torrevex.cashewnut.crypto.AesCipher;
import com.torrevex.cashewnut.data.AttachmentCleaner;
import com.torrevex.cashewnut.data.MessageStore;
import com.torrevex.cashewnut.data.prefs.PreferencesHelper;
import com.torrevex.cashewnut.data.store.CallNotifier;
import com.torrevex.cashewnut.data.store.CallStore;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.json.JsonUtils;
import com.torrevex.cashewnut.model.Attachment;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.model.MessageHeader;
import com.torrevex.cashewnut.model.OutgoingRequest;
import com.torrevex.cashewnut.protocol.MessageFormatter;
import com.torrevex.cashewnut.sync.SyncManager;
import com.torrevex.cashewnut.sync.SyncTracker;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The device is ann, signed in; bob is another account on plain AMQP, parsing as his app would. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
	/**
	 * Counted up before each test, so the account names differ from test to test.
	 */
	static int run;
	String ann;
	TestSupport.Peer bob;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		run++;
		bob = new TestSupport.Peer("msg" + run + "bob");
		ann = "msg" + run + "ann";
		TestSupport.signedInUser(ann);
	}

	@After
	public void tearDown() throws Exception {
		bob.close();
	}

	/**
	 * Polls up to 80 times, 250 ms apart, about 20 seconds in all. The main looper is idled each
	 * time so work posted to the main thread runs. The final assertTrue fails the test if the
	 * condition never held.
	 */
	static void waitFor(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 80 && !c.call(); i++) {
			Thread.sleep(250);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(c.call());
	}

	/**
	 * A message counts as sent once it is stored, has a server id and its status has reached its
	 * final status.
	 */
	static boolean sent(int id) {
		MessageHeader h = MessageStore.getMessage(id, true);
		return h != null && h.serverId > 0 && h.status == h.finalStatus;
	}

	/**
	 * Builds the message with an empty outgoing request and hands it to the outbound manager. The
	 * local id is returned for the store lookups.
	 */
	int annSends(String text, HashMap<String, String> attachments) {
		FullMessage m = OutboundManager.buildMessage(ann, bob.id, "s", text, attachments, new OutgoingRequest());
		OutboundManager.getInstance().sendMessage(m);
		return m.header.id;
	}

	String bobReads(String kind) throws Exception {
		return new JsonUtils().parseMessage(bob.takes(kind).toString(), bob.id).details.text;
	}

	/** bob sends; returns the server id once ann's store holds the text. */
	int bobSends(String text) throws Exception {
		int sid = bob.sends(ann, text, new OutgoingRequest());
		waitFor(() -> MessageStore.getMessageByServerId(sid, false) != null);
		assertEquals(text, AttachmentCleaner.getMessageBody(MessageStore.getMessageByServerId(sid, false).id));
		return sid;
	}

	@Test
	public void messagesGoBothWaysAndReadsReachTheSender() throws Exception {
		StubServer.markPaid(ann);
		int id = annSends("hello bob", new HashMap<String, String>());
		waitFor(() -> sent(id));
		assertEquals("hello bob", bobReads("cashew_header"));
		// The peer reports the message as read with a status command keyed by the server id the
		// store holds for it.
		bob.send("{\"cmd\":\"4\",\"data\":{\"" + MessageStore.getMessage(id, true).serverId + "\":{\"status\":{\"read\":\"1\"}}}}");
		waitFor(() -> CallNotifier.getInstance().getRecipients(id).get(0).readState == 1);

		int sid = bobSends("hi ann");
		// Marking the received message read sends a header back to the peer whose first recipient
		// has read set to 1.
		ScheduledMessageManager.markRead(new Vector<Integer>(Arrays.asList(sid)));
		assertEquals(1, bob.takes("cashew_header").getJSONArray("recipients").getJSONObject(0).getInt("read"));
	}

	@Test
	public void unpaidSenderIsRefusedUntilPaid() throws Exception {
		int id = annSends("hello bob", new HashMap<String, String>());
		// Without payment, the message is stored with status -1 instead of going out.
		assertEquals(-1, MessageStore.getMessage(id, true).status);
		StubServer.markPaid(ann);
		// Once the account is paid, the stored message is sent again through the scheduled path,
		// which returns true.
		assertTrue(ScheduledMessageManager.sendMessage(MessageStore.getMessage(id, true)));
		waitFor(() -> sent(id));
		assertEquals("hello bob", bobReads("cashew_header"));
	}

	@Test
	public void attachmentGoesThrough() throws Exception {
		StubServer.markPaid(ann);
		File file = new File(CashewnutApplication.application.getCacheDir(), "photo.jpg");
		byte[] content = new byte[1000];
		// The seeded random generator gives the same 1000 bytes on every run.
		new Random(1).nextBytes(content);
		Files.write(file.toPath(), content);
		HashMap<String, String> attachments = new HashMap<>();
		attachments.put("photo.jpg", file.getPath());
		int id = annSends("pic", attachments);
		// Besides being sent, the message must reach final status 3 before the peer asks for the
		// file.
		waitFor(() -> sent(id) && MessageStore.getMessage(id, true).finalStatus == 3);
		FullMessage got = new JsonUtils().parseMessage(bob.takes("cashew_header").toString(), bob.id);
		// The peer requests the attachment with command 6, naming the message's server id and the
		// attachment name. The value send returns is what takes then waits for.
		JSONObject data = new JSONObject().put("msg_id", got.header.serverId).put("attachment_name", got.attachments.get(0).name);
		JSONObject file6 = bob.takes(bob.send(new JSONObject().put("cmd", "6").put("data", data).toString()));
		// The file data arrives as Base64 of the encrypted bytes. The key is built from the sender
		// and the parsed recipients, and the untrimmed output is cut to the first 1000 bytes
		// before comparing.
		byte[] plain = AesCipher.decryptTrimmed(MessageFormatter.getKeyProvider("1", ann, got.recipients, ""), Base64.getDecoder().decode(file6.getString("data")), false);
		assertArrayEquals(content, Arrays.copyOf(plain, 1000));

		// given as a file URI, the attachment is the file: its path, size and padding
		attachments.put("photo.jpg", "file://" + file.getPath());
		Attachment a = OutboundManager.buildMessage(ann, bob.id, "s", "pic", attachments, new OutgoingRequest()).attachments.get(0);
		// 1000 bytes plus padding 8 make 1008, a whole number of 16-byte blocks.
		assertEquals(file.getPath() + " 1000 8", a.path + " " + a.size + " " + a.padding);
	}

	@Test
	public void groupCreationReachesEveryMember() throws Exception {
		GroupInfo g = new GroupInfo();
		g.name = "team";
		g.ownerId = g.userName = ann;
		g.members = new JSONArray().put(ann).put(bob.id);
		// The group is stored locally first and its local id kept, so the wait below can find it
		// after the server assigns a group id.
		g.id = (int) GroupDao.getInstance().insertGroup(g);
		g.action = 2;
		OutboundManager.getInstance().sendGroup(g);
		// The group is done once the stored row has a server group id and both members.
		waitFor(() -> { GroupInfo x = GroupDao.getInstance().getGroup("" + g.id, false); return x.groupId != null && x.members.length() == 2; });
		String groupId = GroupDao.getInstance().getGroup("" + g.id, false).groupId;
		// The peer receives both the group message and the group config, which carries the name
		// and the two members.
		assertEquals(groupId, bob.takes("cashew_group_message_type6").getString("group_id"));
		JSONObject config = bob.takes("group_config_type6");
		assertEquals("team", config.getString("name"));
		assertEquals(2, config.getJSONArray("members").length());
	}

	@Test
	public void syncRestoresMessagesAfterTheStoreIsCleared() throws Exception {
		StubServer.markPaid(ann);
		int id = annSends("hello bob", new HashMap<String, String>());
		waitFor(() -> sent(id));
		int own = MessageStore.getMessage(id, true).serverId, received = bobSends("hi ann");
		// twice: a sync ends with its answer, so the next one runs
		for (int i = 0; i < 2; i++) {
			// Clearing the store and blanking the last sync time makes the sync start over, so
			// both messages can come back only from the server.
			CallStore.getInstance().clearCalls();
			PreferencesHelper.getInstance(CashewnutApplication.application).preferences.edit().putString("lastMessageSyncTime", "").commit();
			assertNull(MessageStore.getMessageByServerId(own, false));
			SyncManager.getInstance().startSync(true);
			// Waits for both messages and for SyncTracker's syncInProgress flag to clear, so the
			// next round starts a fresh sync.
			waitFor(() -> MessageStore.getMessageByServerId(own, false) != null && MessageStore.getMessageByServerId(received, false) != null
					&& !(Boolean) ReflectionHelpers.getStaticField(SyncTracker.class, "syncInProgress"));
			assertEquals("hi ann", AttachmentCleaner.getMessageBody(MessageStore.getMessageByServerId(received, false).id));
		}
	}
}
