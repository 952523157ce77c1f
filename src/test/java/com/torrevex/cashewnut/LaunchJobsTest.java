package com.torrevex.cashewnut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.torrevex.cashewnut.account.GetStartedFragment;
import com.torrevex.cashewnut.account.LoginFragment;
import com.torrevex.cashewnut.activities.ContactTabsActivity;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.data.NotificationSettingsRepository;
import com.torrevex.cashewnut.model.AppSettings;

import net.torrevex.aqua.life.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
	}

	static LauncherActivity launch(Intent intent) {
		LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	static Fragment shown(LauncherActivity a) {
		return a.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void launchRoutesByProfileAndSettings() {
		assertTrue(shown(launch(null)) instanceof GetStartedFragment);
		TestSupport.signedInUser("route1");
		LauncherActivity a = launch(null);
		assertEquals(MainTabsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		AppSettings s = NotificationSettingsRepository.getSettings();
		s.rememberPassword = 0;
		NotificationSettingsRepository.saveSettings(s);
		assertTrue(shown(launch(null)) instanceof LoginFragment);
	}

	@Test
	public void sharedTextAndImageGoToContactTabs() {
		TestSupport.signedInUser("share1");
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello");
		Intent next = shadowOf(launch(send)).getNextStartedActivity();
		assertEquals(ContactTabsActivity.class.getName(), next.getComponent().getClassName());
		String key = RuntimeEnvironment.getApplication().getString(R.string.share_text);
		assertEquals("hello", next.getStringExtra(key));
		send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/Pictures/cat.png"));
		next = shadowOf(launch(send)).getNextStartedActivity();
		assertEquals(ContactTabsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("/sdcard/Pictures/cat.png", next.getStringExtra(RuntimeEnvironment.getApplication().getString(R.string.share_file_path)));
	}
}
