/*
 * Exercises the contact tables through the three mappers the app calls: contact requests, contact
 * messages and phone contacts. Before each test the DatabaseHelper and the three singletons'
 * static instance fields are nulled, so each is built again for this test. The application context
 * is set on CashewnutApplication before any mapper is used. Each test writes a record, changes it
 * or reads it back, and checks what the lookups report.
 */
package com.torrevex.cashewnut.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.contacts.db.ContactDatabase;
import com.torrevex.cashewnut.contacts.db.ContactMessageMapper;
import com.torrevex.cashewnut.contacts.db.ContactRequestMapper;
import com.torrevex.cashewnut.contacts.model.ContactRecord;
import com.torrevex.cashewnut.contacts.model.ContactRequest;
import com.torrevex.cashewnut.data.db.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The tables contacts/db reads by position, through the mappers as the app calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactTablesTest {

	@Before
	public void freshDatabase() {
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "shared", null);
		// Without this, a singleton built in an earlier test would carry over into this one.
		for (Class<?> c : new Class<?>[] {ContactDatabase.class, ContactMessageMapper.class, ContactRequestMapper.class}) {
			ReflectionHelpers.setStaticField(c, "instance", null);
		}
		CashewnutApplication.appContext = RuntimeEnvironment.getApplication();
	}

	@Test
	public void aContactRequestChangesItsStatus() {
		ContactRequestMapper requests = ContactRequestMapper.getInstance();
		ContactRecord r = new ContactRecord();
		r.email = "bob";
		r.status = 0;
		// A new request with status 0 counts as pending, so the cursor below holds one row.
		requests.insertRequest(r);
		Cursor pending = requests.getPendingRequests();
		assertEquals(1, pending.getCount());
		pending.close();

		r.status = 1;
		// The request is updated through its email value "bob". After its status becomes 1, the
		// same lookup finds it, but it no longer counts as pending.
		requests.updateRequest(r, "bob");
		assertEquals(1, requests.getRequestsByContactId("bob").get(0).status);
		pending = requests.getPendingRequests();
		assertEquals(0, pending.getCount());
		pending.close();
	}

	@Test
	public void aContactMessageChangesItsStatus() {
		// The instance is created once before the static methods below are called.
		ContactMessageMapper.getInstance();
		ContactRequest m = new ContactRequest();
		m.requestIdText = "41";
		m.displayName = "ann";
		m.label = "bob";
		m.reference = "5550100";
		m.status = 0;
		// insertMessage returns the new row id. It is used below both as text to update the row
		// and as the expected requestId.
		long id = ContactMessageMapper.insertMessage(m);
		// The status is looked up by the reference field, which here holds the phone number.
		assertEquals(0, ContactMessageMapper.getStatusByPhone("5550100"));

		m.status = 2;
		ContactMessageMapper.updateMessage(m, "" + id, true);
		// After the update, the lookup by recipient label sees status 2.
		assertEquals(2, ContactMessageMapper.getStatusByRecipient("bob"));
		// Looked up by the request id text "41"; the row id comes back as requestId.
		ContactRequest back = ContactMessageMapper.getMessage("41", false);
		assertEquals(id, back.requestId);
		assertEquals("ann", back.displayName);
		assertEquals(2, back.status);
	}

	@Test
	public void aPhoneContactIsFoundByCashewId() {
		ContactRecord c = new ContactRecord();
		c.email = "5550100";
		c.cashewId = "bob";
		c.contactRequestId = "41";
		c.individualStatus = 1;
		// The email field holds the phone number here, which the lookup by phone below relies on.
		ContactDatabase.getInstance().insertContact(c);
		// findByCashewId returns a list, and the one inserted contact is its first entry.
		ContactRecord back = ContactDatabase.getInstance().findByCashewId("bob").get(0);
		assertEquals("5550100", back.email);
		assertEquals("41", back.contactRequestId);
		assertEquals(1, back.individualStatus);
		assertEquals("41", ContactDatabase.getInstance().getContactRequestIdByPhone("5550100"));
	}
}
