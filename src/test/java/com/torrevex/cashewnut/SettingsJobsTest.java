/*
 * Exercises the Settings screen, the profile screen and the screens they open, starting from the
 * main screen's drawer the way a signed-in user reaches them. fromDrawer builds MainTabsActivity
 * once per test and opens a drawer item. next() builds each following screen from the Intent its
 * caller started, and result() hands a finished screen's result back to the screen that started
 * it. The static fields hold the main screen and the latest built screen; setUp clears them and
 * tearDown destroys their controllers. Server replies are polled with waitFor, and changes are
 * checked in NotificationSettingsRepository, AccountManager and the StubServer accounts.
 */
package com.torrevex.cashewnut;

import static com.torrevex.cashewnut.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.NavigationView;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrevex.cashewnut.account.LoginFragment;
import com.torrevex.cashewnut.activities.*;
import com.torrevex.cashewnut.activities.list.Info;
import com.torrevex.cashewnut.activities.list.ScheduledMessageManager;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.data.AttachmentCleaner;
import com.torrevex.cashewnut.data.MessageStore;
import com.torrevex.cashewnut.data.NotificationSettingsRepository;
import com.torrevex.cashewnut.data.store.CallStore;
import com.torrevex.cashewnut.data.store.ContactStore;
import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.model.*;
import com.torrevex.cashewnut.util.MediaUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.*;
import java.util.function.BooleanSupplier;

import net.torrevex.aqua.life.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The jobs of the drawer's Settings and profile header, each as a signed-in user does them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	/**
	 * Built once by fromDrawer and reused, so every drawer item in a test is opened from the same
	 * main screen.
	 */
	static MainTabsActivity mainTabs;
	/**
	 * tabs controls mainTabs; shown controls the screen most recently built by next().
	 */
	static ActivityController<? extends Activity> tabs, shown;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		mainTabs = null;
		// These are static and outlive a test, so they are cleared before each one.
		tabs = shown = null;
	}

	@After
	public void tearDown() {
		// Destroys the latest screen before the main screen and skips controllers that were never
		// built.
		for (ActivityController<? extends Activity> c : new ActivityController<?>[] {shown, tabs})
			if (c != null) c.pause().stop().destroy();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// A longer limit than the launcher tests use, passed as TestSupport.waitFor's limit and
		// step.
		TestSupport.waitFor(done, 2000, 10);
	}

	/** The main screen's drawer item (0: the profile header) opens the screen it starts. */
	static <T extends Activity> T fromDrawer(int item, Class<T> screen) {
		// The assignment inside the cast sets both tabs and mainTabs on the first call only.
		if (mainTabs == null) mainTabs = (MainTabsActivity) (tabs = Robolectric.buildActivity(MainTabsActivity.class).setup()).get();
		ShadowLooper.idleMainLooper();
		NavigationView nav = mainTabs.findViewById(R.id.nav_view);
		// Item 0 clicks the header's mainLayout instead of a menu entry.
		if (item != 0) nav.getMenu().performIdentifierAction(item, 0);
		else nav.getHeaderView(0).findViewById(R.id.mainLayout).performClick();
		return next(mainTabs, screen);
	}

	/** Builds the screen from the Intent the app started; a screen that finished before is closed as Android would. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails if the last started Intent targets another screen; reading it also removes it from
		// the shadow's queue.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// Only a finishing screen is destroyed; the new controller then replaces the old one in
		// shown.
		if (shown != null && shown.get().isFinishing()) shown.pause().stop().destroy();
		shown = Robolectric.buildActivity(screen, next).setup();
		ShadowLooper.idleMainLooper();
		return screen.cast(shown.get());
	}

	/** Delivers the result the started screen finished with to the screen that started it. */
	static void result(Activity to, Activity from) {
		// Requires that to started from for a result and that from has set its result; the
		// started-for-result record is taken off to's queue.
		shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	static <T extends View> T view(Activity a, int id) {
		return a.findViewById(id);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void check(Activity a, int id, boolean on) {
		((CompoundButton) a.findViewById(id)).setChecked(on);
		ShadowLooper.idleMainLooper();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void confirm() {
		// Clicks the positive button of the latest AlertDialog, so a dialog must have been shown
		// just before.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static File jpeg(File f, int color) throws Exception {
		// A 400 by 300 image of one colour, saved at JPEG quality 90, so the tests can tell which
		// picture ended up in a file by its colour.
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	@Test
	public void settingsSavedOnBackUpAndShakeAndApplied() throws Exception {
		TestSupport.signedInUser("settings1");
		SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		// An accelerometer is added so the settings screen has a sensor for its shake listener.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// This preference makes the group check-in option visible, which is asserted below.
		RuntimeEnvironment.getApplication().getSharedPreferences("groupCheckIn", 0).edit().putBoolean("groupCheckIn", true).commit();
		MainSettingsActivity s = fromDrawer(R.id.settings, MainSettingsActivity.class);
		// a new user's message options start off
		for (int id : new int[] {R.id.expiry_checkbox, R.id.ack_Checkbox, R.id.rectraction_Checkbox, R.id.autoresponse_checkbox})
			assertFalse(((CompoundButton) view(s, id)).isChecked());
		assertEquals(View.VISIBLE, view(s, R.id.groupCheckIn).getVisibility());
		((SeekBar) view(s, R.id.priority_spinner)).setProgress(90);
		check(s, R.id.expiry_checkbox, true);
		type(s, R.id.expiry_minuts, "5");
		check(s, R.id.ack_Checkbox, true);
		check(s, R.id.rectraction_Checkbox, true);
		check(s, R.id.autoresponse_checkbox, true);
		type(s, R.id.auto_response, "Away today");
		check(s, R.id.play_sound_checkbox, false);
		check(s, R.id.vibrate_checkbox, true);
		((Spinner) view(s, R.id.language_spinner)).setSelection(2);
		((Spinner) view(s, R.id.hibernate_spinner)).setSelection(3);
		check(s, R.id.InActive_Checkbox, true);
		check(s, R.id.tips_Checkbox, true);
		check(s, R.id.group_checkIn_feature_Checkbox, true);
		// no fingerprint hardware: refused
		check(s, R.id.fingerPrint_Checkbox, true);
		// Without fingerprint hardware the confirmation dialog comes up and the box is unticked
		// again.
		confirm();
		assertFalse(((CompoundButton) view(s, R.id.fingerPrint_Checkbox)).isChecked());
		((ShadowFingerprintManager) org.robolectric.shadow.api.Shadow.extract(s.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
		check(s, R.id.fingerPrint_Checkbox, true);
		// Back saves and finishes. The saved values read rememberPassword 1, priority 0, expiry on
		// for 5 minutes, acknowledgement 1, restriction 3, the reply text, notification mode 2
		// with sound off and vibrate on, and hibernate index 3.
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(s.isFinishing());
		AppSettings st = NotificationSettingsRepository.getSettings();
		assertEquals("1 0 1 5 1 3 Away today 2 3", st.rememberPassword + " " + st.priority + " " + st.expiryEnabled + " " + st.expiryMinutes + " "
				+ st.acknowledgement + " " + st.restriction + " " + st.autoResponseMessage + " " + st.notificationMode + " " + st.hibernateIndex);
		// applied where the app reads them
		assertEquals("fr", Locale.getDefault().getLanguage());
		// The hibernate index 3 is read back from ScheduledMessageManager's private static
		// settingValue.
		assertEquals(3, (int) ReflectionHelpers.getStaticField(ScheduledMessageManager.class, "settingValue"));
		assertEquals(View.VISIBLE, mainTabs.findViewById(R.id.tips_layout).getVisibility());
		assertTrue(CashewnutActivity.groupFeatureEnabled);
		// an incoming message vibrates and is answered once a day, with the highest priority and 5 minutes' expiry
		ContactStore.getInstance().insertContact("bobby", "Bobby", "", "");
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName("other.app", "other.app.Main");
		// The task list reports another app's activity on top before the notification calls.
		shadowOf(s.getSystemService(ActivityManager.class)).setTasks(Arrays.asList(top));
		FullMessage in = new FullMessage();
		in.header.sender = "bobby";
		CashewnutApplication.getInstance().showMessageNotification(in);
		// Two messages from the same sender produce a single auto reply.
		CashewnutApplication.getInstance().showMessageNotification(in);
		assertEquals(Notification.DEFAULT_VIBRATE, shadowOf(s.getSystemService(NotificationManager.class)).getAllNotifications().get(0).defaults);
		List<ChatMessage> replies = MessageStore.list("SELECT * FROM message WHERE sender = 'settings1'");
		assertEquals(1, replies.size());
		// The reply carries action 0, the 5-minute expiry and the prefixed reply text.
		assertEquals("0 5 Auto Response Message: Away today", replies.get(0).action + " " + replies.get(0).expiryTime + " " + AttachmentCleaner.getMessageBody(replies.get(0).id));
		// shown as saved, screens protected; up and a shake save too
		s = fromDrawer(R.id.settings, MainSettingsActivity.class);
		// FLAG_SECURE is set on the settings window.
		assertNotEquals(0, s.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
		assertEquals("Away today", text(s, R.id.auto_response));
		((SeekBar) view(s, R.id.priority_spinner)).setProgress(10);
		// expiry minutes too many for an int switch the expiry off
		type(s, R.id.expiry_minuts, "99999999999");
		// Up in the action bar saves as Back does.
		shadowOf(s).clickMenuItem(android.R.id.home);
		assertTrue(s.isFinishing());
		assertEquals("3 -1", NotificationSettingsRepository.getSettings().priority + " " + NotificationSettingsRepository.getSettings().expiryEnabled);
		s = fromDrawer(R.id.settings, MainSettingsActivity.class);
		check(s, R.id.ack_Checkbox, false);
		// A reading of 30 on the x axis counts as a shake and saves at once; the cleared
		// acknowledgement reads -1.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {30, 0, 0}).build());
		assertEquals(-1, NotificationSettingsRepository.getSettings().acknowledgement);
		// the launcher offers the fingerprint once the password is asked for
		st = NotificationSettingsRepository.getSettings();
		st.rememberPassword = 0;
		NotificationSettingsRepository.saveSettings(st);
		LauncherActivity l = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// With the password asked for again, the login fragment gets isFingerPrintEnabled true
		// from the earlier fingerprint setting.
		assertTrue(l.getSupportFragmentManager().findFragmentById(android.R.id.content).getArguments().getBoolean("isFingerPrintEnabled"));
	}

	@Test
	public void changePasswordRefusesBadFieldsThenChangesItOnTheServer() throws Exception {
		String email = TestSupport.signedInUser("passwd1");
		MainSettingsActivity s = fromDrawer(R.id.settings, MainSettingsActivity.class);
		// Each row holds the old, new and repeated password and the toast expected, or null for
		// the valid row; the empty row fails the 4-character minimum.
		String[][] tries = {{"", "", "", str(R.string.edit_password_lessthan_4chars)},
				{"pw-passwd1", "abcd", "abce", str(R.string.edit_new_repeat_passwords_not_same)},
				{"wrong", "abcd", "abcd", str(R.string.edit_old_password_not_match)}, {"pw-passwd1", "secret9", "secret9", null}};
		for (String[] t : tries) {
			click(s, R.id.changepass_layout);
			Dialog d = ShadowDialog.getLatestDialog();
			((TextView) d.findViewById(R.id.old_password)).setText(t[0]);
			((TextView) d.findViewById(R.id.new_password)).setText(t[1]);
			((TextView) d.findViewById(R.id.repeat_password)).setText(t[2]);
			d.findViewById(R.id.dialogButtonOK).performClick();
			// After each refused row the server still holds the original "pw-passwd1".
			if (t[3] != null) assertEquals(t[3] + " pw-passwd1", ShadowToast.getTextOfLatestToast() + " " + StubServer.find(email).password);
		}
		// Only the valid row closes Settings, once the server has accepted the change.
		waitFor(s::isFinishing);
		assertEquals("secret9", StubServer.find(email).password);
		assertEquals("secret9", AccountManager.getUserProfile().password);
	}

	@Test
	public void devicesCountedListedWipedAndDeactivated() throws Exception {
		String email = TestSupport.signedInUser("devices1");
		List<StubServer.Device> devices = StubServer.find(email).devices;
		// Adds two devices after this device's own entry, so the account lists three and the
		// screen counts the two others.
		for (String id : new String[] {"tab", "pc"}) {
			StubServer.Device d = new StubServer.Device();
			d.id = d.deviceId = d.name = d.os = id;
			devices.add(d);
		}
		MainSettingsActivity s = fromDrawer(R.id.settings, MainSettingsActivity.class);
		waitFor(() -> text(s, R.id.no_of_devices).equals("2"));
		assertEquals("2", text(s, R.id.no_of_devices));
		click(s, R.id.button_devices);
		DeviceList list = next(s, DeviceList.class);
		ListView lv = view(list, R.id.device_list);
		// populateItems lays out the rows so getChildAt can return them.
		shadowOf(lv).populateItems();
		assertEquals(2, lv.getChildCount());
		// the chosen device is wiped, not the row drawn last
		lv.getChildAt(0).findViewById(R.id.checkBox).performClick();
		// Rows are laid out again so the chosen row is checked after any redraw.
		shadowOf(lv).populateItems();
		shadowOf(list).clickMenuItem(R.id.remote_wipe);
		waitFor(() -> lv.getAdapter().getCount() == 1);
		// The first added device is wiped and the second is left alone.
		assertEquals("true false", devices.get(1).wiped + " " + devices.get(2).wiped);
		shadowOf(lv).populateItems();
		lv.getChildAt(0).findViewById(R.id.checkBox).performClick();
		shadowOf(list).clickMenuItem(R.id.device_deactivate);
		waitFor(() -> lv.getAdapter().getCount() == 0);
		// Deactivating takes the last listed device off the screen and removes one entry from the
		// server's list, leaving 2.
		assertEquals(2, devices.size());
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back sets the result that result() delivers, and Settings then shows a count of 0.
		result(s, list);
		assertEquals("0", text(s, R.id.no_of_devices));
	}

	@Test
	public void ownProfileShowsDetailsAndTakesPhotoFromCameraOrGallery() throws Exception {
		String email = TestSupport.signedInUser("profile1");
		ReportActivity r = fromDrawer(0, ReportActivity.class);
		// Email, ID and phone come from the server account.
		assertEquals(email + " profile1 " + StubServer.find(email).phone, text(r, R.id.primary_email) + " " + text(r, R.id.cashewnutid) + " " + text(r, R.id.mobilenumber));
		assertEquals("profile1", ((CollapsingToolbarLayout) view(r, R.id.collapsing_toolbar)).getTitle().toString());
		// without the camera permission it is asked for; with it the camera writes the file it was given
		click(r, R.id.fab);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Without the permission, choosing the camera requests it; the queued result start, if
		// any, is drained.
		assertEquals(android.Manifest.permission.CAMERA, shadowOf(r).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(r).getNextStartedActivityForResult();
		shadowOf(r.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		click(r, R.id.fab);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(r).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// Writes a red picture to the profile-picture path before the camera result, standing in
		// for what the camera app would write.
		File pic = jpeg(new File(MediaUtils.getDirectory("ProfilePics") + "profile1.jpg"), Color.RED);
		shadowOf(r).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// After the result the expanded image shows a bitmap 300 pixels wide, decoded from the 400
		// by 300 file.
		assertEquals(300, ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) view(r, R.id.expandedImage)).getDrawable()).getBitmap().getWidth());
		// the gallery hands back a content uri
		click(r, R.id.fab);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult gallery = shadowOf(r).getNextStartedActivityForResult();
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The content Uri is answered with a blue JPEG through the shadow content resolver.
		shadowOf(r.getContentResolver()).registerInputStream(picked, new FileInputStream(jpeg(new File(r.getCacheDir(), "b.jpg"), Color.BLUE)));
		shadowOf(r).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		int px = BitmapFactory.decodeFile(pic.getPath()).getPixel(150, 100);
		// The gallery image replaces the profile picture file: a pixel is now blue where it was
		// red.
		assertTrue(Color.blue(px) > 200 && Color.red(px) < 50);
	}

	@Test
	public void editNameAndPhoneWithCountrySearch() throws Exception {
		String email = TestSupport.signedInUser("editor1");
		ReportActivity r = fromDrawer(0, ReportActivity.class);
		click(r, R.id.edit_displayname);
		EditUserNameActivity n = next(r, EditUserNameActivity.class);
		for (String bad : new String[] {" ", "A"}) {
			type(n, R.id.reg_mobile, bad);
			click(n, R.id.btn_ok);
			// A blank name gives the required-field error, a one-letter name the 2-character
			// minimum.
			assertEquals(str(bad.equals(" ") ? R.string.error_field_required : R.string.signup_username_min_2chars), ((TextView) view(n, R.id.reg_mobile)).getError());
		}
		// a name the server refuses (the subscription has run out) keeps the screen and the stored name
		StubServer.find(email).paidUntil = 1;
		type(n, R.id.reg_mobile, "Ed Itor");
		click(n, R.id.btn_ok);
		waitFor(() -> str(R.string.please_try_again).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("false editor1", n.isFinishing() + " " + AccountManager.getUserProfile().name);
		StubServer.find(email).paidUntil = 0;
		click(n, R.id.btn_ok);
		waitFor(n::isFinishing);
		// The new name reaches the server, the stored profile and the drawer header.
		assertEquals("Ed Itor Ed Itor Ed Itor", StubServer.find(email).name + " " + AccountManager.getUserProfile().name + " "
				+ text(((NavigationView) mainTabs.findViewById(R.id.nav_view)).getHeaderView(0), R.id.nameTextView));
		result(r, n);
		assertEquals("Ed Itor", ((CollapsingToolbarLayout) view(r, R.id.collapsing_toolbar)).getTitle().toString());
		click(r, R.id.edit_mobilenumber);
		EditPhoneNumberActivity p = next(r, EditPhoneNumberActivity.class);
		click(p, R.id.country_code);
		CountrySearchActivity c = next(p, CountrySearchActivity.class);
		ListView countries = view(c, R.id.listview);
		// The full list shows more than 100 countries; "germ" narrows it to one.
		assertTrue(countries.getAdapter().getCount() > 100);
		type(c, R.id.search, "germ");
		assertEquals(1, countries.getAdapter().getCount());
		countries.getAdapter().getView(0, null, countries).performClick();
		// The chosen country comes back as a result, and the field shows +49.
		result(p, c);
		assertEquals("+49", text(p, R.id.country_code));
		type(p, R.id.reg_mobile, "15112");
		click(p, R.id.btn_ok);
		// Five digits fail the 7-character minimum before anything is sent.
		assertEquals(str(R.string.signup_mobile_number_7char), ((TextView) view(p, R.id.reg_mobile)).getError());
		// a number the server refuses keeps the screen open
		type(p, R.id.reg_mobile, "1511234567890123456789");
		click(p, R.id.btn_ok);
		Dialog wait = ShadowDialog.getLatestDialog();
		// A 22-digit number is refused by the server; the wait dialog closes and the screen stays
		// open.
		waitFor(() -> !wait.isShowing());
		assertFalse(p.isFinishing());
		type(p, R.id.reg_mobile, "1511234567");
		click(p, R.id.btn_ok);
		waitFor(p::isFinishing);
		StubServer.Account acc = StubServer.find(email);
		// The server stores the number without the code here, with code 49 and DE, and the profile
		// keeps DE.
		assertEquals("1511234567 49 DE DE", acc.phone + " " + acc.countryCode + " " + acc.countryAbbr + " " + AccountManager.getUserProfile().countryAbbr);
		result(r, p);
		assertEquals("1511234567", text(r, R.id.mobilenumber));
	}

	@Test
	public void diagnosisShowsServersConnectionsAndStats() throws Exception {
		// 3 messages received, 2 sent and 1 to oneself (the device's user is diagnose1)
		TestSupport.Peer other = new TestSupport.Peer("diagnose2"), me = new TestSupport.Peer("diagnose1");
		for (int i = 0; i < 3; i++) other.sends(me.id, "in " + i, new OutgoingRequest());
		me.sends(other.id, "out 1", new OutgoingRequest());
		me.sends(other.id, "out 2", new OutgoingRequest());
		me.sends(me.id, "note", new OutgoingRequest());
		// The account belongs to one group.
		StubServer.find(me.id).groups.add("grp_1");
		MainSettingsActivity s = fromDrawer(R.id.settings, MainSettingsActivity.class);
		click(s, R.id.diagonse);
		Diagnosis d = next(s, Diagnosis.class);
		// "--" is shown until the counts arrive, so the test waits for a real total.
		waitFor(() -> text(d, R.id.amqpConnection).equals("Yes") && !text(d, R.id.totalMessages_count).equals("--"));
		assertEquals("Yes Yes Yes", text(d, R.id.sthithiServer) + " " + text(d, R.id.cashewServer) + " " + text(d, R.id.amqpConnection));
		// The self message counts as both sent and received: sent 2+1=3, received 3+1=4, self 1,
		// groups 1, total 3+2+1=6.
		assertEquals("3 4 1 1 6", text(d, R.id.sent_count) + " " + text(d, R.id.received_count) + " " + text(d, R.id.self_count) + " "
				+ text(d, R.id.groups_count) + " " + text(d, R.id.totalMessages_count));
		assertEquals("Connected Connected Connected", text(d, R.id.message_status) + " " + text(d, R.id.request_id) + " " + text(d, R.id.response_type));
		other.close();
		me.close();
	}

	@Test
	public void infoShowsDetailsMailsSupportAndReloadsTheLocalDatabase() throws Exception {
		String email = TestSupport.signedInUser("info1");
		MainSettingsActivity s = fromDrawer(R.id.settings, MainSettingsActivity.class);
		// One stored message makes the message count read 1.
		MessageStore.insert(new MessageHeader());
		click(s, R.id.advanced);
		Info i = next(s, Info.class);
		waitFor(() -> text(i, R.id.Sthitiversion).equals("1.0"));
		assertEquals("1.0 1.0 1", text(i, R.id.Sthitiversion) + " " + text(i, R.id.version) + " " + text(i, R.id.messageall));
		click(i, R.id.email);
		Intent mail = shadowOf(i).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The support mail's text includes the account's email.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Email: " + email));
		shadowOf(i).clickMenuItem(R.id.reloaddb);
		confirm();
		// Reloading after the confirmation empties the stored messages and shows the done toast.
		assertEquals(0, CallStore.getInstance().getMessageCount());
		assertEquals(str(R.string.dialog_done), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshReloadsFromServerAndCompleteLogoutWipesForGood() throws Exception {
		// The recipient must exist on the server for the message to be sent.
		TestSupport.signedInUser("peerone");
		TestSupport.signedInUser("logout1");
		StubServer.markPaid("logout1");
		FullMessage m = OutboundManager.buildMessage("logout1", "peerone", "s", "kept", new HashMap<String, String>(), new OutgoingRequest());
		OutboundManager.getInstance().sendMessage(m);
		// Waits until the server has assigned an ID, so the message can be found again after the
		// refresh.
		waitFor(() -> MessageStore.getMessage(m.header.id, true).serverId > 0);
		int sid = MessageStore.getMessage(m.header.id, true).serverId;
		MainSettingsActivity s = fromDrawer(R.id.settings, MainSettingsActivity.class);
		click(s, R.id.refresh);
		confirm();
		// Refresh deletes the local copy first and then loads messages from the server by server
		// ID.
		assertNull(MessageStore.getMessage(m.header.id, true));
		waitFor(() -> MessageStore.getMessageByServerId(sid, false) != null);
		assertNotNull(MessageStore.getMessageByServerId(sid, false));
		// Refresh keeps the remembered password.
		assertEquals(1, NotificationSettingsRepository.getSettings().rememberPassword);
		Thread.sleep(2000);
		click(s, R.id.complete_logout);
		confirm();
		// Complete logout deletes every message, finishes both screens and starts the launcher.
		assertEquals(0, CallStore.getInstance().getMessageCount());
		assertTrue(s.isFinishing() && mainTabs.isFinishing());
		assertEquals(LauncherActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		// nothing syncs the messages back
		Thread.sleep(3000);
		ShadowLooper.idleMainLooper();
		// After waiting and idling, still nothing has synced back.
		assertEquals(0, CallStore.getInstance().getMessageCount());
		LauncherActivity l = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// The next start asks for the password.
		assertTrue(l.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof LoginFragment);
	}

	@Test
	public void reloadAsksForAChangedPasswordAndUpdatesAreOffered() throws Exception {
		String email = TestSupport.signedInUser("reload1");
		StubServer.find(email).password = "changed";
		MainSettingsActivity s = fromDrawer(R.id.settings, MainSettingsActivity.class);
		// With the server password changed, the main screen's sign-in is refused, which turns
		// vibrateEnabled off.
		waitFor(() -> !CashewnutApplication.vibrateEnabled);
		click(s, R.id.reload_data);
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.password)).setText("changed");
		d.findViewById(R.id.dialogButtonOK).performClick();
		// Entering the server's password in the reload dialog turns it back on and stores the
		// password.
		waitFor(() -> CashewnutApplication.vibrateEnabled);
		assertEquals("changed", AccountManager.getUserProfile().password);
		// newer by the major, or by the minor under the same major
		assertTrue(CashewnutActivity.isVersionNewer("1.0", "1.7") && CashewnutActivity.isVersionNewer("1.0", "2.3"));
		assertFalse(CashewnutActivity.isVersionNewer("1.0", "1.0") || CashewnutActivity.isVersionNewer("1.0", "0.9"));
		StubServer.appVersion = "1.1";
		try {
			shadowOf(s).clickMenuItem(R.id.checkforupdates);
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
			android.support.v7.app.AlertDialog u = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(str(R.string.update) + " 1.1 " + str(R.string.update_message), ((TextView) u.findViewById(android.R.id.message)).getText().toString());
			u.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			// The positive button opens the store page for this package.
			assertEquals("market://details?id=" + s.getPackageName(), shadowOf(s).getNextStartedActivity().getDataString());
		} finally {
			// Restored even when an assertion fails, because other tests expect version 1.0.
			StubServer.appVersion = "1.0";
		}
	}
}
