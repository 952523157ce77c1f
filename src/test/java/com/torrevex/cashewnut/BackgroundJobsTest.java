/*
 * Robolectric tests of work the app does off screen, run against a stub server and a second
 * account, a Peer that sends and takes AMQP messages. Each test starts from TestSupport.setUp with
 * a fresh signed-in device user, then sets off one job: a start of CashewService, a push to
 * CashewMessagingService, a token refresh, an incoming message, an idle timeout or a first sync.
 * It then polls the app's stores, shadows or the peer's queue until the expected result shows. The
 * static run counter gives every test its own user names, and tearDown closes the peer after each
 * test.
 */
package com.torrevex.cashewnut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.torrevex.cashewnut.TestSupport.Peer;
import com.torrevex.cashewnut.account.LoginFragment;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.activities.list.ConversationItem;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.activities.list.ScheduledMessageManager;
import com.torrevex.cashewnut.connection.amqp.CashewMessagingService;
import com.torrevex.cashewnut.connection.amqp.CashewService;
import com.torrevex.cashewnut.connection.amqp.FirebaseInstanceIDService;
import com.torrevex.cashewnut.data.AttachmentCleaner;
import com.torrevex.cashewnut.data.MessageStore;
import com.torrevex.cashewnut.data.NotificationSettingsRepository;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.json.JsonUtils;
import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.model.AppSettings;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.OutgoingRequest;

import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.torrevex.aqua.life.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The device is ann, signed in; bob is another account on plain AMQP. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
	/**
	 * Counts the tests run in this JVM and goes into each user id, so the first test uses
	 * "bgj1ann" and "bgj1bob" and no test finds accounts the static StubServer kept from an
	 * earlier one.
	 */
	static int run;
	String ann;
	Peer bob;
	Application app;

	/**
	 * Resets shared test state first, then opens bob's peer connection and signs ann in on the
	 * device; app is the Robolectric application whose shadows every test reads.
	 */
	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		run++;
		bob = new Peer("bgj" + run + "bob");
		ann = "bgj" + run + "ann";
		TestSupport.signedInUser(ann);
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs after every test, passed or failed, so bob's connection does not outlive the test that
	 * opened it.
	 */
	@After
	public void tearDown() throws Exception {
		bob.close();
	}

	/**
	 * TestSupport.waitFor is only relied on to return; the assert afterwards checks the condition
	 * once more, so a wait that ran out fails the test here rather than at a later, less clear
	 * step.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		TestSupport.waitFor(done, 250, 100);
		assertTrue(done.getAsBoolean());
	}

	/**
	 * True once the device's store holds a message carrying this server-side id.
	 */
	static boolean stored(int serverId) {
		return MessageStore.getMessageByServerId(serverId, false) != null;
	}

	/**
	 * Parses a raw delivery the way the app does for the given user and keeps only its text, so
	 * tests compare what that user would read.
	 */
	static String text(JSONObject delivery, String user) {
		return new JsonUtils().parseMessage(delivery.toString(), user).details.text;
	}

	/**
	 * setup() takes MainTabsActivity through create, start and resume; several jobs in these tests
	 * begin when the main screen opens.
	 */
	MainTabsActivity home() {
		return Robolectric.buildActivity(MainTabsActivity.class).setup().get();
	}

	/**
	 * Fakes the mobile network: when on is false the active network is null, as
	 * ConnectivityManager reports with no connection, while the mobile entry still exists in its
	 * disconnected state.
	 */
	void online(boolean on) {
		NetworkInfo n = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, on, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? n : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, n);
	}

	/**
	 * An offline send is stored with status -1; back online, opening the main screen schedules a
	 * job that resends the message, marks it 2, starts the call client and then schedules itself
	 * again.
	 */
	@Test
	public void recurringJobResendsUnsentMessagesAndStartsTheCallClient() throws Exception {
		StubServer.markPaid(ann);
		online(false);
		FullMessage m = OutboundManager.buildMessage(ann, bob.id, "s", "written offline", new HashMap<String, String>(), new OutgoingRequest());
		OutboundManager.getInstance().sendMessage(m);
		// Waiting for status -1 makes sure the offline attempt is over before the network returns,
		// so the delivery bob later sees comes from the job's resend.
		waitFor(() -> MessageStore.getMessage(m.header.id, true).status == -1);
		online(true);
		home();
		// the call client is down (a fresh SinchService): the job starts it
		SinchService calls = Robolectric.setupService(SinchService.class);
		// Routes bindService for SinchService to this instance's binder, so the job binds to the
		// same service that isClientStarted checks.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SinchService.class), calls.onBind(new Intent()));
		// Drops the services started during setup, so the next started service can only come from
		// the job's timer.
		shadowOf(app).clearStartedServices();
		// Runs the main-looper tasks due within 5 s; the job's start is expected inside that
		// window.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		Intent job = shadowOf(app).getNextStartedService();
		assertEquals(CashewService.class.getName(), job.getComponent().getClassName());
		// Runs the job as the system would: create, then startCommand with flags 0 and start id 1.
		Robolectric.buildService(CashewService.class, job).create().startCommand(0, 1);
		assertEquals("written offline", text(bob.takes("cashew_header"), bob.id));
		waitFor(() -> SinchService.isClientStarted(calls) && MessageStore.getMessage(m.header.id, true).status == 2);
		// done, the job asks to run again: it comes back after the back-off
		shadowOf(app).clearStartedServices();
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertEquals(job.getComponent(), shadowOf(app).getNextStartedService().getComponent());
	}

	/**
	 * The first push has no "sync" extra and must leave the message unfetched; the second, with
	 * sync set to "1", makes the app fetch it.
	 */
	@Test
	public void pushWithDataMakesTheAppSync() throws Exception {
		int sid = bob.sends(ann, "while away", new OutgoingRequest());
		// Purging ann's queue removes the live delivery, so the message can only reach the device
		// through a sync.
		bob.ch.queuePurge("user_" + ann);
		Intent push = new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("from", "server").putExtra("gcm.notification.body", "New message");
		Robolectric.buildService(CashewMessagingService.class, push).create().startCommand(0, 1);
		// The fixed sleep gives any sync the wrong push might have started time to store the
		// message before the negative check.
		Thread.sleep(1000);
		assertFalse(stored(sid));
		// putExtra changes the same push Intent, so this start carries the first push's extras
		// plus "sync".
		Robolectric.buildService(CashewMessagingService.class, push.putExtra("sync", "1")).create().startCommand(0, 1);
		waitFor(() -> stored(sid));
		assertEquals("while away", AttachmentCleaner.getMessageBody(MessageStore.getMessageByServerId(sid, false).id));
	}

	/**
	 * Opening the app registers the token and saves it under "FirebaseToken"; after both sides are
	 * cleared, starting FirebaseInstanceIDService must register and save it again.
	 */
	@Test
	public void pushTokenIsRegisteredAndRemembered() throws Exception {
		String token = FirebaseInstanceId.getInstance().getToken();
		SharedPreferences p = app.getSharedPreferences("FirebaseToken", 0);
		home();
		waitFor(() -> token.equals(p.getString("FirebaseToken", null)));
		// The comparison with a one-item list also fails if the same token was registered twice.
		assertEquals(Arrays.asList(token), StubServer.find(ann).pushTokens);
		// commit() writes at once, so the cleared value is in place before the service runs.
		p.edit().clear().commit();
		StubServer.find(ann).pushTokens.clear();
		Robolectric.buildService(FirebaseInstanceIDService.class).create().startCommand(0, 1);
		waitFor(() -> token.equals(p.getString("FirebaseToken", null)));
		assertEquals(Arrays.asList(token), StubServer.find(ann).pushTokens);
	}

	/**
	 * Returns the count from the last badge broadcast, or -1 if none was sent; the loop goes
	 * through broadcasts in the order sent, so later counts replace earlier ones.
	 */
	int badge() {
		int n = -1;
		// a copy: app threads may still be sending broadcasts
		for (Intent i : shadowOf(app).getBroadcastIntents().toArray(new Intent[0]))
			if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) n = i.getIntExtra("badge_count", -1);
		return n;
	}

	/**
	 * With the app on top, two messages leave one notification and a badge of 2, and tapping it
	 * opens the conversation. With another app on top, and then with no task at all, the
	 * notification opens LauncherActivity instead.
	 */
	@Test
	public void newMessageIsNotifiedCountedOnTheBadgeAndOpensItsConversation() throws Exception {
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "some.launcher";
		launcher.activityInfo.name = "some.launcher.BadgeReceiver";
		// Gives the badge broadcast a receiver to resolve to; the badge checks below depend on it.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
		MainTabsActivity tabs = home();
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = tabs.getComponentName();
		// The running-tasks list now reports the main tabs on top, so the app counts as in the
		// foreground.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));
		bob.sends(ann, "first", new OutgoingRequest());
		// bob is no contact of ann's yet: his first message is notified all the same
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).size() == 1);
		// Kept so the wait below can tell the notification for "second" apart by identity: the
		// count stays at 1 while the object changes.
		Notification first = shadowOf(nm).getAllNotifications().get(0);
		bob.sends(ann, "second", new OutgoingRequest());
		// the badge is set before the notification of "second" replaces that of "first"
		waitFor(() -> badge() == 2 && shadowOf(nm).size() == 1 && shadowOf(nm).getAllNotifications().get(0) != first);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals(bob.id, shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertTrue(shadowOf(shown.get(0).contentIntent).isImmutable()); // Android 12+ refuses it otherwise
		Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		ListView list = Robolectric.buildActivity(ConversationViewActivity.class, tap).setup().get().findViewById(R.id.list);
		// The conversation loads in the background; the wait holds until the list has three items,
		// and index 2 must be "second".
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("second", ((ConversationItem) list.getAdapter().getItem(2)).threadInfo.content);
		// the app in the background: the tap goes through the launcher
		top.topActivity = new ComponentName("other.app", "other.app.Main");
		bob.sends(ann, "third", new OutgoingRequest());
		// the notification of "second" stands until that of "third" replaces it
		waitFor(() -> shadowOf(nm).size() == 1 && TestSupport.notified(nm).getComponent().getClassName().equals(LauncherActivity.class.getName()));
		// no task of the app left (closed from the recent apps): notified all the same
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(new ArrayList<ActivityManager.RunningTaskInfo>());
		// Kept so the next wait can see when the notification for "fourth" replaces it.
		Notification third = shadowOf(nm).getAllNotifications().get(0);
		bob.sends(ann, "fourth", new OutgoingRequest());
		waitFor(() -> shadowOf(nm).size() == 1 && shadowOf(nm).getAllNotifications().get(0) != third);
		assertEquals(LauncherActivity.class.getName(), TestSupport.notified(nm).getComponent().getClassName());
	}

	/**
	 * Turns on auto response with a fixed text, then checks that bob receives it, with the prefix
	 * the app adds and marked as an auto response.
	 */
	@Test
	public void autoResponseAnswersAnIncomingMessage() throws Exception {
		StubServer.markPaid(ann);
		AppSettings s = NotificationSettingsRepository.getSettings();
		s.autoResponseEnabled = 1;
		s.autoResponseMessage = "Back at five";
		NotificationSettingsRepository.saveSettings(s);
		home();
		bob.sends(ann, "are you there", new OutgoingRequest());
		JSONObject reply;
		// bob's queue may hold headers that ann did not send; the loop skips them until ann's
		// reply comes.
		do reply = bob.takes("cashew_header");
		while (!reply.getJSONObject("header").getString("from").equals(ann));
		assertEquals("Auto Response Message: Back at five", text(reply, bob.id));
		// marked as an auto response: the other side answers it with none of its own
		assertEquals(FullMessage.TYPE_AUTO_RESPONSE, reply.getJSONObject("header").getInt("type"));
	}

	/**
	 * Settings that make the app lock when idle and not keep the password; an idle app must
	 * restart at the launcher on the login screen.
	 */
	@Test
	public void idleAppRestartsToTheUnlockScreen() throws Exception {
		AppSettings s = NotificationSettingsRepository.getSettings();
		s.hibernateIndex = 1;
		s.loginScreenLock = -1;
		s.rememberPassword = 0;
		NotificationSettingsRepository.saveSettings(s);
		MainTabsActivity tabs = home();
		// Moving the last interaction 61 s into the past makes the app look idle for longer than
		// the limit these settings choose, with no real waiting.
		CashewnutActivity.lastInteractionTime -= 61000;
		waitFor(() -> shadowOf(tabs).peekNextStartedActivity() != null);
		Intent restart = shadowOf(tabs).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), restart.getComponent().getClassName());
		// The restart carries, as EXTRA_INTENT, the screen to go back to after unlocking.
		assertTrue(restart.hasExtra(Intent.EXTRA_INTENT));
		LauncherActivity l = Robolectric.buildActivity(LauncherActivity.class, restart).setup().get();
		assertTrue(l.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof LoginFragment);
		ReflectionHelpers.setStaticField(ScheduledMessageManager.class, "settingValue", -1); // no idle lock for the tests that follow
	}

	/**
	 * A group bob made with ann as member and a message whose live delivery is purged can only
	 * reach the device through the first sync, which opening the main screen starts.
	 */
	@Test
	public void firstSyncAfterSignInRestoresMessagesAndGroups() throws Exception {
		// bob sends command 7 to create group "Crew", type 2, with ann as member; the server's
		// answer carries the new group's id.
		String gid = bob.takes(bob.send("{\"cmd\":\"7\",\"data\":{\"type\":2,\"name\":\"Crew\",\"members\":[\"" + ann + "\"]}}")).getJSONObject("group").getString("group_id");
		int sid = bob.sends(ann, "kept for you", new OutgoingRequest());
		// Purging ann's queue leaves the sync as the only way the message can arrive.
		bob.ch.queuePurge("user_" + ann);
		home();
		waitFor(() -> stored(sid) && "Crew".equals(GroupDao.getInstance().getGroup(gid, true).name));
		assertEquals("kept for you", AttachmentCleaner.getMessageBody(MessageStore.getMessageByServerId(sid, false).id));
		assertEquals("Crew", GroupDao.getInstance().getGroup(gid, true).name);
	}
}
