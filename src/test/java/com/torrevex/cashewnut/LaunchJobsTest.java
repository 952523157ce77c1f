/*
 * Drives LauncherActivity in Robolectric through start routing, sign-up, sign-in, unlock,
 * fingerprint unlock, recovery links, the main screen's start-up dialogs and share Intents,
 * against accounts held by StubServer. The helpers launch the activity, type into and click views,
 * and idle the main looper so posted work has run before anything is checked. waitFor polls for
 * replies that arrive off the main thread. The steps of a test share state through the database's
 * user_profile and settings tables, the AppSettings saved by NotificationSettingsRepository, and
 * the StubServer accounts. Many tests call signedInUser and then newDevice, so an account exists
 * on the server while the device knows nothing of it.
 */
package com.torrevex.cashewnut;

import static com.torrevex.cashewnut.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;

import com.torrevex.cashewnut.account.AccountSelectFragment;
import com.torrevex.cashewnut.account.CashewIdFragment;
import com.torrevex.cashewnut.account.GetStartedFragment;
import com.torrevex.cashewnut.account.LinkSentFragment;
import com.torrevex.cashewnut.account.PhoneSignUpFragment;
import com.torrevex.cashewnut.account.LoginFragment;
import com.torrevex.cashewnut.activities.ContactTabsActivity;
import com.torrevex.cashewnut.activities.MainSettingsActivity;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.data.NotificationSettingsRepository;
import com.torrevex.cashewnut.data.db.DatabaseHelper;
import com.torrevex.cashewnut.model.AppSettings;
import com.torrevex.cashewnut.network.api.AccountApi;

import net.torrevex.aqua.life.R;

import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {

	@Before
	public void setUp() throws Exception {
		// Shared reset before every test; each test then creates the accounts it needs through
		// TestSupport.signedInUser.
		TestSupport.setUp();
	}

	static LauncherActivity launch(Intent intent) {
		// setup() takes the activity through create, start and resume; a null Intent is allowed
		// and is what most tests pass for a plain start.
		LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
		// Idling runs fragment transactions and posted routing, so shown() reports the screen the
		// start chose rather than an empty container.
		ShadowLooper.idleMainLooper();
		return a;
	}

	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Passes 500 and 10 as TestSupport.waitFor's limit and step; callers repeat the check as
		// an assertion after it, so a condition that never holds still fails on a named value.
		TestSupport.waitFor(done, 500, 10);
	}

	static void click(android.app.Activity a, int id) {
		// Finds the view through the decor view, so a wrong id fails here with a
		// NullPointerException; idling afterwards lets the click's posted work run.
		a.getWindow().getDecorView().findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Only sets the text and doesn't idle; the click that usually follows does the idling.
	 */
	static void type(android.app.Activity a, int id, String text) {
		((android.widget.TextView) a.getWindow().getDecorView().findViewById(id)).setText(text);
	}

	static String dialogText() {
		// Yields null when no dialog has been shown or the latest dialog has no
		// android.R.id.message view, so waitFor predicates can run before any dialog exists.
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		android.widget.TextView t = d == null ? null : d.findViewById(android.R.id.message);
		return t == null ? null : t.getText().toString();
	}

	static void expectDialog(int id) throws InterruptedException {
		// The expected string goes first so a null dialogText gives false instead of throwing
		// inside the poll.
		waitFor(() -> str(id).equals(dialogText()));
		assertEquals(str(id), dialogText());
	}

	// The device forgets its user; the account stays on the server
	static void newDevice() {
		// A null where-clause deletes every row of each table.
		DatabaseHelper.getDatabase().delete("user_profile", null, null);
		DatabaseHelper.getDatabase().delete("settings", null, null);
	}

	static Fragment shown(LauncherActivity a) {
		// Returns null when nothing has been added to the content container.
		return a.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void launchRoutesByProfileAndSettings() throws Exception {
		// No stored profile, so the start shows GetStartedFragment.
		assertTrue(shown(launch(null)) instanceof GetStartedFragment);
		TestSupport.signedInUser("route1");
		// A signed-in user with the remembered password goes straight to MainTabsActivity.
		opensMainTabs(launch(null));
		AppSettings s = NotificationSettingsRepository.getSettings();
		// rememberPassword 0 makes the next start ask for the password.
		s.rememberPassword = 0;
		NotificationSettingsRepository.saveSettings(s);
		assertTrue(shown(launch(null)) instanceof LoginFragment);
	}

	@Test
	public void signUpFromGetStartedToMainTabs() throws Exception {
		LauncherActivity a = signinScreen();
		// Walks the whole sign-up: name, then phone with country search, then email and password,
		// then the Cashew ID.
		click(a, R.id.get_torrevex_id);
		type(a, R.id.et_username_register, "Ann Signup");
		click(a, R.id.done);
		assertTrue(shown(a) instanceof PhoneSignUpFragment);
		click(a, R.id.country_code);
		type(a, R.id.search, "Germany");
		android.widget.ListView list = a.findViewById(R.id.listview);
		// Clicks row 0 of the list left after the search; the country code field must then read
		// 49.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ShadowLooper.idleMainLooper();
		assertEquals("49", ((android.widget.TextView) a.findViewById(R.id.country_text)).getText().toString());
		type(a, R.id.et_email_register, "ann.signup@test.org");
		type(a, R.id.et_password_register, "secret");
		type(a, R.id.reg_mobile, "1511234567");
		click(a, R.id.done);
		// The phone step answers after a server round trip, so the test polls for
		// CashewIdFragment.
		waitFor(() -> shown(a) instanceof CashewIdFragment);
		type(a, R.id.et_messengerid_register, "ann.signup");
		click(a, R.id.done);
		opensMainTabs(a);
		StubServer.Account acc = StubServer.find("ann.signup");
		// The server keeps the country code in front of the number: "49" + "1511234567" gives
		// "491511234567", with the abbreviation DE.
		assertEquals("491511234567", acc.phone);
		assertEquals("DE", acc.countryAbbr);
		assertEquals("ann.signup", AccountManager.getUserProfile().cashewId);
		// logged out from the drawer, the next start asks for the password
		MainTabsActivity m = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
		((android.support.design.widget.NavigationView) m.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.logout, 0);
		// After logging out through the main screen's drawer, the next start asks for the
		// password.
		assertTrue(shown(launch(null)) instanceof LoginFragment);
	}

	@Test
	public void signUpShowsEachError() throws Exception {
		// Creates an account, then makes the device forget it, so its email and its ID are already
		// taken on the server.
		TestSupport.signedInUser("taken1");
		newDevice();
		LauncherActivity a = signinScreen();
		click(a, R.id.get_torrevex_id);
		type(a, R.id.et_username_register, "Bo");
		click(a, R.id.done);
		type(a, R.id.et_password_register, "secret");
		type(a, R.id.reg_mobile, "5550001111");
		// The email is left empty, so the first error is the required-field message on the email
		// layout and no dialog appears.
		click(a, R.id.done);
		assertEquals(str(R.string.error_field_required), ((TextInputLayout) a.findViewById(R.id.emailtextlayout)).getError());
		type(a, R.id.et_email_register, "taken1@test.org");
		click(a, R.id.done);
		// The email of the existing account is refused with a dialog.
		expectDialog(R.string.email_registered);
		type(a, R.id.et_email_register, "bo@test.org");
		// Letters in the mobile number give the invalid email-or-number dialog.
		type(a, R.id.reg_mobile, "555-CALL-BO");
		click(a, R.id.done);
		expectDialog(R.string.Invalid_email_or_telephone_number);
		type(a, R.id.reg_mobile, "5550001111");
		click(a, R.id.done);
		waitFor(() -> shown(a) instanceof CashewIdFragment);
		// The taken ID is rejected with an error on the ID layout, which arrives after a server
		// reply.
		type(a, R.id.et_messengerid_register, "taken1");
		click(a, R.id.done);
		TextInputLayout idLayout = a.findViewById(R.id.cashewidtextinput);
		waitFor(() -> idLayout.getError() != null);
		assertEquals(str(R.string.msg_cashewnut_id_exist), idLayout.getError());
		// the app closed here: the next start asks for the password, then for a Cashew ID again
		LauncherActivity b = launch(null);
		// The account now exists without an ID, so signing in with its password goes back to
		// CashewIdFragment with the email passed in the EMAIL argument.
		type(b, R.id.et_password, "secret");
		click(b, R.id.btn_login);
		waitFor(() -> shown(b) instanceof CashewIdFragment);
		assertTrue(shown(b) instanceof CashewIdFragment);
		assertEquals("bo@test.org", shown(b).getArguments().getString("EMAIL"));
	}

	@Test
	public void signInPicksOrCreatesAnIdAndReportsWrongPasswordAndWipe() throws Exception {
		// This account exists only so that its ID is taken when the test later tries to create it.
		TestSupport.signedInUser("other1");
		// signedInUser returns the account's email, which signs in here; the password is "pw-"
		// followed by the ID, as used below.
		String email = TestSupport.signedInUser("signer");
		newDevice();
		LauncherActivity a = signIn(email, "wrong");
		// A wrong password shows the failure dialog and keeps the sign-in screen.
		expectDialog(R.string.sign_in_login_fail);
		type(a, R.id.et_password, "pw-signer");
		click(a, R.id.btn_login);
		waitFor(() -> shown(a) instanceof AccountSelectFragment);
		android.widget.ListView list = a.findViewById(R.id.account_list);
		// The account's existing ID is listed first.
		assertEquals("signer", list.getAdapter().getItem(0));
		click(a, R.id.btn_create_id);
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		((android.widget.EditText) d.findViewById(R.id.add_contact)).setText("other1");
		d.findViewById(R.id.dialogButtonOK).performClick();
		// Creating an ID that belongs to another account is refused with a toast, and the picker
		// stays on screen.
		waitFor(() -> str(R.string.msg_cashewnut_id_exist).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(str(R.string.msg_cashewnut_id_exist), ShadowToast.getTextOfLatestToast());
		// A null view with position 0 picks the first listed ID.
		list.performItemClick(null, 0, 0);
		opensMainTabs(a);
		assertEquals("signer", AccountManager.getUserProfile().cashewId);
		// wiped from another device: the next sign-in here is refused
		AccountApi.remoteWipe(AccountApi.getAuthKey(), AccountApi.getDeviceId());
		newDevice();
		signIn(email, "pw-signer");
		expectDialog(R.string.remote_wipe_applied);
	}

	static LauncherActivity signinScreen() {
		// The permission is granted before the launch, so it is already held when the start screen
		// is built.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		LauncherActivity a = launch(null);
		// Get Started leads to the sign-in screen that the later clicks type into.
		click(a, R.id.btn_get_started);
		return a;
	}

	static LauncherActivity signIn(String email, String password) {
		// Returns without waiting; callers follow with expectDialog or waitFor because the answer
		// comes from the server.
		LauncherActivity a = signinScreen();
		type(a, R.id.et_username, email);
		type(a, R.id.et_password, password);
		click(a, R.id.btn_login);
		return a;
	}

	static LauncherActivity locked(String name) {
		TestSupport.signedInUser(name);
		AppSettings s = NotificationSettingsRepository.getSettings();
		// -1, like 0 in the routing test, makes the start show LoginFragment.
		s.rememberPassword = -1;
		NotificationSettingsRepository.saveSettings(s);
		LauncherActivity a = launch(null);
		assertTrue(shown(a) instanceof LoginFragment);
		return a;
	}

	static void opensMainTabs(LauncherActivity a) throws InterruptedException {
		// The launcher finishes itself when it hands over, so isFinishing is the signal to wait
		// for.
		waitFor(() -> a.isFinishing());
		// getNextStartedActivity takes the Intent off the shadow's queue, so each start can be
		// checked only once.
		assertEquals(MainTabsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unlockChecksLocallyThenOnServerAndRemembers() throws Exception {
		LauncherActivity a = locked("unlock1");
		// The unlock screen shows the stored ID in parentheses.
		assertEquals("(unlock1)", ((android.widget.TextView) a.findViewById(R.id.cashewid)).getText().toString());
		type(a, R.id.et_password, "nope");
		click(a, R.id.btn_login);
		waitFor(() -> str(R.string.login_incorrect_password).equals(ShadowToast.getTextOfLatestToast()));
		// A wrong password is refused by the local check, and the field is cleared.
		assertEquals("", ((android.widget.TextView) a.findViewById(R.id.et_password)).getText().toString());
		// With the server password changed, the local check fails but the server accepts
		// "changed"; the profile then stores the new password.
		StubServer.find("unlock1").password = "changed";
		type(a, R.id.et_password, "changed");
		click(a, R.id.remember_password);
		click(a, R.id.btn_login);
		opensMainTabs(a);
		assertEquals("changed", AccountManager.getUserProfile().password);
		// Ticking remember before signing in saves rememberPassword as 1, so the following launch
		// skips the password.
		assertEquals(1, NotificationSettingsRepository.getSettings().rememberPassword);
		opensMainTabs(launch(null));
	}

	// Robolectric has no AndroidKeyStore: a stand-in that keeps the keys its AES generator makes
	public static final class KeyStoreStandIn extends java.security.Provider {
		/**
		 * Shared by Gen and Store, so a key the generator makes is found by alias through the
		 * KeyStore; it is static, so entries stay across provider instances, and only
		 * engineDeleteEntry removes one.
		 */
		static final Map<String, java.security.Key> keys = new HashMap<>();

		public KeyStoreStandIn() {
			// Registers under the name AndroidKeyStore and maps that KeyStore type and the AES
			// KeyGenerator to the nested classes by name; the JCA creates them by reflection, so
			// they must be public static classes with no-argument constructors.
			super("AndroidKeyStore", 1.0, "test stand-in");
			put("KeyStore.AndroidKeyStore", Store.class.getName());
			put("KeyGenerator.AES", Gen.class.getName());
		}

		public static final class Gen extends javax.crypto.KeyGeneratorSpi {
			String alias;
			protected void engineInit(java.security.SecureRandom r) {}
			/**
			 * The alias is taken from the KeyGenParameterSpec; a spec of another type throws
			 * ClassCastException here.
			 */
			protected void engineInit(java.security.spec.AlgorithmParameterSpec p, java.security.SecureRandom r) { alias = ((android.security.keystore.KeyGenParameterSpec) p).getKeystoreAlias(); }
			protected void engineInit(int size, java.security.SecureRandom r) {}
			/**
			 * Each call replaces any key already kept under the same alias.
			 */
			protected javax.crypto.SecretKey engineGenerateKey() {
				javax.crypto.SecretKey k = new javax.crypto.spec.SecretKeySpec(new byte[16], "AES");
				keys.put(alias, k);
				return k;
			}
		}

		/**
		 * Keeps key entries only: certificate lookups return null or false, and load and store do
		 * nothing, so all state is in the keys map.
		 */
		public static final class Store extends java.security.KeyStoreSpi {
			public java.security.Key engineGetKey(String alias, char[] pw) { return keys.get(alias); }
			public java.security.cert.Certificate[] engineGetCertificateChain(String alias) { return null; }
			public java.security.cert.Certificate engineGetCertificate(String alias) { return null; }
			public Date engineGetCreationDate(String alias) { return null; }
			public void engineSetKeyEntry(String a, java.security.Key k, char[] pw, java.security.cert.Certificate[] c) { keys.put(a, k); }
			/**
			 * Keys given as encoded bytes are ignored.
			 */
			public void engineSetKeyEntry(String a, byte[] k, java.security.cert.Certificate[] c) {}
			public void engineSetCertificateEntry(String a, java.security.cert.Certificate c) {}
			public void engineDeleteEntry(String a) { keys.remove(a); }
			public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
			public boolean engineContainsAlias(String a) { return keys.containsKey(a); }
			public int engineSize() { return keys.size(); }
			public boolean engineIsKeyEntry(String a) { return keys.containsKey(a); }
			public boolean engineIsCertificateEntry(String a) { return false; }
			public String engineGetCertificateAlias(java.security.cert.Certificate c) { return null; }
			public void engineStore(java.io.OutputStream o, char[] pw) {}
			public void engineLoad(java.io.InputStream i, char[] pw) {}
		}
	}

	@Test
	public void fingerprintUnlocks() throws Exception {
		// With no AndroidKeyStore provider no key can be made for the finger, which is the first
		// case below.
		java.security.Security.removeProvider("AndroidKeyStore");
		android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
		// Turns the app's fingerprint option on in the preferences the launcher reads.
		app.getSharedPreferences("FingerPrintStatus", 0).edit().putBoolean("FingerPrintStatus", true).commit();
		ShadowFingerprintManager fm = Shadow.extract(app.getSystemService(android.hardware.fingerprint.FingerprintManager.class));
		fm.setIsHardwareDetected(true);
		fm.setDefaultFingerprints(1);
		// Hardware, one enrolled finger and a secure keyguard are set so that only the missing key
		// stops fingerprint unlock.
		shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setIsKeyguardSecure(true);
		// no key can be made for the finger: the password still unlocks
		LauncherActivity p = locked("finger0");
		type(p, R.id.et_password, "pw-finger0");
		click(p, R.id.btn_login);
		opensMainTabs(p);
		// From here the provider is present, so a key can be created and the fingerprint view is
		// offered.
		java.security.Security.addProvider(new KeyStoreStandIn());
		LauncherActivity a = locked("finger1");
		assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.fingerPrint).getVisibility());
		// Fires the shadow's success callback, which must open the main screen.
		fm.authenticationSucceeds();
		opensMainTabs(a);
		// the Samsung path: Samsung Pass identifies the finger
		org.robolectric.shadows.ShadowBuild.setManufacturer("samsung");
		// The manufacturer and the fingerprint feature flag send the launcher down the vendor
		// SDK's path.
		shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_FINGERPRINT, true);
		a = locked("finger2");
		// Simulates a finger through that SDK's test double.
		com.samsung.android.sdk.pass.SpassFingerprint.touch(0, 1);
		opensMainTabs(a);
	}

	static LauncherActivity openLink(String email) {
		// The recovery key is read from the server account set when a reset link was requested,
		// and the link passes it with the username.
		String key = StubServer.find(email).recoveryKey;
		return launch(new Intent(Intent.ACTION_VIEW, Uri.parse("cashewnut://account?username=" + email + "&key=" + key)));
	}

	@Test
	public void linkWithoutQueryOpensTheStartAndItsCloseLetsSinchGo() {
		org.robolectric.android.controller.ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("cashewnut://account"))).setup();
		// A link with no query is treated as a plain start.
		assertTrue(shown(c.get()) instanceof GetStartedFragment);
		// The activity binds a service with itself as the connection and must unbind it when
		// destroyed.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(c.get()));
		c.pause().stop().destroy();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(c.get()));
	}

	@Test
	public void forgotPasswordSendsALinkThatSetsANewPassword() throws Exception {
		String email = TestSupport.signedInUser("forgot1");
		newDevice();
		LauncherActivity s = signinScreen();
		// The forgot-password screen is reached from the sign-in screen, so the email is typed by
		// hand.
		click(s, R.id.forgot_password);
		type(s, R.id.et_email, email);
		click(s, R.id.btn_send);
		waitFor(() -> shown(s) instanceof LinkSentFragment);
		// The reset button stays hidden on the screen that sent the link; only opening the link
		// shows it.
		assertEquals(android.view.View.GONE, s.findViewById(R.id.btn_reset).getVisibility());
		LauncherActivity b = openLink(email);
		assertTrue(shown(b) instanceof LinkSentFragment);
		type(b, R.id.et_password, "fresh1");
		click(b, R.id.btn_reset);
		waitFor(() -> str(R.string.edit_password_changed_successfully).equals(ShadowToast.getTextOfLatestToast()));
		// The reset changes the server password.
		assertEquals("fresh1", StubServer.find(email).password);
		// from the unlock screen the link also sets the password this device checks
		click(locked("forgot2"), R.id.forgot_password);
		// From the unlock screen no email is typed: the stored user's account gets a recovery key.
		waitFor(() -> StubServer.find("forgot2").recoveryKey != null);
		b = openLink("forgot2@test.org");
		type(b, R.id.et_password, "fresh2");
		click(b, R.id.btn_reset);
		// Here the reset also updates the password kept in the local profile, which the unlock
		// check compares against.
		waitFor(() -> "fresh2".equals(AccountManager.getUserProfile().password));
		assertEquals("fresh2", StubServer.find("forgot2").password);
	}

	@Test
	public void mainScreenDialogs() throws Exception {
		TestSupport.signedInUser("dialog1");
		// The server password differs from the stored one, so the start's sign-in is refused.
		StubServer.find("dialog1").password = "elsewhere";
		// A server version of 1.5 against the app's 1.0 makes the main screen offer an update.
		StubServer.appVersion = "1.5";
		// Set true first; the test then watches it turn false as the sign that the sign-in was
		// refused, and true again once the password is accepted.
		CashewnutApplication.vibrateEnabled = true;
		try {
			// The main screen is built from the Intent the launcher started, as Android would do.
			Intent next = shadowOf(launch(null)).getNextStartedActivity();
			MainTabsActivity m = Robolectric.buildActivity(MainTabsActivity.class, next).setup().get();
			String update = str(R.string.update) + " 1.5 " + str(R.string.update_message);
			waitFor(() -> update.equals(dialogText()));
			assertEquals(update, dialogText());
			((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			// The update dialog's positive button opens the app's store page.
			assertEquals("market://details?id=net.torrevex.aqua.life", shadowOf(m).getNextStartedActivity().getDataString());
			// the start's sign-in found the password changed elsewhere: Settings asks for it again
			waitFor(() -> !CashewnutApplication.vibrateEnabled);
			MainSettingsActivity set = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
			click(set, R.id.reload_data_layout);
			android.app.Dialog d = ShadowDialog.getLatestDialog();
			((android.widget.EditText) d.findViewById(R.id.password)).setText("elsewhere");
			d.findViewById(R.id.dialogButtonOK).performClick();
			waitFor(() -> CashewnutApplication.vibrateEnabled);
			// The new password is accepted and stored in the profile.
			assertEquals("Password accepted.", ShadowToast.getTextOfLatestToast());
			assertEquals("elsewhere", AccountManager.getUserProfile().password);
			// the account deactivated on the server: the start's sign-in asks to activate or log out
			StubServer.appVersion = "1.0";
			StubServer.find("dialog1").deactivated = true;
			Robolectric.buildActivity(MainTabsActivity.class).setup();
			waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonActivate) != null);
			d = ShadowDialog.getLatestDialog();
			assertEquals("This account has been deactivated. Enter your password to activate this device again.",
					((android.widget.TextView) d.findViewById(R.id.activateDeviceText)).getText().toString());
			((android.widget.EditText) d.findViewById(R.id.et_password)).setText("wrong");
			d.findViewById(R.id.dialogButtonActivate).performClick();
			assertEquals(str(R.string.login_incorrect_password), ShadowToast.getTextOfLatestToast());
			// A wrong password keeps the activation dialog open and shows a toast.
			assertTrue(d.isShowing());
			((android.widget.EditText) d.findViewById(R.id.et_password)).setText("elsewhere");
			d.findViewById(R.id.dialogButtonActivate).performClick();
			assertFalse(d.isShowing());
			// The right password closes the dialog and clears ISACTIVATE.
			assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("ActivatePreferences", 0).getBoolean("ISACTIVATE", true));
			// still deactivated there: the next start asks again, and Cancel logs out
			MainTabsActivity again = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
			android.app.Dialog first = d;
			// Waits for a dialog other than the one already closed, so the earlier one isn't
			// matched again.
			waitFor(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonCancel) != null);
			ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonCancel).performClick();
			// Cancel logs out: the password is required next time and the launcher is started.
			assertEquals(-1, NotificationSettingsRepository.getSettings().rememberPassword);
			assertEquals(LauncherActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		} finally {
			// Restored even when an assertion fails, because other tests expect version 1.0.
			StubServer.appVersion = "1.0";
		}
	}

	@Test
	public void sharedTextAndImageGoToContactTabs() {
		TestSupport.signedInUser("share1");
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello");
		Intent next = shadowOf(launch(send)).getNextStartedActivity();
		assertEquals(ContactTabsActivity.class.getName(), next.getComponent().getClassName());
		// Shared text reaches the contact picker as the forwarded_message extra.
		assertEquals("hello", next.getStringExtra("forwarded_message"));
		send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/Pictures/cat.png"));
		next = shadowOf(launch(send)).getNextStartedActivity();
		assertEquals(ContactTabsActivity.class.getName(), next.getComponent().getClassName());
		// A shared file Uri is passed on as its path only.
		assertEquals("/sdcard/Pictures/cat.png", next.getStringExtra("filePath"));
	}
}
