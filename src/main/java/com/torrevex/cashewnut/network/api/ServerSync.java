/*
 * Adds contacts to an account on the server and keeps the local ContactStore in step with the
 * profiles the server returns. addContacts and syncContact each post a form through HttpClient to
 * a URL built from AppConfig.apiBaseUrl and the account id. Every returned profile then goes to
 * store, which updates or inserts the contact under its id.
 */
package com.torrevex.cashewnut.network.api;

import com.torrevex.cashewnut.AppConfig;
import com.torrevex.cashewnut.data.store.ContactStore;
import com.torrevex.cashewnut.model.Contact;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the local contacts in step with the server: adds contacts to the account there and stores
 * the profiles it returns (name, phone, e-mail).
 */
public final class ServerSync {
	private static final ServerSync instance = new ServerSync();

	public static ServerSync getInstance() {
		return instance;
	}

	public final void addContacts(String accountId, String password, ArrayList<String> contactIds) throws Exception {
		ArrayList<NameValuePair> params = AccountApi.params("password", password);
		for (String id : contactIds) params.add(new BasicNameValuePair("id", id));
		// The reply must hold a "contacts" array, and each entry's "id" keys its local copy. A bad
		// entry throws JSONException after the entries before it have already been stored.
		JSONArray added = new JSONObject(new HttpClient().post(AppConfig.apiBaseUrl + "/user/" + accountId + "/contacts/add", params))
				.getJSONArray("contacts");
		for (int i = 0; i < added.length(); i++) store(added.getJSONObject(i).getString("id"), added.getJSONObject(i));
	}

	// Fetches one contact's profile and stores it
	public final void syncContact(String userId, String authToken, String contactId) throws Exception {
		JSONObject reply = new JSONObject(new HttpClient().post(AppConfig.apiBaseUrl + "/user/" + userId + "/otheruser/cashewnut/"
				+ contactId + "/getprofile/", AccountApi.params("key", authToken)));
		// Only a reply with status 0 is stored; any other status is dropped without an error.
		if (reply.getInt("status") == 0) store(contactId, reply);
	}

	private static void store(String id, JSONObject profile) throws Exception {
		ContactStore store = ContactStore.getInstance();
		Contact contact = store.getContact(id);
		// A contact counts as existing when getContact gives it a non-blank name, and then its
		// name, phone and e-mail are updated; otherwise they are inserted as a new contact.
		if (contact.name != null && contact.name.trim().length() > 0)
			store.updateContact(id, profile.getString("name"), profile.getString("phone"), profile.getString("email"));
		else
			store.insertContact(id, profile.getString("name"), profile.getString("phone"), profile.getString("email"));
	}
}
