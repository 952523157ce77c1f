/*
 * Robolectric tests of group chats on ann's signed-in device: creating a group from two screens,
 * managing members, roles, features, name and picture in the group profile, and how stored groups
 * take server updates. bob, cat and dave are peer accounts that setUp stores as ann's contacts;
 * bob also acts for the group's other side, sending cmd 7 group requests and receiving the notes
 * ann's actions cause, which tests read with takes and check by action code. profileOfBobsGroup is
 * the shared start for most profile tests: it runs the app, has bob create a group that includes
 * ann, waits for ann's app to store it, then clears bob's queue before opening the profile. The
 * waiting helpers poll and then assert, so a condition still false at timeout fails the test.
 */
package com.torrevex.cashewnut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrevex.cashewnut.activities.ContactTabsActivity;
import com.torrevex.cashewnut.activities.ContactsFragment;
import com.torrevex.cashewnut.activities.EditGroupNameActivity;
import com.torrevex.cashewnut.activities.GroupCreateActivity;
import com.torrevex.cashewnut.activities.GroupsFragment;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.activities.list.GroupProfileActivity;
import com.torrevex.cashewnut.adapter.GroupProfileAdapter;
import com.torrevex.cashewnut.data.store.ContactStore;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.sync.GroupConfigListener;
import com.torrevex.cashewnut.util.EventBus;
import com.torrevex.cashewnut.util.MediaUtils;

import java.io.File;
import java.util.*;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The device is ann (signed in); bob, cat and dave are other accounts' apps on plain AMQP (TestSupport.Peer). */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
	/**
	 * Counts tests so each test's ids (g1bob, g1ann and so on) differ from those of the tests
	 * before it.
	 */
	static int run;
	String ann;
	TestSupport.Peer bob, cat, dave;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		run++;
		bob = new TestSupport.Peer("g" + run + "bob");
		cat = new TestSupport.Peer("g" + run + "cat");
		dave = new TestSupport.Peer("g" + run + "dave");
		// ann is signed in after the peers exist; the three peers are then stored as ann's
		// contacts by their ids.
		TestSupport.signedInUser(ann = "g" + run + "ann");
		for (TestSupport.Peer u : new TestSupport.Peer[] {bob, cat, dave}) ContactStore.getInstance().insertContact(u.id, u.id, "", "");
	}

	@After
	public void tearDown() throws Exception {
		// Every peer is closed, including ones a test never used.
		for (TestSupport.Peer u : new TestSupport.Peer[] {bob, cat, dave}) u.close();
	}

	/** bob's group request (cmd 7) of this type; returns the server's reply. */
	JSONObject bobSends(String type, String data) throws Exception {
		// type and data are pasted into the JSON as raw text, so type is a bare number string and
		// data must be valid members without braces, such as "group_id":"..." pairs.
		return bob.takes(bob.send("{\"cmd\":\"7\",\"data\":{\"type\":" + type + "," + data + "}}"));
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls with TestSupport's values 120 and 250, then asserts once more so a timeout fails
		// here instead of going on with a false condition.
		TestSupport.waitFor(done, 120, 250);
		assertTrue(done.getAsBoolean());
	}

	static Intent started(Activity a) throws InterruptedException {
		// The one-element array lets the lambda keep the first intent found; checking it first
		// stops later polls from taking a further intent off the queue.
		Intent[] i = new Intent[1];
		waitFor(() -> i[0] != null || (i[0] = shadowOf(a).getNextStartedActivity()) != null);
		return i[0];
	}

	static <T extends Activity> T open(Class<T> c, Intent i) {
		T a = Robolectric.buildActivity(c, i).setup().get();
		// Idling the main looper runs work posted during setup before the test reads the screen.
		ShadowLooper.idleMainLooper();
		return a;
	}

	/** The row of the list whose text shows this id. */
	static View row(ListView list, int field, String id) {
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(field)).getText().toString().equals(id)) return list.getChildAt(i);
		// Rows are matched on the exact text of the given field; if none matches, the test fails.
		throw new AssertionError("no row " + id);
	}

	/** The conversation Intent names the group the server made, which bob has learned of with its members. */
	void groupMadeAndOpened(Intent conversation, String... members) throws Exception {
		assertEquals(ConversationViewActivity.class.getName(), conversation.getComponent().getClassName());
		// The group id doubles as the conversation's thread id and starts with GRP_.
		String gid = conversation.getStringExtra("groupId");
		assertTrue(gid, gid.startsWith("GRP_"));
		assertEquals(gid, conversation.getStringExtra("threadId"));
		// bob's copy of the group config must name the same group and list each member id in
		// quotes; the check is a substring match on the members array's JSON.
		JSONObject g = bob.takes("group_config_type6");
		assertEquals(gid, g.getString("group_id"));
		for (String m : members) assertTrue(g.toString(), g.getJSONArray("members").toString().contains("\"" + m + "\""));
		// On ann's device the stored group's owner is ann, the creator.
		assertEquals(ann, GroupDao.getInstance().getGroup(gid, true).ownerId);
	}

	@Test
	public void createGroupFromGroupCreateActivity() throws Exception {
		// The tabs open with a forwarded_message extra; the groups tab's add button starts group
		// creation with status 1.
		ContactTabsActivity tabs = open(ContactTabsActivity.class, new Intent().putExtra("forwarded_message", "hi"));
		for (Fragment f : tabs.getSupportFragmentManager().getFragments())
			if (f instanceof GroupsFragment) f.getView().findViewById(R.id.fab).performClick();
		Intent create = started(tabs);
		assertEquals(1, create.getIntExtra("status", 0));
		GroupCreateActivity a = open(GroupCreateActivity.class, create);
		ListView list = a.findViewById(R.id.list);
		((CheckBox) row(list, R.id.cashewnutid, bob.id).findViewById(R.id.cbBox)).performClick();
		((CheckBox) row(list, R.id.cashewnutid, cat.id).findViewById(R.id.cbBox)).performClick();
		// dave, checked for a Next refused for want of a name and then unchecked, is left out
		((CheckBox) row(list, R.id.cashewnutid, dave.id).findViewById(R.id.cbBox)).performClick();
		// Next with no group name is refused and marks the name field as required; dave is still
		// checked at that point.
		shadowOf(a).clickMenuItem(R.id.next);
		assertEquals(a.getString(R.string.error_field_required), String.valueOf(((EditText) a.findViewById(R.id.groupname)).getError()));
		((CheckBox) row(list, R.id.cashewnutid, dave.id).findViewById(R.id.cbBox)).performClick();
		((EditText) a.findViewById(R.id.groupname)).setText("Team");
		// With a name and only bob and cat checked, Next creates the group and opens its
		// conversation.
		shadowOf(a).clickMenuItem(R.id.next);
		Intent conversation = started(a);
		groupMadeAndOpened(conversation, ann, bob.id, cat.id);
		// dave, unchecked before the second Next, must not be stored as a member.
		assertFalse(GroupDao.getInstance().getGroup(conversation.getStringExtra("groupId"), true).members.toString().contains(dave.id));
	}

	@Test
	public void createGroupFromContactPickerMultiSelect() throws Exception {
		ContactTabsActivity tabs = open(ContactTabsActivity.class, new Intent().putExtra("forwarded_message", "hi"));
		ContactsFragment f = (ContactsFragment) tabs.getSupportFragmentManager().getFragments().get(0);
		ListView list = f.getView().findViewById(R.id.list);
		// A long click on bob starts the selection; an item click on dave adds him; the action
		// mode's create-group item then makes a group of ann, bob and dave.
		row(list, R.id.cashewnutid, bob.id).performLongClick();
		View d = row(list, R.id.cashewnutid, dave.id);
		list.performItemClick(d, list.indexOfChild(d), 0);
		f.actionMode.getMenu().performIdentifierAction(R.id.createpGroup, 0);
		Intent conversation = started(tabs);
		// The forwarded text travels on to the new group's conversation.
		assertEquals("hi", conversation.getStringExtra("forwarded_message"));
		groupMadeAndOpened(conversation, ann, bob.id, dave.id);
	}

	/** ann's app is running; bob's app makes a group of bob, ann and cat (and makes ann its main admin); ann's app learns of it. */
	GroupProfileActivity profileOfBobsGroup(boolean annOwns) throws Exception {
		// Launching LauncherActivity and opening the screen it starts brings up the main tabs with
		// the chat list.
		MainTabsActivity home = open(MainTabsActivity.class, started(open(LauncherActivity.class, new Intent())));
		// Type 2 creates the group Club with ann and cat, bob being the third member; the reply
		// carries the new group id.
		String gid = bobSends("2", "\"name\":\"Club\",\"members\":[\"" + ann + "\",\"" + cat.id + "\"]").getJSONObject("group").getString("group_id");
		ListView chats = home.findViewById(R.id.chat_list_view);
		// Waits until ann's store holds all three members and the chat list shows the one group.
		waitFor(() -> GroupDao.getInstance().getGroup(gid, true).members.length() == 3 && chats.getAdapter().getCount() == 1);
		shadowOf(chats).populateItems();
		assertEquals("Club", ((TextView) chats.getChildAt(0).findViewById(R.id.name)).getText().toString().trim());
		if (annOwns) {
			// Type 0 with ann as member makes ann the owner; the wait confirms ann's store has
			// caught up.
			bobSends("0", "\"group_id\":\"" + gid + "\",\"member\":\"" + ann + "\"");
			waitFor(() -> ann.equals(GroupDao.getInstance().getGroup(gid, true).ownerId));
		}
		// Purging bob's queue drops the notes from this setup, so each takes in a test reads a
		// note caused by that test's own step.
		bob.ch.queuePurge("user_" + bob.id);
		return open(GroupProfileActivity.class, new Intent().putExtra("GROUP_ID", gid));
	}

	static String role(Activity p, String id) {
		// memberType holds the role label: (Admin), (Main Admin) or empty for a plain member, as
		// the tests expect.
		return ((TextView) row(p.findViewById(R.id.list), R.id.cashewnutId, id).findViewById(R.id.memberType)).getText().toString();
	}

	/** Picks the member's context-menu item; bob hears of the change with this op code. */
	void contextItem(Activity p, String id, int title, int op) throws Exception {
		// A long click on the member's row opens the context menu as an AlertDialog whose list
		// items are MenuItems.
		row(p.findViewById(R.id.list), R.id.cashewnutId, id).performLongClick();
		ShadowLooper.idleMainLooper();
		android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		android.widget.ListAdapter items = d.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (((android.view.MenuItem) items.getItem(i)).getTitle().equals(p.getString(title))) shadowOf(d).clickOnItem(i);
		assertEquals(op, bob.takes("cashew_group_message_type6").getInt("action"));
	}

	@Test
	public void groupProfileManagesMembersAndRoles() throws Exception {
		GroupProfileActivity p = profileOfBobsGroup(true);
		// ann owns the group here, so bob shows as (Admin) and cat as a plain member.
		assertEquals("(Admin)", role(p, bob.id));
		assertEquals("", role(p, cat.id));
		// Codes traced in this test: make admin sends 6, change to member 7, remove 3, make main
		// admin 4.
		contextItem(p, cat.id, R.string.make_admin, 6);
		waitFor(() -> role(p, cat.id).equals("(Admin)"));
		contextItem(p, cat.id, R.string.change_to_member, 7);
		waitFor(() -> role(p, cat.id).equals(""));
		SwitchCompat feature = p.findViewById(R.id.feature4);
		// Turning feature 4 on asks for confirmation; after OK, bob gets the group's options as 2
		// and 4, and ann's stored group then holds two features.
		feature.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
		assertEquals("[\"2\",\"4\"]", bob.takes("cashew_group_message_type6").getJSONArray("options").toString());
		waitFor(() -> GroupDao.getInstance().getGroup(p.getIntent().getStringExtra("GROUP_ID"), true).features.length() == 2);
		waitFor(feature::isChecked);
		contextItem(p, cat.id, R.string.remove_member, 3);
		waitFor(() -> ((ListView) p.findViewById(R.id.list)).getAdapter().getCount() == 2);
		// Passing main admin to bob turns ann's exit button into a change to member button.
		contextItem(p, bob.id, R.string.Make_Main_Admin, 4);
		Button exit = p.findViewById(R.id.exit);
		waitFor(() -> role(p, bob.id).equals("(Main Admin)") && exit.getText().toString().equals(p.getString(R.string.change_to_member)));
		// Pressing it steps ann down (action 7), after which it reads exit group.
		exit.performClick();
		assertEquals(7, bob.takes("cashew_group_message_type6").getInt("action"));
		waitFor(() -> exit.getText().toString().equals(p.getString(R.string.exit_group)));
		// Exit asks for confirmation; the positive button sends action 3 and the profile then
		// shows ann is no longer a member.
		exit.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(3, bob.takes("cashew_group_message_type6").getInt("action"));
		waitFor(() -> p.findViewById(R.id.not_group_member).getVisibility() == View.VISIBLE);
	}

	@Test
	public void renameByTappingTheName() throws Exception {
		GroupProfileActivity p = profileOfBobsGroup(true);
		p.findViewById(R.id.name).performClick();
		EditGroupNameActivity e = open(EditGroupNameActivity.class, started(p));
		EditText name = e.findViewById(R.id.groupname);
		assertEquals("Club", name.getText().toString());
		name.setText("Book club");
		// OK sends action 5 with the new name; the edit screen finishes with result code 12 and
		// the profile shows the new name.
		e.findViewById(R.id.btn_ok).performClick();
		JSONObject note = bob.takes("cashew_group_message_type6");
		assertEquals(5, note.getInt("action"));
		assertEquals("Book club", note.getString("name"));
		waitFor(() -> e.isFinishing() && ((TextView) p.findViewById(R.id.name)).getText().toString().equals("Book club"));
		assertEquals(12, shadowOf(e).getResultCode());
	}

	@Test
	public void addMembersFromTheProfile() throws Exception {
		GroupProfileActivity p = profileOfBobsGroup(true);
		assertTrue(shadowOf(p).getOptionsMenu().findItem(R.id.add).isVisible());
		shadowOf(p).clickMenuItem(R.id.add);
		Intent add = started(p);
		// Status 2 opens GroupCreateActivity to add members; bob and cat are already in the group,
		// so dave is the only contact listed.
		assertEquals(2, add.getIntExtra("status", 0));
		GroupCreateActivity a = open(GroupCreateActivity.class, add);
		ListView list = a.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		((CheckBox) row(list, R.id.cashewnutid, dave.id).findViewById(R.id.cbBox)).performClick();
		// bob gets action 2 naming just dave, and dave gets the full config with all four members.
		shadowOf(a).clickMenuItem(R.id.add_member);
		JSONObject note = bob.takes("cashew_group_message_type6");
		assertEquals(2, note.getInt("action"));
		assertEquals("[\"" + dave.id + "\"]", note.getJSONArray("members").toString());
		assertEquals(4, dave.takes("group_config_type6").getJSONArray("members").length());
		waitFor(() -> a.isFinishing() && ((ListView) p.findViewById(R.id.list)).getAdapter().getCount() == 4);
	}

	/** Updates of a stored group: each added member is kept, and a member's presence keeps the members held as plain ids. */
	@Test
	public void groupUpdatesKeepEveryMember() throws Exception {
		GroupInfo g = new GroupInfo();
		g.groupId = "GRP_kept" + run;
		// Members are stored in two forms: a plain id string (ann) and an object with cashew_id
		// and status (bob).
		g.members = new JSONArray().put(ann).put(new JSONObject().put("cashew_id", bob.id).put("status", "1"));
		GroupDao.getInstance().insertGroup(g);
		GroupConfigListener listener = new GroupConfigListener();
		// One note object is reused: the second message changes action, adds presence busy and
		// empties members, while group_id, cashew_id bob and version 1 carry over.
		JSONObject note = new JSONObject().put("group_id", g.groupId).put("cashew_id", bob.id).put("version", 1).put("action", 2);
		// Action 2 adds cat and dave to the stored members.
		listener.onMessage(GroupConfigListener.GROUP_MESSAGE_TYPE6, note.put("members", new JSONArray().put(cat.id).put(dave.id)).toString());
		String added = GroupDao.getInstance().getGroup(g.groupId, true).members.toString();
		assertTrue(added, added.contains("\"" + cat.id + "\"") && added.contains("\"" + dave.id + "\""));
		// Action 11 reports bob's presence; with an empty member list the group must still keep
		// all four members, leave ann as a plain string at index 0 and set bob's status to 2.
		listener.onMessage(GroupConfigListener.GROUP_MESSAGE_TYPE6, note.put("action", 11).put("presence", "busy").put("members", new JSONArray()).toString());
		JSONArray members = GroupDao.getInstance().getGroup(g.groupId, true).members;
		assertEquals(4, members.length());
		assertEquals(ann, members.get(0));
		assertEquals("2", members.getJSONObject(1).getString("status"));
	}

	/** Picks "take photo" or "gallery" in the picture dialog; returns the request Android gets. */
	static ShadowActivity.IntentForResult pick(Activity p, int option) {
		p.findViewById(R.id.editimage).performClick();
		android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Options are found by their displayed text, so option is a string resource matching a
		// dialog item.
		List<CharSequence> items = Arrays.asList(shadowOf(d).getItems());
		shadowOf(d).clickOnItem(items.indexOf(p.getString(option)));
		ShadowLooper.idleMainLooper();
		return shadowOf(p).getNextStartedActivityForResult();
	}

	static byte[] jpeg(int size) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// A blank square bitmap of the given size as JPEG at quality 90, so jpeg(40) and jpeg(60)
		// give different bytes.
		Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	@Test
	public void changeTheGroupPictureFromGalleryAndCamera() throws Exception {
		GroupProfileActivity p = profileOfBobsGroup(true);
		// The saved picture's path is the profile pictures directory string with the group id and
		// .jpg appended directly.
		File pic = new File(MediaUtils.getDirectory(AppConfig.profilePicsFolder) + p.getIntent().getStringExtra("GROUP_ID") + ".jpg");
		ImageView icon = p.findViewById(R.id.icon);
		ShadowActivity.IntentForResult gallery = pick(p, R.string.choose_from_Gallery);
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// The gallery's content Uri reads as a 40-pixel JPEG.
		shadowOf(p.getContentResolver()).registerInputStream(photo, new java.io.ByteArrayInputStream(jpeg(40)));
		shadowOf(p).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(photo));
		assertTrue(pic.exists());
		// The shown bitmap is kept to check later that the camera result replaces it.
		Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		// Deleting the gallery's file makes the next exists check prove that the camera result
		// wrote it again.
		assertTrue(pic.delete());
		ShadowActivity.IntentForResult camera = pick(p, R.string.attach_take_photo);
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
		// The camera output Uri is written through the content resolver, the way a camera app
		// would fill it.
		try (java.io.OutputStream out = p.getContentResolver().openOutputStream(camera.intent.getParcelableExtra("output"))) {
			out.write(jpeg(60));
		}
		// Null data: the photo is read from the output Uri.
		shadowOf(p).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertTrue(pic.exists());
		assertFalse(Arrays.equals(jpeg(60), java.nio.file.Files.readAllBytes(pic.toPath()))); // saved again as the gallery's picture is
		assertNotSame(shown, ((BitmapDrawable) icon.getDrawable()).getBitmap());
	}

	@Test
	public void aGroupNotStoredOpensWithTheGroupFeatureOnAndHearsUpdates() {
		// The groupFeatureStatus preference is turned on before the profile opens for GRP_gone, a
		// group not in the store.
		RuntimeEnvironment.getApplication().getSharedPreferences("groupFeatureStatus", 0).edit().putBoolean("groupFeatureStatus", true).commit();
		GroupProfileActivity p = open(GroupProfileActivity.class, new Intent().putExtra("GROUP_ID", "GRP_gone"));
		GroupInfo other = new GroupInfo();
		other.groupId = "GRP_other";
		// An update for a different group must not close the profile.
		EventBus.getInstance().post(EventBus.GROUP_UPDATED, new Object[] {other}); // as GroupConfigListener does
		assertFalse(p.isFinishing());
	}

	/** A reused row shows the next member's own role, status and status colour. */
	@Test
	public void memberRowsShowTheirOwnRoleAndStatus() {
		Contact busy = new Contact(), plain = new Contact(), stranger = new Contact();
		busy.cashewId = bob.id;
		busy.roleLabel = "(Admin)";
		busy.statusText = "Busy";
		plain.cashewId = cat.id;
		stranger.cashewId = "g" + run + "stranger";
		stranger.roleLabel = "  ";
		stranger.statusText = "Unavailable";
		android.content.Context c = RuntimeEnvironment.getApplication();
		// Three contacts: bob with a role and Busy status, cat with neither set, and an unknown id
		// with a blank role and Unavailable.
		GroupProfileAdapter adapter = new GroupProfileAdapter(c, new ArrayList<>(Arrays.asList(busy, plain, stranger)), true);
		ListView parent = new ListView(c);
		View row = adapter.getView(0, null, parent);
		TextView type = row.findViewById(R.id.memberType), status = row.findViewById(R.id.memberStatus);
		// Busy status is shown in orange.
		assertEquals(c.getColor(R.color.orange), status.getCurrentTextColor());
		// Later calls pass row as the view to reuse and the assertions read that same view, so
		// they hold only if the adapter refills the view it is given; cat's row must clear bob's
		// role and status.
		adapter.getView(1, row, parent);
		assertEquals(Arrays.asList(cat.id, "", ""), Arrays.asList(((TextView) row.findViewById(R.id.name)).getText().toString(), type.getText().toString(), status.getText().toString()));
		adapter.getView(2, row, parent);
		// A role of two spaces is shown as it is, not treated as empty.
		assertEquals(Arrays.asList("  ", "Unavailable"), Arrays.asList(type.getText().toString(), status.getText().toString()));
	}

	@Test
	public void aPlainMemberManagesNothingUntilTheFeatureLetsMembersAdd() throws Exception {
		GroupProfileActivity p = profileOfBobsGroup(false);
		// Without ann owning, bob is main admin and ann a plain member, so add, rename and the
		// feature switch are not offered and the button reads exit group.
		assertEquals("(Main Admin)", role(p, bob.id));
		assertFalse(shadowOf(p).getOptionsMenu().findItem(R.id.add).isVisible());
		assertFalse(p.findViewById(R.id.name).hasOnClickListeners());
		assertEquals(View.GONE, p.findViewById(R.id.features4Layout).getVisibility());
		assertEquals(p.getString(R.string.exit_group), ((Button) p.findViewById(R.id.exit)).getText().toString());
		// Type 8 sets the group's permissions to 2 and 4, after which ann's menu shows add.
		bobSends("8", "\"group_id\":\"" + p.getIntent().getStringExtra("GROUP_ID") + "\",\"permissions\":[\"2\",\"4\"]");
		waitFor(() -> shadowOf(p).getOptionsMenu().findItem(R.id.add).isVisible());
	}
}
