/*
 * Drives the client API classes against StubServer over HTTP. It covers sign-up and sign-in,
 * Cashew IDs, profiles, password change and recovery, devices, contact search and sync, and
 * subscription state. The server is started before each test and stopped once after the class.
 * Each test makes its accounts with user, using names no other test uses, and the latest user call
 * leaves that account signed in for the calls after it. Status codes are compared as the server
 * returns them, with 0 expected on calls that should succeed.
 */
package com.torrevex.cashewnut.network.api;

import static org.junit.Assert.*;

import com.torrevex.cashewnut.AppConfig;
import com.torrevex.cashewnut.data.store.ContactStore;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.torrevex.cashewnut.TestSupport;

import stubserver.StubServer;

/** The client classes against the server replacement, started here on a free port. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
	@Before
	public void startServer() throws Exception {
		TestSupport.startServer();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	// Registers name@test.org with a Cashew ID of the name and signs it in
	private static String user(String name) {
		// The phone number is built from the name's hash code, so each name here gets its own
		// number.
		assertEquals(0, AccountApi.register(name, "pw-" + name, "DE", "+49 151 " + Math.abs(name.hashCode()), name + "@test.org"));
		assertTrue(AccountApi.signIn(name + "@test.org"));
		// Registering the Cashew ID uses the auth key that the sign-in just stored.
		assertTrue(AccountApi.registerCashewId(name, AccountApi.getAuthKey()));
		return name + "@test.org";
	}

	private static JSONObject post(String url, String... pair) throws Exception {
		// Posts one name-value pair taken from pair[0] and pair[1] and parses the reply as JSON.
		return new JSONObject(new HttpClient().post(url, new ArrayList<NameValuePair>(Arrays.asList(new BasicNameValuePair(pair[0], pair[1])))));
	}

	@Test
	public void signUpAndSignIn() {
		String email = user("signup1");
		// A second registration with an email already in use gives 10102, and a malformed email
		// gives 10104.
		assertEquals(10102, AccountApi.register("x", "pw", "DE", "+4915100000", email));
		assertEquals(10104, AccountApi.register("x", "pw", "DE", "+4915100000", "not-an-email"));
		// A wrong password gives 10203 and an unknown account 10202; the same codes come back from
		// other endpoints below.
		assertEquals(10203, AccountApi.authenticate(email, "wrong"));
		assertEquals(10202, AccountApi.authenticate("nobody@test.org", "pw"));
		assertEquals(0, AccountApi.authenticate(email, "pw-signup1"));
		assertTrue(AccountApi.isAccountValid(email));
	}

	@Test
	public void cashewId() throws Exception {
		String email = user("cashew1");
		user("cashew2");
		// cashew2 is now signed in, so taking cashew1's ID fails while registering its own ID
		// again succeeds.
		assertFalse(AccountApi.registerCashewId("cashew1", AccountApi.getAuthKey()));
		assertTrue(AccountApi.registerCashewId("cashew2", AccountApi.getAuthKey()));
		JSONObject accounts = new JSONObject(AccountApi.getInstance().getAccounts(email));
		// The accounts for cashew1's email list cashew1 under device_accounts and nothing under
		// other_accounts.
		assertEquals("cashew1", accounts.getJSONArray("device_accounts").getJSONObject(0).getString("username"));
		assertEquals(0, accounts.getJSONArray("other_accounts").length());
	}

	@Test
	public void profile() throws Exception {
		user("profile1");
		assertTrue(AccountApi.updateUserName("profile1", "Profile One"));
		// A phone number made of letters is refused.
		assertFalse(AccountApi.updatePhoneNumber("profile1", "abc", "+49", "DE"));
		JSONObject own = DeviceBeaconUtil.fetchProfile();
		assertEquals("Profile One", own.getString("name"));
		user("profile2");
		// profile2, now signed in, asks for profile1's profile through the other-user path,
		// sending its own password.
		String url = AppConfig.apiBaseUrl + "/user/profile2/otheruser/cashewnut/profile1/getprofile/";
		assertEquals("profile1@test.org", post(url, "password", "pw-profile2").getString("email"));
		assertEquals(10203, post(url, "password", "wrong").getInt("status"));
		// A wrong password gives 10203, and an unknown target account gives 30002.
		assertEquals(30002, post(url.replace("/profile1/", "/nobody1/"), "password", "pw-profile2").getInt("status"));
	}

	@Test
	public void passwordChangeAndRecovery() throws Exception {
		String email = user("password1");
		// The change endpoint takes the new password; afterwards the old password fails and the
		// new one works.
		assertEquals(0, post(AppConfig.apiBaseUrl + "/user/password1/password/change", "password", "new").getInt("status"));
		assertEquals(10203, AccountApi.authenticate(email, "pw-password1"));
		assertEquals(0, AccountApi.authenticate(email, "new"));
		// Recovery uses the second base URL with the email in the path. A GET asks for recovery,
		// and a POST with the stored key and a new password resets it.
		String recovery = AppConfig.sthithiApiBaseUrl + "/user/" + email + "/account/recovery";
		assertEquals(0, new JSONObject(new HttpClient().get(recovery)).getInt("status"));
		assertEquals(10202, new JSONObject(new HttpClient().get(recovery.replace(email, "nobody@test.org"))).getInt("status"));
		// The key is read straight from the stub's account record.
		String key = StubServer.find(email).recoveryKey;
		ArrayList<NameValuePair> reset = new ArrayList<NameValuePair>(Arrays.asList(new BasicNameValuePair("key", key),
				new BasicNameValuePair("password", "again")));
		assertEquals(0, new JSONObject(new HttpClient().post(recovery, reset)).getInt("status"));
		assertEquals(0, AccountApi.authenticate(email, "again"));
	}

	@Test
	public void devices() throws Exception {
		String email = user("devices1");
		JSONObject device = AccountApi.getDevices(email, "devices1").getJSONArray("devices").getJSONObject(0);
		// The first listed device is this one, with a device_id equal to the client's.
		assertEquals(AccountApi.getDeviceId(), device.getString("device_id"));
		assertEquals(10202, AccountApi.remoteWipe(AccountApi.getAuthKey(), "no-such-device").getInt("status"));
		// After this device is wiped, fetchResponse gives 20004, and signing in again with the
		// password works.
		assertEquals(0, AccountApi.remoteWipe(AccountApi.getAuthKey(), AccountApi.getDeviceId()).getInt("status"));
		assertEquals(20004, new JSONObject(AccountApi.fetchResponse(email)).getInt("status"));
		assertEquals(0, AccountApi.authenticate(email, "pw-devices1"));
		// Deactivation takes the device's id field, not its device_id; afterwards no devices are
		// listed.
		String id = AccountApi.getDevices(email, "devices1").getJSONArray("devices").getJSONObject(0).getString("id");
		assertEquals(0, AccountApi.deactivateDevices(AccountApi.getAuthKey(), id).getInt("status"));
		assertEquals(0, AccountApi.getDevices(email, "devices1").getJSONArray("devices").length());
	}

	@Test
	public void contactSearchAndSync() throws Exception {
		user("contact1");
		String email = user("contact2");
		// The search reply maps each found email to an object keyed by Cashew ID; the unknown
		// email is left out.
		String found = AccountApi.searchContacts(AccountApi.getAuthKey(), "", "{\"email\":[\"contact1@test.org\",\"nobody@test.org\"],\"phone\":[]}");
		JSONObject emails = new JSONObject(found).getJSONObject("contacts").getJSONObject("email");
		assertEquals("contact1", emails.getJSONObject("contact1@test.org").getString("contact1"));
		assertFalse(emails.has("nobody@test.org"));
		// A bad key gives 10203.
		assertEquals(10203, new JSONObject(AccountApi.syncContacts("contact2", "bad-key", new JSONObject())).getInt("status"));
		// Of the two names added, only the known one is stored locally and in the server's contact
		// list.
		ServerSync.getInstance().addContacts("contact2", "pw-contact2", new ArrayList<String>(Arrays.asList("contact1", "nobody1")));
		assertEquals("contact1", ContactStore.getInstance().getContact("contact1").name);
		assertEquals("[contact1]", StubServer.find(email).contacts.toString());
	}

	@Test
	public void subscriptionStaysUnpaidUntilMarkedPaid() throws Exception {
		String email = user("subscriber1");
		// Before payment the subscription is Inactive, fetchStatus gives 0 and verify gives 50209.
		JSONObject details = SubscriptionApi.fetchAccount().getJSONObject("subscription_details");
		assertEquals("Inactive", details.getString("subscription_status"));
		assertEquals(0, new JSONObject(PurchaseSignatureVerifier.fetchStatus()).getInt("status"));
		assertEquals(50209, new JSONObject(PurchaseSignatureVerifier.verify("payload", new JSONObject(), "key")).getInt("status"));
		// After markPaid the account is Active with type P, and the two codes become 40208 and 0.
		StubServer.markPaid(email);
		details = SubscriptionApi.fetchAccount().getJSONObject("subscription_details");
		assertEquals("P", details.getString("subscription_type"));
		assertEquals("Active", details.getString("subscription_status"));
		assertEquals(40208, new JSONObject(PurchaseSignatureVerifier.fetchStatus()).getInt("status"));
		assertEquals(0, new JSONObject(PurchaseSignatureVerifier.verify("payload", new JSONObject(), "key")).getInt("status"));
	}
}
