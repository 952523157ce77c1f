/*
 * Checks the status command built from message recipients. It must have cmd "4", with data keyed
 * by each message id as text and the recipient's folder and status fields beneath. A field holding
 * only a blank is dropped from status. A recipient with nothing set gets no entry at all, which is
 * why message 8 is missing.
 */
package com.torrevex.cashewnut.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.torrevex.cashewnut.model.MessageRecipient;

@RunWith(RobolectricTestRunner.class)
public class StatusJsonBuilderTest {
	@Test
	public void messageStatusesKeyedByIdWithBlankFieldsLeftOut() throws Exception {
		MessageRecipient read = new MessageRecipient();
		read.messageId = 7;
		read.folder = "inbox";
		read.read = "1";
		// A single space counts as blank, so ack is left out of the output.
		read.ack = " ";
		MessageRecipient empty = new MessageRecipient();
		empty.messageId = 8;
		Vector<MessageRecipient> recipients = new Vector<>();
		recipients.add(read);
		recipients.add(empty);
		JSONObject json = new JSONObject(StatusJsonBuilder.buildMessagesStatusJson(recipients));
		assertEquals("4", json.getString("cmd"));
		JSONObject message = json.getJSONObject("data").getJSONObject("7");
		assertEquals("inbox", message.getString("folder"));
		assertEquals("1", message.getJSONObject("status").getString("read"));
		assertFalse(message.getJSONObject("status").has("ack"));
		assertFalse(json.getJSONObject("data").has("8"));
	}
}
