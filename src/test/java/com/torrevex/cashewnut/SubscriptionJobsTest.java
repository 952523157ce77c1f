/*
 * Drives the settings, conversation and in-app purchase screens against StubServer and a local
 * InAppBillingService, and checks what each screen shows and stores. setUp consumes every purchase
 * PLAY still holds, so one test's purchase cannot carry into the next. The helpers open a screen
 * and idle the main looper, or reach the purchase intent through the settings menu. Tests flip an
 * account between trial and paid with StubServer.markPaid partway through and assert the outcome
 * on both sides.
 */
package com.torrevex.cashewnut;

import static com.torrevex.cashewnut.TestSupport.*;
import static com.torrevex.cashewnut.LaunchJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.torrevex.cashewnut.activities.MainSettingsActivity;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.billing.subscription.SubscriptionState;
import com.torrevex.cashewnut.data.MessageStore;
import com.torrevex.cashewnut.database.PurchaseStore;
import com.torrevex.cashewnut.inappbilling.InAppBillingActivity;
import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.MessageHeader;
import com.torrevex.cashewnut.model.OutgoingRequest;
import com.torrevex.cashewnut.model.PurchaseRecord;
import com.torrevex.cashewnut.util.CallLogBuilder;
import com.torrevex.cashewnut.util.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import net.torrevex.aqua.life.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Settings, purchase and send screens as a user meets them; AsyncTasks run at once, their results on the next idle. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionJobsTest {
	/**
	 * Only reads and consumes purchases; playOwns adds them through the static setPurchase.
	 */
	static final InAppBillingService PLAY = new InAppBillingService();

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		// doInBackground now runs on the calling thread when a task executes, while onPostExecute
		// still waits for the next idle of the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Lists the owned purchases with billing API version 3, the "inapp" type and no
		// continuation token, and consumes each one by the purchaseToken in its JSON.
		for (String d : PLAY.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST"))
			PLAY.consumePurchase(3, "", new JSONObject(d).getString("purchaseToken"));
	}

	static <T extends Activity> T open(Class<T> c, Intent i) {
		// A null intent becomes a plain explicit intent for the class; setup runs create, start,
		// resume and visible.
		T a = Robolectric.buildActivity(c, i == null ? new Intent(RuntimeEnvironment.getApplication(), c) : i).setup().get();
		idle();
		return a;
	}

	/**
	 * Formats in the JVM's default locale and time zone; the result is compared with the date text
	 * on screen.
	 */
	static String day(long millis) {
		return new SimpleDateFormat("MMM dd, yyyy").format(new Date(millis));
	}

	/**
	 * The click goes to the activity's options-item handler, and the idle delivers whatever result
	 * that handler posted.
	 */
	static void menu(MainSettingsActivity s) {
		shadowOf(s).clickMenuItem(R.id.inAppPurchase);
		idle();
	}

	// Settings' buy item on an unpaid account: the server's offer opens the purchase screen
	static Intent offer() {
		MainSettingsActivity s = open(MainSettingsActivity.class, null);
		menu(s);
		// If settings started nothing for a result, dereferencing .intent throws.
		return shadowOf(s).getNextStartedActivityForResult().intent;
	}

	static String playOwns(String user) throws Exception {
		// The token is unique per user, and developerPayload carries the user's name; the returned
		// JSON is reused as a receipt's signed_data.
		String data = new JSONObject().put("productId", "cashewnut_subscription_1y").put("purchaseToken", "t-" + user)
				.put("developerPayload", user).toString();
		InAppBillingService.setPurchase(data, "sig");
		return data;
	}

	static boolean playOwnsAny() {
		// Stays true until a verified purchase is consumed.
		return !PLAY.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty();
	}

	@Test
	public void settingsShowTheServersSubscriptionAndItsRefusals() throws Exception {
		String email = TestSupport.signedInUser("subset");
		MainSettingsActivity s = open(MainSettingsActivity.class, null);
		assertEquals("Trial", text(s, R.id.subscript_type));
		assertTrue(s.findViewById(R.id.subscript_status).isShown());
		assertEquals("Inactive", text(s, R.id.subscript_status));
		assertFalse(s.findViewById(R.id.subscript_id).isShown());

		// The next menu tap makes the server report the account as paid, so settings fill in its
		// subscription.
		StubServer.markPaid(email);
		menu(s); // the server answers that it is paid already: settings ask for the subscription
		StubServer.Account acc = StubServer.find(email);
		assertEquals("Paid", text(s, R.id.subscript_type));
		assertEquals("Active", text(s, R.id.subscript_status));
		assertEquals(acc.subscriptionId, text(s, R.id.subscript_id));
		assertEquals(day(acc.paidFrom), text(s, R.id.subscript_start_date));
		assertEquals(day(acc.paidUntil), text(s, R.id.subscript_end_date));
		assertFalse(((Toolbar) s.findViewById(R.id.toolbar)).getMenu().findItem(R.id.inAppPurchase).isVisible());

		// Changes the account record that find returned; the refresh event makes settings check
		// again, and the idle shows the result.
		acc.deactivated = true;
		EventBus.getInstance().post(EventBus.SUBSCRIPTION_REFRESH);
		idle();
		assertEquals("This account has been deactivated. Enter your password to activate this device again.",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.activateDeviceText)).getText().toString());

		acc.deactivated = false;
		// Clears deactivated first so the expiry path runs, and one second in the past makes the
		// subscription expired.
		acc.paidUntil = System.currentTimeMillis() - 1000;
		EventBus.getInstance().post(EventBus.SUBSCRIPTION_REFRESH);
		idle();
		assertTrue(dialogText().startsWith("Your subscription expired on "));
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
		// The positive button closes settings.
		idle();
		assertTrue(s.isFinishing());
	}

	@Test
	public void aTrialAccountsMessageFailsAndAPaidOnesGoesOut() throws Exception {
		// ann signs in last, so she is the device's user and the sender.
		TestSupport.signedInUser("gatebob");
		String ann = "gateann";
		TestSupport.signedInUser(ann);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ConversationViewActivity.class).putExtra("from", ann)
				.putExtra("to", "gatebob").putExtra("groupId", "")
				.putExtra("threadId", CallLogBuilder.buildThreadId(ann, new Vector<>(List.of("gatebob"))));
		ConversationViewActivity c = open(ConversationViewActivity.class, i);
		type(c, R.id.message, "unpaid");
		click(c, R.id.send);
		// The newest row by id is the message just sent; status -1 marks it failed, and the toast
		// asks for a subscription.
		MessageHeader m = MessageStore.first("SELECT * FROM message ORDER BY id DESC");
		assertEquals(-1, m.status);
		assertEquals(str(R.string.compose_activate_subscription), ShadowToast.getTextOfLatestToast());

		StubServer.markPaid(ann);
		type(c, R.id.message, "paid");
		click(c, R.id.send);
		int id = MessageStore.first("SELECT * FROM message ORDER BY id DESC").id;
		// The send completes off the main thread, so this polls until the server has given the
		// message an id.
		waitFor(() -> MessageStore.getMessage(id, true).serverId > 0);
		MessageHeader p = MessageStore.getMessage(id, true);
		assertEquals(p.finalStatus, p.status);
		// Paying later does not resend the earlier failed message.
		assertEquals(-1, MessageStore.getMessage(m.id, true).status);
	}

	/**
	 * Builds and sends a message the way the chat screen does, then reads the stored header back
	 * by its id.
	 */
	static MessageHeader send(String from) {
		FullMessage m = OutboundManager.buildMessage(from, "gatebob", " ", "hi",
				new HashMap<>(), new OutgoingRequest());
		OutboundManager.getInstance().sendMessage(m);
		return MessageStore.getMessage(m.header.id, true);
	}

	@Test
	public void aCheckWithoutAnAnswerKeepsNoOtherAccountsVerdict() throws Exception {
		StubServer.markPaid(TestSupport.signedInUser("stalepaid"));
		send("stalepaid");
		assertTrue(SubscriptionState.isActive());
		TestSupport.signedInUser("staletrial");
		// Nothing answers on port 1, and AppConfig.load re-reads the property; the next setUp
		// restores the real port because it no longer matches.
		System.setProperty("cashewnut.port", "1"); // the server does not answer
		AppConfig.load();
		// The earlier paid account's active verdict must not let the trial account's message
		// through.
		assertEquals(-1, send("staletrial").status);
	}

	@Test
	public void buyingShowsTheOfferAndAnUnfinishedPurchaseChangesNothing() throws Exception {
		TestSupport.signedInUser("buyone");
		Intent offer = offer();
		assertEquals(InAppBillingActivity.class.getName(), offer.getComponent().getClassName());
		InAppBillingActivity b = open(InAppBillingActivity.class, offer);
		assertEquals("1 Year", text(b, R.id.sub_period));
		// A cancelled purchase only logs the error: no activity starts, the response layout stays
		// hidden, and the stored record keeps state 0.
		click(b, R.id.btn_purchase); // Play's stand-in answers that the buyer cancelled
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Error purchasing: Unable to buy item")));
		assertNull(shadowOf(b).getNextStartedActivityForResult());
		assertEquals(View.GONE, b.findViewById(R.id.response_layout).getVisibility());
		assertEquals(0, PurchaseStore.getAll().get(0).state);
		SubscriptionState.refresh();
		assertFalse(SubscriptionState.isActive());
	}

	@Test
	public void aPlayPurchaseIsVerifiedWithTheServerStoredAndConsumed() throws Exception {
		String email = TestSupport.signedInUser("buytwo");
		Intent offer = offer();
		// Play owns the subscription before the screen opens, so opening it sends that purchase to
		// the server for verification.
		playOwns("buytwo");
		// unpaid on the server: refused, nothing stored, the purchase stays with Play
		InAppBillingActivity b = open(InAppBillingActivity.class, offer);
		assertEquals(View.GONE, b.findViewById(R.id.response_layout).getVisibility());
		assertEquals(0, PurchaseStore.getAll().get(0).state);
		assertTrue(playOwnsAny());

		StubServer.markPaid(email);
		b = open(InAppBillingActivity.class, offer);
		// Once the server accepts, the end date, state 1 and a response status of 0 are stored,
		// and the purchase is consumed.
		assertEquals(View.VISIBLE, b.findViewById(R.id.response_layout).getVisibility());
		assertEquals(day(StubServer.find(email).paidUntil), text(b, R.id.subscription_end_date));
		PurchaseRecord r = PurchaseStore.getAll().get(0);
		assertEquals(1, r.state);
		assertEquals(0, new JSONObject(r.response).getInt("status"));
		assertFalse(playOwnsAny());
	}

	@Test
	public void aStoredUnverifiedPurchaseIsVerifiedInTheBackground() throws Exception {
		String email = TestSupport.signedInUser("bgone");
		PurchaseRecord r = new PurchaseRecord();
		r.state = 1;
		r.receiptJson = new JSONObject().put("signature", "sig").put("signed_data", playOwns("bgone")).toString();
		PurchaseStore.save(r, "offer");
		MainSettingsActivity s = open(MainSettingsActivity.class, null);
		menu(s);
		// The record saved under "offer" cannot be found by the user's name while the server
		// refuses it.
		assertNull(PurchaseStore.getByKey("bgone"));

		StubServer.markPaid(email);
		menu(s);
		// After the server verifies it, the background check leaves the record at state 1, and
		// settings show the account as paid.
		assertEquals(1, PurchaseStore.getByKey("bgone").state);
		assertEquals("Paid", text(s, R.id.subscript_type));
	}
}
