/*
 * Drives the conversation screen end to end under Robolectric: a device user ann is signed in
 * against a stub server, while bob (and sometimes lio) talk plain AMQP through TestSupport.Peer.
 * Each test opens ConversationViewActivity with the intents other screens build, then checks rows,
 * status icons, dialogs and the JSON that bob's side takes. Static helpers build intents, read
 * list rows, long-press, tap dialog items and confirm. Delivery arrives asynchronously, so results
 * are awaited with waitFor rather than read at once. setUp makes fresh accounts for every test
 * from the shared run counter, and tearDown closes bob's connection.
 */
package com.torrevex.cashewnut;

import static com.torrevex.cashewnut.TestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.torrevex.cashewnut.account.ChatsFragment;
import com.torrevex.cashewnut.activities.ContactTabsActivity;
import com.torrevex.cashewnut.activities.ContactsFragment;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.activities.MessagesDetailsActivity;
import com.torrevex.cashewnut.activities.list.ConversationItem;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.activities.list.NewMessageActivity;
import com.torrevex.cashewnut.activities.list.ScheduledMessageManager;
import com.torrevex.cashewnut.audiocall.CallScreenActivity;
import com.torrevex.cashewnut.connection.amqp.AmqpClient;
import com.torrevex.cashewnut.data.MessageStore;
import com.torrevex.cashewnut.data.NotificationSettingsRepository;
import com.torrevex.cashewnut.data.store.CallNotifier;
import com.torrevex.cashewnut.data.store.CallStore;
import com.torrevex.cashewnut.data.store.ContactStore;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.json.JsonUtils;
import com.torrevex.cashewnut.model.AppSettings;
import com.torrevex.cashewnut.model.MessageHeader;
import com.torrevex.cashewnut.model.OutgoingRequest;
import com.torrevex.cashewnut.videocall.VideoCallScreenActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.torrevex.aqua.life.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubserver.StubServer;

/** The device is ann (signed in, connected); bob is another account, on plain AMQP as his app would be. */
@RunWith(RobolectricTestRunner.class)
public class ConversationJobsTest {
	/**
	 * Static so it survives JUnit's new instance per test; it is incremented before use, so the
	 * first test's names start with "cv1".
	 */
	static int run;
	/**
	 * Built from the same run number as bob's prefix; for example, run 3 gives bob "cv3bob" and
	 * ann "cv3ann".
	 */
	String ann;
	TestSupport.Peer bob;

	@Before
	public void setUp() throws Exception {
		// users signs in prefix + "ann", so the string assigned to ann on the next line must match
		// it exactly.
		bob = users("cv" + ++run);
		ann = "cv" + run + "ann";
	}

	@After
	public void tearDown() throws Exception {
		// detailsShowWhoReadAndAcknowledged swaps bob for a new peer and closes the old one
		// itself, so only the current bob is closed here.
		bob.close();
	}

	/** bob on AMQP, then prefix+"ann" signed in on the device and connected, with bob among her contacts. */
	static TestSupport.Peer users(String prefix) throws Exception {
		// Resets the shared test environment first; bob's peer is then made before ann signs in,
		// so his account exists when he is added as her contact.
		TestSupport.setUp();
		TestSupport.Peer bob = new TestSupport.Peer(prefix + "bob");
		TestSupport.signedInUser(prefix + "ann");
		// Adds bob under his ID, passed twice, with an email built from that ID, so the contact
		// pickers and chat title can show it.
		ContactStore.getInstance().insertContact(bob.id, bob.id, "", bob.id + "@test.org");
		// Makes the device's AMQP client check its connection before any test body sends or waits
		// on messages.
		AmqpClient.checkConnection();
		// storage has moved
		ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
		return bob;
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The two numbers are handed to TestSupport.waitFor as they stand; the assertion
		// afterwards makes a wait that ran out fail here, instead of letting the test go on
		// against a stale screen.
		TestSupport.waitFor(done, 150, 100);
		assertTrue(done.getAsBoolean());
	}

	/** The chat with peer as NewMessageActivity and ContactsFragment open it. */
	static Intent chat(String me, String peer) {
		// The threadId joins both IDs with a comma, smaller first by String.compareTo, so either
		// side computes the same thread. For example, "cv1ann" and "cv1bob" give "cv1ann,cv1bob".
		return new Intent(RuntimeEnvironment.getApplication(), ConversationViewActivity.class).putExtra("from", me).putExtra("to", peer)
				.putExtra("threadId", me.compareTo(peer) < 0 ? me + "," + peer : peer + "," + me).putExtra("groupId", "").putExtra("type", 0);
	}

	static ConversationViewActivity open(Intent i) {
		// setup() takes the activity through create, start and resume. Idling the main looper then
		// runs work it posted, so the list is filled when open returns.
		ConversationViewActivity a = Robolectric.buildActivity(ConversationViewActivity.class, i).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	static ListView list(Activity a) {
		return a.findViewById(R.id.list);
	}

	static View last(ListView l) {
		// Uses the last adapter position, which in these chats holds the newest message; header
		// rows sit before it.
		return row(l, l.getAdapter().getCount() - 1);
	}

	static String text(View row) {
		return ((TextView) row.findViewById(R.id.text)).getText().toString();
	}

	/** The texts of the message rows, oldest first (date headers and the loading row left out). */
	static List<String> texts(ListView l) {
		List<String> t = new ArrayList<>();
		// Reads each position through row and keeps it only when the bubble is visible. For
		// example, the 22 adapter rows of a 20-message page yield 20 texts.
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (row(l, i).findViewById(R.id.bubble).getVisibility() == View.VISIBLE) t.add(text(row(l, i)));
		return t;
	}

	static int icon(View row, int id) {
		ImageView v = row.findViewById(id);
		// Gives the resource ID that Robolectric recorded for the drawable, or 0 when the view has
		// none, so the result can be compared with R.drawable constants.
		return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	static void type(Activity a, String text) {
		((EditText) a.findViewById(R.id.message)).setText(text);
		// Idling after the click lets the row posted by send appear, so callers can read last(l)
		// straight after type returns.
		a.findViewById(R.id.send).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Long-presses the rows; the contextual bar's menu. */
	static ActionMode select(ConversationViewActivity a, int... rows) {
		ListView l = list(a);
		// Calls the long-click listener directly with a null view. Positions are adapter
		// positions, so they count header rows. In resendFailedDeleteOneThenTheRest, position 0 is
		// the date header, 1 is "one" and 3 is "three". Pressing 1 and 2 selects both rows.
		for (int r : rows) l.getOnItemLongClickListener().onItemLongClick(l, null, r, 0);
		// Reads the activity's private actionMode field, which holds the contextual mode the
		// long-presses opened, so callers can drive its menu.
		return ReflectionHelpers.getField(a, "actionMode");
	}

	/** Taps an item of the dialog list on screen. */
	static void choose(int item) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, 0);
	}

	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the positive button posted, such as a delete, before the caller inspects
		// the list or the finishing state.
		ShadowLooper.idleMainLooper();
	}

	/** The next new message from sender that p's app receives (status pushes skipped). */
	static JSONObject from(TestSupport.Peer p, String sender) throws Exception {
		while (true) {
			// Each takes consumes one header. Headers from other senders, and those with a
			// non-empty event (status pushes), are dropped, and the loop goes on to the next.
			JSONObject o = p.takes("cashew_header");
			if (o.getJSONObject("header").getString("from").equals(sender) && o.getJSONObject("header").optString("event").isEmpty()) return o;
		}
	}

	static String body(JSONObject message, TestSupport.Peer p) throws Exception {
		// Decodes the raw message as p's app would, so assertions compare the text bob actually
		// gets rather than the wire form.
		return new JsonUtils().parseMessage(message.toString(), p.id).details.text;
	}

	void status(int serverId, String states) throws Exception {
		status(bob, serverId, states);
	}

	static void status(TestSupport.Peer p, int serverId, String states) throws Exception {
		// For example, serverId 12 and states "\"ack\":\"1\"" give
		// {"cmd":"4","data":{"12":{"status":{"ack":"1"}}}}. The states string is pasted in raw, so
		// it must already be valid JSON members.
		p.send("{\"cmd\":\"4\",\"data\":{\"" + serverId + "\":{\"status\":{" + states + "}}}}");
	}

	/** bob makes a group with ann and these others; ann's device learns of it. */
	String group(String... others) throws Exception {
		// ann is appended after the others, so group() with no arguments yields the member list
		// [ann].
		String members = new JSONArray(asList(others)).put(ann).toString();
		// bob sends a cmd 7, type 2 request and passes the value send returns to takes to get the
		// reply, then reads the new group's ID from it.
		String gid = bob.takes(bob.send("{\"cmd\":\"7\",\"data\":{\"type\":2,\"name\":\"Team\",\"members\":" + members + "}}"))
				.getJSONObject("group").getString("group_id");
		// The device learns of the group asynchronously, so this waits until ann's group store
		// returns it under the name "Team".
		waitFor(() -> "Team".equals(GroupDao.getInstance().getGroup(gid, true).name));
		return gid;
	}

	/** The group chat as GroupsFragment opens it. */
	static Intent groupChat(String me, String gid) {
		// Unlike chat, this passes an empty "to", uses the group ID as both threadId and groupId,
		// and adds no type extra.
		return new Intent(RuntimeEnvironment.getApplication(), ConversationViewActivity.class).putExtra("from", me).putExtra("to", "")
				.putExtra("threadId", gid).putExtra("groupId", gid);
	}

	/** Taps the contact row showing this Cashew ID. */
	static void tap(ListView l, String id) {
		// Clicks every row whose ID text matches. With IDs unique in the list, that is one tap,
		// which starts the chat activity.
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (((TextView) row(l, i).findViewById(R.id.cashewnutid)).getText().toString().equals(id)) l.performItemClick(null, i, 0);
	}

	static ListView contacts(ContactTabsActivity tabs) {
		// Returns the list of the first attached ContactsFragment, or null if the tabs hold none.
		for (Fragment f : tabs.getSupportFragmentManager().getFragments())
			if (f instanceof ContactsFragment) return f.getView().findViewById(R.id.list);
		return null;
	}

	@Test
	public void openFromChatListLoadsOlderPagesAndSendsReadReceipts() throws Exception {
		// Opening the main tabs first means the chat list exists when bob's messages land and can
		// show their thread.
		MainTabsActivity tabs = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
		// Sends 25 messages, more than one page: opening the chat shows only the newest 20, which
		// are sent.subList(5, 25).
		for (int i = 0; i < 25; i++) bob.sends(ann, "m" + i, new OutgoingRequest());
		waitFor(() -> CallStore.getInstance().getUnreadCount(ann) == 25);
		ListView c = chatList(tabs);
		waitFor(() -> c.getAdapter().getCount() == 1);
		c.performItemClick(null, 0, 0);
		// The chat list starts the conversation for a result, so its intent is taken from that
		// queue rather than from getNextStartedActivity.
		ConversationViewActivity a = open(shadowOf(tabs).getNextStartedActivityForResult().intent);
		ListView l = list(a);
		List<String> sent = new ArrayList<>();
		for (int i = 0; i < 25; i++) sent.add("m" + i);
		assertEquals(sent.subList(5, 25), texts(l)); // the newest 20 under the loading row and a date header
		// The 22 rows are 20 messages plus the loading row and a date header. Reading the page
		// marks 20 of the 25 as read, which leaves 5 unread and sends bob a receipt with read set
		// to 1.
		assertEquals(22, l.getAdapter().getCount());
		assertEquals(5, CallStore.getInstance().getUnreadCount(ann));
		assertEquals(1, bob.takes("cashew_header").getJSONArray("recipients").getJSONObject(0).getInt("read"));

		// The list is populated, scrolled to position 0 and populated again. Reporting scroll
		// state 0 (idle) then loads the older page, after which all 25 are shown and none stay
		// unread.
		shadowOf(l).populateItems();
		l.setSelection(0);
		shadowOf(l).populateItems();
		a.onScrollStateChanged(l, 0);
		assertEquals(sent, texts(l));
		assertEquals(0, CallStore.getInstance().getUnreadCount(ann));
	}

	@Test
	public void opensFromNewMessageContactPickerAndNotification() throws Exception {
		bob.sends(ann, "hello ann", new OutgoingRequest());
		NotificationManager nms = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.NOTIFICATION_SERVICE);
		// the unread count is set before the notification, which goes through the launcher
		waitFor(() -> CallStore.getInstance().getUnreadCount(ann) == 1 && shadowOf(nms).size() == 1);
		List<Intent> opened = new ArrayList<>();
		NewMessageActivity nm = Robolectric.buildActivity(NewMessageActivity.class).setup().get();
		// Two of the three entry points are tapped here: the new-message picker and the contacts
		// tab. The notification is added below.
		tap(list(nm), bob.id);
		opened.add(shadowOf(nm).getNextStartedActivity());
		ContactTabsActivity ct = Robolectric.buildActivity(ContactTabsActivity.class).setup().get();
		tap(contacts(ct), bob.id);
		opened.add(shadowOf(ct).getNextStartedActivity());
		// Fakes the running-task list so MainTabsActivity is on top. The wait below then expects
		// the single notification for bob's second message to target ConversationViewActivity.
		ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
		front.topActivity = new ComponentName(ct, MainTabsActivity.class);
		shadowOf((ActivityManager) ct.getSystemService(Activity.ACTIVITY_SERVICE)).setTasks(asList(front));
		bob.sends(ann, "are you there", new OutgoingRequest());
		waitFor(() -> shadowOf(nms).size() == 1 && TestSupport.notified(nms).getComponent().getClassName().equals(ConversationViewActivity.class.getName()));
		opened.add(TestSupport.notified(nms));
		// Every entry point must open the same one-to-one chat, titled with bob's ID and holding
		// both of his messages in order.
		for (Intent i : opened) {
			ConversationViewActivity a = open(i);
			assertEquals(bob.id, ((TextView) a.findViewById(R.id.title)).getText().toString());
			assertEquals(asList("hello ann", "are you there"), texts(list(a)));
		}
	}

	@Test
	public void textToContactShowsAtOnceAndFollowsDeliveryAndReading() throws Exception {
		// ann has not paid yet. The row appears at once, then turns to the red restricted icon,
		// and a toast asks her to activate a subscription.
		ConversationViewActivity a = open(chat(ann, bob.id));
		ListView l = list(a);
		type(a, "hello bob");
		assertEquals("hello bob", text(last(l)));
		waitFor(() -> icon(last(l), R.id.status) == R.drawable.ic_restricted_red_24dp);
		assertEquals(a.getString(R.string.compose_activate_subscription), ShadowToast.getTextOfLatestToast());

		// Once paid, a send goes out. The icon then follows delivery: ic_done when sent,
		// ic_done_all after bob's ack, and a non-null color filter after his read.
		StubServer.markPaid(ann);
		type(a, "hello again");
		waitFor(() -> text(last(l)).equals("hello again"));
		JSONObject got = from(bob, ann);
		assertEquals("hello again", body(got, bob));
		waitFor(() -> icon(last(l), R.id.status) == R.drawable.ic_done_black_24dp);
		int sid = got.getJSONObject("header").getInt("id");
		status(sid, "\"ack\":\"1\"");
		waitFor(() -> icon(last(l), R.id.status) == R.drawable.ic_done_all_black_24dp);
		assertNull(((ImageView) last(l).findViewById(R.id.status)).getColorFilter());
		status(sid, "\"read\":\"1\"");
		waitFor(() -> ((ImageView) last(l).findViewById(R.id.status)).getColorFilter() != null);
	}

	@Test
	public void textToGroupReachesItsMembers() throws Exception {
		// Marked paid first, because an unpaid send would fail with the restricted icon, as in the
		// one-to-one test.
		StubServer.markPaid(ann);
		String gid = group();
		ConversationViewActivity a = open(groupChat(ann, gid));
		assertEquals("Team", ((TextView) a.findViewById(R.id.title)).getText().toString());
		// A member of the group sees the composer; formerGroupMemberCannotWriteOrCall checks the
		// opposite.
		assertEquals(View.VISIBLE, a.findViewById(R.id.composer).getVisibility());
		type(a, "hi team");
		waitFor(() -> texts(list(a)).contains("hi team"));
		JSONObject got = from(bob, ann);
		// A group message carries the group's ID in its header, which is how bob's side can tell
		// it from a direct message.
		assertEquals(gid, got.getJSONObject("header").getString("group_id"));
		assertEquals("hi team", body(got, bob));
	}

	@Test
	public void receivesMessageWhileOpenAndMarksItRead() throws Exception {
		ConversationViewActivity a = open(chat(ann, bob.id));
		// sends returns the server ID, which the read receipt bob takes next must carry.
		int sid = bob.sends(ann, "live one", new OutgoingRequest());
		waitFor(() -> texts(list(a)).equals(asList("live one")));
		assertEquals(0, CallStore.getInstance().getUnreadCount(ann));
		JSONObject read = bob.takes("cashew_header");
		assertEquals(sid, read.getJSONObject("header").getInt("id"));
		assertEquals(1, read.getJSONArray("recipients").getJSONObject(0).getInt("read"));
	}

	/** Picks the schedule dialog's time (whole minutes). */
	static long schedule(ConversationViewActivity a, int minutes) {
		// Opens the schedule dialog, switches scheduling on and sets the date and time to now plus
		// minutes.
		shadowOf(a).clickMenuItem(R.id.schedule);
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		((SwitchCompat) d.findViewById(R.id.schedule)).setChecked(true);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutes);
		// Seconds are zeroed because the pickers hold whole minutes. For example, 10:03:41 plus 2
		// minutes becomes 10:05:00, and dividing by 1000 also drops the milliseconds, so the
		// result matches the header's scheduled_time / 1000.
		c.set(Calendar.SECOND, 0);
		((DatePicker) d.findViewById(R.id.date_picker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		TimePicker tp = d.findViewById(R.id.time_picker);
		tp.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		tp.setCurrentMinute(c.get(Calendar.MINUTE));
		d.findViewById(R.id.dialogButtonOK).performClick();
		// The dialog closes even for a past time; scheduleTimeInThePastIsRefused relies on that
		// and reads the toast instead.
		assertFalse(d.isShowing());
		return c.getTimeInMillis() / 1000;
	}

	@Test
	public void scheduledMessagesWaitForTheirTime() throws Exception {
		StubServer.markPaid(ann);
		ConversationViewActivity a = open(chat(ann, bob.id));
		ListView l = list(a);
		long at = schedule(a, 2);
		type(a, "later");
		// The header carries scheduled_time in milliseconds. The row shows right away with the
		// schedule icon instead of a delivery state.
		assertEquals(at, from(bob, ann).getJSONObject("header").getLong("scheduled_time") / 1000);
		waitFor(() -> texts(l).equals(asList("later")));
		assertEquals(R.drawable.ic_schedule_black_24dp, icon(last(l), R.id.status));

		OutgoingRequest r = new OutgoingRequest();
		// bob's message is due 3 s ahead. After 1 s the list must still hold only ann's row.
		r.scheduledTime = System.currentTimeMillis() + 3000;
		bob.sends(ann, "bob later", r);
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		assertEquals(asList("later"), texts(l));
		Thread.sleep(2500);
		// After 3.5 s in all, the poll task class is loaded by name and built with the
		// scheduled-message manager and ann. Running it once is what brings bob's now-due message
		// into the list.
		ReflectionHelpers.callConstructor(Class.forName("com.torrevex.cashewnut.activities.list.MessageStatusPollTask").asSubclass(Runnable.class),
				ClassParameter.from(ScheduledMessageManager.class, ScheduledMessageManager.getInstance()), ClassParameter.from(String.class, ann)).run();
		waitFor(() -> texts(l).equals(asList("later", "bob later")));
	}

	@Test
	public void scheduleTimeInThePastIsRefused() throws Exception {
		StubServer.markPaid(ann);
		ConversationViewActivity a = open(chat(ann, bob.id));
		// A time 2 minutes back yields the future-time toast and no schedule, so "now" is sent at
		// once with scheduled_time -1.
		schedule(a, -2);
		assertEquals(a.getString(R.string.compose_future_time_for_message), ShadowToast.getTextOfLatestToast());
		type(a, "now");
		assertEquals(-1, from(bob, ann).getJSONObject("header").getLong("scheduled_time"));
	}

	@Test
	public void resendFailedDeleteOneThenTheRest() throws Exception {
		bob.sends(ann, "one", new OutgoingRequest());
		bob.sends(ann, "two", new OutgoingRequest());
		waitFor(() -> CallStore.getInstance().getUnreadCount(ann) == 2);
		ConversationViewActivity a = open(chat(ann, bob.id));
		ListView l = list(a);
		type(a, "three");
		// "three" fails while ann is unpaid. After she is marked paid, resending it from the
		// contextual menu reaches bob and the icon turns to ic_done.
		waitFor(() -> icon(last(l), R.id.status) == R.drawable.ic_restricted_red_24dp);
		StubServer.markPaid(ann);
		select(a, 3).getMenu().performIdentifierAction(R.id.resend, 0);
		assertEquals("three", body(from(bob, ann), bob));
		waitFor(() -> icon(last(l), R.id.status) == R.drawable.ic_done_black_24dp);

		// Deleting "one" at position 1 leaves "two" and "three", which then sit at positions 1 and
		// 2.
		select(a, 1).getMenu().performIdentifierAction(R.id.delete, 0);
		confirm();
		assertEquals(asList("two", "three"), texts(l));
		select(a, 1, 2).getMenu().performIdentifierAction(R.id.delete, 0);
		confirm();
		// Removing the last messages finishes the activity with result code 100, delete_item set
		// and the threadId, so the caller learns which thread emptied. Reopening the chat shows no
		// rows.
		assertTrue(a.isFinishing());
		assertEquals(100, shadowOf(a).getResultCode());
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("delete_item", false));
		assertEquals(chat(ann, bob.id).getStringExtra("threadId"), shadowOf(a).getResultIntent().getStringExtra("threadId"));
		assertEquals(asList(), texts(list(open(chat(ann, bob.id)))));
	}

	@Test
	public void deletingAFailedMessageDoesNotSendIt() throws Exception {
		ConversationViewActivity a = open(chat(ann, bob.id));
		ListView l = list(a);
		type(a, "never");
		waitFor(() -> icon(last(l), R.id.status) == R.drawable.ic_restricted_red_24dp);
		StubServer.markPaid(ann);
		// Paying after the failure and then deleting the failed row leaves the chat empty and
		// finishing; the reopened chat confirms nothing was kept.
		select(a, 1).getMenu().performIdentifierAction(R.id.delete, 0);
		confirm();
		assertTrue(a.isFinishing());
		assertEquals(asList(), texts(list(open(chat(ann, bob.id)))));
	}

	/** Rows of one time sort as equal, so a sort keeps their order. */
	@Test
	public void rowsOfTheSameTimeKeepTheirOrder() {
		List<ConversationItem> rows = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			rows.add(new ConversationItem());
			rows.get(i).threadInfo = new MessageHeader();
			rows.get(i).threadInfo.timestamp = 5;
		}
		List<ConversationItem> sorted = new ArrayList<>(rows);
		// Collections.sort is a stable merge sort, so two rows whose compareTo gives 0 stay in
		// their original order, which the list equality checks.
		Collections.sort(sorted);
		assertEquals(rows, sorted);
	}

	/** The Cashew IDs the details list shows. */
	static List<String> ids(MessagesDetailsActivity d, int listView) {
		ListView members = d.findViewById(listView);
		List<String> ids = new ArrayList<>();
		// Reads each row's textView, which holds the member's ID.
		for (int i = 0; i < members.getAdapter().getCount(); i++) ids.add(((TextView) row(members, i).findViewById(R.id.textView)).getText().toString());
		return ids;
	}

	@Test
	public void detailsShowWhoReadAndAcknowledged() throws Exception {
		// lio, a third member, is made before ann signs in again on the device
		TestSupport.Peer lio = new TestSupport.Peer("cv" + run + "lio");
		// Closes the first bob and makes new accounts with prefix "cv" + run + "d". For example,
		// run 7 gives "cv7dbob" and "cv7dann", while lio keeps "cv7lio".
		bob.close();
		bob = users("cv" + run + "d");
		ann = "cv" + run + "dann";
		StubServer.markPaid(ann);
		AppSettings s = NotificationSettingsRepository.getSettings();
		// With acknowledgement set to 1, the group message asks members to acknowledge, so their
		// acks are recorded.
		s.acknowledgement = 1;
		NotificationSettingsRepository.saveSettings(s);
		ConversationViewActivity a = open(groupChat(ann, group(lio.id)));
		type(a, "please confirm");
		int sid = from(bob, ann).getJSONObject("header").getInt("id");
		ListView l = list(a);
		waitFor(() -> texts(l).contains("please confirm"));
		// Turns the text's index among messages into an adapter position by adding the count of
		// non-message rows. For example, 2 adapter rows and 1 message at index 0 give position 1;
		// this holds while all header rows come before the messages.
		select(a, texts(l).indexOf("please confirm") + l.getAdapter().getCount() - texts(l).size()).getMenu().performIdentifierAction(R.id.info, 0);
		Intent info = shadowOf(a).getNextStartedActivity();
		// messageId is the local ID; MessageStore and CallNotifier are looked up with it, while
		// sid is the server's.
		int id = info.getIntExtra("messageId", 0);
		// lio acknowledges, nobody has read
		status(lio, sid, "\"ack\":\"1\"");
		// Waits for both the local message to hold the server ID and some member to reach
		// deliveryState 1, so the details screen has data to show.
		waitFor(() -> MessageStore.getMessage(id, true).serverId == sid && CallNotifier.getInstance().getMembers(id).stream().anyMatch(m -> m.deliveryState == 1));
		MessagesDetailsActivity d = Robolectric.buildActivity(MessagesDetailsActivity.class, info).setup().get();
		// Before anyone reads, the read card is hidden and listView2 lists only lio, the one who
		// acknowledged.
		assertEquals(View.GONE, d.findViewById(R.id.readCardView).getVisibility());
		assertEquals(asList(lio.id), ids(d, R.id.listView2));
		// bob acks and reads in one push. A freshly built details screen then shows bob in the
		// read list and both members in listView2.
		status(sid, "\"ack\":\"1\",\"read\":\"1\"");
		waitFor(() -> CallNotifier.getInstance().getMembers(id).stream().anyMatch(m -> m.readState == 1));
		d = Robolectric.buildActivity(MessagesDetailsActivity.class, info).setup().get();
		assertEquals("" + sid, ((TextView) d.findViewById(R.id.serverId)).getText().toString());
		assertEquals(asList(bob.id), ids(d, R.id.listView1));
		assertEquals(new HashSet<>(asList(bob.id, lio.id)), new HashSet<>(ids(d, R.id.listView2)));
		lio.close();
	}

	@Test
	public void searchByDateRangeKeepsUnscheduledMessagesHidden() throws Exception {
		bob.sends(ann, "today", new OutgoingRequest());
		OutgoingRequest r = new OutgoingRequest();
		// "not yet" is due 10 minutes out, so although dated today it is not shown before its
		// time.
		r.scheduledTime = System.currentTimeMillis() + 600000;
		bob.sends(ann, "not yet", r);
		Thread.sleep(1000);
		ConversationViewActivity a = open(chat(ann, bob.id));
		ListView l = list(a);
		Toolbar bar = a.findViewById(R.id.toolbar);
		// Searches twice: first yesterday to yesterday, then today to today. Only the second
		// search's result, "today", is checked; the unscheduled message stays hidden.
		for (int back : new int[] {1, 0}) {
			shadowOf(a).clickMenuItem(R.id.search_date);
			android.app.Dialog d = ShadowDialog.getLatestDialog();
			// The To tab's first child is its label, checked as the literal text "To".
			assertEquals("To", ((TextView) ((ViewGroup) d.findViewById(R.id.to_tab)).getChildAt(0)).getText().toString());
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, -back);
			for (int id : new int[] {R.id.from_date, R.id.to_date})
				((DatePicker) d.findViewById(id)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			d.findViewById(R.id.dialogButtonOK).performClick();
			// The sleep gives the search time to finish before the looper is idled.
			Thread.sleep(1000);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(asList("today"), texts(l));
		assertEquals(a.getString(R.string.search), bar.getSubtitle());
		// Back first leaves search mode, clearing the subtitle, instead of finishing the activity;
		// the list still shows "today".
		a.onBackPressed();
		assertFalse(a.isFinishing());
		assertNull(bar.getSubtitle());
		assertEquals(asList("today"), texts(l));
	}

	@Test
	public void restrictedMessagesUnlockRevealAndFollowSettings() throws Exception {
		OutgoingRequest locked = new OutgoingRequest(), expiring = new OutgoingRequest();
		// Both use restriction "3", so their rows show placeholder labels instead of the text;
		// locked also asks for an ack, and expiring carries expiry "5".
		locked.restriction = expiring.restriction = "3";
		locked.ackRequest = "1";
		expiring.expiryTime = "5";
		int s1 = bob.sends(ann, "secret", locked), s2 = bob.sends(ann, "fleeting", expiring);
		waitFor(() -> CallStore.getInstance().getUnreadCount(ann) == 2);
		ConversationViewActivity a = open(chat(ann, bob.id));
		ListView l = list(a);
		assertEquals(asList(OutgoingRequest.REQUEST_LABEL, a.getString(R.string.expiry)), texts(l));
		// Position 0 is the date header. Tapping the locked row shows its text in a dialog, and
		// tapping the expiring row reveals it in place; the receipts then come to bob in order, s1
		// before s2.
		l.performItemClick(null, 1, 0);
		assertEquals("secret", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		confirm();
		l.performItemClick(null, 2, 0);
		waitFor(() -> texts(l).equals(asList("secret", "fleeting")));
		for (int sid : new int[] {s1, s2}) {
			JSONObject st = bob.takes("cashew_header");
			assertEquals(sid, st.getJSONObject("header").getInt("id"));
			assertEquals(1, st.getJSONArray("recipients").getJSONObject(0).getInt("read"));
		}

		StubServer.markPaid(ann);
		AppSettings s = NotificationSettingsRepository.getSettings();
		// These settings are copied into each sent header: priority 0, restriction 3, acknowledge
		// 1 and expiry 10, which join to "0 3 1 10".
		s.priority = 0;
		s.expiryEnabled = 1;
		s.expiryMinutes = 10;
		s.restriction = 3;
		s.acknowledgement = 1;
		NotificationSettingsRepository.saveSettings(s);
		type(a, "handle with care");
		JSONObject h = from(bob, ann).getJSONObject("header");
		assertEquals("0 3 1 10", h.getInt("priority") + " " + h.getInt("restriction") + " " + h.getInt("acknowledge") + " " + h.getInt("expiry"));
		waitFor(() -> text(last(l)).equals("handle with care"));
		// With priority 0 the sent row shows the red restricted drawable in its priority icon.
		assertEquals(R.drawable.ic_restricted_red_24dp, icon(last(l), R.id.priority));
	}

	@Test
	public void callsStartFromTheConversation() throws Exception {
		ConversationViewActivity a = open(chat(ann, bob.id));
		for (Class<?> screen : new Class<?>[] {CallScreenActivity.class, VideoCallScreenActivity.class}) {
			shadowOf(a).clickMenuItem(R.id.call);
			// Item 0 of the call chooser opens the voice screen and item 1 the video screen. The
			// activity's call binder resolves the intent's CALL_ID to a call whose remote user is
			// bob.
			choose(screen == CallScreenActivity.class ? 0 : 1);
			Intent call = shadowOf(a).getNextStartedActivity();
			assertEquals(screen.getName(), call.getComponent().getClassName());
			assertEquals(bob.id, a.sinchBinder.getCall(call.getStringExtra("CALL_ID")).getRemoteUserId());
		}
	}

	@Test
	public void formerGroupMemberCannotWriteOrCall() throws Exception {
		String gid = group();
		ConversationViewActivity a = open(groupChat(ann, gid));
		// bob sends a group command of type 10 naming ann. After it, the device hides the composer
		// and shows the not-a-member layout.
		bob.send("{\"cmd\":\"7\",\"data\":{\"type\":10,\"group_id\":\"" + gid + "\",\"members\":[\"" + ann + "\"]}}");
		waitFor(() -> a.findViewById(R.id.composer).getVisibility() != View.VISIBLE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.not_a_member_layout).getVisibility());
		shadowOf(a).clickMenuItem(R.id.call);
		// The chooser still appears, but picking voice starts no activity for someone no longer in
		// the group.
		choose(0);
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
