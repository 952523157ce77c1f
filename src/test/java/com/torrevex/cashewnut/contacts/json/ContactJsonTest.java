/*
 * Checks the contact JSON layer in both directions. The writer turns a filled ContactRequest into
 * a command string, and the parser reads a header object back into a ContactRequest. The
 * assertions pin the JSON paths each side uses, so renaming a key on either side makes this test
 * fail.
 */
package com.torrevex.cashewnut.contacts.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.torrevex.cashewnut.contacts.model.ContactRequest;

@RunWith(RobolectricTestRunner.class)
public class ContactJsonTest {
	@Test
	public void writerBuildsAContactRequestCommand() throws Exception {
		ContactRequest request = new ContactRequest();
		request.displayName = "alice";
		request.label = "bob";
		request.labelType = 3;
		request.status = 1;
		request.message = "a@b.c";
		request.reference = "+15550100";
		request.email = "hi";
		// The writer returns a string, so it is parsed again to reach the header nested under
		// data.
		JSONObject json = new JSONObject(MessageJsonWriter.toJson(request));
		assertEquals("2", json.getString("cmd"));
		JSONObject header = json.getJSONObject("data").getJSONObject("header");
		assertEquals("new", header.getString("id"));
		// The request's label becomes the single entry at index 0 of the header's to array.
		assertEquals("bob", header.getJSONArray("to").getString(0));
		assertEquals(1, header.getJSONObject("control_parameters").getInt("status"));
		assertEquals("a@b.c", header.getJSONObject("client_params").getString("email"));
	}

	@Test
	public void parserReadsTheHeaderAndKeepsTheLastRecipient() {
		// The to array holds two names and the parser keeps the last one, so label is expected to
		// be the second entry. The type given as the string "3" comes back as the int 3.
		String json = "{\"header\":{\"id\":\"7\",\"from\":\"alice\",\"to\":[\"x\",\"bob\"],\"type\":\"3\","
				+ "\"folder\":\"inbox\",\"creation_timestamp\":\"2024-01-02 03:04:05\",\"status\":2,"
				+ "\"subject\":{\"content\":\"hi\"},\"client_params\":{\"email\":\"a@b.c\",\"phone_number\":\"+1\"}}}";
		ContactRequest record = MessageJsonParser.parseMessage(json);
		assertEquals("7", record.requestIdText);
		assertEquals("alice", record.displayName);
		assertEquals("bob", record.label);
		assertEquals(3, record.labelType);
		assertEquals(2, record.status);
		// The expected value is the parser's own result for the same text, so the test does not
		// fix an epoch value itself.
		assertEquals(Long.valueOf(MessageJsonParser.parseTimestamp("2024-01-02 03:04:05")), record.createdAt);
		// An object without a header yields null rather than an empty record. Text that is not a
		// timestamp yields 0 instead of an exception.
		assertNull(MessageJsonParser.parseMessage("{}"));
		assertEquals(0, MessageJsonParser.parseTimestamp("not a date"));
	}
}
