/*
 * Robolectric tests of voice and video calls between the device user and a second Sinch client
 * started in the same process. setUp signs ann in, stores bob as her contact, grants audio,
 * storage and camera permissions, and starts bobPhone, whose listener puts each incoming call into
 * bobCalls. Outgoing tests pick an entry from a conversation's call menu, run the call screen and
 * let bob answer or hang up. Incoming tests have bob ring the open app and drive
 * IncomingCallScreenActivity. Most tests end by comparing the call log kept for the ann-bob thread
 * as "content/action" strings.
 */
package com.torrevex.cashewnut;

import static com.torrevex.cashewnut.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.media.*;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import com.sinch.android.rtc.*;
import com.sinch.android.rtc.calling.*;
import com.sinch.android.rtc.video.VideoController;
import com.torrevex.cashewnut.account.ChatsFragment;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.audiocall.CallScreenActivity;
import com.torrevex.cashewnut.data.store.*;
import com.torrevex.cashewnut.model.MessageHeader;
import com.torrevex.cashewnut.videocall.*;

import java.time.Duration;
import java.util.*;

import net.torrevex.aqua.life.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The device is ann; bob's phone is a second Sinch client started here (the other device). */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
	/**
	 * Goes into the user ids, for example "ca1ann", so each test works with new accounts.
	 */
	static int run;
	Application app;
	String ann, bob, thread;
	SinchClient bobPhone;
	/**
	 * Calls bob's phone takes part in: the listener appends calls it receives, and ring() puts
	 * calls bob places at index 0, so index 0 is the call under test in both cases.
	 */
	final List<Call> bobCalls = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		app = RuntimeEnvironment.getApplication();
		run++;
		ann = "ca" + run + "ann";
		bob = "ca" + run + "bob";
		// The thread id is "ann,bob", for example "ca1ann,ca1bob"; the conversation extras and the
		// call-log lookup in logged() both use it.
		thread = ann + "," + bob;
		TestSupport.signedInUser(ann);
		// bob is stored under the name "Bob", which the call screens must show as the remote user.
		ContactStore.getInstance().insertContact(bob, "Bob", "", bob + "@test.org");
		shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
		bobPhone = Sinch.getSinchClientBuilder().context(app).userId(bob).build();
		// The listener is added before start, so no incoming call can arrive before it is
		// registered.
		bobPhone.getCallClient().addCallClientListener((c, call) -> bobCalls.add(call));
		bobPhone.start();
	}

	/** Opens the chat with bob as the contact list does, picks the call menu's option and returns the call screen's Intent. */
	Intent callFromChat(int option) {
		Intent chat = new Intent(app, ConversationViewActivity.class).putExtra("from", ann).putExtra("to", bob)
				.putExtra("threadId", thread).putExtra("groupId", "");
		ConversationViewActivity conv = Robolectric.buildActivity(ConversationViewActivity.class, chat).setup().get();
		idle();
		shadowOf(conv).clickMenuItem(R.id.call);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, 0);
		idle();
		return shadowOf(conv).getNextStartedActivity();
	}

	/**
	 * Reads a private field of the screen and then that object's "tone" field; ringback counts as
	 * sounding while tone is non-null.
	 */
	static boolean ringback(Activity screen, String field) {
		return ReflectionHelpers.getField(ReflectionHelpers.getField(screen, field), "tone") != null;
	}

	/**
	 * True if any posted notification has FLAG_ONGOING_EVENT set, which the tests expect while a
	 * call is ringing or running.
	 */
	boolean ongoingNotification() {
		for (Notification n : shadowOf((NotificationManager) app.getSystemService("notification")).getAllNotifications())
			if ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0) return true;
		return false;
	}

	/** The duration shown a second after the answer. */
	static String runningDuration(Activity screen) throws Exception {
		idle();
		Thread.sleep(1100);
		idle();
		String shown = text(screen, R.id.callDuration);
		assertTrue(shown, shown.matches("00:0[1-3]"));
		return shown;
	}

	/**
	 * One "content/action" string per logged call, for example the voice-call label followed by
	 * "00:01/6".
	 */
	List<String> logged() {
		List<String> l = new ArrayList<>();
		for (MessageHeader m : CallStore.getInstance().getMessagesForThread(thread)) l.add(m.content + "/" + m.action);
		return l;
	}

	/**
	 * An outgoing voice call: it rings at bob, bob answers, speaker and mute are toggled, and a
	 * hang-up ends the call, removes the notification and logs one entry.
	 */
	@Test
	public void voiceCallFromConversation() throws Exception {
		Intent open = callFromChat(0);
		assertEquals(CallScreenActivity.class.getName(), open.getComponent().getClassName());
		CallScreenActivity cs = Robolectric.buildActivity(CallScreenActivity.class, open).setup().get();
		// Real time for the Sinch call to reach bob's client before the screen's text is checked.
		Thread.sleep(600);
		idle();
		assertEquals("Bob", text(cs, R.id.remoteUser));
		assertEquals(app.getString(R.string.calling_intial), text(cs, R.id.callDuration));
		assertTrue(ringback(cs, "audioController"));
		assertTrue(ongoingNotification());
		assertFalse(bobCalls.get(0).getDetails().isVideoOffered());
		bobCalls.get(0).answer();
		String shown = runningDuration(cs);
		assertFalse(ringback(cs, "audioController"));

		// Each button is pressed twice; the second press must bring both the speaker and the mute
		// back to off.
		AudioManager audio = (AudioManager) app.getSystemService("audio");
		cs.findViewById(R.id.speaker).performClick();
		cs.findViewById(R.id.mic).performClick();
		assertTrue(audio.isSpeakerphoneOn() && audio.isMicrophoneMute());
		cs.findViewById(R.id.speaker).performClick();
		cs.findViewById(R.id.mic).performClick();
		assertFalse(audio.isSpeakerphoneOn() || audio.isMicrophoneMute());

		cs.findViewById(R.id.hangupButton).performClick();
		idle();
		assertTrue(cs.isFinishing());
		// The end cause on bob's side shows that the hang-up reached him.
		assertEquals(CallEndCause.HUNG_UP, bobCalls.get(0).getDetails().getEndCause());
		assertFalse(ongoingNotification());
		assertEquals(Arrays.asList(app.getString(R.string.voice_call_time) + shown + "/6"), logged());
	}

	@Test
	public void videoCallFromConversation() throws Exception {
		Intent open = callFromChat(1);
		assertEquals(VideoCallScreenActivity.class.getName(), open.getComponent().getClassName());
		VideoCallScreenActivity vs = Robolectric.buildActivity(VideoCallScreenActivity.class, open).setup().get();
		idle();
		assertTrue(ringback(vs, "ringbackPlayer"));
		assertTrue(ongoingNotification());
		assertTrue(bobCalls.get(0).getDetails().isVideoOffered());
		bobCalls.get(0).answer();
		String shown = runningDuration(vs);
		assertFalse(ringback(vs, "ringbackPlayer"));
		VideoController video = vs.sinchBinder.getVideoController();
		View local = video.getLocalView();
		ViewGroup localFrame = vs.findViewById(R.id.localVideo);
		assertSame(localFrame, local.getParent());
		assertSame(vs.findViewById(R.id.remoteVideo), video.getRemoteView().getParent());
		AudioManager audio = (AudioManager) app.getSystemService("audio");
		assertTrue(audio.isSpeakerphoneOn());
		vs.findViewById(R.id.speaker).performClick();
		vs.findViewById(R.id.mic).performClick();
		assertFalse(audio.isSpeakerphoneOn());
		assertTrue(audio.isMicrophoneMute());
		// A tap on the local frame switches the camera; the visible effect is the local view's
		// mirror, scaleX, changing sign.
		float front = local.getScaleX();
		localFrame.performClick();
		assertEquals(-front, local.getScaleX(), 0);

		// This time bob ends the call; the screen must finish on a remote hang-up as well.
		bobCalls.get(0).hangup();
		idle();
		assertTrue(vs.isFinishing());
		assertFalse(ongoingNotification());
		assertEquals(Arrays.asList(app.getString(R.string.video_call_time) + shown + "/6"), logged());
	}

	/** A screen recreated during the call (a rotation) keeps the call and takes over its events. */
	@Test
	public void videoCallKeepsRunningWhenTheScreenIsRecreated() throws Exception {
		// The call is answered and its timer checked on the first screen before recreate()
		// replaces it.
		ActivityController<VideoCallScreenActivity> screen = Robolectric.buildActivity(VideoCallScreenActivity.class, callFromChat(1)).setup();
		idle();
		bobCalls.get(0).answer();
		runningDuration(screen.get());
		VideoCallScreenActivity vs = screen.recreate().get();
		idle();
		// The Sinch call survives the new screen, and the single log entry afterwards shows that
		// the call was logged once, not once per screen.
		assertEquals(CallState.ESTABLISHED, bobCalls.get(0).getState());
		String shown = runningDuration(vs);
		bobCalls.get(0).hangup();
		idle();
		assertTrue(vs.isFinishing());
		assertEquals(Arrays.asList(app.getString(R.string.video_call_time) + shown + "/6"), logged());
	}

	/** Bob calls the open app; returns the incoming screen SinchService opens. */
	IncomingCallScreenActivity ring(boolean video) {
		Call out = video ? bobPhone.getCallClient().callUserVideo(ann) : bobPhone.getCallClient().callUser(ann);
		bobCalls.add(0, out);
		idle();
		Intent in = shadowOf(app).getNextStartedActivity();
		assertEquals(IncomingCallScreenActivity.class.getName(), in.getComponent().getClassName());
		IncomingCallScreenActivity s = Robolectric.buildActivity(IncomingCallScreenActivity.class, in).setup().get();
		idle();
		assertFalse(s.isFinishing());
		assertEquals("Bob", text(s, R.id.remoteUser));
		assertEquals(app.getString(video ? R.string.incoming_video_call : R.string.incoming_voice_call), text(s, R.id.callState));
		assertTrue(ringtone(s).isPlaying());
		return s;
	}

	static Ringtone ringtone(Activity s) {
		return ReflectionHelpers.getField(s, "ringtone");
	}

	/**
	 * Gives the app a default ringtone whose file ShadowMediaPlayer knows, 3000 ms long, and a
	 * ring volume of 5, so the ringtone checks in ring() have something to play; then opens the
	 * main tabs.
	 */
	MainTabsActivity appOpen() {
		Uri tone = Uri.parse("file:///system/media/ring.ogg");
		RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, tone);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(3000, 0));
		((AudioManager) app.getSystemService("audio")).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		MainTabsActivity tabs = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
		idle();
		return tabs;
	}

	/** Answering opens the voice or the video screen; each later call rings again. */
	@Test
	public void incomingCallsAnswered() throws Exception {
		MainTabsActivity tabs = appOpen();
		List<String> shown = new ArrayList<>();
		for (boolean video : new boolean[] {false, true}) {
			IncomingCallScreenActivity in = ring(video);
			in.findViewById(R.id.answerButton).performClick();
			idle();
			assertTrue(in.isFinishing());
			assertFalse(ringtone(in).isPlaying());
			Intent open = shadowOf(in).getNextStartedActivity();
			assertEquals((video ? VideoCallScreenActivity.class : CallScreenActivity.class).getName(), open.getComponent().getClassName());
			// An answered incoming call opens its screen with Call_Type 1.
			assertEquals(1, open.getIntExtra("Call_Type", 0));
			Activity screen = video ? Robolectric.buildActivity(VideoCallScreenActivity.class, open).setup().get()
					: Robolectric.buildActivity(CallScreenActivity.class, open).setup().get();
			shown.add(runningDuration(screen));
			bobCalls.get(0).hangup();
			idle();
			assertTrue(screen.isFinishing());
		}
		assertEquals(Arrays.asList(app.getString(R.string.voice_call_time) + shown.get(0) + "/7", app.getString(R.string.video_call_time) + shown.get(1) + "/7"), logged());
		assertEquals(app.getString(R.string.video_call_time) + shown.get(1), chatRow(tabs, R.id.message));
	}

	/** Declining ends bob's call and logs nothing; a call nobody answers is logged as missed and listed. */
	@Test
	public void incomingCallDeclinedOrMissed() throws Exception {
		MainTabsActivity tabs = appOpen();
		IncomingCallScreenActivity in = ring(false);
		in.findViewById(R.id.declineButton).performClick();
		idle();
		assertTrue(in.isFinishing());
		assertFalse(ringtone(in).isPlaying());
		assertEquals(CallEndCause.DENIED, bobCalls.get(0).getDetails().getEndCause());
		assertTrue(logged().isEmpty());

		in = ring(true);
		// 61 s of main-looper time takes the ringing call past the point where the app gives up on
		// it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(in.isFinishing());
		assertFalse(ringtone(in).isPlaying());
		assertEquals(CallEndCause.NO_ANSWER, bobCalls.get(0).getDetails().getEndCause());
		assertEquals(Arrays.asList(app.getString(R.string.missed_video) + "/5"), logged());
		// The top chat row shows bob's id, trimmed, as his name.
		assertEquals(bob, chatRow(tabs, R.id.name).trim());
		assertEquals(app.getString(R.string.missed_video), chatRow(tabs, R.id.message));

		// answer tapped on the screen of a call the app no longer holds: the screen just closes
		in = Robolectric.buildActivity(IncomingCallScreenActivity.class, new Intent(app, IncomingCallScreenActivity.class).putExtra("CALL_ID", "gone")).setup().get();
		idle();
		in.findViewById(R.id.answerButton).performClick();
		assertTrue(in.isFinishing());
	}

	/** A text of the chat list's top row. */
	static String chatRow(MainTabsActivity tabs, int id) {
		idle();
		return text(row(chatList(tabs), 0), id);
	}
}
