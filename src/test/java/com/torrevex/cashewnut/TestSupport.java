package com.torrevex.cashewnut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.data.NotificationSettingsRepository;
import com.torrevex.cashewnut.data.db.DatabaseHelper;
import com.torrevex.cashewnut.model.AppSettings;
import com.torrevex.cashewnut.model.UserProfile;
import com.torrevex.cashewnut.network.api.AccountApi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Shared set-up of the job tests: the server replacement, a fresh device and a signed-in user. */
public final class TestSupport {

	/** Call first in each test (@Before): server up, this test's own database, SinchService bound. */
	public static void setUp() throws Exception {
		int port = StubServer.start(0);
		if (!String.valueOf(port).equals(System.getProperty("cashewnut.port"))) {
			System.setProperty("cashewnut.port", String.valueOf(port));
			AppConfig.load();
		}
		DatabaseHelper old = ReflectionHelpers.getStaticField(DatabaseHelper.class, "shared");
		if (old != null) old.close();
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "shared", null);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SinchService.class),
				Robolectric.setupService(SinchService.class).onBind(new Intent()));
	}

	/**
	 * Signs up name as PhoneSignUpFragment and CashewIdFragment do, with the settings record
	 * MainTabsActivity makes and "remember me" on: the launcher goes straight to MainTabsActivity.
	 */
	public static String signedInUser(String name) {
		String email = name + "@test.org", phone = "1555" + (1000000 + Math.abs(name.hashCode()) % 9000000);
		assertEquals(0, AccountApi.register(name, "pw-" + name, "US", phone, email));
		AccountManager.saveUserProfile(new UserProfile(name, "pw-" + name, email, email, phone, "1", "US", ""));
		assertTrue(AccountApi.signIn(email));
		assertTrue(AccountApi.registerCashewId(name, AccountManager.getUserProfile().token));
		CashewnutActivity.ensureSettingsRecord();
		AppSettings s = NotificationSettingsRepository.getSettings();
		s.rememberPassword = 1;
		NotificationSettingsRepository.saveSettings(s);
		return email;
	}
}
