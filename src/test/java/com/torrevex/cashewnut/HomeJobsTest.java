/*
 * Robolectric tests that drive the home screens in-process against a stub server: the main tabs,
 * the chat list, the contacts and people tabs, the share picker, New message, Tips and About. Each
 * test signs users in through TestSupport, builds activities, lets Peer objects send messages or
 * group commands, then checks list rows, started intents, dialogs and toasts. Messages arrive off
 * the main thread, so tests poll with waitFor before asserting. The EventBus, CallStore, GroupDao
 * and ContactStore singletons and shared preferences are read and written directly. The static
 * helpers below build screens, open row context menus, confirm dialogs and pop the next started
 * intent.
 */
package com.torrevex.cashewnut;

import static com.torrevex.cashewnut.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrevex.cashewnut.TestSupport.Peer;
import com.torrevex.cashewnut.account.ChatsFragment;
import com.torrevex.cashewnut.account.ContactsFragment;
import com.torrevex.cashewnut.account.LoginFragment;
import com.torrevex.cashewnut.activities.*;
import com.torrevex.cashewnut.activities.list.*;
import com.torrevex.cashewnut.connection.amqp.AmqpClient;
import com.torrevex.cashewnut.contacts.ui.SingleContactSearch;
import com.torrevex.cashewnut.data.MessageStore;
import com.torrevex.cashewnut.data.store.*;
import com.torrevex.cashewnut.fragments.PeopleFragment;
import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.model.*;
import com.torrevex.cashewnut.protocol.GroupMessageBuilder;
import com.torrevex.cashewnut.util.EventBus;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import net.torrevex.aqua.life.R;

import org.json.JSONArray;
import org.json.JSONObject;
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

import stubserver.StubServer;

/** Home (issue 8): main tabs, chat list, contacts and people tabs, the contact picker, New message, Tips and About. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	/**
	 * JUnit runs this before every test method, so each test starts from whatever
	 * TestSupport.setUp prepares.
	 */
	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
	}

	/**
	 * Polls through TestSupport.waitFor and then checks the condition once more itself.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		TestSupport.waitFor(done, 800, 10);
		// If the poll gives up while the condition is still false, the test fails here and not at
		// a later, less clear assertion.
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Builds a fresh MainTabsActivity each call; a second call gives a new instance and leaves
	 * views taken from the first one attached to the first activity.
	 */
	static MainTabsActivity home() {
		// The permission is granted before the activity is built, so it is already held when the
		// activity is created.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		MainTabsActivity a = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
		// Runs work posted during create and resume, so lists and headers are filled before the
		// caller reads them.
		ShadowLooper.idleMainLooper();
		return a;
	}

	/**
	 * Gives the resource id the row's image drawable was made from, so tests can compare it with
	 * R.drawable constants; the view must be an ImageView.
	 */
	static int image(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Send options as the app's sender leaves them: not scheduled (-1). */
	static OutgoingRequest req(String priority) {
		OutgoingRequest r = new OutgoingRequest();
		// In the chat list test, priority "3" shows priority_gray and "0" shows priority_red.
		r.priority = priority;
		r.scheduledTime = -1;
		return r;
	}

	/**
	 * Idles first so starts posted to the main looper are recorded; each call pops one intent, so
	 * two calls return two different starts, or null once none remain.
	 */
	static Intent next(Activity a) {
		ShadowLooper.idleMainLooper();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void mainTabsShowTheUserAndTheDrawerLeadsOn() throws Exception {
		TestSupport.signedInUser("tabsann");
		// 24 launches so far
		RuntimeEnvironment.getApplication().getSharedPreferences("AppLaunchCount", 0).edit().putInt("AppLaunchCount", 24).commit();
		// The count stands at 24 here, and no dialog must appear on this launch.
		MainTabsActivity a = home();
		assertNull(ShadowDialog.getLatestDialog());
		TabLayout tabs = a.findViewById(R.id.tabs);
		// Pages must come in this order: chats, people, contacts.
		assertEquals(3, tabs.getTabCount());
		FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter();
		assertTrue(pages.getItem(0) instanceof ChatsFragment);
		assertTrue(pages.getItem(1) instanceof PeopleFragment);
		assertTrue(pages.getItem(2) instanceof ContactsFragment);
		NavigationView nav = a.findViewById(R.id.nav_view);
		View header = nav.getHeaderView(0);
		assertEquals("tabsann", text(header, R.id.nameTextView));
		assertEquals("tabsann", text(header, R.id.textView));
		assertNotNull(((ImageView) header.findViewById(R.id.imageView)).getDrawable());
		// a new name saved in settings (EditUserNameActivity's event)
		EventBus.getInstance().post(EventBus.EVENT_USER_NAME_CHANGED, new Object[] {"Ann Tabs"});
		// Asserted straight after post with no wait, so the header change must happen during the
		// post call.
		assertEquals("Ann Tabs", text(header, R.id.nameTextView));
		// The two arrays run in parallel: drawer item i must open screen i.
		int[] items = {R.id.searchcontact, R.id.invitefriends, R.id.settings, R.id.aboutus};
		Class<?>[] screens = {SingleContactSearch.class, InviteFriendsActivity.class, MainSettingsActivity.class, AboutUs.class};
		for (int i = 0; i < items.length; i++) {
			nav.getMenu().performIdentifierAction(items[i], 0);
			// next consumes the intent, so each pass sees only the start its own click caused.
			assertEquals(screens[i].getName(), next(a).getComponent().getClassName());
		}
		// the 25th launch asks for a rating
		home();
		// The second home() makes a new activity, and the rating dialog belongs to it; nav still
		// belongs to the first activity.
		assertEquals(a.getString(R.string.rta_dialog_message), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
		nav.getMenu().performIdentifierAction(R.id.logout, 0);
		// Logging out from the drawer starts the launcher and finishes the home activity.
		assertEquals(LauncherActivity.class.getName(), next(a).getComponent().getClassName());
		assertTrue(a.isFinishing());
		LauncherActivity l = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// A newly built launcher shows the login fragment, so the session is gone after logout.
		assertTrue(l.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof LoginFragment);
	}

	@Test
	public void chatListShowsThreadsLiveAndOpensThem() throws Exception {
		Peer bob = new Peer("chatbob");
		TestSupport.signedInUser("chatann");
		// Bob's message is sent before the home screen exists, so the list picks it up in the
		// background and the wait below is needed.
		bob.sends("chatann", "hi ann", req("3"));
		MainTabsActivity a = home();
		ListView list = chatList(a);
		// Waits on both row count and text, since a row can exist before its message text is
		// filled.
		waitFor(() -> list.getAdapter().getCount() == 1 && "hi ann".equals(text(row(list, 0), R.id.message)));
		View r = row(list, 0);
		assertEquals("chatbob", text(r, R.id.name).trim());
		assertEquals("1", text(r, R.id.count));
		assertFalse(text(r, R.id.date).isEmpty());
		assertEquals(R.drawable.priority_gray, image(r, R.id.priority));
		// Same sender, so the thread keeps one row; count goes to 2 and the priority icon follows
		// the newest message ("0" gives red).
		bob.sends("chatann", "are you there", req("0"));
		waitFor(() -> "2".equals(text(row(list, 0), R.id.count)));
		assertEquals("are you there", text(row(list, 0), R.id.message));
		assertEquals(R.drawable.priority_red, image(row(list, 0), R.id.priority));
		assertEquals(1, list.getAdapter().getCount());

		list.performItemClick(row(list, 0), 0, 0);
		Intent open = next(a);
		assertEquals(ConversationViewActivity.class.getName(), open.getComponent().getClassName());
		// The thread id is the two user ids joined by a comma, here chatann,chatbob.
		assertEquals("chatann,chatbob", ((MessageHeader) open.getSerializableExtra("SELECTED_MESSAGE")).threadId);
		// A default of -1 makes a missing type extra fail instead of reading as 0.
		assertEquals(0, open.getIntExtra("type", -1));
		// read there (the conversation marks the user's entries read), back here: no unread count
		for (MessageHeader m : CallStore.getInstance().getMessagesForThread("chatann,chatbob"))
			for (ChatEntry e : CallNotifier.getInstance().getRecipients(m.id)) {
				// readState 1 is set on every recipient entry of every message in the thread and
				// written back by entry id.
				e.readState = 1;
				CallNotifier.getInstance().updateRecipient(e, e.id);
			}
		// Returns a result with request code 100 and the threadId extra as if the conversation had
		// closed; the unread count then hides.
		shadowOf(a).receiveResult(open, 100, new Intent().putExtra("threadId", "chatann,chatbob"));
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.count).getVisibility());
		a.findViewById(R.id.fab).performClick();
		assertEquals(NewMessageActivity.class.getName(), next(a).getComponent().getClassName());
		// Contact info from the row's long-press menu opens the profile with sender, user and
		// thread as extras.
		menu(list, 0, R.string.conversation_contactinfo);
		Intent profile = next(a);
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("chatbob", profile.getStringExtra("FROM"));
		assertEquals("chatann", profile.getStringExtra("TO"));
		assertEquals("chatann,chatbob", profile.getStringExtra("thread"));
		// Builds the profile from that intent to check it starts with these extras.
		Robolectric.buildActivity(ProfileActivity.class, profile).setup();

		// a reply scheduled for later shows the alarm mark
		StubServer.markPaid("chatann");
		OutgoingRequest later = req("3");
		// One hour ahead: 60 × 60 × 1000 = 3600000 ms.
		later.scheduledTime = System.currentTimeMillis() + 3600000;
		// Sent from chatann herself, so the row shows her own outgoing text, and sentStatus shows
		// the alarm icon for the scheduled send.
		OutboundManager.getInstance().sendMessage(OutboundManager.buildMessage("chatann", "chatbob", "s", "see you later", new HashMap<String, String>(), later));
		waitFor(() -> "see you later".equals(text(row(list, 0), R.id.message)));
		assertEquals(R.drawable.ic_action_alarm_gray, image(row(list, 0), R.id.sentStatus));
	}

	@Test
	public void eventsGoOnAfterAListenerFails() throws Exception {
		TestSupport.signedInUser("busann");
		View header = ((NavigationView) home().findViewById(R.id.nav_view)).getHeaderView(0);
		EventBus bus = EventBus.getInstance();
		// A listener that always throws, registered for the same event the header listens to.
		EventBus.Listener failing = (e, p) -> { throw new IllegalStateException("listener failed"); };
		bus.register(failing, EventBus.EVENT_USER_NAME_CHANGED);
		try {
			bus.post(EventBus.EVENT_USER_NAME_CHANGED, new Object[] {"Ann Bus"});
			// Reached only if post swallowed the listener's exception; the test requires it to
			// reach the caller.
			fail();
		} catch (IllegalStateException expected) {
		}
		bus.unregister(failing, EventBus.EVENT_USER_NAME_CHANGED);
		// Once the failing listener is removed, later posts must still reach the header's
		// listener.
		bus.post(EventBus.EVENT_USER_NAME_CHANGED, new Object[] {"Ann Bus 2"});
		assertEquals("Ann Bus 2", text(header, R.id.nameTextView));
	}

	@Test
	public void picturesKeepToTheCacheSize() {
		// 40 pictures of 40 KB do not fit the 1 MB picture cache: the oldest goes
		for (int i = 0; i < 40; i++)
			CashewnutApplication.cacheBitmap("pic" + i, android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888));
		// Each 100 × 100 ARGB_8888 bitmap takes 100 × 100 × 4 = 40000 bytes, so 40 of them need
		// about 1.6 MB; pic0, put in first, is evicted and pic39, put in last, stays.
		assertNull(CashewnutApplication.getCachedBitmap("pic0"));
		assertNotNull(CashewnutApplication.getCachedBitmap("pic39"));
	}

	/**
	 * Clicks the positive button of the latest dialog, which must be an AlertDialog, then idles so
	 * work posted by the click runs.
	 */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Long-presses the row and picks the menu item with this title. */
	static void menu(ListView list, int pos, int title) {
		// A ListView has no child views until measured and laid out, and getChildAt(pos) would
		// return null; pos counts children, which matches adapter positions only while the list
		// sits at the top.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Under Robolectric the context menu shows as a dialog whose list items are the MenuItems.
		list.showContextMenuForChild(list.getChildAt(pos));
		ShadowLooper.idleMainLooper();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		String want = list.getContext().getString(title);
		// Matches by title text instead of position, so menu order may change without breaking
		// callers.
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (want.equals(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
				items.performItemClick(null, i, 0);
				ShadowLooper.idleMainLooper();
				return;
			}
		// No item carried the wanted title, so the test stops here.
		fail("no menu item " + want);
	}

	@Test
	public void deleteConversationHidesItHereAndTellsTheServer() throws Exception {
		Peer bob = new Peer("delbob"), carol = new Peer("delcarol");
		TestSupport.signedInUser("delann");
		ListView list = chatList(home());
		Thread.sleep(1000); // the start's syncs are over: no status pushes come after the delete
		// sid is the server id of Bob's message; it is used below to find the delete notice.
		int sid = bob.sends("delann", "secret", req("3"));
		carol.sends("delann", "keep me", req("3"));
		waitFor(() -> list.getAdapter().getCount() == 2);
		// The order of the two threads is not fixed, so Bob's row is found by name.
		int pos = text(row(list, 0), R.id.name).trim().equals("delbob") ? 0 : 1;
		menu(list, pos, R.string.conversation_delete_messages);
		confirm();
		assertEquals(1, list.getAdapter().getCount());
		JSONObject h;
		// Pulls header pushes Bob receives, skipping any that are not for message sid with flag 1
		// on the first recipient.
		do h = bob.takes("cashew_header");
		while (h.getJSONObject("header").getInt("id") != sid || h.getJSONArray("recipients").getJSONObject(0).getInt("flag") != 1);
		// A new home screen reloads from storage, so the deleted thread stays hidden after a
		// restart too.
		ListView again = chatList(home());
		waitFor(() -> again.getAdapter().getCount() == 1);
		assertEquals("keep me", text(row(again, 0), R.id.message));
	}

	@Test
	public void chatListSearchPullToRefreshAndTips() throws Exception {
		Peer bob = new Peer("srchbob"), carol = new Peer("srchcarol");
		TestSupport.signedInUser("srchann");
		bob.sends("srchann", "from bob", req("3"));
		carol.sends("srchann", "from carol", req("3"));
		// tips were turned on in settings
		RuntimeEnvironment.getApplication().getSharedPreferences("TipsStatus", 0).edit().putBoolean("TipsStatus", true).commit();
		MainTabsActivity a = home();
		ListView list = chatList(a);
		waitFor(() -> list.getAdapter().getCount() == 2);
		SearchView search = (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
		// With submit false the filter applies at once; the count is asserted without waiting.
		search.setQuery("carol", false);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("from carol", text(row(list, 0), R.id.message));
		// An empty query brings back every thread.
		search.setQuery("", false);
		assertEquals(2, list.getAdapter().getCount());

		// pull to refresh while a message comes in: reconnects and reloads
		int sid = bob.sends("srchann", "during refresh", req("3"));
		// Polls up to 80 × 100 ms, about 8 s, until the message is stored locally, then goes on
		// either way.
		for (int i = 0; i < 80 && MessageStore.getMessageByServerId(sid, false) == null; i++) Thread.sleep(100);
		Class<?> amqp = Class.forName("com.torrevex.cashewnut.connection.amqp.AmqpReceiverClient");
		// The receiver's static connection is read by reflection so a new connection object can be
		// told apart from the old one after the refresh.
		Object before = ReflectionHelpers.getStaticField(amqp, "connection");
		SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_refresh_layout);
		swipe.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
		Thread.sleep(500);
		// Done when the list is reloaded, the spinner is off, the client is connected and the
		// connection object has changed.
		waitFor(() -> list.getAdapter().getCount() == 2 && !swipe.isRefreshing() && AmqpClient.isConnected()
				&& ReflectionHelpers.getStaticField(amqp, "connection") != before);
		assertEquals("during refresh", text(row(list, 0), R.id.message));
		// A message sent after the refresh must still reach the list over the new connection.
		bob.sends("srchann", "after refresh", req("3"));
		waitFor(() -> "after refresh".equals(text(row(list, 0), R.id.message)));

		View tips = a.findViewById(R.id.tips_layout);
		// Visible because TipsStatus was set true before launch.
		assertEquals(View.VISIBLE, tips.getVisibility());
		tips.performClick();
		assertEquals(TipsActivity.class.getName(), next(a).getComponent().getClassName());
		a.findViewById(R.id.tips_menu).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		assertEquals(View.GONE, tips.getVisibility());
		// A new home screen keeps it hidden, so the choice is stored.
		assertEquals(View.GONE, home().findViewById(R.id.tips_layout).getVisibility());
	}

	@Test
	public void groupThreadShowsLiveAndOffersInfoAndLeaving() throws Exception {
		Peer bob = new Peer("grpbob");
		TestSupport.signedInUser("grpann");
		MainTabsActivity a = home();
		ListView list = chatList(a);
		GroupInfo g = new GroupInfo();
		g.name = "Walkers";
		// Only grpann is listed as a member; Bob sends the create command.
		g.members = new JSONArray().put("grpann");
		bob.send(new GroupMessageBuilder().buildCreate(g, "create-1"));
		waitFor(() -> list.getAdapter().getCount() == 1 && text(row(list, 0), R.id.name).trim().equals("Walkers"));
		// The row text is the sender, the newGroupCreated string and the quoted group name, joined
		// by spaces.
		assertEquals("grpbob " + a.getString(R.string.newGroupCreated) + " \"Walkers\"", text(row(list, 0), R.id.message));
		// Only one group exists here, so index 0 is Walkers.
		String groupId = GroupDao.getInstance().getGroups().get(0).groupId;
		// Bob sends to the group id as the recipient, which updates the group's row.
		bob.sends(groupId, "hello walkers", req("3"));
		waitFor(() -> "hello walkers".equals(text(row(list, 0), R.id.message)));
		menu(list, 0, R.string.conversation_groupinfo);
		Intent info = next(a);
		assertEquals(GroupProfileActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(groupId, info.getStringExtra("GROUP_ID"));
		menu(list, 0, R.string.conversation_exitfromgroup);
		// The exit completes asynchronously; the wait ends when grpann is no longer among the
		// stored members.
		waitFor(() -> !GroupDao.getInstance().getGroup(groupId, true).members.toString().contains("grpann"));
		// no longer a member: the thread can be deleted with the group
		menu(list, 0, R.string.conversation_delete_group);
		// Confirms the delete dialog; the group thread and the group record are then both removed.
		confirm();
		waitFor(() -> list.getAdapter().getCount() == 0);
		assertTrue(GroupDao.getInstance().getGroups().isEmpty());
	}

	/**
	 * Finds the first attached fragment of the given class and returns its root view, or null when
	 * none is attached.
	 */
	static View page(MainTabsActivity a, Class<?> c) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (c.isInstance(f)) return f.getView();
		return null;
	}

	static void addById(View tab, String id) {
		// The fab opens a dialog with an id field; the text is entered and OK pressed, then posted
		// work runs.
		tab.findViewById(R.id.fab).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.add_contact)).setText(id);
		d.findViewById(R.id.dialogButtonOK).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void toast(int id) throws InterruptedException {
		// The string is looked up once; the wait then compares it with the newest toast until they
		// match.
		String want = RuntimeEnvironment.getApplication().getString(id);
		waitFor(() -> want.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void contactsTabAddsByCashewIdWithTheServersProfile() throws Exception {
		// cntbob is signed in first so the stub server knows it when it is later added by id.
		TestSupport.signedInUser("cntbob");
		TestSupport.signedInUser("cntann");
		View tab = page(home(), ContactsFragment.class);
		ListView list = tab.findViewById(R.id.list);
		assertEquals(0, list.getAdapter().getCount());
		// An id with a space is refused with the valid-id toast.
		addById(tab, "x y");
		toast(R.string.valid_cashewnut_id);
		addById(tab, "nosuchuser");
		toast(R.string.message_compose_not_exist);
		addById(tab, "cntbob");
		toast(R.string.added_contact);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("cntbob", text(row(list, 0), R.id.cashewnutid));
		// The email comes from the server's profile for cntbob, not from anything typed.
		assertEquals("cntbob@test.org", ContactStore.getInstance().getContact("cntbob").email);
		addById(tab, "cntann");
		// Adding cntann gives the already-added toast, and the list stays at one row.
		toast(R.string.already_added_contact);
		// stored: listed again on the next start
		assertEquals(1, ((ListView) page(home(), ContactsFragment.class).findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void peopleTabListsGroupsByNameAsTheyArrive() throws Exception {
		Peer bob = new Peer("pplbob");
		TestSupport.signedInUser("pplann");
		MainTabsActivity a = home();
		View tab = page(a, PeopleFragment.class);
		ListView list = tab.findViewById(R.id.list);
		// "Zeta" is created before "alpha", yet alpha is listed first after the restart, so the
		// sort ignores case: plain char order puts 'Z' (90) before 'a' (97).
		for (String name : new String[] {"Zeta", "alpha"}) {
			GroupInfo g = new GroupInfo();
			g.name = name;
			g.members = new JSONArray().put("pplann");
			bob.send(new GroupMessageBuilder().buildCreate(g, "create-" + name));
		}
		waitFor(() -> list.getAdapter().getCount() == 2);
		ShadowLooper.idleMainLooper();
		// A new activity reloads the tab from storage, which gives the sorted order checked below.
		a = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
		ListView again = page(a, PeopleFragment.class).findViewById(R.id.list);
		assertEquals("alpha", text(row(again, 0), R.id.name));
		assertEquals("2 members with 0 messages", text(row(again, 1), R.id.cashewnutid));
		again.performItemClick(row(again, 1), 1, 1);
		Intent open = next(a);
		assertEquals(ConversationViewActivity.class.getName(), open.getComponent().getClassName());
		// The row opens the conversation with the group id as threadId, checked against the first
		// stored group.
		assertEquals(GroupDao.getInstance().getGroups().get(0).groupId, open.getStringExtra("threadId"));
		page(a, PeopleFragment.class).findViewById(R.id.fab).performClick();
		Intent create = next(a);
		assertEquals(GroupCreateActivity.class.getName(), create.getComponent().getClassName());
		// The fab starts GroupCreateActivity with status 1.
		assertEquals(1, create.getIntExtra("status", 0));
	}

	/** The picker as the launcher opens it for text shared from another app. */
	static ContactTabsActivity picker(String shared) {
		// Text shared from another app goes to the launcher, which starts the picker; that started
		// intent is then used to build the picker.
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shared);
		Intent pick = shadowOf(Robolectric.buildActivity(LauncherActivity.class, send).setup().get()).getNextStartedActivity();
		ContactTabsActivity p = Robolectric.buildActivity(ContactTabsActivity.class, pick).setup().get();
		ShadowLooper.idleMainLooper();
		return p;
	}

	static void pickerAdds(ContactTabsActivity p, String id) throws InterruptedException {
		shadowOf(p).clickMenuItem(R.id.contacts_add);
		Dialog d = null;
		// Several dialogs may have been shown; the last one still showing that has the add_contact
		// field is used; if none is found, d stays null and the next line throws.
		for (Dialog shown : ShadowDialog.getShownDialogs()) if (shown.isShowing() && shown.findViewById(R.id.add_contact) != null) d = shown;
		((TextView) d.findViewById(R.id.add_contact)).setText(id);
		d.findViewById(R.id.dialogButtonOK).performClick();
		toast(R.string.added_contact);
	}

	@Test
	public void pickerSendsSharedTextToAContact() throws Exception {
		TestSupport.signedInUser("pickbob");
		TestSupport.signedInUser("pickann");
		ContactTabsActivity p = picker("look at this");
		pickerAdds(p, "pickbob");
		ListView list = p.findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// Sync sends the local contacts to the server; the wait ends when the server's record for
		// pickann lists pickbob.
		shadowOf(p).clickMenuItem(R.id.contacts_sync);
		waitFor(() -> StubServer.find("pickann").contacts.contains("pickbob"));
		list.performItemClick(row(list, 0), 0, 0);
		Intent open = next(p);
		assertEquals(ConversationViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("pickbob", open.getStringExtra("to"));
		assertEquals("pickann,pickbob", open.getStringExtra("threadId"));
		// The shared text travels as forwarded_message, and the picker finishes after handing off.
		assertEquals("look at this", open.getStringExtra("forwarded_message"));
		assertTrue(p.isFinishing());
	}

	@Test
	public void pickerMultiSelectCreatesAGroupThatThenTakesSharedText() throws Exception {
		TestSupport.signedInUser("mselbob");
		TestSupport.signedInUser("mselcarol");
		TestSupport.signedInUser("mselann");
		ContactTabsActivity p = picker("for the group");
		pickerAdds(p, "mselbob");
		pickerAdds(p, "mselcarol");
		ListView list = p.findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// A long press on the first row starts multi-select, and a click on the second row adds
		// it.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		list.performItemClick(row(list, 1), 1, 1);
		// The action mode is read by reflection from the first fragment's actionMode field; its
		// title counts the selected rows.
		android.view.ActionMode mode = ReflectionHelpers.getField(p.getSupportFragmentManager().getFragments().get(0), "actionMode");
		assertEquals("2 " + p.getString(R.string.conversation_view_selected), mode.getTitle());
		mode.getMenu().performIdentifierAction(R.id.createpGroup, 0);
		Intent open = GroupJobsTest.started(p);
		assertEquals(ConversationViewActivity.class.getName(), open.getComponent().getClassName());
		String groupId = open.getStringExtra("groupId");
		assertEquals("for the group", open.getStringExtra("forwarded_message"));
		// Three members: the signed-in user plus the two picked contacts.
		assertEquals(3, GroupDao.getInstance().getGroup(groupId, true).members.length());

		ContactTabsActivity q = picker("again");
		// Fragment 1 of the second picker lists groups; the group made above must appear there.
		ListView groups = (ListView) q.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.list);
		waitFor(() -> groups.getAdapter().getCount() == 1);
		groups.performItemClick(row(groups, 0), 0, 0);
		open = next(q);
		assertEquals(groupId, open.getStringExtra("groupId"));
		assertEquals("again", open.getStringExtra("forwarded_message"));
		assertTrue(q.isFinishing());
	}

	static NewMessageActivity newMessage() {
		// The extra key is spelled fabVisibity in the code and must stay so.
		return Robolectric.buildActivity(NewMessageActivity.class, new Intent().putExtra("fabVisibity", false)).setup().get();
	}

	@Test
	public void newMessagePicksAContactOrACheckedCashewId() throws Exception {
		TestSupport.signedInUser("nmcarol");
		TestSupport.signedInUser("nmann");
		// Bob is added only to the local store, so he can be found by name without asking the
		// server.
		ContactStore.getInstance().insertContact("nmbob", "Bob Newman", "15550001", "nmbob@test.org");
		NewMessageActivity n = newMessage();
		ListView list = n.findViewById(R.id.list);
		EditText to = n.findViewById(R.id.toedittext);
		// "zz" matches no contact, so the request layout for checking an id shows.
		to.setText("zz");
		assertEquals(View.VISIBLE, n.findViewById(R.id.requestLayout).getVisibility());
		// "newm" matches Bob Newman, leaving one row.
		to.setText("newm");
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(row(list, 0), 0, 0);
		Intent open = next(n);
		assertEquals(ConversationViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("nmbob", open.getStringExtra("to"));
		assertEquals("nmann,nmbob", open.getStringExtra("threadId"));
		assertTrue(n.isFinishing());

		n = newMessage();
		((EditText) n.findViewById(R.id.toedittext)).setText("a b");
		n.findViewById(R.id.request).performClick();
		toast(R.string.message_compose_valid_recipient);
		((EditText) n.findViewById(R.id.toedittext)).setText("nosuchperson");
		n.findViewById(R.id.request).performClick();
		toast(R.string.message_compose_not_exist);
		((EditText) n.findViewById(R.id.toedittext)).setText("NMCarol");
		n.findViewById(R.id.request).performClick();
		NewMessageActivity m = n;
		// The server check is asynchronous, so the test waits for the activity to finish before
		// reading the started intent.
		waitFor(() -> m.isFinishing());
		open = next(n);
		assertEquals("nmcarol", open.getStringExtra("to"));
		assertEquals("nmcarol@test.org", ContactStore.getInstance().getContact("nmcarol").email);
	}

	@Test
	public void tipsAndAboutShowTheirContent() {
		TestSupport.signedInUser("tipsann");
		TipsActivity t = Robolectric.buildActivity(TipsActivity.class).setup().get();
		RecyclerView tips = t.findViewById(R.id.recyclerView);
		assertEquals(5, tips.getAdapter().getItemCount());
		// Measure and layout make the RecyclerView create item views, so position 0 can be found.
		tips.measure(0, 0);
		tips.layout(0, 0, 480, 2000);
		View first = tips.getLayoutManager().findViewByPosition(0);
		assertEquals("Priority Indicator", text(first, R.id.item_title));
		assertEquals(R.drawable.priority_red, image(first, R.id.item_image));
		AboutUs about = Robolectric.buildActivity(AboutUs.class).setup().get();
		assertEquals("1.0(1)", text(about.getWindow().getDecorView(), R.id.torrevex_version));
		assertEquals(about.getString(R.string.support_mail), text(about.getWindow().getDecorView(), R.id.mail_id));
		// Back on the About screen sets result code 106.
		about.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertEquals(106, shadowOf(about).getResultCode());
	}
}
