/*
 * Robolectric tests of sending and receiving attachments and voice notes in a conversation, with
 * ann's chat screen on the device and bob as a peer account that talks to StubServer directly.
 * Helpers build repeatable test files and act out a peer's attachment upload (send the message,
 * upload the sealed bytes, then link them with cmd 5) and a peer's download (cmd 6, then decrypt
 * and trim). Each test opens ann's chat with bob and drives taps, pickers and activity results
 * through Robolectric shadows. It then checks both what ann's screen shows and that bob gets back
 * exactly the bytes that were sent. A static counter gives every test new account ids.
 */
package com.torrevex.cashewnut;

import static com.torrevex.cashewnut.TestSupport.*;
import static com.torrevex.cashewnut.ConversationJobsTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.torrevex.cashewnut.activities.ContactTabsActivity;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.activities.list.ImageGalleryActivity;
import com.torrevex.cashewnut.activities.list.ProfileActivity;
import com.torrevex.cashewnut.attachments.ViewVideo;
import com.torrevex.cashewnut.crypto.AesCipher;
import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.model.Attachment;
import com.torrevex.cashewnut.model.ChatEntry;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.OutgoingRequest;
import com.torrevex.cashewnut.protocol.MessageFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

import net.torrevex.aqua.life.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Attachments, voice notes and the profile; ann on the device, bob on plain AMQP (as in ConversationJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class ConversationMediaJobsTest {
	/**
	 * Counts the tests run in this JVM; setUp builds ids from cm and this count, so the first test
	 * uses cm1 and cm1ann and later tests never reuse an earlier test's accounts.
	 */
	static int run;
	String ann;
	TestSupport.Peer bob;

	@Before
	public void setUp() throws Exception {
		// The pre-increment gives bob and ann the same new count; ann is only an id string, while
		// bob is a Peer that tearDown closes.
		bob = users("cm" + ++run);
		ann = "cm" + run + "ann";
		// Every source Robolectric's MediaPlayer opens reports a 5000 ms duration and no
		// preparation delay, which is why the voice note test expects a seek bar max of 5000 and
		// playback to end within a few seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
	}

	@After
	public void tearDown() throws Exception {
		bob.close();
	}

	/** A picture (.png, .jpg) or n random bytes, in the device's storage. */
	static File file(String name, int n) throws Exception {
		// Files go in the app's external files directory, so a name used twice in one test
		// overwrites the earlier file.
		File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
		// Names ending in g (pic.png, shot.jpg) get an image; any other name gets raw bytes.
		if (name.endsWith("g")) {
			Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			// n picks the colour by being OR-ed into opaque black, so 0xff0000 gives solid red and
			// the same n always gives the same pixels; the image is encoded as PNG at full quality
			// whatever the extension.
			b.eraseColor(0xFF000000 | n);
			try (FileOutputStream out = new FileOutputStream(f)) {
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} else {
			byte[] b = new byte[n];
			// Seeding Random with n makes the bytes repeatable, so a test can call file again with
			// the same name and n to get the expected content, as with song.mp3 and 2000.
			new Random(n).nextBytes(b);
			Files.write(f.toPath(), b);
		}
		return f;
	}

	/** p's app sends the file to "to" as OutboundManager, GroupSender and the uploader do. */
	static void sendsFile(TestSupport.Peer p, String to, File f) throws Exception {
		// The sender must be marked paid on the stub server before it sends.
		StubServer.markPaid(p.id);
		HashMap<String, String> files = new HashMap<>();
		files.put(f.getName(), f.getPath());
		// One attachment keyed by file name; the built message's first attachment later supplies
		// size, padding and mime for the cmd 5 step.
		FullMessage m = OutboundManager.buildMessage(p.id, to, "s", "", files, new OutgoingRequest());
		m.header.clientId = new JSONObject().put("client_id", f.getName()).toString();
		// The formatted message goes first because the server's reply carries the msg_id that the
		// attachment record must point to.
		int sid = p.takes(p.send(new MessageFormatter().formatMessage(m, ""))).getInt("msg_id");
		Attachment a = m.attachments.get(0);
		// The file is sealed with the same key provider inputs the message was formatted with (key
		// id 1, sender, recipients), so the recipient can derive the key; the sealed form is
		// padded, which is why bobFetches trims to size.
		byte[] sealed = AesCipher.encryptPadded(MessageFormatter.getKeyProvider("1", p.id, m.recipients, ""), Files.readAllBytes(f.toPath()));
		// The upload reply names the stored blob, and that name is how the attachment is fetched
		// later.
		String name = p.takes(p.send("upload", sealed)).getString("uploaded_file_name");
		// cmd 5 links the uploaded blob to attachment index 0 of message sid, along with the plain
		// size, padding and mime the recipient needs.
		p.takes(p.send(new JSONObject().put("cmd", "5").put("data", new JSONObject().put("msg_id", sid).put("index", 0).put("size", a.size)
				.put("padding", a.padding).put("mime", a.mimeType).put("attachment_name", name)).toString()));
	}

	/** bob's app fetches (cmd 6) the attachment of ann's message and opens it with their key. */
	byte[] bobFetches(JSONObject message) throws Exception {
		// Only the first attachment is fetched and checked.
		JSONObject a = message.getJSONArray("attachments").getJSONObject(0);
		// cmd 6 asks by the message's header id and the attachment name, and the reply's data
		// field holds the sealed bytes as Base64.
		JSONObject got = bob.takes(bob.send(new JSONObject().put("cmd", "6").put("data", new JSONObject()
				.put("msg_id", message.getJSONObject("header").getInt("id")).put("attachment_name", a.getString("name"))).toString()));
		// The key is rebuilt from ann as sender and a one-entry recipient list holding bob,
		// matching how sendsFile builds it from the sender and m.recipients.
		ChatEntry to = new ChatEntry();
		to.memberId = bob.id;
		byte[] plain = AesCipher.decryptTrimmed(MessageFormatter.getKeyProvider("1", ann, new Vector<>(asList(to)), ""),
				Base64.getDecoder().decode(got.getString("data")), false);
		// Decrypted output can run past the real length, so it is cut to the attachment's size; a
		// 3000-byte pdf comes back as exactly 3000 bytes.
		return java.util.Arrays.copyOf(plain, a.getInt("size"));
	}

	/** Runs the screen's work task by task until the last row's message is sent; the top progress its bar showed. */
	static int uploadProgress(ListView l) throws Exception {
		// Holds the highest upload position seen on the last row; sampling after every single task
		// catches the bar's values as they rise instead of only the final state.
		int top = 0;
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Up to 200 rounds of draining the main looper; it stops once the list has a row and the
		// last row's status icon is the done icon.
		for (int i = 0; i < 200 && (l.getAdapter().getCount() == 0 || icon(last(l), R.id.status) != R.drawable.ic_done_black_24dp); i++) {
			while (!looper.isIdle()) {
				looper.runOneTask();
				int n = l.getAdapter().getCount();
				if (n > 0) top = Math.max(top, ReflectionHelpers.<Integer>getField(l.getAdapter().getItem(n - 1), "position")); // what the row's bar shows
			}
			// The sleep lets background upload work make progress and post more tasks back to the
			// looper.
			Thread.sleep(50);
		}
		return top;
	}

	static void attach(ConversationViewActivity a, int item) {
		// item is the position in the attach chooser; the tests use 0 for camera, 1 for gallery, 2
		// for audio and 3 for the file picker, as their intent assertions show.
		a.findViewById(R.id.attach).performClick();
		choose(item);
	}

	/** The row as the list shows it. */
	static View shown(ListView l, int row) {
		// populateItems makes the shadow list create its child views; children are indexed from
		// the first visible row, so row is shifted by getFirstVisiblePosition.
		shadowOf(l).populateItems();
		return l.getChildAt(row - l.getFirstVisiblePosition());
	}

	/** Taps the attachment of the row (its thumbnail or audio button). */
	static void tapAttachment(ListView l, int row) {
		View v = shown(l, row);
		// Audio rows show their audio layout and are tapped on the play button; other rows are
		// tapped on the thumbnail.
		v.findViewById(v.findViewById(R.id.audio_layout).getVisibility() == View.VISIBLE ? R.id.audio_button : R.id.thumbnail).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void attachFromGalleryCameraAndFilePickerUploadsForTheRecipient() throws Exception {
		StubServer.markPaid(ann);
		// Granting CAMERA up front lets choice 0 start the camera directly instead of asking for
		// permission, unlike attachingWithoutPermissionOrFileSendsNothing.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ConversationViewActivity a = open(chat(ann, bob.id));
		ListView l = list(a);
		File pic = file("pic.png", 0xff0000), doc = file("doc.pdf", 3000);

		attach(a, 1);
		IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADCIM%2Fpic.png");
		// Registering the stream lets the activity's content resolver read the picked Uri as
		// pic.png's bytes.
		shadowOf(a.getContentResolver()).registerInputStream(picked, new FileInputStream(pic));
		shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// Only the gallery send is driven through uploadProgress, which also checks that the row's
		// bar reached 100 before the done icon appeared.
		assertEquals(100, uploadProgress(l));
		JSONObject got = from(bob, ann);
		assertEquals("image/png", got.getJSONArray("attachments").getJSONObject(0).getString("mime"));
		assertArrayEquals(Files.readAllBytes(pic.toPath()), bobFetches(got));

		attach(a, 2);
		IntentForResult audio = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("audio/*", audio.intent.getType());
		Uri song = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AMusic%2Fsong.mp3");
		shadowOf(a.getContentResolver()).registerInputStream(song, new FileInputStream(file("song.mp3", 2000)));
		shadowOf(a).receiveResult(audio.intent, Activity.RESULT_OK, new Intent().setData(song));
		got = from(bob, ann);
		assertEquals("audio/mpeg", got.getJSONArray("attachments").getJSONObject(0).getString("mime"));
		assertArrayEquals(Files.readAllBytes(file("song.mp3", 2000).toPath()), bobFetches(got));

		attach(a, 0);
		IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera intent carries the output Uri the app chose; its path after /external/ is
		// taken as relative to external storage, and a picture is copied there before the result
		// comes back.
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File shot = new File(Environment.getExternalStorageDirectory(), out.getPath().substring("/external/".length()));
		Files.copy(file("shot.jpg", 0x00ff00).toPath(), shot.toPath());
		// Data is null because the photo is expected at the output Uri; bob should receive the
		// file under the shot's own name.
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
		got = from(bob, ann);
		assertEquals(shot.getName(), got.getJSONArray("attachments").getJSONObject(0).getString("name"));
		assertArrayEquals(Files.readAllBytes(shot.toPath()), bobFetches(got));

		attach(a, 3);
		IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(com.torrevex.cashewnut.activities.FilePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
		// The file picker answers with a file_path extra rather than a Uri.
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("file_path", doc.getPath()));
		got = from(bob, ann);
		assertEquals("application/pdf", got.getJSONArray("attachments").getJSONObject(0).getString("mime"));
		assertArrayEquals(Files.readAllBytes(doc.toPath()), bobFetches(got));
	}

	@Test
	public void receivedMediaIsFetchedThenPagedPlayedAndForwarded() throws Exception {
		StubServer.markPaid(ann);
		// n is the name length shifted left by 8, so one.png and two.png (7 characters each) both
		// get 7 << 8 = 1792, and the forward check later rebuilds one.png with that value.
		for (String name : new String[] {"one.png", "two.png"}) sendsFile(bob, ann, file(name, name.length() << 8));
		sendsFile(bob, ann, file("clip.mp4", 4000));
		sendsFile(bob, ann, file("doc.pdf", 3000));
		ConversationViewActivity a = open(chat(ann, bob.id));
		ListView l = list(a);
		// Five rows for four sent files; rows 1 to 4 are then tapped as the attachments in the
		// order bob sent them.
		waitFor(() -> l.getAdapter().getCount() == 5);
		// Tapping an attachment not yet on the device starts no viewer; these taps only begin the
		// downloads awaited next.
		for (int r = 1; r <= 4; r++) {
			tapAttachment(l, r);
			assertNull(shadowOf(a).getNextStartedActivity());
		}
		File media = new File(Environment.getExternalStorageDirectory(), "Cashewnut/attachment");
		// Downloads land in Cashewnut/attachment on external storage; the test waits until all
		// four are there.
		waitFor(() -> media.list().length == 4);
		tapAttachment(l, 4);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " application/pdf", view.getAction() + " " + view.getType());
		// The viewer intent's Uri must resolve through the content resolver to the original pdf
		// bytes.
		assertArrayEquals(Files.readAllBytes(file("doc.pdf", 3000).toPath()), org.apache.commons.io.IOUtils.toByteArray(a.getContentResolver().openInputStream(view.getData())));

		tapAttachment(l, 2);
		Intent open = shadowOf(a).getNextStartedActivity();
		// The gallery is built from the intent the tap started; it has three pages and opens on
		// the second, the tapped two.png.
		ImageGalleryActivity g = Robolectric.buildActivity(ImageGalleryActivity.class, open).setup().get();
		ViewPager pager = g.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("2 of 3", g.getSupportActionBar().getTitle().toString());
		// Moving to index 2 updates the title, which counts from 1.
		pager.setCurrentItem(2);
		assertEquals("3 of 3", g.getSupportActionBar().getTitle().toString());

		tapAttachment(l, 3);
		ViewVideo v = Robolectric.buildActivity(ViewVideo.class, shadowOf(a).getNextStartedActivity()).setup().get();
		VideoView video = v.findViewById(R.id.videoView);
		assertTrue(video.isPlaying());
		// The video must play from a file whose bytes equal the sent clip.
		assertArrayEquals(Files.readAllBytes(file("clip.mp4", 4000).toPath()), Files.readAllBytes(new File(shadowOf(video).getVideoPath()).toPath()));

		// Selecting row 1 (one.png) and choosing forward opens the contact tabs; tapping bob there
		// starts the screen that sends the attachment on to bob.
		select(a, 1).getMenu().performIdentifierAction(R.id.forward, 0);
		Intent forward = shadowOf(a).getNextStartedActivity();
		ContactTabsActivity tabs = Robolectric.buildActivity(ContactTabsActivity.class, forward).setup().get();
		tap(contacts(tabs), bob.id);
		open(shadowOf(tabs).getNextStartedActivity());
		JSONObject got = from(bob, ann);
		assertEquals("image/png", got.getJSONArray("attachments").getJSONObject(0).getString("mime"));
		assertArrayEquals(Files.readAllBytes(file("one.png", 7 << 8).toPath()), bobFetches(got));
	}

	/** Presses the record button for the time, then lifts the finger at x (negative: swiped left). */
	static void hold(ConversationViewActivity a, long millis, float x) throws Exception {
		View record = a.findViewById(R.id.record);
		// The down event at (0,0) starts recording and sets the activity's recordPath, so that
		// field is read only after it.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		String path = ReflectionHelpers.getField(a, "recordPath");
		Files.write(new File(path).toPath(), new byte[700]); // what the recorder writes meanwhile
		Thread.sleep(millis);
		// A negative x is sent as a move, not a lift, to act out a swipe to the left; any other x
		// lifts the finger there.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, x < 0 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x, 0, 0));
		// Idling runs what the release or swipe posted, such as the send.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void voiceNoteRecordsWhileHeldSendsOnReleaseAndPlaysBack() throws Exception {
		StubServer.markPaid(ann);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ConversationViewActivity a = open(chat(ann, bob.id));
		ListView l = list(a);
		// A 1200 ms hold released at x 10 is long enough to send; the note carries the 700 zero
		// bytes written during the hold.
		hold(a, 1200, 10);
		JSONObject got = from(bob, ann);
		assertEquals("audio/3gpp", got.getJSONArray("attachments").getJSONObject(0).getString("mime"));
		assertArrayEquals(new byte[700], bobFetches(got));

		waitFor(() -> l.getAdapter().getCount() == 2);
		tapAttachment(l, 1);
		View row = shown(l, 1);
		SeekBar seek = row.findViewById(R.id.seek_bar);
		// Tapping play switches the button to pause, and the bar's max is the 5000 ms duration set
		// in setUp.
		assertEquals(R.drawable.ic_pause_black_24dp, icon(row, R.id.audio_button));
		assertEquals(5000, seek.getMax());
		seek.setProgress(2500);
		// setProgress alone does not reach the app, so the listener is called as a user drag would
		// (fromUser true) to seek to 2500 ms.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 2500, true);
		ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
		// After 300 ms of playback the bar must sit from 2500 to just under 3000, showing both
		// that the seek took and that progress updates run.
		assertTrue("" + seek.getProgress(), seek.getProgress() >= 2500 && seek.getProgress() < 3000);
		// Three more seconds pass the 5000 ms end, so the button returns to play.
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(R.drawable.ic_play_arrow_black_24dp, icon(shown(l, 1), R.id.audio_button));
	}

	@Test
	public void shortOrSwipedAwayVoiceNoteIsNotSent() throws Exception {
		StubServer.markPaid(ann);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ConversationViewActivity a = open(chat(ann, bob.id));
		// A 300 ms hold is too short to send; the next hold lasts long enough but ends in a swipe
		// to x -500.
		hold(a, 300, 10);
		hold(a, 1200, -500);
		// Neither attempt leaves a file in Cashewnut/Media or a row in the chat.
		assertEquals(0, new File(Environment.getExternalStorageDirectory(), "Cashewnut/Media").list().length);
		assertEquals(0, list(a).getAdapter().getCount());
	}

	@Test
	public void attachingWithoutPermissionOrFileSendsNothing() throws Exception {
		StubServer.markPaid(ann);
		ConversationViewActivity a = open(chat(ann, bob.id));
		attach(a, 0);
		// Without CAMERA granted, choice 0 asks for that permission, which Robolectric records as
		// a REQUEST_PERMISSIONS activity.
		assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivityForResult().intent.getAction());
		attach(a, 3);
		// An OK result from the file picker with no data sends nothing.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals(0, list(a).getAdapter().getCount());
	}

	@Test
	public void profileShowsTheSharedMedia() throws Exception {
		// ann is not marked paid here: only bob sends, and sendsFile marks bob.
		sendsFile(bob, ann, file("one.png", 0xff));
		sendsFile(bob, ann, file("clip.mp4", 4000));
		ConversationViewActivity a = open(chat(ann, bob.id));
		ListView l = list(a);
		// Three rows for two files; the taps on rows 1 and 2 start both downloads.
		waitFor(() -> l.getAdapter().getCount() == 3);
		tapAttachment(l, 1);
		tapAttachment(l, 2);
		waitFor(() -> new File(Environment.getExternalStorageDirectory(), "Cashewnut/attachment").list().length == 2);
		shadowOf(l).populateItems();
		// Tapping the title opens bob's profile, whose media strip lists the two downloaded files.
		a.findViewById(R.id.title).performClick();
		ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(bob.id, ((TextView) p.findViewById(R.id.cashewnutId)).getText().toString());
		RecyclerView strip = p.findViewById(R.id.recyclerView);
		assertEquals(2, strip.getAdapter().getItemCount());
		// The strip needs a measure and layout pass before it has child views to inspect.
		strip.measure(0, 0);
		strip.layout(0, 0, 500, 200);
		ShadowLooper.idleMainLooper();
		assertNotNull(((ImageView) strip.getChildAt(0).findViewById(R.id.imageview)).getDrawable()); // the picture, though a video comes last
		strip.getChildAt(0).findViewById(R.id.imageview).performClick();
		assertEquals(ImageGalleryActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
	}
}
