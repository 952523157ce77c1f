/*
 * Checks under Robolectric that app settings and the user profile survive a database restart. Each
 * test first nulls DatabaseHelper's static shared field, so it gets its own database rather than
 * one a previous test left open. restart closes the database and nulls the field the same way, so
 * the next read must come from what was written to the file.
 */
package com.torrevex.cashewnut.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.torrevex.cashewnut.data.db.DatabaseHelper;
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.model.AppSettings;
import com.torrevex.cashewnut.model.UserProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountAndSettingsTest {

	@Before
	public void freshDatabase() {
		// Without this, the helper held over from the previous test would be reused.
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "shared", null);
	}

	/** Closes the database as a restart does; the next use opens the file again. */
	static void restart() {
		DatabaseHelper.getDatabase().close();
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "shared", null);
	}

	@Test
	public void settingsAreSavedAndReadBackAfterARestart() {
		// Before any save there is no settings row, so null comes back rather than defaults.
		assertNull(NotificationSettingsRepository.getSettings());
		AppSettings s = new AppSettings();
		s.rememberPassword = 1;
		s.notificationMode = 3;
		s.language = "de";
		NotificationSettingsRepository.saveSettings(s);
		// The second save changes the mode from 3 to 2; reading 2 after the restart shows it
		// replaced the earlier value.
		s.notificationMode = 2;
		NotificationSettingsRepository.save(s);
		restart();

		AppSettings back = NotificationSettingsRepository.getSettings();
		assertEquals(1, back.rememberPassword);
		assertEquals(2, back.notificationMode);
		assertEquals("de", back.language);
	}

	@Test
	public void theProfileKeepsWhatALaterSaveLeavesOut() {
		AccountManager.saveUserProfile(new UserProfile("Ann", "pw1", "ann@x.org", "ann@x.org", "555", "1", "US", ""));
		// This update sets only the Cashew ID and the password; every other field is left unset.
		UserProfile update = new UserProfile();
		update.cashewId = "ann";
		update.password = "pw2";
		AccountManager.saveUserProfile(update);
		restart();

		UserProfile p = AccountManager.getUserProfile();
		// The name from the first save survives, while the password shows the later value.
		assertEquals("Ann", p.name);
		assertEquals("pw2", p.password);
		// The account store sees the Cashew ID that was written through AccountManager.
		assertEquals("ann", AccountStore.getInstance().getAccount().cashewId);
	}
}
