package com.torrevex.cashewnut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.torrevex.cashewnut.account.ChatsFragment;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.connection.amqp.AmqpClient;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.data.NotificationSettingsRepository;
import com.torrevex.cashewnut.data.db.DatabaseHelper;
import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.model.AppSettings;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.OutgoingRequest;
import com.torrevex.cashewnut.model.UserProfile;
import com.torrevex.cashewnut.network.api.AccountApi;
import com.torrevex.cashewnut.protocol.MessageFormatter;
import com.torrevex.cashewnut.sync.MessageDispatcher;
import com.torrevex.cashewnut.sync.SyncManager;
import com.torrevex.cashewnut.sync.SyncTracker;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import net.torrevex.aqua.life.R;

import stubserver.StubServer;

/** Shared set-up of the job tests: the server replacement, a fresh device and a signed-in user. */
public final class TestSupport {

	/** The server replacement up, and the app pointed at it. */
	public static void startServer() throws Exception {
		int port = StubServer.start(0);
		if (!String.valueOf(port).equals(System.getProperty("cashewnut.port"))) {
			System.setProperty("cashewnut.port", String.valueOf(port));
			AppConfig.load();
		}
	}

	/** Runs the main looper until done holds, at most tries times sleepMs apart. */
	public static void waitFor(BooleanSupplier done, int tries, long sleepMs) throws InterruptedException {
		for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(sleepMs);
		}
		ShadowLooper.idleMainLooper();
	}

	/** What a tap on the notification shown opens. */
	static Intent notified(NotificationManager nm) {
		return shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The main screen's chat list. */
	static ListView chatList(MainTabsActivity a) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof ChatsFragment) return f.getView().findViewById(R.id.chat_list_view);
		return null;
	}

	static ConnectionFactory amqp() {
		ConnectionFactory f = new ConnectionFactory();
		f.setHost(AppConfig.amqpHost);
		f.setPort(AppConfig.amqpPort);
		return f;
	}

	/** Call first in each test (@Before): server up, this test's own database, SinchService bound. */
	public static void setUp() throws Exception {
		startServer();
		// an earlier test's connection and listeners go first, and what it still handed to its
		// screens runs while its database is open: else its list redraws on the closed one
		AmqpClient.getInstance().disconnect();
		ReflectionHelpers.setStaticField(com.torrevex.cashewnut.util.EventBus.class, "instance", null);
		java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty(), 100, 20);
		DatabaseHelper old = ReflectionHelpers.getStaticField(DatabaseHelper.class, "shared");
		if (old != null) old.close();
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "shared", null);
		ReflectionHelpers.setStaticField(com.torrevex.cashewnut.data.store.GroupDao.class, "instance", null);
		// a fresh process too: no sync listeners or sync left by an earlier test's user
		ReflectionHelpers.setStaticField(MessageDispatcher.class, "instance", null);
		ReflectionHelpers.setStaticField(SyncTracker.class, "syncInProgress", false);
		SyncManager.instance = null;
		ReflectionHelpers.setStaticField(com.torrevex.cashewnut.data.prefs.PreferencesHelper.class, "instance", null);
		// nor the scheduler's and the resend store's row ids, which name rows of an earlier test's database
		Class<?> scheduler = com.torrevex.cashewnut.activities.list.ScheduledMessageManager.class;
		ReflectionHelpers.setStaticField(scheduler, "instance", null);
		((Map<?, ?>) ReflectionHelpers.getStaticField(scheduler, "pendingSendTimes")).clear();
		((Map<?, ?>) ReflectionHelpers.getStaticField(scheduler, "messageScheduleTimes")).clear();
		ReflectionHelpers.setStaticField(ResendMessageStore.class, "instance", null);
		CashewnutActivity.inCall = CashewnutActivity.launchPending = false;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SinchService.class),
				Robolectric.setupService(SinchService.class).onBind(new Intent()));
	}

	/**
	 * Signs up name as PhoneSignUpFragment and CashewIdFragment do, with the settings record
	 * MainTabsActivity makes and "remember me" on: the launcher goes straight to MainTabsActivity.
	 * name must be a valid Cashew ID (5 to 25 letters or digits).
	 */
	public static String signedInUser(String name) {
		String email = name + "@test.org", phone = "1555" + (1000000 + Math.abs(name.hashCode()) % 9000000);
		assertEquals(0, AccountApi.register(name, "pw-" + name, "US", phone, email));
		AccountManager.saveUserProfile(new UserProfile(name, "pw-" + name, email, email, phone, "1", "US", ""));
		assertTrue(AccountApi.signIn(email));
		assertTrue(AccountApi.registerCashewId(name, AccountManager.getUserProfile().token));
		// a new account's queue starts empty: RabbitMQ keeps the queues of an earlier run's accounts
		try (com.rabbitmq.client.Connection c = amqp().newConnection()) {
			c.createChannel().queueDelete("user_" + name);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		CashewnutActivity.ensureSettingsRecord();
		AppSettings s = NotificationSettingsRepository.getSettings();
		s.rememberPassword = 1;
		NotificationSettingsRepository.saveSettings(s);
		return email;
	}

	/**
	 * Another account's app on plain AMQP: requests go to rpc_queue under its headers, pushes and
	 * replies are read from its own queue by correlation id. Make peers before the device's user.
	 */
	public static final class Peer {
		public final String id, key;
		final Channel ch;

		public Peer(String name) throws Exception {
			signedInUser(name);
			id = name;
			key = AccountApi.getAuthKey();
			ch = amqp().newConnection().createChannel();
			ch.queueDeclare("user_" + id, true, false, false, null);
		}

		/** Publishes a request; returns its correlation id (the reply's kind). */
		public String send(String body) throws Exception {
			return send("request", body.getBytes("UTF-8"));
		}

		/** A request of this type ("request", or "upload" for a file's bytes). */
		public String send(String type, byte[] body) throws Exception {
			String rid = id + "-" + UUID.randomUUID();
			Map<String, Object> h = new HashMap<>();
			h.put("user", id);
			h.put("auth_key", key);
			ch.basicPublish("", "rpc_queue", new AMQP.BasicProperties.Builder().correlationId(rid).replyTo("user_" + id).type(type).headers(h).build(), body);
			return rid;
		}

		/** Sends a message with these options as the chat screen builds it (paid); returns its server id. */
		public int sends(String to, String text, OutgoingRequest options) throws Exception {
			StubServer.markPaid(id);
			FullMessage m = OutboundManager.buildMessage(id, to, "s", text, new HashMap<String, String>(), options);
			m.header.clientId = new JSONObject().put("client_id", UUID.randomUUID().toString()).toString();
			m.header.expiry = Integer.parseInt(options.expiryTime);
			m.header.restriction = Integer.parseInt(options.restriction);
			m.header.acknowledge = Integer.parseInt(options.ackRequest);
			return takes(send(new MessageFormatter().formatMessage(m, ""))).getInt("msg_id");
		}

		/** The next delivery of this kind (others are skipped). */
		public JSONObject takes(String kind) throws Exception {
			for (int i = 0; i < 80; i++) {
				GetResponse r = ch.basicGet("user_" + id, true);
				if (r == null) Thread.sleep(250);
				else if (kind.equals(r.getProps().getCorrelationId())) return new JSONObject(new String(r.getBody(), "UTF-8"));
			}
			throw new AssertionError(id + " got no " + kind);
		}

		public void close() throws Exception {
			ch.getConnection().close();
		}
	}
}
