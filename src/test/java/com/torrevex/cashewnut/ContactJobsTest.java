/*
 * Robolectric tests of the contact features: search and friend requests, suggestions from the
 * address book, invitations and the queue that fetches contact names. AddressBook stands in for
 * the contacts provider with an in-memory SQLite database, and setUp registers it under the
 * contacts authority. setUp also clears the contact singletons and their cached own id, so each
 * test starts like a new process. Tests sign users in on the stub server, open screens through the
 * drawer or notifications, use Peer connections as the other devices, and poll with waitFor until
 * lists, stores or the server show the expected state.
 */
package com.torrevex.cashewnut;

import static com.torrevex.cashewnut.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torrevex.cashewnut.TestSupport.Peer;
import com.torrevex.cashewnut.activities.ContactTabsActivity;
import com.torrevex.cashewnut.activities.ContactsFragment;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.activities.RequestsActivity;
import com.torrevex.cashewnut.connection.ContactQueue;
import com.torrevex.cashewnut.contacts.db.*;
import com.torrevex.cashewnut.contacts.ui.ContactSuggestionAdapter;
import com.torrevex.cashewnut.contacts.ui.InviteFriendsTabs;
import com.torrevex.cashewnut.contacts.ui.SingleContactSearch;
import com.torrevex.cashewnut.data.store.ContactStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.torrevex.aqua.life.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Contacts: search and friend requests, suggestions, invitations and the address-book upload. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {
	/**
	 * Goes into the user ids, for example "cann1" and "cbob1", so each test uses accounts that no
	 * earlier test created.
	 */
	static int run;
	String ann, bob;

	/** The device's address book as the contacts provider serves it: contacts, data/phones, data/emails. */
	public static final class AddressBook extends ContentProvider {
		/**
		 * Shared by the provider and person(); each onCreate replaces it with a new, empty
		 * in-memory database.
		 */
		static SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// phones and emails share one layout: contact_id, the number or address in data1, a
			// type in data2, data4 and display_name.
			for (String t : new String[] {"phones", "emails"}) db.execSQL("CREATE TABLE " + t + " (contact_id INTEGER, data1 TEXT, data2 INTEGER, data4 TEXT, display_name TEXT)");
			db.execSQL("CREATE TABLE contacts (_id INTEGER, display_name TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The table is the URI's last segment, so a query on a URI ending in "phones" reads
			// the phones table; selection, arguments and order are passed through unchanged.
			return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
		}

		/**
		 * Adds a contact and, when given, one phone row and one email row for it; a null phone or
		 * email adds no row.
		 */
		static void person(int id, String name, String phone, String email) {
			db.execSQL("INSERT INTO contacts VALUES (?, ?)", new Object[] {id, name});
			if (phone != null) db.execSQL("INSERT INTO phones VALUES (?, ?, 2, NULL, ?)", new Object[] {id, phone, name});
			if (email != null) db.execSQL("INSERT INTO emails VALUES (?, ?, 1, NULL, ?)", new Object[] {id, email, name});
		}

		// read only
		@Override public String getType(Uri uri) { return null; }
		/**
		 * Inserts, deletes and updates change nothing and report no result.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Clears the contact singletons and blanks the cached own id before the new user signs in, so
	 * nothing points at the last test's user or database. Registering the provider runs its
	 * onCreate, which gives each test an empty address book.
	 */
	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		// a new process: no contacts singleton keeps the last test's user or database
		for (Class<?> c : new Class<?>[] {ContactMessageMapper.class, ContactDatabase.class, ContactRequestMapper.class, EmailIdMapper.class,
				InviteFriendsMapper.class, ContactQueue.class})
			ReflectionHelpers.setStaticField(c, "instance", null);
		ReflectionHelpers.setStaticField(SingleContactSearch.class, "ownCashewId", "");
		ReflectionHelpers.setStaticField(ContactSuggestionAdapter.class, "ownCashewId", "");
		// "com.android.contacts" is the contacts provider's authority, so the app's address-book
		// queries reach AddressBook.
		Robolectric.setupContentProvider(AddressBook.class, "com.android.contacts");
		run++;
		ann = "cann" + run;
		bob = "cbob" + run;
	}

	/**
	 * Same pattern as elsewhere: poll through TestSupport.waitFor, then assert the condition once
	 * more so a wait that ran out fails the test.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		TestSupport.waitFor(done, 500, 10);
		assertTrue(done.getAsBoolean());
	}

	/** The app from its start (signed in) to the main tabs. */
	static MainTabsActivity home() {
		LauncherActivity l = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		return Robolectric.buildActivity(MainTabsActivity.class, shadowOf(l).getNextStartedActivity()).setup().get();
	}

	/** The screen the activity started last, as it started it. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
	}

	/**
	 * Runs the drawer's menu action for this item and returns the screen it started.
	 */
	static <T extends Activity> T drawer(MainTabsActivity main, int item) throws Exception {
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
		return next(main);
	}

	/** Searches the server as the search screen does; returns its result list once it shows one user. */
	static ListView search(SingleContactSearch s, String query) throws Exception {
		((TextView) s.findViewById(R.id.emailorphone)).setText(query);
		s.findViewById(R.id.searchContact).performClick();
		ListView list = s.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() == 1);
		return list;
	}

	/**
	 * An input like "55512" is rejected with an error on the field. A search by mail and a search
	 * by phone each send a request with the address used, and the row changes to "sent". When bob
	 * accepts, ann gets him as a contact and the row reads "accepted".
	 */
	@Test
	public void searchByMailOrPhoneSendsRequestsWhoseAnswerTheSenderSees() throws Exception {
		Peer other = new Peer(bob), byMail = new Peer("ccarl" + run);
		TestSupport.signedInUser(ann);
		SingleContactSearch s = drawer(home(), R.id.searchcontact);
		TextView query = s.findViewById(R.id.emailorphone);
		query.setText("55512");
		s.findViewById(R.id.searchContact).performClick();
		// The short number is rejected on the field itself, before any search runs.
		assertEquals(str(R.string.search_contact_error), query.getError());
		row(search(s, byMail.id + "@test.org"), 0).findViewById(R.id.inviteButton).performClick();
		assertEquals(byMail.id + "@test.org", byMail.takes("contact_header").getJSONObject("header").getJSONObject("client_params").getString("email"));
		ListView list = search(s, StubServer.find(bob).phone);
		assertEquals(StubServer.find(bob).name, text(row(list, 0), R.id.name));
		row(list, 0).findViewById(R.id.inviteButton).performClick();
		assertEquals(str(R.string.req_sent), text(row(list, 0), R.id.inviteButton));
		assertFalse(row(list, 0).findViewById(R.id.inviteButton).isEnabled());
		JSONObject header = other.takes("contact_header").getJSONObject("header");
		assertEquals(ann, header.getString("from"));
		assertEquals(StubServer.find(bob).phone, header.getJSONObject("client_params").getString("phone_number"));
		// the server's id reaches the stored request (ContactAckHandler); bob accepts on his device
		String id = header.getString("id");
		// bob accepts only after the server's id is stored with ann's request; otherwise his
		// answer could arrive before the device could match it.
		waitFor(() -> ContactMessageMapper.getMessage(id, false).requestId > 0);
		// Command 4 maps the request id to status 1, the answer an acceptance sends.
		other.send("{\"cmd\":\"4\",\"data\":{\"" + id + "\":{\"status\":1}}}");
		// ann hears of it (ContactSyncHandler): bob is her contact and the row says so
		waitFor(() -> !ContactStore.getInstance().getContact(bob).name.isEmpty());
		assertEquals(str(R.string.req_accepted), text(row(list, 0), R.id.inviteButton));
		other.close();
		byMail.close();
	}

	/** The screen on top of the device's task. */
	static void onTop(Class<?> screen) {
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), screen);
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(t));
	}

	static List<Notification> notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The screen the one request notification opens, or "" while there is none. */
	static String opens() {
		return notifications().isEmpty() ? "" : shadowOf(notifications().get(0).contentIntent).getSavedIntent().getComponent().getClassName();
	}

	/** ann's app asks bob, in the shape MessageJsonWriter writes (cmd 2). */
	static void asks(Peer from, String to, String comment) throws Exception {
		from.send("{\"cmd\":\"2\",\"data\":{\"header\":{\"id\":\"new\",\"from\":\"" + from.id + "\",\"to\":[\"" + to
				+ "\"],\"type\":3,\"control_parameters\":{\"status\":0},\"comments\":\"" + comment + "\",\"client_params\":{}}}}");
	}

	/**
	 * Opens RequestsActivity with the intent of the first notification, as a tap would.
	 */
	static Activity requests() {
		return Robolectric.buildActivity(RequestsActivity.class, shadowOf(notifications().get(0).contentIntent).getSavedIntent()).setup().get();
	}

	/**
	 * While the main tabs are on top, a request is notified and opens RequestsActivity, which
	 * lists it with its comment. Allowing it removes the row, sends status 1 to the requester and
	 * makes ann bob's contact.
	 */
	@Test
	public void receivedRequestIsNotifiedListedAndAccepted() throws Exception {
		Peer other = new Peer(ann);
		TestSupport.signedInUser(bob);
		home();
		onTop(MainTabsActivity.class);
		asks(other, bob, "hello from ann");
		waitFor(() -> opens().equals(RequestsActivity.class.getName()));
		assertEquals(str(R.string.app_receive_request), shadowOf(notifications().get(0)).getContentText());
		ListView list = requests().findViewById(R.id.friendrequestedlist);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("hello from ann", text(row(list, 0), R.id.contact_comments));
		row(list, 0).findViewById(R.id.allow).performClick();
		assertEquals(0, list.getAdapter().getCount());
		// the server and ann hear of it (ContactFlagsHandler); ann is now bob's contact
		assertEquals(1, other.takes("contact_header").getInt("status"));
		waitFor(() -> !ContactStore.getInstance().getContact(ann).name.isEmpty());
		// The stub server keys requests as "from>to"; 1 is the accepted status sent above.
		assertEquals(Integer.valueOf(1), StubServer.find(ann).requests.get(ann + ">" + bob));
		other.close();
	}

	/** Opens the invite screen from the drawer (its address book goes up) and waits for the server's reply. */
	static void uploadAddressBook(MainTabsActivity main) throws Exception {
		Activity invite = drawer(main, R.id.invitefriends);
		invite.findViewById(R.id.choose_contacts).performClick();
		next(invite);
		waitFor(() -> InviteFriendsMapper.getInstance().getInviteFriends().getCount() == 1);
	}

	/** The row of the list showing this name. */
	static View rowNamed(ListView list, int id, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(text(row(list, i), id))) return row(list, i);
		throw new AssertionError(name + " not listed");
	}

	/**
	 * Of three address-book entries, bob, known by phone, and carl, known by mail, are registered
	 * users, so two suggestions show. Inviting each hides its button and shows "sent", and each
	 * peer gets the address ann has for them.
	 */
	@Test
	public void suggestionsAreRegisteredAddressBookEntriesToAdd() throws Exception {
		Peer byPhone = new Peer(bob), byMail = new Peer("ccarl" + run);
		TestSupport.signedInUser(ann);
		AddressBook.person(1, "Bob", StubServer.find(bob).phone, null);
		AddressBook.person(2, "Carl", null, byMail.id + "@test.org");
		// Dora's phone and mail match no user, so she must not be among the two suggestions.
		AddressBook.person(3, "Dora", "+44 20 7946 0000", "dora@example.org");
		MainTabsActivity main = home();
		uploadAddressBook(main);
		ListView list = drawer(main, R.id.suggestions).findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		for (Peer p : new Peer[] {byPhone, byMail}) {
			rowNamed(list, R.id.contact_names, p.id).findViewById(R.id.inviteButton).performClick();
			View r = rowNamed(list, R.id.contact_names, p.id);
			assertEquals(View.VISIBLE, r.findViewById(R.id.requestedSent).getVisibility());
			assertEquals(View.GONE, r.findViewById(R.id.inviteButton).getVisibility());
		}
		// each hears of ann by the address she has for them
		JSONObject params = byPhone.takes("contact_header").getJSONObject("header").getJSONObject("client_params");
		assertEquals(StubServer.find(bob).phone, params.getString("phone_number"));
		params = byMail.takes("contact_header").getJSONObject("header").getJSONObject("client_params");
		assertEquals(byMail.id + "@test.org", params.getString("email"));
		byPhone.close();
		byMail.close();
	}

	/** Types into the search field of the shown tab's menu and returns the tab's list. */
	static ListView search(InviteFriendsTabs tabs, int tab, String query) {
		Fragment f = tabs.getSupportFragmentManager().getFragments().get(tab);
		((SearchView) shadowOf(tabs).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
		ShadowLooper.idleMainLooper();
		return f.getView().findViewById(R.id.list);
	}

	/**
	 * bob is signed in first only so he exists on the server; ann, signed in last, is the device
	 * user. The invite text ends with ann's id and goes out through the chooser, by SMS to picked
	 * phones or by mail to picked addresses.
	 */
	@Test
	public void invitesGoToUnknownContactsThroughTheSmsAndMailApps() throws Exception {
		TestSupport.signedInUser(bob);
		TestSupport.signedInUser(ann);
		AddressBook.person(1, "Bob", StubServer.find(bob).phone, bob + "@test.org");
		AddressBook.person(2, "Carl", "+1 (555) 010-2000", "carl@example.org");
		AddressBook.person(3, "Cleo", "555 010 3000", "cleo@example.org");
		Activity invite = drawer(home(), R.id.invitefriends);
		String text = ((TextView) invite.findViewById(R.id.invite_text)).getText().toString();
		assertTrue(text, text.endsWith(" " + ann));
		invite.findViewById(R.id.share_button).performClick();
		Intent share = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(text, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		invite.findViewById(R.id.choose_contacts).performClick();
		// Only create() here, so the address book goes up while the screen is not yet started; the
		// screen is started after the server's matches arrive.
		ActivityController<InviteFriendsTabs> c = Robolectric.buildActivity(InviteFriendsTabs.class, shadowOf(invite).getNextStartedActivity()).create();
		// the address book goes up as the screen opens (ContactUploadThread) and the server's matches come back
		waitFor(() -> InviteFriendsMapper.getInstance().getInviteFriends().getCount() == 1);
		// Every phone and address is sent as written in the address book, with no reformatting.
		assertTrue(StubServer.find(ann).addressBook.containsAll(Arrays.asList("+1 (555) 010-2000", "carl@example.org", "555 010 3000", bob + "@test.org")));
		InviteFriendsTabs tabs = c.start().postCreate(null).resume().visible().get();
		ShadowLooper.idleMainLooper();
		ListView phones = search(tabs, 0, "car");
		waitFor(() -> phones.getAdapter().getCount() == 1);
		row(phones, 0).findViewById(R.id.checkBox).performClick();
		shadowOf(tabs).clickMenuItem(R.id.invite);
		Intent sms = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// Uri.decode undoes any percent-encoding; "+1 (555) 010-2000" becomes the digits
		// "15550102000", and each recipient is followed by a comma.
		assertEquals("smsto:15550102000,", Uri.decode(sms.getDataString()));
		assertTrue(sms.getStringExtra("sms_body").endsWith(" " + ann));
		((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		ListView mails = search(tabs, 1, "cleo");
		waitFor(() -> mails.getAdapter().getCount() == 1);
		row(mails, 0).findViewById(R.id.checkBox).performClick();
		shadowOf(tabs).clickMenuItem(R.id.invite);
		Intent mail = shadowOf(tabs).getNextStartedActivity();
		assertEquals("mailto:cleo@example.org,", mail.getDataString());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + ann));
		// bob is a user already: he is no one to invite by mail
		assertEquals(2, search(tabs, 1, "").getAdapter().getCount());
	}

	/**
	 * Each tab's view is made again while its list is showing; the list, laid out in the meantime,
	 * must end with both entries, neither empty nor doubled.
	 */
	@Test
	public void inviteListsReloadInPlaceWhenTheirViewIsMadeAgain() throws Exception {
		TestSupport.signedInUser(ann);
		AddressBook.person(1, "Carl", "+1 (555) 010-2000", "carl@example.org");
		AddressBook.person(2, "Cleo", "555 010 3000", "cleo@example.org");
		Activity invite = drawer(home(), R.id.invitefriends);
		invite.findViewById(R.id.choose_contacts).performClick();
		InviteFriendsTabs tabs = next(invite);
		// Iterates over a copy, since the detach and attach below run a transaction on the same
		// fragment manager.
		for (Fragment f : new ArrayList<>(tabs.getSupportFragmentManager().getFragments())) {
			ListView shown = f.getView().findViewById(R.id.list);
			waitFor(() -> shown.getAdapter().getCount() == 2);
			// the same fragment makes its view again and reloads; the list is laid out meanwhile
			tabs.getSupportFragmentManager().beginTransaction().detach(f).attach(f).commitNow();
			ListView list = f.getView().findViewById(R.id.list);
			Thread.sleep(500);
			list.layout(0, 0, 480, 800);
			waitFor(() -> list.getAdapter().getCount() == 2);
		}
	}

	/**
	 * Same fake network as in the other tests: offline means no active network and a disconnected
	 * mobile entry.
	 */
	static void online(boolean on) {
		NetworkInfo n = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, on, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? n : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, n);
	}

	/**
	 * A contact counts as fetched once its stored name is non-empty.
	 */
	static boolean named(String id) {
		return !ContactStore.getInstance().getContact(id).name.isEmpty();
	}

	/**
	 * A name queued offline is fetched once the network returns, together with one queued
	 * afterwards. With the server stopped, a failed fetch empties the queue; after a restart the
	 * same id can be queued and fetched.
	 */
	@Test
	public void contactNamesQueuedOfflineAreFetchedLaterAndAFailedFetchEndsTheQueue() throws Exception {
		String dora = "cdora" + run, erin = "cerin" + run;
		for (String u : new String[] {bob, dora, erin, ann}) TestSupport.signedInUser(u);
		// Keeps a reference to the queue's static pending list; the last wait relies on the queue
		// still using that same list object.
		List<String> pending = ReflectionHelpers.getStaticField(ContactQueue.class, "pending");
		online(false);
		ContactQueue.getInstance().enqueue(bob);
		// Gives the queue time to see the offline state before the network returns.
		Thread.sleep(300);
		online(true);
		ContactQueue.getInstance().enqueue(dora);
		waitFor(() -> named(bob) && named(dora));
		// the server out of reach: the fetch fails and the queue ends instead of asking again and again
		StubServer.stop();
		ContactQueue.getInstance().enqueue(erin);
		waitFor(() -> pending.isEmpty());
		TestSupport.startServer();
		ContactQueue.getInstance().enqueue(erin);
		waitFor(() -> named(erin));
	}

	/**
	 * With the launcher on top, a request's notification opens the launcher; with the main tabs on
	 * top, it opens the requests list. Ignoring a request sends status 2, leaves the other request
	 * listed and adds no contact.
	 */
	@Test
	public void requestWhileAwayOpensTheLauncherAndAnIgnoredOneAddsNoContact() throws Exception {
		Peer first = new Peer(ann), second = new Peer("ccarl" + run);
		TestSupport.signedInUser(bob);
		home();
		onTop(LauncherActivity.class);
		asks(first, bob, "first");
		waitFor(() -> opens().equals(LauncherActivity.class.getName()));
		onTop(MainTabsActivity.class);
		asks(second, bob, "second");
		waitFor(() -> opens().equals(RequestsActivity.class.getName()));
		ListView list = requests().findViewById(R.id.friendrequestedlist);
		waitFor(() -> list.getAdapter().getCount() == 2);
		rowNamed(list, R.id.contact_names, first.id).findViewById(R.id.ignore).performClick();
		assertEquals(2, first.takes("contact_header").getInt("status"));
		assertEquals(Integer.valueOf(2), StubServer.find(ann).requests.get(ann + ">" + bob));
		// After the ignore only the second request remains, at index 0.
		assertEquals("second", text(row(list, 0), R.id.contact_comments));
		assertEquals(second.id, text(row(list, 0), R.id.contact_names));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("", ContactStore.getInstance().getContact(ann).name);
		first.close();
		second.close();
	}

	/**
	 * After bob accepts the request made from his suggestion, Erin's suggestion can still be
	 * invited.
	 */
	@Test
	public void anAcceptedRequestLeavesTheOtherSuggestionsIntact() throws Exception {
		Peer first = new Peer(bob), second = new Peer("cerin" + run);
		TestSupport.signedInUser(ann);
		String phone = StubServer.find(bob).phone;
		AddressBook.person(1, "Bob", phone, null);
		AddressBook.person(2, "Erin", StubServer.find(second.id).phone, null);
		MainTabsActivity main = home();
		uploadAddressBook(main);
		ListView list = drawer(main, R.id.suggestions).findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		rowNamed(list, R.id.contact_names, bob).findViewById(R.id.inviteButton).performClick();
		first.send("{\"cmd\":\"4\",\"data\":{\"" + first.takes("contact_header").getJSONObject("header").getString("id") + "\":{\"status\":1}}}");
		// The request is looked up by bob's phone, the contact id the suggestion used; status 1
		// means the acceptance was stored.
		waitFor(() -> ContactRequestMapper.getInstance().getRequestsByContactId(phone).get(0).status == 1);
		rowNamed(list, R.id.contact_names, second.id).findViewById(R.id.inviteButton).performClick();
		assertEquals(ann, second.takes("contact_header").getJSONObject("header").getString("from"));
		first.close();
		second.close();
	}

	/**
	 * The add-contact dialog is tried twice: once with the server unreachable and once with bob
	 * already listed. Each time its wait dialog must close, and at the end bob must still be
	 * listed once, with a toast saying so.
	 */
	@Test
	public void addContactDialogEndsItsWaitAndAddsAnIdOnce() throws Exception {
		TestSupport.signedInUser(bob);
		TestSupport.signedInUser(ann);
		ContactStore.getInstance().insertContact(bob, "Bob", "", "");
		ContactTabsActivity tabs = Robolectric.buildActivity(ContactTabsActivity.class).setup().get();
		ContactsFragment f = (ContactsFragment) tabs.getSupportFragmentManager().getFragments().get(0);
		ListView list = f.getView().findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		// with the server out of reach, and again with bob listed already
		for (String port : new String[] {"1", null}) {
			// Port "1" makes the server unreachable on the first pass. The second pass sets no
			// port, so AppConfig.load reads whatever TestSupport.startServer left in place.
			if (port != null) System.setProperty("cashewnut.port", port);
			AppConfig.load();
			f.showAddContactDialog();
			Dialog d = ShadowDialog.getLatestDialog();
			((TextView) d.findViewById(R.id.add_contact)).setText(bob);
			d.findViewById(R.id.dialogButtonOK).performClick();
			Dialog wait = ShadowDialog.getLatestDialog();
			// The wait dialog must close after a failed request too, not only after a successful
			// one.
			waitFor(() -> !wait.isShowing());
			TestSupport.startServer();
		}
		assertEquals(str(R.string.already_added_contact), ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getAdapter().getCount());
	}
}
